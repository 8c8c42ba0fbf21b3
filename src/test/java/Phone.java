import com.nokia.mid.sound.Sound;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * The game as a player meets it: App started by MicroEmulator headless, keys on the game's
 * canvas, commands on the list and form screens, frames painted by the game's own timer.
 */
class Phone {

  static final int LEFT_SOFT = -6;
  static final int RIGHT_SOFT = -7;

  final App app;
  final GameScreen game;
  final Display display;

  private Phone() {
    app = (App) MIDletBridge.getCurrentMIDlet();
    game = (GameScreen) get(app, "game");
    display = Display.getDisplay(app);
  }

  /** Starts App in a new emulator, with an empty record store. */
  static Phone start() {
    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "App"});
    return new Phone();
  }

  /** Starts App again in the same emulator, as the next start on the phone. */
  Phone restart() {
    ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    return new Phone();
  }

  /** Starts App and skips the title with a key, up to the main menu. */
  static Phone atMainMenu() {
    Phone phone = start();
    phone.press('5');
    phone.waitForState(2);
    return phone;
  }

  static Object get(Object owner, String name) {
    try {
      Field field = owner.getClass().getDeclaredField(name);
      field.setAccessible(true);
      return field.get(owner);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  int gameInt(String name) {
    return (Integer) get(game, name);
  }

  Sound sound(int index) {
    return ((Sound[]) get(game, "sounds"))[index];
  }

  static void waitFor(String what, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      Thread.yield();
    }
  }

  void waitForState(int state) {
    waitFor("state " + state + " (is " + game.state + ")", () -> game.state == state);
  }

  /** Waits for the game's canvas to be shown and to take keys again after a screen change. */
  GameCanvas canvas() {
    waitFor("the canvas", () -> display.getCurrent() instanceof GameCanvas && !(Boolean) get(game, "ignoreInput"));
    return (GameCanvas) display.getCurrent();
  }

  /** Runs the action on the phone's event thread, as keys, commands and frames are, and waits for it. */
  void serially(Runnable action) {
    AtomicBoolean done = new AtomicBoolean();
    display.callSerially(() -> {
      action.run();
      done.set(true);
    });
    waitFor("the event thread", done::get);
  }

  /** Presses and releases the key, and waits for the game to read it. */
  void press(int key) {
    GameCanvas canvas = canvas();
    serially(() -> {
      canvas.keyPressed(key);
      canvas.keyReleased(key);
    });
    waitFor("the key read", () -> gameInt("queueTail") == gameInt("queueHead") || MIDletBridge.getCurrentMIDlet() != app);
  }

  /** Holds the key until the condition holds, the game repeating it once a frame. */
  void hold(int key, BooleanSupplier until) {
    GameCanvas canvas = canvas();
    serially(() -> canvas.keyPressed(key));
    waitFor("the held key's effect", until);
    serially(() -> canvas.keyReleased(key));
  }

  /** Waits for the list or form screen of that title. */
  Displayable screen(String title) {
    waitFor(title, () -> display.getCurrent() != null && title.equals(display.getCurrent().getTitle()));
    return display.getCurrent();
  }

  /** Picks an item of the current list screen by its label. */
  void choose(String label) {
    waitFor("an item " + label, () -> display.getCurrent() instanceof List && index((List) display.getCurrent(), label) >= 0);
    List list = (List) display.getCurrent();
    list.setSelectedIndex(index(list, label), true);
    command("Select");
  }

  private static int index(List list, String label) {
    for (int i = list.size(); i-- > 0;) {
      if (list.getString(i).equals(label)) {
        return i;
      }
    }
    return -1;
  }

  /** Gives the current screen's command of that label to App, as the phone does. */
  void command(String label) {
    waitFor("a command " + label, () -> command(display.getCurrent(), label) != null);
    Displayable screen = display.getCurrent();
    serially(() -> app.commandAction(command(screen, label), screen));
  }

  private static Command command(Displayable screen, String label) {
    try {
      Method commands = Displayable.class.getDeclaredMethod("getCommands");
      commands.setAccessible(true);
      for (Object command : (Vector<?>) commands.invoke(screen)) {
        if (((Command) command).getLabel().equals(label)) {
          return (Command) command;
        }
      }
      return null;
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /** Starts level 1 from the main menu and waits for its opening zoom to end. */
  void newGame() {
    choose("New game");
    playing();
  }

  /** Waits for a frame of play after the opening zoom. */
  void playing() {
    waitFor("play after the zoom", () -> game.state == 4 && gameInt("zoomFrames") == 0);
    Object tick = get(game, "lastTickTime");
    waitFor("a frame of play", () -> !tick.equals(get(game, "lastTickTime")));
  }

  /** Puts the cursor over difference i, as the d-pad would. */
  void aim(int i) {
    int[] dot = ((int[][]) get(game, "dotPositions"))[i];
    int x = dot[0] + 7 - 9;
    int y = dot[1] + 7 - 8;
    serially(() -> {
      game.scrollX = Math.max(0, x - 29);
      game.scrollY = Math.max(0, y - 45);
      game.cursorX = x - game.scrollX;
      game.cursorY = y - game.scrollY;
    });
  }

  void find(int i) {
    int shots = game.shotCount;
    aim(i);
    press('5');
    waitFor("difference " + i + " found", () -> game.shotCount == shots + 1);
  }

  /** Finds all six differences and waits for the level-complete panel. */
  void win() {
    playing();
    for (int i = 0; i < 6; i++) {
      find(i);
    }
    waitFor("the panel landed", () -> game.state == 8 && gameInt("dropOffset") == 0);
  }

  /** From play or the in-game menu to the main menu, by the right soft key. */
  void mainMenu() {
    if (game.state == 4) {
      playing();
      press(RIGHT_SOFT);
      waitForState(5);
    }
    press(RIGHT_SOFT);
    waitFor("item 2", () -> gameInt("selected") == 2);
    press(RIGHT_SOFT);
    waitForState(2);
  }

  void quit() {
    app.exitGame();
  }
}
