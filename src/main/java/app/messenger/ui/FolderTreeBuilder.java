package app.messenger.ui;

import com.uvc.data.GroupFolderData;
import com.uvc.mail.EmailAccount;
import com.uvc.ui.tree.IconTreeNode;

import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Builds the tree of a user's mail folders for the folder choosers: each node holds its
 * GroupFolderData; own folders nest by their parent code, IMAP folders go under a node of their
 * account.
 */
public class FolderTreeBuilder {

	/**
	 * Adds the folders of userCode among folders to root; IMAP folders go under a node (with
	 * imapIcon) of the account of accounts whose URL they carry.
	 */
	public static void buildTree(int userCode, GroupFolderData[] folders, IconTreeNode root, EmailAccount[] accounts, ImageIcon imapIcon) {
		HashMap nodes = new HashMap();
		HashMap accountNodes = new HashMap();
		for (int i = 0; i < folders.length; i++) {
			if (folders[i].getUserCode() != userCode) {
				continue;
			}
			Icon icon = FolderNode.iconFor(FolderTreeBuilder.class, folders[i].getFolderCode() == 0 ? folders[i].getType() : -1, false);
			nodes.put(folders[i], new IconTreeNode(folders[i], icon));
		}
		for (int i = 0; i < folders.length; i++) {
			IconTreeNode node = (IconTreeNode) nodes.get(folders[i]);
			if (node == null) {
				continue;
			}
			IconTreeNode parent = null;
			if (folders[i].getParentCode() != 0) {
				for (int j = 0; j < folders.length && parent == null; j++) {
					if (j != i && folders[j].getFolderCode() == folders[i].getParentCode() && nodes.get(folders[j]) != null) {
						parent = (IconTreeNode) nodes.get(folders[j]);
					}
				}
			}
			if (parent == null && folders[i].isIMAPFolder()) {
				EmailAccount account = MessageController.findEmailAccount(accounts, folders[i].getURL());
				String key = account != null ? account.getUrl() : folders[i].getURL();
				parent = (IconTreeNode) accountNodes.get(key);
				if (parent == null) {
					parent = new IconTreeNode(account != null ? account.toString() : key, imapIcon, null, key);
					accountNodes.put(key, parent);
					root.add(parent);
				}
			}
			(parent != null ? parent : root).add(node);
		}
	}
}
