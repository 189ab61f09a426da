/*
 * Collects ways and nodes in parse order and lets later calls attach tags and node references to
 * the element added most recently.
 */
package valdavex.com.satellite;

import java.util.ArrayList;

public class OSMResort {
	private ArrayList<Way> ways = new ArrayList<Way>();
	private ArrayList<Node> nodes = new ArrayList<Node>();
	
	private String current; //node or way, the object tags are added to
	
	public ArrayList<Way> getWays() {
		return ways;
	}

	public void setWays(ArrayList<Way> ways) {
		this.ways = ways;
	}

	public OSMResort(){
	}
	
	public OSMResort(double minLatitude, double minLongitude, double maxLatitude, double maxLongitude){
		
		
	}
	
	public void addWay(Way mWay){
		ways.add(mWay);
		current = "way";
	}
	
	public void addNode(Node mNode){
		nodes.add(mNode);
		current = "node";
	}
	
	/**
	 * Must follow an addNode or addWay call, because current is null until then and calling equals
	 * on it throws.
	 */
	public void addTag(Tag mTag){
		if (current.equals("node"))
			nodes.get(nodes.size() -1).addTag(mTag);
		else if (current.equals("way"))
			ways.get(ways.size() - 1).addTag(mTag);
	}
	
	/**
	 * Linear search by id; returns null when no loaded node has that id.
	 */
	public Node getNode(long mID){

		for (int i = 0; i < nodes.size(); i++){
			if (nodes.get(i).getId() == mID)
				return nodes.get(i);
		}
		return null;
	}
	//adds ND to current way object
	public void addNDToCurrentWay(long mND){
		// Needs at least one way first; with none, the index is -1 and get throws.
		ways.get(ways.size() - 1).addNode(mND);
	}
}
