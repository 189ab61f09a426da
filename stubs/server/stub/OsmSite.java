// Stands in for the OSM XAPI (the OSM_ROOT string, http://xapi.osm.example): /cgi/xapi?way[bbox=
// minLon,minLat,maxLon,maxLat] answers OSM XML with the ways of the data file
// <stub.data>/osm/resorts.osm that have any node inside the box (nodes first, then the ways with
// their nd refs and tags), and every node those ways use.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OsmSite {

	static final File dataFile = new File(StubServer.DATA, "osm/resorts.osm");

	private static final Pattern BBOX = Pattern.compile("way\\[bbox=([^,]+),([^,]+),([^,]+),([^,\\]]+)\\]");

	static void register(HttpServer http) {
		http.createContext("/cgi/xapi", OsmSite::xapi);
	}

	private static void xapi(HttpExchange ex) throws IOException {
		Matcher m = BBOX.matcher(String.valueOf(ex.getRequestURI().getRawQuery()));
		// Only the way[bbox=...] form is answered here; the real XAPI also takes other element
		// types and tag predicates, which this stub turns away with a 400.
		if (!m.matches()) {
			send(ex, 400, "expected way[bbox=minLon,minLat,maxLon,maxLat]");
			return;
		}
		try {
			send(ex, 200, ways(Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)),
					Double.parseDouble(m.group(3)), Double.parseDouble(m.group(4))));
		} catch (NumberFormatException e) {
			send(ex, 400, "bad bbox");
		} catch (Exception e) {
			throw new IOException("bad OSM data", e);
		}
	}

	/** The OSM XML of the ways with a node in the box, and the nodes they use. */
	static String ways(double minLon, double minLat, double maxLon, double maxLat) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dataFile);
		Map<String, Element> nodes = new LinkedHashMap<String, Element>();
		NodeList nl = doc.getElementsByTagName("node");
		for (int i = 0; i < nl.getLength(); i++)
			nodes.put(((Element) nl.item(i)).getAttribute("id"), (Element) nl.item(i));
		Map<String, Element> used = new LinkedHashMap<String, Element>();
		StringBuilder ways = new StringBuilder();
		NodeList wl = doc.getElementsByTagName("way");
		for (int i = 0; i < wl.getLength(); i++) {
			Element way = (Element) wl.item(i);
			NodeList nds = way.getElementsByTagName("nd");
			boolean in = false;
			for (int j = 0; j < nds.getLength(); j++) {
				Element n = nodes.get(((Element) nds.item(j)).getAttribute("ref"));
				double lat = Double.parseDouble(n.getAttribute("lat")), lon = Double.parseDouble(n.getAttribute("lon"));
				in |= lat >= minLat && lat <= maxLat && lon >= minLon && lon <= maxLon;
			}
			if (!in)
				continue;
			// Ways are written with their id alone, and nodes with id, lat and lon only, without
			// the version, user and timestamp attributes that OSM XML from the real service
			// carries.
			ways.append(" <way id=\"").append(way.getAttribute("id")).append("\">\n");
			for (int j = 0; j < nds.getLength(); j++) {
				String ref = ((Element) nds.item(j)).getAttribute("ref");
				used.put(ref, nodes.get(ref));
				ways.append("  <nd ref=\"").append(ref).append("\"/>\n");
			}
			NodeList tags = way.getElementsByTagName("tag");
			for (int j = 0; j < tags.getLength(); j++) {
				Element t = (Element) tags.item(j);
				ways.append("  <tag k=\"").append(esc(t.getAttribute("k"))).append("\" v=\"").append(esc(t.getAttribute("v"))).append("\"/>\n");
			}
			ways.append(" </way>\n");
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<osm version=\"0.6\" generator=\"stub\">\n");
		for (Element n : used.values())
			xml.append(" <node id=\"").append(n.getAttribute("id")).append("\" lat=\"").append(n.getAttribute("lat"))
					.append("\" lon=\"").append(n.getAttribute("lon")).append("\"/>\n");
		return xml.append(ways).append("</osm>\n").toString();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	private static void send(HttpExchange ex, int code, String text) throws IOException {
		StubServer.send(ex, code, code == 200 ? "text/xml; charset=utf-8" : "text/plain", text.getBytes(StandardCharsets.UTF_8));
	}
}
