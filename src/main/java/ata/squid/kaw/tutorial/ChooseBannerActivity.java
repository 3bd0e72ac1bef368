/*
 * Presents three banner choices with HTML-formatted descriptions. Each banner view gets a click
 * handler from the parent's onClickListener with id 2, 3 or 4. All three share a touch listener
 * that highlights the view while pressed. Back presses are swallowed, so the screen can only be
 * left through a choice.
 */
package ata.squid.kaw.tutorial;

import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import ata.core.clients.RemoteClient;
import ata.squid.common.tutorial.ChooseBannerCommonActivity;
import ata.squid.kaw.R;

public class ChooseBannerActivity extends ChooseBannerCommonActivity {

    /**
     * Shared by all three banners. It saves the padding first because changing the background can
     * reset a view's padding. It then restores left, top and right with bottom forced to 0, and
     * returns false so the click still fires.
     */
    private static View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent e) {
            int top = v.getPaddingTop();
            int left = v.getPaddingLeft();
            int right = v.getPaddingRight();
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(android.R.drawable.list_selector_background);
            } else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_OUTSIDE) {
                // Colour 0 is fully transparent, removing the pressed highlight.
                v.setBackgroundColor(0);
            }
            v.setPadding(left, top, right, 0);
            return false;
        }
    };

    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        super.onLogin();

        setContentView(R.layout.tutorial_choose_banner);
        ((TextView) findViewById(R.id.tutorial_choose_banner_id2_description)).setText(Html.fromHtml(
                "The crimson banner of the Conqueror are kingdoms destined for endless war." +
                        "<br>Gives <font color='#FFFFFF'><b>2,000 attack and 1,000 defense</b></font>."));
        ((TextView) findViewById(R.id.tutorial_choose_banner_id3_description)).setText(Html.fromHtml(
                "The serene green banner of the Monarch represents a balanced kingdom." +
                        "<br>Gives <font color='#FFFFFF'><b>1,500 attack and 1,500 defense</b></font>."));
        ((TextView) findViewById(R.id.tutorial_choose_banner_id4_description)).setText(Html.fromHtml(
                "The stalwart blue banner symbolizes the strength of the defender kingdom." +
                        "<br>Gives <font color='#FFFFFF'><b>1,000 attack and 2,000 defense</b></font>."));
        findViewById(R.id.tutorial_choose_banner_2).setOnClickListener(onClickListener(2));
        findViewById(R.id.tutorial_choose_banner_3).setOnClickListener(onClickListener(3));
        findViewById(R.id.tutorial_choose_banner_4).setOnClickListener(onClickListener(4));
        // Touch listeners are added alongside the click listeners; they only change the look and
        // leave the click to run.
        findViewById(R.id.tutorial_choose_banner_2).setOnTouchListener(onTouchListener);
        findViewById(R.id.tutorial_choose_banner_3).setOnTouchListener(onTouchListener);
        findViewById(R.id.tutorial_choose_banner_4).setOnTouchListener(onTouchListener);
    }

    @Override
    public void onBackPressed() {}

}
