package fi.zalvabex.gradle.aws.utils;

import java.util.function.Consumer;

import org.gradle.api.Transformer;
import org.gradle.api.provider.Provider;
import org.gradle.api.provider.ProviderFactory;

/**
 * Copies a Gradle or system property into a target only when the property has a value; an absent
 * property leaves the target untouched, so earlier defaults survive.
 */
public final class PropertyApplier {

    /**
     * Factory for providers of Gradle and system properties.
     */
    private final ProviderFactory properties;

    /**
     * Constructs instances of property applier.
     *
     * @param properties An instance that allows properties to be got.
     */
    public PropertyApplier(ProviderFactory properties) {
        this.properties = properties;
    }

    public void gradleProperty(String property, Consumer<String> target) {
        // Identity conversion passes the raw string to the target.
        gradleProperty(property, this::identity, target);
    }

    public <T> void gradleProperty(String property, Transformer<T, String> converter, Consumer<T> target) {
        // Apply property from Gradle properties
        set(this.properties.gradleProperty(property), converter, target);
    }

    public void systemProperty(String property, Consumer<String> target) {
        systemProperty(property, this::identity, target);
    }

    public <T> void systemProperty(String property, Transformer<T, String> converter, Consumer<T> target) {
        // Apply system property
        set(this.properties.systemProperty(property), converter, target);
    }

    public void gradleOrSystemProperty(String property, Consumer<String> target) {
        gradleOrSystemProperty(property, this::identity, target);
    }

    public <T> void gradleOrSystemProperty(String property, Transformer<T, String> converter, Consumer<T> target) {
        // Get vanilla providers for properties
        final Provider<String> gradleProperty = this.properties.gradleProperty(property);
        // With -Pname=a and -Dname=b, the target receives a; with only -Dname=b it receives b.
        final Provider<String> systemProperty = this.properties.systemProperty(property);

        // Gradle property takes precedence over the system property.
        set(gradleProperty.orElse(systemProperty), converter, target);
    }


    /**
     * Applies property to target, only if such property is provided.
     *
     * @param property The value provider for property.
     * @param converter The conversion applied to the value.
     * @param target The target that is called with the value.
     */
    private <T> void set(Provider<String> property, Transformer<T, String> converter, Consumer<T> target) {
        // The target is never called without a value, and the converter runs only then. A
        // converter returning null leaves the mapped provider empty, so get() throws.
        if(property.isPresent()) {
            // Transform the value using the provided conversion function...
            final T converted = property.map(converter).get();

            // After conversion, put into target...
            target.accept(converted);
        }
    }

    /**
     * Identity function returning the same value.
     *
     * @param value The value provided.
     * @return The same value.
     */
    private String identity(String value) { return value; }
}
