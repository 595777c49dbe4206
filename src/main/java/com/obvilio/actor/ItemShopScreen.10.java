package com.obvilio.actor;

import javax.microedition.lcdui.Graphics;
import com.obvilio.engine.Sprite;
import com.obvilio.engine.SpriteBase;
import com.obvilio.render.ResourceLoader;
import java.io.IOException;

public final class ItemShopScreen {

	public static int textColor = 2752496;
	public static int[][] bagSlots;
	private static int idColumn;
	private static int attributeColumn;
	private static int durationColumn;
	private static int lineGap;
	private static final int[][] mapMarkers;
	private static final int[][] mapCursorPositions;
	private static final int[] mapSplitColumns;
	public int mapMode;
	private int menuState;
	private int gridColumns;
	private int gridRows;
	private int menuIndex;
	private int descBoxHeight;
	private int descBoxWidth;
	private int descTextX;
	private int descClipTop;
	private int descLineHeight;
	private int scrollStep;
	private int cellWidth;
	private int cellHeight;
	private int textWidth;
	private int tick;
	public SpriteBase icons;
	public int descScrollY;
	private int sellStep;
	private int equipStep;
	private String descText;
	private String[] descLines;
	private String confirmText;
	private String[] confirmLines;
	private SpriteBase panelSprite;
	private SpriteBase frameSprite;
	private int mapScrollX;
	private int mapScrollY;
	private boolean popupActive;
	private int mapScale;
	private int mapViewWidth;
	private int mapViewHeight;
	private int mapViewX;
	private int mapViewY;
	private int mapScrollSpeed;
	private int mapMinX;
	private int mapMaxX;
	private int mapMinY;
	private int mapMaxY;
	private int cursor;
	private int shopMode;
	private int forceRefresh;
	private int teleportCount;
	private int teleportIndex;
	private int blinkTick;
	private int bannerPhase;
	private int bannerTimer;
	private Sprite effects;
	private int hitX;
	private int hitY;
	public int scrollDelay;
	private int step = 0;
	private int pageIndex;
	public int[][] equipSlots;
	private int[][] cooldowns;
	private int sellPhase;
	private int lastCursor;
	private int panelWidth;
	private int panelHeight;
	private int lineSpacing;
	private int panelX;
	private int panelY;
	private int listTop;
	private int pageScroll;
	private int actionLock;
	private int useResult;
	private int confirmKind;
	public int[] switchStates;
	private boolean bannerVisible;
	private int bannerFrame;
	private int bannerAnim;
	private int bannerY;
	public int amount;
	private boolean hitEffectActive;
	private int hitFrame;
	private boolean castEffectActive;
	private int castFrame;
	private boolean auraEffectActive;
	private int auraFrame;
	private boolean sweepActive;
	private int sweepFrame;
	private int sweepX;
	private int[] teleportMaps;
	public int[] visitedMaps;
	private GameScreen game;
	private GameData data;

