package app.components;

/**
 * Builds one component from the container.
 */
public interface ComponentFactory {

    /**
     * The container is the only input handed in, and the return type is left open.
     */
    Object create(ComponentContainer container);
}
