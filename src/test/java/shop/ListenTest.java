/*
 * Checks melody playback. listen starts the player from the menu and waits until it plays, then
 * the tests press 5 or the right soft key, and one test plays without a server.
 */
package shop;

import static org.junit.Assert.assertEquals;
import static shop.Phone.*;

import org.junit.Test;

public class ListenTest {

	static void listen() throws Exception {
		start();
		menu("Прослушать");
		// 400 is Player.STARTED, so this waits until the player exists and is actually playing.
		waitFor("the player", () -> field("player") != null && (Integer) call(field("player"), "getState") == 400);
		assertEquals("Скачать", field("leftSoftLabel"));
		assertEquals("Назад", field("rightSoftLabel"));
	}

	@Test
	public void leftKeyStopsAndOpensTheOrderConfirmation() throws Exception {
		listen();
		key('5');
		assertEquals(false, field("playing"));
		// Pressing 5 is expected to stop playback and show a list with id -1, the order
		// confirmation.
		assertEquals(-1, call(field("currentList"), "getId"));
	}

	@Test
	public void rightKeyStopsAndGoesBack() throws Exception {
		listen();
		Object player = field("player");
		key(RIGHT);
		assertEquals(false, field("playing"));
		// The player that was playing is expected back at 300, Player.PREFETCHED, with the tab
		// shown again.
		assertEquals(300, call(player, "getState"));
		assertEquals("Мелодии", title());
	}

	@Test
	public void withoutServerSaysSo() throws Exception {
		start();
		stopServer();
		menu("Прослушать");
		waitFor("the message", () -> ((String) field("message")).startsWith("Невозможно подключиться к серверу."));
		assertEquals(false, field("playing"));
	}
}
