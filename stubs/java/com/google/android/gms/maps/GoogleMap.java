package com.google.android.gms.maps;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

/**
 * Stand-in for com.google.android.gms.maps.GoogleMap: it keeps its markers, polylines, camera and
 * map type, and its view lists the markers, a button with the title of each (an image for a
 * marker with none). Clicking a button does what tapping a marker's info window does: the
 * InfoWindowAdapter is asked for the window, then the OnInfoWindowClickListener gets the marker.
 * Like the real map it is used from the main thread only.
 */
public class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<PolylineOptions> polylines = new ArrayList<PolylineOptions>();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	private int mapType = MAP_TYPE_NORMAL;
	private InfoWindowAdapter infoWindowAdapter;
	private OnInfoWindowClickListener infoWindowClickListener;
	private ScrollView view;
	private LinearLayout list;

	GoogleMap() {
	}

	/** Makes the map's view, listing the markers added so far; called by MapFragment. */
	View createView(Context context) {
		view = new ScrollView(context);
		list = new LinearLayout(context);
		list.setOrientation(LinearLayout.VERTICAL);
		view.addView(list);
		setMapType(mapType);
		for (Marker m : markers)
			showMarker(m);
		return view;
	}

	private void showMarker(final Marker marker) {
		if (marker.getTitle() != null) {
			Button b = new Button(list.getContext());
			b.setText(marker.getTitle());
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (infoWindowAdapter != null && infoWindowAdapter.getInfoWindow(marker) == null)
						infoWindowAdapter.getInfoContents(marker);
					if (infoWindowClickListener != null)
						infoWindowClickListener.onInfoWindowClick(marker);
				}
			});
			list.addView(b);
		} else if (marker.getIcon() != null && marker.getIcon().getBitmap() != null) {
			ImageView iv = new ImageView(list.getContext());
			iv.setImageBitmap(marker.getIcon().getBitmap());
			list.addView(iv);
		}
	}

	public Marker addMarker(MarkerOptions options) {
		Marker m = new Marker("m" + markers.size(), options);
		markers.add(m);
		if (list != null)
			showMarker(m);
		return m;
	}

	public void addPolyline(PolylineOptions options) {
		polylines.add(options);
	}

	public void moveCamera(CameraUpdate update) {
		camera = update.applyTo(camera);
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void setMapType(int type) {
		mapType = type;
		if (view != null)
			view.setBackgroundColor(type == MAP_TYPE_SATELLITE ? Color.rgb(40, 70, 40) : Color.rgb(235, 230, 210));
	}

	public int getMapType() {
		return mapType;
	}

	/** The stand-in draws no location dot, so this changes nothing. */
	public void setMyLocationEnabled(boolean enabled) {
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	/** Stand-in only: the markers in the order they were added. */
	public List<Marker> getMarkers() {
		return markers;
	}

	/** Stand-in only: the polylines in the order they were added. */
	public List<PolylineOptions> getPolylines() {
		return polylines;
	}
}
