// Small replacement for the emojicon library (github.ankushsachdeva.emojicon, not served by any registry here):
// one emoji of the popup's grid.
package github.ankushsachdeva.emojicon.emoji;

public class Emojicon {

	private final String emoji;

	public Emojicon(String emoji) {
		this.emoji = emoji;
	}

	public String getEmoji() {
		return emoji;
	}
}
