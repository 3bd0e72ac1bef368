/*
 * Defines the common shape of every notice and picks the concrete class for a raw type code. A
 * notice is a JSON model with an id, a timestamp and an integer type. findType turns the type
 * code, plus an instance subtype for espionage, into a subclass that supplies the title,
 * description, icon and tap intent. Optional getters default to null or false. Identity, hashing
 * and ordering use only id.
 */
package ata.squid.core.models.notice;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.common.BaseActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.player.PlayerAvatar;

import com.google.common.base.Objects;
import com.google.common.collect.ComparisonChain;

public abstract class Notice extends Model implements Comparable<Notice> {
  public static final String TAG = Notice.class.getCanonicalName();

  /**
   * Decoded by position, so each constant's ordinal is its wire code. New constants must go at the
   * end, and the placeholders hold codes 26 to 32 so RELATIONSHIP_REQUEST stays at 33.
   */
  public enum Type {
    UNKNOWN,
    MISCELLANEOUS,
    ATTACK,
    ESPIONAGE,
    CLAN_MEMBER_SOLD,
    CLAN_MEMBER_BOUGHT,
    CLAN_MEMBER_REFUND,
    NEW_COMMENT,
    REFERRAL_CODE_USED,
    GUILD_MESSAGE,
    GUILD_ALERT,
    ACHIEVEMENT,
    NEW_FRIEND,
    NEW_FOLLOWER,
    GROUP_MISSION_MESSAGE,
    GROUP_MISSION_ALERT,
    REWARD,
    GROUP_INVITATION,
    GIFT_ACCEPT,
    CLAN_MEMBER_REWARD,
    PARTY_ATTACK,
    PARTY_ESPIONAGE,
    PARTY_MEMBER_JOIN,
    PARTY_MEMBER_LEAVE,
    PARTY_MEMBER_KICKED,
    GUILD_EVENT_ALERT,
    PLACEHOLDER_26,
    PLACEHOLDER_27,
    PLACEHOLDER_28,
    PLACEHOLDER_29,
    PLACEHOLDER_30,
    PLACEHOLDER_31,
    PLACEHOLDER_32,
    RELATIONSHIP_REQUEST,
    RELATIONSHIP_RESPONSE,
    RELATIONSHIP_BREAKUP,
    RELATIONSHIP_START_DATE,
    RELATIONSHIP_RECEIVE_EC,
    EVENT,
    TRADE_COMPLETED,
    GIFT_REJECT,
    REWARD_INBOX,
    SPINNER_REWARD,
    MOD_ALERT,
    ITEMS_COMBINED,
    GROUP_MISSION_REWARD,
    CLAN_MEMBER_DROPPED,
    TIMER_ITEM_UNLOCKED,
    PET_FEEDING_COMPLETE,
    GROUP_KICK;

    public static Type fromInt(int type) {
      try {
        // Indexes by ordinal, so 7 gives NEW_COMMENT. A code such as 99 or -1 throws
        // ArrayIndexOutOfBoundsException, a subclass caught here, and maps to UNKNOWN.
        return Type.values()[type];
      } catch (IndexOutOfBoundsException e) {
        return UNKNOWN;
      }
    }
  }

  public enum InstanceSubtype {
    UNKNOWN,
    INSTANCE_GUILD,
    INSTANCE_PARTY;

    public static InstanceSubtype fromInt(int type) {
      try {
        // Follows the same ordinal rule: 1 gives INSTANCE_GUILD, 2 gives INSTANCE_PARTY, and any
        // other code gives UNKNOWN.
        return InstanceSubtype.values()[type];
      } catch (IndexOutOfBoundsException e) {
        return UNKNOWN;
      }
    }
  }

