/*
 * Turns the hold-to-fill progress of its parent listener into click and long-click callbacks. Each
 * touch event goes first to a GestureDetector and then to the parent, whose fill time is the
 * system long-press timeout. A quick tap raises onClick, and holding until progress is full raises
 * onLongClick through onFullComplete. Both listeners are called with a null view.
 */
package ata.squid.kaw.castle;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class HoldForProgressOnClickAndLongClickListener
					extends HoldForProgressTouchListener
					implements GestureDetector.OnGestureListener {
	private final View.OnClickListener onClickListener;
	private final View.OnLongClickListener onLongClickListener;
	
	private final GestureDetector gestureDetector;
	
	/**
	 * Set once the detector reports a held press, so that the following tap-up is not treated as a
	 * click.
	 */
	private boolean pressShouldBeShown;

	HoldForProgressOnClickAndLongClickListener(Context context, OnProgressChangeListener listener, View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener) {
		super(listener, ViewConfiguration.getLongPressTimeout());
		this.onClickListener = onClickListener;
		this.onLongClickListener = onLongClickListener;
		gestureDetector = new GestureDetector(context, this);
		pressShouldBeShown = false;
	}
	
	@Override
	protected void onFullComplete() {
		onLongClickListener.onLongClick(null);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The detector's result is ignored; the return value comes from the parent, which consumes
		// every event.
		gestureDetector.onTouchEvent(event);
		return super.onTouch(v, event);
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		pressShouldBeShown = false;
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		pressShouldBeShown = true;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// A tap released before onShowPress counts as a click. A longer hold only clears the flag
		// and leaves the long click to the progress completion.
		if (!pressShouldBeShown) {
			onClickListener.onClick(null);
		}
		else {
			pressShouldBeShown = false;
		}
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}
}
