/*
 * Makes a horizontal scroll view move in whole pages. The caller sets the page width and page
 * count, and every snap, fling and scrollToPage works from those two fields. Each touch goes to a
 * GestureDetector first, and a fling moves one page. If no fling is taken, lifting or cancelling
 * the touch snaps to the nearest page. onInterceptTouchEvent also passes events to the detector,
 * so gestures that begin over child views can still count as flings.
 */
package ata.common;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

public class PagedHorizontalScrollView extends HorizontalScrollView {
	/**
	 * A fling changes page only when the finger travels more than 5 px in that direction and moves
	 * faster than 300 horizontally.
	 */
	private static final int SWIPE_MIN_DISTANCE = 5;
	private static final int SWIPE_THRESHOLD_VELOCITY = 300;
	/**
	 * Index of the current page. Snaps and flings update it.
	 */
	int mActiveFeature = 0;
	int numPages;
	int pageWidth;
	GestureDetector gestureDetector;
	View.OnTouchListener scrollListener;

	public int getNumPages() {
		return numPages;
	}
	
	
	public PagedHorizontalScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		gestureDetector = new GestureDetector(this.getContext(), new PagingGestureDetector());
		scrollListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// The detector returns true for down events, because onDown returns true, and for
				// flings it accepts. Those events are consumed here and do not reach the snap
				// branch.
				if (gestureDetector.onTouchEvent(event)) {
					return true;
				}
				else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					int scrollX = getScrollX();
					// Rounds to the nearest page. With width 400 and scrollX 700, (700 + 200) /
					// 400 = 2, so the view scrolls to 800. pageWidth must be non-zero here because
					// it is a divisor.
					mActiveFeature = ((scrollX + (pageWidth / 2)) / pageWidth);
					smoothScrollTo(mActiveFeature * pageWidth, 0);
					return true;
				}
				return false;
			}
		};
		setOnTouchListener(this.scrollListener);
	}
	
	public PagedHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(this.getContext(), new PagingGestureDetector());
		scrollListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (gestureDetector.onTouchEvent(event)) {
					return true;
				}
				else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					int scrollX = getScrollX();
					mActiveFeature = ((scrollX + (pageWidth / 2)) / pageWidth);
					smoothScrollTo(mActiveFeature * pageWidth, 0);
					return true;
				}
				return false;
			}
		};
		setOnTouchListener(this.scrollListener);
	}
	
	public PagedHorizontalScrollView(Context context) {
		super(context);
		
		gestureDetector = new GestureDetector(this.getContext(), new PagingGestureDetector());
		scrollListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (gestureDetector.onTouchEvent(event)) {
					return true;
				}
				else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					int scrollX = getScrollX();
					mActiveFeature = ((scrollX + (pageWidth / 2)) / pageWidth);
					smoothScrollTo(mActiveFeature * pageWidth, 0);
					return true;
				}
				return false;
			}
		};
		setOnTouchListener(this.scrollListener);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The detector only watches here. Whether to intercept is still decided by super.
		gestureDetector.onTouchEvent(ev);
		return super.onInterceptTouchEvent(ev);
	}
	
	

	public void scrollToPage(int pageNumber) {
		// Clamps the index into 0 to numPages-1. With 4 pages, -1 becomes 0 and 9 becomes 3.
		pageNumber = Math.max(0, pageNumber);
		pageNumber = Math.min(numPages-1, pageNumber);
		scrollTo(pageNumber*pageWidth, 0);
	}
	public void smoothScrollToPage(int pageNumber) {
		pageNumber = Math.max(0, pageNumber);
		pageNumber = Math.min(numPages-1, pageNumber);
		smoothScrollTo(pageNumber*pageWidth, 0);
	}

	public void setNumPages(int pages) {
		numPages = pages;
	}

	public void setPageWidth(int width) {
		pageWidth = width;
	}
	
	class PagingGestureDetector extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true is needed for GestureDetector to keep following the gesture and later
			// report onFling.
			return true;
		}

		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			try {
				// A leftward swipe goes to the next page. With width 400 and scrollX 500, 500 /
				// 400 + 1 = 2, capped at numPages-1, so the view scrolls to 800.
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					int scrollX = getScrollX();
					int featureWidth = pageWidth;
					mActiveFeature = Math.min(numPages-1,
							(int) ((scrollX / featureWidth) + 1));
					int scrollTo = mActiveFeature * featureWidth;
					smoothScrollTo(scrollTo, 0);

					return true;
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					// A rightward swipe goes to the page whose start is at or before scrollX. For
					// scrollX 500, 500 / 400 = 1, so the view scrolls to 400.
					int scrollX = getScrollX();
					int featureWidth = pageWidth;
					mActiveFeature = Math.max(0, scrollX / featureWidth);
					int scrollTo = mActiveFeature * featureWidth;
					smoothScrollTo(scrollTo, 0);

					return true;
				}
			} catch (Exception e) {
				// An exception while handling the fling is logged, and the method returns false,
				// so the fling counts as not handled.
				Log.e("Fling",
						"There was an error processing the Fling event:"
								+ e.getMessage());
			}
			return false;
		}

	}
}
