/*
 * Client-side gateway to the game server's guild endpoints, covering membership, invites, roles,
 * settings, searches and guild wars. The request methods all return void: most pack their
 * arguments into an Android Bundle, and each hands an endpoint path and a callback to the
 * inherited client, so results reach the caller only through that callback. Simple replies are
 * parsed by the client itself into one model, a list of models or no value. Other replies go
 * through a ChainCallback whose chain method turns the JSON object into the value. Some of those
 * chain callbacks also push the parsed guild into GuildProfile.updateGuild before the value is
 * returned, so calls that change a guild keep that shared state current.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.common.ActivityUtils;
import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.JSONObjects;
import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.groupmission.GroupMissionInstance;
import ata.squid.core.models.guild.Guild;
import ata.squid.core.models.guild.GuildInvitedUser;
import ata.squid.core.models.guild.GuildMember;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.core.models.guild.GuildRoleInfo;
import ata.squid.core.models.guild.GuildWar;
import ata.squid.core.models.guild.GuildWarMemberStats;
import ata.squid.core.models.guild.GuildWarOptions;
import ata.squid.core.models.guild.GuildWarRound;
import ata.squid.core.models.guild.GuildWarRoundDetail;
import ata.squid.core.models.guild.GuildWarRoundEventType;
import ata.squid.core.models.guild.GuildWarSchedule;
import ata.squid.core.models.player.GuildInfo;
import ata.squid.core.models.player.Player;
import ata.squid.core.models.social.Group;
import ata.squid.core.models.user.GroupMember;
import ata.squid.core.stores.AccountStore;
import ata.squid.kaw.R;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GuildManager extends BaseRemoteManager {
  private final AccountStore accountStore;

  /**
   * Hands the client to BaseRemoteManager; every request method below reaches the server through
   * that inherited client field.
   */
  public GuildManager(Client client, AccountStore accountStore) {
    super(client);
    this.accountStore = accountStore;
  }

  /**
   * Sends only the guild id; the client parses the reply into an immutable list of GuildMember
   * models.
   */
  public void acceptAll(int guildId, RemoteClient.Callback<ImmutableList<GuildMember>> callback) {
    Bundle args = new Bundle();
    args.putInt("guild_id", guildId);
    client.performListRemoteCall("game/guild/accept_all/", args, callback, GuildMember.class);
  }

  /**
   * Needs both the guild id and the invite id. The reply becomes a full GuildProfile through
   * GuildProfileCallback, which wraps the caller's callback, the same route the other
   * profile-returning calls use.
   */
  public void acceptInvite(int guildId, int inviteId, RemoteClient.Callback<GuildProfile> callback) {
    Bundle args = new Bundle();
    args.putInt("guild_id", guildId);
    args.putInt("invite_id", inviteId);
    client.performRemoteCall("game/guild/accept_invite", args,
        new GuildProfile.GuildProfileCallback(callback));
  }

  /**
   * The accepted member comes back as a single GuildMember model parsed by the client.
   */
  public void acceptJoin(int guildId, int memberId, RemoteClient.Callback<GuildMember> callback) {
    Bundle args = new Bundle();
    args.putInt("guild_id", guildId);
    args.putInt("member_id", memberId);
    client.performModelRemoteCall("game/guild/accept_join/", args, callback, GuildMember.class);
  }

  /**
   * Only the war request id is sent, with no guild id; the updated profile is returned through
   * GuildProfileCallback.
   */
  public void acceptWarRequest(int warRequestId, RemoteClient.Callback<GuildProfile> callback) {
    Bundle args = new Bundle();
    args.putInt("war_request_id", warRequestId);
    client.performRemoteCall("game/guild/accept_war_request/", args,
        new GuildProfile.GuildProfileCallback(callback));
  }

  /**
   * Uses the same drop_member endpoint as dropMember, adding auto_kick_time. The reply is parsed
   * as a GroupMember, not a GuildMember.
   */
  public void autoKickMember(int guildId, int memberId, int autoKickTime, RemoteClient.Callback<GroupMember> callback) {
    Bundle args = new Bundle();
    args.putInt("guild_id", guildId);
    args.putInt("member_id", memberId);
    args.putInt("auto_kick_time", autoKickTime);
    client.performModelRemoteCall("game/guild/drop_member/", args, callback, GroupMember.class);

  }

  public void blockGuildMember(int guildId, int memberId, RemoteClient.Callback<GuildMember> callback) {
    Bundle args = new Bundle();
    args.putInt("guild_id", guildId);
    args.putInt("member_id", memberId);
    client.performModelRemoteCall("game/guild/block_guild_member/", args, callback, GuildMember.class);
  }

  /**
   * Sends the recipient id and the invite id. performEmptyRemoteCall yields no value, so the
   * callback is typed Void and success carries only completion.
   */
  public void cancelInvite(int guildId, int toUserId, int inviteId, RemoteClient.Callback<Void> callback) {
    Bundle args = new Bundle();
    args.putInt("guild_id", guildId);
    args.putInt("to_user_id", toUserId);
    args.putInt("invite_id", inviteId);
    client.performEmptyRemoteCall("game/guild/cancel_invite/", args, callback);
  }

  public void cancelRequestJoin(int guildId, RemoteClient.Callback<GuildProfile> callback) {
    Bundle args = new Bundle();
    args.putInt("guild_id", guildId);
    client.performRemoteCall("game/guild/cancel_request_join/", args,
        new GuildProfile.GuildProfileCallback(callback));
  }

  /**
   * The new owner's id goes under new_owner_id, and the reply is parsed as one GuildMember.
   */
  public void changeGuildOwner(int guildId, int newOwnerId, RemoteClient.Callback<GuildMember> callback) {
    Bundle args = new Bundle();
    args.putInt("guild_id", guildId);
    args.putInt("new_owner_id", newOwnerId);
    client.performModelRemoteCall("game/guild/change_guild_owner/", args, callback, GuildMember.class);
  }

  /**
   * GuildInfoModelCallback parses the reply as GuildInfo and refreshes GuildProfile before the
   * caller sees it. joinWar and leaveGuild follow the same path.
   */
  public void deleteGuild(int guildId, RemoteClient.Callback<GuildInfo> callback) {
    Bundle args = new Bundle();
    args.putInt("guild_id", guildId);
    client.performRemoteCall("game/guild/delete_guild/", args, new GuildInfoModelCallback(callback));
  }

  public void dropMember(int guildId, int memberId, RemoteClient.Callback<GroupMember> callback) {
    Bundle args = new Bundle();
    args.putInt("guild_id", guildId);
    args.putInt("member_id", memberId);
    client.performModelRemoteCall("game/guild/drop_member/", args, callback,
        GroupMember.class);
  }

  /**
   * The failure text is resolved through ActivityUtils.tr when the request is issued, not when the
   * reply arrives. It is handed to BooleanCallback together with the caller's Void callback.
   */
  public void forfeitWar(int guildId, int warId, RemoteClient.Callback<Void> callback) {
    Bundle args = new Bundle();
    args.putInt("guild_id", guildId);
    args.putInt("war_id", warId);
    client.performRemoteCall("game/guild/forfeit_war/", args,
        new BooleanCallback(callback, ActivityUtils.tr(R.string.guild_war_forfeit_fail)));
  }

  /**
   * limit and offset go to the server unchanged for paging. For example, limit 20 with offset 40
   * asks for the third page of 20.
   */
  public void getActiveInstances(int limit, int offset,
                                 RemoteClient.Callback<ImmutableList<GroupMissionInstance>> callback) {
    Bundle args = new Bundle();
    args.putInt("limit", limit);
    args.putInt("offset", offset);
    client.performListRemoteCall("game/guild/get_active_instances/", args, callback,
        GroupMissionInstance.class);
  }

  public void getActiveWars(int limit, int offset, RemoteClient.Callback<ImmutableList<GuildWar>> callback) {
    Bundle args = new Bundle();
    args.putInt("limit", limit);
    args.putInt("offset", offset);
    client.performListRemoteCall("game/guild/get_active_wars/", args, callback, GuildWar.class);
  }

  /**
   * The ids travel as one integer array list under group_ids, and the reply is parsed as a list of
   * Group models.
   */
  public void getAllGuildsAndMembers(ArrayList<Integer> groupIds, RemoteClient.Callback<ImmutableList<Group>> callback) {
    Bundle args = new Bundle();
    args.putIntegerArrayList("group_ids", groupIds);
    client.performListRemoteCall("game/guild/get_all_guilds_and_members/", args, callback, Group.class);
  }

  public void getGuild(int guildId, RemoteClient.Callback<GuildProfile> callback) {
    Bundle args = new Bundle();
    args.putInt("guild_id", guildId);
    client.performRemoteCall("game/guild/get_guild/", args, new GuildProfile.GuildProfileCallback(callback));
  }

  /**
   * The name is sent as given, with no trimming or empty check on this side.
   */
  public void getGuildByName(String name, RemoteClient.Callback<GuildProfile> callback) {
    Bundle args = new Bundle();
    args.putString("name", name);
    client.performRemoteCall("game/guild/get_guild_by_name/", args,
        new GuildProfile.GuildProfileCallback(callback));
  }

  public void getGuildForUser(int userId, RemoteClient.Callback<GuildProfile> callback) {
    Bundle args = new Bundle();
    args.putInt("user_id", userId);
    client.performRemoteCall("game/guild/get_guild_for_user/", args,
        new GuildProfile.GuildProfileCallback(callback));
  }

  public void getGuildRoleInfo(int guildId, RemoteClient.Callback<GuildRoleInfo> callback) {
    Bundle args = new Bundle();
    args.putInt("guild_id", guildId);
    client.performModelRemoteCall("game/guild/get_guild_role_info/", args, callback, GuildRoleInfo.class);
  }

  /**
   * Sends a single id under the key id, yet the reply is parsed as a list of
   * GuildWarRoundEventType.
   */
  public void getGuildWarRoundEventType(int guildWarRoundEventTypeId, RemoteClient.Callback<ImmutableList<GuildWarRoundEventType>> callback) {
    Bundle args = new Bundle();
    args.putInt("id", guildWarRoundEventTypeId);
    client.performListRemoteCall("game/guild/get_guild_war_round_event_types/", args, callback,
        GuildWarRoundEventType.class);
  }

  /**
   * The request takes no arguments, so null is passed where other calls pass a Bundle.
   */
  public void getGuildWarSchedule(final RemoteClient.Callback<GuildWarSchedule> callback) {
    client.performModelRemoteCall("game/guild/get_guild_war_schedule/", null, callback,
        GuildWarSchedule.class);
  }

  /**
   * The limit, search string and stat filter are always sent. join_policies is added only for a
   * non-null, non-empty list, so null and an empty list both send no policy filter.
   */
  public void getGuildsByName(int limit, String searchString, boolean filterByStatReq,
                              ArrayList<Integer> joinPolicies,
                              RemoteClient.Callback<ImmutableList<Guild>> callback) {
    Bundle args = new Bundle();
    args.putInt("limit", limit);
    args.putString("search_string", searchString);
    args.putBoolean("filter_by_stat_requirement", filterByStatReq);
    if (joinPolicies != null && joinPolicies.size() > 0) {
      args.putIntegerArrayList("join_policies", joinPolicies);
    }

    // The reply wraps the results in an object instead of being a bare list, so a ChainCallback
    // unwraps it rather than performListRemoteCall.
    client.performRemoteCall("game/guild/search_guilds_by_name", args,
        new ChainCallback<ImmutableList<Guild>>(callback) {
          @Override
          public ImmutableList<Guild> chain(JSONObject response)
            throws RemoteClient.FriendlyException, JSONException {
              // getJSONArray throws JSONException when the reply has no array key.
              return JSONObjects.buildImmutableList(response.getJSONArray("array"), Guild.class);
          }
        });
  }

  /**
   * auto_kick_time is sent with the guild id, so the count depends on that threshold.
   * IntegerCallback turns the reply into the Integer the caller gets.
   */
  public void getInactiveGuestsNumber(int guildId, int autoKickTime, RemoteClient.Callback<Integer> callback) {
    Bundle args = new Bundle();
    args.putInt("guild_id", guildId);
    args.putInt("auto_kick_time", autoKickTime);
    client.performRemoteCall("game/guild/get_inactive_guests_number", args, new IntegerCallback(callback));
  }

  public void getIncomingWars(int limit, int offset, RemoteClient.Callback<ImmutableList<GuildWar>> callback) {
    Bundle args = new Bundle();
    args.putInt("limit", limit);
    args.putInt("offset", offset);
    client.performListRemoteCall("game/guild/get_incoming_wars/", args, callback, GuildWar.class);
  }

  /**
   * Shares the get_round endpoint with getRound but sends no guild_id.
   */
  public void getIndividualRound(int guildWarRoundId, RemoteClient.Callback<GuildWarRoundDetail> callback) {
    Bundle args = new Bundle();
    args.putInt("guild_war_round_id", guildWarRoundId);
    client.performModelRemoteCall("game/guild/get_round/", args, callback, GuildWarRoundDetail.class);
  }

  public void getInvitedUsers(int guildId,
      RemoteClient.Callback<ImmutableList<GuildInvitedUser>> callback) {
    Bundle args = new Bundle();
    args.putInt("guild_id", guildId);
    client.performListRemoteCall("game/guild/get_invited_users/", args, callback,
        GuildInvitedUser.class);
  }

  public void getJoinRequests(int guildId, RemoteClient.Callback<ImmutableList<Player>> callback) {
    Bundle args = new Bundle();
    args.putInt("guild_id", guildId);
    client.performListRemoteCall("game/guild/get_join_requests/", args, callback, Player.class);
  }

  /**
   * Calls get_members_by_strength with only the guild id. The overload further down adds optional
   * paging and role ordering on the same endpoint.
   */
  public void getMembers(int guildId, RemoteClient.Callback<ImmutableList<GuildMember>> callback) {
    Bundle args = new Bundle();
    args.putInt("guild_id", guildId);
    client.performListRemoteCall("game/guild/get_members_by_strength/", args, callback,
        GuildMember.class);
  }

  public void getMembersCount(int guildId, RemoteClient.Callback<Integer> callback) {
    Bundle args = new Bundle();
    args.putInt("guild_id", guildId);
    client.performRemoteCall("game/guild/get_members_count/", args, new IntegerCallback(callback));
  }

  /**
   * Uses the client overload that takes no Bundle. The cost is read from the points field, and
   * getInt throws JSONException if that field is missing.
   */
  public void getNameChangeCost(final RemoteClient.Callback<Integer> callback) {
    client.performRemoteCall("game/guild/get_guild_name_change_cost/", new ChainCallback<Integer>(callback) {
      @Override
      public Integer chain(JSONObject response) throws RemoteClient.FriendlyException, JSONException {
        return response.getInt("points");
      }
    });
  }

  /**
   * Same shape as getGuildsByName, but paged by offset and with no search string. join_policies is
   * again left out when null or empty, and the results are unwrapped from the array field.
   */
  public void getNewestGuilds(int limit, int offset, boolean filterByMin,
                              ArrayList<Integer> joinPolicies,
                              RemoteClient.Callback<ImmutableList<Guild>> callback) {
    Bundle args = new Bundle();
    args.putInt("limit", limit);
    args.putInt("offset", offset);
    args.putBoolean("filter_by_stat_requirement", filterByMin);

    if (joinPolicies != null && joinPolicies.size() > 0) {
      args.putIntegerArrayList("join_policies", joinPolicies);
    }

    client.performRemoteCall("game/guild/get_newest_guilds/", args, new ChainCallback<ImmutableList<Guild>>(callback) {
      @Override
      public ImmutableList<Guild> chain(JSONObject response) throws RemoteClient.FriendlyException, JSONException {
        return JSONObjects.buildImmutableList(response.getJSONArray("array"), Guild.class);
      }
    });
  }

  /**
   * guild_id is sent with the round id; getIndividualRound calls the same endpoint without it.
   */
  public void getRound(int guildId, int guildWarRoundId,
                  RemoteClient.Callback<GuildWarRoundDetail> callback) {
    Bundle args = new Bundle();
    args.putInt("guild_id", guildId);
    args.putInt("guild_war_round_id", guildWarRoundId);
    client.performModelRemoteCall("game/guild/get_round/", args, callback, GuildWarRoundDetail.class);
  }

  /**
   * Only the round id is sent, and the reply is a list of GuildWarRound models.
   */
  public void getRoundHistory(int guildWarRoundId,
                         RemoteClient.Callback<ImmutableList<GuildWarRound>> callback) {
    Bundle args = new Bundle();
    args.putInt("guild_war_round_id", guildWarRoundId);
    client.performListRemoteCall("game/guild/get_round_history/", args, callback, GuildWarRound.class);
  }

  public void getRoundResults(int guildWarRoundId, RemoteClient.Callback<ImmutableList<GuildWar>> callback) {
    Bundle args = new Bundle();
    args.putInt("guild_war_round_id", guildWarRoundId);
    client.performListRemoteCall("game/guild/get_round_results/", args, callback, GuildWar.class);
  }

  /**
   * Paged like the other war lists, but scoped by guild id.
   */
  public void getWarHistory(int guildId, int limit, int offset,
                            RemoteClient.Callback<ImmutableList<GuildWar>> callback) {
    Bundle args = new Bundle();
    args.putInt("guild_id", guildId);
    args.putInt("limit", limit);
    args.putInt("offset", offset);
    client.performListRemoteCall("game/guild/get_war_history/", args, callback, GuildWar.class);
  }

  /**
   * guild_id goes into the request only when it is positive.
   */
  public void getWarMemberStats(int warId, final int guildId,
                                final RemoteClient.Callback<ImmutableList<GuildWarMemberStats>> callback) {
    Bundle args = new Bundle();
    args.putInt("war_id", warId);

    if (guildId > 0) {
      args.putInt("guild_id", guildId);
    }

    // The reply maps guild ids, written as strings, to arrays of member stats, so a ChainCallback
    // picks out one array instead of a plain list parse.
    client.performRemoteCall("game/guild/get_war_member_stats/", args,
        new ChainCallback<ImmutableList<GuildWarMemberStats>>(callback) {
          @Override
          public ImmutableList<GuildWarMemberStats> chain(JSONObject json) throws RemoteClient.FriendlyException, JSONException {
            // guildId is captured as final so chain can use it as the key. With guildId 17 this
            // reads guild_member_war_stats_map, then its key "17". With guildId 0 no id is sent,
            // yet the lookup still reads key "0", so the reply must carry that key or getJSONArray
            // throws JSONException.
            return JSONObjects.buildImmutableList(json.getJSONObject("guild_member_war_stats_map")
                .getJSONArray(Integer.toString(guildId)), GuildWarMemberStats.class);
          }
        }
    );
  }

  /**
   * No arguments are sent; the war options come back as one GuildWarOptions model.
   */
  public void getWarOptions(RemoteClient.Callback<GuildWarOptions> callback) {
    client.performModelRemoteCall("game/guild/get_war_options/", null, callback, GuildWarOptions.class);
  }

  /**
   * PurchaseResultGuildModelCallback unwraps the guild from the purchase reply and refreshes
   * GuildProfile. increaseRoleCap and setName take the same route.
   */
  public void increasePermanentCap(int guildId, RemoteClient.Callback<Guild> callback) {
    Bundle args = new Bundle();
    args.putInt("guild_id", guildId);
    client.performRemoteCall("game/guild/increase_permanent_cap/", args, new PurchaseResultGuildModelCallback(callback));
  }

  /**
   * role is sent as a plain int code and is not checked here.
   */
  public void increaseRoleCap(int guildId, int role, RemoteClient.Callback<Guild> callback) {
    Bundle args = new Bundle();
    args.putInt("guild_id", guildId);
    args.putInt("role", role);
    client.performRemoteCall("game/guild/increase_role_cap/", args, new PurchaseResultGuildModelCallback(callback));
  }

  /**
   * Individual-round variant: sends the round id only, while joinRound also sends guild_id.
   */
  public void joinIndividualRound(int guildWarRoundId,
                         RemoteClient.Callback<GuildWarRoundDetail> callback) {
    Bundle args = new Bundle();
    args.putInt("guild_war_round_id", guildWarRoundId);
    client.performModelRemoteCall("game/guild/join_individual_round/", args, callback, GuildWarRoundDetail.class);
  }

  public void joinRound(int guildId, int guildWarRoundId,
                        RemoteClient.Callback<GuildWarRoundDetail> callback) {
    Bundle args = new Bundle();
    args.putInt("guild_id", guildId);
    args.putInt("guild_war_round_id", guildWarRoundId);
    client.performModelRemoteCall("game/guild/join_round/", args, callback, GuildWarRoundDetail.class);
  }

  /**
   * Parsed through GuildInfoModelCallback, so the caller's onSuccess already sees a refreshed
   * GuildProfile.
   */
  public void joinWar(int warId, RemoteClient.Callback<GuildInfo> callback) {
    Bundle args = new Bundle();
    args.putInt("war_id", warId);
    client.performRemoteCall("game/guild/join_war/", args, new GuildInfoModelCallback(callback));
  }

  /**
   * Same GuildInfo path as joinWar and deleteGuild.
   */
  public void leaveGuild(int guildId, final RemoteClient.Callback<GuildInfo> callback) {
    Bundle args = new Bundle();
    args.putInt("guild_id", guildId);
    client.performRemoteCall("game/guild/leave_guild/", args, new GuildInfoModelCallback(callback));
  }

  /**
   * Leaves by round id only; leaveRound below adds the guild id.
   */
  public void leaveIndividualRound(int guildWarRoundId,
                          RemoteClient.Callback<GuildWarRoundDetail> callback) {
    Bundle args = new Bundle();
    args.putInt("guild_war_round_id", guildWarRoundId);
    client.performModelRemoteCall("game/guild/leave_individual_round/", args, callback, GuildWarRoundDetail.class);
  }

  public void leaveRound(int guildId, int guildWarRoundId,
                         RemoteClient.Callback<GuildWarRoundDetail> callback) {
    Bundle args = new Bundle();
    args.putInt("guild_id", guildId);
    args.putInt("guild_war_round_id", guildWarRoundId);
    client.performModelRemoteCall("game/guild/leave_round/", args, callback, GuildWarRoundDetail.class);
  }

  /**
   * Empty reply, like rejectJoin and cancelInvite, so the callback is typed Void.
   */
  public void rejectInvite(int guildId, int inviteId, RemoteClient.Callback<Void> callback) {
    Bundle args = new Bundle();
    args.putInt("guild_id", guildId);
    args.putInt("invite_id", inviteId);
    client.performEmptyRemoteCall("game/guild/reject_invite", args, callback);
  }

  public void rejectJoin(int guildId, int memberId, RemoteClient.Callback<Void> callback) {
    Bundle args = new Bundle();
    args.putInt("guild_id", guildId);
    args.putInt("member_id", memberId);
    client.performEmptyRemoteCall("game/guild/reject_join/", args, callback);
  }

  public void rejectWarRequest(int warRequestId, RemoteClient.Callback<GuildProfile> callback) {
    Bundle args = new Bundle();
    args.putInt("war_request_id", warRequestId);
    client.performRemoteCall("game/guild/reject_war_request/", args,
        new GuildProfile.GuildProfileCallback(callback));
  }

  /**
   * return_profile is set so the server answers with a full profile that GuildProfileCallback can
   * parse.
   */
  public void requestJoin(int guildId, final RemoteClient.Callback<GuildProfile> callback) {
    Bundle args = new Bundle();
    args.putInt("guild_id", guildId);
    args.putBoolean("return_profile", true);
    client.performRemoteCall("game/guild/request_join/", args,
        new GuildProfile.GuildProfileCallback(new RemoteClient.Callback<GuildProfile>() {
          // Failures go straight to the caller and log no analytics event.
          @Override
          public void onFailure(RemoteClient.Failure failure) {
            callback.onFailure(failure);
          }

          @Override
          public void onSuccess(GuildProfile guildProfile) throws RemoteClient.FriendlyException {
            // The analytics event is logged before the caller's onSuccess runs. group_id carries
            // the guild id as a string, so guild 305 logs "305".
            Bundle params = new Bundle();
            params.putString("group_id", Integer.toString(guildProfile.guild.id));
            SquidApplication.sharedApplication.firebaseAnalytics.logEvent("join_group", params);

            callback.onSuccess(guildProfile);
          }
        }));
  }

  public void requestWar(int guildId, int opponentGuildId, RemoteClient.Callback<GuildProfile> callback) {
    Bundle args = new Bundle();
    args.putInt("guild_id", guildId);
    args.putInt("opponent_guild_id", opponentGuildId);
    client.performRemoteCall("game/guild/request_war/", args,
        new GuildProfile.GuildProfileCallback(callback));
  }

  /**
   * Callback to parse out a GuildInfo and pass it to GuildProfile.updateGuild.
   */
  public static class GuildInfoModelCallback extends ModelCallback<GuildInfo> {
    /**
     * Binds the caller's callback and tells ModelCallback to build a GuildInfo from the reply.
     */
    public GuildInfoModelCallback(RemoteClient.Callback<GuildInfo> guildCallback) {
      super(guildCallback, GuildInfo.class);
    }

    @Override
    public GuildInfo chain(JSONObject json) throws ModelException {
      // super.chain does the parsing. If it throws ModelException, updateGuild is never reached
      // and nothing is returned.
      GuildInfo guildInfo = super.chain(json);
      // Runs inside chain before the value is returned, so anything reading GuildProfile in the
      // caller's onSuccess already sees the change.
      GuildProfile.updateGuild(guildInfo);

      return guildInfo;
    }
  }

  /**
   * The invitee id goes under to_user_id, the same key that cancelInvite uses.
   */
  public void sendInvite(int guildId, int memberId, RemoteClient.Callback<Void> callback) {
    Bundle args = new Bundle();
    args.putInt("guild_id", guildId);
    args.putInt("to_user_id", memberId);
    client.performEmptyRemoteCall("game/guild/send_invite/", args, callback);
  }

  /**
   * GuildModelCallback parses the changed Guild and refreshes GuildProfile. setDescription,
   * setJoinPolicy and setMinCombinedStats share that path.
   */
  public void setAllowJoin(int guildId, boolean allowJoin, RemoteClient.Callback<Guild> callback) {
    Bundle args = new Bundle();
    args.putInt("guild_id", guildId);
    args.putBoolean("allow_join", allowJoin);
    client.performRemoteCall("game/guild/set_allow_join/", args, new GuildModelCallback(callback));
  }

  /**
   * The server's reply is delivered as an Integer through IntegerCallback.
   */
  public void setAutoKickTime(int guildId, int autoKickTime, RemoteClient.Callback<Integer> callback) {
    Bundle args = new Bundle();
    args.putInt("guild_id", guildId);
    args.putInt("auto_kick_time", autoKickTime);
    client.performRemoteCall("game/guild/set_auto_kick_time", args, new IntegerCallback(callback));
  }

  public void setDescription(int guildId, String description, RemoteClient.Callback<Guild> callback) {
    Bundle args = new Bundle();
    args.putInt("guild_id", guildId);
    args.putString("description", description);
    client.performRemoteCall("game/guild/set_description/", args, new GuildModelCallback(callback));
  }

  /**
   * joinPolicy is an int code; the same codes appear as the join_policies filter in the guild
   * searches.
   */
  public void setJoinPolicy(int guildId, int joinPolicy, RemoteClient.Callback<Guild> callback) {
    Bundle args = new Bundle();
    args.putInt("guild_id", guildId);
    args.putInt("join_policy", joinPolicy);
    client.performRemoteCall("game/guild/set_join_policy/", args, new GuildModelCallback(callback));
  }

  /**
   * Role changes return the single updated GuildMember.
   */
  public void setMemberRole(int guildId, int memberId, int role, RemoteClient.Callback<GuildMember> callback) {
    Bundle args = new Bundle();
    args.putInt("guild_id", guildId);
    args.putInt("member_id", memberId);
    args.putInt("role", role);
    client.performModelRemoteCall("game/guild/set_member_role/", args, callback, GuildMember.class);
  }

  public void setMemberTitle(int guildId, int memberId, String memberTitle, RemoteClient.Callback<GuildMember> callback) {
    Bundle args = new Bundle();
    args.putInt("guild_id", guildId);
    args.putInt("member_id", memberId);
    args.putString("title", memberTitle);
    client.performModelRemoteCall("game/guild/set_member_title/", args, callback, GuildMember.class);
  }

  /**
   * Stored with putLong, so combined stat totals beyond the int range still fit.
   */
  public void setMinCombinedStats(int guildId, long minCombinedStats, RemoteClient.Callback<Guild> callback) {
    Bundle args = new Bundle();
    args.putInt("guild_id", guildId);
    args.putLong("min_combined_stats", minCombinedStats);
    client.performRemoteCall("game/guild/set_min_combined_stats/", args, new GuildModelCallback(callback));
  }

  /**
   * The name goes under new_name. The reply is a purchase result, so the guild is unwrapped by
   * PurchaseResultGuildModelCallback; getNameChangeCost reports the price.
   */
  public void setName(int guildId, String name, RemoteClient.Callback<Guild> callback) {
    Bundle args = new Bundle();
    args.putInt("guild_id", guildId);
    args.putString("new_name", name);
    client.performRemoteCall("game/guild/change_guild_name/", args, new PurchaseResultGuildModelCallback(callback));
  }

  /**
   * The permanent flag is sent as a boolean, and the updated member comes back as one GuildMember.
   */
  public void setPermanentMember(int guildId, int memberId, boolean isPermanent, RemoteClient.Callback<GuildMember> callback) {
    Bundle args = new Bundle();
    args.putInt("guild_id", guildId);
    args.putInt("member_id", memberId);
    args.putBoolean("permanent", isPermanent);
    client.performModelRemoteCall("game/guild/set_permanent_member/", args, callback, GuildMember.class);
  }

  /**
   * Sends return_profile like requestJoin. The inner callback forwards success and failure
   * unchanged and logs no analytics event.
   */
  public void switchGuilds(int guildId, final RemoteClient.Callback<GuildProfile> callback) {
    Bundle args = new Bundle();
    args.putInt("guild_id", guildId);
    args.putBoolean("return_profile", true);
    client.performRemoteCall("game/guild/switch_guilds/", args,
        new GuildProfile.GuildProfileCallback(new RemoteClient.Callback<GuildProfile>() {
          @Override
          public void onFailure(RemoteClient.Failure failure) {
            callback.onFailure(failure);
          }

          @Override
          public void onSuccess(GuildProfile guildProfile) throws RemoteClient.FriendlyException {
            callback.onSuccess(guildProfile);
          }
        }));
  }

  public void unblockGuildMember(int guildId, int memberId, RemoteClient.Callback<GuildMember> callback) {
    Bundle args = new Bundle();
    args.putInt("guild_id", guildId);
    args.putInt("member_id", memberId);
    client.performModelRemoteCall("game/guild/unblock_guild_member/", args, callback, GuildMember.class);
  }

  /**
   * offset and limit are boxed so either can be left out; each is added only when non-null. For
   * example, a null offset with limit 50 sends just limit. order_by_role is always sent.
   */
  public void getMembers(int guildId, Integer offset, Integer limit,
                         boolean orderByRole, RemoteClient.Callback<ImmutableList<GuildMember>> callback) {
    Bundle args = new Bundle();
    args.putInt("guild_id", guildId);
    if (offset != null) {
      args.putInt("offset", offset);
    }
    if (limit != null) {
      args.putInt("limit", limit);
    }
    args.putBoolean("order_by_role", orderByRole);
    client.performListRemoteCall("game/guild/get_members_by_strength/", args, callback, GuildMember.class);
  }

  /**
   * Overload of requestWar that also sends war_type and lock_roster, with the same
   * GuildProfileCallback handling of the reply.
   */
  public void requestWar(int guildId, int opponentGuildId, int warType, boolean lockRoster, RemoteClient.Callback<GuildProfile> callback) {
    Bundle args = new Bundle();
    args.putInt("guild_id", guildId);
    args.putInt("opponent_guild_id", opponentGuildId);
    args.putInt("war_type", warType);
    args.putBoolean("lock_roster", lockRoster);
    client.performRemoteCall("game/guild/request_war/", args,
        new GuildProfile.GuildProfileCallback(callback));
  }

  // A ModelCallback that also passes the parsed guild to GuildProfile.updateGuild.
  public class GuildModelCallback extends ModelCallback<Guild> {
    /**
     * Declared without static, so every instance belongs to an enclosing GuildManager, unlike the
     * two static callbacks in this class.
     */
    public GuildModelCallback(RemoteClient.Callback<Guild> guildCallback) {
      super(guildCallback, Guild.class);
    }

    @Override
    public Guild chain(JSONObject json) throws ModelException {
      // Parsing happens in ModelCallback; a ModelException from it skips the profile update.
      Guild guild = super.chain(json);
      // Runs before the guild is returned, so GuildProfile is already current when the caller's
      // callback runs.
      GuildProfile.updateGuild(guild);

      return guild;
    }
  }

  /**
   * Callback to parse out a PurchaseResultGuild and pass its guild to GuildProfile.updateGuild.
   */
  public static class PurchaseResultGuildModelCallback extends ChainCallback<Guild> {
    /**
     * Takes only the caller's callback, with no model class, because chain builds the
     * PurchaseResultGuild wrapper itself.
     */
    public PurchaseResultGuildModelCallback(RemoteClient.Callback<Guild> callback) {
      super(callback);
    }

    @Override
    public Guild chain(JSONObject response) throws ModelException {
      // The whole reply is the purchase wrapper. Model.create fills its guild field from the
      // purchased_object key.
      PurchaseResultGuild purchaseResult = Model.create(PurchaseResultGuild.class, response);
      // The nested guild, not the wrapper, is what updateGuild and the caller receive.
      GuildProfile.updateGuild(purchaseResult.guild);

      return purchaseResult.guild;
    }

    /**
     * Minimal model holding only the purchased guild; no other field of the purchase reply is
     * mapped here.
     */
    public static class PurchaseResultGuild extends Model {
      /**
       * Binds the field to the purchased_object key of the reply.
       */
      @JsonModel.JsonKey("purchased_object")
      Guild guild;
    }
  }
}
