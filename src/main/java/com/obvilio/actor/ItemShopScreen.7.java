package com.obvilio.actor;

import javax.microedition.lcdui.Graphics;
import com.obvilio.engine.GameView;
import com.obvilio.engine.SpriteBase;
import com.obvilio.render.IrisTransition;

/**
 * Item shop screen, drawn and driven one frame at a time by render(). Row column 8 holds an id (-1
 * empty, -2 drawn with frame 11) and column 9 holds the count shown with the name.
 */
public final class ItemShopScreen
{

    public static int textColor = 2752496;
    private static int lastTouchX;
    private static int lastTouchY;
    private static final String[] hintMessages;
    public int masterSlot;
    private int readyTimer;
    private int detailTop;
    private int detailPageCount;
    private int scrollStep;
    private int frameIndex1;
    private int allocTimes;
    private int selectedIndex;
    private int barHeight;
    private int handX;
    private int handY;
    private int frameY;
    private int panelX;
    private int frameWidth;
    private int frameHeight;
    private int fadeTimer;
    private int selectedSlot;
    public SpriteBase font;
    public int count;
    private String detailTitle;
    private String[] wrappedLines;
    private int[] comboTable;
    private int[] altComboTable;
    private SpriteBase spriteSheet;
    private SpriteBase iconSprite;
    private int listOffset;
    private int lineHeight;
    private boolean overlayActive;
    private boolean ready;
    private boolean closeRequested;
    private boolean editing;
    private int editStep;
    private int animFrame;
    private int detailMaxScroll;
    private StringBuffer detailBuffer;
    private int messageX;
    private int messageY;
    private int messageWidth;
    private int messageHeight;
    public int frameIndex2;
    private boolean isBlocked;
    private boolean takeSnapshot;
    private int sessionMode;
    private int readyCount;
    private int scriptPos;
    private int scriptTick;
    private boolean inChange;
    private int[][] activeTable;
    private int alertType = 0;
    public int count2;
    public int bonusItem;
    public int bonusCount;
    private int firstVisibleSlot;
    private int phase;
    private StringBuffer titleBuffer;
    private StringBuffer footerBuffer;
    public int slotCount;
    public int[] equippedSlots;
    public int[] bonusSlots;
    private int activeRow;
    private int blinkCounter;
    public int[][] cardTable;
    private int costCount;
    private int[] dropTable;
    private int[] dropWeights;
    private int[][] dropGrid;
    private int[][] lootGrid;
    private int[][] rewardGrid;
    private GameScreen game;
    private GameDataTable itemData;

