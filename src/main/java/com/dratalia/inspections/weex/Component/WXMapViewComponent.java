/*
 * Hosts an AMap MapView as a Weex container and exposes JS methods that place pins, a circle and a
 * route trace, switch the map type, reverse-geocode a point and show the user's location.
 * initComponentHostView creates the MapView, gets its AMap and registers this component as the
 * listener for markers, location and camera, so most methods return early while mAmap is null.
 * Reverse-geocode requests are paired with their JS callbacks in an identity map until the
 * asynchronous result arrives. Map events reach JS through fireEvent, and activity lifecycle calls
 * are passed on to the MapView.
 */
package com.dratalia.inspections.weex.Component;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.Projection;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;
import com.taobao.weex.utils.WXViewUtils;
import com.dratalia.inspections.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * The component is its own geocode, marker-click, location and camera listener, so every callback
 * works directly on the fields below.
 */
public class WXMapViewComponent extends WXVContainer<MapView> implements GeocodeSearch.OnGeocodeSearchListener,
        AMap.OnMarkerClickListener, AMap.OnMyLocationChangeListener, AMap.OnCameraChangeListener {

    private static final String KEY_LAT = "lat";
    private static final String KEY_LNG = "lng";
    /**
     * Single circle reused by setCircleWithLatAndLng; disPlayTrace sets it back to null when it
     * clears the map.
     */
    private Circle circle;
    /**
     * Result code that onRegeocodeSearched requires; any other code drops the result and leaves
     * its entry in mQueryMap.
     */
    public static final int GEO_SEARCH_SUCCESS = 1000;
    /**
     * Search radius, in metres, passed to each reverse-geocode query.
     */
    public static final int RANGE_METERS = 200;
    /**
     * Keyed by identity rather than equals, so the lookup in onRegeocodeSearched finds a callback
     * only when the result hands back the same query instance that reGeocode stored.
     */
    private IdentityHashMap<RegeocodeQuery, JSCallback> mQueryMap;
    private GeocodeSearch geocoderSearch;
    /**
     * Set on every addMarkerToMap call; onMarkerClick reports clicks only while it is true.
     */
    private boolean mCustomWindow = false;

    public static final String LOCATION_PERMISSION_REQUEST = "请前往设置打开定位权限";

    /**
     * Applied when the map finishes loading and by setMapZoomLevel, so a level set before loading
     * is kept here and used at load time.
     */
    private int mZoomLevel = 17;

    /**
     * Single pin placed by setPointAnnotationWithLatAndLng, which replaces it on each call.
     */
    private Marker marker;
    private MapView mMapView;
    private AMap mAmap;

    /**
     * Tracks the type last set on the map so mapViewTypeSwitch can toggle without asking the map.
     */
    private int mCurrentMapStyle = AMap.MAP_TYPE_NORMAL;

    /**
     * Keyed by marker id and read by InfoWindowAdapter to find the Weex component to show; here it
     * is exposed only through getCachedInfoWindow.
     */
    private HashMap<String, WXMapInfoWindowComponent> mInfoWindowHashMap = new HashMap<>();


    /**
     * Overlay drawn by the last custom-window addMarkerToMap call; it is removed before the next
     * set is drawn.
     */
    private ViewInfoOverlay infoOverlay;

    public WXMapViewComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    /**
     * The MapView is created only if none exists, and onCreate gets no saved state. The query map
     * is replaced on every call, which drops any pending callbacks.
     */
    @Override
    protected MapView initComponentHostView(@NonNull Context context) {
        super.initComponentHostView(context);
        if (mMapView == null) {
            mMapView = new MapView(context);
            mMapView.onCreate(null);
        }
        initMap();
        bindListener(context);
        mQueryMap = new IdentityHashMap<>();
        return mMapView;
    }

    /**
     * Registration is skipped when no map could be obtained; reInit calls this again after a later
     * initMap.
     */
    private void bindListener(Context context) {
        if (null == context || mAmap == null) return;
        mAmap.setOnMarkerClickListener(this);
        mAmap.setOnMyLocationChangeListener(this);
        mAmap.setOnCameraChangeListener(this);
    }

    /**
     * Settings and the load listener are applied only the first time mAmap is obtained, but every
     * call creates a new GeocodeSearch bound to this component.
     */
    private void initMap() {
        if (mAmap == null) {

            mAmap = mMapView.getMap();
            if (mAmap != null) {
                mAmap.setInfoWindowAdapter(new InfoWindowAdapter(this));

                UiSettings uiSettings = mAmap.getUiSettings();
                uiSettings.setZoomControlsEnabled(false);
                uiSettings.setRotateGesturesEnabled(false);
                uiSettings.setScaleControlsEnabled(true);

                mAmap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
                    @Override
                    public void onMapLoaded() {
                        // Tells JS the map is ready, then applies the zoom stored so far, which
                        // may have been set before loading.
                        fireEvent("mapload", null);
                        mAmap.moveCamera(CameraUpdateFactory.zoomTo(mZoomLevel));
                    }
                });
            }
        }
        geocoderSearch = new GeocodeSearch(getContext());
        geocoderSearch.setOnGeocodeSearchListener(this);
    }

    /**
     * Retry path used by showMyLocation when the map was not available earlier.
     */
    private void reInit() {
        initMap();
        bindListener(getContext());
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

    }

    /**
     * Sends the zoom and half the screen width in map units; for example, a scale-per-pixel of 2
     * on a 1080-pixel-wide screen gives 2 * 1080 / 2 = 1080.
     */
    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("zoomLevel", mAmap.getCameraPosition().zoom);
        params.put("distance", mAmap.getScalePerPixel() * WXViewUtils.getScreenWidth() / 2F);
        fireEvent("cameraChanged", params);
    }

    /**
     * Coordinates outside ±90 latitude or ±180 longitude are ignored without notice. The old pin
     * is removed first, then the camera is centred on the new pin and the zoom stays as it is.
     */
    @JSMethod
    public void setPointAnnotationWithLatAndLng(float lat, float lng) {
        if (mAmap == null || Math.abs(lat) > 90 || Math.abs(lng) > 180) {
            return;
        }
        if (marker != null) {
            marker.remove();
            marker.destroy();
        }
        LatLng mAMapLocation = new LatLng(lat, lng);
        BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(
                BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.img_map_location));
        MarkerOptions ops = new MarkerOptions();
        ops.position(mAMapLocation);
        ops.icon(icon);
        ops.setFlat(true);
        ops.draggable(false);
        if (mAmap != null) {
            marker = mAmap.addMarker(ops);
            mAmap.moveCamera(CameraUpdateFactory.newLatLng(mAMapLocation));
        }
    }

    @JSMethod
    @WXComponentProp(name = "level")
    public void setMapZoomLevel(int zoomLevel) {
        mZoomLevel = zoomLevel;
        if (mMapView != null && mAmap != null) {
            mAmap.moveCamera(CameraUpdateFactory.zoomTo(mZoomLevel));
        }
    }

    /**
     * The first call creates an 80-metre circle in a light fill with no stroke; later calls only
     * move its centre and keep the radius and colour.
     */
    @JSMethod
    public void setCircleWithLatAndLng(float lat, float lng) {
        if (circle == null) {
            CircleOptions circleOptions = new CircleOptions();
            circleOptions.center(new LatLng(lat, lng));
            circleOptions.radius(80);
            circleOptions.fillColor(getContext().getResources().getColor(R.color.lightyellow));
            circleOptions.strokeWidth(0F);

            circle = mAmap.addCircle(circleOptions);
        } else {
            circle.setCenter(new LatLng(lat, lng));
        }

    }

    /**
     * Expects a JSON array of two or more objects, each with lat and lng; a non-array or a shorter
     * array does nothing. The start and end markers come from the first and last entries, and
     * every point is read before the map is cleared.
     */
    @JSMethod
    public void disPlayTrace(Object data) {
        if (!(data instanceof JSONArray)) {
            return;
        }
        JSONArray array = ((JSONArray) data);
        if (mAmap == null || array.size() < 2) {
            return;
        }
        // 轨迹 起点和终点 使用自定义图片
        JSONObject startObj = array.getJSONObject(0);
        JSONObject endObj = array.getJSONObject(array.size() - 1);
        MarkerOptions startOps = new MarkerOptions();
        startOps.position(new LatLng(startObj.getDouble(KEY_LAT), startObj.getDouble(KEY_LNG)));
        startOps.icon(BitmapDescriptorFactory.fromBitmap(
                BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.line_start)));
        MarkerOptions endOps = new MarkerOptions();
        endOps.position(new LatLng(endObj.getDouble(KEY_LAT), endObj.getDouble(KEY_LNG)));
        endOps.icon(BitmapDescriptorFactory.fromBitmap(
                BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.line_end)));
        // The builder collects every point, so the camera can frame the whole trace.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        List<LatLng> latLngs = new ArrayList<>(array.size());
        for (int i = 0; i < array.size(); i++) {
            JSONObject obj = array.getJSONObject(i);
            double lat = obj.getDouble(KEY_LAT);
            double lng = obj.getDouble(KEY_LNG);
            LatLng latLng = new LatLng(lat, lng);
            builder.include(latLng);
            latLngs.add(latLng);
        }

        // 清除地图上已有的覆盖物
        mAmap.clear();
        // The circle went with the overlays, so the next setCircleWithLatAndLng adds a new one.
        circle = null;
        // 绘制起点
        mAmap.addMarker(startOps);
        // 绘制终点
        mAmap.addMarker(endOps);

        // The bounds get 30 pixels of padding, and animateCamera moves there smoothly instead of
        // jumping.
        CameraUpdate cameraUpdate = CameraUpdateFactory
                .newLatLngBounds(builder.build(), 30);
        // 移动地图至边界
        mAmap.animateCamera(cameraUpdate);
        // 绘制轨迹
        PolylineOptions polylineOptions = new PolylineOptions();
        // 轨迹宽度 和 轨迹颜色
        polylineOptions.addAll(latLngs).color(Color.BLUE).width(18F);
        // The polyline runs through all points in array order, start and end included, drawn over
        // the two markers.
        mAmap.addPolyline(polylineOptions);
    }

    /**
     * If the map was never obtained, this tries once more through the MapView and does nothing
     * when both are missing. It switches between normal and satellite based on mCurrentMapStyle.
     */
    @JSMethod
    public void mapViewTypeSwitch() {
        if (mAmap == null) {
            if (mMapView == null) {
                return;
            } else {
                mAmap = mMapView.getMap();
            }
        }
        if (mAmap == null) {
            return;
        }
        if (mCurrentMapStyle == AMap.MAP_TYPE_NORMAL) {
            mAmap.setMapType(AMap.MAP_TYPE_SATELLITE);
            mCurrentMapStyle = AMap.MAP_TYPE_SATELLITE;
        } else {
            mAmap.setMapType(AMap.MAP_TYPE_NORMAL);
            mCurrentMapStyle = AMap.MAP_TYPE_NORMAL;
        }
    }


    /**
     * Out-of-range coordinates or a missing geocoder return without calling back. The callback is
     * stored under its query, and the asynchronous result arrives later in onRegeocodeSearched.
     */
    @JSMethod
    public void reGeocode(float lat, float lng, JSCallback jsCallback) {
        if (geocoderSearch == null || Math.abs(lat) > 90 || Math.abs(lng) > 180) {
            return;
        }
        // range 代表半径 单位是米, 第三个参数代表输入的坐标类型
        RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(lat, lng), RANGE_METERS, GeocodeSearch.AMAP);
        geocoderSearch.getFromLocationAsyn(query);
        mQueryMap.put(query, jsCallback);
    }

    /**
     * A failure code or a null result returns without calling back. The callback receives the part
     * of the formatted address after the city name: "ProvinceCityStreet 5" with city "City" splits
     * into ["Province", "Street 5"] and gives "Street 5"; if the city does not occur, the split
     * has one element and null is sent.
     */
    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int code) {
        if (code != GEO_SEARCH_SUCCESS) {
            return;
        }
        if (result == null) {
            return;
        }

        JSCallback callback = mQueryMap.get(result.getRegeocodeQuery());
        RegeocodeAddress address = result.getRegeocodeAddress();
        String mAddress = address.getFormatAddress();
        String targetAddress;

        try {
            targetAddress = mAddress.split(address.getCity())[1];
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            targetAddress = null;
        }

        // Skipped when the query has no stored callback.
        if (callback != null) {
            callback.invoke(targetAddress);
        }
        try {
            mQueryMap.remove(result.getRegeocodeQuery());
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

    }

    @Override
    public boolean onMarkerClick(Marker marker) {

        int index;
        // With custom windows a marker whose object is an Integer index has its click consumed
        // and reported as onMarkerClick. Returning false leaves the click to the map.
        if (mCustomWindow && marker.getObject() instanceof Integer) {
            marker.hideInfoWindow();
            index = (int) marker.getObject();
        } else {
            return false;
        }


        // index is the Integer stored on the marker. The info window is hidden first so it does
        // not open for this click.
        HashMap<String, Object> params = new HashMap<>(1);
        params.put("index", index);

        fireEvent("onMarkerClick", params);
        return true;
    }

    /**
     * Sets up the location layer style and turns the layer on. It is posted to the MapView, so it
     * runs on that view's thread. It reports {suc: true} to JS once the layer is enabled, not when
     * a position fix arrives.
     */
    private class showLocationRunnable implements Runnable {

        private JSCallback jsCallback;

        public showLocationRunnable(JSCallback callback) {
            this.jsCallback = callback;
        }

        @Override
        public void run() {
            if (mAmap == null) return;
            Log.e("showMyLocation", "step 1");
            MyLocationStyle mLocationStyle = new MyLocationStyle();                 // 初始化定位蓝点样式类myLocationStyle.
            // This type locates once, so the interval below has no effect.
            mLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATE); // 只定位一次。

            mLocationStyle.showMyLocation(true);                                    // 显示默认的定位图标.
            mLocationStyle.interval(5000);                                       // 设置连续定位模式下的定位间隔，只在连续定位模式下生效，单次定位模式下不会生效。单位为毫秒。
            mLocationStyle.radiusFillColor(android.graphics.Color.TRANSPARENT); // 设置圆形的填充颜色
            mLocationStyle.strokeWidth(0F);
            Log.e("showMyLocation", "step 2");

            mAmap.setMyLocationStyle(mLocationStyle);                               // 设置定位蓝点的样式
            Log.e("showMyLocation", "step 3");

            mAmap.setMyLocationEnabled(true);                                       // 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
            Log.e("showMyLocation", "step 4");


            if (jsCallback != null) {
                HashMap<String, Object> res = new HashMap<>(1);
                res.put("suc", true);
                jsCallback.invoke(res);
                Log.e("showMyLocation", "step 5");

            }
        }
    }
    /**
     * Asks for coarse location permission through Dexter, so the context must be an Activity for
     * the cast to succeed. On grant it rebuilds the MapView and map if needed, then posts the
     * location runnable. On denial, or when a rationale should be shown, a toast asks the user to
     * enable location and the JS callback is never invoked.
     */
    @JSMethod
    public void showMyLocation(JSCallback jsCallback) {
        Dexter.withActivity((Activity) getContext())
                .withPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        Log.e("showMyLocation", "step 0");
                        if (mAmap == null) {
                            Log.e("showMyLocation", "err 0");
                            if (mMapView == null) {
                                mMapView = new MapView(getContext());
                                mMapView.onCreate(null);
                                Log.e("showMyLocation", "err 1");
                            }
                            // reInit gets the map from the MapView; if it is still null, the
                            // posted runnable returns without enabling location.
                            reInit();
                            Log.e("showMyLocation", "step reinit suc : " + (mAmap != null));
                            mMapView.post(new showLocationRunnable(jsCallback));
                        } else {
                            mMapView.post(new showLocationRunnable(jsCallback));
                        }

                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        Toast.makeText(getContext(), LOCATION_PERMISSION_REQUEST, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        Toast.makeText(getContext(), LOCATION_PERMISSION_REQUEST, Toast.LENGTH_SHORT).show();
                    }
                }).check();
    }


    /**
     * Forwards each location fix to JS as lat and lng, using the same keys that the trace input
     * reads.
     */
    @Override
    public void onMyLocationChange(Location location) {
        if (mAmap == null) {
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put(KEY_LAT, location.getLatitude());
        params.put(KEY_LNG, location.getLongitude());
        fireEvent("myLocationChange", params);
    }

    /**
     * customWindow is stored before the input is checked, so even an invalid or empty call changes
     * how later marker clicks are handled. The previous overlay and single pin are removed first.
     * The array is then parsed into NearCarInfo objects for a custom overlay, or turned into plain
     * pins that may be draggable.
     */
    @JSMethod
    public void addMarkerToMap(Object data, boolean draggable, boolean customWindow) {
        mCustomWindow = customWindow;
        if (!(data instanceof JSONArray)) {
            return;
        }
        JSONArray array = ((JSONArray) data);
        if (mAmap == null || array.size() < 1) {
            return;
        }
        if (infoOverlay != null) {
            infoOverlay.removeFromMap();
        }
        if (marker != null) {
            marker.remove();
        }
        if (customWindow) {
            List<NearCarInfo> carInfoList = JSON.parseArray(array.toJSONString(), NearCarInfo.class);
            infoOverlay = new ViewInfoOverlay(getContext(), mAmap, carInfoList);
            infoOverlay.removeFromMap();
            infoOverlay.addToMap();

        } else {
            ArrayList<MarkerOptions> markerOptionsArrayList = new ArrayList<>();
            for (int i = 0; i < array.size(); i++) {
                JSONObject obj = array.getJSONObject(i);
                markerOptionsArrayList.add(new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromBitmap(
                                BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.img_map_location)))
                        .position(new LatLng(obj.getDouble(KEY_LAT), obj.getDouble(KEY_LNG)))
                        .draggable(draggable));
            }
            // true asks AMap to move the camera so all the added markers are in view.
            mAmap.addMarkers(markerOptionsArrayList, true);
        }

    }

    /**
     * Recentres only when the camera target differs by one degree or more in latitude or
     * longitude. For example, target (30.2, 120.1) and request (30.5, 120.4) differ by 0.3, so the
     * camera stays and the marker goes on the current centre rather than the requested point.
     */
    @JSMethod
    public void addMarkerToScreenCenter(double lat, double lng) {
        if (mAmap == null || Math.abs(lat) > 90 || Math.abs(lng) > 180) {
            return;
        }
        CameraPosition cameraPosition = mAmap.getCameraPosition();
        LatLng target = cameraPosition.target;
        if (!(Math.abs(target.latitude - lat) < 1) || !(Math.abs(target.longitude - lng) < 1)) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.changeLatLng(
                    new LatLng(lat, lng));
            mAmap.moveCamera(cameraUpdate);
            // After the move the requested position is the centre.
            target = new LatLng(lat, lng);
        }
        Projection projection = mAmap.getProjection();
        // The centre is converted to screen pixels and the marker is pinned there, so it keeps its
        // place on screen while the map moves under it.
        Point point = projection.toScreenLocation(target);
        Marker marker = mAmap.addMarker(new MarkerOptions()
                .anchor(0.5f, 0.5f)
                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.img_map_location_center)));
        marker.setPositionByPixels(point.x, point.y);
    }

    /**
     * Converts the centre of the component's layout back to map coordinates; a 600x400 layout
     * queries pixel (300, 200). Sends null when there is no map.
     */
    @JSMethod
    public void getScreenLocation(JSCallback jsCallback) {
        if (mAmap == null) {
            if (jsCallback != null) {
                jsCallback.invoke(null);
            }
            return;
        }
        Projection projection = mAmap.getProjection();
        Point screenLocationPoint = new Point((int) (getLayoutWidth() / 2F), (int) (getLayoutHeight() / 2F));
        LatLng pos = projection.fromScreenLocation(screenLocationPoint);
        if (jsCallback != null) {
            HashMap<String, Object> res = new HashMap<>(2);
            res.put(KEY_LAT, pos.latitude);
            res.put(KEY_LNG, pos.longitude);
            jsCallback.invoke(res);
        }

    }

    /**
     * Creates a MapView if none exists; the lifecycle calls below are passed to the MapView so the
     * map SDK can pause, resume and release its resources.
     */
    @Override
    public void onActivityCreate() {
        super.onActivityCreate();
        if (mMapView == null) {
            mMapView = new MapView(getContext());
            mMapView.onCreate(null);
        }
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        if (mMapView != null) {
            mMapView.onDestroy();
        }
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
        if (mMapView != null) {
            mMapView.onResume();
        }
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
        if (mMapView != null) {
            mMapView.onPause();
        }
    }

    /**
     * Removes and destroys the single pin placed by setPointAnnotationWithLatAndLng.
     */
    public void removeMarker() {
        if (marker != null) {
            marker.remove();
            marker.destroy();
        }
    }

    public HashMap<String, WXMapInfoWindowComponent> getCachedInfoWindow() {
        return mInfoWindowHashMap;
    }

    /**
     * Static, so it reaches the component only through its field. The same view is built for both
     * the whole window and its contents.
     */
    private static class InfoWindowAdapter implements AMap.InfoWindowAdapter {

        private WXMapViewComponent mWXMapViewComponent;

        InfoWindowAdapter(WXMapViewComponent component) {
            this.mWXMapViewComponent = component;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            return render(marker);
        }

        @Override
        public View getInfoContents(Marker marker) {
            return render(marker);
        }

        /**
         * Moves the registered Weex component's host view out of any old parent and into a newly
         * inflated container, since a view can have only one parent. It returns null when no
         * component is registered, which leaves the default window; a marker listed with no
         * component also has its title set to empty.
         */
        private View render(Marker marker) {
            View infoWindow = LayoutInflater.from(mWXMapViewComponent.getContext()).inflate(R.layout.info_window_container,
                    null);

            WXMapInfoWindowComponent component = mWXMapViewComponent.mInfoWindowHashMap.get(marker.getId());
            if (component != null) {
                if (component.getHostView().getParent() != null) {
                    ((ViewGroup) (component.getHostView().getParent())).removeView(component.getHostView());
                }
                ((ViewGroup) infoWindow).addView(component.getHostView());

                return infoWindow;
            } else {
                // 已登记但没有组件的 marker, 清空其标题
                if (mWXMapViewComponent.mInfoWindowHashMap.containsKey(marker.getId())) {
                    MarkerOptions markerOptions = marker.getOptions();
                    markerOptions.title("");
                    marker.setMarkerOptions(markerOptions);
                }
            }

            return null;
        }
    }

    /**
     * An inner class, so it can use the component's context. Each marker icon is the custom layout
     * with that index's title, rendered into a bitmap.
     */
    public class ViewInfoOverlay extends InfoOverlay {

        public ViewInfoOverlay(Context mContext, AMap amap, List<NearCarInfo> carInfos) {
            super(mContext, amap, carInfos);
        }

        @Override
        protected BitmapDescriptor getBitmapDescriptor(int index) {
            View view = View.inflate(WXMapViewComponent.this.getContext(), R.layout.custom_view, null);

            TextView textView = view.findViewById(R.id.title);
            textView.setText(getTitle(index));
            return BitmapDescriptorFactory.fromView(view);
        }

    }


}
