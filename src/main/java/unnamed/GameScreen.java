package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The game's core (screen 1): the world and its party, gold, gems, flags and items; the message
 * box, the pointer pad, the save slots and the script commands.
 */
public final class GameScreen extends Screen {
    public AppController app;
    public MessageDialog dialog;
    public PointerFocus pointer;
    /** The save slots' store. */
    public static final SaveStore records = new SaveStore();
    public int dialogCount;
    public int modalCount;
    public int selectedOption;
    /** New-game data: "gold gems", the player's sprite, then the items held (id count pairs). */
    private static final String[] GAME = GraphicsUtil.readTable("/data/game");
    /** Each stage's start tile, "x y", a line a stage. */
    private static final String[] STAGES = GraphicsUtil.readTable("/data/stages");
    public final MapScene world = new MapScene();
    /** The world's on-screen buttons. */
    public final WorldButtons buttons = new WorldButtons();
    public Vector party = new Vector();
    public int gold;
    public int gems;
    public byte[] flags = new byte[64];
    public int aliveCount;
    public int totalCount;
    public int screenDepth;
    public int menuDepth;
    public int returnMode;
    /** The in-game menu. */
    public GameMenu menu;
    /** Where a jump from the menu (`103) came from: stage and player position; stage -1 when none. */
    private int jumpStage = -1;
    private int jumpX;
    private int jumpY;

    public GameScreen(AppController app) {
        this.app = app;
        dialog = new MessageDialog(this);
        pointer = new PointerFocus();
        pointer.enabledMask = 7;
    }

    public void setScreen(int n) {
        app.setScreen(n);
    }

    // === messages ===

    public void showDialog(int icon, String text, String options, boolean timed, int timeout) {
        dialog.show(icon, text, options, timed, false, timeout);
    }

    public void showMessage(String text) {
        dialog.show(-1, text, null, false, false, 0);
    }

    /**
     * Runs script lines: each command is a line "`N" followed by its argument lines. `73 shows the
     * text that follows.
     */
    public void runCommands(String[] lines, boolean now) {
        for (int i = 0; i < lines.length; i++) {
            if (!lines[i].startsWith("`")) {
                continue;
            }
            int cmd = Integer.parseInt(lines[i].substring(1));
            String arg = i + 1 < lines.length && !lines[i + 1].startsWith("`") ? lines[i + 1] : null;
            switch (cmd) {
                case 7:
                    newGame(Integer.parseInt(arg));
                    break;
                case 73:
                    showMessage(arg);
                    break;
                case 103:
                    jumpStage = world.stageId;
                    jumpX = world.player.destX;
                    jumpY = world.player.destY;
                    break;
            }
        }
    }

    /**
     * Runs the open message box; the game screen types its text out one character a frame
     * (timer), and once all of it shows, the box waits for its key or its timeout.
     */
    void updateDialog() {
        MessageDialog d = dialog;
        d.update();
        if (d.running && !d.animating && d.typing && d.timer >= d.text.length()) {
            d.typing = false;
        }
    }

    /** Draws the open message box: its opening frame, then the box, icon, text and options. */
    void paintDialog(Graphics g) {
        MessageDialog d = dialog;
        if (d.isIdle()) {
            return;
        }
        g.setClip(0, 0, 640, 360);
        if (d.animating) {
            g.setColor(0x203050);
            g.fillRect(d.frameX, d.frameY, d.frameW, d.frameH);
            return;
        }
        g.setColor(0x203050);
        g.fillRect(d.posX, d.posY, d.width, d.height);
        g.setColor(0xc0c0c0);
        g.drawRect(d.posX, d.posY, d.width - 1, d.height - 1);
        int x = d.posX + 9;
        if (d.icon != null) {
            g.drawImage(d.icon, d.posX + 4, d.posY + 4, Graphics.TOP | Graphics.LEFT);
            x += d.icon.getWidth();
        }
        g.setColor(0xffffff);
        int first = d.lineOffsets != null && (d.timed || d.paged) ? d.lineOffsets[0] : 0;
        GraphicsUtil.drawText(g, d.text.substring(0, Math.min(d.timer, d.textPos)), x + first, d.posY + 4,
            d.posX + d.width - 9 - x, d.height, null);
        if (d.list != null) {
            d.list.paint(g);
        } else if (!d.typing && !d.timed) {
            d.animator.draw(g, d.posX + d.width - 16, d.posY + d.height - 16);
        }
    }

