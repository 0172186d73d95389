// Stand-in for Google Maps (not served; a map renderer cannot run here): keeps the camera, the
// settings, the adapter and the listeners; each marker is shown as its icon on the blank map view,
// a tap on it opens its info window and a tap on the window calls the info window listener.
package com.google.android.gms.maps;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final UiSettings uiSettings = new UiSettings();
    private ViewGroup view;
    private CameraUpdate camera;
    private OnMapLoadedCallback loadedCallback;
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener infoWindowClickListener;

    void attach(ViewGroup mapView) {
        view = mapView;
        if (loadedCallback != null) postLoaded();
    }

    /** Like a real map, the callback comes later, once the map view exists. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        loadedCallback = callback;
        if (view != null) postLoaded();
    }

    private void postLoaded() {
        final OnMapLoadedCallback callback = loadedCallback;
        view.post(new Runnable() {
            public void run() {
                callback.onMapLoaded();
            }
        });
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        // Only stored; nothing moves, whereas the real map moves its camera.
        camera = update;
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker[] marker = new Marker[1];
        marker[0] = new Marker(options, new Runnable() {
            public void run() {
                showInfoWindow(marker[0]);
            }
        });
        // Needs attach to have run, since the icon goes into the attached view; with no view this
        // throws NullPointerException.
        ImageView icon = new ImageView(view.getContext());
        icon.setImageResource(options.getIcon().resourceId);
        icon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                marker[0].showInfoWindow();
            }
        });
        view.addView(icon);
        return marker[0];
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    private void showInfoWindow(final Marker marker) {
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) window = infoWindowAdapter.getInfoContents(marker);
        }
        if (window == null) {
            TextView text = new TextView(view.getContext());
            text.setText(marker.getTitle() + "\n" + marker.getSnippet());
            window = text;
        }
        window.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(marker);
            }
        });
        // Every tap adds another window view; the real map shows one info window at a time.
        view.addView(window);
    }
}
