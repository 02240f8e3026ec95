/*
 * Runs a turn-based battle on the shared GameScreen state, with the player moving leftLineup and
 * planEnemyTurn moving reserveSlots. game.battleStarted selects what update() does each frame: 0
 * slides units in, 8 opens the bottom panel and then starts the player turn (1), 9 closes it
 * before switchState's next state begins, and 2 plays game.effectQueue. Key handlers turn menu and
 * target choices into LevelData entries (id 1 plain hit, 6 skill, 7 unit leaving), and their
 * numbers are rolled when queued. With the queue empty and all units idle, checkBattleEnd ends a
 * side's round, ticks statuses and hands over the next move.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 回合制战斗的流程控制：绘制战场、推进效果队列、处理各级菜单按键，
 * 以及普通攻击、特技、替换武将、逃跑等行动的结算。
 */
public class BattleController {
   /**
    * Holds all the battle state this class reads and changes; the controller keeps nothing of its
    * own besides these two references.
    */
   GameScreen game;
   /**
    * Supplies width and height to drawMessage, drawSelectTarget, drawItemList and drawDetailMenu;
    * drawBattle sizes itself from the static GameScreen.canvas instead.
    */
   GameCanvas canvas;
   public BattleController(GameScreen game, GameCanvas canvas)   {
      this.game = game;
      this.canvas = canvas;
   }

   /**
    * Paints one battle frame: the backdrop, both lineups, the active effects, and in state 1 the
    * status bar, pointer and unit info. Layout values are recomputed on every call and written
    * back into each unit, so code that later reads speedPower, luckPower, attackPower or
    * defensePower sees this frame's layout.
    */
   void drawBattle(Graphics g){
      int temp = g.getColor();

      g.setColor(0x000000);
      g.fillRect(0,0,GameScreen.canvas.getWidth(),GameScreen.canvas.getHeight());

      // 战场可用高度
      int areaHeight = 135;
      // Screens taller than 300 px use 260. The 135 default survives only in state 1 on smaller
      // screens, because the next block overrides it in every other state.
      if(GameScreen.canvas.getHeight() > 300){
         areaHeight = 260;
      }
      // Outside state 1 a small screen uses its full height, less the bottom panel's turnCount
      // while that panel slides in state 8 or 9. Example: a 240 px screen with turnCount 30 gives
      // 210.
      if(game.battleStarted != 1){
         if(GameScreen.canvas.getHeight() < 300){
            areaHeight = GameScreen.canvas.getHeight();
            if(game.battleStarted == 8 || game.battleStarted == 9){
               areaHeight = GameScreen.canvas.getHeight() - game.turnCount;
            }
         }else{
            areaHeight = 260;
         }
      }
      // Both sides are inset by game.dialogIndex: left units anchor at that x, and right units at
      // the canvas width minus it.
      int leftx = game.dialogIndex;
      int top = 30;
      // On tall screens the first row starts at 20 + 260 / 5 = 72 instead of 30.
      if(GameScreen.canvas.getHeight() > 300){
         top = 20 + areaHeight / 5;
      }
      // Row spacing splits the height among attackMaxMan rows, less 10, and is capped at 60.
      // Example: 135 with 3 rows gives 45 − 10 = 35; 260 with 3 rows gives 76, cut to 60.
      int gap = areaHeight / GameScreen.attackMaxMan - 10;
      if ( gap > 60 )gap = 60;
      // With two rows or fewer, both lineups move 30 px down.
      if(GameScreen.attackMaxMan<=2){
         top += 30;
      }
      int rightx = GameScreen.canvas.getWidth() - game.dialogIndex;
      int rightTop = top;

      // Without a MapScreen instance the battle backdrop is centred horizontally at the top;
      // otherwise the big map is drawn at the map's own offsets.
      if(MapScreen.instance==null){
         g.drawImage(game.battleBackground,
                 (GameScreen.canvas.getWidth()-game.battleBackground.getWidth())/2,
                 0,0);
      }else{
         g.drawImage(MapScreen.instance.getBigMap(),
                 MapScreen.instance.offsetX,MapScreen.instance.offsetY,0);
      }
      // While game.confirmed is set, the whole screen is refilled every frame in a random colour.
      // A roll of 3 sets no colour, so that fill keeps the black set at the start.
      if(game.confirmed){
         switch (DrawUtil.nextInt(GameScreen.random,4)) {
            case 0:   g.setColor(0x000000);        break;
            case 1:   g.setColor(0xffffff);        break;
            case 2:   g.setColor(0xff0000);        break;
         }
         g.fillRect(0,0,GameScreen.canvas.getWidth(),GameScreen.canvas.getHeight());
      }
      // A unit is highlighted only in state 1. card is the unit under cursorSlot, and alpha shifts
      // it 20 px toward the middle: +20 on the left, −20 on the right.
      Combatant card = null;
      int alpha = 0;
      if(game.battleStarted==1){
         if(game.cursorSlot<GameScreen.attackMaxMan){
            card=(game.leftLineup[game.cursorSlot]);
            alpha += 20;
         }else{
            card=(game.reserveSlots[(game.cursorSlot-GameScreen.attackMaxMan)]);
            alpha -= 20;
         }
      }
      // When game.attacker is in state 1 or 6, the right side is painted first, so the left units
      // overlap it; otherwise the left side goes first. In both orders, the effect slots of
      // attacker and activeHero in state 6 are painted after both lineups.
      if(game.attacker!=null && (game.attacker.state==1 || game.attacker.state==6)){
            for (int i=0;i<game.reserveSlots.length;i++){
               if (game.reserveSlots[i]!=null){
                  if ((game.reserveSlots[i]==card)) {
                     Combatant.
                           draw(
                           game.reserveSlots[i],
                           g,
                           Combatant.
                                 createSprite(
                                       game.reserveSlots[i].unitId,game),
                           rightx+alpha+game.nameWidthsEnemy[i]-game.offsetsY[i],
                           rightTop+i*gap+50,1);
                  }else{
                     Combatant.
                           draw(
                           game.reserveSlots[i],
                           g,
                           Combatant.
                                 createSprite(
                                       game.reserveSlots[i].unitId,game),
                           rightx+ game.nameWidthsEnemy[i]-game.offsetsY[i],
                           rightTop+i*gap+50,1);
                  }
                  // speedPower and luckPower receive the current frame's width and height.
                  // attackPower and defensePower receive the unit's anchor x, without the
                  // highlight shift or offsetsY, and its row y minus 5. These fields are
                  // overwritten on every draw.
                  game.reserveSlots[i].speedPower =Animation.getFrameSize(
                        Combatant.createSprite(
                              game.reserveSlots[i].unitId,game),
                        game.reserveSlots[i].animFrame,
                        game.reserveSlots[i].animTick)[0] ;
                  game.reserveSlots[i].luckPower =Animation.getFrameSize(
                        Combatant.createSprite(
                              game.reserveSlots[i].unitId,game),
                        game.reserveSlots[i].animFrame,
                        game.reserveSlots[i].animTick)[1] ;
                  game.reserveSlots[i].attackPower =rightx+ game.nameWidthsEnemy[i];
                  game.reserveSlots[i].defensePower =rightTop+i*gap+50-5;
               }
            }


            for (int i=0;i<game.leftLineup.length;i++){
               if (game.leftLineup[i]!=null){
                  if ((game.leftLineup[i]==card)) {
                     Combatant.draw(game.leftLineup[i],
                           g,
                           Combatant.
                                 createSprite(
                                       game.leftLineup[i].unitId,game),
                           leftx+alpha-game.damageCounts[i]+game.offsetsX[i],
                           top+i*gap+50,-1);
                  }else{
                     Combatant.draw(game.leftLineup[i],
                           g,
                           Combatant.
                                 createSprite(
                                       game.leftLineup[i].unitId,game),
                           leftx-game.damageCounts[i]+game.offsetsX[i],
                           top+i*gap+50,-1);
                  }
                  // Same bookkeeping as on the right side, with the anchor at leftx minus the
                  // unit's damageCounts entry.
                  game.leftLineup[i].speedPower =Animation.getFrameSize(
                        Combatant.createSprite(
                              game.leftLineup[i].unitId,game),
                        game.leftLineup[i].animFrame,
                        game.leftLineup[i].animTick)[0] ;
                  game.leftLineup[i].luckPower =Animation.getFrameSize(
                        Combatant.createSprite(
                              game.leftLineup[i].unitId,game),
                        game.leftLineup[i].animFrame,
                        game.leftLineup[i].animTick)[1] ;
                  game.leftLineup[i].attackPower =leftx- game.damageCounts[i];
                  game.leftLineup[i].defensePower =top+i*gap+50-5;
               }
            }
            if ( game.attacker!=null &&
                  game.attacker.state==6 &&
                  game.attacker.effectSlots!=null){
               game.attacker.effectSlots.draw(g);
            }
            if ( game.activeHero!=null &&
                  game.activeHero.state==6 &&
                  game.activeHero.effectSlots!=null){
               game.activeHero.effectSlots.draw(g);
            }
      }else{
         // Same drawing with the left lineup painted first, so the right units overlap it.
         for (int i=0;i<game.leftLineup.length;i++){
            if (game.leftLineup[i]!=null){
               if ((game.leftLineup[i]==card)) {
                  Combatant.draw(game.leftLineup[i],
                        g,
                        Combatant.
                              createSprite(
                                    game.leftLineup[i].unitId,game),
                        leftx+alpha-game.damageCounts[i]+game.offsetsX[i],
                        top+i*gap+50,-1);
               }else{
                  Combatant.draw(game.leftLineup[i],
                        g,
                        Combatant.
                              createSprite(
                                    game.leftLineup[i].unitId,game),
                        leftx-game.damageCounts[i]+game.offsetsX[i],
                        top+i*gap+50,-1);
               }
               game.leftLineup[i].speedPower =Animation.getFrameSize(
                     Combatant.createSprite(
                           game.leftLineup[i].unitId,game),
                     game.leftLineup[i].animFrame,
                     game.leftLineup[i].animTick)[0] ;
               game.leftLineup[i].luckPower =Animation.getFrameSize(
                     Combatant.createSprite(
                           game.leftLineup[i].unitId,game),
                     game.leftLineup[i].animFrame,
                     game.leftLineup[i].animTick)[1] ;
               game.leftLineup[i].attackPower =leftx- game.damageCounts[i];
               game.leftLineup[i].defensePower =top+i*gap+50-5;
            }
         }


         for (int i=0;i<game.reserveSlots.length;i++){
            if (game.reserveSlots[i]!=null){
               if ((game.reserveSlots[i]==card)) {
                  Combatant.
                        draw(
                        game.reserveSlots[i],
                        g,
                        Combatant.
                              createSprite(
                                    game.reserveSlots[i].unitId,game),
                        rightx+alpha+game.nameWidthsEnemy[i]-game.offsetsY[i],
                        rightTop+i*gap+50,1);
               }else {
                  Combatant.
                        draw(
                        game.reserveSlots[i],
                        g,
                        Combatant.
                              createSprite(
                                    game.reserveSlots[i].unitId,game),
                        rightx+ game.nameWidthsEnemy[i]-game.offsetsY[i],
                        rightTop+i*gap+50,1);
               }
               game.reserveSlots[i].speedPower =Animation.getFrameSize(
                     Combatant.createSprite(
                           game.reserveSlots[i].unitId,game),
                     game.reserveSlots[i].animFrame,
                     game.reserveSlots[i].animTick)[0] ;
               game.reserveSlots[i].luckPower =Animation.getFrameSize(
                     Combatant.createSprite(
                           game.reserveSlots[i].unitId,game),
                     game.reserveSlots[i].animFrame,
                     game.reserveSlots[i].animTick)[1] ;
               game.reserveSlots[i].attackPower =rightx+ game.nameWidthsEnemy[i];
               game.reserveSlots[i].defensePower =rightTop+i*gap+50-5;
            }
         }

         if ( game.attacker!=null &&
               game.attacker.state==6 &&
               game.attacker.effectSlots!=null){
            game.attacker.effectSlots.draw(g);
         }
         if ( game.activeHero!=null &&
               game.activeHero.state==6 &&
               game.activeHero.effectSlots!=null){
            game.activeHero.effectSlots.draw(g);
         }
      }
      // Status bar at the top right: diwoImage, then one ball per entry of activeMembers, placed
      // leftward in 15 px steps.
      if(game.battleStarted==1){
           int x = GameScreen.canvas.getWidth() -13,
                 y=5;
            DrawUtil.
                  drawSprite(GameScreen.canvas,g,game.diwoImage
                  , x,y,13,13,1);


            int i,j;

            j=game.activeMembers.size();

            // The first i balls use frame 0 and the rest frame 1, where i is the number of alive
            // members; which members are alive does not change this order.
            i=countAlive(game.activeMembers);

            for(int ii=0;ii<j;ii++){
               if(ii<i){
                  // rand is drawn anew for each ball, so a ball lifts by (globalTick/3)%2 only
                  // when its own draw equals its index; in one frame several balls may lift, or
                  // none.
                  int rand = DrawUtil.nextInt(GameScreen.random,i);
                  DrawUtil.
                        drawSprite(GameScreen.canvas,g,game.ballImage
                        , x-(ii+1)*15,  y+(ii==rand?(GameScreen.globalTick/3)%2:0),15,16,0);
               }else{
                  DrawUtil.
                        drawSprite
                              (GameScreen.canvas,
                                    g,
                                    game.ballImage
                                    , x-(ii+1)*15,  y ,15,16,1);
               }
            }
         int cursorIndex = game.cursorSlot;
            // In target selection, entered through beginTargeting, only the pointer on
            // game.dataCount and that unit's info are drawn. The method then returns early, which
            // skips the colour restore, the cursor icon and the scroll arrows below.
            if ( GameScreen.screenState==88){           //选择对象
               Combatant required;
               int[] size;
               int cx, cy;
               // paused false means the targets are on the left lineup. The pointer sits 15 px
               // right of leftx, mirrored by transform 2, at half the frame height plus 10 above
               // the row's base line.
               if(!game.paused){
                  required = game.
                        leftLineup[game.dataCount];
                  size = Animation.getFrameSize(Combatant.createSprite(required.unitId,game),
                        required.animFrame,
                        required.animTick);
                  cx = leftx+15;
                  cy = top+game.dataCount*gap+50-size[1]/2-10;
                  DrawUtil.drawRegion(g,
                        2,GameScreen.attackImage, cx+alpha,cy,
                        0, 0, GameScreen.attackImage.getWidth(),
                        GameScreen.attackImage.getHeight(),
                        0);
                  game.drawHeroInfo(g,required,-1);
                  return;
               }
               // Otherwise the target is on the right. The pointer sits 35 px left of rightx and
               // moves back and forth by 2 px every 6 ticks.
               required =game.
                     reserveSlots[game.dataCount];
               size = Animation.getFrameSize(Combatant.createSprite(required.unitId,game),
                     required.animFrame,
                     required.animTick);
               cx = rightx-15-20;
               cy = rightTop+game.dataCount*gap+50-size[1]/2-10;
               DrawUtil.drawRegion(g,
                     0,GameScreen.attackImage, cx+alpha-(GameScreen.globalTick/6)%2*2,cy,
                     0, 0, GameScreen.attackImage.getWidth(),
                     GameScreen.attackImage.getHeight(),
                     0);
               game.drawHeroInfo(g,required,1);
               return;
            }
            // Outside target selection the pointer and info follow cursorSlot. Below attackMaxMan
            // it is a leftLineup slot with side −1; otherwise it is reserveSlots[cursorSlot −
            // attackMaxMan] with side 1.
            int side;
            Combatant chara;
            int[] size;
            if(game.cursorSlot<GameScreen.attackMaxMan ){
               side=-1;
               Animation anim = Combatant.createSprite(game.leftLineup[game.cursorSlot].unitId, game);
               chara = game.leftLineup[game.cursorSlot];
               size=Animation.getFrameSize(anim,
                     chara.animFrame,
                     chara.animTick);
            }else {
               side=1;
               Animation anim = Combatant.createSprite(game.reserveSlots[game.cursorSlot-GameScreen.attackMaxMan].unitId, game);
               chara = game.reserveSlots[ game.cursorSlot-GameScreen.attackMaxMan];
               size=Animation.getFrameSize(anim,
                     chara.animFrame,
                     chara.animTick);
            }
            int cx, cy, transform;
            // cursorIndex equals cursorSlot, so this picks the same side as above. The pointer jitters only
            // while no menu is open.
            if(cursorIndex<GameScreen.attackMaxMan ){
               cx = leftx+10+(!game.busy?(GameScreen.globalTick / 6%2)*2:0);
               // Example: a frame 40 px tall puts the pointer 30 px above the row's base line at
               // top + row × gap + 50.
               cy = top+cursorIndex*gap+50-size[1]/2-10;
               transform = 2;
            }else{
               cx = rightx-15-10-(!game.busy?(GameScreen.globalTick / 6%2)*2:0);
               cy = rightTop+(game.cursorSlot-GameScreen.attackMaxMan)*gap+50-size[1]/2-10;
               transform = 0;
            }
            DrawUtil.drawRegion(g,
                  transform,GameScreen.attackImage, cx+alpha,cy,
                  0, 0, GameScreen.attackImage.getWidth(),
                  GameScreen.attackImage.getHeight(),
                  0);
            // While the action menu is open, the current entry actionMenu[skillLevel] is shown
            // through drawMessage.
            if(game.cursorSlot<GameScreen.attackMaxMan&&(game.busy)){
               drawMessage(g,cx,cy,game.actionMenu[game.skillLevel]);
            }
            game.drawHeroInfo(g,chara,side);

         // The colour saved on entry is restored only on this state-1 path.
         g.setColor(temp);
         // With no menu open, a left unit that is unfinished and able to act gets the blinking
         // cursorIcon just right of the pointer, reusing cx and cy from above.
         if(!game.busy){
            if (game.cursorSlot<GameScreen.attackMaxMan)
            if(!game.leftLineup[game.cursorSlot].finished){
               if(canAct(game.leftLineup[game.cursorSlot]))
                  DrawUtil.drawSprite
                        (GameScreen.canvas,
                              g,
                              game.cursorIcon,
                              cx+alpha+GameScreen.attackImage.getWidth(),cy - 9,   14,21,
                              (GameScreen.globalTick/3)%2);
            }
         }
         GameScreen.drawScrollArrows(g, true, true);

      }else if(game.battleStarted==8 || game.battleStarted==9){
            // In states 8 and 9 a panel of height turnCount grows from, or shrinks toward, the
            // bottom edge; update() changes turnCount by 6 per frame.
            GameScreen.drawPanel(g,0,GameScreen.canvas.getHeight()-game.turnCount,
                  GameScreen.canvas.getWidth(),game.turnCount,
                  0x00000000,0x00000000,0x00000000,0x00000000,0x00000000,0x00000000,2,2,true);
      }
   }

