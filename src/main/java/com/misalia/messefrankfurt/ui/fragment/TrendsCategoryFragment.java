/*
 * Shows one trend category as a description, a list of subcategories and a list of links, or a
 * placeholder when it has neither. The category and its loader come from setCategories, which also
 * writes them into the arguments through toArguments; onCreate reads them back through
 * loaderArgument when the fields are still empty. TrendsGalleryFragment uses the same two static
 * helpers for its own arguments. A click on a subcategory opens its document through the loader,
 * or else a gallery of its images; a click on a link opens its URL.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.AssetTrendLoader;
import com.misalia.messefrankfurt.manager.RemoteTrendLoader;
import com.misalia.messefrankfurt.manager.TrendLoader;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.Trends;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.TrendsLinksAdapter;
import com.misalia.messefrankfurt.ui.adapter.TrendsRecyclerViewAdapter;
import com.misalia.messefrankfurt.ui.decoration.DividerDecoration;
import com.misalia.messefrankfurt.utils.GsonUtils;

import java.io.File;

public class TrendsCategoryFragment extends AbstractBaseFragment implements IListContent.OnClickListener {

    private RecyclerView mRecyclerView;
    private TrendsRecyclerViewAdapter mAdapter;
    private NestedScrollView mTrendsView;
    private TextView mDescription;
    private LinearLayout mDescriptionLayout;
    /**
     * Source of everything the view and the title show; set by setCategories or restored in
     * onCreate, and read once in onCreateView.
     */
    private Trends.Category mCategory;
    private LinearLayout mPlaceholder;
    private ImageView mPlaceholderImage;
    private TextView mPlaceholderTitle;
    private TextView mPlaceholderSubTitle;

    /**
     * Handed on to the subcategory adapter, the gallery fragment and openDocument; it stays null
     * if neither setCategories nor the restore in onCreate ran.
     */
    private TrendLoader mTrendLoader;

    private TextView linkTitle;

    private RecyclerView linkRecyclerView;
    private TrendsLinksAdapter linksAdapter;


    public static TrendsCategoryFragment newInstance() {
        return new TrendsCategoryFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A re-created fragment gets its category and loader back from the arguments.
        if (mCategory == null && getArguments() != null) {
            mCategory = GsonUtils.getInstance().fromJson(getArguments().getString("category"), Trends.Category.class);
            mTrendLoader = loaderArgument(getLifecycleActivity(), getArguments());
        }
    }

    /**
     * The category as JSON, and the asset folder when the loader reads the bundled trends.
     */
    static Bundle toArguments(Trends.Category category, TrendLoader loader) {
        Bundle args = new Bundle();
        args.putString("category", GsonUtils.getInstance().toJson(category));
        // Only the asset loader's folder is stored; for any other loader no key is written, so
        // loaderArgument later picks the remote loader. For example, an asset loader over
        // "Trends/" stores "Trends/" and is rebuilt over that folder.
        if (loader instanceof AssetTrendLoader) {
            args.putString("trendsPath", ((AssetTrendLoader) loader).getTrendsPath());
        }
        return args;
    }

    /**
     * A present "trendsPath" key rebuilds an asset loader over that folder, and an absent one
     * takes the remote loader singleton for the given activity.
     */
    static TrendLoader loaderArgument(Activity activity, Bundle args) {
        String trendsPath = args.getString("trendsPath");
        return trendsPath != null ? new AssetTrendLoader(trendsPath) : RemoteTrendLoader.getInstance(activity);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_trends_category, container, false);

        mTrendsView = (NestedScrollView)view.findViewById(R.id.scrollView);
        mDescriptionLayout = (LinearLayout)view.findViewById(R.id.descriptionLayout);
        mDescription = (TextView)view.findViewById(R.id.description);
        mRecyclerView = (RecyclerView)view.findViewById(R.id.categoryList);
        linkRecyclerView = view.findViewById(R.id.linkList);
        mPlaceholder = (LinearLayout)view.findViewById(R.id.placeholder);

        // The highlight color tints the placeholder icon and both placeholder texts.
        int color = getHighlightColor();
        mPlaceholderImage = (ImageView)view.findViewById(R.id.placeholderImage);
        mPlaceholderImage.setColorFilter(color);
        mPlaceholderTitle = (TextView)view.findViewById(R.id.placeholderTitle);
        mPlaceholderTitle.setTextColor(color);
        mPlaceholderSubTitle = (TextView)view.findViewById(R.id.placeholderSubtitle);
        mPlaceholderSubTitle.setTextColor(color);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getLifecycleActivity()));
        // Nested scrolling is off on both lists so they move with the surrounding NestedScrollView
        // instead of scrolling on their own.
        mRecyclerView.setNestedScrollingEnabled(false);

        linkRecyclerView.setLayoutManager(new LinearLayoutManager(getLifecycleActivity()));
        linkRecyclerView.setNestedScrollingEnabled(false);

        DividerDecoration divider = new DividerDecoration.Builder(getLifecycleActivity())
                .setHeight(R.dimen.line_width)
                .setColorResource(R.color.divider)
                .build();
        // Only the link list gets dividers; the subcategory list has none.
        linkRecyclerView.addItemDecoration(divider);

        linkTitle = view.findViewById(R.id.title_link);
        // Hidden by default; only the link block below makes it visible.
        linkTitle.setVisibility(View.GONE);

        MesseFrankfurtApp app = getFairApp();
        // The subcategory list needs the category, its subcategory list and the app object; if any
        // is missing, the scroll view is hidden and the placeholder is shown.
        if (mCategory != null && mCategory.getSubcategories() != null && app != null) {
            mAdapter = new TrendsRecyclerViewAdapter(getLifecycleActivity(), mCategory.getSubcategories(), mTrendLoader, this);
            mDescription.setText(mCategory.getDescription());
            mRecyclerView.setAdapter(mAdapter);
            mPlaceholder.setVisibility(View.GONE);
        } else {
            mTrendsView.setVisibility(View.GONE);
            mPlaceholder.setVisibility(View.VISIBLE);
        }

        // This runs after the subcategory block and can swap the placeholder that block showed for
        // the links. Only a non-empty link list gets an adapter and the heading.
        if (mCategory != null && app != null && mCategory.getLinks() != null && mCategory.getLinks().size() > 0) {
            linksAdapter = new TrendsLinksAdapter(mCategory.getLinks(), this);
            mDescription.setText(mCategory.getDescription());
            linkRecyclerView.setAdapter(linksAdapter);
            linkTitle.setText(getString(R.string.trends_link_title));
            linkTitle.setVisibility(View.VISIBLE);
            mTrendsView.setVisibility(View.VISIBLE);
            mPlaceholder.setVisibility(View.GONE);
        }
        // Only when both lists are null is the placeholder forced back. For example, null
        // subcategories with an empty link list keep the placeholder from the first block, because
        // the link block skipped the empty list and this block skips a non-null one.
        if (mCategory.getSubcategories() == null && mCategory.getLinks() == null) {
            mTrendsView.setVisibility(View.GONE);
            mPlaceholder.setVisibility(View.VISIBLE);
            linkTitle.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Must be called before the view is created, because onCreateView reads both values only once.
     * Both are kept in the arguments too, for a re-created fragment.
     */
    public void setCategories(Trends.Category category, TrendLoader loader) {
        mCategory = category;
        mTrendLoader = loader;
        setArguments(toArguments(category, loader));
    }

    public Trends.Category getCategory() {
        return mCategory;
    }

    /**
     * A subcategory with a document name opens the document. Otherwise, one with at least one
     * image opens a gallery, with this fragment's category as its parent. A subcategory with
     * neither does nothing, and a link opens by its URL and name.
     */
    @Override
    public void onListContentClick(IListContent item) {
        if (item instanceof Trends.Category) {
            Trends.Category category = (Trends.Category)item;
            if (category != null) {
                if (!TextUtils.isEmpty(category.getDocument())) {
                    openDocument(category.getDocument());
                } else {
                    if (category.getImages() != null && category.getImages().size() > 0) {
                        TrendsGalleryFragment galleryFragment = TrendsGalleryFragment.newInstance();
                        galleryFragment.setCategory(mCategory, category, mTrendLoader);
                        showFragment(galleryFragment);
                    }
                }
            }
        } else if (item instanceof Trends.Links) {
            Trends.Links linkFragmen = (Trends.Links)item;
            openLink(linkFragmen.getUrl(), linkFragmen.getName());
        }
    }

    /**
     * Hands the file name to the loader, which opens it against the activity; nothing happens
     * without a name or a loader.
     */
    private File openDocument(String fileName) {
        File file = null;
        if (fileName != null && mTrendLoader != null) {
            mTrendLoader.openFile(getLifecycleActivity(), fileName);
        }

        return file;
    }


    @Override
    public String getTitle(MainActivity activity) {
        // Needs setCategories to have been called first (or the arguments it left).
        return mCategory.getTitle();
    }

    @Override
    public int getFragmentType() {
        return TYPE_SUB;
    }

    /**
     * The key/value click form is not used by this screen.
     */
    @Override
    public void onListContentClick(String key, String value, IListContent item) {
    }


}
