/*
 * Describes one entry in a filter list: a filter type constant, a view type constant, a name and
 * optional data such as an id, checked and marked flags, an icon, a date or a map of parallel
 * fairs. Every constructor sets name and displayName to the same value; they differ only in which
 * optional data they fill. Items sort by name through SortUtils. getValue returns the joined
 * active parallel-fair names for parallel-fair items and the stored value otherwise.
 * getTrackingType maps some filter types to fixed label strings.
 */
package com.misalia.messefrankfurt.model;

import android.text.TextUtils;

import com.misalia.messefrankfurt.utils.SortUtils;

import java.util.Date;
import java.util.HashMap;

public class FilterItem implements Comparable<FilterItem> {
		
		/**
		 * Nothing checks that a constructor receives one of these values; getValue and
		 * getTrackingType switch on them.
		 */
		public static final int FILTER_TYPE_NOVELTY 		= 1;
		public static final int FILTER_TYPE_CATEGORY 		= 2;
		public static final int FILTER_TYPE_LOCATION 		= 3;
		public static final int FILTER_TYPE_COUNTRY 		= 4;
		
		public static final int FILTER_TYPE_SPECIAL 		= 5;
		public static final int FILTER_TYPE_PRESS_RELEASE 	= 6;
		public static final int FILTER_TYPE_PROGRAM 		= 7;
		
		public static final int FILTER_TYPE_DAY 			= 8;
		public static final int FILTER_TYPE_PARALLEL_FAIR 	= 9;

		public static final int FILTER_TYPE_DAY_TIME 		= 10;
		public static final int FILTER_TYPE_SESSION_TYPE 	= 11;
		public static final int FILTER_TYPE_SESSION_LOCATION = 12;

		public static final int FILTER_TYPE_COMPANY 		= 13;
		public static final int FILTER_TYPE_CONTACT_COUNTRY = 14;
		public static final int FILTER_TYPE_ZONE 			= 15;
		public static final int FILTER_TYPE_VISITED 		= 16;
		public static final int FILTER_TYPE_NOTE			= 17;
		public static final int FILTER_TYPE_PHOTO			= 18;
		public static final int FILTER_TYPE_APPOINTMENT 	= 19;

		/**
		 * View type values; they are stored and returned as given, with no checks here.
		 */
		public static final int VIEW_TYPE_CATEGORY 	= 0;
		public static final int VIEW_TYPE_PARENT 	= 1;
		public static final int VIEW_TYPE_SELECT 	= 2;

		private boolean marked;
		
		private String id;
		
		
		private final int filterType;
		private final int viewType;
		private final String name;
		/**
		 * Starts equal to name. setDisplayName changes only this label; compareTo still sorts by
		 * name.
		 */
		private String displayName;
		
		private String value;
		

		private String icon;
		
		private Date date;
		private boolean checked;
		/**
		 * Stored by reference and read only by getParallelFairValue and getParallelFairs.
		 */
		private HashMap<String, ParallelFairFilterModel> parallel_fairs;
		
		
		public FilterItem(String name, int viewType, int filterType) {
			this.name = name;
			this.displayName = name;
			this.viewType = viewType;
			this.filterType = filterType;
		}
		public FilterItem(String name, int viewType, int filterType, String id) {
			this.name = name;
			this.displayName = name;
			this.viewType = viewType;
			this.filterType = filterType;
			this.id = id;
		}
		
		public FilterItem(String name, int viewType, int filterType, HashMap<String, ParallelFairFilterModel> parallel_fairs) {
			this.name = name;
			this.displayName = name;
			this.viewType = viewType;
			this.filterType = filterType;
			this.parallel_fairs = parallel_fairs;
		}
		
		public FilterItem(String name, int viewType, int filterType, Date date) {
			this.name = name;
			this.displayName = name;
			this.viewType = viewType;
			this.filterType = filterType;
			this.date = date;
		}
		public FilterItem(String name, int viewType, int filterType, String id, boolean checked) {
			this.name = name;
			this.displayName = name;
			this.viewType = viewType;
			this.filterType = filterType;
			this.id = id;
			this.checked = checked;
		}

