/*
 * Checks single rules the jobs rest on: what a quit saves at each point, how many levels Continue
 * offers, when a miss costs a penalty, and where the cursor and board stop. It also checks the
 * static colour, gauge and random helpers of GameScreen. Tests reach a point through Phone, quit
 * with the Quit command or '#', and restart in the same emulator to see what the record store
 * kept.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The rules the jobs rest on. */
public class RulesTest {

  /**
   * Stays null in the helper test, which never starts the emulator, so the After method checks for
   * null.
   */
  private Phone phone;

  @After
  public void quit() {
    if (phone != null && MIDletBridge.getCurrentMIDlet() == phone.app) {
      phone.quit();
    }
  }

  @Test
  public void quitWithoutAGameKeepsOnlyTheOptionsAndAFinishedLevelIsStoredAsAdvanced() {
    phone = Phone.atMainMenu();
    phone.app.musicOn = false;
    // A quit before any game keeps the options but no level: after restart musicOn stays off and
    // levelIndex is -1.
    phone.command("Quit");
    phone = restartAtMainMenu();
    assertFalse(phone.app.musicOn);
    assertEquals(-1, phone.game.levelIndex);
    assertEquals("New game", ((List) phone.screen("Main menu")).getString(0));

    // quit during the end countdown
    phone.newGame();
    for (int i = 0; i < 6; i++) {
      phone.find(i);
    }
    // '#' during the countdown after the sixth find stores level 0 as won and level 1 as current,
    // as if the panel had been passed.
    phone.press('#');
    phone = restartAtMainMenu();
    assertEquals(1, phone.game.levelIndex);
    assertEquals(0, phone.game.maxLevel);

    // quit on the level-complete panel
    phone.choose("Continue...");
    phone.choose("Level 2");
    phone.waitForState(5);
    phone.press('5');
    phone.win();
    // A quit on the panel likewise stores the next level, index 2, with its full 70000 ms.
    phone.press('#');
    phone = restartAtMainMenu();
    assertEquals(2, phone.game.levelIndex);
    assertEquals(1, phone.game.maxLevel);
    assertEquals(70000, phone.game.timeLeft);
  }

  @Test
  public void levelListOffersTwoLevelsPastTheLastWonUpToFive() {
    phone = Phone.atMainMenu();
    phone.newGame();
    phone.mainMenu();
    // maxLevel 2 offers four levels, while 4 and 5 both reach the cap of five.
    assertEquals(4, levelsOffered(2));
    assertEquals(5, levelsOffered(4));
    assertEquals(5, levelsOffered(5));
  }

  /** The number of levels the Continue list offers with that maxLevel, back at the main menu. */
  private int levelsOffered(int maxLevel) {
    // Set while the main menu shows, so Continue builds its list from this value.
    phone.game.maxLevel = maxLevel;
    phone.choose("Continue...");
    int size = ((List) phone.screen("Choose level")).size();
    phone.command("Back");
    phone.waitForState(2);
    return size;
  }

  @Test
  public void winningALevelAgainUnlocksNothingNew() {
    phone = Phone.atMainMenu();
    GameScreen game = phone.game;
    // Level index 1 is replayed with maxLevel already 3; nextLevel moves on to index 2, leaves
    // maxLevel at 3 and shows state 5.
    game.maxLevel = 3;
    game.levelIndex = 1;
    nextLevel();
    assertEquals(3, game.maxLevel);
    assertEquals(2, game.levelIndex);
    assertEquals(5, game.state);
  }

