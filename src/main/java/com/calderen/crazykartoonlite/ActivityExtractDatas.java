/*
 * Copies the archive bundled as a raw resource into the app's external files folder and reports
 * the outcome as the activity result. onCreate builds the folder path and finishes at once when
 * its DATAS subfolder exists; otherwise it starts UnpackTask, which writes each zip entry as a
 * file or folder on a background thread. onPostExecute then sets the returned code and finishes on
 * the UI thread.
 */
package com.calderen.crazykartoonlite;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ProgressBar;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

//--------------------------------------------------------------------------------------
// Extract Datas.zip to {user}/Android/data/{package}/{appname}/files
//--------------------------------------------------------------------------------------
public class ActivityExtractDatas extends Activity
{
    /**
     * Result code that the launcher checks before starting the game. It is returned when DATAS
     * already exists and after a successful extraction; a failed one returns RESULT_ERROR.
     */
    private static final int RESULT_DATASEXTRACTED = 1;
    /**
     * Any code other than RESULT_DATASEXTRACTED makes the launcher finish instead of starting the
     * game.
     */
    private static final int RESULT_ERROR = -1;

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Set in onCreate before the task starts; doInBackground reads this field through the outer
	 * instance, not its paths argument.
	 */
	public String pathToDatas;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        final String packageName = this.getPackageName();
        File appDir = new File(android.os.Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + "data" + File.separator + packageName + File.separator + this.getString(R.string.app_name) + File.separator +
        		"files");
        appDir.mkdirs();
        pathToDatas = appDir.getAbsolutePath();
        File appDirDATAS = new File(pathToDatas + File.separator + "DATAS");
        // Only the folder's presence is tested, not its contents.
        if(appDirDATAS.exists())
        {
        	setResult(RESULT_DATASEXTRACTED);
        	finish();
        }
        else
        {
        	// The activity stays open with its layout until onPostExecute finishes it.
        	new UnpackTask().execute(pathToDatas);
        }
    }

    private ProgressBar mProgress;

    /**
     * Unpacks the raw archive into pathToDatas. onPostExecute hands the Integer result to the
     * launcher.
     */
    private class UnpackTask extends AsyncTask<String, Integer, Integer> {

	    @Override
        protected void onProgressUpdate(Integer... progress) {
            mProgress.setIndeterminate(true);
        }

        @Override
        protected void onPostExecute(Integer result) 
        {
        	setResult(result);
        	finish();
        }

        @Override
        protected Integer doInBackground(String... paths) 
        {
        	try
        	{
        		final Resources res = getResources();
        		// getNextEntry positions the stream at that entry's data, so read below returns
        		// only its bytes and -1 at its end.
        		final ZipInputStream inputStream = new ZipInputStream(res.openRawResource(R.raw.datas_zip));
	    		ZipEntry entry = inputStream.getNextEntry();
	    		while (entry != null) 
	    		{
	    			// Entry names are paths inside the archive, e.g. an entry DATAS/a.txt becomes
	    			// pathToDatas/DATAS/a.txt.
	    			final String innerFileName = pathToDatas + File.separator + entry.getName();
	    			File innerFile = new File(innerFileName);
	    			if (innerFile.exists()) 
	    			{
	    				innerFile.delete();
	    			}

	    			// FileOutputStream does not create parent folders, so each file's folder must
	    			// already exist, from an earlier directory entry.
	    			if (!entry.isDirectory()) 
	    			{
	    				FileOutputStream outputStream = new FileOutputStream(innerFileName);    		
	    				final BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream, 2048);
	    				byte[] data = new byte[2048];
	    				int bytesRead;
	    				while (true) 
	    				{
	    					// Copies in 2048-byte chunks; e.g. a 5000-byte entry gives reads of
	    					// 2048, 2048 and 904, then -1.
	    					bytesRead = inputStream.read(data, 0, 2048);
	    					if (bytesRead == -1) 
	    					{
	    						bufferedOutputStream.flush();
	    						bufferedOutputStream.close();
	    						break;
	    					}
	    					bufferedOutputStream.write(data, 0, bytesRead);
	    				}
	    			}
	    			else
	    			{
	    				innerFile.mkdirs();	    				
	    			}
	    			inputStream.closeEntry();
	    			entry = inputStream.getNextEntry();
	    		}
	        	inputStream.close();
        	}
        	catch (IOException e)
        	{
        		// On an I/O error the partly written DATAS folder is removed, so the next launch
        		// extracts again, and the failure is returned.
        		e.printStackTrace();
        		deleteFolder(new File(pathToDatas + File.separator + "DATAS"));
        		return RESULT_ERROR;
        	}
  		
            return RESULT_DATASEXTRACTED;
        }
    }

    /**
     * Removes a file or a folder tree depth first, since File.delete removes only empty folders;
     * listFiles gives null for a plain file or missing path, which ends the recursion.
     */
    private static void deleteFolder(File folder)
    {
    	File[] files = folder.listFiles();
    	if (files != null)
    	{
    		for (File file : files)
    		{
    			deleteFolder(file);
    		}
    	}
    	folder.delete();
    }
}
