/*
 * Draws a compass bitmap rotated about the view's centre by the negative of the last angle given
 * to updateData; each update stores the angle and invalidates the view so onDraw repaints.
 */
package com.dalrator.trafikterkep;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class CompassView extends View {

    private Bitmap compass;
    private float angle = 0;

    public CompassView(Context context) {
        super(context);
        init(context);
    }

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CompassView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        compass = BitmapFactory.decodeResource(getResources(), R.drawable.compass);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int x = getMeasuredWidth() / 2;
        int y = getMeasuredHeight() / 2;
        // Negating turns the bitmap against the angle: 90 rotates it 90 degrees counter-clockwise.
        canvas.rotate(angle * -1f, x, y);
        // Drawn from the top-left corner, so it turns about its own centre only when the bitmap
        // and view sizes match.
        canvas.drawBitmap(compass, 0, 0, null);
    }

    public void updateData(float angle) {
        this.angle = angle;
        invalidate();
    }
}
