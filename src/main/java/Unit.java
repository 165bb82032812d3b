/*
 * Drives one unit on the maze: its cell in game.level.expandedGrid, its pixel position easing
 * toward targetPos, its hit points and a small attack and hit state machine. decide picks a random
 * free exit for a waiting unit and otherwise falls through to update, which moves the unit, reacts
 * to its flags, advances attacks and applies hits. Attacks go through the shared game.markerSlots
 * table: placeMarker writes an entry for the cell ahead, and units on another layer consume it in
 * update. Cells carry bit 0x10 while a unit marks them and 0x20 while they hold a bonus; the paint
 * methods draw everything through the shared game.cursor.
 */
import javax.microedition.lcdui.Graphics;

public class Unit {
  /**
   * Values of pending: tryMove sets POS (0) while pos travels to targetPos, update sets
   * READY_TO_MOVE (2) on arrival, and 1 marks a unit waiting for its next step.
   */
  public static final byte        POS             = (byte)0x00;
  public static final byte        READY_TO_MOVE   = (byte)0x02;
  public static final byte        READY_TO_TONG   = (byte)0x03;
  /**
   * update's busy switch reads action as plain numbers: 1 turns the unit to actionDir and starts a
   * windup, 3 counts the windup, 4 plays the strike and 7 is the pause between strikes, while the
   * hit check sets 5.
   */
  public static final byte        ACTION_ALERT    = 0x01;
  public static final byte        ACTION_PATROL   = 0x02;
  public static final byte        ACTION_HIT      = 0x05;
  public static final byte        ACTION_FLEE     = 0x04;
  public static final byte        ACTION_CAST     = 0x03;
  public static final byte        ACTION_DIE      = 0x06;
  public static final byte        STATE_REST      = 0x00;
  public static final byte        STATE_IDLE      = 0x07;
  public static final byte        STATE_WALK      = 0x01;

  /**
   * Bits tested in flags: entries 0 to 3 request a step in the matching direction and entry 4
   * requests an action, either a bonus pickup or an attack. Entry 5 is 0x11, so it covers entries
   * 0 and 4 at once.
   */
  public static final short []    FLAG_BITS       = { 0x01, 0x02, 0x04, 0x08, 0x10, 0x11 };
  public static final byte        SIDE_P          = (byte)0x01;
  public static final byte        SIDE_G          = (byte)0x02;

  public static final byte        TILE_EMPTY      = (byte) 0;
  public static final byte        TILE_WALL       = (byte) 0;
  public static final byte        TILE_DOOR       = (byte) 1;

  /**
   * Wall bit for each direction index in the low nibble of an expandedGrid cell: 0x08 blocks +y,
   * 0x02 blocks -y, 0x01 blocks -x and 0x04 blocks +x.
   */
  public static final byte []     WALL_BITS       = new byte [] { 0x08, 0x02, 0x01, 0x04 };

  /**
   * Cell step per direction index as {dx, dy}: 0 is +y, 1 is -y, 2 is -x and 3 is +x. OPPOSITE_DIR
   * pairs 0 with 1 and 2 with 3.
   */
  public static final byte [][]   DIRECTIONS      = new byte [][] { { 0,  1 }, { 0, -1 }, {-1,  0 }, { 1,  0 } };

  public static final byte        DIR_COUNT       = 2;

  public static final byte []     OPPOSITE_DIR    = new byte [] { 1, 0, 3, 2 };

  /**
   * Used by update to creep one pixel toward targetPos.
   */
  public static final byte signum(int value) {
    if ( value < 0 ) return -1;
    if ( value > 0 ) return 1;
    return 0;
  }
  /**
   * Rectangles {x, y, width, height} with inclusive edges. update tests them when game.level is
   * null and the unit arrives moving in direction 1; y is offset by 25 minus the sprite height,
   * and the index of the first match becomes room.
   */
  public static final short [][] BOUNDS     = new short [][] {
    {  95,  27,  23, 11  },
    { 211,  27,  23, 11  },
    { 318,  27,  37, 11  },
    {  40,  40,  23, 20  }
  };

  /**
   * Walkable rectangles {x, y, width, height} for steer, with inclusive edges and y measured from
   * the offset steer computes. zone caches the index of the rectangle the unit is in.
   */
  public static final short [][] ZONES      = new short [][] {
    {   0,  57,  400,  28 },
    {  75,  36,   95,  22 },
    { 125,  27,   25,  10 },
    {   0,  31,   13,  26 },
    { 166,  50,  234,   8 },
    { 211,  37,  188,  14 },
    { 241,  30,   12,   8 },
    {   0,  31,   13,  26 },
    {  25,  84,   60,   7 },
    {  47,  90,   38,   6 },
    { 117,  84,   52,  15 },
    { 160,  84,   68,   7 },
    { 196,  90,   33,   9 },
    { 267,  84,   25,  15 },
    { 327,  84,   19,  15 },
    { 346,  84,   53,   8 },
    { 376,  91,   23,   8 }
  };

  /**
   * setSlots writes at most the first four entries here and in slotCodes.
   */
  public int []            slotValues = new int[ 5 ];
  public ItemList         sprite;
  public ItemList         button;
  public int                zone;
  public int                room;
  public boolean              missed;
  public byte             freeDirCount;
  /**
   * computeExits writes entries 0 to 3: the direction index itself when that exit is free, and -1
   * when it is walled, off the grid or occupied.
   */
  public byte []          dirOptions;
  public boolean                  moved;
  public Unit                master;
  public Unit            opponent;
  /**
   * pos is in pixels and eases toward targetPos, while tilePos is the expandedGrid cell; one cell
   * spans Maze.halfWidth by Maze.halfHeight pixels.
   */
  public Rect               pos;
  public short          attackDamage;
  /** Hit points that hitPoints moves towards */
  public short          targetHitPoints;
  public Rect               targetPos;
  public byte           hitFrames;
  /**
   * Direction of the current attack. During a hit it holds the attacker's direction, copied from
   * the marker.
   */
  public byte               actionDir;
  public byte          action;
  public byte           frame;
  public byte           frameTotal;
  /**
   * Layer 2, set by spawn, makes isActive false; resetSideSprites sets 0 for side 'p' and 1 for
   * 'g'. A marker hits only units whose layer differs from the marker's entry 6.
   */
  public byte           layer;
  public char          side;
  public byte           state;
  public boolean               busy;
  public boolean               checked;
  public int                 flags;
  public byte            variant;
  public MainCanvas      game;
  public byte               dir;
  public byte        pending;
  public Rect               tilePos;
  /**
   * savedDir, savedState and savedBusy hold what the unit was doing before a hit, so update can
   * resume it once the hit animation ends.
   */
  public byte           savedDir;
  public byte           savedState;
  public boolean               savedBusy;
  public char []           slotCodes = new char[ 5 ];
  public byte           index;
  public short          attacks;
  public short          armor;
  public MapView          view;
  public short          hitPoints;
  /** Speed of play */
  public short              speed;
  public long         w_attack;
  public int      offsetX, offsetY;
  /**
   * Scratch for chooseDirection, holding up to four free directions.
   */
  byte [] candidates;

