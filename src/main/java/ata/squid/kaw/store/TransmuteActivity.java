/*
 * Shows a hold-to-transmute screen that turns the item named by the "item_id" extra into its
 * transmute target. onLogin resolves both items and picks the hold length, then builds the layout
 * through setupView and the reusable animations through setupAnims, and finally attaches a touch
 * listener to the button. Holding the button runs a ValueAnimator that fills the donut ring while
 * the magician, dialog and smoke animate in; releasing early undoes this through resetAllAnims.
 * When the hold completes, the server transmute request is sent. Its result starts
 * transmuteCombineAnimation, which slides the two item boxes together and calls flashToItemView to
 * reveal the sparkle and completion notice. The transmuted flag is set only in that result, and
 * once set it makes the button swallow all further touches.
 */
package ata.squid.kaw.store;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import ata.common.SparkleLayout;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.widget.ItemDetailsCommonDialog;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.player.InventoryUpdateWithResult;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.kaw.R;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.qwerjk.better_text.MagicTextView;

public class TransmuteActivity extends BaseActivity {

	/**
	 * The source item, shown in the left box; resolved from the intent extra in onLogin and read
	 * by setupView and by the click and touch handlers.
	 */
	private Item fromItem;
	/**
	 * The target, looked up from fromItem.transmuteToId; its name, stats and type fill the
	 * right-hand box.
	 */
	private Item toItem;
	/**
	 * Name of the private preferences file that holds the "last_transmuted" server time used to
	 * choose the hold length.
	 */
	public static final String TRANSMUTE_PREFS = "transmute_prefs";
	/**
	 * Hold length in ms, set in onLogin before setupView reads it as the donut maximum; being
	 * static, one value is shared by every instance of this activity.
	 */
	public static int longpressTime;
	/**
	 * Set only in the server result callback; once true, onTouch consumes touches without acting.
	 */
	private boolean transmuted;
	/**
	 * These three sets are built once in setupAnims and restarted on every ACTION_DOWN.
	 */
	private AnimationSet smokeAnimSet;
	private AnimationSet magicianShowUpAnim;
	private AnimationSet dialogShowUpAnim;
	/**
	 * Recreated on each ACTION_DOWN; the release branch calls isRunning on it, so a down event
	 * must come first.
	 */
	private ValueAnimator valAnim;
	@Injector.InjectView(R.id.smoke)
	private ImageView smokeImg;
	@Injector.InjectView(R.id.magician)
	private FrameLayout magicianBox;
	@Injector.InjectView(R.id.magician_dialog)
	private LinearLayout magicianDialogBox;
	@Injector.InjectView(R.id.transmute_progress)
	private DonutProgress donutProgress;
	@Injector.InjectView(R.id.item_stats_box)
	private ConstraintLayout itemStatsBox;
	@Injector.InjectView(R.id.solder_box)
	private RelativeLayout solderBox;
	@Injector.InjectView(R.id.spy_box)
	private RelativeLayout spyBox;
	@Injector.InjectView(R.id.coint_box)
	private RelativeLayout coinBox;
	@Injector.InjectView(R.id.item_detail_attack)
	private MagicTextView attack;
	@Injector.InjectView(R.id.item_detail_defense)
	private MagicTextView defense;
	@Injector.InjectView(R.id.item_detail_spy_attack)
	private MagicTextView spyAttack;
	@Injector.InjectView(R.id.item_detail_spy_defense)
	private MagicTextView spyDefense;
	@Injector.InjectView(R.id.item_detail_pvp_plunder)
	private MagicTextView pvpPlunder;
	@Injector.InjectView(R.id.item_detail_pve_plunder)
	private MagicTextView pvePlunder;
	@Injector.InjectView(R.id.to_item_flash_view)
	private FrameLayout toItemFlashView;
	@Injector.InjectView(R.id.button_box)
	private FrameLayout buttonBox;
	@Injector.InjectView(R.id.transmute_btn_btn)
	private Button transmuteBtnImg;
	@Injector.InjectView(R.id.transmute_arrow)
	private ImageView transmuteArrowImg;
	@Injector.InjectView(R.id.to_item_sparkle)
	private SparkleLayout sparkleLayout;
	@Injector.InjectView(R.id.transmute_complete_notice)
	private MagicTextView completeNotice;
	@Injector.InjectView(R.id.from_item_box)
	private ConstraintLayout fromItemBox;
	@Injector.InjectView(R.id.to_item_box)
	private ConstraintLayout toItemBox;
	@Injector.InjectView(R.id.from_item_background)
	private ImageView fromItemBg;
	@Injector.InjectView(R.id.from_item_level_background)
	private ImageView fromItemLevelBg;
	@Injector.InjectView(R.id.from_item_level)
	private MagicTextView fromItemLevel;
	@Injector.InjectView(R.id.from_item_type)
	private ImageView fromItemTypeImg;
	@Injector.InjectView(R.id.from_item_image)
	private ImageView fromItemImg;
	@Injector.InjectView(R.id.to_item_background)
	private ImageView toItemBg;
	@Injector.InjectView(R.id.to_item_level_background)
	private ImageView toItemLevelBg;
	@Injector.InjectView(R.id.to_item_level)
	private MagicTextView toItemLevel;
	@Injector.InjectView(R.id.to_item_type)
	private ImageView toItemTypeImg;
	@Injector.InjectView(R.id.to_item_image)
	private ImageView toItemImg;
	@Injector.InjectView(R.id.transmute_into_item_name)
	private MagicTextView toItemName;
	@Injector.InjectView(R.id.to_item_detail_bonus_banner)
	private ImageView toItemBanner;
	@Injector.InjectView(R.id.to_item_detail_ribbon_text)
	private MagicTextView toItemBannerText;

