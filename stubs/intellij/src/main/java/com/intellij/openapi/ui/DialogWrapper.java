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
    public static final int OK_EXIT_CODE = 0;
    public static final int CANCEL_EXIT_CODE = 1;

    protected final DialogWrapperAction myOKAction = new DialogWrapperAction("OK") {
        @Override
        protected void doAction(ActionEvent e) {
            doOKAction();
        }
    };
    private String myTitle = "";
    private JComponent myCenter;
    private int myExitCode = CANCEL_EXIT_CODE;
    private boolean myClosed;

    protected DialogWrapper(@Nullable Project project) {
        this(project, true);
    }

    protected DialogWrapper(@Nullable Project project, boolean canBeParent) {
    }

    protected DialogWrapper(boolean canBeParent) {
        this(null, canBeParent);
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

    protected void doOKAction() {
        if (getOKAction().isEnabled()) {
            applyFields();
            close(OK_EXIT_CODE);
        }
    }

    public void doCancelAction() {
        close(CANCEL_EXIT_CODE);
    }

    protected void applyFields() {
        for (var c : Dialogs.walk(myCenter)) {
            if (c instanceof DialogPanel panel) panel.apply();
        }
    }

    protected @NotNull List<ValidationInfo> doValidateAll() {
        List<ValidationInfo> result = new ArrayList<>();
        for (var c : Dialogs.walk(myCenter)) {
            if (c instanceof DialogPanel panel) result.addAll(panel.validateAll());
        }
        return result;
    }

    public void close(int exitCode) {
        myExitCode = exitCode;
        myClosed = true;
    }

    public boolean isOK() {
        return myExitCode == OK_EXIT_CODE;
    }

    protected @Nullable String getDimensionServiceKey() {
        return null;
    }

    protected @Nullable Dimension getInitialSize() {
        return null;
    }

    public Dimension getPreferredSize() {
        return myCenter == null ? new Dimension() : myCenter.getPreferredSize();
    }

    public boolean showAndGet() {
        show();
        return isOK();
    }

    /** Prints the dialog, then takes answers until one closes it: OK after passing validation, or anything else. */
    public void show() {
        myClosed = false;
        myExitCode = CANCEL_EXIT_CODE;
        Ui.INSTANCE.show("dialog: " + myTitle);
        Dialogs.print(myCenter);
        Ui.INSTANCE.show("  [" + myOKAction.getName() + (myOKAction.isEnabled() ? "" : " (disabled)") + "] [Cancel]");
        while (!myClosed) {
            Dialogs.Answer answer = Dialogs.take("dialog");
            if (answer == null || !answer.isOk()) {
                doCancelAction();
                break;
            }
            Dialogs.fill(myCenter, answer);
            List<ValidationInfo> errors = doValidateAll();
            for (ValidationInfo error : errors) Ui.INSTANCE.show("  error: " + error.message);
            if (errors.isEmpty()) doOKAction();
        }
        Ui.INSTANCE.show("  closed: " + (isOK() ? "OK" : "Cancel"));
    }

    protected abstract class DialogWrapperAction extends AbstractAction {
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
            doAction(e);
        }

        protected abstract void doAction(ActionEvent e);
    }
}