   /**
    * Only status kinds 2 and 4, which applyStatus handles as sleep and freeze, stop a unit from
    * acting; no status, or any other kind, lets it act.
    */
   boolean canAct(Combatant combatant){
      if(combatant.statusEffect == null )return true;

      if(combatant.statusEffect.kind != 2 &&
            combatant.statusEffect.kind != 4)
         return true;

      return false;
   }
   // ============================================================
   //  行动检查：一方全员都行动过，则该方"done"
   // ============================================================

   boolean isTeamDone(Combatant[] group) {
      // A group counts as done when no slot holds a unit that is alive, unfinished and able to
      // act. An empty or all-null group is therefore done at once, and dead, sleeping or frozen
      // units never hold a side up.
      boolean roundDone = true;
      for (int i = 0; i < group.length; i++) {
         if (group[i] != null && group[i].alive && !group[i].finished&& canAct(group[i])) {
            roundDone = false;
            break;
         }
      }
      return roundDone;
   }


   /**
    * Shows message centred on the canvas. Outside target selection it also plays bossAnim at the
    * centre, where fadeTimer picks the animation and durationTicks the frame that update()
    * advances.
    */
   void drawMessage(Graphics g, int x, int y, String message) {
      int centerX ,centerY,shakeX,shakeY;
      centerX  =  canvas.getWidth() / 2;
      centerY  =  canvas.getHeight() / 2;
      shakeX=0;
      shakeY=0;
      if(GameScreen.globalTick/3%2==0){
         // 抖动偏移量算出后并未使用
         shakeX = (DrawUtil.nextInt(GameScreen.random,2)==0?1:-1)*DrawUtil.nextInt(GameScreen.random,2);
         shakeY = (DrawUtil.nextInt(GameScreen.random,2)==0?1:-1)*DrawUtil.nextInt(GameScreen.random,2);
      }
      g.setColor(0x0ff000);
      g.drawString(message,
            centerX  - GameCanvas.font.stringWidth(message) / 2 ,
            centerY  - GameCanvas.font.getHeight() / 2 ,
            0);
      if ( GameScreen.screenState!=88){           //选择对象
         Animation.
               draw(game.bossAnim , g,
                     centerX ,
                     centerY ,
                     game.fadeTimer,
                     game.durationTicks,
                     false);
      }

   }


   /**
    * Each element is cast to Combatant, so the Vector must hold only Combatants; returns how many
    * have alive set, and 0 for an empty Vector.
    */
   int countAlive(Vector vector) {
      int len = vector.size();
      int count = 0;
      for (int i = 0; i < len; i++) {
         Combatant general = (Combatant) vector.elementAt(i);
         if (general.alive) {
            count++;
         }
      }
      return count;
   }


   /**
    * Paints the normal battle frame, then a full-width banner one text line plus 4 px high with
    * the hint centred in it, and restores the caller's colour.
    */
   void drawSelectTarget(Graphics g) {
      drawBattle(g);
      int color2 = g.getColor();
      int pw = canvas.getWidth();
      int ph = GameCanvas.font.getHeight() + 4;
      GameScreen.drawPanel(g,0,0, pw, ph,
            0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000,
            2, 3, true);
      String hint = "请选择目标";
      g.setColor(0xffffff);
      g.drawString(hint,
            (pw - GameCanvas.font.stringWidth(hint)) / 2,
            2, 0);
      g.setColor(color2);
   }

   // ============================================================
   //  技能 / 普通攻击：进入选目标状态
   // ============================================================

