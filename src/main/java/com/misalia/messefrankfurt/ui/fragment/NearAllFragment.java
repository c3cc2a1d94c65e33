package com.misalia.messefrankfurt.ui.fragment;

import android.Manifest;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.BeaconApp;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.model.BeaconListItemModel;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.BeaconCardListContentRecyclerViewAdapter;

import java.util.ArrayList;

/**
 * Fragment which contains all detected Beacons
 */
public class NearAllFragment extends AbstractBaseFragment implements BeaconApp.FairBeaconListener, View.OnClickListener {
    private RecyclerView mRecyclerView;
    private BeaconCardListContentRecyclerViewAdapter mAdapter;
    private ArrayList<BeaconListItemModel> mItems;
    private TextView mTopScroll;
    private RelativeLayout mPlaceHolderLayout;
    private TextView mPlaceHolderText, mPlaceHolderSubtitle;
    private TextView mButtonText;
    private LinearLayout mButton;

    public NearAllFragment() {
    }

    /**
     * Create a new Instance from the NearAllFragment
     * @return the new Instance
     */
    public static NearAllFragment newInstance() {
        NearAllFragment fragment = new NearAllFragment();
        // Gives the fragment an empty arguments bundle.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Inflate Fragment
        View view = inflater.inflate(R.layout.fragment_near_list, container, false);

        //Set Layout Manager to the RecyclerView
        mRecyclerView = (RecyclerView) view.findViewById(R.id.beaconList);
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getLifecycleActivity());
        mRecyclerView.setLayoutManager(layoutManager);
        //Set the Scroll listener to the RecyclerView
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                //Hide the top scroll button when the user scrolls
                if(dy > 0 || dy < 0 && mTopScroll.getVisibility() == View.VISIBLE)
                {
                    mTopScroll.setVisibility(View.GONE);
                }
            }
        });

        int highlightColor = getHighlightColor();
        int textColor = calculateTextColor(highlightColor);

        //Set the Button to scroll to the top of the RecyclerView
        mTopScroll = (TextView) view.findViewById(R.id.toTopButton);
        mTopScroll.setVisibility(View.GONE);
        mTopScroll.setTextColor(textColor);
        // The button's background must be a GradientDrawable, or this cast throws
        // ClassCastException.
        GradientDrawable bg = (GradientDrawable) mTopScroll.getBackground();
        if(bg != null) {
            bg.setColor(highlightColor);
        }
        mTopScroll.setOnClickListener(this);

        //Get the Placeholder
        mPlaceHolderLayout = (RelativeLayout) view.findViewById(R.id.placeholderLayout);
        // Hidden at first; showHidePlaceHolder at the end decides which view is visible.
        mPlaceHolderLayout.setVisibility(View.GONE);
        mPlaceHolderText = (TextView) view.findViewById(R.id.placeholderText);
        mPlaceHolderText.setTextColor(highlightColor);
        mPlaceHolderSubtitle = (TextView) view.findViewById(R.id.placeholderSubtitle);
        mPlaceHolderSubtitle.setTextColor(highlightColor);
        //Button to enable Bluetooth with a onClick Listener
        mButton = (LinearLayout) view.findViewById(R.id.activateBluettothButton);
        mButtonText = (TextView) view.findViewById(R.id.buttonText);
        mButtonText.setBackgroundColor(highlightColor);
        mButton.setOnClickListener(this);

        MesseFrankfurtApp app = getFairApp();
        //Check if the Device supports Bluetooth Low Energy
        if (app != null) {
            // Without BLE no adapter is created, so the count is 0 and the placeholder with this
            // text is shown.
            if (!app.deviceIsBleReady()) {
                mPlaceHolderText.setText(getString(R.string.near_ble_not_supported));
                mPlaceHolderSubtitle.setText(getString(R.string.near_ble_not_supported_description));
                mButton.setVisibility(View.GONE);
            } else {
                mItems = app.getDetectedBeacons();

                IListContent.OnClickListener listener = getListContentOnClickListener();
                // The adapter is built for each new view and wraps the app's detected-beacon list.
                if (mRecyclerView != null) {
                    mAdapter = new BeaconCardListContentRecyclerViewAdapter(app, mItems, listener, R.layout.fragment_near_card_layout, getHighlightColor());
                    mRecyclerView.setAdapter(mAdapter);
                }

            }
        }
        showHidePlaceHolder();
        return view;
    }

    /**
     * Set the Text for the PlaceHolder
     * @param status the status if the Bluetooth service is running
     */
    private void showBluetoothView(boolean status) {
        MesseFrankfurtApp app = getFairApp();
        if (app != null && app.deviceIsBleReady()) {
            // Defaults to true when the host is not MainActivity, so no permission text is shown
            // then.
            boolean hasPermission = true;
            if(getLifecycleActivity() instanceof MainActivity)
                hasPermission = ((MainActivity)getLifecycleActivity()).checkPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            //Check if the user has granted the location permission
            if(!hasPermission) {
                mPlaceHolderText.setText(getString(R.string.permission_location_title));
                mPlaceHolderSubtitle.setText(getString(R.string.permission_location_info));
                mButton.setVisibility(View.GONE);
            }
            //If the Bluetooth service is running show the default placeholder
            else if (status) {
                mPlaceHolderText.setText(getString(R.string.near_placeholder));
                mPlaceHolderSubtitle.setText(getString(R.string.near_placeholder_description));
                mButton.setVisibility(View.GONE);
            }
            //If the Bluetooth service is turned off show the button to enable it
            else {
                mPlaceHolderText.setText(getString(R.string.near_enable_bluetooth));
                mPlaceHolderSubtitle.setText(getString(R.string.near_enable_bluetooth_description));
                mButton.setVisibility(View.VISIBLE);
            }
        } else {
            mPlaceHolderText.setText(getString(R.string.near_ble_not_supported));
            mPlaceHolderSubtitle.setText(getString(R.string.near_ble_not_supported_description));
            mButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        //Only if the fragment is active and visible reload the Items into the RecyclerView
        if (isResumed()) {
            if (menuVisible) {
                if(mAdapter != null)
                    mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        MesseFrankfurtApp app = getFairApp();
        //If the App listen for new Beacons, no Notifications should be send. After that get new Infos about the bluetooth service and inform the user
        if (app != null && app.deviceIsBleReady()) {
            // While this screen listens for beacons, notifications are off. onPause restores both.
            app.disableNotifications();
            app.setBeaconListener(this);
            // Only a status of 1 counts as running; any other value shows the enable-Bluetooth
            // prompt.
            showBluetoothView(app.getBluetoothStatus() == 1);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        
        MesseFrankfurtApp app = getFairApp();
        //If the app not listen for new Beacons anymore, enable the new Notifications
        if (app != null && app.deviceIsBleReady()) {
            app.enableNotifications();
            app.removeBeaconListener();
        }
    }

    @Override
    public int getFragmentType() {
        return TYPE_SUB;
    }

    /**
     * Shows the PlaceHolder if the Adapter is empty, otherwise the list
     */
    private void showHidePlaceHolder() {
        // Does nothing until the views exist.
        if(mPlaceHolderLayout != null && mRecyclerView != null && mTopScroll != null) {
            int count = 0;
            if(mAdapter != null)
                count = mAdapter.getItemCount();
            // An empty list also hides the top button.
            if (count > 0) {
                mPlaceHolderLayout.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
            } else {
                mPlaceHolderLayout.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.GONE);
                mTopScroll.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows or hide the ButtonTop.
     * The ButtonTop should be visible if the last item is not completely visible and there are more than 2 Beacons
     */
    private void showHideTopScrollButton(){
        if(mRecyclerView != null && mTopScroll != null) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
            if (layoutManager != null && mAdapter != null) {
                // Example: with 5 items and last fully visible position 3, 3 < 4 and 5 > 2, so the
                // button shows. With 2 or fewer items it never shows.
                int lastVisiblePosition = layoutManager.findLastCompletelyVisibleItemPosition();
                if (lastVisiblePosition < mAdapter.getItemCount() - 1 && mAdapter.getItemCount() > 2)
                    mTopScroll.setVisibility(View.VISIBLE);
                else
                    mTopScroll.setVisibility(View.GONE);
            } else {
                mTopScroll.setVisibility(View.GONE);
            }
        }
        // Adding or removing a beacon also switches between the list and the placeholder.
        showHidePlaceHolder();
    }

    @Override
    public void addBeacon(final BeaconListItemModel item) {
        Log.i("Beacon", "Added Beacon: " + item.getId());
        //Add the Beacon to the list on the UI thread
        if(getLifecycleActivity() != null && mAdapter != null && item != null)
        {
            getLifecycleActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdapter.addItem(item);
                    showHideTopScrollButton();
                }
            });

        }
    }

    @Override
    public void removeBeacon(final BeaconListItemModel item) {
        Log.i("Fragment Exit", "Region:" + item.getId());
        //Remove the Beacon from the list on the UI thread
        if(getLifecycleActivity() != null && mAdapter != null && item != null)
        {
            getLifecycleActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdapter.removeItem(item);
                    showHideTopScrollButton();
                }
            });

        }
    }

    @Override
    public void onBluetoothStatusChange(boolean status) {
        showBluetoothView(status);
    }

    @Override
    public void onClick(View v) {
        //Scroll to the Top if the user clicks the ButtonTop and hide it
        //If the user clicks the Bluetooth Button activate the Bluetooth Service
        if(v == mTopScroll){
            mRecyclerView.smoothScrollToPosition(0);
            mTopScroll.setVisibility(View.GONE);
        } else if(v == mButton){
            MesseFrankfurtApp app = getFairApp();
            //Hide the Button
            mButton.setVisibility(View.GONE);
            if(app != null)
            {
                app.setBluetooth(true);
            }
            //Now ask for permission
            if(getLifecycleActivity() instanceof MainActivity)
                ((MainActivity)getLifecycleActivity()).askForPermission(Manifest.permission.ACCESS_FINE_LOCATION, MainActivity.PERMISSION_REQUEST_BLUETOOTH, getString(R.string.permission_denied_title), getString(R.string.permission_location_info));
        }
    }
}
