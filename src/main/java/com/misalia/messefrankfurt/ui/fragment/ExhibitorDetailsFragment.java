/*
 * Builds and fills the detail screen for a single exhibitor. On each resume the fragment reads the
 * exhibitor id from its arguments, looks the exhibitor up in the data model, and fills a long
 * scrolling page of sections: locations, address and contact rows, social icons, description,
 * specification, categories, item lists, web links, keywords, synonyms and contact people. A
 * section is hidden by setting it to GONE when its data is null or empty, and several lists start
 * collapsed to two rows with a show-all toggle. After filling, posted checks measure ellipsized
 * text to decide which "more" links appear. While resumed, the fragment listens to the download
 * manager and redraws the matching download row as progress arrives; the calendar flow runs from
 * an edit intent, through a permission request, to an appointment re-check.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.Html;
import android.text.Layout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.DataDownloadManager;
import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.model.Booth;
import com.misalia.messefrankfurt.model.Category;
import com.misalia.messefrankfurt.model.Download;
import com.misalia.messefrankfurt.model.Exhibitor;
import com.misalia.messefrankfurt.model.ExhibitorEvent;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.Product;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.AbstractRecyclerViewAdapter;
import com.misalia.messefrankfurt.ui.adapter.ListContentRecyclerViewAdapter;
import com.misalia.messefrankfurt.ui.adapter.ListContentStickyViewAdapter;
import com.misalia.messefrankfurt.ui.decoration.DividerDecoration;
import com.misalia.messefrankfurt.utils.TintUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Acts as its own listener for four callback kinds: the back button, list item clicks from the
 * events, products and specials lists, download manager progress, and icon taps inside list rows,
 * which start downloads.
 */
public class ExhibitorDetailsFragment extends AbstractBaseFragment implements View.OnClickListener, IListContent.OnClickListener, DataDownloadManager.DataDownloadListener, ListContentRecyclerViewAdapter.OnIconClickListener {

    /**
     * Number of rows shown while a list with a toggle is collapsed. For example, three downloads
     * show two rows plus the show-all link, while two downloads show both rows and no link.
     */
    private static final int DEFAULT_MAX_ITEM_COUNT = 2;

    /**
     * Passed with the exhibitor id to startAppOrOpenStore when the parallel-fair link is tapped.
     */
    public static final String INTENT_TAG_EXHIBITOR = "ExhibitorDetailsFragment";

    /**
     * Argument key for the open or closed state of the location exhibitor dropdowns. The toggle
     * writes it back into the arguments, so the next onResume rebuilds every dropdown in the same
     * state.
     */
    public static final String DROPDOWN_OPENED ="dropdown_opened";

    /**
     * Read from the arguments in onResume before setExhibitorId runs. Every row built by
     * addLocation takes its initial state from this one flag, so all location dropdowns open or
     * close together on a rebuild.
     */
    private boolean mDropDownOpened = false;
    /**
     * Set only by setExhibitorId, and kept from the previous lookup when the id is null or no data
     * model is available. The hall-plan, phone, mail and about-us click handlers read its name at
     * click time.
     */
    private Exhibitor mExhibitor;

    /**
     * Both controllers are created from the inflated view in onCreateView and initialised with
     * data only in setExhibitorId, after showExhibitorDetails has run.
     */
    private CommonAppBarController mCommonAppBarController;
    private CommonFavoriteNotesController mCommonFavoriteNotesController;

    // locations
    private LinearLayout mLocationsZvuLayout;
    /**
     * Holds the rows for locations of type "zvu". Its child count picks the locations title text
     * and whether the zvu block is shown at all.
     */
    private LinearLayout mLocationsZvu;
    private TextView mTextLocations;
    private LinearLayout mLocationsLayout;
    /**
     * Holds the rows for every location whose type is not "zvu".
     */
    private LinearLayout mLocations;

    // locations icons
    private ImageView mLocationsMapIcon;
    private ImageView mLocationsZvuMapIcon;

    // contacts
    private LinearLayout mContactsLayout;
    private ListContentRecyclerViewAdapter mContactsAdapter;
    private RecyclerView mContactsRecyclerView;

    private LinearLayout mAgencyContactsLayout;
    private ListContentRecyclerViewAdapter mAgencyContactsAdapter;
    private RecyclerView mAgencyContactsRecyclerView;

    // addresses
    private LinearLayout mAddressLayout;
    private TextView mAddressText;
    private ImageView mAddressIcon;

    // links
    private FrameLayout mWebLayout;
    private TextView mWebText;
    private FrameLayout mMailLayout;
    private TextView mMailText;
    private FrameLayout mPhoneLayout;
    private TextView mPhoneText;
    /**
     * The fax entry has no layout field of its own, so hiding it hides only this text view.
     */
    private TextView mFaxText;

    private LinearLayout mSocialLayout;
    private LinearLayout mSocialLayoutLine1;
    private LinearLayout mSocialLayoutLine2;

    // about us
    private LinearLayout mAboutUsLayout;
    /**
     * Receives the description images. toggleAboutUsMore shows it only while the text is expanded,
     * and its child count alone is enough to show the about-us "more" link.
     */
    private LinearLayout mAboutUsImgLayout;
    private TextView mAboutUsText;
    private TextView mAboutUsMore;

    // specifications
    private LinearLayout mSpecificationLayout;
    private TextView mSpecificationText;
    private TextView mSpecificationMore;

    private LinearLayout mProductGroupsLayout;
    private TextView mProductGroupsText;
    private TextView mProductGroupsMore;

    private LinearLayout mSynonymGroupsLayout;
    private TextView mSynonymGroups;

    private LinearLayout mKeywordsLayout;
    private TextView mKeywordsText;
    /**
     * Link that expands the keyword text from one line. It is hidden once the keywords are
     * expanded.
     */
    private TextView mKeywordsAll;

    private LinearLayout mParallelFairLayout;
    private TextView mParallelFairDescription;
    /**
     * Tapping it opens the parallel fair's app for this exhibitor; the listener is bound in
     * showExhibitorDetails.
     */
    private TextView mParallelFairLinkTitle;

    // lists
    private ListContentRecyclerViewAdapter mSpecialAdapter;
    private LinearLayout mSpecialLayout;
    private RecyclerView mSpecialRecyclerView;

    private LinearLayout mWebLinksLayout;
    private LinearLayout mWebLinks;

    private ImageView mPopupButton;
    private ImageView mBackButton;

    // events
    private LinearLayout mEventLayout;
    private RecyclerView mEventRecyclerView;
    private ListContentRecyclerViewAdapter mEventAdapter;

    // lists
    private LinearLayout mVideoLayout;
    private RecyclerView mVideoRecyclerView;
    private ListContentRecyclerViewAdapter mVideoAdapter;

    private LinearLayout mPressLayout;
    private RecyclerView mPressRecyclerView;
    private ListContentRecyclerViewAdapter mPressAdapter;

    private LinearLayout mDownloadLayout;
    private RecyclerView mDownloadRecyclerView;
    private ListContentRecyclerViewAdapter mDownloadAdapter;

    private LinearLayout mJobOfferLayout;
    private RecyclerView mJobOfferRecyclerView;
    private ListContentRecyclerViewAdapter mJobOfferAdapter;

    private LinearLayout mProductLayout;
    private RecyclerView mProductRecyclerView;
    private ListContentRecyclerViewAdapter mProductAdapter;

