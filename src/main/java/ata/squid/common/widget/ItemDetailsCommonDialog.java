/*
 * Shows a popup of details for a catalog item, a companion, a companion skin, or a custom entry
 * such as points or balance. Static factories pack options into an argument Bundle and show the
 * dialog under a tag. onViewCreated reads those arguments, hosts a child details fragment built
 * from the same Bundle, and sets up the footer, button groups, pin toggle and touch handling.
 * Button taps go to an OnItemDetailsCommonDialogResult, and pin changes go to ItemPinnedListener
 * objects. setFooterView must be called before the view is created, and listeners must be added by
 * then to reach the child fragment; the single countdown timer is cancelled on dismissal.
 */
package ata.squid.common.widget;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ata.common.ActivityUtils;
import ata.core.util.Utility;
import ata.squid.common.BaseDialogFragment;
import ata.squid.common.R;
import ata.squid.core.TunaUtility;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.util.FragmentFactory;

import com.qwerjk.better_text.MagicTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the drag-exit callback so that, when drag-to-dismiss is enabled, dragging the content
 * container away closes the dialog.
 */
public class ItemDetailsCommonDialog extends BaseDialogFragment  implements DraggableViewTouchListener.DraggableViewExitListener {
    /**
     * Bundle keys written by the static factories. Some, such as item count, guild id and the
     * custom item fields, are never read in this class; the whole Bundle is handed to the details
     * fragment factory in onViewCreated.
     */
    private static final String ARG_ITEM_ID = "item_id";
    private static final String ARG_USER_ID = "user_id";
    private static final String ARG_GUILD_ID = "guild_id";
    private static final String ARG_ITEM_COUNT = "item_count";
    private static final String ARG_REWARD_ITEM = "reward_item";
    private static final String ARG_HIDE_INVENTORY = "hide_inventory";
    private static final String ARG_SHOW_BUTTON_GROUP = "show_button_group";
    private static final String ARG_PLAYER_CHOICE_BOX_ITEM_ID = "player_choice_box_item_id";
    private static final String ARG_IS_PLAYER_CHOICE_BOX_REWARD = "is_player_choice_box_reward";
    private static final String ARG_COMPANION_ID = "companion_id";
    private static final String ARG_IS_COMPANION = "is_companion";
    private static final String ARG_COMPANION_SKIN_ID = "companion_skin_id";
    private static final String ARG_IS_COMPANION_SKIN = "is_companion_skin";
    private static final String ARG_SHOW_COMPANION_BUTTON_GROUP = "show_companion_button_group";
    private static final String ARG_CUSTOM_ITEM = "custom_item";
    private static final String ARG_CUSTOM_ITEM_DESCRIPTION = "custom_item_description";
    private static final String ARG_CUSTOM_ITEM_IMAGE_ID = "custom_item_image_id";
    private static final String ARG_CUSTOM_ITEM_IMAGE_LOCAL = "custom_item_image_local";
    private static final String ARG_CUSTOM_ITEM_NAME = "custom_item_name";
    private static final String ARG_CUSTOM_ITEM_MAX_COUNT = "custom_item_max_count";
    private static final String ARG_CUSTOM_ITEM_QUANTITY_OWNED = "custom_item_quantity_owned";
    private static final String ARG_CUSTOM_ITEM_EQUIPPABLE = "custom_item_equippable";

    /**
     * Pin listeners. They are copied into the child fragment when the view is created and notified
     * by pinItem. Duplicates are not filtered, so a listener added twice is notified twice.
     */
    private List<ItemPinnedListener> listeners = new ArrayList<>();

    /**
     * Cached from the arguments in onViewCreated; the click handlers read this field, while
     * pinItem and the button-group code call getItemId() again.
     */
    protected int itemId;
    /**
     * Set only by showCompanionSkinDetails. It stays zero otherwise, and any nonzero value hides
     * the pin icon.
     */
    protected int companionSkinId;
    protected ImageView pinItemImage;
    /**
     * Child fragment that renders the details. It is null before onViewCreated and after
     * dismissal, and refreshUI checks for that.
     */
    ItemDetailsCommonFragment itemDetailsCommonFragment;

