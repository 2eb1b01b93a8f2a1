package telemetry;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import logging.Logger;
import network.UploadTask;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import telemetry.Constants.TypingEvent;

/**
 * Singleton that watches registered EditText fields. It records the milliseconds between
 * keystrokes plus marker events (cut, autocomplete, prefill) and uploads them under "ts" when a
 * field loses focus. All fields share one interval list, one timestamp and one flag set.
 */
public class TypingTracker extends TelemetryModule {

    public static TypingTracker sInstance;
    /**
     * Returned by commonPrefixLength when the contents are equal. A real prefix length is never
     * negative, so this cannot clash with one.
     */
    public final static int IDENTICAL = -1000000; //any large negative number.
    public final static String EMPTY_TEXT = "";
    public Context context = null;
    /**
     * Holds decimal millisecond intervals and event marker names in arrival order. A negative
     * interval marks one that ended in a deletion.
     */
    public List<String> flightTimes = new ArrayList<String>();
    /**
     * 0 means there is no reference keystroke yet. reset() sets it back to 0.
     */
    public long lastKeyTime = 0;
    public boolean pendingDeletion = false;
    public boolean cutInProgress = false;
    public boolean hasFocus = false;
    /**
     * map of viewId to the tracked EditText associated with it.
     */
    public HashMap <String, EditText> textFields = new HashMap<String, EditText>();

    /**
     * Stores the state of the editText {@link EditText} while tracking focus and keystrokes.
     */
    public TypingFlags flags = TypingFlags.getInstance();
    public Handler handler;
    public RampConfig rampConfig;
    public MagnesSettings settings;

    public static synchronized TypingTracker getInstance() {
        if (sInstance == null) {
            sInstance = new TypingTracker();
        }
        return sInstance;
    }

    public void setup(RampConfig rampConfig, MagnesSettings settings, Handler handler){
        this.rampConfig = rampConfig;
        this.settings = settings;
        this.handler = handler;
    }

    @Override
    public JSONObject getPayload() {
        return null;
    }

    @Override
    public JSONObject buildPayload(MagnesSettings settings, RampConfig rampConfig, RemoteConfig remoteConfig) {
        return null;
    }

    @Override
    public void onVariableChanged(int variable, MagnesSettings settings) {
    }

    /**
     * Sends collected resultset to server.
     */
    public final void sendTelemetry(TypingPayload data) {

        try {
            JSONArray transformed = data.toJson();

            boolean useCompression = isCompressionEnabled("ts");
            JSONObject payload = useCompression ? buildCompressedPayload(data.pairingId, transformed, "ts") : buildPlainPayload(data.pairingId, transformed, "ts");
            if(payload != null) {
                // upload to server
                new UploadTask(Constants.Server.Url.PRODUCTION_JSON_URL, payload, useCompression, settings, handler).send();
            }
        } catch (Exception e) {
            Logger.log(getClass(), Log.DEBUG, e);
        }
    }

    /**
     * Calculates the difference between two Strings
     *
     * @return String delta
     */
    public final String getAddedText(String formerText, String newText) {
        // A null side returns the other string whole, so two nulls return null.
        if (formerText == null)
            return newText;
        if (newText == null)
            return formerText;

        // Example: "abc" then "abcde" gives prefix 3 and delta "de". "abc" then "ab" gives prefix
        // 2 and an empty delta, and identical text also gives an empty delta.
        int index = commonPrefixLength(formerText, newText);
        if (index == IDENTICAL)
            return EMPTY_TEXT;
        return newText.substring(index);
    }

    public void onFocusChanged(final String viewId, final String pairingId, boolean hasFocus){
        if(!isTracked(viewId)){
            return;
        }
        applyFocus(viewId, pairingId, hasFocus);
    }

    public final void applyFocus(final String viewId, final String pairingId, boolean hasFocus){
        // Losing focus sends what was collected, untracks the field and clears shared state. The
        // field must be registered again before it is tracked further.
        if (!hasFocus) {
            this.hasFocus = false;
            flush(viewId, pairingId);
        } else {
            this.hasFocus = true;
        }
    }

    public final boolean isTracked(String viewId){
        return textFields.get(viewId) != null;
    }

