/*
 * Hosts the app's main screen: a toolbar, a navigation drawer and one fragment container whose
 * content changes with navigation. Drawer items, dashboard tiles, list item clicks, launch intents
 * and push notifications all end in showFragment(Class, Bundle). That factory creates the fragment
 * and hands it to showFragment(AbstractBaseFragment), which replaces the container and pushes a
 * back-stack entry. Each back-stack change then runs getVisibleFragment and onFragmentChanged,
 * which set the toolbar icon, drawer lock, title, status bar colour, page tracking and one-time
 * tutorials. The current fragment's name, type and title are kept across recreation, and the flags
 * isRunning, startScannerOnStart and mStartSync carry work between lifecycle callbacks. It also
 * handles runtime permissions, photo capture, file downloads and opening the messenger screen.
 */
package com.misalia.messefrankfurt.ui.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.DataDownloadManager;
import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.manager.DataSyncManager;
import com.misalia.messefrankfurt.manager.DatabaseManager;
import com.misalia.messefrankfurt.manager.FavoriteManager;
import com.misalia.messefrankfurt.manager.PushManager;
import com.misalia.messefrankfurt.manager.SettingsManager;
import com.misalia.messefrankfurt.manager.TrackingManager;
import com.misalia.messefrankfurt.model.AgencyContact;
import com.misalia.messefrankfurt.model.BeaconListItemModel;
import com.misalia.messefrankfurt.model.DashboardItem;
import com.misalia.messefrankfurt.model.Download;
import com.misalia.messefrankfurt.model.Event;
import com.misalia.messefrankfurt.model.Exhibition;
import com.misalia.messefrankfurt.model.Exhibitor;
import com.misalia.messefrankfurt.model.ExhibitorContact;
import com.misalia.messefrankfurt.model.ExhibitorDownload;
import com.misalia.messefrankfurt.model.ExhibitorEvent;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.Hall;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.MyDownload;
import com.misalia.messefrankfurt.model.Session;
import com.misalia.messefrankfurt.model.SessionContact;
import com.misalia.messefrankfurt.model.SpecialListContent;
import com.misalia.messefrankfurt.model.Video;
import com.misalia.messefrankfurt.tools.FlutterTools;
import com.misalia.messefrankfurt.ui.fragment.AbstractBaseFragment;
import com.misalia.messefrankfurt.ui.fragment.AdvertisementTestFragment;
import com.misalia.messefrankfurt.ui.fragment.AudioGuideFragment;
import com.misalia.messefrankfurt.ui.fragment.ContactPersonDetailsFragment;
import com.misalia.messefrankfurt.ui.fragment.DashboardFragment;
import com.misalia.messefrankfurt.ui.fragment.EventDetailsFragment;
import com.misalia.messefrankfurt.ui.fragment.EventFilterFragment;
import com.misalia.messefrankfurt.ui.fragment.EventListFragment;
import com.misalia.messefrankfurt.ui.fragment.ExhibitorDetailsFragment;
import com.misalia.messefrankfurt.ui.fragment.ExhibitorFilterFragment;
import com.misalia.messefrankfurt.ui.fragment.ExhibitorListFragment;
import com.misalia.messefrankfurt.ui.fragment.GroundPlanFragment;
import com.misalia.messefrankfurt.ui.fragment.HallPlanFragment;
import com.misalia.messefrankfurt.ui.fragment.ImprintFragment;
import com.misalia.messefrankfurt.ui.fragment.JobOffersFragment;
import com.misalia.messefrankfurt.ui.fragment.LayarFragment;
import com.misalia.messefrankfurt.ui.fragment.MyAccountFragment;
import com.misalia.messefrankfurt.ui.fragment.MyDownloadsFragment;
import com.misalia.messefrankfurt.ui.fragment.NearDetailsFragment;
import com.misalia.messefrankfurt.ui.fragment.NearTabsFragment;
import com.misalia.messefrankfurt.ui.fragment.NewsFilterFragment;
import com.misalia.messefrankfurt.ui.fragment.NewsTabsFragment;
import com.misalia.messefrankfurt.ui.fragment.ProductDetailsFragment;
import com.misalia.messefrankfurt.ui.fragment.ScannerFragment;
import com.misalia.messefrankfurt.ui.fragment.ServicesFragment;
import com.misalia.messefrankfurt.ui.fragment.SessionContactDetailsFragment;
import com.misalia.messefrankfurt.ui.fragment.SessionContactFilterFragment;
import com.misalia.messefrankfurt.ui.fragment.SessionDetailsFragment;
import com.misalia.messefrankfurt.ui.fragment.SessionFilterFragment;
import com.misalia.messefrankfurt.ui.fragment.SessionTabsFragment;
import com.misalia.messefrankfurt.ui.fragment.SettingsAppTrackingFragment;
import com.misalia.messefrankfurt.ui.fragment.SettingsFragment;
import com.misalia.messefrankfurt.ui.fragment.SpecialsFragment;
import com.misalia.messefrankfurt.ui.fragment.TrendsFragment;
import com.misalia.messefrankfurt.ui.fragment.TutorialBottomSheetFragment;
import com.misalia.messefrankfurt.ui.fragment.TutorialOnboardingFragment;
import com.misalia.messefrankfurt.ui.fragment.VideoFragment;
import com.misalia.messefrankfurt.ui.fragment.WatchListTabsFragment;
import com.misalia.messefrankfurt.ui.fragment.WebViewExternFragment;
import com.misalia.messefrankfurt.ui.fragment.WebViewFragment;
import com.misalia.messefrankfurt.utils.FileUtils;
import com.misalia.messefrankfurt.utils.GsonUtils;
import com.misalia.messefrankfurt.utils.TintUtils;
import com.misalia.messefrankfurt.utils.WebUtils;
import com.misalia.messefrankfurt.widget.CustomBottomSheetDialogFragment;
import com.misalia.messefrankfurt.widget.StatusBarNotification;

import java.io.File;
import java.util.List;

/**
 * Registers itself as the drawer's item listener, the click listener for list rows and dashboard
 * tiles, the back-stack listener, the push notification handler and the watch-list listener, so
 * all navigation events arrive here.
 */
