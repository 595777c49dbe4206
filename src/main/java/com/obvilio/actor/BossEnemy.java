/*
 * Runs a three-phase boss fighter, driven by update(), a per-tick state machine keyed on subState,
 * with subStep as the step inside each state. fightPhase moves from 1 to 2 to 3 as hitPoints falls
 * below two-thirds and then one-third of maxHitPoints, and load() must run first so that
 * maxHitPoints, dialogId and triggerId are set. Player hits come in through attack(), onStruck()
 * and launch(). These apply damage and then move the boss into a hit-reaction, retreat, leap or
 * defeat state; isHittable(), isInvulnerable() and canFlinch() gate them by subState and phase.
 * Attacks spawn sprite-80 Missiles for lobs, drops, volleys and falling rocks. State 15 waits on
 * public landing flags that this class only ever clears, and render() draws a particle burst while
 * a volley is firing.
 */
package com.obvilio.actor;

import javax.microedition.lcdui.Graphics;
import com.obvilio.engine.GameView;
import com.obvilio.engine.Sprite;
import com.obvilio.render.ResourceLoader;

// 三阶段 Boss，按剩余血量在阶段 1/2/3 之间切换。
public final class BossEnemy extends FighterBase {


	private int repeatCount;             // 回身攻击的剩余次数。
	private int launchCount;             // 弹幕剩余发射轮数。
	private int particleCount;           // 粒子表的槽位数，决定 particles 数组长度。

	private int triggerFired;            // 触发事件是否已执行（0=未，1=已）。

	/**
	 * Public drop flags. All five are cleared when subState 14 launches the two drop missiles, and
	 * this class sets only dropsDone itself, once both landed flags are true.
	 */
	public boolean secondDropOffScreen;
	public boolean firstDropOffScreen;
	public boolean firstDropLanded;
	public boolean dropsDone;
	public boolean secondDropLanded;
	private boolean isDisabled;          // 为 true 时 Boss 不渲染、不受击。
	private boolean isFiring;            // 为 true 时渲染粒子表。
	
	private int triggered;               // 由 activate() 置 1，待机时据此开始冲刺。

	private int fightPhase;              // 当前阶段(1/2/3)。
	
	private int retreatMode;             // 后撤方式，由 startRetreat() 设置。
	/**
	 * Signed byte from data[7]. It is opened as a dialog from subState 4 when the player interacts
	 * with the idle boss.
	 */
	private int dialogId;
	/**
	 * Signed byte from data[8]. It decides whether the move into phase 2 goes through a one-time
	 * dialog or happens at once.
	 */
	private int triggerId;
	private int[][] particles;           // 每行：{帧号, x, y}。
	private int summonCooldown;          // 召唤落石的冷却计时。
	private int frameTimer;              // 0~9 循环计数。
	
	static private int moveSpeed        = 0x1800;   // 冲刺水平速度（Q10 定点）。
	/**
	 * State and animation indices for setState/setAction. ORing 0x80000000 into a value, as this
	 * class does throughout, selects the mirrored form.
	 */
	static private int startState       = 0;
	static private int windupAnim       = 3;
	static private int jumpAnim         = 6;
	static private int recoverAnim      = 24;
	static private int idleAnim         = 10;
	static private int turnAnim         = 1;
	static private int fallAnim         = 7;
	static private int spinAnim         = 4;
	static private int guardAnim        = 2;
	static private int dashAnim         = 5;
	static private int retreatAnim      = 8;
	static private int launchAnim       = 25;
	static private int finishAnim       = 9;
	static private int summonAnim       = 26;
	/**
	 * The Attack, Skill and Move triples are picked per phase by applyHitReaction() and
	 * onStruck(). While stateIndex is one of the three stun states, isHittable() is false.
	 */
	static public int phaseOneAttack   = 12;
	static public int phaseTwoAttack  = 14;
	static public int phaseThreeAttack = 16;
	static private int phaseOneSkill    = 13;
	static private int phaseTwoSkill    = 15;
	static private int phaseThreeSkill  = 17;
	static private int stunStateA       = 21;
	static private int stunStateB       = 22;
	static private int stunStateC       = 23;
	static private int phaseOneMove     = 18;
	static private int phaseTwoMove    = 19;
	static private int phaseThreeMove   = 20;
	static private int rageAnim         = 27;
	/**
	 * Rise/fall/land triples that updateLeap() plays in subState 24, one set for phase 1 and one
	 * for phase 2.
	 */
	static private int phaseOneLeapRise = 28;
	static private int phaseOneLeapFall = 29;
	static private int phaseOneLeapLand = 30;
	static private int phaseTwoLeapRise = 31;
	static private int phaseTwoLeapFall = 32;
	static private int phaseTwoLeapLand = 33;
	
	
	public BossEnemy(int typeId, Sprite sprite)
	{
		super(typeId, sprite);
	} //BossEnemy

	/**
	 * Resets the boss for a new fight: phase 1, gravity from fallAccel, kept inside the view,
	 * facing right, and waiting in subState 4, where it cannot be hit.
	 */
	@Override
	public final boolean load(byte[] data)
	{
		// Called first, so every boss-specific value assigned below overrides what the base load
		// left.
		super.load(data);
		stepMode = 0;
		phase = 1;
		airMode = 1;
		groundMode = 1;
		gravity = fallAccel;
		subStep = 0;
		triggered = 0;
		setClampToView(true);
		setSubState(4);
		fightPhase = 1;
		// Only levels 2 and 20 set a value here. On any other level hitPoints stays as
		// super.load() left it.
		if (GameScreen.currentLevel==2)
			hitPoints = 2000;
		else if (GameScreen.currentLevel==20)
			hitPoints = 9000;
		// Captured after the level override, so the two-thirds and one-third phase cut points in
		// update() scale with the starting health.
		maxHitPoints = hitPoints;
		
		isDisabled = false;
		// data needs at least 9 entries. The bytes are signed, so both ids can be negative.
		dialogId = data[7];
		triggerId = data[8];
		triggerFired = 0;
		faceRight();
		return true;
	} //load

