/*
 * Lists the records returned by WanksDAO, lets the user open one in DetailsActivity, and lets the
 * user delete one after confirming. onCreateView creates the DAO and wires the web stats button.
 * Each onResume builds a new cursor and adapter, with a ViewBinder that formats each row, and
 * onPause closes that cursor. A long press stores the row id and shows a confirmation dialog.
 * Records that carry a challenge code are first reported to the server through RestClient on a
 * worker thread, which posts the result to a main-thread Handler; that Handler deletes the record
 * locally and refreshes the list, or shows a connection-problem dialog. Records without a code are
 * deleted locally at once.
 */
package me.mga.parquimetro.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.text.DateFormat;
import java.util.Date;

import me.mga.parquimetro.DetailsActivity;
import me.mga.parquimetro.R;
import me.mga.parquimetro.WwwStatsActivity;
import me.mga.parquimetro.beans.WankBean;
import me.mga.parquimetro.client.RestClient;
import me.mga.parquimetro.config.Constants;
import me.mga.parquimetro.sqlite.WanksDAO;

import org.json.JSONObject;

public class StatsFragment extends SherlockFragment {

	/** Muestra el dialogo de eliminar pajote */
	private static final int DELETE_DIALOG = 1;
	/** Muestra el dialogo de problemas de conexion al eliminar pajote */
	private static final int CONNECTION_PROBLEM_DIALOG = 2;

	/** Mantiene el id del pajote seleccionado para borrar (o null) */
	Long mSelectedWankToDelete = null;

	/**
	 * Datos relativos a los pajotes realizados anteriormente
	 */
	Cursor mCursor;
	/**
	 * Created in onCreateView and shared by the list listeners and the delete flow, which read
	 * records by id through it.
	 */
	WanksDAO mWanksDao;
	ListView mListView;
	View mFragmentView;

	/**
	 * El Cursor Adapter que carga los datos a la lista
	 */
	SimpleCursorAdapter mAdapter;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.actionbarsherlock.app.SherlockFragment#onCreateView(android.view.LayoutInflater
	 * , android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// get the DAO for accessing the SQLLite database
		mWanksDao = new WanksDAO(getActivity());

		mFragmentView = inflater.inflate(R.layout.stats, null);

		mListView = (ListView) mFragmentView.findViewById(R.id.wankList);

		// Check for click on stats button

