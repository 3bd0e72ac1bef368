/*
 * Builds image URLs on the configured media host for many kinds of game assets and loads the
 * images into views through one in-memory LRU bitmap cache. Most public fetch methods compose a
 * path, often turning an item id into an asset name and media folder through the tech tree and
 * split-test config, then pass it down the private fetchImage chain. That chain may rewrite the
 * URL to an @2x variant and tags the view with the requested URL. On the main thread it then
 * either shows the cached bitmap or shows a thumbnail or placeholder and starts a MediaStoreTask
 * download. Land, border and avatar images first look for a bundled drawable with the same name. A
 * separate family of avatar methods decodes bitmaps on worker threads for MultiImageView, collects
 * each group's bitmaps in maps the caller owns, and merges up to four of them into one grid
 * preview.
 */
package ata.squid.core.stores;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import ata.core.ATAApplication;
import ata.core.cache.LruBitmapCache;
import ata.core.task.AsyncTask;
import ata.core.util.DebugLog;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.player.Building;
import ata.squid.core.models.player.PlayerAvatar;
import ata.squid.core.models.tech_tree.Achievement;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.core.models.tech_tree.TechTree;
import ata.squid.core.models.user.ItemImagesTestConfig;
import ata.squid.core.models.user.UserSplitTest;
import ata.squid.kaw.R;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.stfalcon.multiimageview.MultiImageView;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.client.methods.HttpGet;

/**
 * One instance holds the media host, the context used to build drawables, and the bitmap cache for
 * its whole life. Everything fetched through an instance shares that cache.
 */
public class MediaStore {
    public static final String TAG = MediaStore.class.getCanonicalName();
    public static boolean HIGH_RES;

    /**
     * First choice for the cache size: this fraction of Runtime.totalMemory(), the heap already
     * allocated rather than the maximum.
     */
    public static final float MEDIA_STORE_MAX_MEMORY_PORTION_ON_TOTAL_MEM = 0.30f;

    /**
     * Fallback fraction of Runtime.maxMemory(), used when the first choice comes to 10 MiB or
     * less.
     */
    public static final float MEDIA_STORE_MAX_MEMORY_PORTION = 0.0625f; //  1/16th of memory
    
    /**
     * Used whenever a caller passes no callbacks or passes null; each method applies the drawable
     * or resource straight to the ImageView.
     */
    ImageSetterCallbacks defaultCallbacks = new ImageSetterCallbacks() {
        // setBackgroundDrawable is deprecated on newer API levels, hence the suppression.
        @SuppressWarnings("deprecation")
        @Override
        public void setBackground(ImageView iv, Drawable d) {
            iv.setBackgroundDrawable(d);
        }

        @Override
        public void setImage(ImageView iv, Drawable d) {
            iv.setImageDrawable(d);;
        }

        @Override
        public void setImageResId(ImageView iv, int resid) {
            iv.setImageResource(resid);
        }
    };

    /**
     * Suffix appended after the level in building image file names; fetchBuildingImage reads only
     * the modifier field. For example, SMALL turns "id4lvl2" into "id4lvl2_small.png", while
     * THUMBNAIL and SQUARE append without an underscore.
     */
    public enum ImageModifier {
        NONE(""),
        SMALL("_small"),
        LARGE("_large"),
        THUMBNAIL("thumbnail"),
        SQUARE("sq"),
        ;

        private final String modifier;

        private ImageModifier(final String modifier) {
            this.modifier = modifier;
        }
    }

    /**
     * Suffix placed after "_dorm_door" in fetchDormDoorImage URLs, one for each door side and
     * state.
     */
    public enum DormDoorType {
        LEFT_OPEN("_left_open"),
        RIGHT_OPEN("_right_open"),
        LEFT_CLOSED("_left_closed"),
        RIGHT_CLOSED("_right_closed"),
        ;

        private final String type;

        private DormDoorType(final String type) {
            this.type = type;
        }
    }

    /**
     * Lets callers control how a fetched drawable or placeholder resource is applied to a view.
     * fetchImage calls these from runnables posted to the main looper. For background targets, its
     * thumbnail and placeholder steps set the view directly instead of calling setBackground.
     */
    public interface ImageSetterCallbacks {
        public void setBackground(ImageView iv, Drawable d);
        public void setImage(ImageView iv, Drawable d);
        public void setImageResId(ImageView iv, int resid);
    }

    private final String mediaDomain;
    private final Context context;
    private final LruBitmapCache<String> cache;

    /**
     * MediaStore constructor
     * @param mediaDomain the url to the media domain used by the app
     */
    public MediaStore(final String mediaDomain, final Context context) {
        this.mediaDomain = mediaDomain;
        this.context = context;
        // Sized once here from the heap figures at construction time; later changes to the heap do
        // not resize it.
        this.cache = new LruBitmapCache<>(calculateCacheSize());
        // High-res loading needs both resource booleans to be true. The write goes to the static
        // field, so it affects every instance.
        this.HIGH_RES = context.getResources().getBoolean(R.bool.screen_xhdpi) &&
                context.getResources().getBoolean(R.bool.media_store_load_high_res);
    }

    /**
     * Returns a size taken from the Runtime memory figures, which are in bytes. Example: with 64
     * MiB allocated, 0.30 gives about 19.2 MiB, which is above 10 MiB and is used. With 24 MiB
     * allocated, 0.30 gives about 7.2 MiB, which is 10 MiB or less, so a 256 MiB max heap gives
     * 256/16 = 16 MiB instead.
     */
    private int calculateCacheSize() {
        Runtime rt = Runtime.getRuntime();
        int totalMem = (int)rt.maxMemory();
        int targetCacheSize = (int)((int)rt.totalMemory() * MEDIA_STORE_MAX_MEMORY_PORTION_ON_TOTAL_MEM);
        if(targetCacheSize <= (10 * 1024 * 1024)) {
            targetCacheSize = (int) (totalMem * MEDIA_STORE_MAX_MEMORY_PORTION);
        }
        return targetCacheSize;
    }

    /**
     * Fetches an image from a url and write it into an ImageView
     * @param url the image url
     * @param view the ImageView
     * @param target whether the target is a foreground or background
     */
    private void fetchImage(final String url, final ImageView view, final boolean target) {
        // The null literal selects the (String, String, ImageView, boolean) overload, so this call
        // has no thumbnail and uses pending id 0. The view is cleared while the image downloads.
        fetchImage(url, null, view, target);
    }

