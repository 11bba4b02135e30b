/*
 * Routes event objects to subscriber methods that are found by reflection, either on a shared
 * default bus or on named buses. register wraps each matching method in an EventSubscription and
 * stores it in two maps that must stay in step: one keyed by event class, used by post, and one
 * keyed by subscriber, used by unregister. post looks up subscriptions by the event's exact
 * runtime class, and each subscription hands its callback to Dispatch.async, so delivery is
 * asynchronous on the main thread or the background pool. postSticky also remembers the latest
 * event per class and replays it to later registrations. Every public instance method synchronizes
 * on the bus.
 */
package se.synenia.media.reader.thread;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventBus {

    /**
     * Chooses whether a subscription's callback goes through Dispatch.async.main or
     * Dispatch.async.bg.
     */
    public static enum ReceivingThread {
        MAIN, BACKGROUND
    }
    /**
     * Created eagerly and shared by every getDefault caller; it is never stored in smCustomBuses.
     */
    private static EventBus smDefaultBus = new EventBus();
    /**
     * Only touched inside the static synchronized get, so access is serialized on the class lock.
     */
    private static Map<String, EventBus> smCustomBuses = new HashMap<String, EventBus>();
    /**
     * Holds one sticky event per exact class; a later postSticky of the same class replaces the
     * earlier one.
     */
    private final Map<Class<?>, Object> mStickyDispatches = new HashMap<Class<?>, Object>();
    /**
     * Event class to subscriptions; unregister drops a key once its list becomes empty, so present
     * lists are normally non-empty.
     */
    private final Map<Class<?>, List<EventSubscription>> mDispatcher
            = new HashMap<Class<?>, List<EventSubscription>>();
    /**
     * Keyed by the subscriber's equals and hashCode, so two equal subscriber objects share one
     * entry.
     */
    private final Map<Object, List<EventSubscription>> mSubscribers
            = new HashMap<Object, List<EventSubscription>>();
    /**
     * Scratch list reused by unregister(subscriber, type); it is only touched inside synchronized
     * methods of this instance.
     */
    private final List<EventSubscription> tempList = new ArrayList<EventSubscription>();


    /**
     * Called only from register while the bus lock is held; appends to both maps, then replays any
     * sticky event of the new subscription's class.
     */
    private void addSubscription(Object subscriber, EventSubscription eventListener) {

        Class<?> dispatchClass = eventListener.getEventClass();
        List<EventSubscription> dispatchRecipients
                = mDispatcher.get(dispatchClass);
        if (null == dispatchRecipients) {
            dispatchRecipients = new ArrayList<EventSubscription>();
            mDispatcher.put(dispatchClass, dispatchRecipients);
        }
        dispatchRecipients.add(eventListener);

        List<EventSubscription> subscriptions
                = mSubscribers.get(subscriber);
        if (null == subscriptions) {
            subscriptions = new ArrayList<EventSubscription>();
            mSubscribers.put(subscriber, subscriptions);
        }
        subscriptions.add(eventListener);
        // Replay goes to every subscription of this subscriber for the class, including ones added
        // earlier in the same register call. Example: with two methods taking Foo and a sticky Foo
        // stored, the first addSubscription replays to one subscription and the second replays to
        // both, so the first method receives the sticky event twice.
        triggerStickyEvent(dispatchClass, subscriber);
    }


    /**
     * Creates a bus on the first request for a name; later calls with the same name return that
     * same instance.
     */
    public synchronized static EventBus get(String busName) {
        if (!smCustomBuses.containsKey(busName)) {
            smCustomBuses.put(busName, new EventBus());
        }
        return smCustomBuses.get(busName);
    }


    /**
     * Returns the default bus.
     */
    public static EventBus getDefault() {
        return smDefaultBus;
    }


    private void triggerStickyEvent(Class<?> dispatchClass, Object subscriber) {
        Object stickyEvent = mStickyDispatches.get(dispatchClass);
        if (null == stickyEvent) {
            return;
        }
        if (!mSubscribers.containsKey(subscriber)) {
            return;
        }
        List<EventSubscription> subscriptions = mSubscribers.get(subscriber);
        if (null == subscriptions) {
            return;
        }
        // Each matching subscription delivers on its own receiving thread.
        for (EventSubscription subscription : subscriptions) {
            if (subscription.getEventClass().equals(dispatchClass)) {
                subscription.invoke(stickyEvent);
            }
        }
    }


    public synchronized boolean hasSubscriberForEvent(Class<?> dispatchClass) {
        List<EventSubscription> eventListeners = mDispatcher.get(dispatchClass);
        return null != eventListeners && !eventListeners.isEmpty();
    }


    public synchronized boolean isRegistered(Object subscriber) {
        return mSubscribers.containsKey(subscriber);
    }


    /**
     * Lookup uses the exact runtime class, so an event whose class is a subclass of a subscribed
     * type is not delivered. Because delivery is posted through Dispatch, callbacks run after this
     * returns and outside the bus lock.
     */
    public synchronized <EventType> void post(EventType event) {
        List<EventSubscription> dispatchRecipients
                = mDispatcher.get(event.getClass());
        if (null == dispatchRecipients) {
            return;
        }
        for (EventSubscription eventListener : dispatchRecipients) {
            eventListener.invoke(event);
        }
    }


    public synchronized <EventType> void postSticky(EventType event) {
        // Stores before posting, so a subscriber registering after this call still receives the
        // event through replay.
        mStickyDispatches.put(event.getClass(), event);
        post(event);
    }


    /**
     * Subscribes every public method with a single parameter whose name starts with
     * onEvent (case-insensitive). Methods whose name ends with MainThread receive
     * events on the main thread, all others on a background thread.
     */
    public synchronized void register(final Object subscriber) {
        // getMethods also returns inherited public methods, so a superclass's onEvent methods are
        // subscribed too. Registering the same subscriber twice adds duplicate subscriptions, and
        // each event is then delivered twice.
        for (final Method method : subscriber.getClass().getMethods()) {
            // Lowercasing makes both prefix and suffix checks case-insensitive, e.g.
            // onEventMainThread and OnEventmainthread both match.
            String methodName = method.getName().toLowerCase();
            if (!methodName.startsWith("onevent")) {
                continue;
            }
            Class<?>[] params = method.getParameterTypes();
            if (1 != params.length) {
                continue;
            }
            Class<?> paramClass = params[0];
            EventBus.ReceivingThread receivingThread = EventBus.ReceivingThread.BACKGROUND;
            // Example: onEventMainThread gets MAIN; onEvent or onEventLoaded stays BACKGROUND.
            if (methodName.endsWith("mainthread")) {
                receivingThread = EventBus.ReceivingThread.MAIN;
            }
            // The lambda captures the method and subscriber; an exception thrown by the subscriber
            // method arrives wrapped as InvocationTargetException and is printed, not rethrown.
            addSubscription(subscriber, new EventSubscription(subscriber, paramClass,
                                                              (EventCallback) event -> {
                                                                  try {
                                                                      method.invoke(subscriber, new Object[]{event});
                                                                  } catch (IllegalAccessException | InvocationTargetException e) {
                                                                      e.printStackTrace();
                                                                  }
                                                              }, receivingThread));
        }
    }


    /**
     * Removes whatever sticky event is stored for the argument's class, not only an equal
     * instance.
     */
    public synchronized <EventType> void removeStickyEvent(EventType event) {
        mStickyDispatches.remove(event.getClass());
    }


    /**
     * Removes all subscriptions of the given subscriber.
     */
    public synchronized void unregister(Object subscriber) {

        // Removes the subscriber entry first, then prunes each of its subscriptions from the
        // per-class lists.
        List<EventSubscription> subscriptions = mSubscribers.get(subscriber);
        if (null == subscriptions) {
            return;
        }
        mSubscribers.remove(subscriber);
        for (EventSubscription listener : subscriptions) {
            List<EventSubscription> dispatchers
                    = mDispatcher.get(listener.getEventClass());
            if (null == dispatchers) {
                continue;
            }
            // EventSubscription does not override equals, so this removes by identity, taking out
            // exactly the object added during register.
            dispatchers.remove(listener);
            if (dispatchers.isEmpty()) {
                mDispatcher.remove(listener.getEventClass());
            }
        }
    }


    /**
     * Removes the subscriptions of the given subscriber for the given event type.
     */
    public synchronized <EventType> void unregister(
            Object subscriber,
            Class<EventType> dispatchType) {
        // First trims the subscriber's own list, then the per-class list, so both maps stay
        // consistent.
        List<EventSubscription> subscriptions
                = mSubscribers.get(subscriber);
        if (null == subscriptions) {
            return;
        }
        tempList.clear();
        for (EventSubscription listener : subscriptions) {
            if (listener.getEventClass().equals(dispatchType)) {
                tempList.add(listener);
            }
        }
        subscriptions.removeAll(tempList);
        if (subscriptions.isEmpty()) {
            mSubscribers.remove(subscriber);
        }

        List<EventSubscription> dispatchers = mDispatcher.get(dispatchType);
        if (null == dispatchers) {
            return;
        }
        tempList.clear();
        for (EventSubscription l : dispatchers) {
            // Compares subscribers by identity here, while mSubscribers matched them through
            // equals.
            if (l.getSubscriber() == subscriber) {
                tempList.add(l);
            }
        }
        dispatchers.removeAll(tempList);
        if (dispatchers.isEmpty()) {
            mDispatcher.remove(dispatchType);
        }
    }

    /**
     * Binds one subscriber method to one event class and receiving thread.
     */
    public static class EventSubscription {

        public final Object subscriber;
        public final Class<?> eventClass;
        public final EventBus.ReceivingThread receivingThread;
        public final EventCallback callback;


        public <EventType> EventSubscription(Object subscriber, Class<EventType> eventClass,
                                             EventCallback<EventType> callback, ReceivingThread receivingThread) {
            this.subscriber = subscriber;
            this.eventClass = eventClass;
            this.receivingThread = receivingThread;
            this.callback = callback;
        }


        public Class<?> getEventClass() {
            return eventClass;
        }


        public Object getSubscriber() {
            return subscriber;
        }


        /**
         * Only posts the callback and returns at once. Main-thread deliveries keep posting order
         * through the Handler queue; background deliveries run on a two-thread pool, so their
         * order is not fixed.
         */
        public void invoke(final Object event) {
            switch (receivingThread) {
                case MAIN:
                    Dispatch.async.main(() -> callback.onEvent(event));
                    break;
                case BACKGROUND:
                    Dispatch.async.bg(() -> callback.onEvent(event));
                    break;
            }
        }
    }

}
