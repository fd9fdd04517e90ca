/*
 * Keeps the game's lasting data and hands out the GameView. The constructor loads every setting
 * from the record store "settings" into a Hashtable, then rebuilds the 17 high-score tables from
 * the settings "hs0" to "hs16". toState ranks a finished race's value and writes its table back
 * through setSetting. setSetting with save set rewrites the whole Hashtable to the store. startApp
 * creates the GameView only once, and destroyApp stops its threads. The text table is read lazily
 * on the first getText, and the static loaders turn resources into byte arrays.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The start: builds the game view once, keeps the text table, the settings (in RMS) and the 17
 * high-score tables.
 */
public class GameMidlet extends MIDlet
{
	/**
	 * toState gives every new entry this name, so every row it adds reads "Player".
	 */
	static final String PLAYER_NAME = "Player";
	static final int TABLE_SIZE = 5;

	public boolean soundEnabled;
	public boolean musicEnabled;
	public boolean vibrationEnabled;
	public boolean lightEnabled;
	public Displayable mainScreen;
	public Command centerCommand;

	// 0-7 race scores, higher first; 8-15 time-trial times in ms, lower first; 16 tour score
	public int[] levelCounts = new int[17];
	/**
	 * Rows 0 to levelCounts[t] - 1 are in use. Unused rows keep null and 0, so a table with two
	 * entries reads {4321, 1234, 0, 0, 0}.
	 */
	public String[][] levelNames = new String[17][TABLE_SIZE];
	public int[][] levelValues = new int[17][TABLE_SIZE];

	GameView gameView;
	Hashtable texts;
	Hashtable settings;

	public GameMidlet()
	{
		mainScreen = new Form("");
		centerCommand = new Command("", Command.OK, 0);
		mainScreen.addCommand(centerCommand);
		// This must run before the loop below, because getSetting reads the Hashtable that
		// loadSettings creates.
		loadSettings();
		for (int table = 0; table < levelCounts.length; table++) {
			String saved = getSetting("hs" + table);
			int start = 0;
			// A saved table is "name=value;" repeated, e.g. "Player=900;Player=700;" gives two
			// rows with 900 first. A table that was never saved reads as null, which leaves its
			// count at 0.
			while (saved != null && start < saved.length()) {
				int end = saved.indexOf(';', start);
				int split = saved.indexOf('=', start);
				int i = levelCounts[table]++;
				levelNames[table][i] = saved.substring(start, split);
				levelValues[table][i] = Integer.parseInt(saved.substring(split + 1, end));
				start = end + 1;
			}
		}
	}

	public void startApp()
	{
		// The view is built only on the first start, so later calls to startApp keep the running
		// game.
		if (gameView == null) {
			try {
				gameView = new GameView(this);
			} catch (IOException e) {
				// Without its view the game cannot run, so the MIDlet ends.
				notifyDestroyed();
				return;
			}
			// State 7 is the state the start test expects while the splash is loading.
			gameView.changeState(7);
		}
	}

