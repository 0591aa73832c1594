/*
 * Keeps the client's server connection and its local record storage. connect reads the host and
 * URL from a bundled setup file, opens a socket, loads saved names, settings and key codes from
 * RMS record stores into fields and RecordRef entries, then starts run on a new thread. Each send
 * method builds one packet in memory with writeHeader, appends a payload and hands it to
 * flushPacket, which adds a trailer byte and writes the packet to the shared output stream under a
 * lock. run reads incoming packets in a loop and routes each payload by kind, request id and code
 * to a waiting screen, a child screen, the map, the battle or a dialog. The save, load and clear
 * methods share the records list and recordStores, and they synchronize on recordStores.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so run can serve as the reader thread that connect starts. The constructor
 * publishes the object in instance, and the static helpers log through it.
 */
public final class NetworkClient implements Runnable {

	/**
	 * Set by the constructor; createImage, createTone and logError reach the live client through
	 * it.
	 */
	public static NetworkClient instance;
	/**
	 * Created in the constructor, so randomInt must not be called before an instance exists.
	 */
	private static Random random;
	public boolean ready = true;
	/**
	 * run sets this on entry and loops while it stays true; clearing it ends the loop after the
	 * current packet.
	 */
	public boolean running;
	/**
	 * RecordRef entries that locate each saved record by kind, record id, index and store
	 * position. Lookups take the first match, so when two entries share a kind and index the later
	 * one is never found.
	 */
	private Vector records = new Vector();
	/**
	 * Open record stores other than IDRSP, in the order they were listed or created. A RecordRef's
	 * storeIndex is a position in this vector, and the vector is also the lock for all record
	 * store work.
	 */
	private Vector recordStores;
	/**
	 * IDRSP, opened lazily by openIdStore; storeIndex -1 in a RecordRef refers to it.
	 */
	private RecordStore idStore;
	public String userName;
	public String password;
	/**
	 * Written after the header of session packets; -1 until something assigns it.
	 */
	public int sessionId;
	public String altName;
	public String altName2;
	/**
	 * Fourteen flags kept as kind 3 records and sent by sendSettings. Within this class, index 8
	 * enables optional logging, index 11 lets saveRecord add records to IDR stores, and index 13
	 * lets clearStores run when checkSetting is set.
	 */
	public boolean[] settings = new boolean[0x0e];
	/**
	 * run compares incoming packets against these codes; logCode and settingsCode are the codes
	 * logError and sendSettings send with.
	 */
	private int serverMessageCode = 0x00f00c;
	private int logCode = 0x00f011;
	private int chatPacketCode = 0x00f363;
	private int newMailCode = 0x00f3bf;
	private int messageCode = 0x00f279;
	private int playerListCode = 0x00f352;
	private int tradeCode = 0x00f27e;
	private int mapCode = 0x00f27f;
	private int settingsCode = 0x00f490;
	private int zoneCode = 0x00f4d7;
	private int friendCode = 0x00f501;
	public static int favoriteCode = 0x00f503;
	/**
	 * Wrapped chat lines; addChatLine trims the vector and locks on it.
	 */
	public Vector chatLines;
	/**
	 * Number of header bytes writeHeader emits (1 + 2 + 1 + 1 + 2 + 4 = 11), so the parity in
	 * flushPacket covers only the payload.
	 */
	private byte checksumStart;
	public String logTag;
	/**
	 * Set by the first logError call that has once set; nothing in this class clears it.
	 */
	private boolean logSent;
	/**
	 * Static, so the socket is shared by every instance; run closes it when its loop ends.
	 */
	public static SocketConnection socket;
	/**
	 * Every packet leaves through this stream while flushPacket holds its monitor, so packets sent
	 * from different threads do not interleave.
	 */
	private DataOutputStream out;
	private DataInputStream in;
	public String setupText;
	public String host;
	/**
	 * Maps a request id Byte to the Screen waiting for that reply. writeHeader adds entries; run
	 * removes one when a packet with that id arrives, or clears them all on code 0xf22b.
	 */
	private Hashtable pendingRequests;
	/**
	 * Last automatically assigned request id; writeHeader keeps the ids it hands out outside
	 * 0..31.
	 */
	private byte requestCounter;
	/**
	 * Seven-bit packet counter carried in the trailer byte. connect seeds it at random and
	 * flushPacket advances it modulo 128.
	 */
	private int sequence;
	/**
	 * Gates the dialog packets handled in the second dispatch of run's loop; all of them except
	 * the server message need it.
	 */
	public boolean inGame;

	/**
	 * Publishes this object as instance and seeds random, so it must run before randomInt or any
	 * static helper that logs. The settings set here stay in force unless a kind 3 record
	 * overrides them.
	 */
	public NetworkClient() {
		chatLines = new Vector();
		checksumStart = 11;
		logTag = "";
		instance = this;
		random = new Random();
		settings[0] = true;
		settings[1] = true;
		settings[2] = false;
		settings[3] = true;
		settings[4] = true;
		settings[5] = true;
		settings[6] = true;
		settings[7] = true;
		settings[8] = false;
		settings[9] = true;
		settings[10] = true;
		settings[11] = true;
		settings[12] = false;
		settings[13] = true;
		recordStores = new Vector();
		pendingRequests = new Hashtable();
		// -1 marks that no session has been assigned yet.
		sessionId = -1;
	}

	/**
	 * Throws if no NetworkClient has been constructed, because random is created by the
	 * constructor.
	 */
	public static int randomInt() {
		return random.nextInt();
	}

