/*
 * Hosts the legends screen after login: a two-page pager with ongoing legends on page 0 and
 * history on page 1, plus two header buttons. A page-change listener keeps the buttons' selected
 * state in step with the current page. showOngoing and showHistory move the pager, and a
 * FragmentStatePagerAdapter builds each page as a new fragment.
 */
package ata.squid.kaw.legends;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ata.core.clients.RemoteClient;
import ata.squid.common.quest.QuestlineCommonActivity;
import ata.squid.kaw.R;

public class LegendsActivity extends QuestlineCommonActivity {
    private static final String TAG = LegendsActivity.class.getSimpleName();

    private static final int TAB_ONGOING = 0;
    private static final int TAB_HISTORY = 1;

    private ViewPager viewPager;

    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        setContentViewWithChatShell(R.layout.activity_legends);

        viewPager = findViewById(R.id.view_pager);

        TextView legendsButton = findTextViewById(R.id.legends_button);
        TextView historyButton = findTextViewById(R.id.history_button);

        // Keeps exactly one header button selected to match the page, also when the page changes
        // by swiping.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                legendsButton.setSelected(position == TAB_ONGOING);
                historyButton.setSelected(position == TAB_HISTORY);
            }
        });

        // The listener fires only on changes and the pager starts on page 0, so the ongoing button
        // is selected by hand.
        legendsButton.setSelected(true);

        viewPager.setAdapter(new LegendsFragmentPagerAdapter());
    }

    public void showHistory(View view) {
        Log.d(TAG, "showHistory");

        viewPager.setCurrentItem(TAB_HISTORY);
    }

    public void showOngoing(View view) {
        Log.d(TAG, "showOngoing");

        viewPager.setCurrentItem(TAB_ONGOING);
    }

    private class LegendsFragmentPagerAdapter extends FragmentStatePagerAdapter {
        LegendsFragmentPagerAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            Log.d(TAG, "get fragment, position=" + position);

            Fragment f = null;

            switch (position) {
                case TAB_HISTORY:
                    f = HistoryFragment.instance();
                    break;

                case TAB_ONGOING:
                    f = LegendsFragment.instance();
                    break;
            }

            return f;
        }

        @Override
        public int getCount() {
            // The pager asks only for positions 0 and 1, both of which the switch in getItem
            // handles.
            return 2;
        }
    }
}
