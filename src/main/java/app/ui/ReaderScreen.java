package app.ui;

import javax.microedition.lcdui.Graphics;

/**
 * A text screen used for messages, confirmations and text input.
 * Long text can be scrolled. Also provides static helpers for a modal
 * screen (showScreen), text input (inputText) and a screen that stays
 * shown while a background thread runs (showUntilDone).
 */
public final class ReaderScreen {
   public static int style = 0;
   private byte scrollState = 2;
   public GameMath canvas;
   public int mode = 0;
   public char[] title = new char[0];
   public char[] text = new char[0];
   public short[][] lines;
   public BitmapFont renderer;
   public int options;
   public int result = 0;
   public int width = 0;
   public int height = 0;
   public int padX = 0;
   public int padY = 0;
   public int textTop = 0;
   public int textBottom = 0;
   public int barWidth = 0;
   public int borderSize = 0;
   public int clipX = 0;
   public int clipY = 0;
   public int clipWidth = 0;
   public int clipHeight = 0;
   public int boxY = 0;
   public int scrollDir = -1;
   public boolean scrollable = false;
   public int scrollOffset = 0;
   public int visibleLines = 0;
   private boolean running;
   public static boolean useAltLayout = false;
   
   private ReaderScreen(int mode, int layout, char[] text, char[] title, BitmapFont renderer, GameMath canvas, int options) {
      ReaderScreen.style = layout;
      this.mode = mode;
      this.text = text;
      this.title = title;
      this.options = (byte)options;
      this.renderer = renderer;
      this.canvas = canvas;
      
      switch(layout) {
      case 0:  // Full-screen layout
         this.padX = 0;
         this.padY = 0;
         this.width = 128 - this.padX * 2;
         this.height = 160 - this.padY;
         break;
      case 1:  // Panel layout
      case 2:
      case 5:
         this.padX = 35;
         this.padY = 40;
         this.width = 89;
         this.height = 105;
         this.scrollState = 0;
         renderer.wavePhase = 310;
         break;
      case 3:  // Short box layout
         this.padX = 0;
         this.padY = 80;
         this.width = 80;
         this.height = 55;
         this.scrollState = 0;
         renderer.wavePhase = 310;
         break;
      case 4:  // Wide panel layout
         renderer.wavePhase = 310;
         this.scrollState = 2;
         this.padX = 4;
         this.padY = 5;
         this.width = 120;
         this.height = 90;
      }
      
      this.textTop = this.padY + 2;
      this.textBottom = this.padY + this.height - 2;
      this.borderSize = 5;
      this.barWidth = this.borderSize * 2;
      this.clipX = this.padX + 2;
      this.clipY = this.textTop + this.borderSize + 2;
      this.clipWidth = this.width - 4;
      this.clipHeight = this.height - 4 - this.borderSize * 2 - 4;
      this.lines = renderer.wrapText(text, this.clipWidth);
      int totalTextHeight = this.lines.length * (renderer.height + renderer.descent) - renderer.descent;
      this.scrollDir = -1;
      if(totalTextHeight > this.clipHeight) {
         this.scrollable = true;
      }
      
      this.visibleLines = this.clipHeight / (renderer.height + renderer.descent);
      switch(layout) {
      case 2:  // Center the text and place the input box below it
         this.clipY += this.clipHeight - totalTextHeight - 16 - 8 >> 1;
         this.boxY = this.clipY + totalTextHeight + 8;
      }
   }

