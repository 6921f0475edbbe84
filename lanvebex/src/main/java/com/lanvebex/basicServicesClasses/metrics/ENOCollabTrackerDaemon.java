/*
 * Collects web-service usage records in a singleton in-memory queue and uploads them on a fixed
 * schedule as JSON events. A caller gets a record from InitObject, fills it elsewhere, and hands
 * it back through AddObject. A scheduled task then drains the queue and derives object counts,
 * types, status and error codes from the captured request and response JSON. It posts one JSON
 * part per record in multipart batches, then posts the monitoring events it produced (init,
 * update, flush, compute, upload, task) in a second request. Parameters start from static defaults
 * and can be overridden on every run by an admin expression read through MQL, or by a simulated
 * string. Counters, parameters and pending monitoring events are guarded by a static lock object,
 * while the queue is guarded by the daemon instance's own monitor.
 */
package com.lanvebex.basicServicesClasses.metrics;

import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;
import com.matrixone.jsystem.util.Sys;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.xml.bind.DatatypeConverter;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import matrix.db.Context;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only one instance is ever built, lazily, by the first InitObject call that has a usable tenant;
 * the private constructor keeps other code from creating one.
 */
public class ENOCollabTrackerDaemon {
	//
	// Daemon giving ROBOT event to upload ... parameterized
	//

	// Singleton
	private static ENOCollabTrackerDaemon _theDaemon = null;
	
	// Default parameters, used if there is no parameterization elsewhere through the Admin String
	private static boolean _defaultManageServicesEventsActivated = true;
	/**
	 * Size of the scheduled thread pool; it is read only in _initDaemon, so changing it later has
	 * no effect on a running daemon.
	 */
	private static int 	   _defaultNumberTasks = 2;
	/**
	 * 5*60 = 300 seconds, used both as the initial delay and as the period of the scheduled task.
	 */
	private static int     _defaultRobotPeriod = 5*60; // 5 minutes
	/**
	 * A task that finds strictly more queued records than this discards them all instead of
	 * sending; with 1000, a queue of 1000 is sent and a queue of 1001 is flushed.
	 */
	private static int     _defaultMaxNumberEventsInQueue  = 1000;
	/**
	 * Records per multipart upload; with 100, a task holding 250 records posts batches of 100, 100
	 * and 50.
	 */
	private static int 	   _defaultMaxNumberEventsPerUpload = 100;
	
	/**
	 * Pool threads are named from this prefix plus a running number, e.g. LifecycleAnalytics-1,
	 * LifecycleAnalytics-2.
	 */
	private static final String _threadPrefixName = "LifecycleAnalytics";
	/**
	 * Incremented by _newThread each time the executor asks for a thread.
	 */
	private static int _threadIncrement = 0;
	/**
	 * Name of the admin expression whose value, when the expression exists, replaces the simulated
	 * admin string as the parameter source.
	 */
	private static final String LifecycleAnalyticsDaemon = "LifecycleAnalyticsDaemon"; // name of the expression
	/**
	 * Looked up first as a JVM system property, with the environment variable of the same name as
	 * the fallback.
	 */
	private static final String LifecycleAnalyticsUploadHost = "LIFECYCLE_ANALYTICS_UPLOAD_HOST"; // system property or environment variable naming the upload host

	/**
	 * Fresh random UUID per _initDaemon; it is written into every event and serves as the event id
	 * of the Init monitoring event.
	 */
	private String _DaemonId = null;
	
	/**
	 * The executor, the future and the runnable are kept so that a period change can cancel the
	 * schedule and reschedule the same runnable.
	 */
	private ScheduledExecutorService _executor = null;
	private ScheduledFuture<?>       _future = 	 null;
	private Runnable		          _runnable = null;
	
	/**
	 * Shared queue; it is touched only through the synchronized instance methods at the end of the
	 * class, which lock the daemon object, not _monitoringLock.
	 */
	private ArrayList<ENOCollabTrackerObject> _listObjectsToManage = null;
	// Parameters (can be changed through the AdminString)
	private boolean _manageServicesEventsActivated = false;
	private int 	_numberTasks = 0;
	private int	    _robotPeriod = -1; // in seconds
	private int 	_maxNumberEventsInQueue = -1;
	private int     _maxNumberEventsPerUpload = -1;
	
	// Counters for tracking
	private long _numberEventsSent = 0; // number of user events sent
	/**
	 * The counters accumulate from daemon creation and are never reset; reads go through the
	 * static getters under _monitoringLock.
	 */
	private long _numberUpload = 0;
	private long _numberFlush = 0;
	private long _numberEventsSkipped = 0;
	
	/**
	 * The Init event waits here until the first task that produces monitoring events, because it
	 * takes its tenant and forwarded host from that task's first monitoring event.
	 */
	private ENOCollabTrackerObject _pendingMonitorInitEventToSend = null;
	/**
	 * Set when a task detects a parameter change and sent, like the Init event, with the next
	 * batch of monitoring events.
	 */
	private ENOCollabTrackerObject _pendingMonitorUpdateEventToSend = null;
	// synchronized
	private static final Object _monitoringLock = new Object();
	
	//
	// Initalization of the object creating the event
	//
	public static synchronized ENOCollabTrackerObject InitObject(String serviceCategory, HttpServletRequest requestContext, Context userContext )
	{
		// Returns null, rather than a record, when input is missing, no tenant is known, or event
		// management is off; callers must accept null.
		ENOCollabTrackerObject newObject = null;
		
		// The request is only checked for null here; none of its values are copied into the record
		// by this method.
		if ( (serviceCategory == null) || (requestContext == null) || (userContext == null) )
		{
			// should never
			System.out.println("ENOCollabTracker initEvent Error - missing input");
			return null;
		}
		
		String contextTenantName = userContext.getTenant();
		// A simulated tenant set through SimulateTenant_OdtMode replaces the context tenant for
		// every record.
		if ( GetSimulatedTenantName_OdtMode() != null )
		{
			contextTenantName = GetSimulatedTenantName_OdtMode();
		}
		// Records cannot be routed without a tenant, so an absent or empty one produces no record
		// and no daemon start.
		if ( (null == contextTenantName) || (contextTenantName.isEmpty()) )
		{
			// nothing to do, tenant name required
			return null;
		}
		
		// The method is static synchronized on the class, so two concurrent first calls cannot
		// both run _initDaemon through this path.
		if ( null == _theDaemon )
		{
			_initDaemon();
		}

		// If _initDaemon failed before assigning the singleton, or events are deactivated, the
		// daemon exists or not but no record is created.
		if ( ( null != _theDaemon )
				&&
		 	( _theDaemon.IsManageServicesEventsActivated() == true )
			)
		{
			// event construction
			newObject = _theDaemon._createObjectForEvent (contextTenantName)	;
		}

		return newObject;
	}

	//
	// Append to list that will be copied by Task taking all content and resending it
	//
	public static synchronized void AddObject (ENOCollabTrackerObject object)
	{
		// A null record, a missing daemon or a deactivated daemon each drop the record silently,
		// so nothing is queued while management is off.
		if ( null != object )
		{
			if ( ( null != _theDaemon )
						&&
			 		( _theDaemon.IsManageServicesEventsActivated() == true )
				)
			{
				_theDaemon._addObjectInListObjectsToManage(object);
			}
		}

		
	}

	// Reporting
	public static boolean IsDaemonRunning()
	{
		// Each reporting getter returns false or 0 before the daemon exists, so callers can poll
		// them at any time.
		synchronized (_monitoringLock) {
			return (_theDaemon != null);
		}
	}
	public static long GetNumberEventsSent()
	{
		synchronized (_monitoringLock) {
			return ( _theDaemon == null ? 0 : _theDaemon._numberEventsSent );
		}
	}
	public static long GetNumberUpload()
	{
		synchronized (_monitoringLock) {
			return ( _theDaemon == null ? 0 : _theDaemon._numberUpload );
		}
	}
	public static long GetNumberFlush()
	{
		synchronized (_monitoringLock) {
			return ( _theDaemon == null ? 0 : _theDaemon._numberFlush );
		}
	}
	public static long GetNumberEventsSkipped()
	{
		synchronized (_monitoringLock) {
			return ( _theDaemon == null ? 0 : _theDaemon._numberEventsSkipped );
		}
	}
	
