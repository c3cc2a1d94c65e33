/*
 * A hall as list content: the content type is "HALL" and the id also serves as its section. It
 * holds a HallPlan that maps booth-plan coordinates to display pixels. HallPlan builds a Matrix on
 * first use from its viewport, background size, display width and booth offset, and computes the
 * display size and background frame at the same time. updateViewPort replaces the viewport with
 * the bounds of the given points and rebuilds the matrix.
 */
package com.misalia.messefrankfurt.model;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;

import java.util.List;

public class Hall extends AbstractBaseModel {

	public static final String TAG = "HALL";
	
	String id;
	String title;
	String areaId;
	HallPlan plan;

	public Hall() {
		
	}

	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getAreaId() {
		return areaId;
	}
	
	public HallPlan getPlan() {
		return plan;
	}
	
	@Override
	public String getContentType() {
		return TAG;
	}

	@Override
	public String getDisplayTitle() {
		return title; 
	}

	@Override
	public String getId() {
		return id; 
	}

	@Override
	public String getSection() {
		return id;
	}
	
	public Matrix getTransformation() {
		return (plan != null) ? plan.getTransformation() : null;
	}
	
	public void updateViewPort(List<PointF> points) {
		// Does nothing when there is no plan or no points.
		if ((plan != null) && (points != null)) {
			final Polygon polygon = new Polygon(points);
			final RectF boothPlanSize = polygon.getBounds();
			if (boothPlanSize != null) {
				final RectF newFrame = new RectF();
				final PointF offset = Polygon.parsePoint(plan.boothOffset);

				// x is shifted by the booth offset. y is mirrored around offset.y so it matches
				// the flipped y axis of the transformation. For example, with offset.y=100, top=10
				// and height=20, the new top is 100-30=70 and the bottom is 90.
				newFrame.left = offset.x + boothPlanSize.left; 
				newFrame.right = newFrame.left + boothPlanSize.width();
				newFrame.top = offset.y - (boothPlanSize.top + boothPlanSize.height()); 
				newFrame.bottom = newFrame.top + boothPlanSize.height();

				plan.viewPort = new ViewPort(newFrame);
				// Clearing the matrix makes getTransformation rebuild it, together with
				// displaySize and backgroundFrame, from the new viewport.
				plan.transform = null;
				plan.getTransformation();
			}
		}
	}

	public static class ViewPort {
		private String size;
		private String offset;
		private RectF frame;
		
		public ViewPort() {
			
		}
		
		public ViewPort(RectF frame) {
			this.frame = frame;
		}
		
		public ViewPort(String size) {
			this.size = size;
		}
		
		/**
		 * A frame passed to the constructor is used as is; otherwise it is built from the offset
		 * and size point strings and cached.
		 */
		public RectF getFrame() {
			if (frame == null) {
				final PointF offsetPoint = Polygon.parsePoint(offset);
				final PointF viewPortSize = Polygon.parsePoint(size);
				frame = new RectF(offsetPoint.x, offsetPoint.y, 
							  offsetPoint.x + viewPortSize.x, 
							  offsetPoint.y + viewPortSize.y);
			}
			return frame;
		}
		
		public float width() {
			return getFrame().width();
		}

		public float height() {
			return getFrame().height();
		}
	}
	
	public static class HallPlan {
		private String backgroundSize;
		private String backgroundUrl;
		
		private String backgroundImage; 
		private int displayWidth;
		private ViewPort viewPort;
		
		private transient Matrix transform;
		
		private transient RectF backgroundFrame;
		private transient PointF displaySize;
		
		private String boothOffset;
		
		public HallPlan() {
			
		}
		
		public String getBackgroundUrl(String remoteBaseUrl) {
			// If either the base URL or the image name is empty, falls back to the stored
			// backgroundUrl; otherwise returns "base/image".
			if (TextUtils.isEmpty(remoteBaseUrl) || TextUtils.isEmpty(backgroundImage)) {
				return backgroundUrl; // old 
			} else {
				return String.format("%s/%s", remoteBaseUrl, backgroundImage);
			}
		}

		public String getBackgroundSize() {
			// Used when the data gives no background size; it also sets the default viewport and
			// the scale.
			return backgroundSize != null ? backgroundSize : "244.8,160.1";
		}
		
		public int getDisplayWidth() {
			// Zero means unset and gives 1700 pixels.
			return (displayWidth == 0) ? 1700 : displayWidth; // default display width
		}
		
		public ViewPort getViewPort() {
			if (viewPort == null) {
				viewPort = new ViewPort(getBackgroundSize());
			}
			return viewPort;
		}
		
		/**
		 * displaySize is filled only as a side effect of getTransformation.
		 */
		public PointF getDisplaySize() {
			if (displaySize == null) {
				getTransformation();
			}
			return displaySize;
		}
		
		public RectF getBackgroundFrame() {
			if (backgroundFrame == null) {
				getTransformation();
			}
			return backgroundFrame;
		}
		
		public Matrix getTransformation() {
			if (transform == null) {

				final ViewPort viewport = getViewPort();
				final RectF viewportFrame = viewport.getFrame();
				final PointF original = Polygon.parsePoint(getBackgroundSize());
				// Maps the background width onto the display width; with both defaults the scale
				// is 1700/244.8, about 6.94.
				final float scale = getDisplayWidth() / original.x;

				displaySize = new PointF(viewportFrame.width() * scale, viewportFrame.height() * scale);

				transform = new Matrix();
				// pre* calls prepend, so points are transformed in the reverse order of these
				// calls: the y axis is flipped, the booth offset is added, the viewport origin is
				// subtracted, and the result is scaled.
				transform.preScale(scale, scale);
				transform.preTranslate(-viewportFrame.left, -viewportFrame.top);
				
				final PointF offset = Polygon.parsePoint(boothOffset);
				transform.preTranslate(offset.x, offset.y);
				// flip y axis
				transform.preScale(1f, -1f);

				// The background image rectangle in display pixels, shifted by the scaled viewport
				// origin.
				final float left = (-viewportFrame.left * scale);
				final float top = (-viewportFrame.top * scale);
				backgroundFrame = new RectF(left, top, left + original.x * scale, top + original.y * scale);
			}
			return transform;
		}	
	}
}
