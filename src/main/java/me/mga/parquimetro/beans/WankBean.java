/*
 * Records one shaking session: start time, duration, half-shakes counted into whole shakes, and a
 * running force total and peak. It then turns that record into ratings and text. Seven measures
 * (time, shake count, peak and average force, cadence, calories, distance) are each mapped to a
 * level from 0 to 5 against thresholds in Constants. Those levels drive random picks of string and
 * drawable resources. getOverallPhraseInd chooses one standout dimension once and caches it
 * together with goodPhrase, and the overall phrase and image getters rely on that cache. The bean
 * is Parcelable, so writeToParcel and the Parcel constructor must keep the same field order.
 */
package me.mga.parquimetro.beans;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import me.mga.parquimetro.R;
import me.mga.parquimetro.config.Constants;

public class WankBean implements Parcelable {

	/**
	 * Each table has four rows of alternative wordings and six columns, one per level 0 to 5. The
	 * phrase getters pick a random row and use the current level as the column.
	 */
	private static final int[][] TOTAL_TIME_SENTENCES = {
		{R.string.total_time_0_0, R.string.total_time_0_1, R.string.total_time_0_2, R.string.total_time_0_3, R.string.total_time_0_4, R.string.total_time_0_5},
		{R.string.total_time_1_0, R.string.total_time_1_1, R.string.total_time_1_2, R.string.total_time_1_3, R.string.total_time_1_4, R.string.total_time_1_5},
		{R.string.total_time_2_0, R.string.total_time_2_1, R.string.total_time_2_2, R.string.total_time_2_3, R.string.total_time_2_4, R.string.total_time_2_5},
		{R.string.total_time_3_0, R.string.total_time_3_1, R.string.total_time_3_2, R.string.total_time_3_3, R.string.total_time_3_4, R.string.total_time_3_5}
	};
	private static final int[][] SHAKE_COUNT_SENTENCES = {
		{R.string.shake_count_0_0, R.string.shake_count_0_1, R.string.shake_count_0_2, R.string.shake_count_0_3, R.string.shake_count_0_4, R.string.shake_count_0_5},
		{R.string.shake_count_1_0, R.string.shake_count_1_1, R.string.shake_count_1_2, R.string.shake_count_1_3, R.string.shake_count_1_4, R.string.shake_count_1_5},
		{R.string.shake_count_2_0, R.string.shake_count_2_1, R.string.shake_count_2_2, R.string.shake_count_2_3, R.string.shake_count_2_4, R.string.shake_count_2_5},
		{R.string.shake_count_3_0, R.string.shake_count_3_1, R.string.shake_count_3_2, R.string.shake_count_3_3, R.string.shake_count_3_4, R.string.shake_count_3_5}
	};
	private static final int[][] MAX_FORCE_SENTENCES = {
		{R.string.max_force_0_0, R.string.max_force_0_1, R.string.max_force_0_2, R.string.max_force_0_3, R.string.max_force_0_4, R.string.max_force_0_5},
		{R.string.max_force_1_0, R.string.max_force_1_1, R.string.max_force_1_2, R.string.max_force_1_3, R.string.max_force_1_4, R.string.max_force_1_5},
		{R.string.max_force_2_0, R.string.max_force_2_1, R.string.max_force_2_2, R.string.max_force_2_3, R.string.max_force_2_4, R.string.max_force_2_5},
		{R.string.max_force_3_0, R.string.max_force_3_1, R.string.max_force_3_2, R.string.max_force_3_3, R.string.max_force_3_4, R.string.max_force_3_5}
	};

