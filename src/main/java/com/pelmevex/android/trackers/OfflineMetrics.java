/*
 * Queues tracking URLs in the SQLite table "metrics" and sends them later with HTTP GET from a
 * background looper thread. addMetricURLToDB stores each URL once, with the current UTC time and
 * an expiry at the next UTC midnight. runMetricsQueueThread starts the thread, creates the shared
 * handler and posts a send pass. addDelayed and postMetricEventViaWebView post onto that handler,
 * so they have no effect before the thread has set it. Each pass reads every row, sends the rows
 * that have not expired and deletes every row it visits; while the network is down it retries on a
 * one-minute timer, up to a limit.
 */
package com.pelmevex.android.trackers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.pelmevex.android.service.impl.Loggy;
import com.pelmevex.android.service.impl.ManifestManagerImpl;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Scanner;
import java.util.TimeZone;

public class OfflineMetrics{


	 /**
	  * Kept from the first getInstance call and used for the connectivity service and the database
	  * helper.
	  */
	 private Context context;

	 /**
	  * Created on the looper thread inside runMetricsQueueThread and null until that thread runs;
	  * every delayed pass and web view send is posted through it.
	  */
	 private Handler handler; 
 
     private MetricsSQLite metricsDBhelper;
     /**
      * Writable handle opened in the constructor and shared by the query, insert and delete
      * methods.
      */
     private SQLiteDatabase database;

     /**
      * Set when a pass is scheduled and cleared only when a pass ends without rescheduling;
      * canRunMetrics refuses to start while it is set. It is written from the looper thread, hence
      * volatile.
      */
     private volatile boolean isRunning;

     private Thread looperThread;
     
     /**
      * Counts reschedules since the last reset and is shared by all passes; the send passes change
      * it only on the looper thread.
      */
     private int attempts = 0;
     /**
      * Delay between passes in milliseconds, that is one minute.
      */
     private static final int MILISECONDS_UNTIL_ATTEMPT = 60000;
     private static final int MAX_ATTEMPTS = 10;

     /**
      * The column order must match cursorToMetrics, which reads by index 0 to 3.
      */
     private String[] columns = { "_id", "url", "timestamp", "timestamp_expiration" };
     
     
     
    	private static OfflineMetrics instance;
    	/**
    	 * Creates the shared instance lazily; later calls ignore their context argument.
    	 * Synchronized so that two first callers cannot each build an instance.
    	 */
    	public static synchronized OfflineMetrics getInstance(Context context) {

    		if(instance==null){
    			instance = new OfflineMetrics(context);
    		}
    		
            return instance;
        }

        /**
         * Because open runs here, getWritableDatabase runs on the calling thread and its
         * SQLException reaches the caller.
         */
        public OfflineMetrics(Context context){
 			 this.context=context;
 			 metricsDBhelper = new MetricsSQLite(context);
 	         open();
 		}

        
         /**
          * Reads by position, so queries must list id, url, timestamp and expiration in that
          * order.
          */
         private Metrics cursorToMetrics(Cursor cursor) {
            Metrics m = new Metrics(cursor.getLong(0), cursor.getString(1), cursor.getLong(2),cursor.getLong(3));
            return m;
         }
         
         private long getUTCTimeStamp(){
        	 
        	 Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
 			 long utcTime = cal.getTimeInMillis();
        	 
 			 return utcTime;
        	 
         }
         
         /**
          * Example: at 15:30 UTC the result is 00:00:00.000 UTC of the following day, so a URL
          * queued at any hour of a day expires at the same next midnight.
          */
         private long getUTCTimeStampExpiration(){
        	 
        	 
        	 Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
           	 //Midnight UTC at the start of the next day
        	 cal.set(Calendar.DAY_OF_YEAR, cal.get(Calendar.DAY_OF_YEAR)+1); //Set to next day
        	 cal.set(Calendar.HOUR_OF_DAY, 0);
        	 cal.set(Calendar.MINUTE, 0);
        	 cal.set(Calendar.SECOND, 0);
        	 cal.set(Calendar.MILLISECOND, 0);
        	 
        	 return cal.getTimeInMillis();
         }
       
          
         
         public synchronized void open() throws SQLException {

        	 database = metricsDBhelper.getWritableDatabase();
         }

         public synchronized void close() {
        	 metricsDBhelper.close();
         }
         
         /**
          * A network that is still connecting counts as available, so a send can start before the
          * link is fully up.
          */
         public boolean isInternetAvailable(){
 			
 			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
 		    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
 		    
 		    if(networkInfo != null && networkInfo.isConnectedOrConnecting()){
 		    	return true;
 		    }else{
 		    	return false;
 		    }
 		
 		}
         
