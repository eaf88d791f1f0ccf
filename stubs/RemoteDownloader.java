/*
 * Stand-in for the remote downloader, the desktop program that RemoteActivity remote-controls. It
 * is not that program: a small working replacement, written from what RemoteActivity sends and
 * expects, for runs and tests on this machine.
 *
 *     java stubs/RemoteDownloader.java PASSWORD [BIND_ADDRESS]
 *
 * listens on TCP port 8221 (BIND_ADDRESS defaults to 127.0.0.1). Protocol: the client writes raw
 * AES/CBC/PKCS5 ciphertext with no framing; this server answers with the Base64 of each packet's
 * ciphertext, one packet per write. A packet is "<ePacket ordinal>*#<field>*#<value>". The first
 * packet is the login, under the keys from SHA-512("salt1"): "0*#salt2*#user1" + the hex of
 * SHA-512(hex(SHA-512(password)) + "salt2"). A wrong one closes the connection. Later packets, both
 * ways, use the keys from SHA-512(hex(SHA-512(password))). Keys come from the hex of such a digest:
 * its bytes 0 to 31 are the AES key, bytes 32 to 47 the IV.
 *
 * url then path add a task; start, stop and pause name a task number or act on all; start downloads
 * the task's URL over HTTP to its path and reports progress; stop ends it and deletes the file;
 * pause holds it until the next pause; threadlist sends the task list (a begin packet, one packet
 * per task, an end packet); exit ends the connection.
 */

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class RemoteDownloader {
	static final int PORT = 8221;
	// ePacket and eStatus ordinals, as RemoteActivity numbers them
	static final int ID = 0, START = 2, STOP = 3, PAUSE = 4, URL_PACKET = 5, PATH = 6, STATUS = 7, THREADLIST = 8, EXIT = 9;
	static final int INITIAL = 0, DOWNLOADING = 1, STOPPED = 2, PAUSED = 3, PROGRESS = 5;

	final String password;
	final List<Task> tasks = new ArrayList<>();
	volatile Connection current;

	RemoteDownloader(String password) {
		this.password = password;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: java stubs/RemoteDownloader.java PASSWORD [BIND_ADDRESS]");
			System.exit(2);
		}
		RemoteDownloader server = new RemoteDownloader(args[0]);
		ServerSocket listener = new ServerSocket();
		listener.setReuseAddress(true);
		listener.bind(new java.net.InetSocketAddress(InetAddress.getByName(args.length > 1 ? args[1] : "127.0.0.1"), PORT));
		System.out.println("listening on " + listener.getLocalSocketAddress());
		while (true) {
			Socket socket = listener.accept();
			new Thread(() -> server.new Connection(socket).run()).start();
		}
	}

	static String hex(byte[] bytes) {
		return String.format("%0" + (bytes.length * 2) + "X", new BigInteger(1, bytes));
	}

	static byte[] sha512(String text) throws Exception {
		return MessageDigest.getInstance("SHA-512").digest(text.getBytes(StandardCharsets.UTF_8));
	}

	/** The cipher whose key and IV come from hex(SHA-512(salt)). */
	static Cipher cipher(int mode, String salt) throws Exception {
		byte[] digest = sha512(salt);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(Arrays.copyOfRange(digest, 0, 32), "AES"),
				new IvParameterSpec(Arrays.copyOfRange(digest, 32, 48)));
		return cipher;
	}

	class Connection {
		final Socket socket;
		String sessionSalt;
		String pendingUrl;

		Connection(Socket socket) {
			this.socket = socket;
		}

		void run() {
			try {
				InputStream in = socket.getInputStream();
				ByteArrayOutputStream pending = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) > 0) {
					pending.write(buffer, 0, n);
					byte[] data = pending.toByteArray();
					int used = 0;
					for (String packet; (packet = nextPacket(data, used)) != null;) {
						used += packetLength;
						if (!handle(packet.split("[*#]"))) {
							socket.close();
							return;
						}
					}
					pending.reset();
					pending.write(data, used, data.length - used);
				}
			} catch (Exception e) {
				System.out.println("connection ended: " + e);
			} finally {
				if (current == this) {
					current = null;
				}
			}
		}

		int packetLength;

		/** Finds the shortest run of whole blocks from offset that decrypts to a packet. */
		String nextPacket(byte[] data, int offset) throws Exception {
			for (int length = 16; offset + length <= data.length; length += 16) {
				try {
					Cipher cipher = cipher(Cipher.DECRYPT_MODE, sessionSalt == null ? "salt1" : sessionSalt);
					String text = new String(cipher.doFinal(data, offset, length), StandardCharsets.UTF_8);
					if (text.matches("(?s)\\d+\\*#.*")) {
						packetLength = length;
						return text;
					}
				} catch (javax.crypto.BadPaddingException notYet) {
				}
			}
			return null;
		}

		/** Acts on one packet; false ends the connection. */
		boolean handle(String[] packet) throws Exception {
			int type = Integer.parseInt(packet[0]);
			String field = packet.length > 2 ? packet[2] : "";
			String value = packet.length > 4 ? packet[4] : "";
			if (sessionSalt == null) {
				String expected = "user1" + hex(sha512(hex(sha512(password)) + "salt2"));
				if (type != ID || !"salt2".equals(field) || !expected.equals(value)) {
					System.out.println("login refused");
					return false;
				}
				sessionSalt = hex(sha512(password));
				current = this;
				System.out.println("login accepted");
				return true;
			}
			System.out.println("packet " + String.join(" ", packet));
			switch (type) {
			case URL_PACKET:
				pendingUrl = value;
				break;
			case PATH:
				synchronized (tasks) {
					tasks.add(new Task(tasks.size(), pendingUrl, value));
				}
				break;
			case START:
			case STOP:
			case PAUSE:
				for (Task task : chosen(field)) {
					if (type == START) {
						task.start();
					} else if (type == STOP) {
						task.stop();
					} else {
						task.pause();
					}
				}
				break;
			case THREADLIST:
				send(THREADLIST + "*#0*#list begins");
				for (Task task : chosen("all")) {
					send(THREADLIST + "*#1*#" + task.number + "%%" + task.status + "%%0%%" + task.url + "%%" + task.path
							+ "%%" + task.progress);
				}
				send(THREADLIST + "*#2*#list ends");
				break;
			case EXIT:
				return false;
			}
			return true;
		}

		List<Task> chosen(String field) {
			synchronized (tasks) {
				if (field.matches("\\d+")) {
					int number = Integer.parseInt(field);
					return number < tasks.size() ? List.of(tasks.get(number)) : List.of();
				}
				return new ArrayList<>(tasks);
			}
		}

		synchronized void send(String packet) throws Exception {
			byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, sessionSalt).doFinal(packet.getBytes(StandardCharsets.UTF_8));
			OutputStream out = socket.getOutputStream();
			out.write(Base64.getEncoder().encode(encrypted));
			out.flush();
			// the client reads each packet with one read: keep them apart
			Thread.sleep(40);
		}
	}

	class Task {
		final int number;
		final String url;
		final String path;
		volatile int status = INITIAL;
		volatile int progress = 0;
		volatile boolean paused;
		volatile boolean stopped;
		Thread thread;

		Task(int number, String url, String path) {
			this.number = number;
			this.url = url;
			this.path = path;
		}

		synchronized void start() {
			if (thread != null && thread.isAlive()) {
				return;
			}
			stopped = false;
			thread = new Thread(this::download);
			thread.start();
		}

		void pause() {
			paused = !paused;
			status = paused ? PAUSED : thread != null && thread.isAlive() ? DOWNLOADING : status;
		}

		void stop() throws InterruptedException {
			stopped = true;
			paused = false;
			Thread running = thread;
			if (running != null) {
				running.join(10000);
			}
			new File(path).delete();
			status = STOPPED;
			progress = 0;
		}

		void download() {
			status = paused ? PAUSED : DOWNLOADING;
			try {
				HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
				long total = http.getContentLengthLong();
				File file = new File(path);
				if (file.getParentFile() != null) {
					file.getParentFile().mkdirs();
				}
				try (InputStream in = http.getInputStream(); OutputStream out = new FileOutputStream(file)) {
					byte[] buffer = new byte[8192];
					long done = 0;
					int reported = -1;
					int n;
					while (!stopped) {
						if (paused) {
							Thread.sleep(50);
							continue;
						}
						if ((n = in.read(buffer)) == -1) {
							break;
						}
						out.write(buffer, 0, n);
						done += n;
						progress = total > 0 ? (int) (done * 100 / total) : 0;
						if (progress - reported >= 5) {
							report();
							reported = progress;
						}
					}
				}
				if (!stopped) {
					progress = 100;
					report();
					System.out.println("task " + number + " done: " + path);
				}
			} catch (Exception e) {
				System.out.println("task " + number + " failed: " + e);
				status = STOPPED;
			}
		}

		void report() throws Exception {
			Connection to = current;
			if (to != null) {
				to.send(STATUS + "*#" + PROGRESS + "*#" + number + "%%" + progress);
			}
		}
	}
}
