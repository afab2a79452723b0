/*
 * Checks startup. Without a server, the shop says the phone's internet is not set up and RIGHT
 * exits. With one, after an intro of at least 3 s, the first top section, Мелодии, shows 12 items.
 */
package shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static shop.Phone.*;

import org.microemu.MIDletBridge;
import org.junit.Test;

public class StartTest {

	@Test
	public void withoutServerSaysSoAndExitsOnTheRightKey() throws Exception {
		// The server is stopped before the MIDlet runs, so its first load is refused, yet start
		// still waits for state 1.
		start(false);
		assertTrue((String) field("message"), ((String) field("message")).startsWith("Интернет в телефоне не настроен"));
		assertEquals("Выход", field("rightSoftLabel"));
		key(RIGHT);
		waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(midlet) == null);
	}

	@Test
	public void showsTheFirstTopSectionAfterTheIntro() throws Exception {
		long started = System.currentTimeMillis();
		start();
		// Timed from before start, so this includes waiting for the intro to end.
		assertTrue(System.currentTimeMillis() - started >= 3000);
		assertEquals("Мелодии", title());
		assertEquals("Летний дождь", items().get(0));
		assertEquals(12, items().size());
	}
}
