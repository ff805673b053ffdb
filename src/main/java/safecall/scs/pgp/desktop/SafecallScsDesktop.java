/*
 * Runs the main window of an encrypted messaging client, which sends talk, chat and file messages
 * to a numeric account and reads an inbox from a server. Menus, buttons, keypad keys and table
 * popups are bound to small relay and listener objects that call back into the handlers here.
 * Quick handlers check input on the event thread. Slow steps go to SwingWorker subclasses, which
 * call the step methods such as startUp, checkInbox, openMessage and sendChat. Most shared state
 * is static: the account, the passphrase, the unlocked private key, the current recipient and the
 * sending flag. A send runs from talk, chat or file through readRecipient and a send worker to
 * sendTalk, sendChat or sendFile, which stage the payload in tempFilePath and call send, which
 * starts a KeyFetchWorker.
 */
package safecall.scs.pgp.desktop;

import com.cydelor.lib.ClientUtils;
import com.cydelor.lib.TimestampFormatter;
import com.cydelor.lib.crypto.PgpCrypto;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.Security;
import java.util.Timer;
import java.util.UUID;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.TargetDataLine;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The main window of the SCS PGP desktop: it sends end-to-end encrypted talk, chat and files to an
 * account number, keeps contacts, and reads the inbox. Every control is served by one of the relay
 * classes beside it, every slow step by one of the worker classes.
 */
public final class SafecallScsDesktop extends JFrame {

	private static final long serialVersionUID = 1L;
	private static final String TITLE = "SCS PGP Desktop ";
	private static final String[] CONTACT_COLUMNS = {"Number", "Name"};
	/**
	 * openMessage and replyMessagePopupActionPerformed read these columns by index: 0 ID, 1 From,
	 * 2 Type, 3 Name, 4 Received.
	 */
	private static final String[] INBOX_COLUMNS = {"ID", "From", "Type", "Name", "Received"};
	/**
	 * checkInbox sets a message's kind to the last of these names whose field in the message is
	 * "1".
	 */
	private static final String[] KINDS = {"talk", "chat", "file"};

	static String separator = File.separator;
	/**
	 * Every file this class reads or writes lives under this folder in the user's home directory:
	 * settings, contacts, the secret key, staged and downloaded messages.
	 */
	static String dataDir = System.getProperty("user.home") + separator + "torhamer" + separator;
	static String keyDirectory = dataDir + "keys";
	/**
	 * unlockKey reads dataDir + this prefix + "sec.asc", so the secret key file sits directly in
	 * dataDir, not in keyDirectory.
	 */
	static String keyFilePrefix = "scs_";
	/**
	 * sendTalk, sendChat and sendFile stage the outgoing plaintext here; cleanUp deletes it.
	 */
	static String tempFilePath = dataDir + "outgoing.tmp";
	static String recordingPath = dataDir + "talk.wav";
	static TargetDataLine recordingLine;
	/**
	 * 8000 Hz, 16-bit, mono, signed, little-endian, so one second of recording is 8000 × 2 × 1 =
	 * 16000 bytes.
	 */
	static AudioFormat recordingFormat = new AudioFormat(8000f, 16, 1, true, false);
	/**
	 * An empty accountId marks an unconfigured client: checkInbox returns at once, and
	 * generateKeysItemActionPerformed refuses to start.
	 */
	static String accountId = "";
	static String keyIdentity = "";
	static String passphrase = "";
	/**
	 * Stays null until unlockKey succeeds; openMessage passes it to decryptFile.
	 */
	static PGPPrivateKey privateKey;
	/**
	 * Set by readRecipient from the number field; processKey puts it in the contactid parameter
	 * and in the Sent table.
	 */
	static long recipientId;
	static UUID recipientUuid;
	static boolean useTor;
	/**
	 * Must have the form host:port, because isTorRunning splits it at the last colon.
	 */
	static String torAddress = "127.0.0.1:9050";
	/**
	 * The scs.server system property overrides the default address.
	 */
	static String server = System.getProperty("scs.server", "https://app.vendor.example");
	/**
	 * Reads the same scs.server property as server, so setting that property replaces both
	 * defaults.
	 */
	static String keyServer = System.getProperty("scs.server", "https://app.keyserver.example");
	/**
	 * processKey sets this to true, and readRecipient refuses any new send while it is true.
	 */
	private static boolean sending;

