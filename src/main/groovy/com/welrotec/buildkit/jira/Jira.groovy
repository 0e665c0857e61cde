/*
 * Client of Jira's REST API (version 2) for the jira tasks: creates, releases and unreleases a
 * project's versions and renders a version's issues through a release notes template. A refused
 * request or an unknown version ends the call with an exception that says what failed.
 */
package com.welrotec.buildkit.jira

import groovy.json.JsonOutput
import groovy.json.JsonSlurper
import groovy.text.SimpleTemplateEngine

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import java.security.cert.X509Certificate

class Jira {
    private final String url
    private final String authorization

    /**
     * When set, any certificate and host name of the server are trusted.
     */
    boolean ignoreSslIssues

    Jira(String url, String username, String password) {
        this.url = url.replaceAll('/+$', '')
        this.authorization = 'Basic ' + "${username}:${password}".getBytes('UTF-8').encodeBase64()
    }

    Map createVersion(String projectKey, String name, Date releaseDate) {
        return request('POST', 'version', [project: projectKey, name: name, releaseDate: format(releaseDate)])
    }

    /**
     * Creates the next version, releases this one on the release date and moves its unresolved
     * issues to the next one, which is returned.
     */
    Map releaseVersion(String projectKey, String name, Date releaseDate,
                       VersionIncrementer versionIncrementer, ReleaseDateIncrementer releaseDateIncrementer) {
        Map version = findVersion(projectKey, name)
        Map nextVersion = createVersion(projectKey, versionIncrementer.next(name), releaseDateIncrementer.next(releaseDate))
        request('PUT', "version/${version.id}",
                [released: true, releaseDate: format(releaseDate), moveUnfixedIssuesTo: nextVersion.self])
        return nextVersion
    }

    void unreleaseVersion(String projectKey, String name) {
        request('PUT', "version/${findVersion(projectKey, name).id}", [released: false])
    }

    /**
     * Renders the version's issues through the Groovy template, which sees version and issues as
     * Jira returns them.
     */
    void createReleaseNotes(String projectKey, String versionName, Reader template, Writer out) {
        Map version = findVersion(projectKey, versionName)
        String jql = URLEncoder.encode("fixVersion = ${version.id} ORDER BY key", 'UTF-8')
        List issues = request('GET', "search?maxResults=1000&jql=${jql}").issues
        new SimpleTemplateEngine().createTemplate(template).make([version: version, issues: issues]).writeTo(out)
        out.flush()
    }

    private Map findVersion(String projectKey, String name) {
        Map version = request('GET', "project/${projectKey}/versions").find { it.name == name }
        if (!version) {
            throw new IllegalArgumentException("Version '${name}' not found in Jira project ${projectKey}")
        }
        return version
    }

    private static String format(Date date) {
        return date?.format('yyyy-MM-dd')
    }

    private def request(String method, String path, Map body = null) {
        HttpURLConnection connection = new URL("${url}/rest/api/2/${path}").openConnection()
        if (ignoreSslIssues && connection instanceof HttpsURLConnection) {
            trustAll(connection)
        }
        connection.requestMethod = method
        connection.setRequestProperty('Authorization', authorization)
        connection.setRequestProperty('Accept', 'application/json')
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty('Content-Type', 'application/json')
            connection.outputStream.withWriter('UTF-8') { it << JsonOutput.toJson(body) }
        }
        int status = connection.responseCode
        if (status >= 300) {
            String reason = connection.errorStream?.getText('UTF-8') ?: connection.responseMessage
            throw new IOException("Jira refused ${method} ${path}: ${status} ${reason}")
        }
        String text = connection.inputStream.getText('UTF-8')
        return text ? new JsonSlurper().parseText(text) : null
    }

    private static void trustAll(HttpsURLConnection connection) {
        TrustManager trustAny = [
                checkClientTrusted: { X509Certificate[] chain, String authType -> },
                checkServerTrusted: { X509Certificate[] chain, String authType -> },
                getAcceptedIssuers: { new X509Certificate[0] }
        ] as X509TrustManager
        SSLContext context = SSLContext.getInstance('TLS')
        context.init(null, [trustAny] as TrustManager[], null)
        connection.SSLSocketFactory = context.socketFactory
        connection.hostnameVerifier = { hostname, session -> true }
    }
}
