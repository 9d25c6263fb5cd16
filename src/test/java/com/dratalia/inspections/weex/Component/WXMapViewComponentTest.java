/*
 * Drives a map component created on the login page's Weex instance: each test calls the
 * component's methods or fires the AMap listeners it registered, then checks the map state, the
 * Weex log lines and the callback data. The test class is its own JSCallback, so every callback
 * value lands in got in call order. Map internals are read by reflection through chains of
 * one-letter fields, and drawn() turns two lists reached that way into a string the tests compare.
 */
package com.dratalia.inspections.weex.Component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Point;
import android.location.Location;

import com.alibaba.fastjson.JSON;
import com.amap.api.maps.AMap;
import com.amap.api.maps.model.Marker;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.autonavi.amap.mapcore.interfaces.ICircle;
import com.autonavi.amap.mapcore.interfaces.IMarker;
import com.autonavi.amap.mapcore.interfaces.IPolyline;
import com.dratalia.inspections.LaunchActivity;
import com.dratalia.inspections.WeexLog;
import com.dratalia.inspections.weex.Utils.WXBaseActivity;
import com.karumi.dexter.DexterActivity;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WXMapViewComponentTest implements JSCallback {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Object> got = new ArrayList<>();
    private WXSDKInstance page;
    private WXMapViewComponent map;
    private AMap amap;

    @Before
    public void open() throws Exception {
        // The launcher only records the page intent; building WXBaseActivity from it gives the
        // page whose private mWXSDKInstance hosts the map, created with level 12.
        Robolectric.buildActivity(LaunchActivity.class).setup();
        page = (WXSDKInstance) get(Robolectric.buildActivity(WXBaseActivity.class, shadowOf(app).getNextStartedActivity())
                .setup().get(), "mWXSDKInstance");
        map = (WXMapViewComponent) page.createComponent("map", null, Map.of("level", "12"));
        amap = map.getHostView().getMap();
        // Lets work the component posted during creation run before each test.
        ShadowLooper.idleMainLooper();
    }

    public void invoke(Object data) {
        got.add(data);
    }

    public void invokeAndKeepAlive(Object data) {
        got.add(data);
    }

    /**
     * Follows a chain of declared fields, e.g. get(amap, "a", "b", "f") reads field a of amap,
     * then b of that, then f; each field must be declared on the runtime class itself, not on a
     * superclass.
     */
    private static Object get(Object o, String... names) throws Exception {
        for (String name : names) {
            Field field = o.getClass().getDeclaredField(name);
            field.setAccessible(true);
            o = field.get(o);
        }
        return o;
    }

    private String drawn() throws Exception {
        String s = "";
        // Each item of the first list is cast to IMarker and written as its position and object;
        // each item of the second is a circle's centre or a polyline's points.
        for (Object m : (List<?>) get(amap, "a", "b", "f")) {
            s += ((IMarker) m).getPosition() + " " + ((IMarker) m).getObject() + ";";
        }
        for (Object o : (List<?>) get(amap, "a", "T", "e")) {
            s += (o instanceof ICircle ? ((ICircle) o).getCenter() : ((IPolyline) o).getPoints()) + ";";
        }
        // Stripping the LatLng prefix gives entries like "(41.0,117.0) null;" for a marker and
        // "(39.0,115.0);" for a circle.
        return s.replace("lat/lng: ", "");
    }

    private Marker marker(int index) throws Exception {
        return new Marker((IMarker) ((List<?>) get(amap, "a", "b", "f")).get(index));
    }

    /** The map's listeners fire mapload and cameraChanged; level is kept. */
    @Test
    public void mapLoadAndCameraChangeAreFired() throws Exception {
        ((AMap.OnMapLoadedListener) get(amap, "a", "x")).onMapLoaded();
        ((AMap.OnCameraChangeListener) get(amap, "a", "y")).onCameraChangeFinish(amap.getCameraPosition());
        // A camera change does not overwrite the requested level, while the event reports a zoom
        // of 10.0 and a distance of the scale per pixel times 160.
        assertEquals(12, get(map, "mZoomLevel"));
        assertTrue(WeexLog.lines().containsAll(List.of("event map0 mapload null",
                "event map0 cameraChanged {zoomLevel=10.0, distance=" + amap.getScalePerPixel() * 160 + "}")));
    }

    /** Annotation, circle, trace and centre marker. */
    @Test
    public void annotationCircleTraceAndCentreMarkerAreDrawn() throws Exception {
        map.setPointAnnotationWithLatAndLng(40, 116);
        map.setPointAnnotationWithLatAndLng(41, 117);
        // The test expects latitude 91, beyond 90, to add nothing.
        map.setPointAnnotationWithLatAndLng(91, 116);
        map.setCircleWithLatAndLng(40, 116);
        map.setCircleWithLatAndLng(39, 115);
        map.disPlayTrace(JSON.parseArray("[{lat:1,lng:2}]"));
        // Only the latest annotation and circle remain, and the one-point trace draws nothing.
        assertEquals("(41.0,117.0) null;(39.0,115.0);", drawn());
        map.disPlayTrace(JSON.parseArray("[{lat:40,lng:116},{lat:41,lng:117},{lat:42,lng:118}]"));
        // The circle is set again after the three-point trace, which leaves markers at its first
        // and last points and a polyline through all three, with no earlier annotation.
        map.setCircleWithLatAndLng(39, 115);
        assertEquals("(40.0,116.0) null;(42.0,118.0) null;[(40.0,116.0), (41.0,117.0), (42.0,118.0)];(39.0,115.0);", drawn());
        map.addMarkerToScreenCenter(91, 0);
        assertTrue(amap.getMapScreenMarkers().isEmpty());
        map.addMarkerToScreenCenter(40, 116);
        // The centre marker sits at the camera target to within 1e-4 degrees.
        assertEquals(amap.getCameraPosition().target.latitude, amap.getMapScreenMarkers().get(0).getPosition().latitude, 1e-4);
    }

    /** The map type switches between normal and satellite. */
    @Test
    public void mapTypeSwitchesBetweenNormalAndSatellite() {
        map.mapViewTypeSwitch();
        assertEquals(AMap.MAP_TYPE_SATELLITE, amap.getMapType());
        map.mapViewTypeSwitch();
        assertEquals(AMap.MAP_TYPE_NORMAL, amap.getMapType());
    }

    /** The address after the city, or null without the city. */
    @Test
    public void reGeocodeAnswersTheAddressAfterTheCity() throws Exception {
        for (String city : new String[] {"Hangzhou", "Ningbo"}) {
            map.reGeocode(30, 120, this);
            RegeocodeAddress address = new RegeocodeAddress();
            address.setFormatAddress("Zhejiang Hangzhou Wensan Road");
            address.setCity(city);
            Object query = ((Map<?, ?>) get(map, "mQueryMap")).keySet().iterator().next();
            // Result code 1000 is passed with the query the component stored in mQueryMap; with
            // Hangzhou the answer is the text after the city, " Wensan Road" with its leading
            // space, and with Ningbo, which is absent from the address, it is null.
            map.onRegeocodeSearched(new RegeocodeResult((RegeocodeQuery) query, address), 1000);
        }
        assertEquals("[ Wensan Road, null]", got.toString());
    }

    /** The location shown with the permission, and its changes. */
    @Test
    public void myLocationIsShownAndItsChangesAreFired() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The permission is granted first, so Dexter's check, finished by building DexterActivity,
        // reports success as {suc=true}.
        map.showMyLocation(this);
        Robolectric.buildActivity(DexterActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper();
        Location location = new Location("gps");
        location.setLatitude(40);
        location.setLongitude(116);
        ((AMap.OnMyLocationChangeListener) get(amap, "a", "F")).onMyLocationChange(location);
        assertEquals(List.of(Map.of("suc", true)), got);
        // A location change reaches the page as a myLocationChange event with lng and lat.
        assertTrue(WeexLog.lines().contains("event map0 myLocationChange {lng=116.0, lat=40.0}"));
    }

    /** Plain markers, and titled markers whose click gives their index. */
    @Test
    public void titledMarkersGiveTheirIndexOnClick() throws Exception {
        var click = (AMap.OnMarkerClickListener) get(amap, "a", "u");
        map.addMarkerToMap(JSON.parseArray("[{lat:40,lng:116}]"), true, false);
        // A marker added without titles has no object, and its click returns false.
        assertFalse(click.onMarkerClick(marker(0)));
        map.addMarkerToMap(JSON.parseArray("[{lat:40,lng:116,title:'A'},{lat:41,lng:117,title:'B'}]"), false, true);
        // The titled call keeps the earlier plain marker and adds two with objects 0 and 1, so
        // marker(2) is the one titled B.
        assertEquals("(40.0,116.0) null;(40.0,116.0) 0;(41.0,117.0) 1;", drawn());
        assertFalse(click.onMarkerClick(marker(0)));
        // Clicking it sends onMarkerClick with index 1.
        click.onMarkerClick(marker(2));
        assertTrue(WeexLog.lines().contains("event map0 onMarkerClick {index=1}"));
    }

    /** The coordinates of the component's centre, null without a map. */
    @Test
    public void screenLocationIsTheComponentCentre() {
        map.getScreenLocation(this);
        // A component never attached to a map answers null, so got ends with null.
        new WXMapViewComponent(page, null, new BasicComponentData("m", Map.of())).getScreenLocation(this);
        var centre = amap.getProjection().fromScreenLocation(new Point(160, 235));
        assertEquals("[{lng=" + centre.longitude + ", lat=" + centre.latitude + "}, null]", got.toString());
    }

    /** An info window component is its marker's info window. */
    @Test
    public void infoWindowComponentIsItsMarkersInfoWindow() throws Exception {
        var window = page.createComponent("mapInfoWindow", map, Map.of("lat", "40", "lng", "116"));
        assertEquals("(40.0,116.0) null;", drawn());
        var adapter = (AMap.InfoWindowAdapter) get(amap, "a", "K", "a");
        // The adapter's view for the component's marker is the parent of the component's host
        // FrameLayout.
        assertSame(adapter.getInfoWindow(marker(0)), window.getHostView().getParent());
    }
}
