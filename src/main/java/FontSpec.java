/*
 * Pairs an LCDUI Font with an integer spacing; the no-argument constructor leaves font null and
 * spacing zero.
 */
import javax.microedition.lcdui.Font;

public final class FontSpec
{

    public Font font;
    public int spacing;
    
    public FontSpec()
    {
        font=null;
        spacing=0;
    }
    
    public FontSpec(int face, int style, int size, int spacing)
    {
        font=Font.getFont(face, style, size);
        this.spacing=spacing;        
    }

}
