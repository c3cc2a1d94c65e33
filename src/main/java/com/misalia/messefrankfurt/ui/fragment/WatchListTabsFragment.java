/*
 * Shows the watch list as swipeable tabs, keeps the chosen tab across pauses, syncs the list on
 * pull-to-refresh and exports it as a share intent. onCreateView restores the saved tab index from
 * settings and may prompt for login after an app version change. onResume rebuilds the tabs:
 * exhibitors always, plus events and sessions when the fair configuration enables them. onPause
 * writes the current index back. A sync runs startSync, then onSynchronize and the DataSyncManager
 * callback, and each path ends by notifying the registered OnPullToRefreshSyncListener objects
 * with start and end messages.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.manager.DataSyncManager;
import com.misalia.messefrankfurt.manager.FavoriteManager;
import com.misalia.messefrankfurt.manager.SettingsManager;
import com.misalia.messefrankfurt.model.Event;
import com.misalia.messefrankfurt.model.Exhibitor;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.IEvent;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.WatchListItem;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.FragmentViewPagerAdapter;
import com.misalia.messefrankfurt.utils.FileUtils;
import com.misalia.messefrankfurt.utils.TintUtils;
import com.misalia.messefrankfurt.utils.ZipUtil;
import com.misalia.messefrankfurt.widget.PullToRefreshRecyclerview;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the pull-down target for its child lists: a pull calls startSync, and the children can
 * follow progress by registering as OnPullToRefreshSyncListener.
 */
public class WatchListTabsFragment extends AbstractAdFragment implements PullToRefreshRecyclerview.OnPullDownToSyncListener {


	/**
	 * Index of the tab to show. It is loaded from the "favorites_tab" setting in onCreateView,
	 * applied in createTabs and saved again in onPause.
	 */
	private int position = 0;
	private FragmentViewPagerAdapter mAdapter;
	private TabLayout mTabLayout;
	private ViewPager mViewPager;

	public WatchListTabsFragment() {
	}

