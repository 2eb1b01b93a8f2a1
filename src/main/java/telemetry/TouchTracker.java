/*
 * Records touch gestures for a pairing id and uploads them in batches. onTouch filters events by
 * recording state, pairing id and ramp config, starts a new session when the id changes, and turns
 * down, move and up actions into TouchEvent snapshots whose start time is set only on down and end
 * time only on up. recordEvent appends each snapshot as a JSON point; an end time makes
 * commitTouch move the points and times into pendingBatches. Recording stops and flush uploads the
 * batches as a "td" payload when the event or batch limit is reached, or when a timer started by
 * the first touch-down expires. Until setup supplies a ramp config, onTouch ignores every event.
 */
package telemetry;

import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;

import java.util.Timer;
import java.util.TimerTask;

import logging.Logger;
import network.UploadTask;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import telemetry.Constants.TouchParam;

public class TouchTracker extends TelemetryModule {

    /**
     * Holds the start and end times of the touch in progress; commitTouch adds its point list and
     * queues it.
     */
    public JSONObject currentEvent = new JSONObject();
    /**
     * JSON points recorded since the last commit.
     */
    public JSONArray touchEvents = new JSONArray();
    /**
     * Committed touches waiting for flush.
     */
    public JSONArray pendingBatches = new JSONArray();
    /**
     * Set by flush and cleared only by reset; stopRecording and reset flush only while it is
     * false, so between resets they upload at most once.
     */
    public boolean flushed = false;
    /**
     * Number of touch-downs in this session; reset uses a nonzero value to tell that a timer was
     * scheduled.
     */
    public int touchCount = 0;
    public boolean timerRunning = false;
    /**
     * Once false, onTouch drops further events for the same pairing id until a different id
     * arrives.
     */
    public boolean recording = true;
    /**
     * Events recorded in this session, compared against MAXIMUM_EVENT_COUNT.
     */
    public int eventCount = 0;
    public String pairingId = "";
    public static TouchTracker sInstance;
    public Timer timer = new Timer();
    public Handler handler;
    public RampConfig rampConfig;
    public MagnesSettings settings;

    public static synchronized TouchTracker getInstance() {
        if (sInstance == null) {
            sInstance = new TouchTracker();
        }
        return sInstance;
    }

    public void setup(RampConfig rampConfig, MagnesSettings settings, Handler handler) {
        this.rampConfig = rampConfig;
        this.settings = settings;
        this.handler = handler;
    }

    @Override
    public JSONObject buildPayload(MagnesSettings settings, RampConfig rampConfig, RemoteConfig remoteConfig) {
        return null;
    }

    @Override
    public void onVariableChanged(int variable, MagnesSettings settings) {
    }

    /**
     * Synchronized so it shares the tracker lock with the timeout task.
     */
    public synchronized void onTouch(MotionEvent event, final String pairingId) {
        // A stopped recording starts again with a new pairingId.
        if ((!recording && this.pairingId.equals(pairingId)) || pairingId == null || pairingId.isEmpty() || event == null) {
            return;
        }

        if(rampConfig == null || !isCollectionAllowed(rampConfig, settings.getEnvironment(), TelemetryModule.featureState, "td", settings.getContext())){
            return;
        }

        // beginSession calls reset before it stores the new id, so any batches left from the
        // previous session are flushed under the old id.
        if (!this.pairingId.equals(pairingId) ) {
            beginSession(pairingId);
        }

        // UNINITIALIZED_TIME marks a time that is not set; a move event keeps both times unset.
        long startTime = TouchParam.UNINITIALIZED_TIME.longValue();
        long endTime = TouchParam.UNINITIALIZED_TIME.longValue();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTime = System.currentTimeMillis();

                // The first down in a session takes touchCount from 0 to 1 and starts the timeout;
                // later downs only increment the count.
                if (++touchCount == 1) {
                    // Handle first instance when touch is recorded
                    scheduleTimeout();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                endTime = System.currentTimeMillis();
                break;
            // Any other masked action, such as a cancel or an extra pointer going down, is neither
            // recorded nor counted.
            default:
                return;
        }
        recordEvent(new TouchEvent(event, startTime, endTime));
    }

