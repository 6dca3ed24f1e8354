/*
 * Stand-in for the LuckPerms plugin: the permissions plugin that, on a real server,
 * registers its implementation of net.luckperms.api.LuckPerms with LuckPermsProvider and
 * fires events when a player's groups change. The plugin itself is not available here,
 * only its API (net.luckperms:api), so this keeps one primary group per player, changed by
 * a console line, and implements just the members MC-Sync's LuckPermsRanks calls. Any
 * other API member throws UnsupportedOperationException.
 */
package standin.luckperms;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.event.EventBus;
import net.luckperms.api.event.EventSubscription;
import net.luckperms.api.event.user.UserDataRecalculateEvent;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.InheritanceNode;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The stand-in LuckPerms. {@link #install()} registers it, as the plugin does when it is
 * enabled; {@link #setGroup} is what {@code /lp user <name> parent set <group>} does.
 */
public final class StandInLuckPerms {

    /** The one primary group each player has, by UUID. */
    private static final Map<UUID, String> GROUPS = new ConcurrentHashMap<UUID, String>();
    /** The handlers subscribed to UserDataRecalculateEvent. */
    private static final List<Subscription> SUBSCRIPTIONS = new CopyOnWriteArrayList<Subscription>();

    private static LuckPerms instance;

    private StandInLuckPerms() {
    }

    /**
     * Registers the stand-in with LuckPermsProvider. The provider's register method is not
     * public -- the real plugin reaches it from its own package -- so it is called by
     * reflection. Calling this again while registered changes nothing.
     */
    public static synchronized void install() {
        if (instance == null) {
            instance = implement(LuckPerms.class, "StandInLuckPerms", new Answers() {
                @Override
                Object answer(String method, Object[] args) {
                    if ("getEventBus".equals(method)) {
                        return EVENT_BUS;
                    }
                    return unsupported(LuckPerms.class, method);
                }
            });
        }
        if (registered() == instance) {
            return;
        }
        try {
            Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
            register.setAccessible(true);
            register.invoke(null, instance);
        } catch (NoSuchMethodException | IllegalAccessException e) {
            throw new IllegalStateException("Cannot register with LuckPermsProvider: " + e, e);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("LuckPermsProvider refused the stand-in: " + e.getCause(), e.getCause());
        }
    }

    /** What LuckPermsProvider holds now, or null. */
    private static LuckPerms registered() {
        try {
            return LuckPermsProvider.get();
        } catch (IllegalStateException notRegistered) {
            return null;
        }
    }

    /**
     * Makes {@code group} the player's only (and so primary) group and fires
     * UserDataRecalculateEvent, as LuckPerms does after such a change. Handlers run on the
     * calling thread, so the change has been seen when this returns.
     *
     * @return the line to print
     */
    public static String setGroup(UUID player, String playerName, String group) {
        GROUPS.put(player, group);
        UserDataRecalculateEvent event = recalculateEvent(user(player, playerName));
        int told = 0;
        for (Subscription subscription : SUBSCRIPTIONS) {
            try {
                subscription.handler.accept(event);
                told++;
            } catch (RuntimeException e) {
                // LuckPerms logs a failing handler and goes on with the next one.
                System.err.println("[LuckPerms] A handler of UserDataRecalculateEvent failed: " + e);
            }
        }
        return "[LuckPerms] " + playerName + " is now in group " + group
                + " (" + told + " listener" + (told == 1 ? "" : "s") + " told)";
    }

    /** The event bus: subscribing to UserDataRecalculateEvent is all it offers. */
    private static final EventBus EVENT_BUS = implement(EventBus.class, "EventBus", new Answers() {
        @Override
        @SuppressWarnings("unchecked")
        Object answer(String method, Object[] args) {
            // Only subscribe(UserDataRecalculateEvent.class, handler) is answered. Other event
            // classes, and the form that also takes the plugin, throw here; LuckPerms accepts
            // both.
            if ("subscribe".equals(method) && args.length == 2
                    && args[0] == UserDataRecalculateEvent.class) {
                final Subscription subscription =
                        new Subscription((Consumer<? super UserDataRecalculateEvent>) args[1]);
                SUBSCRIPTIONS.add(subscription);
                return implement(EventSubscription.class, "EventSubscription", new Answers() {
                    @Override
                    Object answer(String method, Object[] args) {
                        if ("close".equals(method)) {
                            SUBSCRIPTIONS.remove(subscription);
                            return null;
                        }
                        return unsupported(EventSubscription.class, method);
                    }
                });
            }
            return unsupported(EventBus.class, method);
        }
    });

    private static UserDataRecalculateEvent recalculateEvent(final User user) {
        return implement(UserDataRecalculateEvent.class, "UserDataRecalculateEvent", new Answers() {
            @Override
            Object answer(String method, Object[] args) {
                if ("getUser".equals(method)) {
                    return user;
                }
                return unsupported(UserDataRecalculateEvent.class, method);
            }
        });
    }

    private static User user(final UUID player, final String playerName) {
        return implement(User.class, "User " + playerName, new Answers() {
            @Override
            Object answer(String method, Object[] args) {
                if ("getUsername".equals(method)) {
                    return playerName;
                }
                if ("getNodes".equals(method) && args.length == 1 && args[0] == NodeType.INHERITANCE) {
                    String group = GROUPS.get(player);
                    List<InheritanceNode> nodes = new ArrayList<InheritanceNode>();
                    if (group != null) {
                        nodes.add(inheritance(group));
                    }
                    return Collections.unmodifiableList(nodes);
                }
                return unsupported(User.class, method);
            }
        });
    }

    private static InheritanceNode inheritance(final String group) {
        return implement(InheritanceNode.class, "group." + group, new Answers() {
            @Override
            Object answer(String method, Object[] args) {
                if ("getGroupName".equals(method)) {
                    return group;
                }
                if ("getValue".equals(method)) {
                    return Boolean.TRUE;
                }
                return unsupported(InheritanceNode.class, method);
            }
        });
    }

    private static final class Subscription {
        final Consumer<? super UserDataRecalculateEvent> handler;

        Subscription(Consumer<? super UserDataRecalculateEvent> handler) {
            this.handler = handler;
        }
    }

    /** An implementation of a large API interface that answers only the members it names. */
    private static <T> T implement(Class<T> type, String description, Answers answers) {
        answers.description = description;
        return type.cast(Proxy.newProxyInstance(StandInLuckPerms.class.getClassLoader(),
                new Class<?>[] { type }, answers));
    }

    private static Object unsupported(Class<?> type, String method) {
        throw new UnsupportedOperationException("The stand-in LuckPerms does not implement "
                + type.getSimpleName() + "." + method);
    }

    /** Answers the interface's own methods; Object's methods behave as for any object. */
    private abstract static class Answers implements InvocationHandler {

        private String description;

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            Object[] arguments = args == null ? new Object[0] : args;
            String name = method.getName();
            if (method.getDeclaringClass() == Object.class) {
                if ("equals".equals(name)) {
                    return proxy == arguments[0];
                }
                if ("hashCode".equals(name)) {
                    return System.identityHashCode(proxy);
                }
                return description;
            }
            return answer(name, arguments);
        }

        abstract Object answer(String method, Object[] args);
    }
}
