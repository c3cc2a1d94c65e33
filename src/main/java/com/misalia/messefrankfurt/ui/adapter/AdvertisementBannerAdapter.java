/*
 * Shows one ad banner per id string. Each id is used both as the row label and as the name of an
 * integer resource whose value becomes the ad view's master tag id. Binding a row sets up and
 * loads its ad and logs whether it loaded.
 */
package com.misalia.messefrankfurt.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixridor.sdk.interfaces.AdListener;
import com.ixridor.sdk.pub.views.AdInline;
import com.ixridor.sdk.utils.SmartAdSize;
import com.misalia.messefrankfurt.R;

import java.util.List;

public class AdvertisementBannerAdapter extends RecyclerView.Adapter<AdvertisementBannerAdapter.ViewHolder> {


    private final Context mContext;
    private final List<String> mIds;
    /**
     * Filled lazily on the first lookup that has a context, then reused.
     */
    private Resources mResources;


    public AdvertisementBannerAdapter(Context context, List<String> ids) {
        mContext = context;
        mIds = ids;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_advertisement_banner, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final String id = mIds.get(position);
        holder.mName.setText(id);

        holder.mAdView.setAdSize(new SmartAdSize());
        // getMasterTagId reads the adapter's own context, not the parent's.
        holder.mAdView.setMasterTagId(getMasterTagId(mContext, id));

        holder.mAdView.setListener(new AdListener() {
            @Override
            public void onAdLoadSuccess(AdInline adView) {
                Log.d("AdUpdate", "Test Adapter Success: " + id);

            }

            @Override
            public void onAdLoadFail(AdInline adView, String error) {
                Log.d("AdUpdate", "Test Adapter Error: " + id);

            }
        });

        // loadAd runs again each time a recycled holder is rebound.
        holder.mAdView.loadAd();
        holder.mAdView.onResume();
    }

    /**
     * Looks up the id as an "integer" resource in the app's package. It returns -1 when there are
     * no resources or no resource has that name, since getIdentifier returns 0 for a missing one.
     */
    public int getMasterTagId(Context context, String id) {
        if (mResources == null && context != null) {
            mResources = context.getResources();
        }
        if (mResources != null) {
            int resId = mResources.getIdentifier(id, "integer", context.getPackageName());
            if (resId != 0) {
                return mResources.getInteger(resId);
            }
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        return mIds.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        private final TextView mName;
        private final AdInline mAdView;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mName = view.findViewById(R.id.name);
            mAdView = view.findViewById(R.id.ad_view);
        }

    }
}
