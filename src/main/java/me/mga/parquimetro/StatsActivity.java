/*
 * Lists the saved wanks from WanksDAO each time the activity resumes, and a custom ViewBinder
 * turns the cursor columns into a date, a phrase, images and an optional challenge code line.
 * Tapping a row opens DetailsActivity with that record. A long press stores the row id and shows a
 * delete confirmation. Local-only records are deleted at once; records with a challenge code are
 * first reported to the server on a background thread, and a Handler brings the result back to the
 * UI thread before the local delete and list refresh. A button opens WwwStatsActivity.
 */
package me.mga.parquimetro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.Date;

import me.mga.parquimetro.beans.WankBean;
import me.mga.parquimetro.client.RestClient;
import me.mga.parquimetro.config.Constants;
import me.mga.parquimetro.sqlite.WanksDAO;

import org.json.JSONObject;

/**
 * Muestra un listado de las wanks guardadas y permite
 * borrarlas o ver las estadisticas comunitarias.
 * 
 */
public class StatsActivity extends AdActivity {
	/**
	 * Dialog ids passed to showDialog and dispatched in onCreateDialog.
	 */
	private static final int DELETE_DIALOG = 1;
	private static final int CONNECTION_PROBLEM_DIALOG = 2;

	/**
	 * Recreated on every onResume and closed in its finally block.
	 */
	WanksDAO wanks;
	SimpleCursorAdapter adapter;
	Cursor cursor;
	ListView lv;
	/**
	 * Row id chosen by the last long press, or null before any; read by the delete dialog, the
	 * Handler and the background thread at the moment they run.
	 */
	Long selectedWankToDelete = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.stats);
		super.onCreate(savedInstanceState);

		Button b = (Button) findViewById(R.id.wwwStatsButton);

		b.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent i = new Intent(v.getContext(), WwwStatsActivity.class);
				startActivity(i);
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Tomamos los datos...
		wanks = new WanksDAO(this);
		// The query runs in onResume rather than onCreate, so the list is rebuilt every time the
		// user comes back to this screen.
		lv = (ListView) findViewById(R.id.wankList);
		try {
			cursor = getWanks();
			int rows = cursor.getCount();

			// overallPhrase is mapped twice, to a text view and an image view; the ViewBinder
			// tells them apart by view id.
			adapter = new SimpleCursorAdapter(this, R.layout.wank_entry, cursor, new String[] { "initialTime",
					"overallPhrase", "overallPhrase", "overall",
					"challengeCode" }, new int[] { R.id.wankTitle, R.id.wankPhrase, R.id.wankImg,
					R.id.wankOverallScale, R.id.challengeCodeId });
			adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

				public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
					boolean result = false;
					// Returning true tells SimpleCursorAdapter the view is already bound; false
					// leaves it to the adapter's default binding.
					switch (view.getId()) {
						case R.id.wankOverallScale:
							// Toma un entero que es el indice de la imagen
							ImageView wankImgView = (ImageView) view;
							// The overall value is used directly as an index into
							// DetailsActivity.SCALE_IMAGES.
							int overallScale = cursor.getInt(columnIndex);
							wankImgView.setImageResource(DetailsActivity.SCALE_IMAGES[overallScale]);
							result = true;
							break;
						case R.id.wankImg:
							ImageView iv = (ImageView) view;
							// Column 9 is read by fixed position and used as the second index into
							// the phrase tables, so it depends on the column order of the WanksDAO
							// query.
							int _goodPhrase = cursor.getInt(9);
							int _phrase = cursor.getInt(columnIndex);
							// A negative phrase index means there is no phrase, so a fixed image
							// is used instead.
							if (_phrase >= 0) {
								iv.setImageResource(Constants.OVERALL_PHRASE_IMAGES[_phrase][_goodPhrase]);
							} else {
								iv.setImageResource(R.drawable.a_perro);
							}
							result = true;
							break;
						case R.id.wankPhrase:
							TextView tv = (TextView) view;
							_goodPhrase = cursor.getInt(9);
							_phrase = cursor.getInt(columnIndex);
							if (_phrase >= 0) {
								int longitud = Constants.OVERALL_PHRASES[_phrase][_goodPhrase].length;
								// Picks one variant at random: with 3 variants, Math.random() * 3
								// lies in [0, 3) and the cast gives 0, 1 or 2. Each rebind, for
								// example while scrolling, can show a different text.
								int random = (int) (Math.random() * longitud);
								tv.setText(getText(Constants.OVERALL_PHRASES[_phrase][_goodPhrase][random]));
							} else {
								tv.setText(R.string.medium_wank);
							}
							result = true;
							break;
						case R.id.wankTitle:
							tv = (TextView) view;
							DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
							// The column holds milliseconds since the epoch, formatted with the
							// device locale.
							tv.setText(df.format(new Date(cursor.getLong(columnIndex))));
							result = true;
							break;
						case R.id.challengeCodeId:
							String code = cursor.getString(columnIndex);
							TextView tvc = (TextView) view;
							// Null or blank codes hide the line with GONE, so it takes no space in
							// the row.
							if (code != null && !code.trim().equals("")) {
								String texto = getString(R.string.challengeCodeStatsPrompt, code);
								tvc.setText(texto);
								tvc.setVisibility(View.VISIBLE);
							} else {
								tvc.setVisibility(View.GONE);
							}
							result = true;
					}

					return result;
				}

			});
			lv.setAdapter(adapter);

			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Intent i = new Intent(view.getContext(), DetailsActivity.class);
					// id is the row id from the cursor, so the full record is loaded again from
					// the DAO.
					i.putExtra("wank", wanks.getWank(id));
					startActivity(i);
				}
			});

			lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@SuppressWarnings("deprecation")
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					// Hay que borrar la wank!
					selectedWankToDelete = id;
					// showDialog builds each dialog id only once and reuses it, so the listeners
					// must read selectedWankToDelete when clicked rather than capture it.
					showDialog(DELETE_DIALOG);
					return true;
				}

			});

			TextView textViewNoWanks = (TextView) findViewById(R.id.statsEmptyTitle);

			if (rows == 0) {
				textViewNoWanks.setText(R.string.no_stats);
				textViewNoWanks.setVisibility(View.VISIBLE);
			} else {
				textViewNoWanks.setVisibility(View.GONE);
			}
		} catch (RuntimeException e) {
			Log.e(StatsActivity.class.getName(), "Excepcion: " + e);
			Toast.makeText(this, R.string.error_wanks, Toast.LENGTH_LONG).show();
			// After logging and the toast, the exception is rethrown so the failure is not hidden;
			// the finally block still closes the DAO.
			throw e;
		} finally {
			wanks.close();
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case CONNECTION_PROBLEM_DIALOG:
				dialog = new AlertDialog.Builder(this).setTitle(R.string.stats_deleting_wank_failure_title).setMessage(
						R.string.stats_deleting_wank_failure_msg).setPositiveButton(R.string.stats_deleting_wank_failure_OK,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).create();
				break;
			case DELETE_DIALOG:
				dialog = new AlertDialog.Builder(this).setTitle(R.string.delete_title).setMessage(R.string.delete_msg)
						.setPositiveButton(R.string.delete_yes, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int whichButton) {
								if (selectedWankToDelete != null) {

									WankBean wank = wanks.getWank(selectedWankToDelete);

									// Without a challenge code the server knows nothing of this
									// record, so only the local row is deleted.
									if (wank.getChallengeCode() == null || "".equals(wank.getChallengeCode())) {
										wanks.deleteWank(selectedWankToDelete);
										// changeCursor swaps in a fresh query and closes the old
										// cursor.
										adapter.changeCursor(getWanks());
									} else {
										final ProgressDialog progressDialog;
										progressDialog = ProgressDialog.show(StatsActivity.this, "", getText(
												R.string.stats_deleting_wank_progress), true);
										// The Handler is created on the UI thread, so
										// handleMessage can show dialogs and touch the adapter.
										// what == -1 means failure, and any other value means
										// success.
										final Handler handler = new Handler() {
											@Override
											public void handleMessage(Message msg) {
												switch (msg.what) {
													case -1:
														showDialog(CONNECTION_PROBLEM_DIALOG);
														break;
													default:
														Log.i("DeleteWank", "Se ha marcado como borrada la wank correctamente, se borra tambien del movil");
														wanks.deleteWank(selectedWankToDelete);
														adapter.changeCursor(getWanks());

												}
												// The progress dialog is dismissed after either
												// outcome.
												progressDialog.dismiss();
											}
										};
										Thread wankDeleter = new Thread() {
											@Override
											public void run() {
												try {
													Log.i("DeleteWank", "Se llama al servidor para marcar wank de reto como borrada");
													// Avisamos al servidor:
													WankBean wank = wanks.getWank(selectedWankToDelete);
													String appUserId = getSharedPreferences("USER_PREFERENCES", MODE_PRIVATE).getString(
															"APP_USER_ID", null);

													// A null response counts as a failure, just like any
													// exception.
													JSONObject respuesta = RestClient.deleteWank(wank.getIdServidor(), appUserId);
													if (respuesta != null) {
														Log.i("DeleteWank", "Se ha marcado como borrada la wank correctamente");
														handler.sendEmptyMessage(0);
													} else {
														handler.sendEmptyMessage(-1);
													}

												} catch (Exception e) {
													Log.e(StatsActivity.class.getName(), "Excepci\u00f3n: " + e);
													handler.sendEmptyMessage(-1);
												}
											}
										};
										wankDeleter.start();
									}

								}

							}
						}).setNegativeButton(R.string.delete_no, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int whichButton) {
								Toast.makeText(StatsActivity.this, R.string.delete_good_choice, Toast.LENGTH_SHORT).show();
							}
						}).create();
				break;
			default:
				dialog = null;
		}
		return dialog;
	}

	private Cursor getWanks() {
		Cursor cursor = wanks.getWanks();
		// startManagingCursor ties the cursor's lifecycle to this activity.
		startManagingCursor(cursor);
		return cursor;
	}
}
