package me.mga.parquimetro;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AsyncPlayer;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import me.mga.parquimetro.beans.WankBean;
import me.mga.parquimetro.sqlite.WanksDAO;

/**
 * Screen that plots the accelerometer magnitude, counts shakes, plays the chosen sounds, and on
 * stop saves the session time to the database.
 */
public class EnjoingActivity extends AdActivity {

    boolean error = false;

    // umbral del coseno entre dos cambios de ángulo para contar una sacudida
    private static final float SHAKE_THRESHOLD = 0.2f;
    /**
     * Number of grid lines drawn, one per G from 1G to 5G; the vertical scale makes 5G fill the
     * whole view height.
     */
    private static final int MAX_SCALE = 5;

    /**
     * Index 0 is null and means "no effect sound". The "fx" extra and the "fx_index" preference
     * both index this array, so reordering it changes saved choices.
     */
    public static final Integer[] FX_SOUNDS = new Integer[]{
            null,
            R.raw.shake,
            R.raw.psycho,
            R.raw.s_11565_samplecat_squeak_duck1,
            R.raw.s_74832_jobro_sword_pulled_2,
            R.raw.s_8000_cfork_cf_fx_bloibb,
            R.raw.s_18761_acclivity_twotonedoorbell,
            R.raw.s_44293_benjaminflack_sleigh_bells,
            R.raw.s_47125_gyzhor_lightsaber3,
            R.raw.s_98341_cgeffex_punch_slap_n_kick
    };

    /**
     * Index 0 is null and means "no ambiance"; the "ambiance" extra indexes this array.
     */
    public static final Integer[] AMBIANCE_SOUNDS = new Integer[]{
            null,
            R.raw.s_25263_freesound_orgasm_ses2,
            R.raw.s_86682_epanody_epanody_orgasm1,
            R.raw.s_86683_epanody_epanody_orgasm_and_breathing,
            R.raw.s_23235_dobroide_thin_wall,
            R.raw.s_porn,
            R.raw.s_25296_freesound_laughs_ses2,
            R.raw.s_35491_charel_sytze_applause_3,
            R.raw.s_74206_timbre_star_trek_emergency_simulation,
            R.raw.s_25481_freqman_violin_minuet_boccherini,
            R.raw.s_21215_djgriffin_mongolian_folk_chant,
            R.raw.s_42894_andrew1280_02_05,
            R.raw.s_76773_vosvoy_zombies_voices,
            R.raw.s_82515_ifartinurgeneraldirection_nuclear_alarm,
            R.raw.s_27247_csengeri_storm200408,
            R.raw.s_34538_erdie_sheep,
            R.raw.s_16568_acclivity_twocows,
            R.raw.s_4912_noisecollector_barks,
    };

    private SensorManager sensorManager;

    private GraphView graphView;
    private boolean soundEnabled = false;
    private Integer ambianceSound = null;
    private Integer fxSound = null;
    /**
     * Start of the current foreground interval; onResume resets it, and the time since it is added
     * to the total on pause and on stop.
     */
    private Long lastResume = System.currentTimeMillis();

    private WankBean wankBean = new WankBean();

    private AsyncPlayer shakePlayer = new AsyncPlayer("shakes");
    private AsyncPlayer backgroundPlayer = new AsyncPlayer("background");

    // para la reproduccion de sacudidas
    private boolean sacudidaCompleta = true;

