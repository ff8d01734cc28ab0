package com.uvc.gui;

import com.uvc.utils.LocaleUtils;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * The program's file chooser. It starts in the folder last used by any chooser, and its
 * listeners get "ApproveSelection" when the user accepts a file.
 */
public class FileChooser extends JFileChooser {

	private static File lastDirectory;

	private boolean confirmOverwrite;

	public FileChooser(){
		super(lastDirectory);
	}

	/** A new chooser for opening files (open set) or saving one. */
	public static FileChooser getInstance(Component owner, boolean open){
		FileChooser chooser = new FileChooser();
		chooser.setDialogType(open ? OPEN_DIALOG : SAVE_DIALOG);
		return chooser;
	}

	/** Asks for a file to save to over parent; with confirmOverwrite an existing file must be confirmed. */
	public int showUVCSaveDialog(Component parent, boolean confirmOverwrite){
		this.confirmOverwrite = confirmOverwrite;
		return showSaveDialog(parent);
	}

	public int showUVCOpenDialog(Component parent){
		confirmOverwrite = false;
		return showOpenDialog(parent);
	}

	public void approveSelection(){
		File file = getSelectedFile();
		if(confirmOverwrite && file != null && file.exists() && JOptionPane.showConfirmDialog(this, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "File_exists_overwrite"), getDialogTitle(), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION){
			return;
		}
		lastDirectory = getCurrentDirectory();
		super.approveSelection();
	}
}