	private static final int[][] AVG_FORCE_SENTENCES = {
		{R.string.avg_force_0_0, R.string.avg_force_0_1, R.string.avg_force_0_2, R.string.avg_force_0_3, R.string.avg_force_0_4, R.string.avg_force_0_5},
		{R.string.avg_force_1_0, R.string.avg_force_1_1, R.string.avg_force_1_2, R.string.avg_force_1_3, R.string.avg_force_1_4, R.string.avg_force_1_5},
		{R.string.avg_force_2_0, R.string.avg_force_2_1, R.string.avg_force_2_2, R.string.avg_force_2_3, R.string.avg_force_2_4, R.string.avg_force_2_5},
		{R.string.avg_force_3_0, R.string.avg_force_3_1, R.string.avg_force_3_2, R.string.avg_force_3_3, R.string.avg_force_3_4, R.string.avg_force_3_5}
	};
	private static final int[][] AVG_CADENCE_SENTENCES = {
		{R.string.avg_cadence_0_0, R.string.avg_cadence_0_1, R.string.avg_cadence_0_2, R.string.avg_cadence_0_3, R.string.avg_cadence_0_4, R.string.avg_cadence_0_5},
		{R.string.avg_cadence_1_0, R.string.avg_cadence_1_1, R.string.avg_cadence_1_2, R.string.avg_cadence_1_3, R.string.avg_cadence_1_4, R.string.avg_cadence_1_5},
		{R.string.avg_cadence_2_0, R.string.avg_cadence_2_1, R.string.avg_cadence_2_2, R.string.avg_cadence_2_3, R.string.avg_cadence_2_4, R.string.avg_cadence_2_5},
		{R.string.avg_cadence_3_0, R.string.avg_cadence_3_1, R.string.avg_cadence_3_2, R.string.avg_cadence_3_3, R.string.avg_cadence_3_4, R.string.avg_cadence_3_5}
	};
	private static final int[][] CALORIES_SENTENCES = {
		{R.string.calories_0_0, R.string.calories_0_1, R.string.calories_0_2, R.string.calories_0_3, R.string.calories_0_4, R.string.calories_0_5},
		{R.string.calories_1_0, R.string.calories_1_1, R.string.calories_1_2, R.string.calories_1_3, R.string.calories_1_4, R.string.calories_1_5},
		{R.string.calories_2_0, R.string.calories_2_1, R.string.calories_2_2, R.string.calories_2_3, R.string.calories_2_4, R.string.calories_2_5},
		{R.string.calories_3_0, R.string.calories_3_1, R.string.calories_3_2, R.string.calories_3_3, R.string.calories_3_4, R.string.calories_3_5}
	};
	private static final int[][] DISTANCE_SENTENCES = {
		{R.string.distance_0_0, R.string.distance_0_1, R.string.distance_0_2, R.string.distance_0_3, R.string.distance_0_4, R.string.distance_0_5},
		{R.string.distance_1_0, R.string.distance_1_1, R.string.distance_1_2, R.string.distance_1_3, R.string.distance_1_4, R.string.distance_1_5},
		{R.string.distance_2_0, R.string.distance_2_1, R.string.distance_2_2, R.string.distance_2_3, R.string.distance_2_4, R.string.distance_2_5},
		{R.string.distance_3_0, R.string.distance_3_1, R.string.distance_3_2, R.string.distance_3_3, R.string.distance_3_4, R.string.distance_3_5}
	};


	/**
	 * Lets Android rebuild instances from a Parcel through the Parcel constructor, and create
	 * typed arrays of them.
	 */
	public static final Parcelable.Creator<WankBean> CREATOR
        = new Parcelable.Creator<WankBean>() {
	    public WankBean createFromParcel(Parcel source) {
	        return new WankBean(source);
	    }

	    public WankBean[] newArray(int size) {
	        return new WankBean[size];
	    }
	};


	/**
	 * Package-private, so other classes in this package can read and set these without accessors.
	 */
	long id;
	long initialTime;
	long totalTime;
	int shakeCount;
	float maxForce;
	/**
	 * Running count and sum of recorded forces, kept so getAvgForce can divide them; addForce
	 * updates both together.
	 */
	private long forceCount = 0;
	private double forceTotal = 0d;
	/**
	 * Null until getOverallPhraseInd first runs. After that it holds the chosen dimension index,
	 * or -1 when no dimension stood out. goodPhrase is then 1 for a good-side choice and 0
	 * otherwise.
	 */
	private Integer overallPhraseInd = null;
	private Integer goodPhrase = null;
	/**
	 * True between the first and second half of a shake; see addHalfShake.
	 */
	private boolean halfShake = false;
	private String challengeCode = null;
	private Long idServidor = null;

