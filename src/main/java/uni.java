/*
 * Draws a field of points that spread out from the window centre as a simulated time value grows,
 * with an intro screen, an info panel and a timeline slider on top. Processing calls settings,
 * then setup once, then draw every frame. Draw takes timeScale either from the mouse X position or
 * from fixedTime, turns it into an expansion factor and scales the precomputed point positions by
 * it. The mouse and key handlers only change shared fields (sliderPos, dynamicTime, zoom, offsets,
 * simulationStarted), and the next draw reads them. Until the start button is clicked, every
 * handler except mouseReleased returns at once and time stays at its minimum.
 */
import processing.core.PApplet;
import processing.event.MouseEvent;

public class uni extends PApplet {

  // --- KAMERA & KONSTANTEN ---
  float zoom = 1.0f;
  /**
   * Pan in pre-zoom units: draw multiplies these by zoom, and mouseDragged divides the mouse
   * deltas by zoom, so the view follows the cursor at any zoom level.
   */
  float offsetX = 0, offsetY = 0;
  
  final float PHI_TLW = 0.381966f; // Dunkle Energie
  final float GAMMA = 1.618033f;   // Volumetrische Expansion
  final float LAMBDA = 0.1337f;    // KOSMISCHE KONSTANTE (TLW-Modell): Reibung der Raumzeit
  
  // --- ECHTZEIT-ZEITMASCHINE & SIMULATION ---
  float timeScale = 0.001f;        // Simulationszeit seit dem Urknall
  /**
   * When true, draw overwrites timeScale from mouseX every frame and moves the slider knob to
   * match; grabbing the slider sets it back to false.
   */
  boolean dynamicTime = false;     // User kann durch Mausbewegung Zeit rasen
  /**
   * While paused after the start, draw does not touch timeScale, so the picture freezes; slider
   * drags still change fixedTime, which takes effect after unpausing.
   */
  boolean isPaused = false;        // Pause-Funktion
  /**
   * Written only by updateTimeFromSlider, so it stays within 0.001 to 3.5.
   */
  float fixedTime = 0.001f;       
  boolean simulationStarted = false; // Steuert das Intro-Menü
  
  // UI Drag Control Variablen
  boolean isDragging = false;
  float lastMouseX, lastMouseY;
  
  // --- ZEITLEISTEN-SLIDER ---
  float sliderX = 50;
  float sliderY = 715;
  float sliderW = 924;
  float sliderH = 10;
  /**
   * Slider position from 0 to 1; time is quadratic in it, e.g. 0.5 gives 0.25, so fixedTime =
   * 0.001 + 0.25 * 3.499 ≈ 0.876.
   */
  float sliderPos = 0.0f;
  boolean isSliderDragging = false;
  
  // Event-Manager & Epochen-Beschreibungen
  int currentEvent = 0;
  /**
   * These first texts never appear in the HUD, because setup calls updateTimeFromSlider before the
   * panel is first drawn.
   */
  String epocheName = "DIE SINGULARITÄT";
  String physikDaten = "T = 0 | Dichte: oo | Entropie: S -> 0";
  String leschErklaerung = "Sehen Sie sich das an: Ein Punkt, unendlich klein, unendlich dicht. Die gesamte Raumzeit, all Ihre Atome, zusammengepresst im absoluten Nichts vor dem ersten Atemzug des Kosmos.";
  
  // --- DATENFELD (GALAXIEN) ---
  int numGalaxies = 180;
  float[] galX = new float[numGalaxies];
  float[] galY = new float[numGalaxies];
  float[] galMass = new float[numGalaxies];
  float[] galAngle = new float[numGalaxies];
  float[] galRadius = new float[numGalaxies];

  // Button Positionen für freie Zeitreise
  float btnX = 45, btnY = 222, btnW = 180, btnH = 28;
  
  // Start-Button Koordinaten
  float startBtnX, startBtnY, startBtnW = 280, startBtnH = 50;

