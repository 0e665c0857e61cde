/*
 * Gradle plugin that registers a "jira" extension for connection and release settings and adds
 * four Jira tasks. Those tasks read the extension only when they run, so build scripts can
 * configure it after the plugin is applied.
 */
package com.welrotec.buildkit.gradle.jira

import com.welrotec.buildkit.gradle.jira.tasks.CreateReleaseNotesTask
import com.welrotec.buildkit.gradle.jira.tasks.CreateVersionTask
import com.welrotec.buildkit.gradle.jira.tasks.ReleaseVersionTask
import com.welrotec.buildkit.gradle.jira.tasks.UnreleaseVersionTask

import org.gradle.api.Plugin
import org.gradle.api.Project

class JiraPlugin implements Plugin<Project> {
    static final String PLUGIN_NAME = "jira"

    @Override
    void apply(Project project) {
        // The tasks find this extension through project.jira, so the name must stay "jira".
        project.extensions.add(PLUGIN_NAME, new JiraPluginExtension())

        project.tasks.create("jiraCreateVersion", CreateVersionTask)
        project.tasks.create("jiraReleaseVersion", ReleaseVersionTask)
        project.tasks.create("jiraUnreleaseVersion", UnreleaseVersionTask)
        project.tasks.create("jiraReleaseNotes", CreateReleaseNotesTask)
    }
}
