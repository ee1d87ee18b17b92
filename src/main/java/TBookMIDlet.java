import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Книга
 */
public class TBookMIDlet extends MIDlet implements CommandListener {

  /**
   * Дисплей
   */
  private Display fDisplay;

  /**
   * Canvas
   */
  private TBookCanvas fCanvas;

  /**
   * Кэш для шрифтов
   */
  private short[] fCharBuff;

  /**
   * Смещения символов в кэше шрифта
   */
  private short[] fCharOffset;

  /**
   * Высота шрифта в пикселах
   */
  private int fCharHeight;

  /**
   * Буфер для одной страницы
   */
  private byte[] fPageBuff;

  /**
   * Текущий номер позиции страницы в файле
   */
  private int fCursorPos;

  /**
   * Ширина canvas
   */
  private int gw;

  /**
   * Высота canvas
   */
  private int gh;

  /**
   * Номер позиции страницы в массиве для перехода по ^ < v > клавишам
   */
  private int fPagePos;

  /**
   * Номер позиции в файле книги
   */
  private int fBookCursorPos;

  /**
   * Предыдущая выведенная позиция на экран в файле
   */
  private int fPrevCursorPos;

  /**
   * Включен режим вывода информации о книге
   */
  private boolean fAbout;

  /**
   * Разрешение режима переносов слов
   */
  private boolean fWordWrapEn;

  /**
   * Включен режим подсветки
   */
  private boolean fLightMode;

  /**
   * Включен режим отладки
   */
  private boolean fDebugMode;

  /**
   * Режим просмотра книга [1] или помощь [0]
   */
  private boolean fViewMode;

  /**
   * Режим просмотра, для которого загружены буферы
   */
  private boolean fLastViewMode;

  /**
   * Тип информационных сообщений на экране<br>
   * 0 нет информации<br>
   * 1 информационное сообщение поверх страницы<br>
   * 2 заставка<br>
   * 3 информационное сообщение после вывода страницы<br>
   * 4 список клавиш<br>
   */
  private int fInfoMode;

  /**
   * Номер блока данных
   */
  private int fBlockPos;

  /**
   * Размер книги
   */
  private int fBookSize;

  /**
   * Размер помощи
   */
  private int fHelpSize;

  /**
   * Время вывода страницы в мс
   */
  private int fPaintTime;

  /**
   * Номер блока, загруженного в первый буфер
   */
  private int fBuffPos0;

  /**
   * Номер блока, загруженного во второй буфер
   */
  private int fBuffPos1;

  /**
   * Сколько и каких буферов загружено в память
   */
  private int fBuffMode;

  /**
   * Цвет фона
   */
  private int fBackColor;

  /**
   * Цвет шрифта
   */
  private int fFontColor;

  private int fSpace;

  /**
   * Размер буфера для одной страницы
   */
  private final int fPageBuffSize = 2000;

  /**
   * Размер массива начала позиций страниц
   */
  private final int fPagesStartSize = 200;

  /**
   * Массив начала страниц
   */
  private int[] fPagesStart;

  /**
   * Первый буфер 8К
   */
  private byte[] fBuff0;

  /**
   * Второй буфер 8К
   */
  private byte[] fBuff1;

  /**
   * Полный список возможностей программы
   */
  private String fFullHelp[] = {"1 full help", "2 keys", "3 word wrap", "4 first page", "5 save bookmark",
    "6 goto bookmark", "7 prev page", "9 light on/off", "0*# next page"};

  /**
   * Краткий список возможностей программы
   */
  private String fShortHelp[] = {"1 full hlp", "2 keys", "3 w wrap", "4 first", "5 save mark", "6 goto mark",
    "7 prev", "9 light", "0*# next"};

  /**
   * Тестовая строка для отладки.
   */
  private String fTest = "Test message 1. Test message 2. Test message 3. Test message 4. ";

  /**
   * Имя файла с книгой
   */
  private String fBookFile = "/book";

