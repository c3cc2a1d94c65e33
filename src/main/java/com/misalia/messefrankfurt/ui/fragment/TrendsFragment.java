/*
 * Builds the top trends screen: a header card with title and subtitle, a list of categories, a
 * progress bar and a placeholder. onCreateView first draws whatever trends are held, which on a
 * first show is the placeholder, and then starts a remote load. If the server yields null, or
 * there is no remote loader, the trends JSON is read from the assets, first in the fair's folder
 * and then at the root. setTrends stores the data and its loader and redraws on the UI thread, and
 * the loader follows a tapped category into TrendsCategoryFragment. onPause detaches the remote
 * callback.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.AssetTrendLoader;
import com.misalia.messefrankfurt.manager.RemoteTrendLoader;
import com.misalia.messefrankfurt.manager.TrendLoader;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.Trends;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.TrendsRecyclerViewAdapter;
import com.misalia.messefrankfurt.utils.FileUtils;
import com.misalia.messefrankfurt.utils.GsonUtils;

import java.io.IOException;
import java.io.InputStream;

public class TrendsFragment extends AbstractBaseFragment implements View.OnClickListener, IListContent.OnClickListener {

    private static final String TAG = "TrendsFragment";
    /**
     * Asset folder suffix for trend files; it is joined to the fair id, or used alone as the
     * default folder.
     */
    private static final String TRENDS_DIRECTORY = "Trends/";

    private LinearLayout mCardLayout;
    private TextView mTitleText;
    private TextView mSubtitleText;
    private TextView mInPlanText;
    private RecyclerView mRecyclerView;
    private TrendsRecyclerViewAdapter mAdapter;
    private LinearLayout mPlaceholder;
    private ImageView mPlaceholderImage;
    private TextView mPlaceholderTitle;
    private TextView mPlaceholderSubTitle;
    private TrendLoader mTrendLoader;
    /**
     * Set only while a remote load may still report back; onPause clears both it and its callback.
     */
    private RemoteTrendLoader mRemoteLoader;

    private Trends mTrends;
    /**
     * Asset folder handed to AssetTrendLoader; it always matches the JSON file that was last
     * tried.
     */
    private String mTrendsPath;
    /**
     * Dashboard type unless the arguments carry a "fragmentType" int.
     */
    private int fragmentType = TYPE_DASH;

    private View mTrendsLayout;
    private View mProgressBarLayout;
    private ProgressBar mProgressBar;

    public static TrendsFragment newInstance() {
        return new TrendsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            fragmentType = getArguments().getInt("fragmentType", fragmentType);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_trends, container, false);

        mCardLayout = (LinearLayout)view.findViewById(R.id.cardLayout);
        mCardLayout.setBackgroundColor(getPrimaryColor());

        int color = getPrimaryForeColor();
        mTitleText = (TextView)view.findViewById(R.id.title);
        mTitleText.setTextColor(color);
        mSubtitleText = (TextView)view.findViewById(R.id.subtitle);
        mSubtitleText.setTextColor(color);
        mInPlanText = (TextView)view.findViewById(R.id.inPlan);
        mInPlanText.setTextColor(color);

        mRecyclerView = (RecyclerView)view.findViewById(R.id.trendList);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getLifecycleActivity()));
        mRecyclerView.setNestedScrollingEnabled(false);

        color = getHighlightColor();
        mPlaceholder = (LinearLayout)view.findViewById(R.id.placeholder);
        mPlaceholderImage = (ImageView)view.findViewById(R.id.placeholderImage);
        mPlaceholderImage.setColorFilter(color);
        mPlaceholderTitle = (TextView)view.findViewById(R.id.placeholderTitle);
        mPlaceholderTitle.setTextColor(color);
        mPlaceholderSubTitle = (TextView)view.findViewById(R.id.placeholderSubtitle);
        mPlaceholderSubTitle.setTextColor(color);

        mProgressBarLayout = view.findViewById(R.id.progressBarLayout);

        mProgressBar = view.findViewById(R.id.progressBar);

        mTrendsLayout = view.findViewById(R.id.trendsLayout);

        setProgressColor(color);

        // No loader is passed here, so on a first show this only switches to the placeholder until
        // setTrends delivers data.
        updateTrends(null);
        loadTrendsFromServer();

        return view;
    }

    @Override
    public void onPause() {
        // Dropping the callback stops a late result or progress update from reaching a paused
        // fragment. A new load starts only in the next onCreateView.
        if (mRemoteLoader != null) {
            mRemoteLoader.setCallback(null);
            mRemoteLoader = null;
        }

        super.onPause();
    }

    private void loadTrendsFromServer() {
        mRemoteLoader = RemoteTrendLoader.getInstance(getLifecycleActivity());
        if (mRemoteLoader != null) {
            mRemoteLoader.loadTrends(getLifecycleActivity(), getFairConfiguration(), new RemoteTrendLoader.TrendsCallback() {
                @Override
                public void onTrendsLoaded(Trends trends) {
                    if (trends == null) {
                        // The asset fallback uses getString and the fair configuration, so it runs
                        // only while the fragment is attached; a detached fragment drops the null
                        // result.
                        if ((isAdded())) {
                            // Try to read from assets when server returns null
                            loadTrendsFromAssets();
                        }
                    } else {
                        // setTrends moves the redraw to the UI thread itself.
                        setTrends(trends, mRemoteLoader);
                    }
                }

                @Override
                public void onProgress(final float progress) {
                    // Called on the loader's thread; the views change on the UI thread.
                    if (isAdded()) {
                        getLifecycleActivity().runOnUiThread(() -> showProgress(progress));
                    }
                }
            });
        } else {
            loadTrendsFromAssets();
        }
    }

    private void setProgressColor(int color) {
        if (mProgressBar != null) {
            DrawableCompat.setTint(mProgressBar.getProgressDrawable(), color);
        }
    }

    private void showProgress(float progress) {
        // Progress arrives as a fraction: 0.42 becomes 42, and 1.0 or more hides the bar layout.
        int howmuch100 = (int)(progress * 100.0f);

        if (mProgressBarLayout != null) {
            if (howmuch100 >= 100) {
                // Show progressbar until it is finished
                mProgressBarLayout.setVisibility(View.GONE);
            } else {
                mProgressBarLayout.setVisibility(View.VISIBLE);
            }
        }

        if (mProgressBar != null) {
            mProgressBar.setProgress(howmuch100);
        }
    }

    /**
     * With a configuration, the JSON is looked up under the fair id. For example, fair id A gives
     * the file "A/<json name>" and the folder "A/Trends/". If that yields nothing, or there is no
     * configuration, the JSON name at the asset root with the "Trends/" folder is tried.
     */
    private void loadTrendsFromAssets() {
        FairConfiguration conf = getFairConfiguration();

        Trends trends = null;
        if (conf != null) {
            String fairFolder = conf.getApiFairId();
            mTrendsPath = String.format("%s/%s", fairFolder, TRENDS_DIRECTORY);
            String trendsFile = String.format("%s/%s", fairFolder, getString(R.string.trends_json));
            trends = loadTrendsFromAssets(trendsFile);
        }

        if (trends == null) {
            // Try to read from default trends folder
            mTrendsPath = TRENDS_DIRECTORY;
            trends = loadTrendsFromAssets(getString(R.string.trends_json));
        }

        // When neither file yields trends, nothing is set and the placeholder drawn in
        // onCreateView stays.
        if (trends != null) {
            setTrends(trends, new AssetTrendLoader(mTrendsPath));
        }
    }

    /**
     * An asset that fails to open leaves the stream null, and the stream is still handed to
     * getStringFromStream. Only non-empty text is parsed, and an IOException while reading gives
     * null.
     */
    private Trends loadTrendsFromAssets(String fileName) {
        MesseFrankfurtApp app = getFairApp();

        InputStream stream = null;
        if (app != null) {
            try {
                stream = app.getAssets().open(fileName);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Trends trends = null;
        try {
            String data = FileUtils.getStringFromStream(stream);
            if (!TextUtils.isEmpty(data)) {
                trends = GsonUtils.getInstance().fromJson(data, Trends.class);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return trends;
    }

    /**
     * Null trends are ignored. The fields are set before the isAdded check, so data arriving while
     * detached is kept but not drawn until updateTrends runs again.
     */
    public void setTrends(final Trends trends, final TrendLoader loader) {
        if (trends != null) {
            mTrends = trends;
            mTrendLoader = loader;
            if (isAdded()) {
                // Remote callbacks can come from another thread; runOnUiThread runs the redraw at
                // once when already on the UI thread.
                getLifecycleActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateTrends(loader);
                    }
                });
            }
        }
    }

    /**
     * Needs the views from onCreateView. Card and list show only when trends with categories exist
     * and the app object is present. The card opens the hall plan only when the trends name a hall
     * that the fair configuration reports as active; otherwise the in-plan text is hidden.
     */
    final private void updateTrends(final TrendLoader loader) {

        MesseFrankfurtApp app = getFairApp();
        if (mTrends != null && mTrends.getCategories() != null && app != null) {
            mTitleText.setText(mTrends.getTitle());
            mSubtitleText.setText(mTrends.getSubtitle());
            mAdapter = new TrendsRecyclerViewAdapter(getLifecycleActivity(), mTrends.getCategories(), loader, this);
            mRecyclerView.setAdapter(mAdapter);
            if (!TextUtils.isEmpty(mTrends.getHall()) && getFairConfiguration() != null && getFairConfiguration().isActiveHall(mTrends.getHall())) {
                mCardLayout.setOnClickListener(this);
            } else {
                mInPlanText.setVisibility(View.GONE);
            }
            mTrendsLayout.setVisibility(View.VISIBLE);
            mPlaceholder.setVisibility(View.GONE);
        } else {
            mTrendsLayout.setVisibility(View.GONE);
            mPlaceholder.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public String getTitle(MainActivity activity) {
        // The title is the configuration's entry for "trends", or null without a configuration.
        FairConfiguration fairConfiguration = activity.getFairConfiguration();
        if (fairConfiguration != null) {
            return fairConfiguration.getTitle("trends");
        }

        return null;
    }

    @Override
    public int getFragmentType() {
        return fragmentType;
    }

    @Override
    public void onClick(View view) {
        // Only the header card reacts, and the hall is checked again because the data may have
        // changed since the listener was set.
        if (view == mCardLayout && mTrends != null && !TextUtils.isEmpty(mTrends.getHall())) {
            openHallPlan(mTrends.getHall(), mTrends.getBooth(), mTrends);
        }
    }

    @Override
    public void onListContentClick(IListContent item) {
        if (item instanceof Trends.Category) {
            TrendsCategoryFragment categoryFragment = TrendsCategoryFragment.newInstance();
            // The category and the current loader are set before the fragment is shown, as
            // setCategories requires.
            categoryFragment.setCategories((Trends.Category)item, mTrendLoader);
            showFragment(categoryFragment);
        }
    }

    @Override
    public void onListContentClick(String key, String value, IListContent item) {
    }
}