	/**
	 * Starts a new session timed from now. The phrase fields stay null so the first phrase request
	 * computes them, and the challenge code starts empty rather than null.
	 */
	public WankBean() {
		super();
		this.initialTime =System.currentTimeMillis();
		this.totalTime = 0;
		this.shakeCount = 0;
		this.maxForce = 0;
		this.forceCount = 0;
		this.forceTotal = 0d;
		this.halfShake = false;
		this.challengeCode = "";
	}
	
	/**
	 * overallPhraseInd arrives already set, so getOverallPhraseInd returns it without ever
	 * computing goodPhrase. goodPhrase must therefore be non-null here for writeToParcel and the
	 * phrase and image lookups to work.
	 */
	public WankBean(long id, long initialTime, long totalTime, int shakeCount,
			float maxForce, long forceCount, double forceTotal, int overallPhraseInd, Integer goodPhrase, String challengeCode, 
			Long idServidor) {
		super();
		this.id = id;
		this.initialTime = initialTime;
		this.totalTime = totalTime;
		this.shakeCount = shakeCount;
		this.maxForce = maxForce;
		this.forceCount = forceCount;
		this.forceTotal = forceTotal;
		this.overallPhraseInd = overallPhraseInd;
		this.goodPhrase = goodPhrase;
		this.challengeCode = challengeCode;
		this.idServidor = idServidor;
	}
	
	/**
	 * Reads fields in the order writeToParcel writes them. Both phrase fields come back non-null,
	 * so a restored bean keeps the choice made before it was written. A null server id comes back
	 * as 0.
	 */
	public WankBean(Parcel in) {
		this.id = in.readLong();
		this.initialTime = in.readLong();
		this.totalTime = in.readLong();
		this.shakeCount = in.readInt();
		this.maxForce = in.readFloat();
		this.forceCount = in.readLong();
		this.forceTotal = in.readDouble();
		this.overallPhraseInd = in.readInt();
		this.goodPhrase = in.readInt();
		this.challengeCode = in.readString();
		this.idServidor = in.readLong();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Same order as read by the Parcel constructor
		dest.writeLong(this.id);
		dest.writeLong(this.initialTime);
		dest.writeLong(this.totalTime);
		dest.writeInt(this.shakeCount);
		dest.writeFloat(this.maxForce);
		dest.writeLong(this.forceCount);
		dest.writeDouble(this.forceTotal);
		// Computes the phrase choice first if it was never made, so neither index is null here.
		dest.writeInt(this.getOverallPhraseInd());
		dest.writeInt(this.goodPhrase);
		dest.writeString(this.challengeCode);
		// writeLong takes a primitive, so a null server id is written as 0.
		dest.writeLong(this.idServidor != null ? this.idServidor : 0L);
		
	}
	
	/**
	 * With 120000 ms and an average force of 3, the product 360000 divided by 60000 gives 6. With
	 * no forces recorded the average is 0, so calories are 0.
	 */
	public float getCalories() {
		// minutes of activity times the average force
		return getTotalTime() * getAvgForce() / (1000*60);
	}
	
	/**
	 * Each counted shake adds 0.15, so 100 shakes give 15.
	 */
	public float getDistance() {
		return shakeCount * (15f/100f);
	}
	
	/**
	 * Shakes per minute: 30 shakes over 120000 ms give 30 / 2 = 15. Float division means a
	 * totalTime of 0 gives Infinity when shakes exist, so the scale reaches the top level. With no
	 * shakes it gives NaN, which fails every comparison and scales to 0.
	 */
	public float getAvgCadence() {
		return shakeCount / (totalTime/(1000f*60f));
	}
	
