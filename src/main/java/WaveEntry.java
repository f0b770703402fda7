/**
 * Bundles a frame, a kind and a speed, which the constructor multiplies by 100.
 */
public final class WaveEntry {
    public byte frame;
    public byte kind;
    public short speed;

    public WaveEntry(byte frame, byte kind, byte speed) {
        this.frame = frame;
        this.kind = kind;
        this.speed = (short)(speed * 100);
    }
}
