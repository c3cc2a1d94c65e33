/*
 * Hosts two pages, all nearby messages and pinned beacons, in a ViewPager with a tab strip colored
 * from the fair theme. Every page selection, plus the first page at creation, is passed to
 * trackPage, and location permission is requested when MainActivity is the host. On each resume
 * under MainActivity the pager gets a new adapter with fresh page fragments, and the page index
 * saved in onPause is selected again.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.Manifest;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.FragmentViewPagerAdapter;

public class NearTabsFragment extends AbstractBaseFragment {

    private FragmentViewPagerAdapter mAdapter;
    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    /**
     * Page index saved in onPause and restored by createTabs; 0 selects the all-messages page.
     */
    private int position = 0;

    public static NearTabsFragment newInstance() {
        NearTabsFragment fragment = new NearTabsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_near_tabs, container, false);

        mTabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        mTabLayout.setBackgroundColor(getPrimaryColor());

        int primaryForeColor = getPrimaryForeColor();
        // Keeps the foreground RGB and sets alpha to 0xa0 (160 of 255) for unselected tabs, e.g.
        // 0xffffffff becomes 0xa0ffffff; & binds tighter than |, so the old alpha is cleared
        // before the new one is set.
        int halfTransparent = primaryForeColor & 0x00ffffff | 0xa0000000;
        mTabLayout.setTabTextColors(halfTransparent, primaryForeColor);
        mTabLayout.setSelectedTabIndicatorColor(primaryForeColor);

        mViewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        mAdapter = new FragmentViewPagerAdapter(getChildFragmentManager());
        mAdapter.addFragment(NearAllFragment.newInstance(), getString(R.string.near_all_messages));
        mAdapter.addFragment(NearPinnedFragment.newInstance(), getString(R.string.near_pinned_messages));
        mViewPager.setAdapter(mAdapter);
        mTabLayout.setupWithViewPager(mViewPager);

        // Extends the tab layout's own page listener and calls super, so the tab indicator still
        // follows swipes.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout) {
            @Override
            public void onPageSelected(int i) {
                super.onPageSelected(i);
                if (mAdapter != null && mAdapter.getCount() > i)
                    trackPage(mAdapter.getItem(i));
            }
        });

        // ViewPager does not report the initial page through onPageSelected, so the first page is
        // tracked here.
        if (mAdapter != null && mAdapter.getCount() > 0)
            trackPage(mAdapter.getItem(0));

        if (getLifecycleActivity() instanceof MainActivity)
            ((MainActivity) getLifecycleActivity()).askForPermission(
                    Manifest.permission.ACCESS_FINE_LOCATION, MainActivity.PERMISSION_REQUEST_BLUETOOTH,
                    getString(R.string.permission_denied_title),
                    getString(R.string.permission_location_info));

        return rootView;
    }

    /**
     * Replaces the adapter with new page fragments, then selects the saved index so returning to
     * the screen keeps the last tab.
     */
    private void createTabs() {
        mAdapter = new FragmentViewPagerAdapter(getChildFragmentManager());
        mAdapter.addFragment(NearAllFragment.newInstance(), getString(R.string.near_all_messages));
        mAdapter.addFragment(NearPinnedFragment.newInstance(), getString(R.string.near_pinned_messages));
        if (mViewPager != null) {
            mViewPager.setAdapter(mAdapter);
            mViewPager.setCurrentItem(mViewPager.getCurrentItem());
            mViewPager.setCurrentItem(position);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getLifecycleActivity() instanceof MainActivity) {
            createTabs();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mViewPager != null) {
            // Saved here so the next createTabs in onResume can restore the tab.
            position = mViewPager.getCurrentItem();
        }
    }

    @Override
    public String getTitle(MainActivity mainActivity) {
        FairConfiguration fairConfiguration = mainActivity.getFairConfiguration();
        if (fairConfiguration != null) {
            // Returns null when no fair configuration is loaded.
            return fairConfiguration.getTitle("near");
        }
        return null;
    }
}
