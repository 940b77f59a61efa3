package com.zenderel.android.copyscreentext.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.zenderel.android.copyscreentext.activities.Crop;

import java.util.ArrayList;

/** Shows the captured image with the crop boxes over it, and moves, resizes and copies them by touch... */
public class CropImageView extends ImageView
{
	public ArrayList<HighlightView> mHighlightViews = new ArrayList<HighlightView>();
	
	private Bitmap mBitmap;
	private boolean mFit;
	private final Matrix mMatrix = new Matrix();
	
	// The box being touched...
	private HighlightView mMotionHighlightView;
	private int mMotionEdge;
	private float mLastX;
	private float mLastY;
	
	public CropImageView(Context context)
	{
		super(context);
		// MATRIX scale type makes the image draw through the matrix set in center().
		setScaleType(ImageView.ScaleType.MATRIX);
	}
	
	public CropImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setScaleType(ImageView.ScaleType.MATRIX);
	}
	
	/** Shows the bitmap, scaled to fit the view (fit) or at its own size, centred... */
	public void setImageBitmapResetBase(Bitmap bitmap, boolean fit)
	{
		mBitmap = bitmap;
		mFit = fit;
		setImageBitmap(bitmap);
		layoutImage();
	}
	
	/** The scale the image is shown at... */
	public float getScale()
	{
		float[] values = new float[9];
		mMatrix.getValues(values);
		// X and Y scale are always equal, because layoutImage only calls setScale(scale, scale).
		return values[Matrix.MSCALE_X];
	}
	
	/** Centres the image where it is smaller than the view, else closes the gaps at its edges... */
	public void center(boolean horizontal, boolean vertical)
	{
		if (mBitmap == null)
			return;
		
		RectF rect = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
		mMatrix.mapRect(rect);
		
		float deltaX = 0;
		float deltaY = 0;
		
		if (horizontal)
		{
			int viewWidth = getWidth();
			// Example: a view 1000 wide showing an image 600 wide at left 0 gives deltaX = 200. An
			// image 1200 wide at left 50 gives -50.
			if (rect.width() < viewWidth)
				deltaX = (viewWidth - rect.width()) / 2 - rect.left;
			else if (rect.left > 0)
				deltaX = -rect.left;
			else if (rect.right < viewWidth)
				deltaX = viewWidth - rect.right;
		}
		
		if (vertical)
		{
			int viewHeight = getHeight();
			if (rect.height() < viewHeight)
				deltaY = (viewHeight - rect.height()) / 2 - rect.top;
			else if (rect.top > 0)
				deltaY = -rect.top;
			else if (rect.bottom < viewHeight)
				deltaY = viewHeight - rect.bottom;
		}
		
		// postTranslate applies after the scale, so the deltas are in view pixels.
		mMatrix.postTranslate(deltaX, deltaY);
		setImageMatrix(mMatrix);
		
		// The boxes keep image coordinates and follow the new matrix.
		for (HighlightView hv : mHighlightViews)
			hv.setMatrix(mMatrix);
	}
	
	/**
	 * Returns mMatrix itself rather than a copy.
	 */
	@Override public Matrix getImageMatrix()
	{
		return mMatrix;
	}
	
	public void add(HighlightView hv)
	{
		mHighlightViews.add(hv);
		invalidate();
	}
	
	@Override protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		
		// Only runs when the bounds change, because layoutImage resets the matrix.
		if (changed)
			layoutImage();
	}
	
	// Scales the image (to fit, once the view has a size) and centres it...
	private void layoutImage()
	{
		if (mBitmap == null)
			return;
		
		mMatrix.reset();
		// Before layout the size is 0 and the image stays at scale 1 until onLayout runs. Example:
		// a 1080x1920 view and a 2160x1920 bitmap give min(0.5, 1.0) = 0.5.
		if (mFit && getWidth() > 0 && getHeight() > 0)
		{
			float scale = Math.min((float) getWidth() / mBitmap.getWidth(), (float) getHeight() / mBitmap.getHeight());
			mMatrix.setScale(scale, scale);
		}
		
		center(true, true);
	}
	
	@Override protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		// Boxes are drawn after the image, so they lie over it.
		for (HighlightView hv : mHighlightViews)
			hv.draw(canvas);
	}
	
	@Override public boolean onTouchEvent(MotionEvent event)
	{
		float x = event.getX();
		float y = event.getY();
		
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				// The first box in list order that reports a hit wins. The inner break ends this
				// loop.
				for (HighlightView hv : mHighlightViews)
				{
					int edge = hv.getHit(x, y);
					if (edge != HighlightView.GROW_NONE)
					{
						mMotionHighlightView = hv;
						mMotionEdge = edge;
						mLastX = x;
						mLastY = y;
						
						// The touched box takes the focus...
						for (HighlightView other : mHighlightViews)
							other.setFocus(other == hv);
						
						if (edge == HighlightView.COPY)
							hv.setCopyPressed(true);
						break;
					}
				}
				break;
				
			case MotionEvent.ACTION_MOVE:
				if (mMotionHighlightView != null)
				{
					// While the copy button is held, moving only switches its pressed look, and
					// the box stays put.
					if (mMotionEdge == HighlightView.COPY)
						mMotionHighlightView.setCopyPressed(mMotionHighlightView.getHit(x, y) == HighlightView.COPY);
					else
						mMotionHighlightView.handleMotion(mMotionEdge, x - mLastX, y - mLastY);
					
					// The last point is updated after every move, so handleMotion gets per-event
					// deltas.
					mLastX = x;
					mLastY = y;
				}
				break;
				
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mMotionHighlightView != null && mMotionEdge == HighlightView.COPY)
				{
					mMotionHighlightView.setCopyPressed(false);
					
					// A tap released on the copy button copies the box's text...
					if (event.getAction() == MotionEvent.ACTION_UP
							&& mMotionHighlightView.getHit(x, y) == HighlightView.COPY)
						((Crop) getContext()).onSaveClicked();
				}
				// Cleared so that moves without a new down do nothing.
				mMotionHighlightView = null;
				break;
		}
		
		// Consumes every event so that the move and up events that follow the down arrive here.
		return true;
	}
}