    // === the world ===

    /** A new game on the stage: the party, gold, gems and items from data. */
    void newGame(int stage) {
        int[] v = GraphicsUtil.parseInts(GAME[0]);
        gold = v[0];
        gems = v[1];
        flags = new byte[flags.length];
        party.removeAllElements();
        String[] units = GraphicsUtil.readTable("/data/units");
        for (int i = 0; i < units.length; i++) {
            party.addElement(new Unit(units[i]));
        }
        Assets.readItems();
        int[] held = GraphicsUtil.parseInts(GAME[2]);
        for (int i = 0; i < held.length; i += 2) {
            Assets.addItem(held[i], held[i + 1]);
        }
        startParty();
        startScene(stage);
    }

    /** A new or loaded party: the worn items are counted, and the menu starts closed. */
    private void startParty() {
        for (int i = 0; i < party.size(); i++) {
            short[] worn = ((Unit) party.elementAt(i)).equipment;
            for (int k = 0; k < worn.length; k++) {
                if (worn[k] >= 0) {
                    Assets.getItem(worn[k]).equipped++;
                }
            }
        }
        if (menu != null && menu.active) {
            menu.close();
        }
        menu = new GameMenu(this);
        jumpStage = -1;
    }

    public void addGold(int n, boolean unused) {
        gold += n;
    }

    public void addGems(int n, boolean unused) {
        gems += n;
    }

    /** Shows the world on the stage, the player on its start tile. */
    public void startScene(int id) {
        int[] at = GraphicsUtil.parseInts(STAGES[id]);
        enterStage(id, at[0] << 4, at[1] << 4);
    }

    /**
     * Shows the world on the stage with the player at (x, y): a new stage's map and objects are
     * read, the same stage keeps its objects.
     */
    void enterStage(int id, int x, int y) {
        MapScene w = world;
        TileBuffer map = w.map;
        if (id != w.stageId) {
            for (int i = w.sprites.size() - 1; i >= 0; i--) {
                ((Sprite) w.sprites.elementAt(i)).dispose();
            }
            w.sprites.removeAllElements();
        } else {
            w.sprites.removeElement(w.player);
        }
        w.stageId = id;
        w.game = app;
        map.load("/map/" + id);
        map.tileset = Assets.load("tiles");
        map.tilesPerRow = (short) (map.tileset.getWidth() >> 4);
        w.addPlayer(GAME[1]);
        w.target = w.player;
        w.player.place((short) x, (short) y, (byte) -1);
        map.scrollTo(x, y);
        map.render();
        w.visible = true;
        w.syncSpriteStates();
        pointer.active = !menuShown();
        setScreen(1);
    }

    /** The in-game menu is shown, not hidden by a jump. */
    private boolean menuShown() {
        return menu != null && menu.active && jumpStage < 0;
    }

    /**
     * Runs the menu while it is shown, else the world: the player walks, and the world keys open
     * the menu (32), the shop (256), item use for gems (1024) or help (2048); after a jump from
     * the menu, back (64) returns to where it came from and shows the menu as it was.
     */
    public void update() {
        if (!world.visible) {
            return;
        }
        if (menuShown()) {
            menu.update();
            return;
        }
        pointer.active = true;
        int keys = KeyState.getKeys();
        if (jumpStage >= 0 && keys == 64) {
            KeyState.clearKeys();
            int stage = jumpStage;
            jumpStage = -1;
            enterStage(stage, jumpX, jumpY);
            screenDepth++;
            return;
        }
        int page = jumpStage >= 0 ? -1 : keys == 32 ? 7 : keys == 256 ? 11 : keys == 1024 ? 34 : keys == 2048 ? 36 : -1;
        if (page >= 0) {
            KeyState.clearKeys();
            openMenu(page);
            return;
        }
        walk();
        world.update();
    }

    /** Opens the menu on a page; the shop's goods and the items usable for gems come from data. */
    void openMenu(int page) {
        menu.state = (short) page;
        menu.reset();
        if (page == 11) {
            menu.shopPanel.setItems(itemsOf(GraphicsUtil.parseInts(GraphicsUtil.RULES[3]), false));
            int[] v = GraphicsUtil.parseInts(GraphicsUtil.RULES[4]);
            menu.oneOnlyGoods = new Vector();
            for (int i = 0; i + 2 < v.length; i += 3) {
                menu.oneOnlyGoods.addElement(new short[] {(short) v[i], (short) v[i + 1], (short) v[i + 2]});
            }
        } else if (page == 34 && menu.active) {
            menu.gemItemPanel.setItems(itemsOf(GraphicsUtil.parseInts(GraphicsUtil.RULES[5]), true));
        }
    }