    public final void render( Graphics graphics) {
      
        // State 0 sets the layout once and moves to state 1 with no break, so the first frame is
        // already drawn by the same call.
        switch (this.alertType) {
            default:
                break;

            case 0:
                handX = 160 - game.uiSheet.getFrameX(11) + 2;
                handY = 212;
                frameY = 140;
                selectedSlot = -1;
                selectedIndex = -1;
                this.activeRow = -1;
                listOffset = 0;
                this.firstVisibleSlot = 0;
                lineHeight = -1;
                panelX = 155;
                frameHeight = 107;
                frameWidth = 13;
                fadeTimer = 108;
                this.setReady(true); 
                this.setEditing(false);
                animFrame = 0;
                this.alertType++;
            case 1:
                // While a message is shown, only draw it and wait for confirm or back
                if (isBlocked) {
                    drawTooltip(graphics, false);
                    int key = game.getCanvas().getLastKey();
                    // Only key codes 16 and 131072 dismiss the message and are cleared; any other
                    // key stays pending for later frames.
                    if (key == 16 || key == 131072) {
                        this.clearPending();
                        game.canvas.clearLastKey();
                    }
                    break;
                }

                game.sceneManager.paint(graphics);
                game.sceneManager.paintOverlay(graphics);
                game.drawWorld(graphics);
                
                // The clip is reset first because earlier painting may leave a smaller one.
                // Sixteen background rows at 20 px pitch cover y 0 to 320, more than the 240 px
                // screen height.
                graphics.setClip(0, 0, 320, 240);
                for (int x = 0; x < 16; x++) {
                    graphics.drawImage(game.tileBackground, 0, x * 20, 0);
                }

                game.drawWindow(graphics, 37, 0, 246, 230);
                // barHeight is 40 minus the summed slot weight, e.g. a weight of 25 shows 15.
                this.barHeight = 40 - this.totalSlotWeight();
                int digitsWidth = IrisTransition.numberWidth(spriteSheet, this.barHeight, 10, 1);
                spriteSheet.draw2(graphics, 106, 171, 44);
                // The number is placed after the label: digitsWidth + 75 + width of frame 44 + 37.
                IrisTransition.drawNumber(graphics, spriteSheet, digitsWidth + 75 + spriteSheet.getFrameX(44) + 37, 173, this.barHeight, false, 10);

                // Frame 11 sits left of x = 160 and frame 12 right of it, overlapping by 1 px so
                // the strip is centred.
                int x = 160 - game.uiSheet.getFrameX(11);
                game.uiSheet.draw2(graphics, x, 185, 11);
                game.uiSheet.draw2(graphics, x + game.uiSheet.getFrameX(11) - 1, 185, 12);
                int slot;
                // Eight card slots at a 17 px pitch. Slots at or past slotCount get the extra icon
                // from drawItemIcon.
                for (slot = 0; slot < 8; ++slot) {
                    // activeRow -1 means no row is chosen, so no card contents are drawn in the
                    // strip.
                    if (this.activeRow != -1 && cardTable[this.activeRow][slot] != -1) {
                        font.draw2(graphics, 160 - game.uiSheet.getFrameX(11) + slot * 17 + 2, 186, itemData.getRangeA(cardTable[this.activeRow][slot]));
                    }
                    if (slot >= this.slotCount) {
                        drawItemIcon(graphics, 160 - game.uiSheet.getFrameX(11) + slot * 17 + 2, 1, 187);
                    }
                    if (editing && selectedSlot == slot) {
                    	drawBox(graphics, 160 - game.uiSheet.getFrameX(11) + slot * 17 + 1, 185, 17, 17, 16711373);
                    }
                }
            
                drawPanel(graphics, 54, 13, 96, 28);
                iconSprite.drawFrame(graphics, 102 - iconSprite.getFrameX(10) / 2, 27 - iconSprite.getFrameY(10) / 2, 10, this.phase);

                // lineHeight -1 means the cursor is above the list. blinkCounter runs 0 to 11: six
                // frames at the inner position, six shifted 2 to 3 px outward.
                if (lineHeight == -1) {
                	blinkCounter++;
                    if (blinkCounter < 6) {
                        game.uiSheet.draw2(graphics, 59, 22, 4142);
                        game.uiSheet.draw2(graphics, iconSprite.getFrameX(10) + 74, 22, 12334);

                    } else {
                        if (blinkCounter >= 12) {
                        	blinkCounter = 0;
                        }
                        game.uiSheet.draw2(graphics, 57, 22, 4142);
                        game.uiSheet.draw2(graphics, iconSprite.getFrameX(10) + 77, 22, 12334);
                    }
                }
                // The lower strip shows at most 8 equip slots, starting at firstVisibleSlot.
                if (editing || this.selectedIndex != -1) {
                    int centerX = 160 - game.uiSheet.getFrameX(11);
                    game.uiSheet.draw2(graphics, centerX, 210, 11);
                    game.uiSheet.draw2(graphics, centerX + game.uiSheet.getFrameX(11) - 1, 210, 12);
                    for (slot = this.firstVisibleSlot; slot < GameScreen.equipSlots.length && slot - this.firstVisibleSlot < 8; ++slot) {
                        if (GameScreen.equipSlots[slot] != -1) {
                            font.draw2(graphics, this.handX + (slot - this.firstVisibleSlot) * 17, handY, itemData.getRangeA(GameScreen.equipSlots[slot]));
                            // In edit mode a slot gets the overlay icon when it cannot be
                            // afforded, or at edit steps 0 and 1.
                            if (editing && (this.cannotAfford(slot) || editStep == 0 || editStep == 1)) {
                                drawItemIcon(graphics, this.handX + (slot - this.firstVisibleSlot) * 17, 1, handY);
                            }
                        }
                        // The highlight box marks selectedIndex while browsing, and in edit mode
                        // only at steps 2 and 3.
                        if (this.selectedIndex == slot && (!editing || (editStep == 2 || editStep == 3) && editing)) {
                            drawBox(graphics, this.handX + (slot - this.firstVisibleSlot) * 17 - 1, handY - 1, 17, 17, 16711373);
                        }
                    }
                    // The left arrow shows when the window has been scrolled. The right arrow
                    // needs more than 8 slots left after the window start and an occupied first
                    // visible slot.
                    if (this.firstVisibleSlot > 0) {
                        game.uiSheet.draw2(graphics, 160 - game.uiSheet.getFrameX(11) - 8, handY + 7 - game.uiSheet.getFrameY(32) / 2, 32);
                    }
                    if (this.firstVisibleSlot < GameScreen.equipSlots.length - 8 && GameScreen.equipSlots[this.firstVisibleSlot] != -1) {
                        game.uiSheet.draw2(graphics, 160 - game.uiSheet.getFrameX(11) + this.frameY + 8, handY + 7 - game.uiSheet.getFrameY(32) / 2, -2147483616);
                    }
                }
                drawPanel(graphics, 54, 47, 96, 121);

                game.uiSheet.draw2(graphics, 102 - game.uiSheet.getFrameX(9) / 2, 50, 1073741833);
                game.uiSheet.draw2(graphics, 102 - game.uiSheet.getFrameX(9) / 2, 165, 9);

                x = 102 - game.uiSheet.getFrameX(6) / 2;
                for (slot = 0; slot < 5; ++slot) {
                    game.uiSheet.draw2(graphics, x, slot * 19 + 72, 6);
                }
                int iconId = -1;
                // Six list rows starting at listOffset, so listOffset + 5 must stay below
                // cardTable.length. Rows whose column 8 is -1 are skipped, and drawing stops at
                // the first row with no linked slot.
                for (slot = 0; slot < 6; ++slot) {
                    if (cardTable[this.listOffset + slot][8] != -1) {
                        iconId = this.getLinkedSlot(this.listOffset + slot);
                        if (iconId == -1) {
                            break;
                        }
                        iconSprite.drawFrame(graphics, 102 - iconSprite.getFrameX(iconId) / 2, slot * 19 + 54, iconId, 1);
                    }
                }
                if (this.lineHeight > -1) {
                	blinkCounter++;
                    if (blinkCounter < 6) {
                        game.uiSheet.draw2(graphics, 59, this.lineHeight * 19 + 59, 4142);
                        game.uiSheet.draw2(graphics, iconSprite.getFrameX(iconId) + 74, this.lineHeight * 19 + 59, 12334);

                    } else {
                        if (blinkCounter >= 12) {
                        	blinkCounter = 0;
                        }
                        game.uiSheet.draw2(graphics, 57, this.lineHeight * 19 + 59, 4142);
                        game.uiSheet.draw2(graphics, iconSprite.getFrameX(iconId) + 77, this.lineHeight * 19 + 59, 12334);
                    }
                }
                // The lower panel sits under the upper one: top = frameWidth + fadeTimer + 3, e.g.
                // 13 + 108 + 3 = 124, and it is 44 px high.
                drawPanel(graphics, panelX, frameWidth + this.fadeTimer + 3, frameHeight, 44);

                game.uiSheet.draw2(graphics, panelX + this.frameHeight / 2 - game.uiSheet.getFrameX(6) / 2, frameWidth + this.fadeTimer + 3 + 22 - game.uiSheet.getFrameY(6) / 2, 6);
                game.uiSheet.draw2(graphics, panelX + this.frameHeight / 2 - game.uiSheet.getFrameX(6) / 2, frameWidth + this.fadeTimer + 3 + 22 - game.uiSheet.getFrameY(6) / 2 - 16, 17);
                game.uiSheet.draw2(graphics, panelX + this.frameHeight / 2 - game.uiSheet.getFrameX(6) / 2, frameWidth + this.fadeTimer + 3 + 22 + game.uiSheet.getFrameY(6) / 2 + 3, 18);
                // Two equipped entries, 23 px apart. Drawing stops at the first one with no linked
                // slot.
                for (slot = 0; slot < 2; ++slot) {
                    if (equippedSlots[slot] != -1 && cardTable[equippedSlots[slot]][8] != -1) {
                        int linkedId = this.getLinkedSlot(equippedSlots[slot]);
                        if (linkedId == -1) {
                            break;
                        }
                        iconSprite.drawFrame(graphics, panelX + this.frameHeight / 2 - game.uiSheet.getFrameX(6) / 2 + 19, slot * 23 + (frameWidth + this.fadeTimer + 5), linkedId, 1);
                    }
                }

                // The upper panel uses frameWidth as its top, frameHeight as its width and
                // fadeTimer as its height: 107 by 108 at (155, 13).
                drawPanel(graphics, panelX, frameWidth, frameHeight, this.fadeTimer);

                // The text area is inset 3 px on each side, e.g. x 158, y 16, 101 wide, 102 high.
                int modeAreaX = panelX + 3;
                int modeAreaY = frameWidth + 3;
                int modeAreaW = frameHeight - 6;
                int modeAreaH = this.fadeTimer - 6;
                
		        // animFrame 0 rebuilds the detail text and falls into 1, which draws it. Setting
		        // animFrame = 0 anywhere forces a rebuild on the next frame.
		        switch (this.animFrame) {
		        	default:
		        		break;
                    case 0:
                    	comboTable = null;
                    	// The scroll area is the text height minus two header lines and 2 px; the
                    	// +modeAreaY and -modeAreaY cancel. It is then cut to whole lines, e.g.
                    	// fontHeight 12 and height 102 give 76, which is 6 lines, so 72.
                    	detailMaxScroll = modeAreaH - ((GameView.fontHeight << 1) + modeAreaY + 2 - modeAreaY);
                        detailPageCount = detailMaxScroll / GameView.fontHeight;
                        int lc = detailPageCount * GameView.fontHeight;
                        if (detailMaxScroll > lc) {
                        	detailMaxScroll = lc;
                        }
                        // count is the moving text y and detailTop the fixed clip top. Both start
                        // just under the two header lines.
                        count = (GameView.fontHeight << 1) + modeAreaY + 2;
                        detailTop = count;
                        this.animFrame++;
                        frameIndex2 = 0;
                        scrollStep = 2;
                        wrappedLines = null;
                        // The text comes from one of three sources: the ready state (selected
                        // equip slot or a fixed hint), row browsing (name, count and tiered
                        // texts), or the current edit step.
                        if (this.ready) {
                            if (selectedIndex != -1) {
                                this.showItemInfo(GameScreen.equipSlots[this.selectedIndex]);
                                detailBuffer = new StringBuffer(detailTitle);

                            } else {
                                titleBuffer.delete(0, titleBuffer.length());
                                footerBuffer.delete(0, footerBuffer.length());
                                detailTitle = "\u67e5\u770b\u7ec4\u6210\u5957\u62db\u7684\u5355\u4e2a\u62db\u5f0f"; // 查看组成套招的单个招式
                                detailBuffer = new StringBuffer(detailTitle);
                            }
                        } else if (!this.editing) {
                            titleBuffer.delete(0, titleBuffer.length());
                            footerBuffer.delete(0, footerBuffer.length());
                            // The title is fixed text for the row in bonusSlots[0], other fixed
                            // text when column 8 is empty, and otherwise the looked-up name.
                            titleBuffer.append(this.activeRow == this.bonusSlots[0] ? "\u6211\u7684\u5927\u62db" : (cardTable[this.activeRow][8] == -1 ? "\u6b64\u4f4d\u4e3a\u7a7a\uff01" : this.lookupName(cardTable[this.activeRow][8])));
                            footerBuffer.append(cardTable[this.activeRow][9]).append("\u4eba\u65a9"); // 人斩
                            detailTitle = GameDataTable.getText(cardTable[this.activeRow][8], 0);
                            costCount = cardTable[this.activeRow][9];
                            detailBuffer = new StringBuffer(detailTitle);
                            // Counts of at least 10, 100 and 1000 each append one more text piece
                            // (text index 1, 2, 3), joined by '&' markers.
                            if (costCount >= 10) {
                                detailBuffer.append('&');
                                detailBuffer.append("\u5341\u4eba\u65a9:").append('&').append(GameDataTable.getText(cardTable[this.activeRow][8], 1)).append('&');
                                if (costCount >= 100) {
                                    detailBuffer.append("\u767e\u4eba\u65a9:").append('&').append(GameDataTable.getText(cardTable[this.activeRow][8], 2)).append('&');
                                    if (costCount >= 1000) {
                                        detailBuffer.append("\u5343\u4eba\u65a9:").append('&').append(GameDataTable.getText(cardTable[this.activeRow][8], 3));
                                    }
                                }
                            }
                        } else {
                            switch (this.editStep) {
                                case 0:
                                    this.showItemInfo(cardTable[this.activeRow][selectedSlot]);
                                    break;
                                case 2:
                                case 3:
                                    this.showItemInfo(GameScreen.equipSlots[this.selectedIndex]);
                                    this.handleSlotInput();
                                    break;
                                default:
                                    break;
                            }
                        }
                        // The wrap width equals modeAreaW (frameHeight - 6), so wrapped lines fit
                        // the clip set by drawWrappedText.
                        wrappedLines = wrapTextWidth(detailBuffer.toString(), graphics.getFont(), frameHeight - 6);
                        refreshItemList();
                    case 1:
                        graphics.setClip(0, 0, 320, 240);
                        graphics.setColor(textColor);
                        graphics.drawString(titleBuffer.toString(), modeAreaX, modeAreaY, 0);
                        graphics.drawString(footerBuffer.toString(), modeAreaX, modeAreaY + GameView.fontHeight + 1, 0);

                        // When the text has scrolled past its last line it restarts at the top and
                        // the delay restarts. Otherwise, and only if the lines exceed one page, it
                        // moves up scrollStep px per frame once frameIndex2 has passed 10.
                        if (this.drawWrappedText(graphics, wrappedLines, modeAreaX, count, modeAreaW, detailMaxScroll, 0, detailTop, true, 0, null, textColor)) {
                            count = detailTop;
                            frameIndex2 = 0;

                        } else if (wrappedLines.length > detailPageCount && frameIndex2++ > 10) {
                            count -= scrollStep;
                        }
                        break;
		        }

                paintPopup(graphics);
                paintDialog(graphics);
                // In a scripted session, steps of type 6 and 7 advance on their own. The second
                // check lets a 6 followed by a 7 both pass in the same frame.
                if(inChange)
                {
                	if(this.getScriptParam(scriptPos, 0)==6)
                	{
                		this.advanceStep();
                	}
                	if(this.getScriptParam(scriptPos, 0)==7)
                	{
                		this.advanceStep();
                	}
                }
                // Input goes to exactly one handler, in this order: overlay, close, ready state,
                // row browsing, editing.
                if (overlayActive) {
                    handleOverlay();
               } else if (closeRequested) {
                   handleClose();
               } else if (this.ready) {
                   if (this.selectedIndex != -1) {
                       switch (game.canvas.getLastKey()) {
                           case 1:
                               if (selectedIndex - 1 >= 0) {
                            	   selectedIndex--;
                                   animFrame = 0;
                                   if (selectedIndex < this.firstVisibleSlot) {
                                       this.firstVisibleSlot = selectedIndex;
                                   }
                               }
                               break;

                           case 2:
                               // Moving right needs a slot after the selection, and either an
                               // occupied eighth visible slot or a selection not yet at the window
                               // edge. firstVisibleSlot + 7 must be a valid index.
                               if (selectedIndex + 1 < GameScreen.equipSlots.length && (GameScreen.equipSlots[this.firstVisibleSlot + 7] != -1 || selectedIndex < this.firstVisibleSlot + 7)) {
                            	   selectedIndex++;
                                   if (selectedIndex <= GameScreen.equipSlots.length) {
                                       animFrame = 0;
                                   }
                                   // Passing the right edge scrolls the window by one, unless the
                                   // new slot is empty; then the move is undone.
                                   if (selectedIndex > this.firstVisibleSlot + 7) {
                                       if (GameScreen.equipSlots[selectedIndex] == -1) {
                                    	   selectedIndex--;
                                           break;
                                       }
                                       this.firstVisibleSlot = selectedIndex - 7;
                                   }
                               }
                               break;

                           case 131072:
                               if (this.ready) {
                            	   selectedIndex = -1;
                                   animFrame = 0;
                               }
                               break;
                       }
                       // The key is cleared after handling so one press acts only once.
                       game.canvas.clearLastKey();
                   } else {
                       switch (game.canvas.getLastKey()) {
                           default:
                               break;

                           case 16:
                            	 // Each action runs only when advanceStep() returns true;
                            	 // otherwise the current hint text is shown for 200.
                            	 if(this.advanceStep())
                                 {
                        		 selectedIndex = 0;
                                 this.firstVisibleSlot = 0;
                                 animFrame = 0;
                                 }
                                 else
                                     showMessage(hintMessages[this.currentHintIndex()], 200);
                               break;

                           case 131072:
                        	   if(this.advanceStep())
                               {
                                   closeMenu();
                               }
                               else
                                   showMessage(hintMessages[this.currentHintIndex()], 200);
                               break;

                           // This leaves the ready state and puts the cursor on the first row, at
                           // the top of the visible list.
                           case 8:
                        	   if(this.advanceStep() || this.isFirstStep())
                               {
                        		   this.setReady(false);
                                   this.activeRow = 0;
                                   this.listOffset = 0;
                                   this.lineHeight = 0;
                               }
                               else
                                   showMessage(hintMessages[this.currentHintIndex()], 200);
                               break;
                       }
                       game.canvas.clearLastKey();
                   }
               } else if (!this.editing) {
                   switch (game.canvas.getLastKey()) {
                       default:
                           break;

                           case 131072:
                        	  if(this.advanceStep())
                              {
                                  closeMenu();
                              }
                              else
                                  showMessage(hintMessages[this.currentHintIndex()], 200);
                               break;

                        case 16:
                            	if(this.advanceStep())
                                {
                           	 if (cardTable[this.activeRow][8] != -1) {
                                    // An id of -2 opens menu 1, any other non-empty id opens menu
                                    // 0, and an empty row opens nothing.
                                    if (cardTable[this.activeRow][8] == -2) {
                                 	 openMenu(1, 127, 38);
                                    }else{
                                     	 openMenu(0, 127, 38);
                                    }
                                 }
                                }
                                else
                                    showMessage(hintMessages[this.currentHintIndex()], 200);
                               break;

                           case 4:
                        	  // isFirstStep() also lets row navigation through when advanceStep()
                        	  // refuses it.
                        	  if(this.advanceStep() || this.isFirstStep())
                              {
                                   // Moving up from row 0 gives activeRow -1, which returns to the
                                   // ready state and resets the list offset.
                                   this.activeRow--;
                                   if (this.activeRow < this.listOffset) {
                                	   this.listOffset = this.activeRow;
                                   }
                                   if (this.activeRow == -1) {
                                	   this.setReady(true);
                                       this.listOffset = 0;
                                   } else {
                                       animFrame = 0;
                                   }
                                   // lineHeight is the cursor row within the six visible rows. It
                                   // stays 0 while the list scrolls up and reaches -1 only when
                                   // leaving the list.
                                   if (lineHeight > -1) {
                                       if (lineHeight == 0) {
                                           if (this.activeRow == -1) {
                                           	lineHeight--;
                                           }
                                       } else {
                                           lineHeight--;
                                       }
                                   }
                             }
                             else
                                  showMessage(hintMessages[this.currentHintIndex()], 200);
                               break;

                           case 8:
                    	   if(this.advanceStep() || this.isFirstStep())
                           {
                        	   // Moving down is clamped to the last row, and a move onto a row
                        	   // with an empty column 8 is undone.
                        	   this.activeRow++;
                               if (this.activeRow >= cardTable.length) {
                             	  this.activeRow = cardTable.length - 1;
                               } else if (cardTable[this.activeRow][8] != -1) {
                                   animFrame = 0;
                               } else {
                                   this.activeRow--;
                               }
                               if (this.activeRow >= this.listOffset + 6) {
                                   this.listOffset = this.activeRow - 5;
                               }
                               // lineHeight is capped at 5, the last visible row, and goes back by
                               // one when the cursor lands on an empty row.
                               if (lineHeight < 5) {
                                   lineHeight++;
                               }
                               if (cardTable[this.activeRow][8] == -1) {
                                   lineHeight--;
                               }
                           }
                           else
                               showMessage(hintMessages[this.currentHintIndex()], 200);
                             break;
                   }
                   game.canvas.clearLastKey();

               } else {
                   int key = game.getCanvas().getLastKey();
                   switch (this.editStep) {
                       case 0:
                           switch (key) {
                              default:
                            	  break;
                               case 16:
                            	   if(this.advanceStep())
                                {
                                	 // Choosing a slot at or past the end of the filled slots
                                	 // opens dialog 9 instead of going to edit step 1.
                                	 int endSlot = this.findEndOfSlots();

                                     if (selectedSlot >= endSlot) {
                                    	 open(9, false, 9);
                                     } else {
                                         editStep = 1;
                                         openMenu(2, 160, 108);
                                     }
                                }
                                	 else
                                         showMessage(hintMessages[this.currentHintIndex()], 200);
                                     break;

                                case 131072:
                                	if(this.advanceStep())
                                    {
                                        this.tryActivateCombo();
                                    }
                                    	else
                                            showMessage(hintMessages[this.currentHintIndex()], 200);
                                    break;

                                case 1:
                                	 // isHighlightStep() also lets slot movement through when
                                	 // advanceStep() refuses it.
                                	 if(this.advanceStep() || this.isHighlightStep())
                                     {
                                		 if (selectedSlot - 1 >= 0) {
                                              animFrame = 0;
                                          }
                                          // The cursor is clamped at 0, and the detail text is
                                          // rebuilt only if the cursor actually moved.
                                          selectedSlot = (selectedSlot - 1 < 0 ? 0 : selectedSlot - 1);
                                     }
                                     else
                                         showMessage(hintMessages[this.currentHintIndex()], 200);
                                     break;

                                case 2:
                                	if(this.advanceStep() || this.isHighlightStep())
                                    {
                                   	 // The cursor is clamped to slotCount - 1, and the rebuild
                                   	 // happens only when it moved.
                                   	 selectedSlot++;
                                        if (selectedSlot > slotCount - 1) {
                                        	  selectedSlot = slotCount - 1;
                                        } else {
                                            animFrame = 0;
                                        }
                                  }
                                    else
                                        showMessage(hintMessages[this.currentHintIndex()], 200);
                                    break;
                           }
                           break;
                       case 2:
                       case 3:
                           this.handleSlotInput();
                           break;
                       default:
                           break;
                   }
                   game.getCanvas().clearLastKey();
               }

                break;
        }
    }
    
