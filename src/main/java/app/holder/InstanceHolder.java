/*
 * Exposes one public static slot for a shared InstanceHolder, null until assigned.
 */
package app.holder;

public class InstanceHolder {

    public static InstanceHolder instance;
}
