/*
 * Paints the bitmap through a clamped BitmapShader and draws an oval that fills the bounds, so the
 * picture shows only inside the oval.
 */
package com.jalvalin.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * A bitmap drawn cropped to a circle (an oval when its bounds are not square). A null bitmap draws nothing.
 */
public class RoundImage extends Drawable {

	private final Bitmap mBitmap;
	private final Paint mPaint;
	private final RectF mRectF = new RectF();

	public RoundImage(Bitmap bitmap) {
		mBitmap = bitmap;
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		// Without a bitmap there is no shader, which is why onBoundsChange and draw test mBitmap
		// first.
		if (bitmap != null)
			mPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		mRectF.set(bounds);
		if (mBitmap != null) {
			Matrix matrix = new Matrix();
			// FILL stretches the bitmap over the whole bounds, each axis on its own: a 200x100
			// bitmap in 50x50 bounds is scaled by 0.25 and 0.5.
			matrix.setRectToRect(new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight()), mRectF, Matrix.ScaleToFit.FILL);
			mPaint.getShader().setLocalMatrix(matrix);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		if (mBitmap != null)
			canvas.drawOval(mRectF, mPaint);
	}

	@Override
	public int getIntrinsicWidth() {
		// -1 tells the framework there is no intrinsic size.
		return mBitmap == null ? -1 : mBitmap.getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return mBitmap == null ? -1 : mBitmap.getHeight();
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		// Nothing is drawn outside the oval, so the drawable is never opaque.
		return PixelFormat.TRANSLUCENT;
	}
}
