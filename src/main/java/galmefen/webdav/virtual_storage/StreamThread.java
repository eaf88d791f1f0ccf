/*
 * Copies one WebDAV file through the shared sardine client into a local folder on its own thread.
 * It flushes after each chunk, so a reader of the file sees the bytes as soon as they are written.
 */
package galmefen.webdav.virtual_storage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Fetches one file of the WebDAV folder being shown into the cache (or the download folder),
 * for StreamProxy to serve while it arrives. It stops at the end of the file, on stop(), or when
 * WebdavList.isRunning is cleared.
 */
public class StreamThread implements Runnable {
	private final String name;
	private final String root;
	private final boolean cache;
	private volatile boolean stopped = false;

	public StreamThread(String name, String type, String remoteRoot, String root, boolean cache) {
		this.name = name;
		this.root = root;
		this.cache = cache;
	}

	public void start() {
		new Thread(this).start();
	}

	public void stop() {
		stopped = true;
	}

	@Override
	public void run() {
		// cache picks the cache root over the download root. Both are read when the thread runs,
		// not when it is built.
		File dir = new File(cache ? Constants.CACHEROOT : Constants.LOCALDOWNROOT);
		dir.mkdirs();
		try {
			// Spaces in the name become %20 in the URL, while the local file keeps the plain name.
			InputStream in = WebdavList.sardine.get(root + name.replace(" ", "%20"));
			FileOutputStream out = new FileOutputStream(new File(dir, name));
			byte[] buffer = new byte[8192];
			int n;
			while (!stopped && WebdavList.isRunning && (n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				out.flush();
			}
			out.close();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
