/*
 * Builds an AWS CRT asynchronous HTTP client from keys under one shared prefix. Each key goes to a
 * PropertyApplier along with a parser for its text and the builder setter that should receive the
 * parsed value. Keep-alive and connection-health values are first collected in their own
 * sub-builders, which are then built and attached to the main builder. A failed sub-build leaves
 * that sub-configuration off. Each get call starts from fresh builders, so every returned client
 * is a new instance.
 */
package fi.zalvabex.gradle.aws.http.crt;

import fi.zalvabex.gradle.aws.utils.DurationParser;
import fi.zalvabex.gradle.aws.utils.PropertyApplier;

import java.util.function.Supplier;

import javax.inject.Inject;

import org.gradle.api.NonNullApi;
import org.gradle.api.provider.ProviderFactory;

import software.amazon.awssdk.http.async.SdkAsyncHttpClient;
import software.amazon.awssdk.http.crt.AwsCrtAsyncHttpClient;
import software.amazon.awssdk.http.crt.ConnectionHealthConfiguration;
import software.amazon.awssdk.http.crt.ProxyConfiguration;
import software.amazon.awssdk.http.crt.TcpKeepAliveConfiguration;

/**
 * The class is abstract with an injected ProviderFactory constructor, so Gradle's object
 * instantiation can create it and supply the factory wrapped into the applier.
 */
@SuppressWarnings("unused")
@NonNullApi
public abstract class CrtHttpClientFactory
        implements Supplier<SdkAsyncHttpClient> {

    /**
     * Every key below is this prefix plus a suffix, e.g. CONNECTION_TIMEOUT is
     * "software.amazon.awssdk.http.crt.connection.timeout".
     */
    public static final String CRT_PREFIX = "software.amazon.awssdk.http.crt.";

    private static final String CONNECTION_TIMEOUT = CRT_PREFIX + "connection.timeout";
    private static final String CONNECTION_MAX_IDLE_TIME = CRT_PREFIX + "connection.max.idle.time";
    private static final String MAX_CONCURRENCY = CRT_PREFIX + "max.concurrency";
    private static final String TCP_KEEP_ALIVE_INTERVAL = CRT_PREFIX + "tcp.keep.alive.interval";
    private static final String TCP_KEEP_ALIVE_TIMEOUT = CRT_PREFIX + "tcp.keep.alive.timeout";
    private static final String CONNECTION_HEALTH_MINIMUM_THROUGHPUT_IN_BPS = CRT_PREFIX + "connection.health.minimum.throughput.in.bps";
    private static final String CONNECTION_HEALTH_MINIMUM_THROUGHPUT_TIMEOUT = CRT_PREFIX + "connection.health.minimum.throughput.timeout";
    private static final String POST_QUANTUM_TLS_ENABLED = CRT_PREFIX + "post.quantum.tls.enabled";
    private static final String READ_BUFFER_SIZE_IN_BYTES = CRT_PREFIX + "read.buffer.size.in.bytes";
    private final PropertyApplier crtProperties;

    @Inject
    public CrtHttpClientFactory(ProviderFactory providers) {
        crtProperties = new PropertyApplier(providers);
    }

    @Override
    public SdkAsyncHttpClient get() {
        final var builder = AwsCrtAsyncHttpClient.builder();
        final var proxy = ProxyConfiguration.builder();
        final var tcpKeepAlive = TcpKeepAliveConfiguration.builder();
        final var connectionHealth = ConnectionHealthConfiguration.builder();

        crtProperties.gradleOrSystemProperty(CONNECTION_TIMEOUT, DurationParser::parse, builder::connectionTimeout);
        crtProperties.gradleOrSystemProperty(CONNECTION_MAX_IDLE_TIME, DurationParser::parse, builder::connectionMaxIdleTime);
        crtProperties.gradleOrSystemProperty(MAX_CONCURRENCY, Integer::parseInt, builder::maxConcurrency);

        // TCP keep alive configuration
        crtProperties.gradleOrSystemProperty(TCP_KEEP_ALIVE_INTERVAL, DurationParser::parse, tcpKeepAlive::keepAliveInterval);
        crtProperties.gradleOrSystemProperty(TCP_KEEP_ALIVE_TIMEOUT, DurationParser::parse, tcpKeepAlive::keepAliveTimeout);
        // If building the keep-alive configuration throws IllegalArgumentException, the exception
        // is swallowed and the main builder gets no keep-alive setting. Both keep-alive keys must
        // be applied before this build to have any effect.
        try {
            builder.tcpKeepAliveConfiguration(tcpKeepAlive.build());
        } catch (IllegalArgumentException ignored) {}

        // Connection health configuration
        crtProperties.gradleOrSystemProperty(CONNECTION_HEALTH_MINIMUM_THROUGHPUT_IN_BPS, Long::parseLong, connectionHealth::minimumThroughputInBps);
        crtProperties.gradleOrSystemProperty(CONNECTION_HEALTH_MINIMUM_THROUGHPUT_TIMEOUT, DurationParser::parse, connectionHealth::minimumThroughputTimeout);
        // A NullPointerException from building the health configuration is ignored the same way,
        // leaving connection health unset on the client.
        try {
            builder.connectionHealthConfiguration(connectionHealth.build());
        } catch (NullPointerException ignored) {}

        // Boolean.valueOf gives true only for "true" in any letter case, so "yes" or "1" yields
        // false.
        crtProperties.gradleOrSystemProperty(POST_QUANTUM_TLS_ENABLED, Boolean::valueOf, builder::postQuantumTlsEnabled);
        crtProperties.gradleOrSystemProperty(READ_BUFFER_SIZE_IN_BYTES, Long::valueOf, builder::readBufferSizeInBytes);

        // The proxy builder receives no settings here, so the attached proxy carries only its
        // builder defaults.
        builder.proxyConfiguration(proxy.build());
        return builder.build();
    }
}
