package fi.zalvabex.gradle.aws.services;

import fi.zalvabex.gradle.aws.auth.credentials.AwsCredentialsProviderService;
import fi.zalvabex.gradle.aws.http.SdkAsyncHttpClientService;
import fi.zalvabex.gradle.aws.regions.providers.AwsRegionProviderService;

import javax.inject.Inject;

import org.gradle.api.NonNullApi;
import org.gradle.api.services.BuildServiceRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.awscore.client.builder.AwsClientBuilder;
import software.amazon.awssdk.awscore.client.builder.AwsAsyncClientBuilder;
import software.amazon.awssdk.core.SdkClient;

/**
 * Base of the build services that hold one asynchronous AWS SDK client, built with the shared
 * credentials provider, region and asynchronous HTTP client services.
 *
 * @param <B> The client builder.
 * @param <C> The client.
 */
@NonNullApi
public abstract class AwsAsyncClientService<B extends AwsClientBuilder<B, C> & AwsAsyncClientBuilder<B, C>, C extends SdkClient>
        implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(AwsAsyncClientService.class);

    /**
     * The client, built once when the service is created and closed with it.
     */
    protected final C client;

    protected AwsAsyncClientService(String name) {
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
                .httpClient(SdkAsyncHttpClientService.register(sharedServices).get().getSdkAsyncHttpClient());
    }

    @Override
    public void close() {
        log.debug("Closing AWS SDK client '{}'", client.serviceName());
        client.close();
    }
}
