/*
 * Gradle task that releases a JIRA version through the client it inherits. Each input comes from
 * the task's own property first and the shared config second, with built-in incrementers as the
 * last fallback. It then logs the next version that the client returns.
 */
package com.welrotec.buildkit.gradle.jira.tasks

import com.welrotec.buildkit.jira.ReleaseDateIncrementers
import com.welrotec.buildkit.jira.VersionIncrementers
import org.gradle.api.tasks.TaskAction

public class ReleaseVersionTask extends AbstractJiraTask {
    static final int DAYS_TO_NEXT_RELEASE = 7

    String version
    /**
     * Set to the current time when the task is created, so the config release date is used only if
     * this is explicitly set to null.
     */
    Date releaseDate = new Date()

    ReleaseVersionTask() {
        description = '''Release current or specified version. Creates next version in JIRA,
            releases current or specified version and move issues to next version.'''
    }

    @TaskAction
    def action() {
        def effectiveVersion = version ?: config.version
        def effectiveReleaseDate = releaseDate ?: config.releaseDate
        def effectiveVersionIncrementer = config.versionIncrementer ?: VersionIncrementers.minor()
        def effectiveReleaseDateIncrementer = config.releaseDateIncrementer ?:
                ReleaseDateIncrementers.days(DAYS_TO_NEXT_RELEASE)

        logger.lifecycle("Releasing JIRA version '{}'. Moving issues to next version.", effectiveVersion)
        def nextVersion = getJira().releaseVersion(
                config.projectKey,
                effectiveVersion,
                effectiveReleaseDate,
                effectiveVersionIncrementer,
                effectiveReleaseDateIncrementer)
        logger.lifecycle("Version '{}' released. Next version '{}'.", effectiveVersion, nextVersion.name)
    }
}
