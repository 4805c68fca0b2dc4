package app.useragent;

import android.content.Context;

/**
 * Derives a persistence key from a Context.
 */
public interface PersistenceKeyProvider {

    /**
     * How the key follows from the context is up to the implementation.
     */
    String getKey(Context context);
}
