/*
 * Edits one guild member's title, built on PostMessageActivity. onLogin reads the guild id, member
 * id and name from the intent, and sendMessage submits the text through
 * guildManager.setMemberTitle. On success it returns the saved title to the caller as the "title"
 * extra, shows a toast and finishes.
 */
package ata.squid.common.guild;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import ata.common.ActivityUtils;
import ata.common.Emoji;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.PostMessageActivity;
import ata.squid.common.R;
import ata.squid.common.SearchCommonActivity;
import ata.squid.core.models.guild.GuildMember;

public abstract class GuildMemberTitleCommonActivity extends PostMessageActivity {
    int guildId;
    int guildMemberId;
    String guildMemberName;

    @Override
    protected CharSequence getMessageTitle() {
        return ActivityUtils.tr(
                R.string.guild_member_manage_change_title_dialog_title,
                guildMemberName);
    }

    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        setTitle(R.string.guild_title_change_title);
        Bundle extras = getIntent().getExtras();
        guildId = extras.getInt("guild_id");
        guildMemberId = extras.getInt("guild_member_id");
        guildMemberName = extras.getString("guild_member_name");
        // The ids and name are read before the base login continues.
        super.onLogin();
    }

    @Override
    public boolean onSearchRequested() {
        Intent intent = ActivityUtils.appIntent(SearchCommonActivity.class);
        intent.putExtra("context", 1);
        startActivity(intent);
        // The search key opens the search screen with context 1 and reports false.
        return false;
    }

    @Override
    protected void sendMessage(String text) {
        CharSequence disclaimer = ActivityUtils.tr(R.string.guild_member_manage_changing_title);
        BaseActivity.ProgressCallback<GuildMember> callback = new BaseActivity.ProgressCallback<GuildMember>(
                disclaimer) {
            @Override
            protected void onResult(final GuildMember result) {
                // Special case the clearing of the title.
                Intent intent = getIntent();
                // The server's title, which is null when cleared, goes back in the reused
                // launching intent so GuildMemberManageCommonActivity can update its copy.
                intent.putExtra("title", result.title);
                setResult(RESULT_OK, intent);
                // A non-null title appears in the result text with emoji conversion; a null title
                // gets the cleared message instead.
                CharSequence message = result.title != null ? Emoji.convertImageEmojiIfNeeded(ActivityUtils.trPlain(
                        R.string.guild_title_change_result, result.title))
                        : getResources().getString(R.string.guild_title_change_cleared);
                ActivityUtils.makeToast(
                        GuildMemberTitleCommonActivity.this,
                        message,
                        Toast.LENGTH_SHORT).show();
                GuildMemberTitleCommonActivity.this.finish();
            }
        };
        core.guildManager.setMemberTitle(guildId, guildMemberId, text, callback);
    }
}
