package hmi.util;

/** Names the folder that holds a program's resources, such as its icons.
 */
public class Resources {

	private String folder;

	public Resources(String folder){
		this.folder= folder;
	}

}
