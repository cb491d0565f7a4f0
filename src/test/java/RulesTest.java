/*
 * Calls the game's private rules by reflection while it waits on its main menu, and checks them
 * against worked numbers. It covers the answer window and damages that chooseMove draws from
 * levels, wins and game mode, the key positions it may show and the super meters. It also covers
 * the line breaks of wrapText, the layout of the settings record, the palette patches with their
 * PNG chunk CRC, and image reads from a stream that hands out short pieces. setUp fixes the fields
 * that chooseMove reads. Most tests put back what they changed, so later tests and the game see
 * the defaults.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.BitSet;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The rules under the jobs, called on the running game while it waits on its main menu: the
 * moves that chooseMove draws, wrapText, the settings record and the palette patches.
 */
public class RulesTest {

    /** Sets up a one-player move of fighter 1 against fighter 2 with the given wins and game mode. */
    static void setUp(int wins, int mode, boolean twoPlayer) throws Exception {
        // Meters and super flags are cleared so each draw is a plain move; a leftover could double
        // damage or force a player attack.
        Phone.mainMenu();
        Phone.set("playerIndex", 1);
        Phone.set("opponentIndex", 2);
        Phone.set("wins", wins);
        Phone.set("cursorIndex", mode);
        Phone.set("twoPlayer", twoPlayer);
        Phone.set("playerMeter", 0);
        Phone.set("opponentMeter", 0);
        Phone.set("pendingSuper", false);
        Phone.set("finishReady", false);
    }

    /** Draws moves and returns {window, player damage, opponent damage} minimum and maximum. */
    static int[] draw(boolean opponentAttacks) throws Exception {
        // Minima start at 99 and maxima at 0, so the first counted move sets both; the result is
        // window, player damage and opponent damage, each as a minimum and a maximum.
        int[] range = {99, 0, 99, 0, 99, 0};
        String[] names = {"moveDistance", "playerDamage", "opponentDamage"};
        // 400 draws, counting only the asked kind of move, are relied on to reach both ends of
        // each ±2 spread.
        for (int n = 0; n < 400; n++) {
            Phone.call("chooseMove");
            if ((Phone.num("attackType") < 3) == opponentAttacks) {
                for (int i = 0; i < 3; i++) {
                    range[2 * i] = Math.min(range[2 * i], Phone.num(names[i]));
                    range[2 * i + 1] = Math.max(range[2 * i + 1], Phone.num(names[i]));
                }
            }
        }
        return range;
    }

    @Test
    public void answerWindowAndDamageComeFromBothLevelsWinsAndGameMode() throws Exception {
        // fighter 2 attacks 1 with a level difference of 0, 1 attacks 2 with -1
        setUp(0, 0, false);
        // Each range is a centre ±2: a window of 30 for an opponent attack and 35 for a player
        // attack, with player and opponent damages of 17 and 24 in both cases.
        assertArrayEquals(new int[] {28, 32, 15, 19, 22, 26}, draw(true));
        assertArrayEquals(new int[] {33, 37, 15, 19, 22, 26}, draw(false));

        // each win takes 1.5 frames and each game mode 3; damage moves by one a win, floor 14
        setUp(4, 1, false);
        // Worked: 4 wins take 6 frames and mode 1 takes 3, so 35 − 9 ± 2 gives 24 to 28; player
        // damage 17 − 4 ± 2 would be 11 to 15, but the floor lifts it to 14 to 15; opponent damage
        // 24 + 4 ± 2 gives 26 to 30.
        assertArrayEquals(new int[] {35 - 9 - 2, 35 - 9 + 2, 14, 15, 26, 30}, draw(false));

        // the answer window never drops under 16, 13 or 10 frames
        setUp(11, 2, false);
        // With 11 wins in mode 2 the window 30 − 16.5 − 6 falls under the floor of 10, so both
        // ends are 10; player damage is pinned at 14 and opponent damage is 35 ± 2.
        assertArrayEquals(new int[] {10, 10, 14, 14, 33, 37}, draw(true));
        // Puts the mode back to 0 for the next tests.
        Phone.set("cursorIndex", 0);
    }

