package me.mga.parquimetro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

/**
 * Lanza el juego con los parametros y configuraciones
 * elegidos por el usuario.
 * 
 */
public class StartActivity extends AdActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Preference defaults differ: ambiance and mode start at 0, fx starts at 1.
		setContentView(R.layout.start);

		super.onCreate(savedInstanceState);
		Spinner ambianceSpinner = (Spinner) findViewById(R.id.ambianceSpinner);
		// Tomamos los datos de las preferencias...
		int ambianceValue = getSharedPreferences("USER_PREFERENCES", MODE_PRIVATE).getInt("ambiance_index", 0);
		// Si el sonido de ambiente por defecto no es válido...
		if (ambianceValue >= EnjoingActivity.AMBIANCE_SOUNDS.length)
			ambianceValue = 0;
		ambianceSpinner.setSelection(ambianceValue);

		Spinner fxSpinner = (Spinner) findViewById(R.id.fxSpinner);
		// Tomamos los datos de las preferencias...
		int fxValue = getSharedPreferences("USER_PREFERENCES", MODE_PRIVATE).getInt("fx_index", 1);
		// Si el FX por defecto no es valido...
		if (fxValue >= EnjoingActivity.FX_SOUNDS.length)
			fxValue = 0;
		fxSpinner.setSelection(fxValue);

		Spinner wankModeSpinner = (Spinner) findViewById(R.id.wankmodeSpinner);
		// Tomamos los datos de las preferencias...
		int wankModeValue = getSharedPreferences("USER_PREFERENCES", MODE_PRIVATE).getInt("mode_index", 0);
		String[] wankModeArray = getResources().getStringArray(R.array.wank_mode_array);
		// El modo por defecto no es valido...
		if (wankModeValue >= wankModeArray.length)
			wankModeValue = wankModeArray.length - 1;

		wankModeSpinner.setSelection(wankModeValue);

		Button startBtn = (Button) findViewById(R.id.startButton);
		startBtn.setOnClickListener(new View.OnClickListener() {
			// Saves each spinner position so the next onCreate restores the same choices, then
			// passes ambiance and fx to EnjoingActivity. The mode is only saved, not sent as an
			// extra.
			public void onClick(View v) {

				Intent i = new Intent(v.getContext(), EnjoingActivity.class);

				// Guardamos la configuracion del usuario.
				Spinner spinner = (Spinner) findViewById(R.id.wankmodeSpinner);
				getSharedPreferences("USER_PREFERENCES", MODE_PRIVATE).edit().putInt("mode_index",
						spinner.getSelectedItemPosition()).commit();
				spinner = (Spinner) findViewById(R.id.ambianceSpinner);
				getSharedPreferences("USER_PREFERENCES", MODE_PRIVATE).edit().putInt("ambiance_index",
						spinner.getSelectedItemPosition()).commit();
				// This must follow the reassignment to ambianceSpinner and precede the next one,
				// because the variable is reused for every spinner.
				i.putExtra("ambiance", spinner.getSelectedItemPosition());
				spinner = (Spinner) findViewById(R.id.fxSpinner);
				getSharedPreferences("USER_PREFERENCES", MODE_PRIVATE).edit().putInt("fx_index",
						spinner.getSelectedItemPosition()).commit();
				i.putExtra("fx", spinner.getSelectedItemPosition());
				startActivity(i);
			}

		});
	}

}
