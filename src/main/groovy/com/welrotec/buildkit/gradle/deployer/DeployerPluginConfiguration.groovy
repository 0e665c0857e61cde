/*
 * Holds the deployer extension settings that DeployerPlugin reads after evaluation: release and
 * snapshot repository locations, credentials, which modules to deploy, and artifact names keyed by
 * module name.
 */
package com.welrotec.buildkit.gradle.deployer

/**
 * Class for describing deployer extension
 */
class DeployerPluginConfiguration {
    /**
     * Default release location, paired with the snapshot default on the next line.
     */
    static final String DEFAULT_RELEASES_REPO = 'https://artifacts.example/content/repositories/releases'
    static final String DEFAULT_SNAPSHOTS_REPO = 'https://artifacts.example/content/repositories/snapshots'

    /**
     * Repository for storing release artifacts
     */
    String repository
    /**
     * Repository for storing snapshot artifacts
     */
    String snapshotRepository
    /**
     * User name for access to repository
     */
    String user
    /**
     * Password for access to repository
     */
    String password

    /**
     * Names of modules to deploy; all modules are deployed if empty
     */
    List<String> modules = []
    /**
     * Artifact names by module name
     */
    Map<String, String> artifacts = [:]
}
