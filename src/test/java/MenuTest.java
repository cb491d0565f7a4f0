/*
 * Checks the main menu and the screens it opens, all through Phone: the wrapping menu cursor, the
 * exit question that ends the MIDlet, the options toggles, and the scrolling credits and about
 * texts. It also checks the settings record "RB", which exit writes and a restart reads back. text
 * looks strings up in the game's textStrings table. savedRecord reads the record straight from the
 * record store, so it can be compared with the fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The main menu and exit (job 2), options (7), credits (8), about (9), saved settings (10). */
public class MenuTest {

    static String text(int index) throws Exception {
        return ((String[]) Phone.get("textStrings"))[index];
    }

    static byte[] savedRecord() throws Exception {
        // false means the store must already exist, so this throws if nothing was ever saved; the
        // finally block closes the store even when record 1 cannot be read.
        RecordStore rs = RecordStore.openRecordStore("RB", false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    @Test
    public void menuWrapsBothWaysAndTheExitQuestionEndsTheMidlet() throws Exception {
        Phone.mainMenu();
        assertEquals(text(40), ((String[]) Phone.get("hudLabels"))[1]);
        // The menu has five items: LEFT from 0 wraps to 4, '6' works like RIGHT and wraps 4 back
        // to 0, and '6' then RIGHT reaches 2.
        Phone.press(Phone.LEFT);
        assertEquals(4, Phone.num("menuIndex"));
        Phone.press('6');
        assertEquals(0, Phone.num("menuIndex"));
        Phone.press('6', Phone.RIGHT);
        assertEquals(2, Phone.num("menuIndex"));

        // SOFT_RIGHT asks the exit question (screen 24, text 46); SOFT_LEFT declines and the main
        // menu returns with its cursor reset from 2 to 0.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.await(24, 2000);
        assertEquals(text(46), Phone.get("descriptionText"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.await(1, 2000);
        assertEquals(0, Phone.num("menuIndex"));

        // The record starts with highScore as a 4-byte int, so the 4321 set here must read back
        // after exit.
        Phone.set("highScore", 4321);
        Phone.exit();
        assertFalse((Boolean) Phone.get("running"));
        assertEquals(4321, new DataInputStream(new ByteArrayInputStream(savedRecord())).readInt());
    }

    @Test
    public void optionsToggleSoundAndVibrationAndAreSaved() throws Exception {
        Phone.mainMenu();
        boolean sound = (Boolean) Phone.get("soundOn");
        boolean vibration = (Boolean) Phone.get("vibrateOn");
        // RIGHT twice and FIRE open item 2, the options screen; FIRE toggles sound on the first
        // row, and '5' works like FIRE on the second row, toggling vibration.
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        Phone.await(19, 2000);
        Phone.press(Phone.FIRE);
        assertEquals(!sound, Phone.get("soundOn"));
        Phone.press(Phone.DOWN, '5');
        assertEquals(!vibration, Phone.get("vibrateOn"));
        // The row label follows the new state: text 50 when vibration was on and is now off, text
        // 49 otherwise.
        assertEquals(text(vibration ? 50 : 49), ((String[]) Phone.get("menuLabels"))[1]);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.await(1, 2000);
        assertEquals(2, Phone.num("menuIndex"));

        // After the high score int come sound and vibration, one boolean byte each.
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(savedRecord()));
        saved.readInt();
        assertEquals(!sound, saved.readBoolean());
        assertEquals(!vibration, saved.readBoolean());
    }

    /** Scrolls down until the last line is on screen, then up to the top; returns the lowest offset. */
    static int scroll() throws Exception {
        // offset starts at -1 so the first check always passes; DOWN is pressed until the offset
        // stops changing, which leaves the lowest scroll position in offset. '2' then scrolls up
        // like UP, and one more UP at the top must keep 0.
        int offset = -1;
        while (Phone.num("scrollOffset") != offset) {
            offset = Phone.num("scrollOffset");
            Phone.press(Phone.DOWN);
        }
        while (Phone.num("scrollOffset") > 0) {
            Phone.press('2');
        }
        Phone.press(Phone.UP);
        assertEquals(0, Phone.num("scrollOffset"));
        return offset;
    }

    @Test
    public void creditsAndAboutScrollTheirTexts() throws Exception {
        Phone.mainMenu();
        // From item 0, LEFT twice wraps to item 3, the credits (screen 20), whose lines start with
        // texts 57 to 60.
        Phone.press(Phone.LEFT, Phone.LEFT, Phone.FIRE);
        Phone.await(20, 2000);
        String[] credits = (String[]) Phone.get("creditLines");
        assertEquals(text(57), credits[0]);
        assertEquals(text(60), credits[3]);
        assertTrue(scroll() > 0);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.await(1, 2000);
        assertEquals(3, Phone.num("menuIndex"));

        // RIGHT moves from item 3 to item 4, the about screen 21.
        Phone.press(Phone.RIGHT, Phone.FIRE);
        Phone.await(21, 2000);
        String[] about = (String[]) Phone.get("aboutLines");
        assertEquals("Key Fighter", about[0]);
        assertEquals(text(61) + " 1.0.0", about[1]);
        assertEquals(text(64), about[4]);
        assertTrue(scroll() > 0);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.await(1, 2000);
        assertEquals(4, Phone.num("menuIndex"));
    }

    @Test
    public void settingsAreReadBackAtTheNextStartAndAShortRecordGivesTheDefaults() throws Exception {
        Phone.languageMenu();
        // menuCursorY is the row of the language menu; row 3 is taken so that its return after a
        // restart can be checked.
        while (Phone.num("menuCursorY") != 3) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.await(1, 5000);
        Phone.set("highScore", 777);
        Phone.set("soundOn", false);
        Phone.set("vibrateOn", true);
        Phone.set("cursorIndex", 2);
        Phone.exit();
        // restart keeps the in-memory record store, so the new game instance must read back the
        // values saved by exit.
        Phone.restart();
        assertEquals(777, Phone.num("highScore"));
        assertFalse((Boolean) Phone.get("soundOn"));
        assertTrue((Boolean) Phone.get("vibrateOn"));
        assertEquals(3, Phone.num("menuCursorY"));
        assertEquals(2, Phone.num("cursorIndex"));

        Phone.exit();
        // A 6-byte record is shorter than the 14 bytes that saveRecord writes; the game must then
        // start with the defaults checked below.
        RecordStore.deleteRecordStore("RB");
        RecordStore rs = RecordStore.openRecordStore("RB", true);
        rs.addRecord(new byte[] {0, 0, 3, 9, 0, 1}, 0, 6);
        rs.closeRecordStore();
        Phone.restart();
        assertEquals(0, Phone.num("highScore"));
        assertTrue((Boolean) Phone.get("soundOn"));
        assertEquals(0, Phone.num("menuCursorY"));
        assertEquals(0, Phone.num("cursorIndex"));
    }
}
