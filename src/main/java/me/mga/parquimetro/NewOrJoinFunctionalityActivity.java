/*
 * Lets the user pick a single session or a challenge, and create or join a challenge from a code.
 * onCreateDialog builds a chooser dialog for two ids (with or without the single option), two nick
 * dialogs and three error alerts. The chooser's New and Join buttons call onClickButtonNew and
 * onClickButtonJoin. Each first checks for a stored nick and, if it is blank, shows a nick dialog
 * that sends the nick to the server and then calls the same method again. Server calls run on
 * plain threads and report to a Handler built on the UI thread using message codes; the handler
 * dismisses the progress dialog and then either opens ChallengeHomeActivity with the code or shows
 * an error dialog. The fields challengeCode, newNick and nickSent are written on worker threads
 * and read in those handlers.
 */
package me.mga.parquimetro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import me.mga.parquimetro.beans.ChallengeBean;
import me.mga.parquimetro.client.RestClient;
import me.mga.parquimetro.sqlite.ChallengeDAO;

import org.json.JSONObject;

public class NewOrJoinFunctionalityActivity extends AdActivity {
		
	/**
	 * Ids passed to showDialog and mapped to dialogs in onCreateDialog. These are managed dialogs,
	 * so the platform calls onCreateDialog once per id and reuses that dialog on later showDialog
	 * calls. The fields below therefore keep pointing at the same instances.
	 */
	protected static final int SINGLE_OR_CHALLENGE_DIALOG = 1000;
	protected static final int CHALLENGE_DIALOG = 1001;
	protected static final int CHALLENGES_NICK_DIALOG_NEW = 1002;
	protected static final int CHALLENGES_NICK_DIALOG_JOIN = 1003;
	protected static final int CONNECTION_PROBLEM_DIALOG_NICK = 1004;
	protected static final int UNKNOWN_CHALLENGE_CODE_DIALOG = 1005;
	protected static final int CONNECTION_PROBLEM_DIALOG_CHALLENGE = 1006;
	
	protected static final String WITH_SINGLE_WANK = "with_single_wank";
	