  // Maps a notice type (and, for espionage, its instance subtype) to the notice class
  public static Class<? extends Notice> findType(int noticeType, int instanceSubtype) {
    // instanceSubtype is read only for ESPIONAGE. Any code with no case below, such as
    // PARTY_ATTACK (20) or an out-of-range value, reaches default and gets GeneralNotice.
    Type type = Type.fromInt(noticeType);
    switch (type) {
    case ATTACK:
      return AttackNotice.class;
    case ESPIONAGE:
      return EspionageNotice.findSubType(instanceSubtype);
    case CLAN_MEMBER_SOLD:
      return ClanMemberSoldNotice.class;
    case CLAN_MEMBER_BOUGHT:
      return ClanMemberBoughtNotice.class;
    case CLAN_MEMBER_DROPPED:
      return ClanMemberDroppedNotice.class;
    case CLAN_MEMBER_REFUND:
      return ClanMemberRefundNotice.class;
    case ACHIEVEMENT:
      return AchievementNotice.class;
    case NEW_COMMENT:
      return NewCommentNotice.class;
    case NEW_FRIEND:
      return NewFriendNotice.class;
    case NEW_FOLLOWER:
      return NewFollowerNotice.class;
    case GROUP_MISSION_MESSAGE:
      return GroupMissionMessageNotice.class;
    case GROUP_MISSION_ALERT:
      return GroupMissionAlertNotice.class;
    case REWARD:
      return RewardNotice.class;
    case GUILD_MESSAGE:
      return GuildMessageNotice.class;
    case GROUP_INVITATION:
      return GuildInvitationNotice.class;
    case GUILD_ALERT:
      return GuildAlertNotice.class;
    case GIFT_ACCEPT:
      return GiftAcceptNotice.class;
    case CLAN_MEMBER_REWARD:
      return ClanMemberRewardNotice.class;
    case GUILD_EVENT_ALERT:
      return GuildEventAlertNotice.class;
    case RELATIONSHIP_REQUEST:
      return RelationshipRequestNotice.class;
    case RELATIONSHIP_RESPONSE:
      return RelationshipResponseNotice.class;
    case RELATIONSHIP_BREAKUP:
      return RelationshipBreakupNotice.class;
    case RELATIONSHIP_START_DATE:
      return RelationshipStartDateNotice.class;
    case RELATIONSHIP_RECEIVE_EC:
      return RelationshipReceiveEcNotice.class;
    case EVENT:
      return EventNotice.class;
    case TRADE_COMPLETED:
      return TradeCompleteNotice.class;
    case GIFT_REJECT:
      return GiftRejectNotice.class;
    case REWARD_INBOX:
      return RewardInboxNotice.class;
    case SPINNER_REWARD:
      return SpinnerRewardNotice.class;
    case MOD_ALERT:
      return ModAlertNotice.class;
    case ITEMS_COMBINED:
      return ItemCombinedNotice.class;
    // GROUP_MISSION_REWARD shares its class with GROUP_MISSION_ALERT.
    case GROUP_MISSION_REWARD:
      return GroupMissionAlertNotice.class;
    case TIMER_ITEM_UNLOCKED:
      return TimerItemUnlockedNotice.class;
    case PET_FEEDING_COMPLETE:
      return PetFeedingCompleteNotice.class;
    case GROUP_KICK:
      return GroupKickNotice.class;
    case UNKNOWN:
    case MISCELLANEOUS:
    default:
      return GeneralNotice.class;
    }
  }

  /**
   * Excluded from JSON; captures the shared application as it is when the notice is constructed.
   */
  @JsonModel.NotJson public final SquidApplication core = SquidApplication.sharedApplication;
  /**
   * Also excluded from JSON and never set here, so it stays null until a caller assigns it.
   */
  @JsonModel.NotJson public BaseActivity baseActivity;

  public int id;
  public long timestamp;
  /**
   * Kept as the raw wire code; getType decodes it through Type.fromInt on every call.
   */
  private int type;

  public Type getType() {
    return Type.fromInt(type);
  }

  public abstract String getDescription();
  public abstract CharSequence getTitle();
  public abstract int getIcon();
  public abstract Intent getIntent(Context context);

  /**
   * These defaults let a subclass override only the values its payload carries; a null Integer or
   * Boolean means the notice has no such value.
   */
  public PlayerAvatar getAvatar() {
    return null;
  }

  public boolean hidden() {
    return false;
  }

  public boolean expired() {
    return false;
  }

  public boolean isGoldPass() {
    return false;
  }

  public boolean isImportant() {
    return false;
  }

  public Integer getItemId() {
    return null;
  }

  public Boolean isMoney() {
    return null;
  }

  public Boolean isPoints() {
    return null;
  }

  public Long getExpireDate() {
    return null;
  }

  public Integer getAchievementId() {
    return null;
  }

  public Integer getGroupMissionId() {
    return null;
  }

  public Integer getGuildAvatarId() {
    return null;
  }

  public boolean isPinned() {
    return false;
  }

  @Override
  public boolean equals(Object obj) {
    // Equality and hashing use only id, so two notices with the same id match even when their
    // types or payloads differ.
    if (obj instanceof Notice) {
      Notice notice = (Notice) obj;
      return Objects.equal(id, notice.id);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(id);
  }

  @Override
  public int compareTo(Notice notice) {
    // The arguments are swapped, so notices sort by descending id: ids 9 and 5 sort as 9, then 5.
    // This agrees with equals.
    return ComparisonChain.start()
        .compare(notice.id, id)
        .result();
  }

  /**
   * Listeners are null by default; a subclass offering accept or ignore actions overrides them and
   * may replace the fixed English labels.
   */
  public View.OnClickListener getAcceptOnClickListener() {
    return null;
  }

  public String getAcceptButtonText() {
    return "Accept";
  }

  public View.OnClickListener getIgnoreOnClickListener() {
    return null;
  }

  public String getIgnoreButtonText() {
    return "Ignore";
  }
}
