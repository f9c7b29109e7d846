package com.synetix.joywok.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A portal widget. Per the sample payloads, type is one of the TYPE_ constants and matches one of
 * the three data blocks.
 */
public class ProtalWidget {
	public static final String TYPE_NEWS="widget_news";
	public static final String TYPE_NUMBERS="widget_numbers";
	public static final String TYPE_TABLE="widget_table";

	/**
	 * {
		"id": "55f10743c7e50010283ea973",
		"type": "widget_news",
		"url": "/link/to/home",
		"news_data": {
			"title": "新闻标签",
			"pic": "pic.jpg"
			}
		}
	 */
	public static class News{
		public String title=null;
		public String pic=null;
	}
	/**
	 * {
	    "id": "55f10743c7e50010283ea974",
	    "type": "widget_numbers",
	    "url": "/link/to/home",
	    "numbers_data": {
	        "name": "名称",
	        "data": [{
	            "name": "名称1.1",
	            "value": "12",
	        }, {...},]
	    	}
		}
	 */
	public static class NumberData{
		public String name=null;
		public String value=null;
	}
	public static class Numbers{
		public String name=null;
		public List<NumberData> data=null;
	}
	/**
	  {
    "id": "55f10743c7e50010283ea975",
    "type": "widget_table",
    "url": "/link/to/home",
    "table_data": {
        "name": "名称",
        "thead": [
            "标题1",
            "标题2",
            "标题3",
            "标题4",
        ],
        "data": [
            [
                "a1",
                "b1",
                "c1",
                "d1",
            ],
            [
                "a2",
                "b2",
                "c2",
                "d2",
            ],
        ]
    	}
		}
	 */
	public static class Table{
		public String name=null;
		public String [] thead=null;
		public String [][] data=null;

		/**
		 * The widest row wins, counting the header too. For example, 3 headers with rows of 2 and
		 * 4 cells give 4. Null rows count as 0, and with nothing set the result is 0.
		 */
		public int getColumn(){
			int maxCol=0;
			if(thead!=null){
				maxCol=thead.length;
			}
			if(data!=null &&data.length>0){
				for(int i=0;i<data.length;i++){
					maxCol=Math.max(maxCol,data[i]!=null?data[i].length:0);
				}
			}
			return maxCol;
		}

	}

	public String id=null;
	/**
	 widget_news,widget_numbers,widget_table,
	 */
	public String type=null;
	/**
	 * The url to open on touched.
	 */
	public String url=null;
	/**
	 * The payload keys news_data, numbers_data and table_data bind to these differently named
	 * fields only through the annotations.
	 */
	@SerializedName("news_data")
	public News newsWidget=null;
	@SerializedName("numbers_data")
	public Numbers numbersWidget=null;
	@SerializedName("table_data")
	public Table tableWidget=null;




}
