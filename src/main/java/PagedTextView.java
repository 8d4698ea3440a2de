import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Vertically scrolling text view.
 * The wrapped text is split into fixed height rows that are kept in a ring of row slots,
 * either drawn into one shared buffer image or into one transparent image per row.
 */
public final class PagedTextView {

    /** Renderer shared by all instances; set on each init. */
    private static TextRenderer sharedRenderer = null;

    private String text;

    private int totalRows = 0;

    private Graphics bufferGraphics;

    private int visibleRows;

    private int currentSlot;

    private int lastRow;

    private boolean wrapScroll;

    private Image buffer;

    private int scrollOffset;

    private int viewWidth;

    private int viewHeight;

    private int scrollState;

    private boolean useRowImages;

    private int rowHeight;

    private short[] rowData;

    private Image[] rowImages;

    private int bufferHeight;

    private int originX;

    private int originY;

    /**
     * Sets up the view for the given text and clears all row slots.
     * The view's top edge is fixed at y = 50 and rows are 18 pixels high.
     *
     * @param text text to show
     * @param originX destination x
     * @param topY ignored; the top edge is fixed at y = 50
     * @param lineExtra ignored
     * @param viewWidth view width
     * @param viewHeight view height
     * @param renderer text renderer
     * @param wrapScroll ignored; scrolling always wraps
     * @param deprecated2 ignored
     */
    public final void init(String text, int originX, int topY, int lineExtra, int viewWidth, int viewHeight, TextRenderer renderer, boolean wrapScroll, boolean deprecated2) {
        this.text = text;
        this.originX = originX;
        this.originY = 50;
        this.rowHeight = 18;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        sharedRenderer = renderer;

        this.scrollState = 0;
        this.wrapScroll = true;
        this.useRowImages = false;

        // The first element of the wrapped data is taken as the row count.
        this.rowData = sharedRenderer.wrapText(this.text, this.viewWidth, 0);
        this.totalRows = this.rowData[0];
        // Rounds up to whole rows, so the rows cover the view: viewHeight 100 gives (17 + 100) / 18
        // = 6 rows.
        this.visibleRows = (this.rowHeight - 1 + this.viewHeight) / this.rowHeight;
        // One slot more than the visible rows, so a row can scroll in at the bottom while the top
        // one is still partly shown; 6 rows give 7 * 18 = 126 pixels.
        this.bufferHeight = (this.visibleRows + 1) * this.rowHeight;
        // Runs before the buffer is created; on the first call bufferGraphics is null and only the
        // counters are reset.
        this.reset();
        if (!this.useRowImages) {
            this.buffer = Image.createImage(this.viewWidth, this.bufferHeight);
            this.bufferGraphics = this.buffer.getGraphics();
            this.bufferGraphics.setColor(0);
            this.bufferGraphics.fillRect(0, 0, this.viewWidth, this.bufferHeight);
        } else {
            this.rowImages = new Image[this.visibleRows + 1];

            for (int slot = 0; slot < this.visibleRows + 1; ++slot) {
                this.clearRow(slot);
            }
        }

    }

    /**
     * Each call renders at most one row, so a step larger than rowHeight leaves skipped slots
     * unrendered. Past (totalRows + visibleRows) * rowHeight, after the last row has left the top,
     * the offset restarts at 0; with 10 rows and 6 visible that limit is 16 * 18 = 288.
     */
    public final void scroll(int deltaY) {
        this.scrollOffset += deltaY;
        if (this.scrollOffset < 0) {
            if (this.wrapScroll) {
                this.scrollOffset = 0;
            } else {
                this.scrollOffset = 0;
            }
        } else if (this.scrollOffset > (this.totalRows + this.visibleRows) * this.rowHeight) {
            if (this.wrapScroll) {
                this.reset();
            } else {
                this.scrollOffset = (this.totalRows + this.visibleRows) * this.rowHeight;
            }
        }

        int currentRow = this.scrollOffset / this.rowHeight;
        // Slot in the ring of visibleRows + 1 slots; with 6 visible rows, row 9 uses slot 9 % 7 =
        // 2.
        this.currentSlot = currentRow % (this.visibleRows + 1);
        // Moving down, the row entering at the bottom is drawn into its slot, and rows past the
        // end of the text are cleared to blank.
        if (currentRow > this.lastRow) {
            if (currentRow < this.totalRows && currentRow >= 0) {
                this.renderRow(currentRow, this.currentSlot);
            } else {
                this.clearRow(this.currentSlot);
            }
        } else if (currentRow < this.lastRow) {
            // Moving up, the row re-entering at the top is currentRow - visibleRows, and its slot
            // (currentRow - visibleRows) % (visibleRows + 1) equals (currentRow + 1) %
            // (visibleRows + 1).
            if (currentRow >= this.visibleRows && currentRow <= this.totalRows + this.visibleRows + 1) {
                this.renderRow(currentRow - this.visibleRows, (this.currentSlot + 1) % (this.visibleRows + 1));
            } else {
                this.clearRow((this.currentSlot + 1) % (this.visibleRows + 1));
            }
        }

        // Compared on the next call to tell the scroll direction.
        this.lastRow = currentRow;
    }

