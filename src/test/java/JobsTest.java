/*
 * Drives the game end to end through Phone: each test starts App in a fresh headless emulator and
 * reaches a screen with keys, list choices and commands, as a player would. It then waits on the
 * game's state numbers and fields rather than on fixed delays. Fields of GameScreen and App are
 * sometimes set directly to skip long play, such as maxLevel, bonusUnlocked or timeLeft. Such
 * writes go through the event thread when frames could race them. The After method exits App only
 * if it is still the current MIDlet, because tests that quit with '#' have already left it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test a job of the game, each played from App's start as a player does. */
public class JobsTest {

  /**
   * Each test assigns this first, because the After method reads it without a null check.
   */
  private Phone phone;

  @After
  public void quit() {
    // A test that ended with a quit no longer has this App as the current MIDlet, so exiting again
    // is skipped.
    if (MIDletBridge.getCurrentMIDlet() == phone.app) {
      phone.quit();
    }
  }

  @Test
  public void startShowsTitleThenSplashThenMainMenu() {
    phone = Phone.start();
    // State 0 is read straight after start, before the game's timer moves on; states 1 and then 2,
    // the main menu, follow without any key.
    assertEquals(0, phone.game.state);
    phone.waitForState(1);
    phone.waitForState(2);
    // The record store starts empty, so the first item offers New game, not Continue.
    assertEquals("New game", ((List) phone.screen("Main menu")).getString(0));
  }

  @Test
  public void newGameStartsLevelOneAndAsksOnceAGameExists() {
    phone = Phone.atMainMenu();
    phone.choose("New game");
    phone.waitForState(4);
    assertEquals(0, phone.game.levelIndex);

    // maxLevel and bonusUnlocked fake earlier progress, which makes New game ask first in state 13
    // instead of starting.
    phone.mainMenu();
    phone.game.maxLevel = 3;
    phone.game.bonusUnlocked = true;
    phone.choose("New game");
    phone.waitForState(13);
    // Back from the question returns to the main menu and keeps the progress, so asking again
    // still reaches state 13.
    phone.command("Back");
    phone.waitForState(2);
    phone.choose("New game");
    phone.waitForState(13);
    phone.command("Yes");
    phone.waitForState(4);
    // Yes wipes the progress: maxLevel returns to -1, with no level won, and the bonus is locked
    // again.
    assertEquals(-1, phone.game.maxLevel);
    assertFalse(phone.game.bonusUnlocked);
    assertEquals(0, phone.game.levelIndex);
  }

  @Test
  public void playMovesTheCursorMarksDifferencesAndRunsOutOfTime() {
    phone = Phone.atMainMenu();
    phone.newGame();
    GameScreen game = phone.game;
    assertEquals(14, game.cursorX);
    phone.press('2');
    // One press moves the cursor by 1 px, so a single step is seen.
    Phone.waitFor("a 1 px move", () -> game.cursorY == 21);
    // a press moves 1 px, the first repeat 0 and every later one 3 px, so from 14 the board
    // scrolls by 1, 4, 7...
    phone.hold('6', () -> game.scrollX > 0);
    // With 3 px steps from 15 the cursor goes 18, 21, 24, 27, and the next step would reach 30.
    // The cursor stops at its limit of 29 and the extra 1 px goes to scrollX, so every later
    // scroll value is 1 mod 3.
    assertEquals(29, game.cursorX);
    assertEquals(1, game.scrollX % 3);

    // find aims at difference 2 and presses 5; the hit adds one shot and marks the difference with
    // a non-negative dotStates entry.
    phone.find(2);
    assertEquals(1, game.shotCount);
    assertTrue(game.dotStates[2][2] >= 0);

    // Set on the event thread so no frame sees it mid-change; with 1 ms left the next frame runs
    // out of time, leaving 0 and opening state 5.
    phone.serially(() -> game.timeLeft = 1);
    phone.waitForState(5);
    assertEquals(0, game.timeLeft);
  }

