/*
 * Tests the typing tracker on one EditText against a local Receiver, with both singletons reset
 * and "ts" enabled uncompressed. Depending on track's last argument, focus comes either from the
 * view itself or through onFocusChanged. The tests edit the field's text directly. They check the
 * recorded flight times, event flags and markers, when an upload happens, and the helpers that
 * compare old and new text.
 */
package telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import telemetry.Constants.TypingEvent;

@RunWith(RobolectricTestRunner.class)
public class TypingTrackerTest {
    private Receiver receiver;
    private TypingTracker tracker;
    private Activity activity;
    private EditText field;

    @Before
    public void setUp() throws Exception {
        receiver = new Receiver();
        TelemetryModule.featureState = new RampConfig(Set.of("ts"), Collections.<String>emptySet());
        TypingTracker.sInstance = null;
        // The flags instance is static as well, so it is cleared with the tracker to keep markers
        // from carrying over between tests.
        TypingTracker.TypingFlags.instance = null;
        tracker = TypingTracker.getInstance();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        field = new EditText(activity);
        activity.setContentView(field);
        tracker.setup(new RampConfig(Set.of("ts"), Collections.<String>emptySet()),
                new MagnesSettings(activity, MagnesSettings.Environment.LIVE), new Handler(Looper.getMainLooper()));
    }

    @After
    public void tearDown() {
        receiver.stop();
    }

    private void type(String text) throws InterruptedException {
        // The 20 ms pause keeps every interval between edits above zero.
        Thread.sleep(20);
        field.getText().append(text);
    }

    @Test
    public void typingUploadsWhenTheFieldLosesFocus() throws Exception {
        tracker.track(field, "email", "pair", activity, false);
        field.requestFocus();
        type("a");
        type("b");
        Thread.sleep(20);
        // Removing "b" is a one-character deletion, recorded as a backspace with a negative flight
        // time.
        field.getText().delete(1, 2);
        field.clearFocus();

        JSONObject upload = receiver.next(10);
        assertEquals("pair", upload.getString("pairing_id"));
        JSONObject result = upload.getJSONArray("ts").getJSONObject(0);
        assertEquals("email", result.getString(TypingEvent.VIEW_ID.toString()));
        JSONArray flightTimes = result.getJSONArray(TypingEvent.FLIGHT_TIME.toString());
        // Two entries: a positive interval for typing, then a negative one for the deletion.
        assertEquals(2, flightTimes.length());
        assertTrue(Long.parseLong(flightTimes.getString(0)) > 0);
        assertTrue(Long.parseLong(flightTimes.getString(1)) < 0);
        JSONObject events = result.getJSONObject(TypingEvent.TELEMETRY_EVENTS.toString());
        assertTrue(events.getBoolean(TypingEvent.REGULAR_TYPING_EVENT.toString()));
        assertTrue(events.getBoolean(TypingEvent.BACKSPACE_EVENT.toString()));
        // The field is no longer tracked once its data has uploaded.
        assertFalse(tracker.isTracked("email"));
    }

    @Test
    public void prefillAutocompleteAndCutAreMarked() {
        tracker.track(field, "email", "pair", activity, true);
        // Text set before focus counts as prefilled. Appending " more" in one edit counts as
        // autocomplete, and deleting indices 9 to 14 removes those five characters as a cut.
        field.setText("prefilled");
        tracker.onFocusChanged("email", "pair", true);
        field.getText().append(" more");
        field.getText().delete(9, 14);

        // Markers are stored among the flight times under their enum names, in the order they
        // occurred.
        assertEquals(Arrays.asList(TypingEvent.PRE_FILLED_EVENT.toString(), TypingEvent.AUTO_COMPLETE_EVENT.toString(),
                TypingEvent.CUT_EVENT.toString()), tracker.flightTimes);
        assertTrue(tracker.flags.prefilled && tracker.flags.autoComplete && tracker.flags.cut);
    }

    @Test
    public void typingAfterAPartialCutRecordsIntervals() throws Exception {
        tracker.track(field, "email", "pair", activity, true);
        tracker.onFocusChanged("email", "pair", true);
        // Appending "abc" and then deleting "ab" add the autocomplete and cut markers, so the
        // interval for "d" is the third entry.
        field.getText().append("abc");
        field.getText().delete(0, 2);
        type("d");

        assertEquals(3, tracker.flightTimes.size());
        assertTrue(Long.parseLong(tracker.flightTimes.get(2)) > 0);
    }

    @Test
    public void addedTextAndCommonPrefix() {
        assertEquals("de", tracker.getAddedText("abc", "abcde"));
        assertEquals("", tracker.getAddedText("abc", "ab"));
        // new String gives an equal but distinct object, so these checks compare content and not
        // identity.
        assertEquals("", tracker.getAddedText("abc", new String("abc")));
        // A null on either side yields the other string.
        assertEquals("x", tracker.getAddedText(null, "x"));
        assertEquals("x", tracker.getAddedText("x", null));
        assertEquals(2, tracker.commonPrefixLength("abc", "abd"));
        assertEquals(TypingTracker.IDENTICAL, tracker.commonPrefixLength("abc", new String("abc")));
        assertEquals(0, tracker.commonPrefixLength(null, "abc"));
    }

    @Test
    public void focusOfAnUntrackedViewIsIgnored() {
        tracker.track(field, "email", "pair", activity, true);
        field.setText("prefilled");
        // A focus change for an untracked id changes nothing: only the prefill marker remains and
        // "email" stays tracked.
        tracker.onFocusChanged("other", "pair", false);

        assertEquals(1, tracker.flightTimes.size());
        assertTrue(tracker.isTracked("email"));
    }

    @Test
    public void nothingIsSentWhenNothingWasTyped() throws Exception {
        tracker.track(field, "email", "pair", activity, true);
        tracker.onFocusChanged("email", "pair", true);
        // Focus in and out with no edits untracks the field but sends no upload.
        tracker.onFocusChanged("email", "pair", false);

        assertFalse(tracker.isTracked("email"));
        assertNull(receiver.next(1));
    }
}
