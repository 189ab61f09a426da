/*
 * Loads a resort's ski paths from OpenStreetMap XML with a SAX parser, and finds the path nearest
 * to a map point. When the cached .xml is missing, readFile parses the raw .osm file and has
 * saveXMLFile write a cache keeping only downhill pistes and aerialways. It then parses the cache
 * into a fresh OSMResort. Status text, progress percentages and finally the loaded OSMResort are
 * sent to the handler as messages. readFile must run first, because saveXMLFile and
 * findClosestPath use the handler and resort it sets.
 */
package valdavex.com;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.osmdroid.util.GeoPoint;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

import valdavex.com.satellite.Tag;
import valdavex.com.satellite.Way;

public class ParseOSM {
	private OSMResort mOSMResort;
	/**
	 * Message what codes: SET_PROGRESS carries an Integer percentage, SET_TEXT a status string,
	 * and LOAD_PATHS the finished OSMResort.
	 */
	private static final int SET_PROGRESS = 100010;
	private static final int SET_TEXT = 100011;
	private static final int LOAD_PATHS = 100013; 
	private Handler mapHandler;
	
	public boolean readFile(String resort_code, Context context, Handler messageHandler){
		mapHandler = messageHandler;
		mOSMResort = new OSMResort();
		
	    //read stream to get a ski resort.
	    try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser saxParser = factory.newSAXParser();
	 
			// Routes each element into mOSMResort by name. Tags and nd references rely on
			// OSMResort attaching them to the latest node or way, so element order in the file
			// matters. Node version is fixed at 1, and a missing id, lat, lon or ref attribute
			// makes the parse throw.
			DefaultHandler handler = new DefaultHandler() {
				public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
					
					if (qName.equals("node")) {
						mOSMResort.addNode(new Node(Long.parseLong(attributes.getValue("id")), 1, Float.parseFloat(attributes.getValue("lat")), Float.parseFloat(attributes.getValue("lon"))));
					} else if (qName.equals("tag")) {
						mOSMResort.addTag(new Tag(attributes.getValue("k"), attributes.getValue("v")));
					} else if (qName.equals("way")) {
						mOSMResort.addWay(new Way(Long.parseLong(attributes.getValue("id"))));
					} else if (qName.equals("nd")) {
						mOSMResort.addNDToCurrentWay(Long.parseLong(attributes.getValue("ref")));
					} else if (qName.equals("bound")) {
					} else if (qName.equals("relation")) {
					}
				}
	 
				public void endElement(String uri, String localName, String qName) throws SAXException {
				}
	 
				public void characters(char ch[], int start, int length) throws SAXException {
				}
			};
			
			String SAVE_PATH = ValdavexTools.determineSavePath(context);
			String fileXML = SAVE_PATH+"/xml/"+resort_code+".xml";
			String fileOSM = SAVE_PATH+"/xml/"+resort_code+".osm";
			
			File f = new File(fileXML);
			System.out.println("Call Parse");
			if (!f.exists())
			{
				System.out.println("xml not found, converting");
				
				Message msg = Message.obtain();
		 		msg.what = SET_TEXT;
		 		msg.obj =  "Processing Data...";
		 		mapHandler.sendMessage(msg);
		 		Log.i("TIME", "Processing...");
				//only do this in the parser when we initially have a raw .osm file converted to .xml
				try{
					// A fresh resort for the raw parse; saveXMLFile then writes from it.
					mOSMResort = new OSMResort();
					saxParser.parse(new File(fileOSM), handler);
				}catch (Exception e){
					Log.e("ParseOSM", "parse error");
					e.printStackTrace();
					return false;
				}
				
				// The save result is not checked. On failure the .xml file is deleted, so the
				// parse below throws and the outer catch returns false.
				saveXMLFile(resort_code,context);
			}
			
			Message msg = Message.obtain();
	 		msg.what = SET_TEXT;
	 		msg.obj =  "Reading Data...";
	 		mapHandler.sendMessage(msg);
	 		Log.i("TIME", "Reading...");
	 		// Reset again so the cached file's contents replace the raw data instead of being
	 		// added to it.
	 		mOSMResort = new OSMResort();
			saxParser.parse(new File(fileXML), handler);
			
			msg = Message.obtain();
	 		msg.what = LOAD_PATHS;
	 		// The resort object itself goes to the handler, and this class keeps the same
	 		// reference for findClosestPath.
	 		msg.obj =  mOSMResort;
	 		mapHandler.sendMessage(msg);
	 		
