/*
 * Holds UI resources that the browser screens share: the folder and file icons, and the switching
 * of the current screen. It also opens the PathResolver's selected link, either through the
 * platform or through a DownloadController form. showScreen falls back to that controller's main
 * form when given null.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class DisplayController {
    public Displayable currentScreen;
    private Display display;
    private BrowserView view;
    private PathResolver settings;
    public Image folderIcon;
    public Image fileIcon;
    private DownloadController opener;

    public DisplayController(BrowserView view, PathResolver settings) {
        this.view = view;
        this.settings = settings;
        this.display = view.display;
        this.opener = new DownloadController(this);

        // If loading fails, the icon stays null and the error is only printed.
        try {
            this.folderIcon = Image.createImage("/folder.png");
        } 
        catch (Exception e) {
            System.out.println(e.toString());
        }

        try {
            this.fileIcon = Image.createImage("/file.png");
        } 
        catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    public final void openPlatformLink() {
        try {
            // The first two characters of the stored link are cut off before it is used as a URL.
            // A link shorter than two characters throws, and the error is only printed.
            String url = this.settings.links.getLink(this.settings.selectedLink).substring(2);
            this.view.midlet.platformRequest(url);
        } 
        catch (Exception e) {
            System.err.println(e.getMessage());
        }
    }

    public final void openDownloadForm() {
        try {
            String url = this.settings.links.getLink(this.settings.selectedLink).substring(2);
            // The URL is stored before the form is shown.
            this.opener.setPendingUrl(url);
            this.opener.showUrlForm();
        } 
        catch (Exception e) {
            System.err.println(e.getMessage());
        }
    }

    public final void showScreen(Displayable screen) {
        if (screen == null) {
            this.display.setCurrent(this.opener.mainForm);
        } 
        else {
            this.display.setCurrent(screen);
        }
    }
}
