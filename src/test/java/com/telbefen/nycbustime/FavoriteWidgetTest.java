/*
 * Robolectric tests for the favorites page, the edit screen, the bus, route, single and stop
 * widgets, and the favorite and catalogue storage behind them. Each test puts favorites into the
 * database through db before it starts a screen or a widget. The widget helpers register a widget,
 * deliver its update, run the service it starts and read back the rendered text or the rows its
 * RemoteViews factory gives. Results that arrive after a call returns are read from the widget
 * services' static fields and polled with waitFor. Activity starts are checked one at a time
 * through MainScreenTest.nextStarted.
 */
package com.telbefen.nycbustime;

import static com.telbefen.nycbustime.MainScreenTest.nextStarted;
import static com.telbefen.nycbustime.TestSupport.rows;
import static com.telbefen.nycbustime.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.appspot.nycbustracker.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class FavoriteWidgetTest {
    Application app;
    /**
     * Opened before each test and closed after it. editRows reads ranks through it while the edit
     * screen changes the same favorites.
     */
    DBAdapter db;

    @Before
    public void setUp() throws Exception {
        TestSupport.startBusTime();
        app = RuntimeEnvironment.getApplication();
        db = new DBAdapter(app).open();
    }

    @After
    public void tearDown() {
        db.close();
    }

    int savedIndex(String key) {
        // Returns -1 when the key was never written, so a result of 0 means an index of 0 was
        // stored, not a missing one.
        return app.getSharedPreferences("setting", Context.MODE_PRIVATE).getInt(key, -1);
    }

    /** Adds a widget of the provider, sends it APPWIDGET_UPDATE and runs the service that starts. */
    int addWidget(Class<? extends AppWidgetProvider> provider, int layout, Class<? extends android.app.Service> service) {
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(provider, layout);
        // Clearing earlier starts lets the loop below see only the services started by this
        // update.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(new ComponentName(app, provider))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        // The broadcast is delivered on the main looper, so idling the looper runs the provider
        // before the started-service queue is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started;
        // The loop skips started services until one names the requested class. If the queue runs
        // out first, getNextStartedService gives null and the loop throws.
        do started = shadowOf(app).getNextStartedService();
        while (!service.getName().equals(started.getComponent().getClassName()));
        // Robolectric does not run started services by itself, so the matching intent is handed to
        // a built instance: create, then onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(service, started).create().startCommand(0, 1);
        return id;
    }

    String widgetText(int widgetId, int viewId) {
        return ((TextView) shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    void broadcast(AppWidgetProvider provider, String action, String extra, int value) {
        // The intent goes straight to onReceive instead of through the system, so the provider
        // handles it on this thread before the call returns. The extra is added only when its name
        // is non-null, and value is ignored otherwise.
        Intent intent = new Intent(app, provider.getClass()).setAction(action);
        if (extra != null) intent.putExtra(extra, value);
        provider.onReceive(app, intent);
    }

    /** The rows a widget's factory gives, each as "text1 / text2". */
    List<String> widgetRows(RemoteViewsService.RemoteViewsFactory factory) {
        // Called first, as a host does before asking for the count, so the rows reflect the latest
        // data. Each row's RemoteViews is then inflated into a throwaway FrameLayout to read text1
        // and text2.
        factory.onDataSetChanged();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < factory.getCount(); i++) {
            View row = factory.getViewAt(i).apply(app, new FrameLayout(app));
            rows.add(((TextView) row.findViewById(R.id.text1)).getText() + " / " + ((TextView) row.findViewById(R.id.text2)).getText());
        }
        return rows;
    }

    static <S extends RemoteViewsService> RemoteViewsService.RemoteViewsFactory factory(Class<S> type) {
        // The factory is asked for with an empty intent, so no widget id extra reaches it.
        return Robolectric.buildService(type).create().get().onGetViewFactory(new Intent());
    }

    @Test
    public void job13_favoritesListTheThreeKindsRefreshAndOpenTheirScreens() throws Exception {
        // The three overloads each add one kind of favorite: a route at a stop with its direction
        // arrow, a stop with its heading, and a route alone, in that order.
        db.insertFavorite("S76", "200103", "BAY ST/SCHOOL RD", "⇡");
        db.insertFavorite("200103", "BAY ST/SCHOOL RD", "N");
        db.insertFavorite("S76");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final FavoriteFragment favorite = (FavoriteFragment) MainScreenTest.page(controller.get(), 1);
        final TextView timeStamp = (TextView) favorite.getView().findViewById(R.id.timeStampView);
        // The wait needs both the "UPDATED " timestamp and a loaded service catalogue before the
        // rows are read.
        waitFor(() -> timeStamp.getText().toString().startsWith("UPDATED ") && Common.serviceDict.size() > 0);
        ListView list = (ListView) favorite.getView().findViewById(R.id.listView);
        assertEquals("[S76 ⇡ 0 min Not moving / At BAY ST/SCHOOL RD, Stop BAY ST/SCHOOL RD / Towards N, Route S76 / ]",
                rows(list.getAdapter(), list).toString());
        // Each click starts one activity, and nextStarted pops them oldest first, so each check
        // reads the intent of the click just before it.
        list.getAdapter().getView(0, null, list).performClick();
        Intent subsequent = nextStarted();
        assertEquals(SubsequentActivity.class.getName(), subsequent.getComponent().getClassName());
        assertEquals("S76", ((Route) subsequent.getSerializableExtra("route")).routeId);
        assertEquals("200103", ((Stop) subsequent.getSerializableExtra("stop")).stopId);
        list.getAdapter().getView(1, null, list).performClick();
        assertEquals("N", ((Stop) nextStarted().getSerializableExtra("stop")).towards);
        list.getAdapter().getView(2, null, list).performClick();
        assertEquals("S76", ((Route) nextStarted().getSerializableExtra("route")).routeName);
        // Item id 1 opens EditActivity, as the next assertion checks.
        favorite.onOptionsItemSelected(new RoboMenuItem(1));
        assertEquals(EditActivity.class.getName(), nextStarted().getComponent().getClassName());
        controller.pause();
    }

    void drag(ListView list, int from, int to) {
        // The press and the release sit 10 pixels below the top of the from and to rows, at a
        // quarter of the list width, with two moves between them 100 ms apart. getChildAt takes
        // child indexes, which match adapter positions only while the list is scrolled to the top.
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 4f;
        float y1 = list.getChildAt(from).getTop() + 10, y2 = list.getChildAt(to).getTop() + 10;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y1, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, (y1 + y2) / 2, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, x, y2, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y2, 0));
    }

    List<String> editRows(EditActivity activity) {
        List<String> rows = new ArrayList<String>();
        // Each row's rank is read at the same cursor position as the adapter row, so the check
        // depends on getAllFavorite returning favorites in the order the adapter shows them.
        Cursor c = db.getAllFavorite();
        for (int i = 0; i < activity.adapter.getCount(); i++) {
            c.moveToPosition(i);
            View row = activity.adapter.getView(i, null, activity.listView);
            rows.add(c.getInt(EditActivity.RANK) + " " + ((TextView) row.findViewById(R.id.text)).getText());
        }
        c.close();
        return rows;
    }

    @Test
    public void job14_editDragsDeletesAndRestartsRunningWidgets() throws Exception {
        db.insertFavorite("S76", "200103", "BAY ST/SCHOOL RD", "⇡");
        db.insertFavorite("200103", "BAY ST/SCHOOL RD", "N");
        db.insertFavorite("S76");
        EditActivity activity = Robolectric.buildActivity(EditActivity.class).setup().visible().get();
        TestSupport.settle(100);
        // Dragging row 0 onto row 2 moves "S76 ⇡" to the end and the other two up, while ranks
        // stay 0, 1, 2. Dragging row 2 back onto row 0 restores the first order.
        drag(activity.listView, 0, 2);
        assertEquals("[0 200103 BAY ST/SCHOOL RD, 1 S76, 2 S76 ⇡]", editRows(activity).toString());
        drag(activity.listView, 2, 0);
        assertEquals("[0 S76 ⇡, 1 200103 BAY ST/SCHOOL RD, 2 S76]", editRows(activity).toString());
        // Deleting the stop in row 1 renumbers the row after it: S76 goes from rank 2 to rank 1.
        activity.adapter.getView(1, null, activity.listView).findViewById(R.id.delete).performClick();
        assertEquals("[0 S76 ⇡, 1 S76]", editRows(activity).toString());

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, WidgetStopService.class);
        // WidgetStopService is reported as running through the ActivityManager shadow, so leaving
        // the edit screen finds a running widget service to start again.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(running));
        // The home item both starts the running widget service again and finishes the activity,
        // which the two assertions check.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(WidgetStopService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void job15_busWidgetShowsTimingsRefreshesAndOpensTheApp() throws Exception {
        db.insertFavorite("S76", "200103", "BAY ST/SCHOOL RD", "⇡");
        addWidget(WidgetBus.class, R.layout.widget_bus, WidgetBusService.class);
        waitFor(() -> !WidgetBusService.list.get(0).timing.equals(""));
        assertEquals("[S76 ⇡ BAY ST/SCHOOL RD / 0 min Not moving]", widgetRows(factory(WidgetBusListViewService.class)).toString());
        // Blanking the timing first means the wait can only pass on a value set after the refresh
        // broadcast.
        WidgetBusService.list.get(0).timing = "";
        broadcast(new WidgetBus(), "refresh", null, 0);
        waitFor(() -> WidgetBusService.list.get(0).timing.equals("0 min Not moving"));
        // The "main" action opens MainActivity.
        broadcast(new WidgetBus(), "main", null, 0);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void job16_routeWidgetShowsBothDirectionsAndMovesToTheNextRoute() throws Exception {
        db.insertFavorite("S76");
        db.insertFavorite("S40");
        int id = addWidget(WidgetRoute.class, R.layout.widget_route, WidgetRouteService.class);
        // Ten rows for S76 hold both of its directions, and the first and last rows carry
        // different text colours.
        waitFor(() -> WidgetRouteService.result.size() == 10);
        assertEquals("S76", widgetText(id, R.id.title));
        RemoteViewsService.RemoteViewsFactory factory = factory(WidgetRouteListViewService.class);
        assertEquals("BAY ST/SAND ST /  approaching", widgetRows(factory).get(0));
        View first = factory.getViewAt(0).apply(app, new FrameLayout(app));
        View last = factory.getViewAt(9).apply(app, new FrameLayout(app));
        assertEquals(Color.parseColor("#FF9A15"), ((TextView) first.findViewById(R.id.text1)).getCurrentTextColor());
        assertEquals(Color.parseColor("#E62020"), ((TextView) last.findViewById(R.id.text1)).getCurrentTextColor());
        // "next" with index 1 moves to S40 (6 rows) and saves 1. "refresh" with index 1 leaves the
        // saved index alone. "next" with index 2 runs past the two favorites and wraps to 0, which
        // brings back the 10 rows of S76.
        broadcast(new WidgetRoute(), "next", "index", 1);
        waitFor(() -> WidgetRouteService.result.size() == 6);
        assertEquals(1, savedIndex("widgetRouteIndex"));
        broadcast(new WidgetRoute(), "refresh", "index", 1);
        assertEquals(1, savedIndex("widgetRouteIndex"));
        broadcast(new WidgetRoute(), "next", "index", 2);
        waitFor(() -> WidgetRouteService.result.size() == 10);
        assertEquals(0, savedIndex("widgetRouteIndex"));
    }

    @Test
    public void job17_singleWidgetGivesACardEachAndFetchesATappedCard() throws Exception {
        // The list is emptied and a refresh is sent before any favorite or widget exists. Nothing
        // is asserted about it, so it only has to not throw.
        WidgetSingleService.list = new ArrayList<Vehicle>();
        broadcast(new WidgetSingle(), "refresh", null, 0);
        db.insertFavorite("S76", "200103", "BAY ST/SCHOOL RD", "⇡");
        db.insertFavorite("S40", "200103", "BAY ST/SCHOOL RD", "⇠");
        addWidget(WidgetSingle.class, R.layout.widget_single, WidgetSingleService.class);
        waitFor(() -> !WidgetSingleService.list.get(0).timing.equals(""));
        // Only the first card has a fetched timing, so the second card's second line is empty.
        assertEquals("[S76 ⇡ BAY ST/SCHOOL RD / 0,Not moving, S40 ⇠ BAY ST/SCHOOL RD / ]",
                widgetRows(factory(WidgetSingleStackViewService.class)).toString());
        WidgetSingleService.list.get(0).timing = "";
        // "refresh" with row 0 fetches only the first card, and its blanked timing lets the wait
        // see the new value.
        broadcast(new WidgetSingle(), "refresh", "row", 0);
        waitFor(() -> WidgetSingleService.list.get(0).timing.equals("0 min Not moving"));
    }

    @Test
    public void job18_stopWidgetShowsArrivalsOrNoInformationAndMoves() throws Exception {
        // With stops reset to null, a "next" arrives before any stop is loaded. Nothing is
        // asserted, so it only has to not throw.
        WidgetStopService.stops = null;
        broadcast(new WidgetStop(), "next", "index", 1);
        db.insertFavorite("200103", "BAY ST/SCHOOL RD", "N");
        db.insertFavorite("200301", "SCHOOL RD/TOMPKINS AV", "W");
        int id = addWidget(WidgetStop.class, R.layout.widget_stop, WidgetStopService.class);
        waitFor(() -> WidgetStopService.stop.arrivals.size() == 2);
        assertEquals("BAY ST/SCHOOL RD", widgetText(id, R.id.title));
        RemoteViewsService.RemoteViewsFactory factory = factory(WidgetStopListViewService.class);
        assertEquals("[S76 ST GEORGE FERRY / 0 min, S76 ST GEORGE FERRY / Not moving]", widgetRows(factory).toString());
        // "next" with index 1 switches the stop name at once, before its arrivals load. The second
        // stop's one row reads " No information". "refresh" keeps index 1, and "next" with index 2
        // wraps back to the first stop.
        broadcast(new WidgetStop(), "next", "index", 1);
        assertEquals("SCHOOL RD/TOMPKINS AV", WidgetStopService.stop.stopName);
        waitFor(() -> WidgetStopService.stop.arrivals.size() == 1);
        assertEquals("[ No information / ]", widgetRows(factory).toString());
        broadcast(new WidgetStop(), "refresh", "index", 1);
        assertEquals("SCHOOL RD/TOMPKINS AV", WidgetStopService.stop.stopName);
        broadcast(new WidgetStop(), "next", "index", 2);
        assertEquals("BAY ST/SCHOOL RD", WidgetStopService.stop.stopName);
    }

    @Test
    public void favoritesOfEachKindStayApart() throws Exception {
        db.insertFavorite("S76", "200103", "BAY ST/SCHOOL RD", "⇡");
        db.insertFavorite("200103", "BAY ST/SCHOOL RD", "N");
        db.insertFavorite("S40");
        // One favorite of each kind was inserted, so each kind's getter returns an array of length
        // 1 holding only its own kind, and the route array is exactly the routeName object.
        assertEquals(1, db.getFavoriteBusJson().length());
        assertEquals("S76", db.getFavoriteBusJson().getJSONObject(0).getString("routeName"));
        assertEquals("[{\"routeName\":\"S40\"}]", db.getFavoriteRouteJson().toString());
        assertEquals(1, db.getFavoriteStopJson().length());
        assertEquals("N", db.getFavoriteStopJson().getJSONObject(0).getString("towards"));
    }

    @Test
    public void catalogueIsGroupedByLetterInNumericOrder() {
        ((Common) app).loadServiceDict();
        assertEquals(2, Common.services.size());
        // Services are sorted by letter, B before S. Within S, routes run S40, S76, S79-SBS, and
        // S79-SBS keeps the separate route id "S79+".
        assertEquals("B [B63]", Common.services.get(0).serviceId + " " + Common.services.get(0).routes);
        assertEquals("S [S40, S76, S79-SBS]", Common.services.get(1).serviceId + " " + Common.services.get(1).routes);
        assertEquals("S79+", Common.serviceDict.get("S79-SBS").routeId);
    }
}
