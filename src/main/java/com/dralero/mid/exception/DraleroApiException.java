/*
 * Declares a family of checked exceptions for device-API failures: a base type with a no-arg
 * constructor and nested subclasses, one per failure kind. Three subclasses carry detail (a
 * message, or byte-masked device and event ids) and override printStackTrace to write that detail
 * to standard error before the normal trace. The others add nothing, so callers tell them apart
 * only by catch clause.
 */
package com.dralero.mid.exception;

public class DraleroApiException extends Exception{
	
	
	public DraleroApiException(){
		
	}
	
	public static class InvalidPacketException extends DraleroApiException{
		
		/**
		 * Stays null when the no-arg constructor is used. It is separate from Throwable's own
		 * message, so getMessage() returns null even when msg is set.
		 */
		String msg=null;
		
		public InvalidPacketException(){
			
		}
		
		public InvalidPacketException(String msg){
			this.msg=msg;
		}
		
		@Override
		public void printStackTrace() {
			
			if(null!=msg){
				System.err.println(msg);
			}
			super.printStackTrace();
		}
		

	}
	
	
	public static class MagCardCMDException extends DraleroApiException {
	
	}
	
	public static class PrinterException extends DraleroApiException{
		private int eventId = 0;
		
		public PrinterException(){
			
		}
		
		public PrinterException(int eventId){
			// Masking keeps only the low byte, so the stored id is in 0..255; for example -1
			// becomes 255 and 0x1FF also becomes 255.
			this.eventId=eventId&0xFF;
		}
		
		public int getEventId(){
			return eventId;
		}
		

		public void printStackTrace() {
			System.err.println("An exception occurs by printer , The error id is  "+eventId+" ,please refer to error list");
			super.printStackTrace();
		}
		
	}
	
	public static class DevOperateException extends DraleroApiException{
		

	}
	
	
	public static class SocketReadTimeoutException extends DraleroApiException{
		

	}
	
	public static class SocketReadCancelException extends DraleroApiException{
		

	}
	
	
	public static class IndicationException extends DraleroApiException{
		/**
		 * -1 marks ids that were never supplied. The two-argument constructor cannot store -1,
		 * because masking always yields 0..255.
		 */
		private int devId=-1;
		private int eventId = -1;
		
		public IndicationException(){ 		
		}
		
		public IndicationException(int deviceId,int eventId){
			this.devId=deviceId&0xFF;
			this.eventId=eventId&0xFF;
		}
		
		public int getDevId(){
			return devId;
		}
		
		public int getEventId(){
			return eventId;
		}
		

		public void printStackTrace() {
			// eventId is printed in hex, so 255 shows as 0xff, while devId is printed in decimal.
			System.err.println("An exception occurs by device : "+devId+"  , The error id is  0x"+Integer.toHexString(eventId)+" ,please refer to error list");
			super.printStackTrace();
		}
		
	}
	
	
	public static  class NullCardDataException extends DraleroApiException{
	}
	
	
	public static class PINPadException extends DraleroApiException{
		
	}
	
	

}
