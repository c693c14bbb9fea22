package QuabeLio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the window that Main opens as a user would, with the registry stand-in naming a game
 * folder made in a temporary folder. The tool folder is the project root, which ships data/Black.zip.
 */
public class WindowTest {
	/**
	 * The title track, relative to the game folder, that the music applies delete, empty or
	 * replace.
	 */
	private static final String MUSIC = "Sound/Music/GlueScreenMusic/WotLK_main_title.mp3";
	/**
	 * The folder whose contents every background apply must leave empty while keeping the folder
	 * itself.
	 */
	private static final String MODELS = "Interface/GLUES/MODELS/UI_MainMenu_Northrend";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File game;
	private Window window;

	@Before
	public void start() throws Exception {
		game = tmp.newFolder("game");
		new File(game, "Wow.exe").createNewFile();
		new File(game, "Data").mkdir();
		File registry = tmp.newFile("registry.txt");
		// The data ends in "/", so the path field shows the game path followed directly by
		// Wow.exe, as installPathComesFromTheRegistryOrStaysEmpty expects.
		write(registry, "SOFTWARE\\Blizzard Entertainment\\World of Warcraft\\|InstallPath|" + game.getPath() + "/\n");
		System.setProperty("registry.file", registry.getPath());
		window = open();
	}