	public final void drawMap(Graphics graphics) {
		mapSwitch: switch (this.mapMode) {
			// world map
			case 0:
				this.game.scene.drawBackground(graphics);
				this.game.scene.drawForeground(graphics);
				this.game.drawStatusBar(graphics);
				graphics.setClip(0, 0, 320, 240);
				for (int row = 0; row < 16; row++) {
					graphics.drawImage(this.game.borderImage, 0, row * 20, 0);
				}
				this.game.drawFramePanel(graphics, 37, 0, 246, 230);
				graphics.setClip(0, 0, 320, 240);
				this.game.titleSprite.draw(graphics, 160 - this.game.titleSprite.getWidth(45), 5, 45);
				this.game.titleSprite.draw(graphics, 160, 5, 46);
				graphics.setClip(0, 0, 320, 240);
				graphics.drawImage(this.game.worldMapImage, 57, 23, 0);
				this.drawFrame(graphics, 57, 23, 201, 151);
				for (int map = 0; map < ItemShopScreen.mapMarkers.length; map++) {
					// Maps 14 and 17 never get a marker or a cursor on the world map.
					if (this.visitedMaps[map] == 1 && map != 14 && map != 17) {
						this.game.iconSprite.draw(graphics, ItemShopScreen.mapMarkers[map][0] + 57, ItemShopScreen.mapMarkers[map][1] + 23, 47);
					}
				}
				graphics.setClip(0, 0, 320, 240);
				graphics.setColor(ItemShopScreen.textColor);
				graphics.drawString(GameScreen.mapNames[GameScreen.currentMap], 160, 195, 33);
				this.game.iconSprite.draw(graphics, 160 - this.game.iconSprite.getWidth(5) / 2, 200, 5);
				graphics.setClip(0, 0, 320, 240);
				graphics.setColor(96941);
				graphics.drawString("0\u952e\u5207\u6362\u5730\u56fe", 160, 223, 33);
				if (GameScreen.currentMap != 14 && GameScreen.currentMap != 17 && GameScreen.currentMap < ItemShopScreen.mapCursorPositions.length) {
					// the cursor bobs up and down
					if (this.blinkTick < 4) {
						this.game.iconSprite.draw(graphics, ItemShopScreen.mapCursorPositions[GameScreen.currentMap][0] + 20, ItemShopScreen.mapCursorPositions[GameScreen.currentMap][1] + 53 + 2, 46);
					} else {
						this.game.iconSprite.draw(graphics, ItemShopScreen.mapCursorPositions[GameScreen.currentMap][0] + 20, ItemShopScreen.mapCursorPositions[GameScreen.currentMap][1] + 53, 46);
					}
				}
				this.blinkTick++;
				if (this.blinkTick == 8) {
					this.blinkTick = 0;
				}
				break;
			// local map
			case 1:
				{
					// Step 0 lays out the view once and falls through to drawing. Step 1 only
					// draws, so scrolling set by the keys persists. Any other step draws nothing.
					switch (this.step) {
						case 0:
							this.game.scene.drawBackground(graphics);
							this.game.scene.drawForeground(graphics);
							this.game.drawStatusBar(graphics);
							graphics.setClip(0, 0, 320, 240);
							for (int row = 0; row < 16; row++) {
								graphics.drawImage(this.game.borderImage, 0, row * 20, 0);
							}
							this.game.drawFramePanel(graphics, 37, 0, 246, 230);
							graphics.setClip(0, 0, 320, 240);
							this.mapScale = 2;
							this.mapViewWidth = 200;
							this.mapViewHeight = 150;
							this.mapViewX = 57;
							this.mapViewY = 23;
							// Positions are 22.10 fixed point, so >> 10 gives pixels. With
							// mapScale 2 the 200x150 view covers 800x600 map pixels, and (200 >>
							// 1) << 2 = 400 centres the hero horizontally, shifted by 37.
							this.mapScrollX = (Actor.getInstance().posX >> 10) - (this.mapViewWidth >> 1 << this.mapScale) + 37;
							this.mapScrollY = (Actor.getInstance().posY >> 10) - (this.mapViewHeight >> 1 << this.mapScale);
							this.mapScrollSpeed = 16;
							if (GameScreen.currentMap < ItemShopScreen.mapSplitColumns.length) {
								// Split columns count 16-pixel tiles. Only the part of the map on
								// the hero's side of the split column can be scrolled: split 40
								// gives 0..624 on the left or 640..map width on the right.
								if (Actor.getInstance().posX >> 10 < ItemShopScreen.mapSplitColumns[GameScreen.currentMap] << 4) {
									this.mapMinX = 0;
									this.mapMaxX = ItemShopScreen.mapSplitColumns[GameScreen.currentMap] - 1 << 4;
								} else {
									this.mapMaxX = this.game.scene.getTileMap().getPixelWidth();
									this.mapMinX = ItemShopScreen.mapSplitColumns[GameScreen.currentMap] << 4;
								}
							} else {
								this.mapMinX = 0;
								this.mapMaxX = this.game.scene.getTileMap().getPixelWidth();
							}
							this.mapMinY = 0;
							this.mapMaxY = this.game.scene.getTileMap().getPixelHeight();
							this.step++;
							break;
						case 1:
							break;
						default:
							break mapSwitch;
					}
					// Scrolling may pass each edge by 16 pixels. The right-edge clamp comes last,
					// so it wins when the allowed range is narrower than the 800-pixel view.
					this.mapScrollX = Math.max(this.mapMinX - 16, this.mapScrollX);
					this.mapScrollX = Math.min(this.mapMaxX + 16 - (this.mapViewWidth << this.mapScale), this.mapScrollX);
					// A map shorter than the 600-pixel view height is centred vertically instead
					// of clamped: a 400-pixel map gives scrollY = -300 + 200 = -100.
					if (this.mapViewHeight << this.mapScale > this.mapMaxY + 16) {
						this.mapScrollY = -(this.mapViewHeight >> 1 << this.mapScale) + (this.mapMaxY >> 1);
					} else {
						this.mapScrollY = Math.min(this.mapMaxY + 16 - (this.mapViewHeight << this.mapScale), this.mapScrollY);
						this.mapScrollY = Math.max(-16, this.mapScrollY);
					}
					this.game.scene.getTileMap().drawMinimap(graphics, this.mapScrollX, this.mapScrollY, this.mapViewWidth << this.mapScale, this.mapViewHeight << this.mapScale, this.mapViewX, this.mapViewY, this.mapScale);
					// The subtraction happens before the shift: (world - scroll) >> scale. A hero
					// 80 pixels right of the scroll origin lands 20 pixels into the view.
					int heroX = (Actor.getInstance().posX >> 10) - this.mapScrollX >> this.mapScale;
					int markerY = (Actor.getInstance().posY >> 10) - this.mapScrollY >> this.mapScale;
					int boxWidth = -Actor.getInstance().boxLeft + Actor.getInstance().boxRight >> this.mapScale;
					int boxHeight = -Actor.getInstance().boxTop + Actor.getInstance().boxBottom >> this.mapScale;
					if (this.isVisibleX(this.mapViewX + heroX - (boxWidth >> 1) + this.game.iconSprite.getWidth(43), this.mapViewX + heroX - (boxWidth >> 1))
							&& this.isVisibleY(this.mapViewY + markerY - boxHeight - 2 + this.game.iconSprite.getHeight(43), this.mapViewY + markerY - boxHeight - 2)) {
						this.game.iconSprite.draw(graphics, heroX + this.mapViewX - (boxWidth >> 1), this.mapViewY + markerY - boxHeight - 2, 43);
					}
					for (int actorIndex = 0; actorIndex < Actor.actorTable.length; actorIndex++) {
						byte actorType = Actor.actorTable[actorIndex][0];
						// The expression is 1 only for the listed actor types, so only those
						// actors get a marker.
						if ((actorType != 51 && actorType != 51 && actorType != 53 && actorType != 61 && actorType != 85 && actorType != 65 && actorType != 57
								&& actorType != 52 && actorType != 54 && actorType != 55 && actorType != 56 && actorType != 58 && actorType != 67 && actorType != 86
								&& actorType != 60 ? 0 : 1) != 0) {
							// Each actorTable row holds the type in byte 0 and two-byte x and y
							// values at offsets 1 and 3. These are map pixels, shifted down to
							// minimap scale like the hero.
							int actorX = ResourceLoader.readValue(Actor.actorTable[actorIndex], 1, 2) - this.mapScrollX >> this.mapScale;
							markerY = ResourceLoader.readValue(Actor.actorTable[actorIndex], 3, 2) - this.mapScrollY >> this.mapScale;
							// A quest marker takes precedence over a reward marker, which takes
							// precedence over the plain actor icon. Both special icons sit beside
							// icon 42, offset 2 or 4 pixels to the right.
							if (this.data.hasQuest(GameScreen.getSceneId(), actorIndex, GameData.getFlag(0))) {
								if (this.isVisibleX(this.mapViewX + actorX - (boxWidth >> 1) + this.game.iconSprite.getWidth(43) + 2, this.mapViewX + actorX - (boxWidth >> 1) + 2)) {
									if (this.isVisibleY(this.mapViewY + markerY - boxHeight - 4, this.mapViewY + markerY - boxHeight - 4 - this.game.iconSprite.getHeight(44))) {
										this.game.iconSprite.draw(graphics, this.mapViewX + actorX - (boxWidth >> 1) + 2, this.mapViewY + markerY - boxHeight - this.game.iconSprite.getHeight(44) - 4, 44);
									}
									if (this.isVisibleY(this.mapViewY + markerY - boxHeight - 2 + this.game.iconSprite.getHeight(42), this.mapViewY + markerY - boxHeight - 2)) {
										this.game.iconSprite.draw(graphics, actorX + this.mapViewX - (boxWidth >> 1), this.mapViewY + markerY - boxHeight - 2, 42);
									}
								}
							} else if (this.data.hasQuestReward(GameScreen.getSceneId(), actorIndex, 0)) {
								if (this.isVisibleX(this.mapViewX + actorX - (boxWidth >> 1) + this.game.iconSprite.getWidth(43) + 4, this.mapViewX + actorX - (boxWidth >> 1) + 4)) {
									if (this.isVisibleY(this.mapViewY + markerY - boxHeight - 4, this.mapViewY + markerY - boxHeight - 4 - this.game.iconSprite.getHeight(45))) {
										this.game.iconSprite.draw(graphics, this.mapViewX + actorX - (boxWidth >> 1) + 4, this.mapViewY + markerY - boxHeight - this.game.iconSprite.getHeight(45) - 4, 45);
									}
									if (this.isVisibleY(this.mapViewY + markerY - boxHeight - 2 + this.game.iconSprite.getHeight(42), this.mapViewY + markerY - boxHeight - 2)) {
										this.game.iconSprite.draw(graphics, actorX + this.mapViewX - (boxWidth >> 1), this.mapViewY + markerY - boxHeight - 2, 42);
									}
								}
							} else if (this.isVisibleX(this.mapViewX + actorX - (boxWidth >> 1) + this.game.iconSprite.getWidth(43), this.mapViewX + actorX - (boxWidth >> 1))
									&& this.isVisibleY(this.mapViewY + markerY - boxHeight - 2 + this.game.iconSprite.getHeight(41), this.mapViewY + markerY - boxHeight - 2)) {
								this.game.iconSprite.draw(graphics, actorX + this.mapViewX - (boxWidth >> 1), this.mapViewY + markerY - boxHeight - 2, 41);
							}
						}
					}
					// mask the markers that stick out of the map view
					graphics.setColor(2569529);
					graphics.fillRect(this.mapViewX - this.game.iconSprite.getWidth(43), this.mapViewY + markerY - boxHeight - 20, this.game.iconSprite.getWidth(43), this.game.iconSprite.getHeight(43) + 20);
					graphics.fillRect(this.mapViewX + this.mapViewWidth, markerY + this.mapViewY - boxHeight - 20, this.game.iconSprite.getWidth(43), this.game.iconSprite.getHeight(43) + 20);
					graphics.fillRect(this.mapViewX, this.mapViewY - this.game.iconSprite.getHeight(43), this.mapViewWidth, this.game.iconSprite.getHeight(43));
					graphics.fillRect(this.mapViewX, this.mapViewY + this.mapViewHeight, this.mapViewWidth, this.game.iconSprite.getHeight(43));
					this.drawFrame(graphics, this.mapViewX, this.mapViewY, this.mapViewWidth + 1, this.mapViewHeight + 1);
					graphics.setClip(0, 0, 320, 240);
					graphics.setColor(2569529);
					graphics.setClip(0, 0, 320, 240);
					this.game.titleSprite.draw(graphics, 160 - this.game.titleSprite.getWidth(47), 8, 47);
					this.game.titleSprite.draw(graphics, 160, 8, 46);
					graphics.setColor(ItemShopScreen.textColor);
					this.game.iconSprite.draw(graphics, 59, 179, 41);
					graphics.setClip(59, 154, 230, 100);
					graphics.drawString("\u6e38\u620f\u4eba\u7269", 69, this.game.iconSprite.getHeight(41) + 159 + 23, 36);
					this.game.iconSprite.draw(graphics, 139, 179, 43);
					graphics.setClip(59, 154, 230, 100);
					graphics.drawString("\u4e3b\u89d2", 149, this.game.iconSprite.getHeight(43) + 159 + 23, 36);
					this.game.iconSprite.draw(graphics, 189, 179, 42);
					graphics.setClip(59, 154, 230, 100);
					graphics.drawString("\u4efb\u52a1\u4eba\u7269", 199, this.game.iconSprite.getHeight(42) + 159 + 23, 36);
					this.game.iconSprite.draw(graphics, 160 - this.game.iconSprite.getWidth(5) / 2, 200, 5);
					graphics.setClip(0, 0, 320, 240);
					graphics.setColor(96941);
					graphics.drawString("0\u952e\u5207\u6362\u5730\u56fe", 160, 225, 33);
					this.game.iconSprite.draw(graphics, 160 - this.game.iconSprite.getWidth(5) / 2, 174, 5);
					break;
				}
			default:
				break;
		}
		switch (this.game.input.getPressedKey()) {
			// The directional keys only scroll in local map mode; on the world map they are
			// ignored.
			case 1:
				if (this.mapMode == 1) {
					this.mapScrollX += this.mapScrollSpeed;
				}
				break;
			case 2:
				if (this.mapMode == 1) {
					this.mapScrollX -= this.mapScrollSpeed;
				}
				break;
			case 4:
				if (this.mapMode == 1) {
					this.mapScrollY += this.mapScrollSpeed;
				}
				break;
			case 8:
				if (this.mapMode == 1) {
					this.mapScrollY -= this.mapScrollSpeed;
				}
				break;
			case 128:
				// Toggles between world and local map. Resetting step makes the local map
				// re-centre on the hero each time it is entered.
				this.mapMode = (this.mapMode + 1) % 2;
				this.step = 0;
				this.game.getCanvas().releaseKey();
				this.game.getCanvas().resetKey();
				break;
			case 65536:
				this.game.input.releaseKey();
				this.game.input.resetKey();
				break;
			case 131072:
				this.close();
				this.game.input.releaseKey();
				this.game.input.resetKey();
				break;
			default:
				break;
		}
	}

