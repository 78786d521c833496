/*
 * Describes one output media format as a flat string table holding container, optional video and
 * audio codecs, dimensions, bitrates, a storage bitmask and a layout title. Every value, numeric
 * ones included, is stored as a string in the shared data table and parsed back by the getters.
 * toString hands that table to HttpDataWraper.getString. Storage types are kept as a bitmask in
 * which DFS is bit 1 and WFS is bit 2, so one format can record both. Private static helpers map a
 * container to its default codecs and fill in default dimensions and bitrates when a codec is
 * present.
 */
package com.adventnet.wms.common.zvp.recording;

import com.adventnet.wms.common.HttpDataWraper;

import java.lang.reflect.Field;
import java.util.Hashtable;

public class MediaFormat {
	
    private static final String CONTAINER = "container";
	private static final String VIDEO_CODEC = "video_codec";
	private static final String AUDIO_CODEC = "audio_codec";
	private static final String WIDTH = "width";
	private static final String HEIGHT = "height";
	private static final String VIDEO_BITRATE = "video_bitrate";
	private static final String AUDIO_BITRATE = "audio_bitrate";
    private static final String STORAGE_TYPE = "storage_type";
    /**
     * Bit flags OR-ed into the storage_type value; recording both storages gives 1|2 = 3.
     */
    private static final int DFS = 1;
    private static final int WFS = 2;

    /**
     * Container names used as the container value; the Video and Audio subsets are matched by the
     * codec lookup switches below.
     */
    public static class Container {
        public static final String HLS_VOD = "hlsvod";

        public static class Video {
            public static final String MP4 = "mp4";
            public static final String WEBM = "webm";
            public static final String HLS_VOD = "hlsvod_video";
        }

        public static class Audio {
            public static final String MP3 = "mp3";
            public static final String M4A = "m4a";
            public static final String HLS_VOD = "hlsvod_audio";
        }
    }

	/**
	 * Field names in Codec.Video and Codec.Audio equal their values, which the reflective
	 * two-argument codec lookups rely on when they compare a codec string with a field name.
	 */
	public static class Codec {
	    public static class Video {
	        public static final String H264 = "H264";
	        public static final String VP8 = "VP8";
	        public static final String VP9 = "VP9";
        }

        public static class Audio {
	        public static final String MP3 = "MP3";
            public static final String AAC = "AAC";
            public static final String OPUS = "OPUS";
        }
    }

	/**
	 * Backing store for all properties; a key is absent until its property is set, and numeric
	 * values are held as decimal strings.
	 */
	private Hashtable data = new Hashtable();
	
	//constructors
    public MediaFormat(String container) {
        // Only the container is set, so getWidth and the other numeric getters throw
        // NumberFormatException until their setters are called, because Integer.parseInt and
        // Long.parseLong reject null.
        this.data.put(CONTAINER, container);
    }

	/**
	 * Null codecs and non-positive numbers are skipped rather than stored; for example width 0
	 * leaves the width key absent, and getWidth then fails instead of returning 0.
	 */
	public MediaFormat(String container, String video_codec, String audio_codec,int width,int height,long video_bitrate,long audio_bitrate) {

		if (container != null) {

            data.put(CONTAINER, container);
        }

        if (video_codec != null) {

            data.put(VIDEO_CODEC, video_codec);
        }

        if (audio_codec != null) {

            data.put(AUDIO_CODEC, audio_codec);
        }

		if (width > 0) data.put(WIDTH, width + "");

		if (height > 0) data.put(HEIGHT, height + "");

		if (video_bitrate > 0) data.put(VIDEO_BITRATE, video_bitrate + "");

		if (audio_bitrate > 0) data.put(AUDIO_BITRATE, audio_bitrate + "");

	}

	/**
	 * Renders the whole backing table, including storage_type and layoutTitle when present,
	 * through HttpDataWraper.getString.
	 */
	public String toString(){
		return HttpDataWraper.getString(data);
	}
	