	/**
	 * Places the boss at x and shows it again. summonCooldown drops by one each update(), so 50
	 * ticks pass before subState 6 may pick the boulder summon.
	 */
	public final void placeAt(int x)
	{
		posX = x;
	    summonCooldown = 50;
		isDisabled = false;
	} //placeAt

	/**
	 * True only while the boss is shown, out of the starting subState 4 and the stun states, with
	 * no cooldown, and outside retreat (23), leap (24) and the idle/summon states 5, 11 and 25. In
	 * phase 3 it must also be in 15 or 21.
	 */
	@Override
	protected final boolean isHittable()
	{
		return (!isDisabled && subState != 4 && stateIndex != stunStateA
				&& stateIndex != stunStateB && stateIndex != stunStateC && subState != 23 && 
				cooldown <= 0 && subState != 24 && subState != 5
				&& subState != 11 && subState != 25 && (fightPhase!=3 || subState==15 || subState==21));
	} //isHittable

	@Override
	protected final boolean isInvulnerable()
	{
		// Keep this phase-3 rule in step with isHittable() and canFlinch(), which use the same 15/21
		// window.
		return isDisabled || subState == 23 || cooldown > 0 || subState == 5 || subState == 11
				|| subState == 25 || fightPhase == 3 && subState != 15 && subState != 21;
	} //isInvulnerable

	/**
	 * Always false. This class ends the fight itself through startDefeat() and subStates 26 and
	 * 18.
	 */
	@Override
	protected final boolean isDefeated() {
		return false;
	}

	
	/**
	 * Switches to the phase's attack animation, only if it is not already playing, and sets hit
	 * subState 19 or 20. The check uses hitPoints >= 0, so it still runs at zero, and phase 3 does
	 * nothing.
	 */
	@Override
	protected final void beginAttack()
	{
		if (isHittable() && hitPoints >= 0)
			if (fightPhase == 1) {
				if (stateIndex != phaseOneAttack)
					setState(phaseOneAttack | stateFlags);
				setSubState(19);
			} else if (fightPhase == 2) {
				if (stateIndex != phaseTwoAttack)
					setState(phaseTwoAttack | stateFlags);
				setSubState(20);
			}
	} //beginAttack

	/**
	 * True only when subState is the current phase's hit subState (19 in phase 1, 20 in phase 2).
	 * Phase 3 always gives false.
	 */
	@Override
	public final boolean isCorrectState()
	{
		boolean flag = true;
		if (fightPhase == 1)
		{
			if (subState != 19)
				flag = false;
		} else
		if (fightPhase == 2)
		{
			if (subState != 20)
				flag = false;
		} else
		{
			flag = false;
		}
		return flag;
	}

	@Override
	protected final boolean canInterrupt()
	{
		return fightPhase != 3;
	}

	/**
	 * Event 0 sets subState to param; update() uses it with 5 and 11 on phase changes. Event 1
	 * arms the charge like activate() and returns the boss to subState 0. Other events are
	 * ignored.
	 */
	@Override
	public final void onEvent(int event, int param)
	{
		switch (event)
		{
		default:
			break;

		case 0:
			setSubState(param);
			break;

		case 1:
			triggered = 1;
			setSubState(0);
			break;
		}
	}

	/**
	 * Same subState and phase-3 window as isHittable(), but without the subState 4, stun-state,
	 * retreat (23) and cooldown checks.
	 */
	@Override
	protected final boolean canFlinch()
	{
		return !isDisabled && subState != 24 && subState != 5
				&& subState != 11 && subState != 25 && (fightPhase!=3 || subState==15 || subState==21);
	}

	public final int getPhase()
	{
		return fightPhase;
	}

	/**
	 * Sets only horizontal speed, and only while the boss is hittable, still alive and not in
	 * phase 3.
	 */
	@Override
	protected final void applyKnockback(int speedX)
	{
		if (isHittable() && hitPoints > 0 && fightPhase!=3)
			velX = speedX;
	}

	/**
	 * Draws nothing while hidden. Otherwise the base sprite is drawn first, then the particles on
	 * top while a volley fires.
	 */
	@Override
	public final void render(Graphics g, int cameraX, int cameraY)
	{
		if (isDisabled)
			return;
		super.render(g, cameraX, cameraY);
		if (isFiring) {
		// Each render call advances every particle by one frame. A negative frame is not drawn but
		// still counts up, so a particle reset to -3 stays hidden for three calls. Once a particle
		// passes the last frame of part 14, it is reset.
		for (int n = 0; n < particles.length; n++) {
			// Particle positions are Q10, so the >> 10 turns them into pixels before the camera
			// offset is taken off.
			int parX = (particles[n][1] >> 10) - cameraX;
			int parY = (particles[n][2] >> 10) - cameraY;
			if (particles[n][0] >= 0) {
				Sprite.get(80).drawFrame(g, parX, parY, 14, particles[n][0],
						0);
			}
			particles[n][0]++;
			if (particles[n][0] > Sprite.get(80).getPartCount(14) - 1) {
				resetParticle(n);
			}
		}
		}
	} //render
	
	/**
	 * On every call, if the player overlaps (mode 1), the player is pushed away from the boss's
	 * facing, with strength 170 on level 2 and 680 on level 20. The state is switched only when it
	 * differs, with mirror == 1 choosing the mirrored form. The return value is simply
	 * isFrameEnded().
	 */
	@Override
	protected final boolean trySetState(int stateId, int mirror)
	{
		if (overlaps(StageManager.getPlayer(), 1))
		{
			if (GameScreen.currentLevel == 2)
				StageManager.getPlayer().startKnockback(!mirrored, 170);
			else if (GameScreen.currentLevel == 20)
				StageManager.getPlayer().startKnockback(!mirrored, 680);
		}
		if (stateIndex != stateId)
		{
			if (mirror == 1)
				setState(0x80000000 | stateId);
			else
				setState(stateId);
		}
		return !isFrameEnded() ? false : true;
	} //trySetState
	
