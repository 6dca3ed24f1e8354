package eu.mc.sync.logic.services.console;

/**
 * Answers for the Log4j {@code Appender} calls that the console taps' dynamic proxies do not handle
 * themselves. Log4j asks an appender about its life cycle before it hands it events; these answers
 * make the proxy look like a started appender that needs nothing else.
 */
final class AppenderAnswers {

    /** Loaded at most once; null when Log4j's LifeCycle.State cannot be had. */
    private static volatile Object started;

    private AppenderAnswers() {
    }

    /** Log4j's {@code LifeCycle.State.STARTED}, or null when the enum cannot be loaded. */
    static Object startedState() {
        // Two threads may both load the enum; both store the same constant, so the race is
        // harmless.
        Object state = started;
        if (state != null) {
            return state;
        }
        try {
            // Catching Throwable also covers linkage errors from a Log4j that is present only in
            // part.
            Class<?> states = Class.forName("org.apache.logging.log4j.core.LifeCycle$State");
            for (Object constant : states.getEnumConstants()) {
                // Compared by name, because the enum type is not available to compile against.
                if ("STARTED".equals(((Enum<?>) constant).name())) {
                    started = constant;
                    return constant;
                }
            }
        } catch (Throwable t) {
            // no Log4j core here: null is as good an answer as any
        }
        // A failed lookup is not remembered, so the next call tries again.
        return null;
    }

    /**
     * The neutral value for a method with the given return type. A proxy must not answer a
     * primitive return type with null: that would throw inside Log4j.
     */
    static Object emptyAnswer(Class<?> returnType) {
        // Reference types and void take null; only primitives need a boxed zero.
        if (returnType == null || !returnType.isPrimitive() || returnType == void.class) {
            return null;
        }
        if (returnType == boolean.class) {
            return Boolean.FALSE;
        }
        if (returnType == char.class) {
            return Character.valueOf('\0');
        }
        if (returnType == byte.class) {
            return Byte.valueOf((byte) 0);
        }
        if (returnType == short.class) {
            return Short.valueOf((short) 0);
        }
        if (returnType == int.class) {
            return Integer.valueOf(0);
        }
        if (returnType == long.class) {
            return Long.valueOf(0L);
        }
        if (returnType == float.class) {
            return Float.valueOf(0f);
        }
        // double is the only primitive type left at this point.
        return Double.valueOf(0d);
    }
}
