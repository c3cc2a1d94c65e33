/*
 * Binds one RecyclerView row to an IListContent item. The tag icons, arrow and progress spinner
 * are tinted with a highlight color given at construction. Views are looked up by id and most are
 * null-checked before use, so a layout may leave them out. The bindToItem overloads set texts,
 * per-type styling and a click handler that reports to an IListContent.OnClickListener.
 * setFavorite and setFavoriteImageResource then toggle the favorite star and info icons, and each
 * icon group's container shows only when one of its icons is visible.
 */
package com.misalia.messefrankfurt.model;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.misalia.messefrankfurt.R;
import com.misalia.messefrankfurt.utils.GsonUtils;
import com.misalia.messefrankfurt.utils.HallMapper;
import com.misalia.messefrankfurt.utils.TintUtils;

public class ListItemViewHolder extends RecyclerView.ViewHolder {

	/**
	 * Zero means no color; because 0 is also fully transparent black, that color cannot be passed
	 * as a real ad-label or highlight color.
	 */
	public static final int NO_COLOR = 0;

	/**
	 * Row kinds passed as bindToItem's type; TOP_CONTENT, TOP_PRODUCT and SORT_BUTTON get extra
	 * styling there.
	 */
	public static final int VIEW_TYPE_TOP_CONTENT = 1;
	public static final int VIEW_TYPE_LOADING = 2;
	public static final int VIEW_TYPE_SORT_BUTTON = 3;
	public static final int VIEW_TYPE_CONTENT = 4;
	public static final int VIEW_TYPE_TOP_HALL = 5;
	public static final int VIEW_TYPE_TOP_PRODUCT = 6;

	public final TextView mTitleView;
	public final TextView mSubtitleView;
	public final TextView mAdLabelView;

	public final ImageView mIconImage;
	public final ImageView mBadgeIcon;
	public final ImageView mFavoriteImage;

	private final LinearLayout mTagLayout;
	private final LinearLayout mInfoLayout;

	private final ImageView mDownloadTag;
	private final ImageView mVideoTag;
	private final ImageView mPressReleaseTag;
	private final ImageView mJobOfferTag;
	private final ImageView mProductLinkTag;
	private final ImageView mWebShopTag;
	private final ImageView mAppointmentTag;
	private final ImageView mNoteTag;
	private final ImageView mPhotoTag;
	private final ImageView mVisitedTag;

	private final ColorFilter mHighlightColorFilter;
	private final ProgressBar mProgressBar;
	private final int mHighlightColor;

	public final View mView;
	/**
	 * Set by callers; none of the bindToItem overloads assign it.
	 */
	public IListContent mItem;