   /**
    * 开始瞄准目标
    */
   void beginTargeting( int kind, boolean back) {

      // paused picks the side that handleTargetKey and drawBattle use: true means reserveSlots,
      // false leftLineup. background carries the action kind, which handleTargetKey treats as a
      // plain attack for 0 and a skill for 1.
      game.paused = back;
      game.background = kind;

      // The current screenState goes into actionLog as state@0 before the switch to 88.
      // openFormation, openStatusMenu and openSkillMenu push entries the same way, and their
      // handlers leave with GameScreen.popScreen.
      String key =GameScreen.screenState+"@" + "0";
      GameScreen.actionLog. addElement(key);
      GameScreen.screenState=88;
      game.dataCount=0;


      // dataCount starts at the first occupied slot of the chosen side. The scan stops only at a
      // non-null slot, so that side must hold at least one combatant.
      if(game.paused){
         while(game.reserveSlots[game.dataCount] == null)
            game.dataCount++ ;
      }else{
         while(game.leftLineup[game.dataCount] == null)
            game.dataCount++ ;
      }
   }
   /**
    * Starts state 8 with an empty bottom panel; update() grows turnCount by 6 until it reaches
    * bottomMargin, then calls beginPlayerTurn.
    */
   void beginFadeOut() {
      game.battleStarted = 8;
      game.turnCount = 0;
   }
   /**
    * Returns the first slot whose unit is alive and unfinished, or 0 when there is none, so a
    * result of 0 does not prove that slot 0 is ready.
    */
   int findFirstReady(Combatant[] group) {
      int index = 0;
      for (int i = 0; i < group.length; i++) {
         if (group[i] != null && group[i].alive && !group[i].finished) {
            index = i;
            break;
         }
      }
      return index;
   }
   /**
    * Leaving state 1 is animated. The state goes to 9 with the panel at full height, and next
    * waits in rowCount until update() has shrunk turnCount to 0. From any other state the switch
    * is immediate. Example: a bottomMargin of 60 takes 10 frames before state next begins.
    */
   void switchState(int next) {
      if (game.battleStarted ==1) {
         game.battleStarted = 9;
         game.turnCount = game.bottomMargin;
         game.rowCount = next;
      } else {
         game.battleStarted = next;
      }
   }
   /**
    * Per-frame step: it advances the menu animation, runs the logic for the current battleStarted
    * value, and then steps the idle animation of units that are waiting to act.
    */
   void update() {
      int i;
      // While animating is false, durationTicks advances once every 3 ticks until it reaches the
      // last frame of animation fadeTimer. It is then held there and animating is set, which lets
      // handleKey accept keys again.
      if(!game.animating){
         if(GameScreen.globalTick % 3 == 0)
            game.durationTicks++ ;
         if(game.durationTicks
               >= Animation.frameCount(
               game.bossAnim, game.fadeTimer))
         {
            game.durationTicks = Animation.frameCount(
                  game.bossAnim, game.fadeTimer)-1;
            game.animating = true;
         }
      }
      // State 0 slides units in one at a time. Each frame the first nonzero nameWidthsEnemy entry
      // drops by 10, not below 0, and only when all are 0 do the damageCounts get the same
      // treatment. When both arrays are zero, the panel opens through beginFadeOut. Example: an
      // offset of 80 takes 8 frames.
      if( game.battleStarted == 0){
         boolean flag= true;
         for(i = 0; i < game.nameWidthsEnemy.length; i++){
            if(game.nameWidthsEnemy[i]==0)continue;
            flag= false;
            game.nameWidthsEnemy[i] -= 10;
            if(game.nameWidthsEnemy[i] <0)
               game.nameWidthsEnemy[i]=0;
            break;
         }
         if(flag){
            for(i = 0; i < game.damageCounts.length; i++){
               if(game.damageCounts[i]==0)continue;
               flag= false;
               game.damageCounts[i] -= 10;
               if(game.damageCounts[i] <0)
                  game.damageCounts[i]=0;
               break;
            }
            if(flag){
               beginFadeOut();
            }
         }
      }

      else if(game.battleStarted == 8){
         // State 8 opens the panel by 6 px per frame. At bottomMargin the player turn starts, and
         // durationTicks is set to the last frame of animation 0, so the menu animation shows its
         // final frame.
         game.turnCount += 6;
         if(game.turnCount >= game.bottomMargin){
            game.turnCount = game.bottomMargin;
            beginPlayerTurn();
            game.fadeTimer=0;
            game.durationTicks
                  = Animation.frameCount(
                  game.bossAnim, game.fadeTimer)-1;
         }
      }
      else if(game.battleStarted == 9){
         // State 9 closes the panel by 6 px per frame, then enters the state that switchState
         // stored in rowCount.
         game.turnCount -= 6;
         if(game.turnCount <= 0){
            game.turnCount = 0;
            game.battleStarted = game.rowCount;
         }
      }

      else if(game.battleStarted == 2){
         int turn;
         LevelData actionunit;

         Combatant lostFighter;

         turn=game.effectQueue.size();

         // Queued entries are played only while the two units in play are absent or in state 0 and
         // every unit in game.heroes is in state 0 or 8, so one entry's animation ends before the
         // next starts.
         if (( ( game.attacker==null || game.attacker.state==0) &&
               (game.activeHero==null || game.activeHero.state==0)) &&
               allIdle(game.heroes)&&
               (game.battleStarted ==2) )
         {
            if(turn>0){
               // maxCost counts down only on these idle frames. At 0 or below it is reset to 15
               // and the oldest entry is taken, so entries after the first are at least 15 idle
               // frames apart.
               game.maxCost--;
               if(game.maxCost<=0){
                  game.maxCost= 15;      //每隔15帧取出一个效果
                  actionunit = (LevelData)game.effectQueue.elementAt(0);
                  game.effectQueue.removeElementAt(0);
                  lostFighter = actionunit.up;
                  // Entries are dispatched by id. Id 1 is a plain hit: startAction gets the HP
                  // change in height, the crit flag in blocked and the side in width. Id 6 is a
                  // skill, and id 7 is a unit leaving, with an optional replacement.
                  switch(actionunit.id){
                     case 1:
                        Combatant.startAction( lostFighter,
                              actionunit.height,
                              actionunit.blocked,
                              actionunit.width);

                        if(actionunit.blocked)
                        {
                           game.queueMessage(
                                 (game.describeActor(lostFighter,true))
                                       +" 爆击！");
                        }else{
                           game.queueMessage(
                                 (game.describeActor(lostFighter,true))
                                       +" 进行攻击！");
                        }

                        break;
                     // startSkill receives the cardId in startX, the per-target Effects in
                     // sprites, the level in startY, and game.heroes, which planSkill, useSkill or
                     // useSkillOn filled before the entry was queued.
                     case 6:
                        Combatant.startSkill(  lostFighter,
                              actionunit.startX,
                              actionunit.sprites,
                              actionunit.startY,
                              game.heroes);

                        game.queueMessage((game.describeActor(lostFighter,true))
                                    +" 使用特技 "
                                    +CellBoard.getName(actionunit.startX,game));
                        break;
                     // A visible outgoing unit is only hidden; one that is already hidden plays
                     // startDefenseAnim for its side.
                     case 7:
                        if(lostFighter.visible){
                           lostFighter.visible =  false;
                        }else {
                           Combatant.startDefenseAnim( lostFighter,actionunit.width);
                        }

                        // width is the side. −1 sets the left pair (attacker and leftBench), 1 the
                        // right pair (activeHero and rightHero). resolveReplacements brings the
                        // bench unit in once the outgoing unit reaches state 8.
                        if(actionunit.width==-1){
                           game.attacker=actionunit.up;
                           game.leftBench=actionunit.down;
                        }else if(actionunit.width==1){
                           game.activeHero=actionunit.up;
                           game.rightHero=actionunit.down;
                        }
                        break;
                  }

               }
            } else if(0==turn ){              //全部效果播放完之后开始结算
               // game.heroes is cleared so the next idle test ignores the last skill's targets,
               // and checkBattleEnd decides who moves next. Only when it returns false, meaning
               // the player still has units to act, does the panel open for a new player turn.
               if(game.actionResult == 0){        //未分出双方胜负
                  game.heroes=null;
                  if(checkBattleEnd())return;
                  beginFadeOut();
                  return;
               }else if(game.actionResult == 1) {
                  game.settleBattleWin();
               } else if(game.actionResult == -1){
                  game.settleDefeat();
               }
            }
         }
         // The two units in play are updated first, then any other unit in game.heroes. The
         // identity checks keep a unit that is both, or that is also listed in heroes, from being
         // updated twice in one frame.
         if(game.attacker!=null)
            Combatant.
                  update(game.attacker);
         if(game.activeHero!=null&&game.attacker!=game.activeHero)
            Combatant.
                  update(game.activeHero);

         if(game.heroes!=null)
            for(i = 0; i < game.heroes.length; i++)
               if(game.heroes[i]!= null && game.heroes[i] != game.attacker && game.heroes[i] != game.activeHero) {
                  Combatant.
                        update(game.heroes[i]);
               }

         // Replacements run after the updates, so a unit that reached state 8 this frame leaves
         // its slot in the same frame.
         resolveReplacements();

         // Both sides are checked on every frame in state 2. If neither side has an active
         // general, the second check runs last and actionResult ends as 1.
         if(!game.hasActiveGeneral(true)){
            game.actionResult = -1;
         }
         if(!game.hasActiveGeneral(false)){
            game.actionResult = 1;
         }
      }

      // Idle animation for waiting units: a unit in state 0 that is unfinished and able to act
      // shows frame globalTick/6 modulo the length of its current frame row. Finished, sleeping or
      // frozen units keep their last frame.
      for(i = 0; i < game.leftLineup.length; i++){
         if ( game.leftLineup[i] == null )continue;
         if(  game.leftLineup[i].state != 0 ||
               game.leftLineup[i].finished ||
               game.leftLineup[i].state != 0||
               (!canAct(game.leftLineup[i])))
         continue;
         // The guard skips a unit whose animFrame lies beyond the sprite's frame rows.
         if(game.leftLineup[i].animFrame
               < Combatant.createSprite(game.leftLineup[i].unitId,game).frames.length)
            game.leftLineup[i].animTick =
                  GameScreen.globalTick / 6 %
                  Combatant.createSprite(game.leftLineup[i].unitId,game).frames[game.leftLineup[i].animFrame].length;    // 更新动画
      }
      // Same idle stepping for the right side.
      for(i = 0; i < game.reserveSlots.length; i++){
         if ( game.reserveSlots[i] == null )continue;
         if(  game.reserveSlots[i].state != 0 ||
               game.reserveSlots[i].finished ||
               game.reserveSlots[i].state != 0 ||
               (!canAct(game.reserveSlots[i])))
         continue;
         if(game.reserveSlots[i].animFrame
               < Combatant.createSprite(game.reserveSlots[i].unitId,game).frames.length)
            game.reserveSlots[i].animTick =
                  GameScreen.globalTick / 6 %
                  Combatant.createSprite(game.reserveSlots[i].unitId,game).frames[game.reserveSlots[i].animFrame].length;    // 更新动画
      }

   }
   /**
    * Opens the player's turn with the cursor on the first ready left slot, and with no menu open
    * and no unit selected.
    */
   void beginPlayerTurn() {
      game.battleStarted = 1;
      game.cursorSlot =findFirstReady(game.leftLineup);
      clearSelection();
   }
   /**
    * Makes general the left unit in play, resets its state and opens the six-entry action menu at
    * entry 0. busy routes later keys to the menu branch of handleKey.
    */
   void selectActor(Combatant general) {
      game.attacker = general;
      Combatant.resetState( game.attacker);
      game.busy = true;
      game.actionMenu = new String[]{ "普通攻击","特技攻击","物品行囊","武将替换","人物状态","逃跑"};
      game.skillLevel = 0;
   }
   /**
    * Closes the action menu and forgets both units in play. fadeTimer 0 matches the skillLevel 0
    * that the next selectActor sets.
    */
   void clearSelection() {
      game.attacker = null;
      game.activeHero = null;
      game.fadeTimer=0;
      game.busy = false;
      game.actionMenu = null;
   }
   /**
    * Returns the first alive Combatant in list that is neither a nor b, or null if there is none.
    * Elements are cast, so the list must hold only Combatants.
    */
   Combatant findOtherAlive(Vector list,
            Combatant a,
            Combatant b){
      Combatant other = null;
      int len = list.size();
      for(int i = 0; i < len; i++){
         Combatant g = (Combatant)list.elementAt(i);
         if(g.alive && g != a && g != b){
            other = g;
            break;
         }
      }
      return other;
   }

