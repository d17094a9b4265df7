package game2;

/**
 * The run state of the game: 0 while it runs, 1 once exitApp has left it.
 */
public class AppState
{
	public static int state = 0;
}
