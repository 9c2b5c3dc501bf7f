package com.obtedor.screenrecorder.model.recoder;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Shake detector on the accelerometer. A reading whose force exceeds SHAKE_THRESHOLD times
 * gravity counts as a shake; the phone at rest reads 1.
 */
public class Shake implements SensorEventListener {
    private static final float SHAKE_THRESHOLD = 2.5f;

    private final ShakeListener listener;

    public interface ShakeListener {
        void hearShake();
    }

    public Shake(ShakeListener listener) {
        this.listener = listener;
    }

    /**
     * Without an accelerometer nothing is registered and hearShake never comes.
     */
    public void start(SensorManager sensorManager) {
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0] / SensorManager.GRAVITY_EARTH;
        float y = event.values[1] / SensorManager.GRAVITY_EARTH;
        float z = event.values[2] / SensorManager.GRAVITY_EARTH;
        if (Math.sqrt(x * x + y * y + z * z) > SHAKE_THRESHOLD) {
            listener.hearShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