    /** The key positions that 600 drawn moves show. */
    static BitSet positions(int wins, int mode, boolean twoPlayer) throws Exception {
        // 600 draws are relied on to show every position the rules allow; mode and twoPlayer are
        // reset afterwards.
        setUp(wins, mode, twoPlayer);
        BitSet seen = new BitSet();
        for (int n = 0; n < 600; n++) {
            Phone.call("chooseMove");
            seen.set(Phone.num("moveType"));
        }
        Phone.set("cursorIndex", 0);
        Phone.set("twoPlayer", false);
        return seen;
    }

    static BitSet of(int... keys) {
        BitSet set = new BitSet();
        for (int k : keys) {
            set.set(k);
        }
        return set;
    }

    @Test
    public void keyPositionsAreRoundedByWinsAloneOrByTheGameModeForTwoPlayers() throws Exception {
        // One player: the mode is ignored, 0 wins give 3, 6 and 9, and each win adds one position
        // in the order 1, 4, 7, 2, 5, 8.
        assertEquals(of(3, 6, 9), positions(0, 2, false));
        assertEquals(of(1, 3, 6, 9), positions(1, 2, false));
        assertEquals(of(1, 3, 4, 6, 9), positions(2, 0, false));
        assertEquals(of(1, 3, 4, 6, 7, 9), positions(3, 0, false));
        assertEquals(of(1, 2, 3, 4, 6, 7, 9), positions(4, 0, false));
        assertEquals(of(1, 2, 3, 4, 5, 6, 7, 9), positions(5, 0, false));
        assertEquals(of(1, 2, 3, 4, 5, 6, 7, 8, 9), positions(6, 0, false));
        // Two players: wins are ignored, and modes 0, 1 and 2 give three, six and nine positions.
        assertEquals(of(3, 6, 9), positions(6, 0, true));
        assertEquals(of(1, 3, 4, 6, 7, 9), positions(0, 1, true));
        assertEquals(of(1, 2, 3, 4, 5, 6, 7, 8, 9), positions(0, 2, true));
    }

    @Test
    public void fullMetersArmThePlayersSuperAndDoubleTheOpponentsAttack() throws Exception {
        setUp(0, 0, false);
        // A player meter of 50 arms the super and falls to 43; an opponent meter of 43 turns its
        // attack into a super, doubling the 22 to 26 damage to an even 44 to 52.
        Phone.set("playerMeter", 50);
        Phone.set("opponentMeter", 43);
        Phone.call("chooseMove");
        assertEquals(43, Phone.num("playerMeter"));
        assertTrue((Boolean) Phone.get("finishReady"));
        assertTrue((Boolean) Phone.get("opponentSuper"));
        int damage = Phone.num("opponentDamage");
        assertTrue(damage % 2 == 0 && damage >= 44 && damage <= 52);

        // a pending super turns the move into a player attack with double damage, 5 more frames
        Phone.set("opponentMeter", 0);
        Phone.set("opponentSuper", false);
        // The draw is random, so the forced super is checked 20 times; pendingSuper is set before
        // each call because chooseMove clears it.
        for (int n = 0; n < 20; n++) {
            Phone.set("pendingSuper", true);
            Phone.call("chooseMove");
            assertTrue(Phone.num("attackType") >= 3);
            assertEquals(9, Phone.num("pendingHitType"));
            assertFalse((Boolean) Phone.get("pendingSuper"));
            int window = Phone.num("moveDistance");
            // The window is a player attack's 33 to 37 plus 5, and the damage is double the 15 to
            // 19.
            assertTrue(window >= 33 + 5 && window <= 37 + 5);
            damage = Phone.num("playerDamage");
            assertTrue(damage % 2 == 0 && damage >= 30 && damage <= 38);
        }
        // Clearing the super state keeps the super from carrying over into later tests.
        Phone.set("playerSuper", false);
        Phone.set("pendingHitType", 0);
        Phone.set("finishReady", false);
    }

