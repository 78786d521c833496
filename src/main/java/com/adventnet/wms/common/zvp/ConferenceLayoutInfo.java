package com.adventnet.wms.common.zvp;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds information on conference layouts.
 *
 */
public class ConferenceLayoutInfo 
{
	private int outputwidth;
	private int outputheight;
	
	// Name Tag
	private int nametagfontsize;
	private int nametagpaddingsize;

	// Mute Icons
	private int videomuteiconwidth;
	private int videomuteiconheight;

	private int audiomuteiconwidth;
	private int audiomuteiconheight;	

	// Images
	private String backgroundimg = null;
	private String ssloadingimg = null;
	private String defaultprofileimg = null;
	private String audiomuteimg = null;
	private String videomuteimg = null;
	private String font_family = null;
	
	// LayoutFolderPath
	private String layoutFolderPath = null; 

	// Layouts
	private static final String LAYOUTS = "layouts";

	// Resources
	private static final String RESOURCES = "resources";
	
	// Video Resolution
	private static final String VIDEO_RESOLUTION = "VideoResolution";	
		
	// Text
	private static final String TEXT = "Text";
	private static final String NAME_TAG = "NameTag";
	private static final String FONT_SIZE = "font_size";
	private static final String PADDING_SIZE = "padding_size";
	
	// Icons
	private static final String ICONS = "Icons";
	private static final String VIDEO_MUTE = "videomute";
	private static final String AUDIO_MUTE = "audiomute";
	private static final String WIDTH = "width";
	private static final String HEIGHT = "height";
	
	// Images
	private static final String IMAGES = "Images";
	private static final String BACKGROUND_IMAGE = "background-image";
	private static final String SS_LOADING_IMAGE = "ss-loading-image";
	private static final String DEFAULT_PROFILE_IMAGE = "default-profile-image";
	private static final String ICONFILE = "iconfile";
	
	// Text Font
	private static final String FONT_FAMILY = "font_family";
	
	// Layout
	private Map<String, Map<String, Layout>> layoutsMap = new HashMap<String, Map<String, Layout>>();
	
	//Background Image
	private Map<String, String> backGroundImageMap = new HashMap<String,String>();
	
	//Custom Resolution
	private Map<String, Map<String, Integer>> videoResolutionMap = new HashMap<String,Map<String, Integer>>();

	/**
	 * Constructor.
	 * 
	 * @param outputwidth Output Width.
	 * @param outputheight Output Height.
	 * @param nametagfontsize Name Tag Font Size.
	 * @param nametagpaddingsize Name Tag Padding Size.
	 * @param videomuteiconwidth Video Mute Icon Width.
	 * @param videomuteiconheight Video Mute Icon Height.
	 * @param audiomuteiconwidth Audio Mute Icon Width.
	 * @param audiomuteiconheight Audio Mute Icon Height.
	 */
	ConferenceLayoutInfo(int outputwidth, int outputheight, int nametagfontsize, int nametagpaddingsize,
			int videomuteiconwidth, int videomuteiconheight, int audiomuteiconwidth, int audiomuteiconheight,Map<String, Map<String, Layout>> layoutsMap,Map<String,String> backGroundImageMap, String backgroundimg, String ssloadingimg, String defaultprofileimg, String audiomuteimg, String videomuteimg, String font_family, Map<String, Map<String, Integer>> videoResolutionMap) 
    {
		this.outputwidth = outputwidth;
		this.outputheight = outputheight;
		this.nametagfontsize = nametagfontsize;
		this.nametagpaddingsize = nametagpaddingsize;
		this.videomuteiconwidth = videomuteiconwidth;
		this.videomuteiconheight = videomuteiconheight;
		this.audiomuteiconwidth = audiomuteiconwidth;
		this.audiomuteiconheight = audiomuteiconheight;
		// The maps are stored as given, not copied, so later changes by the caller show through
		// this object.
		this.layoutsMap = layoutsMap;
		this.backGroundImageMap = backGroundImageMap;
		this.backgroundimg = backgroundimg;
		this.ssloadingimg = ssloadingimg;
		this.defaultprofileimg = defaultprofileimg;
		this.audiomuteimg = audiomuteimg;
		this.videomuteimg = videomuteimg;
		this.font_family = font_family;
		this.videoResolutionMap = videoResolutionMap;
	}