    /**
     * Creates the fragment without arguments. onCreate and onResume read "id", "TopCompany",
     * "Beacon" and the dropdown flag from the arguments only when they are present.
     */
    public static ExhibitorDetailsFragment newInstance() {

        return new ExhibitorDetailsFragment();
    }

    /**
     * Runs once per fragment instance, not on every resume. A non-empty "TopCompany" argument
     * sends one product tracking event with the "add" action; the beacon value may be null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // With no arguments nothing is tracked; the exhibitor id is read again later in onResume.
        Bundle args = getArguments();
        if (args != null) {
            String exhibitorId = args.getString("id");

            String topCompanyId = args.getString("TopCompany");
            if (!TextUtils.isEmpty(topCompanyId)) {
                String beacon = args.getString("Beacon");
                trackProduct(exhibitorId, "ExhibitorDetail", topCompanyId, null, "add", beacon);
            }
        }
    }

    /**
     * Only inflates and binds views and configures the lists; no exhibitor data is applied here,
     * because onResume loads and binds it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A single divider instance is shared by the vertical lists. The video and special lists
        // are built without it.
        DividerDecoration divider = new DividerDecoration.Builder(getLifecycleActivity())
                .setHeight(R.dimen.line_width)
                .setPadding(R.dimen.mini_spacing)
                .setColorResource(R.color.divider)
                .build();

        View view = inflater.inflate(R.layout.fragment_exhibitor_details, container, false);

        mCommonAppBarController = new CommonAppBarController(view);

        // The favorites and notes controller receives this fragment and the highlight color; the
        // popup button below forwards its clicks to the controller's menu.
        mCommonFavoriteNotesController = new CommonFavoriteNotesController(view, this, getHighlightColor());

        // back button
        mBackButton = view.findViewById(R.id.backButton);
        mBackButton.setOnClickListener(this);

        // more button
        mPopupButton = view.findViewById(R.id.popupButton);
        mPopupButton.setOnClickListener(v -> mCommonFavoriteNotesController.showMenuPopup(v));

        // parallel fair layout
        mParallelFairLayout = view.findViewById(R.id.parallelFairLayout);
        mParallelFairDescription = view.findViewById(R.id.parallelFairDescription);
        mParallelFairLinkTitle = view.findViewById(R.id.parallelFairLinkTitle);

        // locations
        mLocationsLayout = view.findViewById(R.id.locationsLayout);
        mLocationsMapIcon = view.findViewById(R.id.locationsMapIcon);
        mTextLocations = view.findViewById(R.id.textLocations);
        mLocations = view.findViewById(R.id.locations);
        mLocationsZvuLayout = view.findViewById(R.id.locationsZvuLayout);
        mLocationsZvuMapIcon = view.findViewById(R.id.locationsZvuMapIcon);
        mLocationsZvu = view.findViewById(R.id.locationsZvu);

        // address
        mAddressLayout = view.findViewById(R.id.addressLayout); // Contact layout
        mAddressText = view.findViewById(R.id.addressText);
        mAddressIcon = view.findViewById(R.id.addressIcon);

        mMailLayout = view.findViewById(R.id.layoutMail);
        mMailText = view.findViewById(R.id.textMail);

        mPhoneLayout = view.findViewById(R.id.layoutPhone);
        mPhoneText = view.findViewById(R.id.textPhone);

        mWebLayout = view.findViewById(R.id.layoutWeb);
        mWebText = view.findViewById(R.id.textWeb);

        mFaxText = view.findViewById(R.id.textFax);

        mSocialLayout = view.findViewById(R.id.socialLayout);
        mSocialLayoutLine1 = view.findViewById(R.id.socialLayoutLine1);
        mSocialLayoutLine2 = view.findViewById(R.id.socialLayoutLine2);

        // about us
        mAboutUsLayout = view.findViewById(R.id.aboutUsLayout);
        mAboutUsImgLayout = view.findViewById(R.id.aboutUsImgLayout);
        mAboutUsText = view.findViewById(R.id.aboutUsText);
        mAboutUsMore = view.findViewById(R.id.aboutUsMore);

        // specifications
        mSpecificationLayout = view.findViewById(R.id.specificationLayout);
        mSpecificationText = view.findViewById(R.id.specificationText);
        mSpecificationMore = view.findViewById(R.id.specificationMore);

        mProductGroupsLayout = view.findViewById(R.id.productGroupsLayout);
        mProductGroupsText = view.findViewById(R.id.productGroupsText);
        mProductGroupsMore = view.findViewById(R.id.productGroupsMore);

        // events
        mEventLayout = view.findViewById(R.id.eventLayout);
        mEventRecyclerView = view.findViewById(R.id.eventList);
        mEventRecyclerView.setLayoutManager(new LinearLayoutManager(getLifecycleActivity()));
        mEventRecyclerView.addItemDecoration(divider);

        // videos
        mVideoLayout = view.findViewById(R.id.videoLayout);
        mVideoRecyclerView = view.findViewById(R.id.videoList);
        // Videos scroll horizontally and have no divider, unlike the other item lists.
        mVideoRecyclerView.setLayoutManager(new LinearLayoutManager(getLifecycleActivity(), LinearLayoutManager.HORIZONTAL, false));

        // press releases
        mPressLayout = view.findViewById(R.id.pressLayout);
        mPressRecyclerView = view.findViewById(R.id.pressList);
        mPressRecyclerView.setLayoutManager(new LinearLayoutManager(getLifecycleActivity()));
        mPressRecyclerView.addItemDecoration(divider);

        // downloads
        mDownloadLayout = view.findViewById(R.id.downloadLayout);
        mDownloadRecyclerView = view.findViewById(R.id.downloadList);
        mDownloadRecyclerView.setLayoutManager(new LinearLayoutManager(getLifecycleActivity()));
        mDownloadRecyclerView.addItemDecoration(divider);
        // Turns off the change animation on the download list. setDownloadProgress calls
        // notifyItemChanged once per progress step, and each step then redraws the row without
        // animating the change.
        RecyclerView.ItemAnimator itemAnim = mDownloadRecyclerView.getItemAnimator();
        if (itemAnim instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnim).setSupportsChangeAnimations(false);
        }

        // job offers
        mJobOfferLayout = view.findViewById(R.id.jobOfferLayout);
        mJobOfferRecyclerView = view.findViewById(R.id.jobOfferList);
        mJobOfferRecyclerView.setLayoutManager(new LinearLayoutManager(getLifecycleActivity()));
        mJobOfferRecyclerView.addItemDecoration(divider);

        // products
        mProductLayout = view.findViewById(R.id.productsLayout);
        mProductRecyclerView = view.findViewById(R.id.productList);
        mProductRecyclerView.setLayoutManager(new LinearLayoutManager(getLifecycleActivity()));
        mProductRecyclerView.addItemDecoration(divider);

        // special
        mSpecialLayout = view.findViewById(R.id.specialLayout);
        mSpecialRecyclerView = view.findViewById(R.id.specialList);
        mSpecialRecyclerView.setLayoutManager(new LinearLayoutManager(getLifecycleActivity()));

        // web links
        mWebLinksLayout = view.findViewById(R.id.webLinksLayout);
        mWebLinks = view.findViewById(R.id.webLinks);

        mKeywordsLayout = view.findViewById(R.id.keywordsLayout);
        mKeywordsText = view.findViewById(R.id.keywordsText);
        mKeywordsAll = view.findViewById(R.id.keywordsAll);

        mSynonymGroupsLayout = view.findViewById(R.id.synonymsGroupsLayout);
        mSynonymGroups = view.findViewById(R.id.synonyms);

        // contacts
        mContactsLayout = view.findViewById(R.id.contactsLayout);
        mContactsRecyclerView = view.findViewById(R.id.contactsList);
        mContactsRecyclerView.setLayoutManager(new LinearLayoutManager(getLifecycleActivity()));
        mContactsRecyclerView.addItemDecoration(divider);

        // agency contacts
        mAgencyContactsLayout = view.findViewById(R.id.agencyContactsLayout);
        mAgencyContactsRecyclerView = view.findViewById(R.id.agencyContactList);
        mAgencyContactsRecyclerView.setLayoutManager(new LinearLayoutManager(getLifecycleActivity()));
        mAgencyContactsRecyclerView.addItemDecoration(divider);

        // remove scroll effects from nested list
        mProductRecyclerView.setNestedScrollingEnabled(false);
        mDownloadRecyclerView.setNestedScrollingEnabled(false);
        mPressRecyclerView.setNestedScrollingEnabled(false);
        mVideoRecyclerView.setNestedScrollingEnabled(false);
        mJobOfferRecyclerView.setNestedScrollingEnabled(false);
        mSpecialRecyclerView.setNestedScrollingEnabled(false);
        mContactsRecyclerView.setNestedScrollingEnabled(false);
        mEventRecyclerView.setNestedScrollingEnabled(false);
        mAgencyContactsRecyclerView.setNestedScrollingEnabled(false);

        return view;
    }

    /**
     * A new width or orientation can change where lines wrap and whether text is ellipsized, so
     * the "more" links are re-evaluated.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        checkVisibilityOfMoreButton();
    }

    /**
     * The download listener is registered before the exhibitor is bound and removed again in
     * onPause, so progress callbacks only reach this fragment while it is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();

        DataDownloadManager downloadManager = MesseFrankfurtApp.getDownloadManager(getLifecycleActivity());
        if (downloadManager != null)
            downloadManager.addDownloadListener(this);

        // The id and the dropdown flag are re-read on every resume, so returning to this screen
        // rebuilds all sections from current data and keeps the dropdown state the user last
        // chose.
        String exhibitorId = null;
        Bundle args = getArguments();
        if (args != null) {
            exhibitorId = args.getString("id");
            mDropDownOpened = args.getBoolean(DROPDOWN_OPENED);
        }

        // A null id leaves mExhibitor unchanged, so a previously loaded exhibitor is shown again.
        setExhibitorId(exhibitorId);
    }

    /**
     * Unregisters before calling super, mirroring the registration in onResume.
     */
    @Override
    public void onPause() {
        DataDownloadManager downloadManager = MesseFrankfurtApp.getDownloadManager(getLifecycleActivity());
        if (downloadManager != null)
            downloadManager.removeDownloadListener(this);
        super.onPause();
    }

