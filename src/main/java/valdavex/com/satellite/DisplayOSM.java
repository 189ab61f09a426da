/*
 * Turns the ways of a parsed OpenStreetMap resort into colored SkiPathOverlay lines. The
 * constructor picks the palette once from the Symbols preference. display then classifies each way
 * by its tags, sets a color and path type, and converts its node references to integer microdegree
 * points. It returns only the ways chosen for display.
 */
package valdavex.com.satellite;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class DisplayOSM {
	
	private MapView mapView;
	private List<Overlay> mapOverlays;
	private OSMResort mOSMResort;
	private Context c;
	//  Colors //
	private int colorFreeride;
	private int colorAdvanced;
	private int colorExpert;
	private int colorIntermediate;
	private int colorNovice;
	private int colorEasy;
	private int colorChair;
	 
	public DisplayOSM(OSMResort OSMResort, Context mc){
		mOSMResort = OSMResort;
		c = mc;
		setColors();
	}

	/**
	 * A way whose nodes cannot be resolved still gets an overlay: each failing point is logged and
	 * skipped, so a way with no resolvable nodes yields an overlay with no points.
	 */
	public ArrayList<SkiPathOverlay> display(){
		//construct ski path overlays
		ArrayList<Way> w_list = mOSMResort.getWays();
		ArrayList<SkiPathOverlay> pathOverlays = new ArrayList<SkiPathOverlay>();
		
		int i;
		Boolean showWay = false;
		
		int waysDisplayed = 0;
		for (int j = 0; j < w_list.size(); j++){
			showWay = true;
			System.out.println("Display Way (" +  j + " of " + w_list.size() + ")" + w_list.get(j).getTagValue("name"));
			
			showWay = false;
			SkiPathOverlay pathOverlay = new SkiPathOverlay(Color.BLUE, c, w_list.get(j).getTagValue("name"));
			String difficulty = w_list.get(j).getTagValue("piste:difficulty");
			String natural = w_list.get(j).getTagValue("natural");
			String pisteType = w_list.get(j).getTagValue("piste:type");
			
			//showWay == true means the way is displayed
			if (w_list.get(j).getTagValue("aerialway") != null){
				//lift
				pathOverlay.setColor(colorChair);
				// Path type CHAIR_LIFT marks a lift and PISTE a piste. Difficulty is set only for
				// EXPERT and FREERIDE.
				pathOverlay.setPathType(SkiPathOverlay.CHAIR_LIFT);  //lift
				showWay = true;
			}
			else if (difficulty != null && difficulty.compareToIgnoreCase("advanced") == 0){
				//advanced
				pathOverlay.setPathType(SkiPathOverlay.PISTE);
				pathOverlay.setColor(colorAdvanced);
				showWay = true;
			}
			else if (difficulty != null && w_list.get(j).getTagValue("piste:difficulty").compareToIgnoreCase("expert") == 0){
				//expert
				pathOverlay.setColor(colorExpert);
				pathOverlay.setPathType(SkiPathOverlay.PISTE);
				pathOverlay.setDifficulty(SkiPathOverlay.EXPERT);
				showWay = true;
			}
			else if (difficulty != null && w_list.get(j).getTagValue("piste:difficulty").compareToIgnoreCase("freeride") == 0){
				//freeride
				pathOverlay.setColor(colorFreeride);
				pathOverlay.setPathType(SkiPathOverlay.PISTE);
				pathOverlay.setDifficulty(SkiPathOverlay.FREERIDE);
				showWay = true;
			}
			else if (difficulty != null && w_list.get(j).getTagValue("piste:difficulty").compareToIgnoreCase("intermediate") == 0){
				//intermediate
				pathOverlay.setColor(colorIntermediate);
				pathOverlay.setPathType(SkiPathOverlay.PISTE);
				showWay = true;
			}
			else if (difficulty != null && w_list.get(j).getTagValue("piste:difficulty").compareToIgnoreCase("easy") == 0){
				//easy
				pathOverlay.setColor(colorEasy);
				pathOverlay.setPathType(SkiPathOverlay.PISTE);
			showWay = true;
			}
			else if (difficulty != null && w_list.get(j).getTagValue("piste:difficulty").compareToIgnoreCase("novice") == 0){
				//novice
				pathOverlay.setColor(colorNovice);
				pathOverlay.setPathType(SkiPathOverlay.PISTE);
				showWay = true;
			}
			else if (w_list.get(j).getTagValue("waterway") != null){
				showWay=false;
			}
			else if (natural != null && natural.compareToIgnoreCase("water") == 0){
				showWay = false;
				pathOverlay.setColor(Color.CYAN);
			}
			else if (pisteType != null && pisteType.compareToIgnoreCase("downhill") == 0){
				// The path type is not set here, so a downhill piste without a recognized
				// difficulty keeps whatever SkiPathOverlay starts with.
				pathOverlay.setColor(Color.LTGRAY);
				showWay = true;
				}
			else{
				showWay=false;
				pathOverlay.setColor(Color.MAGENTA);
			}
					
			if (showWay){
					
						ArrayList<Long> nd = w_list.get(j).getNodes();
						
						waysDisplayed++;
						
						for (i=0; i< nd.size(); i++){
							try{
							// Coordinates are scaled to integer microdegrees, so 46.5 becomes
							// 46500000; each getNode call searches the whole node list, and a null
							// result throws and is caught below.
							pathOverlay.addPoint((int) (mOSMResort.getNode(nd.get(i)).getLat() * 1E6), (int) (mOSMResort.getNode(nd.get(i)).getLon() * 1E6));
						}
						catch (Exception e){
							e.printStackTrace();
							}
					
					
				}
				// Only ways marked for display reach the returned list.
				pathOverlays.add(pathOverlay);
			}
		}
		
		return pathOverlays;
	}

	/**
	 * The US palette is set first. The Europe choice overrides six of the seven colors and leaves
	 * freeride at its US value; any other stored value, or none, keeps the US palette.
	 */
	private void setColors(){
		colorNovice = Color.parseColor("#339933");
		colorEasy = Color.parseColor("#339933");
		colorIntermediate = Color.parseColor("#006699");
		colorAdvanced = Color.BLACK;
		colorExpert = Color.BLACK;
		colorFreeride = Color.parseColor("#F5B800");
		colorChair = Color.RED;
		
		//override for European symbols
		SharedPreferences prefs = PreferenceManager.
		getDefaultSharedPreferences(c);
		String measure = prefs.getString("Symbols", "United States");  //possibles: United States / Europe
		if (measure.equals("Europe")){
			colorNovice = Color.parseColor("#339933");
			colorEasy = Color.parseColor("#006699");
			colorIntermediate = Color.RED;
			colorAdvanced = Color.BLACK;
			colorExpert = Color.argb(255, 255, 165, 0);
			colorChair = Color.LTGRAY;
		}
	}
}
