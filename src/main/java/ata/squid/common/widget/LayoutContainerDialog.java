/*
 * Builds a fullscreen dialog whose content is a shared container layout that holds a
 * caller-supplied layout above a row of buttons. Buttons are queued by addButton and are placed
 * into the row only when onCreate runs initialize, so they must be added before the dialog is
 * first shown. When the enable_drag_to_dismiss_pop_up resource flag is true, touches on the root
 * view go to a DraggableViewTouchListener, which calls draggableViewShouldExit to dismiss the
 * dialog. An optional callback runs after the content is built.
 */
package ata.squid.common.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.VelocityTracker;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import ata.squid.common.R;
import ata.squid.core.application.SquidApplication;

import java.util.ArrayList;

/**
 * AlertDialog with buttons and a custom layout, as opposed to just having text. 
 *
 */
public class LayoutContainerDialog extends AlertDialog implements DraggableViewTouchListener.DraggableViewExitListener  {

    private float _yDelta;
    private float _xDelta;
    private VelocityTracker velocityTracker;
    
    /**
     * Holds what inflate returns with the container as root, which is the container FrameLayout
     * itself rather than the root of the inflated layout.
     */
    View containerContent;
	int layoutResId;
	
	public interface OnCreateCallback {
		public void OnCreateCalled();
	}
	
	private OnCreateCallback onCreateCallback;
	
    /**
     * Filled by addButton and read once by initialize; buttons added after onCreate never reach
     * the screen.
     */
    ArrayList<Button> buttons = new ArrayList<Button>();

    public LayoutContainerDialog(Context context, int layoutResId) {
        super(context);
        this.layoutResId = layoutResId;
    }

    public LayoutContainerDialog(Context context, int layoutResId, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.layoutResId = layoutResId;
    }
    
    public LayoutContainerDialog(Context context, int layoutResId, int theme) {
    	super(context, theme);
    	this.layoutResId = layoutResId;
	}
	    
    /**
     * Converts dp units to pixels, rounding to the nearest pixel; for example 38 at density 2.0
     * gives 76.5, truncated to 76.
     */
    private int dp(int px) {
        float density = getContext().getResources().getDisplayMetrics().density;
        return (int) (px * density + 0.5f);
    }    
    
    private void initialize() {
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.container_dialog, null);
        
        FrameLayout container = (FrameLayout) view.findViewById(R.id.container_dialog_container);
        // Passing the container as root attaches the supplied layout inside it.
        containerContent = getLayoutInflater().inflate(layoutResId, container);

        
        LinearLayout buttonLayout = (LinearLayout) view.findViewById(R.id.container_dialog_buttons);
        
        // Add all of the buttons
        for (Button button : buttons) {
        	buttonLayout.addView(button);
        }
        
        setContentView(view);
        
        // If we can drag, listen for drag events
        if (SquidApplication.sharedApplication.getResources().getBoolean(R.bool.enable_drag_to_dismiss_pop_up)) {
            view.setOnTouchListener(new DraggableViewTouchListener(this));
        }
        
        // Make sure we are fullscreen
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Copies the current window attributes so that only width and height change when they are
        // written back.
        params.copyFrom(getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;      
        
        getWindow().setAttributes(params);    
    }
    
    public void addButton(CharSequence buttonText, final View.OnClickListener listener, int bgResource) {
        Button button = (Button) getLayoutInflater().inflate(R.layout.alert_dialog_button, null);
        button.setText(buttonText);
        button.setOnClickListener(listener);
    
        int height = dp(38);
        // Zero width with weight 1 gives every queued button an equal share of the row.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, height, 1);
        lp.setMargins(dp(5), dp(5), dp(5), dp(5));
        button.setLayoutParams(lp);
        
        button.setBackgroundResource(bgResource);
        
        // Only queued here; the button is attached when onCreate runs.
        buttons.add(button);
    }    
    
    
    @Override
    public void draggableViewShouldExit() {
        // Called back by the drag listener once a drag should close the dialog.
        dismiss();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content is built here, after super.onCreate, so the callback below sees a dialog whose
        // views exist.
        initialize();
        if (onCreateCallback != null) {
        	onCreateCallback.OnCreateCalled();
        }
    }    
    
    /**
     * Set a callback that is run once the dialog has been created. 
     */
    public void setOnCreateCallback(OnCreateCallback cb) {
    	onCreateCallback = cb;
    }
}