  /**
   * Имя файла с помощью
   */
  private String fHelpFile = "/help";

  //------------------------------------------------------------------------------------------------------------

  /**
   * Текст информационного сообщения
   */
  private String fInfoMsg;

  /**
   * Логотип программы
   */
  private String fLogo = "www.bookreader.example";

  //------------------------------------------------------------------------------------------------------------

  /**
   * Создает приложение и открывает первый canvas
   */
  public TBookMIDlet() {
    int i, v;
    byte b;
    short s;
    fViewMode = false;
    fCharOffset = new short[256];
    fPageBuff = new byte[fPageBuffSize];
    fBlockPos = 0;
    fPagesStart = new int[fPagesStartSize];
    fBuff0 = new byte[8192];
    fBuff1 = new byte[8192];
    // -1 matches no block, so the first showPage loads both buffers.
    fBuffPos0 = -1;
    fBuffPos1 = -1;
    fWordWrapEn = true;
    fSetInfo(2, "mjBook reader 2.5");
    fBackColor = 0xFFFFFF;
    fFontColor = 0;
    // отобразить первый canvas
    fDisplay = Display.getDisplay(this);
    fCanvas = new TBookCanvas(this);
    fDisplay.setCurrent(fCanvas);
    fCanvas.repaint();
    // загрузить шрифт
    try {
      InputStream is = getClass().getResourceAsStream("/font.dat");
      DataInputStream in = new DataInputStream(is);
      fCharHeight = in.readByte();
      fCharBuff = new short[in.readShort()];
      v = 0;
      // The font resource holds a height byte, then the total entry count, then for each of the
      // 256 byte values a width byte followed by that many column shorts.
      for (i = 0; i < 256; i++) {
        s = in.readByte();
        fCharOffset[i] = (short)v;
        fCharBuff[v++] = s;
        if (s > 0) {
          for (b = 0; b < s; b++) {
            fCharBuff[v++] = in.readShort();
          }
        }
      }
      in.close();
      is = getClass().getResourceAsStream("/font.dat");
      in = new DataInputStream(is);
      fCharHeight = in.readByte();
      in.close();
    }
    catch (Exception ex) {
      System.out.println("font io error: " + ex.getMessage());
    }
    // загрузить параметры
    try {
      // The cfg resource holds the help size, book size, background and font colours. If it fails
      // to load, the white and black defaults and zero sizes remain.
      InputStream is = getClass().getResourceAsStream("/cfg.dat");
      DataInputStream in = new DataInputStream(is);
      fHelpSize = in.readInt();
      fBookSize = in.readInt();
      fBackColor = in.readInt();
      fFontColor = in.readInt();
      in.close();
    }
    catch (Exception ex) {
      System.out.println("cfg io error: " + ex.getMessage());
    }
  }

  /**
   * Запуск приложения
   */
  public void startApp() {
  }

  /**
   * Приостановка приложения
   */
  public void pauseApp() {
  }

  /**
   * Выйти из приложения.
   * @param unconditional признак условий выхода из приложения
   */
  public void destroyApp(boolean unconditional) {
  }

  /**
   * Обработчик команд
   */
  public void commandAction(Command c, Displayable d) {
  }

  //------------------------------------------------------------------------------------------

  /**
   * Рисует canvas
   * @param g контекст рисования
   */
  public synchronized void paint(Graphics g) {
    // оценить начало вывода
    long t0 = System.currentTimeMillis();
    // Modes 1, 2 and 4 draw only the message, not the page. Mode 3 draws the page first and then
    // shows the message as mode 1.
    switch (fInfoMode) {
      case 1:
      case 2:
      case 4:
        paintInfoMsg(g);
        break;
      //-------------------------------------------------------------------------------------------------------
      default:
        paintOffScreen(g);
        if (fInfoMode == 3) {
          fInfoMode = 1;
          paintInfoMsg(g);
        }
        break;
    }
    if (fDebugMode) {
      paintDebugMsg(g);
    }
    // время вывода экрана
    fPaintTime = (int)(System.currentTimeMillis() - t0);
  }

