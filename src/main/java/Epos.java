import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet the host starts: it shows the story scenes one stage after another.
public final class Epos extends MIDlet {

	static final int LAST_STAGE = 15;

	Options options = new Options();
	private int stage = 1;

	protected void startApp() {
		Display.getDisplay(this).setCurrent(new DialogueCanvas(stage, this));
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	// Called by a scene once it has ended: the game goes on to the next stage, and ends after
	// the finale.
	void cutSceneOver() {
		if (stage >= LAST_STAGE) {
			destroyApp(true);
			notifyDestroyed();
			return;
		}
		++stage;
		Display.getDisplay(this).setCurrent(new DialogueCanvas(stage, this));
	}
}
