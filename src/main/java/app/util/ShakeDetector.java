/*
 * Detects phone shakes from accelerometer readings and notifies an OnShakeListener. The
 * constructor looks up the default accelerometer. startListening and stopListening register and
 * unregister this object with the SensorManager, so callers pair them with their own lifecycle.
 * onSensorChanged counts readings above a force threshold and fires the listener at most once per
 * second.
 */
package app.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Phone Shake Detector using the accelerometer.
 */
public class ShakeDetector implements SensorEventListener {

    public OnShakeListener listener;
    public Sensor accelerometer;
    public SensorManager sensorManager;

    public int shakeCount = 0;

    public long lastShakeTime = 0;

    public ShakeDetector(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    public void startListening() {
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void stopListening() {
        sensorManager.unregisterListener(this);
    }

    public void setListener(OnShakeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Fetch the x, y, z values of the accelerometer sensor.
        float x = sensorEvent.values[0];
        float y = sensorEvent.values[1];
        float z = sensorEvent.values[2];

        // |가속도의 크기-중력가속도| => 힘
        double pow = Math.pow(x, 2) + Math.pow(y, 2) + Math.pow(z, 2);
        double g = Math.sqrt(pow);
        // Subtracting Earth gravity (about 9.81) leaves the change from rest. For example, a
        // reading of (0, 0, 27) gives about 17.19, which is above 17 and counts as a shake.
        double gForce = Math.abs(g - SensorManager.GRAVITY_EARTH);

        float shakeValue = 17.00f;

        if (gForce > shakeValue) {
            shakeCount++;

            long currentTime = System.currentTimeMillis();

            // Firing needs at least two strong readings and more than 1000 ms since the last
            // firing. The count is not reset when the time test fails, so the first strong reading
            // after the window fires at once. Without a listener, readings keep adding to the
            // count.
            if (listener != null && shakeCount >= 2 && ((currentTime - lastShakeTime) > 1000)) {
                lastShakeTime = currentTime;

                listener.onShake();

                shakeCount = 0;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    public interface OnShakeListener {
        void onShake();
    }
}
