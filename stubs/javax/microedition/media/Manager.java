// Stand-in for the phone's media player for a locator: MicroEmulator's createPlayer(String) returns null and
// these machines have no sound device. Put before MicroEmulator on the class path. The player fetches the
// locator through Connector, failing as a phone would when it can't, and plays it without sound.
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import org.microemu.midp.media.BasicPlayer;

public final class Manager {

	public static Player createPlayer(String locator) throws IOException, MediaException {
		HttpConnection connection = (HttpConnection) Connector.open(locator);
		try {
			if (connection.getResponseCode() != HttpConnection.HTTP_OK)
				throw new MediaException("cannot fetch " + locator + ": HTTP " + connection.getResponseCode());
			final String type = connection.getType();
			InputStream in = connection.openInputStream();
			while (in.read() != -1);
			in.close();
			// BasicPlayer is STARTED from start() until stop()
			return new BasicPlayer() {
				// Leaves the state as it is, unlike MMAPI, where a closed Player is CLOSED.
				public void close() {
				}

				public String getContentType() {
					return type;
				}

				public Control getControl(String controlType) {
					return null;
				}

				public Control[] getControls() {
					return new Control[0];
				}
			};
		} finally {
			connection.close();
		}
	}
}
