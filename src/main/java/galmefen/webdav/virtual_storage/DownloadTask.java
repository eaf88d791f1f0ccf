/*
 * Holds the status, progress, URL and local path of one download as plain public fields for a list
 * to show.
 */
package galmefen.webdav.virtual_storage;

/**
 * One task of the remote downloader as RemoteActivity lists it.
 */
public class DownloadTask {
	public String Url;
	public String Path;
	public int Status;
	public int Progress;

	public DownloadTask(int taskNo, int status, int segments, String url, String path,
			int progress, int[] segmentProgress) {
		Status = status;
		Url = url;
		Path = path;
		Progress = progress;
	}
}
