/**
 * How a skill's effect grid is laid out, from the skill's layout string
 * "layout,columns,spacing,flipped,animation path" (SkillText.getLayout): cells per target, the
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

    void setLayout(String spec) {
        String[] parts = new String[5];
        for(int i = 0, at = 0; i < 5; i++) {
            int comma = spec.indexOf(',', at);
            parts[i] = spec.substring(at, comma < 0 ? spec.length() : comma);
            at = comma + 1;
        }
        layout = parts[0];
        columns = Integer.parseInt(parts[1]);
        spacing = Integer.parseInt(parts[2]);
        flipped = parts[3].equals("1");
        animation = new Animation(parts[4]);
    }
}
