// Stand-in for the Copyright plugin's GenerateCopyrightAction: inserts a copyright comment at the top of the file in context.
package com.maddyhome.idea.copyright.actions;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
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
    public @NotNull ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.BGT;
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        PsiFile file = getFile(e);
        e.getPresentation().setEnabled(file != null && file.isWritable() && !file.getFileType().isBinary() && commentSyntax(file) != null);
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        PsiFile file = getFile(e);
        String[] syntax = file == null ? null : commentSyntax(file);
        if (syntax == null) return;
        Project project = file.getProject();
        Document document = PsiDocumentManager.getInstance(project).getDocument(file);
        if (document == null) return;
        String text = document.getText();
        int offset = text.startsWith("#!") || text.startsWith("<?xml") ? text.indexOf('\n') + 1 : 0;
        if (hasCopyright(text.substring(offset), syntax)) return;
        String notice = syntax[0] + " Copyright (c) " + Year.now().getValue() + syntax[1] + "\n\n";
        WriteCommandAction.runWriteCommandAction(project, "Generate Copyright", null, () -> {
            document.insertString(offset, notice);
            PsiDocumentManager.getInstance(project).commitDocument(document);
        });
    }

    private static @Nullable PsiFile getFile(AnActionEvent e) {
        Project project = e.getProject();
        if (project == null) return null;
        PsiFile file = e.getData(CommonDataKeys.PSI_FILE);
        if (file != null) return file;
        VirtualFile virtualFile = e.getData(CommonDataKeys.VIRTUAL_FILE);
        return virtualFile == null || virtualFile.isDirectory() ? null : PsiManager.getInstance(project).findFile(virtualFile);
    }

    /** Prefix and suffix of the comment a notice gets in this file, or null when the file takes no comments (JSON, text). */
    private static String @Nullable [] commentSyntax(PsiFile file) {
        String extension = StringUtil.toLowerCase(FileUtilRt.getExtension(file.getName()));
        if (BLOCK.contains(extension)) return new String[]{"/*", " */"};
        if (HASH.contains(extension)) return new String[]{"#", ""};
        if (MARKUP.contains(extension)) return new String[]{"<!--", " -->"};
        return null;
    }

    private static boolean hasCopyright(String text, String[] syntax) {
        String head = text.stripLeading();
        if (!head.startsWith(syntax[0]) && !head.startsWith("//")) return false;
        int end = syntax[1].isEmpty() || head.startsWith("//") ? head.indexOf("\n\n") : head.indexOf(syntax[1].trim());
        String comment = end < 0 ? head : head.substring(0, end);
        return StringUtil.containsIgnoreCase(comment, "copyright");
    }
}