    /**
     * Resolves the file-name stem for an item in this order: "id"+itemId when the tech tree or
     * item is missing; the split-test asset when the test is active; the item's own assetName; the
     * base item's name; the transmute source's name; and finally "id"+itemId. Example: item 7 with
     * no assetName, baseId 3 and useBascItem true returns the name resolved for item 3 with the
     * flag false.
     */
    private String fetchImageNameForItem(int itemId, boolean useBascItem) {
        final SquidApplication application = SquidApplication.sharedApplication;
        final AccountStore accountStore;
        // The account store may be absent; in that case the split-test branch below is skipped and
        // only tech-tree data decides the name.
        if(application.accountStore != null) {
          accountStore = application.accountStore;
        } else {
          accountStore = null;
        }
        // Split-test overrides are looked up by this item's id, not by any base or transmute id.
        final ItemImagesTestConfig testConfig = accountStore == null ? null : accountStore.itemImagesTestingConfig.get(itemId);
        final TechTree techTree = application.techTree;

        // With no tech tree loaded, the name falls back to the plain id form, for example "id42".
        if (techTree == null) return "id" + itemId;

        final Item item = techTree.getItem(itemId);
        if (item == null) return "id" + itemId;
        
        // The split-test asset is only considered when an account store exists; otherwise the
        // item's own naming rules below apply.
        if (accountStore != null &&
                accountStore.getSplitTestVariationForTest(UserSplitTest.UI_ALT_ITEM_IMAGE_SPLIT_TEST_NAME) == UserSplitTest.UI_ALT_ITEM_IMAGE_SHOW &&
                testConfig != null && 
            testConfig.splitTestName.equals(accountStore.getSplitTestVariationBaseName(UserSplitTest.UI_ALT_ITEM_IMAGE_SPLIT_TEST_NAME)) && 
              testConfig.variation == UserSplitTest.UI_ALT_ITEM_IMAGE_SHOW) {
            return testConfig.assetName;
        }

        // An empty asset name counts as absent, so resolution continues to the base and transmute
        // links.
        if (item.assetName != null && !item.assetName.isEmpty()) return item.assetName;

        // A base that points back to the item itself is not followed, which stops the recursion
        // from calling itself with the same id.
        if (useBascItem &&
                item.baseId != null && item.baseId != item.id) {
            // Passes false so only one base hop is taken; the base item's own base is not
            // followed.
            return fetchImageNameForItem(item.baseId, false);
        }

        // Transmute links pass the caller's flag along, so a base hop can still happen further
        // down the chain. The recursion ends only when the chain reaches an item with an asset
        // name or with no further link.
        if (item.transmuteFromId != null) {
         return fetchImageNameForItem(item.transmuteFromId, useBascItem);
        }

        return "id" + itemId;
    }

    public String getMediaDomain() {
        return mediaDomain;
    }

    /**
     * Pads world numbers below 10 to two digits: 3 gives "world03" and 12 gives "world12".
     */
    private String getLandImagePrefix(final int worldNum) {
        return (worldNum < 10 ? "world0" + worldNum : "world" + worldNum);
    }

    /**
     * The thumbnail URL always points at the small variant. A cached copy of it is shown while the
     * requested image loads, and the achievement_pending drawable is shown otherwise. Example: id
     * 12 with thumbnail false gives "/images/achievements/id12achievement.png".
     */
    public void fetchAchievementImage(final Achievement achievement, final boolean thumbnail, final ImageView view) {
        final String url = "http://" + mediaDomain + 
                "/images/achievements/id" + achievement.id + "achievement" + 
                (thumbnail ? "thumbnail" : "") +
                (".png");

        final String thumbnailUrl = "http://" + mediaDomain + 
                "/images/achievements/id"  + achievement.id + "achievementthumbnail" + 
                (".png");

        fetchImage(url, R.drawable.achievement_pending, thumbnailUrl, view, false);
    }

    /**
     * Same as the method above, with "_lvl" plus the level placed after the optional "thumbnail",
     * for example "id12achievementthumbnail_lvl3.png".
     */
    public void fetchAchievementImage(final Achievement achievement, int level, final boolean thumbnail, final ImageView view) {
        final String url = "http://" + mediaDomain + 
                "/images/achievements/id" + achievement.id + "achievement" + 
                (thumbnail ? "thumbnail" : "") +
                "_lvl" + level +
                (".png");

        final String thumbnailUrl = "http://" + mediaDomain + 
                "/images/achievements/id"  + achievement.id + "achievementthumbnail_lvl" + level + 
                (".png");

        fetchImage(url, R.drawable.achievement_pending, thumbnailUrl, view, false);
    }

    /**
     * No placeholder and no thumbnail, so the view shows nothing until the badge arrives.
     */
    public void fetchAvatarIconBadgeImage(final String avatarIconBadgeAssetName, final ImageView view) {
        final String url = "http://" + mediaDomain + 
                "/images/avatar_icon_badges/" +  
                avatarIconBadgeAssetName + 
                (".png");

        fetchImage(url, view, false);
    }

    public void fetchAvatarImage(final PlayerAvatar avatar, final boolean thumbnail, final ImageView view) {
        fetchAvatarImage(avatar.avatarType, avatar.avatarId, avatar.superpowerExpireDate, thumbnail, view);
    }
    
    /**
     * Checks for a bundled drawable before going to the network. World 3 with border 5 looks up
     * "world03_c_border_5", and getIdentifier returns 0 when no such drawable exists. Resource
     * names are resolved with the application context, not with the context field.
     */
    public void fetchBorderImage(final int worldId, final int tileBorderId, final ImageView iv) {
        final Context context = SquidApplication.sharedApplication;

        final String fileName = getLandImagePrefix(worldId) + "_c_border_" + tileBorderId;

        final int resId = context.getResources().getIdentifier(fileName, "drawable", "ata.squid.kaw");
        if (resId != 0) {
            iv.setImageResource(resId);
            return;
        }

        final String url = "http://" + mediaDomain + "/images/map/" + fileName + ".jpg";
        fetchImage(url, iv, false);
    }
    /**
     * Uses the item's own name and folder without the base-item hop and preloads no thumbnail,
     * appending "box_close.png" directly to the name stem.
     */
    public void fetchBoxItemClosedImage(final int itemId, final ImageView iv, final int placeholderResourceId) {
        final String itemName = fetchImageNameForItem(itemId, false);
        final String partialURL = "http://" + mediaDomain + getMediaPathUtility(itemId, false) +
                itemName + "box_close.png";
        fetchImage(partialURL, placeholderResourceId, null, iv, false, defaultCallbacks);
    }

    /**
     * Same as the closed-box method, with the "box_open.png" suffix.
     */
    public void fetchBoxItemOpenImage(final int itemId, final ImageView iv, final int placeholderResourceId) {
        final String itemName = fetchImageNameForItem(itemId, false);
        final String partialURL = "http://" + mediaDomain + getMediaPathUtility(itemId, false) +
                itemName + "box_open.png";
        fetchImage(partialURL, placeholderResourceId, null, iv, false, defaultCallbacks);
    }

    /**
     * Example: building id 4 at level 2 with LARGE gives "/images/buildings/id4lvl2_large.png",
     * with building_placeholder shown while it loads.
     */
    public void fetchBuildingImage(final Building building, final ImageModifier size, final ImageView iv) {
        final String url = "http://" + mediaDomain
                + "/images/buildings/id" + building.getId()
                + "lvl" + building.getLevel()
                + size.modifier
                + ".png";
        
        fetchImage(url, R.drawable.building_placeholder, iv, false);
    }

    /**
     * Unit art is keyed by the building's id and level, for example "id4lvl2unit.png". It has no
     * placeholder.
     */
    public void fetchBuildingUnitImage(final Building building, final ImageView iv) {
        final String url = "http://" + mediaDomain + "/images/units/id" +
                building.getId() + "lvl" + building.getLevel() + "unit" + ".png";
        fetchImage(url, iv, false);
    }

    /**
     * The URL is passed as its own thumbnail. A cache hit takes the first branch of fetchImage, so
     * on a miss the thumbnail lookup finds nothing and item_placeholder is shown.
     */
    public void fetchBundleImage(final int itemId, final ImageView iv) {
        final String url = "http://" + mediaDomain + "/images/bundles/id" +
                itemId + ".png";
        fetchImage(url, R.drawable.item_placeholder, url, iv, false);
    }