  public void setup() {
    windowTitle("TLW-Modell: Die Physik der Wirklichkeit");
    frameRate(30);
    
    // Zentrieren des Start-Buttons
    startBtnX = width/2.0f - startBtnW/2;
    startBtnY = height/2.0f - startBtnH/2 + 180;
    
    // A fixed seed gives the same galaxy layout on every run.
    randomSeed(42);
    for (int i = 0; i < numGalaxies; i++) {
      galAngle[i] = random(TWO_PI);
      // The exponent 1.5 pulls radii toward the centre: a draw of 0.5 gives 0.354 * 380 ≈ 134
      // instead of 190.
      galRadius[i] = pow(random(1.0f), 1.5f) * 380.0f;
      galMass[i] = random(1, 5); 
      galX[i] = cos(galAngle[i]) * galRadius[i];
      galY[i] = sin(galAngle[i]) * galRadius[i];
    }
    // With sliderPos at 0 this sets fixedTime to 0.001 and selects the inflation texts.
    updateTimeFromSlider();
  }

  public void draw() {
    background(2, 2, 8);
    
    if (simulationStarted && !isPaused) {
      if (dynamicTime) {
        // Freies Spielen mit Maus-X Achse
        timeScale = map(mouseX, 0, width, 0.001f, 3.5f);
        float currentProgress = (timeScale - 0.001f) / (3.5f - 0.001f);
        sliderPos = sqrt(currentProgress); 
      } else {
        timeScale = fixedTime;
      }
    } else if (!simulationStarted) {
      timeScale = 0.001f; // Statischer Urknall-Hintergrund
    }

    // Expansionsfaktor berechnen
    float expansionFactor = (timeScale * GAMMA) + (log(timeScale + 1) * PHI_TLW) + (LAMBDA * pow(timeScale, 2));
    if (expansionFactor < 0.01f) expansionFactor = 0.01f;

    pushMatrix();
    // The offset is multiplied by zoom before scale(), so offsetX/offsetY stay in world units.
    translate(width/2.0f + offsetX * zoom, height/2.0f + offsetY * zoom);
    scale(zoom);
    
    // Hintergrund-Physik-Gitter
    stroke(0, 255, 200, 15);
    // Dividing by zoom keeps the on-screen line width constant after scale().
    strokeWeight(1 / zoom);
    noFill();
    int gridCircles = 8;
    for (int i = 1; i <= gridCircles; i++) {
      // ellipse takes a diameter, so the rings are 120 units apart in diameter, times the
      // expansion factor.
      float r = i * 120.0f * expansionFactor;
      ellipse(0, 0, r, r);
    }
    
    // Simulation der Galaxien
    for (int i = 0; i < numGalaxies; i++) {
      float currentX = galX[i] * expansionFactor;
      float currentY = galY[i] * expansionFactor;
      
      // Radial wobble whose phase depends on galRadius and time, with amplitude growing linearly
      // from near 0 to 12 units at t = 3.5.
      float waveEffect = cos(galRadius[i] * 0.05f - timeScale * 2.0f) * 12.0f * (timeScale / 3.5f);
      currentX += cos(galAngle[i]) * waveEffect;
      currentY += sin(galAngle[i]) * waveEffect;
      
      // Filament lines appear only after t = 0.5, with alpha rising from 0 to 35. j starts at i+1
      // and steps by 15, so each pair is tested at most once. Partner j is shifted by its own
      // wave, so the line ends on the galaxy drawn for j.
      if (timeScale > 0.5f) {
        stroke(0, 150, 255, map(timeScale, 0.5f, 3.5f, 0, 35));
        strokeWeight(0.8f / zoom);
        for (int j = i + 1; j < numGalaxies; j += 15) {
          float nextWave = cos(galRadius[j] * 0.05f - timeScale * 2.0f) * 12.0f * (timeScale / 3.5f);
          float nextX = galX[j] * expansionFactor + cos(galAngle[j]) * nextWave;
          float nextY = galY[j] * expansionFactor + sin(galAngle[j]) * nextWave;
          if (dist(currentX, currentY, nextX, nextY) < 180 * expansionFactor) {
            line(currentX, currentY, nextX, nextY);
          }
        }
      }
      
      // Mass times a factor from 1 to 2.5 over the time range, e.g. mass 3 at t = 3.5 gives a
      // diameter of 7.5.
      float sizeFactor = galMass[i] * map(timeScale, 0.001f, 3.5f, 1.0f, 2.5f);
      noStroke();
      // The colour changes by time phase: warm below 0.2, cyan up to 1.5, then a mass-dependent
      // pink.
      if (timeScale < 0.2f) {
        fill(255, 200, 100, 220);
      } else if (timeScale < 1.5f) {
        fill(0, 255, 230, 200);
      } else {
        fill(255, 100 + galMass[i]*20, 150, 180);
      }
      
      ellipse(currentX, currentY, sizeFactor, sizeFactor);
      // Masses come from random(1, 5), so about a fifth of the points exceed 4.2 and get a halo
      // three times their size.
      if (galMass[i] > 4.2f) {
        fill(0, 255, 200, 30);
        ellipse(currentX, currentY, sizeFactor * 3, sizeFactor * 3);
      }
    }
    popMatrix();

    // HUD Elemente (nur wenn Simulation gestartet wurde)
    if (simulationStarted) {
      drawLeschHUD();
      drawTimelineSlider();
    } else {
      drawWelcomeScreen();
    }
  }

