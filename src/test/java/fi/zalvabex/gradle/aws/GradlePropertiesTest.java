/*
 * Tests the Gradle-property credentials and region providers and PropertyApplier against two
 * in-memory maps that play the Gradle and system properties. A mocked ProviderFactory answers each
 * lookup with a provider that reads a map only when it is queried, so a put or remove changes what
 * the next call sees, even on an object built earlier. JUnit makes a new test instance for each
 * test method, so both maps start empty every time.
 */
package fi.zalvabex.gradle.aws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import fi.zalvabex.gradle.aws.auth.credentials.GradlePropertyCredentialsProvider;
import fi.zalvabex.gradle.aws.regions.providers.GradlePropertyRegionProvider;
import fi.zalvabex.gradle.aws.utils.PropertyApplier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.gradle.api.provider.ProviderFactory;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.Test;
import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.regions.Region;

/** The Gradle-property branches, through a mocked ProviderFactory: ProjectBuilder has none. */
class GradlePropertiesTest {

  private final Map<String, String> gradleProperties = new HashMap<>();
  private final Map<String, String> systemProperties = new HashMap<>();
  private final ProviderFactory providers = mockProviders();

  private ProviderFactory mockProviders() {
    // A real factory from a throwaway project supplies the returned providers, so values go
    // through Gradle's own provider rules.
    ProviderFactory real = ProjectBuilder.builder().build().getProviders();
    ProviderFactory mock = mock(ProviderFactory.class);
    // real.provider defers the lambda, so the map is read each time the provider is queried rather
    // than when gradleProperty is called. A key that is not in the map gives null, which Gradle
    // treats as a missing value, so getOrNull returns null for it.
    when(mock.gradleProperty(anyString())).thenAnswer(
        call -> real.provider(() -> gradleProperties.get(call.<String>getArgument(0))));
    when(mock.systemProperty(anyString())).thenAnswer(
        call -> real.provider(() -> systemProperties.get(call.<String>getArgument(0))));
    return mock;
  }

  @Test
  void credentialsProviderAnswersWithAndWithoutSessionToken() {
    gradleProperties.put("aws.accessKeyId", "AKIAGRADLE");
    gradleProperties.put("aws.secretAccessKey", "gradleSecret");
    GradlePropertyCredentialsProvider provider = new GradlePropertyCredentialsProvider(providers);
    // The key and secret are set but no aws.sessionToken, so basic credentials are expected;
    // assertInstanceOf also returns the cast value, so its fields can be read.
    AwsBasicCredentials basic =
        assertInstanceOf(AwsBasicCredentials.class, provider.resolveCredentials());
    assertEquals("AKIAGRADLE", basic.accessKeyId());
    assertEquals("gradleSecret", basic.secretAccessKey());

    // The same provider object reads the maps again on each call, so adding a token now switches
    // its result to session credentials.
    gradleProperties.put("aws.sessionToken", "gradleToken");
    AwsSessionCredentials session =
        assertInstanceOf(AwsSessionCredentials.class, provider.resolveCredentials());
    assertEquals("gradleToken", session.sessionToken());
  }

  @Test
  void credentialsProviderThrowsWhenKeyOrSecretIsMissing() {
    GradlePropertyCredentialsProvider provider = new GradlePropertyCredentialsProvider(providers);
    gradleProperties.put("aws.accessKeyId", "AKIAGRADLE");
    // Only the key is set here; either half missing on its own must throw.
    assertThrows(SdkClientException.class, provider::resolveCredentials);
    gradleProperties.remove("aws.accessKeyId");
    // The key is removed and only the secret is set, which covers the other half of the rule.
    gradleProperties.put("aws.secretAccessKey", "gradleSecret");
    assertThrows(SdkClientException.class, provider::resolveCredentials);
  }

  @Test
  void regionProviderAnswersAndThrowsWhenMissing() {
    GradlePropertyRegionProvider provider = new GradlePropertyRegionProvider(providers);
    // The region provider is queried before aws.region is put, so the absent branch is checked
    // first.
    assertThrows(SdkClientException.class, provider::getRegion);
    gradleProperties.put("aws.region", "eu-north-1");
    assertEquals(Region.EU_NORTH_1, provider.getRegion());
  }

  @Test
  void propertyApplierPrefersGradleValueAndSkipsAbsentProperty() {
    List<Integer> target = new ArrayList<>();
    PropertyApplier applier = new PropertyApplier(providers);
    systemProperties.put("max", "1");
    // Only the system property is set, so 1 is added. After the Gradle value 2 is put, the next
    // call adds 2 even though the system value 1 is still there. A name that is in neither map
    // adds nothing, giving the expected [1, 2].
    applier.gradleOrSystemProperty("max", Integer::parseInt, target::add);
    gradleProperties.put("max", "2");
    applier.gradleOrSystemProperty("max", Integer::parseInt, target::add);
    applier.gradleOrSystemProperty("absent", Integer::parseInt, target::add);
    assertEquals(List.of(1, 2), target);
  }
}
