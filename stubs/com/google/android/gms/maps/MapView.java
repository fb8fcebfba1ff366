/*
 * Draws the circles and markers on a flat colour with no map tiles, unlike the SDK's MapView, and
 * has no getMapAsync or lifecycle methods such as onCreate and onResume; the GoogleMap sits in the
 * package-private map field.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;

/**
 * Stand-in for the Google Maps SDK's map view: the view of the stand-in SupportMapFragment (not
 * the SDK's MapView API, which the app does not use). Draws a plain background, the circles, the
 * markers and the shown info window (a child view), and turns touches into the map's listener
 * calls: tap on a marker, on the info window or elsewhere, drag to move the camera, long press on
 * a draggable marker to drag it.
 */
public class MapView extends FrameLayout implements Marker.Host {
	final GoogleMap map = new GoogleMap(this);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;
	private Marker infoMarker, downMarker, draggedMarker;
	private View infoView;
	private float downX, downY, lastX, lastY, grabDX, grabDY;
	private boolean panning;

	private final Runnable longPress = () -> {
		draggedMarker = downMarker;
		PointF p = map.getProjection().toScreen(draggedMarker.getPosition());
		grabDX = p.x - downX;
		grabDY = p.y - downY;
		if (map.markerDragListener != null)
			map.markerDragListener.onMarkerDragStart(draggedMarker);
	};

	public MapView(Context context) {
		super(context);
		density = context.getResources().getDisplayMetrics().density;
		setWillNotDraw(false);
	}

	@Override
	public void changed() {
		if (infoView != null)
			requestLayout();
		invalidate();
	}

	@Override
	public void remove(Marker marker) {
		hideInfoWindow(marker);
		map.markers.remove(marker);
		invalidate();
	}

