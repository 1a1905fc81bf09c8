// The player's settings; the scenes read soundEnabled to decide on music.
public final class Options {
	boolean soundEnabled = true;
}
