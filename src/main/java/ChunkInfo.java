/**
 * Public mutable record of one browse history entry: target, the tab index and first visible tab,
 * the list focus index and scroll offset, and the browse mode.
 */
class ChunkInfo {
    public byte mode;
    public ResourceEntry target;
    public int tabIndex;
    public int firstVisible;
    public int focusIndex;
    public int scrollOffset;

    private final FileBrowserScreen owner;

    ChunkInfo(final FileBrowserScreen owner, final ResourceEntry target,
            int tabIndex, int firstVisible, int focusIndex, int scrollOffset, byte mode) {
        this.owner = owner;
        this.target = target;
        this.tabIndex = tabIndex;
        this.firstVisible = firstVisible;
        this.focusIndex = focusIndex;
        this.scrollOffset = scrollOffset;
        this.mode = mode;
    }

}
