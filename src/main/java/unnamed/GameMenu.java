/*
 * Runs an in-game menu as a state machine over the short field state: update picks the frame's key
 * handling by state, draw and paint render the matching panels, and pointerPressed turns taps into
 * key codes or widget clicks. changeState does the setup a state needs (option frames, filtered
 * lists, text boxes, target units) and only then stores the new state, so its code still sees the
 * outgoing one. reset must run after state is chosen and before any update or paint, because it
 * builds the pointer sprite and the widgets that state's layout uses; close releases them and puts
 * state back to 7. Input comes from the shared KeyState, and handlers clear it once a key is
 * consumed.
 */
package unnamed;

import Engine.Midlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenu 
{
    /**
     * Item grid of the shop page (states 11 and 12); reset builds it only when the menu opens in
     * state 11.
     */
    public ItemGrid shopPanel;
    /**
     * Item grid of the gem item page (states 34 and 35); reset builds it only for state 34,
     * together with a units array of the party members whose getData(2) is not 0.
     */
    public ItemGrid gemItemPanel;
    /**
     * Skill list of the unit chosen by unitIndex, shown on states 19 and 21.
     */
    ListView listPanel;
    /**
     * Inventory grid for the item tabs; its current entry is the item that the use, equip, sell
     * and target steps act on.
     */
    ItemGrid itemPanel;
    ListView codexList;
    /**
     * Description pages of the chosen codex entry (state 33); messageBox carries the entry's
     * detail beside it.
     */
    PagedTextView textBox;
    /**
     * Codex entry opened from the list; set only when its status is not 1, and cleared by close.
     */
    private CodexEntry selectedEntry;
    /**
     * Scrolling text rebuilt by changeState or the handlers for whichever page needs one: slot
     * description, buy or sell prompt, skill upgrade line or codex detail. Draw code uses it
     * without a null check, so every state that draws it must have built it first.
     */
    ScrollingText messageBox;
    /**
     * Second scrolling text of the skill upgrade popup, holding the next skill's description.
     */
    private ScrollingText tipBox;
    /**
     * Items that fit the chosen equipment slot (state 17); while state 2 previews one, its current
     * entry is the item being confirmed.
     */
    ItemGrid commandPanel;
    PagedTextView helpText;
    /**
     * Layout and animation source of every panel: all part and rect ids passed to
     * GraphicsUtil.getRect here are read from it.
     */
    public LayoutSprite animator;
    LayoutSprite pointerSprite;
    LayoutSprite overlayAnimator;
    byte playerRank;
    boolean playerDead;
    GameScreen context;
    boolean active;
	/**
	 * Current page. 7 is the top page and the value close restores; reset reads it to decide which
	 * widgets to build.
	 */
	short state = 7;
	/**
	 * Read only at the start of changeState to pick cleanup: 22 resets the animator, 29 drops
	 * visibleUnits.
	 */
	short phase;
	short pendingOption;
	short pageCursor;
	/**
	 * Shared index: the equipment slot on the equipment pages and the file slot on the save and
	 * load pages.
	 */
	short selectedSlot;
	/**
	 * Item tab 0, 1 or 2; it picks the category in showItems, the tab highlight, and which list
	 * state (24, 27 or 31) to return to.
	 */
	short tabIndex;
	/**
	 * Unit shown on the skill pages, kept apart from unitCursor so the skill page keeps its own
	 * choice.
	 */
	short unitIndex;
	short codexCategory;
    /**
     * Party units the pages work on, in party order; unitCursor and unitIndex index it. The gem
     * page fills it with a filtered subset instead.
     */
    Unit[] units;
    /**
     * Units eligible for the item used in state 29, either only fainted or only non-fainted ones;
     * unitCursor indexes it there and selectTargets writes their selected flags.
     */
    private Unit[] visibleUnits;
    private Image[] unitIcons;
    byte unitCursor;
    FrameSheet unitSprite;
    private Image[] barImages;
    byte[] optionFrames;
    byte optionCursor;
	private int[] barLayout;
	private int[] numberLayout;
    private byte[] tabOrder;
    /**
     * Per-stat differences from previewEquip, one for each entry of statIndices.
     */
    private int[] statChanges;
    private byte[] statIndices;
    private byte delayTimer;
    String[] slotNames;
    short[] slotNameWidths;
    /**
     * Count in the buy or sell prompt, kept between 1 and the limit handleShop computes.
     */
    private short quantity;
    /**
     * 1 when the shop item is one-only; direction keys then leave quantity at 1.
     */
    private byte oneOnly;
    /**
     * Flag index cleared through GraphicsUtil.setFlag after a one-only item is bought.
     */
    private short oneOnlyFlag;
    private byte stepTick;
    /**
     * Total shown by drawQuantity: quantity times the price when buying, times price / 5 when
     * selling.
     */
    private int cost;
    public Vector oneOnlyGoods;
	/**
	 * Flag index that handleGemItems sets to 1 after each gem item use.
	 */
	public short turn;

    /**
     * Only loads the animator layout and keeps the screen; every other widget waits for reset, so
     * update and paint must not run before it.
     */
    public GameMenu(GameScreen context) 
    {
        this.animator = new LayoutSprite();
        this.animator.load("903");
        this.context = context;
    }

	/**
	 * Enters page t. The phase switch runs first, then the setup for t, and state is stored last.
	 * The cases for 23 with an unsellable item and 29 with no eligible unit show a message and
	 * return early, so state keeps its old value there.
	 */
	public final void changeState(int t) {
		switch (phase) {
			case 22:
				this.animator.reset();
				break;
				
			case 29: {
				this.visibleUnits = null;
				break;
			}
		}
		
		switch (t) {
		
			// Slot options: one option when the slot is empty, two when it holds an item.
			case 3: {
				Unit unit = this.units[this.unitCursor];
				
				if (unit.equipment[this.selectedSlot] == -1) {
					// optionFrames holds pairs: [2i] is the normal frame of option i and [2i+1] its
					// highlighted frame. Two entries make one option, four make two.
					this.optionFrames = new byte[] {
						29,
						30,
					};
					this.optionCursor = 0;
				}				
				else {
					this.optionFrames = new byte[] {
						33,
						34,
						35,
						36,
					};
					this.optionCursor = 0;
				}											
				
				break;
			}

			case 6: {
				this.animator.setAnimation(1);
				break;
			}
			
			case 8:
			case 9: {
				// Slot names are fetched again on each entry, and their widths measured once here
				// so paint can center them every frame.
				this.slotNames = GameScreen.slotNames();
				int length = this.slotNames.length;
				this.slotNameWidths = new short[length];
				for (int i = 0; i < length; i++) {
					this.slotNameWidths[i] = (short) GraphicsUtil.textWidth(this.slotNames[i]);
				}
				
				break;
			}
			
			case 10: {
				// Rank is copied at entry and forced to 0 when the player is dead.
				this.playerRank = (byte) this.context.world.player.rank;
				this.playerDead = this.context.world.player.dead;
				if (this.playerDead) {
					this.playerRank = 0;
				}
				
				break;
			}
			
			case 13: {
				startAnimation(7, t);
				
				break;
			}
			
			case 14: {
				startAnimation(8, t);
				
				break;
			}
			
			// Going back to the top page: plays animation 9 plus pageCursor, reversed by
			// startAnimation, and update then moves straight on to state 7.
			case 15: {
				startAnimation(9 + pageCursor, t);

				break;
			}
			
			case 16: {
				// Slot 0 uses animation 2, every other slot animation 3.
				this.animator.setAnimation(this.selectedSlot == 0 ? 2 : 3);
				short[] rect = new short[4];
				GraphicsUtil.getRect(this.animator, 3, 10, rect);
				// The description box is cut from part 3 rect 10 and shrunk at the top by
				// FontMetrics.margin: with y 100, height 40 and margin 4 it becomes y 104, height
				// 36.
				rect[1] = (short)(rect[1] + FontMetrics.margin);
				rect[3] = (short)(rect[3] - FontMetrics.margin);
				this.messageBox = new ScrollingText(rect);
				
				// An empty slot (-1) leaves the new box without text.
				short s = this.units[this.unitCursor].equipment[this.selectedSlot];
				if (s >= 0) {
					ListItem item = Assets.getItem(s);
					this.messageBox.setText(item.description);					
				}
				break;
			}
			
			case 17: {
				// Candidate equipment: category 0 items, kept only if all four tests pass. An item
				// with params[2] = 2, params[3] = 1, params[4] = 5 fits slot 2 only with an
				// unequipped copy, a unit whose getProperty(2) is 1, and stats[0] of at least 5;
				// params[3] below 0 or params[4] of 0 skips those two tests.
				Vector vector = new Vector();
		    	short[] categories = { 0 };
		    	Assets.collectItems(categories, vector);
		    	// The index advances only when the element stays, because removeElementAt shifts
		    	// the rest left.
		    	for (int i = 0; i < vector.size();) {
					ListItem item = (ListItem)vector.elementAt(i);
					int k = item.params[2];
					if ((k != this.selectedSlot) || (item.count - item.equipped <= 0) || ((item.params[3] >= 0) && (item.params[3] != this.units[this.unitCursor].getProperty(2))) || ((item.params[4] > 0) && (item.params[4] > this.units[this.unitCursor].stats[0]))) {
						vector.removeElementAt(i);
					}
					else i++;
				}
				if (vector.size() > 0) {
					GraphicsUtil.sortItems(vector);
					this.commandPanel.setItems(vector);

				} else {
					// With nothing left the grid is reset instead of being given an empty vector.
					this.commandPanel.reset(true);
				}
				
				break;
			}	
			
			case 19: {
				this.animator.setAnimation(5);
				showUnitSkills(this.unitIndex, false);
				
				break;
			}
			
			case 22: {
				this.animator.setAnimation(4);
		    	showItems(this.tabIndex, true);
		    	
		    	break;
			}
			
			case 23: {
				
				// Only items of type 0 can be unsellable, and only when params[5] is not 1.
				boolean sellable = true;

				ListItem item = (ListItem)this.itemPanel.current;
				if (item.type == 0) {
					sellable = item.params[5] == 1;
				}
				
				if (sellable) {
					
					short[] rect = new short[4];
					GraphicsUtil.getRect(this.animator, 25, 0, rect);
					this.messageBox = new ScrollingText(rect, true, 48);
					this.messageBox.setText(new StringBuffer().append(GraphicsUtil.texts[22]).append(item.name).toString());	
					this.quantity = 1;
					// Sell price per piece is item.price / 5 in integer math: a price of 12 gives
					// 2, a price of 4 gives 0.
					this.cost = item.price / 5;
				}		
				
				else {
					
					this.context.showMessage(GraphicsUtil.texts[21]);
					return;
				}
				
				break;
			}
			
			case 25: {
				this.optionFrames = new byte[] { 29, 30, 31, 32 };
				this.optionCursor = 0;
				
				break;
			}
			
			case 26: {
				// The unit choice starts at the first party unit.
				this.unitCursor = 0;
				
				break;
			}
			
			case 28:
			case 30: {
				this.optionFrames = new byte[] {
						37,
						38,
						31,
						32,
				};	
				this.optionCursor = 0;
				
				// state is still the outgoing state at this point, so selectTargets runs here only
				// when 28 is entered again from 28.
				if (state == 28) {
					selectTargets(
							(ListItem) this.itemPanel.current, 
							0, 
							this.visibleUnits);
				}
				
				break;
			}
			
			case 29: {
				
		    	this.unitCursor = 0;
		    	
		    	int totalUnits = 0;
		    	// The first pass counts fainted units; the second copies whichever group the item
		    	// targets into a visibleUnits array of exactly that size.
		    	for (int i = 0; i < this.units.length; i++) {
		    		
		    		if (this.units[i].fainted) {
		    			totalUnits++;
		    		}
		    	}		    	
		    	
		    	ListItem item = (ListItem)this.itemPanel.current;
		    	
		    	boolean targetsFainted = true;
		    	
		    	// Items whose params[1] is 2 target fainted units. All other items target units
		    	// that have not fainted, so the count is inverted and targetsFainted chooses which
		    	// group is copied.
		    	if (item.params[1] != 2) {
		    		
			    	totalUnits = this.units.length - totalUnits;
			    	targetsFainted = false;
		    	}
		    	
		    	// No eligible unit: message, and return before state is stored.
		    	if (totalUnits == 0) {
		    		
		    		this.context.showMessage(GraphicsUtil.texts[11]);
		    		return;
		    	}
		    	
		    	this.visibleUnits = new Unit[totalUnits];
		    	int unitIndex = 0;
		    	
		    	for (int i = 0; i < this.units.length; i++) {
		    		
		    		if (this.units[i].fainted == targetsFainted) {
		    			this.visibleUnits[(unitIndex++)] = this.units[i];
		    		}
		    	}	
		    	
		    	// Selection starts at the first eligible unit and covers as many units as the
		    	// item's params[3] allows.
		    	selectTargets(
		    			(ListItem) this.itemPanel.current, 
		    			0, 
		    			this.visibleUnits);
		    	
		    	break;
			}
			
			case 32: {
				this.animator.setAnimation(6);
				showCodexList(this.codexCategory);
				
				break;
			}

			case 33: {
				// Both text boxes are filled from selectedEntry, so handleCodexList must set it
				// before entering 33.
				this.textBox.setText(selectedEntry.description);
				short[] rect = new short[4];
				GraphicsUtil.getRect(this.animator, 13, 2, rect);
				this.messageBox = new ScrollingText(rect);
				this.messageBox.setText(selectedEntry.detail);
				
				break;
			}
		}
		
		// Stored last so that the cases above and the phase switch see the outgoing state.
		state = (short) t;
	}

    /**
     * Opens the menu for the current state: zeroes the cursors, marks it active, raises
     * context.screenDepth and menuDepth by one each, and builds the widgets that state needs.
     * States 6, 11, 34 and 36 get their own small set; every other state gets the full layout of
     * the default branch.
     */
    public final void reset() 
    {
        this.context.pointer.enabledMask = 7;
        this.context.pointer.active = false;
        this.unitCursor = 0;
        this.pageCursor = 0;
        this.selectedSlot = 0;
        this.tabIndex = 0;
        this.unitIndex = 0;
        this.codexCategory = 0;
        this.phase = 0;
        this.pendingOption = 0;
        this.active = true;
        // These increments are matched by the decrements in close, so each reset must be followed
        // by one close.
        context.screenDepth++;
        context.menuDepth++;
        this.pointerSprite = new LayoutSprite();
        this.pointerSprite.load("0");
    	switch (state) 
        {
    		case 6:
            {
                this.overlayAnimator = new LayoutSprite();
                this.overlayAnimator.load("13");
                return;
            }
    		case 11:
            {
                // The shop grid takes part 24 rects 0 to 2 and hides item counts.
                short[][] rects = new short[3][4];
                byte[] ids = { 0, 1, 2 };
        		for (int i = 0; i < 3; i++)
                {
                    GraphicsUtil.getRect(this.animator, 24, ids[i], rects[i]);
                }

                this.shopPanel = new ItemGrid(rects[0], rects[1], rects[2]);
                this.shopPanel.owner = this.context;
                this.shopPanel.showCount = false;
                
                return;
            }
            
            case 34: {
            	
		    short[][] rects = new short[3][4];
		    byte[] ids = { 0, 1, 2 };
		    for (int k = 0; k < 3; k++) {
		    	GraphicsUtil.getRect(this.animator, 24, ids[k], rects[k]);
			}	
		    this.gemItemPanel = new ItemGrid(rects[0], rects[1], rects[2]);
		    this.gemItemPanel.owner = this.context;
		    
		    
		    // Only party members whose getData(2) is not 0 can receive gem items.
		    Vector targets = new Vector();
		    for (int k = 0; k < this.context.party.size(); k++) {
				
		    	Unit unit = (Unit) this.context.party.elementAt(k);
				if (unit.getData(2) != 0) {
					
					targets.addElement(unit);
				}
			}			
		    
			// With no such member the dialog is shown and close runs at once, undoing this reset's
			// depth increments.
			if (targets.size() == 0) {
				
					this.context.showDialog(-1, "没有使用道具对象", null, true, 0);
					
					this.close();
					return;
			}
			this.units = new Unit[targets.size()];
			for (int k = 0; k < targets.size(); k++) {
				
				this.units[k] = ((Unit)targets.elementAt(k));
			}
			
			this.unitSprite = new FrameSheet("system/1", 37, 13);
		    
		    return;
		}
            
            case 36: {
		    	// Caching is off around the file read and back on after it; the first line of the
		    	// help file becomes the help text.
		    	GraphicsUtil.setCache(false);
		    	
		    	GraphicsUtil.openFile("/bin/help.bin");
		    	
		    	String str = GraphicsUtil.readLine();
		    	
		    	GraphicsUtil.closeFile();
		    	
		    	GraphicsUtil.setCache(true);
		    	
				short[][] rects = new short[2][4];
				GraphicsUtil.getRect(this.animator, 28, 0, rects[0]);
				GraphicsUtil.getRect(this.animator, 28, 1, rects[1]);
				this.helpText = new PagedTextView(rects[0], rects[1]);
		    	this.helpText.setText(str);				
		    	
		    	return;
            }
    	
            default:
            {
		        // Full layout for the party pages: bar and number tables, one icon per party unit
		        // loaded by getData(1), three bar images, and the widgets for skills, items, codex
		        // list, codex pages and equipment candidates. close unloads the icons and bar
		        // images by the same ids.
		        this.statChanges = new int[8];
		        // barLayout holds groups of four for three bars: current-value stat index, maximum
		        // stat index, ratio rect id and bar rect id.
		        this.barLayout = new int[] {
		            1, 2, 0, 1, 3, 4, 2, 3, 14, 0,
		            10, 11 };
		        // numberLayout holds pairs of stat index and rect id, giving six plain numbers.
		        this.numberLayout = new int[] {
		            11, 4, 10, 5, 7, 6, 12, 7, 8, 8,
		            9, 9 };
		        this.tabOrder = new byte[] {
		            0, 1, 2 };
		        // Eight stat indices tracked by previewEquip. Their count must match statChanges and
		        // the eight rows drawn in drawStatChanges.
		        this.statIndices = new byte[] {
		            2, 4, 7, 8, 11, 12, 10, 9 };
		        // units is a snapshot of the party at open time; later pages index it by
		        // unitCursor and unitIndex.
		        this.units = new Unit[this.context.party.size()];
		        this.unitIcons = new Image[this.units.length];
		
		        for (int i = 0; i < this.units.length; i++) {
		            this.units[i] = (Unit) this.context.party
		                    .elementAt(i);
		            this.unitIcons[i] = Assets.load(Integer
		                    .toString(this.units[i].getData(1)));
		        }
		
		        this.unitSprite = new FrameSheet("system/1",
		                37, 13);
		
		        String[] barImageIds = { "system/20", "system/21",
		                "system/23" };
		        this.barImages = new Image[3];
		
		        for (int i = 0; i < 3; i++) {
		            this.barImages[i] = Assets
		                    .load(barImageIds[i]);
		        }
		
		        // Each widget takes rects from its own animator part: 8 for skills, 7 for items,
		        // 12 for the codex list, 13 for the codex pages and 6 for equipment candidates.
		        short[][] rects = new short[3][4];
		        byte[] ids = { 3, 4, 5 };
		
		        for (int i = 0; i < 3; i++) {
		            GraphicsUtil.getRect(this.animator,
		                    8, ids[i], rects[i]);
		        }
		
		        this.listPanel = new ListView(rects[0], rects[1],
		                rects[2], false);
		
		
		        rects = new short[3][4];
		        ids[0] = 3;
		        ids[1] = 4;
		        ids[2] = 5;
		        for (int i = 0; i < 3; i++) {
		            GraphicsUtil.getRect(this.animator,
		                    7, ids[i], rects[i]);
		        }
		        this.itemPanel = new ItemGrid(rects[0], rects[1],
		                rects[2]);
		        this.itemPanel.owner = this.context;
		
		        rects = new short[2][4];
		        ids[0] = 0;
		        ids[1] = 1;
		        for (int i = 0; i < 2; i++) {
		            GraphicsUtil.getRect(this.animator,
		                    12, ids[i], rects[i]);
		        }
		        this.codexList = new ListView(rects[0], rects[1], null,
		                false);
		
		        rects = new short[2][4];
		        ids[0] = 0;
		        ids[1] = 1;
		
		        for (int i = 0; i < 2; i++) {
		            GraphicsUtil.getRect(this.animator,
		                    13, ids[i], rects[i]);
		        }
		        this.textBox = new PagedTextView(rects[0],
		                rects[1]);
		
		        rects = new short[3][4];
		        ids[0] = 0;
		        ids[1] = 1;
		        for (int i = 0; i < 2; i++) {
		            GraphicsUtil.getRect(this.animator, 6, ids[i], rects[i]);
		        }
		        // The candidate grid gets two rects from part 6; its third rect is the slot
		        // description area, part 3 rect 10.
		        GraphicsUtil.getRect(this.animator, 3, 10, rects[2]);
		
		        this.commandPanel = new ItemGrid(rects[0],
		                rects[1], rects[2]);
		        return;
            }
        }
    }
	
	/**
	 * Lists one item category for a tab: tabs 0, 1 and 2 map to categories 0, 1 and 3. Items come
	 * back sorted, and reset is passed on so a refresh can keep the grid's cursor.
	 */
	public final void showItems(int tabIndex, boolean reset) {
		
		Vector list = new Vector();
		short[] indices = {0, 1, 3};
		
    	Assets.collectItems(new short[] { indices[tabIndex] }, list);
    	GraphicsUtil.sortItems(list);
    	
    	this.itemPanel.setItemsWithReset(list, reset);		
	}

	/**
	 * Builds the codex list for one category. Entries with status 2 or 3 show their name between
	 * \f and \g markup, others show texts[42]; each row carries a marker of 1, 0 or -1 for status
	 * 2, 3 or other.
	 */
	final void showCodexList(int category) {
		Vector vector = new Vector();
		CodexEntry[] entries = Assets.codex;

		StringBuffer text = new StringBuffer();

		int selected = -1;
		int found = 0;
		for (int i = 0; i < entries.length; i++) {
			String name;
			if ((entries[i].status != 2) && (entries[i].status != 3))
			{
				name = GraphicsUtil.texts[42];
			}
			else {
				// The buffer held exactly name, so deleting name.length() characters empties it
				// for the next entry.
				name = text.append("\\f").append(
						entries[i].name).append("\\g")
						.toString();
				text
						.delete(
								0,
								name.length());
			}
			byte marker = -1;
			if (entries[i].status == 2) {
				marker = 1;
			} else if (entries[i].status == 3) {
				marker = 0;
			}
			ListItem item = new ListItem(i, 0, name,
					"", 0, null, new short[] { marker });
			// Parsed as (category == 0) == special: category 0 keeps special entries, category 1
			// the others.
			if (category == 0 == entries[i].special) {
				vector.addElement(item);

				// The status 2 case falls into status 3. A status 3 entry becomes the selection
				// but the search goes on; the first status 2 entry becomes it and stops the
				// search. Statuses 3, 3, 2, 3 give selection 0, then 1, then 2, which stays; with
				// only status 3 entries the last one wins.
				if (found == 0) {
					boolean candidate = false;
					switch (entries[i].status) {
					case 2:
						found = 1;
					case 3:
						candidate = true;
						break;
					}

					if (candidate) {
						selected = vector.size() - 1;
					}
				}
			}
		}
		// With no status 2 or 3 entry the first row is selected.
		if (selected == -1) {
			selected = 0;
		}

		this.codexList.setItems(vector);
		this.codexList.setSelected(selected);
	}

	/**
	 * Rebuilds one unit's skill list from the first skills.count ids of its skill table.
	 */
	final void showUnitSkills(int unitIndex, boolean reset) {
		Vector vector = new Vector();
		
		int count = this.units[unitIndex].skills.count;
		for (int i = 0; i < count; i++) {
			vector
					.addElement(Assets
							.getItem(this.units[unitIndex].skills.ids[i]));
		}

		this.listPanel.setItemsWithReset(vector, reset);
	}

	/**
	 * Direction -1 only when the target state is 15, which plays the page animation in reverse on
	 * the way back to the top page.
	 */
	private void startAnimation(int newIndex, int originState) {
		this.animator.setAnimation(newIndex);
		this.animator.setDirection(originState == 15 ? -1 : 1);
	}

	/**
	 * Ends the menu: lowers the depths raised by reset, sets state back to 7 and active to false,
	 * disposes or drops each widget and sprite, and unloads loaded images. Each release checks for
	 * null because only the widgets of the state reset chose exist.
	 */
	final void close() {
		this.context.pointer.enabledMask = 3;
		this.barLayout = (this.numberLayout = null);
		this.tabOrder = null;
		this.statIndices = null;
		this.active = false;
		this.context.screenDepth -= 1;
		this.context.menuDepth--;
		state = 7;

		if (this.itemPanel != null) {
			this.itemPanel.dispose();
			this.itemPanel = null;
		}
		
		if (this.barImages != null) {
			String[] ids = { "system/20", "system/21",
			"system/23" };
			
			for (int i = 0; i < 3; i++) {
				
				Assets.unload(ids[i]);
			}
			
			this.barImages = null;
		}
		
		if (this.commandPanel != null) {
			this.commandPanel.dispose();
			this.commandPanel = null;
		}
		
		this.selectedEntry = null;
		
		// The icon ids come from the units, so this loop must run while units is still set; units
		// is dropped only after it.
		if (this.unitIcons != null) {
			
			for (int i = 0; i < this.units.length; i++) {
				
				Assets.unload(Integer.toString(this.units[i].getData(1)));
			}
			
			this.unitIcons = null;
		}
		
		if (this.pointerSprite != null) {
			
			this.pointerSprite.dispose();
			this.pointerSprite = null;
		}
		
		this.units = null;
		
		if (this.listPanel != null) {
			
			this.listPanel.dispose();
			this.listPanel = null;
		}
		
		this.optionFrames = null;
		
		if (this.unitSprite != null) {
			
			this.unitSprite.dispose();
			this.unitSprite = null;
		}
		
		if (this.shopPanel != null) {
		
			this.shopPanel.dispose();
			this.shopPanel = null;
		}
		
		if (this.gemItemPanel != null) {
			this.gemItemPanel.dispose();
			this.gemItemPanel = null;
		}
		
		if (this.textBox != null) {
			this.textBox.dispose();
			this.textBox = null;
		}
		
		if (this.codexList != null) {
			this.codexList.dispose();
			this.codexList = null;
		}
		
		if (this.helpText != null) {
			this.helpText.dispose();
			this.helpText = null;
		}
		
		this.messageBox = null;

		this.tipBox = null;
		
		// returnMode goes back to -1; the shop redirects set it to 0 or 1.
		this.context.returnMode = -1;
		if (this.overlayAnimator != null) {
			this.overlayAnimator.dispose();
			this.overlayAnimator = null;
		}
		this.oneOnlyGoods = null;
	}
	
    /**
     * True once close has run.
     */
    public final boolean isFinished()
    {
        if (this.active == false)
        {
            return true;
        }
        return false;
    }
    
	/**
	 * Candidate list (state 17): choosing an item previews it and moves to 2 only when
	 * previewEquip succeeds; back returns to the slot page. Other update results leave the state
	 * as it is.
	 */
	final void updateCommands() {
		
		switch (this.commandPanel.update()) {

		case 2:
			if (this.commandPanel.current != null) {
				if (previewEquip((ListItem) this.commandPanel.current)) {
					changeState(2);
				}
				return;
			}
			break;
		case 3:
			changeState(16);
			break;
		}
	}

	/**
	 * Confirms the previewed candidate (state 2): ok equips it for real and returns to the slot
	 * page, back returns to the candidate list. The preview has already undone its own change, so
	 * only this apply stays.
	 */
	final void handleConfirm() {

		if (KeyState.getKeys() != 0) {

			switch (KeyState.getKeys()) {

			case 16:
			case 32: {
				ListItem item = (ListItem)this.commandPanel.current;
				
				this.units[this.unitCursor].applyItem(item, true);				
				
				this.context.showMessage(new StringBuffer().append(item.name).append(
						GraphicsUtil.texts[1]).toString());
				changeState(16);
				break;
			}

			case 64:
				changeState(17);
				break;
			}

			KeyState.clearKeys();
		}
	}

	/**
	 * Confirms equipping an inventory item on the chosen unit (state 18): ok applies it, returns
	 * to list 24 and refreshes tab 0 without moving the grid's cursor.
	 */
	final void handleItemEquip() {
		if (KeyState.getKeys() != 0) {
			
			switch (KeyState.getKeys()) {

			case 16:
			case 32: {
				ListItem item = (ListItem)this.itemPanel.current;
				
				this.units[this.unitCursor].applyItem(item, true);				
				this.context.showMessage(new StringBuffer().append(item.name).append(GraphicsUtil.texts[1]).toString());
				this.changeState(24);
				this.showItems(0, false);

				break;
			}
			
			case 64:
				// Back sets state directly, so the unit choice keeps its cursor; changeState(26)
				// would reset it to 0.
				this.state = 26;
				break;
			}

			KeyState.clearKeys();
		}
	}

	/**
	 * Picks the unit to equip an inventory item (state 26). Up and down wrap: from 0, up gives
	 * units.length - 1; from the last unit, down gives 0. Ok previews the item and moves to 18 on
	 * success; a failed preview has shown its own dialog and falls back to list 24.
	 */
	final void handleUnitSelect() {
		this.pointerSprite.update();
		
		if (KeyState.getKeys() != 0) {
			
			switch (KeyState.getKeys()) {
			
			case 1:
				this.unitCursor = (byte) (this.unitCursor - 1);
				
				if (this.unitCursor < 0) {
					this.unitCursor = (byte) (this.units.length - 1);
				}
				
				break;
				
			case 2:
				this.unitCursor = (byte) (this.unitCursor + 1);
				
				this.unitCursor = (byte) (this.unitCursor % this.units.length);
				
				break;
				
			case 16:
			case 32:
				if (previewEquip((ListItem) this.itemPanel.current)) {
					changeState(18);
				}
				else {
					state = 24;
				}
				break;
			case 64:				
				state = 24;
				break;
			}

			KeyState.clearKeys();
		}
	}

	/**
	 * Chooses targets for the current item and uses it (state 29). While delayTimer is above 0
	 * keys are ignored and the timer counts down, then the menu returns to list 27.
	 */
	final void handleItemUse() {
		if (this.delayTimer == 0) {
			this.pointerSprite.update();
			if (KeyState.getKeys() != 0) {
				switch (KeyState.getKeys()) {
				case 1:
					this.unitCursor = (byte) (this.unitCursor - 1);
					if (this.unitCursor < 0) {
						this.unitCursor = (byte) (this.visibleUnits.length - 1);
					}
					// Moving the cursor reruns selectTargets from the new unit, so the selected
					// flags follow it.
					selectTargets((ListItem) this.itemPanel.current,
							this.unitCursor, this.visibleUnits);
					break;
				case 2:
					this.unitCursor = (byte) (this.unitCursor + 1);
					this.unitCursor = (byte) (this.unitCursor % this.visibleUnits.length);
					selectTargets((ListItem) this.itemPanel.current,
							this.unitCursor, this.visibleUnits);
					break;
				case 16:
				case 32: {
					// Use is allowed if at least one selected unit can take the item.
					boolean usable = false;
					ListItem item = (ListItem) this.itemPanel.current;

					for (int i = 0; i < this.visibleUnits.length; i++) {
						if (this.visibleUnits[i].selected) {
							if (this.visibleUnits[i].canUse(item)) {
								usable = true;
								break;
							}
						}
					}
					// For items whose params[1] is not 3, any even position from 4 on holding 5
					// blocks the use.
					if ((usable) && (item.params[1] != 3)) {
						short[] params = item.params;
						for (int i = 4; i < params.length; i += 2) {
							if (params[i] == 5) {
								usable = false;
								break;
							}
						}
					}
					if (usable) {
						for (int i = 0; i < this.visibleUnits.length; i++) {
							if ((this.visibleUnits[i] != null) && (this.visibleUnits[i].selected)) {
								this.visibleUnits[i].useItem(this.visibleUnits[i],
										item, true);
							}
						}
						// One piece leaves the stock per use, however many units were selected;
						// the grid drops the item once its count reaches 0.
						Assets.addItem(item.id, -1);
						if (item.count <= 0) {
							this.itemPanel.removeById(item.id);
						}
						// 15 frames pass before the list returns, leaving time for the message.
						this.delayTimer = 15;
						
						if (item.params[1] == 3) {
							String[] statNames = { "血上限", "蓝上限", "攻击", "防御", "闪避",
									"暴击", "速度", "命中" };
							StringBuffer text = new StringBuffer();
							// params from index 4 are pairs of stat index and amount: pairs (0,
							// 50) and (2, 5) give the names at index 0 and 2 with +50 and +5,
							// joined by '|'.
							for (int i = 4; i < item.params.length;) {
								text.append(statNames[item.params[i]]).append('+')
										.append(item.params[(i + 1)]);
								if (i + 2 < item.params.length) {
									text.append('|');
								}
								i += 2;
							}

							this.context.showMessage(text.toString());
						}
					} else {
						this.context.showDialog(-1,
								GraphicsUtil.texts[11], null, true, 0);
					}
					break;
				}
				case 64:
					this.state = 27;
					break;
				}
				KeyState.clearKeys();
			}
		} else {
			this.delayTimer = ((byte) (this.delayTimer - 1));
			if (this.delayTimer <= 0) {
				changeState(27);
			}
		}
	}

	/**
	 * Previews an item without committing it. The eight tracked stats are snapshotted, the item is
	 * applied, and the differences are kept in statChanges. Then the previous slot content is
	 * re-equipped, or the item is removed if the slot was empty. The current values of stats 1 and
	 * 3 are restored last so the preview cannot change them. Only result 0 returns true.
	 */
	private boolean previewEquip(ListItem item) {
		// params[2] names the slot, and oldId is what that slot holds now (-1 when empty).
		Unit unit = this.units[this.unitCursor];
		short oldId = unit.equipment[item.params[2]];
		for (int j = 0; j < this.statChanges.length; j++) {
			this.statChanges[j] = unit.stats[this.statIndices[j]];
		}
		int hp = unit.stats[1];
		int mp = unit.stats[3];

		// Result 0 means the item went on; 1 to 3 pick texts 14, 15 and 19 for the dialog below,
		// and any other result returns false without a dialog.
		int result = unit.applyItem(item, true);
		switch (result) {
		
		case 0: {
			for (int i = 0; i < this.statChanges.length; i++) {
				this.statChanges[i] = (unit.stats[this.statIndices[i]] - this.statChanges[i]);
			}
			
			ListItem oldItem;
			
			// Undo: re-applying the old item displaces the preview item; with an empty slot the
			// preview item is taken off instead.
			if (oldId != -1) {
				
				oldItem = Assets.getItem(oldId);
				unit.applyItem(oldItem, true);
			} else {
				
				unit.applyItem(item, false);
			}
			unit.setStat(1, hp, true);
			unit.setStat(3, mp, true);
			
			return true;
		}
		
		case 1:
		case 2:
		case 3:
			byte[] textIds = { 14, 15, 19 };
			this.context.showDialog(-1, GraphicsUtil.texts[textIds[(result - 1)]],
					null, true, 0);
			break;
		}
		return false;
	}

	/**
	 * Codex list (state 32). While the list is idle, left and right flip between category 0 and 1
	 * and rebuild it; choosing an entry opens its pages unless its status is 1; back goes to 15.
	 */
	final void handleCodexList() {
		this.animator.update();

		switch (this.codexList.update())
		{
		case 0:
		{
			switch (KeyState.getKeys())
			{
				case 4:
					// Both keys toggle codexCategory between 0 and 1.
					if (codexCategory > 0) {
						this.codexCategory = ((short) (this.codexCategory - 1));
					} else
						this.codexCategory = 1;
					this.showCodexList(this.codexCategory);
					
					KeyState.clearKeys();
					return;
					
				case 8:
					this.codexCategory = ((short) (this.codexCategory + 1));
					this.codexCategory = ((short) (this.codexCategory % 2));
					showCodexList(codexCategory);
					
					KeyState.clearKeys();
					return;
			}

			return;

		}
		
		case 2:
			ListItem item = (ListItem) this.codexList.current;
			if (Assets.getCodexEntry(item.id).status != 1) {
				this.selectedEntry = Assets
						.getCodexEntry(item.id);
				changeState(33);
			}

			return;
			
		case 3:
			changeState(15);
			
			return;
		}
	}

	/**
	 * Confirms a skill upgrade (state 21). With too little gold, ok leaves for the shop scene with
	 * returnMode 0; with enough, the skill is replaced, the list rebuilt by changeState(19) and
	 * the price paid. Back returns to 19, where the popup is no longer drawn.
	 */
	final void handleSkillUpgrade() {
		this.messageBox.scroll();
		this.tipBox.scroll();
		
		if (KeyState.getKeys() != 0) {
			
			switch (KeyState.getKeys()) {
			
			case 16:
			case 32: {
				ListItem oldSkill = (ListItem)this.listPanel.current;
				ListItem newSkill = Assets
						.getItem(oldSkill.params[8]);
				
				if (this.context.gold < newSkill.price) {
					// screenDepth is lowered before the shop scene starts; menuDepth and active
					// are left as they are.
					this.context.screenDepth -= 1;
					this.context.runCommands(new String[] { "`103" }, true);
					this.context.returnMode = 0;
					this.context.startScene(GraphicsUtil.shopScene);
					
					break;
				}
				
				
				/*
				 * 切换技能
				 */
				upgradeSkill(oldSkill);
				this.context.showDialog(-1, new StringBuffer().append(oldSkill.name).append(GraphicsUtil.texts[0]).toString(), null, true, 0);
				this.changeState(19);
				this.context.addGold(-newSkill.price, false);
				
				break;
			}
			
			case 64:
				this.state = 19;
				break;
			}
			KeyState.clearKeys();
		}
	}

	/**
	 * Finds the unit's skill equal to oldSkill and swaps it for the skill in oldSkill.params[8]:
	 * the old one is removed, the new one added, and current stats 1 and 3 restored so the swap
	 * cannot change them. The new id goes into the same position, keeping the list order.
	 */
	private void upgradeSkill(ListItem oldSkill) {
		ListItem newSkill;
		Unit unit = this.units[this.unitIndex];
		
		for (int j = 0; j < unit.skills.count; j++) {
			
			ListItem known = Assets.getItem(unit.skills.ids[j]);
			// 如果技能和升级前的技能是一样的
			if (known.id == oldSkill.id) {
				newSkill = Assets
						.getItem(oldSkill.params[8]);
				int hp = unit.stats[1];
				int mp = unit.stats[3];
				unit.changeSkill(oldSkill, false, false);
				unit.changeSkill(newSkill, true, false);
				unit.setStat(1, hp, true);
				unit.setStat(3, mp, true);
				unit.skills.ids[j] = newSkill.id;
				break;
			}
		}
	}

	/**
	 * Skill page (state 19): idle left and right move unitIndex with wrap and reload the list;
	 * choosing a skill opens the upgrade popup when params[8] is not -1, else shows a message;
	 * back goes to 15.
	 */
	final void handleSkillPage() {
		this.animator.update();
		ListItem item;
		switch (this.listPanel.update()) {
		
		case 0:
		{
			if (KeyState.getKeys() != 0) {
				switch (KeyState.getKeys()) {
				case 4:
					if (this.unitIndex > 0)
						this.unitIndex = ((short) (this.unitIndex - 1));
					else {
						this.unitIndex = ((short) (this.units.length - 1));
					}
					this.showUnitSkills(this.unitIndex, true);
					break;
				case 8:
					this.unitIndex = ((short) (this.unitIndex + 1));
					this.unitIndex = ((short) (this.unitIndex % this.units.length));
					this.showUnitSkills(this.unitIndex, true);
					break;
				}
				KeyState.clearKeys();
			}
			
			break;
		}
		
		case 1:
			return;
		
		case 2:
			item = (ListItem) this.listPanel.current;
			
			if (item.params[8] != -1)
			{
				ListItem li = Assets.getItem(item.params[8]);
				
				// The popup's two texts are built before changeState(21) because
				// handleSkillUpgrade scrolls and draw paints both from the first frame.
				short[] coords = new short[4];
				GraphicsUtil.getRect(this.animator, 16, 0, coords);
				coords[1] = (short) (coords[1] + FontMetrics.margin);
				coords[3] = (short) (coords[3] - FontMetrics.margin);
				this.messageBox = new ScrollingText(coords);
				StringBuffer sb = new StringBuffer();
				sb.append(item.name).append(" \\b升至\\c ").append(li.name);
				this.messageBox.setText(sb.toString());
				
				coords = new short[4];
				GraphicsUtil.getRect(this.animator, 16, 1, coords);
				this.tipBox = new ScrollingText(coords);
				this.tipBox.setText(li.description);
				
				changeState(21);
				return;
			}
			
			else {
				context.showMessage("法术已达最高级");
			}
			
			return;
		case 3:
			changeState(15);
			return;
		}
	}

	/**
	 * Item list (states 24, 27, 31): choosing an item opens its tab's option menu, 25, 28 or 30;
	 * back returns to the tab bar (22).
	 */
	final void handleItemList() {
		switch (this.itemPanel.update()) {

		case 2:
			ListItem item = (ListItem) this.itemPanel.current;
			if (item != null) {
				switch (this.tabIndex) {

				case 0:
					changeState(25);
					return;

				case 1:
					changeState(28);
					return;

				case 2:
					changeState(30);
					break;
				}
				return;
			}
			break;
			
		case 3:
			changeState(22);
			break;
		}

	}

	/**
	 * Marks up to params[3] units as selected, walking from start and wrapping; params[3] of 0 or
	 * less selects all. With 3 units, start 2 and limit 1, units[2] becomes selected, then
	 * units[0] and units[1] are cleared. Each unit's flag is written, so old selections do not
	 * linger.
	 */
	private static void selectTargets(ListItem item, int start, Unit[] units) {
		int limit = item.params[3];
		if (limit <= 0) {
			
			limit = units.length;
		}
		for (int i = 0, assigned = 0; i < units.length; i++) {
			units[start].selected = (assigned++ < limit);
			start++;
			start %= units.length;
		}
	}

	/**
	 * Gem item page: state 34 is the grid, state 35 the unit choice. Each use costs 5 gems, takes
	 * one piece, sets the turn flag and shows the stat raised.
	 */
	final void handleGemItems() {
		if (this.state == 35) {
			
			this.pointerSprite.update();
			
			if (KeyState.getKeys() != 0) {
				
				switch (KeyState.getKeys()) {
				
				case 1:
					this.unitCursor = (byte) (this.unitCursor - 1);

					if (this.unitCursor < 0) {
						this.unitCursor = (byte) (this.units.length - 1);
					}
					break;
				case 2:
					this.unitCursor = (byte) (this.unitCursor + 1);

					this.unitCursor = (byte) (this.unitCursor % this.units.length);
					break;
				case 16:
				case 32: {
					// Under 5 gems the menu hands over to the shop scene with returnMode 1 and a
					// message; break then skips both the use and the return to 34.
					if (this.context.gems < 5) {
						this.context.screenDepth -= 1;
						this.context.runCommands(
								new String[] { "`103" },
								true);
						this.context.returnMode = 1;
						this.context.startScene(GraphicsUtil.shopScene);
						String[] commands = { "`73",
								GraphicsUtil.texts[28] };
						this.context.runCommands(commands, true);
						break;
					}
					ListItem item = (ListItem) this.gemItemPanel.current;
					
					Assets.addItem(item.id, -1);
					
					GraphicsUtil.setFlag(this.context.flags, this.turn,
							1);
					if (item.count <= 0) {
						this.gemItemPanel.removeById(item.id);
					}
					
					this.context.addGems(-5, false);
					
					
					this.units[this.unitCursor].useItem(
							this.units[this.unitCursor], item, true);


					String[] statNames = { "血上限", "蓝上限", "攻击", "防御", "闪避",
							"暴击", "速度", "命中" };
					StringBuffer text = new StringBuffer();
					// Only one stat pair is shown, chosen by Midlet.game.statIndex: index 1 reads
					// params[6] and params[7].
					int m = 4 + 2 * Midlet.game.statIndex;
					text.append(statNames[item.params[m]]).append('+')
							.append(item.params[(m + 1)]);

					this.context.showMessage(text.toString());
				}
				// after a successful use, fall through and return to the list
				case 64:
					changeState(34);
					break;
				}
				KeyState.clearKeys();
			}
		} else {
			switch (this.gemItemPanel.update()) {

			case 2:
				if (this.gemItemPanel.current != null) {
					changeState(35);
					return;
				}

				break;
			case 3:
				this.close();
				break;
			}
		}
	}

	/**
	 * Shop and sell flow. State 11 browses the shop grid; states 12 (buy) and 23 (sell) adjust the
	 * quantity and confirm. Direction keys step the amount, ok commits, back returns without a
	 * change.
	 */
	final void handleShop() {
		if (this.state == 11) {
			switch (this.shopPanel.update()) {

			case 2:
				ListItem item = (ListItem) this.shopPanel.current;
				if (item != null) {
					// An item already held 99 times cannot be bought; texts[16] is shown instead.
					if (item.count < 99) {
						short[] rect = new short[4];
						GraphicsUtil.getRect(this.animator, 25, 0,
								rect);
						this.messageBox = new ScrollingText(
								rect, true, 48);
						this.messageBox
								.setText(new StringBuffer()
										.append(GraphicsUtil.texts[35])
										.append(item.name).toString());
						changeState(12);

						this.quantity = 1;
						this.cost = item.price;
						this.oneOnly = 0;

						// oneOnlyGoods entries are {item id, backToList slot, mode}. Scanning from the
						// end, the first entry with this id decides. Mode 0 marks a one-only item:
						// its quantity is locked at 1 and its backToList is cleared after purchase.
						if (this.oneOnlyGoods != null) {

							for (int i = this.oneOnlyGoods.size() - 1; i >= 0; 
							) {

								short[] entry = (short[]) this.oneOnlyGoods
										.elementAt(i);
								if (entry[0] == item.id) {
									this.oneOnly = (byte) (entry[2] == 0 ? 1
											: 0);
									this.oneOnlyFlag = entry[1];

									if (this.oneOnly == 1) {
										this.context.showMessage(new StringBuffer().append(item.name)
												.append("只能购入一个").toString());
										return;
									} else {
										return;
									}
									
								}
								i--;
							}
						}
						return;
					} else {
						this.context.showMessage(GraphicsUtil.texts[16]);
						return;
					}
				}

				break;
			case 3:
				this.close();
				return;
			}

		} else {
			this.messageBox.scroll();

			if (KeyState.getKeys() != 0) {
				ListItem item;
				int limit;

				// Buying is capped so stock stays at most 99: with 95 held, limit is 4. Selling is
				// capped by the unequipped pieces.
				if (this.state == 12) {
					item = (ListItem) this.shopPanel.current;
					limit = 99 - item.count;
				} else {
					item = (ListItem) this.itemPanel.current;
					limit = item.count
							- item.equipped;
				}
				boolean backToList;
				switch (KeyState.getKeys()) {

				case 1:
				case 2:
				case 4:
				case 8:
					// Quantity steps only when stepTick turns to 1. The direction branch returns
					// before stepTick is reset below, so a held key steps on the first frame and
					// then every third frame. Any frame that reaches the reset restarts that
					// cycle.
					if (this.oneOnly == 0) {
						this.stepTick = ((byte) (this.stepTick + 1));
						this.stepTick = ((byte) (this.stepTick % 3));
						if (this.stepTick == 1) {
							switch (KeyState.getKeys()) {
							
							case 1:
								if (this.quantity < limit) {
									this.quantity = ((short) (this.quantity + 1));
								}
								break;
								
							case 2:
								if (this.quantity > 1)
									this.quantity = ((short) (this.quantity - 1));
								break;
								
							case 4:
								if (this.quantity > 10)
									this.quantity -= 10;
								break;
								
							case 8:
								// +10 only when the result stays within limit: with limit 20,
								// quantity 10 moves to 20, but 11 stays.
								if (this.quantity < limit - 9) {
									this.quantity = ((short) (this.quantity + 10));
								}
								break;
							}
							
							// cost is recomputed after each step: buying 3 at price 12 costs 36,
							// selling 3 gives 3 * (12 / 5) = 6.
							this.cost = (this.quantity * (item.price / (state == 12 ? 1
										: 5)));
						}
					}
					// keys stay set so that holding a direction keeps stepping
					return;
				case 16:
				case 32:
				case 64:
					if (this.state == 12) {
						backToList = true;
						if (KeyState.getKeys() != 64) {
							// Too little gold: the shop scene takes over with returnMode 0 and
							// texts[17], and the buy prompt stays open.
							if (this.cost > this.context.gold) {
								this.context.screenDepth -= 1;
								this.context
										.runCommands(new String[] { "`103" },
												true);
								this.context.returnMode = 0;
								this.context.startScene(GraphicsUtil.shopScene);
								String[] commands = {
										"`73",
										GraphicsUtil.texts[17] };
								this.context.runCommands(commands, true);
								backToList = false;
							} else {
								Assets.addItem(item.id,
										this.quantity);
								this.context.addGold(-this.cost, false);
								// A one-only item clears its backToList and disappears from the list
								// after one purchase.
								if (this.oneOnly == 1) {
									GraphicsUtil
											.setFlag(this.context.flags,
													this.oneOnlyFlag, 0);
									this.shopPanel
											.removeById(item.id);
								}
								StringBuffer text = new StringBuffer();
								text
										.append(GraphicsUtil.texts[5])
										.append(item.name)
										.append(this.quantity)
										.append(GraphicsUtil.texts[23]);

								this.context.showDialog(-1, text
										.toString(), null, true, 0);
							}
						}
						if (backToList) {
							this.state = 11;
						}
						break;
					}
					// Selling: back skips this block but still returns to the tab's list below.
					if (KeyState.getKeys() != 64) {
						Assets.addItem(item.id,
								-this.quantity);
						// earned uses the same price / 5 as cost, so the dialog matches the
						// prompt's total.
						int earned = item.price / 5 * this.quantity;
						this.context.addGold(earned, false);
						StringBuffer text = new StringBuffer();
						text
								.append(GraphicsUtil.texts[22])
								.append(item.name)
								.append(this.quantity)
								.append("个\\n")
								.append(GraphicsUtil.texts[3])
								.append(earned).append("\\d");

						this.context.showDialog(-1, text.toString(),
								null, true, 0);
						if (item.count - item.equipped <= 0) {
							this.itemPanel.removeById(item.id);
						}
					}
					// List state per tab, in the same order handleItemTabs uses.
					byte[] listStates = { 24, 27, 31 };
					changeState(listStates[this.tabIndex]);
					break;
				}
				KeyState.clearKeys();
			}
			this.stepTick = 0;
		}
	}

	/**
	 * Option menus of states 3, 25, 28 and 30. Up and down wrap optionCursor over
	 * optionFrames.length / 2 options; ok acts by state; back returns to 16 from state 3 and to
	 * list 24 from the others.
	 */
	final void handleOptions() {
		this.pointerSprite.update();
		if (KeyState.getKeys() != 0) {
			switch (KeyState.getKeys()) {
			case 1:
				this.optionCursor = (byte) (this.optionCursor - 1);
				if (this.optionCursor < 0) {
					// There are optionFrames.length / 2 options, so the cursor wraps within that
					// range.
					this.optionCursor = (byte) ((this.optionFrames.length >> 1) - 1);
				}
				break;
			case 2:
				this.optionCursor = (byte) (this.optionCursor + 1);
				if (this.optionCursor >= this.optionFrames.length >> 1) {
					this.optionCursor = 0;
				}
				break;
			case 16:
			case 32:
				switch (this.state) {
				case 3:
					// Option 0 lists the items that fit the slot; option 1 takes the item off.
					if (this.optionCursor == 0) {
						changeState(17);
					} else {
						Unit unit = this.units[this.unitCursor];
						unit.applyItem(Assets.getItem(unit.equipment[this.selectedSlot]), false);
						changeState(16);
					}
					break;
				case 25:
					// Equipment item: option 0 picks a unit to equip, option 1 sells.
					changeState(this.optionCursor == 0 ? 26 : 23);
					break;

				case 28:
					// Usable item: option 0 picks targets, option 1 sells.
					changeState(this.optionCursor == 0 ? 29 : 23);
					break;

				case 30:
					ListItem item = (ListItem) this.itemPanel.current;
					if (this.optionCursor == 0) {
						// Option 0 starts the scene numbered by params[1] when it is not 0; option
						// 1 sells only when params[2] is not 0.
						if (item.params[1] != 0) {
							this.context.screenDepth -= 1;
							this.context
									.runCommands(new String[] { "`103" },
											true);
							this.context.startScene(item.params[1]);
						} else {
							this.context.showMessage(GraphicsUtil.texts[11]);
						}
						changeState(31);
					}
					else if (item.params[2] == 0) {
						
						this.context.showMessage(GraphicsUtil.texts[21]);
						changeState(31);
					}
					else {
						changeState(23);
					}
					break;
				}
				break;

			case 64:
				this.state = (short) (this.state == 3 ? 16 : 24);
			}
			KeyState.clearKeys();
		}
	}

	/**
	 * Draws the option panel; the option under the cursor uses its highlighted frame, so option 1
	 * there reads frame index 3, and the pointer sits 5 pixels inside that rect's right edge at
	 * mid height.
	 */
	private void drawOptions(Graphics g) {
		GraphicsUtil.drawPanel(g, this.animator, 26, 2);
		int n = this.optionFrames.length >> 1;
		int x = 0;
		int y = 0;
		// layoutRect is a shared scratch rect; each getRect overwrites it, so its values must be
		// used before the next call.
		short[] coords = GraphicsUtil.layoutRect;
		for (int i = 0; i < n; i++) {
			GraphicsUtil.getRect(this.animator, 26, i, coords);
			byte frame = this.optionFrames[(i << 1)
					+ (this.optionCursor == i ? 1 : 0)];
			GraphicsUtil.drawFrame(g, this.animator, frame, 0, false,
					coords[0], coords[1]);
			if (this.optionCursor == i) {
				x = coords[0] + coords[2] - 5;
				y = coords[1] + (coords[3] >> 1);
			}
		}
		this.pointerSprite.draw(g, x, y);
	}

	/**
	 * Draws the previewed unit and the eight stat differences, right-aligned at each rect's right
	 * edge.
	 */
	private void drawStatChanges(Graphics g) {
		short[] coords = GraphicsUtil.layoutRect;
		GraphicsUtil.drawPanel(g, this.animator, 19, 11);
		GraphicsUtil.getRect(this.animator, 19, 0, coords);
		this.unitSprite.draw(g, coords[0], coords[1],
				this.units[this.unitCursor].getData(0));
		for (int i = 0; i < 8; i++) {
			GraphicsUtil.getRect(this.animator, 19, i + 1, coords);
			GraphicsUtil.drawNumber(g, GraphicsUtil.numberFont, coords[0] + coords[2],
					coords[1], this.statChanges[i], true, false);
		}
	}

	/**
	 * Draws money and gems, then the panel group of the current state; paint calls it and adds the
	 * top, save, load, help, shop and gem panels.
	 */
	final void draw(Graphics g) {
		GraphicsUtil.drawPanel(g, this.animator, 2, 4);
		short[] coords = GraphicsUtil.layoutRect;

		GraphicsUtil.getRect(this.animator, 2, 0, coords);
		GraphicsUtil.drawNumber(g, GraphicsUtil.moneyFont, coords[0],
				coords[1], this.context.gold, false, true);
		GraphicsUtil.getRect(this.animator, 2, 1, coords);
		GraphicsUtil.drawNumber(g, GraphicsUtil.moneyFont, coords[0],
				coords[1], this.context.gems, false, true);
		switch (this.state) {
		
		case 2:
		case 3:
		case 16:
		case 17: {
			GraphicsUtil.drawPanel(g, this.animator, 3, 11);
			GraphicsUtil.getRect(this.animator, 3, 5, coords);
			
			g.setClip(coords[0], coords[1], coords[2],
					coords[3]);
			// The icon is clipped to part 3 rect 5 and centered there.
			g.drawImage(this.unitIcons[this.unitCursor], coords[0]
					+ (coords[2] >> 1), coords[1] + (coords[3] >> 1),
					Graphics.HCENTER | Graphics.VCENTER);
			
			GraphicsUtil.drawFrame(g, this.animator, 4, 0, false, coords[0],
					coords[1]);
			
			GraphicsUtil.getRect(this.animator, 3, 9, coords);
			g.setClip(coords[0], coords[1], coords[2],
					coords[3]);
			// Centered sprite: with a rect 60 wide and a frame 40 wide, x is the rect's x plus 10,
			// since minus binds before >>.
			this.unitSprite.draw(g, coords[0]
					+ (coords[2] - this.unitSprite.frameWidth >> 1), coords[1]
					+ (coords[3] - this.unitSprite.frameHeight >> 1),
					this.units[this.unitCursor].getData(0));
			// One icon per equipment slot holding an item; empty slots (-1) draw nothing.
			for (int i = 0; i < GraphicsUtil.slotCount; i++) {
				GraphicsUtil.getRect(this.animator, 3, i, coords);
				
				// The part value 1 selects small icons from params[1]; any other value selects
				// large icons from params[0].
				short iconKind = this.animator.getValue(3, i, 0);
				
				if (this.units[this.unitCursor].equipment[i] != -1) {
					ListItem item = Assets
							.getItem(this.units[this.unitCursor].equipment[i]);
					g.setClip(coords[0], coords[1],
							coords[2], coords[3]);
					GraphicsUtil
							.drawImage(g,
									coords[0],
									coords[1],
									item.params[(iconKind == 1 ? 1
											: 0)]);
				}
			}
			
			// Clip back to the full 640 by 360 screen before drawing the slot highlight.
			g.setClip(0, 0, 640, 360);
			GraphicsUtil.getRect(this.animator, 3, 0 + this.selectedSlot,
					coords);
			this.animator.draw(g, coords[0], coords[1]);
			g.setClip(0, 0, 640, 360);
			GraphicsUtil.getRect(this.animator, 3, 6, coords);
			
			GraphicsUtil
					.drawNumber(
							g,
							GraphicsUtil.moneyFont,
							coords[0],
							coords[1],
							this.units[this.unitCursor].stats[0], false,
							true);
			
			switch (this.state) {
			
			case 2:
			case 17: {
				
				this.commandPanel.paint(g);
				
				if (state == 2) {
					// statChanges here holds the stat differences computed by previewEquip.
					drawStatChanges(g);
					return;
				}
				
				break;
			}
			
				
			case 3:
			case 16:
			{
				GraphicsUtil.drawPanel(g, this.animator, 5, 12);
				Unit unit = this.units[this.unitCursor];
				
				for (int i = 0; i < 3; i++) {
					
					int off = i << 2;
					
					
					GraphicsUtil.getRect(this.animator, 5,
							this.barLayout[off + 3], coords);
					
					// Bars 0 and 1 divide one stat by another; bar 2 divides stats[14] by
					// levelTable[stats[0]], so a stats[0] of 5 reads levelTable[5].
					GraphicsUtil
							.drawBar(
									g,
									this.barImages[i],
									coords[0],
									coords[1],
									unit.stats[this.barLayout[off]],
									i == 2 ? GraphicsUtil.levelTable[unit.stats[this.barLayout[(off + 1)]]]
											: unit.stats[this.barLayout[(off + 1)]],
									coords[2]);

					GraphicsUtil.getRect(this.animator, 5, this.barLayout[(off + 2)], coords);
					GraphicsUtil.drawRatio(g, GraphicsUtil.numberFont, unit.stats[this.barLayout[off]],
							i == 2 ? GraphicsUtil.levelTable[unit.stats[this.barLayout[(off + 1)]]]
									: unit.stats[this.barLayout[(off + 1)]],
							coords);
				}


				// Six pairs give six numbers, right-aligned at each rect's right edge.
				int n = this.numberLayout.length >> 1;
				for (int i = 0; i < n; i++) {
					
					int off = i << 1;
					
					
					GraphicsUtil.getRect(this.animator, 5, this.numberLayout[off + 1], coords);
					
					GraphicsUtil.drawNumber(g, GraphicsUtil.statFont, coords[0] + coords[2],
							coords[1], unit.stats[this.numberLayout[off]], false, false);
				}
				

				GraphicsUtil.getRect(this.animator, 3, 10, coords);
				
				
				short equippedId = this.units[this.unitCursor].equipment[this.selectedSlot];
				ListItem item;
				// The name and description appear only when the slot holds an item.
				if (equippedId >= 0) {
					item = Assets.getItem(equippedId);
					
					GraphicsUtil.drawText(g, item.name, coords[0],
							coords[1]);
					
					this.messageBox.draw(g);
				}

				if (3 == this.state) {
					drawOptions(g);
				}
				
				break;
			}
				
			}
			
			return;
		}
		
		case 18:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		{
			GraphicsUtil.drawPanel(g, this.animator, 7, 6);
			this.itemPanel.paint(g);
			// tabOrder maps the tab index to its highlight rect; here it is 0, 1, 2 in order.
			GraphicsUtil
					.getRect(this.animator, 7, this.tabOrder[this.tabIndex], coords);
			this.animator.draw(g, coords[0], coords[1]);
			switch (this.state) {
			case 18:
				drawStatChanges(g);
				return;
			case 23:
				drawQuantity(g);
				return;
			case 25:
			case 28:
			case 30:
				drawOptions(g);
				return;
			case 26:
				drawUnitChoice(g);
				return;
			case 29:
				GraphicsUtil.drawPanel(g, this.animator, 17, 4);
				// One box per eligible unit from part 17; part 18's inner rects are relative, so
				// boxX and boxY are added. The pointer marks each selected unit, not only the
				// cursor's.
				for (int i = 0; i < this.visibleUnits.length;) {
					GraphicsUtil.getRect(this.animator, 17, i, coords);					
					int boxX = coords[0];					
					int boxY = coords[1];
					GraphicsUtil.drawFrame(g, this.animator, 18, 5, false,
							boxX, boxY);
					
					GraphicsUtil.getRectRelative(this.animator, 18, 0, coords, false);
					this.unitSprite.draw(g, boxX + coords[0], boxY + coords[1],
							this.visibleUnits[i].getData(0));
					if (this.visibleUnits[i].selected) {
						
						this.pointerSprite.draw(g, boxX + coords[0] + coords[2], boxY
								+ coords[1] + (coords[3] >> 1));
					}
					
					GraphicsUtil.getRectRelative(this.animator, 18, 2, coords, false);
					GraphicsUtil
							.drawBar(
									g,
									this.barImages[0],
									coords[0] + boxX,
									coords[1] + boxY,
									this.visibleUnits[i].stats[1],
									this.visibleUnits[i].stats[2],
									coords[2]);

					GraphicsUtil.getRectRelative(this.animator, 18, 1, coords, false);
					coords[0] = ((short) (coords[0] + boxX));
					coords[1] = ((short) (coords[1] + boxY));
					GraphicsUtil.drawRatio(g, GraphicsUtil.numberFont, this.visibleUnits[i].stats[1],
							this.visibleUnits[i].stats[2], coords);

					GraphicsUtil.getRectRelative(this.animator, 18, 4, coords, false);
					GraphicsUtil
							.drawBar(
									g,
									this.barImages[1],
									coords[0] + boxX,
									coords[1] + boxY,
									this.visibleUnits[i].stats[3],
									this.visibleUnits[i].stats[4],
									coords[2]);

					GraphicsUtil.getRectRelative(this.animator, 18, 3, coords, false);
					coords[0] = ((short) (coords[0] + boxX));
					coords[1] = ((short) (coords[1] + boxY));
					GraphicsUtil.drawRatio(g, GraphicsUtil.numberFont, this.visibleUnits[i].stats[3],
							this.visibleUnits[i].stats[4], coords);
					i++; 
					
				} 
				
				break;
				
			default:
			}
			
			return;
		}
		
		case 19:
		case 21:
		{
			GraphicsUtil.drawPanel(g, this.animator, 8, 6);
			
			this.listPanel.paint(g);

			// Each party unit gets a part 8 slot, with the highlight at unitIndex.
			for (int i = 0; i < this.units.length; i++) {
				
				GraphicsUtil.getRect(this.animator, 8, i, coords);
				this.animator.draw(g, 9, coords[0], coords[1]);
				
				this.unitSprite.draw(g, coords[0] + (coords[2] - this.unitSprite.frameWidth >> 1), coords[1]
						+ (coords[3] - this.unitSprite.frameHeight >> 1),
						this.units[i].getData(0));
			}
			
			GraphicsUtil.getRect(this.animator, 8, 0 + this.unitIndex, coords);
			
			this.animator.draw(g, coords[0], coords[1]);
			if (this.state == 21) {
				
				GraphicsUtil.drawPanel(g, this.animator, 16, 5);
				GraphicsUtil.getRect(this.animator, 16, 0, coords);
				
				GraphicsUtil.drawText(g, "法术升级",
						coords[0]
								+ (coords[2] - GraphicsUtil
										.textWidth("法术升级") >> 1),
						coords[1]);
				
				this.messageBox.draw(g);
				this.tipBox.draw(g);

				// The price shown is that of the next skill, params[8] of the selected one.
				ListItem item = (ListItem) this.listPanel.current;
				item = Assets
						.getItem(item.params[8]);


				GraphicsUtil.getRect(this.animator, 16, 2, coords);
				GraphicsUtil
						.drawNumber(
								g,
								GraphicsUtil.moneyFont,
								coords[0] + coords[2],
								coords[1],
								item.price, false,
								false);
				return;
			}
			
			break;
		}

		case 32:
		case 33:
			GraphicsUtil.drawPanel(g, this.animator, 11, 2);
			if (this.state == 32) {
				GraphicsUtil.drawPanel(g, this.animator, 12, 2);
				this.codexList.paint(g);

			} else {
				GraphicsUtil.drawPanel(g, this.animator, 13, 3);
				
				this.textBox.draw(g);
				
				this.messageBox.draw(g);
			}
			
			// The tab highlight follows the category: rect 0 for category 0, rect 1 otherwise.
			GraphicsUtil.getRect(this.animator, 11, this.codexCategory == 0 ? 0 : 1, coords);
			this.animator.draw(g, coords[0], coords[1]);
			
			break;
		}
	}

	/** The unit choice of states 26 and 35: each unit's panel, the pointer at the chosen one. */
	private void drawUnitChoice(Graphics g) {
		short[] coords = GraphicsUtil.layoutRect;
		GraphicsUtil.drawPanel(g, this.animator, 14, 5);
		int x, y;
		x = y = 0;
		for (int i = 0; i < this.units.length; i++) {
			GraphicsUtil.getRect(this.animator, 14, i, coords);
			int boxX = coords[0];
			int boxY = coords[1];
			GraphicsUtil.drawFrame(g, this.animator, 15, 1, false,
					boxX, boxY);
			
			GraphicsUtil.getRectRelative(this.animator, 15, 0, coords, false);
			int spriteX = boxX + coords[0];
			int spriteY = boxY + coords[1];
			this.unitSprite.draw(g, spriteX, spriteY, this.units[i].getData(0));
			// The pointer goes to the right edge of the cursor unit's sprite rect, at mid height.
			if (i == this.unitCursor) {
				
				x = spriteX + coords[2];
				y = spriteY + (coords[3] >> 1);
			}
		}
		this.pointerSprite.draw(g, x, y);
	}

	/**
	 * Draws the buy or sell prompt with the quantity centered in part 25 rect 3 and the cost in
	 * rect 4.
	 */
	final void drawQuantity(Graphics g) {
		short[] coords = GraphicsUtil.layoutRect;
		GraphicsUtil.drawPanel(g, this.animator, 25, 7);
		this.messageBox.draw(g);
		GraphicsUtil.getRect(this.animator, 25, 3, coords);
		
		GraphicsUtil.drawNumber(g, GraphicsUtil.numberFont, coords[0]
				+ (coords[2] - GraphicsUtil.numberWidth(GraphicsUtil.numberFont, this.quantity) >> 1), coords[1], this.quantity, false, true);

		GraphicsUtil.getRect(this.animator, 25, 4, coords);
		GraphicsUtil.drawNumber(g, GraphicsUtil.moneyFont, coords[0], coords[1],
				this.cost, false, true);
	}

	/**
	 * Taps on part 19 in the confirm pages: rect 9 acts as ok (16), rect 10 as back (64).
	 */
	final void handlePointer(int x, int y) {
		byte[] ids = {9, 10};
		byte touch;
		if ((touch = GraphicsUtil.pickCode(this.animator, x, y, 19, ids)) != -1) {
			KeyState.setKeys(touch == 9 ? 16 : 64);
		}
	}

	/**
	 * Taps on the target page: codes 0 to 2 are unit boxes, 3 is ok and 4 is back. A box without a
	 * unit is ignored; a tap on another unit moves the cursor and reselects from it; a tap on the
	 * cursor's unit confirms.
	 */
	final void handlePointerUnit(int x, int y) {
		byte[] codes = { 0, 1, 2, 3, 4 };
		byte code;
		if ((code = GraphicsUtil.pickCode(this.animator, x, y, 17, codes)) != -1)
		{
			int key;
			if (code < 3) {
				if (code >= this.visibleUnits.length)
					return;
				if (code != this.unitCursor) {
					this.unitCursor = ((byte) code);
					selectTargets((ListItem) this.itemPanel.current,
							code, this.visibleUnits);
					return;
				}
				key = 16;
			} else {
				key = code == 3 ? 16 : 64;
			}
			KeyState.setKeys(key);
		}
	}

	/**
	 * Shared ok and back buttons on part 2: rect 2 sends 32 and rect 3 sends 64, and true tells
	 * pointerPressed the tap is used.
	 */
	final boolean handlePointerButton(int x, int y) {
		byte[] ids = {2, 3};

		switch (GraphicsUtil.pickCode(this.animator, x, y, 2, ids)) {
		case 2:
			KeyState.setKeys(32);
			return  true;
		case 3:
			KeyState.setKeys(64);
			return true;
		default:
			return false;
		}
	}

	/** The pages of the top page (7), in the order of pageCursor. */
	private static final byte[] PAGES = {16, 22, 19, 32, 8, 9};

	/** Runs the open page by its state. */
	final void update() {
		switch (this.state) {
		case 7:
			handleTop();
			break;
		// State 15 lasts one frame: the top page is entered again on the next update.
		case 15:
			changeState(7);
			break;
		case 16:
			handleSlotChoice();
			break;
		case 2:
			handleConfirm();
			break;
		case 3:
		case 25:
		case 28:
		case 30:
			handleOptions();
			break;
		case 17:
			updateCommands();
			break;
		case 18:
			handleItemEquip();
			break;
		case 22:
			handleItemTabs();
			break;
		case 24:
		case 27:
		case 31:
			handleItemList();
			break;
		case 26:
			handleUnitSelect();
			break;
		case 29:
			handleItemUse();
			break;
		case 11:
		case 12:
		case 23:
			handleShop();
			break;
		case 19:
			handleSkillPage();
			break;
		case 21:
			handleSkillUpgrade();
			break;
		case 32:
			handleCodexList();
			break;
		// The codex pages return to the list when the text box reports 2.
		case 33:
			this.messageBox.scroll();
			if (this.textBox.handleKey() == 2) {
				changeState(32);
			}
			break;
		case 8:
		case 9:
			handleSlotPage();
			break;
		case 34:
		case 35:
			handleGemItems();
			break;
		case 36:
			// Any nonzero result from the help text closes the menu.
			if (this.helpText.handleKey() != 0) {
				close();
			}
			break;
		}
	}

	/** A key's step on a cursor of n places: -1 for up or left, 1 for down or right, else 0. */
	private static int step(int keys, int n, int at) {
		// (at + d + n) % n keeps the result in 0 to n - 1: with n 6, at 0 and key 1 it gives 5;
		// with at 5 and key 2 it gives 0. Other keys return at unchanged.
		int d = keys == 1 || keys == 4 ? -1 : keys == 2 || keys == 8 ? 1 : 0;
		return (at + d + n) % n;
	}

	/** The top page: pageCursor picks a page, ok opens it, back closes the menu. */
	private void handleTop() {
		this.pointerSprite.update();
		int keys = KeyState.getKeys();
		this.pageCursor = (short) step(keys, PAGES.length, this.pageCursor);
		if (keys == 16 || keys == 32) {
			// Each page starts at slot 0, which is both the first equipment slot and the first
			// save slot.
			this.selectedSlot = 0;
			changeState(PAGES[this.pageCursor]);
		} else if (keys == 64) {
			close();
		}
		KeyState.clearKeys();
	}

	/** Equipment: up and down pick the slot, left and right the unit; ok opens the slot's menu. */
	private void handleSlotChoice() {
		// Each slot or unit change re-enters 16 so the animation and description box match the new
		// slot.
		this.animator.update();
		int keys = KeyState.getKeys();
		if (keys == 1 || keys == 2) {
			this.selectedSlot = (short) step(keys, GraphicsUtil.slotCount, this.selectedSlot);
			changeState(16);
		} else if (keys == 4 || keys == 8) {
			this.unitCursor = (byte) step(keys, this.units.length, this.unitCursor);
			changeState(16);
		} else if (keys == 16 || keys == 32) {
			changeState(3);
		} else if (keys == 64) {
			changeState(15);
		}
		KeyState.clearKeys();
	}

	/** Items: left and right pick the tab, ok opens its list (24, 27 or 31). */
	private void handleItemTabs() {
		this.animator.update();
		int keys = KeyState.getKeys();
		if (keys == 4 || keys == 8) {
			this.tabIndex = (short) step(keys, 3, this.tabIndex);
			showItems(this.tabIndex, true);
		} else if (keys == 16 || keys == 32) {
			// Ok opens the list without reloading it; the grid already holds the tab's items from
			// showItems.
			changeState(new byte[] {24, 27, 31}[this.tabIndex]);
		} else if (keys == 64) {
			changeState(15);
		}
		KeyState.clearKeys();
	}

	/** Save (8) and load (9): up and down pick a slot, ok saves or loads it. */
	private void handleSlotPage() {
		this.pointerSprite.update();
		int keys = KeyState.getKeys();
		// Keys are cleared at once and the local copy is used, so every path below consumes the
		// key.
		KeyState.clearKeys();
		this.selectedSlot = (short) step(keys, this.slotNames.length, this.selectedSlot);
		if (keys == 64) {
			changeState(15);
		} else if (keys == 16 || keys == 32) {
			boolean save = this.state == 8;
			// a load that works starts the loaded game with the menu closed
			if (!this.context.selectSlot((byte) this.selectedSlot, save)) {
				this.context.showMessage(GraphicsUtil.texts[save ? 27 : 25]);
			} else if (save) {
				this.context.showMessage(GraphicsUtil.texts[24]);
				// After a save, re-entering 8 refetches the slot names so the new save shows.
				changeState(8);
			}
		}
	}

	/** Draws the open page over the world. */
	final void paint(Graphics g) {
		// Draws the shared panels first, then the overlays of the top, save, load, help, shop and
		// gem pages.
		draw(g);
		short[] coords = GraphicsUtil.layoutRect;
		switch (this.state) {
		case 7:
		case 15: {
			GraphicsUtil.drawPanel(g, this.animator, 0, 6);
			Vector names = new Vector();
			// texts[26] is split into lines, one page name per PAGES entry, drawn in the order
			// pageCursor uses.
			GraphicsUtil.splitLines(GraphicsUtil.texts[26], names);
			for (int i = 0; i < PAGES.length; i++) {
				GraphicsUtil.getRect(this.animator, 0, i, coords);
				GraphicsUtil.drawText(g, (String) names.elementAt(i), coords[0] + 8, coords[1] + 4);
			}
			GraphicsUtil.getRect(this.animator, 0, this.pageCursor, coords);
			this.pointerSprite.draw(g, coords[0] + coords[2] - 5, coords[1] + (coords[3] >> 1));
			break;
		}
		case 8:
		case 9:
			GraphicsUtil.drawPanel(g, this.animator, 10, 3);
			for (int i = 0; i < this.slotNames.length; i++) {
				GraphicsUtil.getRect(this.animator, 10, i, coords);
				GraphicsUtil.drawText(g, this.slotNames[i], coords[0] + (coords[2] - this.slotNameWidths[i] >> 1), coords[1] + 4);
			}
			GraphicsUtil.getRect(this.animator, 10, this.selectedSlot, coords);
			this.pointerSprite.draw(g, coords[0] + coords[2] - 5, coords[1] + (coords[3] >> 1));
			break;
		case 36:
			GraphicsUtil.drawPanel(g, this.animator, 28, 2);
			this.helpText.draw(g);
			break;
		case 11:
		case 12:
			GraphicsUtil.drawPanel(g, this.animator, 24, 3);
			this.shopPanel.paint(g);
			if (this.state == 12) {
				drawQuantity(g);
			}
			break;
		case 34:
		case 35:
			GraphicsUtil.drawPanel(g, this.animator, 24, 3);
			this.gemItemPanel.paint(g);
			if (this.state == 35) {
				drawUnitChoice(g);
			}
			break;
		}
	}

	/** A tap: the ok and back buttons first, then the controls of the open page. */
	final void pointerPressed(int x, int y) {
		// Taps go first to the shared ok and back buttons, then to the controls of the open page;
		// other states ignore taps.
		if (handlePointerButton(x, y)) {
			return;
		}
		switch (this.state) {
		case 2:
		case 18:
			handlePointer(x, y);
			break;
		case 29:
			handlePointerUnit(x, y);
			break;
		case 17:
			this.commandPanel.onClick(x, y);
			break;
		case 24:
		case 27:
		case 31:
			this.itemPanel.onClick(x, y);
			break;
		case 11:
			this.shopPanel.onClick(x, y);
			break;
		case 34:
			this.gemItemPanel.onClick(x, y);
			break;
		case 19:
			this.listPanel.onClick(x, y);
			break;
		case 32:
			this.codexList.onClick(x, y);
			break;
		case 33:
			this.textBox.handlePointer(x, y);
			break;
		case 36:
			this.helpText.handlePointer(x, y);
			break;
		}
	}
}
