/*
 * Checks the SMS side of buying. An order appends one line to the outbox file, and a failed send
 * shows a message. A bought item's message dropped into the inbox is announced, kept in the "bask"
 * record store and listed in the basket, where it survives a restart and can be opened and
 * removed.
 */
package shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static shop.Phone.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SmsTest {
	static final String URL = "http://catalog.example/shop/get/hit.mid";

	// a bought item's message: CUS, the URL's length as a char, the URL, a separator, the file name
	static void receive(String url, String name) throws Exception {
		// The emulator's SMS connection reads each inbox file as one message and deletes it on
		// receive, so the file vanishing means the shop took it; the nanoTime name keeps each file
		// separate.
		inbox.mkdirs();
		File message = new File(inbox, System.nanoTime() + ".sms");
		// For URL the length char is (char) 39, so the payload is CUS, that one char, the
		// 39-character URL, '|' and hit.mid.
		Files.write(message.toPath(), ("CUS" + (char) url.length() + url + "|" + name).getBytes(StandardCharsets.UTF_8));
		waitFor("the message to be taken", () -> !message.exists());
	}

	@Test
	public void orderSendsTheSmsToTheItemsPhone() throws Exception {
		start();
		select("Кукушка");
		menu("Скачать");
		assertEquals("Скачать", field("leftSoftLabel"));
		key(LEFT);
		waitFor("the answer", () -> ((String) field("message")).startsWith("Запрос отправлен."));
		// Each outbox line is the SMS address, a space and the message text.
		assertEquals(Collections.singletonList("sms://4444 JB03 D 1102 MicroEmulator-2.0"), Files.readAllLines(outbox.toPath()));
	}

	@Test
	public void orderThatCannotBeSentSaysSo() throws Exception {
		start();
		// sms.outbox now names a folder, so opening it for writing fails, send throws, and the
		// shop has to show its failure message.
		System.setProperty("sms.outbox", inbox.getParent());
		menu("Скачать");
		key('5');
		waitFor("the answer", () -> ((String) field("message")).startsWith("Не удалось отправить СМС."));
	}

	@Test
	public void boughtItemIsAnnouncedAndKept() throws Exception {
		start();
		long before = System.currentTimeMillis();
		receive(URL, "hit.mid");
		waitFor("the announcement", () -> "Внимание".equals(title()));
		assertTrue(((String) field("message")).startsWith("Получен новый медиаэлемент"));
		assertEquals("Далее", field("rightSoftLabel"));
		RecordStore store = RecordStore.openRecordStore("bask", false);
		// A basket record holds three writeUTF strings: the URL, the file name, and the time in
		// milliseconds as decimal text.
		DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		assertEquals(URL, record.readUTF());
		assertEquals("hit.mid", record.readUTF());
		assertTrue(Long.parseLong(record.readUTF()) >= before);
		// The left soft key on the announcement opens the basket.
		key(LEFT);
		assertEquals("Корзина", title());
		assertEquals(Arrays.asList("hit.mid"), items());
	}

	@Test
	public void basketSurvivesRestartLeavesOutOldItemsOpensAndRemoves() throws Exception {
		// "--rms file" stores record stores as files under user.home, so the second start sees the
		// basket of the first.
		start(true, "--rms", "file");
		receive(URL, "hit.mid");
		waitFor("the announcement", () -> "Внимание".equals(title()));
		ByteArrayOutputStream old = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(old);
		out.writeUTF("http://catalog.example/shop/get/old.png");
		out.writeUTF("old.png");
		// Dated eight days back, 8*24*3600*1000 = 691,200,000 ms, and the restarted basket is
		// expected to leave it out.
		out.writeUTF("" + (System.currentTimeMillis() - 8 * 24 * 3600 * 1000L));
		RecordStore store = RecordStore.openRecordStore("bask", false);
		store.addRecord(old.toByteArray(), 0, old.size());
		store.closeRecordStore();

		start(true, "--rms", "file");
		menu("Корзина");
		assertEquals(Arrays.asList("hit.mid"), items());
		assertEquals(0, call(selected(), "getCategory"));
		// "Скачать " with its trailing space is a separate menu entry from the order's "Скачать";
		// it asks the phone to open the stored URL.
		menu("Скачать ");
		waitFor("the platform request", () -> messages.contains("MIDlet requests that the device handle the following URL: " + URL));
		menu("Удалить");
		// Removing the only item leaves the empty-basket message.
		assertEquals("Корзина пуста", field("message"));
	}
}
