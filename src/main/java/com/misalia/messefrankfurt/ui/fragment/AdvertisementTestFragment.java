/*
 * Lists several ad slot names in a divided RecyclerView on a main screen titled "Advertisement
 * Test"; onCreateView inflates the layout, sets up the list and then attaches the adapter through
 * createBanner.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.AdvertisementBannerAdapter;
import com.misalia.messefrankfurt.ui.decoration.DividerDecoration;

import java.util.ArrayList;
import java.util.List;

public class AdvertisementTestFragment extends AbstractBaseFragment {

    private RecyclerView mBannerList;
    private AdvertisementBannerAdapter mBannerAdapter;

    public static AdvertisementTestFragment newInstance() {
        return new AdvertisementTestFragment();
    }

    @Override
    public int getFragmentType() {
        // Marks this fragment as a main screen for the hosting activity.
        return TYPE_MAIN;
    }

    @Override
    public String getTitle(MainActivity mainActivity) {
        return "Advertisement Test";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_advertisement_test, container, false);

        mBannerList = v.findViewById(R.id.bannerList);
        // Items may differ in height, so the list is not told its size is fixed.
        mBannerList.setHasFixedSize(false);
        mBannerList.setLayoutManager(new LinearLayoutManager(getLifecycleActivity()));
        // Without a context the list is still built, just with no divider lines.
        if (getContext() != null) {
            DividerDecoration dividerItemDecoration = new DividerDecoration.Builder(getContext())
                    .setHeight(R.dimen.line_width)
                    .setColorResource(R.color.divider)
                    .build();
            mBannerList.addItemDecoration(dividerItemDecoration);
        }

        createBanner();

        return v;
    }

    /**
     * Builds the adapter only on the first call and sets it on each new list. The list holds
     * resource entry names rather than the integer values, for example "ad_news" for
     * R.integer.ad_news.
     */
    private void createBanner() {
        // Reusing the adapter keeps its data when the view is recreated while the fragment
        // survives.
        if (mBannerAdapter == null) {
            List<String> adIds = new ArrayList<String>();
            adIds.add(getResources().getResourceEntryName(R.integer.ad_dashboard));
            adIds.add(getResources().getResourceEntryName(R.integer.ad_downloads));
            adIds.add(getResources().getResourceEntryName(R.integer.ad_events));
            adIds.add(getResources().getResourceEntryName(R.integer.ad_ground_plan));
            adIds.add(getResources().getResourceEntryName(R.integer.ad_news));
            adIds.add(getResources().getResourceEntryName(R.integer.ad_exhibitor_list));
            adIds.add(getResources().getResourceEntryName(R.integer.ad_session_contacts));
            adIds.add(getResources().getResourceEntryName(R.integer.ad_sessions));
            adIds.add(getResources().getResourceEntryName(R.integer.ad_watchlist));
            // The adapter gets the app object and the nine entry names, in the order added here.
            mBannerAdapter = new AdvertisementBannerAdapter(getFairApp(), adIds);
        }
        // Runs on every onCreateView, since each inflation makes a new RecyclerView that needs the
        // adapter.
        mBannerList.setAdapter(mBannerAdapter);
    }
}
