package me.mga.parquimetro;

/**
 * Imitation of {@link R}, but for manifest constants that are defined.
 *
 */
public final class Manifest {

	/**
	 * Permission names in the app's package namespace, usable from code like R constants.
	 */
	public static final class permission {
		
	    public final static String C2D_MESSAGE = "me.mga.parquimetro.permission.C2D_MESSAGE";
	    
	    public final static String MAPS_RECEIVE = "me.mga.parquimetro.permission.MAPS_RECEIVE";
		
	}
	
}
