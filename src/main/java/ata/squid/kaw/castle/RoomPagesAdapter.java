/*
 * Supplies a ViewPager with three castle room pages, inflating each room layout on demand and
 * wiring every SlotView found in it to the shared listener, the current debug-border flag and the
 * page's decorations frame. Pages are kept by position and slots by view id, both through weak
 * references, so getDecorationViews and showDebugBorders reach only views still alive without
 * keeping them in memory. The showDecoration flag is read only while a page is instantiated, so
 * setShowDecoration affects pages created afterwards.
 */
package ata.squid.kaw.castle;

import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import ata.squid.kaw.R;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

class RoomPagesAdapter extends PagerAdapter {
  private static final String TAG = RoomPagesAdapter.class.getSimpleName();

  /**
   * Array order fixes page positions: 0 is the armoury, 1 the throne room, 2 the pet room, and
   * getCount returns 3.
   */
  private static final int[] ROOMS = new int[] { R.layout.room_armoury, R.layout.room_throne, R.layout.room_pet };

  // map of positions and views (layouts containing all the SlotViews)
  private SparseArray<WeakReference<View>> pages = new SparseArray<>();

  /**
   * Entries are never removed in destroyItem; their references simply clear once the slot views
   * are collected, and a later slot with the same id replaces the earlier entry.
   */
  private SparseArray<WeakReference<SlotView>> slots = new SparseArray<>(); // map of slotIds and SlotViews; used for setting debug mode

  private final SlotView.Listener listener;

  private boolean showDecoration = true;
  private boolean showDebugBorders = false;

  RoomPagesAdapter(SlotView.Listener listener) {
    this.listener = listener;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    Log.d(TAG, "destroyItem, position=" + position);
    // No entry means the page was never instantiated or was already destroyed, so there is nothing
    // to remove.
    WeakReference<View> viewReference = pages.get(position);
    if (viewReference == null) {
      return;
    }
    View view = viewReference.get();
    if (view != null) {
      container.removeView(view);
    }
    // The entry is dropped even when the view was already collected, so getDecorationViews stops
    // seeing this position.
    pages.remove(position);
  }

  @Override
  public int getCount() {
    return ROOMS.length;
  }

  /**
   * Skips pages whose view has been collected or that have no decorations frame; the set keeps
   * each frame once.
   */
  Set<View> getDecorationViews() {
    Set<View> views = new HashSet<>();
    for (int i = 0; i < pages.size(); ++i) {
      View view = null;
      WeakReference<View> viewRef = pages.valueAt(i);
      if (viewRef != null) {
        view = viewRef.get();
      }
      View decorationsFrame;
      if (view != null) {
        decorationsFrame = view.findViewById(R.id.decorations);
        if (decorationsFrame != null) {
          views.add(decorationsFrame);
        }
      }
    }
    return views;
  }

  @NonNull
  @Override
  public Object instantiateItem(@NonNull ViewGroup container, int position) {
    Log.d(TAG, "instantiateItem, position=" + position);
    View view = LayoutInflater.from(container.getContext()).inflate(ROOMS[position], null /* no LayoutParams */);
    if (view instanceof ViewGroup) {
      FrameLayout decorationsFrame = view.findViewById(R.id.decorations);
      // Breadth-first walk of the inflated tree; because the SlotView check comes first, a
      // SlotView is never descended into even though it is itself a ViewGroup.
      LinkedList<ViewGroup> levelOfGroups = new LinkedList<>();
      levelOfGroups.offer( (ViewGroup) view );
      while (!levelOfGroups.isEmpty()) {
        ViewGroup group = levelOfGroups.poll();
        for (int i = 0; i < group.getChildCount(); ++i) {
          View child = group.getChildAt(i);
          if (child instanceof SlotView) {
            SlotView slotView = (SlotView) child;
            slots.put(slotView.getId(), new WeakReference<>(slotView));
            slotView.setListener(listener);
            slotView.showDebugBorders(showDebugBorders);
            // Moves the slot's market-button decoration into the page-wide frame so it can draw
            // outside the slot's own bounds.
            slotView.setOutsideDecorationsLayer(decorationsFrame);
            // Runs once per slot found, so a page with no SlotView keeps the frame visibility from
            // its layout.
            decorationsFrame.setVisibility(showDecoration ? View.VISIBLE : View.GONE);
          } else if (child instanceof ViewGroup) {
            levelOfGroups.offer((ViewGroup) child);
          }
        }
      }
    }
    pages.put(position, new WeakReference<>(view));
    view.setTag(position);
    container.addView(view);
    // The view itself is the page key object, which isViewFromObject matches by identity.
    return view;
  }

  void setShowDecoration(boolean show) {
    showDecoration = show;
  }

  /**
   * The flag is stored for pages instantiated later and also pushed at once to every slot still
   * alive.
   */
  void showDebugBorders(boolean show) {
    showDebugBorders = show;
    for (int i = 0; i < slots.size(); ++i) {
      SlotView slotView = null;
      WeakReference<SlotView> slotViewRef = slots.valueAt(i);
      if (slotViewRef != null) {
        slotView = slotViewRef.get();
      }
      if (slotView != null) {
        slotView.showDebugBorders(show);
      }
    }
  }

  @Override
  public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
    return view == object;
  }
}
