package network;

import java.io.IOException;
import java.io.InputStream;

// the body of a download; once closed, reading it fails
public final class ResourceHandle extends InputStream {
	private final InputStream in;
	private boolean closed;

	ResourceHandle(InputStream in) {
		this.in = in;
	}

	public int read() throws IOException {
		// InputStream's bulk reads call this method, so they fail after close too.
		if (closed)
			throw new IOException("closed");
		return in.read();
	}

	public void close() throws IOException {
		closed = true;
		in.close();
	}
}