    public final void drawMasterMarker(Graphics graphics, int i, int j) {
        // An id of -2 is drawn as icon frame 11, and -1 draws nothing.
        if (equippedSlots[this.masterSlot] != -1) {
        	 int iconId = cardTable[equippedSlots[this.masterSlot]][8];
             if (iconId == -2) {
                 iconId = 11;
             }
             if (iconId != -1) {
                 iconSprite.draw2(graphics, 130, 294, iconId);
            }
        }
    }
    
    public final void drawTooltip( Graphics graphics,boolean flag) {
        // With flag set, the box grows by the height of frame 27 plus 5 px, so the two button
        // frames fit one blank line below the text.
        int extraHeight = flag ? game.uiSheet.getFrameY(27) + 5 : 0;
         // The box starts 5 px left of and above the text origin.
         game.drawRoundBox(graphics, this.messageX - 5, this.messageY - 5, this.messageWidth, this.messageHeight + extraHeight);
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(textColor);
        for (int i = 0; i < this.wrappedLines.length; ++i) {
            graphics.drawString(this.wrappedLines[i],  this.messageX, this.messageY + 3 + GameView.fontHeight * i, 0);
        }
        if (flag) {
             game.uiSheet.draw2(graphics,  this.messageX, this.messageY + 3 + (this.wrappedLines.length + 1) * GameView.fontHeight, 27);
             game.uiSheet.draw2(graphics, this.messageX - 5 + this.messageWidth - game.uiSheet.getFrameX(27) - 5, this.messageY + 3 + (this.wrappedLines.length + 1) * GameView.fontHeight, 26);
        }
    }

