import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game itself: the field, messages, scripts, battles' glue, save and load.
 */
public class GameScreen implements Screen {

    // ==== Screens, messages and text (issue: build and menu) ====

    static Image attackImage;
    static MusicPlayer audioPlayer;
    static GameCanvas canvas;
    static int currentScreen;
    static boolean fadeMax;
    static int globalTick;
    static int lastState;
    static Image lineArrowImage;
    static Image lrArrowImage;
    static boolean musicOn;
    static String openSubmenu;
    static boolean play;
    static Random random;
    static int screenState;
    static int submenuReturnIndex;

    static {
        random = new Random();
        actionLog = new Vector();
        lineArrowImage = DrawUtil.loadImage(null, "/ui/linearrow.png");
        lrArrowImage = DrawUtil.loadImage(null, "/ui/lrarrow.png");
        attackImage = DrawUtil.loadImage(null, "/ui/pointer.png");
        borderImage = DrawUtil.loadImage(null, "/ui/digits.png");
    }

    /** The field, a script running, the field menu, a battle, the bag, a mini-game. */
    static final int FIELD = 1, SCRIPT = 3, FIELD_MENU = 12, BATTLE = 16, BAG = 20, MINI_GAME = 30;

    GameScreen(GameCanvas canvas, boolean newGame) {
        GameScreen.canvas = canvas;
        if(newGame) {
            this.startNewGame();
        }
    }

    public void onEnter() {
    }

    public void onExit() {
    }

    public void onHide() {
    }

    public void update() {
        if(++globalTick > 1000) {
            globalTick = 0;
        }
        switch(screenState) {
        case 7:
            updateText();
            break;
        case 8:
            checkKeysDone();
            break;
        case BATTLE:
        case 17:
        case 18:
        case 19:
        case 88:
            this.updateBattle();
            break;
        case BAG:
            this.updateBag();
            break;
        case MINI_GAME:
            this.updateMiniGame();
            break;
        case 72:
            this.updateWorldMap();
            break;
        case 80:
            break;
        default:
            this.updateField();
        }
    }

    public void paint(Graphics g) {
        int state = screenState == 7 || screenState == 8 ? lastState : screenState;
        switch(state) {
        case BATTLE:
        case 17:
        case 18:
        case 19:
        case 88:
            this.paintBattle(g);
            break;
        case BAG:
            this.paintBag(g);
            break;
        case MINI_GAME:
            this.paintMiniGame(g);
            break;
        case 72:
            this.paintWorldMap(g);
            break;
        case 80:
            if(MapScreen.instance != null) this.paintWorldMap(g); else
            this.paintField(g);
            MenuScreen.drawSoundSettings(g);
            break;
        default:
            this.paintField(g);
        }
        if(screenState == 7 || screenState == 8) {
            drawMessage(g);
        }
        this.drawQueuedMessage(g);
    }

    public void handleKey(int key) {
        switch(screenState) {
        case 7:
            keyText(key);
            break;
        case 8:
            MenuScreen.getInstance(canvas).handleKey(key);
            break;
        case BATTLE:
        case 17:
        case 18:
        case 19:
        case 88:
            this.keyBattle(key);
            break;
        case BAG:
            this.keyBag(key);
            break;
        case MINI_GAME:
            this.keyMiniGame(key);
            break;
        case 72:
            this.keyWorldMap(key);
            break;
        case 80:
            MenuScreen.handleSettingsKey(key);
            break;
        default:
            this.keyField(key);
        }
    }

    public void keyReleased(int key) {
        this.keyReleasedField(key);
    }

    public void release() {
    }

    /**
     * A filled panel: fill colour (r, g, b), then a frame colour whose -1 parts take the fill's,
     * the frame's thickness, the inset of the inner line, and whether that line is drawn.
     */
    static void drawPanel(Graphics g, int x, int y, int w, int h, int r, int gr, int b, int r2, int g2, int b2, int border, int inset, boolean inner) {
        int saved = g.getColor();
        g.setColor(r, gr, b);
        g.fillRect(x, y, w, h);
        g.setColor(r2 < 0 ? r : r2, g2 < 0 ? gr : g2, b2 < 0 ? b : b2);
        for(int i = 0; i < border; ++i) {
            g.drawRect(x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i);
        }
        if(inner) {
            int d = border + inset;
            g.drawRect(x + d, y + d, w - 1 - 2 * d, h - 1 - 2 * d);
        }
        g.setColor(saved);
    }

