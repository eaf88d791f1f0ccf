package galmefen.webdav.virtual_storage;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.github.sardine.Sardine;
import com.github.sardine.SardineFactory;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class LocalList extends Activity{
	 /**
	  * Static, so the browsed directory outlives this activity instance for as long as the process
	  * runs.
	  */
	 public static File mPresentFile; // PresentFile
	 private static String currDir = "currdirectory";
	 private File[] localFiles;
	 SharedPreferences preferences;
	 private ListView mFileDirList; // the File/Dir. List
	 private ArrayList<HashMap<String, Object>> recordItem;
	 private int[] mPictures; // the Picture in front of the listView
	 private Sardine sardine = null;
	 private String cache_path = "/mnt/sdcard/";
	 private int pastemode = 0;
	 private boolean isExistRootCache = false;
	 private String dest_filename = null;
	 Resources localResources = null;
	 private final int CREATE_FOLDER = 1;
	 private final int PASTE = 2;
	 private int mPresentClick = 0;
	 private List<File> list = null;
	 private int dept = 0;
	 private ProgressDialog progressDialog;
	 private Thread zipThread; // the zip thread that zip and upload waits for
	 Intent localIntent;
	 TextView textCurrentPath;
	 
	 /**
	  * Created on the UI thread, so handleMessage runs there. Worker threads send codes here
	  * instead of touching views: 5 upload, 6 zip and upload, 7 paste, 8 zip or unzip, 9 failed
	  * upload, anything else just refreshes.
	  */
	 private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (progressDialog != null)
				progressDialog.dismiss();
			if (msg.what == 5) {
				showToast(localResources.getString(R.string.upload_toast), Toast.LENGTH_LONG);
			} else if (msg.what == 7) {
				showToast("Paste Completed", Toast.LENGTH_LONG);
				listFile();
			} else if (msg.what == 6) {
				showToast("Zip and Upload Completed", Toast.LENGTH_LONG);
				listFile();
			} else if (msg.what == 8){
			   showToast("Zip Completed", Toast.LENGTH_LONG);
			   listFile();
			} else if (msg.what == 9) {
				showToast("Upload failed", Toast.LENGTH_LONG);
				listFile();
			} else
				listFile();
		}
	};

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.files);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		localIntent = new Intent();
		Constants.USERNAME = preferences.getString("id", "n/a");
		Constants.PASSWORD = preferences.getString("pw", "n/a");
		// Must come after Constants.USERNAME and PASSWORD are read, because the Sardine client is
		// built with those credentials.
		initVariable();
		textCurrentPath = (TextView)findViewById(R.id.currentPath);
		textCurrentPath.setSelected(true);
		localResources = getResources();
		if (mPresentFile == null)
			mPresentFile = Environment.getExternalStorageDirectory();
		listFile();
	}
	
	@Override
	protected void onResume() {

		Log.v("Constants.ROOT", Constants.ROOT);
		
		// The list is refreshed on resume only on first run, in the download directory (compared
		// ignoring case), or at external storage root. Any other directory keeps its current
		// listing.
		String download_path = preferences.getString("download_path", "n/a");
		File Download_Path =  new File(download_path);
		// if First Run, Get the external storage directory
		if(mPresentFile == null){
			File localPath = Environment.getExternalStorageDirectory();
			mPresentFile = localPath;
			listFile();
		} else if (mPresentFile.getPath().compareToIgnoreCase(Download_Path.getPath()) == 0 ) {
			if (mPresentFile.exists())
				listFile();
			else
				System.out.println("mPresentFile not exists");
		} else if (mPresentFile.equals(Environment.getExternalStorageDirectory())) {
			listFile();
		}
		super.onResume();
	}


	
	public void initVariable(){

		mFileDirList = (ListView) findViewById(R.id.mServerList);

		// fillFile picks icons by position (0 back, 1 dir, 2 doc, 3 music, 4 picture, 5 video, 6
		// warning), so this order must not change.
		mPictures = new int[]{
				R.drawable.back,
				R.drawable.dir,
				R.drawable.doc, 
				R.drawable.music_note, 
				R.drawable.picture, 
				R.drawable.video,
				R.drawable.warning,
		};
		
		// enable sardine library
		sardine = SardineFactory.begin(Constants.USERNAME, Constants.PASSWORD);
	}
	
	// list all the files, sort, and than fill file
	public void listFile(){
		// List All the Sub-Files(Directories)
		File localPath = new File(mPresentFile.getAbsolutePath());
		localFiles = localPath.listFiles();
		if(localFiles != null ){ // sort and label the FileList
			Arrays.sort(localFiles, toCompare);
			setTitle(localPath.getAbsolutePath());
			textCurrentPath.setText(localPath.getAbsolutePath());
			fillFile(localFiles,localPath.getParentFile()); // fill directorys(files) to the list
			Log.i("listFile", localFiles+"");
			Log.i("listFile", localPath+"");
		}
		else {
			System.out.println("localFiles = null");
		}
		} 
	
	public void fillFile(File[] paramFiles,File localPath){

		recordItem = new ArrayList<HashMap<String, Object>>();
		list = new ArrayList<File>();

		int count = 0;
		HashMap<String, Object> map = new HashMap<String, Object>();
		// add the given directory entry at the top of the list
		if (count == 0) {
			// list and recordItem are filled in step, so a click position indexes both. Row 0 is
			// the parent directory, shown with the back icon.
			list.add(localPath);
			count++;
			map.put("picture", mPictures[0]); // load up the picture
			map.put("type", currDir);
			map.put("name", localPath.getPath()); // load up the absolute directory
			Log.i("fillFile", localFiles+"");
			Log.i("fillFile", localPath+"");
			recordItem.add(map); // Hashed to display as the first item of the list
			// An empty directory gets one placeholder row, paired with null in list. Both click
			// listeners ignore null entries.
			if (paramFiles.length == 0) // if no files in the directory
			{
				map = new HashMap<String, Object>();
				list.add(null);
				map.put("picture", mPictures[6]);
				map.put("name", "no file in this location");
				recordItem.add(map);
			}
		}

		// fill the rest of the files
		for (File f : paramFiles) { // filter the file into the list view
			
			// Size in MB, rounded to two decimals. For example, 1,572,864 bytes gives 1.5 and
			// shows as "1.5 MB".
			double size = (double) f.length() / 1024 / 1024;
			// a point as decimal separator in every locale, so parseDouble reads it back
			DecimalFormat decim = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
			size = Double.parseDouble(decim.format(size));		
			// sets the data format
			Date moddate = new Date(f.lastModified());
			map = new HashMap<String, Object>();
			
			if (f.isDirectory()) { // directory
				list.add(f);
				map.put("picture", mPictures[1]);
				map.put("name", f.getName());
				recordItem.add(map);
			} else { // regular file
				list.add(f);
				String item_ext;
				try {
					item_ext = f.getName();
					// The extension keeps its dot and comes from the last one, so "a.tar.GZ" gives
					// ".GZ", and matching ignores case. With no dot, lastIndexOf returns -1,
					// substring throws, and the extension is empty.
					item_ext = item_ext.substring(item_ext.lastIndexOf("."),
							item_ext.length());	
				} catch (IndexOutOfBoundsException e) {
					item_ext = "";
				}
				if (item_ext.equalsIgnoreCase(".mp3") || item_ext.equalsIgnoreCase(".m4a")) {
					map.put("picture", mPictures[3]);
				} else if (item_ext.equalsIgnoreCase(".jpeg")
						|| item_ext.equalsIgnoreCase(".jpg")
						|| item_ext.equalsIgnoreCase(".png")
						|| item_ext.equalsIgnoreCase(".gif")
						|| item_ext.equalsIgnoreCase(".tiff")) {
					map.put("picture", mPictures[4]);
				} else if (item_ext.equalsIgnoreCase(".m4v")
						|| item_ext.equalsIgnoreCase(".3gp")
						|| item_ext.equalsIgnoreCase(".wmv")
						|| item_ext.equalsIgnoreCase(".mp4")
						|| item_ext.equalsIgnoreCase(".ogg")
						|| item_ext.equalsIgnoreCase(".wav")
						|| item_ext.equalsIgnoreCase(".avi")) {
					map.put("picture", mPictures[5]);
				} else {
					map.put("picture", mPictures[2]); // if none match, show
					// "default" file icon
				}
				map.put("name", f.getName());
				map.put("size", size + " MB");
				map.put("date", "     " + moddate);
				// sets which values go in which item's position
				recordItem.add(map);
			}
		} // end of the for ( filter the items into the list view )
		// Directory and placeholder rows have no size or date entries, so those fields stay blank.
		SimpleAdapter adapter = new SimpleAdapter(this, recordItem, R.layout.items,
				new String[] { "picture", "name", "size", "date" }, //keys
				new int[] { R.id.listpicture, R.id.listName, R.id.listSize, R.id.listDate });
        //what is inserted into the list view
				mFileDirList.setAdapter(adapter);
		/** when an item in the list is clicked... */	
		mFileDirList.setOnItemClickListener(new FileChooserListener());
		/** when an item in the list is long clicked */
		mFileDirList.setOnItemLongClickListener(new LongClickListener());
	} // ending of fillFile



	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);
		menu.add(0, CREATE_FOLDER, 0, R.string.create_folder).setIcon(R.drawable.add);
		menu.add(0, PASTE, 0, R.string.paste).setIcon(R.drawable.paste_32);

		return true;
	}

	/* Handle MenuItem Selected */
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case CREATE_FOLDER:	
			createFolderDialog().show();
			break;
		case PASTE:
			// The menu's paste runs on a worker thread, while the function dialog's paste (case 5)
			// runs on the UI thread.
			new Thread(new FileThread()).start();
			break;
		default:
			break;
		}
		return true;
	}

	private Comparator<File> toCompare = new Comparator<File>(){
		public int compare(File f1, File f2){
			// Directories sort before files, and each group sorts by name using String.compareTo,
			// which is case-sensitive, so "Zoo" comes before "apple".
			if(f1.isDirectory() && f2.isDirectory()){
				if(f1.getName().compareTo(f2.getName()) > 0)
					return 1;
				else
					return -1;
			}else if(!f1.isDirectory() && !f2.isDirectory()){
				if(f1.getName().compareTo(f2.getName()) > 0)
					return 1;
				else
					return -1;
			}else if(f1.isDirectory()){
				return -1;
			}else{
				return 1;
			}
		}
	};
	
	
	private void changeDirectory(File file){
		mPresentFile = file;
		if(file.isDirectory()){
			setTitle(file.getAbsolutePath());
			textCurrentPath.setText(file.getAbsolutePath());
			localFiles = mPresentFile.listFiles();
			Arrays.sort(localFiles,toCompare); // label and sort the List
			Log.i("changeDirectory", localFiles+"");
			Log.i("changeDirectory", file+"");
			fillFile(localFiles,file.getParentFile());
		}
	}
	
	public Dialog createFolderDialog() {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);

		View layout = View.inflate(this, R.layout.create_new_folder, null);
		final EditText nameInput = (EditText) layout.findViewById(R.id.folder_name);
		builder.setTitle(getResources().getString(R.string.create_folder));
		builder.setView(layout);
		builder.setPositiveButton(localResources.getString(R.string.ok),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				File localFile = mPresentFile;
				String folderName = nameInput.getText().toString().trim();
				// A blank name falls back to the create-folder label text. mkdir creates a single
				// level only.
				if (folderName == "" || folderName.equals(""))
					folderName = localResources.getString(R.string.create_folder);
				File newdir = new File(localFile.getAbsolutePath()+"/"+folderName);
				if (!newdir.exists())
					newdir.mkdir();
				else
					showToast("Folder already existed", Toast.LENGTH_SHORT);
				dialog.dismiss();
				listFile(); // dont forget to REFRESH the List!!
			}
		});
		builder.setNegativeButton(localResources.getString(R.string.cancel),
				new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		return builder.create();
	}
		
		public Dialog createFunctionDialog() {

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);

        
        // The order of these entries is the index switched on in onClick below.
        IconItem[] items = {
                new IconItem(localResources.getString(R.string.upload_file), R.drawable.up_32),//upload
                new IconItem(localResources.getString(R.string.delete), R.drawable.trash_32),//delete
                new IconItem(localResources.getString(R.string.rename), R.drawable.edit_32),//rename
                new IconItem(localResources.getString(R.string.copy), R.drawable.copy_32),//copy
                new IconItem(localResources.getString(R.string.move), R.drawable.cut_32),//move
                new IconItem(localResources.getString(R.string.paste), R.drawable.paste_32),//paste
                new IconItem("Zip and upload", R.drawable.zip_icon),// upload zip auto delete
                new IconItem("Zip only", R.drawable.zip_icon),// zip
                new IconItem("Un-Zip only", R.drawable.zip_icon),// unzip
                
        };

        ListAdapter adapter2 = new ArrayAdapter<IconItem>(
                this,
                android.R.layout.select_dialog_item,
                android.R.id.text1,
                items){
            public View getView(int position, View convertView, ViewGroup parent) {
                //Use super class to create the View
                View v = super.getView(position, convertView, parent);
                // ArrayAdapter shows IconItem.toString() as the text; the icon is added to the
                // left of it.
                TextView tv = (TextView)v.findViewById(android.R.id.text1);

                //Put the image on the TextView
                tv.setCompoundDrawablesWithIntrinsicBounds(items[position].icon, 0, 0, 0);

                return v;
            }
        };

        builder.setAdapter(adapter2, new DialogInterface.OnClickListener() { 
        	public void onClick(DialogInterface dialog, int which) { 

                switch (which) {
                case 0: // upload
                	Thread uploadThread = new Thread(new UploadThread());
                	uploadThread.start();              	


                break;
                case 1:
                	// Delete File here****
                	deleteFile(localFiles[mPresentClick]);
                	listFile();
                break;
                case 2:// rename
                	// recordItem keeps the header row at index 0, so the clicked file's row is
                	// mPresentClick + 1, the same row that was long-clicked.
                	renameFile((String)recordItem.get(mPresentClick+1).get("name"),
                	localFiles[mPresentClick].getParent()).show();
                break;
                case 3:// copy
                	copyFile(localFiles[mPresentClick].getAbsolutePath());
                break;
                case 4: // move
                	moveFile(localFiles[mPresentClick].getAbsolutePath());
                break;
                case 5: // paste
                	pasteFile();
                break;
                case 6: // zip and upload
                	zipThread = new Thread(new ZipThread());
                	zipThread.start();
                	
                	// Waits for the zip thread to finish the archive. UploadThreadDelayed
                	// builds the archive name the same way ZipThread does, so the two must stay in
                	// step.
                	Thread uploadThreadDelayed = new Thread(new UploadThreadDelayed());
                	uploadThreadDelayed.start();            	
                break;
                case 7: // zip
                	Thread zipThread2 = new Thread(new ZipThread());
                	zipThread2.start();
                break;
                case 8: // unzip
                	Thread unZipThread = new Thread(new UnZipThread());
                	unZipThread.start();
                break;    
                default:
                break;
                }
        }
        });

        return builder.create();
}
	
	public Dialog renameFile(final String filename, final String path) {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);

		View layout = View.inflate(this, R.layout.create_new_folder, null);
		final EditText nameInput = (EditText) layout.findViewById(R.id.folder_name);
		nameInput.setText(filename);
		builder.setTitle(getResources().getString(R.string.rename_prompt));
		builder.setView(layout);
		builder.setPositiveButton(localResources.getString(R.string.ok),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {            
				File f_old = new File(path, filename);
				File f_new = new File(path, nameInput.getText().toString());
				boolean renamed = f_old.renameTo(f_new);
				listFile();
				showToast(renamed ? "Rename Successfully to "+nameInput.getText() : "Rename failed", Toast.LENGTH_LONG);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(localResources.getString(R.string.cancel),
				new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		return builder.create();
	}
	
	/*
	 * Upload progress listener; progress events are ignored
	 * */
	   PropertyChangeListener propertyChangeListener = new PropertyChangeListener() {
	        public void propertyChange(PropertyChangeEvent event) {
	        }
	    };
	
	
	public void uploadFile(File file){
		try (InputStream fis = new FileInputStream(file)) {
	        ProgressInputStream pis = new ProgressInputStream(fis, file.length());
	        pis.addPropertyChangeListener(propertyChangeListener);
	        // The file name becomes part of the URL path; only spaces are percent-encoded.
	        sardine.put(Constants.ROOT + file.getName().replaceAll(" ", "%20"), pis);			
			Log.i("upload",Constants.ROOT + file.getName());
			fis.close();
	}catch (Exception e)
	{
		e.printStackTrace();
	}
	
	}

		
	/**
	 * Collects only regular files, recursing into subdirectories; directories themselves are never
	 * added to paths.
	 */
	public void loopFiles(File f, List<String> paths){
		if (f.isDirectory()) { // collect the files of a directory
			for (File child : f.listFiles()) {
			    if (child.isDirectory()){
			    	loopFiles(child,paths);
			    }
			    else{
			    	paths.add(child.getPath());
			    }
			}
		} else {
			paths.add(f.getPath());
		}
	}
	
	// like loopFiles, but also adds each directory after its contents
	public void loopFiles2(File f, List<String> paths){
		if (f.isDirectory()) {
			for (File child : f.listFiles()) {
			    if (child.isDirectory())
			    	loopFiles2(child,paths);
			    else{
			    	paths.add(child.getPath());
			    }
			}
			paths.add(f.getPath());
		} else {
			paths.add(f.getPath());
		}
	}	
	
	public void copyFile(final String path){
		try{
		File f = new File(path);
		dest_filename = f.getName();
		// Copy and move only record the source path and name; nothing touches the disk until
		// pasteFile runs.
		cache_path = path;
		pastemode = 0; // 0 for COPY mode, 1 for MOVE mode
		isExistRootCache = true;
		showToast(
				localResources.getString(R.string.copy_toast)+ " " + f.getName(), Toast.LENGTH_SHORT);
		}catch(Exception e)
		{
			e.printStackTrace(); 
		}
	}

	public void moveFile(final String path){
		try{
		File f = new File(path);
		dest_filename = f.getName();
		cache_path = path;
		pastemode = 1; // 0 for COPY mode, 1 for MOVE mode
		isExistRootCache = true;
		showToast(
				localResources.getString(R.string.move_toast)+ " " + f.getName(), Toast.LENGTH_SHORT);
		}catch(Exception e)
		{
			e.printStackTrace(); 
		}
	}
	
	/** Returns whether the file was pasted; nothing to paste or a failed copy gives false. */
	public boolean pasteFile(){
		
		if(isExistRootCache!= true){
			showToast(
					localResources.getString(R.string.cannotpaste_toast), Toast.LENGTH_SHORT);
			return false;
		}else {
			// The clipboard is cleared before the copy runs, so each copy or move allows one
			// paste. A second paste shows the cannot-paste toast. A copy that fails puts it back.
			isExistRootCache = false;
			File localFile = mPresentFile;
			String src_path = cache_path;
			String dest_path = localFile.getAbsolutePath().concat
					("/").concat(dest_filename);
			// Opening a FileOutputStream truncates the target. If source and destination were the
			// same path, the source would be emptied before it was read.
			if(src_path.equals(dest_path)){
				Log.d("PasteFile", "Source and Destination file is the same");
			}else{				
			//declaration of the filechannel
			FileChannel source = null;
			FileChannel destination = null;
			boolean copied = false;
			
			try{
				//copy section
				source = new FileInputStream(src_path).getChannel();
				destination = new FileOutputStream(dest_path).getChannel();
				destination.transferFrom(source, 0, source.size());
				copied = true;
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				try{
						if(source!=null){
							source.close();
						}
						if(destination!=null){
							destination.close();
						}
				}catch(Exception e){ e.printStackTrace(); }
			}
			
			if(!copied){
				isExistRootCache = true;
				showToast("Paste failed: " + dest_filename, Toast.LENGTH_SHORT);
				return false;
			}
			//in move mode, delete the source file once it has been copied
			if(pastemode == 1 && copied){
				File del_file = new File(src_path);
				del_file.delete();
			}
    
		   }
		}
		return true;
	}
	
	public boolean deleteFile(File file){
		List<String> l = new ArrayList<String>();
		// loopFiles2 lists each directory after its contents. File.delete only removes empty
		// directories, so children have to go first.
		loopFiles2(file,l);
		for(String s:l) {
		    File f = new File(s);

		    // delete it
		    boolean deleted = f.delete();
		    Log.i("",deleted+" , "+s);
		}

		showToast(
				localResources.getString(R.string.delete_toast)+" "+(!file.exists()) +" "+file.getName(), 
				Toast.LENGTH_SHORT);
		// The result is whether the target is gone, not whether every single delete call
		// succeeded.
		return (!file.exists()) ? true : false;
				
	}
	
	class FileThread implements Runnable {

		public void run() {
		    // Gives this worker thread a Looper, because pasteFile may create a Toast, which needs
		    // one.
		    Looper.prepare();
		    boolean pasted = pasteFile();
		    Log.i("PasteFile", "Finish");
	  		Message msg_uploadedData = new Message();
			msg_uploadedData.what = pasted ? 7 : 0; // 0 only refreshes
			handler.sendMessageDelayed(msg_uploadedData, 500);
		}
	}
	
	class UnZipThread implements Runnable {

		public void run() {
		    Looper.prepare();
		    
		    // Zip file
		    String zipFile = localFiles[mPresentClick].getParent()+ "/"
			+ localFiles[mPresentClick].getName();
		    Log.i("", zipFile);
		    // The extracted folder is the archive name minus its last extension, so a.b.zip
		    // unpacks into a.b beside it. A name without a dot unpacks into the archive's folder.
		    String s = localFiles[mPresentClick].getName();
		    // extracted filename
			String unzipLocation = localFiles[mPresentClick].getParent() + "/"
					+ s.substring(0,Math.max(s.lastIndexOf("."), 0));
			Log.i("", unzipLocation);
		    Decompress d = new Decompress(zipFile, unzipLocation);
		    d.unzip();
		    
	  		Message msg = new Message();
			msg.what = 8; 
			handler.sendMessageDelayed(msg,100);
		}
	}
	
	class ZipThread implements Runnable {

		public void run() {
		    Looper.prepare();
		    List <String> l = new ArrayList<String>();
		    // localFiles and mPresentClick are read when the thread runs, not when it is started.
		    // A list refresh in between changes which file is used.
		    loopFiles(localFiles[mPresentClick],l);
			String zipName = localFiles[mPresentClick].getParent() + "/"
			+ localFiles[mPresentClick].getName()+".zip";
		    Compress c = new Compress(l,zipName);
		    c.zip();
	  		Message msg = new Message();
			msg.what = 8;
			handler.sendMessageDelayed(msg,100);
		}
	}	

	
	class UploadThread implements Runnable {
		 
        public void run() {
                Looper.prepare();
    			File file = localFiles[mPresentClick];
    			int what = 5; // 9 if the upload fails

    			try (InputStream fis = new FileInputStream(file)) {
    			ProgressInputStream pis = new ProgressInputStream(fis, file.length());
    			pis.addPropertyChangeListener(propertyChangeListener);
    			sardine.put(WebdavActivity.Upload_Path + file.getName().replaceAll(" ","%20"), pis);			
    			Log.i("upload",WebdavActivity.Upload_Path + file.getName());
    	        fis.close();
    	        pis.close();
    			}catch (Exception e)
    			{
    				e.printStackTrace();
    				what = 9;
    			}

    			Message msg_uploadedData = new Message();
    			msg_uploadedData.what = what;
    			handler.sendMessageDelayed(msg_uploadedData,100);
        }
	}
	
	class UploadThreadDelayed implements Runnable {
		 
        public void run() {
                Looper.prepare();
                File zipFile = null;
                int what = 6; // 9 if the upload fails
                try{
                // wait until the zip thread has written the whole archive
                zipThread.join();
                // Then rebuilds its name. For example, /mnt/sdcard/Photos becomes
                // /mnt/sdcard/Photos.zip.
                String zipName = localFiles[mPresentClick].getParent() + "/"
				+ localFiles[mPresentClick].getName()+".zip";
    			File file = new File(zipName);
    			zipFile = file;

    			try (InputStream fis = new FileInputStream(file)) {
    			sardine.put(WebdavActivity.Upload_Path + file.getName().replaceAll(" ","%20"), fis);			
    			Log.i("upload",WebdavActivity.Upload_Path + file.getName());
    	        fis.close();
    	        file.delete();
    			}catch (Exception e)
    			{
    				e.printStackTrace();
    				what = 9;
    			}finally{
    				// The local archive is deleted whether or not the upload succeeded.
    				if (zipFile!=null)
    					zipFile.delete();
    			}

                }catch(Exception ex){
                	ex.printStackTrace();
                	what = 9;
                }
    			Message msg_uploadedData = new Message();
    			msg_uploadedData.what = what;
    			handler.sendMessageDelayed(msg_uploadedData,100);
    			

        }
	}
	
	class LongClickListener implements AdapterView.OnItemLongClickListener{
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id){
			File file = list.get(position);
            //Record present click
            // Row 0 of the list is the parent-directory header, which has no file of this folder
            // and so no dialog.
            if (file !=  null && position > 0){
            	// List position p maps to localFiles[p - 1]. Every action in the function dialog
            	// indexes localFiles with this value.
            	mPresentClick = position - 1;
            	createFunctionDialog().show();
            	// handled, so the row's click does not follow
            	return true;
            } // end if file = null
            else {
            	Log.i("none", "none item clicked");
            }
			// With no dialog, the long press is reported as not handled.
			return false;
		}
	}
	private class FileChooserListener implements AdapterView.OnItemClickListener{

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			File file = list.get(position);
            Log.i("dept", dept+"");
            if (file !=  null){  
                
            	String item_ext; // list the type of extension with putting "item_ext" as the type

            	try { // Fetch the extension of each items
            		item_ext = file.toString();
            		item_ext = item_ext.substring(item_ext.lastIndexOf("."), item_ext.length());
            	} catch (IndexOutOfBoundsException e) {
            		item_ext = "";
            	}

            	if(file.isDirectory() ){
            		// listFiles returns null for a directory that can't be read; such a directory
            		// is not entered.
            		if (file.listFiles() != null )   // Check if the application could access this directory,
            		{  //files - get back to parent File / directory button
            			// The header row is the only map with a "type" key. The reference check
            			// holds because the same currDir object is stored in that map.
            			if( recordItem.get(position).get("type") == currDir)
            			{
            				// The header climbs only while dept > 0, so the user can't go above
            				// the directory where browsing started.
            				if (dept > 0){
            					dept--; // decrease the dept level as 'Back' button is pushed
            					changeDirectory(file);
            				}
            			}
            			else{
            				dept++;// increase the dept level
                            changeDirectory(file);
            				
            			}

            		}// end of if( currentFiles[position].listFiles() != null )
            		else{ // If the Application does not have permisssion to access the directory
            			
            			 showToast("Probably locked directory", Toast.LENGTH_LONG);            
            		}         
            	} // end of if is directory          

            	// else - > if the item that is clicked is NOT a Directory
            	else { // AUDIO || PICTURE || VIDEO || ELSE
            		if (item_ext.equalsIgnoreCase(".mp3") ||
            			item_ext.equalsIgnoreCase(".wma") ||
						item_ext.equalsIgnoreCase(".m4a")) { // if open audio
            			localIntent.setAction(android.content.Intent.ACTION_VIEW);  
            			localIntent.setDataAndType(Uri.fromFile(file), "audio/*");
            			startActivity(localIntent );
            		} else if (item_ext.equalsIgnoreCase(".jpeg")
            				|| item_ext.equalsIgnoreCase(".jpg")
            				|| item_ext.equalsIgnoreCase(".png")
            				|| item_ext.equalsIgnoreCase(".gif")
            				|| item_ext.equalsIgnoreCase(".tiff")) { // if open picture
            			localIntent.setAction(android.content.Intent.ACTION_VIEW);  
            			localIntent.setDataAndType(Uri.fromFile(file), "image/*");
            			startActivity(localIntent );
            		} else if (item_ext.equalsIgnoreCase(".m4v")
            				|| item_ext.equalsIgnoreCase(".3gp")
            				|| item_ext.equalsIgnoreCase(".wmv")
            				|| item_ext.equalsIgnoreCase(".mp4")
            				|| item_ext.equalsIgnoreCase(".ogg")
            				|| item_ext.equalsIgnoreCase(".wav")
            				|| item_ext.equalsIgnoreCase(".mkv")
            				|| item_ext.equalsIgnoreCase(".flv")
            				|| item_ext.equalsIgnoreCase(".avi")) { // if open video
            			localIntent.setAction(android.content.Intent.ACTION_VIEW);  
                        localIntent.setDataAndType(Uri.fromFile(file), "video/*");
            			startActivity(localIntent );
            		} else if (item_ext.equalsIgnoreCase(".xls")
            				|| item_ext.equalsIgnoreCase(".xlsx")
            				|| item_ext.equalsIgnoreCase(".xlxt")
            				|| item_ext.equalsIgnoreCase(".xlt")) { // if open Excel
            			localIntent.setAction(android.content.Intent.ACTION_VIEW);  
                        localIntent.setDataAndType(Uri.fromFile(file), "application/vnd.ms-excel");
            			startActivity(localIntent );
            		} else if ( item_ext.equalsIgnoreCase(".docx")
            				|| item_ext.equalsIgnoreCase(".dot")
            				|| item_ext.equalsIgnoreCase(".doc")) { // if open Word
            			localIntent.setAction(android.content.Intent.ACTION_VIEW);  
                        localIntent.setDataAndType(Uri.fromFile(file), "application/msword");
                        startActivity(localIntent );
            		} else if ( item_ext.equalsIgnoreCase(".ppt")
            				|| item_ext.equalsIgnoreCase(".pps")
            				|| item_ext.equalsIgnoreCase(".ppa")
            				|| item_ext.equalsIgnoreCase(".pptx")) { // if open Powerpoint
            			localIntent.setAction(android.content.Intent.ACTION_VIEW);  
                        localIntent.setDataAndType(Uri.fromFile(file), "application/vnd.ms-powerpoint");
                        startActivity(localIntent );
            		} else if (item_ext.equalsIgnoreCase(".pdf")){ // if open pdf
            			localIntent.setAction(android.content.Intent.ACTION_VIEW);  
                        localIntent.setDataAndType(Uri.fromFile(file), "application/pdf");
                        try{
                        	startActivity(localIntent );
            		    } catch (android.content.ActivityNotFoundException e)
            		    {
            			 showToast("Sorry, couldn't find a pdf viewer", Toast.LENGTH_LONG);
            		    }
            		} else if (item_ext.equalsIgnoreCase(".txt")){ // if open text files
            			localIntent.setAction(android.content.Intent.ACTION_VIEW);  
                        localIntent.setDataAndType(Uri.fromFile(file), "text/plain");
                        startActivity(localIntent );
            		} else if (item_ext.equalsIgnoreCase(".htm")
            				|| item_ext.equalsIgnoreCase(".xml")
            				|| item_ext.equalsIgnoreCase(".html")){
            			localIntent.setAction(android.content.Intent.ACTION_VIEW);  
                        localIntent.setDataAndType(Uri.fromFile(file), "text/*");
                        startActivity(localIntent );
            		} else if (item_ext.equalsIgnoreCase(".apk")) { // if open apk
            			localIntent.setAction(android.content.Intent.ACTION_VIEW);  
                        localIntent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
                        startActivity(localIntent);
            		} else { // if open default others **.??

                        localIntent.setAction(android.content.Intent.ACTION_VIEW);  
                        localIntent.setDataAndType(Uri.fromFile(file), "*/*");
                        try{
                        	startActivity(localIntent);
                        } catch (ActivityNotFoundException e) {
            				// A toast appears only if the file still exists.
            				if(file.exists()){
            			    	showToast("Sorry, couldn't find default application to open "
            				     	+file.getName(), Toast.LENGTH_LONG);
            				}
                        }
            		}
            	}

              } // end if file = null
		}//end onclick
		
	}//end filechooserlistener
	

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean bool = false;

		// At depth 0 the key goes to the default handler and this method still returns false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (dept == 0) {
				super.onKeyDown(keyCode, event);
			} else {
				// The parent path is rebuilt from the title, which listFile and changeDirectory
				// always set to the absolute path. For "/mnt/sdcard/Music" (17 chars), the last
				// segment "Music" (5) gives len 12, and substring(0, 11) yields "/mnt/sdcard".
				dept--;
                //GET path before modifying
				  String[] temp = getTitle().toString().split("/");
                   //split the string
                   String selectedFile = temp[temp.length-1];
                  //Get the current file
                   String newPath = getTitle().subSequence(0,getTitle().length()).toString(); 
                  //Get the currently viewed path
                   int len = newPath.length()-selectedFile.length(); 
                  //Actual Length of the single folder
                   newPath = newPath.substring(0, len-1); 
                  //Get the previous path
                   File file = new File(newPath);
                   changeDirectory(file); // change directory to prev path
				bool = true;
			}
		}

		return bool;
	}
	
	public void REFRESH(View view){
		//Update the listed list
		listFile();   	
	}
	
	 private void showToast(String msg, int len) {
 		  Toast t = Toast.makeText(this, msg, len);   	 		  
 		  t.show();
 	 }
    private class IconItem {
        public final String text;
        public final int icon;
        public IconItem(String text, Integer icon) {
            this.text = text;
            this.icon = icon;
        }
        @Override public String toString() {
            return text;
        }
    }
}
