/*
 * Runs one game map. loadMap reads the tile layers, event scripts and text strings from the map's
 * data files and decodes only the tile images the map uses. update and paint are then called per
 * frame. update first glides the camera toward a target set by a command. Otherwise it steps the
 * event NPCs and, when nothing is moving or acting, gives each active MapScript in order a chance
 * to execute. runCommand and checkCondition take an int array whose first element picks the action
 * or test, and they change camera, dialog, NPC, flag and transition state held mostly in static
 * fields shared with GameCanvas and ActionData. paint draws the main layer and queues NPCs and
 * foreground tiles with GameCanvas, paintOverlay draws the overlay layer, and isBlocked reads
 * walkability from the flag layer.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 关卡地图控制
public final class GameMap
{
	/**
	 * Largest cameraX recorded by command 12. cameraLimited is set alongside it, and both are
	 * reset when a map is entered without a save.
	 */
	public static int cameraLimit = 0;
	public static boolean cameraLimited = false;
	private Vector scripts;	// GameMap类的事件脚本
	private Image scrollImage;	// 滚轴背景
	/**
	 * Event NPCs added by command 14, stepped by update and queued for drawing by paint. Commands
	 * look entries up by their type field.
	 */
	public static Vector events = new Vector();
	private int targetX,//摄像机要移动到的目标坐标
		targetY;
	/**
	 * Command codes that also call ActionData.setAction(-99) at the start of runCommand.
	 */
	private static byte[] skipRun = {2,3,4,5,8,11,19};
	public static boolean cameraMoving = false;

	// =1:满足某事件,要移动摄像机,初始0
	// =2:返回保存的视角,移动结束后置为0;其余情况移动结束后置为3
	public static int moveState = 0;

	public static int timerValue = 0;

	private int saveCameraX = 0,//用于保存移动前的摄像机坐标
		saveCameraY = 0;

    /**
     * Stage, map, x and y for the next map switch, written by setArgBuffer and command 1.
     */
    public static int[] args = new int[4];

    public static boolean textVisible = true;

    boolean npcMoving = false;
    boolean repeatable = true;

    public static GameMap instance;

    /**
     * Set by command 34. From then on update counts timerTicks, and condition 9 compares against
     * that count.
     */
    private boolean timerStarted = false;
    private int timerTicks = 0;

	private Image titleImage = null;
	private Image mapImage = null;
	Image[] tiles = null;
	short[][] tileColumns;	// 地块,[0]主层,[1]前景层,[2]覆盖层,[3]标志位
	int mapWidth = 0;
	private int mapHeight = 0;
	public static int mapPixelWidth = 0;
	public static int mapPixelHeight = 0;
	private String[] texts = null;
	public static int tileSize = 24;
	private int sheetColumns = 0,	// 地图图片的列数
		sheetRows = 0;	// 地图图片的行数
	private boolean scrollBackground = false;
	private int scrollSpeed = 0;
	private int scrollIndex = 0;
	public static Image[] npcImages = new Image[10];
	/**
	 * Ten fixed slots for static NPCs placed by command 13. Positions are in tiles, and a slot is
	 * free when its x and y are both -1.
	 */
	private static int[] npcX = new int[10], npcY = new int[10], npcIds = new int[10];
	public static boolean[] npcActive = new boolean[10];//npc是否活动
	public static boolean needRedraw = false;
	public static boolean heroEventActive = false;
	private static boolean npcBusy = false;
	public static int cameraX = 0;
	public static int cameraY = 0;
	public static boolean whiteScreen = false;
	/**
	 * One flag per entry of tiles, read from map.date. It tells paint to draw that foreground
	 * image directly instead of queuing it.
	 */
	private boolean[] animation;
	public static int mapId;
	public static int showSpeed = 0;
	public static int showDelay = 0;
	/**
	 * Main-layer tile images cut from map.png, numbered row by row across the sheet. tiles holds
	 * the foreground and overlay images from map.date instead.
	 */
	public Image[] mapTiles = null;

    public static final void setArgBuffer(int stageId,int mapNo,int x,int y)
    {
        // A stageId of 0 or less leaves args unchanged, so state 4 is entered with the previous
        // target.
        if(stageId>0)
        {
            args[0]=stageId;
            args[1]=mapNo;
            args[2]=x;
            args[3]=y;
        }
        GameCanvas.instance.changeState(4);
    }

    public final void runCommand(int[] cmd)
    {
        // The lines after this loop reset pendingAction and keyCode for every command, so the only
        // extra effect of a skipRun match is setAction(-99).
        for(int i=0;i<skipRun.length;i++)
            if(skipRun[i]==cmd[0])
            {
                ActionData.instance.pendingAction=0;
                GameCanvas.instance.keyCode=-99;
                ActionData.instance.setAction(-99);
                break;
            }
        // Done for every command, so pending input and any queued hero action are dropped before
        // the command acts.
        ActionData.instance.pendingAction=0;
		GameCanvas.instance.keyCode=-99;
		switch(cmd[0])
		{
            case 0:
			break;

            case 1:
			GameCanvas.instance.firstRun=true;
			// Copies cmd[1..4] into args before setArgBuffer. setArgBuffer repeats the copy only when
			// cmd[1] > 0, then always switches the canvas to state 4.
			System.arraycopy(cmd, 1, args, 0, args.length);
            setArgBuffer(cmd[1], cmd[2], cmd[3], cmd[4]);
            ActionData.instance.setPose(6,true);
            break;

            case 2:{
            // 文本按每行12个字拆分成对话
            int startFound=0;
            int endFound=0;
            int speakerId=cmd[2];
            // The text is cut into 12-character lines and length/12+1 chunks are tried. An empty
            // last chunk is skipped by the length check below, so 24 characters give lines from
            // chunks 0 and 1 and nothing from chunk 2.
            int chunkCount=this.texts[cmd[1]].length()/12+1;

            for(int chunk=0;chunk<chunkCount;chunk++)
            {
            	int highlightStart=-1;
            	int highlightEnd=0;
            	// cmd[3] and cmd[4] are character positions of a highlighted span, each mapped
            	// into the chunk that holds it. The bounds are strict, so a position that is a
            	// multiple of 12 matches no chunk. For cmd[3]=5 and cmd[4]=20, chunk 0 gets start
            	// 5 and end -1, chunk 1 gets start -1 and end 8, and chunk 2 gets start -1 and end
            	// 0.
            	if(cmd[3]>chunk*12&&cmd[3]<12*(chunk+1)&&startFound==0)
            	{
            		highlightStart=cmd[3]-chunk*12;
                    startFound=1;
            	}
            	if(cmd[4]>chunk*12&&cmd[4]<12*(chunk+1)&&startFound!=0)
                {
                    highlightEnd=cmd[4]-chunk*12;
                    endFound=1;
                }

            	if(highlightEnd==0&&startFound!=0&&endFound==0)
            	{
            		highlightEnd=-1;
            	}
                if(this.texts[cmd[1]].substring(chunk*12,(chunk+1)*12>this.texts[cmd[1]].length()?this.texts[cmd[1]].length():(chunk+1)*12).length()>0)
                {
                    // dialogQueue and speakerIds are appended together, so their entries stay in
                    // step with one speaker id per line.
                    GameCanvas.instance.dialogQueue.addElement(new DialogLine("0|"+this.texts[cmd[1]].substring(chunk*12,(chunk+1)*12>this.texts[cmd[1]].length()?this.texts[cmd[1]].length():(chunk+1)*12),highlightStart,highlightEnd));
                    GameCanvas.instance.speakerIds.addElement(""+speakerId);
                }
            }
            // The portrait for speaker cmd[2] is loaded only once and kept in portraits. A missing
            // image is ignored.
            if(GameCanvas.instance.portraits[cmd[2]]==null)
	            try
	            {
            		GameCanvas.instance.portraits[cmd[2]]=GameCanvas.loadImage("/head/"+cmd[2]+".png");
	            }
                catch(Exception e){}
            ActionData.instance.setPose(6,ActionData.instance.facingLeft);
            needRedraw=true;
            break;
                }case 3:
                ActionData.instance.autoMoving=true;
            // Tile coordinates become pixels here: tile (5,3) with 24-px tiles gives a target of
            // (120,72).
            ActionData.instance.targetX=cmd[1]*tileSize;
            ActionData.instance.targetY=cmd[2]*tileSize;
            ActionData.instance.state=1;
            needRedraw=true;
            break;

            case 4:
                // The pair (-1,-1) returns to the view saved by the last other call. Any other
                // pair saves the current camera first, so two moves in a row overwrite the saved
                // view.
                cameraMoving=true;
                if(cmd[1]==-1&&cmd[2]==-1)//恢复
                {
                    targetX=saveCameraX;
                    targetY=saveCameraY;
                    moveState=2;
                }
                else//保存当前的视角坐标
                {
                    saveCameraX=cameraX;saveCameraY=cameraY;
                    // The hero's world position is recorded as its screen position plus the camera
                    // before the camera starts moving.
                    ActionData.instance.worldX=ActionData.instance.x+cameraX;
                    ActionData.instance.worldY=ActionData.instance.y+cameraY;
                    // Tile column 10 gives targetX 240-120=120, which puts that tile half the
                    // 240-px screen width from the left edge.
                    targetX=cmd[1]*tileSize-120;//让目标地块位于屏幕水平中心
                    targetY=cmd[2]*tileSize;
                    moveState=1;
                }
                ActionData.instance.setPose(6,ActionData.instance.facingLeft);
                break;

            case 5:
             break;

                case 6:
                break;

                case 7:
                    int count= GameCanvas.instance.sceneSprites.size();
                for(int i=0;i<count;i++)
                {
                    Sprite sprite=(Sprite) GameCanvas.instance.sceneSprites.elementAt(i);
                    // Scene sprites are matched by the tile that contains their pixel position,
                    // and every match is marked on screen.
                    if(cmd[2]==sprite.posX/tileSize&&cmd[3]==sprite.posY/tileSize)
                        sprite.onScreen=true;
                }
            break;

            case 8:
            break;

            case 9:
                // Sets a global flag that condition 3 compares against.
                GameCanvas.flags[cmd[1]]=cmd[2];
                break;

            case 10:

                // cmd[1] picks an animation or a screen transition. Subtypes 1 and 3 to 7 pass
                // tile coordinates turned into pixels with the camera offset added, and only
                // subtype 4 also scales cmd[4] by tileSize.
                switch(cmd[1])
                {
                    case 0:
                    case 8:
                    case 9:
                    break;
                    case 1:
                        GameCanvas.instance.addAnimation(cmd[1],cmd[2]*tileSize+cameraX,cmd[3]*tileSize+cameraY,cmd[4]);
                        break;
                    case 2:
                        GameCanvas.instance.addAnimation(cmd[1],0,0,2);
                        break;
                    case 3:
                        GameCanvas.instance.addAnimation(cmd[1],cmd[2]*tileSize+cameraX,cmd[3]*tileSize+cameraY,cmd[4]);
                        break;
                    case 4:
                        GameCanvas.instance.addAnimation(cmd[1],cmd[2]*tileSize+cameraX,cmd[3]*tileSize+cameraY,cmd[4]*tileSize);
                        break;
                    case 5:
                        GameCanvas.instance.addAnimation(cmd[1],cmd[2]*tileSize+cameraX,cmd[3]*tileSize+cameraY,cmd[4]);
                        break;
                    case 6:
                        GameCanvas.instance.addAnimation(cmd[1],cmd[2]*tileSize+cameraX,cmd[3]*tileSize+cameraY,cmd[4]);
                        break;
                    case 7:
                        GameCanvas.instance.addAnimation(cmd[1],cmd[2]*tileSize+cameraX,cmd[3]*tileSize+cameraY,cmd[4]);
                        break;
                    case 11:
                        // Subtypes 11, 12, 15 and 16 load an image into GameCanvas.scrollImage and
                        // start a transition with its own type and start position. Subtype 13
                        // takes its shake length from cmd[2].
                        GameCanvas.instance.scrollImage=GameCanvas.loadImage("/res/trans_blask.png");
                    GameCanvas.transitionType=0;
                    GameCanvas.instance.transitioning=true;
                    GameCanvas.instance.shakeTicks=0;
                    GameCanvas.instance.transitionPos=270;
                    needRedraw=true;
                    break;
                        case 12:
                            GameCanvas.instance.scrollImage=GameCanvas.loadImage("/res/trans_blask.png");
                    GameCanvas.transitionType=1;
                    GameCanvas.instance.transitioning=true;
                    GameCanvas.instance.shakeTicks=0;
                    GameCanvas.instance.transitionPos=359;
                    needRedraw=true;
                    break;
                    case 13:
                    GameCanvas.transitionType=2;
                    GameCanvas.instance.transitioning=true;
                    GameCanvas.instance.shakeTicks=cmd[2];
                    GameCanvas.instance.transitionPos=5;
                    break;
                        case 14:
                    GameCanvas.transitionType=3;
                    GameCanvas.instance.transitioning=true;
                    GameCanvas.instance.shakeTicks=0;
                    GameCanvas.instance.transitionPos=20;
                    needRedraw=true;
                    break;
                            case 15:
                                GameCanvas.instance.scrollImage=GameCanvas.loadImage("/npc/demo0.png");
                    GameCanvas.transitionType=4;
                    GameCanvas.instance.transitioning=true;
                    GameCanvas.instance.shakeTicks=0;
                    GameCanvas.instance.transitionPos=-40;
                    needRedraw=true;
                    break;
                                case 16:
                                    GameCanvas.instance.scrollImage=GameCanvas.loadImage("/npc/demo5.png");
                    GameCanvas.transitionType=5;
                    GameCanvas.instance.transitioning=true;
                    GameCanvas.instance.shakeTicks=0;
                    GameCanvas.instance.transitionPos=-40;
                    needRedraw=true;
                    break;
                    default:
                    break;
                }
                break;

            case 11://开始战斗
                GameCanvas.instance.popup=new GameScreen(3);
            ActionData.instance.setPose(6,true);
            break;

            case 12:

                 // cameraFollows is cleared, so the camera stays where it is.
                 GameCanvas.cameraFollows=false;
                 // The camera limit is the furthest horizontal camera offset reached.
                 cameraLimit=Math.max(cameraLimit, cameraX);
            cameraLimited=true;
            GameCanvas.cameraFollows=false;
		    break;

            case 13:	// 添加或移除站在地图上的NPC：x,y,图片id,是否移除
		    // Adding takes the first free slot and loads the image for id cmd[3]. When all ten
		    // slots are taken, nothing is placed.
		    if(cmd[4]==0)
            for(int i=0;i<10;i++)
            {
                if(npcX[i]==-1&&npcY[i]==-1)
                {
                    npcImages[i]=GameCanvas.loadImage("/npc/npc"+cmd[3]+".png");
                    npcIds[i]=cmd[3];
                    npcX[i]=cmd[1];
                    npcY[i]=cmd[2];
                    npcActive[i]=false;
                    break;
                }
            }
            else
for(int i=0;i<10;i++)
            {
                // Removal clears every slot at that tile, not only the first, and leaves npcIds
                // unchanged.
                if(npcX[i]==cmd[1]&&npcY[i]==cmd[2])
                {
                    npcImages[i]=null;
                    npcX[i]=-1;
                    npcY[i]=-1;
                }
            }
		    ActionData.instance.state=0;
           break;
		
		case 14:	// 添加事件NPC
			// Arguments go in as cmd[4], x in pixels, y in pixels one tile lower, then cmd[3].
			// Tile (2,3) gives x 48 and y 96.
			events.addElement(new NpcSprite(cmd[4],cmd[1]*tileSize,(cmd[2]+1)*tileSize,cmd[3]));/* y+1*/
            ActionData.instance.state=0;
            break;
		
		case 15:	/*长图滚动背景：图片编号, 速度*/
            // Sets up the looping background that paint scrolls by scrollSpeed each frame in place
            // of the tile layers.
            this.scrollImage= GameCanvas.loadImage("/png/"+cmd[1]+".png");
            scrollBackground=true;
		    scrollSpeed=cmd[2];
		    break;
		
		case 16:	/* 主角是否可操作*/
            if(cmd[1]==0)
		    GameCanvas.instance.controlsEnabled=false;
		    else
            GameCanvas.instance.controlsEnabled=true;
            break;
		
		case 17:
            GameCanvas.instance.nameText=this.texts[cmd[1]];
		    GameCanvas.instance.talkText=this.texts[cmd[2]];
            showSpeed=cmd[3];
            showDelay=cmd[4];
            // The talk text is also appended to GameCanvas.messageText, which grows with each
            // command 17.
            GameCanvas.messageText+=this.texts[cmd[2]];
            break;
            
        case 18:// 移除对应id的NPC
        {
            // Only the first NPC of that type is removed, and releaseSlot is called before it
            // leaves the list.
            int size=events.size();
            for(int i=0;i<size;i++)
            {
                NpcSprite npc=(NpcSprite)events.elementAt(i);
                if(npc.type==cmd[1])
                {
                    npc.releaseSlot();
                    events.removeElementAt(i);
                    break;
                }
            }
        }
        break;
		case 19:	// 让对应id的NPC移动到指定地块，刷新时继续处理此事件
		{
		int size=events.size();
		// Only the first NPC of that type gets the target, converted from tiles to pixels.
		// npcMoving is set even when none matches, and update recomputes it on its next pass.
		for(int i=0;i<size;i++)
            {
                NpcSprite npc=(NpcSprite)events.elementAt(i);
                if(npc.type==cmd[1])
                {
                    npc.active=true;
                    npc.loopAction=cmd[4];
                    npc.moving=true;
                    npc.targetX=cmd[2]*tileSize;
                    npc.targetY=cmd[3]*tileSize;
                    npc.action=cmd[4];
                    break;
                }
            }
		npcMoving=true;
		}
			break;
		
		case 20:	// 切换对应id的NPC的动作和朝向
		{
		int size=events.size();
		for(int i=0;i<size;i++)
            {
            NpcSprite npc=(NpcSprite)events.elementAt(i);
            if(npc.type==cmd[1])
            {
            	int action=cmd[2];
            // Without a frame only the facing changes. With one, action and loopAction both take
            // cmd[2], frame.initialized is cleared, and actOnce and active are set.
            if(npc.frame!=null)
            {
                npc.frame.initialized=false;
                npc.acting=true;
                npc.action=action;
                npc.loopAction=action;
                npc.actOnce=true;
                npc.active=true;
                npc.moving=false;
            }
           
            // A direction of 0 means facing left.
            npc.facingLeft=cmd[3]==0;
            break;
            }
            }
		}
			break;
		
		case 21:	// 主角动作：动作, 朝向
			// Direction 0 means left. heroEventActive keeps update from running any script for as
			// long as it stays true.
			ActionData.instance.facingLeft=cmd[2]==0;
			ActionData.instance.sprites[ActionData.instance.heroType].initialized=false;
			ActionData.instance.state=cmd[1];
			heroEventActive=true;
			break;

		case 22:	// 让相应ID的NPC的动作播放还是停顿
			// Uses the first static NPC slot with that id. An id that was never placed does
			// nothing.
			for(int i=0;i<10;i++)
			{
				if(cmd[1]==npcIds[i])
				{
					npcActive[i]=cmd[2]!=0;
					break;
				}
			}
			break;

		case 23:// 显示/隐藏文本框
			if(cmd[1]==0)
				textVisible=false;
			else
				textVisible=true;
			break;

		case 24:
			break;

		case 25:
			GameCanvas.transitionType=6;
			GameCanvas.instance.transitioning=true;
			GameCanvas.instance.shakeTicks=cmd[1];
			needRedraw=true;
			break;

		case 26:
		case 27:
		break;
		
		case 28:
		timerValue=cmd[1];
			break;
		
		case 29:
			ActionData.instance.pendingAction=6;
			break;
		
		case 30:
			GameCanvas.instance.noticeText=this.texts[cmd[1]];
			break;
		
		case 31:
			GameCanvas.instance.noticeText="";
			break;

            case 32:
            // Feeds cmd[1] through GameCanvas.keyPressed as if the key had been pressed.
            GameCanvas.instance.keyPressed(cmd[1]);
			break;

            case 33:
            GameCanvas.instance.hintType=cmd[1];
            GameCanvas.instance.hintKey=cmd[2];
            GameCanvas.instance.hintSelect=cmd[3];
		    break;

            case 34:// 开始计时
            // From here on, update adds a tick on each pass that finds GameCanvas.scrollIndex a
            // multiple of 10 and nothing blocking.
            timerStarted=true;
		    break;

            case 35:
        // With the list empty, condition 6 returns true.
        GameCanvas.instance.sceneSprites.removeAllElements();
		    break;
		    
            default:
			break;
		}
	}
	
	// 事件触发条件，成功执行时返回true
	public final boolean checkCondition(int[] cmd)
	{
        // repeatable is reset to true on each call and cleared when cmd[3] is 1, before any test
        // runs. The returned value does not depend on it.
        repeatable=true;
		if(cmd[3]==1)repeatable=false;
		int column=0,row=0;
		
		switch(cmd[0])
        {
		case 0:
			// Condition 0 consumes the firstRun flag. It is true only once after it is set and is
			// always cleared.
			if(GameCanvas.instance.firstRun)
			{
                GameCanvas.instance.firstRun=false;
                return true;
			}
                    GameCanvas.instance.firstRun=false;
                return false;

                case 1:
                // The hero's map tile is its screen position plus the camera, divided by tileSize.
                // x 100 with cameraX 140 gives column 240/24=10.
                column=(ActionData.instance.x+cameraX)/tileSize;
                row=(ActionData.instance.y+cameraY)/tileSize;
                if((column)==cmd[1]&&(row)==cmd[2])
                return true;
                break;

                case 2:
                column=(ActionData.instance.x+cameraX)/tileSize;
                // Matches the hero's column only, whatever row the hero is in.
                if((column)==cmd[1])
                {
                    return true;
                }
                break;

                case 3:
                if(GameCanvas.flags[cmd[1]]==cmd[2])
                return true;
                break;

            case 4:
            // The test is handed to ActionData.isHitBy with the two parameters.
            if(ActionData.instance.isHitBy(cmd[1], cmd[2]))
                return true;
                break;

                case 6:
                {
                    int size=GameCanvas.instance.sceneSprites.size();
                    for(int i=0;i<size;i++)
                {
                    Sprite sprite=(Sprite) GameCanvas.instance.sceneSprites.elementAt(i);
                // True only when no scene sprite is marked on screen. An empty list also returns
                // true.
                if(sprite.onScreen)
                    return false;
                }
                return true;
                }
            
		case 7:	// 拥有物品的数量，p1=itemID,p2=数量
		{
			// count stays 0 when the item is absent, so a required amount of 0 or less still
			// passes. Otherwise the first bag entry with that id decides.
			int itemId=cmd[1];
			int count=0;
			Vector bag=GameCanvas.instance.bag;
			int size=bag.size();
			for(int j=0;j<size;j++)
			{
				Item item=(Item)bag.elementAt(j);
				if(item.itemId==itemId)
				{
					count=item.count;
					break;
				}
			}
			if(count>=cmd[2])
				return true;
			return false;
		}

                    case 8:
                    // runCommand sets keyCode to -99 on each command, so a key matches only if it
                    // arrives after the last command.
                    if(cmd[1]==GameCanvas.instance.keyCode)
			return true;
                    return false;

                case 9:
                // Fires when exactly cmd[1] ticks have passed since the timer started or since the
                // last match, then restarts the count from 0.
                if(timerStarted&&cmd[1]==timerTicks)
                    {
                    timerTicks=0;
                return true;
                    }
                return false;

                // Codes with no case here, including 5, return false.
                default:
                break;
		}
		return false;
	}

    /**
     * Writes each of the 10 slots as x, y and id (ints) plus the active flag, 13 bytes a slot and
     * 130 in all. loadThings reads them back in the same order.
     */
    public static void saveThings(DataOutputStream os) throws IOException
	{
		for(int i=0;i<GameMap.npcX.length;i++)
		{
			os.writeInt(GameMap.npcX[i]);
			os.writeInt(GameMap.npcY[i]);
			os.writeInt(GameMap.npcIds[i]);
			os.writeBoolean(GameMap.npcActive[i]);
		}
	}

    public static final void loadThings(DataInputStream is) throws IOException
	{
		for(int i=0;i<GameMap.npcX.length;i++)
		{
			// Images are not saved. They are reloaded from the id, and only for occupied slots.
			GameMap.npcImages[i]=null;
			GameMap.npcX[i]=is.readInt();
			GameMap.npcY[i]=is.readInt();
            GameMap.npcIds[i]=is.readInt();
            GameMap.npcActive[i]=is.readBoolean();
            if(npcX[i]!=-1&&npcY[i]!=-1)
			GameMap.npcImages[i]= GameCanvas.loadImage("/npc/npc"+GameMap.npcIds[i]+".png");
		}
	}

    public GameMap(int mapIndex,int fileIndex)
	{
        // instance is set and scripts is created before loadMap runs, because loadMap clears
        // scripts and passes this to each new MapScript.
        instance=this;
        scripts=new Vector();
		loadMap(mapIndex,fileIndex);
	}

    private void allocTiles()
	{
		tileColumns=null;
        // One entry per tile, indexed column + row*mapWidth, with four layers each. -1 marks an
        // empty layer.
        int count=mapWidth*mapHeight;
        tileColumns=new short[count][4];
        for(int j=0;j<count;j++)
        	for(int i=0;i<4;i++)
                tileColumns[j][i]=-1;
    }

    // 地图动作事件
    public final void update()
    {	
    	if(cameraMoving)
    	{
            GameCanvas.instance.keyCode=-99;
			GameCanvas.instance.dialogShown=false;
			// The camera moves 3 px a tick on each axis until it is within 5 px on x and 4 px on
			// y. From cameraX 0 to a target of 100, it stops after 32 ticks at 96.
			if(Math.abs(cameraX-targetX)>5)/*沿目标的方向移动*/
			{
				if(targetX-cameraX<0)
					cameraX-=3;
				else
					cameraX+=3;
			}

			if(Math.abs(cameraY-targetY)>4)
			{
				if(targetY-cameraY<0)
					cameraY-=3;
				else
					cameraY+=3;
			}

            // Restoring (moveState 2) snaps the camera exactly onto the saved view and ends with
            // moveState 0.
            if(moveState==2)
            {
				if(Math.abs(cameraX-targetX)<6)/*到达目的地停止*/
				{
					cameraX=targetX;
                    cameraY=targetY;
					targetX=-1;
                    targetY=-1;
                    cameraMoving=false;
					
					if(moveState==2)moveState = 0;
					else moveState=3;
				}
				return;
            }
			
			// Other moves end with moveState 3 and leave the camera where stepping stopped.
			// Arrival is judged on x alone.
			if(Math.abs(cameraX-targetX)<6)/*到达目的地停止*/
			{
				targetX=-1;
                targetY=-1;
                cameraMoving=false;
				if(moveState==2)moveState = 0;
				else moveState=3;
			}
			// While the camera moves, NPCs and scripts do not run.
			return;
    	}
        if(GameCanvas.landscape) return;
		// npcMoving and npcBusy are rebuilt from the NPCs on every pass.
		npcMoving=false;
        npcBusy=false;
        int size=events.size();
        for(int i=0;i<size;i++)
        {
                boolean keep = true;
                NpcSprite npc = (NpcSprite)events.elementAt(i);
                switch(npc.kind){
                case 8:
                // Kind 8 compares screen positions. Within 60 px vertically and 80 px horizontally
                // of the hero, its loop action becomes 2; otherwise it becomes 0.
                if (Math.abs(ActionData.instance.y - (npc.y - cameraY)) < 60 && Math.abs(ActionData.instance.x - (npc.x - cameraX)) < 80)
                {
                GraphicsUtil.random.nextInt();
                npc.loopAction = 2;
                }
                else
                {
                GraphicsUtil.random.nextInt();
                npc.loopAction = 0;
                }
                break;
                case 11://离开屏幕后销毁
                // Kind 11 NPCs are dropped once their screen x leaves the range 0 to 240.
                if(npc.x-cameraX<0||npc.x-cameraX>240)
                keep=false;
                break;
                default:
                break;
                }
            if(keep){
            if(npc.moving){
                // Kind 14 stops moving once its pauseTicks counter, incremented on each check, has
                // passed 12.
                if(npc.kind==14&&npc.pauseTicks++>12){npc.targetX=-1;npc.targetY=-1;npc.moving=false;}
                // move gets -3 or -4 to go toward smaller or larger x, and -1 or -2 for smaller or
                // larger y. The dead band matches the camera's: 5 px on x and 4 px on y.
                if(Math.abs(npc.x-npc.targetX)>5)
                {
                    if(npc.targetX-npc.x<0)
                        npc.move(-3);
                    else
                        npc.move(-4);
                }
                if(Math.abs(npc.y-npc.targetY)>4)
                {
                    if(npc.targetY-npc.y<0)
                        npc.move(-1);
                    else
                        npc.move(-2);
                }
                // An NPC counts as arrived within 5 px on each axis. Clearing moving lets
                // npcMoving fall back to false.
                if(Math.abs(npc.x-npc.targetX)<6&&Math.abs(npc.y-npc.targetY)<6)
                {
                    npc.targetX=-1;npc.targetY=-1;
                    npc.moving=false /*指示移动完毕*/;
                }
                
            }
            }
            else
            {
                // Removing an entry ends the loop, so at most one NPC is dropped per update. NPCs
                // after it are not stepped and do not count toward npcMoving or npcBusy until the
                // next call.
                npc.releaseSlot();
                events.removeElementAt(i);
                break;
            }
            if(!npcMoving)npcMoving=npc.moving;
            if(!npcBusy)npcBusy=npc.acting;
        }
        // Scripts run only when nothing is redrawing, moving or acting. They are tried in list
        // order, and the first whose execute returns true ends the pass, so at most one fires per
        // update.
        if(!needRedraw&&!npcMoving&&!heroEventActive&&!npcBusy)
        {
            if(timerStarted&&GameCanvas.instance.scrollIndex%10==0)
                timerTicks++;
            for(int i=0,k=scripts.size();i<k;i++)
            {
                MapScript script=(MapScript)scripts.elementAt(i);
                if(script.active&&script.execute())
                    return;
            }
        }
    }

	// Answers true where a mover may not step: every mover (hero, enemies, NPCs) steps only
	// where this returns false.
	public final boolean isBlocked(int x,int y)
	{
		// Java division truncates toward zero, so a sum from -23 to -1 still gives column 0, and
		// columns past the map width wrap through column % mapWidth. For x 50, y 100 and a camera
		// at 0, the tile is column 2, row 4.
		int column=(x+cameraX)/tileSize;
		// The point tested is 4 px above the given y. Bit 4 of the flag layer marks a tile a
		// mover may enter.
		int row=(y-4+cameraY)/tileSize;
		try
		{
			if((tileColumns[column%mapWidth+row*mapWidth][3]>>4&1)!=0)
				return false;
			return true;
		}
		catch (Exception e)
		{
			// Coordinates outside the tile array are blocked.
			return true;
		}
	}

	public final void paint(Graphics g)
	{
		// A white frame replaces everything, including the queuing of NPCs.
		if(whiteScreen)
		{
			g.setColor(0xffffff);
			g.fillRect(0, 0, 240, 280);
			return;
		}
		
		int eventCount=events.size();
		// Event NPCs are queued as type 4 with their list index before the repaintNeeded check, so
		// they are queued even on frames painted black.
		for(int i=0;i<eventCount;i++)
		{
			NpcSprite npc=(NpcSprite)events.elementAt(i);
			GameCanvas.instance.addDrawItem(i,npc.x-cameraX,npc.y-cameraY,4);
		}

        if(!GameCanvas.repaintNeeded)
		{
			g.setColor(0);
			g.fillRect(0, 0, 240, 280);
			return;
		}

        if(titleImage!=null)
        	g.drawImage(titleImage, 0, 0, 0);
		
        if(scrollBackground)// 滚动背景
		{
        	// scrollIndex wraps to 0 when its absolute value reaches exactly 240; speed 4 gets
        	// there in 60 frames. Copies at -240, 0 and +240 keep the 240-px screen covered in
        	// either direction, and the return skips tiles, NPC slots and the foreground.
        	scrollIndex+=scrollSpeed;
			if(Math.abs(scrollIndex)==240)
				scrollIndex=0;
        	g.drawImage(scrollImage, scrollIndex, 0, 0);
			g.drawImage(scrollImage, scrollIndex-240, 0, 0);
			g.drawImage(scrollImage, scrollIndex+240, 0, 0);
			return;
		}
        // The camera is clamped to 0..mapWidth*tileSize-240 and 0..mapHeight*tileSize-280, so a
        // 20-tile-wide map allows cameraX up to 240. If the map is smaller than the screen, the
        // upper bound is negative and wins because it is applied last.
        if(cameraX<0)
			cameraX=0;
        if(cameraY<0)
			cameraY=0;
        if(cameraX>mapWidth*tileSize-240)
        	cameraX=mapWidth*tileSize-240;
        if(cameraY>mapHeight*tileSize-280)
        	cameraY=mapHeight*tileSize-280;
        int rowIndex=cameraY/tileSize;
        int colIndex=cameraX/tileSize;
		
		if(mapTiles!=null)
		{
        // Columns run from the one under the left edge to three past the right edge, and rows to
        // one past the bottom, both capped at the map size. cameraX 30 gives colIndex 1, a first x
        // of -6 and endCol 14.
        int endCol=(240+cameraX)/tileSize+3>mapWidth?mapWidth:(240+cameraX)/tileSize+3,
                endRow=(280+cameraY)/tileSize+1>mapHeight?mapHeight:(280+cameraY)/tileSize+1;
		int x=colIndex*tileSize-cameraX;
		int startY=rowIndex*tileSize-cameraY;
		int rowBase=rowIndex*mapWidth;
			for(int column=colIndex;column<endCol;column++)
			{
                int y=startY;
				int mapColumn=column%mapWidth;
				int rowOffset=rowBase;
                for(int row=rowIndex;row<endRow;row++)
				{
                    short tile=tileColumns[mapColumn+rowOffset][0];
                    if(tile==-1)
                     {
                    	rowOffset+=mapWidth;
                    	y+=tileSize;
                    	continue;
                     }
                    
                    // Clipping to the cell keeps each image within its tile square, and anchor 20
                    // is TOP|LEFT. Flag bit 1 draws the tile as is; otherwise transform 2
                    // (TRANS_MIRROR) flips it horizontally.
                    g.setClip(x, y, tileSize, tileSize);
                    if((tileColumns[mapColumn+rowOffset][3]>>1&1)!=0)
                    	g.drawImage(mapTiles[tile], x, y, 20);
                    else
                    	g.drawRegion(mapTiles[tile], 0, 0, tileSize, tileSize, 2, x, y, 20);
                    
                    y+=tileSize;
                    rowOffset+=mapWidth;
				}
                x+=tileSize;
			}
		}

		// The clip is reset to the full screen before the NPCs and the foreground, which can draw
		// beyond single cells.
		g.setClip(0, 0, 240, 280);
		for(int i=0;i<10;i++)
		{
			if(npcImages[i]!=null&&npcX[i]!=-1&&npcY[i]!=-1)
			{
				int tileX=npcX[i]*tileSize;
				int tileY=npcY[i]*tileSize;
				// Static NPCs are queued as type 3 with their slot index, positioned at the bottom
				// edge of their tile.
				GameCanvas.instance.addDrawItem(i,tileX-cameraX,tileY+tileSize-cameraY,3);
			}
		}
		// 绘制前景层
		int startRow=rowIndex>0?rowIndex-1:0;
        int y2=(startRow+1)*tileSize-cameraY;
        int rowBase=startRow*mapWidth;
        int endCol=(240+cameraX)/tileSize+4>mapWidth?mapWidth:(240+cameraX)/tileSize+4;
		int startCol=colIndex>0?colIndex-1:0;
		int x=startCol*tileSize-cameraX;
		// On stage 8, drawing starts at column 9 and x moves to that column's screen position,
		// 9*tileSize-cameraX. From startCol 3 that is 144 px to the right.
		if(GameCanvas.instance.stageId==8)
		{
			x-=(startCol-9)*tileSize;
			startCol=9;
		}
		for(int j=startCol;j<endCol;j++)
		{
			int y=y2;
			int mapColumn=j%mapWidth;
			int rowOffset=rowBase;
            for(int row=startRow;row<mapHeight;row++)
			{
				int index=mapColumn+rowOffset;
				short tile=tileColumns[index][1];
				if(tile!=-1)
				{
					// Animated tiles are drawn right away; others are queued as type 2 with their
					// tile index. On every sixth frame a 28×22 animated image is drawn unmirrored;
					// otherwise flag bit 3 chooses plain over mirrored.
					if(animation[tile])
					{
						if(GameCanvas.instance.scrollIndex%6==0&&tiles[tile].getWidth()==28&&tiles[tileColumns[j%mapWidth+row*mapWidth][1]].getHeight()==22)
							g.drawImage(tiles[tile], x, y, 33);
						else if((tileColumns[index][3]>>3&1)!=0)
							g.drawImage(tiles[tile], x, y, 33);
						else
							g.drawRegion(tiles[tile],0,0,tiles[tile].getWidth(),tiles[tile].getHeight(),2,x, y, 33);
					}
					else
						GameCanvas.instance.addDrawItem(index,x,y,2);
				}
				rowOffset+=mapWidth;
                y+=tileSize;
			}
            x+=tileSize;
		}
	}

	/**
	 * Draws layer 2 over the same column range as the foreground, from one row above the view to
	 * the map bottom, anchored BOTTOM|HCENTER at each row's bottom edge. Flag bit 2 draws an image
	 * as is; otherwise it is mirrored. Frames painted black or scrolling get no overlay.
	 */
	public final void paintOverlay(Graphics g){
	    int rowIdx=cameraY/tileSize;
        int colIdx=cameraX/tileSize;
	    if(!GameCanvas.repaintNeeded||scrollBackground)
	        return;
		g.setClip(0, 0, 240, 280);
        for(int colId=colIdx>0?colIdx-1:0;colId<((240+cameraX)/tileSize+4>mapWidth?mapWidth:(240+cameraX)/tileSize+4);colId++)
	    {
	    	for(int rowId=rowIdx>0?rowIdx-1:0;rowId<mapHeight;rowId++)
	    	{
	    		if(tileColumns[colId%mapWidth+rowId*mapWidth][2]==-1)continue;
				if((tileColumns[colId%mapWidth+rowId*mapWidth][3]>>2&1)!=0)
					g.drawImage(tiles[tileColumns[colId%mapWidth+rowId*mapWidth][2]],colId*tileSize-cameraX,(rowId+1)*tileSize-cameraY,33);
				else 
		g.drawRegion(tiles[tileColumns[colId%mapWidth+rowId*mapWidth][2]],0,0,tiles[tileColumns[colId%mapWidth+rowId*mapWidth][2]].getWidth(),tiles[tileColumns[colId%mapWidth+rowId*mapWidth][2]].getHeight(),2,colId*tileSize-cameraX,(rowId+1)*tileSize-cameraY,33);
	    	}
	    }
	}
	
	// 读取地图图块、脚本、文本和图片
	private void loadMap(int mapIndex,int fileIndex)
	{
		// With mapIndex -1 the current mapId is kept, and the data file paths use
		// GameCanvas.stageIndex instead.
		if(mapIndex!=-1)
			mapId=mapIndex;
		try
		{
			// The hero's position and every bullet are reset before anything is read.
			ActionData.instance.resetPosition();
			GameCanvas.instance.bulletList.removeAllElements();
			this.titleImage= GameCanvas.loadImage("/map"+mapIndex+"/title.png");
			boolean tilesReady=false;
			// Maps -1 and 8 use no tile sheet. A missing or unreadable map.png is also ignored and
			// leaves the sheet size at 1×1.
			if(mapIndex!=-1&&mapIndex!=8)
			{
				try
				{
					mapImage= GameCanvas.loadImage("/map"+mapIndex+"/map.png");
	                this.sheetColumns=mapImage.getWidth()/tileSize;
	                sheetRows=mapImage.getHeight()/tileSize;
	                mapTiles=new Image[sheetColumns*sheetRows];
	                for(int i=0;i<mapTiles.length;i++)
	                {
	                    // Each tile image is a tileSize square filled with ARGB 0, and the whole
	                    // sheet is drawn into it offset so tile i lands at the origin. With 5
	                    // columns, tile 7 is column 2, row 1, drawn at offset (-48,-24).
	                    mapTiles[i]=DirectUtils.createImage(tileSize,tileSize,0);
	                    Graphics g=mapTiles[i].getGraphics();
	                    DirectUtils.getDirectGraphics(g).drawImage(mapImage,-(i%sheetColumns)*tileSize,-(i/sheetColumns)*tileSize,20,0);
	                }
	                // The full sheet is dropped once every tile has been cut from it.
	                mapImage = null;
	                tilesReady=true;
				}
				catch(Exception e)
				{
				}
			}
			if(!tilesReady)
			{
				this.sheetColumns=1;
				sheetRows=1;
			}

			// Old scripts are cleared so a reload does not keep the previous map's events.
			this.scripts.removeAllElements();

			InputStream stream=getClass().getResourceAsStream("/map"+(mapIndex==-1?GameCanvas.instance.stageIndex:mapIndex)+"/"+(fileIndex)+".txt");
			DataInputStream in = new DataInputStream(stream);
			// The layout file starts with width and height as signed bytes, then four layer bytes
			// per tile in the same order as tileColumns.
			mapWidth = in.readByte();
			mapPixelWidth=mapWidth*tileSize;
            mapHeight = in.readByte();
			mapPixelHeight =mapHeight*tileSize;

			allocTiles();// 所有地块的信息

            Vector usedTiles = new Vector();	// 用到的前景图块编号

            int tileCount=mapWidth*mapHeight;
			for(int tile = 0;tile<tileCount;tile++)
			{
                for(int i=0;i<4;i++)
				{
                    tileColumns[tile][i]=(short)in.readByte();
                    // Bytes below -1 get 128 added, so -1 stays empty and -2 becomes 126.
                    if(tileColumns[tile][i]<-1)
                    tileColumns[tile][i]+=128;

                    // Distinct foreground and overlay numbers are collected as strings, so only
                    // those images are decoded from map.date.
                    if((i==1||i==2)&&tileColumns[tile][i]>=0)
					{
                        boolean listed=false;
                        for(int j=0,size=usedTiles.size();j<size;j++)
		        		{
                            if(Short.parseShort(usedTiles.elementAt(j).toString())==tileColumns[tile][i])
				        	{
                                listed=true;
				        		break;
				        	}
		        		}
                        if(!listed)
                        usedTiles.addElement(tileColumns[tile][i]+"");
					}
	        	}
	        }
			
			// Scripts come next: a count byte, then for each an int length and that many bytes,
			// handed to a new MapScript.
			byte eventsNumber=in.readByte();//脚本事件数量
			for(int i=0;i<eventsNumber;i++)
			{			
				byte[] script = new byte[in.readInt()];
				in.readFully(script);
				this.scripts.addElement(new MapScript(this,script));
			}

			byte textsNumber=in.readByte();
			// Texts come next: a count byte and a 16-bit big-endian length in bytes of the
			// character data.
			int length = (in.readUnsignedByte()<<8)+in.readUnsignedByte();
			
			short[] txtStart=new short[textsNumber+1],txtEnd=new short[textsNumber+1];//文本开始位，结束位
			StringBuffer chars = new StringBuffer();
			byte[] bytes=new byte[length];
			in.readFully(bytes);
			// Each text character is two bytes, high byte first; an odd length leaves the last
			// byte unread and bytes[i+1] would go out of range.
			for(int i=0;i<length;i+=2)
				chars.append((char)((bytes[i]<<8)+(bytes[i+1]&0x00ff)));
			
			byte currentIndex=0;
			int endIndex=-1;
			String text=new String(chars);
			// Texts are separated by '|'. Each separator closes the current text, and whatever
			// follows the last one becomes the final text. For "ab|c" the ranges are 0..1 and
			// 3..3.
			for(int i=0;i<length/2;i++)
			{
				if(text.charAt(i)=='|')
				{
					txtStart[currentIndex]=(short)(endIndex+1);
					txtEnd[currentIndex]=(short)(i-1);
					currentIndex++;
					endIndex=i;
				}
			}
			txtStart[currentIndex]=(short)(endIndex+1);
			txtEnd[currentIndex]=(short)(length/2-1);
			texts=new String[textsNumber];
			
			for(int i=0;i<textsNumber;i++)
			{
				texts[i]=text.substring(txtStart[i],txtEnd[i]+1);
				// Everything up to and including the first full-width colon is dropped, so
				// "X：hello" becomes "hello".
				int colon=texts[i].indexOf("：")+1;
				if(colon>0)
					texts[i]=texts[i].substring(colon,texts[i].length());
			}
			
			in.close();
			
			// map.date is read after the layout because usedTiles, the set of used tile numbers,
			// must already be filled.
			stream=getClass().getResourceAsStream("/map"+(mapIndex==-1?GameCanvas.instance.stageIndex:mapIndex)+"/map.date");
			in = new DataInputStream(stream);
			// map.date holds a count byte, then for each image an animation flag byte, an int
			// length and the encoded image bytes.
			byte imageCount=in.readByte();
			tiles=null;
			tiles = new Image[imageCount];
			animation = new boolean[imageCount];
			for(int i=0;i<imageCount;i++)
			{
				byte animated = in.readByte();
				if(animated==0)
					animation[i] = false;
				else
					animation[i] = true;
                
                int imageLength = in.readInt();
				bytes=new byte[imageLength];
				in.readFully(bytes);
	
				// An image is decoded only if its number is in usedTiles, and each match is
				// removed from the list. Images nothing uses stay null in tiles.
				for(int j=0,size=usedTiles.size();j<size;j++)
        		{
                    if(Short.parseShort(usedTiles.elementAt(j).toString())==i)
		        	{
		        		tiles[i]=Image.createImage(bytes,0,bytes.length);
		        		usedTiles.removeElementAt(j);
		        		break;
		        	}
        		}
			}
			try{
			in.close();
			stream.close();
			}
			catch (Exception e) {}
		}
		catch (Exception e)
		{}

		// Any failure while reading was swallowed above, so the transition and redraw state below
		// is reset whether or not loading succeeded.
		GameCanvas.transitionType=0;
		GameCanvas.instance.transitioning=false;
		GameCanvas.instance.shakeTicks=0;
		GameCanvas.instance.transitionPos=0;
		needRedraw=true;
        needRedraw=false;
        scrollImage=null;
        scrollBackground=false;
   // When the map is entered from a save, NPC slots, camera and events are kept as they are.
   // Otherwise they are all cleared, and firstRun and controls are set.
   if(!GameCanvas.instance.loadedFromSave){
   // Setting firstRun lets a condition-0 script fire once right after the map loads.
   GameCanvas.instance.firstRun=true;
   GameCanvas.instance.controlsEnabled=true;

		// Each slot is emptied by setting its x and y to -1, which is what command 13 looks for.
		for(int i=0;i<10;i++)
		{
		npcImages[i]=null;
		npcX[i] = -1;
		npcY[i] = -1;
		npcIds[i] = -1;
		npcActive[i] = false;
		}
		cameraX=0;
        cameraY=0;
        cameraLimit=0;
        cameraLimited=false;
		cameraMoving=false;
		GameMap.events.removeAllElements();//场景销毁
   }
	}
}
