/*
 * A text field component that shows inputText on one line in mode 0, or through a TextPanel in
 * mode 1, and edits it with a platform TextBox. showInput builds a TextBox limited to maxLength
 * and makes it current; its single command copies the text back, updates the panel and returns to
 * WonHot.mainScreen in full-screen mode. setDisplayMode(1) should be called after position, size,
 * font and colours are set, since the panel copies them once. setInputText in mode 1 needs that
 * panel to exist.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

public class TextInputItem extends Component implements CommandListener {

    private String inputText = "";
    private boolean bordered = true;
    private TextBox textBox;
    private Command okCommand;
    private byte displayMode = 0; //0为单行;1为多行
    public boolean masked = false;
    /**
     * Also the TextBox capacity; setInputText cuts longer text to maxLength - 3 characters plus
     * "...", e.g. 20 gives 17 characters and "...".
     */
    private int maxLength = 20; //最多能输入的字符
    private boolean centered = false;
    private TextPanel editor;
    private int borderColor = 0x40c4f4;

    public TextInputItem(int _maxLength) {
        maxLength = _maxLength;
        kind = 10;
    }

    public void setDisplayMode(byte displayMode) {
        this.displayMode = displayMode;
        // Other modes keep any panel created earlier.
        if(displayMode == 1) {
            editor = new TextPanel();
            editor.setFont(font);
            editor.setTextColor(textColor);
            editor.setFillColor(fillColor);
            editor.setDrawBorder(false);
            editor.setLeft(left);
            editor.setTop(top);
            editor.setWidth(width);
            editor.setHeight(height);
        }
    }

    public void createTextBox(String title, String value, int constraints) {
        textBox = new TextBox(title, value, maxLength, constraints);
        // commandAction recognises this command by identity, so it must be the same object that
        // was added to the box.
        okCommand = new Command("确定", Command.BACK, 1);
        textBox.addCommand(okCommand);
        textBox.setCommandListener(this);
    }

    public void paint(Graphics g) {
        if(!visible)
            return;
        int _left = this.left;
        int _top = this.top;
        // The fill needs both alpha -1 and drawBorder; the background image is drawn in any case.
        if(alpha == -1) {
            if(drawBorder) {
                g.setColor(this.fillColor);
                g.fillRect(_left, _top, width, height);
            }
        }
        drawAligned(g, background, _left, _top);
        g.setFont(UiConstants.smallFont);
        g.setColor(borderColor);
        // The thin border is always drawn; a selected, bordered field adds highlight rings one and
        // two pixels outside it.
        g.drawRect(left, top, width, height);
        g.setColor(textColor);
        if(bordered) {
            if(isSelected()) {
                g.setColor(UiConstants.highlightColor);
                g.drawRect(left - 2, top - 2, width + 4, height + 4);
                g.drawRect(left - 1, top - 1, width + 2, height + 2); //weight 2 画两圈框
            }
        }
        String finalText = inputText;
        // Non-blank text is shown as eight asterisks whatever its length; blank text is shown as
        // it is.
        if(masked) {
            if(inputText != null && inputText.trim().length() > 0)
                finalText = "********";
        }
        if(displayMode == 0) {
            g.setColor(textColor);
            int textY = top + ((height - g.getFont().getHeight()) / 2);
            int textWidth = g.getFont().stringWidth(finalText);
            // Centring applies only when the text fits within width - 2; wider text is
            // left-aligned and clipped to the field.
            if(textWidth < width - 2) {
                if(centered)
                    g.drawString(finalText, left + (width >> 1) - (textWidth >> 1), textY, Graphics.TOP | Graphics.LEFT);
                else
                    g.drawString(finalText, left + 1, textY, Graphics.TOP | Graphics.LEFT);
            } else //displayString doesn't fit 显示不下不需要居中了
            {
                int oriClipX = g.getClipX();
                int oriClipY = g.getClipY();
                int oriClipWidth = g.getClipWidth();
                int oriClipHeight = g.getClipHeight();
                g.setClip(left, textY, width, height);
                g.drawString(finalText, left + 1, textY, Graphics.TOP | Graphics.LEFT);
                g.setClip(oriClipX, oriClipY, oriClipWidth, oriClipHeight);
            }
        } else if(displayMode == 1) {
            if(editor != null) {
                // Colours and font are copied on each paint so changes reach the panel; its
                // position and size stay as copied in setDisplayMode.
                editor.setFillColor(this.fillColor);
                editor.setFont(font);
                editor.setTextColor(this.textColor);
                editor.paint(g);
            }
        }
    }

    public UiEvent showInput(int type, String title, String value, int constraints) {
        createTextBox(title, value, constraints);
        // Returns null at once; the entered text arrives later in commandAction.
        WonHot.setScreen(textBox);
        return null;
    }

    public void release() {
        textBox = null;
        okCommand = null;
    }

    public String getInputText() {
        return inputText;
    }

    public void setInputText(String value) {
        // Null or blank values are ignored, so this method cannot clear the field.
        if(value == null || value.trim().length() == 0)
            return;
        inputText = value;
        if(inputText.length() > maxLength) {
            inputText = inputText.substring(0, maxLength - 3);
            inputText += "...";
        }
        if(displayMode == 1)
            editor.setCaption(inputText);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            // TextBox already caps its content at maxLength, so no truncation is applied here.
            inputText = textBox.getString();
            if(editor != null && displayMode == 1)
                editor.setCaption(inputText);
            WonHot.setScreen(WonHot.mainScreen);
            WonHot.mainScreen.setFullScreenMode(true);
        }
    }
}
