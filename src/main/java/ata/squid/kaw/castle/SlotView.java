/*
 * Displays one castle slot: an image of the item shown in it, a hidden title used for debugging
 * and, for the player's own castle, a market button topped by a "new" icon. customInit builds
 * these children from the XML attributes and looks up the slot's SlotState from CastleManager; the
 * view observes that state and redraws in update, preferring the unapplied item over the one in
 * use. Observation is renewed on attach and dropped on detach. The button group may be moved into
 * an outside decorations layer and is positioned in onSizeChanged from fractional coordinates; its
 * clicks and the view's long clicks go to a weakly held listener.
 */
package ata.squid.kaw.castle;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ata.squid.common.R;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.tech_tree.Item;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

// TODO: animation on tap?
public class SlotView extends FrameLayout implements View.OnClickListener, View.OnLongClickListener, Observer {
  private static final String TAG = SlotView.class.getSimpleName();

  /**
   * Sizes in dp, converted through dpToPixel.
   */
  private static final float MARKET_BTN_DIM = 52.5f;
  private static final int MARKET_BTN_PADDING = 5;
  private static final int NEW_ICON_WIDTH = 56;
  private static final int NEW_ICON_HEIGHT = 37;
  private static final int BTN_ICON_VERTICAL_OVERLAPPING = 10;

  private ImageView mImage;
  private TextView mTitleView;
  private float mChangeButtonPosX,mChangeButtonPosY;
  private ImageView mMarketButton;
  private ImageView mIconNew;
  private LinearLayout mDecoration;
  private FrameLayout mOutsideDecorationsLayer;
  /**
   * Held weakly so this view does not keep the listener alive; cleared once the listener has been
   * collected.
   */
  private WeakReference<Listener> mListenerRef;
  private SlotState slotState;
  private Drawable defaultImage;
  /**
   * Passed to fetchItemDisplayImage to choose which part of the item image this slot shows.
   */
  private int displayImagePart;

  /**
   * Without attributes customInit is not run, so this view gets no image, title or decoration.
   */
  public SlotView(Context context) {
    super(context);
  }

  public SlotView(Context context, AttributeSet attrs) {
    super(context, attrs);
    customInit(attrs);
  }

