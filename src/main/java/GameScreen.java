/*
 * Runs the screens of a small spot-the-difference game on a 96x65 canvas. The timer callback run
 * only asks for repaints. Each paint reads key events that onKey left in a ring buffer, then calls
 * the draw method for the current state, which handles those events, steps its frame counters and
 * draws. The public start and load methods read images from resource streams of length-prefixed
 * chunks, set state and show the canvas; screen changes go through app.showScreen. In play, the
 * player moves a cursor over one of two copies of a level picture, and fire marks a nearby patch
 * that differs, while a millisecond clock runs down.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game logic runs inside paint; run does nothing but ask the canvas for a repaint.
 */
public class GameScreen extends TimerTask implements GameConstants
{
  private GameCanvas canvas;
  private Display display;
  private App app;
  // low byte of a queued input event: which key
  private static final int SHARP = 0x00;
  private static final int STAR = 0x01;
  private static final int DPAD_LEFT = 0x02;
  private static final int DPAD_UP = 0x03;
  private static final int DPAD_RIGHT = 0x04;
  private static final int DPAD_DOWN = 0x05;
  private static final int FIRE = 0x06;
  private static final int RIGHT_SOFT = 0x07;
  private static final int NUM_1 = 0x08;
  private static final int NUM_3 = 0x09;
  private static final int NUM_0 = 0x0a;
  private static final int OTHER_KEY = 0x0b;
  // high bits of a queued input event: first press, repeat or release
  static final int EVENT_PRESSED = 0x010000;
  /**
   * onKey stores a key code ORed with the metadata it is given. Handlers match whole words such as
   * EVENT_PRESSED | FIRE, so a word with any other bit set matches none of those cases.
   */
  private static final int EVENT_REPEATED = 0x020000;
  static final int EVENT_RELEASED = 0x040000;
  /**
   * loadResources skips chunks 0 to 7 of this resource and reads the rest in a fixed order, so the
   * order of its read calls must follow the chunk order.
   */
  private static final String RES_SHARED = "/0";
  /**
   * Chunks of this resource as read here: 0 drop panel, 1 board, 2 overlay, 3 digits, 4 slide
   * panel, 5 slot strip, 6 picture background, 7 bonus image, 8 title, 9 fade image, 10 splash
   * image.
   */
  private static final String RES_SCREENS = "/1";
  /**
   * paint and run have no case for STATE_APP_MENU or STATE_RESUME; those values are only passed to
   * app.showScreen.
   */
  private static final int STATE_TITLE = 0;
  private static final int STATE_SPLASH = 1;
  private static final int STATE_APP_MENU = 2;
  private static final int STATE_GAME = 4;
  private static final int STATE_GAME_MENU = 5;
  private static final int STATE_RESUME = 6;
  private static final int STATE_SLIDE_MENU = 7;
  private static final int STATE_DROP_ANIM = 8;
  private static final int STATE_FADE = 9;
  private static final int STATE_PICTURE = 11;
  private static final int STATE_BONUS = 12;
  /**
   * Indexed by levelIndex in loadLevel and by the picture page in loadLevelImage; both read the
   * same layout from the start of the stream.
   */
  private static final String[] levelResources =
  {
    "/3", "/4", "/5", "/6", "/7", "/8", "/9"
  };
  /**
   * Top-left corners of the two 47x61 board views. The left one shows the unchanged copy and the
   * right one shows the copy with the patches, and the cursor is drawn only over the right one.
   */
  private static final int[][] framePositions =
  {
    { 0, 0},
    {49, 0}
  };
  /**
   * Screen spots of the in-game menu buttons, indexed by selected. menuOrder gives, for each spot,
   * the 16 px column of buttonImage that loadMenu draws there.
   */
  private static final int[][] menuPositions =
  {
    {19, 38},
    {40, 38},
    {61, 38}
  };
  private static final int[] menuOrder =
  {
    1, 0, 2
  };
  /**
   * Columns of buttonImage that startDropScene draws at the two optionPositions spots; toggleIndex
   * picks the spot.
   */
  private static final int[] buttonOrder =
  {
    0, 3
  };
  private static final int[][] optionPositions =
  {
    {19, 19},
    {61, 19}
  };

  /**
   * drawSplash fades the first and last 3 of these frames through gaugeLevel(46, t, 3).
   */
  private final static int SPLASH_FRAMES = 46;
  /**
   * paint clears this flag. If the last paint has already run, the next tick repaints again; if it
   * has not, that tick skips the request and only clears the flag.
   */
  private boolean repaintToggle = false;
  /**
   * drawGame subtracts the milliseconds since this time from timeLeft on each frame. Resetting it
   * before play starts and when the zoom ends keeps menu and intro time off the clock.
   */
  private long lastTickTime;
  private int repeatCount = 0;
  private Image bgImage;
  private Image levelImage;
  /**
   * After a page change drawPicture draws one frame with no picture, sets this flag, and calls
   * loadLevelImage on the next frame. The screen is therefore cleared before the slow load.
   */
  private boolean blankFrameDrawn = true;
  private int imageWidth;
  private int imageHeight;
  /**
   * State of nextRandom. It is static, so every instance continues one sequence.
   */
  private static int randomTime = 1;
  private Image selectBarImage;
  private Image fadeImage;
  private Image arrowImage;
  /**
   * Star frames of 7x5 ARGB 4444 pixels stored one after another; frame n starts at n*35.
   */
  private short[] particleData;
  private Image dropImage;
  private Image slidePanelImage;
  /**
   * Three piece pictures with rows 21 pixels wide; dotStates[i][3] picks one for each found patch.
   */
  private short[][] pieceFrames = new short[3][];
  private Image overlayImage;
  private Image digitImage;
  private Image boardImage;
  private Image barLeftImage;
  private Image barRightImage;
  private Image tickImage;
  private Image labelImage;
  private Image buttonImage;
  /**
   * Both copies are made from the same picture bytes. loadLevel paints the patches into copy 1,
   * and drawMarks paints found pieces into it for good.
   */
  private Image[] boardFrames = new Image[2];
  /**
   * 18x16 ARGB 4444 pixels. missCursorPixels has the same size and is cross-faded over them while
   * a penalty shows.
   */
  private short[] cursorPixels;
  private short[] missCursorPixels;
  private Image levelSheet;
  private Image titleImage;
  private Image splashImage;
  private Sound[] sounds;
  private Sound currentSound;
  /**
   * onKey writes at queueHead and advances it. Each draw method reads from queueTail up to
   * queueHead, advancing queueTail as it consumes. The queue is empty when the two indexes are
   * equal.
   */
  private int[] eventQueue = new int[10];
  private int queueHead = 0;
  private int queueTail = 0;
  public int shotCount;
  /**
   * In milliseconds. timeLeft == maxTime means the level has not started, 0 means time ran out,
   * and anything between means a game in progress.
   */
  public int timeLeft = 0;
  public int state;
  /**
   * startPlaying sets -1, meaning idle. findNearestDot sets 15 when the last patch is found, and
   * drawGame counts it down and opens the drop scene at 0.
   */
  public int endCountdown;
  public int returnState;
  /**
   * Frame counter for the title, splash and fade screens, decremented once per frame.
   */
  private int fadeTimer;
  /**
   * resetLevel sets 32. While it is above 0, drawGame discards input, the clock stands still and
   * the board is drawn zoomed out.
   */
  private int zoomFrames;
  public boolean bonusUnlocked;
  public int levelIndex = -1;
  /**
   * Highest finished level, -1 for none. Slide menu slots 0..maxLevel can be opened, and 5 stands
   * for the bonus.
   */
  public int maxLevel = -1;
  private int bounceTimer;
  private int dropOffset;
  private int menuSlide;
  /**
   * drawSelectionFrame moves this by 0x111111 on every call, so frame colours cycle from frame to
   * frame.
   */
  private static int colorSeed = -1;
  /**
   * -1 means no request. Otherwise loadMenu uses it as the menu item to select and then resets it.
   */
  private int pendingSelection = -1;
  private int selected;
  private int previousSelected;
  private int toggleIndex;
  private int waveFrame;
  /**
   * While above 0, drawGame leaves key events queued and drawHud flashes the part of the bar that
   * the penalty will remove. Reaching 0 moves penaltyTime into pendingPenalty.
   */
  private int penaltyTimer;
  private int pendingPenalty;
  /**
   * Frames left in which the cursor is fully shown; startFlash sets 46. At 0 drawCursor caps the
   * alpha of every pixel at 0, so the cursor disappears until the next press.
   */
  private int cursorFlash;
  private int penaltyFlash;
  /**
   * Set to 16 when the zoom ends; drawCursor blinks the cursor while it counts down.
   */
  private int cursorBlink;
  /**
   * Selected slide menu slot. savedSlot keeps the slot that loadSlideMenu reopens on.
   */
  private int currentSlot = 0;
  private int savedSlot = 0;
  private int pageIndex = 0;
  /**
   * 0 while the slot strip has focus and 1 while the back button in the lower right has it.
   */
  private int slotPanel = 0;
  private int previousSlot = 0;
  /**
   * Frames left of a 4-frame strip slide. lastSlide holds its value from the last drawn frame, so
   * fire is only accepted once a still frame has been drawn.
   */
  private int slideFrames;
  private int lastSlide;
  /**
   * A 16-frame cycle in drawPicture; arrows are drawn while it is between 1 and 7.
   */
  private int flashTimer;
  private int panX = 0;
  private int panY = 0;
  // empty until a level loads, so the settings can be saved before any level is played
  public int[][] dotStates = new int[0][4];
  /**
   * Top-left corners of the 15x15 patches in board coordinates. In dotStates, [0] and [1] place
   * the drawn piece, [2] is -1 while the patch is unfound, 4..1 while its piece is drawn and 0
   * when done, and [3] is the piece variant.
   */
  private int[][] dotPositions;
  private int maxTime;
  private int penaltyTime;
  public int cursorX = 0;
  public int cursorY = 0;
  public int scrollX = 0;
  public int scrollY = 0;
  /**
   * Each star is {x, y, life}. It is drawn while life is below 16, and it moves to a new random
   * place after reaching 0.
   */
  private int[][] starParticles = new int[16][3];
  /**
   * flushInput sets this. onKey drops keys while it is set, and paint clears it only after a whole
   * frame that began with it set.
   */
  private boolean ignoreInput = true;

