// 对话队列中的一行：文字和强调范围
public final class DialogLine
{
	String text;
	/**
	 * Start and end character indices of the emphasised span within text.
	 */
	int highlightStart;
	int highlightEnd;

	public DialogLine(String text, int highlightStart, int highlightEnd)
	{
		this.text = text;
		this.highlightStart = highlightStart;
		this.highlightEnd = highlightEnd;
	}
}
