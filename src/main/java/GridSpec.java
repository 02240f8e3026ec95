/**
 * How a skill's effect grid is laid out, from the skill's layout string
 * "layout,columns,spacing,flipped,animation path" (SkillText.getTryName): cells per target, the
 * delay between their starts, mirrored (the cells then never hit), and the animation each plays.
 */
public class GridSpec {
    /** The layout comes with setLayout; the game is not kept. */
    GridSpec(GameScreen game) {
    }
    Animation animation;
    int columns;
    boolean flipped;
    String layout;
    int spacing;

    void release() {
        Animation.release(animation);
        animation = null;
    }

    void setLayout(String s) {
        String[] f = new String[5];
        for(int i = 0, at = 0; i < 5; i++) {
            int c = s.indexOf(',', at);
            f[i] = s.substring(at, c < 0 ? s.length() : c);
            at = c + 1;
        }
        layout = f[0];
        columns = Integer.parseInt(f[1]);
        spacing = Integer.parseInt(f[2]);
        flipped = f[3].equals("1");
        animation = new Animation(f[4]);
    }
}
