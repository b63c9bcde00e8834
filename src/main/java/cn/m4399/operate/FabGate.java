package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import cn.m4399.operate.provider.OperateSession;

/**
 * The way back for a floating ball the user hid: shaking the device shows it again. It listens
 * while a ball exists; without an accelerometer there is no way back to show in FabHideDialog.
 */
class FabGate implements SensorEventListener {
    /**
     * A shake is an acceleration above this many g.
     */
    private static final float SHAKE_THRESHOLD = 2.7f;

    /**
     * Static, so it reflects the last attach or release of any instance.
     */
    private static boolean enabled;
    private SensorManager sensorManager;

    static boolean isEnabled() {
        return enabled;
    }

    void attach(Activity activity) {
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // A refused registration also leaves the gate disabled.
        enabled = sensor != null && sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
    }

    void release() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        enabled = false;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Dividing by g makes a device at rest about 1.0, for example (0, 9.81, 0); 2.7 needs a
        // hard shake.
        float x = event.values[0] / SensorManager.GRAVITY_EARTH;
        float y = event.values[1] / SensorManager.GRAVITY_EARTH;
        float z = event.values[2] / SensorManager.GRAVITY_EARTH;
        if (Math.sqrt(x * x + y * y + z * z) > SHAKE_THRESHOLD) {
            // This runs on every event above the threshold, so one shake may refresh several
            // times.
            OperateSession.getInstance().getAuthHelper().refreshPopWindow();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
