/*
 * Draws and drives a vertical option menu of up to 15 rows on a 176 by 208 screen, with an
 * optional block above it that is an overlay sprite, an item sprite or wrapped text. Options are
 * added through addOption, which grows the menu width and reruns computeLayout to place the
 * content block and the menu with equal gaps; setText, setItem and clearOverlay do not relayout,
 * so layout or addOption must run afterwards for their height to count. onTick moves the phase
 * from sliding in to ready and from sliding out to closed, while paint draws the background, the
 * animated content, the scrollbar, the highlight and the rows for the current phase and elapsed
 * time. onKeyPressed acts only when ready, moves the selection or changes values and reports to
 * host through handleInput, as does onTick once the slide-out ends.
 */
package racer2;

import javax.microedition.lcdui.Graphics;

import engine.FixedPointMath;
import engine.MenuScreen;
import engine.TextWrapper;

/**
 * Scrolling option menu, optionally showing a picture or text above the
 * options.
 */
public final class ScrollMenu extends MenuScreen {

    /**
     * Left edge of the menu box; computeLayout centres it on the 176-pixel screen width and moves
     * it further left when a scrollbar is needed.
     */
    public int originX = 0;

    /**
     * Top of the menu box, placed below the content block by computeLayout.
     */
    public int originY = 0;

    /**
     * Menu box width in pixels; within this class it only grows, as addOption widens it to fit the
     * longest label plus the check column.
     */
    public int width = 0;

    /**
     * Menu box height; computeLayout first uses it for the space left after the content and the
     * gaps, then shrinks it to the rows shown plus one TEXT_HEIGHT + TEXT_SPACING allowance.
     */
    public int height = 0;

    /**
     * Height reserved for the content block, taken from the overlay, else the item, else the text,
     * in that order.
     */
    public int contentHeight = 0;

    /**
     * Y of the content block's top edge, which is also the size of the gap above it when content
     * is present.
     */
    public int contentTop = 0;

    /**
     * Width of the column left of the labels; starts at 2 and is widened once, by the first check
     * box or slider option or else by the row icon, because addOption only widens it while it
     * still equals 2.
     */
    public int checkWidth = 2;

    /**
     * Extra space added below an overlay or item sprite when computing contentHeight; text content
     * does not use it.
     */
    public int padding = 0;

    /**
     * Index of the highlighted option, within 0..count-1 once options exist.
     */
    public int selectedIndex = 0;

    /**
     * Labels, values and types are parallel arrays indexed by option; their capacity of 15 matches
     * the limit checked in addOption.
     */
    public String[] labels = new String[15];

    /**
     * Per-option value: 0 or 1 for a check box, 0..5 for a slider; for a plain option, 0 lets fire
     * close the menu and 2 makes left and right forward the key bits to host.
     */
    public int[] values = new int[15];

    // 0 = plain option, 1 = check box, 2 = slider
    public int[] types = new int[15];

    /**
     * Number of options added; array entries at this index and beyond hold nothing.
     */
    public int count = 0;

    /**
     * Rows that fit on screen, or count when all fit; paint draws this many rows starting at
     * scrollTop.
     */
    public int visibleRows = 0;

    /**
     * Option index shown in the first visible row; kept so that selectedIndex lies within
     * scrollTop..scrollTop+visibleRows-1.
     */
    public int scrollTop = 0;

    /**
     * Sprite above the menu whose frame follows the selection: the selected index as frame when
     * that option's value is 0, otherwise its last frame.
     */
    public Sprite item = null;

    /**
     * Optional sprite drawn at the left of each row, using the row's option index as its frame.
     */
    public Sprite rowIcon = null;

    /**
     * Picture shown above the menu; takes precedence over item and text both in layout and in
     * painting.
     */
    public Sprite overlay = null;

    /**
     * Receives handleInput(index, value or key bits, flag) calls; must be set before any key press
     * is handled or a slide-out finishes.
     */
    public RacerMain host = null;

    /**
     * When true the background fades in and out through SplashScreen; when false it is filled with
     * backgroundColor on every paint.
     */
    private boolean animated;

    // 0 = sliding in, 1 = ready, 2 = sliding out, 3 = closed
    int phase = 0;

    /**
     * Time spent in the current phase, accumulated from frameTime; a phase's animation is complete
     * when this reaches duration.
     */
    int elapsed = 0;

    /**
     * Length of the slide-in and of the slide-out, in the same units as elapsed.
     */
    int duration = 1200;

    /**
     * Key bits of the press that started the slide-out, handed to host when onTick finishes it.
     */
    private int pendingKey;

    /**
     * Allows the right soft key (0x4000) to close the menu without choosing an option.
     */
    private boolean cancellable;

