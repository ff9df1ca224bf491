/*
 * Holds the settings for one print item and carries them across process boundaries as an Android
 * Parcel. dataType selects which fields matter. writeToParcel writes dataType, align and text,
 * then only that type's fields, then the reserved bytes. The Parcel constructor reads them back in
 * the same order. On the reading side, any field that was not written keeps its initializer value.
 */
package com.dralero.smartpos.aidl.printer;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class PrinterParams implements Parcelable{
	
	/**
	 * 数据对齐方式
	 */
	public enum ALIGN{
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
		RIGHT,
		
		/**
		 * 其他模式
		 */
		OTHER
		
	}
	
	public enum DATATYPE{
		/**
		 * 文字模式打印
		 */
		TEXT,
		/**
		 * 进纸
		 */
		FEED_LINE,
		/**
		 * 条码模式打印
		 */
		BARCODE,
		
		/**
		 * 二维码打印
		 */
		QRCODE,
		/**
		 * 图片打印
		 */
		IMAGE
	};
	
	public enum TYPEFACE{
		/**
		 * 默认字体
		 */
		DEFAULT,
		/**
		 * 微软雅黑字体
		 */
		MSYH,
		/**
		 * 楷体
		 */
		KAITI,
		/**
		 * 宋体
		 */
		SIMSUN,
		
		/**
		 * 仿宋字体
		 */
		FANGSONG,
		
		/**
		 * Roboto Light 字体
		 */
		ROBOTOLIGHT
	}
	
	/**
	 * Android's Parcelable machinery uses this to rebuild instances on the receiving side.
	 * createFromParcel delegates to the Parcel constructor below.
	 */
	public static final Creator<PrinterParams> CREATOR = new Creator<PrinterParams>() {		
		@Override
		public PrinterParams[] newArray(int size) {
			return null;
		}
		
		@Override
		public PrinterParams createFromParcel(Parcel source) {
			return new PrinterParams(source);
		}
	};
	
	
	/**
	 * Defaults to TEXT, so a fresh instance serializes the text-style block.
	 */
	private DATATYPE dataType = DATATYPE.TEXT;
	
	private TYPEFACE typeface = TYPEFACE.DEFAULT;
	
	private String text = "";
	
	private int fontSize = 24;
	
	private boolean bold = false;
	
	private boolean italic = false;
	
	private boolean underline = false;
	
	private int textWidth = 28;
	
	private int indent = 0;
	
	private int lineSpacing = 0;
	
	private int charSpacing = 0;
	
	private ALIGN align = ALIGN.LEFT;
	
	private int scale =1;
	
	private boolean doubleStrike = false;
	
	private boolean reverse = false;
	
	private boolean outline = false;
	
	private boolean shadow = false;
	
	private boolean invert = false;
	
	private int barcodeWidth = 200;
	
	private int barcodeHeight = 50;
	
	private int qrcodeSize = 250;
	
	private Bitmap image;
	
	private int imageWidth;
	
	private int imageHeight;
	
	private int feedLines;
	
	/**
	 * These three bytes are written at the end of every parcel and read back into this same array.
	 */
	private byte[] reserved = new byte[3];
	
	public PrinterParams(){
		
	}
	
	public void setAlign(ALIGN align) {
		this.align = align;
	}
	
	public void setBarcodeHeight(int barcodeHeight) {
		this.barcodeHeight = barcodeHeight;
	}
	
	public void setBarcodeWidth(int barcodeWidth) {
		this.barcodeWidth = barcodeWidth;
	}
	
	public void setImage(Bitmap image) {
		this.image = image;
	}
	
	public void setReverse(boolean reverse) {
		this.reverse = reverse;
	}
	
	public void setDataType(DATATYPE dataType) {
		this.dataType = dataType;
	}
	
	public void setFeedLines(int feedLines) {
		this.feedLines = feedLines;
	}
	
	public void setImageHeight(int imageHeight) {
		this.imageHeight = imageHeight;
	}
	
	public void setImageWidth(int imageWidth) {
		this.imageWidth = imageWidth;
	}
	
	public void setQrcodeSize(int qrcodeSize) {
		this.qrcodeSize = qrcodeSize;
	}
	
	public void setText(String text) {
		// Rejects null and any text longer than 2048 chars, so a 2049-char string throws. The
		// empty string is accepted.
		if(null==text||text.length()>2048){
			throw new IllegalArgumentException("param text is illegal");
		}
		this.text = text;
	}
	
	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flag) {
		// Enums and the Booleans below go through writeValue, which tags each value with its kind
		// so that readValue can rebuild it.
		dest.writeValue(dataType);
		dest.writeValue(align);		
		dest.writeString(text);
		// The order of writes in each branch is the wire format. The constructor must read the
		// same fields in the same order, or every later read is shifted. Note that lineSpacing
		// comes last, after the eight flags, and not beside the other ints.
		if(dataType==DATATYPE.TEXT){
			
			dest.writeValue(typeface);
			dest.writeInt(fontSize);
			dest.writeInt(textWidth);
			dest.writeInt(indent);
			dest.writeInt(charSpacing);
			dest.writeInt(scale);
			dest.writeValue(bold);
			dest.writeValue(italic);
			dest.writeValue(underline);
			dest.writeValue(doubleStrike);
			dest.writeValue(reverse);
			dest.writeValue(outline);
			dest.writeValue(shadow);
			dest.writeValue(invert);
			dest.writeInt(lineSpacing);
			
		}else if(dataType==DATATYPE.BARCODE){
			dest.writeInt(barcodeWidth);
			dest.writeInt(barcodeHeight);
		}else if(dataType==DATATYPE.QRCODE){
			dest.writeInt(qrcodeSize);
		}else if(dataType==DATATYPE.IMAGE){
			// The bitmap's own parcel data comes before its width and height, and the reader calls
			// Bitmap.CREATOR at that same position.
			image.writeToParcel(dest, flag);
			dest.writeInt(imageWidth);
			dest.writeInt(imageHeight);
		}else if(dataType==DATATYPE.FEED_LINE){
			dest.writeInt(feedLines);
		}
		
		dest.writeByteArray(reserved);
		
	}
	
	
	public PrinterParams(Parcel in) {
		
		// readValue needs a class loader that can resolve the enum type, so the enum's own loader
		// is passed.
		dataType = (DATATYPE) in.readValue(DATATYPE.class.getClassLoader());
		align = (ALIGN) in.readValue(ALIGN.class.getClassLoader());
		text = in.readString();
		
		 // If dataType matches none of the five branches (for example, null), no type-specific
		 // fields are read and reading goes straight to the reserved bytes. The writer behaves the
		 // same way, so the two stay aligned.
		 if(dataType==DATATYPE.TEXT){
			typeface = (TYPEFACE) in.readValue(TYPEFACE.class.getClassLoader());
			fontSize = in.readInt();
			textWidth = in.readInt();
			indent = in.readInt();
			charSpacing = in.readInt();
			scale = in.readInt();
			bold = (Boolean) in.readValue(Boolean.class.getClassLoader());
			italic = (Boolean) in.readValue(Boolean.class.getClassLoader());
			underline = (Boolean) in.readValue(Boolean.class.getClassLoader());
			doubleStrike = (Boolean) in.readValue(Boolean.class.getClassLoader());	
			reverse = (Boolean) in.readValue(Boolean.class.getClassLoader());
			outline = (Boolean) in.readValue(Boolean.class.getClassLoader());
			shadow = (Boolean) in.readValue(Boolean.class.getClassLoader());
			invert = (Boolean) in.readValue(Boolean.class.getClassLoader());
			lineSpacing = in.readInt();
			
		 }else if(dataType==DATATYPE.BARCODE){
			 barcodeWidth = in.readInt();
			 barcodeHeight = in.readInt();
		 }else if(dataType==DATATYPE.QRCODE){
			 qrcodeSize = in.readInt();
		 }else if(dataType==DATATYPE.IMAGE){
			 image = Bitmap.CREATOR.createFromParcel(in);
			 imageWidth = in.readInt();
			 imageHeight = in.readInt();
		 }else if(dataType==DATATYPE.FEED_LINE){
			 feedLines = in.readInt();
		 }
		
		// This reads into the existing 3-byte array. Parcel.readByteArray requires the incoming
		// array to have that same length.
		in.readByteArray(reserved);
	   
	}

	/**
	 * Returns 0, so no special contents such as file descriptors are flagged.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

}
