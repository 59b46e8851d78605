/*
 * Runs the sketch in a real window, posts mouse and key events to it and checks what the following
 * frame drew. Spy subclasses the sketch, collects the world-space ellipses and lines and every
 * text call of each frame into fresh lists, and publishes them as a Shot when draw ends. Each
 * helper posts its events and then calls frame(), which waits until a later frame has been drawn
 * and returns that Shot. Each test builds a new Spy through open() or started(), and the
 * @AfterEach method stops its draw loop.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/**
 * Runs the sketch as main does (runSketch with the name "uni"), needs a display (xvfb-run), posts
 * mouse and key events the way Processing's surface does and reads what the next frame drew.
 */
class uniTest {

  /**
   * Holds the world coordinates passed to ellipse, the screen position of that point under the
   * current matrix (from screenX and screenY), and the fill colour.
   */
  record Dot(float x, float y, float screenX, float screenY, int fill) {}

  /**
   * Snapshot of one frame; time is the sketch's timeScale read after draw returns.
   */
  record Shot(float time, List<Dot> dots, List<Float> rings, List<float[]> lines, List<String> texts) {
    boolean shows(String text) {
      // Matches substrings, so a test can check just the start of a longer label.
      return texts.stream().anyMatch(t -> t.contains(text));
    }
  }

  /** The sketch itself; it only notes the world-space drawing calls and the texts of each frame. */
  static class Spy extends uni {
    /**
     * Written on the animation thread and polled by the test thread in frame(), hence volatile.
     */
    volatile Shot last;
    /**
     * True between pushMatrix and popMatrix, so only calls made in that span count as world-space.
     */
    boolean world;
    List<Dot> dots = new ArrayList<>();
    List<Float> rings = new ArrayList<>();
    List<float[]> lines = new ArrayList<>();
    List<String> texts = new ArrayList<>();

    public void draw() {
      // New lists rather than clear(), so a Shot already returned keeps its own lists while the
      // next frame fills new ones.
      dots = new ArrayList<>(); rings = new ArrayList<>(); lines = new ArrayList<>(); texts = new ArrayList<>();
      super.draw();
      last = new Shot(timeScale, dots, rings, lines, texts);
    }
    public void pushMatrix() { super.pushMatrix(); world = true; }
    public void popMatrix() { super.popMatrix(); world = false; }
    public void ellipse(float x, float y, float w, float h) {
      // A filled ellipse is recorded as a galaxy dot, and an unfilled one is recorded as a ring by
      // its width.
      if (world && g.fill) dots.add(new Dot(x, y, screenX(x, y), screenY(x, y), g.fillColor));
      if (world && !g.fill) rings.add(w);
      super.ellipse(x, y, w, h);
    }
    public void line(float x1, float y1, float x2, float y2) {
      if (world) lines.add(new float[] { x1, y1, x2, y2 });
      super.line(x1, y1, x2, y2);
    }
    /**
     * Text is recorded whether or not it is drawn in world space, so panel and intro labels are
     * included.
     */
    public void text(String s, float x, float y) { texts.add(s); super.text(s, x, y); }
    public void text(String s, float x, float y, float w, float h) { texts.add(s); super.text(s, x, y, w, h); }
  }

  static final String TITLE = "TLW-Modell: Die Physik der Wirklichkeit";
  Spy s;

  @AfterEach
  void stop() { if (s != null) s.noLoop(); }

  Shot open() {
    s = new Spy();
    // Uses the same sketch name that main passes.
    PApplet.runSketch(new String[] { "uni" }, s);
    return frame();
  }

  Shot started() {
    open();
    // 512, 564 is the start button, as startButtonReplacesTheIntroWithPanelAndSlider checks.
    return click(512, 564);
  }

  /** Waits until a whole frame has been drawn after the events posted so far were handled. */
  Shot frame() {
    // Waiting three frames past the current count lets the frame in progress finish and a later
    // draw run after the posted events are dequeued; after 20 seconds the test fails.
    int target = s.frameCount + 3;
    long end = System.currentTimeMillis() + 20000;
    while (s.frameCount < target || s.last == null) {
      assertTrue(System.currentTimeMillis() < end, "no frame drawn");
      sleep(5);
    }
    return s.last;
  }

  static void sleep(long ms) {
    try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
  }

  void mouse(int action, int x, int y, int count) {
    // Modifiers are 0 and the button is LEFT; count is the click count for presses, and for wheel
    // events its sign gives the direction.
    s.postEvent(new MouseEvent(null, System.currentTimeMillis(), action, 0, x, y, PApplet.LEFT, count));
  }

