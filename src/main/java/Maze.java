/*
 * Builds a random maze and draws it from cached images. generateMaze carves passages into
 * wallGrid, where each cell's low four bits are walls toward row-1 (1), col-1 (2), row+1 (4) and
 * col+1 (8). It then copies the result into expandedGrid at twice the resolution and marks start
 * and exit cells there. loadSprites must run before drawMaze: it composes one 62-pixel image per
 * nonzero 4-bit junction mask and keeps only cellSprites. drawMaze and drawMinimap read wallGrid,
 * and the visibility checks compare cell pixel positions with a MapView's scroll offsets over a
 * 176×208 area.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Maze {

	public static final byte allWalls = 15;
	public static byte cellHeight;
	public static byte vertWallIndex;
	public static byte[] spriteOrder;
	public static byte horizWallIndex;
	public static byte cellWidth;
	static final byte maskWest = 8;
	/**
	 * Bit 7 of a cell byte; getWallMask strips it with 0x7f, so it never affects the wall tests.
	 */
	static final byte maskVisited = -128;
	static final byte maskNorth = 1;
	public static byte scale;
	static final byte maskFlag = 16;
	static final byte maskPending = 64;
	static final byte maskDirty = 32;
	static final byte maskNone = 0;
	public static byte halfHeight;
	public static byte halfWidth;
	static final byte maskSouth = 4;
	public static byte stepY;
	public static byte stepX;
	public static byte baseHeight;
	public static byte baseWidth;
	public static byte borderInsetY;
	public static byte borderInset;
	public static byte wallHeight;
	public static byte wallWidth;
	static final byte maskEast = 2;
	public static byte spriteHeight;
	public static byte[] tileOrder;

	public static byte spriteSize = 36;

	public int exitRow;
	public int exitCol;

	public boolean generating;
	public int stage;
	public Sprite[] cellSprites;
	
	public byte[][] wallGrid;
	public byte[][] expandedGrid;
	public Sprite[] postSprites;
	public MainCanvas game;
	public Sprite[] tileSprites;
	public Sprite background;
	public byte gridWidth = 0;
	public byte gridHeight = 0;
	public int startRow;
	public int startCol;

	static
	{
		

        spriteHeight=spriteSize;
		baseWidth = 26;
		baseHeight = 26;
		// Cells measure 26 + 36 = 62 pixels each way, so halfWidth and halfHeight are 31; stepX
		// and stepY (5 + 2 = 7) are the minimap pitch per cell.
		cellWidth = (byte)(baseWidth + spriteSize);
		cellHeight = (byte)(baseHeight + spriteHeight);
        scale = 2;
		halfWidth = (byte) (cellWidth / scale);
		halfHeight = (byte) (cellHeight / scale);
		wallWidth = 2;
		wallHeight = 2;
		borderInset = 5;
		borderInsetY = 5;
		stepX = (byte) (borderInset + wallWidth);
		stepY = (byte) (borderInsetY + wallHeight);
        horizWallIndex = 1;
        vertWallIndex = 0;
		// Maps a mask index to a column on the tile sheet: frame s starts at x = tileOrder[s] *
		// 36.
		tileOrder = new byte[]{0,3,14,2,13,12,8,10,7,9,11,4,1,5,6};
		spriteOrder = new byte[]{0,3,14,2,13,12,8,10,7,9,11,4,1,5,6};
	}
	public Maze(MainCanvas g) {
		game = g;
	}

	public void loadSprites() {
		try {
			releaseSprites();

			tileSprites = null;			
			postSprites = null;
			cellSprites = null;
			tileSprites = new Sprite[15];
			postSprites = new Sprite[2];
			cellSprites = new Sprite[15];

			// The tile sheet and the two post images for a level use three consecutive cache keys,
			// each offset by bestLevel*3+1.
			Image tileSheet = game.midlet.loadCachedImage("" + (154 + (game.bestLevel*3+1)));
			
			game.advanceProgress(1);
			for (int s = 0; s < 15; ++s) {
				cellSprites[s]=null;
				tileSprites[s] = Sprite.create(tileSheet, (short) (tileOrder[s] * spriteSize), (short) 0, spriteSize,
						spriteHeight);
			}

			postSprites[vertWallIndex] = Sprite.create(game.midlet.loadCachedImage("" + (155 + (game.bestLevel*3+1))), (short) 0,
					(short) 0, baseWidth, cellHeight);
			game.advanceProgress(1);

			postSprites[horizWallIndex] = Sprite.create(game.midlet.loadCachedImage("" + (156 + (game.bestLevel*3+1))), (short) 0,
					(short) 0, cellWidth, baseHeight);

			// Moves the ground frame 22 pixels along its sheet per level.
			game.groundSprite.bounds.left=(short) ((22*game.bestLevel));
			game.advanceProgress(1);
			for (int mask = 1; mask <=15; ++mask) {
				game.advanceProgress(1);
				Image m = Image.createImage(cellWidth, cellHeight);
				Graphics g = m.getGraphics();
				g.setClip(0, 0, cellWidth, cellHeight);
				// A 3×3 block of 22-pixel ground tiles covers 66 pixels, enough to fill the whole
				// 62-pixel cell image.
				for(int i=0;i<3;++i)for(int j=0;j<3;++j)
				{
					game.groundSprite.drawClipped(g,(i)*22, (j)*22);
				}
				// Centres the tile: 62/2 - 36/2 = 13 on both axes.
				tileSprites[mask - 1].drawClipped(g, cellWidth / 2 - spriteSize / 2, cellHeight / 2
						- spriteHeight / 2);

				// Each bit adds one post clipped to a 13-pixel strip (26/2) along one edge: bit 1
				// the left strip, bit 4 from x 49, bit 2 the top, bit 8 from y 49. Posts sit at 13
				// (31 - 18) on the other axis, and drawClipped intersects these clips.
				if ((mask & maskNorth) != 0) {
					g.setClip(0, 0, baseWidth/2, cellHeight+3);
					postSprites[vertWallIndex].drawClipped(g, 0, cellHeight / 2 - 18);

				}
				if ((mask & maskSouth) != 0) {
					g.setClip(cellWidth / 2 + spriteSize / 2, 0, baseWidth/2, cellHeight+3);

					postSprites[vertWallIndex].drawClipped(g, cellWidth / 2 + spriteSize / 2, cellHeight / 2 - 18);

				}
				if ((mask & maskEast) != 0) {
					g.setClip(0, 0, cellWidth, baseHeight/2);
					postSprites[horizWallIndex].drawClipped(g, cellWidth / 2 - 18, 0);
				
				}
				if ((mask & maskWest) != 0) {
					g.setClip(0, cellHeight / 2 + spriteHeight / 2, cellWidth, baseHeight/2);

					postSprites[horizWallIndex].drawClipped(g, cellWidth / 2 - 18, cellHeight / 2 + spriteHeight / 2);

				}

				// Stored at mask - 1 because mask 0 gets no image; drawMaze draws plain ground for
				// it.
				cellSprites[mask - 1] = Sprite.create(m, (short) 0, (short) 0, cellWidth,
						cellHeight);
				g=null;
				m=null;				
			}
			
			// After the cell images are composed, only cellSprites is kept. Tile and post images
			// go back to midlet.
			for (int s = 0; s < 15; ++s) {
				game.midlet.removeImage(tileSprites[s].getImage());
				tileSprites[s].release();
				tileSprites[s] = null;
			}
			tileSprites = null;
            game.midlet.removeImage(postSprites[0].getImage());
			postSprites[0].release();
            game.midlet.removeImage(postSprites[1].getImage());
            postSprites[1].release();
			postSprites = null;

		} catch (Exception e) {
		}
	}

	/*
	 * Digs a random maze into the cell grid. The walk continues from the
	 * current cell into a random unvisited neighbour; when it gets stuck it
	 * jumps to a randomly chosen visited cell. This method also keeps track
	 * of the starting and ending positions within the maze.
	 */
	public void generateMaze() {
		// The old grids are dropped and collection is requested before the new arrays are
		// allocated.
		wallGrid = null;
		expandedGrid = null;
		System.gc();
		wallGrid = new byte[gridHeight+1][gridWidth+1];
		// Each cell becomes a 2×2 block. The extra 2 makes room for the grid's outer border row
		// and column.
		expandedGrid = new byte[gridHeight * scale + scale][gridWidth * scale + scale];

		for (int i = 0; i <= gridHeight; ++i) {
			for (int j = 0; j <= gridWidth; ++j) {
				// Every cell starts with all four walls plus bit 7: 15 | -128 = -113.
				wallGrid[i][j] = (byte) (allWalls | maskVisited); //-113
			}
		}

		int row = 0, col = 0;
		int nextRow = 0, nextCol = 0;
		int r;
		int dir;
		byte backDir;
		byte lastDir = 1;

		// set number of cells
		int cellCount = gridHeight * gridWidth;
		int visitedCount = 0;
		// Once fewer than an eighth of the cells remain undug, backtracking insists on a cell with
		// an undug neighbour. For example, 80 cells give a limit of 10.
		int backtrackLimit = cellCount / 8;
        int progressScale=40;
		// set pending flag to true
		generating = true;
		exitRow = -1;
		startRow = 0;
		// The walk starts on row 0 at a random column. That cell's row-1 wall is opened here and
		// closed again after generation.
		startCol = col = Math.abs(game.nextRandom()) % gridWidth;
		// first cell: visited, north wall open
		wallGrid[row][col] = (byte) (maskVisited | (allWalls & ~maskNorth)); //-114

		markVisited(row, col);
		--cellCount;
		++visitedCount;
		game.progressStep = 1;
		// nextProgress is the next progress threshold on a 0..40 scale.
		int nextProgress=progressScale*visitedCount/(gridHeight * gridWidth)+game.progressStep;
		game.mapReady=false;
		do {
			int direction = Math.abs(game.nextRandom()) % 4;
			int tries = 3;
			boolean canDig;
			do {
				// Rotates lastDir inside the 4-bit ring, wrapping past bit 8 with >>4. For
				// example, lastDir 4 and direction 3 give 32, then 2. lastDir is the back wall of
				// the last step, so direction 0 points at the previous cell, which is open and
				// fails.
				dir = lastDir << direction;
				backDir = (byte) dir;

				if (dir > allWalls) {
					dir >>= 4;
				}
				
				// Each case picks the neighbour and sets backDir to the neighbour's wall that
				// faces back toward the current cell.
				switch (dir) {
				case 1:
					backDir = maskSouth;
					nextRow = row - 1;
					nextCol = col;
					break;
				case 2:
					backDir = maskWest;
					nextRow = row;
					nextCol = col - 1;
					break;
				case 4:
					backDir = maskNorth;
					nextRow = row + 1;
					nextCol = col;
					// The first time the walk tries to leave past the last row, the current cell
					// becomes the exit and its row+1 wall is removed. Only one exit is ever
					// recorded.
					if (!isCellInside(nextRow, nextCol) && exitRow < 0) {
						exitRow = row;
						exitCol = col;
						wallGrid[row][col] &= ~maskSouth;
					}
					break;
				case 8:
					backDir = maskEast;
					nextRow = row;
					nextCol = col + 1;
					break;
				}

				// A neighbour can be dug only if it is inside and still has all four walls.
				canDig = isCellInside(nextRow, nextCol) && !isOpenCell(nextRow, nextCol);
				
				--tries;
				// A failed try moves to the next rotation, wrapping to 1 rather than 0, for at
				// most three tries.
				if (!canDig && ++direction > 3) direction = 1;
				
			} while (!canDig && tries > 0&&generating);
			if (!canDig) {
				boolean finished = true;
				while (true) {
					// The item-th open cell in row-major order becomes current. If no cell
					// matches, row and col keep their previous values.
					int item = Math.abs(game.nextRandom()) % visitedCount;
					r = 0;
					for(int x=0;x<gridHeight;++x)for(int y=0;y<gridWidth;++y){
						
						if (isOpenCell(x, y)&&r++==item){row =x;col =y;}
						
					}
					// Progress is reported only here, during backtracking. Each time the 0..40
					// checkpoint reaches nextProgress, progressStep is added.
					int checkPoint=visitedCount*progressScale/(gridHeight * gridWidth);
					if(checkPoint>=nextProgress)
					{
						nextProgress=checkPoint+game.progressStep;
						game.advanceProgress(game.progressStep);
					}
					// While many cells remain, finished stays true and the first pick is accepted.
					// Below the limit, picks repeat until a chosen cell has a neighbour with all
					// four walls, or generating is cleared.
					if (cellCount < backtrackLimit){
					finished=false;
					for (int i1 = 0; i1 < 4; ++i1) {
						int cx = row;
						int cy = col;
						switch (i1) {
						case 0:
							--cx;
							break;
						case 1:
							++cx;
							break;
						case 2:
							--cy;
							break;
						case 3:
							++cy;
							break;
						}
						
						if (isCellInside(cx, cy) && getWallMask(cx, cy) == allWalls) {

							finished=true;
						} 
					}
					}
					if(finished||!generating)
					{
						break;
					}
				}
			} else {

				// Opens the wall on both sides. For example, dir 8 moves to col+1 and clears bit 2
				// on that neighbour.
				wallGrid[row][col] &= ~dir;
				wallGrid[nextRow][nextCol] &= ~backDir;

				markVisited(row, col);
				markVisited(nextRow, nextCol);
				row = nextRow;
				col = nextCol;
				lastDir = backDir;
				--cellCount;
				++visitedCount;
			}
		} while (cellCount > 0&&generating);

		generating = false;

		// Closes the start cell's row-1 wall again.
		wallGrid[startRow][startCol] |= maskNorth;

		// Converts to expandedGrid coordinates, and any column above 2 moves back one. For
		// example, startCol 3 becomes 6, then 5.
		startRow *= scale;
		startCol *= scale;
		if (startCol > 2)
			startCol--;

		exitRow *= scale;
		exitCol *= scale;
		if (exitCol > 2){
			
			exitCol--;
		}

		// Moves the exit to the lower sub-row of its block. If no exit was recorded, -1 becomes -2
		// and then -1, so the guarded writes below skip it.
		exitRow++;
		
		// Each sub-cell keeps the two walls on its outer sides. For example, mask 15 becomes 3
		// top-left, 6 bottom-left, 9 top-right and 12 bottom-right, and bit 7 is dropped.
		for (int i = 0; i <= gridHeight; i++) {
			int x = i * scale;

			for (int j = 0; j <=  gridWidth; j++) {
				int y = j * scale;
				
				expandedGrid[x][y] = (byte) ((wallGrid[i][j] & 1) | (wallGrid[i][j] & 2));
				expandedGrid[x + 1][y] = (byte) ((wallGrid[i][j] & 4) | (wallGrid[i][j] & 2));
				expandedGrid[x][y + 1] = (byte) ((wallGrid[i][j] & 1) | (wallGrid[i][j] & 8));
				expandedGrid[x + 1][y + 1] = (byte) ((wallGrid[i][j] & 4) | (wallGrid[i][j] & 8));

			}

		}


// Scans the start row from one past startCol, wrapping around, for a sub-cell with walls 1 and 2
// or walls 1 and 8. Since + binds tighter than &, "&1 + 2" tests & 3. If nothing matches, startCol
// is kept.
for(int i=1;i<=gridWidth*scale;++i)
{
	r= (i+startCol)%(gridWidth*scale);
	
	if(isExpandedInside(startRow, r)&&((expandedGrid[startRow ][r]&1 + 2)==(1+2)||(expandedGrid[startRow][r]&(1 + 8))==(1+8)))
	{
		
		startCol=r;
	break;
	
	}	
}


for(int i=1;i<=gridWidth*scale;++i)
{
	r= (i+exitCol)%(gridWidth*scale);
	// Here "&2 + 4" is & 6 and "&4 + 8" is & 12, so the test looks for walls 2 and 4 or walls 4
	// and 8.
	if(isExpandedInside(exitRow, r)&&((expandedGrid[exitRow ][r]&2 + 4)==(2+4)||(expandedGrid[exitRow][r]&4 + 8)==(4+8)))
	{
		exitCol=r;
	break;
	}	
}


		if (!isExpandedInside(exitRow, exitCol)) {
			exitCol = 0;
		}

		if (!isExpandedInside(startRow, startCol)) {
			startCol = 0;
		}
		
		
		// Puts walls on the start's horizontal neighbours on the sides facing it: 8 on the left
		// neighbour and 2 on the right.
		if (isExpandedInside(startRow, startCol - 1))
			expandedGrid[startRow][startCol - 1] |= 8;

		if (isExpandedInside(startRow, startCol + 1))
			expandedGrid[startRow][startCol + 1] |= 2;

		// Before the level's last stage, the exit is walled on three sides plus bit 64. On the
		// last stage it gets only 4 | 64.
		if(stage < game.dataTable.mapLayers[game.bestLevel][0]-1)
		{
			if (isExpandedInside(exitRow, exitCol - 1))
			expandedGrid[exitRow][exitCol - 1] |= 8;

			if (isExpandedInside(exitRow, exitCol + 1))
			expandedGrid[exitRow][exitCol + 1] |= 2;		
			
			if (isExpandedInside(exitRow, exitCol))
			expandedGrid[exitRow][exitCol] = 2 | 4 | 8 | 64;							
		}
				
		else{
		if (isExpandedInside(exitRow, exitCol))
		expandedGrid[exitRow][exitCol] = 4 | 64;		
		}

		// The start keeps only its row+1 side open, plus bit 64.
		if (isExpandedInside(startRow, startCol))
			expandedGrid[startRow][startCol] = 1 | 2 | 8 | 64;

		
		
		game.showMessage("地图读入成功!",false);
		// mapReady was cleared before the walk, so it is true only once expansion and markers are
		// done.
		game.mapReady=true;
	}

	/**
	 * Drops every sprite reference without removing images from the midlet cache. A
	 * RuntimeException ends the release early.
	 */
	public void releaseSprites() {
		try	
		{
		if (background != null)		
		{ 
			background.release(); 
		}

		background=null;
		
		for(int i=0;i<15&&tileSprites!=null;++i)
		{
			if (tileSprites[i] != null) tileSprites[i].release();
			tileSprites[i] = null;
		}

		tileSprites = null;
	
		if(postSprites!=null){
			if (postSprites[vertWallIndex] != null) postSprites[vertWallIndex].release();
			postSprites[vertWallIndex] = null;

			if (postSprites[horizWallIndex] != null) postSprites[horizWallIndex].release();
			postSprites[horizWallIndex] = null;
		}		
		postSprites=null;
		
			
		for(int i=1;i<=15&&cellSprites!=null;++i)
		{			
			if (cellSprites[i - 1] != null) cellSprites[i - 1].release();
				cellSprites[i - 1] = null;
		}
		
		cellSprites = null;
		}
		catch(RuntimeException e)
		{}
		

	}

	/*
	 * Marks the given cell as visited.
	 * 
	 * return The new mask of the cell.
	 */
	protected int markVisited(int row,int col) {
		
			// The result is sign-extended, so mask 14 returns -114.
			wallGrid[row][col] |= maskVisited;
			
		return wallGrid[row][col];
	}

	/**
	 * Draws ground, then posts, then drawCellWalls, indexing wallGrid[col][row] at pixel (col*62,
	 * row*62). It returns false outside isWithinGrid.
	 */
	public boolean drawCell(Graphics g, int col, int row,boolean paintGround) {
		if (!isWithinGrid(col, row)) {
			return false;
		}
			
		int x = col * cellWidth;
		int y = row * cellHeight;
		byte noNorth = maskNone;
		byte noSouth = maskNone;
		byte noEast = maskNone;
		byte noWest = maskNone;
		if (row == 0 || (wallGrid[col][row] & maskNorth) != 0)
			noNorth |= maskNorth;

		if (row == gridWidth || (wallGrid[col][row] & maskSouth) != 0)
			noSouth |= maskSouth;

		if (col == 0 || (wallGrid[col][row] & maskEast) != 0)
			noEast |= maskEast;

		if (col == gridHeight || (wallGrid[col][row] & maskWest) != 0)
			noWest |= maskWest;

		if (paintGround&&col<gridHeight&&row<gridWidth) {
			
			
			game.groundSprite.drawClipped(g, x, y);
			
		}

		// A bit-2 wall draws the vertical post 18 pixels right of and above the corner.
		if (col < gridHeight && (wallGrid[col][row] & maskEast) != 0)
			postSprites[vertWallIndex].drawClipped(g, col*cellWidth+spriteSize/2,(row)*cellHeight -spriteHeight/2);
		if (row < gridWidth && (wallGrid[col][row] & maskNorth) != 0){
			postSprites[horizWallIndex].drawClipped(g, col*cellWidth-spriteSize/2,(row)*cellHeight +spriteHeight/2);
			}
		
		return drawCellWalls(g, col, row);

	}

	/**
	 * Treats each grid point as a corner, including the extra last row and column, and picks a
	 * junction image from the walls of the cells that meet there.
	 */
	public void drawMaze(Graphics g,MapView view) {
		
			
		for (byte col = 0; col <= gridHeight; ++col) {
			for (byte row = 0; row <= gridWidth; ++row) {
				if (isOnScreen(view,col, row)) {
					// Arms of the junction: 2 above (bit 1 of [col][row-1]), 8 below (bit 1 of
					// [col][row]), 1 left (bit 2 of [col-1][row]) and 4 right (bit 2 of
					// [col][row]). Grid edges clear the arm. For example, only bit 1 of [col][row]
					// gives 8, which draws cellSprites[7].
					int noWall = 15;
					if (row == 0 || (wallGrid[col][row - 1] & 1) == 0)
						noWall &= ~2;

					if (row == gridWidth || (wallGrid[col][row] & 1) == 0)
						noWall &= ~8;

					if (col == 0 || (wallGrid[col - 1][row] & 2) == 0)
						noWall &= ~1;

					if (col == gridHeight || (wallGrid[col][row] & 2) == 0)
						noWall &= ~4;
					
					{

						// Shifted half a cell up and left so the image centres on the corner
						// point.
						int x = col * cellWidth-cellWidth/2;
						int y = row * cellHeight-cellHeight/2;

						if (noWall > 0) {
							cellSprites[noWall-1].drawClipped(g, x, y);
						} else
							game.groundSprite.drawClipped(g, x ,y );

					}
				}					
				
			}
		}
	}
	
	
	
	public void drawMinimap(Graphics g)
	{
		
		// Saves translation and clip, then draws from the screen origin with a 3-pixel margin.
		int ox = g.getTranslateX();
		int oy = g.getTranslateY();
		int cx=g.getClipX();
		int cy=g.getClipY();
		int ww = g.getClipWidth();
		int wh = g.getClipHeight();
		
	
		
		  g.translate(-ox, -oy); 
		  g.translate(3,3);
		 
		for (int i = 0; i <= gridHeight; i++) {
			
			for (int j = 0; j <= gridWidth; j++) {
					{
						g.setColor(255, 255, 255);
						
					}
				
				// Bit 2 draws a horizontal bar 7 pixels long, and bit 1 draws a vertical bar 7 + 2
				// pixels long.
				if (i < gridHeight && (wallGrid[i][j] & maskEast) != 0)
				{
					int _x=i*stepX - wallWidth / 2;
					int _y=j*stepY - wallHeight / 2;
					g.setClip(_x,_y, stepX, wallHeight);
					g.fillRect(_x,_y, stepX, wallHeight);					
				}

				if (j < gridWidth && (wallGrid[i][j] & maskNorth) != 0)
				{
					int _x=i*stepX - wallWidth / 2;
					int _y=j*stepY - wallHeight / 2;

					g.setClip(_x,_y, wallWidth, stepY + wallHeight);
					g.fillRect(_x,_y, wallWidth, stepY +wallHeight);					
				}
			}
		}
		g.setClip(0, 0, 176, 208);
		g.setColor(255, 0, 0);
	// Ratios of maze pixels to minimap pixels. For example, gridHeight 10 gives (620-31)/(70-1) =
	// 8, so the player's x is divided by 8.
	int m=	
		(gridHeight*cellWidth-cellWidth/2)/(gridHeight*stepX - wallWidth / 2);
		int n=(gridWidth*cellHeight-cellHeight/2)/
		(gridWidth*stepY - wallHeight / 2);
		g.fillRect((game.player.pos.left)/m, (game.player.pos.top)/n, 2, 2);			

		// The translation is (3,3) at this point, so adding ox-3 and oy-3 restores the original.
		g.translate(ox - 3, oy - 3);
		g.setClip(cx, cy, ww, wh);
	}
	
	public boolean drawCellWalls(Graphics g, int col, int row) {
		if (!isWithinGrid(col, row)) {
			return false;
		}
		int noWall = 15;
		// Uses the same junction mask as drawMaze, but draws a 36-pixel tile centred on the
		// corner.
		if (row == 0 || (wallGrid[col][row - 1] & 1) == 0)
			noWall &= ~2;

		if (row == gridWidth || (wallGrid[col][row] & 1) == 0)
			noWall &= ~8;

		if (col == 0 || (wallGrid[col - 1][row] & 2) == 0)
			noWall &= ~1;

		if (col == gridHeight || (wallGrid[col][row] & 2) == 0)
			noWall &= ~4;

		if (noWall > 0)
			tileSprites[noWall - 1].drawClipped(g, col * cellHeight-spriteHeight/2, row * cellWidth-spriteSize/2);

		return true;

	}

	public int getPixelHeight() {
		return gridWidth * cellHeight;
	}

	public int getPixelWidth() {
		return gridHeight * cellWidth;
	}

	/*
	 * Checks if the selected cell is within the maze.
	 * 
	 * x The first index of the requested cell in cell coordinates.
	 * y The second index of the requested cell in cell coordinates.
	 * 
	 * return <code>true</code> if the requested cell is within the maze.
	 * <code>false</code> otherwise.
	 */
	public boolean isCellInside(int x, int y) {
		// The first index is bounded by gridWidth and the second by gridHeight, both exclusive.
		return ((x) >= 0 && (x) < gridWidth && (y) >= 0 && (y) < gridHeight);
	}

	public boolean isExpandedInside(int x, int y) {
		// Inclusive bounds, which admit the expanded border row and column.
		return ((x) >= 0 && (x) <= gridWidth * scale && (y) >= 0 && (y) <= gridHeight * scale);
	}

	public boolean isWithinGrid(int x, int y) {
		// Inclusive, so the extra row and column of corner points count as inside.
		return (x) >= 0 && (x) <= gridWidth && (y) >= 0 && (y) <= gridHeight;
	}

	/*
	 * Checks that the requested cell is within the maze and that at least one
	 * of its walls has been removed.
	 * 
	 * x The first index of the requested cell in cell coordinates.
	 * y The second index of the requested cell in cell coordinates.
	 */
	public boolean isOpenCell(int x, int y) {
		return isCellInside(x, y) && getWallMask(x, y) != allWalls;
	}

	public boolean isOnScreen(MapView view,int col, int row) {

		int spacX=176;
		int spacY=208;
		int x = col * cellWidth-cellWidth/2;
		final int y = row * cellHeight-cellHeight/2;

		// The visible area runs from -scrollX to -scrollX+176. For example, with scrollX -100, col
		// 2 gives x = 93; 93+62 ≥ 100 and 93-18 ≤ 276, so it is visible.
		if (x + cellWidth >= -view.scrollX && y + cellHeight >= -view.scrollY && x-spriteSize/2<= -view.scrollX + spacX && y-spriteHeight/2 <= -view.scrollY + spacY) {
			return true;
		}
		return false;
	}

	public boolean isNeighborOnScreen(MapView view,int col, int row,int d) {
		// Offsets the cell by row d of Unit.DIRECTIONS.
		return isPixelOnScreen(view, col + Unit.DIRECTIONS[d][0], row + Unit.DIRECTIONS[d][1]);		
	}

	public boolean isPixelOnScreen(MapView view,int col, int row) 
	{
		
		int spacX=176;
		int spacY=208;
		int x = col * cellWidth;
		// Same test as isOnScreen, but without the half-cell shift.
		int y = row * cellHeight;

		if (x + cellWidth >= -view.scrollX && y + cellHeight >= -view.scrollY && x-spriteSize/2<= -view.scrollX + spacX && y-spriteHeight/2 <= -view.scrollY + spacY) {
			return true;
		}
		return false;
	}

	public byte getWallMask(int row,int col) {
		// Strips bit 7, so -113 reads as 15.
		return (byte) (wallGrid[row][col] & 0x7f);
	}

}
