/*
 * Shows the stored result of one session, passed in the launching intent under "wank". The screen
 * has a summary header with phrase, scale and image, then seven rows that each hold a 0–5 score, a
 * value converted to the units chosen in the default preferences, and a phrase. Two share icons
 * build text from the same values in fixed units: one hands it to any app that accepts plain text,
 * and the other posts it to the user's Facebook feed, logging in first when there is no valid
 * session. Facebook outcomes reach the UI only as fbShareHandler messages, which restore the icon
 * and pick a dialog id for onCreateDialog. The done button either finishes or, while the app is
 * unrated, asks for a store rating when the stored session count is a multiple of five.
 */
package me.mga.parquimetro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;

import me.mga.parquimetro.beans.WankBean;
import me.mga.parquimetro.fb.BaseRequestListener;
import me.mga.parquimetro.fb.FacebookFactory;
import me.mga.parquimetro.sqlite.WanksDAO;

public class DetailsActivity extends AdActivity {
	
	/**
	 * Dialog ids for showDialog and onCreateDialog. They overlap numerically with the message
	 * codes below but never mix, since one set goes to showDialog and the other to fbShareHandler.
	 */
	public static final int			RATE_DIALOG					= 1;
	public static final int			NETWORK_ERROR_DIALOG		= 2;
	public static final int			FACEBOOK_ERROR_DIALOG		= 3;
	public static final int			FACEBOOK_CANCEL_DIALOG		= 4;
	/**
	 * Message codes for fbShareHandler: WAITING disables the Facebook icon, every other code
	 * re-enables it, and the error and cancel codes also open their dialog.
	 */
	private static final int		FB_CHANGE_TO_WAITING_MSG	= 1;
	private static final int		FB_CHANGE_TO_ACTIVE_MSG		= 2;
	private static final int		FB_PUBLISHED_MSG			= 3;
	private static final int		NETWORK_ERROR_MSG			= 4;
	private static final int		FB_ERROR_MSG				= 5;
	private static final int		FB_CANCEL_MSG				= 6;
	/**
	 * Six drawable ids in order, so index n gives the image for scale value n from 0 to 5.
	 */
	public static final int[]		SCALE_IMAGES				= {R.drawable.scale0, R.drawable.scale1, R.drawable.scale2, R.drawable.scale3,
		R.drawable.scale4, R.drawable.scale5					};
	
