/*
 * One adapter row that is either a section header or an image cell: getItemType reports itemType
 * to the adapter, and getSpanSize gives the grid columns it spans.
 */
package com.synetix.joywok.entity.view;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.image.ImagePickerActivity;

import java.io.Serializable;

public class MultipleItem implements MultiItemEntity, Serializable {

  /**
   * The two values itemType is expected to hold.
   */
  public static final int SECTION = 1;
  public static final int IMG = 2;

  public String section;//分段头
  public JMAttachment jmAttachment;
  public int itemType;

  /**
   * Defaults to one column.
   */
  public int spanSize = 1;

  public ImagePickerActivity.ImageMeta imageMeta;

  @Override
  public int getItemType() {
    return itemType;
  }


  public int getSpanSize() {
    return spanSize;
  }
}