  @Test
  public void completingLevelsOpensTheGalleryOrTheNextLevel() {
    phone = Phone.atMainMenu();
    GameScreen game = phone.game;
    phone.newGame();
    phone.win();
    // The left soft key on the level-complete panel opens the gallery, state 7, on slot 0, the
    // level just won.
    phone.press(Phone.LEFT_SOFT);
    phone.waitForState(7);
    assertEquals(0, game.maxLevel);
    assertEquals(0, phone.gameInt("currentSlot"));
    // 5 opens the current slot in the viewer, state 11.
    phone.press('5');
    phone.waitForState(11);

    // Right soft leads back from the viewer to the gallery and from there to the in-game menu,
    // where 5 resumes play.
    phone.press(Phone.RIGHT_SOFT);
    phone.waitForState(7);
    phone.press(Phone.RIGHT_SOFT);
    phone.waitForState(5);
    phone.press('5');
    phone.win();
    // On the panel 6 moves the choice and 5 takes it, so winning level 2 starts level 3, index 2.
    phone.press('6');
    phone.press('5');
    phone.playing();
    assertEquals(2, game.levelIndex);
    assertEquals(1, game.maxLevel);

    // Winning the last level, index 4, ends at the main menu instead, with maxLevel 5, the bonus
    // open and levelIndex left at 4.
    game.levelIndex = 4;
    phone.win();
    phone.press('6');
    phone.press('5');
    phone.waitForState(2);
    assertEquals(5, game.maxLevel);
    assertEquals(4, game.levelIndex);
    assertTrue(game.bonusUnlocked);
  }

  @Test
  public void inGameMenuResumesOpensGalleryAndMainMenu() {
    phone = Phone.atMainMenu();
    GameScreen game = phone.game;
    phone.newGame();
    phone.find(0);
    // 5 on the in-game menu resumes the same level, so the found difference and the time already
    // spent are kept.
    phone.press(Phone.RIGHT_SOFT);
    phone.waitForState(5);
    phone.press('5');
    phone.playing();
    assertEquals(1, game.shotCount);
    assertTrue(game.timeLeft < 90000);

    phone.press(Phone.RIGHT_SOFT);
    phone.waitForState(5);
    // 6 then 5 picks the menu's gallery item; '*' in the gallery returns to the menu it was opened
    // from.
    phone.press('6');
    phone.press('5');
    phone.waitForState(7);
    phone.press('*');
    phone.waitForState(5);
    // Right soft moves the menu selection on without leaving state 5; at item 2 the next right
    // soft takes it to the main menu.
    phone.press(Phone.RIGHT_SOFT);
    Phone.waitFor("item 2", () -> phone.gameInt("selected") == 2);
    assertEquals(5, game.state);
    phone.press(Phone.RIGHT_SOFT);
    phone.waitForState(2);

    // out of time, item 0 starts the level again
    game.timeLeft = 0;
    phone.choose("Continue...");
    phone.choose("Level 1");
    phone.waitForState(5);
    phone.press('5');
    phone.playing();
    assertEquals(0, game.shotCount);
    // A restarted level 1 gets its full 90000 ms; the delta allows for play before the read.
    assertEquals(90000, game.timeLeft, 5000);
  }

  @Test
  public void continueListsTheLevelsWonAndKeepsTheCurrentOne() {
    phone = Phone.atMainMenu();
    GameScreen game = phone.game;
    phone.newGame();
    phone.find(0);
    phone.mainMenu();
    // With level 1 won, Continue offers maxLevel + 2 = 3 levels.
    game.maxLevel = 1;
    int timeLeft = game.timeLeft;
    phone.choose("Continue...");
    List levels = (List) phone.screen("Choose level");
    assertEquals(3, levels.size());
    // The list preselects the current level, and picking it keeps its time and shots.
    assertEquals(0, levels.getSelectedIndex());
    phone.choose("Level 1");
    phone.waitForState(5);
    assertEquals(timeLeft, game.timeLeft);
    assertEquals(1, game.shotCount);

    phone.mainMenu();
    phone.choose("Continue...");
    // Picking another level starts it fresh, with no shots and, for level 3, about 70000 ms.
    phone.choose("Level 3");
    phone.waitForState(5);
    assertEquals(2, game.levelIndex);
    assertEquals(0, game.shotCount);
    phone.press('5');
    phone.playing();
    assertEquals(70000, game.timeLeft, 5000);
  }

