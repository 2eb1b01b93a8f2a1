/*
 * Tests the touch tracker against a local Receiver. Each test resets the singleton, enables "td"
 * in the static feature state and sets the tracker up uncompressed. Gestures arrive as synthetic
 * motion events under a pairing id. The tests check when uploads happen, what batches and events
 * look like, how the event and batch limits stop recording, and whether the pending timeout is
 * cancelled.
 */
package telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import java.util.Collections;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TouchTrackerTest {
    private Receiver receiver;
    private TouchTracker tracker;

    @Before
    public void setUp() throws Exception {
        receiver = new Receiver();
        TelemetryModule.featureState = new RampConfig(Set.of("td"), Collections.<String>emptySet());
        TouchTracker.sInstance = null;
        tracker = TouchTracker.getInstance();
        setup(false);
    }

    @After
    public void tearDown() {
        // Cancelling the timer stops any pending timeout from firing after the test ends.
        tracker.timer.cancel();
        receiver.stop();
    }

    private void setup(boolean compressed) {
        // The feature state compresses nothing, so any compression here comes only from the ramp
        // config's compressed tags.
        tracker.setup(new RampConfig(Set.of("td"), compressed ? Set.of("td") : Collections.<String>emptySet()),
                new MagnesSettings(RuntimeEnvironment.getApplication(), MagnesSettings.Environment.LIVE),
                new Handler(Looper.getMainLooper()));
    }

    private void touch(int action, float x, float y, String pairingId) {
        // Pressure 0.4567 and size 0.25 are the values the first test reads back as FORCE "0.46"
        // and RADIUS "0.25".
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0.4567f, 0.25f, 0, 1, 1, 0, 0);
        tracker.onTouch(event, pairingId);
        event.recycle();
    }

    private void tap(String pairingId) {
        touch(MotionEvent.ACTION_DOWN, 5, 5, pairingId);
        touch(MotionEvent.ACTION_UP, 5, 5, pairingId);
    }

    @Test
    public void gesturesUploadAsBatchesWhenANewPairingIdArrives() throws Exception {
        touch(MotionEvent.ACTION_DOWN, 10.4f, 20.6f, "first");
        touch(MotionEvent.ACTION_MOVE, 11f, 21f, "first");
        touch(MotionEvent.ACTION_UP, 12f, 22f, "first");
        tap("first");
        // A down event under a new pairing id uploads the two batches of "first": the three-event
        // gesture and the two-event tap.
        touch(MotionEvent.ACTION_DOWN, 1, 1, "second");

        JSONObject upload = receiver.next(10);
        assertEquals("first", upload.getString("pairing_id"));
        assertFalse(upload.getBoolean("compressed"));
        JSONArray batches = upload.getJSONArray("td");
        assertEquals(2, batches.length());
        JSONObject gesture = batches.getJSONObject(0);
        assertTrue(gesture.has("START_TIME") && gesture.has("END_TIME"));
        assertEquals(3, gesture.getJSONArray("TOUCH_EVENT").length());
        JSONObject down = gesture.getJSONArray("TOUCH_EVENT").getJSONObject(0);
        // Values are stored as strings: x 10.4 reads back as "10" and y 20.6 as "21", rounded to
        // whole numbers.
        assertEquals("10", down.getString("TOUCH_LOCATION_X"));
        assertEquals("21", down.getString("TOUCH_LOCATION_Y"));
        assertEquals("0.46", down.getString("FORCE"));
        assertEquals("0.25", down.getString("RADIUS"));
    }

    @Test
    public void compressedWhenTheRampConfigSaysSo() throws Exception {
        setup(true);
        tap("first");
        tap("second");

        JSONObject upload = receiver.next(10);
        assertTrue(upload.getBoolean("compressed"));
        // The Receiver has already decoded the td string, so the first batch reads as a plain
        // array holding the tap's two events.
        assertEquals(2, upload.getJSONArray("td").getJSONObject(0).getJSONArray("TOUCH_EVENT").length());
    }

    @Test
    public void eventLimitEndsTheGestureAndStopsRecording() throws Exception {
        touch(MotionEvent.ACTION_DOWN, 1, 1, "first");
        // One down plus 199 moves reaches the 200-event limit with no up event.
        for (int i = 1; i < Constants.TouchParam.MAXIMUM_EVENT_COUNT.intValue(); i++) {
            touch(MotionEvent.ACTION_MOVE, i, i, "first");
        }
        assertFalse(tracker.recording);

        JSONObject gesture = receiver.next(10).getJSONArray("td").getJSONObject(0);
        assertTrue(gesture.has("END_TIME"));
        assertEquals(Constants.TouchParam.MAXIMUM_EVENT_COUNT.intValue(), gesture.getJSONArray("TOUCH_EVENT").length());

        // Recording resumes under a new pairing id, and "second" uploads once "third" arrives.
        tap("second");
        tap("third");
        assertEquals("second", receiver.next(10).getString("pairing_id"));
    }

    @Test
    public void aNewPairingIdCancelsThePendingTimeout() {
        tap("first");
        Timer timeout = tracker.timer;
        tap("second");
        // A cancelled Timer refuses new tasks with IllegalStateException, which shows that the new
        // pairing id cancelled the old timer.
        assertThrows(IllegalStateException.class, () -> timeout.schedule(new TimerTask() {
            public void run() {
            }
        }, 1));
    }

    @Test
    public void batchLimitStopsRecordingAndUploadsTheFullBatches() throws Exception {
        // The loop runs 21 taps, one past the 20-batch limit.
        for (int i = 0; i <= Constants.TouchParam.MAXIMUM_TOUCH_COUNT.intValue(); i++) {
            tap("first");
        }
        assertFalse(tracker.recording);
        assertEquals(Constants.TouchParam.MAXIMUM_TOUCH_COUNT.intValue(), receiver.next(10).getJSONArray("td").length());
    }

    @Test
    public void nothingIsRecordedWhenCollectionIsNotAllowed() throws Exception {
        TelemetryModule.featureState = new RampConfig(Collections.<String>emptySet(), Collections.<String>emptySet());
        tap("first");
        tap("second");
        // An event count of 0 shows that the gate blocked recording, not just the upload.
        assertEquals(0, tracker.eventCount);
        assertNull(receiver.next(1));
    }
}