	/**
	 * Package-visible so other classes in the package can reach it; talk switches it between Talk
	 * on green and Send on red, and processKey greys it out during a send.
	 */
	JButton talkButton = new JButton("Talk");
	JButton chatButton = new JButton("Chat");
	private JLabel busyLabel = new JLabel(" ");
	private JLabel antennaLabel = new JLabel(" ");
	private JTabbedPane tabs = new JTabbedPane();
	private JTextField numberField = new JTextField(16);
	private JTextField chatField = new JTextField(24);
	private JTextField nameField = new JTextField(16);
	private JTextField accountField = new JTextField(16);
	private JTextField identityField = new JTextField(16);
	private JPasswordField passphraseField = new JPasswordField(16);
	private JTextField torAddressField = new JTextField(torAddress, 16);
	private JCheckBoxMenuItem torItem = new JCheckBoxMenuItem("Use Tor");
	/**
	 * Each table starts empty; loadContacts and checkInbox replace the whole model, while the
	 * other tables grow through addRow.
	 */
	private JTable contactsTable = new JTable(new ContactsTableModel(this, new Object[0][], CONTACT_COLUMNS));
	private JTable inboxTable = new JTable(new InboxTableModel(this, new Object[0][], INBOX_COLUMNS));
	private JTable sentTable = new JTable(new SentTableModel(this, new Object[0][], new String[] {"To", "Type", "Name", "Sent"}));
	private JTable chatsTable = new JTable(new ChatsTableModel(this, new Object[0][], new String[] {"From", "Text", "Received"}));
	private JTable logTable = new JTable(new LogTableModel(this, new Object[0][], new String[] {"Time", "Message"}));
	/**
	 * Started by talk; sendTalk joins it before reading recordingPath.
	 */
	private WavRecordingThread recordingThread;
	/**
	 * Toggle state of talk: false means the next call starts recording, true means it stops
	 * recording and sends.
	 */
	private boolean recording;
	private File chosenFile;
	/**
	 * send sets sendKind and sendFileName, and processKey reads them for the request parameters
	 * and the Sent row.
	 */
	private String sendKind = "";
	private String sendFileName = "";
	/**
	 * A daemon timer, so its thread does not keep the JVM running after the window exits.
	 */
	private Timer timer = new Timer(true);

	/**
	 * Builds the menus, the status bar and the tabs, then starts the startup workers and the
	 * minute timer.
	 */
	public SafecallScsDesktop() {
		super(TITLE);
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		JMenuBar menuBar = new JMenuBar();
		JMenu menu = new JMenu("Account");
		item(menu, "Save settings", new SaveSettingsItemListener(this));
		item(menu, "Generate keys", new GenerateKeysItemListener(this));
		item(menu, "Unlock key", new UnlockKeyItemListener(this));
		item(menu, "Exit", new ExitItemRelay(this));
		menuBar.add(menu);
		menu = new JMenu("Contacts");
		item(menu, "Add", new AddContactItemRelay(this));
		item(menu, "Remove", new RemoveContactItemRelay(this));
		item(menu, "Reload", new ReloadContactsItemRelay(this));
		menuBar.add(menu);
		menu = new JMenu("Send");
		item(menu, "Talk", new TalkItemRelay(this));
		item(menu, "Chat", new ChatItemRelay(this));
		item(menu, "File...", new FileItemRelay(this));
		menuBar.add(menu);
		menu = new JMenu("Messages");
		item(menu, "Check now", new CheckInboxItemRelay(this));
		item(menu, "Open", new OpenMessageItemRelay(this));
		item(menu, "Delete", new DeleteMessageItemRelay(this));
		menuBar.add(menu);
		menu = new JMenu("Tor");
		torItem.addActionListener(new UseTorItemRelay(this));
		menu.add(torItem);
		item(menu, "Check connection", new CheckConnectionItemRelay(this));
		menuBar.add(menu);
		menu = new JMenu("Help");
		item(menu, "About", new AboutItemRelay(this));
		menuBar.add(menu);
		setJMenuBar(menuBar);

		JPanel status = new JPanel(new FlowLayout(FlowLayout.LEFT, 16, 2));
		status.add(busyLabel);
		status.add(antennaLabel);
		add(status, BorderLayout.NORTH);

		JPanel phone = new JPanel(new BorderLayout());
		numberField.addKeyListener(new KeyPressRelay(this));
		phone.add(numberField, BorderLayout.NORTH);
		// GridLayout fills its cells row by row, so adding the keys in this order gives the rows 1
		// 2 3, 4 5 6, 7 8 9 and C 0 <.
		JPanel keypad = new JPanel(new GridLayout(4, 3));
		control(keypad, "1", new Keypad1Listener(this));
		control(keypad, "2", new Keypad2Listener(this));
		control(keypad, "3", new Keypad3Listener(this));
		control(keypad, "4", new Keypad4Listener(this));
		control(keypad, "5", new Keypad5Listener(this));
		control(keypad, "6", new Keypad6Listener(this));
		control(keypad, "7", new Keypad7Listener(this));
		control(keypad, "8", new Keypad8Listener(this));
		control(keypad, "9", new Keypad9Listener(this));
		control(keypad, "C", new KeypadClearListener(this));
		control(keypad, "0", new Keypad0Listener(this));
		control(keypad, "<", new KeypadBackspaceListener(this));
		phone.add(keypad, BorderLayout.CENTER);
		JPanel sends = new JPanel(new FlowLayout());
		talkButton.setForeground(Color.BLACK);
		talkButton.setBackground(Color.GREEN);
		talkButton.addActionListener(new TalkButtonRelay(this));
		sends.add(talkButton);
		chatButton.setForeground(Color.BLACK);
		chatButton.setBackground(Color.YELLOW);
		chatButton.addActionListener(new ChatButtonRelay(this));
		sends.add(chatButton);
		sends.add(chatField);
		control(sends, "File...", new FileButtonRelay(this));
		phone.add(sends, BorderLayout.SOUTH);
		// Phone is added first and so has tab index 0, which replyMessagePopupActionPerformed
		// selects.
		tabs.addTab("Phone", phone);

		JPanel buttons = new JPanel(new FlowLayout());
		buttons.add(nameField);
		control(buttons, "Add", new AddContactButtonRelay(this));
		control(buttons, "Remove", new RemoveContactButtonRelay(this));
		JPopupMenu popup = new JPopupMenu();
		item(popup, "Dial", new DialContactPopupListener(this));
		item(popup, "Talk", new TalkContactPopupListener(this));
		item(popup, "Chat", new ChatContactPopupListener(this));
		item(popup, "Remove", new RemoveContactPopupListener(this));
		contactsTable.setComponentPopupMenu(popup);
		tabs.addTab("Contacts", table(contactsTable, buttons));

		buttons = new JPanel(new FlowLayout());
		control(buttons, "Check", new CheckInboxButtonRelay(this));
		control(buttons, "Open", new OpenMessageButtonRelay(this));
		control(buttons, "Delete", new DeleteMessageButtonRelay(this));
		popup = new JPopupMenu();
		item(popup, "Open", new OpenMessagePopupListener(this));
		item(popup, "Reply", new ReplyMessagePopupListener(this));
		item(popup, "Delete", new DeleteMessagePopupListener(this));
		inboxTable.setComponentPopupMenu(popup);
		tabs.addTab("Inbox", table(inboxTable, buttons));
		tabs.addTab("Sent", table(sentTable, new JPanel()));
		tabs.addTab("Chats", table(chatsTable, new JPanel()));
		tabs.addTab("Log", table(logTable, new JPanel()));

		// Five rows of label and field pairs; the empty label fills the left cell of the last row
		// so that Save sits in the right column.
		JPanel account = new JPanel(new GridLayout(5, 2, 4, 4));
		account.add(new JLabel("Account number"));
		account.add(accountField);
		account.add(new JLabel("Identity"));
		account.add(identityField);
		account.add(new JLabel("Passphrase"));
		account.add(passphraseField);
		account.add(new JLabel("Tor address"));
		account.add(torAddressField);
		account.add(new JLabel());
		control(account, "Save", new SaveSettingsButtonRelay(this));
		JPanel accountTab = new JPanel(new BorderLayout());
		accountTab.add(account, BorderLayout.NORTH);
		tabs.addTab("Account", accountTab);
		add(tabs, BorderLayout.CENTER);
		setSize(640, 480);

		// execute only queues each worker on a background thread; the constructor returns without
		// waiting for cleanup or startup.
		new CleanupWorker(this).execute();
		new StartupWorker(this).execute();
		// The first refresh comes 60000 ms, that is one minute, after construction and repeats
		// every minute on the timer's thread.
		timer.schedule(new PeriodicRefreshTask(this), 60000L, 60000L);
	}