	/**
	 * Returns false and shows a message if the socket or its streams cannot be opened, or if the
	 * reader thread cannot start. Failures while loading images, the setup file or saved records
	 * are swallowed, and the defaults stay in place.
	 */
	public final boolean connect() {
		try {
			try {
				// A missing splash image only leaves the matching splash field unset.
				InputStream imageStream = getClass().getResourceAsStream("/p.png");
				MainCanvas.instance.splashScreen.progressImage = Image.createImage(imageStream);
				imageStream.close();
			} catch (Throwable ignored) {
			}
			try {
				InputStream imageStream = getClass().getResourceAsStream("/b.png");
				MainCanvas.instance.splashScreen.logoImage = Image.createImage(imageStream);
				imageStream.close();
			} catch (Throwable ignored) {
			}
			// Masking with 0x7f keeps the starting sequence in 0..127, the range flushPacket
			// maintains.
			sequence = randomInt() & 0x7f;
			StringBuffer setup = new StringBuffer();
			String url = null;
			try {
				// the first space-separated token is the host, the second the connection URL
				InputStream setupStream = getClass().getResourceAsStream("/setup.ini");
				StringBuffer token = new StringBuffer();
				int read;
				// Trace for the text "h u x": 'h' builds the token; the first space sets host to
				// "h" and resets the token; 'u' is appended; the second space sets url to "u" and,
				// because append is still true, is added to the token. Later spaces change
				// nothing, and the URL is taken only when a space follows it.
				while ((read = setupStream.read()) != -1) {
					boolean append = true;
					if (read == ' ' && host == null) {
						host = token.toString();
						token = new StringBuffer();
						append = false;
					} else if (read == ' ' && url == null) {
						url = token.toString();
					}
					if (append) {
						token.append((char) read);
					}
					// Every character, separators included, also goes into setupText.
					setup.append((char) read);
				}
				setupStream.close();
			} catch (Throwable ignored) {
			}
			setupText = setup.toString();
			// Opened read-write; both data streams below share this one socket.
			socket = (SocketConnection) Connector.open(url, Connector.READ_WRITE);
			in = ((InputConnection) socket).openDataInputStream();
			out = ((OutputConnection) socket).openDataOutputStream();
		} catch (Throwable throwable) {
			MainCanvas.instance.showMessage((new StringBuffer()).append("Cannot open connection to server:\n").append(throwable.toString()).toString(), true, null);
			return false;
		}
		try {
			// Opens or creates IDRSP before the listing. When the listing names it, the same
			// cached store is reused with storeIndex -1, so it never enters recordStores.
			openIdStore();
			String names[] = RecordStore.listRecordStores();
			if (names == null) {
				return true;
			}
			// Counts only stores other than IDRSP, so each storeIndex equals that store's position
			// in recordStores.
			short nextStoreIndex = 0;
			short i = 0;
			while (i < names.length) {
				RecordStore store;
				short storeIndex;
				if ("IDRSP".equals(names[i])) {
					store = openIdStore();
					storeIndex = -1;
				} else {
					store = RecordStore.openRecordStore(names[i], true);
					storeIndex = nextStoreIndex;
					nextStoreIndex++;
					recordStores.addElement(store);
				}
				int count = store.getNumRecords();
				// Record ids are read from 1 up to the store's record count.
				for (int id = 1; id <= count; id++) {
					byte record[];
					// getRecord gives null for a record that holds no data; such records and
					// zero-length ones are skipped.
					if ((record = store.getRecord(id)) == null || record.length <= 0) {
						continue;
					}
					int index = -1;
					byte kind = record[0];
					// The first byte of each record is its kind; names follow it as UTF-8.
					if (kind == 1) {
						userName = decodeString(record, 1, record.length - 1);
					} else if (kind == 8) {
						password = decodeString(record, 1, record.length - 1);
					} else if ((kind == 2 || kind == 4 || kind == 5) && record.length >= 3) {
						// Kinds 2, 4 and 5 only get a RecordRef with their big-endian index; their
						// contents stay in the store for loadRecord. For example, bytes 2, 0x01,
						// 0x02 give index 258.
						index = readShort(record, 1);
					} else if (kind == 3 && record.length > 3) {
						// An out-of-range setting index is still indexed as a RecordRef; only the
						// settings array is left untouched.
						if ((index = readShort(record, 1)) >= 0 && index < settings.length) {
							settings[index] = record[3] == 1;
						}
					} else if (kind == 6) {
						altName = decodeString(record, 1, record.length - 1);
					} else if (kind == 7) {
						altName2 = decodeString(record, 1, record.length - 1);
					} else if (kind == 9) {
						// loadKeyCodes ignores the record unless its length matches the key code
						// table exactly.
						loadKeyCodes(record, 1);
					} else {
						// Unknown kinds get no RecordRef, so later saves of that kind add a new record
						// instead of overwriting this one.
						continue;
					}
					// index stays -1 for the name and key code kinds, which matches the -1 their
					// savers pass.
					records.addElement(new RecordRef(kind, id, index, storeIndex));
				}
				i++;
			}
		} catch (Throwable ignored) {
		}
		try {
			(new Thread(this)).start();
			return true;
		} catch (Throwable throwable) {
			MainCanvas.instance.showMessage((new StringBuffer()).append("Cannot open connection to server:\n").append(throwable.toString()).toString(), true, null);
		}
		return false;
	}

	public final void saveName(byte kind, String name) {
		// A null name or one equal to the cached value returns early, so no record is rewritten.
		// Kinds other than 1, 6, 7 and 8 pass this check and are stored without changing any
		// field.
		if (name == null || kind == 8 && password != null && name.equals(password) || kind == 1 && userName != null && name.equals(userName) || kind == 6 && altName != null && name.equals(altName) || kind == 7 && altName2 != null && name.equals(altName2)) {
			return;
		}
		if (kind == 1) {
			userName = name;
		} else if (kind == 6) {
			altName = name;
		} else if (kind == 7) {
			altName2 = name;
		} else if (kind == 8) {
			password = name;
		}
		byte bytes[] = null;
		try {
			// UTF-8 is the encoding decodeString uses when connect reads these records back.
			bytes = name.getBytes("UTF-8");
		} catch (Throwable ignored) {
		}
		if (bytes == null) {
			return;
		}
		// Layout is the kind byte followed by the UTF-8 bytes; "ab" under kind 1 is stored as 1,
		// 'a', 'b'.
		byte record[] = new byte[bytes.length + 1];
		System.arraycopy(bytes, 0, record, 1, bytes.length);
		record[0] = kind;
		// The first RecordRef of this kind is overwritten in place. Without one, a new record is
		// appended to IDRSP.
		RecordRef ref = null;
		for (int i = 0; i < records.size(); i++) {
			RecordRef candidate;
			if ((candidate = (RecordRef) records.elementAt(i)).kind != kind) {
				continue;
			}
			ref = candidate;
			break;
		}
		// Index -1 with useIdStore sends a new name record to IDRSP; prefixKind is false because
		// the record already starts with its kind.
		saveRecord(ref, record, kind, -1, false, true);
	}

	/**
	 * Stores MainCanvas.instance.keyCodes as one kind 9 record, overwriting the first one found;
	 * without one, a new record goes to IDRSP.
	 */
	public final void saveKeyCodes() {
		RecordRef ref = null;
		for (int i = 0; i < records.size(); i++) {
			RecordRef candidate;
			if ((candidate = (RecordRef) records.elementAt(i)).kind != 9) {
				continue;
			}
			ref = candidate;
			break;
		}
		byte record[];
		(record = new byte[1 + MainCanvas.instance.keyCodes.length * 4])[0] = 9;
		for (int j = 0; j < MainCanvas.instance.keyCodes.length; j++) {
			int keyCode = MainCanvas.instance.keyCodes[j];
			// Big-endian, matching readInt; key code 0x01020304 becomes bytes 1, 2, 3, 4.
			record[1 + j * 4] = (byte) ((keyCode & 0xff000000) >> 24);
			record[2 + j * 4] = (byte) ((keyCode & 0xff0000) >> 16);
			record[3 + j * 4] = (byte) ((keyCode & 0xff00) >> 8);
			record[4 + j * 4] = (byte) (keyCode & 0xff);
		}
		saveRecord(ref, record, (byte) 9, -1, false, true);
	}

	/**
	 * The record is written even when index is out of range for settings; only the in-memory flag is
	 * guarded.
	 */
	public final void setSetting(boolean enabled, int index) {
		// The RecordRef must match both kind 3 and this index, so each setting has its own record.
		if (index >= 0 && index < settings.length) {
			settings[index] = enabled;
		}
		RecordRef ref = null;
		for (int i = 0; i < records.size(); i++) {
			RecordRef candidate;
			if ((candidate = (RecordRef) records.elementAt(i)).kind != 3 || candidate.index != index) {
				continue;
			}
			ref = candidate;
			break;
		}
		byte record[];
		(record = new byte[4])[0] = 3;
		// The index is written as a big-endian short, which connect reads back with readShort;
		// index 11 gives bytes 0, 11.
		record[1] = (byte) ((index & 0xff00) >> 8);
		record[2] = (byte) (index & 0xff);
		record[3] = enabled ? (byte) 1 : (byte) 0;
		saveRecord(ref, record, (byte) 3, index, false, true);
	}

	/**
	 * Returns null when no RecordRef matches kind and index, when its store is gone, or when the read
	 * fails.
	 */
	public final byte[] loadRecord(byte kind, int index) {
		byte record[] = null;
		// Takes the lock on recordStores so a concurrent clearStores cannot close or delete the
		// store during the read.
		synchronized (recordStores) {
			RecordRef ref = null;
			for (int j = 0; j < records.size(); j++) {
				RecordRef candidate;
				if ((candidate = (RecordRef) records.elementAt(j)).kind != kind || candidate.index != index) {
					continue;
				}
				ref = candidate;
				break;
			}
			RecordStore store;
			// recordStore returns null for a storeIndex that is no longer in recordStores, and the
			// result is then null.
			if (ref != null && (store = recordStore(ref.storeIndex)) != null) {
				try {
					record = store.getRecord(ref.recordId);
				} catch (Throwable ignored) {
				}
			}
			return record;
		}
	}

