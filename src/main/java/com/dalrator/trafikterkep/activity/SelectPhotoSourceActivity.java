/*
 * Lets the user pick a photo from the camera or the gallery, then passes the chosen file's path,
 * along with this activity's own extras, to UploadImageActivity. For the camera, createEmptyFile
 * makes a temporary file whose FileProvider URI goes to the camera app. Its path is kept in
 * tempImageFile and saved in instance state, so it survives recreation while the camera is in
 * front. onActivityResult handles both sources and finishes the activity on every path.
 */
package com.dalrator.trafikterkep.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.dalrator.trafikterkep.App;
import com.dalrator.trafikterkep.R;
import com.dalrator.trafikterkep.util.Graphics;

import java.io.File;
import java.io.IOException;

public class SelectPhotoSourceActivity extends BaseActivity {
	private static final int ACTIVITY_TAKE_PICTURE = 0x1;
	private static final int ACTIVITY_GALLERY = 0x2;

	private File tempImageFile = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
 		// requestFeature has to come before setContentView. After that the window is sized to full
 		// width and content height.
 		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.select_photo_source);
		WindowManager.LayoutParams p = getWindow().getAttributes();
		p.height = WindowManager.LayoutParams.WRAP_CONTENT;
		p.width = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(p);
		
		if (savedInstanceState!=null) {
			// Restores the camera target path if the activity was recreated while the camera app
			// was open.
			if (savedInstanceState.containsKey("temp_image_file")) {
				tempImageFile = new File( savedInstanceState.getString("temp_image_file") );
			}
		}
		
	}
	
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (tempImageFile!=null) {
			outState.putString("temp_image_file", tempImageFile.getAbsolutePath() );
		}
	}
	
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case ACTIVITY_TAKE_PICTURE:
			// Success forwards the captured file. A cancelled or failed capture deletes the temp
			// file instead.
			if (resultCode==RESULT_OK && tempImageFile!=null) {
				if (tempImageFile!=null) {
					Intent intent = new Intent(this, UploadImageActivity.class);
					intent.putExtras(getIntent().getExtras());
					intent.putExtra("image_file", tempImageFile.getAbsolutePath());
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
				
			} else {
				if (tempImageFile!=null) {
					tempImageFile.delete();
					tempImageFile = null;
				}
			}
			finish();
			break;
		case ACTIVITY_GALLERY:
			if (resultCode==RESULT_OK) {
				try {
					Uri selectedImageUri = data.getData();
					if (selectedImageUri!=null) {
						Log.i("IMAGE URI", selectedImageUri.toString());
						// The content URI is turned into a file path. A null path throws into the
						// catch, which shows the loading-failed toast.
						String selectedPathResult = Graphics.imageUriToPath(this, selectedImageUri);
						if (selectedPathResult==null) {
							throw new Exception("No file for " + selectedImageUri);
						}
						File fileSelected = new File(selectedPathResult);
						// Only an existing, non-empty file is forwarded; otherwise the activity
						// finishes without a message.
						if (fileSelected.exists() && fileSelected.length()>0) {
							Intent intent = new Intent(this, UploadImageActivity.class);
							intent.putExtras(getIntent().getExtras());
							intent.putExtra("image_file", selectedPathResult);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}
					}
				} catch (Exception e) {
					Toast.makeText(this, getString(R.string.image_loading_failed), Toast.LENGTH_SHORT).show();
				}
			}
			finish();
			break;
		default:
			finish();
			break;
		}
	}
	
	public void onTakePhotoClick(View v) {
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			try {
				tempImageFile = createEmptyFile();
				// A null file means storage is not mounted, and createEmptyFile has already shown
				// a toast.
				if (tempImageFile==null) return;
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The authority is the package name plus ".provider", which has to match the
				// FileProvider declared for the app.
				Uri outputUri = FileProvider.getUriForFile(this,getApplicationContext().getPackageName()+".provider",tempImageFile); 
				intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
				startActivityForResult(intent, ACTIVITY_TAKE_PICTURE);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, R.string.camera_app_launch_failed, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.camera_missing, Toast.LENGTH_LONG).show();
		}
	}
	
	public void onGalleryClick(View v) {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// Shows a chooser over apps that return an image; the pick comes back under
		// ACTIVITY_GALLERY.
		startActivityForResult(Intent.createChooser(intent, getString(R.string.select_photo)), ACTIVITY_GALLERY);
	}
	
	
   private File createEmptyFile() throws IOException {
      	String state = Environment.getExternalStorageState();
        // The temp file is created only when external storage is mounted. createNewFile leaves an
        // existing file in place.
        if (! Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, R.string.pop_msg_sd_not_mounted, Toast.LENGTH_LONG).show();
			return null;
        } else {
            File res = ((App)getApplication()).getTempFile("jpg");
            res.createNewFile();
            return res;
        }
    }
	
}