  /**
   * Loads the shared resources at once, so a missing or short resource makes construction throw.
   */
  public GameScreen(Display display, App app) throws Exception
  {
    this.display = display;
    this.app = app;
    canvas = new GameCanvas(this);
    loadResources();
  }

  public final void run()
  {
    // Called on every tick, so the backlight stays on for as long as the setting is on.
    if (app.backlightOn)
    {
      DeviceControl.setLights(0, 100);
    }
    switch (state)
    {
      case STATE_TITLE:
      case STATE_SPLASH:
      case STATE_GAME:
      case STATE_GAME_MENU:
      case STATE_SLIDE_MENU:
      case STATE_DROP_ANIM:
      case STATE_FADE:
      case STATE_PICTURE:
      case STATE_BONUS:
        // repaint on every second tick
        if (!repaintToggle)
        {
          canvas.repaint();
          repaintToggle = true;
        }
        else
        {
          repaintToggle = false;
        }
        break;
    }
  }

  /**
   * Called once per paint after the handlers have drained the queue, so queueTail - 1 is then the
   * newest event. While that event is a press or a repeat, meaning no release has come, the key
   * counts as held and one repeat word is queued for the next frame.
   */
  private void repeatLastEvent()
  {
    int lastEvent = queueTail == 0 ? eventQueue.length - 1 : queueTail - 1;
    if ((eventQueue[lastEvent] & EVENT_PRESSED) > 0 || (eventQueue[lastEvent] & EVENT_REPEATED) > 0)
    {
      // Keeps only the key code from the low byte and marks the new word as a repeat.
      eventQueue[queueHead] = (eventQueue[lastEvent] & 0xFF) | EVENT_REPEATED;
      queueHead = (queueHead + 1) % eventQueue.length;
      // After a fresh press repeatCount drops to 0, and each repeat raises it by one up to 255.
      // Code that steps by "repeatCount > 0 ? 3 : 0" therefore moves 0 on the first repeat after a
      // press and 3 on every later repeat.
      repeatCount = (eventQueue[lastEvent] & EVENT_PRESSED) > 0 ? 0 : ++repeatCount > 255 ? 255 : repeatCount;
    }
  }

  /**
   * Scans the pending events without consuming them, except in two cases. Sharp exits the game,
   * and true makes paint skip drawing. NUM_0 toggles sound.
   */
  private boolean handleSystemEvents()
  {
    for (int eventIdx = queueTail; queueHead != eventIdx; eventIdx++, eventIdx %= eventQueue.length)
    {
      switch (eventQueue[eventIdx])
      {
        case EVENT_PRESSED | SHARP:
          app.exitGame();
          return true;
        case EVENT_PRESSED | NUM_0:
          // If either sound setting is on, both go off; if both are off, both come on. Example:
          // music on and effects off gives both off.
          app.musicOn = app.sfxOn = ! (app.musicOn || app.sfxOn);
          stopSound();
          if ((state == STATE_PICTURE || state == STATE_FADE || state == STATE_TITLE || state == STATE_SPLASH || state == STATE_BONUS) && app.musicOn)
          {
            playSound(5);
          }
          // Moves queueTail past this event, which also drops every unread event before it.
          queueTail = (eventIdx + 1) % eventQueue.length;
          break;
      }
    }
    return false;
  }

  /**
   * Any Throwable from event handling or drawing ends the game through app.exitGame.
   */
  public final void paint(Graphics g)
  {
    repaintToggle = false;
    try
    {
      if (handleSystemEvents())
      {
        return;
      }
      // Read before drawing, so a key that arrives during the first frame after flushInput is
      // still dropped.
      boolean ready = ignoreInput;
      switch (state)
      {
        case STATE_TITLE:
          drawTitle(g);
          break;
        case STATE_SPLASH:
          drawSplash(g);
          break;
        case STATE_GAME:
          drawGame(g);
          break;
        case STATE_GAME_MENU:
          drawGameMenu(g);
          break;
        case STATE_SLIDE_MENU:
          drawSlideMenu(g);
          break;
        case STATE_DROP_ANIM:
          drawDropScene(g);
          break;
        case STATE_FADE:
          drawFadeTransition(g);
          break;
        case STATE_PICTURE:
          drawPicture(g);
          break;
        case STATE_BONUS:
          drawBonus(g);
          break;
      }
      // Runs after the handler, so a held key's repeat is handled on the next frame.
      repeatLastEvent();
      if (ready)
      {
        ignoreInput = false;
      }
    }
    catch (Throwable t)
    {
      app.exitGame();
    }
  }

  /**
   * Any press stops the music and returns to the slide menu; otherwise it draws the bonus picture
   * with twinkling stars.
   */
  private void drawBonus(Graphics g) throws Exception
  {
    for (; queueHead != queueTail; queueTail = ++queueTail % eventQueue.length)
    {
      if ((eventQueue[queueTail] & EVENT_PRESSED) > 0) 
      {
        stopSound();
        app.showScreen(STATE_SLIDE_MENU);
        return;
      }
    }
    g.drawImage(levelImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
    setClipRect(g, 0, 0, 96, 65);
    drawStars(dg);
  }

  /**
   * fadeTimer starts at 30. While it is above 0 the title shows on white. It then counts down to
   * -8 while the fade image comes in from white, and it stays at -8 from then on.
   */
  private void drawFadeTransition(Graphics g) throws Exception
  {
    for (; queueHead != queueTail; queueTail = ++queueTail % eventQueue.length)
    {
      if ((eventQueue[queueTail] & EVENT_PRESSED) > 0) 
      {
        app.showScreen(STATE_APP_MENU);
        return;
      }
    }
    if (--fadeTimer < -8)
    {
      fadeTimer = -8;
    }
    setClipRect(g, 0, 0, 96, 65);
    int alpha = 0;
    if (fadeTimer > 0)
    {
      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, 96, 65);     
      g.drawImage(titleImage, 48, 32, Graphics.VCENTER | Graphics.HCENTER);
      // gaugeLevel rises over the first 7 frames and falls over the last 7, so the white cover is
      // full at both ends. Example: fadeTimer 28 gives 15*2/7 = 4, an alpha of 11.
      alpha = 15 - gaugeLevel(30, fadeTimer, 7);
    }
    else
    {
      g.drawImage(fadeImage, 48, 32, Graphics.VCENTER | Graphics.HCENTER);
      // Example: fadeTimer -4 gives 15 - 60/8 = 8; at -8 the cover is gone.
      alpha = 15 - (15 * - fadeTimer / 8);
    }
    // Puts the 0..15 level into both nibbles of the alpha byte. Example: 8 gives 0x88FFFFFF.
    fillScreen(DirectUtils.getDirectGraphics(g), alpha << 28 | alpha << 24 | 0xFFFFFF);
  }

  /**
   * The panel rises from below the screen over 10 frames. Left and right switch between the two
   * options, and fire leaves by the chosen one.
   */
  private void drawDropScene(Graphics g) throws Exception
  {
    for (; queueHead != queueTail; queueTail = ++queueTail % eventQueue.length)
    {
      // A press while the panel is still moving only makes it land at once, and that event is
      // consumed.
      if (dropOffset > 0 && (eventQueue[queueTail] & EVENT_PRESSED) > 0)
      {
        dropOffset = 0;
        continue;
      }  
      switch (eventQueue[queueTail])
      {
        case EVENT_PRESSED | DPAD_LEFT:
        case EVENT_PRESSED | DPAD_RIGHT:
          playSound(6);
          toggleIndex = toggleIndex == 0 ? 1 : 0;
          continue;
        case EVENT_PRESSED | FIRE:
          playSound(3);
          // Option 0 opens the slide menu. Option 1 plays the next level, or goes to the app menu
          // after level index 4, where startDropScene draws a different button.
          if (toggleIndex == 0)
          {
            app.showScreen(STATE_SLIDE_MENU);
          }
          else if (levelIndex == 4)
          {
            app.showScreen(STATE_APP_MENU);
          }
          else
          {
            app.showScreen(STATE_GAME);
          }
          return;
      }
    }
    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
    setClipRect(g, 0, 0, 96, 65);
    // Example: dropOffset 5 gives y 32. It drops by one each frame, and the overlay, stars and
    // frame are drawn only at 0.
    int dropY = 65 * dropOffset / 10;
    dropOffset = dropOffset > 0 ? dropOffset - 1 : 0;
    g.drawImage(dropImage, 0, dropY, Graphics.TOP | Graphics.LEFT);
    // pulse the dimming overlay once the panel has landed
    bounceTimer += bounceTimer > 0 ? -1 : 3;
    if (dropY == 0)
    {
      int clr = 4 - bounceTimer;
      // bounceTimer cycles 3, 2, 1, 0, which gives val 3, 7, 3, 0, a pulse of the black overlay's
      // alpha.
      int val = clr < 2 ? 7 * clr / 2 : bounceTimer < 2 ? 7 * bounceTimer / 2 : 7;
      // The same array holds x values from index 0 and y values from index 8, eight points each.
      dg.fillPolygon(panelOverlayPolygon, 0, panelOverlayPolygon, 8, 8, val << 28 | val << 24 | 0);
      drawStars(dg);
      drawSelectionFrame(dg, optionPositions[toggleIndex][0] - 1, optionPositions[toggleIndex][1] - 1, 16, 14);
    }
  }

