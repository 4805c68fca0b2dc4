/*
 * Opens one private preferences file for the sample. getInstance throws until the public static
 * instance field has been set from outside this class.
 */
package leap.sample.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class SampleStorage {

    public final SharedPreferences prefs;

    public static SampleStorage instance;

    public SampleStorage(Context applicationContext) {
        prefs = applicationContext.getSharedPreferences("leap_sample_shared_pref", Context.MODE_PRIVATE);
    }

    public static synchronized SampleStorage getInstance() {
        if (instance == null) {
            throw new RuntimeException("Make sure to call init at-least once.");
        }
        return instance;
    }
}
