/*
 * Registers this object with SensorManager for accelerometer, gyroscope and magnetic field at
 * normal delay, and sends each reading to the current Listener by sensor type. Readings only flow
 * after start; stop unregisters this object from all sensors and drops the listener.
 */
package unnamed;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Collects accelerometer, gyroscope and magnetic field readings from Android's SensorManager.
 */
public class SensorCollector implements SensorEventListener {

    public interface Listener {
        void onAccelerometerChanged(float[] values);

        void onGyroscopeChanged(float[] values);

        void onMagneticFieldChanged(float[] values);
    }

    public final SensorManager sensorManager;
    public Listener listener;

    public SensorCollector(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void start(Listener listener) {
        this.listener = listener;
        // A sensor the device lacks gives null and is skipped, so a phone without a gyroscope
        // still reports the other two.
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD}) {
            Sensor sensor = sensorManager.getDefaultSensor(type);
            if (sensor != null) {
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }

    public void stop() {
        sensorManager.unregisterListener(this);
        // Cleared after unregistering, so a reading still in flight reaches the null check and is
        // dropped.
        listener = null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Read once into a local, so a stop between the check and the dispatch can't lead to a
        // call on null.
        Listener current = listener;
        if (current == null) return;
        // Any other sensor type falls through the switch without being reported.
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                current.onAccelerometerChanged(event.values);
                break;
            case Sensor.TYPE_GYROSCOPE:
                current.onGyroscopeChanged(event.values);
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                current.onMagneticFieldChanged(event.values);
                break;
        }
    }

    /**
     * Accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
