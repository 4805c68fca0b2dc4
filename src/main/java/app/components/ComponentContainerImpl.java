package app.components;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds the components it was made with and hands them out by type.
 */
public class ComponentContainerImpl implements ComponentContainer {

    public final List<Object> components;

    public ComponentContainerImpl(Object... components) {
        // Arrays.asList wraps the given array as a fixed-size list, so add or remove throws, and
        // later writes to the array show through.
        this.components = Arrays.asList(components);
    }

    /**
     * The first component of the given type, or null.
     */
    public Object get(Class<?> type) {
        // Order decides: when several components fit the type, the one given first wins.
        for (Object component : components) {
            if (type.isInstance(component)) {
                return component;
            }
        }
        return null;
    }

    /**
     * Every component of the given type, in the order they were given.
     */
    public <T> Set<T> getAllOf(Class<T> type) {
        // LinkedHashSet keeps the given order and keeps only one of any equal components.
        Set<T> all = new LinkedHashSet<>();
        for (Object component : components) {
            if (type.isInstance(component)) {
                all.add(type.cast(component));
            }
        }
        return all;
    }
}
