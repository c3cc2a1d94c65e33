/*
 * Base behavior shared by the app's fragments. Most methods check whether the hosting activity is
 * a MainActivity (or an AbstractBaseActivity) and forward the call to it, so each such helper does
 * nothing when the fragment is detached or hosted elsewhere. On top of that it builds the common
 * dialogs (permission, update, Bluetooth, sort, confirm), wires a toolbar SearchView, runs the
 * update check through DataSyncManager, turns its Error codes into messages and composes share
 * texts. Search and sort dialog keep state in fields: setupSearch must be called with the inflated
 * menu item, onPause detaches and hides it, and onResume shows it and runs setupSearch again.
 * Subclasses customize through overridable hooks such as getFragmentType, getQuery,
 * onSortItemClick, onPermissionGranted/Denied and the query callbacks.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.manager.DataSyncManager;
import com.misalia.messefrankfurt.manager.DatabaseManager;
import com.misalia.messefrankfurt.manager.TrackingManager;
import com.misalia.messefrankfurt.model.Description;
import com.misalia.messefrankfurt.model.Download;
import com.misalia.messefrankfurt.model.Error;
import com.misalia.messefrankfurt.model.Event;
import com.misalia.messefrankfurt.model.Exhibitor;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.SortItem;
import com.misalia.messefrankfurt.ui.activity.AbstractBaseActivity;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.activity.SplashActivity;
import com.misalia.messefrankfurt.utils.CalendarUtils;
import com.misalia.messefrankfurt.utils.TintUtils;

import java.io.File;
import java.util.List;

/**
 * Base class for all fragments in the app.
 */
public abstract class AbstractBaseFragment extends Fragment implements SearchView.OnQueryTextListener, TextView.OnEditorActionListener {

    /**
     * Returns getActivity(), so it is null while the fragment is not attached. Every instanceof
     * test on it is then false, which is how the forwarding helpers below become no-ops instead of
     * throwing.
     */
    public final FragmentActivity getLifecycleActivity() { return getActivity(); }

    /**
     * Fragment kind codes returned by getFragmentType; within this class only TYPE_SUB changes
     * behavior, through isUseTransitions.
     */
    public static final int TYPE_MAIN = 0;
    public static final int TYPE_DASH = 1;
    public static final int TYPE_SUB = 2;
    public static final int TYPE_MODAL = 3;
    public static final int TYPE_MAP = 4;
    public static final int TYPE_DETAILS = 5;
    public static final int TYPE_SHARING_MODAL = 6;

    /**
     * Static, so one setting applies to every fragment instance at once; onCreateAnimation reads
     * disableAnimations on each transition.
     */
    public static boolean disableAnimations = false;
    public static boolean disableTracking = false;
    /**
     * Search widgets captured by setupSearch from the menu item's action view. They stay null
     * until it runs, and onPause, onResume and onConfigurationChanged test them before use.
     */
    private ImageView mSearchButton;
    private SearchView mSearchView;
    private EditText mSearchTextView;
    private ImageView mClearSearchIcon;
    private MenuItem mSearchMenuItem;
    /**
     * Non-null only while a sort dialog built by showSortDialog is open; closeSortDialog and the
     * dialog's cancel listener reset it to null.
     */
    private AlertDialog mSortDialog;

    /**
     * @return an integer value identifying this type of fragment.
     */
    public int getFragmentType() {
        // Default kind when a subclass does not override it; with TYPE_DASH, isUseTransitions
        // answers false.
        return TYPE_DASH;
    }


    public String getTitle(MainActivity activity) {
        // Null by default, meaning this fragment supplies no title of its own.
        return null;
    }


    /**
     * @return true if the fragment wants to intercept and consume a back press command
     */
    public boolean onBackPressed() {
        // The default lets the activity handle the back press itself.
        return false;
    }

    /**
     * @return if this fragment is part of a transition when the fragment is pushed onto the backstack
     */
    public boolean isUseTransitions() {
        // Only fragments reporting TYPE_SUB are animated with transitions, so overriding
        // getFragmentType changes this answer as well.
        return getFragmentType() == TYPE_SUB;
    }

    /**
     * Wraps <code>MainActivity</code> isNetworkAvailable() method.
     *
     * @return true if device has network.
     */
    protected boolean isNetworkAvailable() {
        // Without a MainActivity host the device is reported offline, so callers treat a detached
        // fragment the same as having no network.
        Activity activity = getLifecycleActivity();
        if (activity instanceof MainActivity) {
            return ((MainActivity) activity).isNetworkAvailable();
        } else {
            return false;
        }
    }

    /**
     * Shows a notification on the UI thread.
     *
     * @param message
     */
    protected void showNotification(final String message) {
        // Posting through runOnUiThread lets background callbacks, such as sync results, call this
        // directly. The message is dropped if the host is not a MainActivity.
        final Activity activity = getLifecycleActivity();
        if (activity instanceof MainActivity) {
            activity.runOnUiThread(() -> ((MainActivity) activity).showNotification(message));
        }
    }

    /**
     * Both keyboard helpers post to the UI thread like showNotification, so the view can be handed
     * over from any thread.
     */
    public void hideKeyboard(final View view) {
        final Activity activity = getLifecycleActivity();
        if (activity instanceof MainActivity) {
            activity.runOnUiThread(() -> ((MainActivity) activity).hideKeyboard(view));
        }
    }

