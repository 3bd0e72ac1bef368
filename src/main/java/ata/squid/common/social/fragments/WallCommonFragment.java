/*
 * Shows the player's own wall as a list with a text box for posting and an edit mode for selecting
 * and deleting posts, passing list, send and delete work to a BaseWallCommon helper. The helper is
 * built fresh in every onResume and cleaned up in every onPause, so activity results that arrive
 * in between are buffered and replayed once it exists. Edit mode is one flag that setIsEditing
 * mirrors into the helper, the footers and the action bar. The action bar offers a single toggle:
 * an edit icon outside edit mode and a cancel icon inside it. Back presses and tab appearance also
 * leave edit mode.
 */
package ata.squid.common.social.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ata.common.ActionBar;
import ata.common.ActivityUtils;
import ata.common.Emoji;
import ata.common.ModelListView;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;
import ata.squid.common.Config;
import ata.squid.common.R;
import ata.squid.common.social.BaseWallCommon;
import ata.squid.core.models.social.WallPost;

/**
 * A Fragment for the Wall, mostly based on {@link BaseWallCommon}.
 */
public abstract class WallCommonFragment extends BaseSocialFragment {
    /**
     * Log tag used when helper initialization fails in onResume.
     */
    public static final String TAG = WallCommonFragment.class.getCanonicalName();

    /**
     * Null until the first onResume; replaced on every resume, so any listener that calls it
     * reaches the current instance.
     */
    protected BaseWallCommon wallCommon;

    /**
     * Read by updateActionBar to pick the toggle action; setIsEditing is the one place that
     * changes it.
     */
    protected boolean isEditing;

    /**
     * Set by onActivityResult and cleared in onResume once the result has been handed to the new
     * helper.
     */
    private boolean hasPendingResult;
    private int pendingRequestCode;
    private int pendingResultCode;
    private Intent pendingResultData;

    @Injector.InjectView(R.id.wall_list_view)
    protected ModelListView wallListView;

    @Injector.InjectView(R.id.wall_entry_footer)
    protected ViewGroup wallEntryFooter;

    @Injector.InjectView(R.id.wall_text_entry_view)
    protected EditText wallEntry;

    @Injector.InjectView(R.id.wall_send_button)
    protected View sendButton;

    @Injector.InjectView(R.id.wall_edit_footer)
    protected ViewGroup wallEditFooter;

    @Injector.InjectView(R.id.wall_edit_select_button)
    protected View wallSelectAllButton;

    @Injector.InjectView(R.id.wall_edit_deselect_button)
    protected View wallDeselectAllButton;

    @Injector.InjectView(R.id.wall_edit_delete_button)
    protected View wallEditDeleteButton;


    /**
     * Uses the player's own id for both id arguments, so the wall shown is the current player's.
     * The player counts as a moderator when the moderator achievement level is above 0.
     */
    protected BaseWallCommon createWallCommon() {
        int playerId = core.accountStore.getPlayer().userId;
        boolean isModerator = core.accountStore.getAccolades().getAchievementLevel(Config.MODERATOR_ACHIEVEMENT_ID) > 0;

        return new BaseWallCommon(playerId, playerId, isModerator, getBaseActivity(), wallListView) {
            // Routes activity launches through the fragment so that results come back to this
            // fragment's onActivityResult, which buffers them for the helper.
            @Override
            public void startActivityForResult(Intent intent, int requestCode) {
                WallCommonFragment.this.startActivityForResult(intent, requestCode);
            }
        };
    }

    public boolean isEditing() {
        return isEditing;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results arrive before onResume builds the new wallCommon, so they are held until then.
        hasPendingResult = true;
        pendingRequestCode = requestCode;
        pendingResultCode = resultCode;
        pendingResultData = data;
    }

    /**
     * In edit mode a back press only leaves edit mode and is consumed; otherwise it is passed
     * along.
     */
    @Override
    public boolean onBackPressed() {
        if (isEditing()) {
            setIsEditing(false);
            return true;
        }

        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.social_wall_fragment, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the helper created in onResume; the next resume builds a new one.
        wallCommon.cleanup();
    }

