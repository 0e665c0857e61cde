/*
 * Stand-in for a Jira server, for tests and tries only: Jira is not to be had here. It keeps
 * projects, versions and issues in memory, loaded from a seed file (see seed.json), checks basic
 * auth against the seed's user and password, and serves only the REST (version 2) calls that
 * com.welrotec.buildkit.jira.Jira makes: list a project's versions, create a version, update one
 * (release, unrelease, move its unresolved issues) and search the issues of a fix version.
 *
 *     groovy stubs/jira/JiraStub.groovy stubs/jira/seed.json 8089
 */
package jira

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import groovy.json.JsonOutput
import groovy.json.JsonSlurper

class JiraStub {
    static final String API = '/rest/api/2/'

    final String authorization
    final List<String> projects
    /** Versions as Jira returns them: id, self, name, project, released, releaseDate. */
    final List<Map> versions = []
    /** Issues: key, summary, type, resolved and the id of their fix version. */
    final List<Map> issues

    private HttpServer server

    JiraStub(File seedFile) {
        Map seed = new JsonSlurper().parse(seedFile)
        authorization = 'Basic ' + "${seed.user}:${seed.password}".getBytes('UTF-8').encodeBase64()
        projects = seed.projects
        seed.versions.each { addVersion(it) }
        issues = seed.issues.collect { Map issue ->
            String project = issue.key.tokenize('-')[0]
            issue + [fixVersion: versions.find { it.project == project && it.name == issue.fixVersion }?.id]
        }
    }

    /**
     * Serves on this machine's loopback address at the port (0: a free one) and returns the port.
     */
    int start(int port) {
        server = HttpServer.create(new InetSocketAddress(InetAddress.loopbackAddress, port), 0)
        server.createContext(API, { HttpExchange exchange -> serve(exchange) } as HttpHandler)
        server.start()
        return server.address.port
    }

    void stop() {
        server.stop(0)
    }

    Map version(String name) {
        return versions.find { it.name == name }
    }

    private synchronized void serve(HttpExchange exchange) {
        String path = exchange.requestURI.path - API
        String body = exchange.requestBody.getText('UTF-8')
        def (status, response) = exchange.requestHeaders.getFirst('Authorization') != authorization ?
                error(401, 'Not authenticated') :
                answer(exchange.requestMethod, path, exchange.requestURI.rawQuery, body ? new JsonSlurper().parseText(body) : null)
        byte[] bytes = JsonOutput.toJson(response).getBytes('UTF-8')
        exchange.responseHeaders.add('Content-Type', 'application/json')
        exchange.sendResponseHeaders(status as int, bytes.length)
        exchange.responseBody.withStream { it.write(bytes) }
    }

    private List answer(String method, String path, String query, Map request) {
        def projectVersions = path =~ /^project\/([^\/]+)\/versions$/
        def versionId = path =~ /^version\/(\d+)$/
        if (method == 'GET' && projectVersions.matches()) {
            String project = projectVersions.group(1)
            return project in projects ? [200, versions.findAll { it.project == project }] : error(404, "No project ${project}")
        }
        if (method == 'POST' && path == 'version') {
            if (!(request.project in projects) || versions.any { it.project == request.project && it.name == request.name }) {
                return error(400, "Can't create version '${request.name}' in project ${request.project}")
            }
            return [201, addVersion(request)]
        }
        if (method == 'PUT' && versionId.matches()) {
            Map version = versions.find { it.id == versionId.group(1) }
            return version ? [200, update(version, request)] : error(404, "No version ${versionId.group(1)}")
        }
        if (method == 'GET' && path == 'search') {
            String jql = URLDecoder.decode(query.tokenize('&').find { it.startsWith('jql=') } - 'jql=', 'UTF-8')
            def fixVersion = jql =~ /^fixVersion = (\d+) ORDER BY key$/
            if (!fixVersion.matches()) {
                return error(400, "Unsupported JQL: ${jql}")
            }
            List found = issues.findAll { it.fixVersion == fixVersion.group(1) }
                    .sort { it.key.tokenize('-').with { key -> [key[0], key[1] as int] } }
            return [200, [startAt: 0, total: found.size(), issues: found.collect {
                [key: it.key, fields: [summary: it.summary, issuetype: [name: it.type]]]
            }]]
        }
        return error(404, "No ${method} ${path}")
    }

    private Map addVersion(Map request) {
        String id = (10000 + versions.size()) as String
        Map version = [id: id, self: "${API}version/${id}".toString(), name: request.name, project: request.project,
                       released: request.released ?: false, releaseDate: request.releaseDate]
        versions << version
        return version
    }

    /**
     * Sets the version's released flag and release date where given, and moves its unresolved
     * issues to the version that moveUnfixedIssuesTo (its id or self) names.
     */
    private Map update(Map version, Map request) {
        version.putAll(request.subMap(['released', 'releaseDate'].findAll { request.containsKey(it) }))
        if (request.moveUnfixedIssuesTo) {
            String target = request.moveUnfixedIssuesTo.toString().tokenize('/').last()
            issues.findAll { it.fixVersion == version.id && !it.resolved }.each { it.fixVersion = target }
        }
        return version
    }

    private static List error(int status, String message) {
        return [status, [errorMessages: [message]]]
    }

    static void main(String[] args) {
        int port = new JiraStub(new File(args[0])).start(args[1] as int)
        println "Jira stand-in serving http://localhost:${port}${API}"
    }
}