	public static void main(String[] args) {
		// The window is created on the event dispatch thread, through DesktopLauncher.
		EventQueue.invokeLater(new DesktopLauncher());
	}

	/** Adds a menu item with its relay to a menu or popup. */
	private static void item(Container menu, String text, ActionListener relay) {
		JMenuItem item = new JMenuItem(text);
		item.addActionListener(relay);
		menu.add(item);
	}

	/** Adds a button with its relay to a panel. */
	private static void control(JPanel panel, String text, ActionListener relay) {
		JButton button = new JButton(text);
		button.addActionListener(relay);
		panel.add(button);
	}

	/** A tab with the table in the middle and its buttons below it. */
	private static JPanel table(JTable table, JPanel buttons) {
		JPanel tab = new JPanel(new BorderLayout());
		tab.add(new JScrollPane(table), BorderLayout.CENTER);
		tab.add(buttons, BorderLayout.SOUTH);
		return tab;
	}

	/**
	 * Formats milliseconds since the epoch through a new TimestampFormatter on each call.
	 */
	private static String time(long millis) {
		TimestampFormatter formatter = new TimestampFormatter();
		formatter.setMillis(millis);
		return formatter.format();
	}

	/**
	 * The cast holds because every table model this class installs extends DefaultTableModel.
	 */
	private static void addRow(JTable table, Object... row) {
		((DefaultTableModel) table.getModel()).addRow(row);
	}

