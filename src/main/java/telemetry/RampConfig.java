/*
 * Answers two membership questions about a tag: may it collect, and does it upload compressed.
 * Both collections are kept as passed in, so a later change to them by their owner shows here.
 */
package telemetry;

import java.util.Collection;

/**
 * Which payload tags ("td", "ts", "s") may collect, and which of them upload compressed.
 */
public class RampConfig {
    private final Collection<String> enabledTags;
    private final Collection<String> compressedTags;

    public RampConfig(Collection<String> enabledTags, Collection<String> compressedTags) {
        this.enabledTags = enabledTags;
        this.compressedTags = compressedTags;
    }

    public boolean isEnabled(String tag) {
        return enabledTags.contains(tag);
    }

    public boolean isCompressed(String tag) {
        return compressedTags.contains(tag);
    }
}
