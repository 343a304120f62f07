/*
 * Downloads one image over HTTP from url and reports the result to registered ResourceCallback
 * listeners. load() runs only when at least one listener is registered. It moves state from 1 to 2
 * around the fetch, notifies every listener, refreshes the main screen, and, when an image arrived
 * and ready is set, hands itself to TaskRegistry. fetchImage does the network work, either
 * directly or through a fixed gateway address.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

public class ImageLoader {

    public String url = "";
    public Image image;
    public boolean ready = true;
    private Vector listeners = new Vector();
    /**
     * 0 before any load, 1 while fetching, 2 once the fetch attempt has ended, whether or not it
     * succeeded.
     */
    public byte state = 0;

    public boolean load() {
        // With nobody to receive the result the fetch is skipped, state is left unchanged and
        // false is returned.
        if (listeners == null || listeners.size() == 0)
            return false;

        try {
            state = 1;
            image = fetchImage(url);
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after caught exceptions too, so listeners are notified and the screen refreshed
        // even on failure; if fetchImage throws, image keeps its earlier value.
        state = 2;
        notifyListeners(image);
        WonHot.mainScreen.refresh();
        // True, plus registration with TaskRegistry, only when an image exists and ready is set.
        if (image != null && ready) {
            TaskRegistry.addTask(this);
            return true;
        } else
            return false;
    }

    public void addListener(ResourceCallback l) {
        listeners.addElement(l);
    }

    public void addListeners(Vector l) {
        if (l == null || l.size() < 1)
            return;
        for (int i = 0; i < l.size(); i++)
            listeners.addElement(l.elementAt(i));
    }

    public void removeListener(ResourceCallback l) {
        listeners.removeElement(l);
    }

    public void removeAllListeners() {
        listeners.removeAllElements();
    }

    public Vector getListeners() {
        return listeners;
    }

    public void notifyListeners(Image item) {
        System.out.println("监听器数量:" + listeners.size());
        for (int i = 0; i < listeners.size(); i++)
            if (listeners.elementAt(i) != null) {
                ResourceCallback listener = (ResourceCallback) listeners.elementAt(i);
                // A null image reaches listeners as onValueChanged(url, "") instead of
                // onImageReady.
                if (item != null)
                    listener.onImageReady(this, item);
                else
                    listener.onValueChanged(url, "");
            }
    }

    private Image fetchImage(String url) throws IOException {
        Image im = null;
        HttpConnection httpConnection = null;
        InputStream iStrm = null;
        DataInputStream dis = null;
        try {
            if (url == null || url.trim().length() < 1)
                return null;
            int index;
            if (url.indexOf("http://") >= 0)
                url = url.substring(7, url.length());
            index = url.indexOf('/');
            if (index < 0)
                return null;
            String host = url.substring(0, index);
            String fileName = url.substring(index + 1, url.length());

            if (AppConfig.useGateway) {
                // go through the gateway proxy and name the real host in a header
                url = "http://10.0.0.172:80/" + fileName;
                httpConnection = (HttpConnection)
                                 Connector.open(url, Connector.READ, true);
                DisplayCanvas.logDebug("代理打开:http://10.0.0.172:80/" + fileName);
                // The original host travels in X-Online-Host because the URL itself now names the
                // gateway.
                httpConnection.setRequestProperty("X-Online-Host", host);
            } else {
                url = "http://" + url;
                httpConnection = (HttpConnection)
                                 Connector.open(url, Connector.READ, true);
            }
            httpConnection.setRequestProperty("Accept", "*/*");
            httpConnection.setRequestProperty("Connection", "Keep-Alive");
            iStrm = dis = httpConnection.openDataInputStream();
            im = Image.createImage(iStrm);

        } catch (Exception ex) {
        } finally {

            // Runs on every path, including the early null returns, closing whatever was opened.
            if (dis != null) {
                dis.close();
            }
            if (httpConnection != null) {
                httpConnection.close();
            }
        }
        return im;
    }
}
