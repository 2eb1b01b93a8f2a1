/*
 * Collects motion-sensor readings for one pairing id and uploads them in one batch after a delay.
 * startSending stores the pairing id and send config, then runs onVariableChanged for three
 * variable ids; each may build an accelerometer, gyroscope or magnetic-field TelemetrySender and
 * start it. A one-shot scheduled task later gathers getData() from each built and enabled sender
 * into pendingEvents and calls uploadPending, which wraps them in a plain or compressed payload
 * keyed "s" and sends it with an UploadTask. initialize must run before startSending, because both
 * the sender setup and the upload read remoteConfig, handler and settings.
 */
package telemetry;

import android.content.Context;
import android.hardware.Sensor;
import android.os.Handler;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import logging.Logger;
import network.UploadTask;
import org.json.JSONArray;
import org.json.JSONObject;

public final class SessionTelemetry extends TelemetryModule {
    public TelemetrySender accelerometerSender;
    public TelemetrySender gyroscopeSender;
    public TelemetrySender magneticFieldSender;
    /**
     * Created lazily by getInstance, so every caller shares one tracker and its sender fields.
     */
    public static SessionTelemetry sInstance;
    /**
     * Read by uploadPending when the delayed task fires, so a later startSending call changes the
     * id of an upload still pending.
     */
    public String pairingId = "";
    public JSONObject config;
    public JSONArray pendingEvents;
    public RemoteConfig remoteConfig;
    public MagnesSettings settings;
    public Handler handler;

    /**
     * Call this before startSending. onVariableChanged reads remoteConfig and handler.
     */
    public void initialize(RemoteConfig remoteConfig, Handler handler, MagnesSettings settings) {
        this.handler = handler;
        this.remoteConfig = remoteConfig;
        this.settings = settings;
        pendingEvents = new JSONArray();
    }

    /**
     * Synchronized on the class, so two threads calling at once still get the same instance.
     */
    public static synchronized SessionTelemetry getInstance() {
        if (sInstance == null) {
            sInstance = new SessionTelemetry();
        }
        return sInstance;
    }

    @Override
    public JSONObject buildPayload(MagnesSettings settings, RampConfig rampConfig, RemoteConfig remoteConfig) {
        return null;
    }

    @Override
    public void onVariableChanged(int variable, MagnesSettings settings) {
        try {
            // The context is read on every call, so each new sender is built with the settings'
            // current context.
            Context context = settings.getContext();
            // Each case builds its sender only when remote config enables that variable. The
            // sender starts only when its SenderType flag in config is true.
            switch(variable) {
                case 96:
                    if(remoteConfig.isEnabled(variable)) {
                        accelerometerSender = new TelemetrySender(context, handler, Sensor.TYPE_ACCELEROMETER);
                        if(config.optBoolean(Constants.SenderType.AC.toString())){
                            accelerometerSender.start();
                        }
                    }
                    break;
                case 97:
                    if(remoteConfig.isEnabled(variable)) {
                        gyroscopeSender = new TelemetrySender(context, handler, Sensor.TYPE_GYROSCOPE);
                        if(config.optBoolean(Constants.SenderType.GY.toString())){
                            gyroscopeSender.start();
                        }
                    }
                    break;
                case 102:
                    if(remoteConfig.isEnabled(variable)) {
                        magneticFieldSender = new TelemetrySender(context, handler, Sensor.TYPE_MAGNETIC_FIELD);
                        if(config.optBoolean(Constants.SenderType.MG.toString())){
                            magneticFieldSender.start();
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            // Each call has its own try, so a failure for one variable does not stop startSending
            // from running the next one.
            Logger.log(SessionTelemetry.class, Log.DEBUG, e);
        }
    }

    public JSONObject startSending(MagnesSettings settings, String pairingId, final JSONObject sendConfig){
        this.pairingId = pairingId;
        this.config = sendConfig;
        // These run synchronously before the task is scheduled, so the sender fields are set
        // before the task reads them.
        onVariableChanged(96, settings);
        onVariableChanged(97, settings);
        onVariableChanged(102, settings);
        // A new single-thread executor is made on each call; by the scheduled executor's default
        // policy, the shutdown below still lets this delayed task run once.
        final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        executor.schedule(new Runnable() {
            public void run() {
                // Each call uploads only the readings that it gathers.
                pendingEvents = new JSONArray();
                // The send-config flag is checked again here, so a sender that was built but never
                // started is not read.
                if(accelerometerSender != null && sendConfig.optBoolean(Constants.SenderType.AC.toString())){
                    pendingEvents.put(accelerometerSender.getData());
                }
                if(gyroscopeSender != null && sendConfig.optBoolean(Constants.SenderType.GY.toString())){
                    pendingEvents.put(gyroscopeSender.getData());
                }
                if(magneticFieldSender != null && sendConfig.optBoolean(Constants.SenderType.MG.toString())){
                    pendingEvents.put(magneticFieldSender.getData());
                }
                uploadPending();
            }
        }, remoteConfig.getDelaySeconds(), TimeUnit.SECONDS);
        executor.shutdown();
        return null;
    }

    public final void uploadPending() {
        try {
            // The same compression flag picks the payload builder and goes to UploadTask, so the
            // two always agree.
            boolean useCompression = isCompressionEnabled("s");
            JSONObject payload = useCompression ?
                    buildCompressedPayload(pairingId, pendingEvents, "s") :
                    buildPlainPayload(pairingId, pendingEvents, "s");

            // A null payload sends nothing.
            if (payload != null) {
                // upload to server
                new UploadTask(Constants.Server.Url.PRODUCTION_JSON_URL, payload, useCompression, settings, handler).send();
            }

        } catch (Exception e) {
            // Failures are logged at debug level and dropped; pendingEvents keeps its contents
            // until the next task replaces it.
            Logger.log(SessionTelemetry.class, Log.DEBUG, e);
        }
    }

    @Override
    public JSONObject getPayload() {
        return null;
    }
}
