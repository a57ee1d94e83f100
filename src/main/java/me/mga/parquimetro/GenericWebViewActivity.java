/*
 * Base activity for screens that show a WebView with id appView. Subclasses must set their content
 * view before calling this onCreate, because the WebView is looked up there. getLanguage gives
 * subclasses a two-letter code to pick localized pages, and the back key walks the page history
 * before leaving.
 */
package me.mga.parquimetro;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.Locale;

public class GenericWebViewActivity extends AdActivity {

    protected WebView wv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Null if the subclass layout was not set first or has no appView. onKeyDown checks for
        // that case.
        wv = (WebView) findViewById(R.id.appView);

        // las barras de scroll se superponen al contenido
        wv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        final View waitingView = findViewById(R.id.waitingView);

        // The loading view is optional, so layouts without waitingView get no progress handler at
        // all.
        if (null != waitingView) {
            wv.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int progress) {
                    super.onProgressChanged(view, progress);

                    //hide loading image
                    if (progress == 100) {
                        waitingView.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Determina el idioma y devuelve la cadena de idioma en ISO
     */
    public String getLanguage() {

        // determina el idioma de localización
        String language = Locale.getDefault().toString();

        // A default locale like "es_ES" gives "es", while "de_DE" or any unsupported language
        // falls back to "en". A string shorter than two characters also gives "en".
        if (language == null || language.length() < 2)
            language = "en";
        else {

            language = language.substring(0, 2).toLowerCase();

            // determina si el idioma es uno de los soportados
            if (language.equals("es"))
                language = "es";

            else if (language.equals("fr"))
                language = "fr";

            else if (language.equals("hu"))
                language = "hu";

            else if (language.equals("it"))
                language = "it";

            else if (language.equals("pt"))
                language = "pt";

            else if (language.equals("ru"))
                language = "ru";

            else if (language.equals("zh"))
                language = "zh";

            else
                language = "en";
        }

        return language;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back press only while the WebView has history to return to. Otherwise the
        // default handling, normally finishing the activity, applies.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && wv != null && wv.canGoBack()) {
            wv.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
