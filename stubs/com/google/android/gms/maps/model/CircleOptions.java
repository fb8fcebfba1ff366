package com.google.android.gms.maps.model;

/** Stand-in for the Google Maps SDK's CircleOptions: a circle of a radius in metres around a centre. */
public final class CircleOptions {
	private LatLng center;
	private double radius;
	private int strokeColor = 0xff000000, fillColor;
	private float strokeWidth = 10, zIndex;

	public CircleOptions center(LatLng center) { this.center = center; return this; }
	public CircleOptions radius(double radius) { this.radius = radius; return this; }
	public CircleOptions strokeColor(int color) { strokeColor = color; return this; }
	public CircleOptions fillColor(int color) { fillColor = color; return this; }
	public CircleOptions strokeWidth(float width) { strokeWidth = width; return this; }
	/**
	 * The z-index is stored but cannot be read back here, unlike the Maps SDK's CircleOptions,
	 * which has getZIndex.
	 */
	public CircleOptions zIndex(float zIndex) { this.zIndex = zIndex; return this; }

	public LatLng getCenter() { return center; }
	public double getRadius() { return radius; }
	public int getStrokeColor() { return strokeColor; }
	public int getFillColor() { return fillColor; }
	public float getStrokeWidth() { return strokeWidth; }
}
