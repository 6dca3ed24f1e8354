package eu.mc.sync.logic.services.console;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Reads what the console taps need from a Log4j {@code LogEvent}, by reflection only, so the plugin
 * needs no Log4j at compile time (see {@link ConsoleWarnings}).
 *
 * <p>Every event of a busy server passes through here, so the methods are looked up once per
 * event class and kept. Failures surface as exceptions; the callers catch them, because nothing
 * may ever be thrown back into the server's logging.
 */
final class ConsoleEvent {

    /**
     * Each cache holds one Method per runtime class, computed on first use. A null result, meaning
     * not found, is cached as well.
     */
    private static final ClassValue<Method> GET_LEVEL = lookup("getLevel");
    private static final ClassValue<Method> INT_LEVEL = lookup("intLevel");
    private static final ClassValue<Method> GET_MESSAGE = lookup("getMessage");
    private static final ClassValue<Method> FORMATTED_MESSAGE = lookup("getFormattedMessage");
    private static final ClassValue<Method> GET_THROWN = lookup("getThrown");

    private ConsoleEvent() {
    }

    /** Log4j's int value of the event's level; a smaller value is more severe (ERROR 200, WARN 300). */
    static int intLevel(Object event) throws ReflectiveOperationException {
        Object level = call(GET_LEVEL, event);
        if (level == null) {
            // Thrown as a ReflectiveOperationException so it ends up in the caller's catch like
            // any other failure.
            throw new NoSuchFieldException("event without a level");
        }
        // A non-Number result throws ClassCastException; callers catch Throwable.
        return ((Number) call(INT_LEVEL, level)).intValue();
    }

    /**
     * The rendered message: a parameterized message is only rendered here, so its errors end up in
     * the caller's catch. An event without a message gives an empty text.
     */
    static String text(Object event) throws ReflectiveOperationException {
        Object message = call(GET_MESSAGE, event);
        if (message == null) {
            return "";
        }
        Object text = call(FORMATTED_MESSAGE, message);
        return text == null ? "" : text.toString();
    }

    /** The throwable logged with the event, or null. */
    static Throwable thrown(Object event) throws ReflectiveOperationException {
        Object thrown = call(GET_THROWN, event);
        return thrown instanceof Throwable ? (Throwable) thrown : null;
    }

    private static Object call(ClassValue<Method> cache, Object target) throws ReflectiveOperationException {
        // Looked up by the target's runtime class, so the level and message objects get their own
        // entries.
        Method method = cache.get(target.getClass());
        if (method == null) {
            throw new NoSuchMethodException(target.getClass().getName());
        }
        // Exceptions from the method itself arrive wrapped in InvocationTargetException.
        return method.invoke(target);
    }

    private static ClassValue<Method> lookup(final String name) {
        return new ClassValue<Method>() {
            @Override
            protected Method computeValue(Class<?> type) {
                return publicMethod(type, name);
            }
        };
    }

    /**
     * The no-argument method {@code name}, taken from a public type: Log4j's event classes may be
     * internal, and invoking through such a class would be refused; the same method declared by a
     * public interface (LogEvent, Message) is not.
     */
    private static Method publicMethod(Class<?> type, String name) {
        Method found;
        try {
            found = type.getMethod(name);
        } catch (NoSuchMethodException e) {
            return null;
        }
        // Declared by a public class, the method can be invoked as found.
        if (Modifier.isPublic(found.getDeclaringClass().getModifiers())) {
            return found;
        }
        // Searches the public interfaces of the class and each superclass. getMethod on an
        // interface also searches its superinterfaces.
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Class<?> contract : current.getInterfaces()) {
                if (!Modifier.isPublic(contract.getModifiers())) {
                    continue;
                }
                try {
                    return contract.getMethod(name);
                } catch (NoSuchMethodException e) {
                    // not on this interface, keep looking
                }
            }
        }
        try {
            // Last resort. Module rules or a security manager may refuse it with a
            // RuntimeException, and then the method counts as missing.
            found.setAccessible(true);
            return found;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
