/*
 * Handles the push service's callbacks for the app. When the device gets a registration id, a
 * background thread sends it to the app's server through Utils.httpCall. Only an "OK" reply makes
 * a main-looper handler store the id in the "AESMata" preferences under "regid", which
 * MainActivity checks on start to decide whether to send it again. Incoming messages become a
 * notification built from their "link", "message" and "title" extras, followed by the bundled
 * alert sound. Unregistration and errors are only printed.
 */
package com.vallerel.android.aesmata;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService{
    
    /**
     * The annotation silences the compiler warning raised when this field hides an inherited field
     * of the same name.
     */
    @SuppressWarnings("hiding")
	private static final String TAG = "===GCMIntentService===";
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID"; //Your Sender ID get from Google Project

    //contruct the class
    public GCMIntentService() {
        // The sender id is handed to the base class, which uses it when registering with the push
        // service.
        super(SENDER_ID);
    }


    /**
     * Method called on device registered
     **/
	@Override
    protected void onRegistered(Context context, String registrationId) {
        
        System.out.println("Device registered: regId = " + registrationId);
        final String regId = registrationId;
        // The network call runs on its own thread, so the callback returns at once and the save
        // happens later, if at all.
        new Thread(new Runnable() {
		    // Bound to the main looper explicitly, so the preference write runs on the main thread
		    // whatever thread builds this Runnable.
		    private Handler handler = new Handler(Looper.getMainLooper())
		    {                
		        @Override 
		        public void handleMessage(Message msg)
		        {
		        	  System.out.println("REG ID SAVED : "+regId);
		        	  SharedPreferences mPrefs = getSharedPreferences("AESMata", MODE_PRIVATE);
		              SharedPreferences.Editor editor = mPrefs.edit();
		              editor.putString("regid",regId);
		              editor.commit(); 
		        }
		    };
		    @Override
		    public void run() { 
		    	try { 
		    		String registerURL = "http://www.vendor.example:8080/iospush/android?cmd=login&app=aesmata&regkey="+regId;
		    		String respCode = Utils.httpCall(registerURL);
		    		// Any other reply, or an exception, leaves "regid" unsaved, so MainActivity
		    		// sends the id again on its next start.
		    		if("OK".equalsIgnoreCase(respCode)){
		    			handler.sendEmptyMessage(0);
		    		}
		    	} catch (Exception ex) {
		    		ex.printStackTrace();
		     	}
		    }
		}).start();
        
        
    }

    /**
     * Method called on device un registred
     * */
    @Override
    protected void onUnregistered(Context context, String registrationId) {
        System.out.println("unregistered = " + registrationId);
    }

    /**
     * Method called on device new message
     * */
   @Override
    protected void onMessage(Context context, Intent intent) {
    	try{
	        String link = intent.getStringExtra("link");
	        String message = intent.getStringExtra("message");
	        String title = intent.getStringExtra("title");
	        System.out.println("new message= " + link);
	        String ns = Context.NOTIFICATION_SERVICE;
	        NotificationManager mNotificationManager;
	        mNotificationManager = (NotificationManager) getSystemService(ns);
	        
	        int icon = R.drawable.ic_launcher;
	        CharSequence tickerText = message;
	        long when = System.currentTimeMillis();
	
	        Notification notification = new Notification(icon, tickerText, when);
	        
	        CharSequence contentTitle = title;
	        CharSequence contentText = message;
	       
	        // A non-empty link is opened in a viewer; a null or empty link opens MainActivity with
	        // the message text under "alert".
	        if(link!=null && link.length()>0){
		        Intent notificationIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(link));
		        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		        
		        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		        
		        // Both branches post with id 1, so each new message replaces the previous
		        // notification instead of stacking.
		        mNotificationManager.notify(1, notification);
	        }
	        else{
	        	
	        	Intent notificationIntent = new Intent(this, MainActivity.class);
		        notificationIntent.putExtra("alert", contentText);
		        // FLAG_UPDATE_CURRENT makes an existing pending intent take the newest "alert"
		        // extra rather than keeping an earlier one.
		        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	
		        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		        
		        mNotificationManager.notify(1, notification);
	            
	        }
	        MediaPlayer mp= MediaPlayer.create(this, R.raw.alert);
		    mp.start();
        }
        catch(Exception e){
        	// Any failure in building or posting the notification or in playing the sound is
        	// printed, and the message is dropped.
        	e.printStackTrace();
        }

    }

    /**
     * Method called on registration error
     * */
    @Override
    protected void onError(Context context, String errorId) {
        System.out.println("Received error: " + errorId);
    }

    /**
     * Method called on a recoverable error
     * */
    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        return super.onRecoverableError(context, errorId);
    }


    
    
}
