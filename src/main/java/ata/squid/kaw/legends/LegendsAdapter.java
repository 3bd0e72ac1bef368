/*
 * Shared base for the legends quest lists. It inflates one quest row layout, caches the row's
 * views in a ViewHolder and sends row taps to onItemClicked, which subclasses override. It also
 * turns a server end time into a countdown label of the time left.
 */
package ata.squid.kaw.legends;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ata.core.util.Utility;
import ata.squid.core.application.SquidApplication;
import ata.squid.kaw.R;

abstract class LegendsAdapter extends RecyclerView.Adapter<LegendsAdapter.ViewHolder> {
    /**
     * Taken from the shared application at construction; subclasses use it for npc names and item
     * images.
     */
    protected final SquidApplication core;

    LegendsAdapter() {
        this.core = SquidApplication.sharedApplication;
    }

    String getEndTimestampLabel(int endtime) {
        // The difference is split by 60, 60 and 24 below, so it is treated as seconds.
        long remaining = core.getLocalTimeFromServerTime(endtime) - Utility.getLocalTime();
        int s = (int) (remaining % 60);
        remaining /= 60;
        int m = (int) (remaining % 60);
        remaining /= 60;
        int h = -1;

        // Minutes and seconds always appear; hours and days are added only when the remainder
        // above them is nonzero. Example: 90061 gives s 1 and m 1, leaving 25 hours, so h is 1
        // with 1 day left, giving "1D 01:01:01"; 125 gives "02:05"; 3600 gives "01:00:00".
        String label = String.format("%02d:%02d", m, s);

        if (remaining > 0) {
            h = (int) (remaining % 24);
            remaining /= 24;

            label = String.format("%02d:%s", h, label);
        }

        // After the hours are taken off, remaining holds whole days.
        if (remaining > 0) {
            label = String.format("%dD %s", remaining, label);
        }

        return label;
    }

    /**
     * By default taps are ignored; HistoryFragment.Adapter overrides this to expand rows.
     */
    protected void onItemClicked(int position) {
        // No op
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_quest, parent, false);

        return new ViewHolder(root);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView typeIcon;
        TextView npcName;
        TextView summary;
        ImageView npcAvatar;
        View timerIcon;

        ImageView ribbon;
        TextView ribbonLabel;

        View rewardsContainer;
        GridView rewards;

        View  questChoiceContainer;

        TextView questChoiceHistoryDescription;
        ImageView questChoiceCostDivider;
        TextView questChoiceCostLabel;
        View questHistoryChoiceCostLayout;
        ImageView questCostImage;
        TextView questCostText;
        View questChoiceContent;

        ViewHolder(View root) {
            super(root);

            // The whole row is the click target; onClick below forwards the tap with its position.
            root.setOnClickListener(this);

            this.typeIcon = root.findViewById(R.id.type_icon);
            this.npcName = root.findViewById(R.id.text_view1);
            this.summary = root.findViewById(R.id.text_view2);
            this.npcAvatar = root.findViewById(R.id.image_view);
            this.timerIcon = root.findViewById(R.id.icon_timer);
            this.ribbon = root.findViewById(R.id.ribbon);
            this.ribbonLabel = root.findViewById(R.id.ribbon_label);
            this.rewardsContainer = root.findViewById(R.id.rewards_container);
            this.rewards = root.findViewById(R.id.rewards);

            this.questChoiceContainer = root.findViewById(R.id.quest_choice_container);

            this.questChoiceHistoryDescription = root.findViewById(R.id.quest_choice_history_description);

            this.questChoiceCostDivider = root.findViewById(R.id.quest_choice_cost_divider);
            this.questChoiceCostLabel = root.findViewById(R.id.quest_choice_cost_label);

            this.questHistoryChoiceCostLayout = root.findViewById(R.id.quest_history_choice_cost_layout);
            this.questCostImage = root.findViewById(R.id.quest_cost_image);
            this.questCostText = root.findViewById(R.id.quest_cost_text);

            this.questChoiceContent = root.findViewById(R.id.linearLayout);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // NO_POSITION means the row was removed or the data changed before the next layout, so
            // the tap is dropped.
            if (position == RecyclerView.NO_POSITION) return;

            LegendsAdapter.this.onItemClicked(position);
        }
    }
}
