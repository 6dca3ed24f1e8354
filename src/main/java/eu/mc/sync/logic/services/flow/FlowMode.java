package eu.mc.sync.logic.services.flow;

import java.util.Locale;

/**
 * The {@code flows.mode} switch. Only {@code on} runs flows; anything else — {@code off}, a typo,
 * nothing at all — leaves them off, because flows run commands on the server.
 */
public final class FlowMode {

    private final boolean on;

    public FlowMode(String mode) {
        // Trimmed and lower-cased: " On " counts as on, null as off.
        this.on = mode != null && "on".equals(mode.trim().toLowerCase(Locale.ROOT));
    }

    public boolean isOn() {
        return on;
    }
}
