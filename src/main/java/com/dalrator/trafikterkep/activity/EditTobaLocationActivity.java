/*
 * Lets the user edit an address and a map position for a Toba entry, then builds a Correction that
 * is passed on as JSON to EditTobaOpenTimesActivity. onCreate reads either a JSON "correction"
 * extra or a "toba_id" extra, loads the Toba from Database and asks the map fragment for its map.
 * Once the map is ready, mapReadyCallback picks a starting point and creates the draggable address
 * marker. After that, location updates and the orientation sensor keep a current-position marker,
 * accuracy circle and accuracy text in step through updateCurrentLocation. onNextClick checks the
 * marker and address and hands the correction to the next step.
 */
package com.dalrator.trafikterkep.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrator.trafikterkep.App;
import com.dalrator.trafikterkep.CustomCheckbox;
import com.dalrator.trafikterkep.Database;
import com.dalrator.trafikterkep.LongClickHelper;
import com.dalrator.trafikterkep.R;
import com.dalrator.trafikterkep.entity.Correction;
import com.dalrator.trafikterkep.entity.Toba;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;

public class EditTobaLocationActivity extends BaseFragmentActivity {

	
	/**
	 * Kept as a field so onDestroy can unregister the compass listener it registered.
	 */
	private SensorManager sensorService;	
	
	/**
	 * This marker and the accuracy circle are created on the first location fix in
	 * updateCurrentLocation and are only moved after that.
	 */
	private Marker currentPositionMarker = null;
	private Circle currentPositionAccuracyCircle = null;
	/**
	 * Created in onMapReady, and its position is what onNextClick saves; it stays null when no map
	 * is ever delivered.
	 */
	private Marker addressMarker = null;
	private TextView tv_accuracy;
	private EditText edit_address;
	private ViewGroup map_container;
	private GoogleMap map = null;
	private Correction correction = null;
	/**
	 * -1 when the extra is absent; onNextClick forwards it unchanged.
	 */
	private int savedCorrectionId = -1;
	private Toba toba = null;
	private Sensor compass = null;
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes this screen directly and returns true so the default handling does not
		// also run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}	
	
