/*
 * Lists guild members through the shared members screen, adding each member's role name and
 * deciding whether the viewer gets a manage button. Role names go into a map keyed by role code
 * after the base login step. The adapter from getAdapter reads that map and the viewer's own role
 * in guildProfile on every bind.
 */
package ata.squid.kaw.guild;

import android.view.View;
import android.view.ViewGroup;

import ata.core.clients.RemoteClient;
import ata.squid.common.guild.GuildMembersCommonActivity;
import ata.squid.core.models.guild.GuildMember;
import ata.squid.kaw.R;

import java.util.HashMap;
import java.util.List;

public class GuildMembersActivity extends GuildMembersCommonActivity {

    /**
     * Role code to display text. Codes 0 and 4 are included, so members in those states still get
     * a label.
     */
    private HashMap<Integer, String> roleNames = new HashMap<Integer, String>();

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        super.onLogin();

        roleNames.put(0, getResources().getString(R.string.guild_role_dnexist));
        roleNames.put(1, getResources().getString(R.string.guild_role_owner));
        roleNames.put(4, getResources().getString(R.string.guild_role_pending));
        roleNames.put(3, getResources().getString(R.string.guild_role_member));
        roleNames.put(110, getResources().getString(R.string.guild_role_war_chief));
        roleNames.put(120, getResources().getString(R.string.guild_role_commander));
        roleNames.put(130, getResources().getString(R.string.guild_role_armsmaster));
        roleNames.put(140, getResources().getString(R.string.guild_role_captain));
        roleNames.put(150, getResources().getString(R.string.guild_role_knight));
        roleNames.put(160, getResources().getString(R.string.guild_role_recruiter));
        roleNames.put(170, getResources().getString(R.string.guild_role_discipliner));

    }

    @Override
    protected GuildMembersAdapter getAdapter(List<GuildMember> members) {
        return new GuildMembersAdapter(members);
    }

    public class GuildMembersAdapter extends GuildMembersCommonActivity.GuildMembersAdapter<GuildMembersCommonActivity.ViewHolder> {
        public GuildMembersAdapter(List<GuildMember> members) {
            super(GuildMembersCommonActivity.ViewHolder.class, members);
        }

        @Override
        protected void bindView(int i, final GuildMember member, View view, ViewGroup viewGroup, GuildMembersCommonActivity.ViewHolder viewHolder) {
            // Base binding runs first; this only overrides the role text and the manage button's
            // visibility.
            super.bindView(i, member, view, viewGroup, viewHolder);

            viewHolder.memberRole.setText(roleNames.get(member.role));
            // Viewers whose role fails isGuildMember, or who hold 3, never see the button.
            // Otherwise an owner (1) sees it on every row, and other viewers see it only for
            // members with a higher code than theirs or with 3. Example: a viewer with 120 sees it
            // for 150 and 3, but not for 110 or 120.
            if (!GuildMember.GuildMemberRole.isGuildMember(guildProfile.role)||guildProfile.role == 3) {
                viewHolder.manageButton.setVisibility(View.GONE);
            } else if (!(guildProfile.role == 1 || guildProfile.role < member.role || member.role == 3)) {
                viewHolder.manageButton.setVisibility(View.GONE);
            } else {
                viewHolder.manageButton.setVisibility(View.VISIBLE);
            }
        }
    }
}
