/*
 * Shows moderator reasons as a list of short keys from a map and reports the chosen key's full
 * message, together with the target user id and action, to a listener. A neutral button asks the
 * listener for a custom reason instead.
 */
package ata.squid.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.google.common.collect.ImmutableMap;

public class ModeratorDialog extends BaseDialogFragment {
    public interface ModeratorDialogListener {
        public void onSendModeratorAction(int targetUserId, String comment, String action);
        public void onCustomButton(int targetUserId, String action);
    }

    private ModeratorDialogListener mListener;
    private String action;

    private ImmutableMap<String, String> messageDict;

    private int targetUserId;

    private String[] shortMessages;
    private String comment;

    /**
     * Used when the system recreates the fragment. A restored instance has no messages or
     * listener, so its custom reason button reports to no one.
     */
    public ModeratorDialog() {}

    public ModeratorDialog(ImmutableMap<String, String> messages,
                           String action, int targetUserId,
                           ModeratorDialogListener listener) {
        super();
        messageDict = messages;
        this.action = action;
        this.targetUserId = targetUserId;

        // Keys are copied in the map's iteration order, so the tapped index maps back to the same
        // key; for an ImmutableMap that order is insertion order.
        shortMessages = new String[messages.size()];
        int i = 0;
        for (String key : messageDict.keySet()) {
            shortMessages[i] = key;
            i++;
        }

        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.moderator_choose_a_reason)
                .setItems(shortMessages, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Looks up the full message for the tapped key and keeps it in comment
                        // before reporting.
                        comment = messageDict.get(shortMessages[which]);
                        mListener.onSendModeratorAction(targetUserId, comment, action);
                    }
                });

        builder.setNeutralButton(R.string.moderator_custom_reason, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
                if (mListener != null) {
                    mListener.onCustomButton(targetUserId, action);
                }
            }
        });

        return builder.create();
    }
}
