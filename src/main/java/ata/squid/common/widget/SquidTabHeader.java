/*
 * Wraps an inflated tab header layout with an optional text and image, showing or hiding each part
 * according to the values given. The text and image views are looked up by id and may be absent in
 * a custom layout, in which case the setters skip them.
 */
package ata.squid.common.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ata.squid.common.R;

public class SquidTabHeader {    
    
    private Context context;
    public View headerLayout;
    public TextView headerText;
    public ImageView headerImage;

    public SquidTabHeader(Context context) {
        this.context = context;
        // Inflated without a parent; the caller places getHeader wherever the tab needs it.
        headerLayout = LayoutInflater.from(context).inflate(R.layout.tab_header, null);
        headerText = (TextView) headerLayout.findViewById(R.id.tab_header_text);
        headerImage = (ImageView) headerLayout.findViewById(R.id.tab_header_image);
    }
    
    public SquidTabHeader(Context context, int resId) {
        this.context = context;
        // A custom layout may omit the text or image id; those fields are then null.
        headerLayout = LayoutInflater.from(context).inflate(resId, null);
        headerText = (TextView) headerLayout.findViewById(R.id.tab_header_text);
        headerImage = (ImageView) headerLayout.findViewById(R.id.tab_header_image);
    }
    
    public View getHeader() {
        return headerLayout;
    }
    
    public void setHeader(CharSequence headerText) {
        // An image id of 0 hides the image, so this shows text only.
        setHeader(headerText, 0);
    }
    
    public void setHeader(int headerImage) {
        // A null text hides the text view, so this shows the image only.
        setHeader(null, headerImage);
    }
    
    /**
     * Each part is shown when given a value and hidden otherwise; for example setHeader("Home", 0)
     * shows the text and hides the image.
     */
    public void setHeader(CharSequence headerText, int headerImageId) {
        if (this.headerText != null) {
            if (headerText != null) {
                this.headerText.setVisibility(View.VISIBLE);
                this.headerText.setText(headerText);
            }
            else {
                this.headerText.setVisibility(View.GONE);
            }
        }
        
        if (this.headerImage != null) {
            if (headerImageId != 0) {
                this.headerImage.setVisibility(View.VISIBLE);
                this.headerImage.setImageDrawable(context.getResources().getDrawable(headerImageId));
            }
            else {
                this.headerImage.setVisibility(View.GONE);
            }
        }
    }
    
    public void setHeaderBackground(int backgroundId) {
        // Sets the background on the whole inflated header, not just the text or image.
        headerLayout.setBackgroundResource(backgroundId);
    }
    
    public void setHeaderBackground(Drawable backgroundDrawable) {
        headerLayout.setBackgroundDrawable(backgroundDrawable);
    }
}