  Shot click(int x, int y) {
    mouse(MouseEvent.PRESS, x, y, 1);
    mouse(MouseEvent.RELEASE, x, y, 1);
    return frame();
  }

  Shot drag(int x0, int y0, int x1, int y1) {
    mouse(MouseEvent.PRESS, x0, y0, 1);
    mouse(MouseEvent.DRAG, x1, y1, 1);
    mouse(MouseEvent.RELEASE, x1, y1, 1);
    return frame();
  }

  Shot wheel(int count, int steps) {
    // Each step is a separate wheel event at the same point, so the zoom factor is applied once
    // per step.
    for (int i = 0; i < steps; i++) mouse(MouseEvent.WHEEL, 600, 400, count);
    return frame();
  }

  Shot key(char k) {
    // The key code is the upper-case form of the character.
    s.postEvent(new KeyEvent(null, System.currentTimeMillis(), KeyEvent.PRESS, 0, k, Character.toUpperCase(k)));
    return frame();
  }

  /** Clicks the timeline bar where sliderPos becomes pos. */
  Shot slide(float pos) { return click(Math.round(50 + pos * 924), 720); }

  /**
   * Mirrors the slider's quadratic mapping from 0.001 to 3.5; for example, pos 0.5 gives 0.001 +
   * 0.25 * 3.499 = 0.87575.
   */
  static float time(float pos) { return 0.001f + pos * pos * 3.499f; }

  /**
   * Mirrors the sketch's expansion factor; for example, t = 1 gives 1.618033 + 0.264759 + 0.1337 ≈
   * 2.0165.
   */
  static float expansion(float t) {
    return t * 1.618033f + (float) Math.log(t + 1) * 0.381966f + 0.1337f * t * t;
  }

  @Test
  void mainOpensTheWindowWithTheIntroAt30Fps() {
    // main starts its own sketch, which the test can't reach, so the window is found by its title
    // among the showing frames.
    uni.main(new String[0]);
    long end = System.currentTimeMillis() + 20000;
    javax.swing.JFrame window = null;
    while (window == null && System.currentTimeMillis() < end) {
      for (Frame f : Frame.getFrames()) if (f.isShowing() && TITLE.equals(f.getTitle())) window = (javax.swing.JFrame) f;
      sleep(50);
    }
    assertNotNull(window, "no window titled " + TITLE);
    // The first child of the content pane is the drawing surface, so its size is the sketch size.
    assertEquals(new java.awt.Dimension(1024, 768), window.getContentPane().getComponent(0).getSize());

    Shot intro = open();
    assertEquals(0.001f, intro.time());
    assertTrue(intro.shows("SIMULATION STARTEN"));
    assertFalse(intro.shows("FREIE MAUS-ZEITREISE"));
    int first = s.frameCount;
    sleep(2000);
    // Two seconds at 30 fps should give 60 frames; a drift of up to 8 frames is allowed.
    assertEquals(60, s.frameCount - first, 8);
  }

  @Test
  void handlersDoNothingBeforeTheStart() {
    Shot before = open();
    wheel(-1, 3);
    key('p');
    drag(700, 400, 760, 450);
    click(512, 620);  // below the start button
    click(135, 236);  // where the free time button will be
    // Clicks x = round(50 + 0.9 * 924) = 882 on the bar.
    Shot after = slide(0.9f);
    assertFalse(s.simulationStarted);
    assertEquals(1.0f, s.zoom);
    assertFalse(s.isPaused || s.dynamicTime);
    assertEquals(0, s.offsetX);
    assertEquals(0, s.offsetY);
    assertEquals(0.001f, after.time());
    assertEquals(before.dots(), after.dots());
    assertTrue(after.shows("SIMULATION STARTEN"));
  }

  @Test
  void startButtonReplacesTheIntroWithPanelAndSlider() {
    open();
    Shot shot = click(512, 564);
    assertTrue(s.simulationStarted);
    assertFalse(shot.shows("SIMULATION STARTEN"));
    assertTrue(shot.shows("FREIE MAUS-ZEITREISE"));
    assertTrue(shot.shows("Epoche: KOSMISCHE INFLATION (Urknall)"));
    assertTrue(shot.shows("UNTEN: Zeitleiste ziehen"));
  }

