package me.mga.parquimetro.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

/**
 * Opens the same wanks.db file at version 2 as ParquimetroDataBase, but its onCreate and onUpgrade
 * do nothing. The tables exist only because ParquimetroDataBase creates them.
 */
public class WanksData extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "wanks.db";
	
	public WanksData(Context ctx){
		// The same version as ParquimetroDataBase: a lower one makes SQLiteOpenHelper call
		// onDowngrade, which throws by default, and a higher one runs the empty onUpgrade here and
		// changes no schema.
		super(ctx, DATABASE_NAME, null, ParquimetroDataBase.DATABASE_VERSION);
	}
	
	/** 
	 * Wanks Column defs.
	 */
	public interface Wank extends BaseColumns {
		/**
		 * Column names of the wanks table that ParquimetroDataBase creates; _ID from BaseColumns
		 * is "_id".
		 */
		public static final String TABLE_NAME = "wanks";                       // Table name
		public static final String INITIAL_TIME = "initialTime";               // Start time of the wank
		public static final String TOTAL_TIME = "totalTime";                   // Total time of wank
		public static final String SHAKE_COUNT = "shakeCount";                 // Count of shakes
		public static final String MAX_FORCE = "maxForce";                     // Max force of shake movement
		public static final String FORCE_COUNT = "forceCount";                 // Count of force values used for the average
		public static final String FORCE_TOTAL = "forceTotal";                 // Total force of all shake movements
		public static final String OVERALL_SCALE = "overall";                  // Scale of overall for the wank
		public static final String OVERALL_PHRASE = "overallPhrase";           // Overall phrase index
		public static final String GOOD_PHRASE = "goodPhrase";                 // Overall phrase is good(1) or bad(0)
		public static final String SENT = "sent";                              // Indicates if the wank statistics were sent to server: 1(yes) 0(no).
		public static final String CHALLENGE_CODE = "challengeCode";           // Code of the challenge the wank belongs to
		public static final String ID_IN_SERVER = "idInServer";                // Indicates the wank id assigned by the server
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