	/**
	 * Player hit. In phases 1 and 2, when the player is not in a special action and the hit type
	 * is 4, 1 or 13, a roll of random(100) at or below 15 makes the boss dodge instead of taking
	 * damage. Phase 1 dodges by retreating, unless it is already in its skill state. Phase 2
	 * dodges by summoning rocks (25), again unless already in its skill state.
	 */
	@Override
    protected final void attack(int hitMode, int x, int y, int hitType)
	{
		if (isHittable())
		{
			if (!StageManager.getPlayer().isSpecialAction())
				if (fightPhase == 1) {
					if (stateIndex != phaseOneSkill && ResourceLoader.random(100) <= 15 && (hitType == 4 || hitType == 1 || hitType == 13))
					{
						startRetreat(0);
						return;
					}
				} else if (fightPhase == 2
						&& stateIndex != phaseTwoSkill && ResourceLoader.random(100) <= 15 && (hitType == 4 || hitType == 1 || hitType == 13))
					{
						setSubState(25);
						return;
					}
			applyDamage(StageManager.getPlayer().rollDamage(), StageManager.getPlayer().computePower());
			// In phase 3 the damage reaction is skipped while either drop is off screen.
			if (fightPhase != 3 || !secondDropOffScreen && !firstDropOffScreen)
			{
				// Only phase 3 can die. In earlier phases hitPoints is floored at 1, which keeps
				// it under the thresholds, so update() still moves the fight into the next phase.
				if (hitPoints <= 0){
					if (fightPhase == 3){
						if (getHero().posX< posX)
						{
							startDefeat();
						} else
						{
							startDefeat();
						}
					}
					else
						hitPoints = 1;
				}	
				else
					switch (fightPhase)
					{
					case 1:
						applyHitReaction(hitMode, phaseOneMove, phaseOneSkill, phaseOneAttack, 19, hitType);
						break;

					case 2:
						applyHitReaction(hitMode, phaseTwoMove, phaseTwoSkill, phaseTwoAttack, 20, hitType);
						break;

					case 3:
						applyHitReaction(hitMode, phaseThreeMove, phaseThreeSkill, phaseThreeAttack, 21, hitType);
						break;
					}
			}
		}
	} //attack

	
	/**
	 * Arms the start: subState 0 checks triggered and begins the charge (subState 1) on its next
	 * tick.
	 */
	@Override
	protected final void activate()
	{
		triggered = 1;
	} //activate

	/**
	 * Hitting the right wall while dashing (13) stops the boss in guard and moves to the drop
	 * throw (14). While charging or backing off (1, 3) it moves to the recoil (17). In any other
	 * state except 19, 20, 21 and 24 it turns to the mirrored form and reverses velX.
	 */
	@Override
	protected final void onHitRightWall()
	{
		if (subState == 13)
		{
			velX = 0;
			setState(0x80000000 | guardAnim);
			setSubState(14);
		}
		else if (subState == 1 || subState == 3)
		{
			setSubState(17);
			setState(0x80000000 | stateIndex);
			velX = 0;
		}
		else if (subState != 19 && subState != 20 && subState != 21 && subState != 24)
		{
			if (stateCode != (0x80000000 | stateIndex))
				setState(0x80000000 | stateIndex);
			velX = -velX;
		}
	} //onHitRightWall
	
	/**
	 * Mirror of onHitRightWall(): the same subState rules, but the unmirrored form of each state
	 * is set.
	 */
	@Override
	protected final void onHitLeftWall()
	{
		if (subState == 13) {
			velX = 0;
			setState(guardAnim);
			setSubState(14);
		} else if (subState == 1 || subState == 3) {
			setSubState(17);
			setState(stateIndex);
			velX = 0;
		} else if (subState != 19 && subState != 20 && subState != 21
				&& subState != 24) {
			if (stateCode != stateIndex)
				setState(stateIndex);
			velX = -velX;
		}
	} //onHitLeftWall

	/**
	 * Applies rolled damage, then holds the boss in the phase's move animation and hit subState
	 * with horizontal motion stopped.
	 */
	@Override
	public final void onStruck()
	{
			if (isHittable())
			{
				applyDamage(StageManager.getPlayer().rollDamage(), StageManager.getPlayer().computePower());
			switch (fightPhase)
				{
			case 1:
			   setState(phaseOneMove | stateFlags);
			   setSubState(19);
			   break;
			case 2:
			   setState(phaseTwoMove | stateFlags);
			   setSubState(20);
			   break;
			case 3:
			   setState(phaseThreeMove | stateFlags);
			   setSubState(21);
			   break;
				}
				velX = 0;
			}
	} //onStruck
	
	/**
	 * Applies damage and, unlike attack(), starts the defeat in any phase once hitPoints reaches
	 * zero. In phases 1 and 2 subState 24 is then set, so the boss leaps.
	 */
	@Override
	public final void launch(boolean fromLeft, int pushX, int pushY)
	{
		if (!isHittable()) {
			return;
		}
		applyDamage(StageManager.getPlayer().rollDamage(), StageManager.getPlayer().computePower());
		if (hitPoints <= 0){
			startDefeat();
		}
		if(fightPhase == 1 || fightPhase == 2){
			setSubState(24);
		}
	}//launch


