/**
 * Public mutable record holding an offset and length within target, plus flags, index and kind.
 */
class ChunkInfo {
    public byte kind;
    public ResourceEntry target;
    public int offset;
    public int length;
    public int flags;
    public int index;

    private final FileBrowserScreen owner;

    ChunkInfo(final FileBrowserScreen owner, final ResourceEntry target,
            int offset, int length, int flags, int index, byte kind) {
        this.owner = owner;
        this.target = target;
        this.offset = offset;
        this.length = length;
        this.flags = flags;
        this.index = index;
        this.kind = kind;
    }

}
