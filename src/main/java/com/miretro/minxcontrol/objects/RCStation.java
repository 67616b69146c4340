/*
 * Holds a station's logo and, through getData().getStream(), its title, url and codec; MCParseXML
 * writes these through the package-private setter and fields.
 */
package com.miretro.minxcontrol.objects;

/**
 * A station of a portal station list: its logo and the stream it plays.
 */
public class RCStation {
    private String logo;
    private final Data data = new Data();

    public String getLogo() {
        return logo;
    }

    public Data getData() {
        return data;
    }

    void setLogo(String logo) {
        this.logo = logo;
    }

    public static class Data {
        /**
         * Created with the station, so getStream never returns null.
         */
        private final Stream stream = new Stream();

        public Stream getStream() {
            return stream;
        }
    }

    public static class Stream {
        String title;
        String url;
        String codec;

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }

        public String getCodec() {
            return codec;
        }
    }
}
