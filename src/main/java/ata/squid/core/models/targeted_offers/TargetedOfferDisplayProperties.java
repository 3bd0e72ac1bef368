/*
 * Models how a targeted offer is shown: text, assets, banner, and choices of template, close
 * control, ribbon color and location, each stored as an int matching one enum's value field.
 * TemplateType and RibbonColor convert back through fromInt, while closeType and displayLocation
 * are compared against .value directly.
 */
package ata.squid.core.models.targeted_offers;

import ata.core.meta.JsonModel.Optional;
import ata.core.meta.Model;

public class TargetedOfferDisplayProperties extends Model {
  public enum TemplateType {
    AVATARS_AND_ITEMS (1),
    ONE_ITEM_QUANTITIES (2),
    ONE_ITEM_AND_FREE (3),
    FREE_GIFT (4),
    ITEM_SHOWCASE (5);

    public int value;

    TemplateType(int value) {
      this.value = value;
    }

    /**
     * Uses value minus 1 as the array index, so declaration order must match values 1 to 5:
     * fromInt(3) gives ONE_ITEM_AND_FREE, while 0 or 6 hits the catch and returns null.
     */
    public static TemplateType fromInt(int value) {
      try {
        return TemplateType.values()[value - 1];
      } catch (IndexOutOfBoundsException e) {
        return null;
      }
    }
  };
  
  public enum CloseType {
    CLOSE_BUTTON (1),
    NO_THANKS (2),
    CROSS_BUTTON (3);

    public int value;

    CloseType(int value) {
      this.value = value;
    }
  };
  
  public enum RibbonColor {
    WHITE (1),
    GOLD (2),
    ORANGE (3),
    RED (4),
    PINK (5),
    PURPLE (6),
    BLACK (7),
    MARINE (8),
    BLUE (9),
    GREEN (10);

    public int value;

    RibbonColor(int value) {
      this.value = value;
    }

    /**
     * Same value-minus-1 lookup over 1 to 10: fromInt(10) gives GREEN, and 11 gives null.
     */
    public static RibbonColor fromInt(int value) {
      try {
        return RibbonColor.values()[value - 1];
      } catch (IndexOutOfBoundsException e) {
        return null;
      }
    }
  };

  public enum DisplayLocation {
    HOME(1),
    MOLLYS_CORNER(2),
    HOME_AND_MOLLYS_CORNER(3);

    public int value;

    DisplayLocation(int value) {
      this.value = value;
    }
  };

  public String title;
  public String description;
  public boolean isDarkTheme;
  public String backgroundAsset;
  public int closeType;
  public String buyButtonText;
  public int templateType;
  public String bannerText;
  public int displayLocation;
  @Optional
  public int ribbonColor;
  @Optional
  public String bannerBackground;
  @Optional
  public String bannerOverride;

  /**
   * Both MOLLYS_CORNER and HOME_AND_MOLLYS_CORNER match.
   */
  public boolean displayInMollyCorner() {
    // HOME (1) or any unknown value returns false.
    return displayLocation == DisplayLocation.MOLLYS_CORNER.value
        || displayLocation == DisplayLocation.HOME_AND_MOLLYS_CORNER.value;
  }
}
