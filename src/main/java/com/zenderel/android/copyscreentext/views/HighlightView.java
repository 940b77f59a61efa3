/*
 * Models one crop box. Its rectangle is kept in image coordinates and mapped through a copy of the
 * view's matrix into view coordinates for drawing and hit testing. setup must run before any other
 * call, since it loads the drawables and computes the layout that draw and getHit read. Touch code
 * asks getHit which part lies under a point, then passes motion deltas for that part to
 * handleMotion, which clamps the box to the image and recomputes the layout.
 */
package com.zenderel.android.copyscreentext.views;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.zenderel.android.copyscreentextfull.R;

/** The crop box drawn over the image: dims what lies outside, has resize handles and a copy button... */
public class HighlightView
{
	// Hit results (the grow flags combine)...
	public static final int GROW_NONE = 1;
	/**
	 * Each flag is its own bit and GROW_NONE is bit 1, which stays set on edge hits: a touch near
	 * the left and top edges gives 1|2|8 = 11, and handleMotion tests single bits with &.
	 */
	public static final int GROW_LEFT_EDGE = 2;
	public static final int GROW_RIGHT_EDGE = 4;
	public static final int GROW_TOP_EDGE = 8;
	public static final int GROW_BOTTOM_EDGE = 16;
	public static final int MOVE = 32;
	public static final int COPY = 64;
	
	// Private Constants...
	private static final float HYSTERESIS = 20F;
	/**
	 * In image units: the box never gets narrower or shorter than this, while HYSTERESIS is a
	 * touch tolerance in view pixels.
	 */
	private static final float MIN_SIZE = 16F;
	
	private View mContext;
	private Matrix mMatrix;
	private RectF mImageRect;
	private RectF mCropRect;
	private Rect mDrawRect;
	private Rect mCopyRect;
	private boolean mIsFocused;
	private boolean mCopyPressed;
	
	private Drawable mResizeWidth;
	private Drawable mResizeHeight;
	private Drawable mCopyTop;
	private Drawable mCopyTopPressed;
	private Drawable mCopyBottom;
	private Drawable mCopyBottomPressed;
	
	private final Paint mOutsidePaint = new Paint();
	private final Paint mOutlinePaint = new Paint();
	private final Paint mCopyLabelPaint = new Paint();
	private String mCopyLabel;
	
	public HighlightView(View context)
	{
		mContext = context;
	}
	
	/** Places the box (cropRect, in image coordinates) inside imageRect, shown through matrix... */
	public void setup(Matrix m, Rect imageRect, RectF cropRect)
	{
		mMatrix = new Matrix(m);
		mImageRect = new RectF(imageRect);
		// Held by reference, not copied, so handleMotion changes the caller's RectF in place.
		mCropRect = cropRect;
		
		mResizeWidth = mContext.getResources().getDrawable(R.drawable.camera_crop_width);
		mResizeHeight = mContext.getResources().getDrawable(R.drawable.camera_crop_height);
		mCopyTop = mContext.getResources().getDrawable(R.drawable.copy_top);
		mCopyTopPressed = mContext.getResources().getDrawable(R.drawable.copy_top_pressed);
		mCopyBottom = mContext.getResources().getDrawable(R.drawable.copy_bottom);
		mCopyBottomPressed = mContext.getResources().getDrawable(R.drawable.copy_bottom_pressed);
		
		mOutsidePaint.setARGB(125, 50, 50, 50);
		mOutlinePaint.setStyle(Paint.Style.STROKE);
		mOutlinePaint.setStrokeWidth(3F);
		mOutlinePaint.setAntiAlias(true);
		mOutlinePaint.setARGB(255, 255, 138, 0);
		
		// The copy button's word, over its image...
		mCopyLabel = mContext.getResources().getString(R.string.copy_to_clipboard);
		mCopyLabelPaint.setAntiAlias(true);
		mCopyLabelPaint.setARGB(255, 255, 255, 255);
		mCopyLabelPaint.setTextAlign(Paint.Align.CENTER);
		// Half the copy image's height, integer-divided: a 45 px image gives 22.
		mCopyLabelPaint.setTextSize(mCopyTop.getIntrinsicHeight() / 2);
		
		computeLayout();
	}
	
	/** Follows the image when the view shows it through another matrix... */
	public void setMatrix(Matrix m)
	{
		mMatrix.set(m);
		computeLayout();
	}
	
	public void setFocus(boolean f)
	{
		mIsFocused = f;
	}
	
	public void setCopyPressed(boolean pressed)
	{
		mCopyPressed = pressed;
		mContext.invalidate();
	}
	
	/** The box in image coordinates... */
	public Rect getCropRect()
	{
		// Casts truncate, so 10.7 becomes 10; a new Rect each call, so callers can't move the box
		// through it.
		return new Rect((int) mCropRect.left, (int) mCropRect.top, (int) mCropRect.right, (int) mCropRect.bottom);
	}
	
