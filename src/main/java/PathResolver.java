/**
 * The browser's settings: the stored links and the index of the selected one.
 */
public final class PathResolver {
    public LinkList links = new LinkList();
    /**
     * This is not kept in range here. BrowserView.update() clamps it to the list.
     */
    public int selectedLink;
}
