package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps SDK's GoogleMap: keeps the camera, map type, traffic flag, UI
 * settings, my-location source, markers, circles and listeners of one stand-in MapView, which
 * draws them and turns touches into the listener calls. Camera moves apply at once (animations
 * too); the camera-change listener is called from the main thread shortly after, as with the SDK.
 */
public final class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnCameraChangeListener { void onCameraChange(CameraPosition position); }
	public interface OnMapClickListener { void onMapClick(LatLng point); }
	public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
	public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }

	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);
		void onMarkerDrag(Marker marker);
		void onMarkerDragEnd(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);
		View getInfoContents(Marker marker);
	}

	public interface CancelableCallback {
		void onFinish();
		void onCancel();
	}

	final MapView view;
	final List<Marker> markers = new ArrayList<>();
	final List<Circle> circles = new ArrayList<>();
	OnCameraChangeListener cameraChangeListener;
	OnMapClickListener mapClickListener;
	OnMarkerClickListener markerClickListener;
	OnInfoWindowClickListener infoWindowClickListener;
	OnMarkerDragListener markerDragListener;
	InfoWindowAdapter infoWindowAdapter;
	private final UiSettings uiSettings = new UiSettings();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	private int mapType = MAP_TYPE_NORMAL, nextMarkerId;
	private boolean trafficEnabled, myLocationEnabled, cameraChangePending;
	private LocationSource locationSource;

	GoogleMap(MapView view) {
		this.view = view;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void moveCamera(CameraUpdate update) {
		camera = update.apply(camera);
		view.changed();
		cameraChanged();
	}

	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		moveCamera(update);
		if (callback != null)
			callback.onFinish();
	}

	/** For the camera and the view's current size. */
	public Projection getProjection() {
		return new Projection(camera, view.getWidth(), view.getHeight(), view.getResources().getDisplayMetrics().density);
	}

	/** Tells the camera-change listener (once per main-loop turn) that the camera or view size changed. */
	void cameraChanged() {
		if (cameraChangePending)
			return;
		cameraChangePending = true;
		handler.post(() -> {
			cameraChangePending = false;
			if (cameraChangeListener != null)
				cameraChangeListener.onCameraChange(camera);
		});
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker("m" + nextMarkerId++, options, view);
		markers.add(marker);
		view.changed();
		return marker;
	}

	public Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(options, view::changed);
		circles.add(circle);
		view.changed();
		return circle;
	}

	public int getMapType() {
		return mapType;
	}

	public void setMapType(int type) {
		mapType = type;
		view.changed();
	}

	public boolean isTrafficEnabled() {
		return trafficEnabled;
	}

	public void setTrafficEnabled(boolean enabled) {
		trafficEnabled = enabled;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	/** The source is active while the my-location layer is on; the stand-in draws no such layer, so fixes are dropped. */
	public void setLocationSource(LocationSource source) {
		boolean enabled = myLocationEnabled;
		setMyLocationEnabled(false);
		locationSource = source;
		setMyLocationEnabled(enabled);
	}

	public void setMyLocationEnabled(boolean enabled) {
		if (enabled != myLocationEnabled && locationSource != null) {
			if (enabled)
				locationSource.activate(location -> { });
			else
				locationSource.deactivate();
		}
		myLocationEnabled = enabled;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) { cameraChangeListener = listener; }
	public void setOnMapClickListener(OnMapClickListener listener) { mapClickListener = listener; }
	public void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClickListener = listener; }
	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) { infoWindowClickListener = listener; }
	public void setOnMarkerDragListener(OnMarkerDragListener listener) { markerDragListener = listener; }
	public void setInfoWindowAdapter(InfoWindowAdapter adapter) { infoWindowAdapter = adapter; }
}
