/*
 * Holds fairground display settings: two comma-separated hall id strings and one colour set for
 * each ground plan area type. The hall id strings are split into lists on first access and cached.
 * getColor picks the colour set for a GroundPlan area type. ColorData keeps colour strings with
 * built-in defaults and turns them into ints once, through ParsedColorData; any missing selected
 * or disabled shade is made by blending black into the base colour. The parsed ints are kept until
 * reset() is called.
 */
package com.misalia.messefrankfurt.model;

import android.graphics.Color;
import android.text.TextUtils;

import com.misalia.messefrankfurt.utils.GsonUtils;
import com.misalia.messefrankfurt.utils.TintUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Fairground {

	/**
	 * The two id strings are raw comma-separated input; the list fields below are built from them
	 * on first access and never cleared, so a later change to these strings is not seen.
	 */
	Colors fairgroundColors;
	String activeHallIds;
	String sortedHallIds;

	private List<String> sortedHallIdList;
	private List<String> activeHallIdList;
	
	
	public Fairground() {
		
	}
	
	public List<String> getSortedHallIds() {
		// The list is built once and cached. Arrays.asList gives a fixed-size list, so callers
		// cannot add or remove entries. "a,b" becomes ["a","b"]; TextUtils.split keeps empty
		// parts, so "a,,b" gives three entries. Null or "" gives an immutable empty list.
		if (sortedHallIdList == null) {
			if (!TextUtils.isEmpty(sortedHallIds)) {
				sortedHallIdList = Arrays.asList(TextUtils.split(sortedHallIds, ","));
			} else {
				sortedHallIdList = Collections.emptyList();
			}
		}
		return sortedHallIdList;
	}
	
	public List<String> getActiveHallIds() {
		if (activeHallIdList == null) {
			if (!TextUtils.isEmpty(activeHallIds)) {
				activeHallIdList = Arrays.asList(TextUtils.split(activeHallIds, ","));
			} else {
				activeHallIdList = Collections.emptyList();
			}
		}
		return activeHallIdList;
	}
	
	public Colors getFairgroundColors() {
		return fairgroundColors;
	}
	
	public ColorData getColor(String colorType) {
		// Returns null for a null type, for missing colours, or for an unknown type. For a known
		// type it never returns null, because the Colors getters create a default ColorData.
		if ((colorType != null) && (fairgroundColors != null)) {
			if (GroundPlan.AREA_TYPE_CLEARWAY.equals(colorType)) {
				return fairgroundColors.getClearway();
			} else if (GroundPlan.AREA_TYPE_HALL.equals(colorType)) {
				return fairgroundColors.getHall();
			} else if (GroundPlan.AREA_TYPE_VIA.equals(colorType)) {
				return fairgroundColors.getVia();
			}
		}
		return null;
	}
	
	public boolean isActiveHallId(String hallId) {
		// A null or empty id returns false before the list is built or searched.
		return !TextUtils.isEmpty(hallId) && getActiveHallIds().contains(hallId);
	}
	
	
	/**
	 * Each getter creates a default ColorData when its field was not supplied, so callers always
	 * receive a non-null colour set.
	 */
	public static class Colors {
		private ColorData hall;
		private ColorData clearway;
		private ColorData via;
		
		public Colors() {}
		
		public ColorData getHall() {
			if (hall == null) {
				hall = new ColorData();
			}
			return hall;
		}
		
		public ColorData getClearway() {
			if (clearway == null) {
				clearway = new ColorData();
			}
			return clearway;
		}
		
		public ColorData getVia() {
			if (via == null) {
				via = new ColorData();
			}
			return via;
		}
		
	}
	
	
	public static class ColorData {
		
		/**
		 * Defaults for the base colours when the data does not set them. The selected and disabled
		 * strings have no defaults; ParsedColorData derives them when they are empty.
		 */
		private String fillColor = "#a0a91f";
		private String textColor = "#FFFFFF";
		private String borderColor = "#707030";
		
		private String selectedFillColor;
		private String selectedTextColor;
		
		private String disabledFillColor;
		private String disabledTextColor;
		private String disabledBorderColor;
		
		/**
		 * Transient, so serializers such as Gson skip it; it is rebuilt from the strings on first
		 * use.
		 */
		private transient ParsedColorData parsedColorData;
		
		public ColorData() {}
		
		private ParsedColorData getParsedColorData() {
			if (parsedColorData == null) {
				parsedColorData = new ParsedColorData(this);
			}
			return parsedColorData;
		}
		
		/**
		 * The disabled state wins over selected: enabled=false with selected=true returns the
		 * disabled fill.
		 */
		public int getFillColor(boolean enabled, boolean selected) {
			if (!enabled) {
				return getParsedColorData().disabledFillColor;
			} else if (selected) {
				return getParsedColorData().selectedFillColor;
			} else {
				return getParsedColorData().fillColor;
			}
		}
		
		/**
		 * Writes only into the parsed cache. The string field is unchanged, and the selected and
		 * disabled fills stay derived from the old fill. reset() drops this override.
		 */
		public void setFillColor(int color) {
			getParsedColorData().fillColor = color;
		}
		
		public void reset() {
			// The next getter call rebuilds every int from the strings.
			parsedColorData = null;
		}
		
		public int getTextColor(boolean enabled, boolean selected) {
			if (!enabled) {
				return getParsedColorData().disabledTextColor;
			} else if (selected) {
				return getParsedColorData().selectedTextColor;
			} else {
				return getParsedColorData().textColor;
			}
		}
		
		/**
		 * Borders have no selected variant; only enabled and disabled are told apart.
		 */
		public int getBorderColor(boolean enabled) {
			if (!enabled) {
				return getParsedColorData().disabledBorderColor;
			} else {
				return getParsedColorData().borderColor;
			}
		}
		
	}
	
	
	/**
	 * All eight ints are computed once in the constructor; ColorData reads them directly through
	 * getParsedColorData.
	 */
	private static class ParsedColorData {
		private int fillColor;
		private int selectedFillColor;
		private int disabledFillColor;
		
		private int textColor;
		private int selectedTextColor;
		private int disabledTextColor;
		
		private int borderColor;
		private int disabledBorderColor;

		ParsedColorData(ColorData data) {
			// fill color
			fillColor = GsonUtils.parseColor(data.fillColor);
			if (TextUtils.isEmpty(data.selectedFillColor)) {
				// generate selected color by blending black with fill color (ratio 0.2)
				selectedFillColor = TintUtils.blendColors(Color.BLACK, fillColor, 0.2f);
			} else {
				selectedFillColor = GsonUtils.parseColor(data.selectedFillColor);
			}
			if (TextUtils.isEmpty(data.disabledFillColor)) {
				// generate disabled color by blending black with fill color (ratio 0.5)
				disabledFillColor = TintUtils.blendColors(Color.BLACK, fillColor, 0.5f);
			} else {
				disabledFillColor = GsonUtils.parseColor(data.disabledFillColor);
			}
			
			// text color
			textColor = GsonUtils.parseColor(data.textColor);
			if (TextUtils.isEmpty(data.selectedTextColor)) {
				// generate selected color by blending black with text color (ratio 0.2)
				selectedTextColor = TintUtils.blendColors(Color.BLACK, textColor, 0.2f);
			} else {
				selectedTextColor = GsonUtils.parseColor(data.selectedTextColor);
			}
			if (TextUtils.isEmpty(data.disabledTextColor)) {
				// generate disabled color by blending black with text color (ratio 0.5)
				disabledTextColor = TintUtils.blendColors(Color.BLACK, textColor, 0.5f);
			} else {
				disabledTextColor = GsonUtils.parseColor(data.disabledTextColor);
			}


			// border color
			borderColor = GsonUtils.parseColor(data.borderColor);

			// Unlike fill and text, a missing disabled border is blended at 0.2, the same ratio as
			// the selected shades.
			if (TextUtils.isEmpty(data.disabledBorderColor)){
				disabledBorderColor = TintUtils.blendColors(Color.BLACK, borderColor, 0.2f);
			} else {
				disabledBorderColor = GsonUtils.parseColor(data.disabledBorderColor);
			}

		}
	}

	
}
