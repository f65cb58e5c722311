/*
 * Gradle plugin entry whose apply method is empty, so applying it changes nothing in the project.
 */
package fi.zalvabex.gradle.aws.plugin;

import org.gradle.api.NonNullApi;
import org.gradle.api.Plugin;
import org.gradle.api.Project;

@SuppressWarnings({"unused"})
@NonNullApi
public class AwsSdkPlugin implements Plugin<Project> {

    @Override
    public void apply(Project project) {
    }
}
