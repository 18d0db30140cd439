/*
 * Sends the app's HTTP requests to the portal and reports each outcome to one
 * ServerResponseHandler, which is the activity passed in. Each public method builds a URL, form
 * fields and an Accept header, then starts a one-off AsyncTask. The network work runs off the main
 * thread, and onPostExecute calls requestFinished with the body or requestFailed with a short
 * message. Both callbacks are tagged with the caller's request code, so one handler can tell
 * requests apart. Only an HTTP 200 reply counts as success.
 */
package com.galdetix.staffpanic;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class ServerManager {
    //the system property staffpanic.portal points the app at another portal, such as a stand-in
    private final String SERVER_ADDRESS = System.getProperty("staffpanic.portal", "http://api.campus.example/api/");
    private ServerResponseHandler sourceActivity = null;

    public interface ServerResponseHandler {
        public void requestFinished(String responseString, int serverRequestCode);
        public void requestFailed(String responseString, int serverRequestCode);
    }

    public ServerManager(Activity a) {
        // The activity must implement ServerResponseHandler, or this cast throws
        // ClassCastException.
        this.sourceActivity = (ServerResponseHandler) a;
    }

    //Initial Panic
    public void sendInitialPanic(String panicLocation, String panicType, String userId, String userName, String userType, int serverRequestCode) {
        String url = SERVER_ADDRESS + "panic";

        HashMap<String, String> postParams = new HashMap<>();
        postParams.put("location", panicLocation);
        postParams.put("panic_type", panicType);
        postParams.put("user_id", userId);
        postParams.put("user_type", userType);
        postParams.put("full_name", userName);

        HashMap<String, String> headerParams = new HashMap<>();
        headerParams.put("Accept", "application/json");

        AsyncHttpPost httpPost = new AsyncHttpPost(url, postParams, headerParams, serverRequestCode);
        httpPost.execute();
    }

    //Update Initial Panic
    public void updateInitialPanic(String panicLocation, String panicUuid, String panicDescription, int serverRequestCode) {
        String url = SERVER_ADDRESS + "panic/update";

        HashMap<String, String> postParams = new HashMap<>();
        postParams.put("uuid", panicUuid);
        postParams.put("location", panicLocation);
        postParams.put("description", panicDescription);

        HashMap<String, String> headerParams = new HashMap<>();
        headerParams.put("Accept", "application/json");

        AsyncHttpPost httpPost = new AsyncHttpPost(url, postParams, headerParams, serverRequestCode);
        httpPost.execute();
    }

    //Verify user account
    public void verifyUserAccount(String email, int serverRequestCode) {
        String url = SERVER_ADDRESS + "dummyaccount";

        HashMap<String, String> postParams = new HashMap<>();
        postParams.put("user_id", email);

        HashMap<String, String> headerParams = new HashMap<>();
        headerParams.put("Accept", "application/json");

        AsyncHttpPost httpPost = new AsyncHttpPost(url, postParams, headerParams, serverRequestCode);
        httpPost.execute();
    }

    public void fetchUserPanic(String userId, int serverRequestCode) {
        // The user id is appended directly as the last path segment.
        String url = SERVER_ADDRESS + "panic/get/" + userId;

        HashMap<String, String> headerParams = new HashMap<>();
        headerParams.put("Accept", "application/json");

        AsyncHttpGet httpGet = new AsyncHttpGet(url, headerParams, serverRequestCode);
        httpGet.execute();
    }

    /**
     * Posts the fields as a UTF-8 form body; each instance serves one request, since an AsyncTask
     * can execute only once.
     */
    private class AsyncHttpPost extends AsyncTask<Void, Void, String> {
        private String url = "";
        private HashMap<String, String> postParams = null;
        private HashMap<String, String> headerParams = null;
        /**
         * Doubles as the success flag: doInBackground sets it to ok on a 200 reply, and
         * onPostExecute checks for that text.
         */
        private String errorMessage = "";
        private int requestTag;

        public AsyncHttpPost(String url, HashMap<String, String> postParams, HashMap<String, String> headerParams, int serverRequestCode) {
            this.url = url;
            this.postParams = postParams;
            this.headerParams = headerParams;
            this.requestTag = serverRequestCode;
        }

        @Override
        protected String doInBackground(Void... params) {
            String response = "";
            // A new client is made for each request; tasks share nothing.
            HttpClient client = new DefaultHttpClient();
            HttpPost postRequest = new HttpPost(url);

            try {
                List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();
                // HashMap iteration order decides the order of the form fields.
                for (String param: postParams.keySet()) {
                    nameValuePairList.add(new BasicNameValuePair(param, postParams.get(param)));
                }
                UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(nameValuePairList, HTTP.UTF_8);
                postRequest.setEntity(formEntity);

                for (String header: headerParams.keySet()) {
                    postRequest.setHeader(header, headerParams.get(header));
                }

                HttpResponse responseFromServer = client.execute(postRequest);

                Log.d("test", responseFromServer.toString());
                //read the body only on success
                if (responseFromServer.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    // Any other status, for example a 500 reply, leaves errorMessage and response
                    // at their initial values, so the handler gets requestFailed with that initial
                    // message.
                    errorMessage = "ok";
                    byte[] responseFromServerBytes = EntityUtils.toByteArray(responseFromServer.getEntity());
                    response = new String(responseFromServerBytes, HTTP.UTF_8);
                }
            } catch(UnsupportedEncodingException encodingError) {
                Log.d("Encoding Error", String.valueOf(encodingError.getMessage()));
                errorMessage = "Encoding is not supported";
            } catch (Exception error) {
                // Network and other failures end here; the detail is only logged, and the handler
                // receives a generic text.
                Log.d("Error", String.valueOf(error.getMessage()));
                errorMessage = "An error occurred";
            }

            return response;
        }

        /**
         * Runs on the main thread after doInBackground, so the handler methods may update the UI.
         */
        protected void onPostExecute(String responseInfo) {
            if(this.errorMessage.equals("ok")){
                sourceActivity.requestFinished(responseInfo, requestTag);
            }else{
                sourceActivity.requestFailed(this.errorMessage, requestTag);
            }
        }
    }

    /**
     * Same flow as AsyncHttpPost, but with headers only and no body.
     */
    private class AsyncHttpGet extends AsyncTask<Void,Void,String> {
        private String url="";
        private HashMap<String,String> headerParams=null;
        private String errorMessage = "";
        private int requestTag;

        public AsyncHttpGet(String url,HashMap<String,String> headerParams,int serverRequestTag){
            this.url=url;
            this.headerParams=headerParams;
            this.requestTag=serverRequestTag;
        }

        @Override
        protected String doInBackground(Void... params) {
            String response="";
            HttpClient client = new DefaultHttpClient();
            HttpGet get = new HttpGet(url);
            try{
                for(String header:headerParams.keySet()){
                    get.setHeader(header,headerParams.get(header));
                }
                HttpResponse responseFromServer=client.execute(get);
                Log.d("test",responseFromServer.toString());
                if(responseFromServer.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                    errorMessage="ok";
                    byte[] responseFromServerBytes = EntityUtils.toByteArray(responseFromServer.getEntity());
                    response = new String(responseFromServerBytes,HTTP.UTF_8);
                }
            }catch (UnsupportedEncodingException encodingError) {
                Log.d("Encoding Error", String.valueOf(encodingError.getMessage()));
                errorMessage="Encoding is not supported";
            }catch (Exception error) {
                Log.d("Error", String.valueOf(error.getMessage()));
                errorMessage="An error occurred";
            }
            return response;
        }
        protected void onPostExecute(String responseInfo){
            if(errorMessage.equals("ok")){
                sourceActivity.requestFinished(responseInfo, requestTag);
            }else{
                sourceActivity.requestFailed(errorMessage, requestTag);
            }

        }
    }
}