  //------------------------------------------------------------------------------------------------

  /**
   * Рисует информационное сообщение
   * @param g контекст рисования
   */
  private void paintInfoMsg(Graphics g) {
    int x, y, w, h, tw, th;
    Font f;
    switch (fInfoMode) {
      case 2:
        // gw and gh are set only here. The constructor starts in mode 2, so the first paint always
        // fills them before any page is drawn.
        gw = g.getClipWidth();
        gh = g.getClipHeight();
        // A clip height of exactly 144 is replaced with 208.
        if (gh == 144) {
          gh = 208;
        }
        g.setColor(0xffffff);
        g.fillRect(0, 0, gw, gh);
        f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(f);
        th = f.getHeight();
        tw = f.stringWidth(fLogo);
        // вывести нижнюю фразу заставки
        y = gh - th - 2;
        x = (gw - tw) >> 1;
        g.setColor(0);
        g.drawString(fLogo, x, y, Graphics.TOP | Graphics.LEFT);
        // далее вывести сообщение поверх заставки
      //---------------------------------------------------------------------------------------------------
      case 1:
        // вывести по центру вверху экрана сообщение
        f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(f);
        tw = f.stringWidth(fInfoMsg) + 4;
        th = f.getHeight() + 5;
        x = (gw - tw) >> 1;
        y = 8;
        g.setColor(0xffd5e0);
        g.fillRect(x, y, tw, th);
        g.setColor(0);
        g.drawRect(x, y, tw, th);
        g.drawLine(x + 1, y + th + 1, x + tw, y + th + 1);
        g.drawLine(x + tw + 1, y + 1, x + tw + 1, y + th + 1);
        g.drawString(fInfoMsg, x + 3, y + 3, Graphics.TOP | Graphics.LEFT);
        // Mode 1 after drawing means the next key dismisses the message.
        fInfoMode = 1; // перейти в обычное состояние
        break;
      //-------------------------------------------------------------------------------------------------
      case 4:
        f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(f);
        // расчитать размеры и координаты области сообщения
        w = gw - 8;
        h = gh - 8;
        tw = w;
        th = h;
        x = 2;
        y = 2;
        // рисовать сообщение
        g.setColor(0xffd5e0);
        g.fillRect(x, y, tw, th);
        g.setColor(0);
        g.drawRect(x, y, tw, th);
        g.drawLine(x + 1, y + th + 1, x + tw, y + th + 1);
        g.drawLine(x + tw + 1, y + 1, x + tw + 1, y + th + 1);
        // рисовать текст внутри сообщения с переносом по порядку срок
        if (gh >= 128) {
          // The full help text needs a screen at least 128 pixels tall, and shorter screens get
          // the abbreviated list.
          fDrawMenu(g, f, fFullHelp, h, w, x + 2, y + 4);
        }
        else {
          fDrawMenu(g, f, fShortHelp, h, w, x + 2, y + 4);
        }
        break;
      default:
        break;
      //-------------------------------------------------------------------------------------------------------
    }
  }

  //------------------------------------------------------------------------------------------------

  /**
   * Рисует отладочную информацию на дисплее
   * @param g контекст рисования
   */
  private void paintDebugMsg(Graphics g) {
    Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    g.setFont(f);
    int h = f.getHeight();
    g.setColor(0xb0c000);
    // Two text lines are reserved at the bottom for the cursor, buffer state and paint time, then
    // free and total memory.
    g.fillRect(0, gh - h * 2 - 3, gw, h * 2 + 3);
    g.setColor(0);
    String s =
        fCursorPos + "," + fBuffMode + "," + fBuffPos0 + "," + fBuffPos1 + "," + fPaintTime +
        " ms";
    g.drawString(s, 1, gh - h * 2 - 2, Graphics.TOP | Graphics.LEFT);
    s = Runtime.getRuntime().freeMemory() + "," + Runtime.getRuntime().totalMemory();
    g.drawString(s, 1, gh - h - 2, Graphics.TOP | Graphics.LEFT);
  }

