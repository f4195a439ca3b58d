// Stand-in for IntelliJ's JsonObject: a JSON object and its properties.
package com.intellij.json.psi;

import com.intellij.lang.ASTNode;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public class JsonObject extends JsonValue {
    public JsonObject(@NotNull ASTNode node) {
        super(node);
    }

    public @NotNull List<JsonProperty> getPropertyList() {
        return PsiTreeUtil.getChildrenOfTypeAsList(this, JsonProperty.class);
    }
}