	//
	// Daemon parameters
	//
	public boolean IsManageServicesEventsActivated()
	{
		// The activation flag can be flipped by a task thread during a parameter refresh, hence
		// the lock on every read.
		synchronized (_monitoringLock) {
			return _manageServicesEventsActivated;
		}
	}
	public int GetRobotPeriod()
	{
		synchronized (_monitoringLock) {
			return _robotPeriod;
		}
	}
	public int GetMaxNumberEventsInQueue()
	{
		synchronized (_monitoringLock) {
			return _maxNumberEventsInQueue;
		}
	}
	public int GetMaxNumberEventsPerUpload()
	{
		synchronized (_monitoringLock) {
			return _maxNumberEventsPerUpload;
		}
	}
	
	/**
	 * These setters are private and called only from _updateDaemonParametersFromAdminStringIfAny.
	 */
	private void SetManageEventActivated(boolean managed)
	{
		synchronized (_monitoringLock) {
			_manageServicesEventsActivated = managed;
		}
	}
	private void SetMaxNumberEventsInQueue(int number)
	{
		synchronized (_monitoringLock) {
			_maxNumberEventsInQueue = number;
		}
	}
	private void SetRobotPeriod(int period)
	{
		synchronized (_monitoringLock) {
			_robotPeriod = period;
		}
	}

	private void _incrementNumberEvent ()
	{
		synchronized (_monitoringLock) {
			_numberEventsSent++;
		}
	}
	private void _incrementNumberUpload ()
	{
		synchronized (_monitoringLock) {
			_numberUpload++;
		}
	}
	private void _incrementNumberFlush ()
	{
		synchronized (_monitoringLock) {
			_numberFlush++;
		}
	}
	/**
	 * Adds a whole batch count at once, e.g. 1200 when a queue of 1200 is flushed.
	 */
	private void _incrementNumberEventsSkipped (int number)
	{
		synchronized (_monitoringLock) {
			_numberEventsSkipped += number;
		}
	}
	
	/**
	 * Both pending slots are written by _initDaemon or a task and cleared after the event is
	 * queued for sending.
	 */
	private void SetPendingMonitorInitEventToSend ( ENOCollabTrackerObject object ) 
	{
		synchronized (_monitoringLock) {
			_pendingMonitorInitEventToSend = object;
		}
	}	
	private void SetPendingMonitorUpdateEventToSend ( ENOCollabTrackerObject object ) 
	{
		synchronized (_monitoringLock) {
			_pendingMonitorUpdateEventToSend = object;
		}
	}	
	private ENOCollabTrackerObject GetPendingMonitorInitEventToSend () 
	{
		synchronized (_monitoringLock) {
			return _pendingMonitorInitEventToSend;
		}
	}	
	private ENOCollabTrackerObject GetPendingMonitorUpdateEventToSend () 
	{
		synchronized (_monitoringLock) {
			return _pendingMonitorUpdateEventToSend;
		}
	}	

	//
	// Special Options for debug and output
	//
	private static boolean _isUploadDeactivated = false;
	private static boolean _dumpCreatedEvents = false;
	private static String _simulated_tenant_name = null;
	private static String _simulated_admin_string = null;
	
	/**
	 * Once set, _uploadPayload returns false before any HTTP call, so events are still built and
	 * counted but never posted and the upload counter stays unchanged.
	 */
	public static void DeactivateUpload_OdtMode() 
	{
		System.out.println("ENOCollabTrackerDaemon ODT MODE Events Upload Deactivated");
        _isUploadDeactivated = true;
	}
	
	public static boolean IsUploadDeactivated_OdtMode() 
	{		
        return _isUploadDeactivated;
	}
	
	/**
	 * When set, TraceDebugEvent prints every built event JSON to standard output.
	 */
	public static void DumpCreatedEvents_OdtMode() 
	{
		System.out.println("ENOCollabTrackerDaemon ODT MODE Dump Created Events");
        _dumpCreatedEvents = true;
	}
	
	public static boolean IsCreatedEventsToDump_OdtMode() 
	{
        return _dumpCreatedEvents;
	}
	
	/**
	 * Takes effect for InitObject calls made afterwards; records created earlier keep their
	 * tenant.
	 */
	public static void SimulateTenant_OdtMode(String tenant_name) 
	{
		System.out.println("ENOCollabTrackerDaemon ODT MODE SIMULATING TENANT - Tenant Name: " + tenant_name);
        _simulated_tenant_name = tenant_name;	
	}
	
	public static String GetSimulatedTenantName_OdtMode() 
	{
        return _simulated_tenant_name;
	}
	
	/**
	 * The simulated string is the parameter source only when the admin expression does not exist;
	 * an existing expression wins.
	 */
	public static void SimulateAdminString_OdtMode(String admin_string) 
	{
		System.out.println("ENOCollabTrackerDaemon ODT MODE SIMULATING ADMIN STRING: " + admin_string);
        _simulated_admin_string = admin_string;	
	}
	
	public static String GetSimulatedAdminString_OdtMode() 
	{
        return _simulated_admin_string;
	}
	
	/**
	 * The argument order puts the per-upload limit before the queue limit; the number of tasks and
	 * the per-upload limit are read only when the daemon starts, while the activation, period and
	 * queue defaults are also the fallback on every parameter refresh.
	 */
	public static void SetDefaultParameters_OdtMode(boolean defaultManageServicesEventsActivated, 
												  int defaultNumberTasks, 
												  int defaultRobotPeriod, 
											 	  int defaultMaxNumberEventsPerUpload, 
												  int defaultMaxNumberEventsInQueue) 
	{
		System.out.println("ENOCollabTrackerDaemon ODT MODE OVERRIDING DEFAULT PARAMETERS");
		_defaultManageServicesEventsActivated = defaultManageServicesEventsActivated;
		_defaultNumberTasks = defaultNumberTasks;
		_defaultRobotPeriod = defaultRobotPeriod;
		_defaultMaxNumberEventsPerUpload = defaultMaxNumberEventsPerUpload;
		_defaultMaxNumberEventsInQueue = defaultMaxNumberEventsInQueue;
	}
	
	// ******************************************************************************************************************************************************
	//
	// Traces
	//
	static final Logger _logger = LoggerFactory.getLogger(ENOCollabTrackerDaemon.class);
	/**
	 * Used only to timestamp the standard-output line written by TraceUnexpectedException.
	 */
	static final SimpleDateFormat _formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SS");

	private static void TraceMonitor(String trace)
	{
		_logger.info(trace) ;
	}
	
	/**
	 * Each getter takes the lock on its own, so the four counters printed may come from slightly
	 * different moments.
	 */
	private void TraceMonitorNumbers ()
	{
		TraceMonitor ( "Events Counters - Sent Events:" + GetNumberEventsSent() + " - Skipped Events:" + GetNumberEventsSkipped() + " - Uploads:" + GetNumberUpload() + " - Flushes:" + GetNumberFlush() );
		// Prints the type cache kept by ENOCollabTrackerServices, which grows when
		// _enrichTypesCache asks it to read unknown types.
		TraceMonitor ( ENOCollabTrackerServices.dumpTypesCache() );
		// can help for understanding the volume of objects previously loaded 
	}
	private void TraceMonitorParameters ()
	{
		// _numberTasks is read without the lock because it is set only once, in _initDaemon.
		TraceMonitor ( "Number parallel tasks: " + _numberTasks );
		TraceMonitor ( "Each task launched every " + GetRobotPeriod() + " seconds" );
		if ( IsManageServicesEventsActivated() == true )
		{
			TraceMonitor ( "Services events management: ON" );
			TraceMonitor ( "Max number events per upload: " + GetMaxNumberEventsPerUpload() );
			TraceMonitor ( "Max number events in queue before flush: " + GetMaxNumberEventsInQueue() );
		}
		else
		{
			TraceMonitor ( "Management of services events: OFF");
		}
	}
	
	// Debug traces are disabled
	private static void TraceDebug(String trace)
	{
	}
	
	/**
	 * Output goes to standard output, not the logger, and only after DumpCreatedEvents_OdtMode has
	 * been called.
	 */
	private static void TraceDebugEvent(String trace)
	{
		if ( IsCreatedEventsToDump_OdtMode() )
		{
 	     	System.out.println( "ENOCollabTrackerDaemon " + trace );
		}
	}
	
	
	private static void TraceUnexpectedException (String method, Exception e)
	{
		// The logger gets only the method name; the exception text, timestamp, thread name and
		// stack trace go to standard output.
		_logger.info( method + " Unexpected Exception ");
		
		System.out.println(_formatter.format(new Date())+ " [" + Thread.currentThread().getName() + "] ENOCollabTrackerDaemon " + method + " Unexpected Exception " + e.toString() );
		e.printStackTrace();
	}
	