	/**
	 * Feeds the average and keeps the peak; a force not above the current peak only adds to the
	 * total.
	 */
	public void addForce(float force) {
		this.forceCount ++;
		this.forceTotal += force;
		if(force > this.maxForce) {
			this.maxForce = force;	
		}
	}
	
	/**
	 * Two calls make one shake: the first sets halfShake, and the second counts the shake and
	 * clears it. An odd number of calls leaves one half pending.
	 */
	public void addHalfShake() {
		if(halfShake) {
			shakeCount++;
		}
		halfShake = !halfShake;
	}
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public long getInitialTime() {
		return initialTime;
	}
	public void setInitialTime(long initialTime) {
		this.initialTime = initialTime;
	}
	public long getTotalTime() {
		return totalTime;
	}
	
	/**
	 * Splits milliseconds into whole minutes and leftover seconds, dropping any remainder: 125000
	 * ms becomes 125 s, shown as 2' 5".
	 */
	public String getFormatTotalTime() {
		
		String ret = "";
		long seg = totalTime / 1000;
		long min = seg / 60;
		seg = seg % 60;
		ret += min + "' ";
		ret += seg + "\"";
		return ret;
	}
	
	public void setTotalTime(long totalTime) {
		this.totalTime = totalTime;
	}
	
	public int getShakeCount() {
		return shakeCount;
	}
	public void setShakeCount(int shakeCount) {
		this.shakeCount = shakeCount;
	}
	public float getMaxForce() {
		return maxForce;
	}
	/**
	 * Returns 0 before any force is recorded, instead of dividing by zero.
	 */
	public float getAvgForce() {
		return (forceCount == 0 ? 0f : (float)(this.forceTotal / this.forceCount));
	}
	public long getForceCount() {
		return forceCount;
	}

	public double getForceTotal() {
		return forceTotal;
	}
	
	/**
	 * Scans thresholds from level 5 down and returns the first one reached. A time that meets
	 * entry 3 but not entry 4 gives 3. Entry 0 is checked too, but falling through returns 0
	 * either way.
	 */
	public int getTotalTimeScale() {
		for(int i=5; i>=0; i--) {
			if(this.totalTime >= Constants.TOTAL_TIME_SCALE[i]) {
				return i;
			}
		}
		return 0;
	}
	
	/**
	 * Same downward scan, but it stops before entry 0, so anything below entry 1 is level 0. The
	 * remaining scale methods repeat this pattern with their own Constants arrays, each read at
	 * indexes 1 to 5.
	 */
	public int getShakeCountScale() {
		for(int i=5; i>0; i--) {
			if(this.shakeCount >= Constants.SHAKE_COUNT_SCALE[i]) {
				return i;
			}
		}
		return 0;
	}
	
	public int getMaxForceScale() {
		for(int i=5; i>0; i--) {
			if(this.maxForce >= Constants.MAX_FORCE_SCALE[i]) {
				return i;
			}
		}
		return 0;
	}
	
	public int getAvgForceScale() {
		for(int i=5; i>0; i--) {
			if(this.getAvgForce() >= Constants.AVG_FORCE_SCALE[i]) {
				return i;
			}
		}
		return 0;
	}
	
	public int getAvgCadenceScale() {
		for(int i=5; i>0; i--) {
			if(this.getAvgCadence() >= Constants.AVG_CADENCE_SCALE[i]) {
				return i;
			}
		}
		return 0;
	}
	
	public int getCaloriesScale() {
		for(int i=5; i>0; i--) {
			if(this.getCalories() >= Constants.CALORIES_SCALE[i]) {
				return i;
			}
		}
		return 0;
	}
	
	public int getDistanceScale() {
		for(int i=5; i>0; i--) {
			if(this.getDistance() >= Constants.DISTANCE_SCALE[i]) {
				return i;
			}
		}
		return 0;
	}
	
