package me.mga.parquimetro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Activity for sharing app via email.
 *
 */
public class ShareEmailActivity extends Activity {

    /**
     * Just start the intents to share, and then finish.
     */
    public void onCreate(Bundle savedInstanceState) {
            
        // Has no interface of its own. It finishes right after launching the chooser, so the user
        // returns to the previous screen. The body is the share text, a colon and a blank line,
        // then the web link.
        super.onCreate(savedInstanceState);
            
        /*
         Share
         */
        
        // Create intent to share
        Intent i = new Intent(android.content.Intent.ACTION_SEND);

        // Usamos el tipo MIME text/plain para que el contenido pueda ser interpretado por cualquier aplicación
        // que sepa manejar texto
        i.setType("text/plain");

        // Setup email headers
        i.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.share_subject));

        // Setup email body
        i.putExtra(android.content.Intent.EXTRA_TEXT, 
            getString(R.string.share_body) + ":\n\n" + getString(R.string.app_web_link)); 
        

        // Let the user pick the app through a chooser dialog
        startActivity(Intent.createChooser(i, getString(R.string.share_dialog_title)));
        
        // App is shared
        finish();
        
    }
}