   /**
    * Keys for the battle screen, acted on only in state 1 with ready set. With busy set, keys
    * drive the action menu; otherwise they move cursorSlot across both lineups or confirm the unit
    * under it.
    */
   void handleKey(int key){
      Combatant[] group;
      int step = 0;
      // Keys are dropped while the menu animation runs; update() sets animating once the animation
      // reaches its last frame.
      if(game.animating==false)return;

      if(game.battleStarted==1){
         if(game.ready){
            if(game.busy){
               switch(key) {
                  // Cancel closes the menu and returns to free cursor movement.
                  case -7:
                     clearSelection();
                     break;
                  case -6:
                  case -5:
                  case '5':
                     onMenuSelect( game.actionMenu[game.skillLevel]);
                     break;
                  case -4:
                  case -2:
                  case '6':
                  case '8':
                     // Starting from the 0 that clearSelection sets, fadeTimer stays tied to
                     // skillLevel. After a forward step it equals skillLevel; after a backward
                     // step it is 12 − skillLevel, with skillLevel 0 giving 6. Example: a backward
                     // step from 0 gives skillLevel 5 and fadeTimer 7, and a forward step then
                     // returns both to 0. drawMessage plays the animation that fadeTimer selects.
                     game.skillLevel++  ;
                     if(game.skillLevel >= game.actionMenu.length)
                        game.skillLevel = 0;
                     game.animating = false;
                     if(game.fadeTimer==6){
                        game.fadeTimer=1;
                     }else if(game.fadeTimer==7){
                        game.fadeTimer=0;
                     }else if(game.fadeTimer==8){
                        game.fadeTimer=5;
                     }else if(game.fadeTimer==9){
                        game.fadeTimer=4;
                     }else if(game.fadeTimer==10){
                        game.fadeTimer=3;
                     }else if(game.fadeTimer==11){
                        game.fadeTimer=2;
                     }else{
                        game.fadeTimer++;
                     }
                     if(game.fadeTimer>=6)
                        game.fadeTimer  = 0;
                     // Restarting at frame 0 with animating false makes update() replay the
                     // animation, and keys are blocked until it ends.
                     game.durationTicks=0;
                     // globalTick is set to one past a multiple of 3, so 47 becomes 46; this fixes
                     // the phase of update()'s every-third-tick step.
                     GameScreen.globalTick = (GameScreen.globalTick / 3)* 3 + 1;
                     break;
                  case -3:
                  case -1:
                  case '2':
                  case '4':
                     game.skillLevel--  ;
                     if(game.skillLevel < 0)
                        game.skillLevel = game.actionMenu.length-1;
                     game.animating = false;
                     // Backward steps map 0..5 into 6..11 and then count upward through 6..11,
                     // with 12 wrapping to 6.
                     if(game.fadeTimer==0){
                        game.fadeTimer=7;
                     }else if(game.fadeTimer==1){
                        game.fadeTimer=6;
                     }else if(game.fadeTimer==2){
                        game.fadeTimer=11;
                     }else if(game.fadeTimer==3){
                        game.fadeTimer=10;
                     }else if(game.fadeTimer==4){
                        game.fadeTimer=9;
                     }else if(game.fadeTimer==5){
                        game.fadeTimer=8;
                     }else{
                        game.fadeTimer++;
                     }
                     if(game.fadeTimer>=12)
                        game.fadeTimer  = 6;
                     game.durationTicks=0;
                     GameScreen.globalTick = (GameScreen.globalTick / 3)* 3 + 1;
                     break;
               }
            }else{
               // Without a menu, −7 calls Dialog.openMenu, confirm picks a left unit, and the
               // direction codes move the cursor.
               switch(key) {
                  case -7:
                     new Dialog().openMenu(game);
                     break;
                  case -6:
                  case -5:
                  case '5':
                     // Confirm selects a left unit only if it is unfinished and able to act; on a
                     // right slot it does nothing.
                     if(game.cursorSlot<GameScreen.attackMaxMan ){
                        if(!game.leftLineup[game.cursorSlot].finished){
                           if(canAct(game.leftLineup[game.cursorSlot]))
                              selectActor(game.leftLineup[game.cursorSlot]);
                        }
                     }
                     break;
                  case -4:
                  case '6':
                     if(game.cursorSlot<GameScreen.attackMaxMan){
                        // cursorSlot encodes both side and row. Below attackMaxMan it is a
                        // leftLineup slot; from attackMaxMan up it is a reserveSlots slot (with
                        // attackMaxMan 3, 4 means reserveSlots[1]). An empty target slot moves on
                        // through handleKey(-2).
                        game.cursorSlot+=GameScreen.attackMaxMan;

                        if(game.reserveSlots[game.cursorSlot-GameScreen.attackMaxMan]==null){
                           handleKey(-2);
                        }
                     }
                     break;
                  case -3:
                  case '4':
                     // Moving left maps a right slot back to the same left row; if that row is
                     // empty, it moves on down to the next occupied left slot.
                     if(game.cursorSlot>=GameScreen.attackMaxMan){
                        game.cursorSlot-=GameScreen.attackMaxMan;

                        if(game.leftLineup[game.cursorSlot]==null){
                           handleKey(-2);
                        }
                     }
                     break;
                  // Example: with attackMaxMan 3 and cursorSlot 5 (reserveSlots[2]), step 3 leaves
                  // 2, adding 1 gives 3, which wraps to 0. Empty reserveSlots are then skipped and
                  // 3 is added back, giving 3 if reserveSlots[0] is filled.
                  case -2:
                  case '8':
                     if(game.cursorSlot>=GameScreen.attackMaxMan){
                        step=GameScreen.attackMaxMan;
                     }
                     game.cursorSlot-=step;
                     game.cursorSlot++;
                     if(game.cursorSlot>=GameScreen.attackMaxMan){
                        game.cursorSlot=0;
                     }
                     group= step>0 ? game.reserveSlots : game.leftLineup ;
                     // The skip loop ends only at a non-null slot, so the current side must hold a
                     // combatant within its first attackMaxMan slots.
                     while(group[game.cursorSlot] == null)
                     {
                        game.cursorSlot++ ;
                        if(game.cursorSlot
                              >=GameScreen.attackMaxMan)
                           game.cursorSlot = 0;
                     }

                     game.cursorSlot+=step;
                     break;
                  // Upward movement mirrors this: decrement, wrap to attackMaxMan − 1, and skip
                  // empty slots of the same side.
                  case -1:
                  case '2':
                     if(game.cursorSlot>=GameScreen.attackMaxMan){
                        step=GameScreen.attackMaxMan;
                     }
                     game.cursorSlot-=step;
                     game.cursorSlot--;
                     if(game.cursorSlot<0){
                        game.cursorSlot=GameScreen.attackMaxMan-1;
                     }
                     group= step>0 ? game.reserveSlots : game.leftLineup ;
                     while(group[game.cursorSlot] == null)
                     {
                        game.cursorSlot-- ;
                        if(game.cursorSlot < 0)
                           game.cursorSlot = GameScreen.attackMaxMan-1;
                     }

                     game.cursorSlot+=step;
                     break;
               }
            }
         }
      }
   }

   /**
    * 菜单选择：普通攻击、逃跑、特技、物品、人物状态、武将替换
    */
   void onMenuSelect(String label) {
      // Labels are compared as text with the strings set in selectActor; a label that matches none
      // of them does nothing.
      if(label.equals("普通攻击")){
         // A plain attack targets the right side (paused true) with action kind 0.
         beginTargeting( 0, true);
      }
      else if(label.equals("逃跑")){

         // Escape needs two selections: the first only asks the question. Once questionConfirmed is set, it is
         // cleared and the attempt is made, so the next escape asks again.
         if(!GameScreen.questionConfirmed){
            GameScreen.showMessage("是否确定逃跑？");
         }else{
            GameScreen.questionConfirmed =false;
            tryEscape();
         }
      }
      else if(label.equals("特技攻击")){
         // A unit with no skills gets a notice, and the menu stays open.
         if( game.attacker.effectCount <= 0 ){
            GameScreen.
                  showTextNow("目前暂无特技", null);
         }else
            openSkillMenu();
      }
      else if(label.equals("物品行囊")){
         game.openBag();
      }
      else if(label.equals("人物状态")){
         game.openGeneralDialog( game.attacker);
      }
      else if(label.equals("武将替换")){
         openFormation();
      }
   }

   /**
    * Keys for target selection: the side follows paused from beginTargeting, and dataCount is the
    * row.
    */
   void handleTargetKey(int key) {
      Combatant[] group = null;
      if(game.paused){
         group = game.reserveSlots;
      }else{
         group = game.leftLineup;
      }
      switch (key) {
         case -7:
            GameScreen.popScreen();
            break;
         case -6:
         case -5:
         case '5':
            // activeHero is set before either branch, because planCounter and useSkill read it as
            // the target.
            game.activeHero=group[game.dataCount];
            switch(game.background){
               case 0:
                  GameScreen.popScreen();
                  // The target screen is left and the state starts its slide toward 2 before
                  // planCounter queues the hit. update plays queued entries only in state 2, so
                  // the hit waits for the slide to end. A background other than 0 or 1 returns
                  // without leaving the screen, with activeHero already changed.
                  switchState(2);
                  planCounter();
                  return;
               case 1:
                  useSkill();
                  return;
               default:
                  return;
            }
         // Row movement wraps within attackMaxMan and skips empty slots, so the side must hold at
         // least one unit.
         case -2:
         case '8':
            game.dataCount++ ;
            if(game.dataCount >= GameScreen.attackMaxMan)
               game.dataCount = 0;
            while(group[game.dataCount] == null)
            {
               game.dataCount++ ;
               if(game.dataCount
                     >= GameScreen.attackMaxMan)
                  game.dataCount = 0;
            }
            break;
         case -1:
         case '2':
            game.dataCount-- ;
            if(game.dataCount < 0)
               game.dataCount = GameScreen.attackMaxMan-1;
            while(group[game.dataCount] == null)
            {
               game.dataCount-- ;
               if(game.dataCount < 0)
                  game.dataCount = GameScreen.attackMaxMan-1;
            }
            break;
      }
   }


    /**
     * 按属性、目标兵种和目标剩余体力计算成功率并掷点。
     */
   public boolean rollHit(
            Element element,
            Combatant target){
      boolean success = true;
      // Starts at 30, adds 0/16/32/48 for element kinds 160..163, subtracts 16 per getGroup step,
      // then adds 30. After that, 3 points come off per full 10% of HP the target still has.
      // Example: kind 161 against getGroup 1 at 75% HP gives 60 − 21 = 39.
      int base = 30,
            chance,
            group = Combatant.getGroup(target.unitId,game);
      switch(element.kind ){
         case 160:base -= 16*group;break;
         case 161:base += 16;base -= 16*group;break;
         case 162:base += 32;base -= 16*group;break;
         case 163:base += 48;base -= 16*group;break;
      }
      base += 30;
      chance = base - target.hp*100/target.maxHp/10*3;
      // The chance is clamped to 2..98. Example: kind 160 against getGroup 2 at full HP gives 30 −
      // 32 + 30 − 30 = −2, which is raised to 2.
      if (chance <=0 )chance=2;
      else if (chance>=100)chance=98;

      // A target with turn above 50 and HP above two thirds of maxHp drops to 3 whatever the steps
      // above gave. The third is taken in integers, so maxHp 100 needs HP above 66.
      if ( target.turn>50 && target.hp>(target.maxHp/3*2)){
         chance=3;
      }
      // The roll succeeds when nextInt(100) is at most chance.
      if(DrawUtil.nextInt(GameScreen.random,100) <= chance)
         success = true;
      else
         success = false;

      return success;
   }

   // ============================================================
   //  武将替换界面
   // ============================================================
   void openFormation() {
      // Does nothing for an empty roster. Otherwise it resets selectedIndex2, the roster cursor
      // used by handleItemKey and drawItemList, records the current screen and switches to 17.
      if( game.allGenerals.size() <= 0) return;
      game.selectedIndex2 = 0;
      String key =GameScreen.screenState+"@" + "0";
      GameScreen.actionLog. addElement(key);
      GameScreen.screenState=17;
   }
   /**
    * Runs the command in row cursorSlot. Rows 1 to 4 match onMenuSelect's skill, bag, formation
    * and two-step escape handling; rows 0 and 5 differ.
    */
   void onCommandSelect() {

      // cursorSlot is read here as a command row 0..5, not as a combatant index.
      switch(game.cursorSlot){
         // Row 0 starts the fade into state 8 and queues planCounter's hit on the current
         // activeHero, with no target screen in between.
         case 0:beginFadeOut();planCounter();
            break;
         case 1:
            if(game.attacker.effectCount <= 0 ){
               GameScreen.
                     showTextNow("目前暂无特技", null);
               break;
            }
            openSkillMenu();
            break;
         case 2:game.openBag();break;
         case 3:
            openFormation();
            break;
         case 4:
            if(!GameScreen.questionConfirmed){
               GameScreen.showMessage("是否确定逃跑？");
            }else{
               GameScreen.questionConfirmed =false;
               tryEscape();
            }break;
         // Row 5 opens the bag on page 1. If getBagPage gives a null or empty list for that page's
         // scene, the method returns and leaves mode and index untouched; otherwise it switches to
         // mode 1 with the first entry selected.
         case 5:
            game.openBag();game.battleSystem.page = 1;
            int sceneIdx = game.
                  battleSystem.sceneIds[game.battleSystem.page];
            Vector list = game.getBagPage( sceneIdx);
            if(list == null || list.size() <= 0 )
               return;
            game.battleSystem.mode = 1;
            game.battleSystem.index = 0;
            break;
      }

   }

