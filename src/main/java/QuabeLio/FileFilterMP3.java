/*
 * Accepts any folder and any file whose name ends in .mp3 in any letter case, because the name is
 * lowercased first.
 */
package QuabeLio;

import java.io.File;

/**
 * Lets the "Select MP3" chooser offer folders and MP3 files only.
 */
public class FileFilterMP3 extends javax.swing.filechooser.FileFilter {

	public boolean accept(File f) {
		return f.isDirectory() || f.getName().toLowerCase().endsWith(".mp3");
	}

	public String getDescription() {
		return "MP3 files (*.mp3)";
	}

}