	public final void showHitEffect(int x, int y) {
		// A new hit request is ignored while one is still playing.
		if (!this.hitEffectActive) {
			this.hitEffectActive = true;
			this.hitFrame = 0;
			// The position is kept in map pixels; the camera offset is subtracted each frame when
			// drawing.
			this.hitX = x >> 10;
			this.hitY = y >> 10;
		}
	}

	public final void drawBanner(Graphics graphics) {
		if (this.bannerVisible) {
			this.effects.draw(graphics, 160, this.bannerY, this.bannerAnim, this.bannerFrame, 0);
			switch (this.bannerPhase) {
				case 0:
					this.bannerFrame++;
					// Phase 0 plays the animation once and holds its last frame. Phase 1 waits 10
					// calls. Phase 2 lifts the banner 60 pixels per call until it leaves the top.
					if (this.bannerFrame >= this.effects.getFrameCount(this.bannerAnim)) {
						this.bannerPhase++;
						this.bannerFrame = this.effects.getFrameCount(this.bannerAnim) - 1;
					}
					break;
				case 1:
					this.bannerTimer++;
					if (this.bannerTimer >= 10) {
						this.bannerPhase++;
					}
					break;
				case 2:
					this.bannerY -= 60;
					if (this.bannerY < 0) {
						this.bannerVisible = false;
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Step 0 runs once per opening. Step 1 draws each frame: either the sell grid, once sellPhase
	 * has moved past 0 and 1, or the sub screen.
	 */
	public final void drawSellScreen(Graphics graphics) {
		switch (this.step) {
			case 0:
				this.tick = 0;
				if (this.shopMode == 0) {
					this.open(10, false, 0);
					this.sellPhase = 0;
				}
				this.pageScroll = 0;
				this.step++;
				break;
			case 1:
				if (this.shopMode == 0) {
					if (this.sellPhase != 0) {
						if (this.sellPhase != 1) {
							switch (this.sellStep) {
								case 0:
									this.pageIndex = 0;
									this.cursor = 0;
									this.prepareGrid();
									this.sellStep++;
									break;
								case 1:
									{
										int panelX = this.panelX;
										int panelY = this.panelY;
										this.drawPanel(graphics, panelX, panelY, this.panelWidth, this.panelHeight);
										graphics.setClip(0, 0, 320, 240);
										graphics.setColor(ItemShopScreen.textColor);
										graphics.drawString("\u51fa\u552e\u9053\u5177", 160, panelY + 15, 17);
										this.drawGrid(graphics, 160 - (this.gridColumns / 2 << 4) - 22, 50, this.gridColumns, this.gridRows, 18, 18, this.cursor);
										this.drawArrows(graphics, 152, this.panelY + this.panelHeight - 24);
										this.drawTextBox(graphics, 320 - this.descBoxWidth >> 1, this.listTop + (ItemShopScreen.lineGap + this.lineSpacing) * 3, this.descBoxWidth, this.descBoxHeight - 5);
										int selected = -1;
										// The description is rebuilt only when the cursor moved or
										// forceRefresh is 1. This keeps wrapping and measuring out
										// of frames where nothing changed.
										if ((this.cursor != -1 || this.lastCursor != -1) && (this.cursor != this.lastCursor || this.forceRefresh == 1)) {
											selected = this.cursor;
											this.forceRefresh = 0;
											if (this.shopMode == 0) {
												this.loadDescription(selected, 0);
											} else {
												this.showEquipInfo(this.equipSlotItem(selected));
											}
										}
										if (selected != -1) {
											// An empty slot ends up with the empty string, giving
											// a blank description instead of stale text.
											if (ItemShopScreen.slotItemId(selected) == -1) {
												this.descText = null;
											}
											if (this.descText == null) {
												this.descText = "";
											} else {
												this.buildDescription(selected, 0);
											}
											this.descLines = this.wrapText(this.descText, graphics.getFont(), this.descBoxWidth - 6);
											this.measureText();
											if (this.descLines != null) {
												this.descTextX = 160 - this.textWidth / 2;
											}
										}
										// Text that has scrolled out of view (true) restarts 10
										// pixels below the box top. Text longer than two lines
										// starts scrolling only after the delay counter passes 10
										// frames.
										if (this.drawScrollText(graphics, this.descLines, this.descTextX, this.descScrollY, this.descBoxWidth, this.descBoxHeight - 5 - (this.descClipTop - (this.listTop + (ItemShopScreen.lineGap + this.lineSpacing) * 3)) * 2, 0, this.descClipTop, true,
												0, null, ItemShopScreen.textColor)) {
											this.descScrollY = this.listTop + (ItemShopScreen.lineGap + this.lineSpacing) * 3 + 10;
											this.scrollDelay = 0;
										} else if (this.descLines.length > 2 && this.scrollDelay++ > 10) {
											this.descScrollY -= this.scrollStep;
										}
										if (this.lastCursor == -1 && this.cursor != -1) {
											this.lastCursor = this.cursor;
										}
										// Keys are read only when no action is pending and no
										// popup is open. actionLock is set below when an item is
										// chosen.
										if (this.actionLock == 0 && !this.popupActive) {
											if (this.lastCursor != -1) {
												this.lastCursor = this.cursor;
											}
											switch (this.game.input.getPressedKey()) {
												case 1:
													this.cursor = this.cursor - 1 < 0 ? this.cursor : this.cursor - 1;
													if (this.cursor != this.lastCursor) {
														this.onCursorMoved();
													}
													break;
												case 2:
													// The bag has 30 slots (0..29); moves past either
													// end leave the cursor where it is.
													this.cursor = this.cursor + 1 > 29 ? this.cursor : this.cursor + 1;
													if (this.cursor != this.lastCursor) {
														this.onCursorMoved();
													}
													break;
												case 4:
													if (this.cursor > this.gridColumns - 1) {
														this.cursor = this.cursor - this.gridColumns < 0 ? -1 : this.cursor - this.gridColumns;
														this.onCursorMoved();
													}
													if (this.cursor == -1) {
														this.lastCursor = -1;
													}
													break;
												case 8:
													this.cursor = this.cursor + this.gridColumns > 29 ? this.cursor : this.cursor + this.gridColumns;
													this.onCursorMoved();
													break;
												case 16:
												case 65536:
													if (ItemShopScreen.slotItemId(this.cursor) >= 0) {
														// With none of the item left, popup 9 opens.
														// Category 1 opens popup 17 only for a slot with a
														// valid id; every other category opens the confirm
														// popup 8.
														if (this.data.getItemCount(ItemShopScreen.slotItemId(this.cursor)) <= 0) {
															this.open(9, false, 30);
														} else {
															this.useResult = this.itemCategory(this.cursor);
															if (this.useResult != 1) {
																this.confirmKind = 1;
																this.open(8, false, 0);
															} else {
																this.confirmKind = 1;
																if (ItemShopScreen.bagSlots[this.cursor][ItemShopScreen.idColumn] >= 0) {
																	this.open(17, false, 0);
																}
																this.equipStep = 0;
															}
														}
														this.actionLock = 1;
													}
													break;
												// Leaving resets sellStep so the grid is prepared
												// again and the cursor is back at slot 0 the next
												// time.
												case 131072:
													this.sellStep = 0;
													this.open(10, false, 0);
													this.sellPhase = 0;
													break;
												default:
													break;
											}
											// gridColumns * gridRows slots fit on a page, 5 * 2 =
											// 10 after loading, so any cursor from 10 up shows
											// page 1.
											if (this.cursor >= this.gridColumns * this.gridRows) {
												this.pageIndex = 1;
											} else {
												this.pageIndex = 0;
											}
											this.game.input.releaseKey();
										}
										break;
									}
								default:
									break;
							}
						} else {
							this.drawSubScreen(graphics);
						}
					}
				} else {
					this.drawSubScreen(graphics);
				}
				if (this.popupActive) {
					this.updatePopup();
				}
				this.drawPopup(graphics);
				break;
			default:
				break;
		}
	}

	public final void drawHitEffect(Graphics graphics) {
		if (this.hitEffectActive) {
			if (this.hitFrame >= this.effects.getFrameCount(4)) {
				this.hitEffectActive = false;
				this.hitFrame = 0;
			} else {
				int cameraX = this.game.getCanvas().cameraX >> 10;
				int cameraY = this.game.getCanvas().cameraY >> 10;
				this.effects.draw(graphics, this.hitX - cameraX, this.hitY - cameraY, 4, this.hitFrame, 0);
				this.hitFrame++;
			}
		}
	}

	public final void drawHeroEffects(Graphics graphics) {
		if (this.castEffectActive) {
			// When the cast animation ends, the early return also skips the aura for that frame.
			if (this.castFrame >= this.effects.getFrameCount(2)) {
				this.castEffectActive = false;
				this.castFrame = 0;
				return;
			}
			int cameraX = this.game.getCanvas().cameraX >> 10;
			int cameraY = this.game.getCanvas().cameraY >> 10;
			this.effects.draw(graphics, (Actor.getInstance().posX >> 10) - cameraX, (Actor.getInstance().posY >> 10) - cameraY, 2, this.castFrame, 0);
			this.castFrame++;
		}
		if (this.auraEffectActive) {
			if (this.auraFrame >= this.effects.getFrameCount(3)) {
				this.auraEffectActive = false;
				this.auraFrame = 0;
			} else {
				int cameraX = this.game.getCanvas().cameraX >> 10;
				int cameraY = this.game.getCanvas().cameraY >> 10;
				this.effects.draw(graphics, (Actor.getInstance().posX >> 10) - cameraX, (Actor.getInstance().posY >> 10) - cameraY, 3, this.auraFrame, 0);
				this.auraFrame++;
			}
		}
	}

	public final void loadResource(int stage) throws IOException {
		switch (stage) {
			case 17:
				this.data.loadItems();
				break;
			case 18:
				this.data.loadEquipment();
				break;
			case 19:
				this.data.loadSkills();
				break;
			case 20:
				this.data.loadQuests();
				break;
			case 21:
				this.data.loadNpcs();
				break;
			case 22:
				this.data.loadShops();
				break;
			case 23:
				this.data.loadMaps();
				break;
			case 24:
				this.data.loadDialogs();
				break;
			case 27:
				this.icons = SpriteBase.load(60, 1);
				this.effects = Sprite.load(27, 1);
				break;
			case 28:
				this.panelSprite = SpriteBase.load(44, 1);
				this.frameSprite = SpriteBase.load(45, 1);
				this.cellWidth = this.icons.getWidth(17);
				this.cellHeight = this.icons.getHeight(17);
				this.gridColumns = 5;
				this.gridRows = 2;
				// Stage 28 reads cell sizes from icons, which stage 27 loads, so stage 27 has to
				// run first.
				this.layoutGrid();
				break;
			default:
				break;
		}
		// Runs for every stage, including ones with no matching case.
		this.finishLoading();
	}

	public final void drawSweepEffect(Graphics graphics) {
		if (this.sweepActive) {
			this.effects.draw(graphics, this.sweepX, 189, 5, this.sweepFrame, 0);
			// The animation loops while the sweep moves 40 pixels per call and ends once it passes
			// the 320-pixel screen width.
			this.sweepFrame = (this.sweepFrame + 1) % this.effects.getFrameCount(5);
			this.sweepX += 40;
			if (this.sweepX > 320) {
				this.sweepActive = false;
			}
		}
	}

	public final void drawTeleportMenu(Graphics graphics) {
		int index = 0;
		switch (this.step) {
			case 0:
				this.step++;
				break;
			case 1:
				this.drawWindow(graphics, 85, 22, 150, 180);
				this.drawPopup(graphics);
				if (!this.popupActive) {
					switch (this.game.input.getPressedKey()) {
						case 4:
							if (this.teleportCount == 1) {
								this.teleportIndex = index;
								break;
							}
							// Moving up from the first entry wraps to the last one.
							this.teleportIndex = this.teleportIndex - 1 < 0 ? this.teleportCount - 1 : this.teleportIndex - 1;
							break;
						case 8:
							// Moving down from the last entry wraps to 0, and a single entry
							// always stays at 0.
							if (this.teleportCount == 1 || this.teleportIndex + 1 > this.teleportCount - 1) {
								this.teleportIndex = index;
								break;
							}
							index = this.teleportIndex + 1;
							this.teleportIndex = index;
							break;
						case 16:
						case 65536:
							this.step = 2;
							// No selection (-1) leaves the confirm text null.
							if (this.teleportIndex == -1) {
								this.confirmText = null;
							} else {
								StringBuffer buffer = new StringBuffer();
								buffer.append("\u82b1\u8d39").append(this.teleportCost(this.teleportMaps[this.teleportIndex])).append("\u4f20\u9001\u81f3")
										.append(GameScreen.mapNames[this.teleportMaps[this.teleportIndex]]).append("\u5417\uff1f");
								this.confirmText = buffer.toString();
							}
							this.confirmLines = this.wrapText(this.confirmText, this.game.getCanvas().font, 86);
							this.measureText();
							break;
						case 131072:
							// Cancelling clears the teleport target, puts the actor back to state
							// 0 and empties the destination list before closing.
							this.game.scene.teleportTarget = null;
							Actor.state = 0;
							this.teleportCount = 0;
							this.teleportIndex = 0;
							for (int slot = 0; slot < this.teleportMaps.length; slot++) {
								this.teleportMaps[slot] = 0;
							}
							this.close();
							break;
						default:
							break;
					}
					this.game.input.releaseKey();
					break;
				}
				this.updatePopup();
				break;
			case 2:
				this.drawWindow(graphics, 85, 22, 150, 180);
				this.drawConfirmBox(graphics, 110, 40, 100, 125);
				this.updateConfirm();
				break;
			default:
				break;
		}
	}

	public final int getEquippedId(int slot) {
		// Column 0 is the stack count; a slot with no count reports -1 whatever id it still holds.
		return this.equipSlots[slot][0] > 0 ? this.equipSlots[slot][ItemShopScreen.idColumn] : -1;
	}

	public final void removeItem(int itemId, int count) {
		this.data.removeItem(itemId, count);
		// The shared count is reduced first. Bag stacks of the item are then emptied in slot order
		// until count is used up. If the bag holds fewer, every matching stack ends at 0.
		for (int slot = 0; slot < ItemShopScreen.bagSlots.length; slot++) {
			if (ItemShopScreen.bagSlots[slot][ItemShopScreen.idColumn] == itemId && ItemShopScreen.bagSlots[slot][0] > 0) {
				// This stack covers the rest of the request, so no later slot is touched.
				if (ItemShopScreen.bagSlots[slot][0] >= count) {
					ItemShopScreen.bagSlots[slot][0] -= count;
					if (ItemShopScreen.bagSlots[slot][0] < 0) {
						ItemShopScreen.bagSlots[slot][0] = 0;
					}
					return;
				}
				// take what this stack holds and go on with the next one
				count -= ItemShopScreen.bagSlots[slot][0];
				ItemShopScreen.bagSlots[slot][0] = 0;
				if (count == 0) {
					return;
				}
			}
		}
	}

	public final int getMaxValue(int slot) {
		// 106 and 110 keep 100, 108 gets 400, 109 gets 50, and every other id gets 200.
		int limit = 100;
		switch (this.equipSlots[slot][ItemShopScreen.idColumn]) {
			case 106:
			case 110:
				break;
			case 107:
				limit = 200;
				break;
			case 108:
				limit = 400;
				break;
			case 109:
				limit = 50;
				break;
			case 111:
				limit = 200;
				break;
			default:
				limit = 200;
				break;
		}
		return limit;
	}

	public final void setSwitch(int index, int value) {
		this.switchStates[index] = value;
	}

	public final int getCooldown(int itemId) {
		// Item ids 106..108 map to row 0, indices 0..2. For example, 107 reads cooldowns[0][1].
		// Only indices 0..2 are counted down by tickCooldowns.
		return this.cooldowns[0][itemId - 106];
	}

	/**
	 * Each call lowers every running cooldown by one and stops at zero.
	 */
	public final void tickCooldowns() {
		for (int index = 0; index < 3; index++) {
			if (this.cooldowns[0][index] > 0) {
				this.cooldowns[0][index]--;
			}
			if (this.cooldowns[1][index] > 0) {
				this.cooldowns[1][index]--;
			}
		}
	}

	/**
	 * Returns false and records nothing when findFreeSlot reports no room (-1).
	 */
	public final boolean addItem(int itemId, int value) {
		boolean added = false;
		int slot = this.findFreeSlot(itemId);
		if (slot != -1) {
			this.initSlot(ItemShopScreen.bagSlots[slot], itemId);
			ItemShopScreen.bagSlots[slot][0]++;
			// Attribute and duration are written only when the initialised slot holds an item id.
			if (ItemShopScreen.slotItemId(slot) != -1) {
				ItemShopScreen.bagSlots[slot][ItemShopScreen.attributeColumn] = value;
				// Duration is the base duration for value plus a random bonus from
				// ResourceLoader.random(21).
				ItemShopScreen.bagSlots[slot][ItemShopScreen.durationColumn] = this.data.getBaseDuration(value) + ResourceLoader.random(21);
			}
			this.showItemTip(this.itemTipIndex(ItemShopScreen.bagSlots[slot][ItemShopScreen.idColumn]));
			this.data.recordItem(itemId);
			added = true;
		}
		return added;
	}

	public final int getSecondaryCooldown(int itemId) {
		// Item ids 109 onward map to row 1. For example, 110 reads cooldowns[1][1].
		return this.cooldowns[1][itemId - 109];
	}

}