   // ============================================================
   //  单个武将的二级菜单: 更换出战 / 状态属性 / 取消
   // ============================================================
   void openStatusMenu() {
      // keyHoldCount is reused as the row cursor over generalMenu by handleDetailKey and
      // drawDetailMenu, so it is reset here.
      String key =GameScreen.screenState+"@" +"0";
      GameScreen.actionLog. addElement(key);
      GameScreen.screenState=18;
      GameScreen.keyHoldCount = 0;
      boolean available =game.isAvailable(
            ( Combatant)game.allGenerals.elementAt( game.selectedIndex2));
      // Only a general that isAvailable accepts gets the swap row. onDetailSelect matches rows by
      // label, so the shorter two-row menu still works.
      if (available){
         game.generalMenu = new String[3];
         game.generalMenu[0] = "更换出战";
         game.generalMenu[1] = "状态属性";
         game.generalMenu[2] = "取消";
      }else{
         game.generalMenu = new String[2];
         game.generalMenu[0] = "状态属性";
         game.generalMenu[1] = "取消";
      }
   }
   /**
    * 技能菜单
    */
   void openSkillMenu() {
      // Starts the skill list at its first entry and clears MenuScreen.scrollLines, which
      // handleAbilityKey also clears whenever the selection changes.
      game.selectedIndex2 = 0;
      String key =GameScreen.screenState+"@" + "0";
      GameScreen.actionLog. addElement(key);
      MenuScreen.scrollLines=null;
      GameScreen.screenState=19;
   }
   /**
    * Returns 0 for every pair of groups, which calcDamage and calcHitResult treat as a neutral
    * matchup.
    */
   int zeroDamage(int targetGroup, int group){
      return 0;
   }

   /**
    * Skill damage, used by planSkill and queueSkillEffects2. It has no dodge or crit roll, and its
    * result depends only on attack, evasion, targetDefense, the matchup, and the skill's getPower
    * and level.
    */
   int calcDamage(
                             int attack,  			// 自身: 攻击力
                             int defense,  			// 自身: 防御力
                             int accuracy,  			// 自身: 命中
                             int speed,  			// 自身: 速度
                             int evasion,  			// 自身: 回避
                             int group,  			// 自身: 兵种
                             int targetAttack,   			// 对方: 攻击力
                             int targetDefense,        	// 对方: 防御力
                             int targetAccuracy, 		 // 对方: 命中
                             int targetSpeed, 		// 对方: 速度
                             int targetEvasion, 		// 对方: 回避
                             int targetGroup, 		// 对方: 兵种
                             int cardId,   		// 技能编号
                             int cardLevel){    // 技能等级
      // The base is 4/3 of the attack minus (targetDefense + evasion / 2). Below 40 it becomes 30 plus a random
      // part; otherwise up to a third is added at random. The skill then adds (total / 10) ×
      // (columnCount × level) / 10. Example: 90, 50 and 20 give 90 + 30 − 60 = 60; a roll of 10
      // makes 70; columnCount 5 at level 2 adds 7, for 77.
      int damage = 0,matchup = zeroDamage(targetGroup, group), modifier = targetDefense + (evasion / 2);
      if(matchup == 1)modifier += modifier / 3;
      else if(matchup == -1)modifier -= modifier / 3;
      damage = attack + attack / 3 - modifier;
      if(damage < 40){damage = 30 + DrawUtil.nextInt(GameScreen.random,30); }
      else{damage += DrawUtil.nextInt(GameScreen.random,damage / 3);}
      modifier = CellBoard.getPower(cardId,game) * cardLevel;

      damage += damage / 10 * modifier / 10;
      return damage;
   }
   /**
    * Plain-hit roll used by planAttack and planSkill. It returns {damage, crit}, where damage 0
    * means a dodge and crit is 1 when the damage was doubled.
    */
   int[] calcHitResult(
                int attack,   			// 自身: 攻击力
                 int defense,  			// 自身: 防御力
                 int accuracy,  			// 自身: 命中
                 int speed,  			// 自身: 速度
                 int evasion,   			// 自身: 回避
                 int group,  			// 自身: 兵种
                 int targetAttack,  			// 对方: 攻击力
                 int targetDefense,   			// 对方: 防御力
                 int targetAccuracy,  			// 对方: 命中
                 int targetSpeed, 		 // 对方: 速度
                 int targetEvasion, 		// 对方: 回避
                 int targetGroup){    		// 对方: 兵种
      int value;
      int[] result =new int[2];
      // 闪避判定
      value =(targetAccuracy - accuracy + (targetSpeed - speed)) / 2;
      // Dodge first. Example: a target with accuracy 80 and speed 60 against an attacker with 50
      // and 30 gives (30 + 30) / 2 = 30, so the hit misses when the roll is at most 30. The value
      // is capped at 50, and zero or below skips the roll.
      if(value > 0){
         if(value >= 50)
            value = 50;
         if(DrawUtil.nextInt(GameScreen.random,100) <= value) {
            result[0]=0;
            return result;
         }
      }
      int matchup =zeroDamage(targetGroup,group);
      // The target's defense counts its own attack at half. Example: targetDefense 30 and
      // targetAttack 40 give 50, so an attack of 90 yields 90 + 30 − 50 = 70.
      int effectiveDefense = targetDefense + targetAttack/2;
      if(matchup == 1) effectiveDefense += effectiveDefense / 3;
      else if(matchup == -1)effectiveDefense -= effectiveDefense / 3;
      value = attack + attack / 3 - effectiveDefense;
      // A weak hit is replaced by 30 plus a random part and returns without a crit roll, so
      // result[1] stays 0.
      if(value < 40){
         result[0] = 30 + DrawUtil.nextInt(GameScreen.random,30);
         return result;
      }
      int damage = value + DrawUtil.nextInt(GameScreen.random,value / 3);
      // 暴击判定
      int diff = speed - targetSpeed;
      // The crit rate stays 10 unless the attacker's speed exceeds the target's by more than 60,
      // in which case it is 60. A crit doubles the damage and sets result[1].
      int rate = 10;
      if(diff < 10)
         rate = 10;
      else if(diff > 60)
         rate = 60;
      if(DrawUtil.nextInt(GameScreen.random,100) <= rate){
         damage *= 2;
         result[1]=1;
      }
      result[0]=damage;
      return result;
   }

   /**
    * 倒下的武将加入替换队列，并为其寻找可上场的替补。
    */
   boolean applyAttackRoll( int kind, Combatant fallen){
      // An id-7 entry for fallen is queued whatever the lookup finds. A replacement that is found
      // goes into down and true is returned; otherwise down is left unset and the result is false.
      LevelData unit;
      Combatant lostFighter;

      // kind −1 takes the replacement from allGenerals for leftLineup; any other kind takes it
      // from activeMembers for reserveSlots. width carries kind to update's case 7, which picks
      // the side from it.
      if(kind==-1){
         lostFighter=game.findIdleActor( game.allGenerals,
               game.leftLineup, game.effectQueue);

         unit=new LevelData();
         unit.id = 7;
         unit.width = kind;
         unit.startX = -1;
         unit.startY = -1;
         unit.up = fallen;
         game.effectQueue.addElement(unit);

         if(lostFighter!=null){
            unit.down = lostFighter;
            return true;
         }
         return false;
      }
      lostFighter=game.findIdleActor( game.activeMembers,
            game.reserveSlots,game.effectQueue);

      unit=new LevelData();
      unit.id = 7;
      unit.width = kind;
      unit.startX = -1;
      unit.startY = -1;
      unit.up = fallen;
      game.effectQueue.addElement(unit);
      if(lostFighter!=null){
         unit.down = lostFighter;
         return true;
      }
      return false;
   }

   /**
    * 按武将在 allGenerals 中的序号累计数值。
    */
   void accumulateDamage(
         Combatant target,
           int   damage
   ){

      // battleRewards holds int[2] pairs of {index in allGenerals, running total}, one pair per
      // index; a known index has its total raised, and an unknown one gets a new pair.
      int len =game.battleRewards.size();
      int index;
      int[] entry;
      index =game.allGenerals.
            indexOf(target);
      for(int i = 0; i <len; i++){
         entry =(int[])game.battleRewards.
               elementAt(i);
         if(entry[0] == index){
            entry[1]+= damage;
            return;
         }
      }

      entry=new int[2];
      entry[0]=index;
      entry[1]=damage;
      game.battleRewards.
            addElement(entry);
   }

   LevelData planAttack(
                  int targetHp,
                     int targetAttack,              // 对方: 攻击力
                     int targetDefense,              // 对方: 防御力
                     int targetAccuracy,              // 对方: 命中
                     int targetSpeed,              // 对方: 速度
                     int targetEvasion,              // 对方: 回避
                     int targetGroup){
      // The left unit game.attacker hits game.activeHero. Its own stats come from attacker, and
      // the target's stats come from the parameters.
      int attack = game.attacker.attack;
      int defense = game.attacker.defense;
      int accuracy = game.attacker.accuracy;
      int evasion = game.attacker.evasion;
      int[] hit = calcHitResult(attack, defense, accuracy, game.attacker.speed, evasion,
            Combatant.getGroup(game.attacker.unitId,game),
            targetAttack, targetDefense, targetAccuracy, targetSpeed, targetEvasion,
            Combatant.getGroup(game.activeHero.unitId,game));
      LevelData unit = new LevelData();
      unit.id = 1;
      unit.blocked = hit[1] != 0;
      unit.width = -1;
      // height stores the HP change as a negative number, 0 on a dodge. The crit flag goes into
      // blocked, which update() turns into the crit message.
      unit.height = -1 * hit[0];
      unit.startX = -1;
      unit.startY = -1;
      unit.up = game.attacker;
      game.effectQueue.addElement(unit);
      // Rewards are credited when the hit is planned, before the entry is played.
      accumulateDamage(game.attacker, game.rewardPoints(game.attacker, hit[0], game.activeHero));
      return unit;
   }

   /**
    * Collects the occupied slots of reserveSlots (rightSide true) or leftLineup in slot order into
    * a new array. alive is not checked, and the array is empty when no slot is occupied.
    */
   Combatant[] getLivingTeam(boolean rightSide){
      int len;
      Combatant[] group;
      if(rightSide){
         Vector generals = new Vector();
         for(int ii = 0; ii < game.reserveSlots.length; ii++){
            if( game.reserveSlots[ii] != null){
               generals.addElement( game.reserveSlots[ii]);
            }
         }
         len = generals.size();
         group = new Combatant[len ];
         for(int ii = 0; ii < len; ii++)
            group[ii] = (Combatant)generals.elementAt(ii);
         generals.removeAllElements();
         generals = null;
      }else {
         Vector generals = new Vector();
         for(int ii = 0; ii < game. leftLineup.length; ii++){
            if( game.leftLineup[ii] != null){
               generals.addElement( game.leftLineup[ii]);
            }
         }
         len = generals.size();
         group = new Combatant[len ];
         for(int ii = 0; ii < len; ii++)
            group[ii] = (Combatant)generals.elementAt(ii);
         generals.removeAllElements();

         generals = null;
      }
      return group;
   }

