/*
 * Builds an item details screen from the fragment arguments, the tech tree item, either another
 * player's showcase or the local inventory, and the pinned-item list. setFooterView stores a
 * footer that onCreateView adds to the footer container, so the footer must be set before the view
 * is created. updateUI fills in the name, level, equipment slot, type icon and banner, cost, owned
 * count, limit, expiry countdown, stat rows, a tiled background and the pin star. The countdown
 * runs on a Timer whose task posts to the main looper every second, and onStop cancels the timer
 * and task held in the fields.
 */
package ata.squid.kaw.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ata.core.meta.ModelException;
import ata.core.meta.SharedModel;
import ata.core.util.Utility;
import ata.squid.common.widget.ItemDetailsCommonDialog;
import ata.squid.common.widget.ItemDetailsCommonFragment;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.core.models.user.Profile;
import ata.squid.kaw.R;

import com.qwerjk.better_text.MagicTextView;

import java.util.Timer;
import java.util.TimerTask;

public class ItemDetailsFragment extends ItemDetailsCommonFragment {
    /**
     * Held from setFooterView until onCreateView; while null, the footer container is hidden.
     */
    private View footerView;
    private ImageView pinItemImage;

    /**
     * Created by updateUI only when the shown player item has an expiry date; onStop cancels
     * whichever timer and task these fields hold at that moment.
     */
    Timer tickerTimer;
    TimerTask timerTask;

