/*
 * Rewrites source files in place so each nonempty one ends with exactly one newline. configure
 * registers the task over matching files under the project directory, and the task action passes
 * each file to normalizeEols, which trims extra trailing newlines or appends a missing one.
 */
package com.welrotec.buildkit.gradle.codestyle

import org.gradle.api.Project
import org.gradle.api.tasks.SourceTask
import org.gradle.api.tasks.TaskAction
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class NormalizeEofTask extends SourceTask {
  static String NAME = 'normalizeEof'

  NormalizeEofTask() {
    group = 'codestyle'
    description = 'Ensure all sources have single EOL at the EOF, modify if not'
  }

  static configure(Project project) {
    def normalizeEofTask = project.tasks.create(NAME, NormalizeEofTask)
    // Build directories of the project and its subprojects are excluded, as patterns relative to
    // the project directory.
    normalizeEofTask.source project.fileTree(
        dir: project.projectDir,
        includes: [
            '**/*.java',
            '**/*.groovy',
            '**/*.gradle',
            '**/*.scala',
            '**/*.xml',
            '**/*.properties',
            '**/*.sql'
        ],
        excludes: ([project] + project.subprojects).collect { "${project.relativePath(it.buildDir)}/**" }
    )
  }

  private final byte[] eol = "\n".bytes
  private final int eol_length = eol.length

  def normalizeEols(File file) {
    if (file.length() > 0) {
      RandomAccessFile raf = new RandomAccessFile(file, "rw")
      try {
        byte[] bytes = new byte[eol_length]
        // Iterate thru last symbols until actual content is reached
        long pos = raf.length()
        // Walks back from the end while the preceding bytes equal the newline, leaving pos at the
        // start of the trailing newline run.
        while (pos >= eol_length) {
          raf.seek(pos - eol_length)
          raf.read(bytes)
          // Abort if actual content byte found
          if (!Arrays.equals(eol, bytes)) {
            break
          }
          pos -= eol_length
        }
        // Content fixup - single EOL and nothing more
        if (pos != raf.length() - eol_length) {
          logger.info("Adjusting EOL in ${file}")
          raf.seek(pos)
          raf.write(eol)
          // Truncating here removes any leftover newlines beyond the one just written.
          return raf.length = raf.filePointer
        }
      } finally {
        raf.close()
      }
    }
    return null
  }

  @TaskAction
  def run() {
    return source.forEach { file -> normalizeEols(file) }
  }

  private static transient final Logger log = LoggerFactory.getLogger(NormalizeEofTask.class.name)
}
