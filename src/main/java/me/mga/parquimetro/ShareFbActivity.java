package me.mga.parquimetro;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class ShareFbActivity extends Activity {
	
	    /**
	     * Just start the intents to share, and then finish.
	     */
	    public void onCreate(Bundle savedInstanceState) {
	            
	        super.onCreate(savedInstanceState);
	            
	        /*
	         Share
	         */
	        
	        // Create intent to share
	        Intent i=new Intent(Intent.ACTION_VIEW,
	                  Uri.parse(getString(R.string.share_fb_url)));
	        // Hands the configured URL to whichever app handles it. This activity then finishes at
	        // once.
	        startActivity(i);
	        
	        // App is shared  
	        finish();
	        
	    }
	
}
