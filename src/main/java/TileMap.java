/*
 * Loads a tile map from a binary resource and draws it one cell at a time. The resource holds a
 * size header, a table of image sheets, a table of tiles (a region of a sheet plus flip and rotate
 * modes), then one byte per cell per layer. drawLayers paints every layer of a cell from bottom to
 * top and passes each byte to drawTile. drawTile finds the tile and its sheet by linear search and
 * loads the sheet image on first use. tileIndexAt maps a tile id to an entry of the static
 * tileIndices tables by matching sheet names against tileNames.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * TileMap — loads a tile map from a binary .map resource and draws it
 * tile by tile from its layers.
 */
public final class TileMap {

    // ---- tile index mapping ---------------------------------
    static String[] tileNames = null;
    static int[][] tileIndices = null;

    /**
     * Id 0 is an empty cell and maps to 0, as does any id when no name table has been set.
     */
    int tileIndexAt(int original) {
        if (original == 0) return 0;
        if (tileNames == null) return 0;

        // 1. find sheet name
        Tile t = findTile(original);
        ImageInfo sheet = findSheet(t.sheetId);

        // 2. find matching map entry
        int idx = -1;
        for (int j = 0; j < tileNames.length; j++) {
            // A sheet matches when either name contains the other; the first matching entry of
            // tileNames wins.
            if (sheet.name.indexOf(tileNames[j]) != -1 || tileNames[j].indexOf(sheet.name) != -1) {
                idx = j;
                break;
            }
        }
        if (idx == -1) return 0;

        // 3. compute tile index in sheet
        int[] indices = tileIndices[idx];
        if (sheet.image == null) {
            sheet.image = DrawUtil.loadImage(sheet.image, sheet.name);
        }
        int sw = sheet.image.getWidth();
        int sh = sheet.image.getHeight();
        int tilesPerRow = sw / tileWidth;
        int numRows = sh / mapHeight;
        int tileCol = t.srcX / tileWidth;
        int tileRow = t.srcY / tileHeight;
        // Tiles are numbered row by row within the sheet. For example, a 64-pixel-wide sheet with
        // 16-pixel tiles has 4 tiles per row, so a tile at srcX 32, srcY 16 is column 2, row 1 and
        // gets index 1*4+2 = 6.
        int tileIdx = tileRow * tilesPerRow + tileCol;

        return indices[tileIdx];
    }

    public int mapWidth;
    public int mapHeight;
    /**
     * These sizes are static, so each load overwrites them for every TileMap and for any code that
     * reads TileMap.tileWidth or tileHeight.
     */
    public static int tileWidth = 16;
    public static int tileHeight = 16;
    public int columns;
    public int rows;
    public ImageInfo[] sheets;
    public Tile[] tiles;
    public ColorRgb[][] cells;
    public byte[][][] layers;

    /**
     * Only drops the cached sheet images, which drawTile reloads on next use; release also drops
     * all tables.
     */
    void releaseImages() {
        if (sheets != null) {
            for (int j = 0; j < sheets.length; j++) {
                sheets[j].image = null;
            }
        }
    }

    void release() {
        if (sheets != null) {
            for (int j = 0; j < sheets.length; ++j) {
                sheets[j].image = null;
            }
            sheets = null;
        }

        tiles = null;
        cells = null;
        layers = null;
    }

    // ---- lookup helpers --------------------------------------------------------

    ImageInfo findSheet(int id) {
        // Returns the first sheet whose kind equals the id, or null when none does.
        for (int i = 0; i < sheets.length; i++) {
            if (sheets[i].kind == id) return sheets[i];
        }
        return null;
    }

    Tile findTile(int id) {
        for (int i = 0; i < tiles.length; i++) {
            if (tiles[i].id == id) return tiles[i];
        }
        return null;
    }

