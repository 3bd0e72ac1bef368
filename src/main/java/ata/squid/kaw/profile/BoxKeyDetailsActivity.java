/*
 * Shows the details of a box or key item as a grid list: an info row, an optional rarity row, a
 * header row, then one cell per possible reward (for a box) or per box (for a key). onLogin reads
 * the item id and an optional user id from the intent extras. When another player's key is shown,
 * it first subscribes to that player's profile, then reloads the data. setBoxKeyAdapter installs
 * an adapter whose constructor also sets the grid's span lookup. The adapter picks row layouts by
 * position, binds them through the view holders below, and sets up the open-box button from the
 * box's cost type and the player's inventory and bank account.
 */
package ata.squid.kaw.profile;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.core.meta.SharedModel;
import ata.core.util.Utility;
import ata.squid.common.profile.BoxKeyDetailsCommonActivity;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.player.Inventory;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.tech_tree.CollectionPack.CollectionReward;
import ata.squid.core.models.tech_tree.CollectionPack.Rarity;
import ata.squid.core.models.tech_tree.CollectionPack.RewardType;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.core.models.user.Profile;
import ata.squid.core.stores.AccountStore;
import ata.squid.core.stores.MediaStore;
import ata.squid.kaw.R;

import java.util.Map;

public class BoxKeyDetailsActivity extends BoxKeyDetailsCommonActivity {
  @Injector.InjectView(R.id.open_box_text)
  private TextView openBoxText;
  @Injector.InjectView(R.id.open_box_cost_text)
  private TextView openBoxCostText;
  @Injector.InjectView(R.id.open_box_cost_image)
  private ImageView openBoxCostImage;

  /**
   * Pin state of the shown item. It is read again from the inventory's pinned set when the info
   * row is created and on every star click, so a stale value never decides a toggle.
   */
  private boolean isPinned;

  @Override
  protected void onLogin() throws RemoteClient.FriendlyException {
    setContentViewWithChatShell(R.layout.box_key_details);
    setTitle(R.string.item_details_title);

    Bundle bundle = getIntent().getExtras();
    itemId = bundle.getInt("item_id");
    Item item = core.techTree.getItem(itemId);
    userId = bundle.containsKey("user_id") ? Integer.valueOf(bundle.getInt("user_id")) : null;
    // A missing "user_id" extra means the screen shows the player's own item.
    isOwnItem = userId == null;
    // The profile is observed only for another player's key, and showcaseItemCounts is cleared
    // before that.
    if (!isOwnItem && item.isKey()) {
      showcaseItemCounts = null;
      profile = SharedModel.get(Profile.class, userId);
      observe(profile, profileChanged);
      if (profile.isStale()) profile.loadFromServer();
      // Calls the listener once directly, so the cached profile is used right away without waiting
      // for a server load.
      profileChanged.onUpdate(profile, null);
    }

    reloadData();
  }

  @Override
  public void setBoxKeyAdapter(int count, int itemRows) {
    // Each call builds a new adapter from the current count and row values.
    BoxKeyAdapter boxKeyAdapter = new BoxKeyAdapter(itemId, count, isOwnItem, itemRows);
    boxKeyRecyclerView.setAdapter(boxKeyAdapter);
  }

  private class BoxKeyAdapter extends BoxKeyDetailsCommonActivity.BoxKeyAdapter {
    protected BoxKeyAdapter(int itemId, int count, boolean isOwnItem, int itemRows) {
      super(itemId, count, isOwnItem, itemRows);
      // The cast requires the recycler's layout manager to be a GridLayoutManager, or it throws
      // ClassCastException.
      BoxKeySpanSizeLookup spanSizeLookup = new BoxKeySpanSizeLookup(shouldShowRarityCounts());
      ((GridLayoutManager) boxKeyRecyclerView.getLayoutManager())
          .setSpanSizeLookup(spanSizeLookup);
    }

    public int getItemCount() {
      int boxCount = item.isBox() ? possibleRewards.size() : boxes.size();
      // Content cells plus the leading rows: 3 leading rows (info, rarity, header) when rarity
      // counts show, otherwise 2. Example: a box with 5 rewards and rarity counts gives 8
      // positions, with rewards at 3 to 7.
      return boxCount + (shouldShowRarityCounts() ? 3 : 2);
    }

