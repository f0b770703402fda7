public final class WaveEntry {
    public byte lane;
    public byte spawnType;
    public short offset;

    public WaveEntry(byte lane, byte spawnType, byte offset) {
        this.lane = lane;
        this.spawnType = spawnType;
        // Stored times 100 to match hundredths-of-a-pixel positions: 12 becomes 1200.
        this.offset = (short)(offset * 100);
    }
}
