package com.dralero.smartpos.aidl.printer;

/**
	 * 位图打印方式
	 */
	public enum PrintDataObject$BMP {
		/**
		 * 默认位图打印
		 */
		DEFAULT,
		/**
		 * 自动换行位图打印
		 */
		AUTO,
		/**
		 * 默认位图居中打印
		 */
		DEFAULT_CENTER,
		/**
		 * 自动换行位图居中打印
		 */
		AUTO_CENTER
	}
