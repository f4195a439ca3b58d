// Stand-in IDE: the bean of the org.jetbrains.kotlin.supportsKotlinPluginMode extension point (which Kotlin modes a plugin supports).
package standin.kotlin

import com.intellij.util.xmlb.annotations.Attribute

class SupportsKotlinPluginModeBean {
    @Attribute("supportsK2") @JvmField var supportsK2: Boolean = false
}