   public final void paint(Graphics g) {
      g.setClip(0, 0, 128, 160);
      if(style == 0) {
         g.setColor(-16777216);
         g.fillRect(0, 0, 128, 160);
      } else if(style == 3) {
         GameMath.drawResults(g);
      } else if (style == 4) {
         GameMath.drawPanelBackground(g);
      } else {
         GameMath.drawTopBar(g);
      }

      if(style == 1 || style == 5) {
         GameMath.drawPanel(g, 35, 25, 89, 120, 198, 33, 78, 6, 10, 29117, 3, 15);
         if(this.title != null && this.title.length != 0) {
            this.renderer.drawAligned(g, this.title, 79, 32, Graphics.HCENTER | Graphics.VCENTER);
         }
      }

      g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
      boolean needsRepaint = false;
      boolean textDone;
      switch(mode) {
         case 0:  // Message
         case 1:  // Confirmation, result 1 or 2
         case 2:  // Shown while a background thread runs
            if(this.scrollable) {
               textDone = this.renderer.drawScrollingLines(g, this.text, this.lines, this.clipX, this.clipY - this.scrollOffset % (this.renderer.height + this.renderer.descent), this.clipWidth, 1, this.scrollOffset / (this.renderer.height + this.renderer.descent), this.visibleLines + 1, this.scrollState);
               needsRepaint = textDone;
            } else if (useAltLayout) {
                textDone = this.renderer.drawBoxed(g, this.text, this.clipX, this.clipY, this.clipWidth, this.clipHeight, Graphics.HCENTER | Graphics.VCENTER, (byte) 2);
                needsRepaint = textDone;
            } else {
               textDone = this.renderer.drawBoxed(g, this.text, this.clipX, this.clipY, this.clipWidth, this.clipHeight, Graphics.HCENTER | Graphics.VCENTER, this.scrollState);
               needsRepaint = textDone;
            }
            break;
         case 3:  // Text input prompt
            textDone = this.renderer.drawBoxed(g, this.text, this.clipX, this.clipY, this.clipWidth, this.clipHeight, Graphics.HCENTER | Graphics.TOP, this.scrollState);
            needsRepaint = textDone;
      }

      if(needsRepaint) {
         if(this.scrollState == 0) {
            this.scrollState = 2;
         } else if(this.scrollState == 1) {
            this.running = false;
         }
      }

      g.setClip(0, 0, 128, 160);
      switch(mode) {
         case 3:  // Draw text input box with current buffer
            g.drawRect(4, this.boxY, 119, 15);
            this.renderer.drawBoxed(g, GameMath.keyInput.buffer.toString(), 4, this.boxY, 120, 16, Graphics.HCENTER | Graphics.VCENTER, this.scrollState);
      }

      if(this.scrollable) {
         g.setColor(-16777216);

         for(int i = 0; i < this.borderSize; ++i) {
            int lineWidth = this.barWidth - 2 * i;
            int lineX = 0;
            if(style != 1 && style != 5) {
               if(style == 3) {
                  lineX = lineX + (80 - lineWidth >> 1);
               } else {
                  lineX = lineX + 128 - lineWidth >> 1;
               }
            } else {
               lineX = 35;
               lineX = lineX + (89 - lineWidth >> 1);
            }

            g.drawLine(lineX, this.textTop + this.borderSize - i - 1, lineX + lineWidth - 1, this.textTop + this.borderSize - i - 1);
            g.drawLine(lineX, this.textBottom - this.borderSize + i, lineX + lineWidth - 1, this.textBottom - this.borderSize + i);
         }
      }

      if((style == 1 || style == 5) && GameMath.sprites[12] != null) {
         GameMath.sprites[12].drawSequence(g, 1, 35, 152 - GameMath.sprites[12].getFrameHeight(0), (byte)0);
      }

      if(this.mode != 2) {
         GameMath.drawSoftKeys(g, this.options);
      }

   }

   public static int showScreen(int mode, int style, char[] text, char[] title, BitmapFont renderer, GameMath canvas, int options) {
      canvas.activeScreen = new ReaderScreen(mode, style, text, title, renderer, canvas, options);
      canvas.activeScreen.mainLoop();
      int result = canvas.activeScreen.result;
      canvas.activeScreen = null;
      System.gc();
      return result;
   }

   public static String inputText(char[] prompt, char[] label, BitmapFont renderer, GameMath canvas, int cursorColor, int maxLength) {
      GameMath.keyInput.setActive(true, maxLength);
      if(GameMath.keyInput.buffer.length() > 0) {
         GameMath.keyInput.buffer.delete(0, GameMath.keyInput.buffer.length());
      }

      canvas.activeScreen = new ReaderScreen(3, 2, prompt, label, renderer, canvas, 4);
      canvas.activeScreen.mainLoop();
      GameMath.keyInput.setActive(false, 0);
      canvas.activeScreen = null;
      System.gc();
      return GameMath.keyInput.buffer.toString();
   }

   public static void showUntilDone(char[] msg, char[] title, BitmapFont renderer, Thread loader, GameMath canvas) throws Exception {
      canvas.activeScreen = new ReaderScreen(2, 1, msg, title, renderer, canvas, -1);
      canvas.repaint();
      canvas.serviceRepaints();
      loader.join();
      canvas.activeScreen = null;
      System.gc();
      Runtime.getRuntime().gc();
   }

