/*
 * Reads an XML report file with a pull parser into one map of its sections: MeasureStartTime and
 * the XMLInfo Version as strings, MeasureInfo and HeartRate as maps of child text, UserTrig as a
 * list of per-Trig maps, and RhythmEvent as a list of RhyBlockBean blocks holding their events.
 * getXmlData drives the event loop; on each start tag it first notes which section it is in, then
 * hands the tag to that section's handler, with MeasureInfoParse and HeartRateParse filling the
 * current map. The current section and every object under construction live in static fields, so
 * each call overwrites the state left by the one before.
 */
package com.example.hp.xinmimagicmed.Common;

import android.text.TextUtils;
import android.util.Xml;

import com.example.hp.xinmimagicmed.Bean.RhyBlockBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Has no instance state; getXmlData is the only public entry point.
 */
public class XMLParser {

    /**
     * Result of the current parse; a new map is made at START_DOCUMENT, so a map returned by an
     * earlier call is not changed by a later one.
     */
    private static HashMap<String, Object> XMLMap;
    /**
     * Trig maps for the UserTrig section, made when UserTrig opens and stored under "UserTrig"
     * when it closes.
     */
    private static ArrayList<Map<String, Object>> trigList;
    /**
     * Blocks for the RhythmEvent section, made when RhythmEvent opens and stored under
     * "RhythmEvent" when it closes.
     */
    private static ArrayList<RhyBlockBean> rhyBlockList;
    /**
     * Map being filled: the MeasureInfo or HeartRate map, or inside UserTrig the map of the
     * current Trig. A new one is made at each of those start tags, so a map already stored in
     * XMLMap or trigList is not written again.
     */
    private static HashMap<String, Object> tempMap;

    /**
     * Text of the Version child of XMLInfo, reset to null for each document.
     */
    private static String XMLVersion;

    /**
     * Block and event under construction; an EVENT is added to the current block when EVENT
     * closes, and the block goes into rhyBlockList when BLOCK closes, so events belong to the
     * enclosing block.
     */
    private static RhyBlockBean mBlockBean;
    private static RhyBlockBean.Event mEvent;

    private final static String TAG = XMLParser.class.getSimpleName() + "TAG";

