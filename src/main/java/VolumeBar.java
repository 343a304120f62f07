/*
 * Draws a seven-bar volume meter whose bars shrink left to right, filling those at or below level.
 */
import javax.microedition.lcdui.Graphics;

public class VolumeBar extends Component{
	
    private int maxVolume = 98;
    private int volume =70;
    private int barCount = 7;
    private int level=5;

    public VolumeBar(){
    	super();
    	width = barCount* 6;
    	height = barCount;
    }
	
	public void setLevel(int lvl) {
		level = lvl;
	}
	
    public void setVolume(int vol){
    	volume = vol;
    	// Maps volume onto 0 to 7 bars: 70 gives 70 * 7 / 98 = 5.
    	setLevel( (volume * barCount) / maxVolume);
    }
    
	public void paint(Graphics canvas){
		canvas.setColor(fillColor);
		if(this.isSelected()) {
			canvas.setColor(UiConstants.highlightColor);
			canvas.drawRect(this.left-2,this.top-2-4,barCount*6+2,barCount+4+4);
		}
		int posX = this.left;
		int posY = this.top;
		canvas.setColor(this.fillColor);
		// Each bar's top steps down one pixel while its height drops one, so all bottoms align at
		// top + 7.
		for (int i=barCount; i>0; i--) {
			if (level >= i){
				canvas.fillRect(posX,posY-4,4,i+4);
			}else {
				canvas.drawRect(posX,posY-4,4,i+4);
			}
			posX+=4;
			posX+=2;
			posY+=1;
		}
	}
}
