/*
 * Shows one subcategory's images in a three-column grid and offers a share menu and a slide show.
 * The parent category, the category and the loader come from setCategory, which stores them in the
 * arguments through TrendsCategoryFragment.toArguments plus a parent key; onCreate reads them back
 * when mCategory is empty. A tap on an image opens SlideShowDialogFragment at that image's adapter
 * position. Sharing draws the grid into a bitmap, writes it as a JPEG into a file from the app
 * object, and sends it with ACTION_SEND.
 */
package com.misalia.messefrankfurt.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.manager.TrendLoader;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.Trends;
import com.misalia.messefrankfurt.ui.activity.MainActivity;
import com.misalia.messefrankfurt.ui.adapter.TrendsGalleryAdapter;
import com.misalia.messefrankfurt.utils.FileUtils;
import com.misalia.messefrankfurt.utils.GsonUtils;
import com.misalia.messefrankfurt.utils.TintUtils;
import com.misalia.messefrankfurt.widget.SlideShowDialogFragment;

import java.io.File;
import java.io.FileOutputStream;

public class TrendsGalleryFragment extends AbstractBaseFragment implements IListContent.OnClickListener {

    private RecyclerView mRecyclerView;
    private TrendsGalleryAdapter mAdapter;

    private Trends.Category mParentCategory;
    private Trends.Category mCategory;
    private LinearLayout mPlaceholder;
    private ImageView mPlaceholderImage;
    private TextView mPlaceholderTitle;
    private TextView mPlaceholderSubTitle;
    /**
     * Passed to the grid adapter and to the slide show, so both read images through the same
     * source.
     */
    private TrendLoader mTrendsLoader;

    public static TrendsGalleryFragment newInstance() {
        return new TrendsGalleryFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A re-created fragment gets its categories and loader back from the arguments.
        if (mCategory == null && getArguments() != null) {
            mParentCategory = GsonUtils.getInstance().fromJson(getArguments().getString("parentCategory"), Trends.Category.class);
            mCategory = GsonUtils.getInstance().fromJson(getArguments().getString("category"), Trends.Category.class);
            // Uses the category fragment's rule: a stored asset folder rebuilds an asset loader,
            // otherwise the remote loader is taken.
            mTrendsLoader = TrendsCategoryFragment.loaderArgument(getLifecycleActivity(), getArguments());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_trends_gallery, container, false);

        MesseFrankfurtApp app = getFairApp();
        // Without the app object nothing is bound: the grid and placeholder fields stay null, and
        // the inflated layout is returned as it is.
        if (app != null) {
            mRecyclerView = (RecyclerView)view.findViewById(R.id.imageList);
            // Three columns; the layout manager gets the app context, not the activity.
            RecyclerView.LayoutManager horizontalLayoutManager = new GridLayoutManager(app, 3);
            mRecyclerView.setLayoutManager(horizontalLayoutManager);

            mPlaceholder = (LinearLayout)view.findViewById(R.id.placeholder);
            int color = getHighlightColor();
            mPlaceholderImage = (ImageView)view.findViewById(R.id.placeholderImage);
            mPlaceholderImage.setColorFilter(color);
            mPlaceholderTitle = (TextView)view.findViewById(R.id.placeholderTitle);
            mPlaceholderTitle.setTextColor(color);
            mPlaceholderSubTitle = (TextView)view.findViewById(R.id.placeholderSubtitle);
            mPlaceholderSubTitle.setTextColor(color);

            // Only a null image list shows the placeholder; an empty list still gets an adapter
            // and an empty grid.
            if (mCategory != null && mCategory.getImages() != null) {
                mAdapter = new TrendsGalleryAdapter(getLifecycleActivity(), mCategory.getImages(), mTrendsLoader, this);
                mRecyclerView.setAdapter(mAdapter);
            } else {
                mRecyclerView.setVisibility(View.GONE);
                mPlaceholder.setVisibility(View.VISIBLE);
            }
        }

        return view;
    }

