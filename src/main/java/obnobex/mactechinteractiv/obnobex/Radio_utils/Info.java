package obnobex.mactechinteractiv.obnobex.Radio_utils;

/**
 * The station that the app plays. StationURL is its playlist (.m3u) or stream address; the
 * "station.url" system property points it elsewhere.
 */
public class Info {
    /**
     * Read once, when Info is first loaded, so the property must be set before that.
     */
    public static final String StationURL = System.getProperty("station.url", "http://127.0.0.1:8000/station.m3u");
    public static final String StationName = "Radio X";
}
