package valdavex.com;

import java.util.ArrayList;

import valdavex.com.satellite.Tag;
import valdavex.com.satellite.Way;

/**
 * Accumulates nodes and ways in the order a parser reports them. Each tag attaches to whichever
 * element was added last, and each nd reference attaches to the newest way. A node or way must be
 * added before any tag or reference, since both act on the last element.
 */
public class OSMResort {
	private String current; //type of the element last added ("node" or "way"), null if none
	private ArrayList<Way> ways = new ArrayList<Way>();
	private ArrayList<Node> nodes = new ArrayList<Node>();
	
	public OSMResort() {};
	
	public OSMResort(double minLatitude, double minLongitude, double maxLatitude, double maxLongitude) {
		
	}
	
	public void addWay(Way way) {
		ways.add(way);
		current = "way";
	}
	
	public void addNode(Node node) {
		nodes.add(node);
		current = "node";
	}
	
	public void addTag(Tag tag) {
		if (current.equals("node"))
		{
			nodes.get(nodes.size() - 1).addTag(tag);
		}
		else if (current.equals("way"))
		{
			ways.get(ways.size() - 1).addTag(tag);
		}
	}
	
	/**
	 * Linear search by id. Returns the first node with a matching id, so a repeated id resolves to
	 * its earliest copy.
	 */
	public Node getNode(long nodeId) {
		for (int i = 0; i < nodes.size(); i++)
		{
			if (nodes.get(i).getId() == nodeId)
				return nodes.get(i);
		}
		
		// node not found
		return null;
	}
	
	/**
	 * Targets the newest way even if a node was added after it.
	 */
	public void addNDToCurrentWay(long nodeId) {
		ways.get(ways.size() - 1).addNode(nodeId);
	}

	public ArrayList<Way> getWays() {
		return ways;
	}

	public void setWays(ArrayList<Way> ways) {
		this.ways = ways;
	}
	
}
