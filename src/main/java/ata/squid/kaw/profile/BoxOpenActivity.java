/*
 * Runs the box-opening screen. A closed box drops onto the open box, and then each reward pops out
 * of it one at a time, in the order that Collections.sort gives the reward list. Each reward's
 * name, type icon, count and rarity fade in while the background crossfades to that rarity.
 * Touches on the container move the sequence on: a tap bounces the box and shows the next reward,
 * while a hold past a short timeout starts the exit early and squeezes the box until release. The
 * shared flag showNextReward lets the next pop start only after both the exit animation and the
 * release have finished. After the last reward, the box slides up, the confirm background slides
 * down and the reward grid appears; restoreRewardGridView sets that end state directly, with no
 * animation.
 */
package ata.squid.kaw.profile;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.percentlayout.widget.PercentRelativeLayout;
import androidx.recyclerview.widget.GridLayoutManager;

import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.profile.BoxOpenCommonActivity;
import ata.squid.core.models.tech_tree.CollectionPack;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.kaw.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;

public class BoxOpenActivity extends BoxOpenCommonActivity {
  /**
   * Duration in milliseconds of the reward info fade and slide in rewardInfoFadeIn; the rarity
   * text uses it too, starting 50 ms later.
   */
  private static final int REWARD_INFO_FADE_IN_DURATION = 200;

  /**
   * Milliseconds after the down time before longPressRunnable fires and the press counts as a
   * hold.
   */
  private static final int LONGPRESS_TIMEOUT = 100;
  /**
   * Set by longPressRunnable and cleared on ACTION_UP or ACTION_CANCEL; it chooses between ending
   * a hold and handling a plain tap.
   */
  private boolean mInLongPress = false;

  @Injector.InjectView(R.id.confirm_button_bg)
  protected View confirmButtonBg;
  @Injector.InjectView(R.id.item_type_icon)
  private ImageView itemTypeIcon;

  // Allows only one reward to show at a time: the next reward pops once both
  // the exit animation and the touch release have happened.
  private AtomicBoolean showNextReward = new AtomicBoolean(false);

  /**
   * Holds at most one pending longPressRunnable, because every down, plain tap and cancel removes
   * it first.
   */
  private final Handler gestureHandler = new Handler();

  /**
   * Fires only while a press is held. It advances the index early, so the exit fade loads the next
   * image during the hold; the pop then follows on release. ACTION_CANCEL steps the index back.
   */
  private final Runnable longPressRunnable = new Runnable() {

    @Override
    public void run() {
      ++currentRewardIndex;
      mInLongPress = true;
      fadeOutReward();

      animateOpenBoxShaking();
    }
  };

  /**
   * Scales the open box down to 90% over 150 ms and keeps the set in openBoxShakingAnimation so
   * that endBoxShakingAnimation can cancel it.
   */
  private void animateOpenBoxShaking() {
    ObjectAnimator scaleX = ObjectAnimator.ofFloat(openBoxImage, "scaleX", .90f).setDuration(150);
    ObjectAnimator scaleY = ObjectAnimator.ofFloat(openBoxImage, "scaleY", .90f).setDuration(150);
    AnimatorSet shakingAnimation = new AnimatorSet();
    shakingAnimation.playTogether(scaleX, scaleY);
    shakingAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
    shakingAnimation.start();
    openBoxShakingAnimation = shakingAnimation;
  }

  /**
   * Plays the bounce resource on the open box; fill-after keeps its final transform once it ends.
   */
  private void doBoxBounceAnimation() {
    Animation anim = AnimationUtils.loadAnimation(this, R.anim.box_open_bounce);
    anim.setFillBefore(false);
    anim.setFillAfter(true);
    openBoxImage.startAnimation(anim);
  }

