/*
 * Runs the application shell around GameScreen: it builds the LCDUI menus and forms, and it stores
 * and restores settings and the saved game in a record store. game.state serves as the current
 * screen id. commandAction dispatches on it rather than on the Displayable, and showScreen moves
 * between states, handling states 2, 3, 10, 13 and 14 here and passing the others to GameScreen
 * modes. The constructor restores state, builds the menus and starts a timer that drives the game;
 * destroyApp saves on exit.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Timer;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class App extends MIDlet implements CommandListener, GameConstants {

  private Display display = Display.getDisplay(this);
  private GameScreen game;

  private List mainMenu;
  private Form optionsForm;
  private Form newGameForm;
  private List levelList;
  private List helpList;
  private Form descriptionForm;
  private Form rulesForm;
  private Form galleryForm;
  private Form controlsForm;

  private Gauge soundGauge;
  private ChoiceGroup musicChoice;
  private ChoiceGroup sfxChoice;
  private ChoiceGroup backlightChoice;

  private Image levelIcon;
  private Image continueIcon;

  /**
   * Runs GameScreen as its task; exitGame cancels it through destroyApp.
   */
  private Timer timer = new Timer();

  /**
   * Taken from the gauge, whose range is 0 to 10. It is persisted as one byte.
   */
  public int soundVolume = 5;
  public boolean musicOn = true;
  public boolean sfxOn = true;
  public boolean backlightOn = true;

  /**
   * The order matters: game must exist before loadSettings writes its fields, and loadMainMenu
   * runs after loadSettings because it reads game.levelIndex and soundVolume.
   */
  public App() {
    try {
      game = new GameScreen(display, this);
      
      loadSettings();
      loadMainMenu();
      
      showScreen(0);
      
      // Starts the game tick at once and repeats it every 65 ms.
      timer.schedule(game, 0, 65);
    } catch (Exception e) {
      exitGame();
    }
  }

  protected void startApp() throws MIDletStateChangeException {
  }

  protected void pauseApp() {
  }

  /**
   * A level still finishing (state 8 or a running endCountdown) is advanced with nextLevel before
   * saving, so the record holds the state after that step. All exceptions are swallowed so that
   * the exit still goes ahead.
   */
  protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    try {
      timer.cancel();
      if (game.state == 8 || game.endCountdown > 0) {
        game.nextLevel();
      }
      game.stopSound();
      saveSettings();
    } catch (Exception e) {}
  }

  /**
   * Any exception in a handler, or in a screen it opens, ends the application.
   */
  public void commandAction(Command command, Displayable displayable) {
    try {
      switch (game.state) {
        case 2: {
          // Labels are compared by reference against the same literals used to create the
          // commands; this matches because Java interns string literals.
          if (command.getLabel() == "Quit") {
            exitGame();
            break;
          }
          // "Continue..." is absent while no game exists, so shift the index past it
          int selectedIndex = mainMenu.getSelectedIndex();
          if (mainMenu.getString(0) != menuLabels[0]) {
            selectedIndex++;
          }
          // For example, with no saved game, selecting the first entry ("New game") gives index 0,
          // which becomes 1 and opens state 13.
          switch (selectedIndex) {
            case 0: showScreen(14); break;
            case 1: showScreen(13); break;
            case 2: showScreen(7); break;
            case 3: showScreen(10); break;
            case 4: showScreen(3); break;
            case 5: showScreen(9); break;
          }
          break;
        }

        case 3:
          if (command.getLabel() == "Back") {
            showScreen(2);
          } else {
            switch (helpList.getSelectedIndex()) {
              case 0: showDescription(); break;
              case 1: showRules(); break;
              case 2: showGallery(); break;
              case 3: showControls(); break;
            }
          }
          break;

        // Options are committed only when Back is pressed. Index 0 of each ChoiceGroup means On.
        case 10:
          if (command.getLabel() == "Back") {
            soundVolume = soundGauge.getValue();
            backlightOn = backlightChoice.getSelectedIndex() == 0;
            if (!backlightOn) {
              // Turning the backlight off takes effect at once.
              DeviceControl.setLights(0, 0);
            }
            musicOn = musicChoice.getSelectedIndex() == 0;
            sfxOn = sfxChoice.getSelectedIndex() == 0;
            showScreen(2);
          }
          break;

        case 13:
          if (command.getLabel() == "Back") {
            showScreen(2);
          } else {
            game.stopSound();
            // Yes clears progress, and state 4 then loads and starts the level from scratch.
            game.resetProgress();
            showScreen(4);
          }
          break;

        case 14:
          if (command.getLabel() == "Back") {
            showScreen(2);
          } else {
            game.stopSound();
            // Choosing the level already in progress keeps its state; any other level replaces
            // levelIndex and is reset first.
            if (levelList.getSelectedIndex() == game.levelIndex) {
              showScreen(5);
            } else {
              game.levelIndex = levelList.getSelectedIndex();
              game.resetLevel();
              showScreen(5);
            }
          }
          break;

        // State 15 is shared by all four help pages, so any command returns to the help list.
        case 15:
          showScreen(3);
          break;
      }
    } catch (Exception e) {
      exitGame();
    }
  }

  /**
   * Goes through destroyApp so the timer stops and settings are saved before the MIDlet is
   * destroyed.
   */
  public void exitGame() {
    try {
      destroyApp(true);
      notifyDestroyed();
    } catch (MIDletStateChangeException e) {}
  }

  /**
   * Each switch first releases images, then completes a pending level transition (state 8), then
   * drops queued input, so the new screen starts without keys pressed on the old one.
   */
  public void showScreen(int state) throws Exception {
    game.releaseImages();

    if (game.state == 8) {
      game.nextLevel();
    }
    game.flushInput();

    switch (state) {
      case 0:
        game.startTitle();
        break;
      case 1:
        game.startSplash();
        break;
      case 2:
        showMainMenu();
        break;
      case 3:
        showHelp();
        break;
      case 4:
        game.loadLevel();
        game.resetLevel();
        game.startPlaying();
        // A game now exists, so "Continue..." must be offered on the main menu.
        addContinueItem();
        break;
      case 5:
        game.loadMenu();
        break;
      case 6:
        // Resumes play without reloading or resetting the level.
        game.startPlaying();
        addContinueItem();
        break;
      case 7:
        game.loadSlideMenu();
        break;
      case 8:
        game.startDropScene();
        break;
      case 9:
        game.startFade();
        break;
      case 10:
        showOptions();
        break;
      case 11:
        game.startPicture();
        break;
      case 12:
        game.startBonus();
        break;
      case 13:
        startNewGame();
        break;
      case 14:
        showLevelSelect();
        break;
    }
  }

  private void loadMainMenu() throws Exception {
    // The resource's images are read in a fixed order: one per menu label, then the help icon,
    // then the level icon. The reads must keep this order.
    DataInputStream stream = new DataInputStream(
      this.getClass().getResourceAsStream("/0"));
    
    mainMenu = new List("Main menu", Choice.IMPLICIT);
    for (int i = -1; ++i < menuLabels.length;) {
      mainMenu.append(menuLabels[i], GameScreen.readImage(stream));
    }
    
    // The Continue icon is kept before the entry may be deleted, so addContinueItem can insert it
    // again later.
    continueIcon = mainMenu.getImage(0);
    // A negative levelIndex means there is no saved game.
    if (game.levelIndex < 0) {
      mainMenu.delete(0);
    }
    
    helpList = new List("Help", Choice.IMPLICIT);
    Image helpIcon = GameScreen.readImage(stream);
    for (int i = -1; ++i < helpTitles.length;) {
      helpList.append(helpTitles[i], helpIcon);
    }

    optionsForm = new Form("Options");
    soundGauge = new Gauge("Sound vol.:", true, 10, soundVolume);
    musicChoice = new ChoiceGroup("Music:", Choice.EXCLUSIVE, onOffOptions, null);
    sfxChoice = new ChoiceGroup("SFx:", Choice.EXCLUSIVE, onOffOptions, null);
    backlightChoice = new ChoiceGroup("Backlight:", Choice.EXCLUSIVE, onOffOptions, null);
    optionsForm.append(musicChoice);
    optionsForm.append(sfxChoice);
    optionsForm.append(soundGauge);
    optionsForm.append(backlightChoice);
    optionsForm.addCommand(new Command("Back", Command.BACK, 1));

    newGameForm = new Form(menuLabels[1]);
    newGameForm.append("Your previous gallery images and winnings will be lost. Are you sure you want to start a new game?");
    levelIcon = GameScreen.readImage(stream);

    // A single Command instance is shared by several screens; commandAction tells them apart by
    // game.state.
    Command selectCommand = new Command("Select", Command.OK, 1);
    Command backCommand = new Command("Back", Command.BACK, 1);
    mainMenu.addCommand(selectCommand);
    mainMenu.addCommand(new Command("Quit", Command.EXIT, 1));
    helpList.addCommand(selectCommand);
    helpList.addCommand(backCommand);
    newGameForm.addCommand(new Command("Yes", Command.OK, 1));
    newGameForm.addCommand(backCommand);

    stream.close();
  }

  private void showMainMenu() {
    // The help forms are dropped here and rebuilt by showHelp each time help opens.
    descriptionForm = null;
    rulesForm = null;
    galleryForm = null;
    controlsForm = null;
    game.state = 2;
    mainMenu.setCommandListener(this);
    display.setCurrent(mainMenu);
    game.playSound(5);
  }

  private void showHelp() {
    descriptionForm = new Form(helpTitles[0]);
    descriptionForm.append(helpTexts[0]);
    rulesForm = new Form(helpTitles[1]);
    rulesForm.append(helpTexts[1]);
    galleryForm = new Form(helpTitles[2]);
    galleryForm.append(helpTexts[2]);
    controlsForm = new Form(helpTitles[3]);
    controlsForm.append(helpTexts[3]);

    Command backCommand = new Command("Back", Command.BACK, 1);
    descriptionForm.addCommand(backCommand);
    rulesForm.addCommand(backCommand);
    galleryForm.addCommand(backCommand);
    controlsForm.addCommand(backCommand);

    game.state = 3;
    helpList.setCommandListener(this);
    display.setCurrent(helpList);
  }

  /**
   * The ChoiceGroups are resynced from the fields each time. The gauge needs no resync because
   * soundVolume changes only from it.
   */
  private void showOptions() {
    game.stopSound();
    musicChoice.setSelectedIndex(musicOn ? 0 : 1, true);
    sfxChoice.setSelectedIndex(sfxOn ? 0 : 1, true);
    backlightChoice.setSelectedIndex(backlightOn ? 0 : 1, true);
    game.state = 10;
    optionsForm.setCommandListener(this);
    display.setCurrent(optionsForm);
  }

  private void loadSettings() {
    RecordStore store = null;
    try {
      // The store is created if absent. Record 1 holds the whole save.
      store = RecordStore.openRecordStore("parameters", true);
      DataInputStream stream = new DataInputStream(new ByteArrayInputStream(
        store.getRecord(1)));

      // Field order must match saveSettings exactly: header bytes and booleans, then five ints,
      // then one entry per dot.
      game.maxLevel = stream.readByte();
      game.bonusUnlocked = stream.readBoolean();
      game.levelIndex = stream.readByte();
      soundVolume = stream.readByte();
      musicOn = stream.readBoolean();
      sfxOn = stream.readBoolean();
      backlightOn = stream.readBoolean();

      // Runs once levelIndex is known and before the per-dot entries. The loop reads as many
      // entries as game.dotStates.length, which must equal the count saveSettings wrote.
      game.loadLevel();
      
      game.timeLeft = stream.readInt();
      game.cursorX = stream.readInt();
      game.cursorY = stream.readInt();
      game.scrollX = stream.readInt();
      game.scrollY = stream.readInt();
      
      game.shotCount = 0;
      // Entries are read in descending index order, the same order saveSettings writes them.
      for (int i = game.dotStates.length; i-- > 0;) {
        game.dotStates[i][0] = stream.readInt();
        game.dotStates[i][1] = stream.readInt();
        game.dotStates[i][3] = stream.readByte();
        byte foundState = stream.readByte();
        // Any negative stored byte becomes -1, and any other value becomes 4; shotCount counts the
        // non-negative ones. For example, stored -1, 0 and 3 give -1, 4 and 4, with shotCount 2.
        game.dotStates[i][2] = foundState < 0 ? -1 : 4;
        game.shotCount = foundState < 0 ? game.shotCount : game.shotCount + 1;
      }
      
      store.closeRecordStore();
      stream.close();
    } catch (Exception e) {
      // Any failure, including no record on first run, marks "no saved game". That hides
      // "Continue..." and lets New game skip confirmation. Fields read before the failure keep
      // their new values. The store is closed here too, if it was opened.
      game.levelIndex = -1;
      try {
        // If openRecordStore failed, store is null and this throws, which the empty catch absorbs.
        store.closeRecordStore();
      } catch (Exception notOpen) {}
    }
  }

  private void saveSettings() {
    try {
      RecordStore store = RecordStore.openRecordStore("parameters", true);

      // Seven single-byte fields, five 4-byte ints, and 10 bytes per dot entry. With six entries
      // that is 7 + 20 + 60 = 87 bytes.
      int settingsSize = 1 + 1 + 1 + 1 + 1 + 1 + 1 + 5 * 4 + game.dotStates.length * (4 + 4 + 1 + 1);
      ByteArrayOutputStream bytesOut = new ByteArrayOutputStream(settingsSize);
      DataOutputStream out = new DataOutputStream(bytesOut);

      // writeByte keeps only the low 8 bits of each int.
      out.writeByte(game.maxLevel);
      out.writeBoolean(game.bonusUnlocked);
      out.writeByte(game.levelIndex);
      out.writeByte(soundVolume);
      out.writeBoolean(musicOn);
      out.writeBoolean(sfxOn);
      out.writeBoolean(backlightOn);
      
      out.writeInt(game.timeLeft);
      out.writeInt(game.cursorX);
      out.writeInt(game.cursorY);
      out.writeInt(game.scrollX);
      out.writeInt(game.scrollY);
      
      for (int i = game.dotStates.length; i-- > 0;) {
        out.writeInt(game.dotStates[i][0]);
        out.writeInt(game.dotStates[i][1]);
        out.writeByte(game.dotStates[i][3]);
        out.writeByte(game.dotStates[i][2]);
      }

      // The first save adds the record, which receives id 1 in a new store; later saves overwrite
      // record 1, which loadSettings reads.
      if (store.getNumRecords() == 0) {
        store.addRecord(bytesOut.toByteArray(), 0, settingsSize);
      } else {
        store.setRecord(1, bytesOut.toByteArray(), 0, settingsSize);
      }
      
      bytesOut.close();
      out.close();
      store.closeRecordStore();
    } catch (Exception e) {
    }
  }

  private void startNewGame() throws Exception {
    // Without a saved game there is nothing to lose, so play starts without asking.
    if (game.levelIndex < 0) {
      game.resetProgress();
      showScreen(4);
    } else {
      game.state = 13;
      newGameForm.setCommandListener(this);
      display.setCurrent(newGameForm);
    }
  }

  private void showLevelSelect() {
    levelList = null;
    levelList = new List("Choose level", Choice.IMPLICIT);
    levelList.addCommand(new Command("Select", Command.OK, 1));
    levelList.addCommand(new Command("Back", Command.BACK, 1));
    // Offers two levels beyond maxLevel, capped at five. With maxLevel 2 there are 4 entries; with
    // maxLevel 4 or 5 there are 5.
    int availableLevels = Math.min(game.maxLevel + 2, 5);
    
    for (int i = 0; i < availableLevels; ++i) {
      levelList.append("Level " + (i + 1), levelIcon);
    }
    
    // levelIndex must lie within 0 to availableLevels - 1, or List.setSelectedIndex throws. This
    // screen is reached only through "Continue...", which exists only when levelIndex is not
    // negative.
    levelList.setSelectedIndex(game.levelIndex, true);
    game.state = 14;
    levelList.setCommandListener(this);
    display.setCurrent(levelList);
  }

  private void addContinueItem() {
    // The check stops a second "Continue..." entry from being inserted when play starts again.
    if (mainMenu.getString(0) != menuLabels[0]) {
      mainMenu.insert(0, menuLabels[0], continueIcon);
    }
  }

  private void showDescription() {
    game.state = 15;
    descriptionForm.setCommandListener(this);
    display.setCurrent(descriptionForm);
  }

  private void showRules() {
    game.state = 15;
    rulesForm.setCommandListener(this);
    display.setCurrent(rulesForm);
  }

  private void showGallery() {
    game.state = 15;
    galleryForm.setCommandListener(this);
    display.setCurrent(galleryForm);
  }

  private void showControls() {
    game.state = 15;
    controlsForm.setCommandListener(this);
    display.setCurrent(controlsForm);
  }
}
