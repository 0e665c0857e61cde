/*
 * Ready-made release date incrementers.
 */
package com.welrotec.buildkit.jira

/**
 * Date plus an int adds that many days, so days(7) moves a date one week on.
 */
class ReleaseDateIncrementers {
    static ReleaseDateIncrementer days(int days) {
        return { Date releaseDate -> releaseDate + days } as ReleaseDateIncrementer
    }
}
