/*
 * Holds one drawable entry for a menu or form and paints it with GMIDlet text and image calls,
 * while getHeight and getWidth measure the same content so a container can lay items out. paint
 * first draws from value, chosen by kind and by the runtime type of value, and then from indices,
 * whose ids look up GameCanvas.labels. A cursor other than -1 adds a caption line above both. Kind
 * 9 holds a row of child items painted side by side by moving the Graphics translation. Kinds 6
 * and 10 read animate, focusedItem and editing from the MenuBox in form; kind 6 needs form set
 * before painting, while kind 10 checks it for null.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A single drawable entry. kind decides how value and indices are read: strings, label ids into
 * GameCanvas.labels, image specs, a Sprite, a text field, or a row of nested items. index selects among
 * alternatives, except in kind 7, where it is the right column offset.
 */
public final class DrawItem {
    /**
     * Default top offset. The constructor that takes flags moves kind 0 items down to 5.
     */
    public int y = 3;
    public int x = 0;
    public final int kind;

    public int index;
    /**
     * Only kind 10 uses color, passing it to Graphics.setColor.
     */
    public int color = -1;
    public Object value;
    public int[] indices;
    /**
     * -1 means no caption. Any other value indexes GameCanvas.labels for the caption line.
     */
    public int cursor;
    public int flags;
    public int lastHeight = -1;
    /**
     * Bit 2 makes kind 10 mask its text.
     */
    public int style;

    public boolean focused;

    /**
     * Owning form, read by kinds 6 and 10 while painting.
     */
    public MenuBox form;
    public int font;

    /**
     * value is assigned before setFont because, for kind 6, setFont casts value to a Sprite and
     * starts it.
     */
    public DrawItem(int type, int[] ids, Object value) {
        this.kind = type;
        this.indices = ids;
        this.value = value;
        this.cursor = -1;
        setFont(type);
    }

    /**
     * A negative ident leaves indices null, so the item draws only from value.
     */
    public DrawItem(int type, int ident, Object value) {
        this.kind = type;
        if (ident >= 0) {
            this.indices = new int[1];
            this.indices[0] = ident;
        }
        this.value = value;
        this.cursor = -1;
        setFont(type);
    }

    /**
     * value is null here, so content comes only from indices.
     */
    public DrawItem(int type, int ident, int flags) {
        this.kind = type;
        if (ident >= 0) {
            this.indices = new int[1];
            this.indices[0] = ident;
        }
        this.flags = flags;
        this.value = null;
        this.cursor = -1;
        setFont(type);
        if (type == 0) {
            this.y = 5;
        }
    }

    /**
     * Stores the two strings as the pair that kind 7 paints, with rightOffset as the offset of the
     * right string. setFont is not called, so font stays 0 whatever the type.
     */
    public DrawItem(int type, String left, String right, int rightOffset) {
        this.kind = type;
        String[] pair = new String[2];
        pair[0] = left;
        pair[1] = right;
        this.value = pair;
        this.indices = null;
        this.index = rightOffset;
        this.cursor = -1;
    }

    /**
     * font is the first argument to the GMIDlet text and line-height calls. Kind 0 uses 0 and
     * every other kind uses 2.
     */
    private final void setFont(int type) {
        switch (type) {
            case 0:
                this.font = 0;
                return;
            case 6:
                ((Sprite) this.value).start();
                ((Sprite) this.value).active = true;
                this.font = 2;
                return;
            default:
                this.font = 2;
                return;
        }
    }

