package app.useragent;

/**
 * A name paired with the persistence key derived for it.
 */
public class PersistenceKey {

    /**
     * Both fields are final, so a pair never changes after construction.
     */
    public final String name;
    public final String key;

    public PersistenceKey(String name, String key) {
        this.name = name;
        this.key = key;
    }
}