	/**
	 * Disposes on the event thread: a dispose posted from here can be dropped when a closed
	 * dialog's shared owner disposes itself there at the same time, and then never returns.
	 */
	@After
	public void close() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (Frame frame : Frame.getFrames()) {
				frame.dispose();
			}
		});
	}

	private Window open() throws Exception {
		// Disposing first means that the old window is no longer showing, so the loop below cannot
		// return it.
		close();
		Main.main(new String[0]);
		// getFrames can still list frames that were disposed, so only the one that is showing
		// counts.
		for (Frame frame : Frame.getFrames()) {
			if (frame.isShowing()) {
				// This is the program's Window class, not java.awt.Window, which this file always
				// names in full.
				return (Window) frame;
			}
		}
		throw new AssertionError("no window");
	}

	private static void write(File file, String text) throws IOException {
		// Creates missing parents, so that deep game paths such as the model file under MODELS can
		// be written in one call.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes());
		out.close();
	}

	/**
	 * Depth first, each component before its children; it also reaches the parts that a combo box
	 * or file chooser is built from.
	 */
	private static <T extends Component> List<T> all(Container root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				found.addAll(all((Container) c, type));
			}
		}
		return found;
	}

	private JCheckBox box(String text) {
		for (JCheckBox box : all(window, JCheckBox.class)) {
			if (box.getText().equals(text)) {
				return box;
			}
		}
		throw new AssertionError(text);
	}

	private JButton button(String text) {
		for (JButton button : all(window, JButton.class)) {
			// The parent check skips buttons nested in other components, such as a combo box's own
			// arrow button, so that button("") finds the preview button.
			if (button.getText().equals(text) && button.getParent() == window.getContentPane()) {
				return button;
			}
		}
		throw new AssertionError(text);
	}

	private JTextField field() {
		// The first text field in tree order, taken to be the install path field.
		return all(window, JTextField.class).get(0);
	}

	@SuppressWarnings("unchecked")
	private JComboBox<String> list() {
		// The first combo box, which lists the archives found in data.
		return all(window, JComboBox.class).get(0);
	}

	/** Clicks on the event thread and waits until the click, and any dialog it opened, is done. */
	private static void click(final AbstractButton box) throws Exception {
		SwingUtilities.invokeAndWait(box::doClick);
	}

	/** Clicks without waiting, for a click that opens a modal dialog. */
	private static void clickLater(final AbstractButton button) {
		SwingUtilities.invokeLater(button::doClick);
	}

	private static JDialog dialog() throws Exception {
		// Polls up to 100 times at 100 ms, so the test waits about ten seconds before failing.
		for (int i = 0; i < 100; i++) {
			for (java.awt.Window w : java.awt.Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					return (JDialog) w;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog");
	}

	/** Presses OK on the message dialog shown and answers its message. */
	private static String message() throws Exception {
		JDialog dialog = dialog();
		String message = (String) all(dialog, JOptionPane.class).get(0).getMessage();
		// The OK button is the first button in the dialog.
		SwingUtilities.invokeAndWait(all(dialog, JButton.class).get(0)::doClick);
		// This empty task runs only after the handler that showed the dialog has finished, so the
		// window's state is final once this returns.
		SwingUtilities.invokeAndWait(() -> { });
		return message;
	}

	/** Answers the file chooser shown: chooses the file, or cancels when it is null. */
	private static JFileChooser choose(final File file) throws Exception {
		final JFileChooser chooser = all(dialog(), JFileChooser.class).get(0);
		SwingUtilities.invokeAndWait(() -> {
			if (file == null) {
				chooser.cancelSelection();
			} else {
				chooser.setSelectedFile(file);
				chooser.approveSelection();
			}
		});
		// As in message, this waits until the handler that opened the chooser has finished, for
		// example by filling the field.
		SwingUtilities.invokeAndWait(() -> { });
		return chooser;
	}

	private String apply() throws Exception {
		// Apply ends with a modal message, so the click must not wait.
		clickLater(button("Apply"));
		return message();
	}

	private File inGame(String path) {
		return new File(game, path);
	}

	private List<String> entries() {
		List<String> entries = new ArrayList<String>();
		for (int i = 0; i < list().getItemCount(); i++) {
			entries.add(list().getItemAt(i));
		}
		return entries;
	}

	@Test
	public void startOpensCentredWithMastersOnlyAndListsDataArchives() throws Exception {
		assertFalse(window.getTitle().isEmpty());
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// Integer division on both halves: for a 1920-pixel screen and a 401-pixel window, 960 -
		// 200 = 760.
		assertEquals(screen.width / 2 - window.getWidth() / 2, window.getX());
		assertEquals(screen.height / 2 - window.getHeight() / 2, window.getY());
		assertTrue(box("Change Background").isEnabled());
		assertTrue(box("Change Music").isEnabled());
		for (String option : new String[] {"Original (Animated)", "Black (No Animation)", "Custom", "Original", "No Music", "Select MP3"}) {
			assertFalse(option, box(option).isEnabled());
		}
		List<String> archives = new ArrayList<String>();
		// The window must list the archives in the same order that File.list gives here, because
		// the list comparison checks order.
		for (String name : new File("data").list()) {
			archives.add(name.replace(".zip", ""));
		}
		assertEquals(archives, entries());

		// Another file in data/ is not listed, and without data/ the window opens with an empty list.
		File data = new File("data"), moved = new File("data.moved"), other = new File(data, "readme.txt");
		// Adds a file that is not a zip, which must stay out of the list.
		other.createNewFile();
		try {
			window = open();
			assertEquals(archives, entries());
			// With data renamed, the window finds no archive folder at all.
			assertTrue(data.renameTo(moved));
			window = open();
			assertEquals(0, list().getItemCount());
		} finally {
			// The rename back runs first, so that readme.txt is deleted from data again even when
			// an assertion failed.
			moved.renameTo(data);
			other.delete();
		}
	}

	@Test
	public void installPathComesFromTheRegistryOrStaysEmpty() throws Exception {
		assertEquals(game.getPath() + "/Wow.exe", field().getText());
		System.setProperty("registry.file", inGame("missing.txt").getPath());
		window = open();
		assertEquals("", field().getText());
	}

	@Test
	public void browseOffersOnlyWowExeAndFillsTheFieldUnlessCancelled() throws Exception {
		// A file other than Wow.exe in the game folder, which the filter must reject.
		File other = inGame("wow.txt");
		other.createNewFile();
		// Clearing the field first proves that the chooser, and not the registry, filled it.
		field().setText("");
		clickLater(button("..."));
		JFileChooser chooser = choose(inGame("Wow.exe"));
		assertTrue(chooser.getFileFilter().accept(inGame("Wow.exe")));
		assertTrue(chooser.getFileFilter().accept(game));
		assertFalse(chooser.getFileFilter().accept(other));
		// Without the accept-all filter the user can switch to no other filter.
		assertFalse(chooser.isAcceptAllFileFilterUsed());
		assertEquals(inGame("Wow.exe").getPath(), field().getText());

		field().setText("typed");
		clickLater(button("..."));
		choose(null);
		assertEquals("typed", field().getText());
	}

	@Test
	public void masterBoxesEnableTheirOptionsWhichActAsRadioGroups() throws Exception {
		JCheckBox original = box("Original (Animated)"), black = box("Black (No Animation)"), custom = box("Custom");
		click(box("Change Background"));
		assertTrue(original.isEnabled() && black.isEnabled() && custom.isEnabled());
		// A second click on a selected option leaves it selected, so the options behave as radio
		// buttons rather than toggles.
		click(black);
		click(black);
		assertFalse(original.isSelected());
		assertTrue(black.isSelected());
		click(custom);
		assertFalse(black.isSelected());
		// Only Custom enables the archive list and shows the preview button.
		assertTrue(custom.isSelected() && list().isEnabled() && button("").isVisible());
		click(original);
		assertFalse(custom.isSelected() || list().isEnabled() || button("").isVisible());
		// Unticking the master box disables its options again.
		click(box("Change Background"));
		assertFalse(original.isEnabled() || black.isEnabled() || custom.isEnabled());

		JCheckBox music = box("Original"), none = box("No Music"), mp3 = box("Select MP3");
		click(box("Change Music"));
		assertTrue(music.isEnabled() && none.isEnabled() && mp3.isEnabled());
		click(none);
		assertFalse(music.isSelected());
		// As with Black, clicking Original twice keeps it selected.
		click(music);
		click(music);
		assertTrue(music.isSelected());
		assertFalse(none.isSelected());
		click(box("Change Music"));
		assertFalse(music.isEnabled() || none.isEnabled() || mp3.isEnabled());
	}

	@Test
	public void previewShowsTheChosenEntrysPicture() throws Exception {
		click(box("Change Background"));
		click(box("Custom"));
		// Needs data/Black.zip, which makes "Black" an entry of the list.
		SwingUtilities.invokeAndWait(() -> list().setSelectedItem("Black"));
		ImageIcon icon = (ImageIcon) button("").getIcon();
		assertTrue(icon.getDescription().endsWith("/preview/Black.gif"));
		// The preview picture is 50 pixels wide.
		assertEquals(50, icon.getIconWidth());
	}

	@Test
	public void selectMp3OffersOnlyMp3AndTicksAloneOrUnticksOnCancel() throws Exception {
		File song = tmp.newFile("song.mp3");
		click(box("Change Music"));
		// The MP3 chooser is modal, so the click must not wait.
		clickLater(box("Select MP3"));
		JFileChooser chooser = choose(song);
		assertTrue(chooser.getFileFilter().accept(song));
		// The game folder is a directory, so the filter shows it.
		assertTrue(chooser.getFileFilter().accept(game));
		assertFalse(chooser.getFileFilter().accept(inGame("Wow.exe")));
		assertTrue(box("Select MP3").isSelected());
		assertFalse(box("Original").isSelected() || box("No Music").isSelected());

		// Cancelling the chooser unticks Select MP3 instead of leaving it selected.
		clickLater(box("Select MP3"));
		choose(null);
		assertFalse(box("Select MP3").isSelected());
	}

	@Test
	public void backgroundAppliesReplaceOrRemoveThePatchAndClearTheModels() throws Exception {
		// The expected bytes for Black and for Custom; the Custom case holds while Black is the
		// list's selected entry.
		byte[] black = Files.readAllBytes(new File("data/Black.zip").toPath());
		click(box("Change Background"));
		for (String choice : new String[] {"Original (Animated)", "Black (No Animation)", "Custom"}) {
			// Each pass restores the old patch and a model file, so every choice starts from the
			// same game folder.
			write(inGame("Data/patch-0.MPQ"), "old");
			write(inGame(MODELS + "/model.m2"), "model");
			click(box(choice));
			assertEquals("Changes successfully applied.", apply());
			// An empty array and not null, so the models folder must still exist.
			assertArrayEquals(choice, new String[0], inGame(MODELS).list());
			// Matches only "Original (Animated)".
			if (choice.startsWith("Original")) {
				assertFalse(inGame("Data/patch-0.MPQ").exists());
			} else {
				assertArrayEquals(choice, black, Files.readAllBytes(inGame("Data/patch-0.MPQ").toPath()));
			}
		}
	}

	@Test
	public void musicAppliesRemoveSilenceOrReplaceTheTitleTrack() throws Exception {
		click(box("Change Music"));
		write(inGame(MUSIC), "title");
		// Clicking Apply before any music option deletes the title track.
		assertEquals("Changes successfully applied.", apply());
		assertFalse(inGame(MUSIC).exists());

		// Deepest first, because File.delete removes only empty folders, so No Music must create
		// the whole path again.
		new File(game, "Sound/Music/GlueScreenMusic").delete();
		new File(game, "Sound/Music").delete();
		new File(game, "Sound").delete();
		click(box("No Music"));
		assertEquals("Changes successfully applied.", apply());
		assertEquals(0, inGame(MUSIC).length());

		File song = tmp.newFile("song.mp3");
		// Overwrites the empty file from newFile with recognisable content.
		write(song, "ID3 song");
		clickLater(box("Select MP3"));
		choose(song);
		assertEquals("Changes successfully applied.", apply());
		assertEquals("ID3 song", new String(Files.readAllBytes(inGame(MUSIC).toPath())));
	}

	@Test
	public void applyWithNoMasterBoxSaysNoActionSelected() throws Exception {
		assertEquals("No action selected.", apply());
	}

	@Test
	public void applyWithoutWowExeChangesNothing() throws Exception {
		write(inGame("Data/patch-0.MPQ"), "old");
		click(box("Change Background"));
		// First an empty path, then an existing file that is not named Wow.exe.
		for (String path : Arrays.asList("", inGame("Data/patch-0.MPQ").getPath())) {
			field().setText(path);
			String message = apply();
			// The message begins with "Couldn" and names "Wow.exe" in quotes.
			assertTrue(message, message.startsWith("Couldn") && message.contains("\"Wow.exe\""));
			// The patch is still there, so a refused Apply touches nothing.
			assertTrue(inGame("Data/patch-0.MPQ").exists());
		}
	}
}