	/**
	 * Mean of the seven levels, from 0 to 5; getOverallPhraseInd compares it with 3.
	 */
	public float getOverallScale() {
		return (getTotalTimeScale() + getShakeCountScale() + getMaxForceScale() + getAvgForceScale() + getAvgCadenceScale() + getCaloriesScale() + getDistanceScale()) / 7f;
	}
	/**
	 * Rounds the mean to the nearest level. A sum of 17 gives 2.43, which rounds to 2; a sum of 18
	 * gives 2.57, which rounds to 3.
	 */
	public int getOverallScaleInteger() {
		return (int) Math.round((getTotalTimeScale() + getShakeCountScale() + getMaxForceScale() + getAvgForceScale() + getAvgCadenceScale() + getCaloriesScale() + getDistanceScale()) / 7.0);
	}
	
	/**
	 * The choice is made once and then cached, so repeated calls and parcel round trips return the
	 * same dimension and side.
	 */
	public int getOverallPhraseInd() {

		if(overallPhraseInd != null) {
			return overallPhraseInd;
		}
		
		
		// Levels 4 and 5 count as good and levels 0 and 1 as bad; levels 2 and 3 go in neither
		// list.
		List<String> malasPuntuaciones = new ArrayList<String>();
		List<String> buenasPuntuaciones = new ArrayList<String>();
		
		int indice;
		
		if(this.getTotalTimeScale() >= 4){
			buenasPuntuaciones.add("totalTime");
		} else if(this.getTotalTimeScale() <= 1) {
			malasPuntuaciones.add("totalTime");
		}
		if(this.getShakeCountScale() >= 4){
			buenasPuntuaciones.add("shakeCount");
		} else if(this.getShakeCountScale() <= 1) {
			malasPuntuaciones.add("shakeCount");
		}
		if(this.getMaxForceScale() >= 4){
			buenasPuntuaciones.add("maxForce");
		} else if(this.getMaxForceScale() <= 1) {
			malasPuntuaciones.add("maxForce");
		}
		if(this.getAvgForceScale() >= 4){
			buenasPuntuaciones.add("avgForce");
		} else if(this.getAvgForceScale() <= 1) {
			malasPuntuaciones.add("avgForce");
		}
		if(this.getAvgCadenceScale() >= 4){
			buenasPuntuaciones.add("avgCadence");
		} else if(this.getAvgCadenceScale() <= 1) {
			malasPuntuaciones.add("avgCadence");
		}
		if(this.getCaloriesScale() >= 4){
			buenasPuntuaciones.add("calories");
		} else if(this.getCaloriesScale() <= 1) {
			malasPuntuaciones.add("calories");
		}
		if(this.getDistanceScale() >= 4){
			buenasPuntuaciones.add("distance");
		} else if(this.getDistanceScale() <= 1) {
			malasPuntuaciones.add("distance");
		}
		// A good dimension is chosen only when the mean is at least 3 and one exists. Otherwise a
		// bad one is drawn, even for a high mean, and with neither list filled the index is -1.
		// For example, a mean of 3.3 with calories and distance at level 4 picks one of those two
		// at random and sets goodPhrase to 1.
		if(this.getOverallScale() >= 3f && buenasPuntuaciones.size() > 0) {
			indice = (int) ((Math.random() * buenasPuntuaciones.size()));
			// The name is turned into the index used as the first subscript of the Constants
			// phrase and image tables.
			overallPhraseInd = Constants.DIMENSIONS.get(buenasPuntuaciones.get(indice));
			goodPhrase = 1;
		} else {
			if(malasPuntuaciones.size() > 0) {
				indice = (int) ((Math.random() * malasPuntuaciones.size()));
				overallPhraseInd = Constants.DIMENSIONS.get(malasPuntuaciones.get(indice));
				goodPhrase = 0;
			} else {
				overallPhraseInd = -1;
				goodPhrase = 0;
			}
		}

		return overallPhraseInd;
	}
	
	/**
	 * Null until getOverallPhraseInd has run on a bean built by the no-argument constructor.
	 */
	public Integer getGoodPhrase() {
		return goodPhrase;
	}
	
