/*
 * Fetches leaderboards from the server; each method calls one endpoint and hands the parsed board
 * to the caller's callback. User boards take no parameters and parse into UserLeaderBoard. Most
 * guild boards take offset and limit and parse into GuildLeaderBoard. Parsing is done either by an
 * inline ChainCallback that calls Model.create on the whole response or, for group-mission best
 * times, by ModelCallback given the class. No state is kept between calls.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.squid.core.models.leaderboard.GuildLeaderBoard;
import ata.squid.core.models.leaderboard.UserLeaderBoard;

import org.json.JSONObject;

/**
 * Holds no fields of its own; every request goes through the client passed to the
 * BaseRemoteManager constructor.
 */
public class LeaderboardManager extends BaseRemoteManager {
    public LeaderboardManager(Client client) {
        super(client);
    }

    /**
     * A list of user leaderboard entries (Strongest)
     * 
     * @param callback  Leaderboard object containing all needed information to show 
     *             a leaderboard
     */
    public void getUserStrongest(RemoteClient.Callback<UserLeaderBoard> callback) {
        // No request bundle is sent. The whole response object goes to Model.create, so the
        // endpoint's top-level JSON must fit UserLeaderBoard, and a ModelException thrown there
        // leaves chain without a board.
        client.performRemoteCall("game/leaderboard/user/strongest/",
            new ChainCallback<UserLeaderBoard>(callback) {
            @Override
            public UserLeaderBoard chain(JSONObject data) throws ModelException {
                UserLeaderBoard leaderBoard = Model.create(UserLeaderBoard.class, data);
                
                return leaderBoard;
            }
        });
    }
    
    /**
     * A list of user leaderboard entries (Largest Clan)
     * 
     * @param callback  Leaderboard object containing all needed information to show 
     *             a leaderboard
     */
    public void getUserLargestClan(RemoteClient.Callback<UserLeaderBoard> callback) {
        // Uses the clan_strength path and parses the response as a UserLeaderBoard, like the other
        // user boards.
        client.performRemoteCall("game/leaderboard/user/clan_strength/",
            new ChainCallback<UserLeaderBoard>(callback) {
            @Override
            public UserLeaderBoard chain(JSONObject data) throws ModelException {
                UserLeaderBoard leaderBoard = Model.create(UserLeaderBoard.class, data);
                
                return leaderBoard;
            }
        });
    }
    
    /**
     * A list of user leaderboard entries (Strongest Clan)
     * 
     * @param callback  Leaderboard object containing all needed information to show 
     *             a leaderboard
     */
    public void getUserStrongestClan(RemoteClient.Callback<UserLeaderBoard> callback) {
        // Calls the clan_strength path with no bundle; the board is parsed the same way as every
        // other user board.
        client.performRemoteCall("game/leaderboard/user/clan_strength/",
            new ChainCallback<UserLeaderBoard>(callback) {
            @Override
            public UserLeaderBoard chain(JSONObject data) throws ModelException {
                UserLeaderBoard leaderBoard = Model.create(UserLeaderBoard.class, data);
                
                return leaderBoard;
            }
        });
    }
    
    /**
     * A list of user leaderboard entries (Won Most Fights)
     * 
     * @param callback  Leaderboard object containing all needed information to show 
     *             a leaderboard
     */
    public void getUserMostFightsWon(RemoteClient.Callback<UserLeaderBoard> callback) {
        // No offset or limit is sent, so this method has no way to page through the board; the
        // response is parsed straight into a UserLeaderBoard.
        client.performRemoteCall("game/leaderboard/user/fights_won/",
            new ChainCallback<UserLeaderBoard>(callback) {
            @Override
            public UserLeaderBoard chain(JSONObject data) throws ModelException {
                UserLeaderBoard leaderBoard = Model.create(UserLeaderBoard.class, data);
                
                return leaderBoard;
            }
        });
    }
    
    /**
     * A list of user leaderboard entries (Completed Most)
     * 
     * @param callback  Leaderboard object containing all needed information to show 
     *             a leaderboard
     */
    public void getUserMostCompletions(RemoteClient.Callback<UserLeaderBoard> callback) {
        // Same parsing as the other user boards; only the endpoint path differs.
        client.performRemoteCall("game/leaderboard/user/completions/",
            new ChainCallback<UserLeaderBoard>(callback) {
            @Override
            public UserLeaderBoard chain(JSONObject data) throws ModelException {
                UserLeaderBoard leaderBoard = Model.create(UserLeaderBoard.class, data);
                
                return leaderBoard;
            }
        });
    }
    
    /**
     * A list of user leaderboard entries (Most Expensive)
     * 
     * @param callback  Leaderboard object containing all needed information to show 
     *             a leaderboard
     */
    public void getUserMostExpensive(RemoteClient.Callback<UserLeaderBoard> callback) {
        // Like the other user boards, this takes no arguments besides the callback.
        client.performRemoteCall("game/leaderboard/user/cost/",
            new ChainCallback<UserLeaderBoard>(callback) {
            @Override
            public UserLeaderBoard chain(JSONObject data) throws ModelException {
                UserLeaderBoard leaderBoard = Model.create(UserLeaderBoard.class, data);
                
                return leaderBoard;
            }
        });
    }
    
