/*
 * Shows a sectioned list of items bought with mithril and handles casting or buying them. On login
 * the activity sets up the store shell and reads the mithril item id from resources. It then asks
 * for the money-to-item rate to label the buy-mithril button and installs a SuperpowerAdapter on
 * the list. The adapter joins four tech-tree item lists into one position space and picks one of
 * three row holders per item: permanent for equipment, available when the unlock achievement level
 * is met, locked otherwise. Purchase callbacks invalidate the adapter so rows rebind, and a shared
 * Timer drives per-row countdown tasks until onStop replaces it.
 */
package ata.squid.kaw.store;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ata.common.ActivityUtils;
import ata.common.AmazingListView;
import ata.common.HeterogeneousAdapter;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.squid.common.BaseActivity;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.kaw.R;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SuperpowerActivity extends BaseActivity implements MarketplaceSelectFragment.MarketplaceSelectListener {
  
  /**
   * Read from a string resource in onLogin and used as the input item id for every cost and
   * conversion lookup; bindView and the buy methods rely on it being set first.
   */
  private int mithrilId;
  /**
   * Assigned in onLogin; both purchase callbacks call notifyDataSetInvalidated on it so rows
   * rebind with the new inventory.
   */
  private SuperpowerAdapter adapter;
  /**
   * Shared by all rows; each bound available row whose item is owned schedules one task here. It
   * is replaced in onStop because a cancelled java.util.Timer rejects new schedules.
   */
  private Timer timer = new Timer();
  
  private class SuperpowerAdapter extends
      HeterogeneousAdapter<Object, Item> {
    
    /**
     * Header image per section, in the same order as sections; getSections returns these, and
     * bindSectionHeader indexes them by section number.
     */
    private final ImmutableList<Integer> sectionHeaders = ImmutableList.of(
        R.drawable.superpower_spells_for_increased_power,
        R.drawable.superpower_spells_for_increased_ability,
        R.drawable.superpower_other_spells,
        R.drawable.superpower_permanent_items);
    
    /**
     * Captured once when the adapter is built, so invalidating the adapter rebinds rows but does
     * not rebuild these lists.
     */
    private final ImmutableList<ImmutableList<Item>> sections = ImmutableList.of(
        core.techTree.getActiveItemsForSortType(Item.SortType.STAT_MITHRIL),
        core.techTree.getActiveItemsForSortType(Item.SortType.ABILITY_MITHRIL),
        core.techTree.getActiveItemsForSortType(Item.SortType.VANITY_MITHRIL),
        core.techTree.getActiveItemsForSortType(Item.SortType.PERMANENT_MITHRIL)
         );

    public SuperpowerAdapter() {
      // Layouts and holder classes pair up by index. The empty data list is not what this adapter
      // reads: getCount and getItem are overridden to walk sections instead.
      super(SuperpowerActivity.this, new int[] { R.layout.superpower_item, R.layout.superpower_item_locked, R.layout.superpower_item_permanent }, new Class[] { 
          ViewHolderAvailable.class, ViewHolderLocked.class, ViewHolderPermanent.class }, Lists
          .newArrayList());
    }

    @Override
    protected void bindSectionHeader(View convertView, int position,
        boolean displaySectionHeader) {
      // Header shown only on the first row of a section, with the image chosen by that row's
      // section index.
      if (displaySectionHeader) {
        convertView.findViewById(R.id.superpower_item_header).setVisibility(View.VISIBLE);               
        ((ImageView)(convertView.findViewById(R.id.superpower_item_header)))
          .setImageResource(getSections()[getSectionForPosition(position)]);
      } else {
        convertView.findViewById(R.id.superpower_item_header).setVisibility(View.GONE);
      }
    }

    @Override
    public void configurePinnedHeader(View header, int position, int alpha) {   
      // The pinned header is always hidden, so section headers appear only inline in rows.
      header.setVisibility(View.GONE);  
    }

    @Override
    public int getCount() {
      // Total rows is the sum of section sizes, e.g. sizes 3, 2, 0 and 4 give 9.
      int numItems = 0;
      for (List<Item> section : sections) {
        numItems += section.size();
      }     
      return numItems;
    }

    @Override
    public int getPositionForSection(int section) {
      // Out-of-range section numbers are clamped to the first or last section instead of failing.
      if (section < 0)
        section = 0;
      if (section >= sections.size())
        section = sections.size() - 1;
      
      int position = 0;
      // Running offset of the section's first row: with sizes 3, 2, 0 and 4, section 3 starts at
      // 3+2+0 = 5, and the empty section 2 also reports 5.
      for (int i = 0; i < sections.size(); i++) {
        if (section == i) {
          return position;
        }
        
        position += sections.get(i).size();
      }
      
      return 0;
    }

    @Override
    public int getSectionForPosition(int position) {     
      int curPosition = 0;
      for (int i = 0; i < sections.size(); i++) {
        // A position belongs to section i when it falls in that section's half-open range; with
        // sizes 3 and 2, position 4 lands in section 1 since 3 <= 4 < 5. Empty sections never
        // match, and a position past the end gives -1.
        if (position >= curPosition && position < curPosition + sections.get(i).size()) {
          return i;
        }
        curPosition += sections.get(i).size();
      }
     
      return -1;
    }
    
    @Override
    protected Class<? extends Object> getViewType(int position) {
      // Equipment is checked first, so equipment items use the permanent layout whatever their
      // unlock state.
      if (getItem(position).getType() == Item.Type.EQUIPMENT) {
        return ViewHolderPermanent.class;
      } else if (isItemUnlocked(position)) {
        return ViewHolderAvailable.class;
      } else {
        return ViewHolderLocked.class;
      }
    }
    
    protected boolean isItemUnlocked(int position) {
      Item item = getItem(position);
      // Unlocked when the player's level for the unlock achievement reaches the required level;
      // equal counts as unlocked.
      return core.accountStore.getAccolades().getAchievementLevel(item.unlockAchievementId) >= item.unlockAchievementLevel;
    }

    @Override
    protected void bindView(int position, final Item item, final View viewCopy, ViewGroup parent,
        Object viewHolder) {  
      
      if (getViewType(position) == ViewHolderAvailable.class) {
        final ViewHolderAvailable holder = ((ViewHolderAvailable)viewHolder);
        holder.name.setText(item.name);
        holder.description.setText(item.description);
        holder.duration.setText(Utility.formatDuration(item.lifetime));

        holder.castButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            requestSuperpower(item);
          }
        });
        
        // An owned item gets the recast label and a countdown; an unowned one gets the plain cast
        // label.
        PlayerItem playerItem = core.accountStore.getInventory().getItem(item.id);
        if (playerItem != null) {
          // Rows are recycled, so a task left on this view by an earlier bind is cancelled before
          // a new one is stored under the same tag; otherwise several tasks would decrement one
          // countdown.
          TimerTask tt = (TimerTask) viewCopy.getTag(R.string.SUPERPOWER_TIMER);
          if (tt != null) {
            tt.cancel();
          }
          // Runs on the timer's thread and posts to the main looper, so the view tag is only
          // touched on the UI thread.
          tt = new TimerTask() {
            @Override
            public void run() {
              Handler h = new Handler(Looper.getMainLooper());
              h.post(new Runnable() {
                @Override
                public void run() {
                  // The countdown tag must already hold a Long, which the setTag below stores
                  // before the task is first scheduled.
                  long timer = (Long) viewCopy.getTag(R.string.SUPERPOWER_COUNTDOWN) - 1;
                  viewCopy.setTag(R.string.SUPERPOWER_COUNTDOWN, timer);
                }
              });
            }
          };
          viewCopy.setTag(R.string.SUPERPOWER_TIMER, tt);
          // Starting value comes from updateTime, so an expired item or one without an expiry date
          // starts at 0.
          viewCopy.setTag(R.string.SUPERPOWER_COUNTDOWN, updateTime(playerItem.expireDate));
          holder.castButton.setImageResource(R.drawable.superpower_recast_label);
          // First run is immediate, then once every 1000 ms until the task or the timer is
          // cancelled.
          timer.scheduleAtFixedRate(tt, 0, 1000);
        } else {
          holder.castButton.setImageResource(R.drawable.superpower_cast_label);
        }

        if (item.conversionMap != null) {
          // Cost is looked up with mithril as the input item; "???" below marks an item with no
          // conversion map at all.
          int cost = item.getCostWithInputItem(mithrilId);
          holder.mithril.setText("" + cost);
        } else {
          holder.mithril.setText("???");
        }
        // Cleared before the fetch so a recycled row does not show the previous item's picture
        // while the new one loads.
        holder.img.setImageDrawable(null);
        core.mediaStore.fetchItemImage(item.id, false, holder.img);
        
      } else if (getViewType(position) == ViewHolderPermanent.class) {
        final ViewHolderPermanent holder = ((ViewHolderPermanent)viewHolder);
        holder.name.setText(item.name);
        holder.description.setText(item.description);
        
        holder.buyButton.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            buyItem(item);
          }
         
        });
        
        if (item.conversionMap != null) {
          int cost = item.getCostWithInputItem(mithrilId);
          
          // A zero cost is shown as "??", distinct from "???" for an item with no conversion map.
          if (cost != 0) {
            holder.mithril.setText(cost + "");
          } else {
            holder.mithril.setText("??");
          }          
        } else {
          holder.mithril.setText("???");
        }
        holder.img.setImageDrawable(null);
        core.mediaStore.fetchItemImage(item.id, false, holder.img);
        
        boolean backFound = false;
        // The first restriction with world 1 supplies the slot name, indexed into the
        // equipment_location_names array by its location; with none found the label falls back to
        // "item".
        for (Item.Restriction res : item.restrictions) {
          Resources r = getResources();
          // a world 1 restriction names the equipment slot
          if (res.world == 1) {
            holder.location.setText(r.getStringArray(R.array.equipment_location_names)[res.location]);
            backFound = true;
            break;
          }
        }
        if (!backFound) {
          holder.location.setText("item");
        }

        int quantity = 0;
        int maxCount = 0;
        // Without a base id the buy button is disabled and quantity and cap both stay 0.
        if (item.baseId == null) {
          holder.buyButton.setEnabled(false);
        } else {
          // Owned quantity is summed over every descendant of the base item, e.g. counts of 1 and
          // 2 give 3.
          for (Item descendant : core.techTree.getDescendantItems(item.baseId)) {
            PlayerItem playerItem = core.accountStore.getInventory().getItem(descendant.id);
            quantity += (playerItem == null ? 0 : playerItem.getCount());
          }
        
          maxCount = core.techTree.getItem(item.baseId).getMaxCount();
          // Enabled when the base item has no cap (0) or the owned quantity is below it; owning 3
          // of a cap of 3 disables it.
          holder.buyButton.setEnabled((maxCount == 0 || quantity < maxCount ? true : false));
        }

        if (maxCount > 0) {
          // Capped items show "owned/max"; uncapped ones show just the count.
          holder.quantity.setText(quantity + "/" +  item.maxCount);
        } else {
          holder.quantity.setText("" + quantity);
        }
        
        // Flat values are cast to long and formatted as whole numbers, while percentage values
        // keep decimals and are wrapped in the percentage format.
        if (!item.isPercentage) {
          holder.attackText.setText(ActivityUtils.tr(R.string.equipment_value_positive, 
              TunaUtility.formatDecimal((long)item.attack)));
          holder.defenseText.setText(ActivityUtils.tr(R.string.equipment_value_positive, 
              TunaUtility.formatDecimal((long)item.defense)));
          holder.spyAttackText.setText(ActivityUtils.tr(R.string.equipment_value_positive, 
              TunaUtility.formatDecimal((long)item.spyAttack)));
          holder.spyDefenseText.setText(ActivityUtils.tr(R.string.equipment_value_positive, 
              TunaUtility.formatDecimal((long)item.spyDefense)));    
        } else {
          holder.attackText.setText(ActivityUtils.tr(R.string.equipment_value_percentage, 
              ActivityUtils.tr(R.string.equipment_value_positive, 
                  TunaUtility.formatFloatDecimal(item.attack))));
          holder.defenseText.setText(ActivityUtils.tr(R.string.equipment_value_percentage, 
              ActivityUtils.tr(R.string.equipment_value_positive,
                  TunaUtility.formatFloatDecimal(item.defense))));
          holder.spyAttackText.setText(ActivityUtils.tr(R.string.equipment_value_percentage, 
              ActivityUtils.tr(R.string.equipment_value_positive, 
                  TunaUtility.formatFloatDecimal(item.spyAttack))));
          holder.spyDefenseText.setText(ActivityUtils.tr(R.string.equipment_value_percentage, 
              ActivityUtils.tr(R.string.equipment_value_positive, 
                  TunaUtility.formatFloatDecimal(item.spyDefense))));
        }
      } else if (getViewType(position) == ViewHolderLocked.class) {
        final ViewHolderLocked holder = ((ViewHolderLocked)viewHolder);    
        
        // Locked rows set their inline header themselves, visible only when this position is the
        // first row of its section.
        bindSectionHeader(viewCopy, position,
                getPositionForSection(getSectionForPosition(position)) == position);
        holder.name.setText(item.name);
        // Shows the unlock achievement's description for the required level, which tells the
        // player what still unlocks the item.
        holder.lockedDescription.setText(core.techTree.getAchievement(item.unlockAchievementId)
                .levelDescriptions.get(item.unlockAchievementLevel));     
        holder.img.setImageDrawable(null);
        // Alpha 127 of 255 dims the image to about half to mark the item as locked.
        holder.img.setAlpha(127);
        core.mediaStore.fetchItemImage(item.id, false, holder.img);

      }
    }

    @Override
    public int getViewTypeCount() {
      // Must match the three layouts and holder classes given to the constructor.
      return 3;
    }

    @Override
    public Item getItem(int position) {
      // Same section walk as getSectionForPosition, returning the item at the offset inside its
      // section, or null past the end.
      int index = 0;
      for (List<Item> list : sections) {
        if (position >= index && position < index + list.size()) {
          return list.get(position - index);
        }
        index += list.size();
      }
      return null;
    }

    @Override
    public Integer[] getSections() {
      return sectionHeaders.toArray(new Integer[sectionHeaders.size()]);
    }

    @Override
    public long getItemId(int position) {
      // The position doubles as the id, so ids follow rows, not items.
      return position;
    }    
   
  }
  
  /**
   * Fields are filled by view id through the Injector annotations; the three holders share ids
   * such as the image and name views.
   */
  public static class ViewHolderAvailable {
    @Injector.InjectView(R.id.superpower_item_img)
    public ImageView img;

    @Injector.InjectView(R.id.superpower_item_name)
    public TextView name;
    
    @Injector.InjectView(R.id.superpower_item_description)
    public TextView description;
    
    @Injector.InjectView(R.id.superpower_item_duration)
    public TextView duration;
    
    @Injector.InjectView(R.id.superpower_item_cast)
    public ImageButton castButton;
    
    @Injector.InjectView(R.id.superpower_item_mithril)
    public TextView mithril;
}
  
  /**
   * The buy button is bound to the same cast-button id used by the available layout.
   */
  public static class ViewHolderPermanent {
    @Injector.InjectView(R.id.superpower_item_img)
    public ImageView img;

    @Injector.InjectView(R.id.superpower_item_name)
    public TextView name;
    
    @Injector.InjectView(R.id.superpower_item_description)
    public TextView description;
    
    @Injector.InjectView(R.id.superpower_item_location)
    public TextView location;
    
    @Injector.InjectView(R.id.superpower_item_attack)
    public TextView attackText;

    @Injector.InjectView(R.id.superpower_item_defense)
    public TextView defenseText;
    
    @Injector.InjectView(R.id.superpower_item_spy_attack)
    public TextView spyAttackText;
    
    @Injector.InjectView(R.id.superpower_item_spy_defense)
    public TextView spyDefenseText;
    
    @Injector.InjectView(R.id.superpower_item_mithril)
    public TextView mithril;
    
    @Injector.InjectView(R.id.superpower_item_quantity)
    public TextView quantity;
    
    @Injector.InjectView(R.id.superpower_item_cast)
    public ImageButton buyButton;
  }  
  
  public static class ViewHolderLocked {
    @Injector.InjectView(R.id.superpower_item_img)
    public ImageView img;

    @Injector.InjectView(R.id.superpower_item_name)
    public TextView name;

    @Injector.InjectView(R.id.superpower_item_description)
    public TextView lockedDescription;
  }

  
  /**
   * Hidden when the rate request fails, shown with the rate otherwise.
   */
  @Injector.InjectView(R.id.superpower_mithril_button)
  private Button mithrilButton;
  
  /**
   * Converts one unit of the item with mithril as input without activating it, then toasts and
   * rebinds the list.
   */
  private void buyItem(Item item) {
    core.purchaseManager.convert(item.id, item.getConversionIdWithInputItem(mithrilId), 1,
        new ProgressCallback<Void>(getString(R.string.store_activate_spell_wait)) {
          @Override
          protected void onResult(Void empty) throws RemoteClient.FriendlyException {
            ActivityUtils.makeToast(SuperpowerActivity.this, "Item bought!", Toast.LENGTH_LONG).show();
            adapter.notifyDataSetInvalidated();
          }
        });
  }
  
  /**
   * Converts one unit and activates it; the server's message string is shown as the toast before
   * the list rebinds.
   */
  private void buySuperpower(Item item) {
    core.purchaseManager.convertAndActivate(item.id, item.getConversionIdWithInputItem(mithrilId), 1,
        new ProgressCallback<String>(getString(R.string.store_activate_spell_wait)) {
          @Override
          protected void onResult(String message) throws RemoteClient.FriendlyException {
            ActivityUtils.makeToast(SuperpowerActivity.this, message, Toast.LENGTH_LONG).show();
            adapter.notifyDataSetInvalidated();
          }
        });
  }
  
  /**
   * Asks for confirmation when the item's own effect is still running or when all its transient
   * effects are already active, and buys directly otherwise. By containsAll rules, an item with an
   * empty effect list always takes the second confirmation.
   */
  private void requestSuperpower(final Item item) {    
    PlayerItem playerItem = core.accountStore.getInventory().getItem(item.id);
    boolean isActive = (playerItem != null && updateTime(playerItem.expireDate) > 0);
    
    if(isActive) {
      ActivityUtils.showConfirmationDialog(this, getString(R.string.store_spell_active), R.string.superpower_cast_spell, new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          buySuperpower(item);
        }
        
      });
      
    } else if (core.accountStore.getInventory().getTransientEffects(true).containsAll(item.transientEffects)) {
      ActivityUtils.showConfirmationDialog(this, getString(R.string.store_similar_active), R.string.superpower_cast_spell, new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          buySuperpower(item);
        }
        
      });
      
    } else {
      buySuperpower(item);  
    } 
  }
  
  /**
   * Time left until endTime by the server clock, or 0 when endTime is null or already passed.
   */
  private long updateTime(Long endTime) {
    if (endTime == null) return 0;
    long timeRemaining = endTime - core.getCurrentServerTime();
    return (timeRemaining > 0) ? (int) timeRemaining : 0;
  }

  @Override
  public void onLogin() {
    setContentViewWithStoreShell(R.layout.superpower, R.drawable.superpower_stats_background);
    setTitle(getString(R.string.store_superpower_title));
    
    // Set before the adapter is created below, because binding rows reads it; Integer.valueOf
    // throws if the resource is not numeric.
    this.mithrilId =
        Integer.valueOf(getResources().getString(R.string.mithril_item_id));
    
    // On failure the mithril button is hidden and onComplete is still called; on success the
    // button shows the rate and opens the marketplace picker.
    core.purchaseManager.getMoneyToItemRate(mithrilId,
        new ProgressCallback<Long>("Loading...", true) {
          @Override
          public void onFailure(RemoteClient.Failure failure) {
            mithrilButton.setVisibility(View.GONE);
            onComplete();
          }

          @Override
          protected void onResult(final Long rate)
              throws RemoteClient.FriendlyException {
            mithrilButton.setText(ActivityUtils.tr(R.string.store_buy_mithril,
                TunaUtility.formatDecimal(rate)));
            mithrilButton.setVisibility(View.VISIBLE);
            mithrilButton.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                // This activity is passed as the listener, so the picker's outcomes come back
                // through onItemBought and onItemSold.
                MarketplaceSelectFragment selector = MarketplaceSelectFragment.newInstance(
                    SuperpowerActivity.this,
                    mithrilId, rate);
                
                selector.show(getSupportFragmentManager(),
                    MarketplaceSelectFragment.class.getName());
              }
            });
          }
        });
    
    AmazingListView superpowerList = (AmazingListView)findListViewById(R.id.superpower_list);
    
    superpowerList.setPinnedHeaderView(getLayoutInflater().inflate(R.layout.superpower_item_header,
            superpowerList, false));
    
    // Assigned in the same expression that installs it, so the purchase callbacks can invalidate
    // it.
    superpowerList.setAdapter(adapter = new SuperpowerAdapter());
  }
  
  /**
   * Bundle purchases need no reaction on this screen.
   */
  @Override
  public void onBundleBought(int bundleId) {
    
  }
  
  @Override
  public void onItemBought() {
    ActivityUtils.makeToast(this, ActivityUtils.tr(R.string.marketplace_bought),
        Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onItemSold(long refundAmount) {
    ActivityUtils.makeToast(this,
       ActivityUtils.tr(R.string.marketplace_sold, refundAmount), Toast.LENGTH_LONG).show();
  }
  
  @Override
  public void onStop() {
    // Cancels every row countdown task, purges them, and installs a fresh Timer so rows bound
    // after a restart can schedule again.
    super.onStop();
    if (timer != null) {
      timer.cancel();
      timer.purge();
      timer = new Timer();
    }
  }

}