    /**
     * anchor reaches every text call except those of kind 7, which uses fixed anchors.
     */
    public final void paint(Graphics g, int anchor) {
        int shift = 0;
        // A caption from GameCanvas.labels[cursor] is drawn in style 2, and the content is shifted down
        // by one line height minus one. The closing translate undoes the shift.
        if (this.cursor != -1) {
            // Example: with a style 2 line height of 12, the caption is drawn at y and the content
            // 11 pixels lower.
            shift = GMIDlet.lineHeight(2) - 1;
            GMIDlet.drawString(2, GameCanvas.labels[this.cursor], this.x, this.y, anchor);
            g.translate(0, shift);
        }
        // Content from value is drawn first. The indices block below still runs afterwards, unless
        // kind 0 returned early for a nested item.
        if (this.value != null) {
            switch (this.kind) {
                case 0:
                    // print label
                    if (this.value instanceof String) {
                        GMIDlet.drawString(this.font, (String) this.value, this.x, this.y, anchor);
                        break;
                    }
                    if (this.value instanceof String[]) {
                        GMIDlet.drawString(this.font, ((String[]) this.value)[this.index], this.x, this.y, anchor);
                        break;
                    }
                    if (this.value instanceof DrawItem) {
                        ((DrawItem) this.value).paint(g, anchor);
                        break;
                    }
                    ((DrawItem[]) this.value)[this.index].paint(g, anchor);
                    break;
                case 1:
                    GMIDlet.drawString(this.font, (String) this.value, this.x, this.y, anchor);
                    break;
                case 4:
                    if (this.value instanceof byte[]) {
                        if (((byte[]) this.value).length == 2) {
                            // A two-byte spec draws a whole image by the id in byte 0. Any longer
                            // spec draws a tile from all five bytes.
                            GMIDlet.drawImageById(((byte[]) this.value)[0], this.x, this.y, ((byte[]) this.value)[1]);
                            break;
                        }
                        GMIDlet.drawTile(((byte[]) this.value)[0], this.x, this.y, ((byte[]) this.value)[1], ((byte[]) this.value)[2], ((byte[]) this.value)[3], ((byte[]) this.value)[4]);
                    }
                    break;
                case 6:
                    if (this.form.animate) {
                        ((Sprite) this.value).update();
                    }
                    // The current translation is cancelled and folded into the coordinates, so the
                    // sprite is drawn at absolute screen positions. The translation is restored
                    // afterwards.
                    int x = g.getTranslateX();
                    int y = g.getTranslateY();
                    g.translate(-x, -y);
                    ((Sprite) this.value).draw(x + this.x, y + this.y);
                    g.translate(x, y);
                    break;
                case 7:
                    // The second string is right-aligned, so it ends at x + index.
                    String[] value = (String[]) this.value;
                    GMIDlet.drawString(this.font, value[0], this.x, this.y, Graphics.TOP | Graphics.LEFT);
                    GMIDlet.drawString(this.font, value[1], this.x + this.index, this.y, Graphics.TOP | Graphics.RIGHT);
                    break;
                case 8:
                    int lineY = this.y;
                    // Lines are spaced one pixel closer than the line height. With a line height
                    // of 12, lines sit at y, y+11 and y+22.
                    int lineHeight = GMIDlet.lineHeight(this.font) - 1;
                    for (int i = 0; i < ((String[]) this.value).length; i++) {
                        // Only the first line keeps the item's style. The rest use style 2, and
                        // font stays 2 after the first paint, which also changes later paints and
                        // getHeight.
                        if (i > 0) {
                            this.font = 2;
                        }
                        GMIDlet.drawString(this.font, ((String[]) this.value)[i], this.x, lineY, anchor);
                        lineY += lineHeight;
                    }
                    break;
                case 9:
                    // menu items
                    DrawItem[] menuItems = (DrawItem[]) this.value;
                    int startX = g.getTranslateX();
                    // Each child paints at the current origin, then the origin moves right by that
                    // child's width. The last translate returns X to where it began. Example:
                    // widths 30 and 40 move X by 70, then back by 70.
                    for (int i = 0; i < menuItems.length; i++) {
                        DrawItem menuItem = menuItems[i];
                        menuItem.paint(g, anchor);
                        g.translate(menuItem.getWidth(), 0);
                    }
                    g.translate(startX - g.getTranslateX(), 0);
                    break;
                case 10:
                    // Text shows as ***** when style bit 2 is set and the text is not empty, and
                    // an empty text shows .... Neither applies when form is null or while this
                    // item is the form's focused item in editing mode. Example: abc, masked and
                    // not being edited, paints as [ ***** ].
                    String s = getText().toString();
                    if ((style & 2) != 0) {
                        if (s.length() > 0) {
                            if (this.form != null && !(this.form.focusedItem == this && this.form.editing)) {
                                s = "*****";
                            }
                        }
                    }
                    if (s.length() == 0) {
                        if (this.form != null && !(this.form.focusedItem == this && this.form.editing)) {
                            s = "...";
                        }
                    }

                    s = new StringBuffer().append("[ ").append(s).append(" ]").toString();
                    g.setColor(this.color);
                    // An Object[] value holds a prefix at index 0, drawn before the brackets, and
                    // the StringBuffer at index 1. Kind 10 draws at x 0 directly through Graphics
                    // rather than through GMIDlet.
                    if (this.value instanceof Object[]) {
                        g.drawString(new StringBuffer().append(((Object[]) this.value)[0]).append(s).toString(), 0, this.y, anchor);
                    } else {
                        g.drawString(s, 0, this.y, anchor);
                    }
                    break;

                case 11:
                    GameCanvas.drawItem(this.x, this.y, this.font, this.value, this);
                    break;
                default:
                    break;
            }

            // For a nested item the indices block is skipped, but the caption shift is still
            // undone before returning.
            if (this.kind == 0 && ((this.value instanceof DrawItem || this.value instanceof DrawItem[]))) {
                g.translate(0, -shift);
                return;
            }
        }
        if (this.indices != null) {
            switch (this.kind) {
                case 0:
                    // With more than one id, index picks the label. It falls back to the first id
                    // when index is past the end.
                    if (this.indices.length > 1 && this.index < this.indices.length) {
                        GMIDlet.drawString(this.font, GameCanvas.labels[this.indices[this.index]], this.x, this.y, anchor);
                        break;
                    }
                    GMIDlet.drawString(this.font, GameCanvas.labels[this.indices[0]], this.x, this.y, anchor);
                    break;
                case 1:
                    GMIDlet.drawString(this.font, GameCanvas.labels[this.indices[0]], this.x, this.y, anchor);
                    break;
                case 8:
                    int offsetY = 0;
                    int lineHeight = GMIDlet.lineHeight(this.font) - 1;
                    for (int i = 0; i < this.indices.length; i++) {
                        GMIDlet.drawString(this.font, GameCanvas.labels[this.indices[i]], this.x, this.y + offsetY, anchor);
                        offsetY += lineHeight;
                    }
                    break;
            }
        }
        g.translate(0, -shift);
    }