    static String[] wrap(String text, int width) throws Exception {
        // Calls the private wrapText(String, int) and returns its lines.
        return (String[]) Phone.call("wrapText", text, width);
    }

    @Test
    public void wrapTextBreaksOnceALineReachesTheWidthAndHyphenatesWithinWords() throws Exception {
        Phone.mainMenu();
        Font font = (Font) Phone.field("font").get(null);
        // Text narrower than the width stays on one line.
        assertArrayEquals(new String[] {"Short text"}, wrap("Short text", 110));

        // each line but the last reaches the width with its last letter and not before it; no
        // letter is lost, a space at a break is dropped and a cut word gets a hyphen
        String text = "Press the key that the screen shows to block an attack or to land your own";
        String[] lines = wrap(text, 60);
        assertTrue(lines.length > 3);
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // Every line but the last is checked: a trailing hyphen marks a cut word and is
            // removed, otherwise the next character of the text must be the space dropped at the
            // break.
            if (i < lines.length - 1) {
                if (line.endsWith("-")) {
                    line = line.substring(0, line.length() - 1);
                } else {
                    assertEquals(' ', text.charAt(joined.length() + line.length()));
                }
                // The line reaches the width but would not without its last character, so a break
                // comes at the first character that reaches the width.
                assertTrue(font.stringWidth(line) >= 60);
                assertTrue(font.stringWidth(line.substring(0, line.length() - 1)) < 60);
            }
            joined.append(line);
            // The space dropped at a break is added back so the joined lines can be compared with
            // the text.
            if (joined.length() < text.length() && text.charAt(joined.length()) == ' ') {
                joined.append(' ');
            }
        }
        assertEquals(text, joined.toString());

