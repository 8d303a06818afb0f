/*
 * MIDlet entry point. It keeps itself in the static ins, builds the GameCanvas only on the first
 * startApp, exits through destroyApp then notifyDestroyed, and asks the platform to open the
 * MIDlet-Info-URL attribute.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// 游戏入口 MIDlet
public class game extends MIDlet
{
	public static game ins;
	private GameCanvas canvas;

	public game()
	{
		ins = this;
	}

	protected void startApp()
	{
		// A later startApp after a pause shows the same canvas again instead of building a new
		// one.
		if (canvas == null)
			canvas = new GameCanvas(this);
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}

	// 退出游戏
	public void exitGame()
	{
		destroyApp(true);
		notifyDestroyed();
	}

	// 打开更多游戏页面，不退出
	public void showWap()
	{
		try
		{
			platformRequest(getAppProperty("MIDlet-Info-URL"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
