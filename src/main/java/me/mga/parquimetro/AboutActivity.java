/*
 * Shows the about page by loading a bundled HTML asset, chosen by the current language, into the
 * inherited web view.
 */
package me.mga.parquimetro;

import android.os.Bundle;

public class AboutActivity extends GenericWebViewActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.about);

		super.onCreate(savedInstanceState);
		
		wv.loadUrl("file:///android_asset/www/about-"+getLanguage()+".html");
	}

}
