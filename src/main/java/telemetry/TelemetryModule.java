/*
 * Gives the telemetry modules their shared gates and payload builders. Collection needs the tag
 * enabled both in the module's ramp config and in the static featureState. Compression is read
 * from either config, depending on which method a module calls. A payload is a JSON object with
 * pairing_id, plus the module's data under its tag, sent either plain or with that data replaced
 * by a Base64 string of gzip-compressed JSON text.
 */
package telemetry;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the telemetry modules: the collection gate, the compression choice and the payloads
 * that they upload. A payload holds the pairing id and, under the module's tag, its data.
 */
public abstract class TelemetryModule {

    private static final String PAIRING_ID = "pairing_id";

    /**
     * The app's own switches, set by the app: a tag collects only when both these and the
     * module's ramp config enable it, and isCompressionEnabled reads its compressed tags.
     */
    public static RampConfig featureState =
            new RampConfig(Collections.<String>emptySet(), Collections.<String>emptySet());

    public abstract JSONObject buildPayload(MagnesSettings settings, RampConfig rampConfig, RemoteConfig remoteConfig);

    public abstract void onVariableChanged(int variable, MagnesSettings settings);

    public abstract JSONObject getPayload();

    public static boolean isCollectionAllowed(RampConfig rampConfig, MagnesSettings.Environment environment,
                                              RampConfig featureState, String tag, Context context) {
        return rampConfig.isEnabled(tag) && featureState.isEnabled(tag);
    }

    /**
     * Reads the static featureState, so the answer changes whenever the app replaces it.
     */
    public static boolean isCompressionEnabled(String tag) {
        return featureState.isCompressed(tag);
    }

    public static boolean isCompressionEnabledFor(RampConfig rampConfig, String tag) {
        return rampConfig.isCompressed(tag);
    }

    public static JSONObject buildPlainPayload(String pairingId, JSONArray data, String tag) throws JSONException {
        // Null or empty data yields null instead of a payload, so callers must check before
        // uploading.
        if (data == null || data.length() == 0) {
            return null;
        }
        return new JSONObject().put(PAIRING_ID, pairingId).put(tag, data);
    }

    /** Like buildPlainPayload, with the data gzip-compressed and Base64-encoded. */
    public static JSONObject buildCompressedPayload(String pairingId, JSONArray data, String tag)
            throws JSONException, IOException {
        // Building the plain payload first reuses its null check, so empty data is never
        // compressed.
        JSONObject payload = buildPlainPayload(pairingId, data, tag);
        if (payload == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The try block closes the gzip stream, which writes its trailer; taking the bytes before
        // that would give an incomplete archive.
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(data.toString().getBytes(StandardCharsets.UTF_8));
        }
        // NO_WRAP keeps the Base64 text on one line, and put replaces the plain array under the
        // same tag.
        return payload.put(tag, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
    }
}