	// ******************************************************************************************************************************************************
	//
	// The service loop
	//
	private ENOCollabTrackerDaemon()
	{
	}
	
	/**
	 * Runs under the class lock of InitObject. It sets up the singleton, applies the defaults and
	 * any admin override, creates the queue, then starts the schedule. Last, it parks an Init
	 * monitoring event that the first productive task will send.
	 */
	private static void _initDaemon() 
	{
		long startTime = 0;
	    long endTime = 0;
	    long diffTime = -1;
		startTime = System.currentTimeMillis();
    	try 
    	{
    		// Keeps an existing instance if _initDaemon is ever reached with one already assigned.
    		if ( null == _theDaemon )
    		{
    			_theDaemon = new ENOCollabTrackerDaemon();
    		}
    		if ( null != _theDaemon )
    		{
    			
    			_theDaemon._DaemonId = UUID.randomUUID().toString();
    			
    			TraceMonitor ( "Daemon Initialization - DaemonId : " + _theDaemon._DaemonId );

    			// The number of tasks comes only from the default; the admin string cannot change
    			// the pool size.
    			_theDaemon._numberTasks = _defaultNumberTasks;
    			// configuration can be changed through a ADMIN expression so we read them
    			
    			// Default values
    			_theDaemon._manageServicesEventsActivated = _defaultManageServicesEventsActivated;
    			_theDaemon._robotPeriod 			  	  = _defaultRobotPeriod;
    			_theDaemon._maxNumberEventsInQueue 		  = _defaultMaxNumberEventsInQueue;
    			_theDaemon._maxNumberEventsPerUpload      = _defaultMaxNumberEventsPerUpload;

    			// inTask is false because the executor and future do not exist yet, so a changed
    			// period must not trigger a reschedule here.
    			if ( _theDaemon._updateDaemonParametersFromAdminStringIfAny(false) /* initalisation */ )
    			{
    				TraceMonitor ( "Daemon Parameters - request to override default parameters" );
    			}
    			
        		_theDaemon.TraceMonitorParameters();
        		
    			
        		// The queue is created before the schedule starts, so the first run never sees a
        		// null list.
        		_theDaemon._listObjectsToManage = new ArrayList<ENOCollabTrackerObject> ();

        		// scheduleAtFixedRate never runs one scheduled runnable concurrently with itself,
        		// so runs of this task are serialized even with several pool threads.
        		_theDaemon._executor = Executors.newScheduledThreadPool( _theDaemon._numberTasks ,  ENOCollabTrackerDaemon::_newThread );
    			// runnable wrapper from static Task
    			_theDaemon._runnable = new Runnable()
    	                   {
    	                       @Override
    	                       public void run()
    	                       {
    	                    	   // The runnable goes through the static singleton rather than
    	                    	   // capturing an instance.
    	                    	   _theDaemon._runTask();
    	                       }
    	                   };
	            // The first run happens one full period after start, e.g. 300 seconds with the
	            // default period.
	            _theDaemon._future = _theDaemon._executor.scheduleAtFixedRate(_theDaemon._runnable /* from the static task */, _theDaemon._robotPeriod, _theDaemon._robotPeriod /*offset*/, TimeUnit.SECONDS );
    			
    			endTime = System.currentTimeMillis();
    			// diffTime is the initialization time in milliseconds, reported as the elapsed
    			// value of the Init event.
    			diffTime = endTime - startTime;
    			
    			// The Init event carries no counts and no tenant yet; it waits in the pending slot
    			// until _completeAndPushPendingMonitorObjectsToList fills in the tenant and host.
    			_theDaemon.SetPendingMonitorInitEventToSend( _theDaemon._createObjectForMonitoringEvent(ENOCollabTrackerConstant.Init, startTime, diffTime, ENOCollabTrackerObject.DEFAULT_LONG_VALUE /* number objects */, ENOCollabTrackerObject.DEFAULT_LONG_VALUE /*number types */, null ) );
    		}
    		TraceMonitor ("Daemon Initialization elapsed " + diffTime + " ms");
    	}
    	catch (Exception e) 
    	{
    		// Any exception here is only traced; the singleton may already be assigned with the
    		// fields set before the failure.
    		TraceUnexpectedException ("_initDaemon", e);
    	}
	}

	//
	// Thread factory for the scheduled executor
	//
	private static Thread _newThread(Runnable r) 
	{
		// _theDaemon is assigned before the executor is created, so threads are built whenever the
		// pool asks for one.
		Thread t = null;
    	if ( null != _theDaemon )
    	{
    		_threadIncrement++;
    		String tName = _threadPrefixName;
    		tName += "-";
    		tName += _threadIncrement;
	        t = new Thread (null /* group*/ , r, tName);
	        // Daemon threads do not keep the JVM alive at shutdown.
	        t.setDaemon(true);
    	}
        return t;
    }
	
	//
	// WILL BE CALLED BY SERVER TASK
    //
	// Take the list and call services
	// Call services
	//
	// 
	private void _runTask()
	{
		// Each scheduled run refreshes the parameters, then decides between doing nothing,
		// flushing the queue, or sending it. It then sends any monitoring events the run produced.
		// Exceptions are traced and swallowed so the fixed-rate schedule keeps running.
		long startTime = 0;
	    long endTime = 0;
	    long diffTime = 0;
		
		try {
			// A new id per run; it labels traces, goes into each event's task field, and is the
			// event id of the Task monitoring event.
			String taskId = UUID.randomUUID().toString();
			startTime = System.currentTimeMillis();
			
			TraceMonitor( "Task Start - TaskId:" + taskId + " - DaemonId:" + _theDaemon._DaemonId );
			
			ArrayList<ENOCollabTrackerObject> monitorList = new ArrayList<ENOCollabTrackerObject>();
			
			// Allow to retrieve parameters to stop/restart/change period with ADMIN
			if ( true == _updateDaemonParametersFromAdminStringIfAny(true))
			{
				TraceMonitor ( "Daemon Parameters - Request to change parameters" );
				TraceMonitor ( "New Daemon Parameters are:");
				TraceMonitorParameters();
				SetPendingMonitorUpdateEventToSend( _createObjectForMonitoringEvent(ENOCollabTrackerConstant.Update, startTime, ENOCollabTrackerObject.DEFAULT_LONG_VALUE, ENOCollabTrackerObject.DEFAULT_LONG_VALUE, ENOCollabTrackerObject.DEFAULT_LONG_VALUE, null) );
			}

			//
			// Get local list
			// Decide if there is nothing to do, or need to flush due to too many elements, or if process them
			//
				
			int numberOfEventsToSend = _getSizeOfListObjectsToManage();
			// No treatment if services events are not managed
			if ( IsManageServicesEventsActivated() == false )
			{
				TraceMonitor( "No event sent - As management of services events is deactivated");
			}
			else
			if ( numberOfEventsToSend == 0 )
			{
				TraceMonitor( "No event to send");
			} 
			else
			if ( numberOfEventsToSend > _maxNumberEventsInQueue )
			{
				// Too many events, ERROR, flush the list
				ENOCollabTrackerObject object = _getFirstObjectInList();
				int skippedEvents = _clearListObjectsToManage (); // clean
				TraceMonitor( "ALERT. Too many events to manage. Flushing list of events. Skipping " + skippedEvents + " events");
		
				_incrementNumberFlush ( );
				_incrementNumberEventsSkipped( skippedEvents );
				// For a flush, the numberObjects slot of the monitoring event holds the number of
				// skipped records.
				monitorList.add( _createObjectForMonitoringEvent(ENOCollabTrackerConstant.Flush, startTime, ENOCollabTrackerObject.DEFAULT_LONG_VALUE, skippedEvents, ENOCollabTrackerObject.DEFAULT_LONG_VALUE, object) );
			}
			else
			{
				// The first record supplies the tenant and host for the Task monitoring event.
				ENOCollabTrackerObject object = _getFirstObjectInList();
				// normal case
				// copy the empty the queue
				ArrayList<ENOCollabTrackerObject> list =  _copyAndClearListObjectsToManage() ;
				// loop
				
				// list of events to manage
				numberOfEventsToSend = list.size();
				
				ArrayList<ENOCollabTrackerObject> listMonitorEvent = null;
					
				TraceMonitor( "Managing " + numberOfEventsToSend + " events in this task");
				// Returns Compute and Upload monitoring events for each batch sent; the null guard
				// covers the case where nothing came back.
				listMonitorEvent =  _sendServicesEventsFromObjects(list, taskId );
				if ( listMonitorEvent != null ) monitorList.addAll(listMonitorEvent);
				int numberTypes = ENOCollabTrackerServices.numberCachedTypes();
				// The Task event reports the whole run time, the number of records processed, and
				// the current number of cached types.
				monitorList.add( _createObjectForMonitoringEvent(ENOCollabTrackerConstant.Task, startTime, System.currentTimeMillis() - startTime, numberOfEventsToSend, numberTypes, object) );
			}

			TraceMonitorNumbers(); // just print information with updateddata
			
			//
			// traces and calls to monitoring service if available
			//
			if ( monitorList.size() > 0 )
			{
				// The first monitoring event is taken before the pending ones are inserted, so
				// they borrow the tenant and host of a real record.
				_completeAndPushPendingMonitorObjectsToList( monitorList, monitorList.get(0) );
				_sendMonitorEventsFromObjects( monitorList, taskId );
			}
			
			endTime = System.currentTimeMillis();
			diffTime = endTime - startTime;
			TraceMonitor( "Task End - taskId:" + taskId + " - elapsed " + diffTime + " ms");
		} catch (Exception e) 
		{	
			TraceUnexpectedException ( "_runTask",e);
		}
	}

