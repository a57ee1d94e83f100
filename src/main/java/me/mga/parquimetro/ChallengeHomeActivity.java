/*
 * Home screen for one challenge, identified by the challengeCode extra it must be started with.
 * onCreate wires three option rows: share an invite text, start a session in EnjoingActivity for
 * this challenge, and open ChallengeStatsViewActivity. onResume fills the row labels and shows the
 * user's best stored entry for the challenge, read through WanksDAO, or a placeholder when there
 * is none. Up and back both go through navigateUp, which stores CHALLENGES as the home_screen
 * preference before returning to the parent activity.
 */
package me.mga.parquimetro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;

import me.mga.parquimetro.beans.WankBean;
import me.mga.parquimetro.fragments.MenuFragment;
import me.mga.parquimetro.sqlite.WanksDAO;

public class ChallengeHomeActivity extends AdActivity {
	/**
	 * Set from the intent extras in onCreate and read later by the listeners and by onResume.
	 * getExtras must not return null, or onCreate fails here.
	 */
	public String challengeCode;
	/**
	 * Reloaded on every resume. The click listener on the inflated entry reads this field at tap
	 * time, so it opens the most recently loaded entry.
	 */
	private WankBean bestChallengeWank;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.challenge_home);

		super.onCreate(savedInstanceState);

		challengeCode = (String) getIntent().getExtras().get("challengeCode");

		TextView challengeCodeText = (TextView) findViewById(R.id.challengeHomeCode);

		challengeCodeText.setText(challengeCode);

		View option1 = findViewById(R.id.option1);

		View.OnClickListener listener1 = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_SUBJECT,
						getString(R.string.share_challenge_subject));
				// The code is lowercased only in the shared text; the other screens receive it
				// exactly as it was passed in.
				i.putExtra(
						Intent.EXTRA_TEXT,
						getString(R.string.share_challenge_body,
								challengeCode.toLowerCase()));
				startActivity(Intent.createChooser(i,
						getString(R.string.share_challenge_dialog_title)));

			}
		};

		// Each listener is attached both to the row and to its inner image button, so a tap on
		// either starts the same action.
		option1.setOnClickListener(listener1);

		option1.findViewById(R.id.challengeHomeOptionImgButton)
				.setOnClickListener(listener1);

		View option2 = findViewById(R.id.option2);

		View.OnClickListener listener2 = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(ChallengeHomeActivity.this,
						EnjoingActivity.class);

				i.putExtra("challengeCode", challengeCode);
				
				
				// The ambiance and effect choices come from USER_PREFERENCES and default to index
				// 0 and index 1 when they were never saved.
				int ambiance = ChallengeHomeActivity.this
						.getSharedPreferences("USER_PREFERENCES",
								Context.MODE_PRIVATE).getInt("ambiance_index", 0);
				i.putExtra("ambiance", ambiance);
				
				int fx = ChallengeHomeActivity.this
						.getSharedPreferences("USER_PREFERENCES",
								Context.MODE_PRIVATE).getInt("fx_index", 1);
				i.putExtra("fx", fx);
				
				startActivity(i);

			}
		};

		option2.setOnClickListener(listener2);

		option2.findViewById(R.id.challengeHomeOptionImgButton)
				.setOnClickListener(listener2);

		View option3 = findViewById(R.id.option3);

		View.OnClickListener listener3 = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(ChallengeHomeActivity.this,
						ChallengeStatsViewActivity.class);
				i.putExtra("challengeCode", challengeCode);
				startActivity(i);

			}
		};

		option3.setOnClickListener(listener3);

		option3.findViewById(R.id.challengeHomeOptionImgButton)
				.setOnClickListener(listener3);

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Every row uses the same inner view ids, so its text and number views are looked up
		// inside that row rather than across the whole screen.
		View option1 = findViewById(R.id.option1);

		TextView texto = (TextView) option1
				.findViewById(R.id.challengeHomeOptionText);

		texto.setText(R.string.challenge_invite_button);

		TextView opt = (TextView) option1
				.findViewById(R.id.challengeHomeOptionNumber);

		opt.setText(R.string.challenge_option_1);

		View option2 = findViewById(R.id.option2);

		texto = (TextView) option2.findViewById(R.id.challengeHomeOptionText);

		texto.setText(R.string.start_wank_for_challenge_button);

		opt = (TextView) option2.findViewById(R.id.challengeHomeOptionNumber);

		opt.setText(R.string.challenge_option_2);

		View option3 = findViewById(R.id.option3);

		texto = (TextView) option3.findViewById(R.id.challengeHomeOptionText);

		texto.setText(R.string.challenge_ranking_button);

		opt = (TextView) option3.findViewById(R.id.challengeHomeOptionNumber);

		opt.setText(R.string.challenge_option_3);

		// Any failure reading the best entry is only logged. bestChallengeWank then stays null and
		// the placeholder layout is shown.
		WanksDAO wanksDao = null;

		bestChallengeWank = null;

		try {

			// The DAO is closed in finally whether or not the query throws.
			wanksDao = new WanksDAO(this);

			bestChallengeWank = wanksDao.getChallengeBestWank(challengeCode);

		} catch (Exception e) {
			Log.d(DetailsActivity.class.getName(), "Ups...", e);
		} finally {
			if (wanksDao != null) {
				wanksDao.close();
			}
		}

		if (bestChallengeWank != null) {

			RelativeLayout rl = (RelativeLayout) findViewById(R.id.detailsYourBestWank);
			// Clearing the container first stops repeated resumes from stacking several inflated
			// entries or placeholders.
			rl.removeAllViewsInLayout();
			bestChallengeWank.getOverallPhraseInd();

			// The bean supplies resource ids, which are passed directly to setText and
			// setImageResource below.
			int overallPhrase = bestChallengeWank.getOverallPhrase();
			int overallPhraseImage = bestChallengeWank.getOverallPhraseImage();

			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Passing rl as the root attaches the entry to the container and returns the
			// container, so the lookups below search inside it.
			View wankSumm = inflater.inflate(R.layout.wank_entry, rl);

			TextView wankPhrase = (TextView) wankSumm
					.findViewById(R.id.wankPhrase);

			wankPhrase.setText(overallPhrase);

			ImageView wankScale = (ImageView) wankSumm
					.findViewById(R.id.wankOverallScale);

			wankScale.setImageResource(bestChallengeWank.getOverallImage());

			ImageView wankImg = (ImageView) wankSumm.findViewById(R.id.wankImg);

			wankImg.setImageResource(overallPhraseImage);

			wankSumm.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Intent i = new Intent(view.getContext(),
							DetailsActivity.class);

					// The whole bean is passed as an extra, so WankBean has to be a type that an
					// Intent can carry.
					i.putExtra("wank", bestChallengeWank);

					startActivity(i);
				}
			});

		} else {
			RelativeLayout rl = (RelativeLayout) findViewById(R.id.detailsYourBestWank);
			rl.removeAllViewsInLayout();

			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			inflater.inflate(R.layout.challenge_without_wank, rl);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case android.R.id.home:

			navigateUp();

			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		// Back is routed through the same path as the up button, so the preference is stored
		// either way.
		navigateUp();
	}

	private void navigateUp() {
		SharedPreferences preferences = getSharedPreferences("USER_PREFERENCES",
				Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = preferences.edit();
		// commit writes synchronously, so the value is saved before the parent activity is
		// started.
		editor.putString("home_screen", MenuFragment.Option.CHALLENGES.toString());
		editor.commit();

		Intent upIntent = NavUtils.getParentActivityIntent(this);
		if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
			// This activity is NOT part of this app's task, so create a new
			// task
			// when navigating up, with a synthesized back stack.
			TaskStackBuilder.from(this)
			// Add all of this activity's parents to the back stack
					.addNextIntent(upIntent)
					// Navigate up to the closest parent
					.startActivities();
		} else {
			// This activity is part of this app's task, so simply
			// navigate up to the logical parent activity.
			NavUtils.navigateUpTo(this, upIntent);
		}

	}

}
