import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Full-screen canvas that owns the game loop. state picks the screen: 1 the menu (entered at
 * screenState = nextScene), 0 a new game, 10 a game that the menu then fills from the save.
 */
public class GameCanvas extends Canvas implements Runnable {
   static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   static String saveName = "rpg";
   static Animation ani2 = null;
   static boolean upgradeEnabled = false;
   static String upgradeUrl = null;
   MIDlet midlet;
   Screen screen = null;
   int state = 1;
   int nextScene = 0;
   int shownState = -1;
   boolean running = false;

   public GameCanvas(MIDlet midlet) {
      this.setFullScreenMode(true);
      this.midlet = midlet;
      upgradeEnabled = "true".equals(midlet.getAppProperty("Upgrade-Enabled"));
      upgradeUrl = midlet.getAppProperty("Upgrade-URL");
      GameScreen.canvas = this;
      GameScreen.audioPlayer = MusicPlayer.getInstance(this);
   }

   void start() {
      this.running = true;
      new Thread(this).start();
   }

   public void run() {
      while(this.running) {
         long begin = System.currentTimeMillis();
         this.step();
         this.repaint();
         this.serviceRepaints();
         long rest = 50L - (System.currentTimeMillis() - begin);
         try {
            Thread.sleep(rest > 5L ? rest : 5L);
         } catch (InterruptedException e) {
         }
      }
   }

   /**
    * One tick of the loop: a changed state builds its screen first.
    */
   synchronized void step() {
      if(this.state != this.shownState) {
         this.refresh();
      }
      this.screen.update();
   }

   /**
    * Releases the old screen and builds the one that state names.
    */
   void refresh() {
      if(this.screen != null) {
         this.screen.onExit();
         this.screen.release();
      }
      this.shownState = this.state;
      if(this.state == 1) {
         MenuScreen menu = MenuScreen.getInstance(this);
         GameScreen.screenState = this.nextScene;
         if(this.nextScene == 21) {
            menu.startMenu();
         }
         this.screen = menu;
      } else {
         this.screen = new GameScreen(this, this.state == 0);
      }
      this.screen.onEnter();
   }

   protected synchronized void paint(Graphics g) {
      if(this.screen != null) {
         g.setFont(font);
         this.screen.paint(g);
      }
   }

   protected synchronized void keyPressed(int key) {
      if(key != 0 && this.screen != null) {
         this.screen.handleKey(key);
      }
   }

   /** A held key acts again, as the phone repeats it. */
   protected void keyRepeated(int key) {
      this.keyPressed(key);
   }

   protected synchronized void keyReleased(int key) {
      if(key != 0 && this.screen != null) {
         this.screen.keyReleased(key);
      }
   }

   void quit() {
      this.running = false;
      this.midlet.notifyDestroyed();
   }

   /**
    * Reads a UTF-8 text resource whole.
    */
   String readText(String path) {
      StringBuffer sb = new StringBuffer();
      try {
         InputStream is = this.getClass().getResourceAsStream(path);
         InputStreamReader r = new InputStreamReader(is, "UTF-8");
         int c;
         while((c = r.read()) != -1) {
            sb.append((char)c);
         }
         r.close();
      } catch (Exception e) {
         e.printStackTrace();
      }
      return sb.toString();
   }
}
