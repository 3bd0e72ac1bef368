/*
 * Reads and changes which users are blocked from commenting, and keeps a local list of the blocked
 * user ids. The constructor clears that list and fetches the blocked users with no paging
 * arguments, filling the list when the reply arrives. commentsSetBlockedUser changes the list at
 * once, without waiting for the server's answer. The paged commentsGetBlockedUsers only passes its
 * result to the caller.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.squid.core.models.player.Player;
import ata.squid.core.models.settings.BlockedPacket;

import java.util.ArrayList;

public class PrivacyManager extends BaseRemoteManager {
    public final static int PAGE_SIZE = 30;
    //this is our client's summary of current blocked users as of this time the packet was received until it is changed
    public ArrayList<Integer> blockedUsers = new ArrayList<Integer>();



    public PrivacyManager(Client client) {
        super(client);
        updateClientBlockedList();
    }

    private void updateClientBlockedList() {
        blockedUsers.clear();
        commentsGetBlockedUsers(new RemoteClient.Callback<BlockedPacket>() {
            @Override
            public void onSuccess(BlockedPacket result) throws RemoteClient.FriendlyException {
                for (Player p : result.users) {
                    blockedUsers.add(p.userId);
                }
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
            }
        });
    }

    /**
     * Paged fetch using offset and limit; it does not change blockedUsers.
     */
    public void commentsGetBlockedUsers(int numberOfUsers, int offset, RemoteClient.Callback<BlockedPacket> uiCallback) {
        Bundle args = new Bundle();
        args.putInt("offset", offset);
        args.putInt("limit", numberOfUsers);
        client.performRemoteCall("game/privacy/comments/get_blocked_users/", args,
                new BaseRemoteManager.ModelCallback<BlockedPacket>(uiCallback, BlockedPacket.class));
    }

    public void commentsSetBlockedUser(int fromUserId, boolean blocked, RemoteClient.Callback<Void> uiCallback) {
        Bundle args = new Bundle();
        args.putInt("from_user_id", fromUserId);
        args.putBoolean("blocked", blocked);
        client.performRemoteCall("game/privacy/comments/set_blocked_user/", args, new BaseRemoteManager.VoidCallback(uiCallback));
        // The local list is changed whatever the server answers. Blocking the same id twice adds
        // it twice, and unblocking removes one copy at a time.
        if (blocked) {
            blockedUsers.add(fromUserId);
        } else {
            // The Integer cast selects remove(Object), which removes the value, rather than
            // remove(int), which would treat the id as an index.
            blockedUsers.remove((Integer) fromUserId);
        }
    }

    /**
     * Sends no offset or limit, unlike the paged overload.
     */
    public void commentsGetBlockedUsers(RemoteClient.Callback<BlockedPacket> uiCallback) {
        Bundle args = new Bundle();
        client.performRemoteCall("game/privacy/comments/get_blocked_users/", args,
                new BaseRemoteManager.ModelCallback<BlockedPacket>(uiCallback, BlockedPacket.class));
    }
}
