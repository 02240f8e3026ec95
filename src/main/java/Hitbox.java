import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Hitbox {
    int height;
    int offsetX;
    int offsetY;
    int speed;
    int width;
}
