import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 1: the MIDlet starts, shows its logo, then the language menu. */
public class StartTest {

    @Test
    public void startsAndReachesTheLanguageMenu() throws Exception {
        Phone.start();
        assertEquals(15, Phone.screen());
    }
}
