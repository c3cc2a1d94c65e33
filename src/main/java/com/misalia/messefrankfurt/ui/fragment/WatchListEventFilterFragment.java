/*
 * Runs the event filter screen for watch list events, keeping the filter in DataModelManager.
 * getFilter takes the manager's stored watch list filter on first use, or a new empty one when no
 * manager is available, and reuses it on later calls. Applying stores the filter and goes back;
 * resetting sets the manager's filter to null.
 */
package com.misalia.messefrankfurt.ui.fragment;

import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.model.WatchListEventFilter;

/**
 * Filter fragment for filtering WatchList events
 */
public class WatchListEventFilterFragment extends EventFilterFragment {

	private WatchListEventFilter mFilter;

	/**
	 * @return new instance of WatchListEventFilterFragment
	 */
	public static WatchListEventFilterFragment newInstance() {
		return new WatchListEventFilterFragment();
	}

	@Override
	protected WatchListEventFilter getFilter() {
		if (mFilter == null) {
			DataModelManager dataModelManager = getDataModelManager();
			if (dataModelManager != null) {
				mFilter = dataModelManager.getEventWatchlistFilter();
			} else {
				mFilter = new WatchListEventFilter();
			}
		}
		return mFilter;
	}

	@Override
	protected void onApplyFilter() {
		DataModelManager dataModelManager = getDataModelManager();
		if (dataModelManager != null) {
			dataModelManager.storeEventWatchListFilter();
		}

		if (getLifecycleActivity() != null) {
			getLifecycleActivity().onBackPressed();
		}
	}

	@Override
	protected void resetFilterChanges() {
		DataModelManager dataModelManager = getDataModelManager();
		if (dataModelManager != null) {
			dataModelManager.setEventWatchListFilter(null);
		}
	}
}
