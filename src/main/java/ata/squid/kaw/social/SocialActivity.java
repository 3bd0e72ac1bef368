package ata.squid.kaw.social;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.social.SocialCommonActivity;
import ata.squid.common.social.WallPostCommonActivity;
import ata.squid.common.social.fragments.BaseSocialFragment;
import ata.squid.core.TunaUtility;
import ata.squid.core.stores.NewsStore;
import ata.squid.core.stores.SocialStore;
import ata.squid.kaw.R;
import ata.squid.kaw.social.fragments.FriendsFragment;
import ata.squid.kaw.social.fragments.GiftsFragment;
import ata.squid.kaw.social.fragments.InboxFragment;
import ata.squid.kaw.social.fragments.WallFragment;

import com.qwerjk.better_text.MagicTextView;

/**
 * Social screen with four tabs: wall, friends, inbox and gifts, whose order must match tabPager's
 * page indices.
 */
public class SocialActivity extends SocialCommonActivity {
    @Injector.InjectView(R.id.social_tab_wall_button)
    View wallTabButton;
    @Injector.InjectView(R.id.social_tab_friends_button)
    View friendsTabButton;
    @Injector.InjectView(R.id.social_tab_inbox_button)
    View inboxTabButton;
    @Injector.InjectView(R.id.social_tab_gifts_button)
    View giftsTabButton;

    @Injector.InjectView(R.id.social_friends_badge_number)
    TextView friendsBadge;
    @Injector.InjectView(R.id.social_friends_badge_container)
    View friendsBadgeContainer;
    @Injector.InjectView(R.id.social_inbox_badge_number)
    TextView inboxBadge;
    @Injector.InjectView(R.id.social_inbox_badge_container)
    View inboxBadgeContainer;
    @Injector.InjectView(R.id.social_wall_badge_number)
    TextView wallBadge;
    @Injector.InjectView(R.id.social_wall_badge_container)
    View wallBadgeContainer;
    @Injector.InjectView(R.id.social_gifts_badge_number)
    TextView giftsBadge;
    @Injector.InjectView(R.id.social_gifts_badge_container)
    View giftsBadgeContainer;

    private ViewPager.OnPageChangeListener viewPagerListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int pos) {
            super.onPageSelected(pos);

            // Index order here must match tabPager.getItem and the titles array.
            View[] tabButtons = new View[] {
                    wallTabButton,
                    friendsTabButton,
                    inboxTabButton,
                    giftsTabButton
            };

            String[] titles = new String[] {
                    getString(R.string.wall_title),
                    getString(R.string.contacts_title),
                    getString(R.string.inbox_title),
                    getString(R.string.gifts_title)
            };

            float scale = getResources().getDisplayMetrics().density;
            // Converts dp to px with rounding; at density 2.0, 6 dp gives 12 px and 12 dp gives 24
            // px.
            int paddingHighlight = (int) (6 * scale + 0.5f);
            int paddingNormal = (int) (12 * scale + 0.5f);

            for (int i = 0; i < tabButtons.length; ++i) {
                tabButtons[i].setSelected(i == pos);
                tabButtons[i].setPadding(0, i == pos ? paddingHighlight : paddingNormal, 0, 0);

                // The selected tab sits higher through its smaller top padding and loses its
                // shadow; the others keep a black outer shadow.
                if (i == pos) {
                    ((MagicTextView) tabButtons[i]).clearOuterShadows();
                }
                else {
                    ((MagicTextView) tabButtons[i]).addOuterShadow(1.0f, 4.0f, 4.0f, 0xFF000000);
                }
            }
            setTitle(titles[pos]);
        }
    };

    private SocialTabPager tabPager = new SocialTabPager() {
        @Override
        public Fragment getItem(int i) {
            // Returns null for an index outside 0 to 3.
            BaseSocialFragment fragment = null;

            switch (i) {
                case 0:
                    fragment = new WallFragment();
                    break;
                case 1:
                    fragment = new FriendsFragment();
                    break;
                case 2:
                    fragment = new InboxFragment();
                    break;
                case 3:
                    fragment = new GiftsFragment();
                    break;
            }
            if (fragment != null){
                fragment.setActionBar(actionBar);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Must equal the number of cases in getItem and the tab button count.
            return 4;
        }
    };

    @Override
    protected SocialTabPager getTabPagerAdapter() {
        return tabPager;
    }

    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        super.onLogin();

        // Removed first so repeated logins do not attach the listener twice.
        viewPager.removeOnPageChangeListener(viewPagerListener);
        viewPager.addOnPageChangeListener(viewPagerListener);

        View[] tabButtons = new View[] {
                wallTabButton,
                friendsTabButton,
                inboxTabButton,
                giftsTabButton
        };

        for (int i = 0; i < tabButtons.length; ++i) {
            final int index = i;
            tabButtons[i].setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    viewPager.setCurrentItem(index, true);
                }
            });
        }

        // Applies the tab styling for the restored page, since no page-change event fires for it.
        viewPagerListener.onPageSelected(currentPage);
        observe(core.socialStore, socialStoreObserver);
        // Both observers run once right away so badges show current counts before any store
        // update.
        socialStoreObserver.onUpdate(core.socialStore, null);
        observe(core.newsStore, newsStoreObserver);
        newsStoreObserver.onUpdate(core.newsStore, null);
        // The gifts badge is always hidden on this screen.
        giftsBadgeContainer.setVisibility(View.GONE);
    }

    public void showPostWallMessage(View v) {
        Intent intent = ActivityUtils.appIntent(WallPostCommonActivity.class);

        intent.putExtra("user_id", core.accountStore.getPlayer().userId);
        intent.putExtra("username", core.accountStore.getPlayer().username);
        startActivity(intent);
    }

    private BaseActivity.BaseObserves<SocialStore> socialStoreObserver = new BaseActivity.BaseObserves<SocialStore>() {
        @Override
        public void onUpdate(SocialStore socialStore, Object reason) {
            // The friends badge is always hidden; only the inbox badge reflects unread counts.
            friendsBadgeContainer.setVisibility(View.GONE);
            int unreadCount = socialStore.messageUnreadCount;

            if (unreadCount > 0) {
                inboxBadgeContainer.setVisibility(View.VISIBLE);
                inboxBadge.setText(TunaUtility.formatDecimal(unreadCount));
            }
            else {
                inboxBadgeContainer.setVisibility(View.GONE);
            }
        }
    };

    private BaseActivity.BaseObserves<NewsStore> newsStoreObserver = new BaseActivity.BaseObserves<NewsStore>() {
        @Override
        public void onUpdate(NewsStore newsStore, Object reason) {
            int unreadCount = newsStore.getWallPostUnreadCount();

            if (unreadCount > 0) {
                wallBadgeContainer.setVisibility(View.VISIBLE);
                wallBadge.setText(TunaUtility.formatDecimal(unreadCount));
            }
            else {
                wallBadgeContainer.setVisibility(View.GONE);
            }
        }
    };
}
