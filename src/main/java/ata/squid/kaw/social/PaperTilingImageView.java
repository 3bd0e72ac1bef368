/*
 * An ImageView that builds its own picture from a paper tile resource. The tile is turned into a
 * bitmap once at construction. On each width change it is redrawn into a bitmap exactly as wide as
 * the view, with the left and right sixths kept at their own size and the middle stretched. The
 * result is set as a drawable that repeats vertically, so its height stays the tile's height.
 */
package ata.squid.kaw.social;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import ata.squid.kaw.R;

public class PaperTilingImageView extends ImageView {

    private Bitmap bitmapImage;


    public PaperTilingImageView(Context context) {
        super(context);
        thisContext=context;
        initializeBitmap();
    }

    public PaperTilingImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        thisContext=context;
        initializeBitmap();
    }

    public PaperTilingImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        thisContext=context;
        initializeBitmap();
    }

    public PaperTilingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        thisContext=context;
        initializeBitmap();
    }

    public Context thisContext;


    /**
     * A BitmapDrawable hands back its own bitmap. Any other drawable is drawn at its intrinsic
     * width and height onto a new ARGB_8888 bitmap.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }


    private void initializeBitmap(){
        Drawable dr = getResources().getDrawable(R.drawable.quest_detail_paper_repeat_stretch_tile);
        bitmapImage= drawableToBitmap(dr);
    }

    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w,h,oldw,oldh);
        // Ignores zero sizes and changes that affect only the height, since the composite depends
        // only on the new width; the bitmap is reloaded if it is missing.
        if ((w!=0) && (h!=0) && (w!=oldw)){
            if (bitmapImage==null)
                initializeBitmap();

            // Keep the left and right sixth of the tile as they are and stretch the middle part to the new width
            int originalWidth= bitmapImage.getWidth();
            int originalHeight= bitmapImage.getHeight();
            // Example: with a 60 px tile, wWidth is 10. For a 300 px view, source 0–10 maps to
            // 0–10, source 10–50 stretches to 10–290, and source 50–60 maps to 290–300. Integer
            // division means a 64 px tile also gives 10.
            int wWidth= originalWidth / 6;
            Bitmap compositeBM=Bitmap.createBitmap(w, originalHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas=new Canvas(compositeBM);
            canvas.drawBitmap(bitmapImage,new Rect(0, 0, wWidth, originalHeight), new Rect(0, 0, wWidth, originalHeight), null);
            canvas.drawBitmap(bitmapImage,new Rect(wWidth, 0, originalWidth-wWidth, originalHeight), new Rect(wWidth, 0, w-wWidth, originalHeight), null);
            canvas.drawBitmap(bitmapImage,new Rect(originalWidth-wWidth, 0, originalWidth, originalHeight), new Rect(w-wWidth, 0, w, originalHeight), null);
            BitmapDrawable bmd=new BitmapDrawable(getResources(), compositeBM);
            // The composite is only one tile tall, and vertical REPEAT fills any extra drawable
            // height by repeating that strip.
            bmd.setTileModeY(Shader.TileMode.REPEAT);
            setImageDrawable(bmd);
        }
    }
}
