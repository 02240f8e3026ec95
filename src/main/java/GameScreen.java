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
            this.paintField(g);
            MenuScreen.drawSoundSettings(g);
            break;
        default:
            this.paintField(g);
        }
        if(screenState == 7 || screenState == 8) {
            drawMessage(g);
        }
    }

    public void handleKey(int key) {
        switch(screenState) {
        case 7:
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

    static boolean canShowChoice() {
        return false;
    }

    static void checkKeysDone() {
        
    }

    static void drawMessage(Graphics a0) {
        
    }

    static void updateText() {
        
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
    Image cursorIcon;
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

    static int drawNumber(Graphics a0, long a1, int a2, int a3) {
        return 0;
    }

    void drawScrollList(Graphics a0, String[] a1, int a2, int a3, int a4, int a5, int a6) {
        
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

    static void popScreen() {
        
    }

    void queueMessage(String a0) {
        
    }

    boolean rectsOverlap(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7) {
        return false;
    }

    void releaseSprites() {
        
    }

    void releaseTarget(Identified a0) {
        
    }

    void resetFocus(int a0) {
        
    }

    static void showMessage(String a0) {
        
    }

    static void showTextNow(String a0, Object a1) {
        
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

    /** A script line gives count of item id. */
    void giveItem(int id, int count) {
    }

    void writeBag(DataOutputStream out) throws IOException {
    }

    void readBag(DataInputStream in) throws IOException {
    }

    void updateBag() {
    }

    void paintBag(Graphics g) {
    }

    void keyBag(int key) {
    }

    BattleSystem battleSystem;
    Image weaponIconImage;

    void enterMenu() {
        
    }

    Vector getSceneItems(int a0) {
        return null;
    }

    // ==== The world map (issue: world map) ====

    /** Opens the world map: travel from a script line, browse from the field menu. */
    void openWorldMap(boolean travel) {
    }

    void updateWorldMap() {
    }

    void paintWorldMap(Graphics g) {
    }

    void keyWorldMap(int key) {
    }

    int actionCount;
    int cityId;
    boolean isLoaded;
    String pendingText;

    void clearBackground(boolean a0) {
        
    }

    void enterMap(int a0, int a1, int a2, int a3) {
        
    }

    void pushSceneAndReset() {
        
    }

    void redrawMap(boolean a0) {
        
    }

    static void showDialog() {
        
    }

    // ==== Mini-games (issue: mini-games) ====

    /** A script line starts mini-game kind at level; winScript or loseScript runs after it. */
    void startMiniGame(int kind, int level, int winScript, int loseScript) {
    }

    void updateMiniGame() {
    }

    void paintMiniGame(Graphics g) {
    }

    void keyMiniGame(int key) {
    }

    boolean fastMode;

    void clearGameMap() {
        
    }
}
