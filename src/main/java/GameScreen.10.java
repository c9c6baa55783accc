import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Game canvas that keeps the visible tile map in the off-screen mapBuffer and repaints only the
 * edge tiles when the view scrolls.
 */
public final class GameScreen extends BaseCanvas
    implements Runnable, CommandListener
{

    TextField inputField;
    Command confirmCommand = new Command("\u786E\u5B9A", 4, 0);
    static final String onOffItems[] = {
        "\u5F00", "\u5173"
    };
    static final String tabNames[] = {
        "\u4EBA\u7269", "\u88C5\u5907", "\u6280\u80FD", "\u4EFB\u52A1", "\u4E92\u52A8\u8BBA\u575B"
    };
    static final String statNames[] = {
        "\u7ECF\u9A8C", "\u7B49\u7EA7", "\u91D1\u94B1"
    };
    static final String attributeNames[] = {
        "\u529B\u91CF", "\u654F\u6377", "\u6D3B\u529B", "\u80FD\u91CF"
    };
    static final String helpMenuItems[] = {
        "\u6E38\u620F\u5E2E\u52A9", "\u6309\u952E\u64CD\u4F5C", "\u6E38\u620F\u5173\u4E8E"
    };
    static final String characterMenuItems[] = {
        "\u8FDB\u5165\u6E38\u620F", "\u5220\u9664\u89D2\u8272"
    };
    static final int groupSizes[] = {
        7, 3, 3, 3, 6, 4, 6, 3
    };
    static final int levelIds[];
    static final int expTable2[];
    String rankTitles[] = new String[3];
    String nameTable[][] = new String[3][10];
    String scoreTable[][] = new String[3][10];
    public static Network network;
    static byte screenState;
    byte savedState;
    public static boolean battleActive;
    public static boolean downHeld;
    public static boolean chatVisible;
    public static boolean movingDown;
    public static boolean fireHeld;
    static Image backgroundImage;
    Image helpImage;
    static Image mapBuffer;
    static Image lightImage;
    public static byte configData[];
    Image tileImages[];
    int cameraX;
    int cameraY;
    int mapWidth;
    int mapHeight;
    int tileWidth;
    int tileHeight;
    int maxScroll;
    boolean flagged;
    static byte equipSlots[];
    GridMenu characterMenu;
    GridMenu itemPanel;
    public boolean needsFullRedraw;
    public int lastMapX;
    public int lastMapY;

    /**
     * Brings mapBuffer in line with the current view; a pending full redraw takes priority over
     * the incremental scroll.
     */
    public final void updateViewport()
    {
        if(needsFullRedraw)
        {
            redrawMap();
            needsFullRedraw = false;
            return;
        }
        int viewColumn = getViewColumn();
        int viewRow = getViewRow();
        int endColumn = getEndColumn();
        int endRow = getEndRow();
        if(lastMapX != viewColumn || lastMapY != viewRow)
        {
            Graphics mapGraphics = mapBuffer.getGraphics();
            Graphics scrollGraphics = lightImage.getGraphics();
            scrollGraphics.setColor(0);
            // Last visible row and column in map coordinates, e.g. viewRow 5 with endRow 10 gives
            // rowEnd 14.
            int rowEnd = viewRow + endRow - 1;
            int colEnd = viewColumn + endColumn - 1;
            // Each branch shifts the buffer by exactly one tile, then repaints only the column or
            // row that came into view.
            if(lastMapX < viewColumn)
            {
                drawImageIfPresent(mapGraphics, mapBuffer, -tileWidth, 0);
                int row = viewRow;
                do
                {
                    if(row >= viewRow + endRow)
                        break;
                    drawTile(mapGraphics, colEnd, row, viewColumn, viewRow);
                    row++;
                }
                while(true);
                lastMapX = viewColumn;
            } else
            if(lastMapX > viewColumn)
            {
                // Shifting right or down goes through lightImage in strips one tile high, not by
                // drawing mapBuffer onto itself. Strips maxScroll down to 0 are copied, maxScroll
                // + 1 in all.
                for(int i = maxScroll; i >= 0; i--)
                {
                    scrollGraphics.fillRect(0, 0, lightImage.getWidth(), lightImage.getHeight());
                    drawImageIfPresent(scrollGraphics, mapBuffer, 0, -i * tileHeight);
                    drawImageIfPresent(mapGraphics, lightImage, tileWidth, i * tileHeight);
                }

                int row = viewRow;
                do
                {
                    if(row >= viewRow + endRow)
                        break;
                    drawTile(mapGraphics, viewColumn, row, viewColumn, viewRow);
                    row++;
                }
                while(true);
                lastMapX = viewColumn;
            }
            // The vertical step is independent of the horizontal one, so a diagonal move runs
            // both.
            if(lastMapY < viewRow)
            {
                drawImageIfPresent(mapGraphics, mapBuffer, 0, -tileHeight);
                int column = viewColumn;
                do
                {
                    if(column >= viewColumn + endColumn)
                        break;
                    drawTile(mapGraphics, column, rowEnd, viewColumn, viewRow);
                    column++;
                }
                while(true);
                lastMapY = viewRow;
            } else
            if(lastMapY > viewRow)
            {
                // Strip i lands in row i + 1, so the bottom strip must be moved first; going
                // top-down would overwrite strip i + 1 before it is copied.
                for(int i = maxScroll; i >= 0; i--)
                {
                    scrollGraphics.fillRect(0, 0, lightImage.getWidth(), lightImage.getHeight());
                    drawImageIfPresent(scrollGraphics, mapBuffer, 0, -i * tileHeight);
                    drawImageIfPresent(mapGraphics, lightImage, 0, (i + 1) * tileHeight);
                }

                int column = viewColumn;
                do
                {
                    if(column >= viewColumn + endColumn)
                        break;
                    drawTile(mapGraphics, column, viewRow, viewColumn, viewRow);
                    column++;
                }
                while(true);
                lastMapY = viewRow;
            }
        }
    }

    public final void drawTile(Graphics g, int col, int row, int viewColumn, int viewRow)
    {
        // Cells outside the map are skipped and keep whatever the buffer already holds there.
        if(col >= mapWidth || row >= mapHeight || col < 0 || row < 0)
            return;
        g.setColor(0);
        g.fillRect((col - viewColumn) * tileWidth, (row - viewRow) * tileHeight, tileWidth, tileHeight);
        // Layer 0 value 0 means no tile; a value n uses tileImages[n - 1].
        if(getCellByte(col, row, 0) != 0)
            drawImageIfPresent(g, tileImages[getCellByte(col, row, 0) - 1], (col - viewColumn) * tileWidth, (row - viewRow) * tileHeight);
        // Layer 1 is drawn over layer 0 and only for positive values.
        if(getCellByte(col, row, 1) > 0)
            drawImageIfPresent(g, tileImages[getCellByte(col, row, 1) - 1], (col - viewColumn) * tileWidth, (row - viewRow) * tileHeight);
    }

    /**
     * Clears the whole buffer and repaints every visible cell, then records the view so later
     * scrolls start from it.
     */
    public final void redrawMap()
    {
        Graphics g = mapBuffer.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, mapBuffer.getWidth(), mapBuffer.getHeight());
        int viewColumn = getViewColumn();
        int viewRow = getViewRow();
        int endColumn = getEndColumn();
        int endRow = getEndRow();
        for(int row = viewRow; row < viewRow + endRow; row++)
        {
            for(int col = viewColumn; col < viewColumn + endColumn; col++)
                drawTile(g, col, row, viewColumn, viewRow);

        }

        lastMapX = viewColumn;
        lastMapY = viewRow;
    }

    public final void paintMap(Graphics g)
    {
        // Integer division truncates toward zero, so for a negative camera this keeps the offset
        // within one tile: cameraX -37 with tileWidth 16 gives -37 + 32 = -5.
        int x = cameraX + Math.abs(cameraX / tileWidth * tileWidth);
        int y = cameraY + Math.abs(cameraY / tileHeight * tileHeight);
        // when flagged, the map is drawn with a small random jitter (screen shake)
        if(flagged)
            drawImageIfPresent(g, mapBuffer, x + BaseCanvas.random.nextInt() % 4, y + BaseCanvas.random.nextInt() % 4);
        else
            drawImageIfPresent(g, mapBuffer, x, y);
    }

    /**
     * Only the first 30 slots are searched, so equipSlots must hold at least 30 entries. Returns
     * the first slot matching either id, or -1.
     */
    public final int indexOfItem(int itemId, int alternateId)
    {
        int i = 0;
        do
        {
            if(i >= 30)
                break;
            if(equipSlots[i] == itemId || equipSlots[i] == alternateId)
                return i;
            i++;
        } while(true);
        return -1;
    }

    /**
     * digitImage is a horizontal strip of glyphs digitWidth wide, starting with '0'.
     */
    public static final void drawNumber(Graphics g, Image digitImage, String text, int x, int y, int digitWidth, int spacing)
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        for(int i = 0; i < text.length(); i++)
        {
            String ch = text.substring(i, i + 1);
            // hash code of a one-character string is its character code; '*' uses the ':' glyph
            int value = ch.hashCode();
            int charX = i * (digitWidth + spacing) + x;
            int charY = y;
            if(value == 42)
                value = 58;
            // '7' gives frame 7, so the strip is drawn 7 * digitWidth to the left and only that
            // glyph falls inside the clip.
            int frame = value - 48;
            g.setClip(charX, charY, digitWidth, digitImage.getHeight());
            drawImageIfPresent(g, digitImage, charX - frame * digitWidth, charY);
        }

        // Restores the caller's clip, which the loop changed for each character.
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public final void drawTitle(Graphics g)
    {
        g.drawImage(backgroundImage, 0, 0, 20);
    }

    public final void drawOverlay(Graphics g, boolean mirror)
    {
        drawPanel(g, 0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight - BaseCanvas.menuOffset, mirror);
        g.drawImage(helpImage, 0, 0, 20);
    }

    public final void handleCommand(int selectedIndex, int itemIndex)
    {
        switch(selectedIndex)
        {
        default:
            return;

        case 0: // '\0'
            screenState = 45;
            repaint();
            return;

        case 101: // 'e'
        case 3: // '\003'
            // The flag is set before sending, so a repeated command does not send again and moves
            // to state 46 instead.
            if(!Network.requestSent)
            {
                Network.requestSent = true;
                network.sendRequest();
                return;
            }
            screenState = 46;
            return;

        case 1: // '\001'
            // The response holds ';'-separated boards; within each, entries are ',' fields with a
            // name at 2j + 2 and a score at 2j + 3.
            String msg = new String(network.responseData, 0, network.responseData.length).trim();
            String ranks[] = new String[3];
            for(int i = 0; i < 3; i++)
            {
                ranks[i] = getField(msg, i + 2, ";");
                for(int j = 0; j < 10; j++)
                {
                    // Defaults stand until overwritten just below by getField's result.
                    nameTable[i][j] = "***";
                    scoreTable[i][j] = "0";
                }

                for(int j = 0; j < 10; j++)
                {
                    nameTable[i][j] = getField(ranks[i], j * 2 + 2, ",");
                    // A name sent as the text "null" is shown as "***".
                    if(nameTable[i][j] != null && nameTable[i][j].compareTo("null") == 0)
                        nameTable[i][j] = "***";
                    scoreTable[i][j] = getField(ranks[i], j * 2 + 3, ",");
                }

                // Titles are always read from field 5, fields 1 to 3, whichever board is being
                // filled.
                ranks[i] = getField(msg, 5, ";");
                rankTitles[0] = getField(ranks[i], 1, ",");
                rankTitles[1] = getField(ranks[i], 2, ",");
                rankTitles[2] = getField(ranks[i], 3, ",");
            }

            screenState = 47;
            return;
        }
    }

    protected final void hideNotify()
    {
        // While characterMenu is open, hiding changes nothing.
        if(characterMenu != null)
            return;
        // State 52 is not saved, so a second hide does not overwrite the state restoreState
        // returns to.
        if(screenState != 52)
            savedState = screenState;
        // Held-key and movement flags are cleared so no input stays active while the screen is
        // hidden.
        fireHeld = false;
        movingDown = false;
        chatVisible = false;
        downHeld = false;
        battleActive = false;
        if(screenState == 11)
            showPauseMenu();
        if(screenState == 101 || screenState == 104 || itemPanel != null)
            screenState = 52;
        updateSprites();
        refreshScreen();
    }

    protected final void showNotify()
    {
        refreshScreen();
    }

    public final void restoreState()
    {
        screenState = savedState;
        if(configData[0] == 1)
            BaseCanvas.fifthSprite.setActive(true);
        refreshScreen();
    }

    public final boolean sendSms(String phone, String message)
    {
        String dest = (new StringBuffer()).append("sms://").append(phone).toString();
        javax.wireless.messaging.MessageConnection conn = null;
        boolean result = true;
        try
        {
            conn = (javax.wireless.messaging.MessageConnection)Connector.open(dest);
            if(conn.newMessage("text") == null)
                return sendSms(phone, message);
            javax.wireless.messaging.TextMessage msg = (javax.wireless.messaging.TextMessage)conn.newMessage("text");
            msg.setAddress(dest);
            msg.setPayloadText((new StringBuffer()).append("").append(message).toString());
            conn.send(msg);
        }
        catch(IOException ex)
        {
            return sendSms(phone, message);
        }
        catch(Throwable th)
        {
            result = false;
        }
        // The result is returned only if close succeeds; false when no connection was opened.
        if(conn != null)
            try
            {
                conn.close();
                return result;
            }
            catch(Exception e)
            {
                return false;
            }
        return false;
    }
}
