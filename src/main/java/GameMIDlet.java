import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet: creates the canvas, shows it and starts its loop.
 */
public class GameMIDlet extends MIDlet {
   GameCanvas canvas = null;

   protected void startApp() {
      if(this.canvas == null) {
         this.canvas = new GameCanvas(this);
         Display.getDisplay(this).setCurrent(this.canvas);
         this.canvas.start();
      }
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
      if(this.canvas != null) {
         this.canvas.running = false;
      }
   }
}