	//
	// read the string to change web service behavior
	//
	// admin_string : activate_period_<Integer>_flush_<integer>
	// default is activated, 300 seconds, 1000
	public boolean _updateDaemonParametersFromAdminStringIfAny (boolean inTask)
	{
		// Returns true only when at least one parameter actually changed on the daemon.
		boolean parameterModified = false;
		
		//Init with unitialised ones or default
		boolean ManageServicesEventsActivated = _defaultManageServicesEventsActivated;
		int     MaxNumberEventsInQueue = _defaultMaxNumberEventsInQueue;
		int     RobotPeriod = _defaultRobotPeriod;
		
		// Admin property
		// example of admin property   "activate_period_200_flush_333" and "deactivate_period_200_flush_333"
		
		// Initial : for ODT
			
        try {
            // The simulated string is only a starting point; it is replaced when the admin
            // expression exists.
            String admin_string = GetSimulatedAdminString_OdtMode();
       
	        // The context is created with an empty string and pushed before the MQL calls, and
	        // try-with-resources closes it afterwards.
	        try (Context context = new Context("")) {
	            // push empty context 
	            ContextUtil.pushContext(context);
	                
	        	// list to be able to know if it exists or not
	            String sRes = MqlUtil.mqlCommand(context, "list expr $1" , new String [] {LifecycleAnalyticsDaemon});
	            // A non-empty result of "list expr" is taken as proof that the expression exists.
	            if ( sRes != null && !sRes.isEmpty() )
	            {
		            TraceDebug("got a " + LifecycleAnalyticsDaemon + " expression");
			        admin_string = MqlUtil.mqlCommand(context,"print expr $1 select value dump", new String [] {LifecycleAnalyticsDaemon} ).trim();
	            }
	            
	        } 
	        catch (Exception e)
			{
	        	TraceUnexpectedException("_updateDaemonParametersFromAdminStringIfAny context ", e);
	        	// If the expression cannot be read, no parameter is touched and false is returned,
	        	// so the current configuration stays in force.
	        	return parameterModified; // expression not read: keep the current parameters
			}

		String[] parts = null;
		if ( admin_string != null )
		{
			// For example, "activate_period_200_flush_333" splits into activate, period, 200,
			// flush, 333, which is five parts.
			parts = admin_string.split("_"); // can be activate or activate_period_<Integer>_flush_<integer> in any order

			int nInputs = parts.length; 
			// everything in 1 part when the daemon stopped 

			if ( nInputs < 1 
				||  nInputs > 5  )
			{
				// Can have a period setting and not power status
				TraceMonitor("admin_daemon_string " + admin_string + "has incorrect format" );
			}
			else
			{
				// hardcopy of configuration
				if ( parts[0].equals("deactivate") )
				{
					ManageServicesEventsActivated = false;
				} 
				else
				if ( parts[0].equals("activate") )
				{
					ManageServicesEventsActivated = true;
				}
				
				// Key-value pairs are read from index 1 on, so their order is free, but a key in
				// the first position is not read: "period_200_flush_333" sets flush to 333 and
				// leaves the period at its default.
				for ( int i=1; i < nInputs; i++ ) 
				{
					if (  parts[i].equals("flush") && (i+1) < nInputs )
					{
						// A non-numeric value makes Integer.valueOf throw; the outer catch then
						// skips every runtime change below, including activation.
						MaxNumberEventsInQueue = Integer.valueOf(parts[i+1]);
					}
					if (  parts[i].equals("period") && (i+1) < nInputs )
					{
						RobotPeriod = Integer.valueOf(parts[i+1]);
					}
				}
			}
		}

		//
		// Change at Runtime
		//
		if ( ManageServicesEventsActivated != _theDaemon.IsManageServicesEventsActivated() )
		{
			TraceDebug( "_updateDaemonParametersFromAdminStringIfAny - ManageServicesEventsActivated change" );
			_theDaemon.SetManageEventActivated(ManageServicesEventsActivated);
			parameterModified = true;
		}
		// Zero or negative limits and periods are ignored and the current value is kept.
		if ( MaxNumberEventsInQueue > 0 && MaxNumberEventsInQueue != _theDaemon.GetMaxNumberEventsInQueue() )
		{
			TraceDebug( "_updateDaemonParametersFromAdminStringIfAny - MaxNumberEventsInQueue change" );
			_theDaemon.SetMaxNumberEventsInQueue(MaxNumberEventsInQueue);
			parameterModified = true;
		}
		if ( RobotPeriod > 0 && RobotPeriod != _theDaemon.GetRobotPeriod() )
		{
			TraceDebug( "_updateDaemonParametersFromAdminStringIfAny - RobotPeriod change" );
			_theDaemon.SetRobotPeriod(RobotPeriod);
			// The schedule is rebuilt only from a running task; at initialization the first
			// schedule already uses the new period.
			if ( inTask ) 
			{
				// when admin change, reschedule the Runnable to take new parameter (if in the task/not init)
				_theDaemon._future.cancel( false /* wait for task to complete*/ );
				_theDaemon._future = _theDaemon._executor.scheduleAtFixedRate(_theDaemon._runnable /* from the static task */, _theDaemon._robotPeriod, _theDaemon._robotPeriod, TimeUnit.SECONDS );
			}
			parameterModified = true;
		}
	        
		}
		catch (Exception e )
		{
			TraceUnexpectedException("_updateDaemonParametersFromAdminStringIfAny", e);
		}
		return parameterModified;
	}
	
	// ******************************************************************************************************************************************************
	//
	// Creates and sends the events toward outside
	//
	//
	// initialize the object
	//
	private ENOCollabTrackerObject _createObjectForEvent (String tenantName )
	{
		// Only the tenant and the creation time are set; the creation time later becomes the event
		// start date.
		ENOCollabTrackerObject object = new ENOCollabTrackerObject();
		object.contextTenantName = tenantName;
		object.initTime = System.currentTimeMillis();
		return object;
	}
	
