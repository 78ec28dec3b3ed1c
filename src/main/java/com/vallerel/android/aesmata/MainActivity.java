/*
 * Runs the app's main screen. On creation it registers the device with the push service, or
 * resends a known registration id that the server has not yet confirmed. It then wires the buttons
 * and a distance spinner whose settings live in the "AESMata" preferences: "sound" as ON or OFF,
 * "distance" in metres, and "firsttime", which stays "Y" until a map update succeeds. The update
 * button calls updateUI, which shows a progress dialog while updateResult downloads the camera
 * list on a worker thread, rebuilds aesMap and replaces the rows of the "locations" table. A
 * handler then reads the networkFailure and updateSuccess flags to pick a result dialog.
 */
package com.vallerel.android.aesmata;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity{        
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    private SharedPreferences mPrefs; 
    
    public Button likeButton = null;
    public Button liveButton = null;
    public Button updateButton = null;
    public Button soundButton = null;
    public TextView titleText = null;
    public TextView creditText = null;
    public TextView instructionText = null;
    public ImageView bgImageView = null;  
    /**
     * Both flags are written by updateResult on the worker thread and read by the handler in
     * updateUI once that thread has finished with them.
     */
    public boolean networkFailure = false;
    public boolean updateSuccess = false;
    
    /**
     * Maps camera name to AESData; updateResult clears and rebuilds it on every call, so entries
     * sharing a name keep only the last one read.
     */
    HashMap aesMap = new HashMap();
    
    private Spinner distanceSpinner = null;
    /**
     * Display labels, index-aligned with distanceNumber: for example index 2 is "1 KM" here and
     * "1000" there.
     */
    private String[] distance = new String[5]; 
    private String[] distanceNumber = new String[5];
    private ArrayAdapter<CharSequence> distanceSpinnerAdapter;
    
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		 // Window features have to be requested before setContentView adds content, so this line
		 // must stay ahead of it.
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_main);
		mPrefs = getSharedPreferences("AESMata", MODE_PRIVATE);  
                 
		 try {
             GCMRegistrar.checkDevice(this);
             final String regId = GCMRegistrar.getRegistrationId(this);
             // An empty id means the device has no registration yet; the result of register
             // arrives later in GCMIntentService.onRegistered.
             if (regId.equals("")) {
                 GCMRegistrar.register(this, SENDER_ID);
                 System.out.println("DEV Register now..");
             } 
             else {
            	 System.out.println("DEV Register b4");
            	 // The "0" default marks an id the server has never acknowledged, since "regid" is
            	 // only written after an "OK" reply.
            	 if("0".equalsIgnoreCase(mPrefs.getString("regid", "0"))){
                     System.out.println("Register but not yet saved");  
                     new Thread(new Runnable() {
     				    // Created when the Runnable is built on the UI thread, so this handler
     				    // runs the preference write on the main thread.
     				    private Handler handler = new Handler()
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
     				    		if("OK".equalsIgnoreCase(respCode)){
     				    			handler.sendEmptyMessage(0);
     				    		}
     				    	} catch (Exception ex) {
     				    		ex.printStackTrace();
     				     	}
     				    }
     				}).start();
                 }
             }
             
         }
         catch(Exception e2){
        	// A failed device check or registration is only printed; the rest of the screen is
        	// still set up.
        	e2.printStackTrace();
         	System.out.println("ERROR : "+e2.getMessage());
         }
		
		
		likeButton = (Button)findViewById(R.id.likeButton);
		liveButton = (Button)findViewById(R.id.liveButton);
		updateButton = (Button)findViewById(R.id.updateButton);
		soundButton = (Button)findViewById(R.id.soundButton);
		bgImageView = (ImageView)findViewById(R.id.imageView1);
		// ImageView alpha here is on a 0 to 255 scale, so 90 shows the background at roughly 35
		// percent opacity.
		bgImageView.setAlpha(90);
		instructionText = (TextView)findViewById(R.id.chooseAlertDistanceTextView);
		titleText = (TextView) findViewById(R.id.TextViewTitle);
	    creditText = (TextView) findViewById(R.id.TextViewCredit);
	    titleText.setText("AES MATA");
	    // Both typefaces come from bundled assets; a missing font file makes createFromAsset throw
	    // and onCreate fail.
	    Typeface type = Typeface.createFromAsset(getAssets(),"fonts/red.ttf"); 
    	titleText.setTypeface(type, Typeface.BOLD);
    	instructionText.setTypeface(type, Typeface.BOLD);
    	Typeface type2 = Typeface.createFromAsset(getAssets(),"fonts/flip.ttf"); 
    	liveButton.setTypeface(type2, Typeface.BOLD);
    	updateButton.setTypeface(type2, Typeface.BOLD);
    	likeButton.setTypeface(type2, Typeface.BOLD);
    	creditText.setTypeface(type2, Typeface.BOLD);
    	soundButton.setTypeface(type2, Typeface.BOLD);
		
		liveButton.setOnClickListener(new Button.OnClickListener() {	
			@Override
			public void onClick(View v) {				
				// With no "firsttime" stored, the default "Y" applies, so the map must be updated
				// once before the live map opens.
				if("Y".equalsIgnoreCase(mPrefs.getString("firsttime", "Y"))){
					AlertDialog.Builder dialogResult = new Builder(MainActivity.this);
					dialogResult.setTitle("First Time Use");
					dialogResult.setIcon(R.drawable.ic_launcher);
					dialogResult.setMessage("Please update AES Mata Map before you can proceed to AES Live. Thanks");
					dialogResult.setNeutralButton("Close", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogResult, int id) {
							dialogResult.dismiss();
						} 
					}); 
					dialogResult.show();
				}
				else{
					AlertDialog.Builder dialogResult = new Builder(MainActivity.this);
					dialogResult.setTitle("Live Map Help");
					dialogResult.setIcon(R.drawable.ic_launcher);
					dialogResult.setMessage("1. Live Map will follow your vehicles position as you drive.\n2. Live Map will alert you when AES camera detected in the radius you set.\n3. You can zoom/pinch live map to view more.\n4. Double-tap on the live map to bring you back to center of the map.\nPlease choose orientation of AES Live Map.");
					// Portrait starts Maps with type "p"; the landscape choice below starts
					// MapsLandscape with type "l".
					dialogResult.setPositiveButton("Portrait", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogResult, int id) {
							dialogResult.dismiss();
							Intent intent = new Intent(MainActivity.this, Maps.class);
							intent.putExtra("type", "p");
							startActivity(intent);
						} 
					});
					
					dialogResult.setNeutralButton("Landscape", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogResult, int id) {
							dialogResult.dismiss();
							Intent intent = new Intent(MainActivity.this, MapsLandscape.class);
							intent.putExtra("type", "l");
							startActivity(intent);
						} 
					});  
					dialogResult.show();
				}
				
				
			}			
		});
		updateButton.setOnClickListener(new Button.OnClickListener() {	
			@Override
			public void onClick(View v) {
				updateUI();
			}			
		});
		likeButton.setOnClickListener(new Button.OnClickListener() {	
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/exampledev"));
		        startActivity(myIntent);
			}			
		});
		
		// The label follows the stored setting, and a missing "sound" key counts as ON.
		if("ON".equalsIgnoreCase(mPrefs.getString("sound", "ON"))){
			soundButton.setText("Alert Sound On");
		}
		else
		{
			soundButton.setText("Alert Sound Off");
		}
		soundButton.setOnClickListener(new Button.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// Each tap flips the stored value and commits it before changing the label, so
				// label and preference stay in step.
				if("ON".equalsIgnoreCase(mPrefs.getString("sound", "ON"))){
					SharedPreferences.Editor editor = mPrefs.edit();
					editor.putString("sound", "OFF"); 			        
					editor.commit();
					soundButton.setText("Alert Sound Off");
				}
				else{
					SharedPreferences.Editor editor = mPrefs.edit();
					editor.putString("sound", "ON"); 			        
					editor.commit();
					soundButton.setText("Alert Sound On");
				}
			}			
		});
		
		distance[0] = "100 M";
		distance[1] = "500 M";
		distance[2] = "1 KM";
		distance[3] = "2 KM";
		distance[4] = "5 KM";
		
		distanceNumber[0] = "100";
		distanceNumber[1] = "500";
		distanceNumber[2] = "1000";
		distanceNumber[3] = "2000";
		distanceNumber[4] = "5000";
		
		distanceSpinner = (Spinner) findViewById(R.id.distanceSpinner);
	    distanceSpinnerAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
	    distanceSpinnerAdapter
	            .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    distanceSpinner.setAdapter(distanceSpinnerAdapter);
	    // Items are added in array order, so spinner position i shows distance[i], the same order
	    // the selection listener maps to metres.
	    for(int i=0;i<distance.length;i++){
	    	 distanceSpinnerAdapter.add(""+distance[i]);
	    }
	    
	    // The default "1000" selects position 2, "1 KM"; a stored value outside the five choices
	    // leaves the spinner at position 0.
	    if("100".equalsIgnoreCase(mPrefs.getString("distance", "1000"))){// 0  
	    	distanceSpinner.setSelection(0);
		}  
		else if("500".equalsIgnoreCase(mPrefs.getString("distance", "1000"))){
			distanceSpinner.setSelection(1);
		}
		else if("1000".equalsIgnoreCase(mPrefs.getString("distance", "1000"))){
			distanceSpinner.setSelection(2);
		}
		else if("2000".equalsIgnoreCase(mPrefs.getString("distance", "1000"))){
			distanceSpinner.setSelection(3);
		}
		else if("5000".equalsIgnoreCase(mPrefs.getString("distance", "1000"))){
			distanceSpinner.setSelection(4);
		}
	    	
		distanceSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				SharedPreferences.Editor editor = mPrefs.edit();
		        // Positions map to metres in distanceNumber's order: position 0 stores "100" and
		        // position 4 stores "5000"; for any other position the commit writes nothing new.
		        if(distanceSpinner.getSelectedItemPosition()==0){
		        	editor.putString("distance","100");
		        }
		        else if(distanceSpinner.getSelectedItemPosition()==1){
		        	editor.putString("distance","500");
		        }
		        else if(distanceSpinner.getSelectedItemPosition()==2){
		        	editor.putString("distance","1000"); 
		        }
		        else if(distanceSpinner.getSelectedItemPosition()==3){
		        	editor.putString("distance","2000");
		        }
		        else if(distanceSpinner.getSelectedItemPosition()==4){
		        	editor.putString("distance","5000");
		        }
		                    
		        editor.commit();
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the menu resource and returns true so the menu is shown.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}
	
	/**
	 * Must be called on the UI thread, because the progress dialog and the handler created inside
	 * are bound to the calling thread's looper.
	 */
	public void updateUI() {        
	    try{
	    // The last two arguments make the dialog indeterminate and not cancelable, so it stays up
	    // until the worker dismisses it.
	    final ProgressDialog pd = ProgressDialog.show(this, "Update AES Mata"
	    			,"Updating AES Mata Map. Please wait...",true,false);

	    	new Thread(new Runnable() {
			    private Handler handler = new Handler()
			    {                
			        @Override 
			        public void handleMessage(Message msg)
			        {
			        	// Three outcomes: a failure to open the stream gives the connection
			        	// message, any other failure gives the generic one, and success gives the
			        	// completion notice.
			        	if(!updateSuccess){
			        		if(networkFailure){
			        			AlertDialog.Builder dialogResult = new Builder(MainActivity.this);
							      	dialogResult.setTitle("Failed");
							      	dialogResult.setIcon(R.drawable.ic_launcher);
							      	dialogResult.setMessage("Update AES Mata Map failed, please try again later. Please make sure your internet connection is enabled");
							      	dialogResult.setNeutralButton("Close", new DialogInterface.OnClickListener() {
						      		public void onClick(DialogInterface dialogResult, int id) {
						      		dialogResult.dismiss();
						      		}
			      					});
			      					dialogResult.show();
			        		}
			        		else{
			        			AlertDialog.Builder dialogResult = new Builder(MainActivity.this);
						      	dialogResult.setTitle("Failed");
						      	dialogResult.setIcon(R.drawable.ic_launcher);
						      	dialogResult.setMessage("Failed to update AES Mata map. Please check your internet connection and try again later.");
						      	dialogResult.setNeutralButton("Close", new DialogInterface.OnClickListener() {
					      		public void onClick(DialogInterface dialogResult, int id) {
					      		dialogResult.dismiss();
					      		}
		      					});
		      					dialogResult.show();
			        		}
			        	}
			        	else if(updateSuccess){
			        		AlertDialog.Builder dialogResult = new Builder(MainActivity.this);
					      	dialogResult.setTitle("Success");
					      	dialogResult.setIcon(R.drawable.ic_launcher);
					      	dialogResult.setMessage("Update AES Mata Map completed, now you can proceed to AES Live");
					      	dialogResult.setNeutralButton("Close", new DialogInterface.OnClickListener() {
				      		public void onClick(DialogInterface dialogResult, int id) {
				      		dialogResult.dismiss();
				      		}
	      					});
	      					dialogResult.show();
			        	}
			        }
			    };
			    @Override
			    public void run() {
			    	// The order matters: updateResult sets both flags before the message is sent,
			    	// so the handler sees the finished outcome.
			    	updateResult();
			    	pd.dismiss();
			    	handler.sendEmptyMessage(0);
			    }
			}).start(); 
	    }
	    catch(Exception e){
	    }
		return;  
	}
	
	public void updateResult(){ 
		// Reset first, so every path that returns or throws before the database step reports
		// failure.
		updateSuccess = false;
		try {
			Random randomGenerator = new Random();
			// nextInt(1000) gives 0 to 999, appended as a query parameter so repeated requests
			// carry differing URLs.
			int randomInt = randomGenerator.nextInt(1000);
			URL url;
			String str = "http://www.vendor.example/aes/list.json?in="+randomInt;
			url = new URL(str);
			 
            BufferedReader in ;
            try{
            	url.openConnection();
            	in = new BufferedReader(
       		    new InputStreamReader(url.openStream()));
            	networkFailure = false;
            }
            catch(Exception e2){
            	// Only a failure to open the stream sets networkFailure; returning here leaves
            	// updateSuccess false.
            	networkFailure = true;
            	return;
            }

			String inputLine;
			// reading string from buffer
			StringBuffer fullContentBuff = new StringBuffer();
			String fullContent;
			int counter = 0;
			// The whole body is collected line by line into one string before parsing; counter
			// ends as the number of lines read.
			while ((inputLine = in.readLine()) != null) {
			fullContentBuff.append(inputLine + "\n");
			counter++;
			}
			in.close();
			fullContent = fullContentBuff.toString();
			
			
			// The body must be a JSON object whose "data" array holds objects with string fields
			// "id", "name", "limit", "latt" and "long".
			JSONObject json = new JSONObject(fullContent);
			
			// A missing field in any element throws and the map is cleared, so a partly valid list
			// is never stored.
			try {
				aesMap.clear();
				JSONArray data = json.getJSONArray("data");
				if(data!=null && data.length()>0){
					for(int i=0;i<data.length();i++){
						JSONObject feedResult = data.getJSONObject(i);
						String id = feedResult.getString("id");
						if(id!=null){
							AESData aesData = new AESData();
							aesData.setName(feedResult.getString("name"));
							aesData.setLimit(feedResult.getString("limit"));
							aesData.setLatt(feedResult.getString("latt"));
							aesData.setLongt(feedResult.getString("long"));
							aesMap.put(aesData.getName(), aesData);
						}
					}
				}
				else{
					System.out.println("No Data");
				}
			} catch (Exception e) {
				e.printStackTrace();
				aesMap.clear();
			}
			
			// An empty or rejected list leaves the existing rows untouched and updateSuccess
			// false, so a bad download never wipes the stored map.
			if(aesMap.size()>0){
				// delete first before insert
				SQLiteDatabase db = (new DatabaseHelper(MainActivity.this)).getWritableDatabase();
				// An empty where clause removes every row, so the table ends up holding exactly
				// the downloaded list.
				db.delete("locations", "", null);
				Iterator it = aesMap.keySet().iterator();
				// One ContentValues is reused; each pass overwrites the same four keys, so no
				// value carries over from the previous camera.
				ContentValues cv = new ContentValues();
				while(it.hasNext()){ 
					AESData  tempData = (AESData)aesMap.get(it.next().toString());
			        
					cv.put("name",tempData.getName());
					cv.put("speed", tempData.getLimit());
					cv.put("latt", tempData.getLatt());
					cv.put("long",tempData.getLongt());
					// If an insert throws, the row for that name is targeted with an update of its
					// position and speed instead.
					try{
						db.insert("locations", null, cv);
					}catch (Exception e) {
						try{
							e.printStackTrace();
							String SQL = "update locations set latt = ?, long = ?, speed = ? where name = ?"; 
							System.out.println("Update SQL = "+SQL);
							db.rawQuery(SQL, new String[]{tempData.getLatt(), tempData.getLongt(), tempData.getLimit(), tempData.getName()});
							
						}catch(Exception  en){
							en.printStackTrace();	
						} 
					 } 
				}
				db.close();
				// Success is set only after the rows are written; storing "firsttime" as "N" is
				// what unlocks the live map button.
				updateSuccess = true;
				SharedPreferences.Editor editor = mPrefs.edit();
		        editor.putString("firsttime","N");                    
		        editor.commit();
			}
			
		}
		catch(Exception e){
			// Any other failure, such as unparsable JSON, lands here and reports failure, with
			// networkFailure left as last set.
			e.printStackTrace();
			updateSuccess = false;
		}
	}
    
}
