/*
 * Lists the fair's services from the app configuration in a divided vertical list and opens a
 * tapped service's link through MainActivity. The list is built once in onCreateView, and clicks
 * come back through the IListContent listener.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.ListContentRecyclerViewAdapter;
import com.misalia.messefrankfurt.ui.decoration.DividerDecoration;

import java.util.ArrayList;

public class ServicesFragment extends AbstractBaseFragment implements IListContent.OnClickListener {
    private ListContentRecyclerViewAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private ArrayList<FairConfiguration.Service> mSerivces;

    public static ServicesFragment newInstance() {
        return new ServicesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A missing app or configuration leaves mSerivces null, and the list then stays without an
        // adapter and shows nothing.
        MesseFrankfurtApp app = getFairApp();
        if(app != null) {
            FairConfiguration config = app.getFairConfiguration();
            if(config != null) {
                mSerivces = config.getServices();
            }
        }

        View view = inflater.inflate(R.layout.fragment_services, container, false);
        mRecyclerView = view.findViewById(R.id.servicesList);

        DividerDecoration dividerDecoration = new DividerDecoration.Builder(getLifecycleActivity())
                .setHeight(R.dimen.line_width)
                .setColorResource(R.color.divider)
                .build();

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getLifecycleActivity()));
        // Index 0 places the divider first among any item decorations.
        mRecyclerView.addItemDecoration(dividerDecoration, 0);


        if(mSerivces != null) {
            // Copied into a list of IListContent because the shared adapter takes that element
            // type.
            ArrayList<IListContent> items = new ArrayList<IListContent>(mSerivces);
            mAdapter = new ListContentRecyclerViewAdapter(app, items, this, R.layout.list_item_service);
            mRecyclerView.setAdapter(mAdapter);
        }

        return view;
    }

    @Override
    public int getFragmentType() {
        return TYPE_MAIN;
    }



    @Override
    public String getTitle(MainActivity mainActivity) {
        return mainActivity.getString(R.string.menu_entry_services);
    }

    /**
     * Clicks that carry a command and value are ignored; only the plain item click below acts.
     */
    @Override
    public void onListContentClick(String command, String value, IListContent listContent) {
        // nothing
    }

    @Override
    public void onListContentClick(IListContent listContent) {
        // Acts only on Service items in a MainActivity. The link is tracked with the service's key
        // only when openLink reports success; otherwise a toast shows the service title and URL.
        if(listContent instanceof FairConfiguration.Service) {
            FairConfiguration.Service service = (FairConfiguration.Service) listContent;
            String url = service.getUrl();
            if (getLifecycleActivity() instanceof MainActivity) {
                boolean success = ((MainActivity) getLifecycleActivity()).openLink(url, service.getTitle());

                if (success) {
                    ((MainActivity) getLifecycleActivity()).trackExternalLink(service.getTrackingKey());
                } else {
                    Toast.makeText(getLifecycleActivity(), getString(R.string.error_message, service.getTitle(), url), Toast.LENGTH_SHORT).show();
                }
            }
        }

    }
}
