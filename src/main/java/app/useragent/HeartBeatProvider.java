package app.useragent;

/**
 * Gives the user-agent text built from heart beat infos.
 */
public interface HeartBeatProvider {

    /**
     * Returns the user-agent text; building it is left to the implementation.
     */
    String getUserAgent();
}
