/*
 * Adds one marker per item at its coordinates, with the icon a subclass chooses for that index.
 * The index is stored as the marker's object so that a click can be mapped back to its item. The
 * markers are kept so that removeFromMap can take them all off again.
 */
package com.dratalia.inspections.weex.Component;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Puts one marker per item on the map, with the item's index as the marker's object.
 */
public abstract class InfoOverlay {

    protected Context mContext;
    protected AMap mAMap;
    private final List<NearCarInfo> mInfos;
    private final List<Marker> mMarkers = new ArrayList<>();

    public InfoOverlay(Context context, AMap amap, List<NearCarInfo> infos) {
        mContext = context;
        mAMap = amap;
        mInfos = infos;
    }

    /**
     * Calling this twice without removeFromMap in between adds a second set of markers; both sets
     * are tracked and removed together.
     */
    public void addToMap() {
        for (int i = 0; i < mInfos.size(); i++) {
            NearCarInfo info = mInfos.get(i);
            Marker marker = mAMap.addMarker(new MarkerOptions()
                    .position(new LatLng(info.getLat(), info.getLng()))
                    .icon(getBitmapDescriptor(i)));
            marker.setObject(i);
            mMarkers.add(marker);
        }
    }

    public void removeFromMap() {
        for (Marker marker : mMarkers) {
            marker.remove();
        }
        mMarkers.clear();
    }

    /**
     * Reads the list given to the constructor, so index must lie within it, as the marker objects
     * set by addToMap do.
     */
    protected String getTitle(int index) {
        return mInfos.get(index).getTitle();
    }

    protected abstract BitmapDescriptor getBitmapDescriptor(int index);
}