	public static WatchListTabsFragment newInstance() {
		WatchListTabsFragment fragment = new WatchListTabsFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		MesseFrankfurtApp app = getFairApp();
		if (app != null && getLifecycleActivity() != null) {
			SettingsManager sManager = app.getSettingsManager();
			if (sManager != null) {
				position = sManager.getIntValue("favorites_tab");
				try {
					// The login prompt appears only when the installed versionName differs from
					// the stored "versioncode" (or none is stored) and the user is logged out. The
					// new version is stored whether or not the prompt showed, so it appears at
					// most once per installed version.
					PackageInfo pInfo = getLifecycleActivity().getPackageManager().getPackageInfo(getLifecycleActivity().getPackageName(), 0);
					String version = pInfo.versionName;
					Log.e("Versionscode", version);
					String storedNote = sManager.getStringValue("versioncode");

					Log.e("VersionscodeStored", String.valueOf(storedNote));
					if (version != null && (storedNote == null || !storedNote.equals(version))) {
						if(!isLoggedIn()){
							showLoginPopup();}
						sManager.storeStringValue("versioncode", version);
					}
				} catch (PackageManager.NameNotFoundException e) {
					Log.e("NameNotFoundException", String.valueOf(e));
					e.printStackTrace();
				}

			}
		}
		View root = inflater.inflate(R.layout.fragment_watchlist_tabs, container, false);
		mTabLayout = root.findViewById(R.id.tabs);
		mTabLayout.setBackgroundColor(getPrimaryColor());
		int primaryForeColor = getPrimaryForeColor();
		// Unselected tabs keep the RGB of the fore color but force alpha to 0xA0 (160 of 255). For
		// example, white 0xFFFFFFFF becomes 0xA0FFFFFF, while the selected tab uses the full
		// color.
		mTabLayout.setTabTextColors(0xA0000000 | (0xFFFFFF & primaryForeColor), primaryForeColor);
		mTabLayout.setSelectedTabIndicatorColor(primaryForeColor);
		mViewPager = root.findViewById(R.id.viewpager);
		mTabLayout.setupWithViewPager(mViewPager);

		// Calling super keeps the TabLayout in step with swipes, and each newly selected page is
		// also tracked; the count check avoids asking the adapter for an index it lacks.
		mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout) {
			@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);
				if (mAdapter != null && mAdapter.getCount() > position) {
					trackPage(mAdapter.getItem(position));
				}
			}
		});

		initAdView(root.findViewById(R.id.adContainer));

		return root;
	}

	/**
	 * Called on every resume, so a new adapter is built each time. Tab order is exhibitors, then
	 * events, then sessions, so the index of the sessions tab depends on whether events are
	 * enabled.
	 */
	private void createTabs() {
		FairConfiguration fc = getFairConfiguration();

		mAdapter = new FragmentViewPagerAdapter(getChildFragmentManager());
		mAdapter.addFragment(WatchlistExhibitorFragment.newInstance(), getString(R.string.label_exhibitor));
		if (fc != null && fc.isDashboardItemEnabled("events")) {
			mAdapter.addFragment(WatchlistEventFragment.newInstance(), getString(R.string.label_events));
		}
		if (fc != null && fc.isDashboardItemEnabled("sessions")) {
			mAdapter.addFragment(WatchlistSessionFragment.newInstance(), getString(R.string.favorites_sessions));
		}

		if (mViewPager != null) {
			mViewPager.setAdapter(mAdapter);
		}

		// ViewPager raises onPageSelected only when the page really changes, so if the pager
		// already shows the saved index, the page is tracked here instead of by the listener.
		if (mViewPager.getCurrentItem() != position) {
			mViewPager.setCurrentItem(position);
		} else {
			trackPage(mAdapter.getItem(position));
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// The menu is offered only while the fragment is resumed; onPause withdraws it.
		setHasOptionsMenu(true);

		// Tabs are built only when the host is MainActivity.
		if (getLifecycleActivity() instanceof MainActivity) {
			createTabs();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		setHasOptionsMenu(false);
		if (mViewPager != null) {
			// The visible tab is persisted so the next onCreateView can restore it.
			position = mViewPager.getCurrentItem();
			MesseFrankfurtApp app = getFairApp();
			if (app != null) {
				SettingsManager sManager = app.getSettingsManager();
				if (sManager != null) {
					sManager.storeIntValue("favorites_tab", position);
				}
			}
		}
	}

	@Override
	public String getTitle(MainActivity activity) {
		FairConfiguration fc = activity.getFairConfiguration();
		return fc != null ? fc.getTitle("watch_list") : null;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.watchlist_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
		TintUtils.tintAllIcons(menu, getPrimaryForeColor());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.options_account_sync) {
			showMyAccount();
		} else if (item.getItemId() == R.id.options_sendto) {
			exportWatchList();
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Does nothing unless the app and both managers exist. A logged-out user gets the login popup
	 * plus a start/end pair with the login message, so listeners always see the start before the
	 * end. Without a network the end message reports no connection.
	 */
	protected void onSynchronize() {
		MesseFrankfurtApp fairApp = getFairApp();
		SettingsManager sManager = fairApp != null ? fairApp.getSettingsManager() : null;
		DataSyncManager dataSyncManager = fairApp != null ? fairApp.getDataSyncManager() : null;

		if (fairApp != null && sManager != null && dataSyncManager != null) {
			if (isLoggedIn()) {
				pullToRefreshSyncStarted(getString(R.string.watchlist_sync));

				if (fairApp != null && fairApp.isNetworkAvailable()) {
					trackAction("contact_mf", "ECOM_5", "synchronization_myaccount");

					dataSyncManager.synchronizeWatchList(new DataSyncManager.DataSyncCallback<String>() {
						@Override
						public void onError(com.misalia.messefrankfurt.model.Error error) {
							// A null error maps to code 0 and an empty message.
							int errorCode = error != null ? error.getCode() : 0;
							String errorMsg = error != null ? error.getMessage() : "";
							onSyncResponse(errorCode, errorMsg);
						}

						@Override
						public void onSuccess(String result) {
							// getString needs an attached fragment, so a success that arrives
							// after detach is dropped.
							if(isAdded()) {
								onSyncResponse(0, getString(R.string.watchlist_sync_success));
							}
						}
					});
				} else {
					onItemsLoadComplete(getString(R.string.watchlist_alert_no_connection));
				}
			} else {
				showLoginPopup();
				pullToRefreshSyncStarted(null);
				onItemsLoadComplete(getString(R.string.watchlist_login_msg));
			}
		}
	}

	/**
	 * Only the message reaches the listeners; success and failure both end the sync the same way.
	 */
	private void onSyncResponse(int errorCode, String msg) {
		onItemsLoadComplete(msg);
	}

	/**
	 * Listeners are only notified while the fragment is added, so a callback after detach leaves
	 * isSyncing true.
	 */
	private void onItemsLoadComplete(final String msg) {
		if(isAdded()) {
			pullToRefreshSyncEnded(msg);
		}
	}

	private void showMyAccount() {
		MyAccountFragment fragment = MyAccountFragment.newInstance();
		fragment.setFragmentType(TYPE_MODAL);
		showFragment(fragment);
	}

	/**
	 * Reports false when the app or its settings are unavailable.
	 */
	private boolean isLoggedIn() {
		MesseFrankfurtApp fairApp = getFairApp();
		SettingsManager settings = fairApp != null ? fairApp.getSettingsManager() : null;

		return settings != null ? settings.getBooleanValue("myacount_loggedin") : false;
	}

	/**
	 * A dialog the user cannot dismiss by tapping outside it. Its positive button opens the
	 * account screen modally.
	 */
	private void showLoginPopup() {

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogCustom);
		builder.setMessage(R.string.watchlist_login_msg).setCancelable(false);
		builder.setPositiveButton(getString(R.string.myaccount_login).toUpperCase(), (dlg, which) -> showLogin());
		builder.setNegativeButton(R.string.cancel, (dlg, which) -> dlg.cancel());
		AlertDialog alert = builder.create();
		alert.show();

		// getButton returns the buttons only after show(), so the colors are set after showing.
		// They change only when a non-transparent highlight color exists.
		Button btnYes = alert.getButton(DialogInterface.BUTTON_POSITIVE);
		Button btnNo = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
		if (btnYes != null && getHighlightColor() != Color.TRANSPARENT && btnNo != null) {
			btnYes.setTextColor(getHighlightColor());
			btnNo.setTextColor(getHighlightColor());
		}
	}

	private void showLogin() {
		MyAccountFragment fragment = MyAccountFragment.newInstance();
		fragment.setFragmentType(TYPE_MODAL);
		showFragment(fragment);
	}

	@Override
	public void startSync() {
		onSynchronize();
	}

	//***********************************************************************************************
	// OnPullToRefreshSyncListener
	//***********************************************************************************************

	public interface OnPullToRefreshSyncListener {
		void startSync(String msg);

		void endSync(String msg);
	}

	/**
	 * Created lazily on first registration; isSyncing reflects the last start or end notification.
	 */
	private ArrayList<OnPullToRefreshSyncListener> mOnPullToRefreshSyncListenerList;
	private boolean isSyncing;

	/**
	 * Duplicates are not filtered, so a listener added twice is notified twice.
	 */
	public void addOnPullToRefreshSyncListener(OnPullToRefreshSyncListener listener) {
		if (mOnPullToRefreshSyncListenerList == null) {
			mOnPullToRefreshSyncListenerList = new ArrayList<>();
		}
		mOnPullToRefreshSyncListenerList.add(listener);
	}

	public void removeOnPullToRefreshListener(OnPullToRefreshSyncListener listener) {
		if (mOnPullToRefreshSyncListenerList != null) {
			mOnPullToRefreshSyncListenerList.remove(listener);
		}
	}

	/**
	 * Listeners are called in registration order on the calling thread.
	 */
	public void pullToRefreshSyncStarted(String msg) {
		isSyncing = true;
		if (mOnPullToRefreshSyncListenerList != null && mOnPullToRefreshSyncListenerList.size() > 0) {
			for (OnPullToRefreshSyncListener listener : mOnPullToRefreshSyncListenerList) {
				listener.startSync(msg);
			}
		}
	}

	public void pullToRefreshSyncEnded(String msg) {
		isSyncing = false;
		if (mOnPullToRefreshSyncListenerList != null && mOnPullToRefreshSyncListenerList.size() > 0) {
			for (OnPullToRefreshSyncListener listener : mOnPullToRefreshSyncListenerList) {
				listener.endSync(msg);
			}
		}
	}

	public boolean isSyncing() {
		return isSyncing;
	}

	/**
	 * Collects favorite exhibitors, then favorite events, into a zip of their attachments and an
	 * HTML summary, then hands both to a share chooser. Nothing happens if the activity, managers
	 * or configuration are missing.
	 */
	private void exportWatchList() {
		FavoriteManager favoriteManager = MesseFrankfurtApp.getFavoriteManager(getLifecycleActivity());
		DataModelManager modelManager = MesseFrankfurtApp.getDataModelManager(getLifecycleActivity());

		FairConfiguration fc = getFairConfiguration();
		if (getLifecycleActivity() != null && favoriteManager != null && modelManager != null && fc != null) {
			String fairTitle = fc.getTitle();
			File root = FileUtils.getDir(getLifecycleActivity(), "temp");
			// The archive is named after the fair title; a title "Expo" gives "Expo.zip" in the
			// temp directory.
			File filePath = new File(root, String.format("%s.zip", fairTitle));
			ZipUtil zip = new ZipUtil(filePath);
			StringBuilder sb = new StringBuilder();
			int attachments = 0;

			List<Exhibitor> exhibitors = WatchlistExhibitorFragment.getFavorites(favoriteManager, modelManager);
			if (exhibitors.size() > 0) {
				String title = getString(R.string.label_exhibitor);
				sb.append(String.format("<p><b>%s</b></p>", title));
				for (IListContent content : exhibitors) {
					WatchListItem item = favoriteManager.getWatchListItem(content);
					// Links the stored watch-list entry to its content before the zip and
					// formatter read it.
					item.setItem(content);

					// addWatchListItem returns a number that is summed here; the zip is attached
					// only if the total ends above zero.
					attachments += zip.addWatchListItem(getLifecycleActivity(), title, item);

					String data = formatExhibitor(content.getItem(), item.isVisited(), item.getNote());
					if (!TextUtils.isEmpty(data)) {
						// Blank results from the formatter are skipped.
						sb.append(String.format("<li><ul>%s</ul></li>", data));
					}
				}
			}

			List<IEvent> events = WatchlistEventFragment.getFavorites(favoriteManager, modelManager);
			if (events.size() > 0) {
				String title = getString(R.string.label_events);
				sb.append(String.format("<p><b>%s</b></p>", title));
				for (IListContent content : events) {
					WatchListItem item = favoriteManager.getWatchListItem(content);
					item.setItem(content);

					attachments += zip.addWatchListItem(getLifecycleActivity(), title, item);

					String data = formatEvent(content.getItem(), item.isVisited(), item.getNote());
					if (!TextUtils.isEmpty(data)) {
						sb.append(String.format("<li><ul>%s</ul></li>", data));
					}
				}
			}

			// Closed before sharing so the receiving app reads a complete archive.
			zip.close();

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/html");
			if (attachments > 0) {
				Uri attachment = FileUtils.getFileProviderUri(getLifecycleActivity(), filePath);
				intent.putExtra(Intent.EXTRA_STREAM, attachment);
			}
			// Lets the receiving app read the file-provider URI of the archive.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			intent.putExtra(Intent.EXTRA_SUBJECT, fairTitle);
			// The HTML is converted to styled text so mail apps show bold headings and line
			// breaks.
			intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(sb.toString()));
			getLifecycleActivity().startActivity(intent);
		}
	}

	/**
	 * Produces, for example, "<br/>Name ✓<br/>Hall 3<br/>note<br/>", where the check mark marks a
	 * visited exhibitor and the note line appears only when non-empty. For content that is not an
	 * Exhibitor it returns an empty string.
	 */
	private String formatExhibitor(IListContent content, boolean isVisited, String note) {
		StringBuilder sb = new StringBuilder();
		if (content instanceof Exhibitor) {
			Exhibitor exhibitor = (Exhibitor) content;
			// exhibitor title
			sb.append(String.format("<br/>%s", exhibitor.getDisplayTitle()));
			if (isVisited) {
				sb.append(" ✓<br/>");
			} else {
				sb.append("<br/>");
			}

			// exhibitor location
			sb.append(String.format("%s<br/>", exhibitor.getDisplayLocation()));

			if (!TextUtils.isEmpty(note)) {
				sb.append(String.format("%s<br/>", note));
			}
		}

		return sb.toString();
	}

	private String formatEvent(IListContent content, boolean isVisited, String note) {
		StringBuilder sb = new StringBuilder();
		if (content instanceof Event) {
			Event event = (Event) content;
			// event date
			SimpleDateFormat dayOfTheWeek = new SimpleDateFormat("EEE, ");
			DateFormat shortDate = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
			sb.append(String.format("%s<br/>", dayOfTheWeek.format(event.getParsedStartDate()) + shortDate.format(event.getParsedStartDate())));

			// event info
			sb.append(String.format("%s", event.getDisplayTitle()));
			if (isVisited) {
				sb.append(" ✓<br/>");
			} else {
				sb.append("<br/>");
			}

			if (!TextUtils.isEmpty(note)) {
				sb.append(String.format("%s<br/>", note));
			}
		}

		return sb.toString();
	}

	//***********************************************************************************************
	// AbstractAdFragment
	//***********************************************************************************************

	@Override
	protected int getMasterTagId() {
		// The ad placement id for this screen comes from an integer resource.
		return getResources().getInteger(R.integer.ad_watchlist);
	}
}
