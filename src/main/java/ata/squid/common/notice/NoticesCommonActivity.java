/*
 * Builds the notices screen as a view pager whose pages are the fragments a subclass returns, and
 * supplies the action-bar button that opens it. onLogin installs the pager adapter over a fragment
 * list taken once, then marks the stored notices as viewed in core.newsStore. The button reads
 * that store's unread count each time update runs. Its icon therefore switches between the full
 * drawable and the alpha-only drawable as notices arrive or are viewed.
 */
package ata.squid.common.notice;

import android.view.View;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ata.common.ActionBar;
import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.core.application.SquidApplication;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * The notices screen: one tab per group of notice types. The subclass sets the layout holding the
 * view pager before calling onLogin. Opening it marks the notices received so far as read.
 */
public abstract class NoticesCommonActivity extends BaseActivity {
    @Injector.InjectView(R.id.view_pager)
    protected ViewPager viewPager;

    /**
     * Called once per onLogin. The list's order is the tab order and its size is the page count,
     * so the list must not change while the adapter holds it.
     */
    protected abstract List<Fragment> getTabFragments();

    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        final List<Fragment> fragments = getTabFragments();
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT resumes only the visible page, so tab fragments do
        // their resume-time work when they are shown. getItem returns the same instances from the
        // list and never makes new ones.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }
        });
        // Runs on every login of this screen, after the pager is built. It clears the unread state
        // that NoticesAction.update reads through getUnreadCount.
        core.newsStore.setAllNoticesViewed();
    }

    /**
     * The notices button of the action bar: it opens the notices screen and shows whether unread
     * notices wait, observing core.newsStore and core.videoRewardData.
     */
    public static class NoticesAction extends ActionBar.IntentAction implements Observer {
        /**
         * Null until setView runs. update does nothing while it is null, so notifications that
         * arrive before the view exists change nothing.
         */
        private ImageButton button;

        public NoticesAction(BaseActivity activity) {
            super(activity, ActivityUtils.appIntent(NoticesCommonActivity.class), R.drawable.news_general_alpha_only);
        }

        @Override
        public void setView(View view) {
            super.setView(view);
            button = (ImageButton) view.findViewById(R.id.actionbar_item);
            // Calls update directly so the icon matches the current unread count at once, without
            // waiting for the first observed change. Both arguments are ignored.
            update(null, null);
        }

        @Override
        public void update(Observable observable, Object data) {
            if (button != null) {
                // Reads the application-wide store rather than an activity's core, so it works
                // from any screen that hosts the action. Zero unread gives the alpha-only icon,
                // the same drawable passed to the constructor.
                boolean unread = SquidApplication.sharedApplication.newsStore.getUnreadCount() > 0;
                button.setImageResource(unread ? R.drawable.news_general : R.drawable.news_general_alpha_only);
            }
        }
    }
}
