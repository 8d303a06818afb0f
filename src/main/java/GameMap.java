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
	public static int cameraLimit = 0;
	public static boolean cameraLimited = false;
	private Vector scripts;	// GameMap类的事件脚本
	private Image scrollImage;	// 滚轴背景
	public static Vector events = new Vector();
	private int targetX,//摄像机要移动到的目标坐标
		targetY;
	private static byte[] skipRun = {2,3,4,5,8,11,19};
	public static boolean cameraMoving = false;

	// =1:满足某事件,要移动摄像机,初始0
	// =2:返回保存的视角,移动结束后置为0;其余情况移动结束后置为3
	public static int moveState = 0;

	public static int timerValue = 0;

	private int saveCameraX = 0,//用于保存移动前的摄像机坐标
		saveCameraY = 0;

    public static int[] args = new int[4];

    public static boolean textVisible = true;

    boolean npcMoving = false;
    boolean repeatable = true;

    public static GameMap instance;

    private boolean timerStarted = false;
    private int findExecuteScript = 0;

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
	private int columnn = 0,	// 地图图片的列数
		rown = 0;	// 地图图片的行数
	private boolean scrollBackground = false;
	private int scrollSpeed = 0;
	private int scrollIndex = 0;
	public static Image[] npcImages = new Image[10];
	private static int[] npcX = new int[10], npcY = new int[10], npcIds = new int[10];
	public static boolean[] npcActive = new boolean[10];//npc是否活动
	public static boolean needRedraw = false;
	public static boolean heroEventActive = false;
	private static boolean npcBusy = false;
	public static int cameraX = 0;
	public static int cameraY = 0;
	public static boolean whiteScreen = false;
	private boolean[] animation;
	public static int mapId;
	public static int showSpeed = 0;
	public static int showDelay = 0;
	public Image[] mapTiles = null;

    public static final void setArgBuffer(int _a,int _b,int _c,int _d)
    {
        if(_a>0)
        {
            args[0]=_a;
            args[1]=_b;
            args[2]=_c;
            args[3]=_d;
        }
        GameCanvas.instance.changeState(4);
    }

    public final void runCommand(int[] cmd)
    {
        // Commands listed in skipRun also reset the hero's stand frame. Every command clears the
        // action state and pending key.
        for(int i=0;i<skipRun.length;i++)
            if(skipRun[i]==cmd[0])
            {
                ActionData.instance.pendingAction=0;
                GameCanvas.instance.keyCode=-99;
                ActionData.instance.setAction(-99);
                break;
            }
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
            int ___=0;
            int __c=0;
            int __d=cmd[2];
            // The text is split into dialog lines of 12 characters. A text of exactly 24
            // characters gives 3 chunks, and the empty last chunk is skipped by the length check
            // below.
            int __e=this.texts[cmd[1]].length()/12+1;

            for(int c1=0;c1<__e;c1++)
            {
            	int __a=-1;
            	int __b=0;
            	// cmd[3] and cmd[4] are character positions in the whole text. They are turned
            	// into offsets within the chunk they fall in. A position exactly on a chunk
            	// boundary matches no chunk.
            	if(cmd[3]>c1*12&&cmd[3]<12*(c1+1)&&___==0)
            	{
            		__a=cmd[3]-c1*12;
                    ___=1;
            	}
            	if(cmd[4]>c1*12&&cmd[4]<12*(c1+1)&&___!=0)
                {
                    __b=cmd[4]-c1*12;
                    __c=1;
                }

            	// If the start falls in this chunk but the end has not been found yet, -1 is
            	// passed as the end offset.
            	if(__b==0&&___!=0&&__c==0)
            	{
            		__b=-1;
            	}
                if(this.texts[cmd[1]].substring(c1*12,(c1+1)*12>this.texts[cmd[1]].length()?this.texts[cmd[1]].length():(c1+1)*12).length()>0)
                {
                    GameCanvas.instance.dialogQueue.addElement(new DialogLine("0|"+this.texts[cmd[1]].substring(c1*12,(c1+1)*12>this.texts[cmd[1]].length()?this.texts[cmd[1]].length():(c1+1)*12),__a,__b));
                    GameCanvas.instance.speakerIds.addElement(""+__d);
                }
            }
            // The portrait for speaker cmd[2] is loaded only once and kept in dropIcons. A missing
            // image is ignored.
            if(GameCanvas.instance.dropIcons[cmd[2]]==null)
	            try
	            {
            		GameCanvas.instance.dropIcons[cmd[2]]=GameCanvas.loadImage("/head/"+cmd[2]+".png");
	            }
                catch(Exception e){}
            ActionData.instance.setPose(6,ActionData.instance.facingLeft);
            needRedraw=true;
            break;
                }case 3:
                ActionData.instance.autoMoving=true;
            ActionData.instance.targetX=cmd[1]*tileSize;
            ActionData.instance.targetY=cmd[2]*tileSize;
            ActionData.instance.state=1;
            needRedraw=true;
            break;

            case 4:
                cameraMoving=true;
                if(cmd[1]==-1&&cmd[2]==-1)//恢复
                {
                    targetX=saveCameraX;
                    targetY=saveCameraY;
                    moveState=2;
                }
                else//保存当前的视角坐标
                {
                    // The current view is saved so that a later call with (-1,-1) can return the
                    // camera to it.
                    saveCameraX=cameraX;saveCameraY=cameraY;
                    ActionData.instance.worldX=ActionData.instance.x+cameraX;
                    ActionData.instance.worldY=ActionData.instance.y+cameraY;
                    // 120 is half the 240-pixel screen width, so the target column ends up at the
                    // horizontal center.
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
                    int i2= GameCanvas.instance.sceneSprites.size();
                for(int i=0;i<i2;i++)
                {
                    Sprite o2=(Sprite) GameCanvas.instance.sceneSprites.elementAt(i);
                    // Scene sprites are matched by the tile that contains their pixel position,
                    // and every match is marked finished.
                    if(cmd[2]==o2.posX/tileSize&&cmd[3]==o2.posY/tileSize)
                        o2.onScreen=true;
                }
            break;

            case 8:
            break;

            case 9:
                GameCanvas.flags[cmd[1]]=cmd[2];
                break;

            case 10:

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
                        // Animation type 4 takes its last argument in tiles and scales it to
                        // pixels. The other types pass it through unchanged.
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

                 GameCanvas.cameraFollows=false;
                 // The camera limit is the furthest horizontal camera offset reached.
                 cameraLimit=Math.max(cameraLimit, cameraX);
            cameraLimited=true;
            GameCanvas.cameraFollows=false;
		    break;

            case 13:	// 添加或移除站在地图上的NPC：x,y,图片id,是否移除
		    // cmd[4]==0 places the NPC in the first free slot. If all 10 slots are taken, the
		    // request is dropped. Removal clears every slot at that tile.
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
			// The event NPC is stored one tile lower than the given row.
			events.addElement(new NpcSprite(cmd[4],cmd[1]*tileSize,(cmd[2]+1)*tileSize,cmd[3]));/* y+1*/
            ActionData.instance.state=0;
            break;
		
		case 15:	/*长图滚动背景：图片编号, 速度*/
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
            GameCanvas.messageText+=this.texts[cmd[2]];
            break;
            
        case 18:// 移除对应id的NPC
        {
            int size=events.size();
            // Only the first NPC with a matching id is released and removed.
            for(int i=0;i<size;i++)
            {
                NpcSprite o1=(NpcSprite)events.elementAt(i);
                if(o1.type==cmd[1])
                {
                    o1.releaseSlot();
                    events.removeElementAt(i);
                    break;
                }
            }
        }
        break;
		case 19:	// 让对应id的NPC移动到指定地块，刷新时继续处理此事件
		{
		int size=events.size();
		for(int i=0;i<size;i++)
            {
                NpcSprite o=(NpcSprite)events.elementAt(i);
                if(o.type==cmd[1])
                {
                    o.active=true;
                    o.phase=cmd[4];
                    o.b_switch=true;
                    o.lastA=cmd[2]*tileSize;
                    o.lastB=cmd[3]*tileSize;
                    o.delay=cmd[4];
                    break;
                }
            }
		// npcMoving is set even when no NPC matched, so scripts stay blocked until the next update
		// recomputes it.
		npcMoving=true;
		}
			break;
		
		case 20:	// 切换对应id的NPC的动作和朝向
		{
		int size=events.size();
		for(int i=0;i<size;i++)
            {
            NpcSprite o=(NpcSprite)events.elementAt(i);
            if(o.type==cmd[1])
            {
            	int j=cmd[2];
            if(o.frame!=null)
            {
                o.frame.initialized=false;
                o.flag=true;
                o.delay=j;
                o.phase=j;
                o.b_isActOnce=true;
                o.active=true;
                o.b_switch=false;
            }
           
            o.facingLeft=cmd[3]==0;
            break;
            }
            }
		}
			break;
		
		case 21:	// 主角动作：动作, 朝向
			ActionData.instance.facingLeft=cmd[2]==0;
			ActionData.instance.sprites[ActionData.instance.heroType].initialized=false;
			ActionData.instance.state=cmd[1];
			heroEventActive=true;
			break;

		case 22:	// 让相应ID的NPC的动作播放还是停顿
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
            GameCanvas.instance.keyPressed(cmd[1]);
			break;

            case 33:
            GameCanvas.instance.hintType=cmd[1];
            GameCanvas.instance.hintKey=cmd[2];
            GameCanvas.instance.hintSelect=cmd[3];
		    break;

            case 34:// 开始计时
            timerStarted=true;
		    break;

            case 35:
        GameCanvas.instance.sceneSprites.removeAllElements();
		    break;
		    
            default:
			break;
		}
	}
	
	// 事件触发条件，成功执行时返回true
	public final boolean checkCondition(int[] cmd)
	{
        repeatable=true;
		// cmd[3]==1 marks the event as not repeatable.
		if(cmd[3]==1)repeatable=false;
		int to_align_x=0,to_align_y=0;
		
		switch(cmd[0])
        {
		case 0:
			// Condition 0 consumes the lastRuned flag. It is true only once after it is set and is
			// always cleared.
			if(GameCanvas.instance.firstRun)
			{
                GameCanvas.instance.firstRun=false;
                return true;
			}
                    GameCanvas.instance.firstRun=false;
                return false;

                case 1:
                to_align_x=(ActionData.instance.x+cameraX)/tileSize;
                to_align_y=(ActionData.instance.y+cameraY)/tileSize;
                if((to_align_x)==cmd[1]&&(to_align_y)==cmd[2])
                return true;
                break;

                case 2:
                to_align_x=(ActionData.instance.x+cameraX)/tileSize;
                if((to_align_x)==cmd[1])
                {
                    return true;
                }
                break;

                case 3:
                if(GameCanvas.flags[cmd[1]]==cmd[2])
                return true;
                break;

            case 4:
            if(ActionData.instance.isHitBy(cmd[1], cmd[2]))
                return true;
                break;

                case 6:
                {
                    int size=GameCanvas.instance.sceneSprites.size();
                    for(int i=0;i<size;i++)
                {
                    Sprite sprite=(Sprite) GameCanvas.instance.sceneSprites.elementAt(i);
                // True only when no scene sprite is marked finished. An empty list also returns
                // true.
                if(sprite.onScreen)
                    return false;
                }
                return true;
                }
            
		case 7:	// 拥有物品的数量，p1=itemID,p2=数量
		{
			int flag=cmd[1];
			int number=0;
			Vector units=GameCanvas.instance.teamUnits;
			int uSize=units.size();
			for(int j=0;j<uSize;j++)
			{
				Item treasure=(Item)units.elementAt(j);
				if(treasure.itemId==flag)
				{
					// Only the first matching item's count is checked. A missing item counts as 0,
					// so a required amount of 0 or less passes.
					number=treasure.count;
					break;
				}
			}
			if(number>=cmd[2])
				return true;
			return false;
		}

                    case 8:
                    if(cmd[1]==GameCanvas.instance.keyCode)
			return true;
                    return false;

                case 9:
                // Condition 9 fires when the timer tick count equals cmd[1], then resets the count
                // to 0.
                if(timerStarted&&cmd[1]==findExecuteScript)
                    {
                    findExecuteScript=0;
                return true;
                    }
                return false;

                default:
                break;
		}
		return false;
	}

    public static void saveThings(DataOutputStream os) throws IOException
	{
		// The save format is 10 slots, each written as x, y, id (ints) and the active flag.
		// loadThings must read in the same order.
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
			GameMap.npcImages[i]=null;
			GameMap.npcX[i]=is.readInt();
			GameMap.npcY[i]=is.readInt();
            GameMap.npcIds[i]=is.readInt();
            GameMap.npcActive[i]=is.readBoolean();
            // Images are not saved. They are reloaded from the id for every slot that is occupied.
            if(npcX[i]!=-1&&npcY[i]!=-1)
			GameMap.npcImages[i]= GameCanvas.loadImage("/npc/npc"+GameMap.npcIds[i]+".png");
		}
	}

    public GameMap(int __id,int __file)
	{
        instance=this;
        scripts=new Vector();
		loadMap(__id,__file);
	}

    private void allocTiles()
	{
		tileColumns=null;
        int _a=mapWidth*mapHeight;
        // One entry per tile, indexed column + row*mapWidth. All four layers start at -1, which
        // means empty.
        tileColumns=new short[_a][4];
        for(int j=0;j<_a;j++)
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
			// The camera moves 3 px per frame. The dead zones of 5 on X and 4 on Y are larger than
			// the step, so it cannot overshoot back and forth.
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

            if(moveState==2)
            {
				// When returning to the saved view, the camera snaps exactly once X is within 5
				// px. Arrival is decided by X only.
				if(Math.abs(cameraX-targetX)<6)/*到达目的地停止*/
				{
					cameraX=targetX;
                    cameraY=targetY;
					targetX=-1;
                    targetY=-1;
                    cameraMoving=false;
					
					// moveState is always 2 in this branch, so it returns to 0.
					if(moveState==2)moveState = 0;
					else moveState=3;
				}
				return;
            }
			
			// Other moves stop without snapping and set moveState to 3. Arrival is again decided
			// by X alone.
			if(Math.abs(cameraX-targetX)<6)/*到达目的地停止*/
			{
				targetX=-1;
                targetY=-1;
                cameraMoving=false;
				if(moveState==2)moveState = 0;
				else moveState=3;
			}
			return;
    	}
        // Scripts and NPCs are processed only when the camera is idle and the game is not paused.
        if(GameCanvas.landscape) return;
		npcMoving=false;
        npcBusy=false;
        int size=events.size();
        for(int i=0;i<size;i++)
        {
                boolean b1 = true;
                NpcSprite j = (NpcSprite)events.elementAt(i);
                switch(j.kind){
                case 8:
                // Type 8 NPCs switch to state 2 when the hero is within 80 px horizontally and 60
                // px vertically, otherwise to state 0.
                if (Math.abs(ActionData.instance.y - (j.y - cameraY)) < 60 && Math.abs(ActionData.instance.x - (j.x - cameraX)) < 80)
                {
                GraphicsUtil.random.nextInt();
                j.phase = Math.abs(0) + 2;
                }
                else
                {
                GraphicsUtil.random.nextInt();
                j.phase = Math.abs(0);
                }
                break;
                case 11://离开屏幕后销毁
                // Type 11 NPCs are destroyed once they leave the 240-pixel-wide screen.
                if(j.x-cameraX<0||j.x-cameraX>240)
                b1=false;
                break;
                default:
                break;
                }
            if(b1){
            if(j.b_switch){
                // Type 14 NPCs stop moving after about 12 updates, even if they have not reached
                // the target.
                if(j.kind==14&&j.pauseTicks++>12){j.lastA=-1;j.lastB=-1;j.b_switch=false;}
                if(Math.abs(j.x-j.lastA)>5)
                {
                    if(j.lastA-j.x<0)
                        j.move(-3);
                    else
                        j.move(-4);
                }
                if(Math.abs(j.y-j.lastB)>4)
                {
                    if(j.lastB-j.y<0)
                        j.move(-1);
                    else
                        j.move(-2);
                }
                // An NPC counts as arrived within 5 px on each axis. Clearing b_switch lets
                // npcMoving fall back to false.
                if(Math.abs(j.x-j.lastA)<6&&Math.abs(j.y-j.lastB)<6)
                {
                    j.lastA=-1;j.lastB=-1;
                    j.b_switch=false /*指示移动完毕*/;
                }
                
            }
            }
            else
            {
                j.releaseSlot();
                events.removeElementAt(i);
                // After a removal the loop stops, because the indices have shifted. The remaining
                // NPCs are skipped until the next frame.
                break;
            }
            if(!npcMoving)npcMoving=j.b_switch;
            if(!npcBusy)npcBusy=j.flag;
        }
        // Scripts run only while nothing is animating. At most one script executes per frame, the
        // first active one that succeeds.
        if(!needRedraw&&!npcMoving&&!heroEventActive&&!npcBusy)
        {
            // The timer counter advances when the canvas frame index is a multiple of 10.
            if(timerStarted&&GameCanvas.instance.scrollIndex%10==0)
                findExecuteScript++;
            for(int i=0,k=scripts.size();i<k;i++)
            {
                MapScript obj=(MapScript)scripts.elementAt(i);
                if(obj.active&&obj.execute())
                    return;
            }
        }
    }

	// Answers true where a mover may not step: every mover (hero, enemies, NPCs) steps only
	// where this returns false.
	public final boolean isBlocked(int _x,int _y)
	{
		int _a=(_x+cameraX)/tileSize;
		// The point tested is 4 px above the given y. Bit 4 of the flag layer marks a tile a
		// mover may enter.
		int _b=(_y-4+cameraY)/tileSize;
		try
		{
			if(((byte)(tileColumns[_a%mapWidth+_b*mapWidth][3]>>4&1))!=0)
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
		if(whiteScreen)
		{
			g.setColor(0xffffff);
			g.fillRect(0, 0, 240, 280);
			return;
		}
		
		int eventCount=events.size();
		for(int i=0;i<eventCount;i++)
		{
			NpcSprite npc1=(NpcSprite)events.elementAt(i);
			GameCanvas.instance.addDrawItem(i,npc1.x-cameraX,npc1.y-cameraY,4);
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
        	scrollIndex+=scrollSpeed;
			// The background wraps at ±240. The speed must divide 240 exactly, or the offset runs
			// past the wrap point.
			if(Math.abs(scrollIndex)==240)
				scrollIndex=0;
        	g.drawImage(scrollImage, scrollIndex, 0, 0);
			g.drawImage(scrollImage, scrollIndex-240, 0, 0);
			g.drawImage(scrollImage, scrollIndex+240, 0, 0);
			return;
		}
        if(cameraX<0)
			cameraX=0;
        if(cameraY<0)
			cameraY=0;
        // The camera is kept inside the map, assuming a 240x280 screen and a map at least that
        // large.
        if(cameraX>mapWidth*tileSize-240)
        	cameraX=mapWidth*tileSize-240;
        if(cameraY>mapHeight*tileSize-280)
        	cameraY=mapHeight*tileSize-280;
        int rowIndex=cameraY/tileSize;
        int colIndex=cameraX/tileSize;
		
		if(mapTiles!=null)
		{
        int endCol=(240+cameraX)/tileSize+3>mapWidth?mapWidth:(240+cameraX)/tileSize+3,
                endRow=(280+cameraY)/tileSize+1>mapHeight?mapHeight:(280+cameraY)/tileSize+1;
		int x=colIndex*tileSize-cameraX;
		int y1=rowIndex*tileSize-cameraY;
		int rowBase=rowIndex*mapWidth;
			for(int k5=colIndex;k5<endCol;k5++)
			{
                int y=y1;
				int x4=k5%mapWidth;
				int x1=rowBase;
                for(int k6=rowIndex;k6<endRow;k6++)
				{
                    // Tiles are drawn column by column, advancing one map row at a time
                    // (+mapWidth) through the flat tile array.
                    short tile=tileColumns[x4+x1][0];
                    if(tile==-1)
                     {
                    	x1+=mapWidth;
                    	y+=tileSize;
                    	continue;
                     }
                    
                    g.setClip(x, y, tileSize, tileSize);
                    // Bit 1 of the flags draws the tile as stored. Otherwise it is drawn with
                    // transform 2.
                    if((byte)(tileColumns[x4+x1][3]>>1&1)!=0)
                    	g.drawImage(mapTiles[tile], x, y, 20);
                    else
                    	g.drawRegion(mapTiles[tile], 0, 0, tileSize, tileSize, 2, x, y, 20);
                    
                    y+=tileSize;
                    x1+=mapWidth;
				}
                x+=tileSize;
			}
		}

		g.setClip(0, 0, 240, 280);
		for(int i=0;i<10;i++)
		{
			if(npcImages[i]!=null&&npcX[i]!=-1&&npcY[i]!=-1)
			{
				int k1=npcX[i]*tileSize;
				int l1=npcY[i]*tileSize;
				GameCanvas.instance.addDrawItem(i,k1-cameraX,l1+tileSize-cameraY,3);
			}
		}
		// 绘制前景层
		int startRow=rowIndex>0?rowIndex-1:0;
        int y2=(startRow+1)*tileSize-cameraY;
        int rowBase=startRow*mapWidth;
        int endCol=(240+cameraX)/tileSize+4>mapWidth?mapWidth:(240+cameraX)/tileSize+4;
		int startCol=colIndex>0?colIndex-1:0;
		int x=startCol*tileSize-cameraX;
		// On mapX 8, the foreground always starts at column 9.
		if(GameCanvas.instance.stageId==8)
		{
			x-=(startCol-9)*tileSize;
			startCol=9;
		}
		for(int j=startCol;j<endCol;j++)
		{
			int y=y2;
			int x4=j%mapWidth;
			int x1=rowBase;
            for(int i6=startRow;i6<mapHeight;i6++)
			{
				int index=x4+x1;
				short tile=tileColumns[index][1];
				if(tile!=-1)
				{
					// Foreground tiles not flagged as animated are drawn later through addDrawItem
					// so they are depth-sorted with sprites. Bit 3 chooses unmirrored drawing.
					if(animation[tile])
					{
						if(GameCanvas.instance.scrollIndex%6==0&&tiles[tile].getWidth()==28&&tiles[tileColumns[j%mapWidth+i6*mapWidth][1]].getHeight()==22)
							g.drawImage(tiles[tile], x, y, 33);
						else if(((byte)tileColumns[index][3]>>3&1)!=0)
							g.drawImage(tiles[tile], x, y, 33);
						else
							g.drawRegion(tiles[tile],0,0,tiles[tile].getWidth(),tiles[tile].getHeight(),2,x, y, 33);
					}
					else
						GameCanvas.instance.addDrawItem(index,x,y,2);
				}
				x1+=mapWidth;
                y+=tileSize;
			}
            x+=tileSize;
		}
	}

	public final void paintOverlay(Graphics g){
	    int rowIdx=cameraY/tileSize;
        int colIdx=cameraX/tileSize;
	    if(!GameCanvas.repaintNeeded||scrollBackground)
	        return;
		g.setClip(0, 0, 240, 280);
        // The overlay layer uses the same visible range as the foreground. Bit 2 of the flags
        // chooses unmirrored drawing.
        for(int colId=colIdx>0?colIdx-1:0;colId<((240+cameraX)/tileSize+4>mapWidth?mapWidth:(240+cameraX)/tileSize+4);colId++)
	    {
	    	for(int rowId=rowIdx>0?rowIdx-1:0;rowId<mapHeight;rowId++)
	    	{
	    		if(tileColumns[colId%mapWidth+rowId*mapWidth][2]==-1)continue;
				if((byte)(tileColumns[colId%mapWidth+rowId*mapWidth][3]>>2&1)!=0)
					g.drawImage(tiles[tileColumns[colId%mapWidth+rowId*mapWidth][2]],colId*tileSize-cameraX,(rowId+1)*tileSize-cameraY,33);
				else 
		g.drawRegion(tiles[tileColumns[colId%mapWidth+rowId*mapWidth][2]],0,0,tiles[tileColumns[colId%mapWidth+rowId*mapWidth][2]].getWidth(),tiles[tileColumns[colId%mapWidth+rowId*mapWidth][2]].getHeight(),2,colId*tileSize-cameraX,(rowId+1)*tileSize-cameraY,33);
	    	}
	    }
	}
	
	// 读取地图图块、脚本、文本和图片
	private void loadMap(int mapIndex,int fIdx)
	{
		if(mapIndex!=-1)
			mapId=mapIndex;
		try
		{
			ActionData.instance.resetPosition();
			GameCanvas.instance.bulletList.removeAllElements();
			this.titleImage= GameCanvas.loadImage("/map"+mapIndex+"/title.png");
			boolean tilesReady=false;
			// Map 8 and mapIndex -1 never cut map.png into tiles. mapTiles keeps its previous
			// value, so paint may draw the main layer with tiles from the last map.
			if(mapIndex!=-1&&mapIndex!=8)
			{
				try
				{
					mapImage= GameCanvas.loadImage("/map"+mapIndex+"/map.png");
	                this.columnn=mapImage.getWidth()/tileSize;
	                rown=mapImage.getHeight()/tileSize;
	                mapTiles=new Image[columnn*rown];
	                for(int i=0;i<mapTiles.length;i++)
	                {
	                    mapTiles[i]=DirectUtils.createImage(tileSize,tileSize,0);
	                    Graphics g=mapTiles[i].getGraphics();
	                    // Each cell is copied by drawing the whole sheet shifted left and up. With
	                    // 10 columns, cell 13 is drawn at (-3*24, -1*24).
	                    DirectUtils.getDirectGraphics(g).drawImage(mapImage,-(i%columnn)*tileSize,-(i/columnn)*tileSize,20,0);
	                }
	                mapImage = null;
	                tilesReady=true;
				}
				catch(Exception e)
				{
				}
			}
			// If slicing failed or was skipped, the sheet size falls back to 1x1 so later code
			// never divides by zero columns.
			if(!tilesReady)
			{
				this.columnn=1;
				rown=1;
			}

			this.scripts.removeAllElements();

			InputStream ips=getClass().getResourceAsStream("/map"+(mapIndex==-1?GameCanvas.instance.stageIndex:mapIndex)+"/"+(fIdx)+".txt");
			DataInputStream inputstream = new DataInputStream(ips);
			mapWidth = inputstream.readByte();
			mapPixelWidth=mapWidth*tileSize;
            mapHeight = inputstream.readByte();
			mapPixelHeight =mapHeight*tileSize;

			allocTiles();// 所有地块的信息

            Vector _v = new Vector();	// 用到的前景图块编号

            int k=mapWidth*mapHeight;
			for(int j2 = 0;j2<k;j2++)
			{
                for(int i=0;i<4;i++)
				{
                    // Layer values are stored as signed bytes. Values below -1 get 128 added, so
                    // -1 stays the empty marker and, for example, -100 becomes 28.
                    tileColumns[j2][i]=(short)inputstream.readByte();
                    if(tileColumns[j2][i]<-1)
                    tileColumns[j2][i]+=128;

                    // Only foreground and overlay tile numbers are collected, so only images some
                    // tile actually uses are decoded from map.date.
                    if((i==1||i==2)&&tileColumns[j2][i]>=0)
					{
                        boolean j1=false;
                        for(int k1=0,size=_v.size();k1<size;k1++)
		        		{
                            if(Short.parseShort(_v.elementAt(k1).toString())==tileColumns[j2][i])
				        	{
                                j1=true;
				        		break;
				        	}
		        		}
                        if(!j1)
                        _v.addElement(tileColumns[j2][i]+"");
					}
	        	}
	        }
			
			byte eventsNumber=inputstream.readByte();//脚本事件数量
			for(int i=0;i<eventsNumber;i++)
			{			
				byte[] byteset = new byte[inputstream.readInt()];
				inputstream.readFully(byteset);
				this.scripts.addElement(new MapScript(this,byteset));
			}

			byte textsNumber=inputstream.readByte();
			int length = (inputstream.readUnsignedByte()<<8)+inputstream.readUnsignedByte();
			
			short[] txtStart=new short[textsNumber+1],txtEnd=new short[textsNumber+1];//文本开始位，结束位
			StringBuffer temp1 = new StringBuffer();
			byte[] a=new byte[length];
			inputstream.readFully(a);
			// Each text character is two bytes, high byte first; an odd length leaves the last
			// byte unread and a[i+1] would go out of range.
			for(int i=0;i<length;i+=2)
				temp1.append((char)((char)(a[i]<<8)+(char)(a[i+1]&0x00ff)));
			
			byte currentIndex=0;
			int endIndex=-1;
			String temp=new String(temp1);
			// Texts are separated by '|'. Each entry keeps the start and end index of one segment,
			// so textsNumber must equal the separator count plus one or txtStart overflows.
			for(int i=0;i<length/2;i++)
			{
				if(temp.charAt(i)=='|')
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
			
			for(int l2=0;l2<textsNumber;l2++)
			{
				texts[l2]=temp.substring(txtStart[l2],txtEnd[l2]+1);
				// Only what follows the first full-width colon is kept, so a "speaker：line" entry
				// keeps just the line.
				int j1=texts[l2].indexOf("：")+1;
				if(j1>0)
					texts[l2]=texts[l2].substring(j1,texts[l2].length());
			}
			
			inputstream.close();
			
			// map.date is read after the layout because _v, the set of used tile numbers, must
			// already be filled.
			ips=getClass().getResourceAsStream("/map"+(mapIndex==-1?GameCanvas.instance.stageIndex:mapIndex)+"/map.date");
			inputstream = new DataInputStream(ips);
			byte loadedImages=inputstream.readByte();
			tiles=null;
			tiles = new Image[loadedImages];
			animation = new boolean[loadedImages];
			for(int m1=0;m1<loadedImages;m1++)
			{
				byte j1 = inputstream.readByte();
				if(j1==0)
					animation[m1] = false;
				else
					animation[m1] = true;
                
                int k1 = inputstream.readInt();
				a=new byte[k1];
				inputstream.readFully(a);
	
				// A tile image is decoded only when its index is in the used list. Each match is
				// removed so later lookups scan fewer entries, and unused entries stay null in
				// tiles.
				for(int l1=0,size=_v.size();l1<size;l1++)
        		{
                    if(Short.parseShort(_v.elementAt(l1).toString())==m1)
		        	{
		        		tiles[m1]=Image.createImage(a,0,a.length);
		        		_v.removeElementAt(l1);
		        		break;
		        	}
        		}
			}
			try{
			inputstream.close();
			ips.close();
			}
			catch (Exception e) {}
		}
		catch (Exception e)
		{}

		GameCanvas.transitionType=0;
		GameCanvas.instance.transitioning=false;
		GameCanvas.instance.shakeTicks=0;
		GameCanvas.instance.transitionPos=0;
		// needRedraw always ends false. The first assignment has no effect.
		needRedraw=true;
        needRedraw=false;
        scrollImage=null;
        scrollBackground=false;
   // When resuming from a save, NPC slots, camera and events are left as loadThings and the save
   // restored them.
   if(!GameCanvas.instance.loadedFromSave){
   // Setting lastRuned lets a condition-0 script fire once right after the map loads.
   GameCanvas.instance.firstRun=true;
   GameCanvas.instance.controlsEnabled=true;

		for(int i=0;i<10;i++)
		{
		npcImages[i]=null;
		// -1 in both coordinates marks a free NPC slot. Case 13 and paint depend on this marker.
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
