/*
 * Resolves the typefaceFile XML attribute of a view to a Roboto font from the app assets. Each
 * loaded Typeface is cached in a static table shared by all callers. Any failure, or an absent or
 * non-positive value, falls back to Typeface.DEFAULT.
 */
package com.dalrator.trafikterkep.typeface;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.dalrator.trafikterkep.R;

public class TypefaceLoader {

	private static class CustomFont {
		private String fileName;
		private Typeface typeface;

		public CustomFont(String fileName) {
			this.fileName = fileName;
		}

	}
	
	private static final CustomFont[] ttfInfo = {
		new CustomFont("Roboto-Bold.ttf"), 
		new CustomFont("Roboto-Light.ttf"), 
		new CustomFont("Roboto-Regular.ttf"), 
		new CustomFont("Roboto-Thin.ttf")
	};

	public static Typeface getTypeFace(Context context, AttributeSet attrs) {
		try {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TypefacedView, 0, 0);
			int typefaceFileIndex;
			try {
				// An absent attribute yields -1. The TypedArray is recycled in finally, so it goes
				// back to the pool even if reading throws.
				typefaceFileIndex = a.getInt(R.styleable.TypefacedView_typefaceFile, -1);
			} finally {
				a.recycle();
			}

			// 1-based index into ttfInfo; fonts are loaded lazily and kept
			if (typefaceFileIndex > 0) {

				// A value of 2 picks ttfInfo[1], Roboto-Light.ttf. A value above 4 throws
				// ArrayIndexOutOfBoundsException, which the outer catch turns into the default
				// typeface.
				CustomFont font = ttfInfo[typefaceFileIndex - 1];
				if (font.typeface == null) {
					font.typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + font.fileName);
				}

				return font.typeface;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		 
		return Typeface.DEFAULT;
	}
}