  @Test
  public void selectHitsWithinTenPixelsAndASecondMissCostsThePenalty() {
    phone = Phone.atMainMenu();
    GameScreen game = phone.game;
    phone.newGame();
    // 9 px right of difference 0: a hit
    phone.aim(0);
    // 9 px off the difference still counts as a hit.
    phone.serially(() -> game.cursorX += 9);
    phone.press('5');
    Phone.waitFor("a hit", () -> game.shotCount == 1);
    assertTrue(game.dotStates[0][2] >= 0);

    // 10 px left of difference 1: a miss, which only flashes the cursor while it does not show
    phone.aim(1);
    phone.serially(() -> game.cursorX -= 10);
    // The miss shows only as a flash, so the earlier flash must end before the press.
    Phone.waitFor("the cursor flash to end", () -> phone.gameInt("cursorFlash") == 0);
    phone.press('5');
    Phone.waitFor("the flash", () -> phone.gameInt("cursorFlash") > 0);
    // The first miss costs no time.
    assertEquals(0, phone.gameInt("penaltyTimer"));
    assertTrue(game.dotStates[1][2] < 0);

    int[] timeLeft = new int[1];
    // timeLeft is read on the event thread before and after; subtracting the wall-clock time
    // elapsed leaves the penalty, which must exceed 4000 ms.
    phone.serially(() -> timeLeft[0] = game.timeLeft);
    long start = System.currentTimeMillis();
    phone.press('5');
    Phone.waitFor("the penalty", () -> phone.gameInt("penaltyTimer") == 0 && phone.gameInt("pendingPenalty") == 0);
    phone.serially(() -> timeLeft[0] -= game.timeLeft);
    long elapsed = System.currentTimeMillis() - start;
    assertTrue(timeLeft[0] - elapsed > 4000);
    assertEquals(1, game.shotCount);
  }

  @Test
  public void cursorStopsAtTheViewAndTheBoardAtThePicture() {
    phone = Phone.atMainMenu();
    phone.newGame();
    // cursor x, scroll x, cursor y, scroll y
    assertMoves(new int[] {29, 52, 45, 18}, "6688", new int[] {29, 53, 45, 19});
    assertMoves(new int[] {0, 1, 0, 0}, "442", new int[] {0, 0, 0, 0});
  }

  @Test
  public void colourAndTimingHelpersFollowTheirWorkedExamples() throws ReflectiveOperationException {
    assertEquals(6, GameScreen.gaugeLevel(30, 3, 7));
    assertEquals(7, GameScreen.gaugeLevel(8, 6, 0));
    assertEquals(7, GameScreen.gaugeLevel(8, 4, -1));
    assertEquals(15, GameScreen.gaugeLevel(46, 20, 3));

    // Each byte keeps its top nibble: 00 33 CC FF becomes 0 3 C F; toRgb repeats each nibble to
    // fill a byte.
    assertEquals(0x03CF, GameScreen.toShortColor(0x0033CCFF));
    assertEquals(0xFF112233, GameScreen.toRgb((short) 0xF123));

    // An alpha of F is capped to 8, and 4 is already under the cap.
    short[] capped = GameScreen.capAlpha(new short[] {(short) 0xF123, 0x4123}, 0x8000);
    assertEquals((short) 0x8123, capped[0]);
    assertEquals(0x4123, capped[1]);

    Field seed = GameScreen.class.getDeclaredField("randomTime");
    seed.setAccessible(true);
    seed.set(null, 1);
    assertEquals(124, GameScreen.nextRandom());
    // This seed checks that the generator's result stays non-negative.
    seed.set(null, 2796202);
    assertTrue(GameScreen.nextRandom() >= 0);
  }

  /** Puts the cursor and the board there, presses the keys and checks where they end. */
  private void assertMoves(int[] from, String keys, int[] to) {
    GameScreen game = phone.game;
    phone.serially(() -> {
      game.cursorX = from[0];
      game.scrollX = from[1];
      game.cursorY = from[2];
      game.scrollY = from[3];
    });
    for (char key : keys.toCharArray()) {
      phone.press(key);
    }
    // Read after the last key, since each press waited for the game to take it.
    assertArrayEquals(to, new int[] {game.cursorX, game.scrollX, game.cursorY, game.scrollY});
  }

  private Phone restartAtMainMenu() {
    // Restart must wait for the quit to finish, or the old App would still be current.
    Phone.waitFor("the quit", () -> MIDletBridge.getCurrentMIDlet() != phone.app);
    Phone next = phone.restart();
    next.press('5');
    next.waitForState(2);
    return next;
  }

  private void nextLevel() {
    // Runs on the event thread, where frames also run, and turns any exception from nextLevel into
    // a test failure.
    phone.serially(() -> {
      try {
        phone.game.nextLevel();
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    });
  }
}
