/*
 * Shows shops from the local database as a list sorted by distance from the user's last known
 * location, widening the search radius one step at a time as the user scrolls. Location updates,
 * the open-now filter and sync-finished broadcasts reset or refresh a shared paging state
 * (currentLevel, hasMoreItems, tobas, runningTask), and ListLoaderTask runs on an AsyncTaskQueue
 * to rebuild the list. The adapter's trailing loading row starts the next load when it is drawn,
 * so paging follows rendering. After each load, ratings for the listed shop ids are fetched over
 * the network into ratingMap. A navigation drawer, built lazily, links to other screens and shows
 * a saved-feedback entry when the database holds corrections.
 */
package com.dalrator.trafikterkep.activity;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.dalrator.trafikterkep.App;
import com.dalrator.trafikterkep.AppStartupListener;
import com.dalrator.trafikterkep.Database;
import com.dalrator.trafikterkep.HttpServices;
import com.dalrator.trafikterkep.LongClickHelper;
import com.dalrator.trafikterkep.Permissions;
import com.dalrator.trafikterkep.R;
import com.dalrator.trafikterkep.entity.RatingAvg;
import com.dalrator.trafikterkep.entity.Toba;
import com.dalrator.trafikterkep.util.AsyncTaskQueue;
import com.dalrator.trafikterkep.util.Device;
import com.dalrator.trafikterkep.util.Util;
import com.google.android.gms.ads.AdView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TobaListActivity extends BaseActivity {
	

	private static final double lat_10km=0.08995000002855136;
	private static final double lng_10km=0.13272999999497515;
	private static final int ACTIVITY_TOBA_DETAILS = 1;
	/**
	 * Distance in metres the user must move from where the list was built before it is rebuilt;
	 * smaller moves only re-sort the current list.
	 */
	private static final int update_list_threshold = 50;
	private ListView listView;
	private TextView tv_no_result;
	private ListaAdapter adapter;
	/**
	 * Index into levels of the radius the current list was built for; -1 means nothing is loaded
	 * yet, so the next widening load uses levels[0].
	 */
	private int currentLevel=-1;
	private List<ListItem> tobas=null;
	private AdView adView=null;
	/**
	 * While true the adapter adds one extra row, the loading row, whose rendering starts the next
	 * load.
	 */
	private boolean hasMoreItems=true;
	/**
	 * The queued or running loader; null means another load may be queued. Set back to null when
	 * the task finishes or is cancelled.
	 */
	private ListLoaderTask runningTask=null;
	private Handler handler = new Handler();
	private AsyncTaskQueue taskQueue;
	private boolean menuOpened=false;
	private DrawerLayout menuDrawer;
	private View menuLayout=null;
	private boolean hasSavedFeedback=false;
	/**
	 * Location the list was last rebuilt from, compared against each new fix to decide between
	 * re-sorting and reloading.
	 */
	private Location listLocation=null;
	private long backPressed=0;
	private boolean openFilter=false;
	private boolean waitingForLocation=false;
	/**
	 * Average rating per shop id, filled by RatingLoaderTask and read by the adapter; entries are
	 * kept across reloads.
	 */
	private Map<Integer, Float> ratingMap=new TreeMap<Integer, Float>();
	private DecimalFormat format= new DecimalFormat("#.0");
	/**
	 * Search radii in kilometres, one per paging step; the loader compares shop distances in
	 * metres against radius*1000.
	 */
	private int levels[];

	/**
	 * Eredménykód: a töbát a térképen kell megjeleníteni
	 */
	public static final int RESULT_SHOW_ON_MAP = 2;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware menu key toggles the drawer instead of opening an options menu.
		if(keyCode == KeyEvent.KEYCODE_MENU){
			setMenuOpened(!menuOpened);
			return true;
		}else if(keyCode == KeyEvent.KEYCODE_BACK){
			App app = (App)getApplication();
			// When the list is the home screen, back must be pressed twice within 4 seconds to
			// exit: a press at t shows a toast, a second press at t+2500 ms finishes and exits,
			// one at t+5000 ms only shows the toast again.
			if(app.getHomepage() == App.HOMEPAGE_LIST){
				long pressedAt=System.currentTimeMillis();
				if(pressedAt-backPressed > 4000){
					backPressed=pressedAt;
					Toast.makeText(this, R.string.press_again_to_exit, Toast.LENGTH_SHORT).show();
				}else {
					finish();
					App.delayedExit();
				}
			}else close();
			return true;
		}else return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Permissions.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
	}
	

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.toba_list);
		
		Permissions.checkPermissions(this, Permissions.getRequiredPermissions());
		
		//megkeressük és eltesszük a referenciákat a vezérlőelemekhez
		ContextCompat.registerReceiver(this, eventListener, new IntentFilter("com.dalrator.trafikterkep.SYNC_FINISHED"),
				ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(this, databaseChangedListener, new IntentFilter("com.dalrator.trafikterkep.BROADCAST_SAVED_FEEDBACK_CHANGE"),
				ContextCompat.RECEIVER_NOT_EXPORTED);
		listView = (ListView)findViewById(R.id.listView);
		tv_no_result = (TextView)findViewById(R.id.tv_no_result);
		adView = App.setupAdview(this);
		
		App application =(App)getApplication();
		// Hides the map button when the application reports no map, so the list is the only view.
		if(!application.isMapAvailable()) findViewById(R.id.btn_map).setVisibility(View.INVISIBLE);
		
		menuDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		menuDrawer.setDrawerListener(new DrawerLayout.DrawerListener() {
			// The drawer content is inflated on the first drawer state change, not up front;
			// createMenuLayout does nothing on later calls.
			@Override public void onDrawerStateChanged(int newState) {createMenuLayout();}
			@Override public void onDrawerSlide(View drawerView, float slideOffset) {}
			@Override public void onDrawerOpened(View drawerView) {menuOpened=true;}
			@Override public void onDrawerClosed(View drawerView) {menuOpened=false;}
		});
		
		// Without a fix, the loading row shows the waiting text and the sync receiver does not
		// start loads until onLocationUpdated clears this flag.
		if(locationHelper.getLastKnownLocation() == null){
			Toast.makeText(this, R.string.waiting_for_location, Toast.LENGTH_LONG).show();
			waitingForLocation = true;
		}
		
		//létrehozzuk az adaptert
		adapter = new ListaAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener); //a hagyományos kattintás esemény kezelése
		
		LongClickHelper clickHelper = new LongClickHelper(this);
		clickHelper.addHelpString(R.id.btn_map, R.string.go_back);
		clickHelper.addHelpString(R.id.btn_search, R.string.search_info);
		clickHelper.addHelpString(R.id.btn_settings, R.string.settings);
		clickHelper.addHelpString(R.id.btn_open_filter, R.string.open_filter_info);
		
		levels = new int[]{2,5,10,15,20,30,40};
		// The queue must be started before any ListLoaderTask is added; onDestroy quits it.
		taskQueue = new AsyncTaskQueue(2, 1);
		taskQueue.start();
		
		// Startup handling runs only on a fresh start of the home screen, not when recreated from
		// saved state.
		if(application. getHomepage() == App.HOMEPAGE_LIST && savedInstanceState == null){
			new AppStartupListener().onHomepageCreate(this);
		}
		
		// The saved-feedback count is read 700 ms after creation on a background thread, so the
		// database read does not delay the first frame.
		handler.postDelayed(new Runnable() {@Override public void run() {new BackgroundDataLoaderTask().execute(TobaListActivity.this);}}, 700);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(adView != null) adView.destroy();
		// Queued loads are dropped and the running one cancelled before the queue is quit, so no
		// loader finishes against a destroyed activity.
		taskQueue.clearQueue();
		if(runningTask != null){
			runningTask.cancel();
			runningTask=null;
		}
		taskQueue.quit();
		// Failures from unregistering are ignored, so teardown continues if a receiver is not
		// registered.
		try {
			unregisterReceiver(eventListener);
			unregisterReceiver(databaseChangedListener);
		} catch (Exception e) {}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(adView!=null)adView.pause();
	}
	
	@Override
	protected void onResume() {        
        super.onResume();
        if(adView!=null)adView.resume();
    }
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Marks the bundle so onCreate sees a non-null savedInstanceState after recreation and
		// skips the startup handling.
		outState.putBoolean("saved", true);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The details screen returns RESULT_SHOW_ON_MAP when the user asked for the map; the list
		// then returns to the map, either by closing (map is home) or by bringing TobaMapActivity
		// to the top.
		if(requestCode == ACTIVITY_TOBA_DETAILS && resultCode == RESULT_SHOW_ON_MAP){
			App application = (App)getApplication();
			if(application.getHomepage() == App.HOMEPAGE_MAP) close();
			else {
				Intent restart = new Intent(this, TobaMapActivity.class);
				restart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(restart);
			}
		}
	}
	
	/** Amikor a "nyitva tartó töba szűrő" kattintás jön létre */
	public void onOpenFilterClick(View v){
		if(openFilter){
			openFilter = false;
			v.setBackgroundResource(R.drawable.button_menu);
		}else{
			openFilter = true;
			v.setBackgroundResource(R.drawable.button_menu_active);
		}
		
		// Cancels queued and running loads, then resets paging: with tobas null and hasMoreItems
		// true the adapter shows only the loading row, whose getView queues a fresh load from
		// levels[0] with the new filter.
		taskQueue.clearQueue();
		if(runningTask != null){
			runningTask.cancel();
			runningTask = null;
		}
		listView.setVisibility(View.VISIBLE);
		tv_no_result.setVisibility(View.GONE);
		currentLevel=-1;
		hasMoreItems=true;
		tobas=null;
		adapter.notifyDataSetInvalidated();
	}
	
	/** Amikor a "térkép" gombra kattintunk */
	public void onTerkepClick(View view){
		setMenuOpened(false);
		App application = (App)getApplication();
		if(application.getHomepage() == App.HOMEPAGE_MAP) this.close();
		else {
			Intent restart = new Intent(this, TobaMapActivity.class);
			restart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(restart);
			overridePendingTransition(0, 0);
		}
	}
	
	/** Amikor a "keresés" gombra kattintunk */
	public void onSearchClick(View view){
		setMenuOpened(false);
		Intent search = new Intent(this, SearchActivity.class);
		search.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(search);
	}
	
	private void close(){
		finish();
		this.overridePendingTransition(0, 0);
	}
	
	/** A térkép megjelenítése és annak beállítása, hogy mit mutasson rajta  */
	private void showTobaOnMap(Toba showOnMap){
		App application = (App)getApplication();
		application.showOnMap=showOnMap;
		if(application.getHomepage() == App.HOMEPAGE_MAP) close();
		else {
			Intent showOnMapActivity = new Intent(this, TobaMapActivity.class);
			showOnMapActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(showOnMapActivity);
		}
	}
	
	private void openTobaDetails(Toba toba){
		Intent details = new Intent(this, TobaDetailsActivity.class);
		details.putExtra("trafik_id", toba.id);
		details.putExtra("opened_from", "list");
		details.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Started for a result so onActivityResult can react to RESULT_SHOW_ON_MAP.
		startActivityForResult(details, ACTIVITY_TOBA_DETAILS);
	}
	
	/**
	 * Recomputes each item's distance from the newest fix, reusing one Location copy for every
	 * shop, then re-sorts ascending and redraws. Does nothing before the first list or fix; any
	 * exception is printed and ignored.
	 */
	private void updateDistances(){
		try {
			Location usersLocation = locationHelper.getLastKnownLocation();
			
			if(usersLocation == null || tobas == null) return;
			Location shopLocation = new Location(usersLocation);
			
			for (ListItem item : tobas) {
				Toba toba = item.toba;
				shopLocation.setLatitude(toba.lat);
				shopLocation.setLongitude(toba.lng);
				float distance = usersLocation.distanceTo(shopLocation);
				item.distance = Math.round(distance);
			}
		
			//újabb rendezés
			Collections.sort(tobas, new Comparator<ListItem>() {
				@Override
				public int compare(ListItem lhs, ListItem rhs) {
					// Ascending by whole metres; e.g. 350 and 1200 give -850, so the 350 m shop
					// comes first.
					return lhs.distance-rhs.distance;
				}
			});
			
			adapter.notifyDataSetChanged();
		} catch (Exception e) {e.printStackTrace();}
	}
	
	@Override
	protected void onLocationUpdated(Location location) {
		super.onLocationUpdated(location);
		
		//ha épp vártuk az első helymeghatározást
		if(waitingForLocation){
			waitingForLocation = false;
			adapter.notifyDataSetChanged();
		}
		
		// Moves under 50 m keep the list and only update distances; e.g. a 30 m move re-sorts,
		// while an 80 m move (or the first fix, when listLocation is null) rebuilds from the
		// smallest radius.
		if(listLocation != null && !(listLocation.distanceTo(location)>=update_list_threshold)){
			updateDistances();
			return;
		}
		
		listView.setVisibility(View.VISIBLE);
		tv_no_result.setVisibility(View.GONE);
		currentLevel=-1;
		hasMoreItems=true;
		
		listLocation=location;
		// The previous load is cancelled so its result cannot replace the list built for the new
		// location.
		if(runningTask != null)runningTask.cancel();
		// A widening load from currentLevel -1 queries levels[0], the 2 km radius.
		runningTask = new ListLoaderTask(true);
		taskQueue.addNewTask(runningTask);
	}
	
	/** Amikor a "menü" gombra kattintunk a képernyőn */
	public void onMenuClick(View view){
		setMenuOpened(true);
	}
	
	private void setMenuOpened(boolean opened){
		if(opened)menuDrawer.openDrawer(Gravity.LEFT);
		else menuDrawer.closeDrawer(Gravity.LEFT);
	}
	
	private void createMenuLayout(){
		if(menuLayout == null){
			// Inflated once and added to the drawer container; the map-only entries are hidden
			// since this screen has no map.
			menuLayout = getLayoutInflater().inflate(R.layout.menu_drawer,null);
			FrameLayout container = (FrameLayout)findViewById(R.id.drawer_menu_container);
			container.addView(menuLayout);
			menuLayout.findViewById(R.id.menu_tit_map).setVisibility(View.GONE);
			menuLayout.findViewById(R.id.menu_satellite_view).setVisibility(View.GONE);
			menuLayout.findViewById(R.id.menu_traffic_view).setVisibility(View.GONE);
			menuLayout.findViewById(R.id.menu_shops_nearby).setVisibility(View.GONE);
			// Applies a saved-feedback count that may have arrived before the drawer existed.
			updateSavedFeedbackState();
		}
	}
	
	public void onNewTobaClick(View v){
		setMenuOpened(false);
		Intent intent=new Intent(this, EditTobaLocationActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	public void onAboutClick(View v){
		startActivity(new Intent(this, AboutActivity.class));
	}
	
	public void onSendMessageClick(View v){
		if(Device.isNetworkAvailable(this)){
			setMenuOpened(false);
			Intent sendMessage = new Intent(this, SendMessageActivity.class);
			sendMessage.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			sendMessage.putExtra("toba_id", 0);
			startActivity(sendMessage);
		}else{
			Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void onSettingsClick(View view) {
		setMenuOpened(false);
		super.onSettingsClick(view);
	}
	
	public void onSavedFeedbackClick(View v){
		setMenuOpened(false);
		Intent intent = new Intent(this, SavedCorrectionsActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	public void onRecommendClick(View v){
		setMenuOpened(false);
		startActivity(new Intent(this, SelectShareModeActivity.class));
	}
	
	public void onRateClick(View v){
		try {
			// Tries the store app first and falls back to the web page when no activity handles
			// the market link; any other failure leaves the drawer as it is.
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dalrator.trafikterkep")));
			} catch (ActivityNotFoundException anfe) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.dalrator.trafikterkep")));
			}
			setMenuOpened(false);
		} catch (Exception e) {}
	}
	
	private void updateSavedFeedbackState(){
		// Before the drawer is built there is nothing to update; createMenuLayout applies the flag
		// later.
		if(menuLayout != null){
			menuLayout.findViewById(R.id.menu_saved_feedback).setVisibility(hasSavedFeedback? View.VISIBLE : View.GONE);
		}
	}
	
	/** A kattintáskor fellépő esemény listenere */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
			try {
				// Positions map straight into tobas; the loading row lies past its end, and the
				// exception from clicking it is caught and printed.
				ListItem selected = tobas.get(position);
				if(selected == null) return;
				else if(selected.toba != null) openTobaDetails(selected.toba);
			} catch (Exception e) {e.printStackTrace();}
		}
	};
	
	/** A térkép ikonjára kattintáskor létrejött esemény listenere */
	private View.OnClickListener markerClick = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				boolean mapAvailable=((App)getApplication()).isMapAvailable();
				// The adapter sets each map button's tag to its ListItem, so the click knows which
				// shop to show.
				ListItem item = (ListItem)v.getTag();
				if(item.toba != null){
					// Without a map the button opens the details screen instead.
					if(mapAvailable) showTobaOnMap(item.toba);
					else openTobaDetails(item.toba);
				}
			} catch (Exception e) {e.printStackTrace();}
		}
	};
	
	private BroadcastReceiver eventListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// After a sync the list is reloaded at the current radius, only when no load is
			// pending and a fix is available.
			if(intent.getAction().equals("com.dalrator.trafikterkep.SYNC_FINISHED") &&
					runningTask == null && !waitingForLocation){
				//szinkronizálás után a lista újratöltése a jelenlegi szinten
				runningTask = new ListLoaderTask(false);
				taskQueue.addNewTask(runningTask);
			}
		}
	};
	
	private BroadcastReceiver databaseChangedListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.dalrator.trafikterkep.BROADCAST_SAVED_FEEDBACK_CHANGE")){
				// Re-reads the correction count between beginReading and endReading, then shows or
				// hides the drawer entry.
				Database database = Database.getDatabase(getApplication());
				database.beginReading();
				try {
					hasSavedFeedback=database.getCorrectionCount()>0;
				} catch (Exception e) {e.printStackTrace();}
				finally{
					database.endReading();
				}
				updateSavedFeedbackState();
			}
		}
	};
	
	/**
	 * One row of the list: the shop, its rounded distance in metres and its opening state computed
	 * at load time.
	 */
	private static class ListItem{
		public Toba toba;
		public int distance;
		public Toba.OpenedState nyitvatartas;
	}
	
	/**
	 * Shows tobas plus one trailing loading row while hasMoreItems is true; drawing that row is
	 * what queues the next widening load.
	 */
	private class ListaAdapter extends BaseAdapter {
		LayoutInflater layoutInflater;
		private View list_bottom_loading;
		
		public ListaAdapter() {
			layoutInflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			list_bottom_loading = layoutInflater.inflate(R.layout.list_bottom_loading,null);
		}

		
		public int getCount() {
			// E.g. 12 shops with more levels left give 13 rows, row 12 being the loading row.
			int result = tobas==null?0:tobas.size();
			if(hasMoreItems) result++;
			return result;
		}

		
		public Object getItem(int position) {
			return null;
		}

		
		public long getItemId(int position) {
			return position;
		}

		
		public View getView(int position, View view, ViewGroup parent) {
			
			// Loading row: also covers tobas being null, where the count is 1 and position 0 shows
			// this row.
			if(tobas == null || position >= tobas.size()){
				ProgressBar progressBar = (ProgressBar)list_bottom_loading.findViewById(R.id.progressBar);
				progressBar.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				
				// Only one load at a time; if one is already queued, drawing the row again starts
				// nothing new.
				if(runningTask == null){
					taskQueue.clearQueue();
					runningTask = new ListLoaderTask(true);
					taskQueue.addNewTask(runningTask);
				}
				
				TextView tv_title=(TextView)list_bottom_loading.findViewById(R.id.tv_title);
				tv_title.setText(waitingForLocation? R.string.waiting_for_location : R.string.loading);
				
				return list_bottom_loading;
			}
			
			ViewHolder holder;
			// The loading row is a single shared view without a ViewHolder tag, so it must not be
			// reused for shop rows.
			if(view == null || view == list_bottom_loading){
				view = layoutInflater.inflate(R.layout.list_item,null);
				holder = new ViewHolder();
				holder.tv_nev = (TextView)view.findViewById(R.id.tv_nev);
				holder.tv_cim = (TextView)view.findViewById(R.id.tv_cim);
				holder.tv_dist = (TextView)view.findViewById(R.id.tv_dist);
				holder.tv_nyitva = (TextView)view.findViewById(R.id.tv_nyitva);
				holder.ll_rating = view.findViewById(R.id.ll_rating);
				holder.im_rating = (ImageView)view.findViewById(R.id.im_rating);
				holder.tv_rating = (TextView)view.findViewById(R.id.tv_rating);
				holder.btn_show_on_map = (ImageButton)view.findViewById(R.id.btn_show_on_map);
				
				view.setTag(holder);
			}else {
				holder=(ViewHolder)view.getTag();
			}
			
			ListItem item = tobas.get(position);
			Toba toba = item.toba;
			if(item == null || toba == null) return view;
			
			holder.tv_nev.setText(toba.name);
			holder.tv_cim.setText(toba.address);
			holder.tv_dist.setText(Util.distanceToString(item.distance));
			
			// Non-stop shops always show as open; otherwise the state chooses text, colour and
			// marker icon, with unknown states drawn in grey.
			if(item.nyitvatartas.isNonstop){
				holder.tv_nyitva.setText(getString(R.string.opened_non_stop));
				holder.tv_nyitva.setTextColor(Color.rgb(0, 131, 0));
				holder.btn_show_on_map.setImageResource(R.drawable.marker_open);
			}else switch (item.nyitvatartas.state) {
			case Toba.OpenedState.OPEN: //nyitva
				holder.tv_nyitva.setText(getString(R.string.tv_nyitva2, item.nyitvatartas.closing));
				holder.tv_nyitva.setTextColor(Color.rgb(0, 131, 0));
				holder.btn_show_on_map.setImageResource(R.drawable.marker_open);
				break;
				
			case Toba.OpenedState.CLOSED: //zárva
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
			
			holder.btn_show_on_map.setOnClickListener(markerClick);
			holder.btn_show_on_map.setTag(item);
			
			// Shops without a fetched rating hide the rating block as INVISIBLE, keeping its space
			// in the row.
			Float rating = ratingMap.get(toba.id);
			if(rating != null){
				holder.ll_rating.setVisibility(View.VISIBLE);
				holder.tv_rating.setText(format.format(rating));
				int resources[]=new int[]{
						R.drawable.rating1,
						R.drawable.rating2,
						R.drawable.rating3,
						R.drawable.rating4,
						R.drawable.rating5
				};
				// The rounded average, clamped to 1..5, picks the icon; e.g. 4.4 gives rating4,
				// 4.5 rounds to 5 and gives rating5, 0.3 is raised to 1.
				int rateInt = Math.round(rating);
				if(rateInt <1) rateInt = 1;
				else if(rateInt > 5) rateInt = 5;
				holder.im_rating.setImageResource(resources[rateInt-1]);
			}else holder.ll_rating.setVisibility(View.INVISIBLE);
			
			return view;
		}
	}
	
	private static class ViewHolder{
		public TextView tv_nev;
		public TextView tv_cim;
		public TextView tv_dist;
		public TextView tv_nyitva;
		public View ll_rating;
		public ImageView im_rating;
		public TextView tv_rating;
		public ImageButton btn_show_on_map;
	}
	
	/**
	 * Builds a new list in the background for one radius level: the next level when increaseLevel
	 * is set, else the current one.
	 */
	private class ListLoaderTask extends AsyncTaskQueue.Task{
		private List<ListItem> newList = null;
		private boolean increaseLevel;
		private List<Integer> shopIds=null;
		private SharedPreferences preferences;

		public ListLoaderTask(boolean increaseLevel) {
			super();
			this.increaseLevel = increaseLevel;
			// Preferences are fetched when the task is built, on the calling thread, for the
			// open-filter option read in the background.
			preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		}
		
		@Override
		public void doInBackground() {
			double radius;
			Location usersLocation = locationHelper.getLastKnownLocation();
			
			// Without a fix or past the last level, newList stays null and onPostExecute keeps the
			// current list.
			if(usersLocation == null) return;
			
			int level = increaseLevel? currentLevel+1 : currentLevel;
			if(level >= levels.length) return;
			radius = levels[level];
			// Scales the radius into a latitude and longitude half-width for a bounding box around
			// the user; the box is only a coarse database filter.
			double lat2=0.008995000002855136*radius; //kiszámoljuk, hogy a látómező szélessége kb hány fok
			double lng2=radius*0.013272999999497515;
			double lat1 = usersLocation.getLatitude();
			double lng1 = usersLocation.getLongitude();
			
			Database database = Database.getDatabase(TobaListActivity.this);
			database.beginReading();
			List<Toba> list = null;
			try {
				// Reads only the columns needed for name, address, position and opening hours,
				// holding the database read lock for the query.
				list = database.getShops(lat1-lat2, lng1-lng2, lat1+lat2, lng1+lng2,
						new String[]{"id", "lat", "lng", "name", "address", "open_mon", "open_tue", "open_wed",
						"open_thu", "open_fri", "open_sat", "open_sun"}, 6000, this);
			} catch (Exception e) {e.printStackTrace();}
			finally{
				database.endReading();
			}
			// A cancelled task leaves newList null, so its results are never shown.
			if(list == null || isCancelled()) return;
			Location shopLocation = new Location(usersLocation);
			int distance;
			shopIds = new LinkedList<Integer>();
			newList = new LinkedList<ListItem>();
			for (Toba toba : list) {
				ListItem item = new ListItem();
				item.toba=toba;
				shopLocation.setLatitude(toba.lat);
				shopLocation.setLongitude(toba.lng);
				distance = Math.round(usersLocation.distanceTo(shopLocation));
				item.distance=distance;
				item.nyitvatartas = new Toba.OpenedState();
				// Opening state is computed here once per load, so rows keep the state from when
				// the list was built.
				toba.getOpened(item.nyitvatartas);
				
				//csak a nyitvatartók?
				if(openFilter){
					boolean uzemel=item.nyitvatartas.state == Toba.OpenedState.OPEN;
					boolean checkUnknownToo=preferences.getBoolean("opened_filter_list_unknown", false);
					//csak a biztosan üzemelők mutatása esetén
					if(!checkUnknownToo && !uzemel) continue;
					//a biztosan üzemelők és az ismeretlen állapotúak mutatása esetén
					else if(checkUnknownToo && !(uzemel || item.nyitvatartas.state == Toba.OpenedState.UNKNOWN)) continue;					
				}
				
				//ha ezen a szinten belül vagyunk
				if(distance <= radius*1000) {
					newList.add(item);
					shopIds.add(toba.id);
				}
			}
			
			//rendezzük
			Collections.sort(newList = new ArrayList<ListItem>(newList), new Comparator<ListItem>() {
				public int compare(ListItem lhs, ListItem rhs) {
					return lhs.distance-rhs.distance;
				}
			});
		}
		
		@Override
		public void onPostExecute() {
			runningTask=null;
			// A null list leaves tobas and currentLevel unchanged.
			if(newList == null) return;
			tobas = newList;
			// currentLevel goes up once for each widening load that produced a list; a reload of
			// the current radius keeps it. Reaching the last index (6, the 40 km radius) ends the
			// paging. An empty result at that point hides the list and shows the no-result text.
			if(increaseLevel) currentLevel++;
			
			if(currentLevel==levels.length-1){
				hasMoreItems=false;
				if(tobas==null || tobas.isEmpty()){
					listView.setVisibility(View.GONE);
					tv_no_result.setVisibility(View.VISIBLE);
				}
			}
			
			adapter.notifyDataSetChanged();
			// Ratings are fetched for the ids just listed, only when the network is available.
			if(shopIds != null && Device.isNetworkAvailable(getApplication()))
				new RatingLoaderTask().execute(shopIds);
		}
		
		@Override
		public void onCancelled() {
			// Clears the slot so a later load can be queued.
			runningTask=null;
		}
	}
	
	private class RatingLoaderTask extends AsyncTask<List<Integer>, Object, List<RatingAvg>>{

		@Override
		protected List<RatingAvg> doInBackground(List<Integer>... params) {
			try {
				List<Integer> ids = params[0];
				HttpServices httpServices = new HttpServices(getApplication());
				return httpServices.getRatingAverages(ids);
			} catch (Exception e) {e.printStackTrace();}
			return null;
		}
		@Override
		protected void onPostExecute(List<RatingAvg> result) {
			super.onPostExecute(result);
			if(result != null){
				// New averages overwrite older ones by shop id, then the list redraws to show
				// them.
				for (RatingAvg item : result)ratingMap.put(item.id, item.avg);
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	/** A mentett visszajelzések számának betöltése háttérszálon  */
	private class BackgroundDataLoaderTask extends AsyncTask<Object, Object, Object>{
		private int savedFeedbackCount=0;
		
		@Override
		protected Integer doInBackground(Object... params) {
			try {
				Database database = Database.getDatabase(TobaListActivity.this);
				database.beginReading();
				try {
					savedFeedbackCount = database.getCorrectionCount();
				} catch (Exception e1) {e1.printStackTrace();}
				finally {
					database.endReading();
				}
			}catch (Exception e) {e.printStackTrace();}
			return null;
		}
		
		@Override
		protected void onPostExecute(Object param) {
			super.onPostExecute(param);
			// Runs on the main thread, so the flag and drawer entry change only after the
			// background read finishes.
			hasSavedFeedback=savedFeedbackCount>0;
			updateSavedFeedbackState();
		}
	}
}
