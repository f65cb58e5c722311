/*
 * Builds an Apache-based synchronous AWS SDK HTTP client configured from Gradle or system
 * properties whose keys share one prefix. Each call to get starts a fresh builder, looks up each
 * key through the PropertyApplier, converts the text with a parser and passes the result to the
 * matching builder setter. It then attaches a proxy configuration and builds the client.
 * SdkHttpClientService calls it as its Supplier when the Apache client is selected or when no
 * selection is set.
 */
package fi.zalvabex.gradle.aws.http.apache;

import fi.zalvabex.gradle.aws.utils.DurationParser;
import fi.zalvabex.gradle.aws.utils.PropertyApplier;

import java.util.function.Supplier;

import javax.inject.Inject;

import org.gradle.api.NonNullApi;
import org.gradle.api.provider.ProviderFactory;

import software.amazon.awssdk.http.SdkHttpClient;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.http.apache.ProxyConfiguration;

/**
 * <p>Apache-based synchronous HTTP client factory.</p>
 *
 * @see ApacheHttpClient
 */
@NonNullApi
public abstract class ApacheHttpClientFactory implements
    Supplier<SdkHttpClient> {
  /**
   * Common prefix for every key below, so a setting is written as this prefix followed by a suffix
   * such as "max.connections".
   */
  public static final String APACHE_PREFIX =
      "software.amazon.awssdk.http.apache.";

  private static final String CONNECTION_ACQUISITION_TIMEOUT =
      APACHE_PREFIX + "connection.acquisition.timeout";
  private static final String CONNECTION_TIMEOUT =
      APACHE_PREFIX + "connection.timeout";
  private static final String SOCKET_TIMEOUT =
      APACHE_PREFIX + "socket.timeout";
  private static final String CONNECTION_TIME_TO_LIVE =
      APACHE_PREFIX + "connection.time.to.live";
  private static final String CONNECTION_MAX_IDLE_TIME =
      APACHE_PREFIX + "connection.max.idle.time";
  private static final String USE_IDLE_CONNECTION_REAPER =
      APACHE_PREFIX + "use.idle.connection.reaper";
  private static final String EXPECT_CONTINUE_ENABLED =
      APACHE_PREFIX + "expect.continue.enabled";
  private static final String MAX_CONNECTIONS =
      APACHE_PREFIX + "max.connections";
  private static final String TCP_KEEP_ALIVE =
      APACHE_PREFIX + "tcp.keep.alive";

  private final PropertyApplier apacheProperties;

  /**
   * <p>Creates a new {@link ApacheHttpClientFactory Apache-based synchronous HTTP client factory}
   * with a predefined definition of {@link PropertyApplier properties applier}.</p>
   *
   * @param providers A factory for creating providers to configure tasks and plugins.
   */
  @Inject
  public ApacheHttpClientFactory(final ProviderFactory providers) {
    // Created once per factory and reused by every get call.
    this.apacheProperties = new PropertyApplier(providers);
  }

  /**
   * <p>Returns an {@link ApacheHttpClient Apache-based synchronous HTTP client}.</p>
   */
  @Override
  public SdkHttpClient get() {
    // A new builder on each call, so every get returns a separate client that its caller must
    // close.
    ApacheHttpClient.Builder builder = ApacheHttpClient.builder();
    ProxyConfiguration.Builder proxy = ProxyConfiguration.builder();

    // The five timing keys from here on are converted with DurationParser before they reach their
    // builder setter.
    apacheProperties.gradleOrSystemProperty(
        CONNECTION_ACQUISITION_TIMEOUT,
        DurationParser::parse,
        builder::connectionAcquisitionTimeout
    );
    apacheProperties.gradleOrSystemProperty(
        CONNECTION_TIMEOUT,
        DurationParser::parse,
        builder::connectionTimeout
    );
    apacheProperties.gradleOrSystemProperty(
        SOCKET_TIMEOUT,
        DurationParser::parse,
        builder::socketTimeout
    );
    apacheProperties.gradleOrSystemProperty(
        CONNECTION_TIME_TO_LIVE,
        DurationParser::parse,
        builder::connectionTimeToLive
    );
    apacheProperties.gradleOrSystemProperty(
        CONNECTION_MAX_IDLE_TIME,
        DurationParser::parse,
        builder::connectionMaxIdleTime
    );
    // Boolean.valueOf gives true only for "true" in any letter case; any other text, such as
    // "yes", gives false.
    apacheProperties.gradleOrSystemProperty(
        USE_IDLE_CONNECTION_REAPER,
        Boolean::valueOf,
        builder::useIdleConnectionReaper
    );
    apacheProperties.gradleOrSystemProperty(
        EXPECT_CONTINUE_ENABLED,
        Boolean::valueOf,
        builder::expectContinueEnabled
    );
    // Integer.parseInt throws NumberFormatException for text that is not an integer, for example
    // "ten".
    apacheProperties.gradleOrSystemProperty(
        MAX_CONNECTIONS,
        Integer::parseInt,
        builder::maxConnections
    );
    apacheProperties.gradleOrSystemProperty(
        TCP_KEEP_ALIVE,
        Boolean::valueOf,
        builder::tcpKeepAlive
    );

    // No proxy settings are applied to the proxy builder, so the client gets the proxy
    // configuration that a bare build produces.
    builder.proxyConfiguration(proxy.build());

    return builder.build();
  }
}
