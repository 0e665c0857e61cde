/*
 * Gradle plugin for a war project: adds the tomcat configuration (the classpath of the Tomcat
 * JVM), the tomcat extension and the tasks tomcatInit, run after the war is built, and tomcatStart
 * and tomcatStop, each run after tomcatInit, which fills in the system properties they pass on.
 */
package com.welrotec.buildkit.gradle.tomcat

import com.welrotec.buildkit.gradle.tomcat.tasks.InitTomcatTask
import com.welrotec.buildkit.gradle.tomcat.tasks.StartTomcatTask
import com.welrotec.buildkit.gradle.tomcat.tasks.StopTomcatTask

import org.gradle.api.Plugin
import org.gradle.api.Project

class TomcatPlugin implements Plugin<Project> {
    static final String PLUGIN_NAME = 'tomcat'

    @Override
    void apply(Project project) {
        TomcatPluginExtension extension = project.extensions.create(PLUGIN_NAME, TomcatPluginExtension)
        extension.configuration = project.configurations.create(PLUGIN_NAME)
        extension.contextName = project.name

        project.tasks.create('tomcatInit', InitTomcatTask).dependsOn('war')
        project.tasks.create('tomcatStart', StartTomcatTask).dependsOn('tomcatInit')
        project.tasks.create('tomcatStop', StopTomcatTask).dependsOn('tomcatInit')
    }
}
