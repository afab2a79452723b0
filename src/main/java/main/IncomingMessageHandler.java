package main;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

// receives one incoming SMS on its own thread and hands its text to the shop
final class IncomingMessageHandler implements Runnable {
	private final MessageConnection connection;

	IncomingMessageHandler(ShopMidlet midlet, MessageConnection connection) {
		this.connection = connection;
		new Thread(this).start();
	}

	public void run() {
		try {
			// receive blocks until a message comes, hence the thread; each handler takes one
			// message and drops any that is not text.
			Message message = connection.receive();
			if (message instanceof TextMessage)
				ShopMidlet.handleCommand(((TextMessage) message).getPayloadText());
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
