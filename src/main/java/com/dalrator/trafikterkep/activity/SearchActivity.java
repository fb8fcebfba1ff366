/*
 * Searches shops in the local database and, when a map is available and the network is up,
 * geocoded addresses too, then lists both sorted by distance from the last known location or,
 * without one, by address text. onSearchClick cancels any pending ListLoaderTask and queues a new
 * one on taskQueue. Its doInBackground runs the database query while an AddressSearch thread calls
 * the Geocoder, and its onPostExecute swaps in the new results and starts a RatingLoaderTask whose
 * averages land in ratingMap for ListaAdapter to draw. Tapping a row or its marker opens shop
 * details or hands the shop or address to the map through fields on App. The list, keyword and
 * scroll position are written to default SharedPreferences in onDestroy and read back in onCreate,
 * so the last search reappears.
 */
package com.dalrator.trafikterkep.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.dalrator.trafikterkep.App;
import com.dalrator.trafikterkep.Database;
import com.dalrator.trafikterkep.HttpServices;
import com.dalrator.trafikterkep.LongClickHelper;
import com.dalrator.trafikterkep.R;
import com.dalrator.trafikterkep.entity.Address;
import com.dalrator.trafikterkep.entity.RatingAvg;
import com.dalrator.trafikterkep.entity.Toba;
import com.dalrator.trafikterkep.util.AsyncTaskQueue;
import com.dalrator.trafikterkep.util.Device;
import com.dalrator.trafikterkep.util.Util;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SearchActivity extends BaseActivity {
	/**
	 * Result code that, when returned from the details screen started with ACTIVITY_TOBA_DETAILS,
	 * makes onActivityResult close this screen as well.
	 */
	public static final int RESULT_SHOW_ON_MAP = 0x02;
	
	private static final int ACTIVITY_TOBA_DETAILS = 1;
	
    private ListView listView;
    private TextView tv_no_result;
    private ProgressBar progressBar;
    private ListaAdapter adapter;
    private EditText edit_keyword;
    private AsyncTaskQueue taskQueue;
    /**
     * Rows shown by the adapter. They are never edited in place, only replaced as a whole by
     * ListLoaderTask.onPostExecute. After a restore in onCreate this is a fixed-size array-backed
     * list.
     */
    private List<ListItem> results = new LinkedList<ListItem>();
    /**
     * Origin for distance calculations. While it is null every row gets distance -1 and the list
     * is sorted by address text.
     */
    private Location currentLocation = null;
    private AdView adView = null;
    /**
     * The queued or running search, kept so a new search or onDestroy can cancel it. The task
     * clears it itself when it finishes or is cancelled.
     */
    private ListLoaderTask runningTask = null;
    /**
     * Average rating per shop id, filled by RatingLoaderTask and never cleared, so ratings from
     * earlier searches stay available to getView.
     */
    private Map<Integer,Float> ratingMap = new TreeMap<Integer,Float>();
    /**
     * One decimal place for ratings: 3.64 shows as 3.6, and values below 1 have no leading digit,
     * so 0.5 shows as .5.
     */
    private DecimalFormat format = new DecimalFormat("#.0");
    
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through close(), so the activity finishes without a transition animation.
        if ( (keyCode == KeyEvent.KEYCODE_BACK)  ) {
            close();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		
		listView = (ListView)findViewById(R.id.listView);
		tv_no_result = (TextView)findViewById(R.id.tv_no_result);
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		edit_keyword = (EditText)findViewById(R.id.edit_keyword);
		
		LongClickHelper lch = new LongClickHelper(this);
		lch.addHelpString(R.id.btn_map, R.string.go_back);
		lch.addHelpString(R.id.btn_settings, R.string.settings); 
		lch.addHelpString(R.id.btn_list, R.string.list_shops_nearby); 
		
		adView = App.setupAdview(this);
		
		// Seeds the origin with the last fix; onLocationUpdated replaces it later.
		currentLocation = locationHelper.getLastKnownLocation();
		// Started here and quit in onDestroy, so the queue lives as long as the activity.
		taskQueue = new AsyncTaskQueue(2,5);
		taskQueue.start();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	if (prefs.contains("search_state_list")) {
    		// populate the list if there is a saved state
    		String json = prefs.getString("search_state_list", "[]");
    		ListItem[] items = new Gson().fromJson(json, ListItem[].class);
    		// Arrays.asList gives a fixed-size list. That is enough, because results is only read
    		// and later replaced as a whole.
    		results = Arrays.asList(items);
    	}
    	edit_keyword.setText(prefs.getString("search_state_keyword", ""));
		adapter = new ListaAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
    	// Restores the first visible row saved by onDestroy. It is set after the adapter so the
    	// list already has rows to scroll to.
    	if (prefs.contains("search_state_position")) {
    		listView.setSelection(prefs.getInt("search_state_position", 0));
    	}
    	
    	// Selecting the restored keyword lets new typing replace it.
    	edit_keyword.selectAll();
    	edit_keyword.requestFocus();
    	
        edit_keyword.setOnEditorActionListener(new OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search action runs the same path as the search button.
                if (actionId==EditorInfo.IME_ACTION_SEARCH) {
                	onSearchClick(null);
                	return true;
                }                        
                return false;
            }
        });        

	}
	
    protected void onDestroy() {
    	super.onDestroy();
    	
    	if (adView!=null) {
    		adView.destroy();
    	}

    	// Queued tasks are dropped and the running one is cancelled before the queue is quit.
    	taskQueue.clearQueue();
    	if (runningTask!=null) {
    		runningTask.cancel();
    		runningTask = null;
    	}
    	taskQueue.quit();

    	// save state
    	SharedPreferences prefs  = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	SharedPreferences.Editor e = prefs.edit();
    	Gson gson = new Gson();
    	// Gson serializes each ListItem field by field, including toba, address and the opening
    	// state, so onCreate can rebuild the rows without searching again.
    	String json = gson.toJson(results);
    	e.putString("search_state_list", json);
    	e.putString("search_state_keyword", edit_keyword.getText().toString());
    	e.putInt("search_state_position", listView.getFirstVisiblePosition());
		// apply() writes in the background, so onDestroy does not wait for disk.
		e.apply();

    }
    
    protected void onPause() {
    	super.onPause();
    	if (adView!=null) {
    		adView.pause();
    	}
    	
    }
    
	protected void onResume() {
		super.onResume();
    	if (adView!=null) {
    		adView.resume();
    	}
		
	}
    
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
    	// Only the show-on-map result from the details screen closes the search; other results
    	// leave it open.
    	if (requestCode==ACTIVITY_TOBA_DETAILS && resultCode==RESULT_SHOW_ON_MAP) {
    		close();
    	}
	}
    
    
	public void onTerkepClick(View v) {
		close();
		
	}
	
    /**
     * Opens the nearby-shops list only when a map is available, and closes this screen in either
     * case.
     */
    public void onListClick(View v) { 
    	App app = (App)getApplication();
    	if (app.isMapAvailable()) {    	
    		Intent intent = new Intent(this, TobaListActivity.class);
    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		startActivity(intent);  
		}
		close();
    }
    
	public void onSearchClick(View v) {
		String keyword = edit_keyword.getText().toString();
		// Keywords shorter than three characters are rejected with a toast, so "ab" never reaches
		// the database or the geocoder.
		if (keyword.length()<3) {
			Toast.makeText(this, R.string.search_key_short, Toast.LENGTH_SHORT).show();
			return;
		}

		// hide keyboard
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edit_keyword.getWindowToken(), 0);
		// The list and the empty message stay hidden behind the spinner until onPostExecute
		// decides which of the two to show.
		listView.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		tv_no_result.setVisibility(View.GONE);
		
		// Pending tasks are cleared and the current one is cancelled first, so only the newest
		// keyword delivers results.
		taskQueue.clearQueue();
		if (runningTask!=null) {
			runningTask.cancel(); 
			runningTask = null;
		}
		runningTask = new ListLoaderTask(keyword);
		taskQueue.addNewTask(runningTask);
	}
	
	
    private void close() {
    	finish();
    	// Zero animations make leaving this screen instant.
    	overridePendingTransition(0, 0);
    }
    
    private void openTobaDetails(Toba t) {
    	Intent intent = new Intent(this, TobaDetailsActivity.class);
    	// The details screen gets only the shop id. A RESULT_SHOW_ON_MAP reply closes this screen
    	// in onActivityResult.
    	intent.putExtra("trafik_id", t.id);
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent, ACTIVITY_TOBA_DETAILS);
		
    }
    
	/**
	 * Row taps index results directly, because getItem returns null. Shop rows open details.
	 * Address rows go to the map only when a map is available; otherwise nothing happens.
	 * Exceptions are printed and swallowed.
	 */
	private OnItemClickListener itemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			try {
				ListItem item = results.get(position);
				if (item==null) return;
				
				if (item.toba!=null) {
					openTobaDetails(item.toba);
				} else {
			    	App app = (App)getApplication();
			    	if (item.address!=null && app.isMapAvailable()) {
			    		showAddressOnMap(item.address);
			    	}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * The marker button finds its row through the tag set at the end of getView. A shop goes to
	 * the map, or to its details when no map exists. An address needs a map.
	 */
	private OnClickListener markerClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				App app = (App)getApplication();
				boolean isMapAvailable = app.isMapAvailable();
				ListItem item = (ListItem)v.getTag();
				if (item.toba!=null) {
					if (isMapAvailable) {
						showTobaOnMap(item.toba);
					} else {
						// maps not available, show toba details
						openTobaDetails(item.toba);
					}
				} else {
					if (item.address!=null && isMapAvailable) {
						showAddressOnMap(item.address);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
    /**
     * Hands the shop to the map through App.showOnMap. If the home page is the map, this screen
     * only closes; otherwise TobaMapActivity is started with CLEAR_TOP.
     */
    private void showTobaOnMap(Toba t) {
    	App app = (App)getApplication();
    	app.showOnMap = t;
    	if (app.getHomepage()==App.HOMEPAGE_MAP) {
    		close();
    	} else {
    		Intent intent = new Intent(this, TobaMapActivity.class);
    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		startActivity(intent);  
    	}
    	
    }
 	
    /**
     * Same handoff as showTobaOnMap, but through App.showAddress.
     */
    private void showAddressOnMap(Address t) {
    	App app = (App)getApplication();
    	app.showAddress = t;
    	if (app.getHomepage()==App.HOMEPAGE_MAP) {
    		close();
    	} else {
    		Intent intent = new Intent(this, TobaMapActivity.class);
    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		startActivity(intent);  
    	}
    	
    }
    
    @Override
    protected void onLocationUpdated(Location lastKnownLocation) {
    	super.onLocationUpdated(lastKnownLocation);
    	// Only later searches use the new position; distances of rows already listed are not
    	// recomputed.
    	currentLocation = lastKnownLocation;
    }
    
	/**
	 * Adapter over results. Rows are recycled, and each keeps its ViewHolder in its tag.
	 */
	private class ListaAdapter extends  BaseAdapter {
        LayoutInflater mInflater;

        public ListaAdapter() {
            mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       }  

        public int getCount() {
            return results==null ? 0 : results.size();
        }

        public Object getItem(int position) {
            // Rows are not exposed here; the click handlers index results themselves.
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item, null);
                holder = new ViewHolder();
                holder.tv_nev = (TextView)convertView.findViewById(R.id.tv_nev);
                holder.tv_cim = (TextView)convertView.findViewById(R.id.tv_cim);
                holder.tv_dist = (TextView)convertView.findViewById(R.id.tv_dist);
                holder.tv_nyitva = (TextView)convertView.findViewById(R.id.tv_nyitva);
                holder.ll_rating = convertView.findViewById(R.id.ll_rating);
                holder.im_rating = (ImageView)convertView.findViewById(R.id.im_rating);
                holder.tv_rating = (TextView)convertView.findViewById(R.id.tv_rating);
                holder.btn_show_on_map = (ImageButton)convertView.findViewById(R.id.btn_show_on_map);
                // The listener is attached once per inflated row. The row it acts on is passed
                // later through the button's tag.
                holder.btn_show_on_map.setOnClickListener(markerClick);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            // Hidden by default so a recycled row does not keep a previous shop's rating. Only a
            // shop with an entry in ratingMap shows it again.
            holder.ll_rating.setVisibility(View.INVISIBLE);
            ListItem item = results.get(position);
            
            Toba t = item.toba;
            Address a = item.address;
            
            // toba
            if (item!=null && t!=null) {
	            holder.tv_nev.setText(t.name);
	            holder.tv_cim.setText(t.address);
	            // Distance -1 means no location was known when the search ran. The text is cleared
	            // so a recycled row shows no stale value.
	            if (item.distance>=0) {
	            	 holder.tv_dist.setText(Util.distanceToString(item.distance));
	            } else {
	            	holder.tv_dist.setText("");
	            }
	            
            	// A non-stop shop shows green. Otherwise the state picks green with the closing
            	// time, red for closed, or grey for unknown, and the marker icon matches.
            	if (item.nyitvatartas.isNonstop) {
            		holder.tv_nyitva.setText(getString(R.string.opened_non_stop));
            		holder.tv_nyitva.setTextColor(Color.rgb(0, 131, 0));
                    holder.btn_show_on_map.setImageResource(R.drawable.marker_open);
            	} else {
            		int state = item.nyitvatartas.state;
            		switch (state) {
					case Toba.OpenedState.OPEN:
						holder.tv_nyitva.setText(getString(R.string.tv_nyitva2, item.nyitvatartas.closing));
						holder.tv_nyitva.setTextColor(Color.rgb(0, 131, 0));
						holder.btn_show_on_map.setImageResource(R.drawable.marker_open);
						break;
					case Toba.OpenedState.CLOSED:
						holder.tv_nyitva.setText(getString(R.string.tv_zarva));
						holder.tv_nyitva.setTextColor(Color.rgb(218, 0, 0));
						holder.btn_show_on_map.setImageResource(R.drawable.marker_closed);
						break;
					default:
						holder.tv_nyitva.setText(R.string.opening_hours_unknown);
						holder.tv_nyitva.setTextColor(Color.rgb(112, 112, 112));
						holder.btn_show_on_map.setImageResource(R.drawable.marker_default);
						break;
					}
            	}
            	
           	
        		Float rating = ratingMap.get(t.id);
        		if (rating!=null) {
        			holder.ll_rating.setVisibility(View.VISIBLE);
        			holder.tv_rating.setText(format.format(rating));
        			// The average is rounded to the nearest star image and clamped to 1..5. For
        			// example, 3.6 rounds to 4 and uses rating4, while 0.4 rounds to 0 and is
        			// raised to 1.
        			int[] images = new int[] {R.drawable.rating1,R.drawable.rating2,R.drawable.rating3,R.drawable.rating4,R.drawable.rating5};
        			int rat = Math.round(rating);
        			if (rat<1) rat = 1; 
        			if (rat>5) rat = 5;
        			holder.im_rating.setImageResource(images[rat-1]);
        		}
            }
            
            // address
            if (item!=null && a!=null) {
            	// Address rows have no name; their status line offers to show the place on the
            	// map.
            	holder.tv_nev.setText("");
	            holder.tv_cim.setText(a.address);
	            if (item.distance>=0) {
	            	 holder.tv_dist.setText(Util.distanceToString(item.distance));
	            } else {
	            	holder.tv_dist.setText("");
	            }
	            holder.tv_nyitva.setText(R.string.show_address_on_map);
	            holder.tv_nyitva.setTextColor(Color.rgb(128, 128, 128));
	            holder.btn_show_on_map.setImageResource(R.drawable.show_on_map_btn);
           } 
            
            // Set on every bind because the button is reused across rows; markerClick reads it
            // back.
            holder.btn_show_on_map.setTag(item);
           return convertView;
        }
        
    }

    /**
     * Child views of one row, looked up once when the row is inflated.
     */
    private static class ViewHolder {
        public TextView tv_nev;
        public TextView tv_cim;
        public TextView tv_dist;
        public TextView tv_nyitva;
        public View ll_rating;
        public TextView tv_rating;
        public ImageView im_rating;
        public ImageButton btn_show_on_map;
    }

    /**
     * One row, with either toba or address set by ListLoaderTask. distance is in whole metres, or
     * -1 when no location was known. nyitvatartas is filled only for shop rows.
     */
    private static class ListItem {
    	public Toba toba = null;
    	public Address address = null;
    	public Toba.OpenedState nyitvatartas;
		public int distance;
    }
    
    /**
     * Background search for one keyword. Rows are built into newList and ids into shopIds, and
     * they reach the activity only in onPostExecute.
     */
    private class ListLoaderTask extends AsyncTaskQueue.Task {
    	private List<ListItem> newList = null;
    	private List<Integer> shopIds = null;
    	private String keyword;
    	/**
    	 * The database handle is obtained when the task is constructed, not in the background.
    	 */
    	private Database db = Database.getDatabase(SearchActivity.this);

    	public ListLoaderTask(String keyword) {
    		this.keyword = keyword;
		}

		@Override
		public void doInBackground() {
			// Stays empty when the shop search fails, so the address results are still listed.
			List<Toba> shops = new LinkedList<Toba>();
			// run geocoder asynchronously
			AddressSearch addressSearch = null; 
	    	App app = (App)getApplication();
	    	// The geocoder runs only when a map is available and the network is up. Otherwise
	    	// addresses stays null and only shops are listed.
	    	if (app.isMapAvailable()) {
	    		if (Device.isNetworkAvailable(getApplicationContext())) {
		    		addressSearch = new AddressSearch(keyword);
		    		addressSearch.start();
	    		}
	    	}
	    	
			// Reads are bracketed by beginReading and endReading. The finally makes endReading run
			// even when searchShop throws.
			db.beginReading();
			try {
				// search shops
				shops = db.searchShop(keyword, this);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endReading();
			}
			
			List<Address> addresses = null;
			if (addressSearch!=null) {
				try {
					// Waits for the geocoder thread while the search is still wanted; a cancelled
					// task interrupts the thread instead. Exceptions while waiting are ignored.
					if (!isCancelled()) {
						addressSearch.join();
					} else {
						addressSearch.interrupt();
					}
				} catch (Exception e) {
				}
				
				addresses = addressSearch.getResults();
			}

			// A cancelled task stops here and leaves newList null.
			if (isCancelled()) return;
			
			// if location enabled compute distance
			Location loc = currentLocation;
			// One copy of the origin serves as the target for every row, with its coordinates
			// overwritten each time.
			Location targetLoc = null;
			if  (loc!=null) {
				// location enabled
				targetLoc = new Location(loc);
			}
			
			shopIds = new LinkedList<Integer>();
			newList = new LinkedList<ListItem>();
			for (Toba t : shops)  {
				ListItem item = new ListItem();
				item.toba = t;
				item.nyitvatartas = new Toba.OpenedState();
				t.getOpened(item.nyitvatartas);
				if (targetLoc!=null) {
				    targetLoc.setLatitude(t.lat);
				    targetLoc.setLongitude(t.lng);
				    float dist = loc.distanceTo(targetLoc);
				    // distanceTo gives metres as a float, so 1234.6 becomes 1235.
				    item.distance = Math.round(dist);
				} else {
					item.distance = -1;
				}
				// Only shop ids are collected, because those are what RatingLoaderTask fetches
				// ratings for.
				shopIds.add(t.id);
				newList.add(item);
			}
			
			if (addresses!=null) {
				for (Address a : addresses) {
					ListItem item = new ListItem();
					item.address = a;
					if (targetLoc!=null) {
					    targetLoc.setLatitude(a.lat);
					    targetLoc.setLongitude(a.lng);
					    float dist = loc.distanceTo(targetLoc);
					    item.distance = Math.round(dist);
					} else {
						item.distance = -1;
					}
					newList.add(item);
				}
			}

			// sort list
			List<ListItem> sorted = new ArrayList<ListItem>(newList);
			// All rows share one origin, so either every row has distance -1 and rows are ordered
			// by address text, or none does and rows are ordered by ascending distance. For
			// example, 500 and 1200 give -700, so the 500 m row comes first.
			class ListItemComparator implements Comparator<ListItem> {
		        @Override
		        public int compare(ListItem left, ListItem right) {
		            if (left.distance==-1) {
		            	// without location sort by the shown address; address items have no toba
		            	String leftAddress = left.toba!=null ? left.toba.address : left.address.address;
		            	String rightAddress = right.toba!=null ? right.toba.address : right.address.address;
		            	return leftAddress.compareTo(rightAddress);
		            } else {
		            	return left.distance - right.distance;
		            }
		        }
			}
		    // Collections.sort is stable, so at equal distances shops stay ahead of addresses.
		    Collections.sort(sorted, new ListItemComparator());
		    
		    // final list
			newList = sorted;			
		}

		@Override
		public void onPostExecute() {
			// Publishes newList as results and shows either the list or the no-result text.
			runningTask = null;
			results = newList;
			progressBar.setVisibility(View.GONE);
			if (results.size()==0) {
				tv_no_result.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			} else {
				tv_no_result.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			}
			adapter.notifyDataSetChanged();
			// Ratings are fetched after the list is shown, and only with network. They arrive
			// later and trigger another refresh.
			if (shopIds!=null && Device.isNetworkAvailable(getApplication()))  {
				new RatingLoaderTask().execute(shopIds);
			}
		}

		@Override
		public void onCancelled() {
			// Clearing the reference lets onSearchClick and onDestroy skip cancelling a task that
			// is already over.
			runningTask = null;
		}
    	
    }
    
    /**
     * Runs the Geocoder lookup on its own thread so it overlaps the database search.
     * ListLoaderTask reads the results after join or interrupt. They stay empty if the lookup
     * fails.
     */
    private class AddressSearch extends Thread {
    	private List<Address> results = new LinkedList<Address>();
    	private String keyword;
    	public AddressSearch(String keyword) {
			this.keyword = keyword;
		}
    	
        public List<Address> getResults() {
        	return results;
        }
         
		@Override
		public void run() {
			try {
				setPriority(Thread.MIN_PRIORITY);
				Geocoder geocoder = new Geocoder(SearchActivity.this);
				// The keyword gets a fixed prefix. The lookup is limited to 50 matches inside a
				// box given by its lower-left and upper-right latitude and longitude, the way
				// getFromLocationName takes them.
				keyword = "Magyarország, " + keyword;
	    		List<android.location.Address> addrs = geocoder.getFromLocationName(keyword, 50, 45.591177, 15.822614, 48.72649, 23.265851);
	    		for (android.location.Address a : addrs) {
	    			Address address = new Address();
	    			address.lat = a.getLatitude();
	    			address.lng = a.getLongitude();
	    			StringBuilder b = new StringBuilder();
	    			// Up to eight address lines are joined with commas, skipping lines that
	    			// contain either filtered text. For example, "Main St 1", "Town" and a line
	    			// containing Hungary give "Main St 1, Town". getAddressLine returns null past
	    			// the last line.
	    			for (int i=0;i<8;i++) {
	    				String line = a.getAddressLine(i);
	    				if (line!=null) {
	    					if (!line.contains("Magyarország") && !line.contains("Hungary")) {
	    						if (b.length()!=0) b.append(", ");
				    			b.append(line);
	    					}
	    				}
	    			}
		    		address.address = b.toString();
		    		this.results.add(address);
		    	}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
   }
    
    /**
     * Fetches average ratings for the given shop ids in the background. Any failure returns null,
     * so onPostExecute leaves ratingMap untouched.
     */
    private class RatingLoaderTask  extends AsyncTask<List<Integer>,Object,List<RatingAvg>> {

		@Override
		protected List<RatingAvg> doInBackground(List<Integer>... params) {
			try {
				List<Integer> toba_ids = params[0];
				return new HttpServices(getApplication()).getRatingAverages(toba_ids);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(List<RatingAvg> result) {
			super.onPostExecute(result);
			if (result!=null) {
				for (RatingAvg ratingAvg : result) {
					// A new average replaces an older one for the same id, and the adapter then
					// redraws rows with their stars.
					ratingMap.put(ratingAvg.id, ratingAvg.avg);
				}
				adapter.notifyDataSetChanged();
			}
		}
    	
    	
    }
    
}