    /**
     * Marks the soft keys: a small triangle in each bottom corner that is asked for.
     */
    static void drawScrollArrows(Graphics g, boolean left, boolean right) {
        int saved = g.getColor();
        int h = canvas.getHeight();
        int w = canvas.getWidth();
        g.setColor(0xFFFFFF);
        if(left) {
            g.fillTriangle(2, h - 2, 10, h - 2, 2, h - 10);
        }
        if(right) {
            g.fillTriangle(w - 3, h - 2, w - 11, h - 2, w - 3, h - 10);
        }
        g.setColor(saved);
    }

    /** Lines of the open text (state 7) or question (state 8); the first line of the shown page. */
    static String[] textLines;
    static int textPage;
    /** Characters of the page typed so far, and updates since the box opened. */
    static int typed;
    static int messageTicks;
    /** The key that opened the question (resetFocus), sent again when it is confirmed. */
    static int focusKey;
    static final int TEXT_ROWS = 4;

    /** A box takes keys only from its third update on, so the key that opened it cannot answer it. */
    static boolean canShowChoice() {
        return messageTicks > 2;
    }

    static void checkKeysDone() {
        ++messageTicks;
    }

    /** The text box (state 7) with its page typed so far, or the question (state 8) with 是 and 否. */
    static void drawMessage(Graphics g) {
        if(textLines == null) {
            return;
        }
        int lh = GameCanvas.font.getHeight();
        int w = canvas.getWidth();
        int h = TEXT_ROWS * lh + 10;
        int y = canvas.getHeight() - h - (screenState == 8 ? lh : 0);
        drawPanel(g, 0, y, w, h + (screenState == 8 ? lh : 0), 0, 0, 90, 255, 255, 255, 2, 1, false);
        g.setColor(0xFFFFFF);
        int left = typed;
        for(int i = 0; i < TEXT_ROWS && textPage + i < textLines.length && left > 0; ++i) {
            String line = textLines[textPage + i];
            DrawUtil.drawText(canvas, g, line.length() > left ? line.substring(0, left) : line, 8, y + 5 + i * lh, 0);
            left -= line.length();
        }
        if(screenState == 8) {
            g.drawString("是", 4, canvas.getHeight() - lh, 0);
            g.drawString("否", w - 4 - GameCanvas.font.stringWidth("否"), canvas.getHeight() - lh, 0);
        } else if(left > 0 && textPage + TEXT_ROWS < textLines.length) {
            DrawUtil.drawSprite(canvas, g, lineArrowImage, w - 16, canvas.getHeight() - 10, 10, 7, 1);
        }
    }

    /** Types two more characters of the text page. */
    static void updateText() {
        checkKeysDone();
        typed += 2;
    }

    /** A key on the text box: shows the whole page, then the next page, then closes the box. */
    static void keyText(int key) {
        if(!canShowChoice()) {
            return;
        }
        int chars = 0;
        for(int i = textPage; i < textPage + TEXT_ROWS && i < textLines.length; ++i) {
            chars += textLines[i].length();
        }
        messageTicks = 0;
        if(typed < chars) {
            typed = chars;
        } else if(textPage + TEXT_ROWS < textLines.length) {
            textPage += TEXT_ROWS;
            typed = 0;
        } else {
            textLines = null;
            screenState = lastState;
        }
    }

    // ==== The field: maps, movers, scripts, save (issue: the field) ====

    void startNewGame() {
    }

    void updateField() {
    }

    void paintField(Graphics g) {
    }

    void keyField(int key) {
    }

    void keyReleasedField(int key) {
    }

    static Vector actionLog;
    int[][] actionTable;
    Mover activeSprite;
    static Image borderImage;
    static boolean busy2;
    int camX;
    int camY;
    Mover currentLocation;
    MapObject currentScene;
    int currentX;
    int currentY;
    Image cursorIcon = DrawUtil.loadImage(null, "/ui/cursor.png");
    int defaultLevel;
    int freeSlot;
    int hoveredId;
    Animation mainAnim;
    TileMap map;
    int TILE_H;
    int TILE_W;
    static int visibleCols;
    static int visibleRows;

    int addNode(int a0, int a1, int a2, int a3, Mover a4) {
        return 0;
    }

    void advanceDialog() {
        
    }

    int checkMove(int a0, int a1, int a2, int a3, Mover a4) {
        return 0;
    }