	/**
	 * Selecciona una frase, de acuerdo al puntaje general
	 */
	public int getOverallPhrase() {
		// This first call makes sure goodPhrase is set before it is used as an index below.
		getOverallPhraseInd();

		if(getOverallPhraseInd() == -1) {
			return R.string.medium_wank;
		}
		
		//Veamos cuantas frases hay para la dimension elegida
		int longitud = Constants.OVERALL_PHRASES[getOverallPhraseInd()][goodPhrase].length;
		// The dimension stays fixed once chosen, but the wording is redrawn on every call from the
		// list for that dimension and side.
		int random = (int) (Math.random() * longitud);
		return Constants.OVERALL_PHRASES[getOverallPhraseInd()][goodPhrase][random];
		
	}
	
	/**
	 * Unlike the phrase, the image is fixed by the cached choice, with a fallback drawable when no
	 * dimension was chosen.
	 */
	public int getOverallPhraseImage() {
		getOverallPhraseInd();
		
		if(getOverallPhraseInd() == -1) {
			return R.drawable.a_perro;
		}
		
		return Constants.OVERALL_PHRASE_IMAGES[getOverallPhraseInd()][goodPhrase];
	}
	
	/**
	 * String counterpart of getOverallPhraseImage, naming the same fallback file when the index is
	 * -1.
	 */
	public String getOverallPhraseImageAsString() {
		getOverallPhraseInd();
		
		if(getOverallPhraseInd() == -1) {
			return "a_perro.png";
		}
		
		return Constants.OVERALL_PHRASE_IMAGES_AS_STRING[getOverallPhraseInd()][goodPhrase];
	}
	
	
	/**
	 * Level 0, and any value outside 1 to 5, falls to the default image.
	 */
	public int getOverallImage() {
		switch(getOverallScaleInteger()) {
			case 1: return R.drawable.scale1;
			case 2: return R.drawable.scale2;
			case 3: return R.drawable.scale3;
			case 4: return R.drawable.scale4;
			case 5: return R.drawable.scale5;
			default: return R.drawable.scale0;
		}
	}
	
	
	/**
	 * Picks one of the four wordings at random, then the column for the current level. Since
	 * Math.random is below 1, the floor keeps the row within 0 to 3. The phrase getters below work
	 * the same way with their own tables.
	 */
	public int getTotalTimePhrase() {
		return TOTAL_TIME_SENTENCES[(int)Math.floor(Math.random()*TOTAL_TIME_SENTENCES.length)][getTotalTimeScale()];
	}
	
	public int getShakeCountPhrase() {
		return SHAKE_COUNT_SENTENCES[(int)Math.floor(Math.random()*SHAKE_COUNT_SENTENCES.length)][getShakeCountScale()];
	}
	
	public int getMaxForcePhrase() {
		return MAX_FORCE_SENTENCES[(int)Math.floor(Math.random()*MAX_FORCE_SENTENCES.length)][getMaxForceScale()];
	}
	
	public int getAvgForcePhrase() {
		return AVG_FORCE_SENTENCES[(int)Math.floor(Math.random()*AVG_FORCE_SENTENCES.length)][getAvgForceScale()];
	}
	
	public int getAvgCadencePhrase() {
		return AVG_CADENCE_SENTENCES[(int)Math.floor(Math.random()*AVG_CADENCE_SENTENCES.length)][getAvgCadenceScale()];
	}
	
	public int getCaloriesPhrase() {
		return CALORIES_SENTENCES[(int)Math.floor(Math.random()*CALORIES_SENTENCES.length)][getCaloriesScale()];
	}
	
	public int getDistancePhrase() {
		return DISTANCE_SENTENCES[(int)Math.floor(Math.random()*DISTANCE_SENTENCES.length)][getDistanceScale()];
	}

	public String getChallengeCode() {
		return challengeCode;
	}

	public void setChallengeCode(String challengeCode) {
		this.challengeCode = challengeCode;
	} 
	
	public Long getIdServidor() {
		return idServidor;
	}

	public void setIdServidor(Long idServidor) {
		this.idServidor = idServidor;
	}
	

}
