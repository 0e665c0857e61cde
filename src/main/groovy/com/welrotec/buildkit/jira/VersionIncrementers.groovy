/*
 * Ready-made version incrementers.
 */
package com.welrotec.buildkit.jira

import com.welrotec.buildkit.version.Version

class VersionIncrementers {
    static VersionIncrementer minor() {
        // Version.parse accepts only dotted numbers, so '1.0-beta' throws, while '1.2.3' gives
        // '1.3.0'.
        return { String version -> Version.parse(version).nextMinor().toString() } as VersionIncrementer
    }
}
