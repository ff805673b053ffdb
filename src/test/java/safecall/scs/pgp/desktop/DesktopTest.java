/*
 * Drives the whole desktop through its own controls. A separate JVM runs the stub server on a free
 * port, and DesktopLauncher opens the one window that every test shares. Tests run in name order,
 * so each depends on what earlier ones left: t3's key, the account switches, and the three
 * messages sent in t7 and read in t8 and t9. Helpers read private fields by reflection, find
 * buttons by their text, click them on the event thread, and answer modal JOptionPanes by polling
 * for them.
 */
package safecall.scs.pgp.desktop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cydelor.lib.ClientUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The desktop's jobs, run in order through its controls against stubs/MessageServer.java, with a
 * temporary user.home. Account 1001 sends to 2002, which has the key.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DesktopTest {

	private static File home;
	private static File data;
	private static Process server;
	private static String base;
	/**
	 * host:port with nothing listening, saved as torAddress so that Tor always appears down.
	 */
	private static String closed;
	private static SafecallScsDesktop desktop;

	@BeforeClass
	public static void start() throws Exception {
		home = Files.createTempDirectory("scs").toFile();
		data = new File(home, "torhamer");
		data.mkdirs();
		// Set before the desktop is launched, so its files resolve to the temporary home prepared
		// here.
		System.setProperty("user.home", home.getPath());
		base = "http://127.0.0.1:" + freePort();
		closed = "127.0.0.1:" + freePort();
		System.setProperty("scs.server", base);
		// Runs the single-file source with the java launcher, passing only the port taken from
		// after base's last colon; output goes to server.log.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/MessageServer.java",
				base.substring(base.lastIndexOf(':') + 1)).redirectErrorStream(true).redirectOutput(new File(home, "server.log")).start();
		await(() -> SafecallScsDesktop.isTorRunning(base.substring(7)));
		write("settings.json", "{\"account\":\"1001\",\"identity\":\"alice\",\"tor\":false,\"torAddress\":\"" + closed + "\"}");
		write("contacts.json", "[{\"number\":\"2002\",\"name\":\"Bob\"}]");
		// Leftover files are planted so t1 can check that startup deletes them.
		write("outgoing.tmp", "left over");
		write("message.out", "left over");
		// invokeAndWait makes sure the frame exists before Frame.getFrames is searched.
		EventQueue.invokeAndWait(new DesktopLauncher());
		for (Frame frame : Frame.getFrames()) {
			if (frame instanceof SafecallScsDesktop) {
				desktop = (SafecallScsDesktop) frame;
			}
		}
	}

	@AfterClass
	public static void stop() {
		server.destroy();
	}

	@Test
	public void t1StartShowsTabsLoadsFilesAndCleansUp() throws Exception {
		JTabbedPane tabs = find(desktop, JTabbedPane.class, null);
		String[] titles = new String[tabs.getTabCount()];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = tabs.getTitleAt(i);
		}
		assertArrayEquals(new String[] {"Phone", "Contacts", "Inbox", "Sent", "Chats", "Log", "Account"}, titles);
		JTable contacts = field("contactsTable");
		// Awaited, not asserted, because the contacts and the title appear after startup.
		await(() -> contacts.getRowCount() == 1 && desktop.getTitle().endsWith("1001"));
		assertEquals("Bob", contacts.getModel().getValueAt(0, 1));
		assertEquals("1001", this.<JTextField>field("accountField").getText());
		await(() -> !new File(data, "outgoing.tmp").exists() && !new File(data, "message.out").exists());
		await(() -> this.<JLabel>field("antennaLabel").getText().equals("ONLINE"));
	}

	@Test
	public void t2SavedSettingsSurviveARestart() throws Exception {
		// Saving 2002 writes identity "user2002"; a second desktop then reads the same
		// settings.json and is disposed so later frame lookups stay unambiguous.
		saveAccount("2002");
		assertTrue(new String(Files.readAllBytes(new File(data, "settings.json").toPath())).contains("user2002"));
		SafecallScsDesktop restarted = new SafecallScsDesktop();
		Field account = SafecallScsDesktop.class.getDeclaredField("accountField");
		account.setAccessible(true);
		await(() -> ((JTextField) account.get(restarted)).getText().equals("2002"));
		restarted.dispose();
	}

	@Test
	public void t3GeneratedKeyIsPublished() throws Exception {
		// Keys are generated for account 2002, left by t2, and the stub server must then serve
		// that public key.
		click(desktop.getJMenuBar(), "Generate keys");
		assertEquals("PGP KEY GENERATION HAS FINISHED.", answer(JOptionPane.OK_OPTION));
		assertNotNull(SafecallScsDesktop.privateKey);
		String key = new String(new URL(base + "/sys/getkey.jsp?id=2002").openStream().readAllBytes());
		assertTrue(key.contains("BEGIN PGP PUBLIC KEY BLOCK"));
	}

	@Test
	public void t4UnlockNeedsTheRightPassphrase() throws Exception {
		this.<JPasswordField>field("passphraseField").setText("wrong");
		click(desktop.getJMenuBar(), "Unlock key");
		assertTrue(answer(JOptionPane.OK_OPTION).startsWith("THE KEY COULD NOT BE UNLOCKED"));
		// "secret" is the passphrase saveAccount stored in t2.
		this.<JPasswordField>field("passphraseField").setText("secret");
		click(desktop.getJMenuBar(), "Unlock key");
		assertEquals("THE KEY IS UNLOCKED.", answer(JOptionPane.OK_OPTION));
	}

	@Test
	public void t5ContactsAddRemoveReloadAndDial() throws Exception {
		JTable contacts = field("contactsTable");
		this.<JTextField>field("numberField").setText("3003");
		this.<JTextField>field("nameField").setText("Carol");
		click(tab("Contacts"), "Add");
		await(() -> contacts.getRowCount() == 2 && read("contacts.json").contains("Carol"));
		contacts.setRowSelectionInterval(0, 0);
		// Row 0 holds the 2002 contact, so removing it must drop that contact from contacts.json.
		click(tab("Contacts"), "Remove");
		await(() -> contacts.getRowCount() == 1 && !read("contacts.json").contains("Bob"));
		// The file is rewritten on disk, so Reload must replace the table from the file.
		write("contacts.json", "[{\"number\":\"2002\",\"name\":\"Bob\"}]");
		click(desktop.getJMenuBar(), "Reload");
		await(() -> contacts.getRowCount() == 1 && "Bob".equals(contacts.getModel().getValueAt(0, 1)));
		// "12x" is not a valid number, so Add must refuse it with a dialog.
		this.<JTextField>field("numberField").setText("12x");
		click(tab("Contacts"), "Add");
		assertEquals("ENTER THE NUMBER OF THE CONTACT.", answer(JOptionPane.OK_OPTION));
		contacts.setRowSelectionInterval(0, 0);
		// Dial from the table's popup menu copies the selected contact's number into numberField.
		click(contacts.getComponentPopupMenu(), "Dial");
		await(() -> this.<JTextField>field("numberField").getText().equals("2002"));
	}

	@Test
	public void t6KeypadAndEnter() throws Exception {
		JTextField number = field("numberField");
		// C clears, 1, 2 and 3 append, and < removes the last digit, leaving "12".
		for (String key : new String[] {"C", "1", "2", "3", "<"}) {
			click(tab("Phone"), key);
		}
		await(() -> number.getText().equals("12"));
		click(tab("Phone"), "C");
		// Enter with an empty number is dispatched on the event thread and must ask for a
		// recipient.
		EventQueue.invokeLater(() -> number.dispatchEvent(
				new KeyEvent(number, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n')));
		assertEquals("ENTER THE NUMBER OF THE RECIPIENT.", answer(JOptionPane.OK_OPTION));
	}

	@Test
	public void t7TalkChatAndFileAreSent() throws Exception {
		// 1001 sends to 2002, whose key was published in t3.
		saveAccount("1001");
		this.<JTextField>field("numberField").setText("2002");
		this.<JTextField>field("chatField").setText("hello bob");
		click(tab("Phone"), "Chat");
		awaitSent(1, "chat");
		File file = new File(home, "report.bin");
		// The bytes include 0, 255, LF and CR, so any text conversion on the way would alter the
		// received file.
		Files.write(file.toPath(), new byte[] {0, 1, 2, (byte) 255, 10, 13});
		click(tab("Phone"), "File...");
		JFileChooser chooser = showing(JFileChooser.class);
		EventQueue.invokeAndWait(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
		awaitSent(2, "file");
		click(tab("Phone"), "Talk");
		// The button reads "Send" while recording is running.
		await(() -> desktop.talkButton.getText().equals("Send"));
		File tone = new File(home, "tone.wav");
		byte[] samples = new byte[16000];
		// 8000 mono 16-bit little-endian samples at 8 kHz last one second; only each high byte is
		// set, peaking near 100 * 256 = 25600, and a period of 32 bytes, or 16 samples, gives a
		// 500 Hz tone.
		for (int i = 0; i < samples.length; i += 2) {
			samples[i + 1] = (byte) (Math.sin(i * Math.PI / 16) * 100);
		}
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples),
				new AudioFormat(8000f, 16, 1, true, false), 8000), AudioFileFormat.Type.WAVE, tone);
		// The tone is played through PulseAudio's paplay while recording, so the test needs a
		// working PulseAudio sound server.
		new ProcessBuilder("paplay", tone.getPath()).start().waitFor();
		click(tab("Phone"), "Send");
		awaitSent(3, "talk");
	}

	@Test
	public void t8MessagesOpenAndDelete() throws Exception {
		// Switching to 2002 lets the inbox list the three messages sent to it in t7.
		saveAccount("2002");
		JTable inbox = field("inboxTable");
		click(tab("Inbox"), "Check");
		await(() -> inbox.getRowCount() == 3);
		open("chat");
		JTable chats = field("chatsTable");
		await(() -> chats.getRowCount() == 1);
		assertEquals("1001", chats.getValueAt(0, 0));
		// The chat text comes back with a trailing line separator.
		assertEquals("hello bob" + System.lineSeparator(), chats.getValueAt(0, 1));
		open("file");
		assertTrue(answer(JOptionPane.OK_OPTION).startsWith("THE FILE WAS SAVED AS "));
		assertArrayEquals(Files.readAllBytes(new File(home, "report.bin").toPath()),
				Files.readAllBytes(new File(data, "received/report.bin").toPath()));
		File voice = new File(data, "message.out");
		// message.out is removed first, so when it reappears it proves the voice message was
		// decrypted; message.pgp must be gone too.
		voice.delete();
		open("talk");
		await(() -> voice.exists() && !new File(data, "message.pgp").exists());
		byte[] pcm = AudioSystem.getAudioInputStream(voice).readAllBytes();
		int loudest = 0;
		for (int i = 0; i + 1 < pcm.length; i += 2) {
			// Rebuilds each signed 16-bit little-endian sample from its two bytes; a peak above
			// 1000 shows the recording is not silence.
			loudest = Math.max(loudest, Math.abs((short) ((pcm[i] & 0xff) | pcm[i + 1] << 8)));
		}
		assertTrue("recording is silent", loudest > 1000);
		// A non-empty list of PulseAudio sink inputs shows that something is playing.
		Process sinks = new ProcessBuilder("pactl", "list", "short", "sink-inputs").start();
		assertFalse("nothing plays", new String(sinks.getInputStream().readAllBytes()).isBlank());
		select("file");
		click(tab("Inbox"), "Delete");
		// Delete asks for confirmation; answering YES removes one row, taking the inbox from 3 to
		// 2.
		assertEquals("DELETE THE SELECTED MESSAGE?", answer(JOptionPane.YES_OPTION));
		await(() -> inbox.getRowCount() == 2);
	}

	@Test
	public void t9ErrorPaths() throws Exception {
		// 9999 has no published key, so fetching the recipient key must fail.
		this.<JTextField>field("numberField").setText("9999");
		this.<JTextField>field("chatField").setText("anyone?");
		click(tab("Phone"), "Chat");
		assertEquals("AN ERROR OCCURRED GETTING THE PUBLIC KEY OF THE RECIPIENT. TRY AGAIN.", answer(JOptionPane.OK_OPTION));
		File junk = new File(home, "junk.asc");
		Files.write(junk.toPath(), "not a key".getBytes());
		// Uploading junk as 3003's key lets the key fetch succeed while encryption fails.
		ClientUtils.postMultipart("3003", base + "/setkey", "", junk.getPath());
		this.<JTextField>field("numberField").setText("3003");
		this.<JTextField>field("chatField").setText("anyone?");
		click(tab("Phone"), "Chat");
		assertTrue(answer(JOptionPane.OK_OPTION).startsWith("THE MESSAGE COULD NOT BE SENT: "));
		await(() -> desktop.talkButton.isEnabled());
		// Failed sends must not add rows, so the sent table still holds t7's three.
		assertEquals(3, this.<JTable>field("sentTable").getRowCount());
		// With the static key cleared, opening a chat must report the decryption error.
		SafecallScsDesktop.privateKey = null;
		open("chat");
		assertEquals("secret key for message not found.", answer(JOptionPane.OK_OPTION));
		// Use Tor toggles useTor and saves it; since torAddress points at a closed port, chat, key
		// generation and the connection check all report Tor down until it is toggled back.
		click(desktop.getJMenuBar(), "Use Tor");
		await(() -> SafecallScsDesktop.useTor && read("settings.json").contains("\"tor\":true"));
		this.<JTextField>field("chatField").setText("anyone?");
		click(tab("Phone"), "Chat");
		assertEquals("TOR IS DOWN. START TOR AND THEN TRY AGAIN.", answer(JOptionPane.OK_OPTION));
		click(desktop.getJMenuBar(), "Generate keys");
		assertEquals("TOR IS DOWN. START TOR AND THEN TRY AGAIN.", answer(JOptionPane.OK_OPTION));
		click(desktop.getJMenuBar(), "Check connection");
		await(() -> this.<JLabel>field("antennaLabel").getText().equals("TOR DOWN"));
		click(desktop.getJMenuBar(), "Use Tor");
		await(() -> !SafecallScsDesktop.useTor);
	}

	@Test
	public void tARefreshAndAntenna() throws Exception {
		JTable inbox = field("inboxTable");
		int before = inbox.getRowCount();
		// Posts a file message from 1001 to 2002 straight to the server; running the refresh task
		// synchronously must add it to 2002's inbox.
		ClientUtils.postMultipart("1001", base + "/send", "[{\"key\":\"contactid\",\"value\":\"2002\"}]",
				new File(home, "report.bin").getPath());
		new PeriodicRefreshTask(desktop).run();
		await(() -> inbox.getRowCount() == before + 1);
		// Pointing the static server at the closed port makes the antenna show OFFLINE and a
		// delete fail; base is restored afterwards for any later test.
		SafecallScsDesktop.server = "http://" + closed;
		click(desktop.getJMenuBar(), "Check connection");
		await(() -> this.<JLabel>field("antennaLabel").getText().equals("OFFLINE"));
		select("chat");
		click(tab("Inbox"), "Delete");
		assertEquals("DELETE THE SELECTED MESSAGE?", answer(JOptionPane.YES_OPTION));
		assertEquals("THE MESSAGE COULD NOT BE DELETED. TRY AGAIN.", answer(JOptionPane.OK_OPTION));
		SafecallScsDesktop.server = base;
		click(desktop.getJMenuBar(), "Check connection");
		await(() -> this.<JLabel>field("antennaLabel").getText().equals("ONLINE"));
	}

	/**
	 * Binds a free port and closes it, returning only its number for the stub server and the
	 * closed address.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Reads and writes use the platform default charset in the torhamer data directory.
	 */
	private static void write(String name, String text) throws Exception {
		Files.write(new File(data, name).toPath(), text.getBytes());
	}

	private static String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(data, name).toPath()));
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		// Polls every 50 ms for up to 120 s and fails with "timed out"; exceptions thrown by the
		// condition propagate.
		for (long end = System.currentTimeMillis() + 120000; !condition.call(); Thread.sleep(50)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
	}

	@SuppressWarnings("unchecked")
	private <T> T field(String name) throws Exception {
		Field field = SafecallScsDesktop.class.getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(desktop);
	}

	private static Component tab(String title) {
		JTabbedPane tabs = find(desktop, JTabbedPane.class, null);
		// indexOfTab gives -1 for an unknown title, so getComponentAt then throws.
		return tabs.getComponentAt(tabs.indexOfTab(title));
	}

	/** The first component of the type under root, menus included, with the text unless it is null. */
	private static <T> T find(Component root, Class<T> type, String text) {
		// A non-null text is only used with button types; for others the cast would throw
		// ClassCastException.
		if (type.isInstance(root) && (text == null || text.equals(((AbstractButton) root).getText()))) {
			return type.cast(root);
		}
		// Menu items are reached through getMenuComponents, since they are not among a JMenu's
		// getComponents.
		Component[] children = root instanceof JMenu ? ((JMenu) root).getMenuComponents()
				: root instanceof Container ? ((Container) root).getComponents() : new Component[0];
		for (Component child : children) {
			T found = find(child, type, text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void click(Component root, String text) {
		AbstractButton button = find(root, AbstractButton.class, text);
		assertNotNull(text, button);
		// invokeLater, not invokeAndWait, so the test thread is not blocked when the handler opens
		// a modal dialog.
		EventQueue.invokeLater(button::doClick);
	}

	private static <T extends Component> T showing(Class<T> type) throws Exception {
		// One-element array because the lambda cannot assign to a local; the last showing dialog
		// that holds a match wins.
		Object[] found = new Object[1];
		await(() -> {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing()) {
					found[0] = find(window, type, null);
				}
			}
			return found[0] != null;
		});
		return type.cast(found[0]);
	}

	/** Answers the dialog that shows with value and gives its message. */
	private static String answer(Object value) throws Exception {
		JOptionPane pane = showing(JOptionPane.class);
		// setValue closes the option pane with the given answer.
		EventQueue.invokeAndWait(() -> pane.setValue(value));
		// Waiting until it hides keeps the next answer call from finding this same pane again.
		await(() -> !pane.isShowing());
		return String.valueOf(pane.getMessage());
	}

	private void saveAccount(String number) throws Exception {
		this.<JTextField>field("accountField").setText(number);
		this.<JTextField>field("identityField").setText("user" + number);
		this.<JPasswordField>field("passphraseField").setText("secret");
		click(tab("Account"), "Save");
		// Waits for both the static accountId and settings.json, so later tests start with the
		// account saved.
		await(() -> SafecallScsDesktop.accountId.equals(number) && read("settings.json").contains(number));
	}

	private void awaitSent(int rows, String kind) throws Exception {
		JTable sent = field("sentTable");
		// An enabled button reading "Talk" shows the send finished; the last row's second column
		// must name the kind sent.
		await(() -> sent.getRowCount() == rows && desktop.talkButton.isEnabled() && desktop.talkButton.getText().equals("Talk"));
		assertEquals(kind, sent.getValueAt(rows - 1, 1));
	}

	private void select(String kind) throws Exception {
		JTable inbox = field("inboxTable");
		// Selects the last inbox row whose third model column equals kind.
		for (int row = 0; row < inbox.getRowCount(); row++) {
			if (kind.equals(inbox.getModel().getValueAt(row, 2))) {
				inbox.setRowSelectionInterval(row, row);
			}
		}
	}

	private void open(String kind) throws Exception {
		// Selects the row of that kind, then presses Open on the Inbox tab.
		select(kind);
		click(tab("Inbox"), "Open");
	}
}