	/*
    *Returns the output width of conference
    */
	public int getOutputWidth()
	{
		return outputwidth;
	}

	/*
	*Returns the output height of conference
	*/
	public int getOutputHeight()
	{
		return outputheight;
	}

	/*
	 * Returns the output width supposed to be used based on current mode.
	 */
	public int getOutputWidth(ZVPConferenceMode mode)
	{
		// The per-mode value wins only for the dimension it defines; the other dimension still
		// falls back to the top-level size. Example: base 1280x720 with a mode entry of only
		// {width:1920} gives 1920 here and 720 from getOutputHeight(mode).
		if(videoResolutionMap.containsKey(mode.toString()) && videoResolutionMap.get(mode.toString()).containsKey(WIDTH))
		{
			Map<String, Integer> modeResolutionMap = videoResolutionMap.get(mode.toString());
			return modeResolutionMap.get(WIDTH);
		}
		return outputwidth;
	}

	/*
	 * Returns the output height supposed to be used based on current mode.
	 */
	public int getOutputHeight(ZVPConferenceMode mode)
	{
		// Same fallback as the width: a mode entry that lacks a height yields the top-level
		// outputheight.
		if(videoResolutionMap.containsKey(mode.toString()) && videoResolutionMap.get(mode.toString()).containsKey(HEIGHT))
		{
			Map<String, Integer> modeResolutionMap = videoResolutionMap.get(mode.toString());
			return modeResolutionMap.get(HEIGHT);
		}
		return outputheight;
	}
	/*
	*Returns the Name Tag Font size
	*/
	public int getNameTagFontSize()
	{
		return nametagfontsize;
	}

	/*
	*Returns the Name Tag Padding Size
	*/
	public int getNameTagPaddingSize()
	{
		return nametagpaddingsize;
	}

	/*
	*Returns the Video Mute Icon Width
	*/
	public int getVideoMuteIconWidth()
	{
		return videomuteiconwidth;
	}

	/*
	*Returns the Video Mute Icon Height
	*/
	public int getVideoMuteIconHeight()
	{
		return videomuteiconheight;
	}

	/*
	*Returns the Audio Mute Icon Width
	*/
	public int getAudioMuteIconWidth()
	{
		return audiomuteiconwidth;
	}

	/*
	*Returns the Audio Mute Icon Height
	*/
	public int getAudioMuteIconHeight()
	{
		return audiomuteiconheight;
	}

	/*
	 * Returns the layout for the corresponding participantcount.
	 * @param mode ConferenceMode.
	 * @param participantcount Total number of participants.
	 */
	public Layout getLayout(ZVPConferenceMode mode, int participantcount) 
	{
		// Throws NullPointerException when no layouts exist for the mode.
		Map<String, Layout> participantCountMap = layoutsMap.get(mode.toString());
		// Counts are keyed as decimal strings, so 3 looks up "3". Returns null when no layout is
		// defined for that exact count.
		return participantCountMap.get(""+participantcount);
	}

	/*
	 * Returns the Background Image Path specific for conference mode, if defined.
	 *@param mode Conference Mode
	 */
	public String getBackGroundImagePath(ZVPConferenceMode mode) {
		return backGroundImageMap.get(mode.toString());
	}
	/*
	* Returns the Mode specific Background Images defined through resource
	*/
	public Map<String, String> getBackGroundImageMap() {
		// This is the internal map itself, so changes made through it alter this object and what
		// toJSONString writes.
		return backGroundImageMap;
	}
	/*
	 * Returns the Background Image Path for conference.
	 */
	public String getBackGroundImagePath()
	{
		return backgroundimg;
	}

	/*
	 * Returns the ScreenShare Loading Image.
	 */
	public String getScreenShareLoadingImage()
	{
		return ssloadingimg;
	}

