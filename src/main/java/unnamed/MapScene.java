package unnamed;

import Engine.Midlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MapScene
  extends Screen
{
  public boolean visible;
  public boolean followTarget;
  public Sprite target;
  public Sprite cursor;
  /** The player's standing, read by the in-game menu. */
  public Sprite playerStatus;
  public Vector particles;
  public Vector sprites;
  public TileBuffer scroll;
  public short[][] tileMap;
  public Vector pendingEvents;
  public Vector triggers;
  public Vector activeSprites;
  public short lastX;
  public short lastY;
  public short maxStep;
  public int stageId;
  public byte mode;
  public AppController game;
  public int backgroundColor;
  
  public MapScene()
  {
    this.pendingEvents = new Vector();
    this.sprites = new Vector();
    this.triggers = new Vector();
    this.activeSprites = new Vector();
    // -1 means no stage. A backgroundColor of -1 makes paint draw the tile buffer instead of a
    // solid fill.
    this.stageId = -1;
    this.backgroundColor = -1;
    this.scroll = new TileBuffer();
  }
  
  public final void addMenuItem(String paramString)
  {
    this.cursor = new Sprite(0, 0, (byte)0, (byte)2, paramString, 
      Database.getString("manual"), null, (byte)2, null);
    // The cursor also joins sprites, so it is ticked, sorted and drawn like any other sprite.
    this.sprites.addElement(this.cursor);
  }
  
  public final void paint(Graphics paramGraphics)
  {
    paramGraphics.setClip(0, 0, 640, 360);
    if (this.visible)
    {
      if (this.backgroundColor == -1)
      {
        // The tile buffer wraps around, so it is drawn in up to four pieces.
        TileBuffer localTileMap = this.scroll;
        // Negative sub-tile offset into the top-left tile. Example: scrollX 37 gives -5. An axis
        // that fits the screen never scrolls.
        short offsetX = localTileMap.fitsWidth ? 0 : (short)-(localTileMap.scrollX % 16);
        short offsetY = localTileMap.fitsHeight ? 0 : (short)-(localTileMap.scrollY % 16);
        paramGraphics.setClip(0, 0, 640, 360);
        // The buffer is a ring with its origin at (bufferX, bufferY). This piece shows the part
        // from the origin to the buffer's bottom-right corner. The clip is reset each time because
        // clipRect only narrows the current clip.
        paramGraphics.clipRect(offsetX, offsetY, localTileMap.bufferWidth - localTileMap.bufferX, 
          localTileMap.bufferHeight - localTileMap.bufferY);
        // Anchor 20 is TOP | LEFT.
        paramGraphics.drawImage(localTileMap.buffer, offsetX - localTileMap.bufferX, 
          offsetY - localTileMap.bufferY, 20);
        if (localTileMap.bufferX > 0)
        {
          paramGraphics.setClip(0, 0, 640, 360);
          // Wrapped columns 0..bufferX of the buffer, placed to the right of the first piece.
          paramGraphics.clipRect(offsetX + localTileMap.bufferWidth - localTileMap.bufferX, offsetY, 
            localTileMap.bufferX, localTileMap.bufferHeight - localTileMap.bufferY);
          paramGraphics.drawImage(localTileMap.buffer, offsetX + localTileMap.bufferWidth - localTileMap.bufferX, 
            offsetY - localTileMap.bufferY, 20);
        }
        paramGraphics.setClip(0, 0, 640, 360);
        // Wrapped rows 0..bufferY of the buffer, placed below the first piece. When bufferY is 0
        // the clip has zero height.
        paramGraphics.clipRect(offsetX, offsetY + localTileMap.bufferHeight - localTileMap.bufferY, 
          localTileMap.bufferWidth - localTileMap.bufferX, localTileMap.bufferY);
        paramGraphics.drawImage(localTileMap.buffer, offsetX - localTileMap.bufferX, 
          offsetY + localTileMap.bufferHeight - localTileMap.bufferY, 20);
        if (localTileMap.bufferY > 0)
        {
          paramGraphics.setClip(0, 0, 640, 360);
          paramGraphics.clipRect(offsetX + localTileMap.bufferWidth - localTileMap.bufferX, 
            offsetY + localTileMap.bufferHeight - localTileMap.bufferY, localTileMap.bufferX, localTileMap.bufferY);
          paramGraphics.drawImage(localTileMap.buffer, offsetX + localTileMap.bufferWidth - localTileMap.bufferX, 
            offsetY + localTileMap.bufferHeight - localTileMap.bufferY, 20);
        }
        paramGraphics.setClip(0, 0, 640, 360);
      }
      else
      {
        paramGraphics.setColor(this.backgroundColor);
        paramGraphics.fillRect(0, 0, 640, 360);
      }
      // Drawn in list order, so the order set by bubbleSortSprites decides which sprite is on top.
      int count = this.sprites.size();
      for (int i = 0; i < count; i++) {
        ((Sprite)this.sprites.elementAt(i)).draw(paramGraphics, this.scroll.scrollX, this.scroll.scrollY);
      }
    }
    else
    {
      // The hidden scene still shows particles, drawn over the black fill.
      paramGraphics.setColor(0);
      paramGraphics.fillRect(0, 0, 640, 360);
    }
    if (this.particles != null) {
      for (int i = 0; i < this.particles.size(); i++)
      {
        Particle localParticle = (Particle)this.particles.elementAt(i);
        paramGraphics.setClip(0, 0, 640, 360);
        paramGraphics.drawImage(localParticle.image, localParticle.x, localParticle.y, 20);
      }
    }
  }
  
  final void syncSpriteStates()
  {
    for (StoryEntry localPlayerInfo : Database.infos) {
      if (localPlayerInfo.rules != null) {
        // Each rule is read as {sprite id, stage id, frame}; only rules for the current stage are
        // applied, and infos of type 0 or 3 are never applied.
        for (int[] localRule : localPlayerInfo.rules) {
          if ((localPlayerInfo.type != 0) && 
            (localPlayerInfo.type != 3) && 
            (localRule[1] == this.stageId))
          {
            Sprite localSprite = findSprite(localRule[0]);
            if (localSprite != null) {
              localSprite.setFrame((byte)localRule[2]);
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
      for (int i = this.sprites.size() - 1; i >= 0; i--) {
        ((Sprite)this.sprites.elementAt(i)).tick();
      }
      bubbleSortSprites();
      if (this.followTarget)
      {
        // Pans the view back toward lastX/lastY. The longer axis first moves until both offsets
        // are equal, then both axes move together, each step capped at maxStep. Example with
        // maxStep 8: offsets 10 and 5 give an X step of 5, then 5 and 5 move diagonally in one
        // step each.
        int i = this.scroll.scrollX - this.lastX;
        int k = this.scroll.scrollY - this.lastY;
        int m = 1;
        if ((i != 0) || (k != 0))
        {
          m = 0;
          if (Math.abs(i) >= Math.abs(k)) {
            this.scroll.scrollX -= (
              (Math.abs(Math.abs(i) - Math.abs(k)) > 0) && 
              (Math.abs(Math.abs(i) - Math.abs(k)) < this.maxStep) ? 
              GraphicsUtil.sign(i) * Math.abs(Math.abs(i) - 
              Math.abs(k)) : 
              Math.abs(i) > this.maxStep ? 
              GraphicsUtil.sign(i) * this.maxStep : i);
          }
          if (Math.abs(i) <= Math.abs(k)) {
            this.scroll.scrollY -= (
              (Math.abs(Math.abs(i) - Math.abs(k)) > 0) && 
              (Math.abs(Math.abs(i) - Math.abs(k)) < this.maxStep) ? 
              GraphicsUtil.sign(k) * Math.abs(Math.abs(i) - 
              Math.abs(k)) : 
              Math.abs(k) > this.maxStep ? 
              GraphicsUtil.sign(k) * this.maxStep : k);
          }
        }
        // Reached only in the frame where both offsets are zero. followTarget is cleared here, so
        // the two counters drop exactly once per pan.
        if (m != 0)
        {
          this.followTarget = false;
          this.game.context.aliveCount -= 1;
          this.game.context.totalCount -= 1;
        }
      }
      else if (this.target != null)
      {
        this.scroll.scrollTo(this.target.posX, this.target.posY);
      }
      // Redraw the buffer's entering row or column once the view crosses a tile boundary.
      TileBuffer localTileMap;
      short col = (localTileMap = this.scroll).fitsWidth ? 0 : (short)(localTileMap.scrollX / 16);
      short row = localTileMap.fitsHeight ? 0 : (short)(localTileMap.scrollY / 16);
      if ((col != localTileMap.tileCol) || (row != localTileMap.tileRow))
      {
        if (!localTileMap.fitsWidth)
        {
          int newCol = -1;
          // Scrolling left moves the ring origin back before drawing, so the new column lands in
          // the slot that becomes leftmost. Example: bufferX 0 becomes bufferWidth - 16.
          if (col < localTileMap.tileCol)
          {
            localTileMap.bufferX -= 16;
            if (localTileMap.bufferX < 0) {
              localTileMap.bufferX = (short)(localTileMap.bufferWidth + localTileMap.bufferX);
            }
          }
          short drawX = localTileMap.bufferX;
          int drawY = localTileMap.bufferY;
          if (col < localTileMap.tileCol)
          {
            localTileMap.tileCol = col;
            newCol = col;
          }
          else if (col > localTileMap.tileCol)
          {
            // Scrolling right redraws the slot at the current bufferX, which holds the column
            // leaving on the left, with the column entering on the right. The origin then advances
            // past it.
            newCol = col + localTileMap.bufferCols - 1;
          }
          if (newCol != -1)
          {
            // Same offset paint uses when the map is shorter than the screen. The subtraction
            // binds before the shift, so a mapHeight of 200 gives (360 - 200) / 2 = 80.
            int offsetY = localTileMap.fitsHeight ? 360 - localTileMap.mapHeight >> 1 : 0;
            for (int r = 0; r < localTileMap.bufferRows; r++)
            {
              localTileMap.drawTile(r + localTileMap.tileRow, newCol, drawX, drawY + offsetY);
              drawY += 16;
              // Rows start at bufferY and wrap, so each tile goes into its slot in the ring
              // buffer.
              drawY %= localTileMap.bufferHeight;
            }
          }
          if (col > localTileMap.tileCol)
          {
            localTileMap.tileCol = col;
            localTileMap.bufferX += 16;
            localTileMap.bufferX %= localTileMap.bufferWidth;
          }
        }
        // Runs after the column update, so a new row uses the updated tileCol and bufferX.
        if (!localTileMap.fitsHeight)
        {
          int newRow = -1;
          if (row < localTileMap.tileRow)
          {
            localTileMap.bufferY -= 16;
            if (localTileMap.bufferY < 0) {
              localTileMap.bufferY = (short)(localTileMap.bufferHeight + localTileMap.bufferY);
            }
          }
          int drawX = localTileMap.bufferX;
          short drawY = localTileMap.bufferY;
          if (row < localTileMap.tileRow)
          {
            localTileMap.tileRow = row;
            newRow = row;
          }
          else if (row > localTileMap.tileRow)
          {
            newRow = row + localTileMap.bufferRows - 1;
          }
          if (newRow != -1)
          {
            int offsetX = localTileMap.fitsWidth ? 640 - localTileMap.mapWidth >> 1 : 0;
            for (int c = 0; c < localTileMap.bufferCols; c++)
            {
              localTileMap.drawTile(newRow, localTileMap.tileCol + c, drawX + offsetX, drawY);
              drawX += 16;
              drawX %= localTileMap.bufferWidth;
            }
          }
          if (row > localTileMap.tileRow)
          {
            localTileMap.tileRow = row;
            localTileMap.bufferY += 16;
            localTileMap.bufferY %= localTileMap.bufferHeight;
          }
        }
      }
    }
    if (this.particles != null) {
      for (int i = this.particles.size() - 1; i >= 0; i--)
      {
        Particle localParticle = (Particle)this.particles.elementAt(i);
        localParticle.timer++;
        // timer is incremented first, so a particle moves every frame unless its timer was set
        // below zero, which delays it.
        if ((!localParticle.paused) && (localParticle.moving) && (localParticle.timer > 0))
        {
          localParticle.timer = 0;
          localParticle.stepX = (short)(localParticle.targetX - localParticle.x);
          // Each axis is clamped to speed per step. Example: from x 90 to 100 at speed 4, the
          // steps are 4, 4, 2.
          if (Math.abs(localParticle.stepX) > localParticle.speed) {
            localParticle.stepX = (short)(localParticle.speed * GraphicsUtil.sign(localParticle.stepX));
          }
          localParticle.stepY = (short)(localParticle.targetY - localParticle.y);
          if (Math.abs(localParticle.stepY) > localParticle.speed) {
            localParticle.stepY = (short)(localParticle.speed * GraphicsUtil.sign(localParticle.stepY));
          }
          localParticle.x += localParticle.stepX;
          localParticle.y += localParticle.stepY;
          if ((localParticle.x == localParticle.targetX) && (localParticle.y == localParticle.targetY) && 
            (localParticle.moving))
          {
            localParticle.moving = false;
            // moving is cleared here, so the counters drop only once per particle.
            if (localParticle.countsAsAlive) {
              Midlet.game.context.aliveCount -= 1;
            }
            Midlet.game.context.totalCount -= 1;
          }
        }
      }
    }
  }
  
  /**
   * Exchange sort run every frame. Non-front sprites come before front ones, then ascending posY;
   * on equal posY a sprite with id 0 moves later, so it is drawn on top.
   */
  private void bubbleSortSprites()
  {
    int i = this.sprites.size() - 1;
    int j = this.sprites.size();
    for (int k = 0; k < i; k++) {
      for (int m = k + 1; m < j; m++)
      {
        Sprite localSprite1 = (Sprite)this.sprites.elementAt(k);
        Sprite localSprite2 = (Sprite)this.sprites.elementAt(m);
        boolean bool = false;
        if ((localSprite1.front) && (!localSprite2.front)) {
          bool = true;
        } else if (localSprite1.front == localSprite2.front) {
          bool = (localSprite1.posY > localSprite2.posY) || (
            (localSprite1.posY == localSprite2.posY) && (localSprite1.id == 0));
        }
        if (bool)
        {
          this.sprites.setElementAt(localSprite2, k);
          this.sprites.setElementAt(localSprite1, m);
        }
      }
    }
  }
  
  public final void removeSprite(int paramInt)
  {
    // Only the last sprite with this id is disposed and removed.
    for (int i = this.sprites.size() - 1; i >= 0; i--)
    {
      Sprite localSprite = (Sprite)this.sprites.elementAt(i);
      if (paramInt == localSprite.id)
      {
        localSprite.dispose();
        this.sprites.removeElementAt(i);
        break;
      }
    }
  }
  
  public final Sprite findSprite(int paramInt)
  {
    for (int i = this.sprites.size() - 1; i >= 0; i--)
    {
      Sprite localSprite;
      // An id of -1 never matches, even when paramInt is -1.
      if (((localSprite = (Sprite)this.sprites.elementAt(i)).id != -1) && (localSprite.id == paramInt)) {
        return localSprite;
      }
    }
    return null;
  }
  
  public final void removeTrigger(int paramInt)
  {
    for (int i = this.triggers.size() - 1; i >= 0; i--) {
      if (((Trigger)this.triggers.elementAt(i)).id == paramInt)
      {
        this.triggers.removeElementAt(i);
        break;
      }
    }
  }
  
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
  
  public final void collectActiveSprites()
  {
    // Rebuilt each call, keeping the current sorted order.
    this.activeSprites.removeAllElements();
    for (int i = 0; i < this.sprites.size(); i++)
    {
      Sprite localSprite;
      if ((localSprite = (Sprite)this.sprites.elementAt(i)).kind == 1) {
        this.activeSprites.addElement(localSprite);
      }
    }
  }
  
  public final void handlePointerPressed(int paramInt1, int paramInt2)
  {
    // Touches outside the 640x360 area are ignored. pickCode returns -1 when no option is hit.
    if (!GraphicsUtil.contains(paramInt1, paramInt2, 0, 0, 640, 360)) {
      return;
    }
    WorldButtons localBattleMenu = this.game.context.unitIcons;
    byte[] arrayOfByte = { 0, 1, 2, 3, 4 };
    byte b;
    if ((b = GraphicsUtil.pickCode(localBattleMenu.animator, paramInt1, paramInt2, 20, arrayOfByte)) != -1) {
      switch (b)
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