   /**
    * 敌方行动：按几率选择普通攻击或随机一个特技，并把结果放入效果队列。
    */
   LevelData planSkill(
                     int targetHp,
                     int targetAttack,  			// 目标: 攻击力
                     int targetDefense, 			// 目标: 防御力
                     int targetAccuracy, 			// 目标: 命中
                     int targetSpeed,   			// 目标: 速度
                     int targetEvasion,  			// 目标: 回避
                     int targetGroup){ 			// 目标: 兵种
      // activeHero acts, and the parameters describe the target, which planEnemyTurn takes from
      // game.attacker. Every entry this queues has width 1 and up set to activeHero.
      int attack = game.activeHero.attack;
      int defense = game.activeHero.defense;
      int accuracy = game.activeHero.accuracy;
      int speed = game.activeHero.speed;
      int evasion = game.activeHero.evasion;
      LevelData unit=new LevelData();
      int damage = 0;
      // max is the chance of a plain attack, clamped to 40..75. Example: attack 120 and evasion 20
      // give 50 + 20 = 70, so the unit attacks when roll + 1 < 70; attack 40 and evasion 100 give
      // 38, which is raised to 40.
      int max = 50 + (attack - evasion) / 5;
      if(max < 40) max = 40;
      else if(max > 75) max = 75;
      int successful;
      if(DrawUtil.nextInt(GameScreen.random,100) + 1 < max) successful = 1;
      else successful = 0;
      // A unit with no skills always makes a plain attack.
      if( game.activeHero.effectCount <= 0){
         successful=1;
      }

      if(successful != 0){
         int[] hit = calcHitResult(attack, defense, accuracy, speed, evasion,
               Combatant.getGroup(game.activeHero.unitId,game),
               targetAttack, targetDefense, targetAccuracy, targetSpeed, targetEvasion,
               Combatant.getGroup(game.attacker.unitId,game));
         unit.blocked = hit[1] != 0;
         unit.id = 1;
         unit.width = 1;
         unit.height = -1 * hit[0];
         unit.startX = -1;
         unit.startY = -1;
         unit.up = game.activeHero;
         game.effectQueue.addElement(unit);
      }else{
         // One of the first effectCount skills is chosen at random; each skills row holds {cardId,
         // level}.
         int slot = DrawUtil.nextInt(GameScreen.random, game.activeHero.effectCount);
         int cardId = game.activeHero.skills[slot][0];
         int cardLevel = game.activeHero.skills[slot][1];
         int range = CellBoard.getTarget(cardId,game);
         int kind = CellBoard.getKind(cardId,game);
         switch(kind){
            case 0:
               switch(range){
                  // A single-target damage skill hits game.attacker. game.heroes is set so that
                  // update's case 6 passes the same target to startSkill, and height and the tile
                  // both carry −n.
                  case 0: {
                     int n = calcDamage(attack, defense, accuracy, speed, evasion,
                           Combatant.getGroup(game.activeHero.unitId,game),
                           targetAttack, targetDefense, targetAccuracy, targetSpeed, targetEvasion, targetGroup, cardId, cardLevel);
                     game.heroes = new Combatant[1];
                     game.heroes[0] = game.attacker;
                     unit.id = 6;
                     unit.width = 1;
                     unit.height = n;
                     int[] tiles = new int[1];
                     tiles[0] = -1 * n;
                     unit.tiles = tiles;
                     Effect[] effects = new Effect[1];
                     Effect effect = new Effect();
                     effect.hpDelta = -1 * n;
                     effect.value = -1 * n;
                     effect.kind = kind;
                     effects[0] = effect;
                     unit.sprites = effects;
                     unit.startX = cardId;
                     unit.startY = cardLevel;
                     unit.up = game.activeHero;
                     game.effectQueue.addElement(unit);
                     return unit;
                  }
                  case 1: {
                     // The area version hits every occupied left slot, and each damage figure uses
                     // that target's own stats.
                     game.heroes = getLivingTeam(false);
                     int[] tiles = new int[game.heroes.length];
                     Effect[] effects = new Effect[game.heroes.length];
                     for(int ii = 0; ii < game.heroes.length; ii++){
                        Combatant target = game.heroes[ii];
                        int n = calcDamage(attack, defense, accuracy, speed, evasion,
                              Combatant.getGroup(game.activeHero.unitId,game),
                              target.attack, target.defense, target.accuracy,
                              target.speed, target.evasion,
                              Combatant.getGroup(target.unitId,game),
                              cardId, cardLevel);
                        tiles[ii] = -1 * n;
                        Effect effect = new Effect();
                        effect.kind = kind;
                        effect.hpDelta = -1 * n;
                        effect.value = -1 * n;
                        effects[ii] = effect;
                     }
                     unit.id = 6;
                     unit.width = 1;
                     unit.tiles = tiles;
                     unit.sprites = effects;
                     unit.startX = cardId;
                     unit.startY = cardLevel;
                     unit.up = game.activeHero;
                     game.effectQueue.addElement(unit);
                     break;
                  }
               }
               break;
            case 1:
               switch(range){
                  case 2: {
                     game.heroes = new Combatant[1];
                     // A single-target heal goes to the right-side unit with the lowest HP.
                     game.heroes[0] = pickLowestHp(game.reserveSlots);
                     Effect[] effects = new Effect[1];
                     Effect effect = new Effect();
                     // Example: maxHp 500, getStrength 3 and level 2 give 50 × 3 × 2 / 10 = 30 HP.
                     effect.value = game.heroes[0].maxHp / 10 * CellBoard.getStrength(cardId,game) * cardLevel / 10;
                     effect.hpDelta = effect.value;
                     effect.kind = kind;
                     effects[0] = effect;
                     int[] tiles = new int[1];
                     tiles[0] = effect.value;
                     unit.tiles = tiles;
                     unit.sprites = effects;
                     unit.id = 6;
                     unit.width = 1;
                     unit.startX = cardId;
                     unit.startY = cardLevel;
                     unit.up = game.activeHero;
                     game.effectQueue.addElement(unit);
                     break;
                  }
                  case 3: {
                     // The area heal covers every occupied right slot, each scaled by its own
                     // maxHp.
                     game.heroes = getLivingTeam(true);
                     int[] tiles = new int[game.heroes.length];
                     Effect[] effects = new Effect[game.heroes.length];
                     for(int ii = 0; ii < game.heroes.length; ii++){
                        Effect effect = new Effect();
                        effect.kind = kind;
                        effect.value = game.heroes[ii].maxHp / 10 * CellBoard.getStrength(cardId,game) * cardLevel / 10;
                        effect.hpDelta = effect.value;
                        effects[ii] = effect;
                        tiles[ii] = effect.value;
                     }
                     unit.id = 6;
                     unit.width = 1;
                     unit.tiles = tiles;
                     unit.sprites = effects;
                     unit.startX = cardId;
                     unit.startY = cardLevel;
                     unit.up = game.activeHero;
                     game.effectQueue.addElement(unit);
                     break;
                  }
               }
               break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
               // For the status kinds, each target gets an Effect carrying the skill's strength
               // and duration, whether it landed, and optional damage.
               switch(range){
                  case 0: {
                     game.heroes = new Combatant[1];
                     game.heroes[0] = game.attacker;
                     unit.id = 6;
                     unit.width = 1;
                     // A status skill deals damage only when getPower is positive; otherwise
                     // the HP change stays 0.
                     if(CellBoard.getPower(cardId,game) > 0){
                        damage = calcDamage(attack, defense, accuracy, speed, evasion,
                              Combatant.getGroup(game.activeHero.unitId,game),
                              targetAttack, targetDefense, targetAccuracy, targetSpeed, targetEvasion, targetGroup, cardId, cardLevel);
                     }
                     unit.height = -1 * damage;
                     int[] tiles = new int[1];
                     tiles[0] = -1 * damage;
                     unit.tiles = tiles;
                     Effect[] effects = new Effect[1];
                     Effect effect = new Effect();
                     effect.hpDelta = unit.height;
                     effect.value = CellBoard.getStrength(cardId,game);
                     effect.kind = kind;
                     effect.duration = CellBoard.getDuration(cardId,game);
                     int chance = CellBoard.getChance(cardId,game);
                     // The status lands when the roll is at most getChance. getDuration gives its
                     // duration and getStrength its strength.
                     if(DrawUtil.nextInt(GameScreen.random,100) <= chance) effect.landed = true;
                     else effect.landed = false;
                     effects[0] = effect;
                     unit.sprites = effects;
                     unit.startX = cardId;
                     unit.startY = cardLevel;
                     unit.up = game.activeHero;
                     game.effectQueue.addElement(unit);
                     return unit;
                  }
                  case 1: {
                     game.heroes = getLivingTeam(false);
                     int[] tiles = new int[game.heroes.length];
                     Effect[] effects = new Effect[game.heroes.length];
                     for(int ii = 0; ii < game.heroes.length; ii++){
                        Combatant target = game.heroes[ii];
                        if(CellBoard.getPower(cardId,game) > 0){
                           damage = calcDamage(attack, defense, accuracy, speed, evasion,
                                 Combatant.getGroup(game.activeHero.unitId,game),
                                 target.attack, target.defense, target.accuracy,
                                 target.speed, target.evasion,
                                 Combatant.getGroup(target.unitId,game),
                                 cardId, cardLevel);
                        }
                        tiles[ii] = -1 * damage;
                        Effect effect = new Effect();
                        effect.hpDelta = -1 * damage;
                        effect.value = CellBoard.getStrength(cardId,game);
                        effect.kind = kind;
                        effect.duration = CellBoard.getDuration(cardId,game);
                        int chance = CellBoard.getChance(cardId,game);
                        if(DrawUtil.nextInt(GameScreen.random,100) <= chance) effect.landed = true;
                        else effect.landed = false;
                        effects[ii] = effect;
                     }
                     unit.id = 6;
                     unit.width = 1;
                     unit.tiles = tiles;
                     unit.sprites = effects;
                     unit.startX = cardId;
                     unit.startY = cardLevel;
                     unit.up = game.activeHero;
                     game.effectQueue.addElement(unit);
                     break;
                  }
               }
               break;
         }
      }

      // For a kind and range pair not listed above, nothing is queued and game.heroes is left as
      // it was.
      return unit;
   }

   /**
    * 玩家普通攻击：结算对当前目标的一击，目标倒下时安排替补。
    */
   void planCounter() {
      // remainingHp is the target's HP after the queued hit. At 0 or below, a right-side replacement is
      // queued behind the attack.
      int hp = game.activeHero.hp,
            attack = game.activeHero.attack,
            defense = game.activeHero.defense,
            speed = game.activeHero.speed,
            remainingHp= hp + planAttack( hp,
                  attack,
                  defense,
                  game.activeHero.accuracy,
                  speed,
                  game.activeHero.evasion,
                  Combatant.getGroup(game.activeHero.unitId,game)
            ).height;

      if( remainingHp <= 0 && applyAttackRoll(1,game.activeHero)){
      }
   }



   /**
    * 把一方所有存活单位标记为本回合已行动。
    */
   void markTried(Combatant[] group) {
      // Dead units keep their flag, which isTeamDone ignores anyway.
      for(int i = 0; i < group.length; i++) {
         if(group[i] != null && group[i].alive) {
            group[i].finished = true;
         }
      }
   }

   /**
    * 清除一方所有存活单位的已行动标记。
    */
   void clearTried(Combatant[] group) {
      // Only alive units are reset, so a dead unit's flag stays as it was.
      for(int i = 0; i < group.length; i++) {
         if(group[i] != null && group[i].alive) {
            group[i].finished = false;
         }
      }
   }

   /**
    * 逃跑：固定战斗不能逃；否则一半几率成功，失败则本方回合结束。
    */
   void tryEscape() {
      // The roll is drawn before the fixed-battle check, so one random value is used in every
      // case.
      int roll = DrawUtil.nextInt(GameScreen.random,100);
      if( game.bossFight) {
         // A fixed battle goes through the same path as a failed escape.
         game.queueMessage("固定战斗中不能逃脱！");
         switchState(2);
         markTried( game.leftLineup);
         checkBattleEnd();
         return;
      }
      // Success releases the battle's resources, and battleStarted is not changed here.
      if(roll <= 50) {                 // 逃跑率
         game.releaseResources();
         game.queueMessage("逃跑成功");
      } else {
         game.queueMessage("逃跑失败!");
         // On failure the state starts its slide to 2 and every alive left unit is marked done, so
         // checkBattleEnd, with ready still set, ends the player round; the enemy then plans its
         // move the next time update() finds the queue empty.
         switchState(2);
         markTried( game.leftLineup);
         checkBattleEnd();
      }
   }

   void handleItemKey(int key) {
      int len;

      // The cursor moves over the whole roster. With no generals every key is ignored, and confirm
      // opens the status menu for the general at selectedIndex2. Example: with 4 generals, moving
      // down from 3 wraps to 0.
      len =  game.allGenerals.size();
      if(len <= 0) return;
      switch(key) {
         case -7:
            GameScreen.popScreen();
            break;
         case -6:
         case -5:
         case '5':
            openStatusMenu();
            break;
         case -2:
         case '8':
            game.selectedIndex2++ ;
            if( game.selectedIndex2 >= len)
               game. selectedIndex2 = 0;
            break;
         case -1:
         case '2':
            game.selectedIndex2-- ;
            if( game.selectedIndex2 < 0)
               game. selectedIndex2 = len-1;
            break;
      }
   }

   void handleDetailKey(int key) {
      // Cancel leaves the screen and drops generalMenu. Moves wrap keyHoldCount within the current
      // menu length, which is 2 or 3 rows.
      switch(key) {
         case -7:
            GameScreen.popScreen();
            game.generalMenu = null;
            break;
         case -6:
         case -5:
         case '5':
            onDetailSelect();
            break;
         case -2:
         case '8':
            GameScreen.keyHoldCount++ ;
            if(GameScreen.keyHoldCount >= game.generalMenu.length)GameScreen.keyHoldCount = 0;
            break;
         case -1:
         case '2':
            GameScreen.keyHoldCount-- ;
            if(GameScreen.keyHoldCount < 0)GameScreen.keyHoldCount = (game.generalMenu.length)-1;
            break;
      }
   }

   void onUnitEvent(Combatant g, int kind, int n) {
   }

