/*
 * Each constant names one network environment the app can switch between.
 */
package com.synetix.joywok.enums;

/**
 * 网络环境切换
 */

public enum NetEnv {
  joywok,
  local,
  longone,
  jxw,
  cifc,
  srbpoc,
  fuyao,
	liangxin,
	skoito,
  saic
}
