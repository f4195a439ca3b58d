// Stand-in for IntelliJ's JsonProperty: a "name": value pair of a JSON object.
package com.intellij.json.psi;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public class JsonProperty extends ASTWrapperPsiElement {
    public JsonProperty(@NotNull ASTNode node) {
        super(node);
    }

    @Override
    public @NotNull String getName() {
        JsonValue name = PsiTreeUtil.getChildrenOfTypeAsList(this, JsonValue.class).get(0);
        return name instanceof JsonStringLiteral literal ? literal.getValue() : name.getText();
    }

    public @Nullable JsonValue getValue() {
        List<JsonValue> values = PsiTreeUtil.getChildrenOfTypeAsList(this, JsonValue.class);
        return values.size() > 1 ? values.get(1) : null;
    }
}