	//
	// Event generator for class to Json
	//
	private String _buildEventFromObject (ENOCollabTrackerObject object, String taskId, long startDateEvent )
	{
		// Returns null when any step throws; the caller leaves that record out and still sends the
		// rest of the batch.
		String eventJsonString = null;
		try {

			//
			// Calculate and convert some elements before insering them in json
			//
			String hashed_username = null;
			if ( null != object.contextUser ) 
				hashed_username = DatatypeConverter.printHexBinary(MessageDigest.getInstance("SHA-256").digest(object.contextUser.getBytes()));
			String web_service_name = null;
			if ( null != object.requestURI )
			{
				// The service name is the text after "resources" minus its first character:
				// "/app/resources/v1/items" gives "v1/items". A URI without "resources", or with
				// it more than once, yields no name.
				String[] parts = object.requestURI.split( "resources" );
				if ( parts.length == 2 )				
				{
					web_service_name = parts[1].substring(1);
				}
			}
			
	    	// A null event id makes _initEvent generate a random UUID.
	    	JsonObjectBuilder builder = _initEvent ( startDateEvent, object.initTime, null );

			builder.add(ENOCollabTrackerConstant.daemon__id, _theDaemon._DaemonId);
			builder.add(ENOCollabTrackerConstant.daemon__task_id, taskId );
			
	    	// The tenant is uppercased in the event; the record keeps its original case.
	    	_addToJson_if_not_empty_and_not_null( builder, ENOCollabTrackerConstant.tenant__id, object.contextTenantName != null ? object.contextTenantName.toUpperCase() : null );
					
			// Validation
			_addToJson_if_not_empty_and_not_null( builder, ENOCollabTrackerConstant.source__address, object.requestHeaderXForwardedFor );
			_addToJson_if_not_empty_and_not_null( builder, ENOCollabTrackerConstant.user__hash, hashed_username);
			
			// Service
			_addToJson_if_not_empty_and_not_null( builder, ENOCollabTrackerConstant.web_service__category, object.serviceCategory );
			_addToJson_if_not_empty_and_not_null( builder, ENOCollabTrackerConstant.web_service__name, web_service_name );
			_addToJson_if_not_empty_and_not_null( builder, ENOCollabTrackerConstant.web_service__status, object.serviceStatus );
			_addToJson_if_not_empty_and_not_null( builder, ENOCollabTrackerConstant.web_service__error, object.serviceError );
			// Every record event is tagged with the validation action.
			builder.add(ENOCollabTrackerConstant.event__action, ENOCollabTrackerConstant.validation);

			JsonObject metricsObject;
			// Client application and label come from a "metrics" object in the request. When both
			// request representations carry one, the second is added later and its values replace
			// the first for the same keys.
			if ( object.requestInputMessage != null && object.requestInputMessage.containsKey( ENOCollabTrackerConstant.metrics ) )
			{
				metricsObject = object.requestInputMessage.getJsonObject(ENOCollabTrackerConstant.metrics);
				if ( metricsObject.containsKey( ENOCollabTrackerConstant.client_app_domain ) ) _addToJson_if_not_empty_and_not_null( builder, ENOCollabTrackerConstant.client__app__domain, metricsObject.getString(ENOCollabTrackerConstant.client_app_domain) );
				if ( metricsObject.containsKey( ENOCollabTrackerConstant.client_app_name ) ) _addToJson_if_not_empty_and_not_null( builder, ENOCollabTrackerConstant.client__app__name, metricsObject.getString(ENOCollabTrackerConstant.client_app_name) );
				if ( metricsObject.containsKey( ENOCollabTrackerConstant.UXName ) ) _addToJson_if_not_empty_and_not_null( builder, ENOCollabTrackerConstant.event__label, metricsObject.getString(ENOCollabTrackerConstant.UXName) );
			}
			
			JSONObject metricsObject2;
			// For those that have JSON instead
			if ( object.requestInputMessage2 != null && object.requestInputMessage2.contains( ENOCollabTrackerConstant.metrics ))
			{
				metricsObject2 = object.requestInputMessage2.getJSONObject(ENOCollabTrackerConstant.metrics);
				if ( metricsObject2.contains( ENOCollabTrackerConstant.client_app_domain ) ) _addToJson_if_not_empty_and_not_null( builder, ENOCollabTrackerConstant.client__app__domain, metricsObject2.getString(ENOCollabTrackerConstant.client_app_domain) );
				if ( metricsObject2.contains( ENOCollabTrackerConstant.client_app_name ) ) _addToJson_if_not_empty_and_not_null( builder, ENOCollabTrackerConstant.client__app__name, metricsObject2.getString(ENOCollabTrackerConstant.client_app_name) );
				if ( metricsObject2.contains( ENOCollabTrackerConstant.UXName ) ) _addToJson_if_not_empty_and_not_null( builder, ENOCollabTrackerConstant.event__label, metricsObject2.getString(ENOCollabTrackerConstant.UXName) );
			}
			
			
			// OPTIONAL
			_addToJson_if_not_empty_and_not_null( builder, ENOCollabTrackerConstant.object__type, object.objectType );
			// The type array and the count are written only when _computeAttributesOfObject set
			// them; otherwise the keys are absent.
			if ( object.objectTypes!= null) builder.add(ENOCollabTrackerConstant.object__types, object.objectTypes );
			if ( object.numberObjects!= ENOCollabTrackerObject.DEFAULT_LONG_VALUE) builder.add(ENOCollabTrackerConstant.event__value, object.numberObjects );
			builder.add(ENOCollabTrackerConstant.web_service__duration, object.elapsedTime);
			// Integer division gives the per-object duration, e.g. 950 ms over 4 objects gives
			// 237.
			_addToJson_duration_per_object ( builder, ENOCollabTrackerConstant.web_service__duration_per_object, object.elapsedTime, object.numberObjects );
			// average_time_per_object

						
			eventJsonString =  builder.build().toString();
			
		} catch (Exception e )
		{
			TraceUnexpectedException( "_buildEventFromObject", e );
		}
		return eventJsonString;
	}
	
	//
	// Update the objects with computed values
	// Can take from a list objects the serviceCategory = null as they are the result of  _computeAttributesOfObject
	//
	private ArrayList<ENOCollabTrackerObject> _computeAttributesOfObjects ( ArrayList<ENOCollabTrackerObject> listServicesEventToSend, int step )
	{
		// Returns the records whose payload held types not yet in the cache, or null when there
		// are none; step 2's result is ignored by the caller.
		TraceDebug("_computeAttributesOfObjects step " + step);
		int index;

		ArrayList<ENOCollabTrackerObject> objectsToRecheck = null; // do not send back same list as new

		if ( listServicesEventToSend != null )
		{
			for (index = 0 ; index < listServicesEventToSend.size(); index++)
			{
				ENOCollabTrackerObject object = listServicesEventToSend.get(index);
				
				ENOCollabTrackerObject objectToRecheck = _computeAttributesOfObject ( object, step );
				if ( objectToRecheck != null )
				{
					// Push objects to be checked again
					if ( objectsToRecheck == null) objectsToRecheck = new ArrayList<ENOCollabTrackerObject> ();
					objectsToRecheck.add( objectToRecheck );
				}
			}
		}
		return objectsToRecheck;		
	}
	
