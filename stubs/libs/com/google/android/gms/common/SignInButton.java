// Stand-in for the Google sign-in button of Play services (not served by any registry here): a plain Button
// whose onClick(View) passes the click on to the listener set on it.
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class SignInButton extends Button implements View.OnClickListener {

	public static final int SIZE_STANDARD = 0;

	private View.OnClickListener listener;

	public SignInButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// the library's own words, in the language the app set
		String lang = java.util.Locale.getDefault().getLanguage();
		setText(lang.equals("es") ? "Iniciar sesión" : lang.equals("pt") ? "Fazer login" : "Sign in");
	}

	public void setSize(int size) {
	}

	@Override
	public void setOnClickListener(View.OnClickListener l) {
		listener = l;
		super.setOnClickListener(l);
	}

	@Override
	public void onClick(View view) {
		if (listener != null) {
			listener.onClick(this);
		}
	}
}
