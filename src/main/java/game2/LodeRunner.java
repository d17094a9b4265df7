package game2;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import app.game.SoundPlayer;
import wrapper.Wrapped;
import wrapper.WrapperMIDlet;

/**
 * The start class that the launcher runs: it creates the canvas, loads its fonts, its languages
 * and the chosen language's texts, and shows it. The right soft key (the canvas's BACK command
 * slot) leaves through the canvas's exitApp.
 */
public class LodeRunner implements Wrapped, Runnable
{
	public static Display display;
	private static LodeRunner instance;
	private GameCanvas canvas;

	public static LodeRunner getInstance()
	{
		return instance;
	}

	public void startApp()
	{
		instance = this;
		AppState.state = 0;
		display = Display.getDisplay(WrapperMIDlet.getInstance());
		canvas = new GameCanvas();
		GameCanvas.screenWidth = canvas.getWidth();
		GameCanvas.screenHeight = canvas.getHeight();
		canvas.player = new SoundPlayer();
		canvas.player.folder = "/c";
		canvas.player.setSources(canvas.resourceKeys);
		GameCanvas.loadFonts();
		canvas.loadLanguages();
		// The chosen language is the one that loadLanguage saved in record 1.
		try
		{
			GameCanvas.openRecordStore();
			GameCanvas.langIndex = GameCanvas.readByte(1);
		}
		catch (Exception ex)
		{
		}
		GameCanvas.closeRecordStore();
		canvas.loadLanguage(GameCanvas.langIndex);
		canvas.setCommandLabel(1, GameCanvas.commandTexts[1]);
		try
		{
			GameCanvas.logoImage = Image.createImage("/c/logo.png");
		}
		catch (IOException ex)
		{
		}
		display.setCurrent(canvas);
		new Thread(this).start();
	}

	/**
	 * Reads the keys until the game is left, or another start replaces this one.
	 */
	public void run()
	{
		while (AppState.state == 0 && instance == this)
		{
			if ((canvas.releaseKeys() & GameCanvas.KEY_SOFT_RIGHT) != 0 && canvas.rightCommand != null) canvas.exitApp();
			try
			{
				Thread.sleep(50);
			}
			catch (InterruptedException ex)
			{
			}
		}
	}

	public void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
		AppState.state = 1;
	}
}
