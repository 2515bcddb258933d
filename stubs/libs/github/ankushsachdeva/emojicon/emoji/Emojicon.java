// Small replacement for the emojicon library (github.ankushsachdeva.emojicon, not served by any registry here):
// one emoji of the popup's grid.
package github.ankushsachdeva.emojicon.emoji;

public class Emojicon {

	private final String emoji;

	public Emojicon(String emoji) {
		this.emoji = emoji;
	}

	public static Emojicon fromCodePoint(int codePoint) {
		return new Emojicon(new String(Character.toChars(codePoint)));
	}

	public String getEmoji() {
		return emoji;
	}

	@Override
	public String toString() {
		return emoji;
	}
}
