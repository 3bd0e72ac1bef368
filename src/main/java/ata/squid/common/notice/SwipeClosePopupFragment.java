/*
 * Shows a dark one-line banner pinned to the top of the activity's content frame. show sets the
 * text first and then adds the fragment to android.R.id.content. onCreateView builds the TextView
 * and schedules the automatic close. Both the timer and a swipe go through close, and the closed
 * flag keeps the second of them from issuing another removal.
 */
package ata.squid.common.notice;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ata.squid.common.BaseActivity;

/**
 * A one-line popup laid over the top of the screen. It closes itself after a few seconds or when
 * the user swipes it sideways.
 */
public class SwipeClosePopupFragment extends Fragment {
    private static final long SHOW_MILLIS = 4000;

    /**
     * When the popup was made (elapsed realtime, ms); BaseActivity drops a popup of the same quest
     * made within POPUP_CANCEL_TIME_THRESHOLD of the previous one.
     */
    public long currentDuration = SystemClock.elapsedRealtime();
    protected CharSequence text;
    private boolean closed;
    private float downX;

    public boolean isClosed() {
        return closed;
    }

    protected static <F extends SwipeClosePopupFragment> F show(BaseActivity activity, F frag, CharSequence text) {
        frag.text = text;
        // commitAllowingStateLoss lets a popup be added even after the activity has saved its
        // state; such a popup is not restored with that state.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, frag).commitAllowingStateLoss();
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setPadding(24, 24, 24, 24);
        view.setBackgroundColor(0xEE202020);
        view.setTextColor(0xFFFFFFFF);
        view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        // The timer is posted on the view, so it counts 4000 ms from view creation, not from the
        // call to show.
        view.postDelayed(this::close, SHOW_MILLIS);
        view.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                downX = event.getX();
            } else if (event.getAction() == MotionEvent.ACTION_UP && Math.abs(event.getX() - downX) > v.getWidth() / 4f) {
                close();
            }
            // Consuming every touch keeps taps on the banner from reaching the views beneath it.
            return true;
        });
        return view;
    }

    public void close() {
        // isAdded covers a timer that fires after the fragment was already removed. closed keeps
        // the timer and a swipe from both removing it.
        if (!closed && isAdded()) {
            closed = true;
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
