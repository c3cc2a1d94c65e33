/*
 * Holds an ordered list of news pages for a fragment pager, each with a title, tracking key,
 * filter-button flag, news list and a lazily created list fragment. addNewsPage registers or
 * updates pages by title, and getItem builds a page's fragment on first request and tells it at
 * which row pull-to-refresh sits.
 */
package com.misalia.messefrankfurt.ui.adapter;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.misalia.messefrankfurt.model.INews;
import com.misalia.messefrankfurt.ui.fragment.AbstractBaseFragment;
import com.misalia.messefrankfurt.ui.fragment.NewsListFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NewsViewPagerAdapter extends FragmentStatePagerAdapter {
	
	private final ArrayList<NewsPage> mPages = new ArrayList<>();

	public NewsViewPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public AbstractBaseFragment getItem(int position) {
		NewsPage page = mPages.get(position);
		// The fragment is cached on the page, so later getItem calls for the same position return
		// the same instance with its news already set.
		if(page.fragment == null) {
			page.fragment = NewsListFragment.newInstance();
			page.fragment.setNews(page);
		}
		
		// A page with a filter button has that button as row 0, so pull-to-refresh is placed at
		// row 1; otherwise at row 0.
		int pullToRefreshPosition = page != null && page.hasFilterButton() ? 1 : 0;
		
		page.fragment.setPullToRefreshPosition(pullToRefreshPosition);

		return page.fragment;
	}

	@Override
	public int getCount() {
		return mPages.size();
	}
	
	/**
	 * Titles act as keys and must be non-null: an existing title keeps its list, fragment and
	 * tracking key and only takes the new filter flag. A new page starts with an empty list and is
	 * appended at the end.
	 */
	public NewsPage addNewsPage(String title, String trackingKey, boolean filterButton) {
		
		for(NewsPage np : mPages) {
			if(title.equals(np.title)) {
				np.filterButton = filterButton;
				return np;
			}
		}
		
		NewsPage np = new NewsPage(Collections.<INews>emptyList(), title, trackingKey, filterButton);
		
		mPages.add(np);
		
		return np;
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		if (mPages != null) {
			// Positions outside the page list fall back to the superclass title.
			if (position >= 0 && position < mPages.size()) {
				NewsPage np = mPages.get(position);

				return np.title;
			}
		}

		return super.getPageTitle(position);
	}
	
	public static class NewsPage {

		protected List<INews> newsList;
		protected String title;
		private final String trackingKey;
		protected boolean filterButton;
		public NewsListFragment fragment;

		public NewsPage(List<INews> list, String page, String trackingKey, boolean filterButton) {
			super();

			this.newsList      = list;
			this.title         = page;
			this.trackingKey   = trackingKey;
			this.filterButton  = filterButton;
		}

		public List<INews> getNewsList() {
			return newsList;
		}
		
		public boolean hasFilterButton() {
			return filterButton;
		}

		public String getTitle() {
			return title;
		}

		public void setNewsList(List<INews> newsList) {
			this.newsList = newsList;
		}

		public String getTrackingKey() {
			return trackingKey;
		}

	}

}
