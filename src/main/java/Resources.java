/*
 * Holds the game's shared static state and loads it: screen geometry, fonts and texts, menu and
 * race images cut into frame strips, the parsed track, the lap records and the championship
 * progress. init must run before any text call, because it builds the fonts that those calls
 * index. It also fills the record tables with empty slots, which loadRecords may then overwrite.
 * Menu images and race images are loaded and dropped as two separate groups, and neither free call
 * touches the track arrays that loadLevel fills. Records and progress live in records 1 and 2 of
 * one record store, each written and read field by field in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's data: screen size, fonts and texts, the menus, images, the loaded track, the records
 * and the championship progress kept in the record store.
 */
public final class Resources
{
    public static int width;
    public static int height;
    /**
     * Top-left corner of the background once it is centred, set by loadMenuResources; a
     * 176-pixel-wide screen and a 160-pixel-wide background give originX (176 - 160) / 2 = 8.
     */
    public static int originX;
    public static int originY;
    public static int textBaseY = 0;
    public static Image background;
    /**
     * Eight chars, exactly the length that formatTime and formatNumber fill.
     */
    public static char[] timeBuffer = new char[8];

    /**
     * Built by init; a font index picks both an entry here and the colour at the same index in
     * fontColors, so the two arrays must keep the same length and order.
     */
    private static Font[] fonts;
    private static final int[] fontColors = {0xFFFFFF, 0xFFFF00, 0xFFFFFF, 0xC0C0FF};

    public static final String[] texts = {
        "SOUND", "READY?", "PRESS FIRE", "PLAYER ", "ENGINE", "CHOOSE NUMBER", "OF OPPONENTS",
        "RESULTS", "YOU WIN!", "CHAMPION!", "WELL DONE", "ENTER NAME", "RECORDS", "OPTIONS",
        "CHAMPIONSHIP", "STANDINGS", "OF PLAYERS", "PAUSED", "SELECT", "BACK", "MOTO RACING",
        "DIFFICULTY"
    };
    public static final String[] messages = {"WRONG WAY!", "", "", "GO!"};
    public static final String[] soundOptions = {"ON", "OFF"};
    /**
     * Only 8 of the 27 slots are filled below (0, 1, 5, 6, 7, 14, 19, 26), and the rest stay null;
     * slot 0 is the soundOptions array itself, not a copy.
     */
    public static final String[][] menus = new String[27][];
    static
    {
        menus[0] = soundOptions;
        menus[1] = new String[] {"NEW SEASON", "CONTINUE"};
        menus[5] = new String[] {"PLAY", "SOUND", "RECORDS", "HELP", "ABOUT", "EXIT"};
        menus[6] = new String[] {"SINGLE RACE", "CHAMPIONSHIP", "MULTI-PLAYER", "TIME TRIAL"};
        menus[7] = new String[] {"EASY", "MEDIUM", "HARD"};
        menus[14] = new String[] {"CONTINUE", "RESTART", "SOUND", "MAIN MENU"};
        menus[19] = new String[] {"RACE AGAIN", "MAIN MENU"};
        menus[26] = new String[] {"CONTINUE", "SOUND", "MAIN MENU"};
    }
    public static final String[] helpText = {
        "Race your motorbike", "round the circuit.", "", "The bike speeds up", "by itself.",
        "LEFT/RIGHT or 4/6: turn", "DOWN or 8: brake", "7/9: brake and turn", "",
        "Grass slows you down,", "kerbs throw sparks,", "barriers crash you.", "",
        "Finish the set laps", "before the others.", "Soft keys: race menu."
    };
    public static final String[] aboutText = {
        "MOTO RACING", "", "A motorbike racing", "game for MIDP 2.0", "phones.", "", "Version 1.0"
    };

