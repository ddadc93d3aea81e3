/*
 * Holds the parsed answer of the own-profile request: a code, a message and a nested Info with the
 * profile's texts, counters and visibility flags. Gson sets the private fields by matching JSON
 * keys to field names, so the class needs no setters. A key missing from the JSON leaves its field
 * at the Java default: null for strings, 0 for ints, false for booleans.
 */
package com.garvilio.skychat.skychatapp.model;

/**
 * Answer of the own profile request (filled by Gson).
 */
public class OwnProfileModel {

    private String code;

    private String message;

    /**
     * Null when the answer has no info object, so callers read getInfo() before any of its
     * getters.
     */
    private Info info;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Info getInfo() {
        return info;
    }

    /**
     * Static, so Gson can build it without an enclosing OwnProfileModel instance.
     */
    public static class Info {

        private String nickname;

        private String status;

        private String hobbies;

        private String avatar;

        private String bg;

        private String city;

        private String country;

        /**
         * Kept as text: getAge returns the exact string sent, or null, and any number has to be
         * parsed by the caller.
         */
        private String age;

        private String name;

        private int likes;

        private int peoples;

        private int uSubs;

        private int subs;

        /**
         * Each show flag reads false when its key is absent, the same as an explicit false.
         */
        private boolean showHobbies;

        private boolean showName;

        private boolean showAge;

        private boolean showCountry;

        private boolean showCity;

        private boolean showStatus;

        public String getNickname() {
            return nickname;
        }

        public String getStatus() {
            return status;
        }

        public String getHobbies() {
            return hobbies;
        }

        public String getAvatar() {
            return avatar;
        }

        public String getBg() {
            return bg;
        }

        public String getCity() {
            return city;
        }

        public String getCountry() {
            return country;
        }

        public String getAge() {
            return age;
        }

        public String getName() {
            return name;
        }

        public int getLikes() {
            return likes;
        }

        public int getPeoples() {
            return peoples;
        }

        public int getUSubs() {
            return uSubs;
        }

        public int getSubs() {
            return subs;
        }

        public boolean getShowHobbies() {
            return showHobbies;
        }

        public boolean getShowName() {
            return showName;
        }

        public boolean getShowAge() {
            return showAge;
        }

        public boolean getShowCountry() {
            return showCountry;
        }

        public boolean getShowCity() {
            return showCity;
        }

        public boolean getShowStatus() {
            return showStatus;
        }
    }
}
