/*
 * Checks that the repositories plugin applied at the root gives both the root project and its
 * subproject the same four repositories, in this order, for dependencies and for the buildscript:
 * two groups on one remote server, the local Maven repository and Maven Central.
 */
package com.welrotec.buildkit.gradle.repository

import com.welrotec.buildkit.GradleBuildTest
import org.junit.Test

import static org.junit.Assert.assertEquals

class RepositoriesPluginTest extends GradleBuildTest {
    @Test
    void rootAndSubprojectGetTheFourRepositoriesInOrder() {
        file('settings.gradle', "include 'sub'\n")
        file('build.gradle', """
            apply plugin: 'com.welrotec.buildkit.repositories'
            allprojects {
                task repositoryList { doLast {
                    println "\${project.name} dependencies: " + repositories*.url.join(' ')
                    println "\${project.name} buildscript: " + buildscript.repositories*.url.join(' ')
                } }
            }
        """)

        String output = gradle('-q', 'repositoryList')

        String repositories = 'https://repo.example/content/groups/public ' +
                'https://repo.example/content/groups/public-snapshots ' +
                "${new File(System.getProperty('user.home'), '.m2/repository').toURI()} " +
                'https://repo.maven.apache.org/maven2/'
        // -q quiets Gradle's own output and only lines with ': ' are kept. Both lists are sorted,
        // so the order in which the projects print does not matter.
        List<String> lines = output.readLines().findAll { it.contains(': ') }
        assertEquals(['dependencies', 'buildscript'].collectMany { kind ->
            [folder.root.name, 'sub'].collect { "${it} ${kind}: ${repositories}".toString() }
        }.sort(), lines.sort())
    }
}
