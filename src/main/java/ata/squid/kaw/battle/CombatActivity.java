/*
 * Hosts a two-page pager with a battle page and a missions page, plus two tab views that switch
 * between them. currentTab follows the pager through a page-change listener and drives which tab
 * is shown as selected. Field x tracks the battle fragment actually attached, and onActivityResult
 * forwards an item choice (user id, action id, item ids) to that fragment's fightDelegate.
 */
package ata.squid.kaw.battle;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ata.core.clients.RemoteClient;
import ata.squid.common.BaseIABActivity;
import ata.squid.kaw.R;

import com.qwerjk.better_text.MagicTextView;

public class CombatActivity extends BaseIABActivity {

    /**
     * Reassigned in instantiateItem, because FragmentStatePagerAdapter may reattach a restored
     * fragment instead of the one newInstance returned.
     */
    public CombatBattleFragment x;

    private ViewPager combatViewPager;

    private MagicTextView battleTab;
    private MagicTextView missionsTab;

    /**
     * Page positions; tab views must carry the same numbers as tags, which the click listener
     * parses.
     */
    private final int TAB_BATTLE = 0;
    private final int TAB_MISSION = 1;

    int currentTab = TAB_BATTLE;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for request code 1 with RESULT_OK and data are handled; missing int extras
        // become 0.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
            x.fightDelegate.onItemSelected(data.getIntExtra("user_id", 0), data.getIntExtra("action_id", 0), data.getIntArrayExtra("item_ids"));
        }
    }

    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        setContentViewWithMiniShell(R.layout.activity_combat, R.drawable.brick_background);
        combatViewPager = (ViewPager) findViewById(R.id.combat_view_pager);
        battleTab = (MagicTextView) findViewById(R.id.combat_battle_tab);
        missionsTab = (MagicTextView) findViewById(R.id.combat_missions_tab);

        combatViewPager.setAdapter(new CombatPagerAdapter(getSupportFragmentManager()));
        combatViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The tab selection follows every page change, whether it comes from a swipe or a
                // tab click.
                currentTab = position;
                updateTabSelection();
            }
        });

        battleTab.setOnClickListener(new TabButtonOnClickListener());
        missionsTab.setOnClickListener(new TabButtonOnClickListener());

        // A new battle fragment that getItem returns for position 0.
        x = CombatBattleFragment.newInstance();

        combatViewPager.setCurrentItem(currentTab);
        // Repeats the setCurrentItem call from the line above.
        updateViewPagerPosition();
        updateTabSelection();
    }

    public void updateViewPagerPosition() {
        combatViewPager.setCurrentItem(currentTab);
    }

    private void updateTabSelection() {
        battleTab.setSelected(currentTab == TAB_BATTLE);
        missionsTab.setSelected(currentTab == TAB_MISSION);
    }

    public class TabButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The tag must be a numeric string such as "0" or "1"; anything else throws
            // NumberFormatException. The clicked view is marked selected at once, and
            // onPageSelected then sets both tabs.
            combatViewPager.setCurrentItem(Integer.parseInt(view.getTag().toString()));
            view.setSelected(true);
        }
    }

    public class CombatPagerAdapter extends FragmentStatePagerAdapter {

        public CombatPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == TAB_BATTLE) {
                return x;
            }
            // Any position other than the battle page gets a new missions fragment each time
            // getItem is called.
            return CombatMissionFragment.newInstance();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            if (position == TAB_BATTLE) {
                // Keeps x pointing at the battle fragment the pager really shows.
                x = (CombatBattleFragment) item;
            }
            return item;
        }

        @Override
        public int getCount() {
            // Always two pages: battle and missions.
            return 2;
        }
    }

}
