import java.util.Vector;

/**
 * Stored links. Each is a two-character kind followed by the address; an address the user typed
 * is stored as "u:" + address.
 */
public final class LinkList extends Vector {

    public final String getLink(int index) {
        // An index outside 0..size()-1 throws, and a non-String element fails the cast.
        return (String) elementAt(index);
    }
}
