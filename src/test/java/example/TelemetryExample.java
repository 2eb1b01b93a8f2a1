/*
 * Drives the touch, typing and session modules in turn from one Robolectric test, the way an app
 * would. It sets the static feature state before any module runs, because every module's
 * collection gate reads it. It then feeds each module synthetic events, and their uploads go out
 * on background threads. The final sleep gives those threads time to post before the test ends.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import telemetry.MagnesSettings;
import telemetry.RampConfig;
import telemetry.RemoteConfig;
import telemetry.SessionTelemetry;
import telemetry.TelemetryModule;
import telemetry.TouchTracker;
import telemetry.TypingTracker;

/**
 * The app's part, with Robolectric as the host: it builds the settings and configs and a Handler
 * on the main looper, hands them to the three modules and feeds them touches, typing and sensor
 * readings. Run it against the stand-in collector (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class TelemetryExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MagnesSettings settings = new MagnesSettings(activity, MagnesSettings.Environment.LIVE);
        Handler handler = new Handler(Looper.getMainLooper());
        // "td" uploads compressed by the ramp config, "s" by the app's feature state; "ts" goes plain.
        RampConfig rampConfig = new RampConfig(Set.of("td", "ts"), Set.of("td"));
        // Replacing this shared static affects every module for the rest of the process.
        TelemetryModule.featureState = new RampConfig(Set.of("td", "ts"), Set.of("s"));

        touch(rampConfig, settings, handler);
        typing(activity, rampConfig, settings, handler);
        session(activity, settings, handler);
        // Uploads run on threads of their own.
        Thread.sleep(2000);
    }

    private void touch(RampConfig rampConfig, MagnesSettings settings, Handler handler) {
        TouchTracker tracker = TouchTracker.getInstance();
        tracker.setup(rampConfig, settings, handler);
        // Two gestures of down, move and up, the second shifted 50 to the right: x runs 100.4,
        // 110.4, 120.4, then 150.4, 160.4, 170.4.
        for (int gesture = 0; gesture < 2; gesture++) {
            float x = 100.4f + 50 * gesture;
            touch(tracker, MotionEvent.ACTION_DOWN, x, 200.6f, 0.4567f, "pairing-1");
            touch(tracker, MotionEvent.ACTION_MOVE, x + 10, 210.2f, 0.52f, "pairing-1");
            touch(tracker, MotionEvent.ACTION_UP, x + 20, 220.7f, 0.31f, "pairing-1");
        }
        // A new pairing id uploads the first one's batches.
        touch(tracker, MotionEvent.ACTION_DOWN, 10, 10, 0.5f, "pairing-2");
    }

    private void touch(TouchTracker tracker, int action, float x, float y, float pressure, String pairingId) {
        // After the action come x, y, pressure and size, then meta state 0, x and y precision 1,
        // device 0 and edge flags 0; the touch tests read pressure back as FORCE and size as
        // RADIUS.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, pressure, 0.125f, 0, 1, 1, 0, 0);
        tracker.onTouch(event, pairingId);
        // Recycling returns the event to the pool, so the tracker must take what it needs during
        // onTouch.
        event.recycle();
    }

    private void typing(Activity activity, RampConfig rampConfig, MagnesSettings settings, Handler handler) throws Exception {
        EditText name = new EditText(activity);
        EditText email = new EditText(activity);
        LinearLayout layout = new LinearLayout(activity);
        layout.addView(name);
        layout.addView(email);
        activity.setContentView(layout);

        TypingTracker tracker = TypingTracker.getInstance();
        tracker.setup(rampConfig, settings, handler);
        // The tracker's own focus listener watches the first field.
        tracker.track(name, "name", "pairing-1", activity, false);
        name.requestFocus();
        // Typing "a", "n", "n" and then deleting index 2 to 3 leaves "an". The typing test records
        // such a one-character deletion as a backspace with a negative flight time. The next call
        // appends eight characters in one edit.
        type(name, "a", "n", "n");
        name.getText().delete(2, 3);
        type(name, "ie smith");
        // Focus moves on: the first field uploads.
        email.requestFocus();

        // The app keeps its own focus listener on the second field and forwards its changes.
        tracker.track(email, "email", "pairing-1", activity, true);
        tracker.onFocusChanged("email", "pairing-1", true);
        type(email, "a", "@", "b");
        tracker.onFocusChanged("email", "pairing-1", false);
    }

    private void type(EditText field, String... keys) throws InterruptedException {
        for (String key : keys) {
            // The 120 ms pause before each key makes every flight time a measurable positive
            // interval.
            Thread.sleep(120);
            field.getText().append(key);
        }
    }

    private void session(Activity activity, MagnesSettings settings, Handler handler) throws Exception {
        // Robolectric's sensor manager stands in for the device's sensors.
        ShadowSensorManager sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        int[] types = {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD};
        for (int type : types) {
            sensors.addSensor(ShadowSensor.newInstance(type));
        }
        SessionTelemetry session = SessionTelemetry.getInstance();
        // Enables variables 96, 97 and 102 with a 2 second delay. The flags switch the gyroscope
        // off, so, as the session test expects, only accelerometer and magnetic field data should
        // upload.
        session.initialize(new RemoteConfig(Set.of(96, 97, 102), 2), handler, settings);
        session.startSending(settings, "pairing-1", new JSONObject().put("AC", true).put("GY", false).put("MG", true));
        for (int reading = 0; reading < 3; reading++) {
            for (int type : types) {
                Sensor sensor = sensors.getSensorList(type).get(0);
                // Three rounds for each sensor: round 2 on the accelerometer, type 1, sends {0.2,
                // 9.8, -0.5} at timestamp 2,000,000 ns.
                float[] values = {0.1f * reading, 9.8f, -0.5f * type};
                sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values)
                        .setTimestamp(1000000L * reading).build(), sensor);
            }
        }
        // Waits past the 2 second delay so the session upload starts before the method returns.
        Thread.sleep(3000);
    }
}
