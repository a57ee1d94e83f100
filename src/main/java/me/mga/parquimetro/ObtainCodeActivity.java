package me.mga.parquimetro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shows the stored user id with a close button. Without an id, it offers to go to the main screen
 * instead.
 */
public class ObtainCodeActivity extends AdActivity {

	/*
	 Constants
	 */
	private static final int NO_USER_DIALOG = 1;

	@Override 
	public void onCreate(final Bundle savedInstanceState) {
		
		// Set its layout	   
		setContentView(R.layout.obtain_code);

		// Call parent activity
		super.onCreate(savedInstanceState);
		
		// Read user's ID from preferences
		SharedPreferences preferences = getSharedPreferences("USER_PREFERENCES", MODE_PRIVATE);
		// StatsService writes this from the server's reply after uploading an entry. Until then it
		// is null.
		String userId = preferences.getString("APP_USER_ID", null);
		
		// Check if user does not have id yet 
		if (userId == null) {
			
			// Show dialog
			showDialog(NO_USER_DIALOG);
			
		} else {
			
			// Set text in view
			TextView tv = (TextView) findViewById(R.id.userIdView);
			tv.setText(userId);
			
			// Button to close this activity
			Button stopButton = (Button) findViewById(R.id.stopButton);
			stopButton.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
	
					// Close this activity
					finish();
					
				}
			});
			
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		
		// Choose result
		Dialog result;
		// Only NO_USER_DIALOG is built. Any other id yields null.
		switch (id) {
		
		// No user dialog
		case NO_USER_DIALOG:
			
			// Create dialog
			result = new AlertDialog.Builder(this)
	        .setTitle(R.string.no_user_title)
	        .setMessage(R.string.no_user_msg)
	        .setPositiveButton(R.string.no_user_letsgo, new DialogInterface.OnClickListener() {
	      	  
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	
	            	// Send user to main activity
	            	Intent intent = new Intent(ObtainCodeActivity.this, MainActivity.class);
	            	// Both buttons finish this activity. The positive one first starts
	            	// MainActivity, so that screen replaces this one.
	            	startActivity(intent);
	            	
	            	// Close this activity
	            	finish();
	            	
	            }
	        })
	        .setNegativeButton(R.string.no_user_not_now, new DialogInterface.OnClickListener() {
	      	  
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	
	            	// just close the activity
	            	finish();
	            	
	            }
	        })
	        .create();
			
			break;
			
		// Unplanned
		default:
			result = null;
			break;
		
		}
		
		// Return it
		return result;
		}
	
}
