/**
 * Holds shared constant tables that App reaches by implementing this interface: menu and help
 * strings, plus integer tables of coordinates and sizes. The positions of the strings are
 * significant, because App maps list indices and selected indices directly onto them.
 */
public interface GameConstants {

  /**
   * Index order matches the main-menu cases in App.commandAction. App detects the "Continue..."
   * entry by reference identity with element 0.
   */
  String[] menuLabels = {"Continue...", "New game", "Gallery: X-Mas", "Options", "Help", "Info"};
  /**
   * App treats selected index 0 as on and index 1 as off.
   */
  String[] onOffOptions = {"On", "Off"};
  /**
   * Each title pairs with the helpTexts entry at the same index, and the order matches the
   * help-list cases in App.
   */
  String[] helpTitles = {"Description", "Rules", "Gallery", "Controls"};
  String[] helpTexts = {
    "The objective of X-Find is to find the differences between the original picture on top and the manipulated version below. " +
    "Each game in the X-Find series includes five saucy photos from one particular model, and you can always download and install X-Find with new girls.\n\n" +
    "We hope that you enjoy X-Find! Many hot models are waiting for you!\n\n" +
    "games.example",
    "Each of the five levels of X-Find needs to be completed within a certain time. After you successfully pass each level, the image of the sexy girl will be opened.\n\n" +
    "You should compare the two images in the upper and lower parts of the screen and find the differences between them. There are six differences in each pair of pictures. " +
    "Subsequent levels become more difficult and you have less time to solve them.\n\n" +
    "Place the cursor over the difference in the lower image and select it using the button \u201cSelect\u201d. If you are right, it is marked with a red circle in the image and by a green mark in difference bar. " +
    "If you're wrong, the cursor signals with a red and it reduces the amount of time to solve the level.",
    "All the sexy poses of the model are available in the gallery. When you pass a new level, you can open a new pose in the gallery. You can also move around the girl within the screen. " +
    "All the poses you open are saved and you can see them anytime and show them to your friends.\n\n" +
    "All information about the current game state is saved on exit. You can always continue playing from the same place that you left in your last session.",
    "Use your joystick or the following keys to navigate through X-Find:\n\n" +
    "4 - Left\n" +
    "6 - Right\n" +
    "2 - Up\n" +
    "8 - Down\n" +
    "5 or Left soft key - Select\n" +
    "Right soft key - Menu\n" +
    "1 - Previous image in gallery\n" +
    "3 - Next image in gallery\n" +
    "* - Gallery\n" +
    "# - Immediate game exit\n" +
    "0 - Mute"
  };

  /**
   * Each row's first value equals the previous row's first plus its second, for example 39 + 39 =
   * 78, so the spans lie end to end up to 168 + 19 = 187.
   */
  int[][] menuLabelSpans = {{39, 39}, {78, 44}, {122, 13}, {135, 33}, {168, 19}};
  /**
   * Each row has four values; the first two rows end at 0 + 52 = 52 and 53 + 35 = 88, and the next
   * rows start at 53 and 88.
   */
  int[][] statusRects = {{0, 19, 52, 9}, {53, 14, 35, 9}, {88, 25, 42, 9}};
  /**
   * The second row starts at 0 + 23 = 23, where the first ends.
   */
  int[][] slotLabelRects = {{0, 44, 23, 6}, {23, 44, 16, 6}};
  int[] panelOverlayPolygon = {29, 67, 67, 79, 79, 16, 16, 29, 1, 1, 10, 10, 16, 16, 10, 10};
}
