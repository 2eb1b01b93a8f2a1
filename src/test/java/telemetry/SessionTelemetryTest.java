/*
 * Tests the session module against a local Receiver with three shadow sensors. Each test gets a
 * fresh singleton, initialized with a one-second delay, started with flags for each sensor and fed
 * one reading of {1, 2, 3} on every sensor. The tests then wait up to ten seconds for the upload
 * and check which senders were built and whose readings were sent.
 */
package telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

import java.util.Collection;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class SessionTelemetryTest {
    private Receiver receiver;
    private ShadowSensorManager sensors;
    private SessionTelemetry session;

    @Before
    public void setUp() throws Exception {
        receiver = new Receiver();
        sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD}) {
            sensors.addSensor(ShadowSensor.newInstance(type));
        }
        // Clearing the singleton keeps senders and readings from an earlier test out of this one.
        SessionTelemetry.sInstance = null;
        session = SessionTelemetry.getInstance();
    }

    @After
    public void tearDown() {
        receiver.stop();
    }

    private void startSending(Collection<Integer> variables, boolean gyroscope) throws Exception {
        MagnesSettings settings = new MagnesSettings(RuntimeEnvironment.getApplication(), MagnesSettings.Environment.LIVE);
        session.initialize(new RemoteConfig(variables, 1), new Handler(Looper.getMainLooper()), settings);
        session.startSending(settings, "pair", new JSONObject().put("AC", true).put("GY", gyroscope).put("MG", true));
        // Every registered sensor, the gyroscope included, gets a reading, so an entry missing
        // from the upload comes from the flags or the remote config and not from a lack of data.
        for (Sensor sensor : sensors.getSensorList(Sensor.TYPE_ALL)) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {1, 2, 3}).build(), sensor);
        }
    }

    @Test
    public void flaggedSendersUploadTheirReadingsTogetherAfterTheDelay() throws Exception {
        startSending(Set.of(96, 97, 102), false);

        // next returns null on timeout, so a missing upload fails here as a NullPointerException.
        JSONObject upload = receiver.next(10);
        assertEquals("pair", upload.getString("pairing_id"));
        JSONArray data = upload.getJSONArray("s");
        assertEquals(2, data.length());
        assertEquals(Sensor.TYPE_ACCELEROMETER, data.getJSONObject(0).getInt("type"));
        // Entries come accelerometer first, then magnetic field; the gyroscope, flagged false, is
        // absent.
        assertEquals(Sensor.TYPE_MAGNETIC_FIELD, data.getJSONObject(1).getInt("type"));
        JSONArray reading = data.getJSONObject(0).getJSONArray("readings").getJSONArray(0);
        // Index 0 is the timestamp, so index 3 holds the third value, 3.0.
        assertEquals(3.0, reading.getDouble(3), 0);

        // Starting again with the stored settings and flags should produce a second upload with
        // the same two senders.
        session.startSending(session.settings, "pair", session.config);
        assertEquals(2, receiver.next(10).getJSONArray("s").length());
    }

    @Test
    public void aVariableTheRemoteConfigDisablesBuildsNoSender() throws Exception {
        startSending(Set.of(96), true);

        // With only 96 enabled, neither sender is built, even though both flags ask for it.
        assertNull(session.gyroscopeSender);
        assertNull(session.magneticFieldSender);
        JSONArray data = receiver.next(10).getJSONArray("s");
        assertEquals(1, data.length());
        assertEquals(Sensor.TYPE_ACCELEROMETER, data.getJSONObject(0).getInt("type"));
    }
}
