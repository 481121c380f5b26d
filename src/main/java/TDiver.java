/*
 * Drives the screens of a MIDlet game as a state machine keyed on screenId: the framework calls
 * updateScreen each tick, paint to draw, and onKey and onCommand for input. Input handlers only
 * latch pending flags, and pollSelection or scrollCursor consume them on the next update. Every
 * screen change goes through setScreen, which shows loading screen 1; updateScreen then calls
 * enterScreen once per step, 0 to 5, with a progress bar, before switching to nextScreen. Text
 * screens are built by parsePages from strings with "__" tags and drawn by paintPages, and images
 * come from a static 1024-slot cache filled by getImage. Progress fields are written to the
 * "gamedata" record by saveGame and read back by loadGame in the same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TDiver extends GameMIDlet implements GameCallbacks
{

    /**
     * Sets the starting state: the splash idle at phase -1, no menu request, sound assumed on,
     * screen 0 so the first update starts loading screen 10, and one unlocked level, so only map
     * entries 0 and 1 pass the cursor <= unlockedLevels check. titleImage is loaded once here and
     * later passed along with the back command.
     */
    public TDiver()
    {
        phase = -1;
        phaseDeadline = -1;
        menuState = 0;
        soundOn = true;
        screenId = 0;
        exitPending = false;
        itemUnlocked = false;
        cursorMoved = true;
        pauseRequested = false;
        resumeFlag = false;
        cheatIndex = 0;
        unlockedLevels = 1;
        // setProgress is static and redraws through this reference, so it must be set before any
        // loading step runs.
        instance = this;
        cheatMode = false;
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        titleImage = TableLoader.loadImage(-2147483645);
    }

    /**
     * Phase -1 starts the splash at phase 0, the logo, for 2 s, then phase 1, the language splash,
     * for 5 s. A timeout or tap moves on, and leaving phase 1 returns false to leave the splash.
     */
    protected final boolean updateSplash(int dt, int time)
    {
        boolean stay = true;
        if(phase == -1)
        {
            phaseDeadline = time + 2000;
            phase = 0;
            redrawNeeded = true;
        }
        if(phase == 0)
        {
            // The strict comparison keeps the logo up on the deadline tick itself, and the tap is
            // consumed here so it cannot also skip phase 1.
            if(phaseDeadline < time || tapPending)
            {
                phaseDeadline = time + 5000;
                phase = 1;
                tapPending = false;
            }
            redrawNeeded = true;
        } else
        if(phase == 1)
        {
            // animTick counts elapsed milliseconds only while phase 1 is shown, and is reset to 0
            // when the splash ends.
            animTick += dt;
            if(phaseDeadline < time || tapPending)
            {
                phase = -1;
                stay = false;
                tapPending = false;
                animTick = 0;
            }
            // cheatWarned is static, so this tune starts at most once per run even if the splash
            // is shown again; setting 3 equal to 0 is the same sound-on test that updateSound
            // uses.
            if(!cheatWarned && Storage.getSetting(3) == 0)
            {
                cheatWarned = true;
                playTune(-2147483550, -1);
            }
        }
        return stay;
    }

    /**
     * updateSplash sets redrawNeeded on every phase 0 tick but only once for phase 1, so the logo
     * is repainted each tick while the language image is painted once and later calls draw
     * nothing.
     */
    protected final void paintSplash(Graphics graphics)
    {
        if(redrawNeeded)
        {
            if(phase == 0)
            {
                graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                graphics.drawImage((Image)getImage(-2147483644), GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            } else
            if(phase == 1)
            {
                graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                graphics.drawImage((Image)getImage(getLanguageKey(0)), GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
            redrawNeeded = false;
        }
    }

    /**
     * Starts or resumes play according to Storage.getMenuChoice. Choice 8 clears every progress
     * field, saves that empty state at once and sets menuState 1 so the next showMenu opens menu
     * page 1; resumeFlag stops the following onPause from replacing that with page 2. Any other
     * choice resumes: with setting 9 equal to 1 the current screen only gets its tune and commands
     * back, otherwise loading of screen 10 starts.
     */
    public final void startGame()
    {
        menuState = 0;
        switch(Storage.getMenuChoice())
        {
        default:
            resumeFlag = false;
            if(Storage.getSetting(9) == 1)
            {
                playScreenTune();
                setupCommands();
            } else
            {
                setScreen(10);
            }
            // Menu flags 10 and 11 are always set opposite to each other; this is the pair
            // loadGame sets when saved progress exists.
            Storage.setMenuFlag(10, 0);
            Storage.setMenuFlag(11, 1);
            break;

        case 8:
            resumeFlag = true;
            cheatMode = false;
            slowMotion = false;
            setupCommands();
            unlockedLevels = 1;
            achievements = 0;
            progressFlags = 0;
            bestRecord = null;
            hintMask = 0;
            cheatIndex = 0;
            Storage.setMenuFlag(10, 1);
            Storage.setMenuFlag(11, 0);
            // Clearing setting 9 means a later resume goes through loading screen 10 instead of
            // only restoring the current screen.
            Storage.setSetting(9, 0);
            screenId = 0;
            saveGame();
            menuState = 1;
            break;
        }
    }

    /**
     * Serves a menu request left by startGame, onCommand or onPause: for menuState 1 or 2 it
     * strips all six commands, drops pending input and shows that menu page. menuState returns to
     * 0 in every case, so each request is served once.
     */
    public final void showMenu()
    {
        switch(menuState)
        {
        default:
            break;

        case 2:
            commandBar.remove(okCommand);
            commandBar.remove(nextCommand);
            commandBar.remove(menuCommand);
            commandBar.remove(cancelCommand);
            commandBar.remove(infoCommand);
            commandBar.remove(backCommand);
            clearInput();
            menu.show(2);
            break;

        case 1:
            commandBar.remove(okCommand);
            commandBar.remove(nextCommand);
            commandBar.remove(menuCommand);
            commandBar.remove(cancelCommand);
            commandBar.remove(infoCommand);
            commandBar.remove(backCommand);
            clearInput();
            menu.show(1);
            break;
        }
        menuState = 0;
    }

    /**
     * Draws according to screenId; screen 0 and screens 4, 8, 13 and those without a case draw
     * nothing here.
     */
    public final void paint(Graphics graphics, boolean flag)
    {
        switch(screenId)
        {
        case 0:
            break;

        case 1:
            // Right after setScreen progress is 0, and a step that ends loading early leaves it at
            // 120, so neither value draws the bar.
            if(progress > 0 && progress <= 100)
                paintProgress(graphics);
            // fall through

        case 4:
        case 8:
        default:
            break;

        case 10:
            paintMap(graphics);
            paintPages(graphics);
            break;

        case 9:
            paintPages(graphics);
            break;

        case 14:
            paintBackground(graphics);
            paintPages(graphics);
            break;

        case 15:
            paintBackground(graphics);
            paintAlbumCategory(graphics);
            break;

        case 16:
            paintBackground(graphics);
            paintAlbumKind(graphics);
            break;

        case 13:
            break;

        case 2:
            // Right after the key sequence completes, a black panel inset 20 pixels from each edge
            // shows the three-line message until the next key or back command clears cheatArmed.
            if(cheatMode && cheatArmed)
            {
                graphics.setColor(0);
                graphics.setClip(20, 20, GameMIDlet.screenWidth - 40, GameMIDlet.screenHeight - 40);
                graphics.fillRect(20, 20, GameMIDlet.screenWidth - 40, GameMIDlet.screenHeight - 40);
                graphics.setColor(0xffffff);
                graphics.drawString("Cheat", GameMIDlet.screenWidth >> 1, (GameMIDlet.screenHeight >> 1) - 20, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString("Code", GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString("Enabled", GameMIDlet.screenWidth >> 1, (GameMIDlet.screenHeight >> 1) + 20, Graphics.TOP | Graphics.HCENTER);
            } else
            {
                paintMap(graphics);
            }
            break;

        case 3:
            diveView.render(graphics);
            break;

        case 11:
        case 12:
        case 17:
            diveView.render(graphics);
            paintPages(graphics);
            break;

        case 6:
            if(bestRecord != null)
            {
                diveView.renderReplay(bestRecord, screenWidth >> 1, screenHeight >> 1, graphics);
                // By operator precedence the y value is (screenHeight - bestRecord[10]) >> 1, so
                // with height 320 and bestRecord[10] equal to 100 the image is centred at y 110.
                graphics.drawImage((Image)getImage(-2147483554), screenWidth >> 1, screenHeight - bestRecord[10] >> 1, Graphics.HCENTER | Graphics.VCENTER);
            } else
            {
                paintPages(graphics);
            }
            break;

        case 18:
            paintPages(graphics);
            break;
        }
    }

    /**
     * Order matters: a key while the cheat message shows only dismisses it; on screens 2 and 3
     * every key is then fed to the sequence check; during the splash, or for key code -999, the
     * key only sets tapPending. Only after these is the key mapped to an action.
     */
    public final void onKey(int keyCode, int gameAction)
    {
        if(cheatMode && cheatArmed)
        {
            cheatArmed = false;
            return;
        }
        if(screenId == 2 || screenId == 3)
            checkCheatCode(keyCode);
        if(phase != -1 || keyCode == -999)
        {
            tapPending = true;
            return;
        }
        int action = mapKey(keyCode, gameAction);
        switch(screenId)
        {
        case 0:
        case 2:
        case 4:
        case 5:
        case 6:
        case 7:
        case 9:
        case 10:
        case 11:
        default:
            // Menu and text screens latch only up, down and select; left, right and action 6 are
            // dropped, and the latches wait for pollSelection or scrollCursor.
            if(action == 0)
                upPending = true;
            if(action == 1)
                downPending = true;
            if(action == 5)
                selectPending = true;
            break;

        case 1:
            break;

        case 3:
            // The dive screen gets every mapped action directly, including -1 for keys mapKey does
            // not know.
            diveView.onKeyPressed(action);
            break;
        }
    }

    public final void onKeyReleased(int keyCode, int gameAction)
    {
        int action = mapKey(keyCode, gameAction);
        // Releases go to the dive view on any screen once one exists, so a key held while leaving
        // the dive is still released there.
        if(diveView != null)
            diveView.onKeyReleased(action);
    }

    public final int[][] getScoreTitles()
    {
        return scoreTitles;
    }

    public final String formatValue(int table, int column, int value)
    {
        // Values are shown as plain decimal numbers; the table and column arguments are ignored.
        return "" + value;
    }

    public final void dispatchEvent(int i)
    {
        super.dispatchEvent(i);
    }

    /**
     * time is the running time. swayAngle folds its low 11 bits into a triangle wave over 0..1023,
     * so animations swing back and forth instead of jumping.
     */
    public final void updateScreen(int dt, int time)
    {
        // While the cheat message is up nothing advances, not even animTick or the sway.
        if(cheatArmed)
            return;
        animTick = time;
        // Example: time 1500 masks to 1500 and folds to 547; time 2047 folds to 0 and time 2048
        // masks to 0, so the wave has no jump.
        swayAngle = time & 0x7ff;
        if(swayAngle > 1023)
            swayAngle = 2047 - swayAngle;
        switch(screenId)
        {
        case 0:
            // Screen 0 lasts only until the first update, which starts loading screen 10.
            setScreen(10);
            break;

        case 1:
            // One enterScreen step runs per tick, and progress is set from the step number after
            // the call, giving 0, 20, ..., 100. If enterScreen ends early by setting subStep to 6,
            // progress becomes 120 and the next tick switches to nextScreen.
            if(subStep < 6)
            {
                sound.stop();
                setupCommands();
                enterScreen();
                progress = 20 * subStep;
                subStep++;
            } else
            {
                // screenId takes the target only here, after all steps, so the tune and commands
                // are chosen for the new screen.
                screenId = nextScreen;
                playScreenTune();
                setupCommands();
            }
            break;

        case 10:
            if(scrollCursor())
                setScreen(2);
            break;

        case 2:
            // selectedIndex is overwritten every tick, with -1 when nothing was chosen; once a
            // choice starts loading, this case stops running and the chosen level stays for the
            // dive and result screens.
            selectedIndex = pollSelection();
            // Entries past unlockedLevels react to nothing; entry 0 opens screen 14 only once bit
            // 0 of progressFlags is set, and any other entry starts its briefing on screen 11.
            if(cursor <= unlockedLevels)
                switch(selectedIndex)
                {
                case -1:
                    break;

                default:
                    setScreen(11);
                    break;

                case 0:
                    if((progressFlags & 1) != 0)
                        setScreen(14);
                    break;
                }
            break;

        case 4:
        case 8:
        default:
            break;

        case 3:
            // The dive advances in steps of more than 40 ms: time is collected until it passes 40
            // and capped at 125, so ticks of 30 and 30 give one update of 60, while a 300 ms stall
            // gives a single update of 125 and the rest is dropped.
            pendingDiveTime += dt;
            if(pendingDiveTime > 40)
            {
                if(pendingDiveTime > 125)
                    pendingDiveTime = 125;
                if(!diveView.levelOver)
                {
                    diveView.update(pendingDiveTime);
                    // Bit 1 of progressFlags limits this check to the first time the dive reports
                    // lastResult[0][1] as 1, which shows screen 17 once; until then saveState runs
                    // on every step.
                    if((progressFlags & 2) == 0)
                    {
                        lastResult = diveView.saveState();
                        if(lastResult[0][1] == 1)
                        {
                            progressFlags |= 2;
                            setScreen(17);
                        }
                    }
                } else
                {
                    lastResult = diveView.saveState();
                    // The next level unlocks only when lastResult[0][1] is 1 and the level played
                    // is the newest unlocked one, so replaying an older level unlocks nothing.
                    if(lastResult[0][1] == 1 && selectedIndex == unlockedLevels)
                        unlockedLevels++;
                    // A new replay record replaces bestRecord only when its element 8 is strictly
                    // greater, so a tie keeps the older record.
                    if(lastResult[1] != null && (bestRecord == null || lastResult[1][8] > bestRecord[8]))
                        bestRecord = lastResult[1];
                    setScreen(12);
                }
                pendingDiveTime = 0;
            }
            break;

        case 12:
            // After the result text is read the loader heads for screen 13, whose first step
            // merges the achievement bits and turns toward screen 10.
            if(scrollCursor())
            {
                setProgress(5);
                setScreen(13);
            }
            break;

        case 13:
            if(scrollCursor())
                setScreen(7);
            break;

        case 5:
            if(selectPending)
                setScreen(7);
            break;

        case 6:
            if(selectPending)
                setScreen(7);
            break;

        case 9:
            if(scrollCursor())
                setScreen(10);
            break;

        case 11:
            if(scrollCursor())
                setScreen(3);
            break;

        case 7:
            // Entries 0 to 3 lead to screens 10, 9, 6 and 14; -1 or any other value stays here.
            switch(pollSelection())
            {
            default:
                break;

            case 0:
                setScreen(10);
                break;

            case 1:
                setScreen(9);
                break;

            case 2:
                setScreen(6);
                break;

            case 3:
                setScreen(14);
                break;
            }
            break;

        case 14:
            if(scrollCursor())
                setScreen(15);
            break;

        case 15:
            // albumCategory follows the cursor every tick, so the highlighted category's picture
            // shows before it is chosen; cursorMoved is forced so the kind screen rebuilds its
            // commands on first paint.
            albumCategory = cursor;
            if(pollSelection() != -1)
            {
                cursorMoved = true;
                setScreen(16);
            }
            break;

        case 16:
            // Only moves the cursor; this screen is left through the ok command, so a selection
            // here is discarded.
            pollSelection();
            break;

        case 17:
            if(scrollCursor())
                setScreen(3);
            break;

        case 18:
            scrollCursor();
            break;

        case 20:
            break;

        case 21:
        case 22:
        case 23:
            break;
        }
    }

    /**
     * Back on the result screen first merges the dive's achievement bits. Back while the cheat
     * message shows only dismisses it; otherwise it sets exitPending, so updateSound replays the
     * tune, and menuState 2 for showMenu. Next and cancel act like select, and ok moves between
     * screens by screenId.
     */
    public final void onCommand(Command command)
    {
        if(command == backCommand)
        {
            if(screenId == 12)
                achievements |= lastResult[0][2];
            if(cheatMode && cheatArmed)
            {
                cheatArmed = false;
                return;
            }
            exitPending = true;
            menuState = 2;
        } else
        if(command == nextCommand || command == cancelCommand)
            selectPending = true;
        else
        if(command == okCommand)
        {
            switch(screenId)
            {
            default:
                break;

            case 2:
                menuState = 2;
                playTune(-2147483550, 1);
                break;

            case 16:
                setScreen(15);
                break;

            case 15:
                setScreen(10);
                break;

            case 7:
                setScreen(10);
                break;

            case 20:
                setScreen(16);
                break;

            case 22:
            case 23:
                setScreen(16);
                break;

            case 21:
                setScreen(20);
                break;
            }
        } else
        if(command == infoCommand)
        {
            // Info on screen 18 sets setting 9 and menuState 1 before loading screen 13, so the
            // next startGame only restores the current screen.
            if(screenId == 18)
            {
                menuState = 1;
                Storage.setSetting(9, 1);
                setScreen(13);
            }
        } else
        if(command == menuCommand && screenId == 18)
            setScreen(13);
    }

    /**
     * Animates the ten background fish around the screen centre. When Storage.eventCount changed
     * since the last call, one fish picked from the clock with the multiply-add step is scared;
     * the unsigned shift keeps the value non-negative, so % 2 and % 5 give valid row and column
     * indices. Storage.dirty is set on every call.
     */
    protected final void updateBackground(int dt, int time)
    {
        animTick += dt;
        for(int k = 1; k >= 0; k--)
        {
            for(int l = 4; l >= 0; l--)
                menuFish[k][l].update(dt, 0, 0, null, screenWidth >> 1, screenHeight >> 1);

        }

        if(lastEventCount != Storage.eventCount)
        {
            int i1 = (int)System.currentTimeMillis() * -1644122275 - 1644122275 >>> 10;
            menuFish[i1 % 2][(i1 * -1644122275 - 1644122275 >>> 10) % 5].scare();
        }
        lastEventCount = Storage.eventCount;
        Storage.dirty = true;
    }

    /**
     * Picks one fish kind 0 to 17 from the clock, again kept non-negative by the unsigned shift,
     * and fills two rows of five with it; each fish is given the row array being filled. The final
     * getImage preloads the image paintUnderwater tiles.
     */
    protected final void initBackground()
    {
        int i = (-1644122275 * (int)System.currentTimeMillis() >>> 7) % 18;
        menuFish = new Fish[2][5];
        for(int j = 1; j >= 0; j--)
        {
            for(int k = 4; k >= 0; k--)
            {
                menuFish[j][k] = new Fish(i, menuFish[j], 0, screenWidth * 3, screenHeight);
                menuFish[j][k].spawn(0, 0, 2, screenWidth >> 1, screenHeight >> 1);
            }

        }

        getImage(-2147483619);
    }

    protected final void collectResult()
    {
        if(screenId == 12)
            achievements |= lastResult[0][2];
    }

    /**
     * Draws nothing until initBackground has made the fish. The preloaded image repeats along the
     * bottom edge in steps of its width, and the sparkle count scales with screen area: 240 by 320
     * gives 100 * 76800 >> 16 = 117. Row 1 is drawn before row 0, each fish in two passes, false
     * then true.
     */
    protected final void paintUnderwater(Graphics graphics)
    {
        if(menuFish != null)
        {
            graphics.setColor(0x55bb);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            Image image = (Image)getImage(-2147483619);
            int i = image.getWidth();
            for(int j = 0; j < screenWidth; j += i)
                graphics.drawImage(image, j, screenHeight, Graphics.BOTTOM | Graphics.LEFT);

            graphics.setClip(0, 0, screenWidth, screenHeight);
            paintSparkles(GameMIDlet.screenWidth, GameMIDlet.screenHeight, 0, 0, animTick >> 1, 100 * GameMIDlet.screenWidth * GameMIDlet.screenHeight >> 16, graphics);
            for(int k = 1; k >= 0; k--)
            {
                for(int l = 4; l >= 0; l--)
                {
                    menuFish[k][l].draw(graphics, 0, 0, false);
                    menuFish[k][l].draw(graphics, 0, 0, true);
                }

            }

        }
    }

    protected final void onExit()
    {
        saveGame();
    }

    /**
     * Saves, then requests menu page 2 unless startGame just set resumeFlag; the flag is cleared
     * so it covers one pause only.
     */
    protected final void onPause()
    {
        saveGame();
        if(!resumeFlag)
            menuState = 2;
        resumeFlag = false;
        clearInput();
    }

    /**
     * Does nothing in cheat mode, so saved progress stays untouched while cheats are on. Fields
     * are read in the order saveGame writes them; an exception stops reading and keeps what was
     * read so far. The menu flags then follow unlockedLevels + achievements: a fresh 1 + 0 sets
     * flag 10 and clears 11, anything larger does the opposite.
     */
    protected final void loadGame()
    {
        if(cheatMode)
            return;
        try
        {
            DataInputStream datainputstream = Storage.openInput("gamedata");
            unlockedLevels = datainputstream.readInt();
            achievements = datainputstream.readInt();
            progressFlags = datainputstream.readInt();
            int i = datainputstream.readInt();
            bestRecord = new int[i];
            for(int j = 0; j < i; j++)
                bestRecord[j] = datainputstream.readInt();

            Storage.closeRecord();
        }
        catch(Exception _ex) { }
        if(unlockedLevels + achievements > 1)
        {
            Storage.setMenuFlag(10, 0);
            Storage.setMenuFlag(11, 1);
        } else
        {
            Storage.setMenuFlag(10, 1);
            Storage.setMenuFlag(11, 0);
        }
    }

    /**
     * Every screen change passes through loading screen 1. previousScreen is recorded only when
     * not already loading, so a target changed by enterScreen mid-load still sees the screen the
     * player came from. Going to screen 12 saves at once, and leaving screen 12 saves again
     * through leaveScreen.
     */
    private void setScreen(int i)
    {
        if(screenId != 1)
        {
            previousScreen = screenId;
            screenId = 1;
        }
        nextScreen = i;
        subStep = 0;
        progress = 0;
        leaveScreen();
        if(i == 12)
            saveGame();
    }

    private void leaveScreen()
    {
        switch(previousScreen)
        {
        default:
            break;

        case 12:
            saveGame();
            break;
        }
    }

    /**
     * The six commands are made on the first call, five of them labelled from TableLoader texts.
     * Each call removes all six and adds the set for the current screenId, so on the loading
     * screen the bar is left empty. Screen 16 gets ok when menuState is 0, 1 or 2, the only values
     * this class assigns.
     */
    final void setupCommands()
    {
        if(backCommand == null)
        {
            backCommand = new Command("", Command.BACK, 1);
            okCommand = new Command(TableLoader.getText(10), Command.BACK, 1);
            nextCommand = new Command(TableLoader.getText(7), Command.OK, 1);
            infoCommand = new Command(TableLoader.getText(13), Command.OK, 1);
            menuCommand = new Command(TableLoader.getText(14), Command.BACK, 1);
            cancelCommand = new Command(TableLoader.getText(8), Command.OK, 1);
        }
        commandBar.remove(okCommand);
        commandBar.remove(nextCommand);
        commandBar.remove(menuCommand);
        commandBar.remove(cancelCommand);
        commandBar.remove(infoCommand);
        commandBar.remove(backCommand);
        switch(screenId)
        {
        case 1:
            break;

        case 2:
        case 7:
        case 15:
            commandBar.add(nextCommand, null);
            commandBar.add(okCommand, null);
            break;

        case 5:
        case 6:
            commandBar.add(cancelCommand, null);
            break;

        case 16:
            if(menuState == 1 || menuState == 2 || menuState == 0)
                commandBar.add(okCommand, null);
            break;

        case 4:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 17:
        case 19:
        default:
            // Screens without their own set get the back command, passed together with titleImage.
            commandBar.add(backCommand, titleImage);
            break;

        case 18:
            commandBar.add(infoCommand, null);
            commandBar.add(menuCommand, null);
            break;

        case 20:
            commandBar.add(nextCommand, null);
            commandBar.add(okCommand, null);
            break;

        case 21:
            commandBar.add(cancelCommand, null);
            break;

        case 22:
            commandBar.add(cancelCommand, null);
            break;

        case 23:
            commandBar.add(cancelCommand, null);
            break;
        }
    }

    /**
     * Stops the current tune and picks one by screen: the map screens share one, the dive screens
     * choose by selectedIndex (below 4, 4 to 6, 7 and up), the text and album screens share
     * another, and the rest use the same key the splash plays.
     */
    final void playScreenTune()
    {
        sound.stop();
        int i = -2147483550;
        switch(screenId)
        {
        case 2:
        case 10:
            i = -2147483547;
            break;

        case 3:
        case 11:
        case 12:
        case 17:
            if(selectedIndex < 4)
            {
                i = -2147483548;
                break;
            }
            if(selectedIndex < 7)
            {
                i = -2147483545;
                break;
            }
            i = -2147483549;
            break;

        case 5:
        case 6:
        case 7:
        case 9:
        case 14:
        case 15:
        case 16:
            i = -2147483546;
            break;

        default:
            break;
        }
        playTune(i, -1);
    }

    /**
     * Counts the set bits among all 32 achievement bits; fewer than 3 give 0 and each two past the
     * third add one, so 10 bits give 3 and 27 bits give 12, the value enterScreen checks for.
     */
    private int countStars()
    {
        int i = 0;
        for(int j = 0; j < 32; j++)
            if((achievements & 1 << j) != 0)
                i++;

        if(i > 2)
            return (i - 3) / 2;
        else
            return 0;
    }

    /**
     * Runs one loading step for nextScreen, with subStep 0 to 5. Cases spread their preloading
     * over the steps; setting subStep to 6 ends loading after this step, and calling setScreen
     * restarts the steps toward another target. Pending input is cleared after every step, so keys
     * pressed while loading do not act on the next screen.
     */
    private void enterScreen()
    {
label0:
        switch(nextScreen)
        {
        case 2:
            setupMap();
            subStep = 6;
            break;

        case 3:
            subStep = 6;
            break;

        case 5:
            subStep = 6;
            break;

        case 6:
            // With a saved record, step 2 builds the replay view from bestRecord[9] and steps 2 to
            // 5 load it; steps 0 and 1 leave through label0 and skip loadPhase. Without a record
            // only text 128 is shown.
            if(bestRecord != null)
            {
                switch(subStep)
                {
                case 2:
                    diveView = new RandomSource();
                    diveView.configure(bestRecord[9], 3);
                    break;

                case 3:
                case 4:
                case 5:
                    break;

                default:
                    break label0;
                }
                diveView.loadPhase(subStep);
            } else
            {
                parsePages(TableLoader.getText(128));
            }
            break;

        case 7:
            // Loading screen 7 turns into loading screen 10 at its first step.
            setScreen(10);
            break;

        case 9:
            // The text is built at step 2: 117 when arriving from screen 7, else 116, or 137 when
            // countStars is 12 and not from screen 7; the star count selects which text from 104
            // on is inserted.
            if(subStep == 2)
            {
                int i;
                if(previousScreen == 7)
                    i = 117;
                else
                    i = 116;
                if(countStars() == 12 && previousScreen != 7)
                    i = 137;
                parsePages(TableLoader.formatText(i, new String[] {
                    TableLoader.getText(104 + countStars() - 1)
                }));
            }
            break;

        case 10:
            // Step 2 prepares the map items, step 3 picks hints and may queue a page, and step 4
            // preloads the map images.
            switch(subStep)
            {
            case 2:
                setupMap();
                break;

            case 3:
                // hintMask is rebuilt on every visit, and hints are drawn only once more than two
                // levels are unlocked.
                hintMask = 0;
                if(unlockedLevels > 2)
                {
                    // The seed mixes progress with animTick >> 19; each of two rounds advances it
                    // with the multiply-add step and takes a start level 1 to 9 from bits 20 and
                    // up. The walk accepts the first level neither finished nor hinted, but marks
                    // it only if below unlockedLevels, so a round can add nothing. Example:
                    // unlockedLevels 4, level 2 finished, start 2: the walk moves on to 3 and
                    // hints it.
                    int j = -1644122275 + unlockedLevels + achievements + (animTick >> 19);
                    for(int k = 0; k < 2; k++)
                    {
                        int l = ((j = j * -1644122275 - 1644122275) >>> 20) % 9 + 1;
                        int i1 = 0;
                        while(i1 < 9)
                        {
                            // skip levels already finished or already hinted
                            if((achievements & 1 << 17 + l) != 0 || (hintMask & 1 << l) != 0)
                            {
                                if(++l > 9)
                                    l = 1;
                                i1++;
                                continue;
                            }
                            if(l < unlockedLevels)
                                hintMask |= 1 << l;
                            break;
                        }
                    }

                }
                // At most one page is queued per visit, in this order: text 99 while bit 0 is
                // clear and fewer than two levels are unlocked, then text 100 once after hints
                // first appear, then text 137 once when countStars reaches 12; bits 2 and 3 of
                // progressFlags record the last two.
                if((progressFlags & 1) == 0 && unlockedLevels < 2)
                {
                    parsePages(TableLoader.getText(99));
                    break;
                }
                if(hintMask != 0 && (progressFlags & 4) == 0)
                {
                    parsePages(TableLoader.getText(100));
                    progressFlags |= 4;
                    break;
                }
                if((progressFlags & 8) == 0 && countStars() == 12)
                {
                    parsePages(TableLoader.getText(137));
                    progressFlags |= 8;
                    break;
                }
                // With no page queued, loading restarts toward map screen 2, so screen 10 appears
                // only with one of the pages above.
                setScreen(2);
                break;

            case 4:
                getImage(-2147483563);
                getImage(-2147483562);
                getImage(-2147483561);
                break;

            default:
                break;
            }
            break;

        case 11:
            // Step 2 creates a dive view and picks stageKind and briefing text: 0 for the newest
            // level with text 42 + level - 1, 1 for a hinted level with 63 + level - 1, 3 for a
            // finished level and 2 otherwise, both of these with text 118. Level 3 as the newest
            // gives text 44. Steps 2 to 5 then load the view.
            switch(subStep)
            {
            case 2:
                diveView = new RandomSource();
                int j1 = 118;
                if(unlockedLevels == selectedIndex)
                {
                    stageKind = 0;
                    j1 = 42 + selectedIndex - 1;
                } else
                if((hintMask & 1 << selectedIndex) != 0)
                {
                    stageKind = 1;
                    j1 = 63 + selectedIndex - 1;
                } else
                if((achievements & 1 << 17 + selectedIndex) != 0)
                    stageKind = 3;
                else
                    stageKind = 2;
                diveView.configure(selectedIndex, stageKind);
                parsePages(TableLoader.getText(j1));
                break;

            case 3:
            case 4:
            case 5:
                break;

            default:
                break label0;
            }
            diveView.loadPhase(subStep);
            break;

        case 12:
            {
                // bestRank starts at 1000, so the table 1 line is added only when that table was
                // submitted to and returned a rank below 6. Table 0 gets lastResult[0][0]; table 1
                // gets element 8 of the replay record, the element that also decides bestRecord.
                // Nothing is submitted in cheat mode.
                bestRank = 1000;
                if(!cheatMode)
                    scoreRank = scores.submit(0, new int[] {
                        lastResult[0][0]
                    }, null);
                StringBuffer stringbuffer = new StringBuffer();
                if(lastResult[1] != null)
                {
                    if(!cheatMode)
                        bestRank = scores.submit(1, new int[] {
                            lastResult[1][8]
                        }, null);
                    // Stage kinds 0 and 1 add an outcome line: text 51 + level - 1 when
                    // lastResult[0][1] is 1, else text 62.
                    if(stageKind == 0 || stageKind == 1)
                    {
                        int k1;
                        if(lastResult[0][1] == 1)
                            k1 = 51 + selectedIndex - 1;
                        else
                            k1 = 62;
                        stringbuffer.append(TableLoader.getText(k1));
                    }
                    stringbuffer.append(TableLoader.formatText(60, new String[] {
                        "" + lastResult[0][0]
                    }));
                    if(scoreRank < 6)
                        stringbuffer.append(TableLoader.getText(135));
                    stringbuffer.append(TableLoader.getText(119));
                } else
                {
                    // Without a replay record only text 61 is used, and bestRank stays 1000.
                    stringbuffer.append(TableLoader.getText(61));
                }
                if(bestRank < 6)
                    stringbuffer.append(TableLoader.getText(136));
                parsePages(stringbuffer.toString());
                // The result text is complete in one step, so loading ends here.
                subStep = 6;
                break;
            }

        case 13:
            // Merges the dive's achievement bits and sets bit 0 of progressFlags, which opens map
            // entry 0, then loading turns toward screen 10.
            achievements |= lastResult[0][2];
            progressFlags |= 1;
            setScreen(10);
            break;

        case 14:
            // Step 1 counts all 32 achievement bits into text 101, and setupMenuItems(1) preloads
            // the tiled background.
            if(subStep == 1)
            {
                int l1 = 0;
                for(int i2 = 0; i2 < 32; i2++)
                    if((achievements & 1 << i2) != 0)
                        l1++;

                parsePages(TableLoader.formatText(101, new String[] {
                    "" + l1
                }));
                setupMenuItems(subStep);
            }
            break;

        case 15:
            // Arriving from screen 14 the images are already loaded, so the three category items
            // are built at once and loading ends; otherwise steps 1, 3 and 4 preload and build
            // them in turn.
            if(previousScreen == 14)
            {
                setupMenuItems(4);
                subStep = 6;
                break;
            }
            setupMenuItems(subStep);
            break;

        case 16:
            // Steps 1 to 3 preload through setupMenuItems, and step 4 builds the nine item labels.
            setupAlbumKinds(subStep);
            break;

        case 17:
            parsePages(TableLoader.getText(134));
            subStep = 6;
            break;

        default:
            break;
        }
        clearInput();
    }

    /**
     * Strips the commands so none show while loading. The bar is 3/4 of the screen wide and
     * centred; its image holds three equal slices: the first is drawn as the left end, the third
     * fills the track, and the second is drawn over it up to the filled width. Example: width 240
     * gives a 180 pixel bar at x 30, and progress 60 fills 108 pixels.
     */
    private void paintProgress(Graphics graphics)
    {
        commandBar.remove(okCommand);
        commandBar.remove(nextCommand);
        commandBar.remove(menuCommand);
        commandBar.remove(cancelCommand);
        commandBar.remove(infoCommand);
        commandBar.remove(backCommand);
        graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        graphics.setColor(0x2573de);
        graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        int i = GameMIDlet.screenWidth * 3 >> 2;
        int j = GameMIDlet.screenWidth - i >> 1;
        int k = progress * i / 100;
        if(progressBarImage == null)
            progressBarImage = (Image)getImage(0x80000000);
        Image image = progressBarImage;
        int l = image.getWidth() / 3;
        int i1 = GameMIDlet.screenHeight >> 1;
        // Each tile is clipped to one slice width and to the bar, and the image is shifted left by
        // two or one slice widths to expose the third or the second slice.
        for(int j1 = 0; j1 < i; j1 += l)
        {
            graphics.setClip(j + j1, 0, l, screenHeight);
            graphics.clipRect(j, 0, i, screenHeight);
            if(j1 == 0)
            {
                graphics.drawImage(image, j + j1, i1, Graphics.VCENTER | Graphics.LEFT);
            } else
            {
                graphics.drawImage(image, j + j1 - l * 2, i1, Graphics.VCENTER | Graphics.LEFT);
                if(j1 < k)
                {
                    graphics.clipRect(j, 0, k, screenHeight);
                    graphics.drawImage(image, j + j1 - l, i1, Graphics.VCENTER | Graphics.LEFT);
                }
            }
        }

    }

    /**
     * Estimates the length of (i, j) without a square root as the larger magnitude plus half the
     * smaller: (3, 4) gives 4 + 1 = 5, and (10, 10) gives 15 against a true 14.1.
     */
    public static final int approxDistance(int i, int j)
    {
        int k = Math.abs(i);
        int l = Math.abs(j);
        return Math.max(k, l) + (Math.min(k, l) >> 1);
    }

    /**
     * Steps 1 and 3 only preload images; step 4 resets the cursor to the top and builds the three
     * category labels from texts 120 to 122.
     */
    private final void setupMenuItems(int i)
    {
        switch(i)
        {
        case 1:
            getImage(-2147483556);
            break;

        case 3:
            getImage(-2147483646);
            break;

        default:
            break;

        case 2:
            break;

        case 4:
            cursor = 0;
            menuItems = (new String[] {
                TableLoader.getText(120), TableLoader.getText(121), TableLoader.getText(122)
            });
            menuTop = 0;
            break;
        }
    }

    /**
     * Picks the category image by albumCategory, 0 and other values using the default. It is
     * centred in a box from 1/15 to 14/15 of the width and from 1/10 of the height down to five
     * lines above the bottom, and the button is centred between that box's bottom and the
     * screen's. Example: 240 by 320 with 16 pixel lines centres the image at (120, 136) and the
     * button at y 280.
     */
    private final void paintAlbumCategory(Graphics graphics)
    {
        int j;
        switch(albumCategory)
        {
        case 1:
            j = -2147483552;
            break;

        case 2:
            j = -2147483551;
            break;

        default:
            j = -2147483553;
            break;
        }
        int i = font.getHeight();
        int k = screenWidth / 15;
        int l = screenWidth * 14 / 15;
        int i1 = screenHeight / 10;
        int j1 = screenHeight - i * 5 + 0;
        Image image = (Image)getImage(j);
        graphics.drawImage(image, k + l - image.getWidth() >> 1, i1 + j1 - image.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
        paintButton(screenWidth >> 1, screenHeight + j1 >> 1, graphics);
    }

    /**
     * Step 4 lists the nine items of the current category: each array value is an achievement bit
     * and also picks label text 72 + bit. Each unlocked item raises progress by 2 and loads its
     * frames through paintFishIcon with no graphics, unless menuState is 2. These arrays must stay
     * equal to those in paintAlbumKind, or labels and pictures will not match.
     */
    private final void setupAlbumKinds(int i)
    {
        switch(i)
        {
        default:
            break;

        case 1:
        case 2:
        case 3:
            setupMenuItems(i);
            break;

        case 4:
            cursor = 0;
            menuItems = new String[9];
            menuTop = 0;
            getImage(-2147483558);
            int ai1[];
            switch(albumCategory)
            {
            case 1:
                ai1 = (new int[] {
                    10, 8, 11, 4, 9, 5, 21, 22, 23
                });
                break;

            case 2:
                ai1 = (new int[] {
                    16, 6, 17, 14, 7, 15, 24, 25, 26
                });
                break;

            default:
                ai1 = (new int[] {
                    0, 2, 1, 12, 3, 13, 18, 19, 20
                });
                break;
            }
            for(int j = 0; j < 9; j++)
            {
                menuItems[j] = TableLoader.getText(72 + ai1[j]);
                if((achievements & 1 << ai1[j]) != 0)
                {
                    setProgress(progress + 2);
                    if(menuState != 2)
                        paintFishIcon(ai1[j], 0, 0, null);
                }
            }

            break;
        }
    }

    /**
     * Draws the selected item's picture in the box paintAlbumCategory uses: the fish when its bit
     * is set, otherwise a placeholder, and records which in itemUnlocked. Commands are rebuilt
     * only after pollSelection reported a move.
     */
    private final void paintAlbumKind(Graphics graphics)
    {
        paintAlbumCategory(graphics);
        int i = screenWidth / 15;
        int j = screenWidth * 14 / 15;
        int k = screenHeight / 10;
        int l = screenHeight - font.getHeight() * 5 + 0;
        int ai[];
        switch(albumCategory)
        {
        case 1:
            ai = (new int[] {
                10, 8, 11, 4, 9, 5, 21, 22, 23
            });
            break;

        case 2:
            ai = (new int[] {
                16, 6, 17, 14, 7, 15, 24, 25, 26
            });
            break;

        default:
            ai = (new int[] {
                0, 2, 1, 12, 3, 13, 18, 19, 20
            });
            break;
        }
        if(cursor < 9)
        {
            int i1 = i + j >> 1;
            int j1 = k + l >> 1;
            if((achievements & 1 << ai[cursor]) != 0)
            {
                paintFishIcon(ai[cursor], i1, j1, graphics);
                itemUnlocked = true;
            } else
            {
                Image image = (Image)getImage(-2147483558);
                graphics.drawImage(image, i1 - image.getWidth() / 2, j1 - image.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                itemUnlocked = false;
            }
            if(cursorMoved)
                setupCommands();
        }
    }

    /**
     * Tiles the image from the top-left corner until the screen is covered; the last row and
     * column may run past the edges.
     */
    private final void paintBackground(Graphics graphics)
    {
        Image image = (Image)getImage(-2147483556);
        for(int i = 0; i < screenHeight; i += image.getHeight())
        {
            for(int j = 0; j < screenWidth; j += image.getWidth())
                graphics.drawImage(image, j, i, Graphics.TOP | Graphics.LEFT);

        }

        if(screenId != 13 && screenId != 7)
            return;
    }

    /**
     * Points come in ten pairs given as percentages of the map image width, used for both x and y,
     * so a 200 pixel image puts pair 3 (32, 34) at (64, 68). Pair 0 is entry 0; pairs 1 to
     * unlockedLevels get a flag whose state is 1 for the newest level, 3 when hinted, 2 when
     * finished and 0 otherwise, the same states the page tags use.
     */
    private final void paintMap(Graphics graphics)
    {
        graphics.setColor(0x23882);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        Image image = (Image)getImage(-2147483564);
        int i = image.getWidth();
        int ai[] = {
            16, 22, 17, 31, 37, 24, 32, 34, 30, 58, 
            45, 50, 36, 73, 66, 66, 87, 51, 94, 25
        };
        graphics.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
        if(screenId == 2)
        {
            for(int j = 0; j < ai.length; j += 2)
            {
                int k = ai[j] * i / 100;
                int l = ai[j + 1] * i / 100;
                if(j > 0 && j <= unlockedLevels << 1)
                {
                    int i1;
                    if(j >> 1 == unlockedLevels)
                        i1 = 1;
                    else
                    if((hintMask & 1 << (j >> 1)) != 0)
                        i1 = 3;
                    else
                    if((achievements & 1 << 17 + (j >> 1)) != 0)
                        i1 = 2;
                    else
                        i1 = 0;
                    paintBuoyFlag(k, l, i1, graphics);
                    // paintBuoyFlag narrows the clip, so it is reset before the next point.
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
                // The cursor marker bobs above its point: swayAngle * height >> 11 lifts it by up
                // to half its height.
                if(cursor == j >> 1)
                {
                    Image image1 = (Image)getImage(-2147483561);
                    int k1 = image1.getHeight();
                    graphics.drawImage(image1, k - (image1.getWidth() >> 1), (l - k1) - (k1 >> 1) - (swayAngle * k1 >> 11), Graphics.TOP | Graphics.LEFT);
                }
            }

            paintButton(screenWidth >> 1, screenHeight - font.getHeight() * 2 + 0, graphics);
        }
    }

    /**
     * Builds the ten map labels from texts 32 to 41. The cursor starts on the newest unlocked
     * level; once more than nine are unlocked it starts on the first hinted level, or 0 if none.
     * Example: unlockedLevels 10 with bit 4 of hintMask set puts it on 4. The cap at 9 keeps the
     * cursor inside the ten labels.
     */
    private final void setupMap()
    {
        menuItems = (new String[] {
            TableLoader.getText(32), TableLoader.getText(33), TableLoader.getText(34), TableLoader.getText(35), TableLoader.getText(36), TableLoader.getText(37), TableLoader.getText(38), TableLoader.getText(39), 
            TableLoader.getText(40), TableLoader.getText(41)
        });
        menuTop = 0;
        if(unlockedLevels > 9)
        {
            cursor = 0;
            for(int i = 1; i <= 9; i++)
            {
                if((hintMask & 1 << i) == 0)
                    continue;
                cursor = i;
                break;
            }

        } else
        {
            cursor = unlockedLevels;
        }
        if(cursor > 9)
            cursor = 9;
        getImage(-2147483646);
        getImage(-2147483564);
    }

    /**
     * Draws the selected label in a bar 7/8 of the screen wide and one line plus 4 pixels tall,
     * centred on (i, j + 1). The arrow image holds three rows: the first shows above the bar when
     * the cursor can move up, the second below it when it can move down, both bobbing by up to a
     * quarter row with swayAngle.
     */
    public final void paintButton(int i, int j, Graphics graphics)
    {
        j++;
        int k = font.getHeight();
        int l = k + 4 + 0;
        int i1 = screenWidth * 7 >> 3;
        Image image = (Image)getImage(-2147483646);
        int j1 = image.getHeight() / 3;
        int k1 = image.getWidth();
        int l1 = j1 + (k / 2 + (swayAngle * j1 >> 12));
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int i2;
        int j2;
        // Entry 0 counts as locked until bit 0 of progressFlags is set, matching the check in
        // updateScreen.
        if(screenId == 2 && (cursor > unlockedLevels || (progressFlags & 1) == 0 && cursor == 0))
        {
            i2 = 0x555555;
            j2 = 0x999999;
        } else
        {
            i2 = 0x7c8194;
            j2 = 0xa8e2e0;
        }
        graphics.setColor(i2);
        graphics.fillRect(i - i1 / 2, j - l / 2, i1, l);
        graphics.setColor(j2);
        graphics.drawRect(i - i1 / 2, j - l / 2, i1, l);
        graphics.setColor(0xfefefe);
        drawScrollingText(menuItems[cursor], i, j + 0, i1 - 2, graphics);
        int i3 = i - (k1 >> 1);
        if(cursor > menuTop)
        {
            graphics.setClip(i3, j - l1, k1, j1);
            graphics.drawImage(image, i3, j - l1, Graphics.TOP | Graphics.LEFT);
        }
        if(cursor < menuItems.length - 1)
        {
            int k2 = l1 - (j1 - 2);
            graphics.setClip(i3, j + k2, k1, j1);
            graphics.drawImage(image, i3, (j + k2) - j1, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Finds a key's cache slot by open addressing: a multiply-add sequence seeded with the key
     * gives slots from bits 20 to 29, and probing stops at an empty slot or one already holding
     * the key. The key is written to imageKeys even when the slot is empty, so a lookup claims
     * that slot's key.
     */
    static final int hashKey(int i)
    {
        int j = 0;
        int k = i;
        do
        {
            k = k * -1644122275 - 1644122275;
            j = k >> 20 & 0x3ff;
        } while(imageCache[j] != null && imageKeys[j] != i);
        imageKeys[j] = i;
        return j;
    }

    /**
     * Returns the cached object for a key, loading it on first use. Only the low 16 bits choose
     * how: values 106 to 140 are frame sets that load every frame and offset pair at once, two
     * variants below 124 and one from 124 on; other keys are built from their raw bytes. A frame
     * set returns whatever sits in the slot found for the requested key, and a failed variant is
     * skipped silently.
     */
    public static final Object getImage(int i)
    {
        int j = i;
        i &= 0xffff;
        if(imageCache == null)
        {
            imageCache = new Object[1024];
            imageKeys = new int[1024];
        }
        Object aobj[] = imageCache;
        int k = hashKey(j);
        if(aobj[k] == null)
            if(i >= 106 && i <= 140)
            {
                // packed frames: each PNG is rebuilt from its stored chunks
                int l = i >= 124 ? 1 : 2;
                for(int i1 = 0; i1 < l; i1++)
                {
                    // The palette bytes for variant i1 come from the entry after this key and are
                    // shared by all nine frames.
                    byte abyte0[] = buildPngBytes(j + 1, i1);
                    try
                    {
                        DataInputStream datainputstream = TableLoader.openStream(j);
                        for(int j1 = 0; j1 < 9; j1++)
                        {
                            // Frame j1 of variant i1 is cached under j + 1111*j1 + 69096*i1, and
                            // its two-value offset is cached under that key plus 3141591.
                            // paintFishIcon relies on these exact strides.
                            int k2 = j + 1111 * j1 + 69096 * i1;
                            int l1 = k2 + 3141591;
                            int ai[] = {
                                datainputstream.readShort(), datainputstream.readShort()
                            };
                            int i2 = datainputstream.readByte();
                            int j2 = datainputstream.readShort();
                            int k3 = datainputstream.readShort();
                            int j3 = datainputstream.readInt();
                            // The header chunk body is i2 bytes: width and height fill only the
                            // low two bytes of their fields, followed by fixed bit-depth and
                            // colour-type bytes, and the stored CRC closes it.
                            byte abyte2[] = new byte[i2 + 8];
                            abyte2[0] = 73;
                            abyte2[1] = 72;
                            abyte2[2] = 68;
                            abyte2[3] = 82;
                            abyte2[6] = (byte)(j2 >> 8 & 0xff);
                            abyte2[7] = (byte)(j2 & 0xff);
                            abyte2[10] = (byte)(k3 >> 8 & 0xff);
                            abyte2[11] = (byte)(k3 & 0xff);
                            abyte2[12] = 8;
                            abyte2[13] = 3;
                            abyte2[i2 + 4] = (byte)(j3 >> 24 & 0xff);
                            abyte2[i2 + 5] = (byte)(j3 >> 16 & 0xff);
                            abyte2[i2 + 6] = (byte)(j3 >> 8 & 0xff);
                            abyte2[i2 + 7] = (byte)(j3 & 0xff);
                            int i4 = datainputstream.readShort();
                            // The buffer holds the header chunk, the palette bytes and the data;
                            // the 44 fixed bytes are the signature plus the length, type and CRC
                            // fields of the header, data and end chunks.
                            byte abyte3[] = new byte[i2 + abyte0.length + i4 + 44];
                            abyte3[0] = -119;
                            abyte3[1] = 80;
                            abyte3[2] = 78;
                            abyte3[3] = 71;
                            abyte3[4] = 13;
                            abyte3[5] = 10;
                            abyte3[6] = 26;
                            abyte3[7] = 10;
                            abyte3[8] = (byte)(i2 >> 24 & 0xff);
                            abyte3[9] = (byte)(i2 >> 16 & 0xff);
                            abyte3[10] = (byte)(i2 >> 8 & 0xff);
                            abyte3[11] = (byte)(i2 & 0xff);
                            System.arraycopy(abyte2, 0, abyte3, 12, i2 + 8);
                            int l2 = 12 + (i2 + 8);
                            System.arraycopy(abyte0, 0, abyte3, l2, abyte0.length);
                            int k1 = l2 + abyte0.length;
                            abyte3[k1++] = (byte)(i4 >> 24 & 0xff);
                            abyte3[k1++] = (byte)(i4 >> 16 & 0xff);
                            abyte3[k1++] = (byte)(i4 >> 8 & 0xff);
                            abyte3[k1++] = (byte)(i4 & 0xff);
                            abyte3[k1++] = 73;
                            abyte3[k1++] = 68;
                            abyte3[k1++] = 65;
                            abyte3[k1++] = 84;
                            // The data is read together with its CRC; the end chunk's length is
                            // left as the buffer's zero bytes.
                            datainputstream.read(abyte3, k1, i4 + 4);
                            k1 += i4 + 4;
                            k1 += 4;
                            abyte3[k1++] = 73;
                            abyte3[k1++] = 69;
                            abyte3[k1++] = 78;
                            abyte3[k1++] = 68;
                            abyte3[k1++] = -82;
                            abyte3[k1++] = 66;
                            abyte3[k1++] = 96;
                            abyte3[k1++] = -126;
                            Image image = Image.createImage(abyte3, 0, abyte3.length);
                            // Each frame and its offset pair get their own slots, so paintFishIcon
                            // can fetch them by key later.
                            aobj[hashKey(k2)] = image;
                            aobj[hashKey(l1)] = ai;
                            imageLoadCount++;
                        }

                        datainputstream.close();
                    }
                    catch(Exception _ex) { }
                }

                TableLoader.release();
                return aobj[k];
            } else
            {
                byte abyte1[] = TableLoader.loadBytes(j);
                aobj[k] = Image.createImage(abyte1, 0, abyte1.length);
                TableLoader.release();
            }
        return aobj[k];
    }

    /**
     * Draws s centred on (i, j) in a one-line clip k pixels wide. Text that fits is drawn still;
     * wider text swings over its overflow plus four widths of "w", about 10 pixels a second for an
     * 8 pixel "w". Example: text 300, box 200, "w" 8: the range is 132, so the text moves 66
     * pixels either side of centre, 16 past each end of the overflow.
     */
    public final void drawScrollingText(String s, int i, int j, int k, Graphics graphics)
    {
        graphics.setFont(font);
        int l = font.stringWidth("w");
        int i1 = font.getHeight();
        int j1 = font.stringWidth(s);
        j -= i1 >> 1;
        graphics.setClip(i - (k >> 1), j, k, i1);
        i -= j1 >> 1;
        int k1;
        if((k1 = j1 - k) < 0)
        {
            graphics.drawString(s, i, j, Graphics.TOP | Graphics.LEFT);
            return;
        }
        k1 += l << 2;
        int l1;
        if((l1 = (animTick * l >>> 8) / 3 % (k1 << 1)) > k1)
            l1 = k1 * 2 - l1;
        graphics.drawString(s, i + (l1 - (k1 >> 1)), j, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Number keys 2, 8, 4, 6, 5 and 0 map to actions 0, 1, 2, 3, 5 and 6 and are checked first.
     * Direction game actions give 0 to 3 only when the key code isn't -999, while FIRE gives 5 for
     * any code; anything else gives -1.
     */
    private int mapKey(int keyCode, int gameAction)
    {
        int action = -1;
        if(keyCode == Canvas.KEY_NUM2)
            action = 0;
        else
        if(keyCode == Canvas.KEY_NUM8)
            action = 1;
        else
        if(keyCode == Canvas.KEY_NUM4)
            action = 2;
        else
        if(keyCode == Canvas.KEY_NUM6)
            action = 3;
        else
        if(keyCode == Canvas.KEY_NUM5)
            action = 5;
        else
        if(keyCode == Canvas.KEY_NUM0)
            action = 6;
        else
        if(gameAction == Canvas.UP && keyCode != -999)
            action = 0;
        else
        if(gameAction == Canvas.DOWN && keyCode != -999)
            action = 1;
        else
        if(gameAction == Canvas.LEFT && keyCode != -999)
            action = 2;
        else
        if(gameAction == Canvas.RIGHT && keyCode != -999)
            action = 3;
        else
        if(gameAction == Canvas.FIRE)
            action = 5;
        return action;
    }

    private void clearInput()
    {
        upPending = false;
        downPending = false;
        selectPending = false;
        if(diveView != null)
            diveView.releaseAllKeys();
    }

    /**
     * Moves the cursor one entry per call, up taking priority over down, and keeps it between
     * menuTop and the last item; cursorMoved is set on any up or down press, even at an edge.
     * Returns the cursor on select, else -1, and clears the latches in both cases so one press
     * acts once.
     */
    private final int pollSelection()
    {
        if(upPending)
        {
            if(cursor > menuTop)
                cursor--;
            cursorMoved = true;
        } else
        if(downPending)
        {
            if(cursor < menuItems.length - 1)
                cursor++;
            cursorMoved = true;
        } else
        {
            cursorMoved = false;
        }
        if(selectPending)
        {
            clearInput();
            return cursor;
        } else
        {
            clearInput();
            return -1;
        }
    }

    /**
     * Sizes the text box from the frame image and the arrow image: in landscape it sits right of
     * the frame image, in portrait below it and no taller than wide. The string is then cut at
     * each tag; a part's text is wrapped into pageLines and its tag sets pageKinds for the same
     * part, the object drawn after that text. Kinds 1 to 99 are fish, 100 a page break, 101 a
     * replay and 102 to 106 fixed pictures.
     */
    public final void parsePages(String s)
    {
        Image image = (Image)getImage(-2147483557);
        Image image1 = (Image)getImage(-2147483646);
        if(screenHeight <= screenWidth)
        {
            margin = screenWidth / 15;
            pageWidth = screenWidth - image.getWidth() + 0;
            pageHeight = screenHeight - image.getHeight() / 2 + 0;
            textWidth = pageWidth - margin - image1.getHeight() / 6 + 0;
            textHeight = pageHeight - margin - image1.getHeight() / 6 + 0;
            centerX = image.getWidth() + (pageWidth - margin >> 1) + 0;
            centerY = image.getHeight() / 2 + (pageHeight - margin >> 1) + 0;
        } else
        {
            margin = screenWidth / 15;
            pageWidth = screenWidth - image.getWidth() / 2 + 0;
            pageHeight = screenHeight - (image.getHeight() * 4) / 5 + 0;
            if(pageHeight > pageWidth)
                pageHeight = pageWidth;
            textWidth = pageWidth - margin - image1.getHeight() / 6 + 0;
            textHeight = pageHeight - margin - image1.getHeight() / 6 + 0;
            centerX = image.getWidth() / 2 + (pageWidth - margin >> 1) + 0;
            centerY = image.getHeight() + (pageHeight - margin >> 1) + 0;
        }
        // every "__" marker is a 9 character tag that starts a new page part
        int i = 0;
        // The tag count sizes the arrays; one more part follows the last tag, and its kind stays
        // 0, meaning no object.
        for(int j = 0; (j = s.indexOf("__", j)) >= 0; j += 9)
            i++;

        pageKinds = new int[i + 1];
        pageLines = new String[i + 1][];
        int k = 0;
        int k1;
        int l1;
        for(int j1 = 0; k < pageLines.length && j1 < s.length(); j1 = l1 + k1, k++)
        {
            // k1 is how many characters to skip past the tag: 9 by default, or 6, 11 or 13 for
            // some kinds. Example: "Hi__NEWPAGEThere" gives part 0 "Hi" with kind 100 and part 1
            // "There" with kind 0.
            k1 = 9;
            int i2 = j1;
            if((l1 = s.indexOf("__", j1)) < 0)
            {
                l1 = s.length();
            } else
            {
                String s1 = s.substring(l1, l1 + 9);
                // Names are found after the leading underscores, hence the test for a position
                // above 0; BUOYFLA and FLAGFLA are tested before BUOY and FLAG because the shorter
                // names would match them too.
                if(s1.indexOf("NEWPAGE") > 0)
                    pageKinds[k] = 100;
                else
                if(s1.indexOf("BESTPHO") > 0)
                {
                    pageKinds[k] = 101;
                    k1 = 11;
                } else
                if(s1.indexOf("ICONMIS") > 0)
                {
                    pageKinds[k] = 102;
                    k1 = 13;
                    getImage(-2147483571);
                } else
                if(s1.indexOf("BUOYFLA") > 0)
                {
                    pageKinds[k] = 104;
                    k1 = 11;
                    getImage(-2147483562);
                } else
                if(s1.indexOf("BUOY") > 0)
                {
                    pageKinds[k] = 103;
                    k1 = 6;
                    getImage(-2147483562);
                } else
                if(s1.indexOf("FLAGFLA") > 0)
                {
                    pageKinds[k] = 106;
                    k1 = 11;
                    getImage(-2147483562);
                } else
                if(s1.indexOf("FLAG") > 0)
                {
                    pageKinds[k] = 105;
                    k1 = 6;
                    getImage(-2147483562);
                } else
                if(s1.indexOf("FISH") > 0)
                {
                    // A fish tag carries a two-digit number at characters 7 and 8; the kind stores
                    // it plus 1 so that 0 keeps meaning no object.
                    int j2 = Integer.parseInt(s1.substring(7, 9));
                    pageKinds[k] = j2 + 1;
                    paintFishIcon(j2 + 1, 0, 0, null);
                }
            }
            // A tag at the very start of a part leaves its pageLines entry null, so only the
            // object is drawn.
            if(i2 != l1)
                pageLines[k] = TextWrapper.wrap(s.substring(i2, l1), textWidth, font);
        }

        // The cursor is the first visible line, so a new text is shown from its top.
        cursor = 0;
    }

    /**
     * When pauseRequested is set, waits 2 seconds and clears it before starting the tune.
     */
    private void playTune(int i, int j)
    {
        if(pauseRequested)
        {
            try
            {
                Thread.sleep(2000L);
            }
            catch(Exception _ex) { }
            pauseRequested = false;
        }
        sound.play(i, j);
    }

    /**
     * Items above 17 use image group i - 9 with variant 0; items up to 17 use group i >> 1 with
     * variant i & 1, so item 5 is group 2, variant 1 and item 20 is group 11. Frames 1 and 0 are
     * drawn at their stored offsets, frame 1 first. Returns the larger of the base key's height
     * and frame 1's; with null graphics it only loads and measures.
     */
    public final int paintFishIcon(int i, int j, int k, Graphics graphics)
    {
        byte byte0 = 0;
        if(i > 17)
        {
            i -= 9;
        } else
        {
            byte0 = (byte)(i & 1);
            i >>= 1;
        }
        int l = (i << 1) - 2147483542;
        Image image = (Image)getImage(l);
        int i1 = image.getHeight();
        Image image1 = (Image)getImage(l + 1111 + 69096 * byte0);
        if(image1.getHeight() > i1)
            i1 = image1.getHeight();
        if(graphics == null)
            return i1;
        int ai[] = (int[])getImage(l + 1111 + 69096 * byte0 + 3141591);
        graphics.drawImage(image1, j + ai[0], k + ai[1], Graphics.TOP | Graphics.LEFT);
        Image image2 = (Image)getImage(l + 0 + 69096 * byte0);
        int ai1[] = (int[])getImage(l + 0 + 69096 * byte0 + 3141591);
        graphics.drawImage(image2, j + ai1[0], k + ai1[1], Graphics.TOP | Graphics.LEFT);
        return i1;
    }

    /**
     * Draws the rounded box and the visible window of the parts. k counts lines across all parts;
     * those from cursor to cursor + l - 1 are drawn, l being how many fit. An object takes as many
     * lines as its height needs, rounded up, and is drawn centred in them when any of those lines
     * falls in the window. The total becomes pageLineCount, which scrollCursor uses to find the
     * end.
     */
    public final void paintPages(Graphics graphics)
    {
        graphics.setFont(font);
        int j = font.getHeight();
        int k = 0;
        int i = cursor;
        int l = textHeight / j;
        int i1 = i + l;
        graphics.setColor(0x7c8194);
        graphics.fillRoundRect(centerX - (pageWidth >> 1), centerY - (pageHeight >> 1), pageWidth, pageHeight, margin, margin);
        graphics.setColor(0xa8e2e0);
        graphics.drawRoundRect(centerX - (pageWidth >> 1), centerY - (pageHeight >> 1), pageWidth, pageHeight, margin, margin);
        for(int j1 = 0; j1 < pageLines.length; j1++)
        {
            graphics.setClip(centerX - (textWidth >> 1), centerY - (textHeight >> 1), textWidth, textHeight);
            String as[] = pageLines[j1];
            graphics.setColor(0xfefefe);
            if(as != null)
            {
                for(int k1 = 0; k1 < as.length; k1++)
                    if(as[k1] != null)
                    {
                        if(k >= i && k < i1)
                            graphics.drawString(as[k1], centerX - (textWidth >> 1), (centerY - (textHeight >> 1)) + (k - i) * j, Graphics.TOP | Graphics.LEFT);
                        k++;
                    }

            }
            int l1;
            // Kinds 1 to 99 are fish; a 40 pixel fish with 16 pixel lines takes 3 lines and is
            // centred 24 pixels into them.
            if((l1 = pageKinds[j1]) > 0 && l1 < 100)
            {
                int i2 = paintFishIcon(l1 - 1, 0, 0, null);
                int j2 = (i2 + j - 1) / j;
                int k2 = j2 * j >> 1;
                int l2 = centerX;
                int i3 = (centerY - (textHeight >> 1)) + (k - i) * j + k2;
                if(i < k + j2 && i1 > k)
                    paintFishIcon(l1 - 1, l2, i3, graphics);
                k += j2;
                continue;
            }
            switch(l1)
            {
            default:
                break;

            case 100:
                if(k % l > 0)
                    k += l - k % l;
                break;

            case 101:
                // The replay takes the lines needed for the height in element 10 of the record.
                if(lastResult[1] != null)
                {
                    int j3 = lastResult[1][10];
                    int k3 = (j3 + j - 1) / j;
                    int l3 = k3 * j >> 1;
                    if(i < k + k3 && i1 > k)
                        diveView.renderReplay(lastResult[1], centerX, (centerY - (textHeight >> 1)) + (k - i) * j + l3 + 0, graphics);
                    k += k3;
                }
                break;

            case 102:
                {
                    Image image = (Image)getImage(-2147483571);
                    int i4 = image.getHeight();
                    int j4 = (i4 + j - 1) / j;
                    int k4 = j4 * j - i4 >> 1;
                    if(i < k + j4 && i1 > k)
                        graphics.drawImage(image, centerX - (image.getWidth() >> 1), (centerY - (textHeight >> 1)) + (k - i) * j + k4, Graphics.TOP | Graphics.LEFT);
                    k += j4;
                    break;
                }

            case 103:
            case 104:
            case 105:
            case 106:
                {
                    Image image1 = (Image)getImage(-2147483562);
                    int l4 = image1.getHeight();
                    int i5 = (l4 + j - 1) / j;
                    int j5 = i5 * j >> 1;
                    // Kind minus 103 gives states 0 to 3, the same flag states as on the map.
                    if(i < k + i5 && i1 > k)
                        paintBuoyFlag(centerX, (centerY - (textHeight >> 1)) + (k - i) * j + j5 + j / 2, l1 - 103, graphics);
                    k += i5;
                    break;
                }
            }
        }

        pageLineCount = k;
        Image image2 = (Image)getImage(-2147483646);
        int k5 = image2.getHeight() / 3;
        int l5 = image2.getWidth();
        int i6 = k5 + (swayAngle * k5 >> 12);
        int j6 = centerX - (l5 >> 1);
        int k6 = centerY - (textHeight >> 1);
        // The first row of the arrow image marks more text above and the second row more below;
        // once the end is visible the third row shows instead, except on screen 18.
        if(cursor != 0)
        {
            graphics.setClip(j6, k6 - i6, l5, k5);
            graphics.drawImage(image2, j6, k6 - i6, Graphics.TOP | Graphics.LEFT);
        }
        int l6 = k6 + (textHeight - k5);
        if(cursor + l < pageLineCount)
        {
            graphics.setClip(j6, l6 + i6, l5, k5);
            graphics.drawImage(image2, j6, (l6 + i6) - k5, Graphics.TOP | Graphics.LEFT);
        } else
        if(screenId != 18)
        {
            graphics.setClip(j6, l6 + k5, l5, k5);
            graphics.drawImage(image2, j6, l6 - k5, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage((Image)getImage(-2147483557), iconX + 1 + 0, iconY + 1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a two-layer marker standing on (i, j); both images are strips of frames one fifth of
     * the first image's width, clipped to one frame. State 1 runs the first strip through frames 0
     * to 4 with swayAngle (1023 * 5 >> 10 = 4); state 3 runs the second strip the same way, state
     * 2 shows its frame 0 and other states its frame 5. clipRect narrows the current clip, so
     * callers reset it.
     */
    final void paintBuoyFlag(int i, int j, int k, Graphics graphics)
    {
        Image image = (Image)getImage(-2147483563);
        int l = image.getHeight();
        int i1 = image.getWidth() / 5;
        int j1;
        if(k == 1)
            j1 = swayAngle * 5 >> 10;
        else
            j1 = 0;
        graphics.clipRect(i - (i1 >> 1), j - l, i1, l);
        graphics.drawImage(image, (i - (i1 >> 1)) - j1 * i1, j - l, Graphics.TOP | Graphics.LEFT);
        Image image1 = (Image)getImage(-2147483562);
        int k1;
        if(k == 3)
            k1 = swayAngle * 5 >> 10;
        else
        if(k == 2)
            k1 = 0;
        else
            k1 = 5;
        graphics.drawImage(image1, (i - (i1 >> 1)) - k1 * i1, j - l, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Scrolls the text one line per call. Down or select advance the cursor; pressing either when
     * cursor plus the visible lines already reaches pageLineCount returns true, meaning the text
     * is done. Example: 25 lines, 10 visible, cursor 15: the next down returns true. The latches
     * are cleared on every path.
     */
    public final boolean scrollCursor()
    {
        int i = textHeight / font.getHeight();
        if(upPending && cursor > 0)
            cursor--;
        if(downPending || selectPending)
            if(cursor + i >= pageLineCount)
            {
                clearInput();
                return true;
            } else
            {
                cursor++;
            }
        clearInput();
        return false;
    }

    /**
     * Draws j1 sparkles as a function of time i1 from a fixed seed, so nothing is stored between
     * frames. Each gets a speed 8 to 15 and a phase; its y counts the phase down over 1024 steps
     * of the height, so sparkles rise and wrap, and its column is rehashed at each wrap. A
     * sideways wobble of about i/32 each way is interpolated between hashed values every 128
     * steps; k and l shift the field.
     */
    public static final void paintSparkles(int i, int j, int k, int l, int i1, 
            int j1, Graphics graphics)
    {
        int k1 = -1644122275;
        graphics.setColor(0xb0b0fe);
        int l1 = 1023 * k / i;
        int i2 = 1023 * l / j;
        for(int j2 = 0; j2 < j1; j2++)
        {
            int i3 = ((k1 = (k1 + 1) * -1644122275) >> 24 & 7) + 8;
            int k2 = (i1 * i3 >> 8) + (k1 >> 8);
            int l2 = (-k2 - i2 & 0x3ff) * j >> 10;
            int j3 = i * ((k1 * (k2 >> 10) >> 16) - l1 & 0x3ff) >> 10;
            int k3 = k2 << 3 & 0x3ff;
            int l3 = k2 >> 7;
            int i4 = l3 + 1;
            int j4 = l3 + (-1644122275 + i3);
            int k4 = i4 + (-1644122275 + i3);
            int l4 = j4 * -1644122275 & 0x3ff;
            int i5 = k4 * -1644122275 & 0x3ff;
            int j5 = j3 + ((i >> 5) - ((((i5 - l4) * k3 >> 10) + l4) * i >> 14));
            // Sparkles whose bits 4 and 5 of k2 + k1 are zero are drawn as small crosses, the rest
            // as single pixels.
            switch(k2 + k1 >> 4 & 3)
            {
            case 0:
                graphics.drawLine(j5 - 1, l2, j5 + 1, l2);
                graphics.drawLine(j5, l2 - 1, j5, l2 + 1);
                break;

            default:
                graphics.drawLine(j5, l2, j5, l2);
                break;
            }
        }

    }

    /**
     * Builds the palette bytes for entry j of resource i. Earlier entries are skipped: each is a
     * flag byte, a count n and 2n + 4 bytes, plus, when the flag is 1, a second count and that
     * many bytes plus 4. The chosen entry becomes a palette chunk and, when its flag is 1, a
     * second chunk copied as stored. Returns null on any exception.
     */
    public static final byte[] buildPngBytes(int i, int j)
    {
        try
        {
            byte abyte0[] = null;
            DataInputStream datainputstream = TableLoader.openStream(i);
            int k = 0;
            for(int l = 0; l < j; l++)
            {
                byte byte1 = datainputstream.readByte();
                datainputstream.skip((datainputstream.read() << 1) + 4);
                if(byte1 == 1)
                    datainputstream.skip(datainputstream.read() + 4);
            }

            int i1 = 2;
            byte byte0 = datainputstream.readByte();
            int j1 = datainputstream.read() * 3;
            byte abyte1[] = new byte[j1 + 12];
            // Writing starts at index 2, so the two high bytes of the length stay zero; 255
            // colours need 765 bytes, which fits in the low two.
            abyte1[i1++] = (byte)(j1 >> 8 & 0xff);
            abyte1[i1++] = (byte)(j1 & 0xff);
            abyte1[i1++] = 80;
            abyte1[i1++] = 76;
            abyte1[i1++] = 84;
            abyte1[i1++] = 69;
            // palette entries are stored as RGB565
            for(int k1 = 0; k1 < j1; k1 += 3)
            {
                short word0 = datainputstream.readShort();
                // Channels are shifted up with zero low bits: 0xF800 gives 248, 0, 0 and 0xFFFF
                // gives 248, 252, 248.
                abyte1[i1++] = (byte)((word0 >> 11 & 0x1f) << 3);
                abyte1[i1++] = (byte)((word0 >> 5 & 0x3f) << 2);
                abyte1[i1++] = (byte)((word0 & 0x1f) << 3);
            }

            int l1 = datainputstream.readInt();
            abyte1[i1++] = (byte)(l1 >> 24 & 0xff);
            abyte1[i1++] = (byte)(l1 >> 16 & 0xff);
            abyte1[i1++] = (byte)(l1 >> 8 & 0xff);
            abyte1[i1] = (byte)(l1 & 0xff);
            if(byte0 == 1)
            {
                k = datainputstream.read();
                abyte0 = new byte[k + 12];
                abyte0[3] = (byte)k;
                abyte0[4] = 116;
                abyte0[5] = 82;
                abyte0[6] = 78;
                abyte0[7] = 83;
                datainputstream.read(abyte0, 8, k + 4);
            }
            datainputstream.close();
            j1 += 12;
            byte abyte2[];
            if(byte0 == 1)
            {
                k += 12;
                abyte2 = new byte[j1 + k];
                System.arraycopy(abyte0, 0, abyte2, j1, k);
            } else
            {
                abyte2 = new byte[j1];
            }
            System.arraycopy(abyte1, 0, abyte2, 0, j1);
            return abyte2;
        }
        catch(Exception _ex)
        {
            return null;
        }
    }

    /**
     * Writes the fields in the order loadGame reads them; cheat mode writes nothing, and any
     * exception is ignored.
     */
    protected final void saveGame()
    {
        if(cheatMode)
        {
            return;
        } else
        {
            try
            {
                DataOutputStream dataoutputstream = Storage.openOutput("gamedata");
                dataoutputstream.writeInt(unlockedLevels);
                dataoutputstream.writeInt(achievements);
                dataoutputstream.writeInt(progressFlags);
                if(bestRecord != null)
                {
                    dataoutputstream.writeInt(bestRecord.length);
                    for(int i = 0; i < bestRecord.length; i++)
                        dataoutputstream.writeInt(bestRecord[i]);

                }
                Storage.closeRecord();
            }
            catch(Exception _ex) { }
            return;
        }
    }

    protected final void loadSplash()
    {
        getImage(getLanguageKey(0));
    }

    /**
     * Clears the cache slot of the language key read with argument 1, so that image is loaded
     * again on next use.
     */
    protected final void releaseSplash()
    {
        imageCache[hashKey(getLanguageKey(1))] = null;
    }

    /**
     * Setting 3 equal to 0 means sound on; the tune restarts when sound has just been turned on or
     * when a back command set exitPending.
     */
    protected final void updateSound()
    {
        boolean flag = soundOn;
        soundOn = Storage.getSetting(3) == 0;
        sound.setEnabled(soundOn);
        if(!flag && soundOn || exitPending)
        {
            exitPending = false;
            playTune(-2147483550, -1);
        }
    }

    /**
     * Also redraws through instance, so a loading step shows its progress at once.
     */
    public static final void setProgress(int i)
    {
        progress = i;
        instance.redraw();
    }

    /**
     * On the map screen outside cheat mode, keys are matched against cheatKeys in order; a wrong
     * key resets the match and is not tried as a new start, so 9, 9, 2, 8, 3, 7 fails and only 9,
     * 2, 8, 3, 7 in a row succeeds. In cheat mode, key 0 on the map opens all ten entries, and
     * keys 1 and 3 on the dive screen turn slowMotion on and off.
     */
    public final void checkCheatCode(int i)
    {
        if(screenId == 2 && !cheatMode)
        {
            if(i != cheatKeys[cheatIndex])
            {
                cheatIndex = 0;
                return;
            }
            cheatIndex++;
            if(cheatIndex == cheatKeys.length)
            {
                cheatMode = true;
                cheatArmed = true;
                return;
            }
        } else
        if(cheatMode)
        {
            if(screenId == 2 && i == Canvas.KEY_NUM0)
                unlockedLevels = 10;
            if(screenId == 3)
            {
                if(i == Canvas.KEY_NUM1)
                {
                    slowMotion = true;
                    return;
                }
                if(i == Canvas.KEY_NUM3)
                    slowMotion = false;
            }
        }
    }

    /**
     * Finds the selected language code in languageCodes and returns column 0 or 1 of its row, or
     * -1 when nothing matches. Column 1 is read from the table only while languageKeyReads is
     * below 2; later calls return the cached value even if the language setting changed.
     */
    public static final int getLanguageKey(int i)
    {
        int j = -1;
        languageList = TableLoader.getLanguages();
        languageCode = languageList[Storage.getSetting(2)];
        for(int k = 0; k < languageCodes.length; k++)
            if(languageCode.equals(languageCodes[k]))
                switch(i)
                {
                case 0:
                    j = languageImageKeys[k][0];
                    break;

                case 1:
                    if(languageKeyReads < 2)
                    {
                        cachedLanguageKey = languageImageKeys[k][1];
                        languageKeyReads++;
                    }
                    j = cachedLanguageKey;
                    break;

                default:
                    j = -1;
                    break;
                }

        return j;
    }

    /**
     * Returned by getScoreTitles, one row for each of the two score tables the result screen
     * submits to.
     */
    static final int scoreTitles[][] = {
        {
            3, 4
        }, {
            5, 6
        }
    };
    /**
     * -1 when no splash runs; 0 and 1 are the two splash phases.
     */
    private int phase;
    private int phaseDeadline;
    private boolean tapPending;
    private boolean upPending;
    private boolean downPending;
    private boolean selectPending;
    private boolean redrawNeeded;
    /**
     * 0 means no request; 1 and 2 name the menu page showMenu opens.
     */
    private int menuState;
    private Command backCommand;
    private Command okCommand;
    private Command nextCommand;
    private Command infoCommand;
    private Command menuCommand;
    private Command cancelCommand;
    private Image titleImage;
    private boolean soundOn;
    /**
     * Best replay record, kept across sessions; element 8 decides which record is kept, 9
     * configures the replay view and 10 is its drawn height.
     */
    private int bestRecord[];
    /**
     * Current screen; 1 is the loading screen every change passes through.
     */
    private int screenId;
    private int nextScreen;
    /**
     * Loading step, 0 to 5 while running; 6 or more ends loading.
     */
    private int subStep;
    /**
     * Milliseconds collected toward the next dive update.
     */
    private int pendingDiveTime;
    private RandomSource diveView;
    private int selectedIndex;
    /**
     * Highest selectable map entry, raised by one per newest level finished and set to 10 by a
     * cheat key.
     */
    private int unlockedLevels;
    /**
     * 1024 slots shared by all images and frame offset pairs, indexed through hashKey; imageKeys
     * holds each slot's key.
     */
    static Object imageCache[] = null;
    static int imageKeys[] = null;
    /**
     * Triangle wave 0 to 1023 from the tick time, used to bob arrows and animate flags.
     */
    private int swayAngle;
    static Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * Shared by menus and text: a menu's selected item, or the first visible line of a text.
     */
    private int cursor;
    private String menuItems[];
    /**
     * Loading progress in percent; paint draws only values 1 to 100.
     */
    public static int progress;
    static TDiver instance;
    /**
     * Album category 0 to 2, taken from the cursor on screen 15.
     */
    static int albumCategory;
    private int previousScreen;
    /**
     * Last state from saveState: [0][0] goes to score table 0, [0][1] equal to 1 unlocks the next
     * level, [0][2] holds achievement bits, and row 1 is a replay record or null.
     */
    int lastResult[][];
    private String pageLines[][];
    private int pageLineCount;
    private int iconX;
    private int iconY;
    private int margin;
    private int pageWidth;
    private int pageHeight;
    private int textWidth;
    private int textHeight;
    private int centerX;
    private int centerY;
    private int pageKinds[];
    /**
     * Bits 1 to 9 mark the levels hinted on this visit of the map.
     */
    private int hintMask;
    /**
     * Bit 0 is set after the first result, bit 1 once the mid-dive page was shown, bit 2 once the
     * hint page was shown and bit 3 once the full-album page was shown.
     */
    private int progressFlags;
    private int animTick;
    /**
     * 0 for the newest level, 1 hinted, 3 finished, 2 otherwise; passed to the dive view.
     */
    private int stageKind;
    /**
     * Bits 0 to 26 are album items, and bit 17 + level also marks that map level as finished.
     */
    private int achievements;
    int lastEventCount;
    static int imageLoadCount;
    private Fish menuFish[][];
    private int scoreRank;
    private int bestRank;
    private Image progressBarImage;
    private boolean exitPending;
    private boolean itemUnlocked;
    private boolean cursorMoved;
    private boolean pauseRequested;
    private boolean resumeFlag;
    /**
     * Static, so the splash tune starts at most once per run.
     */
    private static boolean cheatWarned = false;
    static int menuTop;
    private static final int cheatKeys[] = {
        Canvas.KEY_NUM9, Canvas.KEY_NUM2, Canvas.KEY_NUM8, Canvas.KEY_NUM3, Canvas.KEY_NUM7
    };
    public static boolean cheatMode;
    public static boolean slowMotion;
    private boolean cheatArmed;
    private int cheatIndex;
    /**
     * Rows line up with languageImageKeys: column 0 is the splash image key, column 1 the key
     * releaseSplash clears.
     */
    static final String languageCodes[] = {
        "en", "fr", "de", "it", "es", "pt", "el"
    };
    static final int languageImageKeys[][] = {
        {
            0x80000012, 0x80000011
        }, {
            0x80000010, 0x8000000f
        }, {
            0x8000000e, 0x8000000d
        }, {
            0x8000000c, 0x8000000b
        }, {
            0x8000000a, 0x80000009
        }, {
            0x80000008, 0x80000007
        }, {
            0x80000006, 0x80000005
        }
    };
    private static String languageCode = null;
    private static String languageList[] = null;
    public static int languageKeyReads;
    public static int cachedLanguageKey;

}
