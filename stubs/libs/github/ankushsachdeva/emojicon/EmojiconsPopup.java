// Small replacement for the emojicon library (github.ankushsachdeva.emojicon, not served by any registry here):
// a popup over the soft keyboard's place with a backspace key and a grid of a few dozen emoji. It calls the
// app's listeners; the app puts the chosen emoji into its EditText. The soft keyboard counts as open while
// the window's visible frame leaves more than 100 px of the root view uncovered at the bottom.
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import github.ankushsachdeva.emojicon.emoji.Emojicon;

public class EmojiconsPopup extends PopupWindow {

	public interface OnEmojiconBackspaceClickedListener {
		void onEmojiconBackspaceClicked(View v);
	}

	public interface OnSoftKeyboardOpenCloseListener {
		void onKeyboardOpen(int keyBoardHeight);

		void onKeyboardClose();
	}

	private final View rootView;
	private final EmojiconGridView gridView;
	private OnEmojiconBackspaceClickedListener backspaceListener;
	private OnSoftKeyboardOpenCloseListener keyboardListener;
	private boolean keyboardOpen;

	public EmojiconsPopup(View rootView, Context context) {
		super(context);
		this.rootView = rootView;

		Emojicon[] emojicons = new Emojicon[0x1F638 - 0x1F600];
		for (int i = 0; i < emojicons.length; i++)
			emojicons[i] = new Emojicon(new String(Character.toChars(0x1F600 + i)));

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		Button backspace = new Button(context);
		backspace.setText("\u232B");
		backspace.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (backspaceListener != null)
					backspaceListener.onEmojiconBackspaceClicked(v);
			}
		});
		layout.addView(backspace, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));
		gridView = new EmojiconGridView(context, emojicons);
		layout.addView(gridView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(layout);

		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight((int) (250 * context.getResources().getDisplayMetrics().density));
	}

	public void setOnEmojiconClickedListener(EmojiconGridView.OnEmojiconClickedListener listener) {
		gridView.setOnEmojiconClickedListener(listener);
	}

	public void setOnEmojiconBackspaceClickedListener(OnEmojiconBackspaceClickedListener listener) {
		backspaceListener = listener;
	}

	public void setOnSoftKeyboardOpenCloseListener(OnSoftKeyboardOpenCloseListener listener) {
		keyboardListener = listener;
	}

	/**
	 * Watches the root view's layout for the soft keyboard: gives the popup the keyboard's height and
	 * tells the listener when the keyboard opens or closes.
	 */
	public void setSizeForSoftKeyboard() {
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect visible = new Rect();
				rootView.getWindowVisibleDisplayFrame(visible);
				int covered = rootView.getRootView().getHeight() - visible.bottom;
				boolean open = visible.bottom > 0 && covered > 100;
				if (open)
					setHeight(covered);
				if (open != keyboardOpen && keyboardListener != null) {
					if (open)
						keyboardListener.onKeyboardOpen(covered);
					else
						keyboardListener.onKeyboardClose();
				}
				keyboardOpen = open;
			}
		});
	}

	public Boolean isKeyBoardOpen() {
		return keyboardOpen;
	}

	public void showAtBottom() {
		showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
	}
}