	/**
	 * An existing RecordRef is overwritten in its own store. Otherwise a record is added, but only for
	 * IDRSP or when settings[11] allows the IDR stores. Any failure wipes the IDR stores, subject
	 * to settings[13].
	 */
	public final void saveRecord(RecordRef ref, byte data[], byte kind, int index, boolean prefixKind, boolean useIdStore) {
		// Every write holds the recordStores lock that loadRecord and clearStores also take.
		synchronized (recordStores) {
			try {
				if (ref != null) {
					RecordStore store;
					if ((store = recordStore(ref.storeIndex)) != null) {
						// Overwriting keeps the record id, so the RecordRef stays valid; if the
						// store is gone, nothing is written.
						store.setRecord(ref.recordId, data, 0, data.length);
					}
				} else if (useIdStore || settings[0xb]) {
					RecordStore store;
					// Each add needs the data plus 0x400 (1024) bytes of headroom inside a
					// 20480-byte budget, so data longer than 19456 bytes is never added.
					if ((store = useIdStore ? openIdStore() : openWritableStore(false)) != null && data.length + 0x400 <= 20480) {
						if (store.getSizeAvailable() < data.length + 0x400) {
							// With more than 25 stores and settings[13] on, the IDR stores are
							// wiped to free space and the target store is reopened; otherwise the
							// write is dropped.
							if (recordStores.size() > 25 && settings[13]) {
								clearStores(false, true);
								store = useIdStore ? openIdStore() : openWritableStore(false);
							} else {
								return;
							}
						}
						// Worked limit: a store holding 19000 bytes cannot take 500 more, since
						// 19000 + 500 + 1024 = 20524 > 20480. A fresh IDR store is opened instead,
						// unless the current store holds no records, in which case the write is
						// dropped.
						if (store.getSize() + data.length + 0x400 > 20480) {
							if (store.getNumRecords() <= 0) {
								return;
							}
							if ((store = openWritableStore(true)) == null || store.getSize() + data.length + 0x400 > 20480 || store.getSizeAvailable() < data.length + 0x400) {
								return;
							}
						}
						// Prepends the kind byte for callers whose data does not already start
						// with it.
						if (prefixKind) {
							byte prefixed[] = new byte[data.length + 1];
							System.arraycopy(data, 0, prefixed, 1, data.length);
							prefixed[0] = kind;
							data = prefixed;
						}
						int recordId = store.addRecord(data, 0, data.length);
						// The new RecordRef's storeIndex is -1 when useIdStore is set, and
						// otherwise the last position in recordStores.
						records.addElement(new RecordRef(kind, recordId, index, useIdStore ? -1 : recordStores.size() - 1));
					}
				}
			} catch (Throwable throwable) {
				// Any failure falls back to clearStores, which does nothing unless settings[13] is
				// on.
				clearStores(false, true);
			}
		}
	}

	private RecordStore openIdStore() {
		// Caches IDRSP; if opening fails, null is returned and the next call tries again.
		if (idStore == null) {
			try {
				idStore = RecordStore.openRecordStore("IDRSP", true);
			} catch (Throwable ignored) {
			}
		}
		return idStore;
	}

	private RecordStore recordStore(int storeIndex) {
		// -1 maps to IDRSP and in-range values to recordStores; anything else gives null.
		if (storeIndex == -1) {
			return openIdStore();
		}
		if (storeIndex >= 0 && storeIndex < recordStores.size()) {
			return (RecordStore) recordStores.elementAt(storeIndex);
		}
		return null;
	}

	private RecordStore openWritableStore(boolean createNew) throws Exception {
		RecordStore store;
		// Without createNew, the newest store in recordStores is reused. Otherwise, or when there
		// is none, a store named IDR plus the current count is opened or created and appended;
		// with two stores that is IDR2 at position 2.
		if (recordStores.size() > 0 && !createNew) {
			store = recordStore(recordStores.size() - 1);
		} else {
			store = RecordStore.openRecordStore((new StringBuffer()).append("IDR").append(Integer.toString(recordStores.size())).toString(), true);
			recordStores.addElement(store);
		}
		return store;
	}

	/**
	 * IDR stores are always deleted. IDRSP and the cached names are deleted only when all is set.
	 * RecordRefs are pruned to match, so no RecordRef points at a deleted store.
	 */
	public final void clearStores(boolean all, boolean checkSetting) {
		if (checkSetting && !settings[13]) {
			return;
		}
		synchronized (recordStores) {
			try {
				// Walks backwards so removeElementAt does not shift stores not yet visited. Each
				// entry in recordStores is deleted, which after connect includes every listed
				// store other than IDRSP.
				for (int i = recordStores.size() - 1; i >= 0; i--) {
					RecordStore store;
					if ((store = recordStore(i)) != null) {
						String name = store.getName();
						store.closeRecordStore();
						RecordStore.deleteRecordStore(name);
						recordStores.removeElementAt(i);
					}
				}
				// IDRSP goes only when all is set; idStore is nulled so openIdStore recreates it
				// on the next use.
				if (all && idStore != null) {
					idStore.closeRecordStore();
					idStore = null;
					RecordStore.deleteRecordStore("IDRSP");
				}
			} catch (Throwable ignored) {
			}
			// Runs even if a deletion threw, so the cached names and RecordRefs are reset either
			// way.
			if (all) {
				userName = null;
				altName = null;
				password = null;
				altName2 = null;
			}
			for (int j = records.size() - 1; j >= 0; j--) {
				RecordRef ref = (RecordRef) records.elementAt(j);
				if (all || ref.storeIndex != -1) {
					records.removeElementAt(j);
				}
			}
		}
	}

	private void writeHeader(DataOutputStream stream, int length, byte requestId, int code, Screen screen) throws Exception {
		// Emits the 11-byte header: a zero byte, short 1, byte 2, the request id, the code and the
		// payload length. Callers must compute that length to match the bytes they write after it.
		stream.writeByte(0);
		stream.writeShort(1);
		stream.writeByte(2);
		// request ids handed out here stay at 32 or above
		if (requestId == 0) {
			requestCounter++;
			// As a byte, the counter runs 32..127, wraps to -128 and climbs through the negatives;
			// when it reaches 0 it jumps back to 32.
			if (requestCounter >= 0 && requestCounter < 32) {
				requestCounter = 32;
			}
			requestId = requestCounter;
		}
		// With a screen, run routes the reply carrying this id to it; a later request that reuses
		// the id replaces the entry.
		if (screen != null) {
			pendingRequests.put(new Byte(requestId), screen);
		}
		stream.writeByte(requestId);
		stream.writeShort(code);
		stream.writeInt(length);
	}

	private void flushPacket(DataOutputStream stream, ByteArrayOutputStream buffer) throws Exception {
		// Holding the out monitor keeps each packet's bytes and its sequence number together when
		// several threads send.
		synchronized (out) {
			int sum = 0;
			byte packet[] = buffer.toByteArray();
			// Sums the signed payload bytes past the header; payload bytes 3 and -2 give a sum of
			// 1.
			for (int j = checksumStart; j < packet.length; j++) {
				sum += packet[j];
			}

			// trailing byte: sequence number in the upper bits, payload sum parity in the lowest bit
			int trailer = sequence << 1;
			// Math.abs covers negative sums, whose remainder is -1; with sequence 5 and an odd sum
			// the trailer is 5 << 1 | 1 = 11.
			if (Math.abs(sum % 2) != 0) {
				trailer |= 1;
			}
			stream.writeByte(trailer);
			stream.flush();
			// The stream wraps buffer, so the trailer written through it is already in buffer when
			// this second copy is taken.
			byte bytes[] = buffer.toByteArray();
			buffer.close();
			stream.close();
			out.write(bytes);
			out.flush();
			MainCanvas.instance.bytesSent += bytes.length;
			sequence++;
			// Masking keeps sequence within 0..127, so 127 is followed by 0.
			sequence &= 0x7f;
		}
	}

