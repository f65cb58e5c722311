/*
 * Checks that the build-services plugin applies by its id, and that this package's credentials and
 * region services answer from JVM system properties. Because no import names it,
 * AwsRegionProviderService here is the class in the services package, not the one in
 * regions.providers.
 */
package fi.zalvabex.gradle.aws.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fi.zalvabex.gradle.aws.plugin.AwsBuildServicesPlugin;
import org.gradle.api.Project;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import software.amazon.awssdk.regions.Region;

class AwsBuildServicesPluginTest {

  @AfterEach
  void clearProperties() {
    // These are JVM-wide, so the keys and region are cleared after every test.
    System.clearProperty("aws.accessKeyId");
    System.clearProperty("aws.secretAccessKey");
    System.clearProperty("aws.region");
  }

  @Test
  void pluginAppliesById() {
    Project project = ProjectBuilder.builder().build();
    project.getPluginManager().apply("fi.zalvabex.gradle.aws-build-services");
    assertTrue(project.getPlugins().hasPlugin(AwsBuildServicesPlugin.class));
  }

  @Test
  void servicesAnswerFromSystemProperties() {
    System.setProperty("aws.accessKeyId", "AKIASYSTEM");
    System.setProperty("aws.secretAccessKey", "systemSecret");
    System.setProperty("aws.region", "eu-west-1");
    Project project = ProjectBuilder.builder().build();
    assertEquals("AKIASYSTEM",
        AwsCredentialsProviderService.register(project.getGradle().getSharedServices()).get()
            .getAwsCredentialsProvider().resolveCredentials().accessKeyId());
    // No aws.region Gradle property is set, so the region comes from the SDK default chain, which
    // reads the aws.region system property set above.
    assertEquals(Region.EU_WEST_1,
        AwsRegionProviderService.register(project.getGradle().getSharedServices()).get()
            .getAwsRegionProvider().getRegion());
  }
}