  //------------------------------------------------------------------------------------------------------------

  /**
   * Нарисовать меню
   * @param g графика
   * @param f шрифт
   * @param sl массив строк для вывода
   * @param iMenuHeight высота меню
   * @param iMenuRight ширина меню
   * @param iMenuLeft левый отступ меню
   * @param iMenuTop верхний отступ меню
   */
  private void fDrawMenu(Graphics g, Font f, String sl[], int iMenuHeight, int iMenuRight, int iMenuLeft, int iMenuTop) {
    int dy = iMenuTop;
    int dx = iMenuLeft;
    // дополнительное расстояние между строками
    int dl = 2;
    int v = f.getHeight() + dl;
    int mw = 0;
    for (int i = 0; i < sl.length; i++) {
      g.drawString(sl[i], dx + dl, dy, Graphics.TOP | Graphics.LEFT);
      dy += v;
      // When the next line would pass the bottom, drawing restarts at the top in a column
      // right-aligned to the widest remaining string.
      if (dy + v > iMenuHeight) {
        // перейти на колонку вправо если строки не влезают в отведенное место
        mw = 0;
        for (int j = i + 1; j < sl.length; j++) {
          int sw = f.stringWidth(sl[j]);
          if (sw > mw) {
            mw = sw;
          }
        }
        dx = (iMenuRight - mw) - dl - dl;
        dy = iMenuTop;
      }
    }
  }

  //----------------------------------------------------------------------------------------------
  /**
   * Загрузить буфер 8к из потока данных
   * @param iBuffNo номер буфера, куда загружать данные
   * @param iBlockNo номер блока
   */
  private void fLoadBuff(int iBuffNo, int iBlockNo) {
    int l;
    int r;
    try {
      String path = fViewMode ? fBookFile : fHelpFile;
      // Blocks are separate resources named by prefix, block number and ".dat", such as
      // "/book3.dat".
      InputStream is = getClass().getResourceAsStream(path + iBlockNo + ".dat");
      DataInputStream in = new DataInputStream(is);
      // The buffer is zero-filled before reading. Bytes past a short block, or the whole buffer
      // when the resource fails to open, stay 0, and getStrLen treats 0 as end of text. A stream
      // may return a block in parts, so reads go on until the block ends or the buffer is full.
      if (iBuffNo == 0) {
        for (l = 0; l < fBuff0.length; l++) {
          fBuff0[l] = 0;
        }
        for (l = 0; (r = in.read(fBuff0, l, fBuff0.length - l)) > 0; l += r) {
        }
      }
      else {
        for (l = 0; l < fBuff1.length; l++) {
          fBuff1[l] = 0;
        }
        for (l = 0; (r = in.read(fBuff1, l, fBuff1.length - l)) > 0; l += r) {
        }
      }
      in.close();
    }
    catch (Exception ex) {
      System.out.println("data io error: " + ex.getMessage());
    }
  }