  // Institutioneller Willkommensbildschirm
  public void drawWelcomeScreen() {
    noStroke();
    fill(0, 0, 0, 160); // Halbtransparente Abdunklung des Kosmos
    rect(0, 0, width, height);
    
    textAlign(CENTER);
    fill(0, 255, 200);
    textSize(28);
    text("TLW-MODELL // REALE KOSMOLOGIE", width/2.0f, height/2.0f - 60);
    
    fill(220, 230, 255, 180);
    textSize(13);
    text("Physikalische Simulation der Raum-Expansion und Filament-Bildung", width/2.0f, height/2.0f - 30);
    
    // Button Start
    boolean mouseOverStart = mouseX >= startBtnX && mouseX <= startBtnX + startBtnW && mouseY >= startBtnY && mouseY <= startBtnY + startBtnH;
    if (mouseOverStart) {
      fill(0, 255, 200, 60);
      stroke(0, 255, 200, 240);
      strokeWeight(2);
    } else {
      fill(5, 20, 35, 200);
      stroke(0, 255, 200, 100);
      strokeWeight(1);
    }
    rect(startBtnX, startBtnY, startBtnW, startBtnH, 8);
    
    fill(255);
    textSize(14);
    textAlign(CENTER, CENTER);
    text("SIMULATION STARTEN", startBtnX + startBtnW/2, startBtnY + startBtnH/2 - 1);
    // Resets alignment for the text calls in the following frames.
    textAlign(LEFT, BASELINE);
  }