	/** Asks the adapter for the window (getInfoWindow, then getInfoContents framed); default: title and snippet. */
	@Override
	public void showInfoWindow(Marker marker) {
		if (infoMarker != null)
			hideInfoWindow(infoMarker);
		GoogleMap.InfoWindowAdapter adapter = map.infoWindowAdapter;
		View window = adapter != null ? adapter.getInfoWindow(marker) : null;
		if (window == null) {
			View contents = adapter != null ? adapter.getInfoContents(marker) : null;
			if (contents == null) {
				if (marker.getTitle() == null)
					return;
				contents = defaultContents(marker);
			}
			FrameLayout frame = new FrameLayout(getContext());
			frame.setBackgroundColor(Color.WHITE);
			int pad = Math.round(8 * density);
			frame.setPadding(pad, pad, pad, pad);
			detach(contents);
			frame.addView(contents);
			window = frame;
		}
		detach(window);
		infoMarker = marker;
		infoView = window;
		// The info window is added as a live child view; the SDK instead draws the window's view
		// once as an image, so later changes to that view show here but not with the SDK.
		addView(window, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	@Override
	public void hideInfoWindow(Marker marker) {
		if (marker != infoMarker || infoView == null)
			return;
		removeView(infoView);
		infoView = null;
		infoMarker = null;
	}

	@Override
	public boolean isInfoWindowShown(Marker marker) {
		return marker == infoMarker;
	}

	private View defaultContents(Marker marker) {
		LinearLayout ll = new LinearLayout(getContext());
		ll.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(getContext());
		title.setText(marker.getTitle());
		title.setTextColor(Color.BLACK);
		title.setTypeface(Typeface.DEFAULT_BOLD);
		ll.addView(title);
		if (marker.getSnippet() != null) {
			TextView snippet = new TextView(getContext());
			snippet.setText(marker.getSnippet());
			snippet.setTextColor(Color.GRAY);
			ll.addView(snippet);
		}
		return ll;
	}

	private static void detach(View v) {
		if (v.getParent() instanceof ViewGroup)
			((ViewGroup) v.getParent()).removeView(v);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		map.cameraChanged();
	}

	/** The info window sits centred above its marker's icon. */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (infoView != null) {
			RectF icon = iconRect(infoMarker, map.getProjection());
			int w = infoView.getMeasuredWidth(), h = infoView.getMeasuredHeight();
			int l = Math.round(icon.centerX() - w / 2f), b = Math.round(icon.top);
			infoView.layout(l, b - h, l + w, b);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(map.getMapType() == GoogleMap.MAP_TYPE_HYBRID ? 0xff3d4b3a : 0xfff2efe9);
		Projection projection = map.getProjection();
		for (Circle circle : map.circles) {
			PointF c = projection.toScreen(circle.getCenter());
			float r = (float) (circle.getRadius() / projection.metresPerPixel(circle.getCenter().latitude));
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(circle.getFillColor());
			canvas.drawCircle(c.x, c.y, r, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(circle.getStrokeWidth());
			paint.setColor(circle.getStrokeColor());
			canvas.drawCircle(c.x, c.y, r, paint);
		}
		for (Marker marker : map.markers) {
			if (!marker.isVisible())
				continue;
			RectF r = iconRect(marker, projection);
			canvas.save();
			canvas.rotate(marker.getRotation(), r.left + marker.getAnchorU() * r.width(), r.top + marker.getAnchorV() * r.height());
			Drawable icon = icon(marker);
			if (icon != null) {
				icon.setBounds(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
				icon.draw(canvas);
			} else {
				drawPin(canvas, r);
			}
			canvas.restore();
		}
	}

	/** The default pin: a red head over a point at the bottom centre. */
	private void drawPin(Canvas canvas, RectF r) {
		float radius = r.width() / 2;
		Path path = new Path();
		path.addCircle(r.centerX(), r.top + radius, radius, Path.Direction.CW);
		path.moveTo(r.left + radius * 0.3f, r.top + radius * 1.6f);
		path.lineTo(r.right - radius * 0.3f, r.top + radius * 1.6f);
		path.lineTo(r.centerX(), r.bottom);
		path.close();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xffea4335);
		canvas.drawPath(path, paint);
	}

	private Drawable icon(Marker marker) {
		return marker.getIcon() != null ? marker.getIcon().getDrawable(getContext()) : null;
	}

	/** Screen rectangle of a marker's icon (unrotated), placed by its anchor. */
	private RectF iconRect(Marker marker, Projection projection) {
		Drawable icon = icon(marker);
		float w = icon != null && icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : 22 * density;
		float h = icon != null && icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : 36 * density;
		PointF p = projection.toScreen(marker.getPosition());
		float l = p.x - marker.getAnchorU() * w, t = p.y - marker.getAnchorV() * h;
		return new RectF(l, t, l + w, t + h);
	}

	/** The topmost visible marker under a point. */
	private Marker markerAt(float x, float y) {
		Projection projection = map.getProjection();
		for (int i = map.markers.size() - 1; i >= 0; i--) {
			Marker marker = map.markers.get(i);
			if (marker.isVisible() && iconRect(marker, projection).contains(x, y))
				return marker;
		}
		return null;
	}

	/** All touches, also those on the info window, are handled by the map. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		return true;
	}

	/**
	 * Only one finger is followed, with no pinch, double-tap or fling, so unlike the SDK the zoom
	 * changes only through code.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		float x = e.getX(), y = e.getY();
		switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX = x;
				downY = lastY = y;
				panning = false;
				draggedMarker = null;
				downMarker = markerAt(x, y);
				if (downMarker != null && downMarker.isDraggable())
					postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
				return true;
			case MotionEvent.ACTION_MOVE:
				if (draggedMarker != null) {
					draggedMarker.setPosition(map.getProjection().fromScreen(x + grabDX, y + grabDY));
					if (map.markerDragListener != null)
						map.markerDragListener.onMarkerDrag(draggedMarker);
				} else if (panning || Math.hypot(x - downX, y - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
					removeCallbacks(longPress);
					panning = true;
					if (map.getUiSettings().scrollGestures)
						map.moveCamera(CameraUpdateFactory.newLatLng(
								map.getProjection().fromScreen(getWidth() / 2.0 - x + lastX, getHeight() / 2.0 - y + lastY)));
					lastX = x;
					lastY = y;
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				removeCallbacks(longPress);
				if (draggedMarker != null) {
					Marker marker = draggedMarker;
					draggedMarker = null;
					if (map.markerDragListener != null)
						map.markerDragListener.onMarkerDragEnd(marker);
				} else if (!panning && e.getActionMasked() == MotionEvent.ACTION_UP) {
					tap(x, y);
				}
				return true;
		}
		return false;
	}

	private void tap(float x, float y) {
		if (infoView != null && x >= infoView.getLeft() && x < infoView.getRight()
				&& y >= infoView.getTop() && y < infoView.getBottom()) {
			if (map.infoWindowClickListener != null)
				map.infoWindowClickListener.onInfoWindowClick(infoMarker);
			return;
		}
		Marker marker = markerAt(x, y);
		if (marker != null) {
			// When no listener consumes the click only the info window opens; the SDK by default
			// also moves the camera to the marker.
			if (map.markerClickListener == null || !map.markerClickListener.onMarkerClick(marker))
				marker.showInfoWindow();
			return;
		}
		if (infoMarker != null)
			hideInfoWindow(infoMarker);
		if (map.mapClickListener != null)
			map.mapClickListener.onMapClick(map.getProjection().fromScreen(x, y));
	}
}