    /**
     * A list of group leaderboard entries (Wars Won)
     * 
     * @param callback  Leaderboard object containing all needed information to show 
     *             a leaderboard
     */
    public void getGuildWarsWon(int offset, int limit, RemoteClient.Callback<GuildLeaderBoard> callback){
        // offset and limit are passed through unchecked as ints, so zero or negative values reach
        // the server as given.
        Bundle bundle = new Bundle();
        bundle.putInt("offset", offset);
        bundle.putInt("limit", limit);
        
        // The response is parsed as one GuildLeaderBoard via Model.create, the same pattern as the
        // user boards.
        client.performRemoteCall("game/leaderboard/guild/wars_won/", bundle,
                new ChainCallback<GuildLeaderBoard>(callback) {
            @Override
            public GuildLeaderBoard chain(JSONObject data) throws ModelException {
                GuildLeaderBoard leaderBoard = Model.create(GuildLeaderBoard.class, data);
                
                return leaderBoard;
            }
        });
    }

    /**
     * A list of group leaderboard entries (Rating)
     *
     * @param callback  Leaderboard object containing all needed information to show
     *             a leaderboard
     */
    public void getGuildRating(int offset, int limit, RemoteClient.Callback<GuildLeaderBoard> callback){
        Bundle bundle = new Bundle();
        bundle.putInt("offset", offset);
        bundle.putInt("limit", limit);

        // Ladder rating board, paged by the same offset and limit keys as the other guild boards.
        client.performRemoteCall("game/leaderboard/guild/ladder/", bundle,
                new ChainCallback<GuildLeaderBoard>(callback) {
                    @Override
                    public GuildLeaderBoard chain(JSONObject data) throws ModelException {
                        GuildLeaderBoard leaderBoard = Model.create(GuildLeaderBoard.class, data);

                        return leaderBoard;
                    }
                });
    }

    /**
     * Unlike the other guild boards, this takes no paging arguments and sends no bundle.
     */
    public void getGuildNearRatings(RemoteClient.Callback<GuildLeaderBoard> callback){
        client.performRemoteCall("game/leaderboard/guild/ladder_near/",
                new ChainCallback<GuildLeaderBoard>(callback) {
                    @Override
                    public GuildLeaderBoard chain(JSONObject data) throws ModelException {
                        GuildLeaderBoard leaderBoard = Model.create(GuildLeaderBoard.class, data);

                        return leaderBoard;
                    }
                });
    }
    
    public void getGuildWarPlunder(int offset, int limit, RemoteClient.Callback<GuildLeaderBoard> callback){
        Bundle bundle = new Bundle();
        bundle.putInt("offset", offset);
        bundle.putInt("limit", limit);
        
        // Request and parsing follow getGuildWarsWon except for the path.
        client.performRemoteCall("game/leaderboard/guild/war_plunder/", bundle,
                new ChainCallback<GuildLeaderBoard>(callback) {
            @Override
            public GuildLeaderBoard chain(JSONObject data) throws ModelException {
                GuildLeaderBoard leaderBoard = Model.create(GuildLeaderBoard.class, data);
                
                return leaderBoard;
            }
        });
    }
    
    public void getGuildStrongest(int offset, int limit, RemoteClient.Callback<GuildLeaderBoard> callback){
        Bundle bundle = new Bundle();
        bundle.putInt("offset", offset);
        bundle.putInt("limit", limit);
        
        // Same bundle keys and parsing as the other paged guild boards.
        client.performRemoteCall("game/leaderboard/guild/strongest/", bundle,
                new ChainCallback<GuildLeaderBoard>(callback) {
            @Override
            public GuildLeaderBoard chain(JSONObject data) throws ModelException {
                GuildLeaderBoard leaderBoard = Model.create(GuildLeaderBoard.class, data);
                
                return leaderBoard;
            }
        });
    }
    
    public void getLeaderboardGroupMissionBestTime(int groupMissionId, int groupId,
            boolean currentWeek, int offset, int limit, RemoteClient.Callback<GuildLeaderBoard> callback) {
        Bundle bundle = new Bundle();
        bundle.putInt("group_id", groupId);
        // currentWeek true sends 0 and false sends 1 under sub_type_2, while sub_type_1 carries
        // the group mission id. For example, mission 7 for a past week sends sub_type_1 7 and
        // sub_type_2 1.
        bundle.putInt("sub_type_2", currentWeek ? 0 : 1);
        bundle.putInt("sub_type_1", groupMissionId);
        bundle.putInt("offset", offset);
        bundle.putInt("limit", limit);
        
        // Parsing is delegated to ModelCallback given GuildLeaderBoard.class instead of an inline
        // ChainCallback, so the callback must expect that type.
        client.performRemoteCall("game/leaderboard/guild/group_mission_best_time/", bundle,
                new ModelCallback(callback, GuildLeaderBoard.class));
    }
}