	/**
	 * Step 1 derives the object count, types, status and error code; step 2 re-reads only the
	 * types of records flagged in step 1, after the type cache has been enriched.
	 */
	private ENOCollabTrackerObject _computeAttributesOfObject ( ENOCollabTrackerObject object, int step )
	{
		ENOCollabTrackerObject objectToRecheck = null;
		
		try
		{
			// No check for sucessed and not inited	
			// 
			if ( object.serviceCategory == null)  return objectToRecheck;
			
			// Step 1 runs only when the count is still unset; step 2 always re-reads so that newly
			// cached types replace the raw names.
			if ( object.numberObjects == ENOCollabTrackerObject.DEFAULT_LONG_VALUE || step == 2 )
			{
				JsonArray jsonRequestArray = null;
				JSONArray jsonRequestArray2 = null;
				// If several of these keys are present, the last one checked wins: create over
				// requests over data.
				if ( object.requestInputMessage != null && object.requestInputMessage.containsKey( ENOCollabTrackerConstant.data ))
				{
					jsonRequestArray = object.requestInputMessage.getJsonArray(ENOCollabTrackerConstant.data);
				}
				if ( object.requestInputMessage != null && object.requestInputMessage.containsKey( ENOCollabTrackerConstant.requests ))
				{
					jsonRequestArray = object.requestInputMessage.getJsonArray(ENOCollabTrackerConstant.requests);
				}
				if ( object.requestInputMessage != null && object.requestInputMessage.containsKey( ENOCollabTrackerConstant.create ))
				{
					jsonRequestArray = object.requestInputMessage.getJsonArray(ENOCollabTrackerConstant.create);
				}

				// For those that have JSON instead
				if ( object.requestInputMessage2 != null && object.requestInputMessage2.contains( ENOCollabTrackerConstant.data ))
				{
					jsonRequestArray2 = object.requestInputMessage2.getJSONArray(ENOCollabTrackerConstant.data);
				}
				
				if ( jsonRequestArray != null || jsonRequestArray2 != null )
				{
					// The first request representation takes precedence for the count when both
					// hold an array.
					int iObjectsLength = jsonRequestArray!=null ? jsonRequestArray.size() : jsonRequestArray2!=null ? jsonRequestArray2.length() : 0;						

					int iObjects = 0;
					// Types are examined for at most 10 objects; larger payloads are only counted.
					if ( iObjectsLength <= 10  ) 
					{
						// typeResolved turns true only when at least one object carries a
						// non-empty type.
						boolean typeResolved = false;
						JsonArrayBuilder builder = Json.createArrayBuilder(); 
						String commonType_forEvent = null; // if all the same is > 2 objects

						// When both arrays are present, the type read from the second one replaces
						// the first for the same index.
						for (iObjects = 0; iObjects < iObjectsLength ; iObjects++) 
						{
							String objectType = null;
							
							if ( jsonRequestArray != null )
							{
								JsonObject requestObject = jsonRequestArray.getJsonObject(iObjects);			
								
								if ( requestObject.containsKey(ENOCollabTrackerConstant.type) )
								{
									objectType = requestObject.getString(ENOCollabTrackerConstant.type);
								}
							}
							if ( jsonRequestArray2 != null )
							{
								JSONObject requestObject = jsonRequestArray2.getJSONObject(iObjects);			
								
								if ( requestObject.contains(ENOCollabTrackerConstant.type) )
								{
									objectType = requestObject.getString(ENOCollabTrackerConstant.type);
								}
							}
							//
							// Check Type: Retrieve OOTB parent if necessary and if not found, put as-it
							//
							if ( (objectType != null) && (!objectType.isEmpty()) )
							{
								typeResolved = true;
								// A cached entry replaces the payload type; a miss keeps the
								// payload type as is.
								String replaceKnownType = ENOCollabTrackerServices.get_OOTB_Type_From_Types_Cache ( object.contextTenantName, objectType );
								if ( replaceKnownType != null )
								{
									objectType = replaceKnownType;
								}
								else
								{
									// In step 1 an unknown type is collected on the record and the
									// record is flagged for a second pass; in step 2 an unknown
									// type stays unchanged.
									if ( step == 1 )
									{
										// no object to read again (credential), so take it now and come back with a enriched cache to avoid to do It again at next step
										if (object.payload_types_not_yet_in_cache == null ) object.payload_types_not_yet_in_cache = new HashSet<String>();
										object.payload_types_not_yet_in_cache.add( objectType );								
										objectToRecheck = object;
									}
								}
							}
							else
							{
								// Objects without a type still count, under the placeholder type.
								objectType = ENOCollabTrackerConstant.emptyType;
							}
							// With types A, A the event type is A; with A, B, A it becomes the
							// multi-type placeholder, since any later type differs from it.
							if ( commonType_forEvent == null)
							{
								commonType_forEvent = objectType;
							}
							else if ( !commonType_forEvent.equals(objectType) )
							{
								// we could go an hashmap if we need more
								commonType_forEvent = ENOCollabTrackerConstant.multiType;  // put an invalid type with more than one
							}
							// add all to an Json array to report number of objects per type in  event
							builder = builder.add(objectType);
						} // for
						// If no object had a type, objectType and objectTypes keep their earlier
						// values.
						if ( typeResolved )
						{
							object.objectType = commonType_forEvent; // for the event at object level
							object.objectTypes = builder.build();	
						}
					} // if number of objects not too much ...
					// Count to all
					object.numberObjects = iObjectsLength;
				} // input for objects not null
			} // reading input including objects
			
			// Status and error are derived only once, in step 1.
			if ( step == 1 )
			{
				// reading status once
				// also check the output even if input is ok
				if ( object.serviceStatus == null || object.serviceStatus.equals(ENOCollabTrackerConstant.success) )
				{ // successful or unknwn, recheck
					String serviceStatus = null;
					if ( object.requestOutputMessage!=null && object.requestOutputMessage.containsKey( ENOCollabTrackerConstant.status ))
					{
						serviceStatus = object.requestOutputMessage.getString(ENOCollabTrackerConstant.status);
					}
					if ( object.requestOutputMessage2!=null && object.requestOutputMessage2.contains( ENOCollabTrackerConstant.status ))
					{
						serviceStatus = object.requestOutputMessage2.getString(ENOCollabTrackerConstant.status);
					}
					
					if ( serviceStatus != null 
							&& ( serviceStatus.equals(ENOCollabTrackerConstant.failure) || serviceStatus.equals(ENOCollabTrackerConstant.error) )
							) {
						object.serviceStatus = ENOCollabTrackerConstant.failure;
					}
				}
				// The error code is taken from the first entry of the error report, else of the
				// error list; the second representation is read after the first and replaces its
				// code.
				if ( object.serviceStatus != null && object.serviceStatus.equals(ENOCollabTrackerConstant.failure) )
				{ // failed, find error
	
					if ( object.requestOutputMessage != null )
					{
					 
						 // try to find error code
						 JsonArray jsonRequestErrors = null;
						 if ( object.requestOutputMessage.containsKey(ENOCollabTrackerConstant.errorReport) )
						 {
							 jsonRequestErrors = object.requestOutputMessage.getJsonArray(ENOCollabTrackerConstant.errorReport);
						 }
						 else if (  object.requestOutputMessage.containsKey( ENOCollabTrackerConstant.errors ) )
						 {
							 jsonRequestErrors = object.requestOutputMessage.getJsonArray(ENOCollabTrackerConstant.errors);
						 }						 
						 if ( jsonRequestErrors!= null && jsonRequestErrors.size() > 0)
						 {						 
							 JsonObject jsonRequestError = jsonRequestErrors.getJsonObject(0);
							 if ( jsonRequestError != null && jsonRequestError.containsKey(ENOCollabTrackerConstant.errorCode) )
							 {
								 object.serviceError = jsonRequestError.getString(ENOCollabTrackerConstant.errorCode);
							 }
						 }
					}
					if ( object.requestOutputMessage2 != null )
					{
					 
						 // try to find error code

						 JSONArray jsonRequestErrors2=null;
						 
						 if ( object.requestOutputMessage2.contains(ENOCollabTrackerConstant.errorReport) )
						 {
							jsonRequestErrors2 = object.requestOutputMessage2.getJSONArray(ENOCollabTrackerConstant.errorReport);
						 }
						 else if (  object.requestOutputMessage2.contains( ENOCollabTrackerConstant.errors ) )
						 {
								jsonRequestErrors2 = object.requestOutputMessage2.getJSONArray(ENOCollabTrackerConstant.errors);
						 }						 
						 if ( jsonRequestErrors2!= null && jsonRequestErrors2.length() > 0)
						 {						 
							// get first element
								JSONObject jsonRequestError2 = jsonRequestErrors2.getJSONObject(0);
								if ( jsonRequestError2 != null && jsonRequestError2.contains(ENOCollabTrackerConstant.errorCode) )
								{
									 object.serviceError = jsonRequestError2.getString(ENOCollabTrackerConstant.errorCode);
								}
						 }
					}
				}
			} // step 1
		} catch (Exception e )
		{
			TraceUnexpectedException( "_computeAttributesOfObject", e );
		}
		return objectToRecheck;
	}
	
	/**
	 * Groups every unknown type by tenant so the services class is asked once per tenant; a null
	 * or empty list makes no calls.
	 */
	private void _enrichTypesCache (ArrayList<ENOCollabTrackerObject> listObjects ) 
	{		
		// Prepare Object for HashMap by tenant
		int index;
		HashMap<String, HashSet<String>> tenantTypes_to_read = null;

		if ( listObjects != null )
		{
			for (index = 0 ; index < listObjects.size(); index++)
			{
				ENOCollabTrackerObject object = listObjects.get(index);
				if ( object.contextTenantName != null
					&& object.payload_types_not_yet_in_cache != null
					)
				{
					// Records without a tenant are skipped, since type lookups are per tenant.
					String keyTenant = object.contextTenantName;
					if ( tenantTypes_to_read == null )
					{
						tenantTypes_to_read = new HashMap<String, HashSet<String>>();
					}
					HashSet<String> listTypes = tenantTypes_to_read.get( keyTenant );
					if ( listTypes == null ) 
					{
						listTypes = new HashSet<String>();
						tenantTypes_to_read.put( keyTenant, listTypes );
					}
					listTypes.addAll( object.payload_types_not_yet_in_cache);
				}
			}
		}
		
		if ( tenantTypes_to_read != null )
		{
			for (Map.Entry<String, HashSet<String>> entry : tenantTypes_to_read.entrySet()) 
			{
				ENOCollabTrackerServices.enrichTypesCacheIfNecessary ( entry.getKey(), entry.getValue() );
			}
		}
		
	}
	
