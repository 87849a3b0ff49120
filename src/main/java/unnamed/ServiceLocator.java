/*
 * Maps each class to one registered service in a concurrent map; registering the same class again
 * replaces the earlier service.
 */
package unnamed;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The services the start registers, looked up by type. get and getService are one lookup.
 */
public final class ServiceLocator {
    public static final ConcurrentHashMap<Class<?>, Object> services = new ConcurrentHashMap<>();

    public static <T> void register(Class<T> type, T service) {
        services.put(type, service);
    }

    public static <T> T get(Class<T> type) {
        // type.cast checks the stored object against the class; a class with nothing registered
        // gives null.
        return type.cast(services.get(type));
    }

    public static <T> T getService(Class<T> type) {
        return get(type);
    }
}
