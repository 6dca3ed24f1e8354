package eu.mc.sync.logic.services.status;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One performance sample as sent on the heartbeat. Every metric is optional;
 * missing values are simply absent from {@link #values()}.
 *
 * <p>memused/memmax are MiB. uptime is whole minutes since the uptime origin.
 */
public final class PerformanceSample {

    /**
     * Boxed fields where null means absent, so values() leaves that key out.
     */
    private Double tps;
    private Double mspt;
    private Integer memoryUsedMib;
    private Integer memoryMaxMib;
    private Integer chunks;
    private Integer entities;
    private Integer uptimeMinutes;

    /**
     * Why TPS is absent; reported as {@code tpsmissing} when no TPS value
     * is set and the sample carries other values.
     */
    private String tpsMissing;

    public static final String TPS_UNSUPPORTED = "unsupported";
    public static final String TPS_WARMING_UP = "warming-up";
    public static final String TPS_NO_TICKS = "no-ticks";
    public static final String TPS_FAILED = "failed";

    /** Nanos at class load — the uptime origin until {@link #markStart()} is called. */
    private static volatile long startedAtNanos = System.nanoTime();

    private PerformanceSample() {
    }

    public static PerformanceSample builder() {
        // Each call returns a new empty sample. The setters mutate it and return it for chaining.
        return new PerformanceSample();
    }

    /** Marks the moment the mod came alive — the uptime origin. */
    public static void markStart() {
        startedAtNanos = System.nanoTime();
    }

    /**
     * The JVM figures every loader can fill: current heap use and max heap,
     * plus the uptime since {@link #markStart()}.
     */
    public static PerformanceSample ofJvm() {
        Runtime runtime = Runtime.getRuntime();
        return builder()
                .memory(runtime.totalMemory() - runtime.freeMemory(), runtime.maxMemory())
                .uptime(System.nanoTime() - startedAtNanos);
    }

    /** Server ticks per second; capped at 20. */
    public PerformanceSample tps(double tps) {
        if (isUsable(tps)) {
            // NaN, infinite or negative input keeps any earlier value. A value of 20.4 is stored
            // as 20.0.
            this.tps = Math.min(20.0, tps);
        }
        return this;
    }

    public PerformanceSample tpsMissing(String reason) {
        this.tpsMissing = reason;
        return this;
    }

    /** Milliseconds of server time spent per tick, averaged. */
    public PerformanceSample mspt(double mspt) {
        if (isUsable(mspt)) {
            this.mspt = mspt;
        }
        return this;
    }

    /**
     * Heap usage: {@code usedBytes} against {@code maxBytes}, stored as MiB.
     * A value that is not positive is left out.
     */
    public PerformanceSample memory(long usedBytes, long maxBytes) {
        // Unlike tps(), a bad value here clears the field to null instead of keeping the earlier
        // one.
        this.memoryUsedMib = mib(usedBytes);
        this.memoryMaxMib = mib(maxBytes);
        return this;
    }

    public PerformanceSample chunks(int loaded) {
        // Zero is kept; only negative counts are ignored.
        if (loaded >= 0) {
            this.chunks = loaded;
        }
        return this;
    }

    public PerformanceSample entities(int loaded) {
        if (loaded >= 0) {
            this.entities = loaded;
        }
        return this;
    }

    /** Server runtime: {@code elapsedNanos} as whole minutes. */
    public PerformanceSample uptime(long elapsedNanos) {
        if (elapsedNanos >= 0) {
            // Minutes are truncated. 59,999,999,999 ns gives 0, and 3,600,000,000,000 ns gives 60.
            this.uptimeMinutes = (int) (elapsedNanos / 60_000_000_000L);
        }
        return this;
    }

    /** An empty sample carries no information and is not worth a point. */
    public boolean isEmpty() {
        // True even when a TPS reason is set, because values() omits tpsmissing when nothing else
        // is present.
        return values().isEmpty();
    }

    /** The keys present in this sample, in a stable order. */
    public Map<String, String> values() {
        // Insertion order fixes the key order, with tpsmissing always last.
        Map<String, String> values = new LinkedHashMap<>();
        put(values, "tps", decimal(tps));
        put(values, "mspt", decimal(mspt));
        put(values, "memused", whole(memoryUsedMib));
        put(values, "memmax", whole(memoryMaxMib));
        put(values, "chunks", whole(chunks));
        put(values, "entities", whole(entities));
        put(values, "uptime", whole(uptimeMinutes));
        // Name the reason TPS is absent, but only alongside other values.
        if (tps == null && tpsMissing != null && !values.isEmpty()) {
            values.put("tpsmissing", tpsMissing);
        }
        return Collections.unmodifiableMap(values);
    }

    /** The keys present; empty when nothing was sampled. */
    public Map<String, String> toMeta() {
        return values();
    }

    static String decimal(Double value) {
        // Locale.ROOT keeps '.' as the separator whatever the default locale. For example, 19.987
        // becomes "19.99".
        return value == null ? null : String.format(Locale.ROOT, "%.2f", value);
    }

    private static String whole(Integer value) {
        return value == null ? null : String.valueOf(value);
    }

    private static void put(Map<String, String> values, String key, String value) {
        if (value != null) {
            values.put(key, value);
        }
    }

    /** Bytes to MiB, or {@code null} when there is nothing sane to report. */
    private static Integer mib(long bytes) {
        if (bytes <= 0) {
            return null;
        }
        // For example, 1,073,741,824 bytes gives 1024. Anything under 1 MiB gives 0, which is
        // kept, not null.
        long mib = bytes / (1024L * 1024L);
        // Beyond int range, the value is left out rather than wrapped.
        return mib > Integer.MAX_VALUE ? null : (int) mib;
    }

    private static boolean isUsable(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value) && value >= 0;
    }
}