    /**
     * Layout resource ids double as view types, so onCreateViewHolder can compare viewType with
     * them directly.
     */
    public int getItemViewType(int position) {
      if (position == 0) return R.layout.box_key_info;
      if (shouldShowRarityCounts()) {
        if (position == 1) return R.layout.box_key_rarity;
        if (position == 2) return R.layout.box_key_header;
      } else {
        if (position == 1) return R.layout.box_key_header;
      }
      return R.layout.box_key_item;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      if (holder instanceof BoxKeyInfoViewHolder) {
        ((BoxKeyInfoViewHolder) holder).populate(item, itemCount, isOwnItem);
      } else if (holder instanceof BoxKeyRarityViewHolder) {
        ((BoxKeyRarityViewHolder) holder).populate(rarityCounts);
      } else if (holder instanceof BoxKeyHeaderViewHolder) {
        BoxKeyHeaderViewHolder headerHolder = (BoxKeyHeaderViewHolder) holder;
        // Boxes get the rewards header text and keys get the key-boxes text. An item that is
        // neither keeps the text from the inflated layout.
        if (item.isBox()) {
          if (shouldShowRarityCounts() && position == 1) {
            String rarityHeaderText = getString(R.string.box_rarity_header);
            headerHolder.textView.setText(rarityHeaderText);
          } else {
            String rewardsHeaderText = getString(R.string.box_rewards_header);
            headerHolder.textView.setText(rewardsHeaderText);
          }
        } else if (item.isKey()) {
          String boxTypesHeaderText = getString(R.string.key_boxes_header);
          headerHolder.textView.setText(boxTypesHeaderText);
        }
      } else if (holder instanceof BoxKeyItemViewHolder) {
        BoxKeyItemViewHolder itemHolder = (BoxKeyItemViewHolder) holder;
        // Removes the leading rows. Example: with rarity counts shown, position 3 becomes reward
        // index 0.
        int itemPosition = shouldShowRarityCounts() ? position - 3 : position - 2;
        // The bounds check sends any position past the list to clear().
        if (item.isBox() && itemPosition < possibleRewards.size()) {
          CollectionReward reward = possibleRewards.get(itemPosition);
          // Rewards that are not items get no populate call, so such a holder is cleared instead.
          if (reward.type == RewardType.ITEM) {
            Item rewardItem = core.techTree.getItem(reward.unitId);
            PlayerItem playerItem = core.accountStore.getInventory().getItem(rewardItem.id);
            // An item missing from the inventory counts as 0 owned.
            int playerItemCount = playerItem != null ? playerItem.getCount() : 0;
            itemHolder.populate(RewardType.ITEM, reward.unitId, playerItemCount, reward.rarity, item.id);
          } else {
            itemHolder.clear();
          }
        } else if (item.isKey() && itemPosition < boxes.size()) {
          // For keys, the first element of each boxes entry is the box item to show.
          itemHolder.populate(boxes.get(itemPosition).first, isOwnItem);
        } else {
          // Holders are recycled, so clearing keeps a reused cell from showing stale content.
          itemHolder.clear();
        }
      }
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      LayoutInflater inflater = getLayoutInflater();
      if (viewType == R.layout.box_key_info) {
        View view = inflater.inflate(R.layout.box_key_info, parent, false);
        ImageView pinItemImage = view.findViewById(R.id.pin_item_image);

        // Pin state is read once when the row is created, not on each bind. The star is wired only
        // when the player owns at least one of the item.
        PlayerItem playerItem = core.accountStore.getInventory().getItem(BoxKeyDetailsActivity.this.itemId);
        if (isOwnItem && playerItem != null && playerItem.getCount() > 0) {
          isPinned = core.accountStore.getInventory().getPinnedItems().contains(item.id);
          if (!isPinned) pinItemImage.setImageResource(R.drawable.bt_star_normal);
          else pinItemImage.setImageResource(R.drawable.bt_star_pressed);
          pinItemImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Re-reads the pinned set at click time, so the toggle follows the inventory's
              // current state and not the cached flag.
              isPinned = core.accountStore.getInventory().getPinnedItems().contains(item.id);
              if (!isPinned) {
                core.accountStore.getInventory().pinItem(item.id);
                pinItemImage.setImageResource(R.drawable.bt_star_pressed);
              } else {
                core.accountStore.getInventory().unpinItem(item.id);
                pinItemImage.setImageResource(R.drawable.bt_star_normal);
              }
            }
          });
        } else {
          // Items not owned, or not the player's, get no star.
          pinItemImage.setVisibility(View.GONE);
        }
        return new BoxKeyInfoViewHolder(view);
      } else if (viewType == R.layout.box_key_rarity) {
        View view = inflater.inflate(R.layout.box_key_rarity, parent, false);
        return new BoxKeyRarityViewHolder(view);
      } else if (viewType == R.layout.box_key_header) {
        View view = inflater.inflate(R.layout.box_key_header, parent, false);
        return new BoxKeyHeaderViewHolder(view);
      } else {
        View view = inflater.inflate(R.layout.box_key_item, parent, false);
        BoxKeyItemViewHolder holder = new BoxKeyItemViewHolder(view);
        // boxes don't have item counts to show
        if (item.isBox()) {
          // Reward cells never set this count visible again, so box cells keep it hidden.
          holder.itemCount.setVisibility(View.GONE);
        }
        return holder;
      }
    }

    @Override
    protected void setButtonColor(ButtonColor color) {
      // BLUE and RED set the button background and show the backing view. NO_COLOR and any other
      // value only hide the backing view and leave the button background as it was.
      switch (color) {
        case BLUE:
          openBoxButton.setBackgroundResource(R.drawable.bt_blue);
          findViewById(R.id.open_box_button_bg).setVisibility(View.VISIBLE);
          break;
        case RED:
          openBoxButton.setBackgroundResource(R.drawable.bt_red);
          findViewById(R.id.open_box_button_bg).setVisibility(View.VISIBLE);
          break;
        case NO_COLOR:
        // fall through
        default:
          findViewById(R.id.open_box_button_bg).setVisibility(View.GONE);
          break;
      }
    }

    @Override
    protected void setupOpenBoxButton(int itemId, boolean isOwnItem, boolean hasRewards) {
      // This local item shadows the adapter's item and is looked up again from the parameter.
      final Item item = core.techTree.getItem(itemId);
      // Keys and items of other players get no coloured open button.
      if (!item.isKey() && isOwnItem) {
        MediaStore media = core.mediaStore;
        AccountStore accountStore = core.accountStore;
        boolean isActive;
        ButtonColor color;
        // canAfford is only set in the BOX_COST_ITEM case. In the point and balance cases it stays
        // false, so only the bank check decides there.
        boolean canAfford = false;
        boolean hasAtLeastOne = itemCount > 0;

        switch (item.getBoxCostType()) {
          case BOX_COST_ITEM:
            media.fetchItemImage(item.boxCostItemId, true, openBoxCostImage);
            final Item boxCostItem = core.techTree.getItem(item.boxCostItemId);
            PlayerItem playerCostItem =
                accountStore.getInventory().getItem(item.boxCostItemId);
            int inventoryAmount = playerCostItem != null ? playerCostItem.getCount() : 0;
            // Example: a cost of 3 keys with 1 in the inventory gives canAfford false.
            canAfford = inventoryAmount >= item.boxCostAmount;

            // cost could be set as cash points, so check points as well
            long rawCost = boxCostItem.cost > 0 ? boxCostItem.cost : boxCostItem.pointsCost;
            // if it's a key, show different button options
            if (!canAfford && boxCostItem.isActive() && rawCost > 0 && hasAtLeastOne
                && hasRewards) {
              // Example: 3 needed minus 1 owned gives 2, which picks the plural form for 2 keys to
              // buy.
              int shortage = (int) item.boxCostAmount - inventoryAmount;
              setButtonColor(ButtonColor.RED);
              String openBoxText =
                  getResources().getQuantityString(R.plurals.box_buy_keys, shortage, shortage);
              BoxKeyDetailsActivity.this.openBoxText.setText(openBoxText);
              openBoxCostText.setText("");
              openBoxButton.setEnabled(true);
              // In this branch the button opens the cost item's dialog rather than opening the
              // box. The return skips the shared setup below, so the cost image visibility and
              // cost text stay as set here.
              openBoxButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                  showItemDialog(boxCostItem);
                }
              });
              return;
            }
            // Otherwise the button is active only when enough of the cost item is held.
            isActive = canAfford;
            color = ButtonColor.BLUE;
            break;

          case BOX_COST_POINT:
            openBoxCostImage.setImageResource(R.drawable.nobility);
            // Active when the bank points cover the box cost.
            isActive = canAfford || (accountStore.getBankAccount().getPoints() >= item.boxCostAmount);
            color = ButtonColor.BLUE;
            break;

          case BOX_COST_BALANCE:
            openBoxCostImage.setImageResource(R.drawable.gold);
            // Active when the bank balance covers the box cost.
            isActive = canAfford || (accountStore.getBankAccount().getBalance() >= item.boxCostAmount);
            color = ButtonColor.BLUE;
            break;
          default:
            // An unknown cost type hides the backing view and returns without touching the
            // button's listener or enabled state.
            setButtonColor(ButtonColor.NO_COLOR);
            return;
        }

        // Every cost type also needs at least one box held and a reward set for the box.
        isActive = isActive && hasAtLeastOne && hasRewards;
        setButtonColor(color);
        String openBoxCost = getString(R.string.box_open_cost, TunaUtility.formatDecimal(item.boxCostAmount));
        openBoxCostText.setText(openBoxCost);
        openBoxText.setText(R.string.box_open_box);
        openBoxCostImage.setVisibility(View.VISIBLE);
        openBoxButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            openBox(item);
          }
        });
        // A disabled button keeps its listener, but it does not fire until the button is enabled
        // again.
        openBoxButton.setEnabled(isActive);

      } else {
        setButtonColor(ButtonColor.NO_COLOR);
      }
    }
  }

  private class BoxKeySpanSizeLookup extends BoxKeyDetailsCommonActivity.BoxKeySpanSizeLookup {
    public BoxKeySpanSizeLookup(Boolean shouldShowRarityCounts) {
      super(shouldShowRarityCounts);

      // getSpanSize reads this flag. Caching span indices is valid because each span size depends
      // only on the position and this fixed flag.
      this.shouldShowRarityCounts = shouldShowRarityCounts;
      setSpanIndexCacheEnabled(true);
    }

    public int getSpanSize(int position) {
      int infoPositions = shouldShowRarityCounts ? 3 : 2;
      // Leading rows take 4 spans and each content cell takes 1, so four content cells fill the
      // width of one leading row.
      if (position < infoPositions) return 4;
      return 1;
    }
  }

  private class BoxKeyInfoViewHolder extends BoxKeyDetailsCommonActivity.BoxKeyInfoViewHolder {
    BoxKeyInfoViewHolder(View itemView) {
      super(itemView);
    }

    protected void populate(final Item item, int count, boolean isOwnItem) {
      core.mediaStore.fetchItemImage(item.id, false, itemImage, R.drawable.box_close_square);
      itemName.setText(item.name);
      itemDesc.setText(item.description);
      // A cost of zero or below hides its whole container and does not show a zero.
      if (item.cost > 0) {
        ((TextView) itemView.findViewById(R.id.cost1)).setText(Utility.formatDecimal(item.cost, false));
      } else {
        itemView.findViewById(R.id.cost1_container).setVisibility(View.GONE);
      }
      if (item.pointsCost > 0) {
        ((TextView) itemView.findViewById(R.id.cost2)).setText(Utility.formatDecimal(item.pointsCost, false));
      } else {
        itemView.findViewById(R.id.cost2_container).setVisibility(View.GONE);
      }

      int maxCount = item.maxCount;
      if (maxCount > 0) {
        String maxCountString = getString(R.string.box_key_max_count, maxCount);
        this.maxCount.setText(maxCountString);
        this.maxCount.setVisibility(View.VISIBLE);
      } else {
        // INVISIBLE keeps the row's space in the layout, unlike GONE.
        this.maxCount.setVisibility(View.INVISIBLE);
      }
      // setText replaces the earlier text before the append, so rebinding does not stack counts.
      ownCount.setText(isOwnItem ? R.string.box_key_own_count : R.string.box_key_others_count);
      ownCount.append(" ");
      String s = "<font color=#e5d475>" + Utility.formatDecimal(count, true);
      // Html.fromHtml turns the font tag into a coloured span, so only the number takes the
      // colour.
      ownCount.append(Html.fromHtml(s));
    }
  }

  private class BoxKeyRarityViewHolder extends BoxKeyDetailsCommonActivity.BoxKeyRarityViewHolder {
    BoxKeyRarityViewHolder(View v) {
      super(v);

      // Labels and icons depend only on the rarity keys, so they are set once at construction.
      // Rarities other than the four listed keep the layout's defaults.
      for (Map.Entry<Rarity, BoxKeyRarityCell> entry : rarityViews.entrySet()) {
        ImageView rarityImage = entry.getValue().rarityImage;
        TextView rarityText = entry.getValue().rarityText;

        switch (entry.getKey()) {
          case COMMON:
            rarityImage.setImageResource(R.drawable.icon_common);
            rarityText.setText(R.string.box_rarity_common);
            break;
          case RARE:
            rarityImage.setImageResource(R.drawable.icon_rare);
            rarityText.setText(R.string.box_rarity_rare);
            break;
          case SUPER:
            rarityImage.setImageResource(R.drawable.icon_legendary);
            rarityText.setText(R.string.box_rarity_super);
            break;
          case ULTRA:
            rarityImage.setImageResource(R.drawable.icon_mythical);
            rarityText.setText(R.string.box_rarity_ultra);
            break;
        }
      }
    }

    protected int getColorForRarity(Rarity rarity) {
      Resources resources = getResources();
      switch (rarity) {
        case COMMON:
          return resources.getColor(R.color.box_reward_common);
        case RARE:
          return resources.getColor(R.color.box_reward_rare);
        case SUPER:
          return resources.getColor(R.color.box_reward_legendary);
        case ULTRA:
          return resources.getColor(R.color.box_reward_mythical);
      }
      // Any rarity outside the four cases falls back to white.
      return resources.getColor(R.color.white);
    }
  }

  private class BoxKeyHeaderViewHolder extends BoxKeyDetailsCommonActivity.BoxKeyHeaderViewHolder {
    final TextView textView;

    BoxKeyHeaderViewHolder(View itemView) {
      super(itemView);
      // The header layout's root must be a LinearLayout whose first child is a TextView, or the
      // cast fails.
      textView = (TextView) ((LinearLayout) itemView).getChildAt(0);
    }
  }

  private class BoxKeyItemViewHolder extends BoxKeyDetailsCommonActivity.BoxKeyItemViewHolder {
    final ImageView itemImage;
    final ImageView background;
    final TextView itemCount;

    BoxKeyItemViewHolder(View itemView) {
      super(itemView);
      background = itemView.findViewById(R.id.box_key_item_bg);
      itemImage = (ImageView) itemView.findViewById(R.id.item_image);
      itemCount = (TextView) itemView.findViewById(R.id.item_count);
    }

    protected void clear() {
      // INVISIBLE keeps the cell's grid slot, so the cells around it do not shift. Removing the
      // listener stops a hidden cell from reacting to taps.
      itemView.setVisibility(View.INVISIBLE);
      itemView.setOnClickListener(null);
    }

    protected void loadItemImage(final Item item) {
      core.mediaStore.fetchItemImage(item.id, false, itemImage);
      itemImage.setVisibility(View.VISIBLE);
    }

    protected void populate(final Item item, boolean isOwnItem) {
      // Delegates with a boxItemId of 0.
      populate(item, isOwnItem, 0);
    }

    protected void populate(final Item item, boolean isOwnItem, final int boxItemId) {
      Inventory inventory = core.accountStore.getInventory();
      Resources resources = getResources();

      // sets the item image
      loadItemImage(item);

      itemView.setVisibility(View.VISIBLE);

      // Counts are hidden for another player's items, and the click listener gets no count.
      if (!isOwnItem) {
        itemCount.setVisibility(View.GONE);
        setupOnClickListener(item);
      } else {
        PlayerItem playerItem = inventory.getItem(item.id);
        int playerItemCount = playerItem != null ? playerItem.getCount() : 0;
        // The count is shown in plain colour when at least one is owned, and in red at zero.
        if (playerItemCount > 0) {
          itemCount.setTextColor(resources.getColor(R.color.plain_text));
        } else {
          itemCount.setTextColor(resources.getColor(R.color.red));
        }
        itemCount.setText(resources.getString(R.string.box_key_count, TunaUtility.formatDecimal(playerItemCount)));
        itemCount.setVisibility(View.VISIBLE);
        setupOnClickListener(item, playerItemCount);
      }
    }

    protected void populate(final RewardType rewardType, final int unitId, final int count, final Rarity rarity,
                            final int boxItemId) {
      // Delegates with isPlayerChoiceBoxReward false.
      populate(rewardType, unitId, count, rarity, boxItemId, false);
    }

    protected void populate(final RewardType rewardType, final int unitId, final int count,
                            final Rarity rarity, final int boxItemId, final boolean isPlayerChoiceBoxReward) {
      Resources resources = getResources();
      Drawable itemBackground = null;

      // Non-item rewards get no click listener or image here.
      if (rewardType == RewardType.ITEM) {
        final Item item = core.techTree.getItem(unitId);
        setupOnClickListener(item, count);
        loadItemImage(item);
      }

      // set item background
      switch (rarity) {
        case COMMON:
          itemBackground = resources.getDrawable(R.drawable.bg_item_common);
          break;
        case RARE:
          itemBackground = resources.getDrawable(R.drawable.bg_item_rare);
          break;
        case SUPER:
          itemBackground = resources.getDrawable(R.drawable.bg_item_leg);
          break;
        case ULTRA:
          itemBackground = resources.getDrawable(R.drawable.bg_item_mythical);
          break;
        // An unmatched rarity leaves the drawable null, which clears any background left from an
        // earlier bind of a recycled cell.
        default:
          break;
      }
      background.setImageDrawable(itemBackground);
      // Makes the cell visible again, since clear() may have hidden it on an earlier bind.
      itemView.setVisibility(View.VISIBLE);
    }
  }
}
