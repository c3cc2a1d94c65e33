/*
 * Displays one session contact: a header image in a collapsing app bar, the name, company, HTML
 * vita, country and the sessions linked to the contact. onCreateView binds the views. onResume
 * reads the "id" argument and passes it to setContactId, which loads the contact through
 * DataModelManager and fills the views in showContactDetails. AppBarLayoutScrollListener reports
 * app bar scroll progress to onAlphaChanged and onTextSizeChanged, which fade the header and
 * switch between the expanded name row and a sticky name row. Clicks on sessions and icons are
 * passed on to the hosting activity when it implements IListContent.OnClickListener.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.SessionContact;
import com.misalia.messefrankfurt.model.SpeakerSession;
import com.misalia.messefrankfurt.ui.adapter.ListContentRecyclerViewAdapter;
import com.misalia.messefrankfurt.ui.adapter.SessionStickyViewAdapter;
import com.misalia.messefrankfurt.ui.decoration.DividerDecoration;
import com.misalia.messefrankfurt.widget.AppBarLayoutScrollListener;

import java.util.List;

/*
 * Shows the details of a session contact
 */
public class SessionContactDetailsFragment extends AbstractBaseFragment
    implements View.OnClickListener, IListContent.OnClickListener, ListContentRecyclerViewAdapter.OnIconClickListener,
        AppBarLayoutScrollListener.AppBarListener {

    public static final String INTENT_TAG_SESSION_CONTACT = "SessionContactDetailsFragment";

    private ImageView mBackButton;

    private AppBarLayout mAppBarLayout;

    private CollapsingToolbarLayout mCollapsingToolbarLayout;

    private LinearLayout mNameLayout;

    private LinearLayout mNameLayoutSticky;

    private TextView mNameSticky;

    private TextView mName;

    private ImageView mImage;

    private LinearLayout mCompanyLayout;

    private TextView mCompanyText;

    private LinearLayout mVitaLayout;

    private TextView mVitaText;

    private LinearLayout mCountryLayout;

    private TextView mCountryText;

    private LinearLayout mSessionsLayout;

    private SessionContact mSessionContact;

    private RecyclerView mSessionRecyclerView;

    private SessionStickyViewAdapter<SpeakerSession> mSessionAdapter;

    public static SessionContactDetailsFragment newInstance() {
        return new SessionContactDetailsFragment();
    }

    public SessionContactDetailsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Divider for the session list, built from the line-width height, mini-spacing padding and
        // divider color resources.
        DividerDecoration decoration = new DividerDecoration.Builder(getLifecycleActivity())
                .setHeight(R.dimen.line_width)
                .setPadding(R.dimen.mini_spacing)
                .setColorResource(R.color.divider)
                .build();

        View view = inflater.inflate(R.layout.fragment_session_contact_details, container, false);
        mAppBarLayout = (AppBarLayout) view.findViewById(R.id.app_bar);
        mCollapsingToolbarLayout = (CollapsingToolbarLayout) view.findViewById(R.id.collapsing_toolbar_layout);

        mNameLayoutSticky = (LinearLayout) view.findViewById(R.id.nameLayoutSticky);
        // Both name views use the id toolbar_title. Each lookup runs inside a different parent
        // layout, so mName and mNameSticky are two distinct views.
        mNameSticky = (TextView) mNameLayoutSticky.findViewById(R.id.toolbar_title);

        mImage = (ImageView) view.findViewById(R.id.contactImage);
        mNameLayout = (LinearLayout) view.findViewById(R.id.nameLayout);

        mName = (TextView) mNameLayout.findViewById(R.id.toolbar_title);

        // The listener calls back into this fragment's AppBarListener methods, onAlphaChanged and
        // onTextSizeChanged, as the app bar offset changes.
        mAppBarLayout.addOnOffsetChangedListener(new AppBarLayoutScrollListener(this));

        mBackButton = (ImageView) view.findViewById(R.id.backButton);
        mBackButton.setOnClickListener(this);

        mCompanyLayout = (LinearLayout) view.findViewById(R.id.companyLayout);

        mCompanyText = (TextView) view.findViewById(R.id.textCompany);

        mVitaLayout = (LinearLayout) view.findViewById(R.id.vitaLayout);
        mVitaText = (TextView) view.findViewById(R.id.textVita);

        mCountryLayout = (LinearLayout) view.findViewById(R.id.countryLayout);
        mCountryText = (TextView) view.findViewById(R.id.textCountry);

        mSessionsLayout = (LinearLayout) view.findViewById(R.id.sessionsLayout);
        mSessionRecyclerView = (RecyclerView) view.findViewById(R.id.sessionList);
        mSessionRecyclerView.setLayoutManager(new LinearLayoutManager(getLifecycleActivity()));
        mSessionRecyclerView.addItemDecoration(decoration); // add divider
        mSessionRecyclerView.setNestedScrollingEnabled(false); // disable nested scrolling

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The contact is looked up again on every resume. A missing bundle or missing "id" passes
        // null, and setContactId then keeps whatever contact was loaded before.
        Bundle bundle = getArguments();
        String contactId = bundle != null ? bundle.getString("id") : null;
        setContactId(contactId);
    }

    private void showContactDetails(SessionContact sessionContact) {

        MesseFrankfurtApp app = getFairApp();
        FairConfiguration config = getFairConfiguration();

        // Returns without touching any view when the contact, app or configuration is missing, so
        // the layout stays as inflated.
        if (sessionContact == null || app == null || config == null) {
            return;
        }
        DataModelManager mgr = app.getDataModelManager();
        int color = getHighlightColor();
        // With no image URL the whole app bar is hidden. onAlphaChanged(1) forces the fully
        // collapsed look: white name text, collapsing toolbar alpha 0 and a visible sticky name
        // row.
        if (!TextUtils.isEmpty(sessionContact.getDisplayIconUrl())) {
            app.loadEventImageInto(sessionContact.getDisplayIconUrl(), mImage);
        } else {
            mAppBarLayout.setVisibility(View.GONE);
            onAlphaChanged(1);
        }

        String name = sessionContact.getFullNameWithTitle();
        // A null name leaves both name views with their current text.
        if (name != null) {
            mName.setText(name);
            mNameSticky.setText(name);
        }
        String text = sessionContact.getCompany();
        mCompanyText.setText(text);
        // Null or empty company hides the whole company row; the same rule applies to vita and
        // country below.
        mCompanyLayout.setVisibility((TextUtils.isEmpty(text)) ? View.GONE : View.VISIBLE);

        text = sessionContact.getVita();
        // The vita is rendered as HTML. An empty vita skips setText, but the row is hidden on the
        // next line anyway.
        if (!TextUtils.isEmpty(text)) {
            mVitaText.setText(Html.fromHtml(text));
        }
        mVitaLayout.setVisibility((TextUtils.isEmpty(text)) ? View.GONE : View.VISIBLE);

        text = sessionContact.getCountry();
        mCountryText.setText(text);
        mCountryLayout.setVisibility((TextUtils.isEmpty(text)) ? View.GONE : View.VISIBLE);

        IListContent.OnClickListener listener = getListContentOnClickListener();
        // Sessions are looked up by the stored contact's id. A non-empty result replaces the
        // adapter on each call; an empty result hides the whole sessions section.
        List<SpeakerSession> sessionList = mgr.getSessionsByContactId(mSessionContact.getId());
        if (sessionList.size() > 0) {
            mSessionAdapter = new SessionStickyViewAdapter<SpeakerSession>(
                    app, sessionList, listener, R.layout.list_item_session, color);
            mSessionRecyclerView.setAdapter(mSessionAdapter);
        } else {
            mSessionsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Leaves mSessionContact unchanged when the app, id or manager is missing. If the manager
     * finds no contact for the id, the field becomes null and nothing is displayed.
     */
    public void setContactId(String contactId) {

        MesseFrankfurtApp app = getFairApp();
        DataModelManager mgr = null;
        if (app != null && contactId != null) {
            mgr = app.getDataModelManager();
            if (mgr != null) {
                mSessionContact = mgr.getSessionContactById(contactId);
            }
        }
        if (mSessionContact != null) {
            showContactDetails(mSessionContact);
        }
    }

    @Override
    public void onClick(View v) {
        // Click events can still arrive after the fragment has been detached, so they are ignored
        // in that state.
        if (!isAdded()) {
            return; // fragment is not attached
        }

        if (v == mBackButton) {
            if (getLifecycleActivity() != null) {
                getLifecycleActivity().onBackPressed();
            }
        }
    }

    @Override
    public void onListContentClick(IListContent content) {
        // Session clicks are forwarded only when the activity implements the interface; otherwise
        // they are dropped.
        if (getLifecycleActivity() instanceof IListContent.OnClickListener) {
            ((IListContent.OnClickListener) getLifecycleActivity()).onListContentClick(content);
        }
    }

    @Override
    public void onListContentClick(String header, String footer, IListContent content) {
        // not used here
    }

    @Override
    public void onIconClick(IListContent content) {
        // Icon clicks take the same path as a click on the list item.
        if (getLifecycleActivity() instanceof IListContent.OnClickListener) {
            ((IListContent.OnClickListener) getLifecycleActivity()).onListContentClick(content);
        }
    }

    public SessionContact getSessionContact() {
        return mSessionContact;
    }

    @Override
    public void onAlphaChanged(float alpha) {

        // Scroll callbacks may arrive before onCreateView has bound these views.
        if (mNameLayout == null || mName == null || mNameLayoutSticky == null
                || mNameSticky == null || mCollapsingToolbarLayout == null) {
            return;
        }

        // At alpha 0 only the name row background changes; text colors, scrim and sticky row keep
        // their previous state.
        if (alpha == 0) {
            mNameLayout.setBackgroundColor(Color.WHITE);
        } else {
            mNameLayout.setBackgroundColor(Color.BLACK);
            // Text switches to white once the scaled alpha exceeds 120. For example, 0.5 gives
            // 127.5 and white text, while 0.4 gives 102 and light_black text.
            if ((alpha * 255) > 120) {
                mName.setTextColor(Color.WHITE);
                mNameSticky.setTextColor(Color.WHITE);
            } else {
                mName.setTextColor(getResources().getColor(R.color.light_black));
                mNameSticky.setTextColor(getResources().getColor(R.color.light_black));
            }
            // Black with alpha (int)(255*alpha): 0.5 gives alpha 127. The same color is used for
            // the scrim and both name rows.
            int toolBarColor = ColorUtils.setAlphaComponent(Color.BLACK, (int) (255 * alpha));
            mCollapsingToolbarLayout.setContentScrimColor(toolBarColor);

            // The collapsing header fades out as alpha rises and is fully transparent at 1.
            mCollapsingToolbarLayout.setAlpha(1 - alpha);
            mNameLayout.setBackgroundColor(toolBarColor);
            mNameLayoutSticky.setBackgroundColor(toolBarColor);

            // The sticky name row appears only at exactly 1, the fully collapsed state.
            if (alpha == 1) {
                mNameLayoutSticky.setVisibility(View.VISIBLE);
            } else {
                mNameLayoutSticky.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onTextSizeChanged(float alpha) {

        if (mName == null || mNameSticky == null) {
            return;
        }
        // The value is inverted into a scale factor: 0 keeps full size, 0.3 scales both name views
        // to 0.7.
        alpha = 1 - alpha;
        mName.setScaleX(alpha);
        mName.setScaleY(alpha);
        mNameSticky.setScaleX(alpha);
        mNameSticky.setScaleY(alpha);
    }

    @Override
    public int getFragmentType() {
        return TYPE_DETAILS;
    }
}