	/**
	 * Read from the intent extras in onCreate and used by every detail row and by both share
	 * texts.
	 */
	private WankBean				wank;
	/**
	 * Prints at most two decimals with no trailing zeros, e.g. 2.0 → "2" and 41.858 → "41.86".
	 */
	private final DecimalFormat		nf							= new DecimalFormat("#.##");
	/**
	 * Assigned after the click listeners are attached, which still works because clicks are
	 * delivered only after onCreate returns. It is created on the UI thread, so it applies icon
	 * changes there even when Facebook callbacks arrive on other threads.
	 */
	private Handler					fbShareHandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.details);
		super.onCreate(savedInstanceState);
		mLoadInterstitial = true;
		// A failure reading the extra is only logged and setup carries on.
		try {
			Bundle extras = getIntent().getExtras();
			wank = (WankBean) extras.get("wank");
			wank.getOverallPhraseInd();
		} catch (Exception e) {
			Log.d(DetailsActivity.class.getName(), "Ups...", e);
		}
		// Configurar acceso a preferencias
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Configuración inicial de textos
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.detailsExplain);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// With rl as root, inflate attaches the summary layout to rl and returns rl, so the
		// lookups below search inside it.
		View wankSumm = inflater.inflate(R.layout.wank_entry, rl);
		TextView wankPhrase = (TextView) wankSumm.findViewById(R.id.wankPhrase);
		wankPhrase.setText(wank.getOverallPhrase());
		ImageView wankScale = (ImageView) wankSumm.findViewById(R.id.wankOverallScale);
		wankScale.setImageResource(wank.getOverallImage());
		ImageView wankImg = (ImageView) wankSumm.findViewById(R.id.wankImg);
		wankImg.setImageResource(wank.getOverallPhraseImage());
		// Icono de compartir por twitter
		ImageView twitterShare = (ImageView) wankSumm.findViewById(R.id.twitterShare);
		twitterShare.setVisibility(View.VISIBLE);
		twitterShare.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The shared text always uses G, Hz, Cals and m whatever the unit preferences say;
				// e.g. cadence 120 per minute / 60 → "2 Hz". The chooser lets the user pick any
				// app that takes plain text.
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, getString(R.string.twitter_share_wank_desc,
						wank.getFormatTotalTime(), wank.getShakeCount() + " " + getText(R.string.shakes),
						nf.format(wank.getMaxForce() / SensorManager.STANDARD_GRAVITY) + " " + "G",
						nf.format(wank.getAvgCadence() / 60f) + " " + "Hz",
						nf.format(wank.getCalories()) + " " + "Cals",
						nf.format(wank.getDistance()) + " " + "m")
						+ " " + getText(R.string.app_web_link) + " #" + getText(R.string.twitter_hash));
				startActivity(Intent.createChooser(i, getString(R.string.share_dialog_title)));
			}
		});
		// Icono de compartir en facebook
		final ImageView fbShare = (ImageView) wankSumm.findViewById(R.id.fbShare);
		fbShare.setVisibility(View.VISIBLE);
		fbShare.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The icon is disabled before anything else so repeated taps cannot start a second
				// login or post while one is pending.
				fbShareHandler.sendEmptyMessage(FB_CHANGE_TO_WAITING_MSG);
				final Facebook fb = FacebookFactory.getSingleton(DetailsActivity.this);
				if (!fb.isSessionValid()) {
					// Asks for publish permission. On success the token and expiry go into the
					// default preferences before the post is sent.
					fb.authorize(DetailsActivity.this, new String[] {
						"publish_stream"
					}, new DialogListener() {
						
						@Override
						public void onFacebookError(FacebookError e) {
							fbShareHandler.sendEmptyMessage(FB_ERROR_MSG);
						}
						
						@Override
						public void onError(DialogError e) {
							// A dialog-level failure during login is reported with the network
							// error dialog.
							fbShareHandler.sendEmptyMessage(NETWORK_ERROR_MSG);
						}
						
						@Override
						public void onComplete(Bundle values) {
							Editor editor = prefs.edit();
							editor.putString("fb_token", fb.getAccessToken());
							editor.putLong("fb_expires", fb.getAccessExpires());
							editor.commit();
							publicarEnFacebook(fb);
						}
						
						@Override
						public void onCancel() {
							fbShareHandler.sendEmptyMessage(FB_CANCEL_MSG);
						}
					});
				} else {
					publicarEnFacebook(fb);
				}
			}
		});
		// Every code except WAITING restores the icon and its clickability. Any path that ends a
		// share attempt must therefore send one of those codes, or the icon stays disabled.
		fbShareHandler = new Handler() {
			
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case FB_CHANGE_TO_WAITING_MSG:
						fbShare.setClickable(false);
						fbShare.setImageResource(R.drawable.fb_icon_wait);
						break;
					case FB_CHANGE_TO_ACTIVE_MSG:
						fbShare.setClickable(true);
						fbShare.setImageResource(R.drawable.fb_icon);
						break;
					case FB_PUBLISHED_MSG:
						fbShare.setClickable(true);
						fbShare.setImageResource(R.drawable.fb_icon);
						Toast.makeText(DetailsActivity.this, R.string.fb_published, Toast.LENGTH_SHORT).show();
						break;
					case NETWORK_ERROR_MSG:
						fbShare.setClickable(true);
						fbShare.setImageResource(R.drawable.fb_icon);
						showDialog(NETWORK_ERROR_DIALOG);
						break;
					case FB_ERROR_MSG:
						fbShare.setClickable(true);
						fbShare.setImageResource(R.drawable.fb_icon);
						showDialog(FACEBOOK_ERROR_DIALOG);
						break;
					case FB_CANCEL_MSG:
						fbShare.setClickable(true);
						fbShare.setImageResource(R.drawable.fb_icon);
						showDialog(FACEBOOK_CANCEL_DIALOG);
						break;
				}
			}
		};
		// Ayuda de compartir con facebook
		boolean helpShown = prefs.getBoolean("fb_help_shown", false);
		// The flag is written as soon as the panel is shown, not when OK is pressed, so the panel
		// appears only on the first details screen ever opened, even if it was never dismissed.
		if (!helpShown) {
			View fbHelp = findViewById(R.id.fbHelp);
			fbHelp.setVisibility(View.VISIBLE);
			Button fbHelpOk = (Button) findViewById(R.id.fbHelpOkButton);
			// OK hides the view three parents above the button, so the nesting in the layout
			// decides which view disappears.
			fbHelpOk.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((View) v.getParent().getParent().getParent()).setVisibility(View.GONE);
				}
			});
			prefs.edit().putBoolean("fb_help_shown", true).commit();
		}
		// Botón volver
		Button startBtn = (Button) findViewById(R.id.detailsDoneButton);
		startBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// app_rated lives in the private "USER_PREFERENCES" store, separate from the
				// default preferences used elsewhere in this class.
				SharedPreferences prefs = getSharedPreferences("USER_PREFERENCES", MODE_PRIVATE);
				boolean appRated = prefs.getBoolean("app_rated", false);
				if (appRated) {
					finish();
				} else {
					// The DAO is opened only for the count and closed before the decision.
					WanksDAO dao = new WanksDAO(v.getContext());
					long number = dao.getWanksCount();
					dao.close();
					// Example: with 10 stored sessions the rate dialog opens; with 7 or 0 the
					// screen just finishes.
					if (number > 0 && number % 5 == 0) {
						showDialog(RATE_DIALOG);
					} else {
						finish();
					}
				}
			}
		});
		// Componentes del resumen
		LinearLayout containerView = (LinearLayout) findViewById(R.id.detailList);
		RelativeLayout item;
		View inflatedView;
		ImageView icono;
		TextView score;
		TextView text;
		TextView text1;
		// Item 1
		item = new RelativeLayout(this);
		// Each row is inflated into a fresh full-width RelativeLayout. inflate returns that
		// wrapper, and the wrapper is what gets added to the list.
		item.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		inflatedView = inflater.inflate(R.layout.details_item, item);
		icono = (ImageView) inflatedView.findViewById(R.id.detailItemIcon);
		icono.setImageResource(R.drawable.icon_tiempo);
		score = (TextView) inflatedView.findViewById(R.id.detailItemScore);
		// The score is shown as "n/5".
		score.setText(wank.getTotalTimeScale() + "/5");
		text = (TextView) inflatedView.findViewById(R.id.detailItemText);
		text.setText(getText(R.string.total_time) + ": " + wank.getFormatTotalTime());
		text1 = (TextView) inflatedView.findViewById(R.id.detailItemPhrase);
		text1.setText(wank.getTotalTimePhrase());
		containerView.addView(inflatedView);
		// Item 2
		item = new RelativeLayout(this);
		item.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		inflatedView = inflater.inflate(R.layout.details_item, item);
		icono = (ImageView) inflatedView.findViewById(R.id.detailItemIcon);
		icono.setImageResource(R.drawable.icon_contador);
		score = (TextView) inflatedView.findViewById(R.id.detailItemScore);
		score.setText(wank.getShakeCountScale() + "/5");
		text = (TextView) inflatedView.findViewById(R.id.detailItemText);
		text.setText(getText(R.string.shake_count) + ": " + wank.getShakeCount() + " " + getText(R.string.shakes));
		text1 = (TextView) inflatedView.findViewById(R.id.detailItemPhrase);
		text1.setText(wank.getShakeCountPhrase());
		containerView.addView(inflatedView);
		// Item 3
		item = new RelativeLayout(this);
		item.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		inflatedView = inflater.inflate(R.layout.details_item, item);
		icono = (ImageView) inflatedView.findViewById(R.id.detailItemIcon);
		icono.setImageResource(R.drawable.icon_fuerza_max);
		score = (TextView) inflatedView.findViewById(R.id.detailItemScore);
		score.setText(wank.getMaxForceScale() + "/5");
		text = (TextView) inflatedView.findViewById(R.id.detailItemText);
		// Comprobar conversiones para este componente concreto
		float number = wank.getMaxForce();
		String unit = "N";
		if (prefs.getString("units_force", "gravity").equals("gravity")) {
			number /= SensorManager.STANDARD_GRAVITY;
			unit = "G";
		}
		text.setText(getText(R.string.max_force) + ": " + nf.format(number) + " " + unit);
		text1 = (TextView) inflatedView.findViewById(R.id.detailItemPhrase);
		text1.setText(wank.getMaxForcePhrase());
		containerView.addView(inflatedView);
		// Item 4
		item = new RelativeLayout(this);
		item.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		inflatedView = inflater.inflate(R.layout.details_item, item);
		icono = (ImageView) inflatedView.findViewById(R.id.detailItemIcon);
		icono.setImageResource(R.drawable.icon_fuerza);
		score = (TextView) inflatedView.findViewById(R.id.detailItemScore);
		score.setText(wank.getAvgForceScale() + "/5");
		text = (TextView) inflatedView.findViewById(R.id.detailItemText);
		// Comprobar conversiones para este componente concreto
		number = wank.getAvgForce();
		unit = "N";
		if (prefs.getString("units_force", "gravity").equals("gravity")) {
			number /= SensorManager.STANDARD_GRAVITY;
			unit = "G";
		}
		text.setText(getText(R.string.avg_force) + ": " + nf.format(number) + " " + unit);
		text1 = (TextView) inflatedView.findViewById(R.id.detailItemPhrase);
		text1.setText(wank.getAvgForcePhrase());
		containerView.addView(inflatedView);
		// Item 5
		item = new RelativeLayout(this);
		item.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		inflatedView = inflater.inflate(R.layout.details_item, item);
		icono = (ImageView) inflatedView.findViewById(R.id.detailItemIcon);
		icono.setImageResource(R.drawable.icon_cadencia);
		score = (TextView) inflatedView.findViewById(R.id.detailItemScore);
		score.setText(wank.getAvgCadenceScale() + "/5");
		text = (TextView) inflatedView.findViewById(R.id.detailItemText);
		// Comprobar conversiones para este componente concreto
		number = wank.getAvgCadence();
		unit = "shakes per minute";
		if (!prefs.getString("units_cadence", "perminute").equals("perminute")) {
			number /= 60f;
			unit = "Hz";
		}
		text.setText(getText(R.string.avg_cadence) + ": " + nf.format(number) + " " + unit);
		text1 = (TextView) inflatedView.findViewById(R.id.detailItemPhrase);
		text1.setText(wank.getAvgCadencePhrase());
		containerView.addView(inflatedView);
		// Item 6
		item = new RelativeLayout(this);
		item.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		inflatedView = inflater.inflate(R.layout.details_item, item);
		icono = (ImageView) inflatedView.findViewById(R.id.detailItemIcon);
		icono.setImageResource(R.drawable.icon_calorias);
		score = (TextView) inflatedView.findViewById(R.id.detailItemScore);
		score.setText(wank.getCaloriesScale() + "/5");
		text = (TextView) inflatedView.findViewById(R.id.detailItemText);
		// Comprobar conversiones para este componente concreto
		number = wank.getCalories();
		unit = "Cals";
		if (!prefs.getString("units_energy", "cal").equals("cal")) {
			number *= 4.1858f;
			unit = "J";
		}
		text.setText(getText(R.string.calories) + ": " + nf.format(number) + " " + unit);
		text1 = (TextView) inflatedView.findViewById(R.id.detailItemPhrase);
		text1.setText(wank.getCaloriesPhrase());
		containerView.addView(inflatedView);
		// Item 7
		item = new RelativeLayout(this);
		item.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		inflatedView = inflater.inflate(R.layout.details_item, item);
		icono = (ImageView) inflatedView.findViewById(R.id.detailItemIcon);
		icono.setImageResource(R.drawable.icon_distancia);
		score = (TextView) inflatedView.findViewById(R.id.detailItemScore);
		score.setText(wank.getDistanceScale() + "/5");
		text = (TextView) inflatedView.findViewById(R.id.detailItemText);
		// Comprobar conversiones para este componente concreto
		number = wank.getDistance();
		unit = "m";
		if (!prefs.getString("units_distance", "meter").equals("meter")) {
			number *= 1.0936f;
			unit = "Yds";
		}
		text.setText(getText(R.string.distance) + ": " + nf.format(number) + " " + unit);
		text1 = (TextView) inflatedView.findViewById(R.id.detailItemPhrase);
		text1.setText(wank.getDistancePhrase());
		containerView.addView(inflatedView);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case RATE_DIALOG:
				// All three buttons finish the activity. Rating and refusing both set app_rated,
				// so the prompt never returns; "not now" leaves it unset, so the prompt comes back
				// at the next multiple of five.
				dialog = new AlertDialog.Builder(DetailsActivity.this).setTitle(R.string.dialog_rate_title)
						.setMessage(R.string.dialog_rate_msg)
						.setPositiveButton(R.string.no_user_letsgo, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int whichButton){
								// If no app can open the store link, startActivity throws. The
								// exception is logged and the rated flag is still stored.
								try {
									Intent goToMarket = new Intent(Intent.ACTION_VIEW,
											Uri.parse("market://details?id=" + "me.mga.parquimetro"));
									startActivity(goToMarket);
								} catch (Exception e) {
									Log.e(DetailsActivity.class.getName(), "Exception: " + e.getMessage());
								}
								SharedPreferences prefs = getSharedPreferences("USER_PREFERENCES", MODE_PRIVATE);
								Editor edit = prefs.edit();
								edit.putBoolean("app_rated", true);
								edit.commit();
								finish();
							}
						}).setNegativeButton(R.string.dialog_rate_no, new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface dialog, int whichButton) {
								SharedPreferences prefs = getSharedPreferences("USER_PREFERENCES", MODE_PRIVATE);
								Editor edit = prefs.edit();
								edit.putBoolean("app_rated", true);
								edit.commit();
								finish();
							}
						}).setNeutralButton(R.string.no_user_not_now, new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface dialog, int whichButton) {
								finish();
							}
						}).create();
				break;
			case NETWORK_ERROR_DIALOG:
				// The three error dialogs differ only in their message, and OK simply closes them.
				dialog = new AlertDialog.Builder(DetailsActivity.this).setTitle(R.string.error_title)
						.setMessage(R.string.network_error_msg)
						.setPositiveButton(R.string.ok, null).create();
				break;
			case FACEBOOK_ERROR_DIALOG:
				dialog = new AlertDialog.Builder(DetailsActivity.this).setTitle(R.string.error_title)
						.setMessage(R.string.fb_error)
						.setPositiveButton(R.string.ok, null).create();
				break;
			case FACEBOOK_CANCEL_DIALOG:
				dialog = new AlertDialog.Builder(DetailsActivity.this).setTitle(R.string.error_title)
						.setMessage(R.string.fb_user_cancel)
						.setPositiveButton(R.string.ok, null).create();
				break;
		}
		return dialog;
	}
	
	/**
	 * Builds the feed post and sends it through AsyncFacebookRunner, which runs the request off
	 * the UI thread, so results come back only through fbShareHandler. The message adds average
	 * force to the values in the plain-text share, in the same fixed units, and the picture field
	 * appends the overall phrase image name to a fixed base address.
	 */
	private void publicarEnFacebook(final Facebook fb) {
		Bundle params = new Bundle();
		params.putString("message", getString(R.string.fb_share_wank_desc, getText(wank.getOverallPhrase()),
				wank.getFormatTotalTime(), wank.getShakeCount() + " " + getText(R.string.shakes),
				nf.format(wank.getMaxForce() / SensorManager.STANDARD_GRAVITY) + " " + "G",
				nf.format(wank.getAvgForce() / SensorManager.STANDARD_GRAVITY) + " " + "G", nf.format(wank
						.getAvgCadence() / 60f) + " " + "Hz", nf.format(wank.getCalories()) + " " + "Cals",
				nf.format(wank.getDistance()) + " " + "m"));
		params.putString("picture", "http://www.app-site.example/static/img/people/"
				+ wank.getOverallPhraseImageAsString());
		params.putString("link", getString(R.string.app_web_link));
		params.putString("name", getString(R.string.app_name));
		params.putString("description", getString(R.string.share_body));
		AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(fb);
		// POST to "me/feed" publishes to the logged-in user's feed. The trailing new Object() is
		// the state handed back to each callback and is not read here.
		mAsyncRunner.request("me/feed", params, "POST", new BaseRequestListener() {
			
			@Override
			public void onComplete(String response, Object state) {
				Log.i(DetailsActivity.class.getName(), "Publicado");
				fbShareHandler.sendEmptyMessage(FB_PUBLISHED_MSG);
			}
			
			@Override
			public void onFacebookError(FacebookError e, Object state) {
				super.onFacebookError(e, state);
				fbShareHandler.sendEmptyMessage(FB_ERROR_MSG);
			}
			
			@Override
			public void onFileNotFoundException(FileNotFoundException e, Object state) {
				super.onFileNotFoundException(e, state);
				// A file-not-found failure only re-enables the icon, with no dialog or toast.
				fbShareHandler.sendEmptyMessage(FB_CHANGE_TO_ACTIVE_MSG);
			}
			
			@Override
			public void onIOException(IOException e, Object state) {
				super.onIOException(e, state);
				// An I/O failure during the post is shown as the network error dialog.
				fbShareHandler.sendEmptyMessage(NETWORK_ERROR_MSG);
			}
		}, new Object());
	}
}
