/*
 * Logs elapsed times. Construction records the start time and logs a start message. Each stop logs
 * the milliseconds since the last start or stop, then restarts the clock, so successive stops time
 * consecutive intervals.
 */
package com.lanvebex.basicServicesClasses.beans;

import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PCSObject {
	private static final Logger _log = Logger.getLogger(PCSObject.class.toString());
	Long start;
	String message;
	int numberStop=0;

	public PCSObject(String msg){
		init(msg);
	}

	/**
	 * The callable's result becomes the message; if it throws, the error is logged and the message
	 * is null.
	 */
	public PCSObject(Callable<String> callable){		
		String msg = null;
		try {
			msg = callable.call();
		} catch (Exception e) {
			_log.log(Level.INFO, "Can't call method", e);
		}
		init(msg);
	}

	private void init(String msg){
		start= System.currentTimeMillis();
		message = msg;
		_log.info(" -- >> Start : "+message);
	}

	public void stop(){
		stop(null,true);
	}

	/**
	 * withStartMessage includes the initial message. From the second stop on the count of earlier
	 * stops is appended, e.g. " (1)".
	 */
	public void stop(String msg,boolean withStartMessage){
		Long end =System.currentTimeMillis();
		StringBuilder sb = new StringBuilder();
		sb.append(" ---END---- ");
		sb.append(end-this.start);
		sb.append(" : ");
		if(withStartMessage)
			sb.append(this.message);
		if(msg!=null){
			if(withStartMessage)
				sb.append(" - ");
			sb.append(msg);}
		if(numberStop>0)
			sb.append(" ("+numberStop+")");
		_log.info(sb.toString());
		numberStop++;
		// Restarting the clock here makes the next stop measure only the following interval; for
		// example a log line reads " ---END---- 120 : Load - step (1)".
		this.start= System.currentTimeMillis();

	}

	public Long getStart() {
		return start;
	}

	public void setStart(Long start) {
		this.start = start;
	}


}
