// Stand-in for IntelliJ's PresentationData: the text, location and icon a project-view node shows.
package com.intellij.ide.projectView;

import com.intellij.navigation.ItemPresentation;

import javax.swing.Icon;

public class PresentationData implements ItemPresentation {
    private String myPresentableText;
    private String myLocationString;
    private Icon myIcon;

    public PresentationData() {
    }

    public PresentationData(String presentableText, String locationString, Icon icon, Object attributesKey) {
        myPresentableText = presentableText;
        myLocationString = locationString;
        myIcon = icon;
    }

    @Override
    public String getPresentableText() {
        return myPresentableText;
    }

    public void setPresentableText(String presentableText) {
        myPresentableText = presentableText;
    }

    @Override
    public String getLocationString() {
        return myLocationString;
    }

    public void setLocationString(String locationString) {
        myLocationString = locationString;
    }

    @Override
    public Icon getIcon(boolean open) {
        return myIcon;
    }

    public void setIcon(Icon icon) {
        myIcon = icon;
    }
}
