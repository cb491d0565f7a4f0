/*
 * Runs a small fighting game on a 128-pixel-wide GameCanvas. run loads the saved settings and the
 * language list, then loops, calling updateGame and repaint at least 83 ms apart. The static
 * screenState selects the current screen. setScreen switches screens and prepares each one's
 * labels, music and images; keyPressed, paint and updateGame each branch on the same value. Key
 * handlers that need a reload set request flags, and updateGame acts on them on the next frame. A
 * fight is a timed key duel: chooseMove picks the attacker, the key position 1..9 that answers and
 * the countdown, and a matching digit before the countdown ends hits or blocks. Images come from
 * one forward-only pack, so they must be read in ascending index order between loadImageOffsets
 * and closeImageStream.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

final class FightCanvas extends GameCanvas implements Runnable {

    // raw key codes of the navigation and soft keys
    private static final int KEY_UP = -1;
    private static final int KEY_DOWN = -2;
    private static final int KEY_LEFT = -3;
    private static final int KEY_RIGHT = -4;
    private static final int KEY_FIRE = -5;
    private static final int KEY_SOFT_LEFT = -6;
    private static final int KEY_SOFT_RIGHT = -7;

    //Keyboard cheat sequences
    private static final int[] cheatSequenceA = {'2', '2', '4', '4', '6', '6'};
    /**
     * keyPressed moves one shared cheatProgress index through both sequences, so a key that
     * matches either sequence at that position advances it. Finishing B toggles bonusMode and
     * finishing A toggles hardMode; either one clears normalMode for good.
     */
    private static final int[] cheatSequenceB = {'7', '3', '4', '4', '7', '2'};
    /**
     * The index into this array is the fighter index used everywhere else. Fighter i has portrait
     * image 12 + i, its first animation frame at 25 + 7 * i, and its rows in GameTables. The
     * length of 12 is also the number of wins that ends a single-player run.
     */
    private static final String[] fighterNames = {"Ryu", "E.Honda", "Blanka", "Guile",
        "Ken", "Chun Li", "Zangief", "Dhalsim", "Balrog", "Vega", "Sagat", "M.Bison"}; // 12

    /**
     * Counts consecutive successful player hits. Each hit adds 100 * (chainCount - 1) to the
     * score, so the third hit in a row adds 200. Any block resets it to 1.
     */
    private static int chainCount;
    /**
     * Selects the current screen. The cases of setScreen name most values; 14 is the logo, 15 the
     * language menu and 26 the loading screen.
     */
    private static int screenState = 0;
    /**
     * Frames the end-of-game screen stays up before returning to the menu. It is set to 45 when
     * the last opponent is beaten.
     */
    private static int endingTimer;
    /**
     * Capped at 9999999 when paint draws the fight HUD. Reset to 0 on the game over screen and
     * whenever the player select screen is entered with sub-state 0.
     */
    private static int score;
    /** Time and timers */
    private static int pauseTimer;
    /**
     * Starts each round at 999 and drops by one per fight frame unless bonusMode is on. It is
     * shown as roundTimer / 10, so 999 shows as 99, and at 0 the round is decided on health.
     */
    private static int roundTimer;
    /**Health of player and opponent. Range: 0 - 100 */
    private static int playerHealth, opponentHealth;
    /**
     * Countdown in frames for the current attack. chooseMove sets it, and updateGame lowers it by
     * one per frame. Reaching 0 lands an unanswered opponent attack, and reaching -(maxAnimFrames
     * - 1) picks the next move. keyPressed accepts attack keys only while it is positive.
     */
    private static int moveDistance;
    /**
     * Frames during which fight keys are ignored. An accepted key sets it to 5, and an unanswered
     * opponent hit sets it to 7.
     */
    private static int attackCooldown;
    /**
     * Frames of the round intro, 35 at round start. While it is non-zero, updateGame runs no fight
     * logic and keyPressed ignores attack keys.
     */
    private static int introTimer;
    /**
     * Frames the end-of-round banner is shown. The banner is set to 20 by setScreen(9) and counted
     * down by updateGame before the round result is applied.
     */
    private static int finishTimer;
    /**
     * Round within the current match, starting at 1. paint uses it to pick the round number image
     * 131 + roundNumber - 1 during the intro.
     */
    private static int roundNumber;
    /**
     * Also selects the stage background, which is images[opponentIndex] for indices 0..11.
     */
    private static int opponentIndex = 0;
    /**
     * Makes the bookkeeping on the round-won screen run only once: 0 means the win has not been
     * counted yet and 1 that it has. It is reset to 0 at round start and on leaving the
     * end-of-round screen.
     */
    private static int koFlag;
    /**
     * Frames the round-won screen lasts, set to 65. paint draws its three bonus lines only on the
     * frames where it equals 60, 55 and 50.
     */
    private static int victoryTimer;
    private static int pendingHitType;    //0-nothing, -1 - wrong key, 1-9 - key position
    private static int playerSpecial;     //attack animation of the player: 0-none, 1-3
    private static int opponentSpecial;        //attack animation of the opponent: 0-none, 1-3
    /**
     * moveType is the key position, 1..9, that answers the current attack. It is -1 before a
     * match's first round and 0 at round start, when no key prompt is drawn.
     */
    private static int moveType, attackType; //attackType: 0,1,2 - opponent attacks, 3,4,5 - player attacks
    /**
     * While 0, the next fight paint clears the play area to black once and sets it to 1. Resuming
     * from pause or options sets it back to 0 to force the clear.
     */
    private static int drawFlag;
    private static int playerDamage, opponentDamage;  //damage dealt by player and opponent
    /**
     * Rounds won and lost in the current match. Two of either ends the match, and both are reset
     * when a new match or opponent starts.
     */
    private static int winCount, loseCount;
    private static int resultType;          //0-none, 1-player wins, 2-opponent wins
    /**
     * Kept across sessions by saveRecord and run. It is raised from the score when the game ends
     * or when the player leaves the game over screen.
     */
    private static int highScore;
    /**
     * Holds the second argument of setScreen, so its meaning depends on the screen. On the menu it
     * is the highlighted item; on the description screen it records whether the main menu or the
     * pause menu opened it.
     */
    private static int menuIndex;
    /**
     * Both flags are persisted. soundOn decides whether playSong plays or only stops music;
     * vibrateOn gates each 75 ms vibration.
     */
    private static boolean soundOn;
    private static boolean vibrateOn;
    /**
     * Labels of the two-item options and pause menus. Only indices 0 and 1 are ever filled.
     */
    private static String[] menuLabels = new String[5];
    private static long lastFrameTime; // system time of last frame
    /**
     * Holds 145 slots, indexed by position in the image pack and allocated in run. Slots 0..11 are
     * backgrounds and 12..23 portraits. Slots 25..108 hold seven frames per fighter, 109 and 110
     * the hit and block effects, and 111..119 the key position images.
     */
    private static Image[] images;
    /**
     * Every text position on every screen is computed from this font's height and string widths.
     */
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private static String paintString;
    private static Random random = new Random();

    /**
     * Position reached in the cheat sequences. Any key that matches neither sequence at this
     * position resets it to 0.
     */
    private int cheatProgress = 0;
    private boolean bonusMode = false;  //debug cheat
    private boolean hardMode = false;   //debug cheat
    /**
     * Stays true only until a cheat sequence completes. After that, confirming on screen 3 goes
     * straight to screen 5 with sub-state 1 instead of through screen 4.
     */
    private boolean normalMode = true;  //debug cheat

    /**
     * Sprite and effect coordinates for the player's side (leftPositions) and the opponent's side
     * (rightPositions). Row 0 holds x and row 1 holds y. loadFighterSprites fills them for each
     * fight.
     */
    private int[][] leftPositions = new int[2][13];
    private int[][] rightPositions = new int[2][13];
    /**
     * Holds the five language names after loadText. keyPressed replaces it with the 65 strings of
     * the chosen language, which every later screen reads by index.
     */
    private String[] textStrings;
    // Images are stored in one pack.
    //Array stores images offset. End element - file size
    private int[] imageOffsets = new int[146];
    //player states
    private int playerState;  // 0-nothing, 1-attack, 2-defense
    //Sprite draw variables
    private int spriteOffset;
    /**
     * Frames left of the current hit or block animation, 7 or 14. When it reaches 0, the pose and
     * spriteOffset return to their initial values.
     */
    private int animFrames;
    /**
     * True when the last exchange was blocked. The defender then shows block frame 4 instead of
     * hit frame 5, and image 110 is drawn instead of 109.
     */
    private boolean blocked;
    private Main midlet;
    /**
     * Filled by loadText in run and drawn as the five rows of the language menu.
     */
    private String[] languageNames = null;
    /**
     * Left and right soft key labels, drawn at the bottom of most screens.
     */
    private String[] hudLabels = {" ", " "};
    private Player musicPlayer;
    /**
     * Index 0 is looped during fights, 1 plays when a match is lost and 2 on the versus screen.
     * playSong(3) stops music instead of playing anything.
     */
    private String[] songFiles = {"stage.mid", "gameover.mid", "clear.mid"};
    private Image logoImage = null;
    private boolean splashShown = false;
    /**
     * Selected language row, 0..4. It is saved in the record store and sets how many strings
     * keyPressed skips in all.txt.
     */
    private int menuCursorY;
    /**
     * Fighter chosen by the player, 0..11. The select screen moves it over a grid of four columns.
     */
    private int playerIndex;
    /**
     * Set once the player confirms a fighter, so further navigation keys on screen 17 are ignored.
     * It is cleared when the select screen is re-entered with sub-state 0 and when a match is
     * lost.
     */
    private boolean cursorLocked = false;
    private int wins = 0;  //opponents beaten
    private boolean running = true; // used for exiting
    /**
     * Written by hideNotify and showNotify and read by the game loop, hence volatile. While true,
     * the versus screen stops waiting and the fight music is not restarted on resume.
     */
    private volatile boolean paused = false;
    private boolean[] cleared; //which opponents were beaten
    /**
     * Length of the running animation, 7 or 14. The next move is chosen when moveDistance reaches
     * -(maxAnimFrames - 1).
     */
    private int maxAnimFrames = 0;
    /**
     * Game mode row, 0..2, saved in the record store. chooseMove turns it into movementOffset = 3
     * * cursorIndex, which shortens every countdown. In two-player mode it also sets how many key
     * positions are used.
     */
    private int cursorIndex = 0;
    /**
     * Frames subtracted from each countdown and from its floor: 0, 3 or 6 for game modes 0, 1 and
     * 2.
     */
    private int movementOffset;
    /**
     * Super meters of both fighters, 0..43. At 43 the player's sets finishReady and the opponent's
     * triggers an automatic super with double damage. drawHud shows both as bars of up to 30
     * pixels.
     */
    private int playerMeter = 0;
    private int opponentMeter = 0;
    /**
     * True while a super attack is running. It doubles that side's damage and lengthens animations
     * to 14 frames. It is cleared when the next move is chosen after the animation, or at round
     * end.
     */
    private boolean playerSuper = false;
    private boolean opponentSuper = false;
    /**
     * Player's meter is full and a player attack is showing, so the key '#' can start a super.
     * paint shows a blinking image over the player while it holds.
     */
    private boolean finishReady = false;
    /**
     * Set by the '#' key so the next chooseMove forces a player attack and turns it into the
     * player's super.
     */
    private boolean pendingSuper = false;
    /**
     * Copies of key position images 111..119 with a changed palette colour. They are drawn in
     * place of the normal prompt while the attacking side is in super mode.
     */
    private Image[] superKeyImages = new Image[9];
    /**
     * Whichever of the two fighters has the larger GameTables.widths entry. That width spaces most
     * sprite frames and effect spots from the screen edges.
     */
    private int widerIndex;
    /**
     * Two-player mode lets the opponent be chosen by hand. It skips the wins count and cleared
     * marks, returns to fighter select after each match and uses cursorIndex to fold key
     * positions.
     */
    private boolean twoPlayer = false;
    /**
     * Open reader on the "img" pack. Because it only moves forward, every image must be requested
     * at an index not below imageIndex until closeImageStream.
     */
    private DataInputStream resourceStream;
    /**
     * Pack index of the image at which resourceStream currently sits. readImage sets it to num + 1
     * after each read, and closeImageStream resets it to 0.
     */
    private int imageIndex = 0;
    /**
     * True while loadFighterSprites reads a mirror match. readImage then also builds the
     * recoloured opponent frames.
     */
    private boolean mirrorLoading = false;
    /**
     * Recoloured frames for the opponent in a mirror match, slots 0..6 by animation frame. Slot 7
     * holds the super effect image used when drawOpponentSprite sets animType to 7.
     */
    private Image[] playerSpriteImages = new Image[8];
    private int menuSelection = 0;
    /**
     * On the main menu this is the highest item index for wrapping (4). In the options and pause
     * menus it is the item count (2).
     */
    private int menuCount = 1;
    private String descriptionText;
    private String[] optionItems;
    private String[] aboutLines;
    private String[] creditLines;
    /**
     * Shared scratch space of 70 lines for wrapText, reallocated on every call. The returned
     * arrays are exact-length copies.
     */
    private static String[] wrapBuffer;
    /**
     * Y of the last text line placed by the credits or about paint. keyPressed allows scrolling
     * down only while this line lies below the visible area.
     */
    private int textY;
    /**
     * Pixels the credits or about text is scrolled up. It moves one font height per key press and
     * never goes below 0.
     */
    private int scrollOffset;
    /**
     * CRC-32 lookup table for PNG chunk checksums. loadPatchedImage builds it on first use and
     * sets crcTableReady.
     */
    private long[] crcTable = new long[256];
    private boolean crcTableReady = false;
    /**
     * Loading screen text, the index of the highlighted character and that character. paint
     * advances the index on each loading screen frame.
     */
    private static String typewriterText;
    private static int typeIndex = 0;
    private static char typedChar;
    /**
     * Created when the loading screen is set. setScreen calls its requestStop and drops it
     * whenever any other screen is set.
     */
    private RepaintLoop typewriter;
    /**
     * Set by keyPressed and consumed by updateGame on the next frame. updateGame clears the flag
     * and makes the setScreen call, so the image reloads happen on the game loop thread.
     */
    private static boolean requestMainMenu = false;
    private static boolean requestContinue = false;
    private static boolean requestRestart = false;
    // heights of the three hit points of each fighter
    private static final int[][] hitOffsets = {
        {42, 25, 9}, {32, 32, 2}, {44, 38, 3}, {44, 20, 12},
        {54, 43, 7}, {39, 33, 23}, {59, 40, 5}, {49, 28, 12},
        {50, 40, 32}, {55, 30, 4}, {44, 25, 4}, {54, 41, 36}
    };
    // horizontal distances of the three hit points of each fighter
    private static final int[][] stanceOffsets = {
        {46, 48, 59}, {77, 74, 67}, {56, 62, 72}, {48, 58, 68},
        {58, 45, 59}, {47, 61, 50}, {68, 56, 68}, {50, 50, 80},
        {52, 79, 66}, {70, 59, 55}, {80, 64, 62}, {64, 69, 65}
    };

    /**
     * Only stores the MIDlet and switches to full screen. Images, settings and texts are loaded
     * later by run and setScreen.
     */
    public FightCanvas(Main midlet) {
        super(false); // key events are delivered to keyPressed
        this.midlet = midlet;
        setFullScreenMode(true);
    }

    /**Releases the images of the previous fight and loads the
     * background and the 7 animation frames of both fighters.
     */
    private void loadFighterSprites(int opponentIndex) {
        //free unused images
        widerIndex = 0;

        // Drops all fighter frames (25..108) and backgrounds (0..11) so that only the two fighters
        // of this fight are held afterwards. The null checks only skip empty slots.
        for (int i = 25; i <= 108; i++) {
            if (images[i] != null) {
                images[i] = null;
            }
        }
        for (int i = 0; i <= 11; i++) {
            if (images[i] != null) {
                images[i] = null;
            }
        }
        // Asks the VM to reclaim the dropped images before the new frames are decoded.
        System.gc();

        try {
            // Reopens the pack from its start. The previous stream was closed and cannot be
            // rewound, so every load sequence begins here.
            loadImageOffsets(145);
        } catch (Exception ex) {
            System.out.println("loadImagesFromStream: " + ex);
        }

        try {
            //background
            if (images[opponentIndex] == null) {
                // Backgrounds share the index range 0..11 with the fighters, so the background is
                // read first. It lies below every animation frame, as the forward-only stream
                // requires.
                images[opponentIndex] = readImage(opponentIndex);
            }

            //fighter animation; the pack can only be read forward
            int opponentPos = 25 + opponentIndex * 7;
            // First frame of the player's block of seven, for example 25 + 7 * 3 = 46 for fighter
            // 3.
            int pPos = 25 + 7 * playerIndex;
            // In a mirror match the frames are read once. mirrorLoading makes readImage also build
            // the recoloured copies that the opponent is drawn with.
            if (opponentIndex == playerIndex) {
                mirrorLoading = true;
                for (int i = 0; i < 7; i++) {
                    images[opponentPos] = readImage(opponentPos);
                    opponentPos++;
                    // menuIndex is raised once per frame read.
                    menuIndex++;
                }
                mirrorLoading = false;
            } else if (opponentIndex < playerIndex) {
                //opponent first player second
                for (int i = 0; i < 7; i++) {
                    if (images[opponentPos] == null) {
                        images[opponentPos] = readImage(opponentPos);
                    }
                    opponentPos++;
                    menuIndex++;
                }
                for (int i = 0; i < 7; i++) {
                    if (images[pPos] == null) {
                        images[pPos] = readImage(pPos);
                    }
                    pPos++;
                    menuIndex++;
                }
            } else {
                //player first opponent second
                for (int i = 0; i < 7; i++) {
                    if (images[pPos] == null) {
                        images[pPos] = readImage(pPos);
                    }
                    pPos++;
                    menuIndex++;
                }
                for (int i = 0; i < 7; i++) {
                    if (images[opponentPos] == null) {
                        images[opponentPos] = readImage(opponentPos);
                    }
                    opponentPos++;
                    menuIndex++;
                }
            }
        } catch (Exception ex) {
            System.out.println("ERROR: " + ex);
        }

        // widerIndex is the wider fighter by GameTables.widths. On a tie it is the opponent, though
        // both widths are then the same.
        if (GameTables.widths[playerIndex] >= GameTables.widths[opponentIndex]) {
            widerIndex = playerIndex;
        }
        if (GameTables.widths[playerIndex] <= GameTables.widths[opponentIndex]) {
            widerIndex = opponentIndex;
        }

        //set coords of sprites for left player
        for (int i = 0; i < 7; i++) {
            // Columns 0..6 of leftPositions and rightPositions hold the x (row 0) and y (row 1) of
            // the seven frames. Columns 7..9 are the hit effect spots and 10..12 the block effect
            // spots. Only the stance frame 0 uses the fighter's own width instead of widerIndex.
            leftPositions[0][i] = GameTables.widths[widerIndex] + 4; //x
            // The stance frame is placed by the player's own width, so an idle fighter keeps its
            // own spacing. Attack and hit frames use the wider fighter's width so the two sides
            // meet.
            if (i == 0) {
                leftPositions[0][i] = GameTables.widths[playerIndex] + 4; //x
            }
            // Sets the y so that each frame's bottom sits on the ground line at y = 126. Frame 6,
            // the super frame, is raised by a further GameTables.offsets value.
            leftPositions[1][i] = 126 - images[i + 25 + playerIndex * 7].getHeight(); //y
            if (i == 6) {
                leftPositions[1][i] = 126 - images[i + 25 + playerIndex * 7].getHeight() - GameTables.offsets[playerIndex]; //y
            }
            //right: screen width - image width - fighter width - margin
            rightPositions[0][i] = 128 - images[opponentIndex * 7 + 25 + i].getWidth() - GameTables.widths[widerIndex] - (i < 4 ? 8 : i == 4 ? 6 : 4);
            if (i == 0) {
                rightPositions[0][i] = 128 - images[opponentIndex * 7 + 25 + i].getWidth() - GameTables.widths[opponentIndex] - (i < 4 ? 8 : i == 4 ? 6 : 4);
            }
            rightPositions[1][i] = 126 - images[opponentIndex * 7 + 25 + i].getHeight();
            if (i == 6) {
                rightPositions[1][i] = 126 - images[opponentIndex * 7 + 25 + i].getHeight() - GameTables.offsets[opponentIndex];
            }
        }
        // The hit spots on the left mark where the opponent's strike lands on the player, so they
        // use the opponent's reach (stanceOffsets) and strike heights (hitOffsets). The spots on
        // the right use the player's tables. Column 7 + k matches strike height k.
        for (int i = 0; i < 3; i++) {
            leftPositions[0][i + 7] = 128 - GameTables.widths[widerIndex] - stanceOffsets[opponentIndex][i] - 7;
            leftPositions[1][i + 7] = 119 - hitOffsets[opponentIndex][i];
            rightPositions[0][i + 7] = stanceOffsets[playerIndex][i] + GameTables.widths[widerIndex];
            rightPositions[1][i + 7] = 119 - hitOffsets[playerIndex][i];
        }
        // Block spots 10..12 are computed the same way as hit spots 7..9, so the block effect
        // appears at the same place as a hit would.
        for (int i = 0; i < 3; i++) {
            leftPositions[0][i + 10] = 128 - GameTables.widths[widerIndex] - stanceOffsets[opponentIndex][i] - 7;
            leftPositions[1][i + 10] = 119 - hitOffsets[opponentIndex][i];
            rightPositions[0][i + 10] = stanceOffsets[playerIndex][i] + GameTables.widths[widerIndex];
            rightPositions[1][i + 10] = 119 - hitOffsets[playerIndex][i];
        }
    }

    //read img offsets
    private void loadImageOffsets(int count) {
        // The stream is left just after the header of count ints. readImage's skips are relative
        // to imageIndex, so imageIndex must already be 0, as closeImageStream leaves it.
        try {
            resourceStream = new DataInputStream(this.getClass().getResourceAsStream("img"));
            for (int i = 0; i < count; i++) {
                imageOffsets[i] = resourceStream.readInt();
            }
            // Fixed end entry, so the size of the last image is offsets[145] - offsets[144].
            imageOffsets[145] = 114684;
        } catch (Exception ex) {
            System.out.println("loadOffsets " + ex);
        }
    }

    /**
     * Reads pack image num from the current stream position. The position is assumed to be the
     * start of image imageIndex. num must not be below imageIndex, since the stream cannot move
     * back. For example, from imageIndex 0, reading 12 skips offsets[12] - offsets[0] bytes, reads
     * offsets[13] - offsets[12] bytes and leaves imageIndex at 13.
     */
    private Image readImage(int num) {
        try {
            try {
                // No skip is needed when num equals imageIndex, for example when image 13 is read
                // right after 12.
                if (num > 0 && num > imageIndex) {
                    resourceStream.skipBytes(imageOffsets[num] - imageOffsets[imageIndex]);
                }

                imageIndex = num + 1;
                int bytesNum = (imageOffsets[num + 1] - imageOffsets[num]);
                byte[] raw = new byte[bytesNum];

                resourceStream.readFully(raw);

                // The returned Image is decoded before the palette helpers patch raw in place, so
                // it keeps the original colours.
                Image image = Image.createImage(raw, 0, bytesNum);
                // In a mirror match the opponent uses copies recoloured with the player's palette.
                if (mirrorLoading) {
                    int playerImagePos = num - (25 + playerIndex * 7);
                    playerSpriteImages[playerImagePos] = loadPaletteImage(raw, playerIndex);
                } else if (playerIndex == 5 && playerIndex == opponentIndex && num == 125) {
                    // A mirror match of fighter 5 or 6 also passes image 125 or 126 while reading
                    // on. A recoloured copy goes into slot 7, which drawOpponentSprite uses for
                    // the super effect frame.
                    playerSpriteImages[7] = loadPaletteImage(raw, playerIndex);
                } else if (playerIndex == 6 && playerIndex == opponentIndex && num == 126) {
                    playerSpriteImages[7] = loadPaletteImage(raw, playerIndex);
                }

                // recoloured copies of the key position images
                if (num >= 111 && num <= 119) {
                    // Each key position image 111..119 gets a copy whose third palette colour is
                    // changed, stored at num - 111, so image 115 goes to slot 4.
                    superKeyImages[num - 111] = loadPatchedImage(raw, 128, 0);
                }
                return image;
            } catch (Exception ex) {
                System.out.println("loadImagesFromStream: " + ex);
                return null;
            }
        } finally {
            // Runs after every read, successful or not, to release the raw byte buffer early.
            System.gc();
        }
    }

    // loads the portraits of the fighter select screen
    private void loadSelectImages() {
        // Reads portraits 12..23, the beaten mark 24 and the select title 136 in ascending order
        // in one pass, then closes the stream.
        try {
            loadImageOffsets(145);
        } catch (Exception ex) {
            System.out.println("loadImagesFromStream: " + ex);
        }
        for (int i = 12; i <= 24; i++) {
            if (images[i] == null) {
                images[i] = readImage(i);
            }
        }
        // Read after 12..24 because it lies higher in the pack.
        images[136] = readImage(136);

        closeImageStream();
    }

    // loads the portraits of both fighters for the versus screen
    private void loadFaceImages() {
        // Reopens the pack, reads the two versus portraits with the lower index first, and reads
        // image 135 last because it lies above all portraits.
        try {
            loadImageOffsets(145);
        } catch (Exception ex) {
            System.out.println("loadImagesFromStream: " + ex);
        }
        // Both fighters share one portrait in a mirror match, so it is read only once.
        if (opponentIndex == playerIndex) {
            images[12 + opponentIndex] = readImage(12 + opponentIndex);
        } else if (opponentIndex > playerIndex) {
            images[12 + playerIndex] = readImage(12 + playerIndex);
            images[12 + opponentIndex] = readImage(12 + opponentIndex);
        } else {
            images[12 + opponentIndex] = readImage(12 + opponentIndex);
            images[12 + playerIndex] = readImage(12 + playerIndex);
        }
        images[135] = readImage(135);

        closeImageStream();
    }

    /**
     * Reads on from the stream left open by loadFighterSprites, whose images all lie below 109. It
     * also fills superKeyImages while passing 111..119.
     */
    private void loadEndImages() {
        // Continues the stream left open by loadFighterSprites. It reads the effects, key images,
        // round intro, round marks and meter frames, then closes. It must run right after
        // loadFighterSprites, or the forward skips start from the wrong place.
        for (int i = 109; i <= 138; i++) {
            images[i] = readImage(i);
        }

        closeImageStream();
    }

    /**Sets all images to null */
    private void releaseImages() {
        // A single loop covers all three arrays. The two smaller ones are cleared only up to their
        // own lengths (8 and 9).
        for (int i = 0; i < 145; i++) {
            images[i] = null;
            if (i < playerSpriteImages.length) {
                playerSpriteImages[i] = null;
            }
            if (i < superKeyImages.length) {
                superKeyImages[i] = null;
            }
        }
    }

    private void closeImageStream() {
        // Resets imageIndex first so the next load sequence starts counting from pack index 0
        // again.
        imageIndex = 0;
        try {
            resourceStream.close();
        } catch (Exception ex) {
            System.out.println("Exception: " + ex);
        }
    }

    /**
     * songNum 0..2 plays a file from songFiles and 3 only stops the music. With sound off, every
     * call just stops the current player.
     */
    private void playSong(int songNum) {
        if (soundOn) {
            if (songNum == 3) {
                stopSound();
            } else {
                try {
                    String name = songFiles[songNum];

                    // A previous player is stopped, waited on until it leaves STARTED, and closed,
                    // so two players never hold the audio at once.
                    if (musicPlayer != null) {
                        stopSound();
                        if (musicPlayer != null) {
                            while (musicPlayer.getState() == Player.STARTED) {
                            }
                            musicPlayer.close();
                            musicPlayer = null;
                        }
                    }

                    try {
                        // Creates the MIDI player from the resource, then realizes it so its
                        // VolumeControl can be fetched. It is prefetched before startPlayer starts
                        // it.
                        musicPlayer = Manager.createPlayer(getClass().getResourceAsStream(name), "audio/midi");

                        musicPlayer.realize();

                        // try to maximize the volume
                        VolumeControl volume = (VolumeControl) musicPlayer.getControl("VolumeControl");
                        volume.setLevel(100);

                        musicPlayer.prefetch();
                    } catch (Exception ex) {
                        System.out.println("playSong " + ex);
                    }
                    // loops the fight music
                    if (songNum == 0) {
                        // A loop count of -1 makes the player repeat until stopped. The other
                        // songs play once.
                        startPlayer(-1);
                    } else {
                        startPlayer(1);
                    }
                } catch (Exception ex) {
                }
            }
        } else {
            try {
                stopSound();
            } catch (Exception ex) {
            }
        }
    }

    // starts a player that is realized
    private void startPlayer(int loopCount) {
        // Does nothing if playSong failed to create a player.
        if (musicPlayer == null) {
            return;
        }
        try {
            musicPlayer.setLoopCount(loopCount);

            musicPlayer.start();
        } catch (Exception ex) {
            System.out.println("play " + ex);
        }
    }

    // stops the Player if STARTED
    private void stopSound() {
        // Calling stop only in the STARTED state avoids stopping a player that never started.
        if (musicPlayer == null) {
            return;
        }
        if (musicPlayer.getState() == Player.STARTED) {
            try {
                musicPlayer.stop();
            } catch (Exception ex) {
                System.out.println("stopSound " + ex);
            }
        }
    }

    /**
     * Sets screenState and stores nState in menuIndex, then prepares that screen's labels, music
     * and data. Cases 1, 17 and 18 call setScreen recursively: first with 26 to show the loading
     * screen while images load, then with a sub-state that skips the loading branch.
     */
    private void setScreen(int nScreen, int nState) {
        screenState = nScreen;
        menuIndex = nState;

        // Any screen other than the loading screen stops the loading animation.
        if (screenState != 26 && typewriter != null) {
            typewriter.requestStop();
            typewriter = null;
            System.gc();
        }
        switch (nScreen) {
            //Menu
            case 1:
                // reload the menu images unless coming back from a menu sub screen
                if (nState != 2 && nState != 3 && nState != 4 && nState != 6 && nState != 7) {
                    // Shows the loading screen, reads images 139..144 in ascending order and
                    // re-enters with sub-state 6, which skips this branch. After the inner call,
                    // menuIndex is already 0, so the menu opens on its first item.
                    releaseImages();
                    setScreen(26, 0);
                    try {
                        loadImageOffsets(145);
                    } catch (Exception ex) {
                        System.out.println("loadImagesFromStream: " + ex);
                    }
                    images[139] = readImage(139);
                    images[140] = readImage(140);
                    images[141] = readImage(141);
                    images[142] = readImage(142);
                    images[143] = readImage(143);
                    images[144] = readImage(144);

                    closeImageStream();
                    setScreen(1, 6);
                }
                // Sub-states 6 and 7 come from the game mode menu as menuIndex + 6, so the menu
                // returns to item 0 or 1.
                if (menuIndex == 6 || menuIndex == 7) {
                    menuIndex -= 6;
                }
                // Every visit to the main menu starts a new run: no opponents beaten, zero wins
                // and opponent 0.
                for (int i = 0; i < fighterNames.length; i++) {
                    cleared[i] = false;
                }
                wins = 0;

                opponentIndex = 0;
                // Highest menu item index. keyPressed wraps the selection between 0 and 4.
                menuCount = 4;
                playSong(3);
                hudLabels[0] = "";
                hudLabels[1] = textStrings[40];
                break;

            //versus screen
            case 2:
                hudLabels[0] = "";
                hudLabels[1] = "";
                playSong(2);
                break;

            case 3:
                hudLabels[0] = "";
                hudLabels[1] = textStrings[42];
                break;

            case 4:
            case 5:
                hudLabels[0] = "";
                if (nState == 0) {
                    hudLabels[1] = "";
                } else {
                    hudLabels[1] = textStrings[41];
                }
                break;

            //preround
            case 6:
                // Sub-state 0 starts a new match. It resets rounds, both meters and all super
                // flags; two-player mode also resets the wins count, which only tracks
                // single-player progress.
                if (nState == 0) {
                    pauseTimer = 0;
                    finishTimer = 0;
                    moveType = -1;
                    attackType = -1;
                    loseCount = 0;
                    winCount = 0;
                    roundNumber = 1;
                    playerSpecial = 0;
                    opponentSpecial = 0;
                    playerMeter = opponentMeter = 0;
                    playerSuper = opponentSuper = finishReady = pendingSuper = false;
                    if (twoPlayer) {
                        wins = 0;
                    }
                }
                hudLabels[0] = soundOn ? textStrings[47] : textStrings[48];
                hudLabels[1] = "";
                break;

            //fight
            case 7:
                // Sub-state 0 starts a round with full health, a 35-frame intro, chain 1 and timer
                // 999. Sub-state 1 resumes after pause or a sound toggle and keeps the round as it
                // was.
                if (nState == 0) {
                    playerState = 0;
                    spriteOffset = 0;
                    animFrames = 0;
                    maxAnimFrames = 7;
                    drawFlag = resultType = 0;
                    playerHealth = 100;
                    opponentHealth = 100;
                    introTimer = 35;
                    moveType = 0;
                    koFlag = 0;
                    chainCount = 1;
                    roundTimer = 999;
                }
                hudLabels[0] = soundOn ? textStrings[47] : textStrings[48];
                hudLabels[1] = textStrings[44];
                // Music restarts only when the canvas is visible. While hideNotify's paused flag
                // is set, the fight stays silent.
                if (!paused) {
                    playSong(0);
                }
                break;
            //pause
            case 8:
                playSong(3);
                hudLabels[0] = textStrings[42];
                hudLabels[1] = textStrings[41];
                break;
            //end of round
            case 9:
                hudLabels[0] = "";
                hudLabels[1] = "";
                finishTimer = 20;
                break;
            //round won
            case 10:
                // On the first entry (sub-state 0) the music stops. menuIndex is then set to 1 so
                // that re-entering with the stored value does not stop it again.
                if (menuIndex == 0) {
                    playSong(3);
                    menuIndex = 1;
                }
                victoryTimer = 65;
                hudLabels[0] = "";
                hudLabels[1] = "";
                break;
            //match lost
            case 11:
                // paint shows the match-lost text once pauseTimer drops below 30, that is after 10
                // of the 40 frames.
                pauseTimer = 40;
                playerSpecial = 0;
                hudLabels[0] = "";
                hudLabels[1] = "";
                playSong(1);
                break;
            //victory end of the game
            case 12:
                hudLabels[0] = "";
                hudLabels[1] = "";
                wins = 0;
                opponentIndex = 0;
                break;

            //game over (retry menu)
            case 16:
                hudLabels[0] = textStrings[20];
                hudLabels[1] = textStrings[19];
                break;

            //player fighter select
            case 17:
                // Sub-state 0 loads the select portraits and then re-enters with 8, so this block
                // runs once per visit. The later case 17 keys pass menuIndex 8 on to the opponent
                // select.
                if (nState == 0) {
                    setScreen(26, 0);
                    releaseImages();
                    loadSelectImages();
                    loadFaceImages();
                    setScreen(17, 8);
                    cursorLocked = false;
                    score = 0;
                }
                hudLabels[0] = soundOn ? textStrings[47] : textStrings[48];
                hudLabels[1] = textStrings[42];
                playSong(3);
                break;

            //opponent select
            case 18:
                // Sub-state 9 comes from updateGame after a match win. The fight sprites replaced
                // the portraits, so they are read again; the caller then restores menuIndex.
                if (nState == 9) {
                    setScreen(26, 0);
                    releaseImages();
                    loadSelectImages();
                    loadFaceImages();
                    setScreen(18, 0);
                }
                hudLabels[0] = "";
                hudLabels[1] = "";
                playSong(3);
                break;

            //options
            case 19:
                // Opens with the first item selected. The labels reflect the current toggles, and
                // updateGame refreshes them each frame.
                menuSelection = 0;
                menuLabels[0] = soundOn ? textStrings[47] : textStrings[48];
                menuLabels[1] = vibrateOn ? textStrings[49] : textStrings[50];
                hudLabels[0] = textStrings[43];
                hudLabels[1] = textStrings[42];
                menuCount = 2;
                playSong(3);
                break;

            case 20:
                //credits
                scrollOffset = 0;
                creditLines = new String[4];
                creditLines[0] = textStrings[57];
                creditLines[1] = textStrings[58];
                creditLines[2] = textStrings[59];
                creditLines[3] = textStrings[60];
                hudLabels[0] = "";
                hudLabels[1] = textStrings[42];
                playSong(3);
                break;

            case 21:
                //about
                scrollOffset = 0;
                aboutLines = new String[6];
                // Name and version are read from the MIDlet's application properties.
                aboutLines[0] = midlet.getAppProperty("MIDlet-Name");
                aboutLines[1] = textStrings[61] + " " + midlet.getAppProperty("MIDlet-Version");
                aboutLines[2] = textStrings[62];
                aboutLines[3] = textStrings[63];
                aboutLines[4] = textStrings[64];
                aboutLines[5] = " ";
                hudLabels[0] = "";
                hudLabels[1] = textStrings[42];
                playSong(3);
                break;

            case 22:
                //get more games
                hudLabels[0] = "";
                hudLabels[1] = textStrings[42];
                playSong(3);
                break;

            case 23:
                //game mode menu
                scrollOffset = 0;
                optionItems = new String[3];
                optionItems[0] = textStrings[54];
                optionItems[1] = textStrings[55];
                optionItems[2] = textStrings[56];
                hudLabels[0] = "";
                hudLabels[1] = textStrings[42];
                playSong(3);
                break;

            //description
            case 24:
                // Sub-state 0 comes from the main menu's right soft key, where right soft then
                // saves and exits. Sub-state 1 comes from the pause menu, where right soft leaves
                // the match.
                if (menuIndex == 0) {
                    descriptionText = textStrings[46];
                } else if (menuIndex == 1) {
                    descriptionText = textStrings[45];
                }
                hudLabels[0] = textStrings[20];
                hudLabels[1] = textStrings[19];
                playSong(3);
                break;
            //pause menu
            case 25:
                menuSelection = 0;
                menuLabels[0] = textStrings[15];
                menuLabels[1] = textStrings[41];
                hudLabels[0] = "";
                hudLabels[1] = textStrings[42];
                menuCount = 2;
                playSong(3);
                break;

            //loading screen
            case 26:
                // Starts the highlight at the first character of the loading text. A new
                // RepaintLoop replaces any previous one.
                typewriterText = textStrings[39];
                typeIndex = 0;
                typedChar = typewriterText.charAt(typeIndex);
                if (typewriter != null) {
                    typewriter = null;
                    System.gc();
                }
                typewriter = new RepaintLoop(this);
                break;
            default:
                break;
        }
    }

    /**
     * Runs cheat tracking on every key, on every screen, before the screen's own handling. Digit
     * keys are compared both as characters and as Canvas.KEY_NUM constants, which MIDP defines as
     * the same character codes, for example KEY_NUM5 == '5'.
     */
    public final void keyPressed(int kCode) {
        //cheat codes
        if (cheatSequenceB[cheatProgress] == kCode) {
            if (++cheatProgress == cheatSequenceB.length) {
                bonusMode = !bonusMode;
                hardMode = false;
                normalMode = false;
                cheatProgress = 0;
            }
        } else if (cheatSequenceA[cheatProgress] == kCode) {
            if (++cheatProgress == cheatSequenceA.length) {
                hardMode = !hardMode;
                bonusMode = false;
                normalMode = false;
                cheatProgress = 0;
            }
        } else {
            cheatProgress = 0;
        }

        switch (screenState) {
            case 1:  //menu
                // Left and right step through items 0..menuCount with wrap-around; for example,
                // left from item 0 goes to item 4.
                if (kCode == '4' || kCode == KEY_LEFT) {
                    if (--menuIndex < 0) {
                        menuIndex = menuCount;
                    }
                }
                if (kCode == '6' || kCode == KEY_RIGHT) {
                    if (++menuIndex > menuCount) {
                        menuIndex = 0;
                    }
                }
                if (kCode == KEY_FIRE || kCode == '5') {
                    // Items 0 and 1 choose one- or two-player play, put the cursor on fighter 0
                    // and open the game mode menu with the item as sub-state.
                    switch (menuIndex) {
                        case 0:
                        case 1:
                            if (menuIndex == 1) {
                                twoPlayer = true;
                            } else {
                                twoPlayer = false;
                            }
                            cursorLocked = false;
                            playerIndex = 0;
                            try {
                                setScreen(23, menuIndex);
                            } catch (Exception ex) {
                            }
                            break;

                        case 2:
                            setScreen(19, 0);    //options
                            break;
                        case 3:
                            setScreen(20, 0);
                            break;
                        case 4:
                            setScreen(21, 0);    //about
                            break;
                        case 5:
                            //open the portal and close the game
                            try {
                                // Asks the platform to open a page, then exits whether or not the
                                // request succeeded.
                                midlet.platformRequest("http://games.example");
                            } catch (Exception ex) {
                            }
                            midlet.exitApp();
                            running = false;
                            break;
                        default:
                            break;
                    }
                }
                // Opens the exit confirmation (description screen, sub-state 0).
                if (kCode == KEY_SOFT_RIGHT) {
                    setScreen(24, 0);
                }
                break;

            case 3:
                // Screen 3 has two rows, and up or down toggles between 0 and 1.
                if (kCode == KEY_UP || kCode == KEY_DOWN || kCode == '2' || kCode == '8') {
                    menuIndex++;
                    if (menuIndex > 1) {
                        menuIndex = 0;
                    }
                    return;
                }
                if (kCode == KEY_SOFT_RIGHT || ((kCode == KEY_FIRE) && (menuIndex == 1))) {
                    setScreen(1, 2);
                    return;
                }

                //press fire
                if ((kCode == KEY_FIRE) && (menuIndex == 0)) {
                    if (normalMode) {
                        setScreen(4, 0);
                    } else {
                        setScreen(5, 1);
                    }
                    return;
                }
                break;

            case 5:
                // Screen 5 reacts only in sub-state 1, and only to fire, '5' or the right soft
                // key, which all return to the menu.
                if (!(menuIndex == 1) || !((kCode == KEY_FIRE) || (kCode == '5') || (kCode == KEY_SOFT_RIGHT))) {
                    return;
                }
                setScreen(1, 2);
                break;

            case 7: //fight
                // Toggling sound re-enters the fight with sub-state 1, which keeps the round and
                // updates the label. setScreen then starts or stops the fight music through
                // playSong.
                if (kCode == KEY_SOFT_LEFT) {
                    soundOn = !soundOn;
                    setScreen(7, 1);
                    return;
                }

                //pause
                if (kCode == KEY_SOFT_RIGHT) {
                    // Opens the pause menu. The round state is untouched, so returning with
                    // setScreen(7, 1) resumes it.
                    setScreen(25, 0);
                    return;
                }

                // Attack keys count only while an attack is pending: no cooldown, both alive,
                // intro over and countdown positive. Any key at such a moment, even an unmapped
                // one, starts the 5-frame cooldown. updateGame resolves pendingHitType on the next
                // frame.
                if (attackCooldown == 0 && playerHealth > 0 && opponentHealth > 0 && introTimer == 0 && moveDistance > 0) { //if can hit
                    pendingHitType = 0;
                    playerSpecial = 0;
                    attackCooldown = 5;
                    // Keys 1..9 name the key position. opponentSpecial sets the opponent's strike
                    // height for the animation: 1, 2, 5 and 8 give 1, 4 gives 2, 7 gives 3, and 3,
                    // 6 and 9 give 0.
                    if (kCode == '1') {
                        pendingHitType = 1;
                        opponentSpecial = 1;
                    }
                    if (kCode == '4') {
                        pendingHitType = 4;
                        opponentSpecial = 2;
                    }
                    if (kCode == '7') {
                        pendingHitType = 7;
                        opponentSpecial = 3;
                    }
                    if (kCode == '3') {
                        pendingHitType = 3;
                        opponentSpecial = 0;
                    }
                    if (kCode == '6') {
                        pendingHitType = 6;
                        opponentSpecial = 0;
                    }
                    if (kCode == '9') {
                        pendingHitType = 9;
                        opponentSpecial = 0;
                    }
                    if (kCode == '5') {
                        pendingHitType = 5;
                        opponentSpecial = 1;
                    }
                    if (kCode == '2') {
                        pendingHitType = 2;
                        opponentSpecial = 1;
                    }
                    if (kCode == '8') {
                        pendingHitType = 8;
                        opponentSpecial = 1;
                    }

                    //super
                    if (kCode == Canvas.KEY_POUND) {
                        // '#' matters only during a player attack. With a full meter it starts the
                        // super through chooseMove. Without one it counts as a wrong key, so the
                        // opponent blocks.
                        if (attackType == 3 || attackType == 4 || attackType == 5) {
                            if (finishReady) {
                                pendingHitType = 9;
                                finishReady = false;
                                pendingSuper = true;
                                chooseMove();
                            } else {
                                pendingHitType = -1;
                                opponentSpecial = 1;
                            }
                        }
                    }

                    // These keys are always a wrong answer: pendingHitType -1 never equals
                    // moveType 1..9. An opponent attack then lands, and a player attack is
                    // blocked.
                    if (kCode == '0' || kCode == '*' || kCode == KEY_UP || kCode == KEY_DOWN || kCode == KEY_LEFT || kCode == KEY_RIGHT || kCode == KEY_FIRE) {
                        pendingHitType = -1;
                        opponentSpecial = 1;
                        return;
                    }
                }
                break;

            case 8: //fight pause
                if (kCode == KEY_SOFT_LEFT) {
                    setScreen(7, 1); //back to game
                    return;
                }
                if (kCode == KEY_SOFT_RIGHT) {
                    // Leaving the match goes through updateGame because setScreen(1, 0) reloads
                    // images.
                    requestMainMenu = true; // to call setScreen(1, 0);
                }
                break;

            //language menu
            case 15:
                // Up and down wrap over the five language rows, 0..4.
                if (kCode == Canvas.KEY_NUM2 || kCode == KEY_UP) {
                    if (menuCursorY == 0) {
                        menuCursorY = 4;
                    } else {
                        menuCursorY--;
                    }
                }
                if (kCode == Canvas.KEY_NUM8 || kCode == KEY_DOWN) {
                    if (menuCursorY == 4) {
                        menuCursorY = 0;
                    } else {
                        menuCursorY++;
                    }
                }
                if (kCode == KEY_FIRE || kCode == Canvas.KEY_NUM5) {
                    DataInputStream din = null;
                    int count = 0;
                    textStrings = new String[65];

                    // skip the language list and the texts of the preceding languages
                    int shift = menuCursorY * 65 + 5;
                    try {
                        din = new DataInputStream(this.getClass().getResourceAsStream("all.txt"));
                        // Skips the language list and the strings of earlier languages. For row 2
                        // that is 2 * 65 + 5 = 135 strings.
                        for (int i = 0; i < shift; i++) {
                            din.readUTF();
                        }
                        //Reads the texts until the end of the file
                        String str;
                        // readUTF never returns null, so the loop always ends by an exception. The
                        // last language ends at end of file; the others end when a 66th string
                        // does not fit textStrings. The Throwable catch handles both cases by
                        // closing the stream and going to the menu.
                        while ((str = din.readUTF()) != null) {
                            textStrings[count] = str;
                            count++;
                        }
                    } catch (Throwable t) {
                        if (din != null) {
                            try {
                                din.close();
                            } catch (Exception ignore) {
                            }
                        }
                        // The menu reload is left to updateGame through the request flag, as on
                        // the other exit paths.
                        requestMainMenu = true;
                        return;
                    }
                    try {
                        din.close();
                    } catch (Exception ignore) {
                    }
                    requestMainMenu = true;
                    return;
                }
                break;

            //game over
            case 16:
                // Left soft key returns to the menu and keeps the score as the high score if it
                // beat it. Right soft key retries from fighter select with the score reset.
                if (kCode == KEY_SOFT_LEFT) {
                    requestMainMenu = true;

                    if (highScore < score) {
                        highScore = score;
                    }
                    score = 0;
                    return;
                }
                if (kCode == KEY_SOFT_RIGHT) {
                    score = 0;
                    requestRestart = true;
                    return;
                }
                break;

            //player fighter select
            case 17:
                if (kCode == KEY_SOFT_LEFT) {
                    soundOn = !soundOn;
                    setScreen(17, 1);
                }

                if (!cursorLocked) {
                    if ((kCode == KEY_UP) || (kCode == '2')) {
                        // The select grid has 4 columns and 3 rows. Up and down move by 4 and stop
                        // at the edges; for example, 9 cannot go down and 2 cannot go up. Left and
                        // right wrap through 0..11.
                        if (playerIndex > 3) {
                            playerIndex -= 4;
                        }
                    }
                    if ((kCode == KEY_DOWN) || (kCode == '8')) {
                        if (playerIndex < 8) {
                            playerIndex += 4;
                        }
                    }

                    if ((kCode == KEY_LEFT) || (kCode == '4')) {
                        playerIndex = (playerIndex == 0) ? 11 : playerIndex - 1;
                    }
                    if ((kCode == KEY_RIGHT) || (kCode == '6')) {
                        playerIndex = (playerIndex == 11) ? 0 : playerIndex + 1;
                    }

                    if ((kCode == Canvas.KEY_NUM5) || (kCode == KEY_FIRE)) {
                        cursorLocked = true;
                        // Passes the current menuIndex, 8 after entering this screen, rather than
                        // 9, so the opponent screen does not reload the portraits.
                        setScreen(18, menuIndex);
                    }
                    if (kCode == KEY_SOFT_RIGHT) {
                        requestMainMenu = true; // to call setScreen(1, 0);
                        return;
                    }
                }
                break;

            //select opponent
            case 18:
                //only in cheat modes or two player mode
                if (!(bonusMode || hardMode || twoPlayer)) {
                    break;
                }
                // In these modes the opponent cursor moves over the same 4-by-3 grid as the player
                // cursor.
                if ((kCode == KEY_UP) || (kCode == '2')) {
                    if (opponentIndex > 3) {
                        opponentIndex -= 4;
                    }
                }
                if ((kCode == KEY_DOWN) || (kCode == '8')) {
                    if (opponentIndex < 8) {
                        opponentIndex += 4;
                    }
                }

                if ((kCode == KEY_LEFT) || (kCode == '4')) {
                    opponentIndex = (opponentIndex == 0) ? 11 : opponentIndex - 1;
                }
                if ((kCode == KEY_RIGHT) || (kCode == '6')) {
                    opponentIndex = (opponentIndex == 11) ? 0 : opponentIndex + 1;
                }

                // Confirming the opponent starts a new match through the pre-round screen.
                if ((kCode == KEY_FIRE) || (kCode == Canvas.KEY_NUM5)) {
                    setScreen(6, 0);
                    return;
                }
                break;

            case 19: //options
                if (kCode == KEY_SOFT_RIGHT) {
                    // Options opened from the main menu (sub-state 0) return there; the settings
                    // are saved in one-player mode, and two-player mode is cleared instead.
                    // Options opened from a paused fight (sub-state 1) return to the pause menu.
                    if (menuIndex == 0) {
                        setScreen(1, 2);
                        if (!twoPlayer) {
                            saveRecord();
                        } else {
                            twoPlayer = false;
                        }
                    }
                    if (menuIndex == 1) {
                        setScreen(25, 0);
                    }
                    return;
                }
                if ((kCode == KEY_UP) || (kCode == '2')) {
                    menuSelection--;
                    if (menuSelection < 0) {
                        menuSelection = menuCount - 1;
                    }
                }
                if ((kCode == KEY_DOWN) || (kCode == '8')) {
                    menuSelection++;
                    if (menuSelection >= menuCount) {
                        menuSelection = 0;
                    }
                }
                // Fire, '5' and the left soft key toggle the selected setting. Turning vibration
                // on gives a 75 ms buzz as feedback.
                if (kCode == KEY_FIRE || kCode == Canvas.KEY_NUM5 || kCode == KEY_SOFT_LEFT) {
                    switch (menuSelection) {
                        case 0:
                            soundOn = !soundOn;
                            break;
                        case 1:
                            vibrateOn = !vibrateOn;
                            if (vibrateOn) {
                                Display.getDisplay(midlet).vibrate(75);
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;

            case 20: //credits
                if (kCode == KEY_SOFT_RIGHT) {
                    setScreen(1, 3);
                    return;
                }
                if (kCode == KEY_UP || kCode == '2') {
                    // Scrolls up one font height per press and stops at 0.
                    scrollOffset -= font.getHeight();
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    }
                }
                if (kCode == KEY_DOWN || kCode == '8') {
                    // Scrolling down stops once the last line placed by paint is no lower than 146
                    // - fontHeight, that is, when no text remains below the visible area.
                    if (textY <= 146 - font.getHeight()) {
                        break;
                    }
                    scrollOffset += font.getHeight();
                }
                break;

            case 21: //about
                if (kCode == KEY_SOFT_RIGHT) {
                    setScreen(1, 4);
                    return;
                }
                if (kCode == KEY_UP || kCode == '2') {
                    scrollOffset -= font.getHeight();
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    }
                }
                if (kCode == KEY_DOWN || kCode == '8') {
                    if (textY <= 146 - font.getHeight()) {
                        break;
                    }
                    scrollOffset += font.getHeight();
                }
                break;

            case 22: //get more games
                if (kCode == KEY_SOFT_RIGHT) {
                    setScreen(1, 5);
                    return;
                }
                break;

            case 23: //game mode menu
                if ((kCode == KEY_FIRE || kCode == Canvas.KEY_NUM5)) {
                    requestRestart = true;
                }
                if (kCode == KEY_SOFT_RIGHT) {
                    // Back returns to menu item 0 or 1 through sub-state menuIndex + 6.
                    setScreen(1, menuIndex + 6);
                }
                if ((kCode == KEY_UP) || (kCode == '2')) {
                    // Up and down wrap over the three game modes, 0..2. The choice is stored in
                    // cursorIndex, which chooseMove and saveRecord use.
                    cursorIndex--;
                    if (cursorIndex < 0) {
                        cursorIndex = 2;
                    }
                }
                if ((kCode == KEY_DOWN) || (kCode == '8')) {
                    cursorIndex++;
                    if (cursorIndex > 2) {
                        cursorIndex = 0;
                    }
                }
                break;

            case 24: //description
                if (kCode == KEY_SOFT_LEFT) {
                    if (menuIndex == 0) {
                        // Left soft key cancels: back to the main menu from sub-state 0, or back
                        // to the pause menu from sub-state 1.
                        setScreen(1, 6);
                    } else if (menuIndex == 1) {
                        setScreen(25, 0);
                    }
                }
                if (kCode == KEY_SOFT_RIGHT) {
                    // Confirming the exit saves the settings before leaving the application.
                    if (menuIndex == 0) {
                        saveRecord();
                        menuIndex = 0;
                        running = false;
                        midlet.exitApp();
                        return;
                    }
                    if (menuIndex == 1) {
                        // Leaving a paused match returns to the main menu in one-player mode and
                        // to menu item 1 in two-player mode.
                        if (!twoPlayer) {
                            requestMainMenu = true;
                            return;
                        }
                        if (twoPlayer) {
                            requestContinue = true;
                            return;
                        }
                    }
                }
                break;

            case 25: //pause menu
                if (kCode == KEY_SOFT_RIGHT) {
                    // Back from the pause menu resumes the round; drawFlag 0 makes the next fight
                    // paint clear the screen.
                    drawFlag = 0;
                    setScreen(7, 1);
                }
                if ((kCode == KEY_UP) || (kCode == '2')) {
                    menuSelection--;
                    if (menuSelection < 0) {
                        menuSelection = menuCount - 1;
                    }
                }
                if ((kCode == KEY_DOWN) || (kCode == '8')) {
                    menuSelection++;
                    if (menuSelection >= menuCount) {
                        menuSelection = 0;
                    }
                }
                if (kCode == KEY_FIRE || kCode == Canvas.KEY_NUM5) {
                    switch (menuSelection) {
                        case 0:
                            setScreen(19, 1);
                            break;
                        case 1:
                            setScreen(24, 1);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            default:
                break;
        }
    }

    public final void run() {
        // A missing logo is ignored; the logo and end-of-game screens draw logoImage.
        try {
            logoImage = Image.createImage("/logo.png");
        } catch (Exception ex) {
        }

        // Screen 14 needs no preparation in setScreen; it only makes paint show the logo while
        // settings load.
        setScreen(14, 0);
        repaint();

        try {
            // read the language list and our settings
            try {
                languageNames = loadText();
                menuCursorY = 0;

                RecordStore rs = null;
                try {
                    try {
                        // Opens store "RB", creating it if absent. An empty store means a first
                        // run, and defaults are used.
                        rs = RecordStore.openRecordStore("RB", true);
                        if (rs.getNumRecords() == 0) {
                            highScore = 0;
                            soundOn = true;
                            vibrateOn = true;
                            menuCursorY = 0;
                            cursorIndex = 0;
                        } else {
                            // Record 1 holds an int high score, two booleans for sound and
                            // vibration, and two ints for the language row and the game mode. This
                            // is the order saveRecord writes.
                            byte[] dataArray = rs.getRecord(1);
                            DataInputStream input = new DataInputStream(new ByteArrayInputStream(dataArray));

                            // Loads high score
                            highScore = input.readInt();
                            // Loads sound and vibration status
                            soundOn = input.readBoolean();
                            vibrateOn = input.readBoolean();
                            // Loads language and game mode selection
                            menuCursorY = input.readInt();
                            cursorIndex = input.readInt();
                            input.close();
                        }
                    } finally {
                        if (rs != null) {
                            rs.closeRecordStore();
                        }
                    }
                } catch (Exception ex) {
                    System.out.println(ex);
                    // Any failure while reading the settings falls back to the same defaults as a
                    // first run.
                    highScore = 0;
                    soundOn = true;
                    vibrateOn = true;
                    menuCursorY = 0;
                    cursorIndex = 0;
                }

                loadImageOffsets(145);
                closeImageStream();

                // Only the image slots and the cleared flags are allocated here; images are read
                // when a screen needs them.
                images = new Image[145];
                cleared = new boolean[fighterNames.length];
            } catch (Exception ex) {
                System.out.println(ex);
            }

            // Play begins at the language menu, which reads the chosen language's texts.
            setScreen(15, 0);
        } catch (Exception ex) {
            System.out.println("run " + ex);
            running = false;
            midlet.exitApp();
        }

        // Each pass of the loop sleeps for whatever is left of 83 ms since the previous frame. For
        // example, 30 ms of work leaves sleepTime at -53, so the loop sleeps 53 ms; a frame that
        // took 100 ms gets no sleep.
        lastFrameTime = System.currentTimeMillis();
        while (running) {
            // timer (fps limiter)
            long sleepTime = System.currentTimeMillis() - lastFrameTime; // ms spent since last frame
            // one frame takes at least 83 ms
            sleepTime = sleepTime - 83;
            if (sleepTime < 0) {
                try {
                    Thread.sleep(-sleepTime);
                } catch (Exception ex) {
                }
            }
            lastFrameTime = System.currentTimeMillis();
            updateGame();
            // this will call into the paint method eventually
            repaint();
        }
        // Queues run to be called serially on the display thread once the loop ends, then exits.
        Display.getDisplay(midlet).callSerially(this);
        midlet.exitApp();
    }

    /**Picks the next attack: who strikes, the key position that answers it,
     * its timing and the damage of both sides.
     */
    private void chooseMove() {
        // Java's % keeps the sign of the dividend. nextInt() % 6 gives -5..5, which is turned into
        // 0..5 below. moveType becomes -4..4 plus 5, that is 1..9. offset stays in -2..2.
        attackType = random.nextInt() % 6;
        moveType = random.nextInt() % 5;
        int offset = random.nextInt() % 3;

        // Each game mode shortens the countdown by 3 more frames: 0, 3 or 6.
        movementOffset = cursorIndex * 3;
        moveType += 5;
        if (attackType < 0) {
            attackType = -attackType;
        }
        // A pending super forces a player attack. Attack types 0..2 become 3..5, keeping the
        // strike height.
        if (attackType < 3) {
            if (pendingSuper) {
                attackType += 3;
            }
        }
        if (attackType == 0 || attackType == 1 || attackType == 2) {
            // The countdown comes from the attacker's speed level minus the defender's, shifted by
            // 2 into GameTables.speedByLevel. For example, levels 3 and 2 give index 3.
            moveDistance = GameTables.speedByLevel[GameTables.levels[opponentIndex][0] - GameTables.levels[playerIndex][1] + 2];
        } else {
            moveDistance = GameTables.speedByLevel[GameTables.levels[playerIndex][0] - GameTables.levels[opponentIndex][1] + 2];
        }
        // For example, with a base of 30, 4 wins, mode 1 and offset -1: 30 - (4 * 3 / 2 + 3) +
        // (-1) = 30 - 9 - 1 = 20 frames.
        moveDistance += -(wins * 3 / 2 + movementOffset) + offset;

        // Damage is looked up like speed, but with power and defence levels. Each win lowers the
        // player's damage by 1 and raises the opponent's by 1.
        playerDamage = GameTables.damageByLevel[GameTables.levels[playerIndex][2] - GameTables.levels[opponentIndex][3] + 2] - wins - offset;
        opponentDamage = GameTables.damageByLevel[GameTables.levels[opponentIndex][2] - GameTables.levels[playerIndex][3] + 2] + wins - offset;

        // The countdown never drops below 16 - movementOffset, which is 16, 13 or 10 frames by
        // game mode.
        if (moveDistance < 16 - movementOffset) {
            moveDistance = 16 - movementOffset;
        }
        // This is the damage floor: neither side does less than damageByLevel[maxLevel].
        if (playerDamage < GameTables.damageByLevel[GameTables.maxLevel]) {
            playerDamage = GameTables.damageByLevel[GameTables.maxLevel];
        }
        if (opponentDamage < GameTables.damageByLevel[GameTables.maxLevel]) {
            opponentDamage = GameTables.damageByLevel[GameTables.maxLevel];
        }
        // At 43 the meter is clamped and the super becomes available. The exception is a super
        // already set up in this call, which must not re-arm it.
        if (playerMeter >= 43) {
            playerMeter = 43;
            if (!pendingSuper) {
                finishReady = true;
            }
        }

        // The opponent needs no key: a full meter puts its next attack in super mode with double
        // damage.
        if (opponentMeter >= 43) {
            opponentMeter = 43;
            opponentSuper = true;
            opponentDamage <<= 1;
        }

        // Applies the super set up by '#': double damage, 5 extra frames, and pendingHitType 9 so
        // updateGame treats it as answered on the next frame.
        if (pendingSuper) {
            playerSuper = true;
            playerDamage <<= 1;
            moveDistance += 5;
            pendingSuper = false;
            pendingHitType = 9;
        }

        // on easier levels the key position is moved up to the next multiple of 3
        if (!twoPlayer) {
            // In one-player play, fewer wins fold more key positions up to the next multiple of 3
            // (the right column). With 0 wins only 3, 6 and 9 occur; with 2 wins, 5 becomes 6 but
            // 4 stays 4. With 6 or more wins all nine positions remain.
            switch (wins) {
                case 0:
                    switch (moveType) {
                        case 1:
                        case 2:
                            moveType = 3;
                            break;
                        case 4:
                        case 5:
                            moveType = 6;
                            break;
                        case 7:
                        case 8:
                            moveType = 9;
                            break;
                        default:
                            break;
                    }
                    break;
                case 1:
                    switch (moveType) {
                        case 2:
                            moveType = 3;
                            break;
                        case 4:
                        case 5:
                            moveType = 6;
                            break;
                        case 7:
                        case 8:
                            moveType = 9;
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    switch (moveType) {
                        case 2:
                            moveType = 3;
                            break;
                        case 5:
                            moveType = 6;
                            break;
                        case 7:
                        case 8:
                            moveType = 9;
                            break;
                        default:
                            break;
                    }
                    break;
                case 3:
                    switch (moveType) {
                        case 2:
                            moveType = 3;
                            break;
                        case 5:
                            moveType = 6;
                            break;
                        case 8:
                            moveType = 9;
                            break;
                        default:
                            break;
                    }
                    break;
                case 4:
                    switch (moveType) {
                        case 5:
                            moveType = 6;
                            break;
                        case 8:
                            moveType = 9;
                            break;
                        default:
                            break;
                    }
                    break;
                case 5:
                    if (moveType == 8) {
                        moveType = 9;
                    }
                    break;
                default:
                    break;
            }
            // Skips the two-player folding below.
            return;
        }

        // In two-player play the game mode sets the folding. Mode 0 uses only 3, 6 and 9. Mode 1
        // folds 2, 5 and 8 and keeps 1, 4 and 7. Mode 2 keeps all nine.
        switch (cursorIndex) {
            case 0:
                switch (moveType) {
                    case 1:
                    case 2:
                        moveType = 3;
                        break;
                    case 4:
                    case 5:
                        moveType = 6;
                        break;
                    case 7:
                    case 8:
                        moveType = 9;
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                break;
            default:
                return;
        }
        // Folds 2, 5 and 8 upward. It runs for modes 0 and 1; after mode 0's fold it no longer
        // changes anything.
        switch (moveType) {
            case 2:
                moveType = 3;
                break;
            case 5:
                moveType = 6;
                break;
            case 8:
                moveType = 9;
                break;
            default:
                break;
        }
    }

    /**Game logic, called once per frame. */
    private void updateGame() {
        // Each request flag is handled in a frame of its own, ending that frame's logic. These
        // flags replace the screen, so the switch below would act on a state that no longer
        // applies.
        if (requestMainMenu) {
            requestMainMenu = false;
            setScreen(1, 0);
            return;
        }
        if (requestContinue) {
            requestContinue = false;
            setScreen(1, 1);
            return;
        }
        if (requestRestart) {
            requestRestart = false;
            setScreen(17, 0);
            return;
        }
        switch (screenState) {
            // Screen 4 passes straight on to 5 with sub-state 0, on which screen 5 waits without
            // logic.
            case 4:
                setScreen(5, 0);
                break;
            case 5:
                if (menuIndex == 0) {
                    return;
                }
                break;
            case 6:
                // Shows the versus screen at once, then blocks the loop thread while the versus
                // music plays. Without sound it waits 2 s instead. The wait ends at once if the
                // canvas is hidden.
                setScreen(2, 0);
                menuIndex++;
                repaint();
                // show the versus screen while its music plays
                while (!paused) {
                    if (soundOn) {
                        if (musicPlayer.getState() == Player.STARTED) {
                            continue;
                        }
                    } else {
                        try {
                            Thread.sleep(2000);
                        } catch (Exception ex) {
                            continue;
                        }
                    }
                    break;
                }
                // The fight images load under the loading screen in a fixed order: release
                // everything, then fighters below 109, then loadEndImages on the same stream from
                // 109.
                setScreen(26, 0);
                releaseImages();
                loadFighterSprites(opponentIndex);
                loadEndImages();
                setScreen(7, 0);
                break;

            //fight
            case 7:
                // During the intro the fight is frozen. On the last intro frame the countdown is
                // set to -5; the next frame lowers it to -6, which equals -(7 - 1), so the first
                // move is chosen one frame after the intro.
                if (introTimer != 0) {
                    if (--introTimer == 0) {
                        drawFlag = 0;
                        moveDistance = -5;
                    }
                    break;
                }
                // bonusMode freezes the round clock, so rounds cannot time out.
                if (!bonusMode) {
                    if (--roundTimer < 0) {
                        roundTimer = 0;
                    }
                }

                if (attackCooldown != 0) {
                    attackCooldown--;
                }
                moveDistance--;
                // While an animation runs, spriteOffset flips sign each frame for the shake. On
                // its last frame the fighter returns to stance.
                if (animFrames != 0) {
                    if (--animFrames == 0) {
                        spriteOffset = 0;  //restore initial position for fighter
                        playerState = 0;
                    } else {
                        spriteOffset = -spriteOffset;
                    }
                }

                // A countdown that runs out means no key came in time. Only an opponent attack has
                // an effect; an unanswered player attack simply passes.
                if (moveDistance == 0) {
                    // the opponent's attack was not answered in time
                    if (attackType == 0 || attackType == 1 || attackType == 2) {
                        if (!bonusMode) {
                            playerHealth -= opponentDamage;
                        }
                        // Being hit still charges the player's meter by a fifth of the damage, for
                        // example 2 for 10 damage.
                        playerMeter += opponentDamage / 5;
                        playerState = 2;
                        blocked = false;
                        animFrames = 7;
                        if (bonusMode || opponentSuper) {
                            animFrames = 14;
                        }
                        maxAnimFrames = animFrames;
                        spriteOffset = -1;
                        attackCooldown = 7;
                        if (attackType == 0) {
                            opponentSpecial = 1;
                        } else if (attackType == 1) {
                            opponentSpecial = 2;
                        } else {
                            opponentSpecial = 3;
                        }
                        if (vibrateOn) {
                            Display.getDisplay(midlet).vibrate(75);
                        }
                    }
                } else if (moveDistance == -(maxAnimFrames - 1)) {
                    //enemy superspecial finished
                    if (opponentSuper && (attackType == 0 || attackType == 1 || attackType == 2)) {
                        opponentMeter = 0;
                        opponentSuper = false;
                    }
                    //player superspecial finished
                    if (playerSuper && (attackType == 3 || attackType == 4 || attackType == 5)) {
                        playerMeter = 0;
                        playerSuper = false;
                        pendingSuper = false;
                    }

                    // Called once the last animation is over, when moveDistance reaches
                    // -(maxAnimFrames - 1), for example -13 after a 14-frame super. Any super that
                    // just ran has ended above.
                    chooseMove();
                }

                // pendingHitType was set by keyPressed on an earlier event. It is resolved here on
                // the frame after the key press.
                if (pendingHitType != 0) {
                    // During the player's super every key press lands, regardless of moveType.
                    if (playerSuper) {
                        playerState = 1;
                        opponentHealth -= playerDamage;
                        opponentMeter += playerDamage / 6;
                        // The meter gains more for answers with more frames left. With 12 frames
                        // left it gains 17, the score gains 100 - 12 = 88, and with a chain of 3
                        // another 200.
                        playerMeter += moveDistance + 5;
                        animFrames = 7;
                        if (bonusMode || playerSuper) {
                            animFrames = 7 * 2;
                        }
                        maxAnimFrames = animFrames;
                        spriteOffset = -1;
                        blocked = false;
                        score += 100 - moveDistance;
                        score += 100 * (chainCount - 1);
                        chainCount++;

                        if (attackType == 3) {
                            playerSpecial = 1;
                        } else if (attackType == 4) {
                            playerSpecial = 2;
                        } else if (attackType == 5) {
                            playerSpecial = 3;
                        }

                        if (vibrateOn) {
                            Display.getDisplay(midlet).vibrate(75);
                        }
                    } else if (attackType == 0 || attackType == 1 || attackType == 2) {
                        // the opponent attacks, the player defends
                        playerState = 2;
                        // Wrong key against an opponent attack: the player takes the damage, and
                        // both meters gain (the opponent's by moveDistance / 12).
                        if (moveType != pendingHitType) {
                            if (!bonusMode) {
                                playerHealth -= opponentDamage;
                            }
                            playerMeter += opponentDamage / 6;
                            opponentMeter += moveDistance / 12;

                            animFrames = 7;
                            if (bonusMode || opponentSuper) {
                                animFrames = 14;
                            }
                            maxAnimFrames = animFrames;
                            spriteOffset = -1;
                            blocked = false;

                            if (attackType == 0) {
                                opponentSpecial = 1;
                            } else if (attackType == 1) {
                                opponentSpecial = 2;
                            } else {
                                opponentSpecial = 3;
                            }
                            if (vibrateOn) {
                                Display.getDisplay(midlet).vibrate(75);
                            }
                        } else if (spriteOffset == 0) {
                            // blocked; a super attack still does chip damage
                            if (opponentSuper && moveDistance < GameTables.speedByLevel[GameTables.levels[opponentIndex][0] - GameTables.levels[playerIndex][1] + 2] / 4) {
                                if (!bonusMode) {
                                    playerHealth -= opponentDamage / 4;
                                }
                                playerMeter += opponentDamage / 10;
                                opponentMeter += moveDistance / 12;
                                if (vibrateOn) {
                                    Display.getDisplay(midlet).vibrate(75);
                                }
                            }
                            // A block scores 100 - moveDistance but breaks the chain. A correct
                            // key while the player is still shaking (spriteOffset not 0) is
                            // ignored.
                            score += 100 - moveDistance;
                            chainCount = 1;
                            animFrames = 7;
                            if (bonusMode || opponentSuper) {
                                animFrames = 14;
                            }
                            maxAnimFrames = animFrames;
                            blocked = true;
                            if (attackType == 0) {
                                opponentSpecial = 1;
                            } else if (attackType == 1) {
                                opponentSpecial = 2;
                            } else {
                                opponentSpecial = 3;
                            }
                            // Blocking with more time left charges the meter more, a quarter of
                            // the remaining frames.
                            playerMeter += moveDistance / 4;
                        }
                    } else if (attackType == 3 || attackType == 4 || attackType == 5) {
                        // the player attacks
                        playerState = 1;
                        // The opponent's meter gains a fifth of the player's damage on every
                        // player attack, whether it hits or is blocked.
                        opponentMeter += playerDamage / 5;
                        // The correct key lands the player's attack and extends the chain, scoring
                        // the same way as the super hit above.
                        if (moveType == pendingHitType) {
                            opponentHealth -= playerDamage;
                            opponentMeter += playerDamage / 6;
                            playerMeter += moveDistance + 5;
                            animFrames = 7;
                            if (bonusMode || playerSuper) {
                                animFrames = 7 * 2;
                            }
                            maxAnimFrames = animFrames;
                            spriteOffset = -1;
                            blocked = false;
                            score += 100 - moveDistance;
                            score += 100 * (chainCount - 1);
                            chainCount++;

                            if (attackType == 3) {
                                playerSpecial = 1;
                            } else if (attackType == 4) {
                                playerSpecial = 2;
                            } else if (attackType == 5) {
                                playerSpecial = 3;
                            }

                            if (vibrateOn) {
                                Display.getDisplay(midlet).vibrate(75);
                            }
                        } else if (spriteOffset == 0) {
                            // the opponent blocked
                            chainCount = 1;
                            animFrames = 7;
                            if (bonusMode || playerSuper) {
                                animFrames = 14;
                            }
                            maxAnimFrames = animFrames;
                            blocked = true;
                            if (attackType == 3) {
                                playerSpecial = 1;
                            } else if (attackType == 4) {
                                playerSpecial = 2;
                            } else if (attackType == 5) {
                                playerSpecial = 3;
                            }
                        }
                    }
                    // The countdown is zeroed here. The next frame lowers it to -1 before the
                    // timeout check, so a resolved attack is never also counted as unanswered.
                    pendingHitType = 0;
                    moveDistance = 0;
                }
                //Keep health values true
                if (playerHealth < 0) {
                    playerHealth = 0;
                }
                if (opponentHealth < 0) {
                    opponentHealth = 0;
                }
                //Checks if win
                if (opponentHealth > 0) {
                    // Both fighters at 0 counts as a player win, because the opponent's health is
                    // checked first. On a timeout, equal health also goes to the player.
                    if (playerHealth <= 0) {
                        //Player loses
                        resultType = 2;
                    } else if (roundTimer == 0) {
                        //Time out: less health loses
                        if (playerHealth < opponentHealth) {
                            resultType = 2;
                        } else {
                            resultType = 1;
                        }
                    }
                } else {
                    //Player wins
                    resultType = 1;
                }
                //End the round once the hit animation is nearly done
                if (resultType != 0 && animFrames <= 4) {
                    // The round ends only once the hit animation is nearly over (4 frames or fewer
                    // left), so the final blow is seen.
                    setScreen(9, 0);
                }
                break;

            //end of round
            case 9:
                //When the timer has run out
                if (finishTimer == 0) {
                    // The intro shows the round number through image 131 + roundNumber - 1.
                    roundNumber++;
                    // Clearing the cooldown and koFlag prepares the next round and the round-won
                    // screen.
                    attackCooldown = 0;
                    koFlag = 0;
                    if (resultType == 1) {
                        //Player wins
                        winCount++;
                        // Time bonus rounded down to tens, for example roundTimer 573 gives 570.
                        // Remaining health is worth 10 per point, for example 80 health gives 800.
                        score += (roundTimer / 10) * 10;
                        score += playerHealth * 10;
                        //1000 extra points for a perfect round
                        if (playerHealth == 100) {
                            score += 1000;
                        }
                        setScreen(10, 0);

                        // A super still running at the end of the round is used up, and its meter
                        // empties.
                        if (opponentSuper && (attackType == 0 || attackType == 1 || attackType == 2)) {
                            opponentMeter = 0;
                        }
                        if (playerSuper && (attackType == 3 || attackType == 4 || attackType == 5)) {
                            playerMeter = 0;
                            pendingSuper = false;
                        }
                    } else {
                        //Player loses; two lost rounds end the match
                        loseCount++;
                        // A second lost round goes to the match-lost screen; otherwise the next
                        // round starts at once.
                        if (loseCount >= 2) {
                            setScreen(11, 0);
                        } else {
                            setScreen(7, 0);
                        }
                    }
                } else {
                    finishTimer--;
                }
                break;

            //round won
            case 10:
                if (koFlag == 0) {
                    // First frame only: a second round win finishes the match. In one-player play
                    // it counts a win and marks the opponent as beaten.
                    koFlag = 1;
                    if (winCount >= 2) {
                        if (!twoPlayer) {
                            wins++;
                            cleared[opponentIndex] = true;
                        }
                        roundNumber = 1;
                        //All opponents beaten
                        if (wins >= fighterNames.length) {
                            // Beating all 12 opponents adds 10000 and sets the ending screen's
                            // 45-frame timer.
                            endingTimer = 45;
                            score += 10000;
                        }
                    }
                } else if (victoryTimer == 0) {
                    // After the 65 frames: the ending if the run is complete, the next opponent
                    // after a match win, or the next round after a single round win.
                    if (wins >= fighterNames.length && winCount == 2) {
                        setScreen(12, menuIndex);
                    } else if (winCount >= 2) {
                        winCount = loseCount = 0;
                        //Select next opponent
                        if (!twoPlayer) {
                            // setScreen(18, 9) reloads the portraits and overwrites menuIndex, so
                            // the saved value is put back afterwards.
                            int savedIndex = menuIndex;
                            setScreen(18, 9);
                            menuIndex = savedIndex;
                        } else {
                            setScreen(17, 0);
                        }
                    } else if (loseCount >= 2) {
                        winCount = loseCount = 0;
                        setScreen(17, 0);
                    } else {
                        //Continue round
                        setScreen(7, 0);
                    }
                } else {
                    victoryTimer--;
                }
                break;

            //match lost
            case 11:
                if (pauseTimer == 0) {
                    // After 40 frames the player cursor resets and the game over screen opens.
                    cursorLocked = false;
                    playerIndex = 0;
                    setScreen(16, 0);
                } else {
                    pauseTimer--;
                }
                break;

            //end of the game
            case 12:
                // Before returning to the menu, the high score is raised if the run beat it.
                if (--endingTimer <= 0) {
                    if (highScore < score) {
                        highScore = score;
                    }
                    setScreen(1, 0);
                }
                break;

            //opponent select: chosen at random unless a cheat or two player mode is on
            case 18:
                if (!(bonusMode || hardMode || twoPlayer)) {
                    do {
                        // Takes the absolute value of nextInt() % 8, giving 0..7. From 8 wins
                        // onward the index is wins itself, so 8..11 come in order. The loop
                        // repeats until it finds an unbeaten opponent or the run is complete.
                        opponentIndex = random.nextInt() % 8;
                        if (opponentIndex < 0) {
                            opponentIndex = -opponentIndex;
                            repaint();
                            serviceRepaints();
                        }

                        if (wins >= 8) {
                            opponentIndex = wins;  //the last four opponents come in order
                        }
                        repaint();
                        serviceRepaints();

                    } while (cleared[opponentIndex] && wins < fighterNames.length);
                    // Keeps the chosen opponent on screen for a second before the match starts.
                    try {
                        Thread.sleep(1000);
                    } catch (Exception ex) {
                    }
                    setScreen(6, 0);
                }
                break;

            //options
            case 19:
                // The labels are rebuilt every frame so a toggle in keyPressed appears on the next
                // paint.
                menuLabels[0] = soundOn ? textStrings[47] : textStrings[48];
                menuLabels[1] = vibrateOn ? textStrings[49] : textStrings[50];
                break;

            //pause menu
            case 25:
                menuLabels[0] = textStrings[15];
                menuLabels[1] = textStrings[41];
                break;

            default:
                break;
        }
    }

    /**
     * type 1 draws the player's meter at the left and type 2 the opponent's, mirrored, at the
     * right. The fill is meter * 100 / 43 * 30 / 100 pixels. For example, meter 20 gives 2000 / 43
     * = 46, then 46 * 30 / 100 = 13 pixels; a full meter gives 30.
     */
    private void drawHud(Graphics g2D, int x, int y, int type) {
        if (type == 1) {
            g2D.setColor(255, 255, 255);
            g2D.fillRect(x + 2, 137, images[138].getWidth(), images[138].getHeight());
            if (playerMeter >= 43) {
                playerMeter = 43;
            }
            // super meter
            g2D.setColor(255, 255, 255);
            g2D.fillRect(x + 22 + 1, 136, 31, 8);
            g2D.setColor(249, 108, 61);
            g2D.fillRect(x + 22 + 1, 137, ((playerMeter * 100 / 43) * 30 / 100), 7);
            g2D.drawImage(images[137], x, 144, Graphics.BOTTOM | Graphics.LEFT);
            g2D.drawImage(images[138], x + 1, 143, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (type == 2) {
            g2D.setColor(255, 255, 255);
            g2D.fillRect(x - (images[138].getWidth() + 1), 138, images[138].getWidth(), images[138].getHeight());
            if (opponentMeter >= 43) {
                opponentMeter = 43;
            }
            g2D.setColor(255, 255, 255);
            g2D.fillRect(x - 53, 136, 31, 8);
            g2D.setColor(249, 108, 61);
            // The opponent's fill grows leftward from x - 22, so it ends against the inner edge
            // like the player's bar.
            g2D.fillRect(x - 23 - ((opponentMeter * 100 / 43) * 30 / 100) + 1, 137, ((opponentMeter * 100 / 43) * 30 / 100), 7);
            Sprite s = new Sprite(images[137]);
            s.setPosition(x, 144 - images[137].getHeight());
            s.setTransform(Sprite.TRANS_MIRROR);
            s.paint(g2D);
            g2D.drawImage(images[138], x - (images[138].getWidth()), 144, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**Draws the player's fighter on the left side, mirrored. */
    private void drawPlayerSprite(Graphics g2D) {
        // Chooses the player's frame. Hit or block is shown when the player defends, stance when 2
        // or fewer animation frames remain, the super with its per-fighter variant, and otherwise
        // attack frame 1..3 from playerSpecial.
        int ox = 0;
        int rotate = 0;
        int animType;
        int imageNum;
        Sprite playerSprite;

        if (playerState == 2) {
            if (blocked) {
                animType = 4; //block
            } else {
                animType = 5; //hit
            }
            imageNum = 25 + playerIndex * 7 + animType;
        } else if (animFrames - 2 <= 0) {
            animType = 0;   //stance
            imageNum = 25 + playerIndex * 7;
        } else if (playerSuper) {
            animType = 6;
            imageNum = (25 + playerIndex * 7) + 6;
            // GameTables.superMoves[fighter][0] selects the super's motion. 0 sends an effect
            // image ahead, 1 and 4 dash with a rotated frame every other frame, 2 slides forward
            // and 3 alternates with the effect image. ox is subtracted from x, so negative values
            // move the player right.
            switch (GameTables.superMoves[playerIndex][0]) {
                case 0: {
                    // the effect flies ahead of the fighter
                    int hitIndex = 122 + GameTables.superEffects[playerIndex];
                    // The effect moves 1 pixel further each frame: after 5 of 14 frames it is 5
                    // pixels ahead.
                    int offset = maxAnimFrames - animFrames;
                    playerSprite = new Sprite(images[hitIndex]);
                    playerSprite.setPosition(leftPositions[0][6] + (playerState == 2 ? spriteOffset : 0) + images[imageNum].getWidth() + images[hitIndex].getWidth() + offset, 146 - GameTables.superMoves[playerIndex][2]);
                    playerSprite.setTransform(Sprite.TRANS_MIRROR);
                    playerSprite.paint(g2D);
                    rotate = 0;
                    break;
                }
                case 1:
                    // The dash advances 4 pixels per frame already played, plus 20. For example,
                    // with 3 of 14 frames played, ox = -(12) - 20 = -32.
                    ox = -(4 * maxAnimFrames - 4 * animFrames) - 20;
                    if (animFrames % 2 == 1) {
                        rotate = 1;
                    }
                    break;
                case 2:
                    if (playerIndex != 4) {
                        // Fighter 4 slides only until 10 frames remain. For example, with
                        // maxAnimFrames 14 it stops at ox = -(56 - 40) = -16.
                        ox = -(4 * maxAnimFrames - 4 * animFrames);
                    } else if (animFrames >= 10) {
                        ox = -(4 * maxAnimFrames - 4 * animFrames);
                    } else {
                        ox = -(4 * maxAnimFrames - 40);
                    }
                    rotate = 0;
                    break;
                case 3:
                    ox = -10;
                    if (animFrames % 2 == 1) {
                        ox = GameTables.superMoves[playerIndex][1] - 10;
                        imageNum = 122 + GameTables.superEffects[playerIndex];
                    }
                    rotate = 0;
                    break;
                case 4:
                    // In the last five frames this variant shows attack frame 1 instead of the
                    // dash.
                    if (animFrames < 6) { //end of animation
                        animType = 1;
                        imageNum = (25 + playerIndex * 7) + 1;
                        break;
                    }
                    ox = -(3 * maxAnimFrames - 3 * animFrames);
                    if (animFrames % 2 == 1) {
                        rotate = 1;
                    }
                    break;
                default:
                    break;
            }
            try {
                // Each super frame also sleeps 50 ms inside paint, which lengthens those frames.
                Thread.sleep(50);
            } catch (Exception ex) {
            }
        } else {
            switch (playerSpecial) {
                case 1:
                    animType = 1;
                    break;
                case 2:
                    animType = 2;
                    break;
                case 3:
                    animType = 3;
                    break;
                default:
                    animType = 0;
                    break;
            }
            imageNum = 25 + playerIndex * 7 + animType;
        }
        playerSprite = new Sprite(images[imageNum]);
        // The transform is applied about the reference pixel, which is the top-left by default.
        // After TRANS_MIRROR the image therefore extends to the left of the set position, and
        // adding the frame width puts it back at leftPositions. The shake offset applies only
        // while the player is being hit.
        playerSprite.setPosition(leftPositions[0][animType] + (playerState == 2 ? spriteOffset : 0) + images[25 + playerIndex * 7 + animType].getWidth() - ox, leftPositions[1][animType]);
        if (rotate == 0) {
            playerSprite.setTransform(Sprite.TRANS_MIRROR);
        } else {
            playerSprite.setTransform(Sprite.TRANS_ROT90);
        }
        playerSprite.paint(g2D);
    }

    /**Draws the opponent's fighter on the right side. */
    private void drawOpponentSprite(Graphics g2D) {
        // Same frame choice as drawPlayerSprite, but for the opponent. The frames are drawn
        // unmirrored, and a positive ox moves it left toward the player.
        int ox = 0;
        int rotate = 0;
        int animType;
        int imageNum;
        Sprite enemySprite;

        if (playerState == 1) {
            if (blocked) {
                animType = 4; //block
            } else {
                animType = 5; //hit
            }
            imageNum = 25 + opponentIndex * 7 + animType;
        } else if (animFrames - 2 <= 0) {
            animType = 0;   //stance
            imageNum = 25 + opponentIndex * 7;
        } else if (opponentSuper) {
            animType = 6;
            imageNum = 25 + opponentIndex * 7 + 6;
            switch (GameTables.superMoves[opponentIndex][0]) {
                case 0: {
                    // the effect flies ahead of the fighter
                    int hitIndex = 122 + GameTables.superEffects[opponentIndex];
                    int offset = maxAnimFrames - animFrames;
                    g2D.drawImage(images[hitIndex], rightPositions[0][6] - (playerState == 1 ? spriteOffset : 0) - images[hitIndex].getWidth() - offset, 146 - GameTables.superMoves[opponentIndex][2], Graphics.TOP | Graphics.LEFT);
                    rotate = 0;
                    break;
                }
                case 1:
                    ox = 4 * maxAnimFrames - 4 * animFrames;
                    if (animFrames % 2 == 1) {
                        // On rotated frames the dash is shifted 45 more pixels left.
                        ox = 4 * maxAnimFrames - 4 * animFrames - 45;
                        rotate = 1;
                    }
                    break;
                case 2:
                    if (opponentIndex != 4) {
                        ox = 4 * maxAnimFrames - 4 * animFrames;
                    } else if (animFrames >= 10) {
                        ox = 4 * maxAnimFrames - 4 * animFrames;
                    } else {
                        ox = 4 * maxAnimFrames - 40;
                    }
                    rotate = 0;
                    break;
                case 3:
                    ox = -10;
                    if (animFrames % 2 == 1) {
                        // The effect frame is drawn at the super frame's spot. animType 7 selects
                        // the recoloured effect in a mirror match and is clamped to 6 before
                        // positioning.
                        ox = -(GameTables.superMoves[opponentIndex][1] + 10);
                        imageNum = 122 + GameTables.superEffects[opponentIndex];
                        animType = 7;
                    }
                    rotate = 0;
                    break;
                case 4:
                    if (animFrames < 6) { //end of animation
                        animType = 1;
                        imageNum = 25 + opponentIndex * 7 + 1;
                        break;
                    }
                    ox = 3 * maxAnimFrames - 3 * animFrames;
                    if (animFrames % 2 == 1) {
                        // On rotated frames this dash is shifted 32 more pixels left.
                        ox = 3 * maxAnimFrames - 3 * animFrames - 32;
                        rotate = 1;
                    }
                    break;
                default:
                    break;
            }
            // Each of the opponent's super frames also sleeps 50 ms inside paint.
            try {
                Thread.sleep(50);
            } catch (Exception ex) {
            }
        } else {
            switch (opponentSpecial) {
                case 1:
                    animType = 1;
                    break;
                case 2:
                    animType = 2;
                    break;
                case 3:
                    animType = 3;
                    break;
                default:
                    animType = 0;
                    break;
            }
            imageNum = 25 + opponentIndex * 7 + animType;
        }
        //Mirror match uses the recoloured copies
        if (opponentIndex == playerIndex) {
            // In a mirror match the opponent is always drawn from the recoloured copies, indexed
            // by animType instead of imageNum.
            enemySprite = new Sprite(playerSpriteImages[animType]);
        } else {
            enemySprite = new Sprite(images[imageNum]);
        }
        // leftPositions and rightPositions have frame columns only up to 6, so the effect frame 7
        // uses the super frame's spot.
        if (animType >= 6) {
            animType = 6;
        }
        enemySprite.setPosition(rightPositions[0][animType] - (playerState == 1 ? spriteOffset : 0) - ox, rightPositions[1][animType]);
        if (rotate == 0) {
            enemySprite.setTransform(Sprite.TRANS_NONE);
        } else {
            enemySprite.setTransform(Sprite.TRANS_ROT90);
        }
        enemySprite.paint(g2D);
    }

    public final void paint(Graphics g) {
        // Every screen is drawn for a 128-pixel width. Content ends at y = 146, and the soft key
        // bar fills 146..160 at the end of this method.
        g.setFont(font);

        switch (screenState) {
            //MENU
            case 1: {
                g.setColor(0, 0, 102);
                g.fillRect(0, 0, 128, 146);
                g.drawImage(images[143], 0, 12, 0);
                //High score
                g.setColor(255, 255, 255);
                // High score centered at y = 98, with the selected menu item one line below it.
                paintString = textStrings[18] + ": " + String.valueOf(highScore);
                g.drawString(paintString, (128 - font.stringWidth(paintString)) / 2, 98, Graphics.LEFT | Graphics.TOP);
                switch (menuIndex) {
                    case 0:
                        paintString = textStrings[13];
                        break;
                    case 1:
                        paintString = textStrings[14];
                        break;
                    case 2:
                        paintString = textStrings[15];
                        break;
                    case 3:
                        paintString = textStrings[52];
                        break;
                    case 4:
                        paintString = textStrings[53];
                        break;
                    case 5:
                        paintString = textStrings[16];
                        break;
                    default:
                        break;
                }

                int stringH = font.getHeight() + 4;
                int menuY = 98 + font.getHeight();
                //arrows on both sides of the menu item
                g.drawImage(images[142], 5, menuY + (stringH - 7) / 2, Graphics.LEFT | Graphics.TOP);
                g.drawImage(images[141], 119, menuY + (stringH - 7) / 2, Graphics.LEFT | Graphics.TOP);
                g.setColor(255, 255, 255);
                g.drawString(paintString, (128 - font.stringWidth(paintString)) / 2, menuY + 3, Graphics.LEFT | Graphics.TOP);

                if (screenState == 1) {
                    g.drawImage(images[144], 18, 136, Graphics.LEFT | Graphics.TOP);
                }
                break;
            }

            //versus screen
            case 2: {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 128, 160);
                int height = 2 + (font.getHeight() + 2);
                int y = 77 - font.getHeight();
                g.setColor(0, 0, 0);
                g.fillRect(0, y, 128, height / 3);
                g.fillRect(0, y + 2 * height / 3, 128, height / 3);
                g.setColor(0, 0, 0);
                g.fillRect(0, y + height / 3, 128, height / 3);

                g.setColor(255, 255, 255);
                int imgAdjust = 4;
                g.drawImage(images[135], 44, y + imgAdjust, Graphics.LEFT | Graphics.TOP);

                y -= 12;
                // Both portraits are drawn 12 pixels above the versus image. The names are
                // centered on x = 22 and x = 106, 31 pixels lower.
                g.drawImage(images[12 + playerIndex], 10, y + imgAdjust, Graphics.LEFT | Graphics.TOP);
                g.drawImage(images[12 + opponentIndex], 94, y + imgAdjust, Graphics.LEFT | Graphics.TOP);
                y = y + 31;

                g.drawString(fighterNames[playerIndex], 22 - font.stringWidth(fighterNames[playerIndex]) / 2, y + imgAdjust, Graphics.LEFT | Graphics.TOP);
                g.drawString(fighterNames[opponentIndex], 106 - font.stringWidth(fighterNames[opponentIndex]) / 2, y + imgAdjust, Graphics.LEFT | Graphics.TOP);
                break;
            }

            //Battle
            case 7:
            case 8:
            case 9:
            case 11: {
                // The black clear runs once after entry or resume. Other fight frames draw
                // straight over the previous one.
                if (drawFlag == 0) {
                    g.setColor(0x000000);
                    g.fillRect(0, 0, 128, 146);
                    drawFlag = 1;
                }
                //background, if loaded
                if (images[opponentIndex] != null) {
                    // The stage background is the opponent's index and is skipped while that image
                    // is missing.
                    g.drawImage(images[opponentIndex], 0, 136, Graphics.BOTTOM | Graphics.LEFT);
                }
                //super meters
                drawHud(g, 2, 144, 1);
                drawHud(g, 128 - 2, 144, 2);

                //super attack ready, blinking
                if (finishReady && (attackType == 3 || attackType == 4 || attackType == 5)) {
                    // The prompt alternates between images 120 and 121 with the parity of
                    // roundTimer, which drops by one per frame.
                    g.drawImage(images[120 + roundTimer % 2], leftPositions[0][0] + (images[25 + playerIndex * 7].getWidth() - 27) / 2, font.getHeight() + 6 + 22, Graphics.TOP | Graphics.LEFT);
                }

                // The defender is drawn first and the attacker on top. When the player is being
                // hit the opponent is in front; otherwise the player is.
                if (playerState == 2) {
                    drawPlayerSprite(g);
                    drawOpponentSprite(g);
                } else {
                    drawOpponentSprite(g);
                    drawPlayerSprite(g);
                }

                //clear the top bar
                g.setColor(0x000000);
                // The top bar is cleared after the sprites so the HUD is not overlapped.
                g.fillRect(0, 0, 128, font.getHeight() + 6 + 8);

                // hit and block effects
                if (animFrames != 0) {
                    // Effects are hidden during supers. A block shows image 110 while more than 3
                    // frames remain, and a hit shows image 109 while more than 2 remain. The spot
                    // column is the strike height minus 1 plus 10 or 7; for example,
                    // opponentSpecial 2 gives column 11 or 8.
                    if (blocked && animFrames - 3 > 0 && !opponentSuper && !playerSuper) {
                        if (playerState == 2 && !opponentSuper) {
                            g.drawImage(images[110], leftPositions[0][10 + opponentSpecial - 1], leftPositions[1][10 + opponentSpecial - 1], 0);
                        } else if (!playerSuper && !opponentSuper) {
                            g.drawImage(images[110], rightPositions[0][10 + playerSpecial - 1], rightPositions[1][10 + playerSpecial - 1], 0);
                        }
                    }
                    if (!blocked && animFrames - 2 > 0) {
                        if (playerState == 2 && !opponentSuper && !playerSuper) {
                            g.drawImage(images[109], leftPositions[0][7 + opponentSpecial - 1], leftPositions[1][7 + opponentSpecial - 1], 0);
                        } else if (!playerSuper && !opponentSuper) {
                            g.drawImage(images[109], rightPositions[0][7 + playerSpecial - 1], rightPositions[1][7 + playerSpecial - 1], 0);
                        }
                    }
                }
                //key position of the coming attack
                if (pendingHitType == 0 && introTimer == 0 && moveType >= 1 && attackCooldown == 0 && animFrames == 0 && moveDistance > 0) {
                    // A prompt is shown only while an answer is expected. It appears at x = 2 at
                    // the opponent's strike height for attack types 0..2, and at x = 108 at the
                    // player's strike height for types 3..5. moveType 5, for example, draws image
                    // 111 + 4 = 115.
                    switch (attackType) {
                        case 0:
                            if (opponentSuper) {
                                // Only strike height 0 has the extra 2-pixel shift.
                                g.drawImage(superKeyImages[moveType - 1], 2, 126 - hitOffsets[opponentIndex][0] - 9 + 2, 0);
                            } else {
                                g.drawImage(images[111 + moveType - 1], 2, 126 - hitOffsets[opponentIndex][0] - 9 + 2, 0);
                            }
                            break;
                        case 1:
                            if (opponentSuper) {
                                g.drawImage(superKeyImages[moveType - 1], 2, 126 - hitOffsets[opponentIndex][1] - 9, 0);
                            } else {
                                g.drawImage(images[111 + moveType - 1], 2, 126 - hitOffsets[opponentIndex][1] - 9, 0);
                            }
                            break;
                        case 2:
                            if (opponentSuper) {
                                g.drawImage(superKeyImages[moveType - 1], 2, 126 - hitOffsets[opponentIndex][2] - 9, 0);
                            } else {
                                g.drawImage(images[111 + moveType - 1], 2, 126 - hitOffsets[opponentIndex][2] - 9, 0);
                            }
                            break;
                        case 3:
                            if (playerSuper) {
                                g.drawImage(superKeyImages[moveType - 1], 128 - 19 - 1, 126 - hitOffsets[playerIndex][0] - 9, 0);
                            } else {
                                g.drawImage(images[111 + moveType - 1], 128 - 19 - 1, 126 - hitOffsets[playerIndex][0] - 9, 0);
                            }
                            break;
                        case 4:
                            if (playerSuper) {
                                g.drawImage(superKeyImages[moveType - 1], 128 - 19 - 1, 126 - hitOffsets[playerIndex][1] - 9, 0);
                            } else {
                                g.drawImage(images[111 + moveType - 1], 128 - 19 - 1, 126 - hitOffsets[playerIndex][1] - 9, 0);
                            }
                            break;
                        case 5:
                            if (playerSuper) {
                                g.drawImage(superKeyImages[moveType - 1], 128 - 19 - 1, 126 - hitOffsets[playerIndex][2] - 9, 0);
                            } else {
                                g.drawImage(images[111 + moveType - 1], 128 - 19 - 1, 126 - hitOffsets[playerIndex][2] - 9, 0);
                            }
                            break;
                        default:
                            break;
                    }
                }
                // Draw lifebars
                int barY = font.getHeight() + 4;
                g.setColor(255, 255, 255);
                g.fillRect(4, barY, 47, 8);

                g.setColor(0, 0, 0);
                g.fillRect(5, barY + 1, 45, 6);

                g.setColor(255, 255, 255);
                g.fillRect(77, barY, 46, 8);

                g.setColor(0, 0, 0);
                g.fillRect(78, barY + 1, 44, 6);

                // player lifebar width
                int z = (45 * playerHealth / 100);

                // At 15 health or less the bar turns red.
                if (playerHealth <= 15) {
                    g.setColor(255, 0, 0);//Red
                } else {
                    g.setColor(255, 255, 0);//Yellow
                }
                g.fillRect(5 + (45 - z), barY + 1, z, 6);

                // opponent lifebar width
                int zm = (45 * opponentHealth / 100);

                if (opponentHealth <= 15) {
                    g.setColor(255, 0, 0);//Red
                } else {
                    g.setColor(255, 255, 0);//Yellow
                }
                g.fillRect(78, barY + 1, zm, 6);

                // time label with a black outline
                g.setColor(0, 0, 0);
                paintString = textStrings[28] + ": ";
                // An outline is made from four black copies offset by a pixel, with the orange
                // text drawn last on top.
                g.drawString(paintString, 12, 3, Graphics.LEFT | Graphics.TOP);
                g.drawString(paintString, 12, 1, Graphics.LEFT | Graphics.TOP);
                g.drawString(paintString, 12 - 1, 1, Graphics.LEFT | Graphics.TOP);
                g.drawString(paintString, 12 + 1, 2, Graphics.LEFT | Graphics.TOP);
                g.setColor(249, 108, 61);
                g.drawString(paintString, 12, 2, Graphics.LEFT | Graphics.TOP);

                int timeremainingX = 12 + font.stringWidth(paintString);

                paintString = String.valueOf(roundTimer / 10);
                g.setColor(249, 108, 61);
                g.drawString(paintString, timeremainingX, 2, Graphics.LEFT | Graphics.TOP);
                // won rounds
                int y = font.getHeight() + 4;
                // One mark per round won or lost, since two of either ends the match.
                if (winCount >= 1) {
                    g.drawImage(images[134], 52, y, Graphics.LEFT | Graphics.TOP);
                }
                if (loseCount >= 1) {
                    g.drawImage(images[134], 52 + 17, y, Graphics.LEFT | Graphics.TOP);
                }

                //round intro
                if (introTimer != 0) {
                    // Frames 35..15 show the round number (image 131 + roundNumber - 1). The last
                    // 14 show image 129.
                    if (introTimer < 15) {
                        // From intro frame 14 down, image 129 replaces the round number images 130
                        // and 131 + roundNumber - 1.
                        g.drawImage(images[129], 41, 65, 0);
                        paintString = textStrings[24];
                    } else {
                        g.drawImage(images[130], 40, 65, 0);
                        g.drawImage(images[131 + (roundNumber - 1)], 83, 65, 0);
                    }
                    drawHud(g, 2, 144, 1);
                    drawHud(g, 128 - 2, 144, 2);
                }
                //match lost message with a black outline
                if (pauseTimer != 0 && pauseTimer < 30) {
                    // The match-lost text shows while pauseTimer is between 1 and 29, centered in
                    // the 146-pixel area.
                    y = (146 - font.getHeight()) / 2;

                    g.setColor(0, 0, 0);
                    paintString = textStrings[23];
                    g.drawString(paintString, (128 - font.stringWidth(paintString)) / 2, y + 1, Graphics.LEFT | Graphics.TOP);
                    g.drawString(paintString, (128 - font.stringWidth(paintString)) / 2, y - 1, Graphics.LEFT | Graphics.TOP);
                    g.drawString(paintString, (128 - font.stringWidth(paintString)) / 2 - 1, y, Graphics.LEFT | Graphics.TOP);
                    g.drawString(paintString, (128 - font.stringWidth(paintString)) / 2 + 1, y, Graphics.LEFT | Graphics.TOP);

                    g.setColor(249, 108, 61);
                    g.drawString(paintString, (128 - font.stringWidth(paintString)) / 2, y, Graphics.LEFT | Graphics.TOP);
                }

                //end of round image
                if (finishTimer != 0) {
                    // Image 127 is shown when the player won the round and 128 when the player
                    // lost.
                    if (resultType != 2) {
                        g.drawImage(images[127], 39, 65, 0);
                    } else {
                        g.drawImage(images[128], 35, 65, 0);
                    }
                }

                // Caps the score at seven digits so it fits its place in the top bar.
                if (score >= 9999999) {
                    score = 9999999;
                }
                paintString = String.valueOf(score);
                g.setColor(255, 255, 255);
                // The score turns orange once it reaches the high score.
                if (highScore <= score) {
                    g.setColor(249, 108, 61);
                }
                g.drawString(paintString, 123 - font.stringWidth(paintString), 2, Graphics.LEFT | Graphics.TOP);

                //pause banner
                if (!bonusMode && screenState == 8) {
                    // The pause banner is centered on the full 160-pixel height. Its black text is
                    // drawn one pixel left of a white copy.
                    paintString = textStrings[27];
                    g.setColor(0, 0, 0);
                    g.fillRect(0, (160 - font.getHeight()) / 2 - 1, 128, font.getHeight() + 2);
                    g.setColor(255, 119, 0);
                    g.fillRect(0, (160 - font.getHeight()) / 2, 128, font.getHeight());
                    int titleOffset1 = (128 - font.stringWidth(textStrings[27])) / 2;
                    g.setColor(255, 255, 255);
                    g.drawString(textStrings[27], titleOffset1 + 1, (160 - font.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                    g.setColor(0, 0, 0);
                    g.drawString(textStrings[27], titleOffset1, (160 - font.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                }
                break;
            }

            //round won
            case 10: {
                // Each part of the round-won screen is drawn only on the frame where victoryTimer
                // is 60, 55 or 50. The 1000 bonus is added in the 60 frame's block, so it is
                // counted each time that frame is painted.
                if (victoryTimer == 60) {
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, 128, 146);

                    int height = 2 + font.getHeight();
                    int y = font.getHeight();
                    g.setColor(0, 0, 0);
                    g.fillRect(0, y, 128, height / 3);
                    g.fillRect(0, y + 2 * height / 3, 128, height / 3);
                    g.setColor(0, 0, 0);
                    g.fillRect(0, y + height / 3, 128, height / 3);

                    // The headline is text 21 after a single round win and text 22 once the match
                    // is won (two rounds).
                    if (winCount < 2) {
                        g.setColor(249, 108, 61);
                        paintString = textStrings[21];
                    } else {
                        g.setColor(249, 108, 61);
                        paintString = textStrings[22];
                    }
                    g.drawString(paintString, (128 - font.stringWidth(paintString)) / 2, y, Graphics.LEFT | Graphics.TOP);
                    g.setColor(255, 255, 255);
                    y = y + (font.getHeight() + 2);
                    paintString = textStrings[31];
                    g.drawString(paintString, (128 - font.stringWidth(paintString)) / 2, y, Graphics.LEFT | Graphics.TOP);
                    //Add bonus to score
                    score += 1000;
                }

                int y = (146 - (font.getHeight() + 2)) / 2;
                if (victoryTimer == 55) {
                    g.setColor(249, 108, 61);
                    if (playerHealth == 100) {
                        paintString = textStrings[35];
                    } else {
                        paintString = textStrings[36];
                    }
                    g.drawString(paintString, (128 - font.stringWidth(paintString)) / 2, y, Graphics.LEFT | Graphics.TOP);
                    g.setColor(255, 255, 255);
                    int valueY = y + (font.getHeight() + 2);
                    // A perfect round shows 2000, the total that updateGame gave: 100 * 10 health
                    // bonus plus the 1000 perfect bonus.
                    if (playerHealth == 100) {
                        paintString = String.valueOf(2000);
                    } else {
                        paintString = String.valueOf(playerHealth * 10);
                    }
                    g.drawString(paintString, (128 - font.stringWidth(paintString)) / 2, valueY, Graphics.LEFT | Graphics.TOP);
                }
                y = 146 - 3 * font.getHeight();
                if (victoryTimer == 50) {
                    g.setColor(249, 108, 61);
                    paintString = textStrings[37];
                    g.drawString(paintString, (128 - font.stringWidth(paintString)) / 2, y, Graphics.LEFT | Graphics.TOP);
                    g.setColor(255, 255, 255);
                    // Shows the same time bonus updateGame added, for example 570 for a timer of
                    // 573.
                    paintString = String.valueOf((roundTimer / 10) * 10);
                    y = y + (font.getHeight() + 2);
                    g.drawString(paintString, (128 - font.stringWidth(paintString)) / 2 + 1, y, Graphics.LEFT | Graphics.TOP);
                }
                break;
            }

            //end of the game
            case 12: {
                // Three centered lines and the final score, with the logo at the bottom of the
                // 146-pixel area.
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 128, 146);
                int height = 2 + font.getHeight();
                int y = 2;

                g.setColor(0, 0, 0);
                g.fillRect(0, y, 128, height / 3);
                g.fillRect(0, y + height * 2 / 3, 128, height / 3);
                g.setColor(0, 0, 0);
                g.fillRect(0, y + height / 3, 128, height / 3);

                g.setColor(255, 255, 255);
                paintString = textStrings[33];
                g.drawString(paintString, (128 - font.stringWidth(paintString)) / 2, y = (y + font.getHeight()), Graphics.LEFT | Graphics.TOP);
                paintString = textStrings[32];
                g.drawString(paintString, (128 - font.stringWidth(paintString)) / 2, y = (y + (font.getHeight() + 2)), Graphics.LEFT | Graphics.TOP);
                paintString = textStrings[34];
                g.drawString(paintString, (128 - font.stringWidth(paintString)) / 2, y = y + (font.getHeight() + 2 + 10), Graphics.LEFT | Graphics.TOP);
                paintString = String.valueOf(score);
                y = y + font.getHeight() + 2;
                g.drawString(paintString, (128 - font.stringWidth(paintString)) / 2, y, Graphics.LEFT | Graphics.TOP);

                //draw logo
                g.drawImage(logoImage, (128 - logoImage.getWidth()) / 2, 146 - logoImage.getHeight(), 0);
                break;
            }

            //Logotype
            case 14:
                // White screen with the logo centered on the full 160-pixel height.
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, 128, 160);
                g.drawImage(logoImage, (128 - logoImage.getWidth()) / 2, (160 - logoImage.getHeight()) / 2, 0);
                break;

            //language menu
            case 15:
                // The first language menu paint holds the logo for one more second.
                if (!splashShown) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception ex) {
                    }
                    splashShown = true;
                }
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 128, 160);

                // Five rows 29 pixels apart, with the selected row drawn white and the others
                // grey.
                for (int i = 0; i < 5; ++i) {
                    g.setColor(127, 127, 127);
                    if (menuCursorY == i) {
                        g.setColor(255, 255, 255);
                    }
                    g.drawString(languageNames[i], (128 - font.stringWidth(languageNames[i])) / 2, i * 29 + 6, Graphics.LEFT | Graphics.TOP);
                }
                break;

            // Game over
            case 16: {
                // A single centered line of text on black.
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 128, 146);
                int height = 2 + (font.getHeight() + 2);
                int y = 70 - font.getHeight();

                g.setColor(0, 0, 0);
                g.fillRect(0, y, 128, height / 3);
                g.fillRect(0, y + 2 * height / 3, 128, height / 3);
                g.setColor(0, 0, 0);
                g.fillRect(0, y + height / 3, 128, height / 3);
                g.setColor(255, 255, 255);
                g.drawString(textStrings[38], (128 - font.stringWidth(textStrings[38])) / 2, y + 4, Graphics.LEFT | Graphics.TOP);
                break;
            }

            //fighter select
            case 17:
            case 18: {
                g.setColor(0, 0, 102);
                g.fillRect(0, 0, 128, 160);

                // The grid has 4 columns of 25 by 30 cells starting at (12, 33). Fighter 6 sits in
                // column 2, row 1, at x = 12 + 50 = 62 and y = 33 + 30 = 63.
                int panelOffset = 12;
                int y = 33;

                g.drawImage(images[136], 22, 2, 0);
                g.setColor(0, 0, 0);
                g.fillRect(panelOffset, y, 100, 90);
                // Loops i from 1 to 12, so cell i - 1 shows portrait image 11 + i, which is
                // 12..23.
                for (int i = 1; i < 13; i++) {
                    if (images[11 + i] != null) {
                        g.drawImage(images[11 + i], panelOffset + ((i - 1) % 4) * 25, y + ((i - 1) / 4) * 30, Graphics.LEFT | Graphics.TOP);
                    }
                    g.setColor(128, 128, 128);
                    g.drawRect(panelOffset + ((i - 1) % 4) * 25, y + ((i - 1) / 4) * 30, 25, 30);
                    g.drawRect(panelOffset + ((i - 1) % 4) * 25 + 1, y + ((i - 1) / 4) * 30 + 1, 25 - 2, 30 - 2);
                    // mark of a beaten opponent
                    if (cleared[i - 1] && !twoPlayer) {
                        // Beaten opponents are covered with image 24 in one-player play.
                        g.drawImage(images[24], panelOffset + ((i - 1) % 4) * 25, y + ((i - 1) / 4) * 30, Graphics.LEFT | Graphics.TOP);
                    }
                }
                // The player's cursor is red. On the opponent screen a blue cursor is added.
                g.setColor(255, 0, 0);
                g.drawRect(panelOffset + (playerIndex % 4) * 25, y + (playerIndex / 4) * 30, 25, 30);
                g.drawRect(panelOffset + (playerIndex % 4) * 25 + 1, y + (playerIndex / 4) * 30 + 1, 25 - 2, 30 - 2);

                if (screenState == 18) {
                    g.setColor(0, 127, 255);
                    g.drawRect(panelOffset + (opponentIndex % 4) * 25, y + (opponentIndex / 4) * 30, 25, 30);
                    g.drawRect(panelOffset + (opponentIndex % 4) * 25 + 1, y + (opponentIndex / 4) * 30 + 1, 25 - 2, 30 - 2);
                }
                break;
            }

            //options
            case 19: {
                g.setColor(0, 0, 102);
                g.fillRect(0, 0, 128, 146);

                g.setColor(249, 108, 61);
                paintString = textStrings[15];
                g.drawString(paintString, (128 - font.stringWidth(paintString)) / 2, 2, Graphics.LEFT | Graphics.TOP);
                // Items start 44 pixels below the title line and are spaced one font height plus
                // 5.
                int itemY = 2 + (font.getHeight() + 22 + 20);
                for (int i = 0; i < menuCount; i++, itemY += font.getHeight() + 5) {
                    if (menuSelection == i) {
                        g.setColor(255, 255, 255);
                    } else {
                        g.setColor(127, 127, 127);
                    }
                    g.drawString(menuLabels[i], (128 - font.stringWidth(menuLabels[i])) / 2, itemY, Graphics.LEFT | Graphics.TOP);
                }
                break;
            }

            //credits
            case 20: {
                g.setColor(0, 0, 102);
                g.fillRect(0, 0, 128, 146);

                g.setColor(249, 108, 61);
                paintString = textStrings[52];
                g.drawString(paintString, (128 - font.stringWidth(paintString)) / 2, 2, Graphics.LEFT | Graphics.TOP);

                // Each entry is wrapped to 110 pixels. Lines are one font height apart, with 12
                // more pixels between entries, and are shifted up by scrollOffset.
                int y = (2 + (font.getHeight() + 22));
                g.setColor(255, 255, 255);
                for (int i = 0; i < creditLines.length; i++) {
                    String[] creditLine = wrapText(creditLines[i], 110);

                    for (int j = 0; j < creditLine.length; j++) {
                        textY = y + j - scrollOffset;
                        // Only lines inside the band between the title and the bottom bar are
                        // drawn. textY still ends as the last line's position for the scroll check
                        // in keyPressed.
                        if (textY < (146 - (font.getHeight() - 4)) && textY > (22 + font.getHeight())) {
                            g.drawString(creditLine[j], 2, textY, Graphics.LEFT | Graphics.TOP);
                        }
                        y = y + font.getHeight();
                    }
                    y = y + 12;
                }
                // Credits repaint their own bottom strip because the common soft key bar skips
                // screen 20.
                g.setColor(0, 0, 102);
                g.fillRect(0, 146, 128, 14);
                g.setColor(255, 255, 255);
                // The down arrow appears while text remains below the visible area, and the up
                // arrow once the text is scrolled.
                if (textY > (146 - font.getHeight())) {
                    g.drawImage(images[139], 60, 148, 0);
                }
                if (scrollOffset > 0) {
                    g.drawImage(images[140], 60, font.getHeight() + 8, 0);
                }
                break;
            }

            //about
            case 21: {
                g.setColor(0, 0, 102);
                g.fillRect(0, 0, 128, 146);

                g.setColor(249, 108, 61);
                paintString = textStrings[53];
                g.drawString(paintString, (128 - font.stringWidth(paintString)) / 2, 2, Graphics.LEFT | Graphics.TOP);

                int y = (2 + (font.getHeight() + 22));
                g.setColor(255, 255, 255);
                for (int i = 0; i < aboutLines.length; i++) {
                    // Entries are wrapped to 118 pixels and spaced 4 pixels apart, with the same
                    // visible band and arrow rules as the credits.
                    String[] aboutLine = wrapText(aboutLines[i], 118);

                    for (int j = 0; j < aboutLine.length; j++) {
                        textY = y + j - scrollOffset;
                        if (textY < (146 - (font.getHeight() + 4)) && textY > (22 + font.getHeight())) {
                            g.drawString(aboutLine[j], 2, textY, Graphics.LEFT | Graphics.TOP);
                        }
                        y = y + font.getHeight();
                    }
                    y = y + 4;
                }

                if (textY > (146 - font.getHeight())) {
                    g.drawImage(images[139], 60, 142, 0);
                }
                if (scrollOffset > 0) {
                    g.drawImage(images[140], 60, font.getHeight() + 8, 0);
                }
                break;
            }

            //get more games
            case 22: {
                int y = (146 - font.getHeight()) / 2;
                g.setColor(0, 0, 102);
                g.fillRect(0, 0, 128, 146);

                // A fixed message wrapped to 98 pixels and centered line by line.
                String[] aboutLine = wrapText("Go to the video games section of the portal", 98);
                g.setColor(255, 255, 255);
                for (int i = 0; i < aboutLine.length; i++) {
                    g.drawString(aboutLine[i], (128 - font.stringWidth(aboutLine[i])) / 2, y + i * font.getHeight(), Graphics.LEFT | Graphics.TOP);
                }
                break;
            }

            //game mode menu
            case 23: {
                g.setColor(0, 0, 102);
                g.fillRect(0, 0, 128, 146);

                g.setColor(249, 108, 61);
                paintString = textStrings[51];
                g.drawString(paintString, (128 - font.stringWidth(paintString)) / 2, 2, Graphics.LEFT | Graphics.TOP);
                int itemY = 2 + (font.getHeight() + 22);
                // Three rows spaced one font height plus 4, with the saved game mode row in white.
                for (int i = 0; i < optionItems.length; i++, itemY += font.getHeight() + 4) {
                    if (cursorIndex == i) {
                        g.setColor(255, 255, 255);
                    } else {
                        g.setColor(127, 127, 127);
                    }
                    g.drawString(optionItems[i], (128 - font.stringWidth(optionItems[i])) / 2, itemY, Graphics.LEFT | Graphics.TOP);
                }
                break;
            }

            //description
            case 24: {
                g.setColor(0, 0, 102);
                g.fillRect(0, 0, 128, 146);

                if (menuIndex == 0) {
                    paintString = textStrings[40];
                } else if (menuIndex == 1) {
                    paintString = textStrings[41];
                }

                g.setColor(249, 108, 61);
                g.drawString(paintString, (128 - font.stringWidth(paintString)) / 2, 2, Graphics.LEFT | Graphics.TOP);

                // The text picked by setScreen is wrapped to 98 pixels and centered from
                // mid-screen downward.
                String[] aboutLine = wrapText(descriptionText, 98);
                g.setColor(255, 255, 255);
                int y = (146 - font.getHeight()) / 2;
                for (int i = 0; i < aboutLine.length; i++) {
                    g.drawString(aboutLine[i], (128 - font.stringWidth(aboutLine[i])) / 2, y + i * font.getHeight(), Graphics.LEFT | Graphics.TOP);
                }
                break;
            }

            //pause menu
            case 25: {
                g.setColor(0, 0, 102);
                g.fillRect(0, 0, 128, 146);

                g.setColor(249, 108, 61);
                paintString = textStrings[44];
                g.drawString(paintString, (128 - font.stringWidth(paintString)) / 2, 2, Graphics.LEFT | Graphics.TOP);

                int itemY = 2 + (font.getHeight() + 22 + 20);
                for (int i = 0; i < menuCount; i++, itemY += font.getHeight() + 5) {
                    if (menuSelection == i) {
                        g.setColor(255, 255, 255);
                    } else {
                        g.setColor(127, 127, 127);
                    }
                    g.drawString(menuLabels[i], (128 - font.stringWidth(menuLabels[i])) / 2, itemY, Graphics.LEFT | Graphics.TOP);
                }
                break;
            }

            //loading screen, one letter highlighted at a time
            case 26: {
                // The whole text is drawn grey, then the current character is drawn white over its
                // place. Its x is the text start plus the width of the characters before it.
                typedChar = typewriterText.charAt(typeIndex);
                g.setColor(0, 0, 102);
                g.fillRect(0, 0, 128, 160);

                g.setColor(150, 150, 150);
                g.drawString(typewriterText, 128 / 2 - font.stringWidth(typewriterText) / 2, 73, Graphics.LEFT | Graphics.TOP);

                g.setColor(255, 255, 255);
                String s = typewriterText.substring(0, typeIndex);
                g.drawString("" + typedChar, 128 / 2 - font.stringWidth(typewriterText) / 2 + font.stringWidth(s), 73,
                        Graphics.LEFT | Graphics.TOP);

                // Moves the highlight one character per paint, wrapping to the start after the
                // last.
                typeIndex++;
                if (typeIndex >= typewriterText.length()) {
                    typeIndex = 0;
                }
                break;
            }
            default:
                break;
        }
        // soft key labels
        if (screenState != 14 && screenState != 15 && screenState != 6 && screenState != 26) {
            // The bar is skipped on the logo, language, pre-round and loading screens. Its
            // background is dark blue on menu-style screens and black on fight screens, where the
            // labels are orange.
            g.setColor(0, 0, 0);
            if (screenState == 24 || screenState == 25 || screenState == 17 || screenState == 18 || screenState == 6
                    || screenState == 1 || screenState == 19 || screenState == 20 || screenState == 23 || screenState == 22
                    || screenState == 21) {
                g.setColor(0, 0, 102);
            }
            // Credits already filled this strip themselves.
            if (screenState != 20) {
                g.fillRect(0, 146, 128, 14);
            }

            g.setColor(255, 255, 255);
            if (screenState == 8 || screenState == 11 || screenState == 9 || screenState == 7) {
                g.setColor(249, 108, 61);
            }
            g.drawString(hudLabels[0], 1, 159, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString(hudLabels[1], 127, 159, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Returns text lines wrapped by maxWidth; long words get a hyphen.
     */
    private static String[] wrapText(final String text, final int maxWidth) {
        // Breaks text into lines of about maxWidth pixels. A newline always ends a line. At a
        // space or a '.', ',' or ';', a line is cut once it reaches maxWidth. Inside a word the
        // cut gets a hyphen. A null text gives null.
        if (text == null) {
            return null;
        }
        int lineStart, lineEnd, count;
        lineStart = lineEnd = count = 0;
        // Holds up to 70 lines per call before copying.
        wrapBuffer = new String[70];
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                // A line ending in a newline may run up to maxWidth + 8. Beyond that it is first
                // split at the last recorded break position, lineEnd.
                if (font.stringWidth(text.substring(lineStart, i)) >= (maxWidth + 8)) {
                    wrapBuffer[count++] = text.substring(lineStart, lineEnd);
                    lineStart = lineEnd + 1;
                }
                wrapBuffer[count++] = text.substring(lineStart, i);
                lineStart = i + 1;
                lineEnd = i;
            } else if (text.charAt(i) == ' ' || text.charAt(i) == '.' || text.charAt(i) == ',' || text.charAt(i) == ';') {
                if (font.stringWidth(text.substring(lineStart, i)) >= maxWidth) {
                    wrapBuffer[count++] = text.substring(lineStart, i);
                    // A space that causes a cut is dropped from the next line. A '.', ',' or ';'
                    // starts the next line instead.
                    lineStart = (text.charAt(i) == ' ') ? i + 1 : i;
                    lineEnd = i;
                }
            } else {
                if (font.stringWidth(text.substring(lineStart, i)) >= maxWidth) {
                    wrapBuffer[count++] = text.substring(lineStart, i);
                    lineStart = lineEnd = i;
                    // insert hyphen character if necessary
                    if (wrapBuffer[count - 1].charAt(wrapBuffer[count - 1].length() - 1) != ' ') {
                        // The hyphen is added unless the cut line already ends in a space.
                        wrapBuffer[count - 1] = wrapBuffer[count - 1] + "-";
                    }
                }
            }
        }
        // The tail, measured without its last character, is split once more at the last break if
        // it is too wide.
        if (font.stringWidth(text.substring(lineStart, (text.length() - 1))) >= maxWidth) {
            wrapBuffer[count++] = text.substring(lineStart, lineEnd);
            lineStart = lineEnd + 1;
        }
        wrapBuffer[count++] = text.substring(lineStart);
        // Returns an exact-length copy, so callers can loop to length without meeting the nulls
        // left in wrapBuffer.
        String[] wrapLine = new String[count];
        System.arraycopy(wrapBuffer, 0, wrapLine, 0, wrapLine.length);
        return wrapLine;
    }

    /** Reads the five entries of the language menu from the start of all.txt. */
    private final String[] loadText() {
        // all.txt is a sequence of readUTF strings: five language names, then 65 strings per
        // language in menu order. Errors are swallowed, leaving nulls in the result.
        DataInputStream din = null;
        // textStrings briefly holds only the names. keyPressed on the language menu replaces it
        // with the full text set.
        textStrings = new String[5];
        try {
            din = new DataInputStream(this.getClass().getResourceAsStream("all.txt"));
            for (int i = 0; i < 5; i++) {
                textStrings[i] = din.readUTF();
            }
        } catch (Throwable t) {
        } finally {
            if (din != null) {
                try {
                    din.close();
                } catch (Exception e) {
                }
            }
        }
        return textStrings;
    }

    /**
     * Saves the high score, the sound and vibration settings and the
     * language and game mode selection to the record store.
     */
    public final void saveRecord() {
        // The store is deleted and recreated, so the settings are always record 1, which is the
        // record run reads.
        RecordStore rs = null;
        try {
            try {
                RecordStore.deleteRecordStore("RB");
                rs = RecordStore.openRecordStore("RB", true);
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                DataOutputStream dout = new DataOutputStream(bout);
                // The write order must match the read order in run: int, boolean, boolean, int,
                // int.
                dout.writeInt(highScore);
                dout.writeBoolean(soundOn);
                dout.writeBoolean(vibrateOn);
                dout.writeInt(menuCursorY);
                dout.writeInt(cursorIndex);

                byte[] data = bout.toByteArray();
                rs.addRecord(data, 0, data.length);
            } finally {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            }
        } catch (Exception ex) {
            System.out.println(ex);
        }
    }

    /**
     * When the canvas is hidden, the paused flag is set. On the fight, end-of-round, match-lost,
     * options and pause menu screens it then opens options with sub-state 1. On the versus and
     * pre-round screens it loops until updateGame has moved on to the fight, then does the same.
     * Other screens are only paused.
     */
    protected final void hideNotify() {
        // during the versus screen wait until the fight has been loaded, then pause it
        while (true) {
            paused = true;
            // Screens 7, 9, 11, 19 and 25 end the loop. Options opened with sub-state 1 lead back
            // to the pause menu.
            if (screenState == 19 || screenState == 25 || screenState == 7 || screenState == 9 || screenState == 11) {
                break;
            }
            // Only screens 2 and 6 keep looping, and the loading in updateGame moves them on to 7.
            if (screenState != 2 && screenState != 6) {
                return;
            }
            paused = true;
            if (screenState == 19 || screenState == 7 || screenState == 9 || screenState == 11) {
                drawFlag = 0;
                setScreen(19, 1);
                return;
            }
        }
        drawFlag = 0;
        setScreen(19, 1);
    }

    protected final void showNotify() {
        // Only clears the flag. Fight music restarts when setScreen(7, 1) is next called.
        paused = false;
    }

    /**Returns a recoloured copy of a PNG. The palette file <i>N.plt</i> holds
     * the offset in the PNG (first byte), the number of colours (second byte)
     * and the colour count * 3 + 4 bytes that are copied to that offset.
     * @param rawImage raw PNG image, patched in place
     * @param playerIndex fighter whose palette file is used
     * @return Image with patched palette
     */
    private Image loadPaletteImage(byte[] rawImage, int playerIndex) {
        // Loads fighter playerIndex's palette file. Its first two bytes give the PNG offset and
        // colour count, and colourCount * 3 + 4 bytes from data[2] on are copied into rawImage
        // there.
        Image patchedImage = null;
        DataInputStream din = null;
        try {
            din = new DataInputStream(this.getClass().getResourceAsStream(playerIndex + ".plt"));
            byte[] data = new byte[din.available()];
            din.readFully(data);
            int paletteOffset;
            int colorCount;
            // Java bytes are signed, so 256 is added to read them as 0..255; for example -56
            // becomes 200.
            if (data[0] < 0) {
                paletteOffset = data[0] + 256;
            } else {
                paletteOffset = data[0];
            }
            if (data[1] < 0) {
                colorCount = data[1] + 256;
            } else {
                colorCount = data[1];
            }
            //replace palette
            int img = 2;
            int currentValue = paletteOffset;
            // For example, 16 colours copy 16 * 3 + 4 = 52 bytes, from data[2] through data[53].
            while (currentValue < paletteOffset + colorCount * 3 + 4) {
                rawImage[currentValue] = data[img];
                currentValue++;
                img++;
            }

            // The image is decoded from the patched array. rawImage itself stays modified for the
            // caller.
            patchedImage = Image.createImage(rawImage, 0, rawImage.length);
        } catch (Exception e) {
            System.out.println("getImageWithPalette: " + e);
        }

        if (din != null) {
            try {
                din.close();
            } catch (IOException ex) {
                System.out.println("getImageWithPalette - close stream: " + ex);
            }
        }
        return patchedImage;
    }

    /**Returns a copy of a PNG whose third palette colour is set to (0, 128, 0),
     * with the CRC of the PLTE chunk recomputed.
     *
     * @param rawImage raw PNG image, patched in place
     * @return patched image
     */
    private Image loadPatchedImage(byte[] rawImage, int image, int size) {
        // Recolours the third palette entry of a PNG and rewrites the PLTE chunk's CRC so the
        // image still decodes. rawImage is changed in place.
        Image patchedImage = null;
        try {
            // find the PLTE chunk
            int pltChunk = 0;
            for (int i = 0; i < rawImage.length; i++) {
                // The bytes 80, 76, 84, 69 are the ASCII chunk type "PLTE". The last match wins,
                // and pltChunk ends up 7 bytes past the type's first byte.
                if (rawImage[i] == 80 && rawImage[i + 1] == 76 && rawImage[i + 2] == 84 && rawImage[i + 3] == 69) {
                    pltChunk = i + 4 + 3;
                }
            }
            // Palette data starts 4 bytes after the type and colour 2 starts 6 bytes into it, so
            // pltChunk + 3..5 are that colour's red, green and blue. The byte -128 stores 128.
            rawImage[3 + pltChunk] = 0;
            rawImage[4 + pltChunk] = -128;
            rawImage[5 + pltChunk] = 0;
            // start of the chunk length field
            int chunkStart = pltChunk - 8 - 3;

            //recover crc[PLTE]
            try {
                // chunkStart is 4 bytes before the type, where the PNG chunk's big-endian length
                // field is.
                byte[] data = new byte[4];
                for (int i = 0; i < 4; i++) {
                    data[i] = rawImage[chunkStart + i];
                }
                // The palette length divided by 3 gives the colour count. pos is just past the
                // palette data, where the chunk's CRC is stored.
                int count = readBigEndianInt(data) / 3;
                int pos = chunkStart + 8 + count * 3;
                // Per the PNG format, the CRC covers the chunk type and data, from chunkStart + 4
                // up to pos.
                int chunkCheck = chunkStart + 4;

                // This is the standard CRC-32 used by PNG: start from all ones, process each byte
                // through the table, and invert the result at the end.
                long crc32 = 4294967295L;
                // The table is built once per canvas and reused for every patched image.
                if (!crcTableReady) {
                    for (int n = 0; n < 256; n++) {
                        long c = n;
                        for (int k = 0; k < 8; k++) {
                            if ((c & 1L) != 0L) {
                                // 0xedb88320 is the reflected CRC-32 polynomial. Each entry is
                                // byte n shifted through 8 steps of it.
                                c = 0xedb88320L ^ c >> 1;
                            } else {
                                c >>= 1;
                            }
                        }
                        crcTable[n] = c;
                    }
                    crcTableReady = true;
                }
                for (int i = chunkCheck; i < pos; i++) {
                    // rawImage[i] is sign extended, but the 0xff mask keeps only its low 8 bits
                    // for the index.
                    crc32 = crcTable[(int) ((crc32 ^ rawImage[i]) & 0xffL)] ^ crc32 >> 8;
                }
                long crc = crc32 ^ 0xffffffffL;

                byte[] buffer = new byte[4];
                // The CRC is stored big-endian, most significant byte first, as PNG requires.
                buffer[3] = (byte) crc;
                buffer[2] = (byte) (crc >> 8);
                buffer[1] = (byte) (crc >> 16);
                buffer[0] = (byte) (crc >> 24);

                for (int i = 0; i < 4; i++) {
                    rawImage[chunkStart + 8 + count * 3 + i] = buffer[i];
                }
            } catch (Exception ex) {
            }
            // The image is decoded even if the CRC step failed, since that failure is caught on
            // its own.
            patchedImage = Image.createImage(rawImage, 0, rawImage.length);
        } catch (Exception e) {
        }

        return patchedImage;
    }

    /**
     * Reads a big endian int from a 4 byte array.
     *
     * @param array of 4 bytes.
     * @return read value.
     */
    private static int readBigEndianInt(byte[] array) {
        // Combines 4 bytes with the most significant first. For example, 00 00 01 2C gives 256 +
        // 44 = 300.
        int result = 0;

        for (int i = 0; i < 4; i++) {
            // The 0xFF mask stops sign extension, so the byte -128 adds 128 and not -128.
            result += (array[i] & 0xFF) << (8 * (4 - 1 - i));
        }

        return result;
    }

}