    /**
     * Fills every section from one exhibitor. When the exhibitor, the application or the fair
     * configuration is null, no section is touched and only the "more" link check at the end runs.
     */
    private void showExhibitorDetails (Exhibitor exhibitor) {

        MesseFrankfurtApp app = getFairApp();
        FairConfiguration fairConfiguration = getFairConfiguration();
        if (exhibitor != null && app != null && fairConfiguration != null) {
            DataModelManager modelManager = app.getDataModelManager();
            int color = getHighlightColor();

            // The exhibitor's fair id decides whether it belongs to a parallel fair. In that case
            // the banner is shown and the favorites controls are hidden.
            boolean showParallelFair = fairConfiguration.isParallelFair(exhibitor.getFairId());
            mParallelFairLayout.setVisibility(showParallelFair ? View.VISIBLE : View.GONE);

            // hide favorites button on the sister app
            mCommonFavoriteNotesController.setVisible(!showParallelFair);

            if (showParallelFair) {
                String description = fairConfiguration.getParallelFairDescription(exhibitor.getFairId());
                mParallelFairDescription.setText(description);

                String linkTitle = fairConfiguration.getParallelFairLinkTitle(exhibitor.getFairId());
                mParallelFairLinkTitle.setText(linkTitle);
                mParallelFairLinkTitle.setTextColor(color);

                String packageName = fairConfiguration.getParallelFairPackageName(exhibitor.getFairId());
                // The lambda captures the package name and exhibitor id at bind time;
                // openParallelFairApp ignores the tap if either value is empty.
                mParallelFairLinkTitle.setOnClickListener((v) -> openParallelFairApp(packageName, exhibitor.getId()));
            }

            // set title
            mCommonAppBarController.setTitle(exhibitor.getName());

            // locations
            List<Exhibitor.Location> locations = exhibitor.getLocations();
            if (locations != null && locations.size() > 0) {

                // setup with id list
                DataModelManager dataManager = getDataModelManager();

                if (mLocations.getChildCount() > 0)
                    mLocations.removeAllViews();

                // Both containers are emptied before rows are added, so a repeated resume does not
                // duplicate location rows.
                mLocations.removeAllViews();
                mLocationsZvu.removeAllViews();

                for (Exhibitor.Location location : locations) {

                    List<IListContent> contentList;

                    // Routes each location by type. A "zvu" location lists its single main
                    // exhibitor and goes to the zvu container. A "sao" location lists its
                    // additional exhibitors, and any other type lists its represented exhibitors;
                    // both of these go to the general container.
                    if ("zvu".equals(location.getType())) {
                        String mainExhibitor = location.getMainExhibitor();
                        List<String> exhibitorIds = Arrays.asList(mainExhibitor);
                        contentList = dataManager.getExhibitorList(exhibitorIds, true);
                        addLocation(mLocationsZvu, location, contentList);

                    } else if ("sao".equals(location.getType())) {
                        contentList =
                                dataManager.getExhibitorList(location.getAdditionalExhibitors(), true);
                        addLocation(mLocations, location, contentList);

                    } else {
                        contentList =
                                dataManager.getExhibitorList(location.getRepresentedExhibitors(), true);
                        addLocation(mLocations, location, contentList);
                    }
                }

            }

            // if layout does not exists don't show the title
            mTextLocations.setText(mLocationsZvu.getChildCount() == 0 ? R.string.exhibitor_locations : R.string.exhibitor_locations_with_staff);
            mLocationsLayout.setVisibility(mLocations.getChildCount() == 0 ? View.GONE : View.VISIBLE);
            TintUtils.tintImage(mLocationsMapIcon, color);
            mLocationsZvuLayout.setVisibility(mLocationsZvu.getChildCount() == 0 ? View.GONE : View.VISIBLE);
            TintUtils.tintImage(mLocationsZvuMapIcon, color);

            // address
            Exhibitor.Address address = exhibitor.getAddress();
            // Each address part is null when the exhibitor has no address, and then falls through
            // the empty checks below.
            String zip = address != null ? address.getZip() : null;
            String city = address != null ? address.getCity() : null;
            String street = address != null ? address.getStreet() : null;
            String country = address != null ? address.getCountryIso3() : null;

            // Joins the present parts as street, newline, zip and space, city, newline, country
            // name. For example, street "S", zip "Z", city "C" and a country code give "S\nZ C\n"
            // followed by the country's display name; without a street the text starts at the zip.
            String fullAddress = "";
            if (street != null && !street.isEmpty()) {
                fullAddress = street + "\n";
            }
            if (zip != null && !zip.isEmpty()) {
                fullAddress += zip + " ";
            }
            if (city != null && !city.isEmpty()) {
                fullAddress += city + "\n";
            }
            if (country != null && !country.isEmpty()) {
                // The stored value is a three-letter country code, which getCountryName turns into
                // a display name.
                fullAddress += getCountryName(country);
            }
            if (!fullAddress.isEmpty()) {
                mAddressText.setText(fullAddress);
                TintUtils.tintImage(mAddressIcon, color);
            }
            else {
                mAddressLayout.setVisibility(View.GONE);
            }

            String tel = address != null ? address.getTel() : null;
            if(tel != null && !tel.isEmpty()) {
                TintUtils.tintText(mPhoneText, color);
                // The number is captured at bind time; tapping opens the dialer through openPhone,
                // which also tracks the action.
                mPhoneText.setOnClickListener(v -> openPhone(tel));
            }
            else {
                mPhoneLayout.setVisibility(View.GONE);
            }

            String email = address != null ? address.getEmail() : null;
            if(email != null && !email.isEmpty()) {
                TintUtils.tintText(mMailText, color);
                // The stored e-mail value is passed unchanged to openMail, which uses it directly
                // as the intent URI.
                mMailText.setOnClickListener(v -> openMail(email));
            }
            else {
                mMailLayout.setVisibility(View.GONE);
            }

            // A null or empty homepage hides the web row.
            String homepage = exhibitor.getHomepage();
            if (!TextUtils.isEmpty(homepage)) {
                TintUtils.tintText(mWebText, color);
                // The homepage link opens through openLink with no title.
                mWebText.setOnClickListener(v -> openLink(homepage, null));
            }
            else {
                mWebLayout.setVisibility(View.GONE);
            }

            String fax = address != null ? address.getFax() : null;
            if(fax != null && !fax.isEmpty()) {
                TintUtils.tintText(mFaxText, color);
                // Tapping the fax number shows it in a selectable dialog instead of launching an
                // app.
                mFaxText.setOnClickListener(v -> openFax(fax));
            }
            else {
                mFaxText.setVisibility(View.GONE);
            }

            // social
            List<Exhibitor.ExhibitorSocial> social = exhibitor.getSocial();
            if (social != null && social.size() > 0) {

                // Both social rows are cleared first, so a rebuild replaces the icons instead of
                // appending to them.
                LayoutInflater inflater = LayoutInflater.from(app);

                mSocialLayoutLine1.removeAllViews();
                mSocialLayoutLine2.removeAllViews();
                // counts only the icons actually added
                int index = 0;
                for (final Exhibitor.ExhibitorSocial socialItem : social) {

                    // The position in the row depends on the running index, not on the item's
                    // place in the source list. Items with a null network are skipped and do not
                    // advance the index.
                    LinearLayout layout = index < 4 ? mSocialLayoutLine1 : mSocialLayoutLine2;

                    View socialView = inflater.inflate((index == 3 || index == 7) ? R.layout.include_social_last : R.layout.include_social, layout, false);
                    ImageView icon = socialView.findViewById(R.id.icon);

                    int resId = -1;
                    String network = socialItem.getNetwork();
                    if (network != null) {

                        // Maps nine known network keys to their outline icons; every added icon is
                        // tinted with the highlight color.
                        if (network.equals("facebook")) {
                            resId = R.drawable.ic_facebook_outline;
                        } else if (network.equals("instagram")) {
                            resId = R.drawable.ic_instagram_outline;
                        } else if (network.equals("linkedin")) {
                            resId = R.drawable.ic_linkedin_outline;
                        } else if (network.equals("pinterest")) {
                            resId = R.drawable.ic_pinterest_outline;
                        } else if (network.equals("twitter")) {
                            resId = R.drawable.ic_twitter_outline;
                        } else if (network.equals("wechat")) {
                            resId = R.drawable.ic_wechat_outline;
                        } else if (network.equals("weibo")) {
                            resId = R.drawable.ic_weibo_outline;
                        } else if (network.equals("xing")) {
                            resId = R.drawable.ic_xing_outline;
                        } else if (network.equals("youtube")) {
                            resId = R.drawable.ic_youtube_outline;
                        }
                        icon.setImageResource(resId);
                        TintUtils.tintImage(icon, color);

                        // The isAdded check drops taps that arrive after the fragment has been
                        // detached. Otherwise the link opens with the exhibitor's name and the
                        // click is tracked.
                        icon.setOnClickListener(v -> {
                            if(isAdded()) {
                                openLink(socialItem.getUrl(), exhibitor.getName());
                                trackSocialLinkClick(socialItem.getNetwork(), exhibitor.getName());
                            }
                        });

                        layout.addView(socialView);
                        index++;

                    }

                }
            }
            else {
                mSocialLayout.setVisibility(View.GONE);
            }

            // description
            com.misalia.messefrankfurt.model.Description description = exhibitor.getDescription();
            String text = null;
            List<String> images = null;
            LayoutInflater inflater = LayoutInflater.from(getLifecycleActivity());
            if(description != null) {
                images = description.getImages();
                if(images != null) {
                    // The image container is cleared only when an image list exists. Each image
                    // view gets its layout parameters from the about-us layout and is filled by
                    // the application's image loader.
                    mAboutUsImgLayout.removeAllViews();
                    for(String url : images) {
                        ImageView imgView =
                                (ImageView) inflater.inflate(R.layout.image_view_about_us, mAboutUsLayout, false);
                        app.loadImageInto(url, imgView);
                        mAboutUsImgLayout.addView(imgView);
                    }
                }

                text = description.getText();
                // The description is rendered as HTML, and links take the highlight color. An
                // empty text hides only the text and its "more" link, not the whole section.
                if(text != null && !text.isEmpty()) {
                    mAboutUsText.setText(Html.fromHtml(text));
                    mAboutUsText.setLinkTextColor(color);
                    mAboutUsMore.setTextColor(color);
                }
                else {
                    mAboutUsText.setVisibility(View.GONE);
                    mAboutUsMore.setVisibility(View.GONE);
                }
            }

            // The section disappears only when both the images and the text are null, which
            // includes the case of no description at all.
            if(images == null && text == null) {
                mAboutUsLayout.setVisibility(View.GONE);
            }

            // specifications

            String specificationText = exhibitor.getSpecification();

            if (specificationText == null || specificationText.isEmpty()) {
                mSpecificationLayout.setVisibility(View.GONE);
            } else {
                mSpecificationText.setText(Html.fromHtml(specificationText));
                mSpecificationText.setLinkTextColor(color);
                mSpecificationMore.setTextColor(color);
            }

            // categories

            final List<String> categoryIds = exhibitor.getCategories();
            StringBuilder categoryNames = new StringBuilder();

            if (categoryIds != null) {

                LinkedHashMap<String, Category> categories = modelManager.getCategories();
                for (String id : categoryIds) {
                    Category category = categories.get(id);
                    if (category != null) {
                        if (categoryNames.length() != 0) {
                            categoryNames.append(", ");
                        }

                        categoryNames.append(category.getName());
                    }
                }
            }

            mProductGroupsText.setText(categoryNames.toString());
            mProductGroupsMore.setTextColor(color);

            mProductGroupsLayout.setVisibility(categoryNames.length() > 0 ? View.VISIBLE : View.GONE);

            // define lists and default item layout
            IListContent.OnClickListener listener = getListContentOnClickListener();


            // event

            List<ExhibitorEvent> events = exhibitor.getExhibitorEvents();
            // The events are sorted in place by their natural order before being copied into the
            // adapter list, and the list gets the two-row toggle.
            if (events != null && mEventRecyclerView != null && events.size() > 0) {
                Collections.sort(events);
                ArrayList<IListContent> list = new ArrayList<IListContent>(events);
                mEventAdapter = new ListContentRecyclerViewAdapter(app, list, this, R.layout.list_item_event_exhibitor).tintColor(color);
                mEventRecyclerView.setAdapter(mEventAdapter);
                setContentListToggle(mEventLayout, mEventRecyclerView, mEventAdapter, DEFAULT_MAX_ITEM_COUNT);
            } else {
                mEventLayout.setVisibility(View.GONE);
            }

            // videos
            ArrayList<IListContent> list = new ArrayList<>(exhibitor.getVideos());
            if(mVideoRecyclerView != null && list.size() > 0) {
                mVideoAdapter =
                        new ListContentRecyclerViewAdapter(app, list, listener, R.layout.list_item_video_exhibitor).id(exhibitor.getId()).type("Exhibitor").tintColor(color);
                mVideoRecyclerView.setAdapter(mVideoAdapter);
            }
            else {
                mVideoLayout.setVisibility(View.GONE);
            }

            // presse
            list = new ArrayList<IListContent>(exhibitor.getPressReleases());
            // setContentListItems returns null and hides the section when the list is empty. The
            // adapter fields can therefore be null, which setDownloadProgress checks before use.
            mPressAdapter = setContentListItems(mPressLayout, mPressRecyclerView, list, listener, R.layout.list_item_download_exhibitor, DEFAULT_MAX_ITEM_COUNT, exhibitor.getId(), "Exhibitor");

            // downloads
            list = new ArrayList<IListContent>(exhibitor.getDownloads());
            mDownloadAdapter = setContentListItems(mDownloadLayout, mDownloadRecyclerView, list, listener, R.layout.list_item_download_exhibitor, DEFAULT_MAX_ITEM_COUNT, exhibitor.getId(), "Exhibitor");


            // job offers
            list = new ArrayList<IListContent>(exhibitor.getJobOffers());
            mJobOfferAdapter = setContentListItems(mJobOfferLayout, mJobOfferRecyclerView, list, listener, R.layout.list_item_download_exhibitor, DEFAULT_MAX_ITEM_COUNT, exhibitor.getId(), "Exhibitor");

            // products

            List<String> productIds = exhibitor.getProducts();
            // Products are resolved from their ids by the data model. They are passed without an
            // id or type, and clicks come back to this fragment.
            list = new ArrayList<IListContent>(modelManager.getProducts(productIds));
            mProductAdapter = setContentListItems(mProductLayout, mProductRecyclerView, list, this, R.layout.list_item_product, DEFAULT_MAX_ITEM_COUNT, null, null);

            // specials

            List<String> specialIds = exhibitor.getSpecials();
            // The specials map is untyped, so each found value is cast to IListContent, and ids
            // missing from the map are skipped. If none match, the list stays empty but the
            // section still shows.
            LinkedHashMap specials = modelManager.getSpecials();
            if (specialIds != null && specialIds.size() > 0 && specials != null && specials.size() > 0 && mSpecialRecyclerView != null) {
                list = new ArrayList<>();
                for (String specialId : specialIds) {
                    if (specials.get(specialId) != null) {
                        list.add((IListContent) specials.get(specialId));
                    }
                }
                mSpecialAdapter = new ListContentRecyclerViewAdapter(app, list, this, R.layout.list_item_special);
                mSpecialRecyclerView.setAdapter(mSpecialAdapter);
            } else {
                mSpecialLayout.setVisibility(View.GONE);
            }

            // both links are shown in the special shop web link layout

            // shopLink
            List<Exhibitor.ShopLink> links = exhibitor.getShopLink();
            // The container is cleared once, before both loops, so shop links and next-trade links
            // end up in one list. A shop link falls back to its URL as the title and is skipped
            // when both the title and the URL are empty.
            mWebLinks.removeAllViews();
            if (links != null) {
                for (Exhibitor.ShopLink link : links) {
                    if (link != null) {
                        String linkTitle = !TextUtils.isEmpty(link.getTitle()) ? link.getTitle() : link.getURL();
                        if (!TextUtils.isEmpty(linkTitle)) {
                            addLinkItemView(mWebLinks, linkTitle, v -> openLink(link.getURL(), null));
                        }
                    }
                }
            }

            // next trade
            List<Exhibitor.ShopLink> nextradeShopLinks = exhibitor.getNextradeShopLink();
            if (nextradeShopLinks != null) {
                for (Exhibitor.ShopLink link : nextradeShopLinks) {
                    if (link != null) {
                        // A next-trade link always gets a title, falling back to a string
                        // resource, so it is never skipped. Tapping it first shows a confirmation
                        // dialog and opens the link only on the positive button.
                        String linkTitle = !TextUtils.isEmpty(link.getTitle()) ? link.getTitle() : getString(R.string.nextrade_shop);
                        addLinkItemView(mWebLinks, linkTitle, v -> {

                            askFor(R.string.nextrade_shop, R.string.nextrade_description, (dialog, which) -> {
                                if(which == DialogInterface.BUTTON_POSITIVE) {
                                    openLink(link.getURL(), linkTitle);
                                }
                            });
                        });
                    }
                }
            }

            // hide link layout if empty
            if (mWebLinks.getChildCount() == 0) {
                mWebLinksLayout.setVisibility(View.GONE);
            }

            // The same builder is reused and reset before the keywords and again before the
            // synonyms. Empty entries are skipped, so no separators double up; for example, "a",
            // "", "b" gives "a, b".
            categoryNames.setLength(0);

            // keywords

            if (exhibitor.getKeywords() != null) {
                for (String keyword : exhibitor.getKeywords()) {
                    if(!TextUtils.isEmpty(keyword)) {
                        if (categoryNames.length() != 0) {
                            categoryNames.append(", ");
                        }

                        categoryNames.append(keyword);
                    }
                }
            }
            mKeywordsText.setText(categoryNames.toString());

            mKeywordsLayout.setVisibility(categoryNames.length() > 0 ? View.VISIBLE : View.GONE);

            categoryNames.setLength(0);

            if (exhibitor.getSynonyms() != null) {
                for (String keyword : exhibitor.getSynonyms()) {
                    if(!TextUtils.isEmpty(keyword)) {
                        if (categoryNames.length() != 0) {
                            categoryNames.append(", ");
                        }

                        categoryNames.append(keyword);
                    }
                }
            }
            mSynonymGroups.setText(categoryNames.toString());

            mSynonymGroupsLayout.setVisibility(categoryNames.length() > 0 ? View.VISIBLE : View.GONE);

            // contacts
            list = exhibitor.getContacts() != null && exhibitor.getContacts().size() > 0 ? new ArrayList<IListContent>(exhibitor.getContacts()) : null;
            mContactsAdapter = setContentListItems(mContactsLayout, mContactsRecyclerView, list, listener, R.layout.list_item_contact_exhibitor, DEFAULT_MAX_ITEM_COUNT, exhibitor.getId(), "contact_person");

            // agency contacts
            list = exhibitor.getAgencyContacts() != null && exhibitor.getAgencyContacts().size() > 0 ? new ArrayList<IListContent>(exhibitor.getAgencyContacts()) : null;
            mAgencyContactsAdapter = setContentListItems(mAgencyContactsLayout, mAgencyContactsRecyclerView, list, listener, R.layout.list_item_contact_agency, DEFAULT_MAX_ITEM_COUNT, exhibitor.getId(), "AgencyContact");
        }

        // Runs even when nothing was bound. Each check only looks at sections that are currently
        // visible.
        checkVisibilityOfMoreButton();
    }