    /**
     * Wrapped lines of the optional text content, or null when no text is set.
     */
    private String[] textLines;

    /**
     * Instantiates a new scroll menu optionally supporting animations and
     * cancelling.
     *
     * @param animated
     *            True to enable animations, false to disable.
     * @param cancellable
     *            True to enable cancelling, false to disable.
     */
    public ScrollMenu( final boolean animated, final boolean cancellable ) {
        super( false );
        this.animated = animated;
        this.cancellable = cancellable;
    }

    /**
     * Sets the text.
     *
     * @param text
     *            The new text.
     */
    public final void setText( final String text ) {
        // Wraps to the full 176-pixel screen width; the new line count affects the layout only
        // once layout or addOption reruns computeLayout.
        this.textLines = TextWrapper.wrapText( text, 176,
                false );
    }

    /**
     * Sets the item.
     *
     * @param effect
     *            The new item.
     */
    public final void setItem( final Sprite effect ) {
        // The sprite must be non-null, since its frame is set straight away.
        this.item = effect;
        // Same frame rule as at the end of onKeyPressed. Example: selectedIndex 2 with value 0
        // shows frame 2; any non-zero value shows the last frame.
        if ( this.values[ this.selectedIndex ] == 0 ) {
            this.item.setFrame( this.selectedIndex );
        } else {
            this.item.setFrame( this.item.getFrameCount() - 1 );
        }
    }

    /**
     * Adds an option to the menu.
     *
     * @param label
     *            The name of the option.
     * @param type
     *            The type.
     * @param value
     *            The value.
     * @return The index of the new option, or -1 if it could not be added.
     */
    public final int addOption( final String label, final int type,
            int value ) {
        // Rejects a null label or a full menu; -1 tells the caller nothing was stored.
        if ( label == null || this.count >= 15 ) {
            return -1;
        }

        this.labels[ this.count ] = label;
        this.types[ this.count ] = type;

        // Slider values are clamped to the 0..5 range that the bars and arrows in paint expect;
        // check box and plain values are stored as given.
        if ( type == 2 ) {
            if ( value > 5 ) {
                value = 5;
            }
            if ( value < 0 ) {
                value = 0;
            }
        }
        this.values[ this.count ] = value;
        this.count++;

        // The first check box or slider widens both the check column and the menu by BAR_SIZE + 4,
        // so every row's label shifts right by the same amount.
        if ( this.checkWidth == 2 ) {
            if ( type == 1 || type == 2 ) {
                this.checkWidth = BAR_SIZE + 4;
                this.width += this.checkWidth;
            }
        }

        // drawText is called with no Graphics and its return value is taken as the label's pixel
        // width.
        final int textWidth = drawText( null, label, 0, 0, 0 );

        // The row icon claims the column only if no check box or slider has widened it yet, adding
        // its frame width plus 3.
        if ( this.rowIcon != null ) {
            if ( this.checkWidth == 2 ) {
                this.checkWidth += this.rowIcon.getFrameWidth() + 2 + 1;
            }
        }

        // Widens the menu to fit this label: 7 pixels plus the check column plus 2 beyond the
        // text. Example: a 60-pixel label with checkWidth 2 needs width 71.
        if ( textWidth + 7 + this.checkWidth + 2 > this.width ) {
            this.width = textWidth + 7 + this.checkWidth + 2;
        }
        // Layout is redone after each option because visibleRows, height and origin all depend on
        // count and width.
        computeLayout();
        // count was already incremented, so the new option's index is count - 1.
        return this.count - 1;
    }

    /**
     * Recomputes the layout.
     */
    public final void layout() {
        computeLayout();
    }

    /**
     * Gets rid of the overlay, allowing overlay to be garbage collected.
     */
    public final void clearOverlay() {
        // Does not relayout; contentHeight keeps the overlay's height until layout or addOption
        // runs again.
        this.overlay = null;
    }

