/*
 * Shows the user's statistics web page in the inherited web view after starting StatsService. It
 * reads the stored user id from private preferences. When no id is stored, it shows a dialog
 * offering to go to MainActivity, and it still loads the page with an empty id. The dialog is
 * built on demand through onCreateDialog.
 */
package me.mga.parquimetro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public class WwwStatsActivity extends GenericWebViewActivity {
	private static final int NO_USER_DIALOG = 1;

	@Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	setContentView(R.layout.www_stats);
    	
        super.onCreate(savedInstanceState);
        
        

        //Starting the stats service
	    Intent intent = new Intent(this, StatsService.class);
		startService(intent);

        
        SharedPreferences preferences = 
	        getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE);	
	    
        // A null default marks that no user id was ever stored.
        String appUserId = preferences.getString("APP_USER_ID", null);
        
        if(appUserId == null) {
        	showDialog(NO_USER_DIALOG);
        	// Empty instead of null, so the URL gets an empty u value rather than the text null
        	// from string concatenation.
        	appUserId = "";
        }

		// wv and getLanguage are inherited. The page loads even while the no-user dialog is
		// showing.
		wv.loadUrl("http://www.appstats.example/m/mystats/index.jsp?u=" + appUserId + "&lang="+ getLanguage());
    }
	
	
	@Override
    protected Dialog onCreateDialog(int id) {
    	switch(id) {
    	case NO_USER_DIALOG:
			// The positive button opens MainActivity and closes this screen. The negative one does
			// nothing, so the dialog just closes and the stats page stays.
			return  new AlertDialog.Builder(WwwStatsActivity.this)
 			.setTitle(R.string.no_user_title_www)
 			.setMessage(R.string.no_user_msg_www)
 			.setPositiveButton(R.string.no_user_letsgo,
 						new DialogInterface.OnClickListener() {
 							public void onClick(DialogInterface dialog, int whichButton) {

 			        	    	Intent intent = new Intent(WwwStatsActivity.this, MainActivity.class);
 			        	        startActivity(intent);
 			        	        finish();
 			        		}
 					   }
 			)

 			.setNegativeButton(R.string.no_user_not_now,
 						new DialogInterface.OnClickListener() {
 			        		public void onClick(DialogInterface dialog, int whichButton) {

 			        		}
 					   }
		   ).create();
		}
		// Any other id gets no dialog.
		return null;
	}

}