	//getters
	public String getContainer() {
        return (String) data.get(CONTAINER);
    }

	public String getVideoCodec() {
        return (String) data.get(VIDEO_CODEC);
    }
	public void setVideoCodec(String video_codec) {
        data.put(VIDEO_CODEC, video_codec);
    }

	public String getAudioCodec() {
        return (String) data.get(AUDIO_CODEC);
    }
	public void setAudioCodec(String audio_codec) {
        data.put(AUDIO_CODEC, audio_codec);
    }
	
	/**
	 * Throws NumberFormatException when no width was stored; the height and bitrate getters behave
	 * the same way.
	 */
	public int getWidth() {
        String width = (String) data.get(WIDTH);
        return Integer.parseInt(width);
    }
	
	public void setWidth(int width) {
	    data.put(WIDTH, "" + width);
	}
	
	public int getHeight() {
        String height = (String) data.get(HEIGHT);
        return Integer.parseInt(height);
    }
	public void setHeight(int height) {
	    data.put(HEIGHT, "" + height);
	}
	
	public long getVideoBitRate() {
        String video_bitrate = (String) data.get(VIDEO_BITRATE);
        return Long.parseLong(video_bitrate);
    }
	public void setVideoBitRate(long video_bitrate) {
	    data.put(VIDEO_BITRATE, "" + video_bitrate);
	}
	public long getAudioBitRate() {
        String audio_bitrate = (String) data.get(AUDIO_BITRATE);
        return Long.parseLong(audio_bitrate);
    }
	public void setAudioBitRate(long audio_bitrate) {
	    data.put(AUDIO_BITRATE, "" + audio_bitrate);
	}

    /**
     * Adds one storage to the bitmask without clearing the others: starting empty, "DFS" stores
     * "1" and a later "WFS" stores "3". Any other name leaves the bits unchanged but still writes
     * the key, as "0" if nothing was set before. A null argument throws NullPointerException from
     * the string switch.
     */
    public void setStorageType(String storageType) {

        int storageTypeInt = 0;

        if (data.containsKey(STORAGE_TYPE)) {

            storageTypeInt = Integer.parseInt((String) data.get(STORAGE_TYPE));
        }

        switch (storageType) {

            case "DFS":

                storageTypeInt = storageTypeInt | DFS;
                break;

            case "WFS":

                storageTypeInt = storageTypeInt | WFS;
                break;
        }

        data.put(STORAGE_TYPE, "" + storageTypeInt);
    }

    /**
     * Overwrites the whole bitmask, unlike setStorageType, which ORs into it.
     */
    public void setStorages(int storageTypeInt) {

        data.put(STORAGE_TYPE, "" + storageTypeInt);
    }

    /**
     * Returns the raw decimal bitmask, or null if no storage was recorded.
     */
    public String getStorages() {

        return (String) data.get(STORAGE_TYPE);
    }

    public void setLayoutTitle(String layoutTitle) {

        data.put("layoutTitle", layoutTitle);
    }

    public String getLayoutTitle() {

        return (String) data.get("layoutTitle");
    }

    /**
     * Tests one bit of the stored mask. With "3" both "DFS" and "WFS" give true; with no mask or
     * an unknown name the result is false.
     */
    public boolean containsStorageType(String storageType) {

        boolean status = false;

        int storageTypeInt = 0;

        if (data.containsKey(STORAGE_TYPE)) {

            storageTypeInt = Integer.parseInt((String) data.get(STORAGE_TYPE));
        }

        switch (storageType) {

            case "DFS":

                status = (storageTypeInt & DFS) == DFS;
                break;

            case "WFS":

                status = (storageTypeInt & WFS) == WFS;
                break;
        }

        return status;
    }

