/*
 * Reads and writes the wanks table, one row per recorded session with its timing, shake and force
 * figures, score and sync state, and links rows to challenges through challengeCode. The methods
 * that return a Cursor, and getWanksCount, leave the database open in db for the caller, so
 * close() must be called afterwards. The other methods close it before returning. Rows start with
 * sent 0 and a null idInServer. Unsent rows come from getWanksForStats, and setWankSent and
 * setWankIdServer then update them.
 */
package me.mga.parquimetro.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import me.mga.parquimetro.beans.WankBean;

public class WanksDAO {
	private static String[] COLUMNS = {
		"wanks._id",
		"wanks.initialTime",
		"wanks.totalTime",
		"wanks.shakeCount",
		"wanks.maxForce",
		"wanks.forceCount",
		"wanks.forceTotal",
		"wanks.overall",
		"wanks.overallPhrase",
		"wanks.goodPhrase",
		"wanks.sent",
		"wanks.challengeCode",
		"wanks.idInServer"
	};

	private static String ORDER_BY = "_id DESC";

	ParquimetroDataBase wd;
	SQLiteDatabase db;

	public WanksDAO(Context ctx){
		wd = new ParquimetroDataBase(ctx);
		db = null;
	}

	public Cursor getWanks(){
		db = wd.getReadableDatabase();
		return db.query("wanks", COLUMNS, null, null, null, null, ORDER_BY);
	}

	/**
	 * Obtiene el número total de pajas 
	 * @return
	 */
	public long getWanksCount(){
		db = wd.getReadableDatabase();
		SQLiteStatement stmt = db.compileStatement("SELECT COUNT(*) FROM wanks");
		long count = stmt.simpleQueryForLong();
		stmt.close();
		return count;
	}
	
	/**
	 * Obtiene un cursor de pajas relacionadas a un reto.
	 * @param challengeCode Código del reto del cual se van a obtener las pajas.
	 * @return
	 */
	public Cursor getChallengeWanks(String challengeCode){
		db = wd.getReadableDatabase();
		return db.query("wanks", COLUMNS, "challengeCode=?", new String[]{challengeCode}, null, null, ORDER_BY);
	}
	
	
	/**
	 * Obtiene un cursor con una paja por cada reto, agrupando por código de reto.
	 * @return
	 */
	public Cursor getChallengesUserBestWank(){
		db = wd.getReadableDatabase();
		// The code filter drops challenges whose code is null, which would otherwise gather into
		// one group. The aliases give the cursor the column names _id, overall and code, and _id
		// here is the challenge row id, not a wank id.
		String [] selectColumns = {
			"challenges._id _id",
			"wanks.initialTime initialTime",
			"wanks.totalTime totalTime",
			"wanks.shakeCount shakeCount",
			"wanks.maxForce maxForce",
			"wanks.forceCount forceCount",
			"wanks.forceTotal forceTotal",
			"MAX(wanks.overall) overall",
			"wanks.overallPhrase overallPhrase",
			"wanks.goodPhrase goodPhrase",
			"wanks.sent sent",
			"challenges.code code"
		};
		
		// The LEFT OUTER JOIN keeps challenges with no wanks, giving null wank columns. With the
		// MAX aggregate, SQLite takes the other wank columns of each code group from the row with
		// the highest overall. The groups are then sorted best first.
		return db.query(
				"challenges LEFT OUTER JOIN wanks ON (" +
				"wanks.challengeCode = " +
				"challenges.code)", 
				selectColumns,
				"(code is not null)",
				null, 
				"code", 
				null, 
				"overall DESC");
	}
	
	/**
	 * Obtiene la mejor paja de un reto.
	 * @param challengeCode
	 * @return
	 */
	public WankBean getChallengeBestWank(String challengeCode) {
		db = wd.getReadableDatabase();
		// Sorting by overall descending makes the first row the best score, and with no matching
		// row the method returns null. Appending "" turns a null code into the text null, so only
		// rows storing that exact text would match.
		Cursor cursor = db.query("wanks", COLUMNS, "challengeCode = ?", new String[] {challengeCode + ""}, null, null, "overall DESC");
		WankBean ret = null;
		if (cursor.moveToNext()) {
			ret = getWank(cursor);
		}
		cursor.close();
		if (db != null) {
			db.close();
			db = null;
		}
		return ret;
	}
	
	public WankBean getWank(long id) {
		db = wd.getReadableDatabase();
		Cursor cursor = db.query("wanks", COLUMNS, "_id = ?", new String[] {id + ""}, null, null, null);
		WankBean ret = null;
		if (cursor.moveToNext()) {
			ret = getWank(cursor);
		}
		cursor.close();
		if (db != null) {
			db.close();
			db = null;
		}
		return ret;
	}
	
	public WankBean getWank(Cursor cursor){
		// Reads by position against COLUMNS, and indexes 7 (overall) and 10 (sent) are skipped.
		// The bean gets the phrase index from 8, the good phrase from 9, the challenge code from
		// 11 and the server id from 12.
		return new WankBean(cursor.getLong(0), cursor.getLong(1), cursor.getLong(2), cursor.getInt(3), cursor.getFloat(4), cursor.getLong(5), cursor.getDouble(6), cursor.getInt(8), Integer.valueOf(cursor.getInt(9)), cursor.getString(11), Long.valueOf(cursor.getLong(12)));
	}

	
	public void addWank(WankBean wankBean){
		db = wd.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("initialTime", wankBean.getInitialTime());
		values.put("totalTime", wankBean.getTotalTime());
		values.put("shakeCount", wankBean.getShakeCount());
		values.put("maxForce", wankBean.getMaxForce());
		values.put("forceCount", wankBean.getForceCount());
		values.put("forceTotal", wankBean.getForceTotal());
		// overall is stored as the bean's integer scale, the value that getChallengeBestWank and
		// getChallengesUserBestWank sort on.
		values.put("overall", wankBean.getOverallScaleInteger());
		values.put("overallPhrase", wankBean.getOverallPhraseInd());
		values.put("goodPhrase", wankBean.getGoodPhrase());
		// New rows are unsent and leave idInServer null until setWankIdServer fills it.
		values.put("sent", 0);
		values.put("challengeCode", wankBean.getChallengeCode());
		db.insertOrThrow("wanks", null, values);
		if (db != null) {
			db.close();
			db = null;
		}
	}
	
	public void deleteWank(long id){
		db = wd.getReadableDatabase();
		db.delete("wanks", "_id = ?", new String[] {id + ""});
		if (db != null) {
			db.close();
			db = null;
		}
	}
	
	public Cursor getWanksForStats(){
		db = wd.getReadableDatabase();
		// Only rows with sent 0 are returned, newest first, and setWankSent removes a row from
		// this set.
		return db.query("wanks", COLUMNS, "sent = ?", new String[]{"0"}, null, null, ORDER_BY);
	}
	
	public void setWankSent(long id){
		db = wd.getReadableDatabase();
		ContentValues cvs = new ContentValues();
		cvs.put("sent", 1);
		db.update("wanks", cvs, "_id = ?", new String[] {id + ""});
		if (db != null) {
			db.close();
			db = null;
		}
	}
	
	public void setWankIdServer(long id, long idServer){
		db = wd.getReadableDatabase();
		ContentValues cvs = new ContentValues();
		cvs.put("idInServer", idServer);
		db.update("wanks", cvs, "_id = ?", new String[] {id + ""});
		if (db != null) {
			db.close();
			db = null;
		}
	}
	
	public void close() {
		// Closes the database left open by the cursor methods and getWanksCount, then the helper
		// itself.
		if (db != null) db.close();
		wd.close();
	}
	
}
