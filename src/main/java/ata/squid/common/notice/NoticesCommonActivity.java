package ata.squid.common.notice;

import android.view.View;
import android.widget.ImageButton;

import ata.common.ActionBar;
import ata.common.ActivityUtils;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.core.application.SquidApplication;

import java.util.Observable;
import java.util.Observer;

/**
 * The notices screen. Its tabs and layout come with the notices area.
 */
public abstract class NoticesCommonActivity extends BaseActivity {

    /**
     * The notices button of the action bar: it opens the notices screen and shows whether unread
     * notices wait, observing core.newsStore and core.videoRewardData.
     */
    public static class NoticesAction extends ActionBar.IntentAction implements Observer {
        private ImageButton button;

        public NoticesAction(BaseActivity activity) {
            super(activity, ActivityUtils.appIntent(NoticesCommonActivity.class), R.drawable.news_general_alpha_only);
        }

        @Override
        public void setView(View view) {
            super.setView(view);
            button = (ImageButton) view.findViewById(R.id.actionbar_item);
            update(null, null);
        }

        @Override
        public void update(Observable observable, Object data) {
            if (button != null) {
                boolean unread = SquidApplication.sharedApplication.newsStore.getUnreadCount() > 0;
                button.setImageResource(unread ? R.drawable.news_general : R.drawable.news_general_alpha_only);
            }
        }
    }
}
