/*
 * Collects conference video layout settings through chained setters, each returning the same
 * builder, and passes them all to a ConferenceLayoutInfo in build(). Global values (output size,
 * name tag font and padding, mute icon sizes, image paths, font family) sit in plain fields.
 * Per-mode values sit in maps keyed by the mode's toString() name: output size, background image,
 * and one layout per participant count. Setters can be called in any order and repeated, and the
 * last call for a given key wins. Anything never set reaches build() as 0, null or an empty map.
 */
package com.adventnet.wms.common.zvp;

import java.util.HashMap;
import java.util.Map;

public class ConferenceLayoutInfoBuilder {

    private int outputwidth;
    private int outputheight;
    private int nametagfontsize;
    private int nametagpaddingsize;
    private int videomuteiconwidth;
    private int videomuteiconheight;
    private int audiomuteiconwidth;
    private int audiomuteiconheight;
    private String backgroundimg = null;
    private String ssloadingimg = null;
    private String audiomuteimg = null;
    private String videomuteimg = null;
    private String defaultprofileimg = null;
    private String font_family = null;

    /**
     * Holds a background image path per mode name, separate from the single backgroundimg field
     * set by the one-argument setter; build() passes both.
     */
    private Map<String, String> backGroundImageMap = new HashMap<>();

    /**
     * The outer key is the mode name and the inner key is the participant count as a decimal
     * string, e.g. {"SPOTLIGHT": {"2": layout}}.
     */
    private Map<String, Map<String, Layout>> layoutsMap = new HashMap<>();
    /**
     * The outer key is the mode name; each inner map holds at most the WIDTH and HEIGHT keys,
     * which the mode-aware size setters fill separately.
     */
    private Map<String, Map<String, Integer>> videoResolutionMap = new HashMap<>();

    private static final String WIDTH = "width";
    private static final String HEIGHT = "height";

    public ConferenceLayoutInfoBuilder setOutputWidth(int outputwidth){
        this.outputwidth = outputwidth;
        return this;
    }
    public ConferenceLayoutInfoBuilder setOutputHeight(int outputheight){
        this.outputheight = outputheight;
        return this;
    }

    /**
     * Fetches or creates the mode's inner map and sets only its width, so an earlier height for
     * that mode survives: setOutputWidth(DEFAULT, 1280) then setOutputHeight(DEFAULT, 720) gives
     * {"DEFAULT": {"width": 1280, "height": 720}}. A null mode throws NullPointerException at
     * toString().
     */
    public ConferenceLayoutInfoBuilder setOutputWidth(ZVPConferenceMode mode, int outputwidth){
        Map<String, Integer> modeResolutionMap;

        if(videoResolutionMap.containsKey(mode.toString())){
            modeResolutionMap = videoResolutionMap.get(mode.toString());
        } else {
            modeResolutionMap = new HashMap();
        }

        modeResolutionMap.put(WIDTH, outputwidth);

        videoResolutionMap.put(mode.toString(), modeResolutionMap);

        return this;
    }
    /**
     * Mirrors the mode-aware width setter: it touches only the HEIGHT entry of that mode and
     * leaves the plain outputheight field unchanged.
     */
    public ConferenceLayoutInfoBuilder setOutputHeight(ZVPConferenceMode mode, int outputheight){
        Map<String, Integer> modeResolutionMap;

        if(videoResolutionMap.containsKey(mode.toString())){
            modeResolutionMap = videoResolutionMap.get(mode.toString());
        } else {
            modeResolutionMap = new HashMap();
        }

        modeResolutionMap.put(HEIGHT, outputheight);

        videoResolutionMap.put(mode.toString(), modeResolutionMap);

        return this;
    }

    public ConferenceLayoutInfoBuilder setNameTagFontSize(int nametagfontsize){
        this.nametagfontsize = nametagfontsize;
        return this;
    }
    public ConferenceLayoutInfoBuilder setNameTagPaddingSize(int nametagpaddingsize){
        this.nametagpaddingsize = nametagpaddingsize;
        return this;
    }
    public ConferenceLayoutInfoBuilder setVideoMuteIconSize(int videomuteiconwidth, int videomuteiconheight){
        this.videomuteiconwidth = videomuteiconwidth;
        this.videomuteiconheight = videomuteiconheight;
        return this;
    }
    public ConferenceLayoutInfoBuilder setAudioMuteIconSize(int audiomuteiconwidth, int audiomuteiconheight){
        this.audiomuteiconwidth = audiomuteiconwidth;
        this.audiomuteiconheight = audiomuteiconheight;
        return this;
    }
    public ConferenceLayoutInfoBuilder setBackGroundImagePath(ZVPConferenceMode mode, String backGroundImagePath){
        backGroundImageMap.put(mode.toString(), backGroundImagePath);

        return this;
    }
    public ConferenceLayoutInfoBuilder setBackGroundImagePath(String backgroundimg){
        this.backgroundimg = backgroundimg;
        return this;
    }
    public ConferenceLayoutInfoBuilder setScreenShareLoadingImage(String ssloadingimg){
        this.ssloadingimg = ssloadingimg;
        return this;
    }
    public ConferenceLayoutInfoBuilder setDefaultProfileImage(String defaultprofileimg){
        this.defaultprofileimg = defaultprofileimg;
        return this;
    }
    /**
     * Registers a layout for one mode and participant count, e.g. count 4 is stored under the key
     * "4". Calling again with the same mode and count replaces the earlier layout, while other
     * counts for that mode are kept.
     */
    public ConferenceLayoutInfoBuilder setLayout(ZVPConferenceMode mode, int participantcount, Layout zvplayout){
        Map<String, Layout> mp = null;
        if(layoutsMap.containsKey(mode.toString()))
            mp = layoutsMap.get(mode.toString());
        else
            mp = new HashMap<>();

        mp.put(participantcount + "", zvplayout);

        layoutsMap.put(mode.toString(), mp);
        return this;
    }

    public ConferenceLayoutInfoBuilder setAudioMuteIconFile(String audiomuteimg) {
        this.audiomuteimg = audiomuteimg;
        return this;
    }

    public ConferenceLayoutInfoBuilder setVideoMuteIconFile(String videomuteimg) {
        this.videomuteimg = videomuteimg;
        return this;
    }

    public ConferenceLayoutInfoBuilder setFontFamily(String font_family) {
        this.font_family = font_family;
        return this;
    }

    /**
     * Passes the builder's own map objects rather than copies; int fields never set arrive as 0
     * and string fields as null.
     */
    public ConferenceLayoutInfo build()
    {
        return new ConferenceLayoutInfo(outputwidth,
                outputheight,
                nametagfontsize,
                nametagpaddingsize,
                videomuteiconwidth,
                videomuteiconheight,
                audiomuteiconwidth,
                audiomuteiconheight,
                layoutsMap,
                backGroundImageMap,
                backgroundimg,
                ssloadingimg,
                defaultprofileimg,
                audiomuteimg,
                videomuteimg,
                font_family,
                videoResolutionMap);
    }
}
