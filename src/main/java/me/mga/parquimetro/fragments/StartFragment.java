/*
 * Restores the user's last ambiance, effect and mode choices into three spinners from the
 * "USER_PREFERENCES" store, and on the start button saves the current choices back and launches
 * EnjoingActivity. onCreateView reads the stored indexes, corrects any out-of-range value and
 * preselects the spinners. The click listener writes all three indexes before starting the
 * activity, but only the ambiance and fx positions travel as intent extras. onResume sets this
 * screen's action bar title and background.
 */
package me.mga.parquimetro.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import me.mga.parquimetro.EnjoingActivity;
import me.mga.parquimetro.R;

public class StartFragment extends SherlockFragment {

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.actionbarsherlock.app.SherlockFragment#onCreateView(android.view.LayoutInflater
	 * , android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final View v = inflater.inflate(R.layout.start, null);

		Spinner ambianceSpinner = (Spinner) v.findViewById(R.id.ambianceSpinner);
		int ambianceValue = getActivity().getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE).getInt("ambiance_index", 0);
		// An index at or past the end of EnjoingActivity.AMBIANCE_SOUNDS falls back to the first
		// entry; for example, a stored 5 with three sounds becomes 0.
		if (ambianceValue >= EnjoingActivity.AMBIANCE_SOUNDS.length) {
			ambianceValue = 0;
		}
		ambianceSpinner.setSelection(ambianceValue);

		Spinner fxSpinner = (Spinner) v.findViewById(R.id.fxSpinner);
		// When the key is absent the default is 1, but a stored value that is out of range is
		// reset to 0, not to 1.
		int fxValue = getActivity().getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE).getInt("fx_index", 1);
		// Verificamos que tengamos un valor válido
		if (fxValue >= EnjoingActivity.FX_SOUNDS.length) {
			fxValue = 0;
		}
		fxSpinner.setSelection(fxValue);
		
		Spinner wankModeSpinner = (Spinner) v.findViewById(R.id.wankmodeSpinner);
		int wankModeValue = getActivity().getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE).getInt("mode_index", 0);
		String[] wankModeArray = StartFragment.this.getResources().getStringArray(R.array.wank_mode_array);
		// Unlike the other two spinners, the mode is clamped to the last entry of the string-array
		// resource: with three entries, a stored 7 becomes 2.
		if (wankModeValue >= wankModeArray.length) {
			wankModeValue = (wankModeArray.length - 1);
		}
		wankModeSpinner.setSelection(wankModeValue);

		Button startBtn = (Button) v.findViewById(R.id.startButton);
		startBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View clickedView) {
				Intent i = new Intent(clickedView.getContext(), EnjoingActivity.class);

				// The spinners are looked up again through the captured root view, so the
				// positions read are the ones selected at click time.
				Spinner wankModeSpinner = (Spinner) v.findViewById(R.id.wankmodeSpinner);
				
				// Save current wank mode into Preferences
				getActivity().getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE).edit()
						.putInt("mode_index", wankModeSpinner.getSelectedItemPosition()).commit();

				// The mode is stored only in preferences, while ambiance and fx are both stored
				// and passed as extras.
				Spinner ambianceSpinner = (Spinner) v.findViewById(R.id.ambianceSpinner);
				// Save current ambiance option into Preferences
				getActivity().getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE).edit()
						.putInt("ambiance_index", ambianceSpinner.getSelectedItemPosition()).commit();
				// Put current ambiance into result object
				i.putExtra("ambiance", ambianceSpinner.getSelectedItemPosition());

				Spinner fxSpinner = (Spinner) v.findViewById(R.id.fxSpinner);
				// Save current fx option into Preferences
				getActivity().getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE).edit()
						.putInt("fx_index", fxSpinner.getSelectedItemPosition()).commit();
				// Put current fx into result object
				i.putExtra("fx", fxSpinner.getSelectedItemPosition());


				startActivity(i);
			}
		});

		return v;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		// The action bar is only touched when the host is a SherlockFragmentActivity; it is reset
		// on every resume so it matches this screen again when the screen returns.
		if (getActivity() instanceof SherlockFragmentActivity) {
			ActionBar actionBar = getSherlockActivity().getSupportActionBar();
			actionBar.setTitle(R.string.tab_start);
			actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_start));
		}

	}

}