  // Glasklares Dashboard für die Physik-Daten
  public void drawLeschHUD() {
    // Hintergrund-Kasten
    noStroke();
    fill(5, 12, 22, 210);
    rect(25, 25, 460, 245, 12);
    stroke(0, 255, 230, 80);
    strokeWeight(1);
    noFill();
    rect(25, 25, 460, 245, 12);
    
    // Analytische Daten
    fill(0, 255, 200);
    textSize(13);
    text("TLW-COSMOLOGICAL PHYSICAL ENGINE // VER: 4.5.6", 45, 52);
    if(isPaused) {
      fill(255, 50, 50);
      text("STATUS: GEPAUST", 335, 52);
    }
    stroke(0, 255, 200, 40);
    line(45, 62, 465, 62);
    
    fill(180, 210, 255);
    textSize(11);
    text("METRISCHER EXPANSIONS-FAKTOR R(t):", 45, 80);
    fill(255);
    // Same formula as in draw but without the 0.01 floor, so the displayed value can be below what
    // is rendered.
    float currentR = (timeScale * GAMMA) + (log(timeScale + 1) * PHI_TLW) + (pow(timeScale, 2) * LAMBDA);
    text(nf(currentR, 1, 4) + " M-Einheiten | Zoom: " + nf(zoom, 1, 2) + "x", 265, 80);
    
    fill(180, 210, 255);
    text("KOSMOLOGISCHE VA-ENERGIE (A):", 45, 98);
    fill(255);
    text(nf(LAMBDA, 1, 6) + " eV  |  t: " + nf(timeScale, 1, 4), 265, 98);
    
    fill(180, 210, 255);
    text("PHYSIKALISCHER STATUS:", 45, 116);
    fill(255, 120, 120);
    text(physikDaten, 265, 116);
    
    stroke(255, 230, 100, 30);
    line(45, 130, 465, 130);
    
    // Physik-Erklärung (Lesch Style)
    fill(255, 225, 100);
    textSize(14);
    text("Epoche: " + epocheName, 45, 150);
    fill(235, 240, 250);
    textSize(11);
    // The four-argument text wraps inside a 420 by 55 box.
    text(leschErklaerung, 45, 168, 420, 55);
    
    // Steuerung Button
    boolean mouseOverBtn = mouseX >= btnX && mouseX <= btnX + btnW && mouseY >= btnY && mouseY <= btnY + btnH;
    if (mouseOverBtn) {
      fill(0, 255, 200, 40);
      stroke(0, 255, 200, 180);
    } else {
      fill(0, 255, 200, 15);
      stroke(0, 255, 200, 80);
    }
    rect(btnX, btnY, btnW, btnH, 6);
    fill(0, 255, 200);
    textSize(11);
    textAlign(CENTER, CENTER);
    text("FREIE MAUS-ZEITREISE", btnX + btnW/2, btnY + btnH/2 - 1);
    textAlign(LEFT, BASELINE);
    
    fill(150, 180, 225);
    if (dynamicTime) {
      text("Aktiv: Maus-X steuert Evolution", btnX + btnW + 15, btnY + btnH/2 + 4);
    } else {
      text("Aktiv: Zeitleiste unten steuert", btnX + btnW + 15, btnY + btnH/2 + 4);
    }
    
    fill(0, 255, 200, 120);
    // frameRate here is the measured rate; parseInt drops the fraction.
    text("SIM-FPS: " + parseInt(frameRate), width - 120, 45);
  }

