package me.mga.parquimetro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputFilter;
import android.text.Spanned;

import me.mga.parquimetro.client.RestClient;
import me.mga.parquimetro.config.AdsUtils;

import org.json.JSONObject;

/**
 * Settings screen. When "challenges_nick" changes, the new nick is sent to the server on a worker
 * thread. If the server rejects it or cannot be reached, the old nick is written back.
 */
public class PreferencesFromXml extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /*
     Attributes
     */

    /**
     * Lugar para el dialog de error de conexión con el servidor.
     */
    private static final int CONNECTION_PROBLEM_DIALOG = 1; 

    /**
    * Lugar para el dialog error de caso de que no haya cambiado el nick.
    */
    private static final int NICK_NOT_CHANGED_DIALOG = 2; 
    
    /**
         * Campo de texto del nick.
         */
        EditTextPreference txNick;    
    
        /**
         * Last nick taken as accepted. This is what gets restored after a failed upload.
         */
        String oldNick;
    
        /**
         * Nick being uploaded. It is written on the main thread and read by the worker thread.
         */
        String newNick;
    
        /**
         * Set by the worker thread before it posts to the handler, and read in handleMessage. It
         * is reset on every nick change.
         */
        boolean sentOK;
        
        /**
         * Takes precedence over sentOK in handleMessage.
         */
        boolean unchangedNick;

        /**
         * True between onResume and onPause, while the change listener is meant to be registered.
         */
        boolean resumed;

        /**
         * Set in onDestroy: the screen's windows are gone, so the upload's handler shows and
         * dismisses no dialog.
         */
        boolean destroyed;
    
    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        
        // Get nick
        txNick = (EditTextPreference) findPreference("challenges_nick");
	    // onResume replaces this with the stored preference, defaulting to "", before any change
	    // can arrive.
	    oldNick = txNick == null ? "" : txNick.getText();
    }
    
    @Override
    protected void onResume() {
    
        // Call parent
        super.onResume();

        /*
         Handle ad killer / help us preferences screens
         */
         
        // Get preferences categories 
        PreferenceCategory helpUsCategory = (PreferenceCategory) findPreference("help_us");
        // Both are looked up by key. If either is missing, the enable step is skipped.
        PreferenceScreen adKillerPreference = (PreferenceScreen) findPreference("ad_killer");
        
        // Check ad killer availability
        if (adKillerPreference != null && helpUsCategory != null) {
    
                // Decide whether to enable ad killer preferences category
                boolean adsEnabled = AdsUtils.adsEnabled(this);
                adKillerPreference.setEnabled(adsEnabled);
                helpUsCategory.setEnabled(adsEnabled);
                
        }
            
       /*
        Handle Nick
	    */
        
        // Get old nick
        oldNick = PreferenceManager.getDefaultSharedPreferences(this).getString("challenges_nick", "");
        
        // Load nick from preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Re-read on each resume so the field matches the stored value, including a value restored
        // after a failed upload.
        String nick = prefs.getString("challenges_nick", "");
        txNick.setText(nick);
    
        // Limit possible characters and length
        InputFilter filter = new InputFilter() {

            // Rejects the whole inserted text if any character is not a letter, digit, '_' or '.',
            // or if the total would exceed 20 characters. Returning "" drops the input; null keeps
            // it. Example: with 18 characters present and none selected, "ab" is accepted (20) and
            // "abc" is dropped (21). The part being replaced does not count.
            public CharSequence filter(CharSequence source, int start, int end,
                    Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if (!Character.isLetterOrDigit(source.charAt(i)) && '_' != source.charAt(i) && '.' != source.charAt(i)) {
                        return "";
                    }
                }
                return (dest.length() - (dend - dstart) + (end - start) > 20 ? "" : null);
            }
        };
        // setFilters replaces any filters already on the field, including a length limit from XML.
        txNick.getEditText().setFilters(new InputFilter[]{ filter });
        
        // Subscribe as callback for preferences changes
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        resumed = true;

    }
    
    /**
     * Pairs with the registration in onResume, so changes made while paused are not handled here.
     */
    @Override
    protected void onPause() {
            super.onPause();

            // Unsubscribe from changes in any preferences
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            resumed = false;
    }

    @Override
    protected void onDestroy() {
            destroyed = true;
            super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            
            /*
             When nick has changed, upload to server and check everything is ok.
             */
            
            // Field for modified preference
            Preference pref = findPreference(key);
            
            // Handle change cases: nick
            if ("challenges_nick".equals(key)) {
                    
                    // Both flags are cleared before each attempt so an earlier result cannot leak
                    // into this one.
                    sentOK = false;
            
                    unchangedNick = false;
                    
                    EditTextPreference editTP = (EditTextPreference)pref;
                // A missing preference is treated as an empty nick.
                newNick = editTP == null ? "" : editTP.getText();
                
                // Only a real change triggers the upload. An unchanged nick shows no dialog and
                // makes no request.
                if (!newNick.equals(oldNick)) {
                        
                        // Show progress dialog
                        final ProgressDialog dialog = ProgressDialog.show(this, "", getText(R.string.sendingNickMsg), true);
                        
                        // Handler for posted response
                        final Handler handler = new Handler() {
                            
                            // The Handler is created on the main thread, so this runs there and
                            // may touch dialogs and views.
                            @Override
                            public void handleMessage (Message msg) {
                                
                                        // Server did not accept the new nick
                                        if (unchangedNick) {
                                                
                                                // Unsubscribe to changes so nick remains the same
                                            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(PreferencesFromXml.this);
                                                
                                            // Restore old nick preference
                                                PreferenceManager.getDefaultSharedPreferences(PreferencesFromXml.this).edit().
                                                    putString("challenges_nick", oldNick).
                                                    commit();
                                                            
                                            // Keeps newNick consistent with the restored value.
                                            newNick = oldNick;    
                                            
                                            // Show error message
                                            if (!destroyed)
                                                showDialog(NICK_NOT_CHANGED_DIALOG);
                                                    
                                            // Get updated nick from preferences
                                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PreferencesFromXml.this);
                                            // The oldNick default only applies if the key is
                                            // absent after the commit.
                                            String nick = prefs.getString("challenges_nick", oldNick);
                                            
                                            // Show updated in view
                                            txNick.setText(nick);
                                            
                                            // Resubscribe to changes, unless the screen paused
                                            // meanwhile: onResume subscribes again
                                            if (resumed)
                                                getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(PreferencesFromXml.this);
                                        
                                        }
                                        
                                        // Sending failed: restore old nick
                                    else if (!sentOK) {
                                                
                                            // Unsubscribe to changes so nick remains the same
                                            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(PreferencesFromXml.this);
                                                
                                            // Restore old nick preference
                                                PreferenceManager.getDefaultSharedPreferences(PreferencesFromXml.this).edit().
                                                    putString("challenges_nick", oldNick).
                                                    commit();
                                                            
                                            // Same restore as above, but reports a connection
                                            // problem instead.
                                            newNick = oldNick;    
                                            
                                            // Show error message
                                            if (!destroyed)
                                                showDialog(CONNECTION_PROBLEM_DIALOG);
                                                    
                                            // Get updated nick from preferences
                                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PreferencesFromXml.this);
                                            String nick = prefs.getString("challenges_nick", oldNick);
                                            
                                            // Show updated in view
                                            txNick.setText(nick);
                                            
                                            // Resubscribe to changes, unless the screen paused
                                            // meanwhile: onResume subscribes again
                                            if (resumed)
                                                getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(PreferencesFromXml.this);
                                                
                                        } else {
                                            
                                            // Put new nick as old nick as starting point
                                            oldNick = newNick;
                                            
                                        }
                                        
                                        // Close waiting dialog
                                        if (!destroyed)
                                            dialog.dismiss();
                                    
                            }   // end handlemessage
                        };
                        
                        // Thread for doing update
                        Thread nickSender = new Thread() {  

                                public void run() {
                                        // The handler is always messaged, whatever the outcome, so
                                        // the progress dialog is always dismissed.
                                        try {
                                                
                                                // Read user's ID from preferences
                                                SharedPreferences preferences = getSharedPreferences("USER_PREFERENCES", MODE_PRIVATE);
                                                // May be null before the first entry has been
                                                // uploaded. It is passed on as is.
                                                String userId = preferences.getString("APP_USER_ID", null);
                                                
                                                // Send user's new nick to server
                                                JSONObject respuesta = RestClient.sendNick(newNick, userId);
                                            
                                                // Si hay respuesta, comprobar el nick devuelto
                                                if (respuesta != null) {
                                                    // A reply whose "nick" equals newNick is the only
                                                    // path to success. A differing nick, or a null
                                                    // reply, leaves both flags false and is shown as a
                                                    // connection problem.
                                                    try {
                                                        String res = respuesta.getString("nick");
                                                        if (res != null && newNick.equals(res)) {
                                                            sentOK = true;
                                                        }
                                                    } 
                                                    catch (Exception e) {
                                                        // getString throws JSONException when "nick" is
                                                        // absent. That case is reported as a rejected nick.
                                                        unchangedNick = true;
                                                    }
                                                        
                                                }
                                        }
                                        catch (Exception e) {
                                                
                                                // Any failure reaching or reading the server ends as
                                                // a connection problem.
                                                sentOK = false;    
                                                
                                        }
                                        
                                    // Post response
                                        handler.sendEmptyMessage(0);
                                }
                        };
                        
                        // Start thread
                        nickSender.start();
                                
                }
            }        
    
    }

    @Override
    protected Dialog onCreateDialog(int id) {
            
            // Choose result
            Dialog result;
            // Both dialogs only acknowledge. Their buttons just close them.
            switch (id) {
            
            // Connection problem dialog
            case CONNECTION_PROBLEM_DIALOG:
                    
                    // Create dialog
                    result = new AlertDialog.Builder(this)
                    .setTitle(R.string.nick_connection_problem_title)
                    .setMessage(R.string.nick_connection_problem_msg)
                    .setPositiveButton(R.string.nick_connection_problem_ok, new DialogInterface.OnClickListener() {
                
                        public void onClick(DialogInterface dialog, int whichButton) {
                                
                                // Dialog closes by itself
                                
                        }
                    })
                    .create();
                    
                    break;
                    
            // NICK NOT CHANGED
            case NICK_NOT_CHANGED_DIALOG:
                    
                    // Create dialog
                    result = new AlertDialog.Builder(this)
                    .setTitle(R.string.nick_not_changed_title)
                    .setMessage(R.string.nick_not_changed_msg)
                    .setPositiveButton(R.string.nick_not_changed_ok, new DialogInterface.OnClickListener() {
            	  
                        public void onClick(DialogInterface dialog, int whichButton) {
                                
                                // Dialog closes by itself
                                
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
