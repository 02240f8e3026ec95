import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game itself: the field, messages, scripts, battles' glue, save and load.
 */
public class GameScreen implements Screen {

    // ==== Screens, messages and text ====

    static Image attackImage;
    static MusicPlayer audioPlayer;
    static GameCanvas canvas;
    static int storyFlags;
    static boolean answeredYes;
    static int globalTick;
    static int lastState;
    static Image lineArrowImage;
    static Image lrArrowImage;
    static boolean musicOn;
    static String pageText;
    static boolean play;
    static Random random;
    static int screenState;
    static int settingsReturnState;

    static {
        random = new Random();
        actionLog = new Vector();
        lineArrowImage = DrawUtil.loadImage(null, "/ui/linearrow.png");
        lrArrowImage = DrawUtil.loadImage(null, "/ui/lrarrow.png");
        attackImage = DrawUtil.loadImage(null, "/ui/pointer.png");
        digitsImage = DrawUtil.loadImage(null, "/ui/digits.png");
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

    /** The battle's sub-screens and the status page belong to the battle. */
    static int partOf(int state) {
        return state == 17 || state == 18 || state == 19 || state == 88 || state == GENERAL ? BATTLE : state;
    }

    public void update() {
        if(++globalTick > 1000) {
            globalTick = 0;
        }
        switch(partOf(screenState)) {
        case 7:
            updateText();
            break;
        case 8:
            checkKeysDone();
            break;
        case BATTLE:
            this.updateBattle();
            break;
        case BAG:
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
        switch(partOf(state)) {
        case BATTLE:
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
            if(MapScreen.instance != null) {
                this.paintWorldMap(g);
            } else {
                this.paintField(g);
            }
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
        switch(partOf(screenState)) {
        case 7:
            keyText(key);
            break;
        case 8:
            MenuScreen.getInstance(canvas).handleKey(key);
            // A confirmed question (answeredYes) hands the key that asked back to its state with questionConfirmed set.
            if(answeredYes) {
                answeredYes = false;
                questionConfirmed = focusKey != 0;
                if(questionConfirmed) {
                    this.handleKey(focusKey);
                }
                questionConfirmed = false;
            }
            break;
        case BATTLE:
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

    /** The canvas leaves this game: its map and movers' images go. */
    public void release() {
        this.releaseSprites();
        if(this.map != null) {
            this.map.release();
        }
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

    // ==== The field: maps, movers, scripts, save ====

    /** The map a new game starts on and the player's tile there. */
    static final int START_MAP = 1, START_COL = 12, START_ROW = 8;
    static final String[] FIELD_MENU_ITEMS = {"物品", "状态", "地图", "设置", "存档"};
    /** The NPCs read from the map's data, then the player; every one is ticked, drawn and blocks. */
    Vector movers = new Vector();
    /** Mover animations by sprite id. */
    Hashtable sprites = new Hashtable();
    /** The running script, its id, its next line, and what it waits for (a walk) before it goes on. */
    Vector script;
    int scriptId;
    int scriptLine;
    Identified waitingFor;
    /** The scripts a question of the running script goes on with; askYes is -1 when none is open. */
    int askYes = -1;
    int askNo;
    int menuIndex;

    void startNewGame() {
        storyFlags = 0;
        currentLocation.direction = 2;
        this.loadMap("/maps/" + START_MAP + ".map", START_MAP, START_COL * TILE_W, START_ROW * TILE_H);
        this.joinGeneral(0);
        screenState = FIELD;
    }

    void updateField() {
        if(map == null) {
            return;
        }
        for(int i = 0; i < movers.size(); ++i) {
            Mover m = (Mover)movers.elementAt(i);
            Mover.tick(m);
            // Nearer the bottom is drawn later: one pass of sorting a tick keeps the order.
            if(i > 0 && ((Mover)movers.elementAt(i - 1)).posY > m.posY) {
                movers.setElementAt(movers.elementAt(i - 1), i);
                movers.setElementAt(m, i - 1);
            }
        }
        if(screenState == FIELD) {
            int walk = 0;
            for(int i = 0; i < actionTable.length; ++i) {
                if(actionTable[i][1] != 0) {
                    walk = actionTable[i][0];
                }
            }
            if(walk != 0) {
                this.handleCommand(walk, currentLocation);
            } else {
                Mover.turnAround(currentLocation);
            }
            hoveredId = this.facedNpc();
        } else if(screenState == SCRIPT) {
            this.runScript();
        }
    }

    void paintField(Graphics g) {
        if(map == null) {
            return;
        }
        this.drawBackground(g);
        int offX = (visibleCols * TILE_W - canvas.getWidth()) / 2;
        int offY = (visibleRows * TILE_H - canvas.getHeight()) / 2;
        for(int i = 0; i < movers.size(); ++i) {
            Mover m = (Mover)movers.elementAt(i);
            Animation.draw(this.spriteOf(m), g, m.posX - camX - offX, m.posY - camY - offY, m.animState, m.animTick, DrawUtil.isFlipped(m.direction));
            if(screenState == FIELD && m.layer == hoveredId) {
                DrawUtil.drawSprite(canvas, g, cursorIcon, m.posX - camX - offX - 7, m.posY - camY - offY - 40, 14, 21, globalTick / 3 % 2);
            }
        }
        if(screenState == FIELD_MENU) {
            int lh = GameCanvas.font.getHeight();
            this.drawScrollList(g, FIELD_MENU_ITEMS, canvas.getWidth() - 80, 20, 70, FIELD_MENU_ITEMS.length * lh + 10, menuIndex);
        }
    }

    void keyField(int key) {
        switch(screenState) {
        case FIELD:
            for(int i = 0; i < actionTable.length; ++i) {
                if(actionTable[i][0] == key) {
                    // A held key walks on in updateField; its repeats take no extra step.
                    if(actionTable[i][1] == 0) {
                        actionTable[i][1] = 1;
                        this.handleCommand(key, currentLocation);
                    }
                    return;
                }
            }
            if(key == -7) {
                menuIndex = 0;
                screenState = FIELD_MENU;
            } else if(key == -5 || key == 53) {
                this.talk();
            }
            break;
        case SCRIPT:
            // The question's key comes back here with questionConfirmed set when it is answered yes.
            if(askYes >= 0 && questionConfirmed) {
                questionConfirmed = false;
                this.startScript(askYes);
            }
            break;
        case FIELD_MENU:
            this.keyFieldMenu(key);
        }
    }

    void keyReleasedField(int key) {
        for(int i = 0; i < actionTable.length; ++i) {
            if(actionTable[i][0] == key) {
                actionTable[i][1] = 0;
            }
        }
    }

    void keyFieldMenu(int key) {
        switch(key) {
        case -7:
            screenState = FIELD;
            break;
        case -1:
        case 50:
            menuIndex = (menuIndex + FIELD_MENU_ITEMS.length - 1) % FIELD_MENU_ITEMS.length;
            break;
        case -2:
        case 56:
            menuIndex = (menuIndex + 1) % FIELD_MENU_ITEMS.length;
            break;
        case -6:
        case -5:
        case 53:
            switch(menuIndex) {
            case 0:
                this.openBag();
                break;
            case 1:
                this.openGeneralDialog((Combatant)allGenerals.elementAt(0));
                break;
            case 2:
                this.openWorldMap(false);
                break;
            case 3:
                MenuScreen.openSettings(screenState);
                break;
            case 4:
                this.saveGame();
            }
        }
    }

    /** The id of the NPC whose box lies just in front of the player, or -99. */
    int facedNpc() {
        int dir = currentLocation.direction;
        int x = currentLocation.posX + (dir == -1 ? -14 : dir == 1 ? 14 : 0);
        int y = currentLocation.posY + (dir == 0 ? -14 : dir == 2 ? 14 : 0);
        for(int i = 0; i < movers.size(); ++i) {
            Mover m = (Mover)movers.elementAt(i);
            Hitbox b = Animation.getHitbox(this.spriteOf(m), m.animState, m.animTick);
            if(m != currentLocation && this.rectsOverlap(x - 6, y - 6, 12, 12, m.posX + b.offsetX, m.posY + b.offsetY, b.width, b.height)) {
                return m.layer;
            }
        }
        return -99;
    }

    /** Fire on the field: the NPC in front turns to the player and its script (Enemy.height) runs. */
    void talk() {
        hoveredId = this.facedNpc();
        Mover npc = this.findMover(hoveredId);
        if(npc != null) {
            int dir = currentLocation.direction;
            npc.direction = dir == -1 ? 1 : dir == 1 ? -1 : 2 - dir;
            Mover.turnAround(npc);
            this.startScript(npc.height);
        }
    }

    Mover findMover(int npcId) {
        for(int i = 0; i < movers.size(); ++i) {
            Mover m = (Mover)movers.elementAt(i);
            if(m.layer == npcId && m != currentLocation) {
                return m;
            }
        }
        return null;
    }

    /** Runs script id (held by any mover of the map); the field goes on when there is none. */
    void startScript(int id) {
        script = null;
        for(int i = 0; i < movers.size() && script == null; ++i) {
            script = ((Mover)movers.elementAt(i)).findScript(id);
        }
        scriptId = id;
        scriptLine = 1;
        waitingFor = null;
        askYes = -1;
        screenState = script == null ? FIELD : SCRIPT;
    }

    /** Runs script lines until one shows a box, opens another screen or waits for a walk. */
    void runScript() {
        while(screenState == SCRIPT && waitingFor == null) {
            if(askYes >= 0) {
                // Back here with the question still open: it was answered no.
                this.startScript(askNo);
            } else if(script == null || scriptLine >= script.size()) {
                if(script != null && scriptId < 32) {
                    storyFlags |= 1 << scriptId;
                }
                script = null;
                screenState = FIELD;
            } else {
                this.runLine((String)script.elementAt(scriptLine++));
            }
        }
    }

    /**
     * One script line: say, ask, battle, game, travel, item, join or walk (see /maps/1.txt). A
     * field script that ran to its end before gives no item again.
     */
    void runLine(String line) {
        int sp = line.indexOf(' ');
        String kind = sp < 0 ? line : line.substring(0, sp);
        String rest = sp < 0 ? "" : line.substring(sp + 1);
        if(kind.equals("say")) {
            showTextNow(rest, null);
            return;
        } else if(kind.equals("ask")) {
            int last = rest.lastIndexOf(' ');
            int mid = rest.lastIndexOf(' ', last - 1);
            askYes = Integer.parseInt(rest.substring(mid + 1, last));
            askNo = Integer.parseInt(rest.substring(last + 1));
            showMessage(rest.substring(0, mid));
            this.resetFocus(-5);
            return;
        }
        int[] args = Animation.parseInts(rest);
        boolean done = scriptId < 32 && (storyFlags & 1 << scriptId) != 0;
        if(kind.equals("battle")) {
            this.startBattle(args[0]);
        } else if(kind.equals("game")) {
            script = null;
            this.startMiniGame(args[0], args[1], args[2], args[3]);
        } else if(kind.equals("travel")) {
            script = null;
            this.openWorldMap(true);
        } else if(kind.equals("item") && !done) {
            this.giveItem(args[0], args[1]);
        } else if(kind.equals("join")) {
            this.joinGeneral(args[0]);
        } else if(kind.equals("walk")) {
            Mover m = this.findMover(args[0]);
            int col = (m.posX + TILE_W / 2) / TILE_W;
            int row = (m.posY + TILE_H / 2) / TILE_H;
            Mover.setPath(m, new PathFinder(this, m).findPath(col, row, args[1], args[2]));
            waitingFor = new Identified(args[0]);
            Mover.startPush(m, col * TILE_W, row * TILE_H, waitingFor, false);
        }
    }

    /** 存档: map, place, facing, story progress and world-map point, then the party and the bag. */
    void saveGame() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(currentMapId);
            out.writeInt(currentLocation.posX);
            out.writeInt(currentLocation.posY);
            out.writeInt(currentLocation.direction);
            out.writeInt(storyFlags);
            out.writeInt(cityId);
            this.writeParty(out);
            this.writeBag(out);
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(GameCanvas.saveName + "Game", true);
            if(rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
            this.queueMessage("存档成功");
        } catch (Exception e) {
            this.queueMessage("存档失败");
        }
    }

    /** Reads the tile table: per sheet, whether each of its tiles blocks. */
    void readTileTable() {
        Vector lines = readLines("/maps/tiles.txt");
        TileMap.tileNames = new String[lines.size()];
        TileMap.tileIndices = new int[lines.size()][];
        for(int i = 0; i < lines.size(); ++i) {
            String line = (String)lines.elementAt(i);
            int sp = line.indexOf(' ');
            TileMap.tileNames[i] = line.substring(0, sp);
            TileMap.tileIndices[i] = Animation.parseInts(line.substring(sp + 1));
        }
    }

    /** The lines of a text resource, without blank and '#' lines. */
    static Vector readLines(String path) {
        String text = canvas.readText(path);
        Vector lines = new Vector();
        int start = 0;
        while(start < text.length()) {
            int end = text.indexOf('\n', start);
            if(end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            if(line.length() > 0 && line.charAt(0) != '#') {
                lines.addElement(line);
            }
            start = end + 1;
        }
        return lines;
    }

    /**
     * The NPCs and scripts of a map: "npc id col row direction sprite slot talkScript" lines, and
     * "script id" lines followed by the script's lines. A script is held by the NPC before it.
     */
    void readPeople(String path) {
        Vector lines = readLines(path);
        Enemy holder = currentLocation;
        currentLocation.scripts = null;
        Vector current = null;
        for(int i = 0; i < lines.size(); ++i) {
            String line = (String)lines.elementAt(i);
            if(line.startsWith("npc ")) {
                int[] fields = Animation.parseInts(line.substring(4));
                Mover m = new Mover(this, fields[1] * TILE_W, fields[2] * TILE_H, fields[5], 2, fields[4], fields[6], fields[0]);
                m.direction = fields[3];
                m.stepInterval = 40;
                Mover.turnAround(m);
                movers.addElement(m);
                holder = m;
            } else if(line.startsWith("script ")) {
                current = new Vector();
                current.addElement(line.substring(7).trim());
                holder.addScript(current);
            } else if(current != null) {
                current.addElement(line);
            }
        }
    }

    static Vector actionLog;
    int[][] actionTable = {{-1, 0}, {-2, 0}, {-3, 0}, {-4, 0}, {50, 0}, {56, 0}, {52, 0}, {54, 0}};
    Mover activeSprite;
    static Image digitsImage;
    static boolean questionConfirmed;
    int camX;
    int camY;
    Mover currentLocation = new Mover(this, 0, 0, 0, 4, 1, 0, -1);
    MapObject currentScene;
    int currentX;
    int currentY;
    Image cursorIcon = DrawUtil.loadImage(null, "/ui/cursor.png");
    int stepSize = 4;
    int currentMapId;
    int hoveredId;
    Animation mainAnim;
    TileMap map;
    int TILE_H = 16;
    int TILE_W = 16;
    static int visibleCols;
    static int visibleRows;

    /** 0 when a w x h box at (x, y) lies in the map, on no blocking tile and on no other mover; 1 tile, 2 mover. */
    int blockerAt(int x, int y, int w, int h, Mover mover) {
        if(x < 0 || y < 0 || x + w > map.mapWidth || y + h > map.mapHeight) {
            return 1;
        }
        for(int c = x / TILE_W; c <= (x + w - 1) / TILE_W; ++c) {
            for(int r = y / TILE_H; r <= (y + h - 1) / TILE_H; ++r) {
                for(int z = 0; z < map.layers.length; ++z) {
                    if(map.tileIndexAt(map.layers[z][c][r]) != 0) {
                        return 1;
                    }
                }
            }
        }
        for(int i = 0; i < movers.size(); ++i) {
            Mover m = (Mover)movers.elementAt(i);
            Hitbox b = Animation.getHitbox(this.spriteOf(m), m.animState, m.animTick);
            if(m != mover && this.rectsOverlap(x, y, w, h, m.posX + b.offsetX, m.posY + b.offsetY, b.width, b.height)) {
                return 2;
            }
        }
        return 0;
    }

    /** Goes on with the running script: after a walk (Mover), or a battle that was won. */
    void advanceDialog() {
        if(script != null && waitingFor == null) {
            screenState = SCRIPT;
        }
    }

    /** 0 when the mover at (x, y) may step step px in dir (-1 left, 0 up, 1 right, 2 down); see blockerAt. */
    int checkMove(int dir, int step, int x, int y, Mover mover) {
        Hitbox b = Animation.getHitbox(this.spriteOf(mover), mover.animState, mover.animTick);
        x += dir == -1 ? -step : dir == 1 ? step : 0;
        y += dir == 0 ? -step : dir == 2 ? step : 0;
        return this.blockerAt(x + b.offsetX, y + b.offsetY, b.width, b.height, mover);
    }

    /** The view follows (currentX, currentY): centred on it, kept inside the map. */
    void centerCamera() {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        int vx = map.mapWidth <= w ? (map.mapWidth - w) / 2 : Math.max(0, Math.min(map.mapWidth - w, currentX - w / 2));
        int vy = map.mapHeight <= h ? (map.mapHeight - h) / 2 : Math.max(0, Math.min(map.mapHeight - h, currentY - h / 2));
        camX = vx - (visibleCols * TILE_W - w) / 2;
        camY = vy - (visibleRows * TILE_H - h) / 2;
    }

    /** The tiles in view; black outside the map. */
    void drawBackground(Graphics g) {
        int offX = (visibleCols * TILE_W - canvas.getWidth()) / 2;
        int offY = (visibleRows * TILE_H - canvas.getHeight()) / 2;
        g.setColor(0);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        for(int c = Math.max(0, (camX + offX) / TILE_W); c < map.columns && c * TILE_W < camX + offX + canvas.getWidth(); ++c) {
            for(int r = Math.max(0, (camY + offY) / TILE_H); r < map.rows && r * TILE_H < camY + offY + canvas.getHeight(); ++r) {
                map.drawLayers(g, c * TILE_W - camX - offX, r * TILE_H - camY - offY, c, r);
            }
        }
    }

    /** Draws n with the digit strip digitsImage at (x, y); returns the width drawn. */
    static int drawNumber(Graphics g, long n, int x, int y) {
        String digits = String.valueOf(n);
        for(int i = 0; i < digits.length(); ++i) {
            DrawUtil.drawSprite(canvas, g, digitsImage, x + i * 6, y, 6, 9, digits.charAt(i) - '0');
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

    /** The flash that ends a mover's slot 10 while no scene is set. */
    Animation getMainAnim() {
        if(mainAnim == null) {
            mainAnim = new Animation("/shanguang.ani");
        }
        return mainAnim;
    }

    /** A direction key moves the mover one stepSize step; the view follows it. */
    void handleCommand(int key, Mover m) {
        switch(key) {
        case -1:
        case 50:
            m.direction = 0;
            break;
        case -2:
        case 56:
            m.direction = 2;
            break;
        case -3:
        case 52:
            m.direction = -1;
            break;
        case -4:
        case 54:
            m.direction = 1;
            break;
        default:
            return;
        }
        Mover.tryStep(m, stepSize);
        currentX = m.posX;
        currentY = m.posY;
        this.centerCamera();
    }

    /** Type 37 runs script confirmId (sent by a mini-game that ended). */
    void runCommand(Command c) {
        if(c.id == 37) {
            this.startScript(c.confirmId);
        }
    }

    /** (x, y) in px lies in the map. */
    boolean isInsideMap(int x, int y) {
        return x >= 0 && y >= 0 && x < map.mapWidth && y < map.mapHeight;
    }

    /** 继续: reads back what saveGame wrote, in the same order. */
    void loadGameData() {
        try {
            RecordStore rs = RecordStore.openRecordStore(GameCanvas.saveName + "Game", false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            rs.closeRecordStore();
            int mapId = in.readInt();
            int x = in.readInt();
            int y = in.readInt();
            currentLocation.direction = in.readInt();
            storyFlags = in.readInt();
            cityId = in.readInt();
            this.readParty(in);
            this.readBag(in);
            this.loadMap("/maps/" + mapId + ".map", mapId, x, y);
            screenState = FIELD;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads map id from path and puts the view and the player at (x, y) px (-99: the map's middle).
     * On the field (not in a mini-game) the map's NPCs and scripts come with it.
     */
    void loadMap(String path, int id, int x, int y) {
        if(TileMap.tileNames == null) {
            this.readTileTable();
        }
        if(map != null) {
            map.release();
        }
        map = new TileMap(path, id);
        currentMapId = id;
        TILE_W = TileMap.tileWidth;
        TILE_H = TileMap.tileHeight;
        visibleCols = canvas.getWidth() / TILE_W + 1;
        visibleRows = canvas.getHeight() / TILE_H + 1;
        currentX = x == -99 ? snapToGridX(map.mapWidth / 2) : x;
        currentY = y == -99 ? snapToGridY(map.mapHeight / 2) : y;
        currentLocation.posX = currentX;
        currentLocation.posY = currentY;
        Mover.turnAround(currentLocation);
        movers.removeAllElements();
        if(!fastMode) {
            this.readPeople("/maps/" + id + ".txt");
            movers.addElement(currentLocation);
        }
        hoveredId = -99;
        script = null;
        isLoaded = true;
        this.centerCamera();
    }

    /** Move the view's focus n px; false when it would leave the map. */
    boolean moveDown(int n) {
        return this.moveFocus(0, n);
    }

    boolean moveLeft(int n) {
        return this.moveFocus(-n, 0);
    }

    boolean moveRight(int n) {
        return this.moveFocus(n, 0);
    }

    boolean moveUp(int n) {
        return this.moveFocus(0, -n);
    }

    boolean moveFocus(int dx, int dy) {
        if(!this.isInsideMap(currentX + dx, currentY + dy)) {
            return false;
        }
        currentX += dx;
        currentY += dy;
        this.centerCamera();
        return true;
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

    boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /** Drops the movers' animations; spriteOf loads them again when asked. */
    void releaseSprites() {
        for(java.util.Enumeration e = sprites.elements(); e.hasMoreElements();) {
            Animation.release((Animation)e.nextElement());
        }
        sprites.clear();
    }

    /** A mover is done with what it held: a script waiting for it may go on (advanceDialog). */
    void releaseTarget(Identified target) {
        if(target == waitingFor) {
            waitingFor = null;
        }
    }

    /** Keeps the key that has just opened a question, so that confirming hands it back (questionConfirmed). */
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
        textLines = DrawUtil.wrapText(text, canvas.getWidth() - 24, canvas);
        textPage = 0;
        messageTicks = 0;
    }

    /** The tile corner at or before x px. */
    static int snapToGridX(int x) {
        return x / TileMap.tileWidth * TileMap.tileWidth;
    }

    static int snapToGridY(int y) {
        return y / TileMap.tileHeight * TileMap.tileHeight;
    }

    /** The animation of a mover's sprite id (Enemy.width), /mans/<id>.ani. */
    Animation spriteOf(Enemy e) {
        Integer id = new Integer(e.width);
        Animation a = (Animation)sprites.get(id);
        if(a == null) {
            a = new Animation("/mans/" + e.width + ".ani");
            sprites.put(id, a);
        }
        return a;
    }

    // ==== Battles ====

    /** The status page of one general (openGeneralDialog). */
    static final int GENERAL = 15;
    BattleController battle;
    Combatant shownGeneral;

    /**
     * A script line starts battle battleId (/data/battles.txt: id, fixed, enemy units): the party's
     * first living generals and the first enemies take the three slots a side and slide in.
     */
    void startBattle(int battleId) {
        Combatant.game = this;
        Vector rows = Combatant.lines("/data/battles.txt", 99);
        String[] entry = null;
        for(int i = 0; i < rows.size(); i++) {
            if(Integer.parseInt(((String[])rows.elementAt(i))[0]) == battleId) {
                entry = (String[])rows.elementAt(i);
            }
        }
        bossFight = entry[1].equals("1");
        Dialog.enabled = !bossFight;
        activeMembers = new Vector();
        for(int i = 2; i < entry.length; i++) {
            activeMembers.addElement(new Combatant(Integer.parseInt(entry[i])));
        }
        attackMaxMan = 3;
        dialogIndex = 50;
        leftLineup = new Combatant[attackMaxMan];
        reserveSlots = new Combatant[attackMaxMan];
        damageCounts = new int[attackMaxMan];
        nameWidthsEnemy = new int[attackMaxMan];
        offsetsX = new int[attackMaxMan];
        offsetsY = new int[attackMaxMan];
        seat(allGenerals, leftLineup, damageCounts);
        seat(activeMembers, reserveSlots, nameWidthsEnemy);
        effectQueue = new Vector();
        battleRewards = new Vector();
        heroes = null;
        attacker = activeHero = leftBench = rightHero = null;
        actionResult = battleStarted = cursorSlot = turnCount = 0;
        maxCost = 15;
        ready = true;
        busy = confirmed = false;
        bottomMargin = 3 * GameCanvas.font.getHeight() + 8;
        bossAnim = new Animation("/battle/wheel.ani");
        fadeTimer = durationTicks = 0;
        animating = false;
        diwoImage = DrawUtil.loadImage(null, "/battle/diwo.png");
        ballImage = DrawUtil.loadImage(null, "/battle/ball.png");
        battleBackground = DrawUtil.loadImage(null, "/battle/bg.png");
        battle = new BattleController(this, canvas);
        actionLog.addElement(screenState + "@0");
        screenState = BATTLE;
        if(play) {
            // The battle's own track; releaseResources brings the field's back.
            audioPlayer.playSceneMusic(1);
            audioPlayer.startPlayback();
        }
    }

    /** The first living fighters of list take the slots, each to slide in from off screen. */
    void seat(Vector list, Combatant[] slots, int[] offsets) {
        for(int i = 0, n = 0; i < list.size() && n < slots.length; i++) {
            Combatant c = (Combatant)list.elementAt(i);
            if(c.alive) {
                Combatant.resetState(c);
                c.visible = true;
                c.finished = false;
                c.statusEffect = null;
                slots[n] = c;
                offsets[n++] = dialogIndex + 30;
            }
        }
    }

    /** A general joins the party (allGenerals), once. */
    void joinGeneral(int unitId) {
        for(int i = 0; i < allGenerals.size(); i++) {
            if(((Combatant)allGenerals.elementAt(i)).unitId == unitId) {
                return;
            }
        }
        allGenerals.addElement(new Combatant(unitId));
    }

    void writeParty(DataOutputStream out) throws IOException {
        out.writeInt(allGenerals.size());
        for(int i = 0; i < allGenerals.size(); i++) {
            Combatant c = (Combatant)allGenerals.elementAt(i);
            int[] values = {c.unitId, c.turn, c.hp, c.mp, c.alive ? 1 : 0, c.maxHpBase, c.baseMaxMp, c.baseAttack, c.baseDefense, c.baseSpeed, c.baseAccuracy, c.baseEvasion};
            for(int j = 0; j < values.length; j++) {
                out.writeInt(values[j]);
            }
        }
    }

    void readParty(DataInputStream in) throws IOException {
        allGenerals = new Vector();
        for(int n = in.readInt(); n > 0; n--) {
            Combatant c = new Combatant(in.readInt());
            c.turn = in.readInt();
            c.hp = in.readInt();
            c.mp = in.readInt();
            c.alive = in.readInt() == 1;
            c.maxHpBase = in.readInt();
            c.baseMaxMp = in.readInt();
            c.baseAttack = in.readInt();
            c.baseDefense = in.readInt();
            c.baseSpeed = in.readInt();
            c.baseAccuracy = in.readInt();
            c.baseEvasion = in.readInt();
            Combatant.refreshStats(c);
            allGenerals.addElement(c);
        }
    }

    void updateBattle() {
        if(screenState != GENERAL) {
            battle.update();
        }
    }

    void paintBattle(Graphics g) {
        int state = screenState == 7 || screenState == 8 ? lastState : screenState;
        if(state == GENERAL) {
            drawGeneralPage(g);
        } else if(state == 88) {
            battle.drawSelectTarget(g);
        } else {
            battle.drawBattle(g);
            if(state == 17 || state == 18) {
                battle.drawItemList(g);
            }
            if(state == 18) {
                battle.drawDetailMenu(g);
            }
            if(state == 19) {
                drawSkillList(g);
            }
        }
    }

    void keyBattle(int key) {
        switch(screenState) {
        case GENERAL:
            popScreen();
            break;
        case 88:
            battle.handleTargetKey(key);
            break;
        case 17:
            battle.handleItemKey(key);
            break;
        case 18:
            battle.handleDetailKey(key);
            break;
        case 19:
            skillLines();
            battle.handleAbilityKey(key);
            break;
        default:
            battle.handleKey(key);
        }
        resetFocus(key);
    }

    /** The selected skill's text, wrapped into MenuScreen.scrollLines again after each new choice. */
    void skillLines() {
        if(MenuScreen.scrollLines == null) {
            MenuScreen.scrollLines = DrawUtil.wrapText(CellBoard.getDescription(attacker.skills[selectedIndex2][0], this), canvas.getWidth() - 30, canvas);
            MenuScreen.scrollIndex = 0;
        }
    }

    /** State 19: the attacker's skills, the selected one's text below; left and right scroll it. */
    void drawSkillList(Graphics g) {
        int n = countCompleted(attacker);
        String[] names = new String[n];
        for(int i = 0; i < n; i++) {
            names[i] = CellBoard.getName(attacker.skills[i][0], this);
        }
        int lh = GameCanvas.font.getHeight();
        int w = canvas.getWidth() - 20;
        drawScrollList(g, names, 10, 10, w, n * lh + 10, selectedIndex2);
        skillLines();
        int y = 25 + n * lh;
        drawPanel(g, 10, y, w, 4 * lh + 10, 0, 0, 90, 255, 255, 255, 2, 1, false);
        g.setColor(0xFFFFFF);
        for(int i = 0; i < 4 && MenuScreen.scrollIndex + i < MenuScreen.scrollLines.length; i++) {
            DrawUtil.drawText(canvas, g, MenuScreen.scrollLines[MenuScreen.scrollIndex + i], 15, y + 5 + i * lh, 0);
        }
        drawScrollArrows(g, true, true);
    }

    int actionResult;
    Combatant activeHero;
    Vector activeMembers;
    Vector allGenerals = new Vector();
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
    Image battleBackground;
    boolean confirmed;
    int[] damageCounts;
    int dataCount;
    int dialogIndex;
    String[] generalMenu;
    String[] actionMenu;
    Image diwoImage;
    int durationTicks;
    Vector effectQueue;
    int fadeTimer;
    Combatant[] heroes;
    int cursorSlot;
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

    /** Reward points for actor dealing amount (damage or healing) to target: more against higher levels. */
    int rewardPoints(Combatant actor, int amount, Combatant target) {
        return (amount < 0 ? -amount : amount) * target.turn / actor.turn;
    }

    /** The number of skills c has learned. */
    int countCompleted(Combatant c) {
        return c.effectCount;
    }

    String describeActor(Combatant c, boolean plain) {
        return Combatant.units[c.unitId][1];
    }

    String statusOf(Combatant c) {
        if(!c.alive) {
            return "倒下";
        }
        Effect e = c.statusEffect;
        return e != null && e.kind >= 2 && e.kind <= 6 ? Effect.KINDS[e.kind] : "正常";
    }

    /** The bottom panel (bottomMargin high) with c's name, level, status, 体力 and 内力; side -1 our side. */
    void drawHeroInfo(Graphics g, Combatant c, int side) {
        int lh = GameCanvas.font.getHeight();
        int y = canvas.getHeight() - bottomMargin;
        drawPanel(g, 0, y, canvas.getWidth(), bottomMargin, side < 0 ? 0 : 90, 0, side < 0 ? 90 : 0, 255, 255, 255, 2, 1, false);
        g.setColor(0xFFFFFF);
        g.drawString(describeActor(c, true) + "  LV:" + c.turn + "  " + statusOf(c), 8, y + 4, 0);
        g.drawString("体力 " + c.hp + "/" + c.maxHp, 8, y + 4 + lh, 0);
        g.drawString("内力 " + c.mp + "/" + c.maxMp, 8, y + 4 + 2 * lh, 0);
    }

    static int indexIn(Combatant[] slots, Combatant c) {
        for(int i = 0; i < slots.length; i++) {
            if(slots[i] == c) {
                return i;
            }
        }
        return -1;
    }

    /** The first living fighter of list neither on the slots nor already queued to enter. */
    Combatant findIdleActor(Vector list, Combatant[] slots, Vector queue) {
        for(int i = 0; i < list.size(); i++) {
            Combatant c = (Combatant)list.elementAt(i);
            boolean idle = c.alive && indexIn(slots, c) < 0;
            for(int j = 0; idle && j < queue.size(); j++) {
                idle = ((LevelData)queue.elementAt(j)).down != c;
            }
            if(idle) {
                return c;
            }
        }
        return null;
    }

    /** c's slot on the left (leftLineup) or right (reserveSlots) side, -1 when it has none. */
    int findStageIndex(Combatant c, boolean left) {
        return indexIn(left ? leftLineup : reserveSlots, c);
    }

    /** The level of skill id that c has, 0 when it has not learned it. */
    int getSkillValue(Combatant c, int id) {
        for(int i = 0; i < c.effectCount; i++) {
            if(c.skills[i][0] == id) {
                return c.skills[i][1];
            }
        }
        return 0;
    }

    /** Whether a side (left: the party, else the enemies) still has a fighter standing. */
    boolean hasActiveGeneral(boolean left) {
        Vector list = left ? allGenerals : activeMembers;
        for(int i = 0; i < list.size(); i++) {
            if(((Combatant)list.elementAt(i)).alive) {
                return true;
            }
        }
        return false;
    }

    /** A general who can be sent into the battle: standing and not on the field. */
    boolean isAvailable(Combatant c) {
        return c.alive && indexIn(leftLineup, c) < 0;
    }

    /** The status page of c over the current screen; any key goes back (popScreen). */
    void openGeneralDialog(Combatant c) {
        shownGeneral = c;
        actionLog.addElement(screenState + "@0");
        screenState = GENERAL;
    }

    void drawGeneralPage(Graphics g) {
        Combatant c = shownGeneral;
        int lh = GameCanvas.font.getHeight();
        drawPanel(g, 0, 0, canvas.getWidth(), canvas.getHeight(), 0, 0, 90, 255, 255, 255, 2, 1, true);
        String[] rows = {describeActor(c, true) + "  LV:" + c.turn, "体力 " + c.hp + "/" + c.maxHp, "内力 " + c.mp + "/" + c.maxMp,
                "攻击 " + c.attack, "防御 " + c.defense, "速度 " + c.speed, "命中 " + c.accuracy, "回避 " + c.evasion, "状态 " + statusOf(c), "特技"};
        g.setColor(0xFFFFFF);
        for(int i = 0; i < rows.length + c.effectCount; i++) {
            g.drawString(i < rows.length ? rows[i] : "  " + CellBoard.getName(c.skills[i - rows.length][0], this), 12, 10 + i * lh, 0);
        }
        drawScrollArrows(g, false, true);
    }

    /** Escape and every battle's end: the battle's images go, the field comes back, its script goes on. */
    void releaseResources() {
        Animation.release(bossAnim);
        diwoImage = ballImage = battleBackground = null;
        battle = null;
        popScreen();
        audioPlayer.playTrack(-1);
        advanceDialog();
    }

    /** A win: each general's reward points raise its level by 1 + points / (500 * level). */
    void settleBattleWin() {
        queueMessage("战斗胜利！");
        for(int i = 0; i < battleRewards.size(); i++) {
            int[] reward = (int[])battleRewards.elementAt(i);
            if(reward[0] < 0) {
                continue;
            }
            Combatant c = (Combatant)allGenerals.elementAt(reward[0]);
            int levels = 1 + reward[1] / (500 * c.turn);
            c.turn += levels;
            c.maxHpBase += 12 * levels;
            c.baseMaxMp += 4 * levels;
            c.baseAttack += 3 * levels;
            c.baseDefense += 2 * levels;
            c.baseSpeed += levels;
            c.baseAccuracy += levels;
            c.baseEvasion += levels;
            Combatant.refreshStats(c);
            if(c.alive) {
                c.hp = c.maxHp;
                c.mp = c.maxMp;
            }
            queueMessage(describeActor(c, true) + " 升到 LV:" + c.turn);
        }
        releaseResources();
    }

    /** A defeat ends the game: back to the main menu. */
    void settleDefeat() {
        actionLog.removeAllElements();
        canvas.nextScene = 21;
        canvas.state = 1;
    }

    // ==== Items and the bag ====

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

    /** The page tabs, the page's items with icon and count, the selected item's text. */
    void paintBag(Graphics g) {
        BattleSystem b = battleSystem;
        Vector list = getBagPage(b.sceneIds[b.page]);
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
    }

    /**
     * Left/right switch the page; mode 0 (tabs): fire or down enters the list, back leaves the bag;
     * mode 1 (list): up/down pick, fire uses, back to the tabs; mode 2: up/down pick the general.
     */
    void keyBag(int key) {
        BattleSystem b = battleSystem;
        Vector list = getBagPage(b.sceneIds[b.page]);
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
        } else if(b.mode > 0 && (key == -5 || key == -6 || key == '5')) {
            Item item = (Item)list.elementAt(b.index);
            if(b.mode == 2) {
                useBagItem(item, (Combatant)allGenerals.elementAt(bagTarget));
            } else if(item.itemId == 9 || item.itemId == 10) {
                describer.useItem(item, this, attacker);
            } else if(b.page == 0 && bagInBattle) {
                useBagItem(item, attacker);
            } else if(b.page == 0) {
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
            battle.switchState(2);
        } else {
            int n = getBagPage(battleSystem.sceneIds[battleSystem.page]).size();
            battleSystem.mode = n > 0 ? 1 : 0;
            battleSystem.index = Math.min(battleSystem.index, n - 1);
        }
    }

    /** Opens the bag (state BAG) over the field or a battle; back leaves it with popScreen. */
    void openBag() {
        bagInBattle = screenState == BATTLE;
        actionLog.addElement(screenState + "@0");
        screenState = BAG;
        battleSystem.page = 0;
        battleSystem.mode = 0;
    }

    /** The held items of a bag page: scene 0 those used on a general, 1 equipment and materials. */
    Vector getBagPage(int scene) {
        Vector list = new Vector();
        for(int i = 0; i < bag.size(); ++i) {
            Item item = (Item)bag.elementAt(i);
            if((describer.isCrafted(item.itemId) || describer.canUseItem(item.itemId) ? 1 : 0) == scene) {
                list.addElement(item);
            }
        }
        return list;
    }

    // ==== The world map ====

    /**
     * Opens the world map at the player's place (cityId): travel from a script line, which the
     * arrival goes on with; browse from the field menu, which closes back to the field.
     */
    void openWorldMap(boolean travel) {
        if(MapScreen.mapPoints == null) {
            MapScreen.mapPoints = MapPoint.parse(readLines("/data/mappoints.txt"));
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

    /** true: drops the field's tile images before the world map opens (drawing loads them again). */
    void clearBackground(boolean drop) {
        if(drop) {
            map.releaseImages();
        }
    }

    /** Puts the player on map mapId at (x, y) px facing direction; the map loads unless isLoaded. */
    void enterMap(int mapId, int y, int x, int direction) {
        if(!isLoaded) {
            this.loadMap("/maps/" + mapId + ".map", mapId, x, y);
        }
        currentX = currentLocation.posX = x;
        currentY = currentLocation.posY = y;
        currentLocation.direction = direction;
        Mover.turnAround(currentLocation);
        this.centerCamera();
    }

    /** Key 0 on the world map: the music settings over it, whose back returns to the map. */
    void pushSceneAndReset() {
        MenuScreen.openSettings(screenState);
    }

    /** The field again after the world map: the view back on the player. */
    void redrawMap(boolean unused) {
        currentX = currentLocation.posX;
        currentY = currentLocation.posY;
        this.centerCamera();
    }

    /** The world map has entered a place: the place's arrival text waits in pendingText. */
    static void setArrivalText() {
        MapScreen.game.pendingText = "来到了" + MapScreen.mapPoints[MapScreen.game.cityId].name;
    }

    // ==== Mini-games ====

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
