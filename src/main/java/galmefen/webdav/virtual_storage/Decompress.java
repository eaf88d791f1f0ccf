/*
 * Reads the archive entry by entry and writes each file's bytes under the target folder through an
 * 8 KB buffer.
 */
package galmefen.webdav.virtual_storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks zipFile into folder, creating the folder and the sub-folders its entries name.
 */
public class Decompress {
	private final String zipFile;
	private final String folder;

	public Decompress(String zipFile, String folder) {
		this.zipFile = zipFile;
		this.folder = folder;
	}

	public void unzip() {
		byte[] buffer = new byte[8192];
		try {
			ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile));
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File target = new File(folder, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				// Parent folders are made for every file entry, because an archive need not hold
				// directory entries for them, and Compress writes none.
				target.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(target);
				int n;
				// read on a ZipInputStream returns -1 at the end of the current entry, so this
				// loop copies exactly one file.
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
				out.close();
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
