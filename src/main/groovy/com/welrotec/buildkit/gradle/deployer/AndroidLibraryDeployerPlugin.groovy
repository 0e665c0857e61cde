/*
 * Registers the deployer extension, then, once the build script has run, picks each project with
 * the Android library plugin whose name is listed in the extension's modules, or any such project
 * if that list is empty, and gives it a sources jar plus archive upload.
 */
package com.welrotec.buildkit.gradle.deployer

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.tasks.bundling.Jar

class AndroidLibraryDeployerPlugin implements Plugin<Project> {
    @Override
    void apply(Project project) {
        DeployerUtils.createDeployerExtension(project)

        // Deferred so that module names set in the build script are already in the extension when
        // read.
        project.afterEvaluate {
            DeployerPluginConfiguration configuration = project.deployer
            project.allprojects.each { p ->
                boolean deploy = (configuration.modules.isEmpty() ||
                        configuration.modules.contains(p.name)) && p.plugins.findPlugin('com.android.library')
                if (deploy) {
                    p.task('androidSourcesJar', type: Jar) {
                        classifier = 'sources'
                        from p.android.sourceSets.main.java.sourceFiles
                    }

                    p.artifacts {
                        // Adding the jar to archives makes the configured upload publish the
                        // sources alongside the library.
                        archives p.androidSourcesJar
                    }
                    DeployerUtils.configureUploadArchive(project, p, configuration)
                }
            }
        }
    }
}
