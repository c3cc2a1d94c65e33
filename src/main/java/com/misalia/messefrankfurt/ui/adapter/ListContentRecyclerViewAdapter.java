/*
 * Binds a list of IListContent items into rows of one inflated layout and routes taps back to the
 * caller. Optional id, type, tint colour and an icon listener are set after construction through
 * chained setters. Binding picks the icon URL and text by item type and greys out events that have
 * passed. For downloads and audio guides it checks progress and saved files to decide whether the
 * right-hand icon and progress bar show. Row taps go to IListContent.OnClickListener, and taps on
 * the right icon of unfinished downloads and audio guides go to OnIconClickListener.
 */
package com.misalia.messefrankfurt.ui.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.model.AudioGuide;
import com.misalia.messefrankfurt.model.Download;
import com.misalia.messefrankfurt.model.EventContact;
import com.misalia.messefrankfurt.model.ExhibitorContact;
import com.misalia.messefrankfurt.model.ExhibitorEvent;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.Special;
import com.misalia.messefrankfurt.model.Video;
import com.misalia.messefrankfurt.utils.TintUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * Adapter class for plain single-column list with
 * title, summary and an optional icon to the right
 */
public class ListContentRecyclerViewAdapter extends
        AbstractRecyclerViewAdapter {

    private final MesseFrankfurtApp mApplication;
    private final FairConfiguration mConfig;
    private final List<IListContent> mValues;
    private final int mLayout;
    private final IListContent.OnClickListener mListener;
    /**
     * Optional context passed along with row clicks; when either id or type is non-null the
     * three-argument click callback is used. The type value "Exhibitor" also turns on the
     * saved-file check for downloads.
     */
    private String mId;
    private String mType;
    /**
     * Zero means no tint. It is read in each ViewHolder's constructor, so tintColor must be called
     * before holders are created to have any effect.
     */
    private int mTintColor = 0;

    /**
     * Created on the first getTime call and reused after that.
     */
    private SimpleDateFormat dateFormat;

    private OnIconClickListener mIconClickListener;

    public ListContentRecyclerViewAdapter(MesseFrankfurtApp application, List<IListContent> items,
                                          IListContent.OnClickListener listener, int layout) {
        super();
        mApplication = application;
        mConfig = mApplication.getFairConfiguration();
        // The caller's list is kept by reference, so addItem and outside changes both alter what
        // the adapter shows.
        mValues = items;
        mListener = listener;
        mLayout = layout;
    }

    /**
     * Each setter returns this so calls can be chained onto the constructor.
     */
    public ListContentRecyclerViewAdapter id(String id) {
        mId = id;
        return this;
    }

    public ListContentRecyclerViewAdapter type(String type) {
        mType = type;
        return this;
    }

    public ListContentRecyclerViewAdapter tintColor(int color) {
        mTintColor = color;
        return this;
    }

    public ListContentRecyclerViewAdapter onIconClickListener(OnIconClickListener listener) {
        mIconClickListener = listener;
        return this;
    }

    /**
     * Only appends; nothing here notifies the RecyclerView, so the caller has to trigger a
     * refresh.
     */
    public void addItem(IListContent item) {
        mValues.add(item);
    }

    public int getTintColor() {
        return mTintColor;
    }

    public Context getContext() {
        return mApplication;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only for layout params.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(mLayout, parent, false);

        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final IListContent content = mValues.get(position);
        // A null entry leaves the holder showing whatever it was last bound with.
        if (content == null)
            return;
        ViewHolder vh = (ViewHolder) holder;

        vh.mTitleView.setText(content.getDisplayTitle());

        if (vh.mSubtitleView != null) {
            if (content.getDisplaySubTitle() != null) {
                vh.mSubtitleView.setText(content.getDisplaySubTitle());
                vh.mSubtitleView.setVisibility(View.VISIBLE);
            } else {
                vh.mSubtitleView.setVisibility(View.GONE);
            }
        }

        // The URL builder depends on type: exhibitor contacts use buildDownloadUrl, event contacts
        // use buildEventIconUrl, and everything else uses buildLogoUrl. The last two fall back to
        // the raw URL when there is no configuration.
        String logo = null;
        if (content instanceof ExhibitorContact) {
            logo = mConfig.buildDownloadUrl(content.getDisplayIconUrl());
        } else if (content instanceof EventContact) {
            logo = getEventIconUrl(content);
        } else {
            logo = getIconUrl(content);
        }

        // When the URL is empty the icon's visibility is not touched here.
        if (!TextUtils.isEmpty(logo)) {
            setVisible(vh.mIconImage, true);
            mApplication.loadLogoInto(logo, vh.mIconImage);
        }

        // Exhibitor events overwrite the texts set above: the title shows the HTML-formatted start
        // date, the subtitle shows the event title, and the summary shows the program. All three
        // are grey once the event has passed.
        if (content instanceof ExhibitorEvent) {
            TextView titleView = vh.mTitleView;
            TextView summaryView = vh.mSummaryView;
            TextView subTitleView = vh.mSubtitleView;

            ExhibitorEvent event = (ExhibitorEvent) content;

            Context ctx = titleView.getContext();
            int color = ctx.getResources().getColor(event.hasPassed() ?
                    R.color.gray_disabled : R.color.black);

            if (summaryView != null) {
                summaryView.setText(event.getProgram());
                summaryView.setTextColor(color);
            }

            titleView.setText(Html.fromHtml(event.getFormattedStartDate(ctx)));
            titleView.setTextColor(color);

            if (subTitleView != null) {
                subTitleView.setText(event.getDisplayTitle());
                subTitleView.setTextColor(color);
                subTitleView.setVisibility(View.VISIBLE);
            }
        }

        // isFinished hides the right icon, activeButton decides whether that icon gets a click
        // handler, and progress -1 keeps the progress bar hidden.
        boolean isFinished = true;
        boolean activeButton = false;
        int progress = -1;

        if (content instanceof Download) {
            activeButton = true;
            Download download = (Download) content;
            progress = download.getProgress();

            // Only for the "Exhibitor" type, a download below 100 counts as finished when its
            // saved file exists. For example, progress 40 with the file present gives isFinished
            // true and hides the icon. Other downloads keep isFinished true.
            if ("Exhibitor".equals(mType) && progress < 100) {
                isFinished = mApplication.createFile(download.getSaveName()).exists();
            }

            // do not use checkbox icon for downloads yet
            setVisible(vh.mCheckBoxLayout, false);
        } else if (content instanceof Video) {
            setVisible(vh.mCheckBoxLayout, false);
            isFinished = false;
        } else if (content instanceof AudioGuide) {
            activeButton = true;
            AudioGuide audio = (AudioGuide) content;
            progress = audio.getProgress();

            // Audio guides run this check whatever the type is, looking up the file by the guide's
            // title.
            if (progress < 100) {
                String fileName = audio.getTitle();
                isFinished = mApplication.createAudioFile(fileName).exists();
            }
        } else {
            // Specials replace the title with their name when it is set. They reload the icon
            // through the image loader using a download URL, or hide it when there is none, so the
            // earlier logo choice does not stand.
            if (content instanceof Special) {
                Special special = (Special) content;
                if (special.getName() != null)
                    vh.mTitleView.setText(special.getName());

                String iconUrl = content.getDisplayIconUrl();
                if (!TextUtils.isEmpty(iconUrl)) {
                    setVisible(vh.mIconImage, true);
                    mApplication.getImageLoader()
                            .loadImage(mApplication, mConfig.buildDownloadUrl(iconUrl), vh.mIconImage);
                } else {
                    setVisible(vh.mIconImage, false);
                }
            }
            isFinished = false;
        }

        // The right icon shows whenever the item is not finished, which is always the case for
        // videos and plain content.
        if (vh.mIconRight != null) {
            vh.mIconRight.setVisibility(isFinished ? View.GONE : View.VISIBLE);

            // Only downloads and audio guides (activeButton) get an icon click handler. Videos and
            // other content show the icon with any earlier handler cleared.
            if (!isFinished && activeButton) {
                vh.mIconRight.setOnClickListener(v -> {
                    // use the listener to handle this icon
                    if (mIconClickListener != null)
                        mIconClickListener.onIconClick(content);
                });
            } else {
                vh.mIconRight.setOnClickListener(null);
                vh.mIconRight.setClickable(false);
            }
        }

        if (vh.mProgressBar != null) {
            // The bar shows only for values strictly between 0 and 100, so -1, 0 and 100 all hide
            // it.
            if (progress > 0 && progress < 100) {
                vh.mProgressBar.setProgress(progress);
                vh.mProgressBar.setVisibility(View.VISIBLE);
            } else {
                vh.mProgressBar.setVisibility(View.GONE);
            }
        }

        // The listener is looked up at tap time, so a null mListener makes the tap do nothing.
        vh.mView.setOnClickListener(v -> {
            if (mListener != null) {
                if (mId != null || mType != null) {
                    mListener.onListContentClick(mId, mType, content);
                } else {
                    mListener.onListContentClick(content);
                }
            }
        });
    }

    /**
     * Null-tolerant because a given row layout may lack any of the optional views.
     */
    private void setVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Uses the default locale's day names and returns an empty string for a null calendar.
     */
    private String getTime(Calendar cal) {
        if (dateFormat == null)
            dateFormat = new SimpleDateFormat("EEEE, dd.MM.yyyy, HH:mm");
        return cal != null ? dateFormat.format(cal.getTime()) : "";
    }

    private String getIconUrl(IListContent item) {
        String url = item.getDisplayIconUrl();
        return mConfig != null ? mConfig.buildLogoUrl(url) : url;
    }

    private String getEventIconUrl(IListContent item) {
        String url = item.getDisplayIconUrl();
        return mConfig != null ? mConfig.buildEventIconUrl(url) : url;
    }

    @Override
    public int getItemCount() {
        int size = 0;
        if (mValues != null) size = mValues.size();
        // The list size is passed through getMaxItemCount from the base class, which may cap the
        // number of rows shown.
        return getMaxItemCount(size);
    }

    public IListContent getItem(int position) {
        // Returns null for a position at or past the end of the list.
        if (mValues != null && mValues.size() > position)
            return mValues.get(position);
        return null;
    }

    /**
     * Not static so its constructor can read the adapter's mTintColor. Views absent from the
     * layout end up as null fields.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final LinearLayout mItemLayout;
        public final TextView mTitleView;
        public final TextView mSummaryView;
        public final TextView mSubtitleView;
        public final ImageView mIconImage;
        public final ImageView mIconRight;
        public final LinearLayout mCheckBoxLayout;
        public final CheckBox mCheckBox;
        public final ProgressBar mProgressBar;
        public final TextView mAdLabel;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mItemLayout = (LinearLayout) view.findViewById(R.id.itemLayout);
            mTitleView = (TextView) view.findViewById(R.id.title);
            mSummaryView = (TextView) view.findViewById(R.id.summary);
            mSubtitleView = (TextView) view.findViewById(R.id.subtitle);
            mProgressBar = (ProgressBar) view.findViewById(R.id.progress);

            // The progress drawable is tinted only when a colour is set and the layout has a
            // progress bar.
            if (mTintColor != 0 && mProgressBar != null) {
                TintUtils.tintDrawable(mTintColor, mProgressBar.getProgressDrawable());
            }

            mIconImage = (ImageView) view.findViewById(R.id.icon);
            mIconRight = (ImageView) view.findViewById(R.id.icon_right);
            TintUtils.tintImage(mIconRight, mTintColor);

            ImageView iconLeftView = (ImageView) view.findViewById(R.id.icon_left);
            TintUtils.tintImage(iconLeftView, mTintColor);

            mCheckBoxLayout = (LinearLayout) view.findViewById(R.id.checkboxLayout);
            mCheckBox = (CheckBox) view.findViewById(R.id.checkbox);
            mAdLabel = (TextView) view.findViewById(R.id.adLabel);

            ImageView arrowView = (ImageView) view.findViewById(R.id.arrowRight);
            TintUtils.tintImage(arrowView, mTintColor);

        }

        @Override
        public String toString() {
            // Appends the bound title to help identify the holder when it is logged.
            return super.toString() + " '" + mTitleView.getText() + "'";
        }
    }

    /**
     * Receives the item whose right-hand icon was tapped; only unfinished downloads and audio
     * guides trigger it.
     */
    public interface OnIconClickListener {
        void onIconClick(IListContent item);
    }
}