	// 随机重置一个粒子的位置与起始帧（负值表示延迟出现）。
	private void resetParticle(int n) {
		// Offsets are taken in pixels from the absolute box extents and shifted into Q10. x is
		// added to posX and y is taken from posY, so the particle appears inside the boss's box
		// area. The start frame is set to minus a random(4) delay.
		int parWidth = Math.abs(hitRight);
		int parHeight = Math.abs(hitTop);
		int parX = ResourceLoader.nextRandom() % parWidth;
		int parY = ResourceLoader.random(parHeight - 15);
		int parDelay = ResourceLoader.random(4);
		particles[n][0] = -parDelay;
		particles[n][1] = (parX << 10) + posX;
		particles[n][2] = posY - (parY << 10);
	}//resetParticle

	
	/**
	 * Called once per tick. It freezes the boss during stage events, counts down timers, handles
	 * phase changes, and then runs the current subState.
	 */
	@Override
	public final void update()
	{
		// While a stage event runs and the boss is alive, subState is assigned directly (0, 6 or
		// 12 by health band) so that the matching phase loop resumes afterwards, and nothing else
		// in update() runs.
		if (StageManager.eventCode != 0 && hitPoints > 0) {
			// Phase thresholds compare hitPoints with maxHitPoints, which load() sets to the starting
			// value. With 2000 the cut points are 1333 and 666; with 9000 they are 6000 and 3000.
			if (hitPoints >= (maxHitPoints << 1) / 3) {
				subState = 0;
			} else if (hitPoints >= maxHitPoints / 3
					&& hitPoints < (maxHitPoints << 1) / 3) {
				subState = 6;
			} else {
				subState = 12;
			}
			velX = 0;
			// Except during events 8, 20, 4 and 9, a boss in the top health band with a nonzero
			// stateIndex is set to Integer.MIN_VALUE, which is state 0 in its mirrored form.
			if (StageManager.eventCode != 8 && StageManager.eventCode != 20
					&& StageManager.eventCode != 4 && StageManager.eventCode != 9 && hitPoints >= (maxHitPoints << 1) / 3)
				if (stateIndex != 0) {
					setState(Integer.MIN_VALUE);
				} else if (hitPoints >= maxHitPoints / 3
						&& hitPoints < (maxHitPoints << 1) / 3) {
					if (stateIndex != turnAnim) {
						setState(turnAnim | 0x80000000);
					} else if (stateIndex != guardAnim) {
						setState(guardAnim | 0x80000000);
					}
				}
			return;
		}
		// Both timers count down one per tick and stop at zero.
		if (cooldown > 0) {
			cooldown--;
		}
		if(summonCooldown > 0) {
			summonCooldown--;
		}
			frameTimer++;
			if (frameTimer >= 10) {
				frameTimer = 0;
			}
		if (hitPoints < (maxHitPoints << 1) / 3) {
			// The trigger event runs at most once, and only while the player's state is 0. spawnId
			// goes into the first zero slot of stage.removedSpawns and is not recorded if no slot is
			// free.
			if (triggerId >= 0 && triggerFired == 0
					&& StageManager.getPlayer().state == 0)
			{
				world.openDialog(triggerId);
				triggerFired = 1;
				for (int slot = 0; slot < stage.removedSpawns.length; slot++) {
					if (stage.removedSpawns[slot] == 0) {
						stage.removedSpawns[slot] = spawnId;
						break;
					}
				}
			}
			// triggerId is a signed byte from data[8]. A negative value means there is no
			// scripted event, so phase 2 starts here at once.
			if (triggerId < 0) { // 直接切换到第二阶段
				if (fightPhase == 1) {
					velX = 0;
					setAction(turnAnim, true);
					fightPhase = 2;
					onEvent(0, 5);
				}
			} else if (StageManager.getPlayer().state == 0) {
				GameScreen.arenaLock = 0;
				setAction(turnAnim, true);
			}
		}
		// Example: with maxHitPoints 2000, the phase-2 boss enters phase 3 once hitPoints is 665
		// or less. Event 0 with param 11 sends it through the idle animation to the dash (12).
		if (hitPoints < maxHitPoints / 3 && fightPhase == 2) { // 切换到第三阶段
			velX = 0;
			setAction(guardAnim, true);
			fightPhase = 3;
			onEvent(0, 11);
		}
		switch (subState) {
		case 0:
		{
			// Waits in the default action until activate() or event 1 sets triggered, then starts
			// the charge.
			switch (subStep) {
			case 0:
				if (triggered == 1) {
					setSubState(1);
				} else {
					setAction(0, false);
				}

				break;

			default:
				break;
			}
			break;
		}

		case 4: {
			velX = 0;
			setAction(stateIndex, true);
			Hero player = StageManager.getPlayer();
			// The boss starts in subState 4, where it cannot be hit. Event dialogId starts when the
			// player is idle, overlaps the boss, and the last key was 16.
			if (overlaps(player, 0)
					&& stage.canvas.getLastKey() == 16
					&& player.isIdle()) {
				world.openDialog(dialogId);
				stage.canvas.clearLastKey();
				stage.canvas.resetKeys();
			}
			break;
		}

		// Charge: plays windupAnim moving forward at moveSpeed (6 px in Q10). When
		// frameHitsPlayer(jumpAnim, 8, 0) reports true, it switches to the jump attack (2).
		case 1: {
			switch (subStep) {
			case 0:
				setAction(windupAnim, true);
				setSpeedX(moveSpeed);
				subStep++;
				break;

			case 1:
				if (frameHitsPlayer(jumpAnim, 8,
						0)) {
					setSubState(2);
				}

				break;

			default:
				break;
			}
			break;
		}

		// Jump attack: stops and plays jumpAnim. While the player overlaps, the player is knocked
		// back and the boss's hit counters are cleared. At the end of the animation the boss backs
		// off (3) if frameHitsPlayer(jumpAnim, 11, 0) holds; otherwise it idles for 5 ticks and
		// charges again.
		case 2: {
			switch (subStep) {
			case 0:
				setAction(jumpAnim, true);
				setSpeedX(0);
				subStep++;
				break;

			case 1:
				if (overlaps(StageManager.getPlayer(), 1)) {
					if (GameScreen.currentLevel == 2) {
						StageManager.getPlayer().startKnockback(
								mirrored ? false : true, 170);
					}else if (GameScreen.currentLevel == 20) {
						StageManager.getPlayer().startKnockback(
								mirrored ? false : true, 680);
					}
					hitState = 0;
					groundHitCount = 0;
					hitCount = 0;
				}

				if (isFrameEnded()) {
					if (frameHitsPlayer(jumpAnim, 11, 0)) {
						setSubState(3);
					} else {
						setWaitTime(5);
						setAction(0, false);
						subStep++;
					}
				}

				break;

			case 2:
				if (isWaitOver()) {
					setSubState(1);
				}
				break;

			default:
				break;
			}
				break;
			}

		// Backs off at -moveSpeed for 20 ticks when random(10) is at most 4, otherwise for 40
		// ticks, then charges again. Any subStep past 1 returns from update() outright.
		case 3: {
			switch (subStep) {
			case 0:
				setAction(windupAnim, true);
				setSpeedX(-moveSpeed);
				subStep++;
				if (ResourceLoader.random(10) <= 4) {
					setWaitTime(20);
				} else {
					setWaitTime(40);
				}
				break;

			case 1:
				break;
				
			default:
				return;
			}

			if (isWaitOver()) {
				setSubState(1);
			}
					break;
		}

		// Plays idleAnim once. At its end summonCooldown restarts at 50 and the throw choice (6)
		// begins.
		case 5: {
			switch (subStep) {
			case 0:
				setAction(idleAnim, false);
				subStep++;
				break;

			case 1:
				if (isFrameEnded()) {
					summonCooldown = 50;
					setSubState(6);
					setAction(turnAnim, false);
				}

				break;

			default:
				break;
			}
			break;
		}

		case 6: {
			switch (subStep) {
			case 0:
				velX = 0;
				setAction(turnAnim, true);
				// 131072 is 128 px in Q10. When near, the boss summons boulders half the time if
				// summonCooldown has run out, and otherwise throws the short lob (7). When far, it
				// throws the long lob (8).
				if (isNearPlayer(131072)) {
					if (ResourceLoader.random(10) < 5 && summonCooldown <= 0) {
						setSubState(25);
					} else {
						setSubState(7);
					}
				} else {
					setSubState(8);
				}
				break;

			default:
				break;
			}
			break;
		}

		// Long lob (8) and short lob (7) share updateLaunch(); the argument picks the throw speed
		// and the state that follows.
		case 8: {
			updateLaunch(8);
			break;
		}

		case 7: {
			updateLaunch(7);
			break;
		}

			// Waits until both drop missiles report landing, then marks dropsDone and moves to the
			// volley (16) with finishAnim.
			case 15: {
			switch (subStep) {
			case 0: 
				subStep++;
				break;

			case 1:
				if (secondDropLanded && firstDropLanded) {
					dropsDone = true;
					setSubState(16);
					setAction(finishAnim, false);
				}

				break;

			default:
				break;
			}
			break;
		}

		// Every tick in this state, an overlapping player is knocked back with 190 on level 2 or
		// 760 on level 20.
		case 16: {
				if (overlaps(StageManager.getPlayer(), 0)) {
					if (GameScreen.currentLevel == 2) {
						StageManager.getPlayer().startKnockback(!mirrored, 190);
					} else if (GameScreen.currentLevel == 20) {
						StageManager.getPlayer().startKnockback(!mirrored, 760);
					}
				}

				switch (subStep) {
				// When finishAnim ends, the volley starts: 5 rounds spaced 10 ticks apart, a
				// screen shake and the particle burst. Every particle is reset so that each volley
				// starts fresh.
				case 0:
					if (isFrameEnded()) {
						subStep++;
						launchCount = 5;
						setAction(summonAnim, false);
						setWaitTime(10);
						world.getView().setShake(39, 3);
						isFiring = true;
						particleCount = 6;

						// The array is allocated only once and reused by later volleys, so
						// particleCount matters only the first time.
						if (particles == null) {
							particles = new int[particleCount][3];
						}

						for (int slot = 0; slot < particles.length; slot++) {
							resetParticle(slot);
						}

					}

					break;

				case 1:
					// Each round fires two gravity-free missiles 16 px to either side, moving
					// outward at 10 px in Q10. A round is counted even when a spawn fails, so the
					// volley still ends after five rounds.
					if (isWaitOver()) {
						Missile leftShot = (Missile) world.spawnSprite(80, -1);
						Missile rightShot = (Missile) world.spawnSprite(80, -1);
						if (leftShot != null && rightShot != null) {
							StageManager.addSprite(leftShot);
							StageManager.addSprite(rightShot);
							leftShot.setState(19);
							rightShot.setState(19);
							leftShot.gravity = 0;
							leftShot.velX = -10240;
							leftShot.velY = 0;
							leftShot.posX = posX - 0x4000;
							leftShot.posY = posY;
							rightShot.gravity = 0;
							rightShot.velX = 10240;
							rightShot.velY = 0;
							rightShot.posX = posX + 0x4000;
							rightShot.posY = posY;
						}

						--launchCount;

						if (launchCount <= 0) {
							subStep++;
						} else {
							setWaitTime(10);
						}

					}
					break;

				// After the last round and a further 10 ticks, the particles stop and the boss
				// returns to the dash (12).
				case 2:
					if (isWaitOver()) {
						isFiring = false;
						setSubState(12);
						setAction(guardAnim, false);
					}

					break;

				default:
					break;
				}

		 break; 
		}

		// Wall recoil after a charge: recoverAnim plays twice (repeatCount 2). Each pass hits an
		// overlapping player and clears the boss's hit counters. Setting stateCode again restarts
		// the animation for the second pass, and afterwards the charge resumes.
		case 17: {
				switch (subStep) {
				case 0:
					setAction(recoverAnim, false);
					repeatCount = 2;
					subStep++;
					break;

				case 1:

					if (overlaps(StageManager.getPlayer(), 1)) {
						if (GameScreen.currentLevel == 2) {
						StageManager.getPlayer().attack(170,
								mirrored ? false : true);
						}else if (GameScreen.currentLevel == 20) {
							StageManager.getPlayer().attack(680,
									mirrored ? false : true);
						}
						hitState = 0;
						groundHitCount = 0;
						hitCount = 0;
					}

					if (isFrameEnded()) {
						repeatCount--;

						if (repeatCount > 0) {
							setState(stateCode);
						} else {
							setSubState(1);
						}
					}
					break;

				default:
					break;
			}
			break;
		}

		// In phase 1 a retreat ends in state 0; in later phases it ends in the throw choice (6).
		// Which path runs depends on retreatMode (see updateRetreat()).
		case 23: {
			if (fightPhase == 1) {
				updateRetreat(0, rageAnim, 0);
			} else {
				updateRetreat(turnAnim, rageAnim, 6);
			}

			break;
		}

		case 24: {
			if (fightPhase == 1) {
				updateLeap(phaseOneLeapRise, phaseOneLeapFall, phaseOneLeapLand);
			} else {
				updateLeap(phaseTwoLeapRise, phaseTwoLeapFall, phaseTwoLeapLand);
			}

			break;
		}

		// Spins forward (9) or backward (10) after a lob.
		case 9: {
			 updateSpin(moveSpeed, 20);
			break;
		}

		case 10: {
			 updateSpin( -moveSpeed, 20);
			break;
		}

		// Phase-3 dash start: an overlapping player takes attack(0). The dash uses the same
		// setSpeedX(0x2800) on both sides, and only the mirroring of dashAnim follows
		// getScreenSide().
		case 12: {
			if (overlaps(StageManager.getPlayer(), 0)) {
					StageManager.getPlayer().attack(0, !mirrored);
				}
			switch (subStep) {
			case 0:
				velX = 0;
				setAction(guardAnim, true);
				setSubState(13);
				if (getScreenSide() == 1)
				{
					setState(0x80000000 | dashAnim);
					setSpeedX(0x2800);
				}
				else
				{
					setState(dashAnim);
					setSpeedX(0x2800);
				}
				break;

			default:
				break;
			}
			break;
		}

		// While the boss moves, an overlapping player is knocked back (200 or 800). Once it has
		// stopped, the player takes attack() with the same strengths instead.
		case 13: { // 横冲到屏幕边缘后转身
			if (velX != 0)
			{
				if (overlaps(StageManager.getPlayer(), 0))
				{
					if (GameScreen.currentLevel == 2){
						StageManager.getPlayer().startKnockback(!mirrored, 200);
					}
					else if(GameScreen.currentLevel == 20){
						StageManager.getPlayer().startKnockback(!mirrored, 800);
					}	
				}
			}
			else
			{
				if (overlaps(StageManager.getPlayer(), 0))
				{
					if (GameScreen.currentLevel == 2){
						StageManager.getPlayer().attack(200, !mirrored);
					}
					else if(GameScreen.currentLevel == 20){
						StageManager.getPlayer().attack(800, !mirrored);
					}		
				}		
			}

			int atEdge = 0;
			switch (subStep) {
			case 0:
				// Limits are Q10: 327680 is 320 px and 32768 is 32 px, so the box edge stops 32 px
				// inside either side of the view. velX is trimmed so the edge lands exactly on the
				// limit. Example: scrollX 0, posX 250 px, hitRight 30, velX 10 px gives an edge at
				// 290 ≥ 288, so velX becomes 288 - 30 - 250 = 8 px.
				GameView view = world.getView();
				if (velX > 0) {
					int edgeX = posX + (hitRight << 10) + velX;
					int limitX = view.scrollX + 327680 - 32768;
					if (edgeX >= limitX) { // 到右边界
						velX = limitX - (hitRight << 10) - posX;
						atEdge = 1;
					}
				} else if (velX < 0) {
					int edgeX = posX + (hitLeft << 10) + velX;
					int limitX = view.scrollX + 32768;
					if (edgeX <= limitX) { // 到左边界
						velX = limitX - (hitLeft << 10) - posX;
						atEdge = 1;
					}
				}

				if (atEdge != 0) {
					subStep++;
				}

				if (frame == 1) {
					world.getView().setShake(8, 3);
				}

				break;

			// At the edge the boss stops, flips its facing, shows guardAnim in the new facing, and
			// goes to the drop throw (14).
			case 1:
				velX = 0;
				mirrored = mirrored ? false : true;

				if (!mirrored) {
					setState(guardAnim);
				} else {
					setState(0x80000000 | guardAnim);
				}

				setSubState(14);
				break;

			default:
				break;
			}

			break;
		}

		// Drop throw: an overlapping player takes attack() with 195 or 780. On frame 16 the two
		// drop missiles are launched, and when retreatAnim ends the boss waits in 15 for them to
		// land.
		case 14: {
			if (overlaps(StageManager.getPlayer(), 0))
			{
				if (GameScreen.currentLevel == 2){
					StageManager.getPlayer().attack(195, !mirrored);
				}
				else if(GameScreen.currentLevel == 20){
					StageManager.getPlayer().attack(780, !mirrored);
				}
			}
			switch (subStep) {
			case 0:
				setAction(retreatAnim, false);
				subStep++;  
				break;

			case 1:
				if (frame == 16) {
					Missile firstDrop = (Missile) world.spawnSprite(80, -1);
					Missile secondDrop = (Missile) world.spawnSprite(80, -1);
					// Neither drop is added unless both spawns succeed. Both start 36 px (0x9000)
					// above the boss. The first starts 17 px ahead, moving 8 px out and rising at
					// 12 px; the second starts 40 px ahead, moving 12 px out and falling at 8 px.
					// Neither uses gravity.
					if (firstDrop != null && secondDrop != null) {
						// These public flags are cleared as the two missiles launch. State 15 then
						// waits until secondDropLanded and firstDropLanded are both true again.
						dropsDone = false;
						firstDropOffScreen = false;
						secondDropOffScreen = false;
						firstDropLanded = false;
						secondDropLanded = false;
						StageManager.addSprite(firstDrop);
						firstDrop.setOwner(this);
						if (!mirrored) {
							firstDrop.setState(15);
							firstDrop.posX = posX + 0x4400;
							firstDrop.velX = 0x2000;
						} else {
							firstDrop.setState(0x8000000F);
							firstDrop.posX = posX - 0x4400;
							firstDrop.velX = -0x2000;
						}
						firstDrop.velY = -0x3000;
						firstDrop.posY = posY - 0x9000;
						firstDrop.armDrop(firstDrop.posX, firstDrop.posY);
						firstDrop.gravity = 0;
						firstDrop.airMode = 1;
						firstDrop.groundMode = 0;
						firstDrop.phase = 1;
						firstDrop.setClampToView(true);
						StageManager.addSprite(secondDrop);
						secondDrop.setOwner(this);
						if (!mirrored) {
							secondDrop.setState(16);
							secondDrop.posX = posX + 0xA000;
							secondDrop.velX = 0x3000;
						} else {
							secondDrop.setState(0x80000010);
							secondDrop.posX = posX - 0xA000;
							secondDrop.velX = -0x3000;
						}
						secondDrop.posY = posY - 0x9000;
						secondDrop.armDrop(secondDrop.posX, secondDrop.posY);
						secondDrop.gravity = 0;
						secondDrop.velY = 0x2000;
						secondDrop.airMode = 1;
						secondDrop.groundMode = 0;
						secondDrop.phase = 1;
						secondDrop.setClampToView(true);
					}
				}
				
				if (isFrameEnded()) {
					setSubState(15);
					setAction(launchAnim, false);
				}

				break;

			default:
				break;
		
			}
			break;
		}

		// Hit-reaction hold. The boss stops once on the ground or carried, and its hit counters
		// are cleared when the cooldown ends. After the animation ends on the ground, phases 1 and
		// 2 pause in 22, while phase 3 goes straight back to waiting on the drops (15).
		case 19:
		case 20:
		case 21:
			switch (fightPhase) {
			default:
				break;

			case 1:
			case 2:
			case 3:
				if (atRest || carried) {
					velX = 0;
				}

				if (isCooldownOver()) {
					hitState = 0;
					groundHitCount = 0;
					hitCount = 0;
				}

				if (isFrameEnded() && (atRest || carried)) {
					if (fightPhase != 3) {
						setSubState(22);
					}
					velX = 0;
					velY = 0;
					switch (fightPhase) {
					case 1:
						setAction(0, false);
						break;

					case 2:
						setAction(turnAnim, false);
						break;

					case 3:
						setAction(launchAnim, false);
						setSubState(15);
						// Set after setSubState(15) so that state 15 skips its first step and
						// starts waiting for secondDropLanded and firstDropLanded right away.
						subStep = 1;
						break;
					}
				}

				break;
			}
			break;

		// Random pause of random(10) ticks, then phase 1 charges (1) and phase 2 returns to the
		// throw choice (6). Phase 3 never enters this state.
		case 22: {
			switch (subStep) {
			case 0:
				setWaitTime(ResourceLoader.random(10));
				subStep++;
				break;

			case 1:
				if (isWaitOver()) {
					switch (fightPhase) {
					case 1:
						setSubState(1);
						break;

					case 2:
						setSubState(6);
						break;
					}

				}
				break;

			default:
				break;
			}
			break;
		}

		case 25: { // 召唤落石，其中一块带有 Boss 本体
			velX = 0;
			switch (subStep) {
			case 0:
				setAction(idleAnim, false);
				subStep++;
				break;

			case 1:
				if (isFrameEnded()) {
					// From here the boss is hidden and cannot be hit, and its frame is held at 0
					// in subStep 2. Only placeAt() or load() clear isDisabled.
					isDisabled = true;
					subStep++;
					int bossRock = ResourceLoader.random(6);
					GameView view = world.getView();
					int viewX = view.scrollX;
					int viewY = view.scrollY;
					for (int k = 0; k < 6; k++) {
						Missile shot = (Missile) world.spawnSprite(80, -1);
						if (shot != null) {
							StageManager.addSprite(shot);
							shot.subStep = 2;

							// Exactly one of the six rocks, picked at random, carries the boss
							// through setOwner(this) and has finished set.
							if (bossRock == k) {
								shot.finished = true;
								shot.setOwner(this);
							} else {
								shot.finished = false;
							}

							// Rocks start at the top of the view at scrollX + 20 px + 40 px × k,
							// giving 20, 60, …, 220 px for k = 0..5. They fall at 8 px with
							// gravity 5 px, in Q10.
							shot.posX = (viewX + 20480 + (40960 * k));
							shot.posY = viewY;
							shot.velX = 0;
							shot.velY = 8192;
							shot.gravity = 5120;
							shot.phase = 1;
							shot.setState(12);
							shot.frame = k % 4;
						}
					}
				}

				break;

			case 2:
				// Once shown again, the boss hits an overlapping player (180 or 720), and at the
				// end of the animation it returns to the throw choice (6).
				if (!isDisabled) {
					if (overlaps(StageManager.getPlayer(), 0)) {
						if (GameScreen.currentLevel == 2) {
						StageManager.getPlayer().attack(180,
								mirrored ? false : true);
						}else if (GameScreen.currentLevel == 20) {
							StageManager.getPlayer().attack(720,
									mirrored ? false : true);
						}
					}

					if (isFrameEnded()) {
						setSubState(6);
					}
				} else {
					frame = 0;
				}

				break;

			default:
				break;
			}
			break;
		}

		// Defeat hold started by startDefeat(). updateComboDropFlag() runs on every tick here.
		case 26: {
			updateComboDropFlag();
			// The single & evaluates isWaitOver() every tick, even before the frame ends. The last
			// frame is held until the 8-tick wait from startDefeat() runs out.
			if (isFrameEnded() & isWaitOver()) {
				setSubState(18);
				setAction(23, false);
				// Records the peak combo for the loot roll and starts the death blink before the
				// final state 18.
				lootComboMax = world.peakCombo;
				blinkTimer = defeatBlinkTicks;
				velX = 0;
				velY = 0;
			} else if (isFrameEnded()) {
				frame = sprite.getPartCount(stateIndex) - 1;
			}

			break;

		}

		// When blinkTimer reads 0, the boss leaves the stage, drops loot, stops the view scrolling
		// and releases the player's clamp to the view.
		case 18: {
			velX = 0;
			if (blinkTimer == 0) {
				onLeave();
				dropLoot(-1, lootComboMin, lootComboMax);
				world.getView().stopMoving();
				StageManager.getPlayer().setClampToView(false);
			}
			break;
		}

		// Phase-3 entry set by update(): plays idleAnim once, then starts the dash (12) in
		// guardAnim.
		case 11: {
				switch (subStep) {
				case 0:
					setAction(idleAnim, false);
					subStep++;
					break;

				case 1:
					if (isFrameEnded()) {
						setSubState(12);
						setAction(guardAnim, false);
					}
					break;

				default:
					break;
			}
			break;
		}
	
	default:
		break;
	}

}//update

