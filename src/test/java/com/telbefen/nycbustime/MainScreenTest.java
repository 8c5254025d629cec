/*
 * Robolectric tests for the launcher screen: its two pager pages and their menus, how the Nearby
 * page finds a location, the service bar, and the Nearby map. The static helpers launcherIntent,
 * page and nextStarted are shared with the other test classes. start keeps the activity controller
 * so tearDown can pause it, and tests that build their activity another way leave it null. Results
 * that load after a call returns are polled with waitFor, and activity starts are popped one per
 * expected tap.
 */
package com.telbefen.nycbustime;

import static com.telbefen.nycbustime.TestSupport.buttons;
import static com.telbefen.nycbustime.TestSupport.rows;
import static com.telbefen.nycbustime.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.appspot.nycbustracker.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        TestSupport.startBusTime();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause();
    }

    static Intent launcherIntent() {
        // The package name given is "com.appspot.nycbustracker", not the Java package of
        // MainActivity, because setClassName pairs the app's package name with the full class
        // name.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.appspot.nycbustracker", MainActivity.class.getName());
    }

    MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup();
        return controller.get();
    }

    static Fragment page(MainActivity activity, int position) {
        // FragmentPagerAdapter tags each page "android:switcher:" + pager id + ":" + position, so
        // the page can be found without the adapter. The lookup gives null until the pager has
        // built that position.
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    static Intent nextStarted() {
        // Pops the oldest activity intent started and not yet read, or null when none remain.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static List<String> menu(MainActivity activity) {
        Menu menu = new RoboMenu(activity);
        // Fragments add their items through the panel callback, so the titles follow the current
        // page: Map on Nearby, Edit on Favorites.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < menu.size(); i++) titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    @Test
    public void job1_launcherShowsNearbyAndFavoritesWithTheirMenus() throws Exception {
        MainActivity activity = start();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        Fragment nearby = page(activity, 0);
        Fragment favorite = page(activity, 1);
        assertTrue(nearby instanceof NearbyFragment);
        assertTrue(favorite instanceof FavoriteFragment);
        assertNotNull((ListView) nearby.getView().findViewById(R.id.listView));
        assertNotNull((LinearLayout) nearby.getView().findViewById(R.id.linearLayoutHorizontal));
        assertNotNull((ListView) favorite.getView().findViewById(R.id.listView));
        assertEquals("[Refresh, Map]", menu(activity).toString());
        pager.setCurrentItem(1);
        assertEquals("[Refresh, Edit]", menu(activity).toString());
    }

    @Test
    public void job2_gpsFixListsRoutesThenStopsAndOpensThem() throws Exception {
        MainActivity activity = start();
        final NearbyFragment nearby = (NearbyFragment) page(activity, 0);
        controller.pause().resume(); // left before a fix, as for the location settings
        TestSupport.gpsFix(activity, 40.6228826, -74.0728632);
        // Rows are read only after both the nearby objects and the service catalogue have loaded.
        waitFor(() -> nearby.objects.size() > 0 && Common.services.size() > 0);
        ListView list = (ListView) nearby.getView().findViewById(R.id.listView);
        List<String> rows = rows(list.getAdapter(), list);
        // Routes come before stops, so index 3 is the first stop and index 1 is S76. The clicks
        // below depend on that order.
        assertEquals("[S40 / , S76 / , S79-SBS / , (200103) BAY ST/SCHOOL RD / S76 S40 towards  N]", rows.subList(0, 4).toString());
        assertEquals(13, rows.size());
        list.getAdapter().getView(3, null, list).performClick();
        assertEquals("200103", ((Stop) nextStarted().getSerializableExtra("stop")).stopId);
        list.getAdapter().getView(1, null, list).performClick();
        Intent route = nextStarted();
        assertEquals(RouteActivity.class.getName(), route.getComponent().getClassName());
        assertEquals("S76", ((Route) route.getSerializableExtra("route")).routeId);
        // The map item passes the last fix on as string extras.
        nearby.onOptionsItemSelected(new RoboMenuItem(NearbyFragment.MAP_ID));
        Intent map = nextStarted();
        assertEquals(NearbyMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("40.6228826", map.getStringExtra("latitude"));
    }

    @Test
    public void job3_withoutFixUsesNetworkLocationElseAsksThenDefault() throws Exception {
        MainActivity activity = start();
        final NearbyFragment nearby = (NearbyFragment) page(activity, 0);
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location network = new Location(LocationManager.NETWORK_PROVIDER);
        network.setLatitude(40.673);
        network.setLongitude(-73.983);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);
        // Lowered to 10 so the wait without a GPS fix ends quickly. The network location set above
        // then gives B63 as the first nearby entry.
        nearby.TIME_LIMIT = 10;
        nearby.onOptionsItemSelected(new RoboMenuItem(NearbyFragment.REFRESH_ID));
        waitFor(() -> nearby.objects.size() > 0);
        assertEquals("B63", nearby.objects.get(0));

        // With no network location either, setup shows the "Unable to Locate You" dialog and lists
        // nothing. Calling setup again then lists S40 first, the default case named in the test.
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        nearby.objects.clear();
        nearby.setup();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Unable to Locate You", shadowOf(dialog).getTitle());
        TestSupport.settle(500);
        assertEquals(0, nearby.objects.size());
        nearby.setup();
        waitFor(() -> nearby.objects.size() > 0);
        assertEquals("S40", nearby.objects.get(0));
    }

    @Test
    public void job4_serviceBarShowsRoutesInColoursAndOpensRoute() throws Exception {
        MainActivity activity = start();
        final ViewGroup bar = (ViewGroup) activity.findViewById(R.id.linearLayoutHorizontal);
        // The bar first holds one button per service letter.
        waitFor(() -> bar.getChildCount() == 2);
        assertEquals("[B, S]", buttons(bar).toString());
        assertEquals(Color.BLACK, ((TextView) bar.getChildAt(0)).getCurrentTextColor());
        // Tapping S replaces the bar with Back plus S's routes, so after the second tap on S,
        // child 2 is S76. Its background colour is checked here too.
        bar.getChildAt(1).performClick();
        assertEquals("[Back, S40, S76, S79-SBS]", buttons(bar).toString());
        assertEquals(Color.parseColor("#EE352E"), ((ColorDrawable) bar.getChildAt(2).getBackground()).getColor());
        assertEquals("S79+", Common.serviceDict.get("S79-SBS").routeId);
        bar.getChildAt(0).performClick();
        assertEquals("[B, S]", buttons(bar).toString());
        bar.getChildAt(1).performClick();
        bar.getChildAt(2).performClick();
        assertEquals("S76", ((Route) nextStarted().getSerializableExtra("route")).routeName);
    }

    @Test
    public void job5_nearbyMapFollowsTheCameraAndOpensStops() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NearbyMapActivity.class)
                .putExtra("latitude", "40.6228826").putExtra("longitude", "-74.0728632");
        NearbyMapActivity activity = Robolectric.buildActivity(NearbyMapActivity.class, intent).setup().get();
        final GoogleMap map = ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMap();
        // The first marker's snippet joins the stop id and the routes serving it.
        waitFor(() -> map.markers.size() == 10);
        assertEquals("200103 - S76 S40", map.markers.get(0).options.snippet);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.673, -73.983), 15));
        // The wait checks the first marker, so it passes only once the earlier markers have been
        // replaced for the new camera area.
        waitFor(() -> map.markers.size() > 0 && map.markers.get(0).options.snippet.endsWith("B63"));
        for (Marker marker : map.markers) assertTrue(marker.options.snippet.endsWith(" - B63"));
        Marker first = map.markers.get(0);
        // A marker click returns true and starts one stop screen. The final null shows no second
        // activity was started.
        assertTrue(map.onMarkerClickListener.onMarkerClick(first));
        assertEquals(first.options.title, ((Stop) nextStarted().getSerializableExtra("stop")).stopName);
        assertNull(nextStarted());
    }
}
