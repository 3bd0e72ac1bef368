/*
 * Shows the tutorial's attack screen: a list of three scripted opponents whose names and avatars
 * come from fixed parallel arrays. Any row's attack button records a tutorial metric and opens
 * ResultActivity. It forwards the two building ids and the item id that arrived in the extras of
 * the intent that started this screen. The list is only built once login completes.
 */
package ata.squid.kaw.tutorial;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ata.core.clients.RemoteClient;
import ata.squid.common.tutorial.TutorialActivity;
import ata.squid.core.models.player.Player;
import ata.squid.kaw.R;

public class AttackActivity extends TutorialActivity {

    /**
     * Parallel to avatars: index i of both arrays describes the same opponent, and getCount uses
     * this array's length, so both must have the same number of entries.
     */
    private static final String[] names = { "Az'Ghul the Brute", "Lord Arakar", "King Bazorias" };
    private static final int[] avatars = { R.drawable.avatar_id2, R.drawable.avatar_id3, R.drawable.avatar_id4 };

    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        super.onLogin();

        setContentView(R.layout.tutorial_attack);

        ((ListView) findViewById(R.id.tutorial_attack_list)).setAdapter(new AttackAdapter());
    }

    private class AttackAdapter extends BaseAdapter {

        @Override
        public Integer getItem(int position) {
            // The row position is the item itself, since all row data comes from the static
            // arrays.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getCount() {
            return names.length;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The click listener is attached only when a row is first inflated. Reused rows keep
            // it, which works because the listener does not depend on position.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.battle_list_item, parent, false);
                convertView.findViewById(R.id.battle_list_item_reward).setVisibility(View.GONE);
                convertView.findViewById(R.id.battle_list_item_clan_icon).setVisibility(View.GONE);

                convertView.findViewById(R.id.battle_list_item_attack_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        metricsManager.pingTutorial(getResources().getString(R.string.tutorial_attack));
                        Intent i = new Intent(AttackActivity.this, ResultActivity.class);
                        // These are the extras BuildActivity put on the intent that launched this
                        // screen; each id is copied under the same key for ResultActivity.
                        Bundle b = getIntent().getExtras();
                        i.putExtra("building_id1", b.getInt("building_id1"));
                        i.putExtra("building_id2", b.getInt("building_id2"));
                        i.putExtra("item_id1", b.getInt("item_id1"));
                        startActivity(i);
                        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
                    }
                });
            }

            ((TextView) convertView.findViewById(R.id.battle_list_item_username)).setText(names[position]);
            ((TextView) convertView.findViewById(R.id.battle_list_item_clan_name)).setText(Player.formatClass(position + 2));
            ((ImageView) convertView.findViewById(R.id.battle_list_item_avatar)).setImageResource(avatars[position]);
            // Text and images are set on every call, so a recycled row always shows the opponent
            // at its new position, with class label formatted from position + 2.
            return convertView;
        }

    }
}
