/*
 * Shows the imprint web page, titled with the imprint menu string and reported as a main-level
 * fragment.
 */
package com.misalia.messefrankfurt.ui.fragment;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.ui.activity.MainActivity;

public class ImprintFragment extends WebViewFragment {

    public static ImprintFragment newInstance() {
        return new ImprintFragment();
    }

    @Override
    public String getTitle(MainActivity mainActivity) {
        return mainActivity.getString(R.string.menu_entry_imprint);
    }

    @Override
    public int getFragmentType() {
        return TYPE_MAIN;
    }
}
