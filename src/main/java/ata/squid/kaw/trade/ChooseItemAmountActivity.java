/*
 * Lets the player choose an amount of one item and hands it back to the caller as a buy or sell
 * result. createIntent builds the launch intent. onLogin picks the button set, the description,
 * the balances and the type icon, and installs a text watcher that enables or disables buy and
 * sell as the amount changes. buy and sell finish with result -1 (Activity.RESULT_OK) and extras
 * picked_amount, item_id and is_buy. isBuy and isSell read that direction back from an intent.
 */
package ata.squid.kaw.trade;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.common.EditTextNoCursor;
import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.squid.common.store.PointsStoreCommonActivity;
import ata.squid.common.trade.ChooseItemAmountCommonActivity;
import ata.squid.core.TunaUtility;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.player.BankAccount;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.kaw.R;

import com.qwerjk.better_text.MagicTextView;

import java.util.Iterator;
import java.util.Map;

public class ChooseItemAmountActivity extends ChooseItemAmountCommonActivity {
    /**
     * Holds the owned count recorded in onLogin and caps the amount returned by sell.
     */
    private int sellLimit;

    /**
     * is_buy is set equal to showBuySellButtons, so an intent that shows both buttons is also
     * marked as a buy. The intent targets ChooseItemAmountCommonActivity.
     */
    public static Intent createIntent(int itemId, boolean showBuySellButtons) {
        Intent appIntent = ActivityUtils.appIntent(ChooseItemAmountCommonActivity.class);
        appIntent.putExtra("item_id", itemId);
        appIntent.putExtra("show_buy_sell", showBuySellButtons);
        appIntent.putExtra("is_buy", showBuySellButtons);
        return appIntent;
    }

    /**
     * Same as the other overload, with max_amount added to the extras.
     */
    public static Intent createIntent(int itemId, int maxAmount, boolean showBuySellButtons) {
        Intent appIntent = ActivityUtils.appIntent(ChooseItemAmountCommonActivity.class);
        appIntent.putExtra("item_id", itemId);
        appIntent.putExtra("max_amount", maxAmount);
        appIntent.putExtra("show_buy_sell", showBuySellButtons);
        appIntent.putExtra("is_buy", showBuySellButtons);
        return appIntent;
    }

    /**
     * Returns false when the extra is missing.
     */
    public static boolean isBuy(Intent intent) {
        return intent.getBooleanExtra("is_buy", false);
    }

    public static boolean isSell(Intent intent) {
        // True only when is_buy is present and false, so a missing extra counts as neither buy nor
        // sell.
        return intent.hasExtra("is_buy") && !intent.getBooleanExtra("is_buy", true);
    }

    public void buy(View view) {
        Bundle extras = getIntent().getExtras();
        Intent intent = new Intent();
        // The amount is capped by limitAmount from the base class. For example, typing 50 with a
        // limit of 20 returns 20.
        intent.putExtra("picked_amount", Math.min(getAmount(), this.limitAmount));
        intent.putExtra("item_id", extras.getInt("item_id"));
        intent.putExtra("is_buy", true);
        setResult(-1, intent);
        finish();
    }