    /**
     * Every value is kept as the element's raw text string, not converted to a number; sections
     * that are missing from the file are absent keys.
     */
    public static Map<String, Object> getXmlData(String path) {


        // An empty or null path, a missing file or a parse error returns null.
        if (TextUtils.isEmpty(path)) return null;

        FileInputStream input = null;
        try {

            XmlPullParser parser = Xml.newPullParser();
            // 通过path获得xml配置文件
            File file = new File(path + ".xml");
            // The caller passes the path without its extension; ".xml" is appended, so "a/b" opens
            // "a/b.xml".
            input = new FileInputStream(file);
            // The stream is decoded as UTF-8, as given here.
            parser.setInput(input, "utf-8");

            // A freshly set-up pull parser reports START_DOCUMENT first, which is where XMLMap is
            // created.
            int event = parser.getEventType();
            // 当前所在的节点区域,节点结束时清空
            String parsePlaceTemp = "";
            // nextText() on a start tag leaves the parser on that element's end tag, and
            // parser.next() at the bottom then steps past it. Leaf elements read as text therefore
            // never reach the END_TAG branch; only containers such as the sections, Trig, BLOCK
            // and EVENT do.
            while (event != XmlPullParser.END_DOCUMENT) {

                switch (event) {
                    case XmlPullParser.START_DOCUMENT:

                        XMLMap = new HashMap<>();
                        XMLVersion = null;


                        break;
                    case XmlPullParser.START_TAG:


                        String name = parser.getName();

                        // This switch only opens a section or reads MeasureStartTime; the switch
                        // after it sees the same tag too, but a section's own name matches none of
                        // the child names it checks, so opening a section reads nothing more.
                        switch (name) {

                            case "XMLInfo":
                                parsePlaceTemp = "XMLInfo";
                                break;
                            case "MeasureInfo":
                                tempMap = new HashMap<>();
                                parsePlaceTemp = "MeasureInfo";
                                break;
                            case "HeartRate":
                                tempMap = new HashMap<>();
                                parsePlaceTemp = "HeartRate";
                                break;
                            case "UserTrig":
                                trigList = new ArrayList<>();
                                parsePlaceTemp = "UserTrig";
                                break;
                            case "RhythmEvent":
                                rhyBlockList = new ArrayList<>();
                                parsePlaceTemp = "RhythmEvent";
                                break;
                            case "MeasureStartTime":
                                // Read wherever it appears, even outside any section, and stored
                                // at the top level.
                                XMLMap.put("MeasureStartTime", parser.nextText());
                                break;
                        }


                        // A nextText() failure for Version or for the Trig and BLOCK children is
                        // not caught here, so it reaches the outer catch and the whole call
                        // returns null; the two helper methods instead swallow their own errors.
                        switch (parsePlaceTemp) {
                            case "XMLInfo":
                                if (name.equals("Version")) {
                                    XMLVersion = parser.nextText();
                                }
                                break;
                            case "MeasureInfo":
                                MeasureInfoParse(name, parser, tempMap);
                                break;
                            case "HeartRate":
                                HeartRateParse(name, parser, tempMap);
                                break;
                            case "UserTrig":
                                // Each Trig gets a fresh map that its Time and Type children fill;
                                // a repeated child overwrites the earlier value. Example:
                                // <Trig><Time>12</Time><Type>1</Type></Trig> gives {Time="12",
                                // Type="1"}, added to trigList when Trig closes.
                                if (name.equals("Trig")) {
                                    tempMap = new HashMap<>();
                                } else if (name.equals("Time")) {
                                    tempMap.put("Time", parser.nextText());
                                } else if (name.equals("Type")) {
                                    tempMap.put("Type", parser.nextText());
                                }
                                break;
                            case "RhythmEvent":
                                // The target is chosen by tag name alone: Type and Abbreviate
                                // always set the current block, Time and Duration always set the
                                // current event.
                                if (name.equals("BLOCK")) {
                                    mBlockBean = new RhyBlockBean();
                                } else if (name.equals("Type")) {
                                    mBlockBean.setType(parser.nextText());
                                } else if (name.equals("Abbreviate")) {
                                    mBlockBean.setAbbreviate(parser.nextText());
                                } else if (name.equals("EVENT")) {
                                    mEvent = new RhyBlockBean.Event();
                                } else if (name.equals("Time")) {
                                    mEvent.setTime(parser.nextText());
                                } else if (name.equals("Duration")) {
                                    mEvent.setDuration(parser.nextText());
                                }
                                break;
                        }

                        break;
                    case XmlPullParser.END_TAG:

                        // Closing a section stores its container under the section's name and
                        // clears the section, so the switch below does nothing for that tag.
                        switch (parser.getName()) {
                            case "XMLInfo":
                                // If XMLInfo has no Version child, null is stored.
                                XMLMap.put("Version", XMLVersion);
                                parsePlaceTemp = "";
                                break;
                            case "MeasureInfo":
                                XMLMap.put("MeasureInfo", tempMap);
                                parsePlaceTemp = "";
                                break;
                            case "HeartRate":
                                XMLMap.put("HeartRate", tempMap);
                                parsePlaceTemp = "";
                                break;
                            case "UserTrig":
                                XMLMap.put("UserTrig", trigList);
                                parsePlaceTemp = "";
                                break;
                            case "RhythmEvent":
                                XMLMap.put("RhythmEvent", rhyBlockList);
                                parsePlaceTemp = "";
                                break;
                        }


                        // Within a section, closing Trig, BLOCK or EVENT commits the finished
                        // object to its parent list or block.
                        switch (parsePlaceTemp) {
                            case "UserTrig":
                                if (parser.getName().equals("Trig")) {
                                    trigList.add(tempMap);
                                }
                                break;
                            case "RhythmEvent":
                                if (parser.getName().equals("BLOCK")) {
                                    rhyBlockList.add(mBlockBean);
                                } else if (parser.getName().equals("EVENT")) {
                                    mBlockBean.addEVENT(mEvent);
                                }
                                break;
                        }
                }
                event = parser.next();
            }
        } catch (FileNotFoundException e) {
            // The file could not be opened; input is still null, so finally has nothing to close.
            e.printStackTrace();
            return null;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on success and on every error path, so the file is closed before the method
            // returns.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // A document with none of the known sections gives an empty map; the Version key is
        // present only if XMLInfo appeared.
        return XMLMap;
    }

    /**
     * Copies the text of one known MeasureInfo child into the map under its own tag name; any
     * other tag, including MeasureInfo itself, is ignored and the parser is not moved.
     */
    private static void MeasureInfoParse(String name, XmlPullParser parser, Map<String, Object> tempMap) {

        // With no map nothing is read, so the parser stays on the start tag.
        if (tempMap == null) return;
        try {

            if (name.equals("MeasureTime")) {
                // Example: <TotalBeats>86400</TotalBeats> stores "TotalBeats" -> "86400" as a
                // string; a second TotalBeats would replace it.
                tempMap.put("MeasureTime", parser.nextText());
            } else if (name.equals("TotalBeats")) {
                tempMap.put("TotalBeats", parser.nextText());
            } else if (name.equals("HR_Overall_Max")) {
                tempMap.put("HR_Overall_Max", parser.nextText());
            } else if (name.equals("HR_Overall_Min")) {
                tempMap.put("HR_Overall_Min", parser.nextText());
            } else if (name.equals("HR_Overall_Avg")) {
                tempMap.put("HR_Overall_Avg", parser.nextText());
            } else if (name.equals("HR_Sinus_Max")) {
                tempMap.put("HR_Sinus_Max", parser.nextText());
            } else if (name.equals("HR_Sinus_Min")) {
                tempMap.put("HR_Sinus_Min", parser.nextText());
            } else if (name.equals("HR_Sinus_Avg")) {
                tempMap.put("HR_Sinus_Avg", parser.nextText());
            } else if (name.equals("VT_nEps")) {
                tempMap.put("VT_nEps", parser.nextText());
            } else if (name.equals("VT_HR_Low")) {
                tempMap.put("VT_HR_Low", parser.nextText());
            } else if (name.equals("VT_HR_High")) {
                tempMap.put("VT_HR_High", parser.nextText());
            } else if (name.equals("VT_HR_Avg")) {
                tempMap.put("VT_HR_Avg", parser.nextText());
            } else if (name.equals("AF_Burden")) {
                tempMap.put("AF_Burden", parser.nextText());
            } else if (name.equals("AF_Longest")) {
                tempMap.put("AF_Longest", parser.nextText());
            } else if (name.equals("AF_HR_Low")) {
                tempMap.put("AF_HR_Low", parser.nextText());
            } else if (name.equals("AF_HR_High")) {
                tempMap.put("AF_HR_High", parser.nextText());
            } else if (name.equals("AF_HR_Avg")) {
                tempMap.put("AF_HR_Avg", parser.nextText());
            } else if (name.equals("Pause_nEps")) {
                tempMap.put("Pause_nEps", parser.nextText());
            } else if (name.equals("Pause_Longest")) {
                tempMap.put("Pause_Longest", parser.nextText());
            } else if (name.equals("Pause_Shortest")) {
                tempMap.put("Pause_Shortest", parser.nextText());
            } else if (name.equals("AVBlock_nEps")) {
                tempMap.put("AVBlock_nEps", parser.nextText());
            } else if (name.equals("SVT_nEps")) {
                tempMap.put("SVT_nEps", parser.nextText());
            } else if (name.equals("SVT_HR_Low")) {
                tempMap.put("SVT_HR_Low", parser.nextText());
            } else if (name.equals("SVT_HR_High")) {
                tempMap.put("SVT_HR_High", parser.nextText());
            } else if (name.equals("SVT_HR_Avg")) {
                tempMap.put("SVT_HR_Avg", parser.nextText());
            } else if (name.equals("SVE_Ratio")) {
                tempMap.put("SVE_Ratio", parser.nextText());
            } else if (name.equals("SVE_Beats")) {
                tempMap.put("SVE_Beats", parser.nextText());
            } else if (name.equals("VE_Isolated_Ratio")) {
                tempMap.put("VE_Isolated_Ratio", parser.nextText());
            } else if (name.equals("VE_Isolated_Beats")) {
                tempMap.put("VE_Isolated_Beats", parser.nextText());
            } else if (name.equals("VE_Couplet_Ratio")) {
                tempMap.put("VE_Couplet_Ratio", parser.nextText());
            } else if (name.equals("VE_Couplet_Beats")) {
                tempMap.put("VE_Couplet_Beats", parser.nextText());
            } else if (name.equals("VE_Triplet_Ratio")) {
                tempMap.put("VE_Triplet_Ratio", parser.nextText());
            } else if (name.equals("VE_Triplet_Beats")) {
                tempMap.put("VE_Triplet_Beats", parser.nextText());
            } else if (name.equals("VE_Bigeminy_nEps")) {
                tempMap.put("VE_Bigeminy_nEps", parser.nextText());
            } else if (name.equals("VE_Bigeminy_Longest")) {
                tempMap.put("VE_Bigeminy_Longest", parser.nextText());
            } else if (name.equals("VE_Trigeminy_nEps")) {
                tempMap.put("VE_Trigeminy_nEps", parser.nextText());
            } else if (name.equals("VE_Trigeminy_Longest")) {
                tempMap.put("VE_Trigeminy_Longest", parser.nextText());
            } else if (name.equals("nUserTrigs")) {
                tempMap.put("nUserTrigs", parser.nextText());
            }
        } catch (XmlPullParserException e) {
            // Errors are printed and not rethrown: that key stays unset and getXmlData carries on
            // parsing.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as MeasureInfoParse for the HeartRate section: DataLen, Interval and HR are
     * stored as their whole text under their tag names, other tags are ignored, and errors are
     * printed without stopping the parse.
     */
    private static void HeartRateParse(String name, XmlPullParser parser, Map<String, Object> tempMap) {

        if (tempMap == null) return;
        try {

            if (name.equals("DataLen")) {
                tempMap.put("DataLen", parser.nextText());
            } else if (name.equals("Interval")) {
                tempMap.put("Interval", parser.nextText());
            } else if (name.equals("HR")) {
                tempMap.put("HR", parser.nextText());
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
