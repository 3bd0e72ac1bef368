/*
 * Builds the chat preview strip in code: a weighted column of message lines beside a count label
 * for unread guild messages. The strip does not subscribe itself. getListener and
 * getUnreadListener create observers tied to the given activity, which the caller registers, and
 * each update redraws only its own part. A tap anywhere on the strip asks the hosting BaseActivity
 * to open the public chat screen.
 */
package ata.squid.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ata.core.activity.ObserverActivity.Observes;
import ata.squid.common.BaseActivity;
import ata.squid.core.models.chat.Message;
import ata.squid.core.stores.PublicChatStore.PublicChatPreview;
import ata.squid.core.stores.PublicChatStore.UnreadGuildMessages;

/**
 * The public chat preview strip at the bottom of the chat shells: the newest preview messages and
 * the unread guild message count. A click opens the public chat.
 */
public class MiniChatView extends LinearLayout {
    private final LinearLayout messages;
    private final TextView unreadGuild;

    public MiniChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        messages = new LinearLayout(context);
        messages.setOrientation(VERTICAL);
        // A width of 0 with weight 1 lets the message column take all the width left over after
        // the count label.
        addView(messages, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        unreadGuild = new TextView(context);
        // Hidden until an update reports at least one unread guild message.
        unreadGuild.setVisibility(GONE);
        addView(unreadGuild, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // The context is cast to BaseActivity when tapped, so the strip must sit in a
        // BaseActivity.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity) getContext()).showPublicChatScreen(v);
            }
        });
    }

    public Observes<PublicChatPreview> getListener(BaseActivity activity) {
        return activity.new BaseObserves<PublicChatPreview>() {
            @Override
            public void onUpdate(PublicChatPreview preview, Object data) {
                // Each preview replaces every line, adding one single-line row per message as
                // "username: text"; longer text is cut to fit one line.
                messages.removeAllViews();
                for (Message message : preview.getMessages()) {
                    TextView line = new TextView(getContext());
                    line.setSingleLine();
                    line.setText(message.username + ": " + message.text);
                    messages.addView(line);
                }
            }
        };
    }

    public Observes<UnreadGuildMessages> getUnreadListener(BaseActivity activity) {
        return activity.new BaseObserves<UnreadGuildMessages>() {
            @Override
            public void onUpdate(UnreadGuildMessages unread, Object data) {
                int count = unread.getUnreadCount();
                unreadGuild.setText(String.valueOf(count));
                // A count of 0 hides the label instead of showing "0".
                unreadGuild.setVisibility(count > 0 ? VISIBLE : GONE);
            }
        };
    }
}