  /**
   * room and zone start at -1; steer searches ZONES afresh while zone is negative.
   */
  public Unit( MainCanvas game_ ) {
    pos        = new Rect();
    targetPos  = new Rect();
    tilePos    = new Rect();
    dirOptions = new byte   [ 5 ];
    button     = null;
    candidates = new byte [ 4 ];
    room = -1;
    zone = -1;
    checked = false;
    game    = game_;
    variant  = 0;
    speed      = 8;
    index      = 0;
  }
  /**
   * Rebuilds button as four empty entries, sets the side and its layer (any other side keeps its
   * layer), then reloads sprite for dir. If anything throws, the sprite is still reloaded so paint
   * has something to draw.
   */
  public void resetSideSprites( char side_ ) {
    try {
      if ( button != null ) button.clear();
      button = null;
      button = new ItemList( ( byte ) 1 );
      for ( int i = 0; i < 4; i++ ) button.add( null );
      side = side_;
      if ( side == 'g' ) layer = 1; else if ( side == 'p' ) layer = 0;
      sprite = null; loadSprite( dir );
    } catch ( Exception e ) {
      sprite = null; loadSprite( dir );
    }
  }
  /**
   * Gives the unit fresh four-slot sprite and button lists without touching layer; spawn calls
   * this before it sets layer 2.
   */
  public void setSideSprites( char side_ ) {
    side = side_;
    if ( sprite != null ) sprite.clear(); sprite = null;
    sprite = new ItemList( (byte)0 );
    for ( int i = 0; i < 4; i++ ) { sprite.add( null ); }
    if ( button != null ) button.clear(); button = null;
    button = new ItemList( (byte)1 );
    for ( int i = 0; i < 4; i++ ) { button.add( null ); }
  }
  /**
   * Takes sprite from game.spriteGrid: row 0 for side 'p' and row 1 for any other side, column d,
   * or d + 4 while busy. Direction 3 is drawn flipped horizontally and the others get their
   * transform cleared, so a shared sprite never keeps an old flip. Only active units with a view
   * get their draw offsets recomputed here.
   */
  public void loadSprite( int d ) {
    if ( !busy ) sprite = game.spriteGrid[ side == 'p' ? 0 : 1 ][ d ]; else sprite = game.spriteGrid[ side == 'p' ? 0 : 1 ][ d + 4 ];
    if( d == 0x3 ) {
      sprite.setTransform(Sprite.FLIP_HORIZONTAL);
    } else {
      sprite.setTransform(0);
    }
    if ( isActive() ) {
      if( view != null ) {
        // Example: a 9-pixel-wide sprite in a 24-pixel cell gives (24 - 18) / 3 = 2 before the view
        // shift.
        offsetX  = ( Maze.cellWidth - sprite.getWidth()*2 ) / 3;
        offsetY  = ( Maze.cellHeight - sprite.getHeight()*2 ) / 3 - sprite.getHeight() / 4;
        offsetX -= view.spacingX;
        offsetY -= view.spacingY;
      }
    }
  }
  /** Whether the other unit stands on the cell in front of this one with no wall between. */
  public boolean isFacing( Unit other ) {
    int x = tilePos.left + DIRECTIONS[ actionDir ][ 0 ];
    int y = tilePos.top  + DIRECTIONS[ actionDir ][ 1 ];
    // A wall on this unit's own cell in actionDir ends the test before the neighbour is compared.
    if ( ( game.level.expandedGrid[ tilePos.left ][ tilePos.top ] & WALL_BITS[ actionDir ] ) != 0 ) return false;
    if ( x == other.tilePos.left && y == other.tilePos.top ) return true;
    return false;
  }
  /**
   * Active units clear nothing, while inactive ones clear and drop both lists. Either way sprite
   * is dropped, so paint reloads it through loadSprite on the next draw.
   */
  public void releaseSprites() {
    if ( !isActive() ) {
      if ( button != null ) {
        button.clear();
        button = null;
      }
      if ( sprite != null ) {
        sprite.clear();
        sprite = null;
      }
    }
    sprite = null;
  }
  /**
   * isBlockedAt and tryStepTo read bit 0x10, so a unit must clear it before leaving a cell and set
   * it on the new one.
   */
  public void setMarked( boolean yes ) {
      if (yes)  game.level.expandedGrid[ tilePos.left ][ tilePos.top ] |=  0x10;
      else      game.level.expandedGrid[ tilePos.left ][ tilePos.top ] &= ~0x10;
  }
  /**
   * Coordinates outside the grid do not count as blocked here. Inactive units also treat bonus
   * cells as blocked, so only active units walk onto them.
   */
  public boolean isBlockedAt( int x, int y ) {
    if ( game.level.isExpandedInside( x, y ) && ( game.level.expandedGrid[ x ][ y ] & 0x10 ) != 0 ) return true;
    if ( !isActive() && hasBonusAt( x, y ) ) return true;
    return false;
  }
  public boolean hasBonusAt( int x, int y ) {
    if ( game.level.isExpandedInside( x, y ) && ( game.level.expandedGrid[ x ][ y ] & 0x20 ) != 0 ) return true;
    return false;
  }
  /**
   * If the player stands on (x, y), this unit locks onto it as opponent, turns dir and actionDir
   * toward it and becomes busy with action 1, which update turns into an attack windup. Otherwise
   * it only clears opponent and returns false.
   */
  public boolean bindToPlayer( int x, int y, int direction ) {
    if ( game.player.tilePos.left == x && game.player.tilePos.top == y ) {
      opponent = game.player;
      busy = true;
      dir = actionDir = ( byte ) direction;
      action    = STATE_WALK;
      sprite.setCurrent( 0 );
      return true;
    }
    opponent = null;
    return false;
  }
  /**
   * Writes an attack marker for the cell ahead into a free game.markerSlots entry. An inactive
   * unit first refuses if a live marker (entry 5 non-zero) already covers that cell. It returns
   * true only when a slot was filled; an off-grid or walled target, no free slot or any exception
   * gives false.
   */
  public boolean placeMarker() {
    boolean placed = false;
    try {
      if ( !isActive() ) {
        int x = tilePos.left + DIRECTIONS[ actionDir ][ 0 ];
        int y = tilePos.top  + DIRECTIONS[ actionDir ][ 1 ];
        for ( int i = 0; i < 10; i++ ) {
          short[ ] slot = ( short [ ] ) game.markerSlots[ i ];
          if ( slot[ 5 ] != 0 && slot[ 0 ] == x && slot[ 1 ] == y ) return false;
        }
      }
      int x = tilePos.left + DIRECTIONS[ actionDir ][ 0 ];
      int y = tilePos.top  + DIRECTIONS[ actionDir ][ 1 ];
      // isPassable checks the target cell's wall on the side facing back toward this unit.
      if ( game.level.isExpandedInside( x, y ) && isPassable( x, y ) ) {
        short [ ] arr;
        if ( ( arr = game.allocMarkerSlot() ) != null ) {
          // Slot layout read by update: 0 and 1 hold the cell, 2 the attack value, 3 the
          // direction, 5 the label length and live flag, 6 the placer's layer and 7 the attack
          // frame count. Example: a 4-frame sprite gives entry 5 the value 6, so the victim's hit
          // label lasts 6 ticks.
          arr[ 0 ] = ( short ) x;
          arr[ 1 ] = ( short ) y;
          arr[ 2 ] = attacks;
          arr[ 3 ] = actionDir;
          arr[ 4 ] = 0;
          arr[ 5 ] = ( short ) ( sprite.size() + 2 );
          arr[ 6 ] = layer;
          arr[ 7 ] = ( short ) game.attackFrames;
          arr[ 8 ] = 0;
          return true;
        }
      }
    } catch ( Exception e ) {
    }
    return placed;
  }
  /** Picks a random direction among the free ones. */
  public void chooseDirection() {
    // Example: options {-1, 1, -1, 3} give candidates [1, 3] and nc 2, and a random 7 picks 7 % 2
    // = 1, so dir becomes 3. With no free option dir takes whatever candidates[0] last held, so
    // decide checks freeDirCount first.
    byte nc = 0;
    for ( int i = 0; i < 4; i++ ) if ( dirOptions[ i ] >= 0 ) candidates[ nc++ ] = dirOptions[ i ];
    if ( nc > 0 ) nc = ( byte ) ( Math.abs( game.nextRandom() ) % nc );
    dir = candidates[ nc ];
  }
  /**
   * Refuses a cell that is marked or holds a bonus, and for inactive units also one with bit 0x40;
   * otherwise the answer is isPassable. The result is stored in moved as well as returned.
   */
  public boolean tryStepTo( int type, int x, int y ) {
    byte tile = game.level.expandedGrid[ x ][ y ];

    if ( ( tile & 0x30 ) != 0 || ( !isActive() && ( tile & 0x40 ) != 0 ) ) return ( moved = false );
    return ( moved = isPassable( x, y ) );
  }
  /**
   * Moving in direction d checks the target's WALL_BITS[OPPOSITE_DIR[d]], so dir 1 checks 0x8 and
   * dir 3 checks 0x1. Any other dir gives false.
   */
  public boolean isPassable( int x, int y ) {
    byte tile = game.level.expandedGrid[ x ][ y ];

    if ( dir == 1 && ( tile & 0x8 ) == 0 ) return true;
    if ( dir == 0 && ( tile & 0x2 ) == 0 ) return true;
    if ( dir == 2 && ( tile & 0x4 ) == 0 ) return true;
    if ( dir == 3 && ( tile & 0x1 ) == 0 ) return true;
    return false;
  }
  /**
   * Places game.cursor at (x, y) plus the unit's draw offset and draws sprite, reloading it first
   * if it was dropped. A dead unit also gets the paintFrame overlay. Exceptions are caught here,
   * so the caller goes on drawing.
   */
  public void paint( Graphics g, int x, int y ) {
    try {
      game.cursor.setPosition( ( short ) ( x + offsetX ), ( short ) ( y + offsetY ) );
      if ( sprite == null || sprite.size() == 0 ) loadSprite( dir );
      if ( hitPoints <= 0 ) {
        sprite.draw( g, game.cursor );
        paintFrame( g, sprite );
        return;
      }
      if ( busy ) {
        switch ( action ) {
          case 1:
          case 3:
          case 6:
          case 7:
            sprite.draw( g, game.cursor );
            return;
          // Strike: a layer 0 unit lunges along actionDir, 4 pixels sideways or 8 vertically, plus
          // the 3 pixels added below, so 7 or 11 in all.
          case 4:
            if ( layer == 0 ) {
              if ( actionDir != 1 && actionDir != 0 ) {
                game.cursor.left += DIRECTIONS[ actionDir ][ 0 ] * 4;
                game.cursor.top  += DIRECTIONS[ actionDir ][ 1 ] * 4;
              } else {
                game.cursor.left += DIRECTIONS[ actionDir ][ 0 ] * 8;
                game.cursor.top  += DIRECTIONS[ actionDir ][ 1 ] * 8;
              }
            }
            break;
          // Being hit: actionDir is the attacker's direction, so the shift below pushes a layer 0
          // sprite 3 pixels away from the attacker before the label is drawn.
          case 5:
            break;
          default:
            sprite.draw( g, game.cursor );
            return;
        }
        if ( layer == 0 ) {
          game.cursor.left += DIRECTIONS[ actionDir ][ 0 ] * 3;
          game.cursor.top  += DIRECTIONS[ actionDir ][ 1 ] * 3;
        }
        sprite.draw( g, game.cursor );
        if ( action == 5 ) paintLabel( g );
        return;
      }
      sprite.draw( g, game.cursor );
    } catch ( Exception e ) {
    }
  }
  /**
   * Fills dirOptions and freeDirCount from the walls of the current cell, the grid edges and
   * whether each neighbour is blocked. With bind false only these fields change; with bind true, a
   * blocked neighbour holding the player also starts an attack through bindToPlayer.
   */
  public void computeExits( boolean bind ) {
    freeDirCount  = 0;
    int  cell = game.level.expandedGrid[ tilePos.left ][ tilePos.top ];
    int  walls = cell & 0xf;
    if ( ( walls & 0x8 ) == 0 && tilePos.top < game.level.gridWidth * 2 - 1 ) {
      if ( isBlockedAt( tilePos.left, tilePos.top + 1 ) ) {
        // With bind set, finding the player on an occupied neighbour locks this unit onto the
        // player and faces it.
        if ( bind ) if ( bindToPlayer( tilePos.left, tilePos.top + 1, 0 ) ) dir = 0;
        dirOptions[ 0 ] = -1;
      } else {
        dirOptions[ 0 ] = 0;
        freeDirCount++;
      }
    } else {
      dirOptions[ 0 ] = -1;
    }
    if ( ( walls & 0x2 ) == 0 && tilePos.top > 0 ) {
      if ( isBlockedAt( tilePos.left, tilePos.top - 1 ) ) {
        if ( bind ) if ( bindToPlayer( tilePos.left, tilePos.top - 1, 1 ) ) dir = 1;
        dirOptions[ 1 ] = -1;
      } else {
        dirOptions[ 1 ] = 1;
        freeDirCount++;
      }
    } else dirOptions[ 1 ] = -1;
    if ( ( walls & 0x1 ) == 0 && tilePos.left > 0 ) {
      if ( isBlockedAt( tilePos.left - 1, tilePos.top ) ) {
        if ( bind ) if ( bindToPlayer( tilePos.left - 1, tilePos.top, 2 ) ) dir = 2;
        dirOptions[ 2 ] = -1;
      } else {
        dirOptions[ 2 ] = 2;
        freeDirCount++;
      }
    } else { dirOptions[ 2 ] = -1; }
    if ( ( walls & 0x4 ) == 0 && tilePos.left < game.level.gridHeight * 2 - 1 ) {
      if ( isBlockedAt( tilePos.left + 1, tilePos.top ) ) {
        if ( bind ) if ( bindToPlayer( tilePos.left + 1, tilePos.top, 3 ) ) dir = 3;
        dirOptions[ 3 ] = -1;
      } else {
        dirOptions[ 3 ] = 3;
        freeDirCount++;
      }
    } else { dirOptions[ 3 ] = -1; }
  }
  /**
   * Active units read column 4 of a frameData row chosen by variant and index, and inactive units
   * read column 5 of their unitStats row. update uses it for the windup length and the pause
   * between strikes.
   */
  public int getFrameCount() {
    if ( isActive() ) {
      // Example: index 2, three variants and variant 1 read row 7.
      return game.dataTable.frameData[ variant + index * game.dataTable.classNames[ 0 ].length ][ 4 ];
    }
    return game.dataTable.unitStats[ index ][ 5 ];
  }
  /** Collects a bonus on the cell ahead, if any. */
  public boolean pickBonus() {
    // It acts only for an active unit with the action flag set, while no message is showing, and
    // only when the cell ahead holds a bonus and its wall facing back is open.
    if ( !game.messageShown && isActive() && ( flags & FLAG_BITS[ 4 ] ) != 0
        && hasBonusAt( tilePos.left + DIRECTIONS[ dir ][ 0 ], tilePos.top + DIRECTIONS[ dir ][ 1 ] )
        && isPassable( tilePos.left + DIRECTIONS[ dir ][ 0 ], tilePos.top + DIRECTIONS[ dir ][ 1 ] ) ) {
      // If no entry matches that cell, false is returned even though the cell is flagged.
      for ( int i = 0; i < game.bonusCount; i++ ) {
        if ( game.bonuses[ i ][ 0 ] == tilePos.left + DIRECTIONS[ dir ][ 0 ] && game.bonuses[ i ][ 1 ] == tilePos.top + DIRECTIONS[ dir ][ 1 ] ) {
          short type = game.bonuses[ i ][ 2 ];
          boolean consumed = true;
          switch ( type ) {
            // Type 10 pays out at once with the same formula as a kill; other types go to
            // collectBonus, which decides whether the bonus is used up.
            case 10:
              game.reward = game.dataTable.animationData[ game.bestLevel ][ 0 ];
              // animationData[bestLevel][1] is used as a modulus and must be non-zero. Example: base 4,
              // range 6 and a roll of 3 give (4 + 3) * 5 = 35.
              game.reward += Math.abs( game.nextRandom() % game.dataTable.animationData[ game.bestLevel ][ 1 ] );
              game.reward *= 5;
              game.score += game.reward;
              game.message = new StringBuffer().append( game.dataTable.dialogTexts[ 0 ][ 0 ] ).append( game.reward )
                  .append( game.dataTable.dialogTexts[ 1 ][ 0 ] ).toString();
              break;
            default:
              consumed = game.collectBonus( game.bonuses[ i ][ 2 ], game.bonuses[ i ][ 3 ] );
              game.reward = -1;
              break;
          }
          // Any pickup shows a message and restarts game.tick, even when collectBonus leaves the
          // bonus in place.
          game.messageShown = true;
          game.tick = 0;
          // A used-up bonus loses its 0x20 bit and its entry type becomes -1, so hasBonusAt no
          // longer reports it.
          if ( consumed ) {
            game.level.expandedGrid[ game.bonuses[ i ][ 0 ] ][ game.bonuses[ i ][ 1 ] ] &= ~0x20;
            game.bonuses[ i ][ 2 ] = -1;
          }
          return true;
        }
      }
      return false;
    }
    return false;
  }
  /**
   * Initialises the unit from row type of game.dataTable.unitStats: columns 0 to 4 give attacks,
   * armor, hit points, the side letter as an offset from 'a', and speed. The cell is marked, and
   * layer 2 makes the unit inactive. Example: cell (3, 5) with halves of 12 gives pos (36, 60).
   */
  public void spawn( int x, int y, int type ) {
    attacks   = game.dataTable.unitStats[ type ][ 0 ];
    armor     = game.dataTable.unitStats[ type ][ 1 ];
    hitPoints = game.dataTable.unitStats[ type ][ 2 ];
    speed     = game.dataTable.unitStats[ type ][ 4 ];
    targetHitPoints = hitPoints;
    tilePos.setPosition( ( short ) x, ( short ) y );
    pos.setPosition( ( short ) ( x * Maze.halfWidth ), ( short ) ( y * Maze.halfHeight ) );
    targetPos.setPosition( pos.left, pos.top );
    pending = 0;
    moved = false;
    freeDirCount = 0;
    view = null;
    setSideSprites( ( char )( game.dataTable.unitStats[ type ][ 3 ] + 'a' ) );
    setMarked( true );
    index = ( byte ) type;
    actionDir = 0;
    busy = false;
    action = STATE_REST;
    layer = 2;
    // Draw offsets take a third of what is left of the cell after twice the sprite size, lifted by
    // a third of the sprite height. Example: cell 24 and a 9 by 9 sprite give 2 and 2 - 3 = -1.
    offsetX  = ( Maze.cellWidth  - ( game.spriteWidth( this, 0, 0 ) ) * 2 ) / 3;
    offsetY  = ( Maze.cellHeight - ( game.spriteHeight( this, 0, 0 ) ) * 2 ) / 3 - ( game.spriteHeight( this, 0, 0 ) ) / 3;
  }
  /**
   * Draws the hit overlay at game.cursor: the button frame while frame is within frameTotal, then
   * a damage number or missSprite that rises one pixel per tick, because cY subtracts frame.
   */
  public void paintLabel( Graphics g ) {
    if ( frame <= frameTotal ) {
      game.buttonSprites.setCurrent( button.getCurrent()  );
      game.buttonSprites.draw( g, game.cursor );
    }
    // When an inactive unit takes a hit and the player's layer is 1, slide sprite actionDir + 4 is
    // centred over the unit through cursor2.
    if ( !isActive() && game.player.layer == 1 && !missed ) {
      short cX = game.cursor.left, cY = game.cursor.top;
        int  h = game.slideSprites.get(actionDir + 4).getHeight();
        int  w = game.slideSprites.get(actionDir + 4).getWidth();
        int  ww = game.spriteWidth ( this, 0, 0 );
        int  hh = game.spriteHeight( this, 0, 0 ) ;
        cY += (hh-h) / 2 ;
        cX += (ww-w) / 2 ;
        game.slideSprites.setCurrent( actionDir + 4 );
        game.cursor2.setPosition( ( short ) cX, ( short ) cY );
        game.slideSprites.draw( g, game.cursor2 );
    }
    int w, h;
    if ( isActive() ) { w = sprite.getWidth() ; h = sprite.getHeight(); }
    else { w = game.spriteWidth ( this, 0, 0 ) ; h = game.spriteHeight( this, 0, 0 ); }
    short cX = game.cursor.left;
    int cY = game.cursor.top + h / 2 - frame;
    if ( missed ) {
      cX += ( w - game.missSprite.getWidth() ) / 2;
      game.missSprite.drawClipped( g, cX, cY );
    } else {
      // Digits count as 6 pixels wide. Example: damage 123 is 18 pixels, so on a 24-pixel unit it
      // starts 3 pixels in.
      cX += (w - TM.digitCount( attackDamage ) * 6 ) / 2;
      game.midlet.drawNumber( g, ( short ) cX, ( short ) cY, attackDamage, false );
    }
  }