    public final void beginSession(String pairingId) {
        reset();
        this.pairingId = pairingId;
    }

    public final void recordEvent(TouchEvent event) {
        try {
            if(event.startTime != TouchParam.UNINITIALIZED_TIME.longValue()) {
                currentEvent.put(TouchParam.START_TIME.toString(), String.valueOf(event.startTime));
            }
            // If no up has arrived and this event will reach the limit (eventCount is
            // MAXIMUM_EVENT_COUNT − 1), an end time is forced so the touch is committed before
            // recording stops.
            if(event.endTime != TouchParam.UNINITIALIZED_TIME.longValue()) {
                currentEvent.put(TouchParam.END_TIME.toString(), String.valueOf(event.endTime));
            } else {
                // endTime not received yet.
                if (eventCount >= TouchParam.MAXIMUM_EVENT_COUNT.intValue() - 1) {
                    // Set up artificial endtime
                    event.endTime = System.currentTimeMillis();
                    currentEvent.put(TouchParam.END_TIME.toString(), String.valueOf(event.endTime));
                }

            }

            touchEvents.put(toJson(event));
            eventCount++;
            // This also fires for a forced end time, so the final touch is committed.
            if (event.endTime != TouchParam.UNINITIALIZED_TIME.longValue()) {
                // touch finished, commit it
                commitTouch();
            }
            // This check runs after the commit, so the last touch is already in pendingBatches
            // when stopRecording flushes.
            if (eventCount >= TouchParam.MAXIMUM_EVENT_COUNT.intValue()) {
                //Limit Reached.
                stopRecording();
            }
        } catch (JSONException e) {
            Logger.log(getClass(), Log.DEBUG, e);
        }
    }

    /**
     * The timeout path uses this method: optString gives an empty string when no end time exists,
     * in which case the current time is filled in before committing.
     */
    public final void finishEventTask(){
        try {
            String endTime = currentEvent.optString(TouchParam.END_TIME.toString());
            if(endTime == null || endTime.isEmpty()) {
                currentEvent.put(TouchParam.END_TIME.toString(), String.valueOf(System.currentTimeMillis()));
            }
            commitTouch();
        } catch (JSONException e) {
            Logger.log(getClass(), Log.DEBUG, e);
        }
    }

    public final void commitTouch() throws JSONException {
        // Once MAXIMUM_TOUCH_COUNT touches are queued, the touch in progress is not added and
        // recording stops.
        if(this.pendingBatches.length() >= TouchParam.MAXIMUM_TOUCH_COUNT.intValue()){
            stopRecording();
            return;
        }
        // A touch with no points is not queued, but its times are still discarded when
        // currentEvent is replaced below.
        if(touchEvents != null && touchEvents.length() > 0) {
            currentEvent.put(TouchParam.TOUCH_EVENT.toString(), copyArray(touchEvents));
            pendingBatches.put(currentEvent);
        }
        touchEvents = new JSONArray();
        currentEvent = new JSONObject();
    }

    public final void stopRecording(){
        recording = false;
        if(!flushed) {
            flush();
        }
    }

    public final void reset() {
        // The first touch down schedules the timeout, so a pending or fired one is cancelled.
        if (touchCount > 0) {
            timer.cancel();
            // a cancelled Timer cannot schedule again
            timer = new Timer();
        }
        timerRunning = false;
        eventCount = 0;
        touchCount = 0;
        recording = true;
        // This flush still uses the previous pairingId, because beginSession assigns the new one
        // only after reset returns.
        if(!flushed) {
            flush();
        }
        touchEvents = new JSONArray();
        // Clears batches committed after an earlier flush, so they do not carry into the new
        // session.
        pendingBatches = new JSONArray();
        // Lets the new session flush once.
        flushed = false;
    }

