// Stand-in for IntelliJ's AllIcons: the icons the plugin and the core use, each a blank icon named after its field.
package com.intellij.icons;

import standin.ui.NamedIcon;

import javax.swing.Icon;

public final class AllIcons {
    /**
     * IntelliJ's AllIcons fields hold icons loaded from the platform's image resources, not blank
     * placeholders.
     */
    private static Icon icon(String name) {
        return new NamedIcon("AllIcons." + name);
    }

    public static final class Actions {
        public static final Icon Cancel = icon("Actions.Cancel");
        public static final Icon Copy = icon("Actions.Copy");
        public static final Icon GC = icon("Actions.GC");
        public static final Icon RealIntentionBulb = icon("Actions.RealIntentionBulb");
        public static final Icon RunAll = icon("Actions.RunAll");
    }

    public static final class Diff {
        public static final Icon MagicResolveToolbar = icon("Diff.MagicResolveToolbar");
    }

    public static final class FileTypes {
        public static final Icon Json = icon("FileTypes.Json");
    }

    public static final class General {
        public static final Icon Add = icon("General.Add");
        public static final Icon Close = icon("General.Close");
        public static final Icon Error = icon("General.Error");
        public static final Icon InspectionsError = icon("General.InspectionsError");
        public static final Icon InspectionsErrorEmpty = icon("General.InspectionsErrorEmpty");
        public static final Icon InspectionsOK = icon("General.InspectionsOK");
        public static final Icon InspectionsWarning = icon("General.InspectionsWarning");
        public static final Icon InspectionsWarningEmpty = icon("General.InspectionsWarningEmpty");
        public static final Icon Settings = icon("General.Settings");
        public static final Icon Warning = icon("General.Warning");
    }

    public static final class Ide {
        public static final Icon External_link_arrow = icon("Ide.External_link_arrow");
        public static final Icon HectorOff = icon("Ide.HectorOff");
        public static final Icon LocalScope = icon("Ide.LocalScope");
        public static final Icon SharedScope = icon("Ide.SharedScope");
    }

    public static final class Modules {
        public static final Icon GeneratedFolder = icon("Modules.GeneratedFolder");
    }

    public static final class Nodes {
        public static final Icon Folder = icon("Nodes.Folder");
        public static final Icon Module = icon("Nodes.Module");
    }

    public static final class Process {
        public static final Icon Step_1 = icon("Process.Step_1");
    }

    public static final class RunConfigurations {
        public static final class TestState {
            public static final Icon Run = icon("RunConfigurations.TestState.Run");
        }
    }

    public static final class Scope {
        public static final Icon Production = icon("Scope.Production");
        public static final Icon Scratches = icon("Scope.Scratches");
        public static final Icon Tests = icon("Scope.Tests");
    }

    public static final class ToolbarDecorator {
        public static final Icon Import = icon("ToolbarDecorator.Import");
    }
}
