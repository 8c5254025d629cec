/*
 * Prints what the launcher screen shows once a GPS fix arrives, as a manual check. Nothing is
 * asserted, so the run fails only when a step throws. The service bar buttons and the rows of both
 * pager pages go to standard output.
 */
package com.telbefen.nycbustime;

import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.ListView;

import com.appspot.nycbustracker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android would, under Robolectric: mvn test -Dtest=Launch [-Dlat=.. -Dlon=..].
 * It gives the device a GPS fix, opens MainActivity from the launcher intent and prints its pages.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        TestSupport.startBusTime();
        // Building from launcherIntent starts the activity with the same intent as a tap on the
        // launcher icon.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, MainScreenTest.launcherIntent()).setup().get();
        final NearbyFragment nearby = (NearbyFragment) MainScreenTest.page(activity, 0);
        Fragment favorite = MainScreenTest.page(activity, 1);
        // Without -Dlat and -Dlon, the fix uses the same coordinates as the GPS tests in
        // MainScreenTest.
        TestSupport.gpsFix(activity, Double.parseDouble(System.getProperty("lat", "40.6228826")),
                Double.parseDouble(System.getProperty("lon", "-74.0728632")));
        // A fixed settle, unlike the polling tests, so rows that load later than this can print as
        // missing.
        TestSupport.settle(3000);
        ListView favorites = (ListView) favorite.getView().findViewById(R.id.listView);
        System.out.println("Services: " + TestSupport.buttons((ViewGroup) activity.findViewById(R.id.linearLayoutHorizontal)));
        System.out.println("Nearby:");
        for (String row : TestSupport.rows(nearby.adapter, (ViewGroup) nearby.getView())) System.out.println("  " + row);
        System.out.println("Favorites:");
        for (String row : TestSupport.rows(favorites.getAdapter(), favorites)) System.out.println("  " + row);
    }
}
