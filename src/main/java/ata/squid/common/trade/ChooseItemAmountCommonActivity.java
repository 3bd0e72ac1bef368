/*
 * Lets the player pick how many of one item to buy, sell or trade, then returns that count and the
 * item id to the launching screen as an OK result. At login it reads the launch extras and the
 * player's inventory and derives limitAmount, the smaller of the per-visit maximum and what
 * remains of the item's daily limit. The typed amount, the hold-to-repeat plus and minus buttons
 * and the error label all go through one text watcher, which keeps the amount field and the button
 * states in step. For trades, confirming first asks TradeManager how many the other player can
 * hold, and may offer a smaller count through a warning dialog.
 */
package ata.squid.common.trade;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import ata.common.ActionBar;
import ata.common.ActivityUtils;
import ata.common.EditTextNoCursor;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.common.widget.CommonWarningDialog;
import ata.squid.common.widget.ItemDetailsCommonDialog;
import ata.squid.core.TunaUtility;
import ata.squid.core.managers.TradeManager;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.player.UserBuyItemCount;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.core.models.trade.TradeMaxItemCountLimit;

import com.qwerjk.better_text.MagicTextView;

import java.util.Locale;

/**
 * Also acts as the warning dialog's callback, so accepting the reduced trade amount ends up in
 * onOkClicked(Bundle).
 */
public class ChooseItemAmountCommonActivity extends BaseActivity implements CommonWarningDialog.WarningDialogCallback {
	
	private static final String TAG = ChooseItemAmountCommonActivity.class.getSimpleName();
	
	protected static final String EXTRA_OTHER_USER_ID = "other_user_id";
	protected static final String EXTRA_OTHER_USER_NAME = "other_user_name";
	protected static final String EXTRA_ITEM_ID = "item_id";
	protected static final String EXTRA_MAX_AMOUNT = "max_amount";
	protected static final String EXTRA_AMOUNT_OWNED = "amount_owned";
	protected static final String EXTRA_PICKED_AMOUNT = "picked_amount";
	protected static final String EXTRA_PICKED_BEFORE = "picked_before";
	protected static final String EXTRA_SHOW_BUY_SELL_BUTTONS = "show_buy_sell";
	protected static final String EXTRA_IS_BUY = "is_buy";
	protected static final String EXTRA_IS_TRADE = "is_trade";

	protected int limitAmount;
	
	private EditTextNoCursor amountTextView;
	
	public LinearLayout numberInputContainer;
	private Button selectLessButton;
	private Button selectMoreButton;
	private TextView amountInfo;
	private IncrementButtonOnTouchListener incrementButtonOnTouchListener;
	
	private int owned;
	private int pickedBefore;
	private int amount;
	private int maxAmount;
	private int dailyAmount;
	public Item item;
	private final float REFUND_PERCENT = 0.75f;
	public MagicTextView chooseAmountOk;
	private String errorMessage;
	private int otherUserId;
	private String otherUserName;
	private int itemId;
	
	public int conversionOwned;
	public Item conversionItem;
	private int conversionItemId;
	public boolean isBuy;
	public boolean isTrade;
	Locale locale;

	/**
	 * Trade launch: the other user's name being set is what later makes onOkClicked check the
	 * receiver's capacity. With no max-amount extra and no buy flag, the cap becomes amountOwned
	 * minus pickedBefore.
	 */
	public static Intent createIntent(int otherUserId, String otherUserName, int itemId, int amountOwned, int pickedBefore, boolean isTrade) {
		Intent intent = ActivityUtils.appIntent(ChooseItemAmountCommonActivity.class);
		intent.putExtra(EXTRA_OTHER_USER_ID, otherUserId);
		intent.putExtra(EXTRA_OTHER_USER_NAME, otherUserName);
		intent.putExtra(EXTRA_ITEM_ID, itemId);
		intent.putExtra(EXTRA_AMOUNT_OWNED, amountOwned);
		intent.putExtra(EXTRA_PICKED_BEFORE, pickedBefore);
		intent.putExtra(EXTRA_IS_TRADE, isTrade);
		return intent;
	}
	
