/*
 * Mirrors a nested JSON reply through inner classes: plugindata holds data, which holds the
 * participant list, and jsep holds an sdp string.
 */
package com.synetix.joywok.entity.net.wrap;

import java.util.List;

public class JanusMonitorWrap extends BaseWrap {

    public class Plugindata{
        public Data data;
    }

    public class Data{
        public String audiobridge;
        public long leaving;
        public List<Participant> participants;
    }

    public class Participant{
        public String display;
        public long id;
    }

    public class Jsep{
        public String sdp;
    }

    /**
     * With no annotations, Gson matches plugindata and jsep, along with the fields of each inner
     * class, to JSON keys of the same names.
     */
    public Plugindata plugindata;
    public Jsep jsep;
}