  public SlotView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    customInit(attrs);
  }

  public SlotView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    customInit(attrs);
  }

  private void customInit(AttributeSet attrs) {
    if ( attrs == null ) return;

    Context context = getContext();
    TypedArray a= context.getTheme().obtainStyledAttributes(
        attrs,
        R.styleable.SlotView,
        0, 0);

    try {
      // the image view
      FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

      mImage = new ImageView( context );
      mImage.setScaleType( ImageView.ScaleType.FIT_XY );
      addView(mImage);

      // The drawable at attribute index 5 is shown whenever the slot has no item to display.
      defaultImage = a.getDrawable(5);
      mImage.setImageDrawable( defaultImage );

      // parse position values
      mChangeButtonPosX = a.getFloat( 1, Float.NaN );
      mChangeButtonPosY = a.getFloat( 2, Float.NaN);

      Drawable drawable;
      // Both positions default to NaN, so the button group is built only when both are set and the
      // view is in the layout editor or the active castle is the player's own; otherwise
      // mDecoration stays null and all decoration code is skipped.
      if ((isInEditMode() || CastleManager.getInstance().isActiveCastleOwn()) && !Float.isNaN(mChangeButtonPosX) &&
          !Float.isNaN(mChangeButtonPosY)) {
        // add market button
        mMarketButton = new ImageView(context );
        int dm = dpToPixel( MARKET_BTN_PADDING );
        mMarketButton.setPadding( dm, dm, dm, dm );
        drawable = a.getDrawable( 0 );
        mMarketButton.setImageDrawable( drawable );
        mMarketButton.setOnClickListener( this );

        // new icon view
        mIconNew = new ImageView(context);
        mIconNew.setImageResource(ata.squid.kaw.R.drawable.ic_new);
        mIconNew.setVisibility( GONE );

        // add a linear layout to contain the two
        mDecoration = new LinearLayout( context );
        mDecoration.setOrientation(LinearLayout.VERTICAL);
        mDecoration.setGravity( Gravity.CENTER_HORIZONTAL  );
        LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(
          dpToPixel(NEW_ICON_WIDTH), dpToPixel(NEW_ICON_HEIGHT)          );
        // The negative bottom margin pulls the market button up so it overlaps the icon by 10 dp.
        llparams.setMargins( 0, 0, 0, -dpToPixel( BTN_ICON_VERTICAL_OVERLAPPING ) );
        mDecoration.addView(mIconNew, llparams );
        mDecoration.addView( mMarketButton, new LinearLayout.LayoutParams(
          dpToPixel( MARKET_BTN_DIM ), dpToPixel( MARKET_BTN_DIM ) ) );
        addView(mDecoration, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
      }

      // add a text view
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        // Four-argument constructor, available from Lollipop, applies SlotTitle as the default
        // style resource.
        mTitleView = new TextView(context, null, 0, ata.squid.kaw.R.style.SlotTitle);
      } else {
        mTitleView = new TextView(context, null, ata.squid.kaw.R.style.SlotTitle);
      }
      addView(mTitleView, layout);

      String sTxt = a.getString(6);
      mTitleView.setText(sTxt);
      // The title stays hidden until debug borders are switched on.
      mTitleView.setVisibility(GONE);

      int slotId = a.getInteger(4, 0);
      displayImagePart = a.getInteger(3, 0);
      if (!isInEditMode()) {
        // In the layout editor slotState stays null, and update returns before touching it.
        slotState = CastleManager.getInstance().getSlotState(slotId);
        slotState.addObserver(this);
      }
      update(slotState, null);
    } finally {
      a.recycle();
    }

    // Lets the decoration extend past this view's bounds while it is still a child here.
    setClipChildren(false);
    setOnLongClickListener(this);
  }

  int dpToPixel(float dp){
    // Scales by densityDpi over 160; at 480 dpi, 52.5 dp gives 157.5, truncated to 157 px.
    return (int) (dp * (getResources().getDisplayMetrics().densityDpi / 160f));
  }

  public SlotState getSlotState() {
    return slotState;
  }

  @Override
  public void onClick(View v) {
    Listener listener = mListenerRef != null ? mListenerRef.get() : null;
    if (listener != null) {
      listener.onMarketButtonClick(this);
    } else {
      // Drops the stale reference once the listener has been collected.
      mListenerRef = null;
    }
  }

  @Override
  public boolean onLongClick(View v) {
    Listener listener = mListenerRef != null ? mListenerRef.get() : null;
    if (listener != null) {
      listener.onLongClick(this);
    } else {
      mListenerRef = null;
    }
    // Returning true consumes the long press, so no click follows it.
    return true;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (slotState != null) {
      // Observable ignores an observer already registered, so this repeat of customInit's
      // registration is harmless, and the update call catches changes made while the view was
      // detached.
      slotState.addObserver(this);
      update(slotState, null);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    if (slotState != null) {
      // Stops a detached view from being redrawn and keeps the shared state from holding it.
      slotState.deleteObserver(this);
    }
    super.onDetachedFromWindow();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    if ( mDecoration != null ) {
      int btnWidth = dpToPixel( MARKET_BTN_DIM );
      int iconWidth = dpToPixel(NEW_ICON_WIDTH);
      int decorationWidth = Math.max(btnWidth, iconWidth);
      int height = dpToPixel( MARKET_BTN_DIM ) + dpToPixel( NEW_ICON_HEIGHT ) - dpToPixel( BTN_ICON_VERTICAL_OVERLAPPING );
      // Centers the group on the fractional position; with w = 1000, posX 0.5 and a 168 px group
      // width at 480 dpi, left = 500 - 84 = 416.
      int left = (int) ( w * mChangeButtonPosX - decorationWidth / 2 );
      int top = (int) (h * mChangeButtonPosY - height / 2);
      if (isInEditMode() && mOutsideDecorationsLayer == null) {
        setOutsideDecorationsLayer((FrameLayout)((View)getParent()).findViewById( ata.squid.kaw.R.id.decorations ));
      }
      // In the outside layer the margins are measured from the parent, so this view's own left and
      // top are added.
      if (mOutsideDecorationsLayer != null ) {
        left += getLeft();
        top += getTop();
      }
      FrameLayout.LayoutParams lpf = (FrameLayout.LayoutParams) mDecoration.getLayoutParams();
      lpf.setMargins( left, top, 0, 0 );
      mDecoration.setLayoutParams( lpf );
    }
  }

  void setListener( Listener listener ) {
    mListenerRef = new WeakReference<>(listener);
  }

  /**
   * The layer must be non-null whenever a decoration exists, since the group is moved into it at
   * once.
   */
  void setOutsideDecorationsLayer(FrameLayout externalDecorationLayer) {
    mOutsideDecorationsLayer = externalDecorationLayer;
    if (mDecoration != null) {
      removeView(mDecoration);
      externalDecorationLayer.addView(mDecoration);
    }
  }

  void showDebugBorders(boolean show) {
    mTitleView.setVisibility(show ? VISIBLE : GONE);
  }

  @Override
  public void update(Observable observable, Object o) {
    if (isInEditMode()) {
      mImage.setImageDrawable(defaultImage);
      return;
    }
    Item unapplied = slotState.getUnapplied();
    if (mDecoration != null) {
      // Selected marks a pending preview; the "new" icon is hidden on every update.
      mMarketButton.setSelected(unapplied != null);
      mIconNew.setVisibility(GONE);
    }
    Item toShowInSlot = unapplied != null ? unapplied : slotState.getInUse();
    if (toShowInSlot == null) {
      mImage.setImageDrawable(defaultImage);
    } else {
      // Fetched by base id, so every level of the same base item shows the same image.
      SquidApplication.sharedApplication.mediaStore.fetchItemDisplayImage(toShowInSlot.baseId, displayImagePart, false,
        mImage, null, true);
    }
  }

  interface Listener {
    void onLongClick(SlotView slotView);

    void onMarketButtonClick(SlotView slotView);
  }

}