  @Test
  public void galleryOpensOnlyWonSlotsAndReturnsWhereItWasOpened() {
    phone = Phone.atMainMenu();
    GameScreen game = phone.game;
    phone.choose("Gallery: X-Mas");
    phone.waitForState(7);
    // With nothing won, 5 on slot 0 leaves the gallery open; 6 slides the strip to slot 1.
    phone.press('5');
    phone.press('6');
    atRest(1);
    assertEquals(7, game.state);
    // 8 then 5 leaves the gallery for the main menu it was opened from.
    phone.press('8');
    phone.press('5');
    phone.waitForState(2);

    game.maxLevel = 5;
    game.bonusUnlocked = true;
    phone.choose("Gallery: X-Mas");
    phone.waitForState(7);
    // 4 slides back to slot 0, now won, and 5 opens it in the viewer.
    phone.press('4');
    atRest(0);
    phone.press('5');
    phone.waitForState(11);
    phone.press('5');
    phone.waitForState(7);
    // With maxLevel 5 and the bonus, slots 1 to 5 open; on the last slot, 5 opens state 12 instead
    // of the viewer.
    for (int slot = 1; slot <= 5; slot++) {
      phone.press('6');
      atRest(slot);
    }
    phone.press('5');
    phone.waitForState(12);
    phone.press('5');
    phone.waitForState(7);
    phone.press(Phone.RIGHT_SOFT);
    phone.waitForState(2);

    phone.newGame();
    phone.press(Phone.RIGHT_SOFT);
    phone.waitForState(5);
    // Opened from the in-game menu, '*' toggles between that menu and the gallery.
    phone.press('*');
    phone.waitForState(7);
    phone.press('*');
    phone.waitForState(5);
  }

  @Test
  public void viewerPansTurnsPagesAndReturns() {
    phone = Phone.atMainMenu();
    GameScreen game = phone.game;
    game.maxLevel = 1;
    phone.choose("Gallery: X-Mas");
    phone.waitForState(7);
    phone.press('5');
    phone.waitForState(11);
    // The viewer opens with panX 11; holding key code -4 raises it to 22, and -3 lowers it again.
    assertEquals(11, phone.gameInt("panX"));
    phone.hold(-4, () -> phone.gameInt("panX") == 22);
    phone.hold(-3, () -> phone.gameInt("panX") < 22);
    // Key 1 turns to page 1, and the wait lasts until its image has loaded; 3 turns back to page
    // 0.
    phone.press('1');
    Phone.waitFor("page 1", () -> phone.gameInt("pageIndex") == 1 && Phone.get(game, "levelImage") != null);
    phone.press('3');
    Phone.waitFor("page 0", () -> phone.gameInt("pageIndex") == 0);
    phone.press(Phone.RIGHT_SOFT);
    phone.waitForState(7);
  }

  @Test
  public void optionsApplyOnBack() {
    phone = Phone.atMainMenu();
    App app = phone.app;
    phone.choose("Options");
    phone.waitForState(10);
    Form options = (Form) phone.screen("Options");
    ((ChoiceGroup) options.get(0)).setSelectedIndex(1, true);
    ((ChoiceGroup) options.get(1)).setSelectedIndex(1, true);
    ((Gauge) options.get(2)).setValue(3);
    ((ChoiceGroup) options.get(3)).setSelectedIndex(1, true);
    assertTrue(app.musicOn);
    phone.command("Back");
    phone.waitForState(2);
    assertFalse(app.musicOn);
    assertFalse(app.sfxOn);
    assertFalse(app.backlightOn);
    assertEquals(3, app.soundVolume);
    // Back turns the backlight off and stops sound 5, the music.
    assertEquals(0, DeviceControl.lights);
    assertTrue(phone.sound(5).getState() != Sound.SOUND_PLAYING);
  }

  @Test
  public void helpPagesReturnToTheListAndTheListToTheMenu() {
    phone = Phone.atMainMenu();
    phone.choose("Help");
    phone.waitForState(3);
    phone.choose("Rules");
    // Each help item opens state 15 on a screen titled after it; each Back goes up one level.
    phone.waitForState(15);
    phone.screen("Rules");
    phone.command("Back");
    phone.waitForState(3);
    phone.command("Back");
    phone.waitForState(2);
  }

  @Test
  public void infoFadesToTheSecondPictureAndAnyKeyReturns() {
    phone = Phone.atMainMenu();
    phone.choose("Info");
    phone.waitForState(9);
    // fadeTimer reaches -8 once the fade to the second picture has run; any key, here 7, then
    // returns.
    Phone.waitFor("the second picture", () -> phone.gameInt("fadeTimer") == -8);
    phone.press('7');
    phone.waitForState(2);
  }

