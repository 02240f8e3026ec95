import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Tile {
    Tile() {
    }
    byte flipMode;
    short height;
    short id;
    byte rotateMode;
    byte sheetId;
    short srcX;
    short srcY;
    short width;
}