  public boolean isActive() { return layer!=2; }

  /**
   * Active units show a globe clipped from the top so its visible height follows hit points;
   * inactive units get a 2-pixel bar at ent.
   */
  public void paintHealthBar( Graphics g, Rect ent ) {
    // The bar is drawn only in state 36.
    if(game.gameState!= 36 ) {
      return;
    }
    g.setClip( 0, 0, 176 , 208 );
    if ( isActive() ) {
      int playersX , playersY ;
      playersX =  9;
      playersY = 177 ;
      // Example: 50 of 100 hit points gives 12 pixels, so the clip starts at y 189 and only the
      // globe below that shows.
      int healthHeight = hitPoints * 24 / game.heroStat( (byte)3 );
      int y = 201 - healthHeight;
      g.setClip( 0, y, 176, 208 - y );
      game.healthGlobe.drawClipped( g, playersX , playersY );
      g.setClip( 0, 0, 176, 208 );

      game.globeFrame.drawClipped( g, 0 , 138 );
    } else {
      int healthb = game.spriteWidth( null, index, 0 ) - 4;
      int healthh = 2;
      int healthx = ent.left + 2;
      int healthy = ent.top;

      g.setColor(0);
      g.fillRect( healthx, healthy, healthb, healthh );

      // The maximum is the type's starting hit points. Example: a 20-pixel bar at 30 of 60 fills
      // 10 pixels, and anything below one pixel is raised to 1.
      short hp = game.dataTable.unitStats[ index ][ 2 ];
      int healthWidth = hitPoints * healthb ;
      healthWidth /= hp ;
      if ( healthWidth < 1 ) healthWidth = 1;
      g.setColor( 0xff0000 );
      g.fillRect( healthx, healthy, healthWidth, healthh );
    }
  }
  /**
   * hitPoints keeps dropping by one per tick after death, so |hitPoints| % 6 cycles the pattern.
   * Steps 2 and 3 draw one centred copy, and the others draw one copy at each corner. Odd steps
   * shift deathSprite's bounds by half its width to draw the other half. Example: hitPoints -7
   * gives step 1, with four corners and the right half.
   */
  public void paintFrame( Graphics g, ItemList sprite_ ) {
    int frame = Math.abs( hitPoints ) % 6;
    if ( frame != 2 && frame != 3 ) {
      int [ ] [ ] offsets = new int [ ] [ ] {
        { 0, 0 },
        { sprite_.getWidth() - game.deathSprite.getWidth(), 0 },
        { 0, sprite_.getHeight() - game.deathSprite.getHeight() },
        { sprite_.getWidth() - game.deathSprite.getWidth(), sprite_.getHeight() - game.deathSprite.getHeight() }
      };
      for ( int i = 0; i < 4; i++ ) {
        game.deathSprite.bounds.left = ( short ) ( ( frame % 2 ) * game.deathSprite.getWidth() / 2 );
        // Each corner shift is undone after drawing, so all four start from the same cursor.
        game.cursor.left += offsets[ i ][ 0 ]; game.cursor.top += offsets[ i ][ 1 ];
        game.deathSprite.drawTransformed( g, game.cursor );
        game.cursor.left -= offsets[ i ][ 0 ]; game.cursor.top -= offsets[ i ][ 1 ];
      }
    } else {
      game.deathSprite.bounds.left = ( short ) ( ( frame % 2 ) * game.deathSprite.getWidth() / 2 );
      game.cursor.left += ( sprite_.getWidth() - game.deathSprite.getWidth() ) / 2; game.cursor.top += ( sprite_.getHeight() - game.deathSprite.getHeight() ) / 2;
      game.deathSprite.drawTransformed( g, game.cursor );
    }
  }
  /**
   * Uses the same poses as paint, but with the type's sprites from game.unitSprites, the frame
   * copied from sprite, no layer check on the shifts and a health bar after each living pose. The
   * vertical lunge here is 11 pixels plus 3, so 14.
   */
  public void paintPreview( Graphics g, int x, int y ) {
    game.previewSprite = null;
    game.previewSprite = game.unitSprites[ index ][ busy ? dir + 4 : dir ];
    if ( dir == 3 ) {
      game.previewSprite.setTransform( Sprite.FLIP_HORIZONTAL );
    }
    game.previewSprite.setCurrent( sprite.getCurrent() );
    game.cursor.setPosition( ( short ) x, ( short ) y );
    if ( hitPoints <= 0 ) {
      game.previewSprite.draw( g, game.cursor );
      paintFrame( g, game.previewSprite );
      return;
    }
    if ( busy ) {
      switch ( action ) {
        case 1:
        case 3:
        case 7:
          game.previewSprite.draw( g, game.cursor );
          paintHealthBar( g, game.cursor );
          return;
        case 4:
          if ( actionDir != 1 && actionDir != 0 ) {
            game.cursor.left += DIRECTIONS[ actionDir ][ 0 ] * 4;
            game.cursor.top  += DIRECTIONS[ actionDir ][ 1 ] * 4;
            break;
          }
          game.cursor.left += DIRECTIONS[ actionDir ][ 0 ] * 11;
          game.cursor.top  += DIRECTIONS[ actionDir ][ 1 ] * 11;
          break;
        case 5:
          break;
        default:
          game.previewSprite.draw( g, game.cursor );
          paintHealthBar( g, game.cursor );
          return;
      }
      game.cursor.left += DIRECTIONS[ actionDir ][ 0 ] * 3;
      game.cursor.top  += DIRECTIONS[ actionDir ][ 1 ] * 3;
      game.previewSprite.draw( g, game.cursor );
      paintHealthBar( g, game.cursor );
      if ( action == 5 ) {
        paintLabel( g );
      }
      return;
    }
    game.previewSprite.draw( g, game.cursor );
    paintHealthBar( g, game.cursor );
  }
  /**
   * flag is an index into FLAG_BITS, not a bit.
   */
  public void addFlag( int flag ) { flags |= FLAG_BITS[ flag ]; }
  public void removeFlag( int flag ) { flags &= ~FLAG_BITS[ flag ]; }
  /**
   * A waiting (pending 1), living, idle unit steps toward a random free exit; anything else goes
   * to update. Exits are computed without binding, so this path never starts an attack. tryMove
   * clears the old mark and setMarked then marks whichever cell the unit holds, so a failed step
   * keeps it marked where it stood.
   */
  public boolean decide() {
    if ( pending == STATE_WALK && hitPoints > 0 && !busy ) {
      int oldDir;
      computeExits( false );
      // Every exit is blocked, so the unit stays put.
      if(freeDirCount == 0) {
        return true;
      }
      oldDir = dir;
      chooseDirection();
      if ( oldDir != dir ) {
        offsetX  = ( Maze.cellWidth  - ( game.spriteWidth( this, 0, 0 ) ) * 2 ) / 3;
        offsetY  = ( Maze.cellHeight - ( game.spriteHeight( this, 0, 0 ) ) * 2 ) / 3 - ( game.spriteHeight( this, 0, 0 ) ) / 3;
      }
      moved = false;
      tryMove();
      setMarked( true );
      return true;
    }
    return update();
  }
  /**
   * codes_ needs at least as many characters as values are copied, or charAt throws.
   */
  public void setSlots( int [] values_, String codes_ ) {
    for ( byte i = 0; i < Math.min( values_.length, 4 ); i++ ) {
      slotValues[ i ] = values_[ i ];
      slotCodes[ i ] = codes_.charAt( i );
    }
  }
  /**
   * Restores the unit as side 'p' at pixel (x, y), facing direction 3, with 1000 hit points and
   * speed 3; resetSideSprites gives it layer 0, so it is active. Unlike spawn it takes pixels, not
   * a cell, and leaves tilePos and the grid marks alone.
   */
  public void respawnAt( int x, int y ) {
    speed        = 3;
    pos.setPosition( ( short ) x, ( short ) y );
    targetPos.setPosition( pos.left, pos.top );
    pending = POS;
    moved = false;
    freeDirCount = 0;
    view = null;
    index = 0;
    actionDir = 3;
    dir = 3;
    busy = false;
    action = STATE_REST;
    hitPoints = 1000;
    targetHitPoints = 1000;
    resetSideSprites( 'p' );
  }

