/*
 * Gradle plugin whose only effect on apply is registering the normalizeEof task.
 */
package com.welrotec.buildkit.gradle.codestyle

import org.gradle.api.Plugin
import org.gradle.api.Project

class CodestylePlugin implements Plugin<Project> {
  @Override
  void apply(Project project) {
    NormalizeEofTask.configure(project)
  }
}
