/*
 * Gives the release date of the version that follows one released on the given date; a closure
 * in the jira block's nextReleaseDate is coerced into it.
 */
package com.welrotec.buildkit.jira

interface ReleaseDateIncrementer {
    Date next(Date releaseDate)
}