    /**
     * Calculates and collects time between key-presses and stores them in a data structure.
     */
    public final void recordInterval() {
        flags.typed = true;
        // The first keystroke only sets the reference time. No interval is stored for it.
        if (lastKeyTime == 0) {
            // record first keypress. diff cannot be calculated without a reference
            lastKeyTime = System.currentTimeMillis();
            // a deletion with no interval before it has nothing to mark
            pendingDeletion = false;
        } else {
            // calculate keypress diff and put value into list
            long now = System.currentTimeMillis();
            long diff = now - lastKeyTime;
            lastKeyTime = now;
            // A pending deletion flips the sign, so 150 ms before a backspace is stored as "-150".
            if(pendingDeletion) {
                diff *= -1;
                pendingDeletion = false;
            }
            // zero intervals are not recorded
            if(diff != 0){
                flightTimes.add(String.valueOf(diff));
            }
        }
    }

    public final void register(String viewId, EditText et) {
        // Registering the same id a second time keeps the first EditText.
        if (textFields.get(viewId) == null) {
            textFields.put(viewId, et);
        }
    }

    public final void untrack(String viewId) {
        if (textFields.get(viewId) != null) {
            textFields.remove(viewId);
        }
    }

    /**
     * Attaches TextWatchers and OnFocusChangeListener to specified EditText
     *
     * @param viewId
     *            EditText identifier
     * @param et
     *            EditText view
     */
    public void track(final EditText et, final String viewId, final String pairingId, Context context, boolean isFocusListenerAvailable) {
        this.context = context;

        // If collection is not allowed for "ts", no watcher or focus listener is attached and the
        // field stays unregistered.
        if(!isCollectionAllowed(rampConfig, settings.getEnvironment(), TelemetryModule.featureState, "ts", settings.getContext())){
            return;
        }

        register(viewId, et);

        // add textwatcher to view
        et.addTextChangedListener(new TextWatcher() {
            // Text as it was before the current change, captured in beforeTextChanged. Each
            // tracked field has its own copy.
            public String currentText = EMPTY_TEXT;

            @Override
            public void onTextChanged(CharSequence charSeqNewText, int start, int before, int count) {
                if (!isTracked(viewId) || charSeqNewText == null)
                    return;

                String newText = charSeqNewText.toString();
                String delta = getAddedText(currentText, newText);

                // The field became empty. After a cut, cutInProgress is only cleared. Otherwise the
                // clock restarts, so the next keystroke is measured from now and no interval is
                // stored.
                if(charSeqNewText.length() == 0){
                    if(cutInProgress){
                        cutInProgress = false;
                    } else {
                        lastKeyTime = System.currentTimeMillis();
                    }
                    return;
                }
                // More than one character added at once is treated as filled in, not typed. A
                // marker is stored instead of an interval.
                if (delta.length() > 1) {
                    if (hasFocus) {
                        // autocomplete event detected
                        flightTimes.add(TypingEvent.AUTO_COMPLETE_EVENT.toString());
                        lastKeyTime = System.currentTimeMillis();
                        flags.autoComplete = true;
                    } else {
                        // triggers whenever the value was set w/o letting user enter data. autocomplete may be involved.
                        if (charSeqNewText != EMPTY_TEXT) {
                            flightTimes.add(TypingEvent.PRE_FILLED_EVENT.toString());
                            flags.prefilled = true;
                        }
                    }
                } else if (!cutInProgress) {
                    // Fewer characters inserted than replaced (for example before 1, count 0)
                    // counts as a deletion.
                    if (before > count) {
                        flags.backspace = true;
                        pendingDeletion = true;
                    }
                    recordInterval();
                } else {
                    // the change that goes with a cut stores no interval
                    cutInProgress = false;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSeqOldText, int start, int count, int after) {
                if (!isTracked(viewId) || charSeqOldText == null)
                    return;
                currentText = charSeqOldText.toString();
                // count is the number of characters about to be replaced and after is the length
                // replacing them. For example, count 5 and after 0 removes 5, which counts as a
                // cut.
                if (count - after > 1) {
                    // cut event detected
                    flightTimes.add(TypingEvent.CUT_EVENT.toString());
                    lastKeyTime = System.currentTimeMillis();
                    flags.cut = true;
                    cutInProgress = true;
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Attach focus listener
        if(!isFocusListenerAvailable){
            et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!isTracked(viewId))
                        return;
                    applyFocus(viewId, pairingId, hasFocus);
                }
            });
        }

    }

    /**
     * Provides common prefix info of two specified CharSequences
     *
     * @return common prefix length, or IDENTICAL if both hold the same text
     */
    public final int commonPrefixLength(CharSequence a, CharSequence b) {
        // same CharSequence given
        if (a == b)
            return IDENTICAL;

        // A null argument returns 0, not IDENTICAL.
        int i = 0;
        if (a != null && b != null) {
            while (i < a.length() && i < b.length() && a.charAt(i) == b.charAt(i)) {
                i++;
            }
            // The loop ran past the end of both strings, so the contents are equal.
            if (i >= b.length() && i >= a.length()) {
                return IDENTICAL;
            }
        }
        return i;
    }

    /**
     * Holds the current state of the EditText {@link EditText}
     */
    public static class TypingFlags {
        public static TypingFlags instance;
        public boolean typed = false;
        public boolean cut = false;
        public boolean autoComplete = false;
        public boolean prefilled = false;
        public boolean backspace = false;

        public static synchronized TypingFlags getInstance() {
            if (instance == null) {
                instance = new TypingFlags();
            }
            return instance;
        }
    }

    /**
     * Resets state of flags.
     *
     * Triggers on click out of current EditText.
     */
    public final void reset() {
        flags.typed = false;
        flags.autoComplete = false;
        flags.cut = false;
        flags.backspace = false;
        flightTimes.clear();
        lastKeyTime = 0;
        cutInProgress = false;
    }

    /**
     * Flush collected resultset
     */
    public final void flush(final String viewId, final String pairingId) {
        // send only if payload non empty
        boolean hasEvents = flags.typed || flags.autoComplete || flags.cut || flags.backspace;

        // Nothing is sent when no interval or marker was stored and no flag is set. The field is
        // still untracked and the state reset either way.
        if (!flightTimes.isEmpty() || hasEvents) {
            JSONObject eventMetadata = new JSONObject();
            try {
                eventMetadata.put(TypingEvent.REGULAR_TYPING_EVENT.toString(), flags.typed);
                eventMetadata.put(TypingEvent.AUTO_COMPLETE_EVENT.toString(), flags.autoComplete);
                eventMetadata.put(TypingEvent.CUT_EVENT.toString(), flags.cut);
                eventMetadata.put(TypingEvent.BACKSPACE_EVENT.toString(), flags.backspace);
            } catch (Exception e) {
                Logger.log(getClass(), Log.DEBUG, e);
            }

            // TypingPayload copies the list into an array, so reset() clearing flightTimes
            // afterwards does not empty the payload.
            sendTelemetry(new TypingPayload(viewId, flightTimes, eventMetadata, pairingId));
        }
        untrack(viewId);
        reset();
    }

    public class TypingPayload {
        public String viewId;
        public String[] flightTimes;
        public JSONObject events;
        public String pairingId;

        public TypingPayload() {
        }

        public TypingPayload(String viewId, List<String> flightTimes, JSONObject events, String pairingId) {
            this.viewId = viewId;
            this.flightTimes = toArray(flightTimes);
            this.events = events;
            this.pairingId = pairingId;
        }

        public final String[] toArray(List<String> list) {
            String[] array = new String[list.size()];

            for (int i = 0; i < list.size(); i++) {
                array[i] = list.get(i);
            }
            return array;
        }

        /**
         * Wraps the single result in a one-element array for the payload builders. pairingId is
         * passed to them separately and is not part of the object.
         */
        public JSONArray toJson() throws JSONException {
            JSONObject result = new JSONObject();
            result.put(TypingEvent.FLIGHT_TIME.toString(), new JSONArray(this.flightTimes));
            result.put(TypingEvent.TELEMETRY_EVENTS.toString(), this.events);
            result.put(TypingEvent.VIEW_ID.toString(), this.viewId);
            JSONArray uploadPayload = new JSONArray();
            uploadPayload.put(result);
            return uploadPayload;
        }

    }
}
