public final class SaveData {

    public static final byte[] glyphWidths = new byte[95];

    public static final char[] glyphChars = new char[95];

    static {
        // one glyph of image 13 for each printable ASCII character, '@' among them
        for (int i = 0; i < glyphChars.length; ++i) {
            glyphChars[i] = (char) (' ' + i);
            glyphWidths[i] = 4;
        }
    }

    public BitmapFont font;

    public String[] names;

    public byte cursor; // default 0

    public byte level; // default 1

    public byte stage; // default 1

    public byte spareByte; // default 0

    public byte mode; // default 0

    public byte flags; // loaded

    public byte tip; // default 0

    public byte sound; // loaded

    public byte hint; // default 1

    public SaveData() {
        this.cursor = 0;
        this.level = 1;
        this.stage = 1;
        this.mode = 0;
        this.hint = 1;
        this.tip = 0;
        this.font = new BitmapFont((short) 13, glyphWidths, (byte) 8, glyphChars);
        this.font.setSpacing(-1);
        loadState();
        this.cursor = 0;
    }

    public final void loadState() {
        if (!RecordStoreUtil.storeExists("FB")) {
            byte[] empty = new byte[429];
            this.mode = 0;
            this.sound = 0;
            this.hint = 1;
            empty[1] = this.sound;
            empty[2] = this.mode;
            empty[3] = 1;
            empty[4] = 1;
            RecordStoreUtil.createStore("FB");
            RecordStoreUtil.addRecord2("FB", empty);
            RecordStoreUtil.addRecord2("FB", empty);
            return;
        }
        byte[] data;
        if ((data = RecordStoreUtil.readRecord("FB", 2)).length == 1) {
            return;
        }
        this.flags = data[0];
        this.sound = data[1];
        this.mode = data[2];
        this.level = data[3];
        this.stage = data[4];
        this.tip = data[5];
    }
}
