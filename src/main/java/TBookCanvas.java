import com.hellomoto.fullscreen.FullCn;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Обработчик событий canvas
 */
public class TBookCanvas extends FullCn {

  private TBookMIDlet fMidlet;

  /**
   * Создает экземпляр canvas
   * @param iMidlet приложение
   */
  public TBookCanvas(TBookMIDlet iMidlet) {
    fMidlet = iMidlet;
  }

  /**
   * Рисует canvas
   * @param g контекст рисования
   */
  protected void paint(Graphics g) {
    fMidlet.paint(g);
  }

  /**
   * Нажатие кнопки телефона
   * @param keyCode код кнопки телефона
   */
  public void keyPressed(int keyCode) {
    // The game action is resolved here from the canvas. All state and drawing stay in the MIDlet.
    fMidlet.keyPressed(keyCode, getGameAction(keyCode));
  }

  /**
   * Включает или выключает подсветку
   * @param iLight true - включить на самое долгое время, false - выключить
   */
  public void light(boolean iLight) {
    Display.getDisplay(fMidlet).flashBacklight(iLight ? Integer.MAX_VALUE : 0);
  }

}
