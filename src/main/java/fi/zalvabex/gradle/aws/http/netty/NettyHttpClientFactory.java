/*
 * Builds a Netty NIO asynchronous HTTP client. Each prefixed key, a parser for its text and the
 * matching builder setter are passed to a PropertyApplier, then a proxy configuration is attached
 * and the client is built. Every setting goes directly onto the main builder, with no
 * sub-configurations or caught exceptions. Each get call returns a newly built client.
 */
package fi.zalvabex.gradle.aws.http.netty;

import fi.zalvabex.gradle.aws.utils.DurationParser;
import fi.zalvabex.gradle.aws.utils.PropertyApplier;

import java.util.function.Supplier;

import javax.inject.Inject;

import org.gradle.api.NonNullApi;
import org.gradle.api.provider.ProviderFactory;

import software.amazon.awssdk.http.async.SdkAsyncHttpClient;
import software.amazon.awssdk.http.nio.netty.NettyNioAsyncHttpClient;
import software.amazon.awssdk.http.nio.netty.ProxyConfiguration;

@SuppressWarnings("unused")
@NonNullApi
public abstract class NettyHttpClientFactory
        implements Supplier<SdkAsyncHttpClient> {

    /**
     * Keys are this prefix plus a suffix, e.g. READ_TIMEOUT is
     * "software.amazon.awssdk.http.nio.netty.read.timeout".
     */
    public static final String NETTY_PREFIX = "software.amazon.awssdk.http.nio.netty.";

    private static final String CONNECTION_ACQUISITION_TIMEOUT = NETTY_PREFIX + "connection.acquisition.timeout";
    private static final String CONNECTION_TIMEOUT = NETTY_PREFIX + "connection.timeout";
    private static final String TLS_NEGOTIATION_TIMEOUT = NETTY_PREFIX + "tls.negotiation.timeout";
    private static final String READ_TIMEOUT = NETTY_PREFIX + "read.timeout";
    private static final String WRITE_TIMEOUT = NETTY_PREFIX + "write.timeout";
    private static final String CONNECTION_TIME_TO_LIVE = NETTY_PREFIX + "connection.time.to.live";
    private static final String CONNECTION_MAX_IDLE_TIME = NETTY_PREFIX + "connection.max.idle.time";
    private static final String USE_IDLE_CONNECTION_REAPER = NETTY_PREFIX + "use.idle.connection.reaper";
    private static final String MAX_PENDING_CONNECTION_ACQUIRES = NETTY_PREFIX + "max.pending.connection.acquires";
    private static final String MAX_CONCURRENCY = NETTY_PREFIX + "max.concurrency";
    private static final String TCP_KEEP_ALIVE = NETTY_PREFIX + "tcp.keep.alive";

    /**
     * Created once in the constructor from the injected ProviderFactory and reused by every get
     * call.
     */
    private final PropertyApplier nettyProperties;

    @Inject
    public NettyHttpClientFactory(ProviderFactory providers) {
        this.nettyProperties = new PropertyApplier(providers);
    }

    @Override
    public SdkAsyncHttpClient get() {
        final var builder = NettyNioAsyncHttpClient.builder();
        final var proxy = ProxyConfiguration.builder();

        // The seven timeout and lifetime keys use DurationParser, the two flags use
        // Boolean.valueOf, and the two counts use Integer.parseInt.
        nettyProperties.gradleOrSystemProperty(CONNECTION_ACQUISITION_TIMEOUT, DurationParser::parse, builder::connectionAcquisitionTimeout);
        nettyProperties.gradleOrSystemProperty(CONNECTION_TIMEOUT, DurationParser::parse, builder::connectionTimeout);
        nettyProperties.gradleOrSystemProperty(TLS_NEGOTIATION_TIMEOUT, DurationParser::parse, builder::tlsNegotiationTimeout);
        nettyProperties.gradleOrSystemProperty(READ_TIMEOUT, DurationParser::parse, builder::readTimeout);
        nettyProperties.gradleOrSystemProperty(WRITE_TIMEOUT, DurationParser::parse, builder::writeTimeout);
        nettyProperties.gradleOrSystemProperty(CONNECTION_TIME_TO_LIVE, DurationParser::parse, builder::connectionTimeToLive);
        nettyProperties.gradleOrSystemProperty(CONNECTION_MAX_IDLE_TIME, DurationParser::parse, builder::connectionMaxIdleTime);
        // Boolean.valueOf yields true only for "true" in any case, so "TRUE" enables the reaper
        // while "on" or "1" sets it to false.
        nettyProperties.gradleOrSystemProperty(USE_IDLE_CONNECTION_REAPER, Boolean::valueOf, builder::useIdleConnectionReaper);
        // Integer.parseInt accepts only plain decimal int text such as "10000" and throws
        // NumberFormatException for text like "10k".
        nettyProperties.gradleOrSystemProperty(MAX_PENDING_CONNECTION_ACQUIRES, Integer::parseInt, builder::maxPendingConnectionAcquires);
        nettyProperties.gradleOrSystemProperty(MAX_CONCURRENCY, Integer::parseInt, builder::maxConcurrency);
        nettyProperties.gradleOrSystemProperty(TCP_KEEP_ALIVE, Boolean::valueOf, builder::tcpKeepAlive);

        // The proxy builder is given no settings, so the proxy attached here carries only its
        // builder defaults.
        builder.proxyConfiguration(proxy.build());
        return builder.build();
    }
}
