/*
 * Tests the deployer plugins by writing small multi-module builds that deploy to file repositories
 * inside the temporary folder, then listing what landed there. Each test builds with
 * deployerBuild, runs uploadArchives and compares the paths from deployed(). A Java module yields
 * jar, sources, javadoc and pom, and an Android library module yields only sources and pom. In the
 * third test the deployer block's modules and artifacts settings decide which modules deploy and
 * under which coordinates, and a snapshot version goes to the snapshot repository.
 */
package com.welrotec.buildkit.gradle.deployer

import com.welrotec.buildkit.GradleBuildTest
import org.junit.Test

import static org.junit.Assert.assertEquals

class DeployerPluginTest extends GradleBuildTest {
    /**
     * Writes a build of the given modules, each configured by its block, that deploys with the
     * plugin to file repositories in the build's folder; the file transport is handed in as
     * ../shared/JOBS.md says.
     */
    void deployerBuild(String plugin, String deployer, Map<String, String> modules) {
        // The module names become the include list, so [core: ...] gives include 'core'.
        file('settings.gradle', "include ${modules.keySet().collect { "'${it}'" }.join(', ')}\n")
        file('build.gradle', """
            apply plugin: '${plugin}'
            deployer {
                repository = '${new File(folder.root, 'releases').toURI()}'
                snapshotRepository = '${new File(folder.root, 'snapshots').toURI()}'
                ${deployer}
            }
            subprojects {
                group = 'org.example'
                configurations { deployerJars }
                dependencies { deployerJars files('/usr/share/java/maven-resolver-transport-file.jar') }
                tasks.withType(Upload) {
                    repositories.withType(org.gradle.api.artifacts.maven.MavenDeployer) { configuration = configurations.deployerJars }
                }
            }
        """ + modules.collect { name, block -> "project(':${name}') { ${block} }\n" }.join(''))
        // Each module gets one Java class with a doc comment, so the jar, sources and javadoc
        // tasks have something to work on; core gives src/main/java/org/example/Core.java.
        modules.keySet().each { file("${it}/src/main/java/org/example/${it.capitalize()}.java", "package org.example;\n/** Doc. */\npublic class ${it.capitalize()} {}\n") }
    }

    /**
     * The files deployed under a repository folder, as paths below it, without checksums and
     * snapshot metadata.
     */
    List<String> deployed(String repository) {
        File root = new File(folder.root, repository)
        List<String> paths = []
        if (root.exists()) {
            // Paths are made relative through URIs, so they use forward slashes, and
            // releases/org/example/core/1.0/core-1.0.jar becomes
            // org/example/core/1.0/core-1.0.jar.
            root.eachFileRecurse { if (it.file && !(it.name ==~ /.*\.(md5|sha1)|maven-metadata.*/)) paths << root.toURI().relativize(it.toURI()).path }
        }
        // Sorting makes the comparison independent of the order in which the folder walk meets
        // files.
        return paths.sort()
    }

    @Test
    void uploadArchivesDeploysJarSourcesJavadocAndPomOfJavaModules() {
        deployerBuild('com.welrotec.buildkit.deployer', '', [core: "apply plugin: 'java'; version = '1.0'"])

        gradle('uploadArchives')

        // The expected list is already sorted: '-' sorts before '.', so -javadoc.jar and
        // -sources.jar come before .jar and .pom.
        assertEquals(['-javadoc.jar', '-sources.jar', '.jar', '.pom'].collect { "org/example/core/1.0/core-1.0${it}".toString() },
                deployed('releases'))
    }

    @Test
    void uploadArchivesDeploysSourcesOfAndroidLibraryModules() {
        deployerBuild('com.welrotec.buildkit.android-library-deployer', '', [droid: "apply plugin: 'com.android.library'; version = '2.0'"])

        gradle('uploadArchives')

        assertEquals(['org/example/droid/2.0/droid-2.0-sources.jar', 'org/example/droid/2.0/droid-2.0.pom'], deployed('releases'))
    }

    @Test
    void repositoryCoordinatesAndModulesFollowTheDeployerSettings() {
        // lib is also given fixed coordinates, and other is left out of modules.
        deployerBuild('com.welrotec.buildkit.deployer', "modules = ['app', 'lib', 'web']; artifacts = [lib: 'com.other:library:3.0']", [
                app  : "apply plugin: 'java'; version = '1.1-SNAPSHOT'",
                lib  : "apply plugin: 'java'; version = '1.2-SNAPSHOT'",
                web  : "version = '1.3'",
                other: "apply plugin: 'java'; version = '1.4'"
        ])

        gradle('uploadArchives')

        // lib's snapshot version is replaced by the artifacts entry, so its pom lands in releases
        // as library 3.0, while web (no java plugin) and other (not listed) leave no pom there.
        assertEquals(['com/other/library/3.0/library-3.0.pom'], deployed('releases').findAll { it.endsWith('.pom') })
        // Cutting each file name leaves its folder and unique() collapses repeats, so every
        // snapshot file must lie in app's 1.1-SNAPSHOT folder.
        assertEquals(['org/example/app/1.1-SNAPSHOT/'], deployed('snapshots').collect { it.replaceAll(/[^\/]*$/, '') }.unique())
    }
}
