/*
 * Draws the maze around a unit, holding the unit near the screen centre, and keeps the scroll
 * offset that follows it. open binds a unit and the game's level and places the unit, and
 * updateCamera moves the unit and clamps the scroll. paint clears the screen outside two states
 * and lets animate draw maze cells under a translation. It then draws the start and exit markers,
 * bonuses, monsters, sliding markers, the unit, its health bar and the minimap on top. paint
 * shifts scrollX and scrollY while it draws and restores them at the end, and lastTargetX and
 * lastTargetY carry the unit's position to the next animate.
 */
import javax.microedition.lcdui.Graphics;

public class MapView
{
    /**
     * Offsets added to bonus positions to centre a 17 by 15 box in a half cell. With a halfWidth
     * of 27, (27 - 17) / 2 gives 5.
     */
    public static final byte cursorOffsetX = (byte)((Maze.halfWidth - 17) / 2);
    public static final byte cursorOffsetY = (byte)((Maze.halfWidth - 15) / 2);
    
    /**
     * Set by animate when the unit moved on both axes since the last paint. While it is true,
     * animate draws no cells on its incremental path.
     */
    public boolean stuck;
    public Maze map;
    public MainCanvas game;
    public Unit unit;
    /**
     * After open this is the same object as the unit's pos, so moving the unit moves the point the
     * view follows.
     */
    public Rect cursor;
    public int boxWidth;
    public int boxHeight;
    /**
     * Map-to-screen offset set by clampScroll. paint adds a centring shift to it while drawing and
     * restores it at the end.
     */
    public int scrollX;
    public int scrollY;
    int pendingIndex;
    int cachedIndex;
    public boolean needsRefresh;
    public int mode;
    public int spacingX;
    public int spacingY;
    /**
     * Bounds of the block of cells already drawn, which animate uses to redraw only the edge
     * coming into view. Columns are capped by gridHeight and rows by gridWidth.
     */
    public byte maxCol;
    public byte maxRow;
    public byte minCol;
    public byte minRow;
    /**
     * Unit position at the last paint. animate compares it with cursor to find which way the view
     * moved.
     */
    int lastTargetX;
    int lastTargetY;
    
    // Screen size in pixels
    public static final int SCREEN_WIDTH = 176;
    public static final int SCREEN_HEIGHT = 208;
    
    /**
     * Pixels clampScroll keeps between the tracked rect and the screen edge. It is also the upper
     * limit of the scroll.
     */
    public int margin;
    public byte[][] DIRECTIONS;
    
    /**
     * Translation applied to the maze during the last paint.
     */
    int screenX, screenY;
    
