package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for com.google.android.gms.maps.MapFragment: a fragment holding one stand-in
 * GoogleMap, made with the fragment, whose view is the map's view.
 */
public class MapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();

	public GoogleMap getMap() {
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return map.createView(inflater.getContext());
	}
}
