package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps SDK's Marker: a live marker on the stand-in map. It holds what
 * the app sets; changes redraw the map, and the info window calls go to the map's view.
 */
public final class Marker {
	/** What a marker asks of the map that owns it (the stand-in map view). */
	public interface Host {
		void changed();
		void remove(Marker marker);
		void showInfoWindow(Marker marker);
		void hideInfoWindow(Marker marker);
		boolean isInfoWindowShown(Marker marker);
	}

	private final String id;
	private final Host host;
	private LatLng position;
	private String title, snippet;
	private BitmapDescriptor icon;
	private float anchorU = 0.5f, anchorV = 1, rotation;
	private boolean draggable, visible = true;

	/** Made by GoogleMap.addMarker. */
	public Marker(String id, MarkerOptions options, Host host) {
		this.id = id;
		this.host = host;
		position = options.getPosition();
	}

	public String getId() { return id; }
	public LatLng getPosition() { return position; }
	public String getTitle() { return title; }
	public String getSnippet() { return snippet; }
	/** Null for the default pin. */
	public BitmapDescriptor getIcon() { return icon; }
	public float getAnchorU() { return anchorU; }
	public float getAnchorV() { return anchorV; }
	public float getRotation() { return rotation; }
	public boolean isDraggable() { return draggable; }
	public boolean isVisible() { return visible; }

	public void setPosition(LatLng position) { this.position = position; host.changed(); }
	public void setTitle(String title) { this.title = title; }
	public void setSnippet(String snippet) { this.snippet = snippet; }
	public void setIcon(BitmapDescriptor icon) { this.icon = icon; host.changed(); }
	public void setRotation(float rotation) { this.rotation = rotation; host.changed(); }
	public void setDraggable(boolean draggable) { this.draggable = draggable; }
	/** The stand-in map never tilts, so a flat marker looks like any other. */
	public void setFlat(boolean flat) { }

	public void setAnchor(float u, float v) {
		anchorU = u;
		anchorV = v;
		host.changed();
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		if (!visible)
			host.hideInfoWindow(this);
		host.changed();
	}

	public void remove() { host.remove(this); }
	public void showInfoWindow() { host.showInfoWindow(this); }
	public boolean isInfoWindowShown() { return host.isInfoWindowShown(this); }
}