    /**
     * Splits the vertical space between the content block and the menu box: it reserves
     * contentHeight, fits as many rows as possible into what is left, then divides the remaining
     * space into numParts equal gaps. Example: menuHeight 200, contentHeight 40, box height 100
     * and three parts give a gap of 20, so contentTop is 20 and originY is 80.
     */
    private void computeLayout() {
        final int margins = MARGIN;
        // Three gaps (above the content, between content and menu, below the menu), reduced to two
        // when there is no content.
        int numParts = 3;

        int menuTop;
        // menuHeight is the usable height: the 208-pixel screen minus MENU_BOTTOM, plus one
        // MARGIN.
        final int menuBottom = 208 - MENU_BOTTOM;
        final int menuHeight = menuBottom + margins;

        if ( this.overlay != null ) {
            this.contentHeight = this.overlay.getFrameHeight() + this.padding;
        } else if ( this.item != null ) {

            // Add padding for spacing
            this.contentHeight = this.item.getFrameHeight() + this.padding;
        } else if ( this.textLines != null ) {
            // Text content takes one LINE_HEIGHT per wrapped line and gets no padding.
            this.contentHeight = this.textLines.length * LINE_HEIGHT;
        } else {
            this.contentHeight = 0;
            numParts = 2;
        }

        // The menu's position depends on the size of the items
        // Which depends on the size of the labels
        this.originX = ( 176 - this.width ) / 2;
        // First the largest possible box height: whatever remains after the content and numParts
        // margins.
        this.height = menuHeight - numParts * margins - this.contentHeight;

        // Work out how many rows we can fit on screen
        this.visibleRows = ( this.height - ( TEXT_HEIGHT + TEXT_SPACING ) )
                / LINE_HEIGHT;

        // visibleRows was just computed as the whole rows fitting after one TEXT_HEIGHT +
        // TEXT_SPACING allowance. With more options than that, the box is trimmed to those rows
        // and moved left by MARGIN + SCROLLBAR_WIDTH - 2 to leave room for the scrollbar drawn to
        // its right.
        if ( this.count > this.visibleRows ) { // We need a scrollbar
            this.height = this.visibleRows * LINE_HEIGHT
                    + ( TEXT_HEIGHT + TEXT_SPACING );

            // Make room to draw the scrollbar
            this.originX -= margins + SCROLLBAR_WIDTH
                    - 2;
        } else {
            // Otherwise every option is shown, so visibleRows becomes count and the box is sized
            // to exactly those rows.
            this.visibleRows = this.count;
            this.height = this.count * LINE_HEIGHT
                    + ( TEXT_HEIGHT + TEXT_SPACING );
        }

        // Next work out the menu offset
        menuTop = ( menuHeight - this.height - this.contentHeight )
                / numParts;

        // Space the content and the menu with equal gaps
        if ( numParts == 3 ) {
            // Content sits one gap down and the menu one gap below the content's bottom.
            this.originY = 2 * menuTop + this.contentHeight;
            this.contentTop = menuTop;
        } else {
            // Without content the menu sits one gap down; contentTop is set to 0 because nothing
            // is drawn there.
            this.originY = menuTop;
            this.contentTop = 0;
        }
    }

    /**
     * Advances the menu painting to the next frame.
     */
    public final void onTick() {
        // Called once per frame; each call adds frameTime to elapsed and, while sliding, requests
        // a repaint so paint uses the new elapsed value.
        this.elapsed += frameTime;
        switch ( this.phase ) {
            case 0:
                // Slide-in finished: enter the ready phase, where keys are accepted, and restart
                // the clock.
                if ( this.elapsed >= this.duration ) {
                    this.phase = 1;
                    this.elapsed = 0;
                }
                requestRedraw();
                break;
            case 1:
                // The ready phase holds elapsed at 0 so a later slide-out starts its animation
                // from the beginning.
                this.elapsed = 0;
                break;
            case 2:
                // Slide-out finished: report the selected index and the key that closed the menu
                // to host with flag true; moving on to phase 3 makes this call happen once.
                if ( this.elapsed >= this.duration ) {
                    this.host.handleInput( this.selectedIndex,
                            this.pendingKey, true );
                    this.phase++;
                }
                requestRedraw();
                break;
            default:
                break;
        }
    }

