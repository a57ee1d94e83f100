/*
 * Lists the user's saved challenges and lets the user start a single session, create a challenge
 * or join one by code. onResume opens the challenge and wank DAOs, queries the challenges cursor
 * and binds each row through a view binder that looks up the best wank for the row's code; tapping
 * a row opens ChallengeHomeActivity. Creating or joining needs a nick in the default preferences;
 * without one a nick dialog first sends the nick to the server, then resumes the same action.
 * Network calls run on plain threads and report back to Handlers made on the UI thread, using
 * message codes that close progress dialogs and then open the challenge or show an error alert.
 * The fields dialog, challengeCode, newNick, nickSent and promptColor carry state between these
 * dialogs, threads and handlers.
 */
package me.mga.parquimetro.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import me.mga.parquimetro.ChallengeHomeActivity;
import me.mga.parquimetro.DetailsActivity;
import me.mga.parquimetro.EnjoingActivity;
import me.mga.parquimetro.R;
import me.mga.parquimetro.beans.ChallengeBean;
import me.mga.parquimetro.beans.WankBean;
import me.mga.parquimetro.client.RestClient;
import me.mga.parquimetro.config.Constants;
import me.mga.parquimetro.sqlite.ChallengeDAO;
import me.mga.parquimetro.sqlite.WanksDAO;

import org.json.JSONObject;

/**
 * Fragment for the challenges tab; its view is built once in onCreateView, while its list data is
 * reloaded on each onResume and its cursor closed on each onPause.
 */
public class ChallengesFragment extends SherlockFragment {
	
	/**
	 * Dialog ids for showDialog, which tells them apart only with ==, so each must be distinct;
	 * 1000 builds the chooser with the single-session button active, 1001 builds the same chooser
	 * with that button hidden.
	 */
	protected static final int SINGLE_OR_CHALLENGE_DIALOG = 1000;
	protected static final String WITH_SINGLE_WANK = "with_single_wank";

	/**
	 * The id the new-challenge button opens, so from this tab the chooser never offers a single
	 * session.
	 */
	protected static final int CHALLENGE_DIALOG = 1001;
	protected static final int CHALLENGES_NICK_DIALOG_NEW = 1002;
	protected static final int CHALLENGES_NICK_DIALOG_JOIN = 1003;
	protected static final int CONNECTION_PROBLEM_DIALOG_NICK = 1004;
	protected static final int CONNECTION_PROBLEM_DIALOG_CHALLENGE = 1006;
	/**
	 * The ids are not in numeric order (1005 here, 1006 above); only their being distinct matters.
	 */
	protected static final int UNKNOWN_CHALLENGE_CODE_DIALOG = 1005;

	/**
	 * Serves both as the default when the preference is missing and as the value compared with the
	 * trimmed nick, so a nick made only of spaces counts as no nick.
	 */
	private static final String EMPTY_NICK = "";
	/**
	 * Holds the code typed into the chooser, then the code the server returns, which a worker
	 * thread writes and the UI-thread handler reads to start ChallengeHomeActivity.
	 */
	private String challengeCode;

	private View mFragmentView;

	/**
	 * Opened in onResume and closed in onPause.
	 */
	private Cursor cursor;
	/**
	 * Both DAOs are created anew on every onResume, and that method's finally block closes both.
	 */
	private WanksDAO wanks;
	private ChallengeDAO challenge;
	private SimpleCursorAdapter adapter;
	private ListView lv;
	/**
	 * The chooser dialog; dismissNewOrJoinDialog and onClickButtonJoin read views from it, so the
	 * chooser must have been built before either runs.
	 */
	protected Dialog dialog;
	protected Dialog dialogNickNew;
	protected Dialog dialogNickJoin;
	/**
	 * The nick last typed in a nick dialog, read by the worker thread that sends it and by the
	 * handler that saves it.
	 */
	protected String newNick;
	/**
	 * Set by the nick-sending thread and read by its handler on the UI thread to pick between
	 * success and the connection-problem alert.
	 */
	protected boolean nickSent;
	/**
	 * The prompt's normal text colour, recorded when the chooser is built and restored once a
	 * non-blank code is submitted after a red warning.
	 */
	protected int promptColor;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Inflated without a parent, so the returned view is not attached here; the fragment
		// framework attaches what this method returns.
		mFragmentView = inflater.inflate(R.layout.challenges, null);
		
