package me.mga.parquimetro;

import android.os.Bundle;

/**
 * Activity with shareable content
 *
 */
public class ShareActivity extends GenericWebViewActivity {
	
	/**
	 * The page is chosen by language. For example, if getLanguage returns "es",
	 * "www/share-es.html" is loaded from assets.
	 */
	@Override 
	public void onCreate(final Bundle savedInstanceState) {
	
		// Set its layout	   
		setContentView(R.layout.about);
		
	    // Call parent
	    super.onCreate(savedInstanceState);
		
	    // Load content
	    wv.loadUrl("file:///android_asset/www/share-" + getLanguage()
	    		+ ".html");

	}
	
}
