/*
 * Builds an ordered, read-only map of capability and version entries from the platform adapter and
 * three caller-supplied values. collect writes the schema version first, then f.* feature states
 * (yes, yes with a list, no with a reason, or a configured mode), then i.* build and runtime info.
 * tps judges TPS support from a fresh performance sample, while mode and join normalise config
 * strings and player-context keys.
 */
package eu.mc.sync.logic.services.status;

import eu.mc.sync.logic.BuildInfo;
import eu.mc.sync.platform.PlatformAdapter;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the {@code f.*} / {@code i.*} capability metadata.
 *
 * <p>Every feature states its state plainly: enabled, or disabled with the
 * reason (wrong loader, feature switched off in config, no hook). Configured
 * modes are sent as they are, or {@code default} when unset.
 */
public final class ServerCapabilities {

    /** Schema version of the capability metadata. */
    static final String SCHEMA = "1";

    static final String YES = "yes";

    private ServerCapabilities() {
    }

    public static Map<String, String> collect(PlatformAdapter platform, boolean liveConsole,
                                              boolean consoleWarnings, String newerVersion) {
        Map<String, String> meta = new LinkedHashMap<>();
        meta.put("v", SCHEMA);

        meta.put("f.tps", tps(platform));

        List<String> keys = platform.playerContextKeys();
        // Keys ["a", "b"] give "yes:a,b"; an empty list means the loader offers no player context.
        meta.put("f.player_context", keys.isEmpty()
                ? "no:loader"
                : YES + ":" + join(keys));

        meta.put("f.flow_commands", platform.supportsFlowCommands() ? YES
                : "no:loader");
        meta.put("f.mcsync_command", platform.hasMcsyncCommand() ? YES
                : "no:loader");

        // The config switch is checked first, so a disabled console reports "no:off" even when a
        // hook exists.
        meta.put("f.live_console", !platform.isLiveConsoleEnabled()
                ? "no:off"
                : liveConsole ? YES : "no:no-hook");
        meta.put("f.console_warnings", consoleWarnings ? YES
                : "no:no-hook");
        meta.put("f.performance_report", platform.isPerformanceReportEnabled() ? YES
                : "no:off");

        meta.put("f.commands", mode(platform.getCommandMode()));
        meta.put("f.flows", mode(platform.getFlowMode()));
        meta.put("f.http", mode(platform.getHttpMode()));

        BuildInfo info = BuildInfo.get();
        // String.valueOf turns a null build field into the text "null" instead of failing.
        meta.put("i.loader", String.valueOf(info.getLoader()));
        meta.put("i.minecraft", String.valueOf(info.getMinecraftVersion()));
        meta.put("i.mod", String.valueOf(info.getModVersion()));
        meta.put("i.java", String.valueOf(System.getProperty("java.version")));
        // i.update is present only when a newer version was passed in.
        if (newerVersion != null) {
            meta.put("i.update", newerVersion);
        }
        return Collections.unmodifiableMap(meta);
    }

    /**
     * A TPS value means yes; otherwise only the "unsupported" reason reports no, since warming-up,
     * no-ticks and failed still show the loader can measure. values() drops tpsmissing from an
     * otherwise empty sample, which then reads as "no:loader".
     */
    static String tps(PlatformAdapter platform) {
        PerformanceSample sample = platform.performance();
        if (sample == null) {
            return "no:loader";
        }
        Map<String, String> values = sample.values();
        if (values.containsKey("tps")) {
            return YES;
        }
        String reason = values.get("tpsmissing");
        if (reason == null) {
            return "no:loader";
        }
        return PerformanceSample.TPS_UNSUPPORTED.equals(reason)
                ? "no:unsupported" : YES;
    }

    private static String mode(String value) {
        // Null, empty or whitespace-only text becomes "default"; anything else is trimmed, so " x
        // " becomes "x".
        return value == null || value.trim().isEmpty() ? "default" : value.trim();
    }

    private static String join(List<String> values) {
        StringBuilder joined = new StringBuilder();
        for (String value : values) {
            if (joined.length() > 0) {
                joined.append(',');
            }
            joined.append(value);
        }
        return joined.toString();
    }
}