    /**
     * Reflects the inventory's pinned list when the view was built; pinItem flips it locally on
     * each tap without waiting for a server reply.
     */
    protected boolean isPinned;
    /**
     * Receiver for the button actions. Every click handler null-checks it because it may never be
     * set, and onDismiss clears it.
     */
    OnItemDetailsCommonDialogResult mDialogResult;
    /**
     * Taken from the arguments in onViewCreated when the key is present. The custom-item factory
     * forces it false.
     */
    private boolean showButtonGroup;
    /**
     * Set directly on the instance by showCompanionSkinDetails rather than read back from the
     * arguments. It switches get-one and refreshUI to the companion skin path.
     */
    private boolean showCompanionButtonGroup;
    /**
     * Held until onViewCreated, which is the only place it is placed into the layout.
     */
    private View footerView;
    /**
     * The one running expiry countdown, if any. startTimer replaces it and onDismiss cancels it.
     */
    private CountDownTimer timer;

    private boolean showPlayerChoiceBoxButtonGroup;

    /**
     * Uses the user id from the arguments if given, and otherwise the signed-in player's id. A
     * dialog opened without a user id is therefore treated as the player's own, which allows the
     * pin icon.
     */
    protected int getUserId() {
        if(getArguments().containsKey(ARG_USER_ID))
            return getArguments().getInt(ARG_USER_ID);
        return core.accountStore.getPlayer().userId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the dialog fragment attaches the returned view itself.
        return inflater.inflate(
                R.layout.dialog_item_details, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after super so the dialog and its window already exist. The pop animation is
        // applied only when the resource flag enables it.
        if (SquidApplication.sharedApplication.getResources().getBoolean(R.bool.dialog_use_pop_anim))
            getDialog().getWindow().getAttributes().windowAnimations = R.style.ItemDetailsAnimation;
    }

    /**
     * Actions forwarded from the buttons. Each receives the item id, except get-one in companion
     * mode, which passes the companion skin id instead.
     */
    public interface OnItemDetailsCommonDialogResult {
        public void getOne(int itemId);
        public void getMore(int itemId);
        public void sell(int itemId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The style must be set here, before the dialog is created, for the no-title style and
        // theme to take effect.
        setStyle(STYLE_NO_TITLE, R.style.ItemDialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Stops the countdown so ticks no longer write to the label of a dialog that is going
        // away.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Dropping these references makes later refreshUI calls do nothing and keeps callbacks
        // from firing after dismissal.
        itemDetailsCommonFragment = null;
        mDialogResult = null;
        super.onDismiss(dialog);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Without the tech tree no item can be looked up. The dialog hides itself and skips all
        // wiring.
        if (core.techTree == null) {
            setShowsDialog(false);
            dismiss();
            return;
        }
        // The child fragment is built from this dialog's own arguments. Listeners are copied only
        // at this point, so any added later are notified only by pinItem.
        itemDetailsCommonFragment = FragmentFactory.sharedInstance.createItemDetailsFragment(getArguments());
        for(ItemPinnedListener listener: listeners)
            itemDetailsCommonFragment.addListener(listener);

        View getItButton = view.findViewById(R.id.item_details_get_it_button);

        // If the key is absent, the field keeps its current value: false by default, or whatever a
        // factory set.
        if (getArguments().containsKey(ARG_SHOW_BUTTON_GROUP)) {
            showButtonGroup = getArguments().getBoolean(ARG_SHOW_BUTTON_GROUP);
        }

        // commitAllowingStateLoss lets the add go through without throwing even if the host's
        // state has already been saved.
        FragmentTransaction ft = this.getChildFragmentManager().beginTransaction();
        ft.add(R.id.item_details_fragment_container, itemDetailsCommonFragment);
        ft.commitAllowingStateLoss();
        // The child fragment gets the first chance to place the footer. If it declines, the
        // dialog's own container hosts it, or the container is hidden when no footer was given.
        if (itemDetailsCommonFragment.setFooterView(footerView) == false) {
            FrameLayout footerContainer = (FrameLayout) view.findViewById(R.id.footer_container);
            if (footerView != null) {
                footerContainer.addView(footerView);
                footerContainer.setVisibility(View.VISIBLE);
            } else {
                footerContainer.setVisibility(View.GONE);
            }
        }

        // The companion and item button groups are independent checks, so both run if both flags
        // are set; each may start the shared timer.
        if (showCompanionButtonGroup) {
            showCompanionButtonGroup(view);
        }

        if (showButtonGroup) {
            showButtonGroup(view);
        }

        // Read before the click handlers below are attached, because they use this field.
        itemId = getItemId();
        pinItemImage = (ImageView) view.findViewById(R.id.pin_item_image);

        // A missing reward flag counts as not a reward item.
        final boolean isRewardItem = getArguments().containsKey(ARG_REWARD_ITEM)
                ? getArguments().getBoolean(ARG_REWARD_ITEM) : false;

        // Looks up the viewer's own inventory entry; the result is null when the item is not held.
        PlayerItem item = core.accountStore.getInventory().getItem(itemId);

        // The pin icon is shown only for the player's own dialog, with no skin, no button groups,
        // not a reward, and with at least one copy held. For example, another user's id, or a
        // count of 0, hides it.
        if (getUserId() != core.accountStore.getPlayer().userId ||
                companionSkinId != 0 ||
                showButtonGroup ||
                showCompanionButtonGroup ||
                isRewardItem ||
                item == null ||
                item.getCount() <= 0) {
            pinItemImage.setVisibility(View.GONE);
        } else {
            // The icon starts from whether the inventory's pinned list already contains this id.
            isPinned = core.accountStore.getInventory().getPinnedItems().contains(itemId);

            if (!isPinned)
                pinItemImage.setImageResource(R.drawable.ico_bookmark_default);
            else
                pinItemImage.setImageResource(R.drawable.ico_bookmark_active);

            pinItemImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pinItem();
                }
            });
        }

        // Sell notifies the receiver first and then closes the dialog, allowing state loss so
        // closing does not fail after the host's state is saved.
        view.findViewById(R.id.item_details_sell_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mDialogResult != null) {
                    mDialogResult.sell(itemId);
                }
                dismissAllowingStateLoss();
            }
        });

        // Get-more also closes the dialog after notifying the receiver.
        view.findViewById(R.id.item_details_get_more_button).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(mDialogResult != null) {
                    mDialogResult.getMore(itemId);
                }
                dismiss();
            }
        });

        // Get-one leaves the dialog open, so the receiver decides what happens next. In companion
        // mode it sends the skin id.
        view.findViewById(R.id.item_details_get_one_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mDialogResult != null) {
                    if (showCompanionButtonGroup) {
                        mDialogResult.getOne(companionSkinId);
                    } else {
                        mDialogResult.getOne(itemId);
                    }
                }

            }
        });
        // The get-it button belongs to the avatar info section and always sends the item id.
        getItButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mDialogResult != null) {
                    mDialogResult.getOne(itemId);
                }
            }
        });

        //Stop taps in the dialog from reaching the underlying window (which can dismiss the dialog)
        view.findViewById(R.id.container).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                return true;
            }
        });
        //Dismiss the dialog on touch outside
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

         // A view holds only one touch listener, so this replaces the consuming listener set
         // above. The draggable listener calls draggableViewShouldExit when the drag ends outside.
         if (SquidApplication.sharedApplication.getResources().getBoolean(R.bool.enable_drag_to_dismiss_pop_up)) {
             view.findViewById(R.id.container).setOnTouchListener(new DraggableViewTouchListener(this));
         }
    }

    /**
     * Toggles the pin state. It updates the local flag and icon at once, asks the user manager to
     * pin or unpin with a null second argument, and notifies every listener with a null item.
     */
    protected void pinItem() {
        if(isPinned) {
            isPinned = false;
            core.userManager.unpinItem(getItemId(), null);
            for(ItemPinnedListener listener: listeners) {
                listener.itemRemoved(null);
            }
            pinItemImage.setImageResource(R.drawable.ico_bookmark_default);
        } else {
            isPinned = true;
            core.userManager.pinItem(getItemId(), null);
            for(ItemPinnedListener listener: listeners) {
                listener.itemAdded(null);
            }
            pinItemImage.setImageResource(R.drawable.ico_bookmark_active);
        }
    }

    /**
     * Does nothing before the view exists or after dismissal. The companion path refreshes only
     * the skin UI; otherwise the item buttons are rebuilt before the fragment's UI is updated.
     */
    public void refreshUI() {
        if (itemDetailsCommonFragment != null) {
            if (showCompanionButtonGroup){
                itemDetailsCommonFragment.updateCompanionSkinUI();
            } else {
                toggleItemButtonGroupLayout();
                itemDetailsCommonFragment.updateUI();
            }
        }
    }

    /**
     * An item is unlocked when the player's level in the required achievement has reached the
     * item's level. For example, a required level of 3 unlocks at 3 and stays locked at 2.
     */
    private boolean isItemUnlocked(Item item) {
        return (core.accountStore.getAccolades().getAchievementLevel(item.unlockAchievementId) >= item.unlockAchievementLevel);
    }

    public void setDialogResult(OnItemDetailsCommonDialogResult dialogResult) {
        this.mDialogResult = dialogResult;
    }

    /**
     * Builds the item button group from the tech tree item and the viewer's held quantity, which
     * counts as 0 when the item is not held. Limited-time items start the expiry countdown unless
     * this is a choice box reward.
     */
    public void showButtonGroup(View view) {
        View getItButton = view.findViewById(R.id.item_details_get_it_button);
        Item item = core.techTree.getItem(getItemId());
        PlayerItem playerItem = core.accountStore.getInventory().getItem(item.id);
        int quantityOwned = playerItem == null ? 0 : playerItem.getCount();
        boolean customItemEquippable = getArguments().getBoolean(ARG_CUSTOM_ITEM_EQUIPPABLE, false);
        boolean isPlayerChoiceBoxReward = getArguments().getBoolean(ARG_IS_PLAYER_CHOICE_BOX_REWARD, false);

        if (item.activeEndDate != null && !isPlayerChoiceBoxReward) {
            startTimer(item.activeEndDate, view);
        }

        // Avatar items show the avatar info section instead of buttons, except for a choice box
        // reward with none held. For example, an avatar picked from a choice box with 0 owned gets
        // the normal group with a Select button.
        if ((item.getType() == Item.Type.AVATAR || item.getType() == Item.Type.GUILD_AVATAR) && (!isPlayerChoiceBoxReward || quantityOwned > 0)) {
            view.findViewById(R.id.item_details_avatar_info).setVisibility(View.VISIBLE);
            toggleAvatarInfo();
        } else {
            view.findViewById(R.id.item_details_button_group).setVisibility(View.VISIBLE);

            // Sell is enabled only for an item with no points cost, at least one copy held, no
            // marketplace conversion, and not a choice box reward. For example, cost 0 with 2 held
            // and no conversion is sellable.
            view.findViewById(R.id.item_details_sell_button).setEnabled(item.pointsCost <= 0 && quantityOwned != 0 && !item.hasMarketplaceConversion()
                    && !isPlayerChoiceBoxReward);
            view.findViewById(R.id.item_details_get_one_button).setEnabled(isItemUnlocked(item));
            view.findViewById(R.id.item_details_get_more_button).setEnabled(isItemUnlocked(item)
                    && !isPlayerChoiceBoxReward);

            view.findViewById(R.id.item_details_sell_button).setVisibility(isPlayerChoiceBoxReward ? View.GONE : View.VISIBLE);
            view.findViewById(R.id.item_details_get_more_button).setVisibility(isPlayerChoiceBoxReward ? View.GONE : View.VISIBLE);
        }
        
        // For a choice box reward, get-one is relabelled and its unlock-based state from above is
        // replaced by a cap check: a maxCount of 0 always allows it, otherwise it needs held below
        // the cap. For example, cap 5 with 4 held is allowed, and with 5 held it is not.
        if (isPlayerChoiceBoxReward) {
            MagicTextView getItView = (MagicTextView)view.findViewById(R.id.item_details_get_one_button);
            getItView.setText("Select");
            view.findViewById(R.id.item_details_get_one_button).setEnabled(item.maxCount == 0 || quantityOwned < item.maxCount);
        } else if (customItemEquippable) {
            MagicTextView getItem = (MagicTextView) getItButton;
            getItem.setBackgroundResource(R.drawable.button_club_avatar);
            getItem.setText(R.string.store_equip_item);
        }
    }

    /**
     * Companion skin buttons: a countdown runs when the skin has an end date, sell and get-more
     * stay disabled, and get-one is always enabled.
     */
    public void showCompanionButtonGroup(View view) {
        view.findViewById(R.id.item_details_get_it_button);
        core.accountStore.getInventory().getUserPetSkin(companionSkinId);
        Integer endDate = core.techTree.getCompanionSkin(companionSkinId).endDate;

        if(endDate != null) {
            startTimer(endDate, view);
        }
        view.findViewById(R.id.item_details_button_group).setVisibility(View.VISIBLE);
        view.findViewById(R.id.item_details_sell_button).setEnabled(false);
        view.findViewById(R.id.item_details_get_one_button).setEnabled(true);
        view.findViewById(R.id.item_details_get_more_button).setEnabled(false);
    }

    /**
     * Does nothing for items that are not avatars. A personal avatar counts as owned if the
     * inventory has it; a guild avatar counts as owned if it is the guild's current avatar. Owned
     * shows the owned label, otherwise the get-it button. It needs the fragment's view to exist.
     */
    public void toggleAvatarInfo() {
        Item item = core.techTree.getItem(getItemId());
        if(item.getType() != Item.Type.AVATAR && item.getType() != Item.Type.GUILD_AVATAR) {
            return;
        }
        boolean hasAvatar = (item.getType() == Item.Type.AVATAR) ? core.accountStore.getInventory().hasItem(getItemId()) : (core.accountStore.getGuildInfo().guildAvatarId == getItemId());
        if(!hasAvatar) {
            this.getView().findViewById(R.id.item_details_get_it_button).setVisibility(View.VISIBLE);
            this.getView().findViewById(R.id.item_details_you_owned_it).setVisibility(View.GONE);
        } else {
            this.getView().findViewById(R.id.item_details_get_it_button).setVisibility(View.GONE);
            this.getView().findViewById(R.id.item_details_you_owned_it).setVisibility(View.VISIBLE);
        }
    }

    /**
     * This rebuilds the normal button state on refresh. It applies the choice box and marketplace
     * rules to the buttons, and it hides the whole group while the item is locked.
     */
    public void toggleItemButtonGroupLayout() {
        // Does nothing unless the item button group was requested. Unlike showButtonGroup, avatar
        // items always get the avatar section here, and the expiry countdown is not restarted.
        if (showButtonGroup) {
            Item item = core.techTree.getItem(getItemId());
            if ((item.getType() == Item.Type.AVATAR) || (item.getType()  == Item.Type.GUILD_AVATAR)) {
                this.getView().findViewById(R.id.item_details_avatar_info).setVisibility(View.VISIBLE);
                toggleAvatarInfo();
            } else {
                this.getView().findViewById(R.id.item_details_button_group).setVisibility(View.VISIBLE);
                PlayerItem playerItem = core.accountStore.getInventory().getItem(item.id);
                int quantityOwned = playerItem == null ? 0 : playerItem.getCount();
                boolean isPlayerChoiceBoxReward = getArguments().getBoolean(ARG_IS_PLAYER_CHOICE_BOX_REWARD, false);
                this.getView().findViewById(R.id.item_details_sell_button).setEnabled(item.pointsCost <= 0 && quantityOwned != 0 && !item.hasMarketplaceConversion()
                        && !isPlayerChoiceBoxReward);
                // The choice box cap and the unlock check are chosen by one condition here, with
                // the same results as the set-then-override steps in showButtonGroup.
                this.getView().findViewById(R.id.item_details_get_one_button).setEnabled(isPlayerChoiceBoxReward
                        ? (item.maxCount == 0 || quantityOwned < item.maxCount) : isItemUnlocked(item));
                this.getView().findViewById(R.id.item_details_get_more_button).setEnabled(isItemUnlocked(item)
                        && !isPlayerChoiceBoxReward);

                if (isItemUnlocked(item) ) {
                    this.getView().findViewById(R.id.item_details_button_group).setVisibility(View.VISIBLE);
                } else {
                    //lock it
                    this.getView().findViewById(R.id.item_details_button_group).setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Must be called before the dialog's view is created, because onViewCreated is the only place
     * the footer is used.
     */
    public void setFooterView(View footerView) {
        this.footerView = footerView;
    }

    /**
     * pinItem passes null for the item in both callbacks.
     */
    public interface ItemPinnedListener {
        public void itemAdded(PlayerItem item);
        public void itemRemoved(PlayerItem item);
    }

    /**
     * Listeners added after onViewCreated are not passed to the child fragment, but pinItem still
     * notifies them.
     */
    public void addListener(ItemPinnedListener listener) {
        listeners.add(listener);
    }

    /**
     * The end date and server time are in seconds, so the gap is multiplied by 1000. For example,
     * an end 3600 s away gives a 3,600,000 ms timer ticking each second. A past end date gives a
     * non-positive length, and the ended message is shown right away.
     */
    private void startTimer(long endDate, View view) {
        TextView timerText = (TextView)view.findViewById(R.id.expiry_ribbon_label);
        view.findViewById(R.id.expiry_ribbon_layout).setVisibility(View.VISIBLE);

        // Cancelling first ensures only one timer writes to the label, for instance when both the
        // companion and item groups start one.
        if (timer != null) {
            timer.cancel();
        }

        timer = new CountDownTimer((endDate - core.getCurrentServerTime()) * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The remaining time is recomputed from the server clock on each tick, not from
                // millisUntilFinished, and clamped at zero so the label never shows a negative
                // time.
                long duration = endDate - core.getCurrentServerTime();
                duration = duration < 0 ? 0 : duration;
                timerText.setText(ActivityUtils.tr(R.string.sale_duration_message, Utility.formatDHHMMSS(duration)));
            }

            @Override
            public void onFinish() {
                timerText.setText(ActivityUtils.tr(R.string.sale_ended_message));
            }
        }.start();
    }

    @Override
    public void draggableViewShouldExit() {
        dismiss();
    }

    /**
     * Arguments are attached before show, so they are available to every lifecycle callback.
     */
    protected static ItemDetailsCommonDialog instance(Bundle args) {
        ItemDetailsCommonDialog frag = new ItemDetailsCommonDialog();
        frag.setArguments(args);
        return frag;
    }

    /**
     * The literal key matches ARG_ITEM_ID, so getItemId reads it back.
     */
    protected static Bundle createArgs(int itemId) {
        Bundle args = new Bundle();
        args.putInt("item_id", itemId);
        return args;
    }

    /**
     * Returns 0 when no item id was supplied, as with companion and custom dialogs, because
     * Bundle.getInt defaults to 0.
     */
    protected int getItemId() {
        return getArguments().getInt("item_id");
    }

    /**
     * The item id as text serves as the fragment tag. The item count and choice-box options are
     * left out, so neither is set.
     */
    public static ItemDetailsCommonDialog showItemDetails(int itemId, boolean isRewardItem, boolean hideInventory, FragmentManager fm) {
        Bundle args = new Bundle();
        args.putInt(ARG_ITEM_ID, itemId);
        args.putBoolean(ARG_REWARD_ITEM, isRewardItem);
        args.putBoolean(ARG_HIDE_INVENTORY, hideInventory);
        ItemDetailsCommonDialog itemDetailsCommonDialog = ItemDetailsCommonDialog.instance(args);
        itemDetailsCommonDialog.show(fm, String.valueOf(itemId));
        return itemDetailsCommonDialog;
    }

    /**
     * Same as the basic variant but also passes the item count in the arguments.
     */
    public static ItemDetailsCommonDialog showItemDetails(int itemId, long itemCount, boolean isRewardItem, boolean hideInventory, FragmentManager fm) {
        Bundle args = new Bundle();
        args.putInt(ARG_ITEM_ID, itemId);
        args.putLong(ARG_ITEM_COUNT, itemCount);
        args.putBoolean(ARG_REWARD_ITEM, isRewardItem);
        args.putBoolean(ARG_HIDE_INVENTORY, hideInventory);
        ItemDetailsCommonDialog itemDetailsCommonDialog = ItemDetailsCommonDialog.instance(args);
        itemDetailsCommonDialog.show(fm, String.valueOf(itemId));
        return itemDetailsCommonDialog;
    }

    /**
     * The button-group flag is set to the choice-box flag, so the group is shown exactly when the
     * item is a choice box reward, and the choice box id is passed along too.
     */
    public static ItemDetailsCommonDialog showItemDetails(int itemId, long itemCount, boolean isRewardItem, boolean hideInventory, FragmentManager fm, int playerChoiceBoxItemId, boolean isPlayerChoiceBoxReward) {
        Bundle args = new Bundle();
        args.putInt(ARG_ITEM_ID, itemId);
        args.putLong(ARG_ITEM_COUNT, itemCount);
        args.putBoolean(ARG_REWARD_ITEM, isRewardItem);
        args.putBoolean(ARG_HIDE_INVENTORY, hideInventory);
        args.putBoolean(ARG_SHOW_BUTTON_GROUP, isPlayerChoiceBoxReward);
        args.putInt(ARG_PLAYER_CHOICE_BOX_ITEM_ID, playerChoiceBoxItemId);
        args.putBoolean(ARG_IS_PLAYER_CHOICE_BOX_REWARD, isPlayerChoiceBoxReward);
        ItemDetailsCommonDialog itemDetailsCommonDialog = ItemDetailsCommonDialog.instance(args);
        itemDetailsCommonDialog.show(fm, String.valueOf(itemId));
        return itemDetailsCommonDialog;
    }

    //include showButtonGroup
    public static ItemDetailsCommonDialog showItemDetails(int itemId, boolean isRewardItem, boolean hideInventory, boolean showButtonGroup, FragmentManager fm) {
        Bundle args = new Bundle();
        args.putInt(ARG_ITEM_ID, itemId);
        args.putBoolean(ARG_REWARD_ITEM, isRewardItem);
        args.putBoolean(ARG_HIDE_INVENTORY, hideInventory);
        args.putBoolean(ARG_SHOW_BUTTON_GROUP, showButtonGroup);

        ItemDetailsCommonDialog itemDetailsCommonDialog = ItemDetailsCommonDialog.instance(args);
        itemDetailsCommonDialog.show(fm, String.valueOf(itemId));
        return itemDetailsCommonDialog;
    }

    //include showButtonGroup and isEquippable
    public static ItemDetailsCommonDialog showItemDetails(int itemId, boolean isRewardItem, boolean hideInventory, boolean showButtonGroup, FragmentManager fm, boolean isEquippable) {
        Bundle args = new Bundle();
        args.putInt(ARG_ITEM_ID, itemId);
        args.putBoolean(ARG_REWARD_ITEM, isRewardItem);
        args.putBoolean(ARG_HIDE_INVENTORY, hideInventory);
        args.putBoolean(ARG_CUSTOM_ITEM_EQUIPPABLE, isEquippable);
        args.putBoolean(ARG_SHOW_BUTTON_GROUP, showButtonGroup);
        ItemDetailsCommonDialog itemDetailsCommonDialog = ItemDetailsCommonDialog.instance(args);
        itemDetailsCommonDialog.itemId = itemId;
        itemDetailsCommonDialog.show(fm, String.valueOf(itemId));
        return itemDetailsCommonDialog;
    }

    /**
     * Passing another user's id hides the pin icon, because getUserId then differs from the
     * signed-in player.
     */
    public static ItemDetailsCommonDialog showItemDetails(int itemId, int userId, boolean hideInventory, FragmentManager fm) {
        Bundle args = new Bundle();
        args.putInt(ARG_ITEM_ID, itemId);
        args.putInt(ARG_USER_ID, userId);
        args.putBoolean(ARG_HIDE_INVENTORY, hideInventory);
        ItemDetailsCommonDialog itemDetailsCommonDialog = ItemDetailsCommonDialog.instance(args);
        itemDetailsCommonDialog.show(fm, String.valueOf(itemId));
        return itemDetailsCommonDialog;
    }

    public static ItemDetailsCommonDialog showItemDetails(int itemId, int userId, long itemCount, boolean hideInventory, FragmentManager fm) {
        Bundle args = new Bundle();
        args.putInt(ARG_ITEM_ID, itemId);
        args.putInt(ARG_USER_ID, userId);
        args.putLong(ARG_ITEM_COUNT, itemCount);
        args.putBoolean(ARG_HIDE_INVENTORY, hideInventory);
        ItemDetailsCommonDialog itemDetailsCommonDialog = ItemDetailsCommonDialog.instance(args);
        itemDetailsCommonDialog.show(fm, String.valueOf(itemId));
        return itemDetailsCommonDialog;
    }

    /**
     * Same choice-box pairing as above, but for a given user. With the player's own id the pin
     * icon is still hidden, because the button group is shown.
     */
    public static ItemDetailsCommonDialog showItemDetails(int itemId, int userId, long itemCount, boolean hideInventory, FragmentManager fm, boolean isPlayerChoiceBoxReward) {
        Bundle args = new Bundle();
        args.putInt(ARG_ITEM_ID, itemId);
        args.putInt(ARG_USER_ID, userId);
        args.putLong(ARG_ITEM_COUNT, itemCount);
        args.putBoolean(ARG_HIDE_INVENTORY, hideInventory);
        args.putBoolean(ARG_SHOW_BUTTON_GROUP, isPlayerChoiceBoxReward);
        args.putBoolean(ARG_IS_PLAYER_CHOICE_BOX_REWARD, isPlayerChoiceBoxReward);
        ItemDetailsCommonDialog itemDetailsCommonDialog = ItemDetailsCommonDialog.instance(args);
        itemDetailsCommonDialog.show(fm, String.valueOf(itemId));
        return itemDetailsCommonDialog;
    }

    /**
     * The guild id is only added to the arguments here; this class never reads it.
     */
    public static ItemDetailsCommonDialog showItemDetails(int itemId, int userId, int guildId, long itemCount, boolean hideInventory, FragmentManager fm) {
        Bundle args = new Bundle();
        args.putInt(ARG_ITEM_ID, itemId);
        args.putInt(ARG_USER_ID, userId);
        args.putInt(ARG_GUILD_ID, guildId);
        args.putLong(ARG_ITEM_COUNT, itemCount);
        args.putBoolean(ARG_HIDE_INVENTORY, hideInventory);
        ItemDetailsCommonDialog itemDetailsCommonDialog = ItemDetailsCommonDialog.instance(args);
        itemDetailsCommonDialog.show(fm, String.valueOf(itemId));
        return itemDetailsCommonDialog;
    }

    /**
     * The skin flags go into the arguments, but the button-group flag and skin id are also set
     * directly on the instance, because this class reads only the fields. The skin id is the tag.
     */
    public static ItemDetailsCommonDialog showCompanionSkinDetails(int companionSkinId, boolean isEquippableFromInventory, FragmentManager fm) {
        Bundle args = new Bundle();
        args.putInt(ARG_COMPANION_SKIN_ID, companionSkinId);
        args.putBoolean(ARG_IS_COMPANION_SKIN, true);
        args.putBoolean(ARG_SHOW_COMPANION_BUTTON_GROUP, isEquippableFromInventory);

        ItemDetailsCommonDialog itemDetailsCommonDialog = ItemDetailsCommonDialog.instance(args);
        itemDetailsCommonDialog.showCompanionButtonGroup = isEquippableFromInventory;
        itemDetailsCommonDialog.companionSkinId = companionSkinId;
        itemDetailsCommonDialog.show(fm, String.valueOf(companionSkinId));
        return itemDetailsCommonDialog;
    }

    /**
     * Returns nothing, so callers cannot set a result receiver. No item id is set, so getItemId
     * yields 0.
     */
    public static void showCompanionDetails(int companionId, FragmentManager fm) {
        Bundle args = new Bundle();
        args.putInt(ARG_COMPANION_ID, companionId);
        args.putBoolean(ARG_IS_COMPANION, true);

        ItemDetailsCommonDialog itemDetailsCommonDialog = ItemDetailsCommonDialog.instance(args);
        itemDetailsCommonDialog.show(fm, String.valueOf(companionId));
    }

    /**
     * Same as the companion variant above, but it also passes the user id whose companion is
     * shown.
     */
    public static void showCompanionDetails(int c_id, int u_id, FragmentManager fm) {
        Bundle args = new Bundle();
        args.putInt(ARG_COMPANION_ID, c_id);
        args.putInt(ARG_USER_ID, u_id);
        args.putBoolean(ARG_IS_COMPANION, true);

        ItemDetailsCommonDialog itemDetailsCommonDialog = ItemDetailsCommonDialog.instance(args);
        itemDetailsCommonDialog.show(fm, String.valueOf(c_id));
    }

    /**
     * This overload passes a null quantity, and the next one adds a maxCount of -1.
     */
    public static ItemDetailsCommonDialog showCustomItemDetails(String customName, String customDescription, int customImageId, Boolean customImageIsLocal, FragmentManager fm) {
        return showCustomItemDetails(customName, customDescription, customImageId, customImageIsLocal, null, fm);
    }

    public static ItemDetailsCommonDialog showCustomItemDetails(String customName, String customDescription, int customImageId, Boolean customImageIsLocal, String quantity, FragmentManager fm) {
        return showCustomItemDetails(customName, customDescription, customImageId, customImageIsLocal, quantity, -1, fm);
    }

    /**
     * customImageIsLocal must not be null, because putBoolean takes a primitive and unboxing null
     * throws. The button group is forced off, and the description text serves as the tag.
     */
    public static ItemDetailsCommonDialog showCustomItemDetails(String customName, String customDescription, int customImageId, Boolean customImageIsLocal, String quantity, int maxCount, FragmentManager fm) {
        Bundle args = new Bundle();

        args.putBoolean(ARG_CUSTOM_ITEM, true);
        args.putString(ARG_CUSTOM_ITEM_DESCRIPTION, customDescription);
        args.putInt(ARG_CUSTOM_ITEM_IMAGE_ID, customImageId);
        args.putBoolean(ARG_CUSTOM_ITEM_IMAGE_LOCAL, customImageIsLocal);
        args.putString(ARG_CUSTOM_ITEM_NAME, customName);
        args.putInt(ARG_CUSTOM_ITEM_MAX_COUNT, maxCount);
        args.putString(ARG_CUSTOM_ITEM_QUANTITY_OWNED, quantity);

        ItemDetailsCommonDialog itemDetailsCommonDialog = ItemDetailsCommonDialog.instance(args);
        itemDetailsCommonDialog.showButtonGroup = false;
        itemDetailsCommonDialog.show(fm, customDescription);
        return itemDetailsCommonDialog;
    }

    /**
     * Builds a custom entry from resource strings and the bank account's points, formatted after a
     * "You own" prefix.
     */
    public static ItemDetailsCommonDialog showPointsItemDetails(FragmentManager fm) {
        return showCustomItemDetails(ActivityUtils.tr(R.string.points_title).toString(), ActivityUtils.tr(R.string.points_description).toString(), R.drawable.points_item_icon, true, "You own " + TunaUtility.formatDecimal(SquidApplication.sharedApplication.accountStore.getBankAccount().getPoints()), fm);
    }

    /**
     * Same as the points entry but uses the bank account's balance and its own resource strings
     * and icon.
     */
    public static ItemDetailsCommonDialog showBalanceItemDetails(FragmentManager fm) {
        return showCustomItemDetails(ActivityUtils.tr(R.string.balance).toString(), ActivityUtils.tr(R.string.balance_description).toString(), R.drawable.balance_item_icon, true, "You own " + TunaUtility.formatDecimal(SquidApplication.sharedApplication.accountStore.getBankAccount().getBalance()), fm);
    }
}