    /**
     * Placeholder 0 means the view is cleared while the image loads.
     */
    public void fetchChatChannelBackgroundImage(final String backgroundName, final ImageView iv) {
        fetchChatChannelBackgroundImage(backgroundName, 0, iv);
    }

    public void fetchChatChannelBackgroundImage(final String backgroundName, final int placeholderResourceId, final ImageView iv) {
        final String url = "http://" + mediaDomain + "/images/chat_channels/" +
                backgroundName + ".jpg";
        fetchImage(url, placeholderResourceId, iv, false);
    }

    public void fetchChatChannelImage(final String channelName, final ImageView iv) {
        fetchChatChannelImage(channelName, 0, iv);
    }

    /**
     * The channel icon is a .png, while the channel background above is a .jpg in the same folder.
     */
    public void fetchChatChannelImage(final String channelName, final int placeholderDrawableId, final ImageView iv) {
        final String url = "http://" + mediaDomain + "/images/chat_channels/" +
                channelName + ".png";
        fetchImage(url, placeholderDrawableId, iv, false);
    }

    /**
     * Home battles add "_homebt" before both suffixes, for example "foo_homebt.png" with the
     * thumbnail "foo_homebtthumbnail.png".
     */
    public void fetchCompetitionAvatarImage(final String avatarName, boolean homeBattle, final ImageView iv) {
        String partialUrl = "http://" + mediaDomain + "/images/competitions/" + avatarName;
        if(homeBattle)
            partialUrl = partialUrl + "_homebt";

        final String thumbnailUrl = partialUrl + "thumbnail.png";
        final String url = partialUrl + ".png";

        fetchImage(url, R.drawable.item_placeholder, thumbnailUrl, iv, false, defaultCallbacks);
    }

    public void fetchCompetitionBackground(final String backgroundName, final ImageView iv) {
        final String url = "http://" + mediaDomain + "/images/competitions/" + backgroundName + ".jpg";
        fetchImage(url, R.drawable.item_placeholder, url, iv, false);
    }

    public void fetchCompetitionImage(final String competitionName, final ImageView iv) {
        final String url = "http://" + mediaDomain + "/images/competitions/" + competitionName + ".png";
        fetchImage(url, R.drawable.item_placeholder, url, iv, false);
    }

    public void fetchDateImage(final int dateItemId, final ImageView iv) {
        final String url = "http://" + mediaDomain + "/images/dates/id" +
                dateItemId + "date.png";
        fetchImage(url, iv, false);
    }

    /**
     * floorNumber is zero-based: floor 0 requests "lvl1_dorm_main.jpg".
     */
    public void fetchDormBkgdImage(final int floorNumber, final ImageView view, final int placeHolderResId) {
        final String url = "http://" + mediaDomain
                + "/images/dorms/lvl" + Integer.toString(floorNumber + 1) + "_dorm_main.jpg";

        fetchImage(url, placeHolderResId, view, false);
    }

    /**
     * Example: floor 2 with LEFT_OPEN requests
     * "/images/dorms_new/v2_lvl3_dorm_door_left_open.jpg".
     */
    public void fetchDormDoorImage(final int floorNumber, final DormDoorType type, final ImageView iv, final int placeHolderResId) {
        final String url = "http://" + mediaDomain
                + "/images/dorms_new/v2_lvl" + Integer.toString(floorNumber + 1)
                + "_dorm_door" + type.type
                + ".jpg";
        fetchImage(url, placeHolderResId, iv, false);
    }

    public void fetchEventImage(final int eventId, final ImageView iv) {
        final String url = "http://" + mediaDomain + "/images/events/" +
                eventId + ".jpg";

        fetchImage(url, iv, false);
    }

    /**
     * Always uses the fixed items folder and the raw id, without the tech-tree name or path
     * resolution that item images use.
     */
    public String getGroupAvatarImageUrl(int itemId) {
        return "http://" + mediaDomain + "/images/items/id" +
                itemId + ".png";
    }

    /**
     * The URL doubles as its thumbnail, so on a cache miss the given placeholder is shown.
     */
    public void fetchGroupAvatarImage(int itemId, int placeholderImgResId, final ImageView iv) {
        String url = getGroupAvatarImageUrl(itemId);
        fetchImage(url, placeholderImgResId, url, iv, false);
    }

    /**
     * The thumbnail is a .png and the full background a .jpg. Pending id 0 clears the view when
     * neither is cached.
     */
    public void fetchGroupMissionBackgroundImage(final int missionTypeId, final ImageView iv) {
        final String backgroundThumbnailUrl = "http://" + mediaDomain + "/images/groupmissions/gm" +
                missionTypeId + "t1background.png";
        final String backgroundUrl = "http://" + mediaDomain + "/images/groupmissions/gm" +
                missionTypeId + "background.jpg";

        fetchImage(backgroundUrl, backgroundThumbnailUrl, iv, false);
    }

    public void fetchGroupMissionCustomActionImage(final int missionCustomActionId, final ImageView iv) {
        final String backgroundUrl = "http://" + mediaDomain + "/images/groupmissions/" +
                "groupmission_customaction_icon" + missionCustomActionId + ".png";

        fetchImage(backgroundUrl, iv, false);
    }

    public void fetchGroupMissionCustomActionSmallImage(final int missionCustomActionId, final ImageView iv) {
        final String backgroundUrl = "http://" + mediaDomain + "/images/groupmissions/" +
                "groupmission_customaction_small_icon" + missionCustomActionId + ".png";

        fetchImage(backgroundUrl, iv, false);
    }

    public void fetchGroupMissionHeaderImage(final int missionTypeId, final ImageView iv) {
        final String headerThumbnailUrl = "http://" + mediaDomain + "/images/groupmissions/gm" +
                missionTypeId + "header.png";
        final String headerUrl = "http://" + mediaDomain + "/images/groupmissions/gm" +
                missionTypeId + "header.png";

        fetchImage(headerUrl, headerThumbnailUrl, iv, false);
    }

    /**
     * The thumbnail URL is always the small variant; the display URL gets "thumbnail" only when
     * asked, for example "gm8thumbnail.png" or "gm8.png".
     */
    public void fetchGroupMissionImage(final int missionTypeId, final boolean thumbnail, final ImageView iv) {
        final String thumbmnailUrl = "http://" + mediaDomain + "/images/groupmissions/gm" +
                missionTypeId + "thumbnail.png";
        final String displayUrl = "http://" + mediaDomain + "/images/groupmissions/gm" +
                missionTypeId + (thumbnail ? "thumbnail" : "") + ".png";

        fetchImage(displayUrl, thumbmnailUrl, iv, false);
    }

    public void fetchGroupMissionSeriesHeaderImage(final int seriesId, final ImageView iv) {
        final String headerThumbnailUrl = "http://" + mediaDomain + "/images/groupmissions/gmseries" +
                seriesId + "header.png";
        final String headerUrl = "http://" + mediaDomain + "/images/groupmissions/gmseries" +
                seriesId + "header.png";

        fetchImage(headerUrl, headerThumbnailUrl, iv, false);
    }

    public void fetchGroupMissionSeriesThumbnailImage(final int seriesId, final ImageView iv) {
        final String seriesThumbnailUrl = "http://" + mediaDomain + "/images/groupmissions/series" +
                seriesId + "thumbnail.png";

        fetchImage(seriesThumbnailUrl, iv, false);
    }

