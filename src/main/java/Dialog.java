import javax.microedition.lcdui.Graphics;

/**
 * The game's own dialog, a question over the battle (GameScreen.showMessage); its state is static,
 * so any instance serves. openMenu asks whether to start the game over: confirming it
 * (MenuScreen.handleMessageKey) calls confirm, whose true starts a new game; cancelling resets the
 * fields. While enabled (a battle one may leave), skill 39 takes its user out of the battle.
 */
public class Dialog {
    static boolean confirmed;
    static boolean enabled;
    static int selected;
    static String text;
    static boolean visible;
    static boolean waiting;

    /** Skill 39: asked first (questionConfirmed protocol), then its user pays the 内力 and leaves the battle. */
    void apply(GameScreen game, int slot, int skillId, Combatant user) {
        int cost = CellBoard.getManaCost(skillId, game);
        if(user.mp < cost) {
            GameScreen.showTextNow("武将内力不够!", null);
        } else if(!GameScreen.questionConfirmed) {
            GameScreen.showMessage("是否使用" + CellBoard.getName(skillId, game) + "脱离战斗？");
        } else {
            GameScreen.questionConfirmed = false;
            user.mp -= cost;
            GameScreen.popScreen();
            game.releaseResources();
            game.queueMessage(game.describeActor(user, true) + " 脱离了战斗");
        }
    }

    /**
     * Takes the open question as answered yes; true when there was one. The caller then asks the
     * canvas for a new game (state 0), which is built again even while one runs: the screens stacked
     * on actionLog go, and the field's music comes back.
     */
    boolean confirm() {
        boolean yes = visible;
        visible = false;
        text = null;
        if(yes) {
            GameScreen.actionLog.removeAllElements();
            GameScreen.audioPlayer.playTrack(-1);
            GameScreen.canvas.shownState = -1;
        }
        return yes;
    }

    void draw(Graphics g) {
        if(visible) {
            GameScreen.drawMessage(g);
        }
    }

    /** The battle's right soft key: asks whether to start over; its confirmation comes back here. */
    void openMenu(GameScreen game) {
        if(!GameScreen.questionConfirmed) {
            visible = true;
            text = "是否重新开始游戏？";
            GameScreen.showMessage(text);
        }
    }
}
