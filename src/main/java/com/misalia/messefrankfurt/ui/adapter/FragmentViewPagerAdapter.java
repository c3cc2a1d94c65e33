/*
 * Feeds a ViewPager with fragments and tab titles that are kept in two parallel lists. The page
 * count comes from the titles list, while getItem and getPageTitle read the fragments list and the
 * titles list at the same position.
 */
package com.misalia.messefrankfurt.ui.adapter;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.misalia.messefrankfurt.ui.fragment.AbstractBaseFragment;

import java.util.ArrayList;

public class FragmentViewPagerAdapter extends FragmentStatePagerAdapter {

    private final ArrayList<AbstractBaseFragment> fragments;
    private final ArrayList<String> titles;

    public FragmentViewPagerAdapter(final FragmentManager fm) {
        super(fm);
        this.fragments = new ArrayList<>();
        this.titles = new ArrayList<>();
    }

    public void addFragment(final AbstractBaseFragment fragment, final String title) {
        this.fragments.add(fragment);
        this.titles.add(title);
    }

    /**
     * Adds a tab title only; the fragments list is left as it is.
     */
    public void addFragment(final String title) {
        this.titles.add(title);
    }

    @Override
    public AbstractBaseFragment getItem(final int position) {
        return this.fragments.get(position);
    }

    @Override
    public int getCount() {
        return this.titles.size();
    }

    @Override
    public CharSequence getPageTitle(final int position) {
        return this.titles.get(position);
    }
}
