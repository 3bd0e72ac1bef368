/*
 * Adapts the common private chat screen. It supplies the trading fragment and its own adapter,
 * sizes the keyboard-replacement panel, and disables the text entry while that panel is showing.
 * The adapter aligns the user's own messages right and other users' messages left, picks the
 * bubble background, and turns a trade update's status into an icon, a title and an optional
 * subtitle.
 */
package ata.squid.kaw.social;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ata.common.ActionBar;
import ata.squid.common.social.PrivateChatCommonActivity;
import ata.squid.common.trade.TradingCommonFragment;
import ata.squid.core.models.social.PrivateMessage;
import ata.squid.core.models.trade.TradeUpdate;
import ata.squid.kaw.R;
import ata.squid.kaw.trade.TradingFragment;

public class PrivateChatActivity extends PrivateChatCommonActivity {
    @Override
    protected TradingCommonFragment createTradingFragment() {
        return new TradingFragment();
    }

    /**
     * Re-enables the text entry that showKeyboardReplacement disabled.
     */
    public void hideKeyboardReplacement() {
        super.hideKeyboardReplacement();
        chatEntry.setEnabled(true);
    }

    @Override
    protected PrivateChatAdapter makePrivateChatAdapter() {
        return new PrivateChatKaWAdapter();
    }

    /**
     * Gives the panel the keyboard's height before showing it, touching the layout params only
     * when the height differs, and then disables typing while the panel takes the keyboard's
     * place.
     */
    public void showKeyboardReplacement() {
        ViewGroup.LayoutParams p = keyboardReplacement.getLayoutParams();

        if (p.height != keyboardHeight) {
            p.height = keyboardHeight;
            keyboardReplacement.setLayoutParams(p);
        }
        super.showKeyboardReplacement();
        chatEntry.setEnabled(false);
    }

    @Override
    protected ActionBar.Action makeActionBarHomeAction() {
        // Returns null, so this screen supplies no home action to the action bar.
        return null;
    }

    private class PrivateChatKaWAdapter extends PrivateChatAdapter {
        @Override
        protected View getChatView(PrivateMessage message, boolean showUserInfo, View reusedView, ViewGroup parent) {
            View view = super.getChatView(message, showUserInfo, reusedView, parent);

            // Relies on the base view carrying a ChatViewHolder tag whose bubbleContainer is a
            // LinearLayout; the container's gravity then sets the alignment.
            ChatViewHolder holder = (ChatViewHolder) view.getTag();
            LinearLayout container = (LinearLayout) holder.bubbleContainer;
            container.setGravity(message.ownMessage ? Gravity.RIGHT : Gravity.LEFT);
            return view;
        }

        @Override
        protected View getTradeUpdateConclusion(PrivateMessage message, View reusedView, ViewGroup parent) {
            View view = super.getTradeUpdateConclusion(message, reusedView, parent);
            ChatViewHolder holder = (ChatViewHolder) view.getTag();

            // The subtitle view is looked up once per holder and kept, so reused views skip the
            // search.
            if (holder.text2 == null) {
                holder.text2 = (TextView) view.findViewById(R.id.subtitle);
            }
            int tradeId = message.getTradeUpdateId();
            TradeUpdate tradeUpdate = getTradeUpdate(tradeId);
            String title = null, subtitle = null;
            // status 8 is a completed trade
            int icon = tradeUpdate.newStatus == 8 ? R.drawable.trade_completed :
                                                    R.drawable.trade_failed;
            holder.icon.setImageResource(icon);

            // Status 8 gets the completed icon, and every other status gets the failed icon.
            // Statuses with no case here, such as 1 or 4, leave the title null and hide the
            // subtitle. For example, status 10 gives "Trade Ended!" with the Showcase-room
            // subtitle.
            switch (tradeUpdate.newStatus) {
                case 8:
                    title = "Trade Complete!";
                    break;
                case 10:
                    title = "Trade Ended!";
                    subtitle = "Someone doesn't have enough room in their Showcase!";
                    break;
                case 7:
                    title = "Trade Ended!";
                    subtitle = "Some items are missing!";
                    break;
                case 2:
                case 6:
                    title = "Trade Canceled";
                    break;
                case 9:
                    title = "Trade Ended!";
                    subtitle = "Trades must be completed within 24 hours.";
                    break;
                case 11:
                    title = "Trade Ended!";
                    subtitle = "Something went wrong...";
                    break;
                case 3:
                case 5:
                    title = "Trade Declined";
                    break;
            }
            holder.text.setText(title);

            // Visibility is set in both branches so that a reused view never keeps the subtitle
            // from an earlier message.
            if (subtitle == null) {
                holder.text2.setVisibility(View.GONE);
            } else {
                holder.text2.setVisibility(View.VISIBLE);
                holder.text2.setText(subtitle);
            }
            return view;
        }

        @Override
        protected View getTradeUpdateItems(PrivateMessage message, boolean showUserinfo, View reusedView, ViewGroup parent) {
            // Expects the returned root to be a LinearLayout whose second child is a LinearLayout;
            // that child is aligned by sender, as in getChatView.
            View v = super.getTradeUpdateItems(message, showUserinfo, reusedView, parent);

            ((LinearLayout) ((LinearLayout) v).getChildAt(1)).setGravity(message.ownMessage ? Gravity.RIGHT : Gravity.LEFT);
            return v;
        }

        @Override
        protected int getMessageBackground(boolean isYou) {
            return isYou ? R.drawable.private_message_bubble_own :
                           R.drawable.private_message_bubble_others;
        }

        @Override
        protected int maxColumnsNumberForTradeUpdateView() {
            // Supplies 3 as the maximum column count that the base adapter uses for trade-update
            // item views.
            return 3;
        }
    }
}
