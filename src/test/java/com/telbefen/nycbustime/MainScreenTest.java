package com.telbefen.nycbustime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.appspot.nycbustracker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startBusTime();
    }

    static Fragment page(MainActivity activity, int position) {
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    @Test
    public void job1_launcherShowsNearbyAndFavoritesWithTheirMenus() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.appspot.nycbustracker", MainActivity.class.getName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        Fragment nearby = page(activity, 0);
        Fragment favorite = page(activity, 1);
        assertTrue(nearby instanceof NearbyFragment);
        assertTrue(favorite instanceof FavoriteFragment);
        assertNotNull(nearby.getView().findViewById(R.id.listView));
        assertNotNull((LinearLayout) nearby.getView().findViewById(R.id.linearLayoutHorizontal));
        assertNotNull((ListView) favorite.getView().findViewById(R.id.listView));
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
        assertEquals("Refresh", menu.getItem(0).getTitle());
        assertEquals("Map", menu.getItem(1).getTitle());
        pager.setCurrentItem(1);
        menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
        assertEquals("Refresh", menu.getItem(0).getTitle());
        assertEquals("Edit", menu.getItem(1).getTitle());
        controller.pause();
    }
}
