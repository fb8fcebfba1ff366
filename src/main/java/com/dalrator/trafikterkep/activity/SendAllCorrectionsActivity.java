/*
 * Sends every stored correction to the server, one at a time, in a background task and shows
 * progress on a bar. onCreate reads the saved list from the database, sizes the bar to it and
 * starts SendCorrectionsTask. The task parses each stored JSON string into a Correction, sends it,
 * and deletes that row once it is sent. sendingTaskRunning is shared by the activity and the task:
 * onCancelClick cancels through it, and the task clears it when it ends.
 */
package com.dalrator.trafikterkep.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalrator.trafikterkep.Database;
import com.dalrator.trafikterkep.HttpServices;
import com.dalrator.trafikterkep.R;
import com.dalrator.trafikterkep.entity.Correction;
import com.dalrator.trafikterkep.entity.SavedCorrection;
import com.google.gson.Gson;

import java.util.List;

public class SendAllCorrectionsActivity extends BaseActivity{

	private ProgressBar progressBar;
	private TextView tv_status;
	private List<SavedCorrection> corrections = null;
	private SendCorrectionsTask sendingTaskRunning = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.send_all_corrections);
		// Cancelled is the default result, so leaving by Cancel or back reports nothing; only OK
		// in the final dialog sets RESULT_OK.
		setResult(RESULT_CANCELED);
		
		// The window fills the screen width but is only as tall as its content.
		android.view.WindowManager.LayoutParams params = getWindow().getAttributes();
		params.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
		params.width = android.view.WindowManager.LayoutParams.FILL_PARENT;
		getWindow().setAttributes(params);

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		tv_status = (TextView) findViewById(R.id.tv_status);

		Database db = Database.getDatabase(this);
		// endReading sits in finally so the read section is closed even if the query throws.
		db.beginReading();
		try{
			corrections = db.getCorrections();
		}catch(Exception ex){ex.printStackTrace();}
		finally{db.endReading();}

		tv_status.setText("0 / "+corrections.size());
		// The bar counts processed corrections: with 4 saved, the max is 4 and each item adds 1.
		progressBar.setMax(corrections.size());
		progressBar.setProgress(0);

		//Send
		sendingTaskRunning = new SendCorrectionsTask();
		sendingTaskRunning.execute(getApplicationContext());
	}
	
	public void onCancelClick(View view){
		if(sendingTaskRunning != null){
			sendingTaskRunning.cancel(true);
			sendingTaskRunning = null;
		}
		finish();
	}
	
	private class SendCorrectionsTask extends AsyncTask<Object, Integer, Boolean>{
		@Override
		protected Boolean doInBackground(Object... params) {
			boolean ok = true;
			int progress = 0;
			HttpServices s = new HttpServices(getApplication());
			
			// Every item is counted toward progress whether or not it was sent, so the bar always
			// reaches its max. With 3 saved and the second failing, progress goes 1, 2, 3, false
			// is returned, and the second row stays stored for a later try.
			for(SavedCorrection c : corrections){
				try{
					// Checked before each item, so a cancel stops before the next send but lets a
					// send already under way finish.
					if(this.isCancelled())break;
					
					Gson g = new Gson();
					s.sendCorrection(g.fromJson(c.correction, Correction.class));
					
					// The row is deleted only after sendCorrection returns without throwing, so a
					// correction that failed to send stays saved.
					Database db = Database.getDatabase(SendAllCorrectionsActivity.this);
					db.beginWriting();
					try{
						// A failed delete is only logged and does not set ok to false.
						db.deleteCorrection(c.id);
					}catch(Exception ex){ex.printStackTrace();}
					finally{db.endWriting();}
				}catch(Exception ex){
					ex.printStackTrace();
					ok=false;
				}
				progress++;
				publishProgress(progress);
			}
			
			return ok;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			
			progressBar.setProgress(values[0]);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// A cancelled task shows no dialog; it only clears its handle and hides the bar.
			taskFinished();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			taskFinished();

			String message = "";
			if(result)message = getString(R.string.all_feedback_sent);
			else message = getString(R.string.not_all_feedback_sent);

			AlertDialog.Builder adb = new AlertDialog.Builder(SendAllCorrectionsActivity.this);
			adb.setTitle(R.string.ready);
			adb.setMessage(message);
			adb.setCancelable(false);
			adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					setResult(RESULT_OK);
					try{if(!isFinishing())dialog.dismiss();}
					catch(Exception ex){}
					finish();
				}
			});
			// The dialog is not shown for a finishing activity, and any error from show is
			// ignored.
			if(!isFinishing())
				try{adb.show();}
				catch(Exception ex){}
		}
		
		private void taskFinished(){
			// Clearing the handle stops onCancelClick from cancelling a task that has already
			// ended.
			sendingTaskRunning = null;
			progressBar.setVisibility(View.GONE);
		}
	}

}
