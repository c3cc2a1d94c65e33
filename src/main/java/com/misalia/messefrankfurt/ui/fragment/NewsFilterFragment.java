/*
 * Builds a modal screen of checkbox rows, one for each news type in the fair configuration's type
 * order that has a known name. Each checkbox starts from the shared news filter held by the data
 * model manager, and every toggle writes the new value into that filter and stores it at once. The
 * apply button stores once more and leaves the screen through the activity's back handling.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.CompoundButtonCompat;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.NewsFilter;
import com.misalia.messefrankfurt.ui.activity.MainActivity;

import java.util.Iterator;

public class NewsFilterFragment extends AbstractBaseFragment implements View.OnClickListener {

    private TextView mFilterButton;
    private LinearLayout mFilterLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_news_filter, container, false);
        mFilterLayout = (LinearLayout) rootView.findViewById(R.id.layoutFilter);
        MesseFrankfurtApp messeFrankfurtApp = getFairApp();

        FairConfiguration fairConfiguration = null;

        if (messeFrankfurtApp != null) {
            fairConfiguration = messeFrankfurtApp.getFairConfiguration();
        }

        if (fairConfiguration != null) {
            // Rows follow the configured order; types without a name resource are skipped, and a
            // type listed twice gets two rows.
            Iterator<String> iterator = fairConfiguration.getTypeOrder().iterator();
            while (iterator.hasNext()) {

                String type = iterator.next();

                // Both lookups cover the same six types, so any row that passes the name check
                // also has an icon.
                int nameResId = getNameResId(type);
                int iconResId = getIconResId(type);

                if (nameResId != 0) {
                    View filterView = inflater.inflate(R.layout.list_item_news_filter, mFilterLayout, false);
                    setupFilter(filterView, type, nameResId, iconResId);
                    mFilterLayout.addView(filterView);
                }
            }
        }

        mFilterButton = (TextView) rootView.findViewById(R.id.filterApplyButton);
        mFilterButton.setBackgroundColor(getHighlightColor());
        mFilterButton.setOnClickListener(this);
        return rootView;
    }

    private void setupFilter(View view, String type, int nameResId, int iconResId) {
        TextView nameTextView = (TextView) view.findViewById(R.id.name);

        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.check);
        // Rows share one view id, so the checked state comes from the stored filter only.
        checkBox.setSaveEnabled(false);
        // Tapping anywhere on the row flips the checkbox, which goes through the change listener
        // below and so updates and stores the filter.
        view.setOnClickListener(v -> {
            checkBox.setChecked(!checkBox.isChecked());
        });
        nameTextView.setText(nameResId);
        nameTextView.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);

        // Set before the listener is attached, so loading the stored state does not trigger a
        // store.
        checkBox.setChecked(getFilter().isFilter(type));
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            getFilter().setFilter(type, isChecked);
            storeFilter();
        });

        CompoundButtonCompat.setButtonTintList(checkBox, getColorStateList());
    }

    /**
     * Returns 0 for an unrecognised type, which onCreateView takes as the signal to skip that row.
     */
    private int getNameResId(String type) {
        if ("facebook".equals(type)) return R.string.news_facebook;
        if ("xing".equals(type)) return R.string.news_xing;
        if ("youtube".equals(type)) return R.string.news_youtube;
        if ("instagram".equals(type)) return R.string.news_instagram;
        if ("pinterest".equals(type)) return R.string.news_pinterest;
        if ("twitter".equals(type)) return R.string.news_twitter;
        return 0;
    }

    private int getIconResId(String type) {
        if ("facebook".equals(type)) return R.drawable.ic_news_facebook;
        if ("xing".equals(type)) return R.drawable.ic_news_xing;
        if ("youtube".equals(type)) return R.drawable.ic_news_youtube;
        if ("instagram".equals(type)) return R.drawable.ic_news_instagram;
        if ("pinterest".equals(type)) return R.drawable.ic_news_pinterest;
        if ("twitter".equals(type)) return R.drawable.ic_news_twitter;
        return 0;
    }

    /**
     * Only the apply button is handled; each toggle was already stored, so this store repeats the
     * current state before leaving.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.filterApplyButton:
                storeFilter();
                getLifecycleActivity().onBackPressed();
                break;
        }
    }

    private void storeFilter() {
        DataModelManager dataModelManager = getDataModelManager();
        if (dataModelManager != null) {
            dataModelManager.storeNewsFilter();
        }
    }

    /**
     * Without a data model manager a new filter is returned on each call, so changes made to it
     * are not kept and storeFilter has nothing to store.
     */
    public NewsFilter getFilter() {
        DataModelManager dataModelManager = getDataModelManager();
        if (dataModelManager != null) {
            return dataModelManager.getNewsFilter();
        }
        return new NewsFilter();
    }

    public static NewsFilterFragment newInstance() {
        return new NewsFilterFragment();
    }

    @Override
    public String getTitle(MainActivity mainActivity) {
        return mainActivity.getString(R.string.news_filter_title);
    }

    /**
     * Marks this screen as modal for the base fragment's handling.
     */
    @Override
    public int getFragmentType() {
        return TYPE_MODAL;
    }

}
