/*
 * The first screen asks whether sound should be on. handleKey ignores every key except the two
 * soft keys it was given. Either soft key sets the global music flag and the canvas default, then
 * moves the canvas to state 1.
 */
import javax.microedition.lcdui.Graphics;

// 开始画面（状态 0）：询问是否开启声音，左软键是、右软键否，然后进入片头
public final class LoadingScreen
{
	private GameCanvas canvas;
	private int leftKey;
	private int rightKey;
	private int width;
	private int height;

	public LoadingScreen(GameCanvas canvas, int leftKey, int rightKey, int width, int height, int mode)
	{
		this.canvas = canvas;
		this.leftKey = leftKey;
		this.rightKey = rightKey;
		this.width = width;
		this.height = height;
	}

	public final void handleKey(int keyCode)
	{
		if (keyCode != leftKey && keyCode != rightKey)
			return;
		// The left soft key means yes (music on) and the right means no.
		GameCanvas.musicEnabled = keyCode == leftKey;
		canvas.musicOnDefault = GameCanvas.musicEnabled;
		canvas.changeState(1);
	}

	// 与退出确认画面（状态 201）同样的画法
	public final void paint(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		g.setColor(16777215);
		// Anchor 33 is HCENTER|BOTTOM, so the question sits just above the middle; 36 and 40 pin 是
		// and 否 to the bottom-left and bottom-right corners.
		g.drawString("是否开启声音", width / 2, height / 2, 33);
		g.drawString("是", 0, height, 36);
		g.drawString("否", width, height, 40);
	}

	public final void release()
	{
		canvas = null;
	}
}
