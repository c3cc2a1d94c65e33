/*
 * Shows the details of one product in a fragment. The product and exhibitor ids come from the
 * fragment arguments, and on each resume the product is looked up again through the data model
 * manager. Its images, description, specification, videos, downloads and web links are then bound
 * into the views found in onCreateView, and sections with no data are hidden. An image pager with
 * more than one image gets a row of dots that follow the selected page. While resumed, the
 * fragment listens to the download manager and redraws the matching download row as progress
 * arrives, and the app bar's alpha callback fades the header image against the toolbar divider.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.DataDownloadManager;
import com.misalia.messefrankfurt.manager.DataModelManager;
import com.misalia.messefrankfurt.model.Description;
import com.misalia.messefrankfurt.model.Download;
import com.misalia.messefrankfurt.model.Exhibitor;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.Product;
import com.misalia.messefrankfurt.ui.adapter.ListContentRecyclerViewAdapter;
import com.misalia.messefrankfurt.ui.adapter.ProductImageViewPagerAdapter;
import com.misalia.messefrankfurt.ui.decoration.DividerDecoration;
import com.misalia.messefrankfurt.utils.FairTextUtils;
import com.misalia.messefrankfurt.utils.TintUtils;

import java.util.ArrayList;
import java.util.List;

public class ProductDetailsFragment extends AbstractBaseFragment implements View.OnClickListener, ViewPager.OnPageChangeListener, DataDownloadManager.DataDownloadListener {

    /**
     * Created in onCreateView as an anonymous subclass, so every alpha change it reports is also
     * passed to setImageAlpha.
     */
    private CommonAppBarController mAppBarController;
    private ImageView mBackButton;
    private ImageView mShareButton;
    private View mToolbarDivider;
    private View mProductImageLayout;
    private ViewPager mProductImagesPager;
    private LinearLayout mProductDescriptionLayout;
    private TextView mProductDescription;
    private LinearLayout mProductSpecificationLayout;
    private TextView mProductSpecification;
    /**
     * Holds one dot view per image, indexed by pager position. It is only filled when the product
     * has more than one image.
     */
    private TextView[] mDotsArray;
    private LinearLayout mDotsLayout;
    private PagerAdapter mPagerAdapter;
    private LinearLayout mVideoLayout;
    private RecyclerView mVideoRecyclerView;
    private ListContentRecyclerViewAdapter mVideoAdapter;
    private LinearLayout mDownloadLayout;
    private RecyclerView mDownloadRecyclerView;
    /**
     * Kept so that download callbacks can find rows by id. It stays null until a product that has
     * downloads is shown, and setDownloadProgress returns early while it is null.
     */
    private ListContentRecyclerViewAdapter mDownloadAdapter;
    private LinearLayout mWebsiteLayout;
    private LinearLayout mWebLinks;

    /**
     * Looked up again on every resume from the "id" argument, so getProduct returns whatever was
     * found last.
     */
    private Product mProduct;
    private Exhibitor mExhibitor;

    public ProductDetailsFragment() {
        // Required empty public constructor
    }

    public static ProductDetailsFragment newInstance() {
        return new ProductDetailsFragment();
    }

    @Override
    public int getFragmentType() {
        return TYPE_DETAILS;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Tracking happens only when a non-empty "TopProduct" argument is present, and it runs
        // once per creation, not on each resume.
        if (args != null) {
            String topProduct = args.getString("TopProduct");
            String id = args.getString("id");
            String exhibitorId = args.getString("exhibitorId");
            if(!TextUtils.isEmpty(topProduct)) {
                trackProduct(exhibitorId, "ProductDetail", topProduct, id, "add", null);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only the download list uses this decoration; the video list gets none.
        DividerDecoration divider = new DividerDecoration.Builder(getLifecycleActivity())
                .setHeight(R.dimen.line_width)
                .setPadding(R.dimen.mini_spacing)
                .setColorResource(R.color.divider)
                .build();

        View rootView = inflater.inflate(R.layout.fragment_product_details, container, false);
        mProductImageLayout = rootView.findViewById(R.id.toolbar_image_layout);
        mAppBarController = new CommonAppBarController(rootView) {
            @Override
            public void onAlphaChanged(float alpha) {
                super.onAlphaChanged(alpha);
                ProductDetailsFragment.this.setImageAlpha(alpha);
            }
        };
        mAppBarController.setTitlePaddingEnd1(getResources().getDimensionPixelSize(R.dimen.common_padding));
        mAppBarController.setTitlePaddingEnd2(getResources().getDimensionPixelSize(R.dimen.toolbar_title_padding_end_1));
        mBackButton = (ImageView) rootView.findViewById(R.id.backButton);
        mBackButton.setOnClickListener(this);
        mShareButton = (ImageView) rootView.findViewById(R.id.shareButton);
        mToolbarDivider = rootView.findViewById(R.id.toolbar_divider);

        // Product Images ViewPager
        mProductImagesPager = (ViewPager) rootView.findViewById(R.id.imageSlider);
        mDotsLayout = (LinearLayout) rootView.findViewById(R.id.viewPagerCountDots);

        // Product Description
        mProductDescriptionLayout = (LinearLayout) rootView.findViewById(R.id.productDescriptionLayout);
        mProductDescription = (TextView) rootView.findViewById(R.id.productDescription);

        // Product Specification
        mProductSpecificationLayout = (LinearLayout) rootView.findViewById(R.id.productSpecificationLayout);
        mProductSpecification = (TextView) rootView.findViewById(R.id.productSpecification);

        // Video
        mVideoLayout = (LinearLayout) rootView.findViewById(R.id.videoLayout);
        mVideoRecyclerView = (RecyclerView) rootView.findViewById(R.id.videoList);
        // Videos scroll as a horizontal strip, while downloads below use the default vertical
        // layout.
        mVideoRecyclerView.setLayoutManager(new LinearLayoutManager(getLifecycleActivity(), LinearLayoutManager.HORIZONTAL, false));

        // Downloads
        mDownloadLayout = (LinearLayout) rootView.findViewById(R.id.downloadLayout);
        mDownloadRecyclerView = (RecyclerView) rootView.findViewById(R.id.downloadList);
        mDownloadRecyclerView.setLayoutManager(new LinearLayoutManager(getLifecycleActivity()));
        mDownloadRecyclerView.addItemDecoration(divider);

        // Product Links
        mWebsiteLayout = (LinearLayout) rootView.findViewById(R.id.productInternetLayout);
        mWebLinks = (LinearLayout) rootView.findViewById(R.id.webLinks);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered here and removed in onPause, so progress callbacks only touch the views while
        // the fragment is resumed.
        DataDownloadManager downloadManager = MesseFrankfurtApp.getDownloadManager(getLifecycleActivity());
        if(downloadManager != null) {
            downloadManager.addDownloadListener(this);
        }

        // The ids are read again on every resume, so the whole details view is rebuilt from the
        // current data model each time the fragment comes back.
        Bundle args = getArguments();
        if (args != null) {
            String productId = args.getString("id");
            String exhibitorId = args.getString("exhibitorId");
            setProductId(productId);
            setExhibitorId(exhibitorId);
        }

    }

    @Override
    public void onPause() {
        DataDownloadManager downloadManager = MesseFrankfurtApp.getDownloadManager(getLifecycleActivity());
        if(downloadManager != null) {
            downloadManager.removeDownloadListener(this);
        }

        super.onPause();
    }

    /**
     * If the data model manager is unavailable, mProduct keeps its earlier value and that product
     * is shown again. If the product is null, showProductDetails leaves all views as they are.
     */
    public void setProductId(String productId) {
        DataModelManager dataModelManager = MesseFrankfurtApp.getDataModelManager(getLifecycleActivity());
        if(dataModelManager != null) {
            mProduct = dataModelManager.getProduct(productId);
        }
        showProductDetails(mProduct);
    }

    /**
     * Only stores the exhibitor for getExhibitor; this fragment does not display it.
     */
    public void setExhibitorId(String exhibitorId) {
        DataModelManager dataModelManager = MesseFrankfurtApp.getDataModelManager(getLifecycleActivity());
        if(dataModelManager != null) {
            mExhibitor = dataModelManager.getExhibitorById(exhibitorId, false);
        }
    }

    /**
     * Does nothing unless both the product and the app are available. Each section is then either
     * filled or set to GONE depending on whether the product has data for it.
     */
    private void showProductDetails(Product product) {
        MesseFrankfurtApp app = getFairApp();
        if(product != null && app != null) {
            int highlightColor = getHighlightColor();

            String name = product.getDisplayTitle();
            if(name != null) {
                mAppBarController.setTitle(name);
            }

            Description description = product.getDescription();
            List<String> images = null;
            if(description != null) {
                images = description.getImages();
            }
            String descriptionText = null;
            if(description != null) {
                descriptionText = description.getText();
            }

            // Three cases: with 3 images the pager gets dots; with 1 image only the dots row is
            // hidden; with an empty list the pager shrinks to header_height on an opaque white
            // background. A null list hides the whole image area.
            if(images != null) {
                mPagerAdapter = new ProductImageViewPagerAdapter(getLifecycleActivity(), app, images);
                mProductImagesPager.setAdapter(mPagerAdapter);
                // If there's more than 1 image, set pager dots in the layout to indicate there are more than 1 images
                if (images.size() > 1) {
                    mProductImagesPager.addOnPageChangeListener(this);
                    setUiPageViewController(images.size());
                } else if (images.size() == 1) {
                    mDotsLayout.setVisibility(View.GONE);
                } else {
                    mProductImagesPager.getLayoutParams().height = (int) getResources().getDimension(R.dimen.header_height);
                    mProductImagesPager.setBackgroundColor(0xFFFFFFFF);
                }
            } else {
                mProductImageLayout.setVisibility(View.GONE);
            }

            if(descriptionText != null) {
                // The text is parsed as HTML, and LinkMovementMethod makes any links inside it
                // clickable.
                mProductDescription.setText(FairTextUtils.fromHtml(descriptionText));
                mProductDescription.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                mProductDescriptionLayout.setVisibility(View.GONE);
            }

            String specification = product.getSpecification();
            if(specification != null) {
                mProductSpecification.setText(FairTextUtils.fromHtml(specification));
                mProductSpecification.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                mProductSpecificationLayout.setVisibility(View.GONE);
            }

            IListContent.OnClickListener listener = getListContentOnClickListener();

            // The videos are copied into a new list before being handed to the adapter, which is
            // tagged with the product id and the type "Product" and tinted with the highlight
            // colour.
            ArrayList videos = new ArrayList<>(product.getVideo());
            if(videos.size() > 0 && mVideoRecyclerView != null) {
                mVideoAdapter = new ListContentRecyclerViewAdapter(app, videos, listener, R.layout.list_item_video_exhibitor).id(product.getId()).type("Product").tintColor(highlightColor);
                mVideoRecyclerView.setAdapter(mVideoAdapter);
                mVideoLayout.setVisibility(View.VISIBLE);
            } else {
                mVideoLayout.setVisibility(View.GONE);
            }

            ArrayList downloads = new ArrayList<>(product.getDownload());
            if(downloads.size() > 0 && mDownloadRecyclerView != null) {
                // Stored in mDownloadAdapter so that setDownloadProgress can later search its rows
                // by download id.
                mDownloadAdapter = new ListContentRecyclerViewAdapter(app, downloads, listener, R.layout.list_item_download_exhibitor).id(product.getId()).type("Product").tintColor(highlightColor);
                mDownloadRecyclerView.setAdapter(mDownloadAdapter);
                mDownloadLayout.setVisibility(View.VISIBLE);
            } else {
                mDownloadLayout.setVisibility(View.GONE);
            }

            // This method runs on every resume, so the old link rows are removed first; without
            // this step each resume would add the same links again.
            mWebLinks.removeAllViews();

            String deepLink = product.getDeepLink();
            if(!TextUtils.isEmpty(deepLink)) {
                // The deep link text itself serves as the row label. mProduct is read when the row
                // is clicked, so the current product's name is passed to openLink.
                addLinkItemView(mWebLinks, deepLink, v -> {
                    if (mProduct != null) {
                        openLink(deepLink, mProduct.getName());
                    }
                });
            }

            String nextradeUrl = product.getNextradeUrl();
            if(!TextUtils.isEmpty(nextradeUrl)) {
                final String title = getString(R.string.nextrade_shop);
                // Clicking asks for confirmation first, and the shop URL is opened only when the
                // positive button is chosen.
                addLinkItemView(mWebLinks, title, v -> askFor(R.string.nextrade_shop, R.string.nextrade_description, (dialog, which) -> {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        openLink(nextradeUrl, title);
                    }
                }));
            }

            // The website section is shown only if at least one of the two link rows above was
            // added.
            mWebsiteLayout.setVisibility(mWebLinks.getChildCount() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Inflates a row without attaching it, sets its label, tints its compound drawables with the
     * highlight colour, binds the click to the label view and then appends the row to the layout.
     */
    private void addLinkItemView(LinearLayout layout, String title, View.OnClickListener listener) {
        ViewGroup view = (ViewGroup)getLayoutInflater().inflate(R.layout.list_item_web_link, layout, false);
        TextView titleView = (TextView) view.findViewById(R.id.text);
        titleView.setText(title);
        TintUtils.tintDrawable(getHighlightColor(), titleView.getCompoundDrawablesRelative());
        titleView.setOnClickListener(listener);

        layout.addView(view);
    }

    /**
     * Builds one gray dot per image and highlights the first. The size must be at least 1 because
     * index 0 is written; it is only called with more than one image.
     */
    private void setUiPageViewController(int size) {
        mDotsArray = new TextView[size];
        // Drop dots left over from an earlier call
        mDotsLayout.removeAllViews();

        for(int i=0; i<size; i++) {
            mDotsArray[i] = new TextView(getLifecycleActivity());
            mDotsArray[i].setText(FairTextUtils.fromHtml("&#8226;"));
            mDotsArray[i].setTextSize(30);
            mDotsArray[i].setTextColor(getResources().getColor(android.R.color.darker_gray));
            mDotsLayout.addView(mDotsArray[i]);
        }

        // The first dot is always white since we are starting with the first image
        mDotsArray[0].setTextColor(getResources().getColor(R.color.white));
    }

    @Override
    public void onClick(View v) {
        if(v == mBackButton) {
            Activity activity = getLifecycleActivity();
            if(activity != null) {
                activity.onBackPressed();
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * With 3 images, selecting position 2 first turns all three dots gray and then turns dot 2
     * white. This relies on mDotsArray having been built for the current image count.
     */
    @Override
    public void onPageSelected(int position) {
        // The dot of the page that is being viewed will be drawn in white and the rest in gray
        for(int i = 0; i < mDotsArray.length; i++){
            mDotsArray[i].setTextColor(getResources().getColor(android.R.color.darker_gray));
        }
        mDotsArray[position].setTextColor(getResources().getColor(R.color.white));
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    public Product getProduct() {
        return mProduct;
    }

    public Exhibitor getExhibitor() {
        return mExhibitor;
    }

    /**
     * Called by the DataDownloadManager when a download has completed.
     * @param data The id of the download
     */
    @Override
    public void onDownloadFinished(String data) {
        // A finished download is recorded as progress 100, so the row is drawn as complete.
        setDownloadProgress(data, 100);
    }

    /**
     * Called by the DataDownloadManager when a download has made some progress.
     * @param id The id of the download that has made some progress
     * @param progress The progress made by this download
     */
    @Override
    public void onProgress(String id, int progress) {
        setDownloadProgress(id, progress);
    }

    /**
     * Called by the DataDownloadManager when a download has failed.
     * @param data The id of the download
     */
    @Override
    public void onDownloadFailed(String data) {
        // A failure leaves the stored progress unchanged and only shows a notification with the
        // download id.
        showNotification(data);
    }

    /**
     * Get the download and update its progress in the list by its position.
     * @param downloadId The id of the download
     * @param progress The progress
     */
    public void setDownloadProgress(String downloadId, int progress) {
        // Returns early if no download list exists or the fragment is detached, since
        // getLifecycleActivity is used below.
        if (mDownloadAdapter == null || !isAdded()) return;
        int position = -1;
        for(int i = 0; i < mDownloadAdapter.getItemCount(); i++) {
            IListContent iListContent = mDownloadAdapter.getItem(i);
            if(iListContent instanceof Download) {
                if (TextUtils.equals(iListContent.getId(), downloadId)) {
                    Download download = (Download) iListContent;
                    position = i;
                    // A row is redrawn only when its progress actually changes. For example, a
                    // download at 40 receiving 40 sets position back to -1, so nothing is redrawn;
                    // receiving 55 keeps the position, stores 55 and redraws that row.
                    if(download.getProgress() == progress) {
                        position = -1;
                    }
                    download.setProgress(progress);
                    break;
                }
            }
        }
        if (position >= 0) {
            int finalPosition = position;
            // The notification is posted through runOnUiThread, so the adapter is always touched
            // on the main thread, whichever thread delivered the callback.
            getLifecycleActivity().runOnUiThread(() -> mDownloadAdapter.notifyItemChanged(finalPosition));
        }

    }

    /**
     * Overall percentages are ignored here; only updates for individual downloads change the list.
     */
    @Override
    public void completeProgress(int percent) {

    }

    /**
     * The header image and the toolbar divider fade in opposite directions. For example, an alpha
     * of 0.25 leaves the image at 0.25 and sets the divider to 0.75.
     */
    private void setImageAlpha(float alpha) {
        if(mProductImageLayout != null) {
            mProductImageLayout.setAlpha(alpha);

            mToolbarDivider.setAlpha(1f - alpha);
        }
    }
}