	/**
	 * Buy or sell launch with an explicit cap, which takes precedence over every derived maximum
	 * in onLogin.
	 */
	public static Intent createIntent(int itemId, int maxAmount, boolean isBuy) {
		Intent intent = ActivityUtils.appIntent(ChooseItemAmountCommonActivity.class);
		intent.putExtra(EXTRA_ITEM_ID, itemId);
		intent.putExtra(EXTRA_MAX_AMOUNT, maxAmount);
		intent.putExtra(EXTRA_IS_BUY, isBuy);
		return intent;
	}

	/**
	 * Buy or sell launch without a cap; with isBuy true the maximum becomes 999,999,999.
	 */
	public static Intent createIntent(int itemId, boolean isBuy) {
		Intent intent = ActivityUtils.appIntent(ChooseItemAmountCommonActivity.class);
		intent.putExtra(EXTRA_ITEM_ID, itemId);
		intent.putExtra(EXTRA_IS_BUY, isBuy);
		return intent;
	}
	
	@Override
	protected ActionBar.Action makeActionBarHomeAction() {
		return null;
	}
	
	@Override
	protected void setupActionBarActions(ActionBar actionBar) {
		
	}
	
	/**
	 * The equality check ends the loop that setText would otherwise start, because setText calls
	 * afterTextChanged, which calls this method again. Example: typing "12345" sets "12,345", and
	 * the second pass finds the text already equal and stops.
	 */
	private void formatInput(int total) {
		if (!amountTextView.getText().toString().equals(String.format(locale, "%,d", total)))
			amountTextView.setText(String.format(locale, "%,d", total));
	}
	
	/**
	 * Reads the item id from the result intent built by sendResultBackAndFinish; 0 when it is
	 * absent.
	 */
	public static int getItemId(Intent intent) {
		return intent.getIntExtra(EXTRA_ITEM_ID, 0);
	}

	public static int getPickedAmount(Intent intent) {
		return intent.getIntExtra(EXTRA_PICKED_AMOUNT, 0);
	}
	
	/**
	 * The item id goes back with the count so the caller can tell which item the result belongs
	 * to.
	 */
	private void sendResultBackAndFinish(int pickedAmount) {
		Intent resultData = new Intent();
		resultData.putExtra(EXTRA_PICKED_AMOUNT, pickedAmount);
		resultData.putExtra(EXTRA_ITEM_ID, itemId);
		setResult(RESULT_OK, resultData);
		finish();
	}
	