  @Test
  void sliderSetsTimeEpochAndTheDrawnField() {
    started();
    Shot shot = slide(0.75f);
    assertEquals(0.75f, s.sliderPos);
    float t = time(0.75f);
    assertEquals(t, shot.time(), 1e-6);
    assertTrue(shot.shows("Epoche: DAS DUNKE ZEITALTER & STERNENZÜNDUNG"));
    assertTrue(shot.shows("T + 400 Millionen Jahre | Gravitations-Kollaps"));
    float r = expansion(t);
    assertEquals(120 * r, shot.rings().get(0), 1e-3);
    Dot d = shot.dots().get(0);
    // A galaxy may drift by up to 12 * t / 3.5 from its scaled radius; at t = time(0.75) ≈ 1.969,
    // that allows about 6.75.
    assertEquals(s.galRadius[0] * r, Math.hypot(d.x(), d.y()), 12 * t / 3.5 + 1e-3);
    assertFalse(shot.lines().isEmpty());
  }

  @Test
  void drawFollowsTheTimePhases() {
    started();
    Shot warm = slide(0.2f);
    assertEquals(s.color(255, 200, 100, 220), warm.dots().get(0).fill());
    assertTrue(warm.lines().isEmpty());
    Shot early = slide(0.3f);
    assertEquals(s.color(0, 255, 230, 200), early.dots().get(0).fill());
    assertTrue(early.lines().isEmpty(), "no filaments up to t = 0.5");
    Shot cyan = slide(0.5f);
    assertEquals(s.color(0, 255, 230, 200), cyan.dots().get(0).fill());
    assertFalse(cyan.lines().isEmpty());
    int pink = slide(0.75f).dots().get(0).fill();
    assertEquals(s.color(255, 100 + s.galMass[0] * 20, 150, 180), pink);
  }

  @Test
  void epochsChangeAtTheThresholds() {
    started();
    String[] epochs = { "KOSMISCHE INFLATION", "NUKLEOSYNTHESE", "DAS DUNKE ZEITALTER", "DIE KOSMISCHE GEGENWART" };
    // x = 160 maps to (160 - 50) / 924 ≈ 0.1190, while 161 maps to ≈ 0.1201; likewise 530/531
    // straddle 0.52 and 863/864 straddle 0.88.
    int[] below = { 160, 530, 863 };  // the last pixel before 0.12, 0.52 and 0.88
    for (int i = 0; i < 3; i++) {
      assertTrue(click(below[i], 720).shows("Epoche: " + epochs[i]), "below " + i);
      assertTrue(click(below[i] + 1, 720).shows("Epoche: " + epochs[i + 1]), "above " + i);
    }
    assertTrue(slide(1).shows("Epoche: DIE KOSMISCHE GEGENWART"));
  }

  @Test
  void freeMouseTimeTravelFollowsMouseXUntilTheSliderIsGrabbed() {
    started();
    click(135, 236);
    assertTrue(s.dynamicTime);
    mouse(MouseEvent.MOVE, 512, 400, 0);
    Shot shot = frame();
    // Free mode maps mouse x linearly, so x = 512 on a width of 1024 gives half the range, and
    // sliderPos is set to sqrt(0.5) so that the quadratic slider mapping yields the same time.
    assertEquals(0.001f + 0.5f * 3.499f, shot.time(), 1e-5);
    assertEquals(Math.sqrt(0.5), s.sliderPos, 1e-5);
    assertTrue(shot.shows("Aktiv: Maus-X steuert Evolution"));
    assertTrue(shot.shows("Epoche: DYNAMISCHER ZEITFLUSS (Interaktiv)"));
    mouse(MouseEvent.MOVE, 1024, 400, 0);
    assertEquals(3.5f, frame().time(), 1e-5);

    shot = slide(0.25f);
    assertFalse(s.dynamicTime);
    assertEquals(time(0.25f), shot.time(), 1e-6);
    assertTrue(shot.shows("Aktiv: Zeitleiste unten steuert"));
  }

  @Test
  void pauseFreezesTimeUntilPressedAgain() {
    started();
    float t = slide(0.5f).time();
    // Upper and lower case P both toggle the pause.
    Shot paused = key('P');
    assertTrue(paused.shows("STATUS: GEPAUST"));
    paused = slide(0.75f);
    // While paused, the drawn time stays put and the slider only sets fixedTime, which becomes the
    // time once the pause is released.
    assertEquals(t, paused.time());
    assertEquals(time(0.75f), s.fixedTime, 1e-6);
    Shot running = key('p');
    assertFalse(running.shows("STATUS: GEPAUST"));
    assertEquals(time(0.75f), running.time(), 1e-6);
  }

