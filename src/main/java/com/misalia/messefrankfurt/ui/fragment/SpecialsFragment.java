/*
 * The specials list is built once in onCreateView from DataModelManager's specials, shown with
 * ListContentRecyclerViewAdapter and divided by DividerDecoration. Clicks come back through
 * onListContentClick. A special with a link is opened and tracked; any other is written into the
 * stored exhibitor filter before the exhibitor list is shown.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.model.ExhibitorFilter;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.Special;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.ListContentRecyclerViewAdapter;
import com.misalia.messefrankfurt.ui.decoration.DividerDecoration;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The dashboard's "specials" screen: lists the fair's specials. A special with a link opens it;
 * any other shows the exhibitor list filtered by that special.
 */
public class SpecialsFragment extends AbstractBaseFragment implements IListContent.OnClickListener {

    public static SpecialsFragment newInstance() {
        return new SpecialsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the services layout and its list id.
        View view = inflater.inflate(R.layout.fragment_services, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.servicesList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getLifecycleActivity()));
        // Index 0 puts the divider before any other decoration. No padding is set, so the line
        // spans the list's inner width.
        recyclerView.addItemDecoration(new DividerDecoration.Builder(getLifecycleActivity())
                .setHeight(R.dimen.line_width)
                .setColorResource(R.color.divider)
                .build(), 0);

        DataModelManager model = getDataModelManager();
        // LinkedHashMap values keep insertion order, so rows follow the order the specials were
        // stored in. With no model or no specials, no adapter is set and the list stays empty.
        LinkedHashMap<String, Special> specials = model != null ? model.getSpecials() : null;
        if (specials != null) {
            ArrayList<IListContent> items = new ArrayList<IListContent>(specials.values());
            recyclerView.setAdapter(new ListContentRecyclerViewAdapter(getFairApp(), items, this, R.layout.list_item_special));
        }
        return view;
    }

    @Override
    public String getTitle(MainActivity activity) {
        FairConfiguration config = activity.getFairConfiguration();
        // Null when no fair configuration is loaded.
        return config != null ? config.getTitle("specials") : null;
    }

    @Override
    public void onListContentClick(IListContent content) {
        // Only Special rows react; other content is ignored.
        if (!(content instanceof Special)) {
            return;
        }
        Special special = (Special) content;
        if (!TextUtils.isEmpty(special.getLink())) {
            // Tracking is only done when openLink reports that the link was opened.
            if (openLink(special.getLink(), special.getName())) {
                trackExternalLink(special.getLink());
            }
        } else {
            DataModelManager model = getDataModelManager();
            if (model != null) {
                // The shared filter is changed in place and its other settings are kept. It is
                // stored before the switch, so the stored filter already holds the special when
                // the exhibitor list opens.
                ExhibitorFilter filter = model.getExhibitorFilter();
                filter.setSpecialId(special.getId());
                filter.setSpecialDisplay(special.getName());
                model.storeExhibitorFilter();
                // Nothing happens at all when the model is null.
                showFragment(ExhibitorListFragment.class, null);
            }
        }
    }

    @Override
    public void onListContentClick(String command, String value, IListContent content) {
        // no command rows here
    }
}
