// Stand-in for the Analysis API's KaVariableSignature: the parameter an argument is mapped to.
package org.jetbrains.kotlin.analysis.api.signatures

import org.jetbrains.kotlin.analysis.api.annotations.KaAnnotated

class KaVariableSignature<out S : KaAnnotated>(val symbol: S)
