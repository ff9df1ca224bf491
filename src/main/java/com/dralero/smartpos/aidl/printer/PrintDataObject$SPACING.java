/*
 * Enumerates print size modes: default, double height, double width, or both.
 */
package com.dralero.smartpos.aidl.printer;

public enum PrintDataObject$SPACING {
			/**
			 * 默认
			 */
			DEFAULT,
			/**
			 * 倍高
			 */
			DOUBLE_HIGH,
			/**
			 * 倍宽
			 */
			DOUBLE_WIDTH,
			/**
			 * 倍高倍宽
			 */
			DOUBLE_HIGH_WIDTH
		}
