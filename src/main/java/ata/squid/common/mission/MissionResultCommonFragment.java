/*
 * onViewCreated finds the status and winnings views. onStart reads the mission_result argument,
 * shows the winnings and forwards the result to every listener, and onDismiss tells each listener
 * that the dialog closed. Listeners must be added before onStart to hear the result. Since onStart
 * runs each time the fragment starts, they may hear it more than once.
 */
package ata.squid.common.mission;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ata.squid.common.BaseDialogFragment;
import ata.squid.common.R;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.mission.MissionResult;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * Dialog with the result of a mission attempt (arg mission_result); it passes the result on to its
 * listeners and tells them when it closes.
 */
public abstract class MissionResultCommonFragment extends BaseDialogFragment {

    public ImageView missionStatus;
    public TextView missionWinnings;

    /**
     * Listeners are called in the order added; a listener added twice is called twice.
     */
    protected List<MissionResultListener> listeners = Lists.newArrayList();

    public void addListener(MissionResultListener listener) {
        listeners.add(listener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mission_result, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // These views must be found here, before onStart fills them.
        missionStatus = (ImageView) view.findViewById(R.id.mission_status);
        missionWinnings = (TextView) view.findViewById(R.id.mission_winnings);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after the subclass has found its own views in onViewCreated.
        onMissionResult((MissionResult) getArguments().getParcelable("mission_result"));
    }

    public void onMissionResult(MissionResult result) {
        missionWinnings.setText(TunaUtility.formatDecimal(result.winnings));
        for (MissionResultListener listener : listeners) {
            listener.onMissionResult(result);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Each listener is told of every dismissal.
        for (MissionResultListener listener : listeners) {
            listener.onMissionDismiss();
        }
    }
}
