// Small replacement for the app maker's bold TextView (com.tortatro.nearby, not served by any registry here):
// a TextView drawn in bold, with the constructors layouts inflate.
package com.tortatro.nearby;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class MyTextView_bold extends TextView {

	public MyTextView_bold(Context context) {
		super(context);
		setTypeface(getTypeface(), Typeface.BOLD);
	}

	public MyTextView_bold(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(getTypeface(), Typeface.BOLD);
	}

	public MyTextView_bold(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setTypeface(getTypeface(), Typeface.BOLD);
	}
}
