/*
 * Robolectric tests for the route, stop, route-at-stop and vehicle screens, their maps, and two
 * download tasks. Small builders make Route and Stop objects that start passes as Serializable
 * intent extras. select inflates an activity's own options menu and picks an item by id. Each test
 * polls with waitFor until its data has loaded, then checks rows, titles or map markers and
 * follows the activities they start. The last two tests run the download tasks directly: one reads
 * the direction arrow for a stop, the other reads arrival timing from a local HTTP server.
 */
package com.telbefen.nycbustime;

import static com.telbefen.nycbustime.MainScreenTest.nextStarted;
import static com.telbefen.nycbustime.TestSupport.buttons;
import static com.telbefen.nycbustime.TestSupport.rows;
import static com.telbefen.nycbustime.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.widget.TextView;

import com.appspot.nycbustracker.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import com.sun.net.httpserver.HttpServer;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class RouteStopTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startBusTime();
    }

    static Route route(String name, String vehicleId, String stopId) {
        Route route = new Route();
        route.routeName = name;
        // routeId and routeName both get the given name.
        route.routeId = name;
        route.vehicleID = vehicleId;
        route.stopId = stopId;
        return route;
    }

    static Stop stop(String id, String name) {
        Stop stop = new Stop();
        stop.stopId = id;
        stop.stopName = name;
        return stop;
    }

    static <T extends Activity> T start(Class<T> type, Object... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        // Extras come in key/value pairs: even slots must be Strings and odd slots Serializable,
        // and an odd-length array throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra((String) extras[i], (Serializable) extras[i + 1]);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Picks an item of the activity's own menu, as a tap on it does. */
    static void select(Activity activity, int id) {
        RoboMenu menu = new RoboMenu(activity);
        // The activity inflates its own menu into a fresh RoboMenu, so findItem returns the real
        // item for the id.
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(id));
    }

    static List<String> rowsOf(ListActivity activity) {
        return rows(activity.getListAdapter(), activity.getListView());
    }

    static GoogleMap map(Activity activity) {
        return ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<String>();
        for (Marker marker : map.markers) titles.add(marker.options.title);
        return titles;
    }

    static JSONArray favorites(String kind) throws Exception {
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
        // Each call opens its own DBAdapter for one read and closes it. Any kind other than
        // "route" or "stop" reads the bus favorites.
        JSONArray rows = kind.equals("route") ? db.getFavoriteRouteJson() : kind.equals("stop") ? db.getFavoriteStopJson() : db.getFavoriteBusJson();
        db.close();
        return rows;
    }

    @Test
    public void job6_routeShowsADirectionCyclesSavesAndOpensItsMap() throws Exception {
        final RouteActivity activity = start(RouteActivity.class, "route", route("S76", "", ""));
        waitFor(() -> activity.result.size() > 0);
        assertEquals("ST GEORGE FERRY", activity.getTitle());
        assertEquals("[BAY ST/SAND ST / approaching, BAY ST/CANAL ST / approaching, BAY ST/SCHOOL RD / approaching, "
                + "BAY ST/EDGEWATER ST / , BAY ST/WATER ST / ]", rowsOf(activity).toString());
        // action_direction toggles between the two directions, ST GEORGE FERRY to OAKWOOD and
        // back. OAKWOOD's list starts at the stop where the other direction's list ends.
        select(activity, R.id.action_direction);
        assertEquals("OAKWOOD", activity.getTitle());
        assertEquals("BAY ST/WATER ST / ", rowsOf(activity).get(0));
        select(activity, R.id.action_direction);
        assertEquals("ST GEORGE FERRY", activity.getTitle());
        // Saving a route stores only its routeName.
        select(activity, R.id.action_save);
        assertEquals("[{\"routeName\":\"S76\"}]", favorites("route").toString());
        select(activity, R.id.action_map);
        Intent map = nextStarted();
        assertEquals(RouteMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("S76", ((Route) map.getSerializableExtra("route")).routeName);
    }

    @Test
    public void job7_routeMapDrawsTheLineAndABusMarkerEachAndRefreshes() throws Exception {
        RouteMapActivity activity = start(RouteMapActivity.class, "route", route("S76", "", ""));
        final GoogleMap map = map(activity);
        waitFor(() -> map.polylines.size() == 1 && map.markers.size() == 4);
        assertEquals(5, map.polylines.get(0).points.size());
        assertEquals(40.618, map.polylines.get(0).points.get(0).latitude, 1e-6);
        assertEquals("S76 ST GEORGE FERRY", map.markers.get(0).options.title);
        assertTrue(map.markers.get(0).options.snippet.startsWith("8001 - normalProgress"));
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // The first menu item is picked by position. The marker count staying at 4 afterwards
        // shows the bus markers were replaced, not added to.
        activity.onOptionsItemSelected(menu.getItem(0));
        TestSupport.settle(1500);
        assertEquals(4, map.markers.size());
    }

    @Test
    public void job8_stopShowsArrivalsButtonsOppositeAndSaves() throws Exception {
        final StopActivity activity = start(StopActivity.class, "stop", stop("200103", "BAY ST/SCHOOL RD"));
        final ViewGroup bar = (ViewGroup) activity.findViewById(R.id.linearLayoutHorizontal);
        // The wait needs both arrival rows and all three bar buttons: the two routes, then
        // Opposite.
        waitFor(() -> activity.adapter.getCount() == 2 && bar.getChildCount() == 3);
        assertEquals("[S76 ST GEORGE FERRY / 0 min (approaching), S76 ST GEORGE FERRY / Not moving (1 stop away)]",
                rowsOf(activity).toString());
        assertTrue(((TextView) activity.findViewById(R.id.timeStampView)).getText().toString().startsWith("UPDATED "));
        assertEquals("[S76, S40, Opposite]", buttons(bar).toString());
        assertEquals(Color.BLACK, ((TextView) bar.getChildAt(2)).getCurrentTextColor());
        // Opposite opens stop 200203, and the S40 button opens that route.
        bar.getChildAt(2).performClick();
        assertEquals("200203", ((Stop) nextStarted().getSerializableExtra("stop")).stopId);
        bar.getChildAt(1).performClick();
        assertEquals("S40", ((Route) nextStarted().getSerializableExtra("route")).routeName);
        // Tapping an arrival passes on both its vehicle id and the current stop.
        activity.getListAdapter().getView(0, null, activity.getListView()).performClick();
        Intent next = nextStarted();
        assertEquals(SubsequentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("8001", ((Route) next.getSerializableExtra("route")).vehicleID);
        assertEquals("200103", ((Stop) next.getSerializableExtra("stop")).stopId);
        select(activity, R.id.action_refresh);
        TestSupport.settle(1000);
        // A refresh keeps the count at 2, so rows are replaced rather than appended.
        assertEquals(2, activity.adapter.getCount());
        select(activity, R.id.action_save);
        assertEquals("200103", favorites("stop").getJSONObject(0).getString("stopId"));
        select(activity, R.id.action_map);
        assertEquals(StopMapActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void job9_stopMapLooksUpTheStopAndShowsBusesHeadingToIt() throws Exception {
        StopMapActivity activity = start(StopMapActivity.class, "stop", stop("200103", "BAY ST/SCHOOL RD"));
        final GoogleMap map = map(activity);
        waitFor(() -> map.markers.size() == 4);
        assertTrue(titles(map).contains("BAY ST/SCHOOL RD"));
        assertEquals(3, java.util.Collections.frequency(titles(map), "S76 ST GEORGE FERRY"));
        // The camera is centred on the stop to within 1e-4 degrees.
        assertEquals(40.623, map.getCameraPosition().target.latitude, 1e-4);
        select(activity, 0);
        TestSupport.settle(1000);
        assertEquals(4, map.markers.size());
        // Two refreshes issued back to back still end with four markers, so the earlier refresh's
        // buses do not pile up beside the later one's.
        select(activity, 0);
        select(activity, 0); // before the first Refresh's buses land
        TestSupport.settle(1000);
        assertEquals(4, map.markers.size());
    }

    @Test
    public void job10_routeAtStopShowsOnwardStopsElseSecondProviderAndSaves() throws Exception {
        final SubsequentActivity activity = start(SubsequentActivity.class,
                "route", route("S76", "8001", "200103"), "stop", stop("200103", "BAY ST/SCHOOL RD"));
        // The rows and the direction arrow are waited on separately, since the arrow can still be
        // empty when the rows arrive.
        waitFor(() -> activity.result.size() == 3 && !activity.route.direction.equals(""));
        assertEquals("S76 (8001)", activity.getTitle());
        List<String> rows = rowsOf(activity);
        assertEquals("BAY ST/SCHOOL RD / 0 min (approaching)", rows.get(0));
        // The minutes vary between runs, so the last row is matched by pattern.
        assertTrue(rows.get(2), rows.get(2).matches("BAY ST/WATER ST / \\d+ min \\(2 stops away\\)"));
        assertEquals("⇡", activity.route.direction);

        final SubsequentActivity noBus = start(SubsequentActivity.class,
                "route", route("S40", "", "200103"), "stop", stop("200103", "BAY ST/SCHOOL RD"));
        waitFor(() -> noBus.result.size() == 3 && !noBus.route.direction.equals(""));
        assertEquals("[BAY ST/SCHOOL RD /  S76 S40, SCHOOL RD/TOMPKINS AV /  S40, SCHOOL RD/HYLAN BL /  S40]", rowsOf(noBus).toString());
        // The saved bus favorite keeps the ⇠ direction found for S40 at this stop.
        select(noBus, R.id.action_save);
        org.json.JSONObject saved = favorites("bus").getJSONObject(0);
        assertEquals("S40 200103 BAY ST/SCHOOL RD ⇠", saved.getString("routeName") + " " + saved.getString("stopId") + " "
                + saved.getString("stopName") + " " + saved.getString("direction"));
    }

    @Test
    public void job11_routeAtStopMapNumbersTheStopsAndShowsTheBus() throws Exception {
        final SubsequentActivity activity = start(SubsequentActivity.class,
                "route", route("S76", "8001", "200103"), "stop", stop("200103", "BAY ST/SCHOOL RD"));
        waitFor(() -> activity.result.size() == 3);
        select(activity, R.id.action_map);
        Intent intent = nextStarted();
        SubsequentMapActivity mapActivity = Robolectric.buildActivity(SubsequentMapActivity.class, intent).setup().get();
        final GoogleMap map = map(mapActivity);
        waitFor(() -> map.polylines.size() == 1);
        // The bus marker comes first, then one marker per onward stop. The line joins the three
        // stops, and stop markers carry a custom bitmap icon.
        assertEquals("[S76 ST GEORGE FERRY, BAY ST/SCHOOL RD, BAY ST/EDGEWATER ST, BAY ST/WATER ST]", titles(map).toString());
        assertEquals(3, map.polylines.get(0).points.size());
        assertTrue(map.markers.get(1).options.icon.bitmap != null);
    }

    @Test
    public void job12_vehiclesListsEachBusHeadingToTheStop() throws Exception {
        final StopActivity stopActivity = start(StopActivity.class, "stop", stop("200103", "BAY ST/SCHOOL RD"));
        waitFor(() -> stopActivity.adapter.getCount() == 2);
        select(stopActivity, R.id.action_more);
        // The intent started by action_more is handed on to build VehicleActivity.
        final VehicleActivity activity = Robolectric.buildActivity(VehicleActivity.class, nextStarted()).setup().get();
        waitFor(() -> activity.vehicles.size() == 3);
        assertEquals("Vechicles to BAY ST/SCHOOL RD", activity.getTitle());
        List<String> rows = rowsOf(activity);
        assertEquals(3, rows.size());
        assertEquals("S76 ST GEORGE FERRY / 40.622 -74.0727 0 min approaching", rows.get(0));
        assertTrue(rows.get(1), rows.get(1).contains(" Not moving "));
    }

    @Test
    public void directionArrowFollowsTheGroupOfTheStop() throws Exception {
        final Route south = route("S76", "", "200203");
        final Route east = route("S40", "", "200401");
        // The arrow depends on which group the stop falls in: 200203 on S76 gives ⇣ and 200401 on
        // S40 gives ⇢.
        new DownloadStopDictTask(south).execute("http://bustime.mta.info/api/where/stops-for-route/MTA%20NYCT_S76.json");
        waitFor(() -> !south.direction.equals(""));
        new DownloadStopDictTask(east).execute("http://bustime.mta.info/api/where/stops-for-route/MTA%20NYCT_S40.json");
        waitFor(() -> !east.direction.equals(""));
        assertEquals("⇣", south.direction);
        assertEquals("⇢", east.direction);
        final Route offline = route("S76", "", "200203");
        final DownloadStopDictTask failed = new DownloadStopDictTask(offline);
        // The .invalid domain is reserved and never resolves, so the download fails and direction
        // stays empty.
        failed.execute("http://offline.invalid/");
        waitFor(() -> failed.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals("", offline.direction);
    }

    @Test
    public void arrivalWithoutDistancesReadsDash() throws Exception {
        // Port 0 asks for any free port, and the chosen port is read back from getAddress when
        // building the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The MonitoredCall holds only a StopPointRef and no distance fields, so the first
            // arrival's timing reads "-".
            byte[] body = ("{\"siri\":{\"Siri\":{\"ServiceDelivery\":{\"StopMonitoringDelivery\":[{\"MonitoredStopVisit\":[{\"MonitoredVehicleJourney\":"
                    + "{\"LineRef\":\"MTA NYCT_S76\",\"PublishedLineName\":\"S76\",\"DestinationName\":\"OAKWOOD\",\"VehicleRef\":\"MTA NYCT_1\","
                    + "\"ProgressRate\":\"normalProgress\",\"MonitoredCall\":{\"StopPointRef\":\"MTA_1\"}}}]}]}}}}").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            Stop stop = stop("1", "A");
            // Reflection reaches the private downloadUrl, so the download and parsing run on this
            // thread without executing the task.
            Method download = DownloadStopTimingTask.class.getDeclaredMethod("downloadUrl", String.class);
            download.setAccessible(true);
            download.invoke(new DownloadStopTimingTask(null, stop, null), "http://127.0.0.1:" + server.getAddress().getPort() + "/");
            assertEquals("-", stop.arrivals.get(0).timing);
        } finally {
            // The server is stopped with no delay, even when the assertion fails.
            server.stop(0);
        }
    }
}
