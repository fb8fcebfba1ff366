/*
 * Lists the corrections stored in the local Database and reloads them on every resume and after
 * the send-all activity returns RESULT_OK. The user can delete one or all of them, send them all,
 * or open one for editing. Each read or write is wrapped in Database begin/end calls, with the end
 * call in a finally block. Each delete or send action first waits for a yes/no dialog. getView
 * stores each SavedCorrection as the tag of its date text and its delete button, so the click
 * handlers recover the clicked entry from the view passed to them.
 */
package com.dalrator.trafikterkep.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrator.trafikterkep.Database;
import com.dalrator.trafikterkep.LongClickHelper;
import com.dalrator.trafikterkep.R;
import com.dalrator.trafikterkep.entity.SavedCorrection;
import com.dalrator.trafikterkep.util.DateUtil;
import com.dalrator.trafikterkep.util.Device;

import java.util.Date;
import java.util.List;

public class SavedCorrectionsActivity extends BaseActivity {
	
	private static final int ACTIVITY_SEND_ALL = 1;
	private ListaAdapter adapter;
	/**
	 * Null until the first successful load; the adapter and onSendClick treat null like an empty
	 * list.
	 */
	private List<SavedCorrection> corrections = null;
	/**
	 * Set when the delete dialog opens and read when Yes is pressed, so it holds the entry from
	 * the most recent onDeleteClick.
	 */
	private SavedCorrection selectedCorrection;
	private TextView tv_empty;
	private ListView listView;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.saved_corrections);
		listView = (ListView)findViewById(R.id.listView);
		tv_empty = (TextView)findViewById(R.id.tv_empty);
		
		adapter = new ListaAdapter();
		listView.setAdapter(adapter);
		
		LongClickHelper helper = new LongClickHelper(this);
		helper.addHelpString(R.id.btn_close, R.string.go_back);
		helper.addHelpString(R.id.btn_send, R.string.send_all_feedback);
		helper.addHelpString(R.id.btn_new_correction, R.string.add_new_shop);
		helper.addHelpString(R.id.btn_set_marker, R.string.set_shop_center);
		helper.addHelpString(R.id.btn_delete_all, R.string.delete_all_feedback);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ACTIVITY_SEND_ALL && resultCode == RESULT_OK) {
			updateList();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		updateList();
	}

	/**
	 * Shared by onResume, onActivityResult and both delete confirmations. It replaces corrections
	 * with a fresh query, then switches between showing the list and showing the empty-state text.
	 */
	private void updateList() {
		Database dao = Database.getDatabase(this);
		dao.beginReading();
		try {
			// If the query throws, corrections keeps its previous contents, and the view is still
			// refreshed from them.
			corrections = dao.getCorrections();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dao.endReading();
		}
		// A null or empty result hides the list and shows tv_empty instead.
		if (corrections == null || corrections.isEmpty()) {
			listView.setVisibility(View.GONE);
			tv_empty.setVisibility(View.VISIBLE);
		} else {
			listView.setVisibility(View.VISIBLE);
			tv_empty.setVisibility(View.GONE);
		}
		adapter.notifyDataSetChanged();		
	}

	public void onDeleteAllClick(View view) {
		// confirmation dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(SavedCorrectionsActivity.this);
		builder.setTitle(R.string.delete_all_feedback_short);
		builder.setMessage(R.string.delete_all_feedback_question);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// delete
				Database dao = Database.getDatabase(SavedCorrectionsActivity.this);
				// The write lock is released in finally even when the delete throws, and the list
				// is reloaded either way.
				dao.beginWriting();
				try {
					dao.deleteCorrections();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					dao.endWriting();
				}
				updateList();
			}
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		try {
			// The dialog is not shown while the activity is finishing, and any exception from
			// showing it is discarded.
			if (!isFinishing())
				builder.show();
		} catch (Exception e) {}
	}

	public void onNewCorrectionClick(View view) {
		Intent intent = new Intent(this, EditTobaLocationActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	public void onSendClick(View v) {
		// With nothing to send, the button does nothing and shows no dialog or message.
		if (corrections == null || corrections.isEmpty())
			return;
		
		// network available?
		if (!Device.isNetworkAvailable(getApplicationContext())) {
			// Without a network the user only gets a short toast, and no dialog opens.
			Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// confirmation
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.confirmation);
		builder.setMessage(R.string.send_all_feedback_question);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// send all
				Intent intent = new Intent(SavedCorrectionsActivity.this, SendAllCorrectionsActivity.class);
				// With CLEAR_TOP, if that activity is already in the task, the activities above it
				// are closed and it comes to the front instead of a new copy being stacked on top.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// onActivityResult reloads the list only for that
				// code together with RESULT_OK.
				startActivityForResult(intent, ACTIVITY_SEND_ALL);
			}
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		try {
			if (!isFinishing())
				builder.show();
		} catch (Exception e) {}
		
	}

	public void onDeleteClick(final View v) {
		// confirmation dialog
		selectedCorrection = (SavedCorrection) v.getTag();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.delete_feedback);
		builder.setMessage(R.string.delete_feedback_question);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// delete
				Database dao = Database.getDatabase(SavedCorrectionsActivity.this);
				dao.beginWriting();
				try {
					// Deletes by the id of the entry that was picked when the dialog opened.
					dao.deleteCorrection(selectedCorrection.id);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					dao.endWriting();
				}
				updateList();
			}
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		try {
			if (!isFinishing())
				builder.show();
		} catch (Exception e) {}
	}
	
	public void onCloseClick(View v) {
    	finish();
    }
	
	public void onItemClick(View v) {
		// open selected correction
		final SavedCorrection oldOne = (SavedCorrection)v.getTag();

		// lastly show the edit view for that correction
		Intent intent = new Intent(this, EditTobaLocationActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Passes both the correction data and its row id, so the editor knows which saved entry it
		// came from.
		intent.putExtra("correction", oldOne.correction);
		intent.putExtra("saved_correction_id", oldOne.id);
		startActivity(intent);
	}

	private class ListaAdapter extends BaseAdapter {
		LayoutInflater layoutInflater;

		public ListaAdapter() {
			layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// Reports zero rows while corrections is null, before the first load.
			return corrections == null ? 0 : corrections.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// listaelem megjelenítése
			if (convertView == null)
				convertView = layoutInflater.inflate(R.layout.saved_correction_item, null);

			// Rows are reused through convertView, so every field and tag below is set again for
			// each position.
			SavedCorrection correction = corrections.get(position);

			TextView tv_modified = (TextView) convertView.findViewById(R.id.tv_modified);
			View btn_delete = convertView.findViewById(R.id.btn_delete);

			// modified goes to Date unchanged, so here it is read as milliseconds, unlike
			// Rating.modified, which is multiplied by 1000.
			tv_modified.setText(DateUtil.formatDate(new Date(correction.modified), true, true, true));

			// set reference
			tv_modified.setTag(correction);
			// The same object is tagged on both views, so a handler given either view can read the
			// entry from its tag.
			btn_delete.setTag(correction);
			
			return convertView;
		}

	}
}