    /** The items with these ids; with held, only those the party has. */
    private static Vector itemsOf(int[] ids, boolean held) {
        Vector v = new Vector();
        for (int i = 0; i < ids.length; i++) {
            ListItem item = Assets.getItem(ids[i]);
            if (!held || item.count > 0) {
                v.addElement(item);
            }
        }
        return v;
    }

    public void render(Graphics g) {
        world.paint(g);
        if (menuShown()) {
            menu.paint(g);
        } else if (world.visible) {
            GraphicsUtil.drawPanel(g, buttons.animator, 20, 0);
        }
    }

    public void handlePointer(int x, int y) {
        if (menuShown()) {
            menu.pointerPressed(x, y);
        } else if (world.visible) {
            world.handlePointerPressed(x, y);
        }
    }

    /** Once on a whole tile, an arrow key walks the player to the next one if its collision byte is 0. */
    private void walk() {
        Sprite p = world.player;
        int k = KeyState.getKeys();
        int dir = (k & 1) != 0 ? 0 : (k & 8) != 0 ? 1 : (k & 2) != 0 ? 2 : (k & 4) != 0 ? 3 : -1;
        if (dir < 0 || p.posX != p.destX || p.posY != p.destY) {
            return;
        }
        p.dir = (byte) dir;
        int tx = (p.posX >> 4) + (dir == 1 ? 1 : dir == 3 ? -1 : 0);
        int ty = (p.posY >> 4) + (dir == 2 ? 1 : dir == 0 ? -1 : 0);
        TileBuffer map = world.map;
        if (tx >= 0 && ty >= 0 && tx < map.mapCols && ty < map.mapRows && map.collision[ty * map.mapCols + tx] == 0) {
            p.destX = tx << 4;
            p.destY = ty << 4;
        }
    }

    // === save slots ===

    /** The names of the three save slots; an empty slot's name ends with texts[29]. */
    public static String[] slotNames() {
        String[] names = new String[SaveStore.SLOTS];
        for (int i = 0; i < names.length; i++) {
            byte[] data = records.read(i);
            String name = null;
            try {
                name = new DataInputStream(new ByteArrayInputStream(data)).readUTF();
            } catch (Exception e) {
                // an empty or unreadable slot
            }
            names[i] = name != null ? name : (i + 1) + " " + GraphicsUtil.texts[29];
        }
        return names;
    }

    /**
     * Saves (true) or loads (false) a slot and shows the world loaded; false when that fails. A
     * record holds its name, the stage, the player's position, gold, gems, flags, the item counts
     * and the party.
     */
    public boolean selectSlot(byte slot, boolean save) {
        try {
            if (save) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeUTF((slot + 1) + " " + GraphicsUtil.texts[30] + world.stageId + " " + GraphicsUtil.texts[31] + gold);
                out.writeShort(world.stageId);
                out.writeShort(world.player.destX);
                out.writeShort(world.player.destY);
                out.writeInt(gold);
                out.writeInt(gems);
                out.write(flags);
                out.writeShort(Assets.items.length);
                for (int i = 0; i < Assets.items.length; i++) {
                    out.writeShort(Assets.items[i].count);
                }
                out.writeByte(party.size());
                for (int i = 0; i < party.size(); i++) {
                    ((Unit) party.elementAt(i)).write(out);
                }
                return records.write(slot, bytes.toByteArray());
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(records.read(slot)));
            in.readUTF();
            int stage = in.readShort();
            int x = in.readShort();
            int y = in.readShort();
            int newGold = in.readInt();
            int newGems = in.readInt();
            byte[] newFlags = new byte[flags.length];
            in.readFully(newFlags);
            int[] counts = new int[in.readShort()];
            for (int i = 0; i < counts.length; i++) {
                counts[i] = in.readShort();
            }
            Vector units = new Vector();
            for (int i = in.readByte(); i > 0; i--) {
                units.addElement(new Unit(in));
            }
            gold = newGold;
            gems = newGems;
            flags = newFlags;
            party = units;
            Assets.readItems();
            for (int i = 0; i < counts.length && i < Assets.items.length; i++) {
                Assets.items[i].count = counts[i];
            }
            startParty();
            enterStage(stage, x, y);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
