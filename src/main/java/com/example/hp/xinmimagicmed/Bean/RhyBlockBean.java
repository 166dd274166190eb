package com.example.hp.xinmimagicmed.Bean;

import java.util.ArrayList;

/**
 * One rhythm-event block of a measurement report (an XML BLOCK inside RhythmEvent): the kind of
 * event (Type, e.g. "Tachycardia", and its short form Abbreviate, e.g. "Tachy") and every EVENT
 * of that kind, in file order.
 */
public class RhyBlockBean {

    private String Type;
    private String Abbreviate;
    private final ArrayList<Event> events = new ArrayList<>();

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }

    public String getAbbreviate() {
        return Abbreviate;
    }

    public void setAbbreviate(String abbreviate) {
        Abbreviate = abbreviate;
    }

    public void addEVENT(Event event) {
        events.add(event);
    }

    /** The events of this block; never null, empty when the block has none. */
    public ArrayList<Event> getEVENT() {
        return events;
    }

    /** One occurrence: start second in the record (Time) and length in seconds (Duration), as text. */
    public static class Event {

        private String Time;
        private String Duration;

        public String getTime() {
            return Time;
        }

        public void setTime(String time) {
            Time = time;
        }

        public String getDuration() {
            return Duration;
        }

        public void setDuration(String duration) {
            Duration = duration;
        }
    }
}
