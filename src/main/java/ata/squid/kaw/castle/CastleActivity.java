/*
 * Runs the castle furnishing screen: rooms are pages in a ViewPager, and a market panel slides up
 * from the bottom with a store tab and an owned-items tab for the tapped slot. Above them sit the
 * bank balances, the stat difference of unapplied changes and an apply button. Slot views and the
 * adapters call back into it to open the market or item details. The base class's callbacks for
 * state, unapplied-change count and stat difference drive the animations that show and hide the
 * stats and the apply button. Dialogs carry an action code in a cookies Bundle, and onOkClicked
 * dispatches on it to apply, leave or open the points store. Every view field is bound in onLogin,
 * so the other methods rely on it having run first.
 */
package ata.squid.kaw.castle;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.squid.common.store.PointsStoreCommonActivity;
import ata.squid.common.widget.CommonWarningDialog;
import ata.squid.common.widget.ItemDetailsCommonDialog;
import ata.squid.core.models.player.BankAccount;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.kaw.R;

import com.annimon.stream.Stream;

public class CastleActivity extends BaseCastleActivity implements SlotView.Listener, StoreItemsAdapter.Helper, OwnedItemsAdapter.Helper, CommonWarningDialog.WarningDialogCallback {

    /**
     * Fraction of the screen width used as the gap between room pages; a 1080px-wide screen gives
     * a 324px margin.
     */
    private static final float BETWEEN_ROOM_MARGIN_RATION = 0.3f;
    /**
     * Cell width in dp used only to choose the column count; the spacing is then worked out from
     * MARKET_CELL_REAL_DIM.
     */
    private static final int MARKET_CELL_DESIRED_DIM = 90;
    private static final int MARKET_CELL_REAL_DIM = 92;
    /**
     * Marks that no tab is selected yet, so the first selectTab call has no previous tab to clear.
     */
    private static final int NONE = -1;
    private static final int TAB_STORE = 0;
    private static final int TAB_OWNED = 1;
    /**
     * Bundle key in dialog cookies that holds one of the ACTION_* codes read back by onOkClicked.
     */
    private static final String EXTRA_ACTION = "action";
    private static final int ACTION_LEAVE = 1;
    private static final int ACTION_APPLY = 2;
    private static final int ACTION_SEE_ORACLE = 3;

    public static void start(Context context) {
        context.startActivity(new Intent(context, CastleActivity.class));
    }

