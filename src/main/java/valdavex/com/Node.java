package valdavex.com;

import java.util.ArrayList;

import valdavex.com.satellite.Tag;

/**
 * Holds one map point read from OSM data: its id, version and float coordinates, plus a tag list
 * that starts empty and is shared by addTag and getTags.
 */
class Node {
	private long id;
	private int version;
	private float lat;
	private float lon;
	private ArrayList<Tag> tags;
	
	public long getId() { return id; }
	public float getLat () { return lat; }
	public float getLon() { return lon; }
	public int getVersion() { return version; }
	public ArrayList<Tag> getTags() { return tags; }
	
	public Node (long id, int version, float lat, float lon) {
		this.id = id;
		this.version = version;
		this.lat = lat;
		this.lon = lon;
		this.tags = new ArrayList<Tag>();
	}
	
	public void addTag(Tag tag) { tags.add(tag); }
}
