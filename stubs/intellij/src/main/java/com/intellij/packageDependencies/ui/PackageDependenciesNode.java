// Stand-in for IntelliJ's PackageDependenciesNode: a node of the dependency viewer's tree.
package com.intellij.packageDependencies.ui;

import javax.swing.tree.DefaultMutableTreeNode;

public class PackageDependenciesNode extends DefaultMutableTreeNode {
}