	public void draw(Canvas canvas)
	{
		int w = mContext.getWidth();
		int h = mContext.getHeight();
		
		// Dim what lies outside the box...
		canvas.drawRect(0, 0, w, mDrawRect.top, mOutsidePaint);
		// The four bands tile the view outside mDrawRect without overlapping, so no area is dimmed
		// twice.
		canvas.drawRect(0, mDrawRect.bottom, w, h, mOutsidePaint);
		canvas.drawRect(0, mDrawRect.top, mDrawRect.left, mDrawRect.bottom, mOutsidePaint);
		canvas.drawRect(mDrawRect.right, mDrawRect.top, w, mDrawRect.bottom, mOutsidePaint);
		
		canvas.drawRect(mDrawRect, mOutlinePaint);
		
		if (mIsFocused)
		{
			int xMiddle = mDrawRect.centerX();
			int yMiddle = mDrawRect.centerY();
			
			// Resize handles at the middle of each edge...
			drawAt(canvas, mResizeWidth, mDrawRect.left, yMiddle);
			drawAt(canvas, mResizeWidth, mDrawRect.right, yMiddle);
			drawAt(canvas, mResizeHeight, xMiddle, mDrawRect.top);
			drawAt(canvas, mResizeHeight, xMiddle, mDrawRect.bottom);
			
			// Copy button, above the box or below it...
			Drawable copy;
			// computeLayout puts the button above the box unless there is no room, so a top above
			// the box's top selects the top-facing image.
			if (mCopyRect.top < mDrawRect.top)
				copy = mCopyPressed ? mCopyTopPressed : mCopyTop;
			else
				copy = mCopyPressed ? mCopyBottomPressed : mCopyBottom;
			copy.setBounds(mCopyRect);
			copy.draw(canvas);
			// Subtracting half of ascent plus descent centres the glyphs vertically: with ascent
			// -20 and descent 5 the baseline moves down 7.5.
			canvas.drawText(mCopyLabel, mCopyRect.exactCenterX(),
					mCopyRect.exactCenterY() - (mCopyLabelPaint.ascent() + mCopyLabelPaint.descent()) / 2, mCopyLabelPaint);
		}
	}
	
	private void drawAt(Canvas canvas, Drawable d, int x, int y)
	{
		int w = d.getIntrinsicWidth() / 2;
		int h = d.getIntrinsicHeight() / 2;
		d.setBounds(x - w, y - h, x + w, y + h);
		d.draw(canvas);
	}
	
	/** Which part of the box (view coordinates) lies under the point... */
	public int getHit(float x, float y)
	{
		// The copy button is tested first, so it wins over an edge it overlaps.
		if (mIsFocused && mCopyRect.contains((int) x, (int) y))
			return COPY;
		
		Rect r = mDrawRect;
		int retval = GROW_NONE;
		// An edge counts only within HYSTERESIS of the box's span on the other axis, so a point
		// level with the left edge but far above the box is no hit.
		boolean verticalCheck = (y >= r.top - HYSTERESIS) && (y < r.bottom + HYSTERESIS);
		boolean horizCheck = (x >= r.left - HYSTERESIS) && (x < r.right + HYSTERESIS);
		
		if ((Math.abs(r.left - x) < HYSTERESIS) && verticalCheck)
			retval |= GROW_LEFT_EDGE;
		if ((Math.abs(r.right - x) < HYSTERESIS) && verticalCheck)
			retval |= GROW_RIGHT_EDGE;
		if ((Math.abs(r.top - y) < HYSTERESIS) && horizCheck)
			retval |= GROW_TOP_EDGE;
		if ((Math.abs(r.bottom - y) < HYSTERESIS) && horizCheck)
			retval |= GROW_BOTTOM_EDGE;
		
		// MOVE needs the point inside with no edge near; a point outside everything stays
		// GROW_NONE.
		if (retval == GROW_NONE && r.contains((int) x, (int) y))
			retval = MOVE;
		
		return retval;
	}
	
	/** Moves the box, or the edges in edge, by a motion (view coordinates)... */
	public void handleMotion(int edge, float dx, float dy)
	{
		// Into image coordinates...
		float scale = mMatrix.mapRadius(1F);
		dx /= scale;
		dy /= scale;
		
		RectF r = mCropRect;
		if (edge == MOVE)
		{
			// The whole box stays inside the image: a box at left 5 dragged by -10 moves only -5.
			dx = Math.max(mImageRect.left - r.left, Math.min(dx, mImageRect.right - r.right));
			dy = Math.max(mImageRect.top - r.top, Math.min(dy, mImageRect.bottom - r.bottom));
			r.offset(dx, dy);
		}
		else
		{
			if ((edge & GROW_LEFT_EDGE) != 0)
				r.left = Math.max(mImageRect.left, Math.min(r.left + dx, r.right - MIN_SIZE));
			if ((edge & GROW_RIGHT_EDGE) != 0)
				r.right = Math.min(mImageRect.right, Math.max(r.right + dx, r.left + MIN_SIZE));
			if ((edge & GROW_TOP_EDGE) != 0)
				r.top = Math.max(mImageRect.top, Math.min(r.top + dy, r.bottom - MIN_SIZE));
			if ((edge & GROW_BOTTOM_EDGE) != 0)
				r.bottom = Math.min(mImageRect.bottom, Math.max(r.bottom + dy, r.top + MIN_SIZE));
		}
		
		computeLayout();
		mContext.invalidate();
	}
	
	// Maps the box onto the view and places the copy button...
	private void computeLayout()
	{
		RectF r = new RectF(mCropRect);
		mMatrix.mapRect(r);
		mDrawRect = new Rect(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
		
		int w = mCopyTop.getIntrinsicWidth();
		int h = mCopyTop.getIntrinsicHeight();
		int left = mDrawRect.centerX() - w / 2;
		// The button is centred on the box, its bottom on the box's top.
		int top = mDrawRect.top - h;
		
		// No room above, so below (kept on the view)...
		if (top < 0)
			top = Math.min(mDrawRect.bottom, mContext.getHeight() - h);
		
		mCopyRect = new Rect(left, top, left + w, top + h);
	}
}
