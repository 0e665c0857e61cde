/*
 * Adds a deployer extension to the project and, once the project has been evaluated, reads its
 * settings to choose which modules to deploy. For each chosen Java module it adds a sources jar
 * task and a javadoc jar task and puts both into the archives configuration. It then passes upload
 * setup to DeployerUtils.
 */
package com.welrotec.buildkit.gradle.deployer

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.plugins.JavaPlugin
import org.gradle.api.tasks.bundling.Jar

/**
 * Plugin for deploying artifacts to a repository
 */
class DeployerPlugin implements Plugin<Project> {

    /**
     * Modify modules for deploy: add sources and javadoc jars, configure upload.
     * @param project - Project object
     */
    @Override
    void apply(final Project project) {
        DeployerUtils.createDeployerExtension project
        // The extension is read only after evaluation, so values set anywhere in the build script
        // are already in place.
        project.afterEvaluate {
            DeployerPluginConfiguration configuration = project.deployer
            // allprojects includes the root project itself, so the root can be deployed too when
            // it applies the Java plugin.
            project.allprojects.each { subproject ->
                // an empty module list means every module is deployed
                boolean deploy = configuration.modules.isEmpty() || configuration.modules.contains(subproject.name)
                // findPlugin returns null when the Java plugin is missing, and Groovy truth turns
                // that into false; for example, with modules ['core'] a 'core' module without the
                // Java plugin is skipped.
                deploy = deploy && subproject.plugins.findPlugin(JavaPlugin)
                if (deploy) {
                    subproject.task('sourcesJar', type: Jar, dependsOn: 'classes') {
                        classifier = 'sources'
                        from subproject.sourceSets.main.allSource
                    }
                    subproject.task('javadocJar', type: Jar, dependsOn: 'javadoc') {
                        classifier = 'javadoc'
                        // Depending on the javadoc task means this directory is filled before it
                        // is packed.
                        from subproject.javadoc.destinationDir
                    }
                    subproject.artifacts {
                        archives subproject.sourcesJar
                        archives subproject.javadocJar
                    }
                    DeployerUtils.configureUploadArchive(project, subproject, configuration)
                }
            }
        }
    }
}
