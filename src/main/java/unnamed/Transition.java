/*
 * Advances and draws full-screen 640x360 transition effects on an MIDP Graphics, and the mode
 * given to the constructor picks the effect: slot-based wipes or a gradient (0, 1), alpha fades
 * (2, 3), a solid or translucent cover (4, 5), letterbox bars that grow or shrink (6, 7), a
 * two-colour flash (8), or sprite particles set up from a six-entry row of Render.transitionTable
 * for any other mode. update moves the effect forward one step per call, render draws the current
 * state, and modes 0 to 3, 7 and 8 raise isFinished when done. The pixels and progress fields mean
 * different things in each mode. When tracked, the constructor increments the controller's layer
 * and total object counts, and unregister decrements them.
 */
package unnamed;

import Engine.Midlet;

import javax.microedition.lcdui.Graphics;

public final class Transition
{
  /**
   * Shared by every particle rather than kept per particle: update raises it once per call and
   * lowers it once per particle visited.
   */
  private byte frameCounter;
  private byte frameDelay;
  private Sprite sprite;
  /**
   * Holds slot bar lengths for modes 0/1, a 320x180 ARGB buffer for modes 2, 3 and 5, or a 640x60
   * alpha gradient for pattern 9.
   */
  private int[] pixels;
  /**
   * Each particle row holds x, y, x step, y step, sprite frame, x-step change interval, y-step
   * change interval, and the two counters for those intervals.
   */
  private short[][] particles;
  private int color, altColor;
  private byte pattern;
  /**
   * Step counter whose meaning depends on the mode: slot stagger, fade alpha, bar height in
   * pixels, or flash count.
   */
  private short progress;
  private AppController game;
  /**
   * Offset of the selected row in Render.transitionTable, and a multiple of 6 because rows are six
   * shorts wide.
   */
  private short index;
  /**
   * Bounds used by rollParam when it places particles; render still clips to the literal 640x360.
   */
  private short width = 640;
  private short height = 360;
  
  /**
   * Creates a transition effect.
   * @param type Type id
   * @param startLayer Layer of the transition
   * @param mode Effect mode; values above 19 select an entry of the transition table
   * @param start Should transition effect start immediately
   * @param tracked Whether the transition is counted in the controller's object state
   * @param color RGB value of a color
   * @param altColor RGB value of the second color, -1 for none
   */
  public Transition( final byte type, final int startLayer, final int mode, final boolean start, final boolean tracked, final int color, final int altColor )
  {
    // Modes 9 to 19, and modes above 19 with no matching row, keep index at 0 and so use the first
    // table row.
    if ( mode > 19 )
    {
      for ( int i = 0; i < Render.transitionTable.length; i += 6 )
      {
        if ( Render.transitionTable[i] == mode )
        {
          index = (short) i;
          break;
        }
      }
    }
    
    this.type = type;
    this.mode = (byte) mode;
    isActive = start;
    game = Midlet.controller;
    layer = (short) startLayer;
    this.tracked = tracked;
    this.color = color;
    this.altColor = altColor;
    
    switch ( (this.mode) )
    {
      case 0:
      case 1:
        // Picks one of the wipe shapes; slotCount and render give each value a different layout,
        // and 9 uses the gradient instead of slots.
        pattern = (byte) Render.randomInt( 10 );
        if ( pattern == 9 )
        {
          initGradient();
        }
        else
        {
          // 640/16 + 1 = 41 entries, which equals the largest count slotCount returns (pattern 7),
          // so every pattern's loop stays in bounds.
          pixels = new int[Math.max( 640 , 360 ) / 16 + 1];
          for ( int i = 0; i < pixels.length; i++ )
          {
            // Mode 0 starts with empty slots that grow to cover the screen; mode 1 starts with
            // full 16-pixel slots that shrink to reveal it.
            pixels[i] = (this.mode == 0 ? 0 : 16);
          }
        }
        break;
      case 2:
      case 3:
        // A quarter-size buffer; render tiles it four times instead of keeping a full 640x360
        // array.
        pixels = new int[320 * 180];
        if ( this.mode == 3 )
        {
          // Mode 3 is filled at alpha 255 here, so it is fully opaque before the first update;
          // mode 2's zeroed buffer stays transparent until then.
          fillBuffer();
        }
        break;
      case 5:
        pixels = new int[320 * 180];
        // Sets the top alpha bit, so a colour with no alpha bits of its own is drawn at alpha
        // 0x80, about half opacity.
        int rgb = color | 0x80000000;
        for ( int i = pixels.length - 1; i >= 0; i-- )
        {
          pixels[i] = rgb;
        }
        break;
      case 7:
        // the bars shrink from the 50 that mode 6 grows them to
        progress = 50;
      case 6:
      case 8:
      case 4:
        break;
      default:
        String folder = "system/";
        // A short appended to a String gives its decimal digits, so a table value of 12 yields the
        // folder "system/12".
        folder = folder + Render.transitionTable[index + 2];
        short offSet = Render.transitionTable[index + 1];
        short amount = Render.transitionTable[index + 4];
        frameDelay = (byte) Render.transitionTable[index + 3];
        sprite = new Sprite( folder, -offSet, -1 );
        particles = new short[amount][];
        for ( int i = particles.length - 1; i >= 0; i-- )
        {
          particles[i] = new short[9];
          initSegment( i );
          // Starting each particle on a random frame keeps the particles from animating and
          // respawning in lockstep.
          particles[i][4] = (short) Render.randomInt( sprite.FRAME.length );
          particles[i][7] = 0;
          particles[i][5] = rollParam( 4 );
          particles[i][8] = 0;
          particles[i][6] = rollParam( 5 );
        }
        break;
    }
    
    if ( this.tracked )
    {
      // Add one more object in layer state
      Midlet.controller.objectState.layerCount++;
      
      // Add one more object in overall state
      Midlet.controller.objectState.totalCount++;
    }
  }
  
