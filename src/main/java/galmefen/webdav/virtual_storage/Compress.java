/*
 * Writes one zip archive from a list of file paths, giving each file its own entry and copying its
 * bytes through one shared 8 KB buffer.
 */
package galmefen.webdav.virtual_storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips the given files into zipFile. A file inside the folder that the zip is named after
 * ("Photos.zip" for the folder "Photos") keeps its path below that folder, so Decompress into the
 * folder gives it back; any other file is stored under its own name.
 */
public class Compress {
	private final List<String> files;
	private final String zipFile;

	public Compress(List<String> files, String zipFile) {
		this.files = files;
		this.zipFile = zipFile;
	}

	public void zip() {
		// Drops ".zip" and adds a slash, so "/sd/Photos.zip" gives the prefix "/sd/Photos/". A
		// file at "/sd/Photos/sub/b.png" is then stored as "sub/b.png".
		String base = zipFile.substring(0, zipFile.length() - ".zip".length()) + "/";
		byte[] buffer = new byte[8192];
		try {
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
			for (String path : files) {
				String name = path.startsWith(base) ? path.substring(base.length()) : new File(path).getName();
				out.putNextEntry(new ZipEntry(name));
				InputStream in = new FileInputStream(path);
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
				in.close();
				out.closeEntry();
			}
			out.close();
		} catch (Exception e) {
			// A failure is only printed, and zip returns normally either way, so callers get no
			// signal.
			e.printStackTrace();
		}
	}
}
