// Stand-in for Google Maps (not served; a map renderer cannot run here): a plain blank view on
// which GoogleMap places its markers and info windows.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {
    private GoogleMap map;

    /**
     * getMap never returns null here, because it creates the map on the first call. The library's
     * deprecated getMap can return null while the map is not ready.
     */
    public GoogleMap getMap() {
        if (map == null) map = new GoogleMap();
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        getMap().attach(view);
        return view;
    }
}