    @Override
    public void onResume() {
        // The helper is built before super.onResume because the base class may call onTabAppear
        // from there, and onTabAppear uses wallCommon.
        wallCommon = createWallCommon();
        try {
            wallCommon.initialize();
        } catch (RemoteClient.FriendlyException e) {
            // A failure is only logged; the rest of onResume still runs with the helper as
            // constructed.
            DebugLog.e(TAG, "Failed to initialize WallCommon", e);
        }
        if (hasPendingResult) {
            hasPendingResult = false;
            // Replayed only after initialize so the helper is set up before it handles the result;
            // the Intent reference is then dropped.
            wallCommon.onActivityResult(pendingRequestCode, pendingResultCode, pendingResultData);
            pendingResultData = null;
        }

        super.onResume();

        wallEntry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps the send button enabled only while there is text, including after a
                // successful send clears the box.
                sendButton.setEnabled(s.length() != 0);
            }
        });

        // Caps a post at 128 characters and adds the Emoji input filter.
        wallEntry.setFilters(new InputFilter[] { new InputFilter.LengthFilter(128), Emoji.emojiInputFilterIfNeeded });

        final RemoteClient.Callback<WallPost> sendMessageCallback = new RemoteClient.Callback<WallPost>() {
            @Override
            public void onSuccess(WallPost result) throws RemoteClient.FriendlyException {
                // Clearing the box fires afterTextChanged, which disables the send button again.
                wallEntry.setText("");
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
            }
        };

        wallEntry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action with non-empty text sends and is consumed; any other action
                // returns false so the default handling runs.
                if (actionId == EditorInfo.IME_ACTION_DONE && wallEntry.getText().length() > 0) {
                    wallCommon.sendMessage(wallEntry.getText().toString(), sendMessageCallback);
                    return true;
                }

                return false;
            }
        });

        // Sets the initial state, since the watcher above fires only on later changes.
        sendButton.setEnabled(wallEntry.getText().length() != 0);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (wallEntry.getText().length() > 0) {
                    wallCommon.sendMessage(wallEntry.getText().toString(), sendMessageCallback);
                }
            }
        });

        // wall edit functionality, buttons
        wallSelectAllButton.setVisibility(View.VISIBLE);
        // Starts each resume with "select all" offered and "deselect all" hidden; the two buttons
        // swap visibility on each tap.
        wallDeselectAllButton.setVisibility(View.GONE);

        wallSelectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wallCommon.markAllCheckedItems();
                wallSelectAllButton.setVisibility(View.GONE);
                wallDeselectAllButton.setVisibility(View.VISIBLE);
            }
        });

        wallDeselectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wallCommon.clearCheckedItems();
                wallSelectAllButton.setVisibility(View.VISIBLE);
                wallDeselectAllButton.setVisibility(View.GONE);
            }
        });

        wallEditDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing checked a toast is shown instead of the confirmation dialog.
                if (wallCommon.getCheckedItems().size() > 0) {
                    ActivityUtils.showConfirmationDialog(getActivity(),
                            getString(R.string.wall_delete_confirmation), R.string.wall_delete_confirmation_continue, R.string.wall_delete_confirmation_cancel,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    wallCommon.deleteMessages(wallCommon.getCheckedItems(), new RemoteClient.Callback<Void>() {
                                        @Override
                                        public void onSuccess(Void result) throws RemoteClient.FriendlyException {
                                            // Leaving edit mode after the delete succeeds also
                                            // clears the checked items.
                                            setIsEditing(false);
                                        }

                                        @Override
                                        public void onFailure(RemoteClient.Failure failure) {
                                        }
                                    });
                                }
                            },
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            }
                    );
                } else {
                    ActivityUtils.makeToast(getActivity(), R.string.social_wall_none_selected, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onTabAppear() {
        super.onTabAppear();

        // require edit-mode escape before building new actionBar items
        setIsEditing(false);
        // The unread wall count is reset both when the tab appears and when it disappears, and the
        // wall is then refreshed from the server.
        core.newsStore.clearUnreadWallPostCount();
        wallCommon.updateFromServer();
    }

    @Override
    public void onTabDisappear() {
        super.onTabDisappear();

        if (actionBar != null) {
            // Drops the edit or cancel toggle so it does not stay on the shared action bar for
            // another tab.
            actionBar.removeAllActions();
        }

        core.newsStore.clearUnreadWallPostCount();
    }

    /** Enters or leaves edit mode. */
    public void setIsEditing(boolean isEditing) {
        // Uses wallCommon, so it must not run before onResume has created the helper. The flag is
        // set first because updateActionBar reads it.
        this.isEditing = isEditing;

        if (actionBar != null) {
            updateActionBar(actionBar);
        }

        wallCommon.setIsEditing(isEditing);

        if (isEditing) {
            // Edit mode swaps the text entry footer for the edit footer and resets the select
            // buttons so "select all" is the one offered.
            wallEntryFooter.setVisibility(View.GONE);
            wallEditFooter.setVisibility(View.VISIBLE);
            wallSelectAllButton.setVisibility(View.VISIBLE);
            wallDeselectAllButton.setVisibility(View.GONE);
        } else {
            wallEntryFooter.setVisibility(View.VISIBLE);
            wallEditFooter.setVisibility(View.GONE);
        }

        // Runs in both directions, so every enter and exit starts with no posts checked.
        wallCommon.clearCheckedItems();
    }

    protected void updateActionBar(final ActionBar actionBar) {
        // Removes existing actions first so repeated calls leave exactly one toggle action.
        actionBar.removeAllActions();

        if (isEditing) {
            actionBar.addAction(new ActionBar.Action() {
                @Override
                public int getDrawable() {
                    return R.drawable.actionbar_cancel;
                }

                @Override
                public int getLayout() {
                    return R.layout.actionbar_item_raw;
                }

                @Override
                public void setView(View view) {
                    // no-op
                }

                @Override
                public void performAction(View view) {
                    setIsEditing(false);
                }
            });
        } else {
            actionBar.addAction(new ActionBar.Action() {
                @Override
                public int getDrawable() {
                    return R.drawable.actionbar_edit;
                }

                @Override
                public int getLayout() {
                    return R.layout.actionbar_item_raw;
                }

                @Override
                public void setView(View view) {
                    // no-op
                }

                @Override
                public void performAction(View view) {
                    setIsEditing(true);
                }
            });
        }
    }
}
