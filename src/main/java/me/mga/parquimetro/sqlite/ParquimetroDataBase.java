/*
 * Defines the schema of the wanks.db SQLite file that both DAOs open. A fresh install runs
 * onCreate, which builds the version 2 tables directly. A database still at version 1 runs
 * onUpgrade, which brings it to the same tables.
 */
package me.mga.parquimetro.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ParquimetroDataBase extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "wanks.db";
	
	public static final int DATABASE_VERSION_1 = 1;
	public static final int DATABASE_VERSION = 2;

	public ParquimetroDataBase(Context ctx){
		super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// CREATE WANKS
		db.execSQL("CREATE TABLE wanks (" 
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, " 
				+ "initialTime LONG NOT NULL,"
				+ "totalTime LONG,"
				+ "shakeCount INTEGER,"
				+ "maxForce FLOAT,"
				+ "forceCount LONG,"
				+ "forceTotal DOUBLE,"
				+ "overall INTEGER,"
				+ "overallPhrase INTEGER,"
				+ "goodPhrase INTEGER,"
				+ "sent INTEGER,"
				+ "challengeCode STRING,"
				+ "idInServer LONG);");
		// CREATE CHALLENGES
		db.execSQL("CREATE TABLE challenges (" 
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, " 
				+ "sent INTEGER, "
				+ "code STRING);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the step from version 1 to 2 is handled, and any other pair of versions leaves the
		// schema untouched. Existing wank rows get challengeCode '' from the default and a null
		// idInServer.
		if (DATABASE_VERSION_1 == oldVersion && DATABASE_VERSION == newVersion) {
			// CREATE CHALLENGES
			db.execSQL("CREATE TABLE challenges (" 
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, " 
					+ "sent INTEGER, "
					+ "code STRING);");
			
			// ADD NEW COLUMNS TO WANKS
			db.execSQL("ALTER TABLE wanks ADD COLUMN "
					+ "challengeCode STRING DEFAULT '';");
			db.execSQL("ALTER TABLE wanks ADD COLUMN "
					+ "idInServer LONG;");
		}

	}

}
