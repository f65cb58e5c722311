/*
 * Shares one AWS region lookup across a Gradle build as a build service. Calling register adds it
 * under a fixed name, or returns the existing registration, and Gradle injects a ProviderFactory
 * when creating it.
 */
package fi.zalvabex.gradle.aws.services;

import fi.zalvabex.gradle.aws.regions.providers.GradlePropertyRegionProvider;

import javax.inject.Inject;

import org.gradle.api.NonNullApi;
import org.gradle.api.provider.Provider;
import org.gradle.api.provider.ProviderFactory;
import org.gradle.api.services.BuildService;
import org.gradle.api.services.BuildServiceParameters;
import org.gradle.api.services.BuildServiceRegistry;

import software.amazon.awssdk.regions.providers.AwsRegionProvider;
import software.amazon.awssdk.regions.providers.AwsRegionProviderChain;
import software.amazon.awssdk.regions.providers.DefaultAwsRegionProviderChain;

@NonNullApi
public abstract class AwsRegionProviderService implements BuildService<BuildServiceParameters.None> {

  private static final String NAME = "aws-region-provider-service";

  public static Provider<AwsRegionProviderService> register(
      BuildServiceRegistry sharedServices) {

    return sharedServices.registerIfAbsent(
        AwsRegionProviderService.NAME,
        AwsRegionProviderService.class,
        spec -> {

        });
  }

  private final AwsRegionProviderChain awsRegionProviderChain;

  @Inject
  public AwsRegionProviderService(ProviderFactory providers) {

    // The chain returns the first region found, so a Gradle property wins over the SDK default
    // lookup. If neither yields a region, the chain throws instead of returning null.
    awsRegionProviderChain = new AwsRegionProviderChain(
        new GradlePropertyRegionProvider(providers),
        new DefaultAwsRegionProviderChain()
    );
  }

  public AwsRegionProvider getAwsRegionProvider() {
    return this.awsRegionProviderChain;
  }

}