	 		Log.i("ParseOSM", "End Parse");
			return true;
	    } catch (Exception e) {
	      e.printStackTrace();
	    };
	 
		return false;
	}
	
	public boolean saveXMLFile(String resort_code, Context context) {
		Message msg = Message.obtain();
        msg.what = SET_TEXT;
        msg.obj =  "Saving Data...";
        mapHandler.sendMessage(msg);
        Log.i("TIME", "Saving...");
        
		String SAVE_PATH = ValdavexTools.determineSavePath(context);
		File xmlDataFile = new File(SAVE_PATH+"/xml/"+resort_code+".xml");
        File dir = new File(SAVE_PATH+"/xml");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        
        FileOutputStream fos = null;
        int wayIndex = 0;
        int index = 0;
        try {
        	fos = new FileOutputStream(xmlDataFile);
        } catch (Exception e){
        	Log.e("ParseOSM", e.getMessage());
        	e.printStackTrace();
        }
        
        try {
	        XmlSerializer serializer = Xml.newSerializer();
	        serializer.setOutput(fos, "UTF-8");
	        serializer.startDocument(null, true);
	        serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

		        serializer.startTag(null, "osm");
		        serializer.attribute(null, "version", "0.6");
				serializer.attribute(null, "generator", "TrailMaps-SkiPathOverlay");

		        serializer.startTag(null, "bound");
		        serializer.endTag(null, "bound");
		        
		        for (wayIndex = 0; wayIndex < mOSMResort.getWays().size(); wayIndex++) {
			        msg = Message.obtain();
				 	msg.what = SET_PROGRESS;
				 	// The save phase maps to 50 to 90 percent, and this first pass covers roughly
				 	// 50 to 70. wayIndex/2 is integer division: with 10 ways, index 5 gives 5/2 =
				 	// 2, then 2/10*40 = 8, so 58.
				 	msg.obj =  (int)(50 + ((double)(wayIndex/2) / mOSMResort.getWays().size())*40);
				 	mapHandler.sendMessage(msg);
		            
		        	// A way is kept when its piste:type is downhill (ignoring case) or when it has
		        	// any aerialway tag. The second pass uses the same test, so every written way
		        	// has its nodes written.
		        	if ((mOSMResort.getWays().get(wayIndex).getTagValue("piste:type")!=null && 
		        		 mOSMResort.getWays().get(wayIndex).getTagValue("piste:type").compareToIgnoreCase("downhill") == 0) ||
		        		 mOSMResort.getWays().get(wayIndex).getTagValue("aerialway") != null) { // downhill pistes and aerialways only
			        	// Nodes are written per way, so a node shared by two kept ways appears
			        	// twice, and reading back finds the first copy with the same coordinates.
			        	// A referenced node absent from the input makes getNode return null, and
			        	// the exception ends in the catch that deletes the partial file.
			        	for (index = 0; index < mOSMResort.getWays().get(wayIndex).getNodes().size(); index++) {
				            serializer.startTag(null, "node");
				            serializer.attribute(null, "id", String.valueOf(mOSMResort.getWays().get(wayIndex).getNodes().get(index)));
				            serializer.attribute(null, "version", "1");
				            serializer.attribute(null, "lat", String.valueOf(mOSMResort.getNode(mOSMResort.getWays().get(wayIndex).getNodes().get(index)).getLat()));
				            serializer.attribute(null, "lon", String.valueOf(mOSMResort.getNode(mOSMResort.getWays().get(wayIndex).getNodes().get(index)).getLon()));
				            serializer.endTag(null, "node");
			        	}
		        	}
		        }
		        System.out.println("half save");
		        // All nodes precede all ways, and each way writes its nd references before its
		        // tags. On reading back, each tag therefore follows its own way with no node in
		        // between, so OSMResort attaches it to that way.
		        for (wayIndex = 0; wayIndex < mOSMResort.getWays().size(); wayIndex++) {
			        msg = Message.obtain();
				 	msg.what = SET_PROGRESS;
				 	// The second pass covers roughly 70 to 90: with 10 ways, index 9 gives (4 +
				 	// 5)/10*40 = 36, so 86.
				 	msg.obj =  (int)(50 + ((double)((wayIndex/2) + mOSMResort.getWays().size()/2) / mOSMResort.getWays().size())*40);
				 	mapHandler.sendMessage(msg);
				 	
					if ((mOSMResort.getWays().get(wayIndex).getTagValue("piste:type")!=null && 
			       		 mOSMResort.getWays().get(wayIndex).getTagValue("piste:type").compareToIgnoreCase("downhill") == 0) ||
			       		 mOSMResort.getWays().get(wayIndex).getTagValue("aerialway") != null) { // downhill pistes and aerialways only
			            serializer.startTag(null, "way");
			            serializer.attribute(null, "id", String.valueOf(mOSMResort.getWays().get(wayIndex)
					             .getId()));
			            for (index = 0; index < mOSMResort
			             .getWays().get(wayIndex).getNodes()
			             .size(); index++) {
			            serializer.startTag(null, "nd");
			            serializer.attribute(null, "ref", String
			               .valueOf(mOSMResort
			                 .getWays()
			                 .get(wayIndex)
			                 .getNodes()
			                 .get(index)));
			            serializer.endTag(null, "nd");
			         	}
			            ArrayList<Tag> tags = mOSMResort.getWays().get(wayIndex).getTags();
			            int max = tags.size();
			            for (index = 0; index < max; index++) {
			            serializer.startTag(null, "tag");
			            serializer.attribute(null, "k", String
			                 .valueOf(tags
			                   .get(index).getKey()));
			            serializer.attribute(null, "v", String
			                 .valueOf(tags
			                   .get(index).getValue()));
			            serializer.endTag(null, "tag");
			         	}
			            serializer.endTag(null, "way");
			         }
			       }

		        serializer.endTag(null, "osm");
		        serializer.endDocument();
		        serializer.flush();
		        fos.close();
		} catch (Exception e) {
			Log.e("ParseOSM","parsing error" + wayIndex + " " + index);
			e.printStackTrace();
			// The partial file is removed, so readFile does not take it as an existing cache next
			// time.
			xmlDataFile.delete();
			return false;
		}
		
		System.out.println("File saved to:" + xmlDataFile);
		return true;
	}
	
	public Way getWay(GeoPoint point)
	{
		return mOSMResort.getWays().get(0);
	}
	
	public Way findClosestPath(GeoPoint point)
	{
		// Distances come out in micro-degree units, and only a segment nearer than this start
		// value can be chosen.
		double shortestDistance = 999999999;
		Node closestNode = null;
		Way closestWay = null;
		
		Point tPoint1 = new Point();
		Point tPoint2 = new Point();
		Point pPoint = new Point();
		
		for (int i = 0; i < mOSMResort.getWays().size(); i++) {
			
			System.out.println("Way: " + mOSMResort.getWays().get(i).getTagValue("name"));
			
			System.out.println("Shortest: " + shortestDistance);
			
			for (int j = 1; j < mOSMResort.getWays().get(i).getNodes().size(); j++) {
				
				Node tempNode, tempNode2;
				
				// The first segment reached only seeds closestNode and is not measured; later
				// segments each compare against shortestDistance. closestWay stays null when no
				// segment is measured, for example with no ways or only single-node ways.
				if (closestNode == null) {
					long closestNd = mOSMResort.getWays().get(i).getNodes().get(j);
					closestNode = mOSMResort.getNode(closestNd);
				}
				else {
					
					tempNode = mOSMResort.getNode(mOSMResort.getWays().get(i).getNodes().get(j));
					tempNode2 = mOSMResort.getNode(mOSMResort.getWays().get(i).getNodes().get(j-1));
					
					GeoPoint tempGeo1 = new GeoPoint(tempNode.getLat(), tempNode.getLon());
					GeoPoint tempGeo2 = new GeoPoint(tempNode2.getLat(), tempNode2.getLon());
					
					// Latitude becomes y and longitude x, both as micro-degree integers, so 45.5
					// degrees becomes 45500000. A degree of latitude and a degree of longitude
					// weigh the same here.
					tPoint1.y = tempGeo1.getLatitudeE6();
					tPoint1.x = tempGeo1.getLongitudeE6();
					tPoint2.y = tempGeo2.getLatitudeE6();
					tPoint2.x = tempGeo2.getLongitudeE6();
					
					//make this point also be a point(x, y)
					pPoint.y = point.getLatitudeE6();
					pPoint.x = point.getLongitudeE6();
					
					// Measures to the infinite line through the two nodes, so a point beyond a
					// segment's end is measured to that line's extension.
					double tempDist = distanceFromPointToLine(tPoint1, tPoint2, pPoint);
					
					System.out.println("dist: " + tempDist);
					
					// Strictly less, so on a tie the earlier way is kept.
					if (tempDist < shortestDistance)
					{
						closestNode = tempNode;
						closestWay = mOSMResort.getWays().get(i);
						shortestDistance = tempDist;
					}
				}
			}
		}
		
		return closestWay;
	}

	/**
	 * Returns the height over the base segment as 2*area / base length; for example, area 6 and
	 * base 3 give 4. Coincident path points make the area and base 0, giving NaN, which never
	 * compares as shorter.
	 */
	private double distanceFromPointToLine(Point pathPoint1, Point pathPoint2, Point point) {
		// This is twice the signed triangle area by the shoelace formula. Each operand is cast to
		// double first because micro-degree products such as 180000000 times 90000000 overflow
		// int.
		double area = ((double) pathPoint1.x * pathPoint2.y) + ((double) pathPoint2.x * point.y) + ((double) point.x * pathPoint1.y)
				- ((double) pathPoint1.x * point.y) - ((double) pathPoint2.x * pathPoint1.y) - ((double) point.x * pathPoint2.y);
		area = Math.abs(0.5 * area);
		
		double a = Math.pow(pathPoint2.x - pathPoint1.x, 2);
		double b = Math.pow(pathPoint2.y - pathPoint1.y, 2);
		
		double base = a + b;
		
		System.out.println("area: " + area + " base: " + base  + " a: " + a + " b: " + b);
		base = Math.sqrt(base);
		
		return ((2 * area) / base);
	}
	
	public String findClosestPathName(GeoPoint point){
		// Returns the name tag value of the way findClosestPath picks, so it depends on a way
		// having been found.
		return(findClosestPath(point).getTagValue("name"));
	}
}