    /**
     * value is either the StringBuffer itself or an Object[] whose element 1 is that StringBuffer,
     * matching what kind 10 paints.
     */
    public final StringBuffer getText() {
        if (this.value instanceof Object[]) {
            return (StringBuffer) ((Object[]) this.value)[1];
        }
        return (StringBuffer) this.value;
    }

    public final int getIndex() {
        return this.index;
    }

    public final void setIndex(int value) {
        this.index = value;
    }

    public final boolean isFocusable() {
        return this.kind == 3 || this.kind == 0 || this.kind == 10 || this.kind == 8 || this.kind == 11;
    }

    /**
     * Mirrors paint for layout. The caption height is added in every case except kind 11, which
     * returns GameCanvas.itemHeight unchanged.
     */
    public final int getHeight() {
        int height = 0;
        // The caption adds one line height minus one, measured in style 2 as paint draws it.
        if (this.cursor != -1) {
            height = GMIDlet.lineHeight(2) - 1;
        }
        if (this.value != null) {
            switch (this.kind) {
                case 7:
                    height -= 2;
                    // falls through to the text height
                case 0:
                case 1:
                case 10:
                    if (this.value instanceof DrawItem) {
                        return height + ((DrawItem) this.value).getHeight();
                    }
                    if (this.value instanceof DrawItem[]) {
                        return height + ((DrawItem[]) this.value)[this.index].getHeight();
                    }
                    // Text kinds take one full line height in the item's font, and kind 7 is two
                    // pixels shorter.
                    return height + GMIDlet.lineHeight(getFont());
                case 4:
                    if (this.value instanceof byte[]) {
                        if (((byte[]) this.value).length == 2) {
                            return height + GMIDlet.getImageHeight(((byte[]) this.value)[0]);
                        }
                        // A tile spec divides the image height by byte 2, while a two-byte spec
                        // uses the full image height.
                        return height + (GMIDlet.getImageHeight(((byte[]) this.value)[0]) / ((byte[]) this.value)[2]);
                    }
                    break;
                case 6:
                    return height - ((Sprite) this.value).getOffsetY() + ((Sprite) this.value).getFrameCount();
                case 8:
                    // Example: three lines with a line height of 12 give 3 * 11 = 33, the same
                    // spacing paint uses.
                    return height + (((String[]) this.value).length * (GMIDlet.lineHeight(getFont()) - 1));
                case 9:
                    // A row is as tall as its tallest child.
                    int maxHeight = 0;
                    DrawItem[] menuItems = (DrawItem[]) this.value;
                    for (int i = 0; i < menuItems.length; i++) {
                        int childHeight = menuItems[i].getHeight();
                        if (childHeight > maxHeight) {
                            maxHeight = childHeight;
                        }
                    }
                    return height + maxHeight;

                case 11:
                    return GameCanvas.itemHeight(this.value, this);
            }
        }
        // Kinds not returned above, such as kind 4 without a byte[] value, end with only the
        // caption height.
        if (this.indices != null) {
            switch (this.kind) {
                case 0:
                case 1:
                    return height + GMIDlet.lineHeight(getFont());
                case 8:
                    return height + (this.indices.length * (GMIDlet.lineHeight(getFont()) - 1));
            }
        }
        return height;
    }

