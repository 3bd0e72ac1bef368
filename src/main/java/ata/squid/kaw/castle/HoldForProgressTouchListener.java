/*
 * Drives a progress value from 0 to 1 while a view is held and back toward 0 after release,
 * reporting each change to an OnProgressChangeListener. Touch events start or end a press. A
 * Handler then repeats tick to move the progress and schedules complete for when progress would
 * reach 1 or 0. The state moves from IDLE to IN_PROGRESS on press, to FALL_BACK on release, and
 * back to IDLE in complete, which calls the onFullComplete or onFullFallBack hook for subclasses.
 */
package ata.squid.kaw.castle;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

class HoldForProgressTouchListener implements View.OnTouchListener {
	
	interface OnProgressChangeListener {
		void onProgressChange(float progress, boolean pressed);
	}
	
	private static final String TAG = HoldForProgressTouchListener.class.getSimpleName();
	
	private static final int DEFAULT_COMPLETION_TIME = 3000;
	/**
	 * 40 ticks per second, so 25 ms between ticks.
	 */
	private static final int DEFAULT_TICK_INTERVAL = 1000 / 40;
	
	private static final int IDLE = 1;
	private static final int IN_PROGRESS = 2;
	private static final int FALL_BACK = 3;
	
	private final int completionTime;
	private final int tickInterval;
	private final Handler handler;
	
	private boolean pressed = false;
	private int pointerId;
	private int state = IDLE;
	private OnProgressChangeListener listener;
	
	private float progress = 0;
	private long lastTickTime = -1;
	
	HoldForProgressTouchListener(OnProgressChangeListener listener) {
		this(listener, DEFAULT_COMPLETION_TIME);
	}
	
	HoldForProgressTouchListener(OnProgressChangeListener listener, int completionTime) {
		this(listener, completionTime, DEFAULT_TICK_INTERVAL);
	}
	
	HoldForProgressTouchListener(OnProgressChangeListener listener, int completionTime, int tickInterval) {
		this.listener = listener;
		this.completionTime = completionTime;
		this.tickInterval = tickInterval;
		
		// Bound to the looper of the constructing thread, so construction needs a thread with a
		// Looper, such as the UI thread.
		handler = new Handler();
	}
	
	private void callback() {
		if (listener != null) {
			listener.onProgressChange(progress, state == IN_PROGRESS);
		}
	}
	
	protected void onFullComplete() {
		// do nothing
	}
	
	protected void onFullFallBack() {
		// do nothing
	}
	
	private void complete() {
		final boolean wasInProgress = state == IN_PROGRESS;
		
		// Snaps to exactly 1 or 0. The callback then reports pressed as false because state is
		// already IDLE.
		progress = wasInProgress ? 1 : 0;
		state = IDLE;
		lastTickTime = -1;
		// Clears every pending tick and completion, which ends the tick loop.
		handler.removeCallbacksAndMessages(null);
		
		callback();
		
		if (wasInProgress) {
			onFullComplete();
		}
		else {
			onFullFallBack();
		}
	}
	
	private void onPressEnd() {
		if (state != IN_PROGRESS) {
			return;
		}
		
		handler.removeCallbacksAndMessages(null);
		
		state = FALL_BACK;
		
		tick();
		
		// Falling back takes as long as filling the current progress took: at 0.4 of 3000 ms,
		// complete runs after 1200 ms.
		handler.postDelayed(() -> complete(), (long) (progress * completionTime));
	}
	
	private void onPressStart() {
		if (state == IN_PROGRESS) {
			return;
		}
		
		handler.removeCallbacksAndMessages(null);
		
		// From FALL_BACK the current progress is kept, so pressing again resumes instead of
		// restarting.
		if (state == IDLE) {
			progress = 0;
		}
		state = IN_PROGRESS;
		tick();
		
		// Timed to the remaining fraction: with completionTime 3000 and progress 0.4, complete
		// fires after 1800 ms.
		handler.postDelayed(() -> complete(), (long) ((1 - progress) * completionTime));
	}
	
	private void tick() {
		long time = SystemClock.uptimeMillis();
		
		// The first tick after a reset has lastTickTime -1 and adds nothing.
		long delta = lastTickTime > 0 ? (time - lastTickTime) : 0;
		float progressDelta = (float) delta / completionTime;
		
		if (state == FALL_BACK) {
			progressDelta *= -1;
		}
		
		progress = Math.max(0, Math.min(1, progress + progressDelta));
		
		// At 1 the loop stops without a callback; complete reports the final value.
		if (progress == 1) {
			return;
		}
		
		callback();
		lastTickTime = time;
		handler.postDelayed(() -> tick(), tickInterval);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Log.d(TAG, "event=" + event);
		
		final int action = event.getAction();
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				pressed = true;
				pointerId = event.getPointerId(0);
				onPressStart();
				break;
			case MotionEvent.ACTION_POINTER_UP:
				final int actionPointerIndex = event.getActionIndex();
				// Lifting a finger other than the tracked one is ignored; the tracked pointer
				// falls through to release handling.
				if (pointerId != event.getPointerId(actionPointerIndex)) {
					break;
				}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// The pressed flag allows only one release per press, however many up or cancel
				// events arrive.
				if (pressed) {
					onPressEnd();
					pressed = false;
				}
				break;
		}
		
		// Consuming every event, including ACTION_DOWN, keeps the rest of the gesture coming to
		// this listener.
		return true;
	}
}
