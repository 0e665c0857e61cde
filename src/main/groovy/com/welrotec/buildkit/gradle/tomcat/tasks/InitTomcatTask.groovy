/*
 * Builds a fresh Tomcat base under the build directory from a template folder, then deploys the
 * project's war into it. Host and port settings from the tomcat extension are substituted into the
 * template's text files. The catalina and temp paths are written back into the extension's shared
 * systemProperties map, which StartTomcatTask later passes to the server JVM, so this task has to
 * run before it.
 */
package com.welrotec.buildkit.gradle.tomcat.tasks

import org.gradle.api.GradleException
import org.gradle.api.tasks.TaskAction

class InitTomcatTask extends AbstractTomcatTask {

	private static final String NO_TOMCAT_TEMPLATE_ERROR =
		'''
        Tomcat base (CATALINA_BASE) not found at '%s'.
        Create tomcat base folder structure at project dir:
            tomcat
                conf
                    server.xml
                    web.xml
                webapps
                logs
                temp
    '''

	InitTomcatTask() {
		description = "Initializes Tomcat filesystem. Invoked implicitly."
	}

	@TaskAction
	def action() {
		def tomcatHost = project.tomcat.tomcatHost
		def tomcatPort = project.tomcat.tomcatPort
		def tomcatSslPort = project.tomcat.tomcatSslPort
		def tomcatStopPort = project.tomcat.tomcatStopPort
		def contextName = project.tomcat.contextName
		def systemProperties = project.tomcat.systemProperties

		def tomcatBaseTemplate = project.tomcat.catalinaBaseTemplate ?: new File(project.projectDir, 'tomcat')
		def catalinaBase = new File(project.buildDir, 'tomcat')

		// Mutates the extension's map in place, so these values persist for later tasks in the
		// same build.
		systemProperties['java.io.tmpdir'] = "${catalinaBase}/temp"
		systemProperties['catalina.home'] = "${catalinaBase}"
		systemProperties['catalina.base'] = "${catalinaBase}"

		catalinaBase.deleteDir()
		catalinaBase.mkdirs()

		def variables = ['tomcatHost': tomcatHost, 'tomcatPort': tomcatPort, 'tomcatSslPort': tomcatSslPort, 'tomcatStopPort': tomcatStopPort]
		if (tomcatBaseTemplate.exists()) {
			copyTemplate(tomcatBaseTemplate, catalinaBase, variables)
			project.copy {
				from(project.war.archivePath)
				into(new File(catalinaBase, 'webapps'))
				// For example, app-1.0.war with contextName 'shop' is deployed as
				// webapps/shop.war.
				rename(".+\\.war", "${contextName}.war" )
			}
		} else {
			throw new GradleException(String.format(NO_TOMCAT_TEMPLATE_ERROR, tomcatBaseTemplate))
		}
	}

	private void copyTemplate(templateSource, target, variables) {
		// Text files copy with variables expansion
		List textFilePatterns = ["**/*.txt", "**/*.xml", "**/*.properties", "**/*.bat", "**/*.sh"]
		project.copy {
			from templateSource
			into target
			include textFilePatterns
			expand variables
		}
		// Binary files copy without variables expansion
		project.copy {
			from templateSource
			into target
			include "**/*"
			exclude textFilePatterns
		}
	}
}
