// Small replacement for the hashtag-helper library (com.volokh.danylo.hashtaghelper, not served by any registry here):
// colours the #tags of a TextView's text and reports a tap on one (the tag without its '#') to the listener.
package com.volokh.danylo.hashtaghelper;

import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HashTagHelper {

	public interface OnHashTagClickListener {
		void onHashTagClicked(String hashTag);
	}

	public static final class Creator {
		public static HashTagHelper create(int color, OnHashTagClickListener listener) {
			return new HashTagHelper(color, listener);
		}
	}

	private static final Pattern HASHTAG = Pattern.compile("#([\\p{L}\\p{N}_]+)");

	private final int color;
	private final OnHashTagClickListener listener;

	private HashTagHelper(int color, OnHashTagClickListener listener) {
		this.color = color;
		this.listener = listener;
	}

	/**
	 * Colours the tags of the text the view holds now and makes them tappable.
	 */
	public void handle(TextView textView) {
		textView.setText(textView.getText(), TextView.BufferType.SPANNABLE);
		Spannable text = (Spannable) textView.getText();
		Matcher m = HASHTAG.matcher(text);
		while (m.find()) {
			final String tag = m.group(1);
			text.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					if (listener != null)
						listener.onHashTagClicked(tag);
				}

				@Override
				public void updateDrawState(TextPaint ds) {
					ds.setColor(color);
					ds.setUnderlineText(false);
				}
			}, m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}
}
