/*
 * Shows a skinned progress dialog with a message and, five seconds later, changes the text to a
 * "Still ..." form if the dialog is still showing. A one-shot Timer fires on its own thread and
 * posts to a Handler, which makes the text change on the thread that built the dialog. setMessage
 * must be called before the dialog is shown, since initialize converts the message to a string.
 */
package ata.squid.common.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ata.squid.common.R;

import java.util.Timer;
import java.util.TimerTask;

public class SkinnedProgressDialog extends AlertDialog {
    
    /**
     * Must be non-null by onCreate, because initialize calls toString on it.
     */
    private CharSequence message;
    
    public SkinnedProgressDialog(Context context) {
        super(context);
    }

    public SkinnedProgressDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public SkinnedProgressDialog(Context context, int theme) {
        super(context, theme);
    }
    
    private void initialize() {
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.progress_dialog, null);
        TextView text = (TextView) view.findViewById(R.id.progress_dialog_text);
        text.setText(message);
        
        setContentView(view);

        // A one-shot timer; its task runs once on the timer's background thread after 5000 ms.
        Timer timer = new Timer();
        // Created during onCreate, so the handler is bound to that thread's looper and handles the
        // message there rather than on the timer thread.
        final LoadingTextHandler handler = new LoadingTextHandler(text, message.toString(), this);
        // schedule a task for five seconds from now
        timer.schedule(new TimerTask() {
          @Override
          public void run() {
            // Only signals the handler; the view is never touched from the timer thread.
            handler.sendEmptyMessage(0);
          }
        }, 5000 /* delay */);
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
    
    /**
     * Static nested class, so it holds the dialog only through its own field.
     */
    private static class LoadingTextHandler extends Handler {
        private TextView messageView;
        private String message;
        private SkinnedProgressDialog dialog;
        
        public LoadingTextHandler(TextView text, String msg, SkinnedProgressDialog dialog) {
            this.messageView = text;
            this.message = msg;
            this.dialog = dialog;
        }
        
        @Override
        public void handleMessage(Message m) {
            // Skips the update when the dialog has been dismissed within the five seconds.
            if (messageView == null || !dialog.isShowing()) {
              return;
            }
            // For example, a message of "Loading" becomes "Still loading".
            messageView.setText("Still " + message.toLowerCase());
        }
    }
}
