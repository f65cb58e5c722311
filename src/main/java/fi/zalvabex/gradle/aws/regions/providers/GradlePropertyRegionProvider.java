package fi.zalvabex.gradle.aws.regions.providers;

import org.gradle.api.NonNullApi;
import org.gradle.api.provider.ProviderFactory;

import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.regions.providers.AwsRegionProvider;

/**
 * Resolves the region from the Gradle property {@value #REGION}; when it is absent it throws
 * {@link SdkClientException}, so that a region provider chain goes on to its next provider.
 */
@NonNullApi
public class GradlePropertyRegionProvider implements AwsRegionProvider {

    public static final String REGION = "aws.region";

    private final ProviderFactory providers;

    public GradlePropertyRegionProvider(ProviderFactory providers) {
        this.providers = providers;
    }

    @Override
    public Region getRegion() {
        final String region = providers.gradleProperty(REGION).getOrNull();
        if (region == null) {
            throw SdkClientException.create("Unable to load region from Gradle property '" + REGION + "'");
        }
        return Region.of(region);
    }
}
