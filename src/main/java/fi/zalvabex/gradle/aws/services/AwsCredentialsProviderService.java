/*
 * Shares one AWS credentials provider chain across a Gradle build as a build service. Calling
 * register adds the service to the build's shared services under a fixed name, and Gradle builds
 * it lazily with an injected ProviderFactory. Closing the service closes the chain when Gradle
 * discards it.
 */
package fi.zalvabex.gradle.aws.services;

import fi.zalvabex.gradle.aws.auth.credentials.GradlePropertyCredentialsProvider;

import javax.inject.Inject;

import org.gradle.api.NonNullApi;
import org.gradle.api.provider.Provider;
import org.gradle.api.provider.ProviderFactory;
import org.gradle.api.services.BuildService;
import org.gradle.api.services.BuildServiceParameters;
import org.gradle.api.services.BuildServiceRegistry;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProviderChain;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;

@NonNullApi
public abstract class AwsCredentialsProviderService implements BuildService<BuildServiceParameters.None>, AutoCloseable {

  private static final String NAME = "aws-credentials-provider-service";

  public static Provider<AwsCredentialsProviderService> register(
      BuildServiceRegistry sharedServices) {

    // registerIfAbsent means repeated calls from several projects or plugins return the same
    // service. The empty spec sets no parameters, matching BuildServiceParameters.None.
    return sharedServices.registerIfAbsent(
        AwsCredentialsProviderService.NAME,
        AwsCredentialsProviderService.class,
        spec -> {

        });
  }

  private final AwsCredentialsProviderChain awsCredentialsProviderChain;

  @Inject
  public AwsCredentialsProviderService(ProviderFactory providers) {

    // Order matters here. The chain asks Gradle properties first and only falls back to the SDK
    // default sources when they supply no credentials, so properties override them.
    awsCredentialsProviderChain = AwsCredentialsProviderChain.of(
        new GradlePropertyCredentialsProvider(providers),
        DefaultCredentialsProvider.create()
    );

  }

  /**
   * Callers get the chain itself, which is owned by this service and closed with it.
   */
  public AwsCredentialsProvider getAwsCredentialsProvider() {
    return this.awsCredentialsProviderChain;
  }

  @Override
  public void close() {
    awsCredentialsProviderChain.close();
  }
}
