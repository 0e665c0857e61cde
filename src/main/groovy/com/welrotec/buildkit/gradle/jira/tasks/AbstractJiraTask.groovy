/*
 * Base class for the Jira tasks that puts them in the "jira" group and gives them the project's
 * extension and its shared client.
 */
package com.welrotec.buildkit.gradle.jira.tasks

import com.welrotec.buildkit.gradle.jira.JiraPluginExtension
import com.welrotec.buildkit.jira.Jira

import org.gradle.api.DefaultTask

class AbstractJiraTask extends DefaultTask {
    AbstractJiraTask() {
        group = "jira"
    }

    Jira getJira() {
        config.getInstance()
    }

    JiraPluginExtension getConfig() {
        project.jira
    }
}
