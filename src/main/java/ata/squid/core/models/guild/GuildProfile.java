/*
 * Caches guild profiles as shared models keyed by guild id and keeps them in step with server
 * data. Profiles come by id through the model layer's lookup, or by name or for the current user
 * through remote calls. The JSON reply to those calls goes through GuildProfileCallback, which
 * loads it into the placeholder for that guild id. The static updateGuild overloads patch a cached
 * profile only when it is already presentable, then notify its observers. After each load, avatar
 * timestamps are rebuilt and guild info reaches the account store for members, while the nested
 * helpers derive war and group-mission states from server time.
 */
package ata.squid.core.models.guild;

import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.JsonModel;
import ata.core.meta.ModelException;
import ata.core.meta.RemoteSharedModel;
import ata.core.meta.SharedModel;
import ata.core.util.DebugLog;
import ata.squid.common.guild.GuildProfileCommonActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.groupmission.GroupMissionTarget;
import ata.squid.core.models.player.GuildInfo;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.stores.AccountStore;
import ata.squid.kaw.R;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GuildProfile extends RemoteSharedModel{
	public Guild guild;
	@JsonModel.Optional
	public int role;
	
	@JsonModel.Optional
	public GuildInfo guildInfo;
	@JsonModel.Optional
	public ImmutableList<GuildWarRound> guildWarRounds;
	@JsonModel.Optional
	public GuildRivalInfo guildRivalInfo;
	
	/**
	 * Not read from JSON; it is set only through updateGroupMissionTarget and reset to null on
	 * every successful load.
	 */
	@JsonModel.NotJson
	public GroupMissionTarget groupMissionTargetInfo;
	
	/**
	 * Returns null instead of throwing when the model layer raises ModelException.
	 */
	public static GuildProfile getGuildById(int id) {
		try {
			return get(GuildProfile.class, id);
		} catch (ModelException e) {
			return null;
		}
	}
	
	/**
	 * The reply goes through GuildProfileCallback, so a found guild lands in the shared profile
	 * for its id, and the caller gets null when the reply has no guild.
	 */
	public static void getGuildByName(String name, final RemoteClient.Callback<GuildProfile> callback) {
		Bundle b = new Bundle();
		b.putString("name", name);

		SquidApplication.sharedApplication.sessionClient.performRemoteCall("game/guild/get_guild_by_name/", b, new GuildProfileCallback(callback));
	}

	public static void getGuildForUser(final RemoteClient.Callback<GuildProfile> callback) {
		Bundle b = new Bundle();
		// empty bundle, returns the guild of the requesting user
		SquidApplication.sharedApplication.sessionClient.performRemoteCall("game/guild/get_guild_for_user/", b, new GuildProfileCallback(callback));
	}

	/**
	 * Turns a guild reply into the shared GuildProfile before the wrapped callback receives it.
	 */
	public static class GuildProfileCallback extends BaseRemoteManager.ChainCallback<GuildProfile> {

		public GuildProfileCallback(RemoteClient.Callback<GuildProfile> originalCallback) {
			super(originalCallback);
		}

		@Override
		public GuildProfile chain(JSONObject object) throws RemoteClient.FriendlyException, JSONException {
			// A missing or JSON-null guild key means no guild was found, and the chain yields
			// null.
			if(!object.isNull("guild")){
				GuildProfile profile = SharedModel.getPlaceholder(GuildProfile.class, object.getJSONObject("guild").getInt("id"));
				// loadFromJSON must run before loadedSuccessfully, which reads guild.guildAvatars
				// and guildInfo from the freshly loaded data.
				profile.loadFromJSON(object);
				profile.loadedSuccessfully();
				
				// Only a guild with a group mission instance pushes that instance and its target
				// to the account store.
				if (profile.guild.instance != null){
					// give the GroupMissionInstance and GroupMission to accountStore
					AccountStore store = SquidApplication.sharedApplication.accountStore;
					store.updateGroupMissionInstance(profile.guild.instance);
					store.updateGroupMissionTarget(profile.guild.instance.id, profile.groupMissionTargetInfo);
				}
				return profile;
			}else{
				return null;
			}
		}

	}

	public static boolean isProfileLoaded(int id) {
		// Id 0 counts as no guild and returns false without a lookup; a ModelException from the
		// lookup also gives false.
		if(id == 0) return false;
		try {
			return lookup(GuildProfile.class, id).isPresentable();
		} catch (ModelException e) {
			return false;
		}
	}
	
	public static void updateGuild(Guild otherGuild){
		// Replaces only the guild of a cached, presentable profile; a null guild, id 0, an unknown
		// id or a ModelException leaves everything unchanged.
		if(otherGuild == null || otherGuild.id == 0) return;
		try {
			GuildProfile placeHolder = lookup(GuildProfile.class, otherGuild.id);
			synchronized (placeHolder) {
				if(placeHolder.isPresentable()){
					placeHolder.guild = otherGuild;
					placeHolder.notifyObservers();
				}
			}
		} catch (ModelException e) {
		}
	}
	
	public static void updateGuild(GuildInfo otherInfo) {
		if (otherInfo != null && otherInfo.guildId != 0) {
			try {
				// The profile is changed under its lock, but observers and the account store are
				// told only after the lock is released, and only when a presentable profile was
				// actually updated.
				boolean hasChange = false;
				GuildProfile placeHolder = lookup(GuildProfile.class, otherInfo.guildId);
				synchronized (placeHolder) {
					if (placeHolder.isPresentable()) {
						placeHolder.guildInfo = otherInfo;
						hasChange = true;
					}
				}
				if (hasChange) {
					placeHolder.setChanged();
					placeHolder.notifyObservers();
					placeHolder.updateUserGuildInfo(otherInfo);
				}
			} catch (ModelException e) {
			}
		}else if (otherInfo != null){
			// A non-null info with guildId 0 matches no cached profile, so it updates the account
			// store's guild info directly.
			SquidApplication.sharedApplication.accountStore.getGuildInfo().update(otherInfo);
		}
	}
	
	/**
	 * Hooks that name the id parameter and the path for fetching one profile by id from the
	 * server.
	 */
	protected String getRemoteIdParameter() {
		return "guild_id";
	}

	protected String getRemotePath() {
		return "game/guild/get_guild/";
	}
	
	/**
	 * Copies guild, role and guildInfo from another profile into the cached one for the same guild
	 * id; war rounds, rival info and the group mission target are left as they were.
	 */
	public static void updateGuild(GuildProfile otherProfile) {
		if (otherProfile != null && otherProfile.guild != null
				&& otherProfile.guild.id != 0) {
			try {
				GuildProfile placeHolder = lookup(GuildProfile.class,
						otherProfile.guild.id);
				synchronized (placeHolder) {
					if (placeHolder.isPresentable()) {
						placeHolder.guild = otherProfile.guild;
						placeHolder.role = otherProfile.role;
						placeHolder.guildInfo = otherProfile.guildInfo;
						placeHolder.notifyObservers();
					}
				}
			} catch (ModelException e) {
			}
		}
	}
	
	/**
	 * Three cases: with no current target the new one is taken as is, a current target merges a
	 * non-null new one in place through updateFromTarget, and a null new target clears it.
	 * Observers are notified in every case, outside the lock.
	 */
	public void updateGroupMissionTarget(GroupMissionTarget newGroupMissionTargetInfo){
		synchronized (this) {
			if (this.groupMissionTargetInfo == null) {
				this.groupMissionTargetInfo = newGroupMissionTargetInfo;
			} else {
				if (newGroupMissionTargetInfo != null) {
					this.groupMissionTargetInfo
							.updateFromTarget(newGroupMissionTargetInfo);
				} else {
					this.groupMissionTargetInfo = null;
				}
			}
		}
		this.setChanged();
		this.notifyObservers();
	}
	
	public void updateUserGuildInfo(GuildInfo gInfo){
		// The account store receives the info only when role counts as a guild member role.
		if(GuildMember.GuildMemberRole.isGuildMember(this.role)){
			SquidApplication.sharedApplication.accountStore.getGuildInfo().update(gInfo);
		}
	}
	
	public GuildWarState getGuildWarState(){
		return GuildWarState.getWarStateOf(this.guild);
	}
	
	/**
	 * Pairs a war state with an event type, which getWarAvatar uses as an index into the avatar
	 * arrays.
	 */
	public static class GuildWarState{
		public WarState warState;	//Peace, Challenge, Incoming, War, GroupInstance
		public int eventType;
		
		public enum WarState {
			PEACE, CHALLENGE, INCOMING, WAR, GROUPINSTANCE;
		}
		
		public GuildWarState(){
		}
		
		public GuildWarState(WarState proposedWarState, int eventType){
			this.warState = proposedWarState;
			this.eventType = eventType;
		}
		
		public static GuildWarState getWarStateOf(GuildWar war){
			// Start is inclusive and end exclusive: with start 100 and end 200, time 99 gives
			// INCOMING, 100 and 199 give WAR, and 200 gives PEACE.
			GuildWarState guildWarState = new GuildWarState();
			guildWarState.eventType = war.eventType;
			
			long currentTime = SquidApplication.sharedApplication.getCurrentServerTime();
			if(currentTime < war.startDate){
				guildWarState.warState = WarState.INCOMING;
			}else if (currentTime < war.endDate) {
				guildWarState.warState = WarState.WAR;
			}else {
				guildWarState.warState = WarState.PEACE;
			}
			
			return guildWarState;
		}
		
		public static GuildWarState getWarStateOf(GuildInfo guildInfo){
			// A null info yields a state with null warState and eventType 0. PEACE and CHALLENGE
			// are read straight from the warState ordinal, and any other value is decided by time,
			// with an inclusive end, so a time equal to warStateEnd still counts as WAR.
			GuildWarState guildWarState = new GuildWarState();
			if(guildInfo == null) return guildWarState;
			
			guildWarState.eventType = guildInfo.eventType;
			if(guildInfo.warState == WarState.PEACE.ordinal()){
				guildWarState.warState = WarState.PEACE;
			}else if(guildInfo.warState == WarState.CHALLENGE.ordinal()){
				guildWarState.warState = WarState.CHALLENGE;
			}else{
				long currentTime = SquidApplication.sharedApplication.getCurrentServerTime();
				if(currentTime < guildInfo.warStateStart){
					guildWarState.warState = WarState.INCOMING;
				}else if (currentTime <= guildInfo.warStateEnd) {
					guildWarState.warState = WarState.WAR;
				}else {
					guildWarState.warState = WarState.PEACE;
				}
			}
			
			return guildWarState;
		}
		
		//returns the guild's war state. NEVER RETURNS null. War takes priority
		public static GuildWarState getWarStateOf(Guild guild){
			// Checks in order: a request with no war is CHALLENGE with event type 1, and no
			// request with an unended war gives INCOMING or WAR with the war's event type.
			// Otherwise a group mission instance gives GROUPINSTANCE with event type 2, and the
			// rest is PEACE with event type 0. When request and war are both set and no instance
			// exists, only a log line is written and warState stays null. The guild must not be
			// null.
			long currentTime = SquidApplication.sharedApplication.getCurrentServerTime();
			GuildWarState guildWarState = new GuildWarState();
			if (guild.warRequest != null && guild.war == null) {
				//this is challenge
				guildWarState.warState = WarState.CHALLENGE;
				guildWarState.eventType = 1;
			}else{
				// The end-date check makes an ended war fall through to the instance and peace
				// checks.
				if (guild.warRequest == null && guild.war != null && currentTime < guild.war.endDate){
					//war is active
					if(currentTime < guild.war.startDate){
						guildWarState.warState = WarState.INCOMING;
					}else if (currentTime < guild.war.endDate) {
						guildWarState.warState = WarState.WAR;
					}
					guildWarState.eventType = guild.war.eventType;
				}else{
					if(guild.instance != null){
						guildWarState.warState = WarState.GROUPINSTANCE;
						guildWarState.eventType = 2;
					}else if(guild.warRequest != null && guild.war != null){
						DebugLog.d("GuildWarState", "Something is wrong: warRequest and war object are both active!");
					}else{
						guildWarState.warState = WarState.PEACE;
						guildWarState.eventType = 0;
					}
				}
			}
			
			return guildWarState;
		}
		
		/**
		 * eventType indexes the array for the current state; for example, WAR with eventType 2
		 * takes the third drawable of war_avatars. A null state, PEACE, GROUPINSTANCE or an index
		 * that raises ArrayIndexOutOfBoundsException gives the default guild avatar.
		 */
		public Drawable getWarAvatar(){
			Resources r = SquidApplication.sharedApplication.getResources();
			TypedArray warChallengeAvatars = r.obtainTypedArray(R.array.war_challenge_avatars);
			TypedArray warIncomingAvatars = r.obtainTypedArray(R.array.war_incoming_avatars);
			TypedArray warAvatars = r.obtainTypedArray(R.array.war_avatars);
			if (this.warState == null) return r.getDrawable(R.drawable.guild_avatar_default);
			try{
				switch (this.warState) {
					case CHALLENGE:
						return warChallengeAvatars.getDrawable(this.eventType);
					case INCOMING:
						return warIncomingAvatars.getDrawable(this.eventType);
					case WAR:
						return warAvatars.getDrawable(this.eventType);
					default:
						return r.getDrawable(R.drawable.guild_avatar_default);
				}
			}catch(ArrayIndexOutOfBoundsException e){
				return r.getDrawable(R.drawable.guild_avatar_default);
			}
		}
	}
	
	public static class GroupMissionState{
		public static final int NOT_ATTEMPT = 0;
		public static final int INCOMING = 1;
		public static final int ACTIVE = 2;
		
		/**
		 * Returns INCOMING before the instance start and ACTIVE until its end (exclusive); it
		 * returns NOT_ATTEMPT when there is no instance or the instance has ended.
		 */
		public static int getGroupMissionStateOf(Guild guild){
			if(guild.instance != null){
				// if the guild is in group mission (groupMissionInstance contains the info of guild-initiate group mission)
				long currentTime = SquidApplication.sharedApplication.getCurrentServerTime();
				if(currentTime < guild.instance.startDate){
					return INCOMING;
				}else if (currentTime < guild.instance.endDate){
					return ACTIVE;
				}
			}
			return NOT_ATTEMPT;
		}
	}
	
	public static Intent viewProfile(int guildId) {
		Intent intent = ActivityUtils.appIntent(GuildProfileCommonActivity.class);
		// REORDER_TO_FRONT brings an existing instance of the profile activity forward instead of
		// stacking a new one; the id travels in the guild_id extra.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("guild_id", guildId);
		return intent;
	}
	
	/**
	 * Searches the loaded rounds one by one for the id of the active round status, returning null
	 * when the info, the status or the rounds are missing or when no id matches.
	 */
	public GuildWarRound getGuildWarRound(){
		if (guildInfo != null && guildInfo.activeGuildWarRoundStatus != null && guildWarRounds != null){
    		for (GuildWarRound round: guildWarRounds){
    			if (round.id == guildInfo.activeGuildWarRoundStatus.guildWarRoundId){
    				return round;
    			}
    		}
		}
		return null;
	}
	
	@Override
	protected void loadedSuccessfully() {
		// Cleared on every load so that a target from an earlier load is not kept alongside fresh
		// guild data.
		this.groupMissionTargetInfo = null;
		ArrayList<Integer> avatarIds = new ArrayList<Integer>();
		// A new map on each load drops timestamps of avatars no longer listed; each avatar id maps
		// to its lastModified cast to int.
		this.guild.guildAvatarTimestamps = new HashMap<Integer, Integer>();
		if (this.guild.guildAvatars != null) {
			for (PlayerItem item : this.guild.guildAvatars) {
				this.guild.guildAvatarTimestamps.put(item.id,
						(int) item.lastModified);
			}
		}
		super.loadedSuccessfully();
		if (guildInfo != null) {
			updateUserGuildInfo(guildInfo);
		}
	}
}
