/**
 * One tile of a map's sheets, read from the .map file: its id, its sheet, the region it is cut
 * from, and its flip and rotation.
 */
public class Tile {
    byte flipMode;
    short height;
    short id;
    byte rotateMode;
    byte sheetId;
    short srcX;
    short srcY;
    short width;
}