    void clearRootLayer() {
        
    }

    void drawBackground(Graphics a0) {
        
    }

    /** Draws n with the digit strip borderImage at (x, y); returns the width drawn. */
    static int drawNumber(Graphics g, long n, int x, int y) {
        String digits = String.valueOf(n);
        for(int i = 0; i < digits.length(); ++i) {
            DrawUtil.drawSprite(canvas, g, borderImage, x + i * 6, y, 6, 9, digits.charAt(i) - '0');
        }
        return digits.length() * 6;
    }

    /** A boxed list of options, the pointer at the selected row. */
    void drawScrollList(Graphics g, String[] items, int x, int y, int w, int h, int selected) {
        int lh = GameCanvas.font.getHeight();
        drawPanel(g, x, y, w, h, 0, 0, 90, 255, 255, 255, 2, 1, false);
        g.setColor(0xFFFFFF);
        for(int i = 0; i < items.length; ++i) {
            g.drawString(items[i], x + 20, y + 5 + i * lh, 0);
        }
        g.drawImage(attackImage, x + 4 + globalTick / 5 % 2, y + 5 + selected * lh + (lh - attackImage.getHeight() >> 1), 0);
    }

    Animation getMainAnim() {
        return null;
    }

    void handleCommand(int a0, Mover a1) {
        
    }

    void handleShowList(Command a0) {
        
    }

    boolean isInsideMap(int a0, int a1) {
        return false;
    }

    void loadGameData() {
        
    }

    void loadMap(String a0, int a1, int a2, int a3) {
        
    }

    boolean moveDown(int a0) {
        return false;
    }

    boolean moveLeft(int a0) {
        return false;
    }

    boolean moveRight(int a0) {
        return false;
    }

    boolean moveUp(int a0) {
        return false;
    }

    /** Goes back to the screen state of the last "<screenState>@0" entry of actionLog. */
    static void popScreen() {
        if(actionLog.size() > 0) {
            String entry = (String)actionLog.lastElement();
            actionLog.removeElementAt(actionLog.size() - 1);
            screenState = Integer.parseInt(entry.substring(0, entry.indexOf('@')));
        }
    }

    /** Short messages shown one after another over any screen; shownAt is the tick the first one appeared. */
    Vector messageQueue = new Vector();
    int shownAt = -1;

    void queueMessage(String text) {
        messageQueue.addElement(text);
    }

    /** Draws the first queued message; after 40 ticks on screen it gives way to the next. */
    void drawQueuedMessage(Graphics g) {
        if(messageQueue.size() == 0) {
            return;
        }
        if(shownAt < 0) {
            shownAt = globalTick;
        } else if((globalTick - shownAt + 1001) % 1001 > 40) {
            messageQueue.removeElementAt(0);
            shownAt = -1;
            drawQueuedMessage(g);
            return;
        }
        String text = (String)messageQueue.elementAt(0);
        int w = GameCanvas.font.stringWidth(text) + 16;
        int lh = GameCanvas.font.getHeight();
        drawPanel(g, canvas.getWidth() - w >> 1, 40, w, lh + 6, 90, 60, 0, 255, 255, 255, 1, 0, false);
        g.setColor(0xFFFFFF);
        g.drawString(text, canvas.getWidth() - w + 16 >> 1, 43, 0);
    }

    boolean rectsOverlap(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7) {
        return false;
    }

    void releaseSprites() {
        
    }

    void releaseTarget(Identified a0) {
        
    }

    /** Keeps the key that has just opened a question, so that confirming hands it back (busy2). */
    void resetFocus(int key) {
        if(screenState == 8) {
            focusKey = key;
        }
    }

    /** Yes/no question (state 8) over the current screen; see MenuScreen.handleMessageKey. */
    static void showMessage(String text) {
        openBox(text, 8);
        typed = 9999;
        focusKey = 0;
    }

    /** Text typed out in a box (state 7) over the current screen; a key closes it. */
    static void showTextNow(String text, Object unused) {
        openBox(text, 7);
        typed = 0;
    }

    static void openBox(String text, int state) {
        if(screenState != 7 && screenState != 8) {
            lastState = screenState;
        }
        screenState = state;
        textLines = DrawUtil.wrapText(text, canvas.getWidth() - 16, canvas);
        textPage = 0;
        messageTicks = 0;
    }

    static int snapToGridX(int a0) {
        return 0;
    }

    static int snapToGridY(int a0) {
        return 0;
    }