    public void showKeyboard(final View view) {
        final Activity activity = getLifecycleActivity();
        if (activity instanceof MainActivity) {
            activity.runOnUiThread(() -> ((MainActivity) activity).showKeyboard(view));
        }
    }

    public void showTrackingSettings() {
        if (getLifecycleActivity() instanceof MainActivity) {
            ((MainActivity) getLifecycleActivity()).showTrackingSettings();
        }
    }

    /**
     * Replaces the transition animation with an empty one when animations are disabled.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // A zero-length anonymous Animation is returned in place of the transition, so the
        // fragment appears and disappears at once instead of running the resource given in
        // nextAnim.
        if (disableAnimations) {
            Animation animation = new Animation() {};
            animation.setDuration(0);
            return animation;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    public MesseFrankfurtApp getFairApp() {
        return MesseFrankfurtApp.fromActivity(getLifecycleActivity());
    }

    /**
     * @return Fair configuration loaded by {@link com.misalia.messefrankfurt.manager.DataSyncManager}
     */
    public FairConfiguration getFairConfiguration() {
        // Each of these three getters returns null when the app object is unavailable, so callers
        // must check the result before use.
        MesseFrankfurtApp fairApp = getFairApp();
        return fairApp != null ? fairApp.getFairConfiguration() : null;
    }

    /**
     * @return the in-memory data model manager
     */
    public DataModelManager getDataModelManager() {
        MesseFrankfurtApp fairApp = getFairApp();
        return fairApp != null ? fairApp.getDataModelManager() : null;
    }

    /**
     * @return db manager of app
     */
    public DatabaseManager getDatabaseManager() {
        MesseFrankfurtApp fairApp = getFairApp();
        return fairApp != null ? fairApp.getDatabaseManager() : null;
    }

    public int getPrimaryColor() {
        // 0 is fully transparent black in ARGB. It is returned when the host is not an
        // AbstractBaseActivity, for example while the fragment is detached.
        if (getLifecycleActivity() instanceof AbstractBaseActivity) {
            return ((AbstractBaseActivity) getLifecycleActivity()).getPrimaryColor();
        } else {
            return 0;
        }
    }

    public int getPrimaryForeColor() {
        if (getLifecycleActivity() instanceof AbstractBaseActivity) {
            return ((AbstractBaseActivity) getLifecycleActivity()).getPrimaryForeColor();
        } else {
            return 0;
        }
    }

    /**
     * Tints the placeholder image with the highlight color.
     *
     * @param view
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (view != null) {
            // The lookup is by id in whatever layout the subclass inflated. The tint comes from
            // getHighlightColor and is 0 when the host is not a MainActivity.
            ImageView placeholderImage = view.findViewById(R.id.placeholderImage);
            TintUtils.tintImage(placeholderImage, getHighlightColor());
        }
    }

    public int getHighlightColor() {
        // Unlike the primary colors, this needs a MainActivity host, not just an
        // AbstractBaseActivity.
        if (getLifecycleActivity() instanceof MainActivity) {
            return ((MainActivity) getLifecycleActivity()).getHighlightColor();
        } else {
            return 0;
        }
    }

    /**
     * @param color background color
     * @return black or white, whichever is readable on the given color
     */
    public static int calculateTextColor(int color) {
        // Weighted brightness with the channel weights 0.299/0.587/0.114, compared against 150 on
        // the 0–255 scale; alpha is ignored. Example: 0xFFFFCC00 gives 255·0.299 + 204·0.587 +
        // 0·0.114 ≈ 195.99, truncated to 195, which is above 150, so black text. Navy 0xFF000080
        // gives about 14, so white text.
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        int luminance = (int) (red * 0.299 + green * 0.587 + blue * 0.114);
        return luminance > 150 ? Color.BLACK : Color.WHITE;
    }

    /**
     * @param fragment
     */
    public void showFragment(AbstractBaseFragment fragment) {
        // Both showFragment overloads and popToFragment leave navigation to MainActivity; under
        // any other host the request is ignored.
        if (getLifecycleActivity() instanceof MainActivity) {
            ((MainActivity) getLifecycleActivity()).showFragment(fragment);
        }
    }

    /**
     * @param clazz
     * @param args
     */
    protected void showFragment(Class clazz, Bundle args) {
        if (getLifecycleActivity() instanceof MainActivity) {
                  ((MainActivity) getLifecycleActivity()).showFragment(clazz, args);
        }
    }

    /**
     * @param clazz
     */
    protected void popToFragment(Class clazz) {
        if (getLifecycleActivity() instanceof MainActivity) {
            ((MainActivity) getLifecycleActivity()).popToFragment(clazz);
        }
    }

    public void showLoadingProgress() {
        if (getLifecycleActivity() instanceof MainActivity) {
            ((MainActivity) getLifecycleActivity()).showLoadingProgress();
        }
    }

    public void hideLoadingProgress() {
        if (getLifecycleActivity() instanceof MainActivity) {
            ((MainActivity) getLifecycleActivity()).hideLoadingProgress();
        }
    }

