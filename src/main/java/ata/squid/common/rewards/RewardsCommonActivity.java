/*
 * Shows the two reward tabs in a view pager. On the first login it inflates the layout and lets
 * the subclass build both tab fragments. It then hands them to a two-page adapter: page 0 is the
 * current tab and page 1 is the history tab. Both tab buttons and swipes go through the pager, and
 * every page change calls updateTabButtons so the subclass can restyle them. The current tab
 * reports a collected reward through onRewardCollected, which reloads the history tab when it is
 * attached.
 */
package ata.squid.common.rewards;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;

import com.qwerjk.better_text.MagicTextView;

/**
 * The reward inbox: page 0 lists the rewards waiting to be collected, page 1 the ones collected
 * before. The subclass makes the two tab fragments and styles the tab buttons.
 */
public abstract class RewardsCommonActivity extends BaseActivity {
    @Injector.InjectView(R.id.view_pager)
    protected ViewPager viewPager;
    @Injector.InjectView(R.id.rewards_tab_button)
    protected MagicTextView rewardsButton;
    @Injector.InjectView(R.id.rewards_history_tab_button)
    protected MagicTextView historyButton;

    /**
     * Both fields must be set by setupFragments; the adapter below reads them directly for pages 0
     * and 1.
     */
    protected RewardsTabCommonFragment currentRewardsListFragment;
    protected RewardsTabCommonFragment historyRewardsListFragment;

    public abstract void setupFragments();

    protected abstract void updateTabButtons();

    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        // onLogin runs again on every resume; the pager and its fragments are made only once.
        if (viewPager != null) {
            return;
        }
        setContentViewWithActionBarShell(R.layout.rewards);
        setTitle(R.string.lt_rewards_title);
        // setupFragments has to fill both fragment fields before the adapter is set, because
        // getItem returns them as they are and would give the pager null otherwise.
        setupFragments();
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the fragment of the page on screen is
        // resumed; the other page's fragment stays started.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                // The adapter keeps the fragment it got for each position, so reassigning a field
                // after a page was created does not change that page.
                return position == 0 ? currentRewardsListFragment : historyRewardsListFragment;
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTabButtons();
            }
        });
        rewardsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(0);
            }
        });
        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1);
            }
        });
        // Styles the buttons for the page shown first, since onPageSelected is not called for it.
        updateTabButtons();
    }

    /**
     * Called by the current tab after a reward is collected, so the history tab shows it next.
     */
    public void onRewardCollected() {
        // Skips the reload while the history fragment is not attached to this activity, so its
        // view and activity are never touched before or after it is attached.
        if (historyRewardsListFragment != null && historyRewardsListFragment.isAdded()) {
            historyRewardsListFragment.loadRewards();
        }
    }
}
