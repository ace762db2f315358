/* Stand-in for AndroidEventBus (org.simple.eventbus): a post calls, on the main thread, every public method of the
   registered objects marked @Subscriber with the post's tag whose one parameter takes the event. */
package org.simple.eventbus;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventBus {

    private static final EventBus defaultBus = new EventBus("default");

    // a copy-on-write list, so a subscriber may unregister while a post goes through the list
    private final List<Object> subscribers = new CopyOnWriteArrayList<Object>();

    public EventBus(String desc) {
    }

    public static EventBus getDefault() {
        return defaultBus;
    }

    public void register(Object subscriber) {
        if (!subscribers.contains(subscriber)) {
            subscribers.add(subscriber);
        }
    }

    public void unregister(Object subscriber) {
        subscribers.remove(subscriber);
    }

    public void post(final Object event, final String tag) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(event, tag);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    deliver(event, tag);
                }
            });
        }
    }

    private void deliver(Object event, String tag) {
        for (Object subscriber : subscribers) {
            for (Method method : subscriber.getClass().getMethods()) {
                Subscriber mark = method.getAnnotation(Subscriber.class);
                Class<?>[] params = method.getParameterTypes();
                if (mark != null && mark.tag().equals(tag) && params.length == 1 && accepts(params[0], event)) {
                    try {
                        method.invoke(subscriber, event);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    } catch (InvocationTargetException e) {
                        throw new RuntimeException(e.getCause());
                    }
                }
            }
        }
    }

    private static boolean accepts(Class<?> type, Object event) {
        if (!type.isPrimitive()) {
            return event == null || type.isInstance(event);
        }
        // a primitive parameter takes its boxed type: Boolean.TYPE == boolean.class and so on
        try {
            return event != null && event.getClass().getField("TYPE").get(null) == type;
        } catch (Exception e) {
            return false;
        }
    }
}
