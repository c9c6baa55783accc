/*
 * Checks purchases made by text message against the emulator's sms Connection, whose setAccepting
 * decides whether a send succeeds and whose sent list records each message. Purchases come from
 * three places: the offers behind key 9, the shop's prompt when gold runs short, and the paid
 * revive after a defeat. @After sets the connection back to refusing, so each test starts unpaid
 * unless it switches payment on itself. The tests run in name order because d continues from where
 * c left the hero, and e relies on Phone.start having been given no ranking address.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.cldc.sms.Connection;

/** Purchases by text message, against the billing stand-in (issue "SMS purchases"). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.newGame("顾客");
    }

    @After
    public void unpaid() {
        // Runs after every test, even a failed one, so that payment switched on in one test cannot
        // carry over into the next.
        Connection.setAccepting(false);
    }

    static int count(int item) throws Exception {
        // countByValue gives the number of bag entries holding that item id.
        return ((Number) Phone.call("countByValue", item)).intValue();
    }

    /**
     * Opens the offer dialog with key 9 (state 25), selects offer n by setting the dialog's field
     * directly, confirms with FIRE, and leaves with SOFT_RIGHT to state 11 whether or not the
     * purchase went through.
     */
    static void offer(int n) throws Exception {
        Phone.key('9');
        assertEquals(25, Phone.state());
        assertEquals("短信购买", String.join("", (String[]) Phone.get(Phone.get("dialog"), "lines")));
        Phone.set(Phone.get("dialog"), "selected", n);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(11, Phone.state());
    }

    @Test
    public void a_refusedOffersGrantNothing() throws Exception {
        for (int n = 0; n < 3; n++) {
            offer(n);
        }
        // Offers 0, 1 and 2 grant items 1, 3 and 5, and with the connection refusing, none of them
        // arrives.
        assertEquals(0, count(1) + count(3) + count(5));
    }

    @Test
    public void b_paidOffersGrantTheirItems() throws Exception {
        Connection.setAccepting(true);
        // Counts messages from the current size of the list, since earlier tests may already have
        // added to it.
        int sent = Connection.sent.size();
        offer(0);
        offer(1);
        offer(2);
        // The three offers grant 3, 2 and 1 items respectively, one message is sent per offer, and
        // the last message goes to the third offer's address.
        assertEquals(3, count(1));
        assertEquals(2, count(3));
        assertEquals(1, count(5));
        assertEquals(sent + 3, Connection.sent.size());
        assertEquals("sms://SERVICE_NUMBER SERVICE_CODE_1", Connection.sent.lastElement());
    }

    /**
     * Walks up from (16, 5) into the shop (state 24), empties the hero's gold, and tries a
     * purchase from the shop grid, which brings up the prompt (state 26).
     */
    static void shortOfGold() throws Exception {
        WorldTest.place(16, 5);
        Phone.hold(Phone.UP, 6);
        Phone.waitFor("the shop", () -> Phone.state() == 24);
        Phone.hero("gold", 0);
        MenusTest.use("shopGrid", 6, 0);
        assertEquals(26, Phone.state());
    }

    @Test
    public void c_theShopsPromptBuysOnlyWhenPaid() throws Exception {
        shortOfGold();
        // STAR while the connection refuses leaves the prompt open and grants nothing; once
        // payment is accepted, STAR buys item 7 without touching the gold and returns to the shop.
        Phone.key(Phone.STAR);
        assertEquals(26, Phone.state());
        assertEquals(0, count(7));
        Connection.setAccepting(true);
        Phone.key(Phone.STAR);
        assertEquals(24, Phone.state());
        assertEquals(1, count(7));
        assertEquals(0, Phone.hero("gold"));
        Phone.key(Phone.SOFT_RIGHT);
    }

    @Test
    public void d_thePaidReviveOnlyWhenPaid() throws Exception {
        // Negative hp makes checkDefeat show the revive prompt; the paid revive refills hp to
        // maxHp and returns to state 11.
        Phone.hero("hp", -5);
        Phone.call("checkDefeat");
        assertEquals(26, Phone.state());
        Phone.key(Phone.STAR);
        assertEquals(26, Phone.state());
        Connection.setAccepting(true);
        Phone.key(Phone.STAR);
        assertEquals(11, Phone.state());
        assertEquals(Phone.hero("maxHp"), Phone.hero("hp"));
    }

    @Test
    public void e_rankingWithoutAnAddressFails() throws Exception {
        // SOFT_LEFT, POUND, SOFT_LEFT gets to the upload, which fails (state 46) because this
        // class started the game without a ranking address; the MIDlet keeps running, and three
        // SOFT_RIGHT presses go back to the map.
        Phone.key(Phone.SOFT_LEFT);
        Phone.keys(Phone.POUND, Phone.SOFT_LEFT);
        Phone.waitFor("网络连接失败！", () -> Phone.state() == 46);
        assertTrue(Phone.midlet("instance") != null);
        Phone.keys(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
        assertEquals(11, Phone.state());
    }
}