    /**
     * Draw all layers at the given tile coordinate.
     * Layer 0 is drawn first (bottom), last layer on top.
     */
    public void drawLayers(Graphics g, int x, int y, int tc, int tr) {
        for (int i = 0; i < layers.length; i++) {
            // When layer 0 is empty at this cell, the cell is first filled black. Higher layers
            // are then drawn over black instead of over whatever was painted there before.
            if(i == 0 && layers[i][tc][tr] == 0) {
                int oldColor = g.getColor();

                g.setColor(0, 0, 0);
                g.fillRect(x, y, tileWidth, tileHeight);

                g.setColor(oldColor);
            }
            drawTile(g, x, y, layers[i][tc][tr]);
        }
    }
    /**
     * Draw a single tile by its ID.
     */
    public void drawTile(Graphics g, int x, int y, int tileId) {
        // Id 0 marks an empty cell, so nothing is drawn.
        if (tileId == 0) return;

        Tile t = findTile(tileId);
        ImageInfo sheet = findSheet(t.sheetId);

        byte transform = DrawUtil.transform(t.flipMode, t.rotateMode);

        // load the sheet image on first use
        Image img = sheet.image;
        // The image is loaded once and then stays cached in the sheet until releaseImages or
        // release clears it.
        if (img == null) {
            sheet.image = DrawUtil.loadImage(sheet.image, sheet.name);
        }
        DrawUtil.drawRegion(g, sheet.image, t.srcX, t.srcY, t.width, t.height, transform, x, y, 0);
    }

    // ---- constructors ------------------------------------------------------------

    public TileMap(String resource, int levelHint) {
        loadFromResource(resource, levelHint);
    }

    public TileMap() {
    }

    /** Load a binary .map file from the given resource path. */
    public void load(String resource, int levelHint) {
        loadFromResource(resource, levelHint);
    }

    /**
     * Fields are read in the fixed order header, sheets, tiles, layers. For example, a width of
     * 320 with 16-pixel tiles gives 20 columns. Any exception is only printed, and the fields read
     * up to that point are kept.
     */
    private boolean loadFromResource(String resource, int levelHint) {
        try {
            InputStream is = getClass().getResourceAsStream(resource);
            DataInputStream dis = new DataInputStream(is);

            // header
            mapWidth = dis.readInt();
            mapHeight = dis.readInt();
            tileWidth = dis.readInt();
            tileHeight = dis.readInt();
            columns = mapWidth / tileWidth;
            rows = mapHeight / tileHeight;

            // sheets
            int nSheets = dis.readInt();
            sheets = new ImageInfo[nSheets];
            for (int i = 0; i < nSheets; i++) {
                byte sheetId = dis.readByte();
                String name = dis.readUTF();
                ImageInfo sheet = new ImageInfo();
                sheet.kind = sheetId;
                sheet.name = name;
                sheets[i] = sheet;
            }

            // tiles
            int nTiles = dis.readInt();
            tiles = new Tile[nTiles];
            for (int i = 0; i < nTiles; i++) {
                short id = dis.readShort();
                byte sheetId = dis.readByte();
                short srcX = dis.readShort();
                short srcY = dis.readShort();
                short width = dis.readShort();
                short height = dis.readShort();
                byte flipMode = dis.readByte();
                byte rotateMode = dis.readByte();
                Tile tile = new Tile();
                tile.id = id;
                tile.sheetId = sheetId;
                tile.srcX = srcX;
                tile.srcY = srcY;
                tile.width = width;
                tile.height = height;
                tile.flipMode = flipMode;
                tile.rotateMode = rotateMode;
                tiles[i] = tile;
            }

            // layers: byte[numLayers][columns][rows]
            // layers[z][col][row]
            int nLayers = dis.readInt();
            // Bytes are stored column by column, as layers[layer][column][row], which is the index
            // order drawLayers uses.
            layers = new byte[nLayers][columns][rows];
            for (int i = 0; i < nLayers; i++) {
                for (int col = 0; col < columns; col++) {
                    for (int row = 0; row < rows; row++) {
                        layers[i][col][row] = dis.readByte();
                    }
                }
            }

            dis.close();
            is.close();

            // reduce memory footprint
            System.gc();
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        System.gc();
        return true;
    }
}