    /**
     * trackNames and levels are paired with this count by index, so track i is named trackNames[i]
     * and parsed from levels[i].
     */
    public static final int trackCount = 6;
    public static final String[] trackNames = {"HARBOUR", "DESERT", "FOREST", "VALLEY", "COAST", "CITY"};
    public static final String[] levels = {"/track1.txt", "/track2.txt", "/track3.txt", "/track4.txt", "/track5.txt", "/track6.txt"};
    /**
     * How many tracks are open for choosing; it starts at 3 and is saved and loaded with the
     * championship progress in record 2.
     */
    public static int unlockedTracks = 3;
    public static final String[] bikeNames = {"STORM", "FALCON"};
    public static final String[][] bikeStats = {{"***", "****"}, {"****", "***"}, {"***", "***"}, {"****", "**"}};
    public static final String[][] statLabels = {
        {"POWER", "TORQUE", "REVS", "BOOST"}, {}, {"TOP", "ACC", "GRIP", "BRK"}
    };
    public static final String[] riderNames = {"YOU", "ROSSO", "BIANCO", "VERDE", "NERO", "GIALLO"};
    /**
     * Stays -1 until a bike is chosen or read from record 2; applyBike builds the image name from
     * it, so bike 0 loads "/bike0.png".
     */
    public static byte bike = -1;
    public static byte difficulty = 0;
    public static SpriteSheet arrows;
    public static SpriteSheet trackImages;
    public static SpriteSheet bikeImages;
    public static Image setupImage;
    public static Image barImage;
    public static Image trophyImage;
    private static Image playerImage;

    /**
     * Six ranks for each of the six tracks; a time of -1 marks an empty slot, and recordRank lets
     * any valid time take such a slot.
     */
    public static final String[][] recordNames = new String[6][6];
    public static final long[][] recordTimes = new long[6][6];
    public static final char[][] keypad = {
        "ABCDEFG".toCharArray(), "HIJKLMN".toCharArray(), "OPQRSTU".toCharArray(), "VWXYZ <".toCharArray()
    };
    /**
     * The typed name; insertRecord keeps only its first 7 chars, trimmed.
     */
    public static final char[] nameBuffer = new char[10];
    public static int championshipRace = 0;
    /**
     * Running points per rider, indexed like riderNames and saved in record 2.
     */
    public static final short[] championshipPoints = new short[6];

    public static byte[][] tileMap;
    public static final int tileOffset = 0;
    public static int mapRows;
    public static int mapColumns;
    public static final int tileWidth = 16;
    public static final int tileHeight = 16;
    /**
     * Size of a map cell in world units, twice the 16-pixel tile image; the cell at row r, column
     * c starts at world x = c * 32 and y = r * 32.
     */
    public static final int tileSize = 32;
    /** Tile kinds: 0 none, 1 grass, 2 asphalt, 3 kerb, 4 wall, 5 tyres, 6 start line, 7 passing zone. */
    public static final int[] markerTiles = {2, 3, 4};
    public static final int[] hazardTiles = {5};
    public static final int stepLength = 16;
    public static int waypointCount;
    public static short[] waypointX;
    public static short[] waypointY;
    public static byte[] waypointDirs;
    /**
     * Row 0 holds x and row 1 holds y, one column for each of the six riders; loadLevel fills both
     * rows.
     */
    public static final short[][] startPositions = new short[2][6];
    public static final int[] riderData = {0, 1, 2, 3, 4, 5};
    public static short[][] signTable;
    public static SpriteSheet tileSheet;
    public static SpriteSheet overlaySheet;
    public static SpriteSheet brakeSheet;
    /**
     * Sixteen entries, each an index into the four frames of brakeSheet.
     */
    public static final int[] brakeFrames = {0, 1, 1, 2, 2, 3, 3, 0, 0, 1, 1, 2, 2, 3, 3, 0};
    public static SpriteSheet sparks;
    /**
     * Row 0 is cut from riders.png and row 1 from the chosen bike's image; each of the six columns
     * holds one image row as a strip of frames.
     */
    public static final SpriteSheet[][] carSprites = new SpriteSheet[2][6];
    public static Image hudImage;
    public static Image speedBarImage;
    public static final Vector finishOrder = new Vector();

