/*
 * Carries a reply's status code plus at most one payload: a JSONObject, a JSONArray, or free data
 * such as an error text set after construction. isSuccess judges only the status code and logs it
 * first.
 */
package app.api;

import app.screens.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiResponse {
    Object data;
    Integer statusCode;
    JSONObject jsonObject;
    JSONArray jsonArray;

    public ApiResponse(Integer statusCode) {
        this.statusCode = statusCode;
    }

    public Object getData(){
        return this.data;
    }
    public Integer getStatusCode(){
        return this.statusCode;
    }
    public JSONObject getJsonObject(){
        return  this.jsonObject;
    }
    public boolean isSuccess() {
        AppUtils.logInfo("Resposta: "+statusCode.intValue());
        // Comparing the Integer with int literals unboxes it, so values are compared; 200, 201,
        // 204 and 304 count as success, and a null status would throw.
        return statusCode == 200 || statusCode == 201 || statusCode == 204 || statusCode == 304;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setJsonObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public ApiResponse(Integer statusCode, JSONObject jsonObject) {
        this.statusCode = statusCode;
        this.jsonObject = jsonObject;

    }

    public ApiResponse(Integer statusCode, JSONArray jsonArray) {
        this.statusCode = statusCode;
        this.jsonArray = jsonArray;

    }


}
