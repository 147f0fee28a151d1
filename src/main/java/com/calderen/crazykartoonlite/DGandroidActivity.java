/*
 * Launcher that routes between data extraction and the game. onCreate checks for the DATAS folder
 * under the app's external files path and starts ActivityPlay or ActivityExtractDatas for a
 * result. onActivityResult starts the game after a successful extraction and otherwise finishes,
 * so the launcher closes whenever the game returns.
 */
package com.calderen.crazykartoonlite;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import java.io.File;

public class DGandroidActivity extends Activity
{
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

    @Override
    public void onDestroy()
    {

    	super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); // call upper level onCreate

		// Check if data exist
		final String packageName = this.getPackageName();
		File appDir = new File(android.os.Environment
				.getExternalStorageDirectory()
				+ File.separator
				+ "Android"
				+ File.separator
				+ "data"
				+ File.separator
				+ packageName
				+ File.separator
				+ this.getString(R.string.app_name)
				+ File.separator + "files");
		// Same path and DATAS test as ActivityExtractDatas, so both agree on whether extraction is
		// needed.
		appDir.mkdirs();
		String pathToDatas = appDir.getAbsolutePath();
		File appDirDATAS = new File(pathToDatas + File.separator + "DATAS");
		if (appDirDATAS.exists()) {
			Intent myIntent = new Intent(this, ActivityPlay.class);
			startActivityForResult(myIntent, REQUESTCODE_PLAY); // start the game Activity
		} 
		else 
		{
			Intent myIntent = new Intent(this, ActivityExtractDatas.class);
			startActivityForResult(myIntent, REQUESTCODE_EXTRACTDATAS); // start the extraction Activity
		}
	}

    /**
     * Results are compared by value, so these must equal the matching constants in ActivityPlay
     * and ActivityExtractDatas.
     */
    private static final int REQUESTCODE_EXTRACTDATAS = 1;
    private static final int REQUESTCODE_PLAY = 2;

    private static final int RESULT_DATASEXTRACTED = 1;
    private static final int RESULT_PLAYEDSUCCESSFULLY = 2;
    
    private static final int RESULT_ERROR = -1;
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUESTCODE_PLAY:
        	// Every play result, including an error, finishes the launcher.
        	switch (resultCode) {
		        case RESULT_ERROR:
		        	finish();
		            break;
		        case RESULT_PLAYEDSUCCESSFULLY:
		        	finish();
			    break;
		        default:
		        	finish();
		            break;
        	}
        	break;
        case REQUESTCODE_EXTRACTDATAS:
        	switch (resultCode) {
		        // Success chains into the game under REQUESTCODE_PLAY, so its later result lands
		        // in the branch above; RESULT_ERROR or a cancel reaches default.
		        case RESULT_DATASEXTRACTED:
		    	{
					Intent myIntent = new Intent(this, ActivityPlay.class);
					startActivityForResult(myIntent, REQUESTCODE_PLAY); // start the game Activity
		    	}
		            break;
		        default:
		        	finish();
		            break;
        	}
   	
        	break;
        default:
        	finish();
            break;
        }
    }
}
