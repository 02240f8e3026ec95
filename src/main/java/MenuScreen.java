/*
 * Runs the game's front end: a music prompt, an animated title sequence, the main menu, help and
 * about pages, scrolling intro text, a sound settings panel and a random page viewer. handleKey,
 * paint and update all switch on the shared GameScreen.screenState, so opening a page only sets
 * that state plus the fields its drawer reads. Inside the main menu state, stat moves 1, 2, 3, 5,
 * 4 as update advances the fire, letterbox, title slide and fade animations, and menu keys act
 * only at stat 4. The static scrollLines is shared by every text page and is wrapped again
 * whenever it is set to null. The menu is left through canvas.state, canvas.quit or
 * platformRequest.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class MenuScreen implements Screen {
   GameCanvas canvas;
   /**
    * Raw text for the scroll drawers; drawCreditsScroll clears it when its scroll ends.
    */
   String textPool = null;
   int titleHeight = 14;
   int baseY;
   /**
    * Parallel arrays read by openPageViewer with one shared random index: an image path, a string
    * later passed to platformRequest, and text to wrap; the other two must be at least as long as
    * frameCache.
    */
   static String[] frameCache = null;
   static String[] nameCache = null;
   static String[] nameTextCache = null;
   Image photoImage = null;
   String spiritName = "";
   /**
    * Y of the first quote line in the page viewer; it drops one pixel per update and restarts at
    * the canvas height.
    */
   int quoteScrollY = 0;
   String[] quotes = null;
   static MenuScreen instance = null;
   Image bgImage = null;
   Animation titleAni = null;
   Animation bigFireAni = null;
   Image menuTextImage = null;
   Image arrowImage = null;
   Image manImage;
   Image womanImage;
   Image headSmall = null;
   Image headLarge = null;
   int ht = 0;
   int pos = 0;
   int posX = 0;
   int posY = 0;
   int tick = 0;
   int step = 0;
   boolean paused = false;
   /**
    * Tick counter that wraps to 0 after 1000; drawTextPage uses gameTimer / 6 % 2 to bob its
    * arrows by one pixel.
    */
   static int gameTimer = 0;
   int centerY = 0;
   int titleY = 0;
   /**
    * Main menu animation phase: 1 fire, 2 letterbox, 3 title slide, 5 fade to the menu, 4 menu
    * ready for input.
    */
   int stat = 0;
   /**
    * Selected main menu item, 0 to itemCount - 1, wrapping both ways.
    */
   int menuIndex = 0;
   /**
    * Wrapped lines of the text page being shown; null makes the next draw wrap again and reset
    * scrollIndex to 0.
    */
   static String[] scrollLines = null;
   static int scrollIndex;
   /**
    * Serves two uses: the character select choice (0 or 1) and, in the scroll drawers, the
    * countdown of the opening wipe.
    */
   int cursor;
   /**
    * Y of the first scroll line; the -9999 set by handleSplashKey fails the drawing test and
    * passes the end test.
    */
   int scrollY;
   /**
    * Row in the sound settings panel: 0 is the music toggle, 1 is return.
    */
   static int settingsIndex;
   int introTick = 0;
   int count = 0;
   int itemCount = 6;
   /**
    * screenState to restore when a help or about page is closed.
    */
   static int helpReturnState;
   int titleFrame = 0;
   /**
    * Height of the open band in the letterbox phase; barSpeed, its growth per tick, itself rises
    * by 20 each tick.
    */
   int barSize = 0;
   int barSpeed = 20;
   /**
    * Set while barSize is between 320 and 2000, which makes drawMenu jitter the background image.
    */
   boolean drawFlash = false;
   int arrowOffset = 0;
   int lineThickness = 0;
   /**
    * Current fire animation frame, derived from fireTick by updateFireIntro.
    */
   int fireFrame = 0;
   int fireTick = 0;

   public MenuScreen(GameCanvas canvas) {
      this.canvas = canvas;
      // Adds a seventh menu entry, index 6, which opens GameCanvas.upgradeUrl.
      if(GameCanvas.upgradeEnabled) {
         this.itemCount = 7;
      }

   }

   /**
    * The canvas argument is used only when no instance exists; release clears instance so the next
    * call builds a fresh screen.
    */
   public static MenuScreen getInstance(GameCanvas canvas) {
      if(instance == null) {
         instance = new MenuScreen(canvas);
      }

      return instance;
   }

   public void onEnter() {
   }

   public void onExit() {
   }

   /**
    * Puts the menu on the first item and stat 1 so the title sequence plays again, loads its
    * images and animations, and starts track 1 or stops audio according to GameScreen.play.
    */
   void loadAssets() {
      this.menuIndex = 0;
      this.stat = 1;
      this.centerY = this.canvas.getHeight() / 2;
      this.titleAni = new Animation("/mainmenu/title.ani");
      this.menuTextImage = DrawUtil.loadImage(this.menuTextImage, "/mainmenu/menutext.png");
      this.bigFireAni = new Animation("/mainmenu/bigfire.ani");
      this.bgImage = DrawUtil.loadImage(this.bgImage, "/mainmenu/bg.png");
      this.arrowImage = DrawUtil.loadImage(this.arrowImage, "/mainmenu/ar.png");
      this.introTick = 0;
      if(GameScreen.play) {
         GameScreen.audioPlayer.playTrack(1);
      } else {
         GameScreen.audioPlayer.stopPlayback();
      }

   }

   /**
    * Keys for the help and about pages: the group with 53 closes back to helpReturnState, while
    * the -2/56 and -1/50 groups move scrollIndex one line with wraparound; other codes are
    * ignored.
    */
   static void scrollTextKey(int key) {
      switch(key) {
      case -7:
      case -6:
      case -5:
      case 53:
         // Clearing both makes the next opened page wrap its own text.
         GameScreen.pageText = null;
         scrollLines = null;
         GameScreen.screenState = helpReturnState;
         break;
      case -2:
      case 56:
         if(scrollLines != null) {
            // Past the last line the index returns to 0, e.g. with 12 lines index 11 becomes 0.
            scrollIndex = scrollIndex - -1;
            if(scrollIndex > scrollLines.length - 1) {
               scrollIndex = 0;
            }
         }
         break;
      case -1:
      case 50:
         if(scrollLines != null) {
            scrollIndex = scrollIndex - 1;
            if(scrollIndex < 0) {
               scrollIndex = scrollLines.length - 1;
            }
         }
      }

   }

   /**
    * Character select keys: the group with 53 turns music on, returns the canvas to state 0 and
    * drops the four images openCharacterSelect loaded; the two move groups toggle cursor between 0
    * and 1.
    */
   void handleSelectKey(int key) {
      switch(key) {
      case -7:
      case -6:
      case -5:
      case 53:
         GameScreen.musicOn = true;
         this.canvas.state = 0;
         this.manImage = null;
         this.headSmall = null;
         this.womanImage = null;
         this.headLarge = null;
         break;
      case -4:
      case -2:
      case 54:
      case 56:
         ++this.cursor;
         if(this.cursor > 1) {
            this.cursor = 0;
         }
         break;
      case -3:
      case -1:
      case 50:
      case 52:
         --this.cursor;
         if(this.cursor < 0) {
            this.cursor = 1;
         }
      }

   }

   /**
    * Acts only while GameScreen.canShowChoice() allows: -7 returns to lastState and clears the
    * dialog, while the group with 53 records answeredYes and sends the canvas to state 0 when a
    * visible dialog confirms.
    */
   void handleMessageKey(int key) {
      if(GameScreen.canShowChoice()) {
         switch(key) {
         case -7:
            GameScreen.screenState = GameScreen.lastState;
            // Reset the shared dialog state
            new Dialog();
            Dialog.visible = false;
            new Dialog();
            Dialog.text = null;
            new Dialog();
            Dialog.confirmed = false;
            new Dialog();
            Dialog.waiting = false;
            new Dialog();
            Dialog.selected = -1;
            break;
         case -6:
         case -5:
         case 53:
            GameScreen.screenState = GameScreen.lastState;
            GameScreen.answeredYes = true;
            new Dialog();
            // && stops at false, so confirm() runs only while the dialog is visible.
            if(Dialog.visible && (new Dialog()).confirm()) {
               this.canvas.state = 0;
               this.manImage = null;
               this.headSmall = null;
               this.womanImage = null;
               this.headLarge = null;
            }
         }
      }

   }

   /**
    * Routes each key to the handler for the current screenState; states with no case ignore keys.
    */
   public void handleKey(int key) {
      switch(GameScreen.screenState) {
      case 0:
         this.handleAgreeKey(key);
         break;
      case 8:
         this.handleMessageKey(key);
         break;
      case 21:
         this.handleMainMenuKey(key);
         break;
      case 42:
         this.handleSelectKey(key);
         break;
      case 77:
      case 81:
      case 82:
         this.handleSplashKey(key);
         break;
      case 78:
      case 79:
         scrollTextKey(key);
         break;
      case 80:
         handleSettingsKey(key);
         break;
      case 93:
         this.handlePageKey(key);
      }

   }

   /**
    * Skips the intro or credits scroll: the next drawn frame fails the > -900 draw test and ends
    * the scroll. If pressed during the wipe, drawCreditsScroll replaces this value with the canvas
    * height when it wraps its text, while drawIntroScroll keeps it.
    */
   void handleSplashKey(int key) {
      switch(key) {
      case -7:
      case -6:
      case -5:
      case 53:
         this.scrollY = -9999;
      }

   }

   /**
    * The canvas moves to state 10 and refreshes before loadGameData, and the cast requires
    * canvas.screen to be a GameScreen at that point.
    */
   void exitToGame() {
      this.canvas.state = 10;
      this.canvas.refresh();
      ((GameScreen)this.canvas.screen).loadGameData();
   }

   /**
    * Before the intro finishes (stat not 4), any key calls startMenuState, which reloads assets
    * and jumps to the ready menu; the key itself is not used.
    */
   void handleMainMenuKey(int key) {
      if(this.stat != 4) {
         this.startMenuState();
      } else {
         switch(key) {
         case -6:
         case -5:
         case 53:
            switch(this.menuIndex) {
            case 0:
               this.openIntro(this.canvas);
               this.hasSaveData();
               GameScreen.storyFlags = 0;
               break;
            case 1:
               // Continue runs only when the save store holds records; otherwise the key does
               // nothing.
               if(this.hasSaveData()) {
                  this.exitToGame();
               }
               break;
            case 2:
               openSettings(GameScreen.screenState);
               break;
            case 3:
               this.openAbout(this.canvas);
               break;
            case 4:
               openHelp(this.canvas);
               break;
            case 5:
               // Releases the animation in GameCanvas.ani2 first; with page data loaded the page
               // viewer opens, otherwise the application quits.
               Animation.release(GameCanvas.ani2);
               GameCanvas.ani2 = null;
               if(frameCache != null && frameCache.length > 0) {
                  this.openPageViewer();
               } else {
                  this.canvas.quit();
               }
               break;
            case 6:
               // A failed platform request is ignored and the menu stays as it was.
               try {
                  this.canvas.midlet.platformRequest(GameCanvas.upgradeUrl);
               } catch (ConnectionNotFoundException e) {
                  ;
               }
            }
            break;
         case -4:
         case -2:
         case 54:
         case 56:
            // Wraps both ways, e.g. with 6 items index 5 goes to 0 and index 0 goes back to 5.
            ++this.menuIndex;
            if(this.menuIndex >= this.itemCount) {
               this.menuIndex = 0;
            }
            break;
         case -3:
         case -1:
         case 50:
         case 52:
            --this.menuIndex;
            if(this.menuIndex < 0) {
               this.menuIndex = this.itemCount - 1;
            }
         }
      }

   }

   /**
    * Opens the store named saveName + "Game" with create set, so a missing store is created empty;
    * returns true only when it holds records, and false on any exception.
    */
   boolean hasSaveData() {
      try {
         RecordStore rs = RecordStore.openRecordStore(GameCanvas.saveName + "Game", true);
         if(rs.getNumRecords() > 0) {
            rs.closeRecordStore();
            rs = null;
            return true;
         }
         rs.closeRecordStore();
         rs = null;
      } catch (Exception e) {
         ;
      }

      return false;
   }

   public void keyReleased(int key) {
   }

   /**
    * Draws states 81 and 82: a wipe while cursor counts down, then the wrapped text moving up 2
    * pixels a frame from the scrollY it was opened with. When the last line has passed above the
    * top margin, it sends the canvas to state 1 with nextScene 21.
    */
   void drawIntroScroll(Graphics g) {
      int colour = g.getColor();
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
      int lineHeight = GameCanvas.font.getHeight();
      int margin = 10;
      int textWidth = this.canvas.getWidth() - margin;
      int cellWidth = 10;
      // Rounds the column count up, e.g. a 176-pixel width gives 17 full columns plus a partial
      // one, 18.
      int cols = this.canvas.getWidth() / cellWidth;
      if(this.canvas.getWidth() % cellWidth != 0) {
         ++cols;
      }

      int textTop = 5;
      // Wipe the top strip before the text starts scrolling
      if(this.cursor >= 0) {
         // With cursor starting at 10 this runs for 11 frames (10 down to 0) before the text path;
         // each rectangle is cursor wide and textTop tall, in black.
         for(int col = 0; col < cols; ++col) {
            g.fillRect(col * cellWidth, 0, this.cursor, textTop);
         }

         --this.cursor;
      } else {
         int areaHeight = this.canvas.getHeight() - textTop;
         // The text is wrapped on the first frame after the wipe.
         if(scrollLines == null) {
            scrollLines = DrawUtil.wrapText(this.textPool, textWidth, GameScreen.canvas);
            scrollIndex = 0;
         }

         int i = areaHeight - 3 - (areaHeight - 3) / lineHeight * lineHeight;
         int textX = (this.canvas.getWidth() - textWidth) / 2;
         if(this.scrollY > -900) {
            // Clips to the area below textTop so lines scrolling past the top margin are cut.
            g.setClip(0, textTop, this.canvas.getWidth(), areaHeight);
            g.setColor(255, 255, 255);

            for(int li = 0; li < scrollLines.length; ++li) {
               // Draws only lines whose y lies between one line above textTop and one line below
               // the canvas bottom.
               if(this.scrollY + li * lineHeight > textTop - lineHeight && this.scrollY + li * lineHeight < this.canvas.getHeight() + lineHeight) {
                  g.drawString(scrollLines[scrollIndex + li], textX, this.scrollY + li * lineHeight, 0);
               }
            }

            g.setClip(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
         }

         this.scrollY -= 2;
         // Ends once the whole block is above textTop, e.g. 20 lines of 14 pixels end when scrollY
         // drops below 5 - 280 = -275.
         if(this.scrollY < textTop - scrollLines.length * lineHeight) {
            scrollLines = null;
            this.canvas.state = 1;
            this.canvas.nextScene = 21;
         }

         GameScreen.drawScrollArrows(g, true, true);
         g.setColor(colour);
      }
   }

   /**
    * Same wipe and scroll as drawIntroScroll, for state 77, but the text starts at the bottom of
    * the canvas, and the end clears textPool and returns the canvas to state 0.
    */
   void drawCreditsScroll(Graphics g) {
      int colour = g.getColor();
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
      int lineHeight = GameCanvas.font.getHeight();
      int margin = 10;
      int textWidth = this.canvas.getWidth() - margin;
      int cellWidth = 10;
      int cols = this.canvas.getWidth() / cellWidth;
      if(this.canvas.getWidth() % cellWidth != 0) {
         ++cols;
      }

      int textTop = 5;
      // Wipe the top strip before the text starts scrolling
      if(this.cursor >= 0) {
         for(int col = 0; col < cols; ++col) {
            g.fillRect(col * cellWidth, 0, this.cursor, textTop);
         }

         --this.cursor;
      } else {
         int areaHeight = this.canvas.getHeight() - textTop;
         if(scrollLines == null) {
            scrollLines = DrawUtil.wrapText(this.textPool, textWidth, GameScreen.canvas);
            scrollIndex = 0;
            // From a 320-pixel canvas height at 2 pixels a frame, 20 lines of 14 pixels end after
            // 298 frames, when scrollY reaches -276.
            this.scrollY = this.canvas.getHeight();
         }

         int i = areaHeight - 3 - (areaHeight - 3) / lineHeight * lineHeight;
         int textX = (this.canvas.getWidth() - textWidth) / 2;
         if(this.scrollY > -900) {
            g.setClip(0, textTop, this.canvas.getWidth(), areaHeight);
            g.setColor(255, 255, 255);

            for(int li = 0; li < scrollLines.length; ++li) {
               if(this.scrollY + li * lineHeight > textTop - lineHeight && this.scrollY + li * lineHeight < this.canvas.getHeight() + lineHeight) {
                  g.drawString(scrollLines[scrollIndex + li], textX, this.scrollY + li * lineHeight, 0);
               }
            }

            g.setClip(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
         }

         this.scrollY -= 2;
         if(this.scrollY < textTop - scrollLines.length * lineHeight) {
            scrollLines = null;
            this.textPool = null;
            this.canvas.state = 0;
         }

         GameScreen.drawScrollArrows(g, true, true);
         g.setColor(colour);
      }
   }

   /**
    * Remembers the current screenState for scrollTextKey to return to, stores the help text
    * without its first character in pageText, and nulls scrollLines so drawTextPage wraps it.
    */
   static void openHelp(GameCanvas canvas) {
      helpReturnState = GameScreen.screenState;
      String text = canvas.readText("/help");
      GameScreen.pageText = text.substring(1, text.length());
      text = null;
      GameScreen.screenState = 78;
      scrollLines = null;
   }

   /**
    * Works like openHelp for the about text, using state 79, which drawTextPage paints with a
    * different panel colour.
    */
   void openAbout(GameCanvas canvas) {
      helpReturnState = GameScreen.screenState;
      String text = canvas.readText("/about");
      GameScreen.pageText = text.substring(1, text.length());
      text = null;
      GameScreen.screenState = 79;
      scrollLines = null;
   }

   /**
    * Paints help or about text in a panel 10 pixels smaller than the canvas and centred, showing
    * maxLines lines from scrollIndex, with an up arrow when earlier lines exist and a down arrow
    * unless scrollIndex is on the last line.
    */
   static void drawTextPage(Graphics g) {
      int panelH = GameScreen.canvas.getHeight() - 10;
      int panelW = GameScreen.canvas.getWidth() - 10;
      int panelX = (GameScreen.canvas.getWidth() - panelW) / 2;
      int panelY = (GameScreen.canvas.getHeight() - panelH) / 2;
      int lineH = GameCanvas.font.getHeight();
      if(GameScreen.screenState == 78) {
         GameScreen.drawPanel(g, panelX, panelY, panelW, panelH, 0, 0, 100, -1, -1, 200, 3, 2, true);
      } else {
         GameScreen.drawPanel(g, panelX, panelY, panelW, panelH, 100, 0, 0, 200, -1, -1, 3, 2, true);
      }

      if(scrollLines == null) {
         scrollLines = DrawUtil.wrapText(GameScreen.pageText, panelW - 10, GameScreen.canvas);
         scrollIndex = 0;
      }

      if(scrollIndex > 0) {
         DrawUtil.drawSprite(GameScreen.canvas, g, GameScreen.lineArrowImage, panelX + (panelW - 14) / 2, panelY + gameTimer / 6 % 2, 10, 7, 0);
      }

      if(scrollIndex < scrollLines.length - 1) {
         DrawUtil.drawSprite(GameScreen.canvas, g, GameScreen.lineArrowImage, panelX + (panelW - 14) / 2, panelY + panelH - 8 - gameTimer / 6 % 2, 10, 7, 1);
      }

      // Leftover pixels are split to centre the lines, e.g. panelH 310 and lineH 14 give 21 lines
      // and 13 spare pixels, an offset of 6.
      int maxLines = (panelH - 3) / lineH;
      int startY = panelH - 3 - maxLines * lineH;
      g.setColor(255, 255, 255);

      for(int i = 0; i < maxLines; ++i) {
         // Stops at the end of the text, so the last page can show fewer lines.
         if(scrollIndex + i < scrollLines.length) {
            DrawUtil.drawText(GameScreen.canvas, g, scrollLines[scrollIndex + i], panelX + 5, panelY + 3 + i * lineH + startY / 2, 0);
         }
      }

      GameScreen.drawScrollArrows(g, true, true);
   }

   void drawEmpty(Graphics g) {
   }

   /**
    * Draws the view for the current screenState; 7 and 8 share the GameScreen message drawer, and
    * 81 and 82 share drawIntroScroll.
    */
   public void paint(Graphics g) {
      switch(GameScreen.screenState) {
      case 0:
         this.drawSoundPrompt(g);
         break;
      case 7:
      case 8:
         GameScreen.drawMessage(g);
         break;
      case 21:
         this.drawMenu(g);
         break;
      case 42:
         this.drawEmpty(g);
         break;
      case 77:
         this.drawCreditsScroll(g);
         break;
      case 78:
      case 79:
         drawTextPage(g);
         break;
      case 80:
         drawSoundSettings(g);
         break;
      case 81:
      case 82:
         this.drawIntroScroll(g);
         break;
      case 83:
         (new Dialog()).draw(g);
         break;
      case 93:
         this.drawPageViewer(g);
      }

   }

   /**
    * Fills with the current colour, black from drawMenu, over the background, then shows the fire
    * frame wrapped by the animation's frame count.
    */
   void drawFireBackground(Graphics g) {
      g.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
      Animation.draw(this.bigFireAni, g, this.canvas.getWidth() / 2, this.canvas.getHeight() / 2, 0, this.fireFrame % Animation.frameCount(this.bigFireAni, 0), false);
   }

   /**
    * Clears to black, draws the background (shifted by random values from DrawUtil.nextInt with
    * bound 5 while drawFlash is set), then the layer for the current stat, and restores the
    * caller's colour at the end.
    */
   void drawMenu(Graphics g) {
      int colour = g.getColor();
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
      if(!this.drawFlash) {
         g.drawImage(this.bgImage, 0, 0, 0);
      } else {
         g.drawImage(this.bgImage, DrawUtil.nextInt(GameScreen.random, 5), DrawUtil.nextInt(GameScreen.random, 5), 0);
      }

      switch(this.stat) {
      case 1:
         this.drawFireBackground(g);
         break;
      case 2:
         this.drawLetterbox(g);
         break;
      case 3:
         this.drawSwitchAnim(g);
         break;
      case 4:
         this.drawMenuItems(g);
         break;
      case 5:
         this.drawFadeOut(g);
      }

      g.setColor(colour);
   }

   /**
    * Draws the title at its resting y of 28, the menuTextImage cell chosen by menuIndex with a
    * 17-pixel cell height, and arrows on both sides that bob one pixel every 6 counts.
    */
   void drawMenuItems(Graphics g) {
      Animation.draw(this.titleAni, g, 117, 28, 0, this.titleFrame++ % Animation.frameCount(this.titleAni, 0), false);
      int buttonH = 17;
      int startY = this.canvas.getHeight() - 30;
      // Shift binds looser than subtraction, so this is (canvas width - image width) / 2.
      int startX = this.canvas.getWidth() - this.menuTextImage.getWidth() >> 1;
      DrawUtil.drawSprite(this.canvas, g, this.arrowImage, startX - 5 - 8 - this.count / 6 % 2, startY + 2, 9, 14, 0);
      DrawUtil.drawSprite(this.canvas, g, this.menuTextImage, startX, startY, this.menuTextImage.getWidth(), buttonH, this.menuIndex);
      DrawUtil.drawRegion(g, this.arrowImage, 0, 0, 9, 14, 2, startX + this.menuTextImage.getWidth() + 5 + this.count / 6 % 2, startY + 2, 0);
   }

   /**
    * Draws a white line across the menu row, thinned by updateFadeOut from 4 to 0, with two arrows
    * parting from the centre by arrowOffset.
    */
   void drawFadeOut(Graphics g) {
      Animation.draw(this.titleAni, g, 117, 28, 0, this.titleFrame++ % Animation.frameCount(this.titleAni, 0), false);
      int startY = this.canvas.getHeight() - 30;
      g.setColor(255, 255, 255);
      g.fillRect(0, startY + 2 + GameCanvas.font.getHeight() / 2 - this.lineThickness / 2, this.canvas.getWidth(), this.lineThickness);
      DrawUtil.drawRegion(g, this.arrowImage, 0, 0, 9, 14, 2, this.canvas.getWidth() / 2 - 9 + this.arrowOffset, startY + 2, 0);
      DrawUtil.drawSprite(this.canvas, g, this.arrowImage, this.canvas.getWidth() / 2 - this.arrowOffset, startY + 2, 9, 14, 0);
   }

   /**
    * Covers the screen except a centred band barSize tall; once barSize reaches the canvas height,
    * both bars have zero or negative height and cover nothing.
    */
   void drawLetterbox(Graphics g) {
      g.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight() / 2 - this.barSize / 2);
      g.fillRect(0, this.canvas.getHeight() / 2 + this.barSize / 2, this.canvas.getWidth(), this.canvas.getHeight() / 2 - this.barSize / 2);
   }

   /**
    * Draws the title at titleY, which updateBarReveal moves down toward 28.
    */
   void drawSwitchAnim(Graphics g) {
      Animation.draw(this.titleAni, g, 117, this.titleY, 0, this.titleFrame++ % Animation.frameCount(this.titleAni, 0), false);
   }

   /**
    * Drops images and animations, clears the shared scrollLines and the singleton so getInstance
    * builds a new screen, then asks for garbage collection.
    */
   public void release() {
      this.menuTextImage = null;
      this.arrowImage = null;
      this.bgImage = null;
      if(this.titleAni != null) {
         Animation.release(this.titleAni);
      }

      if(this.bigFireAni != null) {
         Animation.release(this.bigFireAni);
      }
      this.titleAni = null;
      scrollLines = null;
      instance = null;
      System.gc();
   }

   public void onHide() {
   }

   /**
    * Speed grows 40, 60, 80 and so on; barSize reaches 400 on the 5th tick, turning drawFlash on,
    * and 2080 on the 13th, which moves to stat 3 and resets both values for the next run.
    */
   void updateRise() {
      this.barSpeed = this.barSpeed + 20;
      this.barSize = this.barSize + this.barSpeed;
      if(this.barSize >= 2000) {
         this.drawFlash = false;
         this.stat = 3;
         this.barSize = 0;
         this.barSpeed = 20;
      } else if(this.barSize >= 320) {
         this.drawFlash = true;
      }

   }

   /**
    * Moves arrowOffset by 3 until it reaches menuTextImage height / 2 - 5, then uses one tick per
    * step to set the line to 4, 2, 1 and 0 before stat 4; with a 34-pixel image the target 12 is
    * reached after 4 ticks, and 4 more follow.
    */
   void updateFadeOut() {
      if(this.arrowOffset < this.menuTextImage.getHeight() / 2 - 5) {
         this.arrowOffset += 3;
      } else {
         this.arrowOffset = this.menuTextImage.getHeight() / 2 - 5;
         ++this.step;
      }

      if(this.step == 1) {
         this.lineThickness = 4;
      } else if(this.step == 2) {
         this.lineThickness = 2;
      } else if(this.step == 3) {
         this.lineThickness = 1;
      } else if(this.step == 4) {
         this.lineThickness = 0;
         this.arrowOffset = 0;
         this.step = 0;
         this.stat = 4;
      }

   }

   /**
    * Slides the title down 5 pixels a tick, reaching 30 after 6 ticks, then moves to stat 5 and
    * resets titleY, because the later drawers use a fixed y of 28.
    */
   void updateBarReveal() {
      this.titleY += 5;
      if(this.titleY >= 28) {
         this.titleY = 28;
         this.stat = 5;
         this.titleY = 0;
      }

   }

   /**
    * Advances one fire frame every 3 ticks; for an 8-frame animation the 25th call reaches frame
    * 8, which resets the counters and moves to stat 2.
    */
   void updateFireIntro() {
      this.fireFrame = this.fireTick++ / 3;
      if(this.fireFrame >= Animation.frameCount(this.bigFireAni, 0)) {
         this.fireTick = 0;
         this.fireFrame = 0;
         this.stat = 2;
      }

   }

   /**
    * count drives the arrow bobbing and wraps after 1000; stat 4 has no case because the ready
    * menu needs no update.
    */
   void updateIntro() {
      ++this.count;
      if(this.count > 1000) {
         this.count = 0;
      }

      switch(this.stat) {
      case 1:
         this.updateFireIntro();
         break;
      case 2:
         this.updateRise();
         break;
      case 3:
         this.updateBarReveal();
         break;
      case 5:
         this.updateFadeOut();
      }

   }

   /**
    * Ticks the shared timers and runs the update for the current state; states without a case only
    * advance gameTimer.
    */
   public void update() {
      ++gameTimer;
      if(gameTimer > 1000) {
         gameTimer = 0;
      }

      switch(GameScreen.screenState) {
      case 7:
         GameScreen.updateText();
         break;
      case 8:
         GameScreen.checkKeysDone();
         break;
      case 21:
         this.updateIntro();
         break;
      case 80:
         GameScreen.globalTick++;
         if(GameScreen.globalTick > 1000) {
            GameScreen.globalTick = 0;
         }
         break;
      case 93:
         this.updatePageViewer();
      }

   }

   /**
    * Draws the opening music question centred, with a choice label in each bottom corner and a
    * third label centred between them; handleAgreeKey reads the answer.
    */
   void drawSoundPrompt(Graphics g) {
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
      g.setColor(255, 255, 255);
      int labelH = GameCanvas.font.getHeight();
      String label = "是否开启音乐？";
      // Shift binds looser than subtraction, so x is half the width left beside the string.
      g.drawString(label, this.canvas.getWidth() - GameCanvas.font.stringWidth(label) >> 1, (this.canvas.getHeight() - labelH) / 2, 0);
      g.drawString("是", 0, this.canvas.getHeight() - labelH, 0);
      label = "否";
      g.drawString(label, this.canvas.getWidth() - GameCanvas.font.stringWidth(label), this.canvas.getHeight() - labelH, 0);
      label = "默认否";
      g.drawString(label, this.canvas.getWidth() - GameCanvas.font.stringWidth(label) >> 1, this.canvas.getHeight() - labelH, 0);
   }

   /**
    * Loads menu assets and enters state 21; the title sequence then plays from stat 1.
    */
   void startMenu() {
      this.loadAssets();
      GameScreen.screenState = 21;
   }

   /**
    * loadAssets sets stat 1, so setting stat 4 afterwards skips the title sequence.
    */
   void startMenuState() {
      this.startMenu();
      this.stat = 4;
   }

   void goToTitle() {
      GameScreen.screenState = 0;
   }

   /**
    * Paints a 140-pixel panel two lines tall: row 0 shows the music state between bobbing arrows
    * while selected, row 1 shows the return label, and attackImage marks the row at settingsIndex.
    */
   static void drawSoundSettings(Graphics g) {
      int saveColor = g.getColor();
      int panelW = 140;
      int lineH = GameCanvas.font.getHeight();
      int panelH = lineH * 2 + 10;
      int panelX = (GameScreen.canvas.getWidth() - panelW) / 2;
      int panelY = (GameScreen.canvas.getHeight() - panelH) / 2;
      GameScreen.drawPanel(g, panelX, panelY, panelW, panelH, 100, 0, 0, 250, -1, -1, 3, 2, true);
      int textX = panelX + 20;
      g.setColor(255, 255, 255);
      g.drawString("音乐", textX, panelY + 5, 0);
      // The row runs left to right: label at +20, left arrow at +90, state text at +100, right
      // arrow 2 pixels after the text.
      textX += 70;
      if(settingsIndex == 0) {
         DrawUtil.drawSprite(GameScreen.canvas, g, GameScreen.lrArrowImage, textX + GameScreen.globalTick / 5 % 2, panelY + 5 + (lineH - GameScreen.lrArrowImage.getHeight() >> 1), 7, 10, 0);
      }

      textX += 10;
      String label = GameScreen.play?"开启":"关闭";
      g.drawString(label, textX, panelY + 5, 0);
      textX += GameCanvas.font.stringWidth(label);
      textX += 2;
      if(settingsIndex == 0) {
         DrawUtil.drawSprite(GameScreen.canvas, g, GameScreen.lrArrowImage, textX - GameScreen.globalTick / 5 % 2, panelY + 5 + (lineH - GameScreen.lrArrowImage.getHeight() >> 1), 7, 10, 1);
      }

      label = "返回";
      g.drawString(label, panelX + 20, panelY + 5 + lineH, 0);
      g.drawImage(GameScreen.attackImage, panelX + 3 + GameScreen.globalTick / 5 % 2, panelY + 5 + (lineH - GameScreen.attackImage.getHeight() >> 1) + settingsIndex * lineH, 0);
      GameScreen.drawScrollArrows(g, true, true);
      g.setColor(saveColor);
   }

   /**
    * Stores the state to come back to and starts on the music row.
    */
   static void openSettings(int returnState) {
      GameScreen.settingsReturnState = returnState;
      settingsIndex = 0;
      GameScreen.screenState = 80;
   }

   /**
    * -7 returns at once; the group with 53 toggles music on row 0 or returns on row 1; the -4/54
    * and -3/52 groups toggle music only on row 0; -2/56 and -1/50 move between the two rows with
    * wraparound.
    */
   static void handleSettingsKey(int key) {
      switch(key) {
      case -7:
         GameScreen.screenState = GameScreen.settingsReturnState;
         break;
      case -6:
      case -5:
      case 53:
         switch(settingsIndex) {
         case 0:
            // playTrack(-1) or stopPlayback keeps audio in line with the new GameScreen.play
            // value.
            GameScreen.play = !GameScreen.play;
            if(GameScreen.play) {
               GameScreen.audioPlayer.playTrack(-1);
            } else {
               GameScreen.audioPlayer.stopPlayback();
            }
            break;
         case 1:
            GameScreen.screenState = GameScreen.settingsReturnState;
         }
         break;
      case -4:
      case 54:
         switch(settingsIndex) {
         case 0:
            GameScreen.play = !GameScreen.play;
            if(GameScreen.play) {
               GameScreen.audioPlayer.playTrack(-1);
            } else {
               GameScreen.audioPlayer.stopPlayback();
            }
         }
         break;
      case -3:
      case 52:
         switch(settingsIndex) {
         case 0:
            GameScreen.play = !GameScreen.play;
            if(GameScreen.play) {
               GameScreen.audioPlayer.playTrack(-1);
            } else {
               GameScreen.audioPlayer.stopPlayback();
            }
         }
         break;
      case -2:
      case 56:
         ++settingsIndex;
         if(settingsIndex > 1) {
            settingsIndex = 0;
         }
         break;
      case -1:
      case 50:
         --settingsIndex;
         if(settingsIndex < 0) {
            settingsIndex = 1;
         }
      }

   }

   /**
    * Answers the music prompt: -6 turns music on, while -7, -5 and 53 turn it off; either way
    * startMenu begins the title sequence, and other keys are ignored.
    */
   void handleAgreeKey(int key) {
      switch(key) {
      case -7:
      case -5:
      case 53:
         GameScreen.play = false;
         this.startMenu();
         break;
      case -6:
         GameScreen.play = true;
         this.startMenu();
      }

   }

   /**
    * Prepares drawIntroScroll in state 82: the text starts at y 0 after the 11-frame wipe that
    * cursor 10 sets up.
    */
   void openIntroText() {
      this.textPool = this.canvas.readText("/intro").substring(1);
      GameScreen.screenState = 82;
      scrollLines = null;
      this.scrollY = 0;
      this.cursor = 10;
   }

   /**
    * Sets screenState 1 and the same scroll starting values, without loading any text.
    */
   void resetToStart() {
      GameScreen.screenState = 1;
      scrollLines = null;
      this.scrollY = 0;
      this.cursor = 10;
   }

   /**
    * Enters state 42 on choice 0 and loads the four images that handleSelectKey drops when the
    * choice is confirmed.
    */
   void openCharacterSelect() {
      GameScreen.screenState = 42;
      this.cursor = 0;
      this.manImage = DrawUtil.loadImage(this.manImage, "/mans/man.png");
      this.womanImage = DrawUtil.loadImage(this.womanImage, "/mans/woman.png");
      this.headSmall = DrawUtil.loadImage(this.headSmall, "/head/16.png");
      this.headLarge = DrawUtil.loadImage(this.headLarge, "/head/32.png");
   }

   /**
    * Loads the intro text for drawCreditsScroll in state 77; that drawer replaces scrollY with the
    * canvas height once the wipe ends.
    */
   void openIntro(GameCanvas canvas) {
      this.textPool = canvas.readText("/intro");
      this.textPool = this.textPool.substring(1, this.textPool.length());
      GameScreen.screenState = 77;
      scrollLines = null;
      this.scrollY = 0;
      this.cursor = 10;
   }

   /**
    * Picks one random entry from the parallel caches; frameCache must be non-empty, which
    * handleMainMenuKey checks before calling.
    */
   void openPageViewer() {
      int idx = DrawUtil.nextInt(GameScreen.random, frameCache.length);
      this.quoteScrollY = this.canvas.getHeight();
      String text = "";
      this.photoImage = DrawUtil.loadImage(this.photoImage, frameCache[idx]);
      this.spiritName = nameCache[idx];
      // Wrapped to the canvas width less 10, matching the 5-pixel x that drawPageViewer uses.
      this.quotes = DrawUtil.wrapText(nameTextCache[idx], this.canvas.getWidth() - 10, GameScreen.canvas);
      GameScreen.screenState = 93;
   }

   /**
    * Draws the quote lines first, then paints black over the top 60 pixels and the bottom line, so
    * text shows only in the band between; the photo is centred at the top and the two labels sit
    * in the bottom corners.
    */
   void drawPageViewer(Graphics g) {
      int saveColor = g.getColor();
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
      g.setColor(255, 255, 255);
      int lineH = GameCanvas.font.getHeight();

      for(int i = 0; i < this.quotes.length; ++i) {
         g.drawString(this.quotes[i], 5, this.quoteScrollY + i * lineH, 0);
      }

      int photoTop = 60;
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, this.canvas.getWidth(), photoTop);
      g.drawImage(this.photoImage, (this.canvas.getWidth() - this.photoImage.getWidth()) / 2, 0, 0);
      g.fillRect(0, this.canvas.getHeight() - lineH, this.canvas.getWidth(), lineH);
      g.setColor(255, 255, 255);
      g.drawString("去看看", 0, this.canvas.getHeight() - lineH, 0);
      g.drawString("退出", this.canvas.getWidth() - GameCanvas.font.stringWidth("退出"), this.canvas.getHeight() - lineH, 0);
      g.setColor(saveColor);
   }

   void updatePageViewer() {
      --this.quoteScrollY;
      int lineH = GameCanvas.font.getHeight();
      int photoTop = 60;
      // Moves up one pixel a tick and restarts from the bottom once the last line passes above the
      // photo. With 5 lines of 14 pixels, that happens at quoteScrollY below -10.
      if(this.quoteScrollY < photoTop - this.quotes.length * lineH) {
         this.quoteScrollY = this.canvas.getHeight();
      }

   }

   /**
    * -7 quits; the group with 53 quits and then passes spiritName to platformRequest; a failure of
    * either call is ignored.
    */
   void handlePageKey(int key) {
      switch(key) {
      case -7:
         try {
            this.canvas.quit();
         } catch (Exception e) {
            ;
         }
         break;
      case -6:
      case -5:
      case 53:
         try {
            this.canvas.quit();
         } catch (Exception e) {
            ;
         }

         try {
            this.canvas.midlet.platformRequest(this.spiritName);
         } catch (ConnectionNotFoundException e) {
            ;
         }
      }

   }
}
