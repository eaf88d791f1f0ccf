/*
 * Counts the bytes that pass through both read methods and fires a property-change event after
 * every read that returned data.
 */
package galmefen.webdav.virtual_storage;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Passes the stream through and tells its listeners, as the property "progress", how many of the
 * total bytes have been read so far.
 */
public class ProgressInputStream extends FilterInputStream {
	private final PropertyChangeSupport support = new PropertyChangeSupport(this);
	private final long total;
	private long read = 0;

	public ProgressInputStream(InputStream in, long total) {
		super(in);
		this.total = total;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		support.addPropertyChangeListener(listener);
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		if (b != -1) {
			advance(1);
		}
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int n = super.read(b, off, len);
		// A read that returns zero bytes or the end of the stream (-1) fires no event.
		if (n > 0) {
			advance(n);
		}
		return n;
	}

	private void advance(long n) {
		long old = read;
		read += n;
		// The new value is capped at total, so a stream longer than announced reports total: 120
		// bytes read of 100 reports 100. The old value is not capped.
		support.firePropertyChange("progress", Long.valueOf(old), Long.valueOf(Math.min(read, total)));
	}
}