  /**
   * The parameter selects the particle field to roll (0 x, 1 y, 2 x step, 3 y step, 4 and 5 the
   * change intervals) and shadows the index field, so the table row is read through this.index.
   */
  private short rollParam( int index )
  {
    int r = 0;
    // The sixth entry of the row chooses a movement style, and each case gives its own ranges for
    // position, direction and change interval.
    switch ( (Render.transitionTable[this.index + 5]) )
    {
      case 0:
        switch ( index )
        {
          // new position
          case 0:
            r = Render.randomInt( width );
            break;
          case 1:
            r = Render.randomInt( height );
            break;
          // new direction
          case 2:
            // Style 0 gives a small sideways drift and a large positive y step, so particles fall
            // fast and never change direction (intervals 0).
            r = -Render.randomInt( 3 ) + 1;
            break;
          case 3:
            r = Render.randomInt( 2 ) + 10;
            break;
          // direction change intervals
          case 4:
            r = 0;
            break;
          case 5:
            r = 0;
            break;
        }
        break;
      case 1:
        switch ( index )
        {
          // new position
          case 0:
            r = Render.randomInt( width );
            break;
          case 1:
            r = Render.randomInt( height );
            break;
          // new direction
          case 2:
            // Java's remainder keeps the sign of nextInt(), so this yields -2 to 2, drifting
            // either way.
            r = Render.random.nextInt() % 3;
            break;
          case 3:
            r = Render.randomInt( 2 ) + 1;
            break;
          // direction change intervals
          case 4:
            r = Render.randomInt( 4 ) + 4;
            break;
          case 5:
            r = 0;
            break;
        }
        break;
      case 2:
        switch ( index )
        {
          // new position
          case 0:
            r = Render.randomInt( width );
            break;
          case 1:
            // Style 2 spawns in the top quarter of the height, and it is the only style that
            // re-rolls both steps on intervals.
            r = Render.randomInt( height >> 2 );
            break;
          // new direction
          case 2:
            // The remainder by 4 gives -3 to 3.
            r = Render.random.nextInt() % 4;
            break;
          case 3:
            r = Render.randomInt( 3 ) + 1;
            break;
          // direction change intervals
          case 4:
            r = Render.randomInt( 8 ) + 4;
            break;
          case 5:
            r = Render.randomInt( 8 ) + 4;
            break;
        }
        break;
      case 3:
        switch ( index )
        {
          // new position
          case 0:
            // Style 3 spawns in the lower-right quadrant, and both steps are negative, so
            // particles move up and to the left.
            r = (width >> 1) + Render.randomInt( width >> 1 );
            break;
          case 1:
            r = (height >> 1) + Render.randomInt( height >> 1 );
            break;
          // new direction
          case 2:
            r = -(Render.randomInt( 3 ) + 1);
            break;
          case 3:
            r = -(Render.randomInt( 3 ) + 1);
            break;
          // direction change intervals
          case 4:
            r = 0;
            break;
          case 5:
            r = 0;
            break;
        }
        break;
      case 4:
        switch ( index )
        {
          // new position
          case 0:
            r = Render.randomInt( width );
            break;
          case 1:
            // With height 360, (height >> 2) * 3 is 270, so y is rolled within the bottom quarter
            // starting at 270.
            r = Render.randomInt( height >> 2 ) + ((height >> 2) * 3);
            break;
          // new direction
          case 2:
            r = 0;
            break;
          case 3:
            r = -Render.randomInt( 2 ) + 1;
            break;
          // direction change intervals
          case 4:
            r = 0;
            break;
          case 5:
            r = 0;
            break;
        }
        break;
      case 5:
        switch ( index )
        {
          // new position
          case 0:
            r = Render.randomInt( width );
            break;
          case 1:
            r = Render.randomInt( height >> 2 ) + ((height >> 2) * 3);
            break;
          // new direction
          case 2:
            r = 0;
            break;
          case 3:
            // Style 5 also spawns in the bottom quarter but always has a negative y step, so
            // particles rise; style 4 has no x drift.
            r = -(Render.randomInt( 2 ) + 1);
            break;
          // direction change intervals
          case 4:
            r = 0;
            break;
          case 5:
            r = 0;
            break;
        }
        break;
    }
 
    // Type 2 places positions relative to the camera
    if ( type == 2 )
    {
      if ( index == 0 )
      {
        // Type 2 stores positions in world coordinates, and render subtracts the camera again, so
        // the particles stay fixed in the scene while the camera moves.
        r += game.scene.camera.x;
      }
      else if ( index == 1 )
      {
        r += game.scene.camera.y;
      }
    }
    return (short) (r);
  }
  
