// The host's event bus: the stand-in behind Forge's IEventBus (MinecraftForge.EVENT_BUS and each mod's MOD bus).
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class EventBus implements IEventBus {
    private final String name;
    private final List<Listener> listeners = new ArrayList<>();
    private Listener[] snapshot = new Listener[0];
    private final Set<Object> registered = Collections.newSetFromMap(new IdentityHashMap<>());

    public EventBus(String name) { this.name = name; }

    /** One handler: a known event class (from a @SubscribeEvent parameter), or a consumer whose class is learnt on delivery. */
    private final class Listener {
        final EventPriority priority;
        final Class<?> type;
        final Consumer<Event> call;
        final Map<Class<?>, Boolean> takes = new HashMap<>();

        Listener(EventPriority priority, Class<?> type, Consumer<Event> call) {
            this.priority = priority;
            this.type = type;
            this.call = call;
        }

        void deliver(Event event) {
            if (type != null) {
                if (type.isInstance(event)) call.accept(event);
                return;
            }
            Boolean known = takes.get(event.getClass());
            if (Boolean.FALSE.equals(known)) return;
            try {
                call.accept(event);
                takes.put(event.getClass(), true);
            } catch (ClassCastException e) {
                if (known != null || !thrownByCast(e)) throw e;
                takes.put(event.getClass(), false);
            }
        }
    }

    /** A ClassCastException thrown by the consumer's own parameter cast, not from inside the handler. */
    private static boolean thrownByCast(ClassCastException e) {
        StackTraceElement[] trace = e.getStackTrace();
        if (trace.length == 0) return true;
        String top = trace[0].getClassName();
        return top.contains("$$Lambda") || top.equals(Listener.class.getName());
    }

    @Override
    public void register(Object target) {
        if (!registered.add(target)) return;
        boolean isClass = target instanceof Class<?>;
        Class<?> type = isClass ? (Class<?>) target : target.getClass();
        List<Method> methods = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(m.getModifiers()) == isClass) methods.add(m);
            }
        }
        if (methods.isEmpty()) throw new IllegalArgumentException(type + " has no @SubscribeEvent methods" + (isClass ? " (static)" : ""));
        for (Method m : methods) {
            Class<?>[] params = m.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                throw new IllegalArgumentException("@SubscribeEvent method " + m + " must take one Event");
            }
            m.setAccessible(true);
            Object receiver = isClass ? null : target;
            add(new Listener(m.getAnnotation(SubscribeEvent.class).priority(), params[0], event -> invoke(m, receiver, event)));
        }
    }

    private static void invoke(Method m, Object receiver, Event event) {
        try {
            m.invoke(receiver, event);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException r) throw r;
            if (cause instanceof Error err) throw err;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> consumer) {
        // Forge resolves a consumer's event class from its generic type when it is added; this
        // stub instead tries each new event class once and drops that class for this listener if
        // the consumer's own cast throws ClassCastException.
        add(new Listener(EventPriority.NORMAL, null, (Consumer<Event>) consumer));
    }

    /** Keeps the listeners in priority order, HIGHEST first, then in the order they came. */
    private void add(Listener listener) {
        int i = listeners.size();
        while (i > 0 && listeners.get(i - 1).priority.compareTo(listener.priority) > 0) i--;
        listeners.add(i, listener);
        snapshot = listeners.toArray(new Listener[0]);
    }

    /** post(event): every handler taking the event's class, HIGHEST first; a cancelled event reaches no further handler. Returns isCanceled(). */
    @Override
    public boolean post(Event event) {
        for (Listener l : snapshot) {
            // Delivery stops at the first cancel; Forge still calls later listeners registered
            // with receiveCanceled, a flag this stub does not read.
            if (event.isCanceled()) break;
            l.deliver(event);
        }
        return event.isCanceled();
    }

    @Override
    public String toString() { return "EventBus[" + name + "]"; }
}
