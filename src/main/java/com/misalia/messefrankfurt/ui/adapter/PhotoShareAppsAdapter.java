/*
 * Lists apps that can receive a share, showing each ResolveInfo's icon and label as loaded through
 * the given PackageManager. A tap on a row sends that app's ResolveInfo to the
 * OnShareAppClickedListener. updateItems can swap in a new list later, which triggers a full
 * rebind.
 */
package com.misalia.messefrankfurt.ui.adapter;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.R;

import java.util.List;

public class PhotoShareAppsAdapter extends RecyclerView.Adapter<PhotoShareAppsAdapter.ViewHolder> {

    private List<ResolveInfo> mAppInfos;
    private final PackageManager mPackageManager;
    private final OnShareAppClickedListener mListener;

    public PhotoShareAppsAdapter(List<ResolveInfo> appInfos, PackageManager packageManager, OnShareAppClickedListener listener) {
        mAppInfos = appInfos;
        mPackageManager = packageManager;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_share, parent, false);
        return new ViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Without a PackageManager the row is left unbound, because icons and labels can't be
        // loaded.
        if (mPackageManager != null) {
            final ResolveInfo app = mAppInfos.get(position);
            holder.icon.setImageDrawable(app.loadIcon(mPackageManager));
            holder.label.setText(app.loadLabel(mPackageManager));
            holder.itemView.setOnClickListener(view -> mListener.onShareAppClicked(app));
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mAppInfos != null? mAppInfos.size():0;
    }

    /**
     * A new list is taken only when there is none yet or its size differs. A list of the same size
     * is ignored even if its apps differ, and no change notification is sent in that case.
     */
    public void updateItems(List<ResolveInfo> appInfos) {
        if (mAppInfos == null || mAppInfos.size() != appInfos.size()) {
            mAppInfos = appInfos;
            notifyDataSetChanged();
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView label;

        ViewHolder(LinearLayout view) {
            super(view);
            icon = view.findViewById(R.id.appIcon);
            label = view.findViewById(R.id.appLabel);
        }
    }

    public interface OnShareAppClickedListener {
        void onShareAppClicked(ResolveInfo clickedApp);
    }

}