  @Test
  public void quitSavesProgressAndTheNextStartRestoresIt() {
    phone = Phone.atMainMenu();
    GameScreen game = phone.game;
    phone.newGame();
    // A found difference and a moved cursor give position, scroll, shots and difference state
    // worth checking after the restart.
    phone.find(3);
    phone.press('2');
    Phone.waitFor("the move", () -> game.cursorY == 44);
    int cursorX = game.cursorX;
    int scrollY = game.scrollY;
    // '#' quits at once and saves the progress; restart reuses the same emulator and its in-memory
    // record store.
    phone.press('#');
    Phone.waitFor("the quit", () -> MIDletBridge.getCurrentMIDlet() != phone.app);
    // Read after the quit, once no frame can change it.
    int timeLeft = game.timeLeft;

    phone = phone.restart();
    assertNotSame(game, phone.game);
    // Saved progress turns the first item into Continue...
    assertEquals("Continue...", ((List) phone.screen("Main menu")).getString(0));
    assertEquals(0, phone.game.levelIndex);
    assertEquals(timeLeft, phone.game.timeLeft);
    assertEquals(cursorX, phone.game.cursorX);
    assertEquals(scrollY, phone.game.scrollY);
    assertEquals(1, phone.game.shotCount);
    assertEquals(4, phone.game.dotStates[3][2]);
  }

  @Test
  public void zeroMutesAndUnmutesAndSharpQuits() {
    phone = Phone.atMainMenu();
    phone.newGame();
    // 0 flips music and effects together, and a second 0 turns both back on.
    phone.press('0');
    Phone.waitFor("mute", () -> !phone.app.musicOn && !phone.app.sfxOn);
    phone.press('0');
    Phone.waitFor("sound on", () -> phone.app.musicOn && phone.app.sfxOn);
    phone.press('#');
    Phone.waitFor("the quit", () -> MIDletBridge.getCurrentMIDlet() != phone.app);
  }

  @Test
  public void hidingTheCanvasPausesPlayWithoutChargingTheTime() throws InterruptedException {
    phone = Phone.atMainMenu();
    GameScreen game = phone.game;
    phone.newGame();
    int timeLeft = game.timeLeft;
    // Showing another screen, as an incoming call would, hides the canvas and opens the in-game
    // menu.
    phone.display.setCurrent(new Form("Call"));
    phone.waitForState(5);
    // the time the canvas stays off the screen
    Thread.sleep(3000);
    phone.press('5');
    phone.playing();
    // Less than 2000 ms is charged, although the canvas stayed hidden for 3000 ms.
    assertTrue(game.timeLeft > timeLeft - 2000);
  }

  @Test
  public void musicLoopsEffectsPlayOnceAndBacklightStaysOn() {
    phone = Phone.start();
    // Sound 5, the music, plays from the start with loop count 0 (endless) and gain 125.
    Sound music = phone.sound(5);
    assertEquals(Sound.SOUND_PLAYING, music.getState());
    assertEquals(0, music.loops);
    assertEquals(125, music.gain);
    // The backlight is asked for full level 100 once the game runs.
    Phone.waitFor("the backlight", () -> DeviceControl.lights == 100);
    phone.press('5');
    phone.waitForState(2);
    assertEquals(Sound.SOUND_PLAYING, music.getState());

    // maxLevel 0 opens slot 0; music plays in the viewer, and leaving the viewer stops it and
    // plays sound 3 once.
    phone.game.maxLevel = 0;
    phone.choose("Gallery: X-Mas");
    phone.waitForState(7);
    phone.press('5');
    phone.waitForState(11);
    Phone.waitFor("the music", () -> music.getState() == Sound.SOUND_PLAYING);
    phone.press('5');
    phone.waitForState(7);
    Sound effect = phone.sound(3);
    assertEquals(Sound.SOUND_PLAYING, effect.getState());
    assertEquals(1, effect.loops);
    assertTrue(music.getState() != Sound.SOUND_PLAYING);

    // With effects off, key 8 stops the playing effect and does not start sound 6.
    phone.app.sfxOn = false;
    phone.press('8');
    Phone.waitFor("the effect stopped", () -> effect.getState() != Sound.SOUND_PLAYING);
    assertTrue(phone.sound(6).getState() != Sound.SOUND_PLAYING);
  }

  /** Waits for the gallery strip to stop on the slot. */
  private void atRest(int slot) {
    // The strip is at rest only when the slot is reached and both slide counters are back to 0, so
    // the next key starts from a still strip.
    Phone.waitFor("slot " + slot, () -> phone.gameInt("currentSlot") == slot && phone.gameInt("slideFrames") == 0
        && phone.gameInt("lastSlide") == 0);
  }
}