  //----------------------------------------------------------------------------------------------
  /**
   * Загрузить в буфер страницу с текущей позиции<br>
   * Читать по требуемому адресу две страницы по 8К загрузить в буфер.
   * при повторном открытии в тех же пределах не обновлять.
   */
  private synchronized void showPage() {
    // Block numbers refer to a different file once the mode changes. The page history, cursor and
    // cached block numbers are reset so neither buffer is taken as holding the new file's data.
    if (fLastViewMode != fViewMode) {
      fLastViewMode = fViewMode;
      for (int i = 0; i < fPagesStart.length; i++) {
        fPagesStart[i] = 0;
      }
      fPagePos = 0;
      fCursorPos = 0;
      fBuffPos0 = -1;
      fBuffPos1 = -1;
    }
    // The page on screen starts here; paintOffScreen counts from it on every paint.
    fPrevCursorPos = fCursorPos;
    // The cursor is split into an 8192-byte block number and an offset within it. For example,
    // cursor 8000 gives block 0, offset 8000 and 192 bytes to the block end (ldiv), and the
    // remaining 1808 (lres) come from block 1. The page size of 2000 is below 8192, so a page
    // never spans more than two blocks.
    int l = fCursorPos & 0x1fff;
    int bn = fCursorPos >> 13;
    int be = (fCursorPos + fPageBuffSize) >> 13;
    int ldiv = 8192 - l;
    int lres = 0;
    if (ldiv > fPageBuffSize) {
      ldiv = fPageBuffSize;
    }
    else {
      lres = fPageBuffSize - ldiv;
    }
    // When the whole page lies inside one block, the following block is still paired with it. For
    // example, cursor 9000 gives blocks 1 and 2, with ldiv 2000 and lres 0.
    if (bn == be) {
      be = bn + 1;
    }
    // загрузить данные
    int i = 0;
    // The two 8K buffers have no fixed order. Each branch reuses whichever buffer already holds
    // block bn or be and loads only the missing one. fBuffPos0 and fBuffPos1 must always name the
    // block held by fBuff0 and fBuff1. fBuffMode records which branch ran and is shown only in the
    // debug line.
    if (bn == fBuffPos0) {
      if (be == fBuffPos1) {
        // буфера в памяти
        fBuffMode = 1;
      }
      else {
        // вместо буфера 1 загрузить следующий
        fLoadBuff(1, be);
        fBuffMode = 2;
      }
      fBuffPos0 = bn;
      fBuffPos1 = be;
      for (int i1 = l; i1 < l + ldiv; i1++) {
        fPageBuff[i++] = fBuff0[i1];
      }
      for (int i1 = 0; i1 < lres; i1++) {
        fPageBuff[i++] = fBuff1[i1];
      }
    }
    else if (bn == fBuffPos1) {
      // если в буфере развернуть
      if (be == fBuffPos0) {
        fBuffMode = 3;
      }
      else {
        fLoadBuff(0, be);
        fBuffMode = 4;
      }
      fBuffPos1 = bn;
      fBuffPos0 = be;
      for (int i1 = l; i1 < l + ldiv; i1++) {
        fPageBuff[i++] = fBuff1[i1];
      }
      for (int i1 = 0; i1 < lres; i1++) {
        fPageBuff[i++] = fBuff0[i1];
      }
    }
    else if (be == fBuffPos0) {
      fLoadBuff(1, bn);
      fBuffMode = 5;
      fBuffPos1 = bn;
      fBuffPos0 = be;
      for (int i1 = l; i1 < l + ldiv; i1++) {
        fPageBuff[i++] = fBuff1[i1];
      }
      for (int i1 = 0; i1 < lres; i1++) {
        fPageBuff[i++] = fBuff0[i1];
      }
    }
    else if (be == fBuffPos1) {
      fLoadBuff(0, bn);
      fBuffMode = 6;
      fBuffPos0 = bn;
      fBuffPos1 = be;
      for (int i1 = l; i1 < l + ldiv; i1++) {
        fPageBuff[i++] = fBuff0[i1];
      }
      for (int i1 = 0; i1 < lres; i1++) {
        fPageBuff[i++] = fBuff1[i1];
      }
    }
    else {
      fLoadBuff(0, bn);
      fLoadBuff(1, be);
      fBuffPos0 = bn;
      fBuffPos1 = be;
      fBuffMode = 7;
      for (int i1 = l; i1 < l + ldiv; i1++) {
        fPageBuff[i++] = fBuff0[i1];
      }
      for (int i1 = 0; i1 < lres; i1++) {
        fPageBuff[i++] = fBuff1[i1];
      }
    }
  }

