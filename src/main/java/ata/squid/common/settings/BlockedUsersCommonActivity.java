/*
 * Lists the blocked players and lets the player unblock them. On login it fetches them through
 * core.privacyManager behind a loading dialog and fills an adapter with their usernames in server
 * order. Only after that does it set the tap listener, because a tap is mapped back to the fetched
 * list by position. A tap asks the server to unblock that player; on success the player is removed
 * from both the fetched list and the adapter, which keeps the two in the same order.
 */
package ata.squid.common.settings;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.core.models.player.Player;
import ata.squid.core.models.settings.BlockedPacket;

/**
 * The players whose comments the player blocked; tapping one unblocks it.
 */
public class BlockedUsersCommonActivity extends BaseActivity {
    private ArrayAdapter<String> adapter;

    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        setContentViewWithActionBarShell(android.R.layout.list_content);
        setTitle("Blocked players");
        ListView list = (ListView) findViewById(android.R.id.list);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        // ActivityUtils.tr resolves the loading text resource for the progress dialog.
        core.privacyManager.commentsGetBlockedUsers(new ProgressCallback<BlockedPacket>(ActivityUtils.tr(R.string._loading)) {
            @Override
            protected void onResult(final BlockedPacket result) {
                for (Player player : result.users) {
                    adapter.add(player.username);
                }
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                        // The position indexes result.users because the adapter was filled from it
                        // in the same order, and both lose the same entry on each unblock.
                        final Player player = result.users.get(position);
                        core.privacyManager.commentsSetBlockedUser(player.userId, false, new ProgressCallback<Void>("Unblocking...") {
                            @Override
                            protected void onResult(Void nothing) {
                                // Removes this exact Player object, so the list and the adapter
                                // rows stay aligned for later taps.
                                result.users.remove(player);
                                // ArrayAdapter.remove drops the first row equal to this username.
                                adapter.remove(player.username);
                            }
                        });
                    }
                });
            }
        });
    }
}