	/*
	 * Returns the Default Profile Image.
	 */
	public String getDefaultProfileImage()
	{
		return defaultprofileimg;
	}

	/*
	 * Returns the AudioMute Icon file Path.
	 */
	public String getAudioMuteIconFile()
	{
		return audiomuteimg;
	}

	/*
	 * Returns the VideoMute Icon file Path.
	 */
	public String getVideoMuteIconFile()
	{
		return videomuteimg;
	}

	/*
	 * Returns the font family.
	 */
	public String getFontFamily()
	{
		return font_family;
	}
	
	/*
	 * Sets the layout folder path.
	 * @param layoutFolderPath Path of the layout folder.
	 */
	public void setLayoutFolderPath(String layoutFolderPath) {
		this.layoutFolderPath = layoutFolderPath;
	}
	
	/*
	 * Returns the layout folder path.
	 */
	public String getLayoutFolderPath() {
		// The path is not written by toJSONString, so an object made by parse has a null path
		// until it is set.
		return layoutFolderPath;
	}

	/**
	 * Constructs JSON of Conference Layout Info object.
	 * 
	 * @return JSON String.
	 */
	public String toJSONString() throws ZVPException
	{
		try 
		{
			JSONObject mainJson = new JSONObject();

			// Resources
			JSONObject resourceJson = new JSONObject();

			// Video Resolution
			JSONObject videoResolutionJson = new JSONObject();	
			videoResolutionJson.put(WIDTH,outputwidth);
			videoResolutionJson.put(HEIGHT, outputheight);
			resourceJson.put(VIDEO_RESOLUTION, videoResolutionJson);
			
			// Text
			JSONObject textJson = new JSONObject();
			JSONObject nameTagJson = new JSONObject();

			nameTagJson.put(FONT_SIZE, nametagfontsize);
			nameTagJson.put(PADDING_SIZE, nametagpaddingsize);
			if(font_family != null) {
				nameTagJson.put(FONT_FAMILY, font_family);
			}
			textJson.put(NAME_TAG, nameTagJson);
			resourceJson.put(TEXT, textJson);

			// Icons
			JSONObject iconsJson = new JSONObject();
			JSONObject videoMuteJson = new JSONObject();

			videoMuteJson.put(WIDTH, videomuteiconwidth);
			videoMuteJson.put(HEIGHT, videomuteiconheight);
			if(videomuteimg != null) {
				videoMuteJson.put(ICONFILE, videomuteimg);
			}
			iconsJson.put(VIDEO_MUTE, videoMuteJson);

			JSONObject audioMuteJson = new JSONObject();	

			audioMuteJson.put(WIDTH, audiomuteiconwidth);
			audioMuteJson.put(HEIGHT, audiomuteiconheight);
			if(audiomuteimg != null) {
				audioMuteJson.put(ICONFILE, audiomuteimg);
			}
			iconsJson.put(AUDIO_MUTE, audioMuteJson);

			resourceJson.put(ICONS, iconsJson);
			
			//--------------Images-----------------//
			
			JSONObject imageJson = new JSONObject();
			
			if(backgroundimg != null) {
				imageJson.put(BACKGROUND_IMAGE, backgroundimg);
			}
			if(ssloadingimg != null) {
				imageJson.put(SS_LOADING_IMAGE, ssloadingimg);
			}
			if(defaultprofileimg != null) {
				imageJson.put(DEFAULT_PROFILE_IMAGE, defaultprofileimg);
			}
			
			// The Images block is written only when at least one image is set. parse treats the
			// block as optional.
			if(!imageJson.isEmpty())
			{
				resourceJson.put(IMAGES, imageJson);
			}
			//-------------------------------------//
			
			mainJson.put(RESOURCES, resourceJson);

			// Layouts		
			JSONObject layoutsJson = new JSONObject();
			
			// Mode keys are written from toString() and read back through
			// ZVPConferenceMode.valueOf, so both must give the same spelling for a round trip.
			for(String mode:layoutsMap.keySet())
			{
				Map<String, Layout> participantCountMap = layoutsMap.get(mode);
				JSONObject modeJson = new JSONObject();
				
				// The per-mode background image and resolution are emitted only for modes that
				// have layouts. An entry for a mode without layouts is lost when the JSON is read
				// back.
				if(backGroundImageMap.containsKey(mode))
				{
					JSONObject imagesJson = new JSONObject();
					imagesJson.put(BACKGROUND_IMAGE,backGroundImageMap.get(mode));
					modeJson.put(IMAGES, imagesJson);
				}
				
				if(videoResolutionMap.containsKey(mode))
				{
					Map<String, Integer> modeResolutionMap = videoResolutionMap.get(mode);
					JSONObject modeResolutionJson = new JSONObject();
					if(modeResolutionMap.containsKey(WIDTH))
					{
						modeResolutionJson.put(WIDTH, modeResolutionMap.get(WIDTH));
					}
					if(modeResolutionMap.containsKey(HEIGHT))
					{
						modeResolutionJson.put(HEIGHT, modeResolutionMap.get(HEIGHT));
					}
					// This object may hold only width or only height, matching the per-dimension
					// fallback in the getters.
					modeJson.put(VIDEO_RESOLUTION, modeResolutionJson);
				}
				for(String participantCount : participantCountMap.keySet()) {
					Layout zvplayout = participantCountMap.get(participantCount);
					JSONObject layoutJson = zvplayout.toJSON();
					// Participant-count keys share this object with the "Images" and
					// "VideoResolution" keys. parse tells them apart by name only, so a count key
					// must never equal either name.
					modeJson.put(participantCount, layoutJson);
				}
				layoutsJson.put(mode, modeJson);
			}
			mainJson.put(LAYOUTS, layoutsJson);

			return mainJson.toString();
		}
		catch (Exception e) 
		{
			// Every failure, including JSON errors, is rethrown as ZVPException with the original
			// as cause.
			throw new ZVPException(e);
		}
	}

