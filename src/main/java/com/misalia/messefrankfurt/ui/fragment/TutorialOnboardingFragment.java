/*
 * Runs the onboarding flow as a ViewPager whose pages are chosen from stored settings flags: new
 * features, important data (only if one of four dashboard items is enabled), the survey questions
 * unless already answered, and login unless the user is signed in. The Next button moves to the
 * following page, and on the last page it calls saveOnboardingStatus, which sets the flags and
 * opens the dashboard. The questions page reports its checked answers through onAnswersChanged
 * into mAnswers. Those answers are tracked when the login page is reached. onPause stores the
 * pager position and onResume rebuilds the pages and restores the position.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.SettingsManager;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.ui.adapter.TutorialOnboardingAdapter;
import com.misalia.messefrankfurt.utils.TintUtils;

import java.util.ArrayList;

public class TutorialOnboardingFragment
        extends AbstractBaseFragment
        implements View.OnClickListener,
                ViewPager.OnPageChangeListener,
                TutorialOnboardingPageFragment.OnQuestionCheckedChangedListener {

    public static final String TAG = "TutorialOnboardingFragment";

    public static final String ONBOARDING_BACKGROUND_COLOR = "onboarding_background_color";
    public static final String ONBOARDING_TEXT_COLOR = "onboarding_text_color";
    public static final String ONBOARDING_QUESTIONS_ANSWERED = "onboarding_questions_answered";

    public static final String ONBOARDING_LOGIN = "onboarding_login";
    public static final String ONBOARDING_NEW_FEATURES = "onboarding_new_features";
    public static final String ONBOARDING_IMPORTANT_DATA = "onboarding_importain_data";
    public static final String ONBOARDING_QUESTIONS = "onboarding_questions";

    private ViewPager mViewPager;
    private TutorialOnboardingAdapter mAdapter;
    private LinearLayout mDotsLayout;
    private TextView[] mDotsArray;
    private View mDivider;
    private Button mButton;

    /**
     * Read from the arguments in onCreate; each reads as 0 when the argument is absent.
     */
    private int mBackgroundColor;
    private int mTextColor;

    /**
     * Holds the onboarding key of the page last selected and is read through getOnBoardingType.
     */
    private String mOnBoardingType;

    /**
     * Stays null until the questions page first reports its answers through onAnswersChanged.
     */
    private ArrayList<String> mAnswers = null;
    /**
     * Holds the answer count at the last time the answers were tracked or skipped. isAnswerChanged
     * compares it with the current count only, not with the answer contents.
     */
    private int mSavedAnswers;

    /**
     * Stored in onPause and reapplied in onResume after the pages are rebuilt.
     */
    private int mViewPagerPosition = 0;

    public static TutorialOnboardingFragment newInstance() {
        return new TutorialOnboardingFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            mBackgroundColor = arguments.getInt(ONBOARDING_BACKGROUND_COLOR);
            mTextColor = arguments.getInt(ONBOARDING_TEXT_COLOR);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tutorial_onboarding, container, false);
        rootView.setBackgroundColor(mBackgroundColor);

        mViewPager = (ViewPager) rootView.findViewById(R.id.tutorial_view_pager);
        mViewPager.addOnPageChangeListener(this);
        // No more than four pages are ever added, so a limit of four keeps every page created
        // while the user swipes.
        mViewPager.setOffscreenPageLimit(4);

        mDivider = rootView.findViewById(R.id.onboarding_divider);
        mDivider.setBackgroundColor(mTextColor);

        mDotsLayout = (LinearLayout) rootView.findViewById(R.id.viewPagerCountDots);

        mButton = (Button) rootView.findViewById(R.id.onboarding_next);
        mButton.setOnClickListener(this);
        mButton.setTextColor(mTextColor);
        TintUtils.tintStrokeOfShapeDrawable(mButton.getBackground(), mTextColor);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // On the first resume, or when no pages were built, the pager is simply set up.
        if (mViewPager == null || mAdapter == null || mAdapter.getCount() <= 0) {
            setUpViewPager();
        } else {
            SettingsManager settingsManager = MesseFrankfurtApp.getSettingsManager(getLifecycleActivity());
            // Coming back after tapping login and signing in finishes onboarding at once.
            if (settingsManager.getBooleanValue("onboarding_login_clicked") &&
                    settingsManager.getBooleanValue("myacount_loggedin")) {
                saveOnboardingStatus();
            } else {
                // Answers that changed while the fragment was paused are recorded as seen, so
                // trackCheckedAnswers will not send them later.
                if (isAnswerChanged()) {
                    mSavedAnswers = mAnswers.size();
                }

                // Rebuilding drops pages whose flags changed meanwhile, such as the login page
                // after signing in.
                setUpViewPager();

                int pagerSize = mAdapter.getCount();
                if (pagerSize > 0) {
                    setUiDotsOfViewPager(pagerSize);

                    // The saved position is clamped to the new page count: position 3 with only 3
                    // pages left (last index 2) becomes 2. The dots and page state are then
                    // refreshed for that page, because setUpViewPager selected page 0.
                    mViewPagerPosition = Math.min(mViewPagerPosition, pagerSize - 1);
                    mViewPager.setCurrentItem(mViewPagerPosition);
                    onPageSelected(mViewPagerPosition);
                }
            }
        }
    }

    private boolean isAnswerChanged() {
        if (mAnswers != null && mAnswers.size() != mSavedAnswers) {
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mViewPager != null) {
            mViewPagerPosition = mViewPager.getCurrentItem();
        }
    }

    /**
     * Sends one survey tracking action per answer, then stores the count so the same answers are
     * not sent again.
     */
    private void trackCheckedAnswers() {
        if (isAnswerChanged()) {
            for (String answer : mAnswers) {
                trackAction("onboarding_survey", "34", answer);
            }
            mSavedAnswers = mAnswers.size();
        }
    }

    private void setUpViewPager() {
        SettingsManager settingsManager = MesseFrankfurtApp.getSettingsManager(getLifecycleActivity());

        if (settingsManager != null && mViewPager != null) {
            TutorialOnboardingPageFragment fragment;
            Bundle bundle;
            // A new adapter is created on each call, so the pages always reflect the current
            // settings flags.
            mAdapter = new TutorialOnboardingAdapter(getChildFragmentManager());
            if (!settingsManager.getBooleanValue(ONBOARDING_NEW_FEATURES)) {
                bundle = new Bundle();
                fragment = TutorialOnboardingPageFragment.newInstance();
                // Each page's "onboarding_key" argument is what onPageSelected later reads to
                // decide the button text and tracking.
                bundle.putString("onboarding_key", ONBOARDING_NEW_FEATURES);
                fragment.setArguments(bundle);
                mAdapter.addFragment(fragment);
            }
            if (!settingsManager.getBooleanValue(ONBOARDING_IMPORTANT_DATA) && featuresAreEnabled()) {
                bundle = new Bundle();
                fragment = TutorialOnboardingPageFragment.newInstance();
                bundle.putString("onboarding_key", ONBOARDING_IMPORTANT_DATA);
                fragment.setArguments(bundle);
                mAdapter.addFragment(fragment);
            }
            if (!settingsManager.getBooleanValue(ONBOARDING_QUESTIONS) && !settingsManager.getBooleanValue(ONBOARDING_QUESTIONS_ANSWERED)) {
                bundle = new Bundle();
                fragment = TutorialOnboardingPageFragment.newInstance();
                bundle.putString("onboarding_key", ONBOARDING_QUESTIONS);
                // Passes the current answers, possibly null, to the questions page under
                // "onboarding_checked_answers".
                bundle.putStringArrayList("onboarding_checked_answers", mAnswers);
                fragment.setArguments(bundle);
                fragment.setOnQuestionCheckedChangedListener(this);
                mAdapter.addFragment(fragment);
            }

            if (!settingsManager.getBooleanValue("myacount_loggedin")) {
                // The login-clicked flag is cleared whenever the login page is built, so onResume
                // finishes only after it has been set again.
                settingsManager.storeBooleanValue("onboarding_login_clicked", false);

                bundle = new Bundle();
                fragment = TutorialOnboardingPageFragment.newInstance();
                bundle.putString("onboarding_key", ONBOARDING_LOGIN);
                fragment.setArguments(bundle);
                mAdapter.addFragment(fragment);
            }

            if (mAdapter.getCount() > 0) {
                mViewPager.setAdapter(mAdapter);
                int pagerSize = mAdapter.getCount();
                setUiDotsOfViewPager(pagerSize);
                onPageSelected(0);
            } else {
                saveOnboardingStatus();
            }
        }
    }

    /**
     * Returns true when any one of the exhibitor, ground plan, events or sessions dashboard items
     * is enabled, and false when there is no fair configuration.
     */
    private boolean featuresAreEnabled() {
        FairConfiguration configuration = getFairConfiguration();
        if (configuration != null) {
            return configuration.isDashboardItemEnabled("exhibitor")
                    || configuration.isDashboardItemEnabled("ground_plan")
                    || configuration.isDashboardItemEnabled("events")
                    || configuration.isDashboardItemEnabled("sessions");
        }

        return false;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * With 3 pages, a tap on position 1 moves to position 2, and a tap on position 2 (since 2 < 2
     * is false) finishes onboarding.
     */
    @Override
    public void onClick(View view) {
        if (view == mButton && mViewPager != null) {
            int position = mViewPager.getCurrentItem();
            if (position < mAdapter.getCount() - 1) {
                mViewPager.setCurrentItem(position + 1);
            } else {
                saveOnboardingStatus();
            }
        }
    }

    /**
     * Draws one circle character per page in the text colour and fills the first circle. For zero
     * or one page no dots are drawn and mDotsArray stays null, so onPageSelected skips the dot
     * update.
     */
    private void setUiDotsOfViewPager(int size) {
        mDotsLayout.removeAllViews();
        mDotsArray = null;
        if (size > 1) {
            mDotsArray = new TextView[size];

            for (int i = 0; i < size; i++) {
                mDotsArray[i] = new TextView(getContext());
                mDotsArray[i].setText(Html.fromHtml("&#x25CB;"));
                mDotsArray[i].setTextSize(20);
                mDotsArray[i].setTextColor(mTextColor);

                mDotsLayout.addView(mDotsArray[i]);
            }

            mDotsArray[0].setText(Html.fromHtml("&#x25CF;"));
            mDotsArray[0].setTextColor(mTextColor);
        }
    }

    /**
     * Marks the new-features, important-data and questions pages as done, whether or not they were
     * shown. The answered flag is set only when at least one answer exists, and the dashboard is
     * opened even when no settings manager is available.
     */
    protected void saveOnboardingStatus() {
        SettingsManager settingsManager = MesseFrankfurtApp.getSettingsManager(getLifecycleActivity());
        if (settingsManager != null) {
            settingsManager.storeBooleanValue(ONBOARDING_NEW_FEATURES, true);
            settingsManager.storeBooleanValue(ONBOARDING_IMPORTANT_DATA, true);
            settingsManager.storeBooleanValue(ONBOARDING_QUESTIONS, true);

            if (mAnswers != null && mAnswers.size() > 0) {
                settingsManager.storeBooleanValue(ONBOARDING_QUESTIONS_ANSWERED, true);
                Log.i("Onboarding", "Tracking answer: " + mAnswers.toString());
            }

            Log.i("Onboarding", "Saving status");
        }

        showFragment(DashboardFragment.class, null);
    }

    @Override
    public void onPageSelected(int position) {
        // Highlight the dot of the selected page
        if (mDotsArray != null) {
            // Every dot is reset to an empty circle before the selected one is filled; position
            // must be within the dot array.
            for (int i = 0; i < mDotsArray.length; i++) {
                mDotsArray[i].setText(Html.fromHtml("&#x25CB;"));
                mDotsArray[i].setTextColor(mTextColor);
            }

            mDotsArray[position].setText(Html.fromHtml("&#x25CF;"));
            mDotsArray[position].setTextColor(mTextColor);
        }

        if (mAdapter != null) {
            // Get the key of the selected fragment
            Fragment fragment = mAdapter.getItem(position);
            if (fragment != null) {
                Bundle bundle = fragment.getArguments();
                if (bundle != null) {
                    String key = bundle.getString("onboarding_key");
                    onPageChanged(key, fragment, position);
                }
            }
        }
    }

    /**
     * Sets the button to "continue" by default. On the login page it switches to "skip" and tracks
     * any answers not yet sent, and on the questions page the text depends on whether anything is
     * checked. Every selected page is then tracked.
     */
    private void onPageChanged(String key, Fragment fragment, int position) {
        if (key != null && fragment != null) {
            mOnBoardingType = key;
            mButton.setText(R.string.onboarding_continue);

            switch (key) {
                case ONBOARDING_LOGIN:
                    mButton.setText(R.string.onboarding_skip);
                    trackCheckedAnswers();
                    break;
                case ONBOARDING_QUESTIONS:
                    boolean checked = mAnswers != null && mAnswers.size() > 0;
                    changeButtonText(checked);
                    break;
                case ONBOARDING_NEW_FEATURES:
                case ONBOARDING_IMPORTANT_DATA:
                default:
                    // Nothing to do here
                    break;
            }

            trackPage(this);
        }
    }

    public String getOnBoardingType() {
        return mOnBoardingType;
    }

    /**
     * Recomputes the button text from the current answers: "continue" when at least one answer is
     * checked, otherwise "skip".
     */
    public void saveButtonState() {
        boolean checked = mAnswers != null && mAnswers.size() > 0;
        changeButtonText(checked);
    }

    /**
     * Callback from the questions page; a null list clears mAnswers but leaves the button text
     * unchanged.
     */
    @Override
    public void onAnswersChanged(ArrayList<String> answers) {
        mAnswers = answers;
        if (mAnswers != null) {
            boolean checked = mAnswers.size() > 0;
            changeButtonText(checked);
        }
    }

    private void changeButtonText(boolean answered) {
        if (mButton != null) {
            if (answered) {
                mButton.setText(R.string.onboarding_continue);
            } else {
                mButton.setText(R.string.onboarding_skip);
            }
        }
    }

    @Override
    public int getFragmentType() {
        return TYPE_DETAILS;
    }
}