  // ZEITLEISTE UNTEN mit exakten Event-Markierungen
  public void drawTimelineSlider() {
    // Hintergrund Panel
    noStroke();
    fill(5, 12, 22, 190);
    rect(sliderX - 15, sliderY - 25, sliderW + 30, sliderH + 45, 8);
    stroke(0, 255, 200, 50);
    noFill();
    rect(sliderX - 15, sliderY - 25, sliderW + 30, sliderH + 45, 8);
    
    // Historische Teilbereiche der kosmischen Zeitachse
    fill(0, 255, 200, 180);
    textSize(10);
    text("URKNALL (T=0)", sliderX, sliderY - 10);
    textAlign(CENTER);
    // Label and marker positions are fixed fractions, separate from the epoch thresholds in
    // updateTimeFromSlider.
    text("ELEMENT-BILDUNG", sliderX + sliderW * 0.35f, sliderY - 10);
    text("STERNEN-ZÜNDUNG", sliderX + sliderW * 0.68f, sliderY - 10);
    textAlign(RIGHT);
    text("GEGENWART (13.8 Mrd. J.)", sliderX + sliderW, sliderY - 10);
    textAlign(LEFT);
    
    // Balken
    stroke(255, 255, 255, 40);
    strokeWeight(2);
    line(sliderX, sliderY + sliderH/2, sliderX + sliderW, sliderY + sliderH/2);
    
    // Meilensteine
    stroke(0, 255, 200, 120);
    strokeWeight(4);
    point(sliderX, sliderY + sliderH/2);
    point(sliderX + sliderW * 0.35f, sliderY + sliderH/2);
    point(sliderX + sliderW * 0.68f, sliderY + sliderH/2);
    point(sliderX + sliderW, sliderY + sliderH/2);
    
    // Knopf
    float knobX = sliderX + sliderPos * sliderW;
    noStroke();
    // The enlarged knob shows while dragging or while the cursor is within 10 px horizontally of
    // the knob.
    if (isSliderDragging || (mouseX >= knobX - 10 && mouseX <= knobX + 10 && mouseY >= sliderY - 5 && mouseY <= sliderY + sliderH + 5)) {
      fill(0, 255, 200);
      ellipse(knobX, sliderY + sliderH/2, 16, 16);
      stroke(0, 255, 200, 80);
      strokeWeight(2);
      noFill();
      ellipse(knobX, sliderY + sliderH/2, 24, 24);
    } else {
      fill(255, 230, 100);
      ellipse(knobX, sliderY + sliderH/2, 12, 12);
    }
    
    fill(255, 255, 255, 90);
    textSize(11);
    text("UNTEN: Zeitleiste ziehen | TASTE P: Pause | MAUSRAD: Zoom im Raum | MAUS ZIEHEN IM RAUM: Ausschnitt verschieben", 45, height - 42);
  }

  // Logik für kosmische Phasenübergänge bei der Zeitreise
  public void updateTimeFromSlider() {
    // Squaring spends more slider travel on early times before mapping to 0.001 to 3.5.
    float nonLinearFactor = sliderPos * sliderPos;
    fixedTime = map(nonLinearFactor, 0.0f, 1.0f, 0.001f, 3.5f);
    
    // Epoch thresholds are 0.12, 0.52 and 0.88 on the raw sliderPos; 0.88 up to and including 1
    // selects the present.
    if (sliderPos < 0.12f) {
      currentEvent = 1;
      epocheName = "KOSMISCHE INFLATION (Urknall)";
      physikDaten = "T + 10^-36 Sekunden | Entkopplung";
      leschErklaerung = "Sehen Sie sich das an: Der Raum expandiert explosionsartig aus einem winzigen Punkt. " +
                         "Die Dichte sinkt rasant, die fundamentale Ur-Symmetrie der Kräfte bricht auf.";
    } else if (sliderPos >= 0.12f && sliderPos < 0.52f) {
      currentEvent = 2;
      epocheName = "NUKLEOSYNTHESE & ELEMENTBILDUNG";
      physikDaten = "T + 3 Minuten bis 380.000 Jahre";
      leschErklaerung = "Das Universum kühlt ab. Erste Protonen und Neutronen verschmelzen zu Wasserstoff und Helium. " +
                         "Das Licht ist noch im heißen Plasma gefangen, bevor der Raum durchsichtig wird.";
    } else if (sliderPos >= 0.52f && sliderPos < 0.88f) {
      currentEvent = 3;
      epocheName = "DAS DUNKE ZEITALTER & STERNENZÜNDUNG";
      physikDaten = "T + 400 Millionen Jahre | Gravitations-Kollaps";
      leschErklaerung = "Die Gravitation gewinnt! Erste riesige Gaswolken stürzen in sich zusammen. " +
                         "In den Zentren verdichtet sich die Materie so extrem, bis die ersten gigantischen Sonnen zünden. Das kosmische Netz erwacht.";
    } else {
      currentEvent = 4;
      epocheName = "DIE KOSMISCHE GEGENWART";
      physikDaten = "T + 13,8 Mrd. Jahre | Flvessige Balance";
      leschErklaerung = "Heute. Die Expansion hat die Galaxienhaufen weit auseinandergetrieben, " +
                         "während sie im Inneren über Gravitations-Filamente stabil gebunden bleiben. Ein dynamisches, perfekt ausbalanciertes System.";
    }
  }

