/*
 * Loads each icon once, when the object is first used, as an SVG from the /icons resource folder
 * resolved against this class; the METHOD_ fields give one icon per HTTP method plus a generic
 * HTTP one.
 */
package io.belteria.connekt.intellij

import com.intellij.openapi.util.IconLoader
import javax.swing.Icon

/**
 * The plugin's icons, loaded from the icons folder of its resources.
 */
object ConnektIcons {
    @JvmField
    val CONNEKT_SCRIPT_ICON: Icon = load("connekt")

    @JvmField
    val USE_CASE: Icon = load("useCase")

    @JvmField
    val LEARN: Icon = load("learn")

    @JvmField
    val METHOD_GET: Icon = load("get")

    @JvmField
    val METHOD_POST: Icon = load("post")

    @JvmField
    val METHOD_PUT: Icon = load("put")

    @JvmField
    val METHOD_DELETE: Icon = load("delete")

    @JvmField
    val METHOD_PATCH: Icon = load("patch")

    @JvmField
    val METHOD_HEAD: Icon = load("head")

    @JvmField
    val METHOD_OPTIONS: Icon = load("options")

    @JvmField
    val METHOD_TRACE: Icon = load("trace")

    @JvmField
    val METHOD_HTTP: Icon = load("http")

    /**
     * The name becomes the resource path, so "get" loads /icons/get.svg.
     */
    private fun load(name: String): Icon = IconLoader.getIcon("/icons/$name.svg", ConnektIcons::class.java)
}
