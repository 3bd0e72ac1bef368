/*
 * Callbacks made by MissionResultCommonFragment: the result when shown, and the dismissal.
 */
package ata.squid.common.mission;

import ata.squid.core.models.mission.MissionResult;

/**
 * Told of a mission attempt's result and of the result dialog closing.
 */
public interface MissionResultListener {
    void onMissionResult(MissionResult result);

    void onMissionDismiss();
}