  //----------------------------------------------------------------------------------------------

  /**
   * Является ли символ частью слова, а не разделителем
   * @param b код символа
   * @return true - является
   */
  private boolean isAlpha(int b) {
    // Only these characters count as separators for word wrap.
    int[] separators = {' ', '!', ',', '-', ':', ';', '?'};
    for (int i = 0; i < separators.length; i++) {
      if (separators[i] == b) {
        return false;
      }
    }
    return true;
  }

  //----------------------------------------------------------------------------------------------

  /**
   * Получить длину строки в буфере, которая поместится на экран, с возможностью переноса по словам
   * @return значение длины строки в буфере
   * @param iPageBuffPos позиция в буфере
   * @param iWidth ширина области вывода
   */
  private int getStrLen(int iPageBuffPos, int iWidth) {
    int n = -1;
    int i = iPageBuffPos;
    int w = 0;
    while (i < fPageBuffSize - 1) {
      // код символа
      int b = fPageBuff[i] & 255;
      // признак конца строки
      if (b == 13) {
        return i - iPageBuffPos + 1;
      }
      // признак конца файла или буфера 8К
      if (b == 0) {
        return i - iPageBuffPos;
      }
      // если символ является разделителем, запомнить позицию
      boolean alpha = isAlpha(b);
      if (!alpha) {
        n = i;
      }
      // длина символа
      w += fCharBuff[fCharOffset[b]];
      if (w > iWidth) {
        // если не влезла строка
        if (alpha & fWordWrapEn & (n >= iPageBuffPos)) {
          // перенести строку после последнего разделителя
          return n + 1 - iPageBuffPos;
        }
        else {
          // обрезать строку по ширине экрана
          return i - iPageBuffPos;
        }
      }
      i++;
    }
    // Reaching the next-to-last page buffer byte without a break or end marker consumes a single
    // character.
    return 1;
  }

  //----------------------------------------------------------------------------------------------

  /**
   * Рисует страницу книги на экране
   * @param g контекст рисования
   */
  private void paintOffScreen(Graphics g) {
    int dx = 0;
    int dy = 0;
    int w = 0;
    int l = 0;
    int j = 0;
    int x = 0;
    g.setColor(fBackColor);
    g.fillRect(0, 0, gw, gh);
    g.setColor(fFontColor);
    dy = 0;
    int pageBuffPos = 0;
    // fPrevCursorPos keeps the start of the page being drawn. fCursorPos is counted from it by every
    // consumed character, so after painting it points at the first byte of the next page, however
    // often the page is painted. Next page relies on this.
    fCursorPos = fPrevCursorPos;
    try {
      for (int i = 0; i < fPageBuffSize - 1; i++) {
        dx = 1;
        l = getStrLen(pageBuffPos, gw - 2);
        if (l == 0) {
          break;
        }
        fCursorPos = fCursorPos + l;
        // вывод строки
        for (int k = 0; k < l; k++) {
          // fCharOffset points at the glyph's width entry, and the column shorts follow it. A
          // glyph 3 columns wide therefore takes 4 entries.
          j = fCharOffset[fPageBuff[pageBuffPos++] & 255];
          w = fCharBuff[j++];
          if (w > 0) {
            // рисовать пиксели в виде вертикальных полосок
            for (int i1 = 0; i1 < w; i1++) {
              x = fCharBuff[j++];
              int run = 0;
              int row = 0;
              // Each short is one pixel column, with bit 0 as the top row. Runs of set bits are
              // merged into one rectangle. For example, column 0b0110 at height 4 gives one
              // 2-pixel rectangle starting at row dy+1.
              for (row = 0; row < fCharHeight; row++) {
                if ((x & 0x01) != 0) {
                  run++;
                }
                else {
                  if (run != 0) {
                    g.fillRect(dx + i1, dy + row - run, 1, run);
                    run = 0;
                  }
                }
                x = x >> 1;
              }
              if (run != 0) {
                g.fillRect(dx + i1, dy + row - run, 1, run);
              }
            }
            dx = dx + w;
          }
        }
        dy = dy + fCharHeight;
        if (dy + fCharHeight > gh) {
          break;
        }
      }
      // оценить конечный размер
      if (fViewMode) {
        l = fBookSize;
      }
      else {
        l = fHelpSize;
      }
      // A size of 0 from a missing or empty cfg gives a full red bar and avoids dividing by zero.
      if (l == 0) {
        g.setColor(0xff0000);
        g.fillRect(gw - 1, 0, 1, gh);
        return;
      }
      // выбрать позицию
      int p = (fCursorPos * gh) / l;
      // рисовать позицию
      g.setColor(0, 255, 0);
      g.fillRect(gw - 1, 0, 1, p);
      g.setColor(255, 0, 0);
      g.fillRect(gw - 1, p, 1, gh);
    }
    catch (Exception ex) {
    }
  }