   // 技能编号、技能等级、施放者、目标组
   void queueSkillEffects2(int cardId,
               int cardLevel,
               Combatant unit,Combatant[] group)
   {
      // Queues one id-6 entry for a left-side caster (width −1) using cardId at cardLevel on every
      // unit in group, with a tile value and an Effect per target.
      int attack = unit.attack,
            defense = unit.defense,
            accuracy = unit.accuracy,
            evasion = unit.evasion,
            speed = unit.speed;
      int[] seed =new int[group.length];
      Effect[] effects =new Effect[group.length];
      LevelData entry=new LevelData();
      entry.id = 6;
      entry.width = -1;
      entry.tiles = seed;
      entry.startX =cardId;
      entry.startY =cardLevel;

      entry.up = unit;

      // The entry is queued before the loop, so any replacement entries that applyAttackRoll adds
      // for fallen targets come after it and play after the skill.
      game.effectQueue.addElement(entry);

      for(int ii = 0; ii <group.length; ii++){
         Combatant card= group[ii];
         int targetHp = card.hp;
         int targetAttack = card.attack;
         int targetDefense = card.defense;
         int targetAccuracy= card.accuracy;
         int targetEvasion= card.evasion;
         int targetSpeed= card.speed;

         onUnitEvent( unit,
                 game.getSkillValue(unit,cardId),1);

         // The skill's kind selects the effect, and n is the figure that goes into tiles and
         // rewardPoints for this target.
         int n=0,cardKind= CellBoard.getKind(cardId,game);
         Effect effect= new Effect();
         switch( cardKind){
            case 0:            //伤害
               n =calcDamage(attack,defense,accuracy,speed,evasion,
                     Combatant.getGroup(unit.unitId,game),
                     targetAttack,targetDefense,targetAccuracy,targetSpeed,targetEvasion,Combatant.getGroup(card.unitId,game),
                     cardId,cardLevel);
               effect.kind = cardKind;
               effect.value = -1*n;
               effect.hpDelta = -1*n;
               // When the damage would take the target to 0 HP or below, a right-side replacement
               // is queued behind the skill.
               if(targetHp+effect.value<=0 && applyAttackRoll(1,card)){
               }
               break;
            case 1:           //恢复体力
               // Example: maxHp 400, getPower 5 and level 2 heal 40 × 5 × 2 / 10 = 40.
               n = card.maxHp /10* CellBoard.getPower(cardId,game)* cardLevel/10;
               effect.kind = cardKind;
               effect.value = n;
               effect.hpDelta = n;
               break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
               // The status lands when the roll is at most getChance. Damage is added only when
               // getPower is positive, and a lethal amount also queues a right-side replacement.
               effect.kind = cardKind;
               effect.duration= CellBoard.getDuration(cardId,game);
               effect.value   = CellBoard.getStrength(cardId,game);

               int chance = CellBoard.getChance(cardId,game);
               if(DrawUtil.nextInt(GameScreen.random,100)<=chance) effect.landed = true;
               else effect.landed = false;

               if( CellBoard.getPower(cardId,game)>0){
                  n= calcDamage(attack,defense,accuracy,speed,evasion,
                                Combatant.getGroup(unit.unitId,game),
                                targetAttack,targetDefense,targetAccuracy,targetSpeed,targetEvasion,
                                Combatant.getGroup(card.unitId,game),
                                cardId,cardLevel)*(-1);
                  effect.hpDelta = n;
                  if(targetHp+n<=0 && applyAttackRoll(1,card)){
                  }
               }
               break;
            default:
               break;
         }
         // Rewards are credited per target when the skill is planned.
         accumulateDamage( unit,
               game.rewardPoints( unit,n, card));

         seed[ii]=n;
         effects[ii]=effect;
      }
      // The arrays are stored on the entry that is already queued; update() reads them only after
      // it dequeues the entry, which happens after this method returns.
      entry.sprites=effects;
      entry.tiles=seed;
   }


   /**
    * 扣除内力，最低为 0。
    */
   void applyMinorDamage(Combatant unit,int n){

      unit.mp -=n;
      if(unit.mp < 0 )unit.mp=0;
   }
   void useSkill()
   {
      // Single-target skill on the unit that handleTargetKey put in activeHero, using the skill at
      // selectedIndex2 of the attacker.
      int n = 0 ;
      int id=
      game.attacker.skills[game.selectedIndex2][0];

      n =CellBoard.getManaCost(id,game);
      // The mana check is skipped for ids 16 and 17, which pay with HP below instead. Any other
      // skill whose getManaCost exceeds mp leaves the target screen and shows a notice.
      if(n > game.attacker.mp &&
            (id!=16 && id!=17))
      {
         GameScreen.popScreen();
         GameScreen.showTextNow("人员内力不够!", null);
         return;
      }

         // game.heroes holds the single target, so the later startSkill receives the same unit.
         game.heroes=new Combatant[1];
         game.heroes[0]=game.activeHero;
         queueSkillEffects2(
               game.attacker.skills[game.selectedIndex2][0],
               game.attacker.skills[game.selectedIndex2][1],
               game.attacker, game.heroes);


      // Example: hp 200 costs 6 for id 16 and 10 for id 17; with hp 30, id 16 costs 30 × 3 / 100 =
      // 0.
      if(id==16){                             // 以自身体力为代价
         game.attacker.hp -= game.attacker.hp*3/100;
      }else if(id==17){
         game.attacker.hp -= game.attacker.hp*5/100;
      }else{
         applyMinorDamage( game.attacker, n);
      }
      // Two pops, one for each screen entered: the skill list and target selection.
      GameScreen.popScreen();
      GameScreen.popScreen();
      switchState(2);
   }

   void useSkillOn(boolean isTeam) {
      // Whole-side skill with no target screen. isTeam true takes every occupied reserveSlots
      // entry, false every occupied leftLineup entry; ids 16 and 17 get no HP-cost exception here.
      int n = CellBoard.getManaCost(game.attacker.skills[game.selectedIndex2][0],game);
      if(n <= game.attacker.mp)
      {

         // Only one pop follows, because no target screen was entered.
         game.heroes=getLivingTeam(isTeam);

         queueSkillEffects2(
               game.attacker.skills[game.selectedIndex2][0],
               game.attacker.skills[game.selectedIndex2][1],
               game.attacker, game.heroes);
         applyMinorDamage(game.attacker, n);
         GameScreen.popScreen();
         switchState(2);
      }
      else
      {
         GameScreen.popScreen();
         GameScreen.showTextNow("武将内力不够!", null);
      }
   }

   void onDetailSelect() {
      // The row is chosen by label text, so the two-row menu without a swap row is handled
      // correctly.
      String label =game.generalMenu[GameScreen.keyHoldCount];

      if(label.equals("更换出战")){
         // Swapping leaves the status menu and the roster, starts the slide to state 2, and queues
         // the swap.
         GameScreen.popScreen();
         GameScreen.popScreen();
         switchState(2);
         game.generalMenu = null;
         queueSwap();
      } else if(label.equals("状态属性")) {
         Combatant selected2 = ( Combatant)game.allGenerals.elementAt( game.selectedIndex2);
         game.openGeneralDialog(selected2);
         selected2 = null;
      } else if(label.equals("取消"))
      {
         GameScreen.popScreen();
         game.generalMenu = null;
      }
   }
   void queueSwap(){
      // leftBench is set at once, and update's case 7 stores the same pair, with attacker leaving
      // and the chosen general coming in, when the entry plays.
      LevelData unit1=new LevelData();
      unit1.id = 7;
      unit1.width = -1;
      unit1.startX =-1;
      unit1.startY =-1;

      game.leftBench= (Combatant)
            game.allGenerals.elementAt( game.selectedIndex2);
      unit1.up=game.attacker;
      unit1.down= game.leftBench;
      game.effectQueue.addElement(unit1);
   }

   void handleAbilityKey(int key) {
      int len;

      // len, from game.countCompleted for the attacker, bounds selectedIndex2; when it is 0 or
      // less every key is ignored.
      len = game.countCompleted( game.attacker);
      if(len <= 0) return;
      switch(key) {
         case -7:
            GameScreen.popScreen();
            break;
         case -6:
         case -5:
         case '5':

            // Skill id 39 is handed to Dialog.apply when Dialog.enabled is set, and handling ends
            // there; otherwise it goes by target range like any other skill.
            if(game.attacker.skills[game.selectedIndex2][0]==39){
               new Dialog();
               if(Dialog.enabled){
                  new Dialog().apply( game,game.selectedIndex2 ,
                        game.attacker.skills[game.selectedIndex2][0],
                        game.attacker);
                  return;
               }
            }
            // Range 0 targets one right unit, 1 hits the whole right side, 2 targets one left unit
            // and 3 hits the whole left side; any other range does nothing.
            switch(
               CellBoard.getTarget(game.attacker.skills[game.selectedIndex2][0],game))
            {
               case 0:beginTargeting(1, true);break;
               case 1:useSkillOn(true);break;
               case 2:beginTargeting(1, false);break;
               case 3:useSkillOn(false);break;
            }

            break;
         case -4:
         case '6':
            // Scrolls the skill's text lines with wrap; MenuScreen.scrollLines must have been
            // filled since it was last cleared.
            MenuScreen.scrollIndex++ ;
            if(MenuScreen.scrollIndex >= MenuScreen.scrollLines.length)
               MenuScreen.scrollIndex = 0;
            break;
         case -3:
         case '4':
            MenuScreen.scrollIndex-- ;
            if(MenuScreen.scrollIndex < 0)
               MenuScreen.scrollIndex = MenuScreen.scrollLines.length-1;
            break;
         case -2:
         case '8':
            // Changing skill clears scrollLines so the text of the previous skill is not kept.
            game.selectedIndex2++ ;
            MenuScreen.scrollLines = null;
            if(game.selectedIndex2 >= len)
               game. selectedIndex2 = 0;
            break;
         case -1:
         case '2':
            game.selectedIndex2-- ;
            MenuScreen.scrollLines = null;
            if(game.selectedIndex2 < 0)
               game. selectedIndex2 = len-1;
            break;
      }
   }

   // ============================================================
   //  敌方回合：随机挑选目标
   // ============================================================
   void planEnemyTurn() {
      // The target is picked from leftLineup: on a coin flip the unit with the lowest HP,
      // otherwise a random occupied slot. The random draw repeats until it hits a filled slot, so
      // the lineup must hold one.
      Combatant card = null;
      if(  DrawUtil.nextInt(GameScreen.random,2) == 0 )
         card = pickLowestHp( game.leftLineup);
      else
         while(card == null){
            card =  game.leftLineup[DrawUtil.nextInt(GameScreen.random,  game.leftLineup.length)];
         }
      // attacker becomes the left target and activeHero the right unit that acts, chosen by
      // findFirstValid.
      game.attacker  = card;
      game.activeHero =findFirstValid( game.reserveSlots);

      LevelData enemyTurn = planSkill(
              game.attacker.hp,
              game.attacker.attack,
              game.attacker.defense,
              game.attacker.accuracy,
              game.attacker.speed,
              game.attacker.evasion,
              Combatant.getGroup(game.attacker.unitId,game)
      );

      // turn is the number of per-target tiles, or 1 for a plain attack, which has no tiles.
      int turn = 1;
      if(enemyTurn.tiles!= null &&
            enemyTurn.tiles.length > 0 )
         turn =enemyTurn.tiles.length;

      for(int i = 0; i < turn; i++){
         // A plain attack checks the target's HP against height; for skills each listed target is
         // checked against its tile. A result of 0 or below queues a left-side replacement behind
         // the attack.
         if( enemyTurn.tiles == null){
            int hp =  game.attacker.hp +enemyTurn.height;
            enemyTurn=null;
            if( hp  <= 0 && applyAttackRoll(-1,  game.attacker))
            {
            }
         }else if(  game.heroes[i].hp + enemyTurn.tiles[i] <= 0 && applyAttackRoll(-1, game.heroes[i])){
         }
      }
   }





   // 两者中体力较低的一个
   Combatant pickLowerHp(Combatant first, Combatant second) {
      // On equal HP the first unit is kept.
      Combatant use ;
      if(first.hp  <= second.hp)
         use = first;
      else
         use = second;
      return use;
   }
   Combatant pickLowestHp(Combatant[] group) {
      // The earliest slot wins ties, and the result is null when no slot is occupied.
      Combatant  lowestHealth = null;
      for(int i = 0; i < group.length; i++){
         if(group[i] == null)continue;
         if(lowestHealth == null)
            lowestHealth = group[i];
         else
            lowestHealth =
                  pickLowerHp(lowestHealth, group[i]);
      }
      return lowestHealth;
   }

