/*
 * Text view for a player name. Once it is given a nonzero user id, a click opens that user's
 * profile through ViewProfileCommonActivity.startProfileActivity, using the Context saved by
 * whichever constructor built the view.
 */
package ata.squid.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import ata.squid.common.profile.ViewProfileCommonActivity;

import com.qwerjk.better_text.MagicTextView;

public class UserNameTextView extends MagicTextView {
    /**
     * Zero means no user, and the view then has no click listener.
     */
    protected int userId = 0;
    Context context;

    public UserNameTextView(Context context) {
        super(context);
        this.context = context;
    }

    public void setUserId(final int userId) {
        this.userId = userId;
        if (userId == 0) {
            this.setOnClickListener(null);
        } else {
            this.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads userId when the click happens and uses the Context stored at
                    // construction, not getContext().
                    ViewProfileCommonActivity.startProfileActivity(UserNameTextView.this.context, UserNameTextView.this.userId);
                }
            });
        }
    }

    public UserNameTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public UserNameTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

}
