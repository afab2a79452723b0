package text;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import main.ContentExplorer;

public final class TextRenderer {
	// by font: light on the dark soft keys, rows and menu, dark on the titles and messages
	private static final int colors[] = { 0xffffff, 0x000000, 0x000000 };

	public static String textFor(int id) {
		switch (id) {
		case 3:
			return "Топ";
		case 5:
			return "Назад";
		case 6:
			return "Выход";
		case 7:
			return "Скачать";
		case 19:
			return "Не удалось отправить СМС. |Проверьте баланс и настройки телефона и повторите попытку позднее";
		default:
			return "";
		}
	}

	public static void draw(Graphics g, String s, int x, int y, int anchor, int font) {
		draw(g, s, x, y, anchor, font, 0);
	}

	// anchor 0: x is the left edge, 1: x is the centre; dx shifts the text sideways
	public static void draw(Graphics g, String s, int x, int y, int anchor, int font, int dx) {
		g.setFont(TextFont.get(font));
		// Colour is indexed by font, one entry per TextFont font.
		g.setColor(colors[font]);
		g.drawString(s, x + dx, y, Graphics.TOP | (anchor == 1 ? Graphics.HCENTER : Graphics.LEFT));
	}

	// breaks at '|' and wherever a line would pass the width
	public static Vector wrap(String s, int width, int font) {
		Font f = TextFont.get(font);
		Vector lines = new Vector();
		int start = 0;
		// A '|' at either end gives an empty line: "a|" gives "a" and "".
		for (int bar = s.indexOf('|'); ; bar = s.indexOf('|', start)) {
			String line = s.substring(start, bar < 0 ? s.length() : bar).trim();
			while (f.stringWidth(line) > width) {
				int end = line.length() - 1;
				// end stops at 1, so every cut takes a character and the loop ends even for tiny
				// widths.
				while (end > 1 && f.substringWidth(line, 0, end) > width)
					end--;
				// Breaks at the last space at or before end; without one, the word is cut mid-way.
				int space = line.lastIndexOf(' ', end);
				if (space > 0)
					end = space;
				lines.addElement(line.substring(0, end).trim());
				line = line.substring(end).trim();
			}
			lines.addElement(line);
			if (bar < 0)
				return lines;
			start = bar + 1;
		}
	}

	public static int getCanvasHeight() {
		return Display.getDisplay(ContentExplorer.getInstance()).getCurrent().getHeight();
	}
}