		public FilterItem(String name, int viewType, int filterType, String id, boolean checked, boolean marked) {
			this.name = name;
			this.marked = marked;
			this.displayName = name;
			this.viewType = viewType;
			this.filterType = filterType;
			this.id = id;
			this.checked = checked;
		}

		/**
		 * Delegates to the five-argument constructor, then adds the icon; marked stays false.
		 */
		public FilterItem(String name, int viewType, int filterType, String id, boolean checked, String icon) {
			this(name, viewType, filterType, id, checked);
			this.icon = icon;
		}
		
		public void setDisplayName(String displayName) {
			this.displayName = displayName;
		}
		
		public String getDisplayName() {
			return displayName;
		}
		
		public String getId() {
			return id;
		}
		
		public HashMap<String, ParallelFairFilterModel> getParallelFairs() {
			return parallel_fairs;
		}
		
		public int getViewType() {
			return viewType;
		}
		
		public int getFilterType() {
			return filterType;
		}
		
		public String getName() {
			return name;
		}
		
		public void setValue(String value) {
			this.value = value;
		}
		
		public String getValue() {
			// For parallel-fair items, any value given through setValue is ignored; the result is
			// rebuilt from the map on each call.
			if (filterType == FILTER_TYPE_PARALLEL_FAIR) {
				return getParallelFairValue();
			}
			return value;
		}
		
		public String getIcon() {
			return icon;
		}
		
		public Date getDate() {
			return date;
		}
		
		public void setChecked(boolean value) {
			checked = value;
		}

		public boolean isChecked() {
			return checked;
		}

		public void setMarked(boolean value) {
			marked = value;
		}

		public boolean isMarked() {
			return marked;
		}

		@Override
		public int compareTo(FilterItem o) {
	        // A null item, or one without a name, sorts before this one.
	        if (o == null || o.name == null) {
	        	return 1;
	        }
	        return SortUtils.compareTextNormalized(name, o.name);
	    }

		/**
		 * Types not listed here, such as novelty, press release or session types, return an empty
		 * string.
		 */
		public String getTrackingType() {
			switch (filterType) {
				case FilterItem.FILTER_TYPE_COUNTRY:
					return "country";
				case FilterItem.FILTER_TYPE_LOCATION:
					return "location";
				case FilterItem.FILTER_TYPE_CATEGORY:
					return "productgroup";
				case FilterItem.FILTER_TYPE_DAY:
					return "day";
				case FilterItem.FILTER_TYPE_PROGRAM:
					return "program";
				case FilterItem.FILTER_TYPE_SPECIAL:
					return "specialinterests";
				case FilterItem.FILTER_TYPE_PARALLEL_FAIR:
					return "parallelfair";
				case FilterItem.FILTER_TYPE_ZONE:
					return "zone";
				default:
					return "";

			}
		}

		/**
		 * @return the string of parallel_fair values without selected parent 
		 */
		public String getParallelFairValue() {
			// Appends ", " after each qualifying name and then cuts the last two characters. For
			// example, entries A and B give "A, B, " and then "A, B". The order follows HashMap
			// iteration. A null map, or no qualifying entry, returns "".
			String parallelFairsValue = "";
			if (parallel_fairs != null) {
				for (ParallelFairFilterModel filter : parallel_fairs.values()) {
					if (filter.isActive() && !filter.isActiveFair()) {
						parallelFairsValue += filter.getName() +", ";
					}
				}
				if (!TextUtils.isEmpty(parallelFairsValue)) {
					parallelFairsValue = parallelFairsValue.substring(0, parallelFairsValue.length() - 2);
				}
			}
			return parallelFairsValue;
		}
		
		/**
		 * Callback for reacting to a tapped filter item.
		 */
		public interface OnClickListener {
			void onFilterItemClick(FilterItem item);
		}
	}
