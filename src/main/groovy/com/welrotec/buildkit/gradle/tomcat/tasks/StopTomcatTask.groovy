/*
 * Stops a Tomcat server by running Tomcat's Bootstrap class in a separate JVM with the stop
 * argument, using the version, system properties and classpath from the project's tomcat settings.
 */
package com.welrotec.buildkit.gradle.tomcat.tasks

import org.gradle.api.tasks.TaskAction

/**
 * Stops Tomcat server.
 */
class StopTomcatTask extends AbstractTomcatTask {

    /**
     * Public constructor.
     */
    public StopTomcatTask() {
        super()
        description = 'Stops Tomcat server.'
    }

    @TaskAction
    def action() {
        // Read once so the printed values match exactly what javaexec receives.
        def tomcat = project.tomcat
        def version = tomcat.version
        def systemPropertiesLocal = tomcat.systemProperties

        println "############################################################"
        println " Stopping Tomcat ${version}..."
        println "############################################################"
        println ""
        println "CATALINA_BASE     : ${systemPropertiesLocal["catalina.base"]}"
        println "CATALINA_HOME     : ${systemPropertiesLocal["catalina.home"]}"
        println "System properties : ${systemPropertiesLocal}"
        println ""

        // Passing the same catalina.base and catalina.home properties points the stop command at
        // that instance; the exec result is returned.
        return project.javaexec {
            main = 'org.apache.catalina.startup.Bootstrap'
            classpath = tomcat.configuration
            systemProperties systemPropertiesLocal
            args 'stop'
        }

    }

}
