/*
 * Drives the shop through the emulated keypad and reads ShopMidlet's state by reflection. It
 * covers list selection and scrolling, tab switching, the options menu, categories, previews,
 * details, terms for two countries, the WAP link and exit. Each test begins with start, which runs
 * a new MIDlet against the catalogue server that Phone keeps running.
 */
package shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static shop.Phone.*;

import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;

import mediamenu.TagReader;

public class CatalogueTest {

	@Test
	public void selectionSkipsSeparatorsAndTheListScrolls() throws Exception {
		start();
		// Three presses of 8 are expected to land on "Выхода нет", so the selection passes over
		// separator rows.
		key('8', '8', '8');
		assertEquals("Выхода нет", call(selected(), "getName"));
		// -1 is a negative code, so ContentExplorer maps it through getGameAction; it is expected
		// to move the selection up to index 2 while the list stays at its top.
		key(-1);
		assertEquals(2, field("selectedIndex"));
		assertEquals(0, field("firstVisible"));
		for (int i = 0; i < 9; i++)
			key(-2);
		assertEquals("Все категории", call(selected(), "getName"));
		assertTrue((Integer) field("firstVisible") > 0);
	}

	@Test
	public void tabsSwitchAndWrapAround() throws Exception {
		start();
		key('6');
		assertEquals("Картинки", title());
		// key waits only 150 ms after each press, and the 400 ms pauses let each tab change settle
		// before the next press.
		Thread.sleep(400);
		key('4');
		Thread.sleep(400);
		// 6 went to Картинки, the first 4 went back to Мелодии, and this 4 wraps to the last tab,
		// Разное. RIGHT, which arrives as '#', then wraps forward to Мелодии.
		key('4');
		assertEquals("Разное", title());
		Thread.sleep(400);
		key(RIGHT);
		assertEquals("Мелодии", title());
	}

	@Test
	public void menuOpensWrapsAndCloses() throws Exception {
		start();
		key(LEFT);
		assertEquals(true, field("menuOpen"));
		// From entry 0, pressing 2 wraps to the last menu entry, and pressing 8 from there wraps
		// back to 0.
		key('2');
		assertEquals(((String[]) field("menuItems")).length - 1, field("menuIndex"));
		key('8');
		assertEquals(0, field("menuIndex"));
		key('#');
		assertEquals(false, field("menuOpen"));
	}

	@Test
	public void tagsWithoutAttributesHaveANameAndNoAttribute() {
		// Needs no MIDlet; a closing tag keeps its slash in the name.
		assertEquals("list", TagReader.tagName("<list>".getBytes()));
		assertEquals("/list", TagReader.tagName("</list>".getBytes()));
		assertNull(TagReader.findAttribute("</list>".getBytes(), "name"));
	}

	@Test
	public void categoryShowsItsItemsAndBackReturnsToTheTab() throws Exception {
		start();
		select("Рок(2)");
		menu("Выбрать");
		// The category is loaded from the server on another thread, so the test polls with waitFor
		// instead of checking at once.
		waitFor("the category", () -> items().equals(Arrays.asList("Группа крови", "Кончится лето")));
		key(RIGHT);
		assertEquals("Мелодии", title());
	}

	@Test
	public void moreShowsTheCategoriesOfItsType() throws Exception {
		start();
		select("Все категории");
		menu("Выбрать");
		waitFor("the categories", () -> items().equals(Arrays.asList("Рок(2)", "Поп(1)")));
	}

	@Test
	public void previewIsShownOnTheOrderConfirmation() throws Exception {
		start();
		key('6');
		// The preview runs on the second tab. It is done when the left soft label reads Скачать,
		// and then the first row has an icon and one row is the description heading.
		menu("Просмотреть");
		waitFor("the confirmation", () -> "Скачать".equals(field("leftSoftLabel")));
		assertNotNull(call(call(field("currentList"), "getItem", 0), "getIcon"));
		assertTrue(items().contains("Описание:"));
	}

	@Test
	public void rightKeyCancelsThePreviewDownload() throws Exception {
		start();
		try (ServerSocket stalled = new ServerSocket(0)) {
			// The socket accepts the connection but never answers, so the preview download hangs
			// until RIGHT cancels it. The finally block points the proxy back at Phone's server
			// for later tests.
			System.setProperty("http.proxyPort", "" + stalled.getLocalPort());
			key('6');
			menu("Просмотреть");
			stalled.accept();
			key(RIGHT);
			assertEquals(false, field("previewing"));
		} finally {
			System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		}
	}

	@Test
	public void previewWithoutServerSaysSo() throws Exception {
		start();
		// The server is stopped after the intro has loaded, so only the preview request is
		// refused.
		stopServer();
		key('6');
		menu("Просмотреть");
		waitFor("the message", () -> ((String) field("message")).startsWith("Невозможно подключиться к серверу."));
		assertEquals(false, field("previewing"));
	}

	@Test
	public void detailsShowTheDescription() throws Exception {
		start();
		key('4');
		select("О клубе TuneStar");
		menu("Подробнее");
		assertEquals("Информация", title());
		assertTrue(((String) field("message")).startsWith("TuneStar Lounge - клуб"));
		key(RIGHT);
		assertEquals("Разное", title());
	}

	@Test
	public void termsAndPrices() throws Exception {
		start();
		menu("Условия и цены");
		assertEquals("Условия и цены", title());
		assertTrue(((String) field("message")).contains("0,99 у.е."));
		assertTrue(((String) field("message")).endsWith("8-800-000-00-00."));
	}

	@Test
	public void termsAndPricesInUkraine() throws Exception {
		// MCC 255 selects the Ukrainian terms. The property is cleared right after start, so the
		// shop has to read it during startup.
		System.setProperty("System.MCC", "255");
		try {
			start();
		} finally {
			System.clearProperty("System.MCC");
		}
		assertEquals("Мелодии", title());
		menu("Условия и цены");
		assertTrue(((String) field("message")).contains("6 грн."));
		assertTrue(((String) field("message")).endsWith("(000) 555-01-01."));
	}

	@Test
	public void wapAsksThePhoneToOpenTheUrl() throws Exception {
		start();
		key('4');
		menu("Перейти в WAP");
		// The platform request reaches the host as a MicroEmulator message, which Phone's listener
		// collects in messages.
		waitFor("the platform request", () -> messages.contains(
				"MIDlet requests that the device handle the following URL: http://wap.catalog.example/"));
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		start();
		menu("Выход");
		// The MIDlet's context disappears once it has ended, and the current MIDlet is then no
		// longer this one.
		waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(midlet) == null);
		assertFalse(midlet == MIDletBridge.getCurrentMIDlet());
	}
}
