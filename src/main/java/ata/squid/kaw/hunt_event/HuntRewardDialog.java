/*
 * Presents a reward chest for a hunt event, which the user taps to collect the event's rewards.
 * newInstance stores the event id in the fragment arguments, onCreate reads it back, and
 * onViewCreated looks up the views and arms the chest. Tapping the chest plays the chest and glow
 * animations and asks the event manager to collect the rewards. On success the received rewards
 * fill a grid, and the continue button closes the dialog and reloads the user's event progress
 * from the server. A static flag shared by every instance stops a second dialog from showing while
 * one is up.
 */
package ata.squid.kaw.hunt_event;

import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.core.meta.ModelException;
import ata.core.meta.SharedModel;
import ata.squid.common.BaseDialogFragment;
import ata.squid.core.models.hunt_event.HuntEventReward;
import ata.squid.core.models.hunt_event.HuntEventRewardInfo;
import ata.squid.core.models.hunt_event.UserEventProgress;
import ata.squid.core.models.tech_tree.Achievement;
import ata.squid.kaw.R;

import com.gridlayout.GridLayout;

public class HuntRewardDialog extends BaseDialogFragment {
    int eventID;

    View chestContainer;
    ImageView chest;
    TextView chestHint;
    ImageView glow;
    TextView rewardDescription;

    View itemsContainer;
    GridLayout gridLayout;
    ImageView moreItems;

    ImageButton continueButton;

    HuntEventRewardInfo reward;

    /**
     * Static, so it is shared across instances; show sets it, and both onCancel and onDismiss
     * clear it so a new dialog can appear once this one closes.
     */
    private static boolean shown = false;
    @Override
    public void show(FragmentManager manager, String tag) {
        // A show call made while another instance is up is ignored silently.
        if(shown)
            return;

        super.show(manager, tag);

        shown = true;
    }

    public static HuntRewardDialog newInstance(int eventId){
        Bundle args = new Bundle();
        args.putInt("event_id", eventId);
        HuntRewardDialog dialog = new HuntRewardDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        shown = false;
        super.onCancel(dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Expects the arguments that newInstance sets; a dialog built with the plain constructor
        // has none.
        eventID = getArguments().getInt("event_id");

        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.event_collect_reward, container, false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        shown = false;
        super.onDismiss(dialog);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        chestContainer = view.findViewById(R.id.event_reward_chest_container);
        chest = (ImageView)view.findViewById(R.id.event_reward_chest);
        chestHint = (TextView)view.findViewById(R.id.event_reward_chest_tip);
        glow = (ImageView)view.findViewById(R.id.event_reward_glow);
        rewardDescription = (TextView)view.findViewById(R.id.reward_description);

        itemsContainer = view.findViewById(R.id.event_reward_item_display);
        gridLayout = (GridLayout)view.findViewById(R.id.grid_layout);
        moreItems = (ImageView)view.findViewById(R.id.more_items);

        continueButton = (ImageButton)view.findViewById(R.id.continue_button);

        chestContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is removed first, so the chest can be opened, and the rewards
                // requested, only once per dialog.
                chestContainer.setOnClickListener(null);

                chestHint.setVisibility(View.INVISIBLE);

                // The chest drawable is swapped for the animation resource before the cast. The
                // glow's drawable is cast as it is, so the layout must already give it an
                // animation drawable.
                chest.setImageResource(R.drawable.chest_animation);
                AnimationDrawable chestAnimation = (AnimationDrawable)chest.getDrawable();
                chestAnimation.start();

                glow.setVisibility(View.VISIBLE);
                AnimationDrawable glowAnimation = (AnimationDrawable)glow.getDrawable();
                glowAnimation.start();


                // On failure the dialog shows the server's friendly message as a toast and closes.
                core.eventManager.collectRewards(eventID, new RemoteClient.Callback<HuntEventReward>() {
                    @Override
                    public void onFailure(RemoteClient.Failure failure) {
                        ActivityUtils.makeToast(getActivity(), failure.friendlyMessage, Toast.LENGTH_LONG).show();
                        dismiss();
                    }

                    @Override
                    public void onSuccess(HuntEventReward result) throws RemoteClient.FriendlyException {
                        itemsContainer.setVisibility(View.VISIBLE);

                        // Only the first 9 rewards fit in the grid
                        int i = 0;
                        for(HuntEventRewardInfo.RewardInfoData data : result.rewardReceived.getRewardDataList()) {
                            // The counter is incremented before the check. With ten or more
                            // rewards the loop adds nine cells and leaves with i at 10. With
                            // exactly nine rewards it ends at 9.
                            i++;
                            if(i > 9)
                                break;

                            ViewGroup layout = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.event_reward_grid_item, null);

                            gridLayout.addView(layout);

                            switch(data.type) {
                            case ACHIEVEMENT:
                                final Achievement achievement = core.techTree.getAchievement(data.id);

                                core.mediaStore.fetchAchievementImage(achievement, data.quantity, true,
                                        (ImageView)layout.findViewById(R.id.event_grid_item));
                                break;
                            case BALANCE:
                                ((ImageView)layout.findViewById(R.id.event_grid_item)).setImageResource(R.drawable.gold_large);
                                break;
                            case ITEM:
                                core.mediaStore.fetchItemImage(data.id, true, (ImageView)layout.findViewById(R.id.event_grid_item));
                                break;
                            case POINTS:
                                ((ImageView)layout.findViewById(R.id.event_grid_item)).setImageResource(R.drawable.nobility_item_large);
                                break;
                            }

                            TextView quantity = ((TextView)layout.findViewById(R.id.event_grid_quantity));

                            // A null quantity or a quantity of one shows no label; a quantity of 3
                            // shows as x3.
                            if(data.quantity != null && data.quantity > 1) {
                                quantity.setVisibility(View.VISIBLE);
                                quantity.setText("x" + Integer.toString(data.quantity));
                            } else {
                                quantity.setVisibility(View.GONE);
                            }
                        }

                        // An i above 9 means at least one reward was left out of the grid, so the
                        // more-items marker is shown; INVISIBLE otherwise keeps its space in the
                        // layout.
                        if(i > 9) {
                            moreItems.setVisibility(View.VISIBLE);
                        } else {
                            moreItems.setVisibility(View.INVISIBLE);
                        }

                        // The continue button is wired only after a successful collection.
                        continueButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dismiss();
                                try {
                                    // Reloading the shared progress model lets its observers
                                    // refresh after the rewards are collected, such as the reward
                                    // details screen.
                                    SharedModel.get(UserEventProgress.class, eventID).loadFromServer();
                                } catch (ModelException e) {
                                    // A load failure is only printed; the dialog has already been
                                    // dismissed.
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                });
            }
        });
    }
}
