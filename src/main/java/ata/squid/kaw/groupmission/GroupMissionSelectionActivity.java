/*
 * Group mission selection screen that plugs its own row controllers into the party selection base
 * class. Series rows show a bundled header image and expand on tap to list their missions. Mission
 * rows keep their description hidden until tapped. Each mission row sets its engage button from
 * the mission's lock state, the guild's current activity and the member's role.
 */
package ata.squid.kaw.groupmission;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import ata.core.activity.Injector;
import ata.squid.common.groupmission.GroupMissionSelectionCommonActivity;
import ata.squid.common.party.PartySelectionCommonActivity;
import ata.squid.core.models.groupmission.GroupMission;
import ata.squid.core.models.groupmission.GroupMissionInstance;
import ata.squid.core.models.guild.Guild;
import ata.squid.core.models.guild.GuildMember;
import ata.squid.kaw.R;

public class GroupMissionSelectionActivity extends PartySelectionCommonActivity {

    @Override
    protected GroupMissionSelectionActivity.MissionSeriesViewController createSeriesViewController(ViewGroup parent) {
        return new MissionSeriesViewController(parent);
    }

    @Override
    protected GroupMissionSelectionActivity.MissionViewController createMissionViewController(ViewGroup parent) {
        return new MissionViewController(parent);
    }

    private class MissionViewController extends GroupMissionSelectionCommonActivity.MissionViewController {
        @Injector.InjectView(R.id.gm_engage_button)
        public ImageButton engageButton;

        /**
         * Tracks whether this row's description is showing; each tap on the row flips it.
         */
        private boolean descriptionExpanded = false;

        public MissionViewController(ViewGroup parent) {
            super(parent, R.layout.group_missions_item_sub, MissionViewController.class);
        }

        public void updateWithMission(final GroupMission mission) {
            super.updateWithMission(mission);

            description.setText(mission.description);
            description.setVisibility(View.GONE);
            // The click always goes to onRequestGroupMission; the image set below shows whether it
            // engages or forfeits.
            engageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRequestGroupMission(mission);
                }
            });
            if (mission.enabled) {
                engageButton.setImageResource(R.drawable.title_engage);
                // A guild counts as busy while it has a war, a pending war request or any running
                // instance.
                boolean guildBusy = false;
                Guild guild = guildProfile.guild;
                if (guild != null) {
                    if (guild.war != null || guild.warRequest != null || guild.instance != null) {
                        guildBusy = true;
                    }
                }
                // There is no running instance when there is no guild.
                GroupMissionInstance gm = guild != null ? guild.instance : null;
                // When this mission is the guild's running instance, the button stays enabled as a
                // forfeit button whatever the role or busy state. For example, if mission 7 is
                // running, only mission 7's button shows forfeit.
                if (gm != null && gm.groupMissionId == mission.id) {
                    engageButton.setEnabled(true);
                    engageButton.setImageResource(R.drawable.title_forfeit_gm);
                } else {
                    // Otherwise, engaging needs a role allowed to run group missions and a guild
                    // that is not busy.
                    engageButton.setEnabled(GuildMember.GuildMemberRole.canRunGroupMission(guildProfile.role) && !guildBusy);
                    engageButton.setImageResource(R.drawable.title_engage);
                }
            } else {
                // Locked missions show the locked image and cannot be pressed.
                engageButton.setEnabled(false);
                engageButton.setImageResource(R.drawable.title_locked);
            }

            getView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (descriptionExpanded) {
                        description.setVisibility(View.GONE);
                    } else {
                        description.setVisibility(View.VISIBLE);
                    }
                    descriptionExpanded = !descriptionExpanded;
                }
            });
        }

    }

    private class MissionSeriesViewController extends GroupMissionSelectionCommonActivity.MissionSeriesViewController {
        public MissionSeriesViewController(ViewGroup parent) {
            super(parent, R.layout.group_missions_item, MissionSeriesViewController.class);
        }

        public void updateWithSeries(GroupMission.GroupMissionSeries series) {
            super.updateWithSeries(series);
            // The mission list starts collapsed, and tapping the series row toggles it.
            missionsInSeries.setVisibility(View.GONE);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (missionsInSeries.getVisibility() == View.GONE) {
                        missionsInSeries.setVisibility(View.VISIBLE);
                    } else {
                        missionsInSeries.setVisibility(View.GONE);
                    }
                }
            });

            Resources r = getResources();
            // The header drawable's name is built from the series number and looked up in the
            // ata.squid.kaw package; for example, series 3 gives gmseries3header.
            String resName = "gmseries" + series.series + "header";
            int id = r.getIdentifier(resName, "drawable", "ata.squid.kaw");
            avatar.setImageResource(id);
            // The media store fetch targets the same view after the bundled image has been set.
            core.mediaStore.fetchGroupMissionSeriesHeaderImage(series.series, avatar);

        }

    }
}
