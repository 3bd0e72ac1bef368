/*
 * Wraps a tab button in a compound view: it inflates its layout into itself, keeps the child
 * views, and routes background, click listener, title text, typeface and selection styling to
 * them. Selecting the tab turns the title purple and shows the selected icon, while a badge shows
 * a count only when it is positive.
 */
package ata.common;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ata.squid.kaw.R;

public class NavigationTabButton extends RelativeLayout {

    private TextView    title;
    private Button      button;
    private ImageView   icon;
    private ViewGroup   frame;
    private TextView    badge;

    public NavigationTabButton(Context context) {
        super(context);
        initializeViews(context);
    }

    public NavigationTabButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeViews(context);
    }

    public NavigationTabButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
    }

    /**
     * Inflating with attachToRoot true adds the layout's children straight into this
     * RelativeLayout, so the findViewById calls after it can find them. Every setter below uses
     * these fields, which is why all three constructors run this method.
     */
    private void initializeViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.button_navigation_tab, this, true);
        
        frame   = (ViewGroup) findViewById(R.id.nav_frame);
        title   = (TextView) findViewById(R.id.nav_btn_title);
        button  = (Button) findViewById(R.id.navigation_tab_button);
        icon    = (ImageView) findViewById(R.id.nav_selected_icon);
        badge   = (TextView) findViewById(R.id.nav_btn_badge);
    }

    @Override
    public void setBackgroundResource(int resid) {
        // The background goes on both this view and the inner frame, so the frame's own background
        // cannot cover up the one set here.
        super.setBackgroundResource(resid);
        frame.setBackgroundResource(resid);
    }

    public void setBadgeValue(int count) {
        // The text is set even when the badge ends up hidden. For example, 0 hides it and 3 shows
        // "3".
        badge.setText(String.valueOf(count));
        if (count <= 0)
            badge.setVisibility(View.GONE);
        else
            badge.setVisibility(View.VISIBLE);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // The listener goes on the inner button and not on this layout, so only taps the button
        // receives will reach it.
        button.setOnClickListener(l);
    }

    @Override
    public void setSelected(boolean selected) {
        // super.setSelected is not called, so this layout's own selected state stays as it was.
        // Only the title colour and the icon's visibility change.
        if (selected) {
            title.setTextColor(getResources().getColor(R.color.ui_light_purple));
            icon.setVisibility(View.VISIBLE);
        } else {
            title.setTextColor(getResources().getColor(R.color.darker_gray_text));
            icon.setVisibility(View.GONE);
        }
    }

    public void setText(String text) {
        title.setText(text);
    }

    public void setTypeface(Typeface tf) {
        title.setTypeface(tf);
    }
}
