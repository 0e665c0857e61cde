/*
 * Gradle task that unreleases a JIRA version in the configured project, taking the task's own
 * version when set and otherwise the shared config version.
 */
package com.welrotec.buildkit.gradle.jira.tasks

import org.gradle.api.tasks.TaskAction

public class UnreleaseVersionTask extends AbstractJiraTask {
    String version

    UnreleaseVersionTask() {
        description = 'Unrelease current or specified version.'
    }

    @TaskAction
    def action() {
        def effectiveVersion = version ?: config.version

        logger.lifecycle("Unreleasing JIRA version '{}'", effectiveVersion)
        getJira().unreleaseVersion(config.projectKey, effectiveVersion)
        logger.lifecycle("Version '{}' unreleased", effectiveVersion)
    }
}