    Animation spriteOf(Enemy a0) {
        return null;
    }

    // ==== Battles (issue: battles) ====

    /** A script line starts battle battleId; a win goes on with the script. */
    void startBattle(int battleId) {
    }

    /** A general joins the party (allGenerals). */
    void joinGeneral(int unitId) {
    }

    void writeParty(DataOutputStream out) throws IOException {
    }

    void readParty(DataInputStream in) throws IOException {
    }

    void updateBattle() {
    }

    void paintBattle(Graphics g) {
    }

    void keyBattle(int key) {
    }

    int actionResult;
    Combatant activeHero;
    Vector activeMembers;
    Vector allGenerals;
    boolean animating;
    Combatant attacker;
    static int attackMaxMan;
    int background;
    Image ballImage;
    Vector battleRewards;
    int battleStarted;
    Animation bossAnim;
    boolean bossFight;
    int bottomMargin;
    boolean busy;
    Image cachedImage;
    boolean confirmed;
    int[] damageCounts;
    int dataCount;
    int dialogIndex;
    String[] dialogLines2;
    String[] dialogLines3;
    Image diwoImage;
    int durationTicks;
    Vector effectQueue;
    int fadeTimer;
    Combatant[] heroes;
    int hitCount2;
    static int keyHoldCount;
    Combatant leftBench;
    Combatant[] leftLineup;
    int maxCost;
    int[] nameWidthsEnemy;
    int[] offsetsX;
    int[] offsetsY;
    boolean paused;
    boolean ready;
    Combatant[] reserveSlots;
    Combatant rightHero;
    int rowCount;
    int selectedIndex2;
    int skillLevel;
    int turnCount;

    int calcTravelCost(Combatant a0, int a1, Combatant a2) {
        return 0;
    }

    int countCompleted(Combatant a0) {
        return 0;
    }

    String describeActor(Combatant a0, boolean a1) {
        return null;
    }

    void drawHeroInfo(Graphics a0, Combatant a1, int a2) {
        
    }

    Combatant findIdleActor(Vector a0, Combatant[] a1, Vector a2) {
        return null;
    }

    int findStageIndex(Combatant a0, boolean a1) {
        return 0;
    }

    int getSkillValue(Combatant a0, int a1) {
        return 0;
    }

    boolean hasActiveGeneral(boolean a0) {
        return false;
    }

    boolean isAvailable(Combatant a0) {
        return false;
    }

    void openGeneralDialog(Combatant a0) {
        
    }

    void releaseResources() {
        
    }

    void settleBattleWin() {
        
    }

    void settleDefeat() {
        
    }

    // ==== Items and the bag (issue: items) ====

    /** The items held, one Item with its count per id, in the order they came. */
    Vector bag = new Vector();
    BattleSystem battleSystem = new BattleSystem();
    Image weaponIconImage;
    ItemDescriber describer = new ItemDescriber(this);
    /** The bag was opened in a battle (items go to the acting general); the general row of mode 2. */
    boolean bagInBattle;
    int bagTarget;

    /** A script line gives count of item id. */
    void giveItem(int id, int count) {
        Item held = null;
        for(int i = 0; i < bag.size(); ++i) {
            if(((Item)bag.elementAt(i)).itemId == id) {
                held = (Item)bag.elementAt(i);
            }
        }
        if(held == null) {
            bag.addElement(new Item(id, count));
        } else {
            held.count += count;
        }
        queueMessage("得到 " + Item.getName(null, id, this) + " ×" + count);
    }

    void writeBag(DataOutputStream out) throws IOException {
        out.writeInt(bag.size());
        for(int i = 0; i < bag.size(); ++i) {
            Item item = (Item)bag.elementAt(i);
            out.writeInt(item.itemId);
            out.writeInt(item.count);
        }
    }

    void readBag(DataInputStream in) throws IOException {
        bag.removeAllElements();
        for(int n = in.readInt(); n > 0; --n) {
            bag.addElement(new Item(in.readInt(), in.readInt()));
        }
    }

    /** Nothing moves while the bag is open. */
    void updateBag() {
    }

