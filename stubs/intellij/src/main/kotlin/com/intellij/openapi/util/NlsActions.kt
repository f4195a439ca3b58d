// Stand-in for IntelliJ's NlsActions: the localization marker annotations of action texts.
package com.intellij.openapi.util

class NlsActions {
    annotation class ActionText
}