	/**
	 * Plays spinAnim at the given speed for a fixed 20 ticks, then returns to the throw choice
	 * (6).
	 */
	private void updateSpin(int speed, int waitTime) {
		switch (subStep) {
		case 0:
			setAction(spinAnim, true);
			setSpeedX(speed);
			subStep++;
			setWaitTime(20);
			break;

		case 1:
			if (isWaitOver())
				setSubState(6);
			break;

		default:
			break;
		}
	}
	
	/**
	 * Leaps away from the facing direction at 12 px horizontally and 30 px upward (Q10). The fall
	 * animation starts once velY is no longer negative, and the landing animation once atRest.
	 * After a 4-tick hold the boss retreats in mode 1.
	 */
	private void updateLeap(int takeOffAnim, int fallingAnim, int landingAnim) {
		switch (subStep) {
		case 0:
			setAction(takeOffAnim, false);
			if (mirrored)
				velX = 12288;
			else
				velX = -12288;
			velY = -30720;
			subStep++;
			break;

		case 1:
			if (velY >= 0) {
				setAction(fallingAnim, false);
				subStep++;
			}
			break;

		case 2:
			if (atRest) {
				setAction(landingAnim, false);
				subStep++;
				setWaitTime(4);
			}

			break;

		case 3:
			if (isWaitOver())
				startRetreat(1);
			break;

		default:
			break;
		}
		
	}
	
