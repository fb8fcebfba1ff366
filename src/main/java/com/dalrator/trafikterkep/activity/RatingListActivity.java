/*
 * Shows the ratings for the toba_id intent extra as a list that loads one page at a time while the
 * user scrolls. The adapter adds one extra row while hasMoreItems is true. When that row is drawn,
 * getView returns a shared loading footer and starts a RatingLoaderTask, unless one is already
 * running. The task uses the current list size as the offset. Its onPostExecute appends the
 * results, clears runningTask and refreshes the adapter, which either shows the footer again,
 * triggering the next page, or drops it.
 */
package com.dalrator.trafikterkep.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dalrator.trafikterkep.HttpServices;
import com.dalrator.trafikterkep.LongClickHelper;
import com.dalrator.trafikterkep.R;
import com.dalrator.trafikterkep.entity.Rating;
import com.dalrator.trafikterkep.util.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RatingListActivity extends BaseActivity {

	/**
	 * Number of ratings requested per fetch; a page shorter than this marks the end of the list.
	 */
	private static final int PAGE_SIZE = 10;
	private ListaAdapter adapter;
	private List<Rating> ratings = new ArrayList<Rating>();
	/**
	 * While true, getCount adds the loading footer as the last row, so drawing that row is what
	 * triggers the next fetch.
	 */
	private boolean hasMoreItems = true;
	/**
	 * Non-null only while a fetch is running; getView checks it so that repeated draws of the
	 * footer start at most one task.
	 */
	private RatingLoaderTask runningTask = null;
	private int toba_id;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rating_list);
		
		toba_id = getIntent().getIntExtra("toba_id", 0);
		
		adapter = new ListaAdapter();
		final ListView listView = (ListView)findViewById(R.id.listView);
		listView.setAdapter(adapter);
		
		LongClickHelper helper = new LongClickHelper(this);
		helper.addHelpString(R.id.btn_close, R.string.go_back);
		helper.addHelpString(R.id.btn_settings, R.string.settings);
	}
	
	public void onCloseClick(View v) {
    	finish();
    }
	
	private class ListaAdapter extends BaseAdapter {
		LayoutInflater layoutInflater;
		/**
		 * A single footer instance reused for every draw of the last row; it has none of the
		 * card's views, so it is never recycled as a card.
		 */
		private View list_bottom_loading;

		public ListaAdapter() {
			layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			list_bottom_loading = layoutInflater.inflate(R.layout.list_bottom_loading, null);
		}

		@Override
		public int getCount() {
			int size = ratings == null ? 0 : ratings.size();
			if (hasMoreItems)
				size++;
			return size;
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

			// amikor a legalsó itemnél járunk 
			// elindítjuk az adatletöltést, hogy az újabbakkal bővüljön a lista
			if (position >= ratings.size()) {
				ProgressBar pb = (ProgressBar) list_bottom_loading.findViewById(R.id.progressBar);
				pb.setVisibility(View.GONE);
				pb.setVisibility(View.VISIBLE);
				// indítás
				if (runningTask == null) {
					runningTask = new RatingLoaderTask();
					runningTask.execute(getApplicationContext());
				}
				return list_bottom_loading;
			}

			// Ha nem az utolsónál járunk akkor meg egyszerűen csak megjelenítjük a listaelemet
			if (convertView == null || convertView == list_bottom_loading)
				convertView = layoutInflater.inflate(R.layout.rating_item_card, null);

			Rating rating = ratings.get(position);

			TextView tv_date = (TextView) convertView.findViewById(R.id.tv_date);
			TextView tv_comment = (TextView) convertView.findViewById(R.id.tv_comment);
			RatingBar ratingBar = (RatingBar) convertView.findViewById(R.id.ratingBar);

			// modified is multiplied by 1000 because Date expects milliseconds, so the stored
			// value is treated as seconds.
			tv_date.setText(DateUtil.formatDate(new Date(1000L * rating.modified), true, false, true));
			tv_comment.setText(rating.comment);
			// A rating of 0 or less hides the bar with INVISIBLE rather than GONE, so the card
			// keeps its layout.
			if (rating.rating > 0) {
				ratingBar.setVisibility(View.VISIBLE);
				ratingBar.setRating(rating.rating);
			} else {
				ratingBar.setVisibility(View.INVISIBLE);
			}
			
			return convertView;
		}

	}

	/**
	 * Háttérszálon letölti az értékelések következő oldalát,
	 * majd hozzáadja őket a listához.
	 */
	private class RatingLoaderTask extends AsyncTask<Object, Object, Object> {

		private List<Rating> fetchedElements = null;

		protected Object doInBackground(Object... args) {
			try {
				HttpServices hs = new HttpServices(getApplication());
				// The offset is the number of ratings already loaded: after two full pages of 10
				// it is 20.
				int offset = ratings != null ? ratings.size() : 0;
				fetchedElements = hs.getRatings(toba_id, null, PAGE_SIZE, offset, true);
			} catch (Exception e) {
				// On failure fetchedElements stays null, which onPostExecute treats as the end of
				// the list.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			runningTask = null;
			if (fetchedElements != null) {
				ratings.addAll(fetchedElements);
				// Example: 7 results with PAGE_SIZE 10 end the paging. Exactly 10 keeps the
				// footer, so one more request follows, and it may return an empty list.
				if (fetchedElements.size() < PAGE_SIZE)
					hasMoreItems = false;
			} else {
				hasMoreItems = false;
			}
			adapter.notifyDataSetChanged();
		}

	}
}