  /**
   * Нажатие клавиши игровой клавиатуры
   * @param keyCode код клавиши
   * @param gameAction код игрового действия
   */
  public void keyPressed(int keyCode, int gameAction) {
    // While a message or the key list is shown, any key only dismisses it and redraws the same page
    // from its start.
    if (fInfoMode == 1 || fInfoMode == 4) {
      fCursorPos = fPrevCursorPos;
      showPage();
      fInfoMode = 0;
    }
    else {

      switch (keyCode) {
        case Canvas.KEY_NUM1:
        case Canvas.KEY_NUM2:
        case Canvas.KEY_NUM3:
        case Canvas.KEY_NUM4:
        case Canvas.KEY_NUM5:
        case Canvas.KEY_NUM6:
        case Canvas.KEY_NUM7:
        case Canvas.KEY_NUM8:
        case Canvas.KEY_NUM9:
        case Canvas.KEY_NUM0:
          break;
        default:
          // Navigation keys are mapped onto digit keys: up and left go to the previous page, right
          // and down to the next, and fire saves the bookmark.
          switch (gameAction) {
            case Canvas.UP:
              keyCode = Canvas.KEY_NUM7;
              break;
            case Canvas.LEFT:
              keyCode = Canvas.KEY_NUM7;
              break;
            case Canvas.RIGHT:
              keyCode = Canvas.KEY_NUM0;
              break;
            case Canvas.DOWN:
              keyCode = Canvas.KEY_NUM0;
              break;
            case Canvas.FIRE:
              keyCode = Canvas.KEY_NUM5;
              break;
          }
          break;
      }
      // анализ нажатий клавиш
      switch (keyCode) {
        case Canvas.KEY_NUM1:
          fSetInfo(3, "help review");
          fViewMode = false;
          fCursorPos = 0;
          fPrevCursorPos = 0;
          showPage();
          break;
        case Canvas.KEY_NUM2:
          fInfoMode = 4;
          break;
        case Canvas.KEY_NUM3:
          fWordWrapEn = !fWordWrapEn;
          if (fWordWrapEn) {
            fSetInfo(1, "word wrap on");
          }
          else {
            fSetInfo(1, "word wrap off");
          }
          break;
        case Canvas.KEY_NUM4:
          // первая страница
          fSetInfo(3, "book review");
          fViewMode = true;
          fCursorPos = 0;
          fPrevCursorPos = 0;
          showPage();
          break;
        case Canvas.KEY_NUM5:
          // Сохранить место входа
          if (fViewMode) {
            // The saved position is fPrevCursorPos, the start of the page on screen.
            fSetInfo(1, "bookmark saved");
            fSaveBookMark();
          }
          break;
        case Canvas.KEY_NUM6:
          // Загрузить место входа
          if (fViewMode) {
            fSetInfo(3, "bookmark loaded");
            fViewMode = true;
            // The slot is advanced before jumping, so the previous-page key returns to the page
            // shown before the jump.
            fPagePos++;
            if (fPagePos >= fPagesStart.length) {
              fPagePos = 0;
            }
            fCursorPos = fPrevCursorPos;
            fLoadBookMark();
            fPagesStart[fPagePos] = fCursorPos;
            fPrevCursorPos = fCursorPos;
            showPage();
          }
          break;
        case Canvas.KEY_NUM7:
          // Перейти на предыдущую страницу
          fPagesStart[fPagePos] = 0;
          fPagePos--;
          if (fPagePos < 0) {
            fPagePos = fPagesStart.length - 1;
          }
          fCursorPos = fPagesStart[fPagePos];
          showPage();
          break;
        case Canvas.KEY_NUM8:
          fDebugMode = !fDebugMode;
          if (fDebugMode) {
            fSetInfo(3, "debug mode on");
          }
          else {
            fSetInfo(3, "debug mode off");
          }
          break;
        case Canvas.KEY_NUM9:
          // переключить подсветку
          fLightMode = !fLightMode;
          if (fLightMode) {
            fSetInfo(1, "light on");
          }
          else {
            fSetInfo(1, "light off");
          }
          fCanvas.light(fLightMode);
          break;
        default:
          // Перейти на следующую страницу
          fPagePos++;
          if (fPagePos >= fPagesStart.length) {
            fPagePos = 0;
          }
          fPagesStart[fPagePos] = fCursorPos;
          showPage();
          break;
      }
    }
    // serviceRepaints makes the paint, and the info mode changes it makes, complete before the
    // next key is handled.
    fCanvas.repaint();
    fCanvas.serviceRepaints();
  }

