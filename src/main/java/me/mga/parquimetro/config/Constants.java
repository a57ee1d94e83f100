package me.mga.parquimetro.config;

import java.util.HashMap;
import java.util.Map;

import me.mga.parquimetro.R;

/**
 * Scoring thresholds, phrase tables and settings shared by the app.
 */
public final class Constants {

	/**
	 * The app's site, where its server answers.
	 */
	public static final String SERVER_URL = "http://www.app-site.example";

	/**
	 * Devices that get test ads.
	 */
	public static final String[] TEST_DEVICE_IDS = {};

	/*
	 Scales: six ascending thresholds, index 0 is the floor of the 0..5 scale, in WankBean's units
	 */

	/** Total time, in ms. */
	public static final long[] TOTAL_TIME_SCALE = {0, 30000, 60000, 120000, 240000, 420000};

	/** Shakes. */
	public static final int[] SHAKE_COUNT_SCALE = {0, 20, 60, 150, 300, 500};

	/** Maximum force, in m/s² (a still phone feels gravity alone, 9.81). */
	public static final float[] MAX_FORCE_SCALE = {0f, 12f, 16f, 20f, 25f, 30f};

	/** Average force, in m/s². */
	public static final float[] AVG_FORCE_SCALE = {0f, 11f, 13f, 15f, 18f, 22f};

	/** Shakes per minute. */
	public static final float[] AVG_CADENCE_SCALE = {0f, 30f, 60f, 90f, 120f, 160f};

	/** Minutes times average force. */
	public static final float[] CALORIES_SCALE = {0f, 15f, 30f, 60f, 120f, 200f};

	/** Distance, 0.15 per shake. */
	public static final float[] DISTANCE_SCALE = {0f, 3f, 9f, 22f, 45f, 75f};

	/**
	 * Dimension names used by WankBean, mapped to their row in the phrase tables.
	 */
	public static final Map<String, Integer> DIMENSIONS = new HashMap<String, Integer>();
	static {
		DIMENSIONS.put("totalTime", 0);
		DIMENSIONS.put("shakeCount", 1);
		DIMENSIONS.put("maxForce", 2);
		DIMENSIONS.put("avgForce", 3);
		DIMENSIONS.put("avgCadence", 4);
		DIMENSIONS.put("calories", 5);
		DIMENSIONS.put("distance", 6);
	}

	/**
	 * Overall phrases by dimension; column 0 criticises it, column 1 praises it.
	 */
	public static final int[][][] OVERALL_PHRASES = {
		{{R.string.overall_total_time_bad_0, R.string.overall_total_time_bad_1}, {R.string.overall_total_time_good_0, R.string.overall_total_time_good_1}},
		{{R.string.overall_shake_count_bad_0, R.string.overall_shake_count_bad_1}, {R.string.overall_shake_count_good_0, R.string.overall_shake_count_good_1}},
		{{R.string.overall_max_force_bad_0, R.string.overall_max_force_bad_1}, {R.string.overall_max_force_good_0, R.string.overall_max_force_good_1}},
		{{R.string.overall_avg_force_bad_0, R.string.overall_avg_force_bad_1}, {R.string.overall_avg_force_good_0, R.string.overall_avg_force_good_1}},
		{{R.string.overall_avg_cadence_bad_0, R.string.overall_avg_cadence_bad_1}, {R.string.overall_avg_cadence_good_0, R.string.overall_avg_cadence_good_1}},
		{{R.string.overall_calories_bad_0, R.string.overall_calories_bad_1}, {R.string.overall_calories_good_0, R.string.overall_calories_good_1}},
		{{R.string.overall_distance_bad_0, R.string.overall_distance_bad_1}, {R.string.overall_distance_good_0, R.string.overall_distance_good_1}}
	};

	/**
	 * Images of the overall phrases, in the same order.
	 */
	public static final int[][] OVERALL_PHRASE_IMAGES = {
		{R.drawable.a_caracol, R.drawable.a_tortuga},
		{R.drawable.a_perezoso, R.drawable.a_colibri},
		{R.drawable.a_raton, R.drawable.a_gorila},
		{R.drawable.a_gusano, R.drawable.a_toro},
		{R.drawable.a_koala, R.drawable.a_conejo},
		{R.drawable.a_gato, R.drawable.a_caballo},
		{R.drawable.a_pinguino, R.drawable.a_canguro}
	};

	/**
	 * File names of the same images, as the server hands them back.
	 */
	public static final String[][] OVERALL_PHRASE_IMAGES_AS_STRING = {
		{"a_caracol.png", "a_tortuga.png"},
		{"a_perezoso.png", "a_colibri.png"},
		{"a_raton.png", "a_gorila.png"},
		{"a_gusano.png", "a_toro.png"},
		{"a_koala.png", "a_conejo.png"},
		{"a_gato.png", "a_caballo.png"},
		{"a_pinguino.png", "a_canguro.png"}
	};

	private Constants() {
	}
}
