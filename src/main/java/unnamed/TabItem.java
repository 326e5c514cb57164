package unnamed;

/**
 * The tab dialog uses type as a stable row id and title as a string resource id.
 */
public class TabItem {
	
	public int type;
	public int title;
	public boolean checked;

}
