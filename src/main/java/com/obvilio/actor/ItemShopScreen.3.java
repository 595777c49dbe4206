package com.obvilio.actor;

import javax.microedition.lcdui.Graphics;
import com.obvilio.engine.SpriteBase;
import com.obvilio.render.IrisTransition;
import com.obvilio.render.ResourceLoader;

public final class ItemShopScreen
{
	public static int[][] inventory;

	private static int idColumn;

	private static int colFirst;

	private static int colSecond;

	private static int bonusColumn;

	private static int attackColumn;

	private static int costColumn;

	private static int lastTouchY;

	private static int valueColumn;

	private int craftState;

	private int list1Index;

	private int firstIndex;

	private int secondIndex;

	private int currentGroup;

	private int startX;

	private int startY;

	private int boxX;

	private int cellHeight;

	private int drawState;

	private int selectedIndex;

	private int barHeight;

	private int pulseTimer;

	private int cursorX;

	private int cursorY;

	private int anchorX;

	public SpriteBase font;

	private boolean animating;

	private boolean preScrollIndex;

	private boolean active;

	private String lineText;

	private String[] textLines;

	private int[] tab;

	private String lineText0;

	private String[] lineTexts;

	private int[] lineTabs;

	private SpriteBase spriteSheet;

	private int listOffset;

	private boolean craftPanelOpen;

	private boolean achieved;

	private int animFrame;

	public int[][] craftSlots;

	private StringBuffer charBuffer;

	private int pageIndex;

	private int progressPct;

	public int[][] equipRows;

	public int slotCount;

	private int activeRow;

	public int[][] cardTable;

	public int equipCount;

	private GameScreen game;

	private GameDataTable itemData;

	private void drawCraftGrid( Graphics g, int x, int y, int columns, int rows, int w, int h, int cursor )
	{
		switch (drawState)
		{
			// Case 0 falls through into case 1, so the first call already draws. State 2 draws
			// nothing.
			case 0 :
				this.drawState++;
			case 1 :
			{
				// The cursor counts across pages. The row is taken modulo rows to get its position
				// on the visible page.
				int cursorRow = cursor / columns % rows;
				int cursorCol = cursor % columns;
				g.setClip( 0, 0, 320, 240 );
				g.setColor( 0 );
				g.drawRect( this.game.uiSprite.getFrameX( 13 ) + x - 1, y, 11,
						this.game.uiSprite.getFrameY( 13 ) * rows - rows );
				if ( cursor / columns != 0 )
					this.game.uiSprite.draw2( g, this.game.uiSprite.getFrameX( 13 ) + x,
							y, 0x10 | 0x4 );
				if ( cursor / columns != 5 )
					this.game.uiSprite.draw2( g, this.game.uiSprite.getFrameX( 13 ) + x,
							this.game.uiSprite.getFrameY( 13 ) * rows + y - rows,
							0x40000000 | 16 | 4 );
				for ( int j = 0; j < rows; j++ )
					this.game.uiSprite.draw2( g, x,
							( this.game.uiSprite.getFrameY( 13 ) - 1 ) * j + y, 0 | 0x4 | 0x9 );

				for ( int row = 0; row < rows; row++ )
				{
					for ( int col = 0; col < columns; col++ )
					{

						// Cells are 21 px apart with a 3 px margin, so column 2 starts at x+45.
						int startColumn = ( 1 + col ) * 3 + x + col * 18;

						int rowStart = ( row + 1 ) * 3 + y + row * 18;

						// slot index across all pages of the grid
						int slot = row * columns + ( this.pageIndex * columns * rows + col );
						int typeId = getSellItem( slot );
						int filmId = -1;
						if ( typeId != -1 )
							filmId = this.itemData.getRange( typeId );
						if ( -1 != filmId )
						{
							int herbCount = getSellCount( slot );
							this.font.draw2( g, startColumn, rowStart, filmId );
							// A count is shown only for stacks of two or more.
							if ( herbCount > 1 )
								IrisTransition.drawNumber( g, this.spriteSheet, startColumn + this.boxX,
										this.cellHeight + rowStart - 6, herbCount, false, 0 | 16
												| 4 );
						}
						g.setClip( 0, 0, 320, 240 );
						if ( row == cursorRow && col == cursorCol )
						{
							g.setColor( 0xfefecd );
							g.drawRect( startColumn - 2, rowStart - 2, this.boxX + 3,
									this.cellHeight + 3 );
							g.setColor( 0 );
						}
					}

				}

			}
			case 2 :
		}
	}

