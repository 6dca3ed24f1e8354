package eu.mc.sync.bukkit;

import eu.mc.sync.logic.services.status.PerformanceSample;

import java.lang.reflect.Method;

import org.bukkit.Server;
import org.bukkit.World;

/**
 * Reads performance figures from a live Bukkit server.
 *
 * <p>{@code getTPS} and {@code getAverageTickTime} are not available on
 * every server and are therefore resolved reflectively. Where TPS cannot
 * be read, including on Folia, it is reported as missing rather than as
 * zero.</p>
 */
final class BukkitPerformance {

    /**
     * Looked up once when the class loads; null where Server has no such method.
     */
    private static final Method GET_TPS = lookup("getTPS");

    private static final Method GET_AVERAGE_TICK_TIME = lookup("getAverageTickTime");

    private BukkitPerformance() {
    }

    /**
     * JVM figures plus TPS and MSPT where the server offers them.
     * World counts are separate: see {@link #worlds(Server)}.
     */
    static PerformanceSample of(final Server server) {
        final PerformanceSample sample = PerformanceSample.ofJvm();
        // Folia is reported as unsupported even when getTPS exists.
        if (server == null || ServerThread.isFolia() || GET_TPS == null) {
            return sample.tpsMissing("unsupported");
        }

        final Double tps = firstTps(server);
        if (tps != null) {
            sample.tps(tps);
        } else {
            // The method exists but gave no usable reading.
            sample.tpsMissing("failed");
        }

        // MSPT is read independently of TPS; without a reading it is simply left unset, with no
        // reason recorded.
        final Double mspt = averageTickTime(server);
        if (mspt != null) {
            sample.mspt(mspt);
        }
        return sample;
    }

    /**
     * Whether {@link #worlds(Server)} is to be used; not on Folia.
     */
    static boolean countsWorlds() {
        return !ServerThread.isFolia();
    }

    /**
     * Loaded chunks and entities, summed over all worlds.
     */
    static int[] worlds(final Server server) {
        int chunks = 0;
        int entities = 0;
        if (server != null) {
            for (final World world : server.getWorlds()) {
                if (world == null) {
                    continue;
                }
                // Summed over all non-null worlds, e.g. worlds with 400 and 250 loaded chunks give
                // 650.
                chunks += world.getLoadedChunks().length;
                entities += world.getEntities().size();
            }
        }
        // Index 0 holds chunks, index 1 entities.
        return new int[] {chunks, entities};
    }

    /** The first value of the array {@code getTPS()} returns. */
    private static Double firstTps(final Server server) {
        final Object result = invoke(GET_TPS, server);
        if (result instanceof double[]) {
            final double[] averages = (double[]) result;
            // An empty array counts as no reading, so TPS is then marked "failed".
            return averages.length == 0 ? null : Double.valueOf(averages[0]);
        }
        return null;
    }

    private static Double averageTickTime(final Server server) {
        final Object result = invoke(GET_AVERAGE_TICK_TIME, server);
        return result instanceof Number ? Double.valueOf(((Number) result).doubleValue()) : null;
    }

    private static Object invoke(final Method method, final Server server) {
        if (method == null) {
            return null;
        }
        try {
            // Any exception from the call, including one thrown inside the method, becomes null,
            // which callers treat as no reading.
            return method.invoke(server);
        } catch (final Exception e) {
            // Treated as no reading.
            return null;
        }
    }

    private static Method lookup(final String name) {
        try {
            return Server.class.getMethod(name);
        } catch (final NoSuchMethodException e) {
            return null;
        }
    }
}
