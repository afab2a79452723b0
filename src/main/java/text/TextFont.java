/*
 * Creates the three system fonts once, on first use, and serves them by index from 0 to 2. get,
 * heightOf and widthOf all pass through prepare, so callers never need to prepare a font first.
 */
package text;

import javax.microedition.lcdui.Font;

// the phone's fonts: 0 soft keys, list rows and menu entries, 1 titles, 2 messages
public final class TextFont {
	private static Font[] fonts;

	public static void prepare(int font) {
		if (fonts == null)
			fonts = new Font[] {
				Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
				Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
				Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM) };
	}

	static Font get(int font) {
		prepare(font);
		return fonts[font];
	}

	public static int heightOf(int font) {
		return get(font).getHeight();
	}

	public static int widthOf(String s, int font) {
		return get(font).stringWidth(s);
	}
}
