/*
 * Declares an empty configuration class that holds no fields or behaviour.
 */
package com.welrotec.buildkit.gradle.idea

class IdeaPluginConfiguration {

}
