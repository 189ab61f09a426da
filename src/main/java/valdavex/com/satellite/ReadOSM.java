/*
 * Loads a resort's OpenStreetMap data and answers nearest-path queries on it. readFile parses a
 * cached, filtered XML file with SAX into the OSMResort field. When that file is missing, it first
 * parses the raw .osm file, and saveXMLFile writes back only downhill pistes and aerialways, which
 * are then read again. The anonymous handler writes into whatever OSMResort the field holds at
 * parse time, so the field is replaced before each parse. findClosestPath and findClosestPathName
 * scan consecutive node pairs of each loaded way in microdegree coordinates, so readFile must run
 * before them.
 */
package valdavex.com.satellite;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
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

import valdavex.com.Resort;
import valdavex.com.ValdavexTools;

public class ReadOSM {

    private static final int SET_PROGRESS = 100010;
    private static final int SET_TEXT = 100011;
    private static final int LOAD_PATHS = 100013;

    private OSMResort mOSMResort;
    private Context c;
    /**
     * Base name of both the .osm source and the .xml cache, which sit in the xml folder under the
     * save path.
     */
    private String resort_code;
    private Handler mapHandler;

    public ReadOSM(Resort mResort, Context ctx){
        resort_code = mResort.getResortCode();
        c = ctx;
        mOSMResort = new OSMResort();
    }