    public static final void init()
    {
        fonts = new Font[] {
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)
        };
        // Every slot starts with the placeholder name and time -1, so a table reads as empty until
        // loadRecords replaces it; when record 1 is missing or empty, these defaults remain.
        for (int track = 0; track < 6; ++track)
        {
            for (int rank = 0; rank < 6; ++rank)
            {
                recordNames[track][rank] = "-------";
                recordTimes[track][rank] = -1L;
            }
        }
    }

    public static final Image loadImage(String name)
    {
        try
        {
            // Any failure is printed and turned into a null return, so callers receive null rather
            // than an exception.
            return Image.createImage(name);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public static final int fontHeight(int font)
    {
        return fonts[font].getHeight();
    }

    public static final int textWidth(String s, byte font)
    {
        return fonts[font].stringWidth(s);
    }

    public static final void drawText(Graphics g, String s, int x, int y, byte font)
    {
        g.setFont(fonts[font]);
        g.setColor(fontColors[font]);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static final void drawChar(Graphics g, char c, int x, int y, byte font)
    {
        // Wraps the single char in a one-element array so it shares drawChars' font and colour
        // setup.
        drawChars(g, new char[] {c}, 0, 1, x, y, font);
    }

    public static final void drawChars(Graphics g, char[] chars, int offset, int length, int x, int y, byte font)
    {
        g.setFont(fonts[font]);
        g.setColor(fontColors[font]);
        g.drawChars(chars, offset, length, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Writes ms as "MM:SS.hh" into the first 8 chars. */
    public static final void formatTime(long ms, char[] chars)
    {
        // Works in hundredths of a second, e.g. 83456 ms gives 8345: minutes 8345 / 6000 = 1,
        // seconds 8345 / 100 % 60 = 23, hundredths 45, so the text is "01:23.45"; the minutes wrap
        // at 100.
        int hundredths = (int) (ms / 10L);
        putDigits(chars, 0, hundredths / 6000 % 100);
        chars[2] = ':';
        putDigits(chars, 3, hundredths / 100 % 60);
        chars[5] = '.';
        putDigits(chars, 6, hundredths % 100);
    }

    private static void putDigits(char[] chars, int at, int value)
    {
        // Writes the tens digit, then the units digit, so the value must be 0..99 to stay two
        // decimal digits.
        chars[at] = (char) ('0' + value / 10);
        chars[at + 1] = (char) ('0' + value % 10);
    }

    /** Writes n right-aligned into 8 chars, spaces before it. */
    public static final void formatNumber(int n, char[] chars)
    {
        String s = String.valueOf(n);
        for (int i = 0; i < 8; ++i)
        {
            // Spaces fill the first 8 - length places and the digits the rest; for 42 the text is
            // "42", places 0..5 are spaces, place 6 is '4' and place 7 is '2'.
            chars[i] = i < 8 - s.length() ? ' ' : s.charAt(i - 8 + s.length());
        }
    }

    /** Horizontal strip of frames, each w by h, taken from row `row` of the image. */
    private static SpriteSheet sheet(Image image, int frames, int w, int h, int row)
    {
        int[] offsetX = new int[frames];
        int[] offsetY = new int[frames];
        int[] frameWidth = new int[frames];
        int[] frameHeight = new int[frames];
        for (int i = 0; i < frames; ++i)
        {
            // Frame i sits i * w to the right, and all frames share the row's y = row * h; for the
            // 12 by 12 rider strips, column 3 takes y 36 and x 0, 12, ... 180.
            offsetX[i] = i * w;
            offsetY[i] = row * h;
            frameWidth[i] = w;
            frameHeight[i] = h;
        }
        SpriteSheet sheet = new SpriteSheet();
        sheet.load(image, frames, offsetX, offsetY, frameWidth, frameHeight);
        return sheet;
    }

    public static final void loadMenuResources()
    {
        background = loadImage("/background.png");
        // Centres the background; this needs width and height set first, and it uses the
        // background's own size, so a larger image gives a negative origin.
        originX = (width - background.getWidth()) / 2;
        originY = (height - background.getHeight()) / 2;
        arrows = sheet(loadImage("/arrows.png"), 2, 8, 8, 0);
        trackImages = sheet(loadImage("/tracks.png"), trackCount, 48, 32, 0);
        bikeImages = sheet(loadImage("/bikes.png"), bikeNames.length, 48, 32, 0);
        setupImage = loadImage("/engine.png");
        barImage = loadImage("/bar.png");
        trophyImage = loadImage("/trophy.png");
    }

    public static final void freeMenuResources()
    {
        background = null;
        arrows = null;
        trackImages = null;
        bikeImages = null;
        setupImage = null;
        barImage = null;
        trophyImage = null;
    }

    /** The chosen bike becomes the one the race draws the player with. */
    public static final void applyBike()
    {
        playerImage = loadImage("/bike" + bike + ".png");
    }

    public static final void loadGameResources()
    {
        tileSheet = sheet(loadImage("/tiles.png"), 7, tileWidth, tileHeight, 0);
        overlaySheet = sheet(loadImage("/signs.png"), 2, 24, 24, 0);
        brakeSheet = sheet(loadImage("/brake.png"), 4, 4, 4, 0);
        sparks = sheet(loadImage("/sparks.png"), 7, 3, 3, 0);
        hudImage = loadImage("/hud.png");
        speedBarImage = loadImage("/speedbar.png");
        // Must run before the loop below, which cuts row 1 of carSprites from the playerImage it
        // sets.
        applyBike();
        Image riders = loadImage("/riders.png");
        for (int column = 0; column < 6; ++column)
        {
            carSprites[0][column] = sheet(riders, 16, 12, 12, column);
            carSprites[1][column] = sheet(playerImage, 16, 12, 12, column);
        }
    }

    /** Drops the images only: the loaded track stays, so a race can be resumed. */
    public static final void freeGameResources()
    {
        tileSheet = null;
        overlaySheet = null;
        brakeSheet = null;
        sparks = null;
        hudImage = null;
        speedBarImage = null;
        for (int column = 0; column < 6; ++column)
        {
            carSprites[0][column] = null;
            carSprites[1][column] = null;
        }
    }

    public static final void freeResources()
    {
        freeMenuResources();
        freeGameResources();
    }

    /**
     * Reads a track file: columns and rows, one line of tile digits per row, the waypoints (x, y,
     * direction), the start grid (x, y per rider) and the corner signs (segment, frame).
     */
    public static final void loadLevel(String level)
    {
        try
        {
            InputStream in = Resources.class.getResourceAsStream(level);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int b = in.read(); b != -1; b = in.read())
            {
                bytes.write(b);
            }
            in.close();
            String text = bytes.toString();
            // A one-element array so that nextInt and the tile loop advance one shared read
            // position through the text.
            int[] at = new int[1];
            mapColumns = nextInt(text, at);
            mapRows = nextInt(text, at);
            tileMap = new byte[mapRows][mapColumns];
            for (int row = 0; row < mapRows; ++row)
            {
                for (int col = 0; col < mapColumns; ++col)
                {
                    // Skips any char up to the space, so line breaks between map rows are ignored;
                    // each cell is one char, and '0'..'9' become tile kinds 0..9.
                    while (text.charAt(at[0]) <= ' ')
                    {
                        ++at[0];
                    }
                    tileMap[row][col] = (byte) (text.charAt(at[0]++) - '0');
                }
            }
            waypointCount = nextInt(text, at);
            waypointX = new short[waypointCount];
            waypointY = new short[waypointCount];
            waypointDirs = new byte[waypointCount];
            for (int i = 0; i < waypointCount; ++i)
            {
                waypointX[i] = (short) nextInt(text, at);
                waypointY[i] = (short) nextInt(text, at);
                waypointDirs[i] = (byte) nextInt(text, at);
            }
            // Always reads exactly six x, y pairs, one for each rider, whatever the file holds.
            for (int i = 0; i < 6; ++i)
            {
                startPositions[0][i] = (short) nextInt(text, at);
                startPositions[1][i] = (short) nextInt(text, at);
            }
            // The file gives the count first, then one pair per entry: row 0 gets the first value
            // of each pair, row 1 the second.
            signTable = new short[2][nextInt(text, at)];
            for (int i = 0; i < signTable[0].length; ++i)
            {
                signTable[0][i] = (short) nextInt(text, at);
                signTable[1][i] = (short) nextInt(text, at);
            }
        }
        catch (Exception e)
        {
            // The error is only printed; fields already assigned before the failure keep their new
            // values.
            e.printStackTrace();
        }
    }

    private static int nextInt(String text, int[] at)
    {
        // Skips separators, then reads up to the next separator or the end of the text; from
        // position 0 in "12 7\n" it returns 12 and leaves the position at 2.
        while (text.charAt(at[0]) <= ' ')
        {
            ++at[0];
        }
        int start = at[0];
        while (at[0] < text.length() && text.charAt(at[0]) > ' ')
        {
            ++at[0];
        }
        return Integer.parseInt(text.substring(start, at[0]));
    }

    /** The tile kind at a cell; 0 outside the map. */
    public static final int tileAt(int row, int col)
    {
        // A cell off the map counts as kind 0, so surfaceAt reports it as surface 2.
        if (row < 0 || col < 0 || row >= mapRows || col >= mapColumns)
        {
            return 0;
        }
        return tileMap[row][col] + tileOffset;
    }

    /** Asphalt, kerb, start line and passing zone are road. */
    public static final boolean isDrivable(int tile)
    {
        return tile == 2 || tile == 3 || tile == 6 || tile == 7;
    }

    /** Index into Sprite.accelTable: 0 road, 1 kerb, 2 grass and anything else. */
    public static final int surfaceAt(int row, int col)
    {
        int tile = tileAt(row, col);
        // Checked before isDrivable, because a kerb also counts as drivable and would otherwise
        // return 0.
        if (tile == 3)
        {
            return 1;
        }
        return isDrivable(tile) ? 0 : 2;
    }

    /** Computer riders overtake only on passing-zone tiles. */
    public static final boolean isPassingZone(int row, int col)
    {
        return tileAt(row, col) == 7;
    }

    /** The place a lap time takes in the track's top six, or -1. */
    public static final int recordRank(long time, int track)
    {
        // Zero, negative and very large times never rank. A time ranks at the first empty slot or
        // the first slot holding a strictly greater time. With [50000, 60000, -1, ...], the time
        // 55000 gets rank 1, and 60000 gets rank 2, below the equal time already there.
        if (time <= 0L || time >= Integer.MAX_VALUE)
        {
            return -1;
        }
        for (int rank = 0; rank < 6; ++rank)
        {
            if (recordTimes[track][rank] == -1L || time < recordTimes[track][rank])
            {
                return rank;
            }
        }
        return -1;
    }

    /** Moves the slower times down one place and puts the time with the typed name at rank. */
    public static final void insertRecord(long time, int rank, int track)
    {
        // Shifts from the bottom up so that no entry is overwritten before it moves; rank 1 copies
        // 4 to 5, 3 to 4, 2 to 3 and 1 to 2, and the old sixth entry is dropped. rank must be
        // 0..5.
        for (int i = 5; i > rank; --i)
        {
            recordNames[track][i] = recordNames[track][i - 1];
            recordTimes[track][i] = recordTimes[track][i - 1];
        }
        recordNames[track][rank] = new String(nameBuffer, 0, 7).trim();
        recordTimes[track][rank] = time;
    }

    public static final void resetName()
    {
        // Spaces in every slot let insertRecord's trim remove the unused tail of a short name.
        for (int i = 0; i < nameBuffer.length; ++i)
        {
            nameBuffer[i] = ' ';
        }
    }

    private static byte[] readRecord(int id)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("motogp", true);
            // Record ids start at 1; when the store holds fewer records than id, the result is
            // null instead of a read.
            byte[] data = store.getNumRecords() >= id ? store.getRecord(id) : null;
            store.closeRecordStore();
            return data;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    private static void writeRecord(int id, ByteArrayOutputStream bytes)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("motogp", true);
            // Pads with empty records until the id exists, so setRecord can be used; on a new
            // store, writing id 2 first adds empty records 1 and 2.
            while (store.getNumRecords() < id)
            {
                store.addRecord(null, 0, 0);
            }
            store.setRecord(id, bytes.toByteArray(), 0, bytes.size());
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /** Record 1 of the store holds the top six of every track. */
    public static final void loadRecords()
    {
        byte[] data = readRecord(1);
        // An empty record, such as padding left by writeRecord, is treated like a missing one, so
        // the init defaults stay.
        if (data == null || data.length == 0)
        {
            return;
        }
        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            for (int track = 0; track < 6; ++track)
            {
                for (int rank = 0; rank < 6; ++rank)
                {
                    // Track by track, rank by rank, a name and then a time; this order must match
                    // saveRecords exactly.
                    recordNames[track][rank] = in.readUTF();
                    recordTimes[track][rank] = in.readLong();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static final void saveRecords()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int track = 0; track < 6; ++track)
            {
                for (int rank = 0; rank < 6; ++rank)
                {
                    out.writeUTF(recordNames[track][rank]);
                    out.writeLong(recordTimes[track][rank]);
                }
            }
            writeRecord(1, bytes);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /** Record 2 holds the championship progress and the unlocked tracks. */
    public static final void loadChampionship()
    {
        byte[] data = readRecord(2);
        if (data == null || data.length == 0)
        {
            return;
        }
        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // The fields must be read in the order saveProgress writes them: int, byte, byte, int,
            // then six shorts.
            championshipRace = in.readInt();
            bike = in.readByte();
            difficulty = in.readByte();
            unlockedTracks = in.readInt();
            for (int i = 0; i < 6; ++i)
            {
                championshipPoints[i] = in.readShort();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /** Saves the progress together with the records. */
    public static final void saveProgress()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(championshipRace);
            out.writeByte(bike);
            out.writeByte(difficulty);
            out.writeInt(unlockedTracks);
            for (int i = 0; i < 6; ++i)
            {
                out.writeShort(championshipPoints[i]);
            }
            writeRecord(2, bytes);
            // Writes record 1 after record 2, so one call stores both the progress and the lap
            // records.
            saveRecords();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