    /**
     * Paints the menu.
     *
     * @param g
     *            The graphics to paint on.
     */
    public final void paint( final Graphics g ) {
        int y;
        // Scrolls down if the selection lies below the last visible row. Example: selectedIndex 6
        // with visibleRows 4 gives scrollTop 3; scrolling up is handled in onKeyPressed.
        if ( this.selectedIndex - this.scrollTop >= this.visibleRows ) {
            this.scrollTop = this.selectedIndex - this.visibleRows + 1;
        }
        if ( this.animated ) {
            switch ( this.phase ) {
                case 0:
                    // The fade level runs from 0 to 100 over the slide-in, e.g. elapsed 600 of
                    // 1200 gives 50, and back from 100 to 0 over the slide-out.
                    SplashScreen.drawFade( g, 100 * this.elapsed
                            / this.duration );
                    break;
                case 1:
                    SplashScreen.drawPanel( g );
                    break;
                case 2:
                    SplashScreen.drawFade( g, 100 - ( 100 * this.elapsed )
                            / this.duration );
                    break;
            }
        } else {
            // Without animation the whole 176 by 208 screen is cleared to backgroundColor instead.
            g.setColor( backgroundColor );
            g.fillRect( 0, 0, 176, 208 );
        }

        // Once closed, only the background is drawn.
        if ( this.phase > 2 ) {
            return;
        }

        // Draw the content, animated depending on the phase
        g.setClip( 0, 0, 176, 208 );
        // The content block comes from the overlay, else the item, else the text, the same
        // precedence as in computeLayout.
        if ( this.overlay != null ) {
            int cy = this.contentTop;
            switch ( this.phase ) {
                case 0:
                    // During slide-in cy is contentTop minus the product of (duration -
                    // elapsed)/duration put through powFixed with exponent 3, the overlay height
                    // plus contentTop, and the sine of a fixed multiple of elapsed/duration; a
                    // zero sine at elapsed 0 and a zero fraction at elapsed = duration both leave
                    // cy at contentTop.
                    cy = this.contentTop
                            - FixedPointMath.floorToInt( FixedPointMath.mulFixed(
                                    FixedPointMath.mulFixed(
                                            FixedPointMath.powFixed(
                                                    FixedPointMath
                                                            .divFixed(
                                                                    this.duration
                                                                            - this.elapsed,
                                                                    this.duration ),
                                                    3 ), FixedPointMath
                                                    .toFixed(
                                                            this.overlay
                                                                    .getFrameHeight()
                                                                    + this.contentTop ) ),
                                    FixedPointMath.sinFixed( FixedPointMath
                                            .mulFixed( 514730L,
                                                    FixedPointMath.divFixed(
                                                            this.elapsed,
                                                            this.duration ) ) ) ) );
                    break;
                case 2:
                    // Slide-out adds the same product to minus the overlay height, so the picture
                    // starts and ends fully above the screen's top edge and moves only in between.
                    cy = -this.overlay.getFrameHeight()
                            + FixedPointMath.floorToInt( FixedPointMath.mulFixed(
                                    FixedPointMath.mulFixed(
                                            FixedPointMath.powFixed(
                                                    FixedPointMath
                                                            .divFixed(
                                                                    this.duration
                                                                            - this.elapsed,
                                                                    this.duration ),
                                                    3 ), FixedPointMath
                                                    .toFixed(
                                                            this.overlay
                                                                    .getFrameHeight()
                                                                    + this.contentTop ) ),
                                    FixedPointMath.sinFixed( FixedPointMath
                                            .mulFixed( 514730L,
                                                    FixedPointMath.divFixed(
                                                            this.elapsed,
                                                            this.duration ) ) ) ) );
                    break;
            }
            // Centred horizontally on the 176-pixel width.
            this.overlay.setPosition( ( 176 - this.overlay
                    .getFrameWidth() ) / 2, cy );
            this.overlay.paint( g );
        } else if ( this.item != null ) {
            y = this.contentTop;
            switch ( this.phase ) {
                case 0:
                    // Same slide-in motion as the overlay, settling at contentTop.
                    y = this.contentTop
                            - FixedPointMath.floorToInt( FixedPointMath.mulFixed(
                                    FixedPointMath.mulFixed(
                                            FixedPointMath.powFixed(
                                                    FixedPointMath
                                                            .divFixed(
                                                                    this.duration
                                                                            - this.elapsed,
                                                                    this.duration ),
                                                    3 ), FixedPointMath
                                                    .toFixed(
                                                            this.item
                                                                    .getFrameHeight()
                                                                    + this.contentTop ) ),
                                    FixedPointMath.sinFixed( FixedPointMath
                                            .mulFixed( 514730L,
                                                    FixedPointMath.divFixed(
                                                            this.elapsed,
                                                            this.duration ) ) ) ) );
                    break;
                case 2:
                    // Slide-out rests one pixel higher than the sprite's own height, so the
                    // one-pixel white border drawn at y - 1 also ends off screen; its sine uses a
                    // different fixed multiplier than the overlay's.
                    y = -this.item.getFrameHeight()
                            - 1
                            + FixedPointMath.floorToInt( FixedPointMath.mulFixed(
                                    FixedPointMath.mulFixed(
                                            FixedPointMath.powFixed(
                                                    FixedPointMath
                                                            .divFixed(
                                                                    this.duration
                                                                            - this.elapsed,
                                                                    this.duration ),
                                                    3 ), FixedPointMath
                                                    .toFixed(
                                                            this.item
                                                                    .getFrameHeight()
                                                                    + this.contentTop ) ),
                                    FixedPointMath.sinFixed( FixedPointMath
                                            .mulFixed( 308838L,
                                                    FixedPointMath.divFixed(
                                                            this.elapsed,
                                                            this.duration ) ) ) ) );
                    break;
            }
            // Two white rectangles, one a pixel wider on each side and one a pixel taller on each
            // side than the sprite, form a one-pixel border with the corners left open.
            g.setColor( 0xffffff );
            g.fillRect( 176 / 2 - this.item.getFrameWidth() / 2 - 1, y,
                    this.item.getFrameWidth() + 2, this.item.getFrameHeight() );
            g.fillRect( 176 / 2 - this.item.getFrameWidth() / 2, y - 1,
                    this.item.getFrameWidth(), this.item.getFrameHeight() + 2 );
            this.item.setPosition( ( 176 - this.item
                    .getFrameWidth() ) / 2, y );
            this.item.paint( g );
        } else if ( this.textLines != null ) {
            // Wrapped text is drawn only in the ready phase, one horizontally centred line per
            // LINE_HEIGHT starting at contentTop, with no animation.
            y = this.contentTop;
            switch ( this.phase ) {
                case 1:
                    for ( int c = 0; c < this.textLines.length; c++ ) {
                        drawText( g, this.textLines[ c ], 176 / 2,
                                y, Graphics.TOP | Graphics.HCENTER );
                        y += LINE_HEIGHT;
                    }
                    break;
            }
        }
        g.setClip( 0, 0, 176, 208 );

        // Draw the scrollbar and the selection highlight
        if ( this.phase == 1 ) {
            // Scrollbar track to the right of the box; the thumb is height/count tall and moves
            // one thumb height per option.
            if ( this.count > this.visibleRows ) {
                g.setColor( COLOR_MENU_BACKGROUND );
                g.fillRect( this.originX + this.width + MARGIN, this.originY,
                        SCROLLBAR_WIDTH,
                        this.height );
                y = this.originY + this.selectedIndex
                        * ( this.height / this.count );
                // Integer division leaves a remainder, so the last option pins the thumb to the
                // bottom of the track. Example: height 100 and count 7 give a 14-pixel thumb that
                // would end at 98 for index 6; pinning starts it at 86 so it ends at 100.
                if ( this.selectedIndex == this.count - 1 ) {
                    y = this.originY + this.height - this.height / this.count;
                }
                g.setColor( COLOR_MENU_SELECTION );
                g.fillRect( this.originX + this.width + MARGIN, y,
                        SCROLLBAR_WIDTH,
                        this.height / this.count );
                g.setColor( COLOR_DARK );
                g.drawRect( this.originX + this.width + MARGIN, y,
                        SCROLLBAR_WIDTH,
                        this.height / this.count );

                g.drawRect( this.originX + this.width + MARGIN, this.originY,
                        SCROLLBAR_WIDTH,
                        this.height );
            }

            // Selection highlight: a box two pixels narrower than the menu at the selected row's
            // place within the visible window, filled and then outlined.
            g.setColor( COLOR_MENU_SELECTION );
            g.fillRect( this.originX + 1, this.originY
                    + 1 + ( this.selectedIndex - this.scrollTop )
                    * LINE_HEIGHT, this.width
                    - 1 * 2, LINE_HEIGHT
                    + TEXT_SPACING );
            g.setColor( COLOR_MINIMAP_BACKGROUND );
            g.drawRect( this.originX + 1, this.originY + 1
                    + ( this.selectedIndex - this.scrollTop )
                    * LINE_HEIGHT, this.width
                    - 1 * 2, LINE_HEIGHT
                    + TEXT_SPACING );
        }
        int x;
        if ( this.labels != null ) {
            g.setColor( COLOR_DARK );
            // Draws visibleRows rows, row c showing option c + scrollTop; the label x at rest is
            // originX + 2 + checkWidth, just after the check column.
            for ( int c = 0; c < this.visibleRows; c++ ) {
                x = this.originX + 2 + this.checkWidth;

                // Handle the sliding animation
                if ( c + this.scrollTop < this.labels.length ) {
                    if ( this.phase == 0 ) {
                        // Slide-in: row c starts 176 + 15c pixels right of its rest position and
                        // every row moves left at the same speed, so lower rows arrive later; x is
                        // clamped at rest. Example: with 4 visible rows, row 0 starts 176 pixels
                        // out and row 3 starts 221 pixels out.
                        x = x
                                + ( 176 + this.visibleRows
                                        * 15 )
                                - ( 176 + this.visibleRows
                                * 15 )
                                * this.elapsed / this.duration
                                - ( this.visibleRows - c )
                                * 15;
                        if ( x < this.originX + 2 + this.checkWidth ) {
                            x = this.originX + 2 + this.checkWidth;
                        }
                    } else if ( this.phase == 2 ) {
                        // Slide-out: every row moves left at the same speed, but the clamp holds
                        // row c at rest for its first 15c pixels, so row 0 leaves first; at
                        // elapsed = duration row c's x is -(15 * (visibleRows - c) + width).
                        x = this.originX
                                + 2
                                + this.checkWidth
                                - ( this.visibleRows * 15
                                        + this.originX + 2
                                        + this.checkWidth + this.width )
                                * this.elapsed / this.duration + c
                                * 15;
                        if ( x > this.originX + 2 + this.checkWidth ) {
                            x = this.originX + 2 + this.checkWidth;
                        }
                    }

                    // Draw the row's icon
                    if ( this.rowIcon != null ) {
                        // The icon sits in the check column, checkWidth - 2 pixels left of the
                        // label, with the option index as its frame and a black outline one pixel
                        // around it.
                        this.rowIcon.setPosition( x - this.checkWidth + 2,
                                this.originY + c * LINE_HEIGHT
                                        + TEXT_HEIGHT + 2 );
                        this.rowIcon.setFrame( c + this.scrollTop );
                        this.rowIcon.paint( g );
                        g.setClip( 0, 0, 176, 208 );
                        g.setColor( 0x000000 );
                        g.drawRect( x + 1 - this.checkWidth, this.originY + c
                                * LINE_HEIGHT
                                + TEXT_HEIGHT + 1,
                                this.rowIcon.getFrameWidth() + 1,
                                this.rowIcon.getFrameHeight() + 1 );
                    }

                    // Empty slots hold null labels and are skipped.
                    if ( this.labels[ c + this.scrollTop ] != null ) {
                        drawText( g, this.labels[ c + this.scrollTop ], x, this.originY
                                + c * LINE_HEIGHT + TEXT_HEIGHT,
                                Graphics.TOP | Graphics.LEFT );
                    }
                }
                g.setClip( 0, 0, 176, 208 );
                // Type marks are drawn at x - checkWidth, so they slide together with their label.
                switch ( this.types[ c + this.scrollTop ] ) {
                    case 1: {
                        g.setColor( 0xffffff );
                        // Check box: a white BAR_SIZE square with a black outline, ticked when the
                        // value is non-zero.
                        g.fillRect( x - this.checkWidth, this.originY + c
                                * LINE_HEIGHT + 2 + TEXT_HEIGHT,
                                BAR_SIZE, BAR_SIZE );
                        g.setColor( 0x000000 );
                        g.drawRect( x - this.checkWidth, this.originY + c
                                * LINE_HEIGHT + 2 + TEXT_HEIGHT,
                                BAR_SIZE, BAR_SIZE );

                        if ( this.values != null && c + this.scrollTop < this.values.length ) {
                            if ( this.values[ c + this.scrollTop ] != 0 ) {
                                // The tick is two joined strokes, 2 pixels down-right and then 4
                                // up-right, each drawn three times one pixel apart to make it
                                // three pixels thick.
                                int x1 = x - this.checkWidth + 2;
                                int y1 = this.originY + c * LINE_HEIGHT
                                        + 6 + TEXT_HEIGHT;
                                int x2 = x1 + 2;
                                int y2 = y1 + 2;
                                int x3 = x2 + 4;
                                int y3 = y2 - 4;
                                g.setColor( 0x000000 );
                                g.drawLine( x1, y1, x2, y2 );
                                g.drawLine( x2, y2, x3, y3 );
                                g.drawLine( x1, y1 + 1, x2, y2 + 1 );
                                g.drawLine( x2, y2 + 1, x3, y3 + 1 );
                                g.drawLine( x1, y1 + 2, x2, y2 + 2 );
                                g.drawLine( x2, y2 + 2, x3, y3 + 2 );
                            }
                        }
                        break;
                    }
                    case 2:
                        // Slider: one bar per value step, each 2 pixels wide and 2 pixels taller
                        // than the one before, with bottoms aligned. Example: value 3 draws bars
                        // 2, 4 and 6 pixels tall.
                        for ( int f = 0; f < this.values[ c + this.scrollTop ]; f++ ) {
                            g.setColor( 0xffffff );
                            g.fillRect( x - this.checkWidth + f
                                    * 2, this.originY + c
                                    * LINE_HEIGHT + 2
                                    + TEXT_HEIGHT + BAR_SIZE
                                    - ( f + 1 ) * 2,
                                    2,
                                    ( f + 1 ) * 2 );
                            g.setColor( 0x000000 );
                            g.drawRect( x - this.checkWidth + f
                                    * 2, this.originY + c
                                    * LINE_HEIGHT + 2
                                    + TEXT_HEIGHT + BAR_SIZE
                                    - ( f + 1 ) * 2,
                                    2,
                                    ( f + 1 ) * 2 );

                        }

                        // On the selected slider row in the ready phase, arrows outside the box
                        // show which way the value can still move: the left one needs a value
                        // above 1, matching the lower stop in onKeyPressed, the right one a value
                        // below 5.
                        if ( c + this.scrollTop == this.selectedIndex && this.phase == 1 ) {
                            if ( this.values != null
                                    && c + this.scrollTop < this.values.length
                                    && this.values[ c + this.scrollTop ] > 1 ) {
                                drawArrow( g, this.originX
                                        - 4, this.originY + c
                                        * LINE_HEIGHT + 2
                                        + TEXT_HEIGHT + BAR_SIZE / 2,
                                        Graphics.RIGHT );
                            }
                            if ( this.values != null
                                    && c + this.scrollTop < this.values.length
                                    && this.values[ c + this.scrollTop ] < 5 ) {
                                drawArrow( g, this.originX + this.width
                                        + 4, this.originY
                                        + c * LINE_HEIGHT + 2
                                        + TEXT_HEIGHT + BAR_SIZE / 2,
                                        Graphics.LEFT );
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Draws the arrow. Graphics.LEFT and RIGHT give arrows pointing right
     * and left; TOP and BOTTOM give arrows pointing up and down.
     *
     * @param g
     *            The graphics to draw on.
     * @param x
     *            The x position.
     * @param y
     *            The y position.
     * @param arrow
     *            The arrow type.
     */
    private static void drawArrow( final Graphics g, int x, int y,
            final int arrow ) {
        // Only the four anchor values draw an arrow; any other value draws nothing beyond
        // resetting the clip.
        g.setClip( 0, 0, 176, 208 );
        final int COLOR_ARROW_BG = 0xffffff;
        // 9x9 arrows

        if ( arrow == Graphics.LEFT || arrow == Graphics.RIGHT ) {
            // Moves y up so the 9-pixel arrow is centred vertically on the given point.
            y -= 4 + 1;
            g.setColor( COLOR_ARROW_BG );
            if ( arrow == Graphics.LEFT ) {
                // Graphics.LEFT points right: the base is at x, white vertical lines for c = 1..4
                // narrow towards the tip 5 pixels to the right, and two black edges meet at that
                // tip.
                x -= 3 - 1;
                for ( int c = 1; c < 9 - 4; c++ ) {
                    g.drawLine( x + c, y + c, x + c, y + 9 - c );
                }
                g.setColor( 0x000000 );
                g.drawLine( x + 6 - 1, y + 1 + 4, x, y );
                g.drawLine( x, y + 9 + 1, x + 6 - 1, y + 1 + 4 );
            } else {
                // Graphics.RIGHT mirrors this, with the tip 5 pixels left of the base.
                x += 3 - 1;
                for ( int c = 1; c < 9 - 4; c++ ) {
                    g.drawLine( x - c, y + c, x - c, y + 9 - c );
                }
                g.setColor( 0x000000 );
                g.drawLine( x, y, x - 6 + 1, y + 1 + 4 );
                g.drawLine( x, y + 9 + 1, x - 6 + 1, y + 1 + 4 );
            }
            g.drawLine( x, y, x, y + 9 );
        } else if ( arrow == Graphics.TOP || arrow == Graphics.BOTTOM ) {
            // Up and down arrows use the same triangle turned on its side, centred horizontally on
            // x instead.
            x -= 4 + 1;
            g.setColor( COLOR_ARROW_BG );
            if ( arrow == Graphics.BOTTOM ) {
                y -= 3 - 1;
                for ( int c = 1; c < 9 - 4; c++ ) {
                    g.drawLine( x + c, y + c, x + 9 - c, y + c );
                }
                g.setColor( 0x000000 );
                g.drawLine( x, y, x + 1 + 4, y + 6 - 1 );
                g.drawLine( x + 9 + 1, y, x + 1 + 4, y + 6 - 1 );
            } else {
                y += 3 - 1;
                for ( int c = 1; c < 9 - 4; c++ ) {
                    g.drawLine( x + c, y - c, x + 9 - c, y - c );
                }
                g.setColor( 0x000000 );
                g.drawLine( x, y, x + 1 + 4, y - 6 + 1 );
                g.drawLine( x + 9 + 1, y, x + 1 + 4, y - 6 + 1 );
            }
            g.drawLine( x, y, x + 9, y );
        }
    }

    /**
     * Handle user input.
     *
     * @param keys
     *            The key bits of the press.
     * @param keyCode
     *            The key code.
     */
    public final void onKeyPressed( final int keys, final int keyCode ) {

        // Don't allow interaction until the screen is ready
        if ( this.phase != 1 ) {
            return;
        }

        // Key bits are tested in this order and only the first match is handled: down, up, right,
        // left, fire or left soft key, right soft key.
        if ( ( keys & 0x40 ) != 0 ) { // down
            // Moving past the last option wraps to the first and resets scrolling; otherwise
            // scrollTop advances one row when the selection leaves the bottom of the window.
            if ( ++this.selectedIndex >= this.count ) {
                this.selectedIndex = 0;
                this.scrollTop = 0;
            }
            if ( this.selectedIndex - this.scrollTop >= this.visibleRows ) {
                this.scrollTop++;
            }

            // Landing on a non-slider option reports its index and value to host with flag false;
            // sliders are reported only when their value changes.
            if ( this.types[ this.selectedIndex ] != 2 ) {
                this.host.handleInput( this.selectedIndex,
                        this.values[ this.selectedIndex ], false );
            }

        } else if ( ( keys & 2 ) != 0 ) { // up
            // Wrapping above the first option selects the last and scrolls so it is the bottom
            // visible row. Example: count 9 and visibleRows 5 give scrollTop 4.
            if ( --this.selectedIndex < 0 ) {
                this.selectedIndex = this.count - 1;
                this.scrollTop = this.selectedIndex - this.visibleRows + 1;
            }
            if ( this.selectedIndex - this.scrollTop < 0 ) {
                this.scrollTop--;
            }

            if ( this.types[ this.selectedIndex ] != 2 ) {
                this.host.handleInput( this.selectedIndex,
                        this.values[ this.selectedIndex ], false );
            }

        } else if ( ( keys & 0x20 ) != 0 ) { // right
            switch ( this.types[ this.selectedIndex ] ) {
                case 0:
                    // A plain option with value 2 passes the raw key bits instead of a value to
                    // host, with flag false.
                    if ( this.values[ this.selectedIndex ] == 2 ) {
                        this.host.handleInput( this.selectedIndex,
                                keys, false );
                    }
                    break;
                case 2:
                    // Slider steps up to at most 5; host is told only when the value actually
                    // changed.
                    if ( ++this.values[ this.selectedIndex ] > 5 ) {
                        this.values[ this.selectedIndex ] = 5;
                    } else {
                        this.host.handleInput( this.selectedIndex,
                                this.values[ this.selectedIndex ], false );
                    }
                    break;
            }

        } else if ( ( keys & 4 ) != 0 ) { // left
            switch ( this.types[ this.selectedIndex ] ) {
                case 0:
                    // Same key forwarding as for the right key.
                    if ( this.values[ this.selectedIndex ] == 2 ) {
                        this.host.handleInput( this.selectedIndex,
                                keys, false );
                    }
                    break;
                case 2:
                    // Left stops at 1; a value that addOption left at 0 stays 0.
                    if ( --this.values[ this.selectedIndex ] < 1 ) {
                        this.values[ this.selectedIndex ]++;
                    } else {
                        this.host.handleInput( this.selectedIndex,
                                this.values[ this.selectedIndex ], false );
                    }
                    break;
            }
        } else if ( ( keys & 0x100 ) != 0
                || ( keys & 0x2000 ) != 0 ) { // fire or left soft key
            switch ( this.types[ this.selectedIndex ] ) {
                // Check boxes toggle between 0 and 1 and report the new value with flag true.
                case 1:
                    if ( this.values[ this.selectedIndex ] == 0 ) {
                        this.values[ this.selectedIndex ] = 1;
                    } else {
                        this.values[ this.selectedIndex ] = 0;
                    }
                    if ( this.types[ this.selectedIndex ] != 2 ) {
                        this.host.handleInput( this.selectedIndex,
                                this.values[ this.selectedIndex ], true );
                    }
                    break;
                case 0:
                    // A plain option with value 0 closes the menu: the slide-out starts and onTick
                    // reports the index and these key bits when it ends; other values ignore fire.
                    if ( this.values[ this.selectedIndex ] == 0 ) {
                        this.phase = 2;
                        this.pendingKey = keys;
                    }
                    break;
            }
        } else if ( ( keys & 0x4000 ) != 0
                && this.cancellable ) { // right soft key
            // Cancelling keeps the selected index, so host receives it together with key bits
            // containing 0x4000.
            this.phase = 2;
            this.pendingKey = keys;
        }
        // Keeps the item sprite's frame in step with the selection after every key that reaches
        // this point.
        if ( this.item != null ) {
            if ( this.values[ this.selectedIndex ] == 0 ) {
                this.item.setFrame( this.selectedIndex );
            } else {
                this.item.setFrame( this.item.getFrameCount() - 1 );
            }
        }
        requestRedraw();
    }
}
