/*
 * Tests the jira plugin's tasks against JiraStub, an in-memory Jira seeded from
 * stubs/jira/seed.json, started on a free port before each test and stopped after it. Each task
 * test writes a build whose jira block points at the stub with project KIT and version 1.0, runs
 * one task and reads the outcome back from the stub's versions and issues. The incrementers and
 * the extension's nextVersion closure are called directly. The last test expects an unknown
 * version and a wrong password to fail the build with the error text.
 */
package com.welrotec.buildkit.gradle.jira

import com.welrotec.buildkit.GradleBuildTest
import com.welrotec.buildkit.jira.ReleaseDateIncrementers
import com.welrotec.buildkit.jira.VersionIncrementers
import jira.JiraStub
import org.junit.After
import org.junit.Before
import org.junit.Test

import static org.junit.Assert.assertEquals
import static org.junit.Assert.assertThrows

class JiraPluginTest extends GradleBuildTest {
    /**
     * JUnit makes one instance per test method, so each test gets a freshly seeded stub and no
     * changes carry over.
     */
    JiraStub jira = new JiraStub(new File('stubs/jira/seed.json'))
    int port

    @Before
    void startJira() {
        // Port 0 lets the stub take a free port, which jiraBuild writes into the url.
        port = jira.start(0)
    }

    @After
    void stopJira() {
        jira.stop()
    }

    /**
     * Writes a build whose jira block points at the stand-in, with version 1.0, then the lines.
     */
    void jiraBuild(String lines = '', String password = 'secret') {
        file('build.gradle', """
            apply plugin: 'com.welrotec.buildkit.jira'
            jira {
                url = 'http://localhost:${port}'
                username = 'jira'
                password = '${password}'
                projectKey = 'KIT'
                version = '1.0'
            }
            ${lines}
        """)
    }

    @Test
    void createVersion() {
        jiraBuild("jiraCreateVersion { version = '2.0'; releaseDate = Date.parse('yyyy-MM-dd', '2027-03-01') }")

        gradle('jiraCreateVersion')

        assertEquals([name: '2.0', project: 'KIT', released: false, releaseDate: '2027-03-01'],
                jira.version('2.0').subMap(['name', 'project', 'released', 'releaseDate']))
    }

    @Test
    void releaseVersionCreatesTheNextAndMovesUnresolvedIssues() {
        // Only the release date is set, so the next version's date, seven days later, is not
        // chosen by this build.
        jiraBuild("jiraReleaseVersion.releaseDate = Date.parse('yyyy-MM-dd', '2026-12-24')")

        String output = gradle('jiraReleaseVersion')

        assert output.contains("Version '1.0' released. Next version '1.1'.")
        assertEquals([true, '2026-12-24'], [jira.version('1.0').released, jira.version('1.0').releaseDate])
        assertEquals([false, '2026-12-31'], [jira.version('1.1').released, jira.version('1.1').releaseDate])
        // The stub's update moves only unresolved issues, so KIT-3 was the only unresolved issue
        // of 1.0.
        assertEquals(['KIT-10', 'KIT-2'], jira.issues.findAll { it.fixVersion == jira.version('1.0').id }*.key)
        assertEquals(['KIT-3'], jira.issues.findAll { it.fixVersion == jira.version('1.1').id }*.key)
    }

    @Test
    void unreleaseVersion() {
        jiraBuild("jiraUnreleaseVersion.version = '0.9'")

        gradle('jiraUnreleaseVersion')

        assertEquals(false, jira.version('0.9').released)
    }

    @Test
    void releaseNotesListTheVersionsIssuesByType() {
        jiraBuild("jiraReleaseNotes.output = file('notes.txt').newWriter('UTF-8')")

        gradle('jiraReleaseNotes')

        // The stub's search sorts on the key's number, so KIT-2 comes before KIT-3, and a text
        // sort would have put KIT-10 first.
        assertEquals('''Release notes - 1.0 (2026-12-01)

** Bug
    * [KIT-2] - Codestyle misses sql files
    * [KIT-3] - Tomcat port clash

** New Feature
    * [KIT-10] - Deploy javadoc jars

''', new File(folder.root, 'notes.txt').getText('UTF-8'))
    }

    @Test
    void incrementersGiveTheNextMinorVersionAndDate() {
        // minor() zeroes later numbers and adds a minor to a lone major: 1.2.3 gives 1.3.0, and 2
        // gives 2.1.
        assertEquals(['1.3.0', '2.1'], ['1.2.3', '2'].collect { VersionIncrementers.minor().next(it) })
        Date date = Date.parse('yyyy-MM-dd', '2026-12-28')
        // Seven days on crosses the year end.
        assertEquals('2027-01-04', ReleaseDateIncrementers.days(7).next(date).format('yyyy-MM-dd'))
        JiraPluginExtension extension = new JiraPluginExtension()
        // versionIncrementer.next calls the closure given to nextVersion, which here appends -rc
        // to the next minor.
        extension.nextVersion { String version -> extension.parseVersion(version).nextMinor().toString() + '-rc' }
        assertEquals('1.1-rc', extension.versionIncrementer.next('1.0'))
        assertEquals("Not a version: '1.0-beta'",
                assertThrows(IllegalArgumentException) { VersionIncrementers.minor().next('1.0-beta') }.message)
    }

    @Test
    void unknownVersionOrRefusedRequestFailsTheTask() {
        jiraBuild("jiraUnreleaseVersion.version = '7.0'")
        // The stub holds no 7.0, so looking up the version throws before any update is sent.
        assert gradle(false, 'jiraUnreleaseVersion').contains("Version '7.0' not found in Jira project KIT")

        jiraBuild('', 'wrong')
        // A wrong password makes the stub answer 401 to every call, and jiraCreateVersion fails on
        // its POST.
        assert gradle(false, 'jiraCreateVersion').contains('Jira refused POST version: 401')
    }
}
