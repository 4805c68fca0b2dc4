package app.config;

/**
 * Default source that a DataCollectionConfig keeps beside its flags.
 */
public class DataCollectionDefaults {
}