        // a break at a space drops it, one at a comma starts the next line with it
        int width = font.stringWidth("Aaaa");
        assertArrayEquals(new String[] {"Aaaa", "bb"}, wrap("Aaaa bb", width));
        assertArrayEquals(new String[] {"Aaaa", ", bb"}, wrap("Aaaa, bb", width));
        assertArrayEquals(new String[] {"Aaaa-", "bb"}, wrap("Aaaabb", width));
    }

    @Test
    public void settingsRecordHoldsFourteenBytesInOrder() throws Exception {
        Phone.mainMenu();
        Phone.set("highScore", 123456);
        Phone.set("soundOn", false);
        Phone.set("vibrateOn", true);
        Phone.set("menuCursorY", 4);
        Phone.set("cursorIndex", 1);
        Phone.game.saveRecord();
        byte[] record = MenuTest.savedRecord();
        // 14 bytes: highScore as a 4-byte int, sound and vibration as one byte each, then
        // menuCursorY and cursorIndex as 4-byte ints.
        assertEquals(14, record.length);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        assertEquals(123456, in.readInt());
        assertFalse(in.readBoolean());
        assertTrue(in.readBoolean());
        assertEquals(4, in.readInt());
        assertEquals(1, in.readInt());
        // Puts sound and game mode back for later tests.
        Phone.set("soundOn", true);
        Phone.set("cursorIndex", 0);
    }

    /** The bytes of image num of the pack. */
    static byte[] packImage(int num) throws Exception {
        // The pack starts with a table of 4-byte big-endian offsets; image num runs from its
        // offset to the next one, and image 144, the last, runs to the end. readFully fails if the
        // resource holds fewer than 114684 bytes.
        try (InputStream in = RulesTest.class.getResourceAsStream("/img")) {
            DataInputStream data = new DataInputStream(in);
            byte[] pack = new byte[114684];
            data.readFully(pack);
            DataInputStream offsets = new DataInputStream(new ByteArrayInputStream(pack));
            offsets.skipBytes(num * 4);
            int start = offsets.readInt();
            int end = num == 144 ? pack.length : offsets.readInt();
            return Arrays.copyOfRange(pack, start, end);
        }
    }

    static int plte(byte[] png) {
        // Returns the index of the chunk type "PLTE", which sits just after the chunk's 4-byte
        // length.
        for (int i = 0; ; i++) {
            if (png[i] == 'P' && png[i + 1] == 'L' && png[i + 2] == 'T' && png[i + 3] == 'E') {
                return i;
            }
        }
    }

    /** Checks the CRC of the PLTE chunk of the patched PNG and returns its first pixel. */
    static int checkedPixel(byte[] png, Image image) throws Exception {
        int type = plte(png);
        // Only the low two bytes of the 4-byte length are read; as PNG lays chunks out, the CRC
        // covers the type and data and is stored right after them.
        int length = (png[type - 2] & 0xff) << 8 | png[type - 1] & 0xff;
        CRC32 crc = new CRC32();
        crc.update(png, type, 4 + length);
        int stored = new DataInputStream(new ByteArrayInputStream(png, type + 4 + length, 4)).readInt();
        assertEquals((int) crc.getValue(), stored);
        // The alpha byte is masked off so only RGB is compared.
        return MatchTest.pixel(image) & 0xffffff;
    }

    @Test
    public void palettePatchesSetTheColoursAndTheChunkCrc() throws Exception {
        Phone.mainMenu();
        // Image 111 patched with these arguments must show green, 0x008000, at its first pixel,
        // with a PLTE CRC that matches the bytes.
        byte[] key = packImage(111);
        Image green = (Image) Phone.call("loadPatchedImage", key, 128, 0);
        assertEquals(0x008000, checkedPixel(key, green));

        byte[] frame = packImage(25 + 7 * 3);
        byte[] palette = new byte[18];
        new DataInputStream(RulesTest.class.getResourceAsStream("/3.plt")).readFully(palette);
        // Frame 25 + 7 × 3 is paired with palette file 3: bytes 2 to 17 of the file must show up
        // at offsets 41 to 56 of the frame, and the first pixel must take the colour in palette
        // bytes 5 to 7.
        Image mirror = (Image) Phone.call("loadPaletteImage", frame, 3);
        assertArrayEquals(Arrays.copyOfRange(palette, 2, 18), Arrays.copyOfRange(frame, 41, 57));
        int colour = (palette[5] & 0xff) << 16 | (palette[6] & 0xff) << 8 | palette[7] & 0xff;
        assertEquals(colour, checkedPixel(frame, mirror));
    }

    /** Hands on a stream at most 16 bytes a read, as a phone's resource stream may. */
    static class InPieces extends FilterInputStream {
        InPieces(InputStream in) {
            super(in);
        }

        /**
         * Caps each read at 16 bytes, so readImage has to loop until it has a whole image.
         */
        public int read(byte[] b, int off, int len) throws IOException {
            return super.read(b, off, Math.min(len, 16));
        }
    }

    static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    @Test
    public void imagesReadInPiecesComeWholeAndInPlace() throws Exception {
        Phone.mainMenu();
        // loadImageOffsets opens the pack stream, which is then wrapped so that each read returns
        // at most 16 bytes.
        Phone.call("loadImageOffsets", 145);
        Phone.set("resourceStream", new DataInputStream(new InPieces((InputStream) Phone.get("resourceStream"))));
        // Images 12 to 14 are read one after another, and each must equal, pixel by pixel, a
        // direct decode of its bytes from the pack.
        for (int num = 12; num <= 14; num++) {
            byte[] png = packImage(num);
            Image image = (Image) Phone.call("readImage", num);
            assertArrayEquals(pixels(Image.createImage(png, 0, png.length)), pixels(image));
        }
        // Closes the stream opened for these reads.
        Phone.call("closeImageStream");
    }
}
