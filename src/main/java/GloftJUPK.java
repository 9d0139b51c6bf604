import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point. Only the first startApp creates and starts the single GameCanvas. destroyApp
 * shuts it down, releases GameUtils resources and clears the reference.
 */
public final class GloftJUPK extends MIDlet
{
    private static GameCanvas game = null;
    public static GloftJUPK instance;
    
    public GloftJUPK()
    {
		instance = this;
    }
	
    public final void startApp()
    {
        if (game == null)
        {
			Display display = Display.getDisplay(this);
			(game = new GameCanvas(this, display)).start();
        }
    }
	
    public final void pauseApp() {}
	
	public final void destroyApp(boolean unconditional)
    {
		if (game != null)
        {
			GameCanvas.shutdown();
			GameUtils.releaseAll();
			game = null;
		}
	}
}
