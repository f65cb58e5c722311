/*
 * Gradle plugin entry point; apply leaves the given project unchanged and registers no services or
 * tasks.
 */
package fi.zalvabex.gradle.aws.plugin;

import org.gradle.api.NonNullApi;
import org.gradle.api.Plugin;
import org.gradle.api.Project;

@NonNullApi
public class AwsBuildServicesPlugin implements Plugin<Project> {

  @Override
  public void apply(Project project) {


  }

}
