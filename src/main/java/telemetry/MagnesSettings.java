/*
 * Bundles the app's Context and its LIVE or SANDBOX environment into one holder that every module
 * and upload receives; it hands back only what the constructor was given.
 */
package telemetry;

import android.content.Context;

/**
 * What the app hands every module: its context and the environment it runs in.
 */
public class MagnesSettings {

    public enum Environment {
        LIVE, SANDBOX
    }

    private final Context context;
    private final Environment environment;

    public MagnesSettings(Context context, Environment environment) {
        this.context = context;
        this.environment = environment;
    }

    public Context getContext() {
        return context;
    }

    public Environment getEnvironment() {
        return environment;
    }
}