	private void setCraftMode( boolean isEnableCraft )
	{
		if ( isEnableCraft )
		{
			this.animating = false;
			this.preScrollIndex = true;
			this.active = isEnableCraft;
			this.craftState = 2;
		}
		else
		{
			this.craftPanelOpen = false;
		}
	}

	// Entries are groups of five ints; returns triplets for those that touch matchValue.
	private static int[] filterEntries( int matchValue, int[] items )
	{
		int[] r = null;

		if ( items != null )
		{
			int count = items.length / 5;
			if ( count != 0 )
			{
				int outputIndex = 0;

				for ( int i = 0; i < count; i++ )
				{
					int[] combo = null;

					// With entry {7,2,30,5,40}: matchValue 2 gives {7,30,-1}, matchValue 5 gives
					// {7,0,40}, matchValue 3 (strictly between) gives {7,0,-1}.
					if ( items[ ( i * 5 ) + 1 ] == matchValue )
					{
						if ( r == null )
							combo = new int[ 3 ];
						else
						{
							combo = new int[ r.length + 3 ];
							System.arraycopy( r, 0, combo, 0, r.length );
						}

						combo[ 3 * outputIndex ] = items[ ( i * 5 ) + 0 ];
						combo[ ( 3 * outputIndex ) + 1 ] = items[ ( i * 5 ) + 2 ];

						if ( items[ ( i * 5 ) + 3 ] == matchValue )
							combo[ 3 * outputIndex + 2 ] = items[ 5 * i + 4 ];
						else
							combo[ 3 * outputIndex + 2 ] = -1;
						outputIndex++;
					}
					else if ( items[ ( i * 5 ) + 3 ] == matchValue )
					{
						if ( r == null )
							combo = new int[ 3 ];
						else
						{
							combo = new int[ r.length + 3 ];
							System.arraycopy( r, 0, combo, 0, r.length );
						}

						combo[ 3 * outputIndex ] = items[ 5 * i + 0 ];
						combo[ ( 3 * outputIndex ) + 1 ] = 0;
						combo[ ( 3 * outputIndex ) + 2 ] = items[ ( i * 5 ) + 4 ];
						outputIndex++;
					}
					else if ( items[ ( i * 5 ) + 1 ] < matchValue
							&& items[ ( i * 5 ) + 3 ] > matchValue )
					{

						if ( r == null )
							combo = new int[ 3 ];
						else
						{
							combo = new int[ r.length + 3 ];
							System.arraycopy( r, 0, combo, 0, r.length );
						}


						combo[ 3 * outputIndex ] = items[ i * 5 ];
						combo[ ( 3 * outputIndex ) + 1 ] = 0;
						combo[ ( 3 * outputIndex ) + 2 ] = -1;
						outputIndex++;
					}
					else
					{
						// A non-matching entry keeps the previous result, so outputIndex stays in
						// step with the array length.
						combo = r;
					}

					r = combo;
				}

			}
		}

		return r;
	}

	public static int sumCountByType( int itemId )
	{
		int totalCount = 0;

		for ( int i = 0; i < inventory.length; i++ )
		{
			// Rows with a count of 0 or less are skipped even if their id matches.
			if ( inventory[ i ][ idColumn ] == itemId
					&& inventory[ i ][ 0 ] > 0 )
				totalCount += inventory[ i ][ 0 ];
		}

		return totalCount;
	}

