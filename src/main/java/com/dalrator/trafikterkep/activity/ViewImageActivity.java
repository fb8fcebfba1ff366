/*
 * Shows the first downloaded image of the shop named by the "shop_id" extra in a zoomable view.
 * ImageLoaderTask hides the view behind a progress bar and decodes the file from an ImageManager
 * bound to "tobas" on a background thread. It then shows the bitmap at the zoom the task was built
 * with, or a popup when loading failed.
 */
package com.dalrator.trafikterkep.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.dalrator.trafikterkep.App;
import com.dalrator.trafikterkep.ImageManager;
import com.dalrator.trafikterkep.R;
import com.dalrator.trafikterkep.TouchImageView;
import com.dalrator.trafikterkep.util.ActivityTools;

import java.io.File;

public class ViewImageActivity extends Activity {

	private TouchImageView imageView;
	private ProgressBar progressBar;
	private ImageManager imageManager;
	private int shopId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_viewer);
		
		imageManager = new ImageManager((App)getApplication(), "tobas");
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		imageView = (TouchImageView) findViewById(R.id.image);
		imageView.setMaxZoom(5f);
		
		// A missing extra gives shop id 0.
		shopId = getIntent().getIntExtra("shop_id", 0);
		
		new ImageLoaderTask(1f).execute(this);
	}
	
	private class ImageLoaderTask extends AsyncTask<Object, Object, Bitmap>{
		private float zoom;
		public ImageLoaderTask(float zoom) {
			this.zoom = zoom; 
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			imageView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
		}
		@Override
		protected Bitmap doInBackground(Object... arg0) {
			try {
				File imageFile = imageManager.getDownloadedImage(shopId, 0);
				BitmapFactory.Options options = new BitmapFactory.Options();
				// RGB_565 uses two bytes per pixel instead of four, halving the memory a large
				// photo needs at the cost of alpha and colour depth.
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				return BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			progressBar.setVisibility(View.GONE);
			if(result != null){
				imageView.setVisibility(View.VISIBLE);
				imageView.setImageBitmap(result);
				// Applies the zoom this task was created with; onCreate passes 1f.
				imageView.setZoom(zoom);
			} else ActivityTools.showPopUp(getString(R.string.error), getString(R.string.image_loading_failed), ViewImageActivity.this);
		}
	}
	
}