  @Test
  void wheelZoomsTheFieldAroundTheCentre() {
    Dot before = started().dots().get(0);
    Shot in = wheel(-1, 2);
    // Each inward wheel step multiplies the zoom by 1.15, so two steps give 1.3225, and screen
    // offsets from the centre (512, 384) grow by that factor.
    assertEquals(1.15f * 1.15f, s.zoom, 1e-5);
    Dot after = in.dots().get(0);
    assertEquals((before.screenX() - 512) * 1.3225f, after.screenX() - 512, 1e-3);
    assertEquals((before.screenY() - 384) * 1.3225f, after.screenY() - 384, 1e-3);
    assertTrue(in.shows("Zoom: " + PApplet.nf(s.zoom, 1, 2) + "x"));
    wheel(1, 1);
    assertEquals(1.15f, s.zoom, 1e-5);
  }

  @Test
  void zoomAndSliderAreClamped() {
    started();
    // Nine outward steps would reach 1 / 1.15^9 ≈ 0.284, below the 0.3 floor; forty inward steps
    // from 0.3 would reach about 80, above the 30 ceiling.
    wheel(1, 9);
    assertEquals(0.3f, s.zoom);
    wheel(-1, 40);
    assertEquals(30f, s.zoom);
    // x = 1010 lies past the bar's right end at 50 + 924 = 974, so sliderPos clamps to 1; x = 20
    // lies left of 50 and clamps to 0.
    Shot end = drag(400, 720, 1010, 720);
    assertEquals(1f, s.sliderPos);
    assertEquals(3.5f, end.time());
    Shot start = drag(400, 720, 20, 718);
    assertEquals(0f, s.sliderPos);
    assertEquals(0.001f, start.time());
  }

  @Test
  void draggingInSpaceMovesTheFieldWithTheCursor() {
    started();
    Dot before = wheel(-1, 2).dots().get(0);
    Dot after = drag(700, 400, 746, 423).dots().get(0);
    assertEquals(before.screenX() + 46, after.screenX(), 1e-3);
    assertEquals(before.screenY() + 23, after.screenY(), 1e-3);
    // The offset is stored in world units as pixels divided by zoom, so the field follows the
    // cursor one-for-one at any zoom.
    assertEquals(46 / s.zoom, s.offsetX, 1e-4);
    mouse(MouseEvent.DRAG, 800, 500, 1);
    // A DRAG event posted after the release must leave the field where it was.
    assertEquals(after, frame().dots().get(0), "the release ends the drag");
  }

  @Test
  void pressesOnThePanelOrSliderDoNotPan() {
    started();
    drag(300, 150, 600, 450);
    drag(400, 720, 400, 500);
    assertEquals(0, s.offsetX);
    assertEquals(0, s.offsetY);
    drag(486, 150, 500, 160);  // just right of the panel
    // At zoom 1 a 14-pixel drag gives an offset of exactly 14.
    assertEquals(14, s.offsetX);
  }

  @Test
  void panelShowsTheCurrentValues() {
    started();
    Shot shot = slide(0.5f);
    float t = time(0.5f);
    assertTrue(shot.shows(PApplet.nf(expansion(t), 1, 4) + " M-Einheiten | Zoom: " + PApplet.nf(1f, 1, 2) + "x"));
    assertTrue(shot.shows(PApplet.nf(0.1337f, 1, 6) + " eV  |  t: " + PApplet.nf(t, 1, 4)));
    assertTrue(shot.shows("Epoche: NUKLEOSYNTHESE & ELEMENTBILDUNG"));
    assertTrue(shot.shows("Das Universum kühlt ab."));
    assertTrue(shot.shows("SIM-FPS: "));
    shot = slide(1);
    assertTrue(shot.shows("t: " + PApplet.nf(3.5f, 1, 4)));
    assertTrue(shot.shows("Epoche: DIE KOSMISCHE GEGENWART"));
  }

  @Test
  void filamentsEndOnTheGalaxiesTheyJoin() {
    started();
    Shot shot = slide(1);
    assertEquals(3.5f, shot.time());
    assertFalse(shot.lines().isEmpty());
    // Both end points of every filament must lie within 1e-3 of some galaxy's world position.
    for (float[] l : shot.lines()) {
      for (int end = 0; end < 4; end += 2) {
        float x = l[end], y = l[end + 1];
        assertTrue(shot.dots().stream().anyMatch(d -> Math.hypot(d.x() - x, d.y() - y) < 1e-3),
            "line end " + x + ", " + y + " lies on no galaxy");
      }
    }
  }
}
