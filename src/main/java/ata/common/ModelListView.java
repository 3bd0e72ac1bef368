/*
 * A list view that can show or hide a progress bar on model updates. The bar's id comes from an
 * XML attribute, and the bar is looked up once in the hosting activity on the first update.
 */
package ata.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import ata.core.meta.SharedModel;
import ata.squid.common.R;

public class ModelListView extends ListView {
    /**
     * Zero means no bar id was given, or the one lookup has already been made.
     */
    int spinnerViewId = 0;
    public ProgressBar progressBar = null;

    public ModelListView(Context context) {
        // This constructor skips init, so no bar id is read and overscroll stays enabled.
        super(context);
    }

    public ModelListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ModelListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ModelListView);
        // Reads the first attribute of the ModelListView styleable; 0 when it is absent.
        spinnerViewId = a.getResourceId(0, 0);

        setOverScrollMode(View.OVER_SCROLL_NEVER);

        a.recycle();
    }

    public void update(SharedModel model) {
        if (progressBar == null && spinnerViewId != 0) {
            Context context = getContext();
            if (context instanceof Activity) {
                View v = ((Activity)context).findViewById(spinnerViewId);
                if (v != null) {
                    progressBar = (ProgressBar)v;
                }
            }
            // Cleared even when no bar was found, so a failed lookup is never retried.
            spinnerViewId = 0;
        }
        if (progressBar != null) {
            progressBar.setIndeterminate(true);
            // Visibility comes from the model on every update, while the bar stays indeterminate.
            progressBar.setVisibility(model.progressBarVisibility());
        }
    }
}
