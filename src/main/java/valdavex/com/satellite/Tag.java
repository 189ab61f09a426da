package valdavex.com.satellite;

/**
 * One OSM tag, a key and its value.
 */
public class Tag {

	private String key;
	private String value;
	
	public Tag(String mKey, String mValue){
		key = mKey;
		value = mValue;
	}
	
	public String getKey(){
		return key;
	}
	
	public String getValue(){
		return value;
	}
}
