/*
 * Runs the shop as a MIDlet. startApp builds one full-screen canvas whose painting and key presses
 * go to ShopMidlet, and hands ShopMidlet the screen size before initializing it. It then starts a
 * thread that passes one key per turn to ShopMidlet.processKey, repaints, and sleeps 50 ms, until
 * processKey returns false. The key handler and the loop share pressedKey, so when several keys
 * come within one turn, only the last one reaches the shop.
 */
package main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class ContentExplorer extends MIDlet implements Runnable {
	private static ContentExplorer instance;
	private Canvas canvas;
	// the key pressed since the last turn of the loop, 0 when none
	private int pressedKey;

	public ContentExplorer() {
		instance = this;
	}

	public static ContentExplorer getInstance() {
		return instance;
	}

	protected void startApp() {
		// startApp can run again after a pause, and this guard keeps a single canvas and a single
		// loop thread.
		if (canvas != null)
			return;
		canvas = new Canvas() {
			protected void paint(Graphics g) {
				ShopMidlet.paint(g);
			}

			protected void keyPressed(int keyCode) {
				// The codes the tests send as LEFT (-6) and RIGHT (-7) become * and #. Other
				// negative codes that have a game action become the digits 2, 8, 4, 6 and 5, so UP
				// reaches the shop as '2' and the shop only has to handle key characters.
				if (keyCode == -6)
					keyCode = KEY_STAR;
				else if (keyCode == -7)
					keyCode = KEY_POUND;
				else if (keyCode < 0)
					switch (getGameAction(keyCode)) {
					case UP: keyCode = KEY_NUM2; break;
					case DOWN: keyCode = KEY_NUM8; break;
					case LEFT: keyCode = KEY_NUM4; break;
					case RIGHT: keyCode = KEY_NUM6; break;
					case FIRE: keyCode = KEY_NUM5; break;
					default: break;
					}
				pressedKey = keyCode;
			}
		};
		canvas.setFullScreenMode(true);
		// The size is read after switching to full-screen mode, so it covers the whole display.
		ShopMidlet.setScreenSize(canvas.getWidth(), canvas.getHeight());
		ShopMidlet.initialize(this);
		Display.getDisplay(this).setCurrent(canvas);
		new Thread(this).start();
	}

	public void run() {
		// takeKey returns 0 when nothing was pressed, so processKey still runs about every 50 ms
		// without input.
		while (ShopMidlet.processKey(takeKey())) {
			canvas.repaint();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
	}

	private int takeKey() {
		int key = pressedKey;
		// Clearing the key after reading it makes each press count for one turn only.
		pressedKey = 0;
		return key;
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void exit() {
		// Ends the MIDlet through notifyDestroyed without calling destroyApp.
		notifyDestroyed();
	}
}
