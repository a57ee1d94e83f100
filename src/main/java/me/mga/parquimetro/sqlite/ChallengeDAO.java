/*
 * Stores and reads challenge codes in the challenges table through a ParquimetroDataBase helper.
 * getChallenges returns a Cursor and leaves the database open in the db field so the caller can
 * read it, and close() later releases it together with the helper. The lookup, insert, delete and
 * update methods close the database themselves before returning. The sent column starts at 0 on
 * insert and becomes 1 through setChallengeSent.
 */
package me.mga.parquimetro.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import me.mga.parquimetro.beans.ChallengeBean;

public class ChallengeDAO {
	private static String[] COLUMNS = {
		"challenges._id",
		"challenges.code",
		"challenges.sent"
	};

	private static String ORDER_BY = "_id DESC";

	ParquimetroDataBase cd;
	SQLiteDatabase db;

	public ChallengeDAO(Context ctx){
		cd = new ParquimetroDataBase(ctx);
		db = null;
	}

	public Cursor getChallenges(){
		db = cd.getReadableDatabase();
		return db.query("challenges", COLUMNS, null, null, null, null, ORDER_BY);
	}
	
	public ChallengeBean getChallenge(long id){
		db = cd.getReadableDatabase();
		Cursor cursor = db.query("challenges", COLUMNS, "_id = ?", new String[] {id + ""}, null, null, null);
		ChallengeBean ret = null;
		if (cursor.moveToNext()) {
			ret = getChallenge(cursor);
		}
		cursor.close();
		if (db != null) {
			db.close();
			db = null;
		}
		return ret;
	}
	
	/**
	 * Reads by position, so it relies on the COLUMNS order (0 is _id, 1 is code); the sent column
	 * is not read.
	 */
	public ChallengeBean getChallenge(Cursor cursor){
		return new ChallengeBean(cursor.getLong(0), cursor.getString(1));
	}

	
	/**
	 * Only the code is taken from the bean, since the id comes from AUTOINCREMENT; insertOrThrow
	 * throws SQLException if the insert fails.
	 */
	public void addChallenge(ChallengeBean challengeBean){
		db = cd.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("sent", 0);
		values.put("code", challengeBean.getCode());
		db.insertOrThrow("challenges", null, values);
		if (db != null) {
			db.close();
			db = null;
		}
	}
	
	public void deleteChallenge(long id){
		db = cd.getReadableDatabase();
		db.delete("challenges", "_id = ?", new String[] {id + ""});
		if (db != null) {
			db.close();
			db = null;
		}
	}
	
	public void setChallengeSent(long id){
		db = cd.getReadableDatabase();
		ContentValues cvs = new ContentValues();
		cvs.put("sent", 1);
		db.update("challenges", cvs, "_id = ?", new String[] {id + ""});
		if (db != null) {
			db.close();
			db = null;
		}
	}
	
	public void close() {
		if (db != null) db.close();
		cd.close();
	}
	
}
