import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void titleThenMainMenu() throws Exception {
        Phone.key(Phone.FIRE);
        Phone.waitFor("the main menu", () -> Phone.state() == 104);
        assertEquals("开始游戏", Phone.labels("itemPanel")[0]);
    }
}
