/*
 * Holds the enabled variable numbers from the remote config and the upload delay in seconds.
 * isEnabled boxes its int to an Integer before the membership check, so the collection must hold
 * Integer values.
 */
package telemetry;

import java.util.Collection;

/**
 * The variables that the app's remote config enables, and the delay before session data uploads.
 */
public class RemoteConfig {
    private final Collection<Integer> enabledVariables;
    private final long delaySeconds;

    public RemoteConfig(Collection<Integer> enabledVariables, long delaySeconds) {
        this.enabledVariables = enabledVariables;
        this.delaySeconds = delaySeconds;
    }

    public boolean isEnabled(int variable) {
        return enabledVariables.contains(variable);
    }

    public long getDelaySeconds() {
        return delaySeconds;
    }
}