     	/**
     	 * Runs the send on the looper thread; if the handler has not been created yet, the
     	 * resulting exception is caught and only printed.
     	 */
     	public void postMetricEventViaWebView(final String url) {
     		
     		try{
	     		handler.post(new Runnable() {
	     		     @Override
	     		      public void run() {
				    		
	     			 postMetricEvent(url);
				        
	     		     }
	     		});
     		}catch (final Exception e) {
     			if (Loggy.Enabled) e.printStackTrace();
     		}
     		
     	}
     	
     	
     	
     	/**
     	 * Performs a GET through the Firebase-instrumented connection and reads the whole body
     	 * only to log it. Every failure, such as a malformed URL or an error status raising an
     	 * exception from getInputStream, is logged and swallowed, so callers cannot tell whether
     	 * the send succeeded.
     	 */
     	public void postMetricEvent(String url) {
     		
     		  try {
     		         Loggy.tracker("Metrics " + url);
     		         
     		         URL runUrl = new URL(url);
     		         HttpURLConnection urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(runUrl.openConnection());
     		         
     		         
     		         try {
     			        InputStream in = new BufferedInputStream(urlConnection.getInputStream());

     			        
     			        Loggy.tracker("Metrics"+convertStreamToString(in));
     			        
     		         } finally {
     		           // Runs in finally so the connection is released even when reading fails.
     		           urlConnection.disconnect();
     		         }

     		  } catch (Exception e) {
     			 Loggy.tracker("Exception failed to send offline metric", e);
     		  }
     		
     	}
         
       static String convertStreamToString(InputStream is) {
				        // "\\A" matches only the start of input, so next() returns the whole
				        // stream as one token; an empty stream has no token and yields "".
				        Scanner s = new Scanner(is).useDelimiter("\\A");
				        return s.hasNext() ? s.next() : "";
				    }
       
       
         private boolean checkIfURLExistsInQuery(String url ){
        	 boolean exist = false;
        	 
        	 String[] urlColumns = { "url" }; 
        	 
        	 String selection = "url" + " =?";
             String[] selectionArgs = { url };

             // The limit "1" caps the count at one row; a null cursor counts as not found.
             Cursor c = database.query("metrics",  urlColumns, selection,
                     selectionArgs, null, null, null, "1");
        	 
             if(c != null){
            	 exist = c.getCount() > 0;
            	 c.close();
            	 return exist;
             }
				     
				    
             
             return false;
         }

         /**
          * A metric stays valid up to and including its expiry millisecond; for example, expiry
          * 1000 and now 1000 give timeLeft 0, which is still valid.
          */
         private boolean isCachedURLStillValid(Metrics metric){
        	 
        	 boolean stillValid = false;
           	 //Still valid while the expiration time has not passed
        	 long timeLeft = metric.getTimeStampExpiration()-getUTCTimeStamp();
        	 
        	 if(timeLeft >= 0){
        		 stillValid = true;
        	 }
        	 
        	 return stillValid;

         }
         
         /**
          * A URL that is already queued is skipped, so each distinct URL keeps the timestamps of
          * its first insertion. On a database error the URL is not queued and the error is only
          * printed.
          */
         public void addMetricURLToDB(String url ){
        	 
        	try{ 
	 		   if(!checkIfURLExistsInQuery(url)){
	 	 	       ContentValues values = new ContentValues();
	 	 	       
	 	 	       	values.put("url", url);
	 	 	       	values.put("timestamp", getUTCTimeStamp());
	 	 	       	values.put("timestamp_expiration", getUTCTimeStampExpiration());
	 	 	      
	 	 	      database.insert("metrics", null, values);
	 		   }
        	}catch(Exception e){
        		if (Loggy.Enabled) e.printStackTrace();
        	}
 	       	
         }
         
         /**
          * Sets isRunning before posting so that canRunMetrics reports busy during the one-minute
          * wait; without a looper thread nothing is scheduled and the flag stays unchanged.
          */
         public void addDelayed(){
         	
        	 try{
	           	 if(handler != null && looperThread != null){
	           		 isRunning = true;

	         		 handler.postDelayed(attemptToSendMetrics(), MILISECONDS_UNTIL_ATTEMPT);
	           	 }
        	 }catch(Exception e){
        		 if (Loggy.Enabled) e.printStackTrace();
        	 }

         }
         
         /**
          * All three must hold: the manifest enables offline metrics, at least one row is queued
          * and no pass is pending.
          */
         public boolean canRunMetrics(){
        	 
        	 if(ManifestManagerImpl.getInstance().getManifest().hasOfflineMetrics() && 
        			 !getMetricsList().isEmpty() && 
        			 !isRunning()){
        		 return true;
        	 }else{
        		 return false;
        	 }
        	 
         }
         
