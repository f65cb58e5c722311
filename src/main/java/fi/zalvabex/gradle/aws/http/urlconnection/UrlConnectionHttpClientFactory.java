/*
 * Builds a synchronous URL-connection HTTP client. It reads only a connection timeout and a socket
 * timeout from prefixed keys through a PropertyApplier, then attaches a proxy configuration.
 */
package fi.zalvabex.gradle.aws.http.urlconnection;

import fi.zalvabex.gradle.aws.utils.DurationParser;
import fi.zalvabex.gradle.aws.utils.PropertyApplier;

import java.util.function.Supplier;

import javax.inject.Inject;

import org.gradle.api.NonNullApi;
import org.gradle.api.provider.ProviderFactory;

import software.amazon.awssdk.http.SdkHttpClient;
import software.amazon.awssdk.http.urlconnection.ProxyConfiguration;
import software.amazon.awssdk.http.urlconnection.UrlConnectionHttpClient;

@SuppressWarnings("unused")
@NonNullApi
public abstract class UrlConnectionHttpClientFactory
        implements Supplier<SdkHttpClient> {

    /**
     * Keys are this prefix plus a suffix, e.g. SOCKET_TIMEOUT is
     * "software.amazon.awssdk.http.urlconnection.socket.timeout".
     */
    public static final String URL_CONNECTION_PREFIX = "software.amazon.awssdk.http.urlconnection.";

    private static final String CONNECTION_TIMEOUT = URL_CONNECTION_PREFIX + "connection.timeout";
    private static final String SOCKET_TIMEOUT = URL_CONNECTION_PREFIX + "socket.timeout";

    private final PropertyApplier urlConnectionProperties;

    @Inject
    public UrlConnectionHttpClientFactory(ProviderFactory providers) {
        urlConnectionProperties = new PropertyApplier(providers);
    }

    /**
     * Each call creates new builders and returns a new client, separate from any returned earlier.
     */
    @Override
    public SdkHttpClient get() {

        final var builder = UrlConnectionHttpClient.builder();
        final var proxy = ProxyConfiguration.builder();

        urlConnectionProperties.gradleOrSystemProperty(CONNECTION_TIMEOUT, DurationParser::parse, builder::connectionTimeout);
        urlConnectionProperties.gradleOrSystemProperty(SOCKET_TIMEOUT, DurationParser::parse, builder::socketTimeout);

        // No proxy settings are applied, so the proxy carries only its builder defaults.
        builder.proxyConfiguration(proxy.build());
        return builder.build();
    }
}