    /**
     * Follows the same base and transmute links as fetchImageNameForItem but returns the final
     * item id. It does not stop at items that have an asset name. Example: item 7 transmuted from
     * item 5 returns 5, or whatever 5 in turn resolves to. It reads the tech tree without a null
     * check; getMediaPathUtility calls it only after checking.
     */
    public int fetchIdforItem(int itemId, boolean useBascItem) {
        final SquidApplication application = SquidApplication.sharedApplication;
        final TechTree techTree = application.techTree;

        final Item item = techTree.getItem(itemId);
        if (item == null) {
            return itemId;
        }

        if (useBascItem &&
                item.baseId != null &&
                item.baseId != item.id) {
            // Passes false so only one base hop happens, matching the name resolution.
            return fetchIdforItem(item.baseId, false);
      }

      if (item.transmuteFromId != null) {
         return fetchIdforItem(item.transmuteFromId, useBascItem);
      }

      return itemId;
   }

    public void fetchItemDisplayImage(final int itemId, final boolean thumbnail, final ImageView iv, ImageSetterCallbacks callbacks) {
        fetchItemDisplayImage(itemId, 0, thumbnail, iv, callbacks, false);
    }

    /**
     * The resource flag decides whether upgraded items use their base item for both the name and
     * the folder, so the two stay consistent. Example: name "sword", style 2 and thumbnail true
     * give ".../sword_displayThumbnail_2.png"; style 0 adds no style suffix.
     */
    public void fetchItemDisplayImage(final int itemId, final int style, final boolean thumbnail, final ImageView iv, ImageSetterCallbacks callbacks, boolean force2xLoad) {
        final String itemName = fetchImageNameForItem(itemId,
                SquidApplication.sharedApplication.getResources().getBoolean(R.bool.upgraded_item_fetch_base_image));
        final String partialURL = "http://" + mediaDomain + getMediaPathUtility(itemId,
                SquidApplication.sharedApplication.getResources().getBoolean(R.bool.upgraded_item_fetch_base_image)) +
                itemName + "_display";
        callbacks = callbacks == null ? defaultCallbacks : callbacks;

        String url = partialURL + (thumbnail ? "Thumbnail" : "") +
                (style > 0 ? "_" + style : "") + ".png";

        // No placeholder and no thumbnail, so the view is cleared until the display art arrives.
        fetchImage(url, 0, null, iv, false, callbacks,force2xLoad);
    }

    /**
     * Preloads the item's thumbnail if it is cached and uses item_placeholder otherwise; both URLs
     * use the non-base name and folder.
     */
    public void fetchItemIconImage(final int itemId, final ImageView iv) {
        final String itemName = fetchImageNameForItem(itemId, false);
        final String mediaPathUtility = getMediaPathUtility(itemId, false);
        final String thumbnailUrl = "http://" + mediaDomain + mediaPathUtility + itemName + "thumbnail.png";
        final String url = "http://" + mediaDomain + mediaPathUtility + itemName + "icon.png";
        fetchImage(url, R.drawable.item_placeholder, thumbnailUrl, iv, false, defaultCallbacks);
    }

    public void fetchItemImage(final int itemId, final boolean thumbnail, final ImageView iv) {
        fetchItemImage(itemId, thumbnail, iv, defaultCallbacks,false);
    }

    public void fetchItemImage(final int itemId, final boolean thumbnail, final ImageView iv, boolean force2xLoad) {
        fetchItemImage(itemId, thumbnail, iv, defaultCallbacks,force2xLoad);
    }

    /**
     * Lets the caller choose the pending drawable; otherwise it builds the same thumbnail and full
     * URLs as the other variants, using the base-image resource flag.
     */
    public void fetchItemImage(final int itemId, final boolean thumbnail, final ImageView iv, int pendingId) {
        final String itemName = fetchImageNameForItem(itemId,
                SquidApplication.sharedApplication.getResources().getBoolean(R.bool.upgraded_item_fetch_base_image));
        final String mediaPathUtility = getMediaPathUtility(itemId,
                SquidApplication.sharedApplication.getResources().getBoolean(R.bool.upgraded_item_fetch_base_image));
        final String thumbnailUrl = "http://" + mediaDomain + mediaPathUtility + itemName + "thumbnail.png";
        final String url = "http://" + mediaDomain + mediaPathUtility + itemName + (thumbnail ? "thumbnail" : "") + (".png");
        
        fetchImage(url, pendingId, thumbnailUrl, iv, false, defaultCallbacks);
    }

    public void fetchItemImage(final int itemId, final boolean thumbnail, final ImageView iv, ImageSetterCallbacks callbacks,boolean force2xLoad) {
        callbacks = callbacks == null ? defaultCallbacks : callbacks;
        final String itemName = fetchImageNameForItem(itemId,
                SquidApplication.sharedApplication.getResources().getBoolean(R.bool.upgraded_item_fetch_base_image));
        final String mediaPathUtility = getMediaPathUtility(itemId,
                SquidApplication.sharedApplication.getResources().getBoolean(R.bool.upgraded_item_fetch_base_image));
        final String thumbnailUrl = "http://" + mediaDomain + mediaPathUtility + itemName + "thumbnail.png";
        final String url = "http://" + mediaDomain + mediaPathUtility + itemName + (thumbnail ? "thumbnail.png" : "~ipad.png");

        fetchImage(url, R.drawable.item_placeholder, thumbnail ? thumbnailUrl : url, iv, false, callbacks,force2xLoad);
    }

    /**
     * Fetches "<name>.png" with only the given pending drawable, skipping the thumbnail preload
     * the other item methods do.
     */
    public void fetchItemImageWithoutPreloadingThumbnail(final int itemId, final ImageView iv, final int pendingResId) {
        final String itemName = fetchImageNameForItem(itemId, false);
        final String partialURL = "http://" + mediaDomain + getMediaPathUtility(itemId, false) + itemName + ".png";

        fetchImage(partialURL, pendingResId, null, iv, false, defaultCallbacks);
    }

    /**
     * Example: world 2, environment 7, covered gives "world02_c_7"; uncovered gives
     * "world02_nc_7". A bundled drawable is applied as the background. Otherwise target is true,
     * so the download is tracked under the background tag.
     */
    public void fetchLandBackgroundImage(final int worldId, final long environmentId, final boolean covered, final ImageView iv) {
        final Context context = SquidApplication.sharedApplication;

        final String fileName = covered ? 
                getLandImagePrefix(worldId) + "_c_" + environmentId :
                getLandImagePrefix(worldId) + "_nc_" + environmentId;
                
        final int resId = context.getResources().getIdentifier(fileName, "drawable", "ata.squid.kaw");
        if (resId != 0) {
            iv.setBackgroundResource(resId);
            return;
        }
        
        final String url = "http://" + mediaDomain + "/images/map/" + fileName + ".jpg";
        fetchImage(url, iv, true);return;
    }