         /**
          * Returns rows in the order the query yields them; a query failure is printed and leaves
          * the list empty or partial.
          */
         public synchronized ArrayList<Metrics> getMetricsList() {
         		
            ArrayList<Metrics> metricsList = new ArrayList<Metrics>();

            try{

            Cursor cursor = database.query("metrics", columns, null, null, null, null, null);

            cursor.moveToFirst();
            
            while (!cursor.isAfterLast()) {
            	metricsList.add(cursorToMetrics(cursor));
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
            
            }catch(Exception e){
            	if (Loggy.Enabled) e.printStackTrace();
            }
            
            return metricsList;
         }// end of getMetricsList

 		public synchronized void setRunning(boolean b) {
 			isRunning = b;
 		}
 		
 		public synchronized boolean isRunning(){
 			return isRunning;
 		}

         
         /**
          * Each call builds a new Runnable, so every reschedule posts a fresh pass. attempts
          * counts reschedules across passes and is reset after a full pass, an empty queue or the
          * last attempt, which also ends the run so that a later addDelayed can start again.
          */
         private Runnable attemptToSendMetrics() {
         	return new Runnable() {
   		         @Override
   		         public void run() {
   		        	try{
       		        	 // Without a network the whole pass is deferred; with one, the network is
       		        	 // checked again before each row, so a drop partway through stops the
       		        	 // loop.
       		        	 if(isInternetAvailable()){
       		   	        	
         		        	 
       		        		 boolean fullySent = true;
       		        		 
       		        		 ArrayList<Metrics> metricList = getMetricsList();
       		        		
       		        		 if (!metricList.isEmpty()) {
       		        			 for (Metrics metric : metricList) {
       		        				
       		        				 
       		        				 if(!isInternetAvailable()){
       		        					 fullySent = false;
       		        					 break;
       		        				 }
       		        				 
       		        				 
       		        				 // Expired rows are deleted without being sent. Sent rows are
       		        				 // deleted even when postMetricEvent failed, because it
       		        				 // catches its own errors.
       		        				 if(isCachedURLStillValid(metric)){
       		        					 postMetricEvent(metric.getURL());
       		        				 }
       	        					 deleteMetricURL(metric);
       		        				
       		        			}
       		        			 
       		        			if(fullySent){
       		        				attempts = 0;
       		        				isRunning = false;
       		        				
       		        			}else{
       		        				// Example: starting from 0, up to ten further passes are
       		        				// scheduled while attempts rises to 10; the pass that finds
       		        				// attempts at 10 resets it and clears isRunning.
       		        				if(attempts < MAX_ATTEMPTS){
     		        					 handler.postDelayed(attemptToSendMetrics(), MILISECONDS_UNTIL_ATTEMPT);
     		        					 attempts++;
     		        				 }else{
     		        					 attempts = 0;
     		        					 isRunning = false;
     		        				 }
       		        			}
       		        			 
       		        		 }else{
       		        			attempts = 0;
       		        			isRunning = false;
       		        		 }
       			       }else{
       			    	if(attempts < MAX_ATTEMPTS){
   		        					 handler.postDelayed(attemptToSendMetrics(), MILISECONDS_UNTIL_ATTEMPT);
   		        					 attempts++;
   		        		}else{
   		        					 attempts = 0;
   		        					 isRunning = false;
   		        		}
       			       }
   		        	 }catch(Exception e){
   		        		// An exception here leaves attempts and isRunning unchanged and schedules
   		        		// no further pass.
   		        		if (Loggy.Enabled) e.printStackTrace();
   		        		 
   		        	 }
   		       
   		         }
   		     };
   		}
         
         public void deleteMetricURL(Metrics metric) {
        	 
        	 try{
             long id = metric.getId();
             // The id is a long, so the concatenated where clause holds only a number.
             database.delete("metrics", "_id" + " = " + id, null);
        	 }catch(Exception e){
        		 if (Loggy.Enabled) e.printStackTrace();
        	 }
        	 
           }
         
         /**
          * Each call creates a new thread, whose handler replaces the field once it runs. The
          * thread is a low-priority daemon, so it does not keep the process alive.
          */
         public void runMetricsQueueThread() {      
    		   
     		synchronized (this) {
     			
     			try{
                 this.looperThread = new Thread(new Runnable() {
                     @Override
                     public void run() {
                         // Looper.prepare must come before new Handler(), which binds to the
                         // current thread's looper.
                         Looper.prepare();
                         handler=new Handler();

                         isRunning = true;
                         
                         handler.post(attemptToSendMetrics());
                         
                         //Looper.loop() does not return
                         Looper.loop();

                     }
                 });
                 
                 looperThread.setDaemon(true);
                 looperThread.setPriority(Thread.MIN_PRIORITY);
                 looperThread.start();
                 
     			}catch(Exception e){
     				 Loggy.service("Error processing queue"+e.getMessage());
     			}
     			
     		}
         }
         
}// end of OfflineMetrics
