/*
 * Holds process-wide mutable strings that several screens read and write directly, so each value
 * depends on which screen last set it.
 */
package galmefen.webdav.virtual_storage;

/**
 * Paths and credentials shared by the tabs. WebdavList and LocalList fill them from the active
 * profile; the download code extends and cuts back the two download roots as it walks folders.
 */
public class Constants {
	/** URL of the WebDAV folder being shown; it always ends with "/". */
	public static String ROOT = "";
	/**
	 * Credentials for the WebDAV server of the active profile.
	 */
	public static String USERNAME = "";
	public static String PASSWORD = "";
	/** Local folder that downloads go to. */
	public static String LOCALDOWNROOT = "";
	/** Remote folder that a download walks. */
	public static String REMOTEDOWNROOT = "";
	/** Folder that Open and Stream fill, and that the clear-cache button empties. */
	public static String CACHEROOT = "/mnt/sdcard/WEBDAV_VIRTUAL_STORAGE/WEBDAV_CACHE/";
}
