/*
 * Checks the first-start onboarding of MainActivity page by page, then the shortened onboarding on
 * a later start. The test keeps the pager, the dots row and the next button of
 * TutorialOnboardingFragment, clicks next, and checks that its label switches between continue and
 * skip depending on whether the survey page has an answer. Leaving for the account screen and
 * pressing back must return to the same fragment instance on the same page. Finishing stores
 * ONBOARDING_QUESTIONS_ANSWERED in SettingsManager, and an activity built afterwards in the same
 * test shows one page with no dots.
 */
package com.misalia.messefrankfurt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.SettingsManager;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.TutorialOnboardingAdapter;
import com.misalia.messefrankfurt.ui.fragment.DashboardFragment;
import com.misalia.messefrankfurt.ui.fragment.MyAccountFragment;
import com.misalia.messefrankfurt.ui.fragment.TutorialOnboardingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    /**
     * Walks the view tree depth-first in child order and appends every CheckBox to found, which it
     * also returns. Leaf views that are not checkboxes are ignored. Because of this order, the
     * caller can pick an answer by its index.
     */
    private static List<CheckBox> checkBoxes(ViewGroup group, List<CheckBox> found) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof CheckBox) {
                found.add((CheckBox) group.getChildAt(i));
            } else if (group.getChildAt(i) instanceof ViewGroup) {
                checkBoxes((ViewGroup) group.getChildAt(i), found);
            }
        }
        return found;
    }

    @Test
    public void firstStartWalksThePagesSurveyAndLoginThenShowsOnlyWhatIsLeft() throws Exception {
        MainActivity main = AppRunner.launch(MainActivity.class);
        Fragment onboarding = (Fragment) AppRunner.shownFragment(main);
        assertTrue(onboarding instanceof TutorialOnboardingFragment);
        // The action bar stays hidden while onboarding is shown.
        assertFalse(main.getSupportActionBar().isShowing());

        ViewPager pager = onboarding.getView().findViewById(R.id.tutorial_view_pager);
        LinearLayout dots = onboarding.getView().findViewById(R.id.viewPagerCountDots);
        Button next = onboarding.getView().findViewById(R.id.onboarding_next);
        // On the first start there are four pages, each with one dot.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(4, dots.getChildCount());
        assertEquals(main.getString(R.string.onboarding_continue), next.getText().toString());
        // Two clicks move from page 0 to page 2, the survey.
        next.performClick();
        next.performClick();

        // the survey page: skip until an answer is checked
        assertEquals(2, pager.getCurrentItem());
        assertEquals(main.getString(R.string.onboarding_skip), next.getText().toString());
        // The survey answers are searched in the view of the adapter's fragment for page 2.
        Fragment survey = ((TutorialOnboardingAdapter) pager.getAdapter()).getItem(2);
        List<CheckBox> answers = checkBoxes((ViewGroup) survey.getView(), new ArrayList<>());
        assertEquals(3, answers.size());
        // Checking one answer, here the second, is enough to turn the label from skip to continue.
        answers.get(1).performClick();
        assertEquals(main.getString(R.string.onboarding_continue), next.getText().toString());
        // This click moves to page 3, the login page, where the label is skip again.
        next.performClick();

        // the login page opens the account screen with a back arrow and a locked drawer
        assertEquals(main.getString(R.string.onboarding_skip), next.getText().toString());
        Fragment login = ((TutorialOnboardingAdapter) pager.getAdapter()).getItem(3);
        login.getView().findViewById(R.id.accountStartLoginButton).performClick();
        assertTrue(AppRunner.shownFragment(main) instanceof MyAccountFragment);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // getCreatedFromResId names the drawable resource the navigation icon came from, so this
        // checks for the back arrow, not just any icon.
        assertEquals(R.drawable.ic_navbar_back, shadowOf(toolbar.getNavigationIcon()).getCreatedFromResId());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                ((DrawerLayout) main.findViewById(R.id.drawer_layout)).getDrawerLockMode(GravityCompat.START));

        // back without logging in returns to the login page, all dots kept
        main.onBackPressed();
        // The comparison is by reference: back must return to the very same fragment instance, not
        // a new one.
        assertTrue(AppRunner.shownFragment(main) == onboarding);
        // The views are looked up again because the fragment's view may have been rebuilt when it
        // came back.
        pager = onboarding.getView().findViewById(R.id.tutorial_view_pager);
        dots = onboarding.getView().findViewById(R.id.viewPagerCountDots);
        next = onboarding.getView().findViewById(R.id.onboarding_next);
        assertEquals(3, pager.getCurrentItem());
        assertEquals(4, dots.getChildCount());
        // Next on the last page, labelled skip, ends onboarding and shows the dashboard.
        next.performClick();
        assertTrue(AppRunner.shownFragment(main) instanceof DashboardFragment);
        SettingsManager settings = ((MesseFrankfurtApp) main.getApplication()).getSettingsManager();
        assertTrue(settings.getBooleanValue(TutorialOnboardingFragment.ONBOARDING_QUESTIONS_ANSWERED));

        // the next start shows only the login page, still logged out
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment left = (Fragment) AppRunner.shownFragment(again);
        // Only the login page remains, and with a single page no dots are drawn.
        assertEquals(1, ((ViewPager) left.getView().findViewById(R.id.tutorial_view_pager)).getAdapter().getCount());
        assertEquals(0, ((LinearLayout) left.getView().findViewById(R.id.viewPagerCountDots)).getChildCount());
    }
}
