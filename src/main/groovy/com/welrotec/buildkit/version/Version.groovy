/*
 * A dotted numeric version such as 1.2 or 1.2.3, as parsed from a Jira version name, with the
 * minor step that VersionIncrementers.minor() takes.
 */
package com.welrotec.buildkit.version

class Version {
    final List<Integer> numbers

    Version(List<Integer> numbers) {
        this.numbers = numbers
    }

    static Version parse(String stringVersion) {
        if (!(stringVersion ==~ /\d+(\.\d+)*/)) {
            throw new IllegalArgumentException("Not a version: '${stringVersion}'")
        }
        return new Version(stringVersion.tokenize('.').collect { it as Integer })
    }

    /**
     * The next minor version: 1.2.3 gives 1.3.0, and 1 gives 1.1.
     */
    Version nextMinor() {
        int minor = numbers.size() > 1 ? numbers[1] : 0
        return new Version([numbers[0], minor + 1] + [0] * Math.max(0, numbers.size() - 2))
    }

    @Override
    String toString() {
        return numbers.join('.')
    }
}
