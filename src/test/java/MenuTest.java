import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {
    @Test
    public void startsAtTheMusicPrompt() throws Exception {
        GameCanvas c = TestPhone.fresh();
        assertTrue(c.screen instanceof MenuScreen);
        assertEquals(0, GameScreen.screenState);
        assertEquals(240, c.getWidth());
        assertEquals(320, c.getHeight());
        TestPhone.paint();
    }
}
