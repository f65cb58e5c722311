/*
 * Gradle shared build service that supplies an asynchronous AWS STS client. Callers obtain it
 * through register, which keys the service by NAME, and Gradle constructs it with the no-argument
 * constructor; the superclass gets a fresh builder from createBuilder and the client is exposed
 * through getStsAsyncClient.
 */
package fi.zalvabex.gradle.aws.services.sts;

import fi.zalvabex.gradle.aws.services.AwsAsyncClientService;

import org.gradle.api.NonNullApi;
import org.gradle.api.provider.Provider;
import org.gradle.api.services.BuildService;
import org.gradle.api.services.BuildServiceParameters;
import org.gradle.api.services.BuildServiceRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.services.sts.StsAsyncClient;
import software.amazon.awssdk.services.sts.StsAsyncClientBuilder;

@NonNullApi
abstract public class StsAsyncClientService extends AwsAsyncClientService<StsAsyncClientBuilder, StsAsyncClient>
    implements BuildService<BuildServiceParameters.None> {

    // == Static Constants
    private static final Logger log = LoggerFactory.getLogger(StsAsyncClientService.class);
    /**
     * Used as both the registry key and the name passed to the superclass, so changing it renames
     * both.
     */
    public static final String NAME = "sts-async-client-service";

    // == Static methods
    public static Provider<StsAsyncClientService> register(BuildServiceRegistry sharedServices) {
        log.debug("Registering AWS SDK client service '{}'", NAME);

        // registerIfAbsent hands back the existing provider if this name is already registered, so
        // repeated calls share one service; the empty action suffices since there are no
        // parameters.
        return sharedServices.registerIfAbsent(NAME, StsAsyncClientService.class, spec -> {});
    }

    // == Constructors
    public StsAsyncClientService() { super(NAME); }


    // == Methods

    /**
     * The AWS client for STS.
     */
    public StsAsyncClient getStsAsyncClient() {
        // Returns the client held by the superclass rather than building a new one.
        return client;
    }


    // == Abstract implementations
    @Override
    protected StsAsyncClientBuilder createBuilder() {
        return StsAsyncClient.builder();
    }


    // == Extension methods
    /**
     * The client builder, typed as the STS async client builder.
     */
    @Override
    protected StsAsyncClientBuilder builder() {
        return super.builder();
    }
}