	private void updateRetreat(int defaultAnim, int fallbackAnim, int transitionSub) {
		
		switch (subStep) {
		case 0:
			// The 20-tick cooldown keeps isHittable() false and isInvulnerable() true for the
			// whole retreat. blinkTimer is set to the same length.
			cooldown = 20;
			blinkTimer = 20;
			if (retreatMode == 0)
				setAction(fallbackAnim, true);
			subStep++;
			break;

		case 1:
			
			// retreatMode 0 plays fallbackAnim and then jumps (subState 2). retreatMode 1
			// plays defaultAnim and waits for the cooldown before moving to transitionSub.
			switch (retreatMode) {
			case 0:
				if (isFrameEnded()) setSubState(2);
				break;
			case 1:
				setAction(defaultAnim, true);
				subStep++;
			}
			break;

		case 2:
			if (cooldown <= 0)
				setSubState(transitionSub);
			break;

		default:
			break;
		}
		
	}
	
	/**
	 * Lob: on frame 5 of fallAnim one gravity missile is thrown from 40 px ahead and 20 px up,
	 * rising at 16 px. The short lob (7) moves 8 px forward and the long lob (8) moves 16 px.
	 * Afterwards the short lob always spins back (10); the long lob spins forward (9) when
	 * random(10) is at most 4, otherwise back.
	 */
	private void updateLaunch(int throwSubState) {
		switch (subStep) {
		case 0:
			subStep++;
			setAction(fallAnim, true);
			break;

		case 1:
			if (frame == 5) {
				Missile shot = (Missile) world.spawnSprite(80, -1);
				if (shot != null) {
					StageManager.addSprite(shot);
					shot.subStep = 0;
					shot.finished = false;
					if (mirrored)
						shot.posX = posX - 0xA000;
					else
						shot.posX = posX + 0xA000;
					shot.posY = posY - 0x5000;
					shot.gravity = 5120;
					shot.phase = 1;
					if (!mirrored) {
						shot.setState(12);
						if (throwSubState == 7) {
							shot.velX = 8192;
							shot.velY = -16384;
						} else {
							shot.velX = 16384;
							shot.velY = -16384;
						}
					} else {
						shot.setState(0x8000000C);
						if (throwSubState == 7) {
							shot.velX = -8192;
							shot.velY = -16384;
						} else {
							shot.velX = -16384;
							shot.velY = -16384;
						}
					}
				}
			}
			if (isFrameEnded())
				if (throwSubState == 8) {
					if (ResourceLoader.random(10) <= 4) {
						setSubState(9);
					} else {
						setSubState(10);
					}
				} else {
					setSubState(10);
				}

			break;

		default:
			break;
		}
	}
	
