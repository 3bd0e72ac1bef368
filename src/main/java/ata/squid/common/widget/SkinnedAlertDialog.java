/*
 * Shows an alert dialog with a custom skin: a message and a row of equal-width buttons. The
 * message and the queued buttons are read once, when onCreate runs initialize, so setMessage and
 * addButton must be called before the dialog is first shown.
 */
package ata.squid.common.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ata.squid.common.R;

import java.util.ArrayList;

public class SkinnedAlertDialog extends AlertDialog {

    /**
     * Applied to the text view only in initialize; setting it after creation does not change the
     * shown text.
     */
    CharSequence message;
    
    /**
     * Buttons queued by addButton, added to the row in order during initialize.
     */
    ArrayList<Button> buttons = new ArrayList<Button>();
    
    public SkinnedAlertDialog(Context context) {
        super(context);
    }

    public SkinnedAlertDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public SkinnedAlertDialog(Context context, int theme) {
        super(context, theme);
    }
    
    /**
     * Rounds dp to the nearest pixel; 5 at density 1.5 gives 8.0, truncated to 8.
     */
    private int dp(int px) {
        float density = getContext().getResources().getDisplayMetrics().density;
        return (int) (px * density + 0.5f);
    }    
    
    private void initialize() {
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.alert_dialog, null);
        TextView text = (TextView) view.findViewById(R.id.alert_dialog_text);
        text.setText(message);
        
        LinearLayout buttonLayout = (LinearLayout) view.findViewById(R.id.alert_dialog_buttons);
        
        // Add all of the buttons
        for (Button button : buttons) {
            buttonLayout.addView(button);
        }
        
        setContentView(view);
    }
    
    /**
     * The click listener is used as given; the dialog is not dismissed unless the listener does
     * so.
     */
    public void addButton(CharSequence buttonText, final View.OnClickListener listener) {
        Button button = (Button) getLayoutInflater().inflate(R.layout.alert_dialog_button, null);
        button.setText(buttonText);
        button.setOnClickListener(listener);
    
        int height = dp(38);
        // Zero width with weight 1 splits the row evenly among all buttons.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, height, 1);
        lp.setMargins(dp(5), dp(5), dp(5), dp(5));
        button.setLayoutParams(lp);
        
        buttons.add(button);
    }    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialize();
    }
    
    @Override
    public void setMessage(CharSequence message) {
        this.message = message;
    }
    
}
