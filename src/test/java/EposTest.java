import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

// Runs the MIDlet in MicroEmulator without a window and watches what the player would see.
public class EposTest {

	private Epos game;
	private DisplayAccess gameDisplay;

	@Before
	public void start() throws Exception {
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--appclassloader", "system", "Epos" });
		game = (Epos) MIDletBridge.getCurrentMIDlet();
		gameDisplay = display();
		waitFor("stage 1 on screen", () -> display().getCurrent() instanceof DialogueCanvas);
	}

	@After
	public void stop() {
		// Ends the old display's event thread, so no frame of this test's scene reaches the next.
		gameDisplay.clean();
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	private static DialogueCanvas scene() {
		Displayable current = display().getCurrent();
		return current instanceof DialogueCanvas ? (DialogueCanvas) current : null;
	}

	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static int intField(Object o, String name) throws Exception {
		return ((Integer) field(o, name)).intValue();
	}

	private static String firstLine(DialogueCanvas c) throws Exception {
		return ((DialogueCanvas.DialogueEntry) ((Vector) field(c, "dialogues")).elementAt(0)).lines[0];
	}

	private static void waitFor(String what, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(5);
		}
	}

	private static int screenPixel(int x, int y) {
		int[] rgb = new int[1];
		DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	// The skip command, as the host hands it on when the player picks it; stages with no scene
	// pass by on their own.
	private static DialogueCanvas skip() throws Exception {
		DialogueCanvas c = scene();
		display().commandAction((Command) field(c, "skipCommand"), c);
		waitFor("the next scene", () -> scene() != c && scene() != null
				&& !((Vector) field(scene(), "dialogues")).isEmpty());
		return scene();
	}

	private void skipTo(int stage) throws Exception {
		while (intField(game, "stage") < stage) {
			skip();
		}
	}

	// A key as the host hands it on; callSerially runs after the events queued before it.
	private void press(int keyCode) throws Exception {
		display().keyPressed(keyCode);
		display().keyReleased(keyCode);
		boolean[] handled = { false };
		Display.getDisplay(game).callSerially(() -> handled[0] = true);
		waitFor("key " + keyCode, () -> handled[0]);
	}

	private static void assertState(DialogueCanvas c, boolean waiting, int dialogIndex)
			throws Exception {
		assertEquals(waiting, field(c, "waiting"));
		assertEquals(dialogIndex, intField(c, "dialogIndex"));
	}

	@Test
	public void startShowsStageOneWithMusic() throws Exception {
		DialogueCanvas c = scene();
		assertEquals("Князь Bodeas напряженно спит", firstLine(c));
		assertEquals(Player.STARTED, ((Player) field(c, "music")).getState());
		// The night sky fills the window under the frame; the screen beside it is masked black.
		waitFor("first frame", () -> screenPixel(88, 10) == 0x141E5A);
		assertEquals(0, screenPixel(10, 10));
	}

	@Test
	public void sceneMovesImagesAndRaisesText() throws Exception {
		DialogueCanvas c = scene();
		int rising = intField(c, "textScroll");
		// The sleeper rises 19 px from y 90 and stops; the text climbs a pixel a frame.
		waitFor("the sleeper to stop", () -> ((int[]) field(c, "spriteY"))[1] == 71);
		assertTrue(intField(c, "textScroll") > rising);
		waitFor("the sleeper drawn at rest", () -> screenPixel(30, 4 + 71) == 0x3C8C3C);
		assertEquals(0x141E5A, screenPixel(30, 4 + 71 - 1));
	}

	@Test
	public void keysRestTheTextThenAdvance() throws Exception {
		DialogueCanvas c = scene();
		int rest = Math.max(c.getHeight() - DialogueCanvas.DIALOGUE_HEIGHT,
				2 * intField(c, "lineHeight"));

		press(Canvas.KEY_NUM5);
		assertEquals(rest, intField(c, "textScroll"));
		assertState(c, true, 0);
		press(Canvas.KEY_NUM1);
		assertState(c, true, 0);
		press(c.getKeyCode(Canvas.RIGHT));
		assertState(c, false, 1);
		assertTrue(intField(c, "textScroll") < rest);
	}

	@Test
	public void restingTextAdvancesByItself() throws Exception {
		DialogueCanvas c = scene();
		press(Canvas.KEY_NUM5);
		assertState(c, true, 0);
		waitFor("the 3 s wait to advance", () -> intField(c, "dialogIndex") == 1);
	}

	@Test
	public void delayedFigureWaitsForAnAdvance() throws Exception {
		DialogueCanvas c = scene();
		int[] x = (int[]) field(c, "spriteX");
		waitFor("frames to pass", () -> ((int[]) field(c, "spriteY"))[1] < 85);
		assertEquals(140, x[2]);
		press(Canvas.KEY_NUM5);
		press(Canvas.KEY_NUM5);
		waitFor("Athena to slide in", () -> x[2] < 140);
	}

	@Test
	public void skipEndsSceneOnceAndPassesStageWithNoScene() throws Exception {
		DialogueCanvas first = scene();
		Player music = (Player) field(first, "music");
		// Stage 2 has no scene and passes straight on to stage 3.
		assertEquals("В своих поисках, чтобы найти его родственников", firstLine(skip()));
		// The ended scene lets go of its player and its timer thread.
		assertEquals(Player.CLOSED, music.getState());
		Timer timer = (Timer) field(first, "timer");
		assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
			public void run() {
			}
		}, 1));
		// Each end moves the game on by one stage.
		assertEquals("О Bodeas ты сильен", firstLine(skip()));
		assertEquals(4, intField(game, "stage"));
	}

	@Test
	public void soundOffMakesNoPlayer() throws Exception {
		game.options.soundEnabled = false;
		assertNull(field(skip(), "music"));
	}

	@Test
	public void finaleEndsTheMidlet() throws Exception {
		skipTo(15);
		DialogueCanvas c = scene();
		display().commandAction((Command) field(c, "skipCommand"), c);
		waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != game);
	}

	@Test
	public void sizeChangeKeepsLayout() throws Exception {
		DialogueCanvas c = scene();
		c.sizeChanged(150, 260);
		// The window now starts 10 px from the left, and text rests 140 px down the new height.
		waitFor("the new layout", () -> screenPixel(9, 10) == 0 && screenPixel(10, 10) == 0x141E5A);
		press(Canvas.KEY_NUM5);
		assertEquals(260 - DialogueCanvas.DIALOGUE_HEIGHT, intField(c, "textScroll"));
	}
}