  /**
   * Left and right move between slots during a 4-frame slide, and up and down move focus between
   * the strip and the back button. Fire opens an unlocked slot. Star and right soft go back to
   * returnState.
   */
  private void drawSlideMenu(Graphics g) throws Exception
  {
    // The bonus slot 5 can be reached only when it is unlocked.
    int lastSlot = bonusUnlocked ? 5 : 4;
    for (; queueHead != queueTail; queueTail = ++queueTail % eventQueue.length)
    {
      // Events that arrive during a slide are consumed and dropped.
      if (slideFrames > 0)
      {
        continue;
      }
      switch (eventQueue[queueTail])
      {
        case EVENT_PRESSED | DPAD_LEFT:
        case EVENT_REPEATED | DPAD_LEFT:
          if (slotPanel == 0 && currentSlot > 0)
          {
            previousSlot = currentSlot--;  
            slideFrames = 4;
          }
          continue;
        case EVENT_PRESSED | DPAD_RIGHT:
        case EVENT_REPEATED | DPAD_RIGHT:
          if (slotPanel == 0 && currentSlot < lastSlot)
          {
            previousSlot = currentSlot++;  
            slideFrames = 4;
          }
          continue;
        case EVENT_PRESSED | DPAD_UP:
          if (slotPanel != 0)
          {
            playSound(6);
            slotPanel = 0;
          }
          continue;
        case EVENT_PRESSED | DPAD_DOWN:
          if (slotPanel != 1)
          {
            playSound(6);
            slotPanel = 1;
          }
          continue;
        case EVENT_PRESSED | FIRE:
          // Slots above maxLevel are locked and ignore fire. Slot 5 opens the bonus and the others
          // open the level picture.
          if (slotPanel == 0 && currentSlot <= maxLevel && slideFrames == lastSlide)
          {
            playSound(3);
            if (currentSlot == 5)
            {
              app.showScreen(STATE_BONUS);
            }
            else
            {
              app.showScreen(STATE_PICTURE);
            }
            return;
          }
          else if (slotPanel == 1)
          {
            playSound(3);
            app.showScreen(returnState);
            return;
          }
          break;
        case EVENT_PRESSED | STAR:
        case EVENT_PRESSED | RIGHT_SOFT:
          playSound(3);
          app.showScreen(returnState);
          return;
      }
    }
    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
    setClipRect(g, 0, 0, 96, 65);
    dg.drawImage(slidePanelImage, 0, 0, Graphics.TOP | Graphics.LEFT, 0);
    // Slots are 37 px apart, so the strip starts one slot away and catches up. Example: moving
    // right at slideFrames 4 gives 37, then 27, 18, 9 and 0.
    int slideDir = currentSlot < previousSlot ? - slideFrames * 37 / 4 : slideFrames * 37 / 4;
    // Slot k sits at x (k+1)*37 in the strip image. With -8 it lands at x 29 when still, under the
    // selection frame.
    slideDir -= 8;
    if (bonusUnlocked)
    {
      setClipRect(g, 3, 16, 90, 23);
      g.drawImage(selectBarImage, slideDir - currentSlot * 37, 16, Graphics.TOP | Graphics.LEFT);
    }
    else
    {
      // Screen x where the strip's cell for slot 5 would begin. From there on the strip is drawn
      // one cell further left, so the next cell of the image shows in that place. Example:
      // currentSlot 4 at rest gives 66.
      int mask = slideDir - (currentSlot - 5 - 1) * 37;
      if (mask > 93) mask = 93;
      setClipRect(g, 3, 16, mask - 3, 23);
      g.drawImage(selectBarImage, slideDir - currentSlot * 37, 16, Graphics.TOP | Graphics.LEFT);
      setClipRect(g, mask, 16, 93 - mask, 23);
      g.drawImage(selectBarImage, slideDir - (currentSlot + 1) * 37, 16, Graphics.TOP | Graphics.LEFT);
    }
    // The two labels are 7 px rows that roll vertically. Locked slots use label 0 and open ones
    // label 1.
    int idx = 7 * slideFrames / 4;
    int j1 = currentSlot > maxLevel ? 0 : 1;
    int j2 = previousSlot > maxLevel ? 0 : 1;
    // Moving right reverses the roll and swaps the labels with XOR, so the new label rises from
    // below. Moving left, it comes down from above.
    if (previousSlot < currentSlot)
    {
      idx = 7 - idx;
      j1 ^= j2;
      j2 ^= j1;
      j1 ^= j2;
    }
    // Centres the label in the 28 px area that starts at x 34. Example: width 20 gives x 38.
    setClipRect(g, 34 + (28 - slotLabelRects[j1][2] >> 1), 44, slotLabelRects[j1][2], 7);
    g.drawImage(labelImage, g.getClipX() - slotLabelRects[j1][0], 44 - idx, Graphics.TOP | Graphics.LEFT);
    setClipRect(g, 34 + (28 - slotLabelRects[j2][2] >> 1), 44, slotLabelRects[j2][2], 7);
    g.drawImage(labelImage, g.getClipX() - slotLabelRects[j2][0], 44 - idx + 7, Graphics.TOP | Graphics.LEFT);
    // Recorded before the decrement, so the fire check sees the value of the frame just drawn.
    lastSlide = slideFrames;
    if (slideFrames > 0)
    {
      --slideFrames;
    }

    // Only x 79..94 is visible, so the buttonImage column at 16..31 is shown as the back button.
    setClipRect(g, 79, 50, 16, 14);
    g.drawImage(buttonImage, 63, 50, Graphics.TOP | Graphics.LEFT);
    setClipRect(g, 0, 0, 96, 65);    
    // The frame marks the part that has focus.
    if (slotPanel == 0)
    {
      drawSelectionFrame(dg, 29, 16, 37, 21);
    }
    else
    {
      drawSelectionFrame(dg, 78, 49, 16, 14);
    }
  }