    // When takeSnapshot is set, the card table and slots are backed up and a fixed slot layout is loaded
    public final void startSession(boolean takeSnapshot, int mode) {
        this.scriptPos = 0;
        this.scriptTick = 0;
        this.inChange = true;
        this.takeSnapshot = takeSnapshot;
        this.sessionMode = mode;
        // Mode 2 uses rewardGrid; every other mode uses lootGrid.
        if (this.sessionMode == 2) {
            activeTable = rewardGrid;
        }else{
        	 activeTable = lootGrid;
        }
        if (this.takeSnapshot) {
            // dropGrid must have no more rows than cardTable, and no row longer than the matching
            // cardTable row.
            for (int row = 0; row < dropGrid.length; ++row) {
                for (int col = 0; col < dropGrid[row].length; ++col) {
                    dropGrid[row][col] = cardTable[row][col];
                }
            }
            // The old equip slots and equipped entries are saved into dropTable and dropWeights
            // before being overwritten.
            System.arraycopy(GameScreen.equipSlots, 0, dropTable, 0, dropTable.length);
            clearSlotLinks();
            resetSlotState();
            for (int slot = 0; slot < GameScreen.equipSlots.length; ++slot) {
                GameScreen.equipSlots[slot] = -1;
            }
            // Fixed layout: slot 0 holds 12, slot 1 holds 0, all other slots -1, and both equipped
            // entries are empty.
            GameScreen.equipSlots[0] = 12;
            GameScreen.equipSlots[1] = 0;
            System.arraycopy(equippedSlots, 0, dropWeights, 0, dropWeights.length);
            equippedSlots[0] = -1;
            equippedSlots[1] = -1;
            // readyCount keeps the slotCount from the moment of the snapshot.
            this.readyCount = this.slotCount;
        }
    }

