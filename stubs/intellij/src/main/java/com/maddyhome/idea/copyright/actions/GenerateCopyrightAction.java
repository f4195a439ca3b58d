// Stand-in for the Copyright plugin's GenerateCopyrightAction: inserts a copyright comment at the top of the file in context.
package com.maddyhome.idea.copyright.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.time.Year;
import java.util.Set;

public class GenerateCopyrightAction extends AnAction {
    private static final Set<String> BLOCK = Set.of("kt", "kts", "java", "groovy", "gradle", "scala", "js", "ts", "jsx", "tsx",
        "c", "h", "cpp", "hpp", "cs", "go", "rs", "swift", "dart", "php", "css", "scss", "less");
    private static final Set<String> HASH = Set.of("py", "sh", "bash", "rb", "properties", "yaml", "yml", "toml", "conf", "r", "pl");
    private static final Set<String> MARKUP = Set.of("xml", "html", "htm", "xhtml", "svg", "md");

    @Override
    public void update(@NotNull AnActionEvent e) {
        PsiFile file = e.getData(CommonDataKeys.PSI_FILE);
        e.getPresentation().setEnabled(file != null && file.isWritable() && commentSyntax(file) != null);
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        PsiFile file = e.getData(CommonDataKeys.PSI_FILE);
        String[] syntax = file == null ? null : commentSyntax(file);
        if (syntax == null) return;
        Project project = file.getProject();
        Document document = PsiDocumentManager.getInstance(project).getDocument(file);
        String text = document.getText();
        int offset = text.startsWith("#!") || text.startsWith("<?xml") ? text.indexOf('\n') + 1 : 0;
        // A leading comment whose first paragraph mentions a copyright is kept as the notice.
        String head = text.substring(offset).stripLeading();
        int end = head.indexOf("\n\n");
        // An existing notice is left as it is here, whereas the plugin can update or replace it
        // according to its settings.
        if ((head.startsWith(syntax[0]) || head.startsWith("//")) && StringUtil.containsIgnoreCase(end < 0 ? head : head.substring(0, end), "copyright")) return;
        String notice = syntax[0] + " Copyright (c) " + Year.now().getValue() + syntax[1] + "\n\n";
        WriteCommandAction.runWriteCommandAction(project, "Generate Copyright", null, () -> {
            document.insertString(offset, notice);
            PsiDocumentManager.getInstance(project).commitDocument(document);
        });
    }

    /** Prefix and suffix of the comment a notice gets in this file, or null when the file takes no comments (JSON, text). */
    private static String @Nullable [] commentSyntax(PsiFile file) {
        String extension = StringUtil.toLowerCase(FileUtilRt.getExtension(file.getName()));
        if (BLOCK.contains(extension)) return new String[]{"/*", " */"};
        if (HASH.contains(extension)) return new String[]{"#", ""};
        if (MARKUP.contains(extension)) return new String[]{"<!--", " -->"};
        return null;
    }
}