  /**
   * Left and right cycle through the three items with wrap-around. Fire acts on the item, right
   * soft first moves to item 2 and exits on a second press, and star opens the slide menu.
   */
  private void drawGameMenu(Graphics g) throws Exception
  {
    for (; queueHead != queueTail; queueTail = ++queueTail % eventQueue.length)
    {
      switch (eventQueue[queueTail])
      {
        case EVENT_PRESSED | STAR:
          // loadMenu reselects this item when the menu opens again.
          pendingSelection = selected;
          app.showScreen(STATE_SLIDE_MENU);
          return;
        case EVENT_PRESSED | DPAD_LEFT:
          previousSelected = selected;
          selected = selected > 0 ? selected - 1 : menuOrder.length - 1;
          playSound(6);
          menuSlide = 4;
          continue;
        case EVENT_PRESSED | DPAD_RIGHT:
          previousSelected = selected;
          selected = selected < menuOrder.length - 1 ? selected + 1 : 0;
          playSound(6);
          menuSlide = -4;
          continue;
        case EVENT_PRESSED | FIRE:
          playSound(3);
          switch (selected)
          {
            case 0:
              // A game in progress resumes, and a fresh or timed-out level starts through
              // STATE_GAME.
              if (timeLeft < maxTime && timeLeft > 0)
              {
                app.showScreen(STATE_RESUME);
              }
              else
              {
                app.showScreen(STATE_GAME);
              }
              break;
            case 1:
              app.showScreen(STATE_SLIDE_MENU);
              break;
            case 2:
              app.showScreen(STATE_APP_MENU);
              break;
          }
          return;
        case EVENT_PRESSED | RIGHT_SOFT:
          // When item 2 is already selected, right soft exits; otherwise it only selects item 2.
          if (selected == 2)
          {
            app.showScreen(STATE_APP_MENU);
            return;
          }
          playSound(6);
          selected = 2;
          break;
      }
    }
    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
    setClipRect(g, 0, 0, 96, 65);
    g.drawImage(boardImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    // separator line
    g.setColor(0x808080);
    g.fillRect(47, 61, 1, 65);
    g.setColor(0xFFFFFF);
    g.fillRect(48, 61, 1, 65);
    if (menuSlide != 0)
    {
      // Labels are 6 px tall and roll over 4 frames. Example: menuSlide 2 gives 3.
      int j1 = 6 * Math.abs(menuSlide) / 4;
      if (menuSlide > 0)
      {
        drawMenuLabel(g, selected, j1);
        drawMenuLabel(g, previousSelected, j1 - 6);
      }
      else
      {
        drawMenuLabel(g, previousSelected, 6 - j1);
        drawMenuLabel(g, selected, - j1);
      }
      menuSlide += menuSlide < 0 ? 1 : - 1;
    }
    else
    {
      drawMenuLabel(g, selected, 0);
    }
    setClipRect(g, 0, 0, 96, 65);
    drawSelectionFrame(dg, menuPositions[selected][0] - 1, menuPositions[selected][1] - 1, 16, 14);
    drawHud(g);
  }

  /**
   * Runs one play frame. It handles input, runs the clock, draws both board views and the HUD,
   * advances the pieces and the zoom, and draws the cursor.
   */
  private void drawGame(Graphics g) throws Exception
  {
    // During the zoom or the end countdown, no input is taken and the clock does not run.
    if (zoomFrames > 0 || endCountdown > 0)
    {
      endCountdown -= endCountdown > 0 ? 1 : 0;
      if (endCountdown == 0)
      {
        app.showScreen(STATE_DROP_ANIM);
        return;
      }
      // Discards every queued event.
      queueTail = queueHead;
    }
    else
    {
      // During a penalty the events stay queued and are handled once it ends.
      if (penaltyTimer <= 0)
      {
        for (; queueHead != queueTail; queueTail = ++queueTail % eventQueue.length)
        {
          switch (eventQueue[queueTail])
          {
            case EVENT_PRESSED | STAR:
              pendingSelection = 0;
              app.showScreen(STATE_SLIDE_MENU);
              return;
            case EVENT_PRESSED | FIRE:
              findNearestDot();
              continue;
            case EVENT_PRESSED | RIGHT_SOFT:
              playSound(3);
              app.showScreen(STATE_GAME_MENU);
              return;
            default:
              handleDpadInput(eventQueue[queueTail]);
              break;
          }
        }
      }

      // Elapsed milliseconds since the last frame, taken off the clock.
      int delta = (int) (System.currentTimeMillis() - lastTickTime);
      lastTickTime = System.currentTimeMillis();
      timeLeft -= delta;
      // On timeout the clock stays at 0 and the in-game menu opens, where item 0 shows its
      // timed-out label.
      if (timeLeft < 0)
      {
        timeLeft = 0;
        playSound(1);
        app.showScreen(STATE_GAME_MENU);
        return;
      }
    }
    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
    setClipRect(g, 0, 0, 96, 65);
    g.setColor(0x808080);
    g.fillRect(47, 0, 1, 65);
    g.setColor(0xFFFFFF);
    g.fillRect(48, 0, 1, 65);
    drawHud(g);
    // Draws into boardFrames[1] itself, so finished pieces need no redraw.
    drawMarks(1);

    int newWidth = 0;
    int newHeight = 0;
    // Example: a board 94 px wide at fv 8 is shifted (94-47)*8/16 = 23 px.
    if (zoomFrames > 0)
    {
      // At the end of the zoom the cursor is centred in the 47x61 view, because 18x16 leaves
      // ranges 0..29 and 0..45. The blink and flash start, and the clock is reset so the intro is
      // not counted.
      if (--zoomFrames == 0)
      {
        playSound(8);
        cursorBlink = 0x10;
        startFlash();
        cursorX = 14;
        cursorY = 22;
        lastTickTime = System.currentTimeMillis();
      }
      // From 32 down to 17 the view stays fully shifted, and it then closes in over 16 frames.
      int fv = zoomFrames > 16 ? 16 : zoomFrames;
      newWidth = (boardFrames[0].getWidth() - 47) * fv / 16;
      newHeight = (boardFrames[0].getHeight() - 61) * fv / 16;
    }

    // Both copies use the same scroll, so the same spot lines up in the two views.
    for (int j = 0; j < 2; j++)
    {
      setClipRect(g, framePositions[j][0], framePositions[j][1], 47, 61);
      g.drawImage(boardFrames[j], framePositions[j][0] - scrollX - newWidth, framePositions[j][1] - scrollY - newHeight, Graphics.TOP | Graphics.LEFT);
    }

    // Cursor coordinates are relative to the right view.
    drawCursor(dg, cursorX + framePositions[1][0], cursorY + framePositions[1][1]);

    cursorFlash = cursorFlash > 0 ? cursorFlash - 1 : 0;
    penaltyFlash = penaltyFlash > 0 ? penaltyFlash - 1 : 0;
    cursorBlink = cursorBlink > 0 ? cursorBlink - 1 : 0;
    // When the blink ends, a full flash starts so the cursor stays visible.
    if (cursorBlink == 1)
    {
      startFlash();
    }
  }

  /**
   * The timer counts down before input is read, and any press skips to the app menu.
   */
  private void drawSplash(Graphics g) throws Exception
  {
    if (--fadeTimer < 0)
    {
      app.showScreen(STATE_APP_MENU);
      return;
    }
    for (; queueHead != queueTail; queueTail = ++queueTail % eventQueue.length)
    {
      if ((eventQueue[queueTail] & EVENT_PRESSED) > 0) 
      {
        app.showScreen(STATE_APP_MENU);
        return;
      }
    }
    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
    setClipRect(g, 0, 0, 96, 65);
    g.drawImage(splashImage, 48, 32, Graphics.VCENTER | Graphics.HCENTER);
    // With gaugeLevel(46, t, 3) the alpha is 0 except in the first and last 3 frames, and stars
    // are drawn only at 0.
    int alpha = 15 - gaugeLevel(SPLASH_FRAMES, fadeTimer, 3);
    if (alpha == 0)
    {
      drawStars(dg);
    }
    else
    {
      fillScreen(dg, alpha << 28 | alpha << 24 | 0xFFFFFF);
    }
  }

  /**
   * Any press skips to the app menu. After 30 frames the splash follows.
   */
  private void drawTitle(Graphics g) throws Exception
  {
    for (; queueHead != queueTail; queueTail = ++queueTail % eventQueue.length)
    {
      if ((eventQueue[queueTail] & EVENT_PRESSED) > 0) 
      {
        app.showScreen(STATE_APP_MENU);
        return;
      }
    }

    if (--fadeTimer < 0)
    {
      app.showScreen(STATE_SPLASH);
      return;
    }
    // Called every frame; playSound returns at once while the music is still playing.
    playSound(5);
    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
    setClipRect(g, 0, 0, 96, 65);
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, 96, 65);
    g.drawImage(titleImage, 48, 32, Graphics.VCENTER | Graphics.HCENTER);
    int alpha = 15 - gaugeLevel(30, fadeTimer, 7);
    fillScreen(dg, alpha << 28 | alpha << 24 | 0xFFFFFF);
  }

