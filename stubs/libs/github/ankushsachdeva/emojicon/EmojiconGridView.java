// Small replacement for the emojicon library (github.ankushsachdeva.emojicon, not served by any registry here):
// a grid of emoji; a tap on one is handed to the app's OnEmojiconClickedListener.
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import github.ankushsachdeva.emojicon.emoji.Emojicon;

public class EmojiconGridView extends GridView {

	public interface OnEmojiconClickedListener {
		void onEmojiconClicked(Emojicon emojicon);
	}

	private OnEmojiconClickedListener listener;

	public EmojiconGridView(final Context context, Emojicon[] emojicons) {
		super(context);
		setNumColumns(8);
		setAdapter(new ArrayAdapter<Emojicon>(context, 0, emojicons) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				final Emojicon emojicon = getItem(position);
				TextView cell = new TextView(context);
				cell.setText(emojicon.getEmoji());
				cell.setTextSize(24);
				cell.setGravity(Gravity.CENTER);
				cell.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (listener != null)
							listener.onEmojiconClicked(emojicon);
					}
				});
				return cell;
			}
		});
	}

	public void setOnEmojiconClickedListener(OnEmojiconClickedListener listener) {
		this.listener = listener;
	}
}
