/*
 * Lifecycle entry point that, on first start, creates the Game canvas, shows it and runs it on its
 * own thread, and on destroy can open a Game-selected URL before exiting.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftRF73 extends MIDlet
{
	public static Game canvas;
	public static GloftRF73 instance;

	public static long constructionCount = 1161981756646125696L;

	public GloftRF73()
	{
		instance = this;
		++constructionCount;
	}

	public final void startApp()
	{
		// A resume after pause keeps the existing canvas and thread.
		if (canvas == null)
		{
			canvas = new Game();
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
		}
	}

	public final void pauseApp()
	{
		notifyPaused();
	}

	public final void destroyApp(boolean unconditional)
	{
		Display.getDisplay(this).setCurrent(null);
		if (Game.openUrlOnExit)
		{
			// Any request failure is ignored so exit still proceeds.
			try
			{
				platformRequest(Game.urls[Game.urlIndex]);
			}
			catch(Exception exception) { }
		}
		notifyDestroyed();
		canvas = null;
	}
}
