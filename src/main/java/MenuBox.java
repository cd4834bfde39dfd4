/*
 * Builds and drives a scrolling on-screen menu of DrawItem rows: text, choice rows, link rows that
 * open another MenuBox, and editable text rows filled in by multi-tap keypad entry. Items are
 * appended through addItem, appendItem and appendItemIcon, and refreshFocus must run after that so
 * the visible window and the first focus are computed. handleKey moves focus, cycles choices or
 * edits text, then reports the chosen item to the listener and may switch the canvas to another
 * MenuBox. paint draws the header, soft-key labels, scroll arrows and the visible rows. A shared
 * background thread advances the cursor sprite and a horizontal slide through the static fields.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MenuBox implements Runnable {
    /**
     * Horizontal slide shared by every MenuBox. run() adds scrollVelocity * 16 to it on each 50 ms
     * tick, and paint() shifts rows and the cursor by it.
     */
    private static int scrollOffset;
    private static int scrollVelocity;
    /**
     * Shared by all instances. paint() starts it when animate is set and nulls it otherwise, and
     * run() exits once it sees null.
     */
    public static Thread animThread;
    public GameCanvas listener;
    public static GameCanvas canvas;
    public static Display display;
    public static Sprite cursor;
    /**
     * Time of the last keypad letter, in milliseconds masked to 31 bits so it stays non-negative.
     * A press within 1000 ms of it cycles the same letter instead of adding a new one.
     */
    private int lastKeyTime;
    private int lastKey;
    private final int anchorDelay = 1000;
    private boolean lowerCase;
    /**
     * Text of the edited row as it was when editing began. A cancel through keyCodes[12] while the
     * right label is labels[14] copies it back.
     */
    public String originalText;
    private int blinkCounter;
    public boolean editing;
    /**
     * Fallback targets for the select key and keyCodes[12]. Their labels fill the soft-key slots
     * when the focused row supplies none.
     */
    public DrawItem defaultItem;
    public DrawItem secondaryItem;
    private String leftLabel;
    private String rightLabel;
    public int rowHeight = 24;
    public final int anchor = 0;
    /**
     * Horizontal origin for the rows. The constructor replaces this default with width - 15, and
     * paint() translates to (textX, bottomMargin) before drawing items.
     */
    public int textX = -20;
    public int bottomMargin = 100;
    public Vector items = new Vector();
    public DrawItem focusedItem;
    /**
     * -1 means nothing is focused. Otherwise it indexes items, and focusedItem is set from it.
     */
    public int focusIndex = -1;
    private int firstVisible;
    /**
     * Number of rows that fit, counted from firstVisible. It stays -1 until computeVisibleCount()
     * first runs.
     */
    private int visibleCount = -1;
    public final int width;
    public int height;
    /**
     * When positive, it replaces height - bottomMargin as the space that computeVisibleCount()
     * fills with rows.
     */
    public int heightLimit = -1;
    public int topIconIndex = -1;
    public int bottomIconIndex = -1;
    /**
     * Bit 128 changes how moveFocus stops at the ends, bit 512 draws the title bar, and bit 8192
     * moves the cursor sprite.
     */
    public int flags;
    public boolean animate;
    public boolean showUpArrow;
    public boolean showDownArrow;

    /**
     * A negative topImg or botImg means no header image or no header label line. Passing either
     * shrinks height so paint() still fits the rows below the translated header.
     */
    public MenuBox(int w, int h, int topImg, int botImg) {
        width = w;
        height = h;

        if (topImg >= 0) {
            topIconIndex = topImg;
            // The header image, one line of font 1 for the label and a 4 px gap come off the
            // usable height. paint() translates by the same amounts.
            height -= GMIDlet.getImageHeight(topImg);
        }

        if (botImg >= 0) {
            bottomIconIndex = botImg;
            height -= GMIDlet.lineHeight(1);
        }

        if (botImg >= 0 || topImg >= 0) {
            height -= 4;
        }

        // Overrides the -20 field default, so the row origin always sits 15 px left of the right
        // edge.
        textX = width - 15;
    }

    /**
     * Sets the item's form back-reference to this box, which appendItem also does for non-text
     * rows.
     */
    public final void addItem(DrawItem item) {
        items.addElement(item);
        item.form = this;
    }

    /**
     * Type 2 with a String splits it on newlines and word-wraps each piece to width - 10 in the
     * given font, adding one kind-1 row per line. It then returns null because more than one row
     * may have been added. A String[] is handled one element at a time through recursion. Any
     * other type adds a single row, sets its form and returns it.
     */
    public final DrawItem appendItem(int type, Object data, int font) {


        if (type == 2 && data != null) {
            if (data instanceof String) {
                String text = (String) data;
                int start = 0;
                int end = text.indexOf("\n");
                if (end < 0) {
                    end = text.length();
                }

                // If the text starts with a newline, the whole string becomes one row without
                // splitting.
                if (end == 0) {
                    DrawItem item = new DrawItem(1, null, text);
                    item.y = 0;
                    item.font = font;
                    items.addElement(item);
                } else {
                    // The loop ends at the first empty segment, so nothing after two consecutive
                    // newlines is added.
                    while (start < end) {
                        String[] lines = wrapText(text.substring(start, end), width - 10, font);

                        for (int j = 0; j < lines.length; j++) {
                            DrawItem item = new DrawItem(1, null, lines[j]);
                            item.y = 0;
                            item.font = font;
                            items.addElement(item);
                        }

                        start = end + 1;
                        end = text.indexOf("\n", start);
                        if (end < 0) {
                            end = text.length();
                        }
                    }
                }
            } else {
                // Any non-String data for type 2 is cast to String[], and any other object type
                // would fail here.
                int count = ((String[]) data).length;

                for (int i = 0; i < count; i++) {
                    appendItem(2, ((String[]) data)[i], font);
                }
            }

            return null;
        }
        // Only this path sets form. The wrapped text rows above leave it unset.
        DrawItem item = new DrawItem(type, null, data);
        item.font = font;
        items.addElement(item);
        item.form = this;
        // Type 10 rows always start in font 2 whatever font was passed.
        if (type == 10) {
            item.font = 2;
        }

        return item;
    }

    /**
     * Like appendItem, except that text wraps to the full width in font 2 and its rows are given
     * no font. For type 2 the icon is an index into GameCanvas.labels whose text is wrapped after
     * the data. With no data and no icon, an "Error!" row is added instead.
     */
    public final DrawItem appendItemIcon(int type, int icon, Object data) {


        if (type == 2) {
            if (data != null) {
                if (data instanceof String) {
                    String text = (String) data;
                    int start = 0;
                    int end = text.indexOf("\n");
                    if (end < 0) {
                        end = text.length();
                    }

                    while (start < end) {
                        // Wrapping uses the full width here, unlike the width - 10 used by
                        // appendItem.
                        String[] lines = wrapText(text.substring(start, end), width, 2);

                        for (int j = 0; j < lines.length; j++) {
                            items.addElement(new DrawItem(1, null, lines[j]));
                        }

                        start = end + 1;
                        end = text.indexOf("\n", start);
                        if (end < 0) {
                            end = text.length();
                        }
                    }
                } else {
                    int count = ((String[]) data).length;

                    for (int i = 0; i < count; i++) {
                        appendItemIcon(2, -1, ((String[]) data)[i]);
                    }
                }
            }

            // Both the data text and the label text can be added, with the data rows first.
            if (icon >= 0) {

                String text = GameCanvas.labels[icon];
                int start = 0;
                int end = text.indexOf("\n");
                if (end < 0) {
                    end = text.length();
                }

                while (start < end) {
                    String[] lines = wrapText(text.substring(start, end), width, 2);

                    for (int j = 0; j < lines.length; j++) {
                        items.addElement(new DrawItem(1, null, lines[j]));
                    }

                    start = end + 1;
                    end = text.indexOf("\n", start);
                    if (end < 0) {
                        end = text.length();
                    }
                }
            } else if (data == null) {
                // Reached only when data is null and icon is negative, so a type-2 call never adds
                // nothing.
                appendItemIcon(2, -1, "Error!");
            }

            return null;
        }
        DrawItem item;

        // -1 is the "no icon" marker, and any other value, even a negative one, goes to the icon
        // constructor.
        if (icon != -1) {
            item = new DrawItem(type, icon, data);
        } else {
            item = new DrawItem(type, null, data);
        }

        items.addElement(item);
        item.form = this;

        return item;
    }

    /**
     * Resets the window to the top and focuses the first focusable row among the rows that fit.
     * For example, with visibleCount 5 and 3 items, limit is 3, and if none is focusable the scan
     * ends at 3 and focus falls back to row 2.
     */
    public final void refreshFocus() {
        firstVisible = 0;
        focusIndex = -1;
        computeVisibleCount();
        int limit = Math.min(visibleCount, items.size());

        while (++focusIndex < limit && !((DrawItem) items.elementAt(focusIndex)).isFocusable()) ;

        // With no items, limit is 0, so focusIndex becomes -1 and focusedItem keeps whatever it
        // held before.
        if (focusIndex == limit) {
            focusIndex = limit - 1;
        }

        if (focusIndex >= 0) {
            focusedItem = (DrawItem) items.elementAt(focusIndex);
        }

        updateLabels();
    }

    /**
     * Adds each row's height plus its y offset, starting at firstVisible, until the sum passes the
     * threshold. The row that overflows is not counted.
     */
    private void computeVisibleCount() {
        int cumulative = 0;
        int total = items.size();
        int available = height - bottomMargin;
        if (heightLimit > 0) {
            available = heightLimit;
        }

        // One line of font 2 (less a pixel) is kept free. For example, with 200 px available and a
        // 16 px line, the threshold is 185, so 40 px rows fill 40, 80, 120, 160 and the fifth
        // reaches 200, leaving visibleCount at 4.
        int threshold = available - (GMIDlet.lineHeight(2) - 1);

        int idx;
        for (idx = firstVisible; idx < total; ++idx) {
            DrawItem item = (DrawItem) items.elementAt(idx);
            cumulative += item.getHeight() + item.y;
            if (cumulative > threshold) {
                break;
            }
        }

        visibleCount = idx - firstVisible;
    }

    /**
     * Searches at most one row beyond the visible window in the chosen direction for a focusable
     * row. It then scrolls firstVisible one step at a time, recomputing visibleCount, until the
     * focus is inside the window.
     */
    private void moveFocus(boolean up) {
        DrawItem oldFocus = focusedItem;
        boolean wrap = (flags & 128) != 0;
        int size = items.size();
        int bestIdx;

        if (up) {
            // Going up, the search may reach only the row just above the window, or row 0.
            int limit = Math.max(0, firstVisible - 1);
            // With bit 128 clear, pressing up at the limit jumps to the last item and shows the
            // tail of the list. This early return skips updateLabels and the focus sound.
            if (focusIndex == limit && !wrap) {
                /* wrap to last */
                focusIndex = size - 1;
                focusedItem = (DrawItem) items.elementAt(focusIndex);
                firstVisible = size - visibleCount;
                computeVisibleCount();
                return;
            }
            bestIdx = focusIndex;
            while (focusIndex > limit) {
                focusIndex--;
                if (((DrawItem) items.elementAt(focusIndex)).isFocusable()) {
                    bestIdx = focusIndex;
                    break;
                }
            }
            // If nothing focusable was found and bit 128 is clear, focus goes back to where it
            // started. With the bit set, it stays on the non-focusable limit row.
            if (bestIdx != focusIndex && !wrap) {
                focusIndex = bestIdx;
            }
            // Scrolls back one row at a time, because visibleCount depends on which rows start the
            // window.
            while (focusIndex < firstVisible) {
                firstVisible--;
                computeVisibleCount();
            }
        } else {
            // Going down, the search may reach one row past the window. For example, with
            // firstVisible 0, visibleCount 4, 10 items, focus on 3, row 4 not focusable and bit
            // 128 clear, limit is 4 and focus returns to 3. With the bit set, focus lands on 4 and
            // firstVisible becomes 1.
            int limit = Math.min(size - 1, firstVisible + visibleCount);
            if (focusIndex == limit && !wrap) {
                /* wrap to first */
                focusIndex = 0;
                focusedItem = (DrawItem) items.elementAt(focusIndex);
                firstVisible = 0;
                computeVisibleCount();
                return;
            }
            bestIdx = focusIndex;
            while (focusIndex < limit) {
                focusIndex++;
                if (((DrawItem) items.elementAt(focusIndex)).isFocusable()) {
                    bestIdx = focusIndex;
                    break;
                }
            }
            if (bestIdx != focusIndex && !wrap) {
                focusIndex = bestIdx;
            }
            while (focusIndex >= firstVisible + visibleCount) {
                firstVisible++;
                computeVisibleCount();
            }
        }

        focusedItem = (DrawItem) items.elementAt(focusIndex);
        updateLabels();
        // The move sound plays only when focus passes between two different focusable rows.
        if (oldFocus != null && oldFocus.isFocusable() && focusedItem != oldFocus && focusedItem.isFocusable()) {
            GMIDlet.playSound(4);
        }
    }

    /**
     * Recomputes both soft-key labels from the focused row, falling back to defaultItem for the
     * left label and secondaryItem for the right. paint() and handleKey rely on these exact string
     * references.
     */
    public final void updateLabels() {
        leftLabel = null;
        rightLabel = null;
        if (focusedItem != null) {
            if (focusedItem.kind == 0) {
                // Kind-0 rows whose value is a String or DrawItem, or which carry indices, get
                // labels[15] when cursor is -1. All other kind-0 rows get labels[16].
                if ((focusedItem.value instanceof String || focusedItem.value instanceof DrawItem || focusedItem.indices != null) && focusedItem.cursor == -1) {
                    leftLabel = GameCanvas.labels[15];
                } else {
                    leftLabel = GameCanvas.labels[16];
                }
            } else if (focusedItem.kind == 8) {
                leftLabel = GameCanvas.labels[15];
            }
        }

        if (leftLabel == null) {
            leftLabel = labelOf(defaultItem);
        }


        // The right label is hidden while the focused row has its focused flag set, which matches
        // the secondaryItem check in handleKey.
        if (rightLabel == null && (focusedItem == null || !focusedItem.focused)) {
            rightLabel = labelOf(secondaryItem);
        }
    }

    /**
     * Kind 0 uses the String value or the label at indices[0], kind 3 always uses indices[0], and
     * other kinds or null yield no label.
     */
    private static String labelOf(DrawItem item) {
        return item == null ? null : (item.kind == 0 ? (item.value instanceof String ? (String) item.value : GameCanvas.labels[item.indices[0]]) : (item.kind == 3 ? GameCanvas.labels[item.indices[0]] : null));
    }

    /**
     * Runs in three stages. First, focus movement. Second, per-kind handling: keypad editing for
     * kind 10, choice cycling for kinds 0 and 8. Third, resolving which item the key activates,
     * with the focused row first, then defaultItem, then secondaryItem. Setting key to
     * Integer.MAX_VALUE part-way stops the later stages from also matching it.
     */
    public final void handleKey(int key) {
        DrawItem actionTarget = null;

        // Up and down also answer to '2' and '8', but not while editing, when those keys
        // type letters.
        if ((key == GMIDlet.keyCodes[8] || key == Canvas.KEY_NUM8) && !editing) {
            moveFocus(false);
            if (focusedItem != null && focusedItem.kind == 10) {
                editing = false;
            }
            ((Canvas) canvas).repaint();
        } else if ((key == GMIDlet.keyCodes[7] || key == Canvas.KEY_NUM2) && !editing) {
            moveFocus(true);
            if (focusedItem != null && focusedItem.kind == 10) {
                editing = false;
            }
            ((Canvas) canvas).repaint();
        } else if (focusedItem != null) {
            if (focusedItem.kind != 0 && focusedItem.kind != 8) {
                if (focusedItem.kind == 10) {
                    if (editing) {
                        // multi-tap text entry: repeated presses of one key within a second cycle its letters
                        int now = (int) (System.currentTimeMillis() & 2147483647L);
                        boolean digitPressed;
                        // keyCodes[14] counts as a keypad key, so it can type as well as begin
                        // editing.
                        if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9 || key == GMIDlet.keyCodes[14]) {
                            digitPressed = true;
                        } else {
                            digitPressed = false;
                        }

                        StringBuffer text;

                        if (digitPressed) {
                            text = focusedItem.getText();
                            // lastHeight serves as the caret index into the row's text, and keys
                            // are ignored if it lies past the end.
                            if (focusedItem.lastHeight <= text.length()) {
                                char charOut = (char) key;
                                if (key == Canvas.KEY_STAR || key == Canvas.KEY_POUND) {
                                    charOut = 0;
                                }

                                // Without style bit 4 keys give letters, and '0' and '1' give
                                // their digit. With bit 4 the digit is entered as typed, and the
                                // keyCodes[14] key at caret 0 gives '+'.
                                if ((focusedItem.style & 4) == 0) {
                                    charOut = 65;
                                    if (key == Canvas.KEY_NUM0) {
                                        charOut = 48;
                                    }

                                    if (key == Canvas.KEY_NUM1) {
                                        charOut = 49;
                                    } else if (key > Canvas.KEY_NUM1 && key < Canvas.KEY_NUM8) {
                                        // Keys '2'..'7' start at 'A' plus three letters per key,
                                        // so '4' gives 65 + 3*2 = 71, 'G'. '8' and '9' are
                                        // set apart because '7' has four letters.
                                        charOut = (char) (charOut + 3 * (key - Canvas.KEY_NUM2));
                                    } else if (key == Canvas.KEY_NUM8) {
                                        charOut = 84;
                                    } else if (key == Canvas.KEY_NUM9) {
                                        charOut = 87;
                                    }
                                } else if (key == GMIDlet.keyCodes[14] && focusedItem.lastHeight == 0 && (lastKey != key || now - lastKeyTime >= 1000)) {
                                    charOut = 43;
                                }

                                if (charOut != 0) {
                                    // A repeat of the same key within 1000 ms replaces the
                                    // character at the caret instead of inserting one. With style
                                    // bit 4, only keyCodes[14] at caret 0 cycles.
                                    if (!((focusedItem.style & 4) != 0 && (key != GMIDlet.keyCodes[14] || key < Canvas.KEY_NUM0 || key > Canvas.KEY_NUM9 || focusedItem.lastHeight != 0)) && lastKey == key && now - lastKeyTime < 1000) {
                                        char currentChar;
                                        // Steps through the key's letters and then its digit. For
                                        // key '2', charOut is 'A', so 'A' becomes 'B', 'B' becomes
                                        // 'C', 'C' gives diff 3 equal to the threshold and turns
                                        // into '2', and a '2' at the caret returns to 'A'.
                                        if (text.charAt(focusedItem.lastHeight) != key) {
                                            currentChar = (char) (Character.toUpperCase(text.charAt(focusedItem.lastHeight)) + 1);
                                            int diff = currentChar - charOut;
                                            int threshold;
                                            if ((focusedItem.style & 4) != 0) {
                                                threshold = 1;
                                            } else {
                                                threshold = key == Canvas.KEY_NUM1 ? 0 : (key == Canvas.KEY_NUM0 ? 0 : (key != Canvas.KEY_NUM7 && key != Canvas.KEY_NUM9 ? 3 : 4));
                                            }

                                            if (diff == threshold) {
                                                currentChar = (char) key;
                                            }

                                            if (diff > threshold) {
                                                currentChar = (char) (charOut + diff % threshold);
                                            }
                                        } else {
                                            currentChar = charOut;
                                        }

                                        // lowerCase starts true when editing begins, and only
                                        // while it is false are letters turned to lower case.
                                        if (!lowerCase) {
                                            currentChar = Character.toLowerCase(currentChar);
                                        }

                                        text.setCharAt(focusedItem.lastHeight, currentChar);
                                        lastKey = key;
                                    } else {
                                        // New characters are inserted only while the text is
                                        // shorter than 7.
                                        if (text.length() < 7) {
                                            // A different key pressed within 1000 ms of the last
                                            // one first moves the caret past the pending letter,
                                            // which commits it.
                                            if (key >= 0 && now - lastKeyTime < 1000 && focusedItem.lastHeight < text.capacity()) {
                                                ++focusedItem.lastHeight;
                                            }

                                            if (!lowerCase) {
                                                charOut = Character.toLowerCase(charOut);
                                            }

                                            text.insert(focusedItem.lastHeight, charOut);
                                            lastKey = key;
                                        }
                                    }
                                }
                            }

                            // Only keys that typed or cycled a character restart the 1000 ms
                            // window.
                            if (lastKey > 0) {
                                lastKeyTime = (int) (System.currentTimeMillis() & 2147483647L);
                            }
                        } else {
                            // Any non-keypad key ends the current multi-tap sequence, so the next
                            // digit inserts a fresh character.
                            lastKey = 0;
                            if (key == GMIDlet.keyCodes[6]) {
                                lowerCase = !lowerCase;
                            } else if (key != GMIDlet.keyCodes[10] && key != GMIDlet.keyCodes[7]) {
                                if (key != GMIDlet.keyCodes[9] && key != GMIDlet.keyCodes[8]) {
                                    // keyCodes[11] and keyCodes[3] finish editing. keyCodes[12]
                                    // also does, but only while the right label is the labels[14]
                                    // reference. Any other key reaches the keyCodes[13] delete
                                    // check.
                                    if (key != GMIDlet.keyCodes[11] && key != GMIDlet.keyCodes[3]
                                            && (key != GMIDlet.keyCodes[12] || rightLabel != GameCanvas.labels[14])) {
                                        if (key == GMIDlet.keyCodes[13]) {
                                            now = (int) (System.currentTimeMillis() & 2147483647L);
                                            if (now - lastKeyTime > 1000 && focusedItem.lastHeight > 0) {
                                                focusedItem.getText().deleteCharAt(--focusedItem.lastHeight);
                                            }
                                        }
                                    } else {
                                        // rightLabel is compared by reference, which matches
                                        // because it is assigned from this same array element.
                                        if (key == GMIDlet.keyCodes[12] && rightLabel == GameCanvas.labels[14]) {
                                            key = 2147483647;
                                            text = focusedItem.getText();
                                            text.setLength(0);
                                            text.append(originalText);
                                        }

                                        // Setting key to Integer.MAX_VALUE keeps the finishing key
                                        // from also firing defaultItem or secondaryItem below.
                                        key = 2147483647;
                                        editing = false;
                                        updateLabels();
                                    }
                                } else {
                                    // Left moves the caret back, wrapping from 0 to the end of the
                                    // text. Both caret moves are ignored within 1000 ms of a
                                    // keypad press.
                                    now = (int) (System.currentTimeMillis() & 2147483647L);
                                    if (now - lastKeyTime > 1000 && --focusedItem.lastHeight < 0) {
                                        focusedItem.lastHeight = focusedItem.getText().length();
                                    }
                                }
                            } else {
                                // Right moves the caret forward, wrapping from past the end back
                                // to 0.
                                now = (int) (System.currentTimeMillis() & 2147483647L);
                                if (now - lastKeyTime > 1000 && ++focusedItem.lastHeight > focusedItem.getText().length()) {
                                    focusedItem.lastHeight = 0;
                                }
                            }
                        }

                    } else if (key == GMIDlet.keyCodes[3] || key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9 || key == GMIDlet.keyCodes[14]) {
                        // Starts editing the focused kind-10 row with the caret at the end.
                        // Edit-mode soft labels are set, and labels[56] replaces labels[14] on the
                        // right when the delete and back keys share a code.
                        editing = true;

                        blinkCounter = 0;
                        lowerCase = true;
                        leftLabel = GameCanvas.labels[0];
                        if (GMIDlet.keyCodes[13] == GMIDlet.keyCodes[12]) {
                            rightLabel = GameCanvas.labels[56];
                        } else {
                            rightLabel = GameCanvas.labels[14];
                        }

                        focusedItem.lastHeight = focusedItem.getText().length();
                        StringBuffer text = focusedItem.getText();
                        originalText = text.toString();
                        // Style bit 2 clears the text on entry, so typing starts over. The saved
                        // originalText still allows the cancel path to restore it.
                        if ((focusedItem.style & 2) > 0) {
                            text.delete(0, text.length());
                            focusedItem.lastHeight = 0;
                        }

                        if (focusedItem.lastHeight == 0) {
                            rightLabel = GameCanvas.labels[14];
                        }

                        // A digit that started editing is handled again so it also types its first
                        // character. The select key is swallowed so it doesn't trigger
                        // defaultItem.
                        if (key != GMIDlet.keyCodes[3]) {
                            handleKey(key);
                        } else {
                            key = 2147483647;
                        }

                    }

                    ((Canvas) canvas).repaint();
                }
            } else {
                // Kind 0 and 8 rows act on select keys and '5'. keyCodes[9] steps the choice
                // back and the other keys step it forward, wrapping at both ends.
                if (key == GMIDlet.keyCodes[9] || key == GMIDlet.keyCodes[10] || key == GMIDlet.keyCodes[4] || key == GMIDlet.keyCodes[11] || key == GMIDlet.keyCodes[3] || key == Canvas.KEY_NUM5) {
                    actionTarget = focusedItem;
                    // Array values cycle their index, with keyCodes[9] going backward and wrapping
                    // from 0 to the last entry. For example, with three entries, index 0 becomes
                    // 2.
                    if (focusedItem.value instanceof Object[] && focusedItem.kind == 0) {
                        if (key == GMIDlet.keyCodes[9]) {
                            --focusedItem.index;
                            if (focusedItem.index < 0) {
                                focusedItem.index = ((Object[]) focusedItem.value).length - 1;
                            }
                        } else {
                            ++focusedItem.index;
                            if (focusedItem.index == ((Object[]) focusedItem.value).length) {
                                focusedItem.index = 0;
                            }
                        }
                    } else if (focusedItem.indices != null && focusedItem.indices.length > 1 && focusedItem.kind == 0) {
                        if (key == GMIDlet.keyCodes[9]) {
                            --focusedItem.index;
                            if (focusedItem.index < 0) {
                                focusedItem.index = focusedItem.indices.length - 1;
                            }
                        } else {
                            ++focusedItem.index;
                            if (focusedItem.index >= focusedItem.indices.length) {
                                focusedItem.index = 0;
                            }
                        }
                    } else if (key == GMIDlet.keyCodes[9] || key == GMIDlet.keyCodes[10]) {
                        // Left and right on a row with nothing to cycle do not activate it.
                        actionTarget = null;
                    }
                }

                ((Canvas) canvas).repaint();
            }
        }

        // '5' selects only outside editing, because while editing it types a letter.
        if (actionTarget == null && (key == GMIDlet.keyCodes[11] || key == GMIDlet.keyCodes[3] || key == GMIDlet.keyCodes[4] || !editing && key == Canvas.KEY_NUM5) && defaultItem != null) {
            actionTarget = defaultItem;
        }

        // The secondary action is blocked while editing and while the focused row has its focused
        // flag set, matching the hidden right label.
        if (actionTarget == null && key == GMIDlet.keyCodes[12] && secondaryItem != null && !editing && (focusedItem == null || !focusedItem.focused)) {
            actionTarget = secondaryItem;
        }

        if (actionTarget != null) {
            // A kind-3 target notifies the listener and then shows the MenuBox stored in its
            // value. It is cleared afterward so the generic notification below does not run a
            // second time.
            if (actionTarget.kind == 3) {
                if (listener != null) {
                    listener.handleAction(actionTarget, this);
                }

                // Assumes that kind-3 values are always MenuBox instances.
                canvas.setCurrent((MenuBox) actionTarget.value);
                if (actionTarget == canvas.backItem) {
                    GMIDlet.playSound(0);
                }

                actionTarget = null;

            } else if (actionTarget.kind == 0 && actionTarget == canvas.backItem) {
                GMIDlet.playSound(0);
            }
        }

        // A kind-0 back item reaches here too, so it plays both sound 0 and sound 5.
        if (actionTarget != null) {
            if (listener != null) {
                listener.handleAction(actionTarget, this);
            }

            GMIDlet.playSound(5);
        }
    }

    /**
     * fillColor and strokeColor are used the other way round from their names. The whole rectangle
     * is filled with strokeColor, then two fillColor lines are drawn one pixel inside the top and
     * bottom edges, inset 4 px on the left and 7 px on the right.
     */
    public static final void drawFrame(int x, int y, int w, int h, int fillColor, int strokeColor) {
        GMIDlet.graphics.setColor(strokeColor);
        GMIDlet.graphics.fillRect(x, y, w, h);
        GMIDlet.graphics.setColor(fillColor);
        int inset = 4;
        GMIDlet.graphics.drawLine(x + inset, y + 1, x + w - 7, y + 1);
        GMIDlet.graphics.drawLine(x + inset, y + h - 2, x + w - 7, y + h - 2);
    }

    /**
     * Draws a frame behind the rows that starts 8 px above bottomMargin. An odd rowHeight centres
     * it on textX with 2 px extra on each side, while an even rowHeight starts it 5 px left of
     * textX.
     */
    private final void drawTitleBar(Graphics g) {
        int barHeight = GameCanvas.contentHeight(height, this);
        if ((rowHeight & 1) == 1) {
            int cx = width >> 1;
            drawFrame(textX - cx - 2, bottomMargin - 8, width + 4, barHeight, 16777215, 0);
        } else {
            drawFrame(textX - 5, bottomMargin - 8, width, barHeight, 16777215, 0);
        }

    }

    /**
     * Header translations build up on g, and the rows are drawn after one more translate to
     * (textX, bottomMargin). The cursor sprite is drawn in screen coordinates by undoing and then
     * restoring the current translation.
     */
    public final void paint(Graphics g) {
        // The thread is kept in a static field, so one thread serves every box, and a box with
        // animate cleared stops it for all of them.
        if (animate) {
            if (animThread == null) {
                animThread = new Thread(this);
                animThread.start();
            }
        } else {
            animThread = null;
        }

        if (topIconIndex >= 0) {
            GMIDlet.drawImageById(topIconIndex, width >> 1, 4, Graphics.HCENTER | Graphics.TOP);
            g.translate(0, GMIDlet.getImageHeight(topIconIndex));
        }

        if (bottomIconIndex >= 0) {
            g.setColor(13323285);
            GMIDlet.drawString(1, GameCanvas.labels[bottomIconIndex], width >> 1, 4, Graphics.HCENTER | Graphics.TOP);
            g.translate(0, GMIDlet.lineHeight(1));
        }

        if (topIconIndex >= 0 || bottomIconIndex >= 0) {
            g.translate(0, 4);
        }

        if ((flags & 512) != 0) {
            drawTitleBar(g);
        }

        if (leftLabel != null || rightLabel != null) {
            // Subtracting the translation pins the soft labels to the screen edges. The anchors
            // swap sides along with the positions.
            int leftPos = -g.getTranslateX() + 1;
            int rightPos = -g.getTranslateX() + width - 1;
            int leftAlign = Graphics.BOTTOM | Graphics.LEFT;
            int rightAlign = Graphics.BOTTOM | Graphics.RIGHT;
            // When keyCodes[11] equals keyCodes[1], the two labels change sides.
            if (GMIDlet.keyCodes[11] == GMIDlet.keyCodes[1]) {
                int tmp = leftPos; 
                leftPos = rightPos; 
                rightPos = tmp;

                tmp = leftAlign; 
                leftAlign = rightAlign; 
                rightAlign = tmp;
            }

            if (leftLabel != null) {
                GMIDlet.drawString(2, leftLabel, leftPos, height - 1, leftAlign);
            }

            if (rightLabel != null) {
                GMIDlet.drawString(2, rightLabel, rightPos, height - 1, rightAlign);
            }
        }

        int centerX = width >> 1;
        boolean hasScrollDown = canScrollDown();
        boolean hasScrollUp = canScrollUp();
        // Scroll arrows come from image 3 and sit centred near the bottom. When both directions
        // apply they sit side by side, and when only one applies it is centred. showUpArrow and
        // showDownArrow add arrows further out to the left and right.
        if (hasScrollDown || hasScrollUp || showUpArrow || showDownArrow) {
            int arrowW = GMIDlet.getImageWidth(3);
            int arrowH = GMIDlet.getImageHeight(3);
            int arrowY = height - (arrowH >> 1) - 2;

            if (hasScrollDown) {
                GMIDlet.drawTile(3, centerX + (hasScrollUp ? -arrowW : -(arrowW >> 1)), arrowY, 1, 2, 0, 1);
            }

            if (hasScrollUp) {
                GMIDlet.drawTile(3, centerX + (hasScrollDown ? 0 : -(arrowW >> 1)), arrowY, 1, 2, 0, 0);
            }

            // The side arrows sit half an arrow width higher than the scroll arrows.
            arrowY -= arrowW >> 1;
            if (showUpArrow) {
                GMIDlet.drawTile(3, centerX - (arrowW << 1), arrowY, 2, 1, 0, 0);
            }

            if (showDownArrow) {
                GMIDlet.drawTile(3, centerX + arrowW + (arrowW >> 1), arrowY, 2, 1, 1, 0);
            }
        }

        // From here on, each row starts where the previous one ended in the translated space.
        g.translate(textX, bottomMargin);
        int remaining = visibleCount;
        int cursorYAdj = 10;
        int cursorXAdj = 0;
        // Bit 8192 moves the cursor 4 px lower and, for rows shorter than 22 px, 4 px up through
        // cursorXAdj, which despite its name only changes the vertical position.
        if ((flags & 8192) != 0) {
            cursorYAdj = 14;
            cursorXAdj = -4;
        }

        for (int i = firstVisible; i < items.size(); ++i) {
            DrawItem item = (DrawItem) items.elementAt(i);
            // Only focused kind-0 and kind-8 rows get the cursor sprite and the 4 px indent.
            boolean showCursor = focusedItem != null && item == focusedItem && (focusedItem.kind == 0 || focusedItem.kind == 8);

            if (cursor != null && showCursor) {
                int savedTX = g.getTranslateX();
                int savedTY = g.getTranslateY();
                int h = focusedItem.getHeight();
                // Resets to the screen origin plus the slide offset, so the sprite's x depends
                // only on width and not on the row translation.
                g.translate(-savedTX, -savedTY);
                g.translate(scrollOffset, 0);
                int ty = focusedItem.y + (h >> 2);
                if (focusedItem.cursor != -1 || focusedItem.kind == 8) {
                    ty += GMIDlet.lineHeight(2) - 1 >> 1;
                }

                if (h < 22) {
                    ty += cursorXAdj;
                }

                cursor.draw(width + cursor.getOffsetX() + 4, savedTY + ty + cursorYAdj);
                g.translate(savedTX - g.getTranslateX(), savedTY - g.getTranslateY());
            }

            // Kind-0 and kind-8 rows switch between font 1 when focused and font 0 otherwise, so
            // fonts set at append time are overwritten on every paint.
            if (item.kind == 0 || item.kind == 8) {
                if (i == focusIndex) {
                    item.font = 1;
                } else {
                    item.font = 0;
                }
            }

            // Kind-10 and kind-11 rows switch between two fixed colours, the first of which is the
            // header label colour, depending on focus.
            if (item.kind == 10 || item.kind == 11) {
                if (i == focusIndex) {
                    item.color = 13323285;
                } else {
                    item.color = 16777215;
                }
            }

            if (showCursor) {
                g.translate(4, 0);
            }

            // The clip is set to the whole canvas in current coordinates, which undoes any clip a
            // previous row left behind.
            g.setClip(-g.getTranslateX(), -g.getTranslateY(), canvas.getWidth(), canvas.getHeight());
            g.translate(scrollOffset, 0);
            item.paint(g, rowHeight);
            // Moves down by the row's y gap plus its height, the same sum computeVisibleCount
            // uses.
            g.translate(0, item.y + item.getHeight());
            if (showCursor) {
                g.translate(-4, 0);
            }

            // After 1000 ms without a keypad press, a pending multi-tap letter is committed by
            // moving the caret past it, and the caret line then blinks.
            if (editing && item == focusedItem && focusedItem.kind == 10) {
                int now = (int) (System.currentTimeMillis() & 2147483647L);
                if (now - lastKeyTime > 1000) {
                    if (lastKey > 0) {
                        if (focusedItem.lastHeight < focusedItem.getText().length()) {
                            ++focusedItem.lastHeight;
                        }

                        lastKey = 0;
                    }

                    // The caret shows on two of every four paints, for example when blinkCounter
                    // is 0 or 1 but not when it is 2 or 3.
                    if (blinkCounter++ % 4 < 2) {
                        Font font = g.getFont();
                        String str = focusedItem.getText().toString();
                        int pos = font.substringWidth(str, 0, focusedItem.lastHeight);
                        int fullW = font.stringWidth(str);
                        if (focusedItem.value instanceof Object[]) {
                            int sel = font.stringWidth((String) ((Object[]) focusedItem.value)[0]);
                            pos += sel;
                            fullW += sel;
                        }

                        // The caret x is measured from the middle of the full text width, and any
                        // caption in element 0 of an array value adds to both widths.
                        int cc = pos - fullW / 2;
                        g.setColor(13323285);
                        g.drawLine(cc, -font.getHeight() + focusedItem.y, cc, focusedItem.y + 1);
                    }
                }

                // Keeps the right label in step with the caret, showing labels[14] at position 0
                // so keyCodes[12] cancels there.
                if (focusedItem.lastHeight == 0) {
                    rightLabel = GameCanvas.labels[14];
                } else if (GMIDlet.keyCodes[13] == GMIDlet.keyCodes[12]) {
                    rightLabel = GameCanvas.labels[56];
                }
            }

            // Stops after visibleCount rows. When visibleCount is 0 or -1, the countdown never
            // hits zero and every remaining row is painted.
            if (--remaining == 0) {
                break;
            }
        }

    }

    /**
     * Breaks text at spaces into lines narrower than maxWidth in the given font. Text that already
     * fits comes back as a single line. For example, if "aa bb" fits but "aa bb cc" does not, the
     * result is ["aa bb", "cc"].
     */
    public static String[] wrapText(String text, int maxWidth, int font) {
        if (GMIDlet.stringWidth(font, text) > maxWidth) {
            Vector lines = new Vector();
            int offset = 0;
            int next = 1;
            int prev = 1;

            // prev holds the previous space position and next the next one, or the text length. A
            // line ends at prev once the span up to next reaches maxWidth.
            while (offset < next) {
                if (GMIDlet.stringWidth(font, text.substring(offset, next)) >= maxWidth) {
                    // A single word too wide for the line is cut by stepping prev back one
                    // character at a time.
                    while (GMIDlet.stringWidth(font, text.substring(offset, prev)) >= maxWidth) {
                        --prev;
                    }

                    lines.addElement(text.substring(offset, prev));
                    // Skips the character at prev, which is the space where the line broke.
                    offset = prev + 1;
                } else if (next == text.length()) {
                    lines.addElement(text.substring(offset, next));
                    break;
                }

                prev = next;
                // Looks for the next space strictly after the current one, so next always moves
                // forward.
                next = text.indexOf(32, next + 1);
                if (next == -1) {
                    next = text.length();
                }
            }

            String[] wrapped = new String[lines.size()];
            lines.copyInto(wrapped);
            return wrapped;
        } else {
            return new String[]{text};
        }
    }

    public final boolean canScrollUp() {
        return firstVisible > 0;
    }

    /**
     * True while rows remain past the visible window. paint() uses it to draw the lower scroll
     * arrow.
     */
    public final boolean canScrollDown() {
        return firstVisible + visibleCount < items.size();
    }

    /**
     * Ticks every 50 ms while animThread is non-null. Each tick steps the cursor sprite, advances
     * the slide and repaints. The null check after the sleep stops a thread that was dropped while
     * it slept.
     */
    public final void run() {
        while (animThread != null) {
            try {
                Thread.sleep(50L);
            } catch (InterruptedException ignored) {
            }

            if (animThread == null) {
                break;
            }

            if (cursor != null) {
                cursor.update();

            }

            // A slide that moves past 128 just stops, while one that passes 0 is clamped to 0. For
            // example, starting at 128 with velocity -1, it reaches 0 after 8 ticks and stops on
            // the ninth.
            if (scrollVelocity != 0) {
                scrollOffset += scrollVelocity * 16;
                if (scrollOffset > 128) {
                    scrollVelocity = 0;
                } else if (scrollOffset < 0) {
                    scrollVelocity = 0;
                    scrollOffset = 0;
                }

            }

            ((Canvas) canvas).repaint();
        }

    }

    /**
     * Every key returns true. Key 2 first restarts the slide from 128 toward 0, and the missing
     * break makes it fall through to the shared return.
     */
    public boolean onKeyEvent(int key) {
        switch (key) {
            case 2:
                scrollOffset = 128;
                scrollVelocity = -1;
            default:
                return true;
        }
    }
}
