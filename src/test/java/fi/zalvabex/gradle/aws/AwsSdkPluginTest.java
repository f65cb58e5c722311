/*
 * Checks that the plugin applies by its id, and that the credentials and region services from the
 * auth and regions packages, reached through a ProjectBuilder project's shared services, answer
 * from JVM system properties. It also checks that the region service throws once no region can be
 * found.
 */
package fi.zalvabex.gradle.aws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fi.zalvabex.gradle.aws.auth.credentials.AwsCredentialsProviderService;
import fi.zalvabex.gradle.aws.plugin.AwsSdkPlugin;
import fi.zalvabex.gradle.aws.regions.providers.AwsRegionProviderService;
import org.gradle.api.Project;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.regions.Region;

class AwsSdkPluginTest {

  /**
   * System properties are JVM-wide, so the keys a test sets are cleared here; otherwise they would
   * still be set for the tests that run after it.
   */
  @AfterEach
  void clearProperties() {
    System.clearProperty("aws.accessKeyId");
    System.clearProperty("aws.secretAccessKey");
    System.clearProperty("aws.region");
  }

  @Test
  void pluginAppliesById() {
    Project project = ProjectBuilder.builder().build();
    project.getPluginManager().apply("fi.zalvabex.gradle.aws-sdk");
    assertTrue(project.getPlugins().hasPlugin(AwsSdkPlugin.class));
  }

  @Test
  void credentialsServiceAnswersFromSystemProperties() {
    System.setProperty("aws.accessKeyId", "AKIASYSTEM");
    System.setProperty("aws.secretAccessKey", "systemSecret");
    Project project = ProjectBuilder.builder().build();
    assertEquals("AKIASYSTEM",
        AwsCredentialsProviderService.register(project.getGradle().getSharedServices()).get()
            .getAwsCredentialsProvider().resolveCredentials().accessKeyId());
  }

  @Test
  void regionServiceAnswersFromSystemPropertiesAndThrowsWithoutRegion() {
    System.setProperty("aws.region", "eu-north-1");
    // The text eu-north-1 set just above must come back as the constant Region.EU_NORTH_1.
    assertEquals(Region.EU_NORTH_1, AwsRegionProviderService.register(
        ProjectBuilder.builder().build().getGradle().getSharedServices()).get()
        .getAwsRegionProvider().getRegion());
    System.clearProperty("aws.region");
    // A new project brings a new shared-services registry, so this registration is not the service
    // queried above.
    AwsRegionProviderService service = AwsRegionProviderService.register(
        ProjectBuilder.builder().build().getGradle().getSharedServices()).get();
    // With aws.region cleared, the test expects the region chain to end in SdkClientException
    // instead of returning a region.
    assertThrows(SdkClientException.class, () -> service.getAwsRegionProvider().getRegion());
  }
}