  /**
   * Free movement through ZONES: it proposes pos plus speed pixels along dir and accepts the point
   * if any rectangle contains it, searching from the cached zone onward and wrapping. Otherwise
   * targetPos is clamped to the current zone's edge in the direction of travel. Example: leaving
   * zone 0 to the right in dir 3 sets targetPos.left to 0 + 400.
   */
  public void steer() {
    try {
      int x = pos.left + DIRECTIONS[ dir ][ 0 ] * speed;
      int y = pos.top  + DIRECTIONS[ dir ][ 1 ] * speed;

      int offset = ( 208 - game.bottomImage.getHeight() - game.bottomImage2.getHeight() - sprite.getHeight() );
      // zone is found from the current position only once and then kept.
      if ( zone < 0 ) {
        for ( int i = 0; i < ZONES.length; i++ ) {
          if ( pos.left <= ZONES[ i ][ 0 ] + ZONES[ i ][ 2 ] && pos.left >= ZONES[ i ][ 0 ] && pos.top <=  offset + ZONES[ i ][ 1 ] + ZONES[ i ][ 3 ] && pos.top >=  offset + ZONES[ i ][ 1 ] ) {
            zone = i ; break;
          }
        }
      }
      for ( int i = 0; i < ZONES.length; i++ ) {
        int z = ( i + zone ) % ZONES.length;
        if ( x <= ZONES[ z ][ 0 ] + ZONES[ z ][ 2 ] && x >= ZONES[ z ][ 0 ] && y <= offset + ZONES[ z ][ 1 ] + ZONES[ z ][ 3 ] && y >= offset + ZONES[ z ][ 1 ] ) {
          targetPos.setPosition( ( short ) x, ( short ) y );
          zone = z ; return;
        }
      }
      switch ( dir ) {
        case 0: targetPos.top = ( short ) ( offset + ZONES[ zone ][ 1 ] + ZONES[ zone ][ 3 ] ); break;
        case 1: targetPos.top = ( short ) ( offset + ZONES[ zone ][ 1 ] ); break;
        case 2: targetPos.left = ZONES[ zone ][ 0 ]; break;
        case 3: targetPos.left = ( short ) ( ZONES[ zone ][ 0 ] + ZONES[ zone ][ 2 ] ); break;
      }
    } catch ( Exception e ) {
    }
  }
  /**
   * Steps one cell along dir if tryStepTo allows it, then points targetPos at the new cell's pixel
   * corner and sets pending to POS so update moves pos there. The mark is cleared first and not
   * restored here, so the caller must call setMarked(true) afterwards, as decide and update do.
   */
  public boolean tryMove() {
    setMarked( false );
    short oldx = tilePos.left;
    short oldy = tilePos.top;
    short newx = ( short ) ( oldx + DIRECTIONS[ dir ][ 0 ] );
    short newy = ( short ) ( oldy + DIRECTIONS[ dir ][ 1 ] );
    if ( game.level.isExpandedInside( newx, newy ) ) {
      if ( tryStepTo( game.level.expandedGrid[ tilePos.left ][ tilePos.top ], newx, newy ) ) {
        moved = true;
        tilePos.left = newx; tilePos.top = newy;
        targetPos.setPosition( ( short ) ( tilePos.left * Maze.halfWidth  ), ( short ) ( tilePos.top  * Maze.halfHeight ) );
        pending = POS;
        return true;
      }
    }
    return false;
  }
  /**
   * Runs one tick and returns false only for a unit dying past -15 hit points; every other path,
   * any exception included, returns true. The steps run in this order: death countdown, hit point
   * easing, the hit check and hit animation in state 36, flag handling, arrival with the attack
   * state machine, then movement.
   */
  public boolean update() {
    try {
      // From -15 the method returns false. The payout block runs on each such call for an inactive
      // unit, and for an active one only while hitPoints stays above -60.
      if ( hitPoints <= 0 ) {
        hitPoints--;
        if ( hitPoints <= -15 && ( hitPoints > -60 || !isActive() ) ) {
          game.dataTable.playClip();
          setMarked( false );
          // Example: base 2, range 5 and a roll of 13 give (2 + 13 % 5) * 5 = 25. A kill adds this
          // to score, but an active unit's death halves score instead.
          game.reward = game.dataTable.animationData[ game.bestLevel ][ 0 ];
          game.reward += Math.abs( game.nextRandom() % game.dataTable.animationData[ game.bestLevel ][ 1 ] );
          game.reward *= 5;
          if ( isActive() ) {
            game.score /= 2L;
          } else {
            game.score += game.reward;
            game.kills++;
          }
          game.message = new StringBuffer().append( game.dataTable.dialogTexts[ 0 ][ 0 ] ).append( game.reward )
              .append( game.dataTable.dialogTexts[ 1 ][ 0 ] ).toString();
          game.messageShown = true;
          return false;
        }
        if ( hitPoints <= -15 && isActive() ) {
          return false;
        }
        return true;
      }
      // hit points follow the target value gradually when healing, at once when hurt
      if ( targetHitPoints > hitPoints ) {
        button.setCurrent( 0 );
        // Example: target 100 from 24 gives 76 / 38 = 2 per tick, and any gap under 38 heals 1 per
        // tick.
        int step = ( targetHitPoints - hitPoints ) / 38;
        if ( step == 0 ) {
          step = 1;
        }
        hitPoints += step;
      } else if ( targetHitPoints < hitPoints ) {
        hitPoints = targetHitPoints;
      }
      // State 27 stops after hit point easing, with no hits, flags or movement.
      if ( game.gameState == 27 ) {
        return true;
      }
      if ( game.gameState == 36 ) {
        // Runs every tick in state 36 except during a strike. A live marker hits when the unit is
        // waiting on that cell, or when its box of two-thirds sprite size overlaps the marker's
        // cell (the && pairs bind before ||). game.cursor is used as scratch, so it ends at the
        // last marker tested.
        if ( action != 4 ) {
          int w;
          int h;
          if ( isActive() ) {
            w = sprite.getWidth() * 2 / 3;
            h = sprite.getHeight() * 2 / 3;
          } else {
            w = game.spriteWidth( this, 0, 0 ) * 2 / 3;
            h = game.spriteHeight( this, 0, 0 ) * 2 / 3;
          }
          if ( game.markerSlots != null ) {
            for ( int i = 0; i < 10; i++ ) {
              short[ ] slot = ( short [ ] ) game.markerSlots[ i ];
              if ( slot[ 5 ] != 0 && slot[ 6 ] != layer ) {
                game.cursor.setPosition( ( short ) ( slot[ 0 ] * Maze.halfWidth ), ( short ) ( slot[ 1 ] * Maze.halfHeight ) );
                if ( pending != 0 && slot[ 0 ] == tilePos.left && slot[ 1 ] == tilePos.top || game.cursor.left < pos.left + w
                    && game.cursor.left + Maze.halfWidth > pos.left + w / 2 && game.cursor.top < pos.top + h
                    && game.cursor.top + Maze.halfHeight > pos.top + h / 2 ) {
                  // State is saved only when the unit is not already being hit, so a second hit
                  // during the animation still resumes what the unit was doing before the first.
                  if ( !busy || action != 5 ) {
                    savedBusy = busy;
                    if ( busy ) {
                      savedState = action;
                      savedDir = actionDir;
                    } else {
                      savedState = pending;
                      savedDir = dir;
                    }
                  }
                  game.attackFrames = getFrameCount();
                  busy = true;
                  action = 5;
                  frame = 0;
                  frameTotal = ( byte ) slot[ 5 ];
                  button.setCurrent( 0 );
                  actionDir = ( byte ) slot[ 3 ];
                  hitFrames = ( byte ) ( game.attackFrames / 4 + 1 );
                  sprite.setCurrent( 0 );
                  // Zeroing entry 5 frees the marker, so each marker hits only once.
                  slot[ 5 ] = 0;
                  if ( slot[ 6 ] == 1 ) {
                    slot[ 6 ] = 0;
                  }
                  // A roll below 80 out of 0..99 lands a hit. Otherwise missed is set, and
                  // paintLabel draws the OK sprite instead of a damage number.
                  if ( Math.abs( game.nextRandom() % 100 ) < 80 ) {
                    missed = false;
                    // Example: attack 20, armor 5 and a roll of 2 give 15 * 12 / 10 = 18. Armor at
                    // or above the attack still costs 1.
                    attackDamage = ( short ) ( ( slot[ 2 ] - armor ) * ( Math.abs( game.nextRandom() % 3 ) + 10 ) / 10 );
                    if ( attackDamage <= 0 ) {
                      attackDamage = 1;
                    }
                    targetHitPoints -= attackDamage;
                    // The easing step copies a lower target at once, so hitPoints reaches -2 on
                    // the next tick and the death countdown follows.
                    if ( targetHitPoints < 0 ) {
                      targetHitPoints = -2;
                    }
                    return true;
                  }
                  missed = true;
                  return true;
                }
              }
            }
          }
        }
        // The button overlay advances for frameTotal ticks, the unit then waits hitFrames more,
        // and the saved state comes back. Active units reload their sprite for the restored
        // direction.
        if ( busy && action == 5 ) {
          if ( frame < frameTotal ) {
            button.advance();
          }
          frame++;
          if ( frame >= frameTotal + hitFrames ) {
            busy = savedBusy;
            if ( busy ) {
              action = savedState;
              actionDir = savedDir;
            } else {
              pending = savedState;
              dir = savedDir;
            }
            if ( isActive() ) {
              loadSprite( dir );
              return true;
            }
            sprite.setCurrent( 0 );
          }
          return true;
        }
      }
      // In states 30 and 36 an active waiting unit acts on its flags. The action flag comes first
      // and works only in state 36: it picks up a bonus ahead or else starts a windup. Otherwise
      // the lowest set direction flag turns and moves the unit, through tryMove in state 36 or
      // steer elsewhere.
      if ( pending != 0 && !busy && pending != 2 ) {
        if ( isActive() && ( game.gameState == 30 || game.gameState == 36 ) ) {
          if ( ( flags & FLAG_BITS[ 4 ] ) != 0 && game.gameState == 36 ) {
            if ( pickBonus() ) {
              return true;
            }
            busy = true;
            actionDir = dir;
            action = 3;
            frame = 0;
            loadSprite( actionDir );
            return true;
          }
          for ( byte d = 0; d < 4; d++ ) {
            if ( ( flags & FLAG_BITS[ d ] ) != 0 ) {
              if ( dir != d || busy ) {
                dir = d;
                loadSprite( dir );
              }
              moved = false;
              if ( game.gameState == 36 ) {
                tryMove();
                setMarked( true );
              } else {
                steer();
              }
              // pending 0 is set even when tryMove fails, so the arrival branch settles the unit
              // on the next tick.
              pending = 0;
              busy = false;
              return true;
            }
          }
          return true;
        }
        return true;
      }
      // Within speed pixels on both axes the unit snaps to targetPos. Example: from 16 toward 24
      // at speed 8, the gap of 8 counts as arrival.
      if ( Math.abs( targetPos.left - pos.left ) <= speed && Math.abs( targetPos.top - pos.top ) <= speed ) {
        sprite.advance();
        pos.setPosition( targetPos.left, targetPos.top );
        pending = 2;
        // With no maze, the unit only records which BOUNDS rectangle it reached moving in
        // direction 1, and clears that direction's flag if it found one.
        if ( game.level == null ) {
          pending = 1;
          busy = false;
          int top = 25 - sprite.getHeight();
          if ( dir == 1 ) {
            for ( int i = 0; i < BOUNDS.length; i++ ) {
              if ( pos.left <= BOUNDS[ i ][ 0 ] + BOUNDS[ i ][ 2 ] && pos.left >= BOUNDS[ i ][ 0 ] && pos.top <= top + BOUNDS[ i ][ 1 ] + BOUNDS[ i ][ 3 ]
                  && pos.top >= top + BOUNDS[ i ][ 1 ] ) {
                room = i;
                flags &= ~FLAG_BITS[ 1 ];
                return true;
              }
            }
          }
          room = -1;
          return true;
        }
        if ( pickBonus() ) {
          return true;
        }
        // Attack state machine, advanced once per tick while the unit stands on its target.
        if ( busy ) {
          switch ( action ) {
            case 1:
              dir = actionDir;
              action = 3;
              sprite.setCurrent( 0 );
              frame = 0;
              return true;
            // After half of getFrameCount ticks the marker is placed and the strike starts.
            // Example: 9 frames give 9 / 2 = 4 ticks.
            case 3:
              frame++;
              game.attackFrames = getFrameCount();
              sprite.setCurrent( 0 );
              if ( frame >= game.attackFrames / 2 ) {
                placeMarker();
                frame = 0;
                frameTotal = 0;
                action = 4;
                if ( !isActive() ) {
                  offsetX = ( Maze.cellWidth - game.spriteWidth( this, 0, 0 ) * 2 ) / 3;
                  offsetY = ( Maze.cellHeight - game.spriteHeight( this, 0, 0 ) * 2 ) / 3 - game.spriteHeight( this, 0, 0 ) / 2;
                  return true;
                }
              }
              return true;
            // The sprite plays once through. Then an active unit still holding the action flag
            // pauses (action 7) before striking again, and an inactive one pauses only if
            // computeExits finds the player beside it. update then runs again at once.
            case 4:
              sprite.advance();
              frameTotal++;
              if ( frameTotal > sprite.size() ) {
                busy = false;
                pending = 2;
                action = 0;
                frameTotal = 0;
                frame = 0;
                sprite.setCurrent( 0 );
                if ( isActive() ) {
                  if ( ( flags & FLAG_BITS[ 4 ] ) != 0 ) {
                    busy = true;
                    pending = 2;
                    action = 7;
                    sprite.setCurrent( 0 );
                    return true;
                  }
                  pending = 1;
                  loadSprite( dir );
                } else {
                  computeExits( true );
                  if ( busy ) {
                    action = 7;
                    frame = 0;
                    hitFrames = ( byte ) getFrameCount();
                  }
                }
                return update();
              }
              return true;
            // frame is compared before it is incremented, so the pause lasts hitFrames + 1 ticks.
            // For an inactive unit busy is cleared, and computeExits(true) sets it again only
            // while the player is adjacent, so the strike repeats through action 1 or the unit
            // rests.
            case 7:
              sprite.setCurrent( 0 );
              if ( frame++ >= hitFrames ) {
                if ( isActive() ) {
                  if ( ( flags & FLAG_BITS[ 4 ] ) != 0 ) {
                    busy = true;
                    pending = 2;
                    action = 1;
                    sprite.setCurrent( 0 );
                    return true;
                  }
                  pending = 1;
                  loadSprite( dir );
                } else {
                  busy = false;
                  computeExits( true );
                }
                if ( busy ) {
                  action = 1;
                  frame = 0;
                  return true;
                }
                busy = false;
                pending = 2;
                action = 0;
                frameTotal = 0;
                frame = 0;
                sprite.setCurrent( 0 );
              }
              return true;
            default:
              return true;
          }
        }
        // Inactive units look for exits with binding, so meeting the player starts an attack; if
        // none starts, they wait for decide. Active units wait too and run update again at once to
        // read their flags.
        freeDirCount = 0;
        busy = false;
        action = 0;
        if ( !isActive() ) {
          computeExits( true );
          if ( !busy ) {
            pending = 1;
          }
          return true;
        }
        pending = 1;
        return update();
      }
      // Normally pos moves speed pixels along dir. In states 38 and 39 entered from 36, it closes
      // on targetPos by game.cursor2 pixels per axis, snapping within that step and creeping one
      // pixel on even ticks once a step is zero.
      if ( game.gameState != 39 && game.gameState != 38 || game.lastState != 36 ) {
        pos.left += DIRECTIONS[ dir ][ 0 ] * speed;
        pos.top  += DIRECTIONS[ dir ][ 1 ] * speed;
      } else {
        short dx = game.cursor2.left;
        short dy = game.cursor2.top;
        if ( Math.abs( targetPos.left - pos.left ) <= dx ) {
          pos.left = targetPos.left;
          dx = 0;
        }
        if ( Math.abs( targetPos.top - pos.top ) <= dy ) {
          pos.top = targetPos.top;
          dy = 0;
        }
        if ( dx == 0 && game.tick % 2 == 0 ) {
          dx = signum( targetPos.left - pos.left );
        }
        if ( dy == 0 && game.tick % 2 == 0 ) {
          dy = signum( targetPos.top - pos.top );
        }
        pos.left += dx;
        pos.top  += dy;
      }
      sprite.advance();
      return true;
    } catch ( Exception e ) {
      return true;
    }
  }
}
