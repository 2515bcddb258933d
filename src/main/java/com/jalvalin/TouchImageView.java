/*
 * Shows a drawable fitted and centred in the view through one image matrix, which pinch, double
 * tap and single-finger drags then scale and move. fitImage rebuilds the matrix and resets
 * saveScale to 1, the fitted size. zoom and drags post their changes onto that matrix, and
 * fixTrans runs after each one to keep the image centred or its edges at the view's edges.
 */
package com.jalvalin;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose image fits the view and can be zoomed with two fingers or a double tap
 * (up to setMaxZoom) and moved while zoomed.
 */
public class TouchImageView extends ImageView {

	Matrix matrix;
	float minScale = 1f;
	float maxScale = 3f;
	/**
	 * Zoom relative to the fitted size, kept between minScale and maxScale by zoom; panning and
	 * double tap compare it with minScale to know whether the image is zoomed.
	 */
	float saveScale = 1f;
	PointF last = new PointF();
	ScaleGestureDetector mScaleDetector;
	GestureDetector mGestureDetector;

	public TouchImageView(Context context) {
		super(context);
		sharedConstructing(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		sharedConstructing(context);
	}

	private void sharedConstructing(Context context) {
		setClickable(true);
		matrix = new Matrix();
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (saveScale > minScale)
					fitImage();
				else
					zoom(Math.min(2f, maxScale), e.getX(), e.getY());
				return true;
			}
		});
		fitImage();
	}

	public void setMaxZoom(float x) {
		maxScale = x;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// The ImageView constructor can set a drawable before sharedConstructing has created the
		// matrix, so fitting waits until the matrix exists.
		if (matrix != null)
			fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			last.set(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() == 1 && saveScale > minScale) {
				matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
				fixTrans();
			}
			last.set(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// When one of two pointers lifts, the drag carries on from the pointer that stays, so
			// the image doesn't jump to the lifted finger's position.
			int other = event.getActionIndex() == 0 ? 1 : 0;
			last.set(event.getX(other), event.getY(other));
			break;
		}
		// while zoomed the image keeps the touches (a pager around it does not page)
		if (saveScale > minScale && getParent() != null)
			getParent().requestDisallowInterceptTouchEvent(true);
		setImageMatrix(matrix);
		return true;
	}

	void fitImage() {
		Drawable d = getDrawable();
		saveScale = 1f;
		if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || getWidth() == 0 || getHeight() == 0)
			return;
		// Example: a 2000x1000 image in a 1080x1920 view gives min(0.54, 1.92) = 0.54, so it shows
		// at 1080x540 and is moved down by (1920 - 540) / 2 = 690.
		float scale = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
		matrix.setScale(scale, scale);
		matrix.postTranslate((getWidth() - scale * d.getIntrinsicWidth()) / 2, (getHeight() - scale * d.getIntrinsicHeight()) / 2);
		setImageMatrix(matrix);
	}

	void zoom(float factor, float focusX, float focusY) {
		float origScale = saveScale;
		saveScale *= factor;
		// Past a limit the factor is cut to land exactly on it: at 2.5 with a factor of 1.5
		// (3.75), saveScale becomes 3 and the factor 3 / 2.5 = 1.2.
		if (saveScale > maxScale) {
			saveScale = maxScale;
			factor = maxScale / origScale;
		} else if (saveScale < minScale) {
			saveScale = minScale;
			factor = minScale / origScale;
		}
		matrix.postScale(factor, factor, focusX, focusY);
		fixTrans();
		setImageMatrix(matrix);
	}

	void fixTrans() {
		Drawable d = getDrawable();
		if (d == null)
			return;
		RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		matrix.mapRect(r);
		matrix.postTranslate(fixTrans(r.left, r.right, getWidth()), fixTrans(r.top, r.bottom, getHeight()));
	}

	float fixTrans(float start, float end, float size) {
		// Content no larger than the view is centred: size 1000, start 100 and end 700 give 200 -
		// 100 = 100, moving the start to 200. Larger content moves only as far as needed to close
		// a gap at either edge.
		if (end - start <= size)
			return (size - (end - start)) / 2 - start;
		if (start > 0)
			return -start;
		if (end < size)
			return size - end;
		return 0;
	}
}