	public ListItemViewHolder(View view, int highlightColor) {
		super(view);
		mHighlightColor = highlightColor;
		mHighlightColorFilter = new PorterDuffColorFilter(mHighlightColor, PorterDuff.Mode.SRC_ATOP);
		mView = view;
		mTitleView = (TextView)  view.findViewById(R.id.title);
		mSubtitleView = (TextView)  view.findViewById(R.id.subtitle);
		mAdLabelView = (TextView)  view.findViewById(R.id.adLabel);
		mIconImage = (ImageView) view.findViewById(R.id.icon);
		mBadgeIcon = (ImageView) view.findViewById(R.id.badgeIcon);
		mFavoriteImage = (ImageView) view.findViewById(R.id.favoriteStar);
		mTagLayout = (LinearLayout) view.findViewById(R.id.tagLayout);
		mInfoLayout = (LinearLayout) view.findViewById(R.id.infoLayout);
		mDownloadTag = (ImageView) view.findViewById(R.id.downloadTag);
		// Tag icons are tinted once here, so later binds only toggle their visibility.
		TintUtils.tintImage(mDownloadTag, mHighlightColor);
		mVideoTag = (ImageView) view.findViewById(R.id.videoTag);
		TintUtils.tintImage(mVideoTag, mHighlightColor);
		mPressReleaseTag = (ImageView) view.findViewById(R.id.pressReleaseTag);
		TintUtils.tintImage(mPressReleaseTag, mHighlightColor);
		mJobOfferTag = (ImageView) view.findViewById(R.id.jobOfferTag);
		TintUtils.tintImage(mJobOfferTag, mHighlightColor);
		mProductLinkTag = (ImageView) view.findViewById(R.id.productLinkTag);
		TintUtils.tintImage(mProductLinkTag, mHighlightColor);
		mWebShopTag = (ImageView) view.findViewById(R.id.webShopTag);
		TintUtils.tintImage(mWebShopTag, mHighlightColor);
		mAppointmentTag= (ImageView) view.findViewById(R.id.appointmentTag);
		TintUtils.tintImage(mAppointmentTag, mHighlightColor);
		mNoteTag= (ImageView) view.findViewById(R.id.noteTag);
		TintUtils.tintImage(mNoteTag, mHighlightColor);
		mPhotoTag= (ImageView) view.findViewById(R.id.photoTag);
		TintUtils.tintImage(mPhotoTag, mHighlightColor);
		mVisitedTag = (ImageView) view.findViewById(R.id.visitedTag);
		TintUtils.tintImage(mVisitedTag, mHighlightColor);
		ImageView arrow = (ImageView) view.findViewById(R.id.arrowRight);
		TintUtils.tintImage(arrow, mHighlightColor);
		mProgressBar = (ProgressBar) view.findViewById(R.id.list_progress);
		if (mProgressBar != null && mProgressBar.getIndeterminateDrawable() != null) {
			// SRC_IN keeps the spinner's shape and replaces its color with the highlight color.
			mProgressBar.getIndeterminateDrawable().setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public String toString() {
		// Appends the bound title text in quotes, or empty quotes when the layout has no title
		// view.
		return super.toString() + " '" + (mTitleView != null ? mTitleView.getText().toString() : "") + "'";
	}

	public void bindToItem(final IListContent item, final int type, final IListContent.OnClickListener listener, boolean secondPage) {
		// Binds with no ad label, so Exhibitor rows get their ad label set INVISIBLE.
		bindToItem(item, type, listener, secondPage, null, NO_COLOR, NO_COLOR);
	}

	/**
	 * Favorite-list variant: sets the title and, only for a SpecialListContent whose content type
	 * is "FAVORITE", a location subtitle; otherwise the subtitle keeps its earlier text.
	 */
	public void bindToItem(final IListContent item, final int type, final IListContent.OnClickListener listener,
	                       String hall, Context context) {
		if (mTitleView != null) {
			mTitleView.setText(item.getDisplayTitle());
		}
		if (mSubtitleView != null && item instanceof SpecialListContent && item.getContentType().equals("FAVORITE")) {
			Exhibitor.Location location = ((SpecialListContent) item).getLocation();
			String partialHall = location.getHall();
			String booth = location.getBooth();
			// Builds mapped hall name, extra hall text and booth, each followed by a space only
			// when present. For example, partial hall "3", hall "Level 1" and booth "C10" give
			// HallMapper's name for "3" followed by " Level 1 C10". With no booth, a trailing
			// space remains.
			String context_hall = "";
			if (!TextUtils.isEmpty(partialHall)) {
				context_hall = HallMapper.getHallName(context, partialHall) + " ";
			}
			if (!TextUtils.isEmpty(hall)) {
				context_hall += hall + " ";
			}
			String subTitle = context_hall;
			if (!TextUtils.isEmpty(booth)) {
				subTitle += booth;
			}
			mSubtitleView.setText(subTitle);
		}
		mView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Notify the listener that an item has been selected.
				if (listener != null) {
					// Unlike the main overload, this reports the item itself, never its wrapped
					// item.
					listener.onListContentClick(item);
				}
			}
		});
	}

	public void bindToItem(final IListContent item, final int type, final IListContent.OnClickListener listener,
	                       boolean secondPage, String adLabel, int adLabelFgColor, int adLabelBgColor) {
		// A null item binds nothing, so the recycled row keeps its previous texts and click
		// handler.
		if (item != null) {
			if (mTitleView != null) {
				mTitleView.setText(item.getDisplayTitle());
			}
			if (mSubtitleView != null) {
				String text = item.getDisplaySubTitle();
				mSubtitleView.setText(text);
			}
			// On the second page, Hall rows get the highlight title color and a visible star;
			// otherwise they get a fixed dark gray and no star. This branch needs the layout to
			// have a title view.
			if (item instanceof Hall) {
				if (secondPage) {
					mTitleView.setTextColor(mHighlightColor);
					if (mFavoriteImage != null) {
						mFavoriteImage.setVisibility(View.VISIBLE);
					}
				} else {
					mTitleView.setTextColor(GsonUtils.parseColor("#2c2c2c"));
					if (mFavoriteImage != null) {
						mFavoriteImage.setVisibility(View.GONE);
					}
				}
			}
			if (mAdLabelView != null && item instanceof Exhibitor) {
				// The label shows only with text and two non-zero colors; INVISIBLE rather than
				// GONE keeps its space in the layout.
				if (adLabel != null && adLabelFgColor != NO_COLOR && adLabelBgColor != NO_COLOR) {
					mAdLabelView.setText(adLabel);
					mAdLabelView.setTextColor(adLabelFgColor);
					mAdLabelView.setBackgroundColor(adLabelBgColor);
					mAdLabelView.setVisibility(View.VISIBLE);
				} else {
					mAdLabelView.setVisibility(View.INVISIBLE);
				}

				Exhibitor exhibitor = (Exhibitor) item;
				showTags(exhibitor);
			}
			// Runs after the Exhibitor block, so top rows always show the label with a highlight
			// background, overriding any adLabelBgColor.
			if (VIEW_TYPE_TOP_CONTENT == type) {
				mView.setActivated(type == VIEW_TYPE_TOP_CONTENT);
				if (mAdLabelView != null) {
					mAdLabelView.setVisibility(type == VIEW_TYPE_TOP_CONTENT ? View.VISIBLE : View.GONE);
					if (mHighlightColor != NO_COLOR) {
						mAdLabelView.setBackgroundColor(mHighlightColor);
					}
				}
				// Top content can wrap another item; its tags then come from the wrapped
				// Exhibitor.
				IListContent subItem = item.getItem();
				if(subItem instanceof Exhibitor) {
					Exhibitor subExhibitor = (Exhibitor) subItem;
					showTags(subExhibitor);
				}
			} else if (VIEW_TYPE_TOP_PRODUCT == type) {
				mView.setActivated(type == VIEW_TYPE_TOP_PRODUCT);
				if (mAdLabelView != null) {
					mAdLabelView.setVisibility(type == VIEW_TYPE_TOP_PRODUCT ? View.VISIBLE : View.GONE);
					if (mHighlightColor != NO_COLOR) {
						mAdLabelView.setBackgroundColor(mHighlightColor);
					}
				}
			} else if (VIEW_TYPE_SORT_BUTTON == type) {
				if (mSubtitleView != null) {
					// Reads the subtitle just set from getDisplaySubTitle and hides it when empty.
					boolean showSortText = mSubtitleView.getText().length() > 0;
					mSubtitleView.setVisibility(showSortText ? View.VISIBLE : View.GONE);
				}
				if (mHighlightColor != NO_COLOR) {
					// Highlight background with a white dropdown arrow placed in the title's
					// right-hand compound drawable slot.
					mTitleView.setBackgroundColor(mHighlightColor);
					Drawable dropdown = TintUtils.tintDrawable(mTitleView.getContext(), R.drawable.ic_list_dropdown, Color.WHITE);
					mTitleView.setCompoundDrawablesWithIntrinsicBounds(null, null, dropdown, null);
				}
			}
			mView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Notify the listener that an item has been selected.
					if (listener != null) {
						// Forwards the wrapped item when one exists, so a wrapper row opens the
						// underlying content.
						IListContent actual = item.getItem() != null ? item.getItem() : item;
						listener.onListContentClick(actual);
					}
				}
			});
		}
	}

	/**
	 * Each tag icon is made visible or gone, and the OR records whether any is shown. For example,
	 * with only hasVideo true the tag row still shows. mTagLayout is not null-checked, so layouts
	 * used for Exhibitor rows need it.
	 */
	private void showTags(Exhibitor exhibitor) {
		boolean show = false;
		show |= setImageVisible(mDownloadTag, exhibitor.hasDownloads());
		show |= setImageVisible(mJobOfferTag, exhibitor.hasJobOffer());
		show |= setImageVisible(mPressReleaseTag, exhibitor.hasPressRelease());
		show |= setImageVisible(mProductLinkTag, exhibitor.hasProduct());
		show |= setImageVisible(mVideoTag, exhibitor.hasVideo());
		show |= setImageVisible(mWebShopTag, exhibitor.hasWebShop());
		mTagLayout.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * The star is activated and tinted when showFavorite is true and cleared otherwise; the info
	 * row shows only if at least one of the four info icons is visible.
	 */
	public void setFavorite(boolean showFavorite, boolean showAppointment, boolean showNote, boolean showPhoto, boolean showVisited, View.OnClickListener favListener) {
		setImageActive(mFavoriteImage, mHighlightColor, showFavorite, favListener);
		boolean show = setImageVisible(mAppointmentTag, showAppointment);
		show |= setImageVisible(mNoteTag, showNote);
		show |= setImageVisible(mPhotoTag, showPhoto);
		show |= setImageVisible(mVisitedTag, showVisited);
		if (mInfoLayout != null) {
			mInfoLayout.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Swaps the star image, then always marks it active with the given color and listener.
	 */
	public void setFavoriteImageResource(int imageResId, int highlightColor, View.OnClickListener listener) {
		if (mFavoriteImage != null) {
			mFavoriteImage.setImageResource(imageResId);
		}
		setImageActive(mFavoriteImage, highlightColor, true, listener);
	}

	/**
	 * Returns true only when the view exists and was made visible, so a missing view never causes
	 * its container to show.
	 */
	private boolean setImageVisible(ImageView image, boolean visible) {
		if (image != null) {
			image.setVisibility(visible ? View.VISIBLE : View.GONE);
			return visible;
		}
		return false;
	}

	/**
	 * setColorFilter with an int tints in SRC_ATOP mode, and null removes the tint; the click
	 * listener is replaced on every call.
	 */
	private void setImageActive(ImageView view, int highlightColor, boolean active, View.OnClickListener listener) {
		if (view != null) {
			view.setActivated(active);
			if (active) {
				view.setColorFilter(highlightColor);
			} else {
				view.setColorFilter(null);
			}
			view.setOnClickListener(listener);
		}
	}
}
