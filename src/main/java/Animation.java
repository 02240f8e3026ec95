import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Clips of frames cut from one sheet image, read from a plain-text .ani resource:
 * the first line is the sheet path, then one line a frame,
 * "clip sx sy w h anchorX anchorY boxX boxY boxW boxH speed"; '#' starts a comment line.
 * A frame is drawn with its anchor at (x, y); its hit box is relative to the same point.
 */
public class Animation {
   Image sheet;
   /** [clip][frame] = {sx, sy, w, h, anchorX, anchorY} */
   int[][][] frames;
   Hitbox[][] boxes;

   public Animation(String path) {
      Vector rows = GameScreen.readLines(path);
      String sheetPath = (String)rows.elementAt(0);
      rows.removeElementAt(0);
      int clips = 0;
      for(int i = 0; i < rows.size(); ++i) {
         int[] fields = parseInts((String)rows.elementAt(i));
         rows.setElementAt(fields, i);
         clips = Math.max(clips, fields[0] + 1);
      }
      this.sheet = DrawUtil.loadImage(null, sheetPath);
      int[] counts = new int[clips];
      for(int i = 0; i < rows.size(); ++i) {
         ++counts[((int[])rows.elementAt(i))[0]];
      }
      this.frames = new int[clips][][];
      this.boxes = new Hitbox[clips][];
      for(int k = 0; k < clips; ++k) {
         this.frames[k] = new int[counts[k]][];
         this.boxes[k] = new Hitbox[counts[k]];
         counts[k] = 0;
      }
      for(int i = 0; i < rows.size(); ++i) {
         int[] fields = (int[])rows.elementAt(i);
         int index = counts[fields[0]]++;
         this.frames[fields[0]][index] = new int[] {fields[1], fields[2], fields[3], fields[4], fields[5], fields[6]};
         if(fields[9] > 0 || fields[10] > 0) {
            Hitbox box = new Hitbox();
            box.offsetX = fields[7];
            box.offsetY = fields[8];
            box.width = fields[9];
            box.height = fields[10];
            box.speed = fields[11];
            this.boxes[fields[0]][index] = box;
         }
      }
   }

   static int[] parseInts(String line) {
      int[] values = new int[12];
      int count = 0;
      int start = -1;
      for(int i = 0; i <= line.length() && count < values.length; ++i) {
         boolean blank = i == line.length() || line.charAt(i) == ' ' || line.charAt(i) == '\t';
         if(!blank && start < 0) {
            start = i;
         } else if(blank && start >= 0) {
            values[count++] = Integer.parseInt(line.substring(start, i));
            start = -1;
         }
      }
      return values;
   }

   /**
    * Draws frame of clip with its anchor at (x, y), mirrored when flip. A frame past the clip's
    * end draws nothing.
    */
   static void draw(Animation a, Graphics g, int x, int y, int clip, int frame, boolean flip) {
      if(clip < 0 || clip >= a.frames.length || frame < 0 || frame >= a.frames[clip].length) {
         return;
      }
      int[] f = a.frames[clip][frame];
      if(flip) {
         g.drawRegion(a.sheet, f[0], f[1], f[2], f[3], Sprite.TRANS_MIRROR, x + f[4] - f[2], y - f[5], Graphics.TOP | Graphics.LEFT);
      } else {
         g.drawRegion(a.sheet, f[0], f[1], f[2], f[3], Sprite.TRANS_NONE, x - f[4], y - f[5], Graphics.TOP | Graphics.LEFT);
      }
   }

   /** Number of clips. */
   static int frameCount(Animation a) {
      return a.frames.length;
   }

   /** Number of frames in clip. */
   static int frameCount(Animation a, int clip) {
      return a.frames[clip].length;
   }

   /** {width, height} of a frame. */
   static int[] getFrameSize(Animation a, int clip, int frame) {
      int[] f = a.frames[clip][frame];
      return new int[] {f[2], f[3]};
   }

   /** The frame's hit box, or null where it has none. */
   static Hitbox getHitbox(Animation a, int clip, int frame) {
      return a.boxes[clip][frame];
   }

   static void release(Animation a) {
      if(a != null) {
         a.sheet = null;
      }
   }
}
