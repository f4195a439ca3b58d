// Stand-in for IntelliJ's JsonValue: any JSON value (object, array, string, number, literal).
package com.intellij.json.psi;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import org.jetbrains.annotations.NotNull;

public class JsonValue extends ASTWrapperPsiElement {
    public JsonValue(@NotNull ASTNode node) {
        super(node);
    }
}
