package eu.mc.sync.bukkit;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.ConsoleCommandSender;

/**
 * A console sender that passes everything to the real one and keeps a copy.
 * Only sendMessage is captured: every call, that one included, is forwarded to the real sender, which
 * is why a command that is supposed to print to the console still does.
 */
final class CapturingConsole {

    /** Limits on what is kept of a command's output. */
    private static final int MAX_LINES = 30;
    /**
     * Output stops at whichever limit is reached first.
     */
    private static final int MAX_CHARS = 1500;

    /** Adventure's types; null where Adventure is not available. */
    private static final Class<?> COMPONENT;
    private static final Object PLAIN_SERIALIZER;
    private static final Method SERIALIZE;

    static {
        Class<?> component = null;
        Object serializer = null;
        Method serialize = null;
        try {
            // Looked up by reflection, so the class still loads where Adventure is absent. Any
            // failure leaves all three null, and components are then not captured.
            Class<?> plain = Class.forName("net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer");
            component = Class.forName("net.kyori.adventure.text.Component");
            serializer = plain.getMethod("plainText").invoke(null);
            serialize = serializer.getClass().getMethod("serialize", component);
        } catch (Exception older) {
            component = null;
            serializer = null;
            serialize = null;
        }
        COMPONENT = component;
        PLAIN_SERIALIZER = serializer;
        SERIALIZE = serialize;
    }

    private final List<String> lines = new ArrayList<>();
    private final ConsoleCommandSender real;
    private int chars;
    /**
     * Set only once a proxy is built. blewCover reads null as "the real sender was used".
     */
    private Object proxy;

    CapturingConsole(ConsoleCommandSender real) {
        this.real = real;
    }

    /** A proxy where java.lang.reflect has one to give; the real sender where it has not. */
    ConsoleCommandSender sender() {
        try {
            // The proxy implements only the ConsoleCommandSender interface, so server code that
            // casts to its own sender class fails on it. blewCover recognises that failure.
            ConsoleCommandSender built = (ConsoleCommandSender) Proxy.newProxyInstance(
                    ConsoleCommandSender.class.getClassLoader(),
                    new Class<?>[] { ConsoleCommandSender.class },
                    new Handler());
            proxy = built;
            return built;
        } catch (RuntimeException platformBlocks) {
            // Without a proxy the command runs on the real sender and nothing is captured.
            return real;
        }
    }

    /** A dispatch refusing a proxy is not a failed command, and must not be reported as one. */
    boolean blewCover(Throwable failure) {
        // Without a proxy, every failure is the command's own.
        if (proxy == null) return false;
        String proxyClass = proxy.getClass().getName();
        int depth = 0;
        for (Throwable t = failure; t != null && depth < 10; t = t.getCause(), depth++) {
            String message = t.getMessage();
            if (message != null) {
                // The proxy could not be cast to the server's own sender type.
                if (t instanceof ClassCastException && message.contains(proxyClass)) return true;
                // Matched on the wording of the message, so it only recognises that exact text.
                if (t instanceof IllegalArgumentException
                        && message.startsWith("Cannot make ")
                        && message.contains("vanilla command listener")) return true;
            }
        }
        return false;
    }

    String output() {
        return String.join("\n", lines);
    }

    private final class Handler implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // args is null for methods that take no arguments.
            if ("sendMessage".equals(method.getName()) && args != null) {
                for (Object argument : args) CapturingConsole.this.capture(argument);
            }
            try {
                // Every call, sendMessage included, also reaches the real sender.
                return method.invoke(real, args);
            } catch (InvocationTargetException e) {
                // Unwrapped, so callers see the real sender's own exception instead of the
                // reflective wrapper.
                throw e.getCause();
            }
        }
    }

    /** Captures whatever a command printed to the console, as strings or Adventure components */
    private void capture(Object argument) {
        if (argument == null) return;
        // A varargs sendMessage(String...) arrives as one array argument.
        if (argument instanceof Object[]) {
            for (Object entry : (Object[]) argument) capture(entry);
            return;
        }
        String line = text(argument);
        // Blank lines are dropped. Once a limit is reached, every further line is dropped too.
        if (line == null || line.isEmpty() || lines.size() >= MAX_LINES || chars >= MAX_CHARS) return;
        // With 1400 characters kept, a 300-character line is cut to its first 100.
        if (line.length() > MAX_CHARS - chars) line = line.substring(0, MAX_CHARS - chars);
        lines.add(line);
        chars += line.length();
    }

    /** Plain text of a message, whichever of the two APIs produced it, or null for anything that is neither */
    private static String text(Object argument) {
        if (argument instanceof String) return ((String) argument).trim();
        if (COMPONENT != null && COMPONENT.isInstance(argument)) {
            try {
                Object serialized = SERIALIZE.invoke(PLAIN_SERIALIZER, argument);
                return serialized == null ? null : serialized.toString().trim();
            } catch (Exception notOurs) {
                return null;
            }
        }
        return null;
    }
}
