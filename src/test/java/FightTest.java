/*
 * Plays the fight screen through Phone, which presses keys on the running canvas and reads or sets
 * its fields by reflection. It checks blocking and hitting, wrong or missing answers, the super,
 * time-outs and their score bonuses, the pause menu and the hiding of the canvas. Each test starts
 * with enterFight and mostly works one move at a time. awaitWindow waits for a move that takes an
 * answer, the test fixes fields such as health or meters so the outcome is predictable, and it
 * presses a key. awaitResult then waits for the move to be settled before health is read.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The fight rules (job 4), the pause menu (job 5) and the interruption (job 13). */
public class FightTest {

    /**
     * Takes the one-player entry of the main menu and accepts the first fighter with FIRE, then
     * waits up to 10 seconds for screen 7, the fight screen that answerWindow looks for.
     */
    static void enterFight() throws Exception {
        MatchTest.toFighterSelect(0);
        Phone.press(Phone.FIRE);
        Phone.await(7, 10000);
    }

    /** Waits until the answer, or the missed attack, of the current move has been dealt with. */
    static void awaitResult() throws Exception {
        // A move is settled once no hit is pending and its window has run down; the extra 100 ms,
        // about the frame spacing that press uses, gives the game thread time to apply the result.
        while (Phone.num("pendingHitType") != 0 || Phone.num("moveDistance") > 0) {
            Thread.sleep(5);
        }
        Thread.sleep(100);
    }

    @Test
    public void theRightKeyBlocksTheAttackOrLandsTheHit() throws Exception {
        enterFight();
        // SOFT_LEFT in a fight flips the sound setting without leaving screen 7; the second press
        // puts it back.
        boolean sound = (Boolean) Phone.get("soundOn");
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(!sound, Phone.get("soundOn"));
        assertEquals(7, Phone.screen());
        Phone.press(Phone.SOFT_LEFT);

        boolean blocked = false, landed = false;
        // The game draws which kind of move comes, so the loop runs until at least one opponent
        // attack (attackType below 3) has been blocked and one player attack has landed.
        while (!blocked || !landed) {
            Phone.awaitWindow();
            int player = Phone.num("playerHealth"), opponent = Phone.num("opponentHealth");
            int damage = Phone.num("playerDamage");
            boolean attacked = Phone.num("attackType") < 3;
            // An empty opponent meter keeps its super from arming, since an armed super would
            // double the attack.
            Phone.set("opponentMeter", 0);
            // The right answer is the digit of the shown position: moveType 6 means the key '6'.
            Phone.press('0' + Phone.num("moveType"));
            awaitResult();
            assertEquals(player, Phone.num("playerHealth"));
            if (attacked) {
                assertEquals(opponent, Phone.num("opponentHealth"));
                blocked = true;
            } else {
                // Health stops at zero: 10 health and a 15 damage hit leave 0.
                assertEquals(Math.max(0, opponent - damage), Phone.num("opponentHealth"));
                landed = true;
                // Refilling the opponent keeps the round going until both cases have been seen.
                Phone.set("opponentHealth", 100);
            }
        }
    }

    @Test
    public void anyOtherKeyOrNoAnswerTakesTheHit() throws Exception {
        enterFight();
        // An entry of 0 stands for no key press at all, and -100 for a digit other than the shown
        // one, worked out below.
        int[] wrong = {0, '0', '*', Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT, Phone.FIRE, -100};
        // i only moves on after an opponent attack; player-attack windows are answered with '0'
        // and do not use up an entry.
        for (int i = 0; i < wrong.length; ) {
            Phone.awaitWindow();
            if (Phone.num("attackType") >= 3) {
                Phone.press('0');
                continue;
            }
            // Full health each time makes the expected value 100 minus the drawn damage and keeps
            // the player from being knocked out.
            Phone.set("playerHealth", 100);
            Phone.set("opponentMeter", 0);
            int damage = Phone.num("opponentDamage");
            // The digit after the shown one round the pad: moveType 3 gives '4' and 9 gives '1',
            // so it never matches a position from 1 to 9.
            int key = wrong[i] == -100 ? '1' + Phone.num("moveType") % 9 : wrong[i];
            if (key != 0) {
                Phone.press(key);
            }
            awaitResult();
            assertEquals("key " + key, 100 - damage, Phone.num("playerHealth"));
            i++;
        }
    }

