import static org.junit.Assert.*;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules the jobs rest on, each group through one game. */
public class RulesTest {

	/** High-score tables: strict order, the shift, the last entry dropped, the pair by level. */
	@Test
	public void insertScoreRanksBelowEqualsAndPicksTheTableOfTheLevelRange() throws Exception {
		Phone.toMainMenu();
		Phone.play(2, 2);
		Phone.set("score", 1400);
		Phone.finish(true);
		Phone.await("results", () -> Phone.num("state") == 2);
		assertEquals(3, Phone.num("selectedRow"));
		assertArrayEquals(new int[] {5945, 3605, 1400, 1400, 320}, ((int[][]) Phone.get("scores"))[0]);
		assertArrayEquals(new String[] {"Ann", "Bob", "Cal", "Aaa", "Dee"}, ((String[][]) Phone.get("names"))[0]);

		// World 3 plays levels 5..9: two-beat bars, the second score row and the odd table.
		Phone.press(Phone.SELECT);
		Phone.set("unlockedLevel", 4);
		for (int w = 0; w < 3; w++) {
			Phone.press(Phone.RIGHT);
		}
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		Phone.await("arcade scene", () -> Phone.num("sceneId") == 7);
		assertEquals(5, Phone.num("level"));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		Phone.awaitPlay();
		assertEquals(2, Phone.num("beatsPerRound"));
		int digits = Phone.seq("currentSeq").length - 1;
		Phone.hit("currentSeq");
		assertEquals(new int[] {20, 35, 60, 80, 140, 350}[digits], Phone.num("score"));
		Phone.set("score", 12121);
		Phone.finish(true);
		Phone.await("results", () -> Phone.num("state") == 2);
		assertEquals(0, Phone.num("selectedRow"));
		assertEquals(12121, Phone.at("scores", 1, 0));
		assertEquals(5945, Phone.at("scores", 0, 0));
	}

	/** The trigger window, the one off-time press that only commits, and the second that misses. */
	@Test
	public void checkTriggerWindowsAndOffTimePresses() throws Exception {
		Phone.toMainMenu();
		Phone.play(1, 1);
		// On time in the first 250 ms of beat 0.
		Object bar;
		do {
			Phone.await("beat 3", () -> Phone.num("beat") == 3);
			Object judged = bar = Phone.get("currentSeq");
			Phone.await("beat 0", () -> Phone.num("beat") == 0 || Phone.get("currentSeq") != judged);
		} while (Phone.get("currentSeq") != bar || Phone.num("beatTimer") > 100);
		Phone.key(56);
		Phone.awaitNextBar(bar);
		assertEquals(0, Phone.num("winLose"));

		// One off-time press after the digits commits the side; an on-time press then succeeds.
		offTime(1);
		assertEquals(0, Phone.num("subState"));
		assertTrue(Phone.flag("answered"));
		bar = Phone.get("currentSeq");
		int[] line = (int[]) Phone.awaitBarLine()[0];
		assertSame(bar, line);
		Phone.key(48 + line[line.length - 1]);
		Phone.awaitNextBar(bar);
		assertEquals(0, Phone.num("winLose"));

		// A second off-time press is a miss at once.
		offTime(2);
		assertEquals(2, Phone.num("subState"));
		Phone.awaitNextBar(Phone.get("currentSeq"));
		assertEquals(1, Phone.num("winLose"));
	}

	/** Types the bar's digits and presses its trigger the given times, all in beat 1. */
	private static void offTime(int presses) throws Exception {
		Phone.await("beat 1", () -> Phone.num("beat") == 1 && Phone.get("currentSeq") != null);
		int[] seq = Phone.seq("currentSeq");
		for (int i = 0; i < seq.length - 1; i++) {
			Phone.key(48 + seq[i]);
		}
		for (int i = 0; i < presses; i++) {
			Phone.press(48 + seq[seq.length - 1]);
		}
	}

