package valdavex.com.satellite;

import java.util.ArrayList;

/**
 * One OSM way: its id, the ids of its nodes in path order, and its tags.
 */
public class Way {

	private long id;
	private ArrayList<Long> nodes;
	private ArrayList<Tag> tags;
	
	public Way(long mID){
		id = mID;
		nodes = new ArrayList<Long>();
		tags = new ArrayList<Tag>();
	}
	
	public long getId(){
		return id;
	}
	
	public ArrayList<Long> getNodes(){
		return nodes;
	}
	
	public ArrayList<Tag> getTags(){
		return tags;
	}
	
	public void addNode(long mND){
		nodes.add(mND);
	}
	
	public void addTag(Tag mTag){
		tags.add(mTag);
	}
	
	/**
	 * Value of the first tag with this key, or null when the way has no such tag.
	 */
	public String getTagValue(String mKey){
		for (int i = 0; i < tags.size(); i++){
			if (mKey.equals(tags.get(i).getKey()))
				return tags.get(i).getValue();
		}
		return null;
	}
}
