/*
 * Guild invitation notice that stays pinned and marked important until it expires or is dismissed.
 * Its accept and ignore listeners call the guild manager with the guild and invite ids. When an
 * activity is available they go through confirmation listeners and UI callbacks, otherwise
 * straight to plain remote callbacks. Every success path sets data.removed and saves the notice
 * through the news store, which makes hidden() true.
 */
package ata.squid.core.models.notice;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import ata.core.clients.RemoteClient;
import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.common.BaseActivity;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.kaw.R;

public class GuildInvitationNotice extends Notice {

    protected Data data;

    public static class Data extends Model {
        public String message;
        public int inviteId;
        public String guildName;
        public String fromUsername;
        public int fromUserId;
        public int guildId;
        public int guildAvatarId;
        /**
         * Compared with core.getCurrentServerTime() in expired(), so it must use the same clock
         * and unit.
         */
        public long expireDate;
        @JsonModel.Optional
        public boolean removed;
    }

    @Override
    public String getDescription() {
        return data.message;
    }

    @Override
    public Long getExpireDate() {
        return data.expireDate;
    }

    @Override
    public Integer getGuildAvatarId() {
        return data.guildAvatarId;
    }

    @Override
    public boolean hidden() {
        return data.removed;
    }

    @Override
    public boolean isPinned() {
        // Pinning and importance share one rule: the notice drops out of both once its expiry
        // passes or it has been removed.
        return !expired() && !hidden();
    }

    @Override
    public boolean isImportant() {
        return !expired() && !hidden();
    }

    @Override
    public boolean expired() {
        // The comparison is strict, so a notice whose expiry equals the current server time is
        // still live.
        return getExpireDate() < core.getCurrentServerTime();
    }

    @Override
    public CharSequence getTitle() {
        // Formatted directly rather than taken from a localized resource, unlike the other notice
        // titles.
        return String.format("CLUB INVITATION FROM %s", data.guildName);
    }

    @Override
    public int getIcon() {
        return R.drawable.news_guild_dispatch;
    }

    @Override
    public View.OnClickListener getAcceptOnClickListener() {
        // Handle from the activity, if we can.
        if ( baseActivity != null ) {
            // One callback is built per listener request, and the lambda below reuses it on each
            // invocation.
            BaseActivity.UICallback<GuildProfile> callback = new AcceptInviteCallback( GuildInvitationNotice.this, baseActivity );
            return new GuildInvitationNoticeConfirmAcceptClickListener( this, v -> core.guildManager.acceptInvite(
                    data.guildId, data.inviteId, callback
            ) );
        }

        // Otherwise, handle it without an activity.
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without an activity there is no confirmation step and no dialog; success only
                // hides the notice, and failure is ignored.
                core.guildManager.acceptInvite(
                        data.guildId, data.inviteId, new RemoteClient.Callback<GuildProfile>() {
                            @Override
                            public void onSuccess(GuildProfile result) throws RemoteClient.FriendlyException {
                                data.removed = true;
                                core.newsStore.updateNotice(GuildInvitationNotice.this);
                            }
                            @Override
                            public void onFailure(RemoteClient.Failure e) {}
                        });
            }
        };
    }

    @Override
    public View.OnClickListener getIgnoreOnClickListener() {
        // Handle from the activity, if we can.
        if( baseActivity != null ) {
            BaseActivity.UICallback<Void> callback = new IgnoreInviteCallback( GuildInvitationNotice.this, baseActivity );
            return new GuildInvitationNoticeConfirmIgnoreClickListener( this, v -> core.guildManager.rejectInvite( data.guildId, data.inviteId, callback ) );
        }
        // Otherwise, handle it without an activity.
        else {
            return v -> {
                DismissInviteCallback callback = new DismissInviteCallback( GuildInvitationNotice.this );
                core.guildManager.rejectInvite( data.guildId, data.inviteId, callback );
            };

        }
    }

    @Override
    public Intent getIntent(Context c) {
        return GuildProfile.viewProfile( data.guildId );
    }

}
