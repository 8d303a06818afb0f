/*
 * Static drawing and number helpers for the MIDP canvas. They share one Random and four system
 * fonts. They draw plain, outlined, fixed-width-wrapped and highlighted text, a proportional
 * scroll bar and filled rectangles, and they test rectangle overlap. They build stat arrays for a
 * hero level and for an enemy type and difficulty. Each drawing call sets the font and colour on
 * the Graphics it gets and leaves them set.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// 绘图、文字、随机数和属性公式
public final class GraphicsUtil
{
	public static Random random = new Random();
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	public static Font highlightFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	// 对话中强调文字的颜色
	private static final int HIGHLIGHT = 0xffff00;

	// [lo, hi) 之间的随机整数
	public static int randomRange(int lo, int hi)
	{
		// nextInt may be negative and % keeps its sign, so abs brings it into 0..hi-lo-1: for lo
		// 3, hi 7 and nextInt -10, -10 % 4 is -2, abs gives 2 and the result is 5; hi equal to lo
		// makes the modulus zero and throws ArithmeticException.
		return lo + Math.abs(random.nextInt() % (hi - lo));
	}

	public static int getTransform(boolean flipX, boolean flipY)
	{
		// Flipping both axes is the same as a 180° rotation, and a vertical flip alone is a mirror
		// plus a 180° turn.
		if (flipX && flipY)
			return javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
		if (flipX)
			return javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
		if (flipY)
			return javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
		return javax.microedition.lcdui.game.Sprite.TRANS_NONE;
	}

	public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
	{
		// The comparisons are strict, so rectangles that only share an edge do not count:
		// (0,0,10,10) against (10,0,5,5) fails 10 < 0 + 10.
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	public static void fillRect(Graphics g, int x, int y, int w, int h, int color)
	{
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

	public static void drawText(Graphics g, String s, int x, int y, int anchor, int color, Font f)
	{
		g.setFont(f);
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	// 描边文字：先用 outline 色画四个偏移，再用 color 画中间
	public static void drawText(Graphics g, String s, int x, int y, int anchor, int outline, int color, Font f)
	{
		g.setFont(f);
		g.setColor(outline);
		// The four one-pixel offsets form the outline, and the centre copy is drawn last so the
		// fill colour covers their middle.
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	// 从第 start 个字起，每行 charsPerLine 个字，最多 maxLines 行
	public static void drawText(Graphics g, String s, int x, int y, int color, int start, int charsPerLine, int maxLines, Font f)
	{
		g.setFont(f);
		g.setColor(color);
		// start moves on by charsPerLine each row, so 25 characters at 10 per row give rows 0–10,
		// 10–20 and 20–25, each one font height lower.
		for (int i = 0; i < maxLines && start < s.length(); i++, start += charsPerLine)
			g.drawString(s.substring(start, Math.min(start + charsPerLine, s.length())), x, y + i * f.getHeight(), Graphics.TOP | Graphics.LEFT);
	}

	// 文本页的滚动条：高 height，滑块位置和长度按行数计算
	public static void drawText(Graphics g, String s, int x, int y, int height, int start, int pageChars, int charsPerLine)
	{
		// Ceiling division gives the line count, so 25 characters at 10 per line are 3 lines; an
		// empty string gives 0 and nothing is drawn.
		int lines = (s.length() + charsPerLine - 1) / charsPerLine;
		if (lines <= 0)
			return;
		int page = Math.min(pageChars / charsPerLine, lines);
		g.setColor(0x808080);
		g.fillRect(x, y, 3, height);
		g.setColor(0xffffff);
		// With height 90, start 10, pageChars 20 and 3 lines, the thumb starts 90·1/3 = 30 down
		// and is 90·2/3 = 60 tall; it is never shorter than 4 pixels.
		g.fillRect(x, y + height * (start / charsPerLine) / lines, 3, Math.max(height * page / lines, 4));
	}

	// 对话的一行：[hlStart, hlEnd) 的字用强调色，hlEnd 为 0 不强调，-1 表示到行尾，hlStart 为 -1 表示从行首
	public static void drawDialogText(Graphics g, String s, int x, int y, int color, int outline, int charsPerLine, Font f, int hlStart, int hlEnd)
	{
		// The text is cut to one row first, so the highlight bounds are clamped against what is
		// actually drawn.
		if (s.length() > charsPerLine)
			s = s.substring(0, charsPerLine);
		// For "abcdef" with hlStart 2 and hlEnd 4, from is 2 and to is 4, giving "ab" plain, "cd"
		// highlighted and "ef" plain; hlEnd 0 puts both bounds at the end, so the whole line is
		// plain.
		int from = hlEnd == 0 ? s.length() : Math.min(Math.max(hlStart, 0), s.length());
		int to = hlEnd == 0 ? s.length() : (hlEnd < 0 ? s.length() : Math.min(hlEnd, s.length()));
		// Anchor 20 is TOP|LEFT, and each later segment starts at the pixel width of the text
		// before it.
		drawText(g, s.substring(0, from), x, y, 20, outline, color, f);
		drawText(g, s.substring(from, to), x + f.stringWidth(s.substring(0, from)), y, 20, outline, HIGHLIGHT, f);
		drawText(g, s.substring(to), x + f.stringWidth(s.substring(0, to)), y, 20, outline, color, f);
	}

	// 主角某等级的属性：与 Item 中派生属性的规则一致，长度固定
	public static int[] statsForLevel(int level)
	{
		// Index 4 is never set and stays 0; level 3 gives [1] 8, [2] 6, [3] 160, [5] 16, [6] 4,
		// [7] 24, [9] 4 and [11] 3.
		int[] stats = new int[12];
		stats[0] = level;
		stats[1] = 5 + level;	// 体质
		stats[2] = 3 + level;	// 元神
		stats[3] = stats[1] * 20;	// 生命上限
		stats[5] = 10 + level * 2;	// 攻击
		stats[6] = stats[1] / 2;	// 防御
		stats[7] = stats[2] << 2;	// 法术伤害
		stats[8] = 5;	// 暴击率
		stats[9] = stats[1] / 2;	// 每次回复
		stats[10] = 100;	// 真气上限，两位主角固定为 100
		stats[11] = stats[2] / 2;
		return stats;
	}

	// 敌人的属性：[1] 生命，[2] 接触伤害，[4] 掉落铜钱
	public static int[] loadStats(int type, int difficulty)
	{
		// Index 3 stays 0; type 2 at difficulty 3 gives life 52, contact damage 10 and 15 coins.
		int[] stats = new int[5];
		stats[0] = type;
		stats[1] = 20 + type + difficulty * 10;
		stats[2] = 4 + difficulty * 2;
		stats[4] = 5 * difficulty;
		return stats;
	}
}
