/*
 * Builds one page of a tutorial onboarding pager, choosing its icon, title and body from the page
 * type string passed in the arguments. onCreate reads the type and any answer keys checked
 * earlier, then onCreateView inflates the layout and initContent fills mPageContent with text
 * rows, dashboard item rows, question checkboxes or the login block. Checkbox changes go through
 * onCheckedChanged into onAnswerChecked, which keeps mCheckedAnswers and hands the whole list to
 * the registered OnQuestionCheckedChangedListener. On the login page, onClick either opens the
 * account screen or opens the registration link from the fair configuration.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.model.DashboardItem;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.utils.FairTextUtils;
import com.misalia.messefrankfurt.utils.TintUtils;

import java.util.ArrayList;

/**
 * Fragment for a single onboarding page
 */
public class TutorialOnboardingPageFragment extends AbstractBaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Argument keys: the page type selects one of four layouts in initContent and the checked
	 * answers restore checkbox state. ONBOARDING_LOGIN_CLICKED is stored as a boolean setting when
	 * the login button is pressed.
	 */
	public static final String ONBOARDING_PAGE_KEY = "onboarding_key";
    public static final String ONBOARDING_CHECKED_ANSWERS = "onboarding_checked_answers";

    public static final String ONBOARDING_LOGIN_CLICKED = "onboarding_login_clicked";

	private String mType;

	private ImageView mPageIcon;
	private TextView mPageTitle;
	private LinearLayout mPageContent;

    /**
     * Answer keys currently checked; null until the arguments supply a list or the first answer
     * change creates one.
     */
    private ArrayList<String> mCheckedAnswers;

	/**
	 * @return new instance of TutorialOnboardingPageFragment
	 */
	public static TutorialOnboardingPageFragment newInstance() {
		return new TutorialOnboardingPageFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments must be set before onCreate; without them mType stays null, initContent
		// matches no page type and adds no content.
		Bundle args = getArguments();
		if (args != null) {
			mType = args.getString(ONBOARDING_PAGE_KEY);
            mCheckedAnswers = args.getStringArrayList(ONBOARDING_CHECKED_ANSWERS);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_tutorial_onboarding_page, container, false);

		mPageIcon = (ImageView) rootView.findViewById(R.id.onboarding_page_icon);
		mPageTitle = (TextView) rootView.findViewById(R.id.onboarding_page_title);
		mPageTitle.setTextColor(getPrimaryForeColor());

		mPageContent = (LinearLayout) rootView.findViewById(R.id.onboarding_content);

		initContent();

		return rootView;
	}

	private void initContent() {

		// Content needs an attached activity for inflation and tinting; when detached the page
		// stays empty.
		Activity activity = getLifecycleActivity();
		if (activity == null)  {
			return;
		}
		int color = getPrimaryForeColor();

		if ("onboarding_new_features".equals(mType)) {
			mPageIcon.setImageDrawable(TintUtils.tintDrawable(activity, R.drawable.ic_walktrough_page1_newfunctions, color));
			mPageTitle.setText(R.string.onboarding_features_title);

			ArrayList<String> list =  FairTextUtils.getList(getString(R.string.onboarding_features_text));
			Drawable listDrawable = TintUtils.tintDrawable(activity, R.drawable.rb_list_active, color);
			// getList splits the resource text into items; when it yields one item or none, the
			// whole unsplit text is shown as a single row so the text still appears.
			if (list.size() > 1) {
				for (String listItem : list) {
					addTextView(listItem, listDrawable, color, activity);
				}
			} else {
				addTextView(getString(R.string.onboarding_features_text), listDrawable, color, activity);
			}

		} else if ("onboarding_importain_data".equals(mType)) {
			mPageIcon.setImageDrawable(TintUtils.tintDrawable(activity, R.drawable.ic_walktrough_page1_newfunctions, color));
			mPageTitle.setText(R.string.onboarding_important_data_title);
			addTextView(getString(R.string.onboarding_important_data_text), null, color, activity);

			FairConfiguration config = getFairConfiguration();
			if (config != null) {
				// Each configured dashboard item becomes a row with a tinted icon chosen by its
				// key; keys other than the four listed leave the resource id at 0.
				for (DashboardItem item : config.getOnboardingDashboardItems()) {
					String key = item.getKey();
					int drawable = 0;
					if ("exhibitor".equals(key)) {
						drawable = R.drawable.ic_dashboard_exhibitor;
					} else if ("ground_plan".equals(key)) {
						drawable = R.drawable.ic_dashboard_map;
					} else if ("events".equals(key)) {
						drawable = R.drawable.ic_dashboard_events;
					} else if ("sessions".equals(key)) {
						drawable = R.drawable.ic_dashboard_conference_program;
					}
					Drawable itemDrawable = TintUtils.tintDrawable(activity, drawable, color);
					addTextView(item.getTitle(), itemDrawable, color, activity);
				}
			}

		} else if ("onboarding_questions".equals(mType)) {
            mPageIcon.setImageDrawable(TintUtils.tintDrawable(activity, R.drawable.ic_walktrough_page3_questionmark, color));
			mPageTitle.setText(R.string.onboarding_questions_title);

            String message = getString(R.string.onboarding_questions_text);
            String questions = getString(R.string.onboarding_questions_tracking);

            // Get question texts
            String messageText = FairTextUtils.getTextWithoutList(message);
            // The question resource holds both an intro and a list: the intro becomes the text row
            // and each list item a checkbox. The tracking resource gives one answer key per line,
            // matched to the questions by position.
            ArrayList<String> questionList = FairTextUtils.getList(message);

            // Get answers
            String[] answerList = FairTextUtils.splitByLineBreak(questions);

            addTextView(messageText, null, color, activity);

            // Add CheckBox for each question
            if (mPageContent != null) {
                // Setup tint for checkbox button
                int[][] states = new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{}
                };
                // Both states map to the same color, so the checkbox button keeps one tint whether
                // checked or not; the empty state array is the fallback for every other state.
                int[] colors = {
                        color,
                        color
                };
                ColorStateList colorStateList = new ColorStateList(states, colors);

                // Add the checkboxes
                LayoutInflater inflater = activity.getLayoutInflater();
                int i = 0;
                if (inflater != null) {
                    for (String item : questionList) {
                        CheckBox checkBox = (CheckBox) inflater.inflate(R.layout.fragment_tutorial_onboarding_question_checkbox, null);
                        checkBox.setText(item);

                        // Checkbox i takes answer line i as its tag; with three questions and two
                        // answer lines the third box gets no tag, and onCheckedChanged then
                        // ignores it.
                        if ((answerList != null) && (i < answerList.length)) {
                            checkBox.setTag(answerList[i]);
                        }

                        checkBox.setTextColor(color);
                        checkBox.setButtonTintList(colorStateList);
                        // The listener is attached before the checked state is restored, so
                        // setChecked(true) runs onCheckedChanged; onAnswerChecked skips keys
                        // already in the list, so no duplicate is added.
                        checkBox.setOnCheckedChangeListener(this);
                        if (mCheckedAnswers != null && answerList != null && i < answerList.length) {
                            if (mCheckedAnswers.contains(answerList[i])) {
                                // Someone might have checked this earlier before
                                checkBox.setChecked(true);
                            }
                        }
                        mPageContent.addView(checkBox);
                        ++i;
                    }
                }
            }

		} else if ("onboarding_login".equals(mType)) {
			mPageIcon.setImageDrawable(TintUtils.tintDrawable(activity, R.drawable.ic_walktrough_page4_accountsync, color));
			mPageTitle.setVisibility(View.GONE);

			addLoginView(activity, color);
		}
	}

	/**
	 * Inflates the login block and gives its two buttons opposite colors: login uses the
	 * foreground color as background with the primary color as text, register the reverse, with
	 * its frame painted in the foreground color.
	 */
	private void addLoginView(Activity activity, int color) {
		LayoutInflater inflater = activity.getLayoutInflater();
		LinearLayout contentLayout = (LinearLayout)inflater.inflate(R.layout.fragment_my_account_login_start, null);

		TextView loginLabel = (TextView) contentLayout.findViewById(R.id.login_title);
		loginLabel.setTextColor(color);
		TextView loginSubTitle = (TextView) contentLayout.findViewById(R.id.login_subtitle);
		loginSubTitle.setTextColor(color);

		final Button loginButton = (Button) contentLayout.findViewById(R.id.accountStartLoginButton);
		FrameLayout loginButtonFrame = (FrameLayout) contentLayout.findViewById(R.id.accountRegisterButtonFrame);
		final Button registerButton = (Button) contentLayout.findViewById(R.id.accountRegisterButton);

		int btnBgColor = color;
		int btnTxColor = getPrimaryColor();

		loginButton.setBackgroundColor(btnBgColor);
		loginButton.setTextColor(btnTxColor);
		loginButton.setOnClickListener(this);

		btnBgColor = btnTxColor;
		btnTxColor = color;

		loginButtonFrame.setBackgroundColor(color);
		registerButton.setBackgroundColor(btnBgColor);
		registerButton.setTextColor(btnTxColor);
		registerButton.setOnClickListener(this);

		mPageContent.addView(contentLayout);

	}
	/**
	 * Each row is inflated without a parent and then appended to mPageContent; a non-null drawable
	 * is drawn above the text.
	 */
	private void addTextView(CharSequence text, Drawable listDrawable, int color, Activity activity) {
		TextView textView = (TextView) activity.getLayoutInflater().inflate(R.layout.fragment_tutorial_onboarding_textview, null);
		if (listDrawable != null) {
			textView.setCompoundDrawablesWithIntrinsicBounds(null, listDrawable, null, null);
		}
		textView.setText(text, TextView.BufferType.SPANNABLE);
		textView.setTextColor(color);
		mPageContent.addView(textView);
	}

    public interface OnQuestionCheckedChangedListener {
        void onAnswersChanged(ArrayList<String> answerList);
    }

    private OnQuestionCheckedChangedListener mCheckListener;
    /**
     * Checkbox changes update mCheckedAnswers only while a listener is set; see onCheckedChanged.
     */
    public void setOnQuestionCheckedChangedListener(OnQuestionCheckedChangedListener checkListener) {
        mCheckListener = checkListener;
    }

	/**
	 * Click listener of login and register button
	 * @param view Button clicked
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.accountStartLoginButton:
				MesseFrankfurtApp app = getFairApp();
				if (app != null) {
					// Records in the settings that login was started from onboarding, then opens
					// MyAccountFragment as a sub screen with the login view requested.
					app.getSettingsManager().storeBooleanValue(ONBOARDING_LOGIN_CLICKED, true);
				}
				Bundle args = new Bundle();
				args.putBoolean("my_account_show_login", true);
				MyAccountFragment fragment = MyAccountFragment.newInstance();
				fragment.setArguments(args);
				fragment.setFragmentType(TYPE_SUB);
				showFragment(fragment);
				trackAction("clickout_onboarding", "31", "clickout_login_onboarding");
				break;
			case R.id.accountRegisterButton:
				FairConfiguration config = getFairConfiguration();
				String url = (config != null) ? config.getMyaccountRegisterUrl() : null;
				// Tracking runs only when openLink reports the link was opened; with no
				// configuration the url passed is null.
				boolean opened = openLink(url, getString(R.string.myaccount_register));
				if (opened) {
					trackAction("contact_mf", "ECOM_5", "registration");
				}
				break;
		}

	}

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

        if (mCheckListener != null) {
            Object tag = compoundButton.getTag();
            // Checkboxes without a String tag have no answer key and are ignored.
            if (tag instanceof String) {
                onAnswerChecked((String) tag, isChecked);
            }
        }
    }

    /**
     * Adds or removes answerKey, keeping each key at most once, then reports the full list;
     * unchecking a key that is not present leaves the list unchanged. The listener receives
     * mCheckedAnswers itself, so later changes show up in that same list object.
     */
    public void onAnswerChecked(String answerKey, boolean checked) {
        if (mCheckedAnswers == null) {
            mCheckedAnswers = new ArrayList<String>();
        }

        if (checked) {
            if (!mCheckedAnswers.contains(answerKey)) {
                mCheckedAnswers.add(answerKey);
            }
        } else {
            mCheckedAnswers.remove(answerKey);
        }

        if (mCheckListener != null) {
            mCheckListener.onAnswersChanged(mCheckedAnswers);
        }
    }
}
