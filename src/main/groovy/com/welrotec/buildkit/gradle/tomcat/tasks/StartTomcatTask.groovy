/*
 * Prints the Tomcat settings, then launches Tomcat's Bootstrap class with the 'start' argument in
 * a separate JVM whose classpath is the extension's configuration.
 */
package com.welrotec.buildkit.gradle.tomcat.tasks

import org.gradle.api.tasks.TaskAction

class StartTomcatTask extends AbstractTomcatTask {

	StartTomcatTask() {
		description = "Starts Tomcat server."
	}

	@TaskAction
	def action() {
		def tomcatExtension = project.tomcat
		def version = tomcatExtension.version
		def contextName = tomcatExtension.contextName
		def vmOptions = tomcatExtension.vmOptions
		// The catalina.* and java.io.tmpdir entries here are the ones InitTomcatTask writes into
		// this same map.
		def systemPropertiesLocal = tomcatExtension.systemProperties

		println("############################################################")
		println(" Starting Tomcat ${version}...")
		println("############################################################")
		println("")
		println("CATALINA_BASE     : ${systemPropertiesLocal['catalina.base']}")
		println("CATALINA_HOME     : ${systemPropertiesLocal['catalina.home']}")
		println("Context           : ${contextName}")
		println("VM options        : ${vmOptions}")
		println("System properties : ${systemPropertiesLocal}")
		println("")

		// javaexec blocks until that JVM exits, so the task runs for as long as the server does.
		project.javaexec {
			main = 'org.apache.catalina.startup.Bootstrap'
			classpath = tomcatExtension.configuration
			jvmArgs = vmOptions
			systemProperties systemPropertiesLocal
			args 'start'
		}
	}
}
