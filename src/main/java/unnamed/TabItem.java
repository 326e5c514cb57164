package unnamed;

/**
 * The tab dialog uses id as a stable row id and position as a string resource id.
 */
public class TabItem {
	
	public int id;
	public int position;
	public boolean checked;

}
