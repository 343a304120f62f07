/*
 * Shows one picture at a time from a vertical series, with a page label and a scrollbar. addItem
 * sizes each item to the viewer and gives it the shared placeholder, and a real image is requested
 * only for the current item. openItem queues an ImageLoader for the item's tag URL in
 * ResourceCache, and the callbacks later replace the placeholder on whichever item is current.
 * handleKey scrolls a tall picture in 10-pixel steps; once its edge is in view, it releases that
 * item and opens the neighbouring one.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PictureViewer extends Component implements ResourceCallback {
   /**
    * Static, so setPlaceholderImage on any viewer changes it for all. handleKey compares against
    * it by identity to tell whether a real image has arrived.
    */
   public static Image placeholderImage = null;
   
   public int currentIndex = 0;
   
   /** 当前显示的图片项 */
   StateImageView currentItem;
   
   private String pageLabel = "";
   
   final int padding = 10;
   
   Image scrollBottom;
   Image scrollTop;
   Image scrollThumb;
   Image scrollBackground;
   /**
    * These scrollbar positions are recorded by each paint that draws the scrollbar and keep their
    * last values otherwise.
    */
   int scrollX;
   int scrollY;
   int bottomX;
   int bottomY;	

   int trackHeight = 0;
   int thumbX = 0;
   int trackY = 0;
   int scrollWidth = 0;
   int thumbY = 0;
   
   public PictureViewer() {
      kind = 14;
      currentItem = null;
      
      if (placeholderImage == null) {
         placeholderImage = (Image)UiConstants.imageCache.get("pic_loading");
      }
   }
	
   public void setPlaceholderImage(String imageName) {
      placeholderImage = (Image)UiConstants.imageCache.get(imageName);
   }
	
   /**
    * With currentIndex 2 and five children the label reads 第3图 / 共5图; with no children it is
    * empty.
    */
   public void updatePageLabel() {
      pageLabel = "";
		
      if (children.size() > 0) {
         StringBuffer sb = new StringBuffer();
         sb.append("第");
         sb.append(currentIndex + 1);
         sb.append("图 / 共");
         sb.append(children.size());
         sb.append("图");
         pageLabel = sb.toString();
         sb.setLength(0);
         sb = null;
      }
   }
	
   /**
    * Bounds are copied from the viewer at call time, so items already added do not follow later
    * changes to the viewer's position or size.
    */
   public void addItem(StateImageView item) {
      if (item == null) {
         return;
      }
		
      item.setBackground(placeholderImage);
		
      item.setLeft(left);
      item.setTop(top);
      item.setWidth(width);
      item.setHeight(height);
		
      if (children.size() == 0) {
         // currentItem is set first because openItem resets currentItem's top, not its argument's.
         // The first item is opened before it is appended to children.
         currentItem = item;
         currentIndex = 0;
         openItem(item);
      }
		
      children.addElement(item);
		
      updatePageLabel();
   }
	
   public UiEvent handleKey(int keyCode) {	
      // Keys are ignored while the current item still shows the placeholder, so paging waits until
      // its image has loaded.
      if (currentItem != null && currentItem.getBackground() != null) {
         if (currentItem.getBackground() == placeholderImage) {
            return null;
         }
			
         int top = currentItem.getTop();
         int imageHeight = currentItem.getBackground().getHeight();
         if (keyCode == Canvas.DOWN) {
            // DOWN raises the picture until its bottom is no lower than 25 pixels above the
            // viewer's bottom, then pages. For a 300-high viewer at top 0 and a 500-high image,
            // top steps from 0 to -230, where 270 no longer exceeds 275, so the next press moves
            // on.
            if (top + imageHeight > this.top + this.height - 20 - 5) {
               currentItem.setTop(top - 10);
            } else {
               int oldIndex = currentIndex;
               currentIndex++;
               if (currentIndex > children.size() - 1) {
                  currentIndex = children.size() - 1;
               }
					
               if (oldIndex != currentIndex) {
                  if (currentItem != null) {
                     // The outgoing item is released and reset to the placeholder, so only the
                     // current item holds a full image.
                     currentItem.release();
                     currentItem.setBackground(placeholderImage);
                  }
						
                  currentItem = (StateImageView)children.elementAt(currentIndex);
                  openItem(currentItem);
               }
            }
         } else if (keyCode == Canvas.UP) {
            // A freshly opened image sits at the viewer's top, so UP first moves it down to 10 and
            // then 20 before paging back.
            if (top < this.top + 20) {
               currentItem.setTop(top + 10);
            } else {
               int oldIndex = currentIndex;
               currentIndex--;					
               if (currentIndex < 0) {
                  currentIndex = 0;
               }
					
               if (currentIndex != oldIndex) {
                  if (currentItem != null) {
                     currentItem.release();
                     currentItem.setBackground(placeholderImage);
                  }
						
                  currentItem = (StateImageView)children.elementAt(currentIndex);
                  openItem(currentItem);
               }
            }
         }
      }
		
      updatePageLabel();
      return null;
   }
	
   /**
    * Does nothing for null. It resets the item to the placeholder and requests a collection to
    * reclaim the released image. A load is queued only when the item's tag holds a URL; otherwise
    * the placeholder stays.
    */
   public void openItem(StateImageView item) {
      if (item != null) {
         item.release();
         item.setBackground(placeholderImage);
         System.gc();
			
         currentItem.setTop(top);
			
         ImageLoader loader = new ImageLoader();
         loader.url = (String)item.getTag();
         loader.ready = false;
         loader.addListener(this);
         if (loader.url != null) {
            ResourceCache.addResource(loader);
         }
      }
   }
	
   public void paint(Graphics g) {		
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
		
      // Drawing is clipped to the viewer, and the caller's clip saved above is restored at the
      // end.
      g.setClip( left , top, width , height );
      if (currentItem != null) {	
         currentItem.paint(g);
      }
		
      if (children.size() > 0) {
         g.setColor(textColor);
         g.drawString(pageLabel, left + ((width - g.getFont().stringWidth(pageLabel)) >> 1), top + height - g.getFont().getHeight() - 2, Graphics.TOP|Graphics.LEFT);			
      }
		
      // Desenhar a scrollbar se tiver mais de 1 imagem
      if (children.size() > 1) {
         if (scrollBackground == null) {
            scrollBackground = (Image)UiConstants.imageCache.get("Scrollbar_bg");
            scrollBottom = (Image)UiConstants.imageCache.get("Scrollbar_bot");
            scrollTop = (Image)UiConstants.imageCache.get("Scrollbar_top");
            scrollThumb = (Image)UiConstants.imageCache.get("Scrollbar_bar");			
         }
			
         int drawingX = left + width - scrollTop.getWidth();
         trackHeight = height - scrollTop.getHeight() - scrollBottom.getHeight();
         int drawingY = top + scrollTop.getHeight();
         thumbX = drawingX;
         trackY = drawingY;
         scrollWidth = scrollTop.getWidth();		
			
         // Desenhar o background
         while (true) {
            g.drawImage(scrollBackground, drawingX, drawingY, Graphics.TOP| Graphics.LEFT);
            drawingY += scrollBackground.getHeight();
				
            if (drawingY >= top + height - scrollBottom.getHeight()) {
               break;
            }
         }
			
         // Desenhar o pedaço da barra que vai arrastar
         int thumbDrawingY = top + scrollTop.getHeight() + ((currentIndex + 1) * trackHeight) / children.size();
         int thumbDrawingX = drawingX + ((scrollBackground.getWidth()-scrollThumb.getWidth())>>1);
         thumbY = thumbDrawingY;
         drawingY = top + scrollTop.getHeight();
         // Thumb tiles are drawn only while a whole tile fits above the thumb end, so a short span
         // may draw none.
         while (drawingY <= thumbDrawingY - scrollThumb.getHeight()) {
            g.drawImage(scrollThumb, thumbDrawingX, drawingY,Graphics.TOP | Graphics.LEFT);
            drawingY += scrollThumb.getHeight();
         }
				
         scrollX = left + width - scrollTop.getWidth();
         scrollY = top;
         g.drawImage(scrollTop, left + width - scrollTop.getWidth(), top,Graphics.TOP | Graphics.LEFT);
			
         bottomX = left + width - scrollTop.getWidth();
         bottomY = top + height - scrollBottom.getHeight();
         g.drawImage(scrollBottom, left + width - scrollTop.getWidth(), top + height - scrollBottom.getHeight(),Graphics.TOP | Graphics.LEFT );
      }

      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }
	
   /**
    * Applies the image to whichever item is current when the callback runs.
    */
   public void onImageReady(ImageLoader loader, Image img) {
      if (currentItem != null) {
         currentItem.setBackground(img);
      }
   }

   /**
    * Any value change shows the cached pic_failed image on the current item.
    */
   public void onValueChanged(String key, String value) {
      if (currentItem != null) {
         currentItem.setBackground((Image)UiConstants.imageCache.get("pic_failed"));
      }
   }
}