    /**
     * Inflates one web-link row, sets its title, and tints the text's compound drawables. The
     * click is attached to the text view, not to the row container.
     */
    private void addLinkItemView(LinearLayout list, String title, View.OnClickListener listener) {

        ViewGroup link = (ViewGroup) getLayoutInflater().inflate(R.layout.list_item_web_link, list, false);
        TextView text = link.findViewById(R.id.text);
        text.setText(title);
        TintUtils.tintDrawable(getHighlightColor(), text.getCompoundDrawablesRelative());
        text.setOnClickListener(listener);
        list.addView(link);
    }

    /**
     * Builds a list adapter only for a non-empty list and an existing RecyclerView, and otherwise
     * hides the section and returns null. The adapter carries the id and type for click context
     * and reports icon taps back here, which onIconClick uses for downloads.
     */
    private ListContentRecyclerViewAdapter setContentListItems(LinearLayout layout, RecyclerView list, ArrayList<IListContent> dataList, IListContent.OnClickListener listener, int itemLayoutId, int defaultMaxItemCount, String id, String type) {

        ListContentRecyclerViewAdapter adapter = null;

        if (dataList != null && !dataList.isEmpty() && list != null) {

            adapter = new ListContentRecyclerViewAdapter(getFairApp(), dataList, listener, itemLayoutId).id(id).type(type).tintColor(getHighlightColor()).onIconClickListener(this);

            // The toggle is configured before the adapter is attached, so a long list already
            // starts capped at the default count.
            setContentListToggle(layout, list, adapter, defaultMaxItemCount);
            list.setAdapter(adapter);

        } else {
            layout.setVisibility(View.GONE);
        }
        return adapter;
    }

