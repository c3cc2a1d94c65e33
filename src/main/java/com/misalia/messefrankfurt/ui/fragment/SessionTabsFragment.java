/*
 * Hosts two swipeable pages under tabs: the session list and SessionContactListFragment, coloured
 * from the theme's primary colours. onCreateView builds the pager adapter and wires the tabs. Page
 * changes, and the first page at startup, are reported through trackPage. onPause saves the
 * current page index, and createTabs in onResume rebuilds the adapter with that index only when
 * mAdapter is null.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.app.Activity;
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

public class SessionTabsFragment extends AbstractBaseFragment {

    private ViewPager mViewPager;
    private FragmentViewPagerAdapter mAdapter;
    private TabLayout mTabLayout;
    /**
     * Page index saved in onPause and reapplied when createTabs rebuilds the pager.
     */
    private int position = 0;

    public static SessionTabsFragment newInstance() {

        Bundle args = new Bundle();

        SessionTabsFragment fragment = new SessionTabsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_session_tabs, container, false);

        mTabLayout = (TabLayout) view.findViewById(R.id.tabs);
        mTabLayout.setBackgroundColor(getPrimaryColor());

        int tabIndicatorColor = getPrimaryForeColor();

        // Unselected tabs use the foreground colour's RGB with its alpha forced to 0xA0 (160 of
        // 255, about 63 % opaque); white 0xFFFFFFFF becomes 0xA0FFFFFF. The selected tab uses the
        // full colour.
        mTabLayout.setTabTextColors(0xA0000000 | (0x00FFFFFF & tabIndicatorColor), tabIndicatorColor);
        mTabLayout.setSelectedTabIndicatorColor(tabIndicatorColor);

        mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
        mAdapter = new FragmentViewPagerAdapter(getChildFragmentManager());

        //set fragments to ViewPager
        mAdapter.addFragment(SessionListFragment.newInstance(), getString(R.string.sessions_sessions));
        mAdapter.addFragment(SessionContactListFragment.newInstance(), getString(R.string.sessions_contacts));

        mViewPager.setAdapter(mAdapter);

        //set up tabLayout
        mTabLayout.setupWithViewPager(mViewPager);

        // The base listener keeps the tab strip in step with swipes; the override adds page
        // tracking.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout) {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                pageSelected(position);
            }
        });

        return view;
    }

    private void pageSelected(int position) {
        // Ignores positions beyond the adapter's page count.
        if (mAdapter != null && mAdapter.getCount() > position) {
            trackPage(mAdapter.getItem(position));
        }
    }

    private void createTabs() {
        if (mAdapter == null) {
            mAdapter = new FragmentViewPagerAdapter(getChildFragmentManager());

            // set fragments to ViewPager
            mAdapter.addFragment(SessionListFragment.newInstance(), getString(R.string.sessions_sessions));
            mAdapter.addFragment(SessionContactListFragment.newInstance(), getString(R.string.sessions_contacts));

            if (mViewPager != null) {
                mViewPager.setAdapter(mAdapter);

                mViewPager.setCurrentItem(mViewPager.getCurrentItem());
                // Reapplies the page saved in onPause on the newly built adapter.
                mViewPager.setCurrentItem(position);
            }
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // show active Tab:
        if (mViewPager.getCurrentItem() == 0) {
            // Showing the first page at startup produces no page-change callback, so that page is
            // tracked here.
            pageSelected(0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Activity activity = getLifecycleActivity();
        // Tabs are rebuilt only when the host is MainActivity.
        if (activity instanceof MainActivity) {
            createTabs();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // preserve current page even if pager is re-created:
        if (mViewPager != null) {
            position = mViewPager.getCurrentItem();
        }
    }

    @Override
    public String getTitle(MainActivity tabActivity) {
        // Uses the same "sessions" title key as the session list, and returns null without a
        // configuration.
        FairConfiguration data = tabActivity.getFairConfiguration();
        if (data != null) {
            return data.getTitle("sessions");
        }

        return null;
    }
}
