package is.leap.android.core;

/**
 * Client callback for actions on assist elements.
 */
public interface LeapElementActionCallbacks {
}
