/*
 * Runs the menu front end for a set of numbered states and screens. A host calls handleKey once
 * per tick with a state id and an elapsed amount, then paintScreen to draw that state; onKeyEvent
 * receives raw input, and onKeyPressed receives each entered screen with its data id. The
 * remaining callbacks answer questions about items or fill in Painter panels. The links menu
 * shares static state in MenuScreen2, which onLoad builds for states 32 and 33 before handleKey
 * and paintScreen use it. Game holds race and selection state. Level, volume and one option flag
 * are stored as a four-byte "settings" record: the constructor reads it and saveSettings writes
 * it.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen
{
    /**
     * Receives level changes from the constructor and from commands 17 and 21.
     */
    private DCThrill owner;

    /**
     * Loaded from image 65555 by setOptionValue(3, 2), cleared by releaseOption(3), and drawn
     * centred in state 30.
     */
    private Image logo;
    /**
     * Countdown for states 30 and 31. handleKey subtracts each tick's elapsed amount and returns
     * -2 once it goes below zero. It starts at 3000, becomes 5000 when data id 31 is entered, and
     * an action key forces it to 0.
     */
    private int timeout = 3000;
    /**
     * Wrapped lines of string 2, drawn in state 31 and dropped by releaseOption(4).
     */
    private String[] menuItems;
    /**
     * Panel most recently passed to onKeyPressed. onCommand and onKeyEvent read its focus and
     * values, so it must have been set before they need it.
     */
    private Painter page;
    /**
     * Set by resetInput and cleared by the next handleKey call, which returns 24 at once if that
     * call is for state 37.
     */
    private boolean ignoreNextKey;
    /**
     * Last state requested through Screen.setAction, or -1 when none is pending. It stops
     * onKeyPressed from requesting the same state twice in a row.
     */
    private int pendingState = -1;

    /**
     * Becomes true when the links menu closes after launching a link. While true, onKeyPressed
     * skips navigation for state id 33 and data id 33.
     */
    private boolean waiting;
    /**
     * Persisted in byte 3 of the settings record. It decides which of two link entries
     * isItemVisible shows; command 4 sets it.
     */
    private boolean optionFlag;
    /**
     * Copy of the state id from the latest onKeyPressed call.
     */
    private int lastKey;

    /**
     * Selected level, or -1 when none has been chosen. While it is -1, item 42 is enabled. It is
     * stored in byte 0 of the settings record.
     */
    private int level = -1;

    /**
     * Inputs expected in this order. onKeyEvent compares the most recent keys, oldest first,
     * against these entries.
     */
    private static final int[] secretSequence = { 50, 54, 50, 55, 56, 51, 55, 57, 57 };

    /**
     * Ring buffer holding the last secretSequence.length mapped keys. It is allocated on the first
     * key that is checked.
     */
    private int[] inputHistory;

    /**
     * Count of keys recorded so far. Taken modulo the buffer length, it gives the slot for the
     * next key.
     */
    private int historyPos;

    /**
     * Notice panel shown when the sequence matches. paintPopup draws it and handleKey dismisses it
     * when popupTimer runs out.
     */
    private Painter popup;

    /**
     * Remaining display time for popup, reduced by handleKey's elapsed amount on each tick that
     * reaches the end of that method.
     */
    private int popupTimer;

    /**
     * True when option 5 (the link list) exists.
     */
    private boolean hasLinks;

    /**
     * True when the ad panel is enabled or last returned key result 4. It makes label 0 on screen
     * 3 use string 93.
     */
    private boolean premium = false;

    private AdPanel adPanel;

    /**
     * Set after data id 37 is handed to Game. While it is set, handleKey stops marking Session
     * dirty; the next onKeyPressed clears it.
     */
    private boolean actionPending;

    /**
     * Taken from adPanel.isReady(2) through setOptionValue(3, 0). It enables item 43 and allows
     * adPanel.show() for setOptionValue(3, 1).
     */
    private boolean hasSavedGame;

    /**
     * Set by requestExit. The next handleKey call returns 0 before doing anything else.
     */
    private boolean skipNextKey;

    /**
     * Small monospace font for cells 7 and 8. It stays null if creating it throws.
     */
    private Icon textFont;

    /**
     * getOptionValue(0) returns 1 until setOptionValue(0) sets this; releaseOption(0) clears it
     * again.
     */
    private boolean introShown;

    /**
     * Set by onKeyEvent in state 65537 and consumed by handleKey, which then returns 1 once.
     */
    private boolean backRequested;

    /**
     * Computed in setActive(true) as max(height*8/208, 5) + 9; for example, a height of 320 gives
     * 12 + 9 = 21. paintProgress uses it to place the bar, and it is 0 until setActive(true) runs.
     */
    private int bannerHeight;

    /**
     * Reads options and the stored settings. A stored record overrides any level obtained from
     * option 7 or from a one-entry level list.
     */
    public MenuScreen(DCThrill owner)
    {
        this.owner = owner;

        hasLinks = Screen.getOption(5) != null;

        adPanel = Screen.getAdPanel();
        // The expression yields 4 only when adPanel.enabled is true, so premium simply mirrors
        // that flag at construction.
        premium = (adPanel.enabled ? 4 : 2) == 4;

        try
        {
            // If this throws, textFont stays null and setItemFlag later passes null fonts to the
            // panel.
            textFont = new Icon(Font.getFont(Font.FACE_MONOSPACE, 0, Font.SIZE_SMALL), 0, -1);
        }
        catch (IOException e)
        {
        }

        pendingState = -1;

        byte[] settings;

        // Option 7 present means the level comes from Screen. Otherwise a single-entry list forces
        // level 0, and any other case leaves -1.
        if (Screen.getOption(7) != null)
        {
            level = Screen.getLevel();
        }
        else
        // Only one level to choose from.
        if (Screen.getLinks().length == 1)
        {
            level = 0;
        }

        // Record layout matches saveSettings: byte 0 level, byte 1 volume, byte 3 option flag. A
        // stored level of -1 was written as byte 0xFF and reads back as -1 through sign extension.
        if ((settings = Screen.loadBytes("settings")) != null)
        {
            level = settings[0];
            this.owner.setLevel(level);

            Screen.setVolume(settings[1]);

            optionFlag = (settings[3] == 1);
        }
    }

    /**
     * Makes the next handleKey call consume the flag and clears any pending state request, so the
     * next onKeyPressed will request its target again.
     */
    public final void resetInput()
    {
        ignoreNextKey = true;
        pendingState = -1;
    }

    /**
     * Per-tick update for the current state; key is used as an elapsed amount. It returns -1 when
     * nothing happened, -2 or -3 when the state's own exit condition is met, 24, 26 or 27 from
     * game actions in state 37, 1 for a back request in state 65537, and 0 when a pending exit
     * skips the tick.
     */
    public final int handleKey(int stateId, int key)
    {
        int action;

        if (actionPending == false)
        {
            Session.dirty = true;
        }

        // This check comes before ignoreNextKey, so a requested exit swallows the tick and leaves
        // that flag for the following call.
        if (skipNextKey == true)
        {
            skipNextKey = false;

            return 0;
        }

        if (ignoreNextKey == true)
        {
            ignoreNextKey = false;

            // Only state 37 turns the consumed reset into result 24; every other state carries on
            // with normal handling.
            if (stateId == 37)
            {
                return 24;
            }
        }

        switch (stateId)
        {
            case 30:
            case 31:
            {
                // With 3000 and ticks of 50, timeout reaches exactly 0 after 60 ticks, which does
                // not yet end the state; the 61st tick gives -50 and returns -2.
                timeout -= key;

                if (timeout < 0)
                {
                    return -2;
                }

                break;
            }

            case 32:
            case 33:
            {
                // Advance the links menu; a non-zero status closes it.

                Session.dirty = true;

                // result is 0 while the menu stays open, 1 after a successful launch, and 2 to
                // close without launching.
                int result = 0;
                int status;

                // Accumulated time drives the arrow animation in paintScreen.
                MenuScreen2.animTime += key;

                // With no item labels, status 2 closes the menu at once without touching its
                // panels.
                if (MenuScreen2.itemLabels.length == 0)
                {
                    status = 2;
                }
                else
                {
                    // loadState chooses the panel that should be active: a non-negative value
                    // indexes menuItems, -1 picks the command menu, -2 the back menu, and any
                    // other value leaves current null.
                    Painter current = null;

                    if (MenuScreen2.loadState >= 0)
                    {
                        current = MenuScreen2.menuItems[MenuScreen2.loadState];
                    }
                    else
                    if (MenuScreen2.loadState == -1)
                    {
                        current = MenuScreen2.commandMenu;
                    }
                    else
                    if (MenuScreen2.loadState == -2)
                    {
                        current = MenuScreen2.backMenu;
                    }

                    // Input is processed only when the wanted panel is already active. Otherwise
                    // the else branch swaps it in and resets it, so a change of loadState takes
                    // effect on the next tick.
                    if (MenuScreen2.mainMenu != null && MenuScreen2.mainMenu == current)
                    {
                        int[] event;

                        if ((event = MenuScreen2.mainMenu.update(key)) != null)
                        {
                            // A negative selectedIndex means the command or back menu is showing.
                            // Any event in the back menu returns to the page saved in lastIndex;
                            // any event in the command menu closes with result 2.
                            if (MenuScreen2.selectedIndex < 0)
                            {
                                if (MenuScreen2.selectedIndex == -2)
                                {
                                    MenuScreen2.loadState = MenuScreen2.lastIndex;
                                }
                                else
                                {
                                    result = 2;
                                }
                            }
                            else
                            if (event[1] == MenuScreen2.selectAction)
                            {
                                // A "nolink" item opens the back menu and remembers the current
                                // page. Any other item is launched: success gives result 1, and
                                // failure shows the command menu through loadState -1.
                                if ((MenuScreen2.currentLink = MenuScreen2.itemLabels[MenuScreen2.selectedIndex]).equals("nolink"))
                                {
                                    MenuScreen2.lastIndex = MenuScreen2.selectedIndex;
                                    MenuScreen2.loadState = -2;
                                }
                                else
                                {
                                    if (Session.launch(MenuScreen2.currentLink))
                                    {
                                        result = 1;
                                    }
                                    else
                                    {
                                        MenuScreen2.loadState = -1;
                                    }
                                }
                            }
                            else
                            {
                                // Events on a page other than selectAction close the menu with
                                // result 2.
                                result = 2;
                            }
                        }
                    }
                    else
                    {
                        MenuScreen2.selectedIndex = MenuScreen2.loadState;
                        MenuScreen2.mainMenu = current;
                        current.reset();
                    }

                    // Closing resets the indices and drops every MenuScreen2 panel and icon after
                    // releasing screen resources, so the next onLoad builds the menu from scratch.
                    if (result != 0)
                    {
                        MenuScreen2.selectedIndex = 0;
                        MenuScreen2.loadState = 0;
                        Screen.releaseResources();
                        MenuScreen2.mainMenu = null;
                        MenuScreen2.menuItems = null;
                        MenuScreen2.commandMenu = null;
                        MenuScreen2.backMenu = null;
                        MenuScreen2.leftIcon = null;
                        MenuScreen2.rightIcon = null;
                    }

                    status = result;
                }

                if (status != 0)
                {
                    // Status 1 (a link was launched) records waiting, and both non-zero statuses
                    // return -3.
                    waiting = status == 1;

                    return -3;
                }

                break;
            }

            case 34:
            case 35:
            case 36:
            case 38:
            case 39:
            {
                int adResult;

                // A non-zero result from the ad panel ends these states. Result 4 marks premium,
                // state 36 returns -3 and the others return -2.
                if ((adResult = adPanel.keyResult(key)) != 0)
                {
                    premium = adResult == 4;

                    return (stateId == 36) ? -3 : -2;
                }

                break;
            }

            case 37:
            {
                // Game actions 1, 4 and 2 map to results 24, 27 and 26; any other action keeps the
                // state.
                action = Game.keyAction(key);

                if (action == 1)
                {
                    return 24;
                }

                if (action == 4)
                {
                    return 27;
                }

                if (action == 2)
                {
                    return 26;
                }

                break;
            }

            case 40:
            {
                action = Game.keyAction(key);

                if (action == 2)
                {
                    return -2;
                }

                break;
            }

            case 41:
            case 65540:
            {
                // In states 41 and 65540, action 2 gives -2 and action 3 gives -3.
                action = Game.keyAction(key);

                if (action == 2)
                {
                    return -2;
                }

                if (action == 3)
                {
                    return -3;
                }

                break;
            }

            case 65537:
            {
                if (backRequested)
                {
                    backRequested = false;

                    return 1;
                }

                break;
            }

            default:
            {
                break;
            }
        }

        // Only ticks that get this far count down the popup; states that returned earlier skip it.
        // With 2000 and ticks of 50, it is dismissed on the 40th counted tick.
        if (popupTimer > 0)
        {
            popupTimer -= key;

            if (popupTimer <= 0)
            {
                if (popup != null)
                {
                    popup.dismiss();
                    popup = null;
                }
            }
        }

        return -1;
    }

    /**
     * Draws the given state. States not listed draw nothing.
     */
    public final void paintScreen(int stateId, Graphics g)
    {
        switch (stateId)
        {
            case 30:
            {
                g.setColor(0xffffff);
                g.fillRect(0, 0, Screen.getWidth(), Screen.getHeight());
                // The logo is drawn centred at half width and half height.
                Screen.drawAnchored(g, logo, Screen.getWidth() >> 1, Screen.getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);

                return;
            }

            case 31:
            {
                g.setColor(0xffffff);
                g.fillRect(0, 0, Screen.getWidth(), Screen.getHeight());

                // Lines are spaced lineHeight + 1 apart. The first sits at (height -
                // count*lineHeight) >> 1, because subtraction binds tighter than the shift. For
                // example, height 200, four lines of 12 gives a start of 76, then 89, 102 and 115.
                // Anchor 17 is HCENTER | TOP.
                int lineHeight = DCThrill.menuFont.getHeight();

                for (int i = 0; i < menuItems.length; i++)
                {
                    DCThrill.menuFont.drawString(g, menuItems[i], Screen.getWidth() >> 1,
                                                 (Screen.getHeight() - menuItems.length * lineHeight >> 1) + i * (lineHeight + 1), 17);
                }

                return;
            }

            case 32:
            case 33:
            {
                paintBackdrop(g);

                // While the command or back menu is active, only that menu is drawn over the
                // backdrop.
                if (MenuScreen2.selectedIndex < 0)
                {
                    if (MenuScreen2.selectedIndex == -1)
                    {
                        MenuScreen2.commandMenu.paintAt(g, 0, 0);
                    }

                    if (MenuScreen2.selectedIndex == -2)
                    {
                        MenuScreen2.backMenu.paintAt(g, 0, 0);
                    }

                    return;
                }

                if (MenuScreen2.mainMenu != null)
                {
                    int x = 0;

                    // With more than one page, the page is shifted right by the arrow icon's width
                    // plus 5 to leave room for the left arrow.
                    if (MenuScreen2.visibleCount > 1)
                    {
                        x = MenuScreen2.rightIcon.getWidth() + 5;
                    }

                    MenuScreen2.mainMenu.paintAt(g, x, 0);

                    // Animated paging arrows on both sides.

                    if (MenuScreen2.selectedIndex > -1 && MenuScreen2.visibleCount > 1)
                    {
                        // shift cycles through 0..4, one step per 120 units of animTime, and moves
                        // both arrows outward. For example, animTime 300 gives 2, placing the left
                        // arrow at x 3. Anchors 6 and 10 are VCENTER with LEFT and with RIGHT.
                        int shift = MenuScreen2.animTime / 120 % 5;

                        Screen.drawAnchored(g, MenuScreen2.leftIcon, 5 - shift, Screen.getHeight() / 2, 6);
                        Screen.drawAnchored(g, MenuScreen2.rightIcon, Screen.getWidth() - 5 + shift, Screen.getHeight() / 2, 10);
                    }
                }

                break;
            }

            case 34:
            case 35:
            case 36:
            case 38:
            case 39:
            {
                paintBackdrop(g);

                // Ad content is drawn only while the panel is enabled, not closed and has content;
                // otherwise only the backdrop shows.
                if (adPanel.enabled && !adPanel.closed)
                {
                    if (adPanel.content != null)
                    {
                        adPanel.content.paintAt(g, 0, 0);
                    }
                }

                return;
            }

            case 37:
            case 40:
            case 41:
            case 65540:
            {
                Game.paintGame(g);

                return;
            }

            default:
            {
                break;
            }
        }
    }

    /**
     * Handles entry to a screen, identified by stateId and dataId with its panel. It saves
     * settings for certain pairs, runs per-data setup, decides which state to request next, and
     * finally remembers the panel in page.
     */
    public final void onKeyPressed(int stateId, int dataId, Painter panel)
    {
        // Cleared on every entry, so the dirty marking in handleKey resumes unless data id 37 sets
        // it again below.
        actionPending = false;

        // Automatic option saving.

        if ((dataId == 0 && (stateId == 4 || stateId == 12))
            || (dataId == 46 && stateId == 11)
            || (dataId == 37 && stateId == 10))
        {
            // Saves for data 0 in states 4 or 12, data 46 in state 11, and data 37 in state 10.
            saveSettings();
        }

        switch (dataId)
        {
            case 0:
            {
                if (stateId == 33)
                {
                    // Entry 6 of the panel is preselected when data 0 arrives in state 33.
                    panel.select(6);
                }

                break;
            }

            case 22:
            case 23:
            case 40:
            case 41:
            case 65540:
            {
                Game.onKey(stateId, dataId);

                break;
            }

            case 31:
            {
                // Splits string 2 into lines that fit the screen width minus 4, using the menu
                // font set as the panel default just before.
                String str = Screen.getString(2);
                int width = Screen.getWidth() - 4;

                Painter.defaultFont = DCThrill.menuFont;

                // Turn text into array of single lines.

                menuItems = Painter.wrapText(str, width, 0, 0, true);

                timeout = 5000;

                break;
            }

            case 37:
            {
                Game.onKey(stateId, dataId);
                actionPending = true;

                break;
            }

            default:
            {
                break;
            }
        }

        // lastKey is assigned before the test below, so lastKey != 33 checks the same value as
        // stateId != 33.
        lastKey = stateId;

        // When not waiting, navigation always runs. When waiting, it runs only if neither the
        // state id nor the data id is 33.
        if (waiting == false || stateId != 33)
        {
            if (waiting == false || (dataId != 33 && lastKey != 33))
            {
                int next = -1;

                // The first group of data ids targets 65536. The second group targets 65538, 65539
                // or 65540 for Game.mode 0, 1 or 2. An unknown mode falls back to 65536, except
                // for data 37, which stays -1. Any other data id gives -1.
                switch (dataId)
                {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 5:
                    case 14:
                    case 17:
                    case 18:
                    case 24:
                    case 25:
                    case 27:
                    case 28:
                    case 31:
                    case 40:
                    case 65536:
                    case 65538:
                    case 65539:
                    case 65540:
                    {
                        next = 65536;

                        break;
                    }

                    case 15:
                    case 16:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 26:
                    case 37:
                    case 41:
                    case 65537:
                    {
                        switch (Game.mode)
                        {
                            case 0:
                            {
                                next = 65538;

                                break;
                            }

                            case 1:
                            {
                                next = 65539;

                                break;
                            }

                            case 2:
                            {
                                next = 65540;

                                break;
                            }

                            default:
                            {
                                break;
                            }
                        }

                        if (dataId != 37 && next == -1)
                        {
                            next = 65536;
                        }

                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                // -1 resets keys. Otherwise setAction runs only when the target differs from
                // pendingState, so two entries of data 0 in a row request 65536 just once.
                if (next == -1)
                {
                    Screen.resetKeys();
                }
                else if (next != pendingState)
                {
                    Screen.setAction(next, -1);
                }

                pendingState = next;
            }
        }

        page = panel;
    }

    /**
     * Routes one raw input event to the handler for the state given in type. static_key is the
     * mapped key code. action is true for mapped key 53 from source 0, or for keyType 0 from
     * source 3.
     */
    public final void onKeyEvent(int type, int key, int stateId)
    {
        int static_key = Screen.mapKey(key);
        boolean action = ((stateId == 0 && static_key == 53)
                          || (stateId == 3 && Screen.keyType(key) == 0));

        switch (type)
        {
            case 0:
            {
                // Check for the secret key sequence.

                if (stateId == 0 && Screen.getOption(16) != null)
                {
                    // The sequence is checked only for source 0 when option 16 exists. Every such
                    // key in this state returns early, whether or not it matches.
                    if (inputHistory == null)
                    {
                        inputHistory = new int[secretSequence.length];
                    }

                    // The newest key goes into slot historyPos mod n. The comparison starts at the
                    // slot after it, which holds the oldest key, and walks to the newest. For n =
                    // 9 and historyPos 8, slots 0 through 8 are checked in order. Because unfilled
                    // slots are 0 and no expected entry is 0, at least n keys are needed for a
                    // match.
                    inputHistory[historyPos % secretSequence.length] = static_key;

                    boolean mismatch = false;

                    for (int offset = 0; offset < secretSequence.length && mismatch == false; offset++)
                    {
                        if (inputHistory[(historyPos + offset + 1) % secretSequence.length] != secretSequence[offset])
                        {
                            mismatch = true;
                        }
                    }

                    if (mismatch == false)
                    {
                        Game.triggerSecret();

                        // The popup is three quarters of the width, and three quarters of the
                        // height minus the banner, centred. For 240 by 320 with a banner of 20,
                        // that gives 180 by 220 at x 30, y 50.
                        int w = Screen.getWidth() - (Screen.getWidth() >> 2);
                        int h = Screen.getHeight() - (Screen.getHeight() >> 2) - Screen.bannerHeight();
                        int x = (Screen.getWidth() - w) >> 1;
                        int y = (Screen.getHeight() - h) >> 1;

                        // Shown for 2000 elapsed units, counted down in handleKey and drawn by
                        // paintPopup when its key is 0.
                        popupTimer = 2000;
                        popup = new Painter();
                        popup.setValue(1, 1, 3);
                        popup.setItem(0, 1, Screen.getString(94), null, -1);
                        popup.flags[0] = 1;
                        popup.setMode(4);

                        popup.setBounds(x, y, w, h);
                    }

                    historyPos++;

                    return;
                }

                break;
            }

            case 7:
            {
                return;
            }

            case 8:
            {
                if ((stateId == 0)
                    && (static_key == 50
                        || static_key == 56))
                {
                    // Opens column 1 of the link row at the focused entry of the last entered
                    // panel. Mapped keys 50 and 56 from source 0 trigger this.
                    int selection = page.focus;

                    Screen.openLink(Screen.getLinks()[selection][1]);

                    return;
                }

                break;
            }

            case 30:
            case 31:
            {
                if (action == true)
                {
                    // Setting 0 skips the screen: the next handleKey tick with a positive elapsed
                    // amount takes timeout below zero and returns -2.
                    timeout = 0;

                    return;
                }

                break;
            }

            case 32:
            case 33:
            {
                if (MenuScreen2.mainMenu != null)
                {
                    if (MenuScreen2.menuItems != null)
                    {
                        // code stays 0 unless the event came from source 0, so only mapped keys
                        // page. Paging wraps at both ends: with 3 pages, 52 from page 0 goes to
                        // page 2. The new loadState is swapped in by handleKey on the next tick,
                        // and the key is still forwarded to the active menu.
                        int code = 0;

                        if (stateId == 0)
                        {
                            code = Screen.mapKey(key);
                        }

                        // Page through menus with left and right.

                        if (MenuScreen2.selectedIndex >= 0)
                        {
                            if (code == 52)
                            {
                                MenuScreen2.loadState--;

                                if (MenuScreen2.loadState < 0)
                                {
                                    MenuScreen2.loadState = MenuScreen2.menuItems.length - 1;
                                }
                            }
                            else
                            if (code == 54)
                            {
                                MenuScreen2.loadState++;

                                if (MenuScreen2.loadState > MenuScreen2.menuItems.length - 1)
                                {
                                    MenuScreen2.loadState = 0;
                                }
                            }
                        }
                    }

                    MenuScreen2.mainMenu.onKey(key, stateId);
                }

                return;
            }

            case 34:
            case 35:
            case 36:
            case 38:
            case 39:
            {
                // The ad content receives keys only while the panel is enabled, not closed and has
                // content.
                if (adPanel.enabled == true && adPanel.closed == false)
                {
                    if (adPanel.content != null)
                    {
                        adPanel.content.onKey(key, stateId);
                    }
                }

                return;
            }

            case 37:
            case 40:
            case 41:
            case 65540:
            {
                Game.handleInput(key, stateId);

                return;
            }

            case 65537:
            {
                // A back request comes from source 3 with key 1, or from source 0 with mapped key
                // 53. handleKey returns 1 for it on the next tick.
                if ((stateId == 3 && key == 1)
                    || (stateId == 0 && static_key == 53))
                {
                    backRequested = true;
                }

                break;
            }

            default:
            {
                break;
            }
        }
    }

    /**
     * Reports whether the item with the given id is available. Unknown ids give false. Items 55
     * and 56 are one-shot: each read clears its Game flag, so a second call returns false until
     * the flag is set again.
     */
    public final boolean isEnabled(int key)
    {
        boolean result = false;

        switch (key)
        {
            case 42:
            {
                if (level == -1)
                {
                    result = true;
                }

                break;
            }

            case 43:
            {
                result = hasSavedGame;

                break;
            }

            case 44:
            {
                result = true;

                break;
            }

            case 45:
            {
                result = adPanel.isReady(3);

                break;
            }

            case 46:
            {
                result = adPanel.isReady(5);

                break;
            }

            case 47:
            {
                result = false;

                break;
            }

            case 48:
            {
                result = Game.ready;

                break;
            }

            case 49:
            case 50:
            case 52:
            {
                // Items 49, 50 and 52 need a stage past 1. Item 51 needs maxStage above stage.
                // Item 53 needs complete but not done.
                if (Game.stage > 1)
                {
                    result = true;
                }

                break;
            }

            case 51:
            {
                if (Game.maxStage > Game.stage)
                {
                    result = true;
                }

                break;
            }

            case 53:
            {
                if (Game.complete == true
                    && Game.done == false)
                {
                    result = true;
                }

                break;
            }

            case 54:
            {
                result = Game.done;

                break;
            }

            case 55:
            {
                boolean enabled = Game.flashPending;

                Game.flashPending = false;

                return enabled;
            }

            case 56:
            {
                boolean enabled = Game.pendingRace;

                Game.pendingRace = false;

                return enabled;
            }

            default:
            {
                break;
            }
        }

        return result;
    }

    /**
     * The panel is drawn first, so the popup, when present and the key is 0, overlays it.
     */
    public final void paintPopup(int key, Graphics g, Painter panel)
    {
        panel.paint(g);

        if (key == 0 && popup != null)
        {
            popup.paint(g);
        }
    }

    /**
     * Picks gradient start and end colours by difficulty and by group of 11 selections; selection
     * 23, for example, uses group 2.
     */
    private static void paintBackdrop(Graphics g)
    {
        int page = 0;

        page = Game.selection / 11;

        Painter.fillGradient(g, 0, 0, Screen.getWidth(), Screen.getHeight(),
                             TrackView.TRACK_COLORS[Game.difficulty][page][0],
                             TrackView.TRACK_COLORS[Game.difficulty][page][1],
                             2);
    }

    /**
     * Applies a menu command to Game state, settings or volume. Commands 7, 8 and 9 set difficulty
     * 0, 1 and 2, and reset the selection only when the difficulty actually changes.
     */
    public final void onCommand(int key)
    {
        switch (key)
        {
            case 2:
            {
                // Copies the focused entry of the last panel into the selection and sets the mode
                // from the current difficulty.
                Game.selection = page.focus;
                Game.mode = Game.difficulty;

                break;
            }

            case 4:
            {
                optionFlag = true;

                saveSettings();

                return;
            }

            case 5:
            {
                // Commands 5, 11, 12 and 13 set stage 1, 2, 3 and 4. Each of them, and command 34,
                // resets maxStage to 1.
                Game.stage = 1;
                Game.maxStage = 1;

                return;
            }

            case 6:
            {
                Session.pager.padded = true;

                return;
            }

            case 7:
            {
                if (Game.difficulty != 0)
                {
                    Game.selection = 0;
                }

                Game.difficulty = 0;

                return;
            }

            case 8:
            {
                if (Game.difficulty != 1)
                {
                    Game.selection = 0;
                }

                Game.difficulty = 1;

                return;
            }

            case 9:
            {
                if (Game.difficulty != 2)
                {
                    Game.selection = 0;
                }

                Game.difficulty = 2;

                return;
            }

            case 10:
            {
                Game.pendingRace = true;
                Game.ready = false;

                return;
            }

            case 11:
            {
                Game.stage = 2;
                Game.maxStage = 1;

                return;
            }

            case 12:
            {
                Game.stage = 3;
                Game.maxStage = 1;

                return;
            }

            case 13:
            {
                Game.stage = 4;
                Game.maxStage = 1;

                return;
            }

            case 14:
            case 15:
            case 29:
            case 30:
            {
                int index = -1;

                // Command 15 reads panel value 1 and the others read value 2; these are the slots
                // setItemFlag filled from the volume for cells 4 and 10. After setting the volume,
                // the command requests state 65537.
                index = (key == 15) ? 1 : 2;

                Screen.setVolume(page.values[index]);
                Screen.setAction(65537, 1);

                return;
            }

            case 16:
            case 18:
            case 31:
            {
                Game.reset();
                Game.refresh();

                return;
            }

            case 17:
            {
                // Command 17 applies and saves only a level that differs from Screen's current
                // one. Command 21 below always applies and saves.
                level = page.focus;

                if (level != Screen.getLevel())
                {
                    owner.setLevel(level);

                    saveSettings();

                    return;
                }

                break;
            }

            case 19:
            {
                toggleSound(true);

                return;
            }

            case 20:
            {
                toggleSound(false);

                return;
            }

            case 21:
            {
                level = page.focus;

                owner.setLevel(level);

                saveSettings();

                return;
            }

            case 36:
            {
                // Command 36 also raises the flag that isEnabled(55) reports once.
                Game.flashPending = true;
            }
            // Fallthru.

            case 22:
            {
                Game.showNext();

                return;
            }

            case 23:
            case 38:
            {
                Game.back();

                return;
            }

            case 28:
            {
                return;
            }

            case 32:
            case 37:
            {
                Game.select();

                return;
            }

            case 33:
            case 35:
            {
                Game.cancel();

                return;
            }

            case 34:
            {
                Game.maxStage = 1;

                return;
            }

            default:
            {
                break;
            }
        }
    }

    /**
     * Resolves label text. Screen 3, control 0 uses string 93 when premium. Screen 0 returns the
     * ad URL for control 0 and null for control 10. Everything else is string number cell.
     */
    public final String getLabelText(int screen, int cell, int control)
    {
        if (screen == 3)
        {
            if (control == 0 && premium == true)
            {
                cell = 93;
            }
        }
        else
        if (screen == 0)
        {
            if (control == 0)
            {
                return adPanel.getUrl();
            }
            else
            if (control == 10)
            {
                return null;
            }
        }

        return Screen.getString(cell);
    }

    /**
     * Type 1 gives cells 7 and 8 the monospace font. Type 2 seeds panel values or the selection
     * from the current volume, difficulty or selection.
     */
    public final void setItemFlag(int cell, Painter panel, int type)
    {
        if (type == 1)
        {
            switch (cell)
            {
                case 7:
                {
                    panel.setFonts(null, textFont, textFont);

                    break;
                }

                case 8:
                {
                    panel.setFonts(null, textFont, textFont);

                    return;
                }

                default:
                {
                    break;
                }
            }
        }
        else
        if (type == 2)
        {
            int volume = Screen.getVolume();

            switch (cell)
            {
                case 4:
                {
                    panel.values[1] = volume;

                    return;
                }

                case 10:
                {
                    panel.values[2] = volume;

                    return;
                }

                case 27:
                {
                    panel.select(Game.difficulty);

                    return;
                }

                case 28:
                {
                    panel.select(Game.selection);

                    break;
                }

                default:
                {
                    break;
                }
            }
        }
    }

    /**
     * True only for the (cell, screen) pairs (0,1), (2,1), (0,6), (2,7), (2,8) and (2,9).
     */
    public static boolean isValidPair(int cell, int screen)
    {
        if (screen == 1)
        {
            if (cell == 0
                || cell == 2)
            {
                return true;
            }

            return false;
        }

        if (cell == 0)
        {
            if (screen == 6)
            {
                return true;
            }

            return false;
        }

        if (cell == 2)
        {
            if (screen == 7
                || screen == 8
                || screen == 9)
            {
                return true;
            }

            return false;
        }

        return false;
    }

    /**
     * Option 0 gives 1 until the intro is marked shown, then 0. Options 2, 5 and 11 come from
     * Game, option 3 is the constant 4, and all others are 0.
     */
    public final int getOptionValue(int key)
    {
        int value = 0;

        switch (key)
        {
            case 0:
            {
                value = (introShown == true) ? 0 : 1;

                break;
            }

            case 2:
            case 5:
            case 11:
            {
                value = Game.optionValue(key);

                break;
            }

            case 3:
            {
                value = 4;

                break;
            }

            default:
            {
                break;
            }
        }

        return value;
    }

    public final void setOptionValue(int key, int value)
    {
        switch (key)
        {
            case 0:
            {
                if (introShown == false)
                {
                    introShown = true;

                    return;
                }

                break;
            }

            case 2:
            case 5:
            case 11:
            {
                Game.setOptionValue(key, value);

                break;
            }

            case 3:
            {
                // For option 3, value 0 refreshes hasSavedGame, value 1 shows the ad panel only
                // when hasSavedGame is true, and value 2 loads the logo.
                if (value == 0)
                {
                    hasSavedGame = adPanel.isReady(2);

                    return;
                }
                else
                if (value == 1)
                {
                    if (hasSavedGame == true)
                    {
                        adPanel.show();

                        return;
                    }
                }
                else
                if (value == 2)
                {
                    logo = Screen.getImage(65555);

                    return;
                }

                break;
            }

            case 4:
            {
                return;
            }

            default:
            {
                break;
            }
        }
    }

    /**
     * Drops what setOptionValue or onKeyPressed loaded: the intro mark, the logo and the wrapped
     * lines. Options 2 and 11 go to Game.
     */
    public final void releaseOption(int key)
    {
        switch (key)
        {
            case 0:
            {
                introShown = false;

                return;
            }

            case 2:
            case 11:
            {
                Game.releaseOption(key);

                break;
            }

            case 3:
            {
                logo = null;

                return;
            }

            case 4:
            {
                menuItems = null;

                return;
            }

            default:
            {
                break;
            }
        }
    }

    /**
     * States 32, 33 and 36 report 100; every other state reports 0.
     */
    public static int getLoadTime(int stateId)
    {
        switch (stateId)
        {
            case 32:
            case 33:
            case 36:
            {
                return 100;
            }

            default:
            {
                return 0;
            }
        }
    }

    /**
     * Showing resets keys and the pending request, and recomputes bannerHeight. Hiding resets the
     * shared pager. The result is false in both cases.
     */
    public final boolean setActive(boolean isShown)
    {
        if (isShown == true)
        {
            Screen.resetKeys();

            pendingState = -1;
            bannerHeight = Math.max((Screen.getHeight() << 3) / 208, 5) + 9;
        }
        else
        {
            Session.pager.reset();
        }

        return false;
    }

    public final void onLoad(int stateId, int dataId)
    {
        switch (stateId)
        {
            case 36:
            {
                if (dataId == 1)
                {
                    // For state 36, data id 1, the ad panel's readiness is queried for 4 and the
                    // panel is shown; the query's result is not used.
                    adPanel.isReady(4);
                    adPanel.show();
                }

                break;
            }

            case 32:
            case 33:
            {
                if (dataId == 1)
                {
                    byte[] data = Screen.readBytes(65548);

                    // Parse array to store menu layout.

                    ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
                    DataInputStream hdOut = new DataInputStream(inputStream);

                    try
                    {
                        // Layout data is one signed byte count followed by count groups of four
                        // ints, stored transposed so that layoutGrid[j][i] is field j of entry i.
                        // For a count of 2, eight ints are read: entry 0's four fields, then entry
                        // 1's.
                        int size = hdOut.readByte();

                        MenuScreen2.layoutGrid = new int[4][size];

                        for (int i = 0; i < size; i++)
                        {
                            for (int j = 0; j < 4; j++)
                            {
                                MenuScreen2.layoutGrid[j][i] = hdOut.readInt();
                            }
                        }

                        hdOut.close();
                        inputStream.close();
                    }
                    catch (IOException e)
                    {
                    }

                    Screen.showScreen(34,
                                      122,
                                      null,
                                      0);

                    String option;
                    String[] links = null;

                    if ((option = Screen.getOption(5)) != null)
                    {
                        // One is counted per segment, and counting stops when no separator
                        // follows. "a!.!b" gives 2, "!.!a" gives 2, and "a!.!" gives 1 because the
                        // loop ends at the string's end.
                        int count = 0;
                        int found;

                        // Calculate number of links from options.

                        for (int offset = 0; offset < option.length(); offset = found + "!.!".length())
                        {
                            count++;

                            if ((found = option.indexOf("!.!", offset)) == -1)
                            {
                                break;
                            }
                        }

                        // Create empty array to store links.

                        String[] list = new String[count];

                        int offset = 0;

                        String lng = Screen.getString(123);

                        // Split options into multiple single links.

                        for (int i = 0; i < count; i++)
                        {
                            // A segment with no text becomes "nolink", "none" becomes null, and
                            // "nolink" is kept. Any other segment gets missing parameters
                            // appended. For "!.!a", entry 0 is "nolink" and entry 1 is "a" with
                            // parameters.
                            int id = option.indexOf("!.!", offset);

                            if (id == -1)
                            {
                                id = option.length();
                            }

                            if (offset < id)
                            {
                                String item = option.substring(offset, id);

                                if ("none".equals(item))
                                {
                                    list[i] = null;
                                }
                                else
                                if ("nolink".equals(item))
                                {
                                    list[i] = item;
                                }
                                else
                                {
                                    // Append aid property to link if it does not exists.

                                    if (item.indexOf("aid=") == -1)
                                    {
                                        // Each test searches anywhere in the segment for the text
                                        // shown. Parameters are appended in the order aid, clk,
                                        // car (option 2) and lng (string 123).
                                        item += "&aid=YOUR_APP_ID";
                                    }

                                    // Append clk property to link if it does not exists.

                                    if (item.indexOf("clk=") == -1)
                                    {
                                        item += "&clk=0";
                                    }

                                    // Append car property to link if it does not exists.

                                    if (item.indexOf("car=") == -1)
                                    {
                                        item += "&car=" + Screen.getOption(2);
                                    }

                                    // Append lng property to link if it does not exists.

                                    if (item.indexOf("lng") == -1)
                                    {
                                        item += "&lng=" + lng;
                                    }

                                    list[i] = item;
                                }
                            }
                            else
                            {
                                list[i] = "nolink";
                            }

                            offset = id + "!.!".length();
                        }

                        links = list;
                    }
                    else
                    {
                        // Without option 5, the menu gets a single "none" entry. buildMenu then
                        // receives layout rows 1, 3, 0 and 2, in that order, with the links.
                        links = new String[] { "none" };
                    }

                    // Dynamically create menu.

                    MenuScreen2.buildMenu(MenuScreen2.layoutGrid[1],
                                          MenuScreen2.layoutGrid[3],
                                          MenuScreen2.layoutGrid[0],
                                          MenuScreen2.layoutGrid[2],
                                          links,
                                          34,
                                          5);

                    return;
                }

                break;
            }

            default:
            {
                break;
            }
        }
    }

    /**
     * Turning sound on restores volume 3 only when it is currently 0, keeping any other level;
     * turning it off sets 0.
     */
    private static void toggleSound(boolean on)
    {
        int idx = 0;

        idx = Screen.getVolume();

        // Turning on with no volume restores volume 3.

        if (on == true)
        {
            if (idx == 0)
            {
                idx = 3;
            }
        }
        // Turning off mutes.

        else
        {
            idx = 0;
        }

        Screen.setVolume(idx);
    }

    private void saveSettings()
    {
        // Save level, volume and option flag.

        byte[] data = new byte[4];

        // Byte 2 stays 0. A level of -1 is written as 0xFF, which the constructor reads back as
        // -1.
        data[0] = (byte)level;
        data[1] = (byte)Screen.getVolume();

        data[3] = (byte)((optionFlag == true) ? 1 : 0);

        Screen.saveBytes("settings",
                         data, 1);
    }

    public final void requestExit()
    {
        // Makes the next handleKey call return 0 without any other processing.
        skipNextKey = true;
    }

    /**
     * Hides specific (cell, control) items; any combination not listed is visible. For cell 0,
     * control 1 shows only with links and optionFlag false, and control 6 only with links and
     * optionFlag true, so at most one of them appears.
     */
    private boolean isItemVisible(int cell, int control)
    {
        if (cell == 0)
        {
            if (control == 7)
            {
                return false;
            }
            else
            if (control == 1)
            {
                if (hasLinks == true
                    && optionFlag == false)
                {
                    return true;
                }

                return false;
            }
            else
            if (control == 6)
            {
                if (hasLinks == true
                    && optionFlag == true)
                {
                    return true;
                }

                return false;
            }
            else
            if (control == 0)
            {
                if (adPanel.getUrl() != null)
                {
                    return true;
                }

                return false;
            }
            else
            if (control == 10)
            {
                return false;
            }
        }
        else
        if (cell == 2)
        {
            if (control == 2)
            {
                return false;
            }
            else
            if (control == 3)
            {
                return true;
            }
            else
            if (control == 4)
            {
                return false;
            }
        }
        else
        if (cell == 4)
        {
            if (control == 0)
            {
                return false;
            }
            else
            if (control == 1)
            {
                return true;
            }
            else
            if (control == 2)
            {
                return false;
            }
            else
            if (control == 3)
            {
                return Screen.getLinks().length > 1;
            }
        }
        else
        if (cell == 10)
        {
            if (control == 1)
            {
                return false;
            }
            else
            if (control == 2)
            {
                return true;
            }
            else
            if (control == 3)
            {
                return false;
            }
            else
            if (control == 4)
            {
                return (Game.stage == 1);
            }
        }

        return true;
    }

    public final void setLabel(Painter panel, String data, Sprite link, int cell)
    {
        // Text is dropped when a sprite is given. hasLink is OR-ed in, so once any label on the
        // panel has a sprite it stays true.
        String text = (link == null) ? data : null;

        panel.setText(text, null, cell);

        panel.hasLink |= (link != null);
        panel.link = link;
    }

    public final void setItemValue(int cell, Painter panel, int value, int control, int type)
    {
        // Cells 8 and 9 list every entry from Screen.getLinks, using column 0 as the label and
        // item flag 21 or 17 respectively.
        if (cell == 8 || cell == 9)
        {
            String[][] links = Screen.getLinks();

            panel.setValue(value, links.length, type);

            int flag = (cell == 8) ? 21 : 17;

            for (int i = 0; i < links.length; i++)
            {
                panel.setItem(i, 0, links[i][0], null, flag);
            }
        }
        else
        if (cell == 17
            || cell == 25)
        {
            Game.setCountItem(panel, value, type);
        }
        else
        if (cell == 20)
        {
            Game.setTimeItem(panel, value, type);
        }
        else
        if (cell == 65537
            || cell == 26)
        {
            Game.setCarItem(panel, value, type);
        }
        else
        if (cell == 28)
        {
            Game.setAudioItem(panel, value, type);
        }
        else
        if (cell == 29)
        {
            Game.setSpeedItem(panel, value, type);
        }
        else
        {
            panel.setValue(value, control, type);
        }
    }

    public static void setImageLabel(Painter panel, String data, Image sprite, int cell)
    {
        String text = (sprite == null) ? data : null;

        panel.setText(text, sprite, cell);
    }

    public final void setItemSlot(int cell, Painter panel, int selection, int type)
    {
        // For cell 19, selection 5 is ignored once maxStage is above 1; every other slot is
        // stored.
        if (cell == 19
            && Game.maxStage > 1)
        {
            if (selection == 5)
            {
                return;
            }
        }

        panel.flags[type] = selection;
    }

    public final void setItemText(int cell, Painter panel, int selection, int control, String data, Sprite link, Image[] sprites, int second)
    {
        if (cell == 19)
        {
            // Item 0 of cell 19 has maxStage substituted into its text before visibility is
            // checked.
            if (selection == 0)
            {
                data = Screen.format(data,
                                     new String[] { "" + Game.maxStage });
            }
        }

        if (isItemVisible(cell, selection) == true)
        {
            if ((link != null))
            {
                panel.setItem(selection, control, data, null, second);
                panel.itemIcons[selection] = link;
            }
            else
            {
                panel.setItem(selection, control, data, sprites, second);
            }
        }

        // This runs even when the item is hidden, so cell 0 always records item 1 as the last
        // selection.
        if (cell == 0
            && selection == 1)
        {
            panel.lastSelection = selection;
        }

        if (cell == 27)
        {
            // Cell 27 marks unlocked entries with kind 0 and locked ones with kind 1.
            int kind = Game.unlocked[selection][0] ? 0 : 1;

            panel.kinds[selection] = kind;
        }
    }

    public final void setListItem(int cell, Painter panel, int selection, String labelData, Sprite labelLink, Image[] labelImages,
                                  String[] hintBg, Sprite hintData, Image[] hintLink, int profileIndex
                                 )
    {
        if (isItemVisible(cell, selection) == true)
        {
            // With any sprite, image arrays are not passed, and the column width grows to fit the
            // hint sprite.
            if (labelLink != null || hintData != null)
            {
                panel.setChoices(selection, labelData, null, hintBg, null, profileIndex);

                panel.widths[selection] = Math.max(panel.widths[selection],
                                                   (hintData != null) ? hintData.getWidth() : 0
                                                  );

                panel.itemIcons[selection] = labelLink;
                panel.secondIcons[selection] = hintData;
            }
            else
            {
                panel.setChoices(selection, labelData, labelImages, hintBg, hintLink, profileIndex);
            }
        }
    }

    public final void setItemLabel(int cell, Painter panel, int selection, String data, Sprite link, Image[] sprites, int dx, int dy, int control)
    {
        if (isItemVisible(cell, selection) == true)
        {
            if ((link != null))
            {
                panel.setSlot(selection, data, null, dx, dy, control);
                panel.itemIcons[selection] = link;
            }
            else
            {
                panel.setSlot(selection, data, sprites, dx, dy, control);
            }
        }
    }

    public static void setPageFrame(Painter panel, int fontSpacing)
    {
        panel.setMode(fontSpacing);
    }

    /**
     * Panels of kind 4 or 5 are measured and centred in the area above the banner; all others take
     * the full screen at 0,0.
     */
    public final void layoutPage(Painter panel)
    {
        int width = Screen.getWidth();
        int height = Screen.getHeight();
        int x = 0, y = 0;

        boolean scrollable =
            (panel.kind == 4 || panel.kind == 5);

        // Dynamically, resize menu if it is scrollable.

        if (scrollable == true)
        {
            // Measuring with unlimited height yields the content's natural size before fitHeight
            // clamps it to h.
            int w = Screen.getWidth();
            int h = Screen.getHeight() - Screen.bannerHeight();
            Painter menu = panel;

            panel.measure(w, Integer.MAX_VALUE, true);

            /* Get scrollable content dimensions and padding. */

            int iw = 0;

            // The width is the larger of the side padding (for non-fixed menus) and minWidth minus
            // (offset minus the largest bearing), found by scanning the third int of every
            // four-int size group. Padded menus add 6.
            if (menu.fixed == false)
            {
                iw = Math.max(0,
                              menu.lead + menu.trail);
            }

            int bearing = 0;

            for (int i = 0; i < menu.count; i++)
            {
                bearing = Math.max(bearing,
                                   menu.sizes[(i << 2) + 2]);
            }

            width = Math.max(iw,
                             menu.minWidth - (menu.offset - bearing));

            if (menu.padded == true)
            {
                width += 6;
            }

            height = panel.fitHeight(width, h);

            // Center menu.

            x = w - width >> 1;
            // Centring: a screen width of 240 with a menu width of 180 gives x = 30.
            y = h - height >> 1;
        }

        panel.setBounds(x, y, width, height);
    }

    /**
     * Returns false for ids 7, 8, 14, 29, 30 and 31, and true for all others.
     */
    public static boolean isActionKey(int key)
    {
        switch (key)
        {
            case 7:
            case 8:
            case 14:
            case 29:
            case 30:
            case 31:
            {
                return false;
            }

            default:
            {
                return true;
            }
        }
    }

    /**
     * Draws a bordered bar of half the screen width on white. For 240 by 320 with bannerHeight 21,
     * the bar is 120 by 12 at (60, 152), and progress 50 fills (120 - 4) * 50 / 100 = 58 pixels
     * inside a 2-pixel margin.
     */
    public final void paintProgress(Graphics graphics, int progress)
    {
        int screen_width = Screen.getWidth();
        int screen_height = Screen.getHeight();
        int bar_width = 0;
        int card_border = 0;
        int bar_height = 0;

        bar_height = Math.max((Screen.getHeight() << 3) / 208, 5);

        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, screen_width, screen_height);

        // The top edge depends on bannerHeight from setActive(true); before that call it is
        // computed with 0.
        card_border = (Screen.getHeight() - bannerHeight >> 1) + 3;

        bar_width = screen_width >> 1;

        int leftX = screen_width - bar_width >> 1;

        int filled_width = (bar_width - 4) * progress / 100;

        graphics.setColor(0x000000);
        graphics.drawRect(leftX, card_border, bar_width - 1, bar_height - 1);

        graphics.setColor(0xcc4000);
        graphics.fillRect(leftX + 2,
                          card_border + 2,
                          filled_width,
                          bar_height - 4);
    }
}
