/*
 * Shows a dialog that asks how many lots of points to convert to gold, then sends that count to
 * the points manager. The two prices are stored in the fragment's arguments, not in fields. This
 * lets a fragment that the system recreates through the no-argument constructor rebuild the same
 * message. The count field starts at 1.
 */
package ata.squid.common.store;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import ata.squid.common.BaseDialogFragment;

/**
 * Converts points to gold: each lot costs moneyCost points and gives moneyExchanged gold; the
 * player picks how many lots.
 */
public class PointsConversionCommonFragment extends BaseDialogFragment {
    /** Used when the system recreates the fragment; the prices come back from its arguments. */
    public PointsConversionCommonFragment() {}

    public PointsConversionCommonFragment(int moneyCost, long moneyExchanged) {
        Bundle args = new Bundle();
        args.putInt("money_cost", moneyCost);
        args.putLong("money_exchanged", moneyExchanged);
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The prices are read back from the arguments on every dialog creation, so a fragment
        // recreated after the two-argument constructor ran still shows the original prices.
        final int moneyCost = getArguments().getInt("money_cost");
        final long moneyExchanged = getArguments().getLong("money_exchanged");
        final EditText count = new EditText(getActivity());
        // The number input type limits the keyboard to digits, so the field normally holds either
        // nothing or a run of digits.
        count.setInputType(InputType.TYPE_CLASS_NUMBER);
        count.setText("1");
        return new AlertDialog.Builder(getActivity())
                .setTitle("Convert points to gold")
                .setMessage(moneyCost + " points for " + moneyExchanged + " gold. How many?")
                .setView(count)
                .setPositiveButton("Convert", (dialog, which) -> {
                    String text = count.getText().toString();
                    // An empty field counts as one lot, the same as the default text. For example,
                    // clearing the "1" and pressing Convert still converts one lot.
                    int n = text.isEmpty() ? 1 : Integer.parseInt(text);
                    // Only the lot count is sent, not a points or gold total. The callback comes
                    // from the hosting base activity and carries the "Converting..." text.
                    core.pointsManager.buyGoldWithCount(n, getBaseActivity().new AlertProgressCallback("Converting..."));
                })
                .setNegativeButton("Cancel", null)
                .create();
    }
}
