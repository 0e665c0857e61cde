/*
 * Task that creates a version in the configured Jira project, taking its name and release date
 * from the task properties or, when those are unset, from the extension.
 */
package com.welrotec.buildkit.gradle.jira.tasks

import org.gradle.api.tasks.TaskAction

class CreateVersionTask extends AbstractJiraTask {
    String version
    Date releaseDate

    CreateVersionTask() {
        this.description = "Creates new project version in JIRA."
    }

    @TaskAction
    def action() {
        String effectiveVersion = version ?: config.version
        // If neither the task nor the extension sets a date, null is passed to createVersion.
        Date effectiveReleaseDate = releaseDate ?: config.releaseDate

        logger.lifecycle "Creating JIRA version '{}' release date: '{}'", effectiveVersion, effectiveReleaseDate

        getJira().createVersion config.projectKey, effectiveVersion, effectiveReleaseDate

        logger.lifecycle "Version '{}' created.", effectiveVersion
    }
}