	/**
	 * onClickButtonJoin first sets this to the typed code so the checker thread can send it. The
	 * worker threads then replace it with the code the server returns, and the UI handlers read it
	 * to build the ChallengeHomeActivity intent.
	 */
	private String challengeCode;	
	/**
	 * Holds the chooser built for either SINGLE_OR_CHALLENGE_DIALOG or CHALLENGE_DIALOG, whichever
	 * was created last. onClickButtonJoin reads the code field and prompt from it, so the chooser
	 * must exist before Join runs.
	 */
	protected Dialog dialog;
	protected Dialog dialogNickNew;
	/**
	 * Text of the nick dialog submitted last. The sender thread sends it, and the handler saves it
	 * to preferences.
	 */
	protected String newNick;
	/**
	 * Normal colour of the code prompt, captured when the chooser is built. It is restored once a
	 * non-blank code is entered, after a blank attempt has turned the prompt red.
	 */
	protected int promptColor;
	protected Dialog dialogNickJoin;
	/**
	 * Set by a nick sender thread: true when the server's reply confirms the nick, false on an
	 * exception. It is read by that thread's handler after the message arrives.
	 */
	protected boolean nickSent;
	
	
	@Override
    protected Dialog onCreateDialog(int id) {

    	// Only SINGLE_OR_CHALLENGE_DIALOG offers the single option. CHALLENGE_DIALOG builds the
    	// same layout but hides the single button and its prompt.
    	boolean withSingleWank = id == SINGLE_OR_CHALLENGE_DIALOG;
    	if (id == SINGLE_OR_CHALLENGE_DIALOG || id == CHALLENGE_DIALOG) {
    		dialog = new Dialog(this);
            dialog.setContentView(R.layout.challenge_chooser);
            dialog.setTitle(R.string.wank_mode_title);    	
            Button singleButton = (Button) dialog.findViewById(R.id.dialogStartButtonSingle);

            if (withSingleWank) {
		        singleButton.setOnClickListener(new View.OnClickListener() {
	
	                @Override
	                public void onClick(View v) {
	                	// The spinners are found through the activity's findViewById, not the
	                	// dialog's, so their positions come from the activity's own layout. They
	                	// are passed as int extras "ambiance" and "fx".
	                	Intent i = new Intent(v.getContext(), EnjoingActivity.class);
	                	i.putExtra("ambiance", ((Spinner)(findViewById(R.id.ambianceSpinner))).getSelectedItemPosition());   
	            		i.putExtra("fx", ((Spinner)(findViewById(R.id.fxSpinner))).getSelectedItemPosition());
	                	startActivity(i);
	                	// Closes whichever chooser variant is showing once the new activity has
	                	// been started.
	                	dismissNewOrJoinDialog();
	                }
	            });
            } else {
            	singleButton.setVisibility(View.GONE);
            	dialog.findViewById(R.id.singlePrompt).setVisibility(View.GONE);
            }
	            
	        Button newChallengeButton = (Button) dialog.findViewById( R.id.dialogStartButtonNewChallenge);        
	        newChallengeButton.setOnClickListener(new View.OnClickListener() {
	
	            @Override
	            public void onClick(View v) { 
	            	onClickButtonNew();	
	            }
	        });
	        
	        // An insertion is rejected whole if any character is not a letter, digit or '-'. The
	        // length cap counts the text after the edit, the replaced range out and the insertion
	        // in: with 18 characters present and none selected, pasting 3 gives 21, which is over
	        // 20, so nothing is inserted. Returning null keeps the input unchanged.
	        InputFilter filter = new InputFilter() { 
	        	public CharSequence filter(CharSequence source, int start, int end, 
	        			                   Spanned dest, int dstart, int dend) { 
	        		for (int i = start; i < end; i++) { 
	        			if (!Character.isLetterOrDigit(source.charAt(i)) && '-' != source.charAt(i)) { 
	        				return ""; 
	        			}
	        			
	        			if (dest.length() - (dend - dstart) + (end - start) > 20) {
	        				return "";
	        			}
	        		} 
	        		return null; 
	        	} 
	        };  
	        	
	        // The code filter above is the only filter on this field, so it also replaces any
	        // length limit set in the layout.
	        EditText joinET = (EditText) dialog.findViewById(R.id.challengeCodeText);
	        joinET.setFilters(new InputFilter[]{ filter });	        
	        Button joinChallengeButton = (Button) dialog.findViewById( R.id.dialogStartButtonJoinChallenge);        
	        joinChallengeButton.setOnClickListener(new View.OnClickListener() {
	
	            @Override
	            public void onClick(View v) { 
	            	onClickButtonJoin();	            	
	            }
	        });

	        // On key-down, Enter or D-pad centre acts like tapping Join and the event is consumed.
	        // All other keys, and all key-up events, return false so the EditText still handles
	        // them.
	        joinET.setOnKeyListener(new View.OnKeyListener() {
	        	@Override public boolean onKey(View v, int keyCode, KeyEvent event) {
	        	    // If the event is a key-down event on the "enter" button
	        	    if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
	        	      switch (keyCode) {
	        	        case KeyEvent.KEYCODE_DPAD_CENTER:
	        	        case KeyEvent.KEYCODE_ENTER:
	        	        	joinChallengeButton.performClick();
	        	          return true;
	        	        default:
	        	          break;
	        	      }
	        	    }
					return false;
	        	  }
	        	});

	        TextView challengeCodeTextPrompt = (TextView) dialog.findViewById(R.id.challengeCodeTextPrompt);
	        // Captures the prompt's normal colour before onClickButtonJoin can turn it red.
	        promptColor = challengeCodeTextPrompt.getCurrentTextColor();
	        
	        return dialog;
    	} else if (id == CHALLENGES_NICK_DIALOG_NEW) {
    		dialogNickNew = new Dialog(this);
        	dialogNickNew.setContentView(R.layout.challenges_nick);
        	dialogNickNew.setTitle(R.string.challenges_nick_title);  
        	Button challengeNickNewButton = (Button)dialogNickNew.findViewById(R.id.dialogNickNewJoinChallenge);
        	challengeNickNewButton.setText(R.string.new_challenge);
        	        
        	// Same 20-character rule as the code filter, but the allowed set is letters, digits,
        	// '_' and '.', so a hyphen is rejected here. For example, with 20 characters present
        	// and none selected, typing one more gives 21 and it is dropped.
        	InputFilter filter = new InputFilter() { 
	        	public CharSequence filter(CharSequence source, int start, int end, 
	        			                   Spanned dest, int dstart, int dend) { 
	        		for (int i = start; i < end; i++) { 
	        			if (!Character.isLetterOrDigit(source.charAt(i)) && '_' != source.charAt(i)
	        					&& '.' != source.charAt(i)) { 
	        				return ""; 
	        			}
	        			
	        			if (dest.length() - (dend - dstart) + (end - start) > 20) {
	        				return "";
	        			}	        					        			
	        		} 
	        		return null; 
	        	} 
	        }; 
        	
        	final EditText nickET = ((EditText)dialogNickNew.findViewById(R.id.challengeNickEdit));	        	
        	nickET.setFilters(new InputFilter[]{ filter }); 	        
        	challengeNickNewButton.setOnClickListener(new View.OnClickListener() {
        		
        		@Override
    			public void onClick(View v) {
        			// Guardamos el nick
        			Log.i("Nick", "Se ha pulsado new challenge en dialogo de elegir nick");
        			EditText nickET = (EditText)dialogNickNew.findViewById(R.id.challengeNickEdit);
        			newNick = nickET.getText().toString();        			
        			        			
        			// A blank or whitespace-only nick does nothing: no request is made and the
        			// dialog stays open.
        			if (!"".equals(newNick.trim())) {

                        // Indeterminate progress dialog that stays on screen until the handler
                        // below dismisses it.
                        final ProgressDialog dialog = ProgressDialog.show(NewOrJoinFunctionalityActivity.this, "",
                                getText(R.string.sendingNickMsg), true);

                        // Created on the UI thread, so handleMessage runs there even though the
                        // worker thread sends the message. On failure it shows the
                        // connection-problem alert. On success it saves the nick under
                        // "challenges_nick" in the default preferences, clears the field and
                        // re-enters onClickButtonNew.
                        final Handler handler = new Handler() {
                            @Override
                            public void handleMessage(Message msg) {    
                            	if (!nickSent) {
                            		nickSent = false;
		                        	showDialog(CONNECTION_PROBLEM_DIALOG_NICK);
								}
                            	dialog.dismiss();
                            	if (nickSent) {  
                            		// Guardamos el nick en las preferencias  
                            		Log.i("Nick", "Se ha enviado el nick, se guarda en las preferencias");                            		
                        			PreferenceManager.getDefaultSharedPreferences(NewOrJoinFunctionalityActivity.this).edit()
                        				.putString("challenges_nick", newNick).commit();  
                        			Log.i("Nick", "Se ha enviado el nick " + newNick + ", se llama a onClickButtonNew(v)");
                        			nickET.setText("");
                        			// onClickButtonNew reads the nick back from preferences, so
                        			// the commit above must come first. Without it, the nick
                        			// dialog would be shown again instead of a challenge being
                        			// created.
                        			onClickButtonNew();                  			
                            	}
                            }
                        };
                        
                        Thread nickSender = new Thread() {    	           
                            public void run() {
                                try {
                                	Log.i("Nick", "Se llama al servidor para setear el nick");
                                	// The user id lives in a private "USER_PREFERENCES" file,
                                	// separate from the default preferences that hold the nick.
                                	SharedPreferences settings = getSharedPreferences("USER_PREFERENCES", MODE_PRIVATE);		
                                	String appUserId = settings.getString("APP_USER_ID", null);                                	
                                	JSONObject respuesta = RestClient.sendNick(newNick, appUserId);
                                	
                                	if (respuesta != null) {                                		
                                		// org.json's getString throws if "nick" is missing. The
                                		// catch below then leaves nickSent false, so the handler
                                		// shows the problem dialog.
                                		String res = respuesta.getString("nick");
                                		
                                		if (res != null && !"".equals(res.trim())) {
                                			nickSent = true;  
                                			Log.i("Nick", "Se ha seteado el nick correctamente");
                                		}
                                		
                                        // The server's "user" id is stored only when no id was
                                        // saved before, so an existing id is kept in this path.
                                        if (appUserId == null || "".equals(appUserId)) {
                                        	String idUser = respuesta.getString("user");
                                        	if (idUser != null && !"".equals(idUser.trim())) {
                                        		settings.edit().putString("APP_USER_ID", idUser).commit();                                		
                                        	}
                                        } 		
                                	}                                	                            	
                                }                             
                                catch (Exception e) {
                                	nickSent = false;
                                	Log.e("Nick", "Excepción");
        						}
                                
                                Log.i("Nick", "Se va a llamar a handler.sendEmptyMessage(0)");
                                // Sent on success and on failure alike, so the progress dialog is
                                // always dismissed.
                                handler.sendEmptyMessage(0);                  
                                Log.i("Nick", "Se ha llamado a handler.sendEmptyMessage(0)");
                            }
                        };
                        nickSender.start();		
        			}      			       			
    			}
			});
        	return dialogNickNew ;
    	} else if (id == CHALLENGES_NICK_DIALOG_JOIN) {    		
    		dialogNickJoin = new Dialog(this);
    		dialogNickJoin.setContentView(R.layout.challenges_nick);
    		dialogNickJoin.setTitle(R.string.challenges_nick_title); 
        	Button challengeNickJoinButton = (Button)dialogNickJoin.findViewById(R.id.dialogNickNewJoinChallenge);
        	// Uses the same layout as the new-nick dialog; only the button label and listener
        	// differ. No input filter is set on this dialog's nick field.
        	challengeNickJoinButton.setText(R.string.join_challenge);
        	challengeNickJoinButton.setOnClickListener(new View.OnClickListener() {
        		
        		@Override
    			public void onClick(View v) {
        			// Guardamos el nick
        			final EditText nickET = (EditText)dialogNickJoin.findViewById(R.id.challengeNickEdit);
        			newNick = nickET.getText().toString();
        			
        			if (!"".equals(newNick.trim())) {
        				
                        final ProgressDialog dialog = ProgressDialog.show(NewOrJoinFunctionalityActivity.this, "",
                                getText(R.string.sendingNickMsg), true);

                        final Handler handler = new Handler() {
                            @Override
                            public void handleMessage(Message msg) {      
                            	if (!nickSent) {
                            		nickSent = false;
		                        	showDialog(CONNECTION_PROBLEM_DIALOG_NICK);
								}
                            	dialog.dismiss();
                            	if (nickSent) {
                            		// Guardamos el nick en las preferencias
                        			PreferenceManager.getDefaultSharedPreferences(NewOrJoinFunctionalityActivity.this).edit()
                        				.putString("challenges_nick", newNick).commit();
                        			// The chooser is still open at this point, so
                        			// onClickButtonJoin re-reads the code the user typed earlier
                        			// and now finds a saved nick.
                        			onClickButtonJoin();  
                        			nickET.setText("");
                            	}
                            }
                        };
                        
                        Thread nickSender = new Thread() {    	           
                            public void run() {
                                try {
                                	
                                	String appUserId = getSharedPreferences("USER_PREFERENCES", MODE_PRIVATE).getString("APP_USER_ID", null);                                	
                                	JSONObject respuesta = RestClient.sendNick(newNick, appUserId);                               	                                	
                                	
                                	if (respuesta != null) {
                                		// In this path success depends on the returned "user" id
                                		// being non-blank, not on "nick". The id is written to
                                		// USER_PREFERENCES before that check, replacing any stored
                                		// id.
                                		appUserId = respuesta.getString("user");
                                		getSharedPreferences("USER_PREFERENCES", MODE_PRIVATE).edit().putString("APP_USER_ID", appUserId).commit();		
                                		
                                		if (appUserId != null && !"".equals(appUserId.trim())) {
                                			nickSent = true; 		
                                		}
                                	}                                	                            	
                                }                             
                                catch (Exception e) {
                                	nickSent = false;
								}
                                
                                // Always sent, so the progress dialog is dismissed whether or not
                                // the nick was accepted.
                                handler.sendEmptyMessage(0);
                            }
                        };
                        nickSender.start();		
        			}      			       			
    			}
			});
        	return dialogNickJoin;
    	} else if (id == CONNECTION_PROBLEM_DIALOG_NICK) {
    		// Each of the three alerts has a single button whose listener is empty, so tapping it
    		// just closes the alert.
    		return new AlertDialog.Builder(this)
	    		.setTitle(R.string.nick_connection_problem_title)
	    		.setMessage(R.string.nick_connection_problem_msg)
	    		.setPositiveButton(R.string.nick_connection_problem_ok, 
	    			new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int whichButton) {	    				
	    				
		    		}
	    		}).create();
    	} else if (id == CONNECTION_PROBLEM_DIALOG_CHALLENGE) {
    		return new AlertDialog.Builder(this)
	    		.setTitle(R.string.challenge_connection_problem_title)
	    		.setMessage(R.string.challenge_connection_problem_msg)
	    		.setPositiveButton(R.string.challenge_connection_problem_ok, 
	    			new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int whichButton) {	    				
	    				
		    		}
	    		}).create();
    	} else if (id == UNKNOWN_CHALLENGE_CODE_DIALOG) {
    		return new AlertDialog.Builder(this)
	    		.setTitle(R.string.unknown_challenge_code_title)
	    		.setMessage(R.string.unknown_challenge_code_msg)
	    		.setPositiveButton(R.string.unknown_challenge_code_ok, 
	    			new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int whichButton) {	    				
	    				
		    		}
	    		}).create();
    	}
    	
    	// No dialog is built for any other id.
    	return null;
    }
	
	/**
	 * Closes the chooser first. Without a stored nick it shows the new-nick dialog, whose success
	 * path calls back here. With a nick, it creates a challenge on the server in a worker thread,
	 * saves it locally and opens ChallengeHomeActivity.
	 */
	public void onClickButtonNew() {
		Log.i("Nick", "LLamada a onClickButtonNew");
		// Antes de crear nuevo challenge comprobamos que ha elegido nick, si no pedimos que lo elija			
		String nick = PreferenceManager.getDefaultSharedPreferences(NewOrJoinFunctionalityActivity.this).getString("challenges_nick", "");	
		
		dismissNewOrJoinDialog();
		
		if ("".equals(nick.trim())) {
			Log.i("Nick", "No hay nick, se muestra dialogo para elegirlo");
			showDialog(CHALLENGES_NICK_DIALOG_NEW);
		} else {
			Log.i("Nick", "Hay nick");
			// The field is non-null once the nick dialog has been created, and it has been shown
			// then, so dismissDialog for its id does not hit an unshown dialog.
			if (dialogNickNew != null) {
				// Si hay dialogo, se occulta, ya que ha informado el nick
				dismissDialog(CHALLENGES_NICK_DIALOG_NEW);
			}
			
			// Antes de conectarnos al servidor creamos una barra de progreso indeterminada
	        final ProgressDialog dialog = ProgressDialog.show(NewOrJoinFunctionalityActivity.this, "",
	                getText(R.string.creatingNewChallengeMsg), true);

	        // Message 0 means the challenge was created and saved, so the challenge home opens
	        // with its code. Any other value shows the connection-problem alert.
	        final Handler handler = new Handler() {
	            @Override
	            public void handleMessage(Message msg) {            	
	            	if (msg.what == 0) {
	            		dialog.dismiss();
		            	
		            	Intent i = new Intent(NewOrJoinFunctionalityActivity.this, ChallengeHomeActivity.class);
		            	i.putExtra("challengeCode", challengeCode);
		            	startActivity(i);
		            	dismissNewOrJoinDialog();
	            	} else {
	            		dialog.dismiss();
	            		showDialog(CONNECTION_PROBLEM_DIALOG_CHALLENGE);
	            	}
	            }
	        };
	        
	        Thread challengeCreator = new Thread() {    	           
                public void run() {
                    JSONObject respuesta = RestClient.newChallenge();  
                    	
                    try {
                    	if (respuesta != null) {
                    		// getString throws if the reply lacks "challenge". The outer catch
                    		// then reports message 1.
                    		String appChallengeId = respuesta.getString("challenge");
	                    	challengeCode = appChallengeId;
	                    	
	                    	ChallengeBean challengeBean = new ChallengeBean();
	                    	challengeBean.setCode(appChallengeId);
	                    	ChallengeDAO dao = null;
	                   		
	          				try {				
	          					dao = new ChallengeDAO(NewOrJoinFunctionalityActivity.this);
	          					dao.addChallenge(challengeBean);
	    		        		// Success is signalled only after addChallenge returns. The
	    		        		// finally block closes the DAO on both outcomes.
	    		        		handler.sendEmptyMessage(0);
	          				} catch (Exception e) {
	          					Log.e("Error", "Error en la BD", e);
	          					// Rethrown so the outer catch reports it as message 1.
	          					throw e;
	          				} finally {
	          					if (dao != null) {
	          						dao.close();
	          					}
	          				}
                    	} else {
	                		// Si no hay respuesta salta un mensaje
	                		handler.sendEmptyMessage(1);
	                	}
                    }catch (Exception e) {
                    	// A reply without the code or a failed local save is answered as a
                    	// connection problem.
                    	handler.sendEmptyMessage(1);
        			}
                }
            };
            challengeCreator.start();					     	
		}
	}
	
	/**
	 * dismissDialog throws IllegalArgumentException for an id that was never shown. Both chooser
	 * ids are tried and those errors are ignored, so this works whichever variant is showing, or
	 * neither.
	 */
	private void dismissNewOrJoinDialog() {
		try {
			dismissDialog(SINGLE_OR_CHALLENGE_DIALOG);
		}
		catch (IllegalArgumentException e) {			
		}
		try {
			dismissDialog(CHALLENGE_DIALOG);
		}
		catch (IllegalArgumentException e) {			
		}
	}
	
	/**
	 * Reads the code from the chooser held in the field `dialog`. If the code is blank, it turns
	 * the prompt red and makes no request. Otherwise it checks for a nick the same way
	 * onClickButtonNew does, then asks the server whether the code exists.
	 */
	public void onClickButtonJoin() {
		// Consulta si el código introducido es correcto
		EditText joinChallenge = (EditText)dialog.findViewById(R.id.challengeCodeText);
		final String joinChallengeCode = joinChallenge.getText().toString();
		
		if (!"".equals(joinChallengeCode.trim())) {
			// Comprobación en el servidor que existe ese  challenge code
			challengeCode = joinChallengeCode;
			TextView challengeCodeTextPrompt = (TextView) dialog.findViewById(R.id.challengeCodeTextPrompt);
			// Restores the normal colour in case an earlier blank attempt turned the prompt red.
			challengeCodeTextPrompt.setTextColor(promptColor);
			
			// Antes de unirse al challenge comprobamos que ha elegido nick, si no pedimos que lo elija			
			String nick = PreferenceManager.getDefaultSharedPreferences(NewOrJoinFunctionalityActivity.this).getString("challenges_nick", "");	
			
			if ("".equals(nick.trim())) {
				showDialog(CHALLENGES_NICK_DIALOG_JOIN);
			} else {
				// Non-null means the join-nick dialog was created and shown, so dismissing its id
				// does not throw.
				if (dialogNickJoin != null) {
					// Si hay dialogo, se occulta, ya que ha informado el nick
					dismissDialog(CHALLENGES_NICK_DIALOG_JOIN);
				}
				// Antes de conectarnos al servidor creamos una barra de progreso indeterminada
		        final ProgressDialog dialog = ProgressDialog.show(NewOrJoinFunctionalityActivity.this, "",
		                getText(R.string.CheckingChallengeCodeMsg), true);
	
		        final Handler handler = new Handler() {
		            @Override
		            public void handleMessage(Message msg) {            	
		            	// Message 0 means found and saved: clear the code field and open the
		            	// challenge home. Message 1 means the server knows no such code. Message 2
		            	// means no reply or an error, and shows the connection-problem alert.
		            	if (msg.what == 0) {
		            		dialog.dismiss();   
		            		
		            		// Qualified with the class name because the local `dialog` here is the
		            		// progress dialog, which shadows the chooser field.
		            		EditText joinET = (EditText)NewOrJoinFunctionalityActivity.this.dialog.findViewById(R.id.challengeCodeText);
		    				joinET.setText("");
		            		
		            		Intent i = new Intent(NewOrJoinFunctionalityActivity.this, ChallengeHomeActivity.class);
		            		// Only the intent gets the upper-cased code; for example "ab-12" is
		            		// passed as "AB-12". The local record stores the server's value as it
		            		// came.
		            		i.putExtra("challengeCode", challengeCode.toUpperCase());
		            		startActivity(i);
		            		dismissNewOrJoinDialog();
		            	} else if (msg.what == 1){
		            		dialog.dismiss();
		            		showDialog(UNKNOWN_CHALLENGE_CODE_DIALOG);
		            	} else {
		            		dialog.dismiss();
		            		showDialog(CONNECTION_PROBLEM_DIALOG_CHALLENGE);
		            	}
		            }
		        };
		        
		        Thread codeChecker = new Thread() {    	           
	                public void run() {
	                    JSONObject respuesta = RestClient.checkChallengeCode(challengeCode);
	                    Log.i(NewOrJoinFunctionalityActivity.class.getName(), "Respuesta checkChallengeCode: " + respuesta);
	                    	
	                    try {
	                    	if (respuesta != null) {
	                    		// isNull is true both when the key is missing and when it is JSON
	                    		// null. Either case is treated as an unknown code (message 1), not
	                    		// as an exception.
	                    		if (!respuesta.isNull("challenge")) {
	                    			String appChallengeId = respuesta.getString("challenge");
		                    		challengeCode = appChallengeId;
		                    		
		                    		ChallengeBean challengeBean = new ChallengeBean();
			                    	challengeBean.setCode(appChallengeId);
			                    	ChallengeDAO dao = null;
			                   		
			          				try {				
			          					dao = new ChallengeDAO(NewOrJoinFunctionalityActivity.this);
			          					dao.addChallenge(challengeBean);
			    		        		// Sent only after the local save succeeds. A save failure
			    		        		// is rethrown and ends up as message 2.
			    		        		handler.sendEmptyMessage(0);
			          				} catch (Exception e) {
			          					Log.e("Error", "Error en la BD", e);
			          					throw e;
			          				} finally {
			          					if (dao != null) {
			          						dao.close();
			          					}
			          				}			                    			
	                    		}
	                    		else {
	                    			// No existe challenge para ese challengeCode
			                		handler.sendEmptyMessage(1);	
							    }		                    		
		                	} else {
		                		// Si no hay respuesta salta un mensaje
		                		handler.sendEmptyMessage(2);
		                	}
	                    } catch (Exception e) {
	                    	handler.sendEmptyMessage(2);
	            		}
	                }
	            };
	            codeChecker.start();
			}					     								
		}		
		else	 {
			TextView challengeCodeTextPrompt = (TextView) dialog.findViewById(R.id.challengeCodeTextPrompt);
			// A second blank attempt finds the prompt red already, and red is not its normal colour.
			if (challengeCodeTextPrompt.getCurrentTextColor() != Color.RED)
				promptColor = challengeCodeTextPrompt.getCurrentTextColor();
			// Red marks the blank code. The next non-blank attempt restores promptColor.
			challengeCodeTextPrompt.setTextColor(Color.RED);	
		}
	}
}