		Button b = (Button) mFragmentView.findViewById(R.id.wwwStatsButton);
		b.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent i = new Intent(v.getContext(), WwwStatsActivity.class);
				startActivity(i);
			}
		});

		return mFragmentView;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (getActivity() instanceof SherlockFragmentActivity) {
			ActionBar actionBar = getSherlockActivity().getSupportActionBar();
			actionBar.setTitle(R.string.tab_stats);
			actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_stats));
		}

		try {
			// Obtenemos las wanks
			mCursor = getWanks();
			// The count is taken before binding so the empty-list label can be decided after the
			// listeners are attached.
			int rows = mCursor.getCount();

			// Se crea el adaptador
			mAdapter = new SimpleCursorAdapter(getActivity(), R.layout.wank_entry, mCursor, new String[] {
					"initialTime", "overallPhrase", "overallPhrase", "overall", "challengeCode" }, new int[] {
					R.id.wankTitle, R.id.wankPhrase, R.id.wankImg, R.id.wankOverallScale, R.id.challengeCodeId });

			// The column "overallPhrase" is mapped twice, once to the phrase text and once to the
			// image. Returning true for a handled view id stops SimpleCursorAdapter from applying
			// its own default text binding.
			mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
				public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
					boolean rtdo = false;

					switch (view.getId()) {
						case R.id.wankTitle:
							TextView tv1 = (TextView) view;
							// The column holds epoch milliseconds, shown as a medium date and a
							// short time in the device locale.
							DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
							tv1.setText(df.format(new Date(cursor.getLong(columnIndex))));
							rtdo = true;
							break;

						case R.id.wankPhrase:
							TextView tv2 = (TextView) view;
							// The second index into the phrase tables comes from cursor column 9,
							// which is read by position rather than by name.
							int _goodPhrase = cursor.getInt(9);
							int _phrase = cursor.getInt(columnIndex);

							// A negative phrase index means there is no phrase, so a fixed
							// fallback string is shown instead.
							if (_phrase >= 0) {
								int longitud = Constants.OVERALL_PHRASES[_phrase][_goodPhrase].length;
								// A random variant is picked each time the row is bound, so the
								// shown text can change on scrolling; with 4 variants, random is 0
								// to 3.
								int random = (int) (Math.random() * longitud);
								tv2.setText(getText(Constants.OVERALL_PHRASES[_phrase][_goodPhrase][random]));
							}
							else {
								tv2.setText(R.string.medium_wank);
							}
							rtdo = true;
							break;

						case R.id.wankImg:
							ImageView iv = (ImageView) view;
							int _goodPhrase2 = cursor.getInt(9);
							int _phrase2 = cursor.getInt(columnIndex);

							// Uses the same negative-index rule and the same column-9 index as the
							// phrase text, with a fixed fallback drawable.
							if (_phrase2 >= 0) {
								iv.setImageResource(Constants.OVERALL_PHRASE_IMAGES[_phrase2][_goodPhrase2]);
							}
							else {
								iv.setImageResource(R.drawable.a_perro);
							}
							rtdo = true;
							break;

						case R.id.wankOverallScale:
							ImageView wankImgView = (ImageView) view;

							int overallScale = cursor.getInt(columnIndex);
							// The stored overall value is used directly as an index into
							// DetailsActivity.SCALE_IMAGES.
							wankImgView.setImageResource(DetailsActivity.SCALE_IMAGES[overallScale]);
							rtdo = true;
							break;
						case R.id.challengeCodeId:
							TextView tvc = (TextView) view;
							// Obtenemos el código del reto
							String code = cursor.getString(columnIndex);
							// A null, empty or whitespace-only code hides the view with GONE, so
							// it takes no space in the row.
							if (code != null && !code.trim().equals("")) {
								// Si hay código, lo mostramos formateado
								String texto = getString(R.string.challengeCodeStatsPrompt, code);
								tvc.setText(texto);
								tvc.setVisibility(View.VISIBLE);
							}
							else {
								// Si no hay código, se oculta
								tvc.setVisibility(View.GONE);
							}
							rtdo = true;
							break;
					}

					return rtdo;
				}
			});
			mListView.setAdapter(mAdapter);

			// Attach event listener
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Intent i = new Intent(view.getContext(), DetailsActivity.class);
					// Put current WankBean into Intent
					i.putExtra("wank", mWanksDao.getWank(id));
					startActivity(i);
				}
			});

			// Attach event listener
			mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					// The id is kept in a field because the dialog callback runs later and needs
					// to know which record to delete; returning true consumes the event, so no
					// normal click follows.
					mSelectedWankToDelete = id;
					// Mostramos el dialogo para eliminar
					showDialog(StatsFragment.DELETE_DIALOG);

					// Devolvemos true para consumir el evento
					return true;
				}
			});

			TextView textViewNoWanks = (TextView) mFragmentView.findViewById(R.id.statsEmptyTitle);
			if (rows == 0) {
				textViewNoWanks.setText(R.string.no_stats);
				textViewNoWanks.setVisibility(View.VISIBLE);
			}
			else {
				textViewNoWanks.setVisibility(View.GONE);
			}
		}
		catch (RuntimeException e) {
			// The error is logged and shown as a toast, then rethrown so the failure still reaches
			// the caller; the finally block closes the DAO on both paths.
			Log.e(StatsFragment.class.getName(), "Excepcion: " + e);
			Toast.makeText(getActivity(), R.string.error_wanks, Toast.LENGTH_LONG).show();
			throw e;
		}
		finally {
			mWanksDao.close();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Fragment#onPause()
	 */
	@Override
	public void onPause() {
		// close the cursor
		if (mCursor != null) {
			// The cursor is closed here because onResume always creates a new one.
			mCursor.close();
		}

		super.onPause();

	}

	/**
	 * Muestra un diálogo personalizable según el valor del parámetro de entrada.
	 * 
	 * @param dialogId Identificador para el diálogo a mostrar
	 */
	protected void showDialog(int dialogId) {
		switch (dialogId) {
			case DELETE_DIALOG:
				new AlertDialog.Builder(getActivity()).setTitle(R.string.delete_title)
						.setMessage(R.string.delete_msg)
						.setPositiveButton(R.string.delete_yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Guards against a confirmation arriving without any long-pressed
								// selection.
								if (mSelectedWankToDelete != null) {
									WankBean wank = mWanksDao.getWank(mSelectedWankToDelete);
									if (wank.getChallengeCode() != null && !"".equals(wank.getChallengeCode())) {
										// Es una wank de reto, aviso servidor
										final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "",
												getText(R.string.stats_deleting_wank_progress), true);
										// The Handler is created on the main thread inside the
										// dialog callback, so handleMessage can touch views. What
										// 0 means success, and any other value means failure.
										final Handler handler = new Handler() {
											@Override
											public void handleMessage(Message msg) {
												switch (msg.what) {
													case 0:
														Log.i("DeleteWank", "Se ha marcado como borrada la wank correctamente, se borra tambien del movil");
														mWanksDao.deleteWank(mSelectedWankToDelete);
														// Refresh the cursor
														mAdapter.changeCursor(mCursor = getWanks());
														break;
													default:
														showDialog(CONNECTION_PROBLEM_DIALOG);
														break;
												}

												// The progress dialog is dismissed on both the
												// success path and the failure path.
												progressDialog.dismiss();
											}
										};
										Thread wankDeleter = new Thread() {
											public void run() {
												try {
													Log.i("DeleteWank", "Se llama al servidor para marcar wank de reto como borrada");
													// The record is reloaded on the worker thread to get
													// its server id, and the app user id comes from the
													// same preferences store.
													WankBean wank = mWanksDao.getWank(mSelectedWankToDelete);
													String appUserId = getActivity().getSharedPreferences(
															"USER_PREFERENCES", Context.MODE_PRIVATE).getString("APP_USER_ID", null);
													JSONObject respuesta = RestClient.deleteWank(wank.getIdServidor(),
															appUserId);

													// A null response counts as a failure, the same as a
													// thrown exception, and both lead to the
													// connection-problem dialog.
													if (respuesta != null) {
														Log.i("DeleteWank", "Se ha marcado como borrada la wank correctamente");
														handler.sendEmptyMessage(0);
													}
													else {
														handler.sendEmptyMessage(-1);
													}

												}
												catch (Exception e) {
													Log.e(StatsFragment.class.getName(), "Excepción: " + e);
													handler.sendEmptyMessage(-1);
												}
											}
										};
										wankDeleter.start();
									}
									else {
										// No es una wank de reto, se borra solo del sqlite
										mWanksDao.deleteWank(mSelectedWankToDelete);
										// Refresh the cursor
										mAdapter.changeCursor(mCursor = getWanks());
									}
								}
							}
						})

						.setNegativeButton(R.string.delete_no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								/* User clicked Cancel */
								Toast.makeText(getActivity(), R.string.delete_good_choice, Toast.LENGTH_SHORT).show();
							}
						}).create().show();
				break;
			// This dialog only informs the user; its button does nothing beyond closing it, and
			// the local record is kept.
			case CONNECTION_PROBLEM_DIALOG:
				new AlertDialog.Builder(getActivity())
						.setTitle(R.string.stats_deleting_wank_failure_title)
						.setMessage(R.string.stats_deleting_wank_failure_msg)
						.setPositiveButton(R.string.stats_deleting_wank_failure_OK,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {

									}
								}).create().show();
				break;
		}
	}

	/**
	 * Obtiene el cursor con todas las wanks existentes
	 * 
	 * @return Cursor con wanks
	 */
	private Cursor getWanks() {
		// Returns a cursor over every record in the DAO; callers own the cursor and must close it
		// or hand it to changeCursor.
		return mWanksDao.getWanks();
	}

}
