package com.dalrator.trafikterkep.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import com.dalrator.trafikterkep.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Graphics {

	/**
	 * Decodes the image with a power of two inSampleSize, so its longer side is at most maxSize.
	 * Returns null when the file is not an image.
	 */
	public static Bitmap getPreviewMax(File file, int maxSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		int longer = Math.max(options.outWidth, options.outHeight);
		if (longer <= 0) return null;

		int sampleSize = 1;
		while (longer > maxSize * sampleSize)
			sampleSize *= 2;
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	}

	/**
	 * Returns a new, turned bitmap; the given one is left as it is.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * A file uri gives its path; any other (content) uri is copied to a temp file of the app, whose
	 * path is returned. Returns null when the uri can't be opened.
	 */
	public static String imageUriToPath(Context context, Uri uri) throws IOException {
		if ("file".equals(uri.getScheme())) return uri.getPath();

		InputStream in = context.getContentResolver().openInputStream(uri);
		if (in == null) return null;
		File file = ((App) context.getApplicationContext()).getTempFile("jpg");
		OutputStream out = new FileOutputStream(file);
		try {
			FileUtil.copyStream(in, out);
		} finally {
			in.close();
			out.close();
		}
		return file.getAbsolutePath();
	}

}