    /**
     * Must be called before the view is created; the parent category is only stored and returned.
     * All three are kept in the arguments too, for a re-created fragment.
     */
    public void setCategory(Trends.Category parentCategory, Trends.Category category, TrendLoader loader) {
        mParentCategory = parentCategory;
        mCategory = category;
        mTrendsLoader = loader;
        // The category and the loader folder use the same keys that onCreate reads back, and the
        // parent is added under its own key.
        Bundle args = TrendsCategoryFragment.toArguments(category, loader);
        args.putString("parentCategory", GsonUtils.getInstance().toJson(parentCategory));
        setArguments(args);
    }

    public Trends.Category getCategory() {
        return mCategory;
    }

    public Trends.Category getParentCategory() {
        return mParentCategory;
    }

    /**
     * The share menu is offered only when the category has an image list; this is checked again on
     * every resume.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Enable Share Option
        setHasOptionsMenu((mCategory != null && mCategory.getImages() != null));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.share_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);

        // Menu icons are tinted with the primary foreground color.
        TintUtils.tintAllIcons(menu, getPrimaryForeColor());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.options_share_trends: {
                Bitmap bitmap = createScreenShot();

                // Without a grid or a category, sharing stops without a message; only a failed
                // save shows the toast.
                if (bitmap != null && mCategory != null) {
                    // The file name is the hash of the title image name, so a hash of 12345 gives
                    // "12345.jpeg".
                    File file = saveImage(bitmap, String.format("%s.jpeg", mCategory.getTitleImage().hashCode()));
                    if (file != null && file.exists()) {
                        shareImage(file);
                    } else {
                        // Failed to save file
                        Toast.makeText(getLifecycleActivity(), "Error", Toast.LENGTH_SHORT).show();
                    }
                }

                break;
            }
        }

        // Every item, share included, still reaches the superclass.
        return super.onOptionsItemSelected(item);
    }

    private Bitmap createScreenShot() {
        Bitmap bitmap = null;

        if (mRecyclerView != null) {
            // The drawing cache is on only for the capture, which takes the grid as it is
            // currently drawn.
            mRecyclerView.setDrawingCacheEnabled(true);
            bitmap = Bitmap.createBitmap(mRecyclerView.getDrawingCache());
            mRecyclerView.setDrawingCacheEnabled(false);
        }

        return bitmap;
    }

    private File saveImage(Bitmap bitmap, String filenane) {
        MesseFrankfurtApp app = getFairApp();
        if (app != null) {
            File file = app.createTrendsFile(filenane);
            FileOutputStream fos = null;
            try {
                // The stream does not append, so the same title image overwrites the same file.
                fos = new FileOutputStream(file, false);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();
                // The file is returned only after the bitmap was written and the stream closed;
                // any exception ends in null, and finally tries the close again.
                return file;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        return null;
    }

    private void shareImage(File file) {
        Context ctx = getContext();
        if (ctx != null) {
            Uri uri = FileUtils.getFileProviderUri(getContext(), file);

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, uri);

            // The chooser is started only when isIntentAvailable approves the intent; otherwise
            // sharing ends without a message.
            if (MesseFrankfurtApp.isIntentAvailable(ctx, intent)) {
                startActivity(Intent.createChooser(intent, getString(R.string.share)));
            }
        }
    }

    @Override
    public void onListContentClick(IListContent item) {
        MesseFrankfurtApp app = getFairApp();
        // The slide show needs the adapter for the tapped image's position, and the category for
        // the full list to page through.
        if (item instanceof Trends.Image && mAdapter != null && mCategory != null && app != null) {
            SlideShowDialogFragment dialog = SlideShowDialogFragment.newInstace();
            dialog.setImages(mCategory.getImages(), mAdapter.getItemPosition(item), mTrendsLoader, app);
            // The dialog is shown through a new transaction on the activity's fragment manager,
            // tagged "slideShow".
            dialog.show(getLifecycleActivity().getSupportFragmentManager().beginTransaction(), "slideShow");
        }
    }

    @Override
    public void onListContentClick(String key, String value, IListContent item) {
    }

    @Override
    public String getTitle(MainActivity activity) {
        // Needs setCategory, or the arguments it left, to have set the category first.
        return mCategory.getTitle();
    }

    @Override
    public int getFragmentType() {
        return TYPE_SUB;
    }

}
