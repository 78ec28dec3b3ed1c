/*
 * Two static helpers that do blocking network reads: httpCall returns a URL's body as one trimmed
 * string, and getRemoteImage decodes a URL's body into a Bitmap. Both return null when the read
 * fails.
 */
package com.vallerel.android.aesmata;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class Utils {
	
	public static String httpCall(String strUrl){
	
		String result = null;
		BufferedReader reader = null;
		try  
		{ 
			try  
			{ URL url = new URL(strUrl); 
				URLConnection conn = url.openConnection(); 
				/* Start Connection Settings for Android Platform */ 
				conn.setConnectTimeout(2000); 
				conn.setReadTimeout(5000); 
				reader = new BufferedReader(new InputStreamReader(conn.getInputStream())); 
				StringBuffer sb = new StringBuffer(); 
				String line = null; 
				// readLine drops line breaks, so a body of two lines "a" and "b" comes back as
				// "ab".
				while ((line = reader.readLine()) != null) { sb.append(line); } 
			result = sb.toString();
			result = result.trim();
			}
		  catch(Exception e) { e.printStackTrace(); } 
		} 
		finally 
		{ 
			// reader is null when the URL or connection fails, and the NullPointerException from
			// close is swallowed.
			try{ reader.close(); } 
			catch(Exception e){} 
		}
		
		return result; 
	}
	

	public static Bitmap getRemoteImage(final String url) {
        Bitmap bitmap = null;  
        try {
             URL aURL = new URL(url);
             URLConnection conn = aURL.openConnection();  
             conn.connect();  
             BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
             // decodeStream returns null when the data is not an image.
             bitmap = BitmapFactory.decodeStream(bis);
             bis.close();                             
        } catch (IOException e) {
              e.printStackTrace();
        }
        return bitmap;
   }
}
