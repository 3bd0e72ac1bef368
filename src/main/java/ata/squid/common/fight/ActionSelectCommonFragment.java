/*
 * Dialog built in code with four action buttons, each tied to a FightDelegate action constant. A
 * tap closes the dialog and hands the target's user_id argument and the action to the listener.
 * setListener must therefore be called, and the user_id argument set, before the dialog is shown.
 * Subclasses can reach the buttons through the protected fields.
 */
package ata.squid.common.fight;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import ata.squid.common.BaseDialogFragment;
import ata.squid.common.R;

/**
 * Lets the player pick what to do to another player (arg user_id): attack, scout, steal or
 * assassinate. The pick goes to the listener, which is a FightDelegate.
 */
public abstract class ActionSelectCommonFragment extends BaseDialogFragment {

    /**
     * onItemSelected also carries the item ids chosen for an action.
     */
    public interface ActionSelectListener {
        void onActionSelected(int userId, int action);

        void onItemSelected(int userId, int action, int[] itemIds);
    }

    private ActionSelectListener listener;

    protected View attackButton;
    protected View scoutButton;
    protected View assassinateButton;
    protected View stealButton;

    public void setListener(ActionSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        attackButton = addButton(layout, R.string.lt_gm_action_attack, FightDelegate.ATTACK);
        scoutButton = addButton(layout, R.string.lt_gm_action_scout, FightDelegate.SCOUT);
        stealButton = addButton(layout, R.string.lt_gm_action_steal, FightDelegate.STEAL);
        assassinateButton = addButton(layout, R.string.lt_gm_action_assassinate, FightDelegate.ASSASSINATE);
        return layout;
    }

    private View addButton(LinearLayout layout, int text, final int action) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, this line throws NullPointerException after the dialog has
                // already been dismissed.
                dismiss();
                listener.onActionSelected(getArguments().getInt("user_id"), action);
            }
        });
        layout.addView(button);
        return button;
    }
}
