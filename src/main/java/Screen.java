import javax.microedition.lcdui.Graphics;

/**
 * One screen of the canvas: MenuScreen or GameScreen. The canvas routes its loop, keys and
 * painting to the current one.
 */
public interface Screen {
   void onEnter();
   void onExit();
   void handleKey(int key);
   void keyReleased(int key);
   void update();
   void paint(Graphics g);
   void release();
   void onHide();
}
