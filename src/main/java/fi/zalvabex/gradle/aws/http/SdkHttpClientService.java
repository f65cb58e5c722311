package fi.zalvabex.gradle.aws.http;

import fi.zalvabex.gradle.aws.http.apache.ApacheHttpClientFactory;
import fi.zalvabex.gradle.aws.http.urlconnection.UrlConnectionHttpClientFactory;

import java.util.function.Supplier;

import javax.inject.Inject;

import org.gradle.api.NonNullApi;
import org.gradle.api.provider.Provider;
import org.gradle.api.provider.ProviderFactory;
import org.gradle.api.services.BuildService;
import org.gradle.api.services.BuildServiceParameters;
import org.gradle.api.services.BuildServiceRegistry;
import org.gradle.api.tasks.Nested;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.http.SdkHttpClient;

/**
 * <p>AWS SDK synchronous HTTP client service.</p>
 *
 * <p>This implementation provides a way to provide configuration options through Gradle properties
 * and system properties.</p>
 *
 * @see ApacheHttpClientFactory
 * @see UrlConnectionHttpClientFactory
 */
@NonNullApi
public abstract class SdkHttpClientService implements
    BuildService<BuildServiceParameters.None>, AutoCloseable {
  private static final Logger log =
      LoggerFactory.getLogger(SdkHttpClientService.class);

  /**
   * <p>A name of the AWS SDK synchronous HTTP client service.</p>
   *
   * Used to register the {@link SdkHttpClientService AWS SDK synchronous HTTP client service} in
   * the build service registry.
   */
  public static final String NAME = "aws-sdk-http-client-service";

  private static final String HTTP_SERVICE_IMPL =
      "software.amazon.awssdk.http.service.impl";
  private static final String APACHE_SDK_HTTP_SERVICE =
      "software.amazon.awssdk.http.apache.ApacheSdkHttpService";
  private static final String URL_CONNECTION_SDK_HTTP_SERVICE =
      "software.amazon.awssdk.http.urlconnection.UrlConnectionSdkHttpService";

  /**
   * A single client is created eagerly in the constructor and shared by every user of this
   * service.
   */
  private final SdkHttpClient sdkHttpClient;

  /**
   * <p>Registers the {@link SdkHttpClientService AWS SDK synchronous HTTP client service} in the
   * build service registry.</p>
   *
   * @param sharedServices A registry of services instances.
   * @return A provider that can be used to create shared service instance / a handle to the shared
   *     service.
   */
  public static Provider<SdkHttpClientService> register(
      final BuildServiceRegistry sharedServices) {
    log.debug("Registering AWS SDK synchronous HTTP client service");

    return sharedServices.registerIfAbsent(NAME, SdkHttpClientService.class,
        spec -> {});
  }

  /**
   * <p>Returns an {@link SdkHttpClient AWS SDK synchronous HTTP client}.</p>
   */
  public SdkHttpClient getSdkHttpClient() {
    return sdkHttpClient;
  }

  /**
   * <p>Creates a new {@link SdkHttpClientService AWS SDK synchronous HTTP client service}
   * with a predefined {@link SdkHttpClient AWS SDK synchronous HTTP client}.</p>
   *
   * @param providers A factory for creating providers to configure tasks and plugins.
   */
  @Inject
  public SdkHttpClientService(final ProviderFactory providers) {
    log.debug("Instantiating AWS SDK synchronous HTTP client");

    this.sdkHttpClient = createSdkHttpClient(providers);
  }

  /**
   * <p>Closes the {@link SdkHttpClientService AWS SDK synchronous HTTP client service} by closing
   * the {@link SdkHttpClient AWS SDK synchronous HTTP client}.</p>
   */
  @Override
  public void close() {
    log.debug("Closing AWS SDK synchronous HTTP client");
    // This service owns the client; closing it ends its use for every task sharing the service.
    getSdkHttpClient().close();
  }

  /**
   * Selection rules: with no property set, Apache is tried first and UrlConnection is used only if
   * Apache classes are missing. The Apache value uses Apache with no fallback. The UrlConnection
   * value uses UrlConnection only. Any other value logs a warning and then behaves as if unset.
   */
  private SdkHttpClient createSdkHttpClient(final ProviderFactory providers) {
    Provider<String> gradleProperty = providers.gradleProperty(HTTP_SERVICE_IMPL);
    Provider<String> systemProperty = providers.systemProperty(HTTP_SERVICE_IMPL);
    // The Gradle property wins; the system property is consulted only when no Gradle property is
    // set.
    Provider<String> httpServiceImpl = gradleProperty.orElse(systemProperty);
    String httpServiceImplValue = httpServiceImpl.getOrNull();
    // This holds the Apache failure so it can be rethrown if UrlConnection is also unavailable.
    NoClassDefFoundError apacheCreationException = null;

    if (httpServiceImplValue == null) {
      try {
        // Only NoClassDefFoundError is caught, which means the Apache client is not on the
        // classpath. Other errors propagate.
        return createHttpClient(getApacheHttpClient());
      } catch (NoClassDefFoundError err) {
        apacheCreationException = err;
      }
    } else {
      if (httpServiceImplValue.equals(APACHE_SDK_HTTP_SERVICE)) {
        // An explicit Apache request has no UrlConnection fallback, so a missing Apache client
        // fails here.
        return createHttpClient(getApacheHttpClient());
      } else if (!httpServiceImplValue.equals(URL_CONNECTION_SDK_HTTP_SERVICE)) {
        // The message says "Gradle" when the Gradle property is present, because that value
        // overrides the system property.
        log.warn(String.format(
            "%s property '%s' is set to an unsupported value '%s'\n"
                + "Supported values are (without the quotes):\n"
                + " * for Apache-based HTTP client: '%s'\n"
                + " * for UrlConnection-based HTTP client: '%s'",
            gradleProperty.isPresent() ? "Gradle" : "system",
            HTTP_SERVICE_IMPL,
            httpServiceImplValue,
            APACHE_SDK_HTTP_SERVICE,
            URL_CONNECTION_SDK_HTTP_SERVICE
        ));
        try {
          return createHttpClient(getApacheHttpClient());
        } catch (NoClassDefFoundError err) {
          apacheCreationException = err;
        }
      }
    }

    // This is reached when UrlConnection was requested, or when the Apache attempt failed with
    // missing classes.
    try {
      return createHttpClient(getUrlConnectionHttpClient());
    } catch (NoClassDefFoundError err) {
      // When neither client is available, the Apache error is reported because Apache was
      // attempted first.
      if (apacheCreationException != null) {
        throw apacheCreationException;
      } else {
        throw err;
      }
    }
  }

  private SdkHttpClient createHttpClient(Supplier<SdkHttpClient> factory) {
    SdkHttpClient httpClient = factory.get();
    log.debug("Using AWS SDK synchronous HTTP client '{}'", httpClient.clientName());
    return httpClient;
  }

  /**
   * <p>Returns an {@link ApacheHttpClientFactory Apache-based synchronous HTTP client factory}.</p>
   */
  @Nested
  protected abstract ApacheHttpClientFactory getApacheHttpClient();

  /**
   * <p>Returns an {@link UrlConnectionHttpClientFactory UrlConnection-based synchronous HTTP client
   * factory}.</p>
   */
  @Nested
  protected abstract UrlConnectionHttpClientFactory getUrlConnectionHttpClient();
}