	private boolean transferItem( int craftSlotIndex )
	{
		boolean isSuccess = false;

		int sellItem = getBagItem( craftSlotIndex );
		if ( sellItem != -1 )
		{
			int destIndex = findFreeSlot( sellItem );
			if ( destIndex != -1 )
			{
				// Copies only columns 1 to 9, and overwrites those columns in the destination row.
				// The count in column 0 is handled separately below.
				System
						.arraycopy( this.craftSlots[ craftSlotIndex ], 1,
								inventory[ destIndex ], 1, 9 );


				this.game.applyItemEffect( sellItem, false );


				decSlotCount( sellItem );


				// findFreeSlot resets an empty row's count to 0, so this leaves a new row at 1 and
				// adds one to a partly filled stack.
				inventory[ destIndex ][ 0 ]++;


				// The craft slot is cleared only after the item has been placed. A full inventory
				// leaves it untouched.
				for ( int j = 0; j < this.craftSlots[ craftSlotIndex ].length; j++ )
					this.craftSlots[ craftSlotIndex ][ j ] = 0;

				isSuccess = true;
			}
		}

		return isSuccess;
	}

	private int findFreeSlot( int itemId )
	{
		int destIndex;
		// stackable types first look for a partly filled stack
		if ( this.itemData.getEquipType( itemId ) == 4
				|| this.itemData.getEquipType( itemId ) == 5 )
		{
			// A stack counts as partly filled when it holds 1 to 8, so a stack never passes 9.
			for ( int j = 0; j < inventory.length; j++ )
			{
				if ( inventory[ j ][ idColumn ] == itemId
						&& inventory[ j ][ 0 ] > 0
						&& inventory[ j ][ 0 ] < 9 )
					return j;
			}
		}

		int j = 0;
		do
		{
			if ( j >= inventory.length )
			{
				destIndex = -1;
				break;
			}

			// The first row with count 0 or less is reused. Its count is set to 0 here even if the
			// caller then does nothing with it.
			if ( inventory[ j ][ 0 ] <= 0 )
			{
				inventory[ j ][ 0 ] = 0;
				destIndex = j;
				break;
			}

			j++;
		}
		while ( true );
		return destIndex;
	}

	private void appendLevelRequirement( int itemId )
	{
		int levelValue = this.itemData.getLevelValue( itemId );
		if ( levelValue > 0 )
		{
			if ( 1 + Hero.getLevel( ) >= levelValue )
				this.charBuffer.append( "需要等级：" ).append( levelValue )
						.append( "级&" );
			else
				this.charBuffer.append( "需要等级：@4" ).append( levelValue )
						.append( "|级&" );
		}
	}

	private boolean removeEntry( int index )
	{
		boolean isSuccess = false;

		if ( index != -1 )
		{
			this.cardTable[ this.activeRow ][ index ] = -1;
			this.pulseTimer -= itemData.getCooldown( this.cardTable[ this.activeRow ][ index ] );
			this.lineText = null;
			int i = index;
			// A single left shift moves the gap to the end. With slotCount 4, removing index 1
			// from [a,b,c,d] gives [a,c,d,-1].
			for ( ; i < this.slotCount - 1; i++ )
			{
				if ( this.cardTable[ this.activeRow ][ i ] == -1
						&& i != this.slotCount - 1 )
				{
					this.cardTable[ this.activeRow ][ i ] = this.cardTable[ this.activeRow ][ 1 + i ];
					this.cardTable[ this.activeRow ][ i + 1 ] = -1;
				}
			}

			isSuccess = true;
		}

		return isSuccess;
	}

	private boolean cannotAfford( int param )
	{
		// True when the swap would leave the budget negative. For example, barHeight 2 plus
		// outgoing cooldown 3 minus incoming 6 gives -1.
		return this.barHeight + ( this.itemData.getCooldown( this.cardTable[ this.activeRow ][ this.anchorX ] ) )
				- ( this.itemData.getCooldown( GameScreen.equipSlots[ param ] ) ) < 0;
	}

