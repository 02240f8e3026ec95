/**
 * Holds a position, an integer state next to three state constants, and a frame delay that starts
 * at 10.
 */
public class FrameState {
   int x;
   int y;
   int state;
   int frameDelay = 10;
   static final int STATE_FLYING = 0;
   static final int STATE_EXPLODING = 1;
   static final int STATE_DONE = 2;
}
