/*
 * Controls a remote downloader over a TCP socket by sending AES-encrypted text packets of the form
 * "<ePacket ordinal>*#<field>*#<value>" to the server address stored in preferences. onResume
 * starts ConnectTask, which opens the socket, sends a login packet under the "salt1" key, rekeys
 * aes2 from the password and starts NetworkTask. NetworkTask reads and decrypts replies off the UI
 * thread. Through onProgressUpdate it updates the shared task map and the list rows that fillTask
 * builds, and it restarts itself while the socket stays open. onStop cancels the reader, sends an
 * exit packet and closes the streams and socket.
 */
package galmefen.webdav.virtual_storage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class RemoteActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {	
	private static final int NOTIFICATION_ID = 1;
	private EditText textUrl, textPath, textFileName;
	private TextView textServerIp;
	private TextView textIn, textStatus;
	private String ServerIp;
	private ProgressBar progressBar;
	/**
	 * Replaced on every connect by ConnectTask; it stays non-null after onStop closes it, so
	 * onResume relies on isClosed to decide on reconnecting.
	 */
	private Socket socket=null;
	private NotificationManager myNotificationManager;
	private SharedPreferences preferences;	
	private String DefaultPath;
	/**
	 * Both streams are created by ConnectTask from the current socket; before any connection
	 * SendMsg throws on write, and the exception text is appended to textIn.
	 */
	private DataOutputStream dataOutputStream=null;
	private DataInputStream dataInputStream=null;
	private ConnectTask connectTask;
	private NetworkTask networktask;
	/**
	 * Shared by ConnectTask (connecting), NetworkTask (dismissed on its start) and the threadlist
	 * handling in onProgressUpdate (task list refresh).
	 */
	private ProgressDialog progressDialog;
	private String Full_Path_Name;
	//transmit buffer
	private byte buffer[]=new byte[1024];
	private ListView mListView;
	private int[] mPictures = { R.drawable.down };

	private static final int connectMenu = Menu.FIRST;
	private static final int prefMenu = Menu.FIRST + 1;
	private static final int helpMenu = Menu.FIRST + 2;
	private static final int refreshMenu = Menu.FIRST + 3;
	private static final int exitMenu = Menu.FIRST + 4;

	private Intent intent;
	/**
	 * aes with keyBytes and keyBytes32 comes from "salt1" and encrypts only the login packet; aes2
	 * and its A keys carry all other traffic, first derived from "salt2" and replaced from the
	 * password hash after each login.
	 */
	private Aes aes;	
	private Aes aes2;
	private byte[] keyBytes;
	private byte[] keyBytes32;
	private byte[] keyBytesA;
	private byte[] keyBytes32A;
	/**
	 * A TreeMap keyed by task number, so values and keys iterate in ascending number order;
	 * fillTask and onProgressUpdate both rely on that one order to map a task number to a list
	 * row.
	 */
	private Map<Integer, DownloadTask> task = new TreeMap<Integer, DownloadTask>();
	SimpleAdapter adapter;
	/**
	 * Rebuilt by fillTask and null until its first call, so a progress packet arriving earlier
	 * throws inside onProgressUpdate and is swallowed there.
	 */
	ArrayList<HashMap<String, Object>> recordItem = null;
	/**
	 * Number given to the next locally created task; it only ever increases.
	 */
	int taskCount = 0;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remote);
		mListView = (ListView) findViewById(R.id.id_list_view);
		mListView.setOnItemClickListener(new ClickListener());
		mListView.setOnItemLongClickListener(new LongClickListener());
		// Both key sets must exist before any connection, because ConnectTask uses aes for the
		// login and SendMsg uses aes2.
		initAESwSALT("salt1");
		initAESwSALT2("salt2");
		textUrl=(EditText)findViewById(R.id.texturl);
		textPath =(EditText)findViewById(R.id.textpath);
		textFileName = (EditText)findViewById(R.id.textfilename);
		textServerIp=(TextView)findViewById(R.id.textView1);					
		textStatus=(TextView)findViewById(R.id.textstatus);
		textIn=(TextView)findViewById(R.id.textin);//set the status in the buffer		
		textIn.setMovementMethod(new ScrollingMovementMethod());
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		progressBar.setProgress(0);
		//get the default server ip & path from the preference settings
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		preferences.registerOnSharedPreferenceChangeListener(this);
        ServerIp = preferences.getString("rip", "n/a");
        DefaultPath = preferences.getString("r_download_path", "E:\\MyDownload\\");               
        textServerIp.append(ServerIp);		
		textPath.setText(DefaultPath);
		textUrl.setText("http://tokyo1.linode.com/100MB-tokyo.bin");
		textFileName.setText("default");
		try 
		{             
			String tmpname = textUrl.getText().toString();
             tmpname = tmpname.substring(tmpname.lastIndexOf("/"),tmpname.length());
             tmpname = tmpname.substring(1,tmpname.length());                 
             textFileName.setText(tmpname);
		}
		catch (java.lang.IndexOutOfBoundsException e)
		{
		}
		
		//to check the MIME type issues
        try 
        {    
    		intent = getIntent();
    		if(intent != null)
    		{
    			// A launch intent with no action makes getAction() null; the NullPointerException
    			// lands in the catch below and the fields keep their defaults.
    			if(intent.getAction().equals(Intent.ACTION_SEND))
    			{
    				String sURL = intent.getStringExtra(android.content.Intent.EXTRA_TEXT);//抓android默認的key值
    				textUrl.setText(sURL);    				
    			}    			
    			else if (intent.getAction().equals(Intent.ACTION_VIEW))
    			{
    	             Uri data = intent.getData();                   
    	             // Parsing through URL rejects malformed or unknown-scheme data with an
    	             // exception, which leaves the default URL in place.
    	             URL url = new URL(data.toString());
    	             textUrl.setText(""+url);
    			}    			
    		}
        } catch (Exception e) {
    		e.printStackTrace();
    	}        
	}	
	
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
        // Re-reads the download path whatever key changed; the server address is only reloaded in
        // onResume.
        DefaultPath = preferences.getString("r_download_path", "E:\\MyDownload\\");               		
		textPath.setText(DefaultPath);		
	}
	
	/**
	 * The ordinals are the packet codes on the wire (id 0, pw 1, start 2, stop 3, pause 4, url 5,
	 * path 6, status 7, threadlist 8, exit 9, unknown 10), so reordering or inserting constants
	 * changes the protocol.
	 */
	enum ePacket
	{
		id, pw, start, stop, pause, url, path, status, threadlist, exit, unknown;		
	};
	
	/**
	 * Also compared by ordinal: initial is 0 and progress is 5, which is the sub-code
	 * onProgressUpdate checks in status packets.
	 */
	enum eStatus
	{
		initial, downloading, stopped, paused, segmented_download, progress, unknown;		
	};
	
    class LongClickListener implements AdapterView.OnItemLongClickListener {    	
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				createFunctionDialog(position).show();
				// consumed, so the row's click does not follow
				return true;
			}
	}

  //dialog to start, stop or pause the selected task
    public Dialog createFunctionDialog(final int position) {
		// The list position becomes the second packet field, e.g. choosing Start on the first row
		// sends "2*#0*#scheduled start?".
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		//fill the setting items into the array, connect to setOnClickListener function
		String[] localArray = { "Start", "Stop","Pause/Resume" };
		
		builder.setItems(localArray, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				final int currentTaskNo = position;
				switch (which)
		        {
			        case 0:
			        	SendMsg(ePacket.start.ordinal()+"*#"+ currentTaskNo + "*#scheduled start?");
		        		showToast("Download Starting", Toast.LENGTH_LONG);
		        		break;		        	
			        case 1:
			        	SendMsg(ePacket.stop.ordinal()+"*#"+ currentTaskNo + "*#stop and delete?");
		        		showToast("Download Stopped", Toast.LENGTH_LONG);
			        	break;		        	
			        case 2:
		        		SendMsg(ePacket.pause.ordinal()+"*#"+ currentTaskNo + "*#pause for certain seconds?");
		        		showToast("Download Paused", Toast.LENGTH_LONG);
			        	break;
                }
			}
		});
		return builder.create();
	}

	private class ClickListener implements AdapterView.OnItemClickListener {
	
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) 
			{																
				// Indexes recordItem by the same position the adapter uses, so rows and map
				// entries must stay in step.
				showToast((String) recordItem.get(position).get("url"), Toast.LENGTH_LONG);				
			}
	}
	
    /**
     * Every call builds a fresh row list and a new adapter, dropping any progress values written
     * into the previous rows.
     */
    public void fillTask() {        
               recordItem = new ArrayList<HashMap<String, Object>>();

               // one row per task, in task number order; the numbers need not run from 0 without gaps
               for (DownloadTask t : task.values()) {
                   HashMap<String, Object> map = new HashMap<String, Object>();
                   // Every row gets the same single icon from mPictures.
                   map.put("picture", mPictures[0]);
                   map.put("url", t.Url);
                   map.put("path", t.Path);
                   map.put("status", t.Status);
                   //add download precentage
                   map.put("progress", t.Progress); 
                   recordItem.add(map);
               }              

               // The key array and the view-id array are matched by position, so both must be
               // edited together.
               adapter = new SimpleAdapter(this, recordItem,
            		   R.layout.item_remote, new String[] { "picture", "url", "path", "status" , "progress"},
                       new int[] { R.id.listpicture2, R.id.listUrl, R.id.listPath, R.id.listStatus, R.id.listProgress});

               mListView.setAdapter(adapter);
               if (recordItem.size() > 100)
                   mListView.setFastScrollEnabled(true);
           }
	
	//start button handler
	public void btnSend_onClick(View v)
	{
		
		// Five zeroed slots passed to DownloadTask; nothing here fills them later.
		int[] segmentprogress = new int[5];
		//initialize value, seg download number: 0
		DownloadTask tt = new DownloadTask(taskCount, eStatus.initial.ordinal(), 0, textUrl.getText().toString(), textPath.getText().toString() + textFileName.getText().toString(), 0, segmentprogress);		
		// The task is recorded and shown locally before the server has replied.
		task.put(taskCount, tt);
		taskCount += 1;
		fillTask();
        
		// Sends two packets, URL then path; the path is the folder text joined directly to the
		// file name, e.g. "E:\MyDownload\" + "file.bin", so the folder needs its trailing
		// separator.
		SendMsg(ePacket.url.ordinal()+"*#URL*#" + textUrl.getText().toString());
		SendMsg(ePacket.path.ordinal()+"*#path*#" + textPath.getText().toString() + textFileName.getText().toString());		
	}
	
	public void btnStart_onClick(View v) {		
		// These buttons carry the literal word as the second field instead of a task number.
		SendMsg(ePacket.start.ordinal()+"*#start*#no value required, scheduled start?");
		showToast("Download Starting", Toast.LENGTH_LONG);
	}
	
	public void btnStop_onClick(View v) {		
		SendMsg(ePacket.stop.ordinal()+"*#stop*#no value required, stop and delete?");
		showToast("Download Stopped", Toast.LENGTH_LONG);
	}
	
	public void btnPause_onClick(View v) {		
		SendMsg(ePacket.pause.ordinal()+"*#pause*#no value required, pause for certain seconds?");
		showToast("Download Paused", Toast.LENGTH_LONG);
	}

	//send message through socket
	private void SendMsg(String str) {
		try {
				// Encrypts with the current aes2 keys; the Base64 form is only logged, while the
				// raw encrypted bytes are what is written.
				byte[] encryptedBytes = aes2.encrypt(str.getBytes(), keyBytes32A, keyBytesA); 				
				String encrypted = Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
				Log.i("encryptedText", encrypted);
				dataOutputStream.write(encryptedBytes);
		} 		
		catch (Exception e) {textIn.append(e.toString() + "\r\n");e.printStackTrace();}
	}
		
	@Override
	public void onStop() {
		try {
			if(networktask != null)
			{
				// The reader is cancelled first, before the exit packet and the closes.
				networktask.cancel(true);
				}
				if(dataOutputStream != null)
				{
					// Built the same way SendMsg builds packets, with code 9 (exit).
					byte[] encryptedBytes = aes2.encrypt((ePacket.exit.ordinal()+"*#exit*#sending finish").getBytes(), keyBytes32A, keyBytesA); 				
					String encrypted = Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
					Log.i("encryptedText", encrypted);
					dataOutputStream.write(encryptedBytes);
					// Blocks the UI thread for one second between writing the exit packet and
					// closing the output stream.
					Thread.sleep(1000);
					dataOutputStream.close();				
				}
				if(dataInputStream != null) dataInputStream.close();
				if(socket != null)
				{
					if(socket.isConnected()) socket.close();					
				}
		}
		catch (Exception e) {		    
			e.printStackTrace();			
		}
		super.onStop();
	}

	
	//when user returns from setting
	@Override
	public void onResume() {
		try {
			 // Reloaded on every resume so an address changed in PrefActivity takes effect on
			 // return.
			 ServerIp = preferences.getString("rip", "n/a");
			 textServerIp.setText("Remote Server: " + ServerIp);
             // Connects when there has never been a socket or when the last one is closed or
             // unconnected; an open socket is kept.
             if(socket == null)
             {
            	 connectTask = new ConnectTask();
                 connectTask.execute(); //execute connecting server task
             }
             else if(socket.isConnected()==false || socket.isClosed()==true)
             {
            	 connectTask = new ConnectTask();
                 connectTask.execute(); //execute connecting server task
             }                          
		} catch (Exception e) {
			e.printStackTrace();			
		}		
		super.onResume();
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Resources r = getResources();
		// The third argument sets menu order 1 to 5, matching the ids.
		menu.add(0, connectMenu, 1, "Connect to server").setIcon(R.drawable.wired);
		menu.add(0, prefMenu, 2, r.getString(R.string.preference)).setIcon(R.drawable.pref_48);
		menu.add(0, helpMenu, 3, r.getString(R.string.help)).setIcon(R.drawable.help_48);
		menu.add(0, refreshMenu, 4, "Refresh task list").setIcon(R.drawable.refresh_48);
		menu.add(0, exitMenu, 5, r.getString(R.string.exit)).setIcon(R.drawable.exit_48);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent localIntent = new Intent();		
		switch (item.getItemId()) {
		case connectMenu:
            try
            {
            	// Reconnects unconditionally; ConnectTask closes any open socket before opening a
            	// new one.
            	connectTask = new ConnectTask();
                connectTask.execute(); //execute connecting server task
  			}
  		    catch (Exception e) {textIn.append(e.toString() + "\r\n");e.printStackTrace();} 			
			break;
		case prefMenu:
			// 启动设定Activity
			localIntent.setClass(this, PrefActivity.class);
			startActivity(localIntent);
			break;
		case helpMenu:
			// 启动关于Activity
			localIntent.setClass(this, AboutActivity.class);
			startActivity(localIntent);
			break;
		case refreshMenu:
			// Requests the task list with code 8 and field "0"; the threadlist sub-codes 0 to 3 in
			// replies are handled in onProgressUpdate.
			SendMsg(ePacket.threadlist.ordinal()+"*#0*#refresh list");
			break;
		case exitMenu:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Back button function
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only Back reaches the superclass, and the method returns false for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			super.onKeyDown(keyCode, event);
		}
		return false;
	}
		
    public class NetworkTask extends AsyncTask<Void,String[],String[]> {	
    	
		@Override
		protected String[] doInBackground(Void... params) {								
	      	// Dismisses the connecting dialog shown by ConnectTask's onPreExecute.
	      	if(progressDialog.isShowing())
	       	{
	       		progressDialog.dismiss();
	       	}
	       	String[] str = new String[5];
	       	if(socket.isClosed()==false)
	       	{	       				       		
	       		try {	       			
	       			// A new 2048-byte buffer per run replaces the 1024-byte one set at
	       			// construction.
	       			buffer=new byte[2048];
	       			int numbytes = 0;
	       			// Each chunk that read returns is treated as one complete Base64 message; the
	       			// loop ends when read reports end of stream.
	       			while ((numbytes = dataInputStream.read(buffer)) > 0) //DataInput fillbuffer, need to exit upon socket closed
	       			{	       				
	       				byte[] fillByte = new byte[numbytes];
	       				System.arraycopy(buffer, 0, fillByte, 0, numbytes);
	       				// Base64-decodes the chunk and then decrypts it with the current aes2
	       				// keys, the same ones SendMsg uses.
	       				byte[] decryptedBytes = aes2.decrypt(Base64.decode(fillByte, Base64.DEFAULT), keyBytes32A, keyBytesA); 
	       				String decrypted = new String(decryptedBytes,"UTF-8");
	       				Log.i("decryptedText", decrypted);
	       				
	       				// The regex is a character class, so each single '*' or '#' splits:
	       				// "7*#5*#3%%57" yields ["7","","5","","3%%57"], which is why code,
	       				// sub-code and value sit at 0, 2 and 4.
	       				str = decrypted.split("[*#]"); //decrypted
		       		    publishProgress(str);    		   		      		
	    			}	       			
	       		} catch (Exception e) {		
	       			e.printStackTrace();
	       			// On failure the message goes to slot 4 and slot 0 becomes "ex", and this
	       			// array is handed to onPostExecute.
	       			str[4] = e.getMessage();
	       			if(socket.isClosed()==false)
					{
						socket.isConnected();
					}
					str[0]="ex";					
	    			return str;		    			
				}	       			
	     	}
	       	else {				
	       			// This text is matched by onPostExecute to report the closed socket.
	       			str[4] = "socket closed";													
				}  		
			publishProgress(str);          
			return str;
		}
		@Override
		protected void onProgressUpdate(String[]... result) {	
			
			try {
				// Echoes code, sub-code and value of every packet into the log view.
				textIn.append(result[0][0] + "//" + result[0][2] + "//" + result[0][4] + "\r\n");
				if(Integer.parseInt(result[0][0]) == ePacket.status.ordinal())
				{					
					if(Integer.parseInt(result[0][2]) == eStatus.progress.ordinal())
					{
						// '%' also splits one character at a time, so "3%%57" gives ["3","","57"]:
						// task number at 0 and percentage at 2.
						String[] str = result[0][4].split("[%%]");    				
	    				// the row of the task with this number, as fillTask orders them
	    				int taskNo = new ArrayList<Integer>(task.keySet()).indexOf(Integer.parseInt(str[0]));
	    				int progress = Integer.parseInt(str[2]);
	    				HashMap<String,Object> map; 
		            	map = recordItem.get(taskNo);
		            	map.put("progress",progress);
		            	recordItem.set(taskNo,map);
	    				adapter.notifyDataSetChanged();
					}									
				}
				else if(Integer.parseInt(result[0][0]) == ePacket.threadlist.ordinal() && Integer.parseInt(result[0][2]) == 0)
				{
					// Sub-code 0 opens a cancellable progress dialog, which sub-code 2 later
					// dismisses.
					progressDialog = ProgressDialog.show(RemoteActivity.this, "now loading" ,"Refreshing task list", true, true, 
				        	   new DialogInterface.OnCancelListener() {
				                public void onCancel(DialogInterface dialog) {
				                	progressDialog.dismiss();
				                }
				            }); 
				}
				else if(Integer.parseInt(result[0][0]) == ePacket.threadlist.ordinal() && Integer.parseInt(result[0][2]) == 1)
				{
					// One task record, with fields at even indices: number, status, segment value,
					// URL, path and progress, in the same order as the DownloadTask call in
					// btnSend_onClick.
					String[] str = result[0][4].split("[%%]");	
					int[] segmentprogress = new int[5]; //initialize value, size of 5
					DownloadTask ttt = new DownloadTask(Integer.parseInt(str[0]), Integer.parseInt(str[2]), Integer.parseInt(str[4]), str[6], str[8], Integer.parseInt(str[10]), segmentprogress);
					// An existing number is overwritten, so repeated records update rather than
					// duplicate; nothing is shown until fillTask runs.
					task.put(Integer.parseInt(str[0]), ttt);		                  		                                    
				}
				else if(Integer.parseInt(result[0][0]) == ePacket.threadlist.ordinal() && Integer.parseInt(result[0][2]) == 2)
				{
					progressDialog.dismiss();
					// Sub-code 2 ends the refresh and rebuilds the list from the updated map.
					fillTask();
				}
				//fetch file status packet
				else if(Integer.parseInt(result[0][0]) == ePacket.threadlist.ordinal() && Integer.parseInt(result[0][2]) == 3)
				{
					// Splits a batch on each '@'; records joined by "@@" leave empty pieces, which
					// the isEmpty check skips.
					String[] str = result[0][4].split("[@@]");	
					for (String string : str) {
						if(!string.isEmpty())
						{
							String[] str2 = string.split("[%%]");	
							int[] segmentprogress = new int[5]; //initialize value, size of 5
							DownloadTask t = new DownloadTask(Integer.parseInt(str2[0]), Integer.parseInt(str2[2]), Integer.parseInt(str2[4]), str2[6], str2[8], Integer.parseInt(str2[10]), segmentprogress);
	                        task.put(Integer.parseInt(str2[0]), t);		                      
	                    }
					}
				}
				else if(Integer.parseInt(result[0][0]) == ePacket.unknown.ordinal())
				{
					// Unknown packets append their sub-code field without a line break.
					textIn.append(result[0][2]);    				
				}  	        
			}
			catch (Exception e) { e.printStackTrace();}
		}	
		
		@Override
		protected void onPostExecute(String[] result) {
			try {
			Log.i("netTask onPost", result[0] + "//" + result[2] + "//" + result[4]);
			// Only these two messages are reported to the user; any other ending is just logged.
			if(result[4].equalsIgnoreCase("Connection reset by peer"))
			{
				Toast.makeText(getApplicationContext(), result[4], Toast.LENGTH_SHORT).show();
				textStatus.setText(result[4]);
				textIn.append(result[4] + "\r\n");
			}
			else if(result[4].equalsIgnoreCase("socket closed"))
			{
				Toast.makeText(getApplicationContext(), result[4], Toast.LENGTH_SHORT).show();
				textStatus.setText(result[4]);
				textIn.append(result[4] + "\r\n");
			}
			// Starts a fresh reader while the socket is open, so reading continues as a chain of
			// tasks until the socket closes.
			if(socket.isClosed()==false)
			{
				new NetworkTask().execute();
			}
			else
				Log.i("post","socket closed");
			}
			catch (Exception e) { e.printStackTrace();}
		}		
	}
	
    public class ConnectTask extends AsyncTask<Void,Void,String> {
    	
		@Override
		protected void onPreExecute() {
			// Cancelling the dialog cancels the running ConnectTask.
			progressDialog = ProgressDialog.show(RemoteActivity.this, "now loading" ,"Connecting to remote downloader", true, true, 
					   new DialogInterface.OnCancelListener() {
		                public void onCancel(DialogInterface dialog) {
		                	connectTask.cancel(true);
		                }
		            });
		}
		@Override
		protected String doInBackground(Void... params) {	
			try 
	    		{      			
		            if(socket != null)
		            {
		        	   // Closes any previous socket so only one connection is held.
		        	   if(socket.isConnected()) socket.close(); 
		            }
		            socket = new Socket(ServerIp, 8221); //Destination ip & port
		            if(socket.isConnected())
		            {			             
		             	dataOutputStream = new DataOutputStream(socket.getOutputStream());
		                dataInputStream = new DataInputStream(socket.getInputStream());
		                
		    			String password = preferences.getString("rpw", "1234567890");
		    			byte[] shaString = password.getBytes("UTF-8");        //password
		    			MessageDigest md = MessageDigest.getInstance("SHA-512");
		    			shaString = md.digest(shaString);
		    			// The login hash is hex(SHA-512(hex(SHA-512(password)) + "salt2");
		    			// digest() resets the MessageDigest, which lets one instance be reused.
		    			shaString = md.digest(((asHex(shaString) + "salt2").getBytes("UTF-8")));
		    			// The id packet is code 0, the salt, and the user name joined directly to
		    			// the hex hash, encrypted with the "salt1" keys.
		    			byte[] encryptedBytes = aes.encrypt((ePacket.id.ordinal()+"*#"+ "salt2"+"*#"+"user1"+asHex(shaString)).getBytes(), keyBytes32, keyBytes); 				
						dataOutputStream.write(encryptedBytes);						
						
		    			shaString = password.getBytes("UTF-8");        //password
		    			shaString = md.digest(shaString);
		    			// Rekeys aes2 from the hex SHA-512 of the password before the reader
		    			// starts, so every later packet in both directions uses the
		    			// password-derived keys.
		    			initAESwSALT2(asHex(shaString));		                				
		                    
		            	networktask = new NetworkTask();
		            	networktask.execute();    			
		            }            
		            else
		            {
		            	textStatus.setText("Status: Not Connected 1");				            	
		            }        			      	        
	   		} catch (Exception e) {  		   			
	   			e.printStackTrace();
	   			Log.e("ConnectTask ex", ""+e.getMessage());	   			
	   			// Returns null on both paths; onPostExecute judges success by the socket state,
	   			// not by this value.
	   			return null;
	   		} finally {
	   			Log.i("ConnectTask", "finally");
	   		}
		   return null;	   		
		}
		
		@Override
		protected void onPostExecute(String result) {

			progressDialog.dismiss();
            // A socket that failed to open is still the previous one or null, so either case shows
            // "Not Connected 2".
            if(socket != null && !socket.isClosed())
            {
                textStatus.setText("Status: Connected");
            }            
            else
            {
    			textStatus.setText("Status: Not Connected 2");				            	
            }     
		}		
	}
	
    /**
     * Formats the bytes as unsigned uppercase hex padded to two digits per byte, e.g. {0x00, 0x0F}
     * gives "000F", so a SHA-512 digest always yields 128 characters.
     */
    public static String asHex(byte buf[]) {
    	BigInteger bi = new BigInteger(1, buf);
    	return String.format("%0" + (buf.length << 1) + "X", bi);
    	}
    
    /**
     * Hashes the salt with SHA-512 and passes its hex to Aes to derive the two key arrays that
     * pair with aes.
     */
    public void initAESwSALT(String SALT)
    {

    	byte[] shaString;
    	try {
			shaString = SALT.getBytes("UTF-8");
	    	MessageDigest md = MessageDigest.getInstance("SHA-512");
	    	shaString = md.digest(shaString);                				
	    	aes = new Aes();                
	    	keyBytes = aes.getKeyBytes(asHex(shaString));			            
	    	keyBytes32 = aes.getKeyBytes32(asHex(shaString));				            
	    	
		} catch (Exception e) {
    		e.printStackTrace();	    			
    	}    		
    }
    
    /**
     * Same derivation as initAESwSALT but sets aes2 and keyBytesA and keyBytes32A, which SendMsg
     * and NetworkTask use.
     */
    public void initAESwSALT2(String SALT)
    {

    	byte[] shaString;
    	try {
			shaString = SALT.getBytes("UTF-8");
	    	MessageDigest md = MessageDigest.getInstance("SHA-512");
	    	shaString = md.digest(shaString);                				
	    	aes2 = new Aes();                
	    	keyBytesA = aes2.getKeyBytes(asHex(shaString));			            
	    	keyBytes32A = aes2.getKeyBytes32(asHex(shaString));				            
	    	
		} catch (Exception e) {
    		e.printStackTrace();	    			
    	}    		
    }
	
	/**
	 * Posts under the fixed NOTIFICATION_ID, so a new notice replaces the last; tapping it reopens
	 * this activity with FLAG_ACTIVITY_SINGLE_TOP.
	 */
	private void GenerateNotification(){
		myNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE); 
	    CharSequence NotificationTicket = "***Notification***"; 
	    CharSequence NotificationTitle = "Attention Please!";
	    CharSequence NotificationContent = "- Notification is coming -";
	    long when = System.currentTimeMillis(); 
	    
	    Notification notification = new Notification(android.R.drawable.btn_star_big_on, NotificationTicket, when);
	    Context context = getApplicationContext();
	    Intent notificationIntent = new Intent(this, RemoteActivity.class);
	    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);	    
	    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
	    
	    notification.setLatestEventInfo(context, NotificationTitle, NotificationContent, contentIntent);
	    
		myNotificationManager.notify(NOTIFICATION_ID, notification);
		// Switches the shared Tabwidget host to tab index 3.
		Tabwidget.tabHost.setCurrentTab(3);//jump to remote tab from main activity
	}
	
	private void showToast(String msg, int len) {
		Toast t = Toast.makeText(this, msg, len);
		t.show();
	}
}
