package ata.squid.core.models.chat;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.core.util.Utility;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.tech_tree.Item;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.Serializable;

public class ChatChannel extends Model implements Serializable {
	public static enum ChatChannelType {
		CHATCHANNEL_GLOBAL, CHATCHANNEL_GUILD, CHATCHANNEL_CLAN;

		/**
		 * Maps an ordinal to a constant, so the order of the constants above is part of the
		 * mapping; any int outside 0..2, negatives included, gives null rather than throwing.
		 */
		public static ChatChannelType fromInt(int val) {
			try {
				return ChatChannelType.values()[val];
			} catch (IndexOutOfBoundsException e) {
				return null;
			}
		}
	}
	
	public static final int CHAT_SELECTION_TAB_ID = -1;

	public int chatChannelId;
	public String name;
	@JsonModel.NotJson
	public ChatChannelType channelType;
	public boolean active;
	
	public boolean alwaysSubscribed;
	public boolean defaultSubscribed;

	public ImmutableMap<String, Integer> regionsMap;

	public Integer sortOrder;

	public String warningButtonText;
	public String warningMessage;
	public String warningButtonAction;

	public String assetName;
	public String warningAssetName;
	public String warningSecondAssetName;

	public Integer requiredItemId;
	public ImmutableList<Integer> requiredOneOfItemIds;
	public ImmutableList<Integer> requiredAllOfItemIds;
	
	public boolean showSystem;
	public boolean showGuildAds;

	public Integer minAndroidVersion;

	public int speakerCost;
	public boolean warningHasInput;
	
	/**
	 * An ACTIVE_TRANSIENT item counts only while its expireDate is set and not before the current
	 * server time; any other item type counts only with a positive count.
	 */
	private boolean hasItem(int itemId) {
		PlayerItem requiredItem = SquidApplication.sharedApplication.accountStore.getInventory().getItem(itemId);
		if (requiredItem == null) {
			return false;
		} 
		if (SquidApplication.sharedApplication.techTree.getItem(itemId).getType() == Item.Type.ACTIVE_TRANSIENT) {
			if (requiredItem.expireDate == null) {
				return false;
			} 
			long curServerTime = SquidApplication.sharedApplication.getCurrentServerTime();
			if (requiredItem.expireDate < curServerTime) {
				return false;
			}
		} else if (requiredItem.getCount() <= 0) {
			return false;
		}
		return true;
	}
	
	/**
	 * Every gate must pass: active flag, minimum app version, the single required item, at least
	 * one of the OneOf list, and all of the AllOf list. A null list skips its check.
	 */
	public boolean activeAndSupported() {
		// Player must have active == true in order to access the channel.
		if (!active) {
			return false;
		}
		
		// For chat channels that have minAndroidVersion set, ensure that we have
		// a high enough app version in order to allow the user to access.
		if (minAndroidVersion != null && minAndroidVersion > Utility.getAppVersionCode()) {
			return false;
		}
		
		// Case where chat channel is gated on a single player item.
		// Ensure that the player has the ChatChannel.requiredItemId in their PlayerInventory.
		if (requiredItemId != null && !hasItem(requiredItemId)) {
			return false;
		}
		
		// Case where OneOf requirements are set.
		// Ensure that the player has at least 1 of the requirements in their PlayerInventory.
		if (requiredOneOfItemIds != null) {
			// An empty OneOf list leaves this false, so the channel is refused.
			boolean oneRequirementSatisfied = false;
			for (int requiredItemId : requiredOneOfItemIds) {
				if (hasItem(requiredItemId)) {
					oneRequirementSatisfied = true;
					break;
				}
			}
			if (!oneRequirementSatisfied) {
				return false;
			}
		}
		
		// Case where AllOf requirements are set.
		// Ensure that the player has all of the requirements in their PlayerInventory.
		if (requiredAllOfItemIds != null) {
			// An empty AllOf list passes, since no item can be missing.
			for (int requiredItemId : requiredAllOfItemIds) {
				if (!hasItem(requiredItemId)) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Placeholder for a channel id that has no definition; it is inactive, so activeAndSupported
	 * always returns false for it.
	 */
	public static class NonexistentItem extends ChatChannel {
		public NonexistentItem(int chatChannelId) {
			this.chatChannelId = chatChannelId;
			name = "Unknown - Reopen Game";
			active = false;
			channelType = ChatChannelType.CHATCHANNEL_GLOBAL;
			regionsMap = ImmutableMap.of();
			showSystem = false;
			showGuildAds = false;
		}
	}

	/**
	 * Null or empty assetName gives null; "foo" gives "bg_foo".
	 */
	public String backgroundImage() {
		if (assetName == null || assetName.length() <= 0) {
			return null;
		}

		return String.format("bg_%s", assetName);
	}

	public String secondWarningImage() {
		if (warningSecondAssetName == null || warningSecondAssetName.length() <= 0) {
			return null;
		}
		return String.format("img_warning_%s", warningSecondAssetName);
	}
	
	/**
	 * A non-empty warningMessage is what marks the channel as needing a warning before first use.
	 */
	public boolean warnOnFirstLoad() {
		return (warningMessage != null && !warningMessage.isEmpty());
	}

	public String warningBackgroundImage() {
		if (warningAssetName == null || warningAssetName.length() <= 0) {
			return null;
		}
		return String.format("bg_warning_%s", warningAssetName);
	}

	/**
	 * Shares warningAssetName with warningBackgroundImage, so both images switch on and off
	 * together.
	 */
	public String warningImage() {
		if (warningAssetName == null || warningAssetName.length() <= 0) {
			return null;
		}
		return String.format("img_warning_%s", warningAssetName);
	}
}
