/*
 * Shared base for scout, steal and assassinate notices. findSubType turns the subtype integer into
 * the concrete notice class, and each subclass reads the same EspionageData for its description,
 * avatar and profile link.
 */
package ata.squid.core.models.notice;

import android.content.Context;
import android.content.Intent;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.core.models.player.PlayerAvatar;
import ata.squid.core.models.user.BaseProfile;

public abstract class EspionageNotice extends Notice {
  public enum EspionageSubtype {
    UNKNOWN,
    ESPIONAGE_SCOUT,
    ESPIONAGE_STEAL,
    ESPIONAGE_ASSASSINATE,
    ;
    
    /**
     * The integer is used as the constant's position, so 1 is scout and 3 is assassinate. Negative
     * or larger values overrun the array and become UNKNOWN.
     */
    public static EspionageSubtype fromInt(int subType) {
      try {
        return EspionageSubtype.values()[subType];
      } catch(IndexOutOfBoundsException e) {
        return UNKNOWN;
      }
    }
  }
  
  public static Class<? extends Notice> findSubType(int subType) {
    switch (EspionageSubtype.fromInt(subType)) {
      case ESPIONAGE_SCOUT:
        return ScoutNotice.class;
      case ESPIONAGE_STEAL:
        return StealNotice.class;
      case ESPIONAGE_ASSASSINATE:
        return AssassinateNotice.class;
      // UNKNOWN and any other unmatched subtype fall through here, so they still display as a
      // general notice.
      default:
        return GeneralNotice.class;
    }
  }

  public static class EspionageData extends Model {

    @JsonModel.Optional
    public String attackerUsername;
    @JsonModel.Optional
    public int attackerId;
    public String message;
    public boolean won;

    @JsonModel.Optional 
    public PlayerAvatar attackerPlayerAvatar;
  }

  protected EspionageData data;

  @Override
  public String getDescription() {
    return data.message;
  }

  @Override
  public Intent getIntent(Context context) {
    Intent i = null;
    // AttackerId is optional. While it is 0, no profile intent is built and the method returns
    // null.
    if (data.attackerId != 0) {
      i = BaseProfile.viewProfile(data.attackerId);
    }
    return i;
  }

  @Override
  public PlayerAvatar getAvatar() {
      return data.attackerPlayerAvatar;
  }
}
