/*
 * Counts steps for the whole process. init creates the single instance, and startListening
 * registers a listener on the step detector sensor. Each detector event adds one to an in-memory
 * total read through getStepCount. stopListening unregisters and forgets the sensor so listening
 * can start again; the total is never reset.
 */
package se.melroro.common.misc;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class StepCounter {

    private static final Logging.Logger log = new Logging.Logger("Melroro.StepCounter");
    private static StepCounter instance;

    private final Context context;

    private SensorManager sensorManager;
    private Sensor stepSensor;
    private int stepCount;

    private StepCounter(Context context) {
        this.context = context;
    }

    /**
     * Replaces any earlier instance; getInstance returns null until init has run.
     */
    public static void init(Context context) {
        instance = new StepCounter(context);
    }

    public static StepCounter getInstance() {
        return instance;
    }

    public int getStepCount() {
        return stepCount;
    }

    private SensorEventListener listener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            log.debug("Step!");
            stepCount++;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {
        }
    };

    /**
     * Also stores the sensor manager and sensor it looks up; stopListening later checks these
     * fields.
     */
    public boolean hasStepSensor() {
        sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);

        if (sensorManager != null) {
            stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);

            return (stepSensor != null);
        }

        return false;
    }

    public boolean startListening() {
        sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);

            if (stepSensor != null) {
                // SENSOR_DELAY_UI is the suggested delivery rate. Without a Handler argument,
                // events are delivered on the main thread.
                sensorManager.registerListener(listener, stepSensor, SensorManager.SENSOR_DELAY_UI);
                log.debug("Step detector sensor listener registered");
                return true;
            } else {
                log.warn("No step detector found");
            }
        } else {
            log.warn("No sensor manager found");
        }

        return false;

    }

    public void stopListening() {
        if (sensorManager != null) {
            if (stepSensor != null) {
                sensorManager.unregisterListener(listener);
                log.debug("Step detector sensor listener unregistered");
                stepSensor = null;
            }

            sensorManager = null;
        }
    }
}
