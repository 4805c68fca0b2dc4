/*
 * Builds a PersistenceKey component from a fixed name plus a key that the provider derives from
 * the container's Context. The same name is reused for every key this factory creates.
 */
package app.useragent;

import android.content.Context;

import app.components.ComponentContainer;
import app.components.ComponentContainerImpl;
import app.components.ComponentFactory;

public final class DataCollectionConfigFactory implements ComponentFactory {
    public final String name;
    public final PersistenceKeyProvider provider;

    public DataCollectionConfigFactory(String name, PersistenceKeyProvider provider) {
        this.name = name;
        this.provider = provider;
    }

    @Override
    public Object create(ComponentContainer container) {
        // The container must be a ComponentContainerImpl, or the cast throws ClassCastException.
        // The Context it returns is passed straight to the provider.
        return new PersistenceKey(name, provider.getKey((Context) ((ComponentContainerImpl) container).get(Context.class)));
    }
}
