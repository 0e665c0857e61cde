/*
 * Task that renders release notes for a version through a template and writes them to a given
 * writer or to standard output.
 */
package com.welrotec.buildkit.gradle.jira.tasks

import org.gradle.api.tasks.TaskAction

class CreateReleaseNotesTask extends AbstractJiraTask {
    String version
    URL template
    Writer output

    CreateReleaseNotesTask() {
        description = "Creates release notes for current or specified version."
    }

    @TaskAction
    def action() {
        // Task properties override the extension; because of the Elvis operator, an empty string
        // also falls back to the extension value.
        def effectiveVersion = version ?: config.version
        def effectiveTemplate = template ?: config.releaseNotesTemplate
        // If no writer is set, standard output is wrapped as UTF-8.
        def effectiveOutput = output ?: new OutputStreamWriter(System.out, "utf-8")
        def templateReader = effectiveTemplate.newReader()

        logger.lifecycle "Creating release notes for '{}'", effectiveVersion

        getJira().createReleaseNotes config.projectKey, effectiveVersion, templateReader, effectiveOutput
    }
}
