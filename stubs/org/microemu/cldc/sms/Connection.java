// Stand-in for the phone's SMS, which MicroEmulator lacks: its Connector opens "sms://" through this class.
// sms://<number> sends: the address and the text go to the outbox file named by the setting sms.outbox.
// sms://:<port> receives: each file that appears in the folder named by sms.inbox is one text message.
// It is premium-SMS billing that answers unpaid: nothing replies to an order by itself, a bought item
// arrives only when someone puts its message in the inbox.
package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection, Runnable {
	private File inbox;
	private MessageListener listener;
	// inbox files the listener was told of and that were not received yet
	private final Vector announced = new Vector();

	public javax.microedition.io.Connection open(String name) throws IOException {
		Connection connection = new Connection();
		if (name.startsWith("sms://:")) {
			connection.inbox = new File(System.getProperty("sms.inbox"));
			connection.inbox.mkdirs();
			Thread watcher = new Thread(connection, "sms inbox");
			watcher.setDaemon(true);
			watcher.start();
		}
		return connection;
	}

	public Message newMessage(String type) {
		// Gives a text message for any type, unlike WMA, which gives a binary one for "binary".
		return new Text();
	}

	public void send(Message message) throws IOException {
		Text text = (Text) message;
		String line = text.address + " " + text.payload;
		OutputStream out = new FileOutputStream(System.getProperty("sms.outbox"), true);
		out.write((line + "\n").getBytes("UTF-8"));
		out.close();
		System.out.println("SMS sent: " + line);
	}

	public synchronized Message receive() throws IOException {
		File[] files;
		while ((files = inboxFiles()).length == 0)
			try {
				wait(200);
			} catch (InterruptedException e) {
				throw new IOException("interrupted");
			}
		byte[] data = new byte[(int) files[0].length()];
		FileInputStream in = new FileInputStream(files[0]);
		for (int n = 0; n < data.length; n += in.read(data, n, data.length - n));
		in.close();
		files[0].delete();
		announced.removeElement(files[0].getName());
		Text text = new Text();
		text.payload = new String(data, "UTF-8");
		return text;
	}

	public void setMessageListener(MessageListener listener) {
		this.listener = listener;
	}

	// tells the listener of each new file in the inbox
	public void run() {
		while (true) {
			File[] files = inboxFiles();
			for (int i = 0; i < files.length; i++)
				if (listener != null && !announced.contains(files[i].getName())) {
					announced.addElement(files[i].getName());
					listener.notifyIncomingMessage(this);
				}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private File[] inboxFiles() {
		File[] files = inbox.listFiles();
		if (files == null)
			return new File[0];
		Arrays.sort(files);
		return files;
	}

	/**
	 * Does nothing, so receive still works afterwards, unlike WMA, which throws IOException on a
	 * closed connection.
	 */
	public void close() {
	}

	private static final class Text implements TextMessage {
		private String address;
		private String payload;

		public void setAddress(String address) {
			this.address = address;
		}

		public String getPayloadText() {
			return payload;
		}

		public void setPayloadText(String text) {
			payload = text;
		}
	}
}
