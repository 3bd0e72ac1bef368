/*
 * Keeps the users invited to one guild in a map keyed by userId, refreshed from the server through
 * GuildManager using this model's id. loadFromServer ignores calls while a request is pending.
 * Otherwise it marks the model REFRESHING if it already has presentable data, or PLACEHOLDER if
 * not. It then replaces the map's contents on success, or reports the failure.
 */
package ata.squid.core.models.guild;

import ata.core.clients.RemoteClient;
import ata.core.meta.SharedModel;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.managers.GuildManager;

import com.google.common.collect.ImmutableList;

import java.util.HashMap;

public class GuildInvitedUsersMap extends SharedModel {
    /**
     * Read from the application singleton when the object is constructed, so sharedApplication
     * must already be set by then.
     */
    private GuildManager guildManager = SquidApplication.sharedApplication.guildManager;
    public HashMap<Integer, GuildInvitedUser> guildInvitedUsersMap = new HashMap<>();
    private boolean isLoading = false;

    @Override
    public void loadFromServer() {
        // Prevents overlapping requests. Both callbacks reset the flag, so a failed load does not
        // block later ones.
        if (isLoading)
            return;

        if(isPresentable()) {
            setState(State.REFRESHING);
        } else {
            setState(State.PLACEHOLDER);
        }
        isLoading = true;

        guildManager.getInvitedUsers(getId(), new RemoteClient.Callback<ImmutableList<GuildInvitedUser>>() {
            @Override
            public void onFailure(RemoteClient.Failure e) {
                isLoading = false;
                failedToLoad(e);
            }

            @Override
            public void onSuccess(ImmutableList<GuildInvitedUser> response) throws RemoteClient.FriendlyException {
                // Clearing before refilling drops users no longer invited. If the response lists
                // one userId twice, the later entry wins.
                guildInvitedUsersMap.clear();
                for(GuildInvitedUser player : response) {
                    guildInvitedUsersMap.put(player.userId, player);
                }

                // isLoading is still true here, so any loadFromServer call made during
                // loadedSuccessfully returns immediately.
                loadedSuccessfully();
                isLoading = false;
            }
        });
    }
}
