package fi.zalvabex.gradle.aws.http;

import fi.zalvabex.gradle.aws.http.crt.CrtHttpClientFactory;
import fi.zalvabex.gradle.aws.http.netty.NettyHttpClientFactory;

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

import software.amazon.awssdk.http.async.SdkAsyncHttpClient;

/**
 * <p>AWS SDK asynchronous HTTP client service.</p>
 *
 * <p>This implementation provides a way to provide configuration options through Gradle properties
 * and system properties.</p>
 *
 * @see NettyHttpClientFactory
 * @see CrtHttpClientFactory
 */
@NonNullApi
public abstract class SdkAsyncHttpClientService implements
    BuildService<BuildServiceParameters.None>, AutoCloseable {
  private static final Logger log =
      LoggerFactory.getLogger(SdkAsyncHttpClientService.class);

  /**
   * <p>A name of the AWS SDK asynchronous HTTP client service.</p>
   *
   * Used to register the {@link SdkAsyncHttpClientService AWS SDK asynchronous HTTP client
   * service} in
   * the build service registry.
   */
  public static final String NAME = "aws-sdk-async-http-client-service";

  private static final String ASYNC_SERVICE_IMPL =
      "software.amazon.awssdk.http.async.service.impl";
  private static final String NETTY_SDK_ASYNC_HTTP_SERVICE =
      "software.amazon.awssdk.http.nio.netty.NettySdkAsyncHttpService";
  private static final String CRT_SDK_HTTP_SERVICE =
      "software.amazon.awssdk.http.crt.AwsCrtSdkHttpService";

  /**
   * A single client is created eagerly in the constructor and shared by every user of this
   * service.
   */
  private final SdkAsyncHttpClient sdkAsyncHttpClient;

  /**
   * <p>Registers the {@link SdkAsyncHttpClientService AWS SDK asynchronous HTTP client service}
   * in the build service registry.</p>
   *
   * @param sharedServices A registry of services instances.
   * @return A provider that can be used to create shared service instance / a handle to the shared
   *     service.
   */
  public static Provider<SdkAsyncHttpClientService> register(
      final BuildServiceRegistry sharedServices) {
    log.debug("Registering AWS SDK asynchronous HTTP client service");

    return sharedServices.registerIfAbsent(NAME, SdkAsyncHttpClientService.class,
        spec -> {});
  }

  /**
   * <p>Returns an {@link SdkAsyncHttpClient AWS SDK asynchronous HTTP client}.</p>
   */
  public SdkAsyncHttpClient getSdkAsyncHttpClient() {
    return sdkAsyncHttpClient;
  }

  /**
   * <p>Creates a new {@link SdkAsyncHttpClientService AWS SDK asynchronous HTTP client service}
   * with a predefined {@link SdkAsyncHttpClient AWS SDK asynchronous HTTP client}.</p>
   *
   * @param providers A factory for creating providers to configure tasks and plugins.
   */
  @Inject
  public SdkAsyncHttpClientService(final ProviderFactory providers) {
    log.debug("Instantiating AWS SDK asynchronous HTTP client");

    this.sdkAsyncHttpClient = createSdkAsyncHttpClient(providers);
  }

  /**
   * <p>Closes the {@link SdkAsyncHttpClientService AWS SDK asynchronous HTTP client service}
   * by closing the {@link SdkAsyncHttpClient AWS SDK asynchronous HTTP client}.</p>
   */
  @Override
  public void close() {
    log.debug("Closing AWS SDK asynchronous HTTP client");
    // The service owns the client, so closing it ends its use for every task sharing this service.
    getSdkAsyncHttpClient().close();
  }

  /**
   * Selection rules: with no property set, Netty is tried first and CRT is used only if Netty
   * classes are missing. The Netty value uses Netty with no fallback. The CRT value uses CRT only.
   * Any other value logs a warning and then behaves as if unset.
   */
  private SdkAsyncHttpClient createSdkAsyncHttpClient(final ProviderFactory providers) {
    Provider<String> gradleProperty =
        providers.gradleProperty(ASYNC_SERVICE_IMPL);
    Provider<String> systemProperty =
        providers.systemProperty(ASYNC_SERVICE_IMPL);
    // A Gradle property takes precedence; the system property is read only when no Gradle property
    // exists.
    Provider<String> httpServiceImpl = gradleProperty.orElse(systemProperty);
    String httpServiceImplValue = httpServiceImpl.getOrNull();
    // This keeps the Netty failure so it can be rethrown if CRT is also unavailable.
    NoClassDefFoundError nettyCreationException = null;

    if (httpServiceImplValue == null) {
      try {
        // Only NoClassDefFoundError is caught, meaning Netty is not on the classpath. Any other
        // error propagates.
        return createHttpClient(getNettyHttpClient());
      } catch (NoClassDefFoundError err) {
        nettyCreationException = err;
      }
    } else {
      if (httpServiceImplValue.equals(NETTY_SDK_ASYNC_HTTP_SERVICE)) {
        // An explicit Netty request gets no CRT fallback, so a missing Netty fails here.
        return createHttpClient(getNettyHttpClient());
      } else if (!httpServiceImplValue.equals(CRT_SDK_HTTP_SERVICE)) {
        // The warning names "Gradle" when the Gradle property is present, since that value
        // overrides the system property.
        log.warn(String.format(
            "%s property '%s' is set to an unsupported value '%s'\n"
                + "Supported values are (without the quotes):\n"
                + " * for Netty-based HTTP client: '%s'\n"
                + " * for CRT-based HTTP client: '%s'",
            gradleProperty.isPresent() ? "Gradle" : "system",
            ASYNC_SERVICE_IMPL,
            httpServiceImplValue,
            NETTY_SDK_ASYNC_HTTP_SERVICE,
            CRT_SDK_HTTP_SERVICE
        ));
        try {
          return createHttpClient(getNettyHttpClient());
        } catch (NoClassDefFoundError err) {
          nettyCreationException = err;
        }
      }
    }

    // This is reached when CRT was requested, or when the Netty attempt failed with missing
    // classes.
    try {
      return createHttpClient(getCrtHttpClient());
    } catch (NoClassDefFoundError err) {
      // When both are missing, the Netty error is reported because Netty was attempted first.
      if (nettyCreationException != null) {
        throw nettyCreationException;
      } else {
        throw err;
      }
    }
  }

  private SdkAsyncHttpClient createHttpClient(Supplier<SdkAsyncHttpClient> factory) {
    SdkAsyncHttpClient httpClient = factory.get();
    // Logging the client name shows which implementation the selection rules picked.
    log.debug("Using AWS SDK asynchronous HTTP client '{}'", httpClient.clientName());
    return httpClient;
  }

  /**
   * <p>Returns a {@link NettyHttpClientFactory Netty-based asynchronous HTTP client factory}.</p>
   */
  @Nested
  protected abstract NettyHttpClientFactory getNettyHttpClient();

  /**
   * <p>Returns a {@link CrtHttpClientFactory CRT-based asynchronous HTTP client factory}.</p>
   */
  @Nested
  protected abstract CrtHttpClientFactory getCrtHttpClient();
}