    public final void paint(Graphics graphics) {
        int rowOffset = this.scrollOffset % this.rowHeight;
        // This replaces the caller's clip and is not restored afterwards.
        graphics.setClip(this.originX, this.originY, this.viewWidth, this.viewHeight);
        if (!this.useRowImages) {
            graphics.drawImage(this.buffer, this.originX, this.originY + this.viewHeight - this.currentSlot * this.rowHeight - rowOffset, 0);
            // The second copy, one bufferHeight higher, shows the slots after currentSlot above
            // those up to it, closing the ring. With currentSlot 2 of 7 slots, slots 3..6 sit above
            // slots 0..2.
            graphics.drawImage(this.buffer, this.originX, this.originY + this.viewHeight - this.bufferHeight - this.currentSlot * this.rowHeight - rowOffset, 0);
        } else {
            for (int slot = 0; slot <= this.currentSlot; ++slot) {
                if (this.rowImages[slot] != null) {
                    graphics.drawImage(this.rowImages[slot], this.originX, this.originY + this.viewHeight + (slot - this.currentSlot) * this.rowHeight - rowOffset, 0);
                }
            }

            for (int slot = this.currentSlot + 1; slot < this.visibleRows + 1; ++slot) {
                if (this.rowImages[slot] != null) {
                    graphics.drawImage(this.rowImages[slot], this.originX, this.originY + this.viewHeight - this.bufferHeight + (slot - this.currentSlot) * this.rowHeight - rowOffset, 0);
                }
            }
        }

    }

    private void renderRow(int textRow, int slot) {
        this.clearRow(slot);
        if (!this.useRowImages) {
            sharedRenderer.drawLines(this.bufferGraphics, this.text, this.rowData, this.viewWidth / 2, slot * this.rowHeight, textRow, 1, Graphics.TOP | Graphics.HCENTER);
        } else {
            Image rowImage = Image.createImage(this.viewWidth, this.rowHeight);
            Graphics rowGraphics = rowImage.getGraphics();
            rowGraphics.setColor(0);
            rowGraphics.fillRect(0, 0, this.viewWidth, this.rowHeight);
            sharedRenderer.drawLines(rowGraphics, this.text, this.rowData, this.viewWidth / 2, this.rowHeight / 2, textRow, 1, Graphics.HCENTER | Graphics.VCENTER);
            int[] pixels = new int[this.viewWidth * this.rowHeight];
            rowImage.getRGB(pixels, 0, this.viewWidth, 0, 0, this.viewWidth, this.rowHeight);

            // Black background pixels become fully transparent.
            for (int index = 0; index < pixels.length; ++index) {
                // The mask ignores alpha, so any pure black text pixel also becomes transparent.
                if ((pixels[index] & 16777215) == 0) {
                    pixels[index] = 0;
                }
            }

            this.rowImages[slot] = Image.createRGBImage(pixels, this.viewWidth, this.rowHeight, true);
        }

    }

    /**
     * slot is a slot index in the ring, not a text row.
     */
    private void clearRow(int slot) {
        if (!this.useRowImages) {
            this.bufferGraphics.setColor(0);
            this.bufferGraphics.fillRect(0, slot * this.rowHeight, this.viewWidth, this.rowHeight);
        } else {
            this.rowImages[slot] = null;
        }

    }

    private void reset() {
        if (this.bufferGraphics != null) {
            this.bufferGraphics.setColor(0);
            this.bufferGraphics.fillRect(0, 0, this.viewWidth, this.bufferHeight);
        }

        this.currentSlot = 0;
        // -1 so that the first scroll at row 0 counts as moving down and draws row 0.
        this.lastRow = -1;
        this.scrollOffset = 0;
    }
}
