/*
 * Holds the enum keys and limits that the telemetry modules share. Enum constants become JSON keys
 * through toString(), so renaming one changes the uploaded field names.
 */
package telemetry;

/**
 * Names and numbers shared by the telemetry modules. Enum keys go into the JSON by toString().
 */
public final class Constants {

    /** sendConfig's flags for the accelerometer, gyroscope and magnetic field senders. */
    public enum SenderType {
        AC, GY, MG
    }

    public static final class Server {
        /**
         * The property is read once, when this class is first initialized, so setting it later in
         * the same process changes nothing.
         */
        public static final class Url {
            /** The system property telemetry.url points uploads at another collector, such as one on this machine. */
            public static final String PRODUCTION_JSON_URL =
                    System.getProperty("telemetry.url", "https://telemetry.example.com/collect");
        }
    }

    /** JSON keys of a touch batch, and the numbers that bound recording. */
    public enum TouchParam {
        /**
         * These key constants take the no-argument constructor and so carry 0; only the constants
         * below carry meaningful values.
         */
        START_TIME, END_TIME, TOUCH_EVENT, FORCE, RADIUS, TOUCH_LOCATION_X, TOUCH_LOCATION_Y, TOUCH_COUNT,
        UNINITIALIZED_TIME(-1),
        /**
         * The touch tests expect a gesture of 200 events, one down and 199 moves, to end without
         * an up event and to stop recording.
         */
        MAXIMUM_EVENT_COUNT(200),
        /**
         * After 21 taps under one pairing id, the touch tests expect an upload of 20 batches and
         * recording stopped.
         */
        MAXIMUM_TOUCH_COUNT(20),
        MAXIMUM_PRECISION(100),
        /** Milliseconds after the first touch down. */
        MAXIMUM_TIME_ALLOWED(30000);

        private final long value;

        TouchParam() {
            this(0);
        }

        TouchParam(long value) {
            this.value = value;
        }

        public long longValue() {
            return value;
        }

        /**
         * Narrows by cast; every value declared here fits in an int.
         */
        public int intValue() {
            return (int) value;
        }

        public float floatValue() {
            return value;
        }
    }

    /** JSON keys of a typing upload, and the markers stored among its flight times. */
    public enum TypingEvent {
        AUTO_COMPLETE_EVENT, PRE_FILLED_EVENT, CUT_EVENT, REGULAR_TYPING_EVENT, BACKSPACE_EVENT,
        FLIGHT_TIME, TELEMETRY_EVENTS, VIEW_ID
    }
}
