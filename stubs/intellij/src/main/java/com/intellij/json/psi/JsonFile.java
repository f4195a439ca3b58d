// Stand-in for IntelliJ's JsonFile: the PSI file of a JSON document.
package com.intellij.json.psi;

import com.intellij.extapi.psi.PsiFileBase;
import com.intellij.json.JsonLanguage;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import standin.json.JsonFileType;

public class JsonFile extends PsiFileBase {
    public JsonFile(@NotNull FileViewProvider viewProvider) {
        super(viewProvider, JsonLanguage.INSTANCE);
    }

    @Override
    public @NotNull FileType getFileType() {
        return JsonFileType.INSTANCE;
    }

    public @Nullable JsonValue getTopLevelValue() {
        return PsiTreeUtil.getChildOfType(this, JsonValue.class);
    }
}