    public final void flush() {
        // Set even when nothing is queued, so an empty flush also stops a later stopRecording from
        // uploading.
        flushed = true;
        if(pendingBatches == null || pendingBatches.length() == 0){
            return;
        }
        // Clear list and send out.
        try {

            if (pendingBatches.length() > 0) {
                // The queue is copied and emptied before the payload is built, so touches
                // committed afterwards start a fresh batch.
                JSONArray uploadData = copyArray(pendingBatches);
                pendingBatches = new JSONArray();

                // The compression setting is read from rampConfig with the "td" key, and the same
                // flag is passed to UploadTask.
                boolean useCompression = isCompressionEnabledFor(rampConfig, "td");
                JSONObject payload = useCompression ?
                        buildCompressedPayload(pairingId, uploadData, "td") :
                        buildPlainPayload(pairingId, uploadData, "td");

                if (payload != null) {
                    // send to server
                    new UploadTask(Constants.Server.Url.PRODUCTION_JSON_URL, payload, useCompression, settings, handler).send();
                }
            }
        } catch (Exception e) {
            // Failures are logged at debug level and dropped.
            Logger.log(getClass(), Log.DEBUG, e);
        }
    }

    public final void scheduleTimeout() {
        // A one-shot task that runs MAXIMUM_TIME_ALLOWED milliseconds after the first touch-down
        // of the session.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // This runs on the Timer thread, not on the thread that calls onTouch, so both
                // hold the tracker's lock.
                synchronized (TouchTracker.this) {
                    timerRunning = true;
                    // Flush current event
                    finishEventTask();
                    // Terminate recording
                    stopRecording();
                }
            }
        }, TouchParam.MAXIMUM_TIME_ALLOWED.longValue());
    }

    @Override
    public JSONObject getPayload() {
        return null;
    }

    public final JSONObject toJson(TouchEvent event) {
        if (event == null) return null;

        try {
            JSONObject touch = new JSONObject();

            // Format Radius(size) and Force(Pressure)

            if(event.pressure != 0) {
                // A zero pressure is left out of the point rather than sent as 0.
                touch.put(TouchParam.FORCE.toString(), formatNumber(event.pressure));
            }
            // A zero size is left out in the same way.
            if(event.size != 0) {
                touch.put(TouchParam.RADIUS.toString(), formatNumber(event.size));
            }

            // Round off x and y value to whole number
            touch.put(TouchParam.TOUCH_LOCATION_X.toString(), String.valueOf(Math.round(event.rawX)));
            touch.put(TouchParam.TOUCH_LOCATION_Y.toString(), String.valueOf(Math.round(event.rawY)));

            // The pointer count is sent only for multi-touch; one pointer is implied when the key
            // is absent.
            if(event.pointerCount > 1) {
                touch.put(TouchParam.TOUCH_COUNT.toString(), String.valueOf(event.pointerCount));
            }

            return touch;
        } catch (JSONException e) {
            Logger.log(getClass(), Log.DEBUG, e);
        }
        return null;
    }

    public final String formatNumber(float number) {
        // Rounds to steps of 1/MAXIMUM_PRECISION. With a factor of 100, 0.4567 becomes
        // round(45.67) = 46, giving "0.46".
        return String.valueOf(Math.round(number * TouchParam.MAXIMUM_PRECISION.floatValue()) / TouchParam.MAXIMUM_PRECISION.floatValue());
    }

    /**
     * Snapshot of the values the MotionEvent reports without a pointer index, so only the first
     * pointer's position, pressure and size, plus the total pointer count, are kept.
     */
    public class TouchEvent {
        public float pressure;
        public float size;
        public float rawX;
        public float rawY;
        public long startTime;
        public long endTime;
        public int pointerCount;

        public TouchEvent(MotionEvent event, long startTime, long endTime) {
            this.pressure = event.getPressure();
            this.size = event.getSize();
            this.rawX = event.getRawX();
            this.rawY = event.getRawY();
            this.pointerCount = event.getPointerCount();
            this.startTime = startTime;
            this.endTime = endTime;
        }
    }

    /**
     * Creates a shallow copy of JSONArray
     *
     * @param original
     *            JSONArray
     * @return clone of JSONArray
     * */
    public final JSONArray copyArray(JSONArray original) throws JSONException{
        // getJSONObject throws JSONException for any element that is not an object, and the
        // exception passes to the caller.
        JSONArray clone = new JSONArray();
        for (int i = 0; i < original.length(); i++) {
            clone.put(original.getJSONObject(i));
        }
        return clone;
    }
}
