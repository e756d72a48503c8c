/*
 * Draws every screen of the game on a fixed 128 by 128 canvas and forwards input to
 * GameController. Each tick, update advances GameController and then forces a synchronous repaint.
 * paint then picks a drawing routine from GameController.state, and key press and release events
 * go back to GameController. The public static fields are cursor, selection and amount values that
 * the controller sets and the draw routines read. Different screens read the same field in
 * different ways: selectedIndex is a 1-based party row on the status screen, a 0-based slot on the
 * save screen and a page number in help.
 */
package rpg;

import com.pellevel.game.EventListener;
import com.pellevel.game.GameCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenPainter extends GameCanvas implements EventListener {
   public static Font defaultFont;
   public static int selectedIndex;
   public static int itemType;
   public static int[] saveLevels;
   public static int menuCursor;
   public static int listCursor;
   public static int missingAmount;
   public static int unitCost;
   public static int recruitPool;
   public static int actionTarget;
   public static int scrollOffset;
   public static int soldierCount;
   public static Image tileImage;
   public static Image logoImage;
   public static Graphics currentGraphics;
   public static short[] itemList;

   public final void init() {
      // Face 0, style 1 and size 8 are the MIDP constants for the system face, bold and small.
      // Every draw routine uses this font's height for its layout, so init must run before the
      // first paint.
      defaultFont = Font.getFont(0, 1, 8);
      GameController.enterMenu();
   }

   public final void update(long currentTime) {
      GameController.update(currentTime);
      // After Quit the MIDlet is gone and nothing would service the repaint.
      if (!this.stopped) {
         this.repaint();
         this.serviceRepaints();
      }
   }

   protected final void paint(Graphics g) {
      // Keeps the Graphics of the paint in progress in a static, so other code can use it during
      // this paint.
      currentGraphics = g;
      currentGraphics.setFont(defaultFont);
      switch (GameController.state) {
         case 0:
            // In state 0, a waitTimer above 10 replaces the map with a message screen. Its first
            // line depends on menuCursor, and for cursor 0 also on the difficulty. The map title
            // and the transition bars are drawn over it in both cases.
            if (MapScene.waitTimer > 10) {
               drawMessage(
                  currentGraphics,
                  menuCursor == 0
                     ? GameLoader.difficulty == 1 ? "自江北得胜而归之后" : "继续游戏"
                     : "读取记录",
                  "",
                  "",
                  ""
               );
            } else {
               MapScene.renderMap(currentGraphics);
            }

            drawMapTitle(currentGraphics);
            break;
         case 1:
            MapScene.renderMap(currentGraphics);
            break;
         case 2:
            MapScene.paintScreen(currentGraphics);
            break;
         case 3:
            drawGameScreen(currentGraphics);
            break;
         case 4:
            drawMessage(currentGraphics, "每次需下载少量数据", "确定退出？", "否", "是");
            break;
         case 5:
            drawTitleScreen(currentGraphics);
            break;
         case 6:
            drawSaveSlots(currentGraphics);
            break;
         case 7:
            drawTitleScreen(currentGraphics);
            drawHelpPage(currentGraphics);
            break;
         case 8:
            drawMessage(currentGraphics, "载入中...", "等待连接", "", "");
            break;
         case 9:
            drawMessage(currentGraphics, "连接失败", "请重试", "重试", "退出");
            break;
         case 10:
            drawMessage(currentGraphics, "是否返回", "主菜单", "是", "否");
      }
   }

   /**
    * Returns the event code when it handles it (1 for key press, 2 for key release) and 0 for any
    * other code.
    */
   public final int handleEvent(int eventCode, int param) {
      switch (eventCode) {
         case 1:
            GameController.onKeyPressed(param);
            break;
         case 2:
            GameController.onKeyReleased(param);
            break;
         default:
            return 0;
      }

      return eventCode;
   }

   /**
    * Draws a 1-pixel outer frame in color 0, a 1-pixel ring in accentColor just inside it, and
    * then fills the given rectangle with bgColor. The frame and ring lie outside x, y, width and
    * height.
    */
   public static void drawPanel(
      Graphics g, int accentColor, int bgColor, int x, int y, int width, int height
   ) {
      drawBorderedBox(g, 0, accentColor, x - 1, y - 1, width + 2, height + 2, 1);
      g.setColor(bgColor);
      g.fillRect(x, y, width, height);
   }

   public static void drawDialog(Graphics g) {
      int lineHeight = defaultFont.getHeight();
      // The name tag above the box reaches outside the panel, so the clip is reset to the full
      // screen.
      g.setClip(0, 0, 128, 128);
      // The panel holds exactly two lines. With a 13-pixel font it is 34 pixels tall.
      drawPanel(g, 16777215, 0, 8, MapScene.textY + 2, 112, lineHeight * 2 + 8);
      g.setColor(16777215);
      g.drawString(
         MapScene.textLines[MapScene.textScroll],
         8 + lineHeight / 4,
         MapScene.textY + 0 * lineHeight + 4 + 2,
         20
      );
      if (MapScene.textScroll + 1 < MapScene.textLines.length) {
         g.drawString(
            MapScene.textLines[MapScene.textScroll + 1],
            8 + lineHeight / 4,
            MapScene.textY + 1 * lineHeight + 4 + 2,
            20
         );
      }

      // more lines follow
      if (MapScene.textScroll + 2 < MapScene.textLines.length) {
         g.drawString(">", 120, 122, 40);
      }

      // The speaker's name tag appears only when the dialog sits at the bottom position and a
      // speaker above 0 is set. With a 13-pixel font that position is a textY of 128 - 26 - 12 =
      // 90, and the tag sits one line plus 3 pixels above it.
      if (MapScene.textY == 128 - lineHeight * 2 - 12 && MapScene.speaker > 0) {
         drawLabeledBox(
            g,
            0xff00,
            8,
            MapScene.textY - lineHeight - 3,
            defaultFont.stringWidth(GameLoader.heroNames[MapScene.speaker]) + 2,
            lineHeight + 2,
            GameLoader.heroNames[MapScene.speaker]
         );
      }
   }

   /**
    * Fills the first color over the rectangle grown by thickness on every side, then the second
    * color over the rectangle itself. The first color therefore shows only as a frame of that
    * thickness, and the second fills the inside.
    */
   private static void drawBorderedBox(
      Graphics g, int fillColor, int borderColor, int x, int y, int width, int height, int thickness
   ) {
      g.setColor(fillColor);
      g
         .fillRect(
            x - thickness,
            y - thickness,
            width + 2 * thickness,
            height + 2 * thickness
         );
      g.setColor(borderColor);
      g.fillRect(x, y, width, height);
   }

   private static void drawLabeledBox(
      Graphics g, int outerColor, int x, int y, int width, int height, String text
   ) {
      // The box gets a frame in color 0 and a ring in the second color. Then the inside is cleared
      // to 0, and the text is drawn in outerColor at the top-left corner.
      drawBorderedBox(g, 0, 16777215, x - 1, y - 1, width + 2, height + 2, 1);
      g.setColor(0);
      g.fillRect(x, y, width, height);
      g.setColor(outerColor);
      g.drawString(text, x + 1, y + 1, 20);
   }

   private static void drawEquipmentPage(Graphics g, int x, int y) {
      drawGoldAndSoldiers(g, x, y);
      drawItemList(g, 0 + x, 16 + y);
      // When itemType is 1 the detail box reads weaponStock, and when it is 2 it reads bookStock.
      // Any other type draws no detail box. A listCursor of -1 passes index 0, which leaves the
      // box without attribute lines.
      if (itemType == 1) {
         drawItemDetail(
            g,
            0 + x,
            96 + y,
            listCursor != -1 ? GameLoader.weaponStock[1 + listCursor * 2] : 0,
            itemType
         );
      } else if (itemType == 2) {
         drawItemDetail(
            g,
            0 + x,
            96 + y,
            listCursor != -1 ? GameLoader.bookStock[1 + listCursor * 2] : 0,
            itemType
         );
      }
   }

   /**
    * Draws over the tiled background. Anchor 33 (horizontal center, bottom) centers the two text
    * lines on x 64. Anchors 36 and 40 pin the two labels to the bottom-left and bottom-right
    * corners.
    */
   public static void drawMessage(Graphics g, String title, String message, String cancelLabel, String confirmLabel) {
      drawTileBackground(g);
      g.setColor(255);
      g.drawString(title, 64, 64, 33);
      g.drawString(message, 64, 96, 33);
      g.drawString(cancelLabel, 1, 125, 36);
      g.drawString(confirmLabel, 125, 126, 40);
   }

   public static void drawSaveSlots(Graphics g) {
      g.setClip(0, 0, 128, 128);
      drawBorderedBox(g, 16777215, 0, 24, 48, 80, 32, 2);

      // Two slots, each a 16-pixel row inside the 80 by 32 box. A saveLevels value of -1 shows the
      // slot as empty with dashes, and any other value shows it as a level.
      for (int i = 0; i < 2; i++) {
         if (selectedIndex == i) {
            g.setColor(8957250);
            g.fillRect(24, 48 + i * 16, 80, 16);
         }

         g.setColor(16777215);
         g.drawString(
            "存档 " + (i + 1) + "："
               + (saveLevels[i] == -1 ? "——" : " Lv" + saveLevels[i]),
            26,
            48 + i * 16 + 2,
            20
         );
      }
   }

   private static void drawItemList(Graphics g, int x, int y) {
      byte nameIndex = 0;
      drawBorderedBox(g, 16777215, 13405, x + 1, y, 126, 80, 1);

      // Shows one page of five rows. listCursor / 5 * 5 is the first entry on the page, and
      // listCursor % 5 is the highlighted row. For example, cursor 7 shows entries 5 to 9 with row
      // 2 highlighted. A cursor of -1 shows page 0 with no row highlighted.
      for (int i = 0; i < 5; i++) {
         if (listCursor % 5 == i) {
            g.setColor(8957250);
            g.fillRect(x + 1, y + i * 16, 126, 16);
         }

         g.setColor(16777215);
         // Stock arrays hold pairs from index 1 on: entry k has its id at 1 + 2k and its count or
         // value at 2 + 2k.
         short weaponId = itemType == 1
            ? GameLoader.weaponStock[1 + (listCursor / 5 * 5 + i) * 2]
            : GameLoader.bookStock[1 + (listCursor / 5 * 5 + i) * 2];
         if (itemType == 1) {
            // A zero name index marks the end of the filled entries. The method returns, leaving
            // the rest of the page blank.
            if ((nameIndex = GameLoader.items[weaponId * 11 + 0]) == 0) {
               return;
            }

            g.drawString(" " + GameLoader.weaponNames[nameIndex], x + 16, y + i * 16, 20);
         } else {
            if ((nameIndex = GameLoader.tactics[weaponId * 4 + 0]) == 0) {
               return;
            }

            g.drawString(" " + GameLoader.actionNames[nameIndex], x + 16, y + i * 16, 20);
         }

         short value = itemType == 1
            ? GameLoader.weaponStock[1 + (listCursor / 5 * 5 + i) * 2 + 1]
            : GameLoader.bookStock[1 + (listCursor / 5 * 5 + i) * 2 + 1];
         g.drawString(Integer.toString(value), x + 16 + 64 + 8, y + i * 16, 20);
      }
   }

   private static void drawItemDetail(Graphics g, int x, int y, int index, int itemType) {
      byte attr1Type = 0;
      byte attr1Value = 0;
      byte attr2Type = 0;
      byte attr2Value = 0;
      // Only weapon records carry attributes. Offsets 7 to 10 hold two type and value pairs. A
      // type of 0, and also any index of 0 or a book, leaves the line blank.
      if (index > 0 && itemType == 1) {
         attr1Type = GameLoader.items[index * 11 + 7];
         attr1Value = GameLoader.items[index * 11 + 8];
         attr2Type = GameLoader.items[index * 11 + 9];
         attr2Value = GameLoader.items[index * 11 + 10];
      }

      drawBorderedBox(g, 16777215, 0, x + 2, y, 124, 30, 2);
      g.setColor(16777215);
      if (attr1Type > 0) {
         g.drawString(
            GameLoader.statusNames[attr1Type + 2 - 1]
               + " "
               + (attr1Value > 0
                  ? "+" + attr1Value
                  : Integer.toString(attr1Value)),
            x + 16,
            y + 16,
            68
         );
      }

      if (attr2Type > 0) {
         g.drawString(
            GameLoader.statusNames[attr2Type + 2 - 1]
               + " "
               + (attr2Value > 0
                  ? "+" + attr2Value
                  : Integer.toString(attr2Value)),
            x + 80,
            y + 16,
            68
         );
      }

      // The shopkeeper label is drawn on every screen except state 3, the status screen, which
      // shows this box under the equipment list.
      if (GameController.state != 3) {
         g.setColor(16777215);
         g.drawString("老板", x + 2, y - 4, 36);
      }
   }

   /**
    * items[0] is the entry count, and the entries follow in the same pairs as the stock arrays. At
    * most three rows are visible from scrollOffset on. actionTarget and selectedIndex are 1-based
    * entry numbers: the first highlights a row and the second outlines it.
    */
   private static void drawItemShopList(
      Graphics g, int x, int y, short[] items, int priceDivisor, int minPartySize
   ) {
      int price = 0;
      byte nameIndex = 0;
      drawBorderedBox(g, 16777215, 13405, x + 1, y, 126, 48, 1);
      if (items[0] > 0) {
         // row is the end bound, not a row number. For example, with 5 entries and scrollOffset 2,
         // entries 2, 3 and 4 are shown. With 3 or fewer entries the bound is the count itself.
         int row = items[0] <= 3 ? items[0] : scrollOffset + 3;

         for (int i = scrollOffset; i < row; i++) {
            if (actionTarget == i + 1) {
               g.setColor(8957250);
               g.fillRect(x, y + (i - scrollOffset) * 16, 128, 16);
            }

            if (selectedIndex == i + 1) {
               g.setColor(16777215);
               g.drawRect(x + 16, y + (i - scrollOffset) * 16, 127 - 32, 15);
            }

            short index = items[1 + i * 2];
            // Name and price are looked up only when minPartySize is 1. Every call shown passes 1;
            // with any other value the previous name index and price would be reused.
            if (minPartySize == 1) {
               nameIndex = GameLoader.items[index * 11 + 0];
               // price is stored as two bytes, high byte at offset 6
               price = (
                     ((0xFF & GameLoader.items[index * 11 + 6]) << 8)
                        + (0xFF & GameLoader.items[index * 11 + 5])
                  )
                  / priceDivisor;
            }

            g.setColor(16777215);
            g.drawString(" " + GameLoader.weaponNames[nameIndex], x + 16, y + (i - scrollOffset) * 16 + 2, 20);
            g.drawString(Integer.toString(price), x + 80, y + (i - scrollOffset) * 16 + 2, 20);
         }
      } else {
         g.setColor(16777215);
         g.drawString(" 没有可卖的武器装备！", x, y + 16, 20);
      }
   }

   private static void drawShopPanel(Graphics g, int x, int y) {
      g.setColor(16777215);
      g.drawString("老板", x + 2, y - 4, 36);
      drawBorderedBox(g, 16777215, 0, x + 2, y, 124, 30, 2);
      g.setColor(8957250);
      // listCursor 0 outlines the buy label at x + 32 and listCursor 1 outlines the sell label at
      // x + 80, matching the two labels drawn below.
      g.drawRect(x + 16 + 16 + listCursor * 3 * 16, y + 8, 16, 16);
      g.setColor(16777215);
      g.drawString("买", x + 16 + 16 + 3, y + 8 + 2, 20);
      g.drawString("卖", x + 16 + 16 + 16 * 3 + 3, y + 8 + 2, 20);
   }

   // black bars closing above 10, opening from the middle below
   public static void drawTransition(Graphics g, int progress) {
      g.setColor(0);
      if (progress > 10) {
         g.fillRect(0, 0, 128, (20 - progress) * 16);
         g.fillRect(
            0, 128 - (20 - progress) * 16, 128, (20 - progress) * 16
         );
      } else {
         g.fillRect(0, 0, 128, 128 / 2 - (10 - progress) * 16);
         g.fillRect(
            0,
            128 / 2 + (10 - progress) * 16,
            128,
            128 / 2 - (10 - progress) * 16
         );
      }
   }

   public static void drawHealer(Graphics g) {
      g.setClip(0, 0, 128, 128);
      drawGoldAndSoldiers(g, 0, 0);
      drawBorderedBox(g, 16777215, 13405, 1, 16, 126, 48, 1);
      // The clip limits the party rows to the 48-pixel list box, so rows scrolled below it are cut
      // off.
      g.setClip(0, 16, 128, 48);

      for (int i = scrollOffset; i < GameLoader.partySize; i++) {
         int heroId = GameLoader.getStat(i, 0);
         int currentHp = GameLoader.getStat(i, 21);
         // Maximum HP is computed the same way as on the status screen, from stat 7 and the level
         // in stat 3. Stat 21 is the current HP.
         int maxHp = GameLoader.computeIndex(
            GameLoader.getStat(i, 7), GameLoader.getStat(i, 3)
         );
         if (actionTarget == i + 1) {
            g.setColor(8957250);
            g.fillRect(0, 16 + (i - scrollOffset) * 16, 128, 16);
         }

         if (selectedIndex == i + 1) {
            g.setColor(16777215);
            g.drawRect(0, 16 + (i - scrollOffset) * 16, 127, 15);
            // This records the selected member's missing HP while painting. The cost line below
            // multiplies it by unitCost, so the value is only as current as the last paint that
            // had a selected row.
            missingAmount = maxHp - currentHp;
         }

         g.setColor(16777215);
         g.drawString(GameLoader.heroNames[heroId], 16, 16 + (i - scrollOffset) * 16, 20);
         g.drawString(
            currentHp + "/" + maxHp,
            80,
            16 + (i - scrollOffset) * 16 + 2,
            20
         );
      }

      g.setClip(0, 0, 128, 128);
      g.drawString("郎中", 2, 92, 36);
      drawBorderedBox(g, 16777215, 0, 2, 96, 128 - 4, 30, 2);
      g.setColor(16777215);
      if (actionTarget == 0) {
         g.drawString("医治何人？", 32, 112, 68);
      } else {
         g.drawString("共需银两 " + missingAmount * unitCost, 16, 112, 68);
      }

      if (actionTarget > 0) {
         drawYesNo(g, 96, 96);
      }
   }

   /**
    * Draws a two-row yes/no box. listCursor 0 outlines the upper row and listCursor 1 outlines the
    * lower row.
    */
   private static void drawYesNo(Graphics g, int x, int y) {
      g.setColor(4086645);
      g.fillRect(x, y, 32, 32);
      g.setColor(16777215);
      g.drawString("是", x, y + 16 - 2, 36);
      g.drawString("否", x, y + 16 + 16 - 2, 36);
      g.drawRect(x, y + listCursor * 16, 32, 16);
   }

   public static void drawMapTitle(Graphics g) {
      int lineHeight = defaultFont.getHeight();
      g.setClip(0, 0, 128, 128);
      // The map name is centered in a panel only while waitTimer is 10 or less and the map differs
      // from the previous one. Map 29 never gets a title. currentMap is 1-based into mapNames. The
      // transition bars are drawn afterwards in every case.
      if (TileMap.currentMap != 29
         && TileMap.currentMap != TileMap.previousMap
         && GameLoader.mapNames[TileMap.currentMap - 1] != null
         && MapScene.waitTimer <= 10) {
         g.setClip(0, 0, 128, 128);
         drawPanel(
            g,
            16777215,
            0,
            (128 - defaultFont.stringWidth(GameLoader.mapNames[TileMap.currentMap - 1])
                  - 2)
               / 2,
            (128 - lineHeight - 2) / 2,
            defaultFont.stringWidth(GameLoader.mapNames[TileMap.currentMap - 1])
               + 2,
            lineHeight + 2
         );
         g.setColor(16777215);
         g.drawString(
            GameLoader.mapNames[TileMap.currentMap - 1],
            64,
            (128 - lineHeight) / 2,
            17
         );
      }

      drawTransition(g, MapScene.waitTimer);
   }

   public static void drawCenteredMessage(Graphics g) {
      int lineHeight = defaultFont.getHeight();
      int textWidth = defaultFont.stringWidth(MapScene.textLines[MapScene.textScroll]);
      g.setClip(0, 0, 128, 128);
      // The panel is placed from a 120-pixel width and grows by 8 pixels, while the text is
      // centered on the full 128-pixel width.
      drawPanel(
         g, 16777215, 0, (120 - textWidth) / 2, (120 - lineHeight) / 2, textWidth + 8, 8 + lineHeight
      );
      g.setColor(16777215);
      g.drawString(
         MapScene.textLines[MapScene.textScroll],
         (128 - textWidth) / 2,
         (128 - lineHeight) / 2,
         20
      );
   }

   private static void drawTitleScreen(Graphics g) {
      drawTileBackground(g);
      g.drawImage(logoImage, 64, 8, 17);

      // The first four entries are the menu items, each centered on its own 16-pixel row from y
      // 52. The entry at menuCursor is drawn in a different color.
      for (int i = 0; i < 4; i++) {
         int color = menuCursor == i ? 16711680 : 16777215;
         drawText(
            g,
            GameLet.entries[0 + i],
            color,
            (128 - defaultFont.stringWidth(GameLet.entries[0 + i])) / 2,
            52 + i * 16
         );
      }

      g.setColor(16777215);
      g.drawString("© Northwind Games, 2005", 64, 128, 33);
   }

   public static void drawTileBackground(Graphics g) {
      g.setClip(0, 0, 128, 128);

      // A 9 by 9 grid of 16-pixel tiles covers 144 pixels, a little more than the 128-pixel
      // screen, so no edge is left unpainted.
      for (int x = 0; x < 8 + 1; x++) {
         for (int y = 0; y < 8 + 1; y++) {
            g.drawImage(tileImage, x * 16, y * 16, 20);
         }
      }
   }

   private static void drawEquipMenu(Graphics g) {
      // actionTarget is the 1-based party row. Stat 18 at zero selects the first label of the
      // second line, and any other value selects the second label.
      int status = GameLoader.getStat(actionTarget - 1, 18);
      g.setColor(4086645);
      g.fillRect(48, 16, 32, 32);
      g.setColor(16777215);
      g.drawString("装备", 48, 30, 36);
      g.drawString(status == 0 ? "修养" : "出战", 48, 46, 36);
      g.drawRect(48, 16 + listCursor * 16, 32, 16);
   }

   private static void drawGameScreen(Graphics g) {
      drawTileBackground(g);
      // subSelect 0 shows the status screen, 1 adds the equip and deploy popup over it, and 2
      // switches to the equipment list page.
      switch (GameController.subSelect) {
         case 0:
            drawStatusScreen(g);
            break;
         case 1:
            drawStatusScreen(g);
            drawEquipMenu(g);
            break;
         case 2:
            drawEquipmentPage(g, 0, 0);
      }
   }

   private static void drawGoldAndSoldiers(Graphics g, int x, int y) {
      drawText(g, "钱", 16777215, x, y);
      g.setColor(16777215);
      g.drawString(" " + GameLoader.gold, x + 16, y + 2, 20);
      drawText(g, "兵", 16777215, x + 64, y);
      g.setColor(16777215);
      g.drawString(" " + GameLoader.troops, x + 64 + 16, y + 2, 20);
   }

   public static void drawRecruit(Graphics g, int x, int y) {
      g.setClip(0, 0, 128, 128);
      g.setColor(16777215);
      drawGoldAndSoldiers(g, 0 + x, 0 + y);
      drawRecruitPanel(g, 0 + x, 16 + y, 3);
      if (actionTarget > 0) {
         drawYesNo(g, 96 + x, 96 + y);
      }
   }

   private static void drawRecruitPanel(Graphics g, int x, int y, int soldierNameLevel) {
      drawBorderedBox(g, 16777215, 13405, x + 1, y, 126, 64, 1);
      g.setColor(16777215);
      // Because >> binds more loosely than +, x + 48 >> 1 is (x + 48) / 2, which puts the label at
      // x 24 when x is 0.
      g.drawString("兵数     " + soldierCount, x + 48 >> 1, y + 2, 20);
      g.drawString("招募", x + 48 >> 1, y + 2 + 16, 20);
      // hundreds, tens and ones of the recruit count in separate columns
      g.drawString(" " + recruitPool / 100, x + 48, y + 2 + 16, 20);
      g.drawString(" " + recruitPool % 100 / 10, x + 64, y + 2 + 16, 20);
      g.drawString(" " + recruitPool % 10 / 1, x + 80, y + 2 + 16, 20);
      // With soldierNameLevel 3, the outline lands at (5 - selectedIndex) * 16. So selectedIndex 0
      // marks the ones column, 1 the tens and 2 the hundreds.
      g.drawRect(
         x + (3 + soldierNameLevel - selectedIndex - 1) * 16,
         y + 16,
         16,
         16
      );
      g.drawString("共需银两 ", x + 48 >> 1, y + 48, 20);
      // The cost shown is the recruit count itself, at one coin per soldier.
      g.drawString(" " + recruitPool * 1, x + 80, y + 48, 20);
      g.drawString("官吏", x + 2, y + 80 - 4, 36);
      drawBorderedBox(g, 16777215, 0, x + 2, y + 80, 124, 30, 2);
      g.setColor(16777215);
      if (actionTarget > 0) {
         g.drawString("招募兵马？", x + 32, y + 96, 68);
      } else {
         g.drawString("选择招募兵数", x + 32, y + 96, 68);
      }
   }

   private static void drawStatusScreen(Graphics g) {
      drawGoldAndSoldiers(g, 2, 2);
      drawPartyList(g);
      drawCharacterStats(g, 46, 16);
      drawEquipSlots(g, 46, 128 - 32);
   }

   private static void drawCharacterStats(Graphics g, int x, int y) {
      String bonusText = "";
      // selectedIndex is the 1-based party row here, so the stat row is selectedIndex - 1. Stat 3
      // is the level and stat 21 the current HP.
      int level = GameLoader.getStat(selectedIndex - 1, 3);
      g.setColor(4086645);
      g.fillRect(x + 32, y, 50, 112);
      drawText(g, "等级", 16777215, x + 4, y + 2);
      drawText(g, "生命", 16777215, x + 4, y + 2 + 16);
      g.setColor(16777215);
      g.drawString(" " + level, x + 32, y + 2, 20);
      int hpGrowth = GameLoader.getStat(selectedIndex - 1, 7);
      g.drawString(
         " "
            + GameLoader.getStat(selectedIndex - 1, 21)
            + "/"
            + GameLoader.computeIndex(hpGrowth, level),
         x + 32,
         y + 2 + 16,
         20
      );

      // Stats 2 to 4 are named by statusNames[i + 1] and their values are read from stats 22 to
      // 24. Any nonzero equipment bonus is appended with its sign. bonusText is cleared after each
      // row, so a zero bonus shows nothing.
      for (int i = 2; i <= 4; i++) {
         drawText(g, GameLoader.statusNames[2 + i - 1], 16777215, x + 4, y + 2 + i * 16);
         g.setColor(16777215);
         int bonus = GameLoader.getItemBonus(selectedIndex - 1, i);
         if (bonus != 0) {
            bonusText = bonus > 0 ? "+" + bonus : Integer.toString(bonus);
         }

         g.drawString(
            " " + GameLoader.getStat(selectedIndex - 1, 20 + i) + " " + bonusText,
            x + 32,
            y + 2 + i * 16,
            20
         );
         bonusText = "";
      }
   }

   private static void drawEquipSlots(Graphics g, int x, int y) {
      int weaponId = GameLoader.getStat(selectedIndex - 1, 13);
      int tacticId = GameLoader.getStat(selectedIndex - 1, 17);
      // itemType 1 or 2 highlights the weapon or book row, which marks the slot being changed. A
      // weapon or tactic id of 0 leaves its row without a name.
      if (itemType != 0) {
         g.setColor(13405);
         g.fillRect(x, y + (itemType - 1) * 16, 32, 16);
      }

      drawText(g, "装备", 16777215, x + 4, y + 2);
      drawText(g, "兵书", 16777215, x + 4, y + 2 + 16);
      g.setColor(16777215);
      if (weaponId > 0) {
         g.drawString(
            " " + GameLoader.weaponNames[GameLoader.items[weaponId * 11 + 0]],
            x + 32,
            y + 2,
            20
         );
      }

      if (tacticId > 0) {
         g.drawString(
            " "
               + GameLoader.actionNames[GameLoader.tactics[tacticId * 4 + 0]],
            x + 32,
            y + 2 + 16,
            20
         );
      }
   }

   private static void drawPartyList(Graphics g) {
      for (int i = 0; i < GameLoader.partySize; i++) {
         g.setColor(4086645);
         g.fillRect(2, 16 + i * 19, 44, 18);
         // A member whose stat 18 is 11 gets a different row color. The actionTarget highlight and
         // the selectedIndex outline are drawn on top of it.
         if (GameLoader.getStat(i, 18) == 11) {
            g.setColor(7451852);
            g.fillRect(2, 16 + i * 19, 44, 18);
         }

         if (actionTarget == i + 1) {
            g.setColor(8957250);
            g.fillRect(2, 16 + i * 19, 44, 18);
         }

         if (selectedIndex == i + 1) {
            g.setColor(16777215);
            g.drawRect(2, 16 + i * 19, 43, 17);
         }

         drawText(g, GameLoader.heroNames[GameLoader.getStat(i, 0)], 16777215, 12, 16 + i * 19 + 2);
      }
   }

   public static void drawShop(Graphics g, int x, int y) {
      g.setClip(0, 0, 128, 128);
      // nextState 0 shows the item list with the buy/sell choice. State 1 is buying: it shows the
      // detail of entry selectedIndex - 1 of itemList, so selectedIndex must be at least 1. State
      // 2 is selling from weaponStock at half price, through priceDivisor 2.
      switch (GameController.nextState) {
         case 0:
            drawGoldAndSoldiers(g, 0 + x, 0 + y);
            drawItemShopList(g, 0 + x, 16 + y, itemList, 1, 1);
            drawShopPanel(g, 0 + x, 128 - 32 + y);
            break;
         case 1:
            drawGoldAndSoldiers(g, 0 + x, 0 + y);
            drawItemShopList(g, x, 16 + y, itemList, 1, 1);
            drawItemDetail(
               g, 0 + x, 128 - 32 + y, itemList[1 + (selectedIndex - 1) * 2], 1
            );
            if (actionTarget > 0) {
               drawYesNo(g, 128 - 32 + x, 128 - 32 + y);
            }
            break;
         case 2:
            drawGoldAndSoldiers(g, 0 + x, 0 + y);
            drawItemShopList(g, 0 + x, 16 + y, GameLoader.weaponStock, 2, 1);
            drawItemDetail(
               g,
               0 + x,
               96 + y,
               selectedIndex > 0 ? GameLoader.weaponStock[1 + (selectedIndex - 1) * 2] : 0,
               1
            );
            if (actionTarget > 0) {
               drawYesNo(g, 96 + x, 96 + y);
            }
      }
   }

   // text pages of eight lines from entry 4 on; the last of the three pages has two lines
   private static void drawHelpPage(Graphics g) {
      // Pages 0, 1 and 2 start at entries 4, 12 and 20. The page counter is anchored at the
      // bottom-right corner.
      int firstLine = 4 + selectedIndex * 8;
      int lineCount = selectedIndex == 2 ? 2 : 8;
      drawBorderedBox(g, 16777215, 0, 0, 0, 128, 128, 2);

      for (int i = firstLine; i < lineCount + firstLine; i++) {
         g.setColor(16777215);
         g.drawString(GameLet.entries[i], 4, 0 + (i - firstLine) * 16 + 2, 20);
      }

      g.drawString((selectedIndex + 1) + "/" + 3, 128, 128, 40);
   }

   /**
    * Anchor 20 is the MIDP top-left anchor, used for all the label text drawn through this helper.
    */
   private static void drawText(Graphics g, String text, int color, int x, int y) {
      g.setColor(color);
      g.drawString(text, x, y, 20);
   }
}
