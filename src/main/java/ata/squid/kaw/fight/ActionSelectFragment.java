package ata.squid.kaw.fight;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import ata.squid.common.fight.ActionSelectCommonFragment;

public class ActionSelectFragment extends ActionSelectCommonFragment {

    public static ActionSelectCommonFragment newInstance(
            ActionSelectCommonFragment.ActionSelectListener listener, int userId) {
        Bundle bundle = new Bundle();
        bundle.putInt("user_id", userId);

        ActionSelectFragment fragment = new ActionSelectFragment();
        fragment.setListener(listener);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Create a listener that sets the click state of button on touch, and
        // clears it on un-touch. The normal behavior is for the click state
        // to change on touch, but not clear when user scrolls out of focus
        // of the button.
        TouchListener listener = new TouchListener();
        // One shared, stateless listener is enough for all four buttons because it only acts on
        // the touched view.
        attackButton.setOnTouchListener(listener);
        scoutButton.setOnTouchListener(listener);
        assassinateButton.setOnTouchListener(listener);
        stealButton.setOnTouchListener(listener);
    }

    protected static class TouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // The highlight is applied on press; cancel and move events leave it in place.
                v.setBackgroundResource(android.R.drawable.list_selector_background);
            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                // Clears the highlight on release or an outside touch by setting a transparent
                // color.
                v.setBackgroundColor(0);
            }

            // Returning false lets the normal click handling still run after the background
            // change.
            return false;
        }
    }
}