		lv = (ListView) mFragmentView.findViewById(R.id.challengesList);
		
		// The button opens the chooser in its create-or-join form.
		Button b = (Button) mFragmentView.findViewById(R.id.challengesNewChallengeButton);
		b.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialog(CHALLENGE_DIALOG);
			}
		});
		return mFragmentView;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// The action bar is styled only when the host is a SherlockFragmentActivity; any other
		// host keeps its title and background.
		if (getActivity() instanceof SherlockFragmentActivity) {
			ActionBar actionBar = getSherlockActivity().getSupportActionBar();
			actionBar.setTitle(R.string.tab_challenges);
			actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_challenges));
		}
		wanks = new WanksDAO(getActivity());
		challenge = new ChallengeDAO(getActivity());
		
	       try {
			cursor = getChallenges();
			// The row count is read now to choose between the empty placeholder and a plain list
			// further down.
			int rows = cursor.getCount();
			
			/* Indicamos datos para el challenge_entry */
	        adapter = new SimpleCursorAdapter (getActivity(),
	        							       R.layout.challenge_entry,
	        							       cursor,
	        							       new String[] { "code",
											        		  "code",
											        		  "code",
											        		  "code"},
	        							       new int[] { R.id.challengeTitle,
	        								   			   R.id.wankPhrase,
											        	   R.id.challengeImg,
											        	   R.id.wankOverallScale});
			
			/* Asignamos las vistas de cada dato */ 
	        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

				// Each row binds four views from the same code, so the best wank is cached and
				// reloaded only when the code changes. For a row with code ABC, the title view
				// triggers one lookup and the other three views reuse it. When a challenge has no
				// wank the cache stays null, so each view of that row repeats the lookup.
				WankBean currentWank = null;
				
				@SuppressWarnings("deprecation")
				@Override
				public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
					// True tells the adapter the view is handled here; the default case returns
					// false so the adapter binds that view itself.
					boolean result = true;
					int viewId = view.getId();
					
					// Every mapped view is bound from the code column, so this value is the
					// challenge code whatever view is being bound.
					String challengeCode = cursor.getString(columnIndex);					
					if (currentWank == null ||  !currentWank.getChallengeCode().equals(challengeCode))
						currentWank = wanks.getChallengeBestWank(challengeCode);
					switch (viewId) {
					    case R.id.wankOverallScale:
					    	if (currentWank != null) {
					    		ImageView wankImgView = (ImageView) view;
						    	// The overall scale is used directly as an index into
						    	// DetailsActivity.SCALE_IMAGES, so it must lie within that array.
						    	int overallScale = currentWank.getOverallScaleInteger();
								wankImgView.setImageResource(DetailsActivity.SCALE_IMAGES[overallScale]);
					    	}
							break;
					    case R.id.challengeTitle:
				    		TextView tv = (TextView) view;
				    		tv.setText(challengeCode);
			    			break;
					    case R.id.wankPhrase:
				    		TextView tv1 = (TextView) view;
					    	if (currentWank!= null) {
						    	// The phrase index picks the row of OVERALL_PHRASES and the
						    	// good-phrase value picks the column; a negative phrase index
						    	// falls back to the medium text.
						    	Integer _goodPhrase = currentWank.getGoodPhrase();
								int _phrase = currentWank.getOverallPhraseInd();
								if (_phrase >= 0) {
						        	int longitud = Constants.OVERALL_PHRASES[_phrase][_goodPhrase].length;
						        	// Picks one variant at random: with 3 variants,
						        	// Math.random()*3 lies in [0,3) and truncation gives 0, 1 or
						        	// 2, so the index stays in range.
						        	int random = (int) (Math.random()*longitud);
						    		tv1.setText(getText(Constants.OVERALL_PHRASES[_phrase][_goodPhrase][random]));
								}
								else {
						    		tv1.setText(R.string.medium_wank);
								}
				    		} else {
					    		tv1.setText(R.string.no_wanks_in_challenge);
				    		}
					    	break;
					    // Uses the same two indices as the phrase, so the picture matches the
					    // text; a negative index shows a_perro and a challenge with no wank shows
					    // a_unknown.
					    case R.id.challengeImg:
				    		ImageView iv = (ImageView) view;
				    		if (currentWank!= null) {
						    	Integer _goodPhrase = currentWank.getGoodPhrase();
								int _phrase = currentWank.getOverallPhraseInd();
								if (_phrase >= 0) {
									iv.setImageResource(Constants.OVERALL_PHRASE_IMAGES[_phrase][_goodPhrase]);
								} else {
									iv.setImageResource(R.drawable.a_perro);
								}
				    		} else {
								iv.setImageResource(R.drawable.a_unknown);
				    		}
				    		break;
					    default:
				    		result = false;
				    		break;
					}
					return (result);
				}
			});

			lv.setAdapter(adapter);
			lv.setOnItemClickListener(new OnItemClickListener () {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					 Intent i = new Intent(getActivity(), ChallengeHomeActivity.class);
					 // The id is the row id the cursor adapter reports for the tapped row; the
					 // challenge is reloaded by that id so its code can be passed to
					 // ChallengeHomeActivity.
					 i.putExtra("challengeCode", challenge.getChallenge(id).getCode());
					 startActivity( i );
				}
			});
			
			// The placeholder container is emptied on every resume, so repeated resumes never
			// stack placeholders. With no rows, challenge_entry_empty is inflated into it; inflate
			// with a parent returns that parent, so the title lookup searches inside the
			// container.
			if (rows == 0) {
				RelativeLayout rl = (RelativeLayout) mFragmentView.findViewById(R.id.emptyChallenges);
				rl.removeAllViewsInLayout();
	        	LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        View fv = inflater.inflate(R.layout.challenge_entry_empty, rl);
		        TextView tv = (TextView) fv.findViewById(R.id.challengeEmptyTitle);
		        tv.setText(R.string.no_challenges);
	       } else {
				RelativeLayout rl = (RelativeLayout) mFragmentView.findViewById(R.id.emptyChallenges);
				rl.removeAllViewsInLayout();
	       }
	       } catch (RuntimeException ex) {
	       	// The error toast is shown and the exception is then rethrown, so it still propagates
	       	// out of onResume.
	       	Toast.makeText(getActivity(), R.string.error_wanks, Toast.LENGTH_LONG).show();
	       	throw ex;
	       } finally {
				// The finally block closes both DAOs on success and on failure alike.
				wanks.close();
				challenge.close();
	   		}
	}

	@Override
	public void onPause() {
		// The cursor is null when onResume failed before the query returned; otherwise it is
		// closed here and a new one is opened on the next resume.
		if (cursor != null) {
			cursor.close();
		}
		super.onPause();
	}
	
	/* Recuperamos todos los retos del usuario */
	private Cursor getChallenges() {
		/* Obtenemos los datos */
		return challenge.getChallenges();
	}
	
	/**
	 * Show a dialog of type given in parameter type.  7 types of dialog are supported: SINGLE_OR_CHALLENGE_DIALOG (1000) and 
	 * CHALLENGE_DIALOG (1001) are two initial cases to choose a new or join a challenge or 
	 * CHALLENGES_NICK_DIALOG_NEW (1002) to set a nick when a new match is required and
	 * CHALLENGES_NICK_DIALOG_JOIN (1003) to set a nick when a join a new challenge, 
	 * CONNECTION_PROBLEM_DIALOG_NICK (1004) is shown in nick creation when there are problems with the internet connection 
	 * or there is a server error, CONNECTION_PROBLEM_DIALOG_CHALLENGE (1006) is shown in a problem with internet connection 
	 * with a challenge, UNKNOWN_CHALLENGE_CODE_DIALOG (1005) is shown when a join a challenge in which the code
	 * is incorrect
	 * 
	 */
	protected void showDialog(int id) {
		// Both chooser ids share this branch and differ only in whether the single-session button
		// is wired or hidden with its prompt.
		if (id == SINGLE_OR_CHALLENGE_DIALOG || id == CHALLENGE_DIALOG) {
			boolean withSingleWank;
			if (id == SINGLE_OR_CHALLENGE_DIALOG) {
				withSingleWank = true;
			}
			else withSingleWank = false;
			dialog = new Dialog(getActivity());
			dialog.setContentView(R.layout.challenge_chooser);
			dialog.setTitle(R.string.wank_mode_title);
			
			Button singleButton = (Button) dialog.findViewById(R.id.dialogStartButtonSingle);
			if (withSingleWank) {
				singleButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent i = new Intent(v.getContext(), EnjoingActivity.class);
						// The ambiance and fx spinners are read from the fragment's own layout,
						// not from the dialog, and their positions are passed as extras.
						i.putExtra("ambiance", ((Spinner)mFragmentView.findViewById(R.id.ambianceSpinner)).getSelectedItemPosition());
						i.putExtra("fx", ((Spinner)mFragmentView.findViewById(R.id.fxSpinner)).getSelectedItemPosition());
						startActivity(i);
						dismissNewOrJoinDialog();
					}
				});
			}
			else {
				singleButton.setVisibility(View.GONE);
				View singlePrompt = dialog.findViewById(R.id.singlePrompt);
				singlePrompt.setVisibility(View.GONE);
			}
			
			Button newChallengeButton = (Button) dialog.findViewById(R.id.dialogStartButtonNewChallenge);
			newChallengeButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onClickButtonNew();
				}
			});
			
			// Returning "" rejects the whole inserted chunk and returning null accepts it
			// unchanged. A code allows letters, digits and '-', so pasting "ab_c" is rejected as a
			// whole because of the '_'.
			InputFilter filter = new InputFilter() {

			    @Override
			    public CharSequence filter(CharSequence source, int start, int end, 
			                                Spanned dest, int dstart, int dend) {

			        for (int i = start; i < end; i++) {
			            if (!Character.isLetterOrDigit(source.charAt(i)) && '-' != source.charAt(i)) {
			                return "";
			            }
			            // The text after the edit must not exceed 30 characters: the replaced
			            // range leaves and the inserted chunk comes in. For example, with 28
			            // characters present and none selected, pasting 3 more gives 31, and the
			            // paste is rejected.
			            if ((dest.length() - (dend - dstart) + (end - start)) > 30) {
			                return "";
			            } 
			        }
			        return null;
			    }
			};
			EditText joinET = (EditText) dialog.findViewById(R.id.challengeCodeText);
			// setFilters replaces any input filters the layout gave this field, so this filter
			// alone limits the code.
			joinET.setFilters(new InputFilter[] {filter});

			final Button joinChallengeButton = (Button) dialog.findViewById(R.id.dialogStartButtonJoinChallenge);
			joinChallengeButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onClickButtonJoin();
				}
			});
			
			
			// On key down, Enter or D-pad centre submits the code through the join button;
			// returning true consumes the key so no newline reaches the field, while key-up events
			// and other keys return false and pass on.
			joinET.setOnKeyListener(new OnKeyListener() {
			    public boolean onKey(View v, int keyCode, KeyEvent event) {
			        if (event.getAction() == KeyEvent.ACTION_DOWN) {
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
			// Recorded each time the chooser is built, before any blank submit can turn the prompt
			// red.
			promptColor = challengeCodeTextPrompt.getCurrentTextColor();
			dialog.show();
		} else if (id == CHALLENGES_NICK_DIALOG_NEW)  {
			// A new nick dialog is built each time this id is shown; the field keeps the latest
			// one so onClickButtonNew can dismiss it.
			dialogNickNew = new Dialog(getActivity());
			dialogNickNew.setContentView(R.layout.challenges_nick);
			dialogNickNew.setTitle(R.string.challenges_nick_title);
			
			Button challengeNickNewButton = (Button) dialogNickNew.findViewById(R.id.dialogNickNewJoinChallenge);
			challengeNickNewButton.setText(R.string.new_challenge);
			InputFilter filter = new InputFilter() {
			    @Override
			    public CharSequence filter(CharSequence source, int start, 
			                                int end, Spanned dest, int dstart, int dend) {

			        for (int i = start; i < end; i++) {
			            // A nick allows letters, digits, '_' and '.', with at most 20 characters
			            // in the text after the edit.
			            if (!Character.isLetterOrDigit(source.charAt(i)) && '_' != source.charAt(i) && '.' != source.charAt(i)) {
			                return "";
			            }
			            if ((dest.length() - (dend - dstart) + (end - start)) > 20) {
			                return "";
			            } 
			        }
			        return null;
			    }
			};
			final EditText nickET = (EditText) dialogNickNew.findViewById(R.id.challengeNickEdit);
			nickET.setFilters(new InputFilter[] {filter});
			
			challengeNickNewButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v)  {
                	Log.i("Nick", "Se ha pulsado new challenge en dialogo de elegir nick");
                	EditText nickET = (EditText) dialogNickNew.findViewById(R.id.challengeNickEdit);
                	newNick = nickET.getText().toString();
                	// A blank nick does nothing and leaves the dialog open.
                	if (!EMPTY_NICK.equals(newNick.trim())) {
                		// This local dialog hides the chooser field of the same name inside the
                		// handler below.
                		final ProgressDialog dialog = ProgressDialog.show(getActivity(), "", getText(R.string.sendingNickMsg), true);
	                	// Created on the UI thread during the click, so handleMessage runs on the
	                	// UI thread and may touch views and dialogs.
	                	final Handler handler = new Handler() {
	                		@Override
	                	    public void handleMessage(Message msg) {
	                			// On failure the connection alert appears and the nick dialog
	                			// stays open so the user can retry.
	                			if (!nickSent) {
	                				nickSent = false;
	                				showDialog(CONNECTION_PROBLEM_DIALOG_NICK);
	                			}
	                			dialog.dismiss();
	                			// On success the nick is stored under challenges_nick, which
	                			// onClickButtonNew reads, so calling it now goes straight to
	                			// creating the challenge.
	                			if (nickSent) {
	                				Log.i("Nick", "Se ha enviado el nick, se guarda en las preferencias");
	                                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
	                                preferences.edit().putString("challenges_nick", newNick).commit();
	                                Log.i("Nick", "Se ha enviado el nick " + newNick + ", se llama a onClickButtonNew(v)");
	                                nickET.setText("");
	                                onClickButtonNew();
                				}	                			
	                		}
	                	};
	                		
	                	// Network work runs off the UI thread; the app user id comes from the
	                	// private USER_PREFERENCES file, not from the default preferences that
	                	// hold the nick.
	                	Thread nickSender = new Thread() {
	                		public void run() {
		                		try {
		                			Log.i("Nick", "Se llama al servidor para setear el nick");
		                			String appUserId = getActivity().getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE).getString("APP_USER_ID", null);
		                			JSONObject respuesta = RestClient.sendNick(newNick, appUserId);
		                			if (respuesta != null) {
		                				// Success here means a non-blank nick in the reply;
		                				// getString throws when the key is missing, and the catch
		                				// below then treats it as failure.
		                				String res = respuesta.getString("nick");
			                			if (res != null && !"".equals(res.trim())) {
			                				nickSent = true;
			                				Log.i("Nick", "Se ha seteado el nick correctamente");
			                			}
			                			// Only when no user id is stored yet is the server's user
			                			// id saved, so later requests send it.
			                			if (appUserId == null || "".equals(appUserId)) {
			                				String idUser = respuesta.getString("user");
			                				if (idUser != null &&  !"".equals(idUser.trim())) {
			                					getActivity().getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE).edit().putString("APP_USER_ID", idUser).commit();
			                				}
			                			}
		                			}
		                		} catch (Exception ex) {
		                			nickSent = false;
		                			Log.e("Nick", "Excepción");
		                		}
	                			Log.i("Nick", "Se va a llamar a handler.sendEmptyMessage(0)");
	                			// The message is sent whether the request worked or not; the
	                			// handler decides by nickSent alone.
	                			handler.sendEmptyMessage(0);
	                			Log.i("Nick", "Se ha llamado a handler.sendEmptyMessage(0)");
		                	}
		                };
		                	
		                nickSender.start();
                	}
                }
            });
			dialogNickNew.show();
		} else if (id == CHALLENGES_NICK_DIALOG_JOIN) {
			// Same layout as the new-challenge nick dialog, but no input filter is set on its nick
			// field.
			dialogNickJoin = new Dialog(getActivity());
			dialogNickJoin.setContentView(R.layout.challenges_nick);
			dialogNickJoin.setTitle(R.string.challenges_nick_title);
			
			Button challengeNickJoinButton = (Button) dialogNickJoin.findViewById(R.id.dialogNickNewJoinChallenge);
			challengeNickJoinButton.setText(R.string.join_challenge);
			
			challengeNickJoinButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v)  {
                	final EditText nickET = (EditText) dialogNickJoin.findViewById(R.id.challengeNickEdit);
                	newNick = nickET.getText().toString();
                	if (!EMPTY_NICK.equals(newNick.trim())) {
                		final ProgressDialog dialog = ProgressDialog.show(getActivity(), "", getText(R.string.sendingNickMsg), true);
	                	final Handler handler = new Handler() {
	                		@Override
	                	    public void handleMessage(Message msg) {
	                			if (!nickSent) {
	                				nickSent = false;
	                				showDialog(CONNECTION_PROBLEM_DIALOG_NICK);
	                			}
	                			dialog.dismiss();
	                			if (nickSent) {
	                                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
	                                preferences.edit().putString("challenges_nick", newNick).commit();
	                                // onClickButtonJoin reads the code from the chooser, which is
	                                // still open, so the join resumes with the code typed before
	                                // the nick was asked for.
	                                onClickButtonJoin();
	                                nickET.setText("");
                				}	                			
	                		}
	                	};
	                		
	                	Thread nickSender = new Thread() {
	                		public void run() {
		                		try {
		                			String appUserId = getActivity().getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE).getString("APP_USER_ID", null);
		                			JSONObject respuesta = RestClient.sendNick(newNick, appUserId);
		                			if (respuesta != null) {
		                				// Here success depends on a non-blank user id in the
		                				// reply, not on the nick, and that id is written to
		                				// USER_PREFERENCES before it is checked.
		                				appUserId = respuesta.getString("user");
		                				getActivity().getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE).edit().putString("APP_USER_ID", appUserId).commit();
		                				if (appUserId != null && !"".equals(appUserId.trim())) {
			                				nickSent = true;
			                			}
		                			}
		                		} catch (Exception ex) {
		                			nickSent = false;
		                		}
	                			handler.sendEmptyMessage(0);
		                	}
		                };
		                	
		                nickSender.start();
                	}
                }
            });
			dialogNickJoin.show();
		} else if (id == CONNECTION_PROBLEM_DIALOG_NICK) {
			// The three alerts only inform; their OK listeners are empty, and the alert closes
			// when the button is pressed.
			new AlertDialog.Builder(getActivity())
	        .setTitle(R.string.nick_connection_problem_title)
	        .setMessage(R.string.nick_connection_problem_msg)
			.setPositiveButton(R.string.nick_connection_problem_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
	            }
	        })
	        .create()
	        .show();
		} else if (id == CONNECTION_PROBLEM_DIALOG_CHALLENGE) {
			new AlertDialog.Builder(getActivity())
	        .setTitle(R.string.challenge_connection_problem_title)
	        .setMessage(R.string.challenge_connection_problem_msg)
			.setPositiveButton(R.string.challenge_connection_problem_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
	            }
	        })
	        .create()
	        .show();
		} else if (id == UNKNOWN_CHALLENGE_CODE_DIALOG) {
			new AlertDialog.Builder(getActivity())
	        .setTitle(R.string.unknown_challenge_code_title)
	        .setMessage(R.string.unknown_challenge_code_msg)
			.setPositiveButton(R.string.unknown_challenge_code_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
	            }
	        })
	        .create()
	        .show();
		}
	}

	/**
	 * Closes the chooser, then either asks for a nick or creates the challenge on the server,
	 * stores it locally and opens it; the nick dialog calls back here after saving a nick.
	 */
	public void onClickButtonNew() {
		Log.i("Nick", "LLamada a onClickButtonNew");
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String nick = sharedPref.getString("challenges_nick", EMPTY_NICK);
		// The chooser is dismissed before the nick check, so it is closed in both branches.
		dismissNewOrJoinDialog();
		if (EMPTY_NICK.equals(nick.trim())) {
			Log.i("Nick", "No hay nick, se muestra dialogo para elegirlo");
			showDialog(CHALLENGES_NICK_DIALOG_NEW);
		}
		else {
			Log.i("Nick", "Hay nick");
			// The nick dialog exists only when this call follows a nick entry.
			if (dialogNickNew != null)
				dialogNickNew.dismiss();
			final ProgressDialog dialog = ProgressDialog.show(getActivity(), "", getText(R.string.creatingNewChallengeMsg), true);
			
			final Handler handler = new Handler() {
				@Override
			    public void handleMessage(Message msg) {
					// Message 0 means the challenge was created and saved locally; any other value
					// shows the connection-problem alert.
					if (msg.what == 0)	{			
						dialog.dismiss();
						
						Intent i = new Intent(getActivity(), ChallengeHomeActivity.class);
						i.putExtra("challengeCode", challengeCode);
						startActivity(i);
						dismissNewOrJoinDialog();
					}										
					else {
						dialog.dismiss();
						showDialog(CONNECTION_PROBLEM_DIALOG_CHALLENGE);
					}
				}
			};
				
			Thread challengeCreator = new Thread() {
				public void run() {
					// The GCM id may be absent, in which case null is passed to the server call.
					String gcmId = getActivity().getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE).getString("gcm_userid", null);
					JSONObject respuesta = RestClient.newChallenge(gcmId);
					try {
						if (respuesta != null){
							String appChallengeId = respuesta.getString("challenge");
							// challengeCode is written before the success message is sent, so the
							// handler reads the server's code when it opens ChallengeHomeActivity.
							challengeCode = appChallengeId;
							ChallengeDAO dao = null;
							ChallengeBean challengeBean = new ChallengeBean();
							challengeBean.setCode(appChallengeId);
							try {
								dao = new ChallengeDAO(getActivity());
								dao.addChallenge(challengeBean);
								// The success message is sent only after the local insert. If the
								// insert throws, the outer catch reports a connection problem.
								handler.sendEmptyMessage(0);
							} catch (Exception ex) {
								Log.e("Error", "Error en la BD", ex);
								throw ex;
							} finally {
								if (dao != null)
									dao.close();
							}
						}
						else {
							// No reply from the server counts as a connection problem.
							handler.sendEmptyMessage(1);
						}
					} catch (Exception ex) {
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
	 * Acts on the chooser field, which must already hold a dialog.
	 */
	private void dismissNewOrJoinDialog() {
		dialog.dismiss();
	}

	/**
	 * Reads the code from the chooser; a blank code turns the prompt red, otherwise a nick is
	 * required before the server checks the code, stores the challenge and opens it.
	 */
	public void onClickButtonJoin() {
		final EditText joinChallenge = (EditText) dialog.findViewById(R.id.challengeCodeText);
		String joinChallengeCode = joinChallenge.getText().toString();
		if (!"".equals(joinChallengeCode.trim())) {
			// The code is stored as typed and sent to the server; a valid reply replaces it with
			// the server's code.
			challengeCode = joinChallengeCode;
			TextView challengeCodeTextPrompt = (TextView) dialog.findViewById(R.id.challengeCodeTextPrompt);
			challengeCodeTextPrompt.setTextColor(promptColor);
 			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
			String nick = sharedPref.getString("challenges_nick", EMPTY_NICK);
			if (EMPTY_NICK.equals(nick.trim())) {
				showDialog(CHALLENGES_NICK_DIALOG_JOIN);
			}
			else {
				if (dialogNickJoin != null)
					dialogNickJoin.dismiss();
				final ProgressDialog dialog = ProgressDialog.show(getActivity(), "", getText(R.string.CheckingChallengeCodeMsg), true);
				final Handler handler = new Handler() {
					@Override
				    public void handleMessage(Message msg) {
						// Message codes: 0 means joined and saved, 1 means the server replied
						// without a challenge, and 2 means no reply or an error.
						if (msg.what == 0) {			
							dialog.dismiss();
							// The field is named through ChallengesFragment.this because the local
							// progress dialog hides it; the chooser's code box is cleared for the
							// next use.
							TextView challengeCodeText = (TextView) ChallengesFragment.this.dialog.findViewById(R.id.challengeCodeText);
							challengeCodeText.setText("");
							
							Intent i = new Intent(getActivity(), ChallengeHomeActivity.class);
							// Upper-cased in the default locale before it is passed on, so "abc-1"
							// opens as "ABC-1", while the saved row keeps the server's code
							// unchanged.
							i.putExtra("challengeCode", challengeCode.toUpperCase());
							startActivity(i);
							dismissNewOrJoinDialog();
						} else if (msg.what == 1)  {
							dialog.dismiss();
							showDialog(UNKNOWN_CHALLENGE_CODE_DIALOG);
						}
						else {
							dialog.dismiss();
							showDialog(CONNECTION_PROBLEM_DIALOG_CHALLENGE);
						}
					}
				};
					
				Thread codeChecker = new Thread() {
					public void run() {
						String gcmId = getActivity().getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE).getString("gcm_userid", null);
                		JSONObject respuesta = RestClient.checkChallengeCode(challengeCode, gcmId);
                		Log.i(ChallengesFragment.class.getName(), "Respuesta checkChallengeCode: " + respuesta);
						try {
							if (respuesta != null){
								// isNull is true both for a missing key and for a JSON null, and
								// either case is reported as an unknown code.
								if (!respuesta.isNull("challenge")){
									String appChallengeId = respuesta.getString("challenge");
									challengeCode = appChallengeId;
									ChallengeDAO dao = null;
									ChallengeBean challengeBean = new ChallengeBean();
									challengeBean.setCode(appChallengeId);
									try {
										dao = new ChallengeDAO(getActivity());
										dao.addChallenge(challengeBean);
										// As with creation, a failing local insert is reported by
										// the outer catch as a connection problem.
										handler.sendEmptyMessage(0);
									} catch (Exception ex) {
										Log.e("Error", "Error en la BD", ex);
										throw ex;
									} finally {
										if (dao != null)
											dao.close();
									}
								}
								else {
									handler.sendEmptyMessage(1);
								}
							}
							else {
								// No reply at all counts as a connection problem rather than an
								// unknown code.
								handler.sendEmptyMessage(2);
							}
						} catch (Exception ex) {
							handler.sendEmptyMessage(2);
						}
					}
				};							
				codeChecker.start();
			}	
		} else {
			TextView challengeCodeTextPrompt = (TextView) dialog.findViewById(R.id.challengeCodeTextPrompt);
			// A second blank attempt finds the prompt red already, and red is not its normal colour.
			if (challengeCodeTextPrompt.getCurrentTextColor() != Color.RED)
				promptColor = challengeCodeTextPrompt.getCurrentTextColor();
			// Red marks the empty code until a non-blank submit restores promptColor.
			challengeCodeTextPrompt.setTextColor(Color.RED);
		}
	}
}
