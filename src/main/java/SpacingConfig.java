/**
 * A style holding a gap, default 12, and an offset, default 0, each set by its own setter.
 */
public class SpacingConfig extends WidgetStyle {
    private int gap = 12;
    private int offset = 0;
    
    public void setGap(int value) {
        gap = value;
    }
    
    public void setOffset(int value) {
        offset = value;
    }   
}
