/*
 * Groups every subclass task under 'tomcat' and exposes the project's tomcat extension as config.
 */
package com.welrotec.buildkit.gradle.tomcat.tasks

import com.welrotec.buildkit.gradle.tomcat.TomcatPluginExtension

import org.gradle.api.DefaultTask

class AbstractTomcatTask extends DefaultTask {

	AbstractTomcatTask() {
		group = 'tomcat'
	}

	TomcatPluginExtension getConfig() {
		return project.tomcat
	}
}