    @Test
    public void hashFiresTheArmedSuperForDoubleDamage() throws Exception {
        enterFight();
        Phone.set("playerMeter", 43);
        // Blocks every opponent attack and stops only on a player-attack window with finishReady
        // set, so '#' comes where the super can take over the move.
        do {
            Phone.awaitWindow();
            if (Phone.num("attackType") < 3) {
                Phone.press('0' + Phone.num("moveType"));
            }
        } while (Phone.num("attackType") < 3 || !(Boolean) Phone.get("finishReady"));
        Phone.press('#');
        assertTrue((Boolean) Phone.get("playerSuper"));
        awaitResult();
        int damage = Phone.num("playerDamage");
        // The expected base is damageByLevel at fighter 0's level entry [2] minus the opponent's
        // entry [3], shifted by 2; a difference of 0 reads damageByLevel[2].
        int base = GameTables.damageByLevel[GameTables.levels[0][2] - GameTables.levels[Phone.num("opponentIndex")][3] + 2];
        assertEquals(0, damage % 2);
        // The super doubles a damage drawn within 2 of that base and floored at 14: with a base of
        // 17 the result is even and lies between 30 and 38.
        assertTrue(damage + " from " + base, damage >= 2 * Math.max(14, base - 2) && damage <= 2 * (base + 2));
        assertEquals(Math.max(0, 100 - damage), Phone.num("opponentHealth"));
    }

    /** Sets the clock to run out on the next frame with these healths; returns the score before. */
    static int timeOut(int player, int opponent) throws Exception {
        // Waiting for a window makes sure the round is running, and the score is read before the
        // clock is set to end, so it holds no bonus from that ending.
        Phone.awaitWindow();
        Phone.set("playerHealth", player);
        Phone.set("opponentHealth", opponent);
        int score = Phone.num("score");
        Phone.set("roundTimer", 1);
        return score;
    }

    @Test
    public void timeOutGoesToTheHealthierSideATieToThePlayerWithBonuses() throws Exception {
        enterFight();
        timeOut(40, 60);
        // At 40 against 60 the player loses the round: screen 9 shows, then the next round opens
        // on screen 7 with loseCount at 1.
        Phone.await(9, 2000);
        while (Phone.screen() == 9) {
            Thread.sleep(5);
        }
        assertEquals(7, Phone.screen());
        assertEquals(1, Phone.num("loseCount"));

        // An even 50 to 50 goes to the player, and with the clock run out exactly 500 is added.
        int score = timeOut(50, 50);
        while (Phone.screen() != 10) {
            Thread.sleep(5);
        }
        assertEquals(1, Phone.num("winCount"));
        assertEquals(score + 500, Phone.num("score"));
        Phone.await(7, 10000);

        // a perfect round: time and health bonuses, 1000 more for full health and 1000 on screen
        Phone.awaitWindow();
        Phone.set("playerHealth", 100);
        // A timer of 457 is expected to give a time bonus of 450.
        Phone.set("roundTimer", 457);
        score = Phone.num("score");
        Phone.set("opponentHealth", 0);
        Phone.playUntil(10, true);
        assertEquals(score + 450 + 1000 + 1000, Phone.num("score"));
        // The last 1000 comes only after the round-end screen has shown for a while, hence the
        // wait.
        Thread.sleep(1000);
        assertEquals(score + 450 + 1000 + 1000 + 1000, Phone.num("score"));
    }

    @Test
    public void pauseMenuLeadsToOptionsAndQuitAndBackToTheFight() throws Exception {
        enterFight();
        Phone.awaitWindow();
        // SOFT_RIGHT opens the pause menu (screen 25); FIRE there opens the options screen 19 with
        // its cursor on item 1, and two SOFT_RIGHT presses lead back through the pause menu to the
        // fight.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.await(25, 2000);
        int health = Phone.num("opponentHealth");
        Phone.press(Phone.FIRE);
        Phone.await(19, 2000);
        assertEquals(1, Phone.num("menuIndex"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.await(25, 2000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.await(7, 2000);
        assertEquals(health, Phone.num("opponentHealth"));

        // The second pause item leads to screen 24 showing text 45; SOFT_LEFT declines and returns
        // to the pause menu.
        Phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE);
        Phone.await(24, 2000);
        assertEquals(MenuTest.text(45), Phone.get("descriptionText"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.await(25, 2000);
        // UP and FIRE reach the same question again, and answering it with SOFT_RIGHT leaves the
        // fight for the main menu, screen 1.
        Phone.press(Phone.UP, Phone.FIRE);
        Phone.await(24, 2000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.await(1, 5000);
    }

    @Test
    public void hidingTheCanvasInAFightOpensTheOptionsThenThePauseMenu() throws Exception {
        enterFight();
        Phone.awaitWindow();
        // hideNotify is called directly, as the phone does when the canvas is hidden; the game
        // must pause at once and show the options screen with its cursor on item 1.
        Phone.game.hideNotify();
        assertTrue((Boolean) Phone.get("paused"));
        assertEquals(19, Phone.screen());
        assertEquals(1, Phone.num("menuIndex"));
        // showNotify clears paused but stays on the options screen, so SOFT_RIGHT goes through the
        // pause menu back to the fight.
        Phone.game.showNotify();
        assertFalse((Boolean) Phone.get("paused"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.await(25, 2000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.await(7, 2000);
    }
}
