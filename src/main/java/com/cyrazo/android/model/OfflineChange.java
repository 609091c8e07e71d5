/*
 * Records one deferred HTTP request as a model: a method name, a path and an optional JSON body.
 * It reports whether the request is a PUT, POST or DELETE by comparing the stored method name with
 * the Apache HttpClient request class names.
 */
package com.cyrazo.android.model;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.json.JSONObject;

public class OfflineChange extends Model
{

  private static final String PATH = "path";
  private static final String JSON = "json";
  private static final String HTTP_METHOD = "httpMethod";
  private static final String ID = "id";
  
  public OfflineChange(String method, String path, String json)
  {
    setHTTPMethod(method);
    setPath(path);
    // A null body leaves the json field unset instead of storing a null value.
    if (json != null)
    {
      setJSON(json);
    }
  }
  
  public OfflineChange(JSONObject object)
  {
    super(object);
  }
  
  @Override
  public String getIdFieldName()
  {
    return ID;
  }
  
  public void setPath(String path)
  {
    set(PATH, path);
  }
  
  public void setJSON(String json)
  {
    set(JSON, json);
  }
  
  public void setHTTPMethod(String method)
  {
    set(HTTP_METHOD, method);
  }
  
  public String getPath()
  {
    return getString(PATH);
  }
  
  public String getJSON()
  {
    return getString(JSON);
  }
  
  public String getHTTPMethod()
  {
    return getString(HTTP_METHOD);
  }
  
  public boolean isHttpPut()
  {
    // The stored method must be the fully qualified class name, such as HttpPut.class.getName().
    // If the method is null, these checks throw a NullPointerException.
    return getHTTPMethod().equals(HttpPut.class.getName());
  }
  
  public boolean isHttpPost()
  {
    return getHTTPMethod().equals(HttpPost.class.getName());
  }
  
  public boolean isHttpDelete()
  {
    return getHTTPMethod().equals(HttpDelete.class.getName());
  }

}
