import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas {

  private GameScreen game;

  public GameCanvas(GameScreen game) {
    this.game = game;
  }

  protected void paint(Graphics g) {
    game.paint(g);
  }

  /**
   * Press and release share one handler. Only the second argument tells them apart.
   */
  protected void keyPressed(int keyCode) {
    game.onKey(keyCode, GameScreen.EVENT_PRESSED);
  }

  protected void keyReleased(int keyCode) {
    game.onKey(keyCode, GameScreen.EVENT_RELEASED);
  }

  protected void hideNotify() {
    // MicroEmulator also hides a canvas that is only set current again; play pauses only when
    // another screen took its place.
    if (!isShown()) {
      game.pausePlay();
    }
  }
}
