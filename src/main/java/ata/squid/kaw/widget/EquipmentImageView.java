/*
 * Builds an equipment tile as three stacked children: a hidden background tile, a clickable image,
 * and green level text at the bottom right. The setters load the image through the shared media
 * store and show the level as "+n", or nothing when it is 0.
 */
package ata.squid.kaw.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ata.squid.core.application.SquidApplication;
import ata.squid.kaw.R;

public class EquipmentImageView extends FrameLayout {
	ImageView background;
	ImageView image;
	TextView levelText;
	 
	public EquipmentImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Each child gets the same XML attributes as this view, so tag attributes apply to all
		// three.
		background = new ImageView(context, attrs);
		background.setImageResource(R.drawable.kaw_inventory_tiles_full);
		background.setVisibility(View.GONE);
		background.setClickable(false);
		addView(background);
		
		image = new ImageView(context, attrs);
		// The image uses the tag's android:src resource and falls back to the secondary tile
		// drawable when none is given.
		image.setImageResource(attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", R.drawable.kaw_inventory_tiles_secondary));
		image.setClickable(true);
		addView(image);
				
		levelText = new TextView(context, attrs);
		levelText.setText("");
		levelText.setTextColor(Color.GREEN);
		levelText.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
		levelText.setClickable(false);
		addView(levelText);
	}
	
	public void setImageResource(int resource) {
		image.setImageResource(resource);
	}
	
	/**
	 * Only the image fades; the background and level text keep full opacity.
	 */
	public void setAlpha(int alpha) {
		image.setAlpha(alpha);
	}
	
	/**
	 * A null level is treated as 0, which clears the text; a level of 3 shows "+3".
	 */
	public void setAvatarEquipment(int avatarId, int avatarType, long superPowerExpireData, boolean thumbnail, Integer level) {
		if(level == null) level = 0;
		SquidApplication.sharedApplication.mediaStore.fetchAvatarImage(avatarType, avatarId, superPowerExpireData, thumbnail, image);
		
		if (level == 0) {
			levelText.setText("");
		}
		else {
			levelText.setText("+" + Integer.toString(level));
		}
	}
	
	/**
	 * imageClickable replaces the clickable state set in the constructor; the level text follows
	 * the same rule as setAvatarEquipment.
	 */
	public void setEquipment(int equipmentID, boolean thumbnail, Integer level, boolean imageClickable) {
		if(level == null) level = 0;
		image.setClickable(imageClickable);
		
		SquidApplication.sharedApplication.mediaStore.fetchItemImage(equipmentID, thumbnail, image);
		
		if (level == 0) {
			levelText.setText("");
		}
		else {
			levelText.setText("+" + Integer.toString(level));
		}
	}
}