  // INPUTS
  public void mouseWheel(MouseEvent event) {
    if (!simulationStarted) return;
    float e = event.getCount();
    // Each wheel step multiplies or divides zoom by 1.15; a count of zero also zooms out. The
    // result is clamped to 0.3 to 30.
    if (e < 0) zoom *= 1.15f;
    else zoom /= 1.15f;
    if (zoom < 0.3f) zoom = 0.3f;
    if (zoom > 30.0f) zoom = 30.0f;
  }

  public void keyPressed() {
    if (!simulationStarted) return;
    if (key == 'p' || key == 'P') {
      isPaused = !isPaused;
    }
  }

  public void mousePressed() {
    if (!simulationStarted) {
      // Check Start-Button click
      if (mouseX >= startBtnX && mouseX <= startBtnX + startBtnW && mouseY >= startBtnY && mouseY <= startBtnY + startBtnH) {
        simulationStarted = true;
      }
      return;
    }
    
    // 1. Zeitleiste greifen
    if (mouseX >= sliderX && mouseX <= sliderX + sliderW && mouseY >= sliderY - 10 && mouseY <= sliderY + sliderH + 15) {
      isSliderDragging = true;
      dynamicTime = false;
      // constrain keeps clicks at the bar ends within 0 to 1.
      sliderPos = constrain((mouseX - sliderX) / sliderW, 0.0f, 1.0f);
      updateTimeFromSlider();
      return;
    }
    
    // 2. Freies Spiel Button
    if (mouseX >= btnX && mouseX <= btnX + btnW && mouseY >= btnY && mouseY <= btnY + btnH) {
      dynamicTime = true;
      currentEvent = 0;
      epocheName = "DYNAMISCHER ZEITFLUSS (Interaktiv)";
      physikDaten = "T = variabel | Zeit-Dimension geöffnet";
      leschErklaerung = "Führen Sie jetzt selbst Regie über das Universum. Bewegen Sie Ihre Maus von links nach rechts, " +
                         "um Äonen vergehen und Galaxien kollabieren zu lassen. Unendliche Spielwiese!";
      return;
    }
    
    // 3. Panel-Schutz
    if (mouseX > 25 && mouseX < 485 && mouseY > 25 && mouseY < 270) return;
    
    // 4. Raum schieben
    isDragging = true;
    lastMouseX = mouseX;
    lastMouseY = mouseY;
  }

  /**
   * Ends both drag modes; it runs even before the start, which is harmless because both flags are
   * still false then.
   */
  public void mouseReleased() {
    isSliderDragging = false;
    isDragging = false;
  }

  public void mouseDragged() {
    if (!simulationStarted) return;
    if (isSliderDragging) {
      // Dragging past either end clamps the knob instead of overshooting.
      sliderPos = constrain((mouseX - sliderX) / sliderW, 0.0f, 1.0f);
      updateTimeFromSlider();
      return;
    }
    if (isDragging) {
      // Converts screen pixels to world units so content stays under the cursor.
      float deltaX = (mouseX - lastMouseX) / zoom;
      float deltaY = (mouseY - lastMouseY) / zoom;
      offsetX += deltaX;
      offsetY += deltaY;
      lastMouseX = mouseX;
      lastMouseY = mouseY;
    }
  }

  /**
   * Processing requires size() here rather than in setup when running outside its editor.
   */
  public void settings() { size(1024, 768); }

  static public void main(String[] passedArgs) {
    // The sketch class name comes first, followed by any command-line arguments.
    String[] appletArgs = new String[] { "uni" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
