/*
 * Applies the IntelliJ IDEA plugin to every project once the root build script has been evaluated,
 * then rewrites the generated files. Subproject module files lose the dependencies read from any
 * existing file, and war subprojects get a web facet. The root project's file names are built from
 * the root project's name and directory. Its project file loses stale module paths, gains a VCS
 * mapping, and gains one exploded-war artifact per war module, whose contents come from a
 * transitive walk of runtime project dependencies.
 */
package com.welrotec.buildkit.gradle.idea

import java.util.regex.Pattern

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.XmlProvider
import org.gradle.api.artifacts.ProjectDependency
import org.gradle.plugins.ide.idea.model.Dependency
import org.gradle.plugins.ide.idea.model.IdeaModule
import org.gradle.plugins.ide.idea.model.IdeaProject
import org.gradle.plugins.ide.idea.model.ModuleLibrary
import org.slf4j.Logger
import org.slf4j.LoggerFactory

public class IdeaPlugin implements Plugin<Project> {

    static final String PLUGIN_NAME = 'ideaWar'
    private final static transient Logger log = LoggerFactory.getLogger('com.welrotec.buildkit.gradle.idea.IdeaPlugin')

    @Override
    public void apply(Project pluginProject) {
        // Registers an empty configuration object under the name ideaWar; nothing in this class
        // reads it back.
        pluginProject.extensions.create(PLUGIN_NAME, IdeaPluginConfiguration)
        // The IDE setup runs only after this project's build script has been evaluated.
        pluginProject.afterEvaluate {
            applyAfterEvaluate(pluginProject)
        }
    }

    public void applyAfterEvaluate(Project pluginProject) {
        pluginProject.allprojects {
            apply plugin: 'idea'
        }

        pluginProject.subprojects {
            idea {
                module {
                    iml {
                        downloadSources = true
                        // beforeMerged receives the module read from an existing .iml, so clearing
                        // it keeps only the dependencies Gradle derives.
                        beforeMerged { module ->
                            module.dependencies.clear()
                        }
                        whenMerged { module ->
                            removeEarlierVersions(module.dependencies)
                        }
                        // idea.module here resolves to the subproject whose .iml is being written,
                        // so the facet check uses that subproject's plugins.
                        withXml { xml -> configureWebFacets(idea.module, xml) }
                    }
                }
            }
        }

        pluginProject.idea {
            workspace {
                iws {
                    // With a root project named app, this yields app.iws in the root project
                    // directory; the .iml and .ipr below follow the same pattern.
                    pluginProject.ext.outputFile = new File(pluginProject.rootProject.projectDir, "${pluginProject.rootProject.name}.iws")
                }
            }
            module {
                iml {
                    pluginProject.ext.outputFile = new File(pluginProject.rootProject.projectDir, "${pluginProject.rootProject.name}.iml")
                }
            }
            project {
                ipr {
                    pluginProject.ext.outputFile = new File(pluginProject.rootProject.projectDir, "${pluginProject.rootProject.name}.ipr")
                    // Dropping module paths read from an old .ipr leaves only the modules Gradle
                    // currently knows.
                    beforeMerged { project -> project.modulePaths.clear() }
                    withXml { xml ->
                        configureVcs(pluginProject, pluginProject.idea.project, xml)
                        configureWebArtifacts(pluginProject.idea.project, xml)
                    }
                }
            }
        }
    }

