/*
 * Sets up the social screen's tab pager. The starting page comes from the sub_type extra: 1 for
 * friend_list, 2 for inbox, otherwise the page the pager already shows. The subclass supplies the
 * adapter through getTabPagerAdapter, and SocialTabPager ties it to this activity's fragment
 * manager. SocialAction is the action bar button that opens this screen; as an Observer it
 * switches to the highlighted icon whenever anything is waiting.
 */
package ata.squid.common.social;

import android.view.View;
import android.widget.ImageButton;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ata.common.ActionBar;
import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.stores.SocialStore;

import java.util.Observable;
import java.util.Observer;

/**
 * The social screen (wall, friends, inbox, gifts); the extra sub_type ("friend_list", "inbox")
 * opens it on that tab.
 */
public abstract class SocialCommonActivity extends BaseActivity {
    @Injector.InjectView(R.id.view_pager)
    protected ViewPager viewPager;

    protected int currentPage;

    protected abstract SocialTabPager getTabPagerAdapter();

    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        setContentViewWithActionBarShell(R.layout.social);
        String subType = getIntent().getStringExtra("sub_type");
        // Without a known sub_type, the pager's current item is kept, such as the tab left open on
        // an earlier login; a fresh pager gives 0.
        currentPage = "friend_list".equals(subType) ? 1 : "inbox".equals(subType) ? 2 : viewPager.getCurrentItem();
        // The adapter is set only once, so a repeated login keeps the existing tab fragments.
        if (viewPager.getAdapter() == null) {
            viewPager.setAdapter(getTabPagerAdapter());
        }
        // Passing false jumps to the page without the scroll animation.
        viewPager.setCurrentItem(currentPage, false);
    }

    /**
     * The tabs of the screen, in the order of its tab buttons.
     */
    public abstract class SocialTabPager extends FragmentStatePagerAdapter {
        public SocialTabPager() {
            // Being an inner class lets it reach the enclosing activity's fragment manager; only
            // the visible tab's fragment is resumed.
            super(getSupportFragmentManager(), BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }
    }

    /**
     * The social button of the action bar: it opens the social screen and shows whether gift
     * requests, new followers, unread messages or wall posts wait, observing core.socialStore and
     * core.newsStore.
     */
    public static class SocialAction extends ActionBar.IntentAction implements Observer {
        private ImageButton button;

        public SocialAction(BaseActivity activity) {
            super(activity, ActivityUtils.appIntent(SocialCommonActivity.class), R.drawable.news_comments_alpha_only);
        }

        @Override
        public void setView(View view) {
            super.setView(view);
            button = (ImageButton) view.findViewById(R.id.actionbar_item);
            // Applies the current counts as soon as the button exists, instead of waiting for the
            // next store notification.
            update(null, null);
        }

        @Override
        public void update(Observable observable, Object data) {
            // The button is null until setView runs, so notifications before then are ignored;
            // setView applies the counts when it does run.
            if (button != null) {
                SquidApplication core = SquidApplication.sharedApplication;
                SocialStore social = core.socialStore;
                // For example, 0 gift requests, 2 followers, 0 unread messages and 1 unread wall
                // post give 3, which picks the highlighted icon; only a total of 0 keeps the faded
                // one.
                int waiting = social.giftRequestCount + social.followerCount + social.messageUnreadCount + core.newsStore.getWallPostUnreadCount();
                button.setImageResource(waiting > 0 ? R.drawable.news_comments : R.drawable.news_comments_alpha_only);
            }
        }
    }
}
