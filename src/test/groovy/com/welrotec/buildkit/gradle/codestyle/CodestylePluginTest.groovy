/*
 * Checks that normalizeEof ends each matched source file with exactly one newline. A missing
 * newline is added and extra trailing newlines are cut. Files already ending in one newline, empty
 * files, unmatched files and files under build stay as written.
 */
package com.welrotec.buildkit.gradle.codestyle

import com.welrotec.buildkit.GradleBuildTest
import org.junit.Test

import static org.junit.Assert.assertEquals

class CodestylePluginTest extends GradleBuildTest {
    @Test
    void normalizeEofLeavesOneNewlineAtTheEndOfEachMatchedFile() {
        file('build.gradle', "apply plugin: 'com.welrotec.buildkit.codestyle'\n")
        Map<String, String> files = [
                'src/A.java'        : 'class A {}',
                'src/b.groovy'      : 'println 1\n',
                'src/c.xml'         : '<c/>\n\n\n',
                'src/d.sql'         : '',
                'notes.txt'         : 'not matched',
                'build/gen/E.java'  : 'class E {}'
        ]
        files.each { path, text -> file(path, text) }

        gradle('normalizeEof')

        // In Map plus Map the right side wins, so only A.java and c.xml are expected to change and
        // every other file must keep its text.
        Map<String, String> expected = files + [
                'src/A.java': 'class A {}\n',
                'src/c.xml' : '<c/>\n'
        ]
        expected.each { path, text -> assertEquals(path, text, new File(folder.root, path).text) }
    }
}
