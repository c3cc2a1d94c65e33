/*
 * Lists the user's downloads from the data model manager in a RecyclerView with dividers. A
 * placeholder stays visible when there is nothing to show, and an ad view fills the ad container.
 * Tapping a MyDownloadListModel entry builds one list of its downloads followed by its videos and
 * opens MyDownloadsOverviewFragment with it. The title comes from the fair configuration's
 * "downloads" entry and the ad tag from an integer resource.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.MyDownloadListModel;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.ListContentRecyclerViewAdapter;
import com.misalia.messefrankfurt.ui.decoration.DividerDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * The Fragment shows all downloads
 */
public class MyDownloadsFragment extends AbstractAdFragment implements IListContent.OnClickListener {

	// Views
	private RecyclerView mRecyclerView;
	private LinearLayout mPlaceholderLayout;
	private TextView mPlaceholderText;
    private TextView mPlaceholderSubText;

	/**
	 * Filled once in loadItems; the adapter is built over this same list.
	 */
	private List<IListContent> mItems;
    private ListContentRecyclerViewAdapter mAdapter;
	
	/**
	 * Provides a new instance of the fragment
	 */
	public static MyDownloadsFragment newInstance() {
		return new MyDownloadsFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_my_downloads, container, false);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.exhibitor_list);
        DividerDecoration itemDecoration = new DividerDecoration.Builder(getLifecycleActivity())
                .setHeight(R.dimen.line_width)
                .setColorResource(R.color.divider)
                .build();
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getLifecycleActivity()));
        mRecyclerView.addItemDecoration(itemDecoration);

		mPlaceholderLayout = (LinearLayout) view.findViewById(R.id.placeholderLayout);
		mPlaceholderText = (TextView) view.findViewById(R.id.placeholderTitle);
        mPlaceholderText.setTextColor(getHighlightColor());
		mPlaceholderSubText = (TextView) view.findViewById(R.id.placeholderSubtitle);
        mPlaceholderSubText.setTextColor(getHighlightColor());
		

		// Load elements
		loadItems();

		FrameLayout adContainer = (FrameLayout) view.findViewById(R.id.adContainer);
		initAdView(adContainer);

		return view;
	}

	/**
	 * Loads downloads and prepares list
	 */
	private void loadItems() {
		MesseFrankfurtApp app = getFairApp();
		if (app != null) {
			DataModelManager manager = app.getDataModelManager();
			if (manager != null) {

				mItems = manager.getMyDownloadList();
				// The cast requires the manager to return an ArrayList.
				mAdapter = new ListContentRecyclerViewAdapter(app, (ArrayList<IListContent>) mItems, this,
						R.layout.list_item_my_download);
				mRecyclerView.setAdapter(mAdapter);

				// The placeholder is hidden only when there is at least one item. With no items,
				// or with no app or manager, it stays visible.
				if (mItems.size() > 0) {
					mPlaceholderLayout.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public void onListContentClick(IListContent content) {
		if (content instanceof MyDownloadListModel) {
			MyDownloadsOverviewFragment fragment = MyDownloadsOverviewFragment.newInstance();
			MyDownloadListModel model = (MyDownloadListModel) content;
			// Copies the downloads first and appends the videos after them. For two downloads and
			// one video, the overview receives three entries in that order.
			ArrayList<IListContent> list = new ArrayList<>(model.getDownloads());
			list.addAll(model.getVideos());
			fragment.setItems(content.getDisplayTitle(), list);
			showFragment(fragment);
		}
	}

	@Override
	public void onListContentClick(String title, String url, IListContent content) {
	}

	@Override
	public String getTitle(MainActivity activity) {
		FairConfiguration configuration = activity.getFairConfiguration();
		if (configuration != null) {
			return configuration.getTitle("downloads");
		}
		// Without a fair configuration the fragment has no title.
		return null;
	}

	@Override
	protected int getMasterTagId() {
		return getResources().getInteger(R.integer.ad_downloads);
	}

	@Override
	public int getFragmentType() {
		return TYPE_DASH;
	}

}
