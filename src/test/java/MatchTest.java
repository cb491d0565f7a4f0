/*
 * Plays whole matches from the main menu through Phone: the mode and fighter cursors, a one-player
 * win and loss with the high score, and a two-player mirror match whose player sprites are
 * recoloured. It also covers the two cheat codes and the ending after the twelfth opponent.
 * toFighterSelect is the shared way in. Fields such as cleared, wins and highScore are set by
 * reflection to reach late states or to force a check, and playUntil plays the fights in between.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The matches: one player with its selection screens (job 3), two players (job 6), cheats (job 11)
 * and the ending (job 12).
 */
public class MatchTest {

    /** From the main menu through the game mode menu to the fighter select. */
    static void toFighterSelect(int menuItem) throws Exception {
        // menuItem RIGHT presses pick the main menu item, 0 for one player and 1 for two; the
        // first FIRE opens the game mode menu (23) and the second takes the mode under the cursor
        // to the fighter select (17).
        Phone.mainMenu();
        for (int i = 0; i < menuItem; i++) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        Phone.await(23, 2000);
        Phone.press(Phone.FIRE);
        Phone.await(17, 5000);
    }

    static int pixel(Image image) {
        // Reads only the top-left pixel, as an ARGB int.
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0];
    }

    @Test
    public void gameModeAndFighterCursorsStayInTheirGridsAndGoBack() throws Exception {
        Phone.mainMenu();
        Phone.press(Phone.FIRE);
        Phone.await(23, 2000);
        // The mode cursor may not be at 0 on entry, so it is first brought there; UP from 0 wraps
        // to 2, and '8' moves down like DOWN, wrapping 2 to 0.
        while (Phone.num("cursorIndex") != 0) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.UP);
        assertEquals(2, Phone.num("cursorIndex"));
        Phone.press('8');
        assertEquals(0, Phone.num("cursorIndex"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.await(1, 2000);
        assertEquals(0, Phone.num("menuIndex"));

        toFighterSelect(0);
        // The grid has 12 cells, four wide: UP on the top row stays at 0, LEFT from 0 wraps to 11,
        // DOWN on the bottom row stays, RIGHT from 11 wraps to 0, DOWN from 0 reaches 4, and '2'
        // and '4' act as UP and LEFT.
        int[] keys = {Phone.UP, Phone.LEFT, Phone.DOWN, '8', Phone.RIGHT, Phone.DOWN, '2', '4'};
        int[] cells = {0, 11, 11, 11, 0, 4, 0, 11};
        for (int i = 0; i < keys.length; i++) {
            Phone.press(keys[i]);
            assertEquals(cells[i], Phone.num("playerIndex"));
        }
        boolean sound = (Boolean) Phone.get("soundOn");
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(!sound, Phone.get("soundOn"));
        // The second SOFT_LEFT puts the sound back; SOFT_RIGHT leaves for the main menu.
        Phone.press(Phone.SOFT_LEFT, Phone.SOFT_RIGHT);
        Phone.await(1, 5000);
    }

    @Test
    public void onePlayerWinsAMatchThenLosesOne() throws Exception {
        toFighterSelect(0);
        // RIGHT and FIRE pick fighter 1; screen 2 then shows the drawn opponent, who must come
        // from the first eight.
        Phone.press(Phone.RIGHT, Phone.FIRE);
        assertEquals(1, Phone.num("playerIndex"));
        Phone.await(2, 5000);
        int first = Phone.num("opponentIndex");
        assertTrue(first < 8);
        Phone.await(7, 10000);

        Phone.playUntil(10, true);
        assertEquals(1, Phone.num("winCount"));
        // Winning the match leads back to screen 2 with the beaten opponent marked cleared and a
        // different one drawn.
        Phone.playUntil(2, true);
        assertEquals(1, Phone.num("wins"));
        assertTrue(((boolean[]) Phone.get("cleared"))[first]);
        assertNotEquals(first, Phone.num("opponentIndex"));
        int score = Phone.num("score");
        assertTrue(score > 0);

        Phone.playUntil(11, false);
        Phone.await(16, 5000);
        score = Phone.num("score");
        // With highScore just under the score, returning to the main menu with SOFT_LEFT must
        // store the new score.
        Phone.set("highScore", score - 1);
        Phone.press(Phone.SOFT_LEFT);
        Phone.await(1, 5000);
        assertEquals(score, Phone.num("highScore"));
    }

    @Test
    public void twoPlayersPickBothFightersAndAMirrorMatchIsRecoloured() throws Exception {
        toFighterSelect(1);
        assertTrue((Boolean) Phone.get("twoPlayer"));
        // Player one takes cell 5 (DOWN, RIGHT from 0); on screen 18 player two moves DOWN, RIGHT,
        // RIGHT, LEFT to the same cell, which makes a mirror match.
        Phone.press(Phone.DOWN, Phone.RIGHT, Phone.FIRE);
        Phone.await(18, 2000);
        Phone.press(Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.LEFT);
        assertEquals(5, Phone.num("opponentIndex"));
        Phone.press(Phone.FIRE);
        Phone.await(7, 10000);

        Image[] images = (Image[]) Phone.get("images");
        Image[] recoloured = (Image[]) Phone.get("playerSpriteImages");
        for (int frame = 0; frame < 7; frame++) {
            // 25 + 7 × 5 follows the frame numbering that RulesTest uses for fighter 3, so these
            // are fighter 5's seven frames; each recoloured copy must differ at its first pixel.
            assertNotEquals(pixel(images[25 + 35 + frame]), pixel(recoloured[frame]));
        }
        assertNotNull(recoloured[7]);

        Phone.playUntil(11, false);
        Phone.await(16, 5000);
        // After the lost match, SOFT_RIGHT on screen 16 goes back to the fighter select with wins
        // at 0.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.await(17, 5000);
        assertEquals(0, Phone.num("wins"));
    }

    @Test
    public void cheatCodesToggleBonusAndHardMode() throws Exception {
        Phone.mainMenu();
        // 0 is in neither code: it starts the count over
        Phone.press('0', '7', '3', '4', '4', '7', '2');
        assertTrue((Boolean) Phone.get("bonusMode"));
        // Keying the hard code turns bonus mode off, so the two are not on together here.
        Phone.press('2', '2', '4', '4', '6', '6');
        assertTrue((Boolean) Phone.get("hardMode"));
        assertFalse((Boolean) Phone.get("bonusMode"));
        // The bonus code keyed once more turns bonus mode back on for the part below.
        Phone.press('7', '3', '4', '4', '7', '2');

        // bonus mode: the player picks the opponent, takes no damage and the clock stands still
        toFighterSelect(0);
        // With bonus mode on, FIRE leads to screen 18 so the player chooses the opponent; two
        // RIGHT presses choose opponent 2.
        Phone.press(Phone.FIRE);
        Thread.sleep(1500);
        assertEquals(18, Phone.screen());
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        Phone.await(7, 10000);
        assertEquals(2, Phone.num("opponentIndex"));
        // '0' is wrong on every opponent attack, so three attacks hit, and neither health nor the
        // 999 on the clock may change.
        for (int hits = 0; hits < 3; ) {
            Phone.awaitWindow();
            if (Phone.num("attackType") < 3) {
                hits++;
            }
            Phone.press('0');
        }
        assertEquals(100, Phone.num("playerHealth"));
        assertEquals(999, Phone.num("roundTimer"));

        // The code again, after a resetting '0', turns bonus mode off.
        Phone.press('0', '7', '3', '4', '4', '7', '2');
        assertFalse((Boolean) Phone.get("bonusMode"));
    }

    @Test
    public void beatingTheTwelfthOpponentShowsTheEnding() throws Exception {
        toFighterSelect(0);
        boolean[] cleared = (boolean[]) Phone.get("cleared");
        // With the first 11 opponents cleared and 11 wins, only opponent 11 is left to be drawn.
        for (int i = 0; i < 11; i++) {
            cleared[i] = true;
        }
        Phone.set("wins", 11);
        Phone.press(Phone.FIRE);
        Phone.await(7, 10000);
        assertEquals(11, Phone.num("opponentIndex"));

        Phone.playUntil(12, true);
        int score = Phone.num("score");
        assertTrue(score > 10000);
        // A high score of 0 makes sure the ending's score must become the high score by the time
        // the main menu shows.
        Phone.set("highScore", 0);
        Phone.await(1, 10000);
        assertEquals(score, Phone.num("highScore"));
    }
}
