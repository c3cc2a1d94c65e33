/*
 * Turns a mixed list of news items, a news-filter row, a sync row and exhibitor downloads into
 * cards for a sticky-header list adapter. getItemViewType picks a view type from each item's class
 * and content type, onCreateViewHolder inflates the matching layout, and onBindViewHolder fills
 * this adapter's ViewHolder with text, icons, pictures and click handlers while handing every
 * other holder to the superclass. Images load through the application, and the URL is stored as a
 * view tag so that rebinding the same URL skips the load. Job-offer downloads show a tinted
 * download icon only while their file is not yet on the device.
 */
package com.misalia.messefrankfurt.ui.adapter;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.app.MesseFrankfurtApp;
import com.misalia.messefrankfurt.model.BeaconListItemModel;
import com.misalia.messefrankfurt.model.Download;
import com.misalia.messefrankfurt.model.ExhibitorDownload;
import com.misalia.messefrankfurt.model.FairConfiguration;
import com.misalia.messefrankfurt.model.IListContent;
import com.misalia.messefrankfurt.model.INews;
import com.misalia.messefrankfurt.model.ListItemViewHolder;
import com.misalia.messefrankfurt.model.News;
import com.misalia.messefrankfurt.model.SpecialListContent;
import com.misalia.messefrankfurt.model.SyncViewHolder;
import com.misalia.messefrankfurt.utils.TintUtils;

import java.io.File;
import java.util.List;

public class NewsCardAdapter extends ListContentStickyViewAdapter {
	
	/**
	 * VIEW_TYPE_JOB_OFFERS and VIEW_TYPE_NEWS both inflate mLayout, but as separate view types
	 * their holders are recycled in separate pools; SyncViewHolder.VIEW_TYPE_SYNC has to stay
	 * different from all three for the branches in onCreateViewHolder to hold.
	 */
	private static final int VIEW_TYPE_NEWS = 0;
	private static final int VIEW_TYPE_FILTER_BUTTON = 1;
	private static final int VIEW_TYPE_JOB_OFFERS = 2;

	private final MesseFrankfurtApp mApplication;

	private final FairConfiguration mConfig;
	
	private final IListContent.OnClickListener mListener;

	private final int mLayout;
	
	private final int mTintColor;

	/**
	 * Null when the five-argument constructor is used, in which case tapping a shown download icon
	 * does nothing.
	 */
	private final ListContentRecyclerViewAdapter.OnIconClickListener mIconClickListener;

	public NewsCardAdapter(MesseFrankfurtApp application, List<INews> values, IListContent.OnClickListener listener, int layout, int tintColor) {
		super(application, values, listener, layout, tintColor);
		
		mApplication = application;
		mConfig = application.getFairConfiguration();
		mListener = listener;
		mLayout = layout;
		mTintColor = tintColor;
		mIconClickListener = null;
	}

	public NewsCardAdapter(MesseFrankfurtApp application, List<INews> values, IListContent.OnClickListener listener, int layout, int tintColor, ListContentRecyclerViewAdapter.OnIconClickListener iconClickListener) {
		super(application, values, listener, layout, tintColor);

		mApplication = application;
		mConfig      = application.getFairConfiguration();
		mListener    = listener;
		mLayout      = layout;
		mTintColor   = tintColor;
		mIconClickListener   = iconClickListener;
	}

	@Override
	public ListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		View view;

		// Only the filter button swaps the layout; the sync row returns early with its own holder,
		// and news and job-offer rows fall through to mLayout.
		int layout = mLayout;