	/**
	 * startOffset delays the whole flash; the flash itself then lasts 200 ms before the end
	 * listener runs.
	 */
	private void flashToItemView(int startOffset) {	// Flash the target item, then reveal sparkles and the completion notice
		AnimationSet animSet;
		AlphaAnimation alphaAnim;
		AlphaAnimation fadeOutAnim;
		animSet = new AnimationSet(true);
		alphaAnim = new AlphaAnimation(0.0f, 1.0f);
		alphaAnim.setDuration(100);	// Duration of anim in ms
		animSet.addAnimation(alphaAnim);
		fadeOutAnim = new AlphaAnimation(1.0f, 0.0f);
		// The fade-out begins exactly when the 100 ms fade-in ends, so the overlay blinks up and
		// down in 200 ms.
		fadeOutAnim.setStartOffset(alphaAnim.getDuration());
		fadeOutAnim.setDuration(100);
		fadeOutAnim.setFillAfter(true);
		animSet.addAnimation(fadeOutAnim);
		animSet.setStartOffset(startOffset);	// Delay time (ms) before animation starts
		animSet.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
				toItemFlashView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				// The overlay is hidden and the sparkle started only after the flash, and the
				// notice animation is chained from here so it follows both.
				toItemFlashView.setVisibility(View.INVISIBLE);

				sparkleLayout.setVisibility(View.VISIBLE);
				sparkleLayout.setSparkling(true);

				// Display complete notice with "moveUp" and "fadeIn" animation
				AnimationSet noticeAnimSet = new AnimationSet(true);
				AlphaAnimation noticeAlphaAnim = new AlphaAnimation(0.0f, 1.0f);
				noticeAnimSet.addAnimation(noticeAlphaAnim);

				// Y starts 30% of the notice's own height below its laid-out position and ends on
				// it; x stays fixed.
				TranslateAnimation slideUpAnim = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.RELATIVE_TO_SELF,
						0.3f, Animation.RELATIVE_TO_SELF, 0);	// x1,x2,y1,y2
				noticeAnimSet.addAnimation(slideUpAnim);
				// The set's duration is pushed to both children, so the fade and the slide each
				// run 400 ms.
				noticeAnimSet.setDuration(400);	// Animation duration in ms
				noticeAnimSet.setFillAfter(true);	// Keep animation in final position
				noticeAnimSet.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation arg0) {
						completeNotice.setVisibility(View.VISIBLE);	// Display here instead of before moveUp anim
					}

					@Override
					public void onAnimationRepeat(Animation arg0) {
					}

					@Override
					public void onAnimationEnd(Animation arg0) {
					}
				});
				completeNotice.startAnimation(noticeAnimSet);	// Start anim
			}

		});
		toItemFlashView.startAnimation(animSet);
	}

	/**
	 * Runs both on early release and on completion. clearAnimation stops the view animations
	 * started on press, then ViewPropertyAnimator fades the real alpha of each view to 0 over 300
	 * ms.
	 */
	private void resetAllAnims() {
		magicianBox.clearAnimation();
		magicianDialogBox.clearAnimation();
		smokeImg.clearAnimation();
		magicianBox.animate().alpha(0.0f).setDuration(300).start();
		magicianDialogBox.animate().alpha(0.0f).setDuration(300).start();
		// Smoke stops at 0.01 rather than 0. At the end it is hidden and its alpha is put back to
		// 1, so the next smokeAnimSet run (0.01 to 1) is not multiplied by a faded view alpha.
		smokeImg.animate().alpha(0.01f).setDuration(300).setListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				smokeImg.setVisibility(View.VISIBLE);

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				smokeImg.setVisibility(View.INVISIBLE);
				smokeImg.setAlpha(1f);
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		}).start();

	}

	/**
	 * Builds the press animations once; onTouch reuses these same objects on every press.
	 */
	private void setupAnims() {
		smokeAnimSet = new AnimationSet(true);
		AlphaAnimation smokeFadeAnim = new AlphaAnimation(0.01f, 1.0f);
		// 350 ms is both the intro length of the smoke and magician and the delay before the
		// dialog.
		int duration = 350;
		smokeFadeAnim.setDuration(duration);
		smokeAnimSet.addAnimation(smokeFadeAnim);
		// The smoke rises from 10% of its own height below its place while fading in.
		TranslateAnimation slideUpAnim = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.RELATIVE_TO_SELF,
				0.1f, Animation.RELATIVE_TO_SELF, 0);	// x1,x2,y1,y2
		smokeAnimSet.addAnimation(slideUpAnim);
		smokeAnimSet.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				smokeImg.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		// Widens the smoke horizontally from 1.0 to 1.5, pivoting on its bottom centre, so it
		// spreads out from its base.
		ScaleAnimation smokeScaleAnimation = new ScaleAnimation(1.0f, 1.5f,
				1.0f, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 1.0f);
		smokeScaleAnimation.setDuration(4000);
		// Begins after the 350 ms intro and then swings between 1.0 and 1.5 every 4000 ms until
		// cleared; fillBefore holds scale 1.0 during the delay.
		smokeScaleAnimation.setStartOffset(duration);
		smokeScaleAnimation.setRepeatMode(Animation.REVERSE);
		smokeScaleAnimation.setRepeatCount(Animation.INFINITE);
		smokeAnimSet.addAnimation(smokeScaleAnimation);
		smokeAnimSet.setFillAfter(true);
		smokeScaleAnimation.setFillBefore(true);

		magicianShowUpAnim = new AnimationSet(true);
		AlphaAnimation magicianShowUpAlphaAnimation = new AlphaAnimation(0.0f, 1.0f);
		magicianShowUpAnim.addAnimation(magicianShowUpAlphaAnimation);
		TranslateAnimation magicianSlideUpAnim = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.RELATIVE_TO_SELF,
				0.1f, Animation.RELATIVE_TO_SELF, 0);	// x1,x2,y1,y2
		magicianShowUpAnim.addAnimation(magicianSlideUpAnim);

		// The set duration overrides its children, so the magician fades and rises 10% in 350 ms.
		magicianShowUpAnim.setDuration(duration);
		magicianShowUpAnim.setFillAfter(true);

		dialogShowUpAnim = new AnimationSet(true);
		AlphaAnimation dialogShowUpAlphaAnimation = new AlphaAnimation(0.0f, 1.0f);
		dialogShowUpAnim.addAnimation(dialogShowUpAlphaAnimation);
		TranslateAnimation dialogSlideUpAnim = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.RELATIVE_TO_SELF,
				0.2f, Animation.RELATIVE_TO_SELF, 0);	// x1,x2,y1,y2
		dialogShowUpAnim.addAnimation(dialogSlideUpAnim);
		dialogShowUpAnim.setDuration(600);
		// The dialog waits 350 ms for the magician, then rises 20% of its height over 600 ms,
		// finishing 950 ms after the press.
		dialogShowUpAnim.setStartOffset(duration);
		dialogShowUpAnim.setFillAfter(true);
	}


	/**
	 * Moves both boxes to the midpoint of their current x positions. Example: fromX 100 and toX
	 * 500 give targetX 300, so the source box moves +200 and the target box -200, both over 450
	 * ms.
	 */
	private void transmuteCombineAnimation() {
		float fromX = fromItemBox.getX();
		float toX = toItemBox.getX();
		float targetX = (fromX + toX) / 2;


		// alphaBy(-0.8f) takes the source box from alpha 1 down to 0.2 while it slides.
		fromItemBox.animate().translationXBy(targetX - fromItemBox.getX()).setDuration(450).alphaBy(-0.8f).start();
		toItemBox.animate().translationXBy(targetX - toItemBox.getX()).setDuration(450).start();

		// A 650 ms offset lets the 450 ms slide finish and leaves a 200 ms pause before the flash.
		flashToItemView(650);
	}


	@Override
	protected void onLogin() throws RemoteClient.FriendlyException {
		Intent intent = getIntent();
		if (intent.hasExtra("item_id")) {
			int itemId = intent.getIntExtra("item_id", -1);
			fromItem = core.techTree.getItem(itemId);
		}

		// The target is found through fromItem, which is only set when the intent carries
		// "item_id".
		toItem = core.techTree.getItem(fromItem.transmuteToId);
		PlayerItem playerItem = core.accountStore.getInventory().getItem(fromItem.id);
		// Closes the screen if a transmute already happened or the player holds none of the source
		// item.
		if (transmuted || playerItem == null || playerItem.getInventoryCount() == 0) {
			finish();
		}
		/* Double the long-press time if the last transmute was more than 4 days ago */
		longpressTime = 5000;

		SharedPreferences prefs = getSharedPreferences(TRANSMUTE_PREFS, MODE_PRIVATE);
		// The default of 0 makes a first run count as overdue: the difference is then the whole
		// server time, so the hold is doubled and the time is saved.
		int lastTransmute = prefs.getInt("last_transmuted", 0);
		// 86400 * 4 = 345600. Beyond that gap longpressTime becomes 10000 ms and the stored time
		// is refreshed. Within it the hold stays 5000 ms and nothing is written, so the stored
		// time only changes on a doubled run.
		if (core.getCurrentServerTime() - lastTransmute > 86400 * 4) {
			longpressTime *= 2;
			prefs.edit().putInt("last_transmuted", core.getCurrentServerTime()).apply();
		}

		setContentViewWithBareActionBarShell(R.layout.transmute);
		// setupView reads longpressTime for the ring maximum, so the hold length must be settled
		// above before this call.
		setupView();
		setupAnims();
		transmuteBtnImg.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// After a completed transmute every touch is swallowed without changing anything.
				if (transmuted)
					return true;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					transmuteBtnImg.setPressed(true);
					// The value runs from 0 to longpressTime over longpressTime ms, so it equals
					// elapsed ms on the same scale as the ring maximum. For example, 2500 ms into
					// a 5000 ms hold the ring is half full.
					valAnim = ValueAnimator.ofInt(0, longpressTime);
					valAnim.setDuration(longpressTime);
					valAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

						public void onAnimationUpdate(ValueAnimator animation) {
							int val = (int) animation.getAnimatedValue();
							donutProgress.setProgress(val);
							// The value reaches longpressTime only at the animator's end.
							// Releasing earlier cancels it before then, so the request is sent
							// only after an unbroken hold.
							if (val == longpressTime) {
								resetAllAnims();
								buttonBox.animate().alpha(0.0f).setDuration(300).start();
								// On success the callback plays the merge animation and then sets
								// transmuted, which locks the button.
								core.userManager.transmuteItem(fromItem.id, 0, 0, new ProgressCallback<InventoryUpdateWithResult>("Transmuting...") {
									@Override
									protected void onResult(InventoryUpdateWithResult result) throws RemoteClient.FriendlyException {
										transmuteCombineAnimation();
										transmuted = true;
									}
								});
							}
						}
					});
					valAnim.start();
					// View alpha was left at 0 by setupView or resetAllAnims; it is set back to 1
					// so the show-up animations can be seen.
					magicianBox.setAlpha(1.0f);
					magicianBox.startAnimation(magicianShowUpAnim);
					magicianDialogBox.setAlpha(1.0f);
					magicianDialogBox.startAnimation(dialogShowUpAnim);
					smokeImg.startAnimation(smokeAnimSet);
				}

				// Release or cancel clears the ring and the press visuals and stops the animator,
				// so an interrupted hold never reaches its end value.
				if (event.getAction() == MotionEvent.ACTION_CANCEL
						|| event.getAction() == MotionEvent.ACTION_UP) {
					transmuteBtnImg.setPressed(false);
					donutProgress.setProgress(0);
					resetAllAnims();
					if (valAnim.isRunning()) {
						valAnim.cancel();
					}
				}
				// Returning true keeps this view receiving the rest of the gesture, including the
				// UP that ends the hold.
				return true;
			}
		});
	}

	@Override
	public void setupView() {
		// Fills both item boxes and the target's stats, and configures the ring with
		// longpressTime.
		boolean isMaxed = false;

		// The level text and its badge appear only when the item has a level.
		fromItemLevel.setVisibility(fromItem.level != null ? View.VISIBLE : View.INVISIBLE);
		fromItemLevelBg.setVisibility(fromItem.level != null ? View.VISIBLE : View.INVISIBLE);
		fromItemLevel.setText(String.format("LEVEL %d", fromItem.level));
		toItemLevel.setVisibility(toItem.level != null ? View.VISIBLE : View.INVISIBLE);
		toItemLevelBg.setVisibility(toItem.level != null ? View.VISIBLE : View.INVISIBLE);
		toItemLevel.setText(String.format("LEVEL %d", toItem.level));

		core.mediaStore.fetchItemImage(fromItem.id, false, fromItemImg);
		core.mediaStore.fetchItemImage(toItem.id, false, toItemImg);

		toItemName.setText(toItem.name);

		// An item counts as maxed when fromItem has a level but no upgrade map. The result styles
		// both boxes and picks the gold type icons for both items.
		if (fromItem.level != null && fromItem.upgradeMap == null) {
			isMaxed = true;
		}

		if (isMaxed) {
			fromItemLevel.setTextColor(ContextCompat.getColor(this, R.color.showcase_item_max_level_color));
			toItemLevel.setTextColor(ContextCompat.getColor(this, R.color.showcase_item_max_level_color));

			fromItemBg.setImageResource(R.drawable.showcase_item_background_max);
			fromItemLevelBg.setImageResource(R.drawable.bg_item_level_max);
			fromItemLevel.setTextColor(ContextCompat.getColor(this, R.color.showcase_item_max_level_color));

			toItemBg.setImageResource(R.drawable.showcase_item_background_max);
			toItemLevelBg.setImageResource(R.drawable.bg_item_level_max);
			toItemLevel.setTextColor(ContextCompat.getColor(this, R.color.showcase_item_max_level_color));
		} else {
			fromItemBg.setImageResource(R.drawable.showcase_item_background);
			fromItemLevelBg.setImageResource(R.drawable.bg_item_level);

			toItemBg.setImageResource(R.drawable.showcase_item_background);
			toItemLevelBg.setImageResource(R.drawable.bg_item_level);

		}

		// The four combat stats are cast to int before formatting, while plunder values use float
		// formatting. Each label shows only when its value is positive.
		attack.setText("+" + TunaUtility.formatDecimal((int) toItem.attack));
		attack.setVisibility(toItem.attack > 0 ? View.VISIBLE : View.INVISIBLE);
		defense.setText("+" + TunaUtility.formatDecimal((int) toItem.defense));
		defense.setVisibility(toItem.defense > 0 ? View.VISIBLE : View.INVISIBLE);
		spyAttack.setText("+" + TunaUtility.formatDecimal((int) toItem.spyAttack));
		spyAttack.setVisibility(toItem.spyAttack > 0 ? View.VISIBLE : View.INVISIBLE);
		spyDefense.setText("+" + TunaUtility.formatDecimal((int) toItem.spyDefense));
		spyDefense.setVisibility(toItem.spyDefense > 0 ? View.VISIBLE : View.INVISIBLE);
		pvpPlunder.setText("+" + TunaUtility.formatFloatDecimal(toItem.pvpPlunder));
		pvpPlunder.setVisibility(toItem.pvpPlunder > 0 ? View.VISIBLE : View.INVISIBLE);
		pvePlunder.setText("+" + TunaUtility.formatFloatDecimal(toItem.pvePlunder));
		pvePlunder.setVisibility(toItem.pvePlunder > 0 ? View.VISIBLE : View.INVISIBLE);


		// A stat group collapses with GONE when both of its values are zero or below.
		solderBox.setVisibility(toItem.attack > 0 || toItem.defense > 0 ? View.VISIBLE : View.GONE);
		spyBox.setVisibility(toItem.spyAttack > 0 || toItem.spyDefense > 0 ? View.VISIBLE : View.GONE);
		coinBox.setVisibility(toItem.pvpPlunder > 0 || toItem.pvePlunder > 0 ? View.VISIBLE : View.GONE);
		// When all six values are zero or below, the whole stats box is hidden as well.
		if (toItem.attack <= 0 && toItem.defense <= 0 && toItem.spyAttack <= 0 && toItem.spyDefense <= 0 && toItem.pvpPlunder <= 0 && toItem.pvePlunder <= 0) {
			itemStatsBox.setVisibility(View.INVISIBLE);
		}

		// The four stat types count as potions. Equipment is tested first, then spell, then
		// potion.
		boolean isPotion = toItem.getType() == Item.Type.ATTACK || toItem.getType() == Item.Type.DEFENSE ||
				toItem.getType() == Item.Type.SPY_ATTACK || toItem.getType() == Item.Type.SPY_DEFENSE;
		// For enums, compareTo returns 0 exactly when both are the same constant.
		boolean isEquipment = toItem.getType().compareTo(Item.Type.EQUIPMENT) == 0;
		boolean isSpell = toItem.getType() == Item.Type.ACTIVE_TRANSIENT;

		if(isEquipment) {
				toItemTypeImg.setImageResource(isMaxed ? R.drawable.icon_itemtype_equipment_gold : R.drawable.icon_itemtype_equipment);
				toItemBanner.setBackgroundResource(R.drawable.quest_banner_failed);
				toItemBannerText.setText("EQUIPPED BONUS");
		}
		else if (isSpell) {
			toItemTypeImg.setImageResource(isMaxed ? R.drawable.icon_itemtype_spell_gold : R.drawable.icon_itemtype_spell);
			toItemBanner.setBackgroundResource(R.drawable.banner_purple);
			toItemBannerText.setText("SPELL BONUS");
		}
		else if (isPotion) {
			toItemTypeImg.setImageResource(isMaxed ? R.drawable.icon_itemtype_potion_gold : R.drawable.icon_itemtype_potion);
			toItemBanner.setBackgroundResource(R.drawable.banner_green);
			toItemBannerText.setText("POTION BONUS");
		}
		else /* Any other item type */
			toItemTypeImg.setImageResource(isMaxed ? R.drawable.icon_itemtype_item_gold : R.drawable.icon_itemtype_item);

		// The same classification is repeated for the source item, which gets an icon but no
		// banner.
		isPotion = fromItem.getType() == Item.Type.ATTACK || fromItem.getType() == Item.Type.DEFENSE ||
				fromItem.getType() == Item.Type.SPY_ATTACK || fromItem.getType() == Item.Type.SPY_DEFENSE;
		isEquipment = fromItem.getType().compareTo(Item.Type.EQUIPMENT) == 0;
		isSpell = fromItem.getType() == Item.Type.ACTIVE_TRANSIENT;

		if(isEquipment) {
			fromItemTypeImg.setImageResource(isMaxed ? R.drawable.icon_itemtype_equipment_gold : R.drawable.icon_itemtype_equipment);
		}
		else if (isSpell) {
			fromItemTypeImg.setImageResource(isMaxed ? R.drawable.icon_itemtype_spell_gold : R.drawable.icon_itemtype_spell);
		}
		else if (isPotion) {
			fromItemTypeImg.setImageResource(isMaxed ? R.drawable.icon_itemtype_potion_gold : R.drawable.icon_itemtype_potion);
		}
		else
			fromItemTypeImg.setImageResource(isMaxed ? R.drawable.icon_itemtype_item_gold : R.drawable.icon_itemtype_item);

		// Each box opens the shared item detail dialog for the current player's id.
		fromItemBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ItemDetailsCommonDialog.showItemDetails(
						fromItem.id,
						core.accountStore.getPlayer().userId,
						false,
						getSupportFragmentManager());
			}
		});

		toItemBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ItemDetailsCommonDialog.showItemDetails(
						toItem.id,
						core.accountStore.getPlayer().userId,
						false,
						getSupportFragmentManager());
			}
		});
		// Both views stay hidden until a press, when ACTION_DOWN sets them back to 1.
		magicianBox.setAlpha(0.0f);
		magicianDialogBox.setAlpha(0.0f);
		donutProgress.setMax(longpressTime);
		donutProgress.setShowText(false);
		// -90 degrees starts the ring's fill at the top.
		donutProgress.setStartingDegree(-90);

	}
}
