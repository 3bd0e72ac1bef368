/*
 * Shows a quantity as a row of identical icons, one for each `density` units, rounded up. The last
 * icon is drawn more transparent the smaller the leftover part it stands for. Each icon is a 24dp
 * square.
 */
package ata.common;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class IconographicQuantityBarAdapter extends BaseAdapter {
	private int size;
	private int density;
	private int imageResId;
	private Context context;
	private int iconSize;

	public IconographicQuantityBarAdapter(Context context, int size, int density, int imageResId) {
		this.size = size;
		this.density = density;
		this.imageResId = imageResId;
		this.context = context;
		DisplayMetrics metrics = this.context.getApplicationContext().getResources().getDisplayMetrics();
		// Converts 24dp to pixels using the screen density.
		this.iconSize = Math.round(24 * metrics.density);
	}
	
	private boolean hasRemainingParticipants() {
		return size % density != 0;
	}

	@Override
	public int getCount() {
		// Ceiling division. Example: size 10 with density 4 gives 2 full icons plus 1 partial
		// icon, so 3.
		return size % density == 0 ? size / density : (size / density) + 1;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new view is built for every call, and convertView is never reused.
		ImageView imageView = new ImageView(this.context);
		imageView.setLayoutParams(new AbsListView.LayoutParams(this.iconSize, this.iconSize));
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setImageResource(this.imageResId);
		if (position == getCount() - 1) {
			// Example: size 10, density 4, last position 2 leaves 2 units, and 4 - 2 = 2 reaches
			// half of 4, so alpha is 100. Leaving 1 unit gives alpha 50, and leaving 3 gives alpha
			// 150. A last icon with no remainder stays opaque.
			int participantsLeft = this.size - (this.density * position);
			if (hasRemainingParticipants()) {
				if (this.density - participantsLeft >= this.density * 0.75) {
					imageView.setAlpha(50);
				} else if (this.density - participantsLeft >= this.density * 0.5) {
					imageView.setAlpha(100);
				} else {
					imageView.setAlpha(150);
				}
			}
		}
		return imageView;
	}
}
