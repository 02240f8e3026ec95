import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Static drawing, text and random helpers shared by every screen.
 */
public class DrawUtil {
   /** Sprite.TRANS_* by rotation (0, 90, 180, 270), unflipped then flipped. */
   static final byte[][] TRANSFORMS = {
      {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270},
      {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270}
   };

   /**
    * Draws the frame of an image cut into w x h cells, left to right, then top to bottom.
    */
   static void drawSprite(GameCanvas canvas, Graphics g, Image img, int x, int y, int w, int h, int frame) {
      int cols = img.getWidth() / w;
      g.drawRegion(img, frame % cols * w, frame / cols * h, w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
   }

   static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
      g.drawRegion(img, sx, sy, w, h, transform, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
   }

   static void drawRegion(Graphics g, int transform, Image img, int x, int y, int sx, int sy, int w, int h, int anchor) {
      drawRegion(g, img, sx, sy, w, h, transform, x, y, anchor);
   }

   /**
    * Draws one line. '#' and '$' start a highlighted run that '/' ends.
    */
   static void drawText(GameCanvas canvas, Graphics g, String text, int x, int y, int anchor) {
      int plain = g.getColor();
      Font font = g.getFont();
      int start = 0;
      for(int i = 0; i <= text.length(); ++i) {
         char c = i < text.length() ? text.charAt(i) : '/';
         if(c == '#' || c == '$' || c == '/') {
            String part = text.substring(start, i);
            g.drawString(part, x, y, Graphics.TOP | Graphics.LEFT);
            x += font.stringWidth(part);
            start = i + 1;
            g.setColor(c == '#' ? 0xFFFF00 : c == '$' ? 0x00FF00 : plain);
         }
      }
      g.setColor(plain);
   }

   /**
    * Splits text into lines at '&' and where a line would grow wider than width. A highlighted run
    * cut by a line end is closed and opened again on the next line.
    */
   static String[] wrapText(String text, int width, GameCanvas canvas) {
      Vector lines = new Vector();
      StringBuffer line = new StringBuffer();
      int lineWidth = 0;
      char open = 0;
      for(int i = 0; i < text.length(); ++i) {
         char c = text.charAt(i);
         if(c == '&') {
            lines.addElement(line.toString() + (open != 0 ? "/" : ""));
            line = new StringBuffer(open != 0 ? String.valueOf(open) : "");
            lineWidth = 0;
         } else if(c == '#' || c == '$') {
            open = c;
            line.append(c);
         } else if(c == '/') {
            open = 0;
            line.append(c);
         } else if(c != '\r' && c != '\n') {
            int w = GameCanvas.font.charWidth(c);
            if(lineWidth + w > width && lineWidth > 0) {
               lines.addElement(line.toString() + (open != 0 ? "/" : ""));
               line = new StringBuffer(open != 0 ? String.valueOf(open) : "");
               lineWidth = 0;
            }
            line.append(c);
            lineWidth += w;
         }
      }
      if(lineWidth > 0) {
         lines.addElement(line.toString());
      }
      String[] out = new String[lines.size()];
      lines.copyInto(out);
      return out;
   }

   /**
    * Mover directions are -1 left, 0 up, 1 right, 2 down; the art faces right.
    */
   static boolean isFlipped(int direction) {
      return direction == -1;
   }

   /**
    * The image at path; a field that already holds one keeps it.
    */
   static Image loadImage(Image current, String path) {
      if(current != null) {
         return current;
      }
      try {
         return Image.createImage(path);
      } catch (IOException e) {
         System.out.println("no image " + path);
         return null;
      }
   }

   /**
    * Uniform in [0, n); 0 when n is not positive.
    */
   static int nextInt(Random random, int n) {
      return n <= 0 ? 0 : random.nextInt(n);
   }

   /**
    * A tile's flip (0 or 1) and rotation (0 to 3 quarter turns) as a Sprite transform.
    */
   static byte transform(byte flipMode, byte rotateMode) {
      return TRANSFORMS[flipMode & 1][rotateMode & 3];
   }
}
