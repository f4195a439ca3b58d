// Stand-in for IntelliJ's JsonElementGenerator: builds JSON PSI elements from text.
package com.intellij.json.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiFileFactory;
import org.jetbrains.annotations.NotNull;
import standin.json.JsonFileType;

public class JsonElementGenerator {
    private final Project project;

    public JsonElementGenerator(@NotNull Project project) {
        this.project = project;
    }

    public @NotNull JsonObject createObject(@NotNull String content) {
        JsonFile file = (JsonFile) PsiFileFactory.getInstance(project).createFileFromText("dummy.json", JsonFileType.INSTANCE, "{" + content + "}");
        return (JsonObject) file.getTopLevelValue();
    }

    public @NotNull JsonProperty createProperty(@NotNull String name, @NotNull String value) {
        return createObject("\"" + StringUtil.escapeStringCharacters(name) + "\": " + value).getPropertyList().get(0);
    }
}