  /**
   * Cancels the squeeze, then animates scale and translation back to rest in 100 ms. The callback
   * is set as listener on the animator returned by the last animate() call, and runs when that
   * animator ends.
   */
  private void endBoxShakingAnimation(final Runnable onAnimationEnd) {
    openBoxShakingAnimation.cancel();
    ViewPropertyAnimator propertyAnimator = openBoxImage.animate().scaleX(1f).setDuration(100);
    propertyAnimator = openBoxImage.animate().scaleY(1f).setDuration(100);
    propertyAnimator = openBoxImage.animate().translationX(0).setDuration(100);
    propertyAnimator = openBoxImage.animate().translationY(0f).setDuration(100);
    // ACTION_CANCEL passes null because no reward follows a cancelled hold.
    if (onAnimationEnd != null) {
      propertyAnimator.setListener(new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
          onAnimationEnd.run();
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
      });
    }
  }

  /**
   * Fades the four info views from 1 to 0 and moves their translationY back to 0 over 200 ms,
   * after a 150 ms delay. When it ends, it either pops the next reward or records that the exit is
   * done, so the pop waits for whichever of exit and release comes last.
   */
  private void fadeOutReward() {
    // fade out and reset translation
    AnimatorSet reward = new AnimatorSet();
    AnimatorSet fade = new AnimatorSet();
    ObjectAnimator o1 = ObjectAnimator.ofFloat(itemName, "alpha", 1f, 0f);
    ObjectAnimator o2 = ObjectAnimator.ofFloat(itemTypeIcon, "alpha", 1f, 0f);
    ObjectAnimator o3 = ObjectAnimator.ofFloat(rarityText, "alpha", 1f, 0f);
    ObjectAnimator o4 = ObjectAnimator.ofFloat(itemCount, "alpha", 1f, 0f);
    fade.playTogether(o1, o2, o3, o4);
    fade.setDuration(200);

    AnimatorSet translate = new AnimatorSet();
    o1 = ObjectAnimator.ofFloat(itemTypeIcon, "translationY", 0);
    o2 = ObjectAnimator.ofFloat(itemName, "translationY", 0);
    o3 = ObjectAnimator.ofFloat(itemCount, "translationY", 0);
    translate.playTogether(o1, o2, o3);
    translate.setDuration(200);

    reward.playTogether(fade, translate);
    reward.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        // For a tap, ACTION_UP already set the flag to true, so the pop follows at once. For a
        // hold, the flag is false from ACTION_DOWN. If the exit ends first it sets the flag;
        // otherwise the release callback has set it, and the pop happens here.
        if (showNextReward.get()) {
          rewardItemPop();
        } else {
          showNextReward.set(true);
        }
      }

      @Override
      public void onAnimationStart(Animator animation) {
        super.onAnimationStart(animation);
        // 150 ms after the exit reports its start, the old image is hidden so that the next one
        // can load unseen.
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            // turn off sparkles
            sparkleLayout.setVisibility(View.INVISIBLE);
            itemImage.setAlpha(0f);

            // Load the new image once the exit animation is already in progress.
            RewardRarity r = rewardRarities.get(currentRewardIndex);
            final Item item = core.techTree.getItem(r.itemId);
            core.mediaStore.fetchItemImage(item.id, false, itemImage);
          }
        }, 150);
      }
    });
    // This delay lets the tapped box bounce start before the info fades.
    reward.setStartDelay(150);
    reward.start();
  }

  /**
   * Target translation equals parent height minus current top minus own height. For example, with
   * parent 1000, top 700 and height 200, the background moves 100 px down so that its bottom meets
   * the parent's bottom.
   */
  private Animator getAnimationForSlidingInConfirmButton() {
    // Moves the confirm button background to the bottom edge of its parent.
    int translation = (int) (((View) confirmButtonBg.getParent()).getHeight() - confirmButtonBg.getY() - confirmButtonBg.getHeight());
    ObjectAnimator confirmSliding = ObjectAnimator.ofFloat(confirmButtonBg, "translationY", translation);
    AnimatorSet animator = new AnimatorSet();
    animator.playTogether(confirmSliding);
    animator.setDuration(300);
    return animator;
  }

  /**
   * Layer 0 is the container's current background and layer 1 is the one for the new rarity.
   */
  private void loadRarityBgImage(final CollectionPack.Rarity rarity, final boolean transition) {
    // From previous rarity to the new rarity.
    Drawable[] array = new Drawable[2];
    array[0] = boxOpenContainer.getBackground();
    switch (rarity) {
      case COMMON :
        array[1] = getResources().getDrawable(R.drawable.bg_common);
        break;
      case RARE :
        array[1] = getResources().getDrawable(R.drawable.bg_rare);
        break;
      case SUPER :
        array[1] = getResources().getDrawable(R.drawable.bg_leg);
        break;
      case ULTRA:
        array[1] = getResources().getDrawable(R.drawable.bg_mythical);
        break;
    }

    // With transition, the two layers crossfade over 300 ms; otherwise the new drawable replaces
    // the old one at once.
    if (transition) {
      // crossfade
      TransitionDrawable crossDrawable = new TransitionDrawable(array);
      boxOpenContainer.setBackgroundDrawable(crossDrawable);
      crossDrawable.startTransition(300);
    } else {
      // new rarity
      boxOpenContainer.setBackgroundDrawable(array[1]);
    }
  }

  /**
   * Builds the closing summary. Reward info and badges fade out while the open box slides up, then
   * the "you got" text comes in, and then the grid starts animating.
   */
  private void presentRewardGridView() {
    // swap the closed box for the open box
    closedBoxImage.setVisibility(View.GONE);
    openBoxImage.setVisibility(View.VISIBLE);

    // The count badge appears only when there is more than one reward, as in startBoxDrop.
    if (rewardRarities.size() > 1) {
      rewardCountStar.setVisibility(View.VISIBLE);
      rewardCount.setVisibility(View.VISIBLE);
    }

    AnimatorSet summaryAnimation = new AnimatorSet();
    AnimatorSet fadeUnlockedReward = new AnimatorSet();
    // fade out
    ObjectAnimator a1 = ObjectAnimator.ofFloat(itemImage, "alpha", 0f);
    ObjectAnimator a2 = ObjectAnimator.ofFloat(itemName, "alpha", 0f);
    ObjectAnimator a3 = ObjectAnimator.ofFloat(itemTypeIcon, "alpha", 0f);
    ObjectAnimator a4 = ObjectAnimator.ofFloat(rarityText, "alpha", 0f);
    ObjectAnimator a5 = ObjectAnimator.ofFloat(sparkleLayout, "alpha", 0f);
    ObjectAnimator a6 = ObjectAnimator.ofFloat(itemCount, "alpha", 0f);
    ObjectAnimator a7 = ObjectAnimator.ofFloat(rewardCount, "alpha", 0f);
    ObjectAnimator a8 = ObjectAnimator.ofFloat(rewardCountStar, "alpha", 0f);
    fadeUnlockedReward.playTogether(a1, a2, a3, a4, a5, a6, a7, a8);
    fadeUnlockedReward.setDuration(300);

    rewardGridView.setVisibility(View.VISIBLE);
    rewardGridCover.setVisibility(View.VISIBLE);

    int[] locations = new int[2];
    openBoxImage.getLocationInWindow(locations);
    float defaultTranslationY = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
        240, getResources().getDisplayMetrics());
    // Target top for the box, taken before subtracting its window y. For example, parent 1800,
    // confirm 200, box 400 and 240dp at density 2 (480 px) give 720; a box at window y 900 then
    // gets translation -180, so it moves up 180 px.
    float translationY = ((View) openBoxImage.getParent()).getHeight() - confirmButtonBg.getHeight() - openBoxImage.getHeight() - defaultTranslationY;

    ObjectAnimator openBoxSliding = ObjectAnimator.ofFloat(openBoxImage, "translationY", translationY - locations[1]);
    openBoxSliding.setDuration(600);

    Animator bgAnimation = getAnimationForSlidingInConfirmButton();
    // Started separately from topAnimation below, so the confirm background begins sliding 2000 ms
    // after the summary starts.
    bgAnimation.setStartDelay(2000);

    ObjectAnimator youGotAlpha = ObjectAnimator.ofFloat(youGotTextView, "alpha", 1f);
    float defaultTopMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
        20, getResources().getDisplayMetrics());
    ObjectAnimator youGotTranslate = ObjectAnimator.ofFloat(youGotTextView, "translationY", defaultTopMargin);
    AnimatorSet youGotYAnimator = new AnimatorSet();
    youGotYAnimator.playTogether(youGotAlpha, youGotTranslate);
    youGotYAnimator.setDuration(300);

    summaryAnimation.playTogether(fadeUnlockedReward, openBoxSliding);
    AnimatorSet topAnimation = new AnimatorSet();
    // Fade and box slide run together, with the 600 ms slide the longest; after both, the "you
    // got" text fades in and drops 20dp over 300 ms.
    topAnimation.playSequentially(summaryAnimation, youGotYAnimator);
    topAnimation.start();
    topAnimation.addListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animation) {

      }

      @Override
      public void onAnimationEnd(Animator animation) {
        // The grid adapter got this same object as its startRewardBumping argument.
        rewardBumpingAnimation.start();
        rewardBumpingAnimation.notifyObservers();
        // After 1400 ms the cover stops swallowing touches, so the grid can be used.
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            // Clip children again and remove the cover once the reward grid
            // animation is over, so the grid can be interacted with.
            boxOpenContainer.setClipChildren(true);
            rewardGridCover.setVisibility(View.GONE);
          }
        }, 1400);
      }

      @Override
      public void onAnimationCancel(Animator animation) {

      }

      @Override
      public void onAnimationRepeat(Animator animation) {

      }
    });

    bgAnimation.start();
    // The background crossfades back to the common rarity for the summary.
    loadRarityBgImage(CollectionPack.Rarity.COMMON, true);
  }

  /**
   * Expects currentRewardIndex to be advanced already. With true, the exit has already run during
   * a hold, so the reward pops at once. With false, the exit and bounce start and fadeOutReward's
   * end does the pop. For example, with three rewards, taps take the index to 1 and 2; the third
   * tap makes it 3, which equals the size, so the grid appears.
   */
  private void progress(final boolean showItemPromptly) {
    if (currentRewardIndex < rewardRarities.size()) {
      if (!showItemPromptly) {
        fadeOutReward();
        doBoxBounceAnimation();
      } else {
        rewardItemPop();
      }
    } else {
      // prevent further triggers.
      boxOpenContainer.setEnabled(false);
      presentRewardGridView();
    }
  }

  /**
   * Shows the info views, fades name, icon and count in, and fades rarity 50 ms later. The icon
   * moves 10dp down while name and count move 10dp up; fadeOutReward moves them back to 0.
   */
  private void rewardInfoFadeIn() {
    itemName.setVisibility(View.VISIBLE);
    itemTypeIcon.setVisibility(View.VISIBLE);
    rarityText.setVisibility(View.VISIBLE);
    itemCount.setVisibility(View.VISIBLE);

    // Fade in.
    AnimatorSet a = new AnimatorSet();
    AnimatorSet fi = new AnimatorSet();
    ObjectAnimator fadeInI1 = ObjectAnimator.ofFloat(itemName, "alpha", 0f, 1f);
    ObjectAnimator fadeInI2 = ObjectAnimator.ofFloat(itemTypeIcon, "alpha", 0f, 1f);
    ObjectAnimator fadeInI3 = ObjectAnimator.ofFloat(itemCount, "alpha", 0f, 1f);
    fi.playTogether(fadeInI1, fadeInI2, fadeInI3);
    fi.setDuration(REWARD_INFO_FADE_IN_DURATION);

    ObjectAnimator fadeInR = ObjectAnimator.ofFloat(rarityText, "alpha", 0f, 1f);
    fadeInR.setStartDelay(50);
    fadeInR.setDuration(REWARD_INFO_FADE_IN_DURATION);

    // Translate Y.
    float defaultTranslationY = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
        10, getResources().getDisplayMetrics());
    AnimatorSet translate = new AnimatorSet();
    ObjectAnimator o1 = ObjectAnimator.ofFloat(itemTypeIcon, "translationY", defaultTranslationY);
    ObjectAnimator o2 = ObjectAnimator.ofFloat(itemName, "translationY", -defaultTranslationY);
    ObjectAnimator o3 = ObjectAnimator.ofFloat(itemCount, "translationY", -defaultTranslationY);
    translate.playTogether(o1, o2, o3);
    translate.setDuration(REWARD_INFO_FADE_IN_DURATION);

    a.playTogether(fi, translate, fadeInR);
    a.start();
  }

  /**
   * Drops the closed box onto the open box, then swaps them and pops the first reward.
   */
  private void startBoxDrop() {
    AnimationSet boxAnim = (AnimationSet) AnimationUtils.loadAnimation(this,
        R.anim.closed_box_drop);
    int[] locationA = new int[2];
    int[] locationB = new int[2];
    // hide initially
    PercentRelativeLayout.LayoutParams lp = (PercentRelativeLayout.LayoutParams) closedBoxImage.getLayoutParams();
    // A negative top margin equal to its height places the closed box above its slot.
    lp.setMargins(0, -closedBoxImage.getHeight(), 0, 0);
    closedBoxImage.getLocationInWindow(locationA);
    openBoxImage.getLocationInWindow(locationB);
    // The fall covers the gap between the two boxes' tops plus the open box's height. For example,
    // tops at 100 and 600 with an open box 300 tall give 800 px.
    float y = (locationB[1] - locationA[1]);
    TranslateAnimation translate = new TranslateAnimation(0, 0, 0, y + openBoxImage.getHeight());
    boxAnim.addAnimation(translate);
    // Waits 300 ms, then falls for 400 ms with acceleration.
    boxAnim.setStartOffset(300);
    boxAnim.setDuration(400);
    boxAnim.setInterpolator(new AccelerateInterpolator(1.5f));

    boxAnim.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
        // pre-load the first reward before drop ends.
        final RewardRarity r = rewardRarities.get(currentRewardIndex);
        final Item item = core.techTree.getItem(r.itemId);
        core.mediaStore.fetchItemImage(item.id, false, itemImage);
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        closedBoxImage.setVisibility(View.GONE);
        openBoxImage.setVisibility(View.VISIBLE);

        if (rewardRarities.size() > 1) {
          rewardCountStar.setVisibility(View.VISIBLE);
          rewardCount.setVisibility(View.VISIBLE);
        }
        rewardItemPop();
      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }
    });
    closedBoxImage.startAnimation(boxAnim);
  }

  /**
   * Sets the rarity label and its colour, then passes the same crossfade choice to the background.
   * SUPER uses the legendary colour and ULTRA the mythical one.
   */
  @Override
  protected void loadRarity(final CollectionPack.Rarity rarity, final boolean crossfade) {
    switch (rarity) {
      case COMMON:
        rarityText.setText(R.string.box_rarity_common);
        rarityText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.box_reward_common));
        break;
      case RARE:
        rarityText.setText(R.string.box_rarity_rare);
        rarityText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.box_reward_rare));
        break;
      case SUPER:
        rarityText.setText(R.string.box_rarity_super);
        rarityText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.box_reward_legendary));
        break;
      case ULTRA:
        rarityText.setText(R.string.box_rarity_ultra);
        rarityText.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.box_reward_mythical));
        break;
    }

    loadRarityBgImage(rarity, crossfade);
  }

  @Override
  protected void onLogin() throws RemoteClient.FriendlyException {
    setContentView(R.layout.activity_box_open);

    Bundle parameters = this.getIntent().getExtras();
    // Stays disabled until the first pop ends, so touches during the drop are ignored.
    boxOpenContainer.setEnabled(false);

    int boxItemId = parameters.getInt("box_id");
    core.mediaStore.fetchBoxItemOpenImage(boxItemId, openBoxImage, R.drawable.box_open);
    // An existing reward list means the screen is restored through restore() instead of replaying
    // the drop.
    if (rewardRarities != null) {
      restore();
      return;
    }
    core.mediaStore.fetchBoxItemClosedImage(boxItemId, closedBoxImage, R.drawable.box_close);

    try {
      // reward_items is a JSON array of arrays; RewardRarity reads each inner array.
      final JSONArray rewards = new JSONArray(parameters.getString("reward_items"));
      rewardRarities = new ArrayList<>();
      for (int i = 0; i < rewards.length(); i++) {
        rewardRarities.add(new RewardRarity(rewards.getJSONArray(i)));
      }
      Collections.sort(rewardRarities);
      currentRewardIndex = 0;
    } catch (JSONException e) {
      e.printStackTrace();
    }
    sparkleLayout.setSparkling(true);
    // The first reward's rarity is shown without a crossfade before the box drops.
    loadRarity(rewardRarities.get(currentRewardIndex).rarity, false);
    // Waits for the first pre-draw so that positions are laid out before startBoxDrop reads them.
    // The listener removes itself so the drop runs once, and returning false skips that one frame.
    boxOpenContainer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
      public boolean onPreDraw() {
        boxOpenContainer.getViewTreeObserver().removeOnPreDrawListener(this);
        startBoxDrop();
        return false;
      }
    });
    setupRewardGrid();
  }

  @Override
  protected void setBoxOpenRewardAdapter(final ArrayList<RewardRarity> reverseSorted) {
    // The adapter gets the reversed sorted list and the bump observable.
    BoxOpenCommonActivity.BoxOpenRewardAdapter adapter = new BoxOpenRewardAdapter(reverseSorted,
        rewardBumpingAnimation);
    rewardGridView.setAdapter(adapter);
    ((GridLayoutManager) rewardGridView.getLayoutManager()).setSpanSizeLookup(adapter.getSpanSizeLookup());
    // the cover swallows all touches while it is shown
    rewardGridCover.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return true;
      }
    });
  }

  /**
   * Provides the cell images for this game: item art fetched from the media store, and a backing
   * drawable for each rarity.
   */
  private class BoxOpenRewardAdapter extends BoxOpenCommonActivity.BoxOpenRewardAdapter {

    BoxOpenRewardAdapter(List<RewardRarity> rewardRarities,
                                     Observable startRewardBumping) {
        super(rewardRarities, startRewardBumping);
    }

    /**
     * Any rarity outside the listed cases falls through to the common backing.
     */
    private Drawable getRarityImage(final CollectionPack.Rarity rarity) {
      Resources res = getResources();

      switch (rarity) {
        default:
        case COMMON:
          return res.getDrawable(R.drawable.bg_item_common);
        case RARE:
          return res.getDrawable(R.drawable.bg_item_rare);
        case SUPER:
          return res.getDrawable(R.drawable.bg_item_leg);
        case ULTRA:
          return res.getDrawable(R.drawable.bg_item_mythical);
      }
    }

    /**
     * Fetches the item's image into the cell and makes the image view visible.
     */
    protected void loadItemImage(final BoxOpenRewardViewHolder viewHolder, final RewardRarity r) {
      final Item item = core.techTree.getItem(r.itemId);
      core.mediaStore.fetchItemImage(item.id, false, viewHolder.itemImageView);
      viewHolder.itemImageView.setVisibility(View.VISIBLE);
    }

    protected void setRarityInfo(RewardRarity r, final BoxOpenRewardViewHolder itemViewHolder) {
      Drawable rarityImage = getRarityImage(r.rarity);
      itemViewHolder.rarityImage.setImageDrawable(rarityImage);
    }
  }

  /**
   * Puts the summary layout in place at once, with no animation, after the reward list already
   * exists.
   */
  protected void restoreRewardGridView() {
    // swap the closed box for the open box
    closedBoxImage.setVisibility(View.GONE);
    openBoxImage.setVisibility(View.VISIBLE);

    int[] locations = new int[2];
    openBoxImage.getLocationInWindow(locations);
    // A 0dp margin gives 0, so the translation equals minus the box's window y and puts the box at
    // the window top.
    float defaultMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
        0, getResources().getDisplayMetrics());
    openBoxImage.setTranslationY(defaultMargin - locations[1]);

    rewardGridView.setVisibility(View.VISIBLE);
    rewardGridView.setAlpha(1);
    // The same target as getAnimationForSlidingInConfirmButton, applied at once.
    int translationY = (int) (((View) confirmButtonBg.getParent()).getHeight() - confirmButtonBg.getY() - confirmButtonBg.getHeight());
    confirmButtonBg.setTranslationY(translationY);
    float defaultTopMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
        20, getResources().getDisplayMetrics());
    youGotTextView.setAlpha(1);
    youGotTextView.setTranslationY(defaultTopMargin);
    boxOpenContainer.setBackgroundResource(R.drawable.bg_common);

    boxOpenContainer.setClipChildren(true);
  }

  /**
   * Shows the reward at currentRewardIndex: text, type icon, remaining count and rarity. The item
   * then flies from the open box centre to its own place, and its info fades in.
   */
  protected void rewardItemPop() {
    RewardRarity victoryLoot = rewardRarities.get(currentRewardIndex);
    final Item item = core.techTree.getItem(victoryLoot.itemId);
    itemName.setText(getString(R.string.box_open_item_name, item.name));
    boolean isSpell = item.getType() == Item.Type.ACTIVE_TRANSIENT;
    boolean isPotion = item.getType() == Item.Type.ATTACK || item.getType() == Item.Type.DEFENSE
        || item.getType() == Item.Type.SPY_ATTACK || item.getType() == Item.Type.SPY_DEFENSE;
    // Equipment counts only if its type is EQUIPMENT and some restriction has world 1; it then
    // takes precedence over spell, potion and generic icons.
    boolean isEquipment = false;
    if (item.getType().compareTo(Item.Type.EQUIPMENT) == 0) {
      for (Item.Restriction res : item.restrictions) {
        if (res.world == 1) {
          isEquipment = true;
          break;
        }
      }
    }
    if (isEquipment) {
      itemTypeIcon.setImageResource(R.drawable.icon_equip);
    } else if (isSpell) {
      itemTypeIcon.setImageResource(R.drawable.icon_spell);
    } else if (isPotion) {
      itemTypeIcon.setImageResource(R.drawable.icon_potion);
    } else {
      itemTypeIcon.setImageResource(R.drawable.icon_item);
    }
    itemCount.setText(getString(R.string.box_open_item_count, victoryLoot.count));
    // Rewards still to come. For example, with size 5 and index 1, it shows 3.
    rewardCount.setText(Integer.toString(rewardRarities.size() - currentRewardIndex - 1));

    loadRarity(victoryLoot.rarity, true);

    // item pop animation
    AnimationSet pop = (AnimationSet) AnimationUtils.loadAnimation(this, R.anim.box_reward_pop);
    int[] locationA = new int[2];
    int[] locationB = new int[2];
    openBoxImage.getLocationInWindow(locationA);
    itemImage.getLocationInWindow(locationB);
    itemImage.setAlpha(1);
    // Centres in window coordinates; the item uses its scaled size, so scaleX and scaleY affect
    // its centre.
    float[] openCtr = {locationA[0] + (openBoxImage.getWidth() / 2), locationA[1] + (openBoxImage.getHeight() / 2)};
    float[] itemCtr = {locationB[0] + ((itemImage.getWidth() * itemImage.getScaleX()) / 2), locationB[1] + ((itemImage.getHeight() * itemImage.getScaleY()) / 2)};

    float dx = openCtr[0] - itemCtr[0];
    // The start point is 50 px above the box centre. TranslateAnimation runs from (dx, dy) back to
    // 0, so the item rises out of the box to its layout place in 300 ms.
    float dy = openCtr[1] - 50 - itemCtr[1];
    TranslateAnimation move = new TranslateAnimation(dx, 0, dy, 0);
    move.setDuration(300);
    pop.addAnimation(move);
    // Fill-after keeps the item's popped state once the animation ends.
    pop.setFillAfter(true);
    pop.setAnimationListener(new Animation.AnimationListener() {

      @Override
      public void onAnimationStart(Animation anim) {
      }

      @Override
      public void onAnimationRepeat(Animation anim) {
      }

      @Override
      public void onAnimationEnd(Animation anim) {
        // Sparkles come back only after the item has arrived; the next exit hides them again.
        sparkleLayout.setVisibility(View.VISIBLE);
        // accept touches again.
        boxOpenContainer.setEnabled(true);
        rewardInfoFadeIn();
      }
    });
    itemImage.startAnimation(pop);
  }

  /**
   * Handles presses only while the container is enabled; each release disables it until the next
   * pop ends.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (boxOpenContainer.isEnabled()) {
      switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
          // A new press restarts the gate, so the next pop waits for this press's release.
          showNextReward.set(false);

          // postAtTime and the event's down time share the uptime clock, so the hold fires 100 ms
          // after the finger went down.
          long duration = event.getDownTime() + LONGPRESS_TIMEOUT;
          gestureHandler.removeCallbacks(longPressRunnable);
          // no long press on the last reward.
          if (currentRewardIndex < rewardRarities.size() - 1) {
            gestureHandler.postAtTime(longPressRunnable, duration);
          }
          break;
        case MotionEvent.ACTION_UP: {
          // Blocks further presses until rewardItemPop's end enables the container again.
          boxOpenContainer.setEnabled(false);
          if (mInLongPress) {
            mInLongPress = false;
            // On release after a hold, the box returns to size first. The pop follows if the exit
            // already ended; otherwise the flag lets fadeOutReward's end do it.
            endBoxShakingAnimation(new Runnable() {
              @Override
              public void run() {
                if (showNextReward.get()) {
                  progress(true);
                } else {
                  showNextReward.set(true);
                }
              }
            });
          } else {
            // A plain tap advances now and sets the flag before progress, so the exit's end pops
            // straight away.
            ++currentRewardIndex;
            showNextReward.set(true);
            gestureHandler.removeCallbacks(longPressRunnable);
            progress(false);
          }
          break;
        }
        case MotionEvent.ACTION_CANCEL:
          gestureHandler.removeCallbacks(longPressRunnable);
          if (mInLongPress) {
            mInLongPress = false;
            // Undoes the early advance made by longPressRunnable and returns the box to size with
            // no follow-up.
            --currentRewardIndex;
            endBoxShakingAnimation(null);
          }
      }
    }
    return super.onTouchEvent(event);
  }
}