	/**
	 * Parses the {@link String} Representation of {@link ConferenceLayoutInfo} and returns the {@link ConferenceLayoutInfo} object.
	 * 
	 * @param conferenceLayoutInfoStr  ConferenceLayoutInfo JSON String.
	 * @return  ConferenceLayoutInfo Object.
	 */
	public static ConferenceLayoutInfo parse(String conferenceLayoutInfoStr) throws ZVPException
	{
		try
		{
			JSONObject mainJson = new JSONObject(conferenceLayoutInfoStr);

			// The resources object, VideoResolution, Text/NameTag, and both mute-icon objects are
			// required. A missing one throws, and the throw surfaces as ZVPException.
			JSONObject resourcesJson = mainJson.getJSONObject(RESOURCES);

			// VideoResolution
			JSONObject videoResolutionJson = resourcesJson.getJSONObject(VIDEO_RESOLUTION);
		
			// Text
			JSONObject textJson = resourcesJson.getJSONObject(TEXT);
			JSONObject nameTagJson = textJson.getJSONObject(NAME_TAG);

			// Icons
			JSONObject iconsJson = resourcesJson.getJSONObject(ICONS);
			JSONObject videoMuteJson = iconsJson.getJSONObject(VIDEO_MUTE);
			JSONObject audioMuteJson = iconsJson.getJSONObject(AUDIO_MUTE);
			
			//Images
			JSONObject imageJson = null;
			if(resourcesJson.has(IMAGES))
			{
				imageJson = resourcesJson.getJSONObject(IMAGES);
			}
			
			// The top-level size is set first. Per-mode sizes found in the layouts loop are stored
			// separately and do not replace it.
			ConferenceLayoutInfoBuilder conferenceLayoutInfoBuilder = new ConferenceLayoutInfoBuilder()
					.setOutputWidth(videoResolutionJson.getInt(WIDTH))
					.setOutputHeight(videoResolutionJson.getInt(HEIGHT))
					.setNameTagFontSize(nameTagJson.getInt(FONT_SIZE))
					.setNameTagPaddingSize(nameTagJson.getInt(PADDING_SIZE))
					.setVideoMuteIconSize(videoMuteJson.getInt(WIDTH), videoMuteJson.getInt(HEIGHT))
					.setAudioMuteIconSize(audioMuteJson.getInt(WIDTH), audioMuteJson.getInt(HEIGHT));
			// Optional strings are set only when present, so absent keys leave the builder's
			// defaults. toJSONString omits nulls the same way.
			if(nameTagJson.has(FONT_FAMILY))
			{
				conferenceLayoutInfoBuilder.setFontFamily(nameTagJson.getString(FONT_FAMILY));
			}
			if(videoMuteJson.has(ICONFILE))
			{
				conferenceLayoutInfoBuilder.setVideoMuteIconFile(videoMuteJson.getString(ICONFILE));
			}
			if(audioMuteJson.has(ICONFILE))
			{
				conferenceLayoutInfoBuilder.setAudioMuteIconFile(audioMuteJson.getString(ICONFILE));
			}
			
			//--------------------Image------------------//
			if(imageJson != null)
			{
				if(imageJson.has(BACKGROUND_IMAGE))
				{
					conferenceLayoutInfoBuilder.setBackGroundImagePath(imageJson.getString(BACKGROUND_IMAGE));
				}
				if(imageJson.has(SS_LOADING_IMAGE))
				{
					conferenceLayoutInfoBuilder.setScreenShareLoadingImage(imageJson.getString(SS_LOADING_IMAGE));
				}
				if(imageJson.has(DEFAULT_PROFILE_IMAGE))
				{
					conferenceLayoutInfoBuilder.setDefaultProfileImage(imageJson.getString(DEFAULT_PROFILE_IMAGE));
				}
			}
			//-------------------------------------------//

			// Layouts
			JSONObject layoutsJson = mainJson.getJSONObject(LAYOUTS);

			for(String mode : layoutsJson.keySet()) 
			{
				JSONObject modeJson = layoutsJson.getJSONObject(mode);
				
				for(String participantCount : modeJson.keySet())
				{
					// "Images" and "VideoResolution" are reserved names. They are checked before
					// the numeric branch, which would otherwise fail on them.
					if(participantCount.equals(IMAGES))
					{
						JSONObject image = modeJson.getJSONObject(participantCount);
						if(image.has(BACKGROUND_IMAGE))
						{
							// An unknown mode name makes valueOf throw, and that throw surfaces as
							// ZVPException.
							conferenceLayoutInfoBuilder.setBackGroundImagePath(
									ZVPConferenceMode.valueOf(mode), 
									image.getString(BACKGROUND_IMAGE));
						}
					}
					else if(participantCount.equals(VIDEO_RESOLUTION))
					{
						JSONObject modeResolutionJson = modeJson.getJSONObject(participantCount);
						if(modeResolutionJson.has(WIDTH))
						{
							conferenceLayoutInfoBuilder.setOutputWidth(ZVPConferenceMode.valueOf(mode), modeResolutionJson.getInt(WIDTH));	
						}
						if(modeResolutionJson.has(HEIGHT))
						{
							conferenceLayoutInfoBuilder.setOutputHeight(ZVPConferenceMode.valueOf(mode), modeResolutionJson.getInt(HEIGHT));	
						}
					}
					else
					{
						// Any other key must be an integer string. Integer.parseInt throws on
						// non-numeric text, and that failure aborts the whole parse.
						JSONObject layoutJson = modeJson.getJSONObject(participantCount);
						Layout layout = Layout.parse(layoutJson);
						conferenceLayoutInfoBuilder.setLayout(ZVPConferenceMode.valueOf(mode), 
												Integer.parseInt(participantCount), 
												layout);
					}
				}
			}

			return conferenceLayoutInfoBuilder.build();
		}
		catch(Exception e)
		{
			// A partial result is never returned; any error discards the builder.
			throw new ZVPException(e);
		}
	}
}
