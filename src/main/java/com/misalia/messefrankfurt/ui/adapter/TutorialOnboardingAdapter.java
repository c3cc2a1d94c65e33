/*
 * A pager adapter that serves caller-built onboarding fragments from a list. addFragment appends
 * to the list, getCount reports its size, and getItem returns the stored instance itself rather
 * than creating a new one.
 */
package com.misalia.messefrankfurt.ui.adapter;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.misalia.messefrankfurt.ui.fragment.TutorialOnboardingPageFragment;

import java.util.ArrayList;

/**
 * The onboarding pages in the order they were added.
 */
public class TutorialOnboardingAdapter extends FragmentStatePagerAdapter {

    private final ArrayList<TutorialOnboardingPageFragment> fragments = new ArrayList<>();

    public TutorialOnboardingAdapter(final FragmentManager fm) {
        super(fm);
    }

    public void addFragment(final TutorialOnboardingPageFragment fragment) {
        this.fragments.add(fragment);
    }

    @Override
    public TutorialOnboardingPageFragment getItem(final int position) {
        // Positions outside 0..getCount()-1 make the list throw IndexOutOfBoundsException.
        return this.fragments.get(position);
    }

    @Override
    public int getCount() {
        return this.fragments.size();
    }
}
