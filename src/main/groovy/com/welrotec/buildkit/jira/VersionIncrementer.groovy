/*
 * Gives the name of the version that follows a released one; a closure in the jira block's
 * nextVersion is coerced into it.
 */
package com.welrotec.buildkit.jira

interface VersionIncrementer {
    String next(String version)
}
