/*
 * Gathers the file names and fully qualified class and annotation names that the plugin compares
 * against Connekt script code and libraries, plus the runner's main class. Keeping them in one
 * object lets the matching code compare against the same strings.
 */
package io.belteria.connekt.intellij.script

object ConnektScriptConstants {
    const val CONNEKT_FILE_EXTENSION = "connekt.kts"
    const val CONNECT_ENV_FILE_NAME = "connekt.env.json"
    const val CONNECT_PRIVATE_ENV_FILE_NAME = "connekt.private.env.json"

    const val CONNEKT_SCRIPT_DEFINITION_CLASS = "io.belteria.connekt.Connekt"

    const val CONNEKT_REQUEST_BUILDER_CALL_ANNOTATION = "io.belteria.connekt.RequestBuilderCall"

    const val CONNEKT_REQUEST_PATH_ANNOTATION = "io.belteria.connekt.RequestPath"

    const val CONNEKT_REQUEST_NAME_ANNOTATION = "io.belteria.connekt.RequestName"

    const val CONNEKT_REQUEST_ANNOTATION = "io.belteria.connekt.Request"

    /**
     * This and CONNEKT_HEADER_VALUE_ANNOTATION_OF_HEADER_ARG are annotation parameter names, read
     * from the Request and HeaderValue annotations, not class names.
     */
    const val CONNEKT_REQUEST_ANNOTATION_METHOD_PARAM = "method"

    const val CONNEKT_RUNNER_MAIN_CLASS = "io.belteria.connekt.EvaluatorKt"

    const val CONNEKT_HEADER_NAME_ANNOTATION = "io.belteria.connekt.HeaderName"

    const val CONNEKT_HEADER_VALUE_ANNOTATION = "io.belteria.connekt.HeaderValue"

    const val CONNEKT_HEADER_VALUE_ANNOTATION_OF_HEADER_ARG = "ofHeader"

    const val CONNEKT_HEADER_ANNOTATION = "io.belteria.connekt.Header"

    const val CONNEKT_BODY_ANNOTATION = "io.belteria.connekt.Body"

    const val ENVIRONMENT_STORE_CLASS = "io.belteria.connekt.context.EnvironmentStore"

    const val EXECUTABLE_CLASS = "io.belteria.connekt.context.execution.Executable"
}