	/**
	 * onMapReady reads correction and toba, which onCreate sets after requesting the map. The
	 * start position is chosen in priority order: a "lat"/"lng" extra, then a correction with
	 * positive lat and lng, then the toba's stored position, then a fixed fallback when there is
	 * no fix, and otherwise the last fix.
	 */
	private OnMapReadyCallback mapReadyCallback  = new OnMapReadyCallback() {

		@Override
		public void onMapReady(GoogleMap googleMap) {
			map = googleMap;
			if(map == null)
				return;
			
			try{
				// The built-in location dot is turned off because this screen draws its own marker
				// and circle; a SecurityException from missing permission is only logged.
				map.setMyLocationEnabled(false);				
			}catch (SecurityException e) {
				e.printStackTrace();
			}	
			
			LatLng latlng = null;
			if(getIntent().hasExtra("lat"))    
				latlng = new LatLng(getIntent().getDoubleExtra("lat", 0), getIntent().getDoubleExtra("lng", 0));			
			final Location loc = locationHelper.getLastKnownLocation();
			if(latlng != null){
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 17));
				CustomCheckbox.setChecked(EditTobaLocationActivity.this, R.id.cb_edit_position, true);
			}
			else if(correction != null && correction.lat > 0 && correction.lng > 0){
				CustomCheckbox.setChecked(EditTobaLocationActivity.this, R.id.cb_edit_position, true);
				latlng = new LatLng(correction.lat, correction.lng) ;
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 17));
			}
			else if(toba != null){
				latlng = new LatLng(toba.lat, toba.lng);	
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 17));
			}
			else if(loc == null){
				latlng = new LatLng(47.499086, 19.043754); // set marker to center of budapest
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 11));
				Toast.makeText(EditTobaLocationActivity.this, getString(R.string.waiting_for_location), Toast.LENGTH_LONG).show();
			}
			else{ // location is available
				latlng = new LatLng(loc.getLatitude(), loc.getLongitude());
				// Animates the camera to the fix at zoom 16; latlng is set as well so the address
				// marker starts on the user's position.
				updateCurrentLocation(true, 16);
			}
			addressMarker = map.addMarker(new MarkerOptions().
					position(latlng));
			addressMarker.setDraggable(true);
			addressMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker_big));
			// Anchor (0.5, 1) puts the bottom-centre of the icon on the position, so the marker's
			// tip marks the spot.
			addressMarker.setAnchor(0.5f, 1);
			addressMarker.setTitle(getString(R.string.shop_location));
			
			map.setOnMarkerDragListener(markerDragListener);
			map.getUiSettings().setZoomControlsEnabled(true);
			// Reset is hidden without a toba because there is no stored position to restore.
			if(toba == null)
				findViewById(R.id.btn_reset).setVisibility(View.GONE);
			map.setOnMapClickListener(mapClickListener);
			
			// Whichever branch ran, showAddress ends by moving the camera to the new address
			// marker at zoom 17.
			showAddress();
		}
		
	};	
	
	private GoogleMap.OnMarkerDragListener markerDragListener = new GoogleMap.OnMarkerDragListener() {
		
		@Override
		public void onMarkerDragStart(Marker marker) {
			
		}
		
		@Override
		public void onMarkerDragEnd(Marker marker) {
			if(marker.equals(addressMarker)){
				
			}
		}
		
		@Override
		public void onMarkerDrag(Marker marker) {
			
		}
	};	
	
	private SensorEventListener compassEventListener = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent event) {			
			// For the orientation sensor, values[0] is the azimuth in degrees; the flat marker is
			// rotated by it to point the way the device faces.
			float deg = event.values[0];
			if(currentPositionMarker != null)
				currentPositionMarker.setRotation(deg);
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			
		}
		
	};
	
	private GoogleMap.OnMapClickListener mapClickListener = new GoogleMap.OnMapClickListener() {
		
		@Override
		public void onMapClick(LatLng position) {
			// A tap on the map moves the address marker; onNextClick later reads its position.
			addressMarker.setPosition(position);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		boolean map_available = ((App) getApplication()).isMapAvailable();		
		
		setContentView(R.layout.edit_toba_location);
		edit_address = (EditText) findViewById(R.id.edit_address);		
		
		map_container = (ViewGroup) findViewById(R.id.map_container);
		tv_accuracy =  (TextView) findViewById(R.id.tv_accuracy);
		tv_accuracy.setText("");
		
		sensorService = (SensorManager) getSystemService(SENSOR_SERVICE);
		// The orientation sensor can be missing, leaving compass null; then no listener is
		// registered and the plain icon is used for the current position.
		compass = sensorService.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		if(compass != null){			
			sensorService.registerListener(compassEventListener, compass, SensorManager.SENSOR_DELAY_UI);
			Log.i("TrafikTerkep", "Registerered for ORIENTATION Sensor");
		}
		
		if(!map_available)
			findViewById(R.id.cb_edit_position).setVisibility(View.INVISIBLE);
		
		CustomCheckbox.setCheckedChangeListener(this, R.id.cb_edit_address, new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				edit_address.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			}
		});
		
		CustomCheckbox.setCheckedChangeListener(this, R.id.cb_edit_position, new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// INVISIBLE rather than GONE keeps the layout's space reserved while the map is
				// hidden.
				findViewById(R.id.btn_satellite).setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
				findViewById(R.id.btn_traffic).setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
				map_container.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
				
				if(isChecked){
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					// The flag is stored before the toast is shown, so the hint appears only once.
					if(!prefs.getBoolean("edit_toba_move_marker_info_showed", false)){
						prefs.edit().putBoolean("edit_toba_move_marker_info_showed", true).apply();
						Toast.makeText(EditTobaLocationActivity.this, getString(R.string.move_marker_info), Toast.LENGTH_LONG).show();
					}
					// Refreshes the accuracy text, which the unchecked branch cleared.
					updateCurrentLocation(false, -1);
				}
				else
					tv_accuracy.setText("");
			}
		});
		
		CustomCheckbox.setChecked(this, R.id.cb_edit_address, true);
		CustomCheckbox.setChecked(this, R.id.cb_edit_position, true);
		
		if(map_available){
			map_container.setVisibility(View.VISIBLE);
		}else{
			// Without a map, the fragment's views are removed and getMapAsync is skipped below.
			// map then stays null and every map handler returns early.
			map_container.removeAllViews();
		}
		
		// Help strings on long click
		LongClickHelper lch = new LongClickHelper(this);
		lch.addHelpString(R.id.btn_close, R.string.go_back);
		lch.addHelpString(R.id.btn_next, R.string.next_open_times);
		lch.addHelpString(R.id.btn_show_my_pos, R.string.show_my_location);
		lch.addHelpString(R.id.btn_set_marker, R.string.set_shop_center);
		lch.addHelpString(R.id.btn_reset, R.string.restore_shop_location);
		lch.addHelpString(R.id.btn_satellite, R.string.satellite_view);
		lch.addHelpString(R.id.btn_traffic, R.string.show_traffic);
		
		if(map_available)
			((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(mapReadyCallback);
		// 0 means no toba. A "correction" extra takes precedence over "toba_id".
		int tobaId = 0;
		if(getIntent().hasExtra("correction")){
			try{
				Gson gson = new Gson();
				// Any parse failure, including a null result, is swallowed; tobaId then stays 0
				// and no toba is loaded.
				correction = gson.fromJson(getIntent().getStringExtra("correction").trim(), Correction.class);
				tobaId = correction.toba_id;
			}catch (Exception e) {}			
		}
		else if(getIntent().hasExtra("toba_id")){
			tobaId = getIntent().getIntExtra("toba_id", 0);
		}
		
		if(tobaId > 0){
			Database db = Database.getDatabase(this);
			// endReading sits in finally, so the read session is closed even when tobaById throws.
			db.beginReading();
			try{
				toba = db.tobaById(tobaId);
			}catch (Exception e) {
				e.printStackTrace();
			}finally{
				db.endReading();
			}
		}
		savedCorrectionId = getIntent().getIntExtra("saved_correction_id", -1);
		
		if(toba != null)
			edit_address.setText(toba.address);
		// A correction's address overrides the toba's address, which was set just above.
		if(correction != null && correction.address != null){
			CustomCheckbox.setChecked(this, R.id.cb_edit_address, true);
			edit_address.setText(correction.address);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters only when onCreate registered, which happens only if compass was found.
		if(compass != null)
			sensorService.unregisterListener(compassEventListener);
	}
	
	@Override
	protected void onStart() {		
		super.onStart();
		// Does nothing until the map has been delivered, because showAddress returns early while
		// map is null.
		showAddress();
	}
	
	/**
	 * Refreshes the current location and centers the map on the address marker.
	 */
	private void showAddress(){
		if(map == null)
			return;
		updateCurrentLocation(false, -1);
		if(addressMarker != null)
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(addressMarker.getPosition(), 17));
	}
	
	@Override
	protected void onLocationUpdated(Location loc) {
		super.onLocationUpdated(loc);
		if(map == null)
			return;		
		updateCurrentLocation(false, -1);
	}
	
	/**
	 * Camera handling: (true, 16) gives newLatLngZoom; (true, -1) pans only; (false, 5) only
	 * zooms; (false, -1) leaves the camera alone. The exception is when the marker has just been
	 * created, which forces a pan. Nothing happens without a fix.
	 */
	private void updateCurrentLocation(boolean move_to_it, int zoomLevel){
		if(map == null)
			return;		
		Location loc = locationHelper.getLastKnownLocation();
		if(loc != null){
			// accuracy
			String accuracy = getString(R.string.gps_accuracy)+ ": ";
			// Location.getAccuracy returns 0 when no accuracy is known, so "?" is shown; otherwise
			// the value is rounded, for example 12.6 gives "13m".
			if(loc.getAccuracy() == 0)
				accuracy += "? m";
			else
				accuracy += Math.round(loc.getAccuracy())+"m";
			// The text is only written while the position part is shown, matching the checkbox
			// listener that clears it.
			if(CustomCheckbox.isChecked(this, R.id.cb_edit_position))
				tv_accuracy.setText(accuracy);
			// set current position on map:
			final LatLng latlng;
			latlng = new LatLng(loc.getLatitude(), loc.getLongitude());
			if(currentPositionAccuracyCircle == null){
				// The stroke width is given in dp and converted to pixels, for example 2 × density
				// 2.0 gives 4 px.
				final float density = getResources().getDisplayMetrics().density;
				currentPositionAccuracyCircle = map.addCircle(new CircleOptions()
					.center(latlng)
					.radius(loc.getAccuracy())
					.strokeColor(0x50229AF4)
					.fillColor(0x30229AF4)
					.strokeWidth(2*density)
					.zIndex(0.5f));
			}
			else{
				currentPositionAccuracyCircle.setCenter(latlng);
				currentPositionAccuracyCircle.setRadius(loc.getAccuracy());
			}
			if(currentPositionMarker == null){
				currentPositionMarker = map.addMarker(new MarkerOptions().
						position(latlng));
				if(compass != null){
					// compass available
					currentPositionMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.my_location_compass));
				} else	{
					currentPositionMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.current));
				}				
				currentPositionMarker.setFlat(true);
				currentPositionMarker.setAnchor(0.5f, 0.5f);
				// The first fix always pans the camera to the user, whatever the caller asked for.
				move_to_it = true;
			}else{
				currentPositionMarker.setPosition(latlng);
			}
			
			CameraUpdate cu = null;
			if(move_to_it){
				if(zoomLevel >= 0)
					cu = CameraUpdateFactory.newLatLngZoom(latlng, zoomLevel);
				else
					cu = CameraUpdateFactory.newLatLng(latlng);
			}
			else if(zoomLevel >= 0)
				cu = CameraUpdateFactory.zoomTo(zoomLevel);
			
			if(cu != null)
				map.animateCamera(cu);
		}		
	}
	
	/**
	 * Reuses a correction passed in or starts a new one, fills it from the checked sections and,
	 * if it passes the checks, replaces this screen with the open-times step.
	 */
	public void onNextClick(View v){
		if(correction == null)
			correction = new Correction();
		if(toba != null)
			correction.toba_id = toba.id;
		
		if(CustomCheckbox.isChecked(this, R.id.cb_edit_address))
			correction.address = edit_address.getText().toString().trim();
		else
			correction.address = null;
		if(addressMarker != null && CustomCheckbox.isChecked(this, R.id.cb_edit_position)){
			correction.lat = addressMarker.getPosition().latitude;
			correction.lng = addressMarker.getPosition().longitude;
			// Positions outside this fixed latitude/longitude rectangle are refused with a toast,
			// and the screen stays open.
			if(correction.lat < 45.591177 || correction.lat > 48.72649 || correction.lng < 15.822614 || correction.lng > 23.265851){
				Toast.makeText(this, getString(R.string.invalid_location), Toast.LENGTH_SHORT).show();
				return;
			}
		}else{
			// 0,0 marks "no position", which onMapReady's positive-coordinate check treats as
			// absent when this step is reopened.
			correction.lat = 0;
			correction.lng = 0;
		}
		// Without a toba, at least a position or an address is required; a trimmed empty address
		// is not null, so it still counts.
		if(toba == null && correction.lat == 0 && correction.lng == 0 && correction.address == null){
			Toast.makeText(this, getString(R.string.edit_shop_location_data_missing), Toast.LENGTH_LONG).show();
		}else{
			// continue with the open times step
			Gson gson = new Gson();
			Intent intent = new Intent(this, EditTobaOpenTimesActivity.class);									
			// CLEAR_TOP together with finish() and overridePendingTransition(0,0) switches steps
			// without animation and without leaving this screen on the back stack.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);      		    
			intent.putExtra("correction", gson.toJson(correction));
			intent.putExtra("saved_correction_id", savedCorrectionId);
			startActivity(intent);
			finish();
			overridePendingTransition(0,0);
		}
	}
	
	public void onCloseClick(View v){
		finish();
	}
	
	public void onResetClick(View v){
		if(toba != null && map != null){
			// Puts the marker back on the toba's stored position. Its button is hidden when there
			// is no toba.
			LatLng pos = new LatLng(toba.lat, toba.lng);
			addressMarker.setPosition(pos);
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 17));
		}
	}
	
	
	public void onSatelliteClick(View v){
		if(map == null)
			return;			
		// Toggles between normal and hybrid map types, and the button background shows which one
		// is active.
		if(map.getMapType() == GoogleMap.MAP_TYPE_NORMAL){
			map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			v.setBackgroundResource(R.drawable.button_menu_active);
		}
		else{
			map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			v.setBackgroundResource(R.drawable.button_menu);
		}
	}

	public void onTrafficClick(View v){
		if(map == null)
			return;		
		// Toggles the traffic layer, and the button background mirrors the new state.
		if(map.isTrafficEnabled()){
			map.setTrafficEnabled(false);
			v.setBackgroundResource(R.drawable.button_menu);
		}
		else{
			map.setTrafficEnabled(true);
			v.setBackgroundResource(R.drawable.button_menu_active);
		}
	}
	
	public void onMyLocationClick(View v){		
		updateCurrentLocation(true, 16);
	}	
	
	public void onSetMarkerClick(View v){
		if(map == null)
			return;
		// Places the address marker at the centre of the current camera view.
		LatLng pos = map.getCameraPosition().target;
		addressMarker.setPosition(pos);
	}
}
