/*
 * Turns accelerometer readings into a screen orientation and calls the registered listener only
 * when that orientation differs from the last one, starting from portrait.
 */
package io.agora.openlive.activities;

import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class OrientationListener implements SensorEventListener {

    private OnOrientationChangeListener mListener;
    private int mOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

    public OrientationListener(OnOrientationChangeListener listener){
        this.mListener = listener;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                break;
            default:
                return;
        }
        float ax = event.values[SensorManager.DATA_X];
        float ay = event.values[SensorManager.DATA_Y];
        float az = event.values[SensorManager.DATA_Z];
        // The tilt angle comes from the x and y parts of gravity: cos is y over their length, and
        // a negative x mirrors the angle into the π to 2π range. Upright (ax 0, ay 9.8) gives 0
        // and portrait; ax 9.8 gives π/2 and landscape; ax -9.8 gives 3π/2 and reverse landscape.
        double cos = ay / Math.sqrt(ax * ax + ay * ay);
        // keep the value inside acos' domain
        if (cos > 1.0) {
            cos = 1.0;
        } else if (cos < -1.0) {
            cos = -1.0;
        }
        double rad = Math.acos(cos);
        if (ax < 0) {
            rad = 2 * Math.PI - rad;
        }
        final double PI = Math.PI;
        int newOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        // A z reading beyond ±8 means the device lies mostly flat, so the angle is ignored. If ax
        // and ay are both 0 while z is in range, rad is NaN, every test fails, and portrait is
        // kept.
        if (!(az <= 8 && az >= -8)) {
            newOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        } else if (rad < PI / 4 || rad >= 7 * PI / 4) {
            newOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if (rad >= PI / 4 && rad < 3 * PI / 4) {
            newOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else if (rad >= 3 * PI / 4 && rad < 5 * PI / 4) {
            newOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        } else if (rad >= 5 * PI / 4 && rad < 7 * PI / 4) {
            newOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        }
        // A repeated orientation is dropped, so the first portrait reading fires nothing.
        if (mOrientation != newOrientation) {
            if (mListener != null) {
                mListener.orientationChanged(newOrientation);
            }
            mOrientation = newOrientation;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }


    public interface OnOrientationChangeListener {

        /**
         *
         * @param orientation  -1 when the device lies flat, otherwise 1, 0, 9 or 8 depending on the tilt direction
         */
        void orientationChanged(int orientation);

    }
}
