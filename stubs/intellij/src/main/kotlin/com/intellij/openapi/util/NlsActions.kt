// Stand-in for IntelliJ's NlsActions: the localization marker annotations of action texts.
package com.intellij.openapi.util

class NlsActions private constructor() {
    @Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FUNCTION, AnnotationTarget.TYPE, AnnotationTarget.FIELD)
    annotation class ActionText
}
