/*
 * Looks up the registered instance of the Connekt run configuration type, which the producer uses
 * as its factory.
 */
@file:JvmName("ConnektRunConfigurationTypeKt")

package io.belteria.connekt.intellij.run

import com.intellij.execution.configurations.ConfigurationTypeUtil

internal fun connektRunConfigurationType(): ConnektRunConfigurationType {
    return ConfigurationTypeUtil.findConfigurationType(ConnektRunConfigurationType::class.java)
}
