/*
 * Tests put files on disk under root with file(), reach them over HTTP through url, and shut the
 * server down with stop(); the constructor returns with the server already running.
 */
package galmefen.webdav.virtual_storage;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.servlets.WebdavServlet;
import org.apache.catalina.startup.Tomcat;

import java.io.File;
import java.nio.file.Files;

/**
 * A real read-write WebDAV server for the tests: Tomcat's WebdavServlet on 127.0.0.1 at a free
 * port, serving a new temporary folder.
 */
public class WebdavServer {
	public final File root;
	public final String url;
	private final Tomcat tomcat;

	public WebdavServer() throws Exception {
		File base = Files.createTempDirectory("webdav").toFile();
		root = new File(base, "root");
		root.mkdirs();
		tomcat = new Tomcat();
		tomcat.setBaseDir(base.getPath());
		tomcat.setHostname("127.0.0.1");
		// Port 0 lets the OS pick a free port; url reads the actual port back after start().
		tomcat.setPort(0);
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		Context context = tomcat.addContext("", root.getPath());
		Wrapper servlet = Tomcat.addServlet(context, "webdav", new WebdavServlet());
		servlet.addInitParameter("readonly", "false");
		servlet.addInitParameter("listings", "true");
		// Every request path goes to the WebDAV servlet.
		context.addServletMappingDecoded("/*", "webdav");
		tomcat.start();
		url = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/";
	}

	public File file(String path, byte[] content) throws Exception {
		File file = new File(root, path);
		// Missing parent folders are created first, so nested paths such as "a/b.txt" work.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content);
		return file;
	}

	public void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}
}
