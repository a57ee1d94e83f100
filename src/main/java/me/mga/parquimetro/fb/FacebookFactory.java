package me.mga.parquimetro.fb;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.facebook.android.Facebook;

/**
 * Clase responsable de obtener la instancia de Facebook con el token de acceso reutilizado si es posible.
 * 
 * Esta clase crea un objeto Facebook y lo relaciona con las preferencias del usuario para poder obtener el token y su fecha de expiración.
 * 
 * @see {@link Facebook}
 *
 */
public class FacebookFactory {

	private static Facebook singleton = null;

	/**
	 * Método que devuelve una instancia de Facebook, que será nueva o reutilizada
	 * 
	 * @param ctx Contexto actual
	 * @return Instancia de Facebook
	 */
	public synchronized static Facebook getSingleton(Context ctx) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

		// The stored token and expiry are read only when the first instance is created; later
		// calls reuse that instance.
		if (singleton == null) {
			singleton = new Facebook("YOUR_FACEBOOK_APP_ID");
			singleton.setAccessToken(prefs.getString("fb_token", null));
			singleton.setAccessExpires(prefs.getLong("fb_expires", 0));
		}

		// An instance whose session is no longer valid is replaced by a fresh one without a token,
		// so the caller has to authorize again.
		if (!singleton.isSessionValid())
			singleton = new Facebook("YOUR_FACEBOOK_APP_ID");

		return singleton;
	}
}