	@Override
	protected void onLogin() throws RemoteClient.FriendlyException {
		setContentViewWithActionBarShell(R.layout.activity_choose_amount);
		
		// Starts at 1, so the minus button begins disabled and pressing OK straight away picks one
		// item.
		amount = 1;
		numberInputContainer = (LinearLayout) findViewById(R.id.number_input_container);
		
		Bundle bundle = getIntent().getExtras();
		otherUserId = bundle.getInt(EXTRA_OTHER_USER_ID);
		otherUserName = bundle.getString(EXTRA_OTHER_USER_NAME);
		itemId = bundle.getInt(EXTRA_ITEM_ID);
		owned = bundle.getInt(EXTRA_AMOUNT_OWNED);
		pickedBefore = bundle.getInt(EXTRA_PICKED_BEFORE);
		// Stands for no daily limit until the item defines one, so it never wins the min() that
		// sets limitAmount.
		dailyAmount = Integer.MAX_VALUE;

		isBuy = bundle.getBoolean(EXTRA_IS_BUY);
		isTrade = bundle.getBoolean(EXTRA_IS_TRADE);

		// An explicit cap wins. Buying, or the buy/sell flag, allows up to 999,999,999, the
		// largest value the length filter below lets the user type. Otherwise the cap is what is
		// left to offer: owned 10 with 3 already picked gives 7.
		if (bundle.containsKey(EXTRA_MAX_AMOUNT)) {
			maxAmount = bundle.getInt(EXTRA_MAX_AMOUNT);
		} else if (bundle.getBoolean(EXTRA_IS_BUY, false) || bundle.getBoolean(EXTRA_SHOW_BUY_SELL_BUTTONS, false)) {
			maxAmount = (int)Math.pow(10, 9) - 1;
		} else {
			maxAmount = owned - pickedBefore;
		}

		item = core.techTree.getItem(itemId);

		PlayerItem ownedItem = core.accountStore.getInventory().getItem(itemId);
		TextView limit = (TextView) findViewById(R.id.amount_limit);
		TextView qty = (MagicTextView) findViewById(R.id.qty_owned);

		// A missing inventory entry counts as owning none, for both the limit label and the "You
		// own" text.
		int count = ownedItem == null ? 0 : ownedItem.getCount();
		if (item.maxCount != 0) {
			limit.setText("Limit " + count + "/" + item.maxCount);
			limit.setVisibility(View.VISIBLE);
			qty.setVisibility(View.GONE);
		} else {
			limit.setVisibility(View.GONE);
		}

		qty.setText("You own " + TunaUtility.formatDecimal(count));

		if (item.hasMarketplaceConversion() && isBuy) {
			// Uses the item id of the first entry in the default conversion's item map as the
			// conversion item, and records how many of it the player has.
			conversionItemId = item.conversionMap.get(item.defaultConversionId).getItems().entrySet().asList().get(0).getKey();
			PlayerItem ci = core.accountStore.getInventory().getItem(conversionItemId);
			conversionItem = core.techTree.getItem(conversionItemId);
			conversionOwned = ci != null ? ci.getCount() : 0;
		}

		UserBuyItemCount userBuy = core.accountStore.getInventory().getUserBuyItemCounts().get(itemId);

		TextView dailyLimit = (TextView) findViewById(R.id.amount_daily_limit);
		// A purchase record whose reset time has already passed counts as nothing bought today.
		int boughtAmount = userBuy == null || userBuy.resetDate <= core.getCurrentServerTime() ? 0 : userBuy.count;
		if (item.dailyLimit != null && item.dailyLimit > 0) {
			dailyLimit.setText("Daily Limit " + boughtAmount + "/" + item.dailyLimit);
			dailyLimit.setVisibility(View.VISIBLE);
			// Remaining purchases for today: a daily limit of 5 with 2 already bought gives 3.
			dailyAmount = item.dailyLimit - boughtAmount;
		} else {
			dailyLimit.setVisibility(View.GONE);
		}

		if (item.getType() == Item.Type.AVATAR) {
			setTitle("Get Avatar");
			// Avatars hide the quantity picker, so the amount stays at its starting value of 1.
			findViewById(R.id.quantity_picker_container).setVisibility(View.GONE);
			((TextView)findViewById(R.id.choose_amount_ok)).setText("Get It");
		} else {
			setTitle("Choose Amount");
		}
		
		selectLessButton = (Button) findViewById(R.id.select_less);
		selectMoreButton = (Button) findViewById(R.id.select_more);
		selectLessButton.setEnabled(false);
		amountInfo = (TextView) findViewById(R.id.amount_info);
		amountTextView = (EditTextNoCursor) findViewById(R.id.select_amount);
		chooseAmountOk = (MagicTextView) findViewById(R.id.choose_amount_ok);
		
		// Every later check, both for typed text and for the repeat buttons, compares against this
		// value and not against maxAmount.
		limitAmount = Math.min(maxAmount, dailyAmount);

		if (limitAmount == 0)
			showErrorMessage("YOU CANNOT OWN ANY MORE");

		if (limitAmount <= 1)
			selectMoreButton.setEnabled(false);

		// Buying reports how many more can be owned; the other modes report how many are owned and
		// can be offered.
		if (bundle.getBoolean(EXTRA_IS_BUY, false)) {
			errorMessage = "YOU CAN ONLY OWN " + limitAmount + " MORE";
		} else {
			errorMessage = "YOU ONLY OWN " + limitAmount;
		}

		core.mediaStore.fetchItemImage(item.getImageId(), false, (ImageView) findViewById(R.id.icon));
		((TextView) findViewById(R.id.title)).setText(item.name);
		
		// Selling is detected only when the buy flag is present and false, and shows 75% of each
		// cost: a cost of 100 is shown as 75. Without the flag, full costs are shown.
		if (bundle.containsKey(EXTRA_IS_BUY)&& !bundle.getBoolean(EXTRA_IS_BUY)) {
			((TextView) findViewById(R.id.cost1)).setText(TunaUtility.formatDecimal((long) (item.cost * REFUND_PERCENT)));
			((TextView) findViewById(R.id.cost2)).setText(TunaUtility.formatDecimal((long) (item.pointsCost * REFUND_PERCENT)));
		} else {
			((TextView) findViewById(R.id.cost1)).setText(TunaUtility.formatDecimal(item.cost));
			((TextView) findViewById(R.id.cost2)).setText(TunaUtility.formatDecimal(item.pointsCost));
		}
		
		if (item.cost == 0)
			findViewById(R.id.cost1_container).setVisibility(View.GONE);
		if (item.pointsCost == 0)
			findViewById(R.id.cost2_container).setVisibility(View.GONE);
		
		// Runs after the zero-cost checks above, so the first cost row is shown again even for an
		// item whose cash cost is 0. It then shows the price in the conversion item with that
		// item's icon.
		if (this.item.hasMarketplaceConversion()) {
			findViewById(R.id.cost1_container).setVisibility(View.VISIBLE);
			int costItemId = this.item.conversionMap.get(this.item.defaultConversionId).getItems().entrySet().asList().get(0).getKey();
			long baseAmount = this.item.getCostWithInputItem(costItemId);
			core.mediaStore.fetchItemImage(core.techTree.getItem(costItemId).getImageId(), false, (ImageView) findViewById(R.id.icon_cash));
			((TextView) findViewById(R.id.cost1)).setText(TunaUtility.formatDecimal(baseAmount));
			findViewById(R.id.custom_currency_plus).setVisibility(View.GONE);
		}

		// A single listener instance holds both repeat handlers, so pressing one button can stop
		// the other's run.
		incrementButtonOnTouchListener = new IncrementButtonOnTouchListener(1);
		
		selectLessButton.setOnTouchListener(new View.OnTouchListener(){ @Override public boolean onTouch(View v, MotionEvent event) {
			return incrementButtonOnTouchListener.onTouchDecrement(v, event);
		}});
		selectMoreButton.setOnTouchListener(new View.OnTouchListener(){ @Override public boolean onTouch(View v, MotionEvent event) {
			return incrementButtonOnTouchListener.onTouchIncrement(v, event);
		}});
		
		locale = Locale.US;
		
		// "2,147,483,647" is 13 characters, so at most 11 are allowed, which is enough for
		// "999,999,999". This keeps typed values within int range.
		InputFilter[] FilterArray = new InputFilter[1];
		// two characters shorter than Integer.MAX_VALUE formatted with separators
		FilterArray[0] = new InputFilter.LengthFilter(String.format(locale, "%,d", Integer.MAX_VALUE).length() - 2);
		amountTextView.setFilters(FilterArray);
		amountTextView.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence chars, int start, int before, int count) {
				// Do nothing
			}
			
