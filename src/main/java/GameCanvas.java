/*
 * Runs the game's screen and main loop. A thread ticks about every 40 ms: run consumes the last
 * key for popups, the shop and the item menu, repaints synchronously, then does per-tick work such
 * as stepwise stage loading and the hero update. The int state picks the mode and changeState sets
 * each mode up: 0 loading screen, 1 title scripts, 2 popups and music, 4 stage loading, 8 play, 18
 * turn-phone prompt, 123 pause, 201/202 exit. keyPressed stores keyCode, where -99 means no key,
 * and handles most input directly. paint builds each frame in a 320x320 offscreen image from a
 * y-sorted draw list. saveGame and loadGame share one fixed field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas
  implements Runnable
{
  /**
   * Set to the newest canvas in the constructor, so other classes can reach it through the class.
   */
  public static GameCanvas instance;
  private game midlet;
  private Thread gameThread;
  private Image cellphoneImage = null;
  /**
   * Current mode. changeState assigns it only after its setup and copies the old value into
   * lastState. A few key paths (resuming from 123 with a dead hero, and 201 going to 2) assign it
   * directly and skip that setup.
   */
  public int state = 0;
  public static boolean cameraFollows = true;
  /**
   * One row of 25 values per enemy, read once in the constructor from /enemy.date.
   */
  public static short[][] enemyData;
  /**
   * Filled by loadDialogTable: dialogTexts[i] is row i's string and dialogValues[i] holds that
   * row's cols - 2 numbers.
   */
  public int[][] dialogValues;
  public String[] dialogTexts;
  /**
   * Popup screen that receives keys and paints in states 2 and 8. Every path that drops it calls
   * releaseImages first.
   */
  GameScreen popup = null;
  private Image loadingImage;
  private Image dialogBigImage;
  String noneLabel = "\u65e0";
  public static String[] itemTexts = null;
  public static String messageText = "";
  /**
   * True while messageText is still scrolling across the top. paint turns it off and clears the
   * text once the text has fully left the screen.
   */
  boolean dialogShown = true;
  private int messageOffset = 0;
  public String[] labels = new String[4];
  public short[] itemData = null;
  public static int[] itemTypeCounts = null;
  String currentLabel = "\u65e0";
  String noticeText = "";
  String nameText = "";
  String talkText = "";
  private static String[] characterNames = {"\u7532\u58eb", "\u9ec4\u98de\u864e", "\u5f02\u4eba", "\u65cf\u957f", "\u9f99\u5180",
      "\u6fd2\u6b7b\u58eb\u5175", "\u9f99\u5409", "\u9053\u957f", "\u72ac\u620e\u7fa4\u5175",
      "\u5de1\u8425\u5c06\u519b", "\u7434\u513f", "\u6c42\u6551\u58eb\u5175", "\u66f9\u5065", "\u9676\u7136",
      "\u59b2\u5df1", "\u4f17\u4eba", "\u4e5d\u9ece\u957f\u8001", "\u5317\u6d77\u836f\u5546",
      "\u5317\u6d77\u62a4\u536b", "\u5317\u6d77\u519b\u9700\u5b98", "\u5317\u6d77\u5b88\u519b", "\u9f99\u5180",
      "\u533b\u5e08", "\u7434\u513f", "\u864e\u738b", "\u72fc\u738b", "\u73ed\u5927\u5e08", "\u8d64\u7ec3",
      "\u79e6\u5175", "\u76d6\u8042", "\u5929\u660e", "\u5c11\u7fbd", "\u65e0\u53cc\u9b3c", "\u7aef\u6728\u84c9",
      "\u9ad8\u6708", "\u82cd\u72fc\u738b", "\u8303\u589e", "\u82cd\u72fc\u738b", "\u79e6\u5175\u5934\u76ee",
      "\u5bb6\u4e01"};
  private static String[] enemyNames = {"\u79e6\u519b\u5200\u5175", "\u79e6\u519b\u67aa\u5175", "\u79e6\u519b\u5f13\u5175",
      "\u8001\u864e", "\u72fc", "\u864e\u738b", "\u72fc\u738b", "\u98de\u9e1f", "\u66f9\u5065", "\u9676\u7136",
      "\u5deb\u5e08", "\u523a\u5ba2", "\u8bad\u517d\u5e08", "\u843d\u9a6c\u66f9\u5065", "\u72fc",
      "\u5de8\u578b\u602a\u9e1f", "\u5c0f\u578b\u673a\u5173\u517d", "\u673a\u5173\u8c79",
      "\u79e6\u519b\u961f\u957f", "\u8d64\u7ec3", "\u98de\u9e1f", "\u82cd\u72fc\u738b",
      "\u5927\u673a\u5173\u517d", "\u65e0\u53cc\u9b3c"};
  private Image arrowImage;
  /**
   * Per-frame draw list of 80 rows, each {index, x, y, type}. Type -1 marks an empty row, and
   * drawCount is the last filled row (-1 when the list is empty).
   */
  private int[][] drawList;
  private int phase = 1;
  private TiledImage numberFont;
  private TiledImage smallNumberFont;
  private TiledImage keyFont;
  private Image textImage;
  private int spareCounter = 0;
  public static int pauseTicks = 0;
  Vector bag;
  Vector shopItems;
  Vector bulletList;
  /**
   * Pending dialog lines, kept in step with speakerIds: element i of both vectors belongs to the
   * same line, so they are always added and removed together.
   */
  public Vector dialogQueue;
  private Vector stageTexts;
  /**
   * Speaker portraits indexed by speaker id. The whole array is cleared when the dialog queue
   * empties and at stage load step 100.
   */
  public Image[] portraits = new Image[40];
  Vector speakerIds;
  private Image phoneScreen;
  private int menuIndex = 0;
  private Random random = new Random();
  public boolean shaking = false;
  int shakeTicks = 0;
  int transitionPos = 0;
  /**
   * Story progress, saved and loaded as 150 ints, and set to -1 throughout by startNewGame. This
   * class reads a few entries itself: flags[4] and flags[5] select the two landscape intro fights,
   * and flags[8] == 80 plays the ending.
   */
  public static int[] flags = new int[150];
  private int drawCount = 0;
  private Image offscreenImage;
  /**
   * Frame scripts built by loadTitleData. frameScripts[frame][command] holds five ints: an opcode
   * followed by up to four arguments.
   */
  private int[][][] frameScripts;
  private String[] introTexts = {"\u79e6\u738b\u7a77\u5175\u9ee9\u6b66\uff0c\u706d\u516d\u56fd\u7edf\u4e00\u5929\u4e0b\u540e\uff0c\u53c8\u6b8b\u9177\u7684\u9547\u538b\u5404\u5730\u7684\u53cd\u6297\u52bf\u529b\u3002\u5929\u4e0b\u7b2c\u4e00\u5251\u5ba2\u76d6\u8042\u643a\u6545\u4eba\u4e4b\u5b50\u8346\u5929\u660e\u8eb2\u907f\u79e6\u738b\u8ffd\u6740\uff0c\u5728\u9ec4\u7f8a\u5ddd\u7684\u77f3\u95e8\u5ce1\u88ab\u4e09\u767e\u79e6\u5175\u91cd\u91cd\u5305\u56f4\u3002",
      "\u76d6\u8042\u548c\u5929\u660e\u62fc\u6b7b\u6740\u51fa\u91cd\u56f4\uff0c\u9003\u5230\u4e86\u4e00\u5904\u6751\u5e84\u3002\u5e84\u5b50\u7684\u4e3b\u4eba\uff0c\u695a\u56fd\u540e\u88d4\u9879\u5c11\u7fbd\u548c\u8303\u589e\u6536\u7559\u4e86\u4ed6\u4eec\u3002\u5c11\u7fbd\u4e5f\u4e00\u76f4\u5728\u6697\u6697\u79ef\u6512\u5b9e\u529b\uff0c\u4f3a\u673a\u63a8\u7ffb\u79e6\u671d\u7684\u66b4\u653f\u3002",
      "\u76d6\u8042\u7684\u9003\u8131\u8ba9\u5b34\u653f\u5927\u6012\u3002\u7acb\u523b\u589e\u6d3e\u90e8\u961f\uff0c\u7ee7\u7eed\u8ffd\u5bfb\u76d6\u8042\u548c\u5929\u660e\u7684\u884c\u8e2a\u3002\u53e6\u4e00\u65b9\u9762\uff0c\u4e00\u652f\u795e\u79d8\u7684\u90e8\u961f\uff0c\u4e5f\u5728\u79e6\u76f8\u674e\u65af\u7684\u6388\u610f\u4e0b\u51fa\u52a8\u4e86\u3002",
      " \u6839\u636e\u5bb6\u5c06\u7684\u62a5\u544a\uff0c\u81ea\u79f0\u662f\u65e0\u53cc\u9b3c\u7684\u5927\u529b\u58eb\u6b63\u5728\u6797\u4e2d\u5c55\u5f00\u653b\u51fb\uff0c\u5c11\u7fbd\u548c\u76d6\u8042\u7acb\u523b\u524d\u5f80\u3002",
      "\u51fb\u8d25\u65e0\u53cc\u9b3c\u548c\u79e6\u56fd\u7684\u8ffd\u5175\u540e\uff0c\u8303\u589e\u548c\u5c11\u7fbd\u5546\u8bae\uff0c\u51b3\u5b9a\u820d\u5f03\u9879\u5e84\uff0c\u8f6c\u79fb\u5230\u5176\u4ed6\u5b89\u5168\u7684\u5730\u65b9\uff0c\u4f17\u4eba\u8fde\u591c\u9a7e\u8f66\u51fa\u53d1\u3002\u4eba\u70df\u7a00\u5c11\u7684\u8352\u539f\u4e0a\uff0c\u4e0d\u65f6\u4f20\u6765\u7684\u72fc\u568e\u6bd4\u5bd2\u51b7\u66f4\u52a0\u8ba9\u4eba\u62c5\u5fe7\u3002",
      "\u72fc\u7fa4\u6e10\u6e10\u7684\u56f4\u4e86\u4e0a\u6765\uff0c\u800c\u9664\u4e86\u8fd9\u79cd\u8840\u8165\u7684\u91ce\u517d\u4ee5\u5916\uff0c\u4f17\u4eba\u4e5f\u611f\u89c9\u5230\u4e86\u53e6\u4e00\u80a1\u5f02\u6837\u7684\u6740\u6c14\u3002",
      "\u51fb\u8d25\u82cd\u72fc\u738b\u540e\uff0c\u4f17\u4eba\u62b5\u8fbe\u58a8\u5bb6\u836f\u5e84\u3002   \u836f\u5e84\u4e3b\u4eba\u7aef\u6728\u84c9\u662f\u4e00\u4f4d\u7edd\u4ee3\u540d\u533b\uff0c\u5979\u4e3a\u76d6\u8042\u7597\u597d\u4e86\u4f24\u75c5\uff0c\u4f46\u662f\u4e0d\u4e45\u4e4b\u540e\uff0c\u79e6\u519b\u7684\u8ffd\u5175\u5c31\u5305\u56f4\u4e86\u836f\u5e84\u3002",
      "\u836f\u5e84\u7a81\u56f4\u6218\u8fd8\u5728\u7ee7\u7eed\uff0c\u79e6\u5175\u6e90\u6e90\u4e0d\u65ad\u7684\u6d8c\u6765\u3002",
      "\u5728\u6d88\u706d\u4e86\u5927\u91cf\u79e6\u5175\u548c\u4e00\u4e9b\u6765\u8def\u4e0d\u660e\u7684\u673a\u5173\u517d\u4e4b\u540e\uff0c\u76d6\u8042\u4e00\u884c\u6e10\u6e10\u8d76\u5230\u4e86\u9a6c\u8f66\u9644\u8fd1\u3002",
      "\u4f17\u4eba\u5206\u5934\u884c\u52a8\uff0c\u5c11\u7fbd\u524d\u5f80\u96c6\u7ed3\u5931\u6563\u7684\u8303\u589e\u548c\u5bb6\u5c06\uff0c\u76d6\u8042\u5219\u5e26\u7740\u5929\u660e\uff0c\u7aef\u6728\u84c9\u7b49\u5148\u8d76\u5f80\u53cd\u6297\u79e6\u56fd\u7684\u6700\u540e\u4e00\u4e2a\u5821\u5792\uff1a\u58a8\u5bb6\u673a\u5173\u57ce\u3002",
      "\u53bb\u5f80\u673a\u5173\u57ce\u4e4b\u8def \u5c11\u7fbd",
      "\u673a\u5173\u57ce\u4e4b\u8def\u5e03\u6ee1\u51f6\u9669",
      "\u5c11\u7fbd\u4e00\u5fc3\u60f3\u5c3d\u5feb\u6740\u51fa\u91cd\u56f4\u4e0e\u5929\u660e\u4f1a\u5408",
      "\u95ef\u8fc7\u91cd\u91cd\u8270\u9669\u4f17\u4eba\u7ec8\u4e8e\u4f1a\u5408\u51b3\u5b9a\u9f50\u5fc3\u5171\u95ef\u673a\u5173\u57ce",
      "\u5c11\u7fbd\u6d88\u706d\u673a\u5173\u517d\u5374\u4e0d\u60f3\u8fdb\u5165\u79e6\u5175\u7684\u57cb\u4f0f",
      "\u5c11\u7fbd\u5929\u660e\u5fc3\u4e2d\u6025\u5207\u8d8a\u6218\u8d8a\u52c7",
      "\u968f\u7740\u8d64\u7ec3\u8eab\u4efd\u7684\u660e\u6717\uff0c\u76d6\u8042\u4e5f\u7ec8\u4e8e\u610f\u8bc6\u5230\uff0c\u4e00\u76f4\u5e26\u7740\u673a\u5173\u517d\u8ffd\u6740\u81ea\u5df1\u7684\uff0c\u6b63\u662f\u6614\u65e5\u88ab\u9010\u51fa\u5e08\u4eec\u7684\u5e08\u5f1f\u536b\u5e84\u3002\u800c\u536b\u5e84\u73b0\u5728\u523a\u5ba2\u56e2\u9996\u9886\u7684\u8eab\u4efd\uff0c\u66f4\u610f\u5473\u7740\u63a5\u4e0b\u6765\u7684\u9053\u8def\u4e0a\uff0c\u5e76\u5b9a\u5e03\u6ee1\u4e86\u8346\u68d8\u3002",
      "\u5929\u660e\u5c11\u7fbd\u4e0d\u77e5\u524d\u9762\u6709\u4f55\u5728\u7b49\u5f85\u53ea\u662f\u4e00\u5fc3\u5411\u524d",
      "\u626b\u706d\u969c\u788d\u5c11\u7fbd\u7ec8\u8fdb\u5982\u673a\u5173\u57ce,\u9762\u5bf9\u7684\u5c06\u662f\u7075\u5de7\u7684\u673a\u5173\u9e1f\u66b4\u623e\u7684\u673a\u5173\u517d,\u5929\u738b\u4e4b\u9996\u767d\u51e4\u51f0\u6b63\u8214\u8840\u7b49\u5f85,\u673a\u5173\u57ce\u2022\u5c11\u7fbd",
      ""};
  /**
   * Cleared only by exitApp, which ends run's do-while loop after the current pass.
   */
  private boolean running = true;
  private static byte animDelay = 10;
  private long frameStartTime;
  private long frameTime;
  /**
   * Set by showNotify and cleared by hideNotify. While it is false, run skips all work but keeps
   * sleeping in its loop.
   */
  private static boolean visible = false;
  private GameMap map;
  Vector sceneSprites;
  private ActionData hero;
  boolean inputLocked = false;
  private AnimationPlayer effectAnim;
  private AnimationPlayer bottomBarAnim;
  /**
   * Sprite sets by slot. Slots 31, 49 and 50 are filled at stage load step 40, and
   * releaseResourcePacks keeps slots 33, 38, 45, 46 and 48.
   */
  SpriteSet[] resourcePacks = new SpriteSet[70];
  /**
   * In state 4 it counts up by 2 from 0. loadStageData and run pick loading steps by its exact
   * value, and the continue key works once it passes 240.
   */
  private int stateTimer = 0;
  private int nextState = 0;
  private int tickCount = 0;
  private int pendingEvent = -1;
  /**
   * Last key, shared between keyPressed and the game thread. -99 means no key, and handlers reset
   * it after consuming a key so that the key acts only once.
   */
  int keyCode = -99;
  boolean inMenuDialog = false;
  boolean inChapterCard = false;
  int stageIndex = -1;
  boolean firstRun = false;
  public static boolean repaintNeeded = true;
  private int heroX = 0;
  private int heroY = 0;
  int stageId = 0;
  int mapNo = 0;
  /**
   * When set, paint draws the scrolling back image instead of the map and shows the offscreen
   * buffer rotated.
   */
  public static boolean landscape = false;
  private Image backImage;
  private int backScroll = 0;
  private int backSpeed = 4;
  private Image popupImage = null;
  public static Image[] selectImages = new Image[2];
  private Image logoImage = null;
  private Image[] frames = new Image[74];
  int levelNo = 0;
  Image bossMarkImage;
  Image scrollImage;
  boolean controlsEnabled = true;
  public static boolean showHints = false;
  public static boolean showTutorial = false;
  int hintType = 0;
  int hintKey = 0;
  int hintSelect = 0;
  boolean transitioning = false;
  public static int transitionType = 0;
  private int backdropIndex = 0;
  int scrollIndex = 0;
  public boolean pauseScreen = false;
  Player music;
  static boolean musicEnabled = false;
  boolean musicOnDefault = false;
  /**
   * Pool of 20 screen effects held in parallel arrays. What id, total, hp and damage mean depends
   * on effectKind. For kinds 0 and 6, id and total are the world x and y. For kind 1 they are the
   * screen x and y of a number. For kind 2, id is an enemy name index, total the maximum, hp the
   * remaining amount and damage the lost amount.
   */
  private boolean[] effectActive = new boolean[20];
  private int[] effectId = new int[20];
  private int[] effectTotal = new int[20];
  private int[] effectKind = new int[20];
  private int[] effectHp = new int[20];
  private int[] effectDamage = new int[20];
  private int[] effectTicks = new int[20];
  private AnimationPlayer hitEffect;
  /**
   * Ten drop slots of four ints each: x, y, image index and pickup type. Slot n starts at n * 4,
   * while dropUsed and dropTimes are indexed by the slot number itself.
   */
  private int[] dropSlots = new int[40];
  private boolean[] dropUsed = new boolean[10];
  private long[] dropTimes = new long[10];
  private int dropCount = 0;
  private Image[] dropImages = null;
  /**
   * Money shown in the HUD and spent in the shop. resetNewGame sets it to 500, collectDrops and
   * addGold raise it.
   */
  private static int gold = 0;
  /**
   * Shop tables indexed by entry: the name, the cost, the ActionData.stats index each purchase
   * raises, and an (x, y) pair in shopIconPos where that stat's current value is drawn.
   */
  private static String[] shopNames;
  private static boolean[] shopAvailable;
  private static short[] shopCosts;
  private static byte[] shopTypes;
  private static short[] shopIconPos;
  private byte shopCursor = 0;
  private StringBuffer textBuffer = new StringBuffer();
  private Image shopImage = null;
  private Image[] shopHeads = null;
  private byte shopHead = 0;
  private boolean inShop = false;
  private boolean shopOpen = false;
  /**
   * Set by markCooldown. run clears it once 3000 ms have passed, and checks this only during
   * normal play in state 8.
   */
  public static boolean cooldownActive;
  private static long cooldownStart;
  private byte shopScroll = 0;
  private boolean loadMapPending = false;
  private boolean reloadAfterShop = false;
  private int shopCount = 0;
  public static boolean hasCharm;
  public static boolean hasRelic;
  private boolean inItemMenu = false;
  private byte itemMenuCursor = 0;
  private Image itemMenuBackground = null;
  /**
   * Item menu layout: the shared row y and one column x per bag slot. The frame offset places the
   * selection frame 6 px up and left of an icon.
   */
  private static int itemMenuY;
  private static int[] itemMenuColumnX;
  private static int selectFrameOffset;
  public Image[] itemIcons = null;
  public Image[] selectFrames = null;
  public Image transBlack = null;
  private boolean phoneIntro = false;
  private Image uiImage = null;
  /**
   * Record store opened in the constructor, or created if opening an existing one fails.
   */
  private static RecordStore saveStore;
  public boolean loadedFromSave;
  private boolean pausedByHide;
  /**
   * State that was active when hideNotify switched to the pause state 123. keyPressed returns to
   * it.
   */
  private byte lastState;
  /**
   * When it is not -1, loadGame uses it instead of the saved gold. saveGame resets it to -1.
   */
  private static int pendingGold;
  private LoadingScreen loadingScreen;
  /**
   * Lines shown one per font height by the ending sequence in paint.
   */
  private String[] endingLines;
  /**
   * Pixel row where the ending's black mask begins. It grows by one per painted ending frame.
   */
  private int endingScroll;
  
  static
  {
    String[] purchaseTitles = {"\u8d2d\u4e70\u6280\u80fd\u70b9", "\u8d2d\u4e70\u591a\u500d\u7ecf\u9a8c",
        "\u8d2d\u4e70\u7279\u6b8a\u9053\u5177", "\u8d2d\u4e70\u7279\u6b8a\u9053\u5177",
        "\u8d2d\u4e70\u5173\u5361\u5267\u60c5", "\u8d2d\u4e70\u7279\u6b8a\u6280\u80fd",
        "\u8d2d\u4e70\u7279\u6b8a\u6280\u80fd"};
    String[] purchaseTexts = {"\u60a8\u53ea\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff081\u5143/\u6761\uff0c\u5408\u8ba11\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u5c31\u80fd\u7acb\u523b\u83b7\u5f97\u6280\u80fd\u70b91000\u70b9\uff0c\u96f6\u963b\u788d\u5347\u7ea7\u5c5e\u6027\u4e0d\u518d\u662f\u68a6\u60f3\uff01\u73b0\u5728\u8d2d\u4e70\u5417\uff1f",
        "\u60a8\u53ea\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff082\u5143/\u6761\uff0c\u5408\u8ba12\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u5c31\u80fd\u6c38\u4e45\u6027\u83b7\u5f97\u53cc\u500d\u7ecf\u9a8c\uff0c\u8f7b\u677e\u83b7\u7684\u66f4\u591a\u6280\u80fd\u70b9\uff0c\u73b0\u5728\u8d2d\u4e70\u5417\uff1f",
        "\u60a8\u53ea\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff082\u5143/\u6761\uff0c\u5408\u8ba12\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u5c31\u80fd\u83b7\u5f97\u7279\u6b8a\u9053\u5177\u5343\u91cc\u4f20\u97f3\uff0c\u968f\u65f6\u968f\u5730\u53ef\u6362\u4eba\u6253\u602a\uff0c\u4f53\u9a8c\u4e0d\u540c\u89d2\u8272\u6280\u80fd\uff0c\u73b0\u5728\u8d2d\u4e70\u5417\uff1f",
        "\u60a8\u53ea\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff082\u5143/\u6761\uff0c\u5408\u8ba12\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u5c31\u80fd\u83b7\u5f97\u7279\u6b8a\u9053\u5177\u53cc\u500d\u96c6\u6c14\uff0c\u8fc5\u901f\u6ee1\u683c\uff0c\u77ed\u65f6\u95f4\u5185\u53ef\u4f7f\u51fa\u591a\u6b21\u5f3a\u529b\u62db\u5f0f\uff01\u73b0\u5728\u8d2d\u4e70\u5417\uff1f",
        "\u8bd5\u73a9\u5173\u5361\u5230\u6b64\u7ed3\u675f\u3002\u53ea\u9700\u53d1\u90012\u6761\u77ed\u4fe1\uff082\u5143/\u6761\uff0c\u5408\u8ba14\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u5c31\u53ef\u4ee5\u6c38\u4e45\u5f00\u542f\u6240\u6709\u5173\u5361,\u52c7\u58eb\uff01\u6218\u573a\u4e0a\u89c1\uff01\u73b0\u5728\u8981\u53d1\u9001\u77ed\u4fe1\u6fc0\u6d3b\u6e38\u620f\u5417\uff1f",
        "\u60a8\u53ea\u9700\u8981\u53d1\u90011\u6761\u77ed\u4fe1\uff081\u5143/\u6761\uff0c\u5408\u8ba11\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u5c31\u80fd\u83b7\u5f97\u7279\u6b8a\u4eba\u7269\u6280\uff0c\u534e\u4e3d\u5927\u62db\u4efb\u4f60\u4f7f\uff01\u73b0\u5728\u8d2d\u4e70\u5417\uff1f",
        "\u8bd5\u73a9\u5173\u5361\u5230\u6b64\u7ed3\u675f\u3002\u53ea\u9700\u53d1\u90012\u6761\u77ed\u4fe1\uff082\u5143/\u6761\uff0c\u5408\u8ba14\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u5c31\u53ef\u4ee5\u6c38\u4e45\u5f00\u542f\u6240\u6709\u5173\u5361,\u4e00\u9f13\u4f5c\u6c14\u62fc\u6740\u5230\u5e95\uff01\u73b0\u5728\u8981\u53d1\u9001\u7b2c\u4e00\u6761\u77ed\u4fe1\u6fc0\u6d3b\u6e38\u620f\u5417\uff1f",
        "\u5df2\u53d1\u9001\u6210\u529f1\u6761\u77ed\u4fe1\uff0c\u51712\u6761\u77ed\u4fe1\uff0c\u60a8\u8fd8\u9700\u8981\u53d1\u90011\u6761\u77ed\u4fe1\u6fc0\u6d3b\u6e38\u620f\uff0c\u73b0\u5728\u8981\u53d1\u9001\u77ed\u4fe1\u5417\uff1f"};
    String[] purchaseTextsAlt = {"\u60a8\u53ea\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff081\u5143/\u6761\uff0c\u5408\u8ba11\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u5c31\u80fd\u7acb\u523b\u83b7\u5f97\u6280\u80fd\u70b91000\u70b9\uff0c\u96f6\u963b\u788d\u5347\u7ea7\u5c5e\u6027\u4e0d\u518d\u662f\u68a6\u60f3\uff01\u73b0\u5728\u8d2d\u4e70\u5417\uff1f",
        "\u60a8\u53ea\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff082\u5143/\u6761\uff0c\u5408\u8ba12\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u5c31\u80fd\u6c38\u4e45\u6027\u83b7\u5f97\u53cc\u500d\u7ecf\u9a8c\uff0c\u8f7b\u677e\u83b7\u7684\u66f4\u591a\u6280\u80fd\u70b9\uff0c\u73b0\u5728\u8d2d\u4e70\u5417\uff1f",
        "\u60a8\u53ea\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff082\u5143/\u6761\uff0c\u5408\u8ba12\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u5c31\u80fd\u83b7\u5f97\u7279\u6b8a\u9053\u5177\u5343\u91cc\u4f20\u97f3\uff0c\u968f\u65f6\u968f\u5730\u53ef\u6362\u4eba\u6253\u602a\uff0c\u4f53\u9a8c\u4e0d\u540c\u89d2\u8272\u6280\u80fd\uff0c\u73b0\u5728\u8d2d\u4e70\u5417\uff1f",
        "\u60a8\u53ea\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff082\u5143/\u6761\uff0c\u5408\u8ba12\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u5c31\u80fd\u83b7\u5f97\u7279\u6b8a\u9053\u5177\u53cc\u500d\u96c6\u6c14\uff0c\u8fc5\u901f\u6ee1\u683c\uff0c\u77ed\u65f6\u95f4\u5185\u53ef\u4f7f\u51fa\u591a\u6b21\u5f3a\u529b\u62db\u5f0f\uff01\u73b0\u5728\u8d2d\u4e70\u5417\uff1f",
        "\u8bd5\u73a9\u5173\u5361\u5230\u6b64\u7ed3\u675f\u3002\u53ea\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff084\u5143/\u6761\uff0c\u5408\u8ba14\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u5c31\u53ef\u4ee5\u6c38\u4e45\u5f00\u542f\u6240\u6709\u5173\u5361,\u52c7\u58eb\uff01\u6218\u573a\u4e0a\u89c1\uff01\u73b0\u5728\u8981\u53d1\u9001\u77ed\u4fe1\u6fc0\u6d3b\u6e38\u620f\u5417\uff1f",
        "\u60a8\u53ea\u9700\u8981\u53d1\u90011\u6761\u77ed\u4fe1\uff081\u5143/\u6761\uff0c\u5408\u8ba11\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u5c31\u80fd\u83b7\u5f97\u7279\u6b8a\u4eba\u7269\u6280\uff0c\u534e\u4e3d\u5927\u62db\u4efb\u4f60\u4f7f\uff01\u73b0\u5728\u8d2d\u4e70\u5417\uff1f",
        "\u8bd5\u73a9\u5173\u5361\u5230\u6b64\u7ed3\u675f\u3002\u53ea\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff084\u5143/\u6761\uff0c\u5408\u8ba14\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u5c31\u53ef\u4ee5\u6c38\u4e45\u5f00\u542f\u6240\u6709\u5173\u5361,\u4e00\u9f13\u4f5c\u6c14\u62fc\u6740\u5230\u5e95\uff01\u73b0\u5728\u8981\u53d1\u9001\u7b2c\u4e00\u6761\u77ed\u4fe1\u6fc0\u6d3b\u6e38\u620f\u5417\uff1f",
        "\u5df2\u53d1\u9001\u6210\u529f1\u6761\u77ed\u4fe1\uff0c\u51712\u6761\u77ed\u4fe1\uff0c\u60a8\u8fd8\u9700\u8981\u53d1\u90011\u6761\u77ed\u4fe1\u6fc0\u6d3b\u6e38\u620f\uff0c\u73b0\u5728\u8981\u53d1\u9001\u77ed\u4fe1\u5417\uff1f"};
    // The four shop arrays share one entry index and must stay in step. shopAvailable is sized
    // from shopNames, and shopIconPos holds two shorts per entry, so eight for four entries.
    shopAvailable = new boolean[(shopNames = new String[] { "攻击", "防御", "暴击", "体质" }).length];
    shopCosts = new short[] { 100, 100, 100, 100 };
    shopTypes = new byte[] { 5, 6, 8, 1 };
    shopIconPos = new short[] { 75, 72, 164, 72, 75, 88, 164, 88 };
    cooldownActive = false;
    cooldownStart = 0L;
    hasCharm = false;
    hasRelic = false;
    itemMenuY = 131;
    itemMenuColumnX = new int[] { 54, 107, 158 };
    selectFrameOffset = -6;
    saveStore = null;
    pendingGold = -1;
  }
  
  /**
   * Appends one row to the draw list that paint sorts and renders. Rows fill from index 0 because
   * paint sets drawCount to -1 first. Once all 80 rows are used, further items are dropped without
   * notice. The type picks paint's render branch (0 hero, 1 scene sprite, 2 and 3 map pieces, 4
   * event NPC, 5 battle effect, 7 drop), and that branch reads index.
   */
  public final void addDrawItem(int index, int x, int y, int type)
  {
    if (this.drawCount + 1 >= this.drawList.length) {
      return;
    }
    this.drawCount += 1;
    this.drawList[this.drawCount][0] = index;
    this.drawList[this.drawCount][1] = x;
    this.drawList[this.drawCount][2] = y;
    this.drawList[this.drawCount][3] = type;
  }
  
  /**
   * Loads enemy data, switches to full screen, enters state 0 and loads the shared fonts and
   * images. Only then does it start the game thread, so the offscreen image exists before run
   * first repaints. Last, it opens the save record store.
   */
  public GameCanvas(game midlet)
  {
    short[] offsets = { 117, 59, 121, 95, 83, 105, 43, 62, 36, 79, 153, 31, 140 };
    this.loadedFromSave = false;
    this.pausedByHide = false;
    this.lastState = 0;
    this.loadingScreen = null;
    this.endingLines = new String[] { "\u76d6\u8042\u3001\u5c11\u7fbd\u548c\u5929\u660e\uff0c", "\u7ec8\u4e8e\u9003\u5165\u4e86",
        "\u58a8\u5bb6\u673a\u5173\u57ce\uff0c", "\u8fd9\u4e2a\u62b5\u6297\u5927\u79e6\u66b4\u653f",
        "\u6700\u540e\u7684\u5821\u5792\u3002", "\u800c\u536b\u5e84\u5219\u5728",
        "\u79e6\u738b\u7684\u6697\u52a9\u4e0b\uff0c",
        "\u51c6\u5907\u7740\u4e0b\u4e00\u8f6e\u7684\u653b\u52bf\u3002",
        "\u4e00\u573a\u8165\u98ce\u8840\u96e8\u7684\u5927\u5e55",
        "\u624d\u521a\u521a\u62c9\u5f00\u3002\u3002\u3002" };
    this.endingScroll = 0;
    instance = this;
    this.drawList = new int[80][4];
    this.dialogQueue = new Vector();
    this.speakerIds = new Vector();
    this.bag = new Vector();
    this.midlet = midlet;
    this.shopItems = new Vector();
    this.bulletList = new Vector();
    this.sceneSprites = new Vector();
    try
    {
      // The first short is a total value count. Rows = count / 25, and each row reads 25 signed
      // bytes widened to shorts; a remainder is ignored. For example, a header of 100 gives 4 rows
      // and 100 bytes read.
      DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/enemy.date"));
      enemyData = new short[in.readShort() / 25][25];
      for (int i = 0; i < enemyData.length; i++) {
        for (int j = 0; j < 25; j++) {
          enemyData[i][j] = in.readByte();
        }
      }
      in.close();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    setFullScreenMode(true);
    this.gameThread = new Thread(this);
    // Entering state 0 creates the loading screen and the first GameScreen, and reads the item
    // table, before the thread sees any state.
    changeState(0);
    if (this.offscreenImage == null)
    {
      loadImage("/text/num.png");
      this.textImage = loadImage("/text/txt.png");
      this.numberFont = new TiledImage("/text/num.png", 10, 1, true);
      this.smallNumberFont = new TiledImage("/text/snum.png", 12, 1, true);
      this.keyFont = new TiledImage("/text/key.png", 3, 1, true);
      this.bossMarkImage = loadImage("/png37.png");
      loadImage("/text/num1.png");
      loadImage("/text/num3.png");
      this.loadingImage = loadImage("/loading.png");
      loadImage("/res/button_unselected.png");
      // Square 320x320 so the same buffer can be shown unrotated in portrait (240x320 used) or
      // rotated in landscape (320x240 used).
      this.offscreenImage = Image.createImage(320, 320);
    }
    this.gameThread.start();
    // First tries to open an existing store. If that throws, it opens again with creation allowed,
    // and only prints an error if that also fails.
    if (saveStore == null) {
      try
      {
        saveStore = RecordStore.openRecordStore("qsmy.btb", false);
      }
      catch (Exception ex)
      {
        try
        {
          saveStore = RecordStore.openRecordStore("qsmy.btb", true);
        }
        catch (Exception ex2)
        {
          System.out.println("RecordStore ERROR");
        }
      }
    }
    try
    {
      saveStore.getVersion();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }
  
  /**
   * Draws a number with smallNumberFont tiles 7 px apart. With pad, the hundreds tile goes at x,
   * the tens at x + 7 and the units at x + 14, and values under 100 skip zero leading digits. For
   * example, 7 draws only at x + 14, and 42 draws 4 and 2 at x + 7 and x + 14. Without pad, value
   * is used directly as one tile index at x + 14, which is how key labels such as 10 and 11 are
   * drawn.
   */
  private void drawNumber(Graphics g, int value, int x, int y, boolean pad)
  {
    if (pad)
    {
      if (value < 100)
      {
        if (value / 100 % 100 != 0) {
          this.smallNumberFont.draw(g, x, y, value / 100 % 100);
        }
        if (value / 10 % 10 != 0) {
          this.smallNumberFont.draw(g, x + 7, y, value / 10 % 10);
        }
      }
      else
      {
        this.smallNumberFont.draw(g, x, y, value / 100 % 100);
        this.smallNumberFont.draw(g, x + 7, y, value / 10 % 10);
      }
      this.smallNumberFont.draw(g, x + 14, y, value % 10);
      return;
    }
    this.smallNumberFont.draw(g, x + 14, y, value);
  }
  
  /**
   * Game thread. Each pass first applies keys for modes that poll in run, then repaints and waits
   * for painting to finish. After that it advances state 4 loading or updates the hero in state 8,
   * and finally sleeps to hold about 40 ms per pass.
   */
  public final void run()
  {
    System.currentTimeMillis();
    Thread.yield();
    do
    {
      if (visible) {
        try
        {
          // Only refreshed while visible. When the canvas is hidden, frameTime keeps growing, so
          // every hidden pass sleeps only 5 ms.
          this.frameStartTime = System.currentTimeMillis();
          switch (this.state)
          {
          // Popup mode: the popup sees the current key once per tick. GameScreen.state 10 closes
          // it. 99 also sets nextState to 8, the state the loading screen and turn prompt continue
          // to.
          case 2: 
            if (this.popup != null)
            {
              this.popup.handleKey(this.keyCode);
              if (GameScreen.state == 10)
              {
                if (this.popup != null) {
                  this.popup.releaseImages();
                }
                this.popup = null;
              }
              else if (GameScreen.state == 99)
              {
                this.nextState = 8;
                if (this.popup != null) {
                  this.popup.releaseImages();
                }
                this.popup = null;
              }
            }
            this.keyCode = -99;
            break;
          case 8: 
            // Phone intro: 53 (the 5 key) or -5 ends it and switches to landscape play. Any other
            // key is swallowed.
            if (this.phoneIntro)
            {
              if ((this.keyCode == 53) || (this.keyCode == -5))
              {
                this.phoneIntro = false;
                landscape = true;
                this.cellphoneImage = null;
                this.phoneScreen = null;
                this.scrollIndex = 0;
              }
              this.keyCode = -99;
              break;
            }
            // Shop keys. -7 leaves. -6, -5 and 53 buy the entry under the cursor. -3/52 and -4/54
            // pick the header image. -1/50 and -2/56 move the cursor. Each handled key is cleared
            // so it does not repeat on the next tick.
            if (this.inShop)
            {
              switch (this.keyCode)
              {
              case -7: 
                this.inShop = false;
                this.hero.resetCombo();
                // Set at load step 60 for the intro setups. Leaving the shop then re-runs one
                // loadStageData step with the saved position; the step is chosen by the current
                // stateTimer.
                if (this.reloadAfterShop)
                {
                  loadStageData(this.stageIndex, this.mapNo, this.heroX, this.heroY);
                  this.reloadAfterShop = false;
                }
                if ((flags[4] == 0) || (flags[5] == 45)) {
                  landscape = true;
                }
                this.shopCursor = 0;
                this.shopImage = null;
                if (this.shopHeads != null)
                {
                  this.shopHeads[0] = null;
                  this.shopHeads[1] = null;
                  this.shopHeads = null;
                }
                break;
              case -6: 
              case -5: 
              case 53: 
                // A purchase needs gold at least equal to the cost and raises one stat by 1. For
                // example, 500 gold and a cost of 100 leave 400.
                if (gold - shopCosts[this.shopCursor] >= 0)
                {
                  gold -= shopCosts[this.shopCursor];
                  ActionData.stats[shopTypes[this.shopCursor]] += 1;
                  switch (this.shopCursor)
                  {
                  case 3: 
                    // Buying constitution (cursor 3) recomputes the max at 20 per point and
                    // refills the current hero's hp to it.
                    ActionData.stats[3] = (ActionData.stats[1] * 20);
                    ActionData.life[ActionData.instance.heroType] = ActionData.stats[3];
                    break;
                  }
                }
                break;
              case -4: 
              case 54: 
                this.shopHead = 1;
                break;
              case -3: 
              case 52: 
                this.shopHead = 0;
                break;
              case -2: 
              case 56: 
                // Moving down past the last entry wraps to 0, and moving up past 0 wraps to the
                // last. With four entries, down from 3 gives 0.
                this.shopCursor = (++this.shopCursor > this.shopCount - 1 ? (byte)0 : this.shopCursor);
                break;
              case -1: 
              case 50: 
                this.shopCursor = (byte)(--this.shopCursor < 0 ? this.shopCount - 1 : this.shopCursor);
                break;
              }
              this.keyCode = -99;
              break;
            }
            if (this.inItemMenu)
            {
              // Item menu keys. -7 closes it and drops the icon images. Select keys use the item
              // under the cursor. 49, 50 and 51 (keys 1 to 3) use bag items 0 to 2 directly. An
              // item is only used when its count is above 0.
              int key = this.keyCode;
              switch (key)
              {
              case -7: 
                this.inItemMenu = false;
                for (int i = 0; i < this.itemIcons.length; i++) {
                  this.itemIcons[i] = null;
                }
                this.itemIcons = null;
                for (int i = 0; i < this.selectFrames.length; i++) {
                  this.selectFrames[i] = null;
                }
                this.selectFrames = null;
                this.transBlack = null;
                break;
              case -6: 
              case -5: 
              case 53: 
                {
                  Item item = (Item)this.bag.elementAt(this.itemMenuCursor);
                  if (item.count > 0) {
                    Item.equip(item, false);
                  }
                  break;
                }
              case 49: 
                {
                  Item item = (Item)this.bag.elementAt(0);
                  if (item.count > 0) {
                    Item.equip((Item)this.bag.elementAt(0), false);
                  }
                  break;
                }
              case 50: 
                {
                  Item item = (Item)this.bag.elementAt(1);
                  if (item.count > 0) {
                    Item.equip((Item)this.bag.elementAt(1), false);
                  }
                  break;
                }
              case 51: 
                {
                  Item item = (Item)this.bag.elementAt(2);
                  if (item.count > 0) {
                    Item.equip((Item)this.bag.elementAt(2), false);
                  }
                  break;
                }
              default: 
                // Landscape turns the screen, so the cursor moves with up/down keys there and with
                // left/right in portrait. Key 50 is matched earlier as a shortcut, so in landscape
                // only -1 moves the cursor up.
                if (landscape)
                {
                  switch (key)
                  {
                  case -2: 
                  case 56: 
                    // The item menu cursor clamps to 0..2 and does not wrap.
                    this.itemMenuCursor = (++this.itemMenuCursor < 3 ? this.itemMenuCursor : (byte)2);
                    break;
                  case -1: 
                  case 50: 
                    this.itemMenuCursor = (--this.itemMenuCursor > 0 ? this.itemMenuCursor : (byte)0);
                    break;
                  }
                  break;
                }
                switch (key)
                {
                case -4: 
                case 54: 
                  this.itemMenuCursor = (++this.itemMenuCursor < 3 ? this.itemMenuCursor : (byte)2);
                  break;
                case -3: 
                case 52: 
                  this.itemMenuCursor = (--this.itemMenuCursor > 0 ? this.itemMenuCursor : (byte)0);
                  break;
                }
                break;
              }
              this.keyCode = -99;
              break;
            }
            // Reached only in normal play, because the phone intro, shop and item menu branches
            // break earlier.
            if ((cooldownActive) && (System.currentTimeMillis() - cooldownStart >= 3000L)) {
              cooldownActive = false;
            }
            break;
          // Turn-phone prompt: 53 or -5 continues to nextState, advances levelNo and switches to
          // landscape.
          case 18: 
            if ((this.keyCode != 53) && (this.keyCode != -5)) {
              break;
            }
            changeState(this.nextState);
            this.levelNo += 1;
            landscape = true;
            this.keyCode = -99;
            this.cellphoneImage = null;
            break;
          }
          repaint();
          // serviceRepaints waits until paint has finished, so the loading steps and hero update
          // below never run while a frame is being drawn.
          serviceRepaints();
          // Wrapping keeps the blink and step counters in paint (tickCount % n) small.
          if (++this.tickCount > 10000) {
            this.tickCount = 0;
          }
          switch (this.state)
          {
          case 4: 
            // Stage loading spread over ticks. stateTimer starts at 0 and steps by 2, so each even
            // case runs exactly once: 10 releases the old stage, 20 to 100 run loadStageData's
            // steps, and 150 and 160 load UI images. At about 40 ms a tick, step 160 comes after
            // roughly 80 ticks.
            switch (this.stateTimer)
            {
            case 10: 
              this.dialogQueue = new Vector();
              if (!this.loadedFromSave) {
                // After a load from a save, the resource packs are kept.
                releaseResourcePacks();
              }
              releaseMap();
              break;
            case 20: 
            case 40: 
            case 60: 
            case 80: 
            case 100: 
              // Same arguments on every step. loadStageData chooses its work from stateTimer, not
              // from these values.
              loadStageData(GameMap.args[0], GameMap.args[1], GameMap.args[2], GameMap.args[3]);
              break;
            case 150: 
              if (this.popupImage == null) {
                this.popupImage = loadImage("/ui/popup.png");
              }
              if (selectImages[0] == null) {
                selectImages[0] = loadImage("/ui/select01.png");
              }
              if (selectImages[1] == null) {
                selectImages[1] = loadImage("/ui/select02.png");
              }
              if (this.itemMenuBackground == null) {
                this.itemMenuBackground = loadImage("/ui/settings.png");
              }
              if (this.dropImages == null)
              {
                this.dropImages = new Image[4];
                for (int i = 0; i < this.dropImages.length; i++) {
                  this.dropImages[i] = loadImage("/dropItem/" + i + ".png");
                }
              }
              break;
            case 160: 
              if (this.uiImage == null) {
                this.uiImage = loadImage("/ui.png");
              }
              if (this.arrowImage == null) {
                this.arrowImage = loadImage("/res/arrow5.png");
              }
              break;
            }
            this.stateTimer += 2;
            break;
          case 8: 
            // The hero only updates when no menu, shop or item menu is open and controls are
            // enabled.
            if ((!this.inMenuDialog) && (!this.inShop) && (!this.inItemMenu) && (this.controlsEnabled)) {
              this.hero.update();
            }
            break;
          }
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }
      }
      this.frameTime = (System.currentTimeMillis() - this.frameStartTime);
      // Example: a pass that took 15 ms sleeps 25 ms, and one that took 60 ms sleeps only 5 ms.
      if (this.frameTime < 40L) {
        try
        {
          Thread.sleep(40L - this.frameTime);
        }
        catch (Exception ex) {}
      } else {
        try
        {
          Thread.sleep(5L);
        }
        catch (Exception ex) {}
      }
    } while (this.running);
  }
  
  /**
   * Reads a table: a row count byte and a column count byte, then per row a length byte, that many
   * UTF-8 bytes of text, and cols - 2 signed bytes of values. For example, rows 3 and cols 6 give
   * three strings with four numbers each. The stream is closed here, and read errors are only
   * printed.
   */
  private void loadDialogTable(DataInputStream in)
  {
    try
    {
      byte rows = in.readByte();
      byte cols = in.readByte();
      this.dialogValues = new int[rows][cols - 2];
      this.dialogTexts = new String[rows];
      for (int i = 0; i < rows; i++)
      {
        byte length = in.readByte();
        byte[] bytes = new byte[length];
        in.read(bytes);
        this.dialogTexts[i] = new String(bytes, 0, bytes.length, "UTF-8");
        for (int j = 0; j < cols - 2; j++) {
          this.dialogValues[i][j] = in.readByte();
        }
      }
      in.close();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Nulls every tile image before dropping the map, so nothing else keeps a path to the images
   * through this map.
   */
  public final void releaseMap()
  {
    if ((this.map != null) && (this.map.mapTiles != null))
    {
      for (int i = 0; i < this.map.mapTiles.length; i++) {
        this.map.mapTiles[i] = null;
      }
      this.map.mapTiles = null;
    }
    this.map = null;
  }
  
  /**
   * Clears the shared stats together with the hero, so the next ActionData starts without them.
   */
  public final void releaseHero()
  {
    ActionData.stats = null;
    this.hero = null;
  }
  
  /**
   * Frees every sprite set except slots 33, 38, 45, 46 and 48, clearing each image entry before
   * dropping the set.
   */
  public final void releaseResourcePacks()
  {
    for (int i = 0; i < this.resourcePacks.length; i++) {
      if ((i != 45) && (i != 46) && (i != 38) && (i != 48) && (i != 33) && 
        (this.resourcePacks[i] != null))
      {
        SpriteSet res = this.resourcePacks[i];
        int count = res.images.length;
        for (int j = 0; j < count; j++) {
          res.images[j] = null;
        }
        this.resourcePacks[i] = null;
      }
    }
  }
  
  /**
   * Stops the run loop first, then lets the MIDlet exit.
   */
  private void exitApp()
  {
    this.running = false;
    this.midlet.exitGame();
  }
  
  /**
   * Key entry point. It stores the key for run and handles most modes at once. In pause mode only
   * -7 resumes: music restarts with stop then start, and GameScreen is reset to its state 1. The
   * key is then cleared so run does not see it again.
   */
  public final void keyPressed(int keyCode)
  {
    this.keyCode = keyCode;
    if (this.pauseScreen)
    {
      if (this.keyCode == -7)
      {
        try
        {
          if ((musicEnabled) && (this.music != null) && (this.state != 123))
          {
            this.music.stop();
            this.music.start();
          }
        }
        catch (Exception ex) {}
        GameScreen.state = 1;
        GameScreen.subState = 0;
        this.pauseScreen = false;
        this.keyCode = -99;
      }
      return;
    }
    switch (this.state)
    {
    case 0: 
      if (this.loadingScreen != null)
      {
        this.loadingScreen.handleKey(this.keyCode);
        this.keyCode = -99;
        return;
      }
      break;
    case 1: 
      return;
    case 4: 
      // The loading screen only continues with 53 or -5 after stateTimer passes 240, which is
      // after step 160 has run. nextState was set to 8 at step 20.
      if (((this.keyCode != 53) && (this.keyCode != -5)) || (this.stateTimer <= 240)) {
        break;
      }
      this.levelNo += 1;
      this.loadedFromSave = false;
      changeState(this.nextState);
      this.keyCode = -99;
      return;
    case 8: 
      if (this.phoneIntro) {
        return;
      }
      if (!this.inChapterCard)
      {
        // Any key on the death screen opens the GameScreen(1) popup in state 2.
        if (ActionData.instance.dead)
        {
          ActionData.instance.dead = false;
          this.popup = new GameScreen(1);
          changeState(2);
          this.keyCode = -99;
          GameScreen.state = 1;
          GameScreen.subState = 0;
          return;
        }
        if (this.dialogQueue.size() > 0)
        {
          // Confirming a line also drops the next line when it has the same speaker, because paint
          // shows two consecutive lines of one speaker together. For example, speakers [3, 3, 7]
          // become [7] after one press. Other keys are swallowed while dialog is open.
          if ((this.keyCode == -5) || (this.keyCode == 53))
          {
            if ((this.dialogQueue.size() > 1) && (Integer.parseInt(this.speakerIds.elementAt(0).toString()) == 
              Integer.parseInt(this.speakerIds.elementAt(1).toString())))
            {
              this.dialogQueue.removeElementAt(0);
              this.speakerIds.removeElementAt(0);
            }
            this.dialogQueue.removeElementAt(0);
            this.speakerIds.removeElementAt(0);
          }
          // When the last line is gone, the dialog images and all portraits are released.
          if (this.dialogQueue.size() == 0)
          {
            this.dialogBigImage = null;
            for (int i = 0; i < this.portraits.length; i++) {
              this.portraits[i] = null;
            }
            GameMap.needRedraw = false;
          }
          return;
        }
        if ((!this.inShop) && (!this.inItemMenu))
        {
          if (this.popup != null)
          {
            this.popup.handleKey(keyCode);
            if (GameScreen.state == 10)
            {
              this.inMenuDialog = false;
              if (this.popup != null) {
                this.popup.releaseImages();
              }
              this.popup = null;
              return;
            }
            break;
          }
          if (!this.inMenuDialog)
          {
            if (GameMap.cameraMoving) {
              return;
            }
            // Key 48 (the 0 key) opens the item menu and loads its images only if they are not
            // already loaded.
            if (this.keyCode == 48)
            {
              this.itemMenuCursor = 0;
              this.inItemMenu = true;
              if (this.transBlack == null) {
                this.transBlack = loadImage("/res/trans_blask.png");
              }
              if (this.itemIcons == null)
              {
                this.itemIcons = new Image[3];
                for (int i = 0; i < this.itemIcons.length; i++)
                {
                  this.textBuffer.append("/item/");
                  this.textBuffer.append(i);
                  this.textBuffer.append(".png");
                  this.itemIcons[i] = loadImage(this.textBuffer.toString());
                  clearTextBuffer();
                }
              }
              if (this.selectFrames == null)
              {
                this.selectFrames = new Image[2];
                for (int i = 1; i <= 2; i++)
                {
                  this.textBuffer.append("/res/hight");
                  this.textBuffer.append(i);
                  this.textBuffer.append(".png");
                  this.selectFrames[(i - 1)] = loadImage("/res/hight" + i + ".png");
                  clearTextBuffer();
                }
              }
              this.keyCode = -99;
              return;
            }
            this.menuIndex = 0;
            // -6 opens the shop directly, unless the hero is dead.
            if ((this.keyCode == -6) && (!ActionData.instance.dead))
            {
              initShop();
              landscape = false;
              this.shopScroll = 0;
              this.shopCursor = 0;
              this.inShop = true;
              this.keyCode = -99;
              return;
            }
            // -7 opens the in-game menu. phase 10 is the value the select handlers below require
            // before they act.
            if ((this.keyCode == -7) && (!GameMap.needRedraw) && (this.controlsEnabled))
            {
              this.inMenuDialog = true;
              this.phase = 10;
              this.keyCode = -99;
              return;
            }
            // Every other key drives the hero, but only outside transitions, redraws and NPC
            // moves.
            if ((this.hero != null) && (!this.transitioning) && (this.controlsEnabled) && (!GameMap.needRedraw) && (!this.map.npcMoving))
            {
              this.hero.setAction(keyCode);
              return;
            }
            break;
          }
          // Menu navigation. menuIndex only toggles between 0 and 1. Entry 0 opens the shop, and
          // entries 1 and 2 are remapped to 6, so openMenuPopup builds GameScreen(0, 6). Landscape
          // uses the left/right keys for this, portrait up/down.
          if (landscape)
          {
            switch (keyCode)
            {
            case -7: 
              this.inMenuDialog = false;
              this.phase = 10;
              if (this.popup != null) {
                this.popup.releaseImages();
              }
              this.popup = null;
              break;
            case -6: 
            case -5: 
            case 53: 
              if ((this.phase == 10) && (this.popup == null))
              {
                switch (this.menuIndex)
                {
                case 0: 
                  initShop();
                  landscape = false;
                  this.shopScroll = 0;
                  this.shopCursor = 0;
                  this.inShop = true;
                  this.inMenuDialog = false;
                  return;
                case 1: 
                  this.menuIndex = 6;
                  break;
                case 2: 
                  this.menuIndex = 6;
                  break;
                }
                openMenuPopup();
                return;
              }
              break;
            case -4: 
            case 54: 
              this.menuIndex = (--this.menuIndex >= 0 ? this.menuIndex : 1);
              return;
            case -3: 
            case 52: 
              this.menuIndex = (++this.menuIndex < 2 ? this.menuIndex : 0);
              return;
            }
            return;
          }
          switch (keyCode)
          {
          case -7: 
            this.inMenuDialog = false;
            this.phase = 10;
            if (this.popup != null) {
              this.popup.releaseImages();
            }
            this.popup = null;
            break;
          case -6: 
          case -5: 
          case 53: 
            if ((this.phase == 10) && (this.popup == null))
            {
              switch (this.menuIndex)
              {
              case 0: 
                landscape = false;
                this.shopScroll = 0;
                this.shopCursor = 0;
                this.inShop = true;
                initShop();
                this.inMenuDialog = false;
                return;
              case 1: 
                this.menuIndex = 6;
                break;
              case 2: 
                this.menuIndex = 6;
                break;
              }
              openMenuPopup();
              return;
            }
            break;
          case -2: 
          case 56: 
            this.menuIndex = (++this.menuIndex < 2 ? this.menuIndex : 0);
            return;
          case -1: 
          case 50: 
            this.menuIndex = (--this.menuIndex >= 0 ? this.menuIndex : 1);
            return;
          }
        }
      }
      break;
    case 18: 
      return;
    // Leaving pause. With a dead hero it sets state 8 directly; otherwise it returns to the state
    // saved when pausing. Music restarts, and landscape is restored from the value hideNotify
    // saved.
    case 123: 
      if ((this.hero != null) && (this.hero.dead)) {
        this.state = 8;
      } else {
        changeState(this.lastState);
      }
      try
      {
        if ((musicEnabled) && (this.music != null))
        {
          this.music.stop();
          this.music.start();
        }
      }
      catch (Exception ex) {}
      landscape = this.pausedByHide;
      this.keyCode = -99;
      return;
    // Exit confirm: -7 goes back to state 2 without changeState, so the music player is not
    // recreated. -6 pauses the music and shows the final screen.
    case 201: 
      switch (keyCode)
      {
      case -7: 
        this.state = 2;
        break;
      case -6: 
        if ((musicEnabled) && (this.music != null)) {
          pauseMusic();
        }
        this.state = 202;
        return;
      }
      return;
    case 202: 
      switch (this.keyCode)
      {
      // -6 falls through to -7, so it calls showWap and then exits. -7 alone just exits.
      case -6: 
        this.midlet.showWap();
      case -7: 
        exitApp();
        break;
      }
      return;
    }
  }
  
  /**
   * Any release clears the key, the held flag and the hero's action, so movement stops as soon as
   * a key is let go.
   */
  public final void keyReleased(int keyCode)
  {
    this.keyCode = -99;
    ActionData.keyHeld = false;
    if (this.hero != null) {
      this.hero.setAction(-99);
    }
  }
  
  /**
   * Releases the old popup, then builds GameScreen(0, menuIndex) for indexes 0 to 7. Any other
   * index leaves popup null.
   */
  private void openMenuPopup()
  {
    if (this.popup != null) {
      this.popup.releaseImages();
    }
    this.popup = null;
    switch (this.menuIndex)
    {
    case 0: 
      this.popup = new GameScreen(0, 0);
      return;
    case 1: 
      this.popup = new GameScreen(0, 1);
      return;
    case 2: 
      this.popup = new GameScreen(0, 2);
      return;
    case 3: 
      this.popup = new GameScreen(0, 3);
      return;
    case 4: 
      this.popup = new GameScreen(0, 4);
      return;
    case 5: 
      this.popup = new GameScreen(0, 5);
      return;
    case 6: 
      this.popup = new GameScreen(0, 6);
      return;
    case 7: 
      this.popup = new GameScreen(0, 7);
      break;
    }
  }
  
  /**
   * Returns null instead of throwing when the image cannot be created.
   */
  public static Image loadImage(String resource)
  {
    Image img = null;
    try
    {
      img = Image.createImage(resource);
    }
    catch (Exception err) {}
    return img;
  }
  
  /**
   * Only raises the shared flag; both arguments are ignored.
   */
  public static void requestRepaint(int x, boolean flag)
  {
    repaintNeeded = true;
  }
  
  /**
   * One stage-loading step, chosen by stateTimer. Step 20 resets per-stage state and stores the
   * target. Step 40 loads the shared sprite sets and dialog table. Step 60 builds the map. Step 80
   * places camera and hero. Step 100 sets up the intro fights. Any other stateTimer value does
   * nothing.
   */
  private void loadStageData(int stageId, int mapNo, int x, int y)
  {
    switch (this.stateTimer)
    {
    case 20: 
      // flags[4] == 56 grants the charm on entering the stage.
      if (flags[4] == 56) {
        hasCharm = true;
      }
      this.hero.resetCombo();
      for (int i = 0; i < this.dropUsed.length; i++) {
        this.dropUsed[i] = false;
      }
      this.dropCount = 0;
      ActionData.comboHits = 0;
      this.heroX = x;
      this.heroY = y;
      this.pendingEvent = -1;
      this.nextState = 8;
      this.mapNo = mapNo;
      this.bulletList.removeAllElements();
      // A loaded save keeps the sprites restored by loadGame.
      if (!this.loadedFromSave) {
        this.sceneSprites.removeAllElements();
      }
      this.stageId = stageId;
      return;
    case 40: 
      this.resourcePacks[49] = new SpriteSet("/good.main", "/good.minor");
      this.effectAnim = new AnimationPlayer(49);
      this.resourcePacks[50] = new SpriteSet("/ui.main", "/ui.minor");
      this.bottomBarAnim = new AnimationPlayer(50);
      this.resourcePacks[31] = new SpriteSet("/blood.main", "/blood.minor");
      this.hitEffect = new AnimationPlayer(31);
      loadDialogTable(new DataInputStream(getClass().getResourceAsStream("/enemy.base")));
      return;
    case 60: 
      // In the two intro setups, leaving the shop reloads the stage.
      if ((flags[4] == 0) || (flags[5] == 45)) {
        this.reloadAfterShop = true;
      }
      this.map = new GameMap(stageId, mapNo);
      return;
    case 80: 
      if (mapNo != 1) {
        mapNo = -1;
      }
      if ((mapNo == 1) && (stageId == 2))
      {
        ActionData.instance.heroType = 0;
        ActionData.instance.reloadSprites();
      }
      this.stageIndex = stageId;
      // Places the view 240 px wide, with the hero kept 120 px from its left edge unless the map
      // edge is near. For example, with 24 px tiles and x = 20 away from both edges, cameraX = (20
      // - 5) * 24 = 360 and the hero is drawn at 120. Near the left edge the camera stays at 0.
      // Near the right edge it is pinned to mapPixelWidth - 240.
      if (!this.loadedFromSave)
      {
        if (x < 120 / GameMap.tileSize)
        {
          GameMap.cameraX = 0;
          this.hero.x = (x * GameMap.tileSize);
        }
        else if (x * GameMap.tileSize > GameMap.mapPixelWidth - 120)
        {
          this.hero.x = (240 - (this.map.mapWidth - x) * GameMap.tileSize);
          GameMap.cameraX = (GameMap.mapPixelWidth - 240);
        }
        else
        {
          this.hero.x = 120;
          GameMap.cameraX = ((x - 120 / GameMap.tileSize) * GameMap.tileSize);
        }
        // Vertically the view is 280 px, so the hero is centred at 140. For example, with 24 px
        // tiles and y = 5, y * 24 = 120 < 140, so cameraY = 0 and hero.y = 120.
        if (y * GameMap.tileSize < 140)
        {
          GameMap.cameraY = 0;
          this.hero.y = (y * GameMap.tileSize);
        }
        else if (y * GameMap.tileSize > GameMap.mapPixelHeight - 140)
        {
          GameMap.cameraY = (GameMap.mapPixelHeight - 280);
          this.hero.y = (y * GameMap.tileSize - GameMap.cameraY - 12);
        }
        else
        {
          GameMap.cameraY = (y * GameMap.tileSize - 140);
          this.hero.y = (y * GameMap.tileSize - GameMap.cameraY);
        }
      }
      GameMap.needRedraw = false;
      repaintNeeded = true;
      return;
    case 100: 
      for (int i = 0; i < this.portraits.length; i++) {
        this.portraits[i] = null;
      }
      GameMap.moveState = 0;
      // Intro fight A: landscape play with four sprites of type 14 at fixed spots. paint ends it
      // when all four are gone. The second block does the same with type 7 sprites when flags[5]
      // == 45.
      if (flags[4] == 0)
      {
        this.hero = new ActionData(2);
        landscape = true;
        this.phoneIntro = true;
        this.cellphoneImage = loadImage("/cellphone.png");
        this.backImage = loadImage("/back.png");
        GameMap.cameraX = 0;
        GameMap.cameraY = 0;
        this.sceneSprites.removeAllElements();
        this.sceneSprites.addElement(new Sprite(14, 150, 100, 3));
        this.sceneSprites.addElement(new Sprite(14, 100, 100, 3));
        this.sceneSprites.addElement(new Sprite(14, 200, 100, 3));
        this.sceneSprites.addElement(new Sprite(14, 150, 180, 3));
        return;
      }
      if (flags[5] == 45)
      {
        this.hero = new ActionData(2);
        landscape = true;
        this.phoneIntro = true;
        this.cellphoneImage = loadImage("/cellphone.png");
        this.backImage = loadImage("/back.png");
        GameMap.cameraX = 0;
        GameMap.cameraY = 0;
        this.sceneSprites.removeAllElements();
        this.sceneSprites.addElement(new Sprite(7, 150, 100, 3));
        this.sceneSprites.addElement(new Sprite(7, 100, 100, 3));
        this.sceneSprites.addElement(new Sprite(7, 200, 100, 3));
        this.sceneSprites.addElement(new Sprite(7, 150, 180, 3));
      }
      break;
    }
  }
  
  /**
   * Starts from scratch: every flag becomes -1 and then flags[0] becomes 0. The stats are cleared
   * before hero type 1 is built, and the first stage target is set. resetNewGame then gives 500
   * gold and the starting items.
   */
  public final void startNewGame()
  {
    this.firstRun = true;
    this.sceneSprites = new Vector();
    for (int i = 0; i < flags.length; i++) {
      flags[i] = -1;
    }
    for (int i = 0; i < this.effectActive.length; i++) {
      this.effectActive[i] = false;
    }
    GameMap.cameraMoving = false;
    GameScreen.refreshSlotImages();
    this.dialogShown = false;
    this.messageOffset = 0;
    messageText = "";
    hasCharm = false;
    hasRelic = false;
    landscape = false;
    this.inMenuDialog = false;
    this.hintType = 0;
    this.levelNo = 0;
    ActionData.stats = null;
    this.hero = new ActionData(1);
    flags[0] = 0;
    GameMap.setArgBuffer(1, 1, 14, 10);
    resetNewGame();
    System.currentTimeMillis();
  }
  
  /**
   * Queues battle effects into bulletList by type; unlisted types add nothing. Type 0 drops one at
   * a random x within 239 px of cameraX and y between -59 and -21, since nextInt() % n can be
   * negative. Type 4 starts 280 px above y. Type 5 adds four effects, each 12 px further left and
   * 20 px lower, starting 50 px above y. Type 7 picks x between -399 and 399.
   */
  public final void addAnimation(int type, int x, int y, int param)
  {
    this.pendingEvent = type;
    switch (this.pendingEvent)
    {
    case 0: 
      this.bulletList.addElement(new BattleEffect(1, this.random.nextInt() % 240 + GameMap.cameraX, this.random.nextInt() % 20 - 40));
      return;
    case 1: 
      this.bulletList.addElement(new BattleEffect(this.pendingEvent, x, y));
      break;
    case 2: 
      this.bulletList.addElement(new BattleEffect(this.pendingEvent, x, y, param));
      return;
    case 3: 
      this.bulletList.addElement(new BattleEffect(this.pendingEvent, x, y));
      return;
    case 4: 
      this.bulletList.addElement(new BattleEffect(this.pendingEvent, x, y - 280, param));
      return;
    case 5: 
      for (int i = 0; i < 4; i++) {
        this.bulletList.addElement(new BattleEffect(this.pendingEvent, x - i * 12, y + i * 20 - 50, param));
      }
      return;
    case 6: 
      this.bulletList.addElement(new BattleEffect(5, 50, 250, true));
      return;
    case 7: 
      this.bulletList.addElement(new BattleEffect(6, this.random.nextInt() % 400, 0, 1));
      return;
    case 18: 
      this.bulletList.addElement(new BattleEffect(this.pendingEvent, x, y));
      return;
    }
  }
  
  /**
   * Draws the current mode into the offscreen buffer and copies it to the screen at the end. The
   * pause screen, the title scripts, the phone intro, the death screen and the ending draw on g
   * directly and return early.
   */
  public final void paint(Graphics g)
  {
    if (this.pauseScreen)
    {
      GraphicsUtil.fillRect(g, 0, 0, 240, 320, 0);
      GraphicsUtil.drawText(g, "暂停中...", 120, 140, 33, 0, -1, GraphicsUtil.font);
      GraphicsUtil.drawText(g, "返回", 240, 320, 40, 0, -1, GraphicsUtil.font);
      return;
    }
    Graphics graphics = this.offscreenImage.getGraphics();
    graphics.setFont(GraphicsUtil.font);
    // Graphics anchors below are MIDP constants added together: 17 is TOP|HCENTER, 20 is TOP|LEFT,
    // 33 is BOTTOM|HCENTER, 36 is BOTTOM|LEFT, 40 is BOTTOM|RIGHT, 3 is centred, and 68 is
    // BASELINE|LEFT.
    switch (this.state)
    {
    case 0: 
      if (this.loadingScreen != null) {
        this.loadingScreen.paint(graphics);
      }
      break;
    case 1: 
      g.setColor(16777215);
      g.fillRect(0, 0, 320, 320);
      g.setColor(16711680);
      g.fillRect(0, 0, 320, 320);
      g.setClip(0, 0, 320, 320);
      // Plays one script frame per visit. Opcode 0 draws frames[a1] at (a2, a3), 3 clears with RGB
      // a1..a3, 4 fills a rectangle, 5 draws a line, 6 draws stageTexts[a3] at (a1, a2), and 7
      // only sets the colour. After the last frame it switches to state 2.
      if (this.scrollIndex == this.frameScripts.length) {
        changeState(2);
      } else {
        for (int step = 0; step < this.frameScripts[this.scrollIndex].length; step++) {
          switch (this.frameScripts[this.scrollIndex][step][0])
          {
          case 0: 
            g.drawImage(this.frames[this.frameScripts[this.scrollIndex][step][1]], this.frameScripts[this.scrollIndex][step][2], 
              this.frameScripts[this.scrollIndex][step][3], 0);
            break;
          case 3: 
            g.setColor(this.frameScripts[this.scrollIndex][step][1], this.frameScripts[this.scrollIndex][step][2], this.frameScripts[this.scrollIndex][step][3]);
            g.fillRect(0, 0, 320, 320);
            break;
          case 4: 
            g.fillRect(this.frameScripts[this.scrollIndex][step][1], this.frameScripts[this.scrollIndex][step][2], this.frameScripts[this.scrollIndex][step][3], 
              this.frameScripts[this.scrollIndex][step][4]);
            break;
          case 5: 
            g.drawLine(this.frameScripts[this.scrollIndex][step][1], this.frameScripts[this.scrollIndex][step][2], this.frameScripts[this.scrollIndex][step][3], 
              this.frameScripts[this.scrollIndex][step][4]);
            break;
          case 6: 
            g.drawString(this.stageTexts.elementAt(this.frameScripts[this.scrollIndex][step][3]).toString(), 
              this.frameScripts[this.scrollIndex][step][1], this.frameScripts[this.scrollIndex][step][2], 68);
            break;
          case 7: 
            g.setColor(this.frameScripts[this.scrollIndex][step][1], this.frameScripts[this.scrollIndex][step][2], this.frameScripts[this.scrollIndex][step][3]);
            break;
          }
        }
      }
      // Advances only when tickCount is a multiple of 3, so the script runs slower than the paint
      // rate.
      if (this.tickCount % 3 == 0) {
        this.scrollIndex += 1;
      }
      return;
    case 2: 
      if (this.popup != null) {
        this.popup.paint(graphics);
      }
      break;
    case 4: 
      try
      {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        // The prompt appears once stateTimer passes 240, the value keyPressed requires, and blinks
        // white on every fifth value.
        if ((this.backdropIndex != -1) && (this.stateTimer > 240))
        {
          if (this.stateTimer % 5 == 0) {
            graphics.setColor(16777215);
          } else {
            graphics.setColor(16711680);
          }
          graphics.drawString("按中键进入", 120, 285, 17);
        }
        GraphicsUtil.drawText(graphics, this.introTexts[this.levelNo], 4, 2, 16777215, 0, 12, 19, GraphicsUtil.font);
        graphics.setColor(8, 200, 216);
        // The bar is stateTimer px wide, so it fills the 240 px screen just as the prompt appears.
        graphics.fillRect(0, 250, this.stateTimer, 4);
        graphics.drawImage(this.loadingImage, 0, 226, 0);
      }
      catch (Exception ex) {}
      break;
    case 8: 
      {
        if (this.phoneIntro)
        {
          graphics.setClip(0, 0, 240, 320);
          GraphicsUtil.fillRect(graphics, 0, 0, 240, 320, 0);
          // Counts paints. Before 200 the phone screen image is shown; after that the phone image
          // and the blinking prompt to turn the phone.
          this.scrollIndex += 1;
          if (this.scrollIndex < 200) {
            graphics.drawImage(this.phoneScreen, 120, 160, 17);
          } else {
            graphics.drawImage(this.cellphoneImage, 120, 100, 17);
          }
          if (this.scrollIndex > 200)
          {
            if (this.scrollIndex % 10 == 0) {
              GraphicsUtil.drawText(graphics, "请翻转手机屏幕", 120, 260, 17, 0, -1, GraphicsUtil.font);
            } else {
              GraphicsUtil.drawText(graphics, "请翻转手机屏幕", 120, 260, 17, -1, GraphicsUtil.font);
            }
            GraphicsUtil.drawText(graphics, "按中键进入", 120, 290, 17, 0, -1, GraphicsUtil.font);
          }
          g.drawImage(this.offscreenImage, 0, 0, 20);
          return;
        }
        if (this.inShop)
        {
          graphics.drawImage(this.shopImage, 0, 0, 20);
          Font font = GraphicsUtil.font;
          int fontHeight = font.getHeight();
          // Shop rows start at y 148 and are one font height plus 5 px apart. The selected row is
          // drawn with different colours, and each stat value goes at its shopIconPos pair.
          int rowY = 148;
          int rowStep = fontHeight + 5;
          for (int i = 0; i < 4; i++)
          {
            int pos = i << 1;
            this.textBuffer.append(ActionData.stats[shopTypes[i]]);
            GraphicsUtil.drawText(graphics, this.textBuffer.toString(), shopIconPos[pos], shopIconPos[(pos + 1)], 20, 255, font);
            clearTextBuffer();
          }
          this.textBuffer.append(gold);
          GraphicsUtil.drawText(graphics, this.textBuffer.toString(), 176, 45, 17, 255, font);
          clearTextBuffer();
          for (int i = 0; i < this.shopCount; i++)
          {
            this.textBuffer.append(shopCosts[i]);
            if (i == this.shopCursor)
            {
              GraphicsUtil.drawText(graphics, shopNames[i], 45, rowY, 20, -1, 0, font);
              GraphicsUtil.drawText(graphics, this.textBuffer.toString(), 158, rowY, 20, -1, 0, font);
            }
            else
            {
              GraphicsUtil.drawText(graphics, shopNames[i], 45, rowY, 20, 0, font);
              GraphicsUtil.drawText(graphics, this.textBuffer.toString(), 158, rowY, 20, 0, font);
            }
            clearTextBuffer();
            rowY += rowStep;
          }
          graphics.drawImage(this.shopHeads[this.shopHead], 31, 9, 20);
          break;
        }
        if (ActionData.instance.dead)
        {
          GraphicsUtil.fillRect(graphics, 0, 0, 240, 320, 0);
          GraphicsUtil.drawText(graphics, "江湖风云起", 120, 130, 17, 16711680, GraphicsUtil.font);
          GraphicsUtil.drawText(graphics, "大侠重新来过", 120, 170, 17, 16711680, GraphicsUtil.font);
          GraphicsUtil.drawText(graphics, "任意键继续", 120, 320, 33, -1, GraphicsUtil.font);
          g.drawImage(this.offscreenImage, 0, 0, 20);
          return;
        }
        if ((this.inChapterCard) && (showTutorial))
        {
          // Plays the chapter animation until drawAnimation returns -1, which ends the card. The
          // action is 1 for hero type 0 and 0 otherwise.
          if (-1 == this.effectAnim.drawAnimation(graphics, ActionData.instance.heroType == 0 ? 1 : 0, 0, 0, false, false)) {
            this.inChapterCard = false;
          }
          break;
        }
        graphics.setFont(GraphicsUtil.font);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        if (this.popup != null)
        {
          this.popup.paint(graphics);
          g.drawImage(this.offscreenImage, 0, 0, 0);
          return;
        }
        if ((this.transitioning) && (transitionType == 7))
        {
          graphics.setColor(0);
          graphics.fillRect(0, 0, 240, 320);
          drawTransition(graphics);
          g.setColor(0);
          g.fillRect(0, 0, 240, 320);
          g.drawImage(this.offscreenImage, 0, 40, 0);
          return;
        }
        // scrollIndex rises by 2 per paint here. Sprites only update once it reaches 70, so after
        // changeState(8) sets 0 there are about 35 paints before enemies move (none when it set
        // 80). Wrapping back to 70 keeps that condition true.
        if (this.scrollIndex++ > 10000) {
          this.scrollIndex = 70;
        }
        this.scrollIndex += 1;
        // Every row is marked empty, because the render loop below walks all 80 rows, not just
        // drawCount + 1.
        for (int i = 0; i < this.drawList.length; i++) {
          this.drawList[i][3] = -1;
        }
        this.drawCount = -1;
        // Shake jiggles cameraX for six paints with amplitudes 0, +1, -1, +2, -2, +3, then stops.
        if (this.shaking) {
          if (++this.shakeTicks > 6)
          {
            this.shaking = false;
            this.shakeTicks = 0;
          }
          else if (this.shakeTicks % 2 == 0)
          {
            GameMap.cameraX += this.shakeTicks / 2;
          }
          else
          {
            GameMap.cameraX -= this.shakeTicks / 2;
          }
        }
        if (this.sceneSprites.size() == -1)
        {
          cameraFollows = true;
          GameMap.cameraLimited = false;
        }
        if (!landscape)
        {
          this.map.paint(graphics);
        }
        else
        {
          // Two copies of the back image, 320 px apart, scroll left 4 px per paint. A negative
          // position resets to 320, so the sequence from 0 is 0, -4, 320, 316, and so on.
          if (this.backScroll < 0) {
            this.backScroll = 320;
          } else {
            this.backScroll -= this.backSpeed;
          }
          graphics.drawImage(this.backImage, this.backScroll, 0, 0);
          graphics.drawImage(this.backImage, this.backScroll - 320, 0, 0);
        }
        if (flags[8] == 80)
        {
          // Ending: lines revealed by a mask that slides down the screen
          this.endingScroll += 1;
          GraphicsUtil.fillRect(g, 0, 0, 240, 320, 0);
          g.setColor(-1);
          g.setFont(GraphicsUtil.font);
          for (int i = 0; i < this.endingLines.length; i++) {
            g.drawString(this.endingLines[i], 120, 5 + i * GraphicsUtil.font.getHeight(), 17);
          }
          // The mask starts below the revealed part. After 370 painted frames the ending hands
          // over to the GameScreen(1) popup in state 2.
          GraphicsUtil.fillRect(g, 0, this.endingScroll, 240, 320 - this.endingScroll, 0);
          if (this.endingScroll > 370)
          {
            this.popup = new GameScreen(1);
            changeState(2);
            GameScreen.state = 1;
            GameScreen.subState = 0;
            this.shopOpen = false;
            this.endingScroll = 0;
          }
          return;
        }
        // An intro fight ends when all its sprites are gone. Each intro updates its flags,
        // rebuilds the hero as type 0 with full energy, leaves landscape and sets the next stage
        // target.
        if ((landscape) && (this.sceneSprites.size() == 0))
        {
          if (flags[4] == 0)
          {
            flags[4] = 1;
            this.hero = new ActionData(0);
            landscape = false;
            GameMap.setArgBuffer(4, 2, 5, 10);
            this.hero.energy[0] = 100;
          }
          if (flags[5] == 45)
          {
            flags[5] = 11;
            flags[6] = 0;
            flags[3] = 1;
            this.hero = new ActionData(0);
            landscape = false;
            GameMap.setArgBuffer(6, 1, 2, 7);
            this.hero.energy[0] = 100;
          }
        }
        int spriteCount = this.sceneSprites.size();
        for (int i = 0; i < spriteCount; i++)
        {
          Sprite enemy = (Sprite)this.sceneSprites.elementAt(i);
          // Sprites only move during plain play: no chapter card, transition, redraw, menu, shop
          // or item menu, with controls enabled, text visible and the start delay passed.
          if ((!this.inChapterCard) && (!this.transitioning) && (this.controlsEnabled) && (!GameMap.needRedraw) && 
            (GameMap.textVisible) && (!this.inMenuDialog) && (this.scrollIndex >= 70) && (!this.inShop) && (!this.inItemMenu)) {
            enemy.update();
          }
          addDrawItem(i, enemy.posX, enemy.posY - GameMap.cameraY, 1);
        }
        // Column 0 of a drop row is the slot's base offset (slot * 4), which the type 7 branch
        // uses to read the image index at offset + 2.
        for (int i = 0; i < 10; i++) {
          if (this.dropUsed[i])
          {
            int index = i << 2;
            int dropX = this.dropSlots[index];
            int dropY = this.dropSlots[(index + 1)];
            if ((dropX >= 0) && (dropY >= 0)) {
              addDrawItem(index, dropX, dropY - GameMap.cameraY, 7);
            }
          }
        }
        if (this.controlsEnabled) {
          addDrawItem(0, this.hero.x, this.hero.y, 0);
        }
        int bulletSize = this.bulletList.size();
        // Effects are updated during painting. A dead one is removed and the index and size are
        // stepped back, so the element moved into its place is not skipped.
        for (int index = 0; index < bulletSize; index++)
        {
          BattleEffect eff = (BattleEffect)this.bulletList.elementAt(index);
          eff.update();
          if (eff.alive)
          {
            addDrawItem(index, eff.posX, eff.posY - GameMap.cameraY, 5);
          }
          else
          {
            this.bulletList.removeElementAt(index);
            index--;
            bulletSize--;
          }
        }
        // Sort draw items by y so lower items are drawn on top
        for (int i = 0; i < this.drawCount + 1; i++) {
          for (int j = i; j < this.drawCount + 1; j++) {
            if (this.drawList[i][2] > this.drawList[j][2])
            {
              int[] tmp = this.drawList[i];
              this.drawList[i] = this.drawList[j];
              this.drawList[j] = tmp;
            }
          }
        }
        for (int i = 0; i < this.drawList.length; i++)
        {
          // The clip leaves out the bottom 40 px, where the status bar is drawn later.
          graphics.setClip(0, 0, 240, 280);
          switch (this.drawList[i][3])
          {
          case 0: 
            // The hero is forced to action 0 while a dialog is showing.
            if (this.dialogQueue.size() > 0) {
              this.hero.action = 0;
            }
            this.hero.render(graphics, this.hero.x, this.hero.y);
            break;
          case 1: 
            if (GameMap.textVisible) {
              ((Sprite)this.sceneSprites.elementAt(this.drawList[i][0])).draw(graphics);
            }
            break;
          case 2: 
            // Bit 3 of the column's fourth value chooses plain drawing; otherwise the tile is
            // drawn with transform 2, which mirrors it horizontally.
            if ((byte)(this.map.tileColumns[this.drawList[i][0]][3] >> 3 & 0x1) != 0) {
              graphics.drawImage(this.map.tiles[this.map.tileColumns[this.drawList[i][0]][1]], this.drawList[i][1], this.drawList[i][2], 33);
            } else {
              graphics.drawRegion(this.map.tiles[this.map.tileColumns[this.drawList[i][0]][1]], 0, 0, this.map.tiles[this.map.tileColumns[this.drawList[i][0]][1]].getWidth(), this.map.tiles[this.map.tileColumns[this.drawList[i][0]][1]].getHeight(), 2, this.drawList[i][1], this.drawList[i][2], 33);
            }
            break;
          case 3: 
            graphics.drawImage(this.bossMarkImage, this.drawList[i][1], this.drawList[i][2] - 4, 3);
            if (!GameMap.npcActive[this.drawList[i][0]]) {
              graphics.drawImage(GameMap.npcImages[this.drawList[i][0]], this.drawList[i][1], this.drawList[i][2], 33);
            } else {
              graphics.drawRegion(GameMap.npcImages[this.drawList[i][0]], 0, 0, GameMap.npcImages[this.drawList[i][0]].getWidth(), GameMap.npcImages[this.drawList[i][0]].getHeight(), 2, this.drawList[i][1], this.drawList[i][2], 33);
            }
            break;
          case 4: 
            {
              NpcSprite npc = (NpcSprite)GameMap.events.elementAt(this.drawList[i][0]);
              if (npc.enabled)
              {
                // Event NPCs of the listed kinds face the opposite way from facingLeft. When an
                // animation finishes (returns -1), kinds 11 and 13 are disabled and frozen on
                // their last action frame. Other kinds go back to their loop action.
                if ((npc.frame != null) && 
                  (npc.frame.drawAnimation(graphics, npc.action, npc.x - GameMap.cameraX, npc.y - GameMap.cameraY, (npc.kind != 14) && (npc.kind != 23) && (npc.kind != 21) && (npc.kind != 17) && (npc.kind != 16) && (npc.kind != 11) && (npc.kind != 4) && (npc.kind != 5) && (npc.kind != 6) && (npc.kind != 7) && (npc.kind != 10) ? npc.facingLeft : !npc.facingLeft, false) == -1))
                {
                  npc.acting = false;
                  if ((npc.kind != 11) && (npc.kind != 13))
                  {
                    npc.action = npc.loopAction;
                    break;
                  }
                  npc.enabled = false;
                  npc.action = npc.frame.getActionFrame(npc.action);
                }
                break;
              }
              npc.frame.drawFrame(graphics, npc.x - GameMap.cameraX, npc.y - GameMap.cameraY, npc.facingLeft, false, npc.action);
              npc.acting = false;
              break;
            }
          case 5: 
            ((BattleEffect)this.bulletList.elementAt(this.drawList[i][0])).render(graphics);
            break;
          case 7: 
            {
              int slot = this.drawList[i][0];
              int dropX = this.drawList[i][1];
              // Drop y was stored relative to the camera, so cameraY is added back. The image is
              // then centred in a tile and anchored bottom-left.
              int dropY = this.drawList[i][2] + GameMap.cameraY;
              graphics.setClip(0, 0, 240, 320);
              Image image = this.dropImages[this.dropSlots[(slot + 2)]];
              graphics.drawImage(image, dropX - (GameMap.cameraX + (GameMap.tileSize - image.getWidth() >> 1)), 
                dropY - (GameMap.cameraY + (GameMap.tileSize - image.getHeight() >> 1)), 36);
              break;
            }
          }
        }
        if (!landscape) {
          this.map.paintOverlay(graphics);
        }
        drawEffects(graphics);
        this.map.update();
        graphics.setClip(0, 0, 240, 320);
        boolean anyDead = false;
        int remaining = this.sceneSprites.size();
        for (int i = 0; i < remaining; i++)
        {
          Sprite enemy = (Sprite)this.sceneSprites.elementAt(i);
          // A sprite is removed once it is both dead and no longer alive. It may leave a drop,
          // except in the two intro fights. Rolls below 30 drop type 0 (sprite type under 15) or
          // type 1 on even values, and type 2 on odd values. Rolls of 97 and up drop type 3.
          if (enemy.dead)
          {
            anyDead = true;
            if (!enemy.alive)
            {
              if ((flags[4] != 0) && (flags[5] != 45))
              {
                int dropType = GraphicsUtil.randomRange(0, 100);
                if (dropType < 30)
                {
                  if (dropType % 2 == 0)
                  {
                    if (enemy.type < 15) {
                      spawnDrop(enemy, 0);
                    } else {
                      spawnDrop(enemy, 1);
                    }
                  }
                  else {
                    spawnDrop(enemy, 2);
                  }
                }
                else if (dropType >= 97) {
                  spawnDrop(enemy, 3);
                }
              }
              enemy.dead = false;
              this.sceneSprites.removeElementAt(i);
              i--;
              remaining--;
            }
          }
        }
        // Camera following is switched back on once no sprite is dying.
        if ((!cameraFollows) && (!anyDead))
        {
          cameraFollows = true;
          GameMap.cameraLimited = false;
        }
        this.bottomBarAnim.drawFrame(graphics, 120, 256, false, false, ActionData.instance.heroType);
        if (this.inMenuDialog)
        {
          graphics.setClip(0, 0, 240, 320);
          graphics.drawImage(this.popupImage, 120, 160, 3);
          graphics.drawImage(selectImages[0], 120, 105 + 50 * this.menuIndex, 17);
        }
        graphics.setClip(0, 0, 240, 320);
        int barX = ActionData.instance.heroType == 0 ? 104 : 52;
        // Bar widths are scaled through 10000 to keep integer precision. For example, life 150 of
        // a 300 maximum gives 150 * 10000 / 300 = 5000, then 5000 * 91 / 10000 = 45 px. Energy is
        // out of 100, and the bar blinks darker on even ticks when it is full.
        int lifeWidth = ActionData.life[ActionData.instance.heroType] * 10000 / ActionData.stats[3] * 91 / 10000;
        graphics.setColor(-1);
        graphics.fillRect(barX, 286, 91, 7);
        graphics.setColor(16711680);
        graphics.fillRect(barX, 286, lifeWidth, 7);
        int energyWidth = ActionData.instance.energy[ActionData.instance.heroType] * 10000 / 100 * 91 / 10000;
        graphics.setColor(-1);
        graphics.fillRect(barX, 295, 91, 7);
        if ((this.tickCount % 2 == 0) && (ActionData.instance.energy[ActionData.instance.heroType] >= 100)) {
          graphics.setColor(1, 78, 219);
        } else {
          graphics.setColor(95, 150, 252);
        }
        graphics.fillRect(barX, 295, energyWidth, 7);
        graphics.setColor(0);
        graphics.drawRect(barX, 286, 91, 7);
        graphics.drawRect(barX, 295, 91, 7);
        this.textBuffer.append(gold);
        if (this.hero.heroType == 0) {
          GraphicsUtil.drawText(graphics, this.textBuffer.toString(), 125, 265, 20, 0, GraphicsUtil.font);
        } else {
          GraphicsUtil.drawText(graphics, this.textBuffer.toString(), 79, 265, 20, 0, GraphicsUtil.font);
        }
        clearTextBuffer();
        // Dialog box: the speaker name from characterNames comes first. The text starts after the
        // full-width colon, or at index 2 when there is none, since indexOf returns -1 and -1 + 1
        // = 0. For example, a colon at 1 starts the text at 2.
        if (this.dialogQueue.size() > 0)
        {
          this.inMenuDialog = false;
          if (this.dialogBigImage == null) {
            this.dialogBigImage = loadImage("/dialogbig.png");
          }
          graphics.drawImage(this.dialogBigImage, 0, 320, 36);
          graphics.setClip(0, 0, 240, 320);
          graphics.setColor(16777215);
          int stringIndex = String.valueOf(((DialogLine)this.dialogQueue.elementAt(0)).text).indexOf("：") + 1;
          int speakerId = Integer.parseInt(this.speakerIds.elementAt(0).toString());
          if (this.portraits[speakerId] != null)
          {
            int anchor;
            // Speakers 26, 29, 30, 31 and 36 are drawn bottom-left at x 0. All others are drawn
            // bottom-right at x 240.
            switch (speakerId)
            {
            case 26: 
            case 29: 
            case 30: 
            case 31: 
            case 36: 
              anchor = 36;
              break;
            default: 
              anchor = 40;
            }
            int portraitX = anchor == 36 ? 0 : 240;
            int portraitY = 320 - this.dialogBigImage.getHeight();
            graphics.drawImage(this.portraits[Integer.parseInt(this.speakerIds.elementAt(0).toString())], portraitX, portraitY, anchor);
          }
          int step = GraphicsUtil.font.getHeight();
          this.textBuffer.append(characterNames[Integer.parseInt(this.speakerIds.elementAt(0).toString())]);
          this.textBuffer.append(":");
          GraphicsUtil.drawText(graphics, this.textBuffer.toString(), 10, 245, 20, -1, GraphicsUtil.font);
          clearTextBuffer();
          int y = step + 245;
          GraphicsUtil.drawDialogText(graphics, String.valueOf(((DialogLine)this.dialogQueue.elementAt(0)).text).substring(stringIndex == 0 ? 2 : stringIndex, String.valueOf(((DialogLine)this.dialogQueue.elementAt(0)).text).length()), 10, y, 16777215, 0, 12, GraphicsUtil.font, ((DialogLine)this.dialogQueue.elementAt(0)).highlightStart, ((DialogLine)this.dialogQueue.elementAt(0)).highlightEnd);
          y += step;
          // The next line, when it has the same speaker, is shown as a second line with a bobbing
          // arrow, matching the double removal in keyPressed.
          if ((this.dialogQueue.size() > 1) && (Integer.parseInt(this.speakerIds.elementAt(0).toString()) == 
            Integer.parseInt(this.speakerIds.elementAt(1).toString())))
          {
            int stringIndex2 = String.valueOf(((DialogLine)this.dialogQueue.elementAt(1)).text).indexOf("：") + 1;
            GraphicsUtil.drawDialogText(graphics, String.valueOf(((DialogLine)this.dialogQueue.elementAt(1)).text).substring(stringIndex2 == 0 ? 2 : stringIndex2, String.valueOf(((DialogLine)this.dialogQueue.elementAt(1)).text).length()), 10, y, 16777215, 0, 12, GraphicsUtil.font, ((DialogLine)this.dialogQueue.elementAt(1)).highlightStart, ((DialogLine)this.dialogQueue.elementAt(1)).highlightEnd);
            graphics.drawImage(this.arrowImage, 232, 312 + this.tickCount % 5, 40);
          }
        }
        if (!this.inMenuDialog)
        {
          // A running map timer replaces the combo count and is shown in its place. Digits sit at
          // x 186, 200 and 214, and the label moves left to 138 once the value exceeds 9.
          if (((GameScreen.comboEnabled) && (ActionData.comboHits > 0)) || (GameMap.timerValue > 0))
          {
            if (GameMap.timerValue > 0) {
              ActionData.comboHits = GameMap.timerValue;
            }
            int value = ActionData.comboHits;
            if (value / 100 != 0) {
              this.numberFont.draw(graphics, 186, 50, value / 100);
            }
            if (value / 10 != 0) {
              this.numberFont.draw(graphics, 200, 50, value / 10 % 10);
            }
            this.numberFont.draw(graphics, 214, 50, value % 10);
            if (ActionData.comboHits > 9) {
              graphics.drawImage(this.textImage, 138, 50, 0);
            } else {
              graphics.drawImage(this.textImage, 154, 50, 0);
            }
          }
          // Skill hints blink the 1 and 3 key tiles whenever the hero can use that skill. The
          // label drops 7 px on alternate three-tick phases.
          if ((showHints) && (!showTutorial))
          {
            if (this.hero.canUseSkill1())
            {
              this.keyFont.draw(graphics, 75, 196, this.tickCount / 3 % 2);
              if (this.tickCount / 3 % 2 == 0) {
                drawNumber(graphics, 1, 73, 199, false);
              } else {
                drawNumber(graphics, 1, 73, 206, false);
              }
            }
            if (this.hero.canUseSkill2())
            {
              this.keyFont.draw(graphics, 125, 196, this.tickCount / 3 % 2);
              if (this.tickCount / 3 % 2 == 0) {
                drawNumber(graphics, 3, 125, 199, false);
              } else {
                drawNumber(graphics, 3, 125, 206, false);
              }
            }
          }
        }
        // The message stays while its right end is still right of x 54. For example, a 100 px text
        // stays while 240 - offset > -46, that is for offsets 0 to 285 in steps of 3 (96 paints),
        // and is then cleared.
        if (240 - this.messageOffset > 54 - GraphicsUtil.font.stringWidth(messageText))
        {
          this.dialogShown = true;
        }
        else
        {
          this.dialogShown = false;
          this.messageOffset = 0;
          messageText = "";
        }
        if (this.noticeText.length() > 0)
        {
          GraphicsUtil.drawText(graphics, messageText, 240 - this.scrollIndex, 41, 0, 0, 16777215, GraphicsUtil.font);
          graphics.setColor(0);
          graphics.drawString(this.noticeText, 121, 38, 17);
          graphics.drawString(this.noticeText, 119, 38, 17);
          graphics.drawString(this.noticeText, 120, 39, 17);
          graphics.drawString(this.noticeText, 120, 37, 17);
          if (this.tickCount % 8 == 0) {
            graphics.setColor(16777215);
          } else {
            graphics.setColor(16711680);
          }
          graphics.drawString(this.noticeText, 120, 38, 17);
        }
        if (this.dialogShown)
        {
          // The message moves 3 px per paint. Four black copies offset by 1 px form an outline
          // under the white text, and the clip keeps it right of x 48.
          this.messageOffset += 3;
          GraphicsUtil.drawText(graphics, messageText, 240 - this.scrollIndex, 41, 0, 0, 16777215, GraphicsUtil.font);
          graphics.setClip(48, 0, 240, 320);
          graphics.setColor(0);
          graphics.drawString(messageText, 240 - this.messageOffset + 1, 38, 0);
          graphics.drawString(messageText, 240 - this.messageOffset - 1, 38, 0);
          graphics.drawString(messageText, 240 - this.messageOffset, 39, 0);
          graphics.drawString(messageText, 240 - this.messageOffset, 37, 0);
          graphics.setColor(16777215);
          graphics.drawString(messageText, 240 - this.messageOffset, 38, 0);
        }
        // Tutorial key overlays. hintType 1 shows the four direction keys (2, 4, 6, 8) with the
        // one matching hintKey highlighted. Type 2 shows the centre key labelled for -5/59, 35
        // (pound) or 42 (star). Type 3 shows the 1 and 3 skill keys. hintSelect 1 blinks the
        // highlighted key tile, and 2 shows tile 2 with the label dropped.
        if ((this.hintType != 0) && (!this.inMenuDialog)) {
          switch (this.hintType)
          {
          case 1: 
            switch (this.hintKey)
            {
            case -4: 
            case 54: 
              this.keyFont.draw(graphics, 95, 56, 0);
              this.keyFont.draw(graphics, 157, 106, 0);
              this.keyFont.draw(graphics, 37, 106, 0);
              if (this.hintSelect == 1) {
                this.keyFont.draw(graphics, 157, 106, this.tickCount / 3 % 2);
              } else {
                this.keyFont.draw(graphics, 157, 106, 2);
              }
              this.keyFont.draw(graphics, 95, 161, 0);
              drawNumber(graphics, 4, 36, 109, false);
              drawNumber(graphics, 2, 95, 59, false);
              drawNumber(graphics, 8, 95, 164, false);
              if ((this.hintSelect != 2) && (this.tickCount / 3 % 2 == 0)) {
                drawNumber(graphics, 6, 156, 109, false);
              } else {
                drawNumber(graphics, 6, 156, 112, false);
              }
              break;
            case -3: 
            case 52: 
              this.keyFont.draw(graphics, 95, 56, 0);
              this.keyFont.draw(graphics, 157, 106, 0);
              if (this.hintSelect == 1) {
                this.keyFont.draw(graphics, 37, 106, this.tickCount / 3 % 2);
              } else {
                this.keyFont.draw(graphics, 37, 106, 2);
              }
              this.keyFont.draw(graphics, 95, 161, 0);
              drawNumber(graphics, 6, 156, 109, false);
              drawNumber(graphics, 2, 95, 59, false);
              drawNumber(graphics, 8, 95, 164, false);
              if ((this.hintSelect != 2) && (this.tickCount / 3 % 2 == 0)) {
                drawNumber(graphics, 4, 36, 109, false);
              } else {
                drawNumber(graphics, 4, 36, 112, false);
              }
              break;
            case -2: 
            case 56: 
              this.keyFont.draw(graphics, 37, 106, 0);
              this.keyFont.draw(graphics, 95, 56, 0);
              this.keyFont.draw(graphics, 157, 106, 0);
              if (this.hintSelect == 1) {
                this.keyFont.draw(graphics, 95, 161, this.tickCount / 3 % 2);
              } else {
                this.keyFont.draw(graphics, 95, 161, 2);
              }
              drawNumber(graphics, 4, 36, 109, false);
              drawNumber(graphics, 6, 156, 109, false);
              drawNumber(graphics, 2, 95, 59, false);
              if ((this.hintSelect != 2) && (this.tickCount / 3 % 2 == 0)) {
                drawNumber(graphics, 8, 95, 164, false);
              } else {
                drawNumber(graphics, 8, 95, 167, false);
              }
              break;
            case -1: 
            case 50: 
              this.keyFont.draw(graphics, 37, 106, 0);
              this.keyFont.draw(graphics, 157, 106, 0);
              if (this.hintSelect == 1) {
                this.keyFont.draw(graphics, 95, 56, this.tickCount / 3 % 2);
              } else {
                this.keyFont.draw(graphics, 95, 56, 2);
              }
              this.keyFont.draw(graphics, 95, 161, 0);
              drawNumber(graphics, 4, 36, 109, false);
              drawNumber(graphics, 6, 156, 109, false);
              if ((this.hintSelect != 2) && (this.tickCount / 3 % 2 == 0)) {
                drawNumber(graphics, 2, 95, 59, false);
              } else {
                drawNumber(graphics, 2, 95, 62, false);
              }
              drawNumber(graphics, 8, 95, 164, false);
              break;
            case 0: 
              this.keyFont.draw(graphics, 37, 106, 0);
              this.keyFont.draw(graphics, 157, 106, 0);
              this.keyFont.draw(graphics, 95, 56, 0);
              this.keyFont.draw(graphics, 95, 161, 0);
              drawNumber(graphics, 4, 36, 109, false);
              drawNumber(graphics, 6, 156, 109, false);
              drawNumber(graphics, 2, 95, 59, false);
              drawNumber(graphics, 8, 95, 164, false);
              break;
            }
            break;
          case 2: 
            if (this.hintSelect != 2) {
              this.keyFont.draw(graphics, 95, 56, this.tickCount / 3 % 2);
            } else {
              this.keyFont.draw(graphics, 95, 56, 2);
            }
            switch (this.hintKey)
            {
            case -5: 
            case 59: 
              if ((this.hintSelect != 2) && (this.tickCount / 3 % 2 == 0)) {
                drawNumber(graphics, 5, 95, 59, false);
              } else {
                drawNumber(graphics, 5, 95, 62, false);
              }
              break;
            case 35: 
              if ((this.hintSelect != 2) && (this.tickCount / 3 % 2 == 0)) {
                drawNumber(graphics, 11, 95, 59, false);
              } else {
                drawNumber(graphics, 11, 95, 62, false);
              }
              break;
            case 42: 
              if ((this.hintSelect != 2) && (this.tickCount / 3 % 2 == 0)) {
                drawNumber(graphics, 10, 95, 59, false);
              } else {
                drawNumber(graphics, 10, 95, 62, false);
              }
              break;
            }
            break;
          case 3: 
            switch (this.hintKey)
            {
            case 49: 
              if (this.hintSelect == 1) {
                this.keyFont.draw(graphics, 75, 196, this.tickCount / 3 % 2);
              } else if (this.hintSelect == 2) {
                this.keyFont.draw(graphics, 75, 196, 2);
              } else {
                this.keyFont.draw(graphics, 75, 196, 0);
              }
              this.keyFont.draw(graphics, 125, 196, 0);
              drawNumber(graphics, 3, 124, 199, false);
              if ((this.hintSelect != 2) && (this.tickCount / 3 % 2 == 0)) {
                drawNumber(graphics, 1, 74, 199, false);
              } else {
                drawNumber(graphics, 1, 74, 206, false);
              }
              break;
            case 51: 
              this.keyFont.draw(graphics, 75, 196, 0);
              if (this.hintSelect == 1) {
                this.keyFont.draw(graphics, 125, 196, this.tickCount / 3 % 2);
              } else if (this.hintSelect == 2) {
                this.keyFont.draw(graphics, 125, 196, 2);
              } else {
                this.keyFont.draw(graphics, 125, 196, 0);
              }
              drawNumber(graphics, 1, 74, 199, false);
              if ((this.hintSelect != 2) && (this.tickCount / 3 % 2 == 0)) {
                drawNumber(graphics, 3, 124, 199, false);
              } else {
                drawNumber(graphics, 3, 124, 206, false);
              }
              break;
            }
            break;
          }
        }
        if (this.inItemMenu)
        {
          // The dimming strip is 240 px wide, so landscape draws a second one at x 240 to cover
          // the rotated buffer's extra width.
          if (landscape)
          {
            drawScrollBackground(graphics, 0, 0, 257, 6);
            drawScrollBackground(graphics, 240, 0, 257, 6);
          }
          else
          {
            drawScrollBackground(graphics, 0, 0, 257, 6);
          }
          // The menu background is centred on (120, 160). Each item's count is drawn at the
          // bottom-right corner of its icon.
          int bgX = 120 - (this.itemMenuBackground.getWidth() >> 1);
          int bgY = 160 - (this.itemMenuBackground.getHeight() >> 1);
          graphics.drawImage(this.itemMenuBackground, bgX, bgY, 20);
          int iconWidth = this.itemIcons[0].getWidth();
          int heightSpan = this.itemIcons[0].getHeight() + 2;
          for (int i = 0; i < 3; i++)
          {
            Item item = (Item)this.bag.elementAt(i);
            int x0 = itemMenuColumnX[i];
            int y0 = itemMenuY;
            // The icon index must be 0..2 to fit the three loaded icons.
            graphics.drawImage(this.itemIcons[item.getIconIndex()], x0, y0, 20);
            this.textBuffer.append(item.count);
            GraphicsUtil.drawText(graphics, this.textBuffer.toString(), x0 + iconWidth, y0 + heightSpan, 40, 0, -1, GraphicsUtil.smallFont);
            clearTextBuffer();
          }
          graphics.drawImage(this.selectFrames[this.scrollIndex % 2 == 0 ? 0 : 1], itemMenuColumnX[this.itemMenuCursor] + selectFrameOffset, itemMenuY + selectFrameOffset, 20);
        }
        break;
      }
    // Turn-phone prompt; the text blinks red on every tenth paint.
    case 18: 
      graphics.setColor(0);
      this.scrollIndex += 1;
      graphics.fillRect(0, 0, 240, 320);
      graphics.drawImage(this.cellphoneImage, 120, 100, 17);
      graphics.setColor(16777215);
      if (this.scrollIndex % 10 == 0)
      {
        GraphicsUtil.drawText(graphics, "请翻转手机屏幕", 160, 300, 17, 16711680, 16777215, GraphicsUtil.font);
        break;
      }
      GraphicsUtil.drawText(graphics, "请翻转手机屏幕", 160, 300, 17, 0, 16777215, GraphicsUtil.font);
      break;
    case 21: 
    case 25: 
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
      break;
    case 123: 
      GraphicsUtil.fillRect(graphics, 0, 0, 240, 320, 0);
      GraphicsUtil.drawText(graphics, "暂停中...", 120, 140, 33, 0, -1, GraphicsUtil.font);
      GraphicsUtil.drawText(graphics, "按任意键返回", 120, 190, 17, 0, -1, GraphicsUtil.font);
      break;
    case 201: 
      graphics.setColor(0);
      graphics.fillRect(0, 0, getWidth(), getHeight());
      graphics.setColor(16777215);
      graphics.drawString("确定退出游戏", 120, 160, 33);
      graphics.drawString("是", 0, 320, 36);
      graphics.drawString("否", 240, 320, 40);
      break;
    case 202: 
      graphics.setColor(0);
      graphics.fillRect(0, 0, getWidth(), getHeight());
      // The logo loads on the first paint of this state and is drawn from the next paint on.
      if (this.logoImage == null)
      {
        this.logoImage = loadImage("/logo/last.png");
        break;
      }
      graphics.drawImage(this.logoImage, 120, 160, 3);
      graphics.setColor(-1);
      graphics.drawString("确定", 0, 320, 36);
      graphics.drawString("退出", 240, 320, 40);
      break;
    }
    if (this.transitioning) {
      drawTransition(graphics);
    }
    // The landscape life bar runs 260 px across the top of the rotated view, using the same
    // scaling as the portrait bar.
    if ((landscape) && (this.state == 8))
    {
      graphics.setClip(0, 0, 240, 320);
      int lifeWidth = ActionData.life[ActionData.instance.heroType] * 10000 / ActionData.stats[3] * 260 / 10000;
      graphics.setColor(16776960);
      graphics.fillRect(10, 20, 260, 7);
      graphics.setColor(16711680);
      graphics.fillRect(10, 20, lifeWidth, 7);
    }
    // Landscape mode shows the offscreen buffer rotated
    if ((landscape) && (this.state != 4)) {
      // Transform 5 rotates 90 degrees clockwise. Drawn at x -80, buffer point (x, y) lands at
      // screen (239 - y, x), so buffer rows 0 to 239 and columns 0 to 319 fill the 240x320 screen.
      g.drawRegion(this.offscreenImage, 0, 0, 320, 320, 5, -80, 0, 0);
    } else {
      g.drawImage(this.offscreenImage, 0, 0, 0);
    }
    graphics.setColor(16711680);
  }
  
  /**
   * Prepares for loadGame: closes the menu, restarts the load timer, ensures the select images are
   * loaded, and clears the message, sprites, effects and draw list. It also reloads the dialog
   * table.
   */
  private void resetForLoad()
  {
    this.inMenuDialog = false;
    this.stateTimer = 0;
    if (selectImages != null)
    {
      if (selectImages[0] == null) {
        selectImages[0] = loadImage("/ui/select01.png");
      }
      if (selectImages[1] == null) {
        selectImages[1] = loadImage("/ui/select02.png");
      }
    }
    this.dialogShown = false;
    this.messageOffset = 0;
    messageText = "";
    this.sceneSprites = new Vector();
    for (int i = 0; i < this.effectActive.length; i++) {
      this.effectActive[i] = false;
    }
    loadDialogTable(new DataInputStream(getClass().getResourceAsStream("/enemy.base")));
    this.drawCount = -1;
  }
  
  /**
   * Restores a save written by saveGame and must read the fields in exactly the order saveGame
   * writes them. An exception leaves whatever was already read applied and returns false. On
   * success, loadedFromSave makes stage loading keep the restored sprites, resource packs and hero
   * position, and the saved stage becomes the next load target.
   */
  public final boolean loadGame()
  {
    byte[] rms = RecordHelper.readRecord("save QSMY");
    if (rms == null) {
      return false;
    }
    try
    {
      ByteArrayInputStream bais = new ByteArrayInputStream(rms);
      DataInputStream dis = new DataInputStream(bais);
      resetForLoad();
      this.levelNo = dis.readInt();
      this.hero = null;
      // The hero is replaced by the loaded one before enemies and bag items are read.
      this.hero = ActionData.readState(dis);
      this.sceneSprites.removeAllElements();
      int count = dis.readInt();
      for (int i = 0; i < count; i++)
      {
        Sprite enemy = Sprite.load(dis);
        this.sceneSprites.addElement(enemy);
      }
      this.bag.removeAllElements();
      int bagSize = dis.readInt();
      for (int i = 0; i < bagSize; i++)
      {
        Item item = new Item(dis.readInt(), dis.readInt(), dis.readInt());
        this.bag.addElement(item);
      }
      // The saved music flag must still be read to keep the stream aligned, even though the
      // default then overrides it.
      musicEnabled = dis.readBoolean();
      musicEnabled = this.musicOnDefault;
      GameScreen.comboEnabled = dis.readBoolean();
      for (int i = 0; i < flags.length; i++)
      {
        flags[i] = -1;
        flags[i] = dis.readInt();
      }
      this.heroX = dis.readShort();
      this.heroY = dis.readShort();
      this.stageId = dis.readByte();
      this.mapNo = dis.readByte();
      landscape = dis.readBoolean();
      GameMap.cameraMoving = dis.readBoolean();
      GameMap.cameraLimit = dis.readInt();
      GameMap.cameraLimited = dis.readBoolean();
      GameMap.cameraX = dis.readInt();
      GameMap.cameraY = dis.readInt();
      GameMap.loadThings(dis);
      GameMap.events.removeAllElements();
      int npcCount = dis.readInt();
      for (int i = 0; i < npcCount; i++)
      {
        NpcSprite npc = new NpcSprite(dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt());
        npc.ready = dis.readBoolean();
        npc.enabled = dis.readBoolean();
        npc.acting = dis.readBoolean();
        npc.action = dis.readInt();
        npc.loopAction = dis.readInt();
        npc.active = dis.readBoolean();
        npc.targetX = dis.readInt();
        npc.targetY = dis.readInt();
        npc.speed = dis.readInt();
        npc.facingLeft = dis.readBoolean();
        npc.ignoreCollision = dis.readBoolean();
        GameMap.events.addElement(npc);
      }
      this.controlsEnabled = dis.readBoolean();
      this.hintType = dis.readInt();
      this.hintKey = dis.readInt();
      this.hintSelect = dis.readInt();
      this.firstRun = dis.readBoolean();
      hasCharm = dis.readBoolean();
      hasRelic = dis.readBoolean();
      gold = dis.readInt();
      // Gold granted while no save was loaded takes precedence over the saved value.
      if (pendingGold != -1) {
        gold = pendingGold;
      }
      dis.close();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      return false;
    }
    this.inMenuDialog = false;
    this.stageIndex = -1;
    this.loadedFromSave = true;
    GameMap.setArgBuffer(this.stageId, this.mapNo, this.heroX, this.heroY);
    if (this.popup != null) {
      this.popup.releaseImages();
    }
    this.popup = null;
    return true;
  }
  
  /**
   * Serialises the game into one byte array and writes it to the "save QSMY" store. The order here
   * is the format loadGame reads: level, hero, sprites, bag (count, id, rank each), music and
   * combo flags, 150 flags, position, stage, map, landscape, camera state, map things, event NPCs,
   * hints, first run, charm, relic and gold.
   */
  public final void saveGame()
  {
    byte[] rms = null;
    try
    {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      // The level is stored one lower, never below 0. Confirming the state 4 loading screen in
      // keyPressed adds one back.
      dos.writeInt(this.levelNo - 1 >= 0 ? this.levelNo - 1 : 0);
      this.hero.writeState(dos);
      int count = this.sceneSprites.size();
      dos.writeInt(count);
      for (int i = 0; i < count; i++)
      {
        Sprite enemy = (Sprite)this.sceneSprites.elementAt(i);
        enemy.save(dos);
      }
      int bagSize = this.bag.size();
      dos.writeInt(bagSize);
      for (int i = 0; i < bagSize; i++)
      {
        dos.writeInt(((Item)this.bag.elementAt(i)).count);
        dos.writeInt(((Item)this.bag.elementAt(i)).itemId);
        dos.writeInt(((Item)this.bag.elementAt(i)).rank);
      }
      dos.writeBoolean(musicEnabled);
      dos.writeBoolean(GameScreen.comboEnabled);
      for (int i = 0; i < flags.length; i++) {
        dos.writeInt(flags[i]);
      }
      dos.writeShort(this.heroX);
      dos.writeShort(this.heroY);
      dos.writeByte(this.stageId);
      dos.writeByte(this.mapNo);
      dos.writeBoolean(landscape);
      dos.writeBoolean(GameMap.cameraMoving);
      dos.writeInt(GameMap.cameraLimit);
      dos.writeBoolean(GameMap.cameraLimited);
      dos.writeInt(GameMap.cameraX);
      dos.writeInt(GameMap.cameraY);
      GameMap.saveThings(dos);
      int npcCount = GameMap.events.size();
      dos.writeInt(npcCount);
      for (int i = 0; i < npcCount; i++)
      {
        NpcSprite npc = (NpcSprite)GameMap.events.elementAt(i);
        dos.writeInt(npc.type);
        dos.writeInt(npc.x);
        dos.writeInt(npc.y);
        dos.writeInt(npc.kind);
        dos.writeBoolean(npc.ready);
        dos.writeBoolean(npc.enabled);
        dos.writeBoolean(npc.acting);
        dos.writeInt(npc.action);
        dos.writeInt(npc.loopAction);
        dos.writeBoolean(npc.active);
        dos.writeInt(npc.targetX);
        dos.writeInt(npc.targetY);
        dos.writeInt(npc.speed);
        dos.writeBoolean(npc.facingLeft);
        dos.writeBoolean(npc.ignoreCollision);
      }
      dos.writeBoolean(this.controlsEnabled);
      dos.writeInt(this.hintType);
      dos.writeInt(this.hintKey);
      dos.writeInt(this.hintSelect);
      dos.writeBoolean(this.firstRun);
      dos.writeBoolean(hasCharm);
      dos.writeBoolean(hasRelic);
      dos.writeInt(gold);
      rms = baos.toByteArray();
      dos.close();
      baos.close();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    pendingGold = -1;
    RecordHelper.openStore("save QSMY");
    try
    {
      // A new store gets a one-byte placeholder first, so that record id 1 exists for setRecord
      // below.
      if (RecordHelper.store == null)
      {
        RecordHelper.store = RecordStore.openRecordStore("save QSMY", true);
        byte[] placeholder = new byte[1];
        placeholder[0] = 0;
        RecordHelper.store.addRecord(placeholder, 0, placeholder.length);
      }
      // The save always lives in record id 1 and is overwritten in place. If serialisation threw,
      // rms is null here and the exception is only printed.
      RecordHelper.store.setRecord(1, rms, 0, rms.length);
      RecordHelper.closeStore();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }
  
  /**
   * Advances the active transition by one frame and clears transitioning when it ends. Type 0
   * slides scrollImage up in 24 px steps as shakeTicks grows by 27, ending at 270 after ten
   * frames. Type 1 slides it back as transitionPos falls by 9. Type 2 flashes a full colour and
   * type 3 just waits, both for transitionPos + 1 frames. Types 4 and 5 count transitionPos up by
   * 4 until it exceeds 34, which takes nine frames from 0.
   */
  private void drawTransition(Graphics g)
  {
    switch (transitionType)
    {
    case 0: 
      for (int i = 0; i < 37; i++)
      {
        g.setClip(0, i * 24, 240, 24);
        g.drawImage(this.scrollImage, 0, -this.shakeTicks / 40 * 24 + i * 24, 0);
      }
      g.setClip(0, 0, 240, 320);
      this.shakeTicks += 27;
      if (this.shakeTicks >= 270)
      {
        GameMap.needRedraw = false;
        this.transitioning = false;
        return;
      }
      break;
    case 1: 
      for (int i = 0; i < 37; i++)
      {
        g.setClip(0, i * 24, 240, 24);
        g.drawImage(this.scrollImage, 0, -this.transitionPos / 40 * 24 + i * 24, 0);
      }
      this.transitionPos -= 9;
      g.setClip(0, 0, 240, 320);
      if (this.transitionPos <= 0)
      {
        GameMap.needRedraw = false;
        this.scrollImage = null;
        this.transitioning = false;
        return;
      }
      break;
    case 2: 
      g.setClip(0, 0, 240, 320);
      if (this.shakeTicks == 0) {
        g.setColor(16777215);
      } else {
        g.setColor(16711680);
      }
      g.fillRect(0, 0, 240, 320);
      if (--this.transitionPos < 0)
      {
        this.scrollImage = null;
        this.transitioning = false;
        return;
      }
      break;
    case 3: 
      if (--this.transitionPos < 0)
      {
        GameMap.needRedraw = false;
        this.transitioning = false;
        return;
      }
      break;
    case 4: 
      this.transitionPos += 4;
      if (this.transitionPos > 34)
      {
        GameMap.needRedraw = false;
        this.transitioning = false;
        return;
      }
      break;
    case 5: 
      this.transitionPos += 4;
      g.drawImage(this.scrollImage, 142, 35, 0);
      if (this.transitionPos > 34)
      {
        GameMap.needRedraw = false;
        this.transitioning = false;
        return;
      }
      break;
    case 6: 
      // Type 6 shakes the camera with a shrinking amplitude, alternating direction with the parity
      // of shakeTicks, until shakeTicks reaches 0.
      if (--this.shakeTicks > 0)
      {
        if (this.shakeTicks % 2 == 0)
        {
          GameMap.cameraX += this.shakeTicks / 2;
          return;
        }
        GameMap.cameraX -= this.shakeTicks / 2;
        return;
      }
      GameMap.needRedraw = false;
      this.transitioning = false;
      return;
    case 7: 
      // Type 7 plays frame scripts inside play, with the same opcodes as the title except 0, which
      // is not handled here. When the scripts run out, the frames are freed and scrollIndex jumps
      // to 90, past the sprite start delay.
      if (this.scrollIndex >= this.frameScripts.length)
      {
        animDelay = 25;
        this.frameScripts = null;
        for (int i = 0; i < this.frames.length; i++) {
          this.frames[i] = null;
        }
        this.scrollIndex = 90;
        this.transitioning = false;
        GameMap.needRedraw = false;
      }
      else
      {
        for (int step = 0; step < this.frameScripts[this.scrollIndex].length; step++) {
          switch (this.frameScripts[this.scrollIndex][step][0])
          {
          case 3: 
            g.setColor(this.frameScripts[this.scrollIndex][step][1], this.frameScripts[this.scrollIndex][step][2], this.frameScripts[this.scrollIndex][step][3]);
            g.fillRect(0, 0, 320, 240);
            break;
          case 4: 
            g.fillRect(this.frameScripts[this.scrollIndex][step][1], this.frameScripts[this.scrollIndex][step][2], this.frameScripts[this.scrollIndex][step][3], 
              this.frameScripts[this.scrollIndex][step][4]);
            break;
          case 5: 
            g.drawLine(this.frameScripts[this.scrollIndex][step][1], this.frameScripts[this.scrollIndex][step][2], this.frameScripts[this.scrollIndex][step][3], 
              this.frameScripts[this.scrollIndex][step][4]);
            break;
          case 6: 
            g.drawString(this.stageTexts.elementAt(this.frameScripts[this.scrollIndex][step][3]).toString(), 
              this.frameScripts[this.scrollIndex][step][1], this.frameScripts[this.scrollIndex][step][2], 68);
            break;
          case 7: 
            g.setColor(this.frameScripts[this.scrollIndex][step][1], this.frameScripts[this.scrollIndex][step][2], this.frameScripts[this.scrollIndex][step][3]);
            break;
          }
        }
      }
      this.scrollIndex += 1;
      break;
    case 8: 
      return;
    }
  }
  
  /**
   * Records the old state, resets scrollIndex, animDelay and backdropIndex, runs the new state's
   * setup, and only then assigns state, so the setup code still sees the old value.
   */
  public final void changeState(int newState)
  {
    this.lastState = ((byte)this.state);
    this.scrollIndex = 0;
    animDelay = 25;
    this.backdropIndex = 0;
    switch (newState)
    {
    case 0: 
      this.loadingScreen = new LoadingScreen(this, -6, -7, 240, 320, 0);
      if (itemTexts == null)
      {
        InputStream in = getClass().getResourceAsStream("/item/item.info");
        DataInputStream dis = new DataInputStream(in);
        try
        {
          // item.info holds a short item count, then per item two bytes, a name, a short, a type
          // byte, a second text and eleven more bytes. These fill 15 shorts in itemData and two
          // strings in itemTexts (index i * 2 and i * 2 + 1).
          short itemCount = dis.readShort();
          itemTexts = new String[itemCount << 1];
          this.itemData = new short[itemCount * 15];
          if (itemTypeCounts == null)
          {
            itemTypeCounts = new int[8];
            for (int i = 0; i < itemCount; i++)
            {
              int j = i * 15;
              int id = i << 1;
              this.itemData[j] = dis.readByte();
              this.itemData[(j + 1)] = dis.readByte();
              itemTexts[id] = dis.readUTF();
              this.itemData[(j + 2)] = dis.readShort();
              this.itemData[(j + 3)] = dis.readByte();
              itemTexts[(id + 1)] = dis.readUTF();
              this.itemData[(j + 4)] = dis.readByte();
              this.itemData[(j + 5)] = dis.readByte();
              this.itemData[(j + 6)] = dis.readByte();
              this.itemData[(j + 7)] = dis.readByte();
              this.itemData[(j + 8)] = dis.readByte();
              this.itemData[(j + 9)] = dis.readByte();
              this.itemData[(j + 10)] = dis.readByte();
              this.itemData[(j + 11)] = dis.readByte();
              this.itemData[(j + 12)] = dis.readByte();
              this.itemData[(j + 13)] = dis.readByte();
              this.itemData[(j + 14)] = dis.readByte();
              itemTypeCounts[this.itemData[(j + 3)]] += 1;
            }
            // The per-type counts become running totals, so itemTypeCounts[t] is the number of
            // items with type up to t. For example, counts [2, 3, 0, 1] become [2, 5, 5, 6]. This
            // happens only on the first load, while itemTypeCounts is null.
            for (int i = 0; i < itemTypeCounts.length - 1; i++) {
              itemTypeCounts[(i + 1)] += itemTypeCounts[i];
            }
          }
          else
          {
            for (int i = 0; i < itemCount; i++)
            {
              int j = i * 15;
              int id = i << 1;
              this.itemData[j] = dis.readByte();
              this.itemData[(j + 1)] = dis.readByte();
              itemTexts[id] = dis.readUTF();
              this.itemData[(j + 2)] = dis.readShort();
              this.itemData[(j + 3)] = dis.readByte();
              itemTexts[(id + 1)] = dis.readUTF();
              this.itemData[(j + 4)] = dis.readByte();
              this.itemData[(j + 5)] = dis.readByte();
              this.itemData[(j + 6)] = dis.readByte();
              this.itemData[(j + 7)] = dis.readByte();
              this.itemData[(j + 8)] = dis.readByte();
              this.itemData[(j + 9)] = dis.readByte();
              this.itemData[(j + 10)] = dis.readByte();
              this.itemData[(j + 11)] = dis.readByte();
              this.itemData[(j + 12)] = dis.readByte();
              this.itemData[(j + 13)] = dis.readByte();
              this.itemData[(j + 14)] = dis.readByte();
            }
          }
          dis.close();
          in.close();
        }
        catch (Exception ex) {}
      }
      this.popup = new GameScreen(1);
      GameScreen.subState = 0;
      break;
    case 1: 
      loadTitleData("/title.date");
      break;
    case 2: 
      this.frameScripts = null;
      this.backdropIndex = 0;
      if (this.loadingScreen != null)
      {
        this.loadingScreen.release();
        this.loadingScreen = null;
      }
      closeMusic();
      try
      {
        this.music = Manager.createPlayer(getClass().getResourceAsStream("/back.mid"), "audio/midi");
        this.music.realize();
        this.music.prefetch();
        this.music.setLoopCount(-1);
        if (musicEnabled) {
          this.music.start();
        }
      }
      catch (Exception err)
      {
        err.printStackTrace();
      }
      break;
    case 4: 
      this.stateTimer = 0;
      this.transitioning = false;
      break;
    case 5: 
      // Random index from 0 to introTexts.length - 1, since Math.abs removes the sign of the
      // remainder.
      this.backdropIndex = Math.abs(GraphicsUtil.random.nextInt() % this.introTexts.length);
      this.stateTimer = 0;
      this.stateTimer = 0;
      break;
    case 8: 
      if (this.phoneIntro) {
        this.phoneScreen = loadImage("/mache.png");
      }
      // Entering play with sound on restarts the sprite start delay. With sound off, scrollIndex
      // starts at 80, already past it.
      if (GameScreen.soundEnabled) {
        this.scrollIndex = 0;
      } else {
        this.scrollIndex = 80;
      }
      break;
    case 18: 
      this.cellphoneImage = loadImage("/cellphone.png");
      break;
    }
    this.state = newState;
  }
  
  public final void showNotify()
  {
    visible = true;
    this.keyCode = -99;
    repaint();
  }
  
  /**
   * Stops the music and remembers landscape in pausedByHide for keyPressed to restore. It then
   * enters pause state 123 unless already there, so lastState keeps the state to resume.
   */
  public final void hideNotify()
  {
    try
    {
      if ((musicEnabled) && (this.music != null)) {
        this.music.stop();
      }
    }
    catch (Exception ex) {}
    visible = false;
    this.pausedByHide = landscape;
    landscape = false;
    if (this.state != 123) {
      changeState(123);
    }
  }
  
  /**
   * Stops and closes the player and drops it. Errors are ignored.
   */
  private void closeMusic()
  {
    try
    {
      if (this.music != null)
      {
        this.music.stop();
        this.music.close();
        this.music = null;
      }
    }
    catch (Exception ex) {}
  }
  
  public final void pauseMusic()
  {
    try
    {
      if (this.music != null) {
        this.music.stop();
      }
    }
    catch (Exception ex) {}
  }
  
  public final void resumeMusic()
  {
    try
    {
      if (this.music != null) {
        this.music.start();
      }
    }
    catch (Exception ex) {}
  }
  
  /**
   * Puts the effect in the highest free slot of the 20. When all are active, the effect is not
   * added.
   */
  public final void addEffect(int id, int total, int kind, int hp, int damage)
  {
    for (int i = 19; i >= 0; i--) {
      if (!this.effectActive[i])
      {
        this.effectId[i] = id;
        this.effectTotal[i] = total;
        this.effectKind[i] = kind;
        this.effectHp[i] = hp;
        this.effectDamage[i] = damage;
        this.effectTicks[i] = 0;
        this.effectActive[i] = true;
        return;
      }
    }
  }
  
  /**
   * Draws and retires effects from slot 19 down. Kinds 0, 5 and 6 play hit animations until they
   * return -1, and kind 5 follows the hero. Kind 1 draws a number that rises 1 px per frame and
   * ends after 16 frames. Unknown kinds stay active and draw nothing.
   */
  private void drawEffects(Graphics g)
  {
    int shown = 0;
    effects:
    for (int i = 19; i >= 0; i--) {
      if (this.effectActive[i])
      {
        switch (this.effectKind[i])
        {
        case 0: 
          g.setClip(0, 0, 240, 320);
          if (this.hitEffect.drawAnimation(g, 0, this.effectId[i] - GameMap.cameraX, this.effectTotal[i] - GameMap.cameraY, this.effectHp[i] == 0, false) == -1) {
            break;
          }
          continue;
        case 1: 
          if (this.effectDamage[i] < 16)
          {
            drawNumber(g, this.effectHp[i], this.effectId[i], this.effectTotal[i] - 60 - this.effectDamage[i], true);
            this.effectDamage[i] += 1;
            continue;
          }
          this.effectActive[i] = false;
          continue;
        case 2: 
          // Sprite name with health bar; boss ids get the wide bar
          shown++;
          if (this.effectTicks[i] < 10)
          {
            this.effectTicks[i] += 1;
            if (shown <= 2)
            {
              g.setColor(0);
              g.drawString(enemyNames[this.effectId[i]], 15, shown * 26 + 1, 0);
              g.drawString(enemyNames[this.effectId[i]], 15, shown * 26 - 1, 0);
              g.drawString(enemyNames[this.effectId[i]], 16, shown * 26, 0);
              g.drawString(enemyNames[this.effectId[i]], 14, shown * 26, 0);
              g.setColor(16777215);
              g.drawString(enemyNames[this.effectId[i]], 15, shown * 26, 0);
              int barGap = GraphicsUtil.font.getHeight() + 2;
              if ((this.effectId[i] != 8) && (this.effectId[i] != 15) && (this.effectId[i] != 21) && (this.effectId[i] != 22) && (this.effectId[i] != 23) && 
                (this.effectId[i] != 18))
              {
                int hpW = this.effectHp[i] * 10000 / this.effectTotal[i] * 50 / 10000;
                int lostW = this.effectDamage[i] * 10000 / this.effectTotal[i] * 50 / 10000;
                int hpBar = Math.min(50, hpW);
                int lostBar = Math.min(50, lostW);
                g.setClip(16, shown * 26 + barGap, 51, 8);
                g.setColor(16777215);
                g.fillRect(16, shown * 26 + barGap, 50, 7);
                g.setColor(16711680);
                g.fillRect(16, shown * 26 + barGap, hpBar, 7);
                g.setColor(253, 158, 158);
                g.fillRect(hpBar + 16, shown * 26 + barGap, lostBar, 7);
                g.setColor(0);
                g.drawRect(16, shown * 26 + barGap, 50, 7);
              }
              else
              {
                // Enemy ids 8, 15, 18, 21, 22 and 23 get a 200 px bar instead of 50 px.
                int hpW = this.effectHp[i] * 10000 / this.effectTotal[i] * 200 / 10000;
                int lostW = this.effectDamage[i] * 10000 / this.effectTotal[i] * 200 / 10000;
                int hpBar = Math.min(200, hpW);
                int lostBar = Math.min(200, lostW);
                g.setClip(16, shown * 26 + barGap, 200, 7);
                g.setColor(16777215);
                g.fillRect(16, shown * 26 + barGap, 200, 7);
                g.setColor(16711680);
                g.fillRect(16, shown * 26 + barGap, hpBar, 7);
                g.setColor(253, 158, 158);
                g.fillRect(hpBar + 16, shown * 26 + barGap, lostBar, 7);
                g.setColor(0);
                g.drawRect(16, shown * 26 + barGap, 200, 7);
              }
              g.setClip(0, 0, 240, 320);
            }
            continue;
          }
          // After 10 frames a regular name effect ends. One of those six ids stays up, unless
          // another slot holds one of them; then this slot is dropped.
          if ((this.effectId[i] != 8) && (this.effectId[i] != 15) && (this.effectId[i] != 21) && (this.effectId[i] != 22) && (this.effectId[i] != 23) && 
            (this.effectId[i] != 18)) {
            break;
          }
          for (int t = 19; t >= 0; t--) {
            if ((i != t) && ((this.effectId[t] == 8) || (this.effectId[t] == 15) || (this.effectId[t] == 21) || (this.effectId[t] == 22) || 
              (this.effectId[t] == 23) || (this.effectId[t] == 18)))
            {
              this.effectActive[i] = false;
              continue effects;
            }
          }
          continue;
        case 5: 
          g.setClip(0, 0, 240, 320);
          if (this.hitEffect.drawAnimation(g, 0, this.hero.x, this.hero.y, ActionData.instance.facingLeft, false) == -1) {
            break;
          }
          continue;
        case 6: 
          g.setClip(0, 0, 240, 320);
          if (this.hitEffect.drawAnimation(g, 1, this.effectId[i] - GameMap.cameraX, this.effectTotal[i] - GameMap.cameraY, this.effectHp[i] == 0, false) == -1) {
            break;
          }
          continue;
        default: 
          continue;
        }
        this.effectActive[i] = false;
      }
    }
  }
  
  /**
   * Reads the title data. First a text count byte and a 16-bit byte length, then UTF-16 big-endian
   * text whose entries are split by '|'. Then a frame count, and per frame an int length and PNG
   * bytes. Then a script count, and per script a command count byte and five ints per command.
   * Errors are ignored, leaving whatever was built so far.
   */
  private void loadTitleData(String name)
  {
    try
    {
      InputStream inStream = getClass().getResourceAsStream(name);
      DataInputStream dis = new DataInputStream(inStream);
      byte textCount = dis.readByte();
      int length = (dis.readUnsignedByte() << 8) + dis.readUnsignedByte();
      short[] textStart = new short[textCount + 1];
      short[] textEnd = new short[textCount + 1];
      StringBuffer chars = new StringBuffer();
      byte[] bytes = new byte[length];
      dis.read(bytes);
      for (int i = 0; i < length; i += 2) {
        // The high byte is sign-extended but the char cast keeps only 16 bits, so the bytes 0x9F,
        // 0x12 still give 0x9F12.
        chars.append((char)((bytes[i] << 8) + (bytes[(i + 1)] & 0xFF)));
      }
      byte count = 0;
      int separator = -1;
      String text = new String(chars);
      // '|' separates the entries. textStart/textEnd hold inclusive start and end indexes, and the
      // last entry runs to the end of the text.
      for (int i = 0; i < length / 2; i++) {
        if (text.charAt(i) == '|')
        {
          textStart[count] = ((short)(separator + 1));
          textEnd[count] = ((short)(i - 1));
          count = (byte)(count + 1);
          separator = i;
        }
      }
      textStart[count] = ((short)(separator + 1));
      textEnd[count] = ((short)(length / 2 - 1));
      this.stageTexts = new Vector();
      // Only the first textCount entries are kept, even if more separators were found.
      for (int i = 0; i < textCount; i++) {
        this.stageTexts.addElement(text.substring(textStart[i], textEnd[i] + 1));
      }
      int frameCount = dis.read();
      this.frames = new Image[frameCount];
      for (int i = 0; i < frameCount; i++)
      {
        int frameLen = dis.readInt();
        byte[] frameBytes = new byte[frameLen];
        dis.read(frameBytes);
        this.frames[i] = Image.createImage(frameBytes, 0, frameBytes.length);
      }
      int scriptCount = dis.readInt();
      this.frameScripts = new int[scriptCount][][];
      for (int i = 0; i < scriptCount; i++)
      {
        byte commandCount = dis.readByte();
        this.frameScripts[i] = new int[commandCount][5];
        for (int c = 0; c < commandCount; c++) {
          for (int p = 0; p < 5; p++) {
            this.frameScripts[i][c][p] = dis.readInt();
          }
        }
      }
      dis.close();
    }
    catch (Exception err) {}
    animDelay = 10;
  }
  
  /**
   * Places a drop in the first free slot. When all ten are used, it overwrites the slot whose
   * dropTimes entry is oldest. The drop sits 13 px left of the sprite and 29 px above it, lowered
   * by the first drop image's height. Both the image index and the pickup type are set to type.
   */
  private void spawnDrop(Sprite enemy, int type)
  {
    int index;
    if (this.dropCount != 10)
    {
      index = 0;
      for (int i = 0; i < 10; i++) {
        if (!this.dropUsed[i])
        {
          index = i << 2;
          break;
        }
      }
    }
    else
    {
      int oldest = 0;
      long cur = System.currentTimeMillis();
      long max = cur - this.dropTimes[0];
      for (int i = 1; i < 10; i++) {
        if (cur - this.dropTimes[i] > max)
        {
          oldest = i;
          max = cur - this.dropTimes[i];
        }
      }
      index = oldest << 2;
    }
    int dropX = enemy.posX - 13;
    int dropY = enemy.posY - 29 + this.dropImages[0].getHeight();
    this.dropSlots[index] = dropX;
    this.dropSlots[(index + 1)] = dropY;
    this.dropSlots[(index + 3)] = type;
    this.dropSlots[(index + 2)] = type;
    this.dropUsed[(index / 4)] = true;
    this.dropTimes[(index / 4)] = System.currentTimeMillis();
    // Saturates at 10, so dropCount never exceeds the number of slots.
    this.dropCount = (++this.dropCount < 10 ? this.dropCount : 10);
  }
  
  /**
   * Picks up at most one drop per call: the first used slot whose 25x29 box overlaps a 12x12 box
   * at the hero's world position. Type 3 also adds 200 gold. It does nothing while the camera
   * moves or when no drops exist.
   */
  public final void collectDrops()
  {
    if (GameMap.cameraMoving) {
      return;
    }
    if (this.dropCount == 0) {
      return;
    }
    int heroX = this.hero.drawX + GameMap.cameraX - 6;
    int heroY = this.hero.drawY + GameMap.cameraY - 12;
    for (int slot = 0; slot < 10; slot++) {
      if (this.dropUsed[slot])
      {
        int index = slot << 2;
        if (GraphicsUtil.intersects(heroX, heroY, 12, 12, this.dropSlots[index], this.dropSlots[(index + 1)], 25, 29))
        {
          int type = this.dropSlots[(index + 3)];
          Item.pickUp(type);
          if (type == 3) {
            gold += 200;
          }
          this.dropUsed[slot] = false;
          this.dropCount -= 1;
          return;
        }
      }
    }
  }
  
  public static void addGold(int amount)
  {
    gold += amount;
  }
  
  /**
   * Empties the shared buffer. Every use in this class appends, reads and then calls this, so each
   * string starts clean.
   */
  private final void clearTextBuffer()
  {
    this.textBuffer.delete(0, this.textBuffer.length());
  }
  
  /**
   * Sets the entry count from the name table and loads the shop images once. Clearing keyCode
   * stops the key that opened the shop, -6, which is also a buy key, from buying on the next tick.
   */
  private final void initShop()
  {
    this.shopCount = shopNames.length;
    this.keyCode = -99;
    if (this.shopImage == null) {
      this.shopImage = loadImage("/ui/shop.png");
    }
    if (this.shopHeads == null)
    {
      this.shopHeads = new Image[2];
      this.shopHeads[0] = loadImage("/ui/shophead01.png");
      this.shopHeads[1] = loadImage("/ui/shophead02.png");
    }
  }
  
  /**
   * Resets the economy for a new game. Every shop entry becomes available, the cooldown and item
   * menu are cleared, and the bag is refilled.
   */
  private final void resetNewGame()
  {
    this.dropCount = 0;
    this.shopHead = 0;
    gold = 500;
    for (int i = 0; i < shopAvailable.length; i++) {
      shopAvailable[i] = true;
    }
    cooldownActive = false;
    this.inItemMenu = false;
    this.bag.removeAllElements();
    // A new game starts with three items (0..2), 10 of each, and 500 gold.
    this.bag.addElement(new Item(10, 0));
    this.bag.addElement(new Item(10, 1));
    this.bag.addElement(new Item(10, 2));
  }
  
  /**
   * Dims an area in 24 px strips. Each strip shows the same band of transBlack, starting 144 px
   * into the image. Ten strips from y 0 end at 240, and one more strip covers 240 to 257.
   */
  private void drawScrollBackground(Graphics graphics, int startX, int startY, int limit, int step)
  {
    for (int index = 0; index < 10; index++)
    {
      graphics.setClip(startX, startY, 240, 24);
      graphics.drawImage(this.transBlack, startX, startY - 144, 20);
      startY += 24;
    }
    if (startY < 257)
    {
      graphics.setClip(startX, startY, 240, 257 - startY);
      graphics.drawImage(this.transBlack, startX, startY - 144, 20);
    }
    graphics.setClip(0, 0, 240, 320);
  }
  
  /**
   * Starts the 3000 ms cooldown that run clears during play.
   */
  public static final void markCooldown()
  {
    cooldownActive = true;
    cooldownStart = System.currentTimeMillis();
  }
}
