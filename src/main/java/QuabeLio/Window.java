/*
 * Swing window that edits a game install's login screen: it swaps the background archive, removes
 * or replaces the title music, and clears an interface model folder. Check boxes 6 and 7 are
 * master switches that enable the option boxes under them, and selectJCheckBox makes each option
 * group act like radio buttons, dispatching on the box's label as the action command. The path
 * field is prefilled from a registry lookup. Apply reads the field back, checks that it names an
 * existing Wow.exe, then runs every branch whose option box and master box are both ticked,
 * copying files with copyfile. Replacement archives come from data/ and previews come from
 * preview/, both under the working directory.
 */
package QuabeLio;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class Window extends JFrame {
	/**
	 * Passed as both integer arguments to the reflective openKey call in getPath.
	 */
	private final int KEY_READ = 0x20019;
	/**
	 * PATH holds the executable path last read from the field or the chooser; MP3_PATH starts
	 * empty and is set only when an MP3 file is picked.
	 */
	private String PATH, MP3_PATH = "";
	private Container cont = getContentPane();
	private JComboBox comboBox = new JComboBox();
	/**
	 * Indices matter throughout: 0, 1 and 5 are the background choices, 2 to 4 the music choices,
	 * and 6 and 7 the master switches. The listeners dispatch on these labels, so renaming a box
	 * breaks its branch.
	 */
	private JCheckBox boxes[] = {
			new JCheckBox("Original (Animated)", null, true),
			new JCheckBox("Black (No Animation)", null, false),
			new JCheckBox("Original", null, true),
			new JCheckBox("No Music", null, false),
			new JCheckBox("Select MP3", null, false),
			new JCheckBox("Custom", null, false),
			new JCheckBox("Change Background", null, false),
			new JCheckBox("Change Music", null, false)
		};
	/**
	 * Action commands default to the labels: "..." browses, "Apply" applies, and the unlabeled
	 * preview button matches no branch in useButton.
	 */
	private JButton[] buttons = {
			new JButton("..."),
			new JButton("Apply"),
			new JButton("")
	};
	private JTextField input = new JTextField();
	private ActionListener boxListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			selectJCheckBox(e.getActionCommand());
		}
	};
	private ActionListener buttonListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			useButton(e.getActionCommand());
		}
	};
	private ActionListener jcomboBoxListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			setIcon();
		}
	};
	/**
	 * Marks the focused button in red, since focus painting is turned off on every button.
	 */
	private FocusListener buttonFocusListener = new FocusListener() {
		public void focusGained(FocusEvent e) {
			e.getComponent().setForeground(Color.red);
		}

		public void focusLost(FocusEvent e) {
			e.getComponent().setForeground(Color.black);
		}
	};

	/**
	 * Places every component by absolute bounds under a null layout and fills the background list.
	 * It shows the frame before filling the path field from the registry.
	 */
	public Window() {
		setBounds(300, 100, 315, 275);
		setTitle("WoW Login Screen Tweaker v2.1");
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		
		input.setBounds(10, 30, 252, 20);
		cont.add(input);
		
		JLabel label = new JLabel("Wow.exe path:");
		label.setForeground(Color.white);
		label.setBounds(10 , 10, 100, 20);
		cont.add(label);
		
		JLabel label2 = new JLabel("Select login screen background:");
		label2.setForeground(Color.white);
		label2.setBounds(28 , 60, 200, 20);
		cont.add(label2);
		
		JLabel label3 = new JLabel("Select login screen music:");
		label3.setForeground(Color.white);
		label3.setBounds(28 , 136, 200, 20);
		cont.add(label3);
		
		JLabel label4 = new JLabel("Use at your own risk :)");
		label4.setForeground(Color.lightGray);
		label4.setBounds(87 , 220, 200, 20);
		cont.add(label4);
		
		JLabel label5 = new JLabel("made by Vexlor");
		label5.setForeground(Color.lightGray);
		label5.setBounds(217 , 1, 200, 20);
		cont.add(label5);
		
		comboBox.setBounds(103, 110, 130, 20);
		// Only the .zip entries are listed; a missing folder leaves the list empty.
		comboBox.setLightWeightPopupEnabled(false);
		try {
			// Example: data/Foo.zip is listed as Foo; the name is cut at the first ".zip", so
			// a.zip.zip is listed as a.
			File[] files = new File(new File(".").getCanonicalPath()+"/data/").listFiles();
			
			for(File file : files == null ? new File[0] : files )
				if (file.getName().endsWith(".zip"))
					comboBox.addItem(file.getName().substring(0, file.getName().indexOf(".zip")));
				
		} catch (IOException ex) {
			Logger.getLogger(Window.class.getName()).log(Level.SEVERE, null, ex);
		}
		comboBox.addActionListener(jcomboBoxListener);
		comboBox.setMaximumRowCount(20);
		// Loads the preview for the first listed entry before the list is disabled.
		setIcon();
		comboBox.setEnabled(false);
		cont.add(comboBox);
		
		boxes[0].setBounds(25, 82, 135, 20);
		boxes[1].setBounds(161, 82, 145, 20);
		
		boxes[2].setBounds(25, 158, 70, 20);
		boxes[3].setBounds(116, 158, 80, 20);
		boxes[4].setBounds(213, 158, 110, 20);
		
		boxes[5].setBounds(25, 110, 70, 20);

		boxes[6].setBounds(6, 60, 20, 20);
		boxes[7].setBounds(6, 136, 20, 20);

		for (int i=0; i < boxes.length; i++){
			boxes[i].setBackground(null);
			boxes[i].setForeground(Color.lightGray);
			boxes[i].addActionListener(boxListener);
			cont.add(boxes[i]);
			
			// Only the two master boxes start enabled; the six option boxes wait for their master
			// to be ticked.
			if ( i < 6){
				boxes[i].setEnabled(false);
			}
			
			System.out.println(boxes[i].getText());
		}
	
		buttons[0].setBounds(271, 30, 25, 20);
		buttons[1].setBounds(10, 190, 286, 30);
		buttons[2].setBounds(248, 110, 50, 30);
		
		for (int i=0; i < buttons.length; i++){
			buttons[i].setFocusPainted(false);
			buttons[i].addActionListener(buttonListener);
			buttons[i].addFocusListener(buttonFocusListener);
			cont.add(buttons[i]);
		}
		
		// The preview button stays hidden until Custom is picked.
		buttons[2].setBackground(Color.lightGray);
		buttons[2].setVisible(false);
		cont.setLayout(null);
		cont.setBackground(Color.darkGray);
		
		cont.setVisible(true);		
		// Centers the frame, overriding the setBounds position.
		Dimension screenSize = (Toolkit.getDefaultToolkit().getScreenSize());
		Dimension dialogSize = getSize();
		screenSize.height = screenSize.height/2;
		screenSize.width = screenSize.width/2;
		dialogSize.height = dialogSize.height/2;
		dialogSize.width = dialogSize.width/2;
		// Example: a 1920x1080 screen and this 315x275 frame give x = 960 - 157 = 803 and y = 540
		// - 137 = 403.
		int y = screenSize.height - dialogSize.height;
		int x = screenSize.width - dialogSize.width;
		setLocation(x, y);
		setVisible(true); 
		// The registry is read only after the frame is visible, so a failed lookup leaves a shown
		// window with an empty field.
		PATH = getPath();
		input.setText(PATH);
		input.setCaretPosition(input.getText().length());
	}

	/**
	 * Receives the clicked box's label. The master branches toggle their group's enabled state and
	 * show or hide the combo and preview to match Custom. The option branches force exactly one
	 * box of their group on, even when the click tried to untick it.
	 */
	private void selectJCheckBox(String s) {
		if(s.equals("Change Background")) {
			if (boxes[6].isSelected()) {
				boxes[0].setEnabled(true);
				boxes[1].setEnabled(true);
				boxes[5].setEnabled(true);
				// Re-enabling the group keeps an earlier Custom choice active.
				if(boxes[5].isSelected()) {
					comboBox.setEnabled(true);
					buttons[2].setVisible(true);
				} else {
					comboBox.setEnabled(false);
					buttons[2].setVisible(false);
				}
			} else {
				boxes[0].setEnabled(false);
				boxes[1].setEnabled(false);
				boxes[5].setEnabled(false);
				comboBox.setEnabled(false);
				buttons[2].setVisible(false);				
			}
		} else if(s.equals("Change Music")) {
			if (boxes[7].isSelected()) {
				boxes[2].setEnabled(true);
				boxes[3].setEnabled(true);
				boxes[4].setEnabled(true);
			} else {
				boxes[2].setEnabled(false);
				boxes[3].setEnabled(false);
				boxes[4].setEnabled(false);				
			}
		} else if(s.equals("Original (Animated)")) {
			boxes[0].setSelected(true);
			boxes[1].setSelected(false);
			boxes[5].setSelected(false);
			comboBox.setEnabled(false);
			buttons[2].setVisible(false);
		} else if(s.equals("Black (No Animation)")) {			
			boxes[0].setSelected(false);
			boxes[1].setSelected(true);
			boxes[5].setSelected(false);
			comboBox.setEnabled(false);
			buttons[2].setVisible(false);
		} else if(s.equals("Custom")) {
			boxes[0].setSelected(false);
			boxes[1].setSelected(false);
			boxes[5].setSelected(true);
			comboBox.setEnabled(true);
			buttons[2].setVisible(true);
		} else if(s.equals("Original")) {
			boxes[2].setSelected(true);
			boxes[3].setSelected(false);
			boxes[4].setSelected(false);
		} else if(s.equals("No Music")) {
			boxes[2].setSelected(false);
			boxes[3].setSelected(true);
			boxes[4].setSelected(false);
		} else if(s.equals("Select MP3")) {
			JFileChooser fc = new JFileChooser();  
		    fc.setFileSelectionMode(JFileChooser.FILES_ONLY);  
		    FileFilterMP3 filter = new FileFilterMP3();  
		    fc.setFileFilter(filter);  
		    fc.setAcceptAllFileFilterUsed(false);  
		    fc.showOpenDialog(this); 
		    // Cancelling leaves the selection null, so file.getPath() throws; the catch then
		    // unticks Select MP3 and leaves boxes 2 and 3 as they were.
		    File file = fc.getSelectedFile();
				try {
					MP3_PATH = file.getPath();
					boxes[2].setSelected(false);
					boxes[3].setSelected(false);
					boxes[4].setSelected(true);
				} catch (NullPointerException ex) {
					System.out.println(ex);
					boxes[4].setSelected(false);
				}
		}
	}
	/**
	 * Shows preview/<entry>.gif on the preview button. The button is kept disabled, with the same
	 * disabled icon, so it displays the image without acting as a control.
	 */
	private void setIcon() {
		try {
			ImageIcon ico = new ImageIcon(new File(".").getCanonicalPath()+"/preview/"+comboBox.getSelectedItem()+".gif");
			buttons[2].setIcon(ico);
			buttons[2].setDisabledIcon(ico);
			buttons[2].setEnabled(false);
		} catch (IOException ex) {
			Logger.getLogger(Window.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
	private void useButton(String s) {
		try {
			if(s.equals("...")){
				JFileChooser fc = new JFileChooser();  
			    fc.setFileSelectionMode(JFileChooser.FILES_ONLY);  
			    FileFilter filter = new FileFilter();  
			    fc.setFileFilter(filter);  
			    fc.setAcceptAllFileFilterUsed(false);  
			    fc.showOpenDialog(this); 
			    // As with the MP3 chooser, a cancel gives a null file, and the caught exception
			    // leaves PATH and the field unchanged.
			    File file = fc.getSelectedFile();
			    try{
			    	PATH = file.getPath();
			    	input.setText(PATH);
			    } catch (NullPointerException ex) {
			    	System.out.println(ex);
			    }
			} else if(s.equals("Apply")) {
				// The field's text takes precedence over any chosen path, so hand edits are what
				// get applied.
				PATH = input.getText();
				File f = new File(PATH);
				// The name comparison is case-sensitive and needs the file to exist.
				if (f.exists() && f.getName().equals("Wow.exe")) {
					// Branches run in order and each needs its master box. Because the option
					// handlers keep one box per group on, at most one background branch and one
					// music branch normally run.
					if (boxes[0].isSelected() && boxes[6].isSelected()) {
						// Deleting patch-0.MPQ restores the stock background.
						File g = new File(f.getParent()+"/Data/patch-0.MPQ");
						if(g.exists()) {
							g.delete();
						}
						deleteInterfaceBackground();
					} 
					if (boxes[1].isSelected() && boxes[6].isSelected()) {
						deleteInterfaceBackground();
						File g = new File(new File(".").getCanonicalPath()+"/data/Black.zip");
						File h = new File(f.getParent()+"/Data/patch-0.MPQ");
						if(h.exists()) {
							h.delete();
						}
						if(g.exists()) {
							copyfile(g.getPath(),h.getPath());
						} 
					} 
					// Deleting the track restores the stock music.
					if (boxes[2].isSelected() && boxes[7].isSelected()) {
						File g = new File(f.getParent()+"/Sound/Music/GlueScreenMusic/WotLK_main_title.mp3");
						if(g.exists()) {
							g.delete();
						}
					} 
					// No Music leaves an empty file in place of the track. File.mkdir makes only
					// one level, so the three folders are created parent first.
					if (boxes[3].isSelected() && boxes[7].isSelected()) {
						File g = new File(f.getParent()+"/Sound/Music/GlueScreenMusic/WotLK_main_title.mp3");
						File fi = new File(f.getParent()+"/Sound/Music/GlueScreenMusic/");
						if(!fi.exists()) {
							if (!(new File(f.getParent()+"/Sound/").exists())) {
								(new File(f.getParent()+"/Sound/")).mkdir();
							}
							if (!(new File(f.getParent()+"/Sound/Music/").exists())) {
								(new File(f.getParent()+"/Sound/Music/")).mkdir();
							}
							if (!(new File(f.getParent()+"/Sound/Music/GlueScreenMusic/").exists())) {
								(new File(f.getParent()+"/Sound/Music/GlueScreenMusic/")).mkdir();
							}
						} else {
							if(g.exists()) {
								g.delete();
							}	
						}
						g.createNewFile();
					}
					// Copies the chosen MP3 over the track path; MP3_PATH must already have been
					// set through Select MP3.
					if (boxes[4].isSelected() && boxes[7].isSelected()) {
						File g = new File(f.getParent()+"/Sound/Music/GlueScreenMusic/WotLK_main_title.mp3");
						File fi = new File(f.getParent()+"/Sound/Music/GlueScreenMusic/");
						if(!fi.exists()) {
							if (!(new File(f.getParent()+"/Sound/").exists())) {
								(new File(f.getParent()+"/Sound/")).mkdir();
							}
							if (!(new File(f.getParent()+"/Sound/Music/").exists())) {
								(new File(f.getParent()+"/Sound/Music/")).mkdir();
							}
							if (!(new File(f.getParent()+"/Sound/Music/GlueScreenMusic/").exists())) {
								(new File(f.getParent()+"/Sound/Music/GlueScreenMusic/")).mkdir();
							}
						} else {
							if(g.exists()) {
								g.delete();
							}	
						}
						copyfile(MP3_PATH,g.getPath());
					} 
					// The archive named by the combo entry is copied in as patch-0.MPQ. A missing
					// archive leaves the old patch deleted with nothing in its place.
					if (boxes[5].isSelected() && boxes[6].isSelected()) {
						File g = new File(new File(".").getCanonicalPath()+"/data/"+comboBox.getSelectedItem()+".zip");
						File h = new File(f.getParent()+"/Data/patch-0.MPQ");
						if(h.exists()) {
							h.delete();
						}
						if(g.exists()) {
							copyfile(g.getPath(),h.getPath());
						} 
						deleteInterfaceBackground();
					}
					
					// The success message shows whenever a master box is ticked, whether or not
					// any branch ran.
					if (!(boxes[6].isSelected()) && !(boxes[7].isSelected())) {
						JOptionPane.showMessageDialog(null, "No action selected.");
					} else {
						JOptionPane.showMessageDialog(null,"Changes successfully applied.");
					}
				} else {
					 JOptionPane.showMessageDialog(null,"Couldn´t locate \"Wow.exe\".\n   Please select valid path.");
				}
			}
		} catch (IOException ex) {
			Logger.getLogger(Window.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
	/**
	 * Uses PATH, so Apply must set it first. Only entries directly in the folder are removed,
	 * because File.delete fails on a non-empty subfolder.
	 */
	private void deleteInterfaceBackground() {
		File f = new File(PATH);
		File directory = new File(f.getParent()+"/Interface/GLUES/MODELS/UI_MainMenu_Northrend/");
		if(directory.exists()) {
			File[] files = directory.listFiles();
			for(File file : files ) {
				file.delete();
			}
		}
	}
	
	/**
	 * A missing source, a locked destination or any other I/O error shows a message and ends the
	 * whole program.
	 */
	private static void copyfile(String srFile, String dtFile) {
		try {
			File f1 = new File(srFile);
			File f2 = new File(dtFile);
			InputStream in = new FileInputStream(f1);
			OutputStream out = new FileOutputStream(f2);
			// read returns -1 at end of stream, which ends the loop; FileOutputStream truncates
			// the destination before the copy.
			byte[] buf = new byte[1024];
			int len;
			while((len =in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
		} catch(FileNotFoundException ex) {
				JOptionPane.showMessageDialog(null,"Action could not be finished.\n   Make sure that WoW is closed and try again.");
				System.exit(0);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(null,"Unexpected error occured...program will now exit.");
			System.exit(0);
		}
	}
	
	
	/** Reads the WoW install path from the Windows registry through the Preferences internals.
	 */
	private String getPath(){
	    final Preferences userRoot = Preferences.userRoot();
	    final Preferences systemRoot = Preferences.systemRoot();
	    // The reflected methods are private members of the platform Preferences class. Where they
	    // are absent, getDeclaredMethod throws and the catch returns an empty path.
	    final java.lang.Class<? extends Preferences> clz = userRoot.getClass();
	    try {
	    	final java.lang.reflect.Method openKey = clz.getDeclaredMethod("openKey", new Class[] {byte[].class, int.class, int.class});
	        openKey.setAccessible(true);
	        final java.lang.reflect.Method closeKey = clz.getDeclaredMethod("closeKey", new Class[] {int.class});
	        closeKey.setAccessible(true);
	        final java.lang.reflect.Method winRegQueryValue = clz.getDeclaredMethod("WindowsRegQueryValueEx", new Class[] {int.class,byte[].class});
	        winRegQueryValue.setAccessible(true);
	        String key = "SOFTWARE\\Blizzard Entertainment\\World of Warcraft\\";
	        // Opens the key under the system root, and the value is read from that same handle.
	        Integer handle = (Integer) openKey.invoke(systemRoot, new Object[] {toCstr(key), KEY_READ, KEY_READ});
	        byte[] valb = (byte[]) winRegQueryValue.invoke(systemRoot, new Object[] {handle, toCstr("InstallPath")});
	        // trim strips the trailing zero byte returned with the value.
	        String vals = (valb != null ? new String(valb).trim() : "");
	        closeKey.invoke(Preferences.systemRoot(), new Object[] {handle});
	        // No separator is added, so the stored path must already end with one; an absent value
	        // gives an empty path.
	        return (vals.isEmpty() ? "" : vals + "Wow.exe");
	        
 		} catch (Exception e) {
 			return "";
 		}
    }

    /** Converts a string to a null-terminated byte array.
     */
    private static byte[] toCstr(String str) {
        // One extra slot for the terminating zero. Characters above 0xFF
        // lose their high bits.
        byte[] result = new byte[str.length() + 1];
        // Example: "ab" gives {97, 98, 0}.
        for (int i = 0; i < str.length(); i++) {
            result[i] = (byte) str.charAt(i);
        }
        result[str.length()] = 0;
        return result;
    }

}
