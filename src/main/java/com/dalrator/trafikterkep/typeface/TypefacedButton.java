/*
 * Button that, when inflated with attributes, applies the font chosen by its typefaceFile
 * attribute through TypefaceLoader.
 */
package com.dalrator.trafikterkep.typeface;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class TypefacedButton extends Button {

	public TypefacedButton(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		commonConstructor(context, attrs);
	}

	public TypefacedButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		commonConstructor(context, attrs);
	}

	public TypefacedButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonConstructor(context, attrs);
	}

	/**
	 * Without attributes there is nothing to read, so the default typeface stays.
	 */
	public TypefacedButton(Context context) {
		super(context);
	}

	private void commonConstructor(Context context, AttributeSet attrs) {
		// In the layout editor preview the asset font is skipped and the stock typeface is shown.
		if (isInEditMode()) {
			return;
		}
		Typeface font = TypefaceLoader.getTypeFace(context, attrs);
		setTypeface(font);
	}

}
