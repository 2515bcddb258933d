// Stand-in for android-maps-utils IconGenerator (not served by any registry here): draws the content view on its
// background into a bitmap; makeIcon(text) first puts the text into the content view's TextView @id/amu_text, if any.
package com.google.maps.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class IconGenerator {

	private final Context context;
	private final FrameLayout container;
	private TextView textView;

	public IconGenerator(Context context) {
		this.context = context;
		// Unlike the library, whose new generator draws its text inside a speech-bubble
		// background, this stub starts with a plain TextView and no background until setBackground
		// is called.
		container = new FrameLayout(context);
		textView = new TextView(context);
		container.addView(textView);
	}

	public void setContentView(View contentView) {
		container.removeAllViews();
		if (contentView.getParent() instanceof ViewGroup) {
			((ViewGroup) contentView.getParent()).removeView(contentView);
		}
		container.addView(contentView);
		int id = context.getResources().getIdentifier("amu_text", "id", context.getPackageName());
		View view = id != 0 ? contentView.findViewById(id) : null;
		textView = view instanceof TextView ? (TextView) view : null;
	}

	public void setBackground(Drawable background) {
		container.setBackground(background);
	}

	public Bitmap makeIcon(CharSequence text) {
		if (textView != null) {
			textView.setText(text);
		}
		return makeIcon();
	}

	public Bitmap makeIcon() {
		int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		container.measure(unspecified, unspecified);
		int width = Math.max(1, container.getMeasuredWidth());
		int height = Math.max(1, container.getMeasuredHeight());
		container.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		container.draw(new Canvas(bitmap));
		return bitmap;
	}
}