		if(viewType == VIEW_TYPE_FILTER_BUTTON) {
			layout = R.layout.news_filter_button;
		} else if(viewType == SyncViewHolder.VIEW_TYPE_SYNC) {

			view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.list_item_sync, parent, false);
			return new SyncViewHolder(view, mTintColor, mApplication);

		}

		view = LayoutInflater.from(parent.getContext())
				.inflate(layout, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public int getItemViewType(int position) {
		IListContent item = getItem(position);

		boolean isSpecialItem = item instanceof SpecialListContent;

		// Special items are told apart by their content type string, with the sync check first; a
		// special item with any other content type falls through to VIEW_TYPE_NEWS.
		if(isSpecialItem && item.getContentType().equals("Syncing")) {
			return SyncViewHolder.VIEW_TYPE_SYNC;
		} else if(isSpecialItem && item.getContentType().equals("NewsFilter")) {
			return VIEW_TYPE_FILTER_BUTTON;
		} else {
			if(item instanceof ExhibitorDownload) {
				return VIEW_TYPE_JOB_OFFERS;
			}
			return VIEW_TYPE_NEWS;
		}
	}

	@Override
	public void onBindViewHolder(ListItemViewHolder holder, int position) {
		// Only this adapter's ViewHolder is bound here; SyncViewHolder and any other holder type
		// go to the superclass.
		if(holder instanceof ViewHolder) {
			final IListContent item = getItem(position);

			if(item instanceof INews) {
				ViewHolder newsViewHolder = (ViewHolder) holder;

				INews newsItem = ((INews) item);
				// Clears the previous card's drawable first, because setTextOrHide only sets one
				// for a known type and would otherwise leave a recycled card's old icon on an item
				// whose type maps to 0.
				if(newsViewHolder.mTitleView != null)
					newsViewHolder.mTitleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				// getIconResId calls equals on the type, so a news item must have a non-null type
				// here.
				setTextOrHide(newsViewHolder.mTitleView, item.getDisplayTitle(), getIconResId(newsItem.getType()));
				setTextOrHide(newsViewHolder.mSubtitleView, item.getDisplaySubTitle(), 0);
				setTextOrHide(newsViewHolder.mDescriptionView, newsItem.getDisplayDescription(), 0);
				// Joins categories with a hash sign each, e.g. ["food","tech"] gives "#food
				// #tech"; a null or empty list leaves the string empty, which hides the hashtag
				// view.
				String categories = "";
				if(newsItem.getCategories() != null) {
					for(String category : newsItem.getCategories()) {
						categories += (categories.isEmpty() ? "#" : " #") + category;
					}
				}
				setTextOrHide(newsViewHolder.mHashtagView, categories, 0);

				// The icon is passed -1 so that with no URL it turns transparent but keeps its
				// visibility and space, while the picture is passed 0 and is hidden.
				showImage(newsViewHolder.mIconView, getIconUrl(item), -1);
				showImage(newsViewHolder.mPictureView, newsItem.getPicture(), 0);

				// The video marker is only set for News items; other INews types leave it as the
				// recycled view had it.
				if(item instanceof News && newsViewHolder.mNewsVideoIcon != null) {
					String type = ((News)item).getMediaType();

					if(!TextUtils.isEmpty(type) && type.equals(News.MEDIA_TYPE_VIDEO)) {
						newsViewHolder.mNewsVideoIcon.setVisibility(View.VISIBLE);
					} else {
						newsViewHolder.mNewsVideoIcon.setVisibility(View.GONE);
					}
				}

				if(newsViewHolder.mUserContentView != null) {
					newsViewHolder.mUserContentView.setBackgroundColor(mTintColor);
					newsViewHolder.mUserContentView.setVisibility(newsItem.isUserContent() ? View.VISIBLE : View.GONE);
				}

			}

			// This cast runs for every item bound here, including the filter-button row and
			// downloads, not only INews items.
			ViewHolder viewHolder = (ViewHolder) holder;

			if(viewHolder.mFilterButtonView != null)
				viewHolder.mFilterButtonView.setBackgroundColor(mTintColor);

			boolean showDownloadClick = false;

			// For a job offer, the icon is shown only when there is a non-empty save name and the
			// file it names does not exist yet.
			if(item instanceof ExhibitorDownload) {
				ExhibitorDownload download = (ExhibitorDownload)item;

				if("job_offer".equals(download.getType())) {

					Download d = download.getDownload();
					String saveName = d != null ? d.getSaveName() : null;

					if (!TextUtils.isEmpty(saveName)) {
						// The application maps the save name to a local File; if it already exists
						// the offer counts as downloaded and the icon stays hidden.
						File file = mApplication.createFile(saveName);
						if (file.exists()) {
							viewHolder.mDownloadIcon.setVisibility(View.GONE);
						} else {
							TintUtils.tintImage(viewHolder.mDownloadIcon, mTintColor);
							viewHolder.mDownloadIcon.setVisibility(View.VISIBLE);
							showDownloadClick = true;
						}
					} else {
						viewHolder.mDownloadIcon.setVisibility(View.GONE);
					}

					// The listener is only attached when the icon is shown; a listener left from
					// an earlier binding stays on the view but is hidden by the check below.
					if (showDownloadClick) {
						viewHolder.mDownloadIcon.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (mIconClickListener != null) {
									mIconClickListener.onIconClick(item);
								}
							}
						});
					}

				}
			}

			// Hides the icon for every item that did not qualify, including non-download items
			// that reuse a holder which showed it before.
			if(!showDownloadClick && viewHolder.mDownloadIcon != null)
				viewHolder.mDownloadIcon.setVisibility(View.GONE);

			// A tap on a download's icon reports the exhibitor id and download type with the item,
			// apart from the whole-card click set below.
			if(item instanceof ExhibitorDownload) {
				viewHolder.mIconView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if(null != mListener) {
							mListener.onListContentClick(((ExhibitorDownload) item).getExhibitorId(), ((ExhibitorDownload) item).getType(), item);
						}
					}
				});
			}
			
			// Replaced on each bind, so a recycled card always reports the item it currently
			// shows.
			viewHolder.mView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if(null != mListener) {
						mListener.onListContentClick(item);
					}
				}
			});
		}else {
			super.onBindViewHolder(holder, position);
		}
	}

	/**
	 * Passes the raw icon URL through the fair configuration's buildLogoUrl when a configuration
	 * exists; without one the raw value is returned.
	 */
	private String getIconUrl(IListContent item) {
		
		String icon = item.getDisplayIconUrl();
		if(mConfig != null) {
			icon = mConfig.buildLogoUrl(icon);
		}
		
		return icon;
	}

	/**
	 * Maps a news source type to its drawable, with twitter and twitterQuery sharing one; any
	 * other type gives 0, which makes setTextOrHide add no drawable.
	 */
	private int getIconResId(String type) {
		if(type.equals("twitter")) {
			return R.drawable.ic_news_twitter;
		}
		else if(type.equals("twitterQuery")) {
			return R.drawable.ic_news_twitter;
		}
		else if(type.equals("blog")) {
			return R.drawable.ic_news_blog;
		}
		else if(type.equals("facebook")) {
			return R.drawable.ic_news_facebook;
		}
		else if(type.equals("news") || type.equals("press_release")) {
			return R.drawable.ic_news_pressemitteilung;
		}
		else if(type.equals("instagram")) {
			return R.drawable.ic_news_instagram;
		}
		else if(type.equals("pinterest")) {
			return R.drawable.ic_news_pinterest;
		}
		else if(type.equals("xing")) {
			return R.drawable.ic_news_xing;
		}
		else if(type.equals("youtube")) {
			return R.drawable.ic_news_youtube;
		}
		
		return 0;
	}
	
	/**
	 * resid selects what happens when the URL is empty: 0 hides the view, -1 shows a transparent
	 * image without changing visibility, and any other value shows that drawable. The tag, keyed
	 * by the view's own id, holds the URL last loaded so the same URL is not loaded twice.
	 */
	private void showImage(ImageView view, String url, int resid) {
		if(view != null) {
			if (!TextUtils.isEmpty(url)) {
				if (this.mApplication != null) {
					Object tag = view.getTag(view.getId());
					// On a matching tag neither the image nor the visibility is touched.
					if (tag != null && tag.equals(url)) {
						Log.i("ImageView", "Image already added");
					} else {
						view.setTag(view.getId(), url);
						mApplication.loadLogoInto(url, view);
						view.setVisibility(View.VISIBLE);
					}
				}
			} else {
				// Clearing the tag makes the next non-empty URL load even if it equals the one
				// shown before.
				view.setTag(view.getId(), null);
				if (resid == 0) {
					view.setVisibility(View.GONE);
				} else if(resid == -1) {
					view.setImageResource(android.R.color.transparent);
				} else {
					view.setImageResource(resid);
					view.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	/**
	 * Empty or null text hides the view. Blog and press-release icons are tinted with mTintColor,
	 * other known icons keep their own colours, and in both cases the padding is 15 pixels.
	 * Nothing is changed when mApplication is null.
	 */
	private void setTextOrHide(TextView view, String text, int iconResId) {
		if(view != null && this.mApplication != null) {
			view.setText(text);
			view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
			
			if(iconResId == R.drawable.ic_news_blog || 
					iconResId == R.drawable.ic_news_pressemitteilung) {
				
				view.setCompoundDrawablesWithIntrinsicBounds(
						TintUtils.tintDrawable(mApplication, iconResId, mTintColor), null, null, null);
				
				view.setCompoundDrawablePadding(15);
			} else if(iconResId != 0) {
				view.setCompoundDrawablesWithIntrinsicBounds(
						mApplication.getResources().getDrawable(iconResId), null, null, null);
				
				view.setCompoundDrawablePadding(15);
			}
		}
	}

	/**
	 * Looks up all card views by id once; any of them is null when the inflated layout lacks it,
	 * such as the text views in the filter-button layout, which is why the binding code checks
	 * them.
	 */
	public class ViewHolder extends ListItemViewHolder {
		public final View mView;
		final TextView mTitleView;
		final TextView mSubtitleView;
		final TextView mDescriptionView;
		final TextView mHashtagView;
		final ImageView mIconView;
		final ImageView mPictureView;
		final ImageView mNewsVideoIcon;
		final LinearLayout mFilterButtonView;
		final TextView mFilterButtonText;
		final TextView mUserContentView;
		final ImageView mDownloadIcon;

		public ViewHolder(View view) {
			// Reads the outer adapter's tint colour, so a holder can only be created through an
			// adapter instance.
			super(view, mTintColor);
			mView = view;
			mTitleView       = (TextView)view.findViewById(R.id.title);
			mSubtitleView    = (TextView)view.findViewById(R.id.subtitle);
			mDescriptionView = (TextView)view.findViewById(R.id.description);
			mHashtagView     = (TextView)view.findViewById(R.id.hashtag);
			mIconView        = (ImageView)view.findViewById(R.id.icon);
			mPictureView     = (ImageView)view.findViewById(R.id.picture);
			mNewsVideoIcon   = (ImageView)view.findViewById(R.id.news_video_icon);
			mFilterButtonView = (LinearLayout)view.findViewById(R.id.newsButton);
			mFilterButtonText = (TextView)view.findViewById(R.id.newsButtonText);
			// The filter icon is tinted white once, when the holder is created, not on each bind.
			if(mApplication != null && mFilterButtonText != null) {
				mFilterButtonText.setCompoundDrawablesWithIntrinsicBounds(
						TintUtils.tintDrawable(mApplication, R.drawable.ic_exhibitor_filter, Color.WHITE), null, null, null);
			}
			mUserContentView = (TextView)view.findViewById(R.id.userContent);
			mDownloadIcon = (ImageView)view.findViewById(R.id.downloadIcon);
		}

		@Override
		public String toString() {
			// Relies on the layout having a title view; mTitleView would be null otherwise.
			return super.toString() + " '" + mTitleView.getText() + "'";
		}
	}

	/**
	 * Same URL building as the IListContent overload, for beacon list items.
	 */
	private String getIconUrl(BeaconListItemModel item) {

		String icon = item.getDisplayIconUrl();
		if(mConfig != null) {
			icon = mConfig.buildLogoUrl(icon);
		}

		return icon;
	}

}
