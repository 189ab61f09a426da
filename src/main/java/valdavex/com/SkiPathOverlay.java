/*
 * Draws one ski path as an osmdroid map overlay: a polyline of segments, dashed for expert
 * difficulty, plus its name written along the line. addPoint stores latitude and longitude as
 * Point x and y. On each draw, any points not yet converted are projected in place, and
 * mPointsPrecomputed records how far conversion has got. Segments are batched into a float buffer
 * and drawn in groups, while their screen coordinates are also collected to build the label path.
 * The label only appears above a zoom threshold taken from user preferences for the path type.
 */
package valdavex.com;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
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
	public static final int CHAIR_LIFT = 0;
	public static final int PISTE = 1;
	public static final int TERRAIN_PARK = 2;
	public static final int FREERIDE = 3;
	public static final int EXPERT = 4;
	/**
	 * Each segment takes 4 floats, so 256 holds exactly 64 segments before a flush.
	 */
	static final int POINT_BUFFER_SIZE = 256;

	protected final Paint mPaint = new Paint();
	private final float[] mPointBuffer = new float[POINT_BUFFER_SIZE];
	private final Point mTempPoint1 = new Point();
	private final Point mTempPoint2 = new Point();

	private ArrayList<Point> mPoints;
	/**
	 * Points at or beyond this index still hold raw E6 coordinates; earlier ones already hold
	 * projected pixels.
	 */
	private int mPointsPrecomputed;

	private Point midPoint1 = null;
	private Point midPoint2 = null;
	private int pathType = 0;
	private int pathDifficulty = 0;
	private String name;
	
	private String liftZoom = "15";
	private String pathZoom = "16";
	
	/**
	 * Leaves name null, so overlays built this way never draw a label.
	 */
	public SkiPathOverlay(final int pColor, final ResourceProxy pResourceProxy) {
		super(pResourceProxy);
		mPaint.setColor(pColor);
		mPaint.setStrokeWidth(2.0f);
		clearPath();	
	}
	
	public SkiPathOverlay(final int pColor, Context ctx, String name){
		this(pColor, new DefaultResourceProxyImpl(ctx));
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Stored as strings and parsed by getMinZoom; a non-numeric value makes Integer.valueOf
		// throw during draw.
		this.liftZoom = preferences.getString("LiftLabels", "15");
		this.pathZoom = preferences.getString("TrailLabels", "16");
		
		if(name != null){
			this.name = name;
		}
	}

	public void setColor(final int pColor){
		this.mPaint.setColor(pColor);
	}
	
	public void setAlpha(final int pAlpha){
		this.mPaint.setAlpha(pAlpha);
	}
	
	/**
	 * Replaces the list rather than clearing it and resets the projection counter, so new points
	 * are projected on the next draw.
	 */
	public void clearPath() {
		mPoints = new ArrayList<Point>();
		mPointsPrecomputed = 0;
	}

	public void addPoint(final GeoPoint pt) {
		addPoint(pt.getLatitudeE6(), pt.getLongitudeE6());
	}

	public void addPoint(final int latitudeE6, final int longitudeE6) {
		// x holds latitude and y holds longitude, the argument order toMapPixelsProjected expects
		// in draw.
		mPoints.add(new Point(latitudeE6, longitudeE6));
	}
	
	public void setPathType(final int pathType){
		this.pathType = pathType;
	}
	
	public void setDifficulty(final int difficulty){
		this.pathDifficulty = difficulty;
	}
	
	public int getNumberOfPoints(){
		return mPoints.size();
	}
	
	@Override
	protected void draw(final Canvas canvas, final MapView mapView, final boolean shadow) {
		Point screenPoint0 = null; // points on screen
		Point screenPoint1;
		Point projectedPoint1; // points from the points list
		Point projectedPoint0;
		int showLabel = 1;
		
		if (shadow) {
			return;
		}

		if (mPoints.size() < 2) {
			// nothing to paint
			return;
		}

		final MapView.Projection pj = mapView.getProjection();
		final int size = this.mPoints.size();

		// precompute new points to the intermediate projection.
		for (int i = mPointsPrecomputed; i < size; i++) {
			final Point pt = this.mPoints.get(i);
			pj.toMapPixelsProjected(pt.x, pt.y, pt);
		}
		// Points added after this draw will fall at or beyond this index and be converted on the
		// next draw.
		mPointsPrecomputed = size;

		int pixelsPrecomputed = 0;
		float[] pointBuffer = this.mPointBuffer;

		// The clip rectangle is converted to projected space so it can be tested against projected
		// points without translating each one.
		final Rect clipBounds = pj.fromPixelsToProjected(canvas.getClipBounds());
		final Rect lineBounds = new Rect();
		
		projectedPoint0 = this.mPoints.get(size - 1);
		lineBounds.set(projectedPoint0.x, projectedPoint0.y, projectedPoint0.x, projectedPoint0.y);
		
		this.midPoint1 = this.mPoints.get(0);
		this.midPoint2 = this.mPoints.get(1);
		
		pj.toMapPixelsTranslated(this.midPoint1, null);
		pj.toMapPixelsTranslated(this.midPoint2, null);
		
		Path p = new Path();
		
		ArrayList<Integer> PathArrayX = new ArrayList<Integer>();
		ArrayList<Integer> PathArrayY = new ArrayList<Integer>();
		
		// expert paths are drawn dashed, from the first batch on
		if(pathDifficulty == EXPERT){
			DashPathEffect dashPath = new DashPathEffect(new float[] {4,1}, 1);
			// mPaint is shared across draws, so the other branch must clear the effect or a dash
			// set earlier would remain. The pattern is 4 px on, 1 px off.
			mPaint.setPathEffect(dashPath);
		} else {
			mPaint.setPathEffect(null);
		}
		
		// now the actual drawing
		for (int i = size - 1; i >= 0; i--) {
			// Reset on every pass, so only the final pass (i == 0) decides whether the label is
			// drawn.
			showLabel = 1;
		
			// For size 5 this fires at i == 2, choosing points 1 and 2. Because size is at least
			// 2, i-1 is never negative.
			if(i == this.mPoints.size()/2){
				this.midPoint1 = this.mPoints.get(i-1);
				this.midPoint2 = this.mPoints.get(i);
				
				pj.toMapPixelsTranslated(this.midPoint1, null);
				pj.toMapPixelsTranslated(this.midPoint2, null);
			}
			projectedPoint1 = this.mPoints.get(i);

			lineBounds.union(projectedPoint1.x, projectedPoint1.y);

			// Skips a segment whose bounding box misses the visible area. Nulling screenPoint0
			// forces the next drawn segment to re-project its start point.
			if (!Rect.intersects(clipBounds, lineBounds)) {
				// skip this point, too distant
				projectedPoint0 = projectedPoint1;
				screenPoint0 = null;
				continue;
			}
			
			if(!clipBounds.contains(this.midPoint1.x, this.midPoint1.y) && !clipBounds.contains(this.midPoint2.x, this.midPoint2.y)){
				showLabel = 0;
			}

			if (screenPoint0 == null) {
				screenPoint0 = pj.toMapPixelsTranslated(projectedPoint0, this.mTempPoint1);
			}
			screenPoint1 = pj.toMapPixelsTranslated(projectedPoint1, this.mTempPoint2);

			// Segments under 2 pixels in Manhattan distance are dropped without advancing
			// projectedPoint0, so the next point joins from the same start.
			if ((Math.abs(screenPoint1.x - screenPoint0.x) + Math.abs(screenPoint1.y - screenPoint0.y)) > 1) {
				// In case the two points are not the same
				pointBuffer[pixelsPrecomputed] = screenPoint0.x;
				pointBuffer[pixelsPrecomputed + 1] = screenPoint0.y;
				pointBuffer[pixelsPrecomputed + 2] = screenPoint1.x;
				pointBuffer[pixelsPrecomputed + 3] = screenPoint1.y;

				pixelsPrecomputed += 4;
				
				// The first kept segment records both of its ends; later ones only add their far
				// end, because the near end is already the previous entry.
				if(PathArrayX.isEmpty()){
					PathArrayX.add(screenPoint0.x);
					PathArrayY.add(screenPoint0.y);
					
					PathArrayX.add(screenPoint1.x);
					PathArrayY.add(screenPoint1.y);
				} else {
					PathArrayX.add(screenPoint1.x);
					PathArrayY.add(screenPoint1.y);						
				}


				if (pixelsPrecomputed == POINT_BUFFER_SIZE) {
					canvas.drawLines(pointBuffer, mPaint);
					pixelsPrecomputed = 0;
				}

				// prepare to the next loop
				projectedPoint0 = projectedPoint1;

				// Coordinates are copied because screenPoint1 is mTempPoint2, which the next pass
				// overwrites.
				screenPoint0.x = screenPoint1.x;
				screenPoint0.y = screenPoint1.y;


				lineBounds.set(projectedPoint0.x, projectedPoint0.y, projectedPoint0.x, projectedPoint0.y);
			}
		}
		
		// paint the lines still left in the buffer
		if (pixelsPrecomputed > 0) {
			canvas.drawLines(pointBuffer, 0, pixelsPrecomputed, mPaint);
		}

		int minZoom = this.getMinZoom();
		
		// For example, with a lift threshold of 15, zoom 16 shows the label and zoom 15 does not.
		if(mapView.getZoomLevel() > (minZoom) && showLabel == 1){		
			 Paint paint = new Paint();
			 paint.setTextSize(18);
			 paint.setStrokeWidth(5);
			 paint.setTextAlign(Paint.Align.CENTER);
			 paint.setColor(mPaint.getColor());
			 paint.setTextScaleX(1.5f);
			 
			 Paint paint2 = new Paint();
			 // This white stroke paint is drawn first as a halo, and the colored text is drawn
			 // over it.
			 paint2.setColor(0xFFFFFFFF);
			 paint2.setStrokeWidth(5);
			 paint2.setTextSize(18);
			 paint2.setTextScaleX(1.5f);
			 paint2.setStyle(Paint.Style.STROKE);
			 paint2.setTextAlign(Paint.Align.CENTER);
			 
			if(this.midPoint2 != null && this.midPoint1 != null && this.name != null){
				if(PathArrayX.size() > 2){
					// The arrays were filled from the last list point backwards, so the path is
					// rebuilt from the end of the arrays to follow the original point order.
					p.moveTo(PathArrayX.get(PathArrayX.size()-1), PathArrayY.get(PathArrayY.size()-1));
					
					for(int i=PathArrayX.size()-2; i>=0; i--){
						p.lineTo(PathArrayX.get(i), PathArrayY.get(i));
					}
				} else if(PathArrayX.size() == 2){
					p.moveTo(PathArrayX.get(1), PathArrayY.get(1));
					p.lineTo(PathArrayX.get(0), PathArrayY.get(0));
				}
				
				canvas.drawTextOnPath(this.name, p, 0, 0, paint2);
				canvas.drawTextOnPath(this.name, p, 0, 0, paint);
			}
		}

	}

	/**
	 * PISTE uses the TrailLabels preference and CHAIR_LIFT uses LiftLabels; any other type falls
	 * back to 15.
	 */
	private int getMinZoom() {
		String retVal = "15";
		
		switch(this.pathType){
		case SkiPathOverlay.PISTE:
			retVal = this.pathZoom;
			break;
		case SkiPathOverlay.CHAIR_LIFT:
			retVal = this.liftZoom;		
			break;
		}

		return Integer.valueOf(retVal);
	}
}
