/*
 * Shows the user's challenges in a list and lets them open one or start a new one. Each time the
 * activity resumes it builds fresh DAOs, queries the challenges cursor and binds it through a
 * custom view binder. For every row, the binder fetches that challenge's best wank and fills the
 * title, phrase, image and scale views from it. A placeholder replaces the list area when there
 * are no rows.
 */
package me.mga.parquimetro;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import me.mga.parquimetro.beans.WankBean;
import me.mga.parquimetro.config.Constants;
import me.mga.parquimetro.sqlite.ChallengeDAO;
import me.mga.parquimetro.sqlite.WanksDAO;

public class ChallengesActivity extends NewOrJoinFunctionalityActivity {
	
	private WanksDAO wanks;
	private ChallengeDAO challenge;
	
	private Cursor cursor;
	private SimpleCursorAdapter adapter;
	private ListView lv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The content view is set before super.onCreate runs, so the layout's views already exist
		// during the superclass's setup.
		setContentView(R.layout.challenges);
		super.onCreate(savedInstanceState);
		
		Button b = (Button) findViewById(R.id.challengesNewChallengeButton);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// CHALLENGE_DIALOG is inherited from NewOrJoinFunctionalityActivity.
				showDialog(CHALLENGE_DIALOG);				
			}
		});
	}
	
	/**
	 * Runs on every resume, so the list reflects challenges added while the activity was in the
	 * background.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		wanks = new WanksDAO(this);
		challenge = new ChallengeDAO(this);
		lv = (ListView) findViewById(R.id.challengesList);
		
		try {
			cursor = getChallenges();
			int rows = cursor.getCount();
			
			// The "code" column is mapped to all four views, so the binder receives the challenge
			// code for each view and decides what to show from the view's ID.
			adapter = new SimpleCursorAdapter(this,
					R.layout.challenge_entry,
					cursor,
					new String[] {"code", "code", "code", "code"},
					new int[] {R.id.challengeTitle, R.id.wankPhrase, R.id.challengeImg, R.id.wankOverallScale});
			adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
				// Best wank of the challenge being bound, reused while the code doesn't change
				WankBean currentWank = null;
				@Override
				public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
					boolean toReturn = false;
					final int viewId = view.getId();
					final String challengeCode = cursor.getString(columnIndex);
					
					if (currentWank == null || !currentWank.getChallengeCode().equals(challengeCode)) {
						currentWank = wanks.getChallengeBestWank(challengeCode);
					}
					
					switch(viewId) {
						case R.id.challengeTitle:
							TextView tv = (TextView) view;
							tv.setText(challengeCode);
							toReturn = true;
							break;
							
						case R.id.challengeImg:
							ImageView iv = (ImageView) view;

							if (currentWank != null) {
								final Integer _goodPhrase = currentWank.getGoodPhrase();
								final int _phrase = currentWank.getOverallPhraseInd();
								
								if (_phrase >= 0) {
									// The phrase index selects the row and the good-phrase value
									// selects the column of the image table. A negative index
									// falls back to a fixed image.
									iv.setImageResource(Constants.OVERALL_PHRASE_IMAGES[_phrase][_goodPhrase]);
								} else {
									iv.setImageResource(R.drawable.a_perro);
								}
							} else {
								iv.setImageResource(R.drawable.a_unknown);
							}
							
							toReturn = true;
							break;
							
						case R.id.wankOverallScale:
							if (currentWank != null) {
								ImageView wankImgView = (ImageView) view;
								int overallScale = currentWank.getOverallScaleInteger();
								wankImgView.setImageResource(DetailsActivity.SCALE_IMAGES[overallScale]);
							}
							// Returns true even when there is no wank, so the scale image is left
							// as it is rather than bound as text.
							toReturn = true;
							break;
							
						case R.id.wankPhrase:
							TextView tv2 = (TextView) view;
							
							if (currentWank != null) {
								final Integer _goodPhrase = currentWank.getGoodPhrase();
								final int _phrase = currentWank.getOverallPhraseInd();
								
								if (_phrase >= 0) {
									int longitud = Constants.OVERALL_PHRASES[_phrase][_goodPhrase].length;
									// Math.random() is in [0,1), so with three phrases the index
									// is 0, 1 or 2.
									int random = (int) (Math.random() * longitud);
									tv2.setText(getText(Constants.OVERALL_PHRASES[_phrase][_goodPhrase][random]));								
								} else {
									tv2.setText(R.string.medium_wank);
								}
							} else {
								tv2.setText(R.string.no_wanks_in_challenge);
							}
							
							toReturn = true;
							break;
					}
					
					return toReturn;
				}
			});
			lv.setAdapter(adapter);
			
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Intent i = new Intent(ChallengesActivity.this, ChallengeHomeActivity.class);
					
					// The id is the cursor row id, which is looked up again to get the code that
					// ChallengeHomeActivity receives.
					i.putExtra("challengeCode", challenge.getChallenge(id).getCode());
					startActivity(i);
				}});

			
			if (rows == 0) {
				RelativeLayout rl = (RelativeLayout) findViewById(R.id.emptyChallenges);
				// The container is cleared in both branches, so repeated resumes don't stack
				// placeholders.
				rl.removeAllViewsInLayout();
				View emptyView = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.challenge_entry_empty, rl);
				TextView emptyViewTitle = (TextView) emptyView.findViewById(R.id.challengeEmptyTitle);
				emptyViewTitle.setText(R.string.no_challenges);
			} else {
				RelativeLayout rl = (RelativeLayout) findViewById(R.id.emptyChallenges);
				rl.removeAllViewsInLayout();
			}
		} catch (RuntimeException e) {
			// The user gets a message, but the exception is still rethrown.
			Toast.makeText(this, R.string.error_wanks, Toast.LENGTH_LONG).show();
			throw e;
		} finally {			
			wanks.close();
			challenge.close();
		}		
	}
	
	private Cursor getChallenges() {
        Cursor cursor = challenge.getChallenges();
        // Hands the cursor to the activity, whose lifecycle then manages it.
        startManagingCursor(cursor);
        
        return cursor;
	}	
}
