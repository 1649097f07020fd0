/*
 * Static HTTP helpers that call one JSON server and turn each reply into a status code plus parsed
 * data. Every URL starts from apiBase. Most calls put the session token of AppState's current user
 * in the query string. login and postSignedJson instead send a date and a double MD5 hash built
 * from the user, fixed text and a secret. login is the call that fills AppState's user, so the
 * token-based calls need it to have succeeded first. Replies are read through body so error
 * statuses still give their text, and almost every failure becomes a status code, mostly 429, not
 * an exception.
 */
package app.api;

import android.net.Uri;

import app.booking.User;
import app.screens.AppUtils;

import app.state.AppState;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ApiClient {
    // The server address; the system property fenvirio.api.base points the app at another server.
    static String apiBase() {
        return System.getProperty("fenvirio.api.base", "https://api.service.example/");
    }

    // An error status has its body in the error stream (null when empty); getInputStream throws for it.
    private static InputStream body(HttpURLConnection con, int responseCode) throws IOException {
        if (responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {
            return con.getInputStream();
        }
        InputStream error = con.getErrorStream();
        return error != null ? error : new ByteArrayInputStream(new byte[0]);
    }

    /**
     * Asks centros.php for service HORA and returns the whole reply parsed as one JSON object. Any
     * failure inside the try, such as a network error or text that is not JSON, gives null.
     */
    public static JSONObject fetchServerTime() {
        // This read happens before the try block, so if AppState has no user the exception reaches
        // the caller instead of becoming null.
        String token = AppState.getInstance().user.token;
        String endpoint = "centros.php";
        String fullUrl = apiBase() + endpoint + "?servicio=HORA&token=" + token;

        try {
            URL url = new URL(fullUrl);
            BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
            String inputLine;
            StringBuilder response = new StringBuilder();
            while ((inputLine = in.readLine()) != null)
                response.append(inputLine);
            in.close();

            JSONObject json = new JSONObject(response.toString());
            return json;

        } catch (Exception e) {
            return null;
        }
    }
    /**
     * Returns HTTP_OK after replacing AppState's user with one parsed from the reply. Any other
     * reply gives the server's own status. It returns 402 both for a user without "@", which is
     * checked before any network work, and for any exception.
     */
    public static int login (String user, String password, String idioma)  {
        if(!user.contains("@")){
            return HttpURLConnection.HTTP_PAYMENT_REQUIRED;
        }

        String hashUser=null;
        try{
            // If the timestamp call throws, the trace is printed and hashUser stays null, so the
            // text "null" goes into both the hash and the date parameter.
            hashUser = AppUtils.getUtcTimestamp();
        } catch (Exception e){
            e.printStackTrace();
        }
        // The hash is md5 of (md5 of user, the fixed text and the date) joined by ";" to the
        // password, so the password itself never appears in the URL.
        String hashPwd = AppUtils.md5(AppUtils.md5(user + ";AUTH_SALT_PLACEHOLDER;" + hashUser)+ ";" +password);

        // Only the user is URL-encoded; the date, hash, version and language go in as they are.
        String url = apiBase() + "login.php/?user="+Uri.encode(user)
                + "&date="+hashUser
                + "&hash="+hashPwd
                +"&version_app="+AppUtils.getVersionName()
                +"&idioma="+idioma+"&cadena=1";
        try {
            URL obj = new URL(url);
            // The cast needs apiBase to be an https address; an http one fails the cast and the
            // catch returns 402.
            HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
            // add request header
            con.setRequestMethod("GET");
            con.setRequestProperty("User-Agent", "Mozilla/5.0");
            con.setRequestProperty("Accept-Language", "UTF-8");

            con.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
            wr.flush();

            int responseCode = con.getResponseCode();


            // Only a 200 reply is read. It is parsed as one JSON object and handed to a fresh
            // User, which then replaces AppState's user so later token-based calls use it. A parse
            // failure ends in 402.
            if (responseCode==HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(con.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine + "\n");
                }
                in.close();

                String jsonObject = response.toString();
                JSONObject json = new JSONObject(jsonObject);
                User usuari = new User();
                usuari.parseJson(json);
                AppState.getInstance().user = usuari;

                return HttpURLConnection.HTTP_OK;
            } else {
                return responseCode;
            }
        } catch (Exception e) {
            return HttpURLConnection.HTTP_PAYMENT_REQUIRED;
        }
    }

    /**
     * Returns 200 with a JSONObject or a JSONArray, depending on isArray. A 404 returns with its
     * body parsed as an object, and any other status returns alone. Every exception, including
     * reply text that cannot be parsed, gives 429.
     */
    public static ApiResponse getJsonResponse(String endpoint, String token, ArrayList queryParams, boolean isArray) {

        String url = null;
        String urlParams = "";
        int responseCode =HttpURLConnection.HTTP_OK;
        // queryParams is a raw list, and each element must be a QueryParam or the cast throws and
        // the call returns 429. Keys and values are appended without URL encoding.
        if (queryParams != null && queryParams.size() > 0) {
            for (int i = 0; i < queryParams.size(); i++) {
                QueryParam param = (QueryParam) queryParams.get(i);
                urlParams += "&" + param.getKey() + "=" + param.getValue();
            }
        }


        // Example: endpoint "x.php", token "t" and one param (a, 1) give apiBase +
        // "/x.php?token=t&a=1&cadena=1".
        url = apiBase() + "/" + endpoint + "?token=" + token + urlParams + "&cadena=1";

        try {

            URL obj = new URL(url);
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();
            con.setRequestMethod("GET");
            con.setRequestProperty("User-Agent", "Mozilla/5.0");
            con.setRequestProperty("Accept-Language", "UTF-8");
            con.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
            wr.flush();
            responseCode = con.getResponseCode();
            // body returns the error stream for statuses of 400 and up, so this reader works for
            // both success and error replies.
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(body(con, responseCode)));
            String inputLine;
            StringBuffer response = new StringBuffer();

            while ((inputLine = in.readLine()) != null) {
                inputLine = inputLine + "\n";


                response.append(inputLine);
            }
            in.close();

            String jsonObject = response.toString();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // Each line got a "\n" appended above; removing all line breaks here joins the
                // reply back into one line before parsing.
                jsonObject = jsonObject.replaceAll("\r", "").replaceAll("\n", "");
                if(!isArray) {
                    // When an object is wanted but the reply is an array, the first and last
                    // characters are cut. For example, "[{"id":1}]" becomes "{"id":1}", which
                    // parses only when the array held one element. An empty reply makes substring
                    // throw, which ends in 429.
                    if (jsonObject.substring(0,1).equals("[")){
                        jsonObject = jsonObject.substring(1,jsonObject.length() -1);
                    }
                    JSONObject json = new JSONObject(jsonObject);
                    return new ApiResponse(new Integer(HttpURLConnection.HTTP_OK), json);
                } else {
                    JSONArray jsonArray = new JSONArray(jsonObject);
                    return new ApiResponse(new Integer(HttpURLConnection.HTTP_OK), jsonArray);

                }
            } else {
                // A 404 body must be a JSON object; if it is not, parsing throws and the call
                // returns 429 instead of 404.
                if (responseCode == HttpURLConnection.HTTP_NOT_FOUND){ //ERROR => REVSD ELS RESULTATS
                    JSONObject json = new JSONObject(jsonObject);
                    return new ApiResponse(new Integer(responseCode), json);
                } else {
                    // Error no controlat
                    return new ApiResponse(new Integer(responseCode));
                }
            }
        } catch (UnsupportedEncodingException e) {
            // Error en el format de lo caracters
            return new ApiResponse(new Integer(429) );
        } catch (MalformedURLException e) {
            // Error en la url
            return new ApiResponse(new Integer(429) );
        } catch (ProtocolException e) {
            // Error protocol
            return new ApiResponse(new Integer(429) );
        } catch (IOException e) {
            // Error IO
            return new ApiResponse(new Integer(429) );
        } catch (Exception e) {
            // Error no controlat
            return new ApiResponse(new Integer(429) );
        }
    }


    /**
     * POSTs postData as a JSON body with the token in the query. A 200 gives the parsed reply
     * object. Other statuses give their body parsed when it is non-empty. Any exception, including
     * text that is not JSON, gives 429.
     */
    public static ApiResponse postJson(String endpoint, String token, String postData) {
        String url = null;
        int responseCode = HttpURLConnection.HTTP_OK;
        url = apiBase() + endpoint + "?token=" + token +  "&cadena=1";
        try {

            URL obj = new URL(url);
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();
            con.setRequestMethod("POST");
            con.setRequestProperty("User-Agent", "Mozilla/5.0");
            con.setRequestProperty("Accept-Language", "UTF-8");
            con.setRequestProperty("Content-Type", "application/json");
            // Fixed-length mode needs the byte count, not the character count. The same getBytes
            // call feeds the write below, so both use the platform default charset and the
            // declared length matches what is sent.
            con.setFixedLengthStreamingMode(postData.getBytes().length);

            con.setDoInput(true);
            con.setDoOutput(true);
            BufferedOutputStream out = new BufferedOutputStream(con.getOutputStream());
            out.write(postData.getBytes());
            out.flush();
            // getResponseCode finishes sending the written body and waits for the reply status.
            responseCode = con.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(con.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    inputLine = inputLine + "\n";

                    response.append(inputLine);
                }
                in.close();
                String jsonObject = response.toString();
                JSONObject json = new JSONObject(jsonObject);

                return new ApiResponse(new Integer(responseCode), json);
            }else{
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(body(con, responseCode)));
                String inputLine;
                StringBuffer response = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    inputLine = inputLine + "\n";

                    response.append(inputLine);
                }
                in.close();
                String jsonObject = response.toString();
                // An error with no body, including one whose error stream is null, arrives here as
                // an empty string and gives a status-only response.
                if (jsonObject != null && !jsonObject.isEmpty()) {
                    JSONObject json = new JSONObject(jsonObject);
                    return new ApiResponse(new Integer(responseCode), json);
                }

                return new ApiResponse(new Integer(responseCode));
            }

        } catch (Exception e) {
           return new ApiResponse(Integer.valueOf(429));
        }
    }
    /**
     * POSTs with parameters only in the query and an empty body, and never reads the reply. A 200
     * is reported as 201, any other status is passed through, and any exception gives 429.
     */
    public static ApiResponse postWithParams(String endpoint, String token, ArrayList queryParams) {
        String url = null;
        String urlParams = "";
        int responseCode =HttpURLConnection.HTTP_OK;
        if (queryParams != null && queryParams.size() > 0) {
            for (int i = 0; i < queryParams.size(); i++) {
                QueryParam param = (QueryParam) queryParams.get(i);
                urlParams += "&" + param.getKey() + "=" + param.getValue();
            }
        }


        url = apiBase() + endpoint + "?token=" + token + urlParams + "&cadena=1";
        // The token is masked so it does not end up in the log
        AppUtils.logInfo(apiBase() + endpoint + "?token=***" + urlParams + "&cadena=1");

        try {

            URL obj = new URL(url);
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();
            con.setRequestMethod("POST");
            con.setRequestProperty("User-Agent", "Mozilla/5.0");
            con.setRequestProperty("Accept-Language", "UTF-8");
            con.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
            wr.flush();
            responseCode = con.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                return new ApiResponse(new Integer(HttpURLConnection.HTTP_CREATED));
            }else{
                return new ApiResponse(new Integer(responseCode));
            }

        } catch (UnsupportedEncodingException e) {
            // Error en el format de lo caracters
            return new ApiResponse(new Integer(429) );
        } catch (MalformedURLException e) {
            // Error en la url
            return new ApiResponse(new Integer(429) );
        } catch (ProtocolException e) {
            // Error protocol
            return new ApiResponse(new Integer(429) );
        } catch (IOException e) {
            // Error IO
            return new ApiResponse(new Integer(429) );
        } catch (Exception e) {
            // Error no controlat
            return new ApiResponse(new Integer(429));
        }
    }

    /**
     * Without addAuth the URL carries only cadena=1. With addAuth, date and hash are built as in
     * login from userAlias and auth, and idioma is added only when lang is non-empty. A 200 is
     * reported as 201 without reading the body. Other statuses return their code, with data set to
     * errorTxt when the reply carries a non-empty one.
     */
    public static ApiResponse postSignedJson(String endpoint, String postData, boolean addAuth, String userAlias, String auth, String lang) {
        int responseCode = HttpURLConnection.HTTP_OK;
        String url = apiBase() + endpoint + "?cadena=1";

        if(addAuth) {
            String hashUser = null;
            try {
                // As in login, a failing timestamp leaves hashUser null, and the text "null" is
                // both hashed and sent as the date.
                hashUser = AppUtils.getUtcTimestamp();
            } catch (Exception e) {
                e.printStackTrace();
            }
            String userHash = AppUtils.md5(userAlias + ";AUTH_SALT_PLACEHOLDER;" + hashUser);
            String hashPwd = AppUtils.md5(userHash + ";" + auth);

            url = apiBase() + endpoint  + "?date=" + hashUser + "&hash=" + hashPwd +  "&cadena=1";
            if(lang != null && !lang.equalsIgnoreCase("")) {
                url = url + "&idioma="+lang;
            }
        }
        try {

            URL obj = new URL(url);
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();
            con.setRequestMethod("POST");
            con.setRequestProperty("User-Agent", "Mozilla/5.0");
            con.setRequestProperty("Accept-Language", "UTF-8");
            con.setRequestProperty("Content-Type", "application/json");
            con.setFixedLengthStreamingMode(postData.getBytes().length);

            con.setDoInput(true);
            con.setDoOutput(true);
            BufferedOutputStream out = new BufferedOutputStream(con.getOutputStream());
            out.write(postData.getBytes());
            out.flush();
            responseCode = con.getResponseCode();
            // Only the status is logged, not the URL that holds the hash.
            AppUtils.logDebug("ProvaALTA: responseCode: "+responseCode);

            if (responseCode == HttpURLConnection.HTTP_OK) {
                return new ApiResponse(new Integer(HttpURLConnection.HTTP_CREATED));
            }else{
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(body(con, responseCode)));
                String inputLine;
                StringBuffer response = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    inputLine = inputLine + "\n";

                    response.append(inputLine);
                }
                in.close();
                String jsonObject = response.toString();
                ApiResponse apiResponse = new ApiResponse(new Integer(responseCode));
                // Only a non-empty body is parsed; a body that is not a JSON object throws, and
                // the call returns 429 instead of the real status.
                if (!jsonObject.isEmpty()) {
                    JSONObject json = new JSONObject(jsonObject);
                    // optString gives an empty string for a missing key, so data stays null unless
                    // the server sent a non-empty errorTxt.
                    if(json.optString("errorTxt") != null && !json.optString("errorTxt").equals("")) {
                        apiResponse.setData(json.getString("errorTxt"));
                    }
                }

                return apiResponse;
            }

        } catch (UnsupportedEncodingException e) {
            // Error en el format de lo caracters
            return new ApiResponse(new Integer(429) );
        } catch (MalformedURLException e) {
            // Error en la url
            return new ApiResponse(new Integer(429) );
        } catch (ProtocolException e) {
            // Error protocol
            return new ApiResponse(new Integer(429) );
        } catch (IOException e) {
            // Error IO
            return new ApiResponse(new Integer(429) );
        } catch (Exception e) {
            // Error no controlat
            return new ApiResponse(new Integer(429));
        }
    }
}
