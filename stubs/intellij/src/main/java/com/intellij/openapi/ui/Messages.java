// Stand-in for IntelliJ's Messages: headless message boxes that print themselves and take the next queued answer.
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.Nullable;
import standin.Ui;
import standin.ui.Dialogs;
import standin.ui.NamedIcon;

import javax.swing.Icon;

public class Messages {
    public static final int OK = 0;
    public static final int NO = 1;

    public static Icon getQuestionIcon() {
        return new NamedIcon("Messages.QuestionIcon");
    }

    private static Dialogs.Answer show(String kind, String title, String message, String buttons) {
        Ui.INSTANCE.show(kind + ": " + title);
        for (String line : message.split("\n")) Ui.INSTANCE.show("  " + Dialogs.plain(line));
        Ui.INSTANCE.show("  " + buttons);
        return Dialogs.take(kind);
    }

    /**
     * The icon is ignored in this stub, whereas IntelliJ shows it beside the message.
     */
    public static int showYesNoDialog(@Nullable Project project, String message, String title, @Nullable Icon icon) {
        Dialogs.Answer answer = show("question", title, message, "[Yes] [No]");
        return answer != null && answer.isOk() ? OK : NO;
    }

    public static void showErrorDialog(@Nullable Project project, String message, String title) {
        show("error", title, message, "[OK]");
    }

    public static void showInfoMessage(@Nullable Project project, String message, String title) {
        show("info", title, message, "[OK]");
    }
}
