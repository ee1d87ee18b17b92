/*
 * Runs TBookMIDlet inside MicroEmulator's headless host and checks it by phone key presses,
 * reading pixels from a copy of the emulated display and reading private fields by reflection.
 * start launches the host once. Every step then goes through press, which sends the key, waits in
 * settle for the event thread, and copies the screen. All tests share the one running application,
 * so the order annotations put the splash screen and the first help page first. fHelpPage1,
 * captured in the second test, is the reference that later tests compare against, and JUnit runs
 * the tests without @Order after the two ordered ones.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Font;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Приложение в headless-хосте MicroEmulator: нажатия клавиш, как на телефоне, и проверка экрана.
 * Один запуск служит всем тестам, как на телефоне: каждый тест кончается без сообщения на экране.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class TBookMIDletTest {

  /**
   * Цвет фона сообщения
   */
  static final int MESSAGE = 0xffd5e0;

  /**
   * Цвет отладочных строк
   */
  static final int DEBUG = 0xb0c000;

  /**
   * Коды клавиш телефона
   */
  static final int KEY_HELP = '1';
  static final int KEY_LIST = '2';
  static final int KEY_WRAP = '3';
  static final int KEY_BOOK = '4';
  static final int KEY_SAVE = '5';
  static final int KEY_GOTO = '6';
  static final int KEY_PREV = '7';
  static final int KEY_DEBUG = '8';
  static final int KEY_LIGHT = '9';
  static final int KEY_NEXT = '0';
  /**
   * Negative codes are passed to keyPressed unchanged, like the character codes of the digit keys
   * above.
   */
  static final int UP = -1;
  static final int DOWN = -2;
  static final int LEFT = -3;
  static final int RIGHT = -4;
  static final int FIRE = -5;

  /**
   * Первая страница помощи после заставки
   */
  static BufferedImage fHelpPage1;

  /**
   * Запускает приложение в хосте и ждет его canvas
   */
  @BeforeAll
  static void start() throws Exception {
    // get reflects on the test's own TBookMIDlet class, so the running instance must come from the
    // same class loader, or Field.get rejects it.
    Headless.main(new String[] {"--appclassloader", "system", "TBookMIDlet"});
    // Polls at most 200 times with 50 ms between checks, about 10 s in all. If no canvas appears,
    // the loop just ends and the failure surfaces in settle.
    for (int i = 0; i < 200 && (MIDletBridge.getMIDletAccess() == null
        || MIDletBridge.getMIDletAccess().getDisplayAccess() == null
        || MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() == null); i++) {
      Thread.sleep(50);
    }
    settle();
  }

  /**
   * Ждет, пока поток событий обработает все, что в очереди, и перерисовки, которые поставила клавиша
   */
  static void settle() throws Exception {
    // callSerially runs the task after pending events and repaints. The first round covers the key
    // itself, and the second covers repaints that the key's handler queued during the first round.
    for (int i = 0; i < 2; i++) {
      CountDownLatch done = new CountDownLatch(1);
      display().getDisplay().callSerially(done::countDown);
      assertTrue(done.await(10, TimeUnit.SECONDS));
    }
  }

  /**
   * @return дисплей приложения в хосте
   */
  static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  /**
   * Нажимает клавишу, как клавиатура телефона
   * @param iKey код клавиши
   * @return экран после перерисовки
   */
  static BufferedImage press(int iKey) throws Exception {
    display().keyPressed(iKey);
    settle();
    return screen();
  }

  /**
   * @return копия экрана
   */
  static BufferedImage screen() {
    // The casts assume the J2SE device. The backing image is redrawn in place by later repaints.
    Image image = ((J2SEMutableImage) ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay())
        .getDisplayImage()).getImage();
    // The snapshot keeps a screen unchanged across later presses, which the comparisons between
    // pages need.
    BufferedImage copy = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
    copy.getGraphics().drawImage(image, 0, 0, null);
    return copy;
  }

  /**
   * @return число точек цвета iColor в прямоугольнике
   */
  static int count(BufferedImage iScreen, int iColor, int iX, int iY, int iW, int iH) {
    int n = 0;
    for (int y = iY; y < iY + iH; y++) {
      for (int x = iX; x < iX + iW; x++) {
        // The mask drops alpha, so opaque white 0xffffffff compares as 0xffffff. The rectangle
        // must lie inside the image, or getRGB throws.
        n += (iScreen.getRGB(x, y) & 0xffffff) == iColor ? 1 : 0;
      }
    }
    return n;
  }

  /**
   * Проверяет, что вверху экрана сообщение с текстом iMsg: его рамка на ширину текста
   */
  static void assertMessage(BufferedImage iScreen, String iMsg) {
    // Row 9 crosses the message box, whose fill is expected to be the text width plus 3. A text 60
    // pixels wide needs exactly 63 MESSAGE pixels on that row.
    int w = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(iMsg);
    assertEquals(w + 3, count(iScreen, MESSAGE, 0, 9, iScreen.getWidth(), 1), iMsg);
  }

  /**
   * @return значение закрытого поля приложения
   */
  static Object get(String iName) throws Exception {
    java.lang.reflect.Field f = TBookMIDlet.class.getDeclaredField(iName);
    f.setAccessible(true);
    // Returns the field's value from the MIDlet now running. field casts this to Integer, so use
    // field only for int fields.
    return f.get(MIDletBridge.getCurrentMIDlet());
  }

  /**
   * @return значение закрытого поля int приложения
   */
  static int field(String iName) throws Exception {
    return (Integer) get(iName);
  }

  /**
   * Проверяет, что экраны совпадают до точки
   */
  static void assertSame(BufferedImage iExpected, BufferedImage iActual) {
    assertTrue(same(iExpected, iActual), "the screen differs");
  }

  /**
   * @return true, если экраны совпадают до точки
   */
  static boolean same(BufferedImage iA, BufferedImage iB) {
    // Walks iA's size and stops at the first differing pixel. iB must be at least as large, or
    // getRGB throws.
    for (int y = 0; y < iA.getHeight(); y++) {
      for (int x = 0; x < iA.getWidth(); x++) {
        if (iA.getRGB(x, y) != iB.getRGB(x, y)) {
          return false;
        }
      }
    }
    return true;
  }

  @Test
  @Order(1)
  void startShowsTheSplash() {
    BufferedImage s = screen();
    assertMessage(s, "mjBook reader 2.5");
    int h = s.getHeight();
    // Colour 0 is black, and more than 50 black pixels in the bottom 20 rows count as the logo
    // line.
    assertTrue(count(s, 0, 0, h - 20, s.getWidth(), 20) > 50, "the logo line");
    // Rows 60 to 159 must be white across the full width, so width × 100 pixels.
    assertEquals(s.getWidth() * 100, count(s, 0xffffff, 0, 60, s.getWidth(), 100), "a white splash");
  }

  @Test
  @Order(2)
  void firstKeyShowsHelpPageOne() throws Exception {
    fHelpPage1 = press(KEY_NEXT);
    int w = fHelpPage1.getWidth();
    int h = fHelpPage1.getHeight();
    // The last column is left out because it holds the progress bar.
    assertTrue(count(fHelpPage1, 0, 0, 0, w - 1, h) > 500, "glyphs in the font colour");
    assertTrue(count(fHelpPage1, 0xffffff, 0, 0, w - 1, h) > w * h / 2, "the background colour");
    // count finds the number of green pixels anywhere in the column, and red must then fill every
    // row from that number down. With h = 320 and green = 40, rows 40 to 319 must all be red.
    int green = count(fHelpPage1, 0x00ff00, w - 1, 0, 1, h);
    assertTrue(green > 0 && count(fHelpPage1, 0xff0000, w - 1, green, 1, h - green) == h - green, "progress");
  }

  @Test
  @Order(3)
  void key1ShowsHelpFromItsFirstPage() throws Exception {
    // The KEY_NEXT right after a message clears it and shows the current page without turning it,
    // which is why the third press matches fHelpPage1 again.
    assertFalse(same(fHelpPage1, press(KEY_NEXT)));
    assertMessage(press(KEY_HELP), "help review");
    assertSame(fHelpPage1, press(KEY_NEXT));
  }

  @Test
  void key4ShowsTheBookFromItsFirstPage() throws Exception {
    assertMessage(press(KEY_BOOK), "book review");
    BufferedImage page = press(KEY_NEXT);
    assertFalse(same(fHelpPage1, page));
    assertTrue(count(page, 0, 0, 0, page.getWidth() - 1, page.getHeight()) > 500, "glyphs");
    // A second KEY_BOOK goes back to the book's first page, the same page as before.
    press(KEY_BOOK);
    assertSame(page, press(KEY_NEXT));
  }

  @Test
  void key3SwitchesWordWrap() throws Exception {
    press(KEY_HELP);
    press(KEY_NEXT);
    assertMessage(press(KEY_WRAP), "word wrap off");
    BufferedImage off = press(KEY_NEXT);
    int w = off.getWidth();
    assertFalse(same(fHelpPage1, off));
    // The top 13 rows must still match with wrap off, while the rest of the page differs.
    assertSame(fHelpPage1.getSubimage(0, 0, w, 13), off.getSubimage(0, 0, w, 13));
    assertMessage(press(KEY_WRAP), "word wrap on");
    assertSame(fHelpPage1, press(KEY_NEXT));
  }

  @Test
  void key8SwitchesTheDebugLines() throws Exception {
    BufferedImage s = press(KEY_DEBUG);
    assertMessage(s, "debug mode on");
    int w = s.getWidth();
    int h = s.getHeight();
    // More than w × 10 debug pixels in the bottom 20 rows means over half of that band.
    assertTrue(count(press(KEY_NEXT), DEBUG, 0, h - 20, w, 20) > w * 10, "debug lines");
    assertMessage(press(KEY_DEBUG), "debug mode off");
    assertEquals(0, count(press(KEY_NEXT), DEBUG, 0, 0, w, h));
  }

  @Test
  void nextPagesFollowEachOtherAcrossBlocks() throws Exception {
    // The book is rebuilt from two resources: the first 8192 bytes come from book0.dat and the
    // rest from book1.dat, up to fBookSize. readFully throws EOFException if a resource is
    // shorter.
    byte[] book = new byte[field("fBookSize")];
    new DataInputStream(getClass().getResourceAsStream("/book0.dat")).readFully(book, 0, 8192);
    new DataInputStream(getClass().getResourceAsStream("/book1.dat")).readFully(book, 8192, book.length - 8192);
    press(KEY_BOOK);
    press(KEY_NEXT);
    int end = field("fCursorPos");
    // Each page must start at the previous fCursorPos and hold the book's bytes from there. The
    // assert on a growing fCursorPos is what keeps the loop from running forever.
    while (end < book.length) {
      press(KEY_NEXT);
      assertEquals(end, field("fPrevCursorPos"), "the next page starts where the last one ended");
      byte[] page = (byte[]) get("fPageBuff");
      // The page buffer may reach past the book's end, so both bounds limit the compare.
      for (int i = 0; i < page.length && end + i < book.length; i++) {
        assertEquals(book[end + i], page[i], "byte " + (end + i));
      }
      assertTrue(field("fCursorPos") > end);
      end = field("fCursorPos");
    }
  }

  @Test
  void navigationKeysTurnOnePage() throws Exception {
    press(KEY_BOOK);
    BufferedImage p1 = press(KEY_NEXT);
    BufferedImage p2 = press(KEY_NEXT);
    assertFalse(same(p1, p2));
    // KEY_PREV, LEFT and UP turn back one page, while '*', '#' and RIGHT turn forward. DOWN also
    // moves forward, so the final KEY_PREV returns to p2.
    assertSame(p1, press(KEY_PREV));
    assertSame(p2, press('*'));
    assertSame(p1, press(LEFT));
    assertSame(p2, press('#'));
    assertSame(p1, press(UP));
    assertSame(p2, press(RIGHT));
    assertFalse(same(p2, press(DOWN)));
    assertSame(p2, press(KEY_PREV));
  }

  @Test
  void bookmarkKeepsThePageOnScreen() throws Exception {
    press(KEY_HELP);
    BufferedImage help = press(KEY_NEXT);
    // On a help page, save and load change nothing on screen and show no message.
    assertSame(help, press(KEY_SAVE));
    assertSame(help, press(KEY_GOTO));
    press(KEY_BOOK);
    press(KEY_NEXT);
    BufferedImage p2 = press(KEY_NEXT);
    assertMessage(press(KEY_GOTO), "bookmark loaded");
    assertSame(p2, press(KEY_NEXT));
    // FIRE saves the bookmark at p2. Two pages later, loading it must bring p2 back.
    assertMessage(press(FIRE), "bookmark saved");
    assertSame(p2, press(KEY_NEXT));
    press(KEY_NEXT);
    press(KEY_NEXT);
    assertMessage(press(KEY_GOTO), "bookmark loaded");
    assertSame(p2, press(KEY_NEXT));
  }

  @Test
  void key2ShowsTheWholeKeyList() throws Exception {
    press(KEY_HELP);
    BufferedImage page = press(KEY_NEXT);
    BufferedImage list = press(KEY_LIST);
    int w = list.getWidth();
    // In rows 3 to 39, any run of 20 black pixels in a row is taken as a message box border drawn
    // over the list.
    for (int y = 3; y < 40; y++) {
      int run = 0;
      for (int x = 4; x < w - 8; x++) {
        run = (list.getRGB(x, y) & 0xffffff) == 0 ? run + 1 : 0;
        assertTrue(run < 20, "a message box over the list");
      }
    }
    // The line pitch is the font height plus 2, and the ninth line starts at 6 + 8 × pitch. With a
    // 12-pixel font, the pitch is 14 and the band covers rows 118 to 131.
    int v = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() + 2;
    assertTrue(count(list, 0, 4, 6 + 8 * v, 80, v) > 10, "the last key in the list");
    assertSame(page, press(KEY_NEXT));
  }

  @Test
  void key9SwitchesTheLight() throws Exception {
    assertMessage(press(KEY_LIGHT), "light on");
    // Each KEY_NEXT clears the light message, so the test ends with no message on screen.
    press(KEY_NEXT);
    assertMessage(press(KEY_LIGHT), "light off");
    press(KEY_NEXT);
  }
}
