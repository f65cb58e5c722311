/*
 * Runs the sync and async STS client services against a local STS server from StsStandIn. The
 * server is started once for the class on a free port, and its URL reaches the SDK through the
 * aws.endpointUrl system property. Each test signs its request with the key and secret set before
 * it, and expects the matching user's ARN back from GetCallerIdentity, or an STS error code when
 * the secret is wrong.
 */
package fi.zalvabex.gradle.aws.services.sts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;
import java.nio.file.Path;
import java.util.concurrent.CompletionException;
import org.gradle.api.services.BuildServiceRegistry;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import software.amazon.awssdk.services.sts.model.StsException;
import sts.StsStandIn;

class StsClientServiceTest {

  private static final String ALICE_ARN = "arn:aws:iam::111122223333:user/alice";
  private static final String ASYNC_SERVICE_IMPL = "software.amazon.awssdk.http.async.service.impl";
  private static HttpServer standIn;

  @BeforeAll
  static void startStandIn() throws Exception {
    // Port 0 lets the server take a free port, which is then read back from its address to build
    // the endpoint URL.
    standIn = StsStandIn.start(Path.of("stubs/sts-users.txt"), 0);
    System.setProperty("aws.endpointUrl", "http://127.0.0.1:" + standIn.getAddress().getPort());
  }

  @AfterAll
  static void stopStandIn() {
    // stop(0) shuts the server down without waiting for open exchanges, and the endpoint property
    // is then removed for the tests that follow.
    standIn.stop(0);
    System.clearProperty("aws.endpointUrl");
  }

  @BeforeEach
  void setAliceKeys() {
    // The key and secret must match a line of the users file, because the server checks each
    // signature with the secret that file gives for the key.
    System.setProperty("aws.accessKeyId", "AKIASTANDINALICE001");
    System.setProperty("aws.secretAccessKey", "aliceSecretKeyForTheStsStandIn0000000001");
    System.setProperty("aws.region", "eu-north-1");
  }

  @AfterEach
  void clearProperties() {
    System.clearProperty("aws.accessKeyId");
    System.clearProperty("aws.secretAccessKey");
    System.clearProperty("aws.region");
    // The async implementation is cleared too, so that a test choosing CRT does not change the
    // client used by later tests.
    System.clearProperty(ASYNC_SERVICE_IMPL);
  }

  private static BuildServiceRegistry sharedServices() {
    return ProjectBuilder.builder().build().getGradle().getSharedServices();
  }

  @Test
  void syncClientAnswersCallerIdentity() {
    assertEquals(ALICE_ARN,
        StsClientService.register(sharedServices()).get().getStsClient().getCallerIdentity().arn());
  }

  @Test
  void asyncClientAnswersCallerIdentityThroughNettyAndCrt() {
    assertEquals(ALICE_ARN, StsAsyncClientService.register(sharedServices()).get()
        .getStsAsyncClient().getCallerIdentity().join().arn());
    // Choosing CRT before the second register, which uses a new project's registry, makes the same
    // call go through the CRT client instead of the default Netty one.
    System.setProperty(ASYNC_SERVICE_IMPL, "software.amazon.awssdk.http.crt.AwsCrtSdkHttpService");
    assertEquals(ALICE_ARN, StsAsyncClientService.register(sharedServices()).get()
        .getStsAsyncClient().getCallerIdentity().join().arn());
  }

  @Test
  void wrongSecretIsRejected() {
    // Only the secret changes, so the key is still known and the server reaches its signature
    // check, answering SignatureDoesNotMatch rather than InvalidClientTokenId.
    System.setProperty("aws.secretAccessKey", "notAliceSecret");
    StsException e = assertThrows(StsException.class,
        () -> StsClientService.register(sharedServices()).get().getStsClient().getCallerIdentity());
    assertEquals("SignatureDoesNotMatch", e.awsErrorDetails().errorCode());
  }
}
