/*
 * Shows a two-page ViewPager: position 0 builds the Nearby page and every other position the
 * Favorites page, while getCount keeps positions to 0 and 1.
 */
package com.telbefen.nycbustime;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.appspot.nycbustracker.R;

/**
 * The launcher screen: a pager holding the Nearby and Favorites pages.
 */
public class MainActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// Any position other than 0 falls through to Favorites, so a third page needs both
				// this branch and getCount changed.
				if (position == 0) return NearbyFragment.newInstance();
				return FavoriteFragment.newInstance();
			}

			@Override
			public int getCount() {
				return 2;
			}
		});
	}
}
