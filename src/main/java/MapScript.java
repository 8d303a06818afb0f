import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * One event script of a map file: a byte count of conditions, each five big-endian ints
 * [op, a, b, once, 0], then a byte count of commands, each five ints [op, p1..p4].
 */
public final class MapScript
{
	private GameMap map;
	private int[][] conditions;
	private int[][] commands;
	// 下一条要执行的命令；不为 0 时表示上次因地图忙而中断
	private int next = 0;
	// 条件中有不可重复的（第 4 个值为 1），执行完后脚本失效
	private boolean once;
	boolean active = true;

	public MapScript(GameMap map, byte[] data) throws IOException
	{
		this.map = map;
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		conditions = readRecords(in);
		commands = readRecords(in);
	}

	private static int[][] readRecords(DataInputStream in) throws IOException
	{
		// The count is one unsigned byte, so there are at most 255 records. Every record is five
		// ints whatever its op.
		int[][] records = new int[in.readUnsignedByte()][5];
		for (int i = 0; i < records.length; i++)
			for (int j = 0; j < 5; j++)
				records[i][j] = in.readInt();
		return records;
	}

	// 条件满足时执行命令，返回 true；某条命令让地图进入等待状态时，下次从其后继续
	public final boolean execute()
	{
		// Conditions are checked only on a fresh run, and a resumed run skips them. With no
		// conditions, the commands always run.
		if (next == 0)
		{
			once = false;
			for (int i = 0; i < conditions.length; i++)
			{
				if (!map.checkCondition(conditions[i]))
					return false;
				// One non-repeatable condition is enough to mark the whole script.
				once |= !map.repeatable;
			}
		}
		while (next < commands.length)
		{
			int[] cmd = commands[next++];
			map.runCommand(cmd);
			// next already points past this command, so the next call continues without running it
			// again.
			if (cmd[0] == 11 || GameMap.needRedraw || map.npcMoving || GameMap.cameraMoving || GameMap.heroEventActive)
				return true;
		}
		next = 0;
		if (once)
			active = false;
		return true;
	}
}
