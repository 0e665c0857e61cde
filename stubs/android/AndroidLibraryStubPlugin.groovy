/*
 * Stand-in for the Android Gradle plugin's com.android.library, for tests and tries only: the real
 * plugin is not served here, and this one builds nothing for Android. It gives the project the base
 * plugin (archives, uploadArchives) and android.sourceSets.main.java.sourceFiles, the library's
 * src/main/java, which is all that the android library deployer reads.
 */
package android

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.plugins.BasePlugin

class AndroidLibraryStubPlugin implements Plugin<Project> {
    @Override
    void apply(Project project) {
        project.plugins.apply(BasePlugin)
        project.extensions.add('android', [sourceSets: [main: [java: [sourceFiles: project.fileTree('src/main/java')]]]])
    }
}
