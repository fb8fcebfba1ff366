/*
 * Lets the user review and send one correction passed in as JSON, which is either a fix to an
 * existing place or a new place. When the correction cannot be sent, the user is offered to save
 * it in the database instead. onCreate parses the "correction" extra and an optional
 * "saved_correction_id". onOkClick copies the edited comment into the correction and then either
 * starts SendCorrectionTask or, with no network, asks to save. When the send fails, saving is
 * offered again; when it succeeds, a copy saved earlier is deleted.
 */
package com.dalrator.trafikterkep.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalrator.trafikterkep.Database;
import com.dalrator.trafikterkep.HttpServices;
import com.dalrator.trafikterkep.R;
import com.dalrator.trafikterkep.entity.Correction;
import com.dalrator.trafikterkep.util.Device;
import com.google.gson.Gson;

public class SendCorrectionActivity extends BaseActivity{
	
	private EditText edit_message;
	private ProgressBar progressBar;
	private String email, device_id;
	private Correction correction;
	/**
	 * -1 means the correction is not stored yet; 0 or more is its database row id, which is
	 * updated on save and deleted after a successful send.
	 */
	private int savedCorrectionId = -1;
	private SendCorrectionTask sendingTaskRunning = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.send_correction);
		setResult(RESULT_CANCELED);
		
		android.view.WindowManager.LayoutParams params = getWindow().getAttributes();
		params.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
		params.width = android.view.WindowManager.LayoutParams.FILL_PARENT;
		getWindow().setAttributes(params);

		edit_message = (EditText) findViewById(R.id.edit_message);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		// Email is sent empty; only the device id goes with the correction.
		email = "";
		device_id = Device.getAndroidDeviceId(this);
		
		savedCorrectionId = getIntent().getIntExtra("saved_correction_id", -1);
		Gson g = new Gson();
		// fromJson returns null when the extra is missing, so the check below closes the screen
		// instead of working on no correction.
		correction = g.fromJson(getIntent().getStringExtra("correction"), Correction.class);

		if(correction == null){
			finish();
			return;
		}
		// These fields are set here so both a sent and a saved correction carry them.
		correction.email = email;
		correction.device_id = device_id;

		//Load comment
		edit_message.setText(correction.comment);

		TextView tv = (TextView) findViewById(R.id.tv_title);
		// A positive toba_id marks an existing place, so the title asks for a correction; 0 or
		// less means a new shop.
		if(correction.toba_id > 0)tv.setText(R.string.send_correction);
		else tv.setText(R.string.add_new_shop);
	}
	
	public void onCancelClick(View view){
		if(sendingTaskRunning != null){
			sendingTaskRunning.cancel(true);
			sendingTaskRunning = null;
		}
		finish();
	}

	public void onOkClick(View view){
		// A correction that is being sent is not sent again.
		if(sendingTaskRunning != null) return;
		String text = edit_message.getText().toString().trim();
		// The edited text goes into the correction before either path, so the sent and the saved
		// version both hold it.
		correction.comment = text;

		//Send
		if(!Device.isNetworkAvailable(SendCorrectionActivity.this)){
			//Save
			askSave(getString(R.string.no_connection), getString(R.string.no_network));
		}
		else{
			sendingTaskRunning = new SendCorrectionTask();
			sendingTaskRunning.execute(new String[]{text});
		}
	}

	/**
	 * Shows the given title and message followed by a save question. Yes stores the correction and
	 * closes the screen with RESULT_OK. No only dismisses the dialog and leaves the screen open
	 * for another try.
	 */
	private void askSave(String title, String message){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message+"\n"+getString(R.string.save_correction_question));
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				//Save to send later
				Database db = Database.getDatabase(SendCorrectionActivity.this);
				db.beginWriting();
				try{
					// A correction opened from storage with id 7 updates row 7; a new one (id -1)
					// is inserted as a new row.
					if(savedCorrectionId >= 0)db.updateCorrection(savedCorrectionId, correction);
					else db.insertCorrection(correction);
				}catch(Exception ex){ex.printStackTrace();}
				finally{db.endWriting();}

				// Saving counts as success for the caller even though nothing was sent.
				setResult(RESULT_OK);

				try{if(!isFinishing())dialog.dismiss();}
				catch(Exception ex){}
				finish();
			}
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {}
		});

		if(!isFinishing())
			try{builder.show();}
			catch(Exception ex){}
	}
	
	private class SendCorrectionTask extends AsyncTask<String, Object, Boolean>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The editor is hidden while sending and shown again only when the send fails.
			progressBar.setVisibility(View.VISIBLE);
			edit_message.setVisibility(View.GONE);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try{
		        HttpServices s = new HttpServices(getApplication());
				// Any exception from the HTTP call becomes false instead of ending the background
				// thread.
				s.sendCorrection(correction);
				return true;
			}catch(Exception ex){
				ex.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			taskFinished();
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			taskFinished();

			try{
				// On failure the editor comes back and the user may save the correction to send it
				// later.
				if(!result){
					askSave(getString(R.string.send_failed), getString(R.string.feedback_send_failed));
					edit_message.setVisibility(View.VISIBLE);
				}else{
					//Delete from DB if it was saved earlier
					if(savedCorrectionId >= 0){
						Database db = Database.getDatabase(SendCorrectionActivity.this);
						db.beginWriting();
						try{
							db.deleteCorrection(savedCorrectionId);
						}catch(Exception ex){ex.printStackTrace();}
						finally{db.endWriting();}
					}

					AlertDialog.Builder adb = new AlertDialog.Builder(SendCorrectionActivity.this);
					adb.setTitle(R.string.sent_successfully);
					adb.setCancelable(false);
					adb.setMessage(R.string.feedback_sent);
					adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							setResult(RESULT_OK);
							try{if(!isFinishing())dialog.dismiss();}
							catch(Exception ex){}
							finish();
						}
					});
					if(!isFinishing())
						try{adb.show();}
						catch(Exception ex){}
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}

		private void taskFinished(){
			// Clearing the handle lets onOkClick start a new send after a failure.
			sendingTaskRunning = null;
			progressBar.setVisibility(View.GONE);
		}
	}

}