    /**
     * Sampling starts only once both the first accelerometer reading and the first magnetic
     * reading are set.
     */
    Vector firstAccelerometerValues = null;
    Vector firstMagnitudeValues = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.enjoying);
        super.onCreate(savedInstanceState);

        // obtiene el sonido ambiente
        ambianceSound = AMBIANCE_SOUNDS[getIntent().getExtras().getInt("ambiance", 0)];

        // obtengo el sonido de fx
        fxSound = FX_SOUNDS[getIntent().getExtras().getInt("fx", 0)];

        // hay que activarlo por defecto para que lo pueda desactivar, menos los sonidos de fx nulos
        soundEnabled = fxSound != null;

        // comprueba si el wank que viene es un challenge o no
        String challengeCode = null;
        if (getIntent().getExtras() != null) {
            challengeCode = getIntent().getExtras().getString("challengeCode");
        }
        if (challengeCode != null && !"".equals(challengeCode)) {
            wankBean.setChallengeCode(challengeCode);
        }

        // fuerza el uso del stream multimedia
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        CheckBox ambientCheck = (CheckBox) findViewById(R.id.ambianceCheck);
        CheckBox fxCheck = (CheckBox) findViewById(R.id.fxCheck);

        // marca el check por defecto
        if (soundEnabled)
            fxCheck.setChecked(true);

        fxCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // asigna un sonido por defecto si no hay ninguno
                if (fxSound == null) {
                    // Ticking the box with no effect chosen falls back to the first real sound, so
                    // playback never builds a URI from null.
                    fxSound = FX_SOUNDS[1];
                }

                soundEnabled = isChecked;

            }
        });

        // With no ambiance chosen, the checkbox's whole parent row is removed from its
        // LinearLayout, not just hidden.
        if (ambianceSound == null) {
            //elimina el checkbox
            View toRemove = (View) ambientCheck.getParent();
            LinearLayout container = (LinearLayout) toRemove.getParent();
            container.removeView(toRemove);
        } else {

            ambientCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // se marca
                    if (isChecked)
                        playAmbiance();
                    else
                        backgroundPlayer.stop();

                }
            });
        }

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        graphView = new GraphView(this);
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.graphLayout);
        layout.addView(graphView);

        Button stopButton = (Button) findViewById(R.id.stopButton);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // Adds the interval since the last resume so the saved total includes the time up
                // to the stop press.
                wankBean.setTotalTime(wankBean.getTotalTime() + (System.currentTimeMillis() - lastResume));

                WanksDAO dao = null;
                // The DAO is closed in finally even if addWank throws; a failed save is only
                // logged, and the details screen still opens.
                try {
                    dao = new WanksDAO(v.getContext());
                    dao.addWank(wankBean);

                } catch (Exception e) {
                    Log.e("Error", "Error en la BD", e);

                } finally {

                    if (dao != null) {
                        dao.close();
                    }
                }

                finish();

                // muestra el detalle
                Intent i = new Intent(v.getContext(), DetailsActivity.class);
                i.putExtra("wank", wankBean);
                startActivity(i);

                // ejecutamos la recalculación de estadísticas
                Intent intent = new Intent(v.getContext(), StatsService.class);
                startService(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // retomado
        lastResume = System.currentTimeMillis();

        // One listener receives all three sensors; onSensorChanged tells them apart by type, and
        // orientation events only trigger a repaint.
        sensorManager.registerListener(graphView,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(graphView,
                sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(graphView,
                sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                SensorManager.SENSOR_DELAY_GAME);

        // reproduce el sonido ambiente
        // Only while its checkbox is ticked; with no ambiance the checkbox row was removed.
        CheckBox ambientCheck = (CheckBox) findViewById(R.id.ambianceCheck);
        if (ambientCheck != null && ambientCheck.isChecked())
            playAmbiance();
    }

    private void playAmbiance() {
        if (ambianceSound != null) {
            // Builds the resource URI from the numeric resource id, and loops the ambiance until
            // it is stopped.
            backgroundPlayer.play(this, Uri.parse("android.resource://me.mga.parquimetro/" + ambianceSound), true, AudioManager.STREAM_MUSIC);
        }
    }

    @Override
    protected void onPause() {

        // Only foreground time counts: each pause closes the interval that onResume opened.
        wankBean.setTotalTime(wankBean.getTotalTime() + (System.currentTimeMillis() - lastResume));

        // para todos los players ya
        shakePlayer.stop();
        // Stops both players so no sound goes on while the screen is not in front.
        backgroundPlayer.stop();

        super.onPause();
    }

    @Override
    protected void onStop() {
        // Unregistering by listener alone removes it from all three sensors at once.
        sensorManager.unregisterListener(graphView);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Draws into an off-screen bitmap that is copied to the screen on every onDraw. onDraw and
     * onSensorChanged lock on the view, so they never touch the bitmap or the x position at the
     * same time.
     */
    private class GraphView extends View implements SensorEventListener {
        private Bitmap mBitmap;
        private Paint mPaint = new Paint();
        private Canvas mCanvas = new Canvas();
        private Path mPath = new Path();
        private RectF mRect = new RectF();
        private boolean mStarted = false;
        private Vector mLastMagnetic;
        private Vector mLastAngleChange = null;

        private float mLastX;
        private float mScale;
        private float mLastGraphicValue;
        private float mHeight;
        private float mWidth;
        private float mMaxX;
        /**
         * Three components per sensor: slots 0-2 for the accelerometer and 3-5 for the magnetic
         * field, as indexed by j.
         */
        private float[] mLastValues = new float[3 * 2];
        private float mSpeed = 1.0f;

        public GraphView(Context context) {
            super(context);

            mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            mPaint.setStrokeWidth(3);
            mRect.set(-0.5f, -0.5f, 0.5f, 0.5f);
            mPath.arcTo(mRect, 0, 180);

        }

        /**
         * Redimensiona los ejes al tamaño de la vista
         */
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {

            // A zero size is ignored, so mBitmap stays null and nothing is plotted until a real
            // size arrives. The scale factor is 1/(5 × 9.80665): with a height of 1000 px, mScale
            // ≈ 20.39, so 1G ≈ 200 px and 5G = 1000 px.
            if (w > 0 && h > 0) {

                // crea un bitmap
                mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);

                // establece el bitmap como el buffer de dibujo
                mCanvas.setBitmap(mBitmap);

                // escala para que 5G ocupen la altura de la vista
                mScale = h * 0.02039432514994161f;
                mWidth = w;
                mHeight = h;
                // The trace and grid stop 60 px short of the right edge, where the G labels are
                // drawn.
                mMaxX = w - 60;
                // Starting at the end makes the first onDraw wrap around and paint the background.
                mLastX = mMaxX;

            }

            super.onSizeChanged(w, h, oldw, oldh);
        }

        /**
         * Dibuja el fondo del gráfico
         */
        private void drawFixedElements() {
            // pinta la pantalla
            Canvas canvas = mCanvas;
            float maxx = mMaxX;
            // Pixel height of 1G.
            float mx = SensorManager.GRAVITY_EARTH * mScale;
            Paint paint = new Paint();

            canvas.drawColor(Color.WHITE);

            // pinta los ejes
            paint.setStrokeWidth(2);
            paint.setColor(Color.BLACK);
            // The bottom edge is the 0G baseline.
            canvas.drawLine(0, mHeight, maxx, mHeight, paint);

            // pinta las marcas
            paint.setStrokeWidth(1);
            paint.setColor(0xFFAAAAAA);
            for (int i = 1; i <= MAX_SCALE; i++) {

                // nivel de i G
                canvas.drawLine(0, mHeight - i * mx, maxx, mHeight - i * mx, paint);
            }

            // marcas
            Paint p = new Paint();
            p.setAntiAlias(true);
            p.setAlpha(0x30);
            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            p.setTextSize(30f);
            p.setTextAlign(Paint.Align.RIGHT);
            Paint.FontMetrics fm = p.getFontMetrics();

            // Only 1G to 4G get labels; the 5G line lies exactly at the top edge.
            for (int i = 1; i < MAX_SCALE; i++) {
                // Ascent is negative, so this moves the baseline down by a third of the text
                // height and the label sits on its line.
                canvas.drawText(i + "G", mWidth - 10, mHeight - i * mx - fm.ascent / 3, p);
            }
        }

        /**
         * Pinta el gráfico en pantalla. Si es el último punto, empieza a dibujar desde el principio.
         *
         * @see View#onDraw(Canvas)
         */
        @Override
        protected void onDraw(Canvas canvas) {

            // añade el canvas montado
            synchronized (this) {

                // si hay bitmap, lo dibuja sobre el canvas
                if (mBitmap != null) {

                    // si estamos en la última posición. Entonces empieza a dibujar desde el principio
                    if (mLastX >= mMaxX) {
                        // Wrapping clears the bitmap to white, which erases the old trace before
                        // drawing restarts at x = 0.
                        mLastX = 0;
                        drawFixedElements();
                    }

                    // dibuja el bitmap sobre el canvas
                    canvas.drawBitmap(mBitmap, 0, 0, null);
                }
            }
        }

        /**
         * Procesa una nueva lectura de sensor: cuenta las sacudidas y añade el punto al gráfico
         */
        @Override
        public void onSensorChanged(SensorEvent event) {

            // actualiza el gráfico
            synchronized (this) {

                // si hay bitmap que dibujar
                if (mBitmap != null) {

                    Canvas canvas = mCanvas;
                    Paint paint = mPaint;

                    // si el gráfico está dibujándose
                    if (mStarted) {

                        // desplaza el eje el ancho indicado
                        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                            // Each accelerometer sample moves the trace mSpeed pixels to the
                            // right; magnetic samples do not move it.
                            mLastX += mSpeed;
                            float newX = mLastX + mSpeed;

                            // desplazamiento en mLastValues según el tipo de sensor
                            int j = (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) ? 1 : 0;
                            float v = 0;

                            // suma de cuadrados de las componentes
                            for (int i = 0; i < 3; i++) {
                                v += Math.pow(event.values[i], 2);
                                mLastValues[i + j * 3] = event.values[i];
                            }

                            // módulo del vector
                            v = (float) Math.sqrt(v);

                            // acumula la fuerza como sumatorio de todos los valores absolutos
                            wankBean.addForce(v);

                            // obtiene el gráfico
                            v = v * mScale;
                            if (v < 0) v = 0;
                            else {

                                // establece el vector actual como el producto vectorial del campo magnético y del acelerómetro
                                Vector actual = mLastMagnetic.cross(new Vector(event.values[0], event.values[1], event.values[2]));

                                // si no hay cambios de ángulo (entonces obtiene el actual)
                                if (null == mLastAngleChange) {
                                    mLastAngleChange = actual;

                                } else {

                                    // si es una sacudida
                                    if (actual.cos(mLastAngleChange) < SHAKE_THRESHOLD) {

                                        wankBean.addHalfShake();

                                        mLastAngleChange = actual;

                                        // reproduce el sonido si se ha elegido uno
                                        if (soundEnabled) {

                                            // reproduce el sonido de sacudida completo
                                            sacudidaCompleta = !sacudidaCompleta;
                                            // The flag starts true, so the first half shake only
                                            // flips it. The sound plays on every second half
                                            // shake, once per full shake.
                                            if (sacudidaCompleta) {
                                                shakePlayer.play(EnjoingActivity.this, Uri.parse("android.resource://me.mga.parquimetro/" + fxSound), false, AudioManager.STREAM_MUSIC);
                                            }
                                        }
                                    }
                                }
                            }

                            // color de la línea
                            paint.setColor(Color.argb(0xC0, 0xFF, 0x40, 0x40));

                            // obtiene el punto del gráfico
                            canvas.drawLine(mLastX, mHeight - mLastGraphicValue, newX, mHeight - v, paint);
                            // The next segment starts from this height.
                            mLastGraphicValue = v;
                        }

                        // si se produce una nueva lectura del campo magnético
                        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                            // Keeps the latest field for the next cross product, whatever order
                            // the sensors report in.
                            mLastMagnetic = new Vector(event.values[0], event.values[1], event.values[2]);
                        }

                    } else {

                        // Before sampling starts, readings are only stored and nothing is drawn.
                        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                            firstMagnitudeValues = new Vector(event.values[0], event.values[1], event.values[2]);
                            mLastMagnetic = new Vector(event.values[0], event.values[1], event.values[2]);
                        } else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                            firstAccelerometerValues = new Vector(event.values[0], event.values[1], event.values[2]);
                        }

                        if (firstAccelerometerValues != null && firstMagnitudeValues != null) {
                            // si se han obtenido ambos, se ha empezado el muestreo
                            mStarted = true;
                        }
                    }

                    // repinta la vista
                    invalidate();
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }
}
