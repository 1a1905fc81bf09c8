/*
 * Plays a stage's cut scene. The constructor picks, by stage number, up to three images with their
 * motion settings and a list of text screens, and starts a MIDI track when the game's sound option
 * is on. Painting drives everything else: each paint cancels the pending repaint, advances motion
 * and text scroll through update, draws sprites, black masks, the frame and the current screen's
 * lines, then queues the next repaint on the timer about 140 ms after the previous frame. Key
 * presses, a three-second timeout and the skip command move through the screens. Once finished is
 * set, the next paint stops music and timer and calls back into the game.
 */
import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class DialogueCanvas extends Canvas implements
		CommandListener {

	/**
	 * Width of the scene viewport, centred horizontally; paint masks everything outside x from
	 * left to left+130 and y from 4 to 138.
	 */
	static final int WIDTH = 130;
	/**
	 * Text rises until its top line reaches y = height - (height - 140) = 140, just under the
	 * masked scene, unless the block is taller, in which case it rises until its last line meets
	 * the bottom edge.
	 */
	static final int DIALOGUE_HEIGHT = 140;
	static final int TOP_MARGIN = 4;

	// One screen of dialogue text and the colour it is drawn in
	static final class DialogueEntry {
		String[] lines = null;
		/**
		 * Passed straight to Graphics.setColor, which ignores the high byte, so the default -1
		 * draws the text white.
		 */
		int color = -1;
	}

	private final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
			Font.SIZE_SMALL);
	private final int lineHeight;

	/**
	 * Selecting this command sets finished, so the scene ends on the next paint.
	 */
	private Command skipCommand = new Command("пропустить", Command.ITEM, 1);

	private Epos game;
	private Timer timer = new Timer();
	/**
	 * The single queued repaint; paint cancels it first so a repaint from another source never
	 * leaves two frames scheduled.
	 */
	private TimerTask repaintTask = null;
	private boolean finished = false;
	/**
	 * Time of the previous paint, used to space frames about 140 ms apart.
	 */
	private long lastPaintTime = 0;

	private int width = 0;
	private int height = 0;
	private Image frameImage;

	/**
	 * Slots are drawn in index order, so slot 0 is the backdrop and higher slots lie on top of it.
	 */
	private Image[] sprites = new Image[3];
	private int[] spriteX = new int[3];
	private int[] spriteY = new int[3];
	/**
	 * Per-frame displacement applied by update while the slot's spriteFrames count is above zero.
	 */
	private int[] spriteDX = new int[3]; // Delta  X
	private int[] spriteDY = new int[3];
	private int[] spriteFrames = new int[3];
	/**
	 * Number of screen advances a slot waits before it starts moving; keyPressed lowers it by one
	 * on each advance.
	 */
	private int[] spriteDelay = new int[3];
	/**
	 * When set, the slot jitters 1 or 2 pixels to the right on about one frame in ten.
	 */
	private boolean[] spriteShake = new boolean[3];
	private final Random random = new Random();

	/**
	 * DialogueEntry screens shown in order; dialogIndex selects the current one.
	 */
	private Vector dialogues = new Vector();
	private int dialogIndex = 0;
	/**
	 * Pixels the current text block has risen from the bottom edge; grows by one per frame.
	 */
	private int textScroll = 0;
	private long waitStart = 0;
	/**
	 * True once the current text has reached its final position; waitStart marks when, for the
	 * three-second auto advance.
	 */
	private boolean waiting = false;

	/**
	 * Stays null when sound is off or the player could not be set up, and paint skips it then.
	 */
	private Player music = null;

	public DialogueCanvas(int stage, Epos game) {
		super();

		this.game = game;
		setFullScreenMode(true);

		setCommandListener(this);
		addCommand(skipCommand);

		for (int i = 2; i >= 0; i--) {
			sprites[i] = null;
			spriteX[i] = 0;
			spriteY[i] = 0;
			spriteDX[i] = 0;
			spriteDY[i] = 0;
			spriteFrames[i] = 0;
			spriteShake[i] = false;
		}

		try {
			frameImage = Image.createImage("/images/frame.png");
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Each case loads its images first, so an IOException also leaves that case's screens
		// unadded and prints the stack trace.
		DialogueEntry de;
		switch (stage) {
		case 1:
			try {
				sprites[0] = Image.createImage("/images/nightfall.png");
				sprites[2] = Image.createImage("/images/athena.png");
				sprites[1] = Image.createImage("/images/sleep.png");

				// Athena waits for the first advance, then slides from x=140 to 140-2*40=60 over
				// 40 frames; the sleep image rises from y=90 to 71 over 19 frames.
				spriteDelay[2] = 1;
				spriteY[1] = 90;
				spriteDY[1] = -1;
				spriteFrames[1] = 19;

				spriteY[2] = 5;
				spriteX[2] = 140;
				spriteDX[2] = -2;
				spriteFrames[2] = 40;

				de = new DialogueEntry();
				de.lines = new String[] { "Князь Bodeas напряженно спит",
						"Мечтая о плачет его возлюбленной" };
				dialogues.addElement(de);

				de = new DialogueEntry();
				de.lines = new String[] { "Афина вступает в его сны",
						"Для его бремя, чтобы освободить",
						"Теперь она шепчет ему на ухо:" };
				dialogues.addElement(de);

				de = new DialogueEntry();
				de.lines = new String[] { "До понимания вашего лука",
						"носить шлем, потому что я знаю,",
						"Эриники здесь нет!" };
				dialogues.addElement(de);

				de = new DialogueEntry();
				de.lines = new String[] { "Из-за этого князь в спешке проснулся,",
						"Афина говорила мысленно",
						"И наша история начинается здесь." };
				dialogues.addElement(de);

			} catch (IOException e) {
				e.printStackTrace();
			}
			break;

		case 3:
			try {
				sprites[0] = Image.createImage("/images/inn.png");

				de = new DialogueEntry();
				de.lines = new String[] {
						"В своих поисках, чтобы найти его родственников",
						"Он побывал в близлежащих гостиницах.",
						"Официантка говорит о своей любви:" };
				dialogues.addElement(de);

				de = new DialogueEntry();
				de.lines = new String[] { "Могучий князь, ах, вы опоздали!",
						"Вы не должны ждать и секунды!" };
				dialogues.addElement(de);

				de = new DialogueEntry();
				de.lines = new String[] {
						"..Я видел вашего любоыника св вами",
						"Ворота близлежащем храме" };
				dialogues.addElement(de);

				de = new DialogueEntry();
				de.lines = new String[] {
						"..К Гефесту она будет молиться",
						"но я боюсь, что она стала жертвой!",
						"Имейте в виду, она ,возможно, в опасности!" };
				dialogues.addElement(de);

			} catch (IOException e) {
				e.printStackTrace();
			}
			break;

		case 4:
		case 5:
			try {
				sprites[0] = Image.createImage("/images/dream.png");
				sprites[1] = Image.createImage("/images/aphrodite.png");

				// The backdrop drifts 30 pixels left over 15 frames while the figure moves from
				// x=15 to 25; stages 4 and 5 share this motion and differ only in text.
				spriteDX[0] = -2;
				spriteFrames[0] = 15;

				spriteX[1] = 15;
				spriteDX[1] = 1;
				spriteFrames[1] = 10;
				spriteY[1] = 5;

				if (stage == 4) {
					de = new DialogueEntry();
					de.lines = new String[] { "О Bodeas ты сильен",
							"но ваш путь так неправилен!" };
					dialogues.addElement(de);

					de = new DialogueEntry();
					de.lines = new String[] { "Покинь этот храм,",
							"Оставь ваши поиски", "Оставь ужас в свое гнезде" };
					dialogues.addElement(de);

					de = new DialogueEntry();
					de.lines = new String[] { "Позволь мне утихомирить ненависть и слезы",
							"Позволь мне забрать свои страхи." };
					dialogues.addElement(de);

					de = new DialogueEntry();
					de.lines = new String[] { "По забывая, отпуская,",
							"Позвольте мне забрать твой лук" };
					dialogues.addElement(de);
				} else {
					de = new DialogueEntry();
					de.lines = new String[] { "Афродита пришла еще раз,",
							"Ванич и с презрением:" };
					dialogues.addElement(de);

					de = new DialogueEntry();
					de.lines = new String[] { "Я дал вам выбор,",
							"Но ты еще не слышал мой голос!",
							"Ослепленные вашим упорным поиском!" };
					dialogues.addElement(de);

					de = new DialogueEntry();
					de.lines = new String[] { "Не спускайся в катакомбы!",
							"Ты никогда не найдешь своего друга",
							"Но ты можешь присоединиться к мертвым!" };
					dialogues.addElement(de);
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
			break;

		case 6:
			try {
				sprites[0] = Image.createImage("/images/dream.png");
				sprites[1] = Image.createImage("/images/athena.png");

				spriteDX[0] = -2;
				spriteFrames[0] = 15;

				spriteX[1] = 15;
				spriteDX[1] = 1;
				spriteFrames[1] = 10;
				spriteY[1] = 5;

				de = new DialogueEntry();
				de.lines = new String[] { "Ты выиграл мое уважение",
						"что я тебе скажу я буду сожалеть." };
				dialogues.addElement(de);

				de = new DialogueEntry();
				de.lines = new String[] { "Гефест взял ваш дорогой",
						"она хранится где-то рядом" };
				dialogues.addElement(de);

				de = new DialogueEntry();
				de.lines = new String[] { "Я верю в вас, мой друг,",
						"Но имей всегда в виду,",
						"Это мой брат ты дерешься!" };
				dialogues.addElement(de);
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;

		case 8:
			try {
				sprites[0] = Image.createImage("/images/hellbg.png");
				sprites[1] = Image.createImage("/images/hephaestustalks.png");

				spriteX[1] = 0;
				spriteY[1] = 36;

				// The backdrop moves right from x=-40 to -20 over 20 frames.
				spriteX[0] = -40;
				spriteDX[0] = 1;
				spriteFrames[0] = 20;

				de = new DialogueEntry();
				de.lines = new String[] {
						"Все мои проблемы вы выиграли",
						"Но мне все равно жаль вашу судьбу.",
						"Ваши поиски закончатся в ненависти:" };
				dialogues.addElement(de);

				de = new DialogueEntry();
				de.lines = new String[] { "Я отдал ее Аиду,",
						"в знак доброй воли", "она его сохранит или убьет" };
				dialogues.addElement(de);

				de = new DialogueEntry();
				de.lines = new String[] {
						"Но я был свидетелем, как вы боретесь",
						"и ваша любовь к ней ярко.",
						"Итак, я предлагаю вам такой выбор:" };
				dialogues.addElement(de);

				de = new DialogueEntry();
				de.lines = new String[] { "Уходи и живи дольше",
						"Или спуститесь к этой двери",
						"и вы встретите Аида наверняка." };
				dialogues.addElement(de);
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;

		case 9:
		case 14:
			try {
				sprites[0] = Image.createImage("/images/hellbg.png");
				sprites[1] = Image.createImage("/images/ereniki.png");

				spriteX[0] = -40;
				spriteDX[0] = 1;
				spriteFrames[0] = 20;

				// The figure enters from x=-20 to 20 over 20 frames and shakes throughout.
				spriteX[1] = -20;
				spriteDX[1] = 2;
				spriteFrames[1] = 20;
				spriteShake[1] = true;

				if (stage == 9) {
					de = new DialogueEntry();
					de.lines = new String[] {
							"О, боги, я чувствую его силу",
							"В этих коридорах смерти",
							"Слушайся его, свет на его пути еще раз!" };
					dialogues.addElement(de);
				} else if (stage == 14) {
					de = new DialogueEntry();
					de.lines = new String[] {
							"О Bodeas, я чувствую тебя нет.",
							"Что лежит в глубине",
							"       В ваших мыслях?" };
					dialogues.addElement(de);

					de = new DialogueEntry();
					de.lines = new String[] { "Могу ли я защитить свою любовь,",
							"С виду зла",
							"                   и руку?" };
					dialogues.addElement(de);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;

		case 10:
		case 12:
			try {
				sprites[0] = Image.createImage("/images/dream.png");
				sprites[1] = Image.createImage("/images/aphrodite.png");

				spriteDX[0] = -2;
				spriteFrames[0] = 15;

				spriteX[1] = 15;
				spriteDX[1] = 1;
				spriteFrames[1] = 10;
				spriteY[1] = 5;

				if (stage == 10) {
					de = new DialogueEntry();
					de.lines = new String[] {
							"Я восхищаюсь вашим сердцем смертного",
							"Я помогу вам в вашем пути." };
					dialogues.addElement(de);

					de = new DialogueEntry();
					de.lines = new String[] { "Я смягчу боль вашей любви",
							"Она не будет сохранена напрасно!" };
					dialogues.addElement(de);
				} else {
					de = new DialogueEntry();
					de.lines = new String[] {
							"О Bodeas, пожалуйста, просто думаю,",
							"Раны ад, несомненно, принесет" };
					dialogues.addElement(de);

					de = new DialogueEntry();
					de.lines = new String[] { "Я буду стоять рядом с вами",
							"Но мои силы могут уменьшаться" };
					dialogues.addElement(de);

					de = new DialogueEntry();
					de.lines = new String[] { "Для преступного мира подрывает",
							"каст богов" };
					dialogues.addElement(de);
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
			break;

		case 11:
			try {
				sprites[0] = Image.createImage("/images/hellbg.png");
				sprites[1] = Image.createImage("/images/ereniki.png");
				sprites[2] = Image.createImage("/images/hadesback.png");

				spriteX[0] = -40;
				spriteDX[0] = 1;
				spriteFrames[0] = 20;

				spriteX[1] = -20;
				spriteDX[1] = 2;
				// Sixteen frames here, so this figure stops at x=12; the third image slides from
				// x=130 to 80 over 25 frames.
				spriteFrames[1] = 16;
				spriteShake[1] = true;

				spriteX[2] = 130;
				spriteY[2] = 60;
				spriteFrames[2] = 25;
				spriteDX[2] = -2;

				de = new DialogueEntry();
				de.lines = new String[] {
						"Твой молодой дурак едет сюда",
						"Борьба миньонов для тебя, дорогая" };
				dialogues.addElement(de);

				de = new DialogueEntry();
				de.lines = new String[] {
						"Его поиски, кажется, для хорошего",
						"Но его ум не останется чистым",
						"если он оставит это место с тобой!" };
				dialogues.addElement(de);
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;

		case 15:
			try {
				sprites[0] = Image.createImage("/images/hellbg.png");
				sprites[1] = Image.createImage("/images/finale.png");
				sprites[2] = Image.createImage("/images/hadesback.png");

				spriteDX[0] = -1;
				spriteFrames[0] = 25;

				// The finale image starts moving only after six advances, on the seventh and last
				// screen, drifting left 130 pixels.
				spriteDelay[1] = 6;
				spriteDX[1] = -1;
				spriteFrames[1] = 130;

				spriteX[2] = 80;
				spriteY[2] = 60;
				spriteFrames[2] = 50;
				spriteDX[2] = 1;
				// After four advances, on the fifth screen, this image moves right from x=80 to
				// 130 over 50 frames, reaching the viewport's right edge.
				spriteDelay[2] = 4;

				de = new DialogueEntry();
				de.lines = new String[] {
						"Правильно ли это любить свой лук?",
						"Вот слово, чтобы вы знали:" };
				dialogues.addElement(de);

				de = new DialogueEntry();
				de.lines = new String[] { "Ты уйдешь и",
						"                не вернусь",
						"Для души я тогда тресну" };
				dialogues.addElement(de);

				de = new DialogueEntry();
				de.lines = new String[] { "Мы встретимся",
						"            когда судьба команды",
						"И я надеюсь, что в ее руках:" };
				dialogues.addElement(de);

				de = new DialogueEntry();
				de.lines = new String[] {
						"Это не будет слишком долго,",
						"пока вы не пришли к преисподней!" };
				dialogues.addElement(de);

				de = new DialogueEntry();
				de.lines = new String[] {
						"Эриники, мы должны идти,",
						"Мой ум исказился, но я знаю:" };
				dialogues.addElement(de);

				de = new DialogueEntry();
				de.lines = new String[] {
						"Когда мы клянемся вечной любви,",
						"Когда мы взираем на звезды в вышине,",
						"Я буду чувствовать себя еще раз" };
				dialogues.addElement(de);

				de = new DialogueEntry();
				de.lines = new String[] {
						"Впереди еще есть опасность",
						"Мы будем вместе преодолевать" };
				dialogues.addElement(de);
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;

		default:
			// Unlisted stages get no screens; the first paint ends the scene at once.
			finished = true;
			break;
		}

		String track;
		// Stages above 7 use the hell track, the rest the slow one.
		if (stage > 7)
			track = "/sound/hell.mid";
		else
			track = "/sound/slow.mid";

		try {
			Thread.sleep(20);
		} catch (InterruptedException ie) {
		}
		width = getWidth();
		height = getHeight();

		lineHeight = font.getHeight();
		// The first screen starts with three lines already risen; later screens restart at 0 and
		// rise from below the bottom edge.
		textScroll = 3 * lineHeight;

		// A MediaException at any step closes and drops the player, so the scene runs silently.
		if (game.options.soundEnabled) {
			try {
				music = Manager.createPlayer(getClass()
						.getResourceAsStream(track),
						"audio/midi");

				music.realize();
				music.prefetch();
				music.start();
			} catch (IOException e) {
			} catch (MediaException me) {
				if (music != null)
					music.close();
				music = null;
			}
		}
	}

	public final void paint(Graphics g) {
		if (repaintTask != null) {
			repaintTask.cancel();
			repaintTask = null;
		}

		// Once finished, music is stopped and closed, the timer ends, and control returns to the
		// game without drawing or scheduling another frame.
		if (finished) {
			if (music != null) {
				try {
					music.stop();
				} catch (MediaException me) {
				}
				music.close();
				music = null;
			}
			// Cancelling ends the timer for good, so once finished the canvas never schedules
			// another frame.
			timer.cancel();
			game.cutSceneOver();
			return;
		}

		// Motion and scroll advance once per paint, so their speed follows the frame rate.
		update();

		g.setColor(0);

		// Shift binds looser than minus, so this is (width - 130) / 2; a 176-pixel screen gives
		// left = 23.
		int left = width - WIDTH >> 1;

		for (int i = 0; i < 3; ++i) {
			if (sprites[i] != null) {
				int shakeX = 0;

				// Shake affects only this frame's drawing; spriteX itself is unchanged.
				if (spriteShake[i] && random.nextInt(10) == 0) {
					shakeX = 1 + random.nextInt(2);
				}

				g.drawImage(sprites[i], left + spriteX[i] + shakeX,
						TOP_MARGIN + spriteY[i], 0);
			}
		}

		// Masks are drawn after the sprites so any part of an image outside the viewport is
		// covered.
		g.fillRect(0, TOP_MARGIN, left, WIDTH + TOP_MARGIN);
		g.fillRect(left + WIDTH, TOP_MARGIN, width - left - WIDTH,
				WIDTH + TOP_MARGIN);
		g.fillRect(0, WIDTH + TOP_MARGIN + TOP_MARGIN, width, height
				- WIDTH - TOP_MARGIN);

		g.fillRect(0, 0, width, TOP_MARGIN);
		// The frame is centred on a width of 134 rather than 130; on a 176-pixel screen it sits at
		// x=21.
		g.drawImage(frameImage, width - WIDTH - TOP_MARGIN >> 1,
				TOP_MARGIN, 0);
		g.setFont(font);

		if (dialogIndex < dialogues.size()) {
			DialogueEntry de = (DialogueEntry) dialogues
					.elementAt(dialogIndex);

			g.setColor(de.color);
			for (int i = 0; i < de.lines.length; ++i) {
				// Each line is centred on its own width, one lineHeight below the previous.
				g.drawString(de.lines[i],
						width - font.stringWidth(de.lines[i]) >> 1,
						height - textScroll + i * lineHeight, 0);
			}
		}

		final long cTime = System.currentTimeMillis();
		repaintTask = new TimerTask() {
			public final void run() {
				repaint();
			}
		};

		// Delay is 140 minus the time since the last paint, at least 1 ms; a paint 100 ms after
		// the previous one queues the next in 40 ms, and the first paint, with lastPaintTime 0,
		// queues it in 1 ms.
		timer.schedule(repaintTask, Math.max(1, 140 - cTime + lastPaintTime));
		lastPaintTime = cTime;
	}

	/**
	 * Later paints use the new size for centring, masks and the text target.
	 */
	public final void sizeChanged(int w, int h) {
		width = w;
		height = h;
	}

	/**
	 * Moves each sprite whose delay has run out and that has frames left, then raises the text or
	 * starts the wait, and auto advances after three seconds.
	 */
	private void update() {
		for (int i = 2; i >= 0; --i) {
			if (spriteDelay[i] <= 0) {
				if (spriteFrames[i] > 0) {
					spriteFrames[i]--;
					spriteX[i] += spriteDX[i];
					spriteY[i] += spriteDY[i];
				}
			}
		}

		if (dialogIndex < dialogues.size()) {
			DialogueEntry de = (DialogueEntry) dialogues
					.elementAt(dialogIndex);
			// Same target as in keyPressed, so raising the text by hand and by scrolling ends at
			// the same spot.
			if (textScroll < Math.max(height - DIALOGUE_HEIGHT, lineHeight
					* de.lines.length)) {
				++textScroll;
			} else if (!waiting) {
				waiting = true;
				waitStart = System.currentTimeMillis();
			}
		}

		// After 3 seconds of waiting, auto go next
		if (waiting && (System.currentTimeMillis() - waitStart) > 3000) {
			// Simulates key 5; since waiting is true, keyPressed goes to the next screen.
			keyPressed(Canvas.KEY_NUM5);
		}
	}

	/**
	 * Advancing takes two steps: the first press while text is rising jumps it to its final
	 * position and starts the wait, the second moves to the next screen. Both game actions and the
	 * number keys 2, 4, 5, 6 and 8 count, so either mapping works.
	 */
	public final void keyPressed(int keyCode) {
		boolean advance = false;
		switch (getGameAction(keyCode)) {
		case Canvas.FIRE:
		case Canvas.DOWN:
		case Canvas.LEFT:
		case Canvas.RIGHT:
		case Canvas.UP:
			advance = true;
			break;

		default:
			break;
		}

		switch (keyCode) {
		case Canvas.KEY_NUM5:
		case Canvas.KEY_NUM8:
		case Canvas.KEY_NUM2:
		case Canvas.KEY_NUM6:
		case Canvas.KEY_NUM4:
			advance = true;
			break;

		default:
			break;
		}

		if (advance) {
			if (dialogIndex < dialogues.size()) {
				if (!waiting) {
					DialogueEntry de = (DialogueEntry) dialogues
							.elementAt(dialogIndex);
					textScroll = Math.max(height - DIALOGUE_HEIGHT,
							de.lines.length * lineHeight);
					waiting = true;
					waitStart = System.currentTimeMillis();
				} else {
					// Each screen change counts down the sprite delays, which is how sprites are
					// tied to particular screens.
					for (int i = 0; i < 3; ++i) {
						if (spriteDelay[i] > 0) {
							--spriteDelay[i];
						}
					}

					waiting = false;
					textScroll = 0;
					++dialogIndex;

					// Passing the last screen sets finished; the next paint closes the scene.
					if (dialogIndex >= dialogues.size()) {
						finished = true;
					}
				}
			} else {
				// With no screens left, or none loaded, any advance ends the scene.
				finished = true;
			}
		}
	}

	public final void commandAction(Command c, Displayable s) {
		if (c == skipCommand) {
			finished = true;
		}
	}

}
