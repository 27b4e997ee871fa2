import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The phone for the tests: MicroEmulator started headless as org.microemu.app.Headless starts
 * it, with the record store in memory. Each start loads M in a new MIDlet class loader, so the
 * game's statics start over; keys go in through the emulator's display, and the game's state
 * is read from GameCanvas' static fields.
 */
final class Phone {

	static final int SELECT = -6, BACK = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	private static Common emulator;

	private static Class<?> game;

	/** Sound.play calls that failed for want of an audio line, counted from their printed traces. */
	private static volatile int failedPlays;

	/** The states the game passed through while the last start waited for the menu. */
	static final List<Integer> states = new ArrayList<Integer>();

	private static synchronized void boot() {
		if (emulator != null) {
			return;
		}
		EmulatorContext context = new EmulatorContext() {
			private final DisplayComponent displayComponent = new NoUiDisplayComponent();
			private final InputMethod inputMethod = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fontManager = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return displayComponent;
			}

			public InputMethod getDeviceInputMethod() {
				return inputMethod;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fontManager;
			}

			public InputStream getResourceAsStream(String name) {
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		emulator = new Common(context);
		System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true) {
			@Override
			public void println(Object line) {
				if (String.valueOf(line).contains("com.nokia.mid.sound.Sound.play(")) {
					failedPlays++;
				}
				super.println(line);
			}
		});
		emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "M")),
				new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
	}

	/**
	 * Ends the running MIDlet and starts M again, with no saved record when wipe is set, and
	 * waits until the first menu is up.
	 */
	static void start(boolean wipe) throws Exception {
		boot();
		MIDletAccess running = MIDletBridge.getMIDletAccess();
		if (running != null) {
			running.destroyApp(true);
		}
		if (wipe) {
			MIDletBridge.getRecordStoreManager().deleteStores();
		}
		failedPlays = 0;
		emulator.initMIDlet(true);
		game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameCanvas");
		states.clear();
		await("the menu", () -> {
			int state = num("state");
			if (states.isEmpty() || states.get(states.size() - 1) != state) {
				states.add(state);
			}
			return state == 2;
		});
	}

	/** WAV plays asked of Sound since the start: players made, or failed for want of audio. */
	static int wavPlays() throws Exception {
		Field f = MIDletBridge.class.getDeclaredField("players");
		f.setAccessible(true);
		int made = 0;
		for (Object player : (List<?>) f.get(null)) {
			if (player.getClass().getName().endsWith("SampledAudioPlayer")) {
				made++;
			}
		}
		return made + failedPlays;
	}

	static boolean isM() {
		MIDletAccess running = midlet();
		return running != null && running.midlet.getClass().getName().equals("M");
	}

	/** Record 1 of LARRYRECORD as the game saved it. */
	static byte[] savedRecord() throws Exception {
		RecordStore store = MIDletBridge.getRecordStoreManager().openRecordStore("LARRYRECORD", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		return record;
	}

	static ClassLoader loader() {
		return game.getClassLoader();
	}

	static MIDletAccess midlet() {
		return MIDletBridge.getMIDletAccess();
	}

	static void key(int code) {
		midlet().getDisplayAccess().keyPressed(code);
		midlet().getDisplayAccess().keyReleased(code);
	}

	/** Presses a key and waits until the game has taken it from its queue. */
	static void press(int code) throws Exception {
		key(code);
		final boolean[] delivered = {false};
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> delivered[0] = true);
		await("key " + code + " taken", () -> delivered[0] && num("keyCount") == 0);
	}

	interface Check {
		boolean ok() throws Exception;
	}

	static void await(String what, Check check) throws Exception {
		long end = System.currentTimeMillis() + 180000;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " in state " + num("state") + ", scene "
						+ num("sceneId") + ", phase " + num("subState") + ", variant " + num("variant"));
			}
			Thread.sleep(5);
		}
	}

	private static Field field(String name) throws Exception {
		Field f = game.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	interface Job {
		Object run() throws Exception;
	}

	/**
	 * Runs the job on the game's event thread, between two frames, so it sees and leaves the
	 * game in a settled state; where the MIDlet's display is gone it runs here.
	 */
	static Object between(Job job) throws Exception {
		Object[] result = {null, null};
		CountDownLatch done = new CountDownLatch(1);
		try {
			Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
				try {
					result[0] = job.run();
				} catch (Exception e) {
					result[1] = e;
				}
				done.countDown();
			});
		} catch (RuntimeException gone) {
			return job.run();
		}
		if (!done.await(5, TimeUnit.SECONDS)) {
			return job.run();
		}
		if (result[1] != null) {
			throw (Exception) result[1];
		}
		return result[0];
	}

	static Object get(String name) throws Exception {
		Field f = field(name);
		return between(() -> f.get(null));
	}

	static int num(String name) throws Exception {
		Object v = get(name);
		return v instanceof Boolean ? (((Boolean) v) ? 1 : 0) : ((Number) v).intValue();
	}

	static boolean flag(String name) throws Exception {
		return (Boolean) get(name);
	}

	static int at(String name, int... index) throws Exception {
		Object v = get(name);
		for (int i : index) {
			v = Array.get(v, i);
		}
		return ((Number) v).intValue();
	}

	static String text(int index) throws Exception {
		return ((String[]) get("strings"))[index];
	}

	/** From a first start: English from the language list, then the main menu. */
	static void toMainMenu() throws Exception {
		start(true);
		press(SELECT);
		await("main menu", () -> num("sceneId") == 0);
	}

	/** Opens the world scene and a mode row of world 0, then its start row; waits for play. */
	static void play(int modeRow, int startRow) throws Exception {
		press(SELECT);
		await("world scene", () -> num("sceneId") == 1);
		while (num("optionIndex") != modeRow) {
			press(DOWN);
		}
		press(SELECT);
		await("mode scene", () -> num("sceneId") != 1);
		while (num("optionIndex") != startRow) {
			press(DOWN);
		}
		press(SELECT);
		awaitPlay();
	}

	static void awaitPlay() throws Exception {
		await("play", () -> num("state") == 4 && num("subState") == 0 && get("currentSeq") != null);
	}

	/** The sequence being played: its digits, then the trigger digit. */
	static int[] seq(String name) throws Exception {
		return (int[]) get(name);
	}

	/**
	 * Waits for the line of the bar in play, from 760 ms into its final beat to 150 ms past it,
	 * and returns that bar's current and next sequences, read in the same go.
	 */
	static Object[] awaitBarLine() throws Exception {
		Field beat = field("beat"), timer = field("beatTimer"), beats = field("beatsPerRound");
		Field ready = field("roundReady"), current = field("currentSeq"), next = field("nextSeq");
		Object[] bar = new Object[2];
		await("the bar line", () -> (Boolean) between(() -> {
			bar[0] = current.get(null);
			bar[1] = next.get(null);
			int t = timer.getInt(null);
			return beat.getInt(null) == beats.getInt(null) - 1 && t > 760 || ready.getBoolean(null) && t < 150;
		}));
		return bar;
	}

	/** Waits until the bar in play has been judged and the next one built. */
	static void awaitNextBar(Object bar) throws Exception {
		await("the next bar", () -> get("currentSeq") != bar && !flag("roundReady"));
	}

	/** Types the digits of the bar's current or next sequence and fires its trigger on the bar line; waits for the next bar. */
	static void hit(String name) throws Exception {
		Object[] bar = awaitBarLine();
		for (int d : (int[]) bar[name.equals("nextSeq") ? 1 : 0]) {
			key(48 + d);
		}
		awaitNextBar(bar[0]);
	}

	/** Lets the bar pass with no key. */
	static void skip() throws Exception {
		awaitNextBar(get("currentSeq"));
	}

	/** Ends the game at once, won by morale at the goal or lost, and cuts its ending short. */
	static void finish(boolean win) throws Exception {
		Field morale = field("morale");
		Field goal = field("goalMorale");
		Field clock = field("timeLeft");
		Field phase = field("subState");
		await("the ending", () -> (Boolean) between(() -> {
			if (win) {
				morale.setInt(null, goal.getInt(null));
			}
			clock.setInt(null, 1);
			return phase.getInt(null) >= 8;
		}));
		// States 5 and 3 last a frame each, so the end is the ending phase gone, read in one go.
		Field state = field("state");
		await("the end of the session", () -> (Boolean) between(() -> state.getInt(null) != 4 || phase.getInt(null) < 8));
	}

	/** Fast-forwards the game by writing one of its fields. */
	static void set(String name, Object value) throws Exception {
		Field f = field(name);
		between(() -> {
			if (f.getType() == byte.class) {
				f.setByte(null, ((Number) value).byteValue());
			} else if (f.getType() == short.class) {
				f.setShort(null, ((Number) value).shortValue());
			} else {
				f.set(null, value);
			}
			return null;
		});
	}
}
