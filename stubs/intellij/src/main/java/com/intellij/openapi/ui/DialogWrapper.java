// Stand-in for IntelliJ's DialogWrapper: a headless dialog that prints its title and fields and takes the next queued answer.
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import standin.Ui;
import standin.ui.Dialogs;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

public abstract class DialogWrapper {
    protected final DialogWrapperAction myOKAction = new DialogWrapperAction("OK");
    private String myTitle = "";
    private JComponent myCenter;
    private boolean myOk;

    protected DialogWrapper(@Nullable Project project) {
    }

    protected DialogWrapper(boolean canBeParent) {
    }

    protected void init() {
        myCenter = createCenterPanel();
    }

    protected abstract @Nullable JComponent createCenterPanel();

    public void setTitle(String title) {
        myTitle = title;
    }

    public String getTitle() {
        return myTitle;
    }

    public @NotNull Action getOKAction() {
        return myOKAction;
    }

    /**
     * Unlike IntelliJ, which does nothing here while the OK action is disabled, this stub always
     * applies the fields and marks the dialog OK, setting a flag instead of closing a window.
     */
    protected void doOKAction() {
        applyFields();
        myOk = true;
    }

    protected void applyFields() {
        for (var c : Dialogs.walk(myCenter)) {
            if (c instanceof DialogPanel panel) panel.apply();
        }
    }

    protected @Nullable String getDimensionServiceKey() {
        return null;
    }

    protected @Nullable Dimension getInitialSize() {
        return null;
    }

    /**
     * Always null in this stub, while IntelliJ returns the preferred size of the dialog's window.
     */
    public @Nullable Dimension getPreferredSize() {
        return null;
    }

    public boolean showAndGet() {
        show();
        return myOk;
    }

    /** Prints the dialog, then takes answers until one closes it: OK after passing validation, or anything else. */
    public void show() {
        myOk = false;
        Ui.INSTANCE.show("dialog: " + myTitle);
        Dialogs.print(myCenter);
        Ui.INSTANCE.show("  [" + myOKAction.getName() + "] [Cancel]");
        while (true) {
            Dialogs.Answer answer = Dialogs.take("dialog");
            if (answer == null || !answer.isOk()) break;
            Dialogs.fill(myCenter, answer);
            List<ValidationInfo> errors = new ArrayList<>();
            for (var c : Dialogs.walk(myCenter)) {
                if (c instanceof DialogPanel panel) errors.addAll(panel.validateAll());
            }
            for (ValidationInfo error : errors) Ui.INSTANCE.show("  error: " + error.message);
            if (errors.isEmpty()) {
                doOKAction();
                break;
            }
        }
        Ui.INSTANCE.show("  closed: " + (myOk ? "OK" : "Cancel"));
    }

    protected class DialogWrapperAction extends AbstractAction {
        protected DialogWrapperAction(String name) {
            super(name);
        }

        public String getName() {
            return (String) getValue(NAME);
        }

        public void setName(String name) {
            putValue(NAME, name);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            doOKAction();
        }
    }
}
