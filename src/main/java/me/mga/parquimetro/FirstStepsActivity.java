/*
 * Shows the localized getting-started page, setting the layout before the base onCreate looks up
 * its WebView.
 */
package me.mga.parquimetro;

import android.os.Bundle;

public class FirstStepsActivity extends GenericWebViewActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.about);

        super.onCreate(savedInstanceState);

        wv.loadUrl("file:///android_asset/www/getstarted-" + getLanguage() + ".html");
    }
}