    /** The page tabs, the page's items with icon and count, the selected item's text. */
    void paintBag(Graphics g) {
        BattleSystem b = battleSystem;
        Vector list = getSceneItems(b.sceneIds[b.page]);
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        int lh = GameCanvas.font.getHeight();
        int rh = lh > 16 ? lh + 2 : 18;
        int top = lh + 10;
        drawPanel(g, 0, 0, w, h, 0, 0, 60, 255, 255, 255, 2, 1, false);
        for(int i = 0; i < 2; ++i) {
            g.setColor(i != b.page ? 0x808080 : b.mode == 0 ? 0xFFFF00 : 0xFFFFFF);
            g.drawString(i == 0 ? "道具" : "装备", w / 4 + i * w / 2, 5, Graphics.TOP | Graphics.HCENTER);
        }
        if(list.size() == 0) {
            g.setColor(0xFFFFFF);
            g.drawString("没有物品", w / 2, top + 4, Graphics.TOP | Graphics.HCENTER);
        }
        int first = b.mode > 0 && b.index >= 8 ? b.index - 7 : 0;
        for(int i = first; i < list.size() && i < first + 8; ++i) {
            Item item = (Item)list.elementAt(i);
            int y = top + (i - first) * rh;
            if(b.mode > 0 && i == b.index) {
                g.setColor(0x3050A0);
                g.fillRect(4, y, w - 8, rh);
            }
            g.drawImage(describer.getIcon(item.itemId), 8, y + (rh - 16) / 2, 0);
            g.setColor(0xFFFFFF);
            g.drawString(describer.getTitle(item, item.itemId), 30, y + (rh - lh) / 2, 0);
            g.drawString("×" + item.count, w - 10, y + (rh - lh) / 2, Graphics.TOP | Graphics.RIGHT);
        }
        if(b.mode > 0) {
            Item item = (Item)list.elementAt(b.index);
            String[] lines = DrawUtil.wrapText(describer.describeItem(item, item.itemId), w - 24, canvas);
            int y = top + 8 * rh + 4;
            drawPanel(g, 4, y, w - 8, h - y - 14, 0, 0, 30, 255, 255, 255, 1, 0, false);
            g.setColor(0xFFFFFF);
            for(int i = 0; i < lines.length; ++i) {
                DrawUtil.drawText(canvas, g, lines[i], 12, y + 4 + i * lh, 0);
            }
        }
        if(b.mode == 2) {
            String[] names = new String[allGenerals.size()];
            for(int i = 0; i < names.length; ++i) {
                Combatant c = (Combatant)allGenerals.elementAt(i);
                names[i] = describeActor(c, true) + " 体力" + c.hp + "/" + c.maxHp + " 内力" + c.mp + "/" + c.maxMp;
            }
            drawScrollList(g, names, 10, top + 3 * rh, w - 20, names.length * lh + 10, bagTarget);
        }
        drawScrollArrows(g, true, true);
        drawQueuedMessage(g);
    }

    /**
     * Left/right switch the page; mode 0 (tabs): fire or down enters the list, back leaves the bag;
     * mode 1 (list): up/down pick, fire uses, back to the tabs; mode 2: up/down pick the general.
     */
    void keyBag(int key) {
        BattleSystem b = battleSystem;
        Vector list = getSceneItems(b.sceneIds[b.page]);
        int rows = b.mode == 2 ? allGenerals.size() : list.size();
        int step = key == -1 || key == '2' ? -1 : key == -2 || key == '8' ? 1 : 0;
        if(key == -7) {
            if(b.mode == 0) {
                popScreen();
            } else {
                --b.mode;
            }
        } else if(b.mode < 2 && (key == -3 || key == -4 || key == '4' || key == '6')) {
            b.page = 1 - b.page;
            b.mode = 0;
        } else if(b.mode == 0 && rows > 0 && (step > 0 || key == -5 || key == -6 || key == '5')) {
            b.mode = 1;
            b.index = 0;
        } else if(b.mode == 1 && step != 0) {
            b.index = (b.index + step + rows) % rows;
        } else if(b.mode == 2 && step != 0) {
            bagTarget = (bagTarget + step + rows) % rows;
        } else if(key == -5 || key == -6 || key == '5') {
            Item item = (Item)list.elementAt(b.index);
            if(b.mode == 2) {
                useBagItem(item, (Combatant)allGenerals.elementAt(bagTarget));
            } else if(item.itemId == 9 || item.itemId == 10) {
                describer.useItem(item, this, attacker);
            } else if(item.itemId <= 14 && bagInBattle) {
                useBagItem(item, attacker);
            } else if(item.itemId <= 14) {
                b.mode = 2;
                bagTarget = 0;
            }
        }
    }