	/**
	 * With optional set, nothing is sent unless settings[8] is on. With once set, only the first
	 * such call ever sends, because logSent is never cleared here.
	 */
	public final void logError(String tag, String detail, Throwable throwable, boolean optional, boolean once) {
		if (optional && !settings[8]) {
			return;
		}
		if (once) {
			if (logSent) {
				return;
			}
			logSent = true;
		}
		Screen screen;
		// screenId is 0 when no screen is showing.
		int screenId = (screen = MainCanvas.instance.getCurrentScreen()) == null ? 0 : screen.dataId;
		String message = throwable == null ? "" : throwable.toString();
		// Without a throwable, the detail becomes the message and is left out of the location.
		if (detail != null && throwable == null) {
			message = detail;
			detail = null;
		}
		// The location is the host and a colon, then the screen's cursorIndex, firstVisibleIndex,
		// selectedRow and scrollOffset joined by colons; host "h" and values 3, 0, 2, 5 give
		// "h:3:0:2:5".
		String location = (new StringBuffer()).append(instance.host == null ? "" : (new StringBuffer()).append(instance.host).append(":").toString()).append(screen == null ? "" : (new StringBuffer()).append(String.valueOf(screen.cursorIndex)).append(":").append(String.valueOf(screen.firstVisibleIndex)).append(":").append(String.valueOf(screen.selectedRow)).append(":").append(String.valueOf(screen.scrollOffset)).toString()).toString();
		// Any remaining detail is put in front, so detail "x" gives "x:h:3:0:2:5".
		location = detail == null || detail.length() == 0 ? location : (new StringBuffer()).append(detail).append(":").append(location).toString();
		// Sent with the session id, the screen id and five NUL-terminated strings; extra -1 adds
		// no trailing short.
		sendStringsWithId(null, logCode, screenId, new String[]{
			MainCanvas.instance.platform, userName, (new StringBuffer()).append(tag).append(logTag).toString(), location, message
		}, true, -1);
	}

