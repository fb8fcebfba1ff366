package com.google.android.gms.maps.model;

/** Stand-in for the Google Maps SDK's Circle: a live circle on the stand-in map; changes redraw it. */
public final class Circle {
	private final CircleOptions options;
	private final Runnable onChange;
	private LatLng center;
	private double radius;

	/** Made by GoogleMap.addCircle; onChange redraws the map. */
	public Circle(CircleOptions options, Runnable onChange) {
		this.options = options;
		this.onChange = onChange;
		center = options.getCenter();
		radius = options.getRadius();
	}

	public LatLng getCenter() { return center; }
	public double getRadius() { return radius; }
	public int getStrokeColor() { return options.getStrokeColor(); }
	public int getFillColor() { return options.getFillColor(); }
	public float getStrokeWidth() { return options.getStrokeWidth(); }

	public void setCenter(LatLng center) {
		this.center = center;
		onChange.run();
	}

	public void setRadius(double radius) {
		this.radius = radius;
		onChange.run();
	}
}
