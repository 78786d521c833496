/*
 * Keeps named rectangles, each stored as an int array of width, height, x and y, and converts them
 * to and from JSON. All three setters validate their input and write into one shared map. Numbered
 * video slots are keyed by their index text, and the two fixed slots by screenshare and content;
 * the getters read the map back. parse sends each JSON entry through the matching setter, so JSON
 * input gets the same checks, and toJSON writes the map out in the same shape.
 */
package com.adventnet.wms.common.zvp;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * {
   "1": {
           "x": 0,
           "y": 0,
           "width": 960,
           "height": 540
           },
   "2": {
           "x": 480,
           "y": 0,
           "width": 480,
           "height": 540
           },
   "3": {
           "x": 640,
           "y": 0,
           "width": 320,
           "height": 360
           },
 "screenshare": {
           "x": 0,
           "y": 0,
           "width": 960,
           "height": 540
           },
 "content": {
     "x": 0,
     "y": 0,
     "width": 960,
     "height": 540
 }

   }
 */

public class Layout
{
    /**
     * These are the map keys for the two fixed slots. parse sends entries with exactly these names
     * to the fixed-slot setters instead of treating them as video indexes.
     */
    static final String SCREENSHARE_INDEX = "screenshare";
    static final String CONTENT_INDEX = "content";

    private static final String WIDTH = "width";
    private static final String HEIGHT = "height";
    private static final String X = "x";
    private static final String Y = "y";



    /**
     * Every setter and getter shares this map. Each value is a four-element array ordered width,
     * height, x, y, which differs from the x-first field order of the JSON form. Setting a key
     * again replaces its previous rectangle.
     */
    Map<String, int[]> participantDetails = new HashMap<>();

    /**
     * Width and height must be positive, and x and y must not be negative. The first failing check
     * throws and nothing is stored. For example, ("2", 480, 540, 480, 0) stores {480, 540, 480, 0}
     * under "2".
     */
    public void setVideoContainerOptions(String videoindex ,int width, int height, int x,int y) throws ZVPException {
        if (width <= 0)
            throw new ZVPException("Invalid width");
        if (height <= 0)
            throw new ZVPException("Invalid height");
        if (x < 0)
            throw new ZVPException("Invalid x");
        if (y < 0)
            throw new ZVPException("Invalid y");

        int[] participant = new int[4];
        participant[0] = width;
        participant[1] = height;
        participant[2] = x;
        participant[3] = y;

        participantDetails.put(videoindex, participant);
    }

    public void setScreenShareContainerOptions(int width, int height, int x,int y) throws ZVPException {
        if (width <= 0)
            throw new ZVPException("Invalid width");
        if (height <= 0)
            throw new ZVPException("Invalid height");
        if (x < 0)
            throw new ZVPException("Invalid x");
        if (y < 0)
            throw new ZVPException("Invalid y");

        int[] participant = new int[4];
        participant[0] = width;
        participant[1] = height;
        participant[2] = x;
        participant[3] = y;

        participantDetails.put(SCREENSHARE_INDEX, participant);
    }
    public void setContentContainerOptions(int width, int height, int x,int y) throws ZVPException {
        if (width <= 0) {
            throw new ZVPException("Invalid width");
        }
        if (height <= 0) {
            throw new ZVPException("Invalid height");
        }
        if (x < 0) {
            throw new ZVPException("Invalid x");
        }
        if (y < 0) {
            throw new ZVPException("Invalid y");
        }
        int[] participant = new int[4];
        participant[0] = width;
        participant[1] = height;
        participant[2] = x;
        participant[3] = y;

        participantDetails.put(CONTENT_INDEX, participant);
    }

    /**
     * The number is turned into its decimal text, so 3 looks up key "3". Returns null if that slot
     * was never set. Otherwise it returns the stored array itself, so writing to it changes the
     * layout.
     */
    public int[] getVideoContainerOptions(int videoindex) {
        return participantDetails.get(videoindex+"");
    }
    public int[] getScreenShareContainerOptions() {
        return participantDetails.get(SCREENSHARE_INDEX);
    }
    public int[] getContentContainerOptions() {
        return participantDetails.get(CONTENT_INDEX);
    }

    /**
     * Entries come out in HashMap iteration order, not in insertion order or slot number.
     */
    JSONObject toJSON(){
        JSONObject participantCountJson = new JSONObject();
        for(String participantIndex : participantDetails.keySet()){
            JSONObject participantDetailsJson = new JSONObject();
            int[] participantIndexOptions = participantDetails.get(participantIndex);
            participantDetailsJson.put(WIDTH,participantIndexOptions[0]);
            participantDetailsJson.put(HEIGHT,participantIndexOptions[1]);
            participantDetailsJson.put(X, participantIndexOptions[2]);
            participantDetailsJson.put(Y, participantIndexOptions[3]);

            participantCountJson.put(participantIndex+"", participantDetailsJson);
        }

        return participantCountJson;
    }

    /**
     * A missing or non-integer field makes getInt throw org.json's unchecked JSONException.
     * Out-of-range values raise ZVPException from the setter. In both cases no partial layout is
     * returned.
     */
    static Layout parse(JSONObject layoutJson) throws ZVPException {
        Layout layout = new Layout();
        for(String participantIndex : layoutJson.keySet())
        {
            JSONObject participantDetailsJson = layoutJson.getJSONObject(participantIndex);
            int w = participantDetailsJson.getInt(WIDTH);
            int h = participantDetailsJson.getInt(HEIGHT);
            int x = participantDetailsJson.getInt(X);
            int y = participantDetailsJson.getInt(Y);
            if(participantIndex.equals(SCREENSHARE_INDEX))
                layout.setScreenShareContainerOptions(w,h,x,y);
            else if(participantIndex.equals(CONTENT_INDEX))
                layout.setContentContainerOptions(w,h,x,y);
            else
                layout.setVideoContainerOptions(participantIndex, w,h,x,y);
        }
        return layout;
    }
}