   private final void tick() {
      this.renderer.wavePhase += 3;
      if(this.scrollState == 2) {
         this.renderer.scrollTime += 3;
      }

      if(this.scrollable) {
         if(this.scrollDir == 1) {
            this.scrollUp();
         } else if(this.scrollDir == 2) {
            this.scrollDown();
         }
      }

      switch(this.mode) {
         case 3:  // Update control buttons as text fills in
            if(GameMath.keyInput.buffer.length() == 0) {
               this.options = 4;
            } else if(GameMath.keyInput.buffer.length() < 3) {
               this.options = 8;
            } else if(GameMath.keyInput.buffer.length() >= 3) {
               this.options = 9;
            }
      }

   }

   private final void handleInput() {
      if(GameMath.keyInput == null) return;
      while(GameMath.keyInput.hasPending) {
         this.scrollDir = -1;
         char inputChar = GameMath.keyInput.nextKey();
         if(GameMath.keyInput.eventType == 0) {
            if(this.scrollState == 0) {
               this.scrollState = 2;
               this.renderer.wavePhase = 310;
               if(inputChar == 2 || inputChar == '5') {
                  return;
               }
            } else if(this.scrollState == 1) {
               this.running = false;
               if(inputChar == 2 || inputChar == '5') {
                  return;
               }
            }
         }

         switch(GameMath.keyInput.eventType) {
            case 0:
               switch(inputChar) {
                  case 0:
                  case 2:
                  case '5':  // Confirm - close the screen
                     switch(this.mode) {
                        case 0:
                        case 3:
                           if((this.options & 1) != 1) {
                              continue;
                           }
                        case 1:
                           if(this.mode == 1) {
                              this.result = 1;
                           }

                           this.scrollState = 1;
                           this.renderer.wavePhase = 0;
                           continue;
                        case 2:
                        default:
                           continue;
                     }
                  case 1:  // Cancel, close or backspace depending on mode
                     switch(this.mode) {
                        case 0:
                           if((this.options & 4) == 4) {
                              this.scrollState = 1;
                              this.renderer.wavePhase = 0;
                           }
                           continue;
                        case 1:
                           this.result = 2;
                           this.scrollState = 1;
                           this.renderer.wavePhase = 0;
                           continue;
                        case 3:
                           this.backspace();
                           continue;
                        default:
                           continue;
                     }
                  default:
                     continue;
                  case 5:  // Scroll up
                  case '2':
                     if(this.scrollable) {
                        this.scrollDir = 1;
                        this.scrollUp();
                     }
                     continue;
                  case 6:  // Scroll down
                  case '8':
                     if(this.scrollable) {
                        this.scrollDir = 2;
                        this.scrollDown();
                     }
                     continue;
                  case '\t':  // Backspace
                     this.backspace();
                     continue;
               }
            case 1:  // Stop scrolling
               this.scrollDir = -1;
               break;
         }
      }

      GameMath.keyInput.eventType = -100;
   }

   private final void backspace() {
      if(GameMath.keyInput.buffer != null && GameMath.keyInput.buffer.length() > 0) {
         GameMath.keyInput.buffer.deleteCharAt(GameMath.keyInput.buffer.length() - 1);
      } else {
         this.running = false;
      }

   }

   private final void scrollDown() {
      this.scrollOffset += 5;
      if(this.scrollOffset >= (this.lines.length - this.visibleLines) * (this.renderer.height + this.renderer.descent)) {
         this.scrollOffset = (this.lines.length - this.visibleLines) * (this.renderer.height + this.renderer.descent);
      }

   }

   private final void scrollUp() {
      this.scrollOffset -= 5;
      if(this.scrollOffset < 0) {
         this.scrollOffset = 0;
      }

   }

   private final void mainLoop() {
      GameMath.keyInput.reset();
      GameMath.lastTick = System.currentTimeMillis();
      GameMath.accumulator = 0;
      this.running = true;

      while(this.running && GameMath.busy) {
         GameMath.repaintNeeded = false;

         for(GameMath.accumulator = (int)(GameMath.accumulator + GameMath.elapsedTick()); GameMath.accumulator > 80 && this.running; GameMath.accumulator -= 80) {
            GameMath.repaintNeeded = true;
            this.tick();
         }

         if(GameMath.repaintNeeded) {
            this.canvas.repaint();
            this.canvas.serviceRepaints();
         }

         try {
            Thread.sleep(5L);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }

         this.handleInput();
      }
      GameMath.keyInput.reset();

   }
}