    public MapView()
    {
        this.margin = 5;
        this.DIRECTIONS = new byte[][] { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } };
        this.screenX = 0;
        this.screenY = 0;
        this.pendingIndex = 0;
        this.cachedIndex = 0;
        this.lastTargetX = 0;
        this.lastTargetY = 0;
    }
    
    public void paint(final Graphics graphics) {
        try {
            final int savedScrollX = this.scrollX;
            final int savedScrollY = this.scrollY;
            // The unit's on-screen spot before centring: its map position plus scroll plus the
            // sprite spacing.
            final int cursorX = this.cursor.left + this.scrollX + this.spacingX;
            final int cursorY = this.cursor.top + this.scrollY + this.spacingY;
            // The target spot centres the box set in open, raised by half a sprite height. With
            // boxWidth 15, (176 - 15) / 2 = 80, so a cursorX of 102 gives shiftX = -22.
            final int screenX = (176 - this.boxWidth) / 2;
            final int screenY = (208 - this.boxHeight) / 2 - Maze.spriteHeight / 2;
            final int shiftX = screenX - cursorX;
            final int shiftY = screenY - cursorY;
            this.screenX = shiftX + this.scrollX;
            this.screenY = shiftY + this.scrollY;
            // In states 38 and 39 the screen is not cleared, so earlier drawing stays under
            // the maze.
            if (this.game.gameState != 38 && this.game.gameState != 39) {
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
            }
            // animate draws with the shift applied as a translation. Once the translation is
            // undone, everything after it adds the same shift into scrollX instead, so maze cells
            // and sprites line up.
            graphics.translate(shiftX + this.scrollX, shiftY + this.scrollY);
            this.animate(graphics);
            graphics.translate(-shiftX - this.scrollX, -shiftY - this.scrollY);
            this.scrollX += shiftX;
            this.scrollY += shiftY;
            this.lastTargetX = this.cursor.left;
            this.lastTargetY = this.cursor.top;
            // The start marker is placed from startRow times halfWidth and startCol times
            // halfHeight, moved 3 pixels right and 3 up. It is drawn only if a 22 by 31 box there
            // touches the screen.
            final int startX = this.scrollX + this.map.startRow * Maze.halfWidth + 3;
            final int startY = this.scrollY + this.map.startCol * Maze.halfHeight - 3;
            if (startX + 22 > 0 && startY + 31 > 0 && startX < 176 && startY < 208) {
                // Both markers share background, so its bounds and transform are set again before
                // each one is drawn.
                this.map.background.bounds.left = 0;
                this.map.background.setTransform(Sprite.FLIP_HORIZONTAL);
                // game.cursor serves as a scratch position for each transformed draw here and in
                // the sliding markers below.
                this.game.cursor.setPosition((short)startX, (short)startY);
                this.map.background.drawTransformed(graphics, this.game.cursor);
                // Right after state 36, gatePos is pinned to this marker in absolute screen
                // pixels, because the current translation is added. Which marker it gets depends
                // on the state and on fromStage against stage.
                if (this.game.lastState == 36 && ((this.game.gameState == 38 && this.game.fromStage < this.map.stage) || (this.game.gameState == 39 && this.game.fromStage > this.map.stage))) {
                    this.game.gatePos.setPosition((short)(startX + graphics.getTranslateX()), (short)(startY + graphics.getTranslateY()));
                }
            }
            final int exitX = this.scrollX + this.map.exitRow * Maze.halfWidth + 3;
            int exitY;
            // The exit marker sits 8 pixels up on odd rows and 2 down on even rows. The clip around
            // the unit below repeats these offsets and must stay in step.
            if (this.map.exitCol % 2 == 1) {
                exitY = this.scrollY + this.map.exitCol * Maze.halfHeight - 8;
            }
            else {
                exitY = this.scrollY + this.map.exitCol * Maze.halfHeight + 2;
            }
            if (exitX + 22 > 0 && exitY + 31 > 0 && exitX < 176 && exitY < 208) {
                this.map.background.bounds.left = 23;
                this.map.background.setTransform(Sprite.FLIP_HORIZONTAL);
                this.game.cursor.setPosition((short)exitX, (short)exitY);
                this.map.background.drawTransformed(graphics, this.game.cursor);
                if (this.game.lastState == 36 && ((this.game.gameState == 38 && this.game.fromStage >= this.map.stage) || (this.game.gameState == 39 && this.game.fromStage < this.map.stage))) {
                    this.game.gatePos.setPosition((short)(exitX + graphics.getTranslateX()), (short)(exitY + graphics.getTranslateY()));
                }
            }
            // Only the first bonusCount entries are drawn, and entries with a negative third
            // value are skipped.
            for (int i = 0; i < this.game.bonusCount; ++i) {
                if (this.game.bonuses[i][2] >= 0) {
                    final int drawX = this.game.bonuses[i][0] * Maze.halfWidth + this.scrollX + MapView.cursorOffsetX;
                    final int drawY = this.game.bonuses[i][1] * Maze.halfHeight + this.scrollY + MapView.cursorOffsetY;
                    if (drawX + MapView.cursorOffsetX >= 0 && drawY + MapView.cursorOffsetY >= 0 && drawX < 176 && drawY < 208) {
                        this.game.bonusSprite.drawClipped(graphics, drawX, drawY);
                    }
                }
            }
            // Monsters whose tile row top is at or above the unit's are drawn before it. The rest
            // are drawn after it, so those with a greater top are painted over the unit.
            for (int j = 0; j < this.game.monsterCount; ++j) {
                if (this.game.monsters[j] != null && this.game.monsters[j].tilePos.top <= this.unit.tilePos.top) {
                    final int drawX = this.game.monsters[j].pos.left + this.scrollX + this.game.monsters[j].offsetX;
                    final int drawY = this.game.monsters[j].pos.top + this.scrollY + this.game.monsters[j].offsetY;
                    // Skipped when the sprite box at that point lies fully off the 176 by 208
                    // screen.
                    if (drawX + this.game.spriteWidth(this.game.monsters[j], 0, 0) > 0 && drawY + this.game.spriteHeight(this.game.monsters[j], 0, 0) > 0 && drawX < 176 && drawY < 208) {
                        this.game.monsters[j].paintPreview(graphics, drawX, drawY);
                    }
                }
            }
            // Each of the 10 slots is a short array. cell[5] is the step count, where zero means
            // idle, and it also guards the division below. cell[4] is the steps done and cell[6]
            // must be 1. cell[3] indexes both Unit.DIRECTIONS and slideSprites, and cell[0],
            // cell[1] name the target cell.
            for (int k = 0; k < 10; ++k) {
                final short[] cell = (short[])this.game.markerSlots[k];
                if (cell[5] != 0) {
                    if (cell[6] == 1 && cell[4] <= cell[5]) {
                        final short dir = cell[3];
                        // The sprite starts one cell back along the direction and slides toward
                        // cell[0], cell[1]. With cell[4] = 2 and cell[5] = 4 it is drawn halfway,
                        // and cell[4] <= cell[5] keeps it from passing the target.
                        final int fromCol = cell[0] - Unit.DIRECTIONS[dir][0];
                        final int fromRow = cell[1] - Unit.DIRECTIONS[dir][1];
                        final int baseX = fromCol * Maze.halfWidth;
                        final int baseY = fromRow * Maze.halfHeight;
                        final int height = this.game.slideSprites.get(cell[3]).getHeight();
                        final int width = this.game.slideSprites.get(cell[3]).getWidth();
                        final int centeredY = baseY + (Maze.halfHeight - height) / 2;
                        final int x = baseX + (Maze.halfWidth - width) / 2 + Unit.DIRECTIONS[dir][0] * cell[4] * Maze.halfWidth / cell[5];
                        final int y = centeredY + Unit.DIRECTIONS[dir][1] * cell[4] * Maze.halfHeight / cell[5];
                        this.game.cursor.setPosition((short)(x + this.scrollX + this.spacingX), (short)(y + this.scrollY + this.spacingY));
                        this.game.slideSprites.get(cell[3]).drawTransformed(graphics, this.game.cursor);
                    }
                }
            }
            // In the states opposite to the start marker's test, the unit is clipped to the area left
            // of and above the exit marker's far corner. The caller's clip is saved and restored
            // around it.
            if (this.game.lastState == 36 && ((this.game.gameState == 39 && this.game.fromStage < this.map.stage) || (this.game.gameState == 38 && this.game.fromStage > this.map.stage))) {
                final int exitScreenX = this.scrollX + this.map.exitRow * Maze.halfWidth + 3 + graphics.getTranslateX();
                int exitScreenY;
                if (this.map.exitCol % 2 == 1) {
                    exitScreenY = this.scrollY + this.map.exitCol * Maze.halfHeight - 8 + graphics.getTranslateY();
                }
                else {
                    exitScreenY = this.scrollY + this.map.exitCol * Maze.halfHeight + 2 + graphics.getTranslateY();
                }
                final int clipX = graphics.getClipX();
                final int clipY = graphics.getClipY();
                final int clipHeight = graphics.getClipHeight();
                final int clipWidth = graphics.getClipWidth();
                graphics.setClip(0, 0, exitScreenX + 23, exitScreenY + 31);
                this.unit.paint(graphics, this.cursor.left + this.scrollX + this.spacingX, this.cursor.top + this.scrollY + this.spacingY);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
            else {
                // The unit gets the same offsets as the cursor spot computed at the top, so it
                // lands where the centring shift aimed.
                this.unit.paint(graphics, this.cursor.left + this.scrollX + this.spacingX, this.cursor.top + this.scrollY + this.spacingY);
            }
            for (int l = 0; l < this.game.monsterCount; ++l) {
                if (this.game.monsters[l] != null && this.game.monsters[l].tilePos.top > this.unit.tilePos.top) {
                    final int drawX = this.game.monsters[l].pos.left + this.scrollX + this.game.monsters[l].offsetX;
                    final int drawY = this.game.monsters[l].pos.top + this.scrollY + this.game.monsters[l].offsetY;
                    if (drawX + this.game.spriteWidth(this.game.monsters[l], 0, 0) > 0 && drawY + this.game.spriteHeight(this.game.monsters[l], 0, 0) > 0 && drawX < 176 && drawY < 208) {
                        this.game.monsters[l].paintPreview(graphics, drawX, drawY);
                    }
                }
            }
            this.unit.paintHealthBar(graphics, null);
            // Saved for the next animate call, which compares these with the cursor to choose an
            // edge to redraw.
            this.lastTargetX = this.cursor.left;
            this.lastTargetY = this.cursor.top;
            // Restoring the scroll removes the centring shift, so clampScroll and the next paint
            // start from the map offset alone.
            this.scrollX = savedScrollX;
            this.scrollY = savedScrollY;
            this.map.drawMinimap(graphics);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Binds the view to a unit at tile (tileX, tileY) and places it in pixels. It also resets the
     * drawn-region bounds, so the next animate does a full drawMaze.
     */
    public void open(final int tileX, final int tileY, final Unit unit, final MainCanvas game) {
        this.unit = unit;
        this.game = game;
        this.map = null;
        this.map = game.level;
        this.boxWidth = 15;
        this.boxHeight = 20;
        this.scrollY = 0;
        this.scrollX = 0;
        // From here on cursor and unit.pos are one object, so the setPosition below also places
        // the unit.
        this.cursor = unit.pos;
        unit.tilePos.setPosition((short)tileX, (short)tileY);
        // Example: tileX = 3 gives x = 2*halfWidth - halfWidth/4, a quarter cell left of column 2.
        this.cursor.setPosition((short)((tileX - 1) * Maze.halfWidth - Maze.halfWidth / 4), (short)(tileY * Maze.halfHeight - Maze.halfHeight / 2));
        this.clampScroll(this.cursor);
        // targetPos is the tile's corner in pixels, while pos above is moved a quarter cell left
        // and half a cell up.
        this.unit.targetPos.setPosition((short)(tileX * Maze.halfWidth), (short)(tileY * Maze.halfHeight));
        this.unit.moved = false;
        this.unit.dir = 3;
        this.unit.loadSprite(3);
        // Spacing splits the room left after two sprite widths into thirds, and the vertical one
        // is raised by another quarter sprite height. It must come after loadSprite, because it
        // reads the sprite's size.
        this.spacingX = (Maze.cellWidth - this.unit.sprite.getWidth() * 2) / 3;
        this.spacingY = (Maze.cellHeight - this.unit.sprite.getHeight() * 2) / 3 - this.unit.sprite.getHeight() / 4;
        this.unit.pending = 0;
        this.unit.view = this;
        this.unit.setMarked(true);
        this.maxRow = -1;
        this.maxCol = -1;
        this.minCol = this.map.gridHeight;
        this.minRow = this.map.gridWidth;
        this.needsRefresh = true;
    }
    
    /**
     * Draws maze cells into graphics and always returns true. drawMaze runs when no block has been
     * drawn yet or needsRefresh is set. Otherwise only the edge rows or columns on the side the
     * unit moved toward are redrawn, and the bounds grow or shrink to match.
     */
    public boolean animate(final Graphics graphics) {
        if (this.maxCol >= 0 && !this.needsRefresh) {
            int dir = -1;
            // dir follows the cursor: 0 when top grew, 1 when it shrank, 2 when left shrank, 3
            // when left grew. No movement leaves -1, which no case handles.
            if (this.lastTargetX == this.cursor.left) {
                if (this.lastTargetY > this.cursor.top) {
                    dir = 1;
                }
                else if (this.lastTargetY < this.cursor.top) {
                    dir = 0;
                }
            }
            else if (this.lastTargetY == this.cursor.top) {
                if (this.lastTargetX > this.cursor.left) {
                    dir = 2;
                }
                else if (this.lastTargetX < this.cursor.left) {
                    dir = 3;
                }
            }
            else {
                this.stuck = true;
            }
            if (!this.stuck) {
                switch (dir) {
                    case 0: {
                        // Moving down redraws the bottom row and adds the next row if
                        // isNeighborOnScreen says it shows, capped at gridWidth. The top row is
                        // dropped once its corner leaves the screen.
                        for (int col = this.minCol; col <= this.maxCol; ++col) {
                            this.map.drawCell(graphics, col, this.maxRow, true);
                        }
                        if (this.map.isNeighborOnScreen(this, this.maxCol, this.maxRow, dir)) {
                            ++this.maxRow;
                            if (this.maxRow > this.map.gridWidth) {
                                this.maxRow = this.map.gridWidth;
                            }
                            for (int col = this.minCol; col <= this.maxCol; ++col) {
                                this.map.drawCell(graphics, col, this.maxRow, true);
                            }
                        }
                        if (!this.map.isPixelOnScreen(this, this.minCol, this.minRow)) {
                            ++this.minRow;
                            break;
                        }
                        break;
                    }
                    case 1: {
                        // Moving up mirrors case 0 at the top edge, and also redraws the row below
                        // each drawn row with the flag false.
                        for (int col = this.minCol; col <= this.maxCol; ++col) {
                            this.map.drawCell(graphics, col, this.minRow, true);
                            this.map.drawCell(graphics, col, this.minRow + 1, false);
                        }
                        // minRow is checked before the decrement, so it can reach -1. The same
                        // holds for minCol in case 2.
                        if (this.map.isNeighborOnScreen(this, this.minCol, this.minRow, dir) && this.minRow >= 0) {
                            --this.minRow;
                            for (int col = this.minCol; col <= this.maxCol; ++col) {
                                this.map.drawCell(graphics, col, this.minRow, true);
                                this.map.drawCell(graphics, col, this.minRow + 1, false);
                            }
                        }
                        if (!this.map.isPixelOnScreen(this, this.maxCol, this.maxRow)) {
                            --this.maxRow;
                            break;
                        }
                        break;
                    }
                    case 2: {
                        // Moving left does for columns what case 1 does for rows, trimming the
                        // right column once it is off screen.
                        for (int row = this.minRow; row <= this.maxRow; ++row) {
                            this.map.drawCell(graphics, this.minCol, row, true);
                            this.map.drawCell(graphics, this.minCol + 1, row, false);
                        }
                        if (this.map.isNeighborOnScreen(this, this.minCol, this.minRow, dir) && this.minCol >= 0) {
                            --this.minCol;
                            for (int row = this.minRow; row <= this.maxRow; ++row) {
                                this.map.drawCell(graphics, this.minCol, row, true);
                                this.map.drawCell(graphics, this.minCol + 1, row, false);
                            }
                        }
                        if (!this.map.isPixelOnScreen(this, this.maxCol, this.maxRow)) {
                            --this.maxCol;
                            break;
                        }
                        break;
                    }
                    case 3: {
                        // Moving right mirrors case 0 on columns, capped at gridHeight.
                        for (int row = this.minRow; row <= this.maxRow; ++row) {
                            this.map.drawCell(graphics, this.maxCol, row, true);
                        }
                        if (this.map.isNeighborOnScreen(this, this.maxCol, this.maxRow, dir)) {
                            ++this.maxCol;
                            if (this.maxCol > this.map.gridHeight) {
                                this.maxCol = this.map.gridHeight;
                            }
                            for (int row = this.minRow; row <= this.maxRow; ++row) {
                                this.map.drawCell(graphics, this.maxCol, row, true);
                            }
                        }
                        if (!this.map.isPixelOnScreen(this, this.minCol, this.minRow)) {
                            ++this.minCol;
                            break;
                        }
                        break;
                    }
                }
            }
        }
        else {
            this.map.drawMaze(graphics, this);
            this.needsRefresh = false;
            this.needsRefresh = true;
            // The cursor is recorded after a full draw, so the next incremental call measures
            // movement from here.
            this.lastTargetX = this.cursor.left;
            this.lastTargetY = this.cursor.top;
        }
        return true;
    }
    
    /**
     * Returns false without touching the scroll when the unit's update reports false. Otherwise
     * the scroll is clamped to the unit's new position.
     */
    public boolean updateCamera() {
        if (!this.unit.update()) {
            return false;
        }
        this.clampScroll(this.cursor);
        return true;
    }
    
    /**
     * Changes the scroll only when rect, in map pixels, crosses a limit. Past the right or bottom
     * limit the scroll is set outright, and before the left or top margin it is increased. With
     * boxWidth 15 and margin 5 the right limit is 176 - 15 + 5 = 166. So rect.left = 200 gives
     * scrollX = 176 - 15 - 200 + 5 = -34, held no lower than 166 minus the map's pixel width.
     */
    public void clampScroll(final Rect rect) {
        if (rect.left > 176 - this.boxWidth + this.margin) {
            this.scrollX = 176 - this.boxWidth - rect.left + this.margin;
            if (this.scrollX < 176 - this.boxWidth + this.margin - this.map.getPixelWidth()) {
                this.scrollX = 176 - this.boxWidth + this.margin - this.map.getPixelWidth();
            }
        }
        if (rect.left < this.margin) {
            this.scrollX += this.margin - rect.left;
            // The increase stops at margin, so the scroll is never positive beyond it.
            if (this.scrollX > this.margin) {
                this.scrollX = this.margin;
            }
        }
        if (rect.top > 208 - this.boxHeight + this.margin) {
            this.scrollY = 208 - this.boxHeight - rect.top + this.margin;
            if (this.scrollY < 208 - this.boxHeight - this.map.getPixelHeight() + this.margin) {
                this.scrollY = 208 - this.boxHeight - this.map.getPixelHeight() + this.margin;
            }
        }
        if (rect.top < this.margin) {
            this.scrollY += this.margin - rect.top;
            if (this.scrollY > this.margin) {
                this.scrollY = this.margin;
            }
        }
    }
}