    public void removeEarlierVersions(Set<Dependency> dependencies) {
        //noinspection GroovyAssignabilityCheck
        Map libraries = [:].withDefault { [] as HashSet } // name to a set of found versions
        Pattern jarPattern = Pattern.compile(/jar:\/\/\S*\/([^\/]+)-([^\/-]+).jar!\//)
        dependencies.each { dependency ->
            if (!(dependency instanceof ModuleLibrary)) {
                return
            }
            // Libraries with zero or several class roots have no single jar name to compare, so
            // they are left untouched.
            if (dependency.classes.size() != 1) {
                return
            }
            def url = dependency.classes.iterator().next().url
            def matcher = jarPattern.matcher(url)
            //noinspection GroovyAssignabilityCheck
            if (matcher.matches()) {
                def library = [
                        name      : matcher.group(1),
                        version   : matcher.group(2),
                        dependency: dependency
                ]
                // withDefault creates an empty set the first time a name is seen.
                libraries[library.name] << library
            }
        }
        // Versions sort as strings, so 1.9 sorts after 1.10 and is the one kept; every entry
        // except the last is removed, and a single entry removes nothing.
        libraries.values().each { list ->
            def toRemove = (list as List)
                    .sort { it.version }
                    .subList(0, list.size() - 1).collect { it.dependency }
            if (!toRemove.isEmpty()) {
                log.warn("Removing $toRemove")
            }
            dependencies.removeAll(toRemove)
        }
    }

    public def configureVcs(Project project, IdeaProject ideaProject, XmlProvider xml) {
        def vcsDirectoryMappings = xml.node.component.find { it.@name == 'VcsDirectoryMappings' }
        if (!vcsDirectoryMappings) {
            vcsDirectoryMappings = xml.node.appendNode('component', [name: 'VcsDirectoryMappings'])
            vcsDirectoryMappings.appendNode('mapping', [directory: '$PROJECT_DIR$'])
        }
        def mapping = vcsDirectoryMappings.mapping
        // An existing non-empty vcs attribute on the mapping is respected and nothing is changed.
        if (mapping.@vcs != null && !mapping.@vcs.isEmpty() && mapping.@vcs.get(0) != null && !mapping.@vcs.get(0).isEmpty()) {
            return
        }
        // An explicit vcs on the IDEA project wins over the vcs system property; the assigned
        // value is also what the method returns.
        def vcs = ideaProject.vcs ?: System.getProperty('vcs')
        if (vcs) {
            return mapping.@vcs = vcs
        }
        if (findVcsIfPossible(project, ideaProject, mapping)) {
            return
        }
        // Reached only when no explicit setting exists and no VCS directory is found above the
        // root.
        return mapping.@vcs = 'Git' // Default to Git
    }

    public def findVcsIfPossible(Project project, IdeaProject ideaProject, def mapping) {
        def vcsDirectories = [
                '.git': 'Git',
                '.svn': 'svn',
                '.cvs': 'CVS'
        ]
        def directory = '$PROJECT_DIR$'
        // Walks from the root project directory up to the filesystem root, adding /.. per level. A
        // .git two levels up gives $PROJECT_DIR$/../.. as the mapped directory.
        for (File path = project.rootDir; path != null; path = path.parentFile) {
            // Within one level the map keeps its literal order, so .git is checked before .svn and
            // .cvs.
            for (e in vcsDirectories.entrySet()) {
                if (new File(path, e.key).directory) {
                    mapping.@vcs = e.value
                    mapping.@directory = directory
                    return true
                }
            }
            directory += "/.."
        }
        return false
    }

    public def configureWebFacets(IdeaModule ideaModule, XmlProvider xml) {
        // Non-war modules get no facet; null is returned.
        if (!hasWarPlugin(ideaModule.project)) {
            return null
        }
        def facetManager = xml.node.component.find { it.@name == 'FacetManager' }
        if (facetManager == null) {
            facetManager = xml.node.appendNode('component', [name: "FacetManager"])
        }
        def newWebFacet = createWebFacet(ideaModule)
        // An earlier facet with the same type and name is replaced, so repeated generation does
        // not duplicate it.
        def oldWebFacet = facetManager.facet.find { it.@type == newWebFacet.@type && it.@name == newWebFacet.@name }
        if (oldWebFacet) {
            facetManager.remove(oldWebFacet)
        }
        facetManager.append(newWebFacet)
    }

    public def configureWebArtifacts(IdeaProject ideaProject, XmlProvider xml) {
        def artifactManager = xml.node.component.find { it.@name == 'ArtifactManager' }
        if (artifactManager == null) {
            artifactManager = xml.node.appendNode('component', [name: "ArtifactManager"])
        }
        ideaProject.modules.each { ideaModule ->
            if (hasWarPlugin(ideaModule.project)) {
                def newArtifact = createWebArtifact(ideaModule)
                // Artifacts are matched by name only, which replaces the one written by an earlier
                // run.
                def oldArtifact = artifactManager.find { it.@name == newArtifact.@name }
                if (oldArtifact) {
                    artifactManager.remove(oldArtifact)
                }
                artifactManager.append(newArtifact)
            }
        }
    }

    public Node createWebArtifact(IdeaModule ideaModule) {
        def gradleProject = ideaModule.project
        def moduleName = ideaModule.name
        def artifactName = "${moduleName}:war exploded"
        // Every non-word character becomes an underscore, so module web-app gives
        // web_app_war_exploded.
        def artifactOutputDirName = "${moduleName}_war_exploded".replaceAll(/[\W]/, '_')
        def dependsOnModules = collectProjectsThisProjectDependsOn(gradleProject)
        // The jars of depended-on projects are excluded from lib because their classes are added
        // as module outputs instead.
        def excludeModulesJars = dependsOnModules.collect { new File(it.libsDir, it.jar.archiveName) }
        new NodeBuilder().artifact(type: 'exploded-war', 'build-on-make': 'true', name: artifactName) {
            'output-path'("\$PROJECT_DIR\$/out/artifacts/${artifactOutputDirName}")
            root(id: 'root') {
                element(id: 'directory', name: 'WEB-INF') {
                    element(id: 'directory', name: 'classes') {
                        element(id: 'module-output', name: moduleName)
                        dependsOnModules.each { element(id: 'module-output', name: it.name) }
                    }
                    element(id: 'directory', name: 'lib') {
                        // Copies each remaining runtime file into WEB-INF/lib.
                        gradleProject.configurations.runtime.each { if (!excludeModulesJars.contains(it)) element(id: 'file-copy', path: it) }
                    }
                }
                // The name refers to the facet named Web that createWebFacet adds to this module.
                element(id: 'javaee-facet-resources', facet: "${moduleName}/web/Web")
            }
        }
    }

    public Node createWebFacet(IdeaModule ideaModule) {
        // webAppDirName comes from the war plugin's convention, so this expects the war plugin to
        // be applied.
        def webAppDirName = ideaModule.project.webAppDirName
        new NodeBuilder().facet(type: 'web', name: 'Web') {
            configuration {
                descriptors {
                    deploymentDescriptor(name: "web.xml", url: "file://\$MODULE_DIR\$/${webAppDirName}/WEB-INF/web.xml")
                }
                webroots {
                    root(url: "file://\$MODULE_DIR\$/${webAppDirName}", relative: '/')
                }
                // Source roots are fixed to the standard Maven-style layout, whatever source sets
                // the project declares.
                sourceRoots {
                    root(url: 'file://$MODULE_DIR$/src/main/resources')
                    root(url: 'file://$MODULE_DIR$/src/main/java')
                }
            }
        }
    }

    public boolean hasWarPlugin(Project project) {
        return project.plugins.hasPlugin('war')
    }

    public Set<Project> collectProjectsThisProjectDependsOn(Project project) {
        // push and pop both act on the list head, so projects are visited depth-first. The result
        // set stops cycles from looping.
        Queue<Project> queue = new LinkedList<>()
        Set<Project> result = new HashSet<>()
        queue.push(project)
        while (!queue.isEmpty()) {
            Project p = queue.pop()
            if (!result.contains(p)) {
                result.add(p)
                // Only project dependencies of the runtime configuration are followed; external
                // modules are ignored.
                queue.addAll(p.configurations.runtime.allDependencies.
                        findAll { it instanceof ProjectDependency }.
                        collect { it.dependencyProject })
            }
        }
        // The starting project is removed, so the result holds only the projects it depends on,
        // directly or transitively.
        result.remove(project)
        return result
    }
}
