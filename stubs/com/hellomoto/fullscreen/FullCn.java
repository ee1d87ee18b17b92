// Stand-in for the handset maker's full-screen canvas, which the phone provides and no registry serves.
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

/**
 * Canvas, занимающий весь экран
 */
public abstract class FullCn extends Canvas {

  /**
   * Создает canvas в полноэкранном режиме
   */
  protected FullCn() {
    setFullScreenMode(true);
  }

}
