/*
 * A named form whose schema holds its field items in order.
 */
package com.synetix.joywok.data;

import java.util.ArrayList;

public class JMBatchTaskForm extends JMData {
    public String name;
    public ArrayList<JMBatchTaskFormItem> schema;
}
