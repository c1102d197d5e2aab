package com.teldebex.allplay.soundstage.json;

import android.content.Context;

import com.teldebex.allplay.soundstage.R;

import java.net.URLEncoder;

public class JSONParser {

	private final String TAG = this.getClass().getSimpleName();
	private Context context;

    /**
     * Default constructor
     * @param context Application context
     */
	public JSONParser(Context context){
		this.context = context;
		// The three URL parts are read from string resources once, here, so a later resource
		// change does not reach an existing parser.
		BASE_URL = context.getResources().getString(R.string.baseurl);
		SERVICE_NAME_API = context.getResources().getString(R.string.service_name_api);
		USER_SUBSCRIBE_URL = context.getResources().getString(R.string.user_subscribe_url);
	}
	
	private String BASE_URL; 
	private String SERVICE_NAME_API; 
	private String USER_SUBSCRIBE_URL; 

    /**
     * This API validates the user.
     * @param emailID Email Id of the user
     * @return the server response, or null on error
     */
	public String validateUser(String emailID){
		String url = null;
		String responseStr = null;
		// The template is base URL, then service API, then subscribe path, in that order;
		// String.format fills its placeholder with the email id.
		url = BASE_URL+SERVICE_NAME_API+USER_SUBSCRIBE_URL;
		try {
			// A template with a format specifier that does not fit a String argument throws here,
			// and the catch below turns that into a null result. The email id goes in URL-encoded,
			// so a '+' or '&' in it stays part of the address.
			url = String.format(url, URLEncoder.encode(emailID, "UTF-8"));
			HTTPPoster httpPoster = new HTTPPoster();
			responseStr = httpPoster.doGet(url).getResponseStr();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		return 	responseStr;	
		
	}

	
}
