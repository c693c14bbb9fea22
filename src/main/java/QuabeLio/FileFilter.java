/*
 * Accepts any folder, so the user can browse into it, and only files named exactly Wow.exe,
 * matched case-sensitively.
 */
package QuabeLio;

import java.io.File;

/**
 * Lets the "..." chooser offer folders and the game's executable only, named exactly as Apply
 * checks it.
 */
public class FileFilter extends javax.swing.filechooser.FileFilter {

	public boolean accept(File f) {
		return f.isDirectory() || f.getName().equals("Wow.exe");
	}

	public String getDescription() {
		return "Wow.exe";
	}

}
