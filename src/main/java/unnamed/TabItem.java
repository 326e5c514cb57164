package unnamed;

/**
 * The tab dialog uses type as a stable row id and position as a string resource id.
 */
public class TabItem {
	
	public int type;
	public int position;
	public boolean checked;

}
