/*
 * Turns accelerometer and magnetometer readings into a compass heading in degrees. start registers
 * this listener for both sensors at UI rate, and stop removes it. Each reading is low-pass
 * filtered into mGravity or mGeomagnetic, and the rotation matrix built from both arrays yields an
 * azimuth normalised to the range 0 to 360. The heading is stored for getAzimuth and passed to the
 * listener set through setCompassListener whenever it differs from the last one. Each sensor
 * update is processed under a lock on this instance.
 */
package com.misalia.messefrankfurt.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.widget.ImageView;

public class Compass implements SensorEventListener {

	private static final String TAG = Compass.class.getSimpleName();

	private final SensorManager sensorManager;
	private final Sensor gsensor;
	private final Sensor msensor;

	/**
	 * Filtered vectors start at zero and approach the real readings only over many events; until
	 * then getRotationMatrix may report failure and no heading is produced.
	 */
	private final float[] mGravity = new float[3];
	private final float[] mGeomagnetic = new float[3];
	private float azimuth = 0f;
	private float lastAzimuth = 0f;

	public ImageView arrowView = null;

	private CompassListener compassListener;

	public interface CompassListener {
		public void onAzimutChanged(float azimuth);
	}

	public Compass(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		gsensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		msensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
	}

	public void start() {
		sensorManager.registerListener(this, gsensor, SensorManager.SENSOR_DELAY_UI);
		sensorManager.registerListener(this, msensor, SensorManager.SENSOR_DELAY_UI);
	}

	public void stop() {
		// A single call removes this listener from both sensors.
		sensorManager.unregisterListener(this);
	}

	public float getAzimuth() {
		return azimuth;
	}

	@Override
	public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
		/* Does nothing. */
	}

	@Override
	public void onSensorChanged(final SensorEvent event) {
		// Each new reading contributes 3 percent: from 0 with readings of 10, the filtered value
		// goes to 0.3, then 0.591.
		final float alpha = 0.97f;

		// Both filters and the azimuth fields are updated together under this lock.
		synchronized (this) {
			/* Gravity. */
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				mGravity[0] = alpha * mGravity[0] + (1 - alpha) * event.values[0];
				mGravity[1] = alpha * mGravity[1] + (1 - alpha) * event.values[1];
				mGravity[2] = alpha * mGravity[2] + (1 - alpha) * event.values[2];
			}

			/* Magnetic field. */
			if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
				mGeomagnetic[0] = alpha * mGeomagnetic[0] + (1 - alpha) * event.values[0];
				mGeomagnetic[1] = alpha * mGeomagnetic[1] + (1 - alpha) * event.values[1];
				mGeomagnetic[2] = alpha * mGeomagnetic[2] + (1 - alpha) * event.values[2];
			}

			final float[] Rr = new float[9];
			final float[] I = new float[9];

			/* Obtain the rotation matrix. */
			final boolean success = SensorManager.getRotationMatrix(Rr, I, mGravity, mGeomagnetic);

			/* Get the orientation of the device. */
			if (success) {
				final float[] orientation = new float[3];
				// orientation[0] is the azimuth in radians, from −π to π. After conversion to
				// degrees, adding 360 and taking the remainder maps −90 to 270 and leaves 45 as
				// 45.
				SensorManager.getOrientation(Rr, orientation);

				/* Azimut. */
				azimuth = (float) Math.toDegrees(orientation[0]);

				/* Angle normalization. */
				azimuth = (azimuth + 360) % 360;

				/* Notifies the listener only if the azimuth changed. */
				if (azimuth != lastAzimuth) {
					// The comparison is exact, so even a tiny filtered change notifies the
					// listener.
					lastAzimuth = azimuth;

					if (compassListener != null) {
						compassListener.onAzimutChanged(azimuth);
					}
				}
			}
		}
	}

	public void setCompassListener(CompassListener compassListener) {
		this.compassListener = compassListener;
	}
}
