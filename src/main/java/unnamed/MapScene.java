/*
 * Runs one map screen: update ticks and depth-sorts the sprites, moves the camera, refreshes the
 * wrap-around tile buffer and steps the particles. paint then draws that buffer, the sprites
 * offset by the scroll, and the particles in screen coordinates. The camera either pans toward
 * lastX/lastY while followTarget is set or follows target through scrollTo. update writes the
 * buffer's scroll and origin fields and paint reads them, so paint shows the buffer as the last
 * update left it. Finishing a pan and landing a particle both lower counters on the game's core.
 */
package unnamed;

import Engine.Midlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MapScene
  extends Screen
{
  public boolean visible;
  /**
   * While true, update pans the scroll toward lastX/lastY instead of following target, and it
   * clears itself once both gaps reach zero.
   */
  public boolean followTarget;
  public Sprite target;
  public Sprite player;
  public Vector particles;
  public Vector sprites;
  public TileBuffer map;
  public short[][] tileMap;
  public Vector pendingEvents;
  public Vector triggers;
  public Vector activeSprites;
  public short lastX;
  public short lastY;
  /**
   * Largest scroll change per axis in one update of a pan.
   */
  public short maxStep;
  /**
   * -1 means no stage; syncSpriteStates only applies rules whose stage equals this value.
   */
  public int stageId;
  public byte mode;
  public AppController game;
  /**
   * -1 selects the tile map as background; any other value is filled as a solid color instead.
   */
  public int backgroundColor;
  
  public MapScene()
  {
    this.pendingEvents = new Vector();
    this.sprites = new Vector();
    this.triggers = new Vector();
    this.activeSprites = new Vector();
    this.stageId = -1;
    this.backgroundColor = -1;
    this.map = new TileBuffer();
  }
  
  public final void addPlayer(String sheetName)
  {
    this.player = new Sprite(0, 0, (byte)0, (byte)2, sheetName, 
      Database.getString("manual"), null, (byte)2, null);
    // The player also joins sprites, so it is ticked, sorted and drawn like any other sprite.
    this.sprites.addElement(this.player);
  }
  
  public final void paint(Graphics g)
  {
    g.setClip(0, 0, 640, 360);
    if (this.visible)
    {
      if (this.backgroundColor == -1)
      {
        // The tile buffer wraps around, so it is drawn in up to four pieces.
        // Negative sub-tile offset into the top-left tile. Example: scrollX 37 gives -5. An axis
        // that fits the screen never scrolls.
        short offsetX = map.fitsWidth ? 0 : (short)-(map.scrollX % 16);
        short offsetY = map.fitsHeight ? 0 : (short)-(map.scrollY % 16);
        g.setClip(0, 0, 640, 360);
        // Main piece: the buffer from its origin (bufferX, bufferY) to its right and bottom edges.
        // Example: with a 672-wide buffer, bufferX 32 and offsetX -5, the clip is 640 wide from x
        // -5 and the image is drawn at -37, so buffer column 32 lands at x -5.
        g.clipRect(offsetX, offsetY, map.bufferWidth - map.bufferX, 
          map.bufferHeight - map.bufferY);
        g.drawImage(map.buffer, offsetX - map.bufferX, 
          offsetY - map.bufferY, Graphics.TOP | Graphics.LEFT);
        if (map.bufferX > 0)
        {
          g.setClip(0, 0, 640, 360);
          // Right piece: the buffer columns left of bufferX, which wrapped around, placed right
          // after the main piece; with the numbers above it is 32 wide at x 635, where buffer
          // column 0 lands.
          g.clipRect(offsetX + map.bufferWidth - map.bufferX, offsetY, 
            map.bufferX, map.bufferHeight - map.bufferY);
          g.drawImage(map.buffer, offsetX + map.bufferWidth - map.bufferX, 
            offsetY - map.bufferY, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, 640, 360);
        // Bottom piece: the wrapped rows above bufferY; with bufferY 0 its clip has zero height
        // and nothing shows.
        g.clipRect(offsetX, offsetY + map.bufferHeight - map.bufferY, 
          map.bufferWidth - map.bufferX, map.bufferY);
        g.drawImage(map.buffer, offsetX - map.bufferX, 
          offsetY + map.bufferHeight - map.bufferY, Graphics.TOP | Graphics.LEFT);
        if (map.bufferY > 0)
        {
          g.setClip(0, 0, 640, 360);
          // Corner piece: the wrapped columns and rows together.
          g.clipRect(offsetX + map.bufferWidth - map.bufferX, 
            offsetY + map.bufferHeight - map.bufferY, map.bufferX, map.bufferY);
          g.drawImage(map.buffer, offsetX + map.bufferWidth - map.bufferX, 
            offsetY + map.bufferHeight - map.bufferY, Graphics.TOP | Graphics.LEFT);
        }
        // The full clip is restored so that sprites and particles are not cut to the last piece.
        g.setClip(0, 0, 640, 360);
      }
      else
      {
        g.setColor(this.backgroundColor);
        g.fillRect(0, 0, 640, 360);
      }
      // Sprites are drawn in list order, so the order left by bubbleSortSprites decides which
      // sprite covers which.
      int count = this.sprites.size();
      for (int i = 0; i < count; i++) {
        ((Sprite)this.sprites.elementAt(i)).draw(g, this.map.scrollX, this.map.scrollY);
      }
    }
    else
    {
      // A hidden scene is blanked to black and skips sprites, but particles are still drawn over
      // it.
      g.setColor(0);
      g.fillRect(0, 0, 640, 360);
    }
    if (this.particles != null) {
      for (int i = 0; i < this.particles.size(); i++)
      {
        Particle particle = (Particle)this.particles.elementAt(i);
        g.setClip(0, 0, 640, 360);
        // Particle positions are used as screen coordinates; the scroll is not applied to them.
        g.drawImage(particle.image, particle.x, particle.y, Graphics.TOP | Graphics.LEFT);
      }
    }
  }
  
  /**
   * Each rule is read as {sprite id, stage id, frame}. For entries whose type is neither 0 nor 3,
   * rules for the current stageId set that sprite's frame, and rules naming a sprite not on the
   * map are skipped.
   */
  final void syncSpriteStates()
  {
    for (StoryEntry entry : Database.infos) {
      if (entry.rules != null) {
        for (int[] rule : entry.rules) {
          if ((entry.type != 0) && 
            (entry.type != 3) && 
            (rule[1] == this.stageId))
          {
            Sprite sprite = findSprite(rule[0]);
            if (sprite != null) {
              sprite.setFrame((byte)rule[2]);
            }
          }
        }
      }
    }
  }
  
  public final void update()
  {
    if (this.visible)
    {
      // Sprites tick from the last index down to the first, before the list is re-sorted.
      for (int i = this.sprites.size() - 1; i >= 0; i--) {
        ((Sprite)this.sprites.elementAt(i)).tick();
      }
      bubbleSortSprites();
      if (this.followTarget)
      {
        // The pan closes the gap between the scroll and lastX/lastY: the longer axis is shortened
        // first until both gaps match, then the two move together. Example with maxStep 8, taking
        // sign as giving +1 or -1: dx 20, dy 5 moves x by 8; dx 12, dy 5 moves x by 7; dx 5, dy 5
        // moves both by 5.
        int dx = this.map.scrollX - this.lastX;
        int dy = this.map.scrollY - this.lastY;
        int settled = 1;
        if ((dx != 0) || (dy != 0))
        {
          settled = 0;
          if (Math.abs(dx) >= Math.abs(dy)) {
            this.map.scrollX -= (
              (Math.abs(Math.abs(dx) - Math.abs(dy)) > 0) && 
              (Math.abs(Math.abs(dx) - Math.abs(dy)) < this.maxStep) ? 
              GraphicsUtil.sign(dx) * Math.abs(Math.abs(dx) - 
              Math.abs(dy)) : 
              Math.abs(dx) > this.maxStep ? 
              GraphicsUtil.sign(dx) * this.maxStep : dx);
          }
          if (Math.abs(dx) <= Math.abs(dy)) {
            this.map.scrollY -= (
              (Math.abs(Math.abs(dx) - Math.abs(dy)) > 0) && 
              (Math.abs(Math.abs(dx) - Math.abs(dy)) < this.maxStep) ? 
              GraphicsUtil.sign(dy) * Math.abs(Math.abs(dx) - 
              Math.abs(dy)) : 
              Math.abs(dy) > this.maxStep ? 
              GraphicsUtil.sign(dy) * this.maxStep : dy);
          }
        }
        // Settling is seen one update after arrival, when both gaps start at zero; the pan then
        // ends and both core counters drop by one.
        if (settled != 0)
        {
          this.followTarget = false;
          this.game.core.aliveCount -= 1;
          this.game.core.totalCount -= 1;
        }
      }
      else if (this.target != null)
      {
        // Without a pan, the view is moved to target's position on every update.
        this.map.scrollTo(this.target.posX, this.target.posY);
      }
      // Redraw the buffer's entering row or column once the view crosses a tile boundary.
      short col = map.fitsWidth ? 0 : (short)(map.scrollX / 16);
      short row = map.fitsHeight ? 0 : (short)(map.scrollY / 16);
      if ((col != map.tileCol) || (row != map.tileRow))
      {
        // Columns are handled before rows, so the row pass below draws its new row with the
        // updated tileCol and bufferX, and the corner tile comes out right on a diagonal move.
        if (!map.fitsWidth)
        {
          int newCol = -1;
          // Moving left, the slot before bufferX (wrapping to the buffer's end) gets the new
          // leftmost column, col. Moving right, the new rightmost column, col + bufferCols - 1, is
          // drawn into the slot at bufferX, which held the column just scrolled off, and bufferX
          // then advances past it.
          if (col < map.tileCol)
          {
            map.bufferX -= 16;
            if (map.bufferX < 0) {
              map.bufferX = (short)(map.bufferWidth + map.bufferX);
            }
          }
          short drawX = map.bufferX;
          int drawY = map.bufferY;
          if (col < map.tileCol)
          {
            map.tileCol = col;
            newCol = col;
          }
          else if (col > map.tileCol)
          {
            newCol = col + map.bufferCols - 1;
          }
          if (newCol != -1)
          {
            // A map shorter than the screen is centred: the shift applies after the subtraction,
            // so mapHeight 200 gives (360 - 200) >> 1 = 80.
            int offsetY = map.fitsHeight ? 360 - map.mapHeight >> 1 : 0;
            for (int r = 0; r < map.bufferRows; r++)
            {
              // Rows are drawn from tileRow down, starting at buffer row bufferY and wrapping at
              // bufferHeight, which matches how paint unwraps the buffer.
              map.drawTile(r + map.tileRow, newCol, drawX, drawY + offsetY);
              drawY += 16;
              drawY %= map.bufferHeight;
            }
          }
          if (col > map.tileCol)
          {
            map.tileCol = col;
            map.bufferX += 16;
            map.bufferX %= map.bufferWidth;
          }
        }
        if (!map.fitsHeight)
        {
          // Same steps as the column pass, one row per tile boundary.
          int newRow = -1;
          if (row < map.tileRow)
          {
            map.bufferY -= 16;
            if (map.bufferY < 0) {
              map.bufferY = (short)(map.bufferHeight + map.bufferY);
            }
          }
          int drawX = map.bufferX;
          short drawY = map.bufferY;
          if (row < map.tileRow)
          {
            map.tileRow = row;
            newRow = row;
          }
          else if (row > map.tileRow)
          {
            newRow = row + map.bufferRows - 1;
          }
          if (newRow != -1)
          {
            // Horizontal centring for a map narrower than the screen, worked out the same way as
            // the height above.
            int offsetX = map.fitsWidth ? 640 - map.mapWidth >> 1 : 0;
            for (int c = 0; c < map.bufferCols; c++)
            {
              map.drawTile(newRow, map.tileCol + c, drawX + offsetX, drawY);
              drawX += 16;
              drawX %= map.bufferWidth;
            }
          }
          if (row > map.tileRow)
          {
            map.tileRow = row;
            map.bufferY += 16;
            map.bufferY %= map.bufferHeight;
          }
        }
      }
    }
    // Particles advance even while the scene is hidden.
    if (this.particles != null) {
      for (int i = this.particles.size() - 1; i >= 0; i--)
      {
        Particle particle = (Particle)this.particles.elementAt(i);
        // timer counts up on each update, and a particle moves only once it is above zero, after
        // which the timer is reset. A negative timer therefore delays the start: -3 waits three
        // updates and moves on the fourth.
        particle.timer++;
        if ((!particle.paused) && (particle.moving) && (particle.timer > 0))
        {
          particle.timer = 0;
          particle.stepX = (short)(particle.targetX - particle.x);
          // Each axis steps straight toward the target but by at most speed per update, so on a
          // diagonal move the shorter axis finishes first.
          if (Math.abs(particle.stepX) > particle.speed) {
            particle.stepX = (short)(particle.speed * GraphicsUtil.sign(particle.stepX));
          }
          particle.stepY = (short)(particle.targetY - particle.y);
          if (Math.abs(particle.stepY) > particle.speed) {
            particle.stepY = (short)(particle.speed * GraphicsUtil.sign(particle.stepY));
          }
          particle.x += particle.stepX;
          particle.y += particle.stepY;
          if ((particle.x == particle.targetX) && (particle.y == particle.targetY) && 
            (particle.moving))
          {
            // Arrival is handled once: moving is cleared, totalCount drops by one, and aliveCount
            // drops too when countsAsAlive is set.
            particle.moving = false;
            if (particle.countsAsAlive) {
              Midlet.game.core.aliveCount -= 1;
            }
            Midlet.game.core.totalCount -= 1;
          }
        }
      }
    }
  }
  
  /**
   * Exchange sort: each slot k is compared with every later slot and swapped when out of order.
   * Sprites with front set go after those without. Within the same group, lower posY comes first,
   * and on equal posY a sprite with id 0 goes after the other, so later entries are drawn on top.
   */
  private void bubbleSortSprites()
  {
    int i = this.sprites.size() - 1;
    int j = this.sprites.size();
    for (int k = 0; k < i; k++) {
      for (int m = k + 1; m < j; m++)
      {
        Sprite first = (Sprite)this.sprites.elementAt(k);
        Sprite second = (Sprite)this.sprites.elementAt(m);
        boolean swap = false;
        if ((first.front) && (!second.front)) {
          swap = true;
        } else if (first.front == second.front) {
          swap = (first.posY > second.posY) || (
            (first.posY == second.posY) && (first.id == 0));
        }
        if (swap)
        {
          this.sprites.setElementAt(second, k);
          this.sprites.setElementAt(first, m);
        }
      }
    }
  }
  
  /**
   * Searches from the end and removes only the first match, disposing it first. With duplicate ids
   * the one at the highest index goes, and an unknown id does nothing.
   */
  public final void removeSprite(int id)
  {
    for (int i = this.sprites.size() - 1; i >= 0; i--)
    {
      Sprite sprite = (Sprite)this.sprites.elementAt(i);
      if (id == sprite.id)
      {
        sprite.dispose();
        this.sprites.removeElementAt(i);
        break;
      }
    }
  }
  
  /**
   * Returns the highest-index sprite with this id, or null.
   */
  public final Sprite findSprite(int id)
  {
    for (int i = this.sprites.size() - 1; i >= 0; i--)
    {
      Sprite sprite;
      // An id of -1 never matches, even when id is -1.
      if (((sprite = (Sprite)this.sprites.elementAt(i)).id != -1) && (sprite.id == id)) {
        return sprite;
      }
    }
    return null;
  }
  
  /**
   * Removes only the highest-index trigger with this id; unlike removeSprite, nothing is disposed.
   */
  public final void removeTrigger(int id)
  {
    for (int i = this.triggers.size() - 1; i >= 0; i--) {
      if (((Trigger)this.triggers.elementAt(i)).id == id)
      {
        this.triggers.removeElementAt(i);
        break;
      }
    }
  }
  
  /**
   * Disposes every particle and drops the list. paint and update skip a null list, and a second
   * call returns at once.
   */
  public final void clearParticles()
  {
    if (this.particles == null) {
      return;
    }
    for (int i = this.particles.size() - 1; i >= 0; i--) {
      ((Particle)this.particles.elementAt(i)).dispose();
    }
    this.particles = null;
  }
  
  /**
   * Rebuilds activeSprites from scratch with the sprites whose kind is 1, in their current sorted
   * order.
   */
  public final void collectActiveSprites()
  {
    this.activeSprites.removeAllElements();
    for (int i = 0; i < this.sprites.size(); i++)
    {
      Sprite sprite;
      if ((sprite = (Sprite)this.sprites.elementAt(i)).kind == 1) {
        this.activeSprites.addElement(sprite);
      }
    }
  }
  
  public final void handlePointerPressed(int x, int y)
  {
    // Touches outside the 640x360 area are ignored. pickCode returns -1 when no option is hit.
    if (!GraphicsUtil.contains(x, y, 0, 0, 640, 360)) {
      return;
    }
    WorldButtons buttons = this.game.core.buttons;
    // Codes 0 to 4 pick an option from the buttons' animator. Each one maps to a single key bit
    // passed to KeyState.setKeys, and any other code sets nothing.
    byte[] codes = { 0, 1, 2, 3, 4 };
    byte code;
    if ((code = GraphicsUtil.pickCode(buttons.animator, x, y, 20, codes)) != -1) {
      switch (code)
      {
      case 0: 
        KeyState.setKeys(32);
        break;
      case 1: 
        KeyState.setKeys(64);
        break;
      case 2: 
        KeyState.setKeys(256);
        break;
      case 3: 
        KeyState.setKeys(1024);
        break;
      case 4: 
        KeyState.setKeys(2048);
      }
    }
  }
}
