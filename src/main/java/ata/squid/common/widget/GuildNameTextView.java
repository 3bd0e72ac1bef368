/*
 * A TextView that opens a guild's profile when tapped, but only once a nonzero guild id has been
 * set. A tap resets the application's activity count and then starts the profile activity for the
 * stored id.
 */
package ata.squid.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import ata.squid.common.guild.GuildProfileCommonActivity;
import ata.squid.core.application.SquidApplication;

public class GuildNameTextView extends TextView implements View.OnClickListener {
    protected int guildId = 0;

    public GuildNameTextView(Context context) {
        super(context);
    }

    public GuildNameTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GuildNameTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Runs only while setGuildId has installed this as the listener.
     */
    @Override public void onClick(View v) {
        Context context = getContext();
        ((SquidApplication)context.getApplicationContext()).resetActivityCount();
        context.startActivity(GuildProfileCommonActivity.viewProfile(context, guildId));
    }

    public void setGuildId(int guildId) {
        this.guildId = guildId;
        // A zero id removes the click listener, so the text is not clickable when there is no
        // guild.
        setOnClickListener(guildId != 0 ? this : null);
    }
}
