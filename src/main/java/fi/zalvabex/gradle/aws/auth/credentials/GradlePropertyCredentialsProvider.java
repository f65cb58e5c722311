package fi.zalvabex.gradle.aws.auth.credentials;

import org.gradle.api.NonNullApi;
import org.gradle.api.provider.ProviderFactory;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.core.exception.SdkClientException;

/**
 * <p>Resolves credentials from the Gradle properties {@value #ACCESS_KEY_ID},
 * {@value #SECRET_ACCESS_KEY} and, when set, {@value #SESSION_TOKEN}.</p>
 *
 * <p>When the key or the secret is missing it throws {@link SdkClientException}, so that a
 * credentials provider chain goes on to its next provider.</p>
 */
@NonNullApi
public class GradlePropertyCredentialsProvider implements AwsCredentialsProvider {
  public static final String ACCESS_KEY_ID = "aws.accessKeyId";
  public static final String SECRET_ACCESS_KEY = "aws.secretAccessKey";
  public static final String SESSION_TOKEN = "aws.sessionToken";

  private final ProviderFactory providers;

  public GradlePropertyCredentialsProvider(final ProviderFactory providers) {
    this.providers = providers;
  }

  @Override
  public AwsCredentials resolveCredentials() {
    final String accessKeyId = providers.gradleProperty(ACCESS_KEY_ID).getOrNull();
    final String secretAccessKey = providers.gradleProperty(SECRET_ACCESS_KEY).getOrNull();
    final String sessionToken = providers.gradleProperty(SESSION_TOKEN).getOrNull();

    if (accessKeyId == null || secretAccessKey == null) {
      throw SdkClientException.create(String.format(
          "Unable to load credentials from Gradle properties '%s' and '%s'",
          ACCESS_KEY_ID, SECRET_ACCESS_KEY));
    }
    if (sessionToken == null) {
      return AwsBasicCredentials.create(accessKeyId, secretAccessKey);
    }
    return AwsSessionCredentials.create(accessKeyId, secretAccessKey, sessionToken);
  }
}