	public void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
		// gameView is still null if startApp failed or never ran.
		if (gameView != null)
			gameView.stopThreads();
		notifyDestroyed();
	}

	/**
	 * The text table is the resource "/text.txt", one "id=text" line each, in UTF-8.
	 */
	public String getText(int id)
	{
		// The table is built once. If reading throws, the lines parsed so far are kept and the
		// file is not read again, because texts is already non-null.
		if (texts == null) {
			texts = new Hashtable();
			try {
				String table = new String(readAll(getClass().getResourceAsStream("/text.txt")), "UTF-8");
				int start = 0;
				while (start < table.length()) {
					int end = table.indexOf('\n', start);
					if (end == -1)
						end = table.length();
					String line = table.substring(start, end);
					// Drops the carriage return of CRLF line endings so that it does not end up in
					// the text.
					if (line.endsWith("\r"))
						line = line.substring(0, line.length() - 1);
					int split = line.indexOf('=');
					// split > 0 skips lines that have no '=' or an empty id. A non-numeric id
					// throws and ends the parse through the catch.
					if (split > 0)
						texts.put(new Integer(Integer.parseInt(line.substring(0, split))), line.substring(split + 1));
					start = end + 1;
				}
			} catch (Exception e) {
			}
		}
		String text = (String) texts.get(new Integer(id));
		// An id the table lacks, such as 7, gives "" instead of null.
		return text == null ? "" : text;
	}

	public String getSetting(String key)
	{
		// Returns null for a key that was never set.
		return (String) settings.get(key);
	}

	/** save writes all settings to the record store at once. */
	public void setSetting(String key, String value, boolean save)
	{
		settings.put(key, value);
		// With save false the value lives only in memory. The next call with save true still
		// stores it, because saveSettings writes the whole table.
		if (save)
			saveSettings();
	}

	void loadSettings()
	{
		settings = new Hashtable();
		try {
			RecordStore store = RecordStore.openRecordStore("settings", true);
			// A new or empty store leaves the settings empty.
			if (store.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				// Record 1 holds an int count followed by that many pairs of UTF key and value
				// strings.
				int count = in.readInt();
				for (int i = 0; i < count; i++)
					settings.put(in.readUTF(), in.readUTF());
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	void saveSettings()
	{
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(settings.size());
			for (Enumeration keys = settings.keys(); keys.hasMoreElements();) {
				String key = (String) keys.nextElement();
				out.writeUTF(key);
				out.writeUTF((String) settings.get(key));
			}
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("settings", true);
			// Once record 1 exists it is overwritten in place. The first save adds it instead, and
			// it gets id 1 in a fresh store.
			if (store.getNumRecords() > 0)
				store.setRecord(1, data, 0, data.length);
			else
				store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * When the race was won or finished and value ranks in the table of GameView.selectedLevel, it
	 * is recorded and 3 (show that table) is returned; otherwise 1 (main menu).
	 */
	public int toState(int value)
	{
		int table = GameView.selectedLevel;
		if (GameView.raceOutcome != 1)
			return 1;
		// Tables 8 to 15 hold times, so a lower value ranks higher.
		boolean lowerFirst = table >= 8 && table <= 15;
		int rank = 0;
		// rank counts the entries at least as good as value, so a tie goes below the older entry.
		// For example, 650 against {900, 700, 600, 500, 300} stops at rank 2.
		while (rank < levelCounts[table]
				&& (lowerFirst ? levelValues[table][rank] <= value : levelValues[table][rank] >= value))
			rank++;
		// A value ranked below the last of five rows is not recorded.
		if (rank >= TABLE_SIZE)
			return 1;
		// A full table keeps a count of 5, so the shift below pushes the last row out.
		if (levelCounts[table] < TABLE_SIZE)
			levelCounts[table]++;
		for (int i = levelCounts[table] - 1; i > rank; i--) {
			levelNames[table][i] = levelNames[table][i - 1];
			levelValues[table][i] = levelValues[table][i - 1];
		}
		levelNames[table][rank] = PLAYER_NAME;
		levelValues[table][rank] = value;
		// Re-encodes the whole table in the "name=value;" form that the constructor parses.
		StringBuffer saved = new StringBuffer();
		for (int i = 0; i < levelCounts[table]; i++)
			saved.append(levelNames[table][i]).append('=').append(levelValues[table][i]).append(';');
		setSetting("hs" + table, saved.toString(), true);
		return 3;
	}

	/** A MIDI phone: minus 3 it indexes GameView.mimeTypes. */
	public int getDeviceType()
	{
		return 3;
	}

	/** The raw resource "/_" + id in upper-case hex, or null. */
	public static byte[] loadResource(int id)
	{
		// For example, id 0x9A reads the resource "/_9A".
		return loadAudio("/_" + Integer.toHexString(id).toUpperCase());
	}

	/** The bytes of the resource at path, or null. */
	public static byte[] loadAudio(String path)
	{
		try {
			// A missing resource also ends here, because readAll throws when the stream is null.
			return readAll(GameMidlet.class.getResourceAsStream(path));
		} catch (IOException e) {
			return null;
		}
	}

	static byte[] readAll(InputStream in) throws IOException
	{
		// getResourceAsStream gives null for a missing resource, and this turns that into an
		// IOException.
		if (in == null)
			throw new IOException();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int n;
		// read returns -1 at the end of the stream, which ends the loop.
		while ((n = in.read(buffer)) > 0)
			out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}
}