    /**
     * Factory that attaches the argument bundle; updateUI later reads "item_id", "user_id",
     * "guild_id", "item_count", "reward_item" and "custom_item" from it.
     */
    public static ItemDetailsFragment instance(Bundle args) {
        ItemDetailsFragment f = new ItemDetailsFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        FrameLayout footerContainer = (FrameLayout) view.findViewById(R.id.footer_container);

        // Called after the base view is inflated, so only a footer stored before this point
        // appears.
        if (footerView != null) {
            footerContainer.addView(footerView);
            footerContainer.setVisibility(View.VISIBLE);
        } else {
            footerContainer.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Each field is checked for null because both stay null when the item has no expiry date.
        if (timerTask != null) {
            timerTask.cancel();
        }
        if (tickerTimer != null) {
            tickerTimer.cancel();
            tickerTimer.purge();
        }
    }

    @Override
    protected void pinItem() {
        // The pin test uses the "item_id" argument, while the server calls use getItem().id; the
        // star image is switched at once, without waiting for a reply (the callback is null).
        if (core.accountStore.getInventory().getPinnedItems().contains(getArguments().getInt("item_id"))) {
            core.userManager.unpinItem(getItem().id, null);
            pinItemImage.setImageResource(R.drawable.bt_star_normal);
            
        } else {
            core.userManager.pinItem(getItem().id, null);
            pinItemImage.setImageResource(R.drawable.bt_star_pressed);
        }

        super.pinItem();
    }

    @Override
    protected boolean setFooterView(View footerView) {
        // Only stores the view; it is attached later in onCreateView.
        this.footerView = footerView;
        return true;
    }

    @Override
    public void setupUIForCustomItem(View view) {
        ((ItemDetailsCommonDialog) getParentFragment()).dismiss();
    }

    @Override
    public void updateUI() {
        // Base update runs first; the custom-item check below then skips all item-specific setup.
        super.updateUI();

        View view = getView();
        
        // A custom item shows no details here; setupUIForCustomItem closes the parent dialog
        // instead, which requires the parent fragment to be an ItemDetailsCommonDialog.
        if (getArguments().containsKey("custom_item") && getArguments().getBoolean("custom_item")) {
            setupUIForCustomItem(view);
            return;
        }

        int itemId = getArguments().getInt("item_id");
        Item item = core.techTree.getItem(itemId);
        int userId = getArguments().getInt("user_id");
        int guildId = getArguments().getInt("guild_id");
        int playerUserId = core.accountStore.getPlayer().userId;
        PlayerItem playerItem = null;
        boolean theyOwn = false;

        // Retrieve user profile (if any)
        Profile profile = null;
        // A profile is loaded only for another user; a user id of 0 counts as the current player.
        // A ModelException leaves profile null, so the lookup below falls back to the local
        // inventory.
        if (userId != playerUserId && userId != 0) {
            try {
                profile = SharedModel.get(Profile.class, userId);
            } catch (ModelException e) {}
        }

        // A guild id marks the item as an event progress item
        if (guildId != 0) {
            // This sets the flag on the object returned by the tech tree, and the flag later picks
            // the "QUANTITY" text for the owned count.
            item.event_progress_item = true;
        }

        // Look the item up in the other player's showcase, or in our own inventory
        if (profile != null) {
            // For another player only the showcase is searched; if the item is not there,
            // playerItem stays null and theyOwn stays false.
            if (profile.showcase != null) {
                for (PlayerItem pi : profile.showcase) {
                    if (pi.id == itemId) {
                        theyOwn = true;
                        playerItem = pi;
                        break;
                    }
                }
            }
        } else {
            playerItem = core.accountStore.getInventory().getItem(itemId);
        }

        boolean isBonusActiveTransientItem = (item.getType() == Item.Type.ACTIVE_TRANSIENT);
        boolean isPotion = (item.getType() == Item.Type.ATTACK || item.getType() == Item.Type.DEFENSE || item.getType() == Item.Type.SPY_ATTACK || item.getType() == Item.Type.SPY_DEFENSE);
        boolean isFurniture = (item.getType() == Item.Type.EQUIPMENT && item.getSortType() == Item.SortType.CASTLE_ITEM);

        MagicTextView itemName = (MagicTextView) view.findViewById(R.id.item_detail_item_name);

        String itemNameString = item.name;

        // Only shrink the item name if it exceeds a certain threshold
        if (itemNameString.length() > 18) {
            int diff = itemNameString.length() - 18;
            int size = 20 - diff / 3;

            itemName.setTextSize(size);
            itemName.setPadding(0, 2 + (int)(0.5f + diff / 3 * getResources().getDisplayMetrics().density), 0, 0);
        }

        itemName.setText(item.name);

        TextView itemLevel = (MagicTextView) view.findViewById(R.id.level);
        ImageView itemLevelBg = (ImageView) view.findViewById(R.id.item_detail_level_bg);
        // A null level hides both the level badge and its background.
        if (item.level == null) {
            itemLevelBg.setVisibility(View.GONE);
            itemLevel.setVisibility(View.GONE);

            // There is no level information for this item. Add padding to compensate for the
            // hidden text views.
            LinearLayout equipmentWrapper = (LinearLayout) view.findViewById(R.id.item_detail_equipment_layout);
            equipmentWrapper.setPadding(0, 10, 0, 0);

        } else {
            itemLevelBg.setVisibility(View.VISIBLE);
            itemLevel.setVisibility(View.VISIBLE);

            itemLevel.setText("LEVEL " + item.level);
        }

        // Show the equipment position

        MagicTextView equipmentText = (MagicTextView) view.findViewById(R.id.item_detail_equipment_text);
        MagicTextView equipmentPositionText = (MagicTextView) view.findViewById(R.id.item_detail_equipment_position_text);

        boolean isEquipment = false;
        // Castle items are excluded here because they count as furniture. The first restriction
        // with world 1 sets isEquipment and indexes the location-name array by r.location. Names
        // longer than 5 characters shrink the text 1 point per extra character, so an 8-character
        // name gives size 11.
        if (item.getType().compareTo(Item.Type.EQUIPMENT) == 0 && item.getSortType() != Item.SortType.CASTLE_ITEM) {
            for (Item.Restriction r : item.restrictions) {
                if (r.world == 1) {
                    isEquipment = true;
                    String pos_name = getResources().getStringArray(R.array.equipment_location_names)[r.location];

                    if (pos_name.length() > 5) {
                        float font_size = 14 - (pos_name.length() - 5);
                        equipmentText.setTextSize(font_size);
                        equipmentPositionText.setTextSize(font_size);
                    }
                    String pos_name_wall = getResources().getStringArray(R.array.equipment_location_names)[r.location];
                    equipmentPositionText.setText(pos_name_wall);
                    break;
                }
            }
        } else  {
            // Non-equipment, and castle items, hide the slot label and value. Equipment with no
            // world-1 restriction keeps them visible but leaves isEquipment false.
            equipmentText.setVisibility(View.GONE);
            equipmentPositionText.setVisibility(View.GONE);
        }

        // Use the item this one was transmuted from, if any
        Item goldItem = core.techTree.getItem(item.id);
        Integer baseItemId = item.transmuteFromId;
        if (baseItemId != null) {
            goldItem = core.techTree.getItem(baseItemId);
        }

        // Gold look only for levelled items that have no further upgrades
        boolean hasGoldVersion = goldItem.level != null && goldItem.upgradeMap == null;

        // Set the left image
        ImageView itemImage = (ImageView) view.findViewById(R.id.item_detail_image_container);
        ImageView itemTypeIcon = (ImageView) view.findViewById(R.id.item_detail_item_type_icon);
        ImageView itemBanner = (ImageView) view.findViewById(R.id.item_detail_bonus_banner);
        TextView itemRibbonText = (MagicTextView) view.findViewById(R.id.item_detail_ribbon_text);
        // The branch order decides the icon. Equipment is checked first, then spells, potions and
        // furniture. Anything else, including equipment without a world-1 restriction, gets the
        // generic item icon. Only the equipment, spell and potion branches set the banner and
        // ribbon.
        if (isEquipment) {
            if (hasGoldVersion)
                itemTypeIcon.setImageResource(R.drawable.icon_itemtype_equipment_gold);
            else
                itemTypeIcon.setImageResource(R.drawable.icon_itemtype_equipment);
            itemBanner.setBackgroundResource(R.drawable.quest_banner_failed);
            itemRibbonText.setText("EQUIPPED BONUS");
        } else if (isBonusActiveTransientItem) {
            itemBanner.setBackgroundResource(R.drawable.banner_purple);
            itemRibbonText.setText("SPELL BONUS");
            if (hasGoldVersion)
                itemTypeIcon.setImageResource(R.drawable.icon_itemtype_spell_gold);
            else
                itemTypeIcon.setImageResource(R.drawable.icon_itemtype_spell);

            // Spells hide the right-hand details panel and let the image wrap its content, centred
            // in its layout.
            LinearLayout ll = (LinearLayout) view.findViewById(R.id.item_detail_right_details);
            ll.setVisibility(View.GONE);

            RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.item_detail_image_layout);
            ViewGroup.LayoutParams lp = itemImage.getLayoutParams();
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            itemImage.setLayoutParams(lp);
            itemImage.setAdjustViewBounds(false);
            itemImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            rl.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        } else if (isPotion) {
            if (hasGoldVersion)
                itemTypeIcon.setImageResource(R.drawable.icon_itemtype_potion_gold);
            else
                itemTypeIcon.setImageResource(R.drawable.icon_itemtype_potion);
            itemBanner.setBackgroundResource(R.drawable.banner_green);
            itemRibbonText.setText("POTION BONUS");
        } else if (isFurniture) {
            if (hasGoldVersion)
                itemTypeIcon.setImageResource(R.drawable.icon_itemtype_furniture_gold);
            else
                itemTypeIcon.setImageResource(R.drawable.icon_itemtype_furniture);
        } else {
            if (hasGoldVersion)
                itemTypeIcon.setImageResource(R.drawable.icon_itemtype_item_gold);
            else
                itemTypeIcon.setImageResource(R.drawable.icon_itemtype_item);
        }

        // The gold background replaces the item image and level badge background for every type
        // picked above.
        if (hasGoldVersion) {
            itemImage.setImageResource(R.drawable.bg_item_gold);
            itemLevelBg.setBackgroundResource(R.drawable.bg_item_level_max);
        }

        View costWrapper = view.findViewById(R.id.item_detail_item_cost_wrapper);
        MagicTextView itemCost = (MagicTextView) view.findViewById(R.id.item_detail_item_cost);
        ImageView itemCostIcon = (ImageView) view.findViewById(R.id.item_detail_item_cost_icon);

        // Cost sources are tried in order: gold cost, then a marketplace conversion, then points
        // cost. For a conversion, the first input item of the default conversion gives both the
        // cost and the icon, which is fetched from the media store. With none of these, the cost
        // row is hidden. append adds to whatever text the layout already holds.
        if (item.cost != 0) {
            costWrapper.setVisibility(View.VISIBLE);
            itemCost.append(Utility.formatDecimal(item.cost, true));
            itemCostIcon.setImageResource(R.drawable.gold);
        } else if (item.hasMarketplaceConversion()) {
            costWrapper.setVisibility(View.VISIBLE);
            int inputItemId = (Integer) item.conversionMap.get(item.defaultConversionId).getItems().entrySet().asList().get(0).getKey();
            Item inputItem = core.techTree.getItem(inputItemId);
            itemCost.append(Utility.formatDecimal(item.getCostWithInputItem(inputItemId), true));
            core.mediaStore.fetchItemImage(inputItem.getImageId(), false, itemCostIcon);
        } else if (item.pointsCost != 0) {
            costWrapper.setVisibility(View.VISIBLE);
            itemCost.append(Utility.formatDecimal(item.pointsCost, true));
            itemCostIcon.setImageResource(R.drawable.nobility);
        } else {
            costWrapper.setVisibility(View.GONE);
        }

        // Figure out if the player owns the item
        MagicTextView itemOwn = (MagicTextView) view.findViewById(R.id.own);
        ImageView itemOwnBg = (ImageView) view.findViewById(R.id.item_detail_owned_bg);
        itemOwn.setVisibility(View.VISIBLE);

        // Spells show no owned count. Event-progress items show the "item_count" argument read as
        // a long. Reward items show the base item count from the inventory.
        if (!isBonusActiveTransientItem) {
            if (item.event_progress_item) {
                itemOwn.setText("QUANTITY ");
                itemOwn.append(Html.fromHtml("<font color=#e5d475>" + String.format("%,d", getArguments().getLong("item_count"))));
            } else if (!getArguments().getBoolean("reward_item")) {
                if (theyOwn) {
                    itemOwn.setText("THEY OWN ");
                } else {
                    itemOwn.setText("OWN ");
                }

                // An "item_count" argument takes precedence over playerItem.getCount(); if neither
                // is present, 0 is shown. For example, no argument and a null playerItem display
                // "OWN 0".
                itemOwn.append(Html.fromHtml(
                                playerItem == null && !getArguments().containsKey("item_count") ? "<font color=#e5d475>" + String.format("%,d", 0) :
                                "<font color=#e5d475>" + "<font color=#e5d475>" +
                                         (getArguments().containsKey("item_count") ? String.format("%,d", getArguments().getInt("item_count")) : String.format("%,d", playerItem.getCount()))
                ));
            } else {
                // Show the count of the base item
                itemOwn.setText("OWN ");
                int count = core.accountStore.getInventory().getBaseItemCountForItem(itemId);
                itemOwn.append(Html.fromHtml("<font color=#e5d475>" + Utility.formatDecimal(count, true)));
            }
        } else {
            itemOwn.setVisibility(View.GONE);
            itemOwnBg.setVisibility(View.GONE);
        }

        // Set the limit
        MagicTextView itemLimit = (MagicTextView) view.findViewById(R.id.limit);
        int limit = item.maxCount;
        // A maxCount of 0 hides the limit, and spells hide it regardless of value.
        if (limit != 0 && !isBonusActiveTransientItem) {
            itemLimit.append(String.valueOf(Utility.formatDecimal(limit, true)));
        } else {
            itemLimit.setVisibility(View.GONE);
        }

        final MagicTextView itemTimeLeft = (MagicTextView) view.findViewById(R.id.item_detail_time_left);
        // The countdown needs a player item with an expiry date, so an item found in neither the
        // showcase nor the inventory shows no timer.
        if (playerItem != null && playerItem.expireDate != null) {
            final long expireDate = playerItem.expireDate;
            // TimerTask runs on the timer's own thread, so each tick posts a Runnable to the main
            // looper before touching the view.
            timerTask = new TimerTask() {
                @Override
                public void run() {

                    // Post onto main thread ~
                    Handler uiHandler = new Handler(Looper.getMainLooper());
                    uiHandler.post(new Runnable(){
                        @Override
                        public void run()
                        {
                            long timeLeft = expireDate - core.getCurrentServerTime();
                            // A negative remaining time hides the label rather than showing a
                            // negative duration.
                            if (timeLeft < 0) {
                                itemTimeLeft.setVisibility(View.GONE);
                                return;
                            }

                            itemTimeLeft.setText("EXPIRES IN " + Utility.formatHHMMSS(timeLeft));
                        }
                    });
                }
            };

            tickerTimer = new Timer();
            // First tick is immediate (delay 0), then one every 1000 ms.
            tickerTimer.scheduleAtFixedRate(timerTask, 0, 1000);
        } else {
            itemTimeLeft.setVisibility(View.GONE);
        }

        MagicTextView attack = (MagicTextView) view.findViewById(R.id.item_detail_attack);
        MagicTextView defense = (MagicTextView) view.findViewById(R.id.item_detail_defense);

        // A zero stat hides its value. Non-zero stats are appended with no decimals and get a "%"
        // suffix when the item is marked as a percentage.
        if (item.attack == 0) {
            attack.setVisibility(View.GONE);
        } else {
            attack.append(Utility.formatDecimal(item.attack, false, 0));
            if(item.isPercentage) {
                attack.append("%");
            }
        }
        if (item.defense == 0) {
            defense.setVisibility(View.GONE);
        } else {
            defense.append(Utility.formatDecimal(item.defense, false, 0));
            if(item.isPercentage) {
                defense.append("%");
            }
        }

        // noData becomes true only when attack and defense are both zero. Any non-zero spy or
        // plunder value resets it to false. For example, an item with only pvpPlunder 5 keeps the
        // banner, while one with every stat zero hides it.
        boolean noData = false;

        if (item.attack == 0 && item.defense == 0) {
            MagicTextView attackText = (MagicTextView) view.findViewById(R.id.item_detail_attack_text);
            MagicTextView defenseText = (MagicTextView) view.findViewById(R.id.item_detail_defense_text);
            attackText.setVisibility(View.GONE);
            defenseText.setVisibility(View.GONE);

            ImageView iconSoldier = (ImageView) view.findViewById(R.id.item_detail_icon_soldier);
            iconSoldier.setVisibility(View.GONE);

            ImageView statusSoldier = (ImageView) view.findViewById(R.id.item_detail_status_soldier);
            statusSoldier.setVisibility(View.GONE);

            noData = true;
        }

        MagicTextView spyAttack = (MagicTextView) view.findViewById(R.id.item_detail_spy_attack);
        MagicTextView spyDefense = (MagicTextView) view.findViewById(R.id.item_detail_spy_defense);

        if (item.spyAttack == 0) {
            spyAttack.setVisibility(View.GONE);
        } else {
            spyAttack.append(Utility.formatDecimal(item.spyAttack, false, 0));
            if(item.isPercentage) {
                spyAttack.append("%");
            }
        }
        if (item.spyDefense == 0) {
            spyDefense.setVisibility(View.GONE);
        } else {
            spyDefense.append(Utility.formatDecimal(item.spyDefense, false, 0));
            if(item.isPercentage) {
                spyDefense.append("%");
            }
        }

        if (item.spyAttack == 0 && item.spyDefense == 0) {
            MagicTextView spyAttackText = (MagicTextView) view.findViewById(R.id.item_detail_spy_attack_text);
            MagicTextView spyDefenseText = (MagicTextView) view.findViewById(R.id.item_detail_spy_defense_text);
            spyAttackText.setVisibility(View.GONE);
            spyDefenseText.setVisibility(View.GONE);

            ImageView iconSoldier = (ImageView) view.findViewById(R.id.item_detail_icon_spy);
            iconSoldier.setVisibility(View.GONE);

            ImageView statusSoldier = (ImageView) view.findViewById(R.id.item_detail_status_spy);
            statusSoldier.setVisibility(View.GONE);
        } else {
            noData = false;
        }

        MagicTextView pvpPlunder = (MagicTextView) view.findViewById(R.id.item_detail_pvp_plunder);
        MagicTextView pvePlunder = (MagicTextView) view.findViewById(R.id.item_detail_pve_plunder);

        if (item.pvpPlunder == 0) {
            pvpPlunder.setVisibility(View.GONE);
        } else {
            pvpPlunder.append(item.pvpPlunder+"%");
        }
        if (item.pvePlunder == 0) {
            pvePlunder.setVisibility(View.GONE);
        } else {
            pvePlunder.append(item.pvePlunder+"%");
        }

        if (item.pvpPlunder == 0 && item.pvePlunder == 0) {
            MagicTextView pvpText = (MagicTextView) view.findViewById(R.id.item_detail_pvp_text);
            MagicTextView pveText = (MagicTextView) view.findViewById(R.id.item_detail_pve_text);
            pvpText.setVisibility(View.GONE);
            pveText.setVisibility(View.GONE);

            ImageView iconToken = (ImageView) view.findViewById(R.id.item_detail_icon_token);
            iconToken.setVisibility(View.GONE);

            ImageView statusToken = (ImageView) view.findViewById(R.id.item_detail_status_token);
            statusToken.setVisibility(View.GONE);
        } else {
            noData = false;
        }

        if (noData) {
            itemBanner.setVisibility(View.GONE);
            itemRibbonText.setVisibility(View.GONE);
        }

        ViewTreeObserver vto = view.getViewTreeObserver();

        // Styling is deferred to a global layout callback because it needs the view's measured
        // width.
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
				@Override
                public void onGlobalLayout() {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inScaled = true;
                    // The tile bitmap is decoded with density scaling applied. It is then marked
                    // DENSITY_NONE so the drawable does not rescale it again.
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.quest_popup_repeat, options);
                    bitmap.setDensity(Bitmap.DENSITY_NONE);

                    // The tile is stretched to the view's width at its own height and repeated
                    // vertically, so it fills the container without horizontal seams.
                    bitmap = Bitmap.createScaledBitmap(bitmap, view.getWidth(), bitmap.getHeight(), true);
                    BitmapDrawable repeatBackground = new BitmapDrawable(getResources(), bitmap);

                    repeatBackground.setTileModeY(Shader.TileMode.REPEAT);
                    View containerView = view.findViewById(R.id.item_detail_container);
                    containerView.setBackgroundDrawable(repeatBackground);
                }
            });
        }

        pinItemImage = (ImageView) view.findViewById(R.id.pin_item_image);
        int playerId = core.accountStore.getPlayer().userId;

        // The pin star appears only for the current player's own PERMANENT_PUBLIC item that they
        // hold at least one of, and never for reward items. In every other case it is hidden.
        if ((userId == playerId || userId == 0) && item.getType() == Item.Type.PERMANENT_PUBLIC && !getArguments().getBoolean("reward_item") && playerItem != null && playerItem.getCount() > 0) {
            pinItemImage.setVisibility(View.VISIBLE);

            if (core.accountStore.getInventory().getPinnedItems().contains(itemId)) {
                pinItemImage.setImageResource(R.drawable.bt_star_pressed);
            } else {
                pinItemImage.setImageResource(R.drawable.bt_star_normal);
            }

            // Each tap goes through pinItem, which checks the current pinned state again before
            // toggling.
            pinItemImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pinItem();
                }
            });
        } else {
            pinItemImage.setVisibility(View.GONE);
        }
    }
}