  /**
   * j1 shifts the label up for the roll. Items 1 and 2 use spans 3 and 4.
   */
  private void drawMenuLabel(Graphics g, int level, int j1)
  {
    int idx = 0;
    if (level > 0)
    {
      idx = level + 2;
    }
    else
    {
      // Item 0's label shows the state of the clock: 2 when fresh, 0 in progress and 1 when timed
      // out.
      idx = timeLeft == maxTime ? 2 : timeLeft > 0 ? 0 : 1;
    }
    // Shifts bind tighter than nothing here: (width - span) >> 1 centres the span on the board
    // image.
    int x = boardImage.getWidth() - menuLabelSpans[idx][1] >> 1;
    setClipRect(g, x, 54, menuLabelSpans[idx][1], 6);
    g.drawImage(labelImage, x - menuLabelSpans[idx][0], 54 - j1, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Builds the in-game menu picture by drawing the status text, the level digit and the buttons
   * into the board image read from chunk 1.
   */
  public final void loadMenu() throws Exception
  {
    if (state == STATE_APP_MENU)
    {
      stopSound();
    }
    // The slide menu returns with item 1, the slide menu item, selected. Example: pendingSelection
    // 2 overrides this with 2.
    selected = state == STATE_SLIDE_MENU ? 1 : 0;
    selected = pendingSelection < 0 ? selected : pendingSelection;
    pendingSelection = -1;
    DataInputStream in = new DataInputStream(getClass().getResourceAsStream(RES_SCREENS));
    skipChunks(in, 1);
    boardImage = readDirectImage(in);
    Graphics g = boardImage.getGraphics();
    overlayImage = readImage(in);
    // With time left only row 0 is drawn, because ++j gives 1.
    int j = timeLeft > 0 ? 0 : 1;
    // without time left, rows 1 and 2 are both drawn
    do
    {
      int x = boardImage.getWidth() - statusRects[j][2] >> 1;
      setClipRect(g, x, statusRects[j][1], statusRects[j][2], statusRects[j][3]);
      g.drawImage(overlayImage, x - statusRects[j][0], statusRects[j][1], Graphics.TOP | Graphics.LEFT);
    }
    while (++j == 2);
    overlayImage = null;
    digitImage = readImage(in);
    setClipRect(g, 58, 1, 3, 6);
    // Digits are 3 px wide cells, and the level number is levelIndex + 1. Example: levelIndex 2
    // shows the cell at x 9.
    g.drawImage(digitImage, 58 - (levelIndex + 1) * 3, 1, Graphics.TOP | Graphics.LEFT);
    for (j = menuOrder.length; j-- > 0; )
    {
      setClipRect(g, menuPositions[j][0], menuPositions[j][1], 16, 14);
      g.drawImage(buttonImage, menuPositions[j][0] - 16 * menuOrder[j], menuPositions[j][1], Graphics.TOP | Graphics.LEFT);
    }
    in.close();
    menuSlide = 0;
    state = STATE_GAME_MENU;
    display.setCurrent(canvas);
  }

  /**
   * Reads chunk 8 and shows the title for 30 frames.
   */
  public final void startTitle() throws Exception
  {
    DataInputStream in = new DataInputStream(getClass().getResourceAsStream(RES_SCREENS));
    skipChunks(in, 8);
    titleImage = readImage(in);
    in.close();
    fadeTimer = 30;
    state = STATE_TITLE;
    display.setCurrent(canvas);
    playSound(5);
  }

  public final void startSplash() throws Exception
  {
    DataInputStream in = new DataInputStream(getClass().getResourceAsStream(RES_SCREENS));
    skipChunks(in, 10);
    splashImage = readImage(in);
    in.close();
    shuffleStars();
    fadeTimer = SPLASH_FRAMES;
    state = STATE_SPLASH;
    display.setCurrent(canvas);
    playSound(5);
  }

  /**
   * Lifetimes start at 16..31, so stars appear one by one as each falls below 16.
   */
  private void shuffleStars()
  {
    for (int i = 16; i-- > 0; )
    {
      starParticles[i][0] = nextRandom() % 96;
      starParticles[i][1] = nextRandom() % 65;
      // nextRandom returns one less than its positive state, so the result is never negative and
      // the modulo stays in range.
      starParticles[i][2] = 16 + nextRandom() % 16;
    }
  }

  /**
   * A chunk is a big-endian short length followed by that many bytes, so a chunk can hold at most
   * 32767 bytes.
   */
  public static final Image readImage(DataInputStream in) throws IOException
  {
    byte[] b = new byte[in.readShort()];
    in.readFully(b);
    return Image.createImage(b, 0, b.length);
  }

  public static final Image readDirectImage(DataInputStream in) throws IOException
  {
    byte[] b = new byte[in.readShort()];
    in.readFully(b);
    return DirectUtils.createImage(b, 0, b.length);
  }

  /**
   * The leading short sets the array length, but only the first half is read. Example: 8 gives an
   * array of 8 shorts from 8 bytes of stream, with the rest left at 0.
   */
  private short[] readShortArray(DataInputStream in) throws IOException
  {
    short[] arr = new short[in.readShort()];
    for (int i = arr.length >> 1; i-- > 0; )
    {
      arr[i] = in.readShort();
    }
    return arr;
  }

  /**
   * Turns a device key code into a queue word, ORed with the metadata flag that the caller passes.
   * Keys are dropped while ignoreInput is set.
   */
  public final void onKey(int key, int metadata)
  {
    if (ignoreInput)
    {
      return;
    }
    switch (key)
    {
      // As handled here, -7 is right soft and -6 acts as fire, and the negative codes -1 to -4 and
      // the digit keys 2, 4, 6 and 8 both steer.
      case -7:
        eventQueue[queueHead] = RIGHT_SOFT | metadata;
        break;
      case -6:
      case Canvas.KEY_NUM5:
        eventQueue[queueHead] = FIRE | metadata;
        break;
      case -4:
      case Canvas.KEY_NUM6:
        eventQueue[queueHead] = DPAD_RIGHT | metadata;
        break;
      case -3:
      case Canvas.KEY_NUM4:
        eventQueue[queueHead] = DPAD_LEFT | metadata;
        break;
      case -2:
      case Canvas.KEY_NUM8:
        eventQueue[queueHead] = DPAD_DOWN | metadata;
        break;
      case -1:
      case Canvas.KEY_NUM2:
        eventQueue[queueHead] = DPAD_UP | metadata;
        break;
      case Canvas.KEY_POUND:
        eventQueue[queueHead] = SHARP | metadata;
        break;
      case Canvas.KEY_STAR:
        eventQueue[queueHead] = STAR | metadata;
        break;
      case Canvas.KEY_NUM0:
        eventQueue[queueHead] = NUM_0 | metadata;
        break;
      case Canvas.KEY_NUM1:
        eventQueue[queueHead] = NUM_1 | metadata;
        break;
      case Canvas.KEY_NUM3:
        eventQueue[queueHead] = NUM_3 | metadata;
        break;
      // Keys not listed fall back to the canvas game action, so a device-specific fire key still
      // fires.
      default:
        switch (canvas.getGameAction(key))
        {
          case Canvas.FIRE:
            eventQueue[queueHead] = FIRE | metadata;
            queueHead = (queueHead + 1) % eventQueue.length;
            return;
          default:
            eventQueue[queueHead] = OTHER_KEY | metadata;
            queueHead = (queueHead + 1) % eventQueue.length;
            return;
        }
    }
    queueHead = (queueHead + 1) % eventQueue.length;
  }

  private void startFlash()
  {
    cursorFlash = 46;
  }

  /**
   * The cursor stays within 0..29 and 0..45 of the 47x61 view. A step past an edge scrolls the
   * board by the overshoot instead, clamped to 0..width-47 and 0..height-61.
   */
  private void handleDpadInput(int eventType)
  {
    int width = boardFrames[0].getWidth();
    int height = boardFrames[0].getHeight();
    // A repeat right after a press moves 0 px and later repeats move 3 px; a press moves 1 px.
    int step = repeatCount > 0 ? 3 : 0;
    if ((eventType & EVENT_PRESSED) > 0)
    {
      step = 1;
      startFlash();
    }
    switch (eventType)
    {
      case EVENT_PRESSED | DPAD_LEFT:
      case EVENT_REPEATED | DPAD_LEFT:
        if (cursorX - step >= 0)
        {
          cursorX -= step;
        }
        else
        {
          // Example: cursorX 1, step 3 gives a delta of 2, the cursor goes to 0 and scrollX drops
          // by 2, with a floor of 0.
          int mvDelta = step - cursorX;
          cursorX = 0;
          scrollX = (scrollX <= mvDelta) ? 0 : scrollX - mvDelta;
        }
        break;
      case EVENT_PRESSED | DPAD_UP:
      case EVENT_REPEATED | DPAD_UP:
        if (cursorY - step >= 0)
        {
          cursorY -= step;
        }
        else
        {
          int mvDelta = step - cursorY;
          cursorY = 0;
          scrollY = (scrollY <= mvDelta) ? 0 : scrollY - mvDelta;
        }
        break;
      case EVENT_PRESSED | DPAD_RIGHT:
      case EVENT_REPEATED | DPAD_RIGHT:
        if (cursorX + step <= 29)
        {
          cursorX += step;
        }
        else
        {
          // Example: cursorX 28, step 3 gives 3 - 1 = 2 px of scroll.
          int mvDelta = step - (29 - cursorX);
          cursorX = 29;
          scrollX = (scrollX + mvDelta > width - 47) ? width - 47 : scrollX + mvDelta;
        }
        break;
      case EVENT_PRESSED | DPAD_DOWN:
      case EVENT_REPEATED | DPAD_DOWN:
        if (cursorY + step <= 45)
        {
          cursorY += step;
        }
        else
        {
          int mvDelta = step - (45 - cursorY);
          cursorY = 45;
          scrollY = (scrollY + mvDelta >= height - 61) ? height - 61 : scrollY + mvDelta;
        }
        break;
    }
  }

  /**
   * Fire: marks the closest unfound patch within reach of the cursor centre. A miss restarts the
   * flash or starts a penalty.
   */
  private void findNearestDot()
  {
    int existingDots = 0;
    // The centre of the 18x16 cursor in board coordinates.
    int cursorCenterX = cursorX + 9 + scrollX;
    int cursorCenterY = cursorY + 8 + scrollY;
    int nearestIdx = -1;
    int nearestDist = 100;
    for (int i = dotPositions.length; i-- > 0; )
    {
      // The centre of the 15x15 patch.
      int dotX = dotPositions[i][0] + 7;
      int dotY = dotPositions[i][1] + 7;
      int dist = (dotX - cursorCenterX) * (dotX - cursorCenterX) + (dotY - cursorCenterY) * (dotY - cursorCenterY);
      // Only a squared distance below 100, so less than 10 px, counts. Example: centres 6 and 3 px
      // apart give 45, a hit.
      if (dist < nearestDist && dotStates[i][2] < 0)
      {
        nearestDist = dist;
        nearestIdx = i;
      }
      // Counts the patches already found, before this shot.
      existingDots += dotStates[i][2] >= 0 ? 1 : 0;
    }
    if (nearestIdx >= 0)
    {
      if (dotStates[nearestIdx][2] < 0)
      {
        shotCount++;
        dotStates[nearestIdx][2] = 4;
        dotStates[nearestIdx][3] = nextRandom() % pieceFrames.length;
        // The piece is placed at the cursor and not at the patch, one pixel up and to the left.
        dotStates[nearestIdx][0] = cursorX + scrollX - 1;
        dotStates[nearestIdx][1] = cursorY + scrollY - 1;
        existingDots++;
        cursorFlash = 0;
        playSound(0);
        // Finding the last patch starts the 15-frame end countdown.
        if (existingDots >= dotStates.length)
        {
          endCountdown = 15;
        }
      }
    }
    else if (timeLeft > 0)
    {
      // A first miss only restarts the cursor flash. A second miss while it still shows starts the
      // penalty, and input waits while penaltyTimer runs. When penaltyTimer runs out, drawHud takes
      // penaltyTime off timeLeft.
      if (cursorFlash == 0)
      {
        startFlash();
      }
      else
      {
        playSound(7);
        penaltyFlash = 16;
        penaltyTimer = 16;
      }
    }
  }

  /**
   * Reads the shared HUD images, piece and cursor pixels, buttons, star frames and sounds from
   * chunks 8 onward of the shared resource.
   */
  private void loadResources() throws Exception
  {
    DataInputStream in = new DataInputStream(getClass().getResourceAsStream(RES_SHARED));
    skipChunks(in, 8);
    barLeftImage = readImage(in);
    barRightImage = readImage(in);
    tickImage = readImage(in);
    labelImage = readImage(in);
    pieceFrames[0] = readShortArray(in);
    pieceFrames[1] = readShortArray(in);
    pieceFrames[2] = readShortArray(in);
    cursorPixels = readShortArray(in);
    missCursorPixels = readShortArray(in);
    buttonImage = readImage(in);
    particleData = readShortArray(in);
    arrowImage = readImage(in);
    byte[] b;
    // Read in reverse, so the first sound chunk becomes sounds[8]. Each chunk is tone sequence
    // data.
    sounds = new Sound[9];
    for (int i = sounds.length; i-- > 0; )
    {
      in.readFully(b = new byte[in.readShort()]);
      sounds[i] = new Sound(b, Sound.FORMAT_TONE);
    }
    // Set before any sound plays, so playSound and stopSound always have a sound to stop.
    currentSound = sounds[5];
    in.close();
  }

  /**
   * Draws a 2 px frame with an outer size of width + 2 by height + 2 in cycling colours from one
   * ramp.
   */
  private void drawSelectionFrame(DirectGraphics dg, int x, int y, int width, int height)
  {
    // Subtraction binds before & so the seed wraps within 24 bits.
    colorSeed = colorSeed - 0x111111 & 0xFFFFFF;
    int clr = colorSeed;
    // one colour ramp shared by all four edges of the frame
    short[] arr4 = new short[width + height + 2];
    for (int i = arr4.length; i-- > 0; )
    {
      // Blue is forced to full. The alpha byte is 0, which drawPixels ignores because transparency
      // is off.
      clr = clr - 0x080310 & 0xFFFFFF | 0xFF;
      arr4[i] = toShortColor(clr);
    }
    // Top and left take the start of the ramp, right and bottom the part after it, so the colours
    // run on round the corners.
    short[] arr1 = new short[width];
    for (int i = arr1.length; i-- > 0; )
    {
      arr1[i] = arr4[i];
    }
    short[] arr2 = new short[height + 2];
    for (int i = arr2.length; i-- > 0; )
    {
      arr2[i] = arr4[i + arr1.length];
    }
    short[] arr3 = new short[height];
    for (int i = arr3.length; i-- > 0; )
    {
      arr3[i] = arr4[i];
    }
    short[] arr5 = new short[width];
    for (int i = arr5.length; i-- > 0; )
    {
      arr5[i] = arr4[i + arr3.length];
    }
    // two pixel wide frame
    for (int i = 2; i-- > 0; )
    {
      // Drawn twice, one pixel apart, to give 2 px edges.
      dg.drawPixels(arr1, false, 0, arr1.length, x, y + i, width, 1, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
      dg.drawPixels(arr2, false, 0, 1, x + width + i, y, 1, height + 2, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
      dg.drawPixels(arr3, false, 0, 1, x + i, y, 1, height, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
      dg.drawPixels(arr5, false, 0, arr5.length, x, y + height + i, width, 1, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }
  }

  /**
   * Draws the time bar on the left and up to six shot ticks on the right, and takes any pending
   * penalty off the clock a part at a time.
   */
  private void drawHud(Graphics g)
  {
    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
    int[] arr1 = new int[]
    {
      2, 45, 45, 2, 62, 62, 64, 64
    };
    int coords = arr1.length / 2;
    setClipRect(g, 0, 61, 47, 4);
    g.drawImage(barLeftImage, 0, 61, Graphics.TOP | Graphics.LEFT);
    // The bar is 43 px wide. Example: maxTime 60000 with timeLeft 30000 gives 21 px of black.
    int losedTimeWidth = 43 * (maxTime - timeLeft) / maxTime;
    g.setColor(0x000000);
    g.fillRect(2, 62, losedTimeWidth, 2);
    if (pendingPenalty > 0)
    {
      // Takes a quarter of what is left each frame. Example: 8000 takes 2000, then 1500, then
      // 1125, and once 4 or less is left, a quarter of it, rounded down, is taken and the rest is
      // cleared.
      int penaltyStep = pendingPenalty / 4;
      timeLeft -= penaltyStep;
      pendingPenalty -= pendingPenalty > 4 ? penaltyStep : pendingPenalty;
      if (timeLeft < 0)
      {
        penaltyTimer = 0;
        pendingPenalty = 0;
        timeLeft = 0;
      }
    }
    // Flashes the stretch the penalty will remove, at most what is left of the bar.
    if (penaltyTimer > 0)
    {
      int idx = gaugeLevel(8, penaltyTimer % 8, 0);
      // toRgb turns the 0..15 level into a byte, so 15 gives black at 0xFF000000.
      int alpha = toRgb((short) idx) << 24;
      // Example: a penalty of 6000 with maxTime 60000 gives 4 px.
      int slideDir = 43 * penaltyTime / maxTime;
      if (losedTimeWidth + slideDir > 43)
      {
        slideDir = 43 - losedTimeWidth;
      }
      penaltyTimer--;
      if (penaltyTimer == 0)
      {
        pendingPenalty = penaltyTime;
      }
      setClipRect(g, 2 + losedTimeWidth, 62, slideDir, 2);
      dg.fillPolygon(arr1, 0, arr1, coords, coords, alpha);
    }
    else if (timeLeft < maxTime / 4)
    {
      // Below a quarter of the time, the rest of the bar pulses over 8 frames.
      waveFrame = (waveFrame + 1) % 8;
      int j1 = gaugeLevel(8, waveFrame, 0);
      int alpha = toRgb((short) j1) << 24;
      setClipRect(g, 2 + losedTimeWidth, 62, 43 - losedTimeWidth, 2);
      dg.fillPolygon(arr1, 0, arr1, coords, coords, alpha);
    }
    setClipRect(g, 49, 61, 47, 4);
    g.drawImage(barRightImage, 49, 61, Graphics.TOP | Graphics.LEFT);
    // Ticks sit 7 px apart leftwards from x 87.
    int limit = shotCount > 6 ? 6 : shotCount;
    for (int i = 0; i < limit; i++)
    {
      g.drawImage(tickImage, 87 - i * 7, 61, Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * Draws one quadrant of each piece per frame, top-left, bottom-left, bottom-right and then
   * top-right, into the board copy, which keeps it.
   */
  private void drawMarks(int idx)
  {
    // source rectangles of the four animation steps inside a 21 pixel wide piece
    int[][] quadrantRects =
    {
      {0, 0, 10, 9}, {0, 9, 10, 10}, {10, 9, 11, 10}, {10, 0, 11, 9}
    };
    // Drawing goes into the image and not onto the screen.
    Graphics g = boardFrames[idx].getGraphics();
    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
    setClipRect(g, 0, 0, boardFrames[idx].getWidth(), boardFrames[idx].getHeight());
    for (int i = dotPositions.length; i-- > 0; )
    {
      if (dotStates[i][2] <= 0)
      {
        continue;
      }
      // j is the step, from 0 to 3, as dotStates[i][2] goes from 4 to 1.
      int j1 = dotStates[i][3];
      int j = 4 - dotStates[i][2];
      int pieceX = dotStates[i][0] + quadrantRects[j][0];
      int pieceY = dotStates[i][1] + quadrantRects[j][1];
      // The offset x + y*21 picks the quadrant within the 21 px rows of the piece.
      dg.drawPixels(pieceFrames[j1], true, quadrantRects[j][0] + quadrantRects[j][1] * 21, 21, pieceX, pieceY, quadrantRects[j][2],
      quadrantRects[j][3], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
      // endCountdown is only above 0 after the last patch is found, so this sound marks that
      // piece's last quadrant.
      if (dotStates[i][2] == 1 && endCountdown > 0)
      {
        playSound(4);
      }
      dotStates[i][2]--;
      if (dotStates[i][2] == 0)
      {
        startFlash();
      }
    }
  }

  /**
   * Draws the cursor, and over it the miss cursor, with alpha capped by the flash, blink and
   * penalty counters.
   */
  private void drawCursor(DirectGraphics g, int x, int y)
  {
    // Full while flashing and hidden otherwise.
    int alpha = cursorFlash > 0 ? 0x0F : 0;
    int alpha2 = 0;
    if (cursorBlink > 0)
    {
      // Over each 8 frames gaugeLevel gives 0, 3, 7, 11, 15, 11, 7, 3, so the alpha goes 15, 12,
      // 8, 4, 0 and back.
      alpha = 15 - gaugeLevel(8, cursorBlink % 8, 0);
    }
    else if (cursorFlash < 8 && cursorFlash > 0)
    {
      // The last seven frames of the 46-frame flash fade out at 15 * cursorFlash / 8. Example: 4
      // gives 7.
      alpha = gaugeLevel(8, cursorFlash, - 1);
    }
    else if (penaltyFlash > 0)
    {
      alpha = 15 - gaugeLevel(8, penaltyFlash % 8, 0);
      // The two cursor layers cross-fade while penaltyFlash runs.
      alpha2 = gaugeLevel(8, penaltyFlash % 8, 0);
    }
    // Moves the 0..15 level into the alpha nibble of ARGB 4444, the cap that capAlpha applies.
    alpha <<= 12;
    alpha2 <<= 12;
    if (penaltyFlash > 0)
    {
      // Keeps cursorFlash refilled, so the cursor stays visible through penaltyFlash.
      startFlash();
    }
    short[] newPixels = capAlpha(cursorPixels, alpha);
    short[] newPixels2 = capAlpha(missCursorPixels, alpha2);
    // Both layers use rows 18 px wide.
    g.drawPixels(newPixels, true, 0, 18, x, y, 18, 16, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
    g.drawPixels(newPixels2, true, 0, 18, x, y, 18, 16, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
  }

  /**
   * Starts or resumes play. The penalty and end state are cleared, and the clock is reset so time
   * spent in menus is not counted.
   */
  public final void startPlaying() throws Exception
  {
    waveFrame = 0;
    penaltyFlash = 0;
    penaltyTimer = 0;
    pendingPenalty = 0;
    endCountdown = -1;
    // The start sound plays only for a level not yet begun.
    if (timeLeft == maxTime)
    {
      playSound(2);
    }
    // With no time left, the menu opens instead.
    if (timeLeft <= 0)
    {
      app.showScreen(STATE_GAME_MENU);
      return;
    }
    if (zoomFrames <= 0)
    {
      startFlash();
    }
    // Must come right before play, because drawGame subtracts from this time.
    lastTickTime = System.currentTimeMillis();
    state = STATE_GAME;
    display.setCurrent(canvas);
  }

  /**
   * A maxTime of 0 or less becomes 1, so drawHud's divisions by maxTime stay valid.
   */
  public final void resetLevel()
  {
    timeLeft = maxTime = maxTime <= 0 ? 1 : maxTime;
    shotCount = 0;
    // Each level starts with the 32-frame zoom.
    zoomFrames = 32;
    cursorBlink = 0;
    cursorFlash = 0;
  }

  /**
   * Reads the level picture into both board copies, the timings and the patch positions, paints
   * the patches into copy 1, and marks every patch unfound.
   */
  public final void loadLevel() throws Exception
  {
    // up to three attempts, the last failure is reported
    for (int attempts = 3; attempts-- > 0; )
    {
      DataInputStream in = null;
      try
      {
        cursorY = 0;
        cursorX = 0;
        scrollY = 0;
        scrollX = 0;
        levelSheet = null;
        // Level resource layout: image chunk, a short, two start pan bytes, maxTime, penaltyTime,
        // an int not read here, dot count, two bytes per dot, then the patch sheet.
        in = new DataInputStream(getClass().getResourceAsStream(levelResources[levelIndex]));
        byte[] b = new byte[in.readShort()];
        in.readFully(b);
        // The old copies are dropped before new ones are made, so the memory can be reused.
        boardFrames[0] = null;
        boardFrames[1] = null;
        boardFrames[0] = DirectUtils.createImage(b, 0, b.length);
        boardFrames[1] = DirectUtils.createImage(b, 0, b.length);
        in.readShort();
        in.readByte();
        in.readByte();
        maxTime = in.readInt();
        penaltyTime = in.readInt();
        in.readInt();
        // Positions are signed bytes, so each coordinate is -128..127.
        byte dotCount = in.readByte();
        dotPositions = new int[dotCount][2];
        dotStates = new int[dotCount][4];
        for (int i = 0; i < dotCount; i++)
        {
          dotPositions[i][0] = in.readByte();
          dotPositions[i][1] = in.readByte();
        }
        // the differences are painted into the second copy only
        Graphics g = boardFrames[1].getGraphics();
        levelSheet = readImage(in);
        // Patch i is the 15 px column at x i*15 of the sheet.
        for (int i = dotPositions.length; i-- > 0; )
        {
          setClipRect(g, dotPositions[i][0], dotPositions[i][1], 15, 15);
          g.drawImage(levelSheet, dotPositions[i][0] - i * 15, dotPositions[i][1], Graphics.TOP | Graphics.LEFT);
        }
        levelSheet = null;
        in.close();
        for (int i = dotPositions.length; i-- > 0; )
        {
          dotStates[i][3] = 0;
          dotStates[i][2] = -1;
        }
        return;
      }
      catch (Exception e)
      {
        // the failed attempt's stream is closed, if it was opened
        try
        {
          // If the stream was never opened, in is null, and the exception from close is caught
          // below.
          in.close();
        }
        catch (Exception notOpen)
        {
        }
        if (attempts == 0)
        {
          throw new Exception("More than 4 fail");
        }
      }
    }
  }

  /**
   * Builds the slide menu: the panel from chunk 4, and the slot strip from chunk 5 with the locked
   * slots darkened.
   */
  public final void loadSlideMenu() throws Exception
  {
    switch (state)
    {
      case STATE_APP_MENU:
        stopSound();
        // returnState is where star, right soft and the lower button lead back to. Other entry
        // states keep the earlier value.
        returnState = STATE_APP_MENU;
        break;
      case STATE_GAME:
      case STATE_GAME_MENU:
        returnState = STATE_GAME_MENU;
        break;
    }
    DataInputStream in = new DataInputStream(getClass().getResourceAsStream(RES_SCREENS));
    skipChunks(in, 4);
    slidePanelImage = readImage(in);
    selectBarImage = readDirectImage(in);
    Graphics g = selectBarImage.getGraphics();
    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
    setClipRect(g, 0, 0, selectBarImage.getWidth(), selectBarImage.getHeight());
    // Holds x values in 0..3 and y values in 4..7, a rectangle 37 px wide and 23 px tall.
    int[] coords = new int[8];
    coords[7] = 0;
    coords[4] = 0;
    coords[6] = 23;
    coords[5] = 23;
    // darken the slots that are still locked
    int slot = maxLevel + 1;
    // Example: maxLevel 1 darkens cells 3, 4 and 5, which hold slots 2, 3 and 4.
    while (slot++ < 5)
    {
      coords[1] = coords[0] = slot * 37;
      coords[3] = coords[2] = (slot + 1) * 37;
      // Integer.MIN_VALUE is 0x80000000, which is half-transparent black.
      dg.fillPolygon(coords, 0, coords, 4, 4, Integer.MIN_VALUE);
    }
    in.close();
    slotPanel = 0;
    slideFrames = 0;
    // The menu reopens on the last slot saved by a picture, the bonus or the drop scene.
    currentSlot = savedSlot;
    state = STATE_SLIDE_MENU;
    display.setCurrent(canvas);
  }

  /**
   * Records the finished level and loads the next one. After level index 4 it stays on 4 and
   * reloads it.
   */
  public final void nextLevel() throws Exception
  {
    if (maxLevel < levelIndex)
    {
      // Finishing level index 4 raises maxLevel to 5, which also unlocks the bonus.
      maxLevel = levelIndex < 4 ? levelIndex : 5;
      bonusUnlocked = maxLevel == 5 ? true : bonusUnlocked;
    }
    // Only state is set, without showing the canvas. loadMenu and loadSlideMenu later read it when
    // deciding on sound and on returnState.
    state = levelIndex == 4 ? STATE_APP_MENU : STATE_GAME_MENU;
    // Example: finishing index 0 with maxLevel -1 gives maxLevel 0 and levelIndex 1.
    levelIndex += levelIndex < 4 ? 1 : 0;
    loadLevel();
    timeLeft = maxTime;
    shotCount = 0;
  }

  /**
   * Reads chunk 0 as the drop panel and draws the two option buttons into it.
   */
  public final void startDropScene() throws Exception
  {
    DataInputStream in = new DataInputStream(getClass().getResourceAsStream(RES_SCREENS));
    dropImage = readDirectImage(in);
    Graphics g = dropImage.getGraphics();
    for (int i = buttonOrder.length; i-- > 0; )
    {
      setClipRect(g, optionPositions[i][0], optionPositions[i][1], 16, 14);
      g.drawImage(buttonImage, optionPositions[i][0] - 16 * buttonOrder[i], optionPositions[i][1], Graphics.TOP | Graphics.LEFT);
    }
    // After the last level the second option shows the button column at 32 instead.
    if (levelIndex == 4)
    {
      setClipRect(g, optionPositions[1][0], optionPositions[1][1], 16, 14);
      g.drawImage(buttonImage, optionPositions[1][0] - 32, optionPositions[1][1], Graphics.TOP | Graphics.LEFT);
    }
    in.close();
    toggleIndex = 0;
    bounceTimer = 0;
    shuffleStars();
    pendingSelection = 0;
    // The slide menu reopens on the level just played, and the in-game menu on item 0.
    savedSlot = levelIndex;
    dropOffset = 10;
    state = STATE_DROP_ANIM;
    display.setCurrent(canvas);
  }

  /**
   * Drops the screen-specific images so they can be collected. The images from loadResources are
   * kept.
   */
  public final void releaseImages()
  {
    dropImage = null;
    slidePanelImage = null;
    titleImage = null;
    boardImage = null;
    overlayImage = null;
    fadeImage = null;
    splashImage = null;
    selectBarImage = null;
    levelImage = null;
    bgImage = null;
  }

  private void drawStars(DirectGraphics dg)
  {
    for (int i = 16; i-- > 0; )
    {
      // a faded out star reappears at a new place
      if (starParticles[i][2]-- == 0)
      {
        starParticles[i][2] = 16;
        starParticles[i][0] = nextRandom() % 96;
        starParticles[i][1] = nextRandom() % 65;
      }
      if (starParticles[i][2] < 16)
      {
        // Example: life 15 gives frame 1, 8 gives frame 0 and 0 gives frame 2, so frames run 1, 0,
        // 1 and end on 2.
        int frame = 4 * Math.abs(starParticles[i][2] - 8) / 16;
        dg.drawPixels(particleData, true, frame * 7 * 5, 7, starParticles[i][0], starParticles[i][1], 7, 5, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
      }
    }
  }

  /**
   * Reads chunks 8 and 9 for the title and the fade image.
   */
  public final void startFade() throws Exception
  {
    DataInputStream in = new DataInputStream(getClass().getResourceAsStream(RES_SCREENS));
    skipChunks(in, 8);
    titleImage = readImage(in);
    fadeImage = readImage(in);
    in.close();
    fadeTimer = 30;
    state = STATE_FADE;
    display.setCurrent(canvas);
    playSound(5);
  }

  /**
   * Shows the picture of a finished level inside a 78x58 view. Held arrow keys pan it, keys 1 and
   * 3 change the page, and fire or right soft returns.
   */
  private void drawPicture(Graphics g) throws Exception
  {
    // Two shade rectangles: x 9..10 by y 10..65, and x 9..86 by y 7..10.
    int[] arr1 =
    {
      9, 10, 10,  9, 10, 10, 65, 65, 9, 86, 86, 9, 7,  7,  10, 10
    };
    // 3 px per event while repeatCount shows a held key, 0 otherwise.
    int step = repeatCount > 0 ? 3 : 0;
    // Pages run from 0 to the highest finished level, with the bonus value 5 capped at 4.
    int lastSlot = maxLevel == 5 ? 4 : maxLevel;
    for (; queueHead != queueTail; queueTail = ++queueTail % eventQueue.length)
    {
      switch (eventQueue[queueTail])
      {
        case EVENT_PRESSED | DPAD_LEFT:
        case EVENT_REPEATED | DPAD_LEFT:
          panX -= panX >= step ? step : panX;
          break;
        case EVENT_PRESSED | DPAD_UP:
        case EVENT_REPEATED | DPAD_UP:
          panY -= panY >= step ? step : panY;
          break;
        case EVENT_PRESSED | DPAD_RIGHT:
        case EVENT_REPEATED | DPAD_RIGHT:
          // Panning is clamped to 0..imageWidth-78 and 0..imageHeight-58.
          panX = panX + step < imageWidth - 78 ? panX + step : imageWidth - 78;
          break;
        case EVENT_PRESSED | DPAD_DOWN:
        case EVENT_REPEATED | DPAD_DOWN:
          panY = panY + step < imageHeight - 58 ? panY + step : imageHeight - 58;
          break;
        case EVENT_PRESSED | FIRE:
        case EVENT_PRESSED | RIGHT_SOFT:
          playSound(3);
          app.showScreen(STATE_SLIDE_MENU);
          return;
        case EVENT_PRESSED | NUM_1:
          if (levelImage != null)
          {
            // With only one page the image is kept, so it is not reloaded.
            pageIndex = pageIndex > 0 ? pageIndex - 1 : lastSlot;
            // a dropped image is reloaded on the next frame
            levelImage = lastSlot > 0 ? null : levelImage;
          }
          break;
        case EVENT_PRESSED | NUM_3:
          if (levelImage != null)
          {
            pageIndex = pageIndex < lastSlot ? pageIndex + 1 : 0;
            levelImage = lastSlot > 0 ? null : levelImage;
          }
          break;
      }
    }
    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
    setClipRect(g, 0, 0, 96, 65);
    g.setColor(0);
    g.fillRect(0, 0, 96, 65);
    g.drawImage(bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    // While levelImage is null, one blank frame is drawn and the picture is loaded on the next
    // frame.
    if (levelImage != null)
    {
      setClipRect(g, 9, 7, 78, 58);
      g.drawImage(levelImage, 9 - panX, 7 - panY, Graphics.TOP | Graphics.LEFT);
      setClipRect(g, 0, 0, 96, 65);
      if (flashTimer > 0)
      {
        // Arrows show only for the directions that can still pan.
        if (flashTimer < 8)
        {
          if (panX > 0)
          {
            dg.drawImage(arrowImage, 4, 32, Graphics.VCENTER | Graphics.HCENTER, DirectGraphics.FLIP_HORIZONTAL);
          }
          if (panY > 0)
          {
            dg.drawImage(arrowImage, 48, 3, Graphics.VCENTER | Graphics.HCENTER, DirectGraphics.ROTATE_90);
          }
          if (panX < levelImage.getWidth() - 78)
          {
            dg.drawImage(arrowImage, 92, 32, Graphics.VCENTER | Graphics.HCENTER, 0);
          }
          if (panY < levelImage.getHeight() - 58)
          {
            dg.drawImage(arrowImage, 48, 62, Graphics.VCENTER | Graphics.HCENTER, DirectGraphics.ROTATE_270);
          }
        }
        flashTimer--;
      }
      else
      {
        flashTimer = 16;
      }
      // The same array holds x and y values; each call reads 4 points from its offsets.
      dg.fillPolygon(arr1, 0, arr1, 4, 4, 0x50000000);
      dg.fillPolygon(arr1, 8, arr1, 12, 4, 0x60000000);
    }
    else if (blankFrameDrawn)
    {
      loadLevelImage(pageIndex);
    }
    else
    {
      blankFrameDrawn = true;
    }
    setClipRect(g, 79, 50, 16, 14);
    g.drawImage(buttonImage, 63, 50, Graphics.TOP | Graphics.LEFT);
    setClipRect(g, 0, 0, 96, 65);    
    drawSelectionFrame(dg, 78, 49, 16, 14);
  }

  /**
   * Opens the picture of the selected slot, on the background from chunk 6, and remembers the slot
   * for the slide menu.
   */
  public final void startPicture() throws Exception
  {
    savedSlot = currentSlot;
    pageIndex = currentSlot;
    loadLevelImage(pageIndex);
    DataInputStream in = new DataInputStream(getClass().getResourceAsStream(RES_SCREENS));
    skipChunks(in, 6);
    bgImage = readImage(in);
    in.close();
    state = STATE_PICTURE;
    display.setCurrent(canvas);
    playSound(5);
  }

  /**
   * Reads the picture chunk, skips a short, and takes the next two bytes as the starting pan.
   */
  private void loadLevelImage(int index) throws Exception
  {
    DataInputStream in = new DataInputStream(getClass().getResourceAsStream(levelResources[index]));
    levelImage = null;
    // The old image is released and collected first, so a large picture has room to load.
    System.gc();
    levelImage = readImage(in);
    in.readShort();
    panX = in.readByte();
    panY = in.readByte();
    in.close();
    imageWidth = levelImage.getWidth();
    imageHeight = levelImage.getHeight();
    blankFrameDrawn = false;
  }

  /**
   * Reads chunk 7 into levelImage, which is also the picture field, and shows it with stars.
   */
  public final void startBonus() throws Exception
  {
    savedSlot = currentSlot;
    DataInputStream in = new DataInputStream(getClass().getResourceAsStream(RES_SCREENS));
    skipChunks(in, 7);
    levelImage = readImage(in);
    in.close();
    shuffleStars();
    state = STATE_BONUS;
    display.setCurrent(canvas);
    playSound(5);
  }

  /**
   * The product is at most 2796202*125, which fits in an int. The state therefore stays positive
   * and the result is one less than it.
   */
  public static final int nextRandom()
  {
    randomTime = (randomTime * 125) % 2796203;
    return Math.abs(randomTime) - 1;
  }

  /**
   * Level 0 becomes the current level, with nothing finished and the bonus locked.
   */
  public final void resetProgress()
  {
    savedSlot = 0;
    maxLevel = -1;
    levelIndex = 0;
    bonusUnlocked = false;
  }

  /**
   * Each 8-bit channel is divided by 17, mapping 0..255 to 0..15. Example: 0x00FF8000 gives
   * 0x0F70.
   */
  public static final short toShortColor(int color)
  {
    // ARGB 8888 to ARGB 4444
    return (short) ((color & 0xFF) / 17 + (((color & 0xFF00) >> 8) / 17 << 4) + (((color & 0xFF0000) >> 16) / 17 << 8) +
    (((color & 0xFF000000) >> 24) / 17 << 12));
  }

  /**
   * Each nibble is repeated into a byte. Example: 0xF80A gives 0xFF8800AA.
   */
  public static final int toRgb(short color)
  {
    // ARGB 4444 to ARGB 8888
    return ((color & 0xF000) << 16) + ((color & 0xF000) << 12) + ((color & 0x0F00) << 12) + ((color & 0x0F00) << 8) + ((color & 0xF0) << 8) +
    ((color & 0xF0) << 4) + ((color & 0x0F) << 4) + (color & 0x0F);
  }

  /**
   * Index 5 is the music, played looping with a count of 0, and every other index is an effect
   * played once. Sound errors are ignored.
   */
  public final void playSound(int eventType)
  {
    try
    {
      // Asking for the music while it plays leaves it playing.
      if (currentSound == sounds[eventType] && eventType == 5)
      {
        if (currentSound.getState() == Sound.SOUND_PLAYING)
        {
          return;
        }
      }
      // Only one sound plays at a time, so any new request stops the current one.
      currentSound.stop();
      if ( (app.musicOn && eventType == 5) || (app.sfxOn && eventType != 5))
      {
        currentSound = sounds[eventType];
        // Volume steps are scaled by 25.
        currentSound.setGain(app.soundVolume * 25);
        currentSound.play(eventType == 5 ? 0 : 1);
      }
    }
    catch (Exception e)
    {
    }
  }

  public final void stopSound()
  {
    if (currentSound != null)
    {
      currentSound.stop();
    }
  }

  /**
   * Fills the whole 96x65 screen with an ARGB colour. The array holds x values in 0..3 and y
   * values in 4..7.
   */
  private void fillScreen(DirectGraphics dg, int color)
  {
    int[] coords =
    {
      0, 96,  96, 0,  0, 0,  65, 65
    };
    dg.fillPolygon(coords, 0, coords, 4, 4, color);
  }

  /**
   * Only play has to leave for the in-game menu. An exception exits the game.
   */
  public void pausePlay()
  {
    try
    {
      switch (state)
      {
        // Only play is left for the in-game menu; other states keep running.
        case STATE_GAME:
          app.showScreen(STATE_GAME_MENU);
          break;
      }
    }
    catch (Exception e)
    {
      app.exitGame();
    }
  }

  /**
   * Each draw method resets the clip this way before drawing an area, because a clip left over
   * from an earlier draw would hide pixels.
   */
  private void setClipRect(Graphics g, int x, int y, int w, int h)
  {
    g.setClip(x, y, w, h);
    g.clipRect(x, y, w, h);
  }

  // caps the alpha nibble of every pixel at the given value
  public static final short[] capAlpha(short[] original, int alphaCap)
  {
    short[] arr = new short[original.length];
    for (int i = original.length; i-- > 0; )
    {
      // Example: with a cap of 0x7000, pixel 0xF123 becomes 0x7123 and 0x3123 stays as it is.
      arr[i] = (original[i] & 0xF000) > alphaCap ? (short) ((original[i] & 0x0FFF) | alphaCap) : original[i];
    }
    return arr;
  }

  /**
   * Skips whole chunks, each a short length and its bytes.
   */
  public static final void skipChunks(DataInputStream in, int chunkAmount) throws IOException
  {
    while (chunkAmount-- > 0)
    {
      in.skip(in.readShort());
    }
  }

  /**
   * Rises from 0 to 15 over fadeDuration frames, stays at 15, and falls back over the last
   * fadeDuration frames. Type 0 uses half the duration, a negative type the whole duration and a
   * positive type that many frames.
   */
  public static final int gaugeLevel(int maxDuration, int elapsed, int transitionType)
  {
    int halfDuration = maxDuration / 2;
    int fadeDuration = transitionType == 0 ? halfDuration : transitionType < 0 ? maxDuration : transitionType;
    int outlastTime = maxDuration - elapsed;
    return elapsed < fadeDuration ? 15 * elapsed / fadeDuration : outlastTime < fadeDuration ? 15 * outlastTime / fadeDuration : 15;
  }
  
  public final void flushInput()
  {
    // Keys are dropped from here until paint completes a frame.
    ignoreInput = true;
    queueTail = queueHead;
    int lastEvent = queueTail == 0 ? eventQueue.length - 1 : queueTail - 1;
    // A release has neither the press nor the repeat bit, so repeatLastEvent stops repeating a key
    // still held across the screen change.
    eventQueue[lastEvent] = (eventQueue[queueHead] & 0xFF) | EVENT_RELEASED;
  }
}
