/*
 * Carries out the steps of level scripts against the running game: ScriptRunner objects in a
 * per-level pool are built with this shared instance as their ScriptContext, and each callback
 * changes the stage, screen, sprites or quest data. Several callbacks, such as waitFrames,
 * showTalk, scrollText and parts of runFunction, return false until their work is finished and
 * true once it is, so they are meant to be called repeatedly. Progress is kept in shared state:
 * fields here (repeatCount, inputPending, effect) and StageManager.eventCode and flags.
 * getInstance must run before loadActor or getActor, because it binds the manager and builds the
 * pool.
 */
package com.obvilio.actor;

import com.obvilio.script.ScriptContext;
import com.obvilio.script.ScriptRunner;
import java.io.IOException;

public final class ActionController implements ScriptContext {
   /**
    * Single shared controller, created lazily by getInstance and reused across levels.
    */
   private static ActionController instance;
   /**
    * Read only when the pool is rebuilt, so a change takes effect at the next level switch.
    */
   public static int poolSize = 15;
   /**
    * Frame counter used by waitFrames. One counter serves every wait, so only one wait can be in
    * progress at a time.
    */
   private int repeatCount;
   /**
    * Shared by showTalk and showBlackScreen, and cleared only by closePrompt.
    */
   private boolean inputPending;
   private StageManager stageManager;
   private GameScreen screen;
   private ScriptRunner[] actors;
   private Actor effect;
   /**
    * Starts at -1, so the first getInstance call builds a pool unless GameScreen.currentLevel is
    * also -1.
    */
   private int lastLevel = -1;
   private int currentLevel = 0;
   private ActionController() {
   }
   /**
    * Every call rebinds stageManager and screen to the given manager. The runner pool is rebuilt only when
    * the current level differs from the last call. Any runners loaded for the previous level are
    * then dropped, and the new pool takes its size from poolSize at that moment.
    */
   public static ActionController getInstance(StageManager stageManager) {
      if (instance == null) {
         instance = new ActionController();
      }
      instance.stageManager = stageManager;
      instance.screen = stageManager.game;
      instance.currentLevel = GameScreen.currentLevel;
      if (instance.currentLevel != instance.lastLevel) {
         instance.actors = null;
         // Requests a collection after the old pool has been dropped and before the new array is
         // allocated.
         System.gc();
         instance.actors = new ScriptRunner[poolSize];
      }
      // Recording the level makes later calls in the same level keep the loaded runners.
      instance.lastLevel = GameScreen.currentLevel;
      return instance;
   }
   public static boolean reportMissingActor(int actorId) {
      System.out.println(new StringBuffer().append("RemoveActor ERROR !!! 你的没有这个acotr :　").append(actorId).toString());
      System.out.println(new StringBuffer().append("RemoveActor ERROR !!! 你的没有这个acotr :　").append(actorId).toString());
      return true;
   }
   @Override
   public final boolean lockCamera() {
      // Moves the view to its current scroll position, which holds the camera in place.
      stageManager.getView().moveTo(stageManager.getView().scrollX, stageManager.getView().scrollY);
      return true;
   }
   @Override
   public final boolean unlockCamera() {
      stageManager.getView().stopMoving();
      return true;
   }
   @Override
   public final boolean postMessage(String text) {
      stageManager.game.postMessage(text, 0);
      return true;
   }
   @Override
   public final boolean changeLevel(int level) {
      // Flags are saved before currentLevel changes. The next getInstance call then sees a new
      // level and rebuilds the pool.
      stageManager.saveFlags();
      GameScreen.currentLevel = level;
      stageManager.game.startLevelChange();
      return true;
   }
   @Override
   public final boolean learnSkill(int skill) {
      // Skills 4, 1 and 13 go straight into equip slots 0, 1 and 2. Any other skill is added to
      // learnedSkills, and addIfAbsent keeps a skill learned twice from being stored twice.
      if (skill == 4) {
         stageManager.game.equipList[0] = 4;
      }
		else if (skill == 1) {
         stageManager.game.equipList[1] = 1;
      }
		else if (skill == 13) {
         stageManager.game.equipList[2] = 13;
      }
		else {
         GameScreen.addIfAbsent(GameScreen.learnedSkills, skill);
      }
      return true;
   }
   @Override
   public final boolean useItem(int item) {
      stageManager.getGame().useItem(item);
      return true;
   }
   @Override
   public final boolean releaseSprite(int sprite) {
      StageManager.sprites[sprite].releaseSlot();
      return true;
   }
   @Override
   public final boolean waitFrames(int frames) {
      boolean isDone = false;
		// With frames 2, calls return false (count 0 to 1), false (1 to 2), then true and reset
		// the count to 0, so the step finishes on call frames + 1.
		if (repeatCount >= frames) {
         repeatCount = 0;
         isDone = true;
      }
		else {
         repeatCount++;
      }
      return isDone;
   }
   @Override
   public final boolean setPlayerAction(int action, int state, int mirrored) {
		if (mirrored == 1) {
         // Setting the top bit marks a mirrored action, for example state 5 becomes 0x80000005.
         StageManager.getPlayer().changeAction(action, 0x80000000 | state);
      }
		else {
         StageManager.getPlayer().changeAction(action, state);
      }
      return true;
   }
	/**
	 * Calls reset on the pooled runner before returning it. The slot must already have been filled
	 * by loadActor.
	 */
	public final ScriptRunner getActor(int slot) {
		actors[slot].reset();
		return actors[slot];
	 }
   @Override
   public final boolean focusOnSprite(int sprite) {
      Actor actor = StageManager.getActiveSprite(sprite);
      stageManager.setFocusSprite(actor);
      // The step finishes only once the view reports that it has settled on the sprite.
      return stageManager.getView().settled;
   }
   @Override
   public final boolean scrollText(int mode) {
      boolean isDone = false;
		// Works only while eventCode is 4 and otherwise returns false. Mode 0 turns a page when
		// the last key is 16. Any other mode scrolls two rows per call.
		if (StageManager.eventCode == 4) {
         if (mode == 0) {
            if (screen.canvas.getLastKey() == 16) {
               stageManager.textScroll += stageManager.rowsPerPage;
            }
            screen.canvas.clearLastKey();
         }
			else {
            stageManager.textScroll++;
            stageManager.textScroll++;
         }
         // Completion is checked only on page boundaries. With rowsPerPage 4, 8 rows and mode 1,
         // textScroll goes 2, 4, 6, 8, and at 8 eventCode becomes 9 and the step ends.
         if (stageManager.textScroll % stageManager.rowsPerPage == 0) {
            if (stageManager.textScroll >= stageManager.textRows.length) {
               StageManager.eventCode = 9;
               isDone = true;
            }
         }
      }
      return isDone;
   }
   @Override
   public final boolean placeSprite(int sprite, int tileX, int tileY) {
      Actor actor = StageManager.sprites[sprite];
      // Tile coordinates are shifted left by 10, so tile 3 becomes position 3072.
      actor.posX = tileX << 10;
      actor.posY = tileY << 10;
      return true;
   }
   @Override
   public final boolean runFunction(int functionID, int argsA, int argsB, int argsC, int argsD) {
      // Most cases finish at once. Cases 5, 6 and 8 return the result of their query, and any
      // unknown id returns false.
      boolean isDone = true;
      switch (functionID) {
         case 0 :
            StageManager.getActiveSprite(argsA).onEvent(argsB, argsC);
            break;
         case 1 :
            Hero.setDoubleJump(true);
            break;
         case 2 :
            stageManager.game.itemPanel.addComboSlot(1);
            break;


			case 3 :{
				stageManager.game.itemPanel.addComboCard(argsA);
				break;
			}
         case 4 :
            stageManager.getView().moveTo(stageManager.getView().scrollX, stageManager.getView().scrollY);
            break;
         case 5 :
            isDone = StageManager.getActiveSprite(argsA).canMove(argsB);
            break;
         case 6 :
            isDone = StageManager.getPlayer().selectCombo(argsA);
            break;
         case 7 :
            // Returns false while pageOpenedByGame is false. A later call that finds it true
            // clears it and lets the step finish.
            if (!stageManager.game.pageOpenedByGame) {
               isDone = false;
					switch (argsA) {
						case 0 :
							stageManager.game.openTipPage(false, 1);
							break;
						case 1 :
							stageManager.game.openTipPage(true, 1);
							break;
						case 2 :
							stageManager.game.openTipPage(false, 2);
					}
            }
				else {
					stageManager.game.pageOpenedByGame = false;
            }
            break;
         case 8 :
            isDone = StageManager.getPlayer().startSpecial();
            break;
         case 9 :
				// Prompts for a key and waits until actionDone is set. Then actionDone is cleared,
				// eventCode becomes 9 and the step finishes.
				if (!stageManager.actionDone) {
				stageManager.startKeyPrompt(argsA);
				isDone = false;
				}
			else {
				stageManager.actionDone = false;
				StageManager.eventCode = 9;
         }
            break;


			case 10 :{
				useItem(argsB);
				// Row is negative when the item id has no shop row, and then no row is loaded.
				int row = ItemShopScreen.findRowById(argsB);
				if (row >= 0) {
				stageManager.game.itemPanel.loadItemRow(row);
				}
				break;
			}
			case 11 :{
				stageManager.game.itemPanel.addComboCard(argsB);
				stageManager.game.itemPanel.setSwitch(0, 1);
				break;
			}
         case 12 :
            StageManager.getActiveSprite(argsA).spawnFlag = 0;
            StageManager.getActiveSprite(argsA).onEvent(argsB, argsC);
            StageManager.getActiveSprite(argsB).spawnFlag = 0;
            StageManager.getActiveSprite(argsB).onEvent(argsB, argsC);
            StageManager.getActiveSprite(argsC).spawnFlag = 0;
            StageManager.getActiveSprite(argsC).onEvent(argsB, argsC);
            break;
         case 13 :
            // Uses the same wait-on-pageOpenedByGame pattern as case 7, opening a tip page chosen
            // by argsA and argsB.
            if (!stageManager.game.pageOpenedByGame) {
               screen.openTipPageFor(argsA, argsB);
               isDone = false;
				}
			else {
				stageManager.game.pageOpenedByGame = false;
            }
            break;
         case 14 :
            StageManager.sprites[argsA].releaseSlot();
            break;
         case 15 :
            screen.itemPanel.addItem(argsA, argsB);
            break;
			default:
				isDone = false;
				break;
		}
      return isDone;
   }
   @Override
   public final boolean openPanel(int panel, int[] values) {
		// Every panel returns false. The eventCode check loads each panel once when it is entered.
		// Panels 0 and 2 both use code 12, so switching between them while it is set does not
		// reload the grid.
		if (panel == 0) {
         if (StageManager.eventCode != 12) {
            StageManager.eventCode = 12;
            screen.itemPanel.loadGrid(values, 0);
         }
      }
		else if (panel == 1) {
         if (StageManager.eventCode != 14) {
            screen.itemPanel.setCategory(3);
            StageManager.eventCode = 14;
            // Panel 1 needs at least one value, and the first one sets the quest level base.
            screen.questData.setLevelBase(values[0]);
         }
      }
		else if (panel == 2) {
         if (StageManager.eventCode != 12) {
            StageManager.eventCode = 12;
            screen.itemPanel.loadGrid(values, 1);
         }
      }
		else if (panel == 3) {
         if (StageManager.eventCode != 13) {
            screen.itemPanel.setCategory(4);
            StageManager.eventCode = 13;
            screen.itemPanel.loadTeleportLevels(values);
         }
      }
      return false;
   }
   @Override
   public final boolean showMessage(String text) {
      // messageState 0 shows the message and keeps waiting. messageState 2 completes the step and
      // sets eventCode 20. Any other value waits without doing anything.
      boolean isDone = false;
		if (stageManager.messageState == 0) {
         stageManager.showMessage(text);
      }
		else if (stageManager.messageState == 2) {
         stageManager.messageState = 0;
         StageManager.eventCode = 20;
         isDone = true;
      }
      return isDone;
   }
	@Override
	public final boolean releaseEffect() {

     // effect is the sprite last spawned by spawnEffect. It stays set after release, so a repeated
     // call releases the same sprite again.
     if (effect != null) {
		 effect.releaseSlot();
      }
      return true;
   }
   @Override
   public final boolean completeTask() {

      // The reward depends on the slot value after advancing. If it is 1, no message or experience
      // is given. Otherwise pendingExp is granted and cleared, so it cannot be granted twice.
      screen.questData.advanceSlot(GameScreen.taskSlot);
      if (GameDataTable.taskSlots[GameScreen.taskSlot] != 1) {
         stageManager.game.postMessage("任务完成", 0);
         stageManager.game.postMessage(new StringBuffer().append("获得经验 ").append(GameScreen.pendingExp).toString(), 0);
         stageManager.addExp(GameScreen.pendingExp);
         GameScreen.pendingExp = 0;
      }
      return true;
   }
   @Override
   public final boolean toggleBackdrop() {

      // Each call flips the flag, so two calls restore the scene.
      stageManager.sceneHidden = !stageManager.sceneHidden;
      return true;
   }
   @Override
   public final boolean closePrompt() {

      // Clears inputPending, so the next showTalk or showBlackScreen call starts a new prompt.
      inputPending = false;
      stageManager.textScroll = 0;
      stageManager.getView().clearLastKey();
      // Returns false even though the prompt state has been cleared.
      return false;
   }
   @Override
   public final boolean isOutOfView(int sprite, int right, int below) {

      Actor actor = StageManager.sprites[sprite];
      // True when the sprite is past the chosen horizontal edge or past the chosen vertical edge.
      // right == 1 tests the right edge and below == 1 tests the bottom edge. Otherwise the left and
      // top edges are tested.
      return (right == 1 ? actor.posX > screen.canvas.scrollX + screen.canvas.screenWidthFixed : actor.posX < screen.canvas.scrollX) || (below == 1 ? actor.posY > screen.canvas.scrollY + screen.canvas.screenHeightFixed : actor.posY < screen.canvas.scrollY);
   }
   @Override
   public final boolean placeAtViewEdge(int sprite, int state, int keepState, int y, int leftEdge) {

      Actor actor = StageManager.sprites[sprite];
		if (keepState == 0) {
         // keepState 0 applies the given state, and any other value leaves the current state.
         actor.setState(state);
      }
      actor.posY = y << 10;
		// Places the sprite just outside the view, so its hit box touches the left edge (leftEdge
		// 1) or the right edge.
		if (leftEdge == 1) {
         actor.posX = screen.canvas.scrollX - actor.hitRight;
      }
		else {
         // With scrollX 0, width 10240 and hitLeft 512, posX becomes 9728.
         actor.posX = screen.canvas.scrollX + screen.canvas.screenWidthFixed - actor.hitLeft;
      }
      return true;
   }
   /**
    * Reading the script can throw IOException. In that case the slot keeps the new runner even
    * though its load did not finish.
    */
   public final void loadActor(String path, int slot) throws IOException {
      // slot must be below the pool length. Any existing runner in that slot is replaced.
      this.actors[slot] = new ScriptRunner(path, slot, this);
      this.actors[slot].load();
   }
   @Override
   public final int getValue(String name, int value) {

      // name must not be null. Two names read the last key through mapFlagToIndex, "hp" reads the
      // player's hit points, one name reads the hero level, and one reads the task in slot 0.
      // Every other name, including unknown ones, returns 0 unless a branch below says otherwise.
      if (name.equals("key")) {
         value = Actor.mapFlagToIndex(stageManager.getView().getLastKey());
      }
		else {
			if (name.equals("按键")) {
				value = Actor.mapFlagToIndex(stageManager.getView().getLastKey());
			}
			else {
				if (name.equals("s")) {
					value = 0;
				}
				else {
					if (name.equals("scene")) {
						value = 0;
					}
					else {
						if (name.equals("金钱")) {
							value = 0;
						}
						else {
							if (name.equals("pig")) {
								value = 0;
							}
							else {
								int i;
								if (name.equals("hp")) {
									value = StageManager.getPlayer().hitPoints;
								}
								else {
									if (name.equals("等级")) {
										value = Hero.getLevel();
									}
									else {
										if (name.equals("选择")) {
											value = 0;
										}
										else {
											if (name.equals("当前任务")) {
												value = GameDataTable.getSlotTask(0);
											}
											else {
												if (name.equals("支线任务")) {
													// Returns value unchanged if it is in equipped
													// slots 1 to 3, and otherwise returns -1.
													for (i = 1; i < 4; i++) {
														if (GameDataTable.getSlotTask(i) == value) return value;
													}
													value = -1;
												}
												else {
													// Returns 1 only for the inventory name when the
													// inventory holds something.
													if (name.equals("背包") && !ItemShopScreen.isInventoryEmpty()) {
														return 1;
													}
													value = 0;
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
      return value;
   }
   @Override
   public final boolean showTalk(String text, int portrait) {
      boolean isDone = false;
		// Two-phase prompt. The first call stores the text and number, sets eventCode 5 and
		// returns false. Later calls set eventCode 4 and return true until closePrompt() clears
		// inputPending.
		if (!inputPending) {
         StageManager.eventCode = 5;
         stageManager.dialogText.delete(0, stageManager.dialogText.length());
         stageManager.dialogText.append(text);
         stageManager.portraitFrame = portrait;
         inputPending = true;
      }
		else {
         StageManager.eventCode = 4;
         isDone = true;
      }
      return isDone;
   }
   @Override
   public final boolean showBlackScreen(String text, int portrait) {
      boolean isDone = false;
		// Same two-phase pattern as showTalk, using eventCode 6 and then 7.
		if (!inputPending) {
         StageManager.eventCode = 6;
         stageManager.dialogText.delete(0, stageManager.dialogText.length());
         stageManager.dialogText.append(text);
         stageManager.portraitFrame = portrait;
         inputPending = true;
      }
		else {
         StageManager.eventCode = 7;
         isDone = true;
      }
      return isDone;
   }
   @Override
   public final boolean moveSpriteTo(int sprite, int tileX, int tileY) {
      Actor actor = StageManager.sprites[sprite];
		// An empty sprite slot makes the step report false instead of failing.
		if (actor == null) {
			return false;
		}
		return actor.moveTowardTarget(tileX, tileY);
   }
   @Override
   public final boolean setSpriteState(int sprite, int state, int mirrored) {
      // The result of trySetState decides whether the step finishes.
      return StageManager.sprites[sprite].trySetState(state, mirrored);
   }
   @Override
   public final boolean spawnEffect(int state, int offsetX, int offsetY) {
      // The spawned sprite is kept in effect so releaseEffect can release it. A mirrored player
      // flips the horizontal offset, and offsetY moves the sprite upward.
      effect = stageManager.spawnSprite(80, -1);
      StageManager.addSprite(effect);
      Actor player = StageManager.getPlayer();
	// OR-ing keeps the flags the new sprite already has and adds the requested state bits.
	effect.setState(effect.stateFlags | state);
      if (player.mirrored) {
         // offsetX 2 shifts the sprite by 2048 units, to the left when the player is mirrored.
         effect.posX = player.posX - (offsetX << 10);
      }
		else {
         effect.posX = player.posX + (offsetX << 10);
      }
      effect.posY = player.posY - (offsetY << 10);
      return true;
   }
   /**
    * Keeps the array and its length and empties every slot. A new level in getInstance replaces
    * the array instead.
    */
   public final void clearActors() {
      if (actors != null) {
         for (int i = 0; i < actors.length; i++) {
            actors[i] = null;
         }
      }
   }

  @Override
  public final boolean acceptTask(int slot, int task) {
		 
		 // Only slot -1 starts a task. Any other slot does nothing, but the step still finishes.
		 if(slot == -1){
			 this.stageManager.game.questData.startTask(task);
		 }

      return true;
   }
}
