// Stand-in for IntelliJ's JsonPsiUtil: adds a property to a JSON object, keeping commas and line breaks valid.
package com.intellij.json.psi;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import standin.json.JsonTokens;

import java.util.List;

public final class JsonPsiUtil {
    private JsonPsiUtil() {
    }

    /** Inserts a copy of {@code property} last in {@code object} and returns it. */
    public static @NotNull PsiElement addProperty(@NotNull JsonObject object, @NotNull JsonProperty property, boolean first) {
        // This stub ignores the first flag and always adds the copy last, while IntelliJ's
        // JsonPsiUtil puts it ahead of the existing properties when first is true.
        ASTNode node = object.getNode();
        ASTNode copy = property.getNode().copyElement();
        List<JsonProperty> properties = object.getPropertyList();
        String outer = "\n" + indentOf(object);
        if (properties.isEmpty()) {
            ASTNode close = node.getLastChildNode();
            if (close == null || close.getElementType() != JsonTokens.R_CURLY) close = null;
            for (ASTNode child = node.getFirstChildNode(); child != null; ) {
                ASTNode next = child.getTreeNext();
                if (child.getElementType() == TokenType.WHITE_SPACE) node.removeChild(child);
                child = next;
            }
            node.addLeaf(TokenType.WHITE_SPACE, outer + "  ", close);
            node.addChild(copy, close);
            if (close != null) node.addLeaf(TokenType.WHITE_SPACE, outer, close);
        } else {
            ASTNode last = properties.get(properties.size() - 1).getNode();
            String separator = whitespaceBefore(last, outer + "  ");
            ASTNode after = skipWhitespace(last.getTreeNext());
            if (after != null && after.getElementType() == JsonTokens.COMMA) {
                last = after;
            } else {
                node.addLeaf(JsonTokens.COMMA, ",", last.getTreeNext());
                last = last.getTreeNext();
            }
            ASTNode anchor = last.getTreeNext();
            node.addLeaf(TokenType.WHITE_SPACE, separator, anchor);
            node.addChild(copy, anchor);
        }
        return copy.getPsi();
    }

    private static ASTNode skipWhitespace(ASTNode node) {
        while (node != null && node.getElementType() == TokenType.WHITE_SPACE) node = node.getTreeNext();
        return node;
    }

    private static String whitespaceBefore(ASTNode node, String fallback) {
        ASTNode prev = node.getTreePrev();
        IElementType type = prev == null ? null : prev.getElementType();
        return type == TokenType.WHITE_SPACE ? prev.getText() : fallback;
    }

    /** The leading whitespace of the line where the element (or the property holding it) starts. */
    private static String indentOf(PsiElement element) {
        if (element.getParent() instanceof JsonProperty property) element = property;
        CharSequence text = element.getContainingFile().getNode().getChars();
        int offset = element.getTextRange().getStartOffset();
        int lineStart = offset;
        while (lineStart > 0 && text.charAt(lineStart - 1) != '\n') lineStart--;
        int end = lineStart;
        while (end < offset && (text.charAt(end) == ' ' || text.charAt(end) == '\t')) end++;
        return text.subSequence(lineStart, end).toString();
    }
}
