// Stand-in for IntelliJ's PresentationData: the icon a project-view node shows.
package com.intellij.ide.projectView;

import javax.swing.Icon;

public class PresentationData {
    private Icon myIcon;

    public Icon getIcon(boolean open) {
        return myIcon;
    }

    public void setIcon(Icon icon) {
        myIcon = icon;
    }
}
