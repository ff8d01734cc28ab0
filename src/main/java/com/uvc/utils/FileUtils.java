package com.uvc.utils;

import java.io.File;
import java.io.IOException;

/**
 * Files in the user's folders: temporary folder, safe names, names that do not overwrite.
 */
public class FileUtils {

	public static String getTempDirectory(){
		return System.getProperty("java.io.tmpdir");
	}

	/**
	 * Makes text usable as a file name: characters that file systems refuse become '_'.
	 */
	public static String toFileName(String text){
		if(text == null){
			return null;
		}
		StringBuffer name = new StringBuffer();
		for(int i = 0; i < text.length(); i++){
			char c = text.charAt(i);
			name.append(c < ' ' || "\\/:*?\"<>|".indexOf(c) >= 0 ? '_' : c);
		}
		String result = name.toString().trim();
		while(result.startsWith(".")){
			result = result.substring(1);
		}
		return result;
	}

	public static String toSafeFileName(String text){
		return toFileName(text);
	}

	/**
	 * The file name in folder; when unique is set and the file exists, the first free
	 * "name (n).ext" is taken instead.
	 */
	public static File getFile(String folder, String name, boolean unique){
		File file = new File(folder, name);
		if(!unique){
			return file;
		}
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		for(int n = 1; file.exists(); n++){
			file = new File(folder, base + " (" + n + ")" + extension);
		}
		return file;
	}

	public static File resolveFile(String folder, String name, boolean unique){
		return getFile(folder, name, unique);
	}

	/**
	 * Like getFile, and creates the (empty) file and its folder.
	 */
	public static File createFile(String folder, String name, boolean unique){
		File file = getFile(folder, name, unique);
		try{
			if(file.getParentFile() != null){
				file.getParentFile().mkdirs();
			}
			file.createNewFile();
		}catch(IOException e){
			UVCLogger.log(e, "creating " + file, false);
		}
		return file;
	}

	/**
	 * True when a new file can be written in the folder.
	 */
	public static boolean isWritable(File folder){
		try{
			File probe = File.createTempFile("uvc", ".tmp", folder);
			probe.delete();
			return true;
		}catch(IOException | SecurityException e){
			return false;
		}
	}
}
