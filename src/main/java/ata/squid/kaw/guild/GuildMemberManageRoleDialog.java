/*
 * Shows a dimmed, untitled dialog with a role's icon, title, slot cost and the player's gold, plus
 * a buy button that runs a listener supplied by the caller. newInstance packs the values into the
 * fragment arguments, and onStart reads them back and fills the inflated view. setListener must be
 * called before the dialog starts for the button to receive the listener.
 */
package ata.squid.kaw.guild;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import ata.squid.common.BaseDialogFragment;
import ata.squid.core.TunaUtility;
import ata.squid.kaw.R;

public class GuildMemberManageRoleDialog extends BaseDialogFragment{

    View view;
    Integer iconResource;
    Long cost;
    String title;
    Long curGold;
    /**
     * Null until setListener runs. It lives only in this field, not in the arguments.
     */
    View.OnClickListener listener = null;

    public GuildMemberManageRoleDialog() {
        super();
    }

    /**
     * Values travel through setArguments and are read back in onStart. The boxed parameters are
     * unboxed here, so none may be null.
     */
    public static GuildMemberManageRoleDialog newInstance(Integer iconResource, Long cost, Long curGold, String title){
        Bundle args = new Bundle();
        args.putInt("iconResource", iconResource);
        args.putLong("cost", cost);
        args.putLong("curGold", curGold);
        args.putString("title", title);
        GuildMemberManageRoleDialog fragment = new GuildMemberManageRoleDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Dims whatever is behind the dialog to half strength before the content view is inflated.
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = .5f;
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes((WindowManager.LayoutParams) params);
        view = inflater.inflate(R.layout.guild_member_manage_role_dialog, container, false);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Values are reread from the arguments each time the dialog starts, then pushed into the
        // views.
        iconResource = getArguments().getInt("iconResource");
        cost = getArguments().getLong("cost");
        curGold = getArguments().getLong("curGold");
        title = getArguments().getString("title");
        TextView costView = (TextView) view.findViewById(R.id.guild_member_manage_role_slot_cost_text);
        TextView goldView = (TextView) view.findViewById(R.id.guild_member_manage_role_slot_have_text);
        ImageView icon = (ImageView) view.findViewById(R.id.guild_member_manage_role_dialog_icon);
        TextView titleView = (TextView) view.findViewById(R.id.guild_member_manage_role_title);
        ImageButton buyButton = (ImageButton) view.findViewById(R.id.guild_member_manage_role_buy);
        icon.setImageResource(iconResource);
        // Attaches whatever listener is set when onStart runs; a null listener leaves the button
        // with no handler.
        buyButton.setOnClickListener(listener);
        titleView.setText(title);
        costView.setText(TunaUtility.formatDecimal(cost));
        goldView.setText(TunaUtility.formatDecimal(curGold));
    }

    public void setListener(View.OnClickListener newListener) {
        listener = newListener;
    }
}
