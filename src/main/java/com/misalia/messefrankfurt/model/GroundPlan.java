/*
 * Models the fairground map: a frame in plan units, a list of areas and two geographic corners
 * given as "lat,lng" strings. The corners are parsed into doubles when first needed, with -1
 * meaning not yet parsed. locationToPoint maps a device Location linearly into the frame and
 * returns null outside the corner rectangle. Each Area turns its coordinate strings into cached
 * Paths for drawing and Polygons for hit testing. setAllActiveHalls gives every area the halls
 * whose areaId equals its id.
 */
package com.misalia.messefrankfurt.model;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;
import android.text.TextUtils;

import com.misalia.messefrankfurt.utils.GsonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GroundPlan {
	/**
	 * Divisor in meterToDegree for turning a distance in meters into degrees.
	 */
	private static final float constMeterPerDegree = 71377.77f;
	
	public static final String AREA_TYPE_HALL = "hall";
	public static final String AREA_TYPE_CLEARWAY = "clearway";
	public static final String AREA_TYPE_VIA = "via";

	private List<Area> areas;
	private Frame frame;
	private String topLeft;
	private String bottomRight;

	/**
	 * Transient and preset to -1, which createLatitudeLongitude treats as "not parsed yet".
	 */
	private transient double topLeftLatitude = -1;
	private transient double topLeftLongitude = -1;
	private transient double bottomRightLatitude = -1;
	private transient double bottomRightLongitude = -1;

	private transient PointF locationCenter;

	public GroundPlan() {
		
	}

	public Frame getFrame() {
		if (frame == null) {
			frame = new Frame();
		}
		return frame;
	}

	/**
	 * All four values must be above zero, so a corner left at -1 (a missing string or one with
	 * fewer than two parts) or any non-positive coordinate reports false.
	 */
	public boolean isLocationEnabled() {
		createLatitudeLongitude();
		return (topLeftLatitude > 0) && (topLeftLongitude > 0) && 
				(bottomRightLatitude > 0) && (bottomRightLongitude > 0);
	}

	private void createLatitudeLongitude() {
		// Parses each corner only while both of its values are still -1. For example, "10.5,20.25"
		// gives latitude 10.5 and longitude 20.25.
		if ((topLeft != null) && (topLeftLatitude == -1) && (topLeftLongitude == -1)) {
			final String[] splitted = TextUtils.split(topLeft, ",");
			if ((splitted != null) && (splitted.length > 1)) {
				topLeftLatitude = GsonUtils.parseDouble(splitted[0]);
				topLeftLongitude = GsonUtils.parseDouble(splitted[1]);
			}
		}
		if ((bottomRight != null) && (bottomRightLatitude == -1) && (bottomRightLongitude == -1)) {
			final String[] splitted = TextUtils.split(bottomRight, ",");
			if ((splitted != null) && (splitted.length > 1)) {
				bottomRightLatitude = GsonUtils.parseDouble(splitted[0]);
				bottomRightLongitude = GsonUtils.parseDouble(splitted[1]);
			}
		}
	}

	public boolean isLocationOnPlan(Location location) {
		return locationToPoint(location) != null;
	}

	public PointF locationToPoint(Location location) {
		// The first call allocates the point and parses the corners. The same PointF is returned
		// on every call, so a caller must copy it before calling again.
		if (locationCenter == null) {
			locationCenter = new PointF();
			createLatitudeLongitude();
		}
		
		final double lat = location.getLatitude();
		final double lng = location.getLongitude();
		
		final double top = topLeftLatitude;
		final double left = topLeftLongitude;
		
		final double bottom = bottomRightLatitude;
		final double right = bottomRightLongitude;
		
		// Linear fraction across the corner box. For example, left=10, right=12 and lng=10.5 give
		// x=0.25; in a frame 800 wide that is 200. y grows from the top corner toward the bottom
		// corner. If the corners were never parsed, right-left is 0, x becomes infinite or NaN,
		// the check below fails and null is returned.
		final double x = (lng - left) / (right - left);
		final double y = (lat - top) / (bottom - top);

		// Bounds are inclusive, so a point exactly on an edge counts as on the plan.
		if ((x >= 0) && (x <= 1) && (y >= 0) && (y <= 1)) {
			locationCenter.set((float)(x * getFrame().getWidth()), (float)(y * getFrame().getHeight()));
			return locationCenter;
		}
		return null;
	}

	public float meterToDegree(float meters) {
		// Divides by the longitude span of the plan. It reads the fields directly, without
		// parsing, so they must already have been parsed by isLocationEnabled or locationToPoint.
		return (float) ((meters / constMeterPerDegree)/(bottomRightLongitude - topLeftLongitude));
	}

	public List<Area> getAreas() {
		return areas != null ? areas : Collections.<Area>emptyList();
	}

	public void setAllActiveHalls(List<Hall> activeHalls) {
		// With a null list or no areas nothing changes, and each area keeps its previous
		// activeHalls, which may still be null.
		if ((activeHalls != null) && (areas != null)) {
			for (final Area area : areas) {
				area.setActiveHalls(activeHalls);
			}
		}
	}


	/**
	 * Integer plan bounds; right and bottom are derived from left and top plus the size.
	 */
	public static class Frame {
		private int left;
		private int top;
		private int width;
		private int height;
		
		public Frame() {
			
		}

		public int getLeft() {
			return left;
		}
		
		public int getTop() {
			return top;
		}
		
		public int getWidth() {
			return width;
		}
		
		public int getHeight() {
			return height;
		}
		
		public int getRight() {
			return left + width;
		}

		public int getBottom() {
			return top + height;
		}
	}
	
	
	public static class Area {
		private String id;
		private String type;
		private List<String> touchArea;
		private List<String> drawArea;
		private List<AreaText> text;
		
		private List<Path> drawPaths;
		private List<Polygon> touchPaths;
		/**
		 * Stays null until setActiveHalls runs; getActiveHalls returns it as is, so
		 * hasEnabledHalls needs that call first.
		 */
		public transient List<Hall> activeHalls;
		private static RectF rect;
		

		public String getId() {
			return id;
		}
		
		public String getType() {
			return type;
		}
		
		public List<String> getTouchArea() {
			return touchArea != null ? touchArea : Collections.<String>emptyList();
		}
		
		public List<AreaText> getText() {
			return text != null ? text : Collections.<AreaText>emptyList();
		}
		
		public List<Path> getDrawPaths() {
			// Prefers drawArea and falls back to touchArea. If both are null, nothing is cached
			// and null is returned, and the next call tries again.
			if (drawPaths == null) {
				if (drawArea != null) {
					drawPaths = toPathList(drawArea);
				} else if (touchArea != null) {
					drawPaths = toPathList(touchArea);
				}
			}
			return drawPaths;
		}
		
		public List<Polygon> getTouchPolygons() {
			if (touchPaths == null) {
				// A null touchArea gives an empty list, which is cached.
				touchPaths = toPolygonList(touchArea);
			}
			return touchPaths;
		}
		
		private List<Polygon> toPolygonList(List<String> areaList) {
			final List<Polygon> list = new ArrayList<Polygon>();
			if (areaList != null) {
				for (String area : areaList) {
					list.add(new Polygon(area));
				}
			}
			return list;
		}
		
		private List<Path> toPathList(List<String> areaList) {
			if ((areaList == null) || areaList.isEmpty()) {
				return Collections.emptyList();
			} else {
				final PointF tmpPoint = new PointF();
				final List<Path> list = new ArrayList<Path>();
				for (final String area : areaList) {
					final Path path = new Path();
					// Each area string is a space-separated list of points, parsed by
					// Polygon.parsePoint into one reused PointF. The first point starts the path,
					// each later point adds a line, and close() joins the last point back to the
					// first.
					final String[] coord = TextUtils.split(area, " ");
					for (final String xy : coord) {
						Polygon.parsePoint(xy, tmpPoint);
						if (path.isEmpty()) {
							path.moveTo(tmpPoint.x, tmpPoint.y);
						} else {
							path.lineTo(tmpPoint.x, tmpPoint.y);
						}
					}
					path.close();
					list.add(path);
				}
				return list;
			}
		}
		
		
		public boolean hasEnabledHalls() {
			return !getActiveHalls().isEmpty();
		}
		
		public List<Hall> getActiveHalls() {
			return activeHalls;
		}

		public boolean hitTest(float x, float y) {
			// Returns true as soon as any touch polygon contains the point.
			List<Polygon> paths = getTouchPolygons();
			if (paths != null) {
				for (Polygon polygon : paths) {
					if (polygon.hitTest(x, y)) {
						return true;
					}
				}
			}
			return false;
		}
		
		public void setActiveHalls(List<Hall> halls) {
			// Replaces the list on each call. TextUtils.equals treats two nulls as equal, so a
			// null id collects halls with a null areaId.
			activeHalls = new ArrayList<Hall>();
			if (halls != null) {
				for (final Hall hall : halls) {
					if (TextUtils.equals(id, hall.areaId)) {
						activeHalls.add(hall);
					}
				}
			}
		}
	}

	public static class AreaText {
		private String position;
		private String text;
		private float size;
		private float rotate;
		
		public String getPosition() {
			return position;
		}
		
		public String getText() {
			return text;
		}
		
		public float getSize() {
			// A size of zero or less, including one never set, falls back to 15.
			return size <= 0 ? 15f : size;
		}
		
		public float getRotate() {
			return rotate;
		}
		
		private transient PointF point;
		
		private PointF getPoint() {
			// Parsed from position on first use and cached.
			if (point == null) {
				point = Polygon.parsePoint(position);
			}
			return point; 
		}
		
		public float getX() {
			return getPoint().x;
		}
		
		public float getY() {
			return getPoint().y;
		}
	}
}
