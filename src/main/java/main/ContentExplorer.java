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
		if (canvas != null)
			return;
		canvas = new Canvas() {
			protected void paint(Graphics g) {
				ShopMidlet.paint(g);
			}

			protected void keyPressed(int keyCode) {
				if (keyCode == -6)
					keyCode = 42;
				else if (keyCode == -7)
					keyCode = 35;
				else if (keyCode < 0)
					switch (getGameAction(keyCode)) {
					case UP: keyCode = 50; break;
					case DOWN: keyCode = 56; break;
					case LEFT: keyCode = 52; break;
					case RIGHT: keyCode = 54; break;
					case FIRE: keyCode = 53; break;
					default: break;
					}
				pressedKey = keyCode;
			}
		};
		canvas.setFullScreenMode(true);
		ShopMidlet.setScreenSize(canvas.getWidth(), canvas.getHeight());
		ShopMidlet.initialize(this);
		Display.getDisplay(this).setCurrent(canvas);
		new Thread(this).start();
	}

	public void run() {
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
		pressedKey = 0;
		return key;
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void exit() {
		notifyDestroyed();
	}
}
