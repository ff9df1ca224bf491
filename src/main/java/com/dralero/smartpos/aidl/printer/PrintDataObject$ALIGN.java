/*
 * Enumerates the three horizontal alignments: left, centre and right.
 */
package com.dralero.smartpos.aidl.printer;

public enum PrintDataObject$ALIGN {
			/**
			 * 居左
			 */
			LEFT,
			/**
			 * 居中
			 */		
			CENTER,
			/**
			 * 居右
			 */		
			RIGHT
		}
