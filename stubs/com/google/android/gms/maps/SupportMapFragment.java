package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps SDK's SupportMapFragment: a fragment whose view is the stand-in
 * MapView. getMapAsync hands that view's GoogleMap to the callback on the main thread once the
 * view exists.
 */
public class SupportMapFragment extends Fragment {
	private final List<OnMapReadyCallback> waiting = new ArrayList<>();
	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MapView view = new MapView(inflater.getContext());
		map = view.map;
		deliver();
		return view;
	}

	public void getMapAsync(OnMapReadyCallback callback) {
		waiting.add(callback);
		if (map != null)
			deliver();
	}

	private void deliver() {
		new Handler(Looper.getMainLooper()).post(() -> {
			while (!waiting.isEmpty())
				waiting.remove(0).onMapReady(map);
		});
	}
}
