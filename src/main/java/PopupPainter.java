/**
 * Draws one battle overlay, picked by popupType, from the state held in a BattleScene onto the
 * sprite sheet. Before the branch runs, scene.scene sets which unit array is team1, whose
 * activeUnit is used for costs and labels, and which is team2. For scene values other than 6 and
 * 12 both stay null, so the level-up and magic branches need one of those two values. Most
 * branches centre a ListPanel frame using fixed sizes and the screen size, then place font text at
 * fixed pixel offsets. Branches set and reset the clip as they draw, so the order of steps within
 * a branch matters.
 */
public final class PopupPainter {
	public final void drawPopup(SpriteSheet sheet, byte popupType, BattleScene scene) {
		Creature[] team1 = null;
		Creature[] team2 = null;
		// Scene 6 makes the player units team1 and the enemies team2, and scene 12 swaps them.
		switch (scene.scene) {
			case 6:
				team1 = scene.playerUnits;
				team2 = scene.enemyUnits;
				break;
			case 12:
				team1 = scene.enemyUnits;
				team2 = scene.playerUnits;
				break;
		}
		
		// Each branch starts with the full screen as the clip.
		sheet.setClip(0, 0, scene.screenWidth, scene.screenHeight);
		switch (popupType) {
			// Dialogue box: a 128x34 panel at the bottom centre holds a portrait and the current
			// dialogue line.
			case 0:
				// A wrap width of 92 leaves 4 pixels of the 128-pixel panel after the 32-pixel
				// text indent.
				String[] wrapped = scene.game.font.wrapLines(
						scene.dialogLines[scene.messageIndex].toCharArray(), 92);
				// For example, a screen width of 176 gives panelX 24.
				int panelX = (scene.screenWidth - 128) / 2;
				int panelY = scene.screenHeight - 34;
				ListPanel panel = new ListPanel();
				panel.drawFrame(sheet, panelX, panelY, 128, 34);
				sheet.resetClip();
				// The current line's flag is added to 27, so flags select consecutive images
				// starting at image 27.
				sheet.drawImage(27 + scene.dialogFlags[scene.messageIndex],
						panelX + 8, panelY + 8);
				sheet.resetClip();
				sheet.setDrawColor(0xFFB52A36);
				// The outline starts one pixel up and left of the portrait, which is drawn at +8.
				sheet.drawRect(panelX + 7, panelY + 7, 19, 19);
				for (int i = 0; i < wrapped.length; i++) {
					scene.game.font.drawString(sheet, panelX + 32,
							panelY + 10 + 8 * i, wrapped[i]);
				}
				break;
			// For 10 ticks after effectTick, an "LV UP" label rises one pixel per tick above each
			// flagged unit.
			case 1:
				if (scene.tick - scene.effectTick < 10) {
					// The first targets.length entries of effectFlags belong to the targets, and
					// targetSides picks each target's unit array by overwriting team2.
					for (int i = 0; i < scene.targets.length; i++) {
						if (scene.effectFlags[i] == 1) {
							switch (scene.targetSides[i]) {
								case 0:
									team2 = scene.playerUnits;
									break;
								case 1:
									team2 = scene.enemyUnits;
									break;
							}
							// Clip and background box are one pixel wider than the text on each
							// side and start one pixel above it, centred on posX - cameraX + 8.
							// For example, a text width of 20 with posX 64 and cameraX 0 gives a
							// left edge of 64 + 8 - 1 - 10 = 61 and a width of 22.
							sheet.setClip(team2[scene.targets[i]].posX - scene.cameraX
									+ 8 - 1 - scene.game.font.measureString("LV UP") / 2,
									team2[scene.targets[i]].posY - scene.cameraY
									- (scene.tick - scene.effectTick) - 1,
									scene.game.font.measureString("LV UP") + 2,
									scene.game.font.getGlyphHeight() + 2);
							sheet.setDrawColor(0xFFFFFFFE);
							sheet.fillRect(team2[scene.targets[i]].posX - scene.cameraX
									+ 8 - 1 - scene.game.font.measureString("LV UP") / 2,
									team2[scene.targets[i]].posY - scene.cameraY
									- (scene.tick - scene.effectTick) - 1,
									scene.game.font.measureString("LV UP") + 2,
									scene.game.font.getGlyphHeight() + 2);
							// Alignment 1 is the same mode used elsewhere for text placed at
							// screenWidth / 2, so the label sits at the box centre.
							scene.game.font.drawAligned(sheet,
									team2[scene.targets[i]].posX - scene.cameraX + 8,
									team2[scene.targets[i]].posY - scene.cameraY
									- (scene.tick - scene.effectTick),
									"LV UP", (byte) 1);
						}
					}
					// Slot 4 of effectFlags marks team1's active unit, which gets the same label.
					if (scene.effectFlags[4] == 1) {
						sheet.setClip(team1[scene.activeUnit].posX - scene.cameraX
								+ 8 - 1 - scene.game.font.measureString("LV UP") / 2,
								team1[scene.activeUnit].posY - scene.cameraY
								- (scene.tick - scene.effectTick) - 1,
								scene.game.font.measureString("LV UP") + 2,
								scene.game.font.getGlyphHeight() + 2);
						sheet.setDrawColor(0xFFFFFFFE);
						sheet.fillRect(team1[scene.activeUnit].posX - scene.cameraX
								+ 8 - 1 - scene.game.font.measureString("LV UP") / 2,
								team1[scene.activeUnit].posY - scene.cameraY
								- (scene.tick - scene.effectTick) - 1,
								scene.game.font.measureString("LV UP") + 2,
								scene.game.font.getGlyphHeight() + 2);
						scene.game.font.drawAligned(sheet,
								team1[scene.activeUnit].posX - scene.cameraX + 8,
								team1[scene.activeUnit].posY - scene.cameraY
								- (scene.tick - scene.effectTick),
								"LV UP", (byte) 1);
					}
				}
				break;
			// Magic menu: a centred 90x90 panel with a two-line description box, a four-row
			// scrolling skill list with costs, a cursor and scroll arrows.
			case 2:
				int offset = (scene.screenWidth - 90) / 2;
				int scroll = (scene.screenHeight - 90) / 2;
				ListPanel magicPanel = new ListPanel();
				magicPanel.drawFrame(sheet, offset, scroll, 90, 90);
				scene.game.font.drawAligned(sheet, offset + 45, scroll + 8,
						"- Magic -", (byte) 1);
				sheet.setDrawColor(0xFF000000);
				sheet.drawRect(offset + 7, scroll + 17, 75, 20);
				if (scene.skillList != null) {
					if (scene.skillList.length > 0) {
						// When selection equals messageIndex, the box shows "MP not enough"
						// instead of the skill's description. A wrap width of 72 fits inside the
						// 75-pixel box with its 10-pixel indent.
						String[] description = scene.game.font.wrapLines(
								(scene.selection == scene.messageIndex ? "MP not enough"
								: scene.skillDescriptions[scene.skillList[scene.selection]]).toCharArray(), 72);
						if (description.length > 0) {
							// A single line is moved 5 pixels down so it sits in the middle of the
							// 20-pixel box.
							scene.game.font.drawString(sheet, offset + 10,
									scroll + 20 + 0 + (description.length > 1 ? 0 : 5),
									description[0]);
						}
						if (description.length > 1) {
							scene.game.font.drawString(sheet, offset + 10,
									scroll + 20 + 10, description[1]);
						}
						// skillCursor is the visible row of the selection, and the 14x10 clip with
						// a -9 vertical shift shows one frame of image 16.
						sheet.drawImageFrame(16,
								offset - 4, scroll + 40 + 10 * scene.skillCursor,
								14, 10, 0, -9);
					} else {
						scene.game.font.drawString(sheet, offset + 10,
								scroll + 20 + 0, "No magic");
						scene.game.font.drawString(sheet, offset + 10,
								scroll + 20 + 10, "available");
					}
					// Only the four indices starting at selection - skillCursor are drawn. For
					// example, selection 5 with skillCursor 2 draws skills 3 to 6 in rows 0 to 3.
					for (int i = 0; i < scene.skillList.length; i++) {
						if (i >= scene.selection - scene.skillCursor
								&& i < scene.selection - scene.skillCursor + 4) {
							scene.game.font.drawString(sheet, offset + 11,
									scroll + 40 + 10 * (i - (scene.selection - scene.skillCursor)),
									scene.skillNames[scene.skillList[i]]);
							// The cost is skillData[..][0] times the active unit's stats[1]
							// divided by 100 with integer division. For example, 20 * 150 / 100
							// gives 30.
							scene.game.font.drawAligned(sheet, offset + 80,
									scroll + 40 + 10 * (i - (scene.selection - scene.skillCursor)),
									"" + scene.skillData[scene.skillList[i]][0]
									* team1[scene.activeUnit].stats[1] / 100, (byte) 2);
						}
					}
					// An up arrow appears when rows exist above the window. Mirror mode 2 flips
					// the source rows vertically.
					if (scene.selection - scene.skillCursor > 0) {
						sheet.drawImageFrameMirrored(16, (scene.screenWidth - 10) / 2, scroll,
								9, 6, -16, -2, 2);
					}
					// A down arrow appears when the window does not reach the last skill.
					if (scene.selection - scene.skillCursor < scene.skillList.length - 4) {
						sheet.drawImageFrame(16,
								(scene.screenWidth - 10) / 2, scroll + 90 - 6, 9, 6,
								-16, -2);
					}
				}
				break;
			// Mini-map: each tile becomes 4 pixels, with margins of 8 at the sides and bottom and
			// 16 at the top for the title. For example, 20 columns by 15 rows gives a 96x84 panel.
			case 3:
				int mapRight = scene.mapTiles[0].length * 4 + 16;
				int mapDown = scene.mapTiles.length * 4 + 24;
				int mapLeft = (scene.screenWidth - mapRight) / 2;
				int mapUp = (scene.screenHeight - mapDown) / 2;
				ListPanel minimapPanel = new ListPanel();
				minimapPanel.drawFrame(sheet, mapLeft, mapUp, mapRight, mapDown);
				scene.game.font.drawAligned(sheet, scene.screenWidth / 2, mapUp + 8,
						scene.game.stageNames[scene.game.stage - 1], (byte) 1);
				sheet.resetClip();
				// The stage image index is 17 + stage - 1, which mirrors how stageNames is indexed
				// with stage - 1.
				sheet.drawImage(17 + scene.game.stage - 1,
						mapLeft + 8, mapUp + 16);
				// Pane 0 draws player units and pane 1 draws enemies, each in its own colour.
				// team1 is reassigned here and replaces the earlier choice.
				for (int pane = 0; pane < 2; pane++) {
					switch (pane) {
						case 0:
							team1 = scene.playerUnits;
							sheet.setDrawColor(0xFF0D36BC);
							break;
						case 1:
							team1 = scene.enemyUnits;
							sheet.setDrawColor(0xFFD10500);
							break;
					}
					for (int i = 0; i < team1.length; i++) {
						// Units with status 3, 4 or 5 are left off the map.
						if (team1[i].status != 5 && team1[i].status != 3
								&& team1[i].status != 4) {
							// Each unit is a 3x3 plus sign. Integer-dividing posX by 16 and
							// multiplying by 4 snaps it to a 4-pixel map cell, so posX 48 gives an
							// offset of 12.
							sheet.drawLine(mapLeft + 8 + team1[i].posX / 16 * 4 + 0,
									mapUp + 16 + team1[i].posY / 16 * 4 + 2,
									mapLeft + 8 + team1[i].posX / 16 * 4 + 2,
									mapUp + 16 + team1[i].posY / 16 * 4 + 2);
							sheet.drawLine(mapLeft + 8 + team1[i].posX / 16 * 4 + 1,
									mapUp + 16 + team1[i].posY / 16 * 4 + 1,
									mapLeft + 8 + team1[i].posX / 16 * 4 + 1,
									mapUp + 16 + team1[i].posY / 16 * 4 + 3);
						}
					}
				}
				break;
			// Mission box: stageName is wrapped in a 100-wide panel that grows 8 pixels per line,
			// with a 20-pixel "Mission" title panel directly above it.
			case 4:
				wrapped = scene.game.font.wrapLines(scene.stageName
						.toCharArray(), 80);
				panelX = (scene.screenWidth - 100) / 2;
				// For example, 3 lines on a 208-pixel screen give (208 - 20 - 24) / 2 = 82.
				panelY = (scene.screenHeight - 20 - 8 * wrapped.length) / 2;
				ListPanel missionPanel = new ListPanel();
				missionPanel.drawFrame(sheet, panelX, panelY, 100, 20 + 8
						* wrapped.length);
				for (int i = 0; i < wrapped.length; i++) {
					scene.game.font.drawString(sheet, panelX + 10, panelY + 10
							+ 8 * i, wrapped[i]);
				}
				sheet.resetClip();
				new ListPanel().drawFrame(sheet, panelX, panelY - 20, 100, 20);
				scene.game.font.drawAligned(sheet, scene.screenWidth / 2, panelY - 20
						+ 7, "Mission", (byte) 1);
				break;
			case 5:
				panelX = (scene.screenWidth - 80) / 2;
				panelY = (scene.screenHeight - 30) / 2;
				ListPanel retreatPanel = new ListPanel();
				retreatPanel.drawFrame(sheet, panelX, panelY, 80, 30);
				scene.game.font.drawAligned(sheet, scene.screenWidth / 2, panelY + 8,
						"Retreat?", (byte) 1);
				scene.game.font.drawString(sheet, panelX + 10, panelY + 16, "#: Yes");
				scene.game.font.drawAligned(sheet, panelX + 80 - 10, panelY + 16,
						"0: No", (byte) 2);
				break;
			case 6:
				panelX = (scene.screenWidth - 80) / 2;
				panelY = (scene.screenHeight - 20) / 2;
				ListPanel savePanel = new ListPanel();
				savePanel.drawFrame(sheet, panelX, panelY, 80, 20);
				scene.game.font.drawAligned(sheet, scene.screenWidth / 2, panelY + 7,
						(scene.phase == 19 ? "Saving game..." : "Game saved."), (byte) 1);
				break;
			case 7:
				panelX = (scene.screenWidth - 80) / 2;
				panelY = (scene.screenHeight - 28) / 2;
				ListPanel turnPanel = new ListPanel();
				turnPanel.drawFrame(sheet, panelX, panelY, 80, 28);
				scene.game.font.drawAligned(sheet, scene.screenWidth / 2, panelY + 8,
						"Turn " + scene.turn,
						(byte) 1);
				// "Your move!" is shown only in scenes 6 and 14.
				scene.game.font.drawAligned(sheet, scene.screenWidth / 2, panelY + 15,
						scene.scene != 6
						&& scene.scene != 14 ? "Enemy's move!" : "Your move!", (byte) 1);
				break;
			case 8:
				// Scene 15's longer message needs the 120-pixel width. Scene 16 shows a win, and
				// any other scene shows a loss.
				int changer = scene.scene == 15 ? 120 : 80;
				panelX = (scene.screenWidth - changer) / 2;
				panelY = (scene.screenHeight - 20) / 2;
				ListPanel conclusionPanel = new ListPanel();
				conclusionPanel.drawFrame(sheet, panelX, panelY, changer, 20);
				scene.game.font.drawAligned(sheet, scene.screenWidth / 2, panelY + 7,
						(scene.scene == 15 ? 
						"YOUR ARMY IS RETREATED" : (scene.scene == 16 ? "YOU WIN" : "YOU LOSE")), (byte) 1);
				break;
			case 9:
				panelX = (scene.screenWidth - 100) / 2;
				panelY = (scene.screenHeight - 80) / 2;
				ListPanel gameoverPanel = new ListPanel();
				gameoverPanel.drawFrame(sheet, panelX, panelY, 100, 80);
				String[] paragraph = scene.game.font.wrapLines(
						"You failed the mission in Fantasy Battle!".toCharArray(), 80);
				for (int i = 0; i < paragraph.length; i++) {
					scene.game.font.drawString(sheet, panelX + 10, panelY + 10 + 8 * i,
							paragraph[i]);
				}
				// The fixed offsets 46 and 55 leave room for four 8-pixel message lines starting
				// at +10.
				scene.game.font.drawAligned(sheet, scene.screenWidth / 2, panelY + 46,
						"Retry?", (byte) 1);
				scene.game.font.drawAligned(sheet, scene.screenWidth / 2, panelY + 55,
						"(Levels will be kept)", (byte) 1);
				scene.game.font.drawString(sheet, panelX + 10, panelY + 64, "#: Yes");
				scene.game.font.drawAligned(sheet, panelX + 100 - 10, panelY + 64,
						"0: No", (byte) 2);
				break;
			// Pause menu: seven options spaced 9 pixels apart in an 80x75 panel, plus a title
			// panel, a cursor at pauseChoice and Select/Back tabs in the bottom corners.
			case 10:
				panelX = (scene.screenWidth - 80) / 2;
				panelY = (scene.screenHeight - 75) / 2;
				ListPanel pausePanel = new ListPanel();
				pausePanel.drawFrame(sheet, panelX, panelY, 80, 75);
				sheet.resetClip();
				// The title panel sits 8 pixels higher than a 20-pixel panel stacked flush on the
				// menu. On a 208-pixel screen the menu starts at 66 and the title spans 48 to 68,
				// so they overlap by 2 pixels.
				new ListPanel().drawFrame(sheet, panelX, -8 + (scene.screenHeight - 75 - 20) / 2, 80, 20);
				// The text is placed at the title panel's vertical centre for the glyph height,
				// plus 2.
				scene.game.font.drawAligned(sheet, scene.screenWidth / 2,
						-8 + (scene.screenHeight - 75 - 20) / 2
						+ (20 - scene.game.font.getGlyphHeight()) / 2 + 2,
						"Game paused", (byte) 1);
				String[] options = { "Resume game", "Mini-map", "Mission",
						"Retreat", "Save", "Settings", "Back to title" };
				for (int i = 0; i < options.length; i++) {
					scene.game.font.drawAligned(sheet, scene.screenWidth / 2, panelY + 8 + 9 * i,
							options[i], (byte) 1);
				}
				sheet.drawImageFrame(16, panelX - 2, panelY + 8 + 9
						* scene.pauseChoice, 14, 10, 0, -9);
				sheet.resetClip();
				sheet.setDrawColor(0xFFCE72A9);
				sheet.fillRoundRect(0, scene.screenHeight - 14, 50, 14, 8, 8);
				sheet.fillRoundRect(0 + scene.screenWidth - 50, scene.screenHeight - 14, 50, 14, 8, 8);
				sheet.setDrawColor(0xFF320614);
				sheet.drawRoundRect(0, scene.screenHeight - 14, 50, 14, 8, 8);
				sheet.drawRoundRect(0 + scene.screenWidth - 50, scene.screenHeight - 14, 50, 14, 8, 8);
				scene.game.font.drawAligned(sheet, 25, scene.screenHeight - 14 + 5,
						"Select", (byte) 1);
				scene.game.font.drawAligned(sheet, 0 + scene.screenWidth - 25,
						scene.screenHeight - 14 + 5,
						"Back", (byte) 1);
				break;
			// Command bar: layered strips, a tab showing the current command name, six 16x16 icon
			// slots 19 pixels apart, hatching over disabled commands and blinking corners on the
			// selected slot.
			case 12:
				sheet.setDrawColor(0xFFAE327C);
				sheet.fillRect(0, scene.screenHeight - 8 - 14, scene.screenWidth, 9);
				sheet.setDrawColor(0xFFAE327C);
				sheet.fillRect(0, scene.screenHeight - 5 - 8, scene.screenWidth, 5);
				sheet.setDrawColor(0xFFCE72A9);
				sheet.fillRect(0, scene.screenHeight - 5 - 3, scene.screenWidth, 5);
				sheet.setDrawColor(0xFFED97CB);
				sheet.fillRect(0, scene.screenHeight - 2 - 1, scene.screenWidth, 3);
				sheet.setDrawColor(0xFFCE72A9);
				sheet.fillRect(1 + 1, scene.screenHeight - 22 - 13, 50, 12);
				sheet.setDrawColor(0xFF33082B);
				sheet.drawRoundRect(1, scene.screenHeight - 22 - 14, 51, 12 + 1, 4, 4);
				sheet.setDrawColor(0xFFCE72A9);
				for (int i = 0; i < 2 * 3; i++) {
					// The left edge of slot i is screenWidth / 2 - 55 + 19i, so the six slots span
					// from -55 to +56 around the centre.
					sheet.fillRect(scene.screenWidth / 2 - 5 * 11 + i * (16 + 3),
							scene.screenHeight - 18, 16, 16);
				}
				sheet.setDrawColor(0xFFFFAEBF);
				for (int i = 0; i < 2 * 3; i++) {
					sheet.drawRoundRect(scene.screenWidth / 2 - 5 * 11 - 2 + i
							* (16 + 3), scene.screenHeight - 20, 16 + 3, 16 + 3, 6, 6);
				}
				sheet.setDrawColor(0xFF0A0015);
				for (int i = 0; i < 2 * 3; i++) {
					sheet.drawRoundRect(scene.screenWidth / 2 - 5 * 11 - 1 + i
							* (16 + 3), scene.screenHeight - 19, 16 + 1, 16 + 1, 6, 6);
				}
				// sub holds each icon's visible width and fromX its horizontal source offset in
				// image 26. Adding 15 - sub[i] right-aligns each icon in a 15-pixel cell.
				int[] sub = new int[] { 15, 15, 13, 12, 14, 13 };
				int[] fromX = new int[] { 0, -15, -30, -43, -55, -69 };
				for (int i = 0; i < 2 * 3; i++) {
					sheet.drawImageFrame(26, scene.screenWidth / 2 - 5 *
							11 + (15 - sub[i]) + i * (16 + 3),
							scene.screenHeight - 18, sub[i], 15,
							fromX[i],
							0);
				}
				scene.game.font.drawAligned(sheet, 25, scene.screenHeight - 22 - 10,
						scene.commands[scene.menuIndex], (byte) 1);
				sheet.resetClip();
				sheet.setDrawColor(0x99000001);
				for (int i = 0; i < 2 * 3; i++) {
					if (scene.commandEnabled[i] == 0) {
						// A disabled slot gets a horizontal line on every second row, 8 lines in
						// total.
						for (int j = 0; j < 16; j += 2) {
							sheet.drawLine(
									scene.screenWidth / 2 - 5 * 11 + i * (16 + 3),
									scene.screenHeight - 18 + j,
									scene.screenWidth / 2 - 5 * 11 + i * (16 + 3) + 16 - 1,
									scene.screenHeight - 18 + j);
						}
					}
				}
				// The corner style alternates every 300 ms: mode 1 when the time modulo 600 is
				// above 300, and mode 2 otherwise.
				new ListPanel()
						.drawCorners(sheet,
								scene.screenWidth / 2 - 5 * 11
								+ scene.menuIndex * (16 + 3),
								scene.screenHeight - 19,
								System.currentTimeMillis() % 600L > 300L ? 1 : 2);
				break;
			case 13:
				// turn picks helpTexts[turn - 1], so it must be at least 1. Past the last hint,
				// nothing is drawn.
				if (scene.turn > scene.helpTexts.length) {
					return;
				}
				int w = 96 + 20;
				paragraph = scene.game.font.wrapLines(
						scene.helpTexts[scene.turn - 1].toCharArray(), 96);
				// If the text wraps to ten or more lines, the panel widens by 10 and the text is
				// re-wrapped at 106 to reduce the line count.
				if (paragraph.length >= 10) {
					w += 10;
					paragraph = scene.game.font.wrapLines(
							scene.helpTexts[scene.turn - 1].toCharArray(), 96 + 10);
				}
				// Height is the line count plus 2, plus 1 in scene 18 when difficulty is below
				// stageCount or playMode is nonzero, times 8, plus 16. For example, 4 lines
				// outside scene 18 give 6 * 8 + 16 = 64.
				int h = 0 + (paragraph.length + 2
						+ ((scene.scene == 18 && (scene.game.difficulty < scene.stageCount || scene.game.playMode != 0)) ? 1
						: 0))
						* 8 + 8 + 8;
				// In this branch popupType is 13, so this always adds 15 pixels: 64 becomes 79.
				h = h + (popupType == 13 ? 15 : 0);
				panelX = (scene.screenWidth - w) / 2;
				panelY = (scene.screenHeight - h) / 2;
				ListPanel tipPanel = new ListPanel();
				tipPanel.drawFrame(sheet, panelX, panelY, w, h);
				scene.game.font.drawAligned(sheet, scene.screenWidth / 2, panelY + 10,
						"--- Hint #" + scene.turn + " ---", (byte) 1);
				for (int i = 0; i < paragraph.length; i++) {
					scene.game.font.drawString(sheet, panelX + 10, panelY + 10 + 8 * i
							+ 8 + 7, paragraph[i]);
				}
				// Drawing the prompt only on even ticks makes it blink.
				if (scene.tick % 2 == 0) {
					scene.game.font.drawAligned(sheet, scene.screenWidth / 2, panelY
							+ h - 10 - 8, "Press # to confirm", (byte) 1);
				}
				break;
		}
	}
}
