/*
 * Holds the values a build script sets in the jira block and builds one shared Jira client from
 * them on demand. Closures passed to nextVersion and nextReleaseDate are coerced into incrementer
 * interfaces and stored. The days and parseVersion helpers can be called inside the block.
 */
package com.welrotec.buildkit.gradle.jira

import com.welrotec.buildkit.jira.Jira
import com.welrotec.buildkit.jira.JiraTemplates
import com.welrotec.buildkit.jira.ReleaseDateIncrementer
import com.welrotec.buildkit.jira.ReleaseDateIncrementers
import com.welrotec.buildkit.jira.VersionIncrementer
import com.welrotec.buildkit.version.Version

class JiraPluginExtension {
    String url
    String username
    String password
    String projectKey
    String version
    Date releaseDate

    VersionIncrementer versionIncrementer
    ReleaseDateIncrementer releaseDateIncrementer

    boolean ignoreSslIssues
    URL releaseNotesTemplate = JiraTemplates.defaultReleaseNotesTemplate


    /**
     * Cached client that getInstance creates on its first call and that every task then reuses.
     */
    private Jira instance

    def nextVersion(Closure closure) {
        // Groovy coerces the closure into the interface; returning it lets the script keep a
        // reference to it.
        versionIncrementer = closure as VersionIncrementer
        return versionIncrementer
    }

    def nextReleaseDate(Closure closure) {
        releaseDateIncrementer = closure as ReleaseDateIncrementer
        return releaseDateIncrementer
    }

    Version parseVersion(String stringVersion) {
        return Version.parse(stringVersion)
    }

    ReleaseDateIncrementer days(int days) {
        return ReleaseDateIncrementers.days(days)
    }

    /**
     * The connection settings are read only on the first call, so later changes to url,
     * credentials or ignoreSslIssues do not reach the cached client.
     */
    Jira getInstance() {
        if (!instance) {
            instance = new Jira(url, username, password)
            instance.setIgnoreSslIssues(ignoreSslIssues)
        }
        return instance
    }

}