    private GestureDetectorCompat gestureDetector;
    private boolean noUI = false;
    private boolean marketShown = false;
    private boolean showingBorders = false;
    private ViewPager viewPager;
    private View bottomFloatUpView;
    private View tabsView;
    private View[] tabs;
    private RecyclerView recyclerView;
    private RoomPagesAdapter roomPagesAdapter;
    private ItemsAdapter[] tabsAdapters;
    private int floatUpViewShift;
    private int selectedTab;
    private View topBar;
    private int topBarHeight;
    private View bottomBar;
    private int bottomBarHeight;
    private View bankStats;
    private View bonusStats;
    private TextView bonusAttack;
    private TextView bonusDefense;
    private TextView bonusSpyAttack;
    private TextView bonusSpyDefense;
    private View decoration;
    private View hideUIButton;
    private TextView applyButton;
    private View pageIndicatorsGroup;
    private View[] pageIndicators;
    private View marketEmptyLabel;
    /**
     * True from the start to the end of a market show or hide animation; while set,
     * dispatchTouchEvent swallows every touch.
     */
    private boolean animating;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning true consumes the event before any child sees it, so a tap during a slide
        // cannot start a second market animation.
        if (animating) {
            return true;
        }
        // In hide-UI mode the detector sees each event first so a single tap restores the UI, but
        // the event is still dispatched normally afterwards.
        if (noUI) {
            gestureDetector.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        super.onLogin();
        setContentViewWithChatShell(R.layout.activity_castle);
        topBar = findViewById(R.id.actionbar);
        topBarHeight = getResources().getDimensionPixelSize(R.dimen.actionbar_height);
        bottomBar = findViewById(R.id.mini_chat);
        bottomBarHeight = getResources().getDimensionPixelSize(R.dimen.mini_chat_height);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        roomPagesAdapter = new RoomPagesAdapter(this);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(roomPagesAdapter);
        viewPager.setClipChildren(false);
        // The margin is in pixels and is derived from the screen width, not the pager width.
        viewPager.setPageMargin((int) (metrics.widthPixels * BETWEEN_ROOM_MARGIN_RATION));
        viewPager.setPageMarginDrawable(R.drawable.bg_slot);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) viewPager.getLayoutParams();
        // Negative margins stretch the pager under the action bar and the mini chat; hideUI sets
        // them to zero and showUI puts these values back.
        params.setMargins(0, -topBarHeight, 0, -bottomBarHeight);
        viewPager.setLayoutParams(params);
        bankStats = findViewById(R.id.bank_stats);
        fillBankStatsView();
        bonusStats = findViewById(R.id.bonus_stats);
        View statsView = bonusStats.findViewById(R.id.stats);
        statsView.findViewById(R.id.current).setVisibility(View.GONE);
        bonusAttack = (TextView) statsView.findViewById(R.id.attack_bonus);
        bonusDefense = (TextView) statsView.findViewById(R.id.defense_bonus);
        View spyStatsView = bonusStats.findViewById(R.id.spy_stats);
        spyStatsView.findViewById(R.id.current).setVisibility(View.GONE);
        ((ImageView) spyStatsView.findViewById(R.id.icon)).setImageResource(R.drawable.icon_spy);
        bonusSpyAttack = (TextView) spyStatsView.findViewById(R.id.attack_bonus);
        bonusSpyDefense = (TextView) spyStatsView.findViewById(R.id.defense_bonus);
        bottomFloatUpView = findViewById(R.id.bottomView);
        // The market stays invisible until the start of a showMarket animation makes it visible.
        bottomFloatUpView.setVisibility(View.INVISIBLE);
        tabsView = bottomFloatUpView.findViewById(R.id.tabs);
        tabs = new View[2];
        tabs[TAB_STORE] = tabsView.findViewById(R.id.tab_store);
        tabs[TAB_OWNED] = tabsView.findViewById(R.id.tab_owned);
        tabsAdapters = new ItemsAdapter[2];
        tabsAdapters[TAB_STORE] = new StoreItemsAdapter(this);
        tabsAdapters[TAB_OWNED] = new OwnedItemsAdapter(this);
        recyclerView = (RecyclerView) bottomFloatUpView.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        int desiredCellPixelWidth = dpToPixel(MARKET_CELL_DESIRED_DIM);
        int realCellPixelWidth = dpToPixel(MARKET_CELL_REAL_DIM);
        // Columns are as many 90dp cells as fit; a 1070px screen at 160dpi gives 1070 / 90 = 11
        // columns.
        int colNum = metrics.widthPixels / desiredCellPixelWidth;
        recyclerView.setLayoutManager(new GridLayoutManager(this, colNum));
        // Leftover width after placing cells at their real 92dp size: for the example, 1070 - 92 *
        // 11 = 58px, which the decoration then shares out.
        int diff = metrics.widthPixels - realCellPixelWidth * colNum;
        if (diff > 0) {
            // Each cell gets the space on both its left and right sides, so the per-side inset is
            // diff / (2 * colNum): 58 / 22 = 2px, with the remainder dropped by integer division.
            recyclerView.addItemDecoration(new SpacesItemDecoration(diff / (colNum * 2)));
        }
        marketEmptyLabel = bottomFloatUpView.findViewById(R.id.market_empty_label);
        // Reset before selectTab so it skips clearing a previous tab at index -1.
        selectedTab = NONE;
        selectTab(TAB_STORE);
        // Runs on every layout pass and is never removed, so floatUpViewShift always holds the
        // current grid plus tab-strip height, the distance that slides the market fully below the
        // screen.
        bottomFloatUpView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            int height = recyclerView.getHeight();
            floatUpViewShift = height + tabsView.getHeight();
        });
        decoration = findViewById(R.id.decoration);
        hideUIButton = decoration.findViewById(R.id.btn_hide_ui);
        hideUIButton.setOnClickListener(v -> hideUI());
        // A long press toggles debug borders on the room pages and consumes the click.
        hideUIButton.setOnLongClickListener(v -> {
            showingBorders = !showingBorders;
            roomPagesAdapter.showDebugBorders(showingBorders);
            return true;
        });
        applyButton = (TextView) findViewById(R.id.btn_apply);
        pageIndicatorsGroup = decoration.findViewById(R.id.page_indicators);
        pageIndicators = new View[] {
                pageIndicatorsGroup.findViewById(R.id.indicator1),
                pageIndicatorsGroup.findViewById(R.id.indicator2),
                pageIndicatorsGroup.findViewById(R.id.indicator3)
        };
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Starts at 0, so the first onPageSelected fades the first indicator out.
            int selected;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                View currentView = pageIndicators[position];
                // The alpha is squared so the cross-fade is not linear: at offset 0.5 the current
                // indicator is at 0.75 and the next at 0.25.
                currentView.setAlpha(1 - positionOffset * positionOffset);
                // The last indicator has no next one to fade in.
                if (position < pageIndicators.length - 1) {
                    View nextView = pageIndicators[position + 1];
                    nextView.setAlpha(positionOffset * positionOffset);
                }
            }

            @Override
            public void onPageSelected(int position) {
                pageIndicators[selected].setAlpha(0);
                pageIndicators[position].setAlpha(1);
                selected = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
        // Opens on page index 1, matching the second of the three indicators.
        viewPager.setCurrentItem(1);
        gestureDetector = new GestureDetectorCompat(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                showUI();
                return true;
            }
        });
    }

    /**
     * Shows details for the unapplied item if there is one, otherwise for the item in use; an
     * empty slot does nothing.
     */
    @Override
    public void onLongClick(SlotView slotView) {
        SlotState slotState = slotView.getSlotState();
        Item item = slotState.getUnapplied();
        if (item == null) {
            item = slotState.getInUse();
            if (item == null) {
                return;
            }
        }
        ItemDetailsCommonDialog.showItemDetails(item.id, false, false, getSupportFragmentManager());
    }

    @Override
    public void onMarketButtonClick(SlotView slotView) {
        showMarket(slotView.getSlotState(), slotView);
    }

    /**
     * With null cookies or no action key the action stays 0, which matches no case; the method
     * returns true in every case.
     */
    @Override
    public boolean onOkClicked(Bundle cookies) {
        int action = 0;
        if (cookies != null) {
            action = cookies.getInt(EXTRA_ACTION, 0);
        }
        switch (action) {
            case ACTION_APPLY:
                CastleManager.getInstance().applyChanges();
                break;
            case ACTION_LEAVE:
                finish();
                break;
            case ACTION_SEE_ORACLE:
                startActivity(ActivityUtils.appIntent(PointsStoreCommonActivity.class));
                break;
        }
        return true;
    }

    @Override
    protected void onStateChange(CastleManager.State prevState, CastleManager.State newState) {
        // Balances are re-read only when the previous state was Buying.
        if (prevState == CastleManager.State.Buying) {
            fillBankStatsView();
        }
    }

    /**
     * Reads the bank account twice and formats gold balance and nobility points with no decimals
     * into the icon and label rows.
     */
    private void fillBankStatsView() {
        View view = bankStats.findViewById(R.id.gold);
        ((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.gold);
        String gold = Utility.formatDecimal(core.accountStore.getBankAccount().getBalance(), false, 0);
        ((TextView) view.findViewById(R.id.label)).setText(gold);
        view = bankStats.findViewById(R.id.nobility);
        ((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.nobility);
        String nobility = Utility.formatDecimal(core.accountStore.getBankAccount().getPoints(), false, 0);
        ((TextView) view.findViewById(R.id.label)).setText(nobility);
    }

    /**
     * Both currencies must be covered; an equal balance is enough.
     */
    private boolean hasEnough(long gold, int nobility) {
        BankAccount account = core.accountStore.getBankAccount();
        return account.getBalance() >= gold && account.getPoints() >= nobility;
    }

    /**
     * Reverses showMarket: the panel slides down by floatUpViewShift, the pager returns to
     * translation 0, and the decorations fade back in.
     */
    public void hideMarket(View view) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(bottomFloatUpView, "translationY", 0, floatUpViewShift),
                ObjectAnimator.ofFloat(viewPager, "translationY", 0),
                AnimationHelper.fadeIn(roomPagesAdapter.getDecorationViews(), decoration));
        // Bank stats were slid in only for the store tab, so they are slid out only in that case.
        if (selectedTab == TAB_STORE) {
            set.play(animateBankStatsView(false));
        }
        set.addListener(new SimpleAnimatorListener(() -> {
            animating = true;
            // Decoration is made visible at the start so the fade-in can be seen, and the panel is
            // removed from layout only once the slide has finished.
            decoration.setVisibility(View.VISIBLE);
        }, () -> {
            animating = false;
            bottomFloatUpView.setVisibility(View.GONE);
        }));
        set.start();
        // Set at once, not at the end of the animation, so a back press during the slide already
        // treats the market as closed.
        marketShown = false;
    }

    /**
     * Funds are checked before confirming; the dialog's OK returns the ACTION_APPLY cookie to
     * onOkClicked, which applies the changes.
     */
    public void onApplyChangesClicked(View view) {
        CastleManager.Cost cost = castleManager.getUnappliedChangesCost();
        if (hasEnough(cost.gold, cost.nobility)) {
            Bundle cookies = new Bundle();
            cookies.putInt(EXTRA_ACTION, ACTION_APPLY);
            ConfirmationDialog.instance(cost.gold, cost.nobility, cookies).show(getSupportFragmentManager(), "confirmation");
        } else {
            showInsufficientFundsPopUp();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first restores a hidden UI, then closes the market, then warns about unapplied
        // changes, and only then leaves.
        if (noUI) {
            showUI();
        } else if (marketShown) {
            hideMarket(null);
        } else if (hasUnappliedChanges()) {
            Bundle cookies = new Bundle();
            cookies.putInt(EXTRA_ACTION, ACTION_LEAVE);
            CommonWarningDialog dialog = CommonWarningDialog.instance("Are you sure?", "You will lose any unapplied changes to your Furnishings.", true, cookies);
            dialog.show(getSupportFragmentManager(), "leave_confirmation");
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDialogDismiss() {
        // Rebinds every cell of the adapter currently on the grid, only while the market is open.
        if (marketShown) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public void showItemDetailsPopup(SlotState slotState, Item item) {
        ItemDetailsCommonDialog dialog = ItemDetailsCommonDialog.showItemDetails(item.id, false, false, getSupportFragmentManager());
        // Inflated without a parent, which is what the InflateParams suppression covers.
        View buyButton = LayoutInflater.from(this).inflate(R.layout.buy_button, null);
        buyButton.findViewById(R.id.button).setOnClickListener(v -> {
            // The details dialog is dismissed before the fund check, so the insufficient-funds
            // warning appears on its own.
            dialog.dismiss();
            // item.cost is checked as gold and item.pointsCost as nobility.
            if (hasEnough(item.cost, item.pointsCost)) {
                CastleManager.getInstance().buy(slotState, item);
            } else {
                showInsufficientFundsPopUp();
            }
        });
        dialog.setFooterView(buyButton);
    }

    private void showInsufficientFundsPopUp() {
        Bundle cookies = new Bundle();
        // Its OK returns ACTION_SEE_ORACLE, which opens the points store.
        cookies.putInt(EXTRA_ACTION, ACTION_SEE_ORACLE);
        CommonWarningDialog.instance("Insufficient funds",
                "The oracle can help. Want to visit her?",
                true,
                cookies).show(getSupportFragmentManager(), "insufficient_funds");
    }

    public void showMarket(SlotState slotState, SlotView slotView) {
        // Both adapters get the slot, so switching tabs while the market is open still lists items
        // for the same slot.
        Stream.of(tabsAdapters).forEach(adapter -> adapter.setSlotState(slotState));
        marketEmptyLabel.setVisibility(recyclerView.getAdapter().getItemCount() > 0 ? View.GONE : View.VISIBLE);
        int up = slotView.getTop();
        int center = up + slotView.getHeight() / 2;
        // Height of the room area left visible between the bars once the grid covers the bottom.
        int maxViewPagerShift = viewPager.getHeight() - topBarHeight - bottomBarHeight - recyclerView.getHeight();
        // Moves the pager so the slot centre sits in the middle of that area, clamped between
        // -(grid height + bottom bar height) and the top bar height. With pager 1800, bars 150 and
        // 120, grid 600 and slot centre 1200: area 930, target 150 + 465 - 1200 = -585, inside the
        // lower bound of -720.
        float viewPagerTo = Math.min(
                Math.max(topBarHeight + maxViewPagerShift / 2 - center, -recyclerView.getHeight() - bottomBarHeight),
                topBarHeight);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(bottomFloatUpView, "translationY", floatUpViewShift, 0),
                ObjectAnimator.ofFloat(viewPager, "translationY", viewPagerTo),
                AnimationHelper.fadeOut(roomPagesAdapter.getDecorationViews(), decoration));
        if (selectedTab == TAB_STORE) {
            set.play(animateBankStatsView(true));
        }
        // The panel becomes visible at the start and the decoration is removed from layout at the
        // end, once it has faded out.
        set.addListener(new SimpleAnimatorListener(() -> {
            animating = true;
            bottomFloatUpView.setVisibility(View.VISIBLE);
        }, () -> {
            animating = false;
            decoration.setVisibility(View.GONE);
        }));
        set.start();
        marketShown = true;
    }

    @Override
    public void showOwnedItemDetails(SlotState slotState, Item item) {
        // Opens a separate activity for the item, keyed by the slot's equipment location and the
        // item's base id.
        OwnedCastleItemDetailsActivity.start(this, slotState.slot.equipmentLocation, item.baseId);
    }

    public void onTabClicked(View view) {
        switch (view.getId()) {
            case R.id.tab_store:
                // Bank stats animate only when the tab actually changed; the store tab shows them
                // and the owned tab hides them.
                if (selectTab(TAB_STORE)) {
                    animateBankStatsView(true).start();
                }
                break;
            case R.id.tab_owned:
                if (selectTab(TAB_OWNED)) {
                    animateBankStatsView(false).start();
                }
                break;
        }
    }

    @Override
    protected void onUnappliedChangesCountChange(int prevCount, int newCount) {
        if (newCount > 0) {
            // The label is refreshed on every positive count, even when no animation follows.
            applyButton.setText(String.format("Apply Changes (%d)", newCount));
        }
        // Only a change that has zero on one side moves the button; a change such as 2 to 3 only
        // updates the text.
        if (newCount != 0 && prevCount != 0) {
            return;
        }
        // True when the button is appearing: it slides up from its own height to 0 while the
        // hide-UI button and the page indicators rise by the same amount; otherwise each moves the
        // reverse way.
        boolean cameToZero = prevCount == 0;
        int delta = applyButton.getHeight();
        AnimatorSet set = new AnimatorSet();
        set.play(ObjectAnimator.ofFloat(applyButton, "translationY", cameToZero ? delta : 0, cameToZero ? 0 : delta));
        set.play(ObjectAnimator.ofFloat(hideUIButton, "translationY", cameToZero ? -delta : 0));
        set.play(ObjectAnimator.ofFloat(pageIndicatorsGroup, "translationY", cameToZero ? -delta : 0));
        set.addListener(new SimpleAnimatorListener(() -> {
            if (cameToZero) {
                applyButton.setVisibility(View.VISIBLE);
            } else {
                // Padding is cleared at the start of the hide and set to the button height at the
                // end of the show, so the last grid row is not covered while the button is on
                // screen.
                recyclerView.setPadding(0, 0, 0, 0);
            }
        }, () -> {
            if (!cameToZero) {
                applyButton.setVisibility(View.GONE);
            } else {
                recyclerView.setPadding(0, 0, 0, applyButton.getHeight());
            }
        }));
        set.start();
    }

    @Override
    protected void onUnappliedChangesStatsDifferenceChange(CastleManager.Stats prevDiff, CastleManager.Stats newDiff) {
        // Bonus texts are updated whenever there is a difference, even when bonusStats stays
        // visible and nothing animates.
        if (!newDiff.isEmpty()) {
            showStatsChange(newDiff.getAttack(), bonusAttack);
            showStatsChange(newDiff.getDefense(), bonusDefense);
            showStatsChange(newDiff.getSpyAttack(), bonusSpyAttack);
            showStatsChange(newDiff.getSpyDefense(), bonusSpyDefense);
        }
        if (prevDiff.isEmpty() || newDiff.isEmpty()) { // otherwise the bonus stats stay visible and there is no need to hide or show
            // True when the stats were empty before, so bonusStats is appearing; false when it is
            // disappearing.
            boolean headBecameEmpty = prevDiff.isEmpty();
            Animator appearingAnimator;
            // With bank stats on screen, bonusStats fades in place below them; without them, it
            // slides down from one height above its spot or back up.
            if (bankStats.getVisibility() == View.VISIBLE) {
                if (headBecameEmpty) {
                    bonusStats.setTranslationY(bankStats.getHeight()); // hide under bankStats
                }
                appearingAnimator = ObjectAnimator.ofFloat(bonusStats, "alpha", headBecameEmpty ? 0 : 1, headBecameEmpty ? 1 : 0);
            } else {
                int delta = bonusStats.getHeight();
                appearingAnimator = ObjectAnimator.ofFloat(bonusStats, "translationY",
                        headBecameEmpty ? -delta : 0,
                        headBecameEmpty ? 0 : -delta);
            }
            appearingAnimator.addListener(new SimpleAnimatorListener(() -> {
                if (headBecameEmpty) {
                    bonusStats.setVisibility(View.VISIBLE);
                }
            }, () -> {
                if (!headBecameEmpty) {
                    bonusStats.setVisibility(View.GONE);
                }
            }));
            appearingAnimator.start();
        }
    }

    /**
     * Returns an animator that has not been started; callers either start it or add it to a larger
     * set.
     */
    private Animator animateBankStatsView(boolean appear) {
        AnimatorSet appearingAnimator = new AnimatorSet();
        appearingAnimator.play(ObjectAnimator.ofFloat(bankStats, "translationY",
                appear ? -bankStats.getHeight() : 0,
                appear ? 0 : -bankStats.getHeight()));
        if (bonusStats.getVisibility() == View.VISIBLE) {
            // When visible, bonusStats moves down by its own height as bank stats appear and back
            // up to 0 as they leave.
            appearingAnimator.play(ObjectAnimator.ofFloat(bonusStats, "translationY",
                    appear ? 0 : bonusStats.getHeight(),
                    appear ? bonusStats.getHeight() : 0));
        }
        appearingAnimator.addListener(new SimpleAnimatorListener(() -> {
            if (appear) {
                bankStats.setVisibility(View.VISIBLE);
            }
        }, () -> {
            if (!appear) {
                bankStats.setVisibility(View.INVISIBLE); // fills column with empty space
            }
        }));
        return appearingAnimator;
    }

    /**
     * noUI is set at once so taps go to the gesture detector; bars and pager margins change only
     * after the fade so the rooms do not jump mid-fade.
     */
    private void hideUI() {
        roomPagesAdapter.setShowDecoration(false);
        noUI = true;
        // Fades out the decorations, bonus stats and apply button together.
        Animator fadeOutAnimator = AnimationHelper.fadeOut(roomPagesAdapter.getDecorationViews(), decoration, bonusStats, applyButton);
        fadeOutAnimator.addListener(new SimpleAnimatorListener(null, () -> {
            topBar.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) viewPager.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            viewPager.setLayoutParams(layoutParams);
        }));
        fadeOutAnimator.start();
    }

    private void showUI() {
        roomPagesAdapter.setShowDecoration(true);
        noUI = false;
        // Bonus stats are faded in only when unapplied changes alter the stats, and the apply
        // button only when there are unapplied changes.
        Animator fadeInAnimator = AnimationHelper.fadeIn(roomPagesAdapter.getDecorationViews(), decoration,
                unappliedChangesCauseStatsDifference() ? bonusStats : null,
                hasUnappliedChanges() ? applyButton : null);
        fadeInAnimator.addListener(new SimpleAnimatorListener(() -> {
            topBar.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);
            // Restores the bars and the negative pager margins at the start of the fade, undoing
            // hideUI's layout change.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) viewPager.getLayoutParams();
            layoutParams.setMargins(0, -topBarHeight, 0, -bottomBarHeight);
            viewPager.setLayoutParams(layoutParams);
        }, null));
        fadeInAnimator.start();
    }

    /**
     * Returns false when the tab is already selected, which lets onTabClicked skip replaying the
     * bank stats animation.
     */
    private boolean selectTab(int tab) {
        if (tabs[tab].isSelected()) {
            return false;
        }
        if (selectedTab >= 0) {
            tabs[selectedTab].setSelected(false);
            tabs[selectedTab].setBackgroundResource(R.drawable.bg_tab);
        }
        selectedTab = tab;
        tabs[tab].setSelected(true);
        tabs[selectedTab].setBackgroundResource(R.drawable.bg_tab_selected);
        ItemsAdapter adapter = tabsAdapters[tab];
        recyclerView.setAdapter(adapter);
        // The empty label follows the newly attached adapter's item count.
        if (adapter.getItemCount() > 0) {
            marketEmptyLabel.setVisibility(View.GONE);
        } else {
            marketEmptyLabel.setVisibility(View.VISIBLE);
        }
        return true;
    }

    /**
     * Gives each grid cell the same left and right inset; top and bottom offsets are left
     * unchanged.
     */
    private class SpacesItemDecoration extends RecyclerView.ItemDecoration {

        int space;

        SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.right = outRect.left = space;
        }
    }

    /**
     * Zero counts as a gain: it shows as "+0" in yellow. A negative delta such as -250 shows "-"
     * followed by 250 formatted by Utility.formatDecimal, in red.
     */
    private void showStatsChange(long delta, TextView textView) {
        String absSigned = Utility.formatDecimal(Math.abs(delta), false, 0);
        String labelText;
        int color;
        if (delta >= 0) {
            labelText = "+$".replace("$", absSigned);
            color = getResources().getColor(R.color.text_yellow);
        } else {
            labelText = "-$".replace("$", absSigned);
            color = getResources().getColor(R.color.text_red);
        }
        textView.setText(labelText);
        textView.setTextColor(color);
    }

    /**
     * Converts dp to pixels with density dpi / 160 and truncates: 90dp at 480dpi is 270px.
     */
    private int dpToPixel(float dp){
        return (int) (dp * (getResources().getDisplayMetrics().densityDpi / 160f));
    }
}
