/*
 * Camera moves take effect at once, and the position is null until the first move, unlike Google
 * Maps; getPolylines and getMarkers, absent there, return the live lists.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps' GoogleMap: nothing is rendered. It keeps the polylines, markers and
 * camera position it is given, so what a screen drew can be read back, and its my-location is
 * the device's last known GPS fix.
 */
public class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;

	private final Context mContext;
	private final UiSettings mUiSettings = new UiSettings();
	private final List<Polyline> mPolylines = new ArrayList<Polyline>();
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private CameraPosition mCameraPosition;
	private int mMapType = MAP_TYPE_NORMAL;
	private boolean mMyLocationEnabled = false;

	GoogleMap(Context context) {
		mContext = context;
	}

	public void setMapType(int type) {
		mMapType = type;
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
	}

	public Location getMyLocation() {
		if (!mMyLocationEnabled) {
			return null;
		}
		LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		return manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	}

	public void animateCamera(CameraUpdate update) {
		mCameraPosition = update.getCameraPosition();
	}

	public CameraPosition getCameraPosition() {
		return mCameraPosition;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options, mPolylines);
		mPolylines.add(polyline);
		return polyline;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		mMarkers.add(marker);
		return marker;
	}

	public void clear() {
		mPolylines.clear();
		mMarkers.clear();
	}

	public List<Polyline> getPolylines() {
		return mPolylines;
	}

	public List<Marker> getMarkers() {
		return mMarkers;
	}
}
