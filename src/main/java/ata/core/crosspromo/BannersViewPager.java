/*
 * A ViewPager that, when its width is exact, sets its height from the ratio of the
 * banner_actual_width and banner_actual_height dimensions.
 */
package ata.core.crosspromo;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import androidx.viewpager.widget.ViewPager;

import ata.core.R;

public class BannersViewPager extends ViewPager {

    private static final String TAG = BannersViewPager.class.getSimpleName();

    public BannersViewPager(Context context) {
        super(context);
    }

    public BannersViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        if(widthMode == MeasureSpec.EXACTLY) {
            float bannerWidth = getResources().getDimension(R.dimen.banner_actual_width);
            float bannerHeight = getResources().getDimension(R.dimen.banner_actual_height);
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Keeps the banner's ratio. With a 1080 px width and 360 by 120 dimensions, 1080 / 360
            // * 120 = 360 px, truncated to int.
            int height = (int) (width / bannerWidth * bannerHeight);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        } else {
            // Without an exact width, the incoming height spec is passed on unchanged.
            Log.w(TAG, "Width spec mode should be EXACTLY, check layout params");
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