    /**
     * Kinds with no case here, kind 7 among them, count as 0 before the caption check.
     */
    public final int getWidth() {
        int stringWidth = 0;
        switch (this.kind) {
            case 0:
            case 1:
                if (this.value != null) {
                    if (this.value instanceof String) {
                        stringWidth = GMIDlet.stringWidth(getFont(), (String) this.value);
                    } else if (this.value instanceof String[]) {
                        stringWidth = GMIDlet.stringWidth(getFont(), ((String[]) this.value)[this.index]);
                    } else if (this.value instanceof DrawItem) {
                        stringWidth = ((DrawItem) this.value).getWidth();
                    } else if (this.value instanceof DrawItem[]) {
                        stringWidth = ((DrawItem[]) this.value)[this.index].getWidth();
                    }
                } else if (this.indices != null) {
                    if (this.indices.length > 1 && this.index < this.indices.length) {
                        stringWidth = GMIDlet.stringWidth(getFont(), GameCanvas.labels[this.indices[this.index]]);
                    } else {
                        stringWidth = GMIDlet.stringWidth(getFont(), GameCanvas.labels[this.indices[0]]);
                    }
                }
                break;
            case 4:
                if (this.value != null) {
                    int labelWidth = 0;
                    byte[] spec;
                    if (this.value instanceof byte[]) {
                        spec = (byte[]) this.value;
                    } else {
                        // For kind 4, width also accepts an Object[] holding a label and a spec,
                        // and adds the label's width.
                        labelWidth = GMIDlet.stringWidth(getFont(), (String) ((Object[]) this.value)[0]);
                        spec = (byte[]) ((Object[]) this.value)[1];
                    }
                    if (spec.length == 2) {
                        stringWidth = labelWidth + GMIDlet.getImageWidth(spec[0]);
                        break;
                    } else {
                        // A tile spec divides the image width by byte 1, while getHeight divides
                        // the height by byte 2.
                        stringWidth = labelWidth + (GMIDlet.getImageWidth(spec[0]) / spec[1]);
                        break;
                    }
                }
                break;
            case 8:
                if (this.value != null) {
                    String[] lines = (String[]) this.value;
                    for (int i = 0; i < lines.length; i++) {
                        stringWidth = Math.max(stringWidth, GMIDlet.stringWidth(getFont(), lines[i]));
                    }
                    break;
                } else {
                    break;
                }
            case 9:
                // menu items
                DrawItem[] menuItems = (DrawItem[]) this.value;
                // A row's width is the sum of its children's widths, the same distance paint moves
                // the origin.
                for (int i = 0; i < menuItems.length; i++) {
                    stringWidth += menuItems[i].getWidth();
                }
                break;
        }
        // The caption is measured in font 2, and the wider of caption and content is returned.
        if (this.cursor != -1) {
            return Math.max(stringWidth, GMIDlet.stringWidth(2, GameCanvas.labels[this.cursor]));
        }
        return stringWidth;
    }

    public final int getFont() {
        return this.font;
    }
}
