/**
 * Holds the shared font plus the persistent settings and progress. Construction builds the font,
 * then loads record 2 of the FB store, creating the store with default records when it is absent;
 * battleState is forced back to 0 afterwards.
 */
public final class SaveData {

    public static final byte[] glyphWidths = new byte[95];

    public static final char[] glyphChars = new char[95];

    static {
        // one glyph of image 13 for each printable ASCII character, '@' among them
        for (int i = 0; i < glyphChars.length; ++i) {
            glyphChars[i] = (char) (' ' + i);
            // Every glyph is 4 pixels wide, and with the -1 spacing set below each glyph advances
            // 5.
            glyphWidths[i] = 4;
        }
    }

    public BitmapFont font;

    public String[] stageNames;

    public byte battleState; // default 0

    public byte difficulty; // default 1

    public byte battleDifficulty; // default 1

    public byte menuSelection; // default 0

    public byte progressSaved; // default 0

    public byte storyClears; // loaded

    public byte playMode; // default 0

    public byte savedStage; // loaded

    public byte stage; // default 1

    public SaveData() {
        this.battleState = 0;
        this.difficulty = 1;
        this.battleDifficulty = 1;
        this.progressSaved = 0;
        this.stage = 1;
        this.playMode = 0;
        // Glyph images start at image 13 and are 8 pixels tall.
        this.font = new BitmapFont((short) 13, glyphWidths, (byte) 8, glyphChars);
        this.font.setSpacing(-1);
        loadState();
        this.battleState = 0;
    }

    public final void loadState() {
        if (!RecordStoreUtil.storeExists("FB")) {
            // A fresh save is two zeroed 429-byte records with both difficulty bytes set to 1; the
            // first run keeps the in-memory values without reading those records back.
            byte[] empty = new byte[429];
            this.progressSaved = 0;
            this.savedStage = 0;
            this.stage = 1;
            empty[1] = this.savedStage;
            empty[2] = this.progressSaved;
            empty[3] = 1;
            empty[4] = 1;
            RecordStoreUtil.createStore("FB");
            RecordStoreUtil.addRecord("FB", empty);
            RecordStoreUtil.addRecord("FB", empty);
            return;
        }
        byte[] data;
        // readRecord returns one byte on failure, in which case the current values stay.
        if ((data = RecordStoreUtil.readRecord("FB", 2)).length == 1) {
            return;
        }
        // Record layout: 0 story clears, 1 saved stage, 2 saved progress, 3 and 4 difficulties, 5
        // play mode.
        this.storyClears = data[0];
        this.savedStage = data[1];
        this.progressSaved = data[2];
        this.difficulty = data[3];
        this.battleDifficulty = data[4];
        this.playMode = data[5];
    }
}
