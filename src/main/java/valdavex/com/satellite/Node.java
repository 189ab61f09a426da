/*
 * Stores the id, version and position of one OpenStreetMap node plus a tag list that starts empty;
 * getTags returns the same list that addTag appends to.
 */
package valdavex.com.satellite;

import java.util.ArrayList;

class Node{

	private long id;
	private int version;
	private float lat;
	private float lon;
	private ArrayList<Tag> tags;
	
	public long getId(){
		return id;
	}
	
	public float getLat(){
		return lat;
	}
	
	public float getLon(){
		return lon;
	}
	
	public int getVersion(){
		return version;
	}
	
	public ArrayList<Tag> getTags(){
		return tags;
	}

	public Node(long mID, int mVersion, float mLat, float mLon){
		id = mID;
		version = mVersion;
		lat = mLat;
		lon = mLon; 
		
		tags = new ArrayList<Tag>();
	}
	
	public void addTag(Tag mTag){
		tags.add(mTag);
	}
}