	private void refreshCount( int type )
	{
		if ( type == 0 || type == 1 )
		{
			int envelopeID = this.equipRows[ type ][ idColumn ];
			// Only ids 106 to 111 in rows 0 and 1 get their count recomputed from the inventory.
			if ( groupOf( envelopeID ) != -1 )
				this.equipRows[ type ][ 0 ] = sumCountByType( envelopeID );
		}
	}

	private static int groupOf( int itemId )
	{
		int groupIndex;
		switch ( itemId )
		{
			case 106 :
			case 107 :
			case 108 :
				groupIndex = 0;
				break;

			case 109 :
			case 110 :
			case 111 :
				groupIndex = 1;
				break;

			default :
				groupIndex = -1;
		}

		return groupIndex;
	}

	private void selectIndex( int newIndex )
	{
		// Scrolls only downward, so newIndex becomes the last of six visible rows. Offset 0 with
		// index 6 becomes offset 1.
		if ( newIndex >= 6 + this.listOffset )
			this.listOffset = newIndex - 5;
		this.activeRow = newIndex;
		this.anchorX = 0;
		this.selectedIndex = -1;
		this.animFrame = 0;
	}

	private int findEmptySlot( int craftColIdx )
	{
		int index = -1;
		for ( int i = 0; i < this.cardTable.length; i++ )
			if ( this.cardTable[ i ][ 8 ] == craftColIdx )
				return index;
		// The search starts at 1, so row 0 is never returned.
		for ( index = 1; index < this.cardTable.length; index++ )
			if ( this.cardTable[ index ][ 8 ] == -1 )
				return index;
		index = -1;
		return index;
	}

	private int checkCraftStatus( int itemId )
	{
		int slotIndex = findSlotIndex( itemId );
		int t = getTier( itemId );
		// -2 means no equip slot shares this item's slot index. Only the first slot that does is
		// checked.
		int result = -2;
		for ( int i = 0; i < GameScreen.equipSlots.length; i++ )
		{
			int ci = findSlotIndex( GameScreen.equipSlots[ i ] );
			if ( ci != slotIndex )
				continue;
			if ( getTier( GameScreen.equipSlots[ i ] ) == t - 1 )
				result = game.score < itemData.getSkillMaxC( itemId ) ? -5
						: GameScreen.extraCounter <= 0 ? -4 : 1;
			else if ( getTier( GameScreen.equipSlots[ i ] ) >= t )
				result = game.score < itemData.getSkillMaxC( itemId ) ? -5
						: GameScreen.extraCounter <= 0 ? -4 : -3;
			else
				result = -1;
			break;
		}
		return result;
	}

	private static int bonusFor( int idx )
	{
		int v = idx == 0 ? 0 : 100;
		return v;
	}

	private void consumeOne( int offset )
	{
		// Durability is reduced before the count changes. Using the last unit zeroes the whole
		// row, so findFreeSlot treats it as free.
		this.itemData.reduceDurability( inventory[ offset ][ idColumn ], 1 );
		if ( inventory[ offset ][ 0 ] > 1 )
			inventory[ offset ][ 0 ]--;
		else
			for ( int i = 0; i < inventory[ offset ].length; i++ )
				inventory[ offset ][ i ] = 0;
	}

	private void buildShortageMessage( int itemId, int[] costs )
	{
		if ( itemId == -1 )
			this.lineText0 = null;
		else
		{

			StringBuffer shortageText = new StringBuffer( "材料不足！&" );

			for ( int i = 0; i < costs.length; i++ )
			{
				if ( costs[ i ] != 0 )
				{
					// The id passed to getFumoTitle is the cost entry divided by 100, so 1203
					// gives 12.
					int herbId = this.itemData.getCostAt( itemId, i ) / 100;
					String herbName = this.itemData.getFumoTitle( herbId );
					int needed = costs[ i ];
					shortageText.append( herbName ).append( "  " ).append( "@4缺少|" )
							.append( needed ).append( "个&" );

					// Reassigned for each missing material, so it ends up holding the full text.
					// If every cost is 0, the previous text is kept.
					this.lineText0 = shortageText.toString( );
				}
			}
		}
	}