    /**
     * Default video codec per container: mp4 and both HLS VOD names give H264, and webm gives VP8.
     * Any other container, audio-only ones included, gives an empty string, which the width,
     * height and bitrate helpers read as no video.
     */
    private static String getVideoCodecForContainer(String container) {

        String video_codec = "";

        switch (container) {

            case Container.Video.MP4:

                video_codec = Codec.Video.H264;
                break;

            case Container.Video.WEBM:

                video_codec = Codec.Video.VP8;
                break;

            case Container.HLS_VOD:
            case Container.Video.HLS_VOD:

                video_codec = Codec.Video.H264;
                break;
        }

        return video_codec;
    }

    /**
     * Default audio codec per container: mp4, m4a and the HLS VOD names give AAC, webm gives OPUS,
     * mp3 gives MP3, and any other container gives an empty string.
     */
    private static String getAudioCodecForContainer(String container) {

	    String audio_codec = "";

        switch (container) {

            case Container.Video.MP4:
            case Container.Audio.M4A:

                audio_codec = Codec.Audio.AAC;
                break;

            case Container.Video.WEBM:

                audio_codec = Codec.Audio.OPUS;
                break;

            case Container.Audio.MP3:

                audio_codec = Codec.Audio.MP3;
                break;

            case Container.HLS_VOD:
            case Container.Audio.HLS_VOD:

                audio_codec = Codec.Audio.AAC;
                break;
        }

        return audio_codec;
    }

    /**
     * Keeps the requested codec only if it equals the name of a field declared in Codec.Video. So
     * "VP9" is kept, while "vp9" or null falls back to the container default, e.g. webm gives VP8.
     */
    private static String getVideoCodecForContainer(String container, String codec) {

        String video_codec = "";

        if (codec != null) {

            Field[] fields = Codec.Video.class.getDeclaredFields();

            for (Field field : fields) {

                if (field.getName().equals(codec)) {

                    video_codec = codec;
                }
            }
        }

        if (video_codec.length() == 0) {

            video_codec = getVideoCodecForContainer(container);
        }

        return video_codec;
    }

    /**
     * Same rule against Codec.Audio: "OPUS" is kept, while "opus" with container mp3 falls back to
     * MP3.
     */
    private static String getAudioCodecForContainer(String container, String codec) {

        String audio_codec = "";

        if (codec != null) {

            Field[] fields = Codec.Audio.class.getDeclaredFields();

            for (Field field : fields) {

                if (field.getName().equals(codec)) {

                    audio_codec = codec;
                }
            }
        }

        if (audio_codec.length() == 0) {

            audio_codec = getAudioCodecForContainer(container);
        }

        return audio_codec;
    }

    /**
     * Returns -1 when there is no video codec, otherwise the given width when positive or 1080 as
     * the default. The height helper follows the same rule with 720.
     */
    private static int getWidthForCodec(String video_codec, int width) {

	    int video_width = -1;

	    if (video_codec.length() > 0) {

        	if (width > 0) {

        	    video_width= width;

            } else {

        	    video_width= 1080;
            }
        }

	    return video_width;
    }

    private static int getHeightForCodec(String video_codec, int height) {

        int video_height = -1;

        if (video_codec.length() > 0) {

        	if (height > 0) {

        	    video_height= height;

            } else {

        	    video_height= 720;
            }
        }

        return video_height;
    }

    /**
     * With a codec and no positive bitrate the default is 500L * 1000 = 500000; without a codec
     * the result is -1.
     */
    private static long getVideoBitrateForCodec(String video_codec, long bitrate) {

        long video_bitrate = -1;

        if (video_codec.length() > 0) {

        	if (bitrate > 0) {

        	    video_bitrate= bitrate;

            } else {

        	    video_bitrate= 500L * 1000;
            }
        }

        return video_bitrate;
    }
	
	/**
	 * Same rule for audio, with a default of 25L * 1000 = 25000.
	 */
	private static long getAudioBitrateForCodec(String audio_codec, long bitrate) {

        long audio_bitrate = -1;

        if (audio_codec.length() > 0) {

			if (bitrate > 0) {

                audio_bitrate = bitrate;

			} else {

                audio_bitrate = 25L * 1000;
			}
        }

		return audio_bitrate;
	}
}
