// Stand-in for the Analysis API's analysis permissions: the stand-in allows analysis on any thread, so these just run.
package org.jetbrains.kotlin.analysis.api.permissions

@RequiresOptIn
annotation class KaAllowAnalysisOnEdt

@RequiresOptIn
annotation class KaAllowAnalysisFromWriteAction

inline fun <T> allowAnalysisOnEdt(action: () -> T): T = action()

inline fun <T> allowAnalysisFromWriteAction(action: () -> T): T = action()