	private void drawSlotIcon( Graphics g, int x, int y, int slotIndex )
	{
		int itemId = getBagItem( slotIndex );
		int iconId = -1;
		if ( itemId != -1 )
		{
			iconId = this.itemData.getRange( itemId );
		}

		if ( iconId != -1 )
		{

			g.setClip( x - 1, y - 1, 18, 18 );
			g.setColor( 0x1e292c );
			g.fillRect( x - 1, y - 1, 18, 18 );
			this.font.draw2( g, x, y, iconId );
		}
		// The full-screen clip is restored whether or not an icon was drawn.
		g.setClip( 0, 0, 320, 240 );
	}

	private void drawByState( Graphics g, int startX1, int startY,
			int lineWidth, int spacingY )
	{
		if ( !this.active )
		{
			drawCard( g, startX1, startY, lineWidth, spacingY, this.list1Index );

		}
		else
		{
			switch ( this.craftState )
			{
				case 0 :
				{
					this.cursorX = lineWidth / 3;
					this.cursorY = spacingY / 3;
					drawDialog( g, startX1, startY, lineWidth, spacingY );

					break;
				}
				case 1 :
				{
					this.cursorX = ( lineWidth / 3 ) << 1;
					this.cursorY = ( spacingY / 3 ) << 1;
					drawDialog( g, startX1, startY, lineWidth, spacingY );

					break;
				}
				case 2 :
				{
					// The first pass after setCraftMode(true) drops to state 1 instead of starting
					// the animation.
					if ( !this.preScrollIndex )
						this.animating = true;
					else
						this.craftState--;
					drawCard( g, startX1, startY, lineWidth, spacingY,
							this.list1Index );

					break;
				}
				case -1 :
				{
					this.craftPanelOpen = false;
					this.preScrollIndex = false;

					break;

				}
			}
		}
	}

	private void setReady( boolean video )
	{
		this.achieved = video;
		this.progressPct = 1;
		this.animFrame = 0;
	}

	private static void drawBox( Graphics g, int operation,
			int operation2, int key, int key2, int color )
	{
		g.setClip( operation, operation2, 18, 18 );
		g.setColor( color );
		g.drawRect( operation, operation2, 17, 17 );
	}

	private void fillEntry( int[] item, int id )
	{
		item[ idColumn ] = id;
		// One factor is shared by all four attributes and added only to positive bases. Bases
		// 10,0,5,0 with factor 3 become 13,0,8,0.
		int factor = ResourceLoader.random( 100 ) % 5;
		item[ colFirst ] = this.itemData.getAttrW( id );
		if ( item[ colFirst ] > 0 )
			item[ colFirst ] += factor;

		item[ colSecond ] = this.itemData.getAttrX( id );
		if ( item[ colSecond ] > 0 )
			item[ colSecond ] += factor;

		item[ bonusColumn ] = this.itemData.getAttrY( id );
		if ( item[ bonusColumn ] > 0 )
			item[ bonusColumn ] += factor;

		item[ attackColumn ] = this.itemData.getAttrZ( id );
		if ( item[ attackColumn ] > 0 )
			item[ attackColumn ] += factor;

		item[ valueColumn ] = -1;
		item[ costColumn ] = -1;
		item[ lastTouchY ] = -1;
	}

	private void resetState( )
	{
		this.lineTexts = null;
		this.lineText0 = null;
		this.lineTabs = null;
		this.textLines = null;
		this.lineText = null;
		this.tab = null;

		StageManager.getPlayer( ).health = getSpiritTotal( );
		StageManager.getPlayer( ).maxHealth = getGemTotal( );
		// The health values are recomputed first, and only then are life and health_ clamped to
		// the new limits.
		if ( StageManager.getPlayer( ).life > StageManager.getPlayer( ).health )
			StageManager.getPlayer( ).life = StageManager.getPlayer( ).health;
		if ( StageManager.getPlayer( ).health_ > StageManager.getPlayer( ).maxHealth )
			StageManager.getPlayer( ).health_ = StageManager.getPlayer( ).maxHealth;
	}

}
