/*
 * Tests the tomcat plugin by running a war project on a real Tomcat from Maven Central.
 * tomcatBuild writes the project and tomcatTemplate writes its Tomcat base. The main test runs
 * tomcatStart in its own gradle process, polls the page until it answers, calls tomcatStop and
 * expects tomcatStart's process to end with 0. The other test leaves out the template and expects
 * tomcatInit to fail, naming the folder it looked in.
 */
package com.welrotec.buildkit.gradle.tomcat

import com.welrotec.buildkit.GradleBuildTest
import org.junit.Test

import java.util.concurrent.TimeUnit

import static org.junit.Assert.assertEquals

class TomcatPluginTest extends GradleBuildTest {
    /**
     * Writes a war project shop-web, deployed as context shop, whose tomcat configuration holds
     * Tomcat 9 from Maven Central and whose server listens on the given ports.
     */
    void tomcatBuild(int port, int stopPort) {
        // Fixing the project name keeps it from following the temporary folder, and contextName
        // replaces that default, so the war is served at /shop/.
        file('settings.gradle', "rootProject.name = 'shop-web'\n")
        file('build.gradle', """
            apply plugin: 'war'
            apply plugin: 'com.welrotec.buildkit.tomcat'
            repositories { mavenCentral() }
            dependencies { tomcat 'org.apache.tomcat:tomcat-catalina:9.0.124' }
            tomcat {
                tomcatPort = ${port}
                tomcatStopPort = ${stopPort}
                contextName = 'shop'
            }
        """)
        file('src/main/webapp/index.html', '<h1>Shop</h1>\n')
    }

    /**
     * Writes the project's Tomcat base template: a server.xml with the plugin's variables and a
     * web.xml that serves static files.
     */
    void tomcatTemplate() {
        // Single quotes keep the ${...} placeholders literal, so the template holds the plugin's
        // variables rather than this test's values.
        file('tomcat/conf/server.xml', '''<?xml version="1.0" encoding="UTF-8"?>
            <Server port="${tomcatStopPort}" shutdown="SHUTDOWN">
              <Service name="Catalina">
                <Connector port="${tomcatPort}" address="${tomcatHost}" protocol="HTTP/1.1"/>
                <Engine name="Catalina" defaultHost="localhost">
                  <Host name="localhost" appBase="webapps" unpackWARs="true" autoDeploy="false"/>
                </Engine>
              </Service>
            </Server>
        ''')
        file('tomcat/conf/web.xml', '''<?xml version="1.0" encoding="UTF-8"?>
            <web-app xmlns="http://xmlns.jcp.org/xml/ns/javaee" version="4.0">
              <servlet>
                <servlet-name>default</servlet-name>
                <servlet-class>org.apache.catalina.servlets.DefaultServlet</servlet-class>
              </servlet>
              <servlet-mapping>
                <servlet-name>default</servlet-name>
                <url-pattern>/</url-pattern>
              </servlet-mapping>
              <welcome-file-list>
                <welcome-file>index.html</welcome-file>
              </welcome-file-list>
            </web-app>
        ''')
    }

    static int freePort() {
        // The socket is closed before the port is returned, so Tomcat can bind it later.
        return new ServerSocket(0).withCloseable { it.localPort }
    }

    /**
     * Fetches the page as soon as the server answers, while the process that starts it runs.
     */
    static String page(String url, Process process) {
        // Up to 240 tries half a second apart, about two minutes, stopping early once the start
        // process ends; null means the page never answered.
        for (int i = 0; i < 240 && process.alive; i++) {
            try {
                return new URL(url).getText('UTF-8')
            } catch (IOException ignored) {
                sleep(500)
            }
        }
        return null
    }

    @Test
    void tomcatStartServesTheWarUntilTomcatStop() {
        int port = freePort()
        tomcatBuild(port, freePort())
        tomcatTemplate()

        // start rather than gradle is used because tomcatStart keeps running while Tomcat serves,
        // so it cannot be waited on here.
        Process tomcat = start('tomcatStart')
        StringBuffer output = new StringBuffer()
        // Draining the output keeps the process from blocking on a full pipe and keeps the text
        // for the failure message.
        tomcat.consumeProcessOutputStream(output)
        try {
            assertEquals('<h1>Shop</h1>\n', page("http://localhost:${port}/shop/", tomcat))

            gradle('tomcatStop')

            // tomcatStop must make tomcatStart's gradle end within a minute.
            assert tomcat.waitFor(60, TimeUnit.SECONDS)
            assertEquals(output.toString(), 0, tomcat.exitValue())
        } finally {
            // Tomcat's JVM and any other children are killed as well, since destroying gradle
            // alone may leave them running.
            tomcat.toHandle().descendants().toArray()*.destroyForcibly()
            tomcat.destroyForcibly()
        }
    }

    @Test
    void missingTemplateNamesTheTemplateFolder() {
        tomcatBuild(freePort(), freePort())

        // With no template folder and no catalinaBaseTemplate set, tomcatInit looks in the
        // project's tomcat folder and fails.
        String output = gradle(false, 'tomcatInit')

        assert output.contains("Tomcat base (CATALINA_BASE) not found at '${new File(folder.root, 'tomcat')}'")
    }
}