  /**
   * Respawns a particle with a new position and new steps; the change intervals rolled at
   * construction are kept.
   */
  private void initSegment( int index )
  {
    particles[index][0] = rollParam( 0 );
    particles[index][1] = rollParam( 1 );
    particles[index][2] = rollParam( 2 );
    particles[index][3] = rollParam( 3 );
  }
  
  /**
   * Fade alpha comes from progress directly in mode 2 and inverted in mode 3; alpha bits already
   * in color are OR-ed into the alpha byte.
   */
  private void fillBuffer()
  {
    int a = progress;
    if ( mode == 3 )
    {
      a = 255 - progress;
    }
    int rgb = (a << 24) | color;
    for ( int i = pixels.length - 1; i >= 0; i-- )
    {
      pixels[i] = rgb;
    }
  }
  
  /**
   * Number of 16-pixel slots each pattern needs to cover its span, for example 12 * 16 = 192
   * covers half the 360 height and 21 * 16 = 336 covers half the 640 width. Pattern 9 returns 0.
   */
  private int slotCount()
  {
    int count = 0;
    switch ( (pattern) )
    {
      case 2:
      case 0:
      case 8:
        count = 12;
        break;
      case 1:
      case 3:
        count = 21;
        break;
      case 4:
      case 5:
      case 6:
        count = 40;
        break;
      case 7:
        count = Math.max( 640 , 360 ) / 16 + 1;
        break;
    }
    return count;
  }
  private void initGradient()
  {
    // 60 rows of 640 pixels: alpha fades out over the first 30 rows and back in over the last 30
    pixels = new int[640 * 60];
    for ( int i = 0; i < pixels.length; i++ )
    {
      final int y = i / 640;
      if ( y < 30 )
      {
        // Row 0 gets alpha 255 and row 29 gets 255 - 232 = 23; the RGB bits stay zero, so the
        // gradient is black whatever color is.
        int f = 255 - (y << 3);
        pixels[i] = f << 24;
      }
      else
      {
        // Row 30 gets alpha 0 and row 59 gets 29 * 8 = 232, a mirror of the upper half.
        int f = (y - 30) << 3;
        pixels[i] = f << 24;
      }
    }
  }
  /**
   * Advances the effect by one step, and sets isFinished when the mode has an end; modes 4 and 5
   * never end here, and mode 6 only unregisters.
   */
  public final void update()
  {
    switch ( (this.mode) )
    {
      default:
        frameCounter++;

        for ( int i = 0; i < particles.length; i++ )
        {
          particles[i][0] += particles[i][2];
          particles[i][1] += particles[i][3];

          // The check reads the value before the decrement, and when it is below -1 the counter is
          // reset to frameDelay and only the particle being visited steps its frame.
          if ( frameCounter-- < -1 )
          {
            frameCounter = frameDelay;
            particles[i][4] = (short) (++particles[i][4]);
            // Passing the last frame wraps to frame 0 and respawns the particle through
            // initSegment, which makes the effect loop.
            if ( particles[i][4] > sprite.FRAME.length - 1 )
            {
              particles[i][4] = 0;
              initSegment( i );
            }
          }

          // An interval of 0 means the x step is never re-rolled; otherwise the counter in slot 7
          // triggers a new x step every interval updates.
          if ( particles[i][5] != 0 )
          {
            particles[i][7] = (short) (++particles[i][7]);
            if ( particles[i][7] >= particles[i][5] )
            {
              particles[i][7] = 0;
              particles[i][2] = rollParam( 2 );
            }
          }

          if ( particles[i][6] != 0 )
          {
            particles[i][8] = (short) (++particles[i][8]);
            if ( particles[i][8] >= particles[i][6] )
            {
              particles[i][8] = 0;
              particles[i][3] = rollParam( 3 );
            }
          }
        }
        break;
      case 6:
        // flash in
        if ( progress < 50 )
        {
          progress = (short) (++progress);

          // once progress reaches 50 the transition unregisters itself
          if ( tracked && progress == 50 )
          {
            unregister();
          }
        }
        break;
      case 7:
        // flash out
        if ( progress > 0 )
        {
          progress = (short) (--progress);
        }
        else
        {
          // Mode 7 finishes one update after the bars reach height 0.
          isFinished = true;
        }
        break;
      case 2:
      case 3:
        fillBuffer();
        // fillBuffer runs before the increment, so with fadeStep 15 the alphas are 0, 15, ..., 255
        // and the 18th update lifts progress to 270 and ends the fade.
        progress += fadeStep;
        // All alpha values have been passed
        if ( progress > 255 )
        {
          isFinished = true;
        }
        break;
      case 0:
      case 1:
      {
        boolean complete = true;
        if ( pattern == 9 )
        {
          // Progress gradient gradually
          if ( progress < 180 + 30 )
          {
            // Completion needs progress of at least 210 (180 + 30), so the 30-row gradient band
            // has passed the screen's midline.
            complete = false;
          }
          progress += 4;
        }
        else
        {
          int size = slotCount();
          if ( mode == 0 )
          {
            for ( int i = 0; i < size; i++ )
            {
              // Slot i begins growing only once progress exceeds i, which makes the wipe ripple
              // one slot per update; pattern 4 grows every slot at once.
              if ( pattern == 4 || (i < progress && pixels[i] <= 16) )
              {
                pixels[i] += 2;
              }
              // A slot counts as done once it passes 16, which from 0 in steps of 2 means 18.
              if ( pixels[i] <= 16 )
              {
                complete = false;
              }
            }
          }
          else
          {
            for ( int i = 0; i < size; i++ )
            {
              if ( pattern == 4 || (i < progress && pixels[i] > 0) )
              {
                pixels[i] -= 2;
              }
              if ( pixels[i] > 0 )
              {
                complete = false;
              }
            }
          }
          // progress feeds the stagger check above, and it is raised after the slots are updated.
          progress++;
        }
        isFinished = complete;
      }
      break;
      case 8:
        // Increments 11 times before finishing, so the flash alternates colours across those
        // frames.
        progress++;
        if ( progress > 10 )
        {
          isFinished = true;
        }
        break;
      // Static covers with no end condition; the caller has to remove them.
      case 4:
      case 5:
        break;
      
    }
  }
  public final void render( Graphics graphics )
  {
    // Resets the clip to the full screen, since the particle sprites and the bars are drawn
    // without clipping of their own.
    graphics.setClip( 0, 0, 640, 360 );
    
    switch ( (this.mode) )
    {
      default:
      {
        if ( type == 2 )
        {
          for ( int i = 0; i < particles.length; i++ )
          {
            sprite.draw(  graphics, particles[i][0] - game.scene.camera.x, particles[i][1] - game.scene.camera.y, particles[i][4] );
          }
        }
        else
        {
          for ( int i = 0; i < particles.length; i++ )
          {
            sprite.draw(  graphics, particles[i][0], particles[i][1], particles[i][4] );
          }
        }
      }
      break;

      case 8:
          int fillColor = 0;
          // Even steps draw color and odd steps draw altColor, so the screen alternates between
          // them.
          if ( progress % 2 == 0 )
          {
            fillColor = color;
          }
          else
          {
            fillColor = altColor; 
          }
          // An altColor of -1 leaves odd frames undrawn instead of filling with that value.
          if ( fillColor != -1 )
          {
            graphics.setColor( fillColor );
            graphics.fillRect( 0, 0, 640, 360 );
          }
        break;
      case 7:
        graphics.setColor( color );
        // Bars at the top and bottom edge, each progress pixels high; with progress 50 they cover
        // 50 pixels at each edge.
        graphics.fillRect( 0, 0, 640, (int) progress );
        graphics.fillRect( 0, 360 - (int) progress, 640, (int) progress );
        break;
      case 6:
        graphics.setColor( color );
        graphics.fillRect( 0, 0, 640, progress );
        graphics.fillRect( 0, 360 - progress, 640, progress );
        break;
      case 4:
        graphics.setColor( color );
        graphics.fillRect( 0, 0, 640, 360 );
        break;
      case 3:
      case 2:
      case 5:
        {
          short[][] POINTS = new short[][]
          {
            { 0, 0 }, { 320, 0 }, { 0, 180 }, { 320, 180 }
          };
          // the 320x180 buffer is drawn once per screen quarter
          for ( int i = 3; i >= 0; i-- )
          {
            // The same 320x180 buffer, with scan length 320, is drawn at the origin of each screen
            // quarter, and the alpha in it is applied.
            graphics.drawRGB( pixels, 0, 320, POINTS[i][0], POINTS[i][1], 320, 180, true );
          }
        }
      break;
      case 0:
      case 1:
      {
        graphics.setColor( color );
        final int LENGTH = 16;
        boolean positive = this.mode == 0;
        int size = slotCount();
        switch ( pattern )
        {
          case 4:
            // Pattern 4 draws 23 horizontal lines (23 * 16 = 368 covers 360) that all use
            // pixels[1] as their height, plus 40 vertical columns.
            for ( int i = 0; i < 23; i++ )
            {
              graphics.fillRect( 0, i << 4, 640, pixels[1] );
            }
            for ( int i = 0; i < size; i++ )
            {
              graphics.fillRect( i << 4, 0, pixels[i], 360 );
            }
            break;
          case 7:
            for ( int i = 0; i < size; i++ )
            {
              graphics.fillRect( i << 4, 0, pixels[i], 360 );
            }
            for ( int i = 0; i < size; i++ )
            {
              graphics.fillRect( 0, i << 4, 640, pixels[i] );
            }
            break;
          // Mode 0 example: with slot 0 at 8, rectangles cover y 172 to 180 and 180 to 188, and
          // later slots join further out, so the cover spreads from the midline; mode 1 shrinks
          // bars anchored from the top and bottom edges.
          case 0:
            if ( positive )
            {
              for ( int i = 0; i < size; i++ )
              {
                graphics.fillRect( 0, (180 - ((i << 4) + pixels[i])), 640, pixels[i] );
                graphics.fillRect( 0, (180 + (i << 4)), 640, pixels[i] );
              }
            }
            else
            {
              for ( int i = 0; i < size; i++ )
              {
                graphics.fillRect( 0, (i << 4) + LENGTH - pixels[i], 640, pixels[i] );
                graphics.fillRect( 0, 360 - ((i + 1) << 4), 640, pixels[i] );
              }
            }
            break;
          case 1:
          {
            if ( positive )
            {
              for ( int i = 0; i < size; i++ )
              {
                graphics.fillRect( 320 - ((i << 4) + pixels[i]), 0, pixels[i], 360 );
                graphics.fillRect( 320 + (i << 4), 0, pixels[i], 360 );
              }
            }
            else
            {
              for ( int i = 0; i < size; i++ )
              {
                graphics.fillRect( (i << 4) + LENGTH - pixels[i], 0, pixels[i], 360 );
                graphics.fillRect( 640 - ((i + 1) << 4), 0, pixels[i], 360 );
              }
            }
          }
          break;
          case 2:
            if ( positive )
            {
              for ( int i = 0; i < size; i++ )
              {
                graphics.fillRect( 0, i << 4, 640, pixels[i] );
                graphics.fillRect( 0, 360 - (i << 4) - pixels[i], 640, pixels[i] );
              }
            }
            else
            {
              for ( int i = 0; i < size; i++ )
              {
                graphics.fillRect( 0, 180 - ((i + 1) << 4), 640, pixels[i] );
                graphics.fillRect( 0, 180 + ((i << 4) + LENGTH - pixels[i]), 640, pixels[i] );
              }
            }
            break;
          case 3:
            if ( positive )
            {
              for ( int i = 0; i < size; i++ )
              {
                graphics.fillRect( i << 4, 0, pixels[i], 360 );
                graphics.fillRect( 640 - (i << 4) - pixels[i], 0, pixels[i], 360 );
              }
            }
            else
            {
              for ( int i = 0; i < size; i++ )
              {
                graphics.fillRect( 320 - ((i + 1) << 4), 0, pixels[i], 360 );
                graphics.fillRect( 320 + ((i << 4) + LENGTH - pixels[i]), 0, pixels[i], 360 );
              }
            }
            break;
          case 8:
            // Draw both
            if ( positive )
            {
              for ( int i = 0; i < size; i++ )
              {
                graphics.fillRect( 0, i << 4, 640, pixels[i] );
                graphics.fillRect( 0, 360 - (i << 4) - pixels[i], 640, pixels[i] );

                // The vertical bars are offset by 7 slots, so they start away from the left edge
                // and from the centre in the mode 1 layout.
                final int col = i + 7;
                if ( col >= 0 )
                {
                  graphics.fillRect( (col) << 4, 0, pixels[i], 360 );
                  graphics.fillRect( 640 - (col << 4) - pixels[i], 0, pixels[i], 360 );
                }
              }
            }
            else
            {
              for ( int i = 0; i < size; i++ )
              {
                graphics.fillRect( 0, 180 - ((i + 1) << 4), 640, pixels[i] );
                graphics.fillRect( 0, 180 + ((i << 4) + LENGTH - pixels[i]), 640, pixels[i] );
                final int col = i + 7;
                if ( col >= 0 )
                {
                  graphics.fillRect( 320 - ((col + 1) << 4), 0, pixels[i], 360 );
                  graphics.fillRect( 320 + ((col << 4) + LENGTH - pixels[i]), 0, pixels[i], 360 );
                }
              }
            }
            break;
          case 5:
            {
              for ( int i = 0; i < size; i++ )
              {
                // Draws a grid of 40 by 23 squares, each pixels[i] wide and high, so every column
                // grows as its own slot does.
                for ( int k = 0; k < 23; k++ )
                {
                  graphics.fillRect( (i << 4), (k << 4), pixels[i], pixels[i] );
                }
              }
            }
          break;
          case 6:
            if ( positive )
            {
              for ( int i = 0; i < size; i++ )
              {
                graphics.fillRect( (i << 4), 0, pixels[i], 360 );
              }
            }
            else
            {
              for ( int i = 0; i < size; i++ )
              {
                // Mode 1 walks the columns from right to left, so the reveal runs in the opposite
                // direction to the mode 0 cover.
                graphics.fillRect( (size - (i) - 1) << 4, 0, pixels[i], 360 );
              }
            }
              
            break;
          // gradual appendage
          case 9:
          {
            // y is the edge of the moving band in mode 0 and moves inward from 180 in mode 1; the
            // solid fill sits 30 pixels behind the gradient.
            int y = positive ? progress : 180 - progress;
            if ( y > 30 )
            {
              graphics.fillRect( 0, 0, 640, y - 30 );
              graphics.fillRect( 0, 360 - y + 30, 640, y - 30 );
            }
            graphics.drawRGB( pixels, 0, 640, 0, y - 30, 640, 30, true );
            // 160 * 120 = 19200 = 30 * 640, so this draws gradient rows 30 to 59, whose alpha
            // rises toward the bottom edge.
            graphics.drawRGB( pixels, 160 * 120, 640, 0, 360 - y, 640, 30, true );
          }
          break;
        }
      }
      break;
    }
  }
  /**
   * Undoes the counting the constructor did for a tracked transition; mode 6 calls it when its
   * bars reach 50.
   */
  public final void unregister()
  {
    if ( tracked )
    {
      // Remove one object from layer state
      Midlet.controller.objectState.layerCount--;
      
      // Remove one object from overall state
      Midlet.controller.objectState.totalCount--;
    }
  }
  /**
   * Only particle modes create a sprite; the null check makes a second call do nothing.
   */
  public final void dispose()
  {
    if ( sprite != null )
    {
      sprite.release();
      sprite = null;
    }
  }
  
  /** Alpha added to the progress on each fade step. */
  public byte fadeStep = 15;
  /** Indicate if transition has finished. */
  public boolean isFinished;
  /**
   * A value of 2 keeps particle positions in world coordinates, offset by the scene camera when
   * rolled and when drawn.
   */
  public byte type;
  public byte mode;
  public boolean isActive;
  public short layer;
  public boolean tracked;
}
