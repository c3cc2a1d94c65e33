/*
 * Shows one of three account panels: a start panel, a login form, or a logged-in panel. The choice
 * comes from the stored "myacount_loggedin" flag together with mShowLogin. Arguments read in
 * onCreate can open the form at once or open the registration page. The login button, or the
 * keyboard action on the password field, stores the typed credentials in settings and starts a
 * watchlist sync. Its result is handled on the UI thread and either leaves the screen, opens the
 * messenger, or shows an error dialog. Logging out clears the stored account keys and the push
 * user id. Text listeners are added in onResume and removed in onPause.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.DataSyncManager;
import com.misalia.messefrankfurt.manager.PushManager;
import com.misalia.messefrankfurt.manager.SettingsManager;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.utils.TintUtils;
import com.misalia.messefrankfurt.widget.StatusBarNotification;

/**
 * The Fragment shows the MyAcount information of the user
 */
public class MyAccountFragment extends AbstractBaseFragment implements View.OnClickListener, TextWatcher, TextView.OnEditorActionListener {

    // Members
    private boolean mModified;
    /**
     * Mirrors the stored logged-in flag on every updateViews call. It is set true on a successful
     * sync, set false on user change, and read by onBackPressed for tracking.
     */
    private boolean mLoggedIn;

    /**
     * When true and not logged in, the login form replaces the start panel. The "show login"
     * argument, the start button and logout all set it.
     */
    private boolean mShowLogin;
    private String mLoginSubtile;

    private View mLoginStartLayout;
    private View mLoginLayout;
    private View mLoggedinLayout;
    private EditText mEditUser;
    private EditText mEditPassword;

    private ImageView mIconLogin;
    private TextView mLabelLoginSubtile;
    private Button mButtonStartLogin;
    private Button mButtonLogin;
    private Button mButtonLogout;
    private Button mButtonRegister;
    private TextView mLabelPasswordLost;
    private TextView mTextUser;
    private TextView mTextAccountLogin;

    private int highlightColor;

    // Intents
    protected static final String SHOW_LOGIN = "my_account_show_login";
    protected static final String SHOW_REGISTER = "my_account_show_register";
    protected static final String LOGIN_SUBTITLE = "login_subtitle";

    /**
     * Shown in the password field instead of a stored password. synchronizeWatchlist treats this
     * exact text as "unchanged" and keeps the stored password.
     */
    private static final String PASSWORD_PLACEHOLDER    = "******";

    /**
     * Set from the "connect" argument. On a successful sync it opens the messenger instead of
     * going back, and it enables the extra tracking calls.
     */
    private boolean mBusinessConnect;
    private static final String KEY_FRAGMENT_TYPE = "KEY_FRAGMENT_TYPE";
    /**
     * Starts as TYPE_MAIN and can be overridden by the argument, then by saved state, or later by
     * setFragmentType.
     */
    private int mFragmentType = TYPE_MAIN;

