/*
 * Gradle shared build service that supplies a synchronous AWS STS client, mirroring the async
 * variant. register keys the service by NAME and Gradle constructs it with the no-argument
 * constructor; the superclass gets its builder from createBuilder and the client is exposed
 * through getStsClient.
 */
package fi.zalvabex.gradle.aws.services.sts;

import fi.zalvabex.gradle.aws.services.AwsSyncClientService;

import org.gradle.api.NonNullApi;
import org.gradle.api.provider.Provider;
import org.gradle.api.services.BuildService;
import org.gradle.api.services.BuildServiceParameters;
import org.gradle.api.services.BuildServiceRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.services.sts.StsClient;
import software.amazon.awssdk.services.sts.StsClientBuilder;

@NonNullApi
abstract public class StsClientService extends AwsSyncClientService<StsClientBuilder, StsClient>
        implements BuildService<BuildServiceParameters.None> {

    // == Static Constants
    private static final Logger log = LoggerFactory.getLogger(StsClientService.class);
    /**
     * Distinct from the async service's name, so both services can be registered side by side.
     */
    public static final String NAME = "sts-client-service";

    // == Static methods
    public static Provider<StsClientService> register(BuildServiceRegistry sharedServices) {
        log.debug("Registering AWS SDK client service '{}'", NAME);

        // Returns the already registered provider when present, so every caller shares one
        // instance; no parameters need configuring.
        return sharedServices.registerIfAbsent(NAME, StsClientService.class, spec -> {});
    }

    // == Constructors
    public StsClientService() { super(NAME); }


    // == Methods

    /**
     * The AWS client for STS.
     */
    public StsClient getStsClient() {
        return client;
    }


    // == Abstract implementations
    @Override
    protected StsClientBuilder createBuilder() {
        // Each call yields a new builder from the SDK.
        return StsClient.builder();
    }


    // == Extension methods
    /**
     * The client builder, typed as the STS client builder.
     */
    @Override
    protected StsClientBuilder builder() {
        return super.builder();
    }
}
