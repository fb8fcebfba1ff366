/*
 * Shows shops on a Google map and keeps the visible markers in step with the camera, the user's
 * location and the app's settings. onCreate requests the map, and mapReadyCallback then wires the
 * listeners and restores saved state. Each camera change calls updateMap, which queues a
 * LazyLoaderTask on asyncTaskQueue. That task reads the shops inside the visible bounds from
 * Database, then reuses, creates or removes markers, and can merge crowded screen cells into a
 * single marker. Info windows come from infoWindowAdapter, which fills ratings through
 * RatingLoaderTask (cached as soft references) and the user's address through
 * GetCurrentAddressTask. Location fixes from the base class move the position marker and accuracy
 * circle, and a marker can be turned into a mock location.
 */
package com.dalrator.trafikterkep.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.dalrator.trafikterkep.App;
import com.dalrator.trafikterkep.AppStartupListener;
import com.dalrator.trafikterkep.CustomMapFragment;
import com.dalrator.trafikterkep.Database;
import com.dalrator.trafikterkep.HttpServices;
import com.dalrator.trafikterkep.LongClickHelper;
import com.dalrator.trafikterkep.Permissions;
import com.dalrator.trafikterkep.R;
import com.dalrator.trafikterkep.SyncService;
import com.dalrator.trafikterkep.entity.Address;
import com.dalrator.trafikterkep.entity.RatingAvg;
import com.dalrator.trafikterkep.entity.Toba;
import com.dalrator.trafikterkep.util.AsyncTaskQueue;
import com.dalrator.trafikterkep.util.Device;
import com.dalrator.trafikterkep.util.Util;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Relies on the superclass for locationHelper, the onLocationUpdated callback and onSettingsClick.
 */
public class TobaMapActivity extends BaseFragmentActivity {
	

	private App app;
	private AdView adView = null;
	private Handler handler;
	private LinearLayout ll_syncing;
	private Bundle savedInstanceState = null;
	/**
	 * Maps each shop marker now on the map to its shop. LazyLoaderTask.onPostExecute clears and
	 * refills it. The adapter and the click listeners use it to tell shop markers from the special
	 * markers.
	 */
	private Map<Marker, Toba> tobas = new HashMap<Marker, Toba>();
	/**
	 * Shop id to marker from the last load, so the next load can reuse the markers of shops that
	 * are still visible instead of adding them again.
	 */
	private SparseArray<Marker> markers = new SparseArray<Marker>();
	private Marker currentPositionMarker = null, addressMarker = null,  mockLocationMarker = null, selectedShopMarker = null;
	private Circle currentPositionAccuracyCircle  = null; 
	private com.dalrator.trafikterkep.CustomMapFragment supportmapfragment = null; 
	private GoogleMap map = null;
	/**
	 * The LazyLoaderTask last queued by updateMap. It is cancelled when a newer camera position
	 * arrives, and set back to null when it finishes or is cancelled.
	 */
	private LazyLoaderTask runningTask = null;
	private Marker selectedMarker = null;
	private View infoWindowView  = null;
	/**
	 * Mirrors the drawer's real state through the drawer listener. setMenuOpened does not write
	 * it, so it changes only when the drawer has finished opening or closing.
	 */
	private boolean menuOpened = false;
	/**
	 * When true, each location update recenters the camera. A map tap or a drag gesture clears it;
	 * the my-location button or the first fix sets it.
	 */
	private boolean followMyLocation = false;
	private Toba showToba = null;
	private View shopInfoWindowView = null;
	private Address showAddress = null;
	private Location prevLocation = null;
	/**
	 * Time in milliseconds of the last back press that showed the exit toast.
	 */
	private long backPressed = 0;
	private int limit = AdvancedSettingsActivity.MAX_MARKERS_DEFAULT;
	private boolean mergeMarkers = false;
	/**
	 * Grid size used for merging markers. loadSettings computes it from the physical size of the
	 * map view.
	 */
	private int regionCountX = 0, regionCountY = 0;
	/**
	 * Merged markers mapped to the grid cell they stand for. It stays null until merging has been
	 * enabled once.
	 */
	private Map<Marker, Region> regionMarkers = null;
	private boolean smallMarkers = false;
	private BitmapDescriptor defaultMarker,  defaultMarkerSmall, openedMarker, openedMarkerSmall,
		closedMarker, closedMarkerSmall, mockMarker, mergedMarker;
	/**
	 * Last icon set on each marker, keyed by the marker's id, so setIcon is only called when the
	 * icon changes.
	 */
	private Map<String,BitmapDescriptor> markerIcons = new HashMap<String, BitmapDescriptor>();
	private View menuLayout = null;
	private AsyncTaskQueue asyncTaskQueue;
	private boolean hasSavedFeedback = false;
	private FrameLayout infoLayerContainer = null;
	private View infoLayer = null;
	/**
	 * Set by the map when its location source is activated. onLocationUpdated forwards fixes to it
	 * while it is non-null.
	 */
	private LocationSource.OnLocationChangedListener mapLocationChangedListener = null;
	private Sensor compass = null;
	private SensorManager sensorService;
	/**
	 * Soft references let the cached averages be dropped under memory pressure, in which case the
	 * adapter fetches them again.
	 */
	private Map<Integer, SoftReference<RatingAvg>> cachedRatings = new TreeMap<Integer, SoftReference<RatingAvg>>();
	private DecimalFormat format = new  DecimalFormat("#.0");
	/**
	 * Keyed by shop id, so at most one rating request is pending for each shop.
	 */
	private Map<Integer,RatingLoaderTask> ratingLoaderTasks = new TreeMap<Integer, TobaMapActivity.RatingLoaderTask>(); 
	private String currentAddress = "";
	/**
	 * Position that currentAddress was geocoded for. The adapter reuses the text only while the
	 * marker is still at exactly this position.
	 */
	private LatLng currentAddressPos = null;
	private DrawerLayout menuDrawer;
	private GetCurrentAddressTask getCurrentAddressTask = null;
	
