import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapPoint {
    String description;
    int entryDirection;
    int gridX;
    int gridY;
    int mapId;
    String name;
    int x;
    int y;
}
