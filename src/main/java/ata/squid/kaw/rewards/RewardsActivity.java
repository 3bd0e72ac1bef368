/*
 * Sets up the game-specific rewards screen. It creates an inbox tab fragment and a history tab
 * fragment, and styles the two tab buttons from the pager's current page. It also defines an
 * action bar action that opens the rewards screen and can swap in a new-rewards icon.
 */
package ata.squid.kaw.rewards;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import ata.common.ActionBar;
import ata.common.ActivityUtils;
import ata.squid.common.rewards.RewardsCommonActivity;
import ata.squid.kaw.R;

import com.qwerjk.better_text.MagicTextView;

public class RewardsActivity extends RewardsCommonActivity {

    private void setTabPadding(MagicTextView tab, boolean selected) {
        tab.setSelected(selected);

        final float scale = getResources().getDisplayMetrics().density;
        // Converts dp to pixels with rounding: at density 2, a selected tab gets 6*2+0.5=12.5, so
        // 12 px, and an unselected tab gets 24 px, which lowers it.
        int paddingTop = !selected ? (int)(12 * scale + 0.5f) : (int)(6 * scale + 0.5f);
        tab.setPadding(0, paddingTop, 0, 0);
        // The selected tab drops its outer shadows, while an unselected tab gets a black shadow
        // added.
        if (selected) {
            tab.clearOuterShadows();
        }
        else {
            tab.addOuterShadow(1f, 4f, 4f, Color.BLACK);
        }
    }

    @Override
    public void setupFragments() {
        currentRewardsListFragment = RewardsTabFragment.newInstance(false);
        historyRewardsListFragment = RewardsTabFragment.newInstance(true);
    }

    @Override
    protected void updateTabButtons() {
        // Page 0 is the rewards tab and page 1 is history, so on either page exactly one button is
        // styled as selected.
        setTabPadding(rewardsButton, viewPager.getCurrentItem() == 0);
        setTabPadding(historyButton, viewPager.getCurrentItem() == 1);
    }

    public static class RewardsAction extends ActionBar.IntentAction {
        Context context;
        public RewardsAction(Activity context, int icon) {
            // The intent targets RewardsCommonActivity's class.
            super(context, ActivityUtils.appIntent(RewardsCommonActivity.class), icon);
            this.context = context;
        }
        public void newRewards() {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh action bar item is inflated with the reward inbox icon, and setView installs
            // it in place of the current view.
            View layout = inflater.inflate(getLayout(), null, false);
            ImageButton button = (ImageButton)layout.findViewById(R.id.actionbar_item);
            button.setImageResource(R.drawable.reward_inbox_icon01);
            setView(layout);
        }
        /**
         * Leaves the current action view as it is.
         */
        public void noRewards() {
        }
    }

}