    //Reads the XML file
    public OSMResort readFile(Resort resort, Context c){

        Log.i("ReadOSM", "Start Reading OSM file");
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser saxParser = factory.newSAXParser();

			// The handler stores elements through the mOSMResort field, not a captured object, so
			// each reassignment of the field before a parse redirects where that parse puts its
			// data.
			DefaultHandler handler = new DefaultHandler() {

				// Start Sax parse
				public void startElement(String uri, String localName,
						String qName, Attributes attributes) throws SAXException {

					if(qName.equals("node")){

						// A missing or malformed id, lat or lon makes the parse call throw
						// NumberFormatException, which aborts the whole SAX parse and ends in a
						// catch block that returns null.
						mOSMResort.addNode(new Node(
								Long.parseLong(attributes.getValue("id")),
								1,
								Float.parseFloat(attributes.getValue("lat")),
								Float.parseFloat(attributes.getValue("lon")))
							);

					} else if(qName.equals("tag")){

						mOSMResort.addTag(new Tag(attributes.getValue("k"), attributes.getValue("v")));

					} else if (qName.equals("way")){

						mOSMResort.addWay(new Way(Long.parseLong(attributes.getValue("id"))));

					} else if (qName.equals("nd")) {

						// Relies on each nd element coming after its way element, which is the
						// order saveXMLFile writes.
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

			//Define Resources
			String SAVE_PATH = ValdavexTools.determineSavePath(c);
			// The cache path built here is the one saveXMLFile writes, so the two must stay in
			// step.
			String fileXML = SAVE_PATH + "/xml/" + resort_code + ".xml";
			String fileOSM = SAVE_PATH + "/xml/" + resort_code + ".osm";
			File xmlFile = new File(fileXML);
			File osmFile = new File(fileOSM);
			Log.i("ReadOSM", "OSM exists? -- " + osmFile.exists());

			//XML file does not exists, convert from OSM
			if(!xmlFile.exists()){
				System.out.println("xml not found, converting");
				Log.i("TIME", "Processing...");
				try{
					// A fresh container, so the conversion gathers only what the .osm file holds.
					mOSMResort = new OSMResort();
					Log.i("ReadOSM", "OSM start SAX parse");
					saxParser.parse(new File(fileOSM), handler);
				} catch(Exception e){
					Log.e("ParseOSM", "OSM parse error");
					//Delete the broken files
					xmlFile.delete();
					osmFile.delete();
					e.printStackTrace();
					return null;
				}
				Log.i("ReadOSM", "OSM end SAX parse");
                // The boolean result is not checked. A failed save deletes the xml file, so the
                // parse below then throws and readFile returns null.
                saveXMLFile(c, mOSMResort);
			}

			Log.i("ReadOSM", "OSM exists? -- " + osmFile.exists());
			Log.i("TIME", "Reading...");
			// Replaced again so that the returned resort holds only what the filtered xml
			// contains, not the full .osm data gathered above.
			mOSMResort = new OSMResort();
			saxParser.parse(new File(fileXML), handler);
			Log.i("ReadOSM", "End Parse ");
        } catch (Exception e) {
        	e.printStackTrace();
        	Log.e("ParseOSM", "Error");
        	return null;
        }
        Log.i("ReadOSM", "End ReadOSM");
        return mOSMResort;
    }

    /**
     * Writes all nodes before any way, so on reading back every nd ref follows its node. A node
     * shared by two kept ways is written once per way. Node tags are not written. Returns false on
     * any write error, and deletes the part written.
     */
    public boolean saveXMLFile(Context c, OSMResort mOSMResort){

        Log.i("TIME", "Saving...");
        File xmlDataFile = new File(ValdavexTools.determineSavePath(c) + "/xml/" + resort_code + ".xml");
        File dir = new File(ValdavexTools.determineSavePath(c) + "/xml");
        if(!dir.exists()){
        	// Created before the stream is opened, since opening a file in a missing folder fails.
        	dir.mkdirs();
        }
        FileOutputStream fos = null;
        Log.i("saveOSM","OSM saving to " + xmlDataFile);
        try{
        	fos = new FileOutputStream(xmlDataFile);
        } catch(Exception e){
        	Log.e("ParseOSM", e.getMessage());
        	e.printStackTrace();
        }

        // Declared outside the loops so the catch block can log the way and node index where
        // writing stopped.
        int i=0, j=0;
        try{
        	XmlSerializer serializer = Xml.newSerializer();

        	serializer.setOutput(fos, "UTF-8");
        	serializer.startDocument(null,true);
        	serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
        	serializer.startTag(null, "osm");
        	serializer.attribute(null, "version", "0.6");
        	serializer.attribute(null, "generator", "TrailMaps-SkiPathOverlay");

        	serializer.startTag(null, "bound");
        	serializer.endTag(null, "bound");

        	//Nodes
        	for(i = 0; i < mOSMResort.getWays().size(); i++){
        		// Keeps a way if its piste:type equals downhill in any letter case, or if it has
        		// any aerialway tag. The second loop repeats this exact test, so every written nd
        		// ref has its node written above.
        		if((mOSMResort.getWays().get(i).getTagValue("piste:type") != null &&
        				mOSMResort.getWays().get(i).getTagValue("piste:type").compareToIgnoreCase("downhill") == 0) ||
        				mOSMResort.getWays().get(i).getTagValue("aerialway") != null){
	        		for (j = 0; j < mOSMResort.getWays().get(i).getNodes().size(); j++) {
	                	serializer.startTag(null, "node");
	                    serializer.attribute(null, "id", String.valueOf(mOSMResort.getWays().get(i).getNodes().get(j)));
	                    serializer.attribute(null, "version", "1");
	                    // Coordinates are found by looking up the way's node id in the resort, so
	                    // that id must have been added as a node while parsing.
	                    serializer.attribute(null, "lat", String.valueOf(mOSMResort.getNode(mOSMResort.getWays().get(i).getNodes().get(j)).getLat()));
	                    serializer.attribute(null, "lon", String.valueOf(mOSMResort.getNode(mOSMResort.getWays().get(i).getNodes().get(j)).getLon()));
	                    serializer.endTag(null, "node");
	                }
        		}
            }//end Node

        	Log.i("saveOSM", "OSM half save");


            //Ways with their nodes and tags
            for(i = 0; i < mOSMResort.getWays().size(); i++){
            	if((mOSMResort.getWays().get(i).getTagValue("piste:type") != null &&
        				mOSMResort.getWays().get(i).getTagValue("piste:type").compareToIgnoreCase("downhill") == 0) ||
        				mOSMResort.getWays().get(i).getTagValue("aerialway") != null){
	            	serializer.startTag(null, "way");
	            	serializer.attribute(null, "id", String.valueOf(mOSMResort.getWays().get(i).getId()));
	            	for (j = 0; j<mOSMResort.getWays().get(i).getNodes().size(); j++) {
	                    serializer.startTag(null, "nd");
	                 	serializer.attribute(null, "ref", String.valueOf(mOSMResort.getWays().get(i).getNodes().get(j)));
	                 	serializer.endTag(null, "nd");
	                }

	            	ArrayList<Tag> tags = mOSMResort.getWays().get(i).getTags();

	            	int max = tags.size();
	            	for (j = 0; j < max; j++) {
	                    serializer.startTag(null, "tag");
	                    serializer.attribute(null, "k", String.valueOf(tags.get(j).getKey()  ));
	                    serializer.attribute(null, "v", String.valueOf(tags.get(j).getValue()));
	                    serializer.endTag(null, "tag");
	                }
	            	serializer.endTag(null, "way");
            	}
            }

        	serializer.endTag(null, "osm");
        	serializer.endDocument();
        	serializer.flush();
        	fos.close();
        	Log.i("saveOSM", "OSM File saved to:" + xmlDataFile);
        } catch(Exception e){
        	Log.e("ParseOSM", "osm parsing error" + i + " " + j);

        	e.printStackTrace();
        	xmlDataFile.delete();
        	return false;
        }
        return true;
    }

    /**
     * The point argument is not used.
     */
    public Way getWay(GeoPoint point){
        //always the first way
        return mOSMResort.getWays().get(0);
    }

    public Way findClosestPath(GeoPoint point){

        // Any finite distance below this bound replaces it. If no node pair is ever measured,
        // closestWay stays null and null is returned.
        double shortestDistance = 999999999;
        Node closestNode = null;
        Way closestWay = null;

        Point tPoint1 = new Point();
        Point tPoint2 = new Point();
        Point pPoint = new Point();

        for(int i = 0; i < mOSMResort.getWays().size(); i++){
        	System.out.println("Way: " + mOSMResort.getWays().get(i).getTagValue("name"));
        	System.out.println("Shortest: " + shortestDistance);
        	// j starts at 1 because each step measures the pair of nodes j-1 and j.
        	for(int j = 1; j <mOSMResort.getWays().get(i).getNodes().size(); j++){
        		//check to see if this is the first node
    			if(closestNode == null){
    				long closestNd = mOSMResort.getWays().get(i).getNodes().get(j);
	    			closestNode = mOSMResort.getNode(closestNd);
    			} else {
    				Node tempNode = mOSMResort.getNode(mOSMResort.getWays().get(i).getNodes().get(j));
    				Node tempNode2 = mOSMResort.getNode(mOSMResort.getWays().get(i).getNodes().get(j - 1));


    				// Scales degrees to integer microdegrees to match GeoPoint's E6 values, with x
    				// as longitude and y as latitude. For example, latitude 45.5 becomes y =
    				// 45500000.
    				tPoint1.y = (int) (tempNode.getLat() * 1E6);
    				tPoint1.x = (int) (tempNode.getLon() * 1E6);
    				tPoint2.y = (int) (tempNode2.getLat() * 1E6);
    				tPoint2.x = (int) (tempNode2.getLon() * 1E6);
    				pPoint.y = point.getLatitudeE6();
    				pPoint.x = point.getLongitudeE6();

    				// The distance is to the infinite line through the two nodes, not to the
    				// segment, so a point beyond a segment's end can still score close to it.
    				double tempDist = distanceFromPointToLine(tPoint1, tPoint2, pPoint);
    				System.out.println("dist: " + tempDist);
    				if(tempDist < shortestDistance){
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
     * Returns the perpendicular distance from point to the line through the two path points, in
     * the inputs' units, as twice the triangle area over the base length. Example: path (0,0) to
     * (4,0) and point (1,3) give a determinant sum of 12, area 6, base 4 and result 3.
     */
    private double distanceFromPointToLine(Point pathPoint1, Point pathPoint2, Point point){
    	//calculate the area of the triangle with the determinant
    	// for points (x1, y1), (x2, y2), (x3, y3)
    	// | x1 y1 1 |    x1 y1    |
    	// A = 1/2 | x2 y2 1 | = 1/2 x2 y2    = 1/2 (x1y2 + x2y3 + x3y1 - x1y3 - x2y1 - x3y2)
    	// | x3 y3 1 |    x3 y3
    	double area = ((double) pathPoint1.x * pathPoint2.y) + ((double) pathPoint2.x * point.y) + ((double) point.x * pathPoint1.y)
    			- ((double) pathPoint1.x * point.y) - ((double) pathPoint2.x * pathPoint1.y) - ((double) point.x * pathPoint2.y);
    	// The casts to double in the sum above keep products of microdegree values, up to about
    	// 3.2e16, from overflowing int.
    	area = .5 * Math.abs(area);
    	//divide the area by the base (the distance through the end points)
    	//base = sqrt (a * a + b * b)
    	//a = ax - bx
    	//b = ay - by
    	double base = Math.pow(pathPoint2.x - pathPoint1.x, 2) + Math.pow(pathPoint2.y - pathPoint1.y, 2);
    	System.out.println("area: " + area + " base: " + base + " a: " + Math.pow(pathPoint2.x - pathPoint1.x, 2) + " b: " + Math.pow(pathPoint2.y - pathPoint1.y, 2));
    	base = Math.sqrt(base);

    	// When both path points coincide, area and base are both 0 and the result is NaN. NaN
    	// never passes the < test in findClosestPath, so such a pair is never chosen.
    	return (2 * area / base);

    }
    /**
     * @param point to search on
     * @return the name of the path closest to the input gps point
     */
    public String findClosestPathName(GeoPoint point){
        // Throws NullPointerException when findClosestPath returns null, for example when no node
        // pair was measured.
        return findClosestPath(point).getTagValue("name");
    }
}
