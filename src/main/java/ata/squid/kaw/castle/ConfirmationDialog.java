/*
 * Confirmation dialog for applying castle changes, built on the common warning dialog with a fixed
 * title and message. instance stores the gold and nobility cost in the fragment arguments beside
 * the base arguments and the cookies. onCreateView adds a price row into the base layout and hides
 * the row of any currency whose amount is not positive.
 */
package ata.squid.kaw.castle;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ata.core.util.Utility;
import ata.squid.common.widget.CommonWarningDialog;
import ata.squid.kaw.R;

public class ConfirmationDialog extends CommonWarningDialog {

    private static final String ARGS_GOLD = "gold";
    private static final String ARGS_NOBILITY = "nobility";

    /**
     * The costs go into the fragment arguments, so they are still there when the fragment is
     * recreated.
     */
    static ConfirmationDialog instance(long gold, int nobility, Bundle cookies) {
        ConfirmationDialog dialog = new ConfirmationDialog();
        Bundle args = CommonWarningDialog.buildArgs("Apply Changes?",
                "Would you like to proceed with the renovation, My Liege?",
                true, cookies);
        args.putLong(ARGS_GOLD, gold);
        args.putInt(ARGS_NOBILITY, nobility);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View baseView = super.onCreateView(inflater, container, savedInstanceState);
        // With attachToRoot true, inflate returns the subview container, not the price layout, so
        // the lookups below search that container.
        View priceView = inflater.inflate(
                R.layout.view_price,
                (ViewGroup) baseView.findViewById(R.id.subview_container),
                true);

        long goldAmount = getArguments().getLong(ARGS_GOLD);
        int nobilityAmount = getArguments().getInt(ARGS_NOBILITY);
        // A gold amount of zero or less hides the whole gold row instead of showing "0".
        if (goldAmount > 0) {
            ((TextView) priceView.findViewById(R.id.gold_amount)).setText(Utility.formatDecimal(goldAmount, false, 0));
        } else {
            priceView.findViewById(R.id.gold_price).setVisibility(View.GONE);
        }
        // The nobility row follows the same rule as gold.
        if (nobilityAmount > 0) {
            ((TextView) priceView.findViewById(R.id.nobility_amount)).setText(Utility.formatDecimal(nobilityAmount, false, 0));
        } else {
            priceView.findViewById(R.id.nobility_price).setVisibility(View.GONE);
        }

        return baseView;
    }
}
