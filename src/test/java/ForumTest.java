/*
 * Drives the forum screen end to end against a local ForumServer, whose address reaches the game
 * as the Forum-URL attribute. The tests run in name order and share the server and the forum view,
 * so each one starts on the page the one before left: board five, the posted topic, its reply,
 * then home and back to the game. Pages are read back from the ForumCanvas form, whose ticker
 * shows while a page loads. Commands are delivered by calling commandAction on the view directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import server.ForumServer;

/** 互动论坛 through ForumCanvas and the stand-in forum server (issue "Forum"). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ForumTest {
    static ForumServer server;
    static Object forum;

    @BeforeClass
    public static void start() throws Exception {
        // Built with 0; the port it reports is what goes into the Forum-URL attribute.
        server = new ForumServer(0);
        Phone.start("Forum-URL: http://127.0.0.1:" + server.port() + "/javabbs/");
        Phone.newGame("论客");
    }

    static Form form() throws Exception {
        return (Form) Phone.get(Phone.type("ForumCanvas"), "form");
    }

    static String ticker() throws Exception {
        Ticker ticker = form().getTicker();
        return ticker == null ? null : ticker.getString();
    }

    /**
     * Done once the ticker is gone or shows the failure text; waitFor fails the test after 20
     * seconds otherwise.
     */
    static void loaded() throws Exception {
        Phone.waitFor("the page", () -> ticker() == null || ticker().equals("页面加载失败！"));
    }

    static String page() throws Exception {
        // A StringItem adds its text as it is, and any other item adds its label and a newline, so
        // text fields appear only by label.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < form().size(); i++) {
            Item item = form().get(i);
            text.append(item instanceof StringItem ? ((StringItem) item).getText() : item.getLabel() + "\n");
        }
        return text.toString();
    }

    /** 进入 on line n (from 1), as the phone sends an item's command. */
    static void enter(int line) throws Exception {
        // The line is counted from 1, so enter(3) sends the item command with form item 2.
        Phone.callOn(forum, "commandAction", Phone.get(Phone.type("ForumCanvas"), "enterCommand"), form().get(line - 1));
    }

    static void command(String name) throws Exception {
        // Here the displayable passed is the form itself, not one of its items.
        Phone.callOn(forum, "commandAction", (Command) Phone.get(Phone.type("ForumCanvas"), name), form());
    }

    @Test
    public void a_theTabOpensBoardFive() throws Exception {
        Phone.key(Phone.SOFT_LEFT);
        Phone.keys(Phone.LEFT, Phone.FIRE);
        // The view that later tests use as the target of commandAction; they fail if this test has
        // not set it.
        forum = Phone.get("subView");
        assertEquals("java_listb.asp?BoardID=5", Phone.get(forum, "currentPath"));
        loaded();
        assertEquals("1.发表新主题\n", page());
    }

    @Test
    public void b_postingATopicListsIt() throws Exception {
        enter(1);
        loaded();
        ((TextField) form().get(0)).setString("求组队 & 练级");
        // Only the title is filled, so submitting must be refused with the empty-field message.
        enter(3);
        assertEquals("2各项不能为空！", ticker());
        ((TextField) form().get(1)).setString("一起去荒芜大地");
        enter(3);
        loaded();
        assertEquals("1.发表新主题\n2.求组队 & 练级 (0)\n", page());
    }

    @Test
    public void c_aReplyShowsUnderItsTopic() throws Exception {
        enter(2);
        loaded();
        assertTrue(page().startsWith("1.求组队 & 练级\n2.一起去荒芜大地\n3.回复此主题"));
        enter(3);
        loaded();
        ((TextField) form().get(0)).setString("算我一个");
        enter(2);
        loaded();
        assertTrue(page().contains("3.回复: 算我一个\n"));
    }

    @Test
    public void d_homeRefreshAndBackToTheGame() throws Exception {
        command("homeCommand");
        loaded();
        assertTrue(page().startsWith("1.综合讨论\n") && page().contains("5.玩家交流\n"));
        // Right after the command, the ticker must show the loading text before the page arrives.
        command("refreshCommand");
        assertEquals("页面正在加载中...", ticker());
        loaded();
        assertEquals("", Phone.get(forum, "currentPath"));
        command("backCommand");
        // A few frames let the display switch back to the game canvas.
        Phone.frames(3);
        Object display = Phone.midlet("display");
        assertEquals(Phone.game, display.getClass().getMethod("getCurrent").invoke(display));
    }

    @Test
    public void e_withTheServerDownTheLoadFails() throws Exception {
        // stopServer returns only once the port refuses connections, so the refresh cannot still
        // reach it.
        Phone.stopServer(server.port(), server::stop);
        command("refreshCommand");
        loaded();
        assertEquals("页面加载失败！", ticker());
    }
}
