/*
 * Reads named field values by reflection and defines small types used alongside it. getFieldValue
 * searches the target's class hierarchy and can reach private fields. getFieldValueSafe logs any
 * failure and turns it into an unchecked ReflectionException.
 */
package leap.core;

import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.Field;

/**
 * Reflection helpers for reading field values, including private and inherited ones.
 */

public class ReflectionUtils {

    public static class ReflectionException extends RuntimeException {

        public ReflectionException(Exception exception) {
            // Passing a ReflectionException stores its cause instead, so nested wrappers do not
            // pile up.
            super(exception instanceof ReflectionException ? exception.getCause() : exception);
        }
    }

    /**
     * Bundles a view with its bounds and window layout parameters.
     */
    public static class WindowViewInfo {

        public WindowViewInfo(View mView, Rect mBounds, WindowManager.LayoutParams mParams) {
            view = mView;
            bounds = mBounds;
            layoutParams = mParams;
        }

        public boolean isBaseApplicationWindow() {
            // Returns false when no layout params are present.
            return layoutParams != null && layoutParams.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
        }

        public final View view;
        public final Rect bounds;
        public final WindowManager.LayoutParams layoutParams;
    }

    public interface VisibilityListener {
        void onShow();

        void onHide();
    }

    @SuppressWarnings("SameParameterValue")
    public static Object getFieldValue(String fieldName, Object target) throws IllegalAccessException, NoSuchFieldException {
        Class<?> objectClass = target.getClass();
        Class<?> klass = objectClass;
        while (klass != Object.class) {
            for (Field field : klass.getDeclaredFields()) {
                if (fieldName.equals(field.getName())) {
                    // Needed to read private or otherwise inaccessible fields.
                    field.setAccessible(true);

                    return field.get(target);
                }
            }
            klass = klass.getSuperclass();
        }

        // The message names the runtime class, not the class where the search stopped.
        throw new NoSuchFieldException("Field " + fieldName + " not found for class " + objectClass);
    }

    public static Object getFieldValueSafe(String fieldName, Object target) {
        try {
            return getFieldValue(fieldName, target);

        } catch (Exception e) {
            Log.e("AssistUI", e.getMessage());

            // Checked reflection exceptions are logged and then rethrown unchecked, so callers
            // need no throws clause.
            throw new ReflectionException(e);
        }
    }
}
