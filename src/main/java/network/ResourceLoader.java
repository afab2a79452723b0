/*
 * Keeps one download per key in a shared table. The constructor registers the URL, open connects
 * and returns the body, and close, from any thread, removes the entry and closes whatever open has
 * created so far. open checks the table again after connecting, so a close that came while
 * Connector.open was blocked still ends the download.
 */
package network;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

// an HTTP download registered under a key, so that another thread can cancel it
public final class ResourceLoader {
	private static final Hashtable loaders = new Hashtable();
	private final String url;
	private HttpConnection connection;
	private ResourceHandle handle;

	public ResourceLoader(Object key, String url) {
		this.url = url;
		loaders.put(key, this);
	}

	public static boolean exists(Object key) {
		return loaders.containsKey(key);
	}

	public static ResourceHandle open(Object key) throws IOException {
		ResourceLoader loader = (ResourceLoader) loaders.get(key);
		if (loader == null)
			throw new IOException("cancelled");
		// Connector.open can block here, and a close running meanwhile finds connection still null
		// and cannot close it.
		loader.connection = (HttpConnection) Connector.open(loader.url);
		// closed meanwhile: close saw no connection yet
		if (loaders.get(key) != loader) {
			loader.connection.close();
			throw new IOException("cancelled");
		}
		int status = loader.connection.getResponseCode();
		// Any status other than 200 fails; for example, 404 gives "HTTP 404 for " followed by the
		// URL.
		if (status != HttpConnection.HTTP_OK)
			throw new IOException("HTTP " + status + " for " + loader.url);
		loader.handle = new ResourceHandle(loader.connection.openInputStream());
		return loader.handle;
	}

	public static void close(Object key) {
		// Removing the entry first makes a second close of the same key, or a later open, find
		// nothing.
		ResourceLoader loader = (ResourceLoader) loaders.remove(key);
		if (loader == null)
			return;
		try {
			if (loader.handle != null)
				loader.handle.close();
			if (loader.connection != null)
				loader.connection.close();
		} catch (IOException e) {
		}
	}
}
