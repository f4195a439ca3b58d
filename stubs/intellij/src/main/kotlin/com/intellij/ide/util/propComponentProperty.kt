// Stand-in for IntelliJ's propComponentProperty: a Boolean property delegated to PropertiesComponent.
package com.intellij.ide.util

import com.intellij.openapi.project.Project
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

fun propComponentProperty(project: Project? = null, defaultValue: Boolean = false): ReadWriteProperty<Any, Boolean> =
    object : ReadWriteProperty<Any, Boolean> {
        private fun props() = if (project == null) PropertiesComponent.getInstance() else PropertiesComponent.getInstance(project)
        private fun key(thisRef: Any, property: KProperty<*>) = thisRef.javaClass.name + "." + property.name
        override fun getValue(thisRef: Any, property: KProperty<*>) = props().getBoolean(key(thisRef, property), defaultValue)
        override fun setValue(thisRef: Any, property: KProperty<*>, value: Boolean) = props().setValue(key(thisRef, property), value, defaultValue)
    }
