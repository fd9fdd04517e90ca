/*
 * Runs a small 3D racing game on a fixed 132 by 176 canvas, and the same canvas also serves as
 * splash screen, menu host, sound manager and race loop. Construction chains initScreen,
 * loadMenus, loadAll, initWithMidlet and initLayout to build the commands, forms and sound player
 * pool. Later, changeState swaps the current Displayable and may start a worker thread, and run()
 * routes each thread by identity: the command thread applies pendingState, the load thread shows
 * the splash and loads game data, and the game thread runs gameLoop. Each frame, gameLoop calls
 * update, which moves the cars, camera, timers and score (kept mostly in static fields), and then
 * repaintFrame draws them through paintGame into the off-screen buffer. A loop ends once
 * stopThreads or a newer thread replaces its field, because each loop keeps checking that it is
 * still the current thread.
 */
import com.siemens.mp.game.Light;
import com.siemens.mp.resource.Resource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class GameView extends GameCanvas
  implements PlayerListener, Runnable, CommandListener
{
  public GameMidlet midlet;

  private Graphics bufferGraphics;

  /**
   * Both are set to null by setViewport whenever the viewport width or height changes, so anything
   * cached for one size is dropped.
   */
  public int[] cacheTable;
  public int[] cacheIndex;
  public int viewWidth;
  public int viewHeight;
  public int viewX;
  public int viewY;

  public boolean running = true;

  /**
   * Entry i is 1 << i, so a key found at keyCodes[i] sets bit i of the key state; the 25 entries
   * match the 25 keyCodes slots.
   */
  private static final int[] bitMasks = { 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216 };
  protected Thread gameThread;
  private int frameDelay;
  /**
   * Set by requestStop. gameLoop checks it on every frame and, when it is set, leaves through
   * getResultState; changeState clears it again.
   */
  public static boolean stopRequested = false;

  /**
   * Checked only when gameLoop resumes state 2 after hideNotify: if it is still false, the loop
   * goes to state 8 instead of continuing the race.
   */
  public static boolean videoReady = false;

  public byte[] resourceBytes;
  Thread loadThread;
  public Image splashImage;
  public Image logoImage;

  public Image softKeyImage;
  /**
   * Percentage used for the splash progress bar in drawFrame, which fills (loadProgress - 1) *
   * barWidth / 100 pixels, so a value of 1 draws an empty bar.
   */
  public int loadProgress;
  boolean loaded;
  /**
   * State 7 is the splash/loading state, so the view starts there; previousState is where
   * resumeState and the OK command return to.
   */
  int state = 7, previousState = state;
  /**
   * Set once a race screen has been entered, so the main menu offers Play and New Game, and Cancel
   * returns to the race instead of exiting; requestStop clears it.
   */
  boolean inRaceMenu;

  protected int progressColor;
  protected int barX;
  protected int barY;
  protected int barWidth;
  protected int barHeight;
  protected int backColor;
  int softKeyX;
  int softKeyY;
  int softKeyWidth;
  int softKeyHeight;
  boolean blinkOn;

  /**
   * Index i maps to bitMasks[i]; for example KEY_STAR at index 10 gives 1024, which is cameraMask,
   * KEY_POUND at 11 gives 2048, which is resetMask, and index 14 gives 16384, which is backMask.
   * initLayout overwrites entries 14 to 20 with other key codes.
   */
  private int[] keyCodes = { KEY_NUM0, KEY_NUM1, KEY_NUM2, KEY_NUM3, KEY_NUM4, KEY_NUM5, KEY_NUM6, KEY_NUM7, KEY_NUM8, KEY_NUM9, KEY_STAR, KEY_POUND, 0, -12, 0, 0, -3, -4, -1, -2, -5, -5, KEY_STAR, KEY_NUM0, KEY_POUND };

  /**
   * Extra bits for keys 0-9, star and pound, in keyCodes order. After initGameData shifts the
   * direction masks, key 2's 262144 equals upMask and key 1's 327680 equals upMask | leftMask
   * (262144 + 65536), so the number keys also act as directions.
   */
  private int[] keyMasks = { 8388608, 327680, 262144, 393216, 65536, 1048576, 131072, 589824, 524288, 655360, 4194304, 16777216 };

  Command startCommand;
  Command exitCommand;

  /**
   * Positions of the built-in options in the options array, or -1 when the option is absent.
   * initOptions assigns sound 0 and music 1, so vibration and light stay -1 here.
   */
  protected int soundIndex = -1;
  protected int musicIndex = -1;
  protected int vibrationIndex = -1;
  protected int lightIndex = -1;
  /**
   * Texts of extra options that come after the built-in ones in both the options array and the
   * options list.
   */
  String[] extraOptionTexts;
  boolean[] options;
  private Vector menuItems = new Vector();
  long elapsedTime;
  long lastTime;
  boolean isCurrent;
  Displayable currentDisplayable;
  /**
   * Bits of the keys currently held, set in keyPressed and cleared in keyReleased.
   */
  protected long keyState;
  /**
   * Bits of the keys pressed since the previous frame; gameLoop clears it after each update, so
   * every press is seen by exactly one update.
   */
  protected long keyPressedState;
  /**
   * State saved by hideNotify, so that showNotify restarts the matching thread; -1 means there is
   * nothing to resume.
   */
  int resumeState;
  /**
   * Parallel to mimeTypes: a slot's playerTypes value indexes both, so the file extension found
   * and the MIME type used always match.
   */
  static final String[] audioExtensions = { "mid", "wav", "amr", "mmf", "spf", "mp3" };

  static final String[] mimeTypes = { "audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mp3" };

  /**
   * Parallel per-slot arrays of the sound pool, all sized playerCapacity. Slots below playerCount
   * are in use, and a slot whose sound id is 0 is free for reuse.
   */
  Player[] players;
  InputStream[] playerStreams;
  int[] playerTypes;
  short[] playerSoundIds;
  short[] playerUseCounts;
  boolean[] playerReleaseOnEnd;
  int playerCapacity;
  int playerCount;
  /**
   * Limits enforced by prefetchPlayer: at most maxPrefetched players hold prefetched resources,
   * and at most maxBufferedBytes of sound data stay buffered.
   */
  public int maxPrefetched;
  public int prefetchedPlayers;
  public int maxBufferedBytes;

  public int bytesBuffered;

  boolean prefetchEnabled;

  /**
   * Set when a sound starts; cleared when players are stopped or any player reports an end, stop
   * or close event.
   */
  boolean soundPlaying;

  /**
   * Menu texts kept so that handleCommand can tell which entry of mainMenu was chosen by comparing
   * references.
   */
  String menuPlayText;

  String menuNewGameText;

  String menuStartText;

  String menuHelpText;

  String menuAboutText;

  String menuHighScoresText;

  String menuOptionsText;

  String menuExitText;

  public Command okCommand;

  public Command backCommand;

  public Command helpCommand;

  public Command selectCommand;

  public Command cancelCommand;

  Form aboutForm;

  Form helpForm;

  Form gameHelpForm;

  List optionsList;

  public List mainMenu;

  Image[] menuIcons;

  Thread commandThread;

  /**
   * State for the command thread to apply; written by startTransition just before that thread
   * starts.
   */
  int pendingState;

  static int defaultLaps = 2;

  /**
   * Screen size and centre used by the race drawing; initScreen fills them in from getWidth and
   * getHeight, minus topMargin at top and bottom.
   */
  public static int screenHeight = 0;
  public static int screenWidth = 0;
  public static int topMargin = 0;

  public static int centerX = 0;

  public static int centerY = 0;

  /**
   * Height of the chase camera above the car; setCameraMode switches it between 2.6 and 4.1.
   */
  private static float cameraHeight = 2.6F;

  static int trackStyle;

  /**
   * Direction and fire bits tested against the key state; initGameData shifts these five left by
   * 16 so they line up with the keyMasks values.
   */
  public static int upMask = 4;

  public static int downMask = 8;

  public static int leftMask = 1;

  public static int rightMask = 2;

  public static int fireMask = 16;

  /**
   * 16384 is bitMasks[14] and 1024 and 2048 are bitMasks[10] and [11], so back, camera and reset
   * follow keyCodes slots 14, 10 and 11.
   */
  public static int backMask = 16384;

  public static int cameraMask = 1024;
  public static int resetMask = 2048;

  static String finishText;

  static String lapText;

  Random random = new Random();
  static int resultCode = 0;

  /**
   * Snapshots of keyState and keyPressedState taken at the start of each update, so the whole
   * frame sees a single key state.
   */
  static long heldKeys = 0L;
  static long pressedKeys = 0L;

  /**
   * Index into volumeLevels (0 to 2), or -1 when sound is switched off from the volume menu;
   * playSoundIfEnabled does nothing at -1.
   */
  static int soundVolume = 1;

  static int[] volumeLevels = { 1, 66, 99 };

  /**
   * Race mode: modes 0 and 2 race against opponents for score and time left, and mode 1 races
   * alone against the clock. selectedMode is the mode whose high scores are shown.
   */
  static int gameMode = 0;
  static int selectedMode = 0;

  int selectedIndex = 0;
  /**
   * Milliseconds since the last countdown step. It starts at -500, so the first digit appears 500
   * ms after the countdown begins and each later digit steps after 1000 ms.
   */
  long countdownAccum = 0L;
  /**
   * Race time in milliseconds, advanced only while racing (menuMode 33); shown and saved as the
   * result in mode 1.
   */
  long raceTimeMs = 0L;

  int totalLaps = -1;
  /**
   * One bit per track sector passed in this lap; a lap counts at the start node only when it
   * equals 31.
   */
  int lapMask = 0;

  /**
   * -1 before the countdown, 3 down to 0 while counting, and -2 afterwards; cars only move once it
   * is below 1, or while a boost runs.
   */
  int countdownValue = -1;

  Track trackMap;
  boolean startRequested = false;
  boolean raceStarted = false;
  int opponentCount = 0;
  int cameraOffsetX = 0;
  int hudTimer = 0;

  /**
   * Current menu or race phase: 40 shows the loading screen, 31 spins the camera in, 32 counts
   * down, 33 races, 34 shows the finish, and the small values select menu lists.
   */
  static int menuMode = 40;
  /**
   * True while the in-race menu (menuMode 9) is open, so setMenuState(0) turns into that menu
   * instead of the main one.
   */
  static boolean menuOpened = false;
  /**
   * Stays set while the camera key keeps being seen, so that only one camera switch happens per
   * press.
   */
  static boolean cameraToggled = false;

  /**
   * Track being raced (0 to 7); lastLevel is the one whose assets are loaded, and -1 forces a
   * reload.
   */
  static int levelIndex = 0;
  static int lastLevel = -1;

  static String[] levelNames;

  /**
   * One flag per level, 0 or 1, used directly as an index into levelIcons. Entry 8 unlocks mode 2.
   * The flags are saved as a nine-digit "enabled" string.
   */
  static int[] unlockedLevels = new int[9];

  /**
   * Per-level tables indexed by levelIndex: the start and finish node, the background image id,
   * and the factor that turns half the node count into seconds of time budget.
   */
  static int[] startSegments = { 50, 99, 67, 119, 99, 60, 72, 40 };

  static int[] backgroundImageIds = { 50, 48, 48, 49, 50, 48, 48, 49 };

  static float[] trackFactors = { 0.46F, 0.45F, 0.44F, 0.43F, 0.42F, 0.41F, 0.4F, 0.39F };

  int lapIndex = 0;
  /**
   * Points given for each second of time left, both at a checkpoint and while the finish drains
   * the clock.
   */
  static float scoreRate = 100.0F;
  static int score;
  /**
   * Fraction of a point not yet taken away while the mode 2 score drains, so slow frames still
   * lose whole points over time.
   */
  static float scoreDrain;
  static int bestScore;
  static float speedKmh = 0.0F;
  static float boostTime = 0.0F;
  static float raceTimer = 0.0F;

  /**
   * Progress scale of one checkpoint half: nodeCount / 2 * 6. progressValue is measured on the
   * same scale.
   */
  static int maxDistance = 0;

  /**
   * Seconds allowed to reach the next checkpoint; timeLeft counts down from it.
   */
  static float timeBudget = 0.0F;

  static float timeLeft = 0.0F;

  static int progressValue = 0;
  /**
   * The two checkpoint nodes, half a track apart; checkpointIndex says which one was passed last.
   */
  static int[] checkpointNodes = new int[2];
  static int checkpointIndex = 0;
  static int selectedLevel = 0;
  static int raceOutcome = 0;
  static int bonusCount = 0;
  /**
   * Counts up while the car's climbFactor is negative and jumps to -0.25 once it passes 0.25, so
   * it keeps swinging; the HUD shows its warning image while it is negative.
   */
  static float offTrackTimer = 0.0F;

  /**
   * Countdown timers in seconds for the lap and bonus banners; each banner shows while its timer
   * is positive.
   */
  static float lapFlashTimer = 0.0F;
  static float bonusFlashTimer = 0.0F;
  /**
   * Repeating 0.3 second cycle used for blinking: many HUD items show only when it is below 0.15.
   */
  static float fadeTimer = 0.5F;
  /**
   * Seconds left on the finish screen before the menu or the next level follows.
   */
  static float endTimer = 0.0F;

  long lastFrameMs = 0L;
  long frameMs = 0L;

  int loadPercent = 0;
  boolean raceJustStarted = false;
  long idleMs = 0L;

  int soundTimer = 0;
  boolean pauseFlag = false;

  float spareTimer = 0.0F;

  Image backgroundImage;

  Image speedGaugeImage;

  Image dashImage;

  Image lowerBarImage;

  Image topLeftImage;

  Image boostIcon;

  Image centerMarker;

  Image bonusIcon;

  Image[] levelIcons;

  SceneGraph sceneGraph;

  RenderStyle[] renderStyles;

  Image[] countdownImages;

  Font bodyFont;
  Font titleFont;
  Font hudFont;
  Renderer3D renderer = null;

  CarModel[] carModels;
  CarModel shadowModel;

  /**
   * Collision size per car: index 0 is the player and 1 to 3 are the opponents, filled in by
   * initGameData.
   */
  float[] carHalfWidths = new float[4];
  float[] carHalfLengths = new float[4];
  float[] carHeights = new float[4];

  CarModel skyModel;

  MatrixTransform baseTransform = new MatrixTransform();
  JointNode cameraNode;
  /**
   * How the camera is placed: 0 sits at the car looking along forward, 1 follows at cameraOffset
   * from the car, and 2 stays at a fixed cameraPosition facing the car.
   */
  int cameraMode = 0;

  /**
   * Camera chosen by the player (0 to 2), cycled by the camera key; savedCamera keeps that choice
   * for the next race, -1 meaning none.
   */
  int cameraIndex = 0;
  int savedCamera = -1;

  RacingCar focusCar = null;
  float[] cameraPosition = { 0.0F, 0.0F, 0.0F };

  float[] cameraOffset = { 0.0F, 0.0F, 0.0F };

  float[] upVector = { 0.0F, 1.0F, 0.0F };
  /**
   * Negated dot product of the camera direction and the track direction in the ground plane;
   * drawTrack uses it to choose which neighbouring section to draw and in what order.
   */
  float cameraSideDot = 0.0F;
  float[] cameraTarget = { 0.0F };

  boolean frameReady = false;
  boolean needsClear = false;
  /**
   * Distance multiplier for intro and finish camera moves.
   */
  float cameraZoom = 0.0F;

  /**
   * Chase distance multiplier: it grows towards 1.25 while boosting and shrinks back to 1
   * afterwards.
   */
  float speedFactor = 1.0F;

  float cameraDistance = 1.6F;

  /**
   * Effect camera state: effectType -1 means a normal race, and other values pick a camera shot
   * that effectTimer replaces every few seconds.
   */
  static int effectType = 0;
  static float effectTimer = 0.0F;
  static float effectPulse = 0.0F;

  /**
   * Seconds until the effect camera takes over during a race; -1 disables it.
   */
  public static float idleTimer = 0.0F;

  /**
   * Shared scratch rotation reused by the camera code, so none of it allocates each frame.
   */
  static MatrixTransform cameraRotation = new MatrixTransform();

  static float[] tempA = new float[3];
  static float[] tempB = new float[3];

  static float[] cameraDirXZ = new float[3];

  static float[] trackDirXZ = new float[3];

  float headingAngle = 0.0F;

  int trackSegment = 0;

  RacingCar playerCar;

  RacingCar[] opponentCars = new RacingCar[3];
  boolean opponentNear = false;

  static int hudColor = 16744512;

  /**
   * GameCanvas(false) keeps the key events, so keyPressed and keyReleased are still called;
   * initScreen then does all loading before the constructor returns.
   */
  public GameView(GameMidlet midlet) throws IOException {
    super(false);
    initScreen(midlet);
  }

  /**
   * Switches to full screen before fetching the buffer Graphics, so the buffer covers the whole
   * canvas.
   */
  public void attachMidlet(GameMidlet midlet) {
    this.midlet = midlet;
    setFullScreenMode(true);
    setViewport(0, 0, getWidth(), getHeight());
    this.bufferGraphics = getGraphics();
  }

  /**
   * Paints one frame into the off-screen buffer and flushes it to the screen.
   */
  public void repaintFrame()
  {
    try {
      paintCanvas(this.bufferGraphics);
      flushGraphics();
    } catch (Exception e) {
      // If painting fails, a fresh Graphics is fetched so the next frame draws through a new
      // context.
      this.bufferGraphics = getGraphics();
    } 
  }

  public void paint(Graphics g) {
    super.paint(g);
  }

  /**
   * Changing the size drops the caches; moving the viewport keeps them.
   */
  public void setViewport(int x, int y, int w, int h) {
    this.viewX = x;
    this.viewY = y;
    if (w != this.viewWidth || h != this.viewHeight) {
      this.cacheIndex = null;
      this.cacheTable = null;
    }
    this.viewWidth = w;
    this.viewHeight = h;
  }

  /**
   * The layout always uses a fixed 132 by 176 size, whatever the device reports.
   */
  public int getWidth() {
    return 132;
  }

  public int getHeight() {
    return 176;
  }

  public void onOptionChanged(int index, boolean enabled) {
  }

  /**
   * Must run before anything is drawn, because it attaches the midlet and the buffer Graphics; it
   * ends by sizing the options array.
   */
  public void initLayout(GameMidlet midlet) throws IOException {
    attachMidlet(midlet);
    this.resourceBytes = GameMidlet.loadResource(5);
    this.barY = 0;
    this.barWidth = (this.barHeight = this.barX = 0);

    // Packs red 0x32, green 0xFF and blue 0x32 into one 0xRRGGBB int for setColor.
    this.progressColor = (0 | 0x32 << 16 | 0xFF << 8 | 0x32);

    this.backColor = 0;

    // The soft key box sits in the bottom-right corner: 132 - 10 = 122 and 176 - 7 = 169.
    this.softKeyHeight = 7;
    this.softKeyWidth = 10;
    this.softKeyX = (getWidth() - this.softKeyWidth);
    this.softKeyY = (getHeight() - this.softKeyHeight);

    this.keyCodes[14] = -4;
    this.keyCodes[15] = -1;
    this.keyCodes[16] = -61;
    this.keyCodes[17] = -62;
    this.keyCodes[18] = -59;
    this.keyCodes[19] = -60;
    this.keyCodes[20] = -26;
    initOptions();
  }

  /**
   * Sound takes slot 0 and music slot 1, and the extra options follow; with no extra options the
   * count is 2.
   */
  int initOptions()
  {
    int count = 0;
    this.soundIndex = (count++);
    this.musicIndex = (count++);
    if (this.extraOptionTexts != null) {
      count += this.extraOptionTexts.length;
    }
    this.options = new boolean[count];
    return count;
  }

  public boolean[] getOptions()
  {
    return this.options;
  }

  /**
   * Each character of "cfg" is one option, with '1' meaning on. Extra characters are ignored,
   * and a missing setting turns all options on.
   */
  void loadOptions() {
    String settings = this.midlet.getSetting("cfg");
    if (settings == null)
      settings = "1111";
    for (int i = 0; i < Math.min(settings.length(), this.options.length); i++)
      this.options[i] = (settings.charAt(i) == '1');
    setOptions(this.options);
  }

  /**
   * Writes one '1' or '0' per option, so sound on and music off saves "10", which loadOptions
   * reads back.
   */
  void saveOptions()
  {
    String cfg = "";
    for (int i = 0; i < this.options.length; i++) {
      cfg = cfg + (this.options[i] ? '1' : '0');
    }
    this.midlet.setSetting("cfg", cfg, true);
  }

  /**
   * Runs from the last option to the first. Because sound and music turn each other off, both set
   * true ends with sound on and music off: music is set first, then enabling sound turns music off
   * again.
   */
  public void setOptions(boolean[] values)
  {
    for (int i = values.length - 1; i >= 0; i--)
      setOptionAndRefresh(i, values[i]);
  }

  /**
   * Updates the array and mirrors the change into the midlet's flags. Sound and music are
   * exclusive, so enabling one turns the other off when it was on.
   */
  public void setOption(int index, boolean enabled)
  {
    this.options[index] = enabled;
    if (index == this.soundIndex) {
      this.midlet.soundEnabled = enabled;
      if (enabled)
      {
        if ((this.musicIndex != -1) && (this.midlet.musicEnabled)) {
          setOptionAndRefresh(this.musicIndex, false);
        }
      }
      // Turning sound off stops every player at once.
      if (!enabled)
        stopAllPlayers(1);
    } else if (index == this.musicIndex) {
      this.midlet.musicEnabled = enabled;
      if (enabled)
      {
        if ((this.soundIndex != -1) && (this.midlet.soundEnabled)) {
          setOptionAndRefresh(this.soundIndex, false);
        }
      }
      if (!enabled)
        stopAllPlayers(0);
    } else if (index == this.vibrationIndex) {
      this.midlet.vibrationEnabled = enabled;
    } else if (index == this.lightIndex) {
      this.midlet.lightEnabled = enabled;
      onOptionChanged(0, enabled);
    }
  }

  public boolean getOption(int index)
  {
    return this.options[index];
  }

  /**
   * Looks first for a PNG named by the id in upper-case hex, for example id 54 opens "/_36.png",
   * and otherwise decodes the midlet's resource bytes for the id. It throws IOException when
   * neither is found.
   */
  public Image loadImage(int id)
    throws IOException
  {
    try
    {
      return Image.createImage("/_" + Integer.toHexString(id).toUpperCase() + ".png");
    }
    catch (Exception e)
    {
      byte[] data = GameMidlet.loadResource(id);
      if (data != null)
        return Image.createImage(data, 0, data.length);
      throw new IOException();
    }
  }

  /**
   * Runs on either the load thread or the game thread, depending on which field matches the
   * calling thread.
   */
  public void runLoop() {
    Thread t = Thread.currentThread();

    // Loads only once: after that, a restarted load thread just keeps the splash blinking. If
    // initAfterLoad throws, loaded stays false and a key press never leaves the splash.
    if (t == this.loadThread) {
      if (!this.loaded) {
        loadSplash();
        try {
          initAfterLoad();
          this.loaded = true;
        }
        catch (Exception e) {
        }
        if (this.exitCommand != null)
          addCommand(this.exitCommand);
      }
      // Redraws every 250 ms to blink the soft key, until changeState or stopThreads replaces
      // loadThread.
      while (Thread.currentThread() == this.loadThread) {
        try {
          Thread.sleep(250L);
        }
        catch (Exception e)
        {
        }
        this.blinkOn = (!this.blinkOn);
        repaintFrame();
      }
    } else if (t == this.gameThread) {
      synchronized (this) {
        this.softKeyImage = null;
        this.logoImage = null;
        System.gc();
      }
      gameLoop();
    }
  }

  public void drawMenuBackground(Graphics g) {
  }

  /**
   * Fills the background colour and centres the splash image on the fixed canvas size.
   */
  private final void drawSplashBackground(Graphics g) {
    g.setColor(this.backColor);
    g.fillRect(0, 0, getWidth(), getHeight());
    if (this.splashImage != null)
      g.drawImage(this.splashImage, (getWidth() - this.splashImage.getWidth()) / 2, (getHeight() - this.splashImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Draws the splash or loading screen while the state is 7, and the menu background hook in other
   * states.
   */
  public synchronized void drawFrame(Graphics g)
  {
    g.setClip(0, 0, getWidth(), getHeight());
    if (this.state == 7) {
      if (this.splashImage != null) {
        drawSplashBackground(g);
      }
      if (this.loaded) {
        if (this.logoImage != null)
          g.drawImage(this.logoImage, this.barX, this.barY, Graphics.TOP | Graphics.LEFT);
        drawSoftKey(g);
      }
      else if (this.loadProgress > 0) {
        g.setColor(this.progressColor);
        // Fills part of the bar and then outlines the whole bar, so the fill grows inside a fixed
        // frame.
        g.fillRect(this.barX, this.barY, (this.loadProgress - 1) * this.barWidth / 100, this.barHeight);
        g.setColor(this.backColor);
        g.drawRect(this.barX, this.barY, this.barWidth - 1, this.barHeight - 1);
      }
    } else {
      drawMenuBackground(g);
    }
  }

  /**
   * While blinkOn is set and there is no start command, draws five ever shorter lines (9, 7, 5, 3
   * and 1 pixels wide) as a small triangle, each with a one-pixel shadow; otherwise it draws the
   * saved cut-out of the splash.
   */
  public void drawSoftKey(Graphics g) {
    if ((this.blinkOn) && (this.startCommand == null)) {
      for (int i = 0; i < 5; i++) {
        g.setColor(this.backColor);
        g.drawLine(this.softKeyX + i + 1, this.softKeyY + i + 1, this.softKeyX + 9 - i, this.softKeyY + i + 1);
        g.setColor(this.progressColor);
        g.drawLine(this.softKeyX + i, this.softKeyY + i, this.softKeyX + 8 - i, this.softKeyY + i);
      }
    }
    else if (this.softKeyImage != null) {
      g.drawImage(this.softKeyImage, this.softKeyX, this.softKeyY, Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * Shows image 0 for two seconds, then image 2. logoImage and softKeyImage are cut from image 2
   * at the bar and soft key positions, so drawing them redraws exactly those parts of the splash.
   * Failures are ignored, and the images then stay unset.
   */
  public void loadSplash()
  {
    try
    {
      this.splashImage = loadImage(0);
      repaintFrame();
      Thread.sleep(2000L);
    } catch (Exception e) {
    }
    try {
      this.splashImage = loadImage(2);
      this.logoImage = Image.createImage(this.barWidth, this.barHeight);
      Graphics g2 = this.logoImage.getGraphics();
      g2.setColor(this.backColor);
      g2.fillRect(0, 0, this.barWidth, this.barHeight);
      g2.drawImage(this.splashImage, (getWidth() - this.splashImage.getWidth()) / 2 - this.barX, (getHeight() - this.splashImage.getHeight()) / 2 - this.barY, Graphics.TOP | Graphics.LEFT);

      this.softKeyImage = Image.createImage(this.softKeyWidth, this.softKeyHeight);
      Graphics g3 = this.softKeyImage.getGraphics();
      g3.setColor(this.backColor);
      g3.fillRect(0, 0, this.softKeyWidth, this.softKeyHeight);
      g3.drawImage(this.splashImage, (getWidth() - this.splashImage.getWidth()) / 2 - this.softKeyX, (getHeight() - this.splashImage.getHeight()) / 2 - this.softKeyY, Graphics.TOP | Graphics.LEFT);

      repaintFrame();
    } catch (Exception e) {
    } 
  }

  /**
   * Saves the settings and hands the result (race time in mode 1, score otherwise) to the midlet,
   * which returns the state to switch to.
   */
  public int getResultState() { return this.midlet.toState(persistSettings());
  }

  /**
   * Frame loop of the game thread; it returns when the thread is replaced, when a stop is
   * requested, or when update throws.
   */
  public void gameLoop()
  {
    this.lastTime = System.currentTimeMillis();
    // Coming back to a race after hideNotify only continues if videoReady was set; otherwise
    // control goes to state 8.
    if (this.resumeState == 2) {
      this.resumeState = -1;
      if (!videoReady) {
        changeState(8);
        return;
      }
      videoReady = false;
    }

    while (Thread.currentThread() == this.gameThread) {
      long now = System.currentTimeMillis();
      // The frame time is cut to int range before it is used.
      long delta = (int)(now - this.lastTime);
      this.lastTime = now;
      this.elapsedTime += delta;
      // Toggles every 250 ms of game time; for example, 600 ms elapsed gives 600 / 250 = 2, which
      // is even, so the blink is on.
      this.blinkOn = ((this.elapsedTime / 250L & 1L) == 0L);
      if (stopRequested) {
        changeState(getResultState());
        this.previousState = 1;
        return;
      }
      try {
        update(delta);
      }
      catch (Exception e) {
        return;
      }

      // Cleared after update, so each key press is seen by exactly one frame.
      this.keyPressedState = 0L;
      repaintFrame();
      try {
        // Sleeps for whatever remains of frameDelay, but at least 5 ms; a 30 ms frame with a 50 ms
        // delay sleeps 20 ms.
        if (this.frameDelay > 0)
          Thread.sleep(Math.max(5L, this.frameDelay - (System.currentTimeMillis() - now)));
        else
          Thread.yield();
      }
      catch (Exception e) {
      }
    }
  }

  public int getState() {
    return this.state;
  }

  /**
   * Records whether the canvas itself is current; hideNotify only saves the state and stops
   * threads in that case.
   */
  public void showDisplay(Displayable d)
  {
    Display display = Display.getDisplay(this.midlet);
    this.currentDisplayable = d;
    this.isCurrent = (d == this);
    if (display != null)
      display.setCurrent(d);
  }

  /**
   * Stopping the threads first makes any running loop exit at its next check, and clearing the
   * keys stops old presses from reaching the new state.
   */
  public void changeState(int newState)
  {
    this.previousState = this.state;
    stopThreads();
    this.keyPressedState = 0L;
    this.keyState = 0L;
    stopRequested = false;
    switch (newState) {
    // Case 1 falls through into case 8, so both show a freshly built main menu; case 1 also swaps
    // the exit command for the start command.
    case 1:
      if (this.exitCommand != null) {
        removeCommand(this.exitCommand);
        addCommand(this.startCommand);
      }
    case 8:
      this.splashImage = null;
      createMainMenu();
      showMainMenu();
      break;
    // Entering a race calls onRestore when there is a saved game and onBackKey otherwise, and sets
    // previousState to 8 so that OK leads back to the menu.
    case 2:
      if (!this.inRaceMenu)
        if (!isAutoSave()) {
          onBackKey();
        }
        else {
          onRestore();
        }
      this.previousState = 8;

      showGameScreen();
      this.inRaceMenu = true;
      startGameThread();
      break;
    case 3:
      showLevelInfo();
      break;
    case 4:
      showHelpForm();
      break;
    case 5:
      showAboutForm();
      break;
    case 6:
      showOptionsList();
      break;
    // Case 9 loads a different splash image and falls through into case 7, which restarts the load
    // thread on the canvas.
    case 9:
      try {
        this.splashImage = loadImage(-1);
      }
      catch (Exception e) {
      }
      // The state is set early so that the repaint below already sees state 9.
      this.state = newState;
      repaintFrame();
    case 7:
      showDisplay(this);
      this.loadThread = new Thread(this);
      this.loadThread.start();
      break;
    }this.state = newState;
  }

  public void setState(int i)
  {
    this.state = i;
  }

  public void onRestore() {
  }

  public void onKeyDown(long key) {
    handleKey(key);
  }

  public void onKeyUp(long key) {
  }

  /**
   * While the splash is up, any key leaves it once loading is done. In state 2, keys reach this
   * method only through onExitOrStart, because onKeyPress skips state 2.
   */
  public void handleKey(long key) {
    if (this.state == 7) {
      if (this.loaded)
        changeState(1);
    }
    else if (this.state == 2) {
      if (((key & backMask) > 0L) || ((key & 0x2000) > 0L))
        changeState(8);
    }
  }

  public long getKeyState()
  {
    return this.keyState;
  }

  /**
   * ORs bitMasks[i] for every keyCodes slot that matches, so a code listed twice sets both bits.
   * The first 12 slots (keys 0-9, star and pound) also add their keyMasks entry; key 2, for
   * example, gives 4 | 262144 = 262148.
   */
  int mapKeyToBits(int keyCode) {
    int value = 0;
    for (int i = 0; i < this.keyCodes.length; i++) {
      if (keyCode == this.keyCodes[i])
        value |= bitMasks[i];
    }
    for (int i = 0; i < this.keyMasks.length; i++) {
      if (keyCode == this.keyCodes[i])
        value |= this.keyMasks[i];
    }
    return value;
  }

  /**
   * Sets the bits in both the held and the pressed state; only keys that map to bits are passed on
   * to onKeyPress.
   */
  public void keyPressed(int keyCode) {
    int value = mapKeyToBits(keyCode);
    this.keyPressedState |= value;
    this.keyState |= value;
    if (value != 0) {
      onKeyPress(value);
      return;
    }
  }

  public void keyReleased(int keyCode)
  {
    int value = mapKeyToBits(keyCode);
    // The int complement of value sign-extends to a long of all-ones high bits, so only the
    // released key's bits are cleared and every other held key stays set.
    this.keyState &= ~value;
    if (value != 0) {
      onKeyRelease(value);
      return;
    }
  }

  public void keyRepeated(int keyCode)
  {
  }

  /**
   * Runs at minimum priority; run() sends this thread to the game branch of runLoop.
   */
  void startGameThread()
  {
    this.gameThread = new Thread(this);
    this.gameThread.setPriority(Thread.MIN_PRIORITY);
    this.gameThread.start();
  }

  public void resumeState()
  {
    changeState(this.previousState);
  }

  /**
   * Threads are not interrupted; each loop ends when it sees that its field no longer names it.
   */
  public void stopThreads() { this.gameThread = null; this.loadThread = null;
  }

  public void exitGame() {
    this.midlet.destroyApp(true);
  }

  /**
   * Restarts the thread that hideNotify stopped: the load thread for the splash states, or the
   * game thread for a race.
   */
  public void showNotify() {
    if ((this.resumeState == 7) || (this.resumeState == 9)) {
      this.loadThread = new Thread(this);
      this.loadThread.start();
      this.resumeState = -1;
    } else if ((this.resumeState == 2) && (this.gameThread == null)) {
      startGameThread();
    }
  }

  /**
   * Only acts while the canvas is the current display, so hiding a form does not overwrite
   * resumeState.
   */
  public void hideNotify() {
    if (this.isCurrent) {
      stopThreads();
      this.resumeState = this.state;
      this.isCurrent = false;
    }
  }

  public String getText(int index) {
    return this.midlet.getText(index);
  }

  /**
   * Also clears inRaceMenu, so the next main menu is built for a fresh start.
   */
  public void requestStop() {
    this.inRaceMenu = false;
    stopRequested = true;
  }

  /**
   * The start and exit commands act like the back key.
   */
  public void onExitOrStart(Command cmd, Displayable d) {
    if ((cmd == this.startCommand) || (cmd == this.exitCommand))
      handleKey(backMask);
  }

  /**
   * Sets up a pool of five sound slots, allows one prefetched player at a time and at most 32000
   * buffered bytes, and runs the game loop at one frame per 50 ms.
   */
  public void initWithMidlet(GameMidlet midlet) throws IOException
  {
    initLayout(midlet);
    this.midlet = midlet;
    resizePlayers(5);
    this.maxPrefetched = 1;
    this.prefetchEnabled = true;
    this.maxBufferedBytes = 32000;
    // 20 frames a second: at a frame of a millisecond or two the first step of the throttle
    // stays below the 0.05 that updatePhysics rounds to a stop, and the car never moves.
    this.frameDelay = 50;
  }

  /**
   * Type 0 is music and needs music enabled, any higher type needs sound enabled, and nothing
   * plays when both are off. Every failure is ignored, so a missing sound is silent.
   */
  public void playSound(int type, int soundId, int loops, boolean remove, int volume)
  {
    if (((type == 0) && (!this.midlet.musicEnabled)) || ((type >= 1) && (!this.midlet.soundEnabled)) || ((!this.midlet.musicEnabled) && (!this.midlet.soundEnabled))) {
      return;
    }
    try
    {
      int i = preparePlayer(soundId);
      this.playerReleaseOnEnd[i] = remove;
      // The volume control and the rewind are optional: a player without them still starts, from
      // wherever it stopped.
      this.players[i].setLoopCount(loops);

      try { ((VolumeControl)((Controllable)this.players[i]).getControl("VolumeControl")).setLevel(volume); } catch (Exception e) {
      }
      try { this.players[i].setMediaTime(0L);
      } catch (Exception e) {
      }
      this.players[i].start();
      // The use count grows with each play; prefetchPlayer frees the least used players first.
      this.playerUseCounts[i] = ((short)(this.playerUseCounts[i] + 1));
      this.soundPlaying = true;
    } catch (Exception e) {
    } 
  }

  /**
   * Stops every player but keeps them allocated; kind does not change what is stopped.
   */
  public void stopAllPlayers(int kind) {
    for (int i = 0; i < this.playerCount; i++) {
      if (this.players[i] != null) {
        try {
          this.players[i].stop();
        } catch (MediaException e) {
        }
      }
    }
    this.soundPlaying = false;
  }

  public void stopSounds() {
    stopAllPlayers(0);
  }

  /**
   * On end of media, stop, device loss or close, releases the player's slot if it was played with
   * remove set.
   */
  public void playerUpdate(Player player, String event, Object data)
  {
    if ((event.equals(PlayerListener.END_OF_MEDIA)) || (event.equals(PlayerListener.STOPPED)) || (event.equals(PlayerListener.DEVICE_UNAVAILABLE)) || (event.equals(PlayerListener.CLOSED)))
    {
      int i = 0;
      while ((i < this.playerCount) && 
        (this.players[i] != player)) {
        i++;
      }
      if (i < this.playerCount) {
        if (this.playerReleaseOnEnd[i]) {
          this.playerReleaseOnEnd[i] = false;
          releasePlayer(this.playerSoundIds[i]);
        }
      }
      this.soundPlaying = false;
    }
  }

  /**
   * Reuses the slot already holding soundId, or takes a free one. The sound data is loaded only
   * once per slot and kept as a ByteArrayInputStream, so later plays only rewind it. The player is
   * then prefetched.
   */
  public int preparePlayer(int soundId) throws MediaException, IOException
  {
    int i = findPlayerSlot(soundId);
    if (i == -1) {
      i = allocatePlayerSlot();
      this.playerSoundIds[i] = ((short)soundId);
      this.playerUseCounts[i] = 0;
    }

    if (this.playerStreams[i] == null) {
      int type = 0;
      byte[] data = GameMidlet.loadResource(soundId);
      if (data == null) {
        // Without a resource, tries each extension in order, for example "/_B5.mid" first for id
        // 181; if none is found it throws IOException.
        for (type = 0; type < audioExtensions.length; type++) {
          data = GameMidlet.loadAudio("/_" + Integer.toHexString(soundId).toUpperCase() + "." + audioExtensions[type]);

          if (data != null) {
            break;
          }
        }

        if (type == audioExtensions.length)
          throw new IOException();
      }
      else {
        // Resource bytes get their type from the device type minus 3, so that value must index
        // audioExtensions and mimeTypes.
        type = this.midlet.getDeviceType() - 3;
      }

      this.bytesBuffered += data.length;
      this.playerStreams[i] = new ByteArrayInputStream(data);
      this.playerTypes[i] = type;
    }
    // Rewinding is needed because a player created earlier may have read the stream to its end.
    this.playerStreams[i].reset();
    if (this.players[i] == null)
    {
      this.players[i] = Manager.createPlayer(this.playerStreams[i], mimeTypes[this.playerTypes[i]]);

      this.players[i].addPlayerListener(this);
    }
    prefetchPlayer(i);
    return i;
  }

  /**
   * Closes the player, takes its full byte count off the budget and marks the slot free.
   * playerCount shrinks only when the last slot is freed, so slots in the middle are reused by
   * allocatePlayerSlot.
   */
  public void releasePlayer(int soundId)
  {
    int i = findPlayerSlot(soundId);
    if (i != -1) {
      try {
        stopPlayer(i, false);
        if (this.playerStreams[i] != null) {
          this.playerStreams[i].reset();
          // After reset, available() on a ByteArrayInputStream is the whole data length, which is
          // what preparePlayer added.
          this.bytesBuffered -= this.playerStreams[i].available();
        }
        this.playerStreams[i] = null;
        this.playerSoundIds[i] = 0;
        if (i == this.playerCount - 1)
          this.playerCount -= 1;
      }
      catch (Exception e)
      {
      }
    }
  }

  /**
   * Moves the first playerCount entries of every parallel array into new arrays of the given size;
   * on the first call the arrays are still null, so nothing is copied.
   */
  private void resizePlayers(int capacity) {
    Player[] plays = this.players;
    boolean[] releases = this.playerReleaseOnEnd;
    short[] ids = this.playerSoundIds;
    short[] counts = this.playerUseCounts;
    InputStream[] streams = this.playerStreams;
    int[] types = this.playerTypes;
    this.players = new Player[capacity];
    this.playerSoundIds = new short[capacity];
    this.playerReleaseOnEnd = new boolean[capacity];
    this.playerUseCounts = new short[capacity];
    this.playerStreams = new InputStream[capacity];
    this.playerTypes = new int[capacity];
    if (plays != null) {
      System.arraycopy(plays, 0, this.players, 0, this.playerCount);
      System.arraycopy(releases, 0, this.playerReleaseOnEnd, 0, this.playerCount);
      System.arraycopy(ids, 0, this.playerSoundIds, 0, this.playerCount);
      System.arraycopy(counts, 0, this.playerUseCounts, 0, this.playerCount);
      System.arraycopy(streams, 0, this.playerStreams, 0, this.playerCount);
      System.arraycopy(types, 0, this.playerTypes, 0, this.playerCount);
    }
    this.playerCapacity = capacity;
  }

  /**
   * Linear search of the used slots; -1 when the sound has no slot.
   */
  private int findPlayerSlot(int soundId) {
    int i = 0;
    for (; (i < this.playerCount) && (this.playerSoundIds[i] != soundId); i++);
    if (i < this.playerCount)
      return i;
    return -1;
  }

  /**
   * Returns the first free slot, or appends one, growing the arrays by 5 when full; for example,
   * with count 5 and capacity 5 the arrays grow to 10 and slot 5 is returned.
   */
  private int allocatePlayerSlot()
  {
    int i = 0;
    while ((i < this.playerCount) && (this.playerSoundIds[i] > 0)) {
      i++;
    }
    if (i == this.playerCount) {
      if (this.playerCount == this.playerCapacity) {
        int capacity = this.playerCapacity + 5;
        resizePlayers(capacity);
      }

      this.playerCount += 1;
    }
    return i;
  }

  /**
   * Makes room, then prefetches slot i; a player that is already prefetched or started is left as
   * it is.
   */
  private void prefetchPlayer(int i)
  {
    int state = this.players[i].getState();
    if ((state == Player.PREFETCHED) || (state == Player.STARTED)) {
      return;
    }

    // free prefetched players or buffered data until this one fits
    while ((this.prefetchedPlayers >= this.maxPrefetched) || (this.bytesBuffered > this.maxBufferedBytes))
    {
      // Picks the least used other player that holds resources, or any player at all while the
      // byte budget is exceeded.
      int victim = -1;
      int leastUsed = Integer.MAX_VALUE;
      for (int j = 0; j < this.playerCount; j++) {
        if ((i != j) && (this.players[j] != null)) {
          state = this.players[j].getState();
          if (((state == Player.PREFETCHED) || (state == Player.STARTED) || (this.bytesBuffered > this.maxBufferedBytes)) && (this.playerUseCounts[j] < leastUsed)) {
            victim = j;
            leastUsed = this.playerUseCounts[j];
          }
        }
      }

      // Gives up when there is nothing left to free, and then skips the prefetch for this player.
      if (victim == -1)
        return;
      stopPlayer(victim, this.prefetchEnabled);
    }

    try
    {
      // A failed prefetch is ignored and not counted.
      this.players[i].prefetch();
      this.prefetchedPlayers += 1; return;
    } catch (Exception e) {
    }
  }

  /**
   * Gives back the player's resources. With fromBuffer set and the byte budget respected, the
   * player is only deallocated and can be prefetched again; otherwise it is closed and dropped.
   */
  private void stopPlayer(int i, boolean fromBuffer)
  {
    int state = this.players[i].getState();
    if ((state == Player.PREFETCHED) || (state == Player.STARTED))
      this.prefetchedPlayers -= 1;
    if (this.bytesBuffered > this.maxBufferedBytes)
      fromBuffer = false;
    if (fromBuffer) {
      try {
        this.players[i].stop();
        this.players[i].deallocate();
      }
      catch (Exception e)
      {
      }
    }
    else {
      this.players[i].close();
      this.players[i] = null;
    }
    // While over the byte budget, the slot's data is also dropped, so preparePlayer must load it
    // again.
    if (this.bytesBuffered > this.maxBufferedBytes)
      try {
        this.playerStreams[i].reset();
        this.bytesBuffered -= this.playerStreams[i].available();
        this.playerStreams[i] = null;
      }
      catch (Exception e)
      {
      }
  }

  /**
   * Builds everything the menus need: the sound pool, commands, menu texts, help forms, menu icons
   * and the about form.
   */
  public void loadAll(GameMidlet midlet)
    throws IOException
  {
    initWithMidlet(midlet);

    createCommands();

    this.menuStartText = midlet.getText(0);
    this.menuHelpText = midlet.getText(2);
    this.menuOptionsText = midlet.getText(19);
    this.menuHighScoresText = midlet.getText(1);
    this.menuExitText = midlet.getText(9);
    this.menuNewGameText = midlet.getText(40);
    createHelpForm();

    // Icons 6 to 12: entries 0 to 4 decorate the main menu, and entries 5 and 6 mark an option as
    // off or on.
    this.menuIcons = new Image[7];
    for (int i = 0; i < this.menuIcons.length; i++) {
      this.menuIcons[i] = loadImageSafe(6 + i);
    }
    showInfoForm(midlet.getText(200));
    this.menuAboutText = midlet.getText(10);

    this.aboutForm = new Form(midlet.getText(10));

    // The about text is text 42 followed by the MIDlet-Version property from the application
    // descriptor.
    this.aboutForm.append(midlet.getText(42) + midlet.getAppProperty("MIDlet-Version") + "\n" + "(2004/10/29 15:23h)");

    this.aboutForm.setCommandListener(this);
    this.aboutForm.addCommand(this.okCommand);
  }

  /**
   * Form shown before a new game; its Back command starts the race through handleCommand.
   */
  public void createHelpForm()
  {
    this.gameHelpForm = new Form(this.midlet.getText(40));
    this.gameHelpForm.append(this.midlet.getText(41));
    this.gameHelpForm.addCommand(this.backCommand);
    this.gameHelpForm.addCommand(this.helpCommand);
    this.gameHelpForm.setCommandListener(this);
  }

  /**
   * Rebuilt on every visit, so the entries follow the current inRaceMenu and saved-game status.
   */
  public void createMainMenu()
  {
    boolean haveExistingGame = isAutoSave();
    this.mainMenu = new List(this.midlet.getText(201), List.IMPLICIT);

    // The first entry reads text 0 in a race, text 13 when a saved game exists, and text 31
    // otherwise.
    this.menuPlayText = this.midlet.getText(this.inRaceMenu ? 0 : haveExistingGame ? 13 : 31);

    this.mainMenu.append(this.menuPlayText, this.menuIcons[0]);
    if ((haveExistingGame) || (this.inRaceMenu))
      this.mainMenu.append(this.menuNewGameText, this.menuIcons[0]);
    // Extra entries come in groups of three values; flag bit 0 shows the entry outside a race and
    // bit 1 shows it during one.
    Vector items = getExtraMenuItems();
    if (items != null) {
      // entries come in triples: text, icon, visibility flags
      for (int i = 0; i < items.size() / 3; i++) {
        int flags = ((Integer)items.elementAt(i * 3 + 2)).intValue();
        if (((!this.inRaceMenu) && ((flags & 0x1) == 1)) || ((this.inRaceMenu) && ((flags & 0x2) == 2)))
        {
          this.mainMenu.append((String)items.elementAt(i * 3), (Image)items.elementAt(i * 3 + 1));
        }
      }
    }

    this.mainMenu.append(this.menuHelpText, this.menuIcons[1]);
    this.mainMenu.append(this.menuOptionsText, this.menuIcons[2]);
    this.mainMenu.append(this.menuHighScoresText, this.menuIcons[3]);
    this.mainMenu.append(this.menuAboutText, this.menuIcons[1]);
    this.mainMenu.append(this.menuExitText, this.menuIcons[4]);
    this.mainMenu.setCommandListener(this);
    if (this.selectCommand != null) {
      this.mainMenu.addCommand(this.selectCommand);
    }
    this.mainMenu.addCommand(this.cancelCommand);
  }

  public Vector getExtraMenuItems() {
    return null;
  }

  Image loadImageSafe(int id) {
    try {
      return loadImage(id);
    }
    catch (Exception e)
    {
    }
    return null;
  }

  public void showMainMenu()
  {
    showDisplay(this.mainMenu);
  }

  public void showGameScreen() {
    showDisplay(this);
  }

  public void showHelpForm()
  {
    showDisplay(this.helpForm);
  }

  public void showAboutForm() {
    showDisplay(this.aboutForm);
  }

  /**
   * The list entries must keep the order of the option indices, because a selected list index is
   * used directly as the option index.
   */
  public void showOptionsList() { this.optionsList = new List(this.midlet.getText(19), List.IMPLICIT);

    if (this.soundIndex != -1) this.optionsList.append(this.midlet.getText(3), null);
    if (this.musicIndex != -1) this.optionsList.append(this.midlet.getText(4), null);
    if (this.vibrationIndex != -1) this.optionsList.append(this.midlet.getText(5), null);
    if (this.lightIndex != -1) this.optionsList.append(this.midlet.getText(6), null);
    if (this.extraOptionTexts != null) {
      for (int i = 0; i < this.extraOptionTexts.length; i++)
        this.optionsList.append(this.extraOptionTexts[i], null);
    }
    this.optionsList.setCommandListener(this);
    this.optionsList.addCommand(this.okCommand);
    // Re-applies every option so each entry gets its on or off icon.
    setOptions(this.options);
    showDisplay(this.optionsList);
  }

  /**
   * Also updates the option's icon in the options list when that list exists.
   */
  public void setOptionAndRefresh(int index, boolean enabled)
  {
    setOption(index, enabled);
    if (this.optionsList != null) {
      String name = this.optionsList.getString(index);
      this.optionsList.set(index, name, enabled ? this.menuIcons[6] : this.menuIcons[5]);
    }
  }

  public void showMessage(String text)
  {
  }

  /**
   * Command handler for the menu forms and lists; state changes run through startTransition on
   * their own thread.
   */
  public void handleCommand(Command cmd, Displayable d) {
    onExitOrStart(cmd, d);
    // OK and Help return to the state in use before the form was shown.
    if ((cmd == this.okCommand) || (cmd == this.helpCommand))
      startTransition(this.previousState);
    else if (cmd == this.backCommand) {
      // Back on the new-game form starts a fresh race with the race menu active; Back on any other
      // screen goes to the main menu.
      if (d == this.gameHelpForm) {
        onBackKey();
        this.inRaceMenu = true;
        startTransition(2);
      } else {
        changeState(1);
      }
    }
    if ((d == this.optionsList) && (cmd == List.SELECT_COMMAND)) {
      int selected = this.optionsList.getSelectedIndex();
      setOptionAndRefresh(selected, !getOption(selected));
    }
    else if (d == this.mainMenu) {
      if (cmd == this.cancelCommand) {
        if (this.inRaceMenu)
          startTransition(2);
        else {
          exitGame();
        }
        return;
      }
      String name = this.mainMenu.getString(this.mainMenu.getSelectedIndex());
      // Entries are told apart by comparing references with the stored texts; an entry that
      // matches none goes to showMessage.
      if (name == this.menuPlayText)
        startTransition(2);
      else if (name == this.menuNewGameText) {
        // Setting previousState to 1 makes OK and Help on the new-game form return to the main
        // menu.
        this.previousState = 1;
        showDisplay(this.gameHelpForm);
      }
      else if (name == this.menuHelpText) {
        startTransition(4);
      }
      else if (name == this.menuHighScoresText) {
        startTransition(3);
      }
      else if (name == this.menuAboutText) {
        startTransition(5);
      }
      else if (name == this.menuOptionsText) {
        startTransition(6);
      }
      else if (name == this.menuExitText) {
        exitGame();
      }
      else {
        showMessage(name);
      }
    }
  }

  /**
   * changeState then runs on its own thread rather than inside the command callback.
   */
  void startTransition(int i)
  {
    this.pendingState = i;
    this.commandThread = new Thread(this);
    this.commandThread.start();
  }

  /**
   * The thread's identity decides the work: the command thread applies pendingState, and the load
   * and game threads go to runLoop.
   */
  public void run()
  {
    if (Thread.currentThread() == this.commandThread)
      changeState(this.pendingState);
    else
      runLoop();
  }

  public void loadMenus(GameMidlet midlet)
    throws IOException
  {
    loadAll(midlet);
  }

  public void showInfoForm(String information)
  {
    this.helpForm = new Form(this.midlet.getText(2));
    StringItem item = new StringItem(null, information);
    item.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
    this.helpForm.append(item);
    this.helpForm.setCommandListener(this);
    this.helpForm.addCommand(this.okCommand);
  }

  /**
   * Replaces the midlet's centre command on its main screen. OK and Back share the same label and
   * icon, but OK is a BACK command and Back is a SCREEN command.
   */
  public void createCommands() {
    this.midlet.mainScreen.removeCommand(this.midlet.centerCommand);
    this.midlet.centerCommand = new com.siemens.mp.lcdui.Command(getText(21), Command.SCREEN, 0, Resource.getCenterKeyIcon(1));

    this.midlet.mainScreen.addCommand(this.midlet.centerCommand);

    this.backCommand = new com.siemens.mp.lcdui.Command(getText(35), Command.SCREEN, 0, Resource.getCenterKeyIcon(1));
    this.helpCommand = new Command(this.midlet.getText(12), Command.BACK, 0);

    this.okCommand = new com.siemens.mp.lcdui.Command(getText(35), Command.BACK, 0, Resource.getCenterKeyIcon(1));
    this.cancelCommand = new Command("", Command.BACK, 0);
  }

  public void onCommand(Command cmd, Displayable d) {
    handleCommand(cmd, d);
  }

  /**
   * Loads the menus first, then takes the screen size; with topMargin at 0 the centre is 66, 88.
   */
  public void initScreen(GameMidlet midlet) throws IOException
  {
    loadMenus(midlet);
    screenHeight = getHeight();
    screenWidth = getWidth();
    screenHeight -= 2 * topMargin;
    centerX = screenWidth / 2;
    centerY = screenHeight / 2;
  }

  public boolean isAutoSave() {
    return false;
  }

  public void onBackKey()
  {
  }

  /**
   * Runs once on the load thread after the splash, and ends with setMenuState(0).
   */
  public void initGameData() throws IOException {
    Light.setLightOn();
    // Moves the five masks into the upper 16 bits used by keyMasks; upMask becomes 4 << 16 =
    // 262144.
    upMask <<= 16;
    downMask <<= 16;
    leftMask <<= 16;
    rightMask <<= 16;
    fireMask <<= 16;
    trackStyle = 0;
    this.carHalfWidths[0] = 0.55F;
    this.carHalfWidths[1] = 0.95F;
    this.carHalfWidths[2] = 0.7F;
    this.carHalfWidths[3] = 1.1F;
    this.carHalfLengths[0] = 1.4F;
    this.carHalfLengths[1] = 2.1F;
    this.carHalfLengths[2] = 1.6F;
    this.carHalfLengths[3] = 2.7F;
    this.carHeights[0] = 0.5F;
    this.carHeights[1] = 0.7F;
    this.carHeights[2] = 0.38F;
    this.carHeights[3] = 0.95F;
    menuOpened = false;

    finishText = getText(70);
    lapText = getText(72);
    // Levels 4 to 7 reuse the names of levels 0 to 3 with text 84 added, matching loadLevel's
    // reuse of tracks 0 to 3 with the flag set; entry 8 names mode 2.
    levelNames = new String[9];
    for (int i = 0; i < 4; i++) {
      levelNames[i] = getText(80 + i);
      levelNames[(i + 4)] = (getText(80 + i) + " " + getText(84));
    }

    levelNames[8] = getText(64);

    this.midlet.musicEnabled = true;
    this.midlet.soundEnabled = true;
    // A saved volume of 3 or more falls back to 1; a saved -1 keeps sound off.
    String volume = this.midlet.getSetting("vol");
    if (volume == null)
      soundVolume = 1;
    else {
      soundVolume = Integer.parseInt(volume);
    }
    if (soundVolume >= 3) {
      soundVolume = 1;
    }
    // Starts sound 181 as music with a loop count of -1, so it repeats until stopped.
    playSoundIfEnabled(0, 181, -1);
    // Each of the nine characters of the saved string is one level flag; without a saved string
    // only level 0 is open.
    String saved = this.midlet.getSetting("enabled");
    if (saved != null)
    {
      for (int i = 0; i <= 8; i++)
        unlockedLevels[i] = Integer.parseInt(saved.substring(i, i + 1));
    }
    else {
      unlockedLevels[0] = 1;
    }
    this.titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    this.bodyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    this.hudFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    this.boostIcon = loadImage(52);

    this.topLeftImage = loadImage(54);

    this.lowerBarImage = loadImage(55);

    this.centerMarker = loadImage(56);

    this.bonusIcon = loadImage(57);

    this.levelIcons = new Image[2];
    this.levelIcons[0] = loadImage(11);
    this.levelIcons[1] = loadImage(12);

    setMenuState(0);
  }

  /**
   * Frees the music players and the previous level's models and images before loading, so both
   * levels are never in memory at once. Any failure is swallowed, and lastLevel then stays
   * unchanged.
   */
  public void loadLevel()
    throws IOException
  {
    try
    {
      this.renderer = null;
      stopAllSounds();
      releasePlayer(181);
      releasePlayer(177);
      releasePlayer(179);
      System.gc();
      // Assets are reloaded only when the level differs from the one loaded last.
      if (levelIndex != lastLevel) {
        this.playerCar = null;
        for (int i = 0; i < this.opponentCount; i++)
          this.opponentCars[i] = null;
        if (this.carModels != null) {
          for (int i = 0; i < 4; i++) {
            this.carModels[i] = null;
          }
          this.carModels = null;
        }
        this.backgroundImage = null;
        this.speedGaugeImage = null;
        this.dashImage = null;
        this.skyModel = null;
        if (this.renderStyles != null) {
          this.sceneGraph = null;
          this.renderStyles[3] = (this.renderStyles[2] = this.renderStyles[1] = this.renderStyles[0] = null);

          this.renderStyles = null;
        }
        else if (this.countdownImages != null) {
          this.countdownImages[3] = (this.countdownImages[2] = this.countdownImages[1] = this.countdownImages[0] = null);

          this.countdownImages = null;
        }
        this.trackMap = null;
        this.trackMap = new Track(this);
        // Levels 4 to 7 load track files 0 to 3 with the second argument true.
        if (levelIndex >= 4)
          this.trackMap.load("/t" + (levelIndex - 4), true);
        else {
          this.trackMap.load("/t" + levelIndex, false);
        }
        loadCarModels();
        this.backgroundImage = loadImage(backgroundImageIds[levelIndex]);
        this.speedGaugeImage = loadImage(53);
        this.dashImage = loadImage(51);
        this.countdownImages = new Image[4];
        this.countdownImages[0] = loadImage(96);
        this.countdownImages[1] = loadImage(97);
        this.countdownImages[2] = loadImage(98);
        this.countdownImages[3] = loadImage(99);
      }
      lastLevel = levelIndex;
      setLoadProgress(90);
    }
    catch (Exception e) {
    }
  }

  /**
   * Builds the four car models from resources, then the shadow and sky models from inline
   * coordinate tables, advancing the loading bar from 82 to 89 percent.
   */
  public void loadCarModels() throws IOException {
    this.carModels = new CarModel[4];
    this.carModels[0] = new CarModel("_9A", new RenderStyle("_70", trackStyle));

    setLoadProgress(82);
    this.carModels[1] = new CarModel("_9B", new RenderStyle("_71", trackStyle));

    setLoadProgress(84);
    this.carModels[2] = new CarModel("_9C", new RenderStyle("_72", trackStyle));

    setLoadProgress(86);
    this.carModels[3] = new CarModel("_9D", new RenderStyle("_73", trackStyle));

    setLoadProgress(88);
    this.shadowModel = new CarModel(new short[] { 55, 0, 125, 55, 0, -125, -55, 0, 125, -55, 0, -125 }, 0.01F, null, new byte[12], null, new RenderStyle(null, 7));

    this.shadowModel.build();
    this.skyModel = new CarModel(new short[] { -20, 20, 0, -20, -20, 0, 20, 20, 0, 20, -20, 0 }, 0.01F, null, null, new short[] { 127, 127, 127, 0, 0, 127, 0, 0 }, new RenderStyle("_75", 1));

    setLoadProgress(89);
  }

  /**
   * Select handler for the lists that setMenuState builds, chosen by menuMode; OK always means
   * going back.
   */
  public void commandAction(Command cmd, Displayable d)
  {
    this.frameReady = false;
    if (cmd == this.okCommand) {
      handleBack();
    }
    else if ((cmd == List.SELECT_COMMAND) || (cmd == this.selectCommand)) {
      // Main menu of this game (menuMode 0): entries 0 to 3 open the mode list, help, volume and
      // high scores, and entries 4 and 5 go to the shared handler.
      if ((getState() == 1) && (menuMode == 0))
      {
        this.selectedIndex = ((List)d).getSelectedIndex();
        switch (this.selectedIndex) {
        case 0:
          setMenuState(6);
          break;
        case 2:
          this.selectedIndex = 0;
          setMenuState(5);
          break;
        case 1:
          setMenuState(8);
          break;
        case 3:
          setMenuState(7);
          break;
        case 4:
        case 5:
          onCommand(cmd, d);
          break;
        default:
          break;
        }
      }
      else if (menuMode == 9) {
        // In-race menu: entry 0 either restarts from the mode list or resumes the race straight
        // into mode 33 with the countdown marked as done.
        this.selectedIndex = ((List)d).getSelectedIndex();
        switch (this.selectedIndex) {
        case 0:
          if (this.raceStarted) {
            lastLevel = -1;
            menuOpened = false;
            requestStop();
            setMenuState(6);
          } else {
            idleTimer = -1.0F;
            this.countdownValue = -2;
            stopAllSounds();
            setMenuState(33);
          }break;
        case 2:
          setMenuState(8);
          break;
        case 3:
          this.selectedIndex = 0;
          setMenuState(5);
          break;
        case 1:
          menuOpened = false;
          requestStop();
          setMenuState(6);
          break;
        case 4:
          setMenuState(7);
          break;
        case 5:
        case 6:
          onCommand(cmd, d);
          break;
        default:
          break;
        }
      }
      else if (menuMode == 5) {
        this.selectedIndex = ((List)d).getSelectedIndex();
        switch (this.selectedIndex) {
        case 0:
          // Cycles the volume 0 to 1 to 2 to -1 (off) and back to 0, stopping sound when it
          // reaches off; the tune is replayed at the new level and stays silent when off.
          soundVolume++;
          if (soundVolume == 3) {
            soundVolume = -1;
            stopAllSounds();
          }
          setMenuState(5);
          break;
        }

        playSoundIfEnabled(0, 181, -1);
      } else if (menuMode == 6) {
        // Mode list: entry 2 starts mode 2 from level 0 only when unlockedLevels[8] is 1, while
        // entries 0 and 1 open the level list.
        int selected = ((List)d).getSelectedIndex();
        if ((selected == 2) && (unlockedLevels[8] == 1)) {
          gameMode = selected;
          levelIndex = 0;
          score = 0;
          setMenuState(2);
        }
        else if (selected < 2) {
          gameMode = selected;
          setMenuState(1);
        }
      } else if (menuMode == 1) {
        // Only unlocked levels start; in mode 1 the high-score table is the level plus 8.
        int selected = ((List)d).getSelectedIndex();
        if (unlockedLevels[selected] == 1) {
          levelIndex = selected;
          selectedMode = GameView.gameMode;
          if (GameView.gameMode == 0)
            selectedLevel = selected;
          else
            selectedLevel = (selected + 8);
          score = 0;
          setMenuState(2);
        }
      } else if (menuMode == 7) {
        // High-score mode list: entry 2 shows table 16 straight away, and entries 0 and 1 open the
        // level list.
        int selected = ((List)d).getSelectedIndex();
        selectedMode = selected;
        if (selectedMode == 2) {
          selectedLevel = 16;
          setMenuState(4);
        } else if (selected < 2) {
          setMenuState(3);
        }
      } else if (menuMode == 3) {
        // Score tables 0 to 7 belong to mode 0 and 8 to 15 to mode 1.
        selectedLevel = ((List)d).getSelectedIndex();
        if (selectedMode == 1) selectedLevel += 8;
        setMenuState(4);
      }
      else if ((menuOpened) && (getState() != 8)) {
        onCommand(cmd, d);
      } else {
        // A select with no menu open opens the in-race menu, then handles the same command again,
        // now with menuMode 9.
        menuMode = 9;
        menuOpened = true;
        if (getState() == 8)
          setState(1);
        commandAction(cmd, d);
      }
    }
  }

  /**
   * Builds and shows the list for menu modes that are lists and returns it; other modes change
   * state and return null.
   */
  public Displayable setMenuState(int mode)
  {
    List list = null;

    menuMode = mode;

    // While the in-race menu is open, asking for the main menu leads back to the in-race menu.
    if ((menuMode == 0) && (menuOpened)) menuMode = 9;
    switch (menuMode) {
    case 9:
      menuOpened = true;
      changeState(1);
      break;
    case 0:
      menuOpened = false;
      requestStop();
      break;
    case 33:
      changeState(2);
      break;
    case 1:
      list = new List(this.midlet.getText(60), List.IMPLICIT);
      for (int i = 0; i < 8; i++) {
        list.append(levelNames[i], this.levelIcons[unlockedLevels[i]]);
      }
      list.setSelectedIndex(levelIndex, true);
      list.addCommand(this.okCommand);
      list.setCommandListener(this);
      Display.getDisplay(this.midlet).setCurrent(list);
      break;
    case 2:
      this.startRequested = true;
      changeState(2);
      break;
    case 7:
      list = new List(getText(61), List.IMPLICIT);
      list.append(getText(62), null);
      list.append(getText(63), null);
      list.append(getText(64), null);
      list.setSelectedIndex(selectedMode, true);
      list.addCommand(this.okCommand);
      list.setCommandListener(this);

      Display.getDisplay(this.midlet).setCurrent(list);
      break;
    case 3:
      list = new List(getText(1) + " " + getText(62 + selectedMode), List.IMPLICIT);
      for (int i = 0; i < 8; i++) {
        list.append(levelNames[i], null);
      }
      list.setSelectedIndex(selectedLevel % 8, true);
      list.addCommand(this.okCommand);
      list.setCommandListener(this);
      Display.getDisplay(this.midlet).setCurrent(list);
      break;
    case 4:
      changeState(3);
      break;
    case 5:
      changeState(1);
      list = new List(this.midlet.getText(50), List.IMPLICIT);
      // Volume 2, 1, 0 and -1 pick texts 52, 53, 54 and 55 for the label.
      int i = soundVolume;
      list.append(this.midlet.getText(51) + " " + this.midlet.getText(52 + (i == 2 ? 0 : i == 1 ? 1 : i == 0 ? 2 : 3)), null);

      list.addCommand(this.okCommand);
      list.setCommandListener(this);
      list.setSelectedIndex(selectedIndex, true);
      Display.getDisplay(this.midlet).setCurrent(list);
      break;
    case 6:
      list = new List(this.midlet.getText(61), List.IMPLICIT);
      list.append(getText(62), this.levelIcons[1]);
      list.append(getText(63), this.levelIcons[1]);
      list.append(getText(64), this.levelIcons[unlockedLevels[8]]);

      list.setSelectedIndex(gameMode, true);
      list.addCommand(this.okCommand);
      list.setCommandListener(this);
      Display.getDisplay(this.midlet).setCurrent(list);
      break;
    case 8:
      changeState(4);
      break;
    }

    return list;
  }

  /**
   * OK moves one level up the menu tree; leaving the volume list also saves "vol".
   */
  public void handleBack()
  {
    this.frameReady = false;
    switch (menuMode) {
    case 1:
      setMenuState(6);
      break;
    case 3:
      setMenuState(7);
      break;
    case 4:
      if (selectedMode == 2)
        setMenuState(7);
      else
        setMenuState(3);
      break;
    case 5:
      this.midlet.setSetting("vol", String.valueOf(soundVolume), true);
      changeState(1);
      setMenuState(0);
      break;
    case 33:
      break;
    default:
      changeState(1);
      setMenuState(0);
    }

  }

  /**
   * Saves the level flags and the camera choice and returns the race result: the time in mode 1,
   * the score otherwise.
   */
  public int persistSettings()
  {
    String enabled = "";
    // Levels 0 and 1 open gives "110000000".
    for (int i = 0; i <= 8; i++) {
      enabled = enabled + unlockedLevels[i];
    }
    this.midlet.setSetting("enabled", enabled, true);

    String camera = "" + this.cameraIndex;
    this.midlet.setSetting("camera", camera, true);

    if (gameMode == 1) {
      return (int)raceTimeMs;
    }
    return score;
  }

  /**
   * Lists the stored entries of the high-score table selectedLevel, using the level name as the
   * title, or text 64 for mode 2.
   */
  public void showLevelInfo()
  {
    String title;

    if (selectedMode == 2)
      title = getText(64);
    else {
      title = levelNames[(selectedLevel % 8)];
    }
    Form levelInfo = new Form(title);

    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < this.midlet.levelCounts[selectedLevel]; i++) {
      buffer.append(i + 1);
      buffer.append(". ");
      buffer.append(this.midlet.levelNames[selectedLevel][i]);
      buffer.append(' ');

      // time trial tables hold times instead of scores
      if ((selectedLevel >= 8) && (selectedLevel <= 15))

        buffer.append(formatTime(this.midlet.levelValues[selectedLevel][i]));
      else
        buffer.append(this.midlet.levelValues[selectedLevel][i]);

      buffer.append('\n');
    }

    levelInfo.append(buffer.toString());

    levelInfo.addCommand(this.okCommand);
    levelInfo.setCommandListener(this);

    showDisplay(levelInfo);
  }

  /**
   * Draws the loading screen, the race, or the splash and menu background, depending on menuMode
   * and state.
   */
  public synchronized void paintGame(Graphics g) {
    g.setClip(0, topMargin, screenWidth, screenHeight);
    if (menuMode == 40) {
      paintLoading(g);
      return;
    }

    // Until update has run after a start, the race screen shows the plain background, which keeps
    // a half-built scene from being drawn.
    if ((getState() == 2) && (!this.startRequested)) {
      if (!this.frameReady) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawFrame(g);
        return;
      }
      // Clears once after a race starts, so nothing from the loading screen remains.
      if (this.needsClear) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        this.needsClear = false;
      }
      this.renderer.setGraphics(g);
      try {
        switch (menuMode) {
        case 31:
          drawTrack(g);
          drawHud(g);
          drawOverlay(g);
          break;
        case 32:
        case 33:
        case 34:
          drawTrack(g);
          drawHud(g);
          drawOverlay(g);
          // The in-car camera also draws the sky model in front of the view.
          if (cameraMode == 0) {
            this.renderer.beginFrame(g);
            this.renderer.drawModelTransformed(this.skyModel, 0.0F, 0.33F, 0.4F, 0.0F, 0.0F, RacingCar.turnRate);

            this.renderer.endFrame();
          }
          break;
        }
      }
      catch (Exception e)
      {
      }
      return;
    }
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    drawFrame(g);
  }

  /**
   * Repaints at once, so the bar moves forward while startRace works.
   */
  public void setLoadProgress(int percent) {
    this.loadPercent = percent;
    repaintFrame();
  }

  /**
   * The bar is 100 pixels wide and loadPercent pixels of it are filled; for example 90 percent
   * fills 90 pixels.
   */
  public void paintLoading(Graphics g) {
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    if (this.loadPercent == 0)
      return;
    drawTextWithFont(g, getText(32), centerX, centerY, Graphics.TOP | Graphics.HCENTER, 16711680, 2);

    g.setColor(16776960);
    g.drawRect(screenWidth / 2 - 50 - 1, centerY + 29, 102, 5);

    g.setColor(16711680);
    g.fillRect(screenWidth / 2 - 50, centerY + 30, this.loadPercent, 4);
  }

  /**
   * Draws only the camera's section and its two neighbours. Sections further from the camera are
   * drawn first, so nearer ones are painted over them.
   */
  public void drawTrack(Graphics g)
  {
    // Wraps the neighbours around the loop: section 0 has the last section as its previous one,
    // and the last section has section 0 as its next.
    this.trackSegment = this.trackMap.sectionOf(this.cameraNode.index);
    int next = this.trackSegment + 1;
    int sky = this.trackSegment - 1;
    if (sky < 0)
      sky = this.trackMap.sectionCount - 1;
    if (next == this.trackMap.sectionCount) {
      next = 0;
    }
    this.renderer.beginFrame(g);

    // The 240 pixel wide background is drawn twice side by side, so an offset between -240 and 0
    // always covers the screen.
    g.drawImage(this.backgroundImage, this.cameraOffsetX, -20, Graphics.TOP | Graphics.LEFT);

    g.drawImage(this.backgroundImage, this.cameraOffsetX + 240, -20, Graphics.TOP | Graphics.LEFT);

    // Camera facing along the track: the next section is drawn before the current one, and
    // opponents with a positive wrapDistance to the player are drawn before the player car.
    if (this.cameraSideDot > 0.5F) {
      this.renderer.drawMesh(this.trackMap.sectionMeshes[next][0]);
      this.renderer.drawMesh(this.trackMap.sectionMeshes[next][1]);
      this.renderer.drawMesh(this.trackMap.sectionMeshes[this.trackSegment][0]);
      this.renderer.drawMesh(this.trackMap.sectionMeshes[this.trackSegment][1]);

      if (this.trackMap.sectionObjects[this.trackSegment] != null) {
        for (int i = 0; i < this.trackMap.sectionObjects[this.trackSegment].size(); i++) {
          this.renderer.drawModel((CarModel)this.trackMap.sectionObjects[this.trackSegment].elementAt(i), (MatrixTransform)this.trackMap.sectionTransforms[this.trackSegment].elementAt(i));
        }

      }

      if (this.trackMap.sectionObjects[next] != null) {
        for (int i = 0; i < this.trackMap.sectionObjects[next].size(); i++) {
          this.renderer.drawModel((CarModel)this.trackMap.sectionObjects[next].elementAt(i), (MatrixTransform)this.trackMap.sectionTransforms[next].elementAt(i));
        }

      }

      for (int i = 0; i < this.opponentCount; i++)
        if (this.trackMap.wrapDistance(this.opponentCars[i].segment.index, this.playerCar.segment.index) > 0)

          this.renderer.drawModel(this.opponentCars[i].model, this.opponentCars[i].worldMatrix);
    }
    else if (this.cameraSideDot < -0.5F) {
      // Camera facing back: the previous section is drawn first, and opponents with a negative
      // wrapDistance are drawn early.
      this.renderer.drawMesh(this.trackMap.sectionMeshes[sky][0]);
      this.renderer.drawMesh(this.trackMap.sectionMeshes[sky][1]);
      this.renderer.drawMesh(this.trackMap.sectionMeshes[this.trackSegment][0]);
      this.renderer.drawMesh(this.trackMap.sectionMeshes[this.trackSegment][1]);

      if (this.trackMap.sectionObjects[sky] != null) {
        for (int i = 0; i < this.trackMap.sectionObjects[sky].size(); i++) {
          this.renderer.drawModel((CarModel)this.trackMap.sectionObjects[sky].elementAt(i), (MatrixTransform)this.trackMap.sectionTransforms[sky].elementAt(i));
        }

      }

      if (this.trackMap.sectionObjects[this.trackSegment] != null) {
        for (int i = 0; i < this.trackMap.sectionObjects[this.trackSegment].size(); i++) {
          this.renderer.drawModel((CarModel)this.trackMap.sectionObjects[this.trackSegment].elementAt(i), (MatrixTransform)this.trackMap.sectionTransforms[this.trackSegment].elementAt(i));
        }

      }

      for (int i = 0; i < this.opponentCount; i++)
        if (this.trackMap.wrapDistance(this.opponentCars[i].segment.index, this.playerCar.segment.index) < 0)

          this.renderer.drawModel(this.opponentCars[i].model, this.opponentCars[i].worldMatrix);
    }
    else {
      // Camera facing sideways: all three sections are drawn, and opponents are drawn after the
      // player.
      this.renderer.drawMesh(this.trackMap.sectionMeshes[next][0]);
      this.renderer.drawMesh(this.trackMap.sectionMeshes[next][1]);
      this.renderer.drawMesh(this.trackMap.sectionMeshes[this.trackSegment][0]);
      this.renderer.drawMesh(this.trackMap.sectionMeshes[this.trackSegment][1]);
      this.renderer.drawMesh(this.trackMap.sectionMeshes[sky][0]);
      this.renderer.drawMesh(this.trackMap.sectionMeshes[sky][1]);

      if (this.trackMap.sectionObjects[next] != null) {
        for (int i = 0; i < this.trackMap.sectionObjects[next].size(); i++) {
          this.renderer.drawModel((CarModel)this.trackMap.sectionObjects[next].elementAt(i), (MatrixTransform)this.trackMap.sectionTransforms[next].elementAt(i));
        }

      }

      if (this.trackMap.sectionObjects[this.trackSegment] != null) {
        for (int i = 0; i < this.trackMap.sectionObjects[this.trackSegment].size(); i++) {
          this.renderer.drawModel((CarModel)this.trackMap.sectionObjects[this.trackSegment].elementAt(i), (MatrixTransform)this.trackMap.sectionTransforms[this.trackSegment].elementAt(i));
        }

      }

      if (this.trackMap.sectionObjects[sky] != null) {
        for (int i = 0; i < this.trackMap.sectionObjects[sky].size(); i++) {
          this.renderer.drawModel((CarModel)this.trackMap.sectionObjects[sky].elementAt(i), (MatrixTransform)this.trackMap.sectionTransforms[sky].elementAt(i));
        }

      }

    }

    // the player car blinks while the reset delay runs
    if ((cameraMode != 0) && ((raceTimer < 0.0F) || (fadeTimer > 0.15F)))
    {
      this.renderer.drawModel(this.shadowModel, this.playerCar.shadowMatrix);
      this.renderer.drawModel(this.playerCar.model, this.playerCar.worldMatrix);
    }

    // The opponents not drawn earlier are drawn after the player car, so they appear in front of
    // it.
    if (this.cameraSideDot > 0.5F) {
      for (int i = 0; i < this.opponentCount; i++) {
        if (this.trackMap.wrapDistance(this.opponentCars[i].segment.index, this.playerCar.segment.index) <= 0)

          this.renderer.drawModel(this.opponentCars[i].model, this.opponentCars[i].worldMatrix);
      }
    }
    else if (this.cameraSideDot < -0.5F) {
      for (int i = 0; i < this.opponentCount; i++) {
        if (this.trackMap.wrapDistance(this.opponentCars[i].segment.index, this.playerCar.segment.index) >= 0)

          this.renderer.drawModel(this.opponentCars[i].model, this.opponentCars[i].worldMatrix);
      }
    }
    else {
      for (int i = 0; i < this.opponentCount; i++) {
        this.renderer.drawModel(this.opponentCars[i].model, this.opponentCars[i].worldMatrix);
      }
    }

    // The countdown digit goes on top of the scene.
    if (this.countdownValue > -1) {
      drawCountdown(g);
    }
    this.renderer.endFrame();
  }

  /**
   * A negative accumulator means the first 500 ms, when no digit shows.
   */
  public void drawCountdown(Graphics g)
  {
    if (this.countdownAccum < 0L) {
      return;
    }
    // The digit image shows only during the first 500 ms of each second.
    if (this.countdownAccum < 500L) {
      g.drawImage(this.countdownImages[this.countdownValue], centerX, centerY / 2, Graphics.HCENTER | Graphics.VCENTER);
    }
  }

  public void drawOverlay(Graphics g)
  {
  }

  /**
   * Draws the needles, time bar, score or clock, boost icons and result banners; nothing is drawn
   * during the intro spin or while the effect camera runs.
   */
  public void drawHud(Graphics g)
  {
    int barY;
    if (menuMode == 31)
      return;
    if (effectType != -1) {
      return;
    }
    // Needles turn 5 degrees per unit, starting at -25 degrees: a speed of 10 gives 25 degrees;
    // each needle is 12 pixels long.
    float rpmAngle = (float)Math.toRadians(Math.abs(this.playerCar.speed) * 5.0F - 25.0F);

    int rpmX = (int)(12.0F * (float)Math.cos(rpmAngle));
    int rpmY = (int)(12.0F * (float)Math.sin(rpmAngle));
    float speedAngle = (float)Math.toRadians(speedKmh * 5.0F - 25.0F);
    int speedX = (int)(12.0F * (float)Math.cos(speedAngle));
    int speedY = (int)(12.0F * (float)Math.sin(speedAngle));
    // The in-car camera uses a full dashboard with two needles; the other cameras use a bottom
    // strip with one needle.
    if (this.cameraMode == 0) {
      barY = 0;
      g.setColor(10687522);
      g.fillRect(0, screenHeight - 48, screenWidth, 18);
      g.drawImage(this.lowerBarImage, 0, screenHeight - 33, Graphics.TOP | Graphics.LEFT);

      g.drawImage(this.topLeftImage, 0, 0, Graphics.TOP | Graphics.LEFT);

      g.setColor(16777215);
      g.drawLine(48, screenHeight - 8, 48 - rpmX, screenHeight - 8 - rpmY);

      g.setColor(16711680);
      g.drawLine(82, screenHeight - 8, 82 - speedX, screenHeight - 8 - speedY);
    }
    else {
      g.setColor(0);
      barY = screenHeight - 14;
      g.fillRect(0, barY, screenWidth, 14);
      g.drawImage(this.dashImage, screenWidth, screenHeight + 4, Graphics.BOTTOM | Graphics.RIGHT);

      g.setColor(16777215);
      g.drawLine(screenWidth - 17, screenHeight - 9, screenWidth - 17 - rpmX, screenHeight - 9 - rpmY);
    }

    int textY = barY + 1;
    if (gameMode != 1) {
      // The bar fills 100 * timeLeft / timeBudget pixels, up to 100.
      float progressRatio = (float)progressValue / maxDistance;
      if (progressRatio < 0.0F) progressRatio = 0.0F;
      float segmentRatio = Math.min(timeLeft / timeBudget, 1.0F);

      int barLength = (int)(100.0F * segmentRatio);
      // The colour depends on how time left compares with distance still to go: progress 0.5 with
      // time 0.6 gives -0.1, the first colour; progress 0.3 with time 0.6 gives 0.1, the second;
      // larger gaps blink.
      float diff = 1.0F - progressRatio - segmentRatio;
      if (diff <= 0.0F) {
        g.setColor(65280);
        g.fillRect(1, centerY - 50, 5, barLength);

        g.setColor(0);
        g.fillRect(1, centerY - 50 + barLength, 5, 100 - barLength);
      }
      else if (diff < 0.2F) {
        g.setColor(16776960);
        g.fillRect(1, centerY - 50, 5, barLength);

        g.setColor(0);
        g.fillRect(1, centerY - 50 + barLength, 5, 100 - barLength);
      }
      else if (fadeTimer < 0.15F) {
        g.setColor(16711680);
        g.fillRect(1, centerY - 50, 5, barLength);

        g.setColor(0);
        g.fillRect(1, centerY - 50 + barLength, 5, 100 - barLength);
      }
      else {
        g.setColor(0);
        g.fillRect(1, centerY - 50, 5, 100);
      }
      g.setColor(16777215);
      g.drawRect(1, centerY - 50, 5, 100);
      g.setColor(16777215);
      if (progressValue < 0) progressValue = 0;
      // The progress marker moves up 97 pixels from centerY + 47 as progress goes from 0 to 1.
      g.fillRect(0, centerY + 47 - (int)(97.0F * progressRatio), 8, 3);

      drawTextWithFont(g, "" + score, 2, textY, Graphics.TOP | Graphics.LEFT, hudColor, 0);
    } else {
      speedKmh = 0.0F;
      drawTextWithFont(g, formatTime(raceTimeMs), centerX, textY, Graphics.TOP | Graphics.HCENTER, hudColor, 0);
    }

    if (offTrackTimer < 0.0F) {
      g.drawImage(this.speedGaugeImage, centerX, centerY - 20, Graphics.HCENTER | Graphics.VCENTER);
    }
    // One icon for each 10 units of speedKmh above 10, up to four; they blink while a boost runs.
    if ((boostTime < 0.0F) || ((int)(boostTime * 10.0F) % 2 == 0))
    {
      if (speedKmh > 40.0F) {
        g.drawImage(this.boostIcon, screenWidth, 2, Graphics.TOP | Graphics.RIGHT);
      }
      if (speedKmh > 30.0F) {
        g.drawImage(this.boostIcon, screenWidth - 11, 2, Graphics.TOP | Graphics.RIGHT);
      }
      if (speedKmh > 20.0F) {
        g.drawImage(this.boostIcon, screenWidth - 22, 2, Graphics.TOP | Graphics.RIGHT);
      }
      if (speedKmh > 10.0F) {
        g.drawImage(this.boostIcon, screenWidth - 33, 2, Graphics.TOP | Graphics.RIGHT);
      }
    }
    // resultCode picks the finish banner; -1 means the race is still going.
    if (resultCode != -1) {
      if ((resultCode != 4) && (resultCode != 6)) {
        g.drawImage(this.centerMarker, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
      }
      int arrowOffset = 9;
      int textOffset = arrowOffset + 4;
      int bottomOffset = arrowOffset - 7;
      switch (resultCode) {
      case 0:
      case 3:
        if (fadeTimer < 0.15F)
        {
          drawTextWithFont(g, finishText, centerX, centerY - textOffset, Graphics.TOP | Graphics.HCENTER, 65280, 1);
        }

        drawTextWithFont(g, "" + bestScore, centerX, centerY - bottomOffset, Graphics.TOP | Graphics.HCENTER, 8947967, 1);
        break;
      case 1:
        if (fadeTimer < 0.15F)
          drawTextWithFont(g, getText(71), centerX, centerY - arrowOffset, Graphics.TOP | Graphics.HCENTER, 16711680, 1);

        break;
      case 2:
        if (fadeTimer < 0.15F)
          drawTextWithFont(g, formatTime(raceTimeMs), centerX, centerY - arrowOffset, Graphics.TOP | Graphics.HCENTER, 65280, 2);

        break;
      case 6:
        g.setColor(0);
        g.fillRoundRect(2, centerY / 2, screenWidth - 4, centerY, 15, 15);

        if (fadeTimer < 0.15F) {
          drawTextWithFont(g, getText(77), centerX, centerY - bottomOffset, Graphics.TOP | Graphics.HCENTER, 65280, 2);
        }
        drawTextWithFont(g, getText(76), centerX, centerY - textOffset, Graphics.TOP | Graphics.HCENTER, 65280, 2);
        break;
      }
    }

    // The lap banner shows the lap number counted from 1.
    if (lapFlashTimer > 0.0F) {
      g.setColor(0);
      g.fillRoundRect(centerX - 30, centerY / 2 - 5, 60, 30, 15, 10);

      if (fadeTimer < 0.15F) {
        drawText(g, new StringBuffer().append(lapText).append(" ").append(this.lapIndex + 1).toString(), centerX, centerY / 2, Graphics.TOP | Graphics.HCENTER, 16711680);
      }

    }

    if ((bonusFlashTimer > 0.0F) && (fadeTimer < 0.15F)) {
      g.drawImage(this.bonusIcon, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
      drawText(g, "" + bonusCount, centerX - 2, centerY - 5, Graphics.TOP | Graphics.HCENTER, 16777215);
    }
  }

  /**
   * Uses font 1, the body font.
   */
  public void drawText(Graphics g, String text, int x, int y, int anchor, int color)
  {
    drawTextWithFont(g, text, x, y, anchor, color, 1);
  }

  /**
   * Font 0 picks the title font and any other value the body font.
   */
  public void drawTextWithFont(Graphics g, String text, int x, int y, int anchor, int color, int font)
  {
    if (font == 0)
      g.setFont(this.titleFont);
    else
      g.setFont(this.bodyFont);
    g.setColor(color);
    g.drawString(text, x, y, anchor);
  }

  /**
   * Formats minutes, seconds and hundredths: 83456 ms gives "1:23:45", and 5070 ms gives
   * "0:05:07".
   */
  public String formatTime(long milliseconds) {
    int ms = (int)(milliseconds % 1000L);
    int sec = (int)(milliseconds % 60000L / 1000L);
    String str = String.valueOf((int)(milliseconds / 60000L));
    str = str + ":";
    if (sec < 10) str = str + "0";
    str = str + sec;
    str = str + ":";
    if (ms < 100) str = str + "0";

    str = str + ms / 10;
    return str;
  }

  /**
   * Puts the player back on the centre of its current node and places the opponents again.
   */
  public void resetRace() {
    speedFactor = 1.0F;
    speedKmh = 0.0F;
    boostTime = -1.0F;
    // A reset costs 1000 points, but the score never goes below 0.
    score -= 1000;
    if (score < 0) score = 0;
    RacingCar.braking = false;
    this.playerCar.reset();
    this.playerCar.moveTo(this.playerCar.segment.position[0], this.playerCar.segment.position[2]);

    this.playerCar.maxSpeed = 20.0F;
    this.playerCar.acceleration = 6.0F;
    this.playerCar.updateOrientation();
    this.playerCar.updateShadow();
    placeOpponents();
    // The two second delay blocks another reset and makes the car blink meanwhile.
    raceTimer = 2.0F;
  }

  /**
   * Sets up a race on the game thread while the loading bar advances. The level must load before
   * the time budget and the cars, which read trackMap; any exception leaves the race only partly
   * set up.
   */
  public void startRace()
  {
    try
    {
      setState(2);
      this.raceStarted = true;
      this.frameReady = false;
      this.opponentNear = true;
      raceOutcome = 0;
      stopAllSounds();
      speedKmh = 0.0F;
      boostTime = -1.0F;
      bonusCount = 0;
      bonusFlashTimer = -1.0F;
      offTrackTimer = 0.0F;
      this.raceTimeMs = 0L;
      raceTimer = -1.0F;

      String camera = this.midlet.getSetting("camera");

      // A camera chosen during this session wins over the saved setting, which wins over the
      // default of 1.
      if (this.savedCamera == -1) {
        if (camera != null)
          setCameraMode(Integer.parseInt(camera));
        else
          setCameraMode(1);
      }
      else {
        setCameraMode(this.savedCamera);
      }

      // Shows the loading screen until the intro spin begins.
      menuMode = 40;

      effectType = -1;
      effectTimer = -1.0F;
      effectPulse = -1.0F;
      try {
        loadLevel();
      }
      catch (Exception e)
      {
      }
      this.renderer = new Renderer3D(screenWidth, screenHeight, topMargin);

      this.renderer.setMode(0);
      this.renderer.setPerspective(70.0F, (float)screenWidth / screenHeight, 0.1F, 2000.0F);

      setLoadProgress(91);
      this.countdownAccum = -500L;
      this.countdownValue = -1;

      // Half the node count times the level factor: 200 nodes on level 0 give 100 * 0.46 = 46
      // seconds and maxDistance 600.
      timeBudget = (this.trackMap.nodeCount >> 1) * trackFactors[levelIndex];

      timeLeft = timeBudget;
      maxDistance = (this.trackMap.nodeCount / 2 * 6);
      progressValue = 0;
      checkpointIndex = 0;
      setLoadProgress(92);
      checkpointNodes[0] = startSegments[levelIndex];
      // The second checkpoint sits half a track further on and wraps past nodeCount. For example,
      // on a 200-point track, start 50 gives 150, and start 119 gives 219 - 200 = 19.
      checkpointNodes[1] = (checkpointNodes[0] + this.trackMap.nodeCount / 2);
      if (checkpointNodes[1] >= this.trackMap.nodeCount) {
        checkpointNodes[1] -= this.trackMap.nodeCount;
      }
      resultCode = -1;
      this.lapMask = 0;
      setLoadProgress(93);
      // The player is registered first and the opponents after it.
      RacingCar.vehicles.removeAllElements();
      this.playerCar = new RacingCar(this, -1, 0, true);
      this.playerCar.model = this.carModels[0];
      this.playerCar.setDimensions(this.carHalfWidths[0], this.carHalfLengths[0], this.carHeights[0]);

      RacingCar.register(this.playerCar);
      RacingCar.accelerating = (RacingCar.braking = false);
      RacingCar.steerDirection = 0;

      this.playerCar.segment = this.trackMap.nodes[startSegments[levelIndex]];
      this.playerCar.reset();
      this.playerCar.state = 0;
      // Mode 1 gives the player the boosted top speed and acceleration from the start.
      if (gameMode == 1) {
        this.playerCar.maxSpeed = 30.0F;
        this.playerCar.acceleration = 8.0F;
      }
      else {
        this.playerCar.maxSpeed = 20.0F;
        this.playerCar.acceleration = 6.0F;
      }

      this.lapIndex = 0;
      setLoadProgress(96);
      this.totalLaps = defaultLaps;
      if (gameMode != 1)
        this.opponentCount = 3;
      else
        this.opponentCount = 0;
      this.playerCar.moveTo(this.playerCar.segment.position[0], this.playerCar.segment.position[2]);

      this.playerCar.updateOrientation();
      this.playerCar.updateShadow();
      for (int i = 0; i < this.opponentCount; i++) {
        this.opponentCars[i] = new RacingCar(this, -1, i + 1, false);

        this.opponentCars[i].setDimensions(this.carHalfWidths[(i + 1)], this.carHalfLengths[(i + 1)], this.carHeights[(i + 1)]);

        RacingCar.register(this.opponentCars[i]);
        this.opponentCars[i].model = new CarModel(this.carModels[(i + 1)]);
      }
      placeOpponents();
      setLoadProgress(97);

      // Setting the last positions to the current ones stops the first frame from seeing a jump.
      VectorMath.copy(this.playerCar.lastPosition, this.playerCar.position);
      for (int i = 0; i < this.opponentCount; i++)
        VectorMath.copy(this.opponentCars[i].lastPosition, this.opponentCars[i].position);
      this.focusCar = this.playerCar;
      this.cameraNode = this.focusCar.segment;
      this.cameraOffset[0] = 0.0F;
      this.cameraOffset[1] = 0.0F;
      this.cameraOffset[2] = 1.0F;
      this.cameraMode = 1;
      this.headingAngle = 90.0F;
      this.speedFactor = 1.0F;

      this.renderer.setMode(0);
      setLoadProgress(98);
      updateCamera();
      // Starts the intro spin; needsClear wipes the loading screen once.
      menuMode = 31;
      this.needsClear = true;
      // The effect camera can start after 10 seconds in modes 0 and 1, but never in mode 2.
      if (gameMode != 2)
        idleTimer = 10.0F;
      else
        idleTimer = -1.0F;
      setLoadProgress(99);
      setState(2);
      this.raceJustStarted = true;
    } catch (Exception e) {
    } 
  }

  /**
   * Each opponent is dropped a few nodes ahead of the player with a lane and a speed cap.
   */
  public void placeOpponents()
  {
    for (int i = 0; i < this.opponentCount; i++) {
      if (i != 0)
        this.opponentCars[i].lane = this.random.nextInt(2);
      else
        this.opponentCars[0].lane = 1;
      // Opponents are placed 3 to 12 nodes ahead of the player, wrapped modulo nodeCount.
      // Opponent 0 is always put in lane 1.
      this.opponentCars[i].segment = this.trackMap.nodes[((this.playerCar.segment.index + this.random.nextInt(10) + 3) % this.trackMap.nodeCount)];

      this.opponentCars[i].reset();
      this.opponentCars[i].updateOrientation();
      this.opponentCars[i].state = 2;
      this.opponentCars[i].state = 1;
      // Opponents are capped at 12, below the player's normal 20.
      this.opponentCars[i].maxSpeed = 12.0F;
      this.opponentCars[i].updateLanePosition();
      this.opponentCars[i].baseOffset = this.opponentCars[i].trackOffset;
    }
  }

  /**
   * Advances one frame of race logic; delta is the real frame time in milliseconds.
   */
  public void update(long delta)
  {
    this.lastFrameMs = delta;

    heldKeys = getKeyState();
    pressedKeys = this.keyPressedState;

    // The start frame only runs startRace, so the loading time never counts as race time.
    if (this.startRequested) {
      this.startRequested = false;

      try {
        startRace();
      }
      catch (Exception e)
      {
      }
      this.pauseFlag = false;

      return;
    }if (this.raceJustStarted) {
      // The first frame after loading is also skipped, which clears raceStarted.
      this.raceJustStarted = false;
      this.raceStarted = false;

      return;
    }if (delta == 0L)
      return;
    // Long stalls are cut to 166 ms, so a 400 ms pause moves everything only 0.166 s.
    if (delta > 166L) {
      delta = 166L;
    }

    this.frameMs = delta;

    float dt = delta * 0.001F;

    // fadeTimer repeats a 0.3 second cycle used for blinking.
    fadeTimer -= dt;
    if (fadeTimer < 0.0F) {
      fadeTimer = 0.3F;
    }
    // Leaving raceUpdate skips the rest of the frame's logic; frameReady is still set afterwards.
    raceUpdate: {
      // the finish mode (34) skips camera switching and the countdown
      countdown: {
        switch (menuMode) {
        case 31:
          // The intro camera turns 100 degrees per second, so a full turn takes 3.6 seconds before
          // the countdown starts with digit 3.
          this.headingAngle += dt * 100.0F;

          if (this.headingAngle > 360.0F) {
            this.headingAngle = 0.0F;
            this.countdownAccum = -500L;

            setCameraMode(this.cameraIndex);
            // The in-car camera starts at the car, 0.9 units up, looking along its forward vector.
            if (this.cameraMode == 0) {
              VectorMath.copy(this.cameraPosition, this.focusCar.position);

              this.cameraPosition[1] += 0.9F;
              VectorMath.copy(this.cameraOffset, this.focusCar.forward);

              VectorMath.scaleInPlace(this.cameraOffset, -5.0F);
            }
            updateCamera();

            menuMode = 32;
            this.countdownValue = 3;
            break raceUpdate;
          }
          // Chase cameras spin in from behind or in front depending on cameraIndex.
          if (this.cameraMode != 0) {
            if (this.cameraIndex == 0) {
              updateCameraSpin();
              break raceUpdate;
            }
            updateCameraSpinBack();
            break raceUpdate;
          }
          updateCameraSpin();
          break raceUpdate;
        case 32:
          break;
        case 33:
          // When the effect camera starts, the player car follows the track by itself and the
          // opponents are dropped.
          if (idleTimer > 0.0F) {
            idleTimer -= dt;
            if (idleTimer < 0.0F) {
              effectType = 1;
              effectTimer = 3.0F;
              effectPulse = 1.0F;
              this.playerCar.state = 1;
              VectorMath.copy(this.playerCar.forward, this.playerCar.segment.direction);
              this.playerCar.baseOffset = 0.0F;
              this.playerCar.lookaheadSegment = this.playerCar.segment;
              this.opponentCount = 0;
              setCameraMode(1);
            }
          }
          // timeLeft is a time budget in seconds that drains every frame. In mode 0,
          // running out ends the race as a loss.
          timeLeft -= dt;
          this.raceTimeMs += this.lastFrameMs;
          // Progress is the number of nodes since the current checkpoint half, times 6, plus the
          // offset within the node. It shares its scale with maxDistance = (nodeCount / 2) * 6.
          progressValue = this.trackMap.wrapDistance(this.playerCar.segment.index, checkpointNodes[checkpointIndex]) * 6 + (int)this.playerCar.searchRange[0];
          // In mode 0, running out of time ends the race; in mode 2 it drains the score by 5
          // points per second instead.
          if (effectType == -1) {
            if ((gameMode == 0) && (timeLeft < 0.0F)) {
              finishRace();
            }
            if ((gameMode == 2) && (timeLeft < 0.0F) && (score > 0)) {
              scoreDrain += 5.0F * dt;
              score -= (int)scoreDrain;
              scoreDrain -= (int)scoreDrain;
            }
          }
          if (timeLeft < 0.0F) {
            timeLeft = 0.0F;
          }
          if (lapFlashTimer > 0.0F) {
            lapFlashTimer -= dt;
          }
          // While the reset delay is running, the reset key does nothing.
          if (effectType == -1) {
            if (raceTimer > 0.0F) {
              raceTimer -= dt;
            } else if ((pressedKeys & resetMask) != 0L) {
              resetRace();
            }
            // Back saves the camera choice and opens the in-race menu.
            if ((pressedKeys & backMask) != 0L) {
              String camera = "" + this.cameraIndex;
              this.midlet.setSetting("camera", camera, true);
              setMenuState(9);
              return;
            }
            // A boost needs the fire key, no boost already running and speedKmh above 10.
            if (((heldKeys & fireMask) != 0L) && (boostTime < 0.0F) && (speedKmh > 10.0F)) {
              this.playerCar.maxSpeed = 30.0F;
              this.playerCar.acceleration = 8.0F;
              // Boost seconds are twice the whole tens of speedKmh: 25 gives 2 * 2 = 4 seconds.
              boostTime = (int)(speedKmh / 10.0F) * 2.0F;
              RacingCar.braking = true;
            }
            break;
          }
          // While the effect camera runs, Back goes straight to the menu.
          if ((pressedKeys & backMask) != 0L) {
            setMenuState(0);
            return;
          }
          break;
        case 34:
          break countdown;
        default:
          break raceUpdate;
        }
        // The camera key and the countdown are handled for modes 32 and 33 only.
        if (effectType == -1) {
          if ((pressedKeys & cameraMask) != 0L) {
            if (!cameraToggled) {
              setCameraMode(-1);
            }
            this.savedCamera = this.cameraIndex;
            cameraToggled = true;
          } else {
            cameraToggled = false;
          }
        }
        this.countdownAccum += this.lastFrameMs;
        // Steps once per second; reaching 0 starts the race (mode 33), and the next step ends the
        // countdown at -2.
        if ((this.countdownValue > -2) && (this.countdownAccum > 1000L)) {
          this.countdownValue -= 1;
          this.countdownAccum = 0L;
          if (this.countdownValue == 0) {
            menuMode = 33;
          } else if (this.countdownValue == -1) {
            this.countdownValue = -2;
          }
        }
      }
      // The bonus count restarts once its banner has run out.
      if (bonusFlashTimer > 0.0F) bonusFlashTimer -= dt; else
        bonusCount = 0;
      if (menuMode == 34) {
        speedKmh = 0.0F;
        offTrackTimer = 0.0F;
        // Drains the remaining time five times faster than real time and turns it into points: 4
        // seconds left drain in 0.8 s and add about 80 points.
        if (timeLeft > 0.0F) {
          timeLeft -= 5.0F * dt;

          score = (int)(score + dt * scoreRate);

          bestScore = (int)(bestScore + dt * scoreRate);
          if (timeLeft < 0.0F) timeLeft = 0.0F;
        }
        else {
          // Mode 2 chains levels: resultCode 4 starts the next race when endTimer runs out, 3
          // first switches to 4 with 4 more seconds, and 6 returns to the menu.
          endTimer -= dt;
          if (gameMode == 2) {
            if (resultCode == 4) {
              if (endTimer < 0.0F) {
                this.startRequested = true;
                menuOpened = false;
                return;
              }
            }
            else if (endTimer < 0.0F) {
              if (resultCode == 6)
                setMenuState(0);
              else {
                resultCode = 4;
                endTimer = 4.0F;
              }
              return;
            }
          }
          else if (endTimer < 0.0F) {
            setMenuState(0);
            return;
          }
        }

        // The finish camera circles the car at 18 degrees per second and moves out to 1.5 times
        // its distance.
        this.cameraMode = 1;
        this.headingAngle += dt * 18.0F;
        VectorMath.scale(this.cameraOffset, this.focusCar.forward, -5.0F);

        this.cameraOffset[1] = cameraHeight;
        if (this.cameraZoom < 1.5F) this.cameraZoom += 0.2F * dt;
        this.cameraOffset[1] *= this.cameraZoom;
        this.cameraOffset[2] *= this.cameraZoom;

        cameraRotation.reset();

        cameraRotation.rotateY(this.headingAngle);
        cameraRotation.transformPoint(this.cameraOffset);
      }
      else if (effectTimer > 0.0F) {
        // effectPulse repeats a one second cycle while the effect camera runs.
        effectPulse -= dt;
        if (effectPulse < 0.0F) effectPulse = 1.0F;

        effectTimer -= dt;
        if (effectTimer < 0.0F) {
          // A new shot is picked every 2 to 5 seconds: a fixed view from the left edge four nodes
          // back, a chase view, a chase view at a random angle, or a slowly circling chase view.
          effectTimer = 2.0F + this.random.nextFloat() * 3.0F;

          effectType = this.random.nextInt(4);
          switch (effectType) {
          case 0:
            this.cameraMode = 2;
            this.cameraPosition[0] = this.playerCar.segment.prev.prev.prev.prev.leftEdge[0];

            this.cameraPosition[1] = (this.playerCar.segment.prev.prev.prev.prev.position[1] + cameraHeight);

            this.cameraPosition[2] = this.playerCar.segment.prev.prev.prev.prev.leftEdge[2];

            break;
          case 1:
            this.cameraMode = 1;
            VectorMath.scale(this.cameraOffset, this.focusCar.forward, -5.0F);

            this.cameraOffset[1] = cameraHeight;
            break;
          case 2:
          {
            this.cameraMode = 1;
            VectorMath.scale(this.cameraOffset, this.focusCar.forward, -5.0F);

            this.cameraOffset[1] = cameraHeight;
            MatrixTransform tempMatrix = new MatrixTransform();
            tempMatrix.rotateY(this.random.nextInt(360));
            tempMatrix.transformPoint(this.cameraOffset);
            break;
          }
          case 3:
            this.cameraMode = 1;
            VectorMath.scale(this.cameraOffset, this.focusCar.forward, -5.0F);

            this.cameraOffset[1] = cameraHeight;
            break;
          }
        }
        // Shots 1 and 3 are updated every frame; shot 3 turns 70 degrees per second.
        switch (effectType) {
        case 1:
          VectorMath.scale(this.cameraOffset, this.focusCar.forward, -5.0F);

          this.cameraOffset[1] = cameraHeight;
          break;
        case 3:
        {
          MatrixTransform tempMatrix = new MatrixTransform();
          tempMatrix.rotateY(70.0F * dt);
          tempMatrix.transformPoint(this.cameraOffset);
          break;
        }
        }
      } else if (this.cameraMode != 0) {
        // The normal chase camera sits 5 units behind the car, scaled by speedFactor.
        VectorMath.scale(this.cameraOffset, this.focusCar.forward, -5.0F * this.speedFactor);

        this.cameraOffset[1] = cameraHeight;
      }

      // Cars stay still during the countdown unless a boost is running.
      if ((this.countdownValue < 1) || (boostTime > 0.0F)) {
        this.playerCar.update(dt);
        if (effectType == -1) {
          for (int i = 0; i < this.opponentCount; i++) {
            this.opponentCars[i].update(dt);
            if (this.opponentCars[i].lane == 1) this.opponentNear = true;
            this.opponentCars[i].chooseAvoidance(this.focusCar);
          }
          // Collisions between all registered cars are resolved once the opponents have moved.
          RacingCar.collideAll(dt, boostTime > 0.0F);
        }

      }

      this.opponentNear = false;

      this.playerCar.updateShadow();
      // While boosting, speedKmh falls from boostTime * 5 + 10 back to 10, and the car keeps its
      // raised limits until the boost ends.
      if (boostTime > 0.0F) {
        boostTime -= dt;
        speedKmh = boostTime * 5.0F + 10.0F;
        if (this.speedFactor < 1.25F) this.speedFactor += 0.05F;
        if (boostTime < 0.0F) {
          this.playerCar.maxSpeed = 20.0F;
          this.playerCar.acceleration = 6.0F;
          speedKmh = 0.0F;
        }
      } else {
        if (this.speedFactor > 1.0F) this.speedFactor -= 0.01F;
        // The meter builds at 4 units per second while the car is on the positive side of the
        // track above 70 percent of its top speed; the next line caps it at 41.
        if ((this.playerCar.trackOffset > 0.0F) && (this.playerCar.speed > 0.7F * this.playerCar.maxSpeed) && (speedKmh < 45.0F))
          speedKmh += 4.0F * dt;
      }
      if (speedKmh > 41.0F) speedKmh = 41.0F;

      if (effectType == -1) {
        // A negative climbFactor counts as off track and runs the warning blink; otherwise sectors
        // and checkpoints are tracked.
        if (this.playerCar.climbFactor < 0.0F) {
          offTrackTimer += dt;
          if (offTrackTimer > 0.25F) offTrackTimer = -0.25F;
        }
        else
        {
          // a lap counts once all five checkpoint bits were passed
          this.lapMask |= this.playerCar.segment.sectorBits & 0x1F;
          offTrackTimer = 0.0F;

          // Passing the start node with all five sectors marked ends a lap, or ends the race when
          // it was the last one.
          if ((menuMode != 34) && (this.playerCar.segment.index == startSegments[levelIndex]) && (this.lapMask == 31))
          {
            if (this.lapIndex == this.totalLaps - 1) {
              finishRace();
            } else {
              this.lapIndex += 1;
              this.lapMask = 0;
              lapFlashTimer = 1.0F;
            }
          }

          // Reaching the other checkpoint with positive progress turns the time left into points
          // and starts a shorter budget: 200 nodes on level 0 in lap 1 give 100 * (0.46 - 0.05) =
          // 41 seconds.
          if ((menuMode != 34) && (this.playerCar.segment.index == checkpointNodes[(1 - checkpointIndex)]) && (progressValue > 0))
          {
            checkpointIndex = 1 - checkpointIndex;
            score = (int)(score + timeLeft * scoreRate);

            timeBudget = ((this.trackMap.nodeCount >> 1) * (trackFactors[levelIndex] - this.lapIndex * 0.05F));

            timeLeft = timeBudget;

            progressValue = 0;
          }
        }
      }
      // The in-car camera is placed again after the car has moved.
      if (this.cameraMode == 0) {
        VectorMath.copy(this.cameraPosition, this.focusCar.position);

        this.cameraPosition[1] += 0.9F;
        VectorMath.copy(this.cameraOffset, this.focusCar.forward);

        VectorMath.scaleInPlace(this.cameraOffset, -5.0F);
      }
      updateCamera();
    }
    this.frameReady = true;
  }

  /**
   * Chase intro without rotation: 7.5 units back and 3.9 up for the first half turn, then pulled
   * in by 360 / headingAngle, down to 1 at the full turn.
   */
  public void updateCameraSpin() {
    if ((this.headingAngle < 180.0F) && (this.headingAngle > 0.0F)) {
      this.cameraZoom = 2.0F;

      VectorMath.scale(this.cameraOffset, this.focusCar.forward, -5.0F * this.cameraZoom * 0.75F);

      this.cameraOffset[1] = (cameraHeight * this.cameraZoom * 0.75F);
    }
    else
    {
      if (this.headingAngle == 0.0F) {
        this.cameraZoom = 1.0F;
      }
      else {
        this.cameraZoom = (360.0F / this.headingAngle);
      }
      VectorMath.scale(this.cameraOffset, this.focusCar.forward, -5.0F * this.cameraZoom * 0.75F);

      this.cameraOffset[1] = (cameraHeight * this.cameraZoom * 0.75F);
    }
    updateCamera();
  }

  /**
   * Like updateCameraSpin but seen from the front: the first half turn rotates the offset 180
   * degrees, then it follows headingAngle round to behind the car.
   */
  public void updateCameraSpinBack() {
    if ((this.headingAngle < 180.0F) && (this.headingAngle > 0.0F)) {
      this.cameraZoom = 2.0F;

      VectorMath.scale(this.cameraOffset, this.focusCar.forward, -5.0F * this.cameraZoom);

      cameraRotation.setRotationY(180.0F);
      cameraRotation.transformPoint(this.cameraOffset);
      this.cameraOffset[1] = (cameraHeight * this.cameraZoom);
    }
    else
    {
      if (this.headingAngle == 0.0F) {
        this.cameraZoom = 1.0F;
      }
      else {
        this.cameraZoom = (360.0F / this.headingAngle);
      }
      VectorMath.scale(this.cameraOffset, this.focusCar.forward, -5.0F * this.cameraZoom);

      cameraRotation.setRotationY(this.headingAngle);
      cameraRotation.transformPoint(this.cameraOffset);
      this.cameraOffset[1] = (cameraHeight * this.cameraZoom);
    }
    updateCamera();
  }

  /**
   * Stops all cars, starts the finish camera and sets the result banner and endTimer for the game
   * mode.
   */
  public void finishRace() {
    boostTime = 0.0F;
    bestScore = 0;
    menuMode = 34;
    menuOpened = false;
    this.playerCar.state = 1;
    this.playerCar.maxSpeed = 0.0F;
    this.playerCar.lookaheadSegment = this.playerCar.segment;
    for (int i = 0; i < this.opponentCount; i++) {
      this.opponentCars[i].maxSpeed = 0.0F;
    }
    this.headingAngle = 0.0F;
    this.cameraZoom = 1.0F;
    switch (gameMode) {
    case 0:
      // Finishing with time left wins and unlocks the next level; otherwise the loss banner and
      // sound follow.
      if (timeLeft > 0.0F) {
        resultCode = 0;
        endTimer = 2.0F;
        raceOutcome = 1;
        selectedLevel = levelIndex;
        if (levelIndex < 8) {
          unlockedLevels[(levelIndex + 1)] = 1;
        }
        playSoundIfEnabled(0, 179, 1);
      }
      else {
        raceOutcome = 0;
        endTimer = 3.0F;
        resultCode = 1;
        playSoundIfEnabled(0, 177, 1);
      }
      break;
    // Mode 1 always counts as a win; its time goes into table level plus 8.
    case 1:
      resultCode = 2;
      endTimer = 3.0F;
      raceOutcome = 1;
      selectedLevel = (levelIndex + 8);

      playSoundIfEnabled(0, 179, 1);
      break;
    case 2:
      raceOutcome = 1;
      playSoundIfEnabled(0, 179, 1);
      // Mode 2 moves to the next level until level 7, where it shows the final banner for 4
      // seconds.
      if (levelIndex < 7) {
        levelIndex += 1;
        endTimer = 3.0F;
        if (timeLeft > 0.0F) {
          resultCode = 3;
        } else {
          resultCode = 4;
        } } else {
        endTimer = 4.0F;
        resultCode = 6;
      }
      selectedMode = 2;
      selectedLevel = 16;
    }
  }

  /**
   * Adds |strength * 10| points, cut to a whole number, when a hit happens during the race;
   * without a boost running the hit also adds 8 to speedKmh.
   */
  public void addHitBonus(float strength)
  {
    if (menuMode != 33)
      return;
    if (boostTime > 0.0F) {
      bonusCount = (int)(bonusCount + Math.abs(strength * 10.0F));
      bonusFlashTimer = 1.0F;
      score = (int)(score + Math.abs(strength * 10.0F));
    } else {
      speedKmh += 8.0F;
      bonusCount = (int)(bonusCount + Math.abs(strength * 10.0F));
      bonusFlashTimer = 1.0F;

      score = (int)(score + Math.abs(strength * 10.0F));
    }
  }

  /**
   * -1 steps to the next camera, wrapping 2 back to 0; camera 0 is in-car and cameras 1 and 2 are
   * chase views at two heights.
   */
  public void setCameraMode(int mode) {
    if (mode == -1)
      this.cameraIndex += 1;
    else
      this.cameraIndex = mode;
    this.cameraMode = 1;
    if (this.cameraIndex == 3) this.cameraIndex = 0;
    switch (this.cameraIndex) {
    case 0:
      this.cameraMode = 0;
      break;
    case 1:
      cameraHeight = 2.6F;
      break;
    case 2:
      cameraHeight = 4.1F;
    }
  }

  /**
   * Hands the camera to the renderer for the current mode and finds the track node nearest the
   * camera, which drawTrack needs.
   */
  public void updateCamera() { switch (this.cameraMode) {
    case 0:
      this.renderer.setDistance(0.0F);
      this.cameraNode = this.trackMap.findNearestNode(this.cameraNode, this.cameraPosition, this.cameraTarget);

      this.upVector[0] = (this.upVector[2] = 0.0F);
      this.upVector[1] = 1.0F;
      // The in-car up vector tilts with half of the car's spin angle.
      cameraRotation.setRotationZ(this.focusCar.spinAngle * 0.5F);

      cameraRotation.transformPoint(this.upVector);
      this.renderer.setCamera(this.cameraPosition, this.cameraOffset, this.upVector);

      break;
    case 1:
      // Chase cameras need a car to follow; without one nothing is updated.
      if (this.focusCar == null) return;

      this.cameraPosition[0] = (this.focusCar.position[0] + this.cameraOffset[0]);

      this.cameraPosition[1] = (this.focusCar.position[1] + this.cameraOffset[1]);

      this.cameraPosition[2] = (this.focusCar.position[2] + this.cameraOffset[2]);

      this.cameraNode = this.trackMap.findNearestNode(this.cameraNode, this.cameraPosition, this.cameraTarget);

      this.renderer.setDistance(this.cameraDistance);
      this.upVector[0] = (this.upVector[2] = 0.0F);
      this.upVector[1] = 1.0F;
      this.renderer.setCamera(this.cameraPosition, this.cameraOffset, this.upVector);

      break;
    case 2:
      if (this.focusCar == null) return;

      // The fixed camera keeps its position, and its offset is recomputed so it keeps facing the
      // car.
      this.cameraOffset[0] = (this.cameraPosition[0] - this.focusCar.position[0]);

      this.cameraOffset[1] = (this.cameraPosition[1] - this.focusCar.position[1]);

      this.cameraOffset[2] = (this.cameraPosition[2] - this.focusCar.position[2]);

      this.cameraNode = this.trackMap.findNearestNode(this.cameraNode, this.cameraPosition, this.cameraTarget);

      this.renderer.setDistance(this.cameraDistance);
      this.upVector[0] = (this.upVector[2] = 0.0F);
      this.upVector[1] = 1.0F;
      this.renderer.setCamera(this.cameraPosition, this.cameraOffset, this.upVector);

      break;
    default:
      return;
    }

    updateCameraAngle();
  }

  /**
   * Works out how the camera faces the track and how far the background scrolls.
   */
  public void updateCameraAngle() {
    cameraDirXZ[0] = this.cameraOffset[0];

    cameraDirXZ[1] = 0.0F;
    cameraDirXZ[2] = this.cameraOffset[2];
    VectorMath.normalizeXZ(cameraDirXZ);

    trackDirXZ[0] = this.cameraNode.direction[0];

    trackDirXZ[1] = 0.0F;
    trackDirXZ[2] = this.cameraNode.direction[2];
    VectorMath.normalizeXZ(trackDirXZ);

    this.cameraSideDot = (-VectorMath.dot(trackDirXZ, cameraDirXZ));

    // horizontal scroll of the 240 pixel wide background
    this.cameraOffsetX = (int)(1.33F * (VectorMath.pseudoAngle(cameraDirXZ[0], cameraDirXZ[2]) - 180.0F));

    // Positive offsets wrap by one image width: 300 gives 1.33 * 120 = 159, then 159 - 240 = -81.
    if (this.cameraOffsetX > 0)
      this.cameraOffsetX -= 240;
  }

  /**
   * Plays the sound at the chosen volume; music first stops whatever is playing.
   */
  public void playSoundIfEnabled(int type, int soundId, int loops)
  {
    if (soundVolume == -1)
      return;
    if ((type == 0) && (this.midlet.musicEnabled)) {
      stopAllSounds();
    }
    playSound(type, soundId, loops, false, volumeLevels[soundVolume]);
  }

  public void stopAllSounds()
  {
    stopSounds();
  }

  public void initAfterLoad() throws IOException {
    initGameData();
  }

  public void paintCanvas(Graphics g) { paintGame(g);
  }

  /**
   * Passes key presses to onKeyDown outside a race; during a race, keys are read only from the key
   * state.
   */
  public void onKeyPress(long bit)
  {
    if (getState() != 2) {
      onKeyDown(bit);
      return;
    }

  }

  /**
   * Releases are passed on only outside a race.
   */
  public void onKeyRelease(long bit)
  {
    if (getState() != 2) {
      onKeyUp(bit);
      return;
    }
  }
}
