package fi.zalvabex.gradle.aws.services;

import fi.zalvabex.gradle.aws.auth.credentials.AwsCredentialsProviderService;
import fi.zalvabex.gradle.aws.http.SdkHttpClientService;
import fi.zalvabex.gradle.aws.regions.providers.AwsRegionProviderService;

import javax.inject.Inject;

import org.gradle.api.NonNullApi;
import org.gradle.api.services.BuildServiceRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.awscore.client.builder.AwsClientBuilder;
import software.amazon.awssdk.awscore.client.builder.AwsSyncClientBuilder;
import software.amazon.awssdk.core.SdkClient;

/**
 * Base of the build services that hold one synchronous AWS SDK client, built with the shared
 * credentials provider, region and synchronous HTTP client services.
 *
 * @param <B> The client builder.
 * @param <C> The client.
 */
@NonNullApi
public abstract class AwsSyncClientService<B extends AwsClientBuilder<B, C> & AwsSyncClientBuilder<B, C>, C extends SdkClient>
        implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(AwsSyncClientService.class);

    /**
     * The client, built once when the service is created and closed with it.
     */
    protected final C client;

    protected AwsSyncClientService(String name) {
        log.debug("Instantiating AWS SDK client service '{}'", name);
        this.client = builder().build();
    }

    /**
     * The registry of the build's shared services, injected by Gradle.
     */
    @Inject
    protected abstract BuildServiceRegistry getSharedServices();

    /**
     * A new, unconfigured client builder.
     */
    protected abstract B createBuilder();

    /**
     * A client builder set with the shared credentials provider, region and HTTP client.
     */
    protected B builder() {
        final BuildServiceRegistry sharedServices = getSharedServices();
        return createBuilder()
                .credentialsProvider(AwsCredentialsProviderService.register(sharedServices).get().getAwsCredentialsProvider())
                .region(AwsRegionProviderService.register(sharedServices).get().getAwsRegionProvider().getRegion())
                .httpClient(SdkHttpClientService.register(sharedServices).get().getSdkHttpClient());
    }

    @Override
    public void close() {
        log.debug("Closing AWS SDK client '{}'", client.serviceName());
        client.close();
    }
}
