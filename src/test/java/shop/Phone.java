package shop;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

import com.sun.net.httpserver.HttpServer;

import server.CatalogServer;

// The phone for the tests: the shop's stand-in server, then main.ContentExplorer in headless MicroEmulator,
// which loads it through its own class loader; the shop's state is read from there.
final class Phone {
	static final int LEFT = -6, RIGHT = -7;
	static HttpServer server;
	static MIDlet midlet;
	static File inbox, outbox;
	// what the host was asked to show: MicroEmulator's messages, platform requests among them
	static final List<String> messages = new Vector<String>();

	static {
		Message.addListener((level, title, text, throwable) -> messages.add(text));
		try {
			// a phone of its own for each test class: MicroEmulator keeps its record stores under user.home
			System.setProperty("user.home", Files.createTempDirectory("phone").toString());
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	// starts the MIDlet; when serving is false, the shop's address refuses connections
	static void start(boolean serving, String... emulatorArgs) throws Exception {
		// Fresh SMS folders at each start, so messages of an earlier test never reach this one.
		File sms = Files.createTempDirectory("sms").toFile();
		inbox = new File(sms, "inbox");
		outbox = new File(sms, "outbox.txt");
		System.setProperty("sms.inbox", inbox.getPath());
		System.setProperty("sms.outbox", outbox.getPath());
		// Started once and reused; port 0 takes a free port, and after stopServer the next start
		// makes a new server and repoints the proxy.
		if (server == null) {
			server = CatalogServer.start(0);
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		}
		// The proxy port is left pointing at the stopped server, so connections are refused.
		if (!serving)
			stopServer();
		List<String> args = new ArrayList<String>(Arrays.asList(emulatorArgs));
		args.add("main.ContentExplorer");
		Headless.main(args.toArray(new String[0]));
		midlet = MIDletBridge.getCurrentMIDlet();
		waitFor("the intro to end", () -> (Integer) field("state") == 1);
	}

	static void start() throws Exception {
		start(true);
	}

	static void stopServer() {
		server.stop(0);
		server = null;
	}

	static void key(int... codes) throws InterruptedException {
		for (int code : codes) {
			MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
			// Longer than the MIDlet's 50 ms loop turn, so each key is taken before the next
			// overwrites it.
			Thread.sleep(150);
		}
	}

	// opens the options menu and picks an entry
	static void menu(String entry) throws Exception {
		key('5');
		Thread.sleep(150);
		// Counts '8' presses from the first entry, where the menu opens; names must match exactly.
		int index = Arrays.asList((String[]) field("menuItems")).indexOf(entry);
		if (index < 0)
			fail("no " + entry + " in " + Arrays.toString((String[]) field("menuItems")));
		for (int i = 0; i < index; i++)
			key('8');
		key('5');
	}

	// moves the selection down to the item named so
	static void select(String name) throws Exception {
		for (int i = 0; i < 20 && !name.equals(call(selected(), "getName")); i++)
			key('8');
		if (!name.equals(call(selected(), "getName")))
			fail("no item " + name + " in " + items());
	}

	static Object selected() throws Exception {
		return call(field("currentList"), "getItem", field("selectedIndex"));
	}

	static String title() throws Exception {
		return (String) call(field("currentList"), "getName");
	}

	static List<String> items() throws Exception {
		Object list = field("currentList");
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < (Integer) call(list, "getItemCount"); i++)
			names.add((String) call(call(list, "getItem", i), "getName"));
		return names;
	}

	// a static field of the MIDlet's main.ShopMidlet
	static Object field(String name) throws Exception {
		// Through the MIDlet's class loader; the test's own copy of the class would hold other
		// statics.
		Field field = midlet.getClass().getClassLoader().loadClass("main.ShopMidlet").getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	static Object call(Object target, String name, Object... args) throws Exception {
		// Takes the first public method with that name and argument count.
		for (Method method : target.getClass().getMethods())
			if (method.getName().equals(name) && method.getParameterTypes().length == args.length)
				return method.invoke(target, args);
		throw new NoSuchMethodException(name);
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitFor(String what, Condition condition) throws Exception {
		// Polls every 50 ms for up to 10 s; a throwing condition ends the wait.
		for (long end = System.currentTimeMillis() + 10000; !condition.holds(); Thread.sleep(50))
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
	}
}
