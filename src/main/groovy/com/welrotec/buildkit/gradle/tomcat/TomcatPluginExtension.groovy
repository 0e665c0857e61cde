/*
 * Settings of the tomcat block that the tomcat tasks read: where the server listens, the war's
 * context name, the template of the Tomcat base, and the JVM that runs Tomcat (its classpath,
 * options and system properties, to which tomcatInit adds the catalina paths).
 */
package com.welrotec.buildkit.gradle.tomcat

import org.gradle.api.artifacts.Configuration

class TomcatPluginExtension {
    String tomcatHost = 'localhost'
    int tomcatPort = 8080
    int tomcatSslPort = 8443
    int tomcatStopPort = 8005
    String contextName
    Map<String, Object> systemProperties = [:]
    /**
     * Folder the Tomcat base is copied from; the project's tomcat folder when unset.
     */
    File catalinaBaseTemplate
    String version
    List<String> vmOptions = []
    /**
     * Classpath of the Tomcat JVM.
     */
    Configuration configuration
}
