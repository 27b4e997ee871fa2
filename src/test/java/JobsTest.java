/*
 * Drives the game end to end through Phone, which boots MicroEmulator headless, presses keys and
 * reads or writes GameCanvas statics by reflection between frames. Each test starts from
 * Phone.start or Phone.toMainMenu, so the game's statics and, when wiped, its record store begin
 * fresh. Tests steer through menus with press, which waits until the game has taken each key, then
 * wait on scene, state and field values with Phone.await rather than fixed sleeps. Several tests
 * pin fields such as score, morale or timeLeft so that a game reaches its ending or a threshold
 * quickly.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.media.Player;

import org.junit.Test;

public class JobsTest {

	@Test
	public void startShowsSplashesTitleAndLanguageList() throws Exception {
		long begin = System.currentTimeMillis();
		Phone.start(true);
		// Start returns only once state 2 is reached, so the elapsed time covers both splash
		// screens, which together must last at least two seconds.
		assertTrue(System.currentTimeMillis() - begin >= 2000);
		// Splash /vug.png (7), splash /wonder.png (6), then init and the menu.
		assertEquals(Arrays.asList(7, 6), Phone.states.subList(0, 2));
		// A wiped first start lands on scene 12, the language list, with its music already
		// playing.
		assertEquals(12, Phone.num("sceneId"));
		Player music = (Player) soundField("player");
		assertEquals(Player.STARTED, music.getState());
	}

	/**
	 * The class is loaded through the running MIDlet's loader, because each start uses a new
	 * loader; the test's own SoundPlayer would be a different class with its own statics.
	 */
	static Object soundField(String name) throws Exception {
		Class<?> c = Phone.loader().loadClass("SoundPlayer");
		java.lang.reflect.Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	@Test
	public void languageListLoadsTheChosenLanguage() throws Exception {
		Phone.start(true);
		for (int i = 0; i < 3; i++) {
			Phone.press(Phone.RIGHT);
		}
		// Three RIGHT presses from row 0 reach row 3, which is expected to store savedLanguage 4.
		assertEquals(3, Phone.num("optionIndex"));
		Phone.press(Phone.SELECT);
		Phone.await("main menu", () -> Phone.num("sceneId") == 0);
		assertEquals(4, Phone.num("savedLanguage"));
		assertEquals("Jugar", Phone.text(10));
		assertEquals("English", Phone.text(8));
	}

	@Test
	public void mainMenuCyclesAndOpensItsEntries() throws Exception {
		Phone.toMainMenu();
		// LEFT from entry 0 wraps to 5 and RIGHT from 5 wraps back to 0, so the menu has six
		// entries.
		Phone.press(Phone.LEFT);
		assertEquals(5, Phone.num("optionIndex"));
		Phone.press(Phone.RIGHT);
		assertEquals(0, Phone.num("optionIndex"));
		int[] scenes = {1, 2, 3, 4, 5};
		for (int i = 0; i < scenes.length; i++) {
			// Whatever entry the cursor lands on after BACK, this loop moves it to entry i, which
			// must open scene i + 1.
			while (Phone.num("optionIndex") != i) {
				Phone.press(Phone.RIGHT);
			}
			Phone.press(Phone.SELECT);
			final int scene = scenes[i];
			Phone.await("scene " + scene, () -> Phone.num("sceneId") == scene);
			Phone.press(Phone.BACK);
			Phone.await("main menu", () -> Phone.num("sceneId") == 0);
		}
	}

	@Test
	public void worldChoiceLocksWorldsAndRows() throws Exception {
		Phone.toMainMenu();
		Phone.press(Phone.SELECT);
		Phone.await("world scene", () -> Phone.num("sceneId") == 1);
		// The world scene opens with row 1 picked; DOWN goes to 2 and a second DOWN wraps to 1
		// because row 3 is locked.
		assertEquals(1, Phone.num("optionIndex"));
		Phone.press(Phone.DOWN);
		assertEquals(2, Phone.num("optionIndex"));
		// Survival is locked in world 0 until a career opens world 1: the cursor skips it.
		Phone.press(Phone.DOWN);
		assertEquals(1, Phone.num("optionIndex"));
		assertEquals(0, Phone.at("script", 1, 4, 3));
		Phone.press(Phone.RIGHT);
		assertEquals(1, Phone.num("world"));
		Phone.press(Phone.DOWN);
		// In world 1 this selection must leave the scene and row unchanged, so nothing opens.
		Phone.press(Phone.SELECT);
		assertEquals(1, Phone.num("optionIndex"));
		assertEquals(1, Phone.num("sceneId"));
		// Four more RIGHT presses from world 1 must bring the world back to 0.
		for (int w = 2; w <= 5; w++) {
			Phone.press(Phone.RIGHT);
		}
		assertEquals(0, Phone.num("world"));
		Phone.press(Phone.SELECT);
		Phone.await("career scene", () -> Phone.num("sceneId") == 6);
		Phone.press(Phone.BACK);
		Phone.await("world scene", () -> Phone.num("sceneId") == 1);
		Phone.press(Phone.BACK);
		Phone.await("main menu", () -> Phone.num("sceneId") == 0);
	}

	@Test
	public void careerChainsThreeGamesAndRanksTheTotal() throws Exception {
		Phone.toMainMenu();
		Phone.play(1, 1);
		// Row 1 of world 0 is career, gameMode 2, starting at variant 0.
		assertEquals(2, Phone.num("gameMode"));
		assertEquals(0, Phone.num("variant"));
		Phone.hit("currentSeq");
		int score = Phone.num("score");
		assertTrue(score > 0);
		Phone.finish(true);
		Phone.awaitPlay();
		assertEquals(1, Phone.num("variant"));
		// A win advances to variant 1 and carries the score over; the loss that follows ends the
		// career and resets variant to 0.
		assertEquals(score, Phone.num("score"));
		Phone.finish(false);
		Phone.await("world scene", () -> Phone.num("state") == 2);
		assertEquals(0, Phone.num("variant"));
		assertEquals(1, Phone.num("sceneId"));

		Phone.press(Phone.SELECT);
		Phone.await("career scene", () -> Phone.num("sceneId") == 6);
		Phone.press(Phone.SELECT);
		Phone.awaitPlay();
		// The score is pinned once and must survive all three variants unchanged.
		Phone.set("score", 6000);
		for (int variant = 0; variant < 3; variant++) {
			Phone.await("variant " + variant, () -> Phone.num("state") == 4);
			assertEquals(variant, Phone.num("variant"));
			assertEquals(6000, Phone.num("score"));
			Phone.finish(true);
		}
		Phone.await("results", () -> Phone.num("state") == 2);
		assertEquals(13, Phone.num("sceneId"));
		assertEquals(0, Phone.num("selectedRow"));
		// 6000 is expected to rank first in table 2, with 5945 right below it.
		assertEquals(6000, Phone.at("scores", 2, 0));
		assertEquals(5945, Phone.at("scores", 2, 1));
	}

	@Test
	public void arcadeStagesGrowAndAWinIsRanked() throws Exception {
		Phone.toMainMenu();
		// Raising unlockedLevel to 2 opens the arcade row of world 1 without playing a career
		// first.
		Phone.set("unlockedLevel", 2);
		Phone.press(Phone.SELECT);
		Phone.await("world scene", () -> Phone.num("sceneId") == 1);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		Phone.await("arcade scene", () -> Phone.num("sceneId") == 7);
		Phone.press(Phone.SELECT);
		Phone.await("character scene", () -> Phone.num("sceneId") == 15);
		// The third character of world 1 stays locked below unlockedLevel 4.
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		// Frame 6 of the actor sprite marks the third character as locked, so the SELECT below
		// must leave scene 15 open.
		assertEquals(6, Sprites.frame(Phone.get("actorSprite")));
		Phone.press(Phone.SELECT);
		assertEquals(15, Phone.num("sceneId"));
		Phone.press(Phone.LEFT);
		assertEquals(1, Phone.num("actorIndex"));
		Phone.press(Phone.SELECT);
		Phone.await("arcade scene", () -> Phone.num("sceneId") == 7);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.RIGHT);
		assertEquals(1, Phone.num("level"));
		Phone.press(Phone.SELECT);
		Phone.awaitPlay();
		assertEquals(1, Phone.num("gameMode"));
		Object stage = ((Object[]) Phone.get("bgSprites"))[0];
		assertEquals(0, Sprites.frame(stage));
		// Setting morale to the first threshold lets one hit raise the stage, moving the
		// background sprite from frame 0 to 1.
		Phone.set("morale", Phone.at("thresholds", 0));
		Phone.hit("currentSeq");
		Phone.await("stage-up", () -> Phone.flag("stageUpWait"));
		assertEquals(1, Phone.num("stageIndex"));
		assertEquals(1, Sprites.frame(stage));
		int clock = Phone.num("timeLeft");
		Thread.sleep(300);
		// The clock must not move while the stage-up message waits.
		assertEquals(clock, Phone.num("timeLeft"));
		// 53 is the MIDP key code for 5, which dismisses the message.
		Phone.press(53);
		assertFalse(Phone.flag("stageUpWait"));
		Phone.set("score", 5000);
		Phone.finish(true);
		Phone.await("results", () -> Phone.num("state") == 2);
		assertEquals(13, Phone.num("sceneId"));
		// Arcade results go to table 0, and 5000 is expected to rank at row 1.
		assertEquals(1, Phone.num("selectedRow"));
		assertEquals(5000, Phone.at("scores", 0, 1));
	}

	@Test
	public void survivalCountsUpRampsAndEndsOnEmptyMorale() throws Exception {
		Phone.toMainMenu();
		// unlockedLevel 1 opens survival, row 3, which world 0 locks at level 0.
		Phone.set("unlockedLevel", 1);
		Phone.play(3, 1);
		assertEquals(3, Phone.num("gameMode"));
		int clock = Phone.num("timeLeft");
		Phone.hit("currentSeq");
		// In survival a hit adds time rather than costing it.
		assertTrue(Phone.num("timeLeft") > clock);
		assertEquals(1, Phone.wavPlays());
		// The write is repeated until a read confirms it, since frames keep changing timeLeft
		// between the two calls.
		Phone.await("two minutes", () -> {
			Phone.set("timeLeft", 119000);
			return Phone.num("timeLeft") >= 119000;
		});
		// Past two minutes the ramp sets bonusStep 1 and steps between 1 and 3.
		Phone.await("the ramp", () -> Phone.num("bonusStep") == 1);
		assertEquals(1, Phone.num("minStep"));
		assertEquals(3, Phone.num("topStep"));
		Phone.set("score", 5000);
		Phone.set("morale", 1);
		// With morale at 1, one missed bar ends the game in phase 9 and records a time of at least
		// 120000.
		Phone.skip();
		assertEquals(9, Phone.num("subState"));
		assertTrue(Phone.num("savedTime") >= 120000);
		Phone.await("results", () -> Phone.num("state") == 2);
		assertEquals(13, Phone.num("sceneId"));
		assertEquals(5000, Phone.at("scores", 4, 1));
	}

	@Test
	public void barsScoreMissAndPartialMiss() throws Exception {
		Phone.toMainMenu();
		Phone.play(1, 1);
		// Worked numbers: morale starts at 20, and a clean hit gives winLose 0, score 0 to 10 and
		// morale 20 to 21.
		assertEquals(20, Phone.num("morale"));
		Phone.hit("currentSeq");
		assertEquals(0, Phone.num("winLose"));
		assertEquals(10, Phone.num("score"));
		assertEquals(21, Phone.num("morale"));
		// A wrong digit, then the trigger on time: a partial miss at half the cost.
		int[] bar = (int[]) Phone.awaitBarLine()[0];
		// The value bar[0] % 4 + 1 never equals bar[0] for a non-negative digit, for example 3
		// gives 4 and 4 gives 1; 48 + d is the MIDP key code for digit d.
		Phone.key(48 + bar[0] % 4 + 1);
		// The last element is the trigger digit, sent on the bar line.
		Phone.key(48 + bar[bar.length - 1]);
		Phone.awaitNextBar(bar);
		assertEquals(2, Phone.num("winLose"));
		assertEquals(20, Phone.num("score"));
		// The partial miss still adds 10 to the score but lowers morale from 21 to 20, and the
		// same sequence is served again.
		assertEquals(20, Phone.num("morale"));
		assertArrayEquals(bar, Phone.seq("currentSeq"));
		Phone.skip();
		assertEquals(1, Phone.num("winLose"));
		// A bar with no key is a full miss: morale drops from 20 to 17 and the score stays at 20.
		assertEquals(17, Phone.num("morale"));
		assertEquals(20, Phone.num("score"));
		Phone.await("an event", () -> Phone.get("attackSprite") != null || Phone.get("effectSprite") != null);
	}

	@Test
	public void pauseMenuAndPlatformPause() throws Exception {
		Phone.toMainMenu();
		Phone.play(1, 1);
		// SELECT in play opens the pause menu, scene 16, and the clock must stand still.
		Phone.press(Phone.SELECT);
		assertTrue(Phone.flag("paused"));
		assertEquals(16, Phone.num("sceneId"));
		int clock = Phone.num("timeLeft");
		Thread.sleep(300);
		assertEquals(clock, Phone.num("timeLeft"));
		// "Menu" abandons the game as a loss.
		Phone.press(Phone.SELECT);
		Phone.await("world scene", () -> Phone.num("state") == 2);
		assertEquals(9, Phone.num("subState"));
		assertEquals(1, Phone.num("sceneId"));

		Phone.press(Phone.SELECT);
		Phone.await("career scene", () -> Phone.num("sceneId") == 6);
		Phone.press(Phone.SELECT);
		Phone.awaitPlay();
		// Calling the MIDlet's own lifecycle methods checks that pauseApp pauses the game and
		// startApp, through showNotify, resumes the clock.
		Phone.midlet().pauseApp();
		assertTrue(Phone.flag("paused"));
		Phone.midlet().startApp();
		assertFalse(Phone.flag("paused"));
		int resumed = Phone.num("timeLeft");
		Phone.await("the clock", () -> Phone.num("timeLeft") < resumed);

		// In the tutorial the right soft key pauses; "Exit" quits.
		Phone.start(true);
		Phone.press(Phone.SELECT);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.SELECT);
		Phone.await("training", () -> Phone.num("sceneId") == 2);
		Phone.press(Phone.SELECT);
		Phone.await("tutorial", () -> Phone.num("state") == 4);
		Phone.press(Phone.BACK);
		assertTrue(Phone.flag("paused"));
		Phone.press(Phone.DOWN);
		// key, not press, is used because the game is about to end and press would wait on it.
		Phone.key(Phone.SELECT);
		Phone.await("the MIDlet to end", () -> !Phone.isM());
	}

	@Test
	public void resultsStoreTheNameAndOpenTheNextWorld() throws Exception {
		Phone.toMainMenu();
		Phone.play(1, 1);
		Phone.set("score", 6000);
		for (int variant = 0; variant < 3; variant++) {
			Phone.await("variant " + variant, () -> Phone.num("state") == 4);
			Phone.finish(true);
		}
		Phone.await("results", () -> Phone.num("sceneId") == 13 && Phone.num("state") == 2);
		// These five presses must spell "Bza"; the three RIGHT presses also move the cursor 0, 1,
		// 2 and wrap it back to 0.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.UP);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		assertEquals(0, Phone.num("optionIndex"));
		assertEquals("Bza", Phone.get("playerName"));
		Phone.press(Phone.SELECT);
		assertEquals(1, Phone.num("sceneId"));
		assertEquals("Bza", ((String[][]) Phone.get("names"))[2][0]);
		// A career win in world 0 raises unlockedLevel to 1, and the saved record's byte 1 must
		// hold it too.
		assertEquals(1, Phone.num("unlockedLevel"));
		assertEquals(1, Phone.savedRecord()[1]);
	}

	@Test
	public void highScoresCycleTheSixTables() throws Exception {
		Phone.toMainMenu();
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.SELECT);
		Phone.await("high scores", () -> Phone.num("sceneId") == 3);
		for (int table = 1; table <= 6; table++) {
			Phone.press(Phone.RIGHT);
			// Six RIGHT presses step through tables 1 to 5 and wrap to 0; LEFT then wraps to 5.
			assertEquals(table % 6, Phone.num("optionIndex"));
		}
		Phone.press(Phone.LEFT);
		assertEquals(5, Phone.num("optionIndex"));
	}

	@Test
	public void optionsSwitchSoundAndOpenTheLanguages() throws Exception {
		Phone.toMainMenu();
		Phone.press(Phone.LEFT);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.SELECT);
		Phone.await("options", () -> Phone.num("sceneId") == 4);
		// The player is read once before the toggle, so switching sound off must stop that same
		// player back to PREFETCHED and switching on must restart it, not close it.
		Player music = (Player) soundField("player");
		Phone.press(Phone.RIGHT);
		assertFalse(Phone.flag("soundOn"));
		assertEquals(Player.PREFETCHED, music.getState());
		Phone.press(Phone.LEFT);
		assertTrue(Phone.flag("soundOn"));
		assertEquals(Player.STARTED, music.getState());
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		Phone.await("language list", () -> Phone.num("sceneId") == 12);
	}

	@Test
	public void helpTextsScrollWhileTheyOverflow() throws Exception {
		Phone.toMainMenu();
		Phone.press(Phone.LEFT);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.SELECT);
		Phone.await("help", () -> Phone.num("sceneId") == 5 && Phone.num("textOverflow") == 1);
		int offset = 0;
		while (Phone.num("textOverflow") == 1) {
			Phone.press(Phone.DOWN);
			// Each DOWN must scroll the text up by 14 while it still overflows; past the end DOWN
			// does nothing and UP scrolls 14 back.
			offset -= 14;
			final int expected = offset;
			Phone.await("scroll", () -> Phone.num("scrollOffset") == expected);
		}
		Phone.press(Phone.DOWN);
		assertEquals(offset, Phone.num("scrollOffset"));
		Phone.press(Phone.UP);
		assertEquals(offset + 14, Phone.num("scrollOffset"));
		Phone.press(Phone.BACK);
		Phone.await("main menu", () -> Phone.num("sceneId") == 0);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.SELECT);
		Phone.await("training", () -> Phone.num("sceneId") == 2);
		int[] scenes = {10, 9, 11};
		for (int i = 0; i < 3; i++) {
			Phone.press(Phone.RIGHT);
			Phone.press(Phone.SELECT);
			final int scene = scenes[i];
			Phone.await("help " + scene, () -> Phone.num("sceneId") == scene);
			Phone.press(Phone.BACK);
			Phone.await("training", () -> Phone.num("sceneId") == 2);
			// The cursor is expected back at entry 0 after BACK, so i + 1 presses here plus the
			// outer RIGHT reach entry i + 2; entries 1, 2 and 3 open scenes 10, 9 and 11.
			for (int j = 0; j <= i; j++) {
				Phone.press(Phone.RIGHT);
			}
		}
	}

	@Test
	public void trainingRunsItsTwentyFiveSteps() throws Exception {
		Phone.toMainMenu();
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.SELECT);
		Phone.await("training", () -> Phone.num("sceneId") == 2);
		Phone.press(Phone.SELECT);
		Phone.await("tutorial", () -> Phone.num("state") == 4 && Phone.num("lastDialogStep") == 0);
		assertEquals(0, Phone.num("gameMode"));
		step(1);
		step(2);
		Phone.await("the demo", () -> Phone.num("dialogStep") == 3);
		step(4);
		step(5);
		Phone.awaitBarLine();
		// 56 is the key code for 8, the trigger alone on the bar line, which moves the tutorial to
		// step 6.
		Phone.key(56);
		Phone.await("a trigger on time", () -> Phone.num("dialogStep") == 6);
		for (int s = 7; s <= 12; s++) {
			step(s);
		}
		Phone.key(49);
		Phone.key(50);
		Phone.key(51);
		Phone.await("typing 1 2 3", () -> Phone.num("dialogStep") == 13);
		step(14);
		step(15);
		Phone.awaitBarLine();
		// Three digits and the trigger on time make a whole bar, which moves the tutorial to step
		// 17.
		for (int d : new int[] {1, 2, 3, 8}) {
			Phone.key(48 + d);
		}
		Phone.await("a whole bar", () -> Phone.num("dialogStep") == 17);
		for (int s = 18; s <= 24; s++) {
			step(s);
		}
		assertEquals(54, Phone.num("dialogIndex"));
		step(25);
		Phone.press(53);
		Phone.await("the training list", () -> Phone.num("state") == 2);
		assertEquals(2, Phone.num("sceneId"));
	}

	private static void step(int next) throws Exception {
		// Waiting for lastDialogStep first makes sure SELECT reaches a step the game has finished
		// showing, not the one before it.
		Phone.await("step " + (next - 1), () -> Phone.num("lastDialogStep") == next - 1);
		Phone.press(Phone.SELECT);
		Phone.await("step " + next, () -> Phone.num("dialogStep") == next);
	}

	@Test
	public void exitShowsTheClosingScreenThenEnds() throws Exception {
		Phone.toMainMenu();
		Phone.press(Phone.LEFT);
		// LEFT from entry 0 wraps to entry 5, exit; the closing screen, state 8, must stay up at
		// least 2.5 seconds before the MIDlet ends.
		Phone.key(Phone.SELECT);
		Phone.await("closing screen", () -> Phone.num("state") == 8);
		long shown = System.currentTimeMillis();
		Phone.await("the MIDlet to end", () -> !Phone.isM());
		assertTrue(System.currentTimeMillis() - shown >= 2500);
		assertEquals(0, Phone.savedRecord()[0]);
	}

	@Test
	public void settingsAndScoresComeBack() throws Exception {
		Phone.start(true);
		// Four RIGHT presses pick language row 4, which must store savedLanguage 3.
		for (int i = 0; i < 4; i++) {
			Phone.press(Phone.RIGHT);
		}
		Phone.press(Phone.SELECT);
		Phone.await("main menu", () -> Phone.num("sceneId") == 0);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.SELECT);
		Phone.await("options", () -> Phone.num("sceneId") == 4);
		Phone.press(Phone.RIGHT);
		Phone.set("unlockedLevel", 2);
		((int[][]) Phone.get("scores"))[5][4] = 777;
		((String[][]) Phone.get("names"))[5][4] = "Zed";
		Phone.start(false);
		// With a saved record the game skips the language list and opens the main menu directly.
		assertEquals(0, Phone.num("sceneId"));
		assertEquals(3, Phone.num("savedLanguage"));
		assertEquals("Gioca", Phone.text(10));
		assertFalse(Phone.flag("soundOn"));
		assertEquals(2, Phone.num("unlockedLevel"));
		assertEquals(777, Phone.at("scores", 5, 4));
		assertEquals("Zed", ((String[][]) Phone.get("names"))[5][4]);
	}

	@Test
	public void wavPlaysOnSuccessesOfCareerVariantOneAndOnAWin() throws Exception {
		Phone.toMainMenu();
		Phone.play(1, 1);
		Phone.hit("currentSeq");
		// A hit in career variant 0 plays no WAV, while the win and then a hit in variant 1 each
		// play one.
		assertEquals(0, Phone.wavPlays());
		Phone.finish(true);
		assertEquals(1, Phone.wavPlays());
		Phone.awaitPlay();
		assertEquals(1, Phone.num("variant"));
		Phone.hit("currentSeq");
		assertEquals(2, Phone.wavPlays());
	}
}