    /**
     * Same names and lookup as the background variant, but the result is set as the image content
     * and tracked under the foreground tag.
     */
    public void fetchLandImage(final int worldId, final long environmentId, final boolean covered, final ImageView iv) {
        final Context context = SquidApplication.sharedApplication;
        
        final String fileName = covered ? 
                getLandImagePrefix(worldId) + "_c_" + environmentId :
                getLandImagePrefix(worldId) + "_nc_" + environmentId;
                
        final int resId = context.getResources().getIdentifier(fileName, "drawable", "ata.squid.kaw");
        if (resId != 0) {
            iv.setImageResource(resId);
            return;
        }
        
        final String url = "http://" + mediaDomain + "/images/map/" + fileName + ".jpg";
        fetchImage(url, iv, false);return;
    }

    /**
     * Unlike the group mission background, the thumbnail here is the mission's general
     * "thumbnail.png".
     */
    public void fetchPartyBackgroundImage(final int missionTypeId, final ImageView iv) {
        final String backgroundThumbnailUrl = "http://" + mediaDomain + "/images/groupmissions/gm" +
                missionTypeId + "thumbnail.png";
        final String backgroundUrl = "http://" + mediaDomain + "/images/groupmissions/gm" +
                missionTypeId + "background.jpg";

        fetchImage(backgroundUrl, backgroundThumbnailUrl, iv, false);
    }
    
    public void fetchPetBackgroundImage(final String imageName, ImageView imageView) {
        final String thumbnailUrl = "http://" + mediaDomain + "/images/pets/bg_" +
                imageName + "thumbnail.png";
        final String url = "http://" + mediaDomain + "/images/pets/bg_" +
                imageName + (".png");

        fetchImage(url, R.drawable.item_placeholder, thumbnailUrl, imageView, false, defaultCallbacks);
    }
    
    public void fetchPetSkinImage(final int itemId, final boolean thumbnail, final ImageView imageView) {
        final String thumbnailUrl = "http://" + mediaDomain + "/images/pets/skin_" +
                itemId + "thumbnail.png";
        final String url = "http://" + mediaDomain + "/images/pets/skin_" + itemId +
                (thumbnail ? "thumbnail" : "") + (".png");

        fetchImage(url, R.drawable.item_placeholder, thumbnailUrl, imageView, false, defaultCallbacks);
    }

    public void fetchProductImage(final String productSku, ImageView imageView) {
        fetchImage("http://" + mediaDomain + "/images/products/product_" + productSku + ".png",
                R.drawable.item_placeholder, imageView, false);
    }

    public void fetchQuestBackground(final int missionBgId, final ImageView iv) {
        final String backgroundUrl = "http://" + mediaDomain + "/images/quest/quest_background_" +
                missionBgId + ".jpg";

        fetchImage(backgroundUrl, R.drawable.item_placeholder, backgroundUrl, iv, false);
    }

    public void fetchQuestNPCPortrait(final int npcTypeId, final ImageView iv) {
        final String portraitUrl = "http://" + mediaDomain + "/images/npc/npc_" +
                npcTypeId + "_portrait.png";

        fetchImage(portraitUrl, R.drawable.item_placeholder, portraitUrl, iv, false);
    }

    public void fetchQuestNPCThumbnail(final int npcTypeId, final ImageView iv, boolean large) {
        fetchQuestNPCThumbnail(npcTypeId, R.drawable.item_placeholder, iv, large);
    }
    
    /**
     * With large set, the name becomes for example "npc_5_large_thumbnail.png". The URL doubles as
     * its thumbnail, so on a miss the pending drawable shows.
     */
    public void fetchQuestNPCThumbnail(final int npcTypeId, final int pendingresId, final ImageView iv, boolean large) {
        String imagePrefix = large ? "_large" : "";
        
        final String thumbnailUrl = "http://" + mediaDomain + "/images/npc/npc_" +
                npcTypeId + imagePrefix + "_thumbnail.png";

        fetchImage(thumbnailUrl, pendingresId, thumbnailUrl, iv, false);
    }

    /**
     * Promo images preload no thumbnail; only the given placeholder is shown while they load.
     */
    public void fetchStorePromoBackgroundImage(final String resourceName, ImageView imageView, int placeholderResId) {
        fetchImage("http://" + mediaDomain + "/images/store_promo_splash/promo_splash_" + resourceName + ".png",
                placeholderResId, null, imageView, false);
    }

    public void fetchStorePromoBannerImage(final String resourceName, ImageView imageView, int placeholderResId) {
        fetchImage("http://" + mediaDomain + "/images/store_promo_banner/promo_banner_" + resourceName + ".png",
                placeholderResId, null, imageView, false);
    }
    
    public void fetchStorePromoCarouselImage(final String resourceName, ImageView imageView, int placeholderResId) {
        fetchImage("http://" + mediaDomain + "/images/store_promo_carousel/promo_carousel_" + resourceName + ".png",
                placeholderResId, null, imageView, false);
    }
    
    /**
     * A null or empty name sets the placeholder directly and makes no request; a non-empty name is
     * used as the whole file name, extension included.
     */
    public void fetchStorePromoCarouselImageWithFullName(final String fullName, ImageView imageView, int placeholderResId) {
        if(fullName == null || "".equals(fullName)) {
            imageView.setImageResource(placeholderResId);
        } else {
            fetchImage("http://" + mediaDomain + "/images/store_promo_carousel/" + fullName,
                    placeholderResId, null, imageView, false);
        }
    }

    /**
     * Subscription carousel art lives in the promo carousel folder with a "sub_carousel_" prefix.
     */
    public void fetchSubscriptionCarouselImage(final String resourceName, ImageView imageView) {
        fetchImage(
                "http://" + mediaDomain + 
                        "/images/store_promo_carousel/sub_carousel_" + resourceName + ".png",
                R.drawable.item_placeholder,
                null,
                imageView,
                false
        );
    }
    
    public void fetchSubscriptionSplashImage(final String resourceName, ImageView imageView) {
        fetchImage(
                "http://" + mediaDomain + 
                        "/images/store_promo_splash/sub_splash_" + resourceName + ".png",
                R.drawable.item_placeholder,
                null,
                imageView,
                false
        );
    }

    /**
     * Targeted-offer backgrounds are .jpg and banners are .png. Both use their own URL as the
     * thumbnail, so item_placeholder shows on a miss.
     */
    public void fetchTargetedOfferBackground(final String resourceName, final ImageView iv) {
        final String backgroundUrl = "http://" + mediaDomain + "/images/targeted_offers/" +
                resourceName + ".jpg";

        fetchImage(backgroundUrl, R.drawable.item_placeholder, backgroundUrl, iv, false);
    }

    public void fetchTargetedOfferBannerBackground(final String resourceName, final ImageView iv) {
        final String backgroundUrl = "http://" + mediaDomain + "/images/targeted_offers/" +
                resourceName + ".png";

        fetchImage(backgroundUrl, R.drawable.item_placeholder, backgroundUrl, iv, false);
    }

    /**
     * Defaults get2x to false.
     */
    public void fetchAvatarImage(final int avatarType, final int avatarId, long superexpireDate, final boolean thumbnail, final ImageView iv) {
       fetchAvatarImage(avatarType,avatarId,superexpireDate,thumbnail,iv,false);
    }

