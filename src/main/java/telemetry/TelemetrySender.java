/*
 * Records readings from one type of sensor. start registers this listener, onSensorChanged appends
 * each reading as a JSON array, and getData returns the sensor type with every reading gathered so
 * far. Readings only grow; nothing here clears them.
 */
package telemetry;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listens, once started, to the device's default sensor of one type and keeps its readings.
 */
public class TelemetrySender implements SensorEventListener {
    private final SensorManager sensorManager;
    private final Handler handler;
    private final int sensorType;
    /**
     * Guarded by this object's lock, since readings arrive on the handler's thread while getData
     * may run on another.
     */
    private final List<JSONArray> readings = new ArrayList<JSONArray>();

    public TelemetrySender(Context context, Handler handler, int sensorType) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.handler = handler;
        this.sensorType = sensorType;
    }

    /** Listener callbacks come on the handler's thread. */
    public void start() {
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(sensorType),
                SensorManager.SENSOR_DELAY_NORMAL, handler);
    }

    /** The sensor type and the readings so far, each a time in ns followed by the sensor's values. */
    public synchronized JSONObject getData() {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("type", sensorType);
        data.put("readings", new JSONArray(readings));
        return new JSONObject(data);
    }

    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        // A reading of {1, 2, 3} at timestamp t becomes [t, 1, 2, 3], so the sensor's third value
        // sits at index 3.
        JSONArray reading = new JSONArray().put(event.timestamp);
        for (float value : event.values) {
            reading.put(Float.valueOf(value));
        }
        readings.add(reading);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