	//
	// Task Methods
	//
	private ArrayList<ENOCollabTrackerObject> _sendServicesEventsFromObjects ( ArrayList<ENOCollabTrackerObject> listServicesEventToSend, String taskId )
	{
		// Computes the attributes of every record in two passes around a cache enrichment, builds
		// one event per record, and posts them in batches of at most the per-upload limit. For
		// each batch it returns a Compute and an Upload monitoring event.
		ArrayList<ENOCollabTrackerObject> listMonitorEvent = null;
		
		try {

			listMonitorEvent =  new ArrayList<ENOCollabTrackerObject> ();

			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			
			HttpEntity entity;
			String jsonString;
			//
			int iObjects = 0;
			// The list comes from _copyAndClearListObjectsToManage on a queue that exists once the
			// daemon is initialized.
			int iObjectsLength = listServicesEventToSend.size();
			
			int iLoadedObjects = 0;
			long startTimeLoad = System.currentTimeMillis(); 
			
			// One timestamp is shared by all events of a batch and is renewed after each upload.
			long startDateEvent =  System.currentTimeMillis();
			// COMPUTE all extra data about this list of objects
			// set global information

			// Compute attributes at step 1 and 2 (when refresh status post-service)
			// Also output, its status and errors (even if input is ok)
			ArrayList<ENOCollabTrackerObject> objectsToRecheck = _computeAttributesOfObjects ( listServicesEventToSend, 1 );
			
			_enrichTypesCache(objectsToRecheck); // put new types in cache, to be able to check the types in the second pass
			
			_computeAttributesOfObjects ( objectsToRecheck, 2 );
			
			for (iObjects = 0; iObjects < iObjectsLength ; iObjects++) 
			{
				ENOCollabTrackerObject object = listServicesEventToSend.get(iObjects); 
					
				jsonString = _buildEventFromObject ( object, taskId, startDateEvent );
				
				if ( jsonString != null ) // an event that could not be built is left out, the others are still sent
				{
					_incrementNumberEvent (); // count each events for debug
					TraceDebugEvent("Event " + (iObjects+1) + " " + jsonString );

					
					byte[] jsonBytes = jsonString.getBytes(StandardCharsets.UTF_8);
				    // Part and file names are numbered from 1 within each batch.
				    builder.addBinaryBody("usage"+(iLoadedObjects +1), jsonBytes, ContentType.APPLICATION_JSON, "usagemetricspayload"+(iLoadedObjects +1)+".json");
		
					iLoadedObjects++;
				}
				
				// A batch is posted when it reaches the per-upload limit or when the last record
				// is reached; with 250 records and a limit of 100, posts happen after records 100,
				// 200 and 250.
				if ( ( iObjects + 1 == iObjectsLength ) // loading last one will close and send anyway
							|| 
					( iLoadedObjects == GetMaxNumberEventsPerUpload() )
						)
				{
					TraceMonitor ( "Uploading " + iLoadedObjects + " Events" );

					// The Compute event's elapsed time runs from the end of the previous upload,
					// or from the start, up to now, so it covers building this batch; the record
					// that closes the batch supplies the tenant.
					listMonitorEvent.add( _createObjectForMonitoringEvent(ENOCollabTrackerConstant.Compute, System.currentTimeMillis(), System.currentTimeMillis() - startTimeLoad, iLoadedObjects, ENOCollabTrackerObject.DEFAULT_LONG_VALUE, object ) );
					// action , init_time, elapsed_time, number_of_objects, number of types
					
					startTimeLoad = System.currentTimeMillis();
					
					entity = builder.build();
					
					// The record only has to be non-null; the host comes from the server setting.
					String url = _getUploadURLFromObject ( object );
					// The upload counter grows only on a 2xx response.
					if ( _uploadPayload( url, entity,  true ) ) _incrementNumberUpload(); 
			
					// The clock was just reset, so this elapsed time covers only the post.
					listMonitorEvent.add( _createObjectForMonitoringEvent(ENOCollabTrackerConstant.Upload, System.currentTimeMillis(), System.currentTimeMillis() - startTimeLoad, iLoadedObjects, ENOCollabTrackerObject.DEFAULT_LONG_VALUE, object ) );
				   	
					//
					// Re-create empty (object) for next
					//
	
					builder = MultipartEntityBuilder.create();
					iLoadedObjects = 0;
				
					startTimeLoad = System.currentTimeMillis();
					startDateEvent = System.currentTimeMillis();			
				}
			}
		} catch (Exception e) 
		{
			TraceUnexpectedException ( "_sendServicesEventsFromObjects",e);
		}
		
		// return elements to send and trace
		return listMonitorEvent;
	}

	//
	// Monitoring 
	//
	private ENOCollabTrackerObject _createObjectForMonitoringEvent (String eventCategory, long startTime, long elapsedTime, long numberObjects,long numberTypes, ENOCollabTrackerObject optionalObject )
	{
		// serviceStatus here records whether event management is on, not a service result.
		ENOCollabTrackerObject object = new ENOCollabTrackerObject();
		//
		object.action = eventCategory;
		object.initTime = startTime;
		object.elapsedTime = elapsedTime;
		object.serviceStatus = IsManageServicesEventsActivated() ? ENOCollabTrackerConstant.activate : ENOCollabTrackerConstant.deactivate;
		object.numberObjects = numberObjects;
		object.numberTypes = numberTypes;
		//
		if ( optionalObject != null )
		{
			// Monitoring events borrow the tenant and forwarded host of a real record so that they
			// can be routed with it.
			object.requestHeaderXForwardedHost = optionalObject.requestHeaderXForwardedHost;
			object.contextTenantName = optionalObject.contextTenantName;
		}
		return object;
	}	
	
	private String _buildMonitoringEventFromObject (ENOCollabTrackerObject object, String taskId, long startDateEvent, String specialId )
	{
    	// The special id becomes the event id: the daemon id for Init, the task id for Task, and a
    	// random UUID for the other categories.
    	JsonObjectBuilder builder = _initEvent( startDateEvent, object.initTime, specialId );
		
		builder.add(ENOCollabTrackerConstant.daemon__id, _theDaemon._DaemonId);
		builder.add(ENOCollabTrackerConstant.daemon__task_id, taskId );
		
    	_addToJson_if_not_empty_and_not_null( builder, ENOCollabTrackerConstant.tenant__id, object.contextTenantName != null ? object.contextTenantName.toUpperCase() : null );
		
		// Service
		builder.add(ENOCollabTrackerConstant.web_service__category, ENOCollabTrackerConstant.Monitor).add(ENOCollabTrackerConstant.daemon__event__category, object.action );
		
		//
		_addToJson_if_not_empty_and_not_null( builder, ENOCollabTrackerConstant.web_service__status, object.serviceStatus );
		// Values below zero are left out, so an unset count or elapsed time yields no key.
		_addToJson_if_positive( builder, ENOCollabTrackerConstant.daemon__event__number, object.numberObjects );
		_addToJson_if_positive ( builder, ENOCollabTrackerConstant.daemon__event__elapsed, object.elapsedTime );
		_addToJson_duration_per_object ( builder, ENOCollabTrackerConstant.web_service__duration_per_object, object.elapsedTime, object.numberObjects ); // for update
		// for the time being no real payload
		
		_addToJson_if_positive ( builder, ENOCollabTrackerConstant.personal_value__pv1, object.numberTypes );
			
		return builder.build().toString();
	}

	
	private void _sendMonitorEventsFromObjects ( ArrayList<ENOCollabTrackerObject> listMonitorEvent, String taskId /* used for storing elements*/ )
	{
		try {

		// All monitoring events of a run go out in a single multipart post.
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		
		HttpEntity entity;
		String jsonString;
		
		int iObjects = 0;
		int iObjectsLength = listMonitorEvent.size();
		
		long startDateEvent = System.currentTimeMillis();
		// COMPUTE all extra data about this list of objects
		// set global information
		ENOCollabTrackerObject first_object = iObjectsLength > 0 ? listMonitorEvent.get(0) : null; // for retrieving context url
		
		for (iObjects = 0; iObjects < iObjectsLength ; iObjects++) 
		{
			ENOCollabTrackerObject object = listMonitorEvent.get(iObjects);
			String pv_special_id = null;
			// Reference comparison matches because _createObjectForMonitoringEvent assigns action
			// the same constant references used here.
			if ( object.action == ENOCollabTrackerConstant.Init ) pv_special_id = _theDaemon._DaemonId;
			if ( object.action == ENOCollabTrackerConstant.Task ) pv_special_id = taskId;
			
				
			jsonString = _buildMonitoringEventFromObject ( object, taskId, startDateEvent, pv_special_id );
			TraceDebugEvent("Event Monitor " + (iObjects+1) + " " + jsonString );
			
			byte[] jsonBytes = jsonString.getBytes(StandardCharsets.UTF_8);
			
		 	// Part names here are numbered from 0, unlike the record batches, which start at 1.
		 	builder.addBinaryBody("usage"+iObjects, jsonBytes, ContentType.APPLICATION_JSON, "usagemetricspayload"+iObjects+".json");
			
		}

		// Upload all collected objects every times

		TraceMonitor ( "Uploading " + iObjects + " Monitor Events" );
		entity = builder.build();											
		
		String url = _getUploadURLFromObject ( first_object ); // Careful it has to be the same Context Name
		// The result is not counted; the upload counter reflects record batches only.
		_uploadPayload( url, entity, true );
		
		} catch (Exception e) 
		{
			TraceUnexpectedException ( "_sendMonitorEventsFromObjects",e);
		}
	}
		
