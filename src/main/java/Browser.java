/*
 * MIDlet entry point: the first startApp initializes, loads and starts AppContext, then creates a
 * BrowserView and runs it either inline or through Display.callSerially; destroyApp saves, then
 * releases, AppContext.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Browser extends MIDlet 
{	
	public BrowserView view;
	public Display display;
        public boolean paused;
	
	public final void startApp()
	{
		display=Display.getDisplay(this);
                // A restart after pauseApp only clears the flag, so the existing view and context
                // are reused.
                if(paused)
                {
                    paused=false;
                }
                else
                {
                    AppContext.init(this);
                    AppContext.load();
                    AppContext.start(this);

                    view=new BrowserView(this);
                    view.repaint();

                    // run() is called directly on the current thread here
                    if(AppContext.runInline)	new Thread(view).run();
                    else	display.callSerially(view);
                }
	}
	
	public final void destroyApp(boolean unconditional)
	{
		AppContext.save();
		AppContext.release();
	} 
		
	public final void pauseApp()
	{
		paused=true;
	}
}
