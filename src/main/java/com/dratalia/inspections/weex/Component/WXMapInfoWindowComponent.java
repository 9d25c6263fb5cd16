package com.dratalia.inspections.weex.Component;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.FrameLayout;

import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.dratalia.inspections.R;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXVContainer;
import com.taobao.weex.utils.WXUtils;

/**
 * An info window placed inside a WXMapViewComponent: it puts a marker on the parent map at its
 * lat and lng attributes, and the map's InfoWindowAdapter shows this view for that marker.
 */
public class WXMapInfoWindowComponent extends WXVContainer<FrameLayout> {

    public WXMapInfoWindowComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected FrameLayout initComponentHostView(@NonNull Context context) {
        FrameLayout view = new FrameLayout(context);
        WXMapViewComponent map = (WXMapViewComponent) getParent();
        double lat = Double.parseDouble(WXUtils.getString(getAttrs().get("lat"), "0"));
        double lng = Double.parseDouble(WXUtils.getString(getAttrs().get("lng"), "0"));
        Marker marker = map.getHostView().getMap().addMarker(new MarkerOptions().position(new LatLng(lat, lng))
                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.img_map_location)));
        map.getCachedInfoWindow().put(marker.getId(), this);
        marker.showInfoWindow();
        return view;
    }
}