    /** Uses up one of item on general; in a battle that is the general's turn and the bag closes. */
    void useBagItem(Item item, Combatant general) {
        describer.useItem(item, this, general);
        if(--item.count <= 0) {
            bag.removeElement(item);
        }
        if(bagInBattle) {
            popScreen();
            general.finished = true;
        } else {
            int n = getSceneItems(battleSystem.sceneIds[battleSystem.page]).size();
            battleSystem.mode = n > 0 ? 1 : 0;
            battleSystem.index = Math.min(battleSystem.index, n - 1);
        }
    }

    /** Opens the bag (state BAG) over the field or a battle; back leaves it with popScreen. */
    void enterMenu() {
        bagInBattle = screenState == BATTLE;
        actionLog.addElement(screenState + "@0");
        screenState = BAG;
        battleSystem.page = 0;
        battleSystem.mode = 0;
    }

    /** The held items of a bag page: scene 0 those used on a general, 1 equipment and materials. */
    Vector getSceneItems(int scene) {
        Vector list = new Vector();
        for(int i = 0; i < bag.size(); ++i) {
            Item item = (Item)bag.elementAt(i);
            if((describer.isCrafted(item.itemId) || describer.canUseItem(item.itemId) ? 1 : 0) == scene) {
                list.addElement(item);
            }
        }
        return list;
    }

    // ==== The world map (issue: world map) ====

    /**
     * Opens the world map at the player's place (cityId): travel from a script line, which the
     * arrival goes on with; browse from the field menu, which closes back to the field.
     */
    void openWorldMap(boolean travel) {
        if(MapScreen.mapPoints == null) {
            MapScreen.mapPoints = MapPoint.parse(canvas.readText("/data/mappoints.txt"));
        }
        MapScreen.open(this, cityId, cityId, travel ? MapScreen.MODE_BATTLE : MapScreen.MODE_NORMAL, cityId, travel ? screenState : FIELD);
    }

    void updateWorldMap() {
        MapScreen.instance.updateMovement();
    }

    void paintWorldMap(Graphics g) {
        MapScreen.instance.render(g);
    }

    void keyWorldMap(int key) {
        MapScreen.instance.handleKey(key);
    }

    int actionCount;
    int cityId;
    boolean isLoaded;
    String pendingText;

    void clearBackground(boolean a0) {
        
    }

    void enterMap(int a0, int a1, int a2, int a3) {
        
    }

    /** Key 0 on the world map: the music settings over it, whose back returns to the map. */
    void pushSceneAndReset() {
        MenuScreen.openSettings(screenState);
    }

    void redrawMap(boolean a0) {
        
    }

    /**
     * The world map has entered a place: the place's arrival text waits in pendingText, and the
     * script that asked for the journey goes on.
     */
    static void showDialog() {
        GameScreen game = MapScreen.game;
        game.pendingText = "来到了" + MapScreen.mapPoints[game.cityId].name;
        game.advanceDialog();
    }

    // ==== Mini-games (issue: mini-games) ====

    /** The mini-game running (state MINI_GAME), null on the field. */
    PauseMenu miniGame;

    /**
     * A script line starts mini-game kind (0 ambush, 1 minesweeper, 2 catching, 3 sniper) at
     * level; winScript or loseScript runs after it. The game is set up, its rules are shown over
     * it, and it runs once they are closed.
     */
    void startMiniGame(int kind, int level, int winScript, int loseScript) {
        PauseMenu.dialog = new Command(37, winScript);
        PauseMenu.dialog.cancelId = loseScript;
        miniGame = kind == 0 ? new AmbushGameScreen(this) : kind == 1 ? (PauseMenu)new MineSweeperScreen(this)
                : kind == 2 ? (PauseMenu)new StageScreen(this) : new MissionScreen(this);
        miniGame.enter(level);
        screenState = MINI_GAME;
        showTextNow(miniGame.getLabel(), null);
    }

    void updateMiniGame() {
        miniGame.update();
    }

    void paintMiniGame(Graphics g) {
        miniGame.paint(g);
    }

    void keyMiniGame(int key) {
        miniGame.onKey(key);
    }

    /** True while a mini-game runs. */
    boolean fastMode;

    /** Ends the mini-game: its loadMap puts the field back as it was. */
    void clearGameMap() {
        PauseMenu game = miniGame;
        miniGame = null;
        screenState = FIELD;
        game.loadMap();
    }
}