  //----------------------------------------------------------------------------------------------

  /**
   * Загрузить местоположение входа в книгу
   */
  private void fLoadBookMark() {
    try {
      RecordStore rs = RecordStore.openRecordStore("book", true);
      try {
        // With no saved record this throws a RecordStoreException subclass, and the cursor is
        // left unchanged.
        byte bb[] = rs.getRecord(1);
        int j = 0;
        // This decodes the three 7-bit groups in reverse order. Bytes 104, 7, 0 give 7*128+104 =
        // 1000.
        for (int i = 2; i >= 0; i--) {
          j = (j << 7) | (bb[i] & 0x7f);
        }
        fCursorPos = j;
      }
      finally {
        rs.closeRecordStore();
      }
    }
    catch (RecordStoreException ex) {
      System.err.println("read store error " + ex.getMessage());
    }
  }

  //----------------------------------------------------------------------------------------------

  /**
   * Сохранить местоположение входа в книгу
   */
  private void fSaveBookMark() {
    try {
      RecordStore rs = RecordStore.openRecordStore("book", true);
      int num = rs.getNumRecords();
      byte bb[] = new byte[4];
      int j = fPrevCursorPos ;
      // The position is stored as three 7-bit groups, lowest first, so only values up to 2097151
      // survive. For example, 1000 is stored as bytes 104, 7, 0.
      for (int i = 0; i < 3; i++){
        bb[i] = (byte)(j & 0x7f);
        j = j >> 7;
      }
      // Record 1 is always the bookmark. It is added only while the store is empty.
      if (num == 0) {
        rs.addRecord(bb, 0, 3);
      } else {
        rs.setRecord(1, bb, 0, 3);
      }
      rs.closeRecordStore();
    }
    catch (RecordStoreException ex) {
      System.err.println("save error " + ex.getMessage());
    }
  }

  //----------------------------------------------------------------------------------------------
  /**
   * Сет параметров информационного сообщения
   * @param iInfoMode тип отображения информационного сообщения на дисплее
   * @param iInfoMsg строка сообщения
   */
  private void fSetInfo(int iInfoMode, String iInfoMsg) {
    fInfoMode = iInfoMode;
    fInfoMsg = iInfoMsg;
  }

}
