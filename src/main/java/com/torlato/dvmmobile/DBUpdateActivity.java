/*
 * Downloads a zipped database, unzips it, swaps it in and then ends the app process. The download
 * URL is BasicInfo.Download_Server plus a path passed in the launching intent. onStart posts a
 * delayed runnable that runs DownloadFileFromURL, whose onPostExecute starts Decompress, whose
 * onPostExecute renames the file, saves the version and exits. The static flags IsFailed and
 * ISResume are shared by both tasks and the lifecycle methods, and stopOnError resets them.
 */
package com.torlato.dvmmobile;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DBUpdateActivity extends Activity {

	// Progress bars
	private ProgressBar pbar;
	private ProgressBar pbar2;
	private TextView state;
	private TextView updateState;	
	/**
	 * Set in onResume and cleared on error or completion; onStart starts a download only while it
	 * is false, so a later onStart on the same run does not start a second download.
	 */
	private static boolean ISResume = false;
	private Runnable mRunnable;
	private Handler mHandler;
	public static final int progress_bar_type = 0;
	//File URL to get file
	private static String file_url;
	//Set when the download or the unzip failed
	private static boolean IsFailed = false;
	/**
	 * Taken from element 0 of Param_DBInfo and appended to the server base to form file_url.
	 */
	private static String DBPath;
	/**
	 * Taken from element 1 of Param_DBInfo and stored under Local_DB only after a successful
	 * unzip.
	 */
	private static String DBVersion;
	private TextView Info;
	/**
	 * These status texts are filled once in onCreate in one of two languages and read later by
	 * both tasks.
	 */
	String DBUpdateingText;
	String DBUpdateStartText;
	String DBDownLoadingText;
	String DBDownloadErrorText;
	String DBDownloadComplateText;
	String DBZipExecuteingText;
	String DBCopyingText;
	String DBUpdateComplateText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 //Bundle data receive
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// The extra must be an array of at least two strings: the download path, then the version.
		String[] str = extras.getStringArray("Param_DBInfo");
		DBPath = str[0];
		file_url = BasicInfo.Download_Server + DBPath;
		DBVersion = str[1];

		setContentView(R.layout.dbupdateactivity);
		
		// Progress Bar
		pbar = findViewById(R.id.progressBar1);
		pbar2 = findViewById(R.id.progressBar2);
		state = findViewById(R.id.textView2);	
		updateState = findViewById(R.id.textView3);	
		Info = findViewById(R.id.textView1);
		// The value "5" selects the non-English texts; any other value gives English.
		if(BasicInfo.Language.equals("5")){ 
			Info.setText("다운로드 >> 압축해제 >> 설치 중 >> 완료");
			DBUpdateingText = "업데이트 중 입니다. 잠시 기다리세요.";
			DBUpdateStartText = "DB 업데이트를 시작합니다.";
			DBDownLoadingText = "DB 다운로드 중입니다.";
			DBDownloadErrorText = "통신 또는 데이터 전송중 오류가 발생했습니다.";
			DBDownloadComplateText = "다운로드 완료.";
			DBZipExecuteingText = "압축해제 중입니다.";
			DBCopyingText = "DB를 복사중입니다. 잠시만 기다려 주십시오.";
			DBUpdateComplateText = "DB 업데이트를 완료했습니다. 앱을 종료합니다.\u00a0";
		} else {
			Info.setText("Download >> Unzip >> Install >> Complete");
			DBUpdateingText = "Updating. Please wait for a while.";
			DBUpdateStartText = "Starting to update the database.";
			DBDownLoadingText = "Downloading the database.";
			DBDownloadErrorText = "An network error occurred during communication.";
			DBDownloadComplateText = "Complete to download the database.";
			DBZipExecuteingText = "Unziping the database.";
			DBCopyingText = "Copying the database. Please wait for a while.";
			DBUpdateComplateText = "Complete to update the database. Terminating the application.";
		}
		
	}
    @Override
    protected void onResume(){
    	super.onResume();
    	ISResume = true;
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed with a toast, so the activity is not closed in the middle of the
        // download or unzip.
        if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
        		Toast.makeText(this, DBUpdateingText, Toast.LENGTH_SHORT).show();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
	@Override
	protected void onStart() {
		super.onStart();
    	if(!ISResume){
    		updateState.setText(DBUpdateStartText);			
			//Start downloading the database file
			mRunnable = new Runnable() {
			    @Override
			    public void run() {
					new DownloadFileFromURL().execute(file_url);
			    }
			};
			mHandler = new Handler();
			// The task starts 500 ms later, and the runnable is kept in a field so onDestroy can
			// cancel it if it has not run yet.
			mHandler.postDelayed(mRunnable, 500);
			
    	}
	}
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
      super.onPostCreate(savedInstanceState);
    }
    
    @Override
    protected void onDestroy() {
       // mRunnable holds whichever runnable was posted last: the download start or the exit.
       if(mHandler != null){
       	mHandler.removeCallbacks(mRunnable);
       }
       super.onDestroy();
    }
	//Shows the error and finishes; the next update downloads again
	private void stopOnError(){
		// Both flags are static and outlive this instance, so they are cleared here. Otherwise a
		// relaunch would either skip the download or stop at once on a stale failure.
		IsFailed = false;
		ISResume = false;
		Toast.makeText(getApplicationContext(), DBDownloadErrorText, Toast.LENGTH_LONG).show();
		finish();
	}
	/**
	 * Streams the URL into a fixed zip file in the app's files directory, replacing any earlier
	 * copy, and reports the byte count.
	 */
	class DownloadFileFromURL extends AsyncTask<String, String, String> {		
		//Before starting background thread shows the downloading status
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
				updateState.setText(DBDownLoadingText);

		}
		//Downloading file in background thread
		@Override
		protected String doInBackground(String... f_url) {
			try {
				URL url = new URL(f_url[0]);
				URLConnection conection = url.openConnection();
				conection.connect();
				// this will be useful so that you can show a tipical 0-100% progress bar
				int lenghtOfFile = conection.getContentLength();
				// download the file
				InputStream input = new BufferedInputStream(url.openStream(), 8192);
				// Output stream
		        OutputStream output = new FileOutputStream("/data/data/com.torlato.dvmmobile/files/Databases.zip");
				byte data[] = new byte[1024];
		
				long total = 0;	
				int count;
				while ((count = input.read(data)) != -1) {
					total += count;
					//Update progress bar
					publishProgress(""+(int)((total*100)/lenghtOfFile), ""+total, ""+lenghtOfFile);
					// writing data to file
					output.write(data, 0, count);
				}
				// flushing output
				output.flush();
		
				output.close();
				input.close();
		
			} catch (Exception e) {
				// This runs on the background thread; onPostExecute reads the flag on the UI
				// thread after the task ends.
				IsFailed=true;
		        Log.e("DvmMobile", e.getMessage());
			}
			
			return null;
		}
		
		//Updating progress bar
		protected void onProgressUpdate(String... progress) {
		       //Set the percentage of progress bar
			pbar.setProgress(Integer.parseInt(progress[0]));
			state.setText(progress[1] + " / "+  progress[2]);
		}

		@Override
		protected void onPostExecute(String file_url) {

			//Check whether the download failed
			if(IsFailed){
				stopOnError();
			}else{
				Toast.makeText(getApplicationContext(), DBDownloadComplateText, Toast.LENGTH_LONG).show();
				state.setVisibility(View.VISIBLE);
				//Start Decompress
				Decompress d = new Decompress("/data/data/com.torlato.dvmmobile/files/Databases.zip", "/data/data/com.torlato.dvmmobile/databases/Databases_01.db");		    	
				d.execute();			
			}

		}		
	}

	
	/**
	 * Unzips on a background thread. Each entry opens a new output stream on the same _Path, so
	 * when a zip holds several entries the last one is what remains.
	 */
	class Decompress extends AsyncTask<Void, Long, Integer>{
		private String _Zip;
	    private String _Path;
	    /**
	     * Once true, onProgressUpdate stops moving the bar and shows the copying status.
	     */
	    private Boolean sw = false;

	    public Decompress(String zipPath, String outPath)
	    {
	        _Zip = zipPath;
	        _Path = outPath;
	    }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

             updateState.setText(DBZipExecuteingText);
     		// The first bar is reused for the unzip and reset to 0.
     		pbar = findViewById(R.id.progressBar1);
     		pbar.setProgress(0);
             
        }
	    @Override
	    protected Integer doInBackground(Void... params) {	    	
	        try {  
	            FileInputStream fin = new FileInputStream(_Zip);  
	            ZipInputStream zin = new ZipInputStream(fin); 
	            byte[] buffer = new byte[4096];
	            ZipEntry ze = null;
	            while ((ze = zin.getNextEntry()) != null) {
	                //Initialize Progress Bar Total
	            	pbar.setMax((int)ze.getSize());
	            	//UnZip
	                FileOutputStream fout = new FileOutputStream(_Path);  
	                int size = 0;    
	                long written = 0;
	        		// This is a read-ahead loop: the first read happens before the loop and the
	        		// next read at the end of each pass.
	        		size = zin.read(buffer);
	                while (size != -1){
	                	fout.write(buffer, 0, size);
	                    written += size;
	                    //Update progress bar
	                    publishProgress(written); 
	            		size = zin.read(buffer);
	                }
	                zin.closeEntry(); 
	                fout.close(); 
	            }
	            zin.close();          
               	//Switch to the copying status
                sw = true;
                // This value is ignored; with sw set, the update only shows the copying text and
                // the second bar.
                publishProgress(1L);
	        }catch(IOException e) {
	            // Only an IOException is caught here; the flag makes onPostExecute stop without
	            // touching the live database or saved version.
	            IsFailed=true;
	            e.printStackTrace();
	        }	     
			return null;    
	    }
	    @Override
	    protected void onProgressUpdate(Long... progress) {
	    	if(!sw){
		        //Set the percentage of progress bar
				pbar.setProgress(progress[0].intValue());
	    	}else{
	    		updateState.setText(DBCopyingText);
	    		pbar2.setVisibility(View.VISIBLE);
	    	}
	    }
     
	    @Override
	    protected void onPostExecute(Integer result) { 
	    	//Keep the installed database and version when the unzip failed
	    	if(IsFailed){
	    		stopOnError();
	    		return;
	    	}
	        try{
	        	pbar2.setVisibility(View.INVISIBLE);
	        	// Name of new DB
				File Databases = new File("/data/data/com.torlato.dvmmobile/databases/Databases_01.db");
			    File Old_Databases = new File("/data/data/com.torlato.dvmmobile/databases/Databases.db");
			    // The unzipped file takes the name Databases.db.
			    Databases.renameTo(Old_Databases);
	        }catch(Exception ex){
	        	// The update is finalized below even if the rename fails
	        }finally{
	        	// Terminating the application
	            updateState.setText(DBUpdateComplateText);
	        	// Clearing the flag lets a later update run download again.
	        	ISResume = false;
	        	SharedPreferences pref = getSharedPreferences(CordovaApp.class.getSimpleName(), MODE_PRIVATE);
	        	 SharedPreferences.Editor editor = pref.edit();	        	 
	        	 // The version goes into preferences named after CordovaApp's simple class name;
	        	 // commit writes it synchronously, before the process exits.
	        	 editor.putString("Local_DB", DBVersion);
	        	 editor.commit();	        	
			     mRunnable = new Runnable() {
					    @Override
					    public void run() {
					    	System.exit(0);
					    }
					};
		        mHandler = new Handler();
				// After 2.5 seconds, so the completion text can be read, System.exit ends the
				// whole process.
				mHandler.postDelayed(mRunnable, 2500);
	        }
	
        }
    	
	}	
}
