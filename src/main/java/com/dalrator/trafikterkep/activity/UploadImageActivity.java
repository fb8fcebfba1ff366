/*
 * Prepares a photo and sends it to the server for one toba. On create, ProcessImageTask reduces
 * the file named in the intent with Graphics.getPreviewMax and a limit of 800, turns it upright
 * from its EXIF orientation, and saves a JPEG copy in resizedImage, which the preview and OK
 * button depend on. OK starts UploadImageTask, which posts that copy with the device id and
 * toba_id. Success shows a dialog that closes the screen; failure shows a toast and leaves OK
 * enabled for a retry. The copy is deleted on cancel and in onDestroy.
 */
package com.dalrator.trafikterkep.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrator.trafikterkep.App;
import com.dalrator.trafikterkep.HttpServices;
import com.dalrator.trafikterkep.R;
import com.dalrator.trafikterkep.util.Device;
import com.dalrator.trafikterkep.util.Graphics;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class UploadImageActivity extends BaseActivity {
	private Button btn_ok;
	private ImageView image;
	private ProgressBar progressBar;
	private TextView tv_title;
	/**
	 * Rotated preview written by ProcessImageTask and shown once it finishes.
	 */
	private Bitmap bitmap; 
	
	private int toba_id;
	private File imageFile;
	/**
	 * Temporary JPEG that gets uploaded; it stays null until processing succeeds.
	 */
	private File resizedImage = null;
	
	/**
	 * Each task reference is cleared when its task finishes or is cancelled, so onCancelClick only
	 * cancels running tasks.
	 */
	private ProcessImageTask processImageTask = null;
	private UploadImageTask uploadImageTask = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.upload_image);
		// Preset so that leaving by cancel or back reports a cancelled result.
		setResult(Activity.RESULT_CANCELED);

		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(params);

		image = (ImageView) findViewById(R.id.image);
		btn_ok = (Button) findViewById(R.id.btn_ok);
		tv_title = (TextView) findViewById(R.id.tv_title);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		// A missing toba_id falls back to 0, while image_file must be present, since new
		// File(null) throws.
		toba_id = getIntent().getIntExtra("toba_id", 0);
		imageFile = new File(getIntent().getStringExtra("image_file"));
		
		(processImageTask = new ProcessImageTask()).execute(getApplicationContext());
	}
	
	/**
	 * OK is disabled during processing and upload, so the button cannot start a second upload
	 * while one runs.
	 */
	public void onOkClick(View v){
		(uploadImageTask = new UploadImageTask()).execute(getApplicationContext());
	}
	
	public void onCancelClick(View v){
		if(processImageTask != null){
			// cancel(true) interrupts the background work, and each task's onCancelled then
			// deletes resizedImage.
			processImageTask.cancel(true);
			processImageTask = null;
		}
		if(uploadImageTask != null){
			uploadImageTask.cancel(true);
			uploadImageTask = null;
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The re-encoded copy is only needed while this screen is open.
		if(resizedImage != null)
			resizedImage.delete();
	}
	
	private class UploadImageTask extends AsyncTask<Object, Object, Boolean>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			image.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			btn_ok.setEnabled(false);
		}
		@Override
		protected Boolean doInBackground(Object... params) {
			try {
				// The re-encoded copy is sent, not the original imageFile.
				new HttpServices(getApplication()).uploadFile("", Device.getAndroidDeviceId(getApplicationContext()), toba_id, resizedImage);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
			// After a cancel the copy is gone, so it cannot be retried; the screen is finishing
			// anyway.
			uploadImageTask = null;
			if(resizedImage != null)
				resizedImage.delete();
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			uploadImageTask = null;
			// Controls are restored on both outcomes, so a failed upload can be retried with the
			// same copy.
			btn_ok.setEnabled(true);
			image.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			if(result){
				AlertDialog.Builder builder = new AlertDialog.Builder(UploadImageActivity.this);
				builder.setTitle(R.string.photo_sent);
				builder.setMessage(R.string.photo_sent_info);
				// Because the dialog is not cancelable, only its OK button closes it, and that
				// button also finishes the activity.
				builder.setCancelable(false);
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try{ if(!UploadImageActivity.this.isFinishing()) dialog.dismiss(); }catch(Exception e){}
						UploadImageActivity.this.finish();
					}
				});
				// Showing is skipped, and failures are swallowed, so no dialog is attached to a
				// window that is closing.
				if(!UploadImageActivity.this.isFinishing())
					try{ builder.show(); }catch(Exception e){}
			}else{
				Toast.makeText(UploadImageActivity.this, R.string.photo_upload_failed, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	private class ProcessImageTask extends AsyncTask<Object, Object, Object>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			tv_title.setText(R.string.processing);
			image.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			btn_ok.setEnabled(false);
		}
		@Override
		protected Object doInBackground(Object... params) {
			File tmpFile = null;
			try {
				final int IMAGE_MAX_SIZE = 800;
				Bitmap imageBitmap = Graphics.getPreviewMax(imageFile, IMAGE_MAX_SIZE);
				if(imageBitmap == null) return null;
				
				// If EXIF cannot be read, the error is logged and the unrotated image is kept.
				// Orientations other than 90, 180 and 270 leave rotatedBitmap null, so nothing changes.
				try{
					int orientation = new ExifInterface(imageFile.getAbsolutePath()).getAttributeInt(
							ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
					Bitmap rotatedBitmap = null;
					switch (orientation) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						rotatedBitmap = Graphics.rotateBitmap(imageBitmap, 90);
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						rotatedBitmap = Graphics.rotateBitmap(imageBitmap, 180);
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						rotatedBitmap = Graphics.rotateBitmap(imageBitmap, 270);
						break;
					}
					// The identity check keeps the bitmap from being recycled when rotateBitmap
					// returns the same object it was given.
					if(rotatedBitmap != null && rotatedBitmap != imageBitmap){
						imageBitmap.recycle();
						imageBitmap = rotatedBitmap;
						System.gc(); 
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
				if(imageBitmap == null) return false;
				
				tmpFile = ((App)getApplication()).getTempFile("jpg");
				BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(tmpFile));
				// The bitmap is written as a quality 95 JPEG, and resizedImage is assigned only
				// after the stream is closed, so it never points at a partly written file.
				imageBitmap.compress(Bitmap.CompressFormat.JPEG, 95, bufferedOutputStream);
				bufferedOutputStream.close();
				
				resizedImage = tmpFile;
				bitmap = imageBitmap;
			} catch (Exception e) {
				e.printStackTrace();
				// The partial temp file is removed; resizedImage stays null, so onPostExecute
				// reports failure.
				if(tmpFile != null)
					tmpFile.delete();
			}
			return null;
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
			processImageTask = null;
			if(resizedImage != null)
				resizedImage.delete();
		}
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			processImageTask = null;
			// Success is judged from resizedImage, not from what doInBackground returned; a
			// missing file or one under 80 bytes closes the screen with a toast.
			if(resizedImage == null || resizedImage.length() < 80) {
				Toast.makeText(UploadImageActivity.this, R.string.photo_processing_failed, Toast.LENGTH_LONG).show();
				UploadImageActivity.this.finish();
				return;
			}
			
			tv_title.setText(R.string.send_photo);
			image.setVisibility(View.VISIBLE);
			image.setImageBitmap(bitmap);
			progressBar.setVisibility(View.GONE);
			btn_ok.setEnabled(true);
		}
	}

}
