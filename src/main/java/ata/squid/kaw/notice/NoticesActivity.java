/*
 * Shows notices in four swipeable tabs with a matching row of tab buttons. getTabFragments
 * supplies the pages in a fixed order: all, attack and espionage, clan member trades and refunds,
 * then guild alerts and messages. The button indices in onLogin and updateTabButtons must follow
 * that same order. A button click moves the pager, and the pager's page-change listener then
 * re-marks the buttons, so both ways of switching tabs end in updateTabButtons.
 */
package ata.squid.kaw.notice;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.notice.NoticesCommonActivity;
import ata.squid.core.models.notice.Notice;
import ata.squid.kaw.R;

import java.util.ArrayList;
import java.util.List;

public class NoticesActivity extends NoticesCommonActivity {

    @Injector.InjectView(R.id.notices_tab_all_button)
    protected View allTabButton;

    @Injector.InjectView(R.id.notices_tab_battle_button)
    protected View battleTabButton;

    @Injector.InjectView(R.id.notices_tab_allies_button)
    protected View alliesTabButton;

    @Injector.InjectView(R.id.notices_tab_guild_button)
    protected View guildTabButton;

    /**
     * Kept in a field so onLogin can remove and re-add this same instance, which keeps it from
     * being registered twice.
     */
    private ViewPager.OnPageChangeListener tabPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override public void onPageSelected(int position) {
            updateTabButtons();
        }
    };

    /**
     * Marks exactly one button as selected, the one whose index equals the pager's current page;
     * for example, page 2 selects only the allies button.
     */
    private void updateTabButtons() {
        allTabButton.setSelected(viewPager.getCurrentItem() == 0);
        battleTabButton.setSelected(viewPager.getCurrentItem() == 1);
        alliesTabButton.setSelected(viewPager.getCurrentItem() == 2);
        guildTabButton.setSelected(viewPager.getCurrentItem() == 3);
    }

    @Override
    protected List<Fragment> getTabFragments() {
        List<Fragment> fragments = new ArrayList<Fragment>();
        // No types are passed here, so this page's arguments hold an empty type list.
        fragments.add(NoticesFragment.newInstance());
        fragments.add(NoticesFragment.newInstance(Notice.Type.ATTACK, Notice.Type.ESPIONAGE));
        fragments.add(NoticesFragment.newInstance(Notice.Type.CLAN_MEMBER_BOUGHT, Notice.Type.CLAN_MEMBER_SOLD, Notice.Type.CLAN_MEMBER_REFUND));
        fragments.add(NoticesFragment.newInstance(Notice.Type.GUILD_ALERT, Notice.Type.GUILD_MESSAGE));
        return fragments;
    }

    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        setContentView(R.layout.notices);
        super.onLogin();

        // Removing before adding leaves a single registration when onLogin runs more than once for
        // this activity.
        viewPager.removeOnPageChangeListener(tabPageChangeListener);
        viewPager.addOnPageChangeListener(tabPageChangeListener);

        allTabButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                viewPager.setCurrentItem(0);
            }
        });

        battleTabButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                viewPager.setCurrentItem(1);
            }
        });

        alliesTabButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                viewPager.setCurrentItem(2);
            }
        });

        guildTabButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                viewPager.setCurrentItem(3);
            }
        });

        // Called directly once because registering the listener does not report the page already
        // showing, so no button would start selected.
        updateTabButtons();
    }
}
