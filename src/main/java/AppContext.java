import java.util.Timer;

import javax.microedition.rms.RecordStore;

/**
 * Application-wide state: the settings, the one timer and the descriptor's Run-Inline flag. The
 * links are kept in the record store "links", one record a link, in order.
 */
public final class AppContext {
    public static boolean runInline;
    public static PathResolver settings;
    public static Timer timer;

    /**
     * The midlet argument is not read here.
     */
    public static final void init(Browser midlet) {
        settings = new PathResolver();
    }

    /**
     * A missing record store means no links.
     */
    public static final void load() {
        try {
            RecordStore store = RecordStore.openRecordStore("links", false);
            // save() writes a new store, so the record IDs run from 1 in order.
            for (int id = 1; id <= store.getNumRecords(); id++) {
                settings.links.addElement(new String(store.getRecord(id), "UTF-8"));
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // Any failure, a missing store included, is printed and keeps the links read before
            // it.
            System.out.println(e);
        }
    }

    public static final void start(Browser midlet) {
        timer = new Timer();
        // getAppProperty gives null for an absent attribute, and "true".equals(null) is false.
        runInline = "true".equals(midlet.getAppProperty("Run-Inline"));
    }

    /**
     * Replaces the stored links with the current ones.
     */
    public static final void save() {
        try {
            // Deleting first makes the new store's record IDs start again at 1, which load()
            // relies on. A missing store throws here and is only printed.
            RecordStore.deleteRecordStore("links");
        } catch (Exception e) {
            System.out.println(e);
        }
        try {
            RecordStore store = RecordStore.openRecordStore("links", true);
            for (int i = 0; i < settings.links.size(); i++) {
                byte[] data = settings.links.getLink(i).getBytes("UTF-8");
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    public static final void release() {
        // Only valid after start(), which creates the timer.
        timer.cancel();
    }
}