	/**
	 * Fills the pending Update and Init events with the tenant and host of the given event and
	 * puts them at the head of the list. Each slot is cleared only once its event has been queued.
	 */
	private void _completeAndPushPendingMonitorObjectsToList ( ArrayList<ENOCollabTrackerObject> listMonitorEvent, ENOCollabTrackerObject object )
	{
		try
		{
			// Update
			ENOCollabTrackerObject updateObject = GetPendingMonitorUpdateEventToSend();
			if ( updateObject != null && object != null )
			{
				updateObject.requestHeaderXForwardedHost = object.requestHeaderXForwardedHost;
				updateObject.contextTenantName = object.contextTenantName;
				// Update is inserted first and Init afterwards, also at index 0, so the list ends
				// up ordered Init, Update, then the run's own events.
				listMonitorEvent.add(0 /* at first */, updateObject); // keep here Tenant in a special place , and use to effectivly send data
				SetPendingMonitorUpdateEventToSend( null ); // became null, the update was done, waiting for another one
			}
			// Start 
			ENOCollabTrackerObject initObject = GetPendingMonitorInitEventToSend(); 
			// With a null source event both pending events stay parked for a later run.
			if ( initObject != null && object != null )
			{
				initObject.requestHeaderXForwardedHost = object.requestHeaderXForwardedHost;
				initObject.contextTenantName = object.contextTenantName;
				listMonitorEvent.add(0 /* at first */, initObject);
				SetPendingMonitorInitEventToSend( null );
			}
		} catch (Exception e) 
		{
			TraceUnexpectedException ( "_completeAndPushPendingMonitorObjectsToList",e);
		}
	}	
	
	//
	// Event modeling for JSON using the above arguments that have been previously manipulated
	//
	private JsonObjectBuilder _initEvent (long startDateEvent, long initTime, String eventId)
	{
		// Fields common to record and monitoring events: id, schema name and version, service,
		// event start (the record's creation time) and timestamp (the batch time).
		return Json.createObjectBuilder()
				.add(ENOCollabTrackerConstant.event__id, eventId != null ? eventId : UUID.randomUUID().toString())
				.add(ENOCollabTrackerConstant.r_schemaName, ENOCollabTrackerConstant.sulifecyclewebservices) 		// Mandatory
				.add(ENOCollabTrackerConstant.r_schemaVersion, ENOCollabTrackerConstant.event_version) 								// Mandatory
				.add(ENOCollabTrackerConstant.r_service, ENOCollabTrackerConstant.service_name)  								// Mandatory
				.add(ENOCollabTrackerConstant.event__start, initTime)			 			// Mandatory event start date
				.add(ENOCollabTrackerConstant.r_timestamp, startDateEvent)						// Mandatory pass in the Javascript request 
				;
	}
	
	private boolean _uploadPayload (String url, HttpEntity entity, boolean withTrace )
	{
		// Returns false without posting when there is no URL or upload is disabled in ODT mode;
		// otherwise it returns true only for a 2xx response.
		boolean bReturnStatus = false;
		if ( (url == null) || (url.isEmpty()) )
		{
			// no upload if url not consistent
			if ( withTrace )
			{
				TraceMonitor( "Upload ERROR - no URL for upload "  );
			}
	 		return bReturnStatus;
	 	}
 		
		if ( IsUploadDeactivated_OdtMode() == true )
		{
			if ( withTrace )
			{
				TraceMonitor( "Upload of events deactivated by ODT" );
			}
	 		return bReturnStatus;
		}

        HttpPost httpPost = new HttpPost(url);
        httpPost.setEntity(entity);
        // A new client is created per post and closed by try-with-resources.
        try (CloseableHttpClient httpClientLocal = HttpClients.createDefault()) 
        {
        	int statusCode = httpClientLocal.execute(httpPost).getStatusLine().getStatusCode();
        	// Only 2xx counts as success: 204 passes, while 302 or 500 fail.
        	bReturnStatus = ( statusCode >= 200 && statusCode < 300 );
        	if ( withTrace)
        	{
        	    TraceMonitor( ( bReturnStatus ? "Upload SUCCESS" : "Upload FAILURE - HTTP status " + statusCode ) + " - used URL: " + url );
        	}
        } 
        catch (Exception e) 
        {
    		if ( withTrace)
        	{
        		TraceMonitor( "Upload FAILURE - used URL: " + url );
        	}
    		TraceUnexpectedException ("_uploadPayload", e);
        	// Network and protocol errors become a false result instead of propagating into the
        	// task.
        	bReturnStatus = false;
        }
        return bReturnStatus;
	}
	
	
	//
	// some trivial methods
	//
	private void _addToJson_if_not_empty_and_not_null( JsonObjectBuilder builder, String pName , String pValue )
	{
		// Null or empty names and values are skipped, so optional fields are simply absent from
		// the JSON.
		if (
				( null != pName ) && ( null != pValue ) && 
				( ! pName.isEmpty() ) && ( ! pValue.isEmpty() )
			)
		{
			builder.add(pName , pValue );
		}
	}
	
	private void _addToJson_if_positive( JsonObjectBuilder builder, String pName , long pValue )
	{
		// Zero is written; only negative values are skipped.
		if (
				( null != pName ) && 
				( ! pName.isEmpty() ) && 
				( pValue >= 0 )
			)
		{
			builder.add(pName , pValue );
		}
	}
	
	private void _addToJson_duration_per_object (JsonObjectBuilder builder, String pName , long elapsedTime, long numberOfObjects )
	{
		// Requiring at least one object prevents division by zero; with 1200 ms and 3 objects the
		// value written is 400.
		if (
			( null != pName ) && 
			( ! pName.isEmpty() ) && 
			( elapsedTime >= 0 ) &&
			( numberOfObjects > 0 )
		)
		{
			builder.add(pName , elapsedTime / numberOfObjects);
		}
	}
	
	private String _getUploadURLFromObject (ENOCollabTrackerObject object)
	{
		String uploadURL = null;
		// the upload host is the server's setting, never the X-Forwarded-Host sent by a client
		String uploadHost = System.getProperty(LifecycleAnalyticsUploadHost, Sys.getEnv(LifecycleAnalyticsUploadHost));
	    if ( null != object && null != uploadHost)
	    {
	    	String protocolAndHost = "https://" + uploadHost;
	 		uploadURL = protocolAndHost + "/upload";
	    }                
	    return uploadURL;
	}
	
	//
	// Manage the array list of object
	//
	
	private synchronized ArrayList<ENOCollabTrackerObject> _copyAndClearListObjectsToManage ()
	{
		// Runs under the daemon instance lock that all queue methods share, so AddObject cannot
		// add between copy and clear.
		ArrayList<ENOCollabTrackerObject> otherList = null;
		if ( _listObjectsToManage != null )
		{
			otherList = new ArrayList<ENOCollabTrackerObject>(_listObjectsToManage);
			_listObjectsToManage.clear();
		}
		return otherList;
	}
	
	// Empty, return number of erased objects
	private synchronized int _clearListObjectsToManage ()
	{
		// The count returned feeds the skipped-events counter and the Flush event.
		int elements = 0;
		if ( _listObjectsToManage != null )
		{
			elements = _listObjectsToManage.size(); // just for trace
			_listObjectsToManage.clear();
		}
		return elements;
	}
	
	private synchronized void _addObjectInListObjectsToManage (ENOCollabTrackerObject object)
	{
		// Records are dropped if the queue has not been created yet.
		if ( _listObjectsToManage != null ) 
		{
			_listObjectsToManage.add(object);
		}
	}
	
	private synchronized ENOCollabTrackerObject _getFirstObjectInList ()
	{
		ENOCollabTrackerObject object = null;
		// Returns null for an empty queue; callers then pass null as the source of tenant and
		// host.
		if ( _listObjectsToManage != null && _listObjectsToManage.size()>0 ) 
		{
			object = _listObjectsToManage.get(0);
		}
		return object;
	}
	
	private synchronized int _getSizeOfListObjectsToManage ()
	{
		// Reads the size under the same instance lock as the other queue operations.
		return _listObjectsToManage != null ? _listObjectsToManage.size() : (Integer) null;
	}	
	
}
