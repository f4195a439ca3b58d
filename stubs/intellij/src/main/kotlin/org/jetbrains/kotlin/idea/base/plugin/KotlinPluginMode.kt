// Stand-in for the Kotlin plugin's mode (K1 or K2): K2 unless the system property idea.kotlin.plugin.use.k1 is true.
package org.jetbrains.kotlin.idea.base.plugin

enum class KotlinPluginMode { K1, K2 }

object KotlinPluginModeProvider {
    val currentPluginMode: KotlinPluginMode
        get() = if (System.getProperty("idea.kotlin.plugin.use.k1").toBoolean()) KotlinPluginMode.K1 else KotlinPluginMode.K2
}
