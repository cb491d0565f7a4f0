import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 1: the MIDlet starts, shows its logo, then the language menu, and loads a language. */
public class StartTest {

    @Test
    public void languageMenuLoadsTheChosenLanguage() throws Exception {
        Phone.languageMenu();
        assertEquals(15, Phone.screen());
        assertArrayEquals(new String[] {"English", "Deutsch", "Français", "Español", "Italiano"},
                (String[]) Phone.get("languageNames"));

        // up from the first name wraps to the last, down from the last back to the first
        while (Phone.num("menuCursorY") != 0) {
            Phone.press('2');
        }
        Phone.press(Phone.UP);
        assertEquals(4, Phone.num("menuCursorY"));
        Phone.press('8', Phone.DOWN, Phone.DOWN);
        assertEquals(2, Phone.num("menuCursorY"));

        Phone.press(Phone.FIRE);
        Phone.await(1, 5000);
        String[] texts = (String[]) Phone.get("textStrings");
        assertEquals(65, texts.length);
        assertEquals("1 joueur", texts[13]);
        assertEquals("À propos", texts[53]);
        assertEquals("Sortir", ((String[]) Phone.get("hudLabels"))[1]);
    }
}
