/*
 * A menu front end runs as a small state machine keyed by the state byte. The render, update and
 * handlePointer methods each switch on that byte. init loads every sprite, the help text, the
 * save-slot names and the optional news feed, and picks the starting state; release frees them, so
 * init must run before any of the other calls. Taps do not act directly: handlePointer turns them
 * into key codes with KeyState.setKeys, or moves a selection, and the next update reads the codes,
 * acts on them and clears them. The sound volume is kept in the record store "syscfg" through
 * persistSettings.
 */
package unnamed;

import Engine.Midlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class MainScreen extends Screen {

    /**
     * Must be assigned before init, because on the first run init calls persistSettings(false),
     * which writes to app.settings.
     */
    public AppController app;
    /**
     * Holds one of the STATE_* values and starts at 0, which is STATE_SOUND_PROMPT; setState
     * compares against it to decide whether entry actions run.
     */
    private byte state;
    private Image background;
    private static final byte STATE_SOUND_PROMPT = 0;
    private static final byte STATE_GOLD_MENU = 1;
    private static final byte STATE_SOUND = 2;
    private static final byte STATE_HELP_A = 3;
    private static final byte STATE_HELP_B = 4;
    private static final byte STATE_SLOTS = 5;
    private static final byte STATE_NEWS = 7;
    private static final byte STATE_CONTENT = 8;
    /**
     * The gold-menu row, kept in 0..6 by the wrap-around in update; init starts it at 1 when any
     * save slot is in use.
     */
    private int selectedIndex = 0;
    private LayoutSprite mainSprite;
    private LayoutSprite titleSprite;
    private LayoutSprite okButton;
    private LayoutSprite cancelButton;
    /**
     * The news item, 0..2; item n shows newsTexts[2n], opens newsTexts[2n + 1] and draws
     * newsImages[n].
     */
    private byte newsIndex;
    /**
     * Width in pixels of the red progress bar; update adds 2 per frame and moves to the next item
     * once it reaches the bar box width minus 3.
     */
    private short scrollOffset;
    private PagedTextView newsView;
    private ScrollingText scrollText;
    /**
     * Holds pairs, even index the text to show and odd index the address handed to
     * platformRequest.
     */
    private String[] newsTexts;
    private Image[] newsImages;
    /**
     * A one-shot flag that init sets; see the slot-dialog note in update for how it is consumed.
     */
    private boolean confirmPending;
    private PagedTextView helpA;
    private PagedTextView helpB;
    /**
     * Together with savedMute, a snapshot taken on entering STATE_SOUND, so that cancelling with
     * code 64 can undo volume changes.
     */
    private byte savedVolume;
    private boolean savedMute;
    private LayoutSprite volumeSprite;
    /**
     * The highlighted save slot, 0..2.
     */
    private byte selectedSlot;
    /**
     * A name ending with GraphicsUtil.texts[29] marks the slot as empty, both for the default menu
     * row and for slot confirmation.
     */
    private String[] slotNames;
    private Image systemImage;
    /**
     * Cycles 0..5 while the slot list is shown; render shifts the system image by animTick >> 1,
     * giving offsets 0,0,1,1,2,2 pixels.
     */
    private byte animTick;
    private boolean dialogOpen;
    /**
     * True when news is opened through menu action 5. In that mode cancelling news exits the app,
     * and without news the MIDlet exits at once; code 64 from the menu clears it.
     */
    private boolean exitMode;
    private LayoutSprite backSprite;
    /**
     * Static so it survives new MainScreen instances; only the first init loads the saved volume
     * and leaves the sound prompt up.
     */
    public static boolean firstRun = true;

    /**
     * Clears the 640x360 screen to black, then draws the current state; panel numbers passed to
     * GraphicsUtil are layout groups in mainSprite (0 prompt, 14 menu, 4 sound, 5 and 6 help, 1
     * and 3 slots, 7 to 12 news).
     */
    public final void render(Graphics graphics) {
        graphics.setClip(0, 0, 640, 360);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 640, 360);
        // layoutRect is a shared buffer that every getRect/getPartRect call overwrites, so any
        // value needed later must be copied out first.
        short[] layoutRect = GraphicsUtil.layoutRect;
        switch (state) {
            case STATE_SOUND_PROMPT:
                GraphicsUtil.drawPanel(graphics, mainSprite, 0, 3);
                graphics.setColor(GraphicsUtil.highlightColor);
                GraphicsUtil.getRect(mainSprite, 0, 0, layoutRect);
                String title = GraphicsUtil.texts[33];
                // Centres the title horizontally: minus binds tighter than >>, so x = left +
                // ((width - textWidth) >> 1); a 200-wide box with 80-wide text gives left + 60.
                GraphicsUtil.drawText(graphics, title, layoutRect[0] + (layoutRect[2] - GraphicsUtil.textWidth(title) >> 1), layoutRect[1]);
                return;
            case STATE_GOLD_MENU:
                drawBackground(graphics);
                // For each of the seven rows, part i*3 is where the selection sprite goes, and
                // part i*3+1 (normal) or i*3+2 (selected) places the row's own frame i+15.
                for (int i = 0; i < 7; i++) {
                    GraphicsUtil.getPartRect(mainSprite, 14, i * 3, layoutRect);
                    if (selectedIndex == i) {
                        backSprite.draw(graphics, layoutRect[0], layoutRect[1]);
                    }
                    GraphicsUtil.getPartRect(mainSprite, 14, i * 3 + (selectedIndex == i ? 2 : 1), layoutRect);
                    mainSprite.draw(graphics, i + 15, layoutRect[0], layoutRect[1]);
                }
                // The title sprite is drawn at the bottom-right corner coordinates, so its own
                // frame offsets must place it on screen.
                titleSprite.draw(graphics, 640, 360);
                return;
            case STATE_SOUND:
                drawBackground(graphics);
                GraphicsUtil.drawPanel(graphics, mainSprite, 4, 5);
                GraphicsUtil.getRect(mainSprite, 4, 0, layoutRect);
                // The volume runs 0..100 in steps of 10, so dividing by 10 picks frame 0..10;
                // volume 70 draws frame 7.
                volumeSprite.draw(graphics, Midlet.game.settings.volume / 10, layoutRect[0], layoutRect[1]);
                return;
            case STATE_HELP_A:
                drawBackground(graphics);
                GraphicsUtil.drawPanel(graphics, mainSprite, 5, 3);
                helpA.draw(graphics);
                return;
            case STATE_HELP_B:
                drawBackground(graphics);
                GraphicsUtil.drawPanel(graphics, mainSprite, 6, 3);
                helpB.draw(graphics);
                return;
            case STATE_SLOTS:
                drawBackground(graphics);
                GraphicsUtil.drawPanel(graphics, mainSprite, 1, 5);
                GraphicsUtil.getRect(mainSprite, 1, 0 + selectedSlot, layoutRect);
                short baseX = layoutRect[0];
                short baseY = layoutRect[1];
                // Draws the selection frame on the chosen slot row; part 0 of frame 2 is then read
                // and used as an offset from the saved base to place the system image.
                GraphicsUtil.drawFrame(graphics, mainSprite, 2, 0, false, layoutRect[0], layoutRect[1]);
                GraphicsUtil.getPartRect(mainSprite, 2, 0, layoutRect, false);
                graphics.drawImage(systemImage, baseX + layoutRect[0] + (animTick >> 1), baseY + layoutRect[1] + (animTick >> 1), Graphics.TOP | Graphics.LEFT);
                int slot = 0;
                for (int row = 0; row < 3; row++) {
                    GraphicsUtil.getRect(mainSprite, 1, row, layoutRect);
                    // Row i shows slotNames[i], centred both ways, with the font height used for
                    // the vertical centring.
                    GraphicsUtil.drawText(graphics, slotNames[slot], layoutRect[0] + (layoutRect[2] - GraphicsUtil.textWidth(slotNames[slot]) >> 1), layoutRect[1] + (layoutRect[3] - FontMetrics.height >> 1));
                    slot++;
                }
                // The confirm dialog is drawn after the rows so it covers them.
                if (dialogOpen) {
                    GraphicsUtil.drawPanel(graphics, mainSprite, 3, 3);
                    GraphicsUtil.getRect(mainSprite, 3, 0, layoutRect);
                    String label = GraphicsUtil.texts[34];
                    GraphicsUtil.drawText(graphics, label, layoutRect[0] + (layoutRect[2] - GraphicsUtil.textWidth(label) >> 1), layoutRect[1]);
                    return;
                }
                return;
            case STATE_NEWS:
                // Box 0 of group 7 holds the item image, box 3 the scrolling text and box 4 the
                // progress bar; the two view rects are boxes 1 and 2.
                GraphicsUtil.drawPanel(graphics, mainSprite, 7, 9);
                if (newsImages[newsIndex] != null) {
                    GraphicsUtil.getRect(mainSprite, 7, 0, layoutRect);
                    graphics.setClip(layoutRect[0], layoutRect[1], layoutRect[2], layoutRect[3]);
                    // Centred in its box.
                    graphics.drawImage(newsImages[newsIndex], layoutRect[0] + (layoutRect[2] >> 1), layoutRect[1] + (layoutRect[3] >> 1), Graphics.HCENTER | Graphics.VCENTER);
                }
                newsView.draw(graphics);
                scrollText.draw(graphics);
                // Group 8 is drawn in exit mode and group 9 otherwise, as the mode-dependent
                // decoration.
                GraphicsUtil.drawPanel(graphics, mainSprite, exitMode ? 8 : 9, 0);
                GraphicsUtil.getRect(mainSprite, 7, 4, layoutRect);
                // The bar is red (0xFF0000): an outline of box 4, then a fill inset by 2 pixels
                // whose width is scrollOffset.
                graphics.setColor(16711680);
                graphics.drawRect(layoutRect[0], layoutRect[1], layoutRect[2], layoutRect[3]);
                graphics.fillRect(layoutRect[0] + 2, layoutRect[1] + 2, scrollOffset, layoutRect[3] - 3);
                GraphicsUtil.getPartRect(mainSprite, 7, 0, layoutRect);
                okButton.draw(graphics, layoutRect[0], layoutRect[1]);
                GraphicsUtil.getPartRect(mainSprite, 7, 1, layoutRect);
                cancelButton.draw(graphics, layoutRect[0], layoutRect[1]);
                // Groups 10, 11 and 12 belong to news items 0, 1 and 2.
                GraphicsUtil.drawPanel(graphics, mainSprite, 10 + newsIndex, 0);
                return;
            case STATE_CONTENT:
                drawBackground(graphics);
                // Frame 13 is drawn at the screen centre.
                mainSprite.draw(graphics, 13, 320, 180);
                return;
            default:
                return;
        }
    }

    private void drawBackground(Graphics graphics) {
        graphics.drawImage(background, 320, 180, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Runs once before the screen is used, and needs app to be set; it builds every resource that
     * release later frees.
     */
    public final void init() {
        confirmPending = true;
        mainSprite = new LayoutSprite();
        mainSprite.load("902");
        titleSprite = new LayoutSprite();
        titleSprite.load("14");
        okButton = new LayoutSprite();
        okButton.load("15");
        cancelButton = new LayoutSprite();
        cancelButton.load("15");
        // The cancel button loads the same sprite as the ok button and differs only by animation
        // 1.
        cancelButton.setAnimation(1);
        backSprite = new LayoutSprite();
        backSprite.load("19");
        background = Assets.load("0");
        // The help file is read with the cache off and the cache is switched back on afterwards;
        // the first line is help A's text and the second help B's.
        GraphicsUtil.setCache(false);
        GraphicsUtil.openFile("/bin/help.bin");
        String textA = GraphicsUtil.readLine();
        String textB = GraphicsUtil.readLine();
        GraphicsUtil.closeFile();
        GraphicsUtil.setCache(true);
        // Each help view is built from rects 0 and 1 of its own group (5 for A, 6 for B); the
        // indices array is reused for the news rects below.
        short[][] helpRectsA = new short[2][4];
        byte[] indices = {0, 1};
        for (int i = 0; i < 2; i++) {
            GraphicsUtil.getRect(mainSprite, 5, indices[i], helpRectsA[i]);
        }
        helpA = new PagedTextView(helpRectsA[0], helpRectsA[1]);
        short[][] helpRectsB = new short[2][4];
        indices[0] = 0;
        indices[1] = 1;
        for (int i = 0; i < 2; i++) {
            GraphicsUtil.getRect(mainSprite, 6, indices[i], helpRectsB[i]);
        }
        helpB = new PagedTextView(helpRectsB[0], helpRectsB[1]);
        helpA.setText(textA);
        helpB.setText(textB);
        volumeSprite = new LayoutSprite();
        volumeSprite.load("13");
        slotNames = GameScreen.slotNames();
        // move the default menu selection when any slot is in use
        for (int i = 0; i < slotNames.length; i++) {
            if (!slotNames[i].endsWith(GraphicsUtil.texts[29])) {
                selectedIndex = 1;
                break;
            }
        }
        systemImage = Assets.load("system/9");
        // The first creation restores the saved volume and keeps the sound prompt; later creations
        // go straight to STATE_CONTENT.
        if (firstRun) {
            persistSettings(false);
            setState(0);
            firstRun = false;
        } else {
            setState(8);
        }
        // The news widgets exist only when "/news" opens. newsView stays null otherwise, and
        // release() and the STATE_NEWS entry both check for that.
        if (GraphicsUtil.openFile("/news")) {
            newsIndex = 0;
            short[][] newsRects = new short[2][4];
            indices[0] = 1;
            indices[1] = 2;
            for (int i = 0; i < 2; i++) {
                GraphicsUtil.getRect(mainSprite, 7, indices[i], newsRects[i]);
            }
            newsView = new PagedTextView(newsRects[0], newsRects[1]);
            short[] scrollRect = new short[4];
            GraphicsUtil.getRect(mainSprite, 7, 3, scrollRect);
            // The scroller lives in box 3 of the news group.
            scrollText = new ScrollingText(scrollRect, false, 40);
            scrollText.setText("温馨提示:下载游戏免费");
            newsTexts = new String[6];
            newsImages = new Image[3];
            GraphicsUtil.setCache(false);
            // Each entry in "/news" is three lines: text, address and image path. The loop below
            // uses the first three entries, so the file must hold at least three.
            String[] newsLines = new String[GraphicsUtil.readCount() * 3];
            for (int i = 0; i < newsLines.length; i++) {
                newsLines[i] = GraphicsUtil.readLine();
            }
            GraphicsUtil.closeFile();
            for (int i = 0; i < 3; i++) {
                String imagePath = newsLines[i * 3 + 2];
                newsTexts[i << 1] = newsLines[i * 3];
                newsTexts[(i << 1) + 1] = newsLines[i * 3 + 1];
                // A ".png" suffix is stripped and then added back, so both "pic" and "pic.png"
                // load "/pic.png".
                if (imagePath != null) {
                    if (imagePath.indexOf(".png") != -1) {
                        imagePath = imagePath.substring(0, imagePath.length() - 4);
                    }
                    // When the image fails to load, its entry stays null and render skips the
                    // image for that item.
                    try {
                        newsImages[i] = Image.createImage(new StringBuffer().append("/").append(imagePath).append(".png").toString());
                    } catch (Exception e) {
                        // no image
                    }
                }
            }
            // Shows item 0 first; entering STATE_NEWS resets to it again.
            newsView.setText(newsTexts[0]);
        }
    }

    /**
     * Expects init to have run, since it calls dispose without null checks; afterwards the screen
     * cannot be drawn until init runs again.
     */
    public final void release() {
        backSprite.dispose();
        backSprite = null;
        mainSprite.dispose();
        mainSprite = null;
        titleSprite.dispose();
        titleSprite = null;
        scrollText = null;
        okButton.dispose();
        okButton = null;
        cancelButton.dispose();
        cancelButton = null;
        // Unloads by the same keys Assets.load was given in init.
        Assets.unload("0");
        background = null;
        helpA.dispose();
        helpA = null;
        helpB.dispose();
        helpB = null;
        volumeSprite.dispose();
        volumeSprite = null;
        slotNames = null;
        Assets.unload("system/9");
        systemImage = null;
        if (newsView != null) {
            newsView.dispose();
            newsView = null;
            newsImages = null;
            newsTexts = null;
        }
    }

    /**
     * Entry actions run only on a real change of state. Because state starts at STATE_SOUND_PROMPT (0),
     * the first-run setState(0) does nothing and the sound prompt simply stays up.
     */
    private void setState(int newState) {
        if (state == newState) {
            return;
        }
        state = (byte) newState;
        switch (newState) {
            // When muted, the snapshot volume is 0, so cancelling restores volume 0 with mute on
            // even if the setting held 50.
            case STATE_SOUND:
                savedMute = app.settings.muted;
                savedVolume = savedMute ? (byte) 0 : (byte) app.settings.volume;
                return;
            case STATE_NEWS:
                newsIndex = 0;
                // Without news, exit mode closes the records, drops PaySmsHandler.instance and
                // exits the MIDlet. Otherwise a dialog appears and state is written straight back
                // to STATE_GOLD_MENU.
                if (newsView == null) {
                    if (exitMode) {
                        GameScreen.records.close();
                        PaySmsHandler.instance = null;
                        Midlet.exit();
                        return;
                    }
                    app.core.showDialog(-1, "╮(╯_╰)╭", null, true, 0);
                    state = STATE_GOLD_MENU;
                    return;
                }
                // Re-entry always starts at item 0 with an empty progress bar.
                newsView.setText(newsTexts[0]);
                scrollOffset = 0;
                return;
            case STATE_CONTENT:
                // Content entry sets the selection sprite to animation 1 with direction -1; update
                // keeps animating it in this state.
                backSprite.setAnimation(1);
                backSprite.setDirection(-1);
                return;
            default:
                return;
        }
    }

    /**
     * Called each frame, and does nothing until the app reports loaded. Each state branch reads
     * KeyState codes, acts on them and clears them so one press acts once.
     */
    public final void update() {
        if (!app.isLoaded()) {
            return;
        }
        PointerFocus pointer = app.core.pointer;
        boolean active = state == STATE_SLOTS || state == STATE_SOUND || state == STATE_HELP_A || state == STATE_HELP_B;
        Object unusedObj = null;
        // The shared pointer pad is enabled only in the slot, sound and help states.
        pointer.active = active;
        int choice;
        switch (state) {
            case STATE_SOUND_PROMPT:
                // 2 means no answer yet; code 32 turns sound on and code 64 turns it off, which
                // also forces the volume to 0.
                choice = 2;
                switch (KeyState.getKeys()) {
                    case 32:
                        choice = 0;
                        break;
                    case 64:
                        choice = 1;
                        break;
                }
                if (choice != 2) {
                    app.settings.setMuted(choice != 0);
                    Settings settings = app.settings;
                    Object unusedA = null;
                    if (settings.muted) {
                        app.settings.setVolume(0);
                    }
                    // After the answer it switches the core screen and moves this screen to
                    // STATE_CONTENT.
                    app.core.setScreen(0);
                    setState(8);
                    KeyState.clearKeys();
                    return;
                }
                return;
            case STATE_GOLD_MENU:
                backSprite.update();
                titleSprite.update();
                if (KeyState.getKeys() == 0) {
                    return;
                }
                switch (KeyState.getKeys()) {
                    // Codes 1 and 4 step back, wrapping 0 to 6; codes 2 and 8 step forward modulo
                    // 7, so 6 goes to 0.
                    case 1:
                    case 4:
                        selectedIndex--;
                        if (selectedIndex < 0) {
                            selectedIndex = 6;
                            break;
                        }
                        break;
                    case 2:
                    case 8:
                        selectedIndex++;
                        selectedIndex %= 7;
                        break;
                    case 16:
                        // The action comes from the layout data for the row, not from the row
                        // index, so row order is set by the sprite file.
                        switch (this.mainSprite.pick(14, selectedIndex * 3, 0)) {
                            case 0:
                                // Action 0 sends its command list only while confirmPending is
                                // still set.
                                if (confirmPending) {
                                    confirmPending = false;
                                    app.core.runCommands(new String[]{"`7", "0"}, false);
                                    break;
                                }
                                break;
                            case 1:
                                selectedSlot = 0;
                                setState(5);
                                break;
                            case 2:
                                setState(2);
                                break;
                            case 3:
                                setState(3);
                                break;
                            case 4:
                                setState(4);
                                break;
                            case 5:
                                exitMode = true;
                                setState(7);
                                break;
                            case 6:
                            // Opens the WAPURL property, or GameCenterUrl when WAPURL is missing
                            // or empty; when the WAPEXIT property exists the app then exits.
                            case 7:
                                String url;
                                if ((url = Midlet.getProperty("WAPURL")) == null || url.length() <= 0) {
                                    url = Midlet.getProperty("GameCenterUrl");
                                }
                                try {
                                    Midlet.instance.platformRequest(url);
                                } catch (Exception e) {
                                    // ignore platform request failures
                                }
                                if (Midlet.getProperty("WAPEXIT") != null) {
                                    app.exit();
                                    break;
                                }
                                break;
                        }
                        break;
                    case 64:
                        // Code 64 opens news in normal mode, so cancelling it returns to this
                        // menu.
                        exitMode = false;
                        setState(7);
                        break;
                }
                KeyState.clearKeys();
                return;
            case STATE_SOUND:
                if (KeyState.getKeys() == 0) {
                    return;
                }
                Settings settings = app.settings;
                switch (KeyState.getKeys()) {
                    // Code 4 lowers by 10 only from 10 or more, and reaching 0 turns mute on; code
                    // 8 raises only up to 90 and clears mute first. So 10 becomes 0 and muted, 90
                    // becomes 100, and 100 stays.
                    case 4:
                        if (settings.volume > 9) {
                            settings.setVolume(settings.volume - 10);
                            if (settings.volume == 0) {
                                settings.setMuted(true);
                                break;
                            }
                        }
                        break;
                    case 8:
                        if (settings.volume < 91) {
                            if (settings.muted) {
                                settings.setMuted(false);
                            }
                            settings.setVolume(settings.volume + 10);
                            break;
                        }
                        break;
                    case 16:
                    case 32:
                    case 64:
                        // Code 64 restores the entry snapshot; codes 16 and 32 keep the change and
                        // save it; all three return to the menu.
                        if (KeyState.getKeys() == 64) {
                            settings.setVolume(savedVolume);
                            settings.setMuted(savedMute);
                        } else {
                            persistSettings(true);
                        }
                        setState(1);
                        break;
                }
                KeyState.clearKeys();
                return;
            case STATE_HELP_A:
                // handleKey results 1 and 2 both leave to the menu; any other result keeps the
                // help page open.
                switch (helpA.handleKey()) {
                    case 1:
                    case 2:
                        setState(1);
                        break;
                }
                return;
            case STATE_HELP_B:
                switch (helpB.handleKey()) {
                    case 1:
                    case 2:
                        setState(1);
                        break;
                }
                return;
            case STATE_SLOTS:
                if (dialogOpen) {
                    if (KeyState.getKeys() == 0) {
                        return;
                    }
                    switch (KeyState.getKeys()) {
                        case 16:
                        case 32:
                            // confirmPending is shared with gold-menu action 0. Once either path
                            // clears it, neither the message nor a slot selection runs again for
                            // this screen. A failed selection keeps it set and shows texts[25].
                            if (confirmPending) {
                                if (!app.core.selectSlot(selectedSlot, false)) {
                                    app.core.showDialog(-1, GraphicsUtil.texts[25], null, true, 0);
                                } else {
                                    confirmPending = false;
                                }
                            }
                            dialogOpen = false;
                            break;
                        case 64:
                            dialogOpen = false;
                            break;
                    }
                    KeyState.clearKeys();
                    return;
                }
                // The offset counter only advances while no dialog is open.
                animTick++;
                animTick %= 6;
                if (KeyState.getKeys() == 0) {
                    return;
                }
                switch (KeyState.getKeys()) {
                    case 1:
                        // Code 1 steps back, wrapping 0 to 2; code 2 steps forward modulo 3.
                        selectedSlot--;
                        if (selectedSlot < 0) {
                            selectedSlot = 2;
                            break;
                        }
                        break;
                    case 2:
                        selectedSlot++;
                        selectedSlot %= 3;
                        break;
                    case 16:
                    case 32:
                        // Empty slots show texts[36] instead of the confirm dialog.
                        if (slotNames[selectedSlot].endsWith(GraphicsUtil.texts[29])) {
                            app.core.showDialog(-1, GraphicsUtil.texts[36], null, true, 0);
                            break;
                        } else {
                            dialogOpen = true;
                            break;
                        }
                    case 64:
                        // Code 64 returns to the menu without a slot check.
                        setState(1);
                        break;
                }
                KeyState.clearKeys();
                return;
            case STATE_NEWS:
                okButton.update();
                cancelButton.update();
                scrollText.scroll();
                // With a bar box 63 wide, the offset reaches 60 after 30 frames, resets to 0 and
                // the next item's text appears.
                scrollOffset += 2;
                short[] layoutRect = GraphicsUtil.layoutRect;
                GraphicsUtil.getRect(mainSprite, 7, 4, layoutRect);
                if (scrollOffset >= layoutRect[2] - 3) {
                    scrollOffset = 0;
                    newsIndex++;
                    newsIndex %= 3;
                    newsView.setText(newsTexts[newsIndex << 1]);
                }
                // A result of 1 opens the current item's address and exits; a result of 2 exits in
                // exit mode and otherwise returns to the menu.
                switch (newsView.handleKey()) {
                    case 1:
                        try {
                            Midlet.instance.platformRequest(newsTexts[(newsIndex << 1) + 1]);
                            app.exit();
                        } catch (Exception e) {
                            // ignore platform request failures
                        }
                        if (exitMode) {
                            app.exit();
                        }
                        break;
                    case 2:
                        if (exitMode) {
                            app.exit();
                            break;
                        } else {
                            setState(1);
                            break;
                        }
                }
                if (KeyState.getKeys() == 0) {
                    return;
                }
                // The old index is compared afterwards so the text is reset only when codes 4 or 8
                // actually moved the item.
                byte oldIndex = newsIndex;
                switch (KeyState.getKeys()) {
                    case 4:
                        // Code 4 goes to the previous item, wrapping 0 to 2; code 8 goes to the
                        // next modulo 3; both restart the bar.
                        if (--newsIndex < 0) {
                            newsIndex = 2;
                        }
                        scrollOffset = 0;
                        break;
                    case 8:
                        newsIndex++;
                        newsIndex %= 3;
                        scrollOffset = 0;
                        break;
                }
                KeyState.clearKeys();
                if (oldIndex != newsIndex) {
                    newsView.setText(newsTexts[newsIndex << 1]);
                    return;
                }
                return;
            case STATE_CONTENT:
                backSprite.update();
                // Any key code returns to the gold menu.
                if (KeyState.getKeys() != 0) {
                    setState(1);
                    KeyState.clearKeys();
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * With save set, writes the volume as one byte to record 1 of "syscfg", adding an empty record
     * first when the store is empty, because RMS record ids start at 1. Without it, reads that
     * byte back, or sets 50 when there are no records. Mute is not stored.
     */
    public final void persistSettings(boolean save) {
        if (save) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(out);
            RecordStore store = null;
            try {
                // Volumes 0..100 fit in a signed byte, so readByte below returns the same value.
                dataOut.writeByte(app.settings.volume);
                if ((store = RecordStore.openRecordStore("syscfg", true)).getNumRecords() == 0) {
                    store.addRecord(null, 0, 0);
                }
                store.setRecord(1, out.toByteArray(), 0, out.toByteArray().length);
                store.closeRecordStore();
                dataOut.close();
                out.close();
                return;
            } catch (Exception e) {
                try {
                    store.closeRecordStore();
                } catch (Exception closeError) {
                }
                return;
            }
        }
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("syscfg", true)).getNumRecords() != 0) {
                ByteArrayInputStream in = new ByteArrayInputStream(store.getRecord(1));
                DataInputStream dataIn = new DataInputStream(in);
                app.settings.setVolume(dataIn.readByte());
                dataIn.close();
                in.close();
            } else {
                app.settings.setVolume(50);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // ignore record store errors
        }
    }

    /**
     * Maps a tap to a key code for the next update. On lists, the first tap on a row selects it
     * and a tap on the already selected row sends code 16.
     */
    public final void handlePointer(int x, int y) {
        byte result;
        short[] hitRect = GraphicsUtil.layoutRect;
        if (!app.isLoaded()) {
            return;
        }
        switch (state) {
            case STATE_SOUND_PROMPT:
                // pickCode gives the code of the hit area among those listed, or -1; area 1
                // answers sound on (32) and area 2 sound off (64).
                if ((result = GraphicsUtil.pickCode(mainSprite, x, y, 0, new byte[]{1, 2})) != -1) {
                    switch (result) {
                        case 1:
                            KeyState.setKeys(32);
                            return;
                        case 2:
                            KeyState.setKeys(64);
                            return;
                    }
                }
                return;
            case STATE_GOLD_MENU:
                for (int k = 0; k < 7; k++) {
                    // Each row's hit box is frame k+15's rect moved to the row's current position,
                    // so it follows the selected or normal placement drawn by render.
                    GraphicsUtil.getPartRect(mainSprite, 14, k * 3 + (selectedIndex == k ? 2 : 1), hitRect);
                    short baseX = hitRect[0];
                    short baseY = hitRect[1];
                    GraphicsUtil.getRectRelative(mainSprite, k + 15, 0, hitRect, false);
                    hitRect[0] += baseX;
                    hitRect[1] += baseY;
                    if (GraphicsUtil.contains(x, y, hitRect)) {
                        if (selectedIndex == k) {
                            KeyState.setKeys(16);
                            return;
                        } else {
                            selectedIndex = k;
                            return;
                        }
                    }
                }
                // Area 0 of the menu group sends 64, which opens news in normal mode.
                result = GraphicsUtil.pickCode(mainSprite, x, y, 14, new byte[]{0});
                if (result != -1) {
                    KeyState.setKeys(64);
                    return;
                }
                return;
            case STATE_SOUND:
                // Areas 1 to 4 send 4 (lower), 8 (raise), 32 (keep and save) and 64 (restore).
                if ((result = GraphicsUtil.pickCode(mainSprite, x, y, 4, new byte[]{1, 2, 3, 4})) != -1) {
                    switch (result) {
                        case 1:
                            KeyState.setKeys(4);
                            return;
                        case 2:
                            KeyState.setKeys(8);
                            return;
                        case 3:
                            KeyState.setKeys(32);
                            return;
                        case 4:
                            KeyState.setKeys(64);
                            return;
                    }
                }
                return;
            case STATE_HELP_A:
                // A tap outside area 2 goes to the help view; area 2 sends 64, which leaves help
                // through handleKey.
                switch (GraphicsUtil.pickCode(mainSprite, x, y, 5, new byte[]{2})) {
                    case -1:
                        helpA.handlePointer(x, y);
                        return;
                    case 2:
                        KeyState.setKeys(64);
                        return;
                    default:
                        return;
                }
            case STATE_HELP_B:
                switch (GraphicsUtil.pickCode(mainSprite, x, y, 6, new byte[]{2})) {
                    case -1:
                        helpB.handlePointer(x, y);
                        return;
                    case 2:
                        KeyState.setKeys(64);
                        return;
                    default:
                        return;
                }
            case STATE_SLOTS:
                if (dialogOpen) {
                    // In the dialog, area 1 confirms with 32 and area 2 closes with 64; other taps
                    // are ignored.
                    if ((result = GraphicsUtil.pickCode(mainSprite, x, y, 3, new byte[]{1, 2})) == -1) {
                        return;
                    }
                    switch (result) {
                        case 1:
                            KeyState.setKeys(32);
                            return;
                        case 2:
                            KeyState.setKeys(64);
                            return;
                        default:
                            return;
                    }
                } else {
                    // Areas 3 and 4 act as confirm (32) and back (64); otherwise a tap on a row
                    // selects it, or confirms the row already selected.
                    if ((result = GraphicsUtil.pickCode(mainSprite, x, y, 1, new byte[]{3, 4})) != -1) {
                        switch (result) {
                            case 3:
                                KeyState.setKeys(32);
                                return;
                            case 4:
                                KeyState.setKeys(64);
                                return;
                            default:
                                return;
                        }
                    } else {
                        for (int k = 0; k < 3; k++) {
                            GraphicsUtil.getRect(mainSprite, 1, k, hitRect);
                            if (GraphicsUtil.contains(x, y, hitRect)) {
                                if (selectedSlot == k) {
                                    KeyState.setKeys(16);
                                    return;
                                } else {
                                    selectedSlot = (byte) k;
                                    return;
                                }
                            }
                        }
                        return;
                    }
                }
            case STATE_NEWS:
                // Areas 5 to 8 send 32, 64, 4 and 8; any other tap goes to the news view.
                switch (GraphicsUtil.pickCode(mainSprite, x, y, 7, new byte[]{5, 6, 7, 8})) {
                    case 5:
                        KeyState.setKeys(32);
                        return;
                    case 6:
                        KeyState.setKeys(64);
                        return;
                    case 7:
                        KeyState.setKeys(4);
                        return;
                    case 8:
                        KeyState.setKeys(8);
                        return;
                    default:
                        newsView.handlePointer(x, y);
                        return;
                }
            case STATE_CONTENT:
                // Any tap acts as ok, and any key leaves this 
                KeyState.setKeys(16);
                return;
            default:
                return;
        }
    }
}
