/*
 * Registers the deployer extension on a Gradle project and configures the Maven deployer of that
 * project's uploadArchives task. POM coordinates start from the project's group, name and version.
 * A per-project "group:artifact:version" string in the extension's artifacts map can override
 * them. The final version's suffix picks a snapshot or release repository URL, and credentials
 * come from the extension or from Gradle properties.
 */
package com.welrotec.buildkit.gradle.deployer

import org.gradle.api.Project

/**
 * Helper class for deployer plugin
 */
class DeployerUtils {

    /**
     * Plugin name.
     * It is used as the deployer plugin extension name.
     */
    static final String PLUGIN_NAME = "deployer"

    /**
     * Create deployer extension
     *
     * @param project gradle project
     */
    static void createDeployerExtension(Project project) {
        // The extension is created only when none is registered under this name, so repeated calls
        // don't fail on a duplicate name.
        if (!project.extensions.findByName(PLUGIN_NAME)) {
            project.extensions.create(PLUGIN_NAME, DeployerPluginConfiguration.class)
        }
    }

    /**
     * Configure uploadArchive for project
     *
     * @param rootProject root gradle project
     * @param project project to configure uploadArchive
     * @param configuration deployer plugin extension configuration
     */
    static void configureUploadArchive(Project rootProject, Project project, DeployerPluginConfiguration configuration) {
        // mavenDeployer comes with Gradle's maven plugin
        project.apply plugin: 'maven'

        project.uploadArchives {

            repositories.mavenDeployer {
                pom.groupId = project.group
                pom.artifactId = project.name
                pom.version = project.version

                String groupArtifactVersionString = configuration.artifacts.get(project.name)

                // A missing entry gives an empty array, which keeps the project coordinates; for
                // example "org.example:core" splits into two parts, overriding group and artifact
                // but keeping the version.
                String[] groupArtifactVersion = groupArtifactVersionString ? groupArtifactVersionString.split(":") : []

                // Lengths of zero or above three match no case and leave the project coordinates
                // unchanged.
                switch (groupArtifactVersion.length) {
                    case 1:
                        pom.artifactId = groupArtifactVersion[0]
                        break
                    case 2:
                        pom.groupId = groupArtifactVersion[0]
                        pom.artifactId = groupArtifactVersion[1]
                        break
                    case 3:
                        pom.groupId = groupArtifactVersion[0]
                        pom.artifactId = groupArtifactVersion[1]
                        pom.version = groupArtifactVersion[2]
                        break
                }

                String repositoryUrl = null

                // This checks the possibly overridden version, so "1.2-SNAPSHOT" from the
                // artifacts map selects the snapshot repository.
                boolean isSnapshot = pom.version.endsWith("-SNAPSHOT")
                if (isSnapshot) {
                    // For snapshots the general repository is tried before the default snapshot
                    // URL.
                    repositoryUrl = configuration.snapshotRepository ?: configuration.repository ?: DeployerPluginConfiguration.DEFAULT_SNAPSHOTS_REPO
                }
                else {
                    repositoryUrl = configuration.repository ?: DeployerPluginConfiguration.DEFAULT_RELEASES_REPO
                }

                // Extension values win; otherwise the Gradle properties are used, then "anonymous"
                // as user and an empty password.
                String user = configuration.user ?: (rootProject.hasProperty("mavenDeployUser") ? project.mavenDeployUser : "anonymous")
                String password = configuration.password ?: (rootProject.hasProperty("mavenDeployPassword") ? project.mavenDeployPassword : "")

                repository(url: repositoryUrl) {
                    authentication(userName: user, password: password)
                }
            }
        }
    }
}