public class MainActivity extends AbstractBaseActivity
    implements NavigationView.OnNavigationItemSelectedListener
             , IListContent.OnClickListener
             , DashboardFragment.OnDashboardItemClickListener
             , FragmentManager.OnBackStackChangedListener
             , PushManager.AppNotificationHandler
             , FavoriteManager.OnWatchListChangeListener
{
    /**
     * Intent extra that holds the target screen's simple class name; startedActivity only acts
     * when this extra is present, and it recognises only "NearDetailsFragment",
     * "AudioGuideFragment" and "ExhibitorDetailsFragment".
     */
    public static final String INTENT_FRAGMENT = "fragment";
    /**
     * Intent extra holding the item id for the detail screen; NearDetailsFragment needs a
     * non-empty value, and for exhibitors it is looked up in the database before the screen is
     * shown.
     */
    public static final String INTENT_ID = "id";

    /**
     * Bundle keys used to save the current fragment's class name, type and title in
     * onSaveInstanceState and read them back in onCreate; KEY_FRAGMENT_TYPE is also used as an
     * argument key for MyAccountFragment in startMessenger.
     */
    private static final String KEY_FRAGMENT_NAME = "KEY_FRAGMENT_NAME";
    private static final String KEY_FRAGMENT_TYPE = "KEY_FRAGMENT_TYPE";
    private static final String KEY_TITLE = "KEY_TITLE";

    /**
     * Request code for starting the messenger screen for a result; onActivityResult matches it and
     * does a default back step when the result is RESULT_OK.
     */
    private static final int REQUEST_CONNECT_STARTUP = 5432;
    /**
     * Request code for the camera capture started in takePhoto; the result code is passed on to
     * the favorite manager.
     */
    public static final int REQUEST_IMAGE = 10;

    /**
     * Permission request codes, matched in onRequestPermissionsResult; the BLUETOOTH code is the
     * one used when asking for fine location for the near module, and its result is only logged.
     */
    public static final int PERMISSION_REQUEST_BLUETOOTH = 1;
    public static final int PERMISSION_REQUEST_CAMERA = 2;
    public static final int PERMISSION_WRITE_EXTERNAL_STORAGE = 3;
    public static final int PERMISSION_REQUEST_CAMERA_FOR_COMMON = 4;
    public static final int PERMISSION_REQUEST_READ_CALENDAR = 5;

    private static final String TAG = "com.misalia.messefrankfurt.ui.activity.MainActivity";

    /**
     * Last fragment instance passed to onFragmentChanged; comparing against it means tracking and
     * tutorials run only once for each instance, even if several back-stack callbacks report the
     * same fragment.
     */
    private AbstractBaseFragment mLastFragment;

    private Toolbar mToolbar;
    private NavigationView mNavigationView;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private ImageView mToolbarLogo, mNavMenuLogo;
    private TextView mToolbarTitle;
    private Button mToolbarButton;
    private TextView mNavMenuText;
    private ProgressBar mProgressBar;
    private SettingsManager mSettingsManager;
    /**
     * Set when the scanner is requested while the activity is not resumed; onResume checks it and
     * opens the scanner then.
     */
    private boolean startScannerOnStart;
    /**
     * True from onResume until onPause; back presses are ignored and scanner requests are deferred
     * while it is false.
     */
    private boolean isRunning;
    private TrackingManager mTrackMgr;
    /**
     * mLang is the UI language captured in each onPause; onConfigurationChanged compares the new
     * locale against it to detect a language switch.
     */
    private String mTitle, mFragmentName, mLang;
    private int mFragmentType;
    /**
     * Time in milliseconds of the last back press that showed the exit toast; it starts at 0, so
     * the first press on the dashboard always shows the toast.
     */
    private long mLastPress;
    private View mProgressFrame;
    private View mToolbarFrame;

    /**
     * Single receiver for taps on the toolbar title; set through setTitleClickListener, and when
     * it is null taps do nothing.
     */
    private OnTitleClickListener mTitleClickListener;
    /**
     * Set to true by onWatchListChanged and cleared by startSync; it marks that the watch list
     * changed since the last synchronisation.
     */
    private boolean mStartSync = false;
    /**
     * mPhotoItem holds the list item waiting for a photo while camera permission is being
     * requested; onRequestPermissionsResult resumes takePhoto with it once permission is granted.
     */
    private IListContent mPhotoItem;

    @Override
    protected void onStart()
    {
        // Only delegates to the base class; all setup happens in onCreate and onResume.
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // restore last fragment state
        if (savedInstanceState != null)
        {
            // Restores the saved fragment state before the layout is built, so the toolbar can be
            // re-applied from it further down without creating a new fragment; the current field
            // values (null or 0) serve as defaults for missing keys.
            mFragmentName = savedInstanceState.getString(KEY_FRAGMENT_NAME, mFragmentName);
            mFragmentType = savedInstanceState.getInt(KEY_FRAGMENT_TYPE, mFragmentType);
            mTitle = savedInstanceState.getString(KEY_TITLE, mTitle);
        }

        setContentView(R.layout.activity_main);

        mProgressFrame = findViewById(R.id.progressFrame);
        mToolbar = findViewById(R.id.toolbar);
        mToolbarFrame = findViewById(R.id.toolbarFrame);

        // The same inset handler is attached to both the coloured toolbar frame and the toolbar
        // itself, so whichever view receives the insets pads its top by the status bar height.
        mToolbarFrame.setOnApplyWindowInsetsListener((view, windowInsets) -> {
            return updateInsetsForToolbar(view, windowInsets);
        });
        mToolbar.setOnApplyWindowInsetsListener((view, windowInsets) -> {
            return updateInsetsForToolbar(view, windowInsets);
        });

        // setup color for toolbar
        int primaryBackColor = getPrimaryColor();
        int primaryForeColor = getPrimaryForeColor();
        if (mToolbar != null) {
            mToolbar.setBackgroundColor(primaryBackColor);
            mToolbar.setTitleTextColor(primaryForeColor);
        }
        if (mToolbarFrame != null) {
            mToolbarFrame.setBackgroundColor(primaryBackColor);
        }

        // Only DISPLAY_SHOW_HOME is set, which drops the action bar's own title; the text is shown
        // in mToolbarTitle instead, and setTitle writes to that view.
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        mDrawerLayout = findViewById(R.id.drawer_layout);
        if (mDrawerLayout != null) {
            // prepare drawer menu icon
            mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar,
                                                      R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

                @Override
                public void onDrawerOpened(View drawerView) {
                    // bring the drawer in front of other views
                    drawerView.bringToFront();
                    drawerView.requestLayout();
                }
            };

            mDrawerLayout.addDrawerListener(mDrawerToggle);
            mDrawerToggle.syncState();

            // Once the drawer indicator is disabled, taps on the navigation icon reach this
            // listener, which steps back from fragments that are not TYPE_MAIN.
            mDrawerToggle.setToolbarNavigationClickListener(view -> onToolbarNavigationClick());
        }

        mNavigationView = (NavigationView) findViewById(R.id.nav_view);
        mNavigationView.setNavigationItemSelectedListener(this);

        // The header is optional; its logo and date text views are only bound when a header view
        // exists, so later code checks mNavMenuText for null.
        if (mNavigationView.getHeaderCount() > 0) {
            View header = mNavigationView.getHeaderView(0);
            if (header != null) {
                header.setBackgroundColor(primaryBackColor);
                mNavMenuLogo = header.findViewById(R.id.navMenuLogo);
                mNavMenuText = header.findViewById(R.id.navMenuText);
                mNavMenuText.setTextColor(primaryForeColor);
            }
        }

        // The advertisement test entry is hidden at every start; onNavigationItemSelected still
        // routes it if the item becomes visible.
        setMenuItemVisible(R.id.drawer_advertisement_test, false);

        // Legal document entries are shown only when the asset file exists in the document folder
        // for the current language, so a missing document leaves no empty menu entry.
        setMenuItemVisible(R.id.drawer_imprint,
                documentExists(getString(R.string.asset_imprint)));

        setMenuItemVisible(R.id.drawer_terms_of_use,
                documentExists(getString(R.string.asset_terms)));

        setMenuItemVisible(R.id.drawer_privacy,
                documentExists(getString(R.string.asset_privacy)));

        mToolbarLogo = findViewById(R.id.toolbarLogo);
        mToolbarTitle = findViewById(R.id.toolbarTitle);
        mToolbarTitle.setTextColor(primaryForeColor);
        mToolbarTitle.setOnClickListener(v -> {
            if (mTitleClickListener != null) {
                mTitleClickListener.onClick();
            }
        });
        mToolbarButton = findViewById(R.id.toolbarButton);
        mToolbarButton.setTextColor(primaryForeColor);

        // Without an app object the configuration stays null, and then opening times, services,
        // logos and the near-module permission prompt are all skipped.
        FairConfiguration fairConfig = null;
        MesseFrankfurtApp app = MesseFrankfurtApp.fromActivity(this);
        if (app != null)
        {
            fairConfig = app.getFairConfiguration();
        }

        if (fairConfig != null)
        {
            // The same dashboard logo URL is loaded into both the toolbar and the drawer header.
            app.loadImageInto(fairConfig.getStyle().getDashboardLogoUrl(), mToolbarLogo);
            app.loadImageInto(fairConfig.getStyle().getDashboardLogoUrl(), mNavMenuLogo);
        }

        // Opening times count as available only for a non-empty string; the drawer entry later
        // opens that string with openLink.
        boolean isOpeningTimesAvailable = (fairConfig != null && !TextUtils.isEmpty(fairConfig.getOpeningTimes()));
        setMenuItemVisible(R.id.drawer_openingtimes, isOpeningTimesAvailable);

        // The services entry is shown only when the configuration has at least one service; a null
        // or empty list hides it.
        boolean isServicesAvailable = (fairConfig != null && fairConfig.getServices() != null && fairConfig.getServices().size() > 0);
        setMenuItemVisible(R.id.drawer_services, isServicesAvailable);

        if (fairConfig != null && fairConfig.isDashboardItemEnabled("near"))
        {
            // ask for location permission if the near module is enabled
            askForPermission(Manifest.permission.ACCESS_FINE_LOCATION, PERMISSION_REQUEST_BLUETOOTH,
                                       getString(R.string.permission_denied_title), getString(R.string.permission_location_info));
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        // From here on every back-stack push and pop calls onBackStackChanged, which keeps the
        // toolbar matched to the visible fragment.
        fragmentManager.addOnBackStackChangedListener(this);

        mProgressBar = findViewById(R.id.progressBar);
        if (mProgressBar != null)
        {
            Drawable progressDrawable = mProgressBar.getProgressDrawable();
            if (progressDrawable != null)
            {
                // Tints the progress bar's drawable with the foreground colour so it stays
                // readable on the primary-coloured toolbar.
                progressDrawable.setColorFilter(getPrimaryForeColor(), PorterDuff.Mode.SRC_IN);
            }
        }

        if (mSettingsManager == null)
        {
            mSettingsManager = MesseFrankfurtApp.getSettingsManager(this);
        }

        // reset all tutorials after an app update
        int newVersion = getVersionNumber();
        // Compares the app version number with the value stored under "version_name"; for example
        // stored 41 and current 42 calls resetTutorials(42), so the one-time module tutorials show
        // again.
        if (newVersion > mSettingsManager.getIntValue("version_name")) {
            mSettingsManager.resetTutorials(newVersion);
        }

        // If the launch intent names a known screen, startedActivity has already built the back
        // stack and the dashboard and onboarding steps below are skipped.
        boolean isStartActivity = startedActivity(getIntent());

        // select dashboard fragment if no intent is given
        if (!isStartActivity)
        {
            // After recreation the fragment manager still holds the back stack, so only the
            // toolbar is re-applied from the restored name, type and title; on a fresh start the
            // dashboard is shown as the root.
            if (fragmentManager.getBackStackEntryCount() != 0 && mFragmentName != null)
            {
                onFragmentChanged(mFragmentName, mFragmentType, mTitle);
            }
            else
            {
                onFragmentChanged(showFragment(DashboardFragment.class));
            }
        }

        if (app != null) {
            app.checkFairStatus();
            // start beacon monitoring if the fair is today
            if (app.isFairToday() && app.deviceIsBleReady() && app.getBeaconManager() == null) {
                app.initBeaconManager(false);
                app.registerBluetoothChangeReceiver();
            }
            // The onboarding tutorial goes on top of the dashboard with the primary colours passed
            // as arguments; it is skipped when the activity was opened for a specific screen by
            // intent.
            if (app.showOnboardingTutorial() && !isStartActivity) {
                Bundle bundle = new Bundle();
                bundle.putInt("onboarding_background_color", getPrimaryColor());
                bundle.putInt("onboarding_text_color", getPrimaryForeColor());
                onFragmentChanged(showFragment(TutorialOnboardingFragment.class, bundle));
            }
        }
    }

    private boolean documentExists(String assetFileName) {
        // Checks the asset using the language from the R.string.lang resource, so each locale can
        // ship its own legal documents.
        return FileUtils.assetFileExists(this, assetFileName, getString(R.string.lang),
                getString(R.string.asset_document_folder));
    }

    private void setMenuItemVisible(int menuId, boolean visible) {
        // Null-safe on both the navigation view and the item, so an id missing from the menu is
        // silently ignored.
        Menu menu = mNavigationView != null ? mNavigationView.getMenu() : null;
        MenuItem menuItem = menu != null ? menu.findItem(menuId) : null;
        if (menuItem != null) {
            menuItem.setVisible(visible);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Set first so that a startScanner call during this method opens the scanner at once
        // instead of deferring it again.
        isRunning = true;

        MesseFrankfurtApp app = getFairApp();

        DataModelManager dm = app.getDataModelManager();
        Exhibition exhibition  = dm != null ? dm.getExhibition() : null;
        if (exhibition != null && mNavMenuText != null)
        {
            // Shows the exhibition's date period under the drawer logo; skipped while the data
            // model has no exhibition yet.
            mNavMenuText.setText(exhibition.getDatePeriod());
        }

        // Always synchronises the watch list on resume; startSync also clears mStartSync, so
        // earlier pending changes are covered by this run.
        startSync(true);

        FavoriteManager favMgr = app.getFavoriteManager();
        if (favMgr != null)
        {
            // Registered here and removed in onPause, so watch-list changes only set mStartSync
            // while the activity is in the foreground.
            favMgr.addOnWatchListChangeListener(this);
        }

        // Opens a scanner that was requested while paused, for example when the permission dialog
        // finished before the activity resumed.
        if (startScannerOnStart)
        {
            startScanner();
        }

        // register for push notification handler
        app.getPushManager().setAppNotificationHandler(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        MesseFrankfurtApp app = getFairApp();
        // When leaving the foreground on a fair day, and background scanning is enabled and no
        // foreground component is active, monitoring is stopped and the beacon manager is
        // re-created in background mode (true, whereas onCreate passes false).
        if (app != null && app.isFairToday() && app.deviceIsBleReady() &&
                app.isBackgroundScanningEnabled() && !app.isForegroundActive()) {
            app.disableMonitoring();
            app.initBeaconManager(true);
        }

        // unregister from push notifications
        app.getPushManager().removeAppNotificationHandler(this);

        // From now on back presses are ignored and scanner requests are kept for the next
        // onResume.
        isRunning = false;
        Resources r = getResources();
        if (r != null)
        {
            Configuration configuration = r.getConfiguration();
            if (configuration != null && configuration.locale != null)
            {
                // Captures the current UI language so onConfigurationChanged can tell a language
                // switch from other configuration changes.
                mLang = configuration.locale.getLanguage();
            }
        }

        // Synchronises only when the watch list changed during this visible period.
        startSync(mStartSync);

        FavoriteManager favMgr = MesseFrankfurtApp.getFavoriteManager(this);
        if (favMgr != null)
        {
            favMgr.removeOnWatchListChangeListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MesseFrankfurtApp app = getFairApp();
        if (app != null) {
            // Stops audio guide playback and unregisters the Bluetooth receiver that onCreate may
            // have registered.
            app.getAudioManager().stopPlaying();
            app.unregisterBluetoothChangeReceiver();
        }
    }

    private boolean startedActivity(Intent intent) {
        // Returns true once a recognised screen was shown and false when the extra is missing,
        // empty or names an unknown screen. The back stack is built from the dashboard up (the
        // dashboard clears it), so back leads to the list and then the dashboard. Only the last
        // fragment goes to onFragmentChanged. Example: "ExhibitorDetailsFragment" with an id not
        // in the database shows only the dashboard and still returns true.
        if (intent != null && intent.hasExtra(INTENT_FRAGMENT)) {
            Log.i(TAG, "Intent is not null, I think there are some informations");
            String itemId = intent.getStringExtra(INTENT_ID);
            String fragment = intent.getStringExtra(INTENT_FRAGMENT);
            if (!TextUtils.isEmpty(fragment)) {
                // NearDetailsFragment needs a non-empty id; without one the name matches no later
                // branch and the method returns false.
                if (!TextUtils.isEmpty(itemId) && fragment.equals("NearDetailsFragment")) {
                    {
                        showFragment(DashboardFragment.class);
                        showFragment(NearTabsFragment.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("id", itemId);
                        onFragmentChanged(showFragment(NearDetailsFragment.class, bundle));
                    }
                } else if (fragment.equals("AudioGuideFragment")) {
                    {
                        showFragment(DashboardFragment.class);
                        onFragmentChanged(showFragment(AudioGuideFragment.class));
                    }
                } else if (fragment.equals("ExhibitorDetailsFragment")) {
                    {
                        showFragment(DashboardFragment.class);
                        MesseFrankfurtApp app = getFairApp();
                        if (app != null) {
                            DatabaseManager dbMgr = app.getDatabaseManager();
                            if (dbMgr != null && dbMgr.getExhibitor(itemId) != null) {
                                showFragment(ExhibitorListFragment.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("id", itemId);
                                onFragmentChanged(showFragment(ExhibitorDetailsFragment.class, bundle));
                            }
                        }
                    }
                } else {
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Routes an intent arriving at the running activity in the same way; the result is
        // ignored, so an unrecognised intent leaves the current screen unchanged.
        startedActivity(intent);
    }

    /**
     * helper method to check whether the app holds the given permission
     *
     * @param permission
     */
    public boolean checkPermission(final String permission) {
        // Below API 23 permissions are granted at install time, so the check is skipped and true
        // is returned.
        return Build.VERSION.SDK_INT < 23 || ((checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED));
    }

    /**
     * helper method to ask for permission, if app has no yet
     *
     * @param permission
     * @param requestCode
     * @param title
     * @param message
     */
    public void askForPermission(final String permission, final int requestCode, String title, String message)
    {
        // On API 23 and above a missing permission first gets an explanation dialog; OK sends the
        // system request, whose answer arrives in onRequestPermissionsResult, and the negative
        // button only dismisses it. When the permission is already held, or below API 23, only the
        // camera request code does something, opening the scanner directly.
        if (Build.VERSION.SDK_INT >= 23)
        {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED )
            {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setTitle(title);
                alertBuilder.setMessage(message);
                alertBuilder.setPositiveButton(getString(R.string.ok), (dialog, which) -> requestPermissions(new String[]{permission}, requestCode));
                alertBuilder.setNegativeButton(getString(R.string.no), (dialog, which) -> {
                    dialog.dismiss();
                });
                AlertDialog alert = alertBuilder.create();
                alert.show();
            }
            else
            {
                if (requestCode == PERMISSION_REQUEST_CAMERA)
                {
                    startScanner();
                }
            }
        }
        else
        {
            if (requestCode == PERMISSION_REQUEST_CAMERA)
            {
                startScanner();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // An empty result array, which is what a cancelled request returns, is ignored entirely;
        // each request asks for one permission, so only the first grant result is checked.
        if (grantResults != null && grantResults.length > 0) {
            switch (requestCode) {
                case PERMISSION_REQUEST_BLUETOOTH:
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Log.d(TAG, "coarse location permission granted");
                    }
                    break;
                case PERMISSION_REQUEST_CAMERA:
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Log.d(TAG, "camera permission granted");
                        startScanner();
                    }
                    break;
                case PERMISSION_WRITE_EXTERNAL_STORAGE:
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Log.d(TAG, "write external storage permission granted");
                    }
                    break;
                case PERMISSION_REQUEST_CAMERA_FOR_COMMON:
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Resumes the photo flow for the item stored by takePhoto and then clears
                        // it; if permission was denied the item stays stored until the next
                        // takePhoto call replaces it.
                        takePhoto(mPhotoItem);
                        mPhotoItem = null;
                    }
                    break;
                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // A language switch restarts the app through SplashActivity with CLEAR_TOP and finishes
        // this activity, so content is reloaded in the new language; mLang is set only in onPause,
        // so no comparison happens before the first pause.
        if (mLang != null && !newConfig.locale.getLanguage().equals(mLang)) {
            Intent intent = new Intent(this, SplashActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
        // After a rotation the title's maximum width is recalculated once layout has run (hence
        // post), as display width minus twice the button width; for example a 1080 px display and
        // a 200 px button give 680 px.
        if (newConfig.orientation != Configuration.ORIENTATION_UNDEFINED &&
            mToolbarButton != null && mToolbar != null && mToolbarTitle != null &&
            getWindowManager() != null && getWindowManager().getDefaultDisplay() != null) {

            Display display = getWindowManager().getDefaultDisplay();
            if (display != null) {
                Point size = new Point();
                display.getSize(size);
                int displayWidth = size.x;
                mToolbarButton.post(new Runnable() {
                    @Override
                    public void run() {
                        mToolbarTitle.setMaxWidth(displayWidth - mToolbarButton.getWidth()*2);
                    }
                });
            }
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed()
    {
        // Back presses are ignored unless the activity is resumed.
        if (!isRunning)
            return;

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START))
        {
            drawer.closeDrawer(GravityCompat.START);
        }
        else
        {
            // The order is: close an open drawer, let the visible fragment consume the press,
            // require a double press on the dashboard or onboarding, and otherwise pop the back
            // stack.
            AbstractBaseFragment visibleFragment = getVisibleFragment();

            // invoke first normal back handling for fragment
            if (visibleFragment != null && visibleFragment.onBackPressed())
                return;

            // press twice to exit app on dashboard and onboarding tutorial
            if ((visibleFragment != null && visibleFragment.getFragmentType() == AbstractBaseFragment.TYPE_MAIN &&
                    visibleFragment instanceof DashboardFragment) ||
                    (visibleFragment != null && visibleFragment.getFragmentType() == AbstractBaseFragment.TYPE_DETAILS &&
                     visibleFragment instanceof TutorialOnboardingFragment)) {

                long currentTime = System.currentTimeMillis();
                // Requires two presses within 3500 ms to exit; for example a press at 10000 ms
                // shows the toast and records 10000, a second at 12000 (difference 2000) finishes,
                // while one at 14000 (difference 4000) only shows the toast again.
                if (currentTime - mLastPress > 3500) {
                    Toast.makeText(getBaseContext(), R.string.confirm_exit, Toast.LENGTH_LONG).show();
                    mLastPress = currentTime;
                } else {
                    finish();
                }
            }
            else
            {

                super.onBackPressed();
            }
        }
    }

    private void onFragmentChanged(final AbstractBaseFragment fragment)
    {
        // A null fragment or the instance already handled is skipped, so page tracking and
        // tutorials do not repeat for the same fragment.
        if (fragment != null && mLastFragment != fragment)
        {
            mLastFragment = fragment;
            onFragmentChanged(fragment.getClass().getName(), fragment.getFragmentType(), fragment.getTitle(this));
            trackPage(fragment);

            // The ground plan fragment is passed as the tutorial's dismiss listener so it can
            // react when the tutorial closes; other fragments get no listener.
            if (fragment instanceof GroundPlanFragment) {
                showModulTutorial(fragment.getClass(), (GroundPlanFragment) fragment);
            } else {
                showModulTutorial(fragment.getClass(), null);
            }
        }
    }

    private void onFragmentChanged(String fragmentName, int fragmentType, String fragmentTitle)
    {
        // The name and type are stored even when the toolbar is missing, so onSaveInstanceState
        // still has the current values.
        mFragmentName = fragmentName;
        mFragmentType = fragmentType;
        if (mToolbar != null  && fragmentName != null)
        {
            // TYPE_MAIN screens show the hamburger and logo and unlock the drawer; the dashboard
            // also marks its drawer item as checked and runs any pending watch-list sync.
            if (fragmentType == AbstractBaseFragment.TYPE_MAIN)
            {
                mDrawerToggle.setDrawerIndicatorEnabled(true);
                showToolbarLogo(true);
                enableDrawerLayout(true);

                if (mNavigationView != null)
                {
                    mNavigationView.setNavigationItemSelectedListener(this);
                    if (fragmentName.equals(DashboardFragment.class.getName()))
                    {
                        mNavigationView.setCheckedItem(R.id.drawer_dashboard);

                        // start watch list synchronization
                        startSync(mStartSync);
                    }
                }

                // hide toolbar logo when a title is shown
                if (!TextUtils.isEmpty(fragmentTitle)) {
                    // A non-empty title replaces the logo, so a main screen with a title shows no
                    // logo.
                    showToolbarLogo(false);
                }

                showNavigationIcon(R.drawable.ic_navbar_menu);
            }
            else
            {
                mDrawerToggle.setDrawerIndicatorEnabled(false);

                // Picks the icon by type: SUB and MAP get back, MODAL and SHARING_MODAL get close,
                // and any other non-main type keeps the dashboard icon; the drawer is locked for
                // all of them.
                int navigationIcon = R.drawable.ic_navbar_dashboard;
                if (fragmentType == AbstractBaseFragment.TYPE_SUB ||
                    fragmentType == AbstractBaseFragment.TYPE_MAP) {
                    navigationIcon = R.drawable.ic_navbar_back;
                } else if (fragmentType == AbstractBaseFragment.TYPE_MODAL ||
                           fragmentType == AbstractBaseFragment.TYPE_SHARING_MODAL) {
                    navigationIcon = R.drawable.ic_navbar_close;
                }

                showNavigationIcon(navigationIcon);
                showToolbarLogo(false);
                enableDrawerLayout(false);
            }

            // underline title for fragment type 4
            underLineTitle(fragmentType == AbstractBaseFragment.TYPE_MAP);

            // TYPE_DETAILS screens hide the action bar entirely; every other type shows it.
            showActionBar(fragmentType != AbstractBaseFragment.TYPE_DETAILS);
            setTitle(fragmentTitle);

            // Runs only inside the toolbar check above, so the status bar colour also follows the
            // current fragment's class name.
            changeStatusBarColor(fragmentName);
        }
    }

    @Override
    public void setTitle(CharSequence title)
    {
        // Keeps the title as a String for onSaveInstanceState; a null title clears both the field
        // and the shown text.
        mTitle = title != null ? title.toString() : null;
        if (mToolbarTitle != null)
        {
            mToolbarTitle.setText(title);
        }
    }

    public void showToolBarTitle(boolean show)
    {
        // GONE rather than INVISIBLE, so the hidden title takes no space in the toolbar.
        if (show) mToolbarTitle.setVisibility(View.VISIBLE);
        else      mToolbarTitle.setVisibility(View.GONE);
    }

    private void underLineTitle(boolean isUnderline)
    {
        if (mToolbarTitle != null) {
            if (isUnderline) {
                // The underline is a line drawable tinted with the foreground colour and set as
                // the title's background.
                mToolbarTitle.setBackground(TintUtils.tintDrawable(MainActivity.this, R.drawable.line, getPrimaryForeColor()));
            } else {
                mToolbarTitle.setBackground(null);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (outState != null)
        {
            // Saves the three values that onCreate restores to re-apply the toolbar after
            // recreation.
            outState.putString(KEY_FRAGMENT_NAME, mFragmentName);
            outState.putInt(KEY_FRAGMENT_TYPE, mFragmentType);
            outState.putString(KEY_TITLE, mTitle);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Loaded once before the branch chain, because only the opening-times entry needs it and
        // it may be null.
        final FairConfiguration fairConfig = getFairConfiguration();
        if (id == R.id.drawer_dashboard)
        {
            showFragment(DashboardFragment.class);
        }
        else if (id == R.id.drawer_openingtimes)
        {
            // When the link opens, the method returns false before the drawer-closing step below,
            // so the entry is not marked as selected; if the link cannot be opened the code falls
            // through and returns true.
            if (fairConfig != null && openLink(fairConfig.getOpeningTimes(), null)) {
                trackExternalLink("opening_hours");
                return false;
            }
        }
        else if (id == R.id.drawer_myaccount)
        {
            showFragment(MyAccountFragment.class);
        }
        else if (id == R.id.drawer_services)
        {
            showFragment(ServicesFragment.class);
        }
        else if (id == R.id.drawer_settings)
        {
            showFragment(SettingsFragment.class);
        }
        else if (id == R.id.drawer_tracking)
        {
            showTrackingSettings();
        }
        else if (id == R.id.drawer_imprint)
        {
            Bundle bundle = new Bundle();
            bundle.putString(WebViewFragment.EXTRA_ASSET_FILE, getString(R.string.asset_imprint));
            // The imprint uses its own fragment class with the asset file as argument, while terms
            // and privacy below use the generic WebViewFragment.
            showFragment(ImprintFragment.class, bundle);
        }
        else if (id == R.id.drawer_terms_of_use)
        {
            // Passing TYPE_MAIN keeps the drawer usable on the terms and privacy pages, as on
            // other main screens.
            openAssetWebSite(getString(R.string.asset_terms), getString(R.string.menu_entry_terms_of_use), AbstractBaseFragment.TYPE_MAIN);
        }
        else if (id == R.id.drawer_privacy)
        {
            openAssetWebSite(getString(R.string.asset_privacy), getString(R.string.menu_entry_privacy_policy), AbstractBaseFragment.TYPE_MAIN);
        }
        else if (id == R.id.drawer_advertisement_test) {
            showFragment(AdvertisementTestFragment.class);
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    public void showTrackingSettings() {
        final FairConfiguration fairConfig = getFairConfiguration();
        // When the configuration enables the external consent screen, it opens only with network
        // access; isNetworkAvailable shows the no-network notice itself, and the callback shows it
        // again when the screen reports no connection. Otherwise the local tracking settings
        // fragment is used.
        if (fairConfig != null && fairConfig.isUsercentricsEnabled()) {
            if (isNetworkAvailable()) {
                getTrackingManager().getUsercentrics().startUsercentricsActivity(this,
                        connected -> {
                            if (!connected) {
                                showNotification(getString(R.string.no_network));
                            }
                        });
            }
        } else {
            showFragment(SettingsAppTrackingFragment.class);
        }
    }

    public void showFragment(final AbstractBaseFragment fragment)
    {
        if (fragment != null)
        {
            FragmentManager fragmentManager = getSupportFragmentManager();

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // Only fragments that ask for transitions are animated; SHARING_MODAL slides up and
            // down, all others slide in from the side.
            if (fragment.isUseTransitions()) {
                // slide up animation for fragment type 6, otherwise slide from the side
                if (fragment.getFragmentType() == AbstractBaseFragment.TYPE_SHARING_MODAL) {
                    fragmentTransaction.setCustomAnimations(R.anim.sharing_slide_up, R.anim.sharing_slide_up_fade_out,
                            R.anim.sharing_slide_down, R.anim.sharing_slide_down_fade_out);
                } else {
                    fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                            R.anim.slide_in_left, R.anim.slide_out_right);
                }
            }

            // The dashboard is the root: it pops each back-stack entry and is not added itself, so
            // back on the dashboard reaches the double-press exit check. popBackStack is
            // asynchronous, so the count stays fixed while the loop queues one pop per entry.
            if (fragment.getFragmentType() == AbstractBaseFragment.TYPE_MAIN
                && fragment instanceof DashboardFragment) {
                for (int i=0; i < fragmentManager.getBackStackEntryCount(); ++i) {
                    fragmentManager.popBackStack();
                }
            } else {
                // Every other fragment gets its class name as the back-stack entry name, which
                // popToFragment searches for.
                fragmentTransaction.addToBackStack(fragment.getClass().getName());
            }

            // Committing with state loss allowed lets navigation run from intents, callbacks and
            // permission results even after the instance state was saved.
            fragmentTransaction.replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
        }
    }

    public void trackContacting(String title) {
        TrackingManager mgr = getTrackingManager();
        // Every tracking helper skips its call while the static disableTracking flag is set
        // (popToFragment sets it during its pops) or when no tracking manager exists.
        if (!AbstractBaseFragment.disableTracking && mgr != null) {
               mgr.trackContacting(title);
        }
    }

    public void trackExternalLink(String url) {
        TrackingManager mgr = getTrackingManager();
        if (!AbstractBaseFragment.disableTracking && mgr != null) {
            mgr.trackExternalLink(url);
        }
    }

    public void trackPage(String trackingKey, String... Id) {
        TrackingManager mgr = getTrackingManager();
        if (!AbstractBaseFragment.disableTracking && mgr != null) {
            mgr.trackPage(trackingKey, Id);
        }
    }

    public void trackPage(AbstractBaseFragment fragment, String... id) {
        TrackingManager mgr = getTrackingManager();
        if (!AbstractBaseFragment.disableTracking && mgr != null) {
            mgr.trackPage(fragment, id);
        }
    }

    public void trackAction(String category, String action, String value) {
        TrackingManager mgr = getTrackingManager();
        if (!AbstractBaseFragment.disableTracking && mgr != null) {
            mgr.trackAction(category, action, value, false);
        }
    }

    public void trackProduct(String sku, String name, String category, String brand, String price, String currency) {
        TrackingManager mgr = getTrackingManager();
        if (!AbstractBaseFragment.disableTracking && mgr != null) {
            mgr.trackProduct(sku, name, category, brand, price, currency);
        }
    }

    public void onSettingsChanged()
    {
        TrackingManager mgr = getTrackingManager();
        if (mgr != null)
        {
            // Forwards the current settings manager to the tracking manager; unlike the helpers
            // above, it runs even while tracking is disabled.
            mgr.onSettingsChanged(MesseFrankfurtApp.getSettingsManager(this));
        }
    }

    private TrackingManager getTrackingManager()
    {
        // Caches the tracking manager on first use; a null result is looked up again on the next
        // call.
        if (mTrackMgr == null)
        {
            mTrackMgr = MesseFrankfurtApp.getTrackingManager(this);
        }
        return mTrackMgr;
    }

    /**
     * remove all fragments up to the fragment with the given class
     * @param fragmentClass
     */
    public void popToFragment(Class fragmentClass)
    {
        if (fragmentClass != null)
        {
            // Animations and tracking are switched off while the entries are popped, so
            // intermediate fragments neither animate nor log page views; both flags are reset
            // afterwards.
            AbstractBaseFragment.disableAnimations = true;
            AbstractBaseFragment.disableTracking = true;

            FragmentManager fragmentManager = getSupportFragmentManager();
            String name = fragmentClass.getName();
            int size = fragmentManager.getBackStackEntryCount();
            int stopPos = size;
            // Finds the oldest back-stack entry named after the class; if none matches, stopPos
            // stays at the size and nothing is popped.
            for(int i=0; i < size; ++i)
            {
                if (name.equals(fragmentManager.getBackStackEntryAt(i).getName()))
                {
                    stopPos = i;
                    break;
                }
            }

            // pop all fragments up to the given fragment class
            for(int i=stopPos+1; i < size; ++i)
            {
                // Pops synchronously once for each entry above the match; for example a stack [A,
                // B, C, D] with B at index 1 pops at i = 2 and 3, leaving [A, B].
                fragmentManager.popBackStackImmediate();
            }

            AbstractBaseFragment.disableAnimations = false;
            AbstractBaseFragment.disableTracking = false;
        }
    }

    private AbstractBaseFragment showFragment(Class clazz)
    {
        // Convenience overload with no arguments.
        return showFragment(clazz, null);
    }
    public AbstractBaseFragment showFragment(Class clazz, Bundle bundle)
    {
        AbstractBaseFragment fragment = null;
        // Maps each supported class to its newInstance factory; a class not in this chain, for
        // example ContactPersonDetailsFragment, yields null and nothing is shown.
        if (clazz == DashboardFragment.class)
        {
            fragment = DashboardFragment.newInstance();
        }
        else if (clazz == MyAccountFragment.class)
        {
            fragment = MyAccountFragment.newInstance();
        }
        else if (clazz == ServicesFragment.class)
        {
            fragment = ServicesFragment.newInstance();
        }
        else if (clazz == SettingsFragment.class)
        {
            fragment = SettingsFragment.newInstance();
        }
        else if (clazz == ImprintFragment.class)
        {
            fragment = ImprintFragment.newInstance();
        }
        else if (clazz == SettingsAppTrackingFragment.class)
        {
            fragment = SettingsAppTrackingFragment.newInstance();
        }
        else if (clazz == ExhibitorListFragment.class)
        {
            fragment = ExhibitorListFragment.newInstance();
        }
        else if (clazz == GroundPlanFragment.class)
        {
            fragment = GroundPlanFragment.newInstance();
        }
        else if (clazz == WatchListTabsFragment.class)
        {
            fragment = WatchListTabsFragment.newInstance();
        }
        else if (clazz == EventListFragment.class)
        {
            fragment = EventListFragment.newInstance();
        }
        else if (clazz == SpecialsFragment.class)
        {
            fragment = SpecialsFragment.newInstance();
        }
        else if (clazz == NearTabsFragment.class)
        {
            fragment = NearTabsFragment.newInstance();
        }
        else if (clazz == MyDownloadsFragment.class)
        {
            fragment = MyDownloadsFragment.newInstance();
        }
        else if (clazz == AudioGuideFragment.class)
        {
            fragment = AudioGuideFragment.newInstance();
        }
        else if (clazz == NewsTabsFragment.class)
        {
            fragment = NewsTabsFragment.newInstance();
        }
        else if (clazz == LayarFragment.class)
        {
            fragment = LayarFragment.newInstance();
        }
        else if (clazz == TrendsFragment.class)
        {
            fragment = TrendsFragment.newInstance();
        }
        else if (clazz == AdvertisementTestFragment.class)
        {
            fragment = AdvertisementTestFragment.newInstance();
        }
        else if (clazz == ScannerFragment.class)
        {
            fragment = ScannerFragment.newInstance();
        }
        else if (clazz == ExhibitorDetailsFragment.class)
        {
            fragment = ExhibitorDetailsFragment.newInstance();
        }
        else if (clazz == ExhibitorFilterFragment.class)
        {
            fragment = ExhibitorFilterFragment.newInstance();
        }
        else if (clazz == ProductDetailsFragment.class)
        {
            fragment = ProductDetailsFragment.newInstance();
        }
        else if (clazz == VideoFragment.class)
        {
            fragment = VideoFragment.newInstance();
        }
        else if (clazz == NearDetailsFragment.class)
        {
            fragment = NearDetailsFragment.newInstance();
        }
        else if (clazz == SessionDetailsFragment.class)
        {
            fragment = SessionDetailsFragment.newInstance();
        }
        else if (clazz == SessionContactDetailsFragment.class)
        {
            fragment = SessionContactDetailsFragment.newInstance();
        }
        else if (clazz == EventFilterFragment.class)
        {
            fragment = EventFilterFragment.newInstance();
        }
        else if (clazz == NewsFilterFragment.class)
        {
            fragment = NewsFilterFragment.newInstance();
        }
        else if (clazz == EventDetailsFragment.class)
        {
            fragment = EventDetailsFragment.newInstance();
        }
        else if (clazz == HallPlanFragment.class)
        {
            fragment = HallPlanFragment.newInstance();
        }
        else if (clazz == WebViewFragment.class)
        {
            fragment = WebViewFragment.newInstance();
        }
        else if (clazz == WebViewExternFragment.class)
        {
            fragment = WebViewExternFragment.newInstance();
        }
        else if (clazz == JobOffersFragment.class)
        {
            fragment = JobOffersFragment.newInstance();
        }
        else if (clazz == TutorialOnboardingFragment.class)
        {
            fragment = TutorialOnboardingFragment.newInstance();
        }
        else if (clazz == SessionTabsFragment.class)
        {
            fragment = SessionTabsFragment.newInstance();
        }
        else if (clazz == SessionFilterFragment.class)
        {
            fragment = SessionFilterFragment.newInstance();
        }
        else if (clazz == SessionContactFilterFragment.class)
        {
            fragment = SessionContactFilterFragment.newInstance();
        }

        if (fragment != null)
        {
            if (bundle != null)
            {
                // Arguments are attached before the transaction is committed, so the fragment can
                // read them when it is created.
                fragment.setArguments(bundle);
            }

            showFragment(fragment);
        }

        // Returns the shown instance, or null, so callers can pass it to onFragmentChanged or
        // check whether anything was shown.
        return fragment;
    }

    // DashboardFragment.OnDashboardItemClickListener impl
    @Override
    public void onDashboardItemClick(DashboardItem item)
    {
        String url = item.getLink();
        // A tile with a link always opens that link and is tracked with the tile's tracking key;
        // only tiles without a link are routed by key, and unknown keys do nothing.
        if (!TextUtils.isEmpty(url)) {
            openLink(item.getLink(), null);
            trackExternalLink(item.getTrackingKey());
        } else {
            switch (item.getKey()) {
                case "specials":
                    showFragment(SpecialsFragment.class);
                    break;
                case "job_offers":
                    showFragment(JobOffersFragment.class);
                    break;
                case "events":
                    showFragment(EventListFragment.class);
                    break;
                case "watch_list":
                    showFragment(WatchListTabsFragment.class);
                    break;
                case "news":
                    showFragment(NewsTabsFragment.class);
                    break;
                case "exhibitor":
                    showFragment(ExhibitorListFragment.class);
                    break;
                case "ground_plan":
                    showFragment(GroundPlanFragment.class);
                    break;
                case "scanner":
                    // The scanner opens through the permission flow: directly if camera access is
                    // held, otherwise after the dialog and the system grant.
                    askForPermission(Manifest.permission.CAMERA, PERMISSION_REQUEST_CAMERA, getString(R.string.permission_camera_title), getString(R.string.permission_camera_info));
                    break;
                case "connect":
                    startMessenger(false, null);
                    break;
                case "downloads":
                    showFragment(MyDownloadsFragment.class);
                    break;
                case "sessions":
                    showFragment(SessionTabsFragment.class);
                    break;
                case "audio_guide":
                    showFragment(AudioGuideFragment.class);
                    break;
                case "near":
                    showFragment(NearTabsFragment.class);
                    break;
                case "layar":
                    // First tries to hand the tile's URL to an installed app; when no app can
                    // handle it, a fragment shows the tile's header text instead.
                    if (!startApp(item.getLayarUrl())) {
                        Bundle bundle = new Bundle();
                        bundle.putString("header_text", item.getHeaderText());
                        showFragment(LayarFragment.class, bundle);
                    }
                    break;
                case "trends":
                    showFragment(TrendsFragment.class);
                    break;
            }
        }
    }

    private boolean startApp(String url) {
        // Starts the view intent only when some activity can resolve it, and returns whether it
        // was started.
        Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));
        if (MesseFrankfurtApp.isIntentAvailable(this, intent)) {
            startActivity(intent);
            return true;
        }
        return false;
    }

    private void changeStatusBarColor(final String name)
    {
        final int barColor;

        // Session contact detail pages get a black bar, the listed detail pages white, and every
        // other screen the fair's primary colour.
        if (name.equals(SessionContactDetailsFragment.class.getName())) {
            barColor = Color.BLACK;
        } else if (name.equals(ExhibitorDetailsFragment.class.getName()) ||
                   name.equals(ProductDetailsFragment.class.getName()) ||
                   name.equals(ContactPersonDetailsFragment.class.getName()) ||
                   name.equals(EventDetailsFragment.class.getName()) ||
                   name.equals(NearDetailsFragment.class.getName())) {
            barColor = Color.WHITE;
        } else {
            barColor = getPrimaryColor();
        }

        setStatusBarColor(barColor);
    }

    private void setStatusBarColor(int color) {
        if (mToolbarFrame != null) {
            mToolbarFrame.setBackgroundColor(color);
            // The status bar text colour is derived from the background colour so it stays
            // readable, for example on the white bar of detail pages.
            setStatusBarTextColor(AbstractBaseFragment.calculateTextColor(color));
        }
    }

    public void openAssetWebSite(String assetFileName, String title, int fragmentType)
    {
        Bundle bundle = new Bundle();
        // The asset name and fragment type are always passed; the title only when given, so the
        // fragment can fall back to its own.
        bundle.putString(WebViewFragment.EXTRA_ASSET_FILE, assetFileName);
        bundle.putInt(WebViewFragment.EXTRA_FRAGMENT_TYPE, fragmentType);
        if (title != null)
        {
            bundle.putString(WebViewFragment.EXTRA_TITLE, title);
        }
        showFragment(WebViewFragment.class, bundle);
    }

    public boolean openLink(String link, String title) {
        if (!TextUtils.isEmpty(link)) {
            if (link.startsWith("local://")) {
                openAssetWebSite(link.substring(8), title, AbstractBaseFragment.TYPE_SUB);
                return true;
            } else {
                String url = link.startsWith("http")? link : "http://" + link;
                return WebUtils.openWebBrowser(this, url, getPrimaryColor(), getPrimaryForeColor());
            }
        }
        return false;
    }

    public AbstractBaseFragment getVisibleFragment()
    {
        AbstractBaseFragment visibleFragment = null;
        FragmentManager fm = getSupportFragmentManager();
        List<Fragment> fragments = fm.getFragments();
        if (fragments != null)
        {
            // Returns the first visible AbstractBaseFragment in the manager's list, or null when
            // none is visible; other fragment types are skipped.
            for(Fragment fragment: fragments)
            {
                if (fragment instanceof AbstractBaseFragment && fragment.isVisible())
                {
                    visibleFragment = (AbstractBaseFragment) fragment;
                    break;
                }
            }
        }
        return visibleFragment;
    }

    @Override
    public void onListContentClick(IListContent listItem)
    {
        String id = listItem.getId();
        Bundle bundle = new Bundle();
        // Every routed screen receives the item id under "id"; event details from an exhibitor
        // event also get "exhibitorId".
        bundle.putString("id", id);

        if (listItem instanceof Exhibitor) {
            showFragment(ExhibitorDetailsFragment.class, bundle);
        }
        else if (listItem instanceof Event)
        {
            showFragment(EventDetailsFragment.class, bundle);
        }
        else if (listItem instanceof ExhibitorEvent)
        {
            ExhibitorEvent exhibitorEvent = (ExhibitorEvent) listItem;
            bundle.putString("exhibitorId", exhibitorEvent.getExhibitorId());
            showFragment(EventDetailsFragment.class, bundle);
        }
        else if (listItem instanceof Session)
        {
            showFragment(SessionDetailsFragment.class, bundle);
        }
        else if (listItem instanceof SessionContact)
        {
            showFragment(SessionContactDetailsFragment.class, bundle);
        }
        else if (listItem instanceof Video)
        {
            // Videos and downloads clicked without exhibitor context only show an error notice;
            // the three-argument overload handles them.
            showNotification(getString(R.string.title_error));
        }
        else if (listItem instanceof Download)
        {
            showNotification(getString(R.string.title_error));
        }
        else if (listItem instanceof BeaconListItemModel)
        {
            showFragment(NearDetailsFragment.class, bundle);
        }
        else if (listItem instanceof Hall)
        {
            showFragment(HallPlanFragment.class, bundle);
        }
        else if (listItem instanceof SpecialListContent && listItem.getContentType().equals("TopGroundplan")) {
            showFragment(GroundPlanFragment.class);
        }
        else if (listItem instanceof ExhibitorDownload) {
            ExhibitorDownload exhibitorDownload = (ExhibitorDownload) listItem;
            Download download = exhibitorDownload.getDownload();
            if (download != null) {
                // Wraps the download's JSON form in a MyDownload and offers it in a bottom sheet
                // tagged "Download"; an entry without a download object is ignored.
                MyDownload myDownload = new MyDownload(listItem.getId(), exhibitorDownload.getExhibitorId(),
                        exhibitorDownload.getType(), listItem.getContentType(),
                        GsonUtils.getInstance().toJson(download));
                showBottomSheetDialog(myDownload, "Download");
            }
        }
    }

    @Override
    public void onListContentClick(String exhibitorId, String parentType, IListContent contentItem)
    {
        MesseFrankfurtApp app = getFairApp();
        if (app != null)
        {
            // Videos belonging to an exhibitor are offered in a bottom sheet tagged "Video";
            // videos from any other parent play directly.
            if (contentItem instanceof Video) {
                if ("Exhibitor".equals(parentType)) {
                    MyDownload myDownload = new MyDownload(contentItem.getId(),
                            exhibitorId, parentType, contentItem.getContentType(),
                            GsonUtils.getInstance().toJson(contentItem));
                    showBottomSheetDialog(myDownload, "Video");
                } else {
                    showVideo((Video) contentItem);
                }
            }
            else if (contentItem instanceof Download)
            {
                DatabaseManager dbMgr = app.getDatabaseManager();

                Download download = (Download) contentItem;
                String id = download.getFile();
                String title = download.getTitle();

                Exhibitor exhibitor = dbMgr.getExhibitor(exhibitorId);

                if (exhibitor != null) {
                    // Tracks the download action only when the exhibitor is found, with the
                    // download title and exhibitor name in the value.
                    trackAction("exhibitor_download",
                            "24", "download_" + title + "_" + exhibitor.getName());
                }

                // The bottom sheet appears only for exhibitor downloads not yet stored in the
                // database; any other download is opened or fetched right away by openDownload.
                if ("Exhibitor".equals(parentType) && !dbMgr.isDownload(id)) {
                    MyDownload myDownload = new MyDownload(id, exhibitorId, parentType, contentItem.getContentType(),
                            GsonUtils.getInstance().toJson(contentItem));
                    showBottomSheetDialog(myDownload, "Download");
                } else {
                    openDownload(download);
                }
            }
            else if (contentItem instanceof ExhibitorDownload) {
                // An exhibitor download row leads to its exhibitor's detail page, and only when an
                // exhibitor id was passed.
                if (!TextUtils.isEmpty(exhibitorId)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("id", exhibitorId);
                    showFragment(ExhibitorDetailsFragment.class, bundle);
                }
            }
            else if (contentItem instanceof ExhibitorContact)
            {
                // Contact detail fragments are built directly with their contact object, because
                // the class-based factory does not know them.
                AbstractBaseFragment fragment = ContactPersonDetailsFragment.newInstance((ExhibitorContact)contentItem, exhibitorId);
                showFragment(fragment);
            }
            else if (contentItem instanceof AgencyContact)
            {
                AbstractBaseFragment fragment = ContactPersonDetailsFragment.newInstance((AgencyContact) contentItem, exhibitorId);
                showFragment(fragment);
            }
        }
    }

    private void showBottomSheetDialog(MyDownload myDownload, String type) {
        // Each call makes a new bottom sheet with the app and download set before show; the type
        // string becomes the fragment tag.
        CustomBottomSheetDialogFragment bottomSheetFragment = new CustomBottomSheetDialogFragment();
        bottomSheetFragment.setApp(getFairApp());
        bottomSheetFragment.setMyDownload(myDownload);
        bottomSheetFragment.show(getSupportFragmentManager(), type);
    }

    @Override
    public void onBackStackChanged()
    {
        // Runs after every push and pop and updates the toolbar from whichever fragment is visible
        // now.
        AbstractBaseFragment fragment = getVisibleFragment();
        onFragmentChanged(fragment);
    }

    @Override
    public void onToolbarNavigationClick()
    {
        AbstractBaseFragment fragment = getVisibleFragment();
        // On main screens the drawer toggle handles the icon, so this only steps back from
        // non-main screens.
        if (fragment != null && fragment.getFragmentType() != AbstractBaseFragment.TYPE_MAIN)
        {
            onBackPressed();
        }
    }

    public void showLoadingProgress()
    {
        if (mProgressFrame != null)
        {
            // Shows the full-screen loading overlay, which is separate from mProgressBar used for
            // download progress.
            mProgressFrame.setVisibility(View.VISIBLE);
        }
    }

    public void hideLoadingProgress()
    {
        if (mProgressFrame != null)
        {
            mProgressFrame.setVisibility(View.GONE);
        }
    }

    /**
     * show translated text on right side of toolbar and call click listener
     *
     * @param textResId
     * @param clickListener
     */
    public void showToolbarButton(int textResId, View.OnClickListener clickListener)
    {
        if (mToolbarButton != null)
        {
            // A resource id of 0 hides the button; the listener is set either way, so passing null
            // removes the previous one.
            if (textResId != 0) {
                mToolbarButton.setText(textResId);
                mToolbarButton.setVisibility(View.VISIBLE);
            }
            else
            {
                mToolbarButton.setVisibility(View.GONE);
            }
            mToolbarButton.setOnClickListener(clickListener);

            if(mToolbarTitle != null && mToolbar != null) {
                // limit the title width so it does not overlap the button
                if (textResId != 0) {
                    // Runs after layout so the widths are measured: toolbar width minus twice the
                    // button width, for example 1000 px and 150 px give a 700 px title; without a
                    // button the title may use the full width.
                    mToolbarButton.post(() -> {
                        mToolbarTitle.setMaxWidth(mToolbar.getWidth() - mToolbarButton.getWidth()*2);
                    });
                } else {
                    mToolbarButton.post(() -> {
                        mToolbarTitle.setMaxWidth(mToolbar.getWidth());
                    });
                }
            }
        }
    }

    private void startScanner()
    {
        // Opens the scanner only while resumed; otherwise it sets the flag that onResume acts on.
        if (isRunning)
        {
            trackPage("scanner");
            showFragment(ScannerFragment.class);
            startScannerOnStart = false;
        }
        else
        {
            startScannerOnStart = true;
        }
    }

    public void openDownload(final Download download)
    {
        final MesseFrankfurtApp app = getFairApp();
        if (app != null)
        {
            // Downloads without a file id are ignored; the page is tracked before the
            // configuration and manager checks, so it is logged even when nothing is opened.
            String id = download.getFile();
            if (id != null)
            {
                final String title = download.getTitle();
                trackPage("documentdetail", title);

                final FairConfiguration fairConfig = getFairConfiguration();
                if (fairConfig != null)
                {
                    final String downloadUrl = fairConfig.buildDownloadUrl(id);
                    final DataDownloadManager downloadMgr = MesseFrankfurtApp.getDownloadManager(this);
                    if (downloadMgr != null)
                    {
                        // The local file name is built from the title and file id; an existing
                        // file opens at once, otherwise it is fetched through the download manager
                        // when the network is up, or a no-network notice is shown.
                        String fileName = Download.createSaveName(title, id);
                        final File file = app.createFile(fileName);
                        if (!file.exists())
                        {
                            if (app.isNetworkAvailable())
                            {
                                String uid = download.getId();
                                Uri downloadPath = Uri.fromFile(file);
                                downloadMgr.downloadFile(Uri.parse(downloadUrl), fileName, downloadPath, uid, "Download", app);
                            }
                            else
                            {
                                showNotification(getString(R.string.no_network));
                            }
                        }
                        else
                        {
                            openFile(file);
                        }
                    }
                }
            }
        }
    }

    public void openFile(File file)
    {
        MesseFrankfurtApp app = getFairApp();
        if (app != null && file != null)
        {
            // open file with external package
            Uri fileUri = FileUtils.getFileProviderUri(this, file);

            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // The MIME type comes from the file name; when none is known the file is opened as
            // PDF.
            String mimeType = FileUtils.getMimeTypeFromFilename(file.getName());

            if (mimeType != null && !mimeType.isEmpty())
            {
                intent.setAction(android.content.Intent.ACTION_VIEW);
                intent.setDataAndType(fileUri, mimeType);
            }
            else
            {
                //open pdf as default download
                intent.setAction(android.content.Intent.ACTION_VIEW);
                intent.setDataAndType(fileUri, "application/pdf");
            }

            // Starts the viewer only if some app can handle the type; otherwise it shows a short
            // "can't open file" toast.
            if (MesseFrankfurtApp.isIntentAvailable(this, intent))
            {
                startActivity(intent);
            }
            else
            {
                Toast.makeText(this, getString(R.string.cant_open_file), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void setTitleClickListener(OnTitleClickListener clickListener)
    {
        // Only one listener is kept; a new one replaces the old, and null turns title taps off.
        mTitleClickListener = clickListener;
    }

    public void showVideo(Video video) {
        if (video != null) {
            String id = video.getId();

            Bundle bundle = new Bundle();
            // Passes the video's id, URL, title, value and description as separate arguments; a
            // null video does nothing.
            bundle.putString("id", id);
            bundle.putString("url", video.getUrl());
            bundle.putString("title", video.getTitle());
            bundle.putString("value", video.getValue());
            bundle.putString("description", video.getDescription());

            showFragment(VideoFragment.class, bundle);
        }
    }

    public boolean isNetworkAvailable()
    {
        MesseFrankfurtApp app = getFairApp();
        // Returns false when there is no app object; when offline it also shows the no-network
        // notice, so callers need not show their own.
        boolean isConnected = (app != null && app.isNetworkAvailable());
        if (!isConnected) {
            showNotification(getString(R.string.no_network));
        }

        return isConnected;
    }

    public void showNotification(String notification) {
        StatusBarNotification.make(this, notification).show();
    }

    public void showToolbarLogo(boolean show) {
        if (mToolbarLogo != null) {
            // GONE, so a hidden logo leaves its space to the title.
            mToolbarLogo.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public void hideNavigationIcon()
    {
        if (mToolbar != null) {
            setNavigationIcon(null);
        }
    }

    public void showNavigationIcon(int iconResId)
    {
        if (mToolbar != null) {
            // Loads the drawable resource and passes it to setNavigationIcon for tinting.
            setNavigationIcon(getResources().getDrawable(iconResId));
        }
    }

    public void setNavigationIcon(Drawable navigationIcon)
    {
        if (mToolbar != null)
        {
            if (navigationIcon != null) {
                // Icons are tinted with the foreground colour to match the toolbar text; null
                // removes the icon.
                navigationIcon = TintUtils.tintDrawable(getPrimaryForeColor(), navigationIcon);
                mToolbar.setNavigationIcon(navigationIcon);
            }
            else
            {
                mToolbar.setNavigationIcon(null);
            }
        }
    }


    private void enableDrawerLayout(boolean enable) {
        if (mDrawerLayout != null) {
            // Disabled means locked closed, so the drawer cannot be swiped open from sub, detail
            // or modal screens.
            mDrawerLayout.setDrawerLockMode(!enable ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED :
                    DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    public void showActionBar(boolean show)
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            // Shown or hidden through the support action bar, which is mToolbar after
            // setSupportActionBar.
            if (show) actionBar.show();
            else      actionBar.hide();
        }
    }

    public void showProgressBar() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgressBar() {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    public void setDownloadProgress(int percent) {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressBar.setProgress(percent);
            // The bar is shown for every update and hidden again at exactly 100 percent, so a
            // finished download leaves no bar.
            if (percent == 100) {
                mProgressBar.setVisibility(View.GONE);
            }
        }
    }

    private void showModulTutorial(Class clazz,
            TutorialBottomSheetFragment.OnTutorialDismissListener listener) {

        // Looked up lazily here as well, in case this runs before onCreate has set the manager.
        if (mSettingsManager == null)
        {
            mSettingsManager = MesseFrankfurtApp.getSettingsManager(this);
        }
        String tutorialDescription = null;
        // Each of the five modules has its own settings flag; the first visit shows its text and
        // stores the flag at once, so it appears only once until resetTutorials clears it. The
        // ground plan uses the key "tutorial_hallplan", and other classes get no tutorial.
        if (clazz == GroundPlanFragment.class) {
            if (!mSettingsManager.getBooleanValue("tutorial_hallplan")) {
                tutorialDescription = getString(R.string.tutorial_groundplan);
                mSettingsManager.storeBooleanValue("tutorial_hallplan", true);
            }
        } else if (clazz == ExhibitorListFragment.class) {
            if (!mSettingsManager.getBooleanValue("tutorial_exhibitor")) {
                tutorialDescription = getString(R.string.tutorial_exhibitor);
                mSettingsManager.storeBooleanValue("tutorial_exhibitor", true);
            }
        } else if (clazz == NearTabsFragment.class) {
            if (!mSettingsManager.getBooleanValue("tutorial_near")) {
                tutorialDescription = getString(R.string.tutorial_near);
                mSettingsManager.storeBooleanValue("tutorial_near", true);
            }
        } else if (clazz == MyDownloadsFragment.class) {
            if (!mSettingsManager.getBooleanValue("tutorial_downloads")) {
                tutorialDescription = getString(R.string.tutorial_downloads);
                mSettingsManager.storeBooleanValue("tutorial_downloads", true);
            }
        } else if (clazz == EventListFragment.class) {
            if (!mSettingsManager.getBooleanValue("tutorial_events")) {
                tutorialDescription = getString(R.string.tutorial_event);
                mSettingsManager.storeBooleanValue("tutorial_events", true);
            }
        }
        // The tutorial sheet gets its text and the primary colours as arguments and is shown under
        // its own TAG.
        if (!TextUtils.isEmpty(tutorialDescription)) {
            Bundle bundle = new Bundle();
            bundle.putString("tutorial_text",
                    tutorialDescription);
            bundle.putInt("tutorial_back_color", getPrimaryColor());
            bundle.putInt("tutorial_text_color", getPrimaryForeColor());
            TutorialBottomSheetFragment tutorialBottomSheetFragment = TutorialBottomSheetFragment.newInstance();
            if (listener != null) {
                tutorialBottomSheetFragment.setOnTutorialDismissListener(listener);
            }
            tutorialBottomSheetFragment.setArguments(bundle);
            tutorialBottomSheetFragment.show(getSupportFragmentManager(), TutorialBottomSheetFragment.TAG);
        }
    }

    @Override
    public boolean shouldShowNotification(PushManager.AppNotification notification)
    {
        // always show notifications in MainActivity
        return true;
    }

    /**
     * Callback for taps on the toolbar title, registered with setTitleClickListener.
     */
    public interface OnTitleClickListener   {
        void onClick();
    }

    @Override
    public void onWatchListChanged(String itemId, boolean added) {
        // Only marks that a sync is needed; the item and action are not used, and the sync runs at
        // the next onPause or dashboard display.
        mStartSync = true;
    }

    private void startSync(boolean start) {
        if (start) {
            // The flag is cleared before syncing, so a change reported during the sync sets it
            // again for the next run; passing false does nothing.
            mStartSync = false;
            DataSyncManager dataSyncMgr = MesseFrankfurtApp.getDataSyncManager(this);
            if (dataSyncMgr != null) {
                dataSyncMgr.synchronizeWatchList(null);
            }
        }
    }

    public void takePhoto(IListContent contentItem) {
        if (contentItem != null) {
            // Without camera permission the item is stored and the system request sent;
            // onRequestPermissionsResult calls this method again after a grant.
            if (!checkPermission(Manifest.permission.CAMERA)) {
                mPhotoItem = contentItem;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CAMERA_FOR_COMMON);
            }
            else {
                Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Continues only if a camera app exists and the favorite manager supplies a target
                // file; otherwise nothing happens.
                if(pictureIntent.resolveActivity(getPackageManager()) != null) {
                    //Create a file to store the image
                    File photoFile = null;

                    FavoriteManager favMgr = MesseFrankfurtApp.getFavoriteManager(this);
                    if (favMgr != null) {
                        photoFile = favMgr.createPhotoFile(contentItem);
                    }

                    if (photoFile != null) {
                        Uri photoUri = FileUtils.getFileProviderUri(MainActivity.this, photoFile);
                        pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

                        // Grants read and write access to the file URI to every activity that can
                        // take the capture intent, so whichever camera app runs can write the
                        // photo.
                        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(pictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolveInfo : resInfoList) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }

                        startActivityForResult(pictureIntent, REQUEST_IMAGE);
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Three routes: camera results go to the favorite manager, a successful messenger result
        // does a default back step, and every other request code goes to the tracking manager's
        // sub-object.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_IMAGE) {
            FavoriteManager favMgr = MesseFrankfurtApp.getFavoriteManager(this);
            if (favMgr != null) {
                favMgr.onPictureTaken(resultCode);
            }
        } else if (requestCode == REQUEST_CONNECT_STARTUP) {
            if (resultCode == RESULT_OK) {
                super.onBackPressed();
            }
        } else {
            // forward to tracking manager
            getTrackingManager().getUsercentrics().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void didReceiveNotification(PushManager.AppNotification notification) {
        // Only notifications meant for the messenger are handled here; they open it at the
        // notification's chat id.
        if (notification != null && notification.forConnect()) {
            startMessenger(false, notification.getChatId());
        }
    }

    public void startMessenger(boolean startForResult, Integer chatId) {
        // When started for a result, one back step is done before the messenger opens.
        if (startForResult) {
            onBackPressed();
        }
        if (getFairApp() != null) {
            SettingsManager sm = getFairApp().getSettingsManager();
            // Both the logged-in flag and a non-empty account id are needed to open the messenger;
            // otherwise MyAccountFragment opens with "connect" set and TYPE_DASH as its fragment
            // type.
            boolean connect = sm.getBooleanValue("myacount_loggedin");
            String accountId = sm.getStringValue("myacount_account_id", null);
            FlutterTools flutterTools = getFairApp().getFlutterTools();
            // When the messenger's runtime is not initialized, a long "device not supported" toast
            // is shown instead; a null intent from createIntent does nothing.
            if (flutterTools.isInitialized()) {
                if (!TextUtils.isEmpty(accountId) && connect) {
                    Intent intent = flutterTools.createIntent(this, chatId);
                    if (intent != null) {
                        if (startForResult) {
                            startActivityForResult(intent, REQUEST_CONNECT_STARTUP);
                        } else {
                            startActivity(intent);
                        }
                    }
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("connect", true);
                    bundle.putInt(KEY_FRAGMENT_TYPE, AbstractBaseFragment.TYPE_DASH);
                    showFragment(MyAccountFragment.class, bundle);
                }
            } else {
                Toast.makeText(this, getString(R.string.flutter_device_not_supported), Toast.LENGTH_LONG).show();
            }
        }
    }

    private WindowInsets updateInsetsForToolbar(View view, WindowInsets insets) {
        // Moves the top system inset into the view's top padding, so the coloured frame reaches
        // under the status bar; for example a 63 px status bar gives 63 px of top padding.
        view.setPadding(view.getPaddingLeft(), insets.getSystemWindowInsetTop(),
                view.getPaddingRight(), view.getPaddingBottom());
        // Returns the insets with the top set to 0 and the other sides kept, so views further down
        // do not add the status bar height again.
        return insets.replaceSystemWindowInsets(insets.getSystemWindowInsetLeft(), 0,
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
    }
}
