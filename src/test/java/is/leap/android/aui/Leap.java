package is.leap.android.aui;

/**
 * Test-only: the creator sets up only when the UI library's entry class of this name exists. The
 * real class comes from the UI work on another branch; delete this file when that class arrives.
 */
public class Leap {
}
