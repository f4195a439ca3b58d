// Stand-in for IntelliJ's JsonStringLiteral: a quoted JSON string, as a value or a property name.
package com.intellij.json.psi;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.text.StringUtil;
import org.jetbrains.annotations.NotNull;

public class JsonStringLiteral extends JsonValue {
    public JsonStringLiteral(@NotNull ASTNode node) {
        super(node);
    }

    /** The unquoted, unescaped text. */
    public @NotNull String getValue() {
        String text = getText();
        int end = text.length() > 1 && text.charAt(text.length() - 1) == text.charAt(0) ? text.length() - 1 : text.length();
        return StringUtil.unescapeStringCharacters(text.substring(Math.min(1, end), end));
    }
}