    public void fetchAvatarImage(final int avatarType, final int avatarId, long superexpireDate, final boolean thumbnail, final ImageView iv,final boolean get2x) {
        final SquidApplication application = SquidApplication.sharedApplication;
        
        String avatarName;
        final ItemImagesTestConfig testConfig = application.accountStore.itemImagesTestingConfig.get(avatarId);

        /** Split test code interrupt */
        if (application.accountStore.getSplitTestVariationForTest(UserSplitTest.UI_ALT_ITEM_IMAGE_SPLIT_TEST_NAME) == UserSplitTest.UI_ALT_ITEM_IMAGE_SHOW &&
                testConfig != null && 
            testConfig.splitTestName.equals(application.accountStore.getSplitTestVariationBaseName(UserSplitTest.UI_ALT_ITEM_IMAGE_SPLIT_TEST_NAME)) && 
              testConfig.variation == UserSplitTest.UI_ALT_ITEM_IMAGE_SHOW) {

            // The split-test asset replaces the whole stem; no "super_" prefix is added on this
            // path.
            avatarName = testConfig.assetName + (thumbnail ? "thumbnail" : "");
        } else {
            if (avatarType == 1 || avatarType == 3) {
                avatarName = "id" + avatarId + (thumbnail ? "thumbnail" : "");
                // "super_" is added only while the expiry time is later than the server's current
                // time.
                avatarName = (superexpireDate > application.getCurrentServerTime()) ? "super_" + avatarName : avatarName;
            } else if (avatarType == 2) {
                avatarName = "id" + avatarId + (thumbnail ? "thumbnail" : "") + "_pro";
                avatarName = (superexpireDate > application.getCurrentServerTime()) ? "super_" + avatarName : avatarName;
            } else if (avatarType == 4) { // dev package
                if (thumbnail) {
                    // Type 4 thumbnails share one name whatever the avatar id or superpower state.
                    avatarName = "thumbnail" + "_dev";
                } else {
                    avatarName = "id" + avatarId;
                    avatarName = (superexpireDate > application.getCurrentServerTime()) ? "super_" + avatarName : avatarName;
                }
            } else {
                // Any other type maps to a generic "unknown" name.
                avatarName = "unknown" + (thumbnail ? "thumbnail" : "");
            }
        }
        
        avatarName = get2x?avatarName+"@2x":avatarName;
        
        // The bundled name takes the "avatar_" prefix, so "id9thumbnail" is looked up as
        // avatar_id9thumbnail; getIdentifier returns 0 when it is not bundled.
        int avatarResId = application.getResources().getIdentifier("avatar_" + avatarName, "drawable", application.getPackageName());  
        if(avatarResId != 0) {
            iv.setImageResource(avatarResId);
            return;
        }

        // The folder comes from the tech-tree entry for the avatar id, which is treated as an item
        // id here.
        final String url = "http://" + mediaDomain + getMediaPathUtility(avatarId, false) +
                avatarName + ".png";

        // The URL is its own thumbnail, so on a cache miss the unknown-avatar drawable that
        // matches the requested size is shown.
        if (thumbnail) {
            fetchImage(url, R.drawable.avatar_unknown_thumbnail, url, iv, false);
        } else {
            fetchImage(url, R.drawable.avatar_unknown, url, iv, false);
        }
    }

    /**
     * Defaults to "/images/items/". When the tech tree is loaded, it follows the id's base and
     * transmute links and uses the final item's mediaPath if that item sets one. Example: item 7
     * transmuted from 5, where item 5 has mediaPath "/images/pets/", returns "/images/pets/".
     */
    public String getMediaPathUtility(int itemId, boolean useBascItem){
        final SquidApplication application = SquidApplication.sharedApplication;
        String mediaPath = "/images/items/";
        
        if(application != null && application.techTree != null) {
            itemId = fetchIdforItem(itemId,useBascItem);
            
            Item item = application.techTree.getItem(itemId);
            if(item != null && item.mediaPath != null) {
                mediaPath = item.mediaPath;
            }
        }
        return mediaPath;
    }

    private void fetchImage(final String url, final int pendingId, final ImageView iv, final boolean target) {
        fetchImage(url, pendingId, null, iv, target);
    }

    /**
     * Uses pending id 0, so the view is cleared when the thumbnail is not cached.
     */
    private void fetchImage(final String url, final String thumbnailUrl, final ImageView iv, final boolean target) {
        fetchImage(url, 0, thumbnailUrl, iv, target);
    }

    public void fetchImage(final String url, final int pendingId, final String thumbnailUrl, final ImageView iv, final boolean target) {
        fetchImage(url, pendingId, thumbnailUrl, iv, target, defaultCallbacks);
    }

    private void fetchImage(String url, final int pendingId, final String thumbnailUrl, final ImageView iv,
                            final boolean target, final ImageSetterCallbacks callbacks){
        fetchImage(url,pendingId,thumbnailUrl,iv,target,callbacks,false);
    }

