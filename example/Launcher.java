/*
 * Does Gradle's part of a build, with Gradle's own ProjectBuilder, since no Gradle distribution
 * can be had here: creates a project in the build script's folder, applies the script, then runs
 * the actions of the named tasks in that order. On a failure it prints the task's error and exits
 * with 1. Started by example/run; by hand:
 * java --add-opens java.base/java.lang=ALL-UNNAMED -cp <classpath> example/Launcher.java <script> <task>...
 */
import java.io.File;
import java.util.Map;

import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.testfixtures.ProjectBuilder;

public class Launcher {

    public static void main(String[] args) {
        final File script = new File(args[0]).getAbsoluteFile();
        final Project project = ProjectBuilder.builder().withProjectDir(script.getParentFile()).build();
        project.apply(Map.of("from", script));
        for (int i = 1; i < args.length; i++) {
            final Task task = project.getTasks().getByName(args[i]);
            try {
                for (Action<? super Task> action : task.getActions()) {
                    action.execute(task);
                }
            } catch (RuntimeException e) {
                System.err.println("Task '" + task.getName() + "' failed:");
                for (Throwable cause = e; cause != null; cause = cause.getCause()) {
                    System.err.println("  " + cause);
                }
                System.exit(1);
            }
        }
        // The build ends here; the shared services' clients may still hold non-daemon threads.
        System.exit(0);
    }
}
