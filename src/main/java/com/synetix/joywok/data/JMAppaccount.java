/*
 * Holds slides, JMAppaccountItem entries and jwapps; JMSlide is a non-static inner class, so each
 * slide needs an enclosing JMAppaccount.
 */
package com.synetix.joywok.data;

import java.util.ArrayList;

/**
 * 移动应用中心的appaccount
 * */
public class JMAppaccount extends JMData {

    public ArrayList<JMSlide> slide;

    public ArrayList<JMAppaccountItem> list;

    public ArrayList<TeamworkApp> jwapps=null;  //协作型应用

    public class JMSlide extends JMData {
        public String img;
        public String link;
        public int width;
        public int height;
    }

}
