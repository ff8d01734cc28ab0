package groups;

import com.uvc.data.GroupFolderData;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A folder in GroupPanel's folder list; system folders can be neither edited, moved nor deleted.
 */
public class FolderNode extends DefaultMutableTreeNode {

	/** The folder record, changed in place by the panel until its changes are saved. */
	public GroupFolderData folder;

	/** True for a built-in folder. */
	public boolean system;

	public FolderNode(GroupFolderData folder, boolean system){
		super(folder);
		this.folder = folder;
		this.system = system;
	}

	public String toString(){
		return folder.getDescription();
	}
}
