/*
 * Shows its image as the view's background while the foreground is set to the empty drawable
 * resource. While such a background is set, the view measures itself so the image keeps its aspect
 * ratio at the width it is given.
 */
package com.dalrator.trafikterkep;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class ExtendedImageView extends ImageView {
    //variables
    private Drawable empty;

    //constructors
    public ExtendedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public ExtendedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ExtendedImageView(Context context) {
        super(context);
        init(context);
    }

    private void init(final Context context) {
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.empty);
        empty = new BitmapDrawable(context.getResources(), bm);
    }

    /**
     * With loadDirect true, the image goes to the background through the overridden
     * setImageResource(int). Otherwise the cached empty drawable becomes the background and the
     * image is drawn as the normal foreground, so onMeasure falls back to default sizing.
     */
    public void setImageResource(final int resid, final boolean loadDirect) {
        if(loadDirect)
            setImageResource(resid);
        else{
            setBackgroundDrawable(empty);
            super.setImageResource(resid);
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageResource(R.drawable.empty);
        setBackgroundDrawable(new BitmapDrawable(getResources(), bm));
    }

    @Override
    public void setImageResource(final int resid) {
        super.setImageResource(R.drawable.empty);
        setBackgroundResource(resid);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Keep the background's aspect ratio at the available width
        Drawable background = getBackground();
        if (background != null && background != empty) {
            int imgWidth = View.MeasureSpec.getSize(widthMeasureSpec);
            // Scales the height by the width ratio. For example, a 200x100 image at a width of 600
            // gives a height of 300.
            int imgHeight = background.getIntrinsicHeight() * imgWidth / background.getIntrinsicWidth();
            setMeasuredDimension(imgWidth, imgHeight);
        }
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
