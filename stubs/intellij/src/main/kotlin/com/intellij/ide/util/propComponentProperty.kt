// Stand-in for IntelliJ's propComponentProperty: a Boolean property delegated to the project's PropertiesComponent.
package com.intellij.ide.util

import com.intellij.openapi.project.Project
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

fun propComponentProperty(project: Project, defaultValue: Boolean): ReadWriteProperty<Any, Boolean> =
    object : ReadWriteProperty<Any, Boolean> {
        private fun key(thisRef: Any, property: KProperty<*>) = thisRef.javaClass.name + "." + property.name
        override fun getValue(thisRef: Any, property: KProperty<*>) = PropertiesComponent.getInstance(project).getBoolean(key(thisRef, property), defaultValue)
        override fun setValue(thisRef: Any, property: KProperty<*>, value: Boolean) =
            PropertiesComponent.getInstance(project).setValue(key(thisRef, property), value, defaultValue)
    }