	/** True when a TCP connection to host:port opens within three seconds. */
	static boolean isTorRunning(String address) {
		try (Socket socket = new Socket()) {
			int colon = address.lastIndexOf(':');
			socket.connect(new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))), 3000);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	void showBusy() {
		busyLabel.setText("BUSY");
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	void hideBusy() {
		busyLabel.setText(" ");
		setCursor(Cursor.getDefaultCursor());
	}

	/**
	 * Logs the text to the Log table first, then shows a modal warning whose title ends with the
	 * account number.
	 */
	void showAlert(String text) {
		addRow(logTable, time(System.currentTimeMillis()), text);
		JOptionPane.showMessageDialog(this, text, TITLE + accountId, JOptionPane.WARNING_MESSAGE);
	}

	void showMessage(String text) {
		addRow(logTable, time(System.currentTimeMillis()), text);
		JOptionPane.showMessageDialog(this, text, TITLE + accountId, JOptionPane.INFORMATION_MESSAGE);
	}

	static void setSending(boolean value) {
		sending = value;
	}

	// Menu Account

	void saveSettingsItemActionPerformed(ActionEvent evt) {
		new SaveSettingsWorker(this).execute();
	}

	/**
	 * Reads the passphrase and identity from the fields into the statics before the check. The
	 * account is checked from the saved static, so a number typed but not saved still counts as
	 * empty.
	 */
	void generateKeysItemActionPerformed(ActionEvent evt) {
		passphrase = new String(passphraseField.getPassword());
		keyIdentity = identityField.getText();
		if (accountId.isEmpty() || passphrase.isEmpty()) {
			showAlert("SAVE THE ACCOUNT NUMBER AND ENTER A PASSPHRASE FIRST.");
		} else {
			new PgpKeyGenerationWorker(this).execute();
		}
	}

	/**
	 * The key is read on a worker, from the passphrase stored here.
	 */
	void unlockKeyItemActionPerformed(ActionEvent evt) {
		passphrase = new String(passphraseField.getPassword());
		if (passphrase.isEmpty()) {
			showAlert("ENTER THE PASSPHRASE FIRST.");
		} else {
			new UnlockKeyWorker(this).execute();
		}
	}

	/**
	 * Deletes the temporary files before the JVM exits.
	 */
	static void exitItemActionPerformed(SafecallScsDesktop desktop, ActionEvent evt) {
		desktop.cleanUp();
		System.exit(0);
	}

	// Menu Contacts

	static void addContactItemActionPerformed(SafecallScsDesktop desktop, ActionEvent evt) {
		desktop.addContact();
	}

	static void removeContactItemActionPerformed(SafecallScsDesktop desktop, ActionEvent evt) {
		desktop.removeContact();
	}

	static void reloadContactsItemActionPerformed(SafecallScsDesktop desktop, ActionEvent evt) {
		new LoadContactsWorker(desktop).execute();
	}

	// Menu Send

	static void talkItemActionPerformed(SafecallScsDesktop desktop, ActionEvent evt) {
		desktop.talk();
	}

	static void chatItemActionPerformed(SafecallScsDesktop desktop, ActionEvent evt) {
		desktop.chat();
	}

	static void fileItemActionPerformed(SafecallScsDesktop desktop, ActionEvent evt) {
		desktop.file();
	}

	// Menu Messages

	static void checkInboxItemActionPerformed(SafecallScsDesktop desktop, ActionEvent evt) {
		new CheckInboxWorker(desktop).execute();
	}

	static void openMessageItemActionPerformed(SafecallScsDesktop desktop, ActionEvent evt) {
		new OpenMessageWorker(desktop).execute();
	}

	static void deleteMessageItemActionPerformed(SafecallScsDesktop desktop, ActionEvent evt) {
		desktop.deleteMessage();
	}

	/**
	 * Pressing Enter in the number field acts like the Talk button: the first press starts
	 * recording, the second sends.
	 */
	static void numberFieldKeyPressed(SafecallScsDesktop desktop, KeyEvent evt) {
		if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
			desktop.talk();
		}
	}

	// Menu Tor and Help

	static void useTorItemActionPerformed(SafecallScsDesktop desktop, ActionEvent evt) {
		// Takes the checkbox state and saves all the settings, not just the Tor flag.
		useTor = desktop.torItem.isSelected();
		new SaveSettingsWorker(desktop).execute();
	}

	static void checkConnectionItemActionPerformed(SafecallScsDesktop desktop, ActionEvent evt) {
		new AntennaWorker(desktop).execute();
	}

	static void aboutItemActionPerformed(SafecallScsDesktop desktop, ActionEvent evt) {
		desktop.showMessage("SCS PGP DESKTOP SENDS END-TO-END ENCRYPTED TALK, CHAT AND FILES BETWEEN ACCOUNT NUMBERS.");
	}

	// Buttons of the tabs

	static void talkButtonActionPerformed(SafecallScsDesktop desktop, ActionEvent evt) {
		desktop.talk();
	}

	static void chatButtonActionPerformed(SafecallScsDesktop desktop, ActionEvent evt) {
		desktop.chat();
	}

	static void fileButtonActionPerformed(SafecallScsDesktop desktop, ActionEvent evt) {
		desktop.file();
	}

	static void addContactButtonActionPerformed(SafecallScsDesktop desktop, ActionEvent evt) {
		desktop.addContact();
	}

	static void removeContactButtonActionPerformed(SafecallScsDesktop desktop, ActionEvent evt) {
		desktop.removeContact();
	}

	static void checkInboxButtonActionPerformed(SafecallScsDesktop desktop, ActionEvent evt) {
		new CheckInboxWorker(desktop).execute();
	}

	static void openMessageButtonActionPerformed(SafecallScsDesktop desktop, ActionEvent evt) {
		new OpenMessageWorker(desktop).execute();
	}

	static void deleteMessageButtonActionPerformed(SafecallScsDesktop desktop, ActionEvent evt) {
		desktop.deleteMessage();
	}

	static void saveSettingsButtonActionPerformed(SafecallScsDesktop desktop, ActionEvent evt) {
		new SaveSettingsWorker(desktop).execute();
	}

	// Keypad

	void keypad1ActionPerformed(ActionEvent evt) {
		numberField.setText(numberField.getText() + "1");
	}

	void keypad2ActionPerformed(ActionEvent evt) {
		numberField.setText(numberField.getText() + "2");
	}

	void keypad3ActionPerformed(ActionEvent evt) {
		numberField.setText(numberField.getText() + "3");
	}

	void keypad4ActionPerformed(ActionEvent evt) {
		numberField.setText(numberField.getText() + "4");
	}

	void keypad5ActionPerformed(ActionEvent evt) {
		numberField.setText(numberField.getText() + "5");
	}

	void keypad6ActionPerformed(ActionEvent evt) {
		numberField.setText(numberField.getText() + "6");
	}

	void keypad7ActionPerformed(ActionEvent evt) {
		numberField.setText(numberField.getText() + "7");
	}

	void keypad8ActionPerformed(ActionEvent evt) {
		numberField.setText(numberField.getText() + "8");
	}

	void keypad9ActionPerformed(ActionEvent evt) {
		numberField.setText(numberField.getText() + "9");
	}

	void keypad0ActionPerformed(ActionEvent evt) {
		numberField.setText(numberField.getText() + "0");
	}

	void keypadClearActionPerformed(ActionEvent evt) {
		numberField.setText("");
	}

	/**
	 * An empty field stays empty, which avoids substring(0, -1); "123" becomes "12".
	 */
	void keypadBackspaceActionPerformed(ActionEvent evt) {
		String number = numberField.getText();
		numberField.setText(number.isEmpty() ? number : number.substring(0, number.length() - 1));
	}

	// Popups of the Contacts and Inbox tables

	void dialContactPopupActionPerformed(ActionEvent evt) {
		dialSelectedContact();
	}

	/**
	 * dialSelectedContact first copies the contact's number into the number field, where
	 * readRecipient then reads it.
	 */
	void talkContactPopupActionPerformed(ActionEvent evt) {
		if (dialSelectedContact()) {
			talk();
		}
	}

	void chatContactPopupActionPerformed(ActionEvent evt) {
		if (dialSelectedContact()) {
			chat();
		}
	}

	void removeContactPopupActionPerformed(ActionEvent evt) {
		removeContact();
	}

	void openMessagePopupActionPerformed(ActionEvent evt) {
		new OpenMessageWorker(this).execute();
	}

	/**
	 * Copies the From column, index 1, into the number field and shows the Phone tab. Nothing is
	 * sent until the user presses Talk, Chat or File.
	 */
	void replyMessagePopupActionPerformed(ActionEvent evt) {
		int row = inboxTable.getSelectedRow();
		if (row < 0) {
			showAlert("SELECT A MESSAGE FIRST.");
		} else {
			numberField.setText(String.valueOf(inboxTable.getValueAt(row, 1)));
			tabs.setSelectedIndex(0);
		}
	}

	void deleteMessagePopupActionPerformed(ActionEvent evt) {
		deleteMessage();
	}

	/**
	 * Returns whether a contact was selected and its Number column, index 0, copied to the number
	 * field.
	 */
	private boolean dialSelectedContact() {
		int row = contactsTable.getSelectedRow();
		if (row < 0) {
			showAlert("SELECT A CONTACT FIRST.");
			return false;
		}
		numberField.setText(String.valueOf(contactsTable.getValueAt(row, 0)));
		return true;
	}

	/**
	 * The number must parse as a long, so "42" and "+42" pass and "4-2" is refused. It is stored
	 * as the trimmed text, not as the parsed value. contacts.json is rewritten after every change.
	 */
	private void addContact() {
		String number = numberField.getText().trim();
		try {
			Long.parseLong(number);
		} catch (NumberFormatException e) {
			showAlert("ENTER THE NUMBER OF THE CONTACT.");
			return;
		}
		addRow(contactsTable, number, nameField.getText().trim());
		nameField.setText("");
		new SaveContactsWorker(this).execute();
	}

	private void removeContact() {
		int row = contactsTable.getSelectedRow();
		if (row < 0) {
			showAlert("SELECT A CONTACT FIRST.");
		} else {
			((DefaultTableModel) contactsTable.getModel()).removeRow(row);
			new SaveContactsWorker(this).execute();
		}
	}

	/**
	 * The worker reads the table selection again when it runs.
	 */
	private void deleteMessage() {
		if (inboxTable.getSelectedRow() < 0) {
			showAlert("SELECT A MESSAGE FIRST.");
		} else if (ClientUtils.showConfirm("DELETE THE SELECTED MESSAGE?")) {
			new DeleteMessageWorker(this).execute();
		}
	}

	// The three sends

	/** Refuses while a send runs; else reads the recipient from the number field. */
	private boolean readRecipient() {
		if (sending) {
			showAlert("A MESSAGE IS BEING SENT. WAIT UNTIL IT HAS GONE.");
			return false;
		}
		try {
			recipientId = Long.parseLong(numberField.getText().trim());
		} catch (NumberFormatException e) {
			showAlert("ENTER THE NUMBER OF THE RECIPIENT.");
			return false;
		}
		recipientUuid = UUID.nameUUIDFromBytes(Long.toString(recipientId).getBytes());
		return true;
	}

	/**
	 * The recipient is checked on both presses, so if the number field is cleared or a send is
	 * running when the user presses Send, the alert shows and recording goes on.
	 */
	private void talk() {
		if (!readRecipient()) {
			return;
		}
		if (!recording) {
			try {
				// Fails when no capture line supports recordingFormat; recording then stays false
				// and the button is unchanged.
				recordingLine = AudioSystem.getTargetDataLine(recordingFormat);
			} catch (Exception e) {
				showAlert("NO MICROPHONE WAS FOUND.");
				return;
			}
			recording = true;
			recordingThread = new WavRecordingThread(this);
			recordingThread.start();
			talkButton.setText("Send");
			talkButton.setBackground(Color.RED);
		} else {
			recording = false;
			// Stops and closes the capture line; sendTalk later joins recordingThread before it
			// reads the WAV file.
			recordingLine.stop();
			recordingLine.close();
			talkButton.setText("Talk");
			talkButton.setBackground(Color.GREEN);
			new TalkSendWorker(this).execute();
		}
	}

	private void chat() {
		if (!readRecipient()) {
			return;
		}
		// Only a completely empty field is refused, so text made only of spaces is sent.
		if (chatField.getText().isEmpty()) {
			showAlert("ENTER THE TEXT OF THE CHAT MESSAGE.");
		} else {
			new ChatSendWorker(this).execute();
		}
	}

	private void file() {
		if (!readRecipient()) {
			return;
		}
		JFileChooser chooser = new JFileChooser();
		// Cancelling the chooser leaves chosenFile unchanged and sends nothing.
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			chosenFile = chooser.getSelectedFile();
			new FileSendWorker(this).execute();
		}
	}

	/**
	 * Records what is being sent in fields that processKey reads, then starts fetching the key.
	 */
	private void send(String kind, String fileName) {
		sendKind = kind;
		sendFileName = fileName;
		new KeyFetchWorker(this).execute();
	}

	void sendTalk() {
		try {
			// Blocks this worker thread until the recording thread ends, so the copy below reads a
			// finished file.
			recordingThread.join();
			ClientUtils.copyStream(new FileInputStream(recordingPath), new FileOutputStream(tempFilePath));
			send("talk", "");
		} catch (Exception e) {
			showAlert("THE RECORDING COULD NOT BE READ: " + e.getMessage());
		}
	}

	void sendChat() {
		// The text is read from the field before it is cleared, so the staged file holds the
		// message.
		ClientUtils.writeText(tempFilePath, chatField.getText());
		chatField.setText("");
		send("chat", "");
	}

	void sendFile() {
		try {
			ClientUtils.copyStream(new FileInputStream(chosenFile), new FileOutputStream(tempFilePath));
			send("file", chosenFile.getName());
		} catch (Exception e) {
			showAlert("THE FILE COULD NOT BE READ: " + e.getMessage());
		}
	}

	/** Encrypts inFile with the recipient's key in keyFile and posts it to the server. */
	void processKey(UUID uuid, String keyFile, File inFile) throws Exception {
		sending = true;
		talkButton.setEnabled(false);
		chatButton.setEnabled(false);
		talkButton.setBackground(Color.GRAY);
		chatButton.setBackground(Color.GRAY);
		talkButton.setText("Sending");
		// For inFile ".../outgoing.tmp" the encrypted copy is ".../outgoing.tmp.pgp".
		String encrypted = inFile + ".pgp";
		new PgpCrypto().encryptFile(inFile.getPath(), encrypted, keyFile);
		// For a chat to 42 the text is
		// [{"key":"contactid","value":"42"},{"key":"chat","value":"1"},{"key":"filename","value":""}].
		// JSONObject.quote escapes quotes and backslashes in the file name.
		String params = "[{\"key\":\"contactid\",\"value\":\"" + recipientId + "\"},{\"key\":\"" + sendKind
				+ "\",\"value\":\"1\"},{\"key\":\"filename\",\"value\":" + JSONObject.quote(sendFileName) + "}]";
		String reply = ClientUtils.postMultipart(accountId, server + "/send", params, encrypted);
		new File(encrypted).delete();
		// An empty reply from the server counts as a failed send; only a non-empty reply adds a
		// row to the Sent table.
		if (reply.isEmpty()) {
			showAlert("THE MESSAGE COULD NOT BE SENT. TRY AGAIN.");
		} else {
			addRow(sentTable, Long.toString(recipientId), sendKind, sendFileName, time(System.currentTimeMillis()));
		}
	}

	// The workers' steps

	/** Start: folders, provider, settings, then contacts, antenna and inbox. */
	void startUp() {
		// The Bouncy Castle provider must be registered before unlockKey asks for the "BC"
		// provider.
		new File(keyDirectory).mkdirs();
		Security.addProvider(new BouncyCastleProvider());
		String text = ClientUtils.readText(dataDir + "settings.json");
		// Empty text counts as no saved settings and leaves the defaults. Keys missing from the
		// JSON give empty strings and false, and a missing torAddress keeps the current one.
		if (!text.isEmpty()) {
			JSONObject settings = new JSONObject(text);
			accountId = settings.optString("account");
			keyIdentity = settings.optString("identity");
			useTor = settings.optBoolean("tor");
			torAddress = settings.optString("torAddress", torAddress);
			accountField.setText(accountId);
			identityField.setText(keyIdentity);
			torAddressField.setText(torAddress);
			torItem.setSelected(useTor);
			setTitle(TITLE + accountId);
		}
		// Runs on the startup worker's thread, so loading contacts, checking the antenna and
		// fetching the inbox all happen off the event thread.
		loadContacts();
		updateAntenna();
		checkInbox();
	}

	/** Unlock: reads the secret key with the passphrase into privateKey. */
	void unlockKey() {
		try (InputStream in = new FileInputStream(dataDir + keyFilePrefix + "sec.asc")) {
			PGPSecretKeyRingCollection keyRings = new PGPSecretKeyRingCollection(PGPUtil.getDecoderStream(in),
					new JcaKeyFingerprintCalculator());
			// Takes the first key ring in the file and its master secret key. A wrong passphrase
			// throws here, and the alert then replaces the inbox check.
			privateKey = ((PGPSecretKeyRing) keyRings.getKeyRings().next()).getSecretKey().extractPrivateKey(
					new JcePBESecretKeyDecryptorBuilder().setProvider("BC").build(passphrase.toCharArray()));
		} catch (Exception e) {
			showAlert("THE KEY COULD NOT BE UNLOCKED: " + e.getMessage());
			return;
		}
		showMessage("THE KEY IS UNLOCKED.");
		checkInbox();
	}

	/** Reads contacts.json into the Contacts table. */
	void loadContacts() {
		String text = ClientUtils.readText(dataDir + "contacts.json");
		// A missing or empty contacts.json becomes "[]", which gives zero rows. An entry without
		// number or name makes getString throw.
		JSONArray contacts = new JSONArray(text.isEmpty() ? "[]" : text);
		Object[][] rows = new Object[contacts.length()][];
		for (int i = 0; i < rows.length; i++) {
			JSONObject contact = contacts.getJSONObject(i);
			rows[i] = new Object[] {contact.getString("number"), contact.getString("name")};
		}
		// Replacing the model drops the current selection.
		contactsTable.setModel(new ContactsTableModel(this, rows, CONTACT_COLUMNS));
	}

	/** Writes the Contacts table to contacts.json. */
	void saveContacts() {
		JSONArray contacts = new JSONArray();
		// Rows are written in table order, as the text the table holds.
		for (int i = 0; i < contactsTable.getRowCount(); i++) {
			contacts.put(new JSONObject().put("number", contactsTable.getValueAt(i, 0))
					.put("name", contactsTable.getValueAt(i, 1)));
		}
		ClientUtils.writeText(dataDir + "contacts.json", contacts.toString());
	}

	/** Reads the inbox from the server into the Inbox table; no answer leaves it as it is. */
	void checkInbox() {
		// With no account, a failed fetch or an empty answer, the current Inbox model is kept as
		// it is.
		if (accountId.isEmpty()) {
			return;
		}
		String text;
		try {
			text = ClientUtils.fetchLines(accountId, server + "/inbox");
		} catch (Exception e) {
			return;
		}
		if (text.isEmpty()) {
			return;
		}
		JSONArray messages = new JSONArray(text);
		Object[][] rows = new Object[messages.length()][];
		for (int i = 0; i < rows.length; i++) {
			JSONObject message = messages.getJSONObject(i);
			// For {"talk":"0","chat":"1"} the kind is "chat". If no kind field is "1" the kind
			// stays "", and openMessage then treats the message as a file.
			String kind = "";
			for (String each : KINDS) {
				if ("1".equals(message.optString(each))) {
					kind = each;
				}
			}
			rows[i] = new Object[] {message.getString("id"), message.getString("from"), kind,
					message.getString("filename"), time(Long.parseLong(message.getString("time")))};
		}
		inboxTable.setModel(new InboxTableModel(this, rows, INBOX_COLUMNS));
	}

	/** Opens the selected message: plays a talk, shows a chat, saves a file. */
	void openMessage() {
		int row = inboxTable.getSelectedRow();
		if (row < 0) {
			showAlert("SELECT A MESSAGE FIRST.");
			return;
		}
		// Every open uses the same two paths, so each message overwrites the last one's files.
		String encrypted = dataDir + "message.pgp";
		String plain = dataDir + "message.out";
		String kind = String.valueOf(inboxTable.getValueAt(row, 2));
		try {
			ClientUtils.downloadBinary(accountId, server + "/message?id=" + inboxTable.getValueAt(row, 0), encrypted);
			String error = new PgpCrypto().decryptFile(encrypted, plain, privateKey);
			// decryptFile reports failure by returning a non-empty error text rather than
			// throwing.
			if (error != null && !error.isEmpty()) {
				showAlert(error);
			} else if (kind.equals("talk")) {
				Clip clip = AudioSystem.getClip();
				clip.open(AudioSystem.getAudioInputStream(new File(plain)));
				clip.start();
			} else if (kind.equals("chat")) {
				addRow(chatsTable, inboxTable.getValueAt(row, 1), ClientUtils.readText(plain), inboxTable.getValueAt(row, 4));
			} else {
				File folder = new File(dataDir + "received");
				folder.mkdirs();
				// getName keeps only the last path part of the sender's name, so "a/b/c.txt" is
				// saved as received/c.txt. FileOutputStream replaces a file that already has that
				// name.
				File received = new File(folder, new File(String.valueOf(inboxTable.getValueAt(row, 3))).getName());
				ClientUtils.copyStream(new FileInputStream(plain), new FileOutputStream(received));
				showMessage("THE FILE WAS SAVED AS " + received);
			}
		} catch (Exception e) {
			showAlert("THE MESSAGE COULD NOT BE OPENED: " + e);
		}
		// The encrypted download is deleted whether or not opening worked; message.out stays until
		// cleanUp.
		new File(encrypted).delete();
	}

	/** Deletes the selected message on the server, then reloads the inbox. */
	void deleteSelectedMessage() {
		// The server's reply counts only as empty or not: an empty reply is a failure. The inbox
		// is reloaded either way.
		if (ClientUtils.postJson(accountId, server + "/delete", "{\"id\":\"" + inboxTable.getValueAt(inboxTable.getSelectedRow(), 0) + "\"}").isEmpty()) {
			showAlert("THE MESSAGE COULD NOT BE DELETED. TRY AGAIN.");
		}
		checkInbox();
	}

	/** The antenna: TOR DOWN, ONLINE or OFFLINE. */
	void updateAntenna() {
		// Tor is checked only when it is enabled. Otherwise the client is ONLINE if the inbox
		// request returns any text, and OFFLINE if it returns nothing or throws.
		if (useTor && !isTorRunning(torAddress)) {
			antennaLabel.setText("TOR DOWN");
			antennaLabel.setForeground(Color.RED);
			return;
		}
		boolean online;
		try {
			online = !ClientUtils.fetchLines(accountId, server + "/inbox").isEmpty();
		} catch (Exception e) {
			online = false;
		}
		antennaLabel.setText(online ? "ONLINE" : "OFFLINE");
		antennaLabel.setForeground(online ? Color.GREEN.darker() : Color.RED);
	}

	/** Saves the Account fields and the Tor item into the statics and settings.json. */
	void saveSettings() {
		// A blank account number is refused before any value is changed.
		if (accountField.getText().trim().isEmpty()) {
			showAlert("ENTER THE ACCOUNT NUMBER.");
			return;
		}
		accountId = accountField.getText().trim();
		keyIdentity = identityField.getText();
		passphrase = new String(passphraseField.getPassword());
		torAddress = torAddressField.getText().trim();
		useTor = torItem.isSelected();
		// The passphrase is kept in memory only; settings.json gets the account, identity, Tor
		// flag and Tor address.
		ClientUtils.writeText(dataDir + "settings.json", new JSONObject().put("account", accountId)
				.put("identity", keyIdentity).put("tor", useTor).put("torAddress", torAddress).toString());
		setTitle(TITLE + accountId);
	}

	/**
	 * The same antenna and inbox steps as the end of startUp, without reloading contacts.
	 */
	void refresh() {
		updateAntenna();
		checkInbox();
	}

	void refreshPeriodically() {
		// Hands the refresh to a worker, so the calling thread does not wait on the network.
		new RefreshWorker(this).execute();
	}

	/** Deletes what a run leaves behind. */
	void cleanUp() {
		// File.delete returns false for a file that does not exist, so calling this on a fresh run
		// is harmless.
		new File(tempFilePath).delete();
		new File(recordingPath).delete();
		new File(dataDir + "message.pgp").delete();
		new File(dataDir + "message.out").delete();
	}
}
