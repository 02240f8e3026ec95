/**
 * frameDelay starts at 10. The state constants run from 0 to 2.
 */
public class FrameState {
   int x;
   int frame;
   int index;
   int frameDelay = 10;
   static final int STATE_NEW = 0;
   static final int STATE_DO = 1;
   static final int STATE_IF = 2;
}
