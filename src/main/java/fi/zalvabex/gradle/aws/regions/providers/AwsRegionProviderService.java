package fi.zalvabex.gradle.aws.regions.providers;

import javax.inject.Inject;

import org.gradle.api.NonNullApi;
import org.gradle.api.provider.Provider;
import org.gradle.api.provider.ProviderFactory;
import org.gradle.api.services.BuildService;
import org.gradle.api.services.BuildServiceParameters;
import org.gradle.api.services.BuildServiceRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.regions.providers.AwsRegionProvider;
import software.amazon.awssdk.regions.providers.AwsRegionProviderChain;
import software.amazon.awssdk.regions.providers.DefaultAwsRegionProviderChain;

/**
 * Shared build service that owns one region provider chain for each service instance.
 */
@SuppressWarnings("unused")
@NonNullApi
public abstract class AwsRegionProviderService
        implements BuildService<BuildServiceParameters.None> {

    private static final Logger log = LoggerFactory.getLogger(AwsRegionProviderService.class);

    /**
     * Build service name.
     */
    public static final String NAME = "aws-region-provider-service";

    private final AwsRegionProviderChain awsRegionProviderChain;

    /**
     * Register the service if it has not been registered yet and return a provider to the registered service.
     *
     * @param sharedServices current build's BuildServiceRegistry
     * @return {@link Provider} to a build service
     */
    public static Provider<AwsRegionProviderService> register(BuildServiceRegistry sharedServices) {
        log.debug("Registering AWS region provider service");
        // Gradle returns the existing registration when one with this name already exists, so
        // repeated calls share one service.
        return sharedServices.registerIfAbsent(
                NAME,
                AwsRegionProviderService.class,
                spec -> {
                }
        );
    }

    /**
     * Returns the region provider chain so that it is possible to programmatically query the region.
     *
     * @return region provider chain
     */
    public AwsRegionProvider getAwsRegionProvider() {
        return awsRegionProviderChain;
    }


    @Inject
    public AwsRegionProviderService(ProviderFactory providers) {
        log.debug("Instantiating AWS region provider");
        // The chain asks the providers in order, so a region from GradlePropertyRegionProvider
        // takes precedence over the default chain.
        this.awsRegionProviderChain = new AwsRegionProviderChain(
                new GradlePropertyRegionProvider(providers),
                new DefaultAwsRegionProviderChain()
        );
    }
}
