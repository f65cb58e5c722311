/*
 * Checks which HTTP client the sync and async HTTP client services build, by the clientName of the
 * client each returns, as SDK system properties change. Each helper builds a new ProjectBuilder
 * project and so registers its service in a new registry. Because of this, a property set between
 * two calls can change what the second call returns.
 */
package fi.zalvabex.gradle.aws.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.gradle.api.Project;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SdkHttpClientServiceTest {

  private static final String HTTP_SERVICE_IMPL = "software.amazon.awssdk.http.service.impl";
  private static final String ASYNC_SERVICE_IMPL = "software.amazon.awssdk.http.async.service.impl";
  private static final String APACHE_CONNECTION_TIMEOUT =
      "software.amazon.awssdk.http.apache.connection.timeout";
  private static final String NETTY_CONNECTION_TIMEOUT =
      "software.amazon.awssdk.http.nio.netty.connection.timeout";
  private static final String CRT_CONNECTION_TIMEOUT =
      "software.amazon.awssdk.http.crt.connection.timeout";

  /**
   * The five properties are JVM-wide and are read by later builds, so each one is cleared after
   * every test.
   */
  @AfterEach
  void clearProperties() {
    System.clearProperty(HTTP_SERVICE_IMPL);
    System.clearProperty(ASYNC_SERVICE_IMPL);
    System.clearProperty(APACHE_CONNECTION_TIMEOUT);
    System.clearProperty(NETTY_CONNECTION_TIMEOUT);
    System.clearProperty(CRT_CONNECTION_TIMEOUT);
  }

  /**
   * Registers the sync service in a fresh project and returns the name of the HTTP client it
   * built.
   */
  private static String syncClientName() {
    Project project = ProjectBuilder.builder().build();
    return SdkHttpClientService.register(project.getGradle().getSharedServices()).get()
        .getSdkHttpClient().clientName();
  }

  private static String asyncClientName() {
    Project project = ProjectBuilder.builder().build();
    return SdkAsyncHttpClientService.register(project.getGradle().getSharedServices()).get()
        .getSdkAsyncHttpClient().clientName();
  }

  @Test
  void syncClientIsApacheByDefaultAndUrlConnectionWhenNamed() {
    // With no implementation named, the sync client is expected to be Apache.
    assertEquals("Apache", syncClientName());
    System.setProperty(HTTP_SERVICE_IMPL,
        "software.amazon.awssdk.http.urlconnection.UrlConnectionSdkHttpService");
    assertEquals("UrlConnection", syncClientName());
    // A class name outside the supported ones is expected to fall back to the Apache default
    // rather than fail.
    System.setProperty(HTTP_SERVICE_IMPL, "unsupported");
    assertEquals("Apache", syncClientName());
  }

  @Test
  void asyncClientIsNettyByDefaultAndCrtWhenNamed() {
    assertEquals("NettyNio", asyncClientName());
    System.setProperty(ASYNC_SERVICE_IMPL, "software.amazon.awssdk.http.crt.AwsCrtSdkHttpService");
    assertEquals("AwsCommonRuntime", asyncClientName());
    System.setProperty(ASYNC_SERVICE_IMPL, "unsupported");
    assertEquals("NettyNio", asyncClientName());
  }

  @Test
  void connectionTimeoutTakesTheShortDurationForm() {
    // The timeouts are written in the short form 10s. The test passes only if the clients still
    // build and keep their expected names, so that form must be accepted.
    System.setProperty(APACHE_CONNECTION_TIMEOUT, "10s");
    System.setProperty(NETTY_CONNECTION_TIMEOUT, "10s");
    assertEquals("Apache", syncClientName());
    assertEquals("NettyNio", asyncClientName());
    // Both the CRT timeout and the CRT choice are set before the helper builds the client, because
    // the helper reads the properties at the moment it is called.
    System.setProperty(CRT_CONNECTION_TIMEOUT, "10s");
    System.setProperty(ASYNC_SERVICE_IMPL, "software.amazon.awssdk.http.crt.AwsCrtSdkHttpService");
    assertEquals("AwsCommonRuntime", asyncClientName());
  }
}
