/**
 * Holds one unit's position, level progress and battle state. It is built from a short spawn
 * record and saved to or restored from a 28-byte record. Experience carries the level in its
 * hundreds, so the level is experience / 100 wherever it is used. toBytes and load share one
 * layout that differs from the constructor's: byte 3 is sleepTurns there but role here.
 */
public final class Creature {

    public byte type;

    public int posX;

    public int posY;

    public short[] stats;

    public byte role;

    public int experience;

    public byte startTurn;

    public byte targetX;

    public byte targetY;

    public byte alertRange;

    public int hp;

    public int mp;

    public byte sleepTurns;

    public byte status;

    public byte[] alliesInSight;

    public boolean knockedOut; // default false

    public byte tint;

    public byte slot;

    public byte plan;

    public byte[] allyTargets;

    public byte[] foeTargets;

    public byte[] foesInSight;

    public byte[] tailData;

    public Creature(byte[] saveData) {
        this.status = 0;
        this.knockedOut = false;
        this.type = saveData[0];
        // Spawn bytes are tile coordinates, so multiplying by 16 gives pixels; the experience byte
        // is a level, stored as level times 100.
        this.posX = saveData[1] * 16;
        this.posY = saveData[2] * 16;
        this.role = saveData[3];
        this.experience = saveData[4] * 100;
        this.startTurn = saveData[5];
        this.targetX = saveData[6];
        this.targetY = saveData[7];
        this.alertRange = saveData[8];
    }

    public final boolean addExperience(int amount, int bonus, int offset, int level) {
        int before = this.experience;
        int max;
        // The gain scale drops 20 points for each level this unit is above level, with a floor of
        // 10: own level 5 against 3 gives 60, and own level 2 against 4 gives 140.
        if ((max = 100 - (this.experience / 100 - level) * 20) < 10) max = 10;
        // Integer steps: amount 50, bonus 120, offset 0 and scale 60 give 60 * 60 / 100 = 36
        // experience.
        this.experience += (amount * bonus / 100 + offset) * max / 100;
        // Capping at 9900 keeps the level at 99 at most.
        if (this.experience > 9900) {
            this.experience = 9900;
        }
        // True when the gain crossed a hundred, that is, when the level changed.
        return before / 100 != this.experience / 100;
    }

    public final byte[] toBytes() {
        // Layout: 0 type, 1-2 tile position, 3 sleepTurns, 5 status, 6 knocked-out flag, 7
        // alertRange, 8-19 hp, mp and experience as big-endian ints; bytes 4 and 20-27 stay zero.
        byte[] data = new byte[28];
        data[0] = this.type;
        // Pixel positions are divided back to tiles, dropping any part-tile remainder.
        data[1] = (byte) (this.posX / 16);
        data[2] = (byte) (this.posY / 16);
        data[3] = this.sleepTurns;
        data[5] = this.status;
        data[6] = this.knockedOut ? (byte) 1 : (byte) 0;
        data[7] = this.alertRange;
        System.arraycopy(RecordStoreUtil.intToBytes(this.hp), 0, data, 8, 4);
        System.arraycopy(RecordStoreUtil.intToBytes(this.mp), 0, data, 12, 4);
        System.arraycopy(RecordStoreUtil.intToBytes(this.experience), 0, data, 16, 4);
        return data;
    }

    public final void load(byte[] data, int offset, byte flag, BattleScene scene) {
        // This only ever sets the flag; a 0 byte leaves an earlier true in place.
        if (data[offset + 6] == 1) {
            this.knockedOut = true;
        }
        this.experience = RecordStoreUtil.bytesToInt(data[offset + 16],
                data[offset + 17], data[offset + 18], data[offset + 19]);
        // Only flag 2 restores the full record; any other flag updates just the knocked-out flag
        // and experience.
        if (flag == 2) {
            this.type = data[offset];
            this.posX = data[offset + 1] * 16;
            this.posY = data[offset + 2] * 16;
            this.sleepTurns = data[offset + 3];
            this.status = data[offset + 5];
            this.alertRange = data[offset + 7];
            // Stats come from the scene for the restored type and level, and hp and mp are then
            // read from the record.
            this.stats = scene.computeUnitStats(this.type, this.experience / 100);
            this.hp = RecordStoreUtil.bytesToInt(
                    data[offset + 8], data[offset + 9],
                    data[offset + 10], data[offset + 11]);
            this.mp = RecordStoreUtil.bytesToInt(
                    data[offset + 12], data[offset + 13],
                    data[offset + 14], data[offset + 15]);
        }
    }
}
