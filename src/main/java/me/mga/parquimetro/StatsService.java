package me.mga.parquimetro;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import me.mga.parquimetro.beans.WankBean;
import me.mga.parquimetro.client.RestClient;
import me.mga.parquimetro.sqlite.WanksDAO;

import org.json.JSONObject;

/**
 * On creation, uploads pending entries on a background thread, then stops itself.
 */
public class StatsService extends Service {
    
	/*
	 Attributes
	 */
	private final IBinder mBinder = new StatsBinder();
	
	/**
	 * Sends each entry from getWanksForStats. When the server replies, the returned user and
	 * server ids are stored and the entry is marked sent. Failed entries stay unsent for a later
	 * run.
	 */
	private Runnable mTask = new Runnable() {
		
		public void run() {
			
			// Declare cursor
			Cursor cursor = null;
			
			// Read user's data
			final SharedPreferences preferences = getSharedPreferences("USER_PREFERENCES", MODE_PRIVATE);
			// Null before the first successful upload. Each reply's "user" replaces it for the
			// rest of the loop.
			String userId = preferences.getString("APP_USER_ID", null);
			
			// Declare WanksDAO
			WanksDAO wanksDAO = null;
			try {
				
				// Read wanks from WanksDAO
				wanksDAO = new WanksDAO(StatsService.this);
				cursor = wanksDAO.getWanksForStats();
				while (cursor.moveToNext()) {
					
					// Read current wank
					WankBean wank = wanksDAO.getWank(cursor);
					boolean sentSuccess = false;
					
					// Attempt sending
					try {
						
						// Read user's GCM id
						final String gcmUserId = preferences.getString("gcm_userid", null);
						
						// Send wank to server
						JSONObject respuesta = RestClient.newWank(userId, wank, gcmUserId);

						// If connection works,
						if (respuesta != null) {
							
							// Get user Id that made wank
							userId = respuesta.getString("user");
							// Committed at once so the id survives even if later entries fail.
							preferences.edit().putString("APP_USER_ID", userId).commit();
							
							// Store wank in server id
							String wankIdOnServer = respuesta.getString("id");
							// new Long throws NumberFormatException for a non-numeric id. The
							// catch below then leaves the entry unsent.
							wank.setIdServidor(new Long(wankIdOnServer));
							wanksDAO.setWankIdServer(wank.getId(), new Long(wankIdOnServer));
							
							// Mark wank as sent, so it does not get sent again
							sentSuccess = true;
							
						}
						
					} catch (Exception e) {
						/* Ignore for the moment, wank will get to server in next loop
						  or when map is viewed */
					}
					
					// Mark wank as sent
					if (sentSuccess) {
						// Reached only after the server id has been stored.
						wanksDAO.setWankSent(wank.getId());
					}
					
				}
				
			} catch (Exception ex) {
					
				// Read error message 
				Log.e("Error", "Error en la BD", ex);
			
			} finally {
				
				// Close wanks DAO
				if (wanksDAO != null) wanksDAO.close();
				if (cursor != null) cursor.close();

			}
			
			// Service has finished, stop self
			StatsService.this.stopSelf();
			
		}
		
	};
	
	/*
	 Methods 
	 */
	@Override
	public void onCreate() {
		
		// Create a thread that goes into network and file system 
		Thread workingThread = new Thread(null, mTask, "StatsService");
		// onCreate runs once per service instance, so further starts while it runs do not spawn a
		// second thread.
		workingThread.start();
		
	}
	
	@Override
	public void onDestroy() {
		
	}

	@Override
	public IBinder onBind(Intent intent) {
		
		return mBinder;
	
	}
	
	/*
	 Nested classes
	 */
	
    /**
     * Class used for the client Binder.
     */
    public class StatsBinder extends Binder {

        /**
         * Returns the service itself, so callers use it directly.
         */
        StatsService getService() {
            // Return this instance so clients can call public methods
            return StatsService.this;
            
        }
        
    }    

}