	/**
	 * Enters the retreat (23) with motion stopped and hit counters cleared. mode sets how
	 * updateRetreat() ends.
	 */
	private void startRetreat(int mode) {
		setSubState(23);
		velX = 0;
		velY = 0;
		groundHitCount = 0;
		retreatMode = mode;
		hitState = 0;
		groundHitCount = 0;
		hitCount = 0;
	}
	
	/**
	 * Only the first call enters 26 and grants the reward. Every call, such as a further lethal
	 * hit, restarts the 8-tick wait and the phaseThreeSkill state.
	 */
	private void startDefeat() {
		if (subState != 26) {
			setSubState(26);
			grantReward();
		}
		setWaitTime(8);
		setState(phaseThreeSkill | stateFlags);
	}

	/**
	 * When the boss is already in the phase's move animation, no animation is chosen and only the
	 * hit subState and stop are applied. hitMode 1 always plays the attack animation. Other modes
	 * start a 20-tick cooldown and choose between the skill and attack animations based on the
	 * hit-state counters.
	 */
	private void applyHitReaction(int hitMode, int moveAnim, int skillAnim, int attackAnim,
			int hitSubState, int hitType) {
		if (stateIndex != moveAnim) {
			switch (hitMode) {
			default:
				startCooldown(20);
				if (updateHitState(hitType)) {
					// When guardTimer exceeds 50 in the skill state, phases 1 and 2 jump back (24)
					// unless hitState is 1.
					if (guardTimer > 50 && stateIndex == skillAnim) {
						guardTimer = 0;
						if (fightPhase == 1 && hitState != 1) {
							setSubState(24);
							return;
						}
						if (fightPhase == 2 && hitState != 1) {
							setSubState(24);
						}
						return;
					}
					playAnimation(skillAnim, true);
					break;
				}
				// With hitState at 1, phases 1 and 2 replay the skill and return to idle once
				// countHit() returns true.
				if (hitState == 1) {
					if (fightPhase != 1 && fightPhase != 2)
						break;
					playAnimation(skillAnim, true);
					if (countHit(hitType)) {
						setSubState(0);
						hitState = 0;
						groundHitCount = 0;
						hitCount = 0;
					}
					break;
				}
				playAnimation(attackAnim, true);
				break;

			case 1:
				updateHitState(hitType);
				playAnimation(attackAnim, true);
				break;
			}
		}
		// The early returns above leave subState at 24 or unchanged; every other path ends here in
		// the phase's hit subState.
		setSubState(hitSubState);
		velX = 0;
	}
}
