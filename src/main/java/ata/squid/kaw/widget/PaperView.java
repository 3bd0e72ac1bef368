package ata.squid.kaw.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import ata.squid.kaw.R;

/**
 * A vertical LinearLayout made up of a paper top image followed by
 * repeating paper images. More repeating images are added while there is
 * empty space below the last child.
 */
public class PaperView extends LinearLayout{
	/**
	 * Main Constructor.
	 * @param context - The current context the activity is running in, 
	 * this must be passed in.
	 */
	public PaperView (Context context){
		super(context);
		setUp(context);
	}
	
	/**
	 * This is a secondary constructor that is used by Android.
	 * @param context - The current context the activity is running in, 
	 * this must be passed in.
	 * @param attrs
	 */
	public PaperView(Context context, AttributeSet attrs){
		super(context, attrs);
		setUp(context);
	}
	
	/**
	 * This is a secondary constructor used by Android.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public PaperView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		setUp(context);
	}
	
	/**
	 * This is an internal method used for checking if an additional repeating
	 * drawable should be added on to the page because of the current child 
	 * node's size.
	 */
	private void check(){
		// Number of children
		int cc = getChildCount();
		
		// Get the last child
		View v = getChildAt(cc-1);
		
		// Bottom edge
		int b = v.getBottom();
		
		// A bottom of 0 means the last child has not been laid out yet, so no tile is added until
		// real positions exist.
		if (b > 0){
			// Only one tile is added per call; the layout pass this triggers calls check again, so
			// tiles keep being added until the last child reaches the measured height.
			if (b < getMeasuredHeight()){
				// You should add a view here if there is an empty space
				// below the bottom most edge;
				v = createImageView(getContext(), R.drawable.quest_detail_paper_repeat);
				// addView requests a new layout, which is what drives the next check.
				addView(v);
			}
		}
	}
	
	/**
	 * This method is used by us to generate a ImageView view containing
	 * the image for the repeating paper.
	 * @param context - The current context the activity is running in, this 
	 * must be passed in.
	 * @param resId - The Android Resource ID of the drawable file.
	 * @return an ImageView containing the image specified by the resId.
	 */
	private ImageView createImageView(Context context, int resId){
		ImageView iv = new ImageView(context);
		iv.setImageResource(resId);
		// Lets the view's height follow the drawable's aspect ratio once it is stretched to the
		// full width.
		iv.setAdjustViewBounds(true);
		
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
		);
		iv.setLayoutParams(p);
		// FIT_XY stretches each tile to the full width so the paper edges line up between tiles.
		iv.setScaleType(ScaleType.FIT_XY);
		return iv;
	}
	
	/**
	 * This method is used internally to bootstrap the UI for the View.
	 * @param context - The current context the activity is running in, 
	 * this must be passed in.
	 */
	private void setUp(Context context){
		// Must be vertical so each tile sits below the previous one and the bottom of the last
		// child marks the end of the paper.
		setOrientation(LinearLayout.VERTICAL);
		
		ImageView v = createImageView(context, R.drawable.quest_detail_paper_top);
		addView(v);
		
		// Two repeat tiles are added up front, so the page has some length before the first layout
		// pass.
		v = createImageView(getContext(), R.drawable.quest_detail_paper_repeat);
		addView(v);
		v = createImageView(getContext(), R.drawable.quest_detail_paper_repeat);
		addView(v);
	}

	/**
	 * Override the onDraw to check if we need to add an tiling background
	 * drawable img.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Checked after drawing as well, because the measured height can change without a new
		// layout.
		check();
	}

	/**
	 * Override the onLayout to check if we need to add an tiling background
	 * drawable img.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		check();
	}

	/**
	 * Override the onMeasure to check if we need to add an tiling background
	 * drawable img.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		check();
	}
}
