/*
 * Draws a ski lift or trail on an osmdroid map as a line through stored points, and can write its
 * name along that line. Points come in as E6 latitude/longitude pairs. The first draw after they
 * are added overwrites them in place with projected map coordinates. Each draw then clips them
 * against the canvas, turns them into screen pixels and batches the segments for drawLines. The
 * path type picks the label's zoom threshold from shared preferences, and EXPERT difficulty makes
 * the line dashed.
 */
package valdavex.com.satellite;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class SkiPathOverlay extends Overlay {
	protected final Paint mPaint = new Paint();
	private ArrayList<Point> mPoints;
	/**
	 * Number of leading mPoints already turned into projected coordinates; entries at or past this
	 * index still hold raw E6 latitude/longitude.
	 */
	private int mPointsPrecomputed;

	/**
	 * 4 floats per segment (start x, start y, end x, end y), so 256 floats hold 64 segments before
	 * a flush.
	 */
	static final int POINT_BUFFER_SIZE = 4 * 32 * 2;
	private final float[] mPointBuffer = new float[POINT_BUFFER_SIZE];

	private final Point mTempPoint1 = new Point();
	private final Point mTempPoint2 = new Point();

	/**
	 * Two neighbouring points near the middle of the list; the label is drawn only when at least
	 * one of them lies inside the clip bounds.
	 */
	private Point midPoint1 = null;
	private Point midPoint2 = null;
	private String name;
	/**
	 * Label zoom thresholds kept as strings because they come from string preferences; getMinZoom
	 * parses them.
	 */
	private String pathZoom = "16";
	private String liftZoom = "15";

	public static final int CHAIR_LIFT = 0;
	public static final int PISTE = 1;
	public static final int TERRAIN_PARK = 2;
	public static final int FREERIDE = 3;
	public static final int EXPERT = 4;

	private int pathType;
	private int pathDifficulty;

	public SkiPathOverlay(int color, ResourceProxy pResourceProxy) {
		super(pResourceProxy);
		mPaint.setColor(color);
		mPaint.setStrokeWidth(2.0f);
		clearPath();

	}

	/**
	 * Overrides the default thresholds with the "LiftLabels" and "TrailLabels" preferences; a null
	 * nom leaves name null, and then no label is drawn.
	 */
	public SkiPathOverlay(int color, Context ctx, String nom) {

		this(color, new DefaultResourceProxyImpl(ctx));
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(ctx);

		liftZoom = sharedPref.getString("LiftLabels", "15");
		pathZoom = sharedPref.getString("TrailLabels", "16");

		if (nom != null) {
			name = nom;
		}

	}

	public void setColor(int color) {

		mPaint.setColor(color);

	}

	public void setAlpha(int alpha) {

		mPaint.setAlpha(alpha);

	}

	public void clearPath() {
		mPoints = new ArrayList<Point>();
		mPointsPrecomputed = 0;
	}

	public void addPoint(final GeoPoint pt) {
		addPoint(pt.getLatitudeE6(), pt.getLongitudeE6());
	}

	/**
	 * Latitude is kept in x and longitude in y until draw projects the point; points added after a
	 * draw are projected on the next one.
	 */
	public void addPoint(final int latitudeE6, final int longitudeE6) {
		mPoints.add(new Point(latitudeE6, longitudeE6));

	}

	public void setPathType(int type) {
		this.pathType = type;
	}

	public void setDifficulty(int difficulty) {
		this.pathDifficulty = difficulty;
	}

	public int getNumberOfPoints() {
		return mPoints.size();
	}

	/**
	 * CHAIR_LIFT uses liftZoom, PISTE uses pathZoom, and every other type uses 15; a non-numeric
	 * preference value makes Integer.valueOf throw NumberFormatException here.
	 */
	private int getMinZoom() {

		String minZoom = "15";

		switch (this.pathType) {

		case CHAIR_LIFT:
			minZoom = liftZoom;
			break;

		case PISTE:
			minZoom = pathZoom;
			break;

		default:
			minZoom = "15";
			break;

		}

		return Integer.valueOf(minZoom);

	}

	@Override
	protected void draw(final Canvas canvas, final MapView mapView,
			final boolean shadow) {

		Point midPoint = new Point();
		Point nextMidPoint = new Point();

		if (shadow) {
			return;
		}

		final int size = this.mPoints.size();
		if (size < 2) {
			// nothing to paint
			return;
		}

		final MapView.Projection pj = mapView.getProjection();

		// precompute new points to the intermediate projection.
		while (this.mPointsPrecomputed < size) {
			// The counter makes each point go through this conversion only once; clearPath resets
			// it along with the list.
			final Point pt = this.mPoints.get(this.mPointsPrecomputed);
			pj.toMapPixelsProjected(pt.x, pt.y, pt);
			this.mPointsPrecomputed++;
		}

		Point lastPoint = null;
		final float[] pointBuffer = this.mPointBuffer;
		int pointBufferSize = 0;

		// Bringing the clip rectangle into projected space lets it be compared directly with the
		// stored points.
		final Rect clipBounds = pj.fromPixelsToProjected(canvas.getClipBounds());
		final Rect segmentBounds = new Rect();

		Point previousNode = this.mPoints.get(size - 1);
		segmentBounds.set(previousNode.x, previousNode.y, previousNode.x,
				previousNode.y);

		// Default midpoints; for size 5 the loop replaces them at i = 2 with points 1 and 2.
		this.midPoint1 = this.mPoints.get(0);
		this.midPoint2 = this.mPoints.get(1);
		pj.toMapPixelsTranslated(midPoint1, null);
		pj.toMapPixelsTranslated(midPoint2, null);

		boolean midPointInBounds = true;

		Path path = new Path();
		ArrayList<Integer> PathArrayX = new ArrayList<Integer>();
		ArrayList<Integer> PathArrayY = new ArrayList<Integer>();

		// The effect stays on mPaint and applies to every batch drawn from here on, so a flush
		// inside the loop is dashed too.
		if (this.pathDifficulty == EXPERT) {
			DashPathEffect dashPath = new DashPathEffect(new float[] { 4.0f,
					1.0f }, 1.0f);
			mPaint.setPathEffect(dashPath);
		} else {
			mPaint.setPathEffect(null);
		}

		// draw from last to first
		for (int i = size - 1; i >= 0; --i) {

			// Reset on each pass, so the value left after the loop comes from the i = 0 pass; if
			// that pass is skipped as off-screen, it stays true.
			midPointInBounds = true;

			if (i == (size / 2)) {
				this.midPoint1 = this.mPoints.get(i - 1);
				this.midPoint2 = this.mPoints.get(i);
				pj.toMapPixelsTranslated(midPoint1, null);
				pj.toMapPixelsTranslated(midPoint2, null);

			}

			final Point currentNode = this.mPoints.get(i);
			segmentBounds.union(currentNode.x, currentNode.y);
			// continue to the previous point to get the bounds of the full
			// segment
			if (!Rect.intersects(clipBounds, segmentBounds)) {
				// A null lastPoint makes the next visible segment project its start again from
				// previousNode.
				previousNode = currentNode;
				lastPoint = null;
				continue;
			}

			if (!(clipBounds.contains(midPoint1.x, midPoint1.y))
					&& !(clipBounds.contains(midPoint2.x, midPoint2.y))) {
				// the middle of the path is off screen, so no label
				midPointInBounds = false;

			}

			if (lastPoint == null) {
				lastPoint = pj.toMapPixelsTranslated(previousNode,
						this.mTempPoint1);
			}

			final Point screenPoint1 = pj.toMapPixelsTranslated(currentNode,
					this.mTempPoint2);

			// skip this point, too close to previous point
			if (Math.abs(screenPoint1.x - lastPoint.x)
					+ Math.abs(screenPoint1.y - lastPoint.y) <= 1) {
				// The distance is Manhattan: (10,10) to (11,10) gives 1 and is skipped. lastPoint
				// and segmentBounds are kept, so the next point is measured from the same start.
				continue;
			}

			pointBuffer[pointBufferSize] = lastPoint.x;
			pointBuffer[pointBufferSize + 1] = lastPoint.y;
			pointBuffer[pointBufferSize + 2] = screenPoint1.x;
			pointBuffer[pointBufferSize + 3] = screenPoint1.y;
			pointBufferSize += 4;

			// The label path is empty only for the first drawn segment, whose start it still lacks.
			// the first drawn segment contributes both of its ends to the
			// label path, every later one only its end point
			if (PathArrayX.size() == 0) {
				PathArrayX.add(Integer.valueOf(lastPoint.x));
				PathArrayY.add(Integer.valueOf(lastPoint.y));

				PathArrayX.add(Integer.valueOf(screenPoint1.x));
				PathArrayY.add(Integer.valueOf(screenPoint1.y));

			} else {
				PathArrayX.add(Integer.valueOf(screenPoint1.x));
				PathArrayY.add(Integer.valueOf(screenPoint1.y));
			}

			// After 64 segments the buffer is full and is drawn whole before it is reused.
			if (pointBufferSize == POINT_BUFFER_SIZE) {
				canvas.drawLines(pointBuffer, mPaint);
				pointBufferSize = 0;
			}

			// Set the next start point
			// start point is set to the previous end point

			previousNode = currentNode;
			// The coordinates are copied because screenPoint1 is mTempPoint2, which the next pass
			// overwrites.
			lastPoint.x = screenPoint1.x;
			lastPoint.y = screenPoint1.y;

			segmentBounds.set(previousNode.x, previousNode.y, previousNode.x,
					previousNode.y);

		}

		// let's draw the last segment
		if (pointBufferSize > 0) {
			// Only the filled part of the buffer is drawn, so stale floats from an earlier flush
			// are ignored.
			canvas.drawLines(pointBuffer, 0, pointBufferSize, this.mPaint);

		}

		final int minLabelZoom = getMinZoom();
		int zoomLevel = mapView.getZoomLevel();

		// The comparison is strict, so with a threshold of 16 the label first appears at zoom 17.
		if (zoomLevel > minLabelZoom && midPointInBounds) {

			Paint textPaint = new Paint();
			textPaint.setTextSize(18);
			textPaint.setStrokeWidth(5);
			textPaint.setTextAlign(Paint.Align.CENTER);
			// The text takes the line's current color, including any alpha set by setAlpha.
			textPaint.setColor(mPaint.getColor());
			textPaint.setTextScaleX((float) 1.5);

			Paint outlinePaint = new Paint();
			// Opaque white; the wide stroke gives the text an outline.
			outlinePaint.setColor(Color.WHITE);
			outlinePaint.setStrokeWidth(5);
			outlinePaint.setTextSize(18);
			outlinePaint.setTextScaleX((float) 1.5);
			outlinePaint.setStyle(Paint.Style.STROKE);
			outlinePaint.setTextAlign(Paint.Align.CENTER);

			if (midPoint1 != null && midPoint2 != null && name != null) {

				// The points were collected from the last list entry towards the first, so the
				// path is built backwards through them and the text runs in list order.
				if (PathArrayX.size() > 2) {

					path.moveTo(PathArrayX.get((PathArrayX.size() - 1)),
							PathArrayY.get((PathArrayY.size() - 1)));

					for (int i2 = PathArrayX.size() - 2; i2 >= 0; i2--) {
						path.lineTo(PathArrayX.get(i2), PathArrayY.get(i2));
					}

				} else if(PathArrayX.size() == 2) {
					
					path.moveTo(PathArrayX.get(1),
							PathArrayY.get(1));
					path.lineTo(PathArrayX.get(0),
							PathArrayY.get(0));
						
					
				}

				// The white outline is drawn first so that the colored text lies on top of it.
				canvas.drawTextOnPath(name, path, 0, 0, outlinePaint);
				canvas.drawTextOnPath(name, path, 0, 0, textPaint);
			}

		}


	}


}