	private OnMapReadyCallback mapReadyCallback = new OnMapReadyCallback() {
		
		@Override
		public void onMapReady(GoogleMap googleMap) {
			map = googleMap;
			
			// Guard kept for the callback's contract; every later call dereferences map.
			if (map == null) return;
			
			try {
				// Disables the built-in my-location layer because this activity draws its own
				// marker and accuracy circle. The call throws SecurityException when location
				// permission is missing, and that is only logged.
				map.setMyLocationEnabled(false);
			} catch (SecurityException e) {
				e.printStackTrace();
			}
			
			// Custom source that only captures the listener the map hands over, so
			// onLocationUpdated can push fixes into the map.
			map.setLocationSource(new LocationSource() {
				
				@Override
				public void deactivate() {
					
					mapLocationChangedListener = null;
				}
				
				@Override
				public void activate(LocationSource.OnLocationChangedListener listener) {
					mapLocationChangedListener = listener;
				}
			});

		    Intent intent = getIntent();
			// A shop passed as JSON is centered at zoom 16. updateCurrentLocation runs first
			// because it may center on the user when it creates the position marker, so the later
			// moveCamera call makes the shop win.
			if(intent.hasExtra("show_toba")) {
		    	Gson gson = new Gson();
		    	showToba = gson.fromJson(intent.getStringExtra("show_toba"), Toba.class);
				LatLng pos = new LatLng(showToba.lat, showToba.lng);
				
				updateCurrentLocation(false, -1, false);
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 16));
			} else { 
				// With no fix yet, the camera starts on a fixed city view at zoom 11 and the user
				// is told that a location is being awaited.
				if (locationHelper.getLastKnownLocation() == null) {
					LatLng pos = new LatLng(47.497912, 19.040235); //start to Budapest
					map.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 11));
					Toast.makeText(TobaMapActivity.this, R.string.waiting_for_location, Toast.LENGTH_LONG).show();
				} else {
					updateCurrentLocation(true, 16, false);
				}
			}

			// The restore runs after the initial positioning so that the saved camera overrides
			// it. The keys match those written in onSaveInstanceState.
			if (savedInstanceState != null) {
				
				if (savedInstanceState.getBoolean("menuOpened", false)) {
					createMenuLayout();
				}
				
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
						savedInstanceState.getDouble("center_lat"),
						savedInstanceState.getDouble("center_lng")), 
						savedInstanceState.getFloat("zoom")));
				
				// A fresh map has traffic and satellite off, so calling the toggle handlers turns
				// them on and also updates the button backgrounds.
				if (savedInstanceState.getBoolean("traffic_enabled", false)) {
					onTrafficClick(findViewById(R.id.btn_traffic));
				} 
					
				if (savedInstanceState.getBoolean("satellite_enabled", false)) {
					onSatelliteClick(findViewById(R.id.btn_satellite));
				} 
				
				// The marker is created at a placeholder position, and deserializeMarker then
				// moves it and restores its texts and flags.
				if (hasSerializedMarker("address_marker", savedInstanceState)) {
					MarkerOptions opts = new MarkerOptions().position(new LatLng(47.497912, 19.040235)); 
					Marker marker = map.addMarker(opts);
					deserializeMarker(marker, "address_marker", savedInstanceState);
					addressMarker = marker;
				}
				
				if (hasSerializedMarker("mock_marker", savedInstanceState)) {
					MarkerOptions opts = new MarkerOptions().position(new LatLng(47.497912, 19.040235)); 
					Marker marker = map.addMarker(opts);
					deserializeMarker(marker, "mock_marker", savedInstanceState);
					// Icon and anchor are not part of the serialized state, so the mock marker's
					// look is applied again here.
					marker.setIcon(mockMarker);
					marker.setAnchor(0.5f, 1);
					mockLocationMarker = marker;
		
					// The real position marker is hidden while a mock location is in use, as in
					// the info-window dialog.
					if (currentPositionMarker != null) {
						currentPositionMarker.setVisible(false);
					}
				}
			}
		       
			map.getUiSettings().setZoomControlsEnabled(true);
			// Every camera movement reloads the shops for the new visible area.
			map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
	
				@Override
				public void onCameraChange(CameraPosition position) {
					updateMap();
				}
			});
			map.setOnMarkerDragListener(markerDragListener);
			map.setOnInfoWindowClickListener(infoWindowClickListener);
			map.setInfoWindowAdapter(infoWindowAdapter);
			map.setOnMarkerClickListener(markerClickListener);

			// A tap on the map stops the camera from following the user.
			map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {				
				@Override
				public void onMapClick(LatLng clickedPos) {					
					followMyLocation = false;
				}
			});
	
			if(map!=null){

				// loadSettings needs the measured size of the map view to size the merge grid, so
				// it waits for the first layout pass and removes the listener so it runs once.
				supportmapfragment.getView().getViewTreeObserver()
				 .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						supportmapfragment.getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
						loadSettings();
					}
				});
			}
			
			// Handles any shop or address that another screen has left in App for display.
			showToba();
		}
	};
	
	/**
	 * Only the end of a drag matters, and only for the mock marker. Its new position becomes the
	 * mock location, built on the last known location object or on a new one when there is no fix.
	 */
	private GoogleMap.OnMarkerDragListener markerDragListener = new GoogleMap.OnMarkerDragListener() {

		@Override
		public void onMarkerDragStart(Marker marker) {
		}

		@Override
		public void onMarkerDragEnd(Marker marker) {
			if (marker.equals(mockLocationMarker)) {
				Location loc = locationHelper.getLastKnownLocation();
				if (loc == null) loc = new Location("mock");
				loc.setLatitude(marker.getPosition().latitude);
				loc.setLongitude(marker.getPosition().longitude);
				locationHelper.setMockLocation(loc);
			} 
		}

		@Override
		public void onMarkerDrag(Marker marker) {
		}
	};
	
	
	/**
	 * getInfoWindow returns null, so the map draws its default frame around the view from
	 * getInfoContents. Markers that are neither shops nor the position marker get no info window.
	 */
	private GoogleMap.InfoWindowAdapter infoWindowAdapter = new GoogleMap.InfoWindowAdapter() {
		
		@Override
		public View getInfoContents(Marker marker) {
			setMenuOpened(false);
			Location loc = locationHelper.getLastKnownLocation();
			Toba t = tobas.get(marker);
			
			if (t != null) {
				shopInfoWindowView = TobaMapActivity.this.getLayoutInflater().inflate(R.layout.marker_info, null);
				TextView tv_address = (TextView) shopInfoWindowView.findViewById(R.id.tv_address);
				TextView tv_distance = (TextView) shopInfoWindowView.findViewById(R.id.tv_distance);
				TextView tv_state = (TextView) shopInfoWindowView.findViewById(R.id.tv_state);
				tv_address.setText(t.address);
				// The distance comes from a copy of the fix moved to the shop's coordinates.
				// distanceTo gives meters, which are truncated to an int before formatting.
				if (loc != null) {
					Location temp = new Location(loc);
					temp.setLatitude(t.lat);
					temp.setLongitude(t.lng);
					tv_distance.setText(Util.distanceToString((int)(loc.distanceTo(temp))));
				} else
					tv_distance.setVisibility(View.GONE);
				
				// getOpened fills the state object. Nonstop takes priority over the open, closed
				// or unknown state.
				Toba.OpenedState os = new Toba.OpenedState();
				t.getOpened(os);

				if (os.isNonstop) {
					tv_state.setText(getString(R.string.opened_non_stop));
					tv_state.setTextColor(Color.rgb(0, 131, 0));
				} else {
					switch (os.state) {
						case Toba.OpenedState.OPEN:
							tv_state.setText(getString( R.string.tv_nyitva2, os.closing));
							tv_state.setTextColor(Color.rgb(0, 0x83, 0));
							break;
						case Toba.OpenedState.CLOSED:
							tv_state.setText(getString(R.string.tv_zarva));
							tv_state.setTextColor(Color.rgb(218, 0, 0));
							break;
						default:
							tv_state.setText(R.string.opening_hours_unknown);
							tv_state.setTextColor(Color.rgb(112, 112, 112));
							break;
					}
				}
				ImageView im_rating = (ImageView) shopInfoWindowView.findViewById(R.id.im_rating);
				TextView tv_rating = (TextView) shopInfoWindowView.findViewById(R.id.tv_rating);
				// A cleared soft reference counts as a miss, so the rating is requested again.
				SoftReference<RatingAvg> reference = cachedRatings.get(t.id);
				RatingAvg ratingObj = null;
				if (reference != null)
					ratingObj  = reference.get();
				
				if (ratingObj != null) {
					showRatingData(ratingObj, tv_rating, im_rating);
				} else {
					// The rating views start empty. The task fills them later and re-shows the
					// window.
					im_rating.setImageDrawable(null);
					tv_rating.setText("");
					RatingLoaderTask task = ratingLoaderTasks.get(t.id);
					Marker taskMarker;
					// a task loading for another marker is replaced by a new one
					if (task != null && (taskMarker = task.getMarker()) != null && taskMarker != marker && !task.isCancelled()) {
						task.cancel(true);
						ratingLoaderTasks.remove(t.id);
						task = null;
					}
					// A new request starts only with network access and no pending task for this
					// shop. A task still running for this same marker refreshes the window itself
					// when it finishes.
					if (Device.isNetworkAvailable(getApplication()) && task == null) {
						task = new RatingLoaderTask(t.id, im_rating, tv_rating, marker);
						task.execute(t);
						ratingLoaderTasks.put(t.id, task);
					}
				}
				// The map renders this view as a static image, which is why the async tasks call
				// showInfoWindow again after filling it in.
				return shopInfoWindowView;
			} else if (marker.equals(currentPositionMarker)) {
				View v = TobaMapActivity.this.getLayoutInflater().inflate(R.layout.marker_info_my_location, null);

				TextView tv_address = (TextView) v.findViewById(R.id.tv_address);
				TextView tv_accuracy = (TextView) v.findViewById(R.id.tv_accuracy);
				infoWindowView = v;
				selectedMarker = marker;
				if (loc != null) {
					int accuracy = Math.round(loc.getAccuracy());
					tv_accuracy.setText( getString(R.string.accuracy, Integer.toString(accuracy)));
				} else {
					tv_accuracy.setText("");
				}

				// Geocoding runs only when the marker has moved since the last result. Otherwise
				// the cached address is shown at once.
				if (currentAddressPos == null || !currentAddressPos.equals(selectedMarker.getPosition())) {
					tv_address.setText( R.string.loading_address);
					
					if (getCurrentAddressTask != null) {
						// A lookup for this exact position is already running, so no second one is
						// started and the view keeps the loading text.
						if (getCurrentAddressTask.getPos().equals(selectedMarker.getPosition())) {
								return v;
						}
						// A lookup for an older position is cancelled before a new one replaces
						// it.
						getCurrentAddressTask.cancel(true);
					}

					getCurrentAddressTask = new GetCurrentAddressTask(selectedMarker.getPosition(), tv_address, marker);
					getCurrentAddressTask.execute(getApplicationContext());
				} else {
					tv_address.setText(currentAddress);
				}
				return v;
			}
			return null;
		}
		
		@Override
		public View getInfoWindow(Marker marker) {
			return null;
		}
	};

	/**
	 * Chooses the action by marker kind: shop details, making the address marker the mock
	 * location, removing the mock location, or adding a shop at the user's position.
	 */
	private GoogleMap.OnInfoWindowClickListener infoWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {
		
		@Override
		public void onInfoWindowClick(Marker marker) {
			setMenuOpened(false);
			
			Toba t = tobas.get(marker);

			if (t != null) {
				Intent intent = new Intent(TobaMapActivity.this, TobaDetailsActivity.class);
				intent.putExtra("trafik_id", t.id);
				intent.putExtra("opened_from", "map");
				// CLEAR_TOP reuses an existing details screen in the task instead of stacking
				// another.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				
			} else { 
				if (marker.equals(addressMarker)) {
					AlertDialog.Builder b = new AlertDialog.Builder(TobaMapActivity.this);
					b.setMessage(R.string.set_as_my_location_question);
					b.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							
							// The address marker may have been cleared while the dialog was open,
							// so the choice is ignored then.
							if (addressMarker == null) return;
							Location loc = new Location("mock");
							loc.setLatitude(addressMarker.getPosition().latitude);
							loc.setLongitude(addressMarker.getPosition().longitude);
							
							locationHelper.setMockLocation(loc);
							
							if (mockLocationMarker != null) {
								mockLocationMarker.remove();
							}
							
							if (currentPositionMarker != null) {
								currentPositionMarker.setVisible(false);
							}
							
							// The address marker object itself becomes the mock marker.
							// addressMarker is cleared, so the next set-marker action creates a
							// new one.
							mockLocationMarker = addressMarker;
							addressMarker = null;
							Toast.makeText(TobaMapActivity.this, R.string.change_location_info, Toast.LENGTH_LONG).show();
							mockLocationMarker.setTitle(getString(R.string.current_location));
							mockLocationMarker.setSnippet(getString(R.string.remove_location));
							mockLocationMarker.setDraggable(true);
							mockLocationMarker.setIcon(mockMarker);
							mockLocationMarker.setAnchor(0.5f, 1);
						} 
					});
					// The dialog is shown only while the activity is not finishing, and any
					// exception from show is ignored.
					if (!isFinishing()) {
						try {
							b.show();
						} catch (Exception e) {}
					}
				} else if (marker.equals(mockLocationMarker)) {
					AlertDialog.Builder b = new AlertDialog.Builder(TobaMapActivity.this);
					b.setMessage(R.string.remove_location_question);
					b.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// A null mock location returns to real fixes. The real position marker
							// is shown again.
							locationHelper.setMockLocation(null);
							if (mockLocationMarker != null) {
								mockLocationMarker.remove();
								mockLocationMarker = null;
							}
							
							if (currentPositionMarker != null) {
								currentPositionMarker.setVisible(true);
							}
						} 
					});
					if (!isFinishing()) {
						try {
							b.show();
						} catch (Exception e) {}
					}
				} else if (marker.equals(currentPositionMarker)) {
					// Opens the new-shop screen prefilled with the position marker's coordinates.
					Intent intent = new Intent(TobaMapActivity.this, EditTobaLocationActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("lat", marker.getPosition().latitude);
					intent.putExtra("lng", marker.getPosition().longitude);
					TobaMapActivity.this.startActivity(intent);
				}
			}
		}
	};
	
	/**
	 * Returning true consumes the click, so the map does not show an info window or recenter. A
	 * merged marker zooms in one level over 250 ms, centered on the average position of its shops.
	 */
	private GoogleMap.OnMarkerClickListener markerClickListener = new GoogleMap.OnMarkerClickListener() {

		@Override
		public boolean onMarkerClick(Marker marker) {
			if (tobas.get(marker) != null) {
				// Records the tapped shop marker and returns false, so the map still opens its
				// info window.
				selectedShopMarker = marker;
			} else if (regionMarkers != null) {
				Region region = regionMarkers.get(marker);
				if (region != null) {
					float zoom = map.getCameraPosition().zoom + 1;
					map.animateCamera(CameraUpdateFactory
							.newLatLngZoom(
									new LatLng(region.center_lat,
											region.center_lng),
											zoom), 250, null);
					return true;
				}
			}
			return false;
		}
	};
	
	/**
	 * Shows the syncing banner while a sync runs. When it stops, markers are reloaded so that
	 * synced data appears.
	 */
	private BroadcastReceiver syncEventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)  {
			if (SyncService.isSyncingInProgress()) {
				ll_syncing.setVisibility(View.VISIBLE);
			} else {
				ll_syncing.setVisibility(View.GONE);
				updateMap();
			}
		}
	};
	
	private BroadcastReceiver mapSettingsChangedListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			 loadSettings();
		}
	};
	
	private BroadcastReceiver databaseChangedListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Recounts the stored corrections and shows or hides the menu entry that leads to
			// them.
			if (intent.getAction().equals("com.dalrator.trafikterkep.BROADCAST_SAVED_FEEDBACK_CHANGE")) {
				Database db = Database.getDatabase(getApplication());
				db.beginReading();
				try {
					hasSavedFeedback = db.getCorrectionCount()>0;
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					db.endReading();
				}
				updateSavedFeedbackState();
			}
		}
	};
	
	private SensorEventListener compassEventListener = new SensorEventListener() {
		
		@Override
		public void onSensorChanged(SensorEvent event) {
			// values[0] of the orientation sensor is the azimuth in degrees. Because the position
			// marker is flat, the rotation turns it relative to the map.
			final float degree = event.values[0];
			
			if (currentPositionMarker != null) {
		        currentPositionMarker.setRotation(degree);
			}
		}
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	};
	
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (infoLayer != null) {
				hideInfoLayer();
				return true;
			} else if (menuOpened) {
				setMenuOpened(false);
				return true;
			} else if (app.getHomepage() == App.HOMEPAGE_MAP) {
				long now = System.currentTimeMillis();
				// When getHomepage() is HOMEPAGE_MAP, leaving takes a second press within 4 s. For example,
				// presses at 0 s and 3 s exit, while presses at 0 s and 5 s only show the toast
				// again.
				if (now - backPressed > 4000) {
					backPressed = now;
					Toast.makeText(this, R.string.press_again_to_exit, Toast.LENGTH_SHORT).show();
				} else {
					finish();
					App.delayedExit();
				}
				return true;
			} else {
				finish();
				return true;
			}
			
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// The menu key toggles the drawer. menuOpened is read before the drawer listener has
			// updated it.
			setMenuOpened(!menuOpened);
			return true;
		} return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Permissions.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		app = (App)getApplication();
		handler = new Handler();
		
		this.savedInstanceState = savedInstanceState;
		
		// Without map support the homepage switches to the list and the activity finishes before
		// registering anything. onDestroy depends on asyncTaskQueue staying null in that case.
		if (!app.isMapAvailable()) {
			app.setHomepage(App.HOMEPAGE_LIST);
			
			Intent intent = new Intent(this, TobaListActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			overridePendingTransition(0, 0);
			finish();
			return;
		}
		
		setContentView(R.layout.toba_map);
		adView = App.setupAdview(this);
		LongClickHelper lch =  new LongClickHelper(this);
		lch.addHelpString(R.id.btn_list, R.string.list_shops_nearby);
		lch.addHelpString(R.id.btn_search, R.string.search_info);
		lch.addHelpString(R.id.btn_settings, R.string.settings);
		lch.addHelpString(R.id.btn_satellite, R.string.satellite_view);
		lch.addHelpString(R.id.btn_traffic, R.string.show_traffic);
		lch.addHelpString(R.id.btn_set_marker, R.string.set_marker_center);
		lch.addHelpString(R.id.btn_show_my_pos, R.string.show_my_location);
		
		menuDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		// The menu layout is inflated lazily on the first drawer state change, for example when
		// the user starts dragging it open.
		menuDrawer.setDrawerListener(new DrawerLayout.DrawerListener() {
			
			@Override
			public void onDrawerStateChanged(int state) {
				createMenuLayout();
			}
			
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {}
			
			@Override
			public void onDrawerOpened(View drawerView) {
				menuOpened = true;
			}
			
			@Override
			public void onDrawerClosed(View drawerView) {
				menuOpened = false;
			}
		});
		
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.map);
		ll_syncing = (LinearLayout) findViewById(R.id.ll_syncing);
		supportmapfragment = (CustomMapFragment) fragment;
		// Map setup continues in mapReadyCallback once the map is ready.
		supportmapfragment.getMapAsync(mapReadyCallback);
		
		sensorService = (SensorManager) getSystemService(SENSOR_SERVICE);
		// A device without this sensor gets the plain position icon in updateCurrentLocation and
		// no rotation.
		compass = sensorService.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		
		if (compass != null) {
			sensorService.registerListener(compassEventListener, compass, SensorManager.SENSOR_DELAY_UI);
			Log.i("TrafikTerkep", "Registerered for ORIENTATION Sensor");
		}
		 
		// The full-size icons are loaded here; the small ones are loaded in loadSettings only when
		// they are enabled.
		defaultMarker = BitmapDescriptorFactory.fromResource(R.drawable.marker_default);
		openedMarker = BitmapDescriptorFactory.fromResource(R.drawable.marker_open);
		closedMarker = BitmapDescriptorFactory.fromResource(R.drawable.marker_closed);
		mockMarker = BitmapDescriptorFactory.fromResource(R.drawable.marker_mock);
		mergedMarker = BitmapDescriptorFactory.fromResource(R.drawable.merged_marker);
		
		// Seeding prevLocation means that, if a fix already exists, the first update does not
		// trigger the automatic center-and-follow in onLocationUpdated.
		prevLocation = locationHelper.getLastKnownLocation();

		// Dragging the map stops following the user. Returning false lets the map still handle the
		// touch.
		supportmapfragment.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					followMyLocation = false;
				}
				return false;
			}
		});
		
		asyncTaskQueue = new AsyncTaskQueue(2);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.dalrator.trafikterkep.SYNC_FINISHED");
		filter.addAction("com.dalrator.trafikterkep.SYNC_STARTED");
		// The receivers are not exported, so only broadcasts from inside the app reach them.
		ContextCompat.registerReceiver(this, syncEventReceiver,
				filter, ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(this, mapSettingsChangedListener,
				new IntentFilter("com.dalrator.trafikterkep.BROADCAST_MAPS_SETTINGS_CHANGED"),
				ContextCompat.RECEIVER_NOT_EXPORTED);
		filter = new IntentFilter();
		filter.addAction("com.dalrator.trafikterkep.BROADCAST_SAVED_FEEDBACK_CHANGE");
		ContextCompat.registerReceiver(this, databaseChangedListener,
				filter, ContextCompat.RECEIVER_NOT_EXPORTED);
		ll_syncing.setVisibility(SyncService.isSyncingInProgress()?View.VISIBLE:View.GONE);
		
		// The correction count and the permission check wait 700 ms after creation.
		handler.postDelayed( new Runnable() {
			@Override
			public void run() {
				 new BackgroundDataLoaderTask().execute(TobaMapActivity.this);
			}
		}, 700);
		
		 
		// The startup hook runs only on a fresh launch while the map is the homepage, not after a
		// recreation.
		if (app.getHomepage() == App.HOMEPAGE_MAP && savedInstanceState == null) {
			new AppStartupListener().onHomepageCreate(this);
		}
		
		setMenuOpened(false);
	}
	
	/**
	 * Reads the stored correction count off the main thread. The count travels back through the
	 * savedFeedbackCount field, not through the result, which is always null.
	 */
	private class BackgroundDataLoaderTask extends AsyncTask<Object, Object, Object> {
		
		private int savedFeedbackCount = 0;
		
		@Override
		protected Integer doInBackground(Object... params) {
			try {
				Database db = Database.getDatabase(TobaMapActivity.this);
				db.beginReading();
				try {
					savedFeedbackCount = db.getCorrectionCount();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					db.endReading();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			hasSavedFeedback = savedFeedbackCount>0;
			updateSavedFeedbackState();
			// The permission check runs only after the count has been loaded.
			Permissions.checkPermissions(TobaMapActivity.this, 
				Permissions.getRequiredPermissions());
		}
	}
	
	/**
	 * Reads the marker settings. It runs after the first layout and again on each settings
	 * broadcast. The new values take effect at the next updateMap.
	 */
	private void loadSettings() {
		SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		limit = config.getInt("marker_max_count", AdvancedSettingsActivity.MAX_MARKERS_DEFAULT);
		mergeMarkers = config.getBoolean("merge_markers",false);
		smallMarkers = config.getBoolean("small_markers",getResources().getBoolean(R.bool.small_markers_default));
		
		if (smallMarkers) {
			defaultMarkerSmall = BitmapDescriptorFactory.fromResource(R.drawable.marker_default_small);
			openedMarkerSmall = BitmapDescriptorFactory.fromResource(R.drawable.marker_open_small);
			closedMarkerSmall = BitmapDescriptorFactory.fromResource(R.drawable.marker_closed_small);
		}
		
		
		// Worked example: a map view of 1080 by 1600 px at 420 dpi measures 2.571 by 3.810 inches.
		// That gives ceil(2.61) = 3 columns and ceil(3.87) = 4 rows.
		if (mergeMarkers) {
			int width = supportmapfragment.getView().getMeasuredWidth();
			int height = supportmapfragment.getView().getMeasuredHeight();
			
			DisplayMetrics dm = getResources().getDisplayMetrics();
			float screenWidthInch = width / dm.xdpi;
			float screenHeightInch = height / dm.ydpi;
			
			// one region per 0.984252 inch (2.5 cm) of screen
			regionCountX = (int) Math.ceil(screenWidthInch / 0.984252f);
			regionCountY = (int) Math.ceil(screenHeightInch / 0.984252f);
	
			// The map is created once and kept even if merging is later switched off.
			// LazyLoaderTask still clears it each time.
			if (regionMarkers == null)
				regionMarkers = new HashMap<Marker, Region>();
		}
	}
	 
	@Override
	protected void onStart() {
		super.onStart();
		showToba();
	}
	
	/**
	 * Takes each pending request from App and clears it there, so it is handled once. A shop or
	 * address is shown at zoom 18. An address reuses the existing address marker as a
	 * non-draggable marker.
	 */
	private void showToba() {
		if (map == null) return;
		
		showToba = app.showOnMap;
		app.showOnMap = null;
		if (showToba != null) {
			
			LatLng pos = new LatLng(showToba.lat, showToba.lng);
		
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 18));
		}
		
		showAddress = app.showAddress;
		app.showAddress = null;
		if (showAddress != null) {
			LatLng pos = new LatLng(showAddress.lat, showAddress.lng); 
			if (addressMarker == null) {
				MarkerOptions opts = new MarkerOptions().position(pos);
				addressMarker = map.addMarker(opts);
			} else {
				addressMarker.setPosition(pos);
			}
			addressMarker.setDraggable(false);
			addressMarker.setTitle(showAddress.address);
			addressMarker.setSnippet(getString(R.string.set_as_my_location));
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 18));
		}
		// Places or updates the position marker without asking for centering.
		updateCurrentLocation(false, -1, false);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (adView != null) adView.pause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (adView != null) adView.resume();
		// The task queue is started 500 ms after the first resume. The check is repeated inside
		// the runnable because the queue may have started in the meantime.
		if (asyncTaskQueue != null && !asyncTaskQueue.isStarted()) {
			handler.postDelayed( new Runnable() {
				public void run() {
					if (!asyncTaskQueue.isStarted()) {
						asyncTaskQueue.clearOldTasks();
						asyncTaskQueue.start();
					}
				}
			}, 500);
		}
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Nothing is saved before the map is ready. In that case the restore in mapReadyCallback
        // finds none of these keys.
        if (map != null) {
        	if (outState != null) {
	        	outState.putBoolean("saved", true);
	        	
				outState.putBoolean("menuOpened", menuOpened);
				
				// map settings
				outState.putBoolean("traffic_enabled", map.isTrafficEnabled());
				outState.putBoolean("satellite_enabled", map.getMapType() == GoogleMap.MAP_TYPE_HYBRID);
				LatLng location = map.getCameraPosition().target;
				outState.putDouble("center_lat",  location.latitude);
				outState.putDouble("center_lng",  location.longitude);
				outState.putFloat("zoom", map.getCameraPosition().zoom);
				
				// markers
				if (addressMarker != null)
					serializeMarker(addressMarker, "address_marker", outState);
				
				if (mockLocationMarker != null)
					serializeMarker(mockLocationMarker, "mock_marker", outState);
				
				
        	}
        }
    }
	
	@Override
	protected void onStop() {
		// The drawer is closed when the activity is no longer visible.
		setMenuOpened(false);
		super.onStop();
	}
	
	@Override 
	protected void onDestroy() {
		super.onDestroy();
		if (adView != null) adView.destroy();
		// Without map support onCreate returned before registering anything.
		if (asyncTaskQueue == null) return;
		
		// Exceptions from unregistering are ignored, so the sensor listener below is still
		// removed.
		try {
			asyncTaskQueue.quit();
			TobaMapActivity.this.unregisterReceiver(syncEventReceiver);
			TobaMapActivity.this.unregisterReceiver(mapSettingsChangedListener);
			TobaMapActivity.this.unregisterReceiver(databaseChangedListener);
		} catch (Exception e) {
		
		}
		
		if (compass != null)
			sensorService.unregisterListener(compassEventListener);
		
	}

	
	/**
	 * Keeps one load per camera position: queued loads are dropped, the running load is cancelled,
	 * and a new load for the visible bounds is queued.
	 */
	private void updateMap() {
		if (map == null) return;
		
		LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
		asyncTaskQueue.clearQueue();
		if (runningTask != null) {
			runningTask.cancel();
			runningTask = null;
		}
		
		// The northeast corner is passed first, so lat_from and lng_from hold the north-east
		// values. The grid steps in the task are therefore negative.
		runningTask = new LazyLoaderTask(
				bounds.northeast.latitude, bounds.northeast.longitude,
				bounds.southwest.latitude, bounds.southwest.longitude,
				map.getCameraPosition().zoom);

		asyncTaskQueue.addNewTask(runningTask);
	}
	
	@Override
	protected void onLocationUpdated(Location loc) {
		super.onLocationUpdated(loc);
		
		if (map == null) 
			return;
		
		if (loc != null && prevLocation == null && showToba == null) {
			updateCurrentLocation(true, 16, true);
			followMyLocation = true;
		} else {
			updateCurrentLocation(followMyLocation, -1, true);
		}
		
		// The fix is forwarded so the map's own location consumers see it as well.
		if (mapLocationChangedListener != null) {
			mapLocationChangedListener.onLocationChanged(loc);
		}
		
		prevLocation = loc;
	}
	
	/**
	 * Uses the last known location, not a passed fix, and does nothing without one. center
	 * recenters the camera, and a zoom of -1 keeps the current zoom. For example, (false, 16) only
	 * zooms, while (true, -1) only pans. Creating the marker forces centering.
	 */
	private void updateCurrentLocation(boolean center, int zoom, boolean animate) {
		Location loc = locationHelper.getLastKnownLocation();
		if (loc != null) {
			LatLng pos = new LatLng(loc.getLatitude(), loc.getLongitude());

			if (map != null) {

				if (currentPositionAccuracyCircle == null) {

					// Multiplying by density makes the stroke 2 dp wide on every screen.
					float density = getResources().getDisplayMetrics().density;
			        currentPositionAccuracyCircle =
			        map.addCircle(new CircleOptions()
					        .center(pos)
					        .radius(loc.getAccuracy())
					        .strokeColor(0x50229af4)
					        .fillColor(0x30229af4)
					        .strokeWidth(2 * density)
					        .zIndex(0.5f)
			        );
				} else {
					currentPositionAccuracyCircle.setCenter(pos);
					// The circle's radius is the fix accuracy in meters, so it shrinks as accuracy
					// improves.
					currentPositionAccuracyCircle.setRadius(loc.getAccuracy());
				}
				
				if (currentPositionMarker == null) {
					MarkerOptions options = new MarkerOptions().position(pos);
					currentPositionMarker = map.addMarker(options);
					if (compass != null) {
						currentPositionMarker.setIcon( BitmapDescriptorFactory.fromResource(R.drawable.my_location_compass));
					} else {	
						currentPositionMarker.setIcon( BitmapDescriptorFactory.fromResource( R.drawable.current));
					}
					
					// A flat marker centered on the position lets the compass rotation turn it on
					// the map plane.
					currentPositionMarker.setFlat(true);
					currentPositionMarker.setAnchor(0.5f, 0.5f);
					center = true;
				} else {
					currentPositionMarker.setPosition(pos);
				}

				if (center) {
					CameraUpdate c = null;
					if (zoom >= 0) {
						c = CameraUpdateFactory.newLatLngZoom(pos, zoom);
					} else {
						c = CameraUpdateFactory.newLatLng(pos);
					}
					if (c != null) {
						if (animate) {
							map.animateCamera(c);
						} else {
							map.moveCamera(c);
						}
					}
				} else if (zoom >= 0) {
					CameraUpdate c = CameraUpdateFactory.zoomTo(zoom);
					
					if (c != null) {
						if (animate) {
							map.animateCamera(c);
						} else {
							map.moveCamera(c);
						}
					}
				}
			}
		}
	}
	

	
	public void onMenuClick(View v) {
		setMenuOpened(true);
	}
	
	@Override
	public void onSettingsClick(View view) {
		super.onSettingsClick(view);
		setMenuOpened(false);
	}
	
	public void onNewTobaClick(View v) {
		setMenuOpened(false);
		Intent intent = new Intent(TobaMapActivity.this, EditTobaLocationActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		TobaMapActivity.this.startActivity(intent);
	}
	
	public void onListClick(View v) {
		// Closes the drawer before switching screens, as the other menu actions do.
		setMenuOpened(false);
		// When getHomepage() is HOMEPAGE_MAP the list is opened on top. Otherwise this activity just
		// finishes.
		if (app.getHomepage() == App.HOMEPAGE_MAP) {
			Intent intent = new Intent(this, TobaListActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			overridePendingTransition(0, 0);
		} else {
			finish();
		}
	}
	
	public void onMyLocationClick(View v) {
		setMenuOpened(false);
		// Following starts even without a fix, so the first fix that arrives recenters the camera.
		followMyLocation = true;
		Location loc = locationHelper.getLastKnownLocation();
		if (loc == null) {
			Toast.makeText(this, getString( R.string.waiting_for_location), Toast.LENGTH_SHORT).show();
		} else {
			updateCurrentLocation(true, 16, true);
		}
	}
	
	
	public void onSearchClick(View v) {
		setMenuOpened(false);
		Intent intent = new Intent(this, SearchActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
		overridePendingTransition(0, 0);
	}
	
	public void onRateClick(View v) {
		// Tries the store app first and falls back to a web page. The drawer closes only if one of
		// them started; any other exception is ignored.
		try {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dalrator.trafikterkep")));
			} catch (ActivityNotFoundException e) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.dalrator.trafikterkep")));
			}
			setMenuOpened(false);
		} catch (Exception e) {}
	}
	
	public void onRecommendClick(View v) {
		setMenuOpened(false);
		startActivity(new Intent(this, SelectShareModeActivity.class));
	}
	
	public void onSatelliteClick(View v) {
		boolean checked = false;
		// Toggles between normal and hybrid; any map type other than normal switches to normal.
		// The drawer checkbox is kept in step when the menu exists.
		if (map.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
			map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			v.setBackgroundResource(R.drawable.button_menu_active);
			checked = true;
		} else {
			map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			v.setBackgroundResource(R.drawable.button_menu);
			checked = false;
		}
		if (menuLayout != null) {
			CheckBox cb = (CheckBox) menuLayout.findViewById(R.id.cb_satellite);
			cb.setChecked(checked);
		}
	}
	
	public void onTrafficClick(View v) {
		boolean checked = false;
		// Toggles the traffic layer and keeps the button background and the drawer checkbox in
		// step.
		if (map.isTrafficEnabled()) {
			map.setTrafficEnabled(false);
			v.setBackgroundResource(R.drawable.button_menu);
			checked = false;
		} else {
			map.setTrafficEnabled(true);
			v.setBackgroundResource(R.drawable.button_menu_active);
			checked = true;
		}
		if (menuLayout != null) {
			CheckBox cb = (CheckBox) menuLayout.findViewById(R.id.cb_traffic);
			cb.setChecked(checked);
		}
	}
	
	public void onSatelliteCheckboxClick(View v) {
		// The checkboxes delegate to the button handlers, so the button and the checkbox always
		// change together.
		onSatelliteClick(findViewById(R.id.btn_satellite));
	}
	
	public void onTrafficCheckboxClick(View v) {
		onTrafficClick(findViewById(R.id.btn_traffic));
	}

	
	public void onSetMarkerClick(View v) {
		setMenuOpened(false);
		// Puts a draggable address marker at the camera center. Clicking its info window offers to
		// make it the mock location.
		LatLng pos = map.getCameraPosition().target;
		if (addressMarker == null) {
			MarkerOptions opts = new MarkerOptions().position(pos);
			addressMarker = map.addMarker(opts);
		} else {
			addressMarker.setPosition(pos);
		}
		addressMarker.setDraggable(true);
		addressMarker.setTitle(getString( R.string.set_as_my_location));
		addressMarker.setSnippet(getString( R.string.move_marker_info_short));
	}

	
	public void onAboutClick(View v) {
		startActivity(new Intent(this, AboutActivity.class));
	}
	
	public void onSendMessageClick(View v) {
		if (Device.isNetworkAvailable(this)) {
			setMenuOpened(false);
			Intent intent = new Intent(TobaMapActivity.this, SendMessageActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("toba_id", 0);
			TobaMapActivity.this.startActivity(intent);
		} else Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
	}
	
	public void onSavedFeedbackClick(View v) {
		setMenuOpened(false);
		Intent intent = new Intent(TobaMapActivity.this, SavedCorrectionsActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		TobaMapActivity.this.startActivity(intent);
	}
	
	/**
	 * One load of shops for a fixed bounding box. doInBackground reads the database and prepares
	 * the merge grid. onPostExecute changes markers, which the Maps API allows only on the main
	 * thread.
	 */
	private class LazyLoaderTask extends AsyncTaskQueue.Task {
		
		/**
		 * At zoom 13 or below, small icons are used when they are enabled.
		 */
		private final static int SMALL_MARKER_ZOOM = 13;
		/**
		 * A grid cell holding more than 10 shops is shown as a single merged marker.
		 */
		private final static int MAX_MARKER_PER_REGION = 10;
		private double lat_from;
		private double lat_to;
		private double lng_from;
		private double lng_to;
		private double stepX, stepY;
		private float zoom;
		private List<Toba> results;
		private Region[][] regions;
		private Database database = null;
		private SparseArray<Marker> newMarkerMap;
		
		public LazyLoaderTask(double lat1, double lng1, double lat2, double lng2, float zoomLevel) {
			lat_from = lat1;
			lng_from = lng1;
			lat_to = lat2;
			lng_to = lng2;
			zoom = zoomLevel;
			database =  Database.getDatabase(TobaMapActivity.this);
		}
		
		@Override
		public  void doInBackground() {
			// Merging reads up to 1000 shops so that crowded cells can be counted. Otherwise the
			// user's marker limit applies.
			int max = mergeMarkers? 1000: limit;
			database.beginReading();
			try {
				// If the query throws, results stays null and onPostExecute returns right after
				// removing the merged markers.
				results = new ArrayList<Toba>(
						database.getShops(lat_from, lng_from, lat_to, lng_to,
								new String[]{"id","lat", "lng", "name", "address",
									"open_mon","open_tue", "open_wed", "open_thu", 
									"open_fri", "open_sat", "open_sun"}, max, this));
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				database.endReading();
			}
			
			// Builds the grid in the same orientation as the bounds. Worked example: with lng_from
			// 19.10, lng_to 19.00 and 3 columns, stepX is -0.0333, and each cell starts one step
			// further west.
			if (mergeMarkers) {
				regions = new Region[regionCountX][regionCountY];
				stepX = (lng_to - lng_from) / regionCountX;
				stepY = (lat_to - lat_from) / regionCountY;
				for (int y=0; y<regionCountY; y++) {
					for (int x=0; x<regionCountX; x++) {
						Region r = new Region();
						r.tobas = new LinkedList<Toba>();
						r.lng_from = lng_from + (x*stepX);
						r.lat_from = lat_from + (y*stepY);
						regions[x][y] = r;
					}
				}
			}
		} 
		
		@Override
		public void onPostExecute() {
			runningTask = null;
			
			// The previous merged markers are always removed first, even when merging is now off
			// or the query failed.
			if (regionMarkers != null) {
				for (Marker marker:regionMarkers.keySet()) {
					marker.remove();
				}
				regionMarkers.clear();
			}
			
			if (results == null)
				return;
		
			// Buckets each shop by truncating its offset divided by the step. For example, (19.05
			// - 19.10) / -0.0333 = 1.5 gives column 1. Shops that land outside the grid are
			// skipped and stay individual markers.
			if (mergeMarkers) {
				int regionX, regionY;
				for (Toba toba:results) {
					regionX = (int) ((toba.lng-lng_from) / stepX);
					regionY = (int) ((toba.lat-lat_from) / stepY);
					if (regionX >= 0 && regionX <regionCountX &&
						regionY >= 0 && regionY < regionCountY) {
						regions[regionX][regionY].tobas.add(toba);
					}
				}

				for (int y=0; y<regionCountY; y++) {
					for (int x=0; x<regionCountX; x++) {
						Region r = regions[x][y];
						
						// A crowded cell gets one merged marker at the average position of its
						// shops. removeAll drops those shops from results, so they get no
						// individual markers.
						if (r.tobas.size() > MAX_MARKER_PER_REGION) {
							double lat = 0, lng = 0;
							for (Toba toba:r.tobas) {
								lat += toba.lat;
								lng += toba.lng;
							}
							
							lat = lat / r.tobas.size();
							lng = lng / r.tobas.size();
							
							r.center_lat = lat;
							r.center_lng = lng;
							
							LatLng pos = new LatLng(lat, lng);
							MarkerOptions opts = new MarkerOptions().position(pos);
							Marker marker = map.addMarker(opts);
							marker.setIcon(mergedMarker);
							marker.setAnchor(0.5f, 0.5f);
							regionMarkers.put(marker, r);
							results.removeAll(r.tobas);
						}
						// The cell's list is released once it has been handled. Only the merged
						// marker's cell keeps its center.
						r.tobas = null;
					}
				}
			}
			
			// Each reused marker is taken out of markers and placed in newMarkerMap. Whatever is
			// left in markers afterwards belonged to shops no longer shown and is removed below.
			newMarkerMap = new SparseArray<Marker>();
			// tobas is rebuilt from scratch, so only markers from this load map to shops.
			tobas.clear();

			// update map markers
			Marker newMarker;
			for (Toba toba:results) {
				newMarker = markers.get(toba.id); 
				if (newMarker != null) {
					markers.remove(toba.id);					
					newMarkerMap.put(toba.id, newMarker);
				} else {
					LatLng pos = new LatLng(toba.lat, toba.lng);
					MarkerOptions options = new MarkerOptions().position(pos);
					newMarker = map.addMarker(options);
					newMarkerMap.put(toba.id, newMarker);
				}
				
				Toba.OpenedState os = new Toba.OpenedState();
				toba.getOpened(os);
				
				float anchorY;
				BitmapDescriptor icon;
				// The icon follows the opening state and the size setting. Small icons are
				// centered on the point, while pins hang from their bottom middle.
				switch (os.state) {
				case Toba.OpenedState.OPEN:
					if (smallMarkers && zoom <= SMALL_MARKER_ZOOM) {
						icon = openedMarkerSmall;
						anchorY = 0.5f;
					} else {
						icon = openedMarker;
						anchorY = 1;
					}
					break;
				case Toba.OpenedState.CLOSED:
					if (smallMarkers && zoom <= SMALL_MARKER_ZOOM) {
						icon = closedMarkerSmall;
						anchorY = 0.5f;
					} else {
						icon = closedMarker;
						anchorY = 1;
					}
					break;
				default:
					if (smallMarkers && zoom <= SMALL_MARKER_ZOOM) {
						icon = defaultMarkerSmall;
						anchorY = 0.5f;
					} else {
						icon = defaultMarker;
						anchorY = 1;
					}
					break;
				}
				
				BitmapDescriptor oldIcon = markerIcons.get(newMarker.getId());
				// Icons are compared by reference, so setIcon runs only for new markers or for a
				// changed state or size.
				if (oldIcon == null || oldIcon != icon) {
					markerIcons.put(newMarker.getId(), icon);
					newMarker.setIcon(icon);
				} 
				newMarker.setAnchor(0.5f, anchorY);
				tobas.put(newMarker, toba);
			}
			
	
			int id;
			// Removes the markers of shops that are no longer in results, together with their icon
			// entries.
			for (int i=0; i<markers.size(); i++) {
				id = markers.keyAt(i);
				Marker marker = markers.get(id);
				markerIcons.remove(marker.getId());
				marker.remove();
			}
			
			// The new map becomes the reuse source for the next load.
			markers = newMarkerMap;
		}

		@Override
		public void onCancelled() {
			runningTask = null;
		}
	}
	

	   /**
	    * Writes the position, texts and flags under keys built from the prefix, such as
	    * "mock_marker_lat". Icon and anchor are not stored.
	    */
	   public static void serializeMarker(Marker marker, String pref, Bundle bundle) {
		   bundle.putDouble(pref+"_lat", marker.getPosition().latitude);
		   bundle.putDouble(pref+"_lng", marker.getPosition().longitude);
		   
		   if (marker.getSnippet() != null) 
			   bundle.putString(pref+"_snippet", marker.getSnippet());
		   if (marker.getTitle() != null) 
			   bundle.putString(pref+"_title", marker.getTitle());
		   
		   bundle.putBoolean(pref+"_draggable", marker.isDraggable());
		   bundle.putBoolean(pref+"_visible", marker.isVisible());
	   }
	   
	   /**
	    * The latitude key alone marks whether a marker was saved.
	    */
	   public static boolean hasSerializedMarker(String pref, Bundle bundle) {
		   return bundle.containsKey(pref+"_lat");
	   }
	
	   
	   /**
	    * Missing visibility or draggable keys read as false, and a missing position reads as 0,0.
	    */
	   public static void deserializeMarker(Marker marker, String pref, Bundle bundle) {
		   marker.setPosition( new LatLng(bundle.getDouble(pref+"_lat",0), bundle.getDouble(pref+"_lng",0)));
		   if (bundle.containsKey(pref+"_snippet"))
			   marker.setSnippet(bundle.getString(pref+"_snippet"));
		   if (bundle.containsKey(pref+"_title"))
			   marker.setTitle(bundle.getString(pref+"_title"));
		   marker.setVisible(bundle.getBoolean(pref+"_visible"));
		   marker.setDraggable(bundle.getBoolean(pref+"_draggable"));
	   }

	   
	   /**
	    * One cell of the merge grid. The center is set only when the cell becomes a merged marker,
	    * and the shop list is dropped after processing.
	    */
	   private static class Region {
		   public double lat_from;
		   public double lng_from;
		   public double center_lat;
		   public double center_lng;
		   List<Toba> tobas = null;
	   }
	   
	   	/**
	   	 * Only asks the drawer to open or close. menuOpened follows later through the drawer
	   	 * callbacks.
	   	 */
	   	private void setMenuOpened(boolean opened) {
	   		if (opened) {
	   			menuDrawer.openDrawer(Gravity.LEFT);
	   		} else {
	   			menuDrawer.closeDrawer(Gravity.LEFT);
	   		}
	   	}
	   
		/**
		 * Fades the layer out over 500 ms. fillAfter keeps it transparent until the container is
		 * cleared at the end. infoLayer is cleared at once, so back-key handling moves on
		 * immediately.
		 */
		private void hideInfoLayer() {
			if (infoLayer != null) {
				float fromAlpha = 1;
				float toAlpha = 0;
				AlphaAnimation animation = new AlphaAnimation(fromAlpha, toAlpha);
				animation.setDuration(500);
				animation.setFillAfter(true);
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}
					
					@Override
					public void onAnimationRepeat(Animation animation) {}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						infoLayerContainer.removeAllViews();
						infoLayerContainer.setVisibility(View.GONE);
					}
				});
				infoLayer.startAnimation(animation);
				infoLayer = null;
			}
		}
		
		/**
		 * The menu entry for stored corrections is shown only when at least one exists. It does
		 * nothing before the menu has been inflated.
		 */
		private void updateSavedFeedbackState() {
			if (menuLayout != null)
				menuLayout.findViewById(R.id.menu_saved_feedback).setVisibility(hasSavedFeedback?View.VISIBLE:View.GONE);
		}

		/**
		 * Inflates the drawer menu once into its container. It hides the map entry and copies the
		 * current map type and traffic state into the checkboxes.
		 */
		private void createMenuLayout() {
			if (menuLayout == null) {
				menuLayout = getLayoutInflater().inflate(R.layout.menu_drawer, null);
				FrameLayout container = ((FrameLayout) findViewById(R.id.drawer_menu_container));
				container.addView(menuLayout);
				
				menuLayout.findViewById(R.id.menu_map).setVisibility(View.GONE);
				
				if (map != null) {
					((CheckBox) menuLayout.findViewById(R.id.cb_satellite)).setChecked(map.getMapType() == GoogleMap.MAP_TYPE_HYBRID);
					((CheckBox) menuLayout.findViewById(R.id.cb_traffic)).setChecked(map.isTrafficEnabled());
				}
				updateSavedFeedbackState();
			} 
		}

		private void showRatingData(RatingAvg rating, TextView tv_rating_text, ImageView im_star) {
			// "#.0" keeps one decimal with no forced leading zero. For example, 3.67 shows as
			// "3.7" and 0.5 as ".5".
			tv_rating_text.setText(format.format(rating.avg));
			
			int[]  ratings = {
				R.drawable.rating1, R.drawable.rating2, R.drawable.rating3, 
				R.drawable.rating4, R.drawable.rating5
			};
			int r = rating.getRatingInt();
			// Clamps to 1..5 before indexing the star images. For example, 0 shows rating1 and 7
			// shows rating5.
			if (r < 1) r = 1;
			if (r > 5) r = 5;
			im_star.setImageResource(ratings[r-1]);
		}
		
		/**
		 * Holds the views and the marker through weak references, so a discarded info window or
		 * marker is not kept alive by a pending request.
		 */
		private class RatingLoaderTask extends AsyncTask<Object, Object, RatingAvg> {
			
			private WeakReference<ImageView> im_rating_ref;
			private WeakReference<TextView> tv_rating_ref;
			private WeakReference<Marker> marker_ref;
			private int id = 0;
			
			public RatingLoaderTask(int id, ImageView im_rating, TextView tv_rating, Marker marker) {
				im_rating_ref = new WeakReference<ImageView>(im_rating);
				tv_rating_ref = new WeakReference<TextView>(tv_rating);
				marker_ref = new WeakReference<Marker>(marker);
				this.id = id;
			}
			
			public Marker getMarker() {
				return marker_ref.get();
			}
			
			@Override
			protected RatingAvg doInBackground(Object... params) {
				try {
					HttpServices services = new HttpServices(getApplication());
					List<Integer> ids = new LinkedList<Integer>();
					ids.add(id);
					List<RatingAvg> list = services.getRatingAverages(ids);
					if (!list.isEmpty()) {
						return list.get(0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(RatingAvg rating) {
				
				// The result is cached even when the task was cancelled, so a later window for the
				// shop can use it.
				if (rating != null) 
					cachedRatings.put(id, new SoftReference<RatingAvg>(rating));
				
				if (isCancelled()) return;
				
				ImageView im_rating = im_rating_ref.get();
				TextView tv_rating = tv_rating_ref.get();
				Marker marker = marker_ref.get();
				
				if (rating != null && im_rating != null && tv_rating != null) {	
					showRatingData(rating, tv_rating, im_rating);
					
					// Re-showing the window runs getInfoContents again. That call finds the cached
					// rating and renders a fresh snapshot.
					if (marker != null && marker.isInfoWindowShown()) {
						marker.showInfoWindow();
					}
				}
				
				// Only tasks that finish uncancelled remove themselves here. The adapter removes
				// the cancelled ones when it replaces them.
				ratingLoaderTasks.remove(id);
			}
		}
		
		/**
		 * Reverse-geocodes the position marker's coordinates off the main thread and caches the
		 * text with the position it belongs to.
		 */
		private class GetCurrentAddressTask extends AsyncTask<Object, Object, String> {

			private WeakReference<TextView> tv_address_ref;
			private WeakReference<Marker> marker_ref;
			private LatLng pos;
			
			public GetCurrentAddressTask(LatLng pos, TextView tv, Marker marker) {
				this.pos = pos;
				tv_address_ref = new WeakReference<TextView>(tv);
				marker_ref = new WeakReference<Marker>(marker);
			}
			
			public LatLng getPos() {
				return pos;
			}
			
			@Override
			protected String doInBackground(Object... params) {
				try {
					Geocoder geocoder = new Geocoder(TobaMapActivity.this, Locale.getDefault());
					if (pos == null)
						return getString(R.string.unknown_address);
					// Asks for one result and joins its first two address lines with a comma and a
					// line break. A null position, an empty list or any exception gives the
					// unknown-address text.
					List<android.location.Address> list = geocoder.getFromLocation(pos.latitude, pos.longitude, 1);
					if (list.isEmpty())
						return getString(R.string.unknown_address);
					if (!list.isEmpty() ) {
						String address1 = list.get(0).getAddressLine(0);
						String address2 = list.get(0).getAddressLine(1);
						if (address2 != null) {
							return address1 + ",\n" + address2;
						} else {
							return address1;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return getString(R.string.unknown_address);
			}
			
			@Override
			protected void onPostExecute(String address) {
				
				TextView tv_address = tv_address_ref.get();
				Marker marker = marker_ref.get();

				// The cache is updated even when the view is gone, so the next window at this
				// position shows the address without a new lookup.
				currentAddress = address;
				currentAddressPos = pos;
				
				if (tv_address != null) {
					tv_address.setText(address);
					if (marker != null && marker.isInfoWindowShown()) {
						marker.showInfoWindow();
					}
				}
				
				// Clearing the field lets the adapter start a new lookup the next time the
				// position changes.
				getCurrentAddressTask =  null;
			}
		}
}
