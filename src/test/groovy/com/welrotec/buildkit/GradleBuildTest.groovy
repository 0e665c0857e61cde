/*
 * Base of the plugin tests: writes a small Gradle build into a temporary folder, whose root build
 * script loads the plugins from the built classes, and runs the host's real gradle on it.
 */
package com.welrotec.buildkit

import org.junit.Rule
import org.junit.rules.TemporaryFolder

import static org.junit.Assert.assertEquals
import static org.junit.Assert.fail

abstract class GradleBuildTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder()

    /**
     * Writes a file of the build; the root build.gradle gets the buildscript block that loads the
     * plugins (and the stand-ins compiled with the tests).
     */
    File file(String path, String text) {
        File file = new File(folder.root, path)
        file.parentFile.mkdirs()
        if (path == 'build.gradle') {
            String classes = ['classes', 'test-classes'].collect { "'${new File("target/${it}").absolutePath}'" }.join(', ')
            text = "buildscript { dependencies { classpath files(${classes}) } }\n" + text
        }
        file.text = text
        return file
    }

    Process start(String... tasks) {
        return new ProcessBuilder(['gradle', '--no-daemon', '--stacktrace'] + tasks.toList())
                .directory(folder.root).redirectErrorStream(true).start()
    }

    /**
     * Runs gradle and returns what it printed; fails the test unless gradle ends as expected.
     */
    String gradle(boolean success, String... tasks) {
        Process process = start(tasks)
        String output = process.inputStream.getText('UTF-8')
        if ((process.waitFor() == 0) != success) {
            fail("gradle ${tasks.join(' ')} should have ${success ? 'passed' : 'failed'}:\n${output}")
        }
        return output
    }

    String gradle(String... tasks) {
        return gradle(true, tasks)
    }
}
