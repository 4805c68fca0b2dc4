package leap.core;

import java.util.Map;

/**
 * Callback that receives result data as key-value pairs.
 */
public interface ClientCallback {

    /**
     * Receives each result entry as a String key mapped to a String value.
     */
    void onResult(Map<String, String> result);

}
