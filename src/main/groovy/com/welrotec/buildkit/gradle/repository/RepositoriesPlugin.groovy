/*
 * Gradle plugin that gives the root project and every subproject the same repository list, for
 * both build script classpath resolution and ordinary dependencies.
 */
package com.welrotec.buildkit.gradle.repository

import org.gradle.api.Plugin
import org.gradle.api.Project

class RepositoriesPlugin implements Plugin<Project> {
    @Override
    public void apply(Project project) {
        // Gradle searches these repositories in the order they are declared here.
        def repositoriesClosure = {
            maven {
                url 'https://repo.example/content/groups/public'
            }
            maven {
                url 'https://repo.example/content/groups/public-snapshots'
            }
            mavenLocal()
            mavenCentral()
        }
        project.allprojects.each { p ->
            p.buildscript.repositories repositoriesClosure
            p.repositories repositoriesClosure
        }
    }
}