    // Draws the lines clipped to the area starting at clipTop; lines may carry colored spans from the combo tables.
    // Returns true once a scrolling text has moved past its last line.
    public final boolean drawWrappedText(Graphics graphics, String[] lines, int x, int y, int width, int height, int firstLine, int clipTop, boolean flag, int tableSelect, int[] colorTable, int color) {
        if (lines == null) {
            return false;
        }
        // Scroll mode applies only when the text has more lines than one page.
        if (flag) {
            flag = lines.length > this.detailPageCount;
        }
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(16777215);
        graphics.setClip(x, clipTop, width, height);
        for (int line = firstLine; line < lines.length; ++line) {
            // In scroll mode, once y has moved off clipTop, lines wholly outside the clip are
            // skipped. It returns true only when the last line lies wholly above the clip.
            if (flag && clipTop != y) {
                if ((line - firstLine + 1) * graphics.getFont().getHeight() + y < clipTop || (line - firstLine) * graphics.getFont().getHeight() + y > clipTop + height) {
                    if (line != lines.length - 1 || (line - firstLine + 1) * graphics.getFont().getHeight() + y >= clipTop) {
                        continue;
                    }
                    return true;
                }
            } else if ((line - firstLine + 1) * graphics.getFont().getHeight() > height) {
                return false;
            }
            // Marks come in triples: colour key, start, end. An end of -1 runs to the end of the
            // line. They must be in order and must not overlap, because start moves forward.
            int[] marks;
            if (colorTable == null) {
                if (tableSelect == 0) {
                    // With no colorTable given, tableSelect 0 picks comboTable and any other value
                    // picks altComboTable.
                    marks = filterEntries(line, comboTable);
                } else {
                    marks = filterEntries(line, altComboTable);
                }
            } else {
                marks = filterEntries(line, colorTable);
            }
            int start = 0;
            int offsetX = 0;
            int lineY = y + (line - firstLine) * graphics.getFont().getHeight();
            if (marks != null) {
                int markCount = marks.length / 3;
                for (int mark = 0; mark < markCount; ++mark) {
                    int markStart = marks[mark * 3 + 1];
                    int markEnd = marks[mark * 3 + 2];
                    if (markStart != 0) {
                        graphics.setColor(color);
                        graphics.drawString(lines[line].substring(start, markStart), x + offsetX, lineY, 0);
                        offsetX += graphics.getFont().stringWidth(lines[line].substring(start, markStart));
                    }
                    if (markEnd == -1) {
                        setRarityColor(graphics, marks[mark * 3]);
                        graphics.drawString(lines[line].substring(markStart, lines[line].length()), offsetX + x, lineY, 0);
                        break;
                    }
                    setRarityColor(graphics, marks[mark * 3]);
                    graphics.drawString(lines[line].substring(markStart, marks[mark * 3 + 2]), x + offsetX, lineY, 0);
                    offsetX += graphics.getFont().stringWidth(lines[line].substring(markStart, marks[mark * 3 + 2]));
                    // After the last mark the rest of the line is drawn at the width of the prefix
                    // up to markEnd.
                    if (mark == markCount - 1) {
                        graphics.setColor(color);
                        graphics.drawString(lines[line].substring(markEnd, lines[line].length()), graphics.getFont().stringWidth(lines[line].substring(0, markEnd)) + x, lineY, 0);
                    }
                    start = markEnd;
                }
            } else {
                graphics.setColor(color);
                graphics.drawString(lines[line], x, lineY, 0);
            }
        }
        return false;
    }

    
}
