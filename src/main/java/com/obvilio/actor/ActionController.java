package com.obvilio.actor;

import com.obvilio.script.ScriptContext;
import com.obvilio.script.ScriptRunner;
import java.io.IOException;

/**
 * Singleton that serves as the script engine's callback context. Most ScriptContext methods return
 * whether the current script step is finished, so a false result means the same step is asked
 * again.
 */
public final class ActionController implements ScriptContext {
   private static ActionController instance;
   public static int poolSize = 15;
   private int repeatCount;
   private boolean inputPending;
   private StageManager game;
   private GameScreen world;
   private ScriptRunner[] actors;
   private Actor tempSprite;
   private int lastFrame = -1;
   private int currentFrame = 0;
   private ActionController() {
   }
   /**
    * Every call rebinds game and world to the given manager. The runner pool is rebuilt only when
    * the current level differs from the last call. Any runners loaded for the previous level are
    * then dropped, and the new pool takes its size from poolSize at that moment.
    */
   public static ActionController getInstance(StageManager stageManager) {
      if (instance == null) {
         instance = new ActionController();
      }
      ActionController actionController = instance;
      actionController.game = stageManager;
      ActionController self = instance;
      self.world = stageManager.game;
      instance.currentFrame = GameScreen.currentLevel;
      if (instance.currentFrame != instance.lastFrame) {
         ActionController num = instance;
         num.actors = null;
         System.gc();
         instance.actors = new ScriptRunner[poolSize];
      }
      instance.lastFrame = GameScreen.currentLevel;
      return instance;
   }
   public static boolean reportMissingActor(int num) {
      System.out.println(new StringBuffer().append("RemoveActor ERROR !!! 你的没有这个acotr :　").append(num).toString());
      System.out.println(new StringBuffer().append("RemoveActor ERROR !!! 你的没有这个acotr :　").append(num).toString());
      return true;
   }
   @Override
   public final boolean lockCamera() {
      game.getMap().moveTo(game.getMap().scrollX, game.getMap().scrollY);
      return true;
   }
   @Override
   public final boolean unlockCamera() {
      game.getMap().stopMoving();
      return true;
   }
   @Override
   public final boolean postMessage(String nullIt) {
      game.game.postMessage(nullIt, 0);
      return true;
   }
   @Override
   public final boolean changeLevel(int num) {
      game.saveFlags();
      GameScreen.currentLevel = num;
      game.game.startLevelChange();
      return true;
   }
   @Override
   public final boolean learnSkill(int num) {
      if (num == 4) {
         game.game.equipList[0] = 4;
      }
		else if (num == 1) {
         game.game.equipList[1] = 1;
      }
		else if (num == 13) {
         game.game.equipList[2] = 13;
      }
		else {
         GameScreen.addIfAbsent(GameScreen.learnedSkills, num);
      }
      return true;
   }
   @Override
   public final boolean useItem(int num) {
      game.getGame().useItem(num);
      return true;
   }
   @Override
   public final boolean releaseSprite(int num) {
      StageManager.sprites[num].releaseSlot();
      return true;
   }
   @Override
   public final boolean waitFrames(int num) {
      boolean isDone = false;
		if (repeatCount >= num) {
         repeatCount = 0;
         isDone = true;
      }
		else {
         repeatCount++;
      }
      return isDone;
   }
   @Override
   public final boolean setPlayerAction(int thisGroup, int movePixels, int curKey) {
		if (curKey == 1) {
         StageManager.getPlayer().changeAction(thisGroup, 0x80000000 | movePixels);
      }
		else {
         StageManager.getPlayer().changeAction(thisGroup, movePixels);
      }
      return true;
   }
	public final ScriptRunner getActor(int num) {
		actors[num].reset();
		return actors[num];
	 }
   @Override
   public final boolean focusOnSprite(int num) {
      Actor removeSprite = StageManager.getActiveSprite(num);
      game.setFocusSprite(removeSprite);
      return game.getMap().settled;
   }
   @Override
   public final boolean scrollText(int num) {
      boolean isDone = false;
		if (StageManager.eventCode == 4) {
         if (num == 0) {
            if (world.canvas.getLastKey() == 16) {
               StageManager stageManager = game;
               stageManager.textScroll += game.lineHeight;
            }
            world.canvas.clearLastKey();
         }
			else {
            StageManager stageManager2 = game;
            stageManager2.textScroll++;
            StageManager stageManager3 = game;
            stageManager3.textScroll++;
         }
         if (game.textScroll % game.lineHeight == 0) {
            if (game.textScroll >= game.textRows.length) {
               StageManager.eventCode = 9;
               isDone = true;
            }
         }
      }
      return isDone;
   }
   @Override
   public final boolean placeSprite(int num, int screenTileX, int screenTileY) {
      Actor removeSprite = StageManager.sprites[num];
      // The shift stores tile coordinates in units of 1024 per tile. For example, tile 3 becomes
      // 3072.
      removeSprite.posX = screenTileX << 10;
      removeSprite.posY = screenTileY << 10;
      return true;
   }
   @Override
   public final boolean runFunction(int functionID, int argsA, int argsB, int argsC, int argsD) {
      boolean doReset = true;
      switch (functionID) {
         case 0 :
            StageManager.getActiveSprite(argsA).onEvent(argsB, argsC);
            break;
         case 1 :
            Hero.setTurbo(true);
            break;
         case 2 :
            game.game.itemPanel.bumpEnchantLevel(1);
            break;


			case 3 :{
				game.game.itemPanel.installItem(argsA);
				break;
			}
         case 4 :
            game.getMap().moveTo(game.getMap().scrollX, game.getMap().scrollY);
            break;
         case 5 :
            doReset = StageManager.getActiveSprite(argsA).canMove(argsB);
            break;
         case 6 :
            doReset = StageManager.getPlayer().selectCombo(argsA);
            break;
         case 7 :
            if (!game.game.pageOpenedByGame) {
               doReset = false;
					switch (argsA) {
						case 0 :
							game.game.openTipPage(false, 1);
							break;
						case 1 :
							game.game.openTipPage(true, 1);
							break;
						case 2 :
							game.game.openTipPage(false, 2);
					}
            }
				else {
					game.game.pageOpenedByGame = false;
            }
            break;
         case 8 :
            doReset = StageManager.getPlayer().startSpecial();
            break;
         case 9 :
				if (!game.actionDone) {
				game.startAttackMode(argsA);
				doReset = false;
				}
			else {
				game.actionDone = false;
				StageManager.eventCode = 9;
         }
            break;


			case 10 :{
				useItem(argsB);
				int sl_idx = ItemShopScreen.findRowById(argsB);
				if (sl_idx >= 0) {
				game.game.itemPanel.loadItemRow(sl_idx);
				}
				break;
			}
			case 11 :{
				game.game.itemPanel.installItem(argsB);
				game.game.itemPanel.setSwitch(0, 1);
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
            if (!game.game.pageOpenedByGame) {
               world.openTipPageFor(argsA, argsB);
               doReset = false;
				}
			else {
				game.game.pageOpenedByGame = false;
            }
            break;
         case 14 :
            StageManager.sprites[argsA].releaseSlot();
            break;
         case 15 :
            world.itemPanel.addItem(argsA, argsB);
            break;
			default:
				doReset = false;
				break;
		}
      return doReset;
   }
   @Override
   public final boolean openPanel(int functionID, int[] levelArgs) {
		if (functionID == 0) {
         if (StageManager.eventCode != 12) {
            StageManager.eventCode = 12;
            world.itemPanel.loadGrid(levelArgs, 0);
         }
      }
		else if (functionID == 1) {
         if (StageManager.eventCode != 14) {
            world.itemPanel.setCategory(3);
            StageManager.eventCode = 14;
            world.questData.setLevelBase(levelArgs[0]);
         }
      }
		else if (functionID == 2) {
         if (StageManager.eventCode != 12) {
            StageManager.eventCode = 12;
            world.itemPanel.loadGrid(levelArgs, 1);
         }
      }
		else if (functionID == 3) {
         if (StageManager.eventCode != 13) {
            world.itemPanel.setCategory(4);
            StageManager.eventCode = 13;
            world.itemPanel.loadSlotOrder(levelArgs);
         }
      }
      return false;
   }
   @Override
   public final boolean showMessage(String nullIt) {
      // nextState 0 shows the message and keeps waiting. nextState 2 completes the step and sets
      // eventCode 20. Any other value waits without doing anything.
      boolean isDone = false;
		if (game.nextState == 0) {
         game.showMessage(nullIt);
      }
		else if (game.nextState == 2) {
         game.nextState = 0;
         StageManager.eventCode = 20;
         isDone = true;
      }
      return isDone;
   }
	@Override
	public final boolean releaseEffect() {

     // tempSprite is the sprite last spawned by spawnEffect. It stays set after release, so a repeated
     // call releases the same sprite again.
     if (tempSprite != null) {
		 tempSprite.releaseSlot();
      }
      return true;
   }
   @Override
   public final boolean completeTask() {

      world.questData.unequipSlot(GameScreen.taskSlot);
      if (GameDataTable.equippedSlots[GameScreen.taskSlot] != 1) {
         game.game.postMessage("任务完成", 0);
         game.game.postMessage(new StringBuffer().append("获得经验 ").append(GameScreen.pendingExp).toString(), 0);
         game.addExp(GameScreen.pendingExp);
         GameScreen.pendingExp = 0;
      }
      return true;
   }
   @Override
   public final boolean toggleBackdrop() {

      game.skipIntro = !game.skipIntro;
      return true;
   }
   @Override
   public final boolean closePrompt() {

      // Clears inputPending, so the next showTalk or showBlackScreen call starts a new prompt.
      inputPending = false;
      game.textScroll = 0;
      game.getMap().clearLastKey();
      return false;
   }
   @Override
   public final boolean isOutOfView(int num, int far, int near) {

      Actor bingoSprite = StageManager.sprites[num];
      // True when the sprite is past the chosen horizontal edge or past the chosen vertical edge.
      // far == 1 tests the right edge and near == 1 tests the bottom edge. Otherwise the left and
      // top edges are tested.
      return (far == 1 ? bingoSprite.posX > world.canvas.scrollX + world.canvas.screenWidthFixed : bingoSprite.posX < world.canvas.scrollX) || (near == 1 ? bingoSprite.posY > world.canvas.scrollY + world.canvas.screenHeightFixed : bingoSprite.posY < world.canvas.scrollY);
   }
   @Override
   public final boolean placeAtViewEdge(int num, int state, int everySpeed, int posY, int ingroup) {

      Actor actor = StageManager.sprites[num];
		if (everySpeed == 0) {
         actor.setState(state);
      }
      actor.posY = posY << 10;
		// Places the sprite just outside the view, so its hit box touches the left edge (ingroup
		// 1) or the right edge.
		if (ingroup == 1) {
         actor.posX = world.canvas.scrollX - actor.hitRight;
      }
		else {
         actor.posX = world.canvas.scrollX + world.canvas.screenWidthFixed - actor.hitLeft;
      }
      return true;
   }
   public final void loadActor(String newActor, int loadSprite) throws IOException {
      // loadSprite must be below the pool length. Any existing runner in that slot is replaced.
      this.actors[loadSprite] = new ScriptRunner(newActor, loadSprite, this);
      this.actors[loadSprite].load();
   }
   @Override
   public final int getValue(String myActor, int myAction) {

      // Names that are not matched here return 0.
      if (myActor.equals("key")) {
         myAction = Actor.mapFlagToIndex(game.getMap().getLastKey());
      }
		else {
			if (myActor.equals("按键")) {
				myAction = Actor.mapFlagToIndex(game.getMap().getLastKey());
			}
			else {
				if (myActor.equals("s")) {
					myAction = 0;
				}
				else {
					if (myActor.equals("scene")) {
						myAction = 0;
					}
					else {
						if (myActor.equals("金钱")) {
							myAction = 0;
						}
						else {
							if (myActor.equals("pig")) {
								myAction = 0;
							}
							else {
								int i;
								if (myActor.equals("hp")) {
									myAction = StageManager.getPlayer().hitPoints;
								}
								else {
									if (myActor.equals("等级")) {
										myAction = Hero.getLevel();
									}
									else {
										if (myActor.equals("选择")) {
											myAction = 0;
										}
										else {
											if (myActor.equals("当前任务")) {
												myAction = GameDataTable.getEquipped(0);
											}
											else {
												if (myActor.equals("支线任务")) {
													// Returns myAction unchanged if it is in equipped
													// slots 1 to 3, and otherwise returns -1.
													for (i = 1; i < 4; i++) {
														if (GameDataTable.getEquipped(i) == myAction) return myAction;
													}
													myAction = -1;
												}
												else {
													if (myActor.equals("背包") && !ItemShopScreen.isInventoryEmpty()) {
														return 1;
													}
													myAction = 0;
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
      return myAction;
   }
   @Override
   public final boolean showTalk(String myActor, int myAction) {
      boolean isDone = false;
		// Two-phase prompt. The first call stores the text and number, sets eventCode 5 and
		// returns false. Later calls set eventCode 4 and return true until closePrompt() clears
		// inputPending.
		if (!inputPending) {
         StageManager.eventCode = 5;
         game.script.delete(0, game.script.length());
         game.script.append(myActor);
         game.shakeCount = myAction;
         inputPending = true;
      }
		else {
         StageManager.eventCode = 4;
         isDone = true;
      }
      return isDone;
   }
   @Override
   public final boolean showBlackScreen(String myActor, int myAction) {
      boolean isDone = false;
		// Same two-phase pattern as showTalk, using eventCode 6 and then 7.
		if (!inputPending) {
         StageManager.eventCode = 6;
         game.script.delete(0, game.script.length());
         game.script.append(myActor);
         game.shakeCount = myAction;
         inputPending = true;
      }
		else {
         StageManager.eventCode = 7;
         isDone = true;
      }
      return isDone;
   }
   @Override
   public final boolean moveSpriteTo(int num, int tileX, int tileY) {
      Actor spriteResource = StageManager.sprites[num];
		if (spriteResource == null) {
			return false;
		}
		return spriteResource.moveTowardTarget(tileX, tileY);
   }
   @Override
   public final boolean setSpriteState(int actionFlags, int cloneIndex, int copies) {
      return StageManager.sprites[actionFlags].trySetState(cloneIndex, copies);
   }
   @Override
   public final boolean spawnEffect(int actionFlags, int gotoX, int gotoY) {
      // The spawned sprite is kept in tempSprite so releaseEffect can release it. A mirrored player
      // flips the horizontal offset, and gotoY moves the sprite upward.
      tempSprite = game.spawnSprite(80, -1);
      StageManager.addSprite(tempSprite);
      Actor player = StageManager.getPlayer();
	tempSprite.setState(tempSprite.stateFlags | actionFlags);
      if (player.mirrored) {
         tempSprite.posX = player.posX - (gotoX << 10);
      }
		else {
         tempSprite.posX = player.posX + (gotoX << 10);
      }
      tempSprite.posY = player.posY - (gotoY << 10);
      return true;
   }
   public final void clearActors() {
      // Empties the slots but keeps the array, so loadActor can still fill it.
      if (actors != null) {
         for (int i = 0; i < actors.length; i++) {
            actors[i] = null;
         }
      }
   }

  @Override
  public final boolean acceptTask(int thisLevelN, int nextLevelN) {
		 
		 if(thisLevelN == -1){
			 this.game.game.questData.equipFirstFree(nextLevelN);
		 }

      return true;
   }
}