	/** The step ladder: up a row by the harder sequence, down one on a miss but not below the floor; morale clamped. */
	@Test
	public void resolveRoundLadderAndMoraleBounds() throws Exception {
		Phone.toMainMenu();
		Phone.play(1, 1);
		Phone.set("morale", Phone.get("maxMorale"));
		Phone.hit("currentSeq");
		assertEquals(Phone.num("maxMorale"), Phone.num("morale"));
		Phone.hit("currentSeq");
		assertNull(Phone.get("nextSeq"));
		Phone.hit("currentSeq");
		assertEquals(3, Phone.num("stepPos"));
		assertNotNull(Phone.get("nextSeq"));
		Phone.await("the second row", () -> Phone.num("panelHeight") == 47);
		Phone.set("morale", 30);
		int morale = 30;
		int digits = Phone.seq("nextSeq").length - 1;
		int score = Phone.num("score");
		Phone.hit("nextSeq");
		assertEquals(1, Phone.num("stepIndex"));
		assertEquals(0, Phone.num("stepPos"));
		assertEquals(2, Phone.num("maxLevel"));
		assertEquals(morale + 6, Phone.num("morale"));
		assertEquals(score + new int[] {10, 20, 30, 40, 70, 150}[digits], Phone.num("score"));
		Phone.set("morale", 1);
		Phone.skip();
		assertEquals(0, Phone.num("stepIndex"));
		assertEquals(0, Phone.num("morale"));
		// Once a row is complete a miss still offers the row above.
		assertNotNull(Phone.get("nextSeq"));
		Phone.skip();
		assertEquals(0, Phone.num("stepIndex"));
		assertEquals(4, Phone.num("state"));
		assertEquals(0, Phone.num("subState"));
	}

	/** SpriteAnimation from /res: hold cycles, freeze stops on frame 0, loop plays once then stops. */
	@Test
	public void spriteModes() throws Exception {
		Phone.toMainMenu();
		Object left = Phone.get("leftArrow");
		Phone.await("a held arrow", () -> Sprites.mode(left) == 0x20 && Sprites.frame(left) == 1);
		Phone.await("its next frame", () -> Sprites.frame(left) == 0);
		Phone.press(Phone.SELECT);
		Phone.await("world scene", () -> Phone.num("sceneId") == 1);
		Object world = Phone.get("selectorSprite");
		assertEquals(5, ((Object[]) Sprites.get(world, "frames")).length);
		Phone.press(Phone.LEFT);
		assertEquals(4, Sprites.frame(world));
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		Phone.await("arcade scene", () -> Phone.num("sceneId") == 7);
		Phone.press(Phone.DOWN);
		// Level 0 cannot go lower, so the left arrow stops on its first frame.
		Phone.await("a stopped arrow", () -> Sprites.mode(left) == 0x40 && Sprites.frame(left) == 0);
		Phone.press(Phone.RIGHT);
		Phone.await("a held arrow", () -> Sprites.mode(left) == 0x20);

		Phone.press(Phone.BACK);
		Phone.press(Phone.SELECT);
		Phone.await("career scene", () -> Phone.num("sceneId") == 6);
		Phone.press(Phone.SELECT);
		Phone.awaitPlay();
		Object back = ((Object[]) Phone.get("bgSprites"))[0];
		assertEquals(0x40, Sprites.mode(back));
		Phone.hit("currentSeq");
		assertEquals(0x10, Sprites.mode(back));
		Phone.await("a finished loop", () -> Sprites.mode(back) == 0x40 && Sprites.frame(back) == 0);
	}

	/** A clipped image, then a white outline: the outline is drawn whole and white. */
	@Test
	public void spriteDrawKeepsTheLowColourShortAndTheScreenClip() throws Exception {
		Phone.toMainMenu();
		Class<?> type = Phone.loader().loadClass("SpriteAnimation");
		Method load = type.getDeclaredMethod("loadAnimation", int.class);
		Method draw = type.getDeclaredMethod("draw", Graphics.class);
		Field images = type.getDeclaredField("images"), frames = type.getDeclaredField("frames");
		for (AccessibleObject member : new AccessibleObject[] {load, draw, images, frames}) {
			member.setAccessible(true);
		}
		int pixel = (Integer) Phone.between(() -> {
			Object sprite = load.invoke(null, 35);
			int id = 0;
			while (((Object[]) images.get(null))[id] == null) {
				id++;
			}
			frames.set(sprite, new short[][][] {{{2, (short) id, 0, 0, 0, 0, 2, 2}, {4, 4, 4, 8, 8, 0xFF, (short) 0xFFFF}}});
			Image screen = Image.createImage(16, 16);
			Graphics g = screen.getGraphics();
			g.fillRect(0, 0, 16, 16);
			draw.invoke(sprite, g);
			int[] rgb = new int[1];
			screen.getRGB(rgb, 0, 1, 4, 5, 1, 1);
			return rgb[0] & 0xFFFFFF;
		});
		assertEquals(0xFFFFFF, pixel);
	}
}