    /**
     * Does nothing when the section has no show_all view. The toggle is shown and the list capped
     * only when the item count exceeds the default; for example, five rows with a default of two
     * start collapsed to two.
     */
    private void setContentListToggle(LinearLayout layout, RecyclerView list, AbstractRecyclerViewAdapter adapter, int defaultMaxItemCount) {

        TextView view = layout.findViewById(R.id.show_all);
        if (view != null) {
            view.setTextColor(getHighlightColor());

            boolean hasToggle = adapter.getItemCount() > defaultMaxItemCount;
            if (hasToggle) {
                adapter.setMaxItemCount(defaultMaxItemCount);
                view.setOnClickListener((v) -> {
                    // The tap decides from the adapter's current count: above the default it
                    // collapses to the default, otherwise it shows all items. The label then
                    // follows the chosen mode.
                    final int maxItemCount = adapter.getItemCount() > defaultMaxItemCount ? defaultMaxItemCount : AbstractRecyclerViewAdapter.SHOW_ALL_ITEMS;
                    adapter.setMaxItemCount(maxItemCount);
                    view.setText(maxItemCount == defaultMaxItemCount ? R.string.common_show_all : R.string.common_show_less);
                });
            }
            view.setVisibility(hasToggle ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The action name is "exhibitor_social_" plus the network key, and the label is the network
     * key and exhibitor name joined by an underscore. For example, network "n" and exhibitor "E"
     * give "exhibitor_social_n" and "n_E". Nothing is sent without an application and a tracking
     * manager.
     */
    private void trackSocialLinkClick(String network, String exhibitor) {

        MesseFrankfurtApp app = getFairApp();
        if (app != null && app.getTrackingManager() != null) {
            app.getTrackingManager().trackAction(
                    String.format("%s_%s", "exhibitor_social", network),
                    "36",
                    String.format("%s_%s", network, exhibitor),
                    false
            );
        }

    }

    /**
     * Adds one location row to the given container. The title comes from setLocationText, and the
     * subtitle and dropdown toggle appear only when there are exhibitors to list. The exhibitor
     * list's visibility and the toggle's activated state both start from mDropDownOpened.
     */
    private void addLocation(LinearLayout layout, Exhibitor.Location location, final List<IListContent> exhibitors) {

        if (location != null) {
            ViewGroup inc = (ViewGroup) LayoutInflater.from(getLifecycleActivity()).inflate(R.layout.inc_exhibitor_location, layout,false);
            final int highlightColor = getHighlightColor();
            setLocationText((TextView) inc.findViewById(R.id.location_title), location, highlightColor);
            TextView subTitle = inc.findViewById(R.id.location_subtitle);
            ImageView toggle = inc.findViewById(R.id.location__exhibitor_toggle);
            toggle.setActivated(mDropDownOpened);
            toggle.setImageResource(mDropDownOpened ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down);
            TintUtils.tintImage(toggle, highlightColor);

            RecyclerView exhibitorList = inc.findViewById(R.id.exhibitorList);

            boolean hasExhibitors = exhibitors != null && exhibitors.size() > 0;
            subTitle.setVisibility(hasExhibitors ? View.VISIBLE : View.GONE);
            toggle.setVisibility(hasExhibitors ? View.VISIBLE : View.GONE);
            // The list and the toggle's activated state both start from the saved flag.
            exhibitorList.setVisibility(mDropDownOpened ? View.VISIBLE : View.GONE);
            if (hasExhibitors) {
                // text for subTitle
                if (exhibitors != null && exhibitors.size() == 1) {
                    subTitle.setText(getString(R.string.exhibitor_location_with_exhibitor, exhibitors.get(0).getDisplayTitle()));
                } else {
                    subTitle.setText(getString(R.string.exhibitor_location_with_exhibitor_count, exhibitors != null ? exhibitors.size() : 0));
                }

                // Each tap flips the toggle's activated state, icon and tint together with the
                // list's visibility. It then stores the new state in the arguments, so the next
                // rebuild applies it to every location row.
                toggle.setOnClickListener((View v) -> {
                    boolean isActivated = !toggle.isActivated();
                    toggle.setActivated(isActivated);
                    toggle.setImageResource(isActivated ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down);
                    TintUtils.tintImage(toggle, highlightColor);

                    exhibitorList.setVisibility(isActivated ? View.VISIBLE : View.GONE);

                    Bundle args = getArguments();
                    args.putBoolean(DROPDOWN_OPENED, isActivated);
                    setArguments(args);
                });

                // setup / assign listener and adapter
                ListContentStickyViewAdapter adapter = new ListContentStickyViewAdapter<>(getFairApp(), exhibitors, new IListContent.OnClickListener() {
                    @Override
                    public void onListContentClick(IListContent item) {
                        Bundle args = new Bundle();
                        args.putString("id", item.getId());
                        ExhibitorDetailsFragment.this.showFragment(ExhibitorDetailsFragment.class, args);
                    }

                    @Override
                    public void onListContentClick(String type, String id, IListContent content) {

                    }
                }, R.layout.list_item_exhibitor, getHighlightColor());


                exhibitorList.setLayoutManager(new LinearLayoutManager(getLifecycleActivity()));
                exhibitorList.setNestedScrollingEnabled(false);
                exhibitorList.setAdapter(adapter);

            }
            layout.addView(inc);

        }

    }

    /**
     * Sets the location text and picks its tap behaviour. If the booth's hall is active, the tap
     * tracks the action and opens the hall plan at the booth. Otherwise, for a non-virtual
     * location at a fair with no active hall and an enabled "ground_plan" item, the tap opens the
     * ground plan. In all other cases the icons are removed and the text is greyed.
     */
    private void setLocationText(TextView textView, Exhibitor.Location location, int color) {
        String boothId = location.getBoothId();

        Booth booth = getFairApp().getDataModelManager().getBooth(boothId);

        // The hall id is null when the booth id does not resolve to a booth.
        String hallId = booth != null ? booth.getHall() : null;

        // Set location text / booth
        textView.setText(Exhibitor.formatLocation(getContext(), location));

        // check if we can show hall map
        FairConfiguration fairConfig = getFairConfiguration();

        if (fairConfig.isActiveHall(hallId)) {
            TintUtils.tintDrawable(color, textView.getCompoundDrawablesRelative());
            String tempHallID = hallId;
            textView.setOnClickListener(v -> {
                if(isAdded()) {
                    // The exhibitor's name is read from mExhibitor when the tap happens, not when
                    // the row is built.
                    trackAction("exhibitors_in_map", "19", mExhibitor.getName());
                    openHallPlan(tempHallID, boothId, mExhibitor);
                }
            });
        } else if (!location.isVirtualExhibitor() && !fairConfig.hasActiveHall() && fairConfig.isDashboardItemEnabled("ground_plan")) {
            TintUtils.tintDrawable(color, textView.getCompoundDrawablesRelative());
            textView.setOnClickListener(v -> {
                if(isAdded()) {
                    showFragment(GroundPlanFragment.class, null);
                }
            });
        } else {
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            textView.setTextColor(getResources().getColor(R.color.light_black));
        }

    }

    /**
     * Opens the other app, or its store page, only when both the package name and the page id are
     * non-empty.
     */
    private void openParallelFairApp(String packageName, String pageId) {
        if(!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(pageId)) {
            startAppOrOpenStore(packageName, INTENT_TAG_EXHIBITOR, pageId);
        }
    }

    /**
     * Delegates to the data model's static helper, using the host activity as context.
     */
    private String getCountryName(String countryCode) {
        return DataModelManager.getCountryDisplayName(getLifecycleActivity(), countryCode);
    }

    /**
     * Looks the exhibitor up and, if found, checks for an appointment, fills all sections, then
     * initialises the app bar with the logo and the favorites controller. Without an application
     * or an id, the earlier mExhibitor is reused.
     */
    private void setExhibitorId(String exhibitorId) {

        MesseFrankfurtApp app = getFairApp();
        if (app != null && exhibitorId != null) {
            DataModelManager dataModelManager = app.getDataModelManager();
            if (dataModelManager != null) {
                mExhibitor = dataModelManager.getExhibitorById(exhibitorId, true);
            }
        }

        if (mExhibitor != null) {
            checkForAppointment(mExhibitor);
            showExhibitorDetails(mExhibitor);
            String imagePath = mExhibitor.getLogo();
            mCommonAppBarController.init(app, imagePath, null);
            mCommonFavoriteNotesController.init(mExhibitor, app);
        }

    }

    /**
     * Reports hidden text by checking whether the last laid-out line has ellipsized characters. A
     * null layout, meaning the text has not been measured yet, counts as not truncated.
     */
    private boolean hasMore(Layout layout) {

        if (layout != null && layout.getLineCount() > 0) {
            int last = layout.getLineCount() - 1;
            int count = layout.getEllipsisCount(last);
            if (count > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each check is posted to its text view so it runs after the next layout pass, when getLayout
     * reflects the current width and maxLines. Only sections that are visible at call time are
     * examined.
     */
    private void checkVisibilityOfMoreButton() {

        // AboutUs
        if(mAboutUsLayout != null && mAboutUsText != null && mAboutUsMore != null && mAboutUsLayout.getVisibility() == View.VISIBLE) {
            mAboutUsText.post(() -> {
                // The about-us link is also shown when there are images, because the images are
                // revealed only through toggleAboutUsMore.
                boolean hasImages = mAboutUsImgLayout != null && mAboutUsImgLayout.getChildCount() > 0;
                if (hasMore(mAboutUsText.getLayout()) || hasImages) {
                    mAboutUsMore.setVisibility(View.VISIBLE);
                    mAboutUsMore.setOnClickListener((v) -> toggleAboutUsMore());
                } else {
                    mAboutUsMore.setVisibility(View.GONE);
                }
            });
        }

        // Specification
        if(mSpecificationLayout != null && mSpecificationText != null && mSpecificationMore != null && mSpecificationLayout.getVisibility() == View.VISIBLE) {
            mSpecificationText.post(() -> {
                if (hasMore(mSpecificationText.getLayout())) {
                    mSpecificationMore.setVisibility(View.VISIBLE);
                    mSpecificationMore.setOnClickListener((v) -> toggleSpecificationMore());
                } else {
                    mSpecificationMore.setVisibility(View.GONE);
                }
            });
        }

        // ProductGroups
        if(mProductGroupsLayout != null && mProductGroupsText != null && mProductGroupsMore != null && mProductGroupsLayout.getVisibility() == View.VISIBLE) {
            mProductGroupsText.post(() -> {
                if (hasMore(mProductGroupsText.getLayout())) {
                    mProductGroupsMore.setVisibility(View.VISIBLE);
                    mProductGroupsMore.setOnClickListener((v) -> toggleProductGroupsMore());
                } else {
                    mProductGroupsMore.setVisibility(View.GONE);
                }
            });
        }

        // Keywords
        if(mKeywordsLayout != null && mKeywordsText != null && mKeywordsAll != null && mKeywordsLayout.getVisibility() == View.VISIBLE) {
            mKeywordsText.post(() -> {
                if (hasMore(mKeywordsText.getLayout())) {
                    mKeywordsAll.setVisibility(View.VISIBLE);
                    mKeywordsAll.setOnClickListener((v) -> toggleKeywordsAll());
                } else {
                    mKeywordsAll.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Expands the keywords to unlimited lines when they are currently limited to one, and hides
     * the link itself once expanded. Any other maxLines value sets the text back to one line and
     * shows the link.
     */
    private void toggleKeywordsAll() {
        boolean show = mKeywordsText.getMaxLines() == 1;

        mKeywordsAll.setVisibility(show ? View.GONE : View.VISIBLE);
        mKeywordsText.setMaxLines(show ? Integer.MAX_VALUE : 1);
    }

    /**
     * Switches between three lines and unlimited. The first tap expands only if the current
     * maxLines is exactly 3; any other value collapses to 3. The label flips between "more" and
     * "show less".
     */
    private void toggleSpecificationMore() {
        boolean show = mSpecificationText.getMaxLines() == 3;

        mSpecificationMore.setText(show ? R.string.common_show_less : R.string.exhibitor_more);
        mSpecificationText.setMaxLines(show ? Integer.MAX_VALUE : 3);
    }

    /**
     * Same toggle pattern as the specification, with a collapsed height of one line.
     */
    private void toggleProductGroupsMore() {
        boolean show = mProductGroupsText.getMaxLines() == 1;

        mProductGroupsMore.setText(show ? R.string.common_show_less : R.string.exhibitor_more);
        mProductGroupsText.setMaxLines(show ? Integer.MAX_VALUE : 1);
    }

    /**
     * Toggles between three lines and unlimited, and shows the description images only while
     * expanded. Every tap, in either direction, sends a tracking action with the exhibitor's name.
     */
    private void toggleAboutUsMore() {
        boolean show = mAboutUsText.getMaxLines() == 3;

        mAboutUsMore.setText(show ? R.string.common_show_less : R.string.exhibitor_more);
        mAboutUsText.setMaxLines(show ? Integer.MAX_VALUE : 3);
        mAboutUsImgLayout.setVisibility(show ? View.VISIBLE : View.GONE);

        trackAction("exhibitors_companypresentation", "23", mExhibitor.getName());
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored once the fragment is detached; the back button forwards to the
        // activity's back handling.
        if(isAdded()) {
            if (v == mBackButton) {
                if (getLifecycleActivity() != null) {
                    getLifecycleActivity().onBackPressed();
                }
            } else if (v == mSpecificationMore) {
                mSpecificationText.setMaxLines(Integer.MAX_VALUE);
                mSpecificationMore.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the number in a selectable dialog, so the user can copy it.
     */
    private void openFax(String fax) {
        showSelectableDialog(getString(R.string.exhibitor_fax), fax);
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in, without placing a call; the tap is
     * then tracked.
     */
    private void openPhone(String phoneNumber) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" +  phoneNumber));
        startIntent(intent);
        trackAction("exhibitors_phone", "21", mExhibitor.getName());
    }

    /**
     * Uses the stored value directly as the SENDTO URI and then tracks the action.
     */
    private void openMail(String mailto) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse(mailto));

        startIntent(emailIntent);

        trackAction("exhibitors_email", "22", mExhibitor.getName());

    }

    /**
     * Builds a calendar edit intent for an exhibitor that is not an all-day event, and ignores
     * other content types. The title and location are added only when non-empty.
     */
    @Override
    public void addAppointment(IListContent content) {
        // Add appointment in calendar
        if (content instanceof Exhibitor) {

            Exhibitor exhibitor = (Exhibitor) content;

            Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.setData(CalendarContract.Events.CONTENT_URI);
            intent.putExtra(CalendarContract.Events.ALL_DAY, false);

            // Title
            String title = exhibitor.getDisplayTitle();
            if (title != null && !title.isEmpty()) {
                intent.putExtra(CalendarContract.Events.TITLE, title);
            }

            // Description
            String reference = String.format("\n\n---\n\n%s: %s", "filter-reference", content.getId());
            String text = null;

            com.misalia.messefrankfurt.model.Description description = exhibitor.getDescription();
            if(description != null && !TextUtils.isEmpty(description.getText())) {
                text = Html.fromHtml(description.getText()).toString();
            }

            String calendarDescription = !TextUtils.isEmpty(text) ? String.format("%s%s", text, reference) : reference;
            intent.putExtra(CalendarContract.Events.DESCRIPTION, calendarDescription);

            // Event location
            String location = exhibitor.getDisplayLocation();
            if (location != null && !location.isEmpty()) {
                intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
            }

            // Request code 5 is matched again in onActivityResult.
            startActivityForResult(intent, 5);

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Any result for request 5, confirmed or cancelled, leads to a read-calendar permission
        // request, but only when the host is MainActivity.
        if (requestCode == 5 && getLifecycleActivity() instanceof MainActivity) {
            askForPermission(Manifest.permission.READ_CALENDAR, MainActivity.PERMISSION_REQUEST_READ_CALENDAR, getString(R.string.permission_read_calendar_title), getString(R.string.permission_read_calendar_text));
        }
    }

    @Override
    protected void onPermissionGranted(int requestCode) {
        super.onPermissionGranted(requestCode);

        // When calendar read access is granted, checkForAppointment runs again for the current
        // exhibitor, as it does on load.
        if (requestCode == MainActivity.PERMISSION_REQUEST_READ_CALENDAR) {
            checkForAppointment(mExhibitor);
        }
    }

    /**
     * Null until setExhibitorId has found an exhibitor.
     */
    public Exhibitor getExhibitor() {
        return mExhibitor;
    }

    // Observers

    @Override
    public void onListContentClick(IListContent content) {
        // Products open their details, with the exhibitor id added when known. Events open only
        // when mExhibitor is set, and pass a flag to hide the exhibitor there. Any other content
        // type is ignored.
        Bundle args = new Bundle();
        args.putString("id", content.getId());

        // List Adapter
        if (content instanceof Product) {
            if (mExhibitor != null) {
                args.putString("exhibitorId", mExhibitor.getId());
            }

            showFragment(ProductDetailsFragment.class, args);
        } else if (content instanceof ExhibitorEvent) {
            if (mExhibitor != null) {
                args.putString("exhibitorId", mExhibitor.getId());
                args.putBoolean("hideExhibitor", true);
                showFragment(EventDetailsFragment.class, args);
            }

        }
    }

    @Override
    public void onListContentClick(String viewType, String action, IListContent content) {
        // unused listener
    }

    @Override
    public void completeProgress(int progress) {
        // unused
    }

    @Override
    public void onDownloadFinished(String exhibitorId) {
        // A finished download is shown as 100 percent progress on its row.
        setDownloadProgress(exhibitorId, 100);
    }

    @Override
    public void onProgress(String exhibitorId, int progress) {
        setDownloadProgress(exhibitorId, progress);
    }

    @Override
    public void onDownloadFailed(String exhibitorId) {
        // A failure only shows a notification with the id; the row's progress is left unchanged.
        showNotification(exhibitorId);
    }

    /**
     * Finds the first download row whose id matches and updates it only when the progress actually
     * changed. For example, a row at position 1 holding 40 ignores another 40, but a 55 is stored
     * and position 1 is redrawn. The redraw is posted with runOnUiThread, and nothing happens
     * before the download adapter exists or after detachment.
     */
    public void setDownloadProgress(final String id, int progress) {
        if(mDownloadAdapter != null && isAdded()) {
            int index = -1;
            for(int i = 0; i < mDownloadAdapter.getItemCount(); i++) {
                IListContent item = mDownloadAdapter.getItem(i);
                if (item instanceof Download && TextUtils.equals(item.getId(), id)) {
                    Download download = ((Download) item);
                    if (download.getProgress() != progress) {
                        download.setProgress(progress);
                        index = i;
                    }
                    break;
                }
            }

            if (index >= 0 && getLifecycleActivity() != null) {
                int pos = index;
                getLifecycleActivity().runOnUiThread(() -> {
                    mDownloadAdapter.notifyItemChanged(pos);
                });
            }

        }
    }

    /**
     * Starts a download for a Download row whose file path is set, when hosted by MainActivity
     * with a fair configuration and a download manager. The remote URL comes from the path, and
     * the local file name from the title and path. If that file already exists, nothing happens;
     * without a network, a notification is shown instead.
     */
    @Override
    public void onIconClick(IListContent content) {
        if (content instanceof Download) {
            Download download = (Download) content;
            String path = download.getFile();
            MesseFrankfurtApp app = getFairApp();
            if (path != null && getLifecycleActivity() instanceof MainActivity && app != null) {
                String fileName = download.getTitle();
                FairConfiguration config = ((MainActivity) getLifecycleActivity()).getFairConfiguration();
                if (config != null) {
                    String uriString = config.buildDownloadUrl(path);
                    DataDownloadManager downloadManager = MesseFrankfurtApp.getDownloadManager(getLifecycleActivity());

                    if (downloadManager != null) {
                        String downloadTitle = Download.createSaveName(fileName, path);
                        File file = app.createFile(downloadTitle);

                        if (!file.exists()) {
                            if (app.isNetworkAvailable()) {
                                Uri uri = Uri.fromFile(file);
                                // The content id is handed to the manager, and setDownloadProgress
                                // matches incoming callback ids against the row ids.
                                downloadManager.downloadFile(Uri.parse(uriString), downloadTitle, uri, content.getId(), "reserve_download", app);
                            } else {
                                ((MainActivity) getLifecycleActivity()).showNotification(getString(R.string.no_network));
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Reports this fragment as a details screen to the base class.
     */
    @Override
    public int getFragmentType() {
        return TYPE_DETAILS;
    }
}
