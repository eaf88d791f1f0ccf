/*
 * Runs an HTTP server on the loopback address that serves one client at a time. start binds the
 * port and launches a thread whose loop accepts a connection and serves it to the end before
 * accepting the next. serve sends headers with the size given to the constructor, then polls the
 * cache file for new bytes. stop clears the flag and closes the server socket, so a blocked accept
 * throws and both loops end.
 */
package galmefen.webdav.virtual_storage;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;

/**
 * Serves the cache file that StreamThread is filling to a player at http://127.0.0.1:8888/<name>.
 * The reply announces the whole file's size and sends the bytes as they arrive, until all are
 * sent or the proxy is stopped. socket is the player's connection now being served.
 */
public class StreamProxy implements Runnable {
	public static final int PORT = 8888;
	public Socket socket;
	private final long size;
	private ServerSocket server;
	private volatile boolean running = false;

	public StreamProxy(long size) {
		this.size = size;
	}

	public void start() {
		try {
			server = new ServerSocket();
			// Lets a new proxy bind port 8888 again right after an earlier one closed.
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
			running = true;
			new Thread(this).start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void stop() {
		running = false;
		try {
			if (server != null) {
				server.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		while (running) {
			try {
				socket = server.accept();
				serve(socket);
			} catch (Exception e) {
				// After stop, the exception from the closed server socket is expected and is not
				// printed.
				if (running) {
					e.printStackTrace();
				}
			}
		}
	}

	private void serve(Socket client) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
		String request = reader.readLine();
		// Reads and discards the headers up to the blank line. None of them is used, so a Range
		// request still gets the whole file.
		for (String header = reader.readLine(); header != null && header.length() > 0; header = reader.readLine()) {
		}
		// The path runs from the first space to the last: a player may send a space in the name raw.
		String path = request.substring(request.indexOf(' ') + 1, request.lastIndexOf(' '));
		// Spaces are encoded again so that URI accepts the path. getPath then decodes the escapes,
		// and substring(1) drops the leading slash: "/my%20song.mp3" gives "my song.mp3".
		String name = new URI(path.replace(" ", "%20")).getPath().substring(1);
		File file = new File(Constants.CACHEROOT, name);
		OutputStream out = client.getOutputStream();
		out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + size
				+ "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
		byte[] buffer = new byte[8192];
		long sent = 0;
		while (running && sent < size) {
			// Waits while the writer has not yet created the file or has written nothing beyond
			// what is already sent.
			if (!file.exists() || file.length() <= sent) {
				Thread.sleep(50);
				continue;
			}
			RandomAccessFile in = new RandomAccessFile(file, "r");
			in.seek(sent);
			int n;
			// Each read is capped at the bytes still owed, so no more than size bytes are sent
			// even if the file grows past it.
			while (sent < size && (n = in.read(buffer, 0, (int) Math.min(buffer.length, size - sent))) > 0) {
				out.write(buffer, 0, n);
				sent += n;
			}
			in.close();
		}
		out.flush();
		client.close();
	}
}