    @Override
    public void clearErrorMessage() {
        super.clearErrorMessage();
        ((TextView) findViewById(R.id.choose_amount_ok)).setTextColor(getResources().getColor(R.color.white));
    }

    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        super.onLogin();
        Bundle extras = getIntent().getExtras();
        // Defaults to the single OK button when the extra is absent.
        if (extras.getBoolean("show_buy_sell", false)) {
            // Either separate buy and sell buttons or a single OK button.
            findViewById(R.id.choose_amount_ok).setVisibility(View.GONE);
            findViewById(R.id.choose_amount_sell).setVisibility(View.VISIBLE);
            findViewById(R.id.choose_amount_buy).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.choose_amount_ok).setVisibility(View.VISIBLE);
            findViewById(R.id.choose_amount_sell).setVisibility(View.GONE);
            findViewById(R.id.choose_amount_buy).setVisibility(View.GONE);
        }
        final Item item = this.core.techTree.getItem(extras.getInt("item_id"));
        Boolean sellItemDisabled = item.sellItemDisabled;
        // The Boolean may be null, and null counts as not disabled. When set, it hides sell even
        // if the buy/sell buttons were requested.
        if (sellItemDisabled != null && sellItemDisabled.booleanValue()) {
            findViewById(R.id.choose_amount_sell).setVisibility(View.GONE);
        }
        EditTextNoCursor editTextNoCursor = (EditTextNoCursor) findViewById(R.id.select_amount);
        editTextNoCursor.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Asul-Bold.ttf"));
        ((TextView) findViewById(R.id.description)).setText(item.description);
        PlayerItem ownedItem = this.core.accountStore.getInventory().getItem(extras.getInt("item_id"));
        final int ownedCount = ownedItem == null ? 0 : ownedItem.getCount();
        // Sell starts disabled when nothing is owned, the item has a marketplace conversion, or it
        // has a nonzero points cost. The watcher below repeats these checks and also rejects 0 or
        // more than owned.
        if (ownedCount == 0 || item.hasMarketplaceConversion() || item.pointsCost != 0) {
            findViewById(R.id.choose_amount_sell).setEnabled(false);
            ((TextView) findViewById(R.id.choose_amount_sell)).setTextColor(getResources().getColor(R.color.dark_gray));
        }
        this.sellLimit = ownedCount;
        // Buy starts disabled when limitAmount is 0.
        if (this.limitAmount == 0) {
            findViewById(R.id.choose_amount_buy).setEnabled(false);
        }
        final int ownedAmount = ownedCount;
        TextWatcher amountWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // parseInput comes from the base class and gives the amount currently typed.
                int parseInput = ChooseItemAmountActivity.this.parseInput();
                if (parseInput > ownedAmount || parseInput == 0 || item.hasMarketplaceConversion() || item.pointsCost != 0) {
                    ChooseItemAmountActivity.this.findViewById(R.id.choose_amount_sell).setEnabled(false);
                    ((TextView) ChooseItemAmountActivity.this.findViewById(R.id.choose_amount_sell)).setTextColor(ChooseItemAmountActivity.this.getResources().getColor(R.color.dark_gray));
                } else {
                    ChooseItemAmountActivity.this.findViewById(R.id.choose_amount_sell).setEnabled(true);
                    ((TextView) ChooseItemAmountActivity.this.findViewById(R.id.choose_amount_sell)).setTextColor(ChooseItemAmountActivity.this.getResources().getColor(R.color.white));
                }
                // Buy is enabled unless the item has a positive maxCount and the amount is 0 or
                // exceeds the remaining room, maxCount - owned. For example, with maxCount 10 and
                // 7 owned, 1 to 3 enable buy while 0 or 4 disable it. With maxCount 0 or below,
                // buy is always enabled, even for 0. The early return skips the disabling lines.
                if (!(item.maxCount > 0 && (parseInput > item.maxCount - ownedAmount || parseInput == 0))) {
                    ChooseItemAmountActivity.this.findViewById(R.id.choose_amount_buy).setEnabled(true);
                    ((TextView) ChooseItemAmountActivity.this.findViewById(R.id.choose_amount_buy)).setTextColor(ChooseItemAmountActivity.this.getResources().getColor(R.color.white));
                    return;
                }
                ChooseItemAmountActivity.this.findViewById(R.id.choose_amount_buy).setEnabled(false);
                ((TextView) ChooseItemAmountActivity.this.findViewById(R.id.choose_amount_buy)).setTextColor(ChooseItemAmountActivity.this.getResources().getColor(R.color.dark_gray));
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }
        };
        editTextNoCursor.addTextChangedListener(amountWatcher);
        // The stats area, showing points and currency, appears only when is_buy is present; both
        // createIntent overloads set it.
        if (getIntent().hasExtra("is_buy")) {
            BankAccount bankAccount = SquidApplication.sharedApplication.accountStore.getBankAccount();
            findTextViewById(R.id.choose_amount_nobility_count).setText(Utility.formatDecimal(bankAccount.getPoints(), true));
            if (item.hasMarketplaceConversion()) {
                // The first item of the default conversion is shown as the currency
                int conversionItemId = (Integer) ((Map.Entry) item.conversionMap.get(item.defaultConversionId).getItems().entrySet().asList().get(0)).getKey();
                PlayerItem conversionItem = this.core.accountStore.getInventory().getItem(conversionItemId);
                // Shows 0 when the conversion item is not in the inventory.
                int conversionCount = conversionItem == null ? 0 : conversionItem.getCount();
                SquidApplication squidApplication = this.core;
                // The image is fetched by the conversion item's image id, not its item id.
                squidApplication.mediaStore.fetchItemImage(squidApplication.techTree.getItem(conversionItemId).getImageId(), false, (ImageView) findViewById(R.id.gold_icon));
                ((MagicTextView) findViewById(R.id.choose_amount_gold_count)).setText(TunaUtility.formatDecimal(conversionCount));
            } else {
                // Without a conversion, the gold count shows the bank account balance.
                findTextViewById(R.id.choose_amount_gold_count).setText(Utility.formatDecimal(bankAccount.getBalance(), true));
            }
        } else {
            findViewById(R.id.stats).setVisibility(View.GONE);
        }
        ImageView imageView = (ImageView) findViewById(R.id.choose_amount_item_type_icon);
        // The icon is chosen in priority order: equipment first, then spell, then potion, then the
        // generic item icon.
        boolean isSpell = item.getType() == Item.Type.ACTIVE_TRANSIENT;
        boolean isPotion = item.getType() == Item.Type.ATTACK || item.getType() == Item.Type.DEFENSE
                || item.getType() == Item.Type.SPY_ATTACK || item.getType() == Item.Type.SPY_DEFENSE;
        boolean isEquipment = false;
        // compareTo returning 0 on an enum means the same constant, the same as ==.
        if (item.getType().compareTo(Item.Type.EQUIPMENT) == 0) {
            // Equipment icon only when some restriction has world 1
            Iterator iterator = item.restrictions.iterator();
            while (iterator.hasNext()) {
                if (((Item.Restriction) iterator.next()).world == 1) {
                    isEquipment = true;
                    break;
                }
            }
        }
        // An equipment item with no world-1 restriction matches none of the first three checks and
        // gets the generic icon.
        if (isEquipment) {
            imageView.setImageResource(R.drawable.icon_itemtype_equipment);
        } else if (isSpell) {
            imageView.setImageResource(R.drawable.icon_itemtype_spell);
        } else if (isPotion) {
            imageView.setImageResource(R.drawable.icon_itemtype_potion);
        } else {
            imageView.setImageResource(R.drawable.icon_itemtype_item);
        }
    }

    public void openPointsStore(View view) {
        startActivity(ActivityUtils.appIntent(PointsStoreCommonActivity.class));
    }

    /**
     * The amount is capped by the owned count. For example, with 5 owned and 8 typed, 5 is
     * returned.
     */
    public void sell(View view) {
        Bundle extras = getIntent().getExtras();
        Intent intent = new Intent();
        intent.putExtra("picked_amount", Math.min(getAmount(), this.sellLimit));
        intent.putExtra("item_id", extras.getInt("item_id"));
        intent.putExtra("is_buy", false);
        setResult(-1, intent);
        finish();
    }

    @Override
    public void showErrorMessage(String message) {
        // An error turns the OK text dark gray, and clearErrorMessage turns it white again.
        super.showErrorMessage(message);
        ((TextView) findViewById(R.id.choose_amount_ok)).setTextColor(getResources().getColor(R.color.dark_gray));
    }
}