			@Override
			public void beforeTextChanged(CharSequence chars, int start, int count, int after) {
				// Do nothing
			}
			
			@Override
			public void afterTextChanged(Editable chars) {
				// Runs on every edit, including the ones made by formatInput and the repeat
				// handlers, so amount and the button states always follow the text on screen.
				int amountInt = parseInput();
				if (amountTextView.getText().length() == 0 || amountInt == 0) {
					showErrorMessage("AMOUNT");
					selectLessButton.setEnabled(false);
					selectMoreButton.setEnabled(true);
					amount = 0;
				} else if (amountInt > limitAmount) {
					showErrorMessage(errorMessage);
					amount = amountInt;
					selectLessButton.setEnabled(true);
					selectMoreButton.setEnabled(false);
				} else {
					clearErrorMessage();
					amount = amountInt;
					// Example with limitAmount 1: typing 1 disables both buttons, since there is
					// no room to move either way.
					if (amount == 1 && amount == limitAmount) {
						selectLessButton.setEnabled(false);
						selectMoreButton.setEnabled(false);
					} else if (amount == 1) {
						selectLessButton.setEnabled(false);
						selectMoreButton.setEnabled(true);
					} else if (amount == limitAmount) {
						selectLessButton.setEnabled(true);
						selectMoreButton.setEnabled(false);
					} else {
						selectLessButton.setEnabled(true);
						selectMoreButton.setEnabled(true);
					}
				}
				formatInput(amountInt);
			}
		});
	}
	
	public void onOkClicked (View v) {
		
		// Final copy so the asynchronous callback uses the amount as it was when OK was pressed.
		final int pickedAmount = amount;
		
		Log.d(TAG, "Picked amount=" + pickedAmount);
		
		// are we sending the item to a user?
		if (otherUserName == null) {
			sendResultBackAndFinish(pickedAmount);
		} else {
			// check if the other player can hold that many items
			
			TradeManager tm = TradeManager.instance();
			
			// The ProgressCallback shows "Checking..." while the server reports how many of this
			// item the other user can still hold.
			tm.getMaxLimitOfItem(otherUserId, itemId, new ProgressCallback<TradeMaxItemCountLimit>("Checking...") {
				@Override
				protected void onResult(TradeMaxItemCountLimit result)
						throws RemoteClient.FriendlyException {
					
					Log.d(TAG, "getMaxLimitOfItem, result=" + result);
					
					// With no limit reported, the second test fails, so the picked amount is sent
					// unchanged.
					int availableAmount = 0; 
					if (result.hasLimit()) {
						// The count already picked in this trade uses up part of the room: a limit
						// of 10 with 4 picked before gives 6.
						availableAmount = result.getLimit() - pickedBefore;
					}
					if (result.hasLimit() && availableAmount < pickedAmount) {
						// not enough, warn the user
						DialogFragment dialogFragment;
						// With no room left, the dialog is built without cookies, so confirming it
						// reaches onOkClicked(Bundle) with null and the screen closes without
						// setting a result.
						if (availableAmount == 0) {
							dialogFragment = CommonWarningDialog.instance("Oops, there's no room!", String.format(
									"%s cannot hold any more of this item", otherUserName));
						} else {
							// The reduced count goes into the cookies, and onOkClicked(Bundle)
							// returns it if the user agrees. Example: 6 available and 8 picked
							// offers "trade 6".
							Bundle cookies = new Bundle();
							cookies.putInt(EXTRA_PICKED_AMOUNT, availableAmount);
							dialogFragment = CommonWarningDialog.instance("Oops, there's no room!", String.format(
									"%1$s can only hold %2$d more of this item. Do you want to trade %2$d?", otherUserName, availableAmount)
									, true, cookies);
						}
						dialogFragment.show(getSupportFragmentManager(), "no_room_warning");
					} else {
						sendResultBackAndFinish(pickedAmount);
					}
				}
			});
		}
	}
	
	/**
	 * Long parsing lets more than ten digits be read without overflow before the value is cut back
	 * to int range.
	 */
	public int parseInput() {
		// Digits only are kept, so grouping commas are ignored. The result is capped at
		// Integer.MAX_VALUE.
		return amountTextView.getText().length() == 0 ? 0 : (int) Math.min(Integer.MAX_VALUE, Long.parseLong(amountTextView.getText().toString().replaceAll("[^\\d]", "")));
	}
	
	/**
	 * Puts focus on the amount field and asks for the soft keyboard, so tapping the field opens
	 * number entry.
	 */
	public void selectAmount(View v) {
		amountTextView.requestFocus();

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(amountTextView, InputMethodManager.SHOW_IMPLICIT);
	}
	
	public void clearErrorMessage() {
		amountTextView.setTextColor(getResources().getColor(R.color.quantity_picker_text_color));
	    amountInfo.setTextColor(getResources().getColor(R.color.quantity_picker_text_color));
	    amountInfo.setText("AMOUNT");
	    chooseAmountOk.setEnabled(true);
	}
	
	/**
	 * Besides showing the message in red, this disables OK. clearErrorMessage is the only place
	 * here that enables it again.
	 */
	public void showErrorMessage( String errorMessage){
		amountTextView.setTextColor(getResources().getColor(R.color.red));
		amountInfo.setTextColor(getResources().getColor(R.color.red));
		amountInfo.setText(errorMessage);
		chooseAmountOk.setEnabled(false);
	}

	/**
	 * Turns press and release on the plus and minus buttons into starting and stopping the repeat
	 * handlers.
	 */
	private class IncrementButtonOnTouchListener{

		private Rect rect;
		private IncrementHandler incrementHandler;
		private IncrementHandler decrementHandler;

		IncrementButtonOnTouchListener(int incAmount){

			rect = new Rect();
			incrementHandler = new IncrementHandler(incAmount);
			decrementHandler = new IncrementHandler(-incAmount);

		}

		public boolean onTouchDecrement(View v, MotionEvent event){
			// The view's bounds are in its parent's coordinates, while event positions are
			// relative to the view, so the left and top offsets are added before the hit test.
			// Sliding off the button stops the repeat, the same as lifting the finger.
			rect.set(v.getLeft(),v.getTop(),v.getRight(),v.getBottom());
			if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
				// Stops the opposite direction first, so a handler never keeps running after the
				// other button has been pressed.
				incrementHandler.stopIncrement();
				decrementHandler.startIncrement();
			} else if ( event.getAction() == MotionEvent.ACTION_UP || (event.getAction() == MotionEvent.ACTION_MOVE && !rect.contains( v.getLeft()+(int)event.getX(),v.getTop()+(int)event.getY()))) {
				decrementHandler.stopIncrement();
			}
			// Returns false so the button still gets the event and handles its own pressed state
			// and clicks.
			return false;
		}

		public boolean onTouchIncrement(View v, MotionEvent event){
			rect.set(v.getLeft(),v.getTop(),v.getRight(),v.getBottom());
			if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
				decrementHandler.stopIncrement();
				incrementHandler.startIncrement();
			} else if ( event.getAction() == MotionEvent.ACTION_UP || (event.getAction() == MotionEvent.ACTION_MOVE && !rect.contains( v.getLeft()+(int)event.getX(),v.getTop()+(int)event.getY()))) {
				incrementHandler.stopIncrement();
			}
			return false;
		}

	}

	/**
	 * Repeats a step while a button is held, shortening the delay and growing the step by ten
	 * times each time the amount has moved ten steps.
	 */
	private class IncrementHandler implements Runnable{
		private Handler handler;
		private int startAmount;
		private int incrementAmount;
		private final int INITIAL_DELAY = 500;
		private final int FINAL_DELAY = 150;
		private final int DELAY_DECREASE = 50;
		private int delay = 500;

    	IncrementHandler(int incAmount){
    		incrementAmount = incAmount;
    	}
    	@Override
    	public void run(){
    		amount += incrementAmount;
    		// The delay drops by 50 ms per step, from 500 down to 100 ms.
    		if (delay >= FINAL_DELAY ) delay -= DELAY_DECREASE;
    		// Growth stops once the step reaches 10,000. Holding plus from 1 gives 11 after ten
    		// steps; the step becomes 10, and 11 is rounded down to 10 and then advanced to 20, so
    		// later values stay on multiples of 10.
    		if ( Math.abs(amount - startAmount) >= Math.abs(incrementAmount*10) && Math.abs(incrementAmount) < 10000 ){
    			incrementAmount *= 10;
    			if (amount == (amount/incrementAmount)*incrementAmount) {
    				startAmount = amount;
    			}
    			else {
    				// Integer division rounds toward zero. When counting down this rounding is
    				// itself the step, so no further amount is added.
    				amount = (amount/incrementAmount)*incrementAmount;
    				startAmount = amount;
        			if ( incrementAmount > 0 ) amount += incrementAmount;
    			}
    		}
    		// Keeps the amount within 1 to limitAmount and ends the repeat at either end. Only
    		// in-range steps schedule another run.
    		if ( amount < 1 ) {
    			amount = 1;
    			stopIncrement();
    		}
    		else if ( amount > limitAmount ) {
    			amount = limitAmount;
    			stopIncrement();
    		}
    		else handler.postDelayed(this,delay);
    		// Writing the text triggers the text watcher, which re-reads the amount and updates
    		// the buttons and the error label.
    		formatInput(amount);
    	}

    	void startIncrement(){
    		// A non-null handler means a run is already active, so a repeated press does not start
    		// a second one.
    		if ( handler != null ) return;
    		startAmount = amount;
    		// Handler() attaches to the calling thread's Looper; touch events arrive on the main
    		// thread, so the steps run there.
    		handler = new Handler();
    		handler.postDelayed(this, 0);
    	}
    	void stopIncrement(){
    		if ( handler == null ) return;
    		delay = INITIAL_DELAY;
    		// Resets the step to 1 in the same direction and restores the starting delay, so the
    		// next press starts slowly again.
    		incrementAmount = incrementAmount > 0 ? 1 : -1;
    		handler.removeCallbacks(this);
    		handler = null;
    	}
	}

	public void showItemDetails(View v) {
		ItemDetailsCommonDialog.showItemDetails(itemId, false, false, getSupportFragmentManager());
	}

	public int getAmount() {
		return amount;
	}

	/**
	 * Changes maxAmount only; limitAmount, which the picker checks, is set once in onLogin.
	 */
	public void setMaxAmount(int maxAmount) {
		this.maxAmount = maxAmount;
	}

	@Override
	public boolean onOkClicked(Bundle cookies) {
		if (cookies != null) {
			sendResultBackAndFinish(cookies.getInt(EXTRA_PICKED_AMOUNT));
		} else {
			finish();
		}
		return true;
	}
}
