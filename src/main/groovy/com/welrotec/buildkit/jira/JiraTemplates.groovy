/*
 * Templates shipped in the jar.
 */
package com.welrotec.buildkit.jira

class JiraTemplates {
    static final URL defaultReleaseNotesTemplate = JiraTemplates.getResource('release-notes.template')
}
