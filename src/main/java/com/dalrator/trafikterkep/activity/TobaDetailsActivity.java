/*
 * Shows the details of one Toba record. onCreate loads it from JSON in the "trafik" extra or from
 * the database by "trafik_id", then fills in the name, address, description and opening state.
 * Distance, compass and a static map preview are then kept current from location and orientation
 * callbacks. On the first onResume, three AsyncTasks start on staggered delays to fetch the image,
 * the device's own rating, and the rating statistics with the latest ratings. Each task clears its
 * running field when it finishes or is cancelled, and onDestroy cancels any still set. Buttons
 * pass the record as JSON or by id to other activities, or to GpsListenerService for the
 * background and floating-window modes.
 */
package com.dalrator.trafikterkep.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.dalrator.trafikterkep.App;
import com.dalrator.trafikterkep.CompassView;
import com.dalrator.trafikterkep.Database;
import com.dalrator.trafikterkep.ExtendedImageView;
import com.dalrator.trafikterkep.ExtendedScrollView;
import com.dalrator.trafikterkep.GpsListenerService;
import com.dalrator.trafikterkep.HttpServices;
import com.dalrator.trafikterkep.ImageManager;
import com.dalrator.trafikterkep.LongClickHelper;
import com.dalrator.trafikterkep.R;
import com.dalrator.trafikterkep.entity.Rating;
import com.dalrator.trafikterkep.entity.RatingStatistics;
import com.dalrator.trafikterkep.entity.Toba;
import com.dalrator.trafikterkep.util.Cancellable;
import com.dalrator.trafikterkep.util.DateUtil;
import com.dalrator.trafikterkep.util.Device;
import com.dalrator.trafikterkep.util.Util;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TobaDetailsActivity extends BaseFragmentActivity {

	/**
	 * Request codes for onActivityResult (1 and 2) and onRequestPermissionsResult (3); the values
	 * only need to differ from each other.
	 */
	private final static int ACTIVITY_RATING = 1;
	private final static int ACTIVITY_OVERLAY_PERMISSION_REQ = 2;
	private final static int ACTIVITY_POST_NOTIF_REQ = 3;

	/**
	 * Single background thread, used only by updateSettings to write a preference. onDestroy shuts
	 * it down, but a write that was already submitted still runs.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();

	// Model
	private Toba toba = null;

	// Gfx
	private SupportMapFragment supportmapfragment = null;
	/**
	 * Stays null until mapReadyCallback runs, and for the activity's whole life when maps are
	 * unavailable. While it is null, locationUpdated draws nothing on the map.
	 */
	private GoogleMap map = null;
	/**
	 * Created lazily by locationUpdated on the first fix after the map is ready, then only moved.
	 * The orientation listener rotates it.
	 */
	private Marker currentLocMarker = null;
	private Circle currentPositionAccuracyCircle = null;
	private AdView adView = null;

	// Position
	private Location currentLocation = null;
	/**
	 * The target position, built once in onCreate from toba.lat and toba.lng. The empty provider
	 * string is only a label.
	 */
	private Location trafikLocation = null;

	// Sensor
	private static SensorManager sensorService;
	/**
	 * Null when the device has no orientation sensor. In that case the compass stays hidden, no
	 * listener is registered, and onDestroy has nothing to unregister.
	 */
	private Sensor sensor;


	private CompassView compass;
	// The angle of the target trafik (clockwise)
	private float bearing = 0;

	// Widgets
	private TextView tv_cim;
	private TextView tv_nyitva;
	private TextView tv_nyitva_hetfo;
	private TextView tv_nyitva_kedd;
	private TextView tv_nyitva_szerda;
	private TextView tv_nyitva_csutortok;
	private TextView tv_nyitva_pentek;
	private TextView tv_nyitva_szombat;
	private TextView tv_nyitva_vasarnap;
	private TextView tv_dist;
	private TextView tv_accuracy;

	/**
	 * Formats the average with one decimal. A non-zero average is at least 1.0, so the optional
	 * integer digit is always present, for example 4.3 gives "4.3".
	 */
	private DecimalFormat format = new DecimalFormat("#.0");

	private ProgressBar pb_ratings;
	/**
	 * The inflated statistics block, created only by showRatings. RatingLoaderTask toggles its
	 * visibility, so no RatingLoaderTask may run before showRatings has.
	 */
	private View rating_statistics;
	private ProgressBar pb_rating;
	private ProgressBar pb_image;

	private TextView tv_comment_user;

	private TextView tv_image_info;

	private RatingBar rb_user;

	private Button btn_upload;

	private ExtendedScrollView scrollView;
	private ExtendedImageView image;
	private LinearLayout ll_image;

	// image manager
	private ImageManager imageManager;

	/**
	 * Opening state computed once in onCreate. It is reused for the status text, the map pin icon
	 * and the highlighted day in the hours list.
	 */
	private Toba.OpenedState nyitvatartas;

	/**
	 * Set either from the server by UserRatingLoaderTask or from RatingActivity's result.
	 * onRatingClick passes it back to RatingActivity so an existing rating can be edited.
	 */
	private Rating userRating = null;
	/**
	 * Each of these task fields is non-null while its task is pending. The tasks null them in
	 * onPostExecute or onCancelled, and onDestroy cancels and nulls any that are still set.
	 */
	private RatingLoaderTask ratingLoaderTaskRunning = null;
	private UserRatingLoaderTask userRatingLoaderTaskRunning = null;
	private ImageLoaderTask imageLoaderTaskRunning = null;

	/**
	 * Makes onResume start the background loads only once per activity instance, not on every
	 * return to the screen.
	 */
	private boolean backgroundTasksStarted = false;
	/**
	 * True when the application reports no map support. Then no map layout is added and the map
	 * fragment is never looked up.
	 */
	private boolean mapDisabled;

	private Handler handler;

	private LongClickHelper longClickHelper;
	/**
	 * Views that RatingLoaderTask added to ll_rating_list, the rating rows and the all-ratings
	 * button. They are kept so the next load removes exactly these and leaves the statistics block
	 * in place.
	 */
	private LinkedList<View> ratingViewList = new LinkedList<View>();

	/**
	 * Becomes true only when a bitmap is actually shown. It decides whether tapping the image
	 * opens the viewer or the upload flow.
	 */
	private boolean imageLoaded = false;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through onCloseClick, so a screen opened from the service also brings up the
		// home activity instead of just closing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onCloseClick(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.handler = new Handler();

		LayoutInflater layoutInflater = getLayoutInflater();
		View root = layoutInflater.inflate(R.layout.toba_details, null);
		// The map layout is inserted only when maps are available. mapDisabled mirrors this so
		// later code skips the map fragment.
		boolean useMap = ((App) getApplication()).isMapAvailable();
		mapDisabled = !useMap;
		if (useMap) {
			View mapfragmentcontainer = layoutInflater.inflate(R.layout.toba_map_fragment_scrollable, null);

			ViewGroup scrollable_map_holder = (ViewGroup) root.findViewById(R.id.scrollable_map_holder);
			scrollable_map_holder.addView(mapfragmentcontainer);
			scrollable_map_holder.setVisibility(View.VISIBLE);
		}
		setContentView(root);

		adView = App.setupAdview(this);

		// Default result. onShowOnMapClick replaces it with 2 when it finishes the screen for the
		// map homepage.
		setResult(RESULT_CANCELED);
		// The background service is stopped while this screen is shown. onMinimizeClick and
		// showFloatingInfoWindow start it again, passing the Toba as JSON.
		GpsListenerService.stopService(getApplicationContext());

		if (!mapDisabled) {
			// Map init
			supportmapfragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

			// The map arrives asynchronously in mapReadyCallback, possibly after the first
			// location update has already been handled.
			supportmapfragment.getMapAsync(mapReadyCallback);
		}
		this.scrollView = (ExtendedScrollView) this.findViewById(R.id.scrollView);
		compass = (CompassView) this.findViewById(R.id.compass);

		tv_cim = (TextView) this.findViewById(R.id.tv_cim);
		tv_nyitva = (TextView) this.findViewById(R.id.tv_nyitva);
		tv_dist = (TextView) this.findViewById(R.id.tv_dist);
		tv_accuracy = (TextView) this.findViewById(R.id.tv_accuracy);
		tv_image_info = (TextView) findViewById(R.id.tv_image_info);
		btn_upload = (Button) findViewById(R.id.btn_upload);
		pb_ratings = (ProgressBar) findViewById(R.id.pb_ratings);
		pb_rating = (ProgressBar) findViewById(R.id.pb_rating);
		pb_image = (ProgressBar) findViewById(R.id.pb_image);

		tv_comment_user = (TextView) findViewById(R.id.tv_comment_user);
		rb_user = (RatingBar) findViewById(R.id.rb_user);

		image = (ExtendedImageView) findViewById(R.id.image);
		image.setOnClickListener(imageClickListener);
		ll_image = (LinearLayout) findViewById(R.id.ll_image);

		this.longClickHelper = new LongClickHelper(this);

		this.longClickHelper.addHelpString(R.id.im_show_on_map, R.string.show_on_map);
		this.longClickHelper.addHelpString(R.id.im_navigate, R.string.start_navigation);
		this.longClickHelper.addHelpString(R.id.btn_close, R.string.go_back);
		this.longClickHelper.addHelpString(R.id.btn_settings, R.string.settings);
		this.longClickHelper.addHelpString(R.id.btn_minimize, R.string.send_to_bg_info);
		this.longClickHelper.addHelpString(R.id.btn_smaller_size, R.string.smaller_size_info);

		// image manager
		imageManager = new ImageManager((App) getApplication(), "tobas");

		Bundle extras = getIntent().getExtras();
		// Without extras there is nothing to show, so the activity closes at once. onDestroy still
		// works, because every task field and the sensor are still null.
		if (extras == null) {
			finish();
			return;
		}
		final Database db = Database.getDatabase(this);
		// A JSON copy in "trafik" takes precedence. Otherwise "trafik_id" is looked up in the
		// database; a failing lookup is logged and leaves toba null.
		if (extras.containsKey("trafik")) {
			Gson gson = new Gson();
			this.toba = gson.fromJson(extras.getString("trafik"), Toba.class);
		} else {
			int tobaId = extras.getInt("trafik_id");
			// Reads are bracketed by beginReading and endReading. The finally block ends the read
			// even when tobaById throws.
			db.beginReading();
			try {
				toba = db.tobaById(tobaId);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endReading();
			}
		}

		// An unknown id or a failed lookup closes the screen instead of showing empty fields.
		if (toba == null) {
			finish();
			return;
		}

		// Show data
		if (toba.name != null && toba.name.length() > 0) {
			TextView tv_nev = (TextView) this.findViewById(R.id.tv_nev);
			tv_nev.setVisibility(View.VISIBLE);
			tv_nev.setText(toba.name);
		}
		tv_cim.setText(toba.address);

		if (toba.description != null && toba.description.length() > 0) {
			ViewGroup descriptionContainer = (ViewGroup) findViewById(R.id.descriptionContainer);
			View descriptionView = getLayoutInflater().inflate(R.layout.toba_details_desc, null);

			descriptionContainer.addView(descriptionView);
			descriptionContainer.setVisibility(View.VISIBLE);
			((TextView) descriptionView.findViewById(R.id.tv_desc)).setText(this.toba.description);
		}

		nyitvatartas = new Toba.OpenedState();
		// getOpened fills the passed state object rather than returning a new one.
		toba.getOpened(nyitvatartas);

		// Non-stop takes precedence over the state switch. Only the unknown state hides the hours
		// expander, and onTimesExpanderClick then never toggles the list.
		if (nyitvatartas.isNonstop) {
			tv_nyitva.setText(getString(R.string.opened_non_stop));
			tv_nyitva.setTextColor(Color.rgb(0, 131, 0));
		} else {
			switch (nyitvatartas.state) {
				case Toba.OpenedState.OPEN:
					tv_nyitva.setText(getString(R.string.tv_nyitva2, nyitvatartas.closing));
					tv_nyitva.setTextColor(Color.rgb(0, 131, 0));
					break;
				case Toba.OpenedState.CLOSED:
					tv_nyitva.setText(getString(R.string.tv_zarva));
					tv_nyitva.setTextColor(Color.rgb(218, 0, 0));
					break;
				case Toba.OpenedState.UNKNOWN:
				default:
					tv_nyitva.setText(R.string.opening_hours_unknown);
					tv_nyitva.setTextColor(Color.rgb(112, 112, 112));
					this.findViewById(R.id.btn_times_expander).setVisibility(View.INVISIBLE);
					break;
			}
		}

		{ // Show last update time
			TextView tv_last_updated = this.findViewById(R.id.tv_last_updated);

			if (this.getResources().getBoolean(R.bool.hide_last_updated)) {
				tv_last_updated.setVisibility(View.GONE);
			} else {
				// modified holds seconds. Casting to long before multiplying by 1000 keeps the
				// millisecond value from overflowing int.
				Date date = new Date((long) toba.modified * 1000);
				tv_last_updated.setText(getString(R.string.tv_last_update) + " " + DateUtil.formatDate(date, true, false, true));
			}
		}

		sensorService = (SensorManager) getSystemService(SENSOR_SERVICE);
		// TYPE_ORIENTATION delivers the azimuth in degrees in values[0], which
		// compassEventListener reads.
		sensor = sensorService.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		if (sensor != null) {
			// Registered here and unregistered only in onDestroy, so the listener spans the
			// activity's whole lifetime, including pauses.
			sensorService.registerListener(compassEventListener, sensor, SensorManager.SENSOR_DELAY_UI);
			Log.i("TrafikTerkep", "Registerered for ORIENTATION Sensor");
		} else {
			compass.setVisibility(View.INVISIBLE);
		}

		trafikLocation = new Location("");
		trafikLocation.setLatitude(toba.lat);
		trafikLocation.setLongitude(toba.lng);

		// locationHelper comes from the base activity. Without a cached fix, the distance widgets
		// stay hidden until onLocationUpdated delivers one.
		currentLocation = locationHelper.getLastKnownLocation();
		if (currentLocation != null)
			locationUpdated();
		else
			setDistanceVisibility(false);

		updateSettings();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (adView != null)
			adView.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (adView != null)
			adView.resume();

		// The three loads are staggered on the main thread's handler: the image after 100 ms, the
		// own rating after 200 ms and the statistics after 500 ms.
		if (!backgroundTasksStarted) {
			backgroundTasksStarted = true;

			// Load rating statistics
			handler.postDelayed(showRatings, 500);

			// Load user's rating
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					userRatingLoaderTaskRunning = new UserRatingLoaderTask();
					userRatingLoaderTaskRunning.execute(getApplicationContext());
				}
			}, 200);

			// Load image
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					imageLoaderTaskRunning = new ImageLoaderTask();
					imageLoaderTaskRunning.execute(getApplicationContext());
				}
			}, 100);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (adView != null)
			adView.destroy();
		// Shutting down refuses new submissions but lets an already queued preference write from
		// updateSettings complete.
		executor.shutdown();

		// The image task is stopped through its Cancellable method, which calls cancel(true). The
		// fields are nulled here because onCancelled may run only later.
		if (imageLoaderTaskRunning != null) {
			imageLoaderTaskRunning.cancel();
			imageLoaderTaskRunning = null;
		}
		if (userRatingLoaderTaskRunning != null) {
			userRatingLoaderTaskRunning.cancel(true);
			userRatingLoaderTaskRunning = null;
		}
		if (ratingLoaderTaskRunning != null) {
			ratingLoaderTaskRunning.cancel(true);
			ratingLoaderTaskRunning = null;
		}

		if (sensor != null) {
			sensorService.unregisterListener(compassEventListener);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case ACTIVITY_RATING:
				if (resultCode == RESULT_OK) {
					Gson gson = new Gson();
					// RatingActivity returns the saved rating as JSON in "rating". It replaces the
					// rating shown and becomes the one passed on the next edit.
					userRating = gson.fromJson(data.getStringExtra("rating"), Rating.class);
					updateUserRating(userRating);

					// Load rating statistics. A load still running is cancelled, so its rows are
					// not added beside the new ones.
					if (ratingLoaderTaskRunning != null) ratingLoaderTaskRunning.cancel(true);
					// Relies on showRatings having run already, since the task uses ll_rating_list
					// and rating_statistics.
					ratingLoaderTaskRunning = new RatingLoaderTask();
					ratingLoaderTaskRunning.execute(getApplicationContext());
				}
				break;
			case ACTIVITY_OVERLAY_PERMISSION_REQ:
				// Settings.canDrawOverlays exists only from API 23, so the result is checked only
				// there.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
					onDrawOverlayPermissionResult();
				break;

		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {

			case ACTIVITY_POST_NOTIF_REQ: {
				// A grant repeats the minimize action. A denial, or an empty result from a
				// cancelled request, does nothing.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					onMinimizeClick(null);
				}
				return;
			}
		}
	}

	private void onDrawOverlayPermissionResult() {
		// When the permission is not yet reported as granted, the decision waits 1000 ms and
		// checks again. Only that second check chooses between the denial toast and the floating
		// window. If the permission is already granted, the delay is 0 and the window opens at
		// once.
		int delay = 0;
		if (!Settings.canDrawOverlays(this)) {
			delay = 1000;
		}
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!Settings.canDrawOverlays(TobaDetailsActivity.this))
					Toast.makeText(TobaDetailsActivity.this, R.string.permission_denied, Toast.LENGTH_LONG).show();
				else
					showFloatingInfoWindow();
			}
		}, delay);
	}

	private OnMapReadyCallback mapReadyCallback = new OnMapReadyCallback() {
		@Override
		public void onMapReady(GoogleMap googleMap) {
			map = googleMap;
			if (map == null)
				return;

			try {
				// The built-in location layer is turned off because locationUpdated draws its own
				// marker and accuracy circle. This call can throw SecurityException without
				// location permission, so that is caught and logged.
				map.setMyLocationEnabled(false);
			} catch (SecurityException e) {
				e.printStackTrace();
			}

			Marker pinMarker;
			if (!mapDisabled && map != null) {
				// The pin is centred at zoom 16, and every gesture, control and button is disabled
				// so the map stays a fixed preview.
				LatLng loc = new LatLng(toba.lat, toba.lng);

				pinMarker = map.addMarker(new MarkerOptions().position(loc));
				pinMarker.setTitle(toba.name);

				map.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, 16));

				UiSettings settings = map.getUiSettings();
				settings.setZoomGesturesEnabled(false);
				settings.setZoomControlsEnabled(false);
				settings.setTiltGesturesEnabled(false);
				settings.setScrollGesturesEnabled(false);
				settings.setRotateGesturesEnabled(false);
				settings.setMyLocationButtonEnabled(false);
				settings.setCompassEnabled(false);
				settings.setAllGesturesEnabled(false);
			} else
				pinMarker = null;

			// The icon follows the opening state computed in onCreate. Anchor (0.5, 1) places the
			// icon's bottom centre on the location.
			if (pinMarker != null) {
				if (nyitvatartas.isNonstop) {
					// Nyitva non-stop

					pinMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker_open));
					pinMarker.setAnchor(0.5f, 1f);

				} else {
					switch (nyitvatartas.state) {
						case Toba.OpenedState.OPEN:
							// Nyitva
							pinMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker_open));
							pinMarker.setAnchor(0.5f, 1f);

							break;
						case Toba.OpenedState.CLOSED:
							// Zárva
							pinMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker_closed));
							pinMarker.setAnchor(0.5f, 1f);

							break;
						case Toba.OpenedState.UNKNOWN:
							// Ismeretlen állapot
						default:
							pinMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker_default));
							pinMarker.setAnchor(0.5f, 1f);
							break;
					}
				}
			}
		}
	};

	public void onCloseClick(View v) {
		// Start the home activity if started from the service
		boolean startFromService = getIntent().getBooleanExtra("started_from_service", false);
		if (startFromService) {
			Intent intent;
			if (((App) getApplication()).getHomepage() == App.HOMEPAGE_MAP)
				intent = new Intent(this, TobaMapActivity.class);
			else
				intent = new Intent(this, TobaListActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}

		finish();
	}

	public void onMinimizeClick(View v) {
		if (toba == null)
			return;

		// From API 33, notifications need a runtime grant. The answer re-enters this method
		// through onRequestPermissionsResult with ACTIVITY_POST_NOTIF_REQ.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, ACTIVITY_POST_NOTIF_REQ);
				return;
			}
		}
		Intent intent = new Intent(this, GpsListenerService.class);
		Gson gson = new Gson();
		// The service receives the whole Toba as JSON in "toba". The home screen is then brought
		// to the front and this activity finishes.
		intent.putExtra("toba", gson.toJson(toba));
		startService(intent);

		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(startMain);

		finish();
	}

	public void onSmallerSizeClick(View v) {
		if (toba == null)
			return;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// When the permission is missing, checkDrawOverlayPermission shows a dialog and
			// returns false. The flow resumes later from onActivityResult through
			// onDrawOverlayPermissionResult.
			if (!checkDrawOverlayPermission())
				return;
		}
		showFloatingInfoWindow();
	}

	private void showFloatingInfoWindow() {
		Intent intent = new Intent(this, GpsListenerService.class);
		Gson gson = new Gson();
		intent.putExtra("toba", gson.toJson(toba));
		// Same hand-off as onMinimizeClick plus the "floating_info" flag. Unlike there, no
		// notification permission is requested.
		intent.putExtra("floating_info", true);
		startService(intent);

		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(startMain);

		finish();
	}

	public void onNavigateClick(View v) {
		try {
			// The coordinates are appended as plain doubles, giving for example
			// "google.navigation:q=47.5,19.04". Any failure to start, such as no activity handling
			// this URI, is ignored.
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + toba.lat + "," + toba.lng));
			startActivity(intent);
		} catch (Exception e) {
		}
	}

	public void onMoreRatingsClick(View v) {
		Intent intent = new Intent(this, RatingListActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("toba_id", toba.id);
		startActivity(intent);
	}

	public void onShowOnMapClick(View v) {
		App app = (App) getApplication();
		// The target Toba is handed over through a field on App rather than as an intent extra.
		app.showOnMap = toba;
		if (app.getHomepage() == App.HOMEPAGE_MAP) {
			// With the map as homepage, this screen just finishes with result code 2. Otherwise
			// the map activity is started directly, and the no-animation flag plus
			// overridePendingTransition(0, 0) suppress the transition.
			setResult(2);
			finish();
		} else {
			Intent intent = new Intent(this, TobaMapActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			overridePendingTransition(0, 0);
		}
	}

	public void onTimesExpanderClick(View v) {
		FrameLayout open_hours_container = (FrameLayout) this.findViewById(R.id.open_hours_container);
		// The hours list is inflated on the first click only; a child count of zero marks that it
		// has not been built yet.
		if (open_hours_container.getChildCount() == 0) {
			// Create the container
			View openHoursView = getLayoutInflater().inflate(R.layout.toba_details_open_hours, null);
			open_hours_container.addView(openHoursView);

			this.tv_nyitva_hetfo = (TextView) openHoursView.findViewById(R.id.tv_nyitva_hetfo);
			this.tv_nyitva_kedd = (TextView) openHoursView.findViewById(R.id.tv_nyitva_kedd);
			this.tv_nyitva_szerda = (TextView) openHoursView.findViewById(R.id.tv_nyitva_szerda);
			this.tv_nyitva_csutortok = (TextView) openHoursView.findViewById(R.id.tv_nyitva_csutortok);
			this.tv_nyitva_pentek = (TextView) openHoursView.findViewById(R.id.tv_nyitva_pentek);
			this.tv_nyitva_szombat = (TextView) openHoursView.findViewById(R.id.tv_nyitva_szombat);
			this.tv_nyitva_vasarnap = (TextView) openHoursView.findViewById(R.id.tv_nyitva_vasarnap);

			// In the unknown state the seven views are left as inflated. The expander is invisible
			// in that case, so the method returns below without showing them.
			if (nyitvatartas.state != Toba.OpenedState.UNKNOWN) {
				Toba.ParsedOpeningHours[] parsedOpeningHours = toba.getParsedOpeningHours();
				TextView[] nyitvaTextViews = new TextView[]{tv_nyitva_hetfo, tv_nyitva_kedd, tv_nyitva_szerda, tv_nyitva_csutortok, tv_nyitva_pentek, tv_nyitva_szombat, tv_nyitva_vasarnap};
				// Maps a view index to the day number compared with nyitvatartas.day: indexes 0 to
				// 5 map to 2 to 7, and index 6 maps to 1. Day 1 therefore bolds the last view, and
				// day 2 the first.
				int[] substitute_day = new int[]{2, 3, 4, 5, 6, 7, 1};
				for (int i = 0; i < 7; i++) {
					TextView nyitvaTv = nyitvaTextViews[i];
					if (substitute_day[i] == nyitvatartas.day) {
						nyitvaTv.setTextColor(Color.BLACK);
						nyitvaTv.setTypeface(Typeface.DEFAULT_BOLD);
					}
					// A day counts as closed when it has no intervals or when its first interval
					// runs from 0 to 0.
					if (parsedOpeningHours[i].intervals.length == 0 || (parsedOpeningHours[i].intervals[0].from == 0 && parsedOpeningHours[i].intervals[0].to == 0)) {
						nyitvaTv.setText(R.string.closed);
						nyitvaTv.setTextColor(Color.RED);
					} else {
						String res = "";
						for (Toba.ParsedOpeningHoursInterval interval : parsedOpeningHours[i].intervals) {
							int m1 = interval.from, m2 = interval.to;
							int h1, h2;
							// The code treats from and to as minute counts, split into hours and
							// zero-padded minutes. For example, 545 to 1230 becomes "9:05 -
							// 20:30", and several intervals are joined with newlines.
							h1 = m1 / 60;
							m1 -= h1 * 60;
							h2 = m2 / 60;
							m2 -= h2 * 60;
							if (!res.isEmpty())
								res += "\n";
							res += (h1) + ":" + (m1 >= 10 ? m1 : "0" + m1) + " - " + (h2) + ":" + (m2 >= 10 ? m2 : "0" + m2);
						}
						nyitvaTv.setText(res);
					}
				}
			}
		}

		ImageButton times_expander = (ImageButton) this.findViewById(R.id.btn_times_expander);

		// Toggling happens only while the expander button is visible. The arrow icon is swapped to
		// match the new state.
		if (times_expander.getVisibility() != View.VISIBLE)
			return;

		if (open_hours_container.getVisibility() == View.VISIBLE) {
			open_hours_container.setVisibility(View.GONE);
			times_expander.setImageResource(R.drawable.arrow_down);
		} else {
			open_hours_container.setVisibility(View.VISIBLE);
			times_expander.setImageResource(R.drawable.arrow_up);
		}
	}

	public void onDescExpanderClick(View v) {
		try {
			// Any exception, such as a missing view, is caught and logged, so a tap cannot crash
			// the screen.
			ImageButton desc_expander = (ImageButton) v.findViewById(R.id.btn_desc_expander);
			if (desc_expander.getVisibility() != View.VISIBLE)
				return;

			TextView tv_desc = (TextView) findViewById(R.id.tv_desc);
			boolean descSingleLine;
			// The description view's tag stores what the next click does. With no tag yet, the
			// first click expands to at most 30 lines, and the stored value flips on every click.
			if (tv_desc.getTag() != null)
				descSingleLine = (Boolean) tv_desc.getTag();
			else
				descSingleLine = false;
			if (descSingleLine) {
				tv_desc.setSingleLine(true);
				tv_desc.setEllipsize(TextUtils.TruncateAt.END);
				desc_expander.setImageResource(R.drawable.arrow_down);
			} else {
				tv_desc.setSingleLine(false);
				tv_desc.setMaxLines(30);
				tv_desc.setEllipsize(null);
				desc_expander.setImageResource(R.drawable.arrow_up);
			}
			tv_desc.setTag(!descSingleLine);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onRatingClick(View v) {
		// Clicks are ignored while the device's own rating is still loading, so RatingActivity
		// isn't opened before an existing rating could be passed to it.
		if (userRatingLoaderTaskRunning != null)
			return;
		if (Device.isNetworkAvailable(this)) {
			Intent intent = new Intent(this, RatingActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("toba_id", toba.id);
			if (this.userRating != null) {
				Gson gson = new Gson();
				intent.putExtra("rating", gson.toJson(userRating));
			}
			startActivityForResult(intent, ACTIVITY_RATING);
		} else {
			Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
		}
	}

	public void onSendMessageClick(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.feedback_type);
		// Item positions 0, 1 and 2 follow the order of the three strings and select the switch
		// cases below.
		builder.setItems(new String[]{getString(R.string.data_correction), getString(R.string.shop_ceased), getString(R.string.text_feedback)}, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
					case 0:
						// Adatok helyesbítése
						Intent intent = new Intent(TobaDetailsActivity.this, EditTobaLocationActivity.class);
						intent.putExtra("toba_id", toba.id);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						break;
					case 1:
						// Megszűnt a trafik

						if (!Device.isNetworkAvailable(TobaDetailsActivity.this)) {
							Toast.makeText(TobaDetailsActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
							return;
						}
						AlertDialog.Builder builder = new AlertDialog.Builder(TobaDetailsActivity.this);
						builder.setTitle(R.string.confirmation);
						builder.setMessage(R.string.shop_ceased_question);
						// Yes opens SendMessageActivity with a preset "send_text" for this Toba;
						// No just closes the dialog.
						builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent intent = new Intent(TobaDetailsActivity.this, SendMessageActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.putExtra("toba_id", toba.id);
								intent.putExtra("send_text", "Megszűnt a trafik");
								startActivity(intent);
							}
						});
						builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});

						// Showing is skipped while the activity is finishing, and any exception
						// from show is swallowed. The outer dialog uses the same guard.
						if (!isFinishing()) {
							try {
								builder.show();
							} catch (Exception e) {
							}
						}
						break;
					case 2:
						// Szöveges visszajelzés
						if (Device.isNetworkAvailable(TobaDetailsActivity.this)) {
							Intent intent2 = new Intent(TobaDetailsActivity.this, SendMessageActivity.class);
							intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent2.putExtra("toba_id", toba.id);
							startActivity(intent2);
						} else {
							Toast.makeText(TobaDetailsActivity.this, R.string.no_network, Toast.LENGTH_SHORT).show();
						}
						break;

				}
			}
		});

		if (!isFinishing()) {
			try {
				builder.show();
			} catch (Exception e) {
			}
		}
	}

	public void onUploadClick(View v) {
		Intent intent = new Intent(this, SelectPhotoSourceActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("toba_id", toba.id);
		startActivity(intent);
	}

	@Override
	protected void onLocationUpdated(Location location) {
		super.onLocationUpdated(location);
		currentLocation = location;
		locationUpdated();
	}

	private void locationUpdated() {
		if (currentLocation == null || trafikLocation == null)
			return;
		setDistanceVisibility(true);
		// bearingTo gives degrees east of true north. The orientation listener subtracts it from
		// the device heading for the compass, and invalidate redraws the compass.
		bearing = currentLocation.bearingTo(trafikLocation);
		compass.invalidate();
		// The distance is truncated to whole metres before Util formats it.
		tv_dist.setText(Util.distanceToString((int) currentLocation.distanceTo(trafikLocation)));

		// getAccuracy returns 0 when the fix has none, and then the label is emptied. For example,
		// 12.7 shows "(± 12 m)".
		int accuracy = (int) currentLocation.getAccuracy();
		if (accuracy > 0)
			tv_accuracy.setText("(± " + accuracy + " m)");
		else
			tv_accuracy.setText("");

		if (this.map != null) {
			LatLng location = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());

			// The circle and marker are created on the first update after the map is ready and
			// only moved afterwards. A fix that arrives before the map only updates the text
			// views.
			if (this.currentPositionAccuracyCircle == null) {
				// Create the accuracy circle around the current position
				float dpToPx = getResources().getDisplayMetrics().density;
				// The radius is the accuracy in metres. The 2 dp stroke is converted to pixels
				// with the display density, and zIndex 0.5 sets its drawing order among map
				// shapes.
				this.currentPositionAccuracyCircle = this.map.addCircle(new CircleOptions().center(location).radius(currentLocation.getAccuracy()).strokeColor(0x50229af4).fillColor(0x30229af4).strokeWidth(2 * dpToPx).zIndex(0.5f));
			} else {
				this.currentPositionAccuracyCircle.setCenter(location);
				this.currentPositionAccuracyCircle.setRadius(currentLocation.getAccuracy());
			}

			if (this.currentLocMarker == null) {
				this.currentLocMarker = this.map.addMarker(new MarkerOptions().position(location));
				if (this.compass != null)
					this.currentLocMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.my_location_compass));
				else
					this.currentLocMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.current));
				// Flat with a centre anchor, so the rotation set by the orientation listener turns
				// the icon about the fix.
				this.currentLocMarker.setFlat(true);
				this.currentLocMarker.setAnchor(0.5f, 0.5f);

			} else {
				this.currentLocMarker.setPosition(location);
			}
		}
	}

	private void setDistanceVisibility(boolean visible) {
		int visibility = visible ? View.VISIBLE : View.INVISIBLE;
		// The compass is shown only when an orientation sensor exists, whatever visible says.
		compass.setVisibility(sensor != null ? visibility : View.INVISIBLE);
		tv_dist.setVisibility(visibility);
		tv_accuracy.setVisibility(visibility);
	}

	private SensorEventListener compassEventListener = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent event) {
			// values[0] is the device heading in degrees. Heading minus bearing gives the target's
			// direction relative to the device; for example, heading 90 and bearing 30 pass 60 to
			// the compass.
			float degree = event.values[0];

			compass.updateData(degree - bearing);

			if (currentLocMarker != null) {
				currentLocMarker.setRotation(degree);
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			// ignore
		}
	};

	/**
	 * Fetches the statistics and at most MAX_RATING_COUNT recent ratings, then rebuilds the rows
	 * below the statistics block. It needs showRatings to have created ll_rating_list and
	 * rating_statistics first.
	 */
	private class RatingLoaderTask extends AsyncTask<Object, Object, Object> {
		private RatingStatistics statistics = null;
		private List<Rating> ratings = null;
		private static final int MAX_RATING_COUNT = 3;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The counts cached on toba are shown while the request runs. Rows from an earlier
			// load are removed through ratingViewList.
			updateStatistics(toba);

			pb_ratings.setVisibility(View.VISIBLE);

			rating_statistics.setVisibility(View.INVISIBLE);

			for (View view : ratingViewList) {
				ll_rating_list.removeView(view);
			}
			ratingViewList.clear();
		}

		@Override
		protected Object doInBackground(Object... params) {

			try {
				// A failure is logged and leaves any field not yet assigned as null. Statistics
				// can therefore arrive while ratings stay null.
				HttpServices services = new HttpServices(getApplication());
				statistics = services.getRatingStatistics(toba.id);
				ratings = services.getRatings(toba.id, null, MAX_RATING_COUNT, 0, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;

		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			ratingLoaderTaskRunning = null;
			pb_ratings.setVisibility(View.GONE);

			rating_statistics.setVisibility(View.VISIBLE);

			// Fresh statistics are stored in the database. When none arrived, the values cached on
			// toba, which is itself a RatingStatistics, are shown again.
			if (statistics != null) {
				// Save to db
				Database db = Database.getDatabase(TobaDetailsActivity.this);
				db.beginWriting();
				try {
					db.updateRatingStatistics(toba.id, statistics);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					db.endWriting();
				}
			} else
				statistics = toba;

			updateStatistics(statistics);

			if (ratings != null && ratings.size() > 0) {
				ll_rating_list.setVisibility(View.VISIBLE);
				LayoutInflater inflater = (LayoutInflater) TobaDetailsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				for (Rating rating : ratings) {
					View view = inflater.inflate(R.layout.rating_item, null);
					ll_rating_list.addView(view);
					ratingViewList.add(view);

					TextView tv_date = (TextView) view.findViewById(R.id.tv_date);
					TextView tv_comment = (TextView) view.findViewById(R.id.tv_comment);
					RatingBar ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);

					// modified is in seconds, as in onCreate. A rating of 0 or less hides the
					// stars instead of showing an empty bar.
					tv_date.setText(DateUtil.formatDate(new Date((long) rating.modified * 1000), true, false, true));
					tv_comment.setText(rating.comment);
					if (rating.rating > 0)
						ratingBar.setRating(rating.rating);
					else
						ratingBar.setVisibility(View.INVISIBLE);
				}

				// A full page of MAX_RATING_COUNT results suggests there may be more, so the
				// all-ratings button is appended. It is tracked in ratingViewList so the next load
				// removes it too.
				if (ratings.size() == MAX_RATING_COUNT) {
					View view = inflater.inflate(R.layout.all_ratings_button, null);
					ll_rating_list.addView(view);
					ratingViewList.add(view);
				}
			}
		}

		@Override
		protected void onCancelled() {
			ratingLoaderTaskRunning = null;
			super.onCancelled();
		}
	}

	/**
	 * Looks up this device's own rating for the Toba by Android device id, asking the server for a
	 * single result.
	 */
	private class UserRatingLoaderTask extends AsyncTask<Object, Object, Object> {
		private List<Rating> ratings = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			tv_comment_user.setVisibility(View.GONE);
			pb_rating.setVisibility(View.VISIBLE);
		}

		@Override
		protected Object doInBackground(Object... params) {

			try {
				HttpServices services = new HttpServices(getApplication());
				String androidDeviceId = Device.getAndroidDeviceId(TobaDetailsActivity.this);
				// An empty device id skips the request and leaves ratings null, which hides the
				// comment afterwards.
				if (androidDeviceId.length() == 0)
					return null;
				ratings = services.getRatings(toba.id, androidDeviceId, 1, 0, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;

		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			userRatingLoaderTaskRunning = null;
			pb_rating.setVisibility(View.GONE);
			tv_comment_user.setVisibility(View.VISIBLE);

			// Null, from an error or a missing id, hides the comment view. An empty list leaves it
			// visible with the layout's content, and a result is stored and shown.
			if (ratings != null) {
				if (!ratings.isEmpty()) {
					userRating = ratings.get(0);
					updateUserRating(userRating);
				}
			} else
				tv_comment_user.setVisibility(View.GONE);
		}

		@Override
		protected void onCancelled() {
			userRatingLoaderTaskRunning = null;
			super.onCancelled();
		}
	}

	/**
	 * Loads the Toba's photo. It uses the local cache when offline or when image downloading is
	 * disabled in preferences, and otherwise checks the server's modification time first. It
	 * implements Cancellable so it can be passed to ImageManager.getImage.
	 */
	private class ImageLoaderTask extends AsyncTask<Object, Object, Object> implements Cancellable {
		private boolean tobaHasImage = false;
		private boolean error = false;
		private Bitmap bitmap = null;
		private boolean offline = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			image.setVisibility(View.VISIBLE);
			pb_image.setVisibility(View.VISIBLE);
			tv_image_info.setVisibility(View.INVISIBLE);
			btn_upload.setVisibility(View.INVISIBLE);
		}

		@Override
		protected Object doInBackground(Object... params) {
			HttpServices services = new HttpServices(getApplication());
			try {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

				// Offline path: only an already downloaded file is used. A missing or undecodable
				// file counts as an error.
				if (!Device.isNetworkAvailable(getApplicationContext()) || prefs.getBoolean("disable_image_downloading", false)) {
					offline = true;
					File file = imageManager.getDownloadedImage(toba.id, 0);
					// Cancellation is checked between the file lookup and the decode, so a
					// cancelled task skips decoding.
					if (isCancelled())
						return null;
					if (file != null)
						bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
					if (bitmap == null) {
						error = true;
					} else
						tobaHasImage = true;
				} else {
					// A modification time of 0 means the server has no image. The cached copy is
					// deleted and the task ends with no image and no error, which shows the upload
					// placeholder.
					int shopMTime = services.getImageMTime(toba.id);
					if (shopMTime == 0) {
						// Delete image, it does not exist on the server any more
						imageManager.deleteDownloaded(toba.id);
						return null;
					}
					tobaHasImage = true;
					// The server time and this task, as the Cancellable, are passed to the image
					// manager. A null bitmap counts as an error.
					bitmap = imageManager.getImage(toba.id, 0, shopMTime, true, this);
					if (bitmap == null)
						error = true;
				}

			} catch (Exception e) {
				e.printStackTrace();
				error = true;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			imageLoaderTaskRunning = null;
			pb_image.setVisibility(View.GONE);

			// An error hides the whole image section. No image shows the camera placeholder with
			// the upload button, and a bitmap is displayed and sets imageLoaded.
			if (error) {
				ll_image.setVisibility(View.GONE);
			} else {// !error
				if (!tobaHasImage) {
					tv_image_info.setVisibility(View.VISIBLE);
					btn_upload.setVisibility(View.VISIBLE);
					image.setVisibility(View.VISIBLE);
					image.setImageResource(R.drawable.camera, false);
				} else if (bitmap != null) {
					imageLoaded = true;
					image.setImageBitmap(bitmap);
					image.setVisibility(View.VISIBLE);

					if (!offline) {
						tv_image_info.setVisibility(View.VISIBLE);
						btn_upload.setVisibility(View.VISIBLE);
					} else {
						tv_image_info.setVisibility(View.GONE);
						btn_upload.setVisibility(View.GONE);
					}
					tv_image_info.setVisibility(View.INVISIBLE);
					btn_upload.setText(R.string.upload_new_photo);
				}
			}
		}

		@Override
		protected void onCancelled() {
			imageLoaderTaskRunning = null;
			super.onCancelled();
		}

		@Override
		public void cancel() {
			cancel(true);
		}
	}

	/**
	 * Fills the statistics block from the five per-star counts. The average is rounded to one
	 * decimal and the star bar to the nearest whole star, and each bar shows its count as a
	 * percentage of the largest count. Example: counts 0, 0, 0, 2, 1 give a count of 3 and an
	 * average of 13/3, shown as 4.3 with four stars; the four-star bar is 100% and the five-star
	 * bar 50%.
	 */
	private void updateStatistics(RatingStatistics statistics) {
		TextView tv_rating_average = (TextView) findViewById(R.id.tv_rating_average);
		RatingBar ratingBar = (RatingBar) findViewById(R.id.ratingBar);
		TextView tv_rating_count = (TextView) findViewById(R.id.tv_rating_count);
		ProgressBar rating_5 = (ProgressBar) findViewById(R.id.rating_5);
		ProgressBar rating_4 = (ProgressBar) findViewById(R.id.rating_4);
		ProgressBar rating_3 = (ProgressBar) findViewById(R.id.rating_3);
		ProgressBar rating_2 = (ProgressBar) findViewById(R.id.rating_2);
		ProgressBar rating_1 = (ProgressBar) findViewById(R.id.rating_1);

		TextView count_5 = (TextView) findViewById(R.id.count_5);
		TextView count_4 = (TextView) findViewById(R.id.count_4);
		TextView count_3 = (TextView) findViewById(R.id.count_3);
		TextView count_2 = (TextView) findViewById(R.id.count_2);
		TextView count_1 = (TextView) findViewById(R.id.count_1);

		int count = statistics.rating1 + statistics.rating2 + statistics.rating3 + statistics.rating4 + statistics.rating5;
		double average;
		if (count > 0) {
			tv_rating_average.setVisibility(View.VISIBLE);
			average = statistics.rating1 * 1.0d + statistics.rating2 * 2.0d + statistics.rating3 * 3.0d + statistics.rating4 * 4.0d + statistics.rating5 * 5.0d;
			average = average / count;
			average = Math.round(average * 10) / 10.0;
			tv_rating_average.setText(format.format(average));
		} else {
			tv_rating_average.setVisibility(View.GONE);
			average = 0;
		}
		// With no ratings the average stays 0, so the bar shows no stars and the count reads 0.
		ratingBar.setRating((int) Math.round(average));
		tv_rating_count.setText(count + " " + getString(R.string.ratings));

		int[] ratingValues = new int[]{statistics.rating1, statistics.rating2, statistics.rating3, statistics.rating4, statistics.rating5};
		TextView[] counts = new TextView[]{count_1, count_2, count_3, count_4, count_5};
		ProgressBar[] ratings = new ProgressBar[]{rating_1, rating_2, rating_3, rating_4, rating_5};
		int max = 0;
		for (int ratingValue : ratingValues)
			if (ratingValue > max)
				max = ratingValue;

		for (int i = 0; i < ratingValues.length; i++) {
			int ratingValue = ratingValues[i], percent;
			ProgressBar rating = ratings[i];
			counts[i].setText(Integer.toString(ratingValue));
			percent = (int) Math.round((double) ratingValue / max * 100.0);
			rating.setMax(100);
			rating.setProgress(percent);
		}
	}

	private void updateUserRating(Rating rating) {
		tv_comment_user.setText(rating.comment);
		rb_user.setRating(rating.rating);
	}

	private void updateSettings() {
		// Save the "opened_from" extra as the homepage preference
		final Bundle extras = getIntent().getExtras();
		// Nothing is written without extras or without an "opened_from" value. The write runs on
		// the single-thread executor.
		if (extras == null)
			return;

		final String openedFrom = extras.getString("opened_from");
		if (openedFrom == null)
			return;

		executor.execute(new Runnable() {
			@Override
			public void run() {
				SharedPreferences sharedpref = PreferenceManager.getDefaultSharedPreferences(TobaDetailsActivity.this);

				SharedPreferences.Editor editor = sharedpref.edit();
				editor.putString("homepage", openedFrom);
				editor.apply();
			}
		});
	}

	/**
	 * Adds the statistics block to the ratings container and starts the first RatingLoaderTask.
	 * The two fields it sets are preconditions for every later RatingLoaderTask.
	 */
	private Runnable showRatings = new Runnable() {
		@Override
		public void run() {
			ll_rating_list = (ViewGroup) TobaDetailsActivity.this.findViewById(R.id.ll_ratings_container);
			rating_statistics = getLayoutInflater().inflate(R.layout.toba_details_ratings, null);
			ll_rating_list.addView(rating_statistics);
			rating_statistics.setVisibility(View.INVISIBLE);

			ratingLoaderTaskRunning = new RatingLoaderTask();
			ratingLoaderTaskRunning.execute(getApplicationContext());
		}
	};
	/**
	 * Set only by showRatings and null until then.
	 */
	ViewGroup ll_rating_list;
	private View.OnClickListener imageClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Without a loaded image, the tap goes to the upload flow. With one, ViewImageActivity
			// opens for this Toba's id.
			if (!imageLoaded)
				onUploadClick(v);
			else {
				Intent intent = new Intent(TobaDetailsActivity.this, ViewImageActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("shop_id", toba.id);
				startActivity(intent);
			}
		}
	};

	/**
	 * Returns true when the overlay permission is already granted, or below API 23 where none is
	 * needed. Otherwise it shows a non-cancelable dialog and returns false at once. Next opens the
	 * system overlay settings for this package with ACTIVITY_OVERLAY_PERMISSION_REQ; Cancel just
	 * closes the dialog.
	 */
	boolean checkDrawOverlayPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.canDrawOverlays(this)) {

				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setCancelable(false);
				dialog.setTitle(R.string.pop_tit_permission_required);
				dialog.setMessage(R.string.pop_msg_draw_overlay_required);

				dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
				dialog.setPositiveButton(R.string.next, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
						startActivityForResult(myIntent, ACTIVITY_OVERLAY_PERMISSION_REQ);
					}
				});
				dialog.show();
				return false;
			} else
				return true;
		}
		return true;
	}

}