    /**
     * Provides a new instance of the fragment
     */
    public static MyAccountFragment newInstance() {
        return new MyAccountFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read intent
        Bundle args = getArguments();
        if (args != null) {
            boolean showLogin = args.getBoolean(SHOW_LOGIN, false);
            mLoginSubtile = args.getString(LOGIN_SUBTITLE, null);
            mBusinessConnect = args.getBoolean("connect", false);
            mFragmentType = args.getInt(KEY_FRAGMENT_TYPE, mFragmentType);
            
            // Start Login?
            if (showLogin) {
                mShowLogin = true;
                // Carried into the first updateViews in onResume. updateButtons clears it again.
                mModified = true;
            } else {
                boolean showRegister = args.getBoolean(SHOW_REGISTER, false);
                // Runs only on first creation, so recreating the fragment after a configuration
                // change does not open the registration page a second time.
                if (showRegister && savedInstanceState == null) {
                    onRegister();
                }
            }
        }
        // Saved state is read after the arguments, so a type stored in onSaveInstanceState wins
        // over the original argument.
        if(savedInstanceState!=null){
            mFragmentType = savedInstanceState.getInt(KEY_FRAGMENT_TYPE,mFragmentType);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_account, container, false);
        highlightColor = getHighlightColor();

        mEditUser = (EditText) view.findViewById(R.id.editAccountUser);
        mEditPassword = (EditText) view.findViewById(R.id.editAccountPassword);
        // Lets the keyboard's editor action on the password field start the login, through
        // onEditorAction.
        mEditPassword.setOnEditorActionListener(this);

        mButtonStartLogin = (Button) view.findViewById(R.id.accountStartLoginButton);
        mButtonStartLogin.setBackgroundColor(highlightColor);
        mButtonStartLogin.setOnClickListener(this);

        mButtonLogin = (Button) view.findViewById(R.id.accountLoginButton);
        mButtonLogin.setBackgroundColor(highlightColor);
        mButtonLogin.setOnClickListener(this);

        mButtonLogout = (Button) view.findViewById(R.id.accountLogoutButton);
        mButtonLogout.setBackgroundColor(highlightColor);
        mButtonLogout.setOnClickListener(this);

        mButtonRegister = (Button) view.findViewById(R.id.accountRegisterButton);
        // The highlight colour goes on the surrounding frame as background and on the register
        // button as text colour, not as the button's background.
        View registerWrapper = view.findViewById(R.id.accountRegisterButtonFrame);
        registerWrapper.setBackgroundColor(highlightColor);
        mButtonRegister.setTextColor(highlightColor);
        mButtonRegister.setOnClickListener(this);

        mLabelPasswordLost = (TextView) view.findViewById(R.id.linkPasswordLost);
        mLabelPasswordLost.setTextColor(highlightColor);
        mLabelPasswordLost.setOnClickListener(this);

        mLoginStartLayout = view.findViewById(R.id.loginStartLayout);
        mLoginLayout = view.findViewById(R.id.loginLayout);
        mLoggedinLayout = view.findViewById(R.id.loggedinLayout);
        mTextUser = (TextView) view.findViewById(R.id.textAccountUser);

        mLabelLoginSubtile = (TextView) view.findViewById(R.id.login_subtitle);
        mIconLogin = (ImageView) view.findViewById(R.id.icon_my_account_login);
        mTextAccountLogin = (TextView) view.findViewById(R.id.textAccountLoggedin);

        Resources resources = getResources();
        int colorBlack = resources.getColor(R.color.gray_subtitle);
        TintUtils.tintImage(mIconLogin,colorBlack);

        int red = getHighlightColor();
        TintUtils.tintText(mTextAccountLogin, red);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Show Login-Subtitle if available
        if(mLoginSubtile!=null){
            mLabelLoginSubtile.setText(mLoginSubtile);
        }

        // Active listeners
        mEditUser.addTextChangedListener(this);
        // Each add here is matched by a remove in onPause, so repeated resume and pause cycles
        // never register this fragment twice as a watcher.
        mEditPassword.addTextChangedListener(this);
        mEditPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On focus, the placeholder is cleared so the user types a new password.
                // updateButtons then disables login because the field is now empty. For example,
                // with a stored password the field holds "******"; focusing it leaves "" and login
                // stays off until a character is typed.
                if (hasFocus) {
                    String password = mEditPassword.getText().toString();
                    if (PASSWORD_PLACEHOLDER.equals(password)) {
                        mEditPassword.setText(null);
                        updateButtons(true);
                    }
                }
            }
        });

        // Setup views
        updateViews(mModified);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hides the progress indicator in case a sync is still running when the fragment leaves
        // the screen.
        hideLoadingProgress();

        // Remove previously added listeners
        if (mEditUser != null) {
            mEditUser.removeTextChangedListener(this);
        }
        if (mEditPassword != null) {
            mEditPassword.removeTextChangedListener(this);
        }
    }
    
    /**
     * Set the fragment type.
     * @param fragment_type  {@link #mFragmentType}
     */
    public void setFragmentType(int fragment_type) {
        this.mFragmentType = fragment_type;
    }
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saves the type so that onCreate can restore it after recreation.
        if(outState!=null){
            outState.putInt(KEY_FRAGMENT_TYPE,mFragmentType);
        }
    }

    @Override
    public int getFragmentType() {
        return mFragmentType;
    }

    @Override
    public String getTitle(MainActivity activity) {
        return activity.getString(R.string.menu_entry_myAccount);
    }
    
    public boolean isBusinessConnect() {
        return mBusinessConnect;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.accountRegisterButton) {
            onRegister();
        } else if (id == R.id.linkPasswordLost) {
            onPasswordLost();
        } else if (id == R.id.accountStartLoginButton) {
            onStartLogin();
        } else if (id == R.id.accountLogoutButton) {
            // The logout button switches the user rather than only logging out: it clears the
            // stored account and shows the login form.
            onChangeUser();
        } else if (id == R.id.accountLoginButton) {
            synchronizeWatchlist();
        }
    }

    /**
     * Starts Login-Process
     */
    private void onStartLogin(){
        if (isBusinessConnect()) {
            trackAction("clickout_login_vorschaltdialog_networkconnect", "31", "clickout_login_vorschaltdialog_networkconnect" );
        }
        // The start button moves from the start panel to the login form without changing any
        // stored settings.
        mShowLogin = true;
        updateViews(true);
    }

    /**
     * Handle User-Change (Stored user will be deleted, Login-View will be shown)
     */
    private void onChangeUser() {
        SettingsManager settings = getSettings();
        // Without a settings manager nothing changes, not even the in-memory flags.
        if (settings != null) {
            mLoggedIn = false;
            mShowLogin = true;

            // Clearing these keys makes the following updateViews read "not logged in" and show an
            // empty user field and a null password field.
            settings.storeBooleanValue("myacount_loggedin", false);
            settings.storeStringValue("myacount_account_id", "");
            settings.storeStringValue("myacount_user", "");
            settings.storeStringValue("myacount_pwd", "");

            // Detaches the push registration from the former account.
            PushManager.setExternalUserId(null);

            onSettingsChanged();
            updateViews(true);
        }
    }

    /**
     * Opens "Forgot password" Page
     */
    private void onPasswordLost() {
        String url = null;
        FairConfiguration configuration = getFairConfiguration();
        if (configuration != null) {
            url = configuration.getMyaccountPasswordLostUrl();
        }

        // The page opens only for a non-empty URL. onRegister, by contrast, passes even a null URL
        // to openLink and relies on its return value.
        if (!TextUtils.isEmpty(url)) {
            String title = getString(R.string.myaccount_password_lost);
            openLink(url, title);
        }
    }

    /**
     * Opens "Registration" Page
     */
    private void onRegister() {
        String url = null;
        FairConfiguration configuration = getFairConfiguration();
        if (configuration != null) {
            url = configuration.getMyaccountRegisterUrl();
        }

        String title = getString(R.string.myaccount_register);
        // The registration is tracked only when openLink reports that a link was opened.
        if(openLink(url, title)){
            trackAction("contact_mf", "ECOM_5", "registration");
        }
    }

    /**
     * Trigger Synchronization of Watchlist
     */
    private void synchronizeWatchlist() {
        // Prepare data
        MesseFrankfurtApp app = getFairApp();
        SettingsManager settings = (app != null) ? app.getSettingsManager() : null;
        DataSyncManager sync = (app != null) ? app.getDataSyncManager() : null;

        // Both managers are required. If either is missing the tap does nothing, and no progress
        // indicator is shown.
        if ((settings != null) && (sync != null)) {
            // The user name is always stored as typed, even if unchanged.
            settings.storeStringValue("myacount_user", mEditUser.getText().toString());

            String password = mEditPassword.getText().toString();
            // An untouched placeholder means the user kept the stored password, so the stored
            // value is not overwritten with the asterisks.
            if (!TextUtils.equals(password, PASSWORD_PLACEHOLDER)) {
                settings.storeStringValue("myacount_pwd", password);
            }

            // Start Sync
            showLoadingProgress();
            // Both callbacks lead into onSyncResponse, where code 0 stands for success. An error
            // object is reduced to its code and message.
            sync.synchronizeWatchList(new DataSyncManager.DataSyncCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    onSyncResponse(0, result);
                }

                @Override
                public void onError(com.misalia.messefrankfurt.model.Error error) {
                    final int code = (error != null) ? error.getCode() : 0;
                    final String message = (error != null) ? error.getMessage() : "";
                    onSyncResponse(code, message);
                }
            });
            // Tracked when the sync starts, whatever its result.
            trackAction("contact_mf", "ECOM_5", "synchronization_myaccount");
        }
    }

    /**
     * Handles the result of Watchlist-Sync
     */
    private void onSyncResponse(final int code, final String message) {
        // If the fragment is no longer attached, the result is dropped and the progress indicator
        // stays as it is.
        final Activity activity = getLifecycleActivity();
        if (activity != null) {
            // Moves the handling onto the UI thread, because it changes views and shows dialogs.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideLoadingProgress();

                    if (code == 0) {
                        mLoggedIn = true;
                        
                        // For business connect the messenger opens instead of closing this screen.
                        // If the activity is not a MainActivity, nothing happens after login.
                        if(mBusinessConnect){
                            if (activity instanceof MainActivity) {
                                ( (MainActivity) activity).startMessenger(true, null);
                            }
                        }else{
                            // Leaves the account screen once the login has succeeded.
                            activity.onBackPressed();
                        }
                    } else {
                        // A null message suppresses both the dialog and the no-network notice.
                        if (message != null) {
                            showOkDialog(getString(R.string.watchlist_error_title), message);

                            // Adds a status-bar notice when the failure coincides with having no
                            // network.
                            if(!isNetworkAvailable()){
                                StatusBarNotification.make(activity, getString(R.string.no_network)).show();
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every edit in either field checks again whether the login button may be enabled.
        updateButtons(true);
    }
    
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Update views and content based on login status
     *
     * @param changed indicates that settings have been changed by user interaction
     */
    private void updateViews(boolean changed) {
        // Read current setting
        SettingsManager settings = getSettings();
        if (settings != null) {
            boolean loggedIn = settings.getBooleanValue("myacount_loggedin");
            mLoggedIn = loggedIn;

            // The layouts show exactly one panel. Logged in shows the logged-in panel. Not logged
            // in with mShowLogin false shows the start panel and icon. Not logged in with
            // mShowLogin true shows the login form.
            mLoggedinLayout.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
            mLoginStartLayout.setVisibility((!mLoggedIn && !mShowLogin) ? View.VISIBLE : View.GONE);
            mIconLogin.setVisibility((!mLoggedIn && !mShowLogin) ? View.VISIBLE : View.GONE);
            mLoginLayout.setVisibility((mLoggedIn || !mShowLogin) ? View.GONE : View.VISIBLE);

            String user = settings.getStringValue("myacount_user");
            mTextUser.setText(user);
            // Setting this text triggers onTextChanged whenever the watchers are attached.
            mEditUser.setText(user);

            String password = settings.getStringValue("myacount_pwd");
            // A stored password is represented only by the placeholder; an empty one leaves the
            // field empty.
            mEditPassword.setText(!TextUtils.isEmpty(password) ? PASSWORD_PLACEHOLDER : null);
        }

        // Update controls
        updateButtons(changed);
    }

    /**
     * Updates button "enabled" state
     *
     * @param changed indicates if user has activated modified some data
     */
    private void updateButtons(boolean changed) {
        // The views exist only after onCreateView, so the guards avoid null access before that.
        if ((mEditUser != null) && (mEditPassword != null)) {
            if (mButtonLogin != null) {
                // Button is enabled if username & password is set
                boolean enabled = (mEditUser.getText().length() > 0) && (mEditPassword.getText().length() > 0);
                mButtonLogin.setEnabled(enabled);
            }
        }

        // Reset flag
        mModified = false;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // A null event comes from soft-keyboard actions. Filtering hardware keys to ACTION_DOWN
        // keeps the key-up event from starting a second sync. Returning false keeps the default
        // editor handling.
        if ((event == null || event.getAction() == KeyEvent.ACTION_DOWN) && mButtonLogin.isEnabled()) {
            synchronizeWatchlist();
        }

        return false;
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Read settings
     */
    private SettingsManager settings;
    /**
     * Cached after the first successful lookup. A missing app leaves it null, so the lookup is
     * tried again on the next call.
     */
    private SettingsManager getSettings() {
        if (settings == null) {
            MesseFrankfurtApp app = getFairApp();
            settings = (app != null) ? app.getSettingsManager() : null;
        }
        return settings;
    }

    @Override
    public boolean onBackPressed() {

        // Tracks closing the business-connect dialog only when the user leaves without having
        // logged in.
        if (mBusinessConnect && !mLoggedIn) {
            trackAction("close_start_dialog", "41", "close_start_dialog_networkconnect");
        }
        return super.onBackPressed();
    }
}
