/*
 * Drives the game's menu screens: a title menu, in-game pages for a character, equipment, help,
 * talk text, the item bag, a system menu and skills, a seven-line list and a shop, all selected by
 * the static state and subState pair. handleKey turns each key code into changes of cursors,
 * dialog flags and those two statics. paint reads the same fields on every frame to draw the
 * matching page, advancing blink, slide and pulse animations as it goes. loadResources runs from
 * the constructors, and once from the system menu's return-to-title path, to fetch the images the
 * chosen state needs, some of them shared through GameCanvas.instance; releaseImages drops them
 * again. Static tables tie seven key slots to bag items or skills, and refreshSlotImages rebuilds
 * their icons from those tables.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
   /**
    * Bag-page counter. Each right step adds 3, left takes 3 back while it is at least 3, down adds
    * 1, up removes 1 while it is not a multiple of 3, and key 0 resets it.
    */
   private int moveTicks;
   /**
    * Shop cursor over 12 cells laid out as 4 columns of 3, stored as column*3+row; cell 7, for
    * example, is column 2, row 1. Stepping past the first or last column moves to another
    * menuIndex page.
    */
   private int slotPosition;
   /**
    * The bag's right key advances sliderIndex only while it is below gridColumns - 3, that is
    * below 2 with the default of 5.
    */
   private int gridColumns = 5;
   /**
    * Static, so every GameScreen and every caller sees the same page number; its meaning depends
    * on state (in state 0 it picks the in-game page, in state 1 the title-menu page).
    */
   static int subState = 0;
   /**
    * Static top-level mode read by handleKey, loadResources and paint. Values 0 to 3 select the
    * page families drawn here; 10 is written by several confirm paths and 99 by tryEnterGame, but
    * neither has a branch in paint, handleKey or loadResources.
    */
   static int state = 0;
   private boolean menuActive = false;
   /**
    * Set only at the end of the state-0 branch of loadResources; until then paint skips every
    * state-0 page and draws just the confirm prompt.
    */
   private boolean loaded = false;
   /**
    * True while the equipment carousel is sliding; handleKey does not advance equipCursor during
    * it, and paint clears it when the last offset reaches its limit.
    */
   private boolean scrolling = false;
   /**
    * Yes/no dialog flag used in most states; drawConfirmPrompt shows it, focusArea picks the
    * answer, and many key branches ignore cursor moves while it is set.
    */
   private boolean confirming = false;
   /**
    * Second-level prompt flag for using a bag item or a skill; while set it takes priority over
    * normal navigation on those pages.
    */
   private boolean actionPending = false;
   /**
    * Pressed-arrow flags, drawn as the shifted arrow image; paint clears both once flashTimer
    * passes 2, so each press shows for about three animated frames.
    */
   private boolean leftArrowPressed = false;
   private boolean rightArrowPressed = false;
   private boolean blinkToggle = false;
   /**
    * Marks that a confirm dialog was already open before the current fire press, so the system
    * menu and the new-game page act only on the second press, not on the one that opened the
    * dialog.
    */
   private boolean busy = false;
   private Image numberImage = null;
   private Image buttonSelectedImage = null;
   private Image buttonImage = null;
   private Image dialogImage = null;
   private Image[] arrowImages = new Image[4];
   private Image backgroundImage = null;
   /**
    * Static horizontal offset for subState 3, moved in steps of 20 between 27 and -186.
    */
   private static int sliderX = 27;
   private static int tempCounter = 0;
   private int menuIndex = 0;
   /**
    * Scratch buffer for image paths and setting labels. Every user empties it afterwards, because
    * refreshSettingsText and toggleSetting append to whatever it already holds.
    */
   private StringBuffer textBuffer = new StringBuffer();
   /**
    * The equipment page fetches nameText and descriptionText from the slot only when this is set,
    * then clears it; key handlers set it after a cursor or slot change.
    */
   private boolean needsRedraw = true;
   /**
    * Its sign decides a shop purchase: non-negative calls Item.pickUp, negative marks the purchase
    * unaffordable.
    */
   private static int pendingChoice = 0;
   private int pageIndex = 0;
   private int pageOffset = 0;
   private int pageCount = 0;
   /**
    * Sixteen entries: five per heroType, found at heroType*5 + skill index, followed by one shared
    * entry shown for skill cursor 5.
    */
   private String[] skillDescriptions;
   private Image[] itemImages;
   /**
    * Four equipment slots, static and shared; null means empty. Slots 0 to 2 form the sliding
    * carousel and slot 3 is drawn at a fixed spot.
    */
   public static Item[] equipSlots;
   private byte selectedItem;
   /**
    * Seven key-slot icons, stored at the position slotOrder gives for each slot rather than at the
    * slot number.
    */
   private static Image[] slotImages;
   /**
    * Seven key slots (keys 0, 1, 3, 7, 9, * and #) are stored as pairs. Entry 2*i holds the
    * slot's content type (-1 empty, 0 item, 1 skill) and entry 2*i+1 holds the item or skill
    * index. Slot 2, for example, uses entries 4 and 5. Writers must update both halves of a pair
    * together.
    */
   private static byte[] skillSlotMap;
   /**
    * Reverse of the skill pairs in skillSlotMap: for each of the six skills, the key slot it is
    * bound to, or -1. Both the slot-assign code and refreshSlotImages write it so the two tables
    * agree.
    */
   private static byte[] slotItemIndex;
   /**
    * Maps a key slot number to its slotImages position: slot 0 draws from image 2, slot 4 from
    * image 0, and slots 5 and 6 map to themselves.
    */
   private static byte[] slotOrder = new byte[]{2, 3, 1, 4, 0, 5, 6};
   /**
    * Shop error flags. When either is false, paint shows the money or bag-full dialog and
    * handleKey only lets -5, -6 or -7 clear both.
    */
   private boolean affordable;
   private boolean bagNotFull;
   private String[] characterDescriptions;
   /**
    * System-menu dialog step: 0 the main list, 2 and 3 save-slot lists leading to 5 (load) and 4
    * (save) confirmations, 6 settings, 7 save done and 8 load failed.
    */
   private byte dialogState;
   public static boolean soundEnabled;
   public static boolean comboEnabled;
   /**
    * Shared cursor for several small lists: the help-label carousel, two-choice confirmations (0
    * or 1) and the settings list (0 to 2). Each list wraps within its own length.
    */
   private byte selectedIndex;
   private String[] menuLabels;
   private String[] helpTexts;
   private String[] aboutTexts;
   private boolean loadFailed;
   /**
    * Character offset into the help text, kept a multiple of lineWidth; scrolling down stops once
    * the remaining text fits in textArea characters.
    */
   private int scrollOffset;
   /**
    * Help layout: 12 characters per line and 9 lines per page, so textArea is 108 characters.
    * fontSize (8) is the characters-per-line count handed to drawWrappedText on the equipment and
    * skill pages.
    */
   private int lineWidth;
   private int fontSize;
   private int lineHeight;
   private int textArea;
   private boolean itemUsed;
   /**
    * -1 means none. -7 leaves the in-game pages only while this is -1, and otherwise resets it to
    * -1.
    */
   private byte pendingAction;
   /**
    * Set when fire is pressed on skill cell 5; while true the skill page shows the unavailable
    * dialog and ignores movement until fire clears it.
    */
   private boolean skillUnavailable;
   private int frameCounter;
   private int blinkFrame;
   private int animStep;
   private int posX;
   private int posY;
   private int offsetX;
   private int offsetY;
   private int iconFrame;
   /**
    * Carousel offsets for the three equipment icons, added to the base point (90, 50). While
    * scrolling each moves by a fixed step toward a limit; when not scrolling they are put back to
    * these start values.
    */
   private int slideOffsetA;
   private int slideOffsetB;
   private int slideOffsetC;
   private int slideOffsetD;
   private int slideOffsetE;
   private int slideOffsetF;
   /**
    * Counts paints while an arrow flag is set.
    */
   private int flashTimer;
   private int mainMenuIndex;
   /**
    * Bag column offset, advanced by the right key when posX is 130.
    */
   private int sliderIndex;
   /**
    * New-game preset 0 to 2, stepped back by the left key with wrap-around and written into
    * skillSlotMap on fire.
    */
   private int ruleIndex;
   /**
    * System-menu row 0 to 4, wrapping; it also indexes menuYPositions for the highlight.
    */
   private int mainCursor;
   /**
    * Row 0 to 6 of the seven-line list in state 2, wrapping; its highlight sits at 82 +
    * menuCursor*25.
    */
   private int menuCursor;
   /**
    * Equipment slot 0 to 3; right steps it and wraps 3 back to 0.
    */
   private int equipCursor;
   /**
    * Chosen button of a two-button dialog: 0 the upper one, 1 the lower one. drawDialogFrame
    * highlights at 95 + focusArea*30.
    */
   private int focusArea;
   private int spareCounter;
   /**
    * Highlight pulse driven by drawButton, moving between -1 and 21; callers pass zoomStep/5, so
    * the strip index runs 0 to 4 (Java division gives -1/5 = 0).
    */
   private int zoomStep;
   /**
    * Load-page option 0 to 3, wrapping, locked while loadFailed is set.
    */
   private int optionPage;
   /**
    * Row in the save-slot lists (0 to 3, where 3 is back) and, with the bag prompt open, a value
    * clamped to 0..2.
    */
   private int subCursor;
   /**
    * Key slot 0 to 6 chosen while binding a skill, wrapping both ways.
    */
   private int skillSlotIndex;
   /**
    * Skill grid cell 0 to 5 stored as column*2+row: right and left move by 2, down goes from an
    * even cell to the odd one below, up does the reverse. Cell 5 is the shared skill.
    */
   private int skillCursor;
   /**
    * Set to 1 when down is pressed with a system-menu confirm open and back to 0 by up; the second
    * fire press cancels when it is 1 and acts when it is 0.
    */
   private int inputState;
   /**
    * Return target when -7 backs out of a title-menu page: 2 from settings or help, or 3 from
    * about, sends it to the in-game system menu (state 0, subState 6); other values return to the
    * title list.
    */
   private static int nextState;
   /**
    * Static bag cell 0 to 14 in a 5-by-3 grid (column itemCursor % 5, row itemCursor / 5); it may
    * point past the last bag item.
    */
   private static int itemCursor;
   /**
    * Labels for the seven key slots in slot order, drawn by the slot-assign list.
    */
   private String[] keyLabels;
   private String titleText;
   private String subtitleText;
   private String descriptionText;
   private String nameText;
   private String enterGameQuestion;
   private String returnGameQuestion;
   private String line1Text;
   private String line2Text;
   private String line3Text;
   private String line4Text;
   private String line5Text;
   private String line6Text;
   private String line7Text;
   private String messageText;
   /**
    * Equipment unequip prompt flag; it also blocks bag movement while set.
    */
   private boolean itemPromptOpen;
   private String yesLabel;
   private String noLabel;
   private String promptText;
   /**
    * Skill page binding mode: up and down pick skillSlotIndex and the next fire commits the
    * binding.
    */
   private boolean slotAssignMode;
   /**
    * Skill page: the one-button skill menu is open.
    */
   private boolean skillMenuOpen;
   /**
    * Shop: the purchase confirmation is open.
    */
   private boolean purchaseOpen;
   private static boolean keyLocked = false;
   private Image systemImage;
   private Image inventoryImage;
   /**
    * Static character index 0 or 1 on the character page, chosen by the left and right keys; it
    * selects the description and which side's arrow is drawn.
    */
   private static byte arrowFrame = 0;
   /**
    * Seven title-menu entries; choosing entry i sets subState to i + 1, so entry 2 opens the
    * settings page (subState 3).
    */
   private static final String[] mainMenuItems = new String[]{"新游戏", "读取游戏", "游戏设置", "游戏帮助", "游戏关于", "更多游戏", "退出游戏"};
   private byte fadeState;
   /**
    * Highlight y for each of the five system-menu rows, indexed by mainCursor.
    */
   private static final short[] menuYPositions = new short[]{67, 104, 141, 180, 219};
   /**
    * Direction of the zoomStep pulse: true counts up, false counts down.
    */
   private boolean zoomGrowing;

   /**
    * Sets up the text tables and cursor defaults, stores newState in the static state when it is 0
    * to 3 (other values leave state unchanged), then loads that state's images. subState is left
    * as it is, so a state-0 screen loads images for whatever page was last chosen.
    */
   GameScreen(int newState) {
      int[] panelLayout = new int[]{0, 0, 54, 20, 120, 0, -16, 20, 42, 70, 120, 0, 0, 0, 55, 76, 120, 20};
      int[] panelOffsets = new int[]{0, 0, 0, 12, 22, 25};
      this.skillDescriptions = new String[]{"极具爆发力的前向攻击，应用时机不同会产生不同的效果，追击的常用招数。", "利用甲士强劲的力道把敌人挑到空中，接驳其它连技给敌人更深的伤害。", "可以架住敌人的攻击并将敌人反弹成硬直状态，以进行一系列的反击。", "受刑天之力保护的甲士通过重击地面，引发一连串的爆炸喷泉。", "战斗中怒气冲天的甲士可以施展出狂暴的乱舞技，攻击周围所有的敌人。", "异人拥有在丛林中锻炼出来的强劲腿部力量和诡异的腿法，炫目而致命。", "自制的手弩可以快速发射多枚弩箭，无论从地面还是空中都可以奇袭敌人。", "九黎独有的毒蛇，可以埋藏在敌人可能经过的地方，配合异人的牵制攻击。", "继承了部落古老的火石秘宝，异人可以在任何地方布置爆炸陷阱，应用在连续技当中也可以将炸药弹投射出去。", "异人的手弩除了发射弩箭，亦是两片利刃，蓄满技能值的异人可以跳起快速旋转，对周围的敌人进行一连串的致命打击。", "从天空中汇集火元素化作一颗火流星坠落下来攻击敌人，长时间按住可以化作一片火雨，让大地燃烧。", "一道向四周扩散的寒冰冲击波，受波及的敌人都会被短时间冻住失去行动能力，是龙吉牵制敌人的最佳招数。", "龙吉可以扭转空间来使自己瞬间移动，长按可在瞬移之后在身后造出一道燃烧的火墙，在脱身的同时给敌人强力的打击。", "龙吉可以采集日精月华形成一道灵光屏障来降低敌人有效的物理打击，同时取消自己受攻击时的硬直状态。", "龙吉的终极法术，呼唤天雷进行恐怖的全屏攻击，也会因此消耗掉全部法力。", "琴儿跟随的时候，可以施展法术对你进行医疗。"};
      this.itemImages = new Image[6];
      this.selectedItem = 0;
      this.affordable = true;
      this.bagNotFull = true;
      this.characterDescriptions = new String[]{"三十岁，气质从容淡定，处事冷静。被称为秦国最强的剑客，但是却意外地从秦国叛逃，带着故人之子天明，亡命天涯。带着故人之子天明躲避秦国刺客的追击。", "十四岁，楚国名将之后，天赋异禀，有千斤拔鼎之神力。智勇双全，少年霸王，年纪虽小，临阵决敌却已有大将之风，是天明的好朋友，同时也是竞争对手。 "};
      this.dialogState = 0;
      this.selectedIndex = 0;
      this.menuLabels = new String[]{"游戏操作"};
      this.helpTexts = new String[]{"上下左右/2、4、6、8键控制玩家移动，双击按住则是快速移动。5键普通攻击，当气槽攒满后按*键是必杀攻击，会消耗大量的怒气，当开启了换人功能后，在游戏中按#键可以切换主角。游戏中有一套特定的招式攻击系统，当玩家的连击数（屏幕右上角显示）累计到一定数额的时候，在屏幕的中下部会出现按键选择提示，玩家如果在短时间内正确的按出按键，则游戏人物会使出威力强大的招式。这种攻击总共有三段，每当连击数到达一个新的数额标准，系统就会提示玩家按键。游戏中按左软键进入人物属性，而在游戏中拾得的物品，可以按0键弹出物品菜单。右软键菜单还可以进入人物属性和系统菜单。"};
      this.aboutTexts = new String[]{"示例工作室荣誉出品", "客服电话:", "000-00000000", "Email:", "help@studio.example"};
      this.loadFailed = false;
      this.scrollOffset = 0;
      this.lineWidth = 12;
      this.fontSize = 8;
      this.lineHeight = 9;
      this.textArea = this.lineWidth * this.lineHeight;
      this.itemUsed = false;
      this.pendingAction = -1;
      this.skillUnavailable = false;
      this.frameCounter = 0;
      this.blinkFrame = 0;
      this.animStep = 0;
      this.posX = 0;
      this.posY = 0;
      this.offsetX = 0;
      this.offsetY = 0;
      this.iconFrame = 0;
      this.slideOffsetA = -20;
      this.slideOffsetB = 40;
      this.slideOffsetC = -60;
      this.slideOffsetD = -30;
      this.slideOffsetE = 80;
      this.slideOffsetF = -20;
      this.flashTimer = 0;
      this.mainMenuIndex = 0;
      this.sliderIndex = 0;
      this.ruleIndex = 0;
      this.mainCursor = 0;
      this.menuCursor = 0;
      this.equipCursor = 0;
      this.focusArea = 0;
      this.spareCounter = 0;
      this.keyLabels = new String[]{"0", "1", "3", "7", "9", "*", "#"};
      this.titleText = "";
      this.subtitleText = "";
      this.descriptionText = "";
      this.nameText = "";
      this.enterGameQuestion = "确定进入游戏么？";
      this.returnGameQuestion = "是否返回游戏?";
      this.zoomStep = 2;
      this.line1Text = "";
      this.line2Text = "";
      this.line3Text = "";
      this.line4Text = "";
      this.line5Text = "";
      this.line6Text = "";
      this.line7Text = "";
      this.optionPage = 0;
      this.messageText = "";
      this.skillCursor = 0;
      int[] xPos = new int[]{-1, -1, -1, -1, -1, -1, -1};
      int[] yPos = new int[]{-2, -2, -2, -2, -2, -2, -2};
      this.inputState = 0;
      this.systemImage = null;
      this.inventoryImage = null;
      this.zoomGrowing = false;
      this.fadeState = 0;
      switch(newState) {
      case 0:
         state = newState;
         break;
      case 1:
         state = newState;
         break;
      case 2:
         state = newState;
      case 3:
         state = newState;
         break;
      default:
         break;
      }

      this.loadResources();
   }

   /**
    * Builds a state-0 screen opened straight on page subStateValue, such as 5 for the bag or 6 for
    * the system menu, so loadResources fetches that page's images.
    */
   GameScreen(int mode, int subStateValue) {
      int[] panelLayout = new int[]{0, 0, 54, 20, 120, 0, -16, 20, 42, 70, 120, 0, 0, 0, 55, 76, 120, 20};
      int[] panelOffsets = new int[]{0, 0, 0, 12, 22, 25};
      this.skillDescriptions = new String[]{"极具爆发力的前向攻击，应用时机不同会产生不同的效果，追击的常用招数。", "利用甲士强劲的力道把敌人挑到空中，接驳其它连技给敌人更深的伤害。", "可以架住敌人的攻击并将敌人反弹成硬直状态，以进行一系列的反击。", "受刑天之力保护的甲士通过重击地面，引发一连串的爆炸喷泉。", "战斗中怒气冲天的甲士可以施展出狂暴的乱舞技，攻击周围所有的敌人。", "异人拥有在丛林中锻炼出来的强劲腿部力量和诡异的腿法，炫目而致命。", "自制的手弩可以快速发射多枚弩箭，无论从地面还是空中都可以奇袭敌人。", "九黎独有的毒蛇，可以埋藏在敌人可能经过的地方，配合异人的牵制攻击。", "继承了部落古老的火石秘宝，异人可以在任何地方布置爆炸陷阱，应用在连续技当中也可以将炸药弹投射出去。", "异人的手弩除了发射弩箭，亦是两片利刃，蓄满技能值的异人可以跳起快速旋转，对周围的敌人进行一连串的致命打击。", "从天空中汇集火元素化作一颗火流星坠落下来攻击敌人，长时间按住可以化作一片火雨，让大地燃烧。", "一道向四周扩散的寒冰冲击波，受波及的敌人都会被短时间冻住失去行动能力，是龙吉牵制敌人的最佳招数。", "龙吉可以扭转空间来使自己瞬间移动，长按可在瞬移之后在身后造出一道燃烧的火墙，在脱身的同时给敌人强力的打击。", "龙吉可以采集日精月华形成一道灵光屏障来降低敌人有效的物理打击，同时取消自己受攻击时的硬直状态。", "龙吉的终极法术，呼唤天雷进行恐怖的全屏攻击，也会因此消耗掉全部法力。", "琴儿跟随的时候，可以施展法术对你进行医疗。"};
      this.itemImages = new Image[6];
      this.selectedItem = 0;
      this.affordable = true;
      this.bagNotFull = true;
      this.characterDescriptions = new String[]{"三十岁，气质从容淡定，处事冷静。被称为秦国最强的剑客，但是却意外地从秦国叛逃，带着故人之子天明，亡命天涯。带着故人之子天明躲避秦国刺客的追击。", "十四岁，楚国名将之后，天赋异禀，有千斤拔鼎之神力。智勇双全，少年霸王，年纪虽小，临阵决敌却已有大将之风，是天明的好朋友，同时也是竞争对手。 "};
      this.dialogState = 0;
      this.selectedIndex = 0;
      this.menuLabels = new String[]{"游戏操作"};
      this.helpTexts = new String[]{"上下左右/2、4、6、8键控制玩家移动，双击按住则是快速移动。5键普通攻击，当气槽攒满后按*键是必杀攻击，会消耗大量的怒气，当开启了换人功能后，在游戏中按#键可以切换主角。游戏中有一套特定的招式攻击系统，当玩家的连击数（屏幕右上角显示）累计到一定数额的时候，在屏幕的中下部会出现按键选择提示，玩家如果在短时间内正确的按出按键，则游戏人物会使出威力强大的招式。这种攻击总共有三段，每当连击数到达一个新的数额标准，系统就会提示玩家按键。游戏中按左软键进入人物属性，而在游戏中拾得的物品，可以按0键弹出物品菜单。右软键菜单还可以进入人物属性和系统菜单。"};
      this.aboutTexts = new String[]{"示例工作室荣誉出品", "客服电话:", "000-00000000", "Email:", "help@studio.example"};
      this.loadFailed = false;
      this.scrollOffset = 0;
      this.lineWidth = 12;
      this.fontSize = 8;
      this.lineHeight = 9;
      this.textArea = this.lineWidth * this.lineHeight;
      this.itemUsed = false;
      this.pendingAction = -1;
      this.skillUnavailable = false;
      this.frameCounter = 0;
      this.blinkFrame = 0;
      this.animStep = 0;
      this.posX = 0;
      this.posY = 0;
      this.offsetX = 0;
      this.offsetY = 0;
      this.iconFrame = 0;
      this.slideOffsetA = -20;
      this.slideOffsetB = 40;
      this.slideOffsetC = -60;
      this.slideOffsetD = -30;
      this.slideOffsetE = 80;
      this.slideOffsetF = -20;
      this.flashTimer = 0;
      this.mainMenuIndex = 0;
      this.sliderIndex = 0;
      this.ruleIndex = 0;
      this.mainCursor = 0;
      this.menuCursor = 0;
      this.equipCursor = 0;
      this.focusArea = 0;
      this.spareCounter = 0;
      this.keyLabels = new String[]{"0", "1", "3", "7", "9", "*", "#"};
      this.titleText = "";
      this.subtitleText = "";
      this.descriptionText = "";
      this.nameText = "";
      this.enterGameQuestion = "确定进入游戏么？";
      this.returnGameQuestion = "是否返回游戏?";
      this.zoomStep = 2;
      this.line1Text = "";
      this.line2Text = "";
      this.line3Text = "";
      this.line4Text = "";
      this.line5Text = "";
      this.line6Text = "";
      this.line7Text = "";
      this.optionPage = 0;
      this.messageText = "";
      this.skillCursor = 0;
      int[] xPos = new int[]{-1, -1, -1, -1, -1, -1, -1};
      int[] yPos = new int[]{-2, -2, -2, -2, -2, -2, -2};
      this.inputState = 0;
      this.systemImage = null;
      this.inventoryImage = null;
      this.zoomGrowing = false;
      this.fadeState = 0;
      state = 0;
      subState = subStateValue;
      this.loadResources();
   }

   /**
    * Applies one key code to the current page. It switches on state, then on the key code, then
    * usually on subState. Every effect is a field write that the next paint shows; most page
    * changes here do not call loadResources, and only the return-to-title path does.
    */
   protected final void handleKey(int keyCode) {
      switch(state) {
      case 0:
         switch(keyCode) {
         // -7 leaves the in-game pages (state 10, subState 5) only when no dialog, menu or prompt
         // is open; otherwise it closes all of them and resets the cursors.
         case -7:
            if (!this.purchaseOpen && !this.confirming && !this.actionPending && !this.itemPromptOpen && this.dialogState == 0 && !this.skillMenuOpen && !this.skillUnavailable && !this.slotAssignMode && this.pendingAction == -1) {
               state = 10;
               subState = 5;
               return;
            }

            this.purchaseOpen = false;
            this.confirming = false;
            this.actionPending = false;
            this.itemPromptOpen = false;
            this.focusArea = 0;
            this.mainMenuIndex = 0;
            this.subCursor = 0;
            this.inputState = 0;
            this.busy = false;
            this.dialogState = 0;
            this.selectedIndex = 0;
            this.scrollOffset = 0;
            this.skillUnavailable = false;
            this.skillMenuOpen = false;
            this.slotAssignMode = false;
            this.itemUsed = false;
            this.pendingAction = -1;
            return;
         // -5, -6 and 53 (the 5 key). The shared confirm check runs first and may set state 10;
         // the page branch below can then overwrite state, as the return-to-title path does.
         case -6:
         case -5:
         case 53:
            if (this.focusArea == 0 && this.confirming) {
               state = 10;
            }

            if (this.focusArea == 1 && this.confirming) {
               this.confirming = false;
               this.focusArea = 0;
            }

            switch(subState) {
            // Equipment: the first press opens the unequip prompt; the next press closes it and,
            // when the upper button was chosen and the slot holds an item, unequips it.
            case 1:
               if (this.itemPromptOpen) {
                  this.itemPromptOpen = false;
                  if (this.focusArea == 0 && equipSlots[this.equipCursor] != null) {
                     Item.unequip(equipSlots[this.equipCursor], false);
                     this.needsRedraw = true;
                  }

                  return;
               }

               this.itemPromptOpen = true;
               this.promptText = "解除装备吗？";
               this.yesLabel = "是";
               this.noLabel = "否";
               this.focusArea = 0;
               return;
            // Bag: with the use prompt open, the upper button calls Item.equip on the item under
            // the cursor and the lower one cancels. Otherwise the prompt opens only when the
            // cursor is on an item whose count is above zero.
            case 5:
               if (this.actionPending) {
                  switch(this.focusArea) {
                  case 0:
                     Item item = (Item)GameCanvas.instance.bag.elementAt(itemCursor);
                     if (Item.equip(item, false)) {
                        this.subCursor = 0;
                     }

                     this.actionPending = false;
                     this.itemPromptOpen = false;
                     this.focusArea = 0;
                     break;
                  case 1:
                     this.actionPending = false;
                     this.itemPromptOpen = false;
                     this.subCursor = 0;
                     this.focusArea = 0;
                     break;
                  default:
                     break;
                  }

                  return;
               }

               if (itemCursor < GameCanvas.instance.bag.size() && ((Item)GameCanvas.instance.bag.elementAt(itemCursor)).count > 0) {
                  this.yesLabel = "确定使用";
                  this.noLabel = "放弃使用";
                  this.promptText = "使用此道具吗？";
                  this.actionPending = true;
                  this.itemPromptOpen = false;
                  this.focusArea = 0;
               }

               return;
            // System menu: fire first depends on dialogState, then on the row or choice shown in
            // that dialog.
            case 6:
               switch(this.dialogState) {
               case 0:
                  switch(this.mainCursor) {
                  // Return to game: the first press opens the confirm dialog while busy is still
                  // false, so nothing else happens. On the next press busy is true and inputState
                  // chooses between state 10 and closing the dialog.
                  case 0:
                     this.focusArea = 0;
                     this.confirming = true;
                     if (this.busy) {
                        switch(this.inputState) {
                        case 0:
                           state = 10;
                           break;
                        case 1:
                           this.confirming = false;
                           this.inputState = 0;
                           break;
                        default:
                           break;
                        }
                     }
                     break;
                  // Saves at once and shows the save-done dialog.
                  case 1:
                     GameCanvas.instance.saveGame();
                     this.dialogState = 7;
                     break;
                  case 2:
                     this.dialogState = 6;
                     this.refreshSettingsText();
                     break;
                  // Opens the title menu's help page (state 1, subState 4) and sets nextState 2,
                  // so -7 there comes back to this system menu.
                  case 3:
                     subState = 4;
                     nextState = 2;
                     state = 1;
                     break;
                  // Return to title, with the same two-press confirm. On acceptance it releases
                  // the hero, resource packs, map and system image, requests garbage collection
                  // and reloads images; state is set to 1 first, so loadResources takes its
                  // title-menu branch.
                  case 4:
                     this.focusArea = 0;
                     this.confirming = true;
                     if (this.busy) {
                        switch(this.inputState) {
                        case 0:
                           state = 1;
                           subState = 0;
                           GameCanvas.instance.releaseHero();
                           GameCanvas.instance.releaseResourcePacks();
                           GameCanvas.instance.releaseMap();
                           this.systemImage = null;
                           System.gc();
                           this.loadResources();
                           break;
                        case 1:
                           this.confirming = false;
                           this.actionPending = false;
                           this.inputState = 0;
                           break;
                        default:
                           break;
                        }
                     }
                     break;
                  default:
                     break;
                  }

                  // busy follows confirming after every press here: true while a dialog stays
                  // open, false once it closed, which is what arms the second press.
                  this.busy = true;
                  if (!this.confirming) {
                     this.busy = false;
                  }

                  return;
               // Save-slot lists: rows 0 to 2 go to the load confirmation (from 2) or the save
               // confirmation (from 3); row 3 returns to the main list.
               case 2:
                  switch(this.subCursor) {
                  case 0:
                  case 1:
                  case 2:
                     this.dialogState = 5;
                     break;
                  case 3:
                     this.subCursor = 0;
                     this.dialogState = 0;
                     break;
                  default:
                     break;
                  }

                  return;
               case 3:
                  switch(this.subCursor) {
                  case 0:
                  case 1:
                  case 2:
                     this.dialogState = 4;
                     break;
                  case 3:
                     this.subCursor = 0;
                     this.dialogState = 0;
                     break;
                  default:
                     break;
                  }

                  return;
               // Save confirmation: yes saves and shows the done dialog; no returns to the main
               // list.
               case 4:
                  switch(this.selectedIndex) {
                  case 0:
                     GameCanvas.instance.saveGame();
                     this.dialogState = 7;
                     break;
                  case 1:
                     this.selectedIndex = 0;
                     this.subCursor = 0;
                     this.dialogState = 0;
                     break;
                  default:
                     break;
                  }

                  return;
               // Load confirmation: on success tryEnterGame sets state 99; on failure the
               // load-failed dialog shows.
               case 5:
                  switch(this.selectedIndex) {
                  case 0:
                     if (!tryEnterGame()) {
                        this.dialogState = 8;
                     }
                     break;
                  case 1:
                     this.selectedIndex = 0;
                     this.subCursor = 0;
                     this.dialogState = 0;
                     break;
                  default:
                     break;
                  }

                  return;
               // Settings: rows 0 and 1 toggle sound and combo, row 2 returns to the main list.
               case 6:
                  switch(this.selectedIndex) {
                  case 0:
                     this.toggleSetting(this.selectedIndex);
                     break;
                  case 1:
                     this.toggleSetting(this.selectedIndex);
                     break;
                  case 2:
                     this.selectedIndex = 0;
                     this.dialogState = 0;
                     break;
                  default:
                     break;
                  }

                  return;
               // Save-done and load-failed dialogs are dismissed by any fire press.
               case 7:
               case 8:
                  this.selectedIndex = 0;
                  this.subCursor = 0;
                  this.dialogState = 0;
                  return;
               default:
                  return;
               }
            // Skill page fire. The checks run in order and the first match wins: cell 5 opens the
            // unavailable dialog, which the next press closes; a closed skill menu opens with
            // focusArea 1; a pending use prompt is accepted (state 10) on focusArea 0 or cancelled
            // on 1; focusArea 0 opens the use prompt; binding mode commits; focusArea 1 enters
            // binding mode.
            case 7:
               if (this.skillCursor == 5 && !this.skillUnavailable) {
                  this.skillUnavailable = true;
                  return;
               }

               if (this.skillUnavailable) {
                  this.skillUnavailable = false;
                  return;
               }

               if (!this.skillMenuOpen) {
                  this.skillMenuOpen = true;
                  this.focusArea = 1;
                  return;
               }

               if (this.focusArea == 0 && this.actionPending) {
                  this.actionPending = false;
                  state = 10;
                  this.focusArea = 0;
                  this.skillMenuOpen = false;
                  return;
               }

               if (this.focusArea == 1 && this.actionPending) {
                  this.focusArea = 0;
                  this.actionPending = false;
                  this.skillMenuOpen = false;
                  return;
               }

               if (this.focusArea == 0 && this.skillMenuOpen) {
                  this.yesLabel = "确定使用";
                  this.noLabel = "放弃使用";
                  this.promptText = "是要使用此技能么？";
                  this.actionPending = true;
                  return;
               }

               if (this.slotAssignMode) {
                  this.skillMenuOpen = false;
                  this.focusArea = 0;
                  this.slotAssignMode = false;
                  this.actionPending = false;
                  // free the key slot the skill was bound to before
                  if (slotItemIndex[this.skillCursor] != -1) {
                     byte previousSlot = slotItemIndex[this.skillCursor];
                     skillSlotMap[previousSlot << 1] = -1;
                     skillSlotMap[(previousSlot << 1) + 1] = -1;
                     slotImages[slotOrder[previousSlot]] = null;
                  }

                  // Binds the skill: type half 1 marks a skill, the index half stores it, and its
                  // icon goes to the slot's image position. Example: skill 2 on slot 1 writes
                  // entries 2 and 3 as 1 and 2 and sets slotImages[3].
                  slotItemIndex[this.skillCursor] = (byte)this.skillSlotIndex;
                  skillSlotMap[this.skillSlotIndex << 1] = 1;
                  skillSlotMap[(this.skillSlotIndex << 1) + 1] = (byte)this.skillCursor;
                  slotImages[slotOrder[this.skillSlotIndex]] = this.itemImages[this.skillCursor];

                  // Any bag item whose rank equals the newly chosen slot number gets rank -1, the
                  // same empty marker these tables use.
                  for(int i = 0; i < GameCanvas.instance.bag.size(); ++i) {
                     Item item = (Item)GameCanvas.instance.bag.elementAt(i);
                     if (slotItemIndex[this.skillCursor] == item.rank) {
                        item.rank = -1;
                     }
                  }

                  // Any other skill recorded against the same slot is unbound in slotItemIndex;
                  // that slot's skillSlotMap pair was already overwritten above.
                  for(int i = 0; i < slotItemIndex.length; ++i) {
                     if (i != this.skillCursor && slotItemIndex[this.skillCursor] == slotItemIndex[i]) {
                        slotItemIndex[i] = -1;
                     }
                  }

                  return;
               }

               if (this.focusArea == 1 && this.skillMenuOpen) {
                  this.slotAssignMode = true;
                  return;
               }

               return;
            default:
               return;
            }
         // -4 and 54 (the 6 key).
         case -4:
         case 54:
            switch(subState) {
            case 0:
               arrowFrame = 1;
               return;
            // Equipment: right advances equipCursor, wrapping 3 to 0, but not while the carousel
            // is still sliding; landing on 0 to 2 starts a new slide.
            case 1:
               if (this.itemPromptOpen) {
                  return;
               }

               this.needsRedraw = true;
               if (!this.scrolling) {
                  ++this.equipCursor;
                  if (this.equipCursor > 3) {
                     this.equipCursor = 0;
                  }
               }

               if (this.equipCursor < 3) {
                  this.scrolling = true;
               }

               return;
            case 2:
               break;
            // Moves sliderX by -20 down to -186: from 27 it goes 7, -13, ..., -153, -173, then
            // -186 and stays. The break then reaches the label-carousel step below.
            case 3:
               if (sliderX >= -166) {
                  sliderX -= 20;
               } else {
                  sliderX = -186;
               }
               break;
            case 4:
               this.rightArrowPressed = true;
               return;
            // Bag: right moves one cell, stopping at 14, and at posX 130 also advances
            // sliderIndex. moveTicks gains 3 unless sliderIndex equals gridColumns - 3 and either
            // posX is 130 or a dialog is open.
            case 5:
               if (!this.itemPromptOpen && !this.actionPending) {
                  this.needsRedraw = true;
                  if (this.sliderIndex != this.gridColumns - 3 || this.posX != 130 && !this.confirming && !this.itemPromptOpen) {
                     this.moveTicks += 3;
                  }

                  if (!this.confirming && !this.itemPromptOpen && !this.actionPending) {
                     if (this.posX == 130 && this.sliderIndex < this.gridColumns - 3) {
                        ++this.sliderIndex;
                     }

                     ++itemCursor;
                     itemCursor = itemCursor >= 15 ? 14 : itemCursor;
                  }
               }

               return;
            // Skill grid: right moves one column (two cells) while that stays within 0..5; posX is
            // held at no more than 119.
            case 7:
               if (this.skillUnavailable) {
                  return;
               }

               if (this.confirming || this.itemPromptOpen || this.actionPending || this.skillMenuOpen) {
                  return;
               }

               if (this.skillCursor + 2 < 6) {
                  this.skillCursor += 2;
               }

               this.posX = this.posX;
               if (this.posX >= 119) {
                  this.posX = 119;
               }

               return;
            default:
               return;
            }

            // Subpages 2 and 3 reach here: right flashes the arrow, turns the label carousel back
            // one entry (wrapping to the last) and restarts the help text at its top.
            this.rightArrowPressed = true;
            this.selectedIndex = (byte)(--this.selectedIndex >= 0 ? this.selectedIndex : this.menuLabels.length - 1);
            this.scrollOffset = 0;
            return;
         // -3 and 52 (the 4 key), the mirror of the group above.
         case -3:
         case 52:
            switch(subState) {
            case 0:
               arrowFrame = 0;
               return;
            case 2:
               break;
            case 3:
               // From -186 it climbs 20 at a time (-166, -146, ..., -6, 14); any value above 7
               // resets to 27.
               if (sliderX <= 7) {
                  sliderX += 20;
               } else {
                  sliderX = 27;
               }
               break;
            case 4:
               this.leftArrowPressed = true;
               return;
            // Bag: left moves one cell, stopping at 0, and takes 3 from moveTicks when it holds at
            // least 3.
            case 5:
               if (!this.itemPromptOpen && !this.actionPending) {
                  this.needsRedraw = true;
                  if (this.moveTicks >= 3 && !this.itemPromptOpen) {
                     this.moveTicks -= 3;
                  }

                  if (!this.confirming && !this.itemPromptOpen) {
                     itemCursor = --itemCursor >= 0 ? itemCursor : 0;
                  }
               }

               return;
            // Skill grid: left moves back one column while the cell stays at 0 or above; posX is
            // held at no less than -13.
            case 7:
               if (this.skillUnavailable) {
                  return;
               }

               if (this.confirming || this.itemPromptOpen || this.actionPending || this.skillMenuOpen) {
                  return;
               }

               if (this.skillCursor - 2 >= 0) {
                  this.skillCursor -= 2;
               }

               this.posX = this.posX;
               if (this.posX <= -13) {
                  this.posX = -13;
               }

               return;
            default:
               return;
            }

            // Left turns the label carousel forward one entry, wrapping to 0, and restarts the
            // help text.
            this.leftArrowPressed = true;
            this.selectedIndex = (byte)(++this.selectedIndex < this.menuLabels.length ? this.selectedIndex : 0);
            this.scrollOffset = 0;
            return;
         // -2 and 56 (the 8 key). Outside binding mode, or with any dialog open, it first moves
         // the dialog focus to the lower button.
         case -2:
         case 56:
            if (!this.slotAssignMode || this.confirming || this.actionPending || this.skillMenuOpen) {
               this.focusArea = 1;
            }

            switch(subState) {
            case 1:
               if (this.itemPromptOpen) {
                  this.focusArea = 1;
               }

               return;
            // Help: scrolls one line down while both a further line and a full page remain. With a
            // 300-character text the offset stops at 192, because 192 + 108 is not below 300, so
            // the last page shows characters 192 to 299.
            case 2:
               if (this.scrollOffset + this.lineWidth < this.helpTexts[this.selectedIndex].length() && this.scrollOffset + this.textArea < this.helpTexts[this.selectedIndex].length()) {
                  this.scrollOffset += this.lineWidth;
               }

               return;
            // Bag: in binding mode it steps skillSlotIndex; with the prompt open it raises
            // subCursor up to 2; with no dialog it moves down one row (5 cells) from row 0 or 1.
            case 5:
               this.needsRedraw = true;
               if (this.slotAssignMode) {
                  ++this.skillSlotIndex;
                  if (this.skillSlotIndex > 6) {
                     this.skillSlotIndex = 0;
                  }
               }

               if (this.itemPromptOpen && !this.slotAssignMode) {
                  ++this.subCursor;
                  if (this.subCursor > 2) {
                     this.subCursor = 2;
                  }
               }

               if (!this.confirming && !this.itemPromptOpen && !this.actionPending) {
                  ++this.moveTicks;
                  if (itemCursor < 10) {
                     itemCursor += 5;
                     if (itemCursor >= 15) {
                        itemCursor = 14;
                     }
                  }
               }

               return;
            // System menu: down cycles whatever list the current dialogState shows; on the main
            // list with a confirm open it only records inputState 1.
            case 6:
               switch(this.dialogState) {
               case 0:
                  if (!this.confirming && !this.itemPromptOpen && !this.actionPending) {
                     ++this.mainCursor;
                     if (this.mainCursor > 4) {
                        this.mainCursor = 0;
                     }
                  }

                  if (this.confirming) {
                     this.inputState = 1;
                  }
                  break;
               case 2:
               case 3:
                  this.subCursor = ++this.subCursor < 4 ? this.subCursor : 0;
                  break;
               case 4:
               case 5:
                  this.selectedIndex = (byte)(++this.selectedIndex < 2 ? this.selectedIndex : 0);
                  break;
               case 6:
                  this.selectedIndex = (byte)(++this.selectedIndex < 3 ? this.selectedIndex : 0);
                  break;
               default:
                  break;
               }

               return;
            // Skill page: in binding mode down steps the key slot; otherwise it moves from the top
            // cell (even) to the bottom cell (odd) of the same column.
            case 7:
               if (this.skillUnavailable) {
                  return;
               }

               if (this.skillMenuOpen) {
                  this.focusArea = 1;
               }

               if (this.slotAssignMode) {
                  ++this.skillSlotIndex;
                  if (this.skillSlotIndex > 6) {
                     this.skillSlotIndex = 0;
                  }
               }

               if (this.confirming || this.itemPromptOpen || this.actionPending || this.skillMenuOpen) {
                  return;
               }

               if (this.skillCursor % 2 == 0) {
                  ++this.skillCursor;
                  if (this.skillCursor > 5) {
                     this.skillCursor = 5;
                  }
               }

               this.posY = this.posY;
               if (this.posY >= 53) {
                  this.posY = 53;
               }

               return;
            default:
               return;
            }
         // -1 and 50 (the 2 key).
         case -1:
         case 50:
            // Undoes single down steps on moveTicks, one per press, until it is a multiple of 3
            // again.
            if (this.moveTicks % 3 != 0 && !this.itemPromptOpen && !this.actionPending) {
               --this.moveTicks;
            }

            // Outside binding mode, up selects the upper dialog button on every in-game page.
            if (!this.slotAssignMode) {
               this.focusArea = 0;
            }

            switch(subState) {
            case 1:
               if (this.itemPromptOpen) {
                  this.focusArea = 0;
               }

               return;
            case 2:
               // Help: one line up, never below 0.
               this.scrollOffset = this.scrollOffset - this.lineWidth >= 0 ? this.scrollOffset - this.lineWidth : 0;
               return;
            // Bag: the mirror of down; the row move goes up 5 cells only from rows 1 and 2.
            case 5:
               this.needsRedraw = true;
               if (this.slotAssignMode) {
                  --this.skillSlotIndex;
                  if (this.skillSlotIndex < 0) {
                     this.skillSlotIndex = 6;
                  }
               }

               if (this.itemPromptOpen && !this.slotAssignMode) {
                  --this.subCursor;
                  if (this.subCursor < 0) {
                     this.subCursor = 0;
                  }
               }

               if (this.confirming || this.itemPromptOpen || this.actionPending || this.actionPending) {
                  return;
               }

               if (itemCursor > 4) {
                  itemCursor -= 5;
                  if (itemCursor < 0) {
                     itemCursor = 0;
                  }
               }

               return;
            // System menu: up cycles back with wrap-around; on the main list it also resets
            // inputState, so a confirm answered after up acts on the next fire.
            case 6:
               switch(this.dialogState) {
               case 0:
                  this.inputState = 0;
                  if (!this.confirming && !this.itemPromptOpen) {
                     --this.mainCursor;
                     if (this.mainCursor < 0) {
                        this.mainCursor = 4;
                     }
                  }
                  break;
               case 2:
               case 3:
                  this.subCursor = --this.subCursor >= 0 ? this.subCursor : 3;
                  break;
               case 4:
               case 5:
                  this.selectedIndex = (byte)(--this.selectedIndex >= 0 ? this.selectedIndex : 1);
                  break;
               case 6:
                  this.selectedIndex = (byte)(--this.selectedIndex >= 0 ? this.selectedIndex : 2);
                  break;
               default:
                  break;
               }

               return;
            // Skill page: up mirrors down, moving from the bottom cell to the top cell of the
            // column.
            case 7:
               if (this.skillUnavailable) {
                  return;
               }

               if (this.skillMenuOpen) {
                  this.focusArea = 1;
               }

               if (this.slotAssignMode) {
                  --this.skillSlotIndex;
                  if (this.skillSlotIndex < 0) {
                     this.skillSlotIndex = 6;
                  }
               }

               if (this.confirming || this.itemPromptOpen || this.actionPending || this.skillMenuOpen) {
                  return;
               }

               if (this.skillCursor % 2 == 1) {
                  --this.skillCursor;
                  if (this.skillCursor < 0) {
                     this.skillCursor = 0;
                  }
               }

               this.posY = this.posY;
               if (this.posY <= -2) {
                  this.posY = -2;
               }

               return;
            default:
               return;
            }
         // Key code 1 is handled only on the bag page.
         case 1:
            switch(subState) {
            case 5:
               // merge stacks of the same item
               if (!this.itemPromptOpen) {
                  // Merges bag entries sharing an itemId into the earlier one and removes the
                  // later. Setting i to -1 restarts the outer scan after a merge, so it ends when
                  // a full pass finds nothing. Example: [A×2, B×1, A×3] becomes [A×5, B×1].
                  for(int i = 0; i < GameCanvas.instance.bag.size() - 1; ++i) {
                     Item current = (Item)GameCanvas.instance.bag.elementAt(i);

                     for(int j = i; j < GameCanvas.instance.bag.size() - 1; ++j) {
                        Item next = (Item)GameCanvas.instance.bag.elementAt(j + 1);
                        if (current.itemId == next.itemId) {
                           current.count += next.count;
                           GameCanvas.instance.bag.removeElementAt(j + 1);
                           i = -1;
                        }
                     }
                  }
               }
               break;
            default:
               break;
            }

            return;
         case 35:
            return;
         case 42:
            return;
         // Key 0 on the bag page resets moveTicks unless a use prompt is pending.
         case 48:
            if (subState == 5) {
               if (this.actionPending) {
                  return;
               }

               this.moveTicks = 0;
               return;
            }

            return;
         default:
            return;
         }
      // Title menu.
      case 1:
         switch(keyCode) {
         // -7 backs out of a title subpage to the list, or to the in-game system menu when
         // nextState shows the page was opened from there, clearing nextState in that case.
         case -7:
            switch(subState) {
            case 0:
               return;
            case 2:
               this.optionPage = 0;
               subState = 0;
               this.loadFailed = false;
               return;
            case 3:
               if (nextState == 2) {
                  subState = 6;
                  state = 0;
                  nextState = 0;
                  return;
               }

               this.selectedIndex = 0;
               subState = 0;
               return;
            case 4:
               if (nextState == 2) {
                  subState = 6;
                  state = 0;
                  nextState = 0;
               } else {
                  subState = 0;
               }

               this.scrollOffset = 0;
               this.spareCounter = 0;
               return;
            case 5:
               if (nextState == 3) {
                  subState = 6;
                  state = 0;
                  nextState = 0;
                  return;
               }

               subState = 0;
               return;
            case 7:
               subState = 0;
               return;
            default:
               return;
            }
         // Fire on the list enters subState mainMenuIndex + 1 and runs that entry's setup; busy is
         // cleared afterwards whichever entry was chosen.
         case -6:
         case -5:
         case 53:
            switch(subState) {
            case 0:
               subState = this.mainMenuIndex + 1;
               switch(subState) {
               // New game starts at once and sets state 10, with the enter-game question left in
               // messageText.
               case 1:
                  this.ruleIndex = 0;
                  GameCanvas.instance.startNewGame();
                  state = 10;
                  this.messageText = this.enterGameQuestion;
                  this.busy = true;
                  break;
               // Load: a failed load stays on this page with loadFailed set, which paint shows as
               // a dialog.
               case 2:
                  this.loadFailed = !tryEnterGame();
                  break;
               case 3:
                  this.refreshSettingsText();
                  break;
               // Pauses music when it is on and loaded, calls game.ins.showWap() and sets the
               // canvas's pauseScreen flag.
               case 6:
                  if (GameCanvas.musicEnabled && GameCanvas.instance.music != null) {
                     GameCanvas.instance.pauseMusic();
                  }

                  game.ins.showWap();
                  GameCanvas.instance.pauseScreen = true;
                  break;
               // Sets the canvas's own state to 201 and turns landscape off.
               case 7:
                  GameCanvas.instance.state = 201;
                  GameCanvas.landscape = false;
                  break;
               default:
                  break;
               }

               this.busy = false;
               return;
            // New-game preset page: with busy already set, a press on the upper button starts the
            // game. Every press then sets busy, and the lower button clears it again. The chosen
            // preset is written into the key slots afterwards.
            case 1:
               if (this.focusArea == 0 && this.busy) {
                  GameCanvas.instance.startNewGame();
                  state = 10;
               }

               this.messageText = this.enterGameQuestion;
               this.busy = true;
               if (this.focusArea == 1 && this.busy) {
                  this.busy = false;
                  this.focusArea = 0;
               }

               // Each preset puts a permutation of 0 to 4 into the index halves of slots 0, 1, 2,
               // 5 and 6 (entries 1, 3, 5, 11, 13). Preset 0, for example, gives slot 0 the value
               // 0, slot 1 4, slot 2 3, slot 5 1 and slot 6 2. The type halves are not written
               // here.
               switch(this.ruleIndex) {
               case 0:
                  skillSlotMap[3] = 4;
                  skillSlotMap[5] = 3;
                  skillSlotMap[11] = 1;
                  skillSlotMap[1] = 0;
                  skillSlotMap[13] = 2;
                  break;
               case 1:
                  skillSlotMap[3] = 3;
                  skillSlotMap[5] = 4;
                  skillSlotMap[11] = 0;
                  skillSlotMap[1] = 1;
                  skillSlotMap[13] = 2;
                  break;
               case 2:
                  skillSlotMap[3] = 0;
                  skillSlotMap[5] = 1;
                  skillSlotMap[11] = 2;
                  skillSlotMap[1] = 3;
                  skillSlotMap[13] = 4;
                  break;
               default:
                  break;
               }

               return;
            // Load page: fire only dismisses the failure dialog, returning to the list.
            case 2:
               if (this.loadFailed) {
                  this.loadFailed = false;
                  this.optionPage = 0;
                  subState = 0;
               }

               return;
            // Settings: rows 0 and 1 toggle, row 2 returns to the list.
            case 3:
               switch(this.selectedIndex) {
               case 0:
               case 1:
                  this.toggleSetting(this.selectedIndex);
                  break;
               case 2:
                  this.selectedIndex = 0;
                  subState = 0;
                  break;
               default:
                  break;
               }

               return;
            default:
               return;
            }
         case -4:
         case 54:
            return;
         case -3:
         case 52:
            // New-game page: left steps the preset back, wrapping from 0 to 2, unless busy is set.
            switch(subState) {
            case 1:
               if (!this.busy) {
                  --this.ruleIndex;
                  this.leftArrowPressed = true;
                  if (this.ruleIndex < 0) {
                     this.ruleIndex = 2;
                  }
               }

               this.scrollOffset = 0;
               return;
            default:
               return;
            }
         case -2:
         case 56:
            switch(subState) {
            case 0:
               // Down wraps the title list from the last entry to 0; up below wraps 0 to the last.
               this.mainMenuIndex = ++this.mainMenuIndex < mainMenuItems.length ? this.mainMenuIndex : 0;
               return;
            case 2:
               if (this.loadFailed) {
                  return;
               }

               // Load-page options 0 to 3, wrapping; locked while the failure dialog shows.
               ++this.optionPage;
               if (this.optionPage > 3) {
                  this.optionPage = 0;
               }

               return;
            case 3:
               this.selectedIndex = (byte)(++this.selectedIndex < 3 ? this.selectedIndex : 0);
               return;
            // Help: the same scroll rule as the in-game help, on the single help text.
            case 4:
               if (this.scrollOffset + this.lineWidth < this.helpTexts[0].length() && this.scrollOffset + this.textArea < this.helpTexts[0].length()) {
                  this.scrollOffset += this.lineWidth;
               }

               return;
            default:
               return;
            }
         case -1:
         case 50:
            switch(subState) {
            case 0:
               this.mainMenuIndex = --this.mainMenuIndex >= 0 ? this.mainMenuIndex : mainMenuItems.length - 1;
               return;
            case 2:
               if (this.loadFailed) {
                  return;
               }

               --this.optionPage;
               if (this.optionPage < 0) {
                  this.optionPage = 3;
               }

               return;
            case 3:
               this.selectedIndex = (byte)(--this.selectedIndex >= 0 ? this.selectedIndex : 2);
               return;
            case 4:
               this.scrollOffset = this.scrollOffset - this.lineWidth >= 0 ? this.scrollOffset - this.lineWidth : 0;
               return;
            default:
               return;
            }
         default:
            return;
         }
      // Seven-line list: -7 opens the return-to-game confirm and fire answers it. Up and down move
      // the row and, while the confirm is open, the chosen button as well.
      case 2:
         switch(keyCode) {
         case -7:
            this.confirming = true;
            break;
         case -6:
         case -5:
         case 53:
            if (this.focusArea == 0 && this.confirming) {
               state = 10;
            }

            if (this.focusArea == 1 && this.confirming) {
               this.confirming = false;
               this.focusArea = 0;
            }
            break;
         case -4:
         case -3:
         case 52:
         case 54:
            return;
         case -2:
         case 56:
            if (this.confirming) {
               this.focusArea = 1;
            }

            // Row moves wrap from 6 to 0 and from 0 to 6.
            ++this.menuCursor;
            if (this.menuCursor > 6) {
               this.menuCursor = 0;
            }
            break;
         case -1:
         case 50:
            if (this.confirming) {
               this.focusArea = 0;
            }

            --this.menuCursor;
            if (this.menuCursor < 0) {
               this.menuCursor = 6;
            }
            break;
         default:
            return;
         }

         return;
      // Shop: keys work normally only while neither error flag is set.
      case 3:
         if (this.affordable && this.bagNotFull) {
            switch(keyCode) {
            // -7 opens the return confirm when nothing is open, or closes whichever dialog is
            // open.
            case -7:
               if (!this.purchaseOpen && !this.confirming) {
                  this.confirming = true;
                  this.focusArea = 0;
                  return;
               }

               this.confirming = false;
               this.purchaseOpen = false;
               this.focusArea = 0;
               return;
            case -6:
            case -5:
            case 53:
               // Fire with the purchase prompt open buys on the upper button and closes the
               // prompt; with no dialog it opens the prompt, but only when nameText is not empty.
               // The confirm checks below run on the same press.
               if (this.purchaseOpen) {
                  if (this.purchaseOpen && this.focusArea == 0) {
                     this.needsRedraw = true;
                     // A non-negative pendingChoice buys through Item.pickUp(0), and a false
                     // result shows the bag-full dialog; a negative value shows the money dialog
                     // instead.
                     if (pendingChoice >= 0) {
                        this.bagNotFull = Item.pickUp(0);
                        if (this.bagNotFull) {
                           pendingChoice = pendingChoice;
                        }
                     } else {
                        this.affordable = false;
                     }
                  }

                  this.focusArea = 0;
                  this.purchaseOpen = false;
               } else if (!this.confirming && !this.nameText.equals("")) {
                  this.purchaseOpen = true;
               }

               if (this.focusArea == 0 && this.confirming) {
                  state = 10;
               }

               if (this.focusArea == 1 && this.confirming) {
                  this.confirming = false;
                  this.focusArea = 0;
                  return;
               }
               break;
            // Right moves one column (3 cells). Leaving the last column wraps to column 0 of the
            // next page the current hero can use.
            case -4:
            case 54:
               if (!this.purchaseOpen && !this.confirming) {
                  // Example: cell 10 (column 3, row 1) goes to cell 1 of the next page, because
                  // (10 + 3) % 12 is 1, and posX returns to 0.
                  if (this.slotPosition + 3 >= 12) {
                     this.menuIndex = ++this.menuIndex < 6 ? this.menuIndex : 0;
                     // skip pages the current character cannot use
                     switch(ActionData.instance.heroType) {
                     // Forward skipping gives each hero four pages: heroType 0 uses 0, 1, 4, 5;
                     // heroType 1 uses 0, 2, 4, 5; heroType 2 uses 0, 3, 4, 5.
                     case 0:
                        if (this.menuIndex == 2) {
                           this.menuIndex = 4;
                        }
                        break;
                     case 1:
                        if (this.menuIndex == 1) {
                           this.menuIndex = 2;
                        }

                        if (this.menuIndex == 3) {
                           this.menuIndex = 4;
                        }
                        break;
                     case 2:
                        if (this.menuIndex == 1) {
                           this.menuIndex = 3;
                        }
                        break;
                     default:
                        break;
                     }

                     this.slotPosition = (this.slotPosition + 3) % 12;
                     this.posX = 0;
                     this.needsRedraw = true;
                     return;
                  }

                  this.slotPosition += 3;
               }

               if (!this.confirming && !this.itemPromptOpen && !this.actionPending && !this.purchaseOpen) {
                  this.posX = this.posX;
                  if (this.posX >= 134) {
                     this.posX = 134;
                  }
               }

               this.needsRedraw = true;
               return;
            case -3:
            case 52:
               if (!this.purchaseOpen && !this.confirming) {
                  // Left from column 0 wraps to the last column of the previous usable page: cell
                  // 1 becomes 1 - 3 + 12 = 10 and posX goes to 134. The backward skips mirror the
                  // forward ones, so each hero cycles through the same four pages.
                  if (this.slotPosition - 3 < 0) {
                     this.menuIndex = --this.menuIndex >= 0 ? this.menuIndex : 5;
                     switch(ActionData.instance.heroType) {
                     case 0:
                        if (this.menuIndex == 3) {
                           this.menuIndex = 1;
                        }
                        break;
                     case 1:
                        if (this.menuIndex == 1) {
                           this.menuIndex = 0;
                        }

                        if (this.menuIndex == 3) {
                           this.menuIndex = 2;
                        }
                        break;
                     case 2:
                        if (this.menuIndex == 2) {
                           this.menuIndex = 0;
                        }
                        break;
                     default:
                        break;
                     }

                     this.slotPosition = this.slotPosition - 3 + 12;
                     this.posX = 134;
                     this.needsRedraw = true;
                     return;
                  }

                  this.slotPosition -= 3;
               }

               if (!this.confirming && !this.itemPromptOpen && !this.actionPending && !this.purchaseOpen) {
                  this.posX = this.posX;
                  if (this.posX <= 0) {
                     this.posX = 0;
                  }
               }

               this.needsRedraw = true;
               return;
            case -2:
            case 56:
               // Down moves within a column only; it stops where (slotPosition + 1) % 3 is 0, at
               // cells 2, 5, 8 and 11.
               if (!this.purchaseOpen && !this.confirming && (this.slotPosition + 1) % 3 != 0) {
                  ++this.slotPosition;
               }

               if (!this.confirming && !this.itemPromptOpen && !this.actionPending && !this.purchaseOpen) {
                  this.posY = this.posY;
                  if (this.posY >= 80) {
                     this.posY = 80;
                  }
               }

               // With a dialog open, down picks the lower button.
               if (this.purchaseOpen || this.confirming) {
                  this.focusArea = 1;
               }

               this.needsRedraw = true;
               return;
            case -1:
            case 50:
               // Up stops at the top cell of each column (0, 3, 6, 9), and it picks the upper
               // dialog button on every press.
               if (!this.purchaseOpen && !this.confirming && this.slotPosition > 0 && this.slotPosition % 3 != 0) {
                  --this.slotPosition;
               }

               if (!this.confirming && !this.itemPromptOpen && !this.actionPending && !this.purchaseOpen) {
                  this.posY = this.posY;
                  if (this.posY <= 0) {
                     this.posY = 0;
                  }
               }

               this.focusArea = 0;
               this.needsRedraw = true;
               return;
            default:
               break;
            }

            return;
         }

         // With an error dialog showing, -5, -6 or -7 clears both flags and so closes it; other
         // keys are ignored.
         if (keyCode == -5 || keyCode == -6 || keyCode == -7) {
            this.affordable = true;
            this.bagNotFull = true;
         }

         return;
      default:
      }
   }

   /**
    * Loads the images the current static state needs, skipping those already held; an exception is
    * printed and the rest of that branch is skipped.
    */
   private void loadResources() {
      try {
         switch(state) {
         case 0:
            // Starting posX and posY: -13 on the skill page, -2 on the other in-game pages.
            this.posY = -2;
            if (subState == 7) {
               this.posX = -13;
            } else {
               this.posX = -2;
            }

            this.messageText = this.returnGameQuestion;
            if (this.buttonImage == null) {
               this.buttonImage = GameCanvas.loadImage("/res/button_unselected.png");
            }

            if (this.buttonSelectedImage == null) {
               this.buttonSelectedImage = GameCanvas.loadImage("/res/button_selected.png");
            }

            if (this.dialogImage == null) {
               this.dialogImage = GameCanvas.loadImage("/res/dialog1.png");
            }

            if (GameCanvas.instance.transBlack == null) {
               GameCanvas.instance.transBlack = GameCanvas.loadImage("/res/trans_blask.png");
            }

            if (this.numberImage == null) {
               this.numberImage = GameCanvas.loadImage("/text/num.png");
            }

            // Arrow images are loaded again on every call, unlike the null-checked ones.
            for(int i = 0; i < 4; ++i) {
               this.arrowImages[i] = GameCanvas.loadImage("/res/arrow" + (i + 1) + ".png");
            }

            // Page-specific images: the bag needs two selection frames and three item icons shared
            // through GameCanvas.instance, plus its background; the system page needs its own
            // background.
            switch(subState) {
            case 5:
               if (GameCanvas.instance.selectFrames == null) {
                  GameCanvas.instance.selectFrames = new Image[2];

                  for(int i = 1; i <= 2; ++i) {
                     this.textBuffer.append("/res/hight");
                     this.textBuffer.append(i);
                     this.textBuffer.append(".png");
                     GameCanvas.instance.selectFrames[i - 1] = GameCanvas.loadImage("/res/hight" + i + ".png");
                     this.clearTextBuffer();
                  }
               }

               if (GameCanvas.instance.itemIcons == null) {
                  GameCanvas.instance.itemIcons = new Image[3];

                  for(int i = 0; i < GameCanvas.instance.itemIcons.length; ++i) {
                     this.textBuffer.append("/item/");
                     this.textBuffer.append(i);
                     this.textBuffer.append(".png");
                     GameCanvas.instance.itemIcons[i] = GameCanvas.loadImage(this.textBuffer.toString());
                     this.clearTextBuffer();
                  }
               }

               if (this.inventoryImage == null) {
                  this.inventoryImage = GameCanvas.loadImage("/ui/inventory.png");
               }
               break;
            case 6:
               if (this.systemImage == null) {
                  this.systemImage = GameCanvas.loadImage("/ui/system.png");
               }
               break;
            default:
               break;
            }

            clearBuffer(this.textBuffer);
            ActionData.instance.toString();
            arrowFrame = 0;
            // Reached only if every load above succeeded.
            this.loaded = true;
            break;
         // State 1 needs the title background, state 2 only dialog parts and arrows, and state 3
         // also the selection frames and item icons.
         case 1:
            this.loadBaseImages();
            break;
         case 2:
            this.loadMenuImages();
            break;
         case 3:
            this.posX = 0;
            this.posY = 0;
            this.loadAllImages();
            return;
         default:
            return;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Draws one frame for the current state and subState. When no dialog is open it first advances
    * the shared animations. It also writes some text fields it then draws, so paint changes
    * nameText, descriptionText and messageText on some pages.
    */
   public final void paint(Graphics g) {
      if (!this.confirming && !this.itemPromptOpen && !this.actionPending && !this.skillMenuOpen) {
         // The shared GameCanvas.pauseTicks counter is advanced before each test, so it moves by
         // two per paint; blinkFrame and iconFrame each flip between 0 and 1 at their own rates.
         if (++GameCanvas.pauseTicks % 4 == 0) {
            this.blinkFrame = ++this.blinkFrame % 2;
         }

         if (++GameCanvas.pauseTicks % 10 == 0) {
            ++this.iconFrame;
         }

         if (this.iconFrame > 1) {
            this.iconFrame = 0;
         }

         // Each paint moves the six offsets by their steps, clamped. slideOffsetF, from -20 by 15,
         // reaches its limit on the fifth paint (-5, 10, 25, 40, then 55 clamped to 40), which
         // ends the slide.
         if (this.scrolling) {
            this.slideOffsetA -= 10;
            if (this.slideOffsetA < -60) {
               this.slideOffsetA = -60;
            }

            this.slideOffsetB -= 15;
            if (this.slideOffsetB < -30) {
               this.slideOffsetB = -30;
            }

            this.slideOffsetC += 30;
            if (this.slideOffsetC > 80) {
               this.slideOffsetC = 80;
            }

            this.slideOffsetD -= 5;
            if (this.slideOffsetD < -20) {
               this.slideOffsetD = -20;
            }

            this.slideOffsetE -= 20;
            if (this.slideOffsetE < -20) {
               this.slideOffsetE = -20;
            }

            this.slideOffsetF += 15;
            if (this.slideOffsetF > 40) {
               this.slideOffsetF = 40;
               this.scrolling = false;
            }
         }

         // This runs in the same paint that ended the slide, so the offsets return to their start
         // values at once and the icons are drawn at rest.
         if (!this.scrolling) {
            this.slideOffsetA = -20;
            this.slideOffsetB = 40;
            this.slideOffsetC = -60;
            this.slideOffsetD = -30;
            this.slideOffsetE = 80;
            this.slideOffsetF = -20;
         }

         // Keeps a pressed arrow shown for three counted paints.
         if (this.rightArrowPressed || this.leftArrowPressed) {
            ++this.flashTimer;
         }

         if (this.flashTimer > 2) {
            this.leftArrowPressed = false;
            this.rightArrowPressed = false;
            this.flashTimer = 0;
         }
      }

      switch(state) {
      case 0:
         // State-0 pages wait for loadResources to finish; the confirm prompt after this block is
         // drawn either way.
         if (this.loaded) {
            switch(subState) {
            case 0: {
               // With arrowFrame 0 only the right-hand arrow (x 230) is drawn, with 1 only the
               // left-hand one (x 10), each switching image when pauseTicks is a multiple of 10.
               switch(arrowFrame) {
               case 0:
                  if (GameCanvas.pauseTicks % 10 == 0) {
                     g.drawImage(this.arrowImages[2], 230, 105, 24);
                  } else {
                     g.drawImage(this.arrowImages[3], 235, 105, 24);
                  }
                  break;
               case 1:
                  if (GameCanvas.pauseTicks % 10 == 0) {
                     g.drawImage(this.arrowImages[0], 10, 105, 20);
                  } else {
                     g.drawImage(this.arrowImages[1], 5, 105, 20);
                  }
                  break;
               default:
                  break;
               }

               int value = ActionData.instance.level;
               if (value / 10 != 0) {
                  ((TiledImage)null).draw(g, 145, 107, value / 10);
               }

               ((TiledImage)null).draw(g, 155, 107, value % 10);
               // Description of the character chosen by arrowFrame.
               GraphicsUtil.drawText(g, this.characterDescriptions[arrowFrame], 5, 160, -1, 0, 14, 6, GraphicsUtil.font);
               break;
            }
            case 1: {
               // Name and description come from the chosen slot only when needsRedraw is set; an
               // empty slot blanks them.
               if (this.needsRedraw) {
                  if (equipSlots[this.equipCursor] != null) {
                     this.nameText = equipSlots[this.equipCursor].getName();
                     this.descriptionText = equipSlots[this.equipCursor].getDescription();
                  } else {
                     this.pageCount = 0;
                     this.nameText = "";
                     this.descriptionText = "";
                  }

                  this.needsRedraw = false;
               }

               // Carousel: the chosen slot and its neighbours, wrapping among 0 to 2, are drawn at
               // their sliding offsets with the chosen one last; slot 3 is drawn at a fixed spot
               // only once the slide is over. With slot 3 chosen the three are drawn in a fixed
               // order.
               if (this.equipCursor < 3) {
                  drawItemIcon(g, this.equipCursor - 1 >= 0 ? this.equipCursor - 1 : 2, this.slideOffsetC + 90, this.slideOffsetD + 50);
                  drawItemIcon(g, this.equipCursor + 1 < 3 ? this.equipCursor + 1 : 0, this.slideOffsetE + 90, this.slideOffsetF + 50);
                  drawItemIcon(g, this.equipCursor, this.slideOffsetA + 90, this.slideOffsetB + 50);
                  if (!this.scrolling) {
                     drawItemIcon(g, 3, 101, 44);
                  }
               } else {
                  drawItemIcon(g, 1, this.slideOffsetC + 90, this.slideOffsetD + 50);
                  drawItemIcon(g, 0, this.slideOffsetE + 90, this.slideOffsetF + 50);
                  drawItemIcon(g, 2, this.slideOffsetA + 90, this.slideOffsetB + 50);
                  if (!this.scrolling) {
                     drawItemIcon(g, 3, 101, 44);
                  }
               }

               setDialogClip(g, 5, 10, 140, true);
               String[] labels = GameCanvas.instance.labels;
               int labelCount = 0;
               String name = this.nameText.trim();
               String description = this.descriptionText.trim();
               GraphicsUtil.drawText(g, name, 80, 150, 17, 16711935, GraphicsUtil.font);
               // The description starts at y 170 and wraps every fontSize (8) characters; the
               // returned y is where labels would follow.
               int curY = drawWrappedText(g, description, 25, 170, this.fontSize, -1, 20);
               int labelHeight = g.getFont().getHeight();

               for(int i = 0; i < labelCount; ++i) {
                  GraphicsUtil.drawText(g, labels[i], 20, curY, 20, 16746496, GraphicsUtil.font);
                  curY += labelHeight;
               }

               // The unequip prompt reuses the two-button frame, with labels at y 102 and 132 to
               // sit on the buttons at 95 and 125.
               if (this.itemPromptOpen) {
                  drawStripes(g, 17, 0, 0, 5, 20);
                  this.drawDialogFrame(g);
                  GraphicsUtil.drawText(g, this.yesLabel, 120, 102, 17, 0, -1, GraphicsUtil.font);
                  GraphicsUtil.drawText(g, this.noLabel, 120, 132, 17, 0, -1, GraphicsUtil.font);
                  GraphicsUtil.drawText(g, this.promptText, 120, 75, 17, -1, GraphicsUtil.font);
               }

               this.drawConfirmPrompt(g);
               break;
            }
            case 2: {
               setDialogClip(g, 7, 10, 90, false);
               if (!this.leftArrowPressed) {
                  g.drawImage(this.arrowImages[0], 25, 40, 20);
               } else {
                  g.drawImage(this.arrowImages[1], 25, 45, 20);
               }

               if (!this.rightArrowPressed) {
                  g.drawImage(this.arrowImages[2], 198, 40, 20);
               } else {
                  g.drawImage(this.arrowImages[3], 198, 45, 20);
               }

               // Neighbour labels wrap around the ends of menuLabels; with a single label all
               // three positions show it.
               int previous = this.selectedIndex - 1 >= 0 ? this.selectedIndex - 1 : this.menuLabels.length - 1;
               int next = this.selectedIndex + 1 < this.menuLabels.length ? this.selectedIndex + 1 : 0;
               GraphicsUtil.drawText(g, this.menuLabels[previous], 45, 20, 20, 0, -1, GraphicsUtil.font);
               GraphicsUtil.drawText(g, this.menuLabels[this.selectedIndex], 120, 65, 17, 0, -1, GraphicsUtil.highlightFont);
               GraphicsUtil.drawText(g, this.menuLabels[next], 196, 20, 24, 0, -1, GraphicsUtil.font);
               GraphicsUtil.drawText(g, this.helpTexts[this.selectedIndex], 25, 100, -1, this.scrollOffset, this.lineWidth, this.lineHeight, GraphicsUtil.font);
               GraphicsUtil.drawText(g, this.helpTexts[this.selectedIndex], 145, 98, 202, this.scrollOffset, this.textArea, this.lineWidth);
               this.drawConfirmPrompt(g);
               break;
            }
            case 3:
               setDialogClip(g, 1, 10, 250, false);
               if (!this.leftArrowPressed) {
                  g.drawImage(this.arrowImages[0], 10, 110, 6);
               } else {
                  g.drawImage(this.arrowImages[1], 10, 115, 6);
               }

               if (!this.rightArrowPressed) {
                  g.drawImage(this.arrowImages[2], 230, 110, 10);
               } else {
                  g.drawImage(this.arrowImages[3], 230, 115, 10);
               }

               this.drawConfirmPrompt(g);
               break;
            case 4:
               setDialogClip(g, 7, 10, 90, false);
               if (!this.leftArrowPressed) {
                  g.drawImage(this.arrowImages[0], 25, 50, 20);
               } else {
                  g.drawImage(this.arrowImages[1], 25, 55, 20);
               }

               if (!this.rightArrowPressed) {
                  g.drawImage(this.arrowImages[2], 198, 50, 20);
               } else {
                  g.drawImage(this.arrowImages[3], 198, 55, 20);
               }

               GraphicsUtil.drawText(g, GameCanvas.instance.nameText, 70, 50, 20, 0, -1, GraphicsUtil.font);
               drawWrappedText(g, GameCanvas.instance.talkText, 25, 120, this.lineWidth, -1, 20);
               this.drawConfirmPrompt(g);
               break;
            case 5: {
               // Bag grid: cell i is centred at x 41 + (i % 5) * 39 and y 72 + (i / 5) * 42, so
               // item 7 sits at (119, 114). Each icon comes from itemIcons by the item's icon
               // index, with its count near the lower right.
               g.drawImage(this.inventoryImage, 0, 0, 20);
               Vector items = GameCanvas.instance.bag;
               int size = items.size();

               for(int i = 0; i < size; ++i) {
                  Item item = (Item)items.elementAt(i);
                  int cellX = 41 + i % 5 * 39;
                  int cellY = 72 + i / 5 * 42;
                  g.drawImage(GameCanvas.instance.itemIcons[item.getIconIndex()], cellX, cellY, 3);
                  GraphicsUtil.drawText(g, item.count + "", cellX + 16, cellY + 16, 40, 0, -1, GraphicsUtil.font);
               }

               // The selection frame is drawn on the cursor cell even when it is past the last
               // item; name and description appear only for a real item.
               int cursorX = 41 + itemCursor % 5 * 39;
               int cursorY = 72 + itemCursor / 5 * 42;
               if (GameCanvas.pauseTicks % 10 == 0) {
                  g.drawImage(GameCanvas.instance.selectFrames[0], cursorX, cursorY, 3);
               } else {
                  g.drawImage(GameCanvas.instance.selectFrames[1], cursorX, cursorY, 3);
               }

               if (itemCursor < size) {
                  Item item = (Item)items.elementAt(itemCursor);
                  GraphicsUtil.drawText(g, item.getName(), 120, 200, 17, -1, 0, GraphicsUtil.font);
                  int descriptionY = 200 + GraphicsUtil.font.getHeight();
                  GraphicsUtil.drawText(g, item.getDescription(), 20, descriptionY, -1, 0, 9, 4, GraphicsUtil.font);
               }

               if (this.actionPending) {
                  drawStripes(g, 17, 0, 0, 5, 20);
                  this.drawDialogFrame(g);
                  GraphicsUtil.drawText(g, this.yesLabel, 120, 102, 17, 0, -1, GraphicsUtil.font);
                  GraphicsUtil.drawText(g, this.noLabel, 120, 132, 17, 0, -1, GraphicsUtil.font);
                  GraphicsUtil.drawText(g, this.promptText, 120, 75, 17, -1, GraphicsUtil.font);
               }

               this.drawConfirmPrompt(g);
               break;
            }
            case 6:
               g.drawImage(this.systemImage, 0, 0, 20);
               // The highlight image alternates with blinkFrame at the y for mainCursor.
               g.drawImage(GameCanvas.selectImages[this.blinkFrame], 120, menuYPositions[this.mainCursor], 17);
               switch(this.dialogState) {
               case 0:
                  // The main list's confirm question depends on the row: return to game for row 0,
                  // return to title for row 4.
                  if (this.mainCursor == 0) {
                     this.messageText = "返回游戏吗？";
                  } else if (this.mainCursor == 4) {
                     this.messageText = "返回主菜单吗？";
                  }
                  break;
               case 2:
               case 3: {
                  drawStripes(g, 17, 0, 0, 5, 20);
                  int cursor = this.subCursor;
                  g.drawImage(this.dialogImage, 120, 55, 17);
                  g.setClip(55, 90, 130, 127);
                  g.drawImage(this.dialogImage, 120, 85, 17);
                  g.setClip(0, 0, 240, 320);
                  g.drawImage(this.buttonImage, 120, 70, 17);
                  g.drawImage(this.buttonImage, 120, 105, 17);
                  g.drawImage(this.buttonImage, 120, 140, 17);
                  g.drawImage(this.buttonImage, 120, 175, 17);
                  // The highlight and pulse follow subCursor in 35-pixel steps, matching the four
                  // buttons at 70, 105, 140 and 175.
                  g.drawImage(this.buttonSelectedImage, 120, 70 + cursor * 35, 17);
                  this.drawButton(g, 80, 72 + cursor * 35, 85, 25, this.zoomStep / 5, 20);
                  GraphicsUtil.drawText(g, "进度一", 120, 75, 17, 0, -1, GraphicsUtil.font);
                  GraphicsUtil.drawText(g, "进度二", 120, 110, 17, 0, -1, GraphicsUtil.font);
                  GraphicsUtil.drawText(g, "进度三", 120, 145, 17, 0, -1, GraphicsUtil.font);
                  GraphicsUtil.drawText(g, "返回", 120, 180, 17, 0, -1, GraphicsUtil.font);
                  break;
               }
               case 4:
               case 5:
                  // The same frame serves save and load; only the question changes with
                  // dialogState.
                  if (this.dialogState == 5) {
                     this.messageText = "读取进度吗？";
                  } else {
                     this.messageText = "保存进度吗？";
                  }

                  drawStripes(g, 17, 0, 0, 5, 20);
                  g.drawImage(this.dialogImage, 120, 55, 17);
                  g.drawImage(this.buttonImage, 120, 95, 17);
                  g.drawImage(this.buttonImage, 120, 125, 17);
                  g.drawImage(this.buttonSelectedImage, 120, 95 + this.selectedIndex * 30, 17);
                  this.drawButton(g, 80, 98 + this.selectedIndex * 30, 85, 25, this.zoomStep / 5, 20);
                  GraphicsUtil.drawText(g, "是", 120, 102, 17, 0, -1, GraphicsUtil.font);
                  GraphicsUtil.drawText(g, "否", 120, 132, 17, 0, -1, GraphicsUtil.font);
                  GraphicsUtil.drawText(g, this.messageText, 120, 75, 17, -1, GraphicsUtil.font);
                  break;
               case 6:
                  drawStripes(g, 17, 0, 0, 5, 20);
                  this.drawMenuChoices(g);
                  break;
               case 7:
                  drawStripes(g, 17, 0, 0, 5, 20);
                  g.drawImage(this.dialogImage, 120, 55, 17);
                  g.drawImage(this.buttonImage, 120, 95, 17);
                  g.drawImage(this.buttonSelectedImage, 120, 95, 17);
                  GraphicsUtil.drawText(g, "保存成功!~", 120, 85, 33, -1, GraphicsUtil.font);
                  GraphicsUtil.drawText(g, "确定", 120, 102, 17, 0, -1, GraphicsUtil.font);
                  break;
               case 8:
                  g.drawImage(this.dialogImage, 120, 55, 17);
                  g.drawImage(this.buttonImage, 120, 95, 17);
                  g.drawImage(this.buttonSelectedImage, 120, 95, 17);
                  GraphicsUtil.drawText(g, "读取失败!~", 120, 85, 33, -1, GraphicsUtil.font);
                  GraphicsUtil.drawText(g, "返回", 120, 102, 17, 0, -1, GraphicsUtil.font);
                  break;
               default:
                  break;
               }

               this.drawConfirmPrompt(g);
               break;
            case 7:
               // Cell 5 shows the shared last description; cells 0 to 4 show entry heroType*5 +
               // cell, so heroType 1 with cell 3 shows entry 8.
               if (this.skillCursor == 5) {
                  this.descriptionText = this.skillDescriptions[this.skillDescriptions.length - 1];
               } else {
                  this.descriptionText = this.skillDescriptions[ActionData.instance.heroType * 5 + this.skillCursor];
               }

               setDialogClip(g, 5, 10, 130, true);
               GraphicsUtil.drawText(g, this.nameText, 60, 140, 20, 16711935, GraphicsUtil.font);
               drawWrappedText(g, this.descriptionText, 25, 160, this.fontSize, -1, 20);
               // The selection frame switches between the two frames with iconFrame, placed from
               // posX and posY.
               g.drawImage(GameCanvas.instance.selectFrames[this.iconFrame], this.posX + 40, this.posY + 17, 20);
               // The unavailable and use-prompt dialogs return early, so the skill menu and slot
               // list are not drawn under them.
               if (this.skillUnavailable) {
                  drawStripes(g, 17, 0, 0, 5, 20);
                  g.drawImage(this.dialogImage, 120, 55, 17);
                  g.drawImage(this.buttonImage, 120, 105, 17);
                  g.drawImage(this.buttonSelectedImage, 120, 105, 17);
                  this.drawButton(g, 80, 98, 95, 25, this.zoomStep / 5, 20);
                  GraphicsUtil.drawText(g, "返回游戏", 120, 112, 17, 0, -1, GraphicsUtil.font);
                  GraphicsUtil.drawText(g, "技能不可用!~", 120, 75, 17, 0, -1, GraphicsUtil.font);
                  return;
               }

               if (this.actionPending) {
                  drawStripes(g, 17, 0, 0, 5, 20);
                  this.drawDialogFrame(g);
                  GraphicsUtil.drawText(g, this.yesLabel, 120, 102, 17, 0, -1, GraphicsUtil.font);
                  GraphicsUtil.drawText(g, this.noLabel, 120, 132, 17, 0, -1, GraphicsUtil.font);
                  GraphicsUtil.drawText(g, this.promptText, 120, 75, 17, -1, GraphicsUtil.font);
                  return;
               }

               if (this.skillMenuOpen) {
                  drawStripes(g, 17, 0, 0, 5, 20);
                  g.drawImage(this.dialogImage, 120, 55, 17);
                  g.drawImage(this.buttonImage, 120, 95, 17);
                  g.drawImage(this.buttonSelectedImage, 120, 95, 17);
                  this.drawButton(g, 80, 98, 85, 25, this.zoomStep / 5, 20);
                  GraphicsUtil.drawText(g, "设置", 120, 102, 17, 0, -1, GraphicsUtil.font);
               }

               // Binding mode lists the seven key labels down the right side, 22 pixels apart;
               // empty slots (type half -1) go through a different drawText call.
               if (this.slotAssignMode) {
                  for(int i = 0; i < 7; ++i) {
                     if (skillSlotMap[i << 1] == -1) {
                        GraphicsUtil.drawText(g, this.keyLabels[i], 180, 85 + i * 22, 20, -1, GraphicsUtil.font);
                     } else {
                        GraphicsUtil.drawText(g, this.keyLabels[i], 180, 85 + i * 22, 20, 0, -1, GraphicsUtil.font);
                     }
                  }
               }
               break;
            default:
               break;
            }
         }

         // The confirm prompt is drawn last so it covers the page.
         this.drawConfirmPrompt(g);
         return;
      case 1:
         switch(subState) {
         case 0:
            this.drawMainMenu(g);
            return;
         // Load page: the title list is drawn dimmed by stripes, with the failure dialog on top
         // when set.
         case 2:
            g.setClip(0, 0, 240, 320);
            this.drawMainMenu(g);
            drawStripes(g, 17, 0, 0, 4, 20);
            if (this.loadFailed) {
               drawStripes(g, 17, 0, 0, 5, 20);
               g.drawImage(this.dialogImage, 120, 55, 17);
               g.drawImage(this.buttonImage, 120, 95, 17);
               g.drawImage(this.buttonSelectedImage, 120, 95, 17);
               GraphicsUtil.drawText(g, "读取失败!~", 120, 85, 33, -1, GraphicsUtil.font);
               GraphicsUtil.drawText(g, "返回", 120, 102, 17, 0, -1, GraphicsUtil.font);
               return;
            }
            break;
         // Settings reuse drawMenuChoices, whose first two rows are the texts refreshSettingsText
         // and toggleSetting build.
         case 3:
            g.setClip(0, 0, 240, 320);
            this.drawMainMenu(g);
            drawStripes(g, 17, 0, 0, 4, 20);
            this.drawMenuChoices(g);
            return;
         // Help: the title label, then the help text from scrollOffset onward.
         case 4: {
            GraphicsUtil.fillRect(g, 0, 0, 240, 320, 0);
            int titleHeight = GraphicsUtil.font.getHeight() + 5;
            GraphicsUtil.drawText(g, this.menuLabels[0], 120, 0, 17, 0, -1, GraphicsUtil.font);
            int textY = titleHeight + 10;
            GraphicsUtil.drawText(g, this.helpTexts[0], 5, textY, -1, this.scrollOffset, this.lineWidth, this.lineHeight, GraphicsUtil.font);
            GraphicsUtil.drawText(g, this.helpTexts[0], 230, textY, 265 - textY, this.scrollOffset, this.textArea, this.lineWidth);
            GraphicsUtil.drawText(g, "返回", 238, 318, 40, -1, GraphicsUtil.font);
            return;
         }
         // About: lines are spaced by the small font's height plus 10, starting at y 40.
         case 5: {
            GraphicsUtil.fillRect(g, 0, 0, 240, 320, 0);
            int lineSpacing = GraphicsUtil.smallFont.getHeight() + 10;
            int curY = 40;
            GraphicsUtil.drawText(g, "关  于", 120, 10, 17, 0, -1, GraphicsUtil.titleFont);

            for(int i = 0; i < this.aboutTexts.length; ++i) {
               GraphicsUtil.drawText(g, this.aboutTexts[i], 120, curY, 17, 0, -1, GraphicsUtil.smallFont);
               curY += lineSpacing;
            }

            GraphicsUtil.drawText(g, "返回", 237, 317, 72, -1, GraphicsUtil.font);
            break;
         }
         default:
            break;
         }

         return;
      // Seven-line list: the highlight moves 25 pixels per row from y 82, and the confirm dialog
      // replaces it while open.
      case 2:
         setDialogClip(g, 8, 5, 50, false);
         g.drawImage(this.arrowImages[0], 70, 50, 20);
         g.drawImage(this.arrowImages[2], 70, 280, 20);
         g.drawString(this.line1Text, 65, 85, 20);
         g.drawString(this.line2Text, 65, 110, 20);
         g.drawString(this.line3Text, 65, 135, 20);
         g.drawString(this.line4Text, 65, 160, 20);
         g.drawString(this.line5Text, 65, 185, 20);
         g.drawString(this.line6Text, 65, 210, 20);
         g.drawString(this.line7Text, 65, 235, 20);
         if (!this.confirming) {
            this.drawButton(g, 40, 82 + this.menuCursor * 25, 85, 25, this.zoomStep / 5, 20);
         }

         if (this.confirming) {
            drawStripes(g, 17, 0, 0, 5, 20);
            this.drawDialogFrame(g);
            GraphicsUtil.drawText(g, "返回游戏", 120, 102, 17, 0, -1, GraphicsUtil.font);
            GraphicsUtil.drawText(g, "我点错了", 120, 132, 17, 0, -1, GraphicsUtil.font);
            GraphicsUtil.drawText(g, "返回游戏吗？", 120, 75, 17, -1, GraphicsUtil.font);
            return;
         }
         break;
      // Shop: paint copies titleText into descriptionText and subtitleText into nameText on every
      // frame, which decides whether fire can open a purchase.
      case 3:
         this.descriptionText = this.titleText;
         this.nameText = this.subtitleText;
         if (!this.confirming) {
            // The shop view scrolls between posX 0 and 134. blinkToggle remembers which end was
            // reached last, so the arrow at that end blinks and the other arrow is drawn still.
            if (this.posX == 134) {
               this.blinkToggle = true;
            }

            if (this.posX == 0) {
               this.blinkToggle = false;
            }

            if (this.blinkToggle && this.posX == 134) {
               if (GameCanvas.pauseTicks % 5 == 0) {
                  g.drawImage(this.arrowImages[2], 215, 75, 20);
               } else {
                  g.drawImage(this.arrowImages[3], 222, 75, 20);
               }
            }

            if (!this.blinkToggle && this.posX == 0) {
               if (GameCanvas.pauseTicks % 5 == 0) {
                  g.drawImage(this.arrowImages[0], 10, 75, 20);
               } else {
                  g.drawImage(this.arrowImages[1], 3, 75, 20);
               }
            }

            if (this.posX != 0) {
               g.drawImage(this.arrowImages[0], 10, 75, 20);
            }

            if (this.posX != 134) {
               g.drawImage(this.arrowImages[2], 215, 75, 20);
            }
         }

         // The money and bag-full dialogs return early and cover everything else; the return
         // confirm and the purchase prompt may then both be drawn.
         if (!this.affordable) {
            drawStripes(g, 17, 0, 0, 5, 20);
            g.drawImage(this.dialogImage, 120, 55, 17);
            g.drawImage(this.buttonImage, 120, 105, 17);
            g.drawImage(this.buttonSelectedImage, 120, 105, 17);
            this.drawButton(g, 80, 98, 95, 25, this.zoomStep / 5, 20);
            GraphicsUtil.drawText(g, "返回游戏", 120, 112, 17, 0, -1, GraphicsUtil.font);
            GraphicsUtil.drawText(g, "金钱不够!~", 120, 75, 17, 0, -1, GraphicsUtil.font);
            return;
         }

         if (!this.bagNotFull) {
            drawStripes(g, 17, 0, 0, 5, 20);
            g.drawImage(this.dialogImage, 120, 55, 17);
            g.drawImage(this.buttonImage, 120, 105, 17);
            g.drawImage(this.buttonSelectedImage, 120, 105, 17);
            this.drawButton(g, 80, 98, 95, 25, this.zoomStep / 5, 20);
            GraphicsUtil.drawText(g, "返回游戏", 120, 112, 17, 0, -1, GraphicsUtil.font);
            GraphicsUtil.drawText(g, "背包已满!~", 120, 75, 17, 0, -1, GraphicsUtil.font);
            return;
         }

         if (this.confirming) {
            drawStripes(g, 17, 0, 0, 5, 20);
            this.drawDialogFrame(g);
            GraphicsUtil.drawText(g, "返回游戏", 120, 102, 17, 0, -1, GraphicsUtil.font);
            GraphicsUtil.drawText(g, "我点错了", 120, 132, 17, 0, -1, GraphicsUtil.font);
            GraphicsUtil.drawText(g, "返回游戏吗？", 120, 75, 17, -1, GraphicsUtil.font);
         }

         if (this.purchaseOpen) {
            drawStripes(g, 17, 0, 0, 5, 20);
            this.drawDialogFrame(g);
            GraphicsUtil.drawText(g, "确定购买", 120, 102, 17, 0, -1, GraphicsUtil.font);
            GraphicsUtil.drawText(g, "我点错了", 120, 132, 17, 0, -1, GraphicsUtil.font);
            GraphicsUtil.drawText(g, "购买道具吗？", 120, 75, 17, -1, GraphicsUtil.font);
         }
         break;
      default:
         break;
      }
   }

   /**
    * Images for the title menu, including its background; arrows are reloaded on every call, the
    * rest only when missing.
    */
   private void loadBaseImages() {
      for(int i = 0; i < 4; ++i) {
         this.arrowImages[i] = GameCanvas.loadImage("/res/arrow" + (i + 1) + ".png");
      }

      if (this.dialogImage == null) {
         this.dialogImage = GameCanvas.loadImage("/res/dialog1.png");
      }

      if (this.backgroundImage == null) {
         this.backgroundImage = GameCanvas.loadImage("/res/back1.png");
      }

      if (this.buttonImage == null) {
         this.buttonImage = GameCanvas.loadImage("/res/button_unselected.png");
      }

      if (this.buttonSelectedImage == null) {
         this.buttonSelectedImage = GameCanvas.loadImage("/res/button_selected.png");
      }

      if (GameCanvas.instance.transBlack == null) {
         GameCanvas.instance.transBlack = GameCanvas.loadImage("/res/trans_blask.png");
      }

      if (this.numberImage == null) {
         this.numberImage = GameCanvas.loadImage("/text/num.png");
      }

   }

   /**
    * Images for the seven-line list: dialog, buttons and arrows.
    */
   private void loadMenuImages() {
      if (GameCanvas.instance.transBlack == null) {
         GameCanvas.instance.transBlack = GameCanvas.loadImage("/res/trans_blask.png");
      }

      if (this.dialogImage == null) {
         this.dialogImage = GameCanvas.loadImage("/res/dialog1.png");
      }

      if (this.buttonImage == null) {
         this.buttonImage = GameCanvas.loadImage("/res/button_unselected.png");
      }

      if (this.buttonSelectedImage == null) {
         this.buttonSelectedImage = GameCanvas.loadImage("/res/button_selected.png");
      }

      for(int i = 0; i < 4; ++i) {
         this.arrowImages[i] = GameCanvas.loadImage("/res/arrow" + (i + 1) + ".png");
      }

   }

   /**
    * Images for the shop, plus the selection frames and item icons shared through
    * GameCanvas.instance.
    */
   private void loadAllImages() {
      if (GameCanvas.instance.transBlack == null) {
         GameCanvas.instance.transBlack = GameCanvas.loadImage("/res/trans_blask.png");
      }

      if (this.dialogImage == null) {
         this.dialogImage = GameCanvas.loadImage("/res/dialog1.png");
      }

      if (this.buttonImage == null) {
         this.buttonImage = GameCanvas.loadImage("/res/button_unselected.png");
      }

      if (this.buttonSelectedImage == null) {
         this.buttonSelectedImage = GameCanvas.loadImage("/res/button_selected.png");
      }

      for(int i = 0; i < 4; ++i) {
         this.arrowImages[i] = GameCanvas.loadImage("/res/arrow" + (i + 1) + ".png");
      }

      if (GameCanvas.instance.selectFrames == null) {
         GameCanvas.instance.selectFrames = new Image[2];

         for(int i = 1; i <= 2; ++i) {
            this.textBuffer.append("/res/hight");
            this.textBuffer.append(i);
            this.textBuffer.append(".png");
            GameCanvas.instance.selectFrames[i - 1] = GameCanvas.loadImage("/res/hight" + i + ".png");
            this.clearTextBuffer();
         }
      }

      if (GameCanvas.instance.itemIcons == null) {
         GameCanvas.instance.itemIcons = new Image[3];

         for(int i = 0; i < GameCanvas.instance.itemIcons.length; ++i) {
            this.textBuffer.append("/item/");
            this.textBuffer.append(i);
            this.textBuffer.append(".png");
            GameCanvas.instance.itemIcons[i] = GameCanvas.loadImage(this.textBuffer.toString());
            this.clearTextBuffer();
         }
      }

   }

   /**
    * Drops this screen's images and also the shared transBlack, selection frames and item icons,
    * so a load method must run again before anything draws them; MIDP's Graphics.drawImage throws
    * NullPointerException on a null image.
    */
   public final void releaseImages() {
      this.buttonImage = null;
      this.buttonSelectedImage = null;
      this.dialogImage = null;
      this.inventoryImage = null;
      this.systemImage = null;
      this.numberImage = null;
      this.backgroundImage = null;
      if (this.arrowImages != null) {
         for(int i = 0; i < this.arrowImages.length; ++i) {
            this.arrowImages[i] = null;
         }
      }

      GameCanvas.instance.transBlack = null;
      if (GameCanvas.instance.selectFrames != null) {
         for(int i = 0; i < GameCanvas.instance.selectFrames.length; ++i) {
            GameCanvas.instance.selectFrames[i] = null;
         }

         GameCanvas.instance.selectFrames = null;
      }

      if (GameCanvas.instance.itemIcons != null) {
         for(int i = 0; i < GameCanvas.instance.itemIcons.length; ++i) {
            GameCanvas.instance.itemIcons[i] = null;
         }

         GameCanvas.instance.itemIcons = null;
      }

   }

   /**
    * An empty slot draws nothing. The item's icon index is used as the index into itemIcons, so
    * it must fall inside that array.
    */
   private static void drawItemIcon(Graphics g, int index, int x, int y) {
      if (equipSlots[index] != null) {
         g.drawImage(GameCanvas.instance.itemIcons[equipSlots[index].getIconIndex()], x + 4, y + 3, 20);
      }

   }

   private static int drawWrappedText(Graphics g, String text, int x, int y, int lineSize, int color, int anchor) {
      String str = text.trim();
      g.setFont(GraphicsUtil.font);
      g.setClip(0, 0, 240, 320);
      int size = g.getFont().getHeight();
      // Whole lines first; any remainder becomes one shorter extra line.
      int totalLines = str.length() / lineSize;

      int i;
      for(i = 0; i < totalLines; ++i) {
         GraphicsUtil.drawText(g, str.substring(i * lineSize, lineSize + lineSize * i), x, y + i * size, 20, -1, GraphicsUtil.font);
      }

      if (str.length() % lineSize != 0) {
         GraphicsUtil.drawText(g, str.substring(i * lineSize, str.length()), x, y + i * size, 20, -1, GraphicsUtil.font);
         ++i;
      }

      return y + i * size;
   }

   /**
    * Two-button dialog frame with the upper button at y 95 and the lower one at 125; the highlight
    * and pulse follow focusArea, and callers draw the labels.
    */
   private void drawDialogFrame(Graphics g) {
      g.drawImage(this.dialogImage, 120, 55, 17);
      g.drawImage(this.buttonImage, 120, 95, 17);
      g.drawImage(this.buttonImage, 120, 125, 17);
      g.drawImage(this.buttonSelectedImage, 120, 95 + this.focusArea * 30, 17);
      this.drawButton(g, 80, 98 + this.focusArea * 30, 85, 25, this.zoomStep / 5, 20);
   }

   /**
    * Leaves the clip at the full 240-by-320 screen, or when split at the 40-pixel column starting
    * at x + 120; style and y do not change it.
    */
   private static void setDialogClip(Graphics g, int style, int x, int y, boolean split) {
      if (split) {
         g.setClip(x, 0, 120, 320);
      } else {
         g.setClip(0, 0, 240, 320);
      }

      if (split) {
         g.setClip(x + 120, 0, 40, 320);
      }

   }

   /**
    * Dims the screen with 17 bands, each 24 pixels tall, starting at y: 408 pixels, more than the
    * 320-pixel height. Each band shows the 24-pixel strip of transBlack at offset row*24, so row
    * picks which strip is tiled; count and x do not change it. The clip is reset to full screen
    * afterwards.
    */
   private static void drawStripes(Graphics g, int count, int x, int y, int row, int anchor) {
      for(int i = 0; i < 17; ++i) {
         g.setClip(0, y, 240, 24);
         g.drawImage(GameCanvas.instance.transBlack, 0, y - row * 24, 20);
         y += 24;
      }

      g.setClip(0, 0, 240, 320);
   }

   /**
    * Fills the button rectangle with the transBlack strip at quality*20, then steps the zoomStep
    * pulse by one; each call steps it once, so a frame that draws the dialog twice pulses twice as
    * fast.
    */
   private void drawButton(Graphics g, int x, int y, int w, int h, int quality, int anchor) {
      g.setClip(x, y, w, h);
      g.drawImage(GameCanvas.instance.transBlack, x, y - quality * 20, 20);
      g.setClip(0, 0, 240, 320);
      // pulse the highlight between 0 and 20
      if (this.zoomGrowing) {
         ++this.zoomStep;
         if (this.zoomStep > 20) {
            this.zoomGrowing = false;
         }
      } else {
         --this.zoomStep;
         if (this.zoomStep < 0) {
            this.zoomGrowing = true;
         }
      }

   }

   /**
    * Draws the yes/no dialog with messageText as the question whenever confirming is set.
    */
   private void drawConfirmPrompt(Graphics g) {
      if (this.confirming) {
         drawStripes(g, 17, 0, 0, 5, 20);
         this.drawDialogFrame(g);
         GraphicsUtil.drawText(g, "是", 120, 102, 17, 0, -1, GraphicsUtil.font);
         GraphicsUtil.drawText(g, "否", 120, 132, 17, 0, -1, GraphicsUtil.font);
         GraphicsUtil.drawText(g, this.messageText, 120, 75, 17, -1, GraphicsUtil.font);
      }

   }

   /**
    * Three-row choice dialog: the frame image is drawn again inside a clip to extend it downward,
    * then three buttons at y 50, 85 and 120 with the highlight at 50 + selectedIndex*35, and rows
    * showing messageText, descriptionText and back.
    */
   private final void drawMenuChoices(Graphics g) {
      g.drawImage(this.dialogImage, 120, 35, 17);
      g.setClip(120 - (this.dialogImage.getWidth() >> 1), 90, this.dialogImage.getWidth(), 127);
      g.drawImage(this.dialogImage, 120, 65, 17);
      g.setClip(0, 0, 240, 320);
      g.drawImage(this.buttonImage, 120, 50, 17);
      g.drawImage(this.buttonImage, 120, 85, 17);
      g.drawImage(this.buttonImage, 120, 120, 17);
      g.drawImage(this.buttonSelectedImage, 120, 50 + this.selectedIndex * 35, 17);
      g.setClip(0, 0, 240, 320);
      GraphicsUtil.drawText(g, this.messageText, 120, 55, 17, 0, -1, GraphicsUtil.font);
      GraphicsUtil.drawText(g, this.descriptionText, 120, 90, 17, 0, -1, GraphicsUtil.font);
      GraphicsUtil.drawText(g, "返回", 120, 125, 17, 0, -1, GraphicsUtil.font);
   }

   /**
    * Title list: buttons stacked from y 87, one selected-button height apart, with text lowered by
    * half the gap between button and font heights, so a 30-pixel button and a 16-pixel font give
    * an offset of 7. Entry 5 is drawn with different colour arguments.
    */
   private final void drawMainMenu(Graphics g) {
      g.drawImage(this.backgroundImage, 0, 0, 0);
      int y = 87;
      int step = this.buttonSelectedImage.getHeight();
      int textOffset = this.buttonImage.getHeight() - GraphicsUtil.font.getHeight() >> 1;

      for(int i = 0; i < mainMenuItems.length; ++i) {
         if (i == this.mainMenuIndex) {
            g.drawImage(this.buttonSelectedImage, 120, y, 17);
         } else {
            g.drawImage(this.buttonImage, 120, y, 17);
         }

         if (i == 5) {
            GraphicsUtil.drawText(g, mainMenuItems[i], 120, y + textOffset, 17, 16711680, -1, GraphicsUtil.font);
         } else {
            GraphicsUtil.drawText(g, mainMenuItems[i], 120, y + textOffset, 17, -1, 0, GraphicsUtil.font);
         }

         y += step;
      }

   }

   private static final void clearBuffer(StringBuffer buffer) {
      buffer.delete(0, buffer.length());
   }

   /**
    * Builds the sound line into messageText and the combo line into descriptionText from the
    * current flags; it expects textBuffer to be empty on entry and leaves it empty.
    */
   private final void refreshSettingsText() {
      this.textBuffer.append("声音:");
      if (GameCanvas.musicEnabled) {
         this.textBuffer.append("开");
      } else {
         this.textBuffer.append("关");
      }

      this.messageText = this.textBuffer.toString();
      clearBuffer(this.textBuffer);
      this.textBuffer.append("连击数:");
      if (comboEnabled) {
         this.textBuffer.append("开");
      } else {
         this.textBuffer.append("关");
      }

      this.descriptionText = this.textBuffer.toString();
      clearBuffer(this.textBuffer);
   }

   /**
    * Flips one setting and rebuilds only its line: 0 flips both musicOnDefault and musicEnabled,
    * then resumes or pauses music to match; 1 flips comboEnabled. Other indexes do nothing.
    */
   private final void toggleSetting(int index) {
      switch(index) {
      case 0:
         GameCanvas.instance.musicOnDefault = !GameCanvas.instance.musicOnDefault;
         GameCanvas.musicEnabled = !GameCanvas.musicEnabled;
         this.textBuffer.append("声音:");
         if (GameCanvas.musicEnabled) {
            this.textBuffer.append("开");
         } else {
            this.textBuffer.append("关");
         }

         if (GameCanvas.musicEnabled) {
            GameCanvas.instance.resumeMusic();
         } else {
            GameCanvas.instance.pauseMusic();
         }

         this.messageText = this.textBuffer.toString();
         clearBuffer(this.textBuffer);
         return;
      case 1:
         comboEnabled = !comboEnabled;
         this.textBuffer.append("连击数:");
         if (comboEnabled) {
            this.textBuffer.append("开");
         } else {
            this.textBuffer.append("关");
         }

         this.descriptionText = this.textBuffer.toString();
         clearBuffer(this.textBuffer);
         break;
      default:
         break;
      }

   }

   /**
    * Rebuilds all seven slot icons from skillSlotMap. Empty slots get null; item slots load the
    * icon named by the itemId of the bag entry at the index half; skill slots load the hero's icon
    * for that skill, or a shared one for skill 5, and record the slot in slotItemIndex.
    */
   public static final void refreshSlotImages() {
      StringBuffer buffer = new StringBuffer();

      for(int i = 0; i < slotImages.length; ++i) {
         // Pair start for key slot i: slot 3 uses entries 6 and 7.
         int slot = i << 1;
         if (skillSlotMap[slot] != -1) {
            // entry type: 0 = item, 1 = skill
            switch(skillSlotMap[slot]) {
            case 0:
               buffer.append("/item/");
               // The index half of an item pair must be a valid position in bag when this
               // runs.
               buffer.append(((Item)GameCanvas.instance.bag.elementAt(skillSlotMap[slot + 1])).itemId);
               buffer.append(".png");
               slotImages[slotOrder[i]] = GameCanvas.loadImage(buffer.toString());
               clearBuffer(buffer);
               break;
            case 1:
               switch(ActionData.instance.heroType) {
               case 0:
                  buffer.append("/skill/jiashi/");
                  break;
               case 1:
                  buffer.append("/skill/yiren/");
                  break;
               case 2:
                  buffer.append("/skill/daoshi/");
                  break;
               default:
                  break;
               }

               if (skillSlotMap[slot + 1] == 5) {
                  slotImages[slotOrder[i]] = GameCanvas.loadImage("/skill/5.png");
               } else {
                  // Example: heroType 1 with skill 2 on slot 3 loads /skill/yiren/2.png into
                  // slotImages[4].
                  slotImages[slotOrder[i]] = GameCanvas.loadImage(buffer.toString() + skillSlotMap[slot + 1] + ".png");
               }

               clearBuffer(buffer);
               // Keeps the reverse table in step; entries for skills found in no slot are left as
               // they were.
               slotItemIndex[skillSlotMap[slot + 1]] = (byte)i;
               break;
            default:
               break;
            }
         } else {
            slotImages[slotOrder[i]] = null;
         }
      }

   }

   /**
    * Calls GameCanvas.instance.loadGame and, on success, sets the static state to 99; on failure
    * state is unchanged.
    */
   private static boolean tryEnterGame() {
      if (GameCanvas.instance.loadGame()) {
         state = 99;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Empties the scratch buffer after each path the loaders build in it.
    */
   private final void clearTextBuffer() {
      this.textBuffer.delete(0, this.textBuffer.length());
   }

   static {
      // Static defaults shared by every GameScreen. All seven slot pairs and all skill bindings
      // start empty (-1), and sound and combo start enabled.
      nextState = 0;
      itemCursor = 0;
      // Four equipment slots, all empty at start.
      equipSlots = new Item[4];
      skillSlotMap = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
      slotItemIndex = new byte[]{-1, -1, -1, -1, -1, -1};
      slotImages = new Image[7];
      soundEnabled = true;
      comboEnabled = true;
   }
}