	public final void sendSettings() {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(buffer);
			// The payload is one byte per flag, 1 or 0, so its length equals settings.length.
			writeHeader(stream, settings.length, (byte) 0, settingsCode, null);
			for (int i = 0; i < settings.length; i++) {
				stream.writeByte(settings[i] ? 1 : 0);
			}

			flushPacket(stream, buffer);
		} catch (Throwable throwable) {
			MainCanvas.instance.reportError(throwable);
		}
	}

	/**
	 * Writes the items with flag 0, then flaggedItems with flag 1, all in one packet.
	 */
	public final void sendPlayerLists(Screen screen, int code, Vector items, Vector flaggedItems) {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(buffer);
			// Length is 5 + 5 per entry: the session int and a marker byte, then an int and a flag
			// byte for each entry. Two items and one flagged item give 5 + 15 = 20.
			writeHeader(stream, 5 + (items.size() + flaggedItems.size()) * 5, (byte) 0, code, screen);
			stream.writeInt(sessionId);
			stream.writeByte(1);
			for (int j = 0; j < items.size(); j++) {
				stream.writeInt(((ItemEntry) items.elementAt(j)).value);
				stream.writeByte(0);
			}

			for (int k = 0; k < flaggedItems.size(); k++) {
				stream.writeInt(((ItemEntry) flaggedItems.elementAt(k)).value);
				stream.writeByte(1);
			}

			flushPacket(stream, buffer);
		} catch (Throwable throwable) {
			MainCanvas.instance.reportError(throwable);
		}
	}

	/**
	 * Each string is sent as UTF-8 followed by a NUL, and a null string as just the NUL; {"ab",
	 * null} gives 'a', 'b', 0, 0 with length 4. A null array sends an empty payload.
	 */
	public final void sendStrings(Screen screen, int code, String strings[], boolean withSession) {
		try {
			int length = 0;
			byte payload[] = null;
			if (strings != null) {
				// The first pass only sizes the payload, so the header length is known before
				// anything is written.
				for (int i = 0; i < strings.length; i++) {
					if (strings[i] != null) {
						length += strings[i].getBytes("UTF-8").length;
					}
					length++;
				}

				payload = new byte[length];
				length = 0;
				for (int i = 0; i < strings.length; i++) {
					if (strings[i] != null) {
						byte bytes[] = strings[i].getBytes("UTF-8");
						System.arraycopy(bytes, 0, payload, length, bytes.length);
						length += bytes.length;
					}
					payload[length] = 0;
					length++;
				}

			}
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(buffer);
			// The session int sits between header and payload and adds 4 to the declared length.
			if (withSession) {
				writeHeader(stream, length + 4, (byte) 0, code, screen);
				stream.writeInt(sessionId);
			} else {
				writeHeader(stream, length, (byte) 0, code, screen);
			}
			if (payload != null) {
				stream.write(payload);
			}
			flushPacket(stream, buffer);
		} catch (Throwable throwable) {
			MainCanvas.instance.reportError(throwable);
		}
	}

	/**
	 * The body order is the optional session, the id, the NUL-terminated strings, then extra as a
	 * short unless extra is -1; a value of -1 therefore cannot be sent as extra.
	 */
	public final void sendStringsWithId(Screen screen, int code, int id, String strings[], boolean withSession, int extra) {
		try {
			int length = 0;
			byte payload[] = null;
			if (strings != null) {
				for (int i = 0; i < strings.length; i++) {
					if (strings[i] != null) {
						length += strings[i].getBytes("UTF-8").length;
					}
					length++;
				}

				payload = new byte[length];
				length = 0;
				for (int i = 0; i < strings.length; i++) {
					if (strings[i] != null) {
						byte bytes[] = strings[i].getBytes("UTF-8");
						System.arraycopy(bytes, 0, payload, length, bytes.length);
						length += bytes.length;
					}
					payload[length] = 0;
					length++;
				}

			}
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(buffer);
			if (withSession) {
				// 8 covers the session plus the id, and the extra short adds 2; strings totalling
				// 5 bytes with an extra give length 15.
				writeHeader(stream, length + 8 + (extra != -1 ? 2 : 0), (byte) 0, code, screen);
				stream.writeInt(sessionId);
			} else {
				// 4 bytes cover the id, plus 2 when extra is present.
				writeHeader(stream, length + 4 + (extra != -1 ? 2 : 0), (byte) 0, code, screen);
			}
			stream.writeInt(id);
			if (payload != null) {
				stream.write(payload);
			}
			if (extra != -1) {
				stream.writeShort(extra);
			}
			flushPacket(stream, buffer);
		} catch (Throwable throwable) {
			MainCanvas.instance.reportError(throwable);
		}
	}

	public final void sendItemList(Screen screen, int code, Vector items) {
		// Each item takes 12 bytes: its value, then the values of its primary entries for 38 and
		// 39, or 0 when an entry is absent. A null vector sends an empty payload.
		int count = items == null ? 0 : items.size();
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(buffer);
			writeHeader(stream, count * 12, (byte) 0, code, screen);
			for (int k = 0; k < count; k++) {
				ItemSpec item = (ItemSpec) items.elementAt(k);
				stream.writeInt(item.value);
				ItemBase entry = item.findPrimary(38);
				stream.writeInt(entry == null ? 0 : entry.value);
				entry = item.findPrimary(39);
				stream.writeInt(entry == null ? 0 : entry.value);
			}

			flushPacket(stream, buffer);
		} catch (Throwable throwable) {
			MainCanvas.instance.reportError(throwable);
		}
	}

	public final void sendFlagValue(Screen screen, int code, int value, boolean asInt) {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(buffer);
			// asInt picks a 4-byte int or a 2-byte short body; the short keeps only the low 16
			// bits of value.
			if (asInt) {
				writeHeader(stream, 4, (byte) 0, code, screen);
				stream.writeInt(value);
			} else {
				writeHeader(stream, 2, (byte) 0, code, screen);
				stream.writeShort(value);
			}
			flushPacket(stream, buffer);
		} catch (Throwable throwable) {
			MainCanvas.instance.reportError(throwable);
		}
	}

	public final void sendByteValue(Screen screen, int code, int value, byte extra) {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(buffer);
			// The body is a 4-byte int and one byte, matching the declared length of 5.
			writeHeader(stream, 5, (byte) 0, code, screen);
			stream.writeInt(value);
			stream.writeByte(extra);
			flushPacket(stream, buffer);
		} catch (Throwable throwable) {
			MainCanvas.instance.reportError(throwable);
		}
	}

	public final void sendIntsAndByte(Screen screen, int code, int first, int second, byte extra) {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(buffer);
			// Nine bytes: two ints and a byte.
			writeHeader(stream, 9, (byte) 0, code, screen);
			stream.writeInt(first);
			stream.writeInt(second);
			stream.writeByte(extra);
			flushPacket(stream, buffer);
		} catch (Throwable throwable) {
			MainCanvas.instance.reportError(throwable);
		}
	}

	public final void sendNamedText(Screen screen, int code, int first, int second, String text) {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(buffer);
			// The body is two ints, the UTF-8 text and a NUL, hence bytes.length + 9; a null text
			// throws and goes to reportError.
			byte bytes[] = text.getBytes("UTF-8");
			writeHeader(stream, bytes.length + 9, (byte) 0, code, screen);
			stream.writeInt(first);
			stream.writeInt(second);
			stream.write(bytes);
			stream.writeByte(0);
			flushPacket(stream, buffer);
		} catch (Throwable throwable) {
			MainCanvas.instance.reportError(throwable);
		}
	}

	public final void sendItemStats(Screen screen, int code, ItemSpec item) {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(buffer);
			// 12 bytes cover the id, primaryPoints and the two count shorts. Each primary entry is 6
			// bytes and each option 7 (with the checked byte). A null entry is skipped but still
			// counted.
			writeHeader(stream, item.countPrimary() * 6 + item.countOptions() * 7 + 12, (byte) 0, code, screen);
			stream.writeInt(item.value);
			stream.writeInt(item.primaryPoints);
			stream.writeShort(item.countPrimary());
			for (int j = 0; j < item.countPrimary(); j++) {
				NumberedItem entry;
				if ((entry = item.getPrimary(j)) == null) {
					continue;
				}
				stream.writeShort(entry.number);
				stream.writeInt(entry.value);
			}

			stream.writeShort(item.countOptions());
			// Each option also carries its checked flag as 1 or 0 after its value.
			for (int k = 0; k < item.countOptions(); k++) {
				NumberedItem entry;
				if ((entry = item.getOption(k)) == null) {
					continue;
				}
				stream.writeShort(entry.number);
				stream.writeInt(entry.value);
				stream.writeByte(entry.checked ? 1 : 0);
			}

			flushPacket(stream, buffer);
		} catch (Throwable throwable) {
			MainCanvas.instance.reportError(throwable);
		}
	}

	public final void sendItemDetail(Screen screen, int code, byte firstFlag, byte secondFlag, String text, String secondText, ItemSpec item, int id) {
		try {
			byte textBytes[] = text.getBytes("UTF-8");
			byte secondTextBytes[] = secondText.getBytes("UTF-8");
			int optionCount = 0;
			// Only options with a value above zero are counted and sent, so optionCount is worked
			// out first to size the header.
			for (int i = 0; i < item.countOptions(); i++) {
				if (item.getOption(i).value > 0) {
					optionCount++;
				}
			}

			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(buffer);
			// 14 = id 4 + two flag bytes 2 + icon short 2 + two NULs 2 + two count shorts 4; each
			// primary entry and each sent option adds 6 bytes.
			writeHeader(stream, textBytes.length + secondTextBytes.length + (item.countPrimary() + optionCount) * 6 + 14, (byte) 0, code, screen);
			stream.writeInt(id);
			stream.writeByte(firstFlag);
			// A null iconId makes this throw, so nothing is sent and reportError is called.
			stream.writeShort(item.iconId.intValue());
			stream.writeByte(secondFlag);
			stream.write(textBytes);
			stream.writeByte(0);
			stream.write(secondTextBytes);
			stream.writeByte(0);
			stream.writeShort(item.countPrimary());
			for (int i = 0; i < item.countPrimary(); i++) {
				NumberedItem entry;
				if ((entry = item.getPrimary(i)) == null) {
					continue;
				}
				stream.writeShort(entry.number);
				stream.writeInt(entry.value);
			}

			stream.writeShort(optionCount);
			for (int i = 0; i < item.countOptions(); i++) {
				NumberedItem entry;
				if ((entry = item.getOption(i)) == null || entry.value <= 0) {
					continue;
				}
				stream.writeShort(entry.number);
				stream.writeInt(entry.value);
			}

			flushPacket(stream, buffer);
		} catch (Throwable throwable) {
			MainCanvas.instance.reportError(throwable);
		}
	}

	/**
	 * The only sender that takes an explicit requestId; 0 still gets an automatic one from
	 * writeHeader. The 16 covers three ints and two shorts, and trailerLength is added on top.
	 */
	public final void sendRecordData(Screen screen, byte requestId, int code, int first, int second, int third, int shortFirst, int shortSecond, int trailerLength) {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(buffer);
			writeHeader(stream, 16 + trailerLength, requestId, code, screen);
			stream.writeInt(first);
			stream.writeInt(second);
			stream.writeInt(third);
			stream.writeShort(shortFirst);
			stream.writeShort(shortSecond);
			// trailerLength 5 appends the bytes 1, 2, 5, 6, 7, and 1 appends the single byte 4.
			if (trailerLength == 5) {
				stream.writeByte(1);
				stream.writeByte(2);
				stream.writeByte(5);
				stream.writeByte(6);
				stream.writeByte(7);
			} else if (trailerLength == 1) {
				stream.writeByte(4);
			}
			flushPacket(stream, buffer);
		} catch (Throwable throwable) {
			MainCanvas.instance.reportError(throwable);
		}
	}

	public final void sendFiveInts(Screen screen, int code, int first, int second, int third, int fourth, int fifth) {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(buffer);
			// Twenty bytes: five ints in argument order.
			writeHeader(stream, 20, (byte) 0, code, screen);
			stream.writeInt(first);
			stream.writeInt(second);
			stream.writeInt(third);
			stream.writeInt(fourth);
			stream.writeInt(fifth);
			flushPacket(stream, buffer);
		} catch (Throwable throwable) {
			MainCanvas.instance.reportError(throwable);
		}
	}

	public final void sendFourValues(Screen screen, int code, int first, int second, int third, int fourth, boolean asInt) {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(buffer);
			// asInt sends the fourth value as an int (16 bytes) or as a short (14 bytes).
			if (asInt) {
				writeHeader(stream, 16, (byte) 0, code, screen);
				stream.writeInt(first);
				stream.writeInt(second);
				stream.writeInt(third);
				stream.writeInt(fourth);
			} else {
				writeHeader(stream, 14, (byte) 0, code, screen);
				stream.writeInt(first);
				stream.writeInt(second);
				stream.writeInt(third);
				stream.writeShort(fourth);
			}
			flushPacket(stream, buffer);
		} catch (Throwable throwable) {
			MainCanvas.instance.reportError(throwable);
		}
	}

	public final void sendPairValue(Screen screen, int code, int first, int second, boolean asInt) {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(buffer);
			// 8 bytes as two ints, or 6 with the second value as a short.
			if (asInt) {
				writeHeader(stream, 8, (byte) 0, code, screen);
				stream.writeInt(first);
				stream.writeInt(second);
			} else {
				writeHeader(stream, 6, (byte) 0, code, screen);
				stream.writeInt(first);
				stream.writeShort(second);
			}
			flushPacket(stream, buffer);
		} catch (Throwable throwable) {
			MainCanvas.instance.reportError(throwable);
		}
	}

	public final void sendTripleValue(Screen screen, int code, int first, int second, int third, boolean asInt) {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(buffer);
			// 12 bytes as three ints, or 10 with the third value as a short.
			if (asInt) {
				writeHeader(stream, 12, (byte) 0, code, screen);
				stream.writeInt(first);
				stream.writeInt(second);
				stream.writeInt(third);
			} else {
				writeHeader(stream, 10, (byte) 0, code, screen);
				stream.writeInt(first);
				stream.writeInt(second);
				stream.writeShort(third);
			}
			flushPacket(stream, buffer);
		} catch (Throwable throwable) {
			MainCanvas.instance.reportError(throwable);
		}
	}

	public final void sendPositionUpdate(Screen screen, int code, int first, int second, int third, byte extra, boolean asInt) {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(buffer);
			if (asInt) {
				writeHeader(stream, 13, (byte) 0, code, screen);
				stream.writeInt(first);
				stream.writeInt(second);
				stream.writeInt(third);
			} else {
				writeHeader(stream, 11, (byte) 0, code, screen);
				stream.writeInt(first);
				stream.writeInt(second);
				stream.writeShort(third);
			}
			// The trailing byte follows either form, giving 13 or 11 bytes.
			stream.writeByte(extra);
			flushPacket(stream, buffer);
		} catch (Throwable throwable) {
			MainCanvas.instance.reportError(throwable);
		}
	}

	public static int readShort(byte data[], int offset) {
		// Big-endian and unsigned, 0..65535; bytes 0x01, 0x02 give 258. offset + 1 must lie inside
		// data.
		return (data[offset] & 0xff) << 8 | data[offset + 1] & 0xff;
	}

	public static int readInt(byte data[], int offset) {
		// Big-endian and signed; four 0xff bytes give -1.
		return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
	}

	/**
	 * Reads a NUL-terminated UTF-8 string and moves offset past the terminator. Without a
	 * terminator it returns "" and leaves offset unchanged.
	 */
	public static String readString(byte data[], IntValue offset) {
		for (int i = offset.value; i < data.length; i++) {
			if (data[i] == 0) {
				// Decoding stops before the NUL, so 'a', 'b', 0 at offset 0 yields "ab" and moves
				// offset to 3.
				String s = decodeString(data, offset.value, i - offset.value);
				offset.value = i + 1;
				return s;
			}
		}

		return "";
	}

	/**
	 * Returns each NUL-terminated string from offset on. Bytes after the last NUL are dropped, and
	 * two NULs in a row yield ""; for 'a', 0, 'b' the result is {"a"}.
	 */
	public final String[] splitStrings(byte data[], int offset) {
		Vector vector = new Vector();
		int start = offset;
		for (int k = offset; k < data.length; k++) {
			if (data[k] == 0) {
				vector.addElement(decodeString(data, start, k - start));
				start = k + 1;
			}
		}

		String strings[] = new String[vector.size()];
		vector.copyInto(strings);
		return strings;
	}

	private static void loadKeyCodes(byte data[], int offset) {
		// The length must be exactly offset plus 4 per key code; anything else leaves the current
		// codes untouched instead of loading part of them.
		if (data == null || data.length != offset + MainCanvas.instance.keyCodes.length * 4) {
			return;
		}
		for (int j = 0; j < MainCanvas.instance.keyCodes.length; j++) {
			MainCanvas.instance.keyCodes[j] = readInt(data, offset + j * 4);
		}

	}

	private static String decodeString(byte data[], int offset, int length) {
		Object obj = null;
		String s;
		// Copies the slice and decodes it as UTF-8; a zero length or any failure, including a
		// slice beyond the array, gives "".
		if (length == 0) {
			s = "";
		} else {
			try {
				byte copy[] = new byte[length];
				System.arraycopy(data, offset, copy, 0, length);
				s = new String(copy, "UTF-8");
			} catch (Throwable throwable) {
				s = "";
			}
		}
		return s;
	}

	/**
	 * Decodes the image bytes from offset to the end of data. On failure, the logo image is
	 * returned and the error is logged as optional, so it is sent only with settings[8] on; the
	 * tag ends with the offset, as in CreateImage3.
	 */
	public static Image createImage(Integer id, byte data[], int offset) {
		Object obj = null;
		Image image;
		try {
			byte copy[] = new byte[data.length - offset];
			System.arraycopy(data, offset, copy, 0, data.length - offset);
			image = Image.createImage(copy, 0, copy.length);
		} catch (Throwable throwable) {
			image = MainCanvas.instance.splashScreen.logoImage;
			instance.logError((new StringBuffer()).append("CreateImage").append(offset).toString(), id == null ? null : id.toString(), throwable, true, false);
		}
		return image;
	}

	/**
	 * Builds a MIDI player from length bytes at offset, realizes it and sets the volume to 100. A
	 * failure before createPlayer returns null; a later failure returns the player as far as it
	 * got, after an optional log.
	 */
	public static Player createTone(Integer id, byte data[], int offset, int length) {
		Player player = null;
		try {
			byte copy[] = new byte[length];
			System.arraycopy(data, offset, copy, 0, length);
			player = Manager.createPlayer(new ByteArrayInputStream(copy), "audio/midi");
			player.realize();
			((VolumeControl) player.getControl("VolumeControl")).setLevel(100);
		} catch (Throwable throwable) {
			instance.logError("CreateTone", id == null ? null : id.toString(), throwable, true, false);
		}
		return player;
	}

	/**
	 * Fields are read in a fixed order: id, code, titles, primaryPoints, primary entries, optionPoints,
	 * options, then secondary entries. Changing the order desyncs every later field.
	 */
	public static ItemSpec readItem(byte data[], IntValue offset, boolean hasCode, boolean counted, boolean hasPageSize, boolean hasChecked, boolean hasTitles, boolean hasSecondary, boolean keepEmptySecondary, boolean clearChecked) {
		ItemSpec item;
		(item = new ItemSpec()).value = readInt(data, offset.value);
		offset.value += 4;
		if (hasCode) {
			item.iconId = new Integer(readShort(data, offset.value));
			offset.value += 2;
		}
		if (hasTitles) {
			item.name = readString(data, offset);
			item.subtitle = readString(data, offset);
		}
		if (hasPageSize) {
			item.primaryPoints = readShort(data, offset.value);
			offset.value += 2;
		}
		// Primary entries never carry a checked byte.
		item.primaryOptions = readEntries(data, offset, counted, false, false, true, false);
		if (hasPageSize) {
			item.optionPoints = readShort(data, offset.value);
			offset.value += 2;
		}
		// In counted form, clearChecked still consumes each checked byte, which keeps the offset
		// right, but stores false.
		item.options = readEntries(data, offset, counted, hasChecked, false, true, clearChecked);
		item.clearPending();
		if (hasSecondary) {
			// Secondary entries are read uncounted, so they consume everything to the end of data
			// and must come last.
			item.secondaryOptions = readEntries(data, offset, false, false, false, keepEmptySecondary, false);
		}
		return item;
	}

	public static NumberedItem[] readEntries(byte data[], IntValue offset, boolean counted, boolean hasChecked, boolean hasLabel, boolean keepEmpty, boolean clearChecked) {
		// Returns an empty array when offset is already at or past the end. Counted lists start
		// with a short count; uncounted ones read entries until the data runs out.
		if (offset.value < data.length) {
			if (counted) {
				int count = readShort(data, offset.value);
				offset.value += 2;
				NumberedItem entries[] = new NumberedItem[count];
				for (int j = 0; j < count; j++) {
					NumberedItem entry;
					(entry = new NumberedItem()).number = readShort(data, offset.value);
					offset.value += 2;
					entry.title = readString(data, offset);
					if (hasLabel) {
						entry.label = readString(data, offset);
					} else {
						entry.value = readInt(data, offset.value);
						offset.value += 4;
						entry.refreshLabel();
					}
					if (hasChecked) {
						entry.checked = data[offset.value] == 1;
						offset.value++;
						if (clearChecked) {
							entry.checked = false;
						}
					}
					entries[j] = entry;
				}

				return entries;
			}
			Vector vector = new Vector();
			while (offset.value < data.length) {
				NumberedItem entry;
				(entry = new NumberedItem()).number = readShort(data, offset.value);
				offset.value += 2;
				entry.title = readString(data, offset);
				if (hasLabel) {
					entry.label = readString(data, offset);
				} else {
					entry.value = readInt(data, offset.value);
					offset.value += 4;
					entry.refreshLabel();
				}
				if (hasChecked) {
					entry.checked = data[offset.value] == 1;
					offset.value++;
				}
				// keepEmpty applies only in this uncounted form; the counted form keeps every
				// entry, and clearChecked applies only there.
				if (!keepEmpty && entry.title.length() <= 0) {
					continue;
				}
				vector.addElement(entry);
			}
			NumberedItem entries[] = new NumberedItem[vector.size()];
			vector.copyInto(entries);
			return entries;
		} else {
			return new NumberedItem[0];
		}
	}

	public static Vector readEntryList(byte data[], IntValue offset, int maxLength, boolean hasValue, boolean hasChecked, boolean hasLabel, boolean hasNumber) {
		// Reads entries until the end of data: the title, then an optional value int, label,
		// checked byte and number int, in that order. maxLength -1 disables truncation; otherwise
		// a maxLength of 5 turns "abcdefg" into "abcde".
		Vector vector = new Vector();
		while (offset.value < data.length) {
			NumberedItem entry;
			(entry = new NumberedItem()).title = readString(data, offset);
			if (maxLength != -1) {
				try {
					if (entry.title.length() > maxLength) {
						entry.title = entry.title.substring(0, maxLength);
					}
				} catch (Exception ignored) {
				}
			}
			if (hasValue) {
				entry.value = readInt(data, offset.value);
				offset.value += 4;
			}
			if (hasLabel) {
				entry.label = readString(data, offset);
			}
			if (hasChecked) {
				// checked is true when the byte is 0, the reverse of readEntries.
				entry.checked = data[offset.value++] == 0;
			}
			if (hasNumber) {
				entry.number = readInt(data, offset.value);
				offset.value += 4;
			}
			vector.addElement(entry);
		}
		return vector;
	}

	public static Vector readItemEntries(byte data[], int start, boolean hasText, boolean hasLevel, boolean textFirst, boolean hasValue, boolean hasId, boolean hasCount) {
		IntValue offset = new IntValue(start);
		Vector vector = new Vector();
		while (offset.value < data.length) {
			ItemEntry entry = new ItemEntry();
			// textFirst only swaps the title and the id; the 2-byte icon id is always read next,
			// then the optional level byte, value and count.
			if (textFirst) {
				if (hasText) {
					entry.title = readString(data, offset);
				}
				if (hasId) {
					entry.value = readInt(data, offset.value);
					offset.value += 4;
				}
			} else {
				if (hasId) {
					entry.value = readInt(data, offset.value);
					offset.value += 4;
				}
				if (hasText) {
					entry.title = readString(data, offset);
				}
			}
			entry.iconId = new Integer(readShort(data, offset.value));
			offset.value += 2;
			if (hasLevel) {
				entry.level = data[offset.value];
				offset.value++;
			}
			if (hasValue) {
				// The value goes through setValue instead of being assigned directly.
				entry.setValue(readInt(data, offset.value));
				offset.value += 4;
			}
			if (hasCount) {
				entry.count = readInt(data, offset.value);
				offset.value += 4;
			}
			vector.addElement(entry);
		}
		return vector;
	}

	public static Vector readPackedList(byte data[], int start, boolean hasValue, boolean hasCode, boolean valueFirst) {
		IntValue offset = new IntValue(start);
		Vector vector = new Vector();
		// Repeats readEntry from start until the data is used up.
		while (offset.value < data.length) {
			vector.addElement(readEntry(data, offset, hasValue, hasCode, valueFirst));
		}
		return vector;
	}

	/**
	 * Reads one entry and advances offset. readPackedList calls it until the end of the data.
	 */
	public static ItemBase readEntry(byte data[], IntValue offset, boolean hasValue, boolean hasCode, boolean valueFirst) {
		ItemBase entry = new ItemBase();
		// valueFirst decides whether the int comes before or after the title; hasCode adds a short
		// icon id after both.
		if (valueFirst) {
			if (hasValue) {
				entry.value = readInt(data, offset.value);
				offset.value += 4;
			}
			entry.title = readString(data, offset);
		} else {
			entry.title = readString(data, offset);
			if (hasValue) {
				entry.value = readInt(data, offset.value);
				offset.value += 4;
			}
		}
		if (hasCode) {
			entry.iconId = new Integer(readShort(data, offset.value));
			offset.value += 2;
		}
		return entry;
	}

	/**
	 * Same layout as readEntry, but the single entry comes back wrapped in a Vector, which run
	 * reads with elementAt(0).
	 */
	private static Vector readEntryAsList(byte data[], IntValue offset, boolean hasValue, boolean hasCode, boolean valueFirst) {
		Vector vector = new Vector();
		ItemBase entry = new ItemBase();
		if (valueFirst) {
			if (hasValue) {
				entry.value = readInt(data, offset.value);
				offset.value += 4;
			}
			entry.title = readString(data, offset);
		} else {
			entry.title = readString(data, offset);
			if (hasValue) {
				entry.value = readInt(data, offset.value);
				offset.value += 4;
			}
		}
		if (hasCode) {
			entry.iconId = new Integer(readShort(data, offset.value));
			offset.value += 2;
		}
		vector.addElement(entry);
		return vector;
	}

	private byte[] readPayload(int length) throws IOException {
		// Reads exactly length bytes, in chunks of at most 4096, looping because read may return
		// fewer bytes than asked. A negative length or the end of the stream throws an
		// IOException, which ends the reader loop in run.
		if (length < 0) {
			throw new IOException((new StringBuffer()).append("Invalid packet length: ").append(length).toString());
		}
		byte chunk[] = new byte[Math.min(length, 4096)];
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunk.length);
		int remaining = length;
		while (remaining > 0) {
			int read = in.read(chunk, 0, Math.min(remaining, chunk.length));
			if (read < 0) {
				throw new EOFException();
			}
			buffer.write(chunk, 0, read);
			remaining -= read;
		}
		return buffer.toByteArray();
	}

	private void addChatLine(String message, int code) {
		synchronized (chatLines) {
			// Trims the oldest lines first: with 22 stored lines the loop removes three, leaving
			// 19. All wrapped lines are then added, so the total can exceed 20 after a long
			// message.
			for (int j = chatLines.size(); j >= 20; j--) {
				chatLines.removeElementAt(0);
			}
			String lines[] = MainCanvas.instance.wrapText(message, null, MainCanvas.instance.columnCount, null);
			MainCanvas.instance.showPopup(lines);
			for (int k = 0; k < lines.length; k++) {
				ItemBase entry;
				(entry = new ItemBase()).value = code;
				entry.title = lines[k];
				chatLines.addElement(entry);
			}

		}
	}

	/**
	 * Reads packets until a server error, an I/O failure or running turning false, then closes the
	 * socket, its streams and the open record stores. Each inbound header is 8 bytes: request id,
	 * unsigned code, kind and an int length.
	 */
	public final void run() {
		int code = 0;
		int length = 0;
		running = true;
		while (running) {
			try {
				ready = true;
				byte requestId = in.readByte();
				code = in.readUnsignedShort();
				byte kind = in.readByte();
				byte[] payload = readPayload(length = in.readInt());
				// The 8 counts the header read just above.
				MainCanvas.instance.bytesReceived += length + 8;
				Screen pending;
				// The matching pending entry is removed, so a later reuse of the id does not reach
				// the old screen.
				if ((pending = (Screen) pendingRequests.get(new Byte(requestId))) != null) {
					pendingRequests.remove(new Byte(requestId));
				}
				Screen current = MainCanvas.instance.getCurrentScreen();
				String message;
				Vector entries;
				// Kind 1 is a server error: it is logged once, shown, and the loop ends, closing
				// the connection.
				if (kind == 1) {
					message = readString(payload, new IntValue(0));
					instance.logError("Server", message, null, true, true);
					MainCanvas.instance.showMessage((new StringBuffer()).append("Server error:\n").append(message).toString(), true, null);
					break;
				}
				// Kind 2 for a code that the target screen has a child for is parsed into that
				// child and clears the target's awaitingReply.
				if (kind == 2) {
					Screen target = pending != null ? pending : current;
					Screen child;
					if ((child = target.getChild(code)) != null) {
						Screen.parseData(payload, child);
						target.awaitingReply = false;
						continue;
					}
				}
				// Otherwise a pending screen takes the packet, and all the routing below is
				// skipped.
				if (pending != null) {
					pending.onData(kind, requestId, code, payload);
					continue;
				}
				// 0xf22b drops all pending requests and shows a new MapCanvas.
				if (code == 0xf22b) {
					pendingRequests.clear();
					MainCanvas.instance.replaceScreen(new MapCanvas());
					continue;
				}
				// These four codes are chat: the sender name and the text become the line
				// "name:text", and the same packets still reach the current screen further down.
				if (code == 0xf3a8 || code == 0xf3a9 || code == 0xf3aa || code == 0xf3ac) {
					IntValue offset = new IntValue(0);
					Vector sender = readEntryAsList(payload, offset, true, false, true);
					message = ((ItemBase) sender.elementAt(0)).title;
					String text = readString(payload, offset);
					addChatLine((new StringBuffer()).append(message).append(":").append(text).toString(), code);
					MainCanvas.instance.hasChatIcon = true;
				} else if (code == newMailCode) {
					MainCanvas.instance.hasMailIcon = true;
				}
				// Listed codes, and 0xf219 with a payload, go to the map screen. All others are routed
				// by code.
				if (code != 0xf214 && code != 0xf215 && code != 4096 && code != 0xf21a && code != 0xf212 && code != 0xf21b && code != 0xf211 && (code != 0xf219 || payload.length <= 0)) {
					// 0xf364 shows its text over the secondary screen when there is one, and
					// otherwise passes the packet to the current screen.
					if (code == 0xf364) {
						Screen secondary;
						if ((secondary = MainCanvas.instance.secondaryScreen) != null) {
							MainCanvas.instance.showMessage(readString(payload, new IntValue(0)), false, secondary);
						} else {
							current.onData(kind, requestId, code, payload);
						}
					} else if (code == 0xe275 || code == 0xe274 || code == 0xf277 || code == 0xf353) {
						// Battle codes are dropped when no battle is active.
						if (MainCanvas.instance.battle != null) {
							MainCanvas.instance.battle.onData(kind, requestId, code, payload);
						}
					} else if (code == 0xf2df || code == 0xf00f || code == 0xf369 || code == 0xf3a8 || code == 0xf3a9 || code == 0xf3aa || code == 0xf3ac) {
						current.onData(kind, requestId, code, payload);
					} else if (code == favoriteCode) {
						Screen favorites;
						if ((favorites = MainCanvas.instance.favoritesScreen) != null) {
							favorites.onData(kind, requestId, code, payload);
						}
					}
				} else {
					MapCanvas mapScreen;
					// Map codes are dropped when no map screen exists.
					if ((mapScreen = MainCanvas.instance.mapScreen) != null) {
						mapScreen.onData(kind, requestId, code, payload);
					}
				}
				// A second dispatch follows the routing above, so one packet can both reach a
				// screen and open a dialog; every branch except the server message needs inGame.
				int dialogId = -1;
				if (code == chatPacketCode && inGame) {
					IntValue offset = new IntValue(0);
					message = readString(payload, offset);
					// The payload is the message string, then one entry made of a title string
					// followed by an int value.
					entries = readEntryAsList(payload, offset, true, false, false);
					if (current != null) {
						MainCanvas.instance.secondaryScreen = current;
						MainCanvas.instance.showMessage(message, false, new ListScreen(0x9045, current, (ItemBase) entries.elementAt(0)));
					}
				} else if (code == 0xf276 && inGame) {
					IntValue offset = new IntValue(0);
					message = readString(payload, offset);
					entries = readEntryAsList(payload, offset, true, false, false);
					// Three flag bytes follow the entry; the second is inverted, so awaiting is
					// true when that byte is 0.
					boolean firstFlag = payload[offset.value++] == 1;
					boolean awaiting = payload[offset.value++] == 0;
					boolean thirdFlag = payload[offset.value++] == 1;
					Screen owner = MainCanvas.instance.listOwner;
					owner = owner != null ? owner : current;
					ListScreen list;
					(list = new ListScreen(owner, firstFlag, entries, -1, thirdFlag)).awaitingReply = awaiting;
					MainCanvas.instance.replaceScreen(new ActionRequest((ItemBase) entries.elementAt(0), message, list));
					MapCanvas mapScreen;
					if ((mapScreen = MainCanvas.instance.mapScreen) != null) {
						mapScreen.stopPlayer(true, false);
					}
				} else if (code == playerListCode && inGame) {
					IntValue offset = new IntValue(0);
					message = readString(payload, offset);
					// The payload is the message, the selected int and a list flag byte, then
					// packed title-and-value entries to the end.
					int selected = readInt(payload, offset.value);
					offset.value += 4;
					boolean listFlag = payload[offset.value++] == 1;
					entries = readPackedList(payload, offset.value, true, false, false);
					Screen owner = MainCanvas.instance.listOwner;
					owner = owner != null ? owner : current;
					if (current != null) {
						MainCanvas.instance.showMessage(message, false, new ListScreen(owner, false, entries, selected, listFlag));
					}
				} else if (code == messageCode && inGame) {
					// The first payload byte is a flag and the text starts at offset 1; a 0 flag
					// during a battle shows the text over the battle's parent.
					if (current != null && MainCanvas.instance.battle == current && payload[0] == 0) {
						MainCanvas.instance.showMessage(readString(payload, new IntValue(1)), false, current.parent);
					} else if (current != null) {
						MainCanvas.instance.showMessage(readString(payload, new IntValue(1)), false, current);
					}
				} else if (code == friendCode && inGame) {
					// These four codes share one layout, read below: an int at offset 0 and a
					// string from offset 4.
					dialogId = 0x9086;
				} else if (code == tradeCode && inGame) {
					dialogId = 0x9051;
				} else if (code == mapCode && inGame) {
					dialogId = 0x9050;
				} else if (code == zoneCode && inGame) {
					dialogId = 0x907e;
				} else if (code == serverMessageCode) {
					MainCanvas.instance.showMessage(readString(payload, new IntValue(0)), false, current);
				}
				if (dialogId != -1) {
					int value = readInt(payload, 0);
					String text = readString(payload, new IntValue(4));
					if (current != null) {
						MainCanvas.instance.replaceScreen(new ActionRequest(dialogId, current, value, text, false));
					}
				}
				continue;
			} catch (IOException ioException) {
				// I/O failures, including end of stream, show the message and end the loop.
				MainCanvas.instance.showMessage((new StringBuffer()).append("Cannot open connection to server:\n").append(ioException.toString()).toString(), true, null);
				break;
			} catch (Throwable throwable) {
				// Other failures are logged once with the code and length, then reported, and the
				// loop goes on to the next packet.
				instance.logError("Paket", (new StringBuffer()).append(Integer.toString(code)).append(" ").append(Integer.toString(length)).toString(), throwable, false, true);
				MainCanvas.instance.reportError(throwable);
				continue;
			}
		}
		// Cleanup runs whichever way the loop ended; errors here are ignored.
		try {
			((Connection) socket).close();
			out.close();
			in.close();
		} catch (Throwable ignored) {
		}
		try {
			// Closes IDRSP and then each store in recordStores; a failure stops closing the rest.
			if (idStore != null) {
				idStore.closeRecordStore();
			}
			for (int i = 0; i < recordStores.size(); i++) {
				recordStore(i).closeRecordStore();
			}

		} catch (Throwable ignored) {
		}
	}
}