   /**
    * 一方全员行动完毕时结束其回合并结算持续状态；敌方回合未结束时安排敌方行动。
    */
   boolean checkBattleEnd() {
      Combatant unit;
      // ready set means the player's phase. It ends only when no left unit can still act; then
      // both sides' flags are cleared and the left side's lasting effects tick.
      if( this.game.ready){
         if(this.isTeamDone( game.leftLineup)){
            this.game.ready = false;
            clearTried( game.leftLineup);
            clearTried( game.reserveSlots);
            // Each left unit's buff loses one turn and is removed, with stats refreshed, when it
            // runs out; its status then ticks.
            for(int i = 0; i < this.game.leftLineup.length; i++){
               unit = this.game.leftLineup[i];
               if(unit != null) {
                  if(unit.buff != null){
                     unit.buff.duration-- ;
                     if(unit.buff.duration  <= 0){
                        unit.buff = null;
                        Combatant.refreshStats( unit);
                     }
                  }

                  // duration is reduced before applyStatus runs, and the status is removed once it
                  // has reached 0 and been applied that last time. A duration of 3 therefore
                  // applies three times, at 2, 1 and 0.
                  if(unit.statusEffect != null){
                     unit.statusEffect.duration-- ;
                     applyStatus( unit,unit.statusEffect);
                     if(unit.statusEffect.duration  <= 0){
                        unit.statusEffect = null;
                     }
                  }
               }
            }
            return true;
         }
         return false;
      }
      // Otherwise the enemy phase is running. Once no right unit can act, both sides' flags are
      // cleared and the right side's effects tick the same way.
      if(this.isTeamDone( game.reserveSlots)){
         clearTried( game.leftLineup);
         clearTried( game.reserveSlots);
         for(int i = 0; i < this.game.reserveSlots.length; i++){
            unit = this.game.reserveSlots[i];
            if(unit != null) {
               if(unit.buff != null){
                  unit.buff.duration-- ;
                  if(unit.buff.duration  <= 0){
                     unit.buff = null;
                     Combatant.refreshStats(unit);
                  }
               }

               if(unit.statusEffect != null){
                  unit.statusEffect.duration-- ;
                  applyStatus(
                        unit,
                        unit.statusEffect);
                  if(unit.statusEffect.duration  <= 0){
                     unit.statusEffect = null;
                  }
               }
            }
         }

         // If a left unit can still act, ready is set and false is returned, which makes update()
         // open the panel for a new player turn.
         if(!this.isTeamDone( game.leftLineup)){
            this.game.ready = true;
            return false;
         }
         this.game.ready = false;
         return true;
      }
      // The enemy side still has a unit to act, so its next move is planned and queued.
      planEnemyTurn();
      return true;
   }


   /**
    * Applies one turn of a lasting status; kinds other than 2 to 6 do nothing here.
    */
   void applyStatus(Combatant unit, Effect effect){
      int min;

      switch(effect.kind)
      {
         case 2:              //睡眠

            // Sleep posts its message only while more than one turn remains after the decrement;
            // with duration 3 it appears once, at 2.
            if( effect.duration > 1)
               game.queueMessage(
                     (game.describeActor(unit,true))+
                           "继续睡眠中");
            break;
         case 3:         //中毒

            // Example: maxHp 300 and value 5 take 30 × 5 / 10 = 15 HP. HP is floored at 1, so
            // poison and burning never bring a unit to 0.
            min= unit.maxHp /10* effect.value/10;
            unit.hp-=min;
            if(unit.hp  <= 0)
               unit.hp = 1;
            game.queueMessage(
                  (game.describeActor(unit,true))+
                        "中毒中，受到伤害"+min);

            break;
         case 4:          //冰冻
            if( effect.duration > 1)
               game.queueMessage(
                     (game.describeActor(unit,true))+
                           "继续冰冻中");
            break;
         case 5:         //燃烧
            min= unit.maxHp /10* effect.value/10;
            unit.hp-=min;
            if(unit.hp  <= 0)
               unit.hp = 1;
            game.queueMessage(
                  (game.describeActor(unit,true))+
                        "燃烧中，受到伤害"+min);
            break;
         // Recovery uses the same formula and is capped at maxHp.
         case 6:             //恢复体力
            min= unit.maxHp /10* effect.value/10;
            unit.hp+=min;
            if(unit.hp>unit.maxHp)unit.hp=unit.maxHp;
            game.queueMessage(
                  (game.describeActor(unit,true))+
                        "恢复体力"+min);
            break;

      }
   }


   /**
    * A null group counts as idle, and states 0 and 8 both count as idle, so a unit waiting to be
    * replaced does not hold up the queue.
    */
   boolean allIdle(Combatant[] group) {
      boolean idle = true;
      if(group == null)return idle;
      for(int i = 0; i < group.length; i++) {
         if(group[i] != null && group[i].state != 0 && group[i].state!=8) {
            idle = false;
            break;
         }
      }
      return idle;
   }
   /**
    * Returns the first ready slot, or else the first occupied one; the group must hold at least
    * one unit, or index −1 is used.
    */
   Combatant findFirstValid(Combatant[] group) {
      int index = -1;
      Combatant found = null;
      index = findFirstReadyIndex(group);
      if(index == -1) {
         for(int i = 0; i < group.length; i++) {
            if(group[i] != null) {
               index = i;
               break;
            }
         }
      }
      found = group[index];
      return found;
   }


   int findFirstReadyIndex(Combatant[] group) {

      // Returns −1 when isTeamDone reports the group done; otherwise it returns the first non-null
      // slot that is unfinished and able to act.
      int index = -1;
      boolean roundDone=isTeamDone(group);

         if(roundDone)return index;

         for(int i = 0; i < group.length; i++) {
            if(group[i] != null && !group[i].finished&& canAct(group[i])) {
               index = i;
               break;
            }
         }

      return index;
   }
   /**
    * Units in state 8 leave their slot here. A bench unit set by update's case 7 takes the freed
    * slot and starts its entrance; without one the slot stays empty and the side may lose.
    */
   void resolveReplacements() {
      int slot;

      // 左队倒下的单位由替补上场
      if(game.attacker != null && game.attacker.state == 8) {
         slot = game.findStageIndex(game.attacker, true);
         Combatant.releaseCache(game.attacker.unitId);
         game.leftLineup[slot] = null;
         boolean benchOk = false;
         if(game.leftBench != null) {
            game.attacker = game.leftBench;
            game.leftBench = null;
            benchOk = true;
         }
         if(benchOk) {
            game.leftLineup[slot] = game.attacker;
            // The newcomer starts offset by its frame width plus 30, which drawBattle subtracts
            // from leftx. Example: a frame 40 px wide places it 70 px left of its place.
            game.damageCounts[slot] = Animation.getFrameSize(
                  Combatant.createSprite(
                        game.attacker.unitId, game),
                  game.attacker.animFrame,
                  game.attacker.animTick
            )[0] + 30;
            Combatant.startEnterAnim( game.attacker,-1);
            game.queueMessage((game.describeActor( game.attacker,true)) +" 加入战斗");
         } else {
            // Without a bench unit the fallen unit is reset and its slot stays null; if the left
            // side has no active general left, actionResult becomes −1.
            Combatant.resetState( game.attacker);
            if(!game.hasActiveGeneral(true))
               game.actionResult = -1;
         }
      }
      // 右队替补上场
      if(game.activeHero != null && game.activeHero.state == 8) {
         slot = game.findStageIndex(game.activeHero, false);
         Combatant.releaseCache(game.activeHero.unitId);
         game.reserveSlots[slot] = null;
         boolean benchOk2 = false;
         if(game.rightHero != null) {
            game.activeHero = game.rightHero;
            game.rightHero = null;
            benchOk2 = true;
         }
         if(benchOk2) {
            game.reserveSlots[slot] = game.activeHero;
            // Mirror for the right side: the offset is added to rightx, so the newcomer starts off
            // to the right.
            game.nameWidthsEnemy[slot] = Animation.getFrameSize(
                  Combatant.createSprite(
                        game.activeHero.unitId, game),
                  game.activeHero.animFrame,
                  game.activeHero.animTick
            )[0] + 30;
            Combatant.startEnterAnim( game.activeHero,1);
            game.queueMessage((game.describeActor( game.activeHero,true)) +" 加入战斗");
         } else {
            Combatant.resetState( game.activeHero);
            if(!game.hasActiveGeneral(false))
               game.actionResult = 1;
         }
      }
   }

   /**
    * Roster list for the formation screen in an 80 px panel centred on the canvas, with the
    * selected row marked by the pointer and unavailable generals greyed out.
    */
   void drawItemList(Graphics g) {
      int color2 = g.getColor();
      g.setColor(255, 255, 255);
      int len = game.allGenerals.size();
      int pw, ph;
      pw = canvas.getWidth() - 20;
      ph = 80;

      int px = (canvas.getWidth() - pw) / 2;
      int py = (canvas.getHeight() - ph) / 2;
      GameScreen.drawPanel(g, px, py, pw, ph,
              100, 0x00000000, 100, 0x000000FF,
              100, 100, 2, 2, true);
      if( len > 0) {
         int fontH = GameCanvas.font.getHeight();
         // maxLines is how many text lines fit in 80 px; a font 16 px high gives 5.
         int maxLines = ph / fontH;

         int maxRows = maxLines>len?len:maxLines;
         int start = 0;
         int end= 0;
         if( game.selectedIndex2 < maxLines) {
            start = 0;
            end = start + maxLines;
            if(end >= len)
               end = len;
         } else {
            // Past the first page the window keeps the selection on its last line. Example:
            // selectedIndex2 7 with 5 lines shows rows 3 to 7, and end is clamped to the roster
            // size.
            start = game.selectedIndex2 - (maxLines-1);
            end = start + maxLines;
            if(end >= len)
               end = len;
         }

         int ty = py + 3;
         boolean active;
         Combatant selected2;
         for(int i = start; i < end; i++) {
            selected2 = ( Combatant)
                  game.allGenerals.elementAt(i);

            // The pointer moves 3 px back and forth every 6 ticks beside the selected row.
            if( game.selectedIndex2 == i) {
               g.drawImage(
                       GameScreen.attackImage,
                       px + (GameScreen.globalTick / 6) % 2 * 3,
                       ty + (fontH - GameScreen.attackImage.getHeight()) / 2,
                       0);
            }

            String label =
                  (game.describeActor(selected2,true)
                  +" LV:"+selected2.turn);
            // Generals that isAvailable rejects are drawn in grey.
            active= game.isAvailable(selected2);

            if(active)
               g.setColor(255, 255, 255);
            else
               g.setColor(200, 200, 200);
            g.drawString(label, px + 18, ty, 0);

            ty += fontH;
         }
         // The arrows appear only when rows are hidden above or below the window.
         if(start>0){
            DrawUtil.drawSprite( GameScreen.canvas, g,GameScreen.lineArrowImage,
                  (canvas.getWidth() - 14) >> 1, py-6 - (GameScreen.globalTick / 6) % 2 * 2,
                  10,7,0);
         }
         if(end<len){
            DrawUtil.
                  drawSprite( GameScreen.canvas, g,
                        GameScreen.lineArrowImage,
                        (canvas.getWidth() - 14) >> 1,
                  py+ph  - (GameScreen.globalTick / 6) % 2 * 2,
                  10,7,1);
         }

      } else {
         // An empty roster shows a single centred word.
         String message = "无";
         g.drawString(message, px + (pw - GameCanvas.font.stringWidth(message)>> 1),
               py + 20, 0);
      }
      g.setColor(color2);
      GameScreen.drawScrollArrows(g, true, true);
   }

   void drawDetailMenu(Graphics g)
   {
      // The panel is as wide as the text of the swap label plus 40 and one line per menu row plus
      // 10 high, centred on the canvas; keyHoldCount marks the row.
      int pw, ph, px, py;
      int lineH2 = GameCanvas.font.getHeight();
      pw = GameCanvas.font.stringWidth( "更换出战") + 40;
      ph = lineH2 * game.generalMenu.length + 10 ;
      px = (canvas.getWidth() - pw) >> 1;
      py = (canvas.getHeight() - ph) >> 1;
      game.drawScrollList( g,
            game.generalMenu,
            px, py, pw, ph,
            GameScreen.keyHoldCount);
      GameScreen.drawScrollArrows(g,true,true);
   }

}
