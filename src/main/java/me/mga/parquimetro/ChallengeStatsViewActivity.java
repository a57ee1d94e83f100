/*
 * Shows a challenge's ranking as a remote web page in the inherited web view, built from the
 * stored app user id, the challengeCode extra and the current language. When no user id is saved,
 * it opens a dialog offering to go to MainActivity but still loads the page with an empty id. Up
 * and back both return to the parent activity with the challenge code put back into the intent.
 */
package me.mga.parquimetro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.widget.ListView;

import com.actionbarsherlock.view.MenuItem;

import java.util.List;

import me.mga.parquimetro.beans.WankBean;

public class ChallengeStatsViewActivity extends GenericWebViewActivity {
	
	private static final int NO_USER_DIALOG = 1;
	private ListView lv;
	private List<WankBean> rankingWanks;
	private String challengeCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.www_stats);
		super.onCreate(savedInstanceState);

		challengeCode = (String) getIntent().getExtras().get("challengeCode");

		String appUserId = getSharedPreferences("USER_PREFERENCES",
				Context.MODE_PRIVATE).getString("APP_USER_ID", null);

		// showDialog only schedules the dialog, so execution continues and the page loads even
		// when the user has no id.
		if (appUserId == null) {
			showDialog(NO_USER_DIALOG);

			appUserId = "";
		}

		wv.loadUrl("http://www.challenges.example/m/challengeranking/index.jsp?u="
				+ appUserId + "&c=" + challengeCode+"&lang="+getLanguage());

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case NO_USER_DIALOG:
			// The positive button opens MainActivity and closes this screen; the negative button
			// only dismisses the dialog.
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.no_user_title_www)
					.setMessage(R.string.no_user_msg_www)
					.setPositiveButton(R.string.no_user_letsgo,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Intent intent = new Intent(
											ChallengeStatsViewActivity.this,
											MainActivity.class);

									startActivity(intent);

									finish();
								}
							})
					.setNegativeButton(R.string.no_user_not_now,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();
			break;
		}

		return dialog;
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
		navigateUp();
	}

	private void navigateUp() {

		Intent upIntent = NavUtils.getParentActivityIntent(this);
		
		// The parent is started from this intent, so the code must be put back here for it to
		// arrive as an extra.
		upIntent.putExtra("challengeCode", challengeCode);
		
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