    /**
     * No default implementation
     *
     * @param query the search query
     * @return false
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false from these query and editor callbacks tells the SearchView or TextView
        // that the event was not handled, so their default action runs. Subclasses override them
        // to react.
        return false;
    }

    /**
     * No default implementation
     *
     * @param textView
     * @param actionId
     * @param event
     * @return false
     */
    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        return false;
    }

    /**
     * No default implementation
     *
     * @param query
     * @return false
     */
    @Override
    public boolean onQueryTextChange(String query) {
        return false;
    }

    /**
     * @param drawableResId
     * @param onClickListener
     */
    protected void showToolbarButton(int drawableResId, View.OnClickListener onClickListener) {
        if (getLifecycleActivity() instanceof MainActivity) {
            ((MainActivity) getLifecycleActivity()).showToolbarButton(drawableResId, onClickListener);
        }
    }

    /**
     * @param drawableResId
     */
    protected void showNavigationIcon(int drawableResId) {
        if (getLifecycleActivity() instanceof MainActivity) {
            ((MainActivity) getLifecycleActivity()).showNavigationIcon(drawableResId);
        }
    }

    protected void hideNavigationIcon(){
        if (getLifecycleActivity() instanceof MainActivity) {
            ((MainActivity) getLifecycleActivity()).hideNavigationIcon();
        }
    }

    protected void hideToolbarButton() {
        // Passes resource 0 and no listener through showToolbarButton; what that does to the
        // button is decided by MainActivity.
        showToolbarButton(0, null);
    }

    /**
     * @param show
     */
    protected void showToolbarTitle(boolean show) {
        if (getLifecycleActivity() instanceof MainActivity) {
            ((MainActivity) getLifecycleActivity()).showToolBarTitle(show);
        }
    }

    protected boolean openLink(String url, String title) {
        // Also requires isAdded(), so a fragment that still references its activity while being
        // removed does not open links. Returns false whenever the link is not handed over.
        if (getLifecycleActivity() instanceof MainActivity && isAdded()) {
            return ((MainActivity) getLifecycleActivity()).openLink(url, title);
        }
        return false;
    }

    /**
     * <code>OnClickListener</code> to be implemented by activities to which a fragment can register.
     *
     * @return the activity as listener, or null if it does not implement it
     */
    public IListContent.OnClickListener getListContentOnClickListener() {
        // The activity itself serves as the click listener when it implements the interface.
        // Otherwise the result is null, so callers must check it.
        if (getLifecycleActivity() instanceof IListContent.OnClickListener) {
            return (IListContent.OnClickListener) getLifecycleActivity();
        } else {
            return null;
        }
    }

    /**
     * Opens the store page of the given app, falling back to the web page.
     *
     * @param packageName
     */
    protected void showAppInPlayStore(String packageName) {
        // The market scheme is tried first. When no installed app handles it, startActivity throws
        // ActivityNotFoundException and the same package is opened on the web store page instead.
        try {
            Uri uri = Uri.parse("market://details?id=" + packageName);
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(goToMarket);
        } catch (ActivityNotFoundException anfe) {
            Uri uri = Uri.parse("http://play.google.com/store/apps/details?id=" + packageName);
            startActivity(new Intent(Intent.ACTION_VIEW,uri));
        }

    }

    public void startAppOrOpenStore(String packageName, String fragmentName, String externalId) {
        // Any false from startApp leads to the store page, whether the fragment is not attached,
        // the package is missing or it has no launch intent.
        if (!startApp(packageName, fragmentName, externalId)) {
            showAppInPlayStore(packageName);
        }
    }

    protected boolean startApp(String packageName, String fragmentName, String externalId) {
        if (isAdded()) {
            final PackageManager packageManager = getLifecycleActivity().getPackageManager();
            try {
                // Null when the package is not installed or has no launcher activity. Throwing
                // NameNotFoundException routes that case to the same catch that returns false.
                Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
                if (launchIntent == null) {
                    throw new PackageManager.NameNotFoundException();
                }
                // The two extras are only added as a pair; if either is empty, the target app is
                // launched without them.
                if (!TextUtils.isEmpty(fragmentName) && !TextUtils.isEmpty(externalId)) {
                    launchIntent.putExtra("fragment", fragmentName);
                    launchIntent.putExtra("id", externalId);
                }
                launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                startActivity(launchIntent);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Helper utility to open others apps.
     *
     * @param intent
     */
    public void startIntent(Intent intent) {
        // There are three outcomes. An intent something can handle starts directly. An unhandled
        // ACTION_SENDTO is retried as an ACTION_SEND mail intent carrying the data URI as
        // recipient. Anything else shows a short failure toast.
        if (MesseFrankfurtApp.isIntentAvailable(getLifecycleActivity(), intent)) {
            startActivity(intent);
        } else if (Intent.ACTION_SENDTO.equals(intent.getAction())) {
            Uri uri = intent.getData();
            if (uri!=null) {
                Intent sendEmailIntent = new Intent(Intent.ACTION_SEND);
                sendEmailIntent.setType("message/rfc822");
                sendEmailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{uri.toString(), ""});
                if (MesseFrankfurtApp.isIntentAvailable(getLifecycleActivity(), sendEmailIntent)) {
                    // The chooser wrapper goes back through startIntent, so isIntentAvailable
                    // checks it once more before it starts. If the mail intent itself has no
                    // handler, nothing is shown at all.
                    Intent intentSendEmail = Intent.createChooser(sendEmailIntent, "Send mail...");
                    startIntent(intentSendEmail);
                }
            } else {
                Toast.makeText(getLifecycleActivity(), "Can not send Email", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getLifecycleActivity(), "Fail", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Provides bluetooth activation dialog and tracks the user's choice.
     */
    public void askForBLuetoothActivation() {
        if (getLifecycleActivity() != null) {
            AlertDialog.Builder btBuilder = new AlertDialog.Builder(getLifecycleActivity());
            // The title and message also ask for location when the app reports location services
            // as off. The positive button then enables Bluetooth, turns location on if it is still
            // off, and tracks the choice. The negative button only tracks and dismisses.
            if (getFairApp() != null && !getFairApp().isLocationServicesEnabled()) {
                btBuilder.setTitle(R.string.near_enable_bluetooth_and_location);
                btBuilder.setMessage(R.string.near_enable_bluetooth_and_location_description);
            } else {
                btBuilder.setTitle(R.string.near_enable_bluetooth);
                btBuilder.setMessage(R.string.near_enable_bluetooth_description);
            }
            btBuilder.setPositiveButton(getString(R.string.near_enable), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final MesseFrankfurtApp fairApp = getFairApp();
                    if (fairApp != null) {
                        fairApp.setBluetooth(true);
                        // enable location services if they are off
                        if(!fairApp.isLocationServicesEnabled()) {
                            fairApp.setLocation(getLifecycleActivity());
                        }
                        final TrackingManager trackingManager = fairApp.getTrackingManager();
                        if (trackingManager != null) {
                            trackingManager.trackAction("bluetooth_on", "15", "bluetooth_on", true);
                        }
                    }
                }
            });
            btBuilder.setNegativeButton(getString(R.string.near_enable_later), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final MesseFrankfurtApp fairApp = getFairApp();
                    if (fairApp != null) {
                        final TrackingManager trackingManager = fairApp.getTrackingManager();
                        if (trackingManager != null) {
                            trackingManager.trackAction("bluetooth_off", "15", "bluetooth_off", true);
                        }
                    }
                    dialog.dismiss();
                }
            });
            showDialog(btBuilder.create());
        }
    }

    /**
     * The update dialog.
     *
     * @param listener
     */
    public void askForRestartAndUpdate(DialogInterface.OnClickListener listener) {
        // Both buttons go to the same listener, so it must inspect its which argument to tell yes
        // from no.
        if (getLifecycleActivity() != null) {
            AlertDialog.Builder droidBuilder = new AlertDialog.Builder(getLifecycleActivity());
            droidBuilder.setTitle(R.string.new_content_available);
            droidBuilder.setMessage(getString(R.string.new_content_available_restart_app));
            droidBuilder.setPositiveButton(getString(R.string.yes), listener);
            droidBuilder.setNegativeButton(getString(R.string.no), listener);
            showDialog(droidBuilder.create());
        }
    }

    /**
     * Dialog with ok and cancel buttons.
     *
     * @param titleId
     * @param messageId
     * @param listener
     */
    public void askFor(int titleId, int messageId, DialogInterface.OnClickListener listener) {
        // Uses the OK and Cancel strings as button labels; both buttons share the one listener.
        askFor(titleId, messageId, R.string.ok, R.string.cancel, listener);
    }

    /**
     * Wrapper around common dialog with stock code.
     *
     * @param titleId
     * @param messageId
     * @param positiveButtonId
     * @param negativeButtonId
     * @param listener
     */
    public void askFor(int titleId, int messageId, int positiveButtonId, int negativeButtonId, DialogInterface.OnClickListener listener) {
        if (getLifecycleActivity() != null) {
            AlertDialog.Builder droidBuilder = new AlertDialog.Builder(getLifecycleActivity());
            droidBuilder.setTitle(titleId);
            droidBuilder.setMessage(getString(messageId));
            droidBuilder.setPositiveButton(getString(positiveButtonId), listener);
            droidBuilder.setNegativeButton(getString(negativeButtonId), listener);
            showDialog(droidBuilder.create());
        }
    }

    /**
     * A dialog with buttons in the highlight color.
     *
     * @param title
     * @param message
     */
    public void showOkDialog(String title, String message) {
        if (getLifecycleActivity() != null) {
            AlertDialog.Builder droidBuilder = new AlertDialog.Builder(getLifecycleActivity());
            droidBuilder.setTitle(title);
            droidBuilder.setMessage(message);
            // A null listener means the OK button simply closes the dialog.
            droidBuilder.setPositiveButton(getString(R.string.ok), null);
            showDialog(droidBuilder.create());
        }
    }

    /**
     * Dialog whose message text can be selected.
     *
     * @param title
     * @param message
     */
    public void showSelectableDialog(String title, String message) {
        if (getLifecycleActivity() != null) {

            AlertDialog.Builder droidBuilder = new AlertDialog.Builder(getLifecycleActivity());
            // Setting a plain TextView as the dialog's view, instead of calling setMessage, is
            // what allows setTextIsSelectable, so the user can copy the text. It is padded by
            // large_spacing on all sides.
            TextView tv = new TextView(getLifecycleActivity());
            tv.setText(message);
            tv.setTextIsSelectable(true);
            int padding = getResources().getDimensionPixelSize(R.dimen.large_spacing);
            tv.setPaddingRelative(padding, padding, padding, padding);

            droidBuilder.setTitle(title);
            droidBuilder.setView(tv);
            droidBuilder.setPositiveButton(getString(R.string.ok), null);
            showDialog(droidBuilder.create());
        }
    }

    private void showDialog(final AlertDialog alertDialog) {
        // The buttons are colored in the OnShowListener because AlertDialog creates its button
        // views only when it is shown, so coloring them before show() would find no buttons. The
        // color is read at show time and reflects the host's current highlight color.
        alertDialog.setOnShowListener(dialogInterface -> {
            final int circleColor = getHighlightColor();
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setTextColor(circleColor);
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                    .setTextColor(circleColor);
        });

        alertDialog.show();
    }

    /**
     * @param permission
     * @return true if the permission is granted
     */
    public boolean checkPermission(String permission) {
        // Below Android M, permissions are granted at install time, so true is returned without a
        // check. From M on, a detached fragment reports false.
        boolean ableToAccessLocation = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getLifecycleActivity() != null) {
                ableToAccessLocation = getLifecycleActivity()
                        .checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            } else {
                ableToAccessLocation = false;
            }
        }
        return ableToAccessLocation;
    }

    /**
     * Ask permission with stock alert dialog.
     *
     * @param permission
     * @param requestCode
     * @param title
     * @param hint
     */
    public void askForPermission(String permission, int requestCode, String title, String hint) {
        // checkPermission with request code 0 only tests, so the dialog appears only when the
        // permission is missing. The system request is made from the OK button with the caller's
        // request code, and its answer arrives in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkPermission(permission,0)) {
            android.app.AlertDialog.Builder alertBuilder = new android.app.AlertDialog.Builder(getContext());
            alertBuilder.setTitle(title);
            alertBuilder.setMessage(hint);
            alertBuilder.setPositiveButton(getString(R.string.ok), (dialog, which) -> requestPermissions(new String[]{permission}, requestCode));
            alertBuilder.setNegativeButton(getString(R.string.no), (dialog, which) -> dialog.dismiss());
            alertBuilder.show();
        }
    }

    /**
     * Check permission and request it if a request code is given.
     *
     * @param permission
     * @param requestCode
     * @return true if the permission is granted
     */
    public boolean checkPermission(String permission, int requestCode) {
        // A request code of 0 means check only; any other code also triggers the system request
        // when the permission is missing. Without a context the result is false and nothing is
        // requested.
        boolean hasPermission = false;
        if (getContext() != null) {
            int permissionCheck = ContextCompat.checkSelfPermission(getContext(),
                    permission);
            hasPermission = permissionCheck == PackageManager.PERMISSION_GRANTED;

            if (!hasPermission && requestCode != 0) {
                requestPermissions(new String[]{permission}, requestCode);
            }
        }
        return hasPermission;
    }

    /**
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is considered, which fits the single-permission requests made in
        // this class. An empty array, which arrives when the request is cancelled, counts as
        // denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onPermissionGranted(requestCode);
        } else {
            onPermissionDenied(requestCode);
        }
    }

    /**
     * Empty stub for permissions granted.
     *
     * @param requestCode
     */
    protected void onPermissionGranted(int requestCode) {

    }

    /**
     * Empty stub for permissions denied.
     *
     * @param requestCode
     */
    protected void onPermissionDenied(int requestCode) {

    }

    /**
     * Open the hall plan.
     *
     * @param hallId
     * @param hallRectId
     * @param iListContent
     */
    public void openHallPlan(String hallId, String hallRectId, IListContent iListContent) {
        // An empty or null hall id does nothing at all.
        if (!TextUtils.isEmpty(hallId)) {
            if (getLifecycleActivity() != null) {
                // pop to existing:
                String substituteName = HallPlanFragment.class.getName();
                // Pops the back-stack entry named after HallPlanFragment together with every entry
                // above it, so a hall plan already on the stack is replaced rather than stacked
                // twice. If no entry has that name, nothing is popped.
                getLifecycleActivity()
                        .getSupportFragmentManager()
                        .popBackStack(substituteName, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            // Hall and booth are set on the new instance before showFragment hands it to
            // MainActivity.
            HallPlanFragment fragment = HallPlanFragment.newInstance();
            fragment.setHallId(hallId);
            fragment.setBoothId(hallRectId, iListContent);
            showFragment(fragment);
        }
    }


    /**
     * fair configuration is pulled to check if the dataset has been updated
     */
    protected void checkForUpdates() {
        MesseFrankfurtApp fairApp = getFairApp();
        // The update check runs only when there is a sync manager and a network. Otherwise
        // onCheckForUpdatesFinished is called at once with null, so a subclass overriding it gets
        // a callback on both paths.
        DataSyncManager dataSyncManager = fairApp != null ? fairApp.getDataSyncManager() : null;
        if (dataSyncManager != null && fairApp.isNetworkAvailable()) {

            DataSyncManager.DataSyncCallback dataSyncCallback = new DataSyncManager.DataSyncCallback<FairConfiguration>() {
                @Override
                protected void onFinish(FairConfiguration data, Error error) {
                    // super.onFinish runs first, so whatever the base callback does is complete
                    // before the result is reported here.
                    super.onFinish(data, error);
                    onCheckForUpdatesFinished(error);
                }
            };

            dataSyncManager.importData(dataSyncCallback, DataSyncManager.FAIR_CHECK_FOR_UPDATE_ONLY);
        } else {
            onCheckForUpdatesFinished(null);
        }
    }

    /**
     * react when the check for update process is finished
     */
    protected void onCheckForUpdatesFinished(Error error) {
        // Nothing happens once the fragment is no longer added, because the dialogs and strings
        // below need an attached activity. A null error shows nothing, and error codes other than
        // the two below are ignored as well.
        if (isAdded()) {
            if (error != null) {
                if (error.getCode() == Error.DATA_UPDATE_AVAILABLE) {
                    askForRestartAndUpdate(new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // isAdded is checked again because the user may answer after the
                            // fragment was removed.
                            if (which == AlertDialog.BUTTON_POSITIVE && isAdded()) {
                                // restart the app
                                Intent intent = new Intent(getLifecycleActivity(), SplashActivity.class);
                                intent.putExtra("KEY_KEEP_CONFIG", true);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startIntent(intent);
                                getLifecycleActivity().finish();

                            }
                        }
                    });
                }

                else if (error.getCode() == Error.HTTP_ERROR) {
                    // A server timeout gets its own message; any other HTTP status uses the
                    // generic server error text.
                    if (error.getHttpStatusCode() == Error.SERVER_TIMEOUT) {
                        showNotification(getString(R.string.response_server_error_timeout));
                    } else {
                        showNotification(getString(R.string.response_server_error));
                    }

                }
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        if (mSearchMenuItem != null) {
            // onPause detached the query listener and hid the item, so the item is shown again
            // and the setup runs again to reattach, retint and restore the query.
            mSearchMenuItem.setVisible(true);
            setupSearch(mSearchMenuItem);
        }
        // hide soft keyboard
        if (getView() != null && getLifecycleActivity() != null) {
            // Hides the soft keyboard through this fragment's window token each time it returns to
            // the foreground, so a keyboard left open earlier does not stay up.
            InputMethodManager imm = (InputMethodManager)getLifecycleActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaching the listener first stops the SearchView from reporting query changes to a
        // paused fragment, and the menu item stays hidden while paused. onResume reverses both
        // through setupSearch. Any open sort dialog is dismissed as well.
        if (mSearchView != null) {
            mSearchView.setOnQueryTextListener(null);
            mSearchView.clearFocus();
        }
        if (mSearchMenuItem != null) {
            mSearchMenuItem.setVisible(false);
        }
        closeSortDialog();
    }

    /**
     * @param fragment
     * @param params
     */
    protected void trackPage(AbstractBaseFragment fragment, String... params) {
        // The tracking helpers below all forward to MainActivity and do nothing under any other
        // host.
        if (getLifecycleActivity() instanceof MainActivity) {
            ((MainActivity) getLifecycleActivity()).trackPage(fragment, params);
        }
    }

    /**
     * @param info
     */
    protected void trackContacting(String info) {
        if (getLifecycleActivity() instanceof MainActivity) {
            ((MainActivity) getLifecycleActivity()).trackContacting(info);
        }
    }

    protected void trackAction(String action, String category, String label) {
        if (getLifecycleActivity() instanceof MainActivity) {
            ((MainActivity) getLifecycleActivity()).trackAction(action, category, label);
        }
    }

    protected void onSettingsChanged() {
        if (getLifecycleActivity() instanceof MainActivity) {
            ((MainActivity) getLifecycleActivity()).onSettingsChanged();
        }
    }

    /**
     * @param productId
     * @param appName
     * @param issueDate
     * @param productTitle
     * @param price
     * @param publicationTitle
     */
    public void trackProduct(String productId, String appName, String issueDate, String productTitle, String price, String publicationTitle) {
        if (getLifecycleActivity() instanceof MainActivity) {
            ((MainActivity) getLifecycleActivity()).trackProduct(productId, appName, issueDate, productTitle, price, publicationTitle);
        }
    }

    /**
     * @param url
     */
    protected void trackExternalLink(String url) {
        if (getLifecycleActivity() instanceof MainActivity) {
            ((MainActivity) getLifecycleActivity()).trackExternalLink(url);
        }
    }

    /**
     * @param file
     */
    protected void openFile(File file) {
        if (getLifecycleActivity() instanceof MainActivity) {
            ((MainActivity) getLifecycleActivity()).openFile(file);
        }

    }

    /**
      * @param download
     */
    protected void openDownload(Download download) {
        if (getLifecycleActivity() instanceof MainActivity) {
            ((MainActivity) getLifecycleActivity()).openDownload(download);
        }
    }


    /**
     * Hook up search menu.
     * Call when a search menu item is inflated in a fragment.
     *
     * @param searchMenuItem the toolbar's search icon
     */
    protected void setupSearch(MenuItem searchMenuItem) {
        // keep reference to the menu item for later use:
        mSearchMenuItem = searchMenuItem;
        // The reference is stored before the null check, so passing null also clears the
        // remembered item, and onResume then stops re-running the setup.
        if (mSearchMenuItem == null) return;


        // tint the search view with the toolbar's foreground color

        int primaryForeColor = getPrimaryForeColor();
        // Requires an attached context. The searchable configuration is taken from MainActivity's
        // component, so submitted searches follow that activity's searchable setup.
        SearchManager searchManager = (SearchManager) getContext().getSystemService(Context.SEARCH_SERVICE);
        mSearchView = (SearchView) mSearchMenuItem.getActionView();
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(new ComponentName(getContext(), MainActivity.class)));
        // Expanding the search hides the toolbar title to make room; closing it shows the title
        // again.
        mSearchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showToolbarTitle(false);
            }
        });
        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                showToolbarTitle(true);
                return false; // otherwise the view is not closed !
            }
        });

        // These ids are AppCompat's own SearchView children. The clear icon is swapped for
        // ic_navbar_clear, and both icons are tinted with the toolbar foreground color.
        mClearSearchIcon = (ImageView) mSearchView.findViewById(R.id.search_close_btn);
        mClearSearchIcon.setImageResource(R.drawable.ic_navbar_clear);
        TintUtils.tintImage(mClearSearchIcon, primaryForeColor);

        mSearchButton = (ImageView) mSearchView.findViewById(R.id.search_button);
        TintUtils.tintImage(mSearchButton, primaryForeColor);

        // localize the search text view field inside the search view's child
        mSearchTextView = (EditText) mSearchView.findViewById(R.id.search_src_text);
        // The search button's drawable is reused as a leading icon inside the text field, spaced
        // by mid_spacing.
        mSearchTextView.setCompoundDrawablesWithIntrinsicBounds(mSearchButton.getDrawable(), null, null, null);
        // IME_FLAG_NO_EXTRACT_UI keeps the fullscreen landscape editor from appearing, and the
        // action key shows search. Its presses reach onEditorAction on this fragment.
        mSearchTextView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEARCH);
        mSearchTextView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.mid_spacing));
        mSearchTextView.setOnEditorActionListener(this);
        mSearchTextView.setTextColor(primaryForeColor);
        // Keeps the RGB of the foreground color and replaces its alpha with 0x80, about half
        // opacity; white 0xFFFFFFFF becomes 0x80FFFFFF.
        mSearchTextView.setHintTextColor((primaryForeColor & 0x00FFFFFF) | 0x80000000); // semi-translucent
        mSearchTextView.setBackground(TintUtils.tintDrawable(getLifecycleActivity(), R.drawable.line, primaryForeColor));

        // when restoring a search query, place it in the search view:
        String query = getQuery();
        // getQuery supplies the text. Expanding with setIconified(false) and then clearing focus
        // shows the query without raising the keyboard.
        if (!TextUtils.isEmpty(query)) {
            mSearchView.setQuery(query, false);
            mSearchView.setIconified(false);
            mSearchView.clearFocus();
        }

        // The query listener is attached only after any restored text is in place; it is the same
        // listener that onPause removes.
        mSearchView.setOnQueryTextListener(this);
        TintUtils.tintMenuItemIcon(primaryForeColor, mSearchMenuItem);
    }

    public SearchView getSearchView() {
        return mSearchView;
    }

    /**
     * @return highlight color when checked, light gray otherwise
     */
    public ColorStateList getColorStateList() {
        // States are matched in order, and the empty array matches any state, so it must stay last
        // as the fallback. Checked items get the highlight color and everything else gets
        // gray_light.
        int[][] stateList = new int[][]{
                new int[]{android.R.attr.state_checked},
                new int[]{}
        };

        int[] colorList = new int[]{
                getHighlightColor(), getResources().getColor(R.color.gray_light)
        };

        return new ColorStateList(stateList, colorList);
    }

    public String getQuery() {
        // Null means neither setupSearch nor onConfigurationChanged restores a query; a subclass
        // that overrides this returns the text to restore.
        return null;
    }

    /**
     * @param newConfig
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After a configuration change, the SearchView text is set again from getQuery without
        // submitting it.
        if (mSearchView != null) {
            // set the query from the active model again:
            mSearchView.setQuery(getQuery(), false);
        }
    }

    /**
     * @param sortList
     */
    protected void showSortDialog(List<SortItem> sortList) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getLifecycleActivity());
        LayoutInflater layoutInflater = LayoutInflater.from(getLifecycleActivity());
        ViewGroup scrollViewRadioGroup = (ViewGroup) layoutInflater.inflate(R.layout.dialog_sort, null);

        // Each SortItem becomes one inflated row showing its display name and a radio image,
        // activated when the item is checked and tinted with the highlight color.
        for (final SortItem item : sortList) {
            View v = layoutInflater.inflate(R.layout.dialog_sort_radio_item, scrollViewRadioGroup, false);
            View layoutRadio = v.findViewById(R.id.sort_radio_layout);
            TextView txtRadio = (TextView) v.findViewById(R.id.sort_radio_txt);
            final ImageView imgView = (ImageView) v.findViewById(R.id.sort_radio_button);
            imgView.setImageResource(R.drawable.ic_list_radio);

            // The row and the image share one listener. A click closes the dialog first, marks the
            // image, then reports the item through onSortItemClick, which does nothing unless
            // overridden.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeSortDialog();
                    imgView.setActivated(true);
                    onSortItemClick(item);
                }
            };

            txtRadio.setText(item.getDisplayName());
            imgView.setActivated(item.isChecked());
            imgView.setOnClickListener(onClickListener);
            layoutRadio.setOnClickListener(onClickListener);
            int highlightColor = getHighlightColor();
            imgView.setColorFilter(highlightColor);

            scrollViewRadioGroup.addView(v);
        }

        builder.setView(scrollViewRadioGroup);
        mSortDialog = builder.create();
        // Touching outside cancels the dialog, and the cancel listener clears mSortDialog, so a
        // later closeSortDialog finds nothing to dismiss.
        mSortDialog.setCanceledOnTouchOutside(true);

        final AlertDialog.OnCancelListener cancelListener = new AlertDialog.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mSortDialog = null;
            }
        };

        mSortDialog.setOnCancelListener(cancelListener);
        mSortDialog.show();
    }

    /**
     * @param sortItem
     */
    protected void onSortItemClick(SortItem sortItem) {
    }

    protected void closeSortDialog() {
        // Does nothing when no sort dialog is open; it is called both from item clicks and from
        // onPause.
        if (mSortDialog != null) {
            mSortDialog.dismiss();
            mSortDialog = null;
        }
    }

    /**
     * @param error
     * @return message describing the result of a refresh, or null
     */
    protected String getMessageForPullToRefresh(Error error) {
        if (isAdded()) {
            // A null error is treated as NO_ERROR. Because switch labels are distinct constants,
            // the HTTP_ERROR branch is reached only when error is non-null, so reading its status
            // there needs no null check.
            int errorCode = Error.NO_ERROR;
            if (error != null) {
                errorCode = error.getCode();
            }

            switch (errorCode) {
            case Error.NO_ERROR:
                MesseFrankfurtApp fairApp = getFairApp();
                String message = "";

                // A null error also comes from checkForUpdates when the device is offline, so
                // without a network no_network is shown instead of content_up_to_date.
                if (fairApp != null && fairApp.isNetworkAvailable()) {
                    message = getString(R.string.content_up_to_date);
                } else {
                    message = getString(R.string.no_network);
                }
                return message;
            case Error.DATA_UPDATE_AVAILABLE:
                return getString(R.string.new_content_available);
            case Error.HTTP_ERROR:
                if (error.getHttpStatusCode() == Error.SERVER_TIMEOUT) {
                    return getString(R.string.response_server_error_timeout);
                } else {
                    return getString(R.string.response_server_error);
                }
            // Any other code yields null, meaning no message.
            default:
                return null;
            }
        } else {
            return null;
        }
    }


    public void takePhoto(IListContent iListContent) {
        if (getLifecycleActivity() instanceof MainActivity) {
            ((MainActivity) getLifecycleActivity()).takePhoto(iListContent);
        }
    }

    /**
     * Creates a intent with content for sharing an item.
     *
     * @param iListContent the item which should shared.
     */
    public void shareItem(IListContent iListContent) {
        if (iListContent != null && getLifecycleActivity() != null) {

            // Layout of the text: the title and a blank line; then, for an Exhibitor, one line per
            // formatted location and the description with HTML markup stripped; for an Event, its
            // location and description, each followed by a blank line. Example: an exhibitor
            // titled A with one location formatted as L and no description yields "A\n\nL\n".
            // Other content types share only the title.
            StringBuilder messageBuilder = new StringBuilder();
            messageBuilder.append(iListContent.getDisplayTitle())
              .append("\n")
              .append("\n");

            if (iListContent instanceof Exhibitor) {
                Exhibitor exhibitor = (Exhibitor) iListContent;
                List<Exhibitor.Location> locations = exhibitor.getLocations();
                if (locations != null) {
                    for (Exhibitor.Location location: locations) {
                        messageBuilder.append(Exhibitor.formatLocation(getLifecycleActivity(), location))
                          .append("\n");
                    }
                }
                Description description = exhibitor.getDescription();
                if (description != null && !TextUtils.isEmpty(description.getText())) {
                    messageBuilder.append(Html.fromHtml(description.getText()).toString())
                      .append("\n")
                      .append("\n");
                }
            } else if (iListContent instanceof Event) {
                Event event = (Event) iListContent;
                String locationText = event.getLocation();
                if (!TextUtils.isEmpty(locationText)) {
                    messageBuilder.append(locationText)
                      .append("\n")
                      .append("\n");
                }
                String description = event.getDescription();
                if (!TextUtils.isEmpty(description)) {
                    messageBuilder.append(Html.fromHtml(description).toString())
                      .append("\n")
                      .append("\n");
                }
            }

            // The title also goes in as the subject. The chooser, titled with the share string,
            // lets the user pick the target app.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, iListContent.getDisplayTitle());
            shareIntent.putExtra(Intent.EXTRA_TEXT, messageBuilder.toString());

            getLifecycleActivity().startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share)));
        }
    }

    public void adjustWindowSoftInputMode() {
        if(getLifecycleActivity() != null && getLifecycleActivity().getWindow() != null) {
            // ADJUST_PAN moves the window so the focused field stays visible without resizing the
            // layout; resetWindowSoftInputMode switches back to a hidden keyboard with resize.
            getLifecycleActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    public void resetWindowSoftInputMode() {
        if(getLifecycleActivity() != null && getLifecycleActivity().getWindow() != null) {
            getLifecycleActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
              | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }
    /**
     * @param textRes
     */
    protected void showToast(int textRes) {
        Toast.makeText(getContext(), getString(textRes), Toast.LENGTH_LONG).show();
    }

    /**
     * Does nothing in this class.
     */
    public void addAppointment(IListContent entityContent) {

    }

    protected void checkForAppointment(IListContent entityContent) {
        // Keeps the calendar entries that refer to the item, once calendar read access is granted.
        MesseFrankfurtApp app = getFairApp();
        // checkPermission with code 0 only tests, so without calendar read access no search runs
        // and no prompt appears. The matches found through the content resolver are handed to the
        // favorite manager for this item.
        if (entityContent != null && app != null && checkPermission(android.Manifest.permission.READ_CALENDAR, 0)) {
            app.getFavoriteManager().setAppointment(entityContent,
                    CalendarUtils.searchAppointments(app.getContentResolver(), entityContent, -1, -1));
        }
    }

}