    /**
     * Core loader. It rewrites the URL for high res, tags the view with the URL, then posts a
     * main-thread runnable. That runnable either shows the cached bitmap or shows a thumbnail or
     * placeholder and starts the download. The tag check lets a view that is reused for another
     * URL ignore results meant for the old one.
     */
    @SuppressWarnings("deprecation")
    private void fetchImage(String url, final int pendingId, final String thumbnailUrl, final ImageView iv,
            final boolean target, final ImageSetterCallbacks callbacks,boolean get2x) {
        // A null view makes the call a no-op: nothing is tagged, posted or downloaded.
        if(iv == null)
            return;

        if((get2x || HIGH_RES) && !url.contains("@2x") && !url.contains("~ipad")) {
            int index = url.lastIndexOf(".");
            url = url.substring(0, index) + "@2x" + url.substring(index, url.length());
        }
        final String finalUrl = url;
        String finalThumbnailUrl = thumbnailUrl;

        // The thumbnail is rewritten only for HIGH_RES, not for get2x. This keeps its cache key in
        // line with how thumbnails were stored when fetched as full images under the same flag.
        if(finalThumbnailUrl != null && HIGH_RES){
            int index = finalThumbnailUrl.lastIndexOf(".");
            finalThumbnailUrl = finalThumbnailUrl.substring(0,index) + "@2x" + finalThumbnailUrl.substring(index, finalThumbnailUrl.length());
        }

        // The request is built from the rewritten URL, so the downloaded bytes match the cache key
        // finalUrl.
        final HttpGet httpget = new HttpGet(url);;

        // Foreground and background use separate tag keys, so one view can load an image and a
        // background at once without either cancelling the other.
        if (!target) {
            iv.setTag(R.string.MEDIASTORE_URL, finalUrl);
        } else {
            iv.setTag(R.string.MEDIASTORE_BG_URL, finalUrl);
        }

        Runnable r = null;
        // Set the image assuming we've got it already
        synchronized (cache) {
            final Bitmap cachedBitmap = cache.get(finalUrl);
            if (cachedBitmap != null) {
                r = new Runnable() {
                    @Override
                    public void run() {
                        // Checked when the runnable runs: if a newer request has re-tagged the
                        // view in the meantime, the cached bitmap is not applied.
                        if (!target && (finalUrl.equals(iv.getTag(R.string.MEDIASTORE_URL)))) {
                            BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), cachedBitmap);
                            callbacks.setImage(iv, bitmapDrawable);
                        } else if (target && (finalUrl.equals(iv.getTag(R.string.MEDIASTORE_BG_URL)))) {
                            BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), cachedBitmap);
                            callbacks.setBackground(iv, bitmapDrawable);
                        }
                    }
                };
            } else {
                // Copied into a final local so the anonymous Runnable can capture it.
                final String cachedThumbnailUrl = finalThumbnailUrl;
                // Show a cached thumbnail or the pending image while the full image is downloaded
                r = new Runnable() {
                    @Override
                    public void run() {
                        Bitmap thumbnailBitmap = null;

                        // set the thumbnail image first
                        if (cachedThumbnailUrl != null) {
                            // A cache hit on the thumbnail shows a low-resolution preview until
                            // the full image replaces it; this read happens outside the lock.
                            thumbnailBitmap = cache.get(cachedThumbnailUrl);
                        }

                        if (thumbnailBitmap != null) {
                            final BitmapDrawable scaledDrawable = new BitmapDrawable(
                                    context.getResources(), thumbnailBitmap);

                            if (!target) {
                                callbacks.setImage(iv, scaledDrawable);
                            } else {
                                // Background previews set the view directly instead of calling
                                // callbacks.setBackground.
                                iv.setBackgroundDrawable(scaledDrawable);
                            }
                        } else {
                            // Pending id 0 means no placeholder, so the previous content is
                            // cleared rather than left showing an old image.
                            if (pendingId == 0) {
                                if (!target) {
                                    callbacks.setImage(iv, null);
                                } else {
                                    iv.setBackgroundDrawable(null);
                                }
                            } else {
                                if (!target) {
                                    callbacks.setImageResId(iv, pendingId);
                                } else {
                                    iv.setBackgroundResource(pendingId);
                                }
                            }
                        }

                        // The download starts on the main thread after the preview is set, so the
                        // placeholder is in place before any result can arrive. If the pool
                        // rejects the task, the error is logged and the view keeps its
                        // placeholder.
                        try {
                            final MediaStoreTask task = new MediaStoreTask(iv, cache, finalUrl, context, target, callbacks);
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, httpget);
                        } catch (RejectedExecutionException ex) {
                            DebugLog.wtf("MediaStoreTask rejected by AsyncTask.");
                        }
                    }
                };
            }
        }

        // Always posted, even from the main thread, so the view update runs after the current
        // message rather than inside this call.
        new Handler(Looper.getMainLooper()).post(r);
    }
    
    public void fetchAvatarImage(final PlayerAvatar avatar,
                                 final boolean thumbnail, MultiImageView multiImageView, Activity activity) {
        fetchAvatarImage(avatar.avatarType, avatar.avatarId, avatar.superpowerExpireDate, thumbnail, multiImageView, activity);
    }
    
    public void fetchAvatarImage(final PlayerAvatar avatar,
                                 final boolean thumbnail, MultiImageView multiImageView, Activity activity, int groupId, int groupSize,
                                 Map<Integer, Bitmap> previewAvatarsByGroupId, final  Map<Integer, List<Bitmap>> imagesByGroupIds) {
        fetchAvatarImage(avatar.avatarType, avatar.avatarId, avatar.superpowerExpireDate, thumbnail, multiImageView, activity, groupId, groupSize, previewAvatarsByGroupId, imagesByGroupIds);
    }

    public void fetchAvatarImage(final int avatarType, final int avatarId, long superPowerExpireDate, final boolean thumbnail, MultiImageView multiImageView, Activity activity) {
        fetchAvatarImage(avatarType, avatarId, superPowerExpireDate, thumbnail, multiImageView, activity, false);
    }
    
    /**
     * MultiImageView variant. It builds the name the same way, then decodes a bundled drawable or
     * downloads the URL on a WORKERS thread and adds the bitmap on the UI thread. These bitmaps
     * bypass the LRU cache. I/O and URL errors are only printed.
     */
    public void fetchAvatarImage(final int avatarType, final int avatarId, long superPowerExpireDate, final boolean thumbnail, MultiImageView multiImageView, Activity activity,final boolean get2x) {
        final SquidApplication application = SquidApplication.sharedApplication;

        String avatarName;
        final ItemImagesTestConfig testConfig = application.accountStore.itemImagesTestingConfig.get(avatarId);

        /** Split test code interrupt */
        if (application.accountStore.getSplitTestVariationForTest(UserSplitTest.UI_ALT_ITEM_IMAGE_SPLIT_TEST_NAME) == UserSplitTest.UI_ALT_ITEM_IMAGE_SHOW &&
                testConfig != null &&
                testConfig.splitTestName.equals(application.accountStore.getSplitTestVariationBaseName(UserSplitTest.UI_ALT_ITEM_IMAGE_SPLIT_TEST_NAME)) &&
                testConfig.variation == UserSplitTest.UI_ALT_ITEM_IMAGE_SHOW) {
            avatarName = testConfig.assetName + (thumbnail ? "thumbnail" : "");
        } else {
            if (avatarType == 1 || avatarType == 3) {
                avatarName = "id" + avatarId + (thumbnail ? "thumbnail" : "");
                avatarName = (superPowerExpireDate > application.getCurrentServerTime()) ? "super_" + avatarName : avatarName;
            } else if (avatarType == 2) {
                avatarName = "id" + avatarId + (thumbnail ? "thumbnail" : "") + "_pro";
                avatarName = (superPowerExpireDate > application.getCurrentServerTime()) ? "super_" + avatarName : avatarName;
            } else if (avatarType == 4) { // dev package
                if (thumbnail) {
                    avatarName = "thumbnail" + "_dev";
                } else {
                    avatarName = "id" + avatarId;
                    avatarName = (superPowerExpireDate > application.getCurrentServerTime()) ? "super_" + avatarName : avatarName;
                }
            } else {
                avatarName = "unknown" + (thumbnail ? "thumbnail" : "");
            }
        }

        avatarName = get2x?avatarName+"@2x":avatarName;
        
        final int avatarResId = application.getResources().getIdentifier("avatar_" + avatarName, "drawable", application.getPackageName());

        if(avatarResId != 0) {
            ATAApplication.WORKERS.execute(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), avatarResId);

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            multiImageView.addImage(bitmap);
                        }
                    });
                }
            });
        } else {
            final String urlString = "http://" + mediaDomain + getMediaPathUtility(avatarId, false) +
                    avatarName + ".png";

            ATAApplication.WORKERS.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The connection is wrapped by Firebase Performance so the request is
                        // recorded in its network metrics.
                        URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(new URL(urlString).openConnection());
                        final Bitmap bitmap = BitmapFactory.decodeStream(connection.getInputStream());

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                multiImageView.addImage(bitmap);
                            }
                        });
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public void fetchAvatarImage(final int avatarType, final int avatarId, long superPowerExpireDate, final boolean thumbnail, MultiImageView multiImageView, Activity activity, int groupId, int groupSize,
                                  Map<Integer, Bitmap> previewAvatarsByGroupId, final Map<Integer, List<Bitmap>> imagesByGroupIds) {
        fetchAvatarImage(avatarType, avatarId, superPowerExpireDate, thumbnail, multiImageView, activity, groupId, groupSize, previewAvatarsByGroupId, imagesByGroupIds,false);
    }
    /**
     * Grouped variant. When a merged preview already exists for the group, it is shown again.
     * Otherwise one avatar is decoded and passed to processBitmap, which collects the group's
     * bitmaps. processBitmap runs on worker threads, so both maps are read and written from those
     * threads.
     */
    public void fetchAvatarImage(final int avatarType, final int avatarId, long superPowerExpireDate, final boolean thumbnail, final MultiImageView multiImageView, final Activity activity, final int groupId, final int groupSize,
                                  final Map<Integer, Bitmap> previewAvatarsByGroupId, final Map<Integer, List<Bitmap>> avatarBitmapsByGroupId,final boolean get2x) {
        if (previewAvatarsByGroupId.containsKey(groupId)) {

            // Even the cached-preview path goes through a worker thread before reaching the UI
            // thread.
            ATAApplication.WORKERS.execute(
                    new Runnable() {
                        @Override
                        public void run() {
                            if(activity != null && multiImageView != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        multiImageView.setImageBitmap(previewAvatarsByGroupId.get(groupId));
                                    }
                                });
                            }
                            return;
                        }
                    }
            );

        } else {
            final SquidApplication application = SquidApplication.sharedApplication;

            String avatarName;
            final ItemImagesTestConfig testConfig = application.accountStore.itemImagesTestingConfig.get(avatarId);

            /** Split test code interrupt */
            if (application.accountStore.getSplitTestVariationForTest(UserSplitTest.UI_ALT_ITEM_IMAGE_SPLIT_TEST_NAME) == UserSplitTest.UI_ALT_ITEM_IMAGE_SHOW &&
                    testConfig != null &&
                    testConfig.splitTestName.equals(application.accountStore.getSplitTestVariationBaseName(UserSplitTest.UI_ALT_ITEM_IMAGE_SPLIT_TEST_NAME)) &&
                    testConfig.variation == UserSplitTest.UI_ALT_ITEM_IMAGE_SHOW) {
                avatarName = testConfig.assetName + (thumbnail ? "thumbnail" : "");
            } else {
                if (avatarType == 1 || avatarType == 3) {
                    avatarName = "id" + avatarId + (thumbnail ? "thumbnail" : "");
                    avatarName = (superPowerExpireDate > application.getCurrentServerTime()) ? "super_" + avatarName : avatarName;
                } else if (avatarType == 2) {
                    avatarName = "id" + avatarId + (thumbnail ? "thumbnail" : "") + "_pro";
                    avatarName = (superPowerExpireDate > application.getCurrentServerTime()) ? "super_" + avatarName : avatarName;
                } else if (avatarType == 4) { // dev package
                    if (thumbnail) {
                        avatarName = "thumbnail" + "_dev";
                    } else {
                        avatarName = "id" + avatarId;
                        avatarName = (superPowerExpireDate > application.getCurrentServerTime()) ? "super_" + avatarName : avatarName;
                    }
                } else {
                    avatarName = "unknown" + (thumbnail ? "thumbnail" : "");
                }
            }
            avatarName = get2x?avatarName+"@2x":avatarName;

            final int resId = application.getResources().getIdentifier("avatar_" + avatarName, "drawable", application.getPackageName());

            // The bundled-resource path needs an activity for its resources; with a null activity
            // the avatar is downloaded instead.
            if(resId != 0 && activity != null) {
                ATAApplication.WORKERS.execute(
                        new Runnable() {
                            @Override
                            public void run() {
                                Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), resId);
                                processBitmap(bitmap, multiImageView, activity, groupId, groupSize, previewAvatarsByGroupId, avatarBitmapsByGroupId);
                            }
                        }
                );
            } else {
                final String urlString = "http://" + mediaDomain + getMediaPathUtility(avatarId, false) +
                        avatarName + ".png";

                ATAApplication.WORKERS.execute(
                        new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(new URL(urlString).openConnection());
                                    final Bitmap bitmap = BitmapFactory.decodeStream(connection.getInputStream());

                                    // A stream that does not decode yields null and is not added
                                    // to the group, so that group's count does not grow for it.
                                    if (bitmap != null) {
                                        processBitmap(bitmap, multiImageView, activity, groupId, groupSize, previewAvatarsByGroupId, avatarBitmapsByGroupId);
                                    }
                                } catch (MalformedURLException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                );
            }
        }
    }

    /**
     * Adds one bitmap to its group's list. When the list reaches groupSize, or 4, it merges the
     * list into a preview, stores it and shows it. Otherwise it stores the list back. Example:
     * with groupSize 3, the first two calls store the list and the third merges all three.
     */
    public void processBitmap(Bitmap bitmap, final MultiImageView multiImageView, final Activity activity, int groupId, int groupSize,
                               Map<Integer, Bitmap> previewAvatarsByGroupId, final Map<Integer, List<Bitmap>> avatarBitmapsByGroupId) {

        // A fresh list is used only for a group not seen yet. For a known group, the list object
        // already in the map is the one being added to.
        List<Bitmap> imagesList = new ArrayList<Bitmap>();

        if(avatarBitmapsByGroupId.containsKey(groupId)) {
            imagesList = avatarBitmapsByGroupId.get(groupId);
        }

        imagesList.add(bitmap);

        if(imagesList.size() == groupSize || imagesList.size() == 4) {
            final Bitmap previewBitmap = mergeAll(imagesList);
            previewAvatarsByGroupId.put(groupId,previewBitmap);

            if(activity != null && multiImageView != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        multiImageView.setImageBitmap(previewBitmap);
                    }
                });
            }

        } else {
            avatarBitmapsByGroupId.put(groupId, imagesList);
        }
    }

    /**
     * Draws the bitmaps on a canvas whose cells are sized from the first bitmap: 1 fills one cell,
     * 2 or 3 go side by side and only the first two are drawn, and 4 or more use a 2x2 grid.
     * Bitmap i goes to column i%2, row i/2. With 50x50 avatars and four images the canvas is
     * 100x100, and image 3 sits at (50,50).
     */
    public Bitmap mergeAll(List<Bitmap> avatarBitmaps) {
        Bitmap bitmap = null;

        if(avatarBitmaps != null && avatarBitmaps.size() > 0) {
            int length = avatarBitmaps.size();
            int width = avatarBitmaps.get(0).getWidth();
            int height = avatarBitmaps.get(0).getHeight();

            if (length == 2 || length == 3) {
                bitmap = Bitmap.createBitmap(width * 2, height, Bitmap.Config.ARGB_8888);
            } else if (length > 3){
                bitmap = Bitmap.createBitmap(width * 2, height * 2, Bitmap.Config.ARGB_8888);
            } else {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }

            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            int totalImgCount = length;

            // Three avatars use the same two-cell canvas as two, so the third is not drawn.
            if(length == 3) {
                totalImgCount = 2;
            }

            for (int i = 0; i < totalImgCount; i++) {
                Bitmap bmp = avatarBitmaps.get(i);

                canvas.drawBitmap(bmp, width * (i % 2), height * (i / 2), paint);
            }

            if(length == 2 || length == 3) {
                // After drawing, the bitmap is scaled up: a 100x50 two-cell canvas becomes 300x250
                // (width ×3, height ×5), and a 100x100 grid becomes 500x400 (width ×5, height ×4).
                // A single image is not scaled.
                bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 3, bitmap.getHeight() * 5, false);
            } else if(length > 3) {
                bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 5, bitmap.getHeight() * 4, false);
            }
        } else {
            // A null or empty list logs an error and returns null.
            Log.e(TAG, "Couldn't merge bitmaps!");
        }

        return bitmap;
    }

    /**
     * Posts the change to the main looper, so it can be called from any thread; the background
     * changes when the runnable runs, not when this method returns.
     */
    public void updateBackgroundResource(final int resourceId, final View view) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                view.setBackgroundResource(resourceId);
            }
        };

        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
