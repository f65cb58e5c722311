package fi.zalvabex.gradle.aws.auth.credentials;

import javax.inject.Inject;

import org.gradle.api.NonNullApi;
import org.gradle.api.provider.Provider;
import org.gradle.api.provider.ProviderFactory;
import org.gradle.api.services.BuildService;
import org.gradle.api.services.BuildServiceParameters;
import org.gradle.api.services.BuildServiceRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProviderChain;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;

/**
 * <p>AWS SDK credentials provider service.</p>
 *
 * <p>This implementation resolves credentials from following sources (highest priority first):</p>
 * <ol>
 *   <li>Gradle properties as specified in {@link GradlePropertyCredentialsProvider}</li>
 *   <li>Default provider chain as specified in {@link DefaultCredentialsProvider}</li>
 * </ol>
 *
 * @see DefaultCredentialsProvider
 */
@NonNullApi
public abstract class AwsCredentialsProviderService implements
    BuildService<BuildServiceParameters.None>, AutoCloseable {
  private static final Logger log =
      LoggerFactory.getLogger(AwsCredentialsProviderService.class);

  /**
   * <p>A name of the AWS SDK credentials provider service.</p>
   *
   * Used to register the {@link AwsCredentialsProviderService AWS SDK credentials provider
   * service} in
   * the build service registry.
   */
  public static final String NAME = "aws-credentials-provider-service";

  private final AwsCredentialsProviderChain awsCredentialsProviderChain;

  /**
   * <p>Registers the {@link AwsCredentialsProviderService AWS SDK credentials provider service}
   * in the build service registry.</p>
   *
   * @param sharedServices A registry of services instances.
   * @return A provider that can be used to create shared service instance / a handle to the shared
   * service.
   */
  public static Provider<AwsCredentialsProviderService> register(
      final BuildServiceRegistry sharedServices) {
    log.debug("Registering AWS credentials provider service");

    // registerIfAbsent creates the service only on the first call under NAME; later calls get the
    // same handle. The spec stays empty because the service takes no parameters.
    return sharedServices.registerIfAbsent(NAME, AwsCredentialsProviderService.class,
        spec -> {
        });
  }

  /**
   * <p>Creates a new {@link AwsCredentialsProviderService AWS SDK credentials provider service}
   * with a predefined {@link AwsCredentialsProviderChain credentials provider chain}.</p>
   *
   * @param providers A factory for creating providers to configure tasks and plugins.
   */
  @Inject
  public AwsCredentialsProviderService(final ProviderFactory providers) {
    log.debug("Instantiating AWS credentials provider service");

    // The chain asks its providers in this order, so Gradle properties override anything the
    // default provider chain would find. The default chain is used only when the Gradle property
    // provider gives no credentials.
    this.awsCredentialsProviderChain =
        AwsCredentialsProviderChain.of(
            new GradlePropertyCredentialsProvider(providers),
            DefaultCredentialsProvider.create()
        );
  }

  /**
   * <p>Returns an {@link AwsCredentialsProvider AWS SDK credentials provider} containing a
   * predefined {@link AwsCredentialsProviderChain credentials provider chain}.</p>
   */
  public AwsCredentialsProvider getAwsCredentialsProvider() {
    // The same chain instance is handed to every caller and is owned by this service. Callers must
    // not close it, because close() below closes it for everyone.
    return awsCredentialsProviderChain;
  }

  /**
   * <p>Closes the {@link AwsCredentialsProviderService AWS SDK credentials provider service} by
   * closing the {@link AwsCredentialsProviderChain credentials provider chain}
   * and all of its {@link AwsCredentialsProvider AWS SDK credential providers}.</p>
   */
  @Override
  public void close() {
    log.debug("Closing AWS credentials provider service");
    // Gradle calls this when the service is no longer needed. After that, the provider returned by
    // getAwsCredentialsProvider() is closed and must not be used.
    awsCredentialsProviderChain.close();
  }
}
