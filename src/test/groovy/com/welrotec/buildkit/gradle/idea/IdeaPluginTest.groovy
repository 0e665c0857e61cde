/*
 * Tests the idea plugin on a build with a Java module core and a war module web that depends on
 * it. gradle idea must write the project, workspace and module files, a Git VCS mapping, an
 * exploded war artifact holding web's and core's output, and a web facet. The VCS is taken from
 * the vcs property, else from a VCS folder at the root, else Git. Given lib-1.0 and lib-2.0, a
 * module lists only lib-2.0.
 */
package com.welrotec.buildkit.gradle.idea

import com.welrotec.buildkit.GradleBuildTest
import org.junit.Test

import static org.junit.Assert.assertEquals

class IdeaPluginTest extends GradleBuildTest {
    /**
     * Writes a build with the plugin on the root, a Java module core and a war module web that
     * depends on it.
     */
    void ideaBuild() {
        file('settings.gradle', "include 'core', 'web'\n")
        file('build.gradle', """
            apply plugin: 'com.welrotec.buildkit.idea'
            project(':core') { apply plugin: 'java' }
            project(':web') {
                apply plugin: 'war'
                dependencies { compile project(':core') }
            }
        """)
    }

    /**
     * Runs gradle idea with the given arguments and returns the vcs and directory of the .ipr's
     * VCS mapping; a mapping the plugin does not place keeps the empty directory of Gradle's own.
     */
    List<String> vcsMapping(String... arguments) {
        // Arguments such as -Dvcs=CVS go before the task, and the list is turned back into an
        // array for the varargs call.
        gradle((arguments.toList() + 'idea') as String[])
        // Only the first mapping is read; the .ipr is named after the temporary folder, which is
        // also the root project's name.
        def mapping = ipr().component.find { it.@name == 'VcsDirectoryMappings' }.mapping[0]
        return [mapping.@vcs, mapping.@directory]
    }

    Node xml(String path) {
        return new XmlParser().parse(new File(folder.root, path))
    }

    Node ipr() {
        return xml("${folder.root.name}.ipr")
    }

    @Test
    void ideaWritesVcsMappingWarArtifactAndWebFacet() {
        ideaBuild()

        gradle('idea')

        assert new File(folder.root, "${folder.root.name}.iws").file
        assert new File(folder.root, "${folder.root.name}.iml").file
        assert new File(folder.root, 'core/core.iml').file
        Node ipr = ipr()
        assertEquals(['Git'], ipr.component.find { it.@name == 'VcsDirectoryMappings' }.mapping*.@vcs)
        def artifacts = ipr.component.find { it.@name == 'ArtifactManager' }.artifact
        assertEquals(['web:war exploded'], artifacts*.@name)
        assertEquals(['exploded-war'], artifacts*.@type)
        // '**' walks all descendants in document order, so the module-output entries must be web's
        // and then core's.
        assertEquals(['web', 'core'], artifacts[0].'**'.findAll { it.@id == 'module-output' }*.@name)
        Node web = xml('web/web.iml')
        assertEquals(['web'], web.component.find { it.@name == 'FacetManager' }.facet*.@type)
    }

    @Test
    void vcsIsThePropertyElseAFoundFolderElseGit() {
        ideaBuild()
        assertEquals(['Git', ''], vcsMapping())

        new File(folder.root, '.svn').mkdir()
        // Deleting the .ipr makes the mapping read back come from a newly written file.
        new File(folder.root, "${folder.root.name}.ipr").delete()
        // A .svn folder at the root gives svn, mapped to the project folder.
        assertEquals(['svn', '$PROJECT_DIR$'], vcsMapping())

        new File(folder.root, "${folder.root.name}.ipr").delete()
        // The property wins even though the .svn folder from the previous step is still there.
        assertEquals(['CVS', ''], vcsMapping('-Dvcs=CVS'))
    }

    @Test
    void moduleKeepsOnlyTheLatestVersionOfALibrary() {
        ideaBuild()
        file('core/build.gradle', "dependencies { compile files('libs/lib-1.0.jar', 'libs/lib-2.0.jar', 'libs/other-1.0.jar') }\n")

        gradle('idea')

        Node core = xml('core/core.iml')
        // Only roots under CLASSES are counted, and they are sorted, so the order the module lists
        // them in does not matter.
        assertEquals(['lib-2.0.jar', 'other-1.0.jar'].collect { "jar://\$MODULE_DIR\$/libs/${it}!/".toString() },
                core.'**'.findAll { it.name() == 'root' && it.parent().name() == 'CLASSES' }*.@url.sort())
    }
}
